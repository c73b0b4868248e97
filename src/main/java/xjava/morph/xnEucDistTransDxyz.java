/*
 * Computes a Euclidean distance map of a boolean volume stored as mz slices of mx*my elements:
 * each false element gets 0 and each true element gets its physical distance to the nearest false
 * element, using spacings dx, dy and dz. The work runs as separable passes whose order matters: an
 * x pass over rows builds squared row distances, then a y pass and, for more than one slice, a z
 * pass each fold the previous result by taking lower envelopes of parabolas, and only the last
 * step takes square roots. Each pass exists as a static method for serial use and as a thread
 * class that claims slices or rows from a shared flag array, and every thread of one pass is
 * joined before the next pass starts. Further entry points sort the map, write it as a
 * colour-coded volume or print it, and main reads a mask, runs the transform and stores or
 * displays the result.
 */
package xjava.morph;

import java.awt.Color;
import java.util.Calendar;

import xjava.display.xDisplay;
import xjava.environment.xEnv;
import xjava.file.xImageVolIO;
import xjava.file.xTextFileReader;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xArgs;
import xjava.utilities.xInputArgs;
import xjava.utilities.xSortHugeO;
import xjava.utilities.xTimer;

/**
<code><b>xnEucDistTransDxyz</b></code> is a general class for the Euclidean distance transform 
of a mask for the origin. The dimensions mx, my and mz and the distances dx, dy and dz of the mask
elements have to be given. The x phase follows the algorithm of Saito &amp; Toriwaki, the
y and z phases use the Meijster/Roerdink/Hesselink formulation with lower envelopes of parabolas.
 
<p>
During the phases squared distances are used; the square roots of the distances are computed
in the last step.
*/
public class xnEucDistTransDxyz
{
  /**
   * Distance of a true element with no false element found yet along its row; it survives into the
   * result when a whole volume holds no false element, since every envelope comparison and
   * crossing then stays infinite.
   */
  private static final double INFTY = Double.POSITIVE_INFINITY;
  /** image dimensions */
  public int mx, my, mz;
  /** distances between elements of origin */
  public double dx,dy,dz;
  /** origin[z][x+y*mx] is <''true = white''> for a data structure element and 
      <''false = black''> for the holes between */
  public boolean[][] origin;
  /** Euclidean distance transform */
  public double[][] result;

/**
 * Runs in one of two modes: with -d it loads a numbered test mask from a text file and prints its
 * distance map; otherwise it parses options, reads a thresholded mask volume, transforms it and
 * optionally writes or shows it.
 */
public static void main (String[] args)
{
  boolean debug = false;
  // Checks -d before the full option parsing, because the debug branch reads -w with its own
  // meaning.
  if (xInputArgs.getParam (args, "-d") != null) debug = true;
  String home = xEnv.getEnv ("HOME");
  if (debug)
  {
    int mx, my, mz;
    String dirDebug = home + "xjava/morph/Develop/";
    String[] maskNames = {"xMsk00.txt", "xMsk01.txt", "xMsk02.txt", "xMsk03.txt", "xMsk04.txt",
                          "xMsk05.txt", "xMsk06.txt", "xMsk07.txt", "xMsk08.txt",
                          "xMskAA.txt", "xMskCa.txt", "xMskCb.txt", "xMskWa.txt", "xMskWb.txt",
                          "xMskSa.txt", "xMskSb.txt", "xMskLa.txt", "xMskLb.txt",
                          "xMskKa.txt", "xMskFa.txt", "xMskRa.txt","xMskVa.txt", "xMskVb.txt",
                          "xMskS1.txt","xMskS2.txt","xMskS3.txt","xMskSs.txt",
                          "xMsk09.txt"};
    int mskNameIndex = 0;
    // In debug mode -w selects a mask by index into maskNames, not a voxel size; an index past the
    // end of the list ends the program without output.
    if (xInputArgs.getParam (args, "-w") != null)
      mskNameIndex = Integer.parseInt (xInputArgs.getParam (args, "-w"));
    if (mskNameIndex >= maskNames.length) System.exit (0);
    
    Object[] mskO = xTextFileReader.nreadMask (dirDebug + maskNames[mskNameIndex]);
    mx = (Integer)mskO[0]; my = (Integer)mskO[1]; mz = (Integer)mskO[2];
    // Test masks use a spacing of 10 on every axis, so a true element next to a false one prints
    // as 10.00.
    double dx = 10, dy = 10, dz = 10;
    boolean[][] msk = (boolean[][])mskO[3];

    xnEucDistTransDxyz edt = new xnEucDistTransDxyz (mx,my,mz, dx,dy,dz, msk);
    // Four threads exercise the parallel phases; printMsk then shows result, not the mask.
    edt.calcDist (4);

    edt.printMsk();
  }
  else  // dist
  {
    String dDir = home + "../Images/Cryo/c6_170106FIBntSAMPLE03N4feinWz0.5M6_0.5_6min15kx/4segmentation/";
    String oDir = null;
    int[] thres = {1,255};
    int[] r = {thres[0], thres[1]};
    // The default thread count is the number of available processors.
    int nParallel = Runtime.getRuntime().availableProcessors();
    double[] w = null;
    boolean RGBout_p = false, disp = false, verbose = false;

    // With no arguments, the single option -u is handed to xArgs instead.
    if (args.length == 0) args = new String [] {"-u"};
    Object[] argo = xArgs.getArgs (
      args, "xjava.morph.xnEucDistTransDxyz",
      "Euclidean distance transform in linear time using the Saito and Toriwaki algorithm " +
      "with the Meijster/Roerdnik/Hesselink's optimization",
      new xArgs ()
        .put ("-d", 'b', "Debug mode?  (Default: " + debug + ")")
        .put ("-f < file>", 's', "Image file or image directory containing pore images "+
              "for 3D evaluation.  (Default: " + dDir + ")")
        .put ("-o < file>", 's', "Directory for output.  (Default: " + oDir + ")")
        .put ("-t  <lthres hthres>", 'i', "Lower and upper threshold for matter.  "+
              "(Default: '" + thres[0] + ", " + thres[1] + "')", 0)
        .put ("-p <#process>", 'i', "Number of parallel processes used.  "+
              "(Default: " + nParallel +")")
        .put ("-w  <dx dy [dz]>", 'd', "Voxel size.  Default: " + w, 0)
        .put ("-r", 'b', "RGB instead of gray level images?  (Default: '" + RGBout_p + "')")
        .put ("-j", 'b', "Display images?  (Default: '" + disp + "')")
        .put ("-v", 'b', "Verbose?  (Default: '" + verbose + "')")
    );
    // argo holds one slot per option in the order of the put calls, with slot 0 for -d; each read
    // below advances argor, so adding or reordering an option means changing both lists together.
    // A non-null slot means the option was given.
    int argor = 1;
    if (argo[argor++] != null)
      dDir = (String)argo[argor-1];
    if (argo[argor++] != null)
      oDir = (String)argo[argor-1];
    if (argo[argor++] != null)
    {
      int[] thres_temp = (int[])argo[argor-1];
      // Two values give the range directly; one value v gives 0..v, so -t 128 keeps matter between
      // 0 and 128.
      if (thres_temp.length > 1) {r[0] = thres_temp[0]; r[1] = thres_temp[1];}
      else {r[0] = 0; r[1] = thres_temp[0];}
    }
    if (argo[argor++] != null)
      nParallel = (Integer)argo[argor-1];
    // Clamped so that a zero or negative -p still gives one thread, which selects the serial path
    // in calcDist.
    if (nParallel < 1) nParallel = 1;
    if (argo[argor++] != null)
      w = (double[])argo[argor-1];
    // Each flag toggles its default, and all defaults here are false, so giving a flag turns it
    // on.
    if (argo[argor++] != null)
      RGBout_p = !RGBout_p;
    if (argo[argor++] != null)
      disp = !disp;
    if (argo[argor++] != null)
      verbose = !verbose;
  
    long tTotalS = System.currentTimeMillis();  
  
    if (verbose)
    {
      System.out.println ("Start at " + Calendar.getInstance().getTime());
      System.out.println ("read mask volume");
    } 
      
    // Spacing stays 1 unless the volume reader returns more than six entries, in which case
    // entries 6 to 8 carry dx, dy and dz.
    double dx = 1, dy = 1, dz = 1;
    Object[] zmImageo = xImageVolIO.nreadMskVol (dDir, r[0], r[1]);
    int mx = (Integer)zmImageo[0];
    int my = (Integer)zmImageo[1];
    int mz = (Integer)zmImageo[2];
    boolean[][] msk = (boolean[][])zmImageo[3];
    if (zmImageo.length > 6)
    {
      dx = (Double)zmImageo[6];
      dy = (Double)zmImageo[7];
      dz = (Double)zmImageo[8];
    }
    // -w overrides the file spacing: one value sets all three, two values set dx and dy while dz
    // keeps the first, so -w 2 3 gives dx=2, dy=3, dz=2.
    if (w != null && w.length >= 1)
    {
      dx = dy = dz = w[0];
      if (w.length >= 2)
      {
        dy = w[1];
        if (w.length >= 3)
          dz = w[2];
      }
    }
    
    if (verbose)
    {
      System.out.println ("mx, my, mz: " + mx + ", " + my + ", " + mz);
      System.out.println ("dx, dy, dz: " + dx + ", " + dy + ", " + dz);
    }
    if (disp)
      xDisplay.DispVol (mx, my, mz, 1024, 1024, 2, msk);
    
    if (verbose)
      System.out.println ("calculate Euclidian distance transform");
    // Goes through an instance so that the thread count applies; result holds rooted distances
    // afterwards.
    xnEucDistTransDxyz edtObj = new xnEucDistTransDxyz (mx,my,mz, dx,dy,dz, msk);
    edtObj.calcDist (nParallel);
    double[][] dtdd = edtObj.result;
    if (oDir != null)
    {
      if (RGBout_p)   // write out RGB images
      {
        if (verbose)
          System.out.println ("store RGB images");
        dist2RGBimag (oDir, "xDst", mx, my, mz, dtdd);
      }
      else
      {
        // A single slice is written as one 32-bit image, more slices as a volume with the voxel
        // spacing attached.
        if (mz == 1)
        {
          if (verbose)
            System.out.println ("store gray level image to " + oDir);
          xImageVolIO.writeIma32 (oDir, dtdd[0], mx, my);
        }
        else
        {
          if (verbose)
            System.out.println ("store gray level image volume to " + oDir);
          xImageVolIO.writeVol32 (oDir, "xDst", dtdd, new int[] {mx, my, mz}, new double[] {dx,dy,dz});
        }
      }
    }
    if (disp)
    {
      xDisplay.dispGrayRGBvol (mx, my, mz, dtdd, 1024, 1024, 2, "dictance map volume", true, true);
    }
  
    if (verbose)
      System.out.println ("total processing time: " +
        xTimer.calcDHMS (System.currentTimeMillis()-tTotalS));
  }
} // main
  
