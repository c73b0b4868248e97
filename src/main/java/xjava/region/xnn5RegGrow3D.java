package xjava.region;

import java.util.Calendar;
import java.util.Vector;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.utilities.xArgs;
import xjava.utilities.xTimer;

/**
 * This class implements 3D region growing using 
 * 6-, 18-, or 26-neighbours.
 */

public class xnn5RegGrow3D
{

  //=================================================================================
  private final static int DEBUG = 0;
  
  private int mx;
  private int my;
  private int mz;
  private int neighbours;
  private int [] sx;
  private int [] sy;
  private int [] sz;
  private int [] sxyz;
  private int [][][] sneigh;
  
  private int [] cnstrx;
  private int [] cnstry;
  private int [] cnstrz;
  private int [] cnstrxyz;
  private int [][] pcnstrx;
  private int [][] pcnstry;
  private int [][] pcnstrz;
  private int [][] pcnstrxyz;
  
  public static void main(String [] argv) {
    String inputPath = null;
    String outputPath = null;
    String preamble = "x";
    double tlow = 00;
    double thigh = 128;
    int [] sx = null;
    double dd = 0;
    int neighbours = 6;
    boolean newMask = false;
    boolean verbose = false;
    boolean display = false;
    String argString = "This is a program for performing 3D region growing on "+
                       "\nan image volume.\n";
    if (argv.length == 0)
      argv = new String [] {"-u"}; // for no-args: shows usage
    Object [] results = xArgs.getArgs(argv, "xjava.file.xnn5RegGrow3D", argString,
                                      new xArgs()
      .put("-i  <inputPath>", 's', "Input path for image volume.  (Default: "+
           inputPath+")")
      .put("-o  <outputPath>", 's', "Output path for image volume.  (Default: "+
           outputPath+")")
      .put("-p  <preamble>", 's', "Preamble for new image(s).  (Default: "+
           preamble+")")
      .put("-t  <tlow thigh>", 'd', 
           "Threshold for region growing, lower and upper.  (Default: "+
           tlow+", "+thigh+")", 0)
      .put("-s  <sx sy sz ...>", 'i', "Starting xyz points for region growing.  (Default: "+
           sx+")", 0)
      .put("-w  <dd>", 'd', "Diameter for constrained region growing.  (Default: "+
           dd+")")
      .put("-b  <neighbours>", 'i', "Number of neighbours for region growing "+
           "(possible values: 6, 18, 26).  (Default: "+
           neighbours+")")
      .put("-c", 'b', "Make color labels (instead of gray level labels)?  "+
           "(Default: '"+newMask+"')")
      .put("-v", 'b', "Verbose?  (Default: "+
           verbose+")")
      .put("-d", 'b', "Display images?  (Default: "+
           display+")")
    );
    int nArg = 0;
    // Fields are read back in the order they were registered with put(). Each nArg++ must stay in
    // step with that list.
    if (results[nArg++] != null) 
      inputPath = ((String) results[nArg-1]).replace('\\', '/'); // replace for C:\ path
    // Without an input path the program exits quietly with status 0.
    if (inputPath == null) System.exit(0); // must have input
    if (results[nArg++] != null) outputPath = ((String) results[nArg-1]).replace('\\', '/');
    if (results[nArg++] != null) {
      preamble = (String) results[nArg-1];
      // A preamble starting with "-" is taken as "no preamble" and becomes "".
      if (preamble.startsWith("-")) preamble = ""; // for no preamble
    }
    if (results[nArg++] != null) {
      double [] tt = (double []) results[nArg-1];
      // Two values set the low and high thresholds. A single value sets only the upper threshold,
      // and the low one stays at its default.
      if (tt.length > 1) {
        tlow = tt[0];
        thigh = tt[1];
      } else if (tt.length > 0) {
        thigh = tt[0];
      }
    }
    if (results[nArg++] != null) {
      sx = (int []) results[nArg-1];
      // Seeds missing a y or z coordinate are padded with 0, so "-s 10" means (10, 0, 0).
      // Coordinates beyond the first full triple are read in groups of three.
      if (sx.length == 1) {
        sx = new int [] {sx[0], 0, 0};
      } else if (sx.length == 2) {
        sx = new int [] {sx[0], sx[1], 0};
      }
    }
    if (results[nArg++] != null) dd = ((Double) results[nArg-1]).doubleValue();
    if (results[nArg++] != null) neighbours = ((Integer) results[nArg-1]).intValue();
    // The -c flag is read but has no effect: newMask stays false when it is passed to writeVol.
    if (results[nArg++] != null) {int colorLabels = !newMask ? 1 : 0;} // color label flag is not applied
    // Flipping the default means that giving the flag makes the option true.
    if (results[nArg++] != null) {verbose = !verbose;} // make true <=> arg present
    if (results[nArg++] != null) {display = !display;} // make true <=> arg present
    long startTime = System.currentTimeMillis();
    if (verbose) System.out.println("Start at "+Calendar.getInstance().getTime());
    
    if (verbose) System.out.println("read image volume and convert to mask");
    Object [] vol = xImageVolIO.readVol(inputPath, 'f', false);
    int mx = ((Integer) vol[0]).intValue();
    int my = ((Integer) vol[1]).intValue();
    int mz = ((Integer) vol[2]).intValue();
    float [] voxels = (float []) vol[3];
    int px = 1024; // display size
    int py = 1024;
    // These entries are only read to check they are there; the values are not kept.
    if (vol.length > 9) { // read but unused
      ((Integer) vol[10]).intValue();
      ((Integer) vol[11]).intValue();
    } else {
      ((Integer) vol[7]).intValue();
      ((Integer) vol[8]).intValue();
    }
    double [] dxyz = null;
    // Voxel spacing is only used when the volume data carries it. Otherwise dxyz stays null and is
    // passed on as null.
    if (vol.length >= 10) {
      dxyz = new double [] {((Double) vol[4]).doubleValue(),
                            ((Double) vol[5]).doubleValue(),
                            ((Double) vol[6]).doubleValue()};
    }
    if (verbose) {
      System.out.println("image volume mx: "+mx+", my: "+my+", mz: "+mz);
      if (dxyz != null)
        System.out.println("dxyz: "+dxyz[0]+", "+dxyz[1]+", "+dxyz[2]);
    }
    if (display) xDisplay.DispVol(mx, my, px, py, 2, voxels, "original volume", true, 2);
    
    if (verbose) System.out.println("threshold mask "+tlow+" - "+thigh);
    // Voxels in range, including both limits, become 63 and all others 0. Any nonzero byte counts
    // as inside the mask for growing, and 63 stays separate from the 127 used for grown voxels.
    byte [] bdata = new byte [voxels.length];
    for (int i=0; i<voxels.length; i++) {
      if ((tlow <= voxels[i]) && (voxels[i] <= thigh)) bdata[i] = 63; // make 63 mask
      else bdata[i] = 0;
    }
    // Drops the reference to the volume data before growing. The float voxels array is still used
    // by the display call above and stays referenced.
    vol = null; System.gc();
    if (display) xDisplay.DispVol(mx, my, px, py, 2, bdata, "thresholded mask", true, 2);
    
    if (verbose) System.out.println("adjust starting points");
    int [] bstXY = new int [0];
    int [] bstXYZ = new int [0];
    if (sx != null) {
      // Integer division ignores any trailing incomplete triple. Both arrays hold flat indices:
      // bstXY uses x and y only for the 2D path, and bstXYZ adds z*mx*my. Example with mx = 100,
      // my = 50 and seed (3, 4, 2): bstXY = 403 and bstXYZ = 10403.
      bstXY = new int [sx.length/3]; // one less dimension
      bstXYZ = new int [sx.length/3]; // one less dimension
      for (int i=0; i<bstXYZ.length; i++) {
        bstXY[i] = sx[3*i+0] + sx[3*i+1] * mx;
        bstXYZ[i] = sx[3*i+0] + sx[3*i+1] * mx + sx[3*i+2] * (mx*my);
      }
    }
    
    //--- do region growing 
    if (verbose) System.out.println("region growing");
    int [] sx2;
    // A single slice is grown in 2D. The 3D neighbour counts map to their 2D counterparts: 6
    // becomes 4, and 18 or 26 become 8. Other values are passed through unchanged.
    if (mz <= 1) { // two-dimensional
      if      (neighbours == 6) neighbours = 4;
      else if ((neighbours == 18) || (neighbours == 26)) neighbours = 8;
      sx2 = xnRegGrow2D.conreggro2D(mx, my, bstXY, neighbours, dd, bdata); // region grow w/ constr.
      if (verbose) System.out.println("number of grown voxels: "+sx2.length);
      for (int k=0; k<sx2.length; k++) {
        // Grown voxels are set to 127 so they can be told apart from thresholded voxels (63) that
        // no seed reached.
        bdata[sx2[k]] = 127; // make 127 mask
      }
    } else {
      // The 2D counts 4 and 8 are accepted for 3D as 6 and 26. Anything other than 1, 6, 18 or 26
      // is then rejected by createNeighbours.
      if      (neighbours == 4) neighbours = 6;
      else if (neighbours == 8) neighbours = 26;
      sx2 = conreggro3D(mx, my, mz, bstXYZ, neighbours, dd, bdata);
      if (verbose) System.out.println("number of grown voxels: "+sx2.length);
      for (int k=0; k<sx2.length; k++) {
        bdata[sx2[k]] = 127; // make 127 mask
      }
    }
    System.gc();
    if (display) xDisplay.DispVol(mx, my, px, py, 2, bdata, "grown mask", true, 2);
   
    if (outputPath != null) {
      if (verbose) System.out.println("write volume to tiff images");
      // Only grown voxels are written. Thresholded but unreached voxels (63) are cleared first.
      for (int i=0; i<mx*my*mz; i++)
        if (bdata[i] != 127) bdata[i] = 0;
      xImageVolIO.writeVol(outputPath, preamble, newMask, bdata, 
                           new int [] {mx, my, mz}, dxyz);
    }
    
    if (verbose)
      System.out.println("total processing time: "+
        xTimer.calcDHMS(System.currentTimeMillis() - startTime));
    
  } // end "main()"
 
//=================================================================================

  public xnn5RegGrow3D(int mx, int my, int mz, int neighbours)
  {
    // Only the neighbour tables are built here. An instance made this way supports the plain
    // reggro3D methods only, because the ball tables stay null.
    this.mx = mx;
    this.my = my;
    this.mz = mz;
    this.neighbours = neighbours;
    createNeighbours(this.neighbours);
  }
  
  /**
   * Also builds the ball tables for constrained growing. createNeighbours must run first, because
   * createBallMask reads sx, sy, sz and neighbours.
   */
  public xnn5RegGrow3D(int mx, int my, int mz, int neighbours,
                       double dd)
  {
    this.mx = mx;
    this.my = my;
    this.mz = mz;
    this.neighbours = neighbours;
    createNeighbours(this.neighbours);
    createBallMask(dd);
  }
  
  public static int [] reggro3D(int mx, int my, int mz,
                                int [] bstXYZ, int neighbours,
                                boolean [] mask) {
    int [] sx2 = new int [0];
    int nn = 0;
    boolean [] bufBW = new boolean [mx * my * mz];
    xnn5RegGrow3D rg3d = new xnn5RegGrow3D(mx, my, mz, neighbours);
    // Seeds are grown in order. A seed already inside the region of an earlier seed is skipped, so
    // each connected region is returned once. Seeds outside the mask add nothing.
    for (int bb=0; bb<bstXYZ.length; bb++) {
      // Each seed gets its own fresh visited array inside rg3d.reggro3D; bufBW only records which
      // voxels earlier seeds already covered.
      if ((! bufBW[bstXYZ[bb]]) && mask[bstXYZ[bb]]) { // seed has not been done AND is in mask
        int [] sxb = rg3d.reggro3D(bstXYZ[bb], mask); // perform grow and return indices
        for (int b=0; b<sxb.length; b++) { // loop through indices from each seed
          bufBW[sxb[b]] = true; // indicate that they come from this seed
        }
        nn += sxb.length; // add to main array
        {
          // Appends this seed's indices to the running result, growing the array by exactly
          // sxb.length each time. The output lists the seeds' regions one after another.
          int [] tmp = new int[nn];
          System.arraycopy(sx2, 0, tmp, 0, sx2.length);
          System.arraycopy(sxb, 0, tmp, sx2.length, sxb.length);
          sx2 = tmp;
        }
        System.gc();
      }
    }
    return sx2;
  }
  
