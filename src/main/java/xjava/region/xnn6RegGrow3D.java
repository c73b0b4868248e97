/*
 * Grows connected regions in a 3D voxel volume stored as one array per slice, with each voxel
 * addressed as {in-slice offset, slice}, starting from seed voxels and using 6, 18 or 26 neighbour
 * connectivity. A voxel qualifies if it is true, non-zero, or inside [tLow, tHigh], depending on
 * the image type. Constrained growing first floods the centres at which a ball of the given
 * diameter fits inside the qualifying voxels (clipped at the volume border), marks the union of
 * those balls, and then runs plain growing from the seed over that union. The constructors
 * precompute the neighbour offsets, the ball and, for each step direction, the part of the ball
 * that is new after that step. The static methods build an instance, handle several seeds and
 * concatenate the regions, while main thresholds a volume read from disk, grows it from
 * command-line seeds and optionally writes the result.
 */
package xjava.region;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Vector;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.utilities.xArgs;
import xjava.utilities.xTimer;

// region growing in 3D image volumes, either plain (neighbour
//  connectivity only) or constrained by a ball of given diameter
//  that has to fit completely into the region
// voxels are addressed as { x+y*mx, z }
public class xnn6RegGrow3D
 {
  private static final int DEBUG=0;  // 0=no debug

    /**
     * Volume size in voxels: mx columns, my rows, mz slices. Every slice array has mx*my entries,
     * and a voxel's in-slice offset is x+y*mx.
     */
    private int mx,my,mz;
    /**
     * Neighbour count of 1, 6, 18 or 26, fixed at construction. createBallMask also uses it as the
     * number of per-direction ball parts to build.
     */
    private int neighbours;
    /**
     * Step of each neighbour direction along x, y and z, each in -1..1, indexed in the order that
     * createNeighbours enumerates them.
     */
    private int[] sx,sy,sz;
    /**
     * Per direction, the pair {sx+sy*mx, sz}, which is added directly to a voxel address {offset,
     * slice}. The separate sx, sy, sz are still needed for the border tests, because the linear
     * offset alone would wrap from the end of one row into the next row.
     */
    private int[][] sxyz;
      // sneigh is mainly a look up for neighbour index
      //   the ordered triples are (sz,sy,sx)
      private int[][][] sneigh;
    /**
     * FIFO list used only by reggro3Dsimp. Each call sets it to a new Vector and sets it back to
     * null at the end, so it is shared by all calls on the same instance.
     */
    private Vector stack;
    // constraints for 3D balls
    private int[] cnstrx,cnstry,cnstrz;
    /**
     * For each ball voxel, the pair {i+j*mx, k}. Index j here matches index j of cnstrx, cnstry
     * and cnstrz, which hold the same offsets split by axis for the border tests.
     */
    private int[][] cnstrxyz; 
    /**
     * For each direction k, the axis offsets of those ball points b for which b plus the step of
     * direction k lies outside the ball.
     */
    private int[][] pcnstrx,pcnstry,pcnstrz;
    /**
     * The same points as pcnstrx/y/z, stored as {offset, slice} pairs. checkBall and fillBall
     * select the set by the direction index kept in the third entry of a voxel address.
     */
    private int[][][] pcnstrxyz;

  public static void main(String[] args) {
    // Defaults, each of which is replaced by the matching command-line option below.
    String inputPath=null;
    String outputPath=null;
    String seriesFN="x"; // base file name for output volume
    double tLow=0;
    double tHigh=128;
    int[] sxy=null;
    double diameter=0;
    int neighbours=6;
    boolean colorLabels=false;
    boolean verboseFlag=false;
    boolean dispFlag=false;

    // With no arguments, the single option -u is passed on to xArgs instead.
    if(args.length == 0) { args = new String[] { "-u" }; }
    // The options are registered in a fixed order, and xa is read back below with index xi in
    // exactly that order. Adding or reordering an option here needs the same change in the reads.
    Object[] xa = xArgs.getArgs(args,"xjava.file.xnn6RegGrow3D",
        "This is a program for performing 3D region growing on \n"+
        "an image volume.\n",
        new xArgs().
        put("-i  <inputPath>",'s',
            "Input path for image volume.  (Default: "+inputPath+")").
        put("-o  <outputPath>",'s',
            "Output path for image volume.  (Default: "+outputPath+")").
        put("-p  <preamble>",'s',
            "Preamble for new image(s).  (Default: "+seriesFN+")").
        put("-t  <tlow thigh>",'d',
            "Threshold for region growing, lower and upper.  "+
            "(Default: "+tLow+", "+tHigh+")",0).
        put("-s  <sx sy sz ...>",'i',
            "Starting xyz points for region growing.  "+
            "(Default: "+sxy+")",0).
        put("-w  <dd>",'d',
            "Diameter for constrained region growing.  "+
            "(Default: "+diameter+")").
        put("-b  <neighbours>",'i',
            "Number of neighbours for region growing (possible values: "+
            "6, 18, 26).  (Default: "+neighbours+")").
        put("-c",'b',
            "Make color labels (instead of gray level labels)?  "+
            "(Default: '"+colorLabels+"')").
        put("-v",'b',
            "Verbose?  (Default: "+verboseFlag+")").
        put("-d",'b',
            "Display images?  (Default: "+dispFlag+")")
        );
    // Each test below uses xa[xi++] and then reads xa[xi-1], so every option uses up one entry
    // whether or not it was given. A null entry leaves the default unchanged.
    int xi=0;

    if(xa[xi++] != null) {
        inputPath=((String) xa[xi-1]).replace('\\','/');
    }
    // Without an input path there is nothing to grow, so the program exits with status 0.
    if(inputPath == null) System.exit(0);

    if(xa[xi++] != null) {
        outputPath=((String) xa[xi-1]).replace('\\','/');
    }
    if(xa[xi++] != null) {
        seriesFN=(String)xa[xi-1];
        // A preamble that starts with '-' is taken as empty.
        if(seriesFN.startsWith("-")) { seriesFN=""; }
    }
    if(xa[xi++] != null) {
        double[] rng=(double[]) xa[xi-1];
        // Two values set the low and high bounds. A single value replaces only the upper bound:
        // for example, -t 200 keeps tLow at 0 and grows over 0..200.
        if(rng.length > 1) {
          tLow=rng[0]; tHigh=rng[1];
        } else if(rng.length > 0) {
            tHigh=rng[0];
        }
    }
    if(xa[xi++] != null) { 
            sxy=((int[])xa[xi-1]);
            // Seeds come as x y z triples. One or two values are padded with zeros, so -s 12
            // becomes {12,0,0} and -s 12 5 becomes {12,5,0}.
            if(sxy.length == 1) {
                sxy=new int[] { sxy[0],0,0 };
            } else if(sxy.length == 2) {
                sxy=new int[] { sxy[0],sxy[1],0 };
            }
        }
    if(xa[xi++] != null) { diameter=(Double)xa[xi-1]; }
    if(xa[xi++] != null) { neighbours=(Integer)xa[xi-1]; }
    // Each flag flips its default, which is false for all three, so giving the flag turns it on.
    if(xa[xi++] != null) { colorLabels=!colorLabels; }
    if(xa[xi++] != null) { verboseFlag=!verboseFlag; }
    if(xa[xi++] != null) { dispFlag=!dispFlag; }
    long tStart=System.currentTimeMillis();
      if(verboseFlag) {
          System.out.println("Start at "+
              Calendar.getInstance().getTime());
      }

      if(verboseFlag) {
          System.out.println("read image volume and convert to mask");
      }
      // In the result, entries 0..2 are the sizes and entry 3 holds the slices as float[][]. The
      // positions of later entries depend on the result length, as read below.
      Object[] rva=xImageVolIO.nreadVol(inputPath,'f',false);
      int mx=(Integer)rva[0];
      int my=(Integer)rva[1];
      int mz=(Integer)rva[2];
      float[][] tvol=(float[][]) rva[3];
      int ix=0; int iy=0;
      // ix and iy come from entries 10 and 11 when the result has more than nine entries, and from
      // entries 7 and 8 otherwise.
      if(rva.length > 9) {
          ix=(Integer)rva[10];
          iy=(Integer)rva[11];
      } else {
          ix=(Integer)rva[7];
          iy=(Integer)rva[8];
      }

      double[] dxyz=null;
      // Voxel sizes are read from entries 4..6 only when the result has at least ten entries.
      // Otherwise dxyz stays null and is passed to writeVol as null.
      if(rva.length >= 10) { // voxel size
        dxyz=new double[3];
        dxyz[0]=(Double)rva[4];
        dxyz[1]=(Double)rva[5];
        dxyz[2]=(Double)rva[6];
      }
      if(verboseFlag) {
          System.out.println("image volume"+
              " mx: "+mx+", my: "+my+", mz: "+mz);
          if(dxyz != null) {
              System.out.println("dxyz: "+dxyz[0]+
                  ", "+dxyz[1]+", "+dxyz[2]);
          }
      }
      if(dispFlag) {
          xDisplay.DispVol(mx,my,1024,1024,2,tvol,
              "original volume",true,2);
      }

      // threshold to make a binary volume for region growing
      if(verboseFlag) {
          System.out.println("threshold mask "+tLow+" - "+tHigh);
      }
      // Voxels inside [tLow, tHigh] (both bounds inclusive) become 63, and all others become 0.
      // Growing later sets grown voxels to 0x7f (127), so unselected, in-range and grown voxels
      // show as three levels in the display.
      byte[][] tvol0=new byte[tvol.length][tvol[0].length];
      for(int i=0; i<tvol.length; ++i) {
        for(int j=0; j<tvol[i].length; ++j) {
          if(tLow <= tvol[i][j] && tvol[i][j] <= tHigh) {
            tvol0[i][j]=63;
          } else { tvol0[i][j]=0; }
        }
      }
      // The float volume is released here; from now on only the byte mask is used.
      tvol=null;
      if(dispFlag) {
          xDisplay.DispVol(mx,my,1024,1024,2,tvol0,
              "thresholded mask",true,2);
      }

      if(verboseFlag) { System.out.println("adjust starting points"); }
      // convert xyz starting points to in-slice offsets and slices
      int[] sxy0=new int[0];
      // sxy0 holds in-slice offsets for the 2D grower, and sxy1 holds {offset, slice} pairs for
      // the 3D grower. Both stay empty when no seeds are given.
      int[][] sxy1=new int[0][];
      if(sxy != null) {
          // Integer division drops a trailing incomplete triple. For example, with mx=256 the seed
          // 10 20 3 gives offset 10+20*256 = 5130 and slice 3.
          sxy0=new int[sxy.length/3];
          sxy1=new int[(sxy.length/3)][2];
          for(int i=0; i<sxy1.length; ++i) {
              sxy0[i]=sxy[3*i+0]+sxy[3*i+1]*mx;
              sxy1[i][0]=sxy0[i];
              sxy1[i][1]=sxy[3*i+2];
          }
      }

      // do region growing (in 2D for a single slice)
      if(verboseFlag) { System.out.println("region growing"); }
      // A single slice is grown in 2D, so the 3D connectivities are mapped to 2D ones: 6 becomes
      // 4, and 18 and 26 become 8.
      if(mz <= 1) {
          if(neighbours == 6) {
              neighbours=4;
          } else if((neighbours == 18) || (neighbours == 26)) {
              neighbours=8;
          }
          int[] regPts=xnRegGrow2D.conreggro2D(
              mx,my,sxy0,neighbours,diameter,tvol0[0]);
          if(verboseFlag) {
              System.out.println("number of grown voxels: "+
                  regPts.length);
          }
          // Grown pixels of slice 0 are set to 127; the other in-range pixels keep the value 63.
          for(int i=0; i<regPts.length; ++i) {
              tvol0[0][regPts[i]]=(byte)0x7f;
          }
      } else {
        // For a real volume, 2D connectivities are mapped the other way: 4 becomes 6 and 8 becomes
        // 26. Any other value reaches createNeighbours unchanged and throws there unless it is 1,
        // 6, 18 or 26.
        if(neighbours == 4) {
            neighbours=6;
        } else if(neighbours == 8) {
            neighbours=26;
        }
        // This calls the byte[][] multi-seed version, which grows plainly when the diameter is <=
        // 0 and with the ball constraint otherwise.
        int[][] regPts=conreggro3D(
            mx,my,mz,sxy1,neighbours,diameter,tvol0);
        if(verboseFlag) {
            System.out.println("number of grown voxels: "+
                regPts.length);
        }
        for(int i=0; i<regPts.length; ++i) {
            // Each result entry is {offset, slice}, so the slice index [1] selects the array and
            // the offset [0] indexes into it.
            tvol0[regPts[i][1]][regPts[i][0]]=(byte)0x7f;
        }
      }
      if(dispFlag) {
          xDisplay.DispVol(mx,my,1024,1024,2,tvol0,
              "grown mask",true,2);
      }

      if(outputPath != null) {
          if(verboseFlag) { 
              System.out.println("write volume to tiff images");
          }
          // Before writing, every voxel that was not grown (0 or 63) is reset to 0, so the written
          // volume holds only 0 and 127. tvol0 is modified this way only when an output path was
          // given.
          for(int i=0; i<mz; ++i) {
            for(int j=0; j<mx*my; ++j) {
              if(tvol0[i][j] != (byte)0x7f) { tvol0[i][j]=(byte)0; }
            }
          }
          xImageVolIO.writeVol(outputPath,seriesFN,false,tvol0,
              new int[] { mx,my,mz },dxyz);
      }

      if(verboseFlag) {
          System.out.println("total processing time: "+
              xTimer.calcDHMS(System.currentTimeMillis()-tStart));
      }
  }

  /**
    * initialize with image size and neighbourhood definition
    */
  public xnn6RegGrow3D(int mx,int my,int mz,int neighbours) {
    // Setup for plain growing, which builds only the neighbour offsets. The ball arrays stay null,
    // so the conreggro3D instance methods need one of the constructors that take a diameter.
    this.mx=mx; this.my=my; this.mz=mz;
    this.neighbours=neighbours;
    createNeighbours(this.neighbours);
  }
  /**
    * initialize with image size and neighbourhood definition
    *  and padded ball mask
    */
  public xnn6RegGrow3D(int mx,int my,int mz,
                           int neighbours,double diameter) {
    this.mx=mx; this.my=my; this.mz=mz;
    this.neighbours=neighbours;
    // createNeighbours must run first, because createBallMask reads neighbours and sx, sy, sz to
    // build the per-direction parts of the ball.
    createNeighbours(this.neighbours);
    createBallMask(diameter);
  }
  /**
    * initialize with image size and neighbourhood definition
    *  and padded ball mask for voxel size (dx,dy,dz)
    */
  public xnn6RegGrow3D(int mx,int my,int mz,
        double dx, double dy, double dz,
        int neighbours,double diameter) {
    this.mx=mx; this.my=my; this.mz=mz;
    this.neighbours=neighbours;
    createNeighbours(this.neighbours);
    // Same order as above. Here the ball is measured in physical units, so it is elliptical in
    // voxels when dx, dy and dz differ.
    createBallMask(dx,dy,dz,diameter);
  } 

    public static int[][] reggro3D(int mx,int my,int mz,
        int[][] sxy,int neighbours, boolean[][] tpix) {
        // Each seed is {offset, slice}, and the regions of all seeds are concatenated into regPts.
        // seen records only the voxels already in a region, so that later seeds lying in one are
        // skipped and no region is reported twice.
        int[][] regPts=new int[0][0];
        int regLen=0;
        boolean[][] seen=new boolean[mz][mx*my];
        xnn6RegGrow3D rgci=
            new xnn6RegGrow3D(mx,my,mz,neighbours);
        for(int i=0; i<sxy.length; ++i) {
            // A seed that is already in an earlier region, or outside the mask, is skipped. The
            // instance call gets no seen array and builds a fresh one for each seed.
            if(seen[sxy[i][1]][sxy[i][0]]) { continue; }
            if(!tpix[sxy[i][1]][sxy[i][0]]) { continue; }
            int[][] rregPts=rgci.reggro3D(sxy[i],tpix);
            for(int j=0; j<rregPts.length; ++j) {
                seen[rregPts[j][1]][rregPts[j][0]]=true;
            }
            // The result is reallocated for each seed, with the old points first and then the new
            // ones. For example, regions of 5 and 3 voxels give an 8-entry array holding the first
            // seed's points at indices 0..4.
            regLen += rregPts.length;
            int[][] rregPts0=new int[regLen][];
            System.arraycopy(regPts,0,rregPts0,0,regPts.length);
            System.arraycopy(rregPts,0,rregPts0,regPts.length,rregPts.length);
            regPts=rregPts0;
        }
        return(regPts);
    }

    public static int[][] reggro3D(int mx,int my,int mz,
        int[][] sxy,int neighbours,byte[][] tpix) {
        // Same multi-seed loop as the boolean version, with byte slices as the mask.
        int[][] regPts=new int[0][0];
        int regLen=0;
        boolean[][] seen=new boolean[mz][mx*my];
        xnn6RegGrow3D rgci=
            new xnn6RegGrow3D(mx,my,mz,neighbours);
        for(int i=0; i<sxy.length; ++i) {
            if(seen[sxy[i][1]][sxy[i][0]]) { continue; }
            // A zero byte is outside the mask; any other value, including negative bytes, is
            // inside.
            if(tpix[sxy[i][1]][sxy[i][0]] == 0) { continue; }
            int[][] rregPts=rgci.reggro3D(sxy[i],tpix);
            for(int j=0; j<rregPts.length; ++j) {
                seen[rregPts[j][1]][rregPts[j][0]]=true;
            }
            regLen += rregPts.length;
            int[][] rregPts0=new int[regLen][];
            System.arraycopy(regPts,0,rregPts0,0,regPts.length);
            System.arraycopy(rregPts,0,rregPts0,regPts.length,rregPts.length);
            regPts=rregPts0;
        }
        return(regPts);
    }

    public static int[][] reggro3D(int mx,int my,int mz,
        int[][] sxy,int neighbours,
        int tLow, int tHigh, int[][] tpix) {
        // Same multi-seed loop, except that a voxel counts as inside when tLow <= value <= tHigh,
        // with both bounds inclusive.
        int[][] regPts=new int[0][0];
        int regLen=0;
        boolean[][] seen=new boolean[mz][mx*my];
        xnn6RegGrow3D rgci=
            new xnn6RegGrow3D(mx,my,mz,neighbours);
        for(int i=0; i<sxy.length; ++i) {
            if(seen[sxy[i][1]][sxy[i][0]]) { continue; }
            if((tLow > tpix[sxy[i][1]][sxy[i][0]]) || 
                (tpix[sxy[i][1]][sxy[i][0]] > tHigh)) { continue; }
            int[][] rregPts=rgci.reggro3D(sxy[i],tLow,tHigh,tpix);
            for(int j=0; j<rregPts.length; ++j) {
                seen[rregPts[j][1]][rregPts[j][0]]=true;
            }
            regLen += rregPts.length;
            int[][] rregPts0=new int[regLen][];
            System.arraycopy(regPts,0,rregPts0,0,regPts.length);
            System.arraycopy(rregPts,0,rregPts0,regPts.length,rregPts.length);
            regPts=rregPts0;
        }
        return(regPts);
    }

    public static int[][] reggro3D(int mx,int my,int mz,
        int[][] sxy,int neighbours,
        double tLow, double tHigh, float[][] tpix) {
        int[][] regPts=new int[0][0];
        int regLen=0;
        boolean[][] seen=new boolean[mz][mx*my];
        xnn6RegGrow3D rgci=
            new xnn6RegGrow3D(mx,my,mz,neighbours);
        for(int i=0; i<sxy.length; ++i) {
            if(seen[sxy[i][1]][sxy[i][0]]) { continue; }
            // The tests are written as negated <= comparisons, so a NaN voxel value also counts as
            // outside the range and its seed is skipped.
            if(!(tLow <= tpix[sxy[i][1]][sxy[i][0]]) || 
                !(tpix[sxy[i][1]][sxy[i][0]] <= tHigh)) { continue; }
            int[][] rregPts=rgci.reggro3D(sxy[i],tLow,tHigh,tpix);
            for(int j=0; j<rregPts.length; ++j) {
                seen[rregPts[j][1]][rregPts[j][0]]=true;
            }
            regLen += rregPts.length;
            int[][] rregPts0=new int[regLen][];
            System.arraycopy(regPts,0,rregPts0,0,regPts.length);
            System.arraycopy(rregPts,0,rregPts0,regPts.length,rregPts.length);
            regPts=rregPts0;
        }
        return(regPts);
    }

    public static int[][] reggro3D(int mx,int my,int mz,
        int[][] sxy,int neighbours,
        double tLow, double tHigh, double[][] tpix) {
        int[][] regPts=new int[0][0];
        int regLen=0;
        boolean[][] seen=new boolean[mz][mx*my];
        xnn6RegGrow3D rgci=
            new xnn6RegGrow3D(mx,my,mz,neighbours);
        for(int i=0; i<sxy.length; ++i) {
            if(seen[sxy[i][1]][sxy[i][0]]) { continue; }
            // Same range test as the float version, applied to double slices.
            if(!(tLow <= tpix[sxy[i][1]][sxy[i][0]]) || 
                !(tpix[sxy[i][1]][sxy[i][0]] <= tHigh)) { continue; }
            int[][] rregPts=rgci.reggro3D(sxy[i],tLow,tHigh,tpix);
            for(int j=0; j<rregPts.length; ++j) {
                seen[rregPts[j][1]][rregPts[j][0]]=true;
            }
            regLen += rregPts.length;
            int[][] rregPts0=new int[regLen][];
            System.arraycopy(regPts,0,rregPts0,0,regPts.length);
            System.arraycopy(rregPts,0,rregPts0,regPts.length,rregPts.length);
            regPts=rregPts0;
        }
        return(regPts);
    }

    public static int[][] reggro3D(int mx,int my,int mz,
        int[] sxy,int neighbours,
          Object tpix) {
      // Only boolean[][] or byte[][] slices are accepted, with a single seed {offset, slice}. Any
      // other type throws before an instance is built.
      if(!(tpix instanceof boolean[][]) &&
         !(tpix instanceof byte[][])) {
        throw new IllegalArgumentException(
              "image type not supported");
      }
      xnn6RegGrow3D rgci=new xnn6RegGrow3D(mx,my,mz,neighbours);
      if(tpix instanceof boolean[][]) {
          return(rgci.reggro3D(sxy,(boolean[][]) tpix));
      } else if(tpix instanceof byte[][]) {
          return(rgci.reggro3D(sxy,(byte[][]) tpix));
      }
      // Not reached, because the check above admits only the two handled types.
      return (int[][]) null;
    }
    public static int[][] reggro3D(int mx,int my,int mz,
        int[] sxy,int neighbours,
        int tLow, int tHigh, int[][] tpix) {
        // Single seed with an int range; each call builds a new instance and its neighbour tables.
        return (new xnn6RegGrow3D(mx,my,mz,neighbours)).
            reggro3D(sxy,tLow,tHigh,tpix);
    }
    public static int[][] reggro3D(int mx,int my,int mz,
        int[] sxy,int neighbours,
        double tLow, double tHigh, Object tpix) {
      // Only float[][] or double[][] slices are accepted here; any other type throws.
      if(!(tpix instanceof float[][]) &&
         !(tpix instanceof double[][])) {
        throw new IllegalArgumentException(
              "image type not supported");
      }
      xnn6RegGrow3D rgci=new xnn6RegGrow3D(mx,my,mz,neighbours);
      if(tpix instanceof float[][]) {
          return(rgci.reggro3D(sxy,tLow,tHigh,(float[][]) tpix));
      } else if(tpix instanceof double[][]) {
          return(rgci.reggro3D(sxy,tLow,tHigh,(double[][]) tpix));
      }
      return (int[][]) null;
    }

    public static int[][] conreggro3D(int mx,int my,int mz,
      int[][] sxy,int neighbours,double diameter,
      boolean[][] tpix) {
      // Multi-seed growing as in reggro3D, except that with a positive diameter each seed grows
      // through the ball-constrained instance method.
      int[][] regPts=new int[0][0];
      int regLen=0;
      boolean[][] seen=new boolean[mz][mx*my];
      // A diameter <= 0 means no ball constraint: the instance is built without ball arrays and
      // the plain grower is used.
      if(diameter <= 0) {
          xnn6RegGrow3D rgci=
              new xnn6RegGrow3D(mx,my,mz,neighbours);
          for(int i=0; i<sxy.length; ++i) {
              if(seen[sxy[i][1]][sxy[i][0]]) { continue; }
              if(!tpix[sxy[i][1]][sxy[i][0]]) { continue; }
              int[][] rregPts=rgci.reggro3D(sxy[i],tpix);
              for(int j=0; j<rregPts.length; ++j) {
                  seen[rregPts[j][1]][rregPts[j][0]]=true;
              }
              regLen += rregPts.length;
              int[][] rregPts0=new int[regLen][];
              System.arraycopy(regPts,0,rregPts0,0,regPts.length);
              System.arraycopy(rregPts,0,rregPts0,regPts.length,rregPts.length);
              regPts=rregPts0;
          }
      } else {
          xnn6RegGrow3D rgci=
              new xnn6RegGrow3D(mx,my,mz,neighbours,diameter);
          for(int i=0; i<sxy.length; ++i) {
              if(seen[sxy[i][1]][sxy[i][0]]) { continue; }
              if(!tpix[sxy[i][1]][sxy[i][0]]) { continue; }
              // A seed whose ball does not fit yields an empty region (or null if the thread is
              // interrupted), and nothing is marked in seen for it.
              int[][] rregPts=rgci.conreggro3D(sxy[i],tpix);
              for(int j=0; j<rregPts.length; ++j) {
                  seen[rregPts[j][1]][rregPts[j][0]]=true;
              }
              regLen += rregPts.length;
              int[][] rregPts0=new int[regLen][];
              System.arraycopy(regPts,0,rregPts0,0,regPts.length);
              System.arraycopy(rregPts,0,rregPts0,regPts.length,rregPts.length);
              regPts=rregPts0;
          }
      }
      return(regPts);
    }

    public static int[][] conreggro3D(int mx,int my,int mz,
      int[][] sxy,int neighbours,double diameter,byte[][] tpix) {
      // Same two branches as the boolean version, with non-zero bytes as the mask.
      int[][] regPts=new int[0][0];
      int regLen=0;
      boolean[][] seen=new boolean[mz][mx*my];
      if(diameter <= 0) {
          xnn6RegGrow3D rgci=
              new xnn6RegGrow3D(mx,my,mz,neighbours);
          for(int i=0; i<sxy.length; ++i) {
              if(seen[sxy[i][1]][sxy[i][0]]) { continue; }
              if(tpix[sxy[i][1]][sxy[i][0]] == 0) { continue; }
              int[][] rregPts=rgci.reggro3D(sxy[i],tpix);
              for(int j=0; j<rregPts.length; ++j) {
                  seen[rregPts[j][1]][rregPts[j][0]]=true;
              }
              regLen += rregPts.length;
              int[][] rregPts0=new int[regLen][];
              System.arraycopy(regPts,0,rregPts0,0,regPts.length);
              System.arraycopy(rregPts,0,rregPts0,regPts.length,rregPts.length);
              regPts=rregPts0;
          }
      } else {
          xnn6RegGrow3D rgci=
              new xnn6RegGrow3D(mx,my,mz,neighbours,diameter);
          for(int i=0; i<sxy.length; ++i) {
              if(seen[sxy[i][1]][sxy[i][0]]) { continue; }
              if(tpix[sxy[i][1]][sxy[i][0]] == 0) { continue; }
              int[][] rregPts=rgci.conreggro3D(sxy[i],tpix);
              for(int j=0; j<rregPts.length; ++j) {
                  seen[rregPts[j][1]][rregPts[j][0]]=true;
              }
              regLen += rregPts.length;
              int[][] rregPts0=new int[regLen][];
              System.arraycopy(regPts,0,rregPts0,0,regPts.length);
              System.arraycopy(rregPts,0,rregPts0,regPts.length,rregPts.length);
              regPts=rregPts0;
          }
      }
      return(regPts);
    }

    public static int[][] conreggro3D(int mx,int my,int mz,
      int[][] sxy,int neighbours,double diameter,
      int tLow, int tHigh, int[][] tpix) {
      // Same two branches, with seeds and ball voxels tested against the inclusive int range.
      int[][] regPts=new int[0][0];
      int regLen=0;
      boolean[][] seen=new boolean[mz][mx*my];
      if(diameter <= 0) {
          xnn6RegGrow3D rgci=
              new xnn6RegGrow3D(mx,my,mz,neighbours);
          for(int i=0; i<sxy.length; ++i) {
              if(seen[sxy[i][1]][sxy[i][0]]) { continue; }
              if((tLow > tpix[sxy[i][1]][sxy[i][0]]) || 
                  (tpix[sxy[i][1]][sxy[i][0]] > tHigh)) { continue; }
              int[][] rregPts=rgci.reggro3D(sxy[i],tLow,tHigh,tpix);
              for(int j=0; j<rregPts.length; ++j) {
                  seen[rregPts[j][1]][rregPts[j][0]]=true;
              }
              regLen += rregPts.length;
              int[][] rregPts0=new int[regLen][];
              System.arraycopy(regPts,0,rregPts0,0,regPts.length);
              System.arraycopy(rregPts,0,rregPts0,regPts.length,rregPts.length);
              regPts=rregPts0;
          }
      } else {
          xnn6RegGrow3D rgci=
              new xnn6RegGrow3D(mx,my,mz,neighbours,diameter);
          for(int i=0; i<sxy.length; ++i) {
              if(seen[sxy[i][1]][sxy[i][0]]) { continue; }
              if((tLow > tpix[sxy[i][1]][sxy[i][0]]) || 
                  (tpix[sxy[i][1]][sxy[i][0]] > tHigh)) { continue; }
              int[][] rregPts=rgci.conreggro3D(sxy[i],tLow,tHigh,tpix);
              for(int j=0; j<rregPts.length; ++j) {
                  seen[rregPts[j][1]][rregPts[j][0]]=true;
              }
              regLen += rregPts.length;
              int[][] rregPts0=new int[regLen][];
              System.arraycopy(regPts,0,rregPts0,0,regPts.length);
              System.arraycopy(rregPts,0,rregPts0,regPts.length,rregPts.length);
              regPts=rregPts0;
          }
      }
      return(regPts);
    }

    public static int[][] conreggro3D(int mx,int my,int mz,
      int[][] sxy,int neighbours,double diameter,
      double tLow, double tHigh, float[][] tpix) {
      // Same two branches for float slices. The negated comparisons also reject NaN values.
      int[][] regPts=new int[0][0];
      int regLen=0;
      boolean[][] seen=new boolean[mz][mx*my];
      if(diameter <= 0) {
          xnn6RegGrow3D rgci=
              new xnn6RegGrow3D(mx,my,mz,neighbours);
          for(int i=0; i<sxy.length; ++i) {
              if(seen[sxy[i][1]][sxy[i][0]]) { continue; }
              if(!(tLow <= tpix[sxy[i][1]][sxy[i][0]]) || 
                  !(tpix[sxy[i][1]][sxy[i][0]] <= tHigh)) { continue; }
              int[][] rregPts=rgci.reggro3D(sxy[i],tLow,tHigh,tpix);
              for(int j=0; j<rregPts.length; ++j) {
                  seen[rregPts[j][1]][rregPts[j][0]]=true;
              }
              regLen += rregPts.length;
              int[][] rregPts0=new int[regLen][];
              System.arraycopy(regPts,0,rregPts0,0,regPts.length);
              System.arraycopy(rregPts,0,rregPts0,regPts.length,rregPts.length);
              regPts=rregPts0;
          }
      } else {
          xnn6RegGrow3D rgci=
              new xnn6RegGrow3D(mx,my,mz,neighbours,diameter);
          for(int i=0; i<sxy.length; ++i) {
              if(seen[sxy[i][1]][sxy[i][0]]) { continue; }
              if(!(tLow <= tpix[sxy[i][1]][sxy[i][0]]) || 
                  !(tpix[sxy[i][1]][sxy[i][0]] <= tHigh)) { continue; }
              int[][] rregPts=rgci.conreggro3D(sxy[i],tLow,tHigh,tpix);
              for(int j=0; j<rregPts.length; ++j) {
                  seen[rregPts[j][1]][rregPts[j][0]]=true;
              }
              regLen += rregPts.length;
              int[][] rregPts0=new int[regLen][];
              System.arraycopy(regPts,0,rregPts0,0,regPts.length);
              System.arraycopy(rregPts,0,rregPts0,regPts.length,rregPts.length);
              regPts=rregPts0;
          }
      }
      return(regPts);
    }

    public static int[][] conreggro3D(int mx,int my,int mz,
      int[][] sxy,int neighbours,double diameter,
      double tLow, double tHigh, double[][] tpix) {
      // Same two branches for double slices.
      int[][] regPts=new int[0][0];
      int regLen=0;
      boolean[][] seen=new boolean[mz][mx*my];
      if(diameter <= 0) {
          xnn6RegGrow3D rgci=
              new xnn6RegGrow3D(mx,my,mz,neighbours);
          for(int i=0; i<sxy.length; ++i) {
              if(seen[sxy[i][1]][sxy[i][0]]) { continue; }
              if(!(tLow <= tpix[sxy[i][1]][sxy[i][0]]) || 
                  !(tpix[sxy[i][1]][sxy[i][0]] <= tHigh)) { continue; }
              int[][] rregPts=rgci.reggro3D(sxy[i],tLow,tHigh,tpix);
              for(int j=0; j<rregPts.length; ++j) {
                  seen[rregPts[j][1]][rregPts[j][0]]=true;
              }
              regLen += rregPts.length;
              int[][] rregPts0=new int[regLen][];
              System.arraycopy(regPts,0,rregPts0,0,regPts.length);
              System.arraycopy(rregPts,0,rregPts0,regPts.length,rregPts.length);
              regPts=rregPts0;
          }
      } else {
          xnn6RegGrow3D rgci=
              new xnn6RegGrow3D(mx,my,mz,neighbours,diameter);
          for(int i=0; i<sxy.length; ++i) {
              if(seen[sxy[i][1]][sxy[i][0]]) { continue; }
              if(!(tLow <= tpix[sxy[i][1]][sxy[i][0]]) || 
                  !(tpix[sxy[i][1]][sxy[i][0]] <= tHigh)) { continue; }
              int[][] rregPts=rgci.conreggro3D(sxy[i],tLow,tHigh,tpix);
              for(int j=0; j<rregPts.length; ++j) {
                  seen[rregPts[j][1]][rregPts[j][0]]=true;
              }
              regLen += rregPts.length;
              int[][] rregPts0=new int[regLen][];
              System.arraycopy(regPts,0,rregPts0,0,regPts.length);
              System.arraycopy(rregPts,0,rregPts0,regPts.length,rregPts.length);
              regPts=rregPts0;
          }
      }
      return(regPts);
    }

    public static int[][] conreggro3D(int mx,int my,int mz,
        int[] sxy,int neighbours,double diameter,
          Object tpix) {
      // The type check comes before the diameter test, so an unsupported type throws even when the
      // diameter is <= 0.
      if(!(tpix instanceof boolean[][]) &&
         !(tpix instanceof byte[][])) {
        throw new IllegalArgumentException(
              "image type not supported");
      }
      // Without a diameter the call falls back to plain single-seed growing on the same mask type.
      if(diameter <= 0) {
          xnn6RegGrow3D rgci=
              new xnn6RegGrow3D(mx,my,mz,neighbours);
          if(tpix instanceof boolean[][]) {
              return(rgci.reggro3D(sxy,(boolean[][]) tpix));
          } else if(tpix instanceof byte[][]) {
              return(rgci.reggro3D(sxy,(byte[][]) tpix));
          }
          return (int[][]) null;
      }
      xnn6RegGrow3D rgci=
        new xnn6RegGrow3D(mx,my,mz,neighbours,diameter);
      if(tpix instanceof boolean[][]) {
          return(rgci.conreggro3D(sxy,(boolean[][]) tpix));
      } else if(tpix instanceof byte[][]) {
          return(rgci.conreggro3D(sxy,(byte[][]) tpix));
      }
      return (int[][]) null;
    }
    // ball mask scaled by the voxel size (dx,dy,dz)
    public static int[][] conreggro3D(int mx,int my,int mz,
        double dx,double dy, double dz,
        int[] sxy,int neighbours,double diameter,
          Object tpix) {
      // The voxel sizes only shape the ball; plain growing with a diameter <= 0 ignores them.
      if(!(tpix instanceof boolean[][]) &&
         !(tpix instanceof byte[][])) {
        throw new IllegalArgumentException(
              "image type not supported");
      }
      if(diameter <= 0) {
        xnn6RegGrow3D rgci=
            new xnn6RegGrow3D(mx,my,mz,neighbours);
        if(tpix instanceof boolean[][]) {
            return(rgci.reggro3D(sxy,(boolean[][]) tpix));
        } else if(tpix instanceof byte[][]) {
            return(rgci.reggro3D(sxy,(byte[][]) tpix));
        }
        return (int[][]) null;
      }
      xnn6RegGrow3D rgci=
        new xnn6RegGrow3D(mx,my,mz,dx,dy,dz,neighbours,
            diameter);
      if(tpix instanceof boolean[][]) {
          return(rgci.conreggro3D(sxy,(boolean[][]) tpix));
      } else if(tpix instanceof byte[][]) {
          return(rgci.conreggro3D(sxy,(byte[][]) tpix));
      }
      return (int[][]) null;
    }
    public static int[][] conreggro3D(int mx,int my,int mz,
        int[] sxy,int neighbours,double diameter,
        int tLow, int tHigh, int[][] tpix) {
      // The int[][] form needs no type check and chooses plain or constrained growing by the
      // diameter alone.
      if(diameter <= 0) {
          return (new xnn6RegGrow3D(mx,my,mz,neighbours)).
                reggro3D(sxy,tLow,tHigh,tpix);
      }
        return (new xnn6RegGrow3D(mx,my,mz,
            neighbours,diameter)).
            conreggro3D(sxy,tLow,tHigh,tpix);
    }
    public static int[][] conreggro3D(int mx,int my,int mz,
        int[] sxy,int neighbours,double diameter,
        double tLow, double tHigh, Object tpix) {
      if(!(tpix instanceof float[][]) &&
         !(tpix instanceof double[][])) {
        throw new IllegalArgumentException(
              "image type not supported");
      }
      // Same choice for float or double slices after the type check. rgci0 is built with the ball
      // in voxel units.
      if(diameter <= 0) {
          xnn6RegGrow3D rgci=
              new xnn6RegGrow3D(mx,my,mz,neighbours);
          if(tpix instanceof float[][]) {
              return(rgci.reggro3D(sxy,tLow,tHigh,(float[][]) tpix));
          } else if(tpix instanceof double[][]) {
              return(rgci.reggro3D(sxy,tLow,tHigh,(double[][]) tpix));
          }
          return (int[][]) null;
      }
      xnn6RegGrow3D rgci0=
          new xnn6RegGrow3D(mx,my,mz,neighbours,diameter);
      if(tpix instanceof float[][]) {
          return(rgci0.conreggro3D(sxy,tLow,tHigh,(float[][]) tpix));
      } else if(tpix instanceof double[][]) {
          return(rgci0.conreggro3D(sxy,tLow,tHigh,(double[][]) tpix));
      }
      return (int[][]) null;
    }

    public static void regenerateBwBuf(boolean[][] bwBuf,
        int[][] pts) {
      // Sets bwBuf to false at each {offset, slice} pair of pts, which uses the format the growers
      // return. For example, with mx=256, {5130, 3} clears x=10, y=20 in slice 3.
      for(int i=0; i<pts.length; ++i) {
          bwBuf[pts[i][1]][pts[i][0]]=false;
      }
      return;
    }

    public int[][] reggro3D(int[] t0,boolean[][] tpix) {
        // Passes seen as null, so a fresh visited array is made for each call.
        return(reggro3D(t0,tpix,null));
    }
    public int[][] reggro3D(int[] t0,
        boolean[][] tpix,boolean[][] seen) {
      // Every constructor builds sxyz, so this rebuilds the offsets only if they are still null.
      if(sxyz == null) { createNeighbours(neighbours); }
      // A seen array from the caller is updated in place, and voxels already set in it are never
      // added. It can therefore exclude voxels or accumulate across calls. The seed itself is
      // tested only in tpix, never in seen.
      if(seen == null)    { seen=new boolean[mz][mx*my]; }
      // circular queue of points still to be processed
      int tLen=mx*mz; // initial queue capacity
      // In the ring buffer, ti0 is where the next entry goes and nt0 is how many entries wait, so
      // the oldest entry sits at ti0-nt0, wrapped by tLen. For example, with tLen 4, ti0 1 and nt0
      // 3, the oldest entry is at 1-3+4 = 2.
      int[][] tt=new int[tLen][];
      int ti0=0; // next free slot in the queue
      int nt0=0; // number in the queue 
      // storage for results
      int[][] nt=new int[1][];
      // nt holds the results and n counts them. nt starts with one slot and grows as needed.
      int n=0;
      // point to seed pixel
      if(tpix[t0[1]][t0[0]]) {
        // The seed becomes the first result, as the caller's own array, only if it lies in the
        // mask. Otherwise the loop is skipped and an empty array is returned.
        nt[n++]=t0;
        seen[t0[1]][t0[0]]=true;
        // push seed point on queue
        tt[ti0++]=t0;
          ti0=ti0%tLen;  // pointer to next location
          ++nt0;
        // The search is breadth-first: each dequeued voxel enqueues every unseen in-mask
        // neighbour. A voxel is marked seen when it is queued, so it enters the queue and the
        // result at most once.
        while(nt0 > 0) {
          // take oldest point from queue
          int ti=ti0-nt0;
          // Wrap around when the oldest entry would lie before index 0 of the ring.
          if(ti < 0) { ti+=tLen; }
          int[] t1=tt[ti];
          --nt0;
          // Split the in-slice offset into x and y for the border tests.
          int x0=t1[0]%mx;
          int y0=t1[0]/mx;
          int z0=t1[1];
          for(int i=0; i<sxyz.length; ++i) {
              int x1=x0+sx[i];
              int y1=y0+sy[i];
              int z1=z0+sz[i];
              // Linear address of the neighbour. It is used only after the axis-wise test below
              // shows the neighbour lies inside the volume.
              int t2=t1[0]+sxyz[i][0];
              int d2=t1[1]+sxyz[i][1];
              if(0 <= x1 && x1 < mx &&
                   0 <= y1 && y1 < my &&
                 0 <= z1 && z1 < mz) {
                  if(tpix[d2][t2] && !seen[d2][t2]) {
                      seen[d2][t2]=true;
                      int[] t3=new int[] { t2,d2 };
                    tt[ti0++]=t3;
                      ti0=ti0%tLen;  // pointer to next location
                      // The queue is full when nt0 reaches tLen, and at that moment ti0 also marks
                      // the oldest entry. Copying tt[ti0..] and then tt[0..ti0) to the front of
                      // the larger array restores the age order, and the next free slot becomes
                      // nt0. For example, with tLen 4 and ti0 2, old slots 2,3,0,1 land at 0..3,
                      // and ti0 becomes 4 in an 8-slot ring.
                      if(++nt0 >= tLen) {
                          // queue full: double it, oldest entries first
                          tLen*=2;
                          int[][] tt1=new int[tLen][];
                          System.arraycopy(tt,ti0,tt1,0,nt0-ti0);
                          System.arraycopy(tt,0,tt1,nt0-ti0,ti0);
                          tt=tt1;
                          ti0=nt0;
                      }
                    // The result array grows to ceil(1.5*length), giving lengths 1, 2, 3, 5, 8 and
                    // so on. Once that would pass Integer.MAX_VALUE-8, the length is capped there.
                    if(n>=nt.length) {
                          int nLen0;
                          if(nt.length < (Integer.MAX_VALUE-8)/1.5) {
                            nLen0=(int) Math.ceil(1.5*nt.length);
                          } else {
                            nLen0=Integer.MAX_VALUE-8;
                          }
                          int[][] nt1=new int[nLen0][]; 
                          System.arraycopy(nt,0,nt1,0,nt.length);
                          nt=nt1;
                      }
                      nt[n++]=t3;
                  }
              }
            }
          } // end while(nt0 > 0)
        } //end if(tpix[t0])
        // Trim to the n entries found. Every entry is {offset, slice}, in breadth-first order
        // starting with the seed.
        tt=null;
        int[][] rt=new int[n][];
        System.arraycopy(nt,0,rt,0,n);
        return(rt);
    }

    public int[][] reggro3D(int[] t0,byte[][] tpix) {
        return(reggro3D(t0,tpix,null));
    }
    public int[][] reggro3D(int[] t0,byte[][] tpix,
                        boolean[][] seen) {
      // Same breadth-first growing as the boolean version, with non-zero bytes as the mask. The
      // results are gathered in a Vector and copied out at the end.
      if(sxyz == null) { createNeighbours(neighbours); }
      if(seen == null)    { seen=new boolean[mz][mx*my]; }
      // circular queue of points still to be processed
      int tLen=mx*mz; // initial queue capacity
      int[][] tt=new int[tLen][];
      int ti0=0; // next free slot in the queue
      int nt0=0; // number in the queue 
      // storage for results
      Vector nt=new Vector();
      // point to seed pixel
      if(tpix[t0[1]][t0[0]] != 0) {
          nt.add(t0);
        seen[t0[1]][t0[0]]=true;
        // push seed point on queue
        tt[ti0++]=t0;
          ti0=ti0%tLen;  // pointer to next location
          ++nt0;
        while(nt0 > 0) {
          // take oldest point from queue
          int ti=ti0-nt0;
          if(ti < 0) { ti+=tLen; }
          int[] t1=tt[ti];
          --nt0;
          int x0=t1[0]%mx;
          int y0=t1[0]/mx;
          int z0=t1[1];
          for(int i=0; i<sxyz.length; ++i) {
              int x1=x0+sx[i];
              int y1=y0+sy[i];
              int z1=z0+sz[i];
              int t2=t1[0]+sxyz[i][0];
              int d2=t1[1]+sxyz[i][1];
              if(0 <= x1 && x1 < mx &&
                   0 <= y1 && y1 < my &&
                 0 <= z1 && z1 < mz) {
                  if(tpix[d2][t2] != 0 && !seen[d2][t2]) {
                      seen[d2][t2]=true;
                      int[] t3=new int[] { t2,d2 };
                    tt[ti0++]=t3;
                      ti0=ti0%tLen;  // pointer to next location
                      if(++nt0 >= tLen) {
                          // queue full: double it, oldest entries first
                          tLen*=2;
                          int[][] tt1=new int[tLen][];
                          System.arraycopy(tt,ti0,tt1,0,nt0-ti0);
                          System.arraycopy(tt,0,tt1,nt0-ti0,ti0);
                          tt=tt1;
                          ti0=nt0;
                      }
                        nt.add(t3);
                  }
              }
          }
        } // end while
      } // end if(tpix[t0])
        tt=null;
          // Copy the Vector entries in insertion order, which is breadth-first from the seed.
          int nLen0=nt.size();
          int[][] rt=new int[nLen0][];
            for(int i=0; i<nLen0; ++i) {
                rt[i]=(int[]) nt.get(i);
            }
        return (rt);
    }


    public int[][] reggro3Dsimp(int[] t0,byte[][] tpix,
                        boolean[][] seen) {
      // Yields the same voxel set as the byte version of reggro3D, but queues through the stack
      // field. Each remove(0) shifts all remaining entries, so the cost per step grows with the
      // queue length.
      if(sxyz == null) { createNeighbours(neighbours); }
      if(seen == null)    { seen=new boolean[mz][mx*my]; }
      stack=new Vector();
        Vector rt=new Vector();
      // point to seed pixel
      if(tpix[t0[1]][t0[0]] != 0) {
          rt.add(t0);
        seen[t0[1]][t0[0]]=true;
        // push seed point on stack
        stack.add(t0);
          while(stack.size() > 0) {
        // get(0) followed by remove(0) takes the oldest entry, so entries are processed first in,
        // first out.
        int[] t1=(int[]) stack.get(0);
          stack.remove(0);
          int x0=t1[0]%mx;
          int y0=t1[0]/mx;
          int z0=t1[1];
          for(int i=0; i<sxyz.length; ++i) {
              int x1=x0+sx[i];
              int y1=y0+sy[i];
              int z1=z0+sz[i];
              int t2=t1[0]+sxyz[i][0];
              int d2=t1[1]+sxyz[i][1];
              if(0 <= x1 && x1 < mx &&
                   0 <= y1 && y1 < my &&
                 0 <= z1 && z1 < mz) {
                  if(tpix[d2][t2] != 0 && !seen[d2][t2]) {
                      seen[d2][t2]=true;
                      int[] t3=new int[] { t2,d2 };
                      stack.add(t3);
                        rt.add(t3);
                    }
                }
            }
          }
        }
        // Drop the list after the call so the field does not keep it alive.
        stack=null; 
        int[][] rt0=new int[rt.size()][];
        for(int i=0; i<rt0.length; ++i) {
            rt0[i]=(int[]) rt.get(i);
        }
        return(rt0);
    }


    public int[][] reggro3D(int[] t0,
        int tLow, int tHigh, int[][] tpix) {
            return(reggro3D(t0,tLow,tHigh,tpix,null));
    }
    // this is the same as the byte version except
    //   for the test whether a pixel is in range
    public int[][] reggro3D(int[] t0,
        int tLow, int tHigh, int[][] tpix,boolean[][] seen) {
      // Same queue handling as the byte version. For example, with tLow 100 and tHigh 200, a voxel
      // of 200 is grown and a voxel of 201 is not.
      if(sxyz == null) { createNeighbours(neighbours); }
      if(seen == null)    { seen=new boolean[mz][mx*my]; }
      // circular queue of points still to be processed
      int tLen=mx*mz; // initial queue capacity
      int[][] tt=new int[tLen][];
      int ti0=0; // next free slot in the queue
      int nt0=0; // number in the queue 
      // storage for results
      Vector nt=new Vector();
      // point to seed pixel
      if((tLow <= tpix[t0[1]][t0[0]]) &&
          (tpix[t0[1]][t0[0]] <= tHigh)) {
          nt.add(t0);
        seen[t0[1]][t0[0]]=true;
        // push seed point on queue
        tt[ti0++]=t0;
          ti0=ti0%tLen;  // pointer to next location
          ++nt0;
        while(nt0 > 0) {
          // take oldest point from queue
          int ti=ti0-nt0;
          if(ti < 0) { ti+=tLen; }
          int[] t1=tt[ti];
          --nt0;
          int x0=t1[0]%mx;
          int y0=t1[0]/mx;
          int z0=t1[1];
          for(int i=0; i<sxyz.length; ++i) {
              int x1=x0+sx[i];
              int y1=y0+sy[i];
              int z1=z0+sz[i];
              int t2=t1[0]+sxyz[i][0];
              int d2=t1[1]+sxyz[i][1];
              if(0 <= x1 && x1 < mx &&
                   0 <= y1 && y1 < my &&
                 0 <= z1 && z1 < mz) {
                  // Both bounds are inclusive, and seen is tested last, after the range.
                  if( (tLow <= tpix[d2][t2]) &&
                      (tpix[d2][t2] <= tHigh) && 
                      !seen[d2][t2]) {
                      seen[d2][t2]=true;
                      int[] t3=new int[] { t2,d2 };
                    tt[ti0++]=t3;
                      ti0=ti0%tLen;  // pointer to next location
                      if(++nt0 >= tLen) {
                          // queue full: double it, oldest entries first
                          tLen*=2;
                          int[][] tt1=new int[tLen][];
                          System.arraycopy(tt,ti0,tt1,0,nt0-ti0);
                          System.arraycopy(tt,0,tt1,nt0-ti0,ti0);
                          tt=tt1;
                          ti0=nt0;
                      }
                        nt.add(t3);
                  }
              }
            }
          } // end while(nt0 > 0)
        } //end if("pixel in range")
        tt=null;
          int nLen0=nt.size();
          int[][] rt=new int[nLen0][];
            for(int i=0; i<nLen0; ++i) {
                rt[i]=(int[]) nt.get(i);
            }
        return (rt); 
    }

    public int[][] reggro3D(int[] t0,
        double tLow, double tHigh, float[][] tpix) {
            return(reggro3D(t0,tLow,tHigh,tpix,null));
    }
    public int[][] reggro3D(int[] t0,
        double tLow, double tHigh, float[][] tpix,boolean[][] seen) {
      // Float voxels are compared with the double bounds after widening. A NaN voxel fails both
      // comparisons and is never grown.
      if(sxyz == null) { createNeighbours(neighbours); }
      if(seen == null)    { seen=new boolean[mz][mx*my]; }
      // circular queue of points still to be processed
      int tLen=mx*mz; // initial queue capacity
      int[][] tt=new int[tLen][];
      int ti0=0; // next free slot in the queue
      int nt0=0; // number in the queue 
      // storage for results
      Vector nt=new Vector();
      // point to seed pixel
      if((tLow <= tpix[t0[1]][t0[0]]) &&
          (tpix[t0[1]][t0[0]] <= tHigh)) {
          nt.add(t0);
        seen[t0[1]][t0[0]]=true;
        // push seed point on queue
        tt[ti0++]=t0;
          ti0=ti0%tLen;  // pointer to next location
          ++nt0;
        while(nt0 > 0) {
          // take oldest point from queue
          int ti=ti0-nt0;
          if(ti < 0) { ti+=tLen; }
          int[] t1=tt[ti];
          --nt0;
          int x0=t1[0]%mx;
          int y0=t1[0]/mx;
          int z0=t1[1];
          for(int i=0; i<sxyz.length; ++i) {
              int x1=x0+sx[i];
              int y1=y0+sy[i];
              int z1=z0+sz[i];
              int t2=t1[0]+sxyz[i][0];
              int d2=t1[1]+sxyz[i][1];
              if(0 <= x1 && x1 < mx &&
                   0 <= y1 && y1 < my &&
                 0 <= z1 && z1 < mz) {
                  // The same inclusive range test as for the seed decides each neighbour.
                  if( (tLow <= tpix[d2][t2]) &&
                      (tpix[d2][t2] <= tHigh) && 
                      !seen[d2][t2]) {
                      seen[d2][t2]=true;
                      int[] t3=new int[] { t2,d2 };
                    tt[ti0++]=t3;
                      ti0=ti0%tLen;  // pointer to next location
                      if(++nt0 >= tLen) {
                          // queue full: double it, oldest entries first
                          tLen*=2;
                          int[][] tt1=new int[tLen][];
                          System.arraycopy(tt,ti0,tt1,0,nt0-ti0);
                          System.arraycopy(tt,0,tt1,nt0-ti0,ti0);
                          tt=tt1;
                          ti0=nt0;
                      }
                        nt.add(t3);
                  }
              }
            }
          } // end while(nt0 > 0)
        } //end if("pixel in range")
        tt=null;
          int nLen0=nt.size();
          int[][] rt=new int[nLen0][];
            for(int i=0; i<nLen0; ++i) {
                rt[i]=(int[]) nt.get(i);
            }
        return (rt); 
    }

    public int[][] reggro3D(int[] t0,
        double tLow, double tHigh, double[][] tpix) {
            return(reggro3D(t0,tLow,tHigh,tpix,null));
    }
    public int[][] reggro3D(int[] t0,
        double tLow, double tHigh, double[][] tpix,boolean[][] seen) {
      // Same algorithm for double slices, with the same inclusive range and NaN handling.
      if(sxyz == null) { createNeighbours(neighbours); }
      if(seen == null)    { seen=new boolean[mz][mx*my]; }
      // circular queue of points still to be processed
      int tLen=mx*mz; // initial queue capacity
      int[][] tt=new int[tLen][];
      int ti0=0; // next free slot in the queue
      int nt0=0; // number in the queue 
      // storage for results
      Vector nt=new Vector();
      // point to seed pixel
      if((tLow <= tpix[t0[1]][t0[0]]) &&
          (tpix[t0[1]][t0[0]] <= tHigh)) {
          nt.add(t0);
        seen[t0[1]][t0[0]]=true;
        // push seed point on queue
        tt[ti0++]=t0;
          ti0=ti0%tLen;  // pointer to next location
          ++nt0;
        while(nt0 > 0) {
          // take oldest point from queue
          int ti=ti0-nt0;
          if(ti < 0) { ti+=tLen; }
          int[] t1=tt[ti];
          --nt0;
          int x0=t1[0]%mx;
          int y0=t1[0]/mx;
          int z0=t1[1];
          for(int i=0; i<sxyz.length; ++i) {
              int x1=x0+sx[i];
              int y1=y0+sy[i];
              int z1=z0+sz[i];
              int t2=t1[0]+sxyz[i][0];
              int d2=t1[1]+sxyz[i][1];
              if(0 <= x1 && x1 < mx &&
                   0 <= y1 && y1 < my &&
                 0 <= z1 && z1 < mz) {
                  // Range test and seen test for a neighbour, as in the float version.
                  if( (tLow <= tpix[d2][t2]) &&
                      (tpix[d2][t2] <= tHigh) && 
                      !seen[d2][t2]) {
                      seen[d2][t2]=true;
                      int[] t3=new int[] { t2,d2 };
                    tt[ti0++]=t3;
                      ti0=ti0%tLen;  // pointer to next location
                      if(++nt0 >= tLen) {
                          // queue full: double it, oldest entries first
                          tLen*=2;
                          int[][] tt1=new int[tLen][];
                          System.arraycopy(tt,ti0,tt1,0,nt0-ti0);
                          System.arraycopy(tt,0,tt1,nt0-ti0,ti0);
                          tt=tt1;
                          ti0=nt0;
                      }
                        nt.add(t3);
                  }
              }
            }
          } // end while(nt0 > 0)
        } //end if("pixel in range")
        tt=null;
          int nLen0=nt.size();
          int[][] rt=new int[nLen0][];
            for(int i=0; i<nLen0; ++i) {
                rt[i]=(int[]) nt.get(i);
            }
        return (rt); 
    }

    public int[][] conreggro3D(int[] t0,boolean[][] tpix) {
        // The cast selects the three-argument overload with a fresh seen array.
        return(conreggro3D(t0,tpix,(boolean[][]) null));
    }
    public int[][] conreggro3D(int[] t0,
                        boolean[][] tpix,boolean[][] seen) {
      int mxx=t0[0]%mx;
      int myy=t0[0]/mx;
      int mzz=t0[1];
      // seen has two roles. First it flags ball centres already accepted; then the balls are
      // filled into it, and it is handed to reggro3D as the mask.
      if(seen == null)    { seen=new boolean[mz][mx*my]; }
      // circular queue of points still to be processed
      int tLen=mx*mz; // initial queue capacity
      // Same ring-buffer queue as in reggro3D, here holding ball centres.
      int[][] tt=new int[tLen][];
      int ti0=0; // next free slot in the queue
      int nt0=0; // number in the queue 
      // storage for ball centres
      Vector nt=new Vector();
      // n counts the accepted centres and also drives the interrupt check below.
      int n=0;
      // point to seed pixel
      if(checkBall0(t0,tpix)) {
          // The full ball around the seed is checked once. If it does not fit, n stays 0 and
          // nothing is filled. With a fresh seen array, the final plain growing then finds the
          // seed outside the mask and returns an empty array.
          n=1;
          nt.add(t0);
        seen[t0[1]][t0[0]]=true;
        // push seed point on queue
        tt[ti0++]=t0;
          ti0=ti0%tLen;  // pointer to next location
          ++nt0;
        // A neighbour becomes a centre if it is unseen and checkBall finds inside the mask every
        // ball voxel that is new relative to its predecessor. Because the predecessor's full ball
        // already fitted, by induction every accepted centre has its full ball (clipped at the
        // border) inside the mask.
        while(nt0 > 0) {
          // take oldest point from queue
          int ti=ti0-nt0;
          if(ti < 0) { ti+=tLen; }
          int[] t1=tt[ti];
          --nt0;
          int x0=t1[0]%mx;
          int y0=t1[0]/mx;
          int z0=t1[1];
          for(int i=0; i<sxyz.length; ++i) {
              int x1=x0+sx[i];
              int y1=y0+sy[i];
              int z1=z0+sz[i];
              int t2=t1[0]+sxyz[i][0];
              int d2=t1[1]+sxyz[i][1];
              // third entry: neighbour index, selects the ball increment
              int[] t3=new int[] { t2,d2,sneigh[sz[i]+1][sy[i]+1][sx[i]+1] };
              // t3 is built before the border test. Its third entry is the direction index looked
              // up in sneigh, with each step shifted by +1 into 0..2.
              if(0 <= x1 && x1 < mx &&
                   0 <= y1 && y1 < my &&
                 0 <= z1 && z1 < mz) {
                  // seen is tested first, so checkBall is skipped for centres already accepted.
                  if(!seen[d2][t2] && checkBall(t3,tpix)) {
                    seen[d2][t2]=true;
                    tt[ti0++]=t3;
                      ti0=ti0%tLen;  // pointer to next location
                      if(++nt0 >= tLen) {
                          // queue full: double it, oldest entries first
                          tLen*=2;
                          int[][] tt1=new int[tLen][];
                          System.arraycopy(tt,ti0,tt1,0,nt0-ti0);
                          System.arraycopy(tt,0,tt1,nt0-ti0,ti0);
                          tt=tt1;
                          ti0=nt0;
                      }
                      ++n;
                        nt.add(t3);
                  }
              }
            }
          // yield now and then; stop if interrupted
          if((n % 1000) == 0) {
            // Thread.sleep(0) throws if the thread was interrupted. In that case the flag is
            // restored and null is returned instead of a region. The check runs after each
            // dequeued centre while n is a multiple of 1000, so it can run several times for the
            // same n.
            try { Thread.sleep(0); } catch(InterruptedException ex) {
                Thread.currentThread().interrupt();
                return((int[][]) null);
            }
          }
          } // end while(nt0 > 0)
        } //end if("ball fits")
      tt=null;
      // mark the balls around all accepted centres
      if(n > 0) {
          // The seed has no step direction, so its full ball is filled.
          fillBall0((int[]) nt.get(0),seen);
      }
      // Each later centre fills only the part of its ball that is new for its step. The rest of
      // its ball lies in the predecessor's ball, which is already marked, so seen ends up holding
      // the union of all full balls.
      for(int i=1; i<n; ++i) {
          fillBall((int[]) nt.get(i),seen);
      }
      nt=null;
      // Plain growing from the seed over the union of balls, using this instance's connectivity.
      // The result is the connected part of the union that contains the seed, as {offset, slice}
      // pairs.
      return(reggro3D(t0,seen));
    }

    public int[][] conreggro3D(int[] t0,byte[][] tpix) {
        return(conreggro3D(t0,tpix,(boolean[][]) null));
    }
    public int[][] conreggro3D(int[] t0,
                        byte[][] tpix,boolean[][] seen) {
      int mxx=t0[0]%mx;
      int myy=t0[0]/mx;
      int mzz=t0[1];
      // Same two-phase scheme as the boolean version, with non-zero bytes as the mask.
      if(seen == null)    { seen=new boolean[mz][mx*my]; }
      // circular queue of points still to be processed
      int tLen=mx*mz; // initial queue capacity
      int[][] tt=new int[tLen][];
      int ti0=0; // next free slot in the queue
      int nt0=0; // number in the queue 
      // storage for ball centres
      int[][] nt=new int[1][];
      // Centres are kept in a plain array here. It doubles while below a quarter of
      // Integer.MAX_VALUE-8, then grows by half, and finally is capped at that value.
      int n=0;
      // point to seed pixel
      if(checkBall0(t0,tpix)) {
          nt[n++]=t0;
        seen[t0[1]][t0[0]]=true;
        // push seed point on queue
        tt[ti0++]=t0;
          ti0=ti0%tLen;  // pointer to next location
          ++nt0;
        while(nt0 > 0) {
          // take oldest point from queue
          int ti=ti0-nt0;
          if(ti < 0) { ti+=tLen; }
          int[] t1=tt[ti];
          --nt0;
          int x0=t1[0]%mx;
          int y0=t1[0]/mx;
          int z0=t1[1];
          for(int i=0; i<sxyz.length; ++i) {
              int x1=x0+sx[i];
              int y1=y0+sy[i];
              int z1=z0+sz[i];
              int t2=t1[0]+sxyz[i][0];
              int d2=t1[1]+sxyz[i][1];
              // third entry: neighbour index, selects the ball increment
              int[] t3=new int[] { t2,d2,sneigh[sz[i]+1][sy[i]+1][sx[i]+1] };
              if(0 <= x1 && x1 < mx &&
                   0 <= y1 && y1 < my &&
                 0 <= z1 && z1 < mz) {
                  if(!seen[d2][t2] && checkBall(t3,tpix)) {
                      seen[d2][t2]=true;
                    tt[ti0++]=t3;
                      ti0=ti0%tLen;  // pointer to next location
                      // When full, the queue doubles as in the other growers, but here its length
                      // is capped at Integer.MAX_VALUE-8.
                      if(++nt0 >= tLen) {
                          // queue full: grow it, oldest entries first
                          if(tLen < (Integer.MAX_VALUE-8)/2) {
                              tLen*=2;
                          } else {
                              tLen=Integer.MAX_VALUE-8;
                          }
                          int[][] tt1=new int[tLen][];
                          System.arraycopy(tt,ti0,tt1,0,nt0-ti0);
                          System.arraycopy(tt,0,tt1,nt0-ti0,ti0);
                          tt=tt1;
                          ti0=nt0;
                      }
                    // For example, from length 1 the centre array grows to 2, 4, 8 and so on while
                    // doubling is allowed.
                    if(n>=nt.length) {
                          int nLen0;
                          if(nt.length < (Integer.MAX_VALUE-8)/4) {
                            nLen0=nt.length*2;
                          } else if(nt.length < (Integer.MAX_VALUE-8)/1.5) {
                            nLen0=(int) Math.ceil(1.5*nt.length);
                          } else {
                            nLen0=Integer.MAX_VALUE-8;
                          }
                          int[][] nt1=new int[nLen0][]; 
                          System.arraycopy(nt,0,nt1,0,nt.length);
                          nt=nt1;
                      }
                      nt[n++]=t3;
                  }
              }
            }
          // yield now and then; stop if interrupted
          if((n % 1000) == 0) {
            try { Thread.sleep(0); } catch(InterruptedException ex) {
                Thread.currentThread().interrupt();
                return((int[][]) null);
            }
          }
          } // end while(nt0 > 0)
        } //end if("ball fits")
      tt=null;
      // mark the balls around all accepted centres
      if(n > 0) {
          // Fill the seed's full ball, then each later centre's part for its direction, as in the
          // boolean version.
          fillBall0(nt[0],seen);
      }
      for(int i=1; i<n; ++i) {
          fillBall(nt[i],seen);
      }
      nt=null;
      return(reggro3D(t0,seen));
    }
  public static void gc() {
    // Blocks until a garbage collection has cleared a weak reference to a fresh object, that is,
    // until at least one collection has actually run, since System.gc is only a request.
    Object obj = new Object();
    WeakReference ref = new WeakReference(obj);
    obj = null;
    // The object is unreachable once obj is null, so the loop ends after the first collection that
    // clears the reference.
    while(ref.get() != null) {
      System.gc();
    }
  }

    public int[][] conreggro3D(int[] t0,
        int tLow, int tHigh, int[][] tpix) {
            return(conreggro3D(t0,tLow,tHigh,tpix,null));
    }
    public int[][] conreggro3D(int[] t0,
        int tLow, int tHigh, int[][] tpix,boolean[][] seen) {
      int mxx=t0[0]%mx;
      int myy=t0[0]/mx;
      int mzz=t0[1];
      // Same two-phase scheme as the boolean version. Each centre needs every ball voxel inside
      // the volume to lie within [tLow, tHigh], with both bounds inclusive.
      if(seen == null)    { seen=new boolean[mz][mx*my]; }
      // circular queue of points still to be processed
      int tLen=mx*mz; // initial queue capacity
      int[][] tt=new int[tLen][];
      int ti0=0; // next free slot in the queue
      int nt0=0; // number in the queue 
      // storage for ball centres
      Vector nt=new Vector();
      int n=0;
      // point to seed pixel
        if(checkBall0(t0,tLow,tHigh,tpix)) {
          n=1;
          nt.add(t0);
        seen[t0[1]][t0[0]]=true;
        // push seed point on queue
        tt[ti0++]=t0;
          ti0=ti0%tLen;  // pointer to next location
          ++nt0;
        while(nt0 > 0) {
          // take oldest point from queue
          int ti=ti0-nt0;
          if(ti < 0) { ti+=tLen; }
          int[] t1=tt[ti];
          --nt0;
          int x0=t1[0]%mx;
          int y0=t1[0]/mx;
          int z0=t1[1];
          for(int i=0; i<sxyz.length; ++i) {
              int x1=x0+sx[i];
              int y1=y0+sy[i];
              int z1=z0+sz[i];
              int t2=t1[0]+sxyz[i][0];
              int d2=t1[1]+sxyz[i][1];
              // third entry: neighbour index, selects the ball increment
              int[] t3=new int[] { t2,d2,sneigh[sz[i]+1][sy[i]+1][sx[i]+1] };
              if(0 <= x1 && x1 < mx &&
                   0 <= y1 && y1 < my &&
                 0 <= z1 && z1 < mz) {
                  // The range check is skipped for centres already accepted, as in the boolean
                  // version.
                  if( !seen[d2][t2] &&
                      checkBall(t3,tLow,tHigh,tpix)) {
                    seen[d2][t2]=true;
                    tt[ti0++]=t3;
                    ti0=ti0%tLen;  // pointer to next location
                    if(++nt0 >= tLen) {
                        // queue full: double it, oldest entries first
                        tLen*=2;
                        int[][] tt1=new int[tLen][];
                        System.arraycopy(tt,ti0,tt1,0,nt0-ti0);
                        System.arraycopy(tt,0,tt1,nt0-ti0,ti0);
                        tt=tt1;
                        ti0=nt0;
                    }
                    ++n;
                        nt.add(t3);
                  }
              }
            }
          // yield now and then; stop if interrupted
          if((n % 1000) == 0) {
            try { Thread.sleep(0); } catch(InterruptedException ex) {
                Thread.currentThread().interrupt();
                return((int[][]) null);
            }
          }
          } // end while(nt0 > 0)
        } //end if("ball fits")
      tt=null;
      // mark the balls around all accepted centres
      if(n > 0) {
          fillBall0((int[]) nt.get(0),seen);
      }
      for(int i=1; i<n; ++i) {
          fillBall((int[]) nt.get(i),seen);
      }
      nt=null;
      return(reggro3D(t0,seen));
    }

    public int[][] conreggro3D(int[] t0,
        double tLow, double tHigh, float[][] tpix) {
            return(conreggro3D(t0,tLow,tHigh,tpix,null));
    }
    public int[][] conreggro3D(int[] t0,
        double tLow, double tHigh, float[][] tpix,boolean[][] seen) {
      int mxx=t0[0]%mx;
      int myy=t0[0]/mx;
      int mzz=t0[1];
      // Same scheme for float slices. A NaN voxel anywhere in a ball rejects that centre.
      if(seen == null)    { seen=new boolean[mz][mx*my]; }
      // circular queue of points still to be processed
      int tLen=mx*mz; // initial queue capacity
      int[][] tt=new int[tLen][];
      int ti0=0; // next free slot in the queue
      int nt0=0; // number in the queue 
      // storage for ball centres
      Vector nt=new Vector();
      int n=0;
      // point to seed pixel
      if(checkBall0(t0,tLow,tHigh,tpix)) {
          n=1;
          nt.add(t0);
        seen[t0[1]][t0[0]]=true;
        // push seed point on queue
        tt[ti0++]=t0;
          ti0=ti0%tLen;  // pointer to next location
          ++nt0;
        while(nt0 > 0) {
          // take oldest point from queue
          int ti=ti0-nt0;
          if(ti < 0) { ti+=tLen; }
          int[] t1=tt[ti];
          --nt0;
          int x0=t1[0]%mx;
          int y0=t1[0]/mx;
          int z0=t1[1];
          for(int i=0; i<sxyz.length; ++i) {
              int x1=x0+sx[i];
              int y1=y0+sy[i];
              int z1=z0+sz[i];
              int t2=t1[0]+sxyz[i][0];
              int d2=t1[1]+sxyz[i][1];
              // third entry: neighbour index, selects the ball increment
              int[] t3=new int[] { t2,d2,sneigh[sz[i]+1][sy[i]+1][sx[i]+1] };
              if(0 <= x1 && x1 < mx &&
                   0 <= y1 && y1 < my &&
                 0 <= z1 && z1 < mz) {
                  // Only the ball voxels new for this step are range-tested.
                  if( !seen[d2][t2] &&
                      checkBall(t3,tLow,tHigh,tpix)) {
                      seen[d2][t2]=true;
                    tt[ti0++]=t3;
                      ti0=ti0%tLen;  // pointer to next location
                      if(++nt0 >= tLen) {
                          // queue full: double it, oldest entries first
                          tLen*=2;
                          int[][] tt1=new int[tLen][];
                          System.arraycopy(tt,ti0,tt1,0,nt0-ti0);
                          System.arraycopy(tt,0,tt1,nt0-ti0,ti0);
                          tt=tt1;
                          ti0=nt0;
                      }
                      ++n;
                        nt.add(t3);
                  }
              }
            }
          // yield now and then; stop if interrupted
          if((n % 1000) == 0) {
            try { Thread.sleep(0); } catch(InterruptedException ex) {
                Thread.currentThread().interrupt();
                return((int[][]) null);
            }
          }
          } // end while(nt0 > 0)
        } //end if("ball fits")
      tt=null;
      // mark the balls around all accepted centres
      if(n > 0) {
          fillBall0((int[]) nt.get(0),seen);
      }
      for(int i=1; i<n; ++i) {
          fillBall((int[]) nt.get(i),seen);
      }
      nt=null;
      return(reggro3D(t0,seen));
    }

    public int[][] conreggro3D(int[] t0,
        double tLow, double tHigh, double[][] tpix) {
            return(conreggro3D(t0,tLow,tHigh,tpix,null));
    }
    public int[][] conreggro3D(int[] t0,
        double tLow, double tHigh, double[][] tpix,boolean[][] seen) {
      int mxx=t0[0]%mx;
      int myy=t0[0]/mx;
      int mzz=t0[1];
      // Same scheme for double slices, with the same inclusive range and NaN handling.
      if(seen == null)    { seen=new boolean[mz][mx*my]; }
      // circular queue of points still to be processed
      int tLen=mx*mz; // initial queue capacity
      int[][] tt=new int[tLen][];
      int ti0=0; // next free slot in the queue
      int nt0=0; // number in the queue 
      // storage for ball centres
      Vector nt=new Vector();
      int n=0;
      // point to seed pixel
      if(checkBall0(t0,tLow,tHigh,tpix)) {
          n=1;
          nt.add(t0);
        seen[t0[1]][t0[0]]=true;
        // push seed point on queue
        tt[ti0++]=t0;
          ti0=ti0%tLen;  // pointer to next location
          ++nt0;
        while(nt0 > 0) {
          // take oldest point from queue
          int ti=ti0-nt0;
          if(ti < 0) { ti+=tLen; }
          int[] t1=tt[ti];
          --nt0;
          int x0=t1[0]%mx;
          int y0=t1[0]/mx;
          int z0=t1[1];
          for(int i=0; i<sxyz.length; ++i) {
              int x1=x0+sx[i];
              int y1=y0+sy[i];
              int z1=z0+sz[i];
              int t2=t1[0]+sxyz[i][0];
              int d2=t1[1]+sxyz[i][1];
              // third entry: neighbour index, selects the ball increment
              int[] t3=new int[] { t2,d2,sneigh[sz[i]+1][sy[i]+1][sx[i]+1] };
              if(0 <= x1 && x1 < mx &&
                   0 <= y1 && y1 < my &&
                 0 <= z1 && z1 < mz) {
                  // The neighbour is accepted only if it is unseen and its new ball voxels are in
                  // range.
                  if( !seen[d2][t2] &&
                      checkBall(t3,tLow,tHigh,tpix)) {
                      seen[d2][t2]=true;
                    tt[ti0++]=t3;
                      ti0=ti0%tLen;  // pointer to next location
                      if(++nt0 >= tLen) {
                          // queue full: double it, oldest entries first
                          tLen*=2;
                          int[][] tt1=new int[tLen][];
                          System.arraycopy(tt,ti0,tt1,0,nt0-ti0);
                          System.arraycopy(tt,0,tt1,nt0-ti0,ti0);
                          tt=tt1;
                          ti0=nt0;
                      }
                      ++n;
                        nt.add(t3);
                  }
              }
            }
          // yield now and then; stop if interrupted
          if((n % 1000) == 0) {
            try { Thread.sleep(0); } catch(InterruptedException ex) {
                Thread.currentThread().interrupt();
                return((int[][]) null);
            }
          }
          } // end while(nt0 > 0)
        } //end if("ball fits")
      tt=null;
      // mark the balls around all accepted centres
      if(n > 0) {
          fillBall0((int[]) nt.get(0),seen);
      }
      for(int i=1; i<n; ++i) {
          fillBall((int[]) nt.get(i),seen);
      }
      nt=null;
      return(reggro3D(t0,seen));
    }

  // true if the whole ball around tti (clipped to the volume) is in the mask
  public boolean checkBall0(int[] tti,boolean[][] tpix) {
    // Tests the full ball. For ball point i, the axis-wise test on x = offset%mx, y = offset/mx
    // and the slice keeps only the voxels inside the volume, and only those are looked up through
    // the linear pair. The loop stops at the first voxel outside the mask. For example, with mx=10
    // and x=9, an x offset of +1 would reach x=0 of the next row; the test skips it.
    boolean b=true;
    for(int i=0; b && (i<cnstrxyz.length); ++i) {
        if((0 <= tti[0] % mx + cnstrx[i] &&
            tti[0] % mx + cnstrx[i] < mx) &&
           (0 <= tti[0] / mx + cnstry[i] &&
             tti[0] / mx + cnstry[i] < my) &&
           (0 <= tti[1] + cnstrz[i] &&
             tti[1] + cnstrz[i] < mz)) {
           if(!tpix[tti[1]+cnstrxyz[i][1]]
                   [tti[0]+cnstrxyz[i][0]]) { b=false; }
         }
    }
    return(b);
  }
  public boolean checkBall0(int[] tti,byte[][] tpix) {
    // Byte form of checkBall0, in which a zero voxel inside the volume fails the ball.
    boolean b=true;
    for(int i=0; b && (i<cnstrxyz.length); ++i) {
        if((0 <= tti[0] % mx + cnstrx[i] &&
            tti[0] % mx + cnstrx[i] < mx) &&
           (0 <= tti[0] / mx + cnstry[i] &&
             tti[0] / mx + cnstry[i] < my) &&
           (0 <= tti[1] + cnstrz[i] &&
             tti[1] + cnstrz[i] < mz)) {
           if(tpix[tti[1]+cnstrxyz[i][1]]
                   [tti[0]+cnstrxyz[i][0]] == 0) { b=false; }
         }
    }
    return(b);
  }

  public boolean checkBall0(int[] tti,
          int tLow, int tHigh, int[][] tpix) {
    // Int-range form of checkBall0, in which one voxel outside [tLow, tHigh] fails the ball.
    boolean b=true;
    for(int i=0; b && (i<cnstrxyz.length); ++i) {
        if((0 <= tti[0] % mx + cnstrx[i] &&
            tti[0] % mx + cnstrx[i] < mx) &&
           (0 <= tti[0] / mx + cnstry[i] &&
             tti[0] / mx + cnstry[i] < my) &&
           (0 <= tti[1] + cnstrz[i] &&
             tti[1] + cnstrz[i] < mz)) {
           if((tLow > 
                tpix[tti[1]+cnstrxyz[i][1]]
                   [tti[0]+cnstrxyz[i][0]]) ||
              (tpix[tti[1]+cnstrxyz[i][1]]
                   [tti[0]+cnstrxyz[i][0]] > tHigh)) { b=false; }
         }
    }
    return(b);
  }
  public boolean checkBall0(
      int[] tti,double tLow,double tHigh,float[][] tpix) {
    // Float-range form of checkBall0. The negated comparisons also fail on NaN.
    boolean b=true;
    for(int i=0; b && (i<cnstrxyz.length); ++i) {
        if((0 <= tti[0] % mx + cnstrx[i] &&
            tti[0] % mx + cnstrx[i] < mx) &&
           (0 <= tti[0] / mx + cnstry[i] &&
             tti[0] / mx + cnstry[i] < my) &&
           (0 <= tti[1] + cnstrz[i] &&
             tti[1] + cnstrz[i] < mz)) {
           if(!(
                tLow <= 
                tpix[tti[1]+cnstrxyz[i][1]]
                   [tti[0]+cnstrxyz[i][0]]) ||
              !(tpix[tti[1]+cnstrxyz[i][1]]
                   [tti[0]+cnstrxyz[i][0]] <= tHigh)) { b=false; }
         }
    }
    return(b);
  }
  public boolean checkBall0(
      int[] tti,double tLow,double tHigh,double[][] tpix) {
    // Double-range form of checkBall0, with the same NaN behaviour.
    boolean b=true;
    for(int i=0; b && (i<cnstrxyz.length); ++i) {
        if((0 <= tti[0] % mx + cnstrx[i] &&
            tti[0] % mx + cnstrx[i] < mx) &&
           (0 <= tti[0] / mx + cnstry[i] &&
             tti[0] / mx + cnstry[i] < my) &&
           (0 <= tti[1] + cnstrz[i] &&
             tti[1] + cnstrz[i] < mz)) {
           if(!(
                tLow <= 
                tpix[tti[1]+cnstrxyz[i][1]]
                   [tti[0]+cnstrxyz[i][0]]) ||
              !(tpix[tti[1]+cnstrxyz[i][1]]
                   [tti[0]+cnstrxyz[i][0]] <= tHigh)) { b=false; }
         }
    }
    return(b);
  }

  // like checkBall0, but only tests the ball points that are new when
  //   moving to neighbour tti[2]
  public boolean checkBall(int[] tti,
          boolean[][] tpix) {
    // tti[2] holds the index of the step that led to this voxel and selects pcnstrxyz[k]; k is
    // assigned in the loop condition. For example, with diameter 4 and 6 neighbours the ball has
    // 33 voxels, but a face step tests only 13 of them: the end point of each of the 13 ball lines
    // along that step.
    boolean b=true;
    int k=0;
    for(int i=0; b && (i<pcnstrxyz[(k=tti[2])].length); ++i) {
        if((0 <= tti[0] % mx + pcnstrx[k][i] &&
            tti[0] % mx + pcnstrx[k][i] < mx) &&
           (0 <= tti[0] / mx + pcnstry[k][i] &&
             tti[0] / mx + pcnstry[k][i] < my) &&
           (0 <= tti[1] + pcnstrz[k][i] &&
             tti[1] + pcnstrz[k][i] < mz)) {
           if(!tpix[tti[1]+pcnstrxyz[k][i][1]]
                   [tti[0]+pcnstrxyz[k][i][0]]) { b=false; }
         }
    }
    return(b);
  }
  public boolean checkBall(int[] tti,byte[][] tpix) {
    // Byte form of checkBall: a zero voxel among the new ball points rejects the centre.
    boolean b=true;
    int k=0;
    for(int i=0; b && (i<pcnstrxyz[(k=tti[2])].length); ++i) {
        if((0 <= tti[0] % mx + pcnstrx[k][i] &&
            tti[0] % mx + pcnstrx[k][i] < mx) &&
           (0 <= tti[0] / mx + pcnstry[k][i] &&
             tti[0] / mx + pcnstry[k][i] < my) &&
           (0 <= tti[1] + pcnstrz[k][i] &&
             tti[1] + pcnstrz[k][i] < mz)) {
           if(tpix[tti[1]+pcnstrxyz[k][i][1]]
                   [tti[0]+pcnstrxyz[k][i][0]] == 0) { b=false; }
         }
    }
    return(b);
  }

  public boolean checkBall(int[] tti,
          int tLow, int tHigh, int[][] tpix) {
    // Int-range form of checkBall, testing only the direction-k points.
    boolean b=true;
    int k=0;
    for(int i=0; b && (i<pcnstrxyz[(k=tti[2])].length); ++i) {
        if((0 <= tti[0] % mx + pcnstrx[k][i] &&
            tti[0] % mx + pcnstrx[k][i] < mx) &&
           (0 <= tti[0] / mx + pcnstry[k][i] &&
             tti[0] / mx + pcnstry[k][i] < my) &&
           (0 <= tti[1] + pcnstrz[k][i] &&
             tti[1] + pcnstrz[k][i] < mz)) {
           if((tLow > 
                tpix[tti[1]+pcnstrxyz[k][i][1]]
                   [tti[0]+pcnstrxyz[k][i][0]]) ||
              (tpix[tti[1]+pcnstrxyz[k][i][1]]
                   [tti[0]+pcnstrxyz[k][i][0]] > tHigh)) { b=false; }
         }
    }
    return(b);
  }
  public boolean checkBall(
      int[] tti,double tLow,double tHigh,float[][] tpix) {
    // Float-range form of checkBall. A NaN voxel among the new points rejects the centre.
    boolean b=true;
    int k=0;
    for(int i=0; b && (i<pcnstrxyz[(k=tti[2])].length); ++i) {
        if((0 <= tti[0] % mx + pcnstrx[k][i] &&
            tti[0] % mx + pcnstrx[k][i] < mx) &&
           (0 <= tti[0] / mx + pcnstry[k][i] &&
             tti[0] / mx + pcnstry[k][i] < my) &&
           (0 <= tti[1] + pcnstrz[k][i] &&
             tti[1] + pcnstrz[k][i] < mz)) {
           if(!(
                tLow <= 
                tpix[tti[1]+pcnstrxyz[k][i][1]]
                   [tti[0]+pcnstrxyz[k][i][0]]) ||
              !(tpix[tti[1]+pcnstrxyz[k][i][1]]
                   [tti[0]+pcnstrxyz[k][i][0]] <= tHigh)) { b=false; }
         }
    }
    return(b);
  }
  public boolean checkBall(
      int[] tti,double tLow,double tHigh,double[][] tpix) {
    // Double-range form of checkBall, with the same tests as the float version.
    boolean b=true;
    int k=0;
    for(int i=0; b && (i<pcnstrxyz[(k=tti[2])].length); ++i) {
        if((0 <= tti[0] % mx + pcnstrx[k][i] &&
            tti[0] % mx + pcnstrx[k][i] < mx) &&
           (0 <= tti[0] / mx + pcnstry[k][i] &&
             tti[0] / mx + pcnstry[k][i] < my) &&
           (0 <= tti[1] + pcnstrz[k][i] &&
             tti[1] + pcnstrz[k][i] < mz)) {
           if(!(
                tLow <= 
                tpix[tti[1]+pcnstrxyz[k][i][1]]
                   [tti[0]+pcnstrxyz[k][i][0]]) ||
              !(tpix[tti[1]+pcnstrxyz[k][i][1]]
                   [tti[0]+pcnstrxyz[k][i][0]] <= tHigh)) { b=false; }
         }
    }
    return(b);
  }

  public void fillBall0(int[] tti,boolean[][] tpix) {
    // Sets to true every ball voxel around tti that lies inside the volume, using the same
    // clipping as checkBall0. Voxels that are already true stay true.
    for(int i=0; (i<cnstrxyz.length); ++i) {
        if((0 <= tti[0] % mx + cnstrx[i] &&
            tti[0] % mx + cnstrx[i] < mx) &&
           (0 <= tti[0] / mx + cnstry[i] &&
             tti[0] / mx + cnstry[i] < my) &&
           (0 <= tti[1] + cnstrz[i] &&
             tti[1] + cnstrz[i] < mz)) {
           tpix[tti[1]+cnstrxyz[i][1]]
               [tti[0]+cnstrxyz[i][0]]=true;
         }
    }
    return;
  }
  public void fillBall(int[] tti,boolean[][] tpix) {
    // Marks only the direction-k part of the ball around tti, with k taken from tti[2] in the loop
    // condition. Ball voxels outside the volume are skipped.
    int k=0;
    for(int i=0; (i<pcnstrxyz[(k=tti[2])].length); ++i) {
        if((0 <= tti[0] % mx + pcnstrx[k][i] &&
            tti[0] % mx + pcnstrx[k][i] < mx) &&
           (0 <= tti[0] / mx + pcnstry[k][i] &&
             tti[0] / mx + pcnstry[k][i] < my) &&
           (0 <= tti[1] + pcnstrz[k][i] &&
             tti[1] + pcnstrz[k][i] < mz)) {
           tpix[tti[1]+pcnstrxyz[k][i][1]]
                   [tti[0]+pcnstrxyz[k][i][0]]=true;
         }
    }
    return;
  }
  // set up the neighbour offsets for 6, 18 or 26 connectivity
  //   (1: arrays only, no offsets)
  private void createNeighbours(int neighbours) {
    // Any count other than 1, 6, 18 or 26 is rejected before allocation. For 6, 18 and 26, the
    // arrays below then receive exactly neighbours entries.
    if(!(neighbours == 1 || neighbours == 6 || 
          neighbours == 18 || neighbours == 26)) {
        throw new IllegalArgumentException(
            "Wrong value for 'neighbours' = "+neighbours);
      }
      sx=new int[neighbours];
      sy=new int[neighbours];
      sz=new int[neighbours];
      sxyz=new int[neighbours][];
      // sneigh maps a step, shifted into 0..2 and ordered (z, y, x), to its direction index.
      // Entries the chosen connectivity does not use stay 0.
      sneigh=new int[3][3][3];
    if(neighbours == 1) {
        return;
    }
    int cnt=0;
      // The order is z outermost and x innermost. With 6 neighbours, index 0 is (0,0,-1), 1 is
      // (0,-1,0), 2 is (-1,0,0), 3 is (+1,0,0), 4 is (0,+1,0) and 5 is (0,0,+1).
      for(int k=-1; k<=1; ++k) {
        for(int j=-1; j<=1; ++j) {
            for(int i=-1; i<=1; ++i) {
            // sabs counts the non-zero axes: 1 for a face, 2 for an edge, 3 for a corner
            // neighbour. A count of 6 keeps the 6 faces, 18 adds the 12 edges, and 26 also adds
            // the 8 corners, so cnt ends at neighbours.
            int sabs=Math.abs(i)+Math.abs(j)+Math.abs(k);
            if((sabs == 1) || (sabs == 2 && neighbours >= 12) ||
               (sabs == 3 && neighbours >= 26)) {
              sx[cnt]=(i);
              sy[cnt]=(j);
              sz[cnt]=(k);
                sneigh[k+1][j+1][i+1]=cnt;
              ++cnt;
            }
          }
        }
      }
      // Linear form of each step. For example, with mx=256 the step (1,-1,0) becomes {1-256, 0} =
      // {-255, 0}.
      for(int z=0; z<sxyz.length; ++z) {
          sxyz[z]=new int[2];
          sxyz[z][0]=sx[z]+sy[z]*mx;
          sxyz[z][1]=sz[z];
      }
  }

    // ball of given diameter, plus for every neighbour direction the
    //   ball points that are not covered by the shifted ball
    public void createBallMask(double diameter) {
        // siz1 = 2*ceil(d/2)+1 is the side of the cube holding the ball. siz2 adds one voxel of
        // padding on each side, so ball points shifted by one step still index into oval. For
        // example, d=4 gives siz1=5, siz2=7 and a centre index siz2/2 = 3.
        int siz1=2*(int) Math.ceil(diameter/2)+1;
        int siz2=siz1+2;

        // The buffers are sized for the whole siz1 cube; only the first len1 entries are filled
        // and copied out below.
        int[] bx=new int[siz1*siz1*siz1];
        int[] by=new int[siz1*siz1*siz1];
        int[] bz=new int[siz1*siz1*siz1];
      int[][] bxyz=new int[siz1*siz1*siz1][2];
        boolean[] oval=new boolean[siz2*siz2*siz2];
        
        int len1=0;
      // The loop runs over -siz1..siz1, wider than the ball. The distance test keeps only points
      // with i*i+j*j+k*k <= (d/2)*(d/2), and all of these lie in the siz1 cube. For example, d=4
      // keeps 33 points: the centre, 6 faces, 12 edges, 8 corners and 6 points at distance 2.
      for(int k=-siz1; k<=siz1; ++k) {
        for(int j=-siz1; j<=siz1; ++j) {
            for(int i=-siz1; i<=siz1; ++i) {
                if(Math.pow(i,2)+Math.pow(j,2)+Math.pow(k,2)
                    <= Math.pow(diameter/2,2)) {
                    bx[len1]=i;
                    by[len1]=j;
                    bz[len1]=k;
                  // This linear pair is only valid together with the axis-wise border tests in
                  // checkBall0 and related methods.
                  bxyz[len1][0]=i+j*mx;
                  bxyz[len1][1]=k;
                    // oval marks ball membership in the padded cube at
                    // (i+c)+(j+c)*siz2+(k+c)*siz2*siz2, with c = siz2/2.
                    oval[i + siz2/2 + (j+siz2/2)*siz2 + (k+siz2/2)*siz2*siz2]=true;
                    ++len1;
                }
            }
          }
        }
        this.cnstrx=new int[len1];
        this.cnstry=new int[len1];
        this.cnstrz=new int[len1];
      this.cnstrxyz=new int[len1][];
        System.arraycopy(bx,0,this.cnstrx,0,len1);
        System.arraycopy(by,0,this.cnstry,0,len1);
        System.arraycopy(bz,0,this.cnstrz,0,len1);
      System.arraycopy(bxyz,0,this.cnstrxyz,0,len1);

        // For each direction i, keep the ball points b whose shift by (sx,sy,sz) falls outside the
        // ball. Relative to a centre reached by that step, these are exactly the ball voxels
        // outside the previous centre's ball.
        this.pcnstrx=new int[neighbours][];
        this.pcnstry=new int[neighbours][];
        this.pcnstrz=new int[neighbours][];
      this.pcnstrxyz=new int[neighbours][][];
        for(int i=0; i<neighbours; ++i) {
            int len2=0;
            int[] bx0=new int[len1];
            int[] by0=new int[len1];
            int[] bz0=new int[len1];
          int[][] bxyz0=new int[len1][2];
          for(int j=0; j<len1; ++j) {
            // Index of b plus the step in the padded cube. The one-voxel padding keeps it in range
            // for every step of -1..1.
            int xx=this.cnstrx[j] + sx[i] +siz2/2 +
             (this.cnstry[j] + sy[i] +siz2/2)*siz2 +
               (this.cnstrz[j] + sz[i] +siz2/2)*siz2*siz2;
            if((!oval[xx])) {
                bx0[len2]=this.cnstrx[j];
                by0[len2]=this.cnstry[j];
                bz0[len2]=this.cnstrz[j];
              // The {offset, slice} pair is shared with cnstrxyz, not copied.
              bxyz0[len2]=this.cnstrxyz[j];
                ++len2;
            }
          }
            this.pcnstrx[i]=new int[len2];
            this.pcnstry[i]=new int[len2];
            this.pcnstrz[i]=new int[len2];
            this.pcnstrxyz[i]=new int[len2][];
            System.arraycopy(bx0,0,this.pcnstrx[i],0,len2);
            System.arraycopy(by0,0,this.pcnstry[i],0,len2);
            System.arraycopy(bz0,0,this.pcnstrz[i],0,len2);
            System.arraycopy(bxyz0,0,this.pcnstrxyz[i],0,len2);
        }
        return;
    }
    // same as above for voxel size (dx,dy,dz)
    public void createBallMask(
                    double dx,double dy,double dz,
                    double diameter) {
        // The half-extents per axis in voxels are ceil(d/(2*dx)) and so on, so the cube can differ
        // per axis. For example, dx=dy=1, dz=2 and d=4 give siz1x = siz1y = 5 and siz1z = 3.
        int siz1x=2*(int) Math.ceil(diameter/(2*dx))+1;
        int siz1y=2*(int) Math.ceil(diameter/(2*dy))+1;
        int siz1z=2*(int) Math.ceil(diameter/(2*dz))+1;
        int siz2x=siz1x+2;
        int siz2y=siz1y+2;
        int siz2z=siz1z+2;

        int[] bx=new int[siz1x*siz1y*siz1z];
        int[] by=new int[siz1x*siz1y*siz1z];
        int[] bz=new int[siz1x*siz1y*siz1z];
        int[][] bxyz=new int[siz1x*siz1y*siz1z][2];
        boolean[] oval=new boolean[siz2x*siz2y*siz2z];
        
        int len1=0;
      for(int k=-siz1z; k<=siz1z; ++k) {
        for(int j=-siz1y; j<=siz1y; ++j) {
            for(int i=-siz1x; i<=siz1x; ++i) {
                // Distance is measured in physical units. In the example above 15 points remain:
                // 13 in the centre slice, plus one above and one below, since (2k)^2 <= 4 needs
                // i=j=0 when |k| = 1.
                if(Math.pow(i*dx,2)+Math.pow(j*dy,2)+Math.pow(k*dz,2)
                    <= Math.pow(diameter/2,2)) {
                    bx[len1]=i;
                    by[len1]=j;
                    bz[len1]=k;
                    bxyz[len1][0]=i+j*mx;
                    bxyz[len1][1]=k;
                    // In the padded index, x varies fastest, then y in steps of siz2x, then z in
                    // steps of siz2x*siz2y.
                    oval[i + siz2x/2 + (j+siz2y/2)*siz2x + (k+siz2z/2)*siz2x*siz2y]=true;
                    ++len1;
                }
            }
          }
        }
        this.cnstrx=new int[len1];
        this.cnstry=new int[len1];
        this.cnstrz=new int[len1];
        this.cnstrxyz=new int[len1][];
        System.arraycopy(bx,0,this.cnstrx,0,len1);
        System.arraycopy(by,0,this.cnstry,0,len1);
        System.arraycopy(bz,0,this.cnstrz,0,len1);
        System.arraycopy(bxyz,0,this.cnstrxyz,0,len1);

        this.pcnstrx=new int[neighbours][];
        this.pcnstry=new int[neighbours][];
        this.pcnstrz=new int[neighbours][];
        this.pcnstrxyz=new int[neighbours][][];
        // The per-direction parts are built as in the isotropic version, now from the anisotropic
        // ball. For example, on the 15-point ball a +z step keeps 13 points and a +x step keeps 7.
        for(int i=0; i<neighbours; ++i) {
            int len2=0;
            int[] bx0=new int[len1];
            int[] by0=new int[len1];
            int[] bz0=new int[len1];
            int[][] bxyz0=new int[len1][2];
            for(int j=0; j<len1; ++j) {
            // Index of the shifted point in the padded cube, using the per-axis sizes.
            int xx=this.cnstrx[j] + sx[i] +siz2x/2 +
             (this.cnstry[j] + sy[i] +siz2y/2)*siz2x +
                 (this.cnstrz[j] + sz[i] +siz2z/2)*siz2x*siz2y;
            if((!oval[xx])) {
                bx0[len2]=this.cnstrx[j];
                by0[len2]=this.cnstry[j];
                bz0[len2]=this.cnstrz[j];
                bxyz0[len2]=this.cnstrxyz[j];
                ++len2;
            }
          }
            this.pcnstrx[i]=new int[len2];
            this.pcnstry[i]=new int[len2];
            this.pcnstrz[i]=new int[len2];
            this.pcnstrxyz[i]=new int[len2][];
            System.arraycopy(bx0,0,this.pcnstrx[i],0,len2);
            System.arraycopy(by0,0,this.pcnstry[i],0,len2);
            System.arraycopy(bz0,0,this.pcnstrz[i],0,len2);
            System.arraycopy(bxyz0,0,this.pcnstrxyz[i],0,len2);
        }
        return;
    }
 }
