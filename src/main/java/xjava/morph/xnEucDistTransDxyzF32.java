/*
 * Computes a Euclidean distance map for a 2D or 3D binary mask. For every true cell it gives the
 * real-unit distance to the nearest false cell, and false cells get 0. The X phase stores squared
 * distances along each row. The Y phase and, when there is more than one slice, the Z phase then
 * each take, per column, the lower envelope of parabolas over those squared values, and a final
 * pass takes the square root. calcDist(thread_cnt) runs each phase on worker threads that claim
 * whole slices or rows through a shared flag array, and joins them all before the next phase
 * starts. The sort variants then order every cell by distance together with its position.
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
 * Euclidean distance transform based on the separable algorithm of
 * Saito and Toriwaki.<br>
 * Here Meijster's/Roerdink's/Hesselink's optimization is applied.<br>
 * <br>
 * Preliminaries:<br>
 *<pre>
 * Function ff (x, i, gi);
 *   Returns (x-i)^2 + gi.
 *   Sums involving INFTY yield INFTY.
 *
 * Function sep(i, u, gi, gu);
 *   Returns the real x where ff(x,i,gi) = ff(x,u,gu)
 *   provided it exists, else INFTY.
 *   sep (i,u,gi,gu) = (u^2-i^2 + gu-gi) / (2(u-i));
 *</pre>
 * The distance is computed separably in an X-phase, a Y-phase and
 * (for volumes) a Z-phase; the squared distances are combined and the
 * square root is taken at the end.
 */
public class xnEucDistTransDxyzF32{
    /**
     * Number of cells along x; together with my it fixes the in-slice index x + y * mx used by
     * origin and result.
     */
    public int mx;
    public int my;
    public int mz;
    /**
     * Real cell widths; the phases scale positions by them, so distances come out in these units
     * rather than in cell counts.
     */
    public double dx;
    public double dy;
    public double dz;
    /**
     * Mask indexed [z][x + y * mx]; false cells are the sources with distance 0.
     */
    public boolean[][] origin;
    /**
     * Set by calcDist, same layout as origin; holds true distances after the square-root pass, and
     * stays null until calcDist runs.
     */
    public float[][] result;