  public static int [] reggro3D(int mx, int my, int mz,
                                int [] bstXYZ, int neighbours,
                                byte [] mask) {
    int [] sx2 = new int [0];
    int nn = 0;
    boolean [] bufBW = new boolean [mx * my * mz];
    xnn5RegGrow3D rg3d = new xnn5RegGrow3D(mx, my, mz, neighbours);
    for (int bb=0; bb<bstXYZ.length; bb++) {
      if ((! bufBW[bstXYZ[bb]]) && mask[bstXYZ[bb]] != 0) { // seed has not been done AND is in mask
        int [] sxb = rg3d.reggro3D(bstXYZ[bb], mask); // perform grow and return indices
        for (int b=0; b<sxb.length; b++) { // loop through indices from each seed
          bufBW[sxb[b]] = true; // indicate that they come from this seed
        }
        nn += sxb.length; // add to main array
        {
          int [] tmp = new int[nn];
          System.arraycopy(sx2, 0, tmp, 0, sx2.length);
          System.arraycopy(sxb, 0, tmp, sx2.length, sxb.length);
          sx2 = tmp;
        }
        System.gc();
      }
    }
    return sx2;
  }
  
  public static int [] reggro3D(int mx, int my, int mz,
                                int [] bstXYZ, int neighbours,
                                int tlow, int thigh,
                                int [] mask) {
    int [] sx2 = new int [0];
    int nn = 0;
    boolean [] bufBW = new boolean [mx * my * mz];
    xnn5RegGrow3D rg3d = new xnn5RegGrow3D(mx, my, mz, neighbours);
    for (int bb=0; bb<bstXYZ.length; bb++) {
      // The seed counts as inside only when tlow ≤ value ≤ thigh, using the same inclusive test as
      // the growing itself.
      if ((! bufBW[bstXYZ[bb]]) && 
            ((tlow <= mask[bstXYZ[bb]]) && (mask[bstXYZ[bb]] <= thigh))) { // seed has not been done AND is in mask
        int [] sxb = rg3d.reggro3D(bstXYZ[bb], tlow, thigh, mask); // perform grow and return indices
        for (int b=0; b<sxb.length; b++) { // loop through indices from each seed
          bufBW[sxb[b]] = true; // indicate that they come from this seed
        }
        nn += sxb.length; // add to main array
        {
          int [] tmp = new int[nn];
          System.arraycopy(sx2, 0, tmp, 0, sx2.length);
          System.arraycopy(sxb, 0, tmp, sx2.length, sxb.length);
          sx2 = tmp;
        }
        System.gc();
      }
    }
    return sx2;
  }
  
  public static int [] reggro3D(int mx, int my, int mz,
                                int [] bstXYZ, int neighbours,
                                double tlow, double thigh,
                                float [] voxels) {
    int [] sx2 = new int [0];
    int nn = 0;
    boolean [] bufBW = new boolean [mx * my * mz];
    xnn5RegGrow3D rg3d = new xnn5RegGrow3D(mx, my, mz, neighbours);
    for (int bb=0; bb<bstXYZ.length; bb++) {
      if ((! bufBW[bstXYZ[bb]]) && 
            ((tlow <= voxels[bstXYZ[bb]]) && (voxels[bstXYZ[bb]] <= thigh))) { // seed has not been done AND is in mask
        int [] sxb = rg3d.reggro3D(bstXYZ[bb], tlow, thigh, voxels); // perform grow and return indices
        for (int b=0; b<sxb.length; b++) { // loop through indices from each seed
          bufBW[sxb[b]] = true; // indicate that they come from this seed
        }
        nn += sxb.length; // add to main array
        {
          int [] tmp = new int[nn];
          System.arraycopy(sx2, 0, tmp, 0, sx2.length);
          System.arraycopy(sxb, 0, tmp, sx2.length, sxb.length);
          sx2 = tmp;
        }
        System.gc();
      }
    }
    return sx2;
  }
  
  public static int [] reggro3D(int mx, int my, int mz,
                                int [] bstXYZ, int neighbours,
                                double tlow, double thigh,
                                double [] voxels) {
    int [] sx2 = new int [0];
    int nn = 0;
    boolean [] bufBW = new boolean [mx * my * mz];
    xnn5RegGrow3D rg3d = new xnn5RegGrow3D(mx, my, mz, neighbours);
    for (int bb=0; bb<bstXYZ.length; bb++) {
      if ((! bufBW[bstXYZ[bb]]) && 
            ((tlow <= voxels[bstXYZ[bb]]) && (voxels[bstXYZ[bb]] <= thigh))) { // seed has not been done AND is in mask
        int [] sxb = rg3d.reggro3D(bstXYZ[bb], tlow, thigh, voxels); // perform grow and return indices
        for (int b=0; b<sxb.length; b++) { // loop through indices from each seed
          bufBW[sxb[b]] = true; // indicate that they come from this seed
        }
        nn += sxb.length; // add to main array
        {
          int [] tmp = new int[nn];
          System.arraycopy(sx2, 0, tmp, 0, sx2.length);
          System.arraycopy(sxb, 0, tmp, sx2.length, sxb.length);
          sx2 = tmp;
        }
        System.gc();
      }
    }
    return sx2;
  }
  
  public static int [] reggro3D(int mx, int my, int mz,
                                int bsxyz, int neighbours,
                                Object mask) {
    // Only boolean[] and byte[] masks are accepted; any other array type, or null, throws
    // IllegalArgumentException.
    if (!((mask instanceof boolean []) || (mask instanceof byte []))) 
      throw new IllegalArgumentException("image type not supported");
    xnn5RegGrow3D rg3d = new xnn5RegGrow3D(mx, my, mz, neighbours);
    if (mask instanceof boolean [])
      return rg3d.reggro3D(bsxyz, (boolean []) mask); // perform grow and return indices
    else if (mask instanceof byte [])
      return rg3d.reggro3D(bsxyz, (byte []) mask); // perform grow and return indices
    else return null;
  }
  
  public static int [] reggro3D(int mx, int my, int mz,
                                int bsxyz, int neighbours,
                                int tlow, int thigh,
                                int [] mask) {
    xnn5RegGrow3D rg3d = new xnn5RegGrow3D(mx, my, mz, neighbours);
    return rg3d.reggro3D(bsxyz, tlow, thigh, mask); // perform grow and return indices
  }
  
  public static int [] reggro3D(int mx, int my, int mz,
                                int bsxyz, int neighbours,
                                double tlow, double thigh,
                                Object voxels) {
    // Only float[] and double[] volumes are accepted; any other type throws
    // IllegalArgumentException.
    if (!((voxels instanceof float []) || (voxels instanceof double []))) 
      throw new IllegalArgumentException("image type not supported");
    xnn5RegGrow3D rg3d = new xnn5RegGrow3D(mx, my, mz, neighbours);
    if (voxels instanceof float [])
      return rg3d.reggro3D(bsxyz, tlow, thigh, (float []) voxels); // perform grow and return indices
    else if (voxels instanceof double [])
      return rg3d.reggro3D(bsxyz, tlow, thigh, (double []) voxels); // perform grow and return indices
    else return null;
  }
  
  //=================================================================================
  
  public static int [] conreggro3D(int mx, int my, int mz,
                                   int [] bstXYZ, int neighbours,
                                   double dd,
                                   boolean [] mask) {
    int [] sx2 = new int [0];
    int nn = 0;
    boolean [] bufBW = new boolean [mx * my * mz];
    // A diameter of zero or less means no ball constraint, so plain growing is used. Only the
    // positive branch builds the ball tables through the constructor taking dd.
    if (dd <= 0) {
      xnn5RegGrow3D rg3d = new xnn5RegGrow3D(mx, my, mz, neighbours);
      for (int bb=0; bb<bstXYZ.length; bb++) {
        if ((! bufBW[bstXYZ[bb]]) && mask[bstXYZ[bb]]) { // seed has not been done AND is in mask
          int [] sxb = rg3d.reggro3D(bstXYZ[bb], mask); // perform grow and return indices
          for (int b=0; b<sxb.length; b++) { // loop through indices from each seed
            bufBW[sxb[b]] = true; // indicate that they come from this seed
          }
          nn += sxb.length; // add to main array
          {
            int [] tmp = new int [nn];
            System.arraycopy(sx2, 0, tmp, 0, sx2.length);
            System.arraycopy(sxb, 0, tmp, sx2.length, sxb.length);
            sx2 = tmp;
          }
          System.gc();
        }
      }
    } else {
      // One instance, and so one set of ball tables, is shared by all seeds. Each seed still gets
      // its own visited array inside conreggro3D.
      xnn5RegGrow3D rg3d = new xnn5RegGrow3D(mx, my, mz, neighbours, dd);
      for (int bb=0; bb<bstXYZ.length; bb++) {
        if ((! bufBW[bstXYZ[bb]]) && mask[bstXYZ[bb]]) { // seed has not been done AND is in mask
          int [] sxb = rg3d.conreggro3D(bstXYZ[bb], mask); // perform grow and return indices
          for (int b=0; b<sxb.length; b++) { // loop through indices from each seed
            bufBW[sxb[b]] = true; // indicate that they come from this seed
          }
          nn += sxb.length; // add to main array
          {
            int [] tmp = new int [nn];
            System.arraycopy(sx2, 0, tmp, 0, sx2.length);
            System.arraycopy(sxb, 0, tmp, sx2.length, sxb.length);
            sx2 = tmp;
          }
          System.gc();
        }
      }
    }
    return sx2;
  }
  
  public static int [] conreggro3D(int mx, int my, int mz,
                                   int [] bstXYZ, int neighbours,
                                   double dd,
                                   byte [] mask) {
    int [] sx2 = new int [0];
    int nn = 0;
    boolean [] bufBW = new boolean [mx * my * mz];
    if (dd <= 0) {
      xnn5RegGrow3D rg3d = new xnn5RegGrow3D(mx, my, mz, neighbours);
      for (int bb=0; bb<bstXYZ.length; bb++) {
        if ((! bufBW[bstXYZ[bb]]) && mask[bstXYZ[bb]] != 0) { // seed has not been done AND is in mask
          int [] sxb = rg3d.reggro3D(bstXYZ[bb], mask); // perform grow and return indices
          for (int b=0; b<sxb.length; b++) { // loop through indices from each seed
            bufBW[sxb[b]] = true; // indicate that they come from this seed
          }
          nn += sxb.length; // add to main array
          {
            int [] tmp = new int [nn];
            System.arraycopy(sx2, 0, tmp, 0, sx2.length);
            System.arraycopy(sxb, 0, tmp, sx2.length, sxb.length);
            sx2 = tmp;
          }
          System.gc();
        }
      }
    } else {
      xnn5RegGrow3D rg3d = new xnn5RegGrow3D(mx, my, mz, neighbours, dd);
      for (int bb=0; bb<bstXYZ.length; bb++) {
        if ((! bufBW[bstXYZ[bb]]) && mask[bstXYZ[bb]] != 0) { // seed has not been done AND is in mask
          int [] sxb = rg3d.conreggro3D(bstXYZ[bb], mask); // perform grow and return indices
          for (int b=0; b<sxb.length; b++) { // loop through indices from each seed
            bufBW[sxb[b]] = true; // indicate that they come from this seed
          }
          nn += sxb.length; // add to main array
          {
            int [] tmp = new int [nn];
            System.arraycopy(sx2, 0, tmp, 0, sx2.length);
            System.arraycopy(sxb, 0, tmp, sx2.length, sxb.length);
            sx2 = tmp;
          }
          System.gc();
        }
      }
    }
    return sx2;
  }
  