  /**
   * Prints result slice by slice as a grid, five characters per element to match the two-digit
   * column headers, with row labels iy%10 on both edges; it must follow a calcDist call, since it
   * reads result, not origin.
   */
  public void printMsk ()
  {
    System.out.println ();
    System.out.println ("mx = " + mx);
    System.out.println ("my = " + my);
    System.out.println ("mz = " + mz);
    System.out.println ();
    for (int iz=0; iz<mz; iz++)
    {
      System.out.println (iz + ":");
      System.out.print ("  ");
      for (int ix=0; ix<mx; ix++)
      {
        xFormat.printf ("  %02d ", new xParam().put(ix));
      }
      System.out.println ();
      System.out.print ("  ");
      for (int ix=0; ix<mx; ix++)
        System.out.print ("-----");
      System.out.println ();
      for (int iy=0; iy<my; iy++)
      {
        System.out.print (iy%10+"|");
        for (int ix=0; ix<mx; ix++)
        {
          int iv = ix + iy*mx;
          // Only positive distances are printed, so false elements show as blanks.
          if (result [iz][iv] > 0.)
          {
            String s = xFormat.sprintf ("%5.2f", new xParam().put (result[iz][iv]));
            System.out.print (s);
          }
          else
            System.out.print ("     ");
        }
        System.out.println ("|"+iy%10);
      }
      System.out.print ("  ");
      for (int ix=0; ix<mx; ix++)
        System.out.print ("-----");
      System.out.println ();
      System.out.print ("  ");
      for (int ix=0; ix<mx; ix++)
        xFormat.printf ("  %02d ", new xParam().put(ix));
      System.out.println ();
    }
    System.out.println ();
  }
  
