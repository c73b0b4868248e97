/*
 * Computes the Euclidean distance transform of a 3-D boolean mask, stored either as one flat array
 * or as one array per slice, with a separate spacing for each axis. Each true voxel gets its
 * distance to the nearest false voxel, and false voxels get zero. The work runs as three separable
 * passes. phaseSaitoX scans each row forward and back to get squared 1-D distances. phaseSaitoY
 * and phaseSaitoZ then take, for each column, the lower envelope of parabolas built from the
 * previous pass, and a final square root turns squared distances into distances. The instance
 * methods keep the dimensions, spacings, mask and result in fields, and can split each pass over
 * threads that claim slices or planes from a shared flag array, joining every thread before the
 * next pass reads its input.
 */
package xjava.morph;

import java.awt.Color;
import java.util.Arrays;
import java.util.Calendar;

import xjava.display.xDisplay;
import xjava.environment.xEnv;
import xjava.file.xImageVolIO;
import xjava.file.xTextFileReader;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xArgs;
import xjava.utilities.xInputArgs;
import xjava.utilities.xTimer;

/**
 * Holds one transform job: grid size, per-axis spacing, input mask and, after calcDist, the
 * distances. Voxel (x, y, z) sits at index x + y*mx + z*mx*my in both origin and result.
 */
public class xEucDistTransDxyz {

   /**
    * Grid extents along x, y and z. The loops run over mx*my*mz entries of arrays sized by
    * origin.length, so the two must agree.
    */
   public int mx, my, mz;
   /**
    * Physical spacing per axis; the x pass steps by dx, and the envelope passes place row j at
    * dy*j and slice k at dz*k.
    */
   public double dx, dy, dz; // lengths in different directions
   /**
    * Input mask: true marks voxels whose distance is wanted, false marks the zero-distance set
    * that distances are measured to.
    */
   public boolean[] origin;
   /**
    * Distances, not squared, once a calcDist variant has run; null before that.
    */
   public double[] result;