  public static int [] conreggro3D(int mx, int my, int mz,
                                   int [] bstXYZ, int neighbours,
                                   double dd,
                                   int tlow, int thigh,
                                   int [] mask) {
    int [] sx2 = new int [0];
    int nn = 0;
    boolean [] bufBW = new boolean [mx * my * mz];
    if (dd <= 0) {
      xnn5RegGrow3D rg3d = new xnn5RegGrow3D(mx, my, mz, neighbours);
      for (int bb=0; bb<bstXYZ.length; bb++) {
        if ((! bufBW[bstXYZ[bb]]) && 
              ((tlow <= mask[bstXYZ[bb]]) && (mask[bstXYZ[bb]] <= thigh))) { // seed has not been done AND is in mask
          int [] sxb = rg3d.reggro3D(bstXYZ[bb], tlow, thigh, mask); // perform grow and return indices
          for (int b=0; b<sxb.length; b++) { // loop through indices from each seed
            bufBW[sxb[b]] = true; // indicate that they come from this seed
          }
          nn += sxb.length; // add to main array
          {
            int [] tmp = new int[nn];
            System.arraycopy(sx2, 0, tmp, 0, sx2.length);
            System.arraycopy(sxb, 0, tmp, sx2.length, sxb.length);
            sx2 = tmp;
          }
          System.gc();
        }
      }
    } else {
      xnn5RegGrow3D rg3d = new xnn5RegGrow3D(mx, my, mz, neighbours, dd);
      for (int bb=0; bb<bstXYZ.length; bb++) {
        if ((! bufBW[bstXYZ[bb]]) && 
              ((tlow <= mask[bstXYZ[bb]]) && (mask[bstXYZ[bb]] <= thigh))) { // seed has not been done AND is in mask
          int [] sxb = rg3d.conreggro3D(bstXYZ[bb], tlow, thigh, mask); // perform grow and return indices
          for (int b=0; b<sxb.length; b++) { // loop through indices from each seed
            bufBW[sxb[b]] = true; // indicate that they come from this seed
          }
          nn += sxb.length; // add to main array
          {
            int [] tmp = new int[nn];
            System.arraycopy(sx2, 0, tmp, 0, sx2.length);
            System.arraycopy(sxb, 0, tmp, sx2.length, sxb.length);
            sx2 = tmp;
          }
          System.gc();
        }
      }
    }
    return sx2;
  }
  
  public static int [] conreggro3D(int mx, int my, int mz,
                                   int [] bstXYZ, int neighbours,
                                   double dd,
                                   double tlow, double thigh,
                                   float [] voxels) {
    int [] sx2 = new int [0];
    int nn = 0;
    boolean [] bufBW = new boolean [mx * my * mz];
    if (dd <= 0) {
      xnn5RegGrow3D rg3d = new xnn5RegGrow3D(mx, my, mz, neighbours);
      for (int bb=0; bb<bstXYZ.length; bb++) {
        if ((! bufBW[bstXYZ[bb]]) && 
              ((tlow <= voxels[bstXYZ[bb]]) && (voxels[bstXYZ[bb]] <= thigh))) { // seed has not been done AND is in mask
          int [] sxb = rg3d.reggro3D(bstXYZ[bb], tlow, thigh, voxels); // perform grow and return indices
          for (int b=0; b<sxb.length; b++) { // loop through indices from each seed
            bufBW[sxb[b]] = true; // indicate that they come from this seed
          }
          nn += sxb.length; // add to main array
          {
            int [] tmp = new int[nn];
            System.arraycopy(sx2, 0, tmp, 0, sx2.length);
            System.arraycopy(sxb, 0, tmp, sx2.length, sxb.length);
            sx2 = tmp;
          }
          System.gc();
        }
      }
    } else {
      xnn5RegGrow3D rg3d = new xnn5RegGrow3D(mx, my, mz, neighbours, dd);
      for (int bb=0; bb<bstXYZ.length; bb++) {
        if ((! bufBW[bstXYZ[bb]]) && 
              ((tlow <= voxels[bstXYZ[bb]]) && (voxels[bstXYZ[bb]] <= thigh))) { // seed has not been done AND is in mask
          int [] sxb = rg3d.conreggro3D(bstXYZ[bb], tlow, thigh, voxels); // perform grow and return indices
          for (int b=0; b<sxb.length; b++) { // loop through indices from each seed
            bufBW[sxb[b]] = true; // indicate that they come from this seed
          }
          nn += sxb.length; // add to main array
          {
            int [] tmp = new int[nn];
            System.arraycopy(sx2, 0, tmp, 0, sx2.length);
            System.arraycopy(sxb, 0, tmp, sx2.length, sxb.length);
            sx2 = tmp;
          }
          System.gc();
        }
      }
    }
    return sx2;
  }
  
  public static int [] conreggro3D(int mx, int my, int mz,
                                   int [] bstXYZ, int neighbours,
                                   double dd,
                                   double tlow, double thigh,
                                   double [] voxels) {
    int [] sx2 = new int [0];
    int nn = 0;
    boolean [] bufBW = new boolean [mx * my * mz];
    if (dd <= 0) {
      xnn5RegGrow3D rg3d = new xnn5RegGrow3D(mx, my, mz, neighbours);
      for (int bb=0; bb<bstXYZ.length; bb++) {
        if ((! bufBW[bstXYZ[bb]]) && 
              ((tlow <= voxels[bstXYZ[bb]]) && (voxels[bstXYZ[bb]] <= thigh))) { // seed has not been done AND is in mask
          int [] sxb = rg3d.reggro3D(bstXYZ[bb], tlow, thigh, voxels); // perform grow and return indices
          for (int b=0; b<sxb.length; b++) { // loop through indices from each seed
            bufBW[sxb[b]] = true; // indicate that they come from this seed
          }
          nn += sxb.length; // add to main array
          {
            int [] tmp = new int[nn];
            System.arraycopy(sx2, 0, tmp, 0, sx2.length);
            System.arraycopy(sxb, 0, tmp, sx2.length, sxb.length);
            sx2 = tmp;
          }
          System.gc();
        }
      }
    } else {
      xnn5RegGrow3D rg3d = new xnn5RegGrow3D(mx, my, mz, neighbours, dd);
      for (int bb=0; bb<bstXYZ.length; bb++) {
        if ((! bufBW[bstXYZ[bb]]) && 
              ((tlow <= voxels[bstXYZ[bb]]) && (voxels[bstXYZ[bb]] <= thigh))) { // seed has not been done AND is in mask
          int [] sxb = rg3d.conreggro3D(bstXYZ[bb], tlow, thigh, voxels); // perform grow and return indices
          for (int b=0; b<sxb.length; b++) { // loop through indices from each seed
            bufBW[sxb[b]] = true; // indicate that they come from this seed
          }
          nn += sxb.length; // add to main array
          {
            int [] tmp = new int [nn];
            System.arraycopy(sx2, 0, tmp, 0, sx2.length);
            System.arraycopy(sxb, 0, tmp, sx2.length, sxb.length);
            sx2 = tmp;
          }
          System.gc();
        }
      }
    }
    return sx2;
  }
  
  public static int [] conreggro3D(int mx, int my, int mz,
                                   int bsxyz, int neighbours,
                                   double dd,
                                   Object mask) {
    if (!((mask instanceof boolean []) || (mask instanceof byte []))) 
      throw new IllegalArgumentException("image type not supported");
    // dd ≤ 0 falls back to plain growing, matching the array-of-seeds versions.
    if (dd <= 0) {
      xnn5RegGrow3D rg3d = new xnn5RegGrow3D(mx, my, mz, neighbours);
      if (mask instanceof boolean [])
        return rg3d.reggro3D(bsxyz, (boolean []) mask); // perform grow and return indices
      else if (mask instanceof byte [])
        return rg3d.reggro3D(bsxyz, (byte []) mask); // perform grow and return indices
      else return null;
    } else {
      xnn5RegGrow3D rg3d = new xnn5RegGrow3D(mx, my, mz, neighbours, dd);
      if (mask instanceof boolean [])
        return rg3d.conreggro3D(bsxyz, (boolean []) mask); // perform grow and return indices
      else if (mask instanceof byte [])
        return rg3d.conreggro3D(bsxyz, (byte []) mask); // perform grow and return indices
      else return null;
    }
  }
  
  public static int [] conreggro3D(int mx, int my, int mz,
                                   int bsxyz, int neighbours,
                                   double dd,
                                   int tlow, int thigh,
                                   int [] mask) {
    if (dd <= 0) {
      xnn5RegGrow3D rg3d = new xnn5RegGrow3D(mx, my, mz, neighbours);
      return rg3d.reggro3D(bsxyz, tlow, thigh, mask); // perform grow and return indices
    } else {
      xnn5RegGrow3D rg3d = new xnn5RegGrow3D(mx, my, mz, neighbours, dd);
      return rg3d.conreggro3D(bsxyz, tlow, thigh, mask); // perform grow and return indices
    }
  }
  
  public static int [] conreggro3D(int mx, int my, int mz,
                                   int bsxyz, int neighbours,
                                   double dd,
                                   double tlow, double thigh,
                                   Object voxels) {
    if (!((voxels instanceof float []) || (voxels instanceof double []))) 
      throw new IllegalArgumentException("image type not supported");
    if (dd <= 0) {
      xnn5RegGrow3D rg3d = new xnn5RegGrow3D(mx, my, mz, neighbours);
      if (voxels instanceof float [])
        return rg3d.reggro3D(bsxyz, tlow, thigh, (float []) voxels); // perform grow and return indices
      else if (voxels instanceof double [])
        return rg3d.reggro3D(bsxyz, tlow, thigh, (double []) voxels); // perform grow and return indices
      else return null;
    } else {
      xnn5RegGrow3D rg3d = new xnn5RegGrow3D(mx, my, mz, neighbours, dd);
      if (voxels instanceof float [])
        return rg3d.conreggro3D(bsxyz, tlow, thigh, (float []) voxels); // perform grow and return indices
      else if (voxels instanceof double [])
        return rg3d.conreggro3D(bsxyz, tlow, thigh, (double []) voxels); // perform grow and return indices
      else return null;
    }
  }
  
  //=================================================================================

  public static void regenerateBwBuf(
    boolean [] bw3, // input BW buffer
    int [] neighborsXY
  ) {
    // Clears only the listed indices, so a large buffer can be reused after a small region without
    // clearing the whole array.
    for (int i=0; i<neighborsXY.length; i++)
      bw3[neighborsXY[i]] = false; // make all false
  } // end "regenerateBwBuf()"
  
  public int [] reggro3D(
    int ip, // starting pixel index
    boolean [] mask
  ) {
    return reggro3D(ip, mask, null);
  }
  
