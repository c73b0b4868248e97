/*
 * Computes a Euclidean distance transform on a boolean voxel volume with its own spacing per axis:
 * each true voxel gets the distance to the nearest false voxel, and each false voxel gets 0. The
 * work runs in separable passes. phaseSaitoX makes squared distances along each row. phaseSaitoY
 * and then phaseSaitoZ fold in the other axes with a per-column lower envelope of parabolas, and a
 * final square root gives the distances. calcDist runs these passes either in sequence or with
 * worker threads that claim slices or rows through shared flag arrays, joining all workers of a
 * phase before the next phase starts. Infinity-aware helpers keep voxels with no false voxel
 * anywhere at +infinity, and main wires mask reading, the transform, output and display together.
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
 * Holds one volume's geometry, mask and result. calcDist fills result, and printMsk and the
 * instance calcDistSort read it afterwards, so calcDist must run first.
 */
public class xEucDistTransDxyzF32 {

  /**
   * Volume size in voxels. Voxel (x,y,z) sits at index x + y*mx + z*mx*my in origin and result, so
   * both need at least mx*my*mz entries.
   */
  public int mx, my, mz;
  
  /**
   * Voxel spacing per axis; distances come out in these units, so with dx=10 a direct neighbour
   * along x is 10 away.
   */
  public double dx, dy, dz;
  
  /**
   * Mask: true voxels receive the distance to the nearest false voxel, and false voxels receive 0.
   */
  public boolean[] origin;
  
  /**
   * Null until calcDist runs; after that it holds the Euclidean distance per voxel, or +infinity
   * when the mask has no false voxel at all.
   */
  public float[] result;
  
  // --------------------------------------------------------------------------
  // method main
  // --------------------------------------------------------------------------
  