	/**
	 * Runs in one of two modes. With -d it loads a numbered test mask from a text file and prints
	 * the distances. Otherwise it parses the full option set, reads a mask volume, transforms it
	 * and optionally writes and displays the result.
	 */
	public static void main(String[] argv) {

      // command line arguments
      boolean debug = false;

      if (xInputArgs.getParam(argv,"-d") != null) {
         debug = true;
      }

      String HOME = xEnv.getEnv("HOME");

      if (debug) {
         // In debug mode -w selects the test mask by its position in maskNames, not a voxel size.
         String maskPath = HOME + "xjava/morph/Develop/";
         String[] maskNames = {"xMsk00.txt", "xMsk01.txt", "xMsk02.txt", "xMsk03.txt",
                                 "xMsk04.txt", "xMsk05.txt", "xMsk06.txt", "xMsk07.txt", "xMsk08.txt",
                                 "xMskAA.txt", "xMskCa.txt", "xMskCb.txt", "xMskWa.txt", "xMskWb.txt",
                                 "xMskSa.txt", "xMskSb.txt", "xMskLa.txt", "xMskLb.txt", "xMskKa.txt",
                                 "xMskFa.txt", "xMskRa.txt", "xMskVa.txt", "xMskVb.txt",
                                 "xMskS1.txt", "xMskS2.txt", "xMskS3.txt", "xMskSs.txt", "xMsk09.txt"};

         int maskInd = 0;
         if (xInputArgs.getParam(argv,"-w") != null) {
            maskInd = Integer.parseInt(xInputArgs.getParam(argv,"-w"));
         }

         // An index at or past the end of the list exits before any work.
         if (maskInd >= maskNames.length) {
            System.exit(0);
         }

         // The reader's result gives the dimensions in its first three elements and the mask in
         // the fourth.
         Object[] OMD = xTextFileReader.readMask(maskPath + maskNames[maskInd]);
         int mx = (((Integer)(OMD[0])).intValue());
         int my = (((Integer)(OMD[1])).intValue());
         int mz = (((Integer)(OMD[2])).intValue());
         // Test masks use spacing 10 on all axes, so printed distances are ten times voxel steps:
         // a voxel three steps along x from the nearest false voxel prints 30.00.
         double dtox = 10.0;
         double dtoy = 10.0;
         double dtoz = 10.0;
         boolean[] mask = (boolean[])(OMD[3]);

         xEucDistTransDxyz EDT = new xEucDistTransDxyz(mx,my,mz,dtox,dtoy,dtoz,mask);
         // Debug runs always take the threaded path with four threads.
         EDT.calcDist(4);
         EDT.printMsk();
      }
      else {
         // read image or volume of images
         String INpath = HOME + "../Images/Cryo/c6_170106FIBntACME03N4feinWz0.5M6_0.5_6min15kx/4segmentation/";

         String OUTpath = null;

         int[] thresh = {1, 255};

         int lmin = thresh[0];
         int lmax = thresh[1];
         // The default thread count is the number of processors the runtime reports.
         int nPar = Runtime.getRuntime().availableProcessors();
         double[] voxel = null;

         boolean RGB     = false;
         boolean DISPLAY = false;
         boolean verbose = false;

         if (argv.length == 0) {
            argv = new String[]{"-u"};
         }

         String desc = "Euclidean distance transform in linear time using the Saito and Toriwaki algorithm" +
                       " with the Meijster/Roerdnik/Hesselink's optimization";
         Object[] args = xArgs.getArgs(argv,"xjava.morph.xEucDistTransDxyz", desc,
            new xArgs().put("-d",'b',"Debug mode?  (Default: " + debug + ")")
                       .put("-f < file>",'s',"Image file or image directory containing pore images for"
                           + " 3D evaluation.  (Default: " + INpath + ")")
                       .put("-o < file>",'s',"Directory for output.  (Default: " + OUTpath + ")")
                       .put("-t  <lthres hthres>",'i',"Lower and upper threshold for matter.  (Default:"
                           + " '" + thresh[0] + ", " + thresh[1] + "')",0)
                       .put("-p <#process>",'i',"Number of parallel processes used.  (Default: " + nPar + ")")
                       .put("-w  <dx dy [dz]>",'d',"Voxel size.  Default: " + voxel,0)
                       .put("-r",'b',"RGB instead of gray level images?  (Default: '" + RGB + "')")
                       .put("-j",'b',"Display images?  (Default: '" + DISPLAY + "')")
                       .put("-v",'b',"Verbose?  (Default: '" + verbose + "')")
         );

         // Reading starts at index 1, and each later slot follows the order of the put calls from
         // -f onwards; adding or reordering a put needs the same change here.
         int index = 1;
         if (args[index++] != null) {
            INpath = (String)args[index-1];
         }

         if (args[index++] != null) {
            OUTpath = (String)args[index-1];
         }

         if (args[index++] != null) {
            int[] threshold = (int[])args[index-1];
            // One threshold value sets the range 0 to that value, and two values set both ends, so
            // "-t 128" gives lmin 0 and lmax 128.
            if (threshold.length > 1) {
               lmin = threshold[0];
               lmax = threshold[1];
            }
            else {
               lmin = 0;
               lmax = threshold[0];
            }
         }

         if (args[index++] != null) {
            nPar = (int)(Integer)(args[index-1]);
         }        
         // Values below one are raised to one, which sends calcDist down its single-threaded path.
         if (nPar < 1) {
            nPar = 1;
         }

         if (args[index++] != null) {
            voxel = (double[])(args[index-1]);
         }

         // These options take no value; their presence flips each false default to true.
         if (args[index++] != null) {
            RGB = !RGB;
         }

         if (args[index++] != null) {
            DISPLAY = !DISPLAY;
         }

         if (args[index++] != null) {
            verbose = !verbose;
         }

         long time = System.currentTimeMillis();
         
         if (verbose) {
            System.out.println("Start at "
                          + Calendar.getInstance().getTime());
            System.out.println("read mask volume");
         }

         boolean[] mask;
         double dtox = 1.0;
         double dtoy = 1.0;
         double dtoz = 1.0;
         // The lower and upper thresholds go to the volume reader, which builds the boolean mask.
         Object[] maskObj = xImageVolIO.readMskVol(INpath, lmin, lmax);
         int mx = (((Integer)(maskObj[0])).intValue());
         int my = (((Integer)(maskObj[1])).intValue());
         int mz = (((Integer)(maskObj[2])).intValue());
         mask  = (boolean[])(maskObj[3]);
         // When the reader returns more than six elements, elements six to eight supply the
         // spacing; otherwise each axis stays at 1.0.
         if (maskObj.length > 6) {
            dtox = (((Double)(maskObj[6])).doubleValue());
            dtoy = (((Double)(maskObj[7])).doubleValue());
            dtoz = (((Double)(maskObj[8])).doubleValue());
         }

         // The -w option overrides that spacing. One value applies to all axes, two set x and y
         // with z taken from the first, and three set each axis, so "-w 2 3" gives 2, 3, 2.
         if (voxel != null && voxel.length >= 1) {
            dtox = voxel[0];
            dtoy = voxel[0];
            dtoz = voxel[0];
            if (voxel.length >= 2) {
               dtoy = voxel[1];
               if (voxel.length >= 3) {
                   dtoz = voxel[2];
               }
            }
         }

         if (verbose) {
            System.out.println("mx, my, mz: " + mx + ", " + my + ", " + mz);
            System.out.println("dx, dy, dz: " + dtox + ", " + dtoy + ", " + dtoz);
         }

         // display
         if (DISPLAY) {
            xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, mask);
         }

         if (verbose) {
            System.out.println("calculate Euclidian distance transform");
         }

         // calcDist only reads the mask and writes a new result array.
         xEucDistTransDxyz EDT = new xEucDistTransDxyz(mx,my,mz,dtox,dtoy,dtoz,mask);
         EDT.calcDist(nPar);
         double dist[] = EDT.result;

         // store images
         if (OUTpath != null) {
            // RGB output maps distances to a colour ramp; gray output writes the raw distances as
            // 32-bit values.
            if (RGB) {
               if (verbose) {
                  System.out.println("store RGB images");
               }
               dist2RGBimag(OUTpath, "xDst", mx, my, mz, dist);
            }
            else { // store as gray value images
               // A single slice is written as one image from the first mx*my values; a stack is
               // written as a volume together with its spacing.
               if (mz == 1) {
                  if (verbose) {
                     System.out.println("store gray level image to " + OUTpath);
                  }
                  double[] IMA = new double[mx*my];
                  System.arraycopy(dist, 0, IMA, 0, mx*my);
                  xImageVolIO.writeIma32(OUTpath, IMA, mx, my);
               }
               else {
                  if (verbose) {
                     System.out.println("store gray level image volume to " + OUTpath);
                  }
                  xImageVolIO.writeVol32(OUTpath, "xDst", dist,
                                     new int[]{mx,my,mz}, 
                                     new double[]{dtox,dtoy,dtoz});
               }
            }
         } 

         // display
         if (DISPLAY) {
            xDisplay.dispGrayRGBvol(mx, my, mz, dist, 1024, 1024, 2, "dictance map volume", true, true);
         } 

         if (verbose) {
            System.out.println("total processing time: "
                          + xTimer.calcDHMS(System.currentTimeMillis() - time));
         }
      }
   } //main

   /**
    * Prints result slice by slice as a table, with x indices above and below and y%10 at both row
    * ends. Each cell is five characters wide, matching the "  %02d " headers and the dashes, and
    * zero distances print as blanks. result must be filled by a calcDist variant first.
    */
   public void printMsk() {
      System.out.println();
      System.out.println("mx = " + mx);
      System.out.println("my = " + my);
      System.out.println("mz = " + mz);
      System.out.println();
      for (int z = 0; z < mz; z++) {
         System.out.println(z + ":");
         System.out.print("  ");
         for (int x = 0; x < mx; x++) {
                  xFormat.printf("  %02d ", new xParam().put((int)x));
         }
         System.out.println();
         System.out.print("  ");
         for (int x = 0; x < mx; x++) {
            System.out.print("-----");
         }
         System.out.println();
         // Slice stride; the cell index uses the same x + y*mx + z*mx*my layout as origin.
         int mxy = mx * my;
         for (int y = 0; y < my; y++) {
            System.out.print(y%10 + "|");
            for (int x = 0; x < mx; x++) {
               String s;
               int index = x + y * mx + z * mxy;
               if (this.result[index] > 0) {
                  s = xFormat.sprintf("%5.2f", new xParam().put((double)this.result[index]));
                  System.out.print(s);
               }
               else {
                  System.out.print("     ");
               }
            }
            System.out.println("|" + y%10 );
         }
         System.out.print("  ");
         for (int x = 0; x < mx; x++) {
            System.out.print("-----");
         }
         System.out.println();
         System.out.print("  ");
         for (int x = 0; x < mx; x++) {
                  xFormat.printf("  %02d ", new xParam().put((int)x));
         }
         System.out.println();
      }
      System.out.println();
   }

   /**
    * Stores the arguments as given. A null origin only prints a message, construction completes,
    * and the first calcDist call then throws on origin.length.
    */
   public xEucDistTransDxyz(int mx, int my, int mz, double dx, double dy, double dz, boolean[] origin) {
      this.mx     = mx;
      this.my     = my;
      this.mz     = mz;
      this.dx     = dx;
      this.dy     = dy;
      this.dz     = dz;
      this.origin = origin;
      if (origin == null) {
         System.out.println("error in xEucDistTransDxyz: 'origin' is null");   
      }
   }
   // Euclidian distance transform with anisotropic lengths
   public static double[] calcDist(int mx, int my, int mz, double dx, double dy, double dz, boolean[] origin, int nPar) {
      // Builds an instance, runs it with the given thread count and hands back its distance array.
      xEucDistTransDxyz EDT = new xEucDistTransDxyz(mx,my,mz,dx,dy,dz,origin);
      EDT.calcDist(nPar);
      return EDT.result;
   }
   /**
    * Runs the three static passes in order, because each reads the squared distances the previous
    * one produced. Z is skipped for a single slice, where its envelope would only copy values
    * back. Each squared value is then replaced by its root in place; a mask with no false voxel
    * leaves every value at +INF.
    */
   public void calcDist() {
         result = phaseSaitoX(mx, my, mz, dx, origin);
         result = phaseSaitoY(mx, my, mz, dy, result);
         if (mz > 1) {
            result = phaseSaitoZ(mx, my, mz, dz, result);
         }
         for (int s = 0; s < mx * my * mz; s++) {
            result[s] = Math.sqrt(result[s]);
         }
         return;
   }
   /**
    * Each phase starts nPar threads that share one output array and one claim array, then joins
    * them all before the next phase reads that output. X and Y threads claim whole z-slices and Z
    * threads claim y-planes, so every claimed unit writes its own part of the output.
    */
   public void calcDist(int nPar) {
      if (nPar == 1) {
         this.calcDist();
         return;
      }

      // Threaded along x-direction
      double[] sdtX;
      // Each phase gets a fresh output array, because the Y and Z passes read the previous array
      // while writing and cannot work in place.
      sdtX = new double[origin.length];
      // One flag per z-slice; a thread sets a flag when it takes that slice and stops once none is
      // left.
      boolean[] izCalc = new boolean[mz];
      PhaseSaitoXThread[] PhaseSaitoXparThreads;
      PhaseSaitoXparThreads = new PhaseSaitoXThread[nPar];
      for (int i = 0; i<nPar; i++) {
         PhaseSaitoXparThreads[i] = new PhaseSaitoXThread(mx, my, mz, dx, origin,sdtX,izCalc);
         PhaseSaitoXparThreads[i].start();
      }                                               // you now have nPar threads up and running
      try {
         for (int i = 0; i < nPar; i++) {             // wait for all  nPar threads to finish
            PhaseSaitoXparThreads[i].join();
         }
      } catch (InterruptedException e) {
      }

      // Threaded along y-direction
      double[] sdtXY;
      sdtXY = new double[sdtX.length];
      // The Y phase also works per z-slice, so its claim array has mz entries.
      boolean[] iyCalc = new boolean[mz];
      PhaseSaitoYThread[] PhaseSaitoYparThreads;
      PhaseSaitoYparThreads = new PhaseSaitoYThread[nPar];
      for (int i = 0; i < nPar; i++) {
         PhaseSaitoYparThreads[i] = new PhaseSaitoYThread(mx, my, mz, dy, sdtX, sdtXY, iyCalc);
         PhaseSaitoYparThreads[i].start();
      }  // you now have nPar threads up and running
      try {
         for (int i = 0; i < nPar; i++) { // wait for all  nPar threads to finish
            PhaseSaitoYparThreads[i].join();
         }
      } catch (InterruptedException e) {
      }
      PhaseSaitoYThread[] PhaseSaitoYparThreads_last;
      PhaseSaitoYparThreads_last = null;

      // Threaded along z-direction
      double[] sdtXYZ;
      if (mz > 1) {
         sdtXYZ = new double[sdtXY.length];
         // The Z phase needs whole z-columns, so work is split by y-plane instead and the claim
         // array has my entries.
         boolean[] izCalcZ = new boolean[my];
         PhaseSaitoZThread[] PhaseSaitoZparThreads;
         PhaseSaitoZparThreads = new PhaseSaitoZThread[nPar];
         for (int i = 0; i < nPar; i++) {
            PhaseSaitoZparThreads[i] = new PhaseSaitoZThread(mx, my, mz, dz, sdtXY, sdtXYZ, izCalcZ);
            PhaseSaitoZparThreads[i].start();
         } // you now have nPar threads up and running
         try {
            for (int i = 0; i < nPar; i++) { // wait for all  nPar threads to finish
               PhaseSaitoZparThreads[i].join();
            }
         } catch (InterruptedException e) {
         }
         PhaseSaitoZThread[] PhaseSaitoZparThreads_last;
         PhaseSaitoZparThreads_last = null;
         // result points at the last phase's array, which the loop below turns into distances in
         // place.
         result = sdtXYZ;
      } else {
         result = sdtXY;
      }

      for (int s = 0; s < mx * my * mz; s++) {
         result[s] = Math.sqrt(result[s]);
      }

      return;
   }

   /**
    * Runs the transform, pairs each distance with its flat index and sorts by distance ascending.
    * Arrays.sort on objects is stable, so equal distances keep their index order. Returns
    * {double[] sorted distances, int[] original indices}; result itself stays in voxel order.
    */
   public Object[] calcDistSort(int nPar) {
      this.calcDist(nPar);

      xSort[] xsort = new xSort[result.length];
      for (int s = 0; s < mx * my * mz; s++) {
         xsort[s] = new xSort(result[s], s);
      }
      Arrays.sort(xsort);
      double[] rdata = new double[result.length];
      int[] index = new int[result.length];
      for (int s = 0; s < mx * my * mz; s++) {
         rdata[s] = xsort[s].val;
         index[s] = xsort[s].ind;
      }
      return new Object[]{rdata, index};
   }
   /**
    * Same as the threaded variant, but the transform runs on the calling thread.
    */
   public Object[] calcDistSort() {
      this.calcDist();

      xSort[] xsort = new xSort[result.length];
      for (int s = 0; s < mx * my * mz; s++) {
         xsort[s] = new xSort(result[s], s);
      }
      Arrays.sort(xsort);
      double[] rdata = new double[result.length];
      int[] index = new int[result.length];
      for (int s = 0; s < mx * my * mz; s++) {
         rdata[s] = xsort[s].val;
         index[s] = xsort[s].ind;
      }
      return new Object[]{rdata, index};
   }

   /*
    * ////////////////////////////////////////////////////////////////
    *
    * Static core routines.
    *
    * ////////////////////////////////////////////////////////////////
    */
   public static double[] calcDist(int mx, int my, int mz, double dx, double dy, double dz, boolean[] origin) {
      double[] sdt = phaseSaitoX(mx, my, mz, dx, origin);
      sdt = phaseSaitoY(mx, my, mz, dy, sdt);
      if (mz > 1) {
         sdt = phaseSaitoZ(mx, my, mz, dz, sdt);
      }
      for (int s = 0; s < mx * my * mz; s++) {
         sdt[s] = Math.sqrt(sdt[s]);
      }
      return sdt;
   }

   /**
    * Like calcDistSort, but the root is taken while building the sort entries, so no separate
    * distance array is kept.
    */
   public static Object[] calcDistSort(int mx, int my, int mz, double dx, double dy, double dz, boolean[] origin) {
      double[] sdt = phaseSaitoX(mx, my, mz, dx, origin);
      sdt = phaseSaitoY(mx, my, mz, dy, sdt);
      if (mz > 1) {
         sdt = phaseSaitoZ(mx, my, mz, dz, sdt);
      }
      xSort[] xsort = new xSort[sdt.length];
      for (int s = 0; s < mx * my * mz; s++) {
         xsort[s] = new xSort(Math.sqrt(sdt[s]), s);
      }
      Arrays.sort(xsort);
      double[] rdata = new double[sdt.length];
      int[] index = new int[sdt.length];
      for (int i = 0; i < mx * my * mz; i++) {
         rdata[i] = xsort[i].val;
         index[i] = xsort[i].ind;
      }
      return new Object[]{rdata, index};
   }

   /**
    * For each row along x, returns the squared distance to the nearest false voxel in that row
    * alone. The forward scan adds dx per step from the last false voxel on the left, starting at
    * +INF if the row opens with true. The backward scan sets a value to its right neighbour plus
    * dx when that neighbour is smaller, and every value is then squared. With dx = 1 the row F T T
    * T F goes forward to 0 1 2 3 0, backward to 0 1 2 1 0, and squared to 0 1 4 1 0.
    */
   public static double[] phaseSaitoX(int mx, int my, int mz, double dx, boolean[] origin) {
      final double INFTY = Double.POSITIVE_INFINITY;
      double[] sdtX;
      sdtX = new double[origin.length];
      int mxy = mx * my;
      for (int z = 0; z < mz; z++) {
         for (int y = 0; y < my; y++) {
            // The first voxel of a row has no left neighbour, so it starts at 0 or +INF and the
            // loop begins at x = 1.
            if (!origin[y * mx + z * mxy]) {
               sdtX[y * mx + z * mxy] = 0.0;
            } else {
               sdtX[y * mx + z * mxy] = INFTY;
            }
            for (int x = 1; x < mx; x++) {
               if (!origin[x + y * mx + z * mxy]) {
                  sdtX[x + y * mx + z * mxy] = 0.0;
               } else {
                  // A row with no false voxel carries +INF all the way along, because sum keeps
                  // +INF.
                  sdtX[x + y * mx + z * mxy] = sum(dx, sdtX[(x - 1) + y * mx + z * mxy]);
               }
                  
            }
            // Starts at mx - 2 because the last voxel has no right neighbour; this lets a false
            // voxel to the right pull values down leftward.
            for (int x = mx - 2; x >= 0; x--) {
               if (sdtX[(x + 1) + y * mx + z * mxy] < sdtX[x + y * mx + z * mxy]) {
                  sdtX[x + y * mx + z * mxy] = sum(dx, sdtX[(x + 1) + y * mx + z * mxy]);
               }
            }
            for (int x = 0; x < mx; x++) {
               sdtX[x + y * mx + z * mxy] = mul(sdtX[x + y * mx + z * mxy], sdtX[x + y * mx + z * mxy]);
            }
         }
      }
      return sdtX;
   }

   /**
    * For each x-column of each slice, returns the minimum over rows j of (dy*(y - j))^2 plus sdtX
    * at j, which is the squared distance using both x and y. Each row acts as a parabola. The
    * forward loop builds their lower envelope in l and tl, and the backward loop reads each row's
    * value off that envelope, so each column costs time linear in my.
    */
   public static double[] phaseSaitoY(int mx, int my, int mz, double dy, double[] sdtX) {
      double[] sdtY;
      sdtY = new double[sdtX.length];
      // Per-column scratch, reused across columns because q, l[0] and tl[0] are reset at the start
      // of each column. l holds the rows whose parabolas form the lower envelope, and tl the
      // physical y (dy times the row) of the first row where each is lowest. Only tl[1] and above
      // are written later, so tl[0] stays 0.
      int[] l = new int[my];
      double[] tl = new double[my];
      int mxy = mx * my;
      for (int z = 0; z < mz; z++) {
         for (int x = 0; x < mx; x++) {
            int q = 0;
            l[0] = 0;
            tl[0] = 0.0;
            for (int j = 1; j < my; j++) {
               // A stored parabola that is higher than row j's at the start of its own segment can
               // never be lowest again, so it is dropped. q reaches -1 when every stored parabola
               // is dropped.
               while ((q >= 0) && (ff(tl[q], dy * l[q], sdtX[x + l[q] * mx + z * mxy]) > ff(tl[q], dy * j, sdtX[x + j * mx + z * mxy]))) {
                  q--;
               }
               // With every parabola dropped, row j becomes the only envelope entry and is lowest
               // from row 0; tl[0] keeps its value 0.
               if (q < 0) {
                  q = 0;
                  l[0] = j;
               } else {
                  // w is one row past the crossing of the two parabolas, in physical units; the row
                  // it falls in is the first that row j's parabola wins. If either row holds +INF,
                  // sep returns +INF, so row j is not added.
                  double w = dy + sep(dy * l[q], dy * j, sdtX[x + l[q] * mx + z * mxy], sdtX[x + j * mx + z * mxy]);
                  // A w at or past dy*my means row j would only win beyond the last row, so it is
                  // left out. With dy = 1, row 0 holding 4 against row 3 holding 0 gives sep = (9
                  // + 0 - 4) / 6 ≈ 0.83 and w ≈ 1.83, so tl = 1. At row 1, row 0's parabola gives
                  // 1 + 4 = 5 and row 3's gives 4 + 0 = 4.
                  if (w < dy * my) {
                     q++;
                     l[q] = j;
                     tl[q] = dy * Math.floor(w / dy);
                  }
               }
            }
            // Walks the column backwards so q only ever decreases, leaving each segment that starts
            // at row y or later. tl[q] is dy times a row index, so dy * y meets it exactly. q stops
            // at 0, whose segment starts at row 0.
            for (int y = my - 1; y >= 0; y--) {
               sdtY[x + y * mx + z * mxy] = Math.min(sdtX[x + y * mx + z * mxy], ff(dy * y, dy * l[q], sdtX[x + l[q] * mx + z * mxy]));
               while (q > 0 && dy * y <= tl[q]) {
                  q--;
               }
            }
         }
      }
      return sdtY;
   }

   /**
    * Uses the same envelope method as phaseSaitoY, run along each z-column with spacing dz and
    * stride mx*my on the combined x-y squared distances. Here l and tl index slices, and the
    * result takes all three axes into account.
    */
   public static double[] phaseSaitoZ(int mx, int my, int mz, double dz, double[] sdtY) {
      double[] sdtZ;
      sdtZ = new double[sdtY.length];
      int[] l = new int[mz];
      double[] tl = new double[mz];
      int mxy = mx * my;
      for (int y = 0; y < my; y++) {
         for (int x = 0; x < mx; x++) {
            int q = 0;
            l[0] = 0;
            tl[0] = 0.0;
            for (int j = 1; j < mz; j++) {
               while ((q >= 0) && (ff(tl[q], dz * l[q], sdtY[x + y * mx + l[q] * mxy]) > ff(tl[q], dz * j, sdtY[x + y * mx + j * mxy]))) {
                  q--;
               }
               if (q < 0) {
                  q = 0;
                  l[0] = j;
               } else {
                  double w = dz + sep(dz * l[q], dz * j, sdtY[x + y * mx + l[q] * mxy], sdtY[x + y * mx + j * mxy]);
                  // A slice whose parabola only wins at dz*mz or beyond lies past the last slice
                  // and is not added.
                  if (w < dz * mz) {
                     q++;
                     l[q] = j;
                     tl[q] = dz * Math.floor(w / dz);
                  }
               }
            }
            // Walks the slices backwards and steps q down once dz*z reaches a segment start, as
            // the y pass does.
            for (int z = mz - 1; z >= 0; z--) {
               sdtZ[x + y * mx + z * mxy] = Math.min(sdtY[x + y * mx + z * mxy], ff(dz * z, dz * l[q], sdtY[x + y * mx + l[q] * mxy]));
               while (q > 0 && dz * z <= tl[q]) {
                  q--;
               }
            }
         }
      }
      return sdtZ;
   }

   /******************************************************************/
   public static double[][] calcDist(int mx, int my, int mz, double dx, double dy, double dz, boolean[][] origin) {
      double[][] sdt = phaseSaitoX(mx, my, mz, dx, origin);
      sdt = phaseSaitoY(mx, my, mz, dy, sdt);
      if (mz > 1) {
         sdt = phaseSaitoZ(mx, my, mz, dz, sdt);
      }
      for (int z = 0; z < mz; z++) {
         for (int s = 0; s < mx * my; s++) {
            sdt[z][s] = Math.sqrt(sdt[z][s]);
         }
      }
      return sdt;
   }

   public static double[][] phaseSaitoX(int mx, int my, int mz, double dx, boolean[][] origin) {
      final double INFTY = Double.POSITIVE_INFINITY;
      double[][] sdtX;
      // The output takes its shape from origin, with every slice as long as slice 0.
      sdtX = new double[origin.length][origin[0].length];
      for (int z = 0; z < mz; z++) {
         for (int y = 0; y < my; y++) {
            if (!origin[z][y * mx]) {
               sdtX[z][y * mx] = 0.0;
            } else {
               sdtX[z][y * mx] = INFTY;
            }
            for (int x = 1; x < mx; x++) {
               if (!origin[z][x + y * mx]) {
                  sdtX[z][x + y * mx] = 0.0;
               } else {
                  sdtX[z][x + y * mx] = sum(dx, sdtX[z][(x - 1) + y * mx]);
               }
                  
            }
            for (int x = mx - 2; x >= 0; x--) {
               if (sdtX[z][(x + 1) + y * mx] < sdtX[z][x + y * mx]) {
                  sdtX[z][x + y * mx] = sum(dx, sdtX[z][(x + 1) + y * mx]);
               }
            }
            for (int x = 0; x < mx; x++) {
               sdtX[z][x + y * mx] = mul(sdtX[z][x + y * mx], sdtX[z][x + y * mx]);
            }
         }
      }
      return sdtX;
   }

   /**
    * Column pass along y for per-slice arrays. Each slice is handled on its own, and l and tl are
    * reset for each column as in the flat version.
    */
   public static double[][] phaseSaitoY(int mx, int my, int mz, double dy, double[][] sdtX) {
      double[][] sdtY;
      sdtY = new double[sdtX.length][sdtX[0].length];
      int[] l = new int[my];
      double[] tl = new double[my];
      for (int z = 0; z < mz; z++) {
         for (int x = 0; x < mx; x++) {
            int q = 0;
            l[0] = 0;
            tl[0] = 0.0;
            for (int j = 1; j < my; j++) {
               while ((q >= 0) && ((ff(tl[q], dy * l[q], sdtX[z][x + l[q] * mx]) > ff(tl[q], dy * j, sdtX[z][x + j * mx])))) {
                  q--;
               }
               if (q < 0) {
                  q = 0;
                  l[0] = j;
               } else {
                  double w = dy + sep(dy * l[q], dy * j, sdtX[z][x + l[q] * mx], sdtX[z][x + j * mx]);
                  if (w < dy * my) {
                     q++;
                     l[q] = j;
                     tl[q] = dy * Math.floor(w / dy);
                  }
               }
            }
            for (int y = my - 1; y >= 0; y--) {
               sdtY[z][x + y * mx] = Math.min(sdtX[z][x + y * mx], ff(dy * y, dy * l[q], sdtX[z][x + l[q] * mx]));
               while (q > 0 && dy * y <= tl[q]) {
                  q--;
               }
            }
         }
      }
      return sdtY;
   }

   /**
    * Pass along z for per-slice arrays: the column for (x, y) is gathered as sdtY[z][x + y*mx]
    * across the slices.
    */
   public static double[][] phaseSaitoZ(int mx, int my, int mz, double dz, double[][] sdtY) {
      double[][] sdtZ;
      sdtZ = new double[sdtY.length][sdtY[0].length];
      int[] l = new int[mz];
      double[] tl = new double[mz];
      int mxy = mx * my;
      for (int y = 0; y < my; y++) {
         for (int x = 0; x < mx; x++) {
            int q = 0;
            l[0] = 0;
            tl[0] = 0.0;
            for (int j = 1; j < mz; j++) {
               while ((q >= 0) && (ff(tl[q], dz * l[q], sdtY[l[q]][x + y * mx]) > ff(tl[q], dz * j, sdtY[j][x + y * mx]))) {
                  q--;
               }
               if (q < 0) {
                  q = 0;
                  l[0] = j;
               } else {
                  double w = dz + sep(dz * l[q], dz * j, sdtY[l[q]][x + y * mx], sdtY[j][x + y * mx]);
                  if (w < dz * mz) {
                     q++;
                     l[q] = j;
                     tl[q] = dz * Math.floor(w / dz);
                  }
               }
            }
            for (int z = mz - 1; z >= 0; z--) {
               sdtZ[z][x + y * mx] = Math.min(sdtY[z][x + y * mx], ff(dz * z, dz * l[q], sdtY[l[q]][x + y * mx]));
               while (q > 0 && dz * z <= tl[q]) {
                  q--;
               }
            }
         }
      }
      return sdtZ;
   }

   /**
    * Height at a1 of the parabola with apex a2 and offset b, that is (a1 - a2)^2 + b; for example
    * ff(1, 0, 4) = 5. A +INF offset gives +INF through sum, so such a parabola never beats a
    * finite one in the envelope comparison.
    */
   private static double ff(double a1, double a2, double b) {
      return sum((a1 - a2) * (a1 - a2), b);
   }

   /**
    * Physical coordinate where the parabolas with apexes a1 and a2 and offsets b1 and b2 meet.
    * sum, opp and div turn any +INF offset into a +INF result. Callers always pass a2 > a1, since
    * j lies beyond l[q].
    */
   private static double sep(double a1, double a2, double b1, double b2) {
      // ((a2*a2-a1*a1+b2-b1)/(2*(a2-a1)))
      double ans = div(sum(sum((a2 * a2 - a1 * a1), b2), opp(b1)), 2 * (a2 - a1));
      return ans;
   }

   /**
    * Adds two quantities, accounting for INFINITY.
    *
    * @param s1 - first object
    * @param s2 - second object
    */
   private static double sum(double s1, double s2) {
      // Either operand at +INF short-circuits to +INF; all other values, including -INF, use plain
      // addition.
      if ((s1 != Double.POSITIVE_INFINITY) && (s2 != Double.POSITIVE_INFINITY)) {
         return (s1 + s2);
      } else {
         return (Double.POSITIVE_INFINITY);
      }
   }

   /**
    * Multiplies two quantities, accounting for INFINITY.
    *
    * @param s1 - first object
    * @param s2 - second object
    */
   private static double mul(double s1, double s2) {
      // Squaring +INF stays +INF here; finite values multiply normally.
      if ((s1 != Double.POSITIVE_INFINITY) && (s2 != Double.POSITIVE_INFINITY)) {
         return (s1 * s2);
      } else {
         return (Double.POSITIVE_INFINITY);
      }
   }

   /**
    * Negates an object, accounting for INFINITY.
    *
    * @param s - object to be negated
    */
   private static double opp(double s) {
      // +INF comes back unchanged instead of becoming -INF, so in sep a +INF b1 makes the whole
      // numerator +INF rather than -INF.
      if (s == Double.POSITIVE_INFINITY) {
         return (Double.POSITIVE_INFINITY);
      } else {
         return (-s);
      }
   }

   /**
    * Divides two objects.
    *
    * @param o1 - first object
    * @param o2 - second object
    */
   private static double div(double o1, double o2) {
      // A zero divisor and a +INF dividend both give +INF. The zero check comes first, so 0/0 also
      // yields +INF rather than NaN.
      if (o2 == 0.0) {
         return (Double.POSITIVE_INFINITY);
      } 
      if (o1 == Double.POSITIVE_INFINITY) {
         return (Double.POSITIVE_INFINITY);
      }
      return (o1 / o2);
   }

   /**
    * ////////////////////////////////////////////////////////////////
    *
    * Extended threaded version
    *
    * ////////////////////////////////////////////////////////////////
    */

   /**
    * ////////////////////////////////////////////////////////////////
    *
    * Threaded X direction
    *
    * ////////////////////////////////////////////////////////////////
    */
   private class PhaseSaitoXThread extends Thread {

      private int mx;
      private int my;
      private int mz;
      private double dx;
      private boolean[] origin;
      private final double INFTY = Double.POSITIVE_INFINITY;
      private int mxy;
      /**
       * Output array shared by all X threads; this thread writes only the z-slices it claims.
       */
      private double[] sdtX;
      /**
       * One claim flag per z-slice, shared by all X threads; every read and write happens inside
       * the block synchronized on this array.
       */
      private boolean[] izCalc;

      public PhaseSaitoXThread(int mx, int my, int mz, double dx, boolean[] origin, double[] sdtX, boolean[] izCalc) {
         super();
         this.mx = mx;
         this.my = my;
         this.mz = mz;
         this.dx = dx;
         this.origin = origin;
         this.sdtX   = sdtX;
         this.izCalc = izCalc;
         mxy = mx * my;
      }

      /**
       * Repeatedly claims the lowest unclaimed z-slice and fills it as phaseSaitoX does, then
       * stops once every flag is set.
       */
      public void run() {
         boolean done = false;
         int z;
         while (!done) {
            // claim the next free slice; the squaring below must not run twice on one slice
            synchronized (izCalc) {
               for (z = 0; z < izCalc.length; z++) {
                  if (!izCalc[z]) {
                     break;
                  }               
               }
               if (z >= izCalc.length) {
                  done = true;
               } else {
                  izCalc[z] = true;
               }
            }
            // z holds a claimed slice only when done is still false.
            if (!done) {
               for (int y = 0; y < my; y++) {
                  if (!origin[y * mx + z * mxy]) {
                     sdtX[y * mx + z * mxy] = 0.0;
                  } else {
                     sdtX[y * mx + z * mxy] = INFTY;
                  }
                  for (int x = 1; x < mx; x++) {
                     if (!origin[x + y * mx + z * mxy]) {
                        sdtX[x + y * mx + z * mxy] = 0.0;
                     } else {
                        sdtX[x + y * mx + z * mxy] = xEucDistTransDxyz.sum(dx, sdtX[(x - 1) + y * mx + z * mxy]);
                     }
                  }
                  for (int x = mx - 2; x >= 0; x--) {
                     if (sdtX[(x + 1) + y * mx + z * mxy] < sdtX[x + y * mx + z * mxy]) {
                        sdtX[x + y * mx + z * mxy] = xEucDistTransDxyz.sum(dx, sdtX[(x + 1) + y * mx + z * mxy]);
                     }
                  }
                  for (int x = 0; x < mx; x++) {
                     sdtX[x + y * mx + z * mxy] = xEucDistTransDxyz.mul(sdtX[x + y * mx + z * mxy], sdtX[x + y * mx + z * mxy]);
                  }
               }
            }
         }
      }
   }

   /**
    * ////////////////////////////////////////////////////////////////
    *
    * Threaded Y direction
    *
    * ////////////////////////////////////////////////////////////////
    */
   private class PhaseSaitoYThread extends Thread {

      private int mx;
      private int my;
      private int mz;
      private double dy;
      /**
       * Squared x distances from the finished X phase; read only.
       */
      private double[] sdtX;
      private final double INFTY = Double.POSITIVE_INFINITY;
      private int mxy;
      /**
       * Output shared by all Y threads; each thread writes only the slices it marks.
       */
      private double[] sdtXY;
      /**
       * One claim flag per z-slice for the Y phase.
       */
      private boolean[] izCalc;

      public PhaseSaitoYThread(int mx, int my, int mz, double dy, double[] sdtX, double[] sdtXY, boolean[] izCalc) {
         super();
         this.mx     = mx;
         this.my     = my;
         this.mz     = mz;
         this.dy     = dy;
         this.sdtX   = sdtX;
         this.sdtXY  = sdtXY;
         this.izCalc = izCalc;
         mxy = mx * my;
      }

      /**
       * l and tl are scratch arrays allocated in run for each thread, because every column's
       * envelope is built in them and sharing them would mix envelopes. Each round takes the first
       * slice whose flag is clear, marks it, and runs the phaseSaitoY envelope on every x of that
       * slice.
       */
      public void run() {
         int[] l = new int[my];
         double[] tl = new double[my];
         boolean done = false;
         int z;
         while (!done) {
            for (z = 0; z < izCalc.length; z++) {
               if (!izCalc[z])
                  break;
            }
            if (z >= izCalc.length) {
               done = true;
            } else {
               izCalc[z] = true;
            }
            if (!done) {
               for (int x = 0; x < mx; x++) {
                  int q = 0;
                  l[0] = 0;
                  tl[0] = 0.0;
                  for (int j = 1; j < my; j++) {
                     while ((q >= 0) && (xEucDistTransDxyz.ff(tl[q], dy * l[q], sdtX[x + l[q] * mx + z * mxy]) > xEucDistTransDxyz.ff(tl[q], dy * j, sdtX[x + j * mx + z * mxy]))) {
                        q--;
                     }
                     if (q < 0) {
                        q = 0;
                        l[0] = j;
                     } else {
                        double w = dy + xEucDistTransDxyz.sep(dy * l[q], dy * j, sdtX[x + l[q] * mx + z * mxy], sdtX[x + j * mx + z * mxy]);
                        if (w < dy * my) {
                           q++;
                           l[q] = j;
                           tl[q] = dy * Math.floor(w / dy);
                        }
                     }
                  }
                  for (int y = my - 1; y >= 0; y--) {
                     sdtXY[x + y * mx + z * mxy] = Math.min(sdtX[x + y * mx + z * mxy], xEucDistTransDxyz.ff(dy * y, dy * l[q], sdtX[x + l[q] * mx + z * mxy]));
                     while (q > 0 && dy * y <= tl[q]) {
                        q--;
                     }
                  }
               }
            }
         }
      }
   }

   /*
    * ////////////////////////////////////////////////////////////////
    *
    * Threaded Z direction
    *
    * ////////////////////////////////////////////////////////////////
    */
   private class PhaseSaitoZThread extends Thread {

      private int mx;
      private int my;
      private int mz;
      private double dz;
      /**
       * Combined x-y squared distances from the finished Y phase; read only.
       */
      private double[] sdtXY;
      private final double INFTY = Double.POSITIVE_INFINITY;
      private int mxy;
      /**
       * Output shared by all Z threads, one y-plane per claim.
       */
      private double[] sdtXYZ;
      /**
       * One claim flag per y-plane, so this array has my entries.
       */
      private boolean[] iyCalc;

      public PhaseSaitoZThread(int mx, int my, int mz, double dz, double[] sdtXY, double[] sdtXYZ, boolean[] iyCalc) {
         super();
         this.mx     = mx;
         this.my     = my;
         this.mz     = mz;
         this.dz     = dz;
         this.sdtXY  = sdtXY;
         this.sdtXYZ = sdtXYZ;
         this.iyCalc = iyCalc;
         mxy = mx * my;
      }

      /**
       * Takes the first y-plane whose flag is clear, marks it, and for each x in that plane builds
       * the envelope along z across all slices, as phaseSaitoZ does.
       */
      public void run() {
         int[] l = new int[mz];
         double[] tl = new double[mz];
         boolean done = false;
         int y;
         while (!done) {
            for (y = 0; y < iyCalc.length; y++) {
               if (!iyCalc[y])
                  break;
            }
            if (y >= iyCalc.length) {
               done = true;
            } else {
               iyCalc[y] = true;
            }
            if (!done) {
               for (int x = 0; x < mx; x++) {
                  int q = 0;
                  l[0] = 0;
                  tl[0] = 0.0;
                  for (int j = 1; j < mz; j++) {
                     while ((q >= 0) && (xEucDistTransDxyz.ff(tl[q], dz * l[q], sdtXY[x + y * mx + l[q] * mxy]) > xEucDistTransDxyz.ff(tl[q], dz * j, sdtXY[x + y * mx + j * mxy]))) {
                        q--;
                     }
                     if (q < 0) {
                        q = 0;
                        l[0] = j;
                     } else {
                        double w = dz + xEucDistTransDxyz.sep(dz * l[q], dz * j, sdtXY[x + y * mx + l[q] * mxy], sdtXY[x + y * mx + j * mxy]);
                        if (w < dz * mz) {
                           q++;
                           l[q] = j;
                           tl[q] = dz * Math.floor(w / dz);
                        }
                     }
                  }
                  for (int z = mz - 1; z >= 0; z--) {
                     sdtXYZ[x + y * mx + z * mxy] = Math.min(sdtXY[x + y * mx + z * mxy], xEucDistTransDxyz.ff(dz * z, dz * l[q], sdtXY[x + y * mx + l[q] * mxy]));
                     while (q > 0 && dz * z <= tl[q])
                        q--;
                  }
               }
            }
         }
      }
   }

   // write RGB images
   public static void dist2RGBimag(String OUTpath, String pre, int mx, int my, int mz, double[] dist) {
      int[] rgbdist;
      rgbdist = new int[dist.length];
      // Four blocks of 256 entries: green rises over blue, blue falls under green, red rises over
      // green, and green falls under red, each changing with exponent 0.7.
      int[][] rgb = new int[1024][3];
      for (int i = 0; i < 256; i++) {
         rgb[i][0] = 0;
         rgb[i][1] = (int) (255 * Math.pow((double) i / 256.0, 0.7));
         rgb[i][2] = 255;
         rgb[256 + i][0] = 0;
         rgb[256 + i][1] = 255;
         rgb[256 + i][2] = (int) (255 * Math.pow(1. - (double) i / 256.0, 0.7));
         rgb[512 + i][0] = (int) (255 * Math.pow((double) i / 256.0, 0.7));
         rgb[512 + i][1] = 255;
         rgb[512 + i][2] = 0;
         rgb[768 + i][0] = 255;
         rgb[768 + i][1] = (int) (255 * Math.pow(1. - (double) i / 256.0, 0.7));
         rgb[768 + i][2] = 0;
      }
      // The maximum sets the scale, so only the largest distance reaches the top of the ramp.
      double maxd = dist[0];
      for (int s = 0; s < dist.length; s++) {
         maxd = Math.max(maxd, dist[s]);
      }
      for (int s = 0; s < dist.length; s++) {
         // The index is computed for every voxel, but only positive distances use it.
         int i = (int) Math.round(1023.0 * dist[s] / maxd);
         if (dist[s] > 0) {
            rgbdist[s] = new Color(rgb[i][0], rgb[i][1], rgb[i][2]).getRGB();
         } else {
            rgbdist[s] = new Color(0, 0, 0).getRGB();
         }
      }

      // The volume is written with no voxel size.
      xImageVolIO.writeVolRGB(OUTpath, pre, rgbdist, new int[]{mx, my, mz}, null);
   }
   // write RGB images
   public static void dist2RGBimag(String OUTpath, String pre, int mx, int my, int mz, double[][] dist) {
      int[][] rgbdist;
      rgbdist = new int[dist.length][dist[0].length];
      int[][] rgb = new int[1024][3];
      for (int i = 0; i < 256; i++) {
         rgb[i][0] = 0;
         rgb[i][1] = (int) (255 * Math.pow((double) i / 256.0, 0.7));
         rgb[i][2] = 255;
         rgb[256 + i][0] = 0;
         rgb[256 + i][1] = 255;
         rgb[256 + i][2] = (int) (255 * Math.pow(1. - (double) i / 256.0, 0.7));
         rgb[512 + i][0] = (int) (255 * Math.pow((double) i / 256.0, 0.7));
         rgb[512 + i][1] = 255;
         rgb[512 + i][2] = 0;
         rgb[768 + i][0] = 255;
         rgb[768 + i][1] = (int) (255 * Math.pow(1. - (double) i / 256.0, 0.7));
         rgb[768 + i][2] = 0;
      }
      double maxd = dist[0][0];
      for (int z = 0; z < dist.length; z++) {
         for (int s = 0; s < dist[z].length; s++) {
            maxd = Math.max(maxd, dist[z][s]);
         }
      }
      for (int z = 0; z < dist.length; z++) {
         for (int s = 0; s < dist[z].length; s++) {
            int i = (int) Math.round(1023.0 * dist[z][s] / maxd);
            if (dist[z][s] > 0) {
               rgbdist[z][s] = new Color(rgb[i][0], rgb[i][1], rgb[i][2]).getRGB();
            } else {
               rgbdist[z][s] = new Color(0, 0, 0).getRGB();
            }
         }
      }

      xImageVolIO.writeVolRGB(OUTpath, pre, rgbdist, new int[]{mx, my, mz}, null);
   }

   /*
    * ////////////////////////////////////////////////////////////////
    *
    * Sorter
    *
    * ////////////////////////////////////////////////////////////////
    */
   static private class xSort implements Comparable {

      /**
       * Distance value used as the sort key.
       */
      public double val;
      /**
       * Flat voxel index the value came from.
       */
      public int ind;

      public xSort(double val, int ind) {
         this.val = val;
         this.ind = ind;
      }

      /**
       * Orders by val ascending, and equal values compare as 0, so a stable sort keeps them in
       * index order.
       */
      public int compareTo(Object p) {
         xSort temp = (xSort) p;
         if (this.val > temp.val) {
            return 1;
         } else if (this.val == temp.val) {
            return 0;
         } else {
            return -1;
         }
      }
  }
}