  public int [] reggro3D(
    int ip, // starting pixel index
    boolean [] mask,
    boolean [] visited
  ) {
    // Rebuilds the neighbour tables if they are missing. The constructors always build them, so
    // normally nothing happens here.
    if (sxyz == null) createNeighbours(this.neighbours);
    // A fresh visited array is made when none is given. A caller can pass its own array to keep
    // marks across calls; voxels already true are then treated as taken and not included.
    if (visited == null) visited = new boolean [mx * my * mz];
    
    // The starting capacity mx*mz is only a first guess. The buffer doubles whenever it fills up.
    int size = mx * mz; // size of initial circular buffer
    int [] rbi = new int [size];
    int r0 = 0;
    int nrb = 0;
    
    // The seed comes first, followed by voxels in breadth-first order. Each index appears once
    // because of the visited marks.
    Vector vpix = new Vector(); // collect points that are included
    
    // A seed outside the mask gives an empty array, not null.
    if (mask[ip]) { // make sure start is in mask
      
      vpix.add(new Integer(ip)); // add to include list
      visited[ip] = true; // prevent from being re-included
      
      int x0, y0, z0;
      int ib, ir;
      
      // Circular FIFO queue: r0 is the next write slot and nrb is the number of queued entries.
      // The oldest entry sits at r0 - nrb, wrapped by size. Processing oldest-first makes the fill
      // breadth-first.
      rbi[r0++ % size] = ip; // put into circular vector buffer, increment 
      r0 %= size;
      nrb++;
      
      while (nrb > 0) { // while buffer has stuff
        
        // Post-decrement: ir is computed from the count before removal, so it addresses the oldest
        // entry. Example: size 8, r0 = 2, nrb = 3 gives ir = -1, which wraps to 7.
        ir = r0 - nrb--; // position of first, decrement size
        if (ir < 0) ir += size; // wrap around
        ip = rbi[ir]; // pop out first

        // Splits the flat index, where x varies fastest. Example with mx = 100, my = 50 and ip =
        // 12345: x = 45, y = 123 % 50 = 23, z = 2.
        x0 = ip % mx; // get x, y, z for this pixel
        y0 = ip / mx % my;
        z0 = ip / (mx * my);
        
        for (int i=0; i<this.sxyz.length; i++) { // loop thru neighbours
          
          int x0new = x0 + this.sx[i]; // x at neighbour
          int y0new = y0 + this.sy[i]; // y at neighbour
          int z0new = z0 + this.sz[i]; // z at neighbour
          ib = ip + this.sxyz[i]; // find array index for neighbour
          
          // All three coordinates must be checked before ib is read. A step at x = mx - 1 with dx
          // = +1 would otherwise index the first voxel of the next row.
          if ((0 <= x0new) && (x0new < mx)) { // make sure in bounds
            if ((0 <= y0new) && (y0new < my)) { // make sure in bounds
              if ((0 <= z0new) && (z0new < mz)) { // make sure in bounds
                // A voxel is marked visited when it is queued, not when it is popped. Marking here
                // means it can be queued at most once, so the queue never holds more entries than
                // the volume has voxels.
                if ((mask[ib]) && (! visited[ib]) ) {
                  
                  visited[ib] = true; // make sure not collected again
                  
                  rbi[ r0++ % size ] = ib; // if so, put into buffer
                  r0 %= size; // adjust loop back to 0
                  
                  nrb++; // increment
                  // The queue is full when nrb reaches size. Because it is full, the oldest entry
                  // is exactly at r0. It is unrolled into a buffer of twice the size: rbi[r0..]
                  // first, then rbi[0..r0). nrb - r0 equals the old size minus r0. Example: size
                  // 4, r0 = 1. The entries at 1, 2, 3, 0 move to 0..3 of an 8-slot buffer, and the
                  // next write goes to r0 = 4.
                  if (nrb >= size) { // test if buffer too small
                    size *= 2; // double the size
                    int [] tmprbi = new int [size];
                    System.arraycopy(rbi,r0,tmprbi,0,nrb-r0);
                    System.arraycopy(rbi,0,tmprbi,nrb-r0,r0);
                    rbi = tmprbi;
                    r0 = nrb;
                    System.gc();
                  }
                  
                  vpix.add(new Integer(ib)); // add to return array
                } // test mask
              } // test z-bounds
            } // test y-bounds
          } // test x-bounds
        } // end loop thru neighbours
      } // end while in buffer
      
    } // end test if start is in mask
    
    int nvp = vpix.size(); // now, we know number (can't preallocate array)
    
    int [] sx = new int [nvp];
    for (int i=0; i<nvp; i++) // convert return vector to array
      sx[i] = ((Integer) vpix.get(i)).intValue();
    
    return sx;
    
  } // end "reggro3D"

//=================================================================================
  
  public int [] reggro3D(
    int ip, // starting pixel index
    byte [] mask
  ) {
    return reggro3D(ip, mask, null);
  }
  
  public int [] reggro3D(
    int ip, // starting pixel index
    byte [] mask,
    boolean [] visited
  ) {
    if (sxyz == null) createNeighbours(this.neighbours);
    if (visited == null) visited = new boolean [mx * my * mz];
    
    int size = mx * mz; // size of initial circular buffer
    int [] rbi = new int [size];
    int r0 = 0;
    int nrb = 0;
    
    Vector vpix = new Vector(); // collect points that are included
    
    // Same breadth-first fill as the boolean version; here any nonzero byte counts as inside the
    // mask.
    if (mask[ip] != 0) { // make sure start is in mask
      
      vpix.add(new Integer(ip)); // add to include list
      visited[ip] = true; // prevent from being re-included
      
      int x0, y0, z0;
      int ib, ir;
      
      rbi[r0++ % size] = ip; // put into circular vector buffer, increment 
      r0 %= size;
      nrb++;
      
      while (nrb > 0) { // while buffer has stuff
        
        ir = r0 - nrb--; // position of first, decrement size
        if (ir < 0) ir += size; // wrap around
        ip = rbi[ir]; // pop out first

        x0 = ip % mx; // get x, y, z for this pixel
        y0 = ip / mx % my;
        z0 = ip / (mx * my);
        
        for (int i=0; i<this.sxyz.length; i++) { // loop thru neighbours
          
          int x0new = x0 + this.sx[i]; // x at neighbour
          int y0new = y0 + this.sy[i]; // y at neighbour
          int z0new = z0 + this.sz[i]; // z at neighbour
          ib = ip + this.sxyz[i]; // find array index for neighbour
          
          if ((0 <= x0new) && (x0new < mx)) { // make sure in bounds
            if ((0 <= y0new) && (y0new < my)) { // make sure in bounds
              if ((0 <= z0new) && (z0new < mz)) { // make sure in bounds
                if ((mask[ib] != 0) && (! visited[ib]) ) {
                  
                  visited[ib] = true; // make sure not collected again
                  
                  rbi[ r0++ % size ] = ib; // if so, put into buffer
                  r0 %= size; // adjust loop back to 0
                  
                  nrb++; // increment
                  if (nrb >= size) { // test if buffer too small
                    size *= 2; // double the size
                    int [] tmprbi = new int [size];
                    System.arraycopy(rbi,r0,tmprbi,0,nrb-r0);
                    System.arraycopy(rbi,0,tmprbi,nrb-r0,r0);
                    rbi = tmprbi;
                    r0 = nrb;
                    System.gc();
                  }
                  
                  vpix.add(new Integer(ib)); // add to return array
                } // test mask
              } // test z-bounds
            } // test y-bounds
          } // test x-bounds
        } // end loop thru neighbours
      } // end while in buffer
      
    } // end test if start is in mask
    
    int nvp = vpix.size(); // now, we know number (can't preallocate array)
    
    int [] sx = new int [nvp];
    for (int i=0; i<nvp; i++) // convert return vector to array
      sx[i] = ((Integer) vpix.get(i)).intValue();
    
    return sx;
    
  } // end "reggro3D"

//=================================================================================
  
  public int [] reggro3Dsimp(
    int ip, // starting pixel index
    byte [] mask,
    boolean [] visited
  ) {
    // Same fill, with a Vector as the queue. Removing element 0 shifts the remaining entries on
    // every pop, so this costs more than the ring buffer on large regions, but the result order is
    // the same breadth-first order.
    if (sxyz == null) createNeighbours(this.neighbours);
    if (visited == null) visited = new boolean [mx * my * mz];
    
    Vector vpix = new Vector(); // collect points that are included
    Vector vin = new Vector(); // buffer
    
    if (mask[ip] != 0) { // make sure start is in mask
      
      vpix.add(new Integer(ip)); // add to include list
      visited[ip] = true; // prevent from being re-included
      
      int x0, y0, z0;
      int ib;
      
      vin.add(new Integer(ip)); // put into queue
      
      while (vin.size() > 0) { // while buffer has stuff
        
        ip = ((Integer) vin.get(0)).intValue();
        vin.remove(0);

        x0 = ip % mx; // get x, y, z for this pixel
        y0 = ip / mx % my;
        z0 = ip / (mx * my);
        
        for (int i=0; i<this.sxyz.length; i++) { // loop thru neighbours
          
          int x0new = x0 + this.sx[i]; // x at neighbour
          int y0new = y0 + this.sy[i]; // y at neighbour
          int z0new = z0 + this.sz[i]; // z at neighbour
          ib = ip + this.sxyz[i]; // find array index for neighbour
          
          if ((0 <= x0new) && (x0new < mx)) { // make sure in bounds
            if ((0 <= y0new) && (y0new < my)) { // make sure in bounds
              if ((0 <= z0new) && (z0new < mz)) { // make sure in bounds
                if ((mask[ib] != 0) && (! visited[ib]) ) {
                  
                  visited[ib] = true; // make sure not collected again
                  
                  vin.add(new Integer(ib)); // if so, put into buffer

                  vpix.add(new Integer(ib)); // add to return array
                } // test mask
              } // test z-bounds
            } // test y-bounds
          } // test x-bounds
        } // end loop thru neighbours
      } // end while in buffer
      
    } // end test if start is in mask
    
    int nvp = vpix.size(); // now, we know number (can't preallocate array)
    
    int [] sx = new int [nvp];
    for (int i=0; i<nvp; i++) // convert return vector to array
      sx[i] = ((Integer) vpix.get(i)).intValue();
    
    return sx;
    
  } // end "reggro3Dsimp"
  
//=================================================================================
  
  public int [] reggro3D(
    int ip, // starting pixel index
    int tlow, int thigh,
    int [] voxels
  ) {
    return reggro3D(ip, tlow, thigh, voxels, null);
  }
  
  public int [] reggro3D(
    int ip, // starting pixel index
    int tlow, int thigh,
    int [] voxels, 
    boolean [] visited
  ) {
    if (sxyz == null) createNeighbours(this.neighbours);
    if (visited == null) visited = new boolean [mx * my * mz];
    
    int size = mx * mz; // size of initial circular buffer
    int [] rbi = new int [size];
    int r0 = 0;
    int nrb = 0;
    
    Vector vpix = new Vector(); // collect points that are included
    
    // Inclusive range test: voxels equal to tlow or thigh are part of the region. If tlow > thigh,
    // no voxel qualifies and the result is empty.
    if (
      (tlow <= voxels[ip]) && (voxels[ip] <= thigh) // make sure start is in mask
    ) {
      
      vpix.add(new Integer(ip)); // add to include list
      visited[ip] = true; // prevent from being re-included
      
      int x0, y0, z0;
      int ib, ir;
      
      rbi[r0++ % size] = ip; // put into circular vector buffer, increment 
      r0 %= size;
      nrb++;
      
      while (nrb > 0) { // while buffer has stuff
        
        ir = r0 - nrb--; // position of first, decrement size
        if (ir < 0) ir += size; // wrap around
        ip = rbi[ir]; // pop out first

        x0 = ip % mx; // get x, y, z for this pixel
        y0 = ip / mx % my;
        z0 = ip / (mx * my);
        
        for (int i=0; i<this.sxyz.length; i++) { // loop thru neighbours
          
          int x0new = x0 + this.sx[i]; // x at neighbour
          int y0new = y0 + this.sy[i]; // y at neighbour
          int z0new = z0 + this.sz[i]; // z at neighbour
          ib = ip + this.sxyz[i]; // find array index for neighbour
          
          if ((0 <= x0new) && (x0new < mx)) { // make sure in bounds
            if ((0 <= y0new) && (y0new < my)) { // make sure in bounds
              if ((0 <= z0new) && (z0new < mz)) { // make sure in bounds
                if (
                  ( (tlow <= voxels[ib]) && (voxels[ib] <= thigh) ) && // test mask range
                  (! visited[ib]) ) {
                  
                  visited[ib] = true; // make sure not collected again
                  
                  rbi[ r0++ % size ] = ib; // if so, put into buffer
                  r0 %= size; // adjust loop back to 0
                  
                  nrb++; // increment
                  if (nrb >= size) { // test if buffer too small
                    size *= 2; // double the size
                    int [] tmprbi = new int [size];
                    System.arraycopy(rbi,r0,tmprbi,0,nrb-r0);
                    System.arraycopy(rbi,0,tmprbi,nrb-r0,r0);
                    rbi = tmprbi;
                    r0 = nrb;
                    System.gc();
                  }
                  
                  vpix.add(new Integer(ib)); // add to return vector
                } // test mask
              } // test z-bounds
            } // test y-bounds
          } // test x-bounds
        } // end loop thru neighbours
      } // end while in buffer
      
    } // end test if start is in mask
    
    int nvp = vpix.size(); // now, we know number (can't preallocate array)
    
    int [] sx = new int [nvp];
    for (int i=0; i<nvp; i++) // convert return vector to array
      sx[i] = ((Integer) vpix.get(i)).intValue();
    
    return sx;
    
  } // end "reggro3D"

//=================================================================================
  