  /**
   * Keeps the dimensions, the spacings and the mask array itself; no distance is computed until
   * calcDist runs. A null mask is only reported on standard output.
   */
  public xnEucDistTransDxyz (int mx, int my, int mz, double dx, double dy, double dz, boolean[][] origin)
  {
    this.mx = mx;
    this.my = my;
    this.mz = mz;
    this.dx = dx;
    this.dy = dy;
    this.dz = dz;
    this.origin = origin;
    if (origin == null)
      System.out.println ("error in xnEucDistTransDxyz: 'origin' is null");
  }
  
  /**
   * Builds an instance, runs the threaded or serial transform and returns its result array.
   */
  public static double[][] calcDist (int mx, int my, int mz,
    double dx, double dy, double dz, boolean[][] punMsk, int nParallel)
  {
    xnEucDistTransDxyz edtObj = new xnEucDistTransDxyz (mx,my,mz, dx,dy,dz, punMsk);
    edtObj.calcDist (nParallel);
    return edtObj.result;
  }
  
  /**
   * Serial transform: each phase returns a new array, so result holds the x pass, then the y pass,
   * then the z pass. A single slice skips the z pass, since a one-element line across slices
   * cannot change.
   */
  public void calcDist ()
  {
    result = phaseSaitoX (mx, my, mz, dx, origin); 
    result = phaseSaitoY (mx, my, mz, dy, result);
    if (mz > 1)
      result = phaseSaitoZ (mx, my, mz, dz, result);
    // Roots come last because the envelope passes add squared distances; with dx=dy=10, a squared
    // value of 200 (one step along each axis) becomes about 14.14.
    for (int iz=0; iz<mz; iz++) for (int iv=0; iv<mx*my; iv++)
      result[iz][iv] = Math.sqrt ((double)result[iz][iv]);
    
  }