  public static void main(String[] params) {
    
    // -d selects a debug run on a small text mask printed to the console; without it, options are
    // parsed and the mask is read as an image volume.
    final boolean debug = (xInputArgs.getParam(params, "-d") != null);
    final String env = xEnv.getEnv("HOME");
    
    if (debug) {
      
      int volNo = 0;
      String dir = new StringBuffer().append(env).append("xjava/morph/Develop/").toString();
      String[] filNames = { "xMsk00.txt", "xMsk01.txt", "xMsk02.txt", "xMsk03.txt",
                            "xMsk04.txt", "xMsk05.txt", "xMsk06.txt", "xMsk07.txt",
                            "xMsk08.txt", "xMskAA.txt", "xMskCa.txt", "xMskCb.txt",
                            "xMskWa.txt", "xMskWb.txt", "xMskSa.txt", "xMskSb.txt",
                            "xMskLa.txt", "xMskLb.txt", "xMskKa.txt", "xMskFa.txt",
                            "xMskRa.txt", "xMskVa.txt", "xMskVb.txt",
                            "xMskS1.txt", "xMskS2.txt", "xMskS3.txt", "xMskSs.txt"
                          }; 
      
      if (xInputArgs.getParam(params, "-w") != null)
        volNo = Integer.parseInt(xInputArgs.getParam(params, "-w"));
      // -w picks the mask file by list position; a position past the end exits without output.
      if (volNo >= filNames.length)
        System.exit(0);
      
      Object[] vol = xTextFileReader.readMask(new StringBuffer().append(dir).append(filNames[volNo]).toString());

      int mx = (Integer)vol[0], my = (Integer)vol[1], mz = (Integer)vol[2];
      
      // Spacing 10 on every axis in debug mode, so a direct neighbour prints as 10.00.
      double dx  = 10, dy  = 10, dz  = 10;
      boolean[] mask = (boolean[])vol[3];
      
      xEucDistTransDxyzF32 dist = new xEucDistTransDxyzF32(mx, my, mz, dx, dy, dz, mask);
      
      // Four threads, so the printed grid checks the threaded path rather than the sequential one.
      dist.calcDist(4);
      dist.printMsk();
    
    } else {
      
      String dir = new StringBuffer().append(env).append(
          "Bilder/Cryo/sample_c6/4segmentation/").toString();
      String outDir = null;
      int[] thres = { 1, 255 };
      int lo = thres[0], hi = thres[1];
      
      int procs = Runtime.getRuntime().availableProcessors();
      double[] voxel = null;
      boolean rgb = false, disp = false, verbose = false;
      
      if (params.length == 0)
        params = new String[] { "-u" };
      
      Object[] opts = xArgs.getArgs(params,
          "xjava.morph.xEucDistTransDxyzF32",
          "Euclidean distance transform in linear time using the Saito and Toriwaki algorithm with the Meijster/Roerdnik/Hesselink's optimization",
          new xArgs()
            .put("-d", 'b', new StringBuffer().append("Debug mode?  (Default: ").append(debug).append(")").toString())
            .put("-w <volumeNo>", 'i', "Choose volume number in debug mode")
            .put("-f < file>", 's', new StringBuffer().append("Image file or image directory containing pore images for 3D evaluation.  (Default: ").append(dir).append(")").toString())
            .put("-o < file>", 's', new StringBuffer().append("Directory for output.  (Default: ").append(outDir).append(")").toString())
            .put("-t  <lthres hthres>",'i', new StringBuffer().append("Lower and upper threshold for matter.  (Default: '").append(thres[0]).append(", ").append(thres[1]).append("')").toString(), 0)
            .put("-p <#process>", 'i', "Number of parallel processes used")
            .put("-w  <dx dy [dz]>", 'd', new StringBuffer().append("Voxel size.  Default: ").append(voxel).toString(), 0)
            .put("-r", 'b', new StringBuffer().append("RGB instead of gray level images?  (Default: '").append(rgb).append("')").toString())
            .put("-j", 'b', new StringBuffer().append("Display images?  (Default: '").append(disp).append("')").toString())
            .put("-v", 'b', new StringBuffer().append("Verbose?  (Default: '").append(verbose).append("')").toString()));
      
      // Option values are read positionally from slot 2 onward in the order the options were put
      // after -d and -w. Each k++ advances to the next slot, and k-1 names the slot just tested,
      // so reordering the put calls means reordering these reads.
      int k = 2;
      if (opts[k++] != null) dir = (String)opts[k-1];
      if (opts[k++] != null) outDir = (String)opts[k-1];
      if (opts[k++] != null) {
        int[] t = (int[])opts[k-1];
        // Two values give the range; a single value t gives 0..t, so -t 128 keeps 0..128.
        if (t.length > 1) { lo = t[0]; hi = t[1]; }
        else { lo = 0; hi = t[0]; }
      }
      if (opts[k++] != null) procs = ((Integer)opts[k-1]).intValue();
      // At least one thread; a count of 1 sends calcDist down the sequential path.
      if (procs < 1) procs = 1;
      if (opts[k++] != null) voxel = (double[])opts[k-1];
      // Each flag toggles its default, so giving -r once turns RGB output on.
      if (opts[k++] != null) rgb = !rgb;
      if (opts[k++] != null) disp = !disp;
      if (opts[k++] != null) verbose = !verbose;
      
      long t = System.currentTimeMillis();
      
      if (verbose) {
        System.out.println(new StringBuffer().append("Start at ").append(Calendar.getInstance().getTime()).toString());
        System.out.println("read mask volume");
      }
      
      // Default spacing is 1, replaced by spacing stored with the volume when present, and then by
      // -w.
      double dx  = 1, dy  = 1, dz  = 1;
      
      Object[] vol = xImageVolIO.readMskVol(dir, lo, hi);
      
      int mx = (Integer)vol[0], my = (Integer)vol[1], mz = (Integer)vol[2];
      boolean[] mask = (boolean[])vol[3];
      // Entries 6 to 8 carry the spacing when the reader supplies them.
      if (vol.length > 6) {
        dx = ((Double)vol[6]).doubleValue();
        dy = ((Double)vol[7]).doubleValue();
        dz = ((Double)vol[8]).doubleValue();
      }
      
      // One -w value sets all three spacings; with two values dz keeps dx, so -w 0.5 2 gives
      // dx=0.5, dy=2, dz=0.5.
      if (voxel != null && voxel.length >= 1) {
        dz = dy = dx = voxel[0];
        if (voxel.length >= 2) { dy = voxel[1];
          if (voxel.length >= 3)
            dz = voxel[2];
        }
      }
      
      if (verbose) {
        System.out.println(new StringBuffer().append("mx, my, mz: ").append(mx).append(", ").append(my).append(", ").append(mz).toString());
        System.out.println(new StringBuffer().append("dx, dy, dz: ").append(dx).append(", ").append(dy).append(", ").append(dz).toString());
      }
      
      if (disp)
        xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, mask);
      
      if (verbose) System.out.println("calculate Euclidian distance transform");
      xEucDistTransDxyzF32 dist = new xEucDistTransDxyzF32(mx, my, mz, dx, dy, dz, mask);
      dist.calcDist(procs);
      
      float[] dst = dist.result;
      
      // Nothing is written unless -o is given. Otherwise output is a colour volume, a single
      // 32-bit image for one slice, or a 32-bit volume carrying the spacing.
      if (outDir != null) {
        if (rgb) {
          if (verbose) System.out.println("store RGB images");
          dist2RGBimag(outDir, "xDst", mx, my, mz, dst);
        } else if (mz == 1) {
          if (verbose) System.out.println(new StringBuffer().append("store gray level image to ").append(outDir).toString());
          xImageVolIO.writeIma32(outDir, dst, mx, my);
        } else {
          if (verbose) System.out.println(new StringBuffer().append("store gray level image volume to ").append(outDir).toString());
          xImageVolIO.writeVol32(outDir, "xDst", dst, new int[] { mx, my, mz }, new double[] { dx, dy, dz });
        }
      }
      
      if (disp)
        xDisplay.dispGrayRGBvol(mx, my, mz, dst, 1024, 1024, 2, "dictance map volume", true, true);
      
      if (verbose)
        System.out.println(new StringBuffer().append("total processing time: ").append(xTimer.calcDHMS(System.currentTimeMillis() - t)).toString());
    }
  }
  
  // O--------------------------------------------------------------------------
  // P method printMsk
  // O--------------------------------------------------------------------------
  
  public void printMsk() {
    
    // Prints each z slice as a grid, five characters per cell, with two-digit x headers above and
    // below and y mod 10 at both row ends. result must already be filled by calcDist.
    System.out.println();
    System.out.println(new StringBuffer().append("mx = ").append(mx).toString());
    System.out.println(new StringBuffer().append("my = ").append(my).toString());
    System.out.println(new StringBuffer().append("mz = ").append(mz).toString());
    System.out.println();
    for (int z = 0; z < mz; z++) {
      System.out.println(new StringBuffer().append(z).append(":").toString());
      System.out.print("  ");
      for (int x = 0; x < mx; x++)
        xFormat.printf("  %02d ", new xParam().put(x));
      System.out.println();
      System.out.print("  ");
      for (int x = 0; x < mx; x++)
        System.out.print("-----");
      System.out.println();
      int S = mx*my;
      for (int y = 0; y < my; y++) {
        System.out.print(new StringBuffer().append(y%10).append("|").toString());
        for (int x = 0; x < mx; x++) {
          int i = x + y*mx + z*S;
          // Only positive distances are printed, so false voxels leave blank cells and the true
          // region stands out.
          if (result[i] > 0) {
            String s = xFormat.sprintf("%5.2f", new xParam().put(result[i]));
            System.out.print(s);
          }
          else System.out.print("     ");
        }
        System.out.println(new StringBuffer().append("|").append(y%10).toString());
      }
      System.out.print("  ");
      for (int x = 0; x < mx; x++)
        System.out.print("-----");
      System.out.println();
      System.out.print("  ");
      for (int x = 0; x < mx; x++)
        xFormat.printf("  %02d ", new xParam().put(x));
      System.out.println();
    }
    System.out.println();
  }
  
  // --------------------------------------------------------------------------
  // Konstruktor
  // --------------------------------------------------------------------------
  
  public xEucDistTransDxyzF32(int mx, int my, int mz, double dx, double dy, double dz, boolean[] origin) {
    
    // Only stores the arguments; no distance is computed until calcDist.
    this.mx = mx;
    this.my = my;
    this.mz = mz;
    this.dx = dx;
    this.dy = dy;
    this.dz = dz;
    this.origin = origin;
    
    // A null mask only prints a message, and construction still completes.
    if (origin == null)
      System.out.println("error in xEucDistTransDxyzF32: 'origin' is null");
  }
  
  // --------------------------------------------------------------------------
  // method calcDist
  // --------------------------------------------------------------------------
  
  public static float[] calcDist(int mx, int my, int mz, double dx, double dy, double dz, boolean[] origin, int threads) {
    
    // One-shot form: builds an instance, runs the threaded or sequential path, and returns just
    // the distances.
    xEucDistTransDxyzF32 dist = new xEucDistTransDxyzF32(mx, my, mz, dx, dy, dz, origin);
    dist.calcDist(threads);
    return dist.result;
  }
  
  // --------------------------------------------------------------------------
  // methodS calcDist
  // --------------------------------------------------------------------------
  
  public void calcDist() {
    
    // Each pass reads the whole output of the previous one, so the X, Y, Z order is fixed. Z is
    // skipped for a single slice, where its scan would only copy the values.
    result = phaseSaitoX(mx, my, mz, dx, origin);
    result = phaseSaitoY(mx, my, mz, dy, result);
    if (mz > 1) {
      result = phaseSaitoZ(mx, my, mz, dz, result);
    }
    // The passes work on squared distances, and the root is taken once at the end, so 400 becomes
    // 20.
    for (int i = 0; i < mx*my*mz; i++)
      result[i] = (float)Math.sqrt(result[i]);
  }
  
  /**
   * Threaded path: each phase starts the given number of workers on a fresh output array and joins
   * them all before the next phase. The join is needed because the Y pass reads whole columns of
   * sdtX and the Z pass reads whole z lines of sdtXY.
   */
  public void calcDist(int threads) {
    
    if (threads == 1) {
      calcDist();
      return;
    }
    
    float[] sdtX = new float[origin.length];
    {
      // One flag per z slice, shared by all X workers; a slice is handled by whichever worker
      // marks it first.
      boolean[] izCalc = new boolean[mz];
      PhaseSaitoXThread[] t = new PhaseSaitoXThread[threads];
      for (int i = 0; i < threads; i++) {
        t[i] = new PhaseSaitoXThread(this, mx, my, mz, dx, origin, sdtX, izCalc);
        t[i].start();
      }
      try { for (int i = 0; i < threads; i++) t[i].join(); }
      catch (InterruptedException e) { }
      t = null;
      izCalc = null;
    }
    
    float[] sdtXY = new float[sdtX.length];
    {
      // Y workers also split the work by z slice, so this flag array has mz entries.
      boolean[] iyCalc = new boolean[mz];
      PhaseSaitoYThread[] t = new PhaseSaitoYThread[threads];
      for (int i = 0; i < threads; i++) {
        t[i] = new PhaseSaitoYThread(this, mx, my, mz, dy, sdtX, sdtXY, iyCalc);
        t[i].start();
      }
      try { for (int i = 0; i < threads; i++) t[i].join(); }
      catch (InterruptedException e) { }
      t = null;
      iyCalc = null;
    }
    
    float[] sdtXYZ;
    sdtX = null;
    if (mz > 1) {
      
      sdtXYZ = new float[sdtXY.length];
      // Z workers split the work by y row, so this flag array has my entries and each worker
      // covers every x of its row.
      boolean[] izCalc = new boolean[my];
      PhaseSaitoZThread[] t = new PhaseSaitoZThread[threads];
      for (int i = 0; i < threads; i++) {
        t[i] = new PhaseSaitoZThread(this, mx, my, mz, dz, sdtXY, sdtXYZ, izCalc);
        t[i].start();
      }
      try { for (int i = 0; i < threads; i++) t[i].join(); }
      catch (InterruptedException e) { }
      t = null;
      izCalc = null;
      
      sdtXY = null;
    } else
      sdtXYZ = sdtXY;
    result = sdtXYZ;
    for (int i = 0; i < mx*my*mz; i++)
      result[i] = (float)Math.sqrt(result[i]);
  }
  
  /**
   * Runs calcDist, pairs each distance with its voxel index and sorts ascending. It returns the
   * sorted distances plus, at the same positions, the indices they came from; result {2,0,1} gives
   * {0,1,2} and {1,2,0}.
   */
  public Object[] calcDistSort(int threads) {
    
    calcDist(threads);
    
    xSort[] d = new xSort[result.length];
    for (int i = 0; i < mx*my*mz; i++)
      d[i] = new xSort(result[i], i);
    
    // Arrays.sort on objects is stable, so equal distances stay in index order.
    Arrays.sort(d);
    
    float[] dst = new float[result.length];
    int[] ids = new int[result.length];
    for (int i = 0; i < mx*my*mz; i++) {
      dst[i] = d[i].val; ids[i] = d[i].ind;
    }
    return new Object[] { dst, ids };
  }
  
  /**
   * Same as above, on the sequential path.
   */
  public Object[] calcDistSort() {
    
    calcDist();
    
    xSort[] d = new xSort[result.length];
    for (int i = 0; i < mx*my*mz; i++)
      d[i] = new xSort(result[i], i);
    
    Arrays.sort(d);
    
    float[] dst = new float[result.length];
    int[] ids = new int[result.length];
    for (int i = 0; i < mx*my*mz; i++) {
      dst[i] = d[i].val; ids[i] = d[i].ind;
    }
    return new Object[] { dst, ids };
  }
  
  // --------------------------------------------------------------------------
  // static methodS calcDist
  // --------------------------------------------------------------------------
  
  public static float[] calcDist(int mx, int my, int mz, double dx, double dy, double dz, boolean[] origin) {
    
    // Static sequential form that keeps no instance state; each intermediate array is dropped once
    // the next pass has read it.
    float[] sdtX = phaseSaitoX(mx, my, mz, dx, origin);
    float[] sdtXY = phaseSaitoY(mx, my, mz, dy, sdtX);
    sdtX = null;
    float[] sdtXYZ;
    if (mz > 1) {
      sdtXYZ = phaseSaitoZ(mx, my, mz, dz, sdtXY);
      sdtXY = null;
    } else
      sdtXYZ = sdtXY;
    for (int i = 0; i < mx*my*mz; i++)
      sdtXYZ[i] = (float)Math.sqrt(sdtXYZ[i]);
    return sdtXYZ;
  }
  
  public static Object[] calcDistSort(int mx, int my, int mz, double dx, double dy, double dz, boolean[] origin) {
    
    float[] sdtX = phaseSaitoX(mx, my, mz, dx, origin);
    float[] sdtXY = phaseSaitoY(mx, my, mz, dy, sdtX);
    sdtX = null;
    float[] sdtXYZ;
    if (mz > 1) {
      sdtXYZ = phaseSaitoZ(mx, my, mz, dz, sdtXY);
      sdtXY = null;
    } else
      sdtXYZ = sdtXY;
    
    // Here sdtXYZ keeps squared values and the root is taken while wrapping, so only dst holds
    // real distances.
    xSort[] d = new xSort[sdtXYZ.length];
    for (int i = 0; i < mx*my*mz; i++)
      d[i] = new xSort((float)Math.sqrt(sdtXYZ[i]), i);
    
    Arrays.sort(d);
    
    float[] dst = new float[sdtXYZ.length];
    int[] ids = new int[sdtXYZ.length];
    for (int i = 0; i < mx*my*mz; i++) {
      dst[i] = d[i].val; ids[i] = d[i].ind;
    }
    return new Object[] { dst, ids };
  }
  
  // --------------------------------------------------------------------------
  // method phaseSaitoX
  // --------------------------------------------------------------------------
  
  public static float[] phaseSaitoX(int mx, int my, int mz, double dx, boolean[] origin) {
    
    // Squared distance along x to the nearest false voxel in the same row, scaled by dx. A forward
    // pass carries distance from the left, a backward pass takes the right side when it is closer,
    // and a last loop squares. Row T,T,F,T with dx=1 goes forward to inf,inf,0,1, backward to
    // 2,1,0,1, and squares to 4,1,0,1.
    float[] sdtX = new float[origin.length];
    
    int mxy = mx*my;
    
    for (int z = 0; z < mz; z++)
      for (int y = 0; y < my; y++) {
        // A true voxel at the row start has no false voxel to its left yet, so it starts at
        // infinity, and sum then keeps it infinite instead of adding dx.
        if (!origin[y*mx+z*mxy])
          sdtX[y*mx+z*mxy] = 0;
        else
          sdtX[y*mx+z*mxy] = Float.POSITIVE_INFINITY;
        for (int x = 1; x < mx; x++) {
          if (!origin[x+y*mx+z*mxy])
            sdtX[x+y*mx+z*mxy] = 0;
          else
            sdtX[x+y*mx+z*mxy] = sum((float)dx, sdtX[x-1+y*mx+z*mxy]);
        }
        for (int x = mx-2; x >= 0; x--) {
          // After the forward pass a value is either 0 or its left neighbour plus dx, so a smaller
          // right neighbour means a closer false voxel on the right.
          if (sdtX[x+1+y*mx+z*mxy] < sdtX[x+y*mx+z*mxy])
            sdtX[x+y*mx+z*mxy] = sum((float)dx, sdtX[x+1+y*mx+z*mxy]);
        }
        // A row with no false voxel stays infinite here, because mul keeps infinity.
        for (int x = 0; x < mx; x++)
          sdtX[x+y*mx+z*mxy] = mul(sdtX[x+y*mx+z*mxy], sdtX[x+y*mx+z*mxy]);
      }
    
    return sdtX;
  }
  
  /**
   * Worker for the X pass: claims whole z slices from the shared flag array until none remain and
   * fills sdtX for them with the same steps as phaseSaitoX.
   */
  private static class PhaseSaitoXThread extends Thread {
    
    private final xEucDistTransDxyzF32 outer;
    
    private int mx, my, mz;
    
    private double dx;
    
    private boolean[] vv;
    
    private final float INFTY;
    
    private int mxy;
    
    private float[] sdtX;
    
    private boolean[] izCalc;
    
    public PhaseSaitoXThread(xEucDistTransDxyzF32 outer, int mx, int my, int mz, double dx, boolean[] vv, float[] sdtX, boolean[] izCalc) {
      this.outer = outer;
      INFTY = Float.POSITIVE_INFINITY;
      this.mx = mx;
      this.my = my;
      this.mz = mz;
      this.dx = dx;
      this.vv = vv;
      this.sdtX = sdtX;
      this.izCalc = izCalc;
      mxy = mx*my;
    }
    
    public void run() {

      boolean ende = false;
      while (!ende) {
        // pick the next slice not yet claimed by another thread; the squaring below must not run
        // twice on one slice
        int z = 0;
        synchronized (izCalc) {
          while (z < izCalc.length && izCalc[z]) z++;
          if (z >= izCalc.length) ende = true; else izCalc[z] = true;
        }
        if (!ende)
          for (int y = 0; y < my; y++) {
            if (!vv[y*mx+z*mxy])
              sdtX[y*mx+z*mxy] = 0;
            else
              sdtX[y*mx+z*mxy] = INFTY;
            for (int x = 1; x < mx; x++) {
              if (!vv[x+y*mx+z*mxy])
                sdtX[x+y*mx+z*mxy] = 0;
              else
                sdtX[x+y*mx+z*mxy] = sum((float)dx, sdtX[x-1+y*mx+z*mxy]);
            }
            for (int x = mx-2; x >= 0; x--) {
              if (sdtX[x+1+y*mx+z*mxy] < sdtX[x+y*mx+z*mxy])
                sdtX[x+y*mx+z*mxy] = sum((float)dx, sdtX[x+1+y*mx+z*mxy]);
            }
            for (int x = 0; x < mx; x++)
              sdtX[x+y*mx+z*mxy] = mul(sdtX[x+y*mx+z*mxy], sdtX[x+y*mx+z*mxy]);
          }
      }
    }
  }
  
  // O--------------------------------------------------------------------------
  // P method phaseSaitoY
  // O--------------------------------------------------------------------------
  
  public static float[] phaseSaitoY(int mx, int my, int mz, double dy, float[] sdtX) {
    
    // For each column (x,z), builds the lower envelope of the parabolas (dy*row - dy*s)^2 + sdtX
    // at row s. s holds the apex rows kept so far, t the physical y where each one starts to be
    // lowest, and q the index of the last one.
    float[] sdtXY = new float[sdtX.length];
    int[] s = new int[my];
    float[] t = new float[my];
    int mxy = mx*my;
    
    for (int z = 0; z < mz; z++)
      for (int x = 0; x < mx; x++) {
        int q = 0;
        s[0] = 0; t[0] = 0;
        for (int y = 1; y < my; y++) {
          // Drops envelope entries that, at their own start, lie higher than the new parabola;
          // such an entry can never be lowest again.
          while (q >= 0 && ff(t[q], (float)dy*s[q], sdtX[x+s[q]*mx+z*mxy]) > ff(t[q], (float)dy*y, sdtX[x+y*mx+z*mxy]))
            q--;
          // Every kept parabola was beaten, so the new one covers the column from 0 and t[0] stays
          // 0.
          if (q < 0) {
            q = 0;
            s[0] = y;
          } else {
            // sep gives the intersection of the two parabolas in physical units, and one spacing
            // dy is added to it; t keeps the row w falls in, the first row the new parabola wins.
            // An infinite input value makes w infinite.
            float w = (float)dy+sep((float)dy*s[q], (float)dy*y, sdtX[x+s[q]*mx+z*mxy], sdtX[x+y*mx+z*mxy]);
            // A start at or past the column end dy*my is not added. With dy=1 and apexes at rows 0
            // and 4, both 0, sep=16/8=2, w=3 and t=3. Row 4 then rules from row 3 on, while row 2
            // stays with row 0 at squared distance 4.
            if (w < dy*my) {
              q++;
              s[q] = y;
              // floor snaps the start to a row boundary in physical units: dy=2 and w=7 give 6,
              // which is row 3.
              t[q] = (float)dy*(float)Math.floor(w/dy);
            }
          }
        }
        // Walks the column backwards, moving back past every parabola whose segment starts at row y
        // or later. Taking the minimum with sdtX keeps each voxel's own row value when it is
        // smaller.
        for (int y = my-1; y >= 0; y--) {
          sdtXY[x+y*mx+z*mxy] = Math.min(sdtX[x+y*mx+z*mxy], ff((float)dy*y, (float)dy*s[q], sdtX[x+s[q]*mx+z*mxy]));
          while (q > 0 && (float)dy*y <= t[q]) q--;
        }
      }
    
    return sdtXY;
  }
  
  /**
   * Worker for the Y pass: claims z slices through the flag array and runs the column scan of
   * phaseSaitoY for every x of each slice. s and t are allocated per worker, so workers share no
   * scratch space.
   */
  private static class PhaseSaitoYThread extends Thread {
    
    private final xEucDistTransDxyzF32 outer;
    
    private int mx, my, mz;
    
    private double dy;
    
    private float[] sdtX;
    
    private final float INFTY;
    
    private int mxy;
    
    private float[] sdtXY;
    
    private  boolean[] izCalc;
    
    public PhaseSaitoYThread(xEucDistTransDxyzF32 outer, int mx, int my, int mz, double dy, float[] sdtX, float[] sdtXY, boolean[] izCalc) {
      this.outer = outer;
      INFTY = Float.POSITIVE_INFINITY;
      this.mx = mx;
      this.my = my;
      this.mz = mz;
      this.dy = dy;
      this.sdtX = sdtX;
      this.sdtXY = sdtXY;
      this.izCalc = izCalc;
      mxy = mx*my;
    }
    
    public void run() {

      int[] s = new int[my];
      float[] t = new float[my];
      boolean ende = false;
      while (!ende) {
        int z = 0;
        while (z < izCalc.length && izCalc[z]) z++;
        if (z >= izCalc.length) ende = true; else izCalc[z] = true;
        if (!ende)
          for (int x = 0; x < mx; x++) {
            int q = 0;
            s[0] = 0; t[0] = 0;
            for (int y = 1; y < my; y++) {
              while (q >= 0 && ff(t[q], (float)dy*s[q], sdtX[x+s[q]*mx+z*mxy]) > ff(t[q], (float)dy*y, sdtX[x+y*mx+z*mxy]))
                q--;
              if (q < 0) {
                q = 0;
                s[0] = y;
              } else {
                float w = (float)dy+sep((float)dy*s[q], (float)dy*y, sdtX[x+s[q]*mx+z*mxy], sdtX[x+y*mx+z*mxy]);
                if (w < dy*my) {
                  q++;
                  s[q] = y;
                  t[q] = (float)dy*(float)Math.floor(w/dy);
                }
              }
            }
            for (int y = my-1; y >= 0; y--) {
              sdtXY[x+y*mx+z*mxy] = Math.min(sdtX[x+y*mx+z*mxy], ff((float)dy*y, (float)dy*s[q], sdtX[x+s[q]*mx+z*mxy]));
              while (q > 0 && (float)dy*y <= t[q]) q--;
            }
          }
      }
    }
  }
  
  // O--------------------------------------------------------------------------
  // P method phaseSaitoZ
  // O--------------------------------------------------------------------------
  
  public static float[] phaseSaitoZ(int mx, int my, int mz, double dz, float[] sdtXY) {
    
    // Same envelope scan as phaseSaitoY, run along z for each (x,y) with dz as spacing and sdtXY
    // as apex heights.
    float[] sdtXYZ = new float[sdtXY.length];
    int[] s = new  int[mz];
    float[] t = new  float[mz];
    int mxy = mx*my;
    
    for (int y = 0; y < my; y++)
      for (int x = 0; x < mx; x++) {
        int q = 0;
        s[0] = 0; t[0] = 0;
        for (int z = 1; z < mz; z++) {
          while (q >= 0 && ff(t[q], (float)dz*s[q], sdtXY[x+y*mx+s[q]*mxy]) > ff(t[q], (float)dz*z, sdtXY[x+y*mx+z*mxy]))
            q--;
          if (q < 0) {
            q = 0;
            s[0] = z;
          } else {
            float w = (float)dz+sep((float)dz*s[q], (float)dz*z, sdtXY[x+y*mx+s[q]*mxy], sdtXY[x+y*mx+z*mxy]);
            // dz*mz bounds the line here, as dy*my does in the Y pass.
            if (w < dz*mz) {
              q++;
              s[q] = z;
              t[q] = (float)dz*(float)Math.floor(w/dz);
            }
          }
        }
        for (int z = mz-1; z >= 0; z--) {
          sdtXYZ[x+y*mx+z*mxy] = Math.min(sdtXY[x+y*mx+z*mxy], ff((float)dz*z, (float)dz*s[q], sdtXY[x+y*mx+s[q]*mxy]));
          while (q > 0 && (float)dz*z <= t[q]) q--;
        }
      }
    
    return sdtXYZ;
  }
  
  /**
   * Worker for the Z pass: claims y rows through iyCalc, which its caller sizes to my, and runs
   * the z envelope scan for every x of the row.
   */
  private static class PhaseSaitoZThread extends Thread {

    private final xEucDistTransDxyzF32 outer;
    
    private int mx, my, mz;

    private double dz;

    private float[] sdtXY;

    private final float INFTY;

    private int mxy;

    private float[] sdtXYZ;

    private boolean[] iyCalc;

    public PhaseSaitoZThread(xEucDistTransDxyzF32 outer, int mx, int my, int mz, double dz, float[] sdtXY, float[] sdtXYZ, boolean[] iyCalc) {
      this.outer = outer;
      INFTY = Float.POSITIVE_INFINITY;
      this.mx = mx;
      this.my = my;
      this.mz = mz;
      this.dz = dz;
      this.sdtXY = sdtXY;
      this.sdtXYZ = sdtXYZ;
      this.iyCalc = iyCalc;
      mxy = mx*my;
    }

    public void run() {
      
      int[] s = new int[mz];
      float[] t = new float[mz];
      boolean ende = false;
      while (!ende) {
        int y = 0;
        while (y < iyCalc.length && iyCalc[y]) y++;
        if (y >= iyCalc.length) ende = true; else iyCalc[y] = true;
        if (!ende)
          for (int x = 0; x < mx; x++) {
            int q = 0;
            s[0] = 0; t[0] = 0;
            for (int z = 1; z < mz; z++) {
              while (q >= 0 && ff(t[q], (float)dz*s[q], sdtXY[x+y*mx+s[q]*mxy]) > ff(t[q], (float)dz*z, sdtXY[x+y*mx+z*mxy]))
                q--;
              if (q < 0) {
                q = 0;
                s[0] = z;
              } else {
                float w = (float)dz+sep((float)dz*s[q], (float)dz*z, sdtXY[x+y*mx+s[q]*mxy], sdtXY[x+y*mx+z*mxy]);
                if (w < dz*mz) {
                  q++;
                  s[q] = z;
                  t[q] = (float)dz*(float)Math.floor(w/dz);
                }
              }
            }
            for (int z = mz-1; z >= 0; z--) {
              sdtXYZ[x+y*mx+z*mxy] = Math.min(sdtXY[x+y*mx+z*mxy], ff((float)dz*z, (float)dz*s[q], sdtXY[x+y*mx+s[q]*mxy]));
              while (q > 0 && (float)dz*z <= t[q]) q--;
            }
          }
      }
    }
  }
  
  // O--------------------------------------------------------------------------
  // P methodS ff, sep
  // O--------------------------------------------------------------------------
  
  private static float ff(float t, float s, float sdt) {
    // Height at position t of the parabola with apex s and base sdt; an infinite base stays
    // infinite through sum.
    return sum((t-s)*(t-s), sdt);
  }

  /**
   * Position where the parabolas with apexes s and t and bases sdts and sdtt are equal: ((t^2 -
   * s^2) + sdtt - sdts) / (2(t - s)). opp maps infinity to +infinity instead of -infinity, so an
   * infinite base on either side yields +infinity.
   */
  private static float sep(float s, float t, float sdts, float sdtt) {
    return div(sum(sum(t*t-s*s, sdtt), opp(sdts)), 2*(t-s));
  }
  
  /**
   * Adds unless either operand is +infinity, which is returned as is, so an unreachable value
   * never combines with a negative term into NaN.
   */
  private static float sum(float a, float b) {
    if (a != Float.POSITIVE_INFINITY && b != Float.POSITIVE_INFINITY)
      return a+b;
    else
      return Float.POSITIVE_INFINITY;
  }
  
  /**
   * Multiplies with +infinity absorbing; 0 times infinity, which is NaN in plain float math, gives
   * +infinity here.
   */
  private static float mul(float a, float b) {
    if (a != Float.POSITIVE_INFINITY && b != Float.POSITIVE_INFINITY)
      return a*b;
    else
      return Float.POSITIVE_INFINITY;
  }
  
  private static float opp(float a) {
    if (a == Float.POSITIVE_INFINITY)
      return Float.POSITIVE_INFINITY;
    else
      return -a;
  }
  
  /**
   * Division by zero gives +infinity, as does an infinite dividend. sep divides by 2(t-s), which
   * is zero only when both positions coincide.
   */
  private static float div(float a, float b) {
    if (b == 0)
      return Float.POSITIVE_INFINITY;
    else if (a == Float.POSITIVE_INFINITY)
      return Float.POSITIVE_INFINITY;
    else
      return a/b;
  }
  
  // --------------------------------------------------------------------------
  // method dist2RGBimag
  // --------------------------------------------------------------------------

  public static void dist2RGBimag(String dir, String name, int mx, int my, int mz, float[] dist) {
    
    int[] rgb = new int[dist.length];
    // A 1024-entry colour table made of four 256-step ramps on a 0.7 power curve: blue to cyan,
    // cyan to green, green to yellow, then yellow to red.
    int[][] lut = new int[1024][3];
    for (int i = 0; i < 256; i++) {
      lut[i][0] = 0;
      lut[i][1] = (int)(255 * Math.pow(i/256.0f, 0.7));
      lut[i][2] = 255;
      lut[256+i][0] = 0;
      lut[256+i][1] = 255;
      lut[256+i][2] = (int)(255 * Math.pow(1-i/256.0f, 0.7));
      lut[512+i][0] = (int)(255 * Math.pow(i/256.0f, 0.7));
      lut[512+i][1] = 255;
      lut[512+i][2] = 0;
      lut[768+i][0] = 255;
      lut[768+i][1] = (int)(255 * Math.pow(1-i/256.0f, 0.7));
      lut[768+i][2] = 0;
    }
    // Every distance is scaled to 0..1023 against this maximum over all voxels.
    float max = dist[0];
    for (int i = 0; i < dist.length; i++)
      max = Math.max(max, dist[i]);
    for (int i = 0; i < dist.length; i++) {
      // Half the maximum gives round(511.5)=512, pure green, and the maximum gives 1023, near red.
      int j = (int)Math.round(1023.0*dist[i]/max);
      // Zero distances, that is false voxels, are drawn black.
      if (dist[i] > 0)
        rgb[i] = (new Color(lut[j][0], lut[j][1], lut[j][2])).getRGB();
      else
        rgb[i] = (new Color(0, 0, 0)).getRGB();
    }
    // Written as an RGB volume without spacing.
    xImageVolIO.writeVolRGB(dir, name, rgb, new int[] { mx, my, mz }, null);
  }

  // --------------------------------------------------------------------------
  // class xSort
  // --------------------------------------------------------------------------

  private static class xSort implements Comparable {
            
    /**
     * Distance value, used as the sort key.
     */
    public float val;
    
    /**
     * Voxel index the value came from.
     */
    public int ind;
    
    public xSort(float val, int ind) {
      this.val = val;
      this.ind = ind;
    }
    
    // --------------------------------------------------------------------------
    // method compareTo
    // --------------------------------------------------------------------------

    public int compareTo(Object obj) {
      // Orders by value ascending; equal values compare as 0, which keeps index order under the
      // stable object sort.
      xSort s = (xSort)obj;
      if (this.val > s.val)
        return 1;
      else if (this.val == s.val)
        return 0;
      else
        return -1;
    }        
  }
}