  public int [] reggro3D(
    int ip, // starting pixel index
    double tlow, double thigh,
    float [] voxels
  ) {
    return reggro3D(ip, tlow, thigh, voxels, null);
  }
  
  public int [] reggro3D(
    int ip, // starting pixel index
    double tlow, double thigh,
    float [] voxels, 
    boolean [] visited
  ) {
    if (sxyz == null) createNeighbours(this.neighbours);
    if (visited == null) visited = new boolean [mx * my * mz];
    
    int size = mx * mz; // size of initial circular buffer
    int [] rbi = new int [size];
    int r0 = 0;
    int nrb = 0;
    
    Vector vpix = new Vector(); // collect points that are included
    
    // The float value is widened to double before the inclusive comparison with tlow and thigh.
    if (
      (tlow <= voxels[ip]) && (voxels[ip] <= thigh) // make sure start is in mask
    ) {
      
      vpix.add(new Integer(ip)); // add to include list
      visited[ip] = true; // prevent from being re-included
      
      int x0, y0, z0;
      int ib, ir;
      
      rbi[r0++ % size] = ip; // put into circular vector buffer, increment 
      r0 %= size;
      nrb++;
      
      while (nrb > 0) { // while buffer has stuff
        
        ir = r0 - nrb--; // position of first, decrement size
        if (ir < 0) ir += size; // wrap around
        ip = rbi[ir]; // pop out first

        x0 = ip % mx; // get x, y, z for this pixel
        y0 = ip / mx % my;
        z0 = ip / (mx * my);
        
        for (int i=0; i<this.sxyz.length; i++) { // loop thru neighbours
          
          int x0new = x0 + this.sx[i]; // x at neighbour
          int y0new = y0 + this.sy[i]; // y at neighbour
          int z0new = z0 + this.sz[i]; // z at neighbour
          ib = ip + this.sxyz[i]; // find array index for neighbour
          
          if ((0 <= x0new) && (x0new < mx)) { // make sure in bounds
            if ((0 <= y0new) && (y0new < my)) { // make sure in bounds
              if ((0 <= z0new) && (z0new < mz)) { // make sure in bounds
                if (
                  ( (tlow <= voxels[ib]) && (voxels[ib] <= thigh) ) && // test mask range
                  (! visited[ib]) ) {
                  
                  visited[ib] = true; // make sure not collected again
                  
                  rbi[ r0++ % size ] = ib; // if so, put into buffer
                  r0 %= size; // adjust loop back to 0
                  
                  nrb++; // increment
                  if (nrb >= size) { // test if buffer too small
                    size *= 2; // double the size
                    int [] tmprbi = new int [size];
                    System.arraycopy(rbi,r0,tmprbi,0,nrb-r0);
                    System.arraycopy(rbi,0,tmprbi,nrb-r0,r0);
                    rbi = tmprbi;
                    r0 = nrb;
                    System.gc();
                  }
                  
                  vpix.add(new Integer(ib)); // add to return vector
                } // test mask
              } // test z-bounds
            } // test y-bounds
          } // test x-bounds
        } // end loop thru neighbours
      } // end while in buffer
      
    } // end test if start is in mask
    
    int nvp = vpix.size(); // now, we know number (can't preallocate array)
    
    int [] sx = new int [nvp];
    for (int i=0; i<nvp; i++) // convert return vector to array
      sx[i] = ((Integer) vpix.get(i)).intValue();
    
    return sx;
    
  } // end "reggro3D"

//=================================================================================
  
  public int [] reggro3D(
    int ip, // starting pixel index
    double tlow, double thigh,
    double [] voxels
  ) {
    return reggro3D(ip, tlow, thigh, voxels, null);
  }
  
  public int [] reggro3D(
    int ip, // starting pixel index
    double tlow, double thigh,
    double [] voxels, 
    boolean [] visited
  ) {
    if (sxyz == null) createNeighbours(this.neighbours);
    if (visited == null) visited = new boolean [mx * my * mz];
    
    int size = mx * mz; // size of initial circular buffer
    int [] rbi = new int [size];
    int r0 = 0;
    int nrb = 0;
    
    Vector vpix = new Vector(); // collect points that are included
    
    if (
      (tlow <= voxels[ip]) && (voxels[ip] <= thigh) // make sure start is in mask
    ) {
      
      vpix.add(new Integer(ip)); // add to include list
      visited[ip] = true; // prevent from being re-included
      
      int x0, y0, z0;
      int ib, ir;
      
      rbi[r0++ % size] = ip; // put into circular vector buffer, increment 
      r0 %= size;
      nrb++;
      
      while (nrb > 0) { // while buffer has stuff
        
        ir = r0 - nrb--; // position of first, decrement size
        if (ir < 0) ir += size; // wrap around
        ip = rbi[ir]; // pop out first

        x0 = ip % mx; // get x, y, z for this pixel
        y0 = ip / mx % my;
        z0 = ip / (mx * my);
        
        for (int i=0; i<this.sxyz.length; i++) { // loop thru neighbours
          
          int x0new = x0 + this.sx[i]; // x at neighbour
          int y0new = y0 + this.sy[i]; // y at neighbour
          int z0new = z0 + this.sz[i]; // z at neighbour
          ib = ip + this.sxyz[i]; // find array index for neighbour
          
          if ((0 <= x0new) && (x0new < mx)) { // make sure in bounds
            if ((0 <= y0new) && (y0new < my)) { // make sure in bounds
              if ((0 <= z0new) && (z0new < mz)) { // make sure in bounds
                if (
                  ( (tlow <= voxels[ib]) && (voxels[ib] <= thigh) ) && // test mask range
                  (! visited[ib]) ) {
                  
                  visited[ib] = true; // make sure not collected again
                  
                  rbi[ r0++ % size ] = ib; // if so, put into buffer
                  r0 %= size; // adjust loop back to 0
                  
                  nrb++; // increment
                  if (nrb >= size) { // test if buffer too small
                    size *= 2; // double the size
                    int [] tmprbi = new int [size];
                    System.arraycopy(rbi,r0,tmprbi,0,nrb-r0);
                    System.arraycopy(rbi,0,tmprbi,nrb-r0,r0);
                    rbi = tmprbi;
                    r0 = nrb;
                    System.gc();
                  }
                  
                  vpix.add(new Integer(ib)); // add to return vector
                } // test mask
              } // test z-bounds
            } // test y-bounds
          } // test x-bounds
        } // end loop thru neighbours
      } // end while in buffer
      
    } // end test if start is in mask
    
    int nvp = vpix.size(); // now, we know number (can't preallocate array)
    
    int [] sx = new int [nvp];
    for (int i=0; i<nvp; i++) // convert return vector to array
      sx[i] = ((Integer) vpix.get(i)).intValue();
    
    return sx;
    
  } // end "reggro3D"

//=================================================================================
  
  public int [] conreggro3D(
    int ip, // starting pixel index
    boolean [] mask
  ) {
    return conreggro3D(ip, mask, null);
  }
  
  public int [] conreggro3D(
    int ip, // starting pixel index
    boolean [] mask, 
    boolean [] visited
  ) {
    int x0 = ip % mx; // get x, y, z for this pixel
    int y0 = ip / mx % my;
    int z0 = ip / (mx * my);
    if (visited == null) visited = new boolean [mx * my * mz];
    
    int size = mx * mz; // size of initial circular buffer
    int [] rbi = new int [size];
    int r0 = 0;
    int nrb = 0;
    
    Vector vpix = new Vector(); // collect points that are included
    int npix = 0;
    
    // Constrained growing: a voxel becomes a centre only if the whole ball around it, clipped to
    // the volume, lies in the mask. The seed's full ball is tested here. Later centres test only
    // the voxels their step adds (checkBall). That is enough because their parent's ball already
    // passed.
    if (
      checkBall0(new int [] {x0, y0, z0, ip}, mask)
    ) {
      npix = 1;
      vpix.add(new int [] {x0, y0, z0, ip}); // 4th is center point index
      visited[ip] = true; // prevent from being re-included
      
      int ib, ir, ipop;
      
      rbi[r0++ % size] = ip; // put into circular vector buffer, increment 
      r0 %= size;
      nrb++;
      
      while (nrb > 0) { // while buffer has stuff
        
        ir = r0 - nrb--; // position of first, decrement size
        if (ir < 0) ir += size; // wrap around
        ipop = rbi[ir]; // pop out first

        x0 = ipop % mx; // get x, y, z for this pixel
        y0 = ipop / mx % my;
        z0 = ipop / (mx * my);
        
        for (int i=0; i<this.sxyz.length; i++) { // loop thru neighbours
          
          int dx = this.sx[i];
          int dy = this.sy[i];
          int dz = this.sz[i];
          
          int x0new = x0 + dx; // x at neighbour
          int y0new = y0 + dy; // y at neighbour
          int z0new = z0 + dz; // z at neighbour
          ib = ipop + this.sxyz[i]; // find array index for neighbour
          
          // bst layout: x, y and z of the candidate centre, its flat index, and the neighbour
          // number of the step that reached it. The last entry picks the shifted-ball table in
          // checkBall and fillBall. The seed's entry has no fifth value, so it must only go to
          // checkBall0 and fillBall0.
          int [] bstnew = new int [] {x0new, y0new, z0new, ib, sneigh[dz+1][dy+1][dx+1]};
          
          if ((0 <= x0new) && (x0new < mx)) { // make sure in bounds
            if ((0 <= y0new) && (y0new < my)) { // make sure in bounds
              if ((0 <= z0new) && (z0new < mz)) { // make sure in bounds
                // The visited check comes first, so a centre already accepted is never ball-tested
                // again. Candidates that fail the ball test stay unmarked and can still be
                // accepted later from another parent, where the step and the added voxels differ.
                if (
                    (! visited[bstnew[3]]) && // test if visited
                    checkBall(bstnew, mask)
                  ) { // test constrained algorithm
                  
                  visited[bstnew[3]] = true; // make sure not collected again
                  
                  rbi[r0++ % size] = bstnew[3]; // if so, put into buffer
                  r0 %= size; // adjust loop back to 0
                  
                  nrb++; // increment
                  if (nrb >= size) { // test if buffer too small
                    size *= 2; // double the size
                    int [] tmprbi = new int [size];
                    System.arraycopy(rbi,r0,tmprbi,0,nrb-r0);
                    System.arraycopy(rbi,0,tmprbi,nrb-r0,r0);
                    rbi = tmprbi;
                    r0 = nrb;
                    System.gc();
                  }
                  
                  npix++;
                  vpix.add(bstnew); // add to return vector
                } // test mask
              } // test z-bounds
            } // test y-bounds
          } // test x-bounds
        } // end loop thru neighbours
        
        // npix only changes when a centre is added, so this fires on every pop while npix sits on
        // a multiple of 1000. An interrupt during the yield returns null instead of an index
        // array, and the thread's interrupt flag is set again.
        if (npix % 1000 == 0) { 
          try { 
            Thread.sleep(0); // let other threads run
          } catch (InterruptedException e) { 
            Thread.currentThread().interrupt(); // restore interrupt status
            return null; // return "null"
          } 
        } // end if thread control
            
      } // end while in buffer
      
    } // end test if start is in mask
    
    // After the loop, visited is reused as the output mask: it is set to true for every voxel of
    // every accepted centre's ball. The seed's entry gets the full ball. Each later centre only
    // needs the voxels its step added, because the rest are already covered by its parent.
    if (npix > 0) fillBall0((int []) vpix.get(0), visited); // fill ball with central voxel
    for (int i=1; i<npix; i++) // candidate ball already added in "fillBall0", so start at 1
      fillBall((int []) vpix.get(i), visited);
    
    // The union of balls is then treated as a plain boolean mask and grown from the seed. The
    // result is the connected part of that union containing ip. If the seed's ball failed, nothing
    // in visited is true, and the result is an empty array.
    return reggro3D(ip, visited);
    
    
  } // end "conreggro3D"

//=================================================================================
  