  /** Calculates the distance transform with nParallel threads per phase.
   */
  public void calcDist (int nParallel)
  {
    // One thread takes the serial path directly and never builds the claim arrays.
    if (nParallel == 1)
    {
      calcDist ();
      return;
    }
    
    // X
    double[][] sdtX = new double [origin.length][origin[0].length];
    // One flag per slice; a thread marks a slice when it takes it and stops once it finds no
    // unmarked flag.
    boolean izCalc[] = new boolean [mz];
    PhaseSaitoXThread[] edtx = new PhaseSaitoXThread [nParallel];
    for (int i=0; i<nParallel; i++)
    {
      edtx[i] = new PhaseSaitoXThread (mx,my,mz, dx, origin, sdtX, izCalc);
      edtx[i].start();
    }
    // All x threads must finish before the y phase starts, because a y column reads every row of
    // its slice.
    try
    {
      for (int i=0; i<nParallel; i++)
        edtx[i].join();
    }
    catch (InterruptedException ex) {}
    
    // Y
    double[][] sdtXY = new double [sdtX.length][sdtX[0].length];
    // The y phase also splits its work by slice, so this flag array has mz entries.
    boolean iyCalc[] = new boolean [mz];
    PhaseSaitoYThread[] edty = new PhaseSaitoYThread [nParallel];
    for (int i=0; i<nParallel; i++)
    {
      edty[i] = new PhaseSaitoYThread (mx,my,mz, dy, sdtX, sdtXY, iyCalc);
      edty[i].start();
    }
    try
    {
      for (int i=0; i<nParallel; i++)
        edty[i].join();
    }
    catch (InterruptedException ex) {}
    // Dropping the x array lets it be collected while later phases run.
    sdtX = null;
    
    double[][] sdtResult = null;
    if (mz > 1)
    {
      double[][] sdtXYZ = new double [sdtXY.length][sdtXY[0].length];
      // The z phase runs across slices, so it splits its work by row instead and needs my flags.
      boolean izCalcZ[] = new boolean [my];
      PhaseSaitoZThread[] edtz = new PhaseSaitoZThread [nParallel];
      for (int i=0; i<nParallel; i++)
      {
        edtz[i] = new PhaseSaitoZThread (mx,my,mz, dz, sdtXY, sdtXYZ, izCalcZ);
        edtz[i].start();
      }
      try
      {
        for (int i=0; i<nParallel; i++)
          edtz[i].join();
      }
      catch (InterruptedException ex) {}
      sdtXY = null;
      sdtResult = sdtXYZ;
    }
    else
      sdtResult = sdtXY;
    for (int iz=0; iz<mz; iz++) for (int iv=0; iv<mx*my; iv++)
      sdtResult[iz][iv] = Math.sqrt ((double)sdtResult[iz][iv]);
    result = sdtResult;
  }
  
  /**
   * Runs the threaded transform, pairs every element's distance with its in-slice index iv and
   * slice iz, and sorts the pairs with xSortHugeO. The three returned arrays share the sorted
   * layout, so one position in each gives the value and the coordinates of the same element.
   */
  public Object[] calcDistSort (int nParallel)
  {
    calcDist (nParallel);
    xSort[][] sdtXYZ_xSort = new xSort [result.length][result[0].length];
    for (int iz=0; iz<mz; iz++) for (int iv=0; iv<mx*my; iv++)
      sdtXYZ_xSort[iz][iv] = new xSort (result[iz][iv], iv, iz);
    // compareTo returns 0 for equal distances whatever their positions, so the order among ties is
    // left to xSortHugeO.
    xSortHugeO.sort (sdtXYZ_xSort);
    double[][] sdtXYZ_v = new double [result.length][result[0].length];
    int[][] indxy = new int [result.length][result[0].length];
    int[][] indz = new int [result.length][result[0].length];
    for (int iz=0; iz<mz; iz++) for (int iv=0; iv<mx*my; iv++)
    {
      sdtXYZ_v[iz][iv] = sdtXYZ_xSort[iz][iv].val;
      indxy[iz][iv] = sdtXYZ_xSort[iz][iv].indxy;
      indz[iz][iv] = sdtXYZ_xSort[iz][iv].indz;
    }
    return new Object[] {sdtXYZ_v, indxy, indz};
  }
  
  /**
   * Same as the threaded variant but built on the serial transform.
   */
  public Object[] calcDistSort ()
  {
    calcDist ();
    xSort[][] sdtXYZ_xSort = new xSort [result.length][result[0].length];
    for (int iz=0; iz<mz; iz++) for (int iv=0; iv<mx*my; iv++)
      sdtXYZ_xSort[iz][iv] = new xSort (result[iz][iv], iv, iz);
    xSortHugeO.sort (sdtXYZ_xSort);
    double[][] sdtXYZ_v = new double [result.length][result[0].length];
    int[][] indxy = new int [result.length][result[0].length];
    int[][] indz = new int [result.length][result[0].length];
    for (int iz=0; iz<mz; iz++) for (int iv=0; iv<mx*my; iv++)
    {
      sdtXYZ_v[iz][iv] = sdtXYZ_xSort[iz][iv].val;
      indxy[iz][iv] = sdtXYZ_xSort[iz][iv].indxy;
      indz[iz][iv] = sdtXYZ_xSort[iz][iv].indz;
    }
    return new Object[] {sdtXYZ_v, indxy, indz};
  }
  