	/**
	 * Has two modes: with -d it reads a small text mask, computes with four threads and prints the
	 * map; otherwise it parses options, reads a thresholded image volume and can store and display
	 * the map.
	 */
	public static void main(String[] args){
	    boolean def = false;
	    // -d is looked up directly in args, before any option parsing, because it picks the mode.
	    if (xInputArgs.getParam(args, "-d") != null) { def = true; }
	    String home = xEnv.getEnv("HOME");

	    if (def) {
	    	String msk_path = home + "xjava/morph/Develop/";
	    	String[] msk_files = new String[] { "xMsk00.txt",
	    	                                    "xMsk01.txt",
	    	                                    "xMsk02.txt",
	    	                                    "xMsk03.txt",
	    	                                    "xMsk04.txt",
	    	                                    "xMsk05.txt",
	    	                                    "xMsk06.txt",
	    	                                    "xMsk07.txt",
	    	                                    "xMsk08.txt",
	    	                                    "xMskAA.txt",
	    	                                    "xMskCa.txt",
	    	                                    "xMskCb.txt",
	    	                                    "xMskWa.txt",
	    	                                    "xMskWb.txt",
	    	                                    "xMskSa.txt",
	    	                                    "xMskSb.txt",
	    	                                    "xMskLa.txt",
	    	                                    "xMskLb.txt",
	    	                                    "xMskKa.txt",
	    	                                    "xMskFa.txt",
	    	                                    "xMskRa.txt",
	    	                                    "xMskVa.txt",
	    	                                    "xMskVb.txt",
	    	                                    "xMskS1.txt",
	    	                                    "xMskS2.txt",
	    	                                    "xMskS3.txt",
	    	                                    "xMskSs.txt",
	    	                                    "xMsk09.txt"};
	    	// In debug mode -w selects a mask file by index, for example -w 2 reads xMsk02.txt; an
	    	// index past the end of the list quits at once.
	    	int which = 0;
	      	String sel = xInputArgs.getParam(args, "-w");
	        if (sel != null) which = Integer.parseInt(sel);
	        if (which >= msk_files.length) System.exit(0);
	    	//----- read the image mask in the x-y-z format -------
	    	Object[] mx_my_mz_mask = xTextFileReader.nreadMask(msk_path + msk_files[which]);
	    	int mx = ((Integer)mx_my_mz_mask[0]).intValue();
	    	int my = ((Integer)mx_my_mz_mask[1]).intValue();
	    	int mz = ((Integer)mx_my_mz_mask[2]).intValue();
	    	// Debug masks use a cell width of 10 on every axis, so a cell next to a background
	    	// cell prints as 10.00.
	    	double dx = 10;
	    	double dy = 10;
	    	double dz = 10;
	    	boolean[][] mask = (boolean[][])mx_my_mz_mask[3];
	    	//----- create the distance transform -------
	    	xnEucDistTransDxyzF32 dist =
	    	    new xnEucDistTransDxyzF32(mx, my, mz, dx, dy, dz, mask);
	    	dist.calcDist(4);
	    	//----- print the distance map -------
	    	dist.printMsk();
	    } else {
	    	// Default input directory; -f replaces it.
	    	String indir = home + "../Images/Cryo/c6_170106FIBntSAMPLE03N4feinWz0.5M6_0.5_6min15kx/4segmentation/";
	    	String outdir = null;
	    	// Matter thresholds handed to the volume reader; -t replaces them.
	    	int[] th = { 1, 255 };
	    	int lthres = th[0], hthres = th[1];
	    	// By default one thread per available processor; -p overrides this.
	    	int thread_cnt = Runtime.getRuntime().availableProcessors();
	    	double[] voxel = null;
	    	boolean rgb_images = false;
	    	boolean show_images = false;
	    	boolean verbose = false;
	    	if (args.length == 0) args = new String[] { "-u" };
		    // xArgs returns one entry per option, in the order of the put calls, and null for an
		    // option that was not given; the reads below rely on that order.
		    Object[] params = xArgs.getArgs(args, "xjava.morph.xnEucDistTransDxyzF32",
                                        "Euclidean distance transform in linear time using the Saito and Toriwaki algorithm with the "
                                        + "Meijster/Roerdnik/Hesselink's optimization",
                                        new xArgs()
                                        .put("-d",                 'b', "Debug mode?  (Default: "+def+")")
                                        .put("-f < file>",         's', "Image file or image directory containing pore images for 3D evaluation.  "
                                                                      +"(Default: "+indir+")")
                                        .put("-o < file>",         's', "Directory for output.  (Default: "+outdir+")")
                                        .put("-t  <lthres hthres>",'i', "Lower and upper threshold for matter.  "
                                                                      + "(Default: '"+th[0]+", "+th[1]+"')", 0)
                                        .put("-p <#process>",      'i', "Number of parallel processes used.  "
                                                                      + "(Default: "+thread_cnt+")")
                                        .put("-w  <dx dy [dz]>",   'd', "Voxel size.  Default: "+voxel, 0)
                                        .put("-r",                 'b', "RGB instead of gray level images?  (Default: '"+rgb_images+"')")
                                        .put("-j",                 'b', "Display images?  (Default: '"+show_images+"')")
                                        .put("-v",                 'b', "Verbose?  (Default: '"+verbose+"')")
                                        );

    		// params[0] belongs to -d; ac starts at 1, and each ac++ moves to the next option,
    		// while ac - 1 reads the slot just tested.
    		int ac = 1;
    		if (params[ac++] != null) { indir = (String)params[ac - 1]; }
    		if (params[ac++] != null) { outdir = (String)params[ac - 1]; }
    		// Two values give the lower and upper threshold; a single value is taken as the upper
    		// threshold with 0 as the lower.
    		if (params[ac++] != null) {
    			th = (int[])params[ac - 1];
    			if (th.length > 1) { lthres = th[0]; hthres = th[1]; }
    			else { lthres = 0; hthres = th[0]; }
    		}
    		if (params[ac++] != null) { thread_cnt = ((Integer)params[ac - 1]).intValue(); }
    		// At least one thread; with 1, calcDist takes the sequential path.
    		if (thread_cnt < 1) { thread_cnt = 1; }
    		if (params[ac++] != null) { voxel = (double[])params[ac - 1]; }
       		// Each flag, when present, flips its default, so giving -r turns RGB output on.
       		if (params[ac++] != null) { rgb_images = !rgb_images; }
       		if (params[ac++] != null) { show_images = !show_images; }
       		if (params[ac++] != null) { verbose = !verbose; }

       		long start_time = System.currentTimeMillis();
    		if (verbose) { System.out.println("Start at " + Calendar.getInstance().getTime()); }
    		
    		//----- read the image mask -------
    		if (verbose) { System.out.println("read mask volume"); }
    		// The cell width is 1 unless the reader supplies sizes or -w overrides them.
    		double dx = 1;
    		double dy = 1;
    		double dz = 1;
    		Object[] mx_my_mz_mask = xImageVolIO.nreadMskVol(indir, lthres, hthres);
    		int mx = ((Integer)mx_my_mz_mask[0]).intValue();
    		int my = ((Integer)mx_my_mz_mask[1]).intValue();
    		int mz = ((Integer)mx_my_mz_mask[2]).intValue();
    		boolean[][] mask = (boolean[][])mx_my_mz_mask[3];
    		// When the reader returns more than six entries, indices 6 to 8 hold the cell sizes.
    		if (mx_my_mz_mask.length > 6) {
        		dx = ((Double)mx_my_mz_mask[6]).doubleValue();
        		dy = ((Double)mx_my_mz_mask[7]).doubleValue();
        		dz = ((Double)mx_my_mz_mask[8]).doubleValue();
    		}
			// Command-line sizes win over the file: one value sets all three, two set dx and dy
			// and leave dz at the first. For example, -w 2 3 gives dx=2, dy=3, dz=2.
			if (voxel != null && voxel.length >= 1) {
				dx = voxel[0];
				dy = voxel[0];
				dz = voxel[0];
				if (voxel.length >= 2) { 
					dy = voxel[1];
					if (voxel.length >= 3) { dz = voxel[2]; }
				}
			}

			if (verbose) {
				System.out.println("mx, my, mz: "+mx+", "+my+", "+mz);
				System.out.println("dx, dy, dz: "+dx+", "+dy+", "+dz);
    		}

			//----- display the image mask -------
    		if (show_images) {
    			xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, mask);
    		}

    		//----- create the distance transform -------
    		if (verbose) { System.out.println("calculate Euclidian distance transform"); }
    		// Passes the same cell sizes it printed, so the map is in those real units.
    		xnEucDistTransDxyzF32 dist = new xnEucDistTransDxyzF32(mx, my, mz, dx, dy, dz, mask);
    		dist.calcDist(thread_cnt);
    		float[][] distmap = dist.result;

    		//----- store the distance transform -------
    		if (outdir != null) {
	    		// Nothing is written without -o. RGB output goes through dist2RGBimag; otherwise a
	    		// single slice is written as one 32-bit image and a volume as a stack that records
	    		// the cell sizes.
	    		if (rgb_images) {
					if (verbose) { System.out.println("store RGB images"); }
					dist2RGBimag(outdir, "xDst", mx, my, mz, distmap);
	    		} else {
	    			if (mz == 1) {
	    				if (verbose) { System.out.println("store gray level image to "+outdir); }
	    				xImageVolIO.writeIma32(outdir, distmap[0], mx, my);
	    			} else {
	    				if (verbose) { System.out.println("store gray level image volume to "+outdir); }
	    				xImageVolIO.writeVol32(outdir, "xDst", distmap,
	    						new int[] { mx, my, mz }, new double[] { dx, dy, dz });
	    			}
	    		}
    		}

			//----- display the distance map -------
			if (show_images) {
				xDisplay.dispGrayRGBvol(mx, my, mz, distmap, 1024, 1024, 2, "dictance map volume", true, true);
			}
			
			if (verbose) { System.out.println("total processing time: "+xTimer.calcDHMS(System.currentTimeMillis() - start_time)); }
	    }
	  }



  /**
   * Print the computed distance map slice by slice
   */
  public void printMsk(){
    System.out.println();
    System.out.println("mx = " + mx);
    System.out.println("my = " + my);
    System.out.println("mz = " + mz);
    System.out.println();
    // Each slice is printed in its own block with x index rows above and below and y mod 10 on
    // both sides.
    for(int k = 0; k < mz; k++) {
      System.out.println(k + ":");
      System.out.print("  ");
      for(int x = 0; x < mx; x++){
        // Each column is five characters wide, matching the five-dash rulers and the %5.2f values.
        xFormat.printf("  %02d ", new xParam().put(x));
      }
      System.out.println();
      System.out.print("  ");
      for(int x = 0; x < mx; x++){
        System.out.print("-----");
      }
      System.out.println();
      for(int y = 0; y < my; y++){
        System.out.print((y % 10) + "|");
        for(int x = 0; x < mx; x++){
          int i = x + y * mx;
          // Zero-distance (background) cells print as five blanks, so only the mask cells show
          // numbers.
          if(result[k][i] > 0){
            String dst = xFormat.sprintf("%5.2f", new xParam().put(result[k][i]));
            System.out.print(dst);
          }else{
            System.out.print("     ");
          }
        }
        System.out.println("|" + (y % 10));
      }
      System.out.print("  ");
      for(int x = 0; x < mx; x++){
        System.out.print("-----");
      }
      System.out.println();
      System.out.print("  ");
      for(int x = 0; x < mx; x++){
        xFormat.printf("  %02d ", new xParam().put(x));
      }
      System.out.println();
    }
    System.out.println();

  }


  // -----------------------
  // ====== CONSTRUCTOR ====
  // -----------------------

  /**
   * Constructor for preparing the algorithm
   * @param mx is the number of cells (pixels/voxels) in x-direction
   * @param my is the number of cells (pixels/voxels) in y-direction
   * @param mz is the number of cells (pixels/voxels) in z-direction
   * @param dx is the real width of the cells in x-direction
   * @param dy is the real width of the cells in y-direction
   * @param dz is the real width of the cells in z-direction
   * @param origin is the mask; cells that are false have distance 0,
   *  for the true cells the distance to the nearest false cell is calculated.
   */  
  public xnEucDistTransDxyzF32(int mx, int my, int mz, double dx, double dy, double dz, boolean[][] origin)
  {
    // The constructor only stores its arguments; nothing is computed until calcDist is called.
    this.mx = mx;
    this.my = my;
    this.mz = mz;
    this.dx = dx;
    this.dy = dy;
    this.dz = dz;
    this.origin = origin;
    // A null mask is only reported here; the constructor still finishes.
    if (origin == null) System.out.println("error in xnEucDistTransDxyzF32: 'origin' is null");
  }


  /**
   * Saito and Toriwaki algorithm with the Meijster/Roerdink/Hesselink
   * optimization, running on several threads.
   * @param mx is the number of cells (pixels/voxels) in x-direction
   * @param my is the number of cells (pixels/voxels) in y-direction
   * @param mz is the number of cells (pixels/voxels) in z-direction
   * @param dx is the real width of the cells in x-direction
   * @param dy is the real width of the cells in y-direction
   * @param dz is the real width of the cells in z-direction
   * @param origin is the mask the distance is calculated for
   * @param thread_cnt is the number of threads used
   * @return the Euclidean distance map
   */
  public static float[][] calcDist(int mx, int my, int mz, double dx, double dy, double dz, boolean[][] origin, int thread_cnt) {
	  // Convenience wrapper that builds an instance, runs the threaded computation and returns its
	  // result array.
	  xnEucDistTransDxyzF32 dist = new xnEucDistTransDxyzF32(mx, my, mz, dx, dy, dz, origin);
	  dist.calcDist(thread_cnt);
	  return dist.result;
  }

  /**
   * Sequential version: the three phases are chained, and each one allocates a new array and
   * returns it, so result only ends up holding squared distances after the last phase.
   */
  public void calcDist() {
    result = phaseSaitoX(mx, my, mz, dx, origin);
    result = phaseSaitoY(mx, my, mz, dy, result);
    // A single slice has no z neighbours, so the Z phase is skipped and the XY squared distances
    // are final.
    if (mz > 1) { result = phaseSaitoZ(mx, my, mz, dz, result); }
    // The phases work on squared distances so that their sums stay exact; the root is taken once,
    // at the end.
    for (int k = 0; k < mz; k++) {
        for (int t = 0; t < mx * my; t++) {
            result[k][t] = (float)Math.sqrt(result[k][t]);
        }
    }
  }

  /**
   * Multi-threaded version with the same phases; each phase gets fresh claim flags and fresh
   * Thread objects, because a Thread cannot be started twice.
   */
  public void calcDist(int thread_cnt) {
	  if (thread_cnt == 1) { calcDist(); return; }

	  float[][] sdtX;
	  float[][] sdtXY;
	  boolean[] izCalc;
	  Thread[] tThread;

	  // Output sized from origin, so origin must have mz slices of mx * my cells; the X workers
	  // fill it slice by slice.
	  sdtX = new float[origin.length][origin[0].length];
	  izCalc = new boolean[mz];
      tThread = new Thread[thread_cnt];
      // Every worker gets the same arrays and flag array; a slice is processed by whichever thread
      // claims it first.
      for (int t = 0; t < thread_cnt; t++) {
    	  tThread[t] = new PhaseSaitoXThread(mx, my, mz, dx, origin, sdtX, izCalc);
          tThread[t].start();
      }
      // All workers are joined before the next phase. The Y phase reads sdtX, and the Z phase
      // reads across every slice of sdtXY, so the earlier phase must be complete and its writes
      // visible.
      try { for (int t = 0; t < thread_cnt; t++) { tThread[t].join(); } }
      catch (InterruptedException e) {}

      // The Y phase reads only sdtX and writes this new array, so slices handled in parallel never
      // write to the same cells.
      sdtXY = new float[sdtX.length][sdtX[0].length];
      izCalc = new boolean[mz];
      tThread = new Thread[thread_cnt];
      for (int t = 0; t < thread_cnt; t++) {
    	  tThread[t] = new PhaseSaitoYThread(mx, my, mz, dy, sdtX, sdtXY, izCalc);
          tThread[t].start();
      }
      try { for (int t = 0; t < thread_cnt; t++) { tThread[t].join(); } }
      catch (InterruptedException e) {}

      // In the Z phase work is split by row y instead of by slice, since each z column crosses all
      // slices; the claim flags are therefore sized my.
      if (mz > 1) {
    	  float[][] sdtXYZ = new float[sdtXY.length][sdtXY[0].length];
    	  boolean[] iyCalc = new boolean[my];
          tThread = new Thread[thread_cnt];
          for (int t = 0; t < thread_cnt; t++) {
        	  tThread[t] = new PhaseSaitoZThread(mx, my, mz, dz, sdtXY, sdtXYZ, iyCalc);
              tThread[t].start();
          }
          try { for (int t = 0; t < thread_cnt; t++) { tThread[t].join(); } }
          catch (InterruptedException e) {}
          result = sdtXYZ;
      } else {
          result = sdtXY;
      }

      // The square root is taken on the calling thread after the last join.
      for (int k = 0; k < mz; k++) {
          for (int t = 0; t < mx * my; t++) {
              result[k][t] = (float)Math.sqrt(result[k][t]);
          }
      }
  }

  /**
   * Returns three arrays of the same shape: the distances, the in-slice index of each cell and the
   * slice index of each cell. Each position in them describes one cell, in the order
   * xSortHugeO.sort leaves the cells.
   */
  public Object[] calcDistSort(int thread_cnt) {
	  calcDist(thread_cnt);
	  // Each cell is wrapped together with its position, so the position travels with the value
	  // through the sort.
	  xSort[][] sw = new xSort[result.length][result[0].length];
	  for (int k = 0; k < mz; k++) {
          for (int t = 0; t < mx * my; t++) {
              sw[k][t] = new xSort(result[k][t], t, k);
          }
	  }
	  // xSort.compareTo compares only val, smaller first, and treats equal values as equal.
	  xSortHugeO.sort(sw);
	  // Read back in [k][t] order, so the n-th cell of the sorted order sits at the same [k][t] in
	  // all three arrays.
	  float[][] sdt = new float[result.length][result[0].length];
	  int[][] indxy = new int[result.length][result[0].length];
	  int[][] indz = new int[result.length][result[0].length];
      for (int k = 0; k < mz; k++) {
          for (int t = 0; t < mx * my; t++) {
        	  sdt[k][t] = sw[k][t].val;
        	  indxy[k][t] = sw[k][t].indxy;
        	  indz[k][t] = sw[k][t].indz;
          }
      }
	  return new Object[] { sdt, indxy, indz }; 
  }

  /**
   * Same as calcDistSort(int) but computes on the calling thread.
   */
  public Object[] calcDistSort() {
	  calcDist();
	  xSort[][] sw = new xSort[result.length][result[0].length];
	  for (int k = 0; k < mz; k++) {
		  for (int t = 0; t < mx * my; t++) {
			  sw[k][t] = new xSort(result[k][t], t, k);
		  }
	  }
	  xSortHugeO.sort(sw);
	  float[][] sdt = new float[result.length][result[0].length];
	  int[][] indxy = new int[result.length][result[0].length];
	  int[][] indz = new int[result.length][result[0].length];
	  for (int k = 0; k < mz; k++) {
		  for (int t = 0; t < mx * my; t++) {
			  sdt[k][t] = sw[k][t].val;
			  indxy[k][t] = sw[k][t].indxy;
			  indz[k][t] = sw[k][t].indz;
		  }
	  }
	  return new Object[] { sdt, indxy, indz }; 
  }

  /**
   * Static form without threads. Unlike the other sort variants it takes no square root, so sdt1
   * holds squared distances; the order is the same, since the root does not change it.
   */
  public static Object[] calcDistSort(int mx, int my, int mz, double dx, double dy, double dz, boolean[][] origin) {
	  float[][] sdt = phaseSaitoX(mx, my, mz, dx, origin);
	  sdt = phaseSaitoY(mx, my, mz, dy, sdt);
	  if (mz > 1) { sdt = phaseSaitoZ(mx, my, mz, dz, sdt); }
	  xSort[][] sw = new xSort[sdt.length][sdt[0].length];
	  for (int k = 0; k < mz; k++) {
          for (int t = 0; t < mx * my; t++) {
              sw[k][t] = new xSort(sdt[k][t], t, k);
          }
	  }
	  xSortHugeO.sort(sw);
	  float[][] sdt1 = new float[sdt.length][sdt[0].length];
	  int[][] indxy = new int[sdt.length][sdt[0].length];
	  int[][] indz = new int[sdt.length][sdt[0].length];
      for (int k = 0; k < mz; k++) {
          for (int t = 0; t < mx * my; t++) {
        	  sdt1[k][t] = sw[k][t].val;
        	  indxy[k][t] = sw[k][t].indxy;
        	  indz[k][t] = sw[k][t].indz;
          }
      }
	  return new Object[] { sdt1, indxy, indz }; 
  }

  /**
   * Static sequential distance map; returns the square-rooted array and keeps no instance state.
   */
  public static float[][] calcDist(int mx, int my, int mz, double dx, double dy, double dz, boolean[][] origin) {
    float[][] sdt = phaseSaitoX(mx, my, mz, dx, origin);
    sdt = phaseSaitoY(mx, my, mz, dy, sdt);
    if (mz > 1) { sdt = phaseSaitoZ(mx, my, mz, dz, sdt); }
    for (int k = 0; k < mz; k++) {
        for (int t = 0; t < mx * my; t++) {
            sdt[k][t] = (float)Math.sqrt(sdt[k][t]);
        }
    }
    return(sdt);
  }


  /**
   * X-phase of Saito and Toriwaki
   */
  public static float[][] phaseSaitoX(int mx, int my, int mz, double dx, boolean[][] O) {
	// Works row by row. A forward and a backward sweep give each cell its distance to the nearest
	// false cell in that row, which is then squared. Rows without a false cell stay infinite.
	float[][] sdt = new float[O.length][O[0].length];
    for (int k = 0; k < mz; k++) {
        for (int y = 0; y < my; y++) {
      	  	// The first cell of the row seeds the forward sweep: 0 for a source, otherwise
      	  	// infinity until a source is met.
      	  	if (!O[k][y * mx]) { sdt[k][y * mx] = 0; } else { sdt[k][y * mx] = Float.POSITIVE_INFINITY; }
	        for (int x = 1; x < mx; x++) {
	            if (!O[k][x + y * mx]) {
	                sdt[k][x + y * mx] = 0;
	            } else {
	                // Adds one cell width to the left neighbour. For example, with dx=10 the row T
	                // T F T becomes inf, inf, 0, 10 after this sweep.
	                sdt[k][x + y * mx] = sum((float)dx, sdt[k][x - 1 + y * mx]);
	            }
	        }
	        // The backward sweep takes the right neighbour plus dx where that is smaller. The
	        // example row becomes 20, 10, 0, 10, which squares to 400, 100, 0, 100.
	        for (int x = mx - 2; x >= 0; x--) {
	            if (sdt[k][x + 1 + y * mx] < sdt[k][x + y * mx]) {
	                sdt[k][x + y * mx] = sum((float)dx, sdt[k][x + 1 + y * mx]);
	            }
	        }
	        // mul keeps infinity for rows without a source, so the Y phase sees an infinite base
	        // there.
	        for (int x = 0; x < mx; x++) {
	            sdt[k][x + y * mx] = mul(sdt[k][x + y * mx], sdt[k][x + y * mx]);
	        }
        }
    }
    return sdt;
  }

  /**
   * Y-phase of Saito and Toriwaki
   */
  public static float[][] phaseSaitoY(int mx, int my, int mz, double dy, float[][] sdtX) {
	// Each x column of each slice is treated on its own. Every row y adds the parabola (p -
	// dy*y)^2 + sdtX[y], and the output keeps the lower envelope sampled at each row.
	float[][] sdtXY = new float[sdtX.length][sdtX[0].length];
	// s holds the row indices of the parabolas on the lower envelope and t holds the positions
	// (dy * row) of their first rows; q is the index of the last valid entry.
	int[] s = new int[my];
	float[] t = new float[my];
    for (int k = 0; k < mz; k++) {
        for (int x = 0; x < mx; x++) {
            // Row 0 always starts the stack with segment start 0; later rows can replace it when
            // the stack is emptied.
            int q = 0;
            s[0] = 0;
            t[0] = 0;
            // Example with dy=1, my=4 and column values 0, inf, inf, 0. Rows 1 and 2 give infinite
            // sep values and are never pushed. Row 3 gives sep 1.5 and w 2.5, so it is pushed with
            // s[1]=3 and t[1]=2.
            for (int y = 1; y < my; y++) {
            	// The top parabola is popped while the new one is lower at the top's segment
            	// start. Comparing inf with inf is false, so an infinite row never removes an
            	// entry.
            	while ((q >= 0) && (ff(t[q], (float)dy * s[q], sdtX[k][x + s[q] * mx]) > ff(t[q], (float)dy * y, sdtX[k][x + y * mx]))) { q--; }
            	// Every entry was beaten, so the new row becomes the only entry and still starts
            	// at 0.
            	if (q < 0) {
                    q = 0;
                    s[0] = y;
            	} else {
                    // Segment start for the new parabola. sep works in scaled coordinates (dy *
                    // index), and one dy is added; t keeps the row w falls in, the first row the
                    // new parabola wins.
                    float w = (float)dy + sep((float)dy * s[q], (float)dy * y, sdtX[k][x + s[q] * mx], sdtX[k][x + y * mx]);
                    // A segment that would start at or past the last row (dy * my) is not pushed.
                    // An infinite w, from an infinite base or value, is never pushed either.
                    if (w < dy * my) {
                        q++;
                        s[q] = y;
                        // The segment start is rounded down to a multiple of dy, so it matches the
                        // dy*y positions used in the backward scan.
                        t[q] = (float)dy * (float)Math.floor(w / dy);
                    }
            	}
            }
            // The backward scan begins with the last pushed entry. In the example, row 3 gets 0
            // and row 2 gets (2-3)^2 = 1 from s[1]; then q drops to 0, so rows 1 and 0 get 1 and 0
            // from row 0.
            for (int y = my - 1; y >= 0; y--) {
            	// The min keeps the row's own X value where it is smaller than the envelope value
            	// computed at this row.
            	sdtXY[k][x + y * mx] = Math.min( sdtX[k][x + y * mx], ff((float)dy * y, (float)dy * s[q], sdtX[k][x + s[q] * mx]) );
            	// Compares the cell position with the segment starts; every entry whose segment
            	// starts at this cell or later gives way to the previous one.
            	while (q > 0 && (float)dy * y <= t[q]) { q--; }
            }
        }
    }
    return sdtXY;
  }

  /**
   * Z-phase of Saito and Toriwaki
   */
  public static float[][] phaseSaitoZ(int mx, int my, int mz, double dz, float[][] sdtXY) {
	// The Y algorithm applied along z: for each (x, y) position it runs the envelope over the
	// slices, with slice positions dz*z.
	float[][] sdtXYZ = new float[sdtXY.length][sdtXY[0].length];
	int[] s = new int[mz];
	float[] t = new float[mz];
    // s and t are sized mz, and q, s[0] and t[0] are reset for every column, so the same buffers
    // serve all columns.
    for (int y = 0; y < my; y++) {
        for (int x = 0; x < mx; x++) {
            int q = 0;
            s[0] = 0;
            t[0] = 0;
            for (int z = 1; z < mz; z++) {
            	// The same pop rule as in the Y phase; here the values of one (x, y) position are
            	// read from a different slice for each z.
            	while ((q >= 0) && (ff(t[q], (float)dz * s[q], sdtXY[s[q]][x + y * mx]) > ff(t[q], (float)dz * z,sdtXY[z][x + y * mx]))) { q--; }
            	if (q < 0) {
                    q = 0;
                    s[0] = z;
            	} else {
                    // sep works in units of dz here; adding one dz and rounding down below gives
                    // the first slice the new parabola wins.
                    float w = (float)dz + sep((float)dz * s[q], (float)dz * z, sdtXY[s[q]][x + y * mx], sdtXY[z][x + y * mx]);
                    if (w < dz * mz) {
                        q++;
                        s[q] = z;
                        t[q] = (float)dz * (float)Math.floor(w / dz);
                    }
            	}
            }
            // With mz=1 only slice 0 is visited, but calcDist calls this phase only for mz > 1.
            for (int z = mz - 1; z >= 0; z--) {
            	sdtXYZ[z][x + y * mx] = Math.min( sdtXY[z][x + y * mx], ff((float)dz * z, (float)dz * s[q], sdtXY[s[q]][x + y * mx]) );
            	// Compares the slice position with the segment starts; every entry whose segment
            	// starts at this slice or later gives way to the previous one.
            	while (q > 0 && (float)dz * z <= t[q]) { q--; }
            }
        }
    }
    return sdtXYZ;
  }


  // -----------------------
  // ====== THREAD CLASSES ====
  // -----------------------
  private static class PhaseSaitoXThread extends Thread {
	  /**
	   * X-phase worker: it claims whole slices and runs on each one the same row sweeps as
	   * phaseSaitoX, writing straight into the shared sdtX.
	   */
	  private int mx, my, mz;
	  private double dx;
	  private boolean[][] O;
	  private final float INFTY = Float.POSITIVE_INFINITY;
	  private float[][] sdtX;
	  private boolean[] izCalc;
	  
	  /**
	   * The arrays are shared, not copied; each slice is written only by the worker that claimed
	   * it.
	   */
	  public PhaseSaitoXThread(int mx, int my, int mz, double dx, boolean[][] O, float[][] sdtX, boolean[] izCalc) {
		  this.mx = mx;
		  this.my = my;
		  this.mz = mz;
		  this.dx = dx;
		  this.O = O;
		  this.sdtX = sdtX;
		  this.izCalc = izCalc;
	  }

	  /**
	   * Keeps claiming slices until no unclaimed flag is left, so faster threads take more slices.
	   */
	  public void run() {
	      int iz = 0;
	      boolean all_done = false;
	      while (!all_done) {
	      	// claim the next unprocessed slice
	      	synchronized (izCalc) {
	      		// Search and mark happen together under the lock, so no slice is claimed twice;
	      		// the search starts at 0 each time, which is fine because claimed flags stay true.
	      		for (iz = 0; iz < izCalc.length; iz++) if (!izCalc[iz]) break;
	      		if (iz >= izCalc.length) {
	      			all_done = true;
	      		} else {
	      			izCalc[iz] = true;
	      		}
	      	}
	      	// Once all_done is set, the loop ends without further work.
	      	if (!all_done) 
		        for (int y = 0; y < my; y++) {
		      	  	// The same seeding and sweeps as phaseSaitoX, applied to slice iz only.
		      	  	if (!O[iz][y * mx]) { sdtX[iz][y * mx] = 0; } else { sdtX[iz][y * mx] = INFTY; }
			        for (int x = 1; x < mx; x++) {
			            if (!O[iz][x + y * mx]) {
			                sdtX[iz][x + y * mx] = 0;
			            } else {
			                sdtX[iz][x + y * mx] = sum((float)dx, sdtX[iz][x - 1 + y * mx]);
			            }
			        }
			        for (int x = mx - 2; x >= 0; x--) {
			            if (sdtX[iz][x + 1 + y * mx] < sdtX[iz][x + y * mx]) {
			                sdtX[iz][x + y * mx] = sum((float)dx, sdtX[iz][x + 1 + y * mx]);
		                }
			        }
			        for (int x = 0; x < mx; x++) {
			            sdtX[iz][x + y * mx] = mul(sdtX[iz][x + y * mx], sdtX[iz][x + y * mx]);
			        }
		        }
	      }
	  }
  }


  /**
   * Y-phase worker: it claims slices like the X worker and runs the column envelope of phaseSaitoY
   * on each, reading sdtX and writing sdtXY.
   */
  private static class PhaseSaitoYThread extends Thread {
	  private int mx, my, mz;
	  private double dy;
	  private float[][] sdtX;
	  private final float INFTY = Float.POSITIVE_INFINITY;
	  private float[][] sdtXY;
	  private boolean[] izCalc;
	  
	  public PhaseSaitoYThread(int mx, int my, int mz, double dy, float[][] sdtX, float[][] sdtXY, boolean[] izCalc) {
		  this.mx = mx;
		  this.my = my;
		  this.mz = mz;
		  this.dy = dy;
		  this.sdtX = sdtX;
		  this.sdtXY = sdtXY;
		  this.izCalc = izCalc;
	  }

	  public void run() {
	      // The stack buffers are created inside run, so each thread has its own, and they are
	      // reused for every column it handles.
	      int[] s = new int[my];
	      float[] t = new float[my];
	      int iz = 0;
	      boolean all_done = false;
	      while (!all_done) {
	      	// claim the next unprocessed slice
	      	synchronized (izCalc) {
	      		for (iz = 0; iz < izCalc.length; iz++) if (!izCalc[iz]) break;
	      		if (iz >= izCalc.length) {
	      			all_done = true;
	      		} else {
	      			izCalc[iz] = true;
	      		}
	      	}
	      	// Every x column of the claimed slice goes through the lower envelope; the loop logic
	      	// is the same as in phaseSaitoY.
	      	if (!all_done) 
		        for (int x = 0; x < mx; x++) {
		            int q = 0;
		            s[0] = 0;
		            t[0] = 0;
		            for (int y = 1; y < my; y++) {
		            	while ((q >= 0) && (ff(t[q], (float)dy * s[q], sdtX[iz][x + s[q] * mx]) > ff(t[q], (float)dy * y, sdtX[iz][x + y * mx]))) { q--; }
		            	if (q < 0) {
		                    q = 0;
		                    s[0] = y;
		            	} else {
		                    float w = (float)dy + sep((float)dy * s[q], (float)dy * y, sdtX[iz][x + s[q] * mx], sdtX[iz][x + y * mx]);
		                    if (w < dy * my) {
		                        q++;
		                        s[q] = y;
		                        t[q] = (float)dy * (float)Math.floor(w / dy);
		                    }
		            	}
		            }
		            for (int y = my - 1; y >= 0; y--) {
		            	sdtXY[iz][x + y * mx] = Math.min( sdtX[iz][x + y * mx], ff((float)dy * y, (float)dy * s[q], sdtX[iz][x + s[q] * mx]) );
		            	while (q > 0 && (float)dy * y <= t[q]) { q--; }
		            }
		        }
	      }
	  }
  }

 
  /**
   * Z-phase worker: it claims rows y rather than slices. For each x in the row it runs the z
   * envelope over all slices, reading sdtXY and writing sdtXYZ.
   */
  private static class PhaseSaitoZThread extends Thread {
	  private int mx, my, mz;
	  private double dz;
	  private float[][] sdtXY;
	  private final float INFTY = Float.POSITIVE_INFINITY;
	  private float[][] sdtXYZ;
	  private boolean[] iyCalc;
	  
	  public PhaseSaitoZThread(int mx, int my, int mz, double dz, float[][] sdtXY, float[][] sdtXYZ, boolean[] iyCalc) {
		  this.mx = mx;
		  this.my = my;
		  this.mz = mz;
		  this.dz = dz;
		  this.sdtXY = sdtXY;
		  this.sdtXYZ = sdtXYZ;
		  this.iyCalc = iyCalc;
	  }

	  public void run() {
	      // Sized mz because a z stack can hold at most one entry per slice.
	      int[] s = new int[mz];
	      float[] t = new float[mz];
	      int iy = 0;
	      boolean all_done = false;
	      while (!all_done) {
	      	// claim the next unprocessed row
	      	synchronized (iyCalc) {
	      		// Claims row iy under the lock on the row flags, in the same way the other workers
	      		// claim slices.
	      		for (iy = 0; iy < iyCalc.length; iy++) if (!iyCalc[iy]) break;
	      		if (iy >= iyCalc.length) {
	      			all_done = true;
	      		} else {
	      			iyCalc[iy] = true;
	      		}
	      	}
	      	if (!all_done) 
		        for (int x = 0; x < mx; x++) {
		            int q = 0;
		            s[0] = 0;
		            t[0] = 0;
		            for (int z = 1; z < mz; z++) {
		            	// Reads the (x, iy) position from slice s[q] and from slice z; this is why
		            	// all of sdtXY must be finished before this phase starts.
		            	while ((q >= 0) && (ff(t[q], (float)dz * s[q], sdtXY[s[q]][x + iy * mx]) > ff(t[q], (float)dz * z,sdtXY[z][x + iy * mx]))) { q--; }
		            	if (q < 0) {
		                    q = 0;
		                    s[0] = z;
		            	} else {
		                    float w = (float)dz + sep((float)dz * s[q], (float)dz * z, sdtXY[s[q]][x + iy * mx], sdtXY[z][x + iy * mx]);
		                    if (w < dz * mz) {
		                        q++;
		                        s[q] = z;
		                        t[q] = (float)dz * (float)Math.floor(w / dz);
		                    }
		            	}
		            }
		            for (int z = mz - 1; z >= 0; z--) {
		            	sdtXYZ[z][x + iy * mx] = Math.min( sdtXY[z][x + iy * mx], ff((float)dz * z, (float)dz * s[q], sdtXY[s[q]][x + iy * mx]) );
		            	while (q > 0 && (float)dz * z <= t[q]) { q--; }
		            }
		        }
	      }
	  }
  }
 

  
  // -----------------------
  // ====== XFUNCTION ====
  // -----------------------
  /**
   * f(x,i,gi) = (x-i)^2 + gi;
   */
  private static float ff( float pos, float shift, float base)  { return sum( ( pos - shift)*( pos - shift), base); }

  /**
   * Returns the real x where ff(x,i,gi) = ff(x,u,gu) for parabola i and u.<br>
   * In case of no intersection INFTY is returned.
   */
  private static float sep( float i, float u, float gi, float gu){
    // Intersection of two parabolas in scaled coordinates; for example i=0, u=3, gi=gu=0 gives 9/6
    // = 1.5. opp keeps an infinite gi positive, so the result is +inf rather than a negative
    // value; callers always pass u > i, so the divisor is not zero there.
    return div( sum( sum( u*u - i*i,  gu ), opp( gi)), 2.0f * (u-i));
  }

  // -----------------------
  // ====== SUM + ====
  // -----------------------
  /**
   * Summation; the result is infinity if one of the summands is infinity.
   */
  private static float sum( float a, float b){ return ( a == Float.POSITIVE_INFINITY || b == Float.POSITIVE_INFINITY) ? Float.POSITIVE_INFINITY : a + b; }