  public int [] conreggro3D(
    int ip, // starting pixel index
    byte [] mask
  ) {
    return conreggro3D(ip, mask, null);
  }
  
  public int [] conreggro3D(
    int ip, // starting pixel index
    byte [] mask, 
    boolean [] visited
  ) {
    int x0 = ip % mx; // get x, y, z for this pixel
    int y0 = ip / mx % my;
    int z0 = ip / (mx * my);
    if (visited == null) visited = new boolean [mx * my * mz];
    
    int size = mx * mz; // size of initial circular buffer
    int [] rbi = new int [size];
    int r0 = 0;
    int nrb = 0;
    
    Vector vpix = new Vector(); // collect points that are included
    int npix = 0;
    
    if (
      checkBall0(new int [] {x0, y0, z0, ip}, mask)
    ) {
      npix = 1;
      vpix.add(new int [] {x0, y0, z0, ip}); // 4th is center point index
      visited[ip] = true; // prevent from being re-included
      
      int ib, ir, ipop;
      
      rbi[r0++ % size] = ip; // put into circular vector buffer, increment 
      r0 %= size;
      nrb++;
      
      while (nrb > 0) { // while buffer has stuff
        
        ir = r0 - nrb--; // position of first, decrement size
        if (ir < 0) ir += size; // wrap around
        ipop = rbi[ir]; // pop out first

        x0 = ipop % mx; // get x, y, z for this pixel
        y0 = ipop / mx % my;
        z0 = ipop / (mx * my);
        
        for (int i=0; i<this.sxyz.length; i++) { // loop thru neighbours
          
          int dx = this.sx[i];
          int dy = this.sy[i];
          int dz = this.sz[i];
          
          int x0new = x0 + dx; // x at neighbour
          int y0new = y0 + dy; // y at neighbour
          int z0new = z0 + dz; // z at neighbour
          ib = ipop + this.sxyz[i]; // find array index for neighbour
          
          int [] bstnew = new int [] {x0new, y0new, z0new, ib, sneigh[dz+1][dy+1][dx+1]};
          
          if ((0 <= x0new) && (x0new < mx)) { // make sure in bounds
            if ((0 <= y0new) && (y0new < my)) { // make sure in bounds
              if ((0 <= z0new) && (z0new < mz)) { // make sure in bounds
                if (
                    (! visited[bstnew[3]]) && // test if visited
                    checkBall(bstnew, mask)
                  ) { // test constrained algorithm
                  
                  visited[bstnew[3]] = true; // make sure not collected again
                  
                  rbi[r0++ % size] = bstnew[3]; // if so, put into buffer
                  r0 %= size; // adjust loop back to 0
                  
                  nrb++; // increment
                  if (nrb >= size) { // test if buffer too small
                    size *= 2; // double the size
                    int [] tmprbi = new int [size];
                    System.arraycopy(rbi,r0,tmprbi,0,nrb-r0);
                    System.arraycopy(rbi,0,tmprbi,nrb-r0,r0);
                    rbi = tmprbi;
                    r0 = nrb;
                    System.gc();
                  }
                  
                  npix++;
                  vpix.add(bstnew); // add to return vector
                } // test mask
              } // test z-bounds
            } // test y-bounds
          } // test x-bounds
        } // end loop thru neighbours
        
        if (npix % 1000 == 0) { 
          try { 
            Thread.sleep(0); // let other threads run
          } catch (InterruptedException e) { 
            Thread.currentThread().interrupt(); // restore interrupt status
            return null; // return "null"
          } 
        } // end if thread control
            
      } // end while in buffer
      
    } // end test if start is in mask
    
    if (npix > 0) fillBall0((int []) vpix.get(0), visited); // fill ball with central voxel
    for (int i=1; i<npix; i++) // candidate ball already added in "fillBall0", so start at 1
      fillBall((int []) vpix.get(i), visited);
    
    return reggro3D(ip, visited);
    
    
  } // end "conreggro3D"

//=================================================================================
  
  public int [] conreggro3D(
    int ip, // starting pixel index
    int tlow, int thigh,
    int [] voxels
  ) {
    return conreggro3D(ip, tlow, thigh, voxels, null);
  }
  
  public int [] conreggro3D(
    int ip, // starting pixel index
    int tlow, int thigh,
    int [] voxels, 
    boolean [] visited
  ) {
    int x0 = ip % mx; // get x, y, z for this pixel
    int y0 = ip / mx % my;
    int z0 = ip / (mx * my);
    if (visited == null) visited = new boolean [mx * my * mz];
    
    int size = mx * mz; // size of initial circular buffer
    int [] rbi = new int [size];
    int r0 = 0;
    int nrb = 0;
    
    Vector vpix = new Vector(); // collect points that are included
    int npix = 0;
    
    if (
      checkBall0(new int [] {x0, y0, z0, ip}, tlow, thigh, voxels)
    ) {
      npix = 1;
      vpix.add(new int [] {x0, y0, z0, ip}); // 4th is center point index
      visited[ip] = true; // prevent from being re-included
      
      int ib, ir, ipop;
      
      rbi[r0++ % size] = ip; // put into circular vector buffer, increment 
      r0 %= size;
      nrb++;
      
      while (nrb > 0) { // while buffer has stuff
        
        ir = r0 - nrb--; // position of first, decrement size
        if (ir < 0) ir += size; // wrap around
        ipop = rbi[ir]; // pop out first

        x0 = ipop % mx; // get x, y, z for this pixel
        y0 = ipop / mx % my;
        z0 = ipop / (mx * my);
        
        for (int i=0; i<this.sxyz.length; i++) { // loop thru neighbours
          
          int dx = this.sx[i];
          int dy = this.sy[i];
          int dz = this.sz[i];
          
          int x0new = x0 + dx; // x at neighbour
          int y0new = y0 + dy; // y at neighbour
          int z0new = z0 + dz; // z at neighbour
          ib = ipop + this.sxyz[i]; // find array index for neighbour
          
          int [] bstnew = new int [] {x0new, y0new, z0new, ib, sneigh[dz+1][dy+1][dx+1]};
          
          if ((0 <= x0new) && (x0new < mx)) { // make sure in bounds
            if ((0 <= y0new) && (y0new < my)) { // make sure in bounds
              if ((0 <= z0new) && (z0new < mz)) { // make sure in bounds
                if (
                    (! visited[bstnew[3]]) && // test if visited
                    checkBall(bstnew, tlow, thigh, voxels)
                  ) { // test constrained algorithm
                  
                  visited[bstnew[3]] = true; // make sure not collected again
                  
                  rbi[r0++ % size] = bstnew[3]; // if so, put into buffer
                  r0 %= size; // adjust loop back to 0
                  
                  nrb++; // increment
                  if (nrb >= size) { // test if buffer too small
                    size *= 2; // double the size
                    int [] tmprbi = new int [size];
                    System.arraycopy(rbi,r0,tmprbi,0,nrb-r0);
                    System.arraycopy(rbi,0,tmprbi,nrb-r0,r0);
                    rbi = tmprbi;
                    r0 = nrb;
                    System.gc();
                  }
                  
                  npix++;
                  vpix.add(bstnew); // add to return vector
                } // test mask
              } // test z-bounds
            } // test y-bounds
          } // test x-bounds
        } // end loop thru neighbours
        
        if (npix % 1000 == 0) { 
          try { 
            Thread.sleep(0); // let other threads run
          } catch (InterruptedException e) { 
            Thread.currentThread().interrupt(); // restore interrupt status
            return null; // return "null"
          } 
        } // end if thread control
            
      } // end while in buffer
      
    } // end test if start is in mask
    
    if (npix > 0) fillBall0((int []) vpix.get(0), visited); // fill ball with central voxel
    for (int i=1; i<npix; i++) // candidate ball already added in "fillBall0", so start at 1
      fillBall((int []) vpix.get(i), visited);
    
    return reggro3D(ip, visited);
    
    
  } // end "conreggro3D"

//=================================================================================
  
  public int [] conreggro3D(
    int ip, // starting pixel index
    double tlow, double thigh,
    float [] voxels
  ) {
    return conreggro3D(ip, tlow, thigh, voxels, null);
  }
  
  public int [] conreggro3D(
    int ip, // starting pixel index
    double tlow, double thigh,
    float [] voxels, 
    boolean [] visited
  ) {
    int x0 = ip % mx; // get x, y, z for this pixel
    int y0 = ip / mx % my;
    int z0 = ip / (mx * my);
    if (visited == null) visited = new boolean [mx * my * mz];
    
    int size = mx * mz; // size of initial circular buffer
    int [] rbi = new int [size];
    int r0 = 0;
    int nrb = 0;
    
    Vector vpix = new Vector(); // collect points that are included
    int npix = 0;
    
    if (
      checkBall0(new int [] {x0, y0, z0, ip}, tlow, thigh, voxels)
    ) {
      npix = 1;
      vpix.add(new int [] {x0, y0, z0, ip}); // 4th is center point index
      visited[ip] = true; // prevent from being re-included
      
      int ib, ir, ipop;
      
      rbi[r0++ % size] = ip; // put into circular vector buffer, increment 
      r0 %= size;
      nrb++;
      
      while (nrb > 0) { // while buffer has stuff
        
        ir = r0 - nrb--; // position of first, decrement size
        if (ir < 0) ir += size; // wrap around
        ipop = rbi[ir]; // pop out first

        x0 = ipop % mx; // get x, y, z for this pixel
        y0 = ipop / mx % my;
        z0 = ipop / (mx * my);
        
        for (int i=0; i<this.sxyz.length; i++) { // loop thru neighbours
          
          int dx = this.sx[i];
          int dy = this.sy[i];
          int dz = this.sz[i];
          
          int x0new = x0 + dx; // x at neighbour
          int y0new = y0 + dy; // y at neighbour
          int z0new = z0 + dz; // z at neighbour
          ib = ipop + this.sxyz[i]; // find array index for neighbour
          
          int [] bstnew = new int [] {x0new, y0new, z0new, ib, sneigh[dz+1][dy+1][dx+1]};
          
          if ((0 <= x0new) && (x0new < mx)) { // make sure in bounds
            if ((0 <= y0new) && (y0new < my)) { // make sure in bounds
              if ((0 <= z0new) && (z0new < mz)) { // make sure in bounds
                if (
                    (! visited[bstnew[3]]) && // test if visited
                    checkBall(bstnew, tlow, thigh, voxels)
                  ) { // test constrained algorithm
                  
                  visited[bstnew[3]] = true; // make sure not collected again
                  
                  rbi[r0++ % size] = bstnew[3]; // if so, put into buffer
                  r0 %= size; // adjust loop back to 0
                  
                  nrb++; // increment
                  if (nrb >= size) { // test if buffer too small
                    size *= 2; // double the size
                    int [] tmprbi = new int [size];
                    System.arraycopy(rbi,r0,tmprbi,0,nrb-r0);
                    System.arraycopy(rbi,0,tmprbi,nrb-r0,r0);
                    rbi = tmprbi;
                    r0 = nrb;
                    System.gc();
                  }
                  
                  npix++;
                  vpix.add(bstnew); // add to return vector
                } // test mask
              } // test z-bounds
            } // test y-bounds
          } // test x-bounds
        } // end loop thru neighbours
        
        if (npix % 1000 == 0) { 
          try { 
            Thread.sleep(0); // let other threads run
          } catch (InterruptedException e) { 
            Thread.currentThread().interrupt(); // restore interrupt status
            return null; // return "null"
          } 
        } // end if thread control
            
      } // end while in buffer
      
    } // end test if start is in mask
    
    if (npix > 0) fillBall0((int []) vpix.get(0), visited); // fill ball with central voxel
    for (int i=1; i<npix; i++) // candidate ball already added in "fillBall0", so start at 1
      fillBall((int []) vpix.get(i), visited);
    
    return reggro3D(ip, visited);
    
    
  } // end "conreggro3D"

//=================================================================================
  