  /** Sorts the squared distances (no square roots are taken here).
   */
  public static Object[] calcDistSort
    (int mx, int my, int mz, double dx, double dy, double dz, boolean[][] punMsk)
  {
    // Because the square root is increasing on non-negative values, sorting squared distances puts
    // the elements in the same order as sorting the distances themselves; only the returned values
    // differ.
    double[][] sdt = phaseSaitoX (mx, my, mz, dx, punMsk); 
    sdt = phaseSaitoY (mx, my, mz, dy, sdt);
    if (mz > 1)
      sdt = phaseSaitoZ (mx, my, mz, dz, sdt);
    xSort[][] sdtXYZ_xSort = new xSort [sdt.length][sdt[0].length];
    for (int iz=0; iz<mz; iz++) for (int iv=0; iv<mx*my; iv++)
      sdtXYZ_xSort[iz][iv] = new xSort (sdt[iz][iv], iv, iz);
    xSortHugeO.sort (sdtXYZ_xSort);
    double[][] sdtXYZ_v = new double [sdt.length][sdt[0].length];
    int[][] indxy = new int [sdt.length][sdt[0].length];
    int[][] indz = new int [sdt.length][sdt[0].length];
    for (int iz=0; iz<mz; iz++) for (int iv=0; iv<mx*my; iv++)
    {
      sdtXYZ_v[iz][iv] = sdtXYZ_xSort[iz][iv].val;
      indxy[iz][iv] = sdtXYZ_xSort[iz][iv].indxy;
      indz[iz][iv] = sdtXYZ_xSort[iz][iv].indz;
    }
    return new Object[] {sdtXYZ_v, indxy, indz};
  }
  
  public static double[][] calcDist (int mx, int my, int mz,
    double dx, double dy, double dz, boolean[][] punMsk)
  {
    // Uses no instance state; the array from the last pass is rooted in place and returned.
    double[][] sdt = phaseSaitoX (mx, my, mz, dx, punMsk); 
    sdt = phaseSaitoY (mx, my, mz, dy, sdt);
    if (mz > 1)
      sdt = phaseSaitoZ (mx, my, mz, dz, sdt);
    for (int iz=0; iz<mz; iz++) for (int iv=0; iv<mx*my; iv++)
      sdt[iz][iv] = Math.sqrt ((double)sdt[iz][iv]);
    return sdt;
  }
  
  /** Squared distances along x within each row.
   */
  public static double[][] phaseSaitoX (int mx, int my, int mz, double dx, boolean[][] punMsk)
  {
    // Allocated to the mask's shape; only the first mz slices and mx*my elements of each are
    // filled.
    double edt [][] = new double [punMsk.length][punMsk[0].length];    
    for (int iz=0; iz<mz; iz++)
    {
      //forward
      for (int iy=0; iy<my; iy++)
      {
        // A row starts infinite when its first element is true, since no false element lies to its
        // left yet.
        int iv = iy*mx;
        if (! punMsk [iz][iv]) edt [iz][iv] = 0;
        else edt [iz][iv] = INFTY;
        for (int ix=1; ix<mx; ix++)
        {
          iv++;
          if (! punMsk [iz][iv])
            edt [iz][iv] = 0;
          else
            edt[iz][iv] = sum (dx, edt[iz][iv-1]);
        }
        
        //backward
        for (int ix=mx-2; ix>=0; ix--)
        {
          iv--;
          if (edt[iz][iv+1] < edt[iz][iv])
            edt[iz][iv] = sum (dx, edt[iz][iv+1]);
        }
        // Squaring gives the parabola heights that the y pass works with.
        for (int ix=0; ix<mx; ix++)
          edt[iz][ix+iy*mx] = mul (edt[iz][ix+iy*mx], edt[iz][ix+iy*mx]);
      }
    }
    return edt;
  }
  
  /** Lower envelope of parabolas along y.
   */
  public static double[][] phaseSaitoY (int mx, int my, int mz, double dy, double[][] edtXY)
  {
    double[][] edtYX = new double [edtXY.length][edtXY[0].length];
    
    // se holds the row indices of the parabolas on the envelope and t their start rows in physical
    // units; both arrays are reused for every column.
    int se[] = new int [my];
    double t[] = new double [my];
      
    for (int iz=0; iz<mz; iz++)
    {
      for (int ix=0; ix<mx; ix++)
      {
        // Each column restarts with the parabola of row 0 covering the whole column.
        int q = 0;
        se[0] = 0;
        t[0] = 0.;
        for (int u=1; u<my; u++)
        {
          // Envelope stack: se holds the row indices of the parabola roots, and t holds the first
          // row of each segment in physical units (dy times the row). Parabolas are popped while
          // the new one is lower at the first row of the top segment.
          while (q >= 0 &&
                 ff (t[q], dy*se[q], edtXY[iz][ix+se[q]*mx]) >
                 ff (t[q], dy*u, edtXY[iz][ix+u*mx]))
          {
            q--;
          }
          // Every earlier parabola was popped, so the new one covers the column from row 0 and
          // t[0] stays 0.
          if (q < 0)
          {
            q = 0;
            se[0] = u;
          }
          else
          {
            // sep gives the physical position where the top parabola and the new one cross; adding
            // dy and flooring give the first row the new one wins. With dy=1 and heights 0 at rows
            // 0 and 3: sep = 9/6 = 1.5, w = 2.5, t = 2, so rows 2 and 3 follow row 3.
            double w = dy + sep (dy*se[q], dy*u, edtXY[iz][ix+se[q]*mx],
                                                    edtXY[iz][ix+u*mx]);
            // A start at or past the column's end, including an infinite one when either height is
            // infinite, leaves the parabola out of the envelope.
            if (w < dy * my)
            {
              q++;
              se[q] = u;
              t[q] = dy * Math.floor (w / dy);
            }
          }
        }
        // q starts at the top parabola, which covers the last row. A column 0,INF,INF,0 with dy=1
        // ends as 0,1,1,0 before the roots are taken.
        for (int u=my-1; u>=0; u--)
        {
          edtYX[iz][ix+u*mx] =
            Math.min (edtXY[iz][ix+u*mx],
                ff(dy*u,dy*se[q],edtXY[iz][ix+se[q]*mx]));
          // Moves back past every parabola whose segment starts at row u or later; t[q] is dy times
          // a row, so dy*u meets it exactly. q stays at 0, whose segment starts at row 0.
          while (q > 0 && dy*u <= t[q]) q-- ;
        }
      }
    }
    return edtYX;
  }
  