//-----------------------
  //====== MUL * ====
  //-----------------------
  /**
   * Multiplication; the result is infinity if one of the factors is infinity.
   */
  private static float mul( float a, float b){ return ( a == Float.POSITIVE_INFINITY || b == Float.POSITIVE_INFINITY) ? Float.POSITIVE_INFINITY : a * b; }

  // -----------------------
  // ====== OPPPOSITE - ====
  // -----------------------
  /**
   * Negation; positive infinity stays positive infinity.
   */
  private static float opp( float a){ return a == Float.POSITIVE_INFINITY ? Float.POSITIVE_INFINITY : -a; }

  // -----------------------
  // ====== DIVISION / ====
  // -----------------------
  /**
   * Division; the result is positive infinity if the divisor is zero or the dividend is infinity.
   */
  private static float div( float a, float b){
    // The zero divisor is checked first, so parabolas sharing the same position give infinity.
    if ( b==0.0f) return Float.POSITIVE_INFINITY;
    if ( a==Float.POSITIVE_INFINITY) return Float.POSITIVE_INFINITY;
    return a/b;
  }

  /**
   * Colour-codes the distance map and writes it as an RGB volume with no cell sizes; cells with
   * distance 0 or less are black.
   */
  public static void dist2RGBimag(String outdir, String name, int mx, int my, int mz, float[][] dist) {
		int[][] d2rgb = new int[dist.length][dist[0].length];
		// Four ramps of 256 entries with exponent 0.7: blue to cyan, cyan to green, green to
		// yellow, then yellow to red.
		int[][] palette = new int[4 * 256][3];
		for (int i = 0; i < 256; i++) {
		    palette[i][0] = 0;
		    palette[i][1] = (int)(255.0 * Math.pow( (double)i / 256.0 , 0.7));
		    palette[i][2] = 255;

		    palette[256 + i][0] = 0;
		    palette[256 + i][1] = 255;
		    palette[256 + i][2] = (int)(255.0 * Math.pow( 1.0 - (double)i / 256.0 , 0.7));

		    palette[512 + i][0] = (int)(255.0 * Math.pow( (double)i / 256.0 , 0.7));
		    palette[512 + i][1] = 255;
		    palette[512 + i][2] = 0;

		    palette[768 + i][0] = 255;
		    palette[768 + i][1] = (int)(255.0 * Math.pow( 1.0 - (double)i / 256.0 , 0.7));
		    palette[768 + i][2] = 0;
		}

		// The largest distance maps to palette index 1023, so colours are relative to each volume.
		float max_dist = dist[0][0];
		for (int k = 0; k < dist.length; k++) { for (int t = 0; t < dist[k].length; t++) { max_dist = Math.max(max_dist, dist[k][t]); } }
		for (int k = 0; k < dist.length; k++) {
			for (int t = 0; t < dist[k].length; t++) {
		    	// Linear scaling, for example max 20 and distance 5 give round(1023 * 0.25) = 256,
		    	// which is pure cyan (0, 255, 255).
		    	int pidx = (int)Math.round(1023.0 * dist[k][t] / max_dist);
		    	// getRGB packs the colour as an int with full alpha, the form the RGB writer
		    	// receives.
		    	if (dist[k][t] > 0) d2rgb[k][t] = new Color(palette[pidx][0], palette[pidx][1], palette[pidx][2]).getRGB();
		    	else d2rgb[k][t] = new Color(0, 0, 0).getRGB();
		    }
		}
		xImageVolIO.writeVolRGB(outdir, name, d2rgb, new int[] { mx, my, mz }, null);
  }

  /**
   * Pairs a distance with the cell's in-slice index and slice index, so they stay together through
   * sorting.
   */
  private static class xSort implements Comparable {
	    public float val;
	    public int indxy;
	    public int indz;

	    public xSort(float val, int idx, int idz) {
	    	this.val = val;
	    	this.indxy = idx;
	    	this.indz = idz;
	    }
	    
  		/**
  		 * Only val is compared; cells with equal distance compare as equal, whatever their
  		 * position.
  		 */
  		public int compareTo (Object o) {
  			xSort oo = (xSort)o;
  			if (this.val > oo.val) { return 1; }
  			else if (this.val == oo.val) { return 0; }
  			else { return -1; }
  		}

  }
  

}