  public int [] conreggro3D(
    int ip, // starting pixel index
    double tlow, double thigh,
    double [] voxels
  ) {
    return conreggro3D(ip, tlow, thigh, voxels, null);
  }
  
  public int [] conreggro3D(
    int ip, // starting pixel index
    double tlow, double thigh,
    double [] voxels, 
    boolean [] visited
  ) {
    int x0 = ip % mx; // get x, y, z for this pixel
    int y0 = ip / mx % my;
    int z0 = ip / (mx * my);
    if (visited == null) visited = new boolean [mx * my * mz];
    
    int size = mx * mz; // size of initial circular buffer
    int [] rbi = new int [size];
    int r0 = 0;
    int nrb = 0;
    
    Vector vpix = new Vector(); // collect points that are included
    int npix = 0;
    
    if (
      checkBall0(new int [] {x0, y0, z0, ip}, tlow, thigh, voxels)
    ) {
      npix = 1;
      vpix.add(new int [] {x0, y0, z0, ip}); // 4th is center point index
      visited[ip] = true; // prevent from being re-included
      
      int ib, ir, ipop;
      
      rbi[r0++ % size] = ip; // put into circular vector buffer, increment 
      r0 %= size;
      nrb++;
      
      while (nrb > 0) { // while buffer has stuff
        
        ir = r0 - nrb--; // position of first, decrement size
        if (ir < 0) ir += size; // wrap around
        ipop = rbi[ir]; // pop out first

        x0 = ipop % mx; // get x, y, z for this pixel
        y0 = ipop / mx % my;
        z0 = ipop / (mx * my);
        
        for (int i=0; i<this.sxyz.length; i++) { // loop thru neighbours
          
          int dx = this.sx[i];
          int dy = this.sy[i];
          int dz = this.sz[i];
          
          int x0new = x0 + dx; // x at neighbour
          int y0new = y0 + dy; // y at neighbour
          int z0new = z0 + dz; // z at neighbour
          ib = ipop + this.sxyz[i]; // find array index for neighbour
          
          int [] bstnew = new int [] {x0new, y0new, z0new, ib, sneigh[dz+1][dy+1][dx+1]};
          
          if ((0 <= x0new) && (x0new < mx)) { // make sure in bounds
            if ((0 <= y0new) && (y0new < my)) { // make sure in bounds
              if ((0 <= z0new) && (z0new < mz)) { // make sure in bounds
                if (
                    (! visited[bstnew[3]]) && // test if visited
                    checkBall(bstnew, tlow, thigh, voxels)
                  ) { // test constrained algorithm
                  
                  visited[bstnew[3]] = true; // make sure not collected again
                  
                  rbi[r0++ % size] = bstnew[3]; // if so, put into buffer
                  r0 %= size; // adjust loop back to 0
                  
                  nrb++; // increment
                  if (nrb >= size) { // test if buffer too small
                    size *= 2; // double the size
                    int [] tmprbi = new int [size];
                    System.arraycopy(rbi,r0,tmprbi,0,nrb-r0);
                    System.arraycopy(rbi,0,tmprbi,nrb-r0,r0);
                    rbi = tmprbi;
                    r0 = nrb;
                    System.gc();
                  }
                  
                  npix++;
                  vpix.add(bstnew); // add to return vector
                } // test mask
              } // test z-bounds
            } // test y-bounds
          } // test x-bounds
        } // end loop thru neighbours
        
        if (npix % 1000 == 0) { 
          try { 
            Thread.sleep(0); // let other threads run
          } catch (InterruptedException e) { 
            Thread.currentThread().interrupt(); // restore interrupt status
            return null; // return "null"
          } 
        } // end if thread control
            
      } // end while in buffer
      
    } // end test if start is in mask
    
    if (npix > 0) fillBall0((int []) vpix.get(0), visited); // fill ball with central voxel
    for (int i=1; i<npix; i++) // candidate ball already added in "fillBall0", so start at 1
      fillBall((int []) vpix.get(i), visited);
    
    return reggro3D(ip, visited);
    
    
  } // end "conreggro3D"

//=================================================================================
  // check first/central index
  public boolean checkBall0(
    int [] bst, boolean [] mask
  ) {
    boolean eval = true;
    // Stops at the first ball voxel outside the mask. Ball voxels outside the volume are skipped,
    // so a ball clipped at the border can still pass.
    for (int i=0; eval && (i<cnstrxyz.length); i++) { // step thru constraint ball
      if ((0 <= bst[0]+cnstrx[i]) && (bst[0]+cnstrx[i] < mx)) { // make sure in bounds
        if ((0 <= bst[1]+cnstry[i]) && (bst[1]+cnstry[i] < my)) { // make sure in bounds
          if ((0 <= bst[2]+cnstrz[i]) && (bst[2]+cnstrz[i] < mz)) { // make sure in bounds
            if (! mask[bst[3]+cnstrxyz[i]]) { // check
              eval = false;
            } // do check constrained algorithm
          } // z in bounds
        } // y in bounds
      } // x in bounds
    } // end loop through constraint ball
    return eval;
  } // end checkBall0

//=================================================================================
  // check first/central index
  public boolean checkBall0(
    int [] bst, byte [] mask
  ) {
    boolean eval = true;
    for (int i=0; eval && (i<cnstrxyz.length); i++) { // step thru constraint ball
      if ((0 <= bst[0]+cnstrx[i]) && (bst[0]+cnstrx[i] < mx)) { // make sure in bounds
        if ((0 <= bst[1]+cnstry[i]) && (bst[1]+cnstry[i] < my)) { // make sure in bounds
          if ((0 <= bst[2]+cnstrz[i]) && (bst[2]+cnstrz[i] < mz)) { // make sure in bounds
            if (mask[bst[3]+cnstrxyz[i]] == 0) { // check
              eval = false;
            } // do check constrained algorithm
          } // z in bounds
        } // y in bounds
      } // x in bounds
    } // end loop through constraint ball
    return eval;
  } // end checkBall0

//=================================================================================
  // check first/central index
  public boolean checkBall0(
    int [] bst, int tlow, int thigh, int [] voxels
  ) {
    boolean eval = true;
    for (int i=0; eval && (i<cnstrxyz.length); i++) { // step thru constraint ball
      if ((0 <= bst[0]+cnstrx[i]) && (bst[0]+cnstrx[i] < mx)) { // make sure in bounds
        if ((0 <= bst[1]+cnstry[i]) && (bst[1]+cnstry[i] < my)) { // make sure in bounds
          if ((0 <= bst[2]+cnstrz[i]) && (bst[2]+cnstrz[i] < mz)) { // make sure in bounds
            // Inclusive range test on each ball voxel; one voxel outside tlow..thigh rejects the
            // centre.
            if (! ((tlow <= voxels[bst[3]+cnstrxyz[i]]) && // check
                   (voxels[bst[3]+cnstrxyz[i]] <= thigh))
                 ) {
              eval = false;
            } // do check constrained algorithm
          } // z in bounds
        } // y in bounds
      } // x in bounds
    } // end loop through constraint ball
    return eval;
  } // end checkBall0

//=================================================================================
  // check first/central index
  public boolean checkBall0(
    int [] bst, double tlow, double thigh, float [] voxels
  ) {
    boolean eval = true;
    for (int i=0; eval && (i<cnstrxyz.length); i++) { // step thru constraint ball
      if ((0 <= bst[0]+cnstrx[i]) && (bst[0]+cnstrx[i] < mx)) { // make sure in bounds
        if ((0 <= bst[1]+cnstry[i]) && (bst[1]+cnstry[i] < my)) { // make sure in bounds
          if ((0 <= bst[2]+cnstrz[i]) && (bst[2]+cnstrz[i] < mz)) { // make sure in bounds
            if (! ((tlow <= voxels[bst[3]+cnstrxyz[i]]) && // check
                   (voxels[bst[3]+cnstrxyz[i]] <= thigh))
                 ) {
              eval = false;
            } // do check constrained algorithm
          } // z in bounds
        } // y in bounds
      } // x in bounds
    } // end loop through constraint ball
    return eval;
  } // end checkBall0

//=================================================================================
  // check first/central index
  public boolean checkBall0(
    int [] bst, double tlow, double thigh, double [] voxels
  ) {
    boolean eval = true;
    for (int i=0; eval && (i<cnstrxyz.length); i++) { // step thru constraint ball
      if ((0 <= bst[0]+cnstrx[i]) && (bst[0]+cnstrx[i] < mx)) { // make sure in bounds
        if ((0 <= bst[1]+cnstry[i]) && (bst[1]+cnstry[i] < my)) { // make sure in bounds
          if ((0 <= bst[2]+cnstrz[i]) && (bst[2]+cnstrz[i] < mz)) { // make sure in bounds
            if (! ((tlow <= voxels[bst[3]+cnstrxyz[i]]) && // check
                   (voxels[bst[3]+cnstrxyz[i]] <= thigh))
                 ) {
              eval = false;
            } // do check constrained algorithm
          } // z in bounds
        } // y in bounds
      } // x in bounds
    } // end loop through constraint ball
    return eval;
  } // end checkBall0

//=================================================================================
  
  public boolean checkBall(
    int [] bst, boolean [] mask
  ) {
    boolean eval = true;
    int neighl = bst[4];
    // Tests only the voxels added by the step numbered bst[4], which pcnstr* holds for each
    // neighbour. The result is only meaningful if the parent's full or incremental ball already
    // passed.
    for (int i=0; eval && (i<pcnstrxyz[neighl].length); i++) { // step thru constraint ball
      if ((0 <= bst[0]+pcnstrx[neighl][i]) && (bst[0]+pcnstrx[neighl][i] < mx)) { // make sure in bounds
        if ((0 <= bst[1]+pcnstry[neighl][i]) && (bst[1]+pcnstry[neighl][i] < my)) { // make sure in bounds
          if ((0 <= bst[2]+pcnstrz[neighl][i]) && (bst[2]+pcnstrz[neighl][i] < mz)) { // make sure in bounds
            if (! mask[bst[3]+pcnstrxyz[neighl][i]]) { // check
              eval = false;
            } // do check constrained algorithm
          } // z in bounds
        } // y in bounds
      } // x in bounds
    } // end loop through constraint ball
    return eval;
  } // end checkBall

//=================================================================================
  
  public boolean checkBall(
    int [] bst, byte [] mask
  ) {
    boolean eval = true;
    int neighl = bst[4];
    for (int i=0; eval && (i<pcnstrxyz[neighl].length); i++) { // step thru constraint ball
      if ((0 <= bst[0]+pcnstrx[neighl][i]) && (bst[0]+pcnstrx[neighl][i] < mx)) { // make sure in bounds
        if ((0 <= bst[1]+pcnstry[neighl][i]) && (bst[1]+pcnstry[neighl][i] < my)) { // make sure in bounds
          if ((0 <= bst[2]+pcnstrz[neighl][i]) && (bst[2]+pcnstrz[neighl][i] < mz)) { // make sure in bounds
            if (mask[bst[3]+pcnstrxyz[neighl][i]] == 0) { // check
              eval = false;
            } // do check constrained algorithm
          } // z in bounds
        } // y in bounds
      } // x in bounds
    } // end loop through constraint ball
    return eval;
  } // end checkBall

//=================================================================================
  