  /** Lower envelope of parabolas along z.
   */
  public static double[][] phaseSaitoZ (int mx, int my, int mz, double dz, double[][] edtXY)
  {
    // Walks each (iy, ix) line across slices, reading the y-pass output slice by slice through
    // se[q].
    double[][] edtXYZ = new double [edtXY.length][edtXY[0].length];
    
    int se[] = new int [mz];
    double t[] = new double [mz];
    
    for (int iy=0; iy<my; iy++)
    {
      for (int ix=0; ix<mx; ix++)
      {
        int q = 0;
        se[0] = 0;
        t[0] = 0.;
        for (int u=1; u<mz; u++)
        {
          // Pops parabolas that lie higher than the new slice's parabola at the start of the top
          // segment.
          while (q >= 0 &&
                 ff (t[q], dz*se[q], edtXY[se[q]][ix+iy*mx]) >
                 ff (t[q], dz*u, edtXY[u][ix+iy*mx]))
          {
            q--;
          }
          if (q < 0)
          {
            // Every earlier parabola was popped, so the new one covers the line from slice 0.
            q = 0;
            se[0] = u;
          }
          else
          {
            // Adding dz moves the breakpoint one grid step further; t keeps the slice w falls in,
            // the first slice the new parabola wins, as a physical position (dz times the slice),
            // which the dz*u test in the backward pass meets exactly.
            double w = dz + sep (dz*se[q], dz*u, edtXY[se[q]][ix+iy*mx],
                                             edtXY[u][ix+iy*mx]);
            // A start at or past the last slice, or an infinite one, leaves the parabola out.
            if (w < dz * mz)
            {
              q++;
              se[q] = u;
              t[q] = dz * Math.floor (w / dz);
            }
          }
        }
        for (int u=mz-1; u>=0; u--)
        {
          edtXYZ[u][ix+iy*mx] =
            Math.min (edtXY[u][ix+iy*mx],
                ff(dz*u,dz*se[q],edtXY[se[q]][ix+iy*mx]));
          // t[q] is the first slice of segment q in physical units. Once u reaches it, the earlier
          // parabolas take over for the smaller u values.
          while (q > 0 && dz*u <= t[q]) q-- ;
        }
      }
    }
    
    return edtXYZ;
  }
  
  /**
   * The helpers sum, mul, opp and div yield infty if an operand is infty.
   * This is necessary since in the algorithm infty values are used during
   * the distance function calculation.
   */
  private static double ff (double x, double y, double f)
    {return sum (sq(x-y),f);}
  
  /**
   * Crossing point of the parabolas with apexes at u and i and heights gu and gi:
   * (i²−u²+gi−gu)/(2(i−u)). opp returns infinity for an infinite gu rather than its negation, so
   * the result is infinite whenever either height is, and the caller then never pushes that
   * parabola.
   */
  private static double sep (double u, double i, double gu, double gi)
    {return ( div (sum (sum (sq(i)-sq(u), gi), opp (gu)) , (2.*(i-u))) );}
  
  /**
   * Thread for the x pass: it claims whole slices under a lock on the shared flag array and writes
   * them into the shared output, using the same row passes as phaseSaitoX.
   */
  private class PhaseSaitoXThread extends Thread
  {
    private int mx,my,mz;
    private double dx;
    private boolean[][] origin;
    private final double INFTY = Double.POSITIVE_INFINITY;
    private double[][] sdtX;
    private boolean[] izCalc;

    public PhaseSaitoXThread (int mxp, int myp, int mzp, double dx,
                              boolean[][] originp, double[][] sdtXp, boolean[] izCalc)
    {
      this.mx = mxp;
      this.my = myp;
      this.mz = mzp;
      this.dx = dx;
      this.origin = originp;
      this.sdtX = sdtXp;
      this.izCalc = izCalc;
    }

    public void run ()
    {
      int iz, iv, iy, ix;

      // Becomes true once a scan finds every slice claimed; the thread then exits.
      boolean readyCalcAbgestimmt = false;
      while (! readyCalcAbgestimmt)
      {
        // A thread scans for the first unclaimed z slice and marks it, under a lock, since the
        // squaring below must not run twice on one slice. The loop ends once every slice is marked.
        synchronized (izCalc) {
        for (iz=0; iz<izCalc.length; iz++)
          if (! izCalc[iz]) break;
        if (iz >= izCalc.length)
          readyCalcAbgestimmt = true;
        else
          izCalc[iz] = true;
        }
        if (! readyCalcAbgestimmt)
        {
          //forward
          for (iy=0; iy<my; iy++)
          {
            iv = iy*mx;
            if (! origin [iz][iv]) sdtX [iz][iv] = 0;
            else sdtX [iz][iv] = INFTY;
            for (ix=1; ix<mx; ix++)
            {
              iv++;
              if (! origin [iz][iv])
                sdtX [iz][iv] = 0;
              else
                sdtX [iz][iv] = sum (dx, sdtX[iz][iv-1]);
            }

            //backward
            for (ix=mx-2; ix>=0; ix--)
            {
              iv--;
              if (sdtX[iz][iv+1] < sdtX[iz][iv])
                sdtX[iz][iv] = sum (dx, sdtX[iz][iv+1]);
            }
            // Squares the row once both passes are done.
            for (ix=0; ix<mx; ix++)
              sdtX [iz][ix+iy*mx] = mul (sdtX [iz][ix+iy*mx], sdtX [iz][ix+iy*mx]);
          }
        }
      }
    }
  }
  