  public boolean checkBall(
    int [] bst, int tlow, int thigh, int [] voxels
  ) {
    boolean eval = true;
    int neighl = bst[4];
    for (int i=0; eval && (i<pcnstrxyz[neighl].length); i++) { // step thru constraint ball
      if ((0 <= bst[0]+pcnstrx[neighl][i]) && (bst[0]+pcnstrx[neighl][i] < mx)) { // make sure in bounds
        if ((0 <= bst[1]+pcnstry[neighl][i]) && (bst[1]+pcnstry[neighl][i] < my)) { // make sure in bounds
          if ((0 <= bst[2]+pcnstrz[neighl][i]) && (bst[2]+pcnstrz[neighl][i] < mz)) { // make sure in bounds
            if (! ((tlow <= voxels[bst[3]+pcnstrxyz[neighl][i]]) && // check
                   (voxels[bst[3]+pcnstrxyz[neighl][i]] <= thigh))
                 ) {
              eval = false;
            } // do check constrained algorithm
          } // z in bounds
        } // y in bounds
      } // x in bounds
    } // end loop through constraint ball
    return eval;
  } // end checkBall

//=================================================================================
  
  public boolean checkBall(
    int [] bst, double tlow, double thigh, float [] voxels
  ) {
    boolean eval = true;
    int neighl = bst[4];
    for (int i=0; eval && (i<pcnstrxyz[neighl].length); i++) { // step thru constraint ball
      if ((0 <= bst[0]+pcnstrx[neighl][i]) && (bst[0]+pcnstrx[neighl][i] < mx)) { // make sure in bounds
        if ((0 <= bst[1]+pcnstry[neighl][i]) && (bst[1]+pcnstry[neighl][i] < my)) { // make sure in bounds
          if ((0 <= bst[2]+pcnstrz[neighl][i]) && (bst[2]+pcnstrz[neighl][i] < mz)) { // make sure in bounds
            if (! ((tlow <= voxels[bst[3]+pcnstrxyz[neighl][i]]) && // check
                   (voxels[bst[3]+pcnstrxyz[neighl][i]] <= thigh))
                 ) {
              eval = false;
            } // do check constrained algorithm
          } // z in bounds
        } // y in bounds
      } // x in bounds
    } // end loop through constraint ball
    return eval;
  } // end checkBall

//=================================================================================
  
  public boolean checkBall(
    int [] bst, double tlow, double thigh, double [] voxels
  ) {
    boolean eval = true;
    int neighl = bst[4];
    for (int i=0; eval && (i<pcnstrxyz[neighl].length); i++) { // step thru constraint ball
      if ((0 <= bst[0]+pcnstrx[neighl][i]) && (bst[0]+pcnstrx[neighl][i] < mx)) { // make sure in bounds
        if ((0 <= bst[1]+pcnstry[neighl][i]) && (bst[1]+pcnstry[neighl][i] < my)) { // make sure in bounds
          if ((0 <= bst[2]+pcnstrz[neighl][i]) && (bst[2]+pcnstrz[neighl][i] < mz)) { // make sure in bounds
            if (! ((tlow <= voxels[bst[3]+pcnstrxyz[neighl][i]]) && // check
                   (voxels[bst[3]+pcnstrxyz[neighl][i]] <= thigh))
                 ) {
              eval = false;
            } // do check constrained algorithm
          } // z in bounds
        } // y in bounds
      } // x in bounds
    } // end loop through constraint ball
    return eval;
  } // end checkBall

//=================================================================================
  // fill central pxl and max possible update from central point
  public void fillBall0(
    int [] bst, boolean [] visited
  ) {
    // Marks the seed's whole ball, clipped to the volume, in visited. The seed voxel itself is
    // included because offset 0 is part of every ball with dd > 0.
    for (int i=0; i<cnstrxyz.length; i++) { // step thru constraint ball
      if ((0 <= bst[0]+cnstrx[i]) && (bst[0]+cnstrx[i] < mx)) { // make sure in bounds
        if ((0 <= bst[1]+cnstry[i]) && (bst[1]+cnstry[i] < my)) { // make sure in bounds
          if ((0 <= bst[2]+cnstrz[i]) && (bst[2]+cnstrz[i] < mz)) { // make sure in bounds
              visited[bst[3]+cnstrxyz[i]] = true; // update according to constraint ball
          } // z in bounds
        } // y in bounds
      } // x in bounds
    } // end loop through constraint ball
  } // end fillBall0

//=================================================================================
  
  public void fillBall(
    int [] bst, boolean [] visited
  ) {
    // Marks only the voxels added by this centre's step. Together with the parent's marks this
    // covers the full ball, as long as parents are filled as well, which the loop in conreggro3D
    // does for every centre.
    int neighl = bst[4];
    for (int i=0; i<pcnstrxyz[neighl].length; i++) { // step thru constraint ball
      if ((0 <= bst[0]+pcnstrx[neighl][i]) && (bst[0]+pcnstrx[neighl][i] < mx)) { // make sure in bounds
        if ((0 <= bst[1]+pcnstry[neighl][i]) && (bst[1]+pcnstry[neighl][i] < my)) { // make sure in bounds
          if ((0 <= bst[2]+pcnstrz[neighl][i]) && (bst[2]+pcnstrz[neighl][i] < mz)) { // make sure in bounds
              visited[bst[3]+pcnstrxyz[neighl][i]] = true; // update according to constraint ball
          } // z in bounds
        } // y in bounds
      } // x in bounds
    } // end loop through constraint ball
  } // end fillBall

//=================================================================================
  
  private void createNeighbours(int neighbours)
  {
    // Only 1, 6, 18 and 26 are accepted. The 4 and 8 of 2D are rejected here, which is why main
    // remaps them before 3D growing.
    if ((neighbours != 1) && (neighbours != 6) && (neighbours != 18) && (neighbours != 26))
      throw new IllegalArgumentException("Wrong value for 'neighbours' = "+neighbours);
    
    sx = new int [neighbours]; // arrays for deltas
    sy = new int [neighbours];
    sz = new int [neighbours];
    sxyz = new int [neighbours]; // offset needed in loop
    sneigh = new int [3][3][3]; // for reverse indeces
    
    // With a single neighbour, all deltas and offsets stay 0. Growing then only revisits the
    // current voxel, so a region never grows past its seed.
    if (neighbours == 1) return; // just the center neighbour
    
    int cnt = 0; // counter
    for (int zz = -1; zz <= 1; zz++) { // grab coordinates within distance
      for (int yy = -1; yy <= 1; yy++) {
        for (int xx = -1; xx <= 1; xx++) {
          // Sum of absolute deltas: 1 for the 6 face neighbours, 2 for the 12 edge neighbours and
          // 3 for the 8 corner neighbours. So 18 neighbours = faces + edges, and 26 adds the
          // corners. cnt never exceeds the array length for the accepted values.
          int dd = Math.abs(xx) + Math.abs(yy) + Math.abs(zz); // arithmetic ("blocky") distance
          if ( 
               ((dd == 1) || // always include the six direct neighbours
               ((dd == 2) && (neighbours >= 12)) || // 12 plus edge neighbours
               ((dd == 3) && (neighbours >= 26)) )  // + corner neighbours
             ) {
            sx[cnt] = xx; // include the point
            sy[cnt] = yy;
            sz[cnt] = zz;
            // Reverse lookup from a step (dx, dy, dz), shifted by +1 into 0..2, to its neighbour
            // number. Unused steps and the centre keep 0.
            sneigh[zz+1][yy+1][xx+1] = cnt;
            cnt++;
          } // distance check
        } // xx loop
      } // yy loop
    } // zz loop
    
    //---- make offset to be used in loop -----
    for (int i=0; i<sxyz.length; i++) {
      // Flat index offset of each step, in x-fastest layout. Example with mx = 100, my = 50: step
      // (1, -1, 0) gives 1 - 100 = -99, and step (0, 0, 1) gives 5000. The offset alone can wrap
      // to the next row or slice, so callers also check the x, y and z coordinates before using
      // it.
      sxyz[i] = sx[i] + sy[i]*mx + sz[i]*(mx*my);
    }
    
  } // end "createNeighbours()"
  
//=================================================================================

  public void createBallMask(double dd) {
    // find odd window size large enough to contain given diameter
    int d = 2 * (int) Math.ceil(dd / 2.0) + 1;
    
    // get ball at center of this window
    int dPad = d+2;
    // Sized d³, which is enough because every accepted offset has each coordinate within
    // ±ceil(dd/2). For dd = 5 that is ±2 inside a 7-wide window, so c can never exceed d*d*d even
    // though the loops run from -d to d.
    int [] px = new int [d*d*d];
    int [] py = new int [d*d*d];
    int [] pz = new int [d*d*d];
    int [] pxyz = new int [d*d*d];
    // The ball is stored in a window padded by one voxel on each side and centred at dPad/2. An
    // offset shifted by a neighbour step of ±1 therefore still lands inside the window. For dd =
    // 5: dPad = 9, the centre is 4, and shifted coordinates reach at most ±3, which maps to 1..7.
    boolean [] ball = new boolean [dPad*dPad*dPad];
    int c = 0;
    for (int zc = -d; zc <= d; zc++) {
      for (int yc = -d; yc <= d; yc++) {
        for (int xc = -d; xc <= d; xc++) {
          if (Math.pow(xc,2.0) + Math.pow(yc,2.0) + Math.pow(zc,2.0) 
                <= Math.pow(dd/2.0,2.0)) {
            px[c] = xc;
            py[c] = yc;
            pz[c] = zc;
            // The flat offset uses this instance's mx and my. The ball is therefore only valid for
            // volumes of the size given to the constructor.
            pxyz[c] = xc + yc*mx + zc*(mx*my);
            ball[xc+dPad/2 + (yc+dPad/2)*dPad + (zc+dPad/2)*dPad*dPad] = true;
            c++;
          } // distance test
        } // xc loop
      } // yc loop
    } // zc loop
    
    cnstrx = new int [c];
    cnstry = new int [c];
    cnstrz = new int [c];
    cnstrxyz = new int [c];
    System.arraycopy(px, 0, cnstrx, 0, c); // copy over points
    System.arraycopy(py, 0, cnstry, 0, c); // copy over points
    System.arraycopy(pz, 0, cnstrz, 0, c); // copy over points
    System.arraycopy(pxyz, 0, cnstrxyz, 0, c); // copy over points
    
    //---- for each potential center, do shifted ball -----

    boolean shifted;
    // Indexed by the neighbour number l, the same number sneigh gives for a step. checkBall and
    // fillBall rely on bst[4] holding that number.
    pcnstrx = new int [neighbours][];
    pcnstry = new int [neighbours][];
    pcnstrz = new int [neighbours][];
    pcnstrxyz = new int [neighbours][];
    for (int l=0; l<neighbours; l++) { // loop through possible neighbours
      int np = 0; // number of points in shifted ball only
      px = new int [c];
      py = new int [c];
      pz = new int [c];
      pxyz = new int [c];
      for (int k=0; k<c; k++) { // loop through ball
        // Offset k is taken relative to the new centre, so k + s[l] is the same voxel relative to
        // the old centre. A false value means the voxel lies in the new ball but not in the old
        // one, and only those voxels need testing after a step.
        shifted = ball[cnstrx[k]+sx[l]+dPad/2 + (cnstry[k]+sy[l]+dPad/2)*dPad + (cnstrz[k]+sz[l]+dPad/2)*dPad*dPad];
        // For a ±1 step with dd = 5, this keeps only the cap of the ball on the side of the step.
        // The face neighbour keeps far fewer than the 81 points of the full ball.
        if (! shifted) { // in shifted ball and not in original
          px[np] = cnstrx[k]; // so store
          py[np] = cnstry[k];
          pz[np] = cnstrz[k];
          pxyz[np] = cnstrxyz[k];
          np++;
        } // if shifted
      } // k loop
      pcnstrx[l] = new int [np];
      pcnstry[l] = new int [np];
      pcnstrz[l] = new int [np];
      pcnstrxyz[l] = new int [np];
      System.arraycopy(px, 0, pcnstrx[l], 0, np); // copy over points
      System.arraycopy(py, 0, pcnstry[l], 0, np); // copy over points
      System.arraycopy(pz, 0, pcnstrz[l], 0, np); // copy over points
      System.arraycopy(pxyz, 0, pcnstrxyz[l], 0, np); // copy over points
    } // l loop through neighbours
    
  } // end "createBallMask"
  
//=================================================================================
  
} // end xnn5RegGrow3D class