  /**
   * Thread for the y pass: it claims slices from the shared flags and runs the envelope of
   * phaseSaitoY on every column of each slice, reading sdtX and writing that slice of sdtXY.
   */
  private class PhaseSaitoYThread extends Thread
  {
    private int mx,my,mz;
    private double dy;
    private double[][] sdtX;
    private final double INFTY = Double.POSITIVE_INFINITY;
    private double[][] sdtXY;
    private boolean[] izCalc;

    public PhaseSaitoYThread (
      int mxp, int myp, int mzp,
      double dy, double[][] sdtXp, double[][] sdtXYp, boolean[] izCalc)
    {
      this.mx = mxp;
      this.my = myp;
      this.mz = mzp;
      this.dy = dy;
      this.sdtX = sdtXp;
      this.sdtXY = sdtXYp;
      this.izCalc = izCalc;
    }

    public void run ()
    {
      int iz, ix, u, q;
      boolean readyCalcAbgestimmt;
      // The stacks belong to the thread, so threads never share envelope state.
      int se[] = new int [my];
      double t[] = new double [my];
      
      readyCalcAbgestimmt = false;
      while (! readyCalcAbgestimmt)
      {
        // Takes the first unmarked slice and marks it; the loop ends once none is left.
        for (iz=0; iz<izCalc.length; iz++)
          if (! izCalc[iz]) break;
        if (iz >= izCalc.length)
          readyCalcAbgestimmt = true;
        else
          izCalc[iz] = true;
        if (! readyCalcAbgestimmt)
        {
          for (ix=0; ix<mx; ix++)
          {
            q = 0;
            se[0] = 0;
            t[0] = 0.;
            for (u=1; u<my; u++)
            {
              while (q >= 0 &&
                     ff (t[q], dy*se[q], sdtX[iz][ix+se[q]*mx]) >
                     ff (t[q], dy*u,    sdtX[iz][ix+u*mx]))
              {
                q--;
              }
              if (q < 0)
              {
                q = 0;
                se[0] = u;
              }
              else
              {
                double w = dy + sep (dy*se[q], dy*u,
                                     sdtX[iz][ix+se[q]*mx], sdtX[iz][ix+u*mx]);
                if (w < dy * my)
                {
                  q++;
                  se[q] = u;
                  t[q] = dy * Math.floor (w / dy);
                }
              }
            }
            for (u=my-1; u>=0; u--)
            {
              sdtXY [iz][ix+u*mx] =
                Math.min (sdtX[iz][ix+u*mx],
                    ff(dy*u,dy*se[q],sdtX[iz][ix+se[q]*mx]));
              while (q > 0 && dy*u <= t[q]) q-- ;
            }
          }
        }
      }
    }
  }
  
  /**
   * Thread for the z pass: it claims rows iy and, for each element of such a row, builds the
   * envelope across all slices of sdtXY, writing the same element in every slice of sdtXYZ.
   */
  private class PhaseSaitoZThread extends Thread
  {
    private int mx,my,mz;
    private double dz;
    private double[][] sdtXY;
    private final double INFTY = Double.POSITIVE_INFINITY;
    private double[][] sdtXYZ;
    private boolean[] iyCalc;

    public PhaseSaitoZThread (
      int mxp, int myp, int mzp,
      double dz, double[][] sdtXYp, double[][] sdtXYZp, boolean[] iyCalc)
    {
      this.mx = mxp;
      this.my = myp;
      this.mz = mzp;
      this.dz = dz;
      this.sdtXY = sdtXYp;
      this.sdtXYZ = sdtXYZp;
      this.iyCalc = iyCalc;
    }

    public void run ()
    {
      int iy, ix, u, q;
      boolean readyCalcAbgestimmt;
      int se[] = new int [mz];
      double t[] = new double [mz];
      
      readyCalcAbgestimmt = false;
      while (! readyCalcAbgestimmt)
      {
        // Takes the first unmarked row and marks it; the loop ends once none is left.
        for (iy=0; iy<iyCalc.length; iy++)
          if (! iyCalc[iy]) break;
        if (iy >= iyCalc.length)
          readyCalcAbgestimmt = true;
        else
          iyCalc[iy] = true;
        if (! readyCalcAbgestimmt)
        {
          for (ix=0; ix<mx; ix++)
          {
            q = 0;
            se[0] = 0;
            t[0] = 0.;
            for (u=1; u<mz; u++)
            {
              while (q >= 0 &&
                     ff (t[q], dz*se[q], sdtXY[se[q]][ix+iy*mx]) >
                     ff (t[q], dz*u, sdtXY[u][ix+iy*mx]))
              {
                q--;
              }
              if (q < 0)
              {
                q = 0;
                se[0] = u;
              }
              else
              {
                double w = dz + sep (dz*se[q], dz*u,
                                     sdtXY[se[q]][ix+iy*mx], sdtXY[u][ix+iy*mx]);
                if (w < dz * mz)
                {
                  q++;
                  se[q] = u;
                  t[q] = dz * Math.floor (w / dz);
                }
              }
            }
            for (u=mz-1; u>=0; u--)
            {
              sdtXYZ[u][ix+iy*mx] =
                Math.min (sdtXY[u][ix+iy*mx],
                    ff(dz*u,dz*se[q],sdtXY[se[q]][ix+iy*mx]));
              // Walks the same segment boundaries as the serial z phase, with t[q] in physical
              // units, so it is compared with dz*u.
              while (q > 0 && dz*u <= t[q]) q-- ;
            }
          }
        }
      }
    }
  }
  
  private static double sum (double x, double y)
    {if (x == INFTY || y == INFTY) return INFTY; else return (x+y); }
  
  private static double mul (double x, double y)
    {if (x == INFTY || y == INFTY) return INFTY; else return (x*y); }
  
  private static double opp (double x)
  {
    if (x == INFTY) return INFTY;
    else return -x;
  }
  
  /**
   * Has no infinity check; its arguments are positions or differences of positions, which are
   * finite.
   */
  private static double sq (double x)
    {return (x*x); }
  
  private static double div (double x, double y)
  {
    // A zero divisor gives infinity; sep divides by 2(i−u), which is nonzero while the two rows
    // differ and the spacing is nonzero.
    if (y == 0) return INFTY;
    if (x == INFTY) return INFTY;
    else return x/y;
  }
  
  /** Writes the distance map as RGB images, scaled to the maximum distance.
   */
  public static void dist2RGBimag (String dir, String pfx, 
      int mx, int my, int mz, double[][] mskDT)
   { 
    // Packed RGB per element, in the same layout as the distance map.
    int[][] mskRGB = new int [mskDT.length][mskDT[0].length];
    // Colour table of 1024 entries in four ramps of 256: blue to cyan, cyan to green, green to
    // yellow and yellow to red, with the rising or falling channel following a power of 0.7 of the
    // ramp position.
    int[][] rgb = new int [1024][3];
    for (int iv=0; iv<256; iv++)
    {
      // blue-cyan-green-yellow-red
      rgb [iv][0] = 0;
      rgb [iv][1] = (int)(255. * Math.pow((double)iv/256., 0.7));
      rgb [iv][2] = 255;
      rgb [256+iv][0] = 0;
      rgb [256+iv][1] = 255;
      rgb [256+iv][2] = (int)(255. * Math.pow(1.-(double)iv/256., 0.7));
      rgb [512+iv][0] = (int)(255. * Math.pow((double)iv/256., 0.7));
      rgb [512+iv][1] = 255;
      rgb [512+iv][2] = 0;
      rgb [768+iv][0] = 255;
      rgb [768+iv][1] = (int)(255. * Math.pow(1.-(double)iv/256., 0.7));
      rgb [768+iv][2] = 0;
    }
    
    // The scale is set by the largest distance over all slices, which maps to the last table
    // entry.
    double max = mskDT[0][0];
    for (int iz=0; iz<mskDT.length; iz++)
      for (int iv=0; iv<mskDT[iz].length; iv++)
        max = Math.max (max, mskDT[iz][iv]);
    for (int iz=0; iz<mskDT.length; iz++)
      for (int iv=0; iv<mskDT[iz].length; iv++)
      {
        // Maps 0..max onto 0..1023; half the maximum gives 511.5, which rounds to 512, the start
        // of the green-to-yellow ramp, which is pure green.
        int iColour = (int)Math.round (1023. * mskDT[iz][iv] / max);
        // Zero distances, that is false elements, stay black whatever the table holds.
        if (mskDT[iz][iv] > 0)
          mskRGB [iz][iv] = new Color (rgb[iColour][0], rgb[iColour][1], rgb[iColour][2]).getRGB();
        else
          mskRGB [iz][iv] = new Color (0, 0, 0).getRGB();
      }
    
    // No voxel size is passed with the RGB volume.
    xImageVolIO.writeVolRGB (dir, pfx, mskRGB, new int[] {mx, my, mz}, null);
  }
  
  /**
   * Pairs a distance with its element's in-slice index and slice so that positions survive
   * sorting; it uses the raw Comparable and orders by val only.
   */
  private static class xSort implements Comparable {
    public double val;
    public int indxy;
    public int indz;
    public xSort (double val, int indxy, int indz) {
      this.val = val;
      this.indxy = indxy;
      this.indz = indz;
    }
    public int compareTo (Object oA) {
      xSort xSortA = (xSort)oA;
      if (val > xSortA.val)
        return 1;
      else if (val == xSortA.val)
        return 0;
      else
        return -1;
    }
  }
  
} // xnEucDistTransDxyz
