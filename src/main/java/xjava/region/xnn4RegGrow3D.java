/*
 * Grows connected regions in a volume stored as one array per slice, where each position is {x +
 * y*mx, z}. Growing starts at seed positions and accepts neighbours (6, 18 or 26, set up per
 * instance by createNeighbours) that are set in a mask or whose value lies in [lower, upper].
 * Static methods build one instance, run it for each seed, skip seeds already covered by an
 * earlier region and concatenate the results. With a diameter dd > 0, the constrained variants
 * accept centres whose whole ball fits, using per-step partial balls precomputed by
 * createBallMask, then grow over the union of those balls. main thresholds a volume from disk,
 * grows from command-line seeds and writes the grown voxels.
 */
package xjava.region;

import java.util.Calendar;
import java.util.Vector;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.utilities.xArgs;
import xjava.utilities.xTimer;

/**
 * 3D region growing on image volumes stored slice by slice (positions are {index in slice, slice}).
 * Optionally the growing is constrained by a ball of given diameter that has to fit into the region.
 */
public class xnn4RegGrow3D {
	
	private static final int	DEBUG	= 0;
	
	/** dimensions, image and mask */
	private int			mx, my, mz;						// dimension voi
	/**
	 * Passed unchanged to createNeighbours, which accepts only 1, 6, 18 or 26, so any other value
	 * makes both constructors throw IllegalArgumentException.
	 */
	private int			neighbours;						// direct neighbour pixels: 1, 6, 18, 26

	/** instance method region growing, mask memory */
	private int			wx, wy, wz, wpos;				// walking pointer
	/**
	 * Copy of the current centre as {index in slice, slice}, to which the sxyz offsets are added.
	 */
	private int[]		wxyz;
	/**
	 * Per-axis neighbour offsets, each in -1..1, listed with z slowest and x fastest. Bounds are
	 * tested on these separate coordinates, so a step past a row's end is not taken for a step
	 * into the next row.
	 */
	private int[]		sx, sy, sz;						// all relative coordinates to central point (cpx) 
	/**
	 * The same offsets as {dx + dy*mx, dz}, added directly to a position; e.g. with mx = 100 the
	 * offset (1, -1, 0) becomes {-99, 0}.
	 */
	private int[][]		sxyz;							// relative coordinates for neighbour points (cpx)
	/**
	 * Indexed [dz+1][dy+1][dx+1]; gives back the slot of an offset in sx, sy, sz, which selects
	 * the matching pcnstr* arrays in checkBall and fillBall. Cells not used, the centre included,
	 * stay 0.
	 */
	private int[][][]	sneigh;							// index of each neighbour offset in sx, sy, sz
	
	// instance method region growing, region memory
	private Vector		stack;

	// instance method contrained region growing, mask memory
	private int[]		cnstrx;
	private int[]		cnstry;
	private int[]		cnstrz;
	/**
	 * The same ball points as {dx + dy*mx, dz}, added directly to a position.
	 */
	private int[][]		cnstrxyz;

	// instance method contrained region growing, region memory and control
	private int[][]		pcnstrx;
	private int[][]		pcnstry;
	private int[][]		pcnstrz;
	/**
	 * Incremental points as {dx + dy*mx, dz}; the inner int[] objects are the ones held in
	 * cnstrxyz, shared rather than copied.
	 */
	private int[][][]	pcnstrxyz;
	
	/**
	 * Builds only the neighbour offsets; the cnstr* and pcnstr* arrays stay null, so the
	 * conreggro3D instance methods need the other constructor or a call to createBallMask first.
	 */
	public xnn4RegGrow3D(int mx, int my, int mz, int neighbours) {
		this.mx = mx;
		this.my = my;
		this.mz = mz;
		this.neighbours = neighbours;
		
		createNeighbours(this.neighbours);
	}
	
	/**
	 * Builds the offsets and then the ball of diameter dd; the order matters because
	 * createBallMask reads neighbours, sx, sy and sz.
	 */
	public xnn4RegGrow3D(int mx, int my, int mz, int neighbours, double dd) {
		this.mx = mx;
		this.my = my;
		this.mz = mz;
		this.neighbours = neighbours;
		
		createNeighbours(this.neighbours);
		createBallMask(dd);		
	}

	/**
	 * Reads a volume, sets voxels in [tlow, thigh] to 63 and the rest to 0, grows from the -s
	 * seeds, marks grown voxels 127 and, with -o, writes a volume holding only the grown voxels.
	 * Seeds come as x y z triples.
	 */
	public static void main(String[] args) {
		String infile = null, outfile = null, preamble = "x";
		double tlow = 0.0, thigh = 128.0;
		int[] start = null; double dd = 0;
		int neighbours = 6;
		boolean color = false, verbose = false, display = false;

		if (args.length == 0) args = new String[] {"-u"};
		// The reads below take the returned slots in the same order as the put calls, one per
		// option, and treat null as an option that was not given.
		Object test[] = xArgs.getArgs(args, "xjava.file.xnn4RegGrow3D", 
"This is a program for performing 3D region growing on \n" +
"an image volume.\n", 
			new xArgs()
			.put("-i  <inputPath>", 's', "Input path for image volume.  (Default: " + infile + ")")
			.put("-o  <outputPath>", 's', "Output path for image volume.  (Default: " + outfile + ")")
			.put("-p  <preamble>", 's', "Preamble for new image(s).  (Default: " + preamble + ")")
			.put("-t  <tlow thigh>", 'd', "Threshold for region growing, lower and upper.  (Default: " + tlow + ", " + thigh + ")", 0)
			.put("-s  <sx sy sz ...>", 'i', "Starting xyz points for region growing.  (Default: " + start + ")", 0)
			.put("-w  <dd>", 'd', "Diameter for constrained .  region growing.  (Default: " + dd + ")")
			.put("-b  <neighbours>", 'i', "Number of neighbours for region growing (possible values: 6, 18, 26).  (Default: " + neighbours + ")")
			.put("-c", 'b', "Make color labels (instead of gray level labels)?  (Default: '" + color + "')")
			.put("-v", 'b', "Verbose?  (Default: " + verbose + ")")
			.put("-d", 'b', "Display images?  (Default: " + display + ")")
		);
		
		int testIndex = 0;
		if (test[testIndex++] != null) infile = ((String) test[testIndex-1]).replace('\\', '/');
		// Without an input path there is nothing to grow, so the program exits with status 0.
		if (infile == null) System.exit(0);
		if (test[testIndex++] != null) outfile = ((String) test[testIndex-1]).replace('\\', '/');
		if (test[testIndex++] != null) {
			preamble = (String) test[testIndex-1];
			// A value starting with '-' is taken as no preamble and replaced by the empty string.
			if (preamble.startsWith("-")) preamble = "";
		}
		if (test[testIndex++] != null) {
			double[] tmp = (double[]) test[testIndex-1];
			// Two or more values set both bounds; a single value sets only the upper bound, so -t
			// 200 gives [0.0, 200.0].
			if (tmp.length > 1) {
				tlow = tmp[0]; 
				thigh = tmp[1];
			} else if (tmp.length > 0) {
				thigh = tmp[0];
			} 
		}
		if (test[testIndex++] != null) {
			start = (int[]) test[testIndex-1];
			// One or two values are padded with zeros: {5} becomes {5, 0, 0} and {5, 7} becomes
			// {5, 7, 0}; longer lists are cut into triples later, dropping any incomplete trailing
			// triple.
			if (start.length == 1) start = new int[] {start[0], 0, 0};
			else if (start.length == 2) start = new int[] {start[0], start[1], 0};
		}
		if (test[testIndex++] != null) dd = (Double) test[testIndex-1];
		if (test[testIndex++] != null) neighbours = (Integer) test[testIndex-1];
		// These three flags take no value; their presence flips the default false to true.
		if (test[testIndex++] != null) color = ! color;
		if (test[testIndex++] != null) verbose = ! verbose;
		if (test[testIndex++] != null) display = ! display;
        
        long t00 = System.currentTimeMillis();
		
        if (verbose) System.out.println("Start at " + Calendar.getInstance().getTime());

        // read image volume and convert to mask
		if (verbose) System.out.println("read image volume and convert to mask");
		float[][] voiSrc;
		int nx, ny, nz;
		// The reader returns an Object array: slots 0-2 hold the sizes and slot 3 the slices as
		// float arrays, as requested by 'f'.
		Object oo[] = xImageVolIO.nreadVol(infile, 'f', false);
		nx = (Integer)oo[0]; ny = (Integer)oo[1]; nz = (Integer)oo[2];
		voiSrc = (float[][]) oo[3];
		double[] dxyz = null;
		int[] xyz;
		if (oo.length > 9) {
			xyz = new int[] {(Integer)oo[10], (Integer)oo[11]};
		} else {
			xyz = new int[] {(Integer)oo[7], (Integer)oo[8]};
		}
		// Voxel spacing from slots 4-6 is kept only when at least ten slots came back; otherwise
		// dxyz stays null and is handed to writeVol as null.
		if (oo.length >= 10) {
			dxyz = new double[3];
			dxyz[0] = (Double) oo[4];
			dxyz[1] = (Double) oo[5];
			dxyz[2] = (Double) oo[6];
		}
		if (verbose) {
			System.out.println("image volume mx: " + nx + ", my: " + ny + ", mz: " + nz);
			if (dxyz != null) System.out.println("dxyz: " + dxyz[0] + ", " + dxyz[1] + ", " + dxyz[2]);
		}
		if (display) xDisplay.DispVol(nx, ny, 1024, 1024, 2, voiSrc, "original volume", true, 2);
		if (verbose) System.out.println("threshold mask " + tlow + " - " + thigh);
		// Thresholded voxels get 63 so that background (0), thresholded (63) and grown (127)
		// voxels stay distinct; bounds are inclusive on both sides.
		byte[][] voi = new byte[voiSrc.length][voiSrc[0].length];
		{
			for (int k=0; k<voiSrc.length; k++) {
				for (int i=0; i<voiSrc[k].length; i++) {
					if ((tlow <= voiSrc[k][i]) && (voiSrc[k][i] <= thigh)) {
						voi[k][i] = 63;
					} else {
						voi[k][i] = 0;
					}
				}
			}
		}
		
		// The float volume is not needed after thresholding; clearing the reference before
		// System.gc() lets its memory be reclaimed before growing.
		voiSrc = null;
		System.gc();
		if (display) xDisplay.DispVol(nx, ny, 1024, 1024, 2, voi, "thresholded mask", true, 2);

		// convert starting points to correct values
		if (verbose) System.out.println("adjust starting points");
		// sp holds in-slice indices for the 2D grower and spss {index, slice} pairs for the 3D
		// one; with no -s both stay empty and nothing is grown.
		int[] sp = new int[0];
		int[][] spss = new int[0][];
		if (start != null) {
			sp = new int[start.length / 3];
			spss = new int[start.length / 3][2];
			for (int i=0; i<spss.length; i++) {
				// In-slice index is x + y*nx; e.g. nx = 256 and seed (10, 3, 4) gives sp = 778 and
				// spss = {778, 4}.
				sp[i] = start[3*i+0] + start[3*i+1] * nx;
				spss[i][0] = sp[i];
				spss[i][1] = start[3*i+2];
			}
		}
		
		// apply region growing
		if (verbose) System.out.println("region growing");
		int[][] res = null;
		// A single-slice volume goes to the 2D grower, with 3D neighbour counts mapped to in-plane
		// ones: 6 to 4, 18 or 26 to 8.
		if (nz <= 1) {
			if (neighbours == 6) neighbours = 4;
			else if ((neighbours == 18) || (neighbours == 26)) neighbours = 8;
			int[] res2D = xnRegGrow2D.conreggro2D(nx, ny, sp, neighbours, dd, voi[0]);
	        
	        if (verbose) System.out.println("number of grown voxels: " + res2D.length);

			// fill result back to voi
	        int nres = res2D.length;
			// The 2D result is read as in-slice indices of slice 0.
			for (int i=0; i<nres; i++) {
				voi[0][res2D[i]] = 127;
			}
		} else {
			// Volumes with more slices map 2D counts up, 4 to 6 and 8 to 26; any other value
			// reaches createNeighbours unchanged and is rejected unless it is 1, 6, 18 or 26.
			if (neighbours == 4) neighbours = 6;
			else if ((neighbours == 8)) neighbours = 26;
			// The byte overload counts any nonzero voxel, here 63, as inside; dd <= 0 gives plain
			// growing and dd > 0 the ball-constrained one.
			res = conreggro3D(nx, ny, nz, spss, neighbours, dd, voi);
	        
	        if (verbose) System.out.println("number of grown voxels: " + res.length);

			// fill result back to voi
	        int nres = res.length;
			for (int i=0; i<nres; i++) {
				// Each entry is {index in slice, slice}, so the slice subscript comes first in
				// voi.
				voi[res[i][1]][res[i][0]] = 127;
			}
		}
		System.gc();

		if (display) xDisplay.DispVol(nx, ny, 1024, 1024, 2, voi, "grown mask", true, 2);
		
		// write data to file
		if (outfile != null) {
			if (verbose) System.out.println("write volume to tiff images");
			// Every voxel not marked 127 is cleared, including thresholded voxels (63) that
			// growing did not reach, so the output holds only 127 and 0.
			for (int k=0; k<nz; k++) {
	            for (int i=0; i<nx*ny; i++) {
	                if (voi[k][i] != 127) voi[k][i] = 0;
	            }
	        }
			xImageVolIO.writeVol(outfile, preamble, false, voi, new int[] {nx, ny, nz}, dxyz);
		}
        
		if (verbose) System.out.println("total processing time: " + xTimer.calcDHMS(System.currentTimeMillis() - t00));
	}
	
	/**
	 * Grows from each seed in turn and concatenates the regions. Seeds outside the mask give
	 * nothing, and a seed already inside an earlier region is skipped, so the same region is not
	 * returned twice.
	 */
	public static int[][] reggro3D(int mx, int my, int mz, int[][] init, 
			int neighbours, boolean[][] bwBuf) {
        int[][] res = new int[0][];
        int nres = 0;

        // Records every position already returned; each single growing below uses its own fresh
        // visited buffer, so this array is the only link between seeds.
        boolean[][]	bwBuf2 = new boolean[mz][mx*my];

        xnn4RegGrow3D rg = new xnn4RegGrow3D(mx, my, mz, neighbours);

        for (int i=0; i<init.length; i++) {
			if (bwBuf2[init[i][1]][init[i][0]]) continue;
        	if (bwBuf[init[i][1]][init[i][0]]) {
	            int[][] res2 = rg.reggro3D(init[i], bwBuf);

	            // concat results
	            for (int j=0; j<res2.length; j++) {
	            	bwBuf2[res2[j][1]][res2[j][0]] = true;
	            }
	            nres += res2.length;
	            // Each region is appended by copying into a new array of the combined length; e.g.
	            // earlier results of 3 and a new region of 5 give tmp of length 8 with res2
	            // starting at index 3.
	            int[][] tmp = new int[nres][];
	            System.arraycopy(res, 0, tmp, 0, res.length);
	            System.arraycopy(res2, 0, tmp, res.length, res2.length);
	            res = tmp;
	            System.gc();
        	}
        }

        return res;        
	}
	
	/**
	 * Same as the boolean-mask version, with any nonzero byte counting as inside the mask.
	 */
	public static int[][] reggro3D(int mx, int my, int mz, int[][] init, 
			int neighbours, byte[][] bwBuf) {
        int[][] res = new int[0][];
        int nres = 0;

        boolean[][]	bwBuf2 = new boolean[mz][mx*my];

        xnn4RegGrow3D rg = new xnn4RegGrow3D(mx, my, mz, neighbours);

        for (int i=0; i<init.length; i++) {
			if (bwBuf2[init[i][1]][init[i][0]]) continue;
        	if (bwBuf[init[i][1]][init[i][0]] != 0) {
	            int[][] res2 = rg.reggro3D(init[i], bwBuf);
	            // concat results
	            for (int j=0; j<res2.length; j++) {
	            	bwBuf2[res2[j][1]][res2[j][0]] = true;
	            }
	            nres += res2.length;
	            int[][] tmp = new int[nres][];
	            System.arraycopy(res, 0, tmp, 0, res.length);
	            System.arraycopy(res2, 0, tmp, res.length, res2.length);
	            res = tmp;
	            System.gc();
        	}
        }

        return res;        
	}
	
	/**
	 * Seeds and neighbours qualify when lower <= value <= upper in res561; e.g. lower 10 and upper
	 * 20 accept 10 and 20 but not 21.
	 */
	public static int[][] reggro3D(int mx, int my, int mz, int[][] init, 
			int neighbours, int lower, int upper, int[][] res561) {
        int[][] res = new int[0][];
        int nres = 0;

    	boolean[][]	bwBuf2 = new boolean[mz][mx*my];

        xnn4RegGrow3D rg = new xnn4RegGrow3D(mx, my, mz, neighbours);

        for (int i=0; i<init.length; i++) {
			if (bwBuf2[init[i][1]][init[i][0]]) continue;
			if ((lower <= res561[init[i][1]][init[i][0]]) && (res561[init[i][1]][init[i][0]] <= upper)) {
	            // The instance call gets no visited buffer and allocates its own, so growth from
	            // this seed ignores earlier regions and only the seed test above prevents
	            // duplicates.
	            int[][] res2 = rg.reggro3D(init[i], lower, upper, res561);

	            // concat results
	            for (int j=0; j<res2.length; j++) {
	            	bwBuf2[res2[j][1]][res2[j][0]] = true;
	            }
	            nres += res2.length;
	            int[][] tmp = new int[nres][];
	            System.arraycopy(res, 0, tmp, 0, res.length);
	            System.arraycopy(res2, 0, tmp, res.length, res2.length);
	            res = tmp;
	            System.gc();
			}
        }

        return res;
	}	
	
	/**
	 * Float data with double bounds: each float is widened to double for the comparisons.
	 */
	public static int[][] reggro3D(int mx, int my, int mz, int[][] init, 
			int neighbours, double lower, double upper, float[][] res561) {
        int[][] res = new int[0][];
        int nres = 0;

    	boolean[][]	bwBuf2 = new boolean[mz][mx*my];

        xnn4RegGrow3D rg = new xnn4RegGrow3D(mx, my, mz, neighbours);

        for (int i=0; i<init.length; i++) {
			if (bwBuf2[init[i][1]][init[i][0]]) continue;
			// A NaN value fails both comparisons, so a NaN seed is skipped.
			if ((lower <= res561[init[i][1]][init[i][0]]) && (res561[init[i][1]][init[i][0]] <= upper)) {
	            int[][] res2 = rg.reggro3D(init[i], lower, upper, res561);

	            // concat results
	            for (int j=0; j<res2.length; j++) {
	            	bwBuf2[res2[j][1]][res2[j][0]] = true;
	            }
	            nres += res2.length;
	            int[][] tmp = new int[nres][];
	            System.arraycopy(res, 0, tmp, 0, res.length);
	            System.arraycopy(res2, 0, tmp, res.length, res2.length);
	            res = tmp;
	            System.gc();
			}
        }

        return res;
	}		
	
	/**
	 * Same as the float version with double data.
	 */
	public static int[][] reggro3D(int mx, int my, int mz, int[][] init, 
			int neighbours, double lower, double upper, double[][] res561) {
        int[][] res = new int[0][];
        int nres = 0;

    	boolean[][]	bwBuf2 = new boolean[mz][mx*my];

        xnn4RegGrow3D rg = new xnn4RegGrow3D(mx, my, mz, neighbours);

        for (int i=0; i<init.length; i++) {
			if (bwBuf2[init[i][1]][init[i][0]]) continue;
			if ((lower <= res561[init[i][1]][init[i][0]]) && (res561[init[i][1]][init[i][0]] <= upper)) {
	            int[][] res2 = rg.reggro3D(init[i], lower, upper, res561);

	            // concat results
	            for (int j=0; j<res2.length; j++) {
	            	bwBuf2[res2[j][1]][res2[j][0]] = true;
	            }
	            nres += res2.length;
	            int[][] tmp = new int[nres][];
	            System.arraycopy(res, 0, tmp, 0, res.length);
	            System.arraycopy(res2, 0, tmp, res.length, res2.length);
	            res = tmp;
	            System.gc();
			}
        }

        return res;
	}		
	
	/**
	 * Single-seed growing on a mask given as boolean[][] or byte[][], chosen at run time; any
	 * other type, null included, throws IllegalArgumentException before an instance is built.
	 */
	public static int[][] reggro3D(int mx, int my, int mz, int[] init, 
			int neighbours, 
			Object mask) {
        
    	if (! (mask instanceof boolean[][]) && ! (mask instanceof byte[][])) {
            throw new IllegalArgumentException("image type not supported");
        }

        xnn4RegGrow3D rg = new xnn4RegGrow3D(mx, my, mz, neighbours);	

        if (mask instanceof boolean[][]) {
        	return rg.reggro3D(init, (boolean[][]) mask);
        } else if (mask instanceof byte[][]) {
        	return rg.reggro3D(init, (byte[][]) mask);
        }
        return null;        
	}

	/**
	 * Single-seed growing on int data; an empty array comes back when the seed value lies outside
	 * [lower, upper].
	 */
	public static int[][] reggro3D(int mx, int my, int mz, int[] init, 
			int neighbours, int lower, int upper, int[][] res561) {

        xnn4RegGrow3D rg = new xnn4RegGrow3D(mx, my, mz, neighbours);
        return rg.reggro3D(init, lower, upper, res561);

	}
	
	/**
	 * Accepts float[][] or double[][] data; anything else, null included, throws
	 * IllegalArgumentException.
	 */
	public static int[][] reggro3D(int mx, int my, int mz, int[] init, 
			int neighbours, double lower, double upper, Object res561) {
        
    	if (! (res561 instanceof float[][]) && ! (res561 instanceof double[][])) {
            throw new IllegalArgumentException("image type not supported");
        }

        xnn4RegGrow3D rg = new xnn4RegGrow3D(mx, my, mz, neighbours);	

        if (res561 instanceof float[][]) {
        	return rg.reggro3D(init, lower, upper, (float[][]) res561);
        } else if (res561 instanceof double[][]) {
        	return rg.reggro3D(init, lower, upper, (double[][]) res561);
        }
        return null;        

	}

	/**
	 * Multi-seed constrained growing. dd <= 0 falls back to plain growing with a neighbours-only
	 * instance; dd > 0 builds the ball once and reuses that instance for every seed.
	 */
	public static int[][] conreggro3D(int mx, int my, int mz, int[][] init, 
			int neighbours, double dd,
			boolean[][] bwBuf) {
        int[][] res = new int[0][];
        int nres = 0;

        // Marks every voxel already returned; for dd > 0 these are ball unions, so a seed inside
        // an earlier union is skipped.
        boolean[][]	bwBuf2 = new boolean[mz][mx*my];

        if (dd <= 0) {
	        xnn4RegGrow3D rg = new xnn4RegGrow3D(mx, my, mz, neighbours);
	
	        for (int i=0; i<init.length; i++) {
				if (bwBuf2[init[i][1]][init[i][0]]) continue;
	        	if (bwBuf[init[i][1]][init[i][0]]) {
		            int[][] res2 = rg.reggro3D(init[i], bwBuf);
	
		            // concat results
		            for (int j=0; j<res2.length; j++) {
		            	bwBuf2[res2[j][1]][res2[j][0]] = true;
		            }
		            nres += res2.length;
		            int[][] tmp = new int[nres][];
		            System.arraycopy(res, 0, tmp, 0, res.length);
		            System.arraycopy(res2, 0, tmp, res.length, res2.length);
		            res = tmp;
		            System.gc();
	        	}
	        }
        } else {
	        // createBallMask runs here once and its arrays serve all seeds of this call.
	        xnn4RegGrow3D rg = new xnn4RegGrow3D(mx, my, mz, neighbours, dd);
	
	        for (int i=0; i<init.length; i++) {
				if (bwBuf2[init[i][1]][init[i][0]]) continue;
	        	if (bwBuf[init[i][1]][init[i][0]]) {
		            int[][] res2 = rg.conreggro3D(init[i], bwBuf);
	
		            // concat results
		            for (int j=0; j<res2.length; j++) {
		            	bwBuf2[res2[j][1]][res2[j][0]] = true;
		            }
		            nres += res2.length;
		            int[][] tmp = new int[nres][];
		            System.arraycopy(res, 0, tmp, 0, res.length);
		            System.arraycopy(res2, 0, tmp, res.length, res2.length);
		            res = tmp;
		            System.gc();
	        	}
	        }
        }
        
        return res;        
	}
	
	/**
	 * Byte-mask version of the constrained multi-seed growing; nonzero means inside.
	 */
	public static int[][] conreggro3D(int mx, int my, int mz, int[][] init, 
			int neighbours, double dd,
			byte[][] bwBuf) {
        int[][] res = new int[0][];
        int nres = 0;

        boolean[][]	bwBuf2 = new boolean[mz][mx*my];

        if (dd <= 0) {
	        xnn4RegGrow3D rg = new xnn4RegGrow3D(mx, my, mz, neighbours);
	
	        for (int i=0; i<init.length; i++) {
				if (bwBuf2[init[i][1]][init[i][0]]) continue;
	        	if (bwBuf[init[i][1]][init[i][0]] != 0) {
		            int[][] res2 = rg.reggro3D(init[i], bwBuf);
		            // concat results
		            for (int j=0; j<res2.length; j++) {
		            	bwBuf2[res2[j][1]][res2[j][0]] = true;
		            }
		            nres += res2.length;
		            int[][] tmp = new int[nres][];
		            System.arraycopy(res, 0, tmp, 0, res.length);
		            System.arraycopy(res2, 0, tmp, res.length, res2.length);
		            res = tmp;
		            System.gc();
	        	}
	        }
        } else {
	        xnn4RegGrow3D rg = new xnn4RegGrow3D(mx, my, mz, neighbours, dd);
	
	        for (int i=0; i<init.length; i++) {
				if (bwBuf2[init[i][1]][init[i][0]]) continue;
	        	if (bwBuf[init[i][1]][init[i][0]] != 0) {
		            int[][] res2 = rg.conreggro3D(init[i], bwBuf);
		            // concat results
		            for (int j=0; j<res2.length; j++) {
		            	bwBuf2[res2[j][1]][res2[j][0]] = true;
		            }
		            nres += res2.length;
		            int[][] tmp = new int[nres][];
		            System.arraycopy(res, 0, tmp, 0, res.length);
		            System.arraycopy(res2, 0, tmp, res.length, res2.length);
		            res = tmp;
		            System.gc();
	        	}
	        }
        }
	        
        return res;        
	}
	
	public static int[][] conreggro3D(int mx, int my, int mz, int[][] init, 
			int neighbours, double dd, 
			int lower, int upper, int[][] res561) {
        int[][] res = new int[0][];
        int nres = 0;

    	boolean[][]	bwBuf2 = new boolean[mz][mx*my];

    	// The seed test uses only the seed's own value; for dd > 0 the instance call can still
    	// return an empty region when the seed's ball does not fit within the range.
    	if (dd <= 0) {
	        xnn4RegGrow3D rg = new xnn4RegGrow3D(mx, my, mz, neighbours);
	
	        for (int i=0; i<init.length; i++) {
				if (bwBuf2[init[i][1]][init[i][0]]) continue;
				if ((lower <= res561[init[i][1]][init[i][0]]) && (res561[init[i][1]][init[i][0]] <= upper)) {
		            int[][] res2 = rg.reggro3D(init[i], lower, upper, res561);
		            
		            // concat results
		            for (int j=0; j<res2.length; j++) {
		            	bwBuf2[res2[j][1]][res2[j][0]] = true;
		            }
		            nres += res2.length;
		            int[][] tmp = new int[nres][];
		            System.arraycopy(res, 0, tmp, 0, res.length);
		            System.arraycopy(res2, 0, tmp, res.length, res2.length);
		            res = tmp;
		            System.gc();
				}
	        }
    	} else {
	        xnn4RegGrow3D rg = new xnn4RegGrow3D(mx, my, mz, neighbours, dd);
	
	        for (int i=0; i<init.length; i++) {
				if (bwBuf2[init[i][1]][init[i][0]]) continue;
				if ((lower <= res561[init[i][1]][init[i][0]]) && (res561[init[i][1]][init[i][0]] <= upper)) {
		            int[][] res2 = rg.conreggro3D(init[i], lower, upper, res561);
		            
		            // concat results
		            for (int j=0; j<res2.length; j++) {
		            	bwBuf2[res2[j][1]][res2[j][0]] = true;
		            }
		            nres += res2.length;
		            int[][] tmp = new int[nres][];
		            System.arraycopy(res, 0, tmp, 0, res.length);
		            System.arraycopy(res2, 0, tmp, res.length, res2.length);
		            res = tmp;
		            System.gc();
				}
	        }
    	}
        
        return res;        
	}
	
	/**
	 * Float-data version; NaN values fail every range test.
	 */
	public static int[][] conreggro3D(int mx, int my, int mz, int[][] init, 
			int neighbours, double dd, 
			double lower, double upper, float[][] res561) {
        int[][] res = new int[0][];
        int nres = 0;

    	boolean[][]	bwBuf2 = new boolean[mz][mx*my];

    	if (dd <= 0) {
    		xnn4RegGrow3D rg = new xnn4RegGrow3D(mx, my, mz, neighbours);
	
	        for (int i=0; i<init.length; i++) {
				if (bwBuf2[init[i][1]][init[i][0]]) continue;
				if ((lower <= res561[init[i][1]][init[i][0]]) && (res561[init[i][1]][init[i][0]] <= upper)) {
		            int[][] res2 = rg.reggro3D(init[i], lower, upper, res561);
		            
		            // concat results
		            for (int j=0; j<res2.length; j++) {
		            	bwBuf2[res2[j][1]][res2[j][0]] = true;
		            }
		            nres += res2.length;
		            int[][] tmp = new int[nres][];
		            System.arraycopy(res, 0, tmp, 0, res.length);
		            System.arraycopy(res2, 0, tmp, res.length, res2.length);
		            res = tmp;
		            System.gc();
				}
	        }
    	} else {
    		xnn4RegGrow3D rg = new xnn4RegGrow3D(mx, my, mz, neighbours, dd);
	
	        for (int i=0; i<init.length; i++) {
				if (bwBuf2[init[i][1]][init[i][0]]) continue;
				if ((lower <= res561[init[i][1]][init[i][0]]) && (res561[init[i][1]][init[i][0]] <= upper)) {
		            int[][] res2 = rg.conreggro3D(init[i], lower, upper, res561);
		            
		            // concat results
		            for (int j=0; j<res2.length; j++) {
		            	bwBuf2[res2[j][1]][res2[j][0]] = true;
		            }
		            nres += res2.length;
		            int[][] tmp = new int[nres][];
		            System.arraycopy(res, 0, tmp, 0, res.length);
		            System.arraycopy(res2, 0, tmp, res.length, res2.length);
		            res = tmp;
		            System.gc();
				}
	        }
    	}
        
        return res;        
	}
	
	/**
	 * Double-data version of the same multi-seed routine.
	 */
	public static int[][] conreggro3D(int mx, int my, int mz, int[][] init, 
			int neighbours, double dd, 
			double lower, double upper, double[][] res561) {
        int[][] res = new int[0][];
        int nres = 0;

    	boolean[][]	bwBuf2 = new boolean[mz][mx*my];

    	if (dd <= 0) {
    		xnn4RegGrow3D rg = new xnn4RegGrow3D(mx, my, mz, neighbours);
	
	        for (int i=0; i<init.length; i++) {
				if (bwBuf2[init[i][1]][init[i][0]]) continue;
				if ((lower <= res561[init[i][1]][init[i][0]]) && (res561[init[i][1]][init[i][0]] <= upper)) {
		            int[][] res2 = rg.reggro3D(init[i], lower, upper, res561);
		            
		            // concat results
		            for (int j=0; j<res2.length; j++) {
		            	bwBuf2[res2[j][1]][res2[j][0]] = true;
		            }
		            nres += res2.length;
		            int[][] tmp = new int[nres][];
		            System.arraycopy(res, 0, tmp, 0, res.length);
		            System.arraycopy(res2, 0, tmp, res.length, res2.length);
		            res = tmp;
		            System.gc();
				}
	        }
    	} else {
    		xnn4RegGrow3D rg = new xnn4RegGrow3D(mx, my, mz, neighbours, dd);
	
	        for (int i=0; i<init.length; i++) {
				if (bwBuf2[init[i][1]][init[i][0]]) continue;
				if ((lower <= res561[init[i][1]][init[i][0]]) && (res561[init[i][1]][init[i][0]] <= upper)) {
		            int[][] res2 = rg.conreggro3D(init[i], lower, upper, res561);
		            
		            // concat results
		            for (int j=0; j<res2.length; j++) {
		            	bwBuf2[res2[j][1]][res2[j][0]] = true;
		            }
		            nres += res2.length;
		            int[][] tmp = new int[nres][];
		            System.arraycopy(res, 0, tmp, 0, res.length);
		            System.arraycopy(res2, 0, tmp, res.length, res2.length);
		            res = tmp;
		            System.gc();
				}
	        }
    	}
        
        return res;        
	}
	
	/**
	 * Single-seed constrained growing on a boolean[][] or byte[][] mask; dd <= 0 gives plain
	 * growing, other mask types throw IllegalArgumentException.
	 */
	public static int[][] conreggro3D(int mx, int my, int mz, int[] init, 
			int neighbours, double dd, 
			Object mask) {
        
    	if (! (mask instanceof boolean[][]) && ! (mask instanceof byte[][])) {
            throw new IllegalArgumentException("image type not supported");
        }

        if (dd <= 0) {
	        xnn4RegGrow3D rg = new xnn4RegGrow3D(mx, my, mz, neighbours);
		
	        if (mask instanceof boolean[][]) {
	        	return rg.reggro3D(init, (boolean[][]) mask);
	        } else if (mask instanceof byte[][]) {
	        	return rg.reggro3D(init, (byte[][]) mask);
	        }
        } else {
            xnn4RegGrow3D rg = new xnn4RegGrow3D(mx, my, mz, neighbours, dd);
		
	        if (mask instanceof boolean[][]) {
	        	return rg.conreggro3D(init, (boolean[][]) mask);
	        } else if (mask instanceof byte[][]) {
	        	return rg.conreggro3D(init, (byte[][]) mask);
	        }
        }
        return null;        
	}

	/**
	 * Single-seed constrained growing on int data; dd <= 0 uses plain range growing.
	 */
	public static int[][] conreggro3D(int mx, int my, int mz, int[] init, 
			int neighbours, double dd, 
			int lower, int upper, int[][] res561) {
		if (dd <= 0) {
	        xnn4RegGrow3D rg = new xnn4RegGrow3D(mx, my, mz, neighbours);
	        return rg.reggro3D(init, lower, upper, res561);       
		} else {
	        xnn4RegGrow3D rg = new xnn4RegGrow3D(mx, my, mz, neighbours, dd);
	        return rg.conreggro3D(init, lower, upper, res561);
		}
	}
	
	/**
	 * Single-seed constrained growing on float[][] or double[][] data; other types, null included,
	 * throw IllegalArgumentException.
	 */
	public static int[][] conreggro3D(int mx, int my, int mz, int[] init, 
			int neighbours, double dd,
			double lower, double upper, Object res561) {
        
    	if (! (res561 instanceof float[][]) && ! (res561 instanceof double[][])) {
            throw new IllegalArgumentException("image type not supported");
        }

        if (dd <= 0) {
	        xnn4RegGrow3D rg = new xnn4RegGrow3D(mx, my, mz, neighbours);	
	
	        if (res561 instanceof float[][]) {
	        	return rg.reggro3D(init, lower, upper, (float[][]) res561);
	        } else if (res561 instanceof double[][]) {
	        	return rg.reggro3D(init, lower, upper, (double[][]) res561);
	        }
        } else {
            xnn4RegGrow3D rg = new xnn4RegGrow3D(mx, my, mz, neighbours, dd);
		
	        if (res561 instanceof float[][]) {
	        	return rg.conreggro3D(init, lower, upper, (float[][]) res561);
	        } else if (res561 instanceof double[][]) {
	        	return rg.conreggro3D(init, lower, upper, (double[][]) res561);
	        }
        }
        return null;        

	}

	/**
	 * Sets each listed position to false in bwBuf, e.g. to drop a region returned by reggro3D from
	 * the mask before growing again; entries are {index in slice, slice}.
	 */
	public static void regenerateBwBuf(boolean[][] bwBuf, int[][] res) {
        for (int i=0; i<res.length; i++) {
            bwBuf[res[i][1]][res[i][0]] = false;
        }
	}
	
    // Region growing with given position {index in slice, slice} as start position.
    // Returns all grown positions; bwBuf2 is set to true for all grown pixels.
	
	public int[][] reggro3D(int[] init, boolean[][] bwBuf) {
		// Passing null makes the three-argument form allocate a fresh visited buffer; bwBuf is
		// only read, so the caller's mask is left unchanged.
		return reggro3D(init, bwBuf, null);
	}

	/**
	 * Breadth-first growing. A position is marked in bwBuf2 when it is queued, not when it is
	 * examined, so it enters the queue at most once and the result has no duplicates. Apart from
	 * the seed, positions already set in a supplied bwBuf2 are never added, so a prefilled bwBuf2
	 * blocks growth. The result lists positions in acceptance order, seed first.
	 */
	public int[][] reggro3D(int[] init, boolean[][] bwBuf, boolean[][] bwBuf2) {

        if (sxyz == null) createNeighbours(neighbours);

		if (bwBuf2 == null) bwBuf2 = new boolean[mz][mx*my];
        // circular queue of positions still to be examined, enlarged when full
        int rmx = mx*mz, rmy = 1;
        // Starts with mx*mz entries; this is only the initial capacity, doubled below whenever the
        // queue fills.
        int[][] res = new int[rmx*rmy][];

        // s = next write position in the queue, is = number of queued positions
        int s = 0, is = 0;
        // Results are collected here because the ring buffer reuses slots of examined entries and
        // is later replaced by an exact-size array.
        Vector vstack = new Vector();

        // Check initial condition and add to the queue
        if (! bwBuf[init[1]][init[0]]) return new int[0][];
        vstack.add(init); bwBuf2[init[1]][init[0]] = true; 
        // The write index wraps after each write; e.g. with capacity 4, writing at s = 3 leaves s
        // = 0.
        res[s++] = init; s = s % (rmx*rmy); is++;
        
        // grow region, new elements are added to the queue which is examined as well
        while (is > 0) {
            // get an element from the queue
        	int ind = s - is; if (ind < 0) ind += rmx*rmy;
            // The oldest queued entry sits is slots behind the write index, wrapped: with capacity
            // 8, s = 2 and is = 3 it is at 2 - 3 + 8 = 7.
            int[] ti = res[ind]; is--;
            // Decodes the in-slice index; e.g. mx = 100 and index 778 give x = 78, y = 7.
            int xt = ti[0] % mx; int yt = ti[0] / mx; int zt = ti[1];

            // examine neighbours
            for (int i=0; i<sx.length; i++) {
        		int xn = xt + sx[i];
        		int yn = yt + sy[i];
        		int zn = zt + sz[i];

	            // The neighbour may lie outside the volume or wrap into the next row; e.g. with mx
	            // = 100, x = 99 plus offset +1 gives a valid-looking index, so the test below
	            // checks xn, yn, zn before bwBuf is read.
	            int[] tt = {ti[0] + sxyz[i][0], ti[1] + sxyz[i][1]};
	            
	            // check for boundary condition
	            if ((0 <= xn) && (xn < mx) && (0 <= yn) && (yn < my) && (0 <= zn) && (zn < mz) 
	                	&& (bwBuf[tt[1]][tt[0]]) && ! bwBuf2[tt[1]][tt[0]]) {
	                // add to queue
	                vstack.add(tt); res[s++] = tt; s = s % (rmx*rmy); is++; bwBuf2[tt[1]][tt[0]] = true;
	                // queue full: double its size and unroll it
	                if (is >= rmx*rmy) {
	                	// When full, is equals the old capacity and the oldest entry sits at s.
	                	// The copies move s..end, then 0..s-1, to the front of the doubled array:
	                	// capacity 4 and s = 1 give res[1], res[2], res[3], res[0], and s = 4, so
	                	// reading restarts at index 0.
	                	rmx *= 2;
	                	int[][] tmp = new int[rmx*rmy][];
	                	System.arraycopy(res, s, tmp, 0, is - s);
	                	System.arraycopy(res, 0, tmp, is - s, s);
	                	res = tmp; s = is;
	                	System.gc();
	                }
	            }
	        }
	            
        }
        
        // Assemble solution
        int nres = vstack.size(); res = new int[nres][];
        // Copies the results into an exact-size array; the entries are the same int[] objects that
        // passed through the queue.
        for (int i=0; i<nres; i++) {
        	res[i] = (int[]) vstack.get(i);
        }
        
        return res;        
    }

	/**
	 * Variant driven by the stack field and the neighbour walker; stackPop takes the front of a
	 * Vector, so growth is breadth-first, but each pop shifts the rest of the elements. The result
	 * is in acceptance order, seed first.
	 */
	public int[][] reggro3Dori(int[] init, boolean[][] bwBuf, boolean[][] bwBuf2) {

        if (sxyz == null) createNeighbours(neighbours);

        // stack
        stack = new Vector();

		if (bwBuf2 == null) bwBuf2 = new boolean[mz][mx*my];
        int nres = 0;
        Vector vector = new Vector();

        // Check initial condition and add to the queue
        if (! bwBuf[init[1]][init[0]]) return new int[0][];
        // nres counts accepted positions and has to equal vector's size for the final copy.
        nres = 1; vector.add(init);
        bwBuf2[init[1]][init[0]] = true; stackPush(init);
        
        // grow region, new elements are added to stack which is examined as well
        while (stack.size() > 0) {
            // get an element from the stack
            int[] ti = stackPop();
            // Points the walker at ti; the loop below then reuses ti for each neighbour inside the
            // volume.
            nhSetWalkerLocation(ti);

            // examine neighbours
	        while ((ti = nhGetNextInboundsNeighbor()) != null) {
	            if (! bwBuf2[ti[1]][ti[0]] && bwBuf[ti[1]][ti[0]]) {
	                // add to stack
	            	stackPush(ti);
	                nres++; vector.add(ti);
	                bwBuf2[ti[1]][ti[0]] = true;
	            }
	        }
	            
        }
        
        // Assemble solution
        int[][] res = new int[nres][];
        for (int i=0; i<nres; i++) {
        	res[i] = (int[]) vector.get(i);
        }
        
        return res;        
    }

	/**
	 * Nonzero bytes count as inside the mask; a fresh visited buffer is made by the three-argument
	 * form.
	 */
	public int[][] reggro3D(int[] init, byte[][] bwBuf) {
		return reggro3D(init, bwBuf, null);
	}

	/**
	 * Same queue-based growing as the boolean version, with a voxel counting as inside when its
	 * byte is nonzero.
	 */
	public int[][] reggro3D(int[] init, byte[][] bwBuf, boolean[][] bwBuf2) {

        if (sxyz == null) createNeighbours(neighbours);

		if (bwBuf2 == null) bwBuf2 = new boolean[mz][mx*my];
        // circular queue of positions still to be examined, enlarged when full
        int rmx = mx*mz, rmy = 1;
        int[][] res = new int[rmx*rmy][];

        // s = next write position in the queue, is = number of queued positions
        int s = 0, is = 0;
        Vector vstack = new Vector();

        // Check initial condition and add to the queue
        if (bwBuf[init[1]][init[0]] == 0) return new int[0][];
        vstack.add(init); res[s++] = init; s = s % (rmx*rmy); is++;
        bwBuf2[init[1]][init[0]] = true;
        
        // grow region, new elements are added to the queue which is examined as well
        while (is > 0) {
            // get an element from the queue
        	int ind = s - is; if (ind < 0) ind += rmx*rmy;
            int[] ti = res[ind]; is--;
            // Decodes x and y from the in-slice index for the bounds tests.
            int xt = ti[0] % mx; int yt = ti[0] / mx; int zt = ti[1];

            // examine neighbours
            for (int i=0; i<sx.length; i++) {
        		int xn = xt + sx[i];
        		int yn = yt + sy[i];
        		int zn = zt + sz[i];

	            int[] tt = {ti[0] + sxyz[i][0], ti[1] + sxyz[i][1]};
	            
	            // check for boundary condition
	            if ((0 <= xn) && (xn < mx) && (0 <= yn) && (yn < my) && (0 <= zn) && (zn < mz) 
	                	&& (bwBuf[tt[1]][tt[0]] != 0) && ! bwBuf2[tt[1]][tt[0]]) {
	                // add to queue
	                vstack.add(tt); res[s++] = tt; s = s % (rmx*rmy); is++; bwBuf2[tt[1]][tt[0]] = true;
	                // queue full: double its size and unroll it
	                if (is >= rmx*rmy) {
	                	// Same doubling and unrolling as in the boolean version.
	                	rmx *= 2;
	                	int[][] tmp = new int[rmx*rmy][];
	                	System.arraycopy(res, s, tmp, 0, is - s);
	                	System.arraycopy(res, 0, tmp, is - s, s);
	                	res = tmp; s = is;
	                	System.gc();
	                }
	            }
	        }
	            
        }
        
        // Assemble solution
        int nres = vstack.size(); res = new int[nres][];
        for (int i=0; i<nres; i++) {
        	res[i] = (int[]) vstack.get(i);
        }
        
        return res;        
    }

	// breadth-first region growing using a vector as queue
	public int[][] reggro3Dsimp(int[] init, byte[][] bwBuf, boolean[][] bwBuf2) {

        if (sxyz == null) createNeighbours(neighbours);

		if (bwBuf2 == null) bwBuf2 = new boolean[mz][mx*my];

        // queue of positions to be examined and collected result
        stack = new Vector();
        // vector keeps every accepted position while the queue is drained from the front.
        Vector vector = new Vector();

        // Check initial condition and add to the queue
        if (bwBuf[init[1]][init[0]] == 0) return new int[0][];
        vector.add(init);
        bwBuf2[init[1]][init[0]] = true;
        stack.add(init);
        
        // grow region, new elements are added to the queue which is examined as well
        while (stack.size() > 0) {
            // get an element from the queue
            int[] ti = (int[]) stack.get(0); stack.remove(0);
            // Each removal from the front of the Vector shifts the remaining elements.
            int xt = ti[0] % mx; int yt = ti[0] / mx; int zt = ti[1];

            // examine neighbours
            for (int i=0; i<sx.length; i++) {
        		int xn = xt + sx[i];
        		int yn = yt + sy[i];
        		int zn = zt + sz[i];

	            int[] tt = {ti[0] + sxyz[i][0], ti[1] + sxyz[i][1]};
	            
	            // check for boundary condition
	            if ((0 <= xn) && (xn < mx) && (0 <= yn) && (yn < my) && (0 <= zn) && (zn < mz) 
	                	&& (bwBuf[tt[1]][tt[0]] != 0) && ! bwBuf2[tt[1]][tt[0]]) {
	                // add to queue
	                bwBuf2[tt[1]][tt[0]] = true; stack.add(tt); vector.add(tt);
	            }
	        }
	            
        }
        
        // Assemble solution
        int nres = vector.size(); int[][] res = new int[nres][];
        for (int i=0; i<nres; i++) {
        	res[i] = (int[]) vector.get(i);
        }
        
        return res;        
    }

	public int[][] reggro3Dori(int[] init, byte[][] bwBuf, boolean[][] bwBuf2) {

        if (sxyz == null) createNeighbours(neighbours);

        // stack
        stack = new Vector();

		if (bwBuf2 == null) bwBuf2 = new boolean[mz][mx*my];
        int nres = 0;
        Vector vector = new Vector();

        // Check initial condition and add to the queue
        if (bwBuf[init[1]][init[0]] == 0) return new int[0][];
        // Same stack-driven growing as the boolean ori variant, with nonzero bytes as inside.
        nres = 1; vector.add(init);
        bwBuf2[init[1]][init[0]] = true; stackPush(init);
        
        // grow region, new elements are added to stack which is examined as well
        while (stack.size() > 0) {
            // get an element from the stack
            int[] ti = stackPop();
            nhSetWalkerLocation(ti);

            // examine neighbours
	        while ((ti = nhGetNextInboundsNeighbor()) != null) {
	            if (! bwBuf2[ti[1]][ti[0]] && (bwBuf[ti[1]][ti[0]] != 0)) {
	                // add to stack
	            	stackPush(ti);
	                nres++; vector.add(ti);
	                bwBuf2[ti[1]][ti[0]] = true;
	            }
	        }
	            
        }
        
        // Assemble solution
        int[][] res = new int[nres][];
        for (int i=0; i<nres; i++) {
        	res[i] = (int[]) vector.get(i);
        }
        
        return res;        
    }

	public int[][] reggro3D(int[] init, int lower, int upper, int[][] res561) {

		// Passing null makes the longer form allocate the visited buffer.
		return reggro3D(init, lower, upper, res561, null);
		
	}
	
	/**
	 * Here bwBuf is only the visited buffer; acceptance comes from res561 values in [lower,
	 * upper]. A supplied bwBuf returns with the grown positions set, and positions already set in
	 * it are not entered, apart from the seed.
	 */
	public int[][] reggro3Dori(int[] init, int lower, int upper, int[][] res561,
    		boolean[][] bwBuf) {

        if (sxyz == null) createNeighbours(neighbours);

        // stack
        stack = new Vector();

        int nres = 0;
        Vector vector = new Vector();

		if (bwBuf == null) bwBuf = new boolean[mz][mx*my];
        // Check initial condition and add to the queue
        if ((res561[init[1]][init[0]] < lower) || (res561[init[1]][init[0]] > upper)) return new int[0][];
        nres = 1; vector.add(init);
        bwBuf[init[1]][init[0]] = true; stackPush(init);
        
        // grow region, new elements are added to stack which is examined as well
        while (stack.size() > 0) {
            // get an element from the stack
            int[] ti = stackPop();
            nhSetWalkerLocation(ti);

            // examine neighbours
	        while ((ti = nhGetNextInboundsNeighbor()) != null) {
	            // Both bounds are inclusive: values equal to lower or upper are accepted.
	            if (! bwBuf[ti[1]][ti[0]] && ((res561[ti[1]][ti[0]] >= lower) && (res561[ti[1]][ti[0]] <= upper))) {
	                // add to stack
	            	stackPush(ti);
	                nres++; vector.add(ti);
	                bwBuf[ti[1]][ti[0]] = true;
	            }
	        }
	            
        }
        
        // Assemble solution
        int[][] res = new int[nres][];
        for (int i=0; i<nres; i++) {
        	res[i] = (int[]) vector.get(i);
        }
        
        return res;        

	}		
	
	/**
	 * Queue-based growing on int data; bwBuf serves as the visited buffer, so after return it
	 * marks every grown position.
	 */
	public int[][] reggro3D(int[] init, int lower, int upper, int[][] res561,
    		boolean[][] bwBuf) {

		if (sxyz == null) createNeighbours(neighbours);

        // circular queue of positions still to be examined, enlarged when full
        int rmx = mx*mz, rmy = 1;
        int[][] res = new int[rmx*rmy][];

        // s = next write position in the queue, is = number of queued positions
        int s = 0, is = 0;
        Vector vstack = new Vector();

		// Allocated only when the caller passes null; a supplied buffer comes back with every
		// grown position set to true.
		if (bwBuf == null) bwBuf = new boolean[mz][mx*my];
        // Check initial condition and add to the queue
        if ((res561[init[1]][init[0]] < lower) || (res561[init[1]][init[0]] > upper)) return new int[0][];
        vstack.add(init); res[s++] = init; s = s % (rmx*rmy); is++;
        bwBuf[init[1]][init[0]] = true;
        
        // grow region, new elements are added to the queue which is examined as well
        while (is > 0) {
            // get an element from the queue
        	int ind = s - is; if (ind < 0) ind += rmx*rmy;
            int[] ti = res[ind]; is--;
            // Decodes the position for the per-axis bounds tests below.
            int xt = ti[0] % mx; int yt = ti[0] / mx; int zt = ti[1];

            // examine neighbours
            for (int i=0; i<sx.length; i++) {
        		int xn = xt + sx[i];
        		int yn = yt + sy[i];
        		int zn = zt + sz[i];

	            int[] tt = {ti[0] + sxyz[i][0], ti[1] + sxyz[i][1]};
	            
	            // check for boundary condition
	            if ((0 <= xn) && (xn < mx) && (0 <= yn) && (yn < my) && (0 <= zn) && (zn < mz)
	                	&& ! bwBuf[tt[1]][tt[0]] && ((res561[tt[1]][tt[0]] >= lower) && (res561[tt[1]][tt[0]] <= upper))) {
	                // add to queue
	                vstack.add(tt); res[s++] = tt; s = s % (rmx*rmy); is++; bwBuf[tt[1]][tt[0]] = true;
	                // queue full: double its size and unroll it
	                if (is >= rmx*rmy) {
	                	rmx *= 2;
	                	int[][] tmp = new int[rmx*rmy][];
	                	System.arraycopy(res, s, tmp, 0, is - s);
	                	System.arraycopy(res, 0, tmp, is - s, s);
	                	res = tmp; s = is;
	                	System.gc();
	                }
	            }
	        }
	            
        }
        
        // Assemble solution
        int nres = vstack.size(); res = new int[nres][];
        for (int i=0; i<nres; i++) {
        	res[i] = (int[]) vstack.get(i);
        }
        
        return res;        

	}		
	
	/**
	 * Float-data entry point; the longer form allocates the visited buffer.
	 */
	public int[][] reggro3D(int[] init, double lower, double upper, float[][] res561) {
		return reggro3D(init, lower, upper, res561, null);
	}
	
	/**
	 * Stack-driven float variant; floats are widened to double for the range tests.
	 */
	public int[][] reggro3Dori(int[] init, double lower, double upper, float[][] res561,
    		boolean[][] bwBuf) {

        if (sxyz == null) createNeighbours(neighbours);

        // stack
        stack = new Vector();

        int nres = 0;
        Vector vector = new Vector();

		if (bwBuf == null) bwBuf = new boolean[mz][mx*my];
        // Check initial condition and add to the queue
        if (! ((lower <= res561[init[1]][init[0]]) && (res561[init[1]][init[0]] <= upper))) return new int[0][];
        nres = 1; vector.add(init);
        bwBuf[init[1]][init[0]] = true; stackPush(init);
        
        // grow region, new elements are added to stack which is examined as well
        while (stack.size() > 0) {
            // get an element from the stack
            int[] ti = stackPop();
            nhSetWalkerLocation(ti);

            // examine neighbours
	        while ((ti = nhGetNextInboundsNeighbor()) != null) {
	            // NaN values fail both comparisons and are never entered.
	            if (! bwBuf[ti[1]][ti[0]] && ((res561[ti[1]][ti[0]] >= lower) && (res561[ti[1]][ti[0]] <= upper))) {
	                // add to stack
	            	stackPush(ti);
	                nres++; vector.add(ti);
	                bwBuf[ti[1]][ti[0]] = true;
	            }
	        }
	            
        }
        
        // Assemble solution
        int[][] res = new int[nres][];
        for (int i=0; i<nres; i++) {
        	res[i] = (int[]) vector.get(i);
        }
        
        return res;        

	}		
	
	/**
	 * Queue-based float growing; the negated seed test rejects NaN, as do the >= and <= tests on
	 * neighbours, so NaN voxels never join a region.
	 */
	public int[][] reggro3D(int[] init, double lower, double upper, float[][] res561,
    		boolean[][] bwBuf) {

		if (sxyz == null) createNeighbours(neighbours);

        // circular queue of positions still to be examined, enlarged when full
        int rmx = mx*mz, rmy = 1;
        int[][] res = new int[rmx*rmy][];

        // s = next write position in the queue, is = number of queued positions
        int s = 0, is = 0;
        Vector vstack = new Vector();

		if (bwBuf == null) bwBuf = new boolean[mz][mx*my];
        // Check initial condition and add to the queue
        if (! ((lower <= res561[init[1]][init[0]]) && (res561[init[1]][init[0]] <= upper))) return new int[0][];
        vstack.add(init); res[s++] = init; s = s % (rmx*rmy); is++;
        bwBuf[init[1]][init[0]] = true;
        
        // grow region, new elements are added to the queue which is examined as well
        while (is > 0) {
            // get an element from the queue
        	int ind = s - is; if (ind < 0) ind += rmx*rmy;
            int[] ti = res[ind]; is--;
            int xt = ti[0] % mx; int yt = ti[0] / mx; int zt = ti[1];

            // examine neighbours
            for (int i=0; i<sx.length; i++) {
        		int xn = xt + sx[i];
        		int yn = yt + sy[i];
        		int zn = zt + sz[i];

	            int[] tt = {ti[0] + sxyz[i][0], ti[1] + sxyz[i][1]};
	            
	            // check for boundary condition
	            if ((0 <= xn) && (xn < mx) && (0 <= yn) && (yn < my) && (0 <= zn) && (zn < mz)
	                	&& ! bwBuf[tt[1]][tt[0]] && ((res561[tt[1]][tt[0]] >= lower) && (res561[tt[1]][tt[0]] <= upper))) {
	                // add to queue
	                vstack.add(tt); res[s++] = tt; s = s % (rmx*rmy); is++; bwBuf[tt[1]][tt[0]] = true;
	                // queue full: double its size and unroll it
	                if (is >= rmx*rmy) {
	                	rmx *= 2;
	                	int[][] tmp = new int[rmx*rmy][];
	                	System.arraycopy(res, s, tmp, 0, is - s);
	                	System.arraycopy(res, 0, tmp, is - s, s);
	                	res = tmp; s = is;
	                	System.gc();
	                }
	            }
	        }
	            
        }
        
        // Assemble solution
        int nres = vstack.size(); res = new int[nres][];
        for (int i=0; i<nres; i++) {
        	res[i] = (int[]) vstack.get(i);
        }
        
        return res;        

	}		
	
	/**
	 * Double-data entry point; the longer form allocates the visited buffer.
	 */
	public int[][] reggro3D(int[] init, double lower, double upper, double[][] res561) {
		return reggro3D(init, lower, upper, res561, null);
	}
	
	/**
	 * Stack-driven double variant of the range growing.
	 */
	public int[][] reggro3Dori(int[] init, double lower, double upper, double[][] res561,
    		boolean[][] bwBuf) {

        if (sxyz == null) createNeighbours(neighbours);

        // stack
        stack = new Vector();

        int nres = 0;
        Vector vector = new Vector();

		if (bwBuf == null) bwBuf = new boolean[mz][mx*my];
        // Check initial condition and add to the queue
        if (! ((lower <= res561[init[1]][init[0]]) && (res561[init[1]][init[0]] <= upper))) return new int[0][];
        nres = 1; vector.add(init);
        bwBuf[init[1]][init[0]] = true; stackPush(init);
        
        // grow region, new elements are added to stack which is examined as well
        while (stack.size() > 0) {
            // get an element from the stack
            int[] ti = stackPop();
            nhSetWalkerLocation(ti);

            // examine neighbours
	        while ((ti = nhGetNextInboundsNeighbor()) != null) {
	            if (! bwBuf[ti[1]][ti[0]] && ((res561[ti[1]][ti[0]] >= lower) && (res561[ti[1]][ti[0]] <= upper))) {
	                // add to stack
	            	stackPush(ti);
	                nres++; vector.add(ti);
	                bwBuf[ti[1]][ti[0]] = true;
	            }
	        }
	            
        }
        
        // Assemble solution
        int[][] res = new int[nres][];
        for (int i=0; i<nres; i++) {
        	res[i] = (int[]) vector.get(i);
        }
        
        return res;        

	}		
	
	/**
	 * Queue-based double variant; same ring buffer and acceptance rule as the float one.
	 */
	public int[][] reggro3D(int[] init, double lower, double upper, double[][] res561,
    		boolean[][] bwBuf) {

		if (sxyz == null) createNeighbours(neighbours);

        // circular queue of positions still to be examined, enlarged when full
        int rmx = mx*mz, rmy = 1;
        int[][] res = new int[rmx*rmy][];

        // s = next write position in the queue, is = number of queued positions
        int s = 0, is = 0;
        Vector vstack = new Vector();

		if (bwBuf == null) bwBuf = new boolean[mz][mx*my];
        // Check initial condition and add to the queue
        if (! ((lower <= res561[init[1]][init[0]]) && (res561[init[1]][init[0]] <= upper))) return new int[0][];
        vstack.add(init); res[s++] = init; s = s % (rmx*rmy); is++;
        bwBuf[init[1]][init[0]] = true;
        
        // grow region, new elements are added to the queue which is examined as well
        while (is > 0) {
            // get an element from the queue
        	int ind = s - is; if (ind < 0) ind += rmx*rmy;
            int[] ti = res[ind]; is--;
            int xt = ti[0] % mx; int yt = ti[0] / mx; int zt = ti[1];

            // examine neighbours
            for (int i=0; i<sx.length; i++) {
        		int xn = xt + sx[i];
        		int yn = yt + sy[i];
        		int zn = zt + sz[i];

	            int[] tt = {ti[0] + sxyz[i][0], ti[1] + sxyz[i][1]};
	            
	            // check for boundary condition
	            if ((0 <= xn) && (xn < mx) && (0 <= yn) && (yn < my) && (0 <= zn) && (zn < mz)
	                	&& ! bwBuf[tt[1]][tt[0]] && ((res561[tt[1]][tt[0]] >= lower) && (res561[tt[1]][tt[0]] <= upper))) {
	                // add to queue
	                vstack.add(tt); res[s++] = tt; s = s % (rmx*rmy); is++; bwBuf[tt[1]][tt[0]] = true;
	                // queue full: double its size and unroll it
	                if (is >= rmx*rmy) {
	                	rmx *= 2;
	                	int[][] tmp = new int[rmx*rmy][];
	                	System.arraycopy(res, s, tmp, 0, is - s);
	                	System.arraycopy(res, 0, tmp, is - s, s);
	                	res = tmp; s = is;
	                	System.gc();
	                }
	            }
	        }
	            
        }
        
        // Assemble solution
        int nres = vstack.size(); res = new int[nres][];
        for (int i=0; i<nres; i++) {
        	res[i] = (int[]) vstack.get(i);
        }
        
        return res;        

	}

	// Constrained region growing: a position is accepted only if the ball around it lies inside the region.
	// The union of all accepted balls is marked in bwBuf2 and the connected part containing init is returned.
	// Returns null if the thread is interrupted.

	public int[][] conreggro3D(int[] init, boolean[][] bwBuf) {
		// A fresh buffer receives centres and balls, so the mask bwBuf is only read.
		return conreggro3D(init, bwBuf, null);
	}

	/**
	 * Breadth-first search over ball centres. The seed must pass checkBall0, the full ball test,
	 * and each later centre must pass checkBall, which tests only the ball part new relative to
	 * the centre it was reached from. bwBuf2 marks centres during the search, then receives the
	 * union of their balls, and plain growing on that union from init gives the result, so mask
	 * voxels no accepted ball covers are left out.
	 */
	public int[][] conreggro3D(int[] init, boolean[][] bwBuf, boolean[][] bwBuf2) {
		// Seed coordinates for the per-axis volume tests of checkBall0 and fillBall0.
		int xs = init[0] % mx; int ys = init[0] / mx; int zs = init[1];

		if (bwBuf2 == null) bwBuf2 = new boolean[mz][mx*my];

		// circular queue of positions still to be examined, enlarged when full
		int rmx = mx*mz, rmy = 1;
		int[][] queue = new int[rmx*rmy][];
		int s = 0, is = 0;
		// accepted positions with their ball description {x, y, z, neighbour index}
		Vector vector = new Vector();
		int nres = 0;

		// The seed's descriptor has only {x, y, z}, without a neighbour slot, because checkBall0
		// and fillBall0 use the whole ball. If the ball does not fit, nres stays 0, nothing is
		// filled and, with a fresh bwBuf2, the final growing returns an empty array because init
		// is unset.
		if (checkBall0(new int[][] {init, {xs, ys, zs}}, bwBuf)) {
			nres = 1; vector.add(new int[][] {init, {xs, ys, zs}});
			bwBuf2[init[1]][init[0]] = true;
			queue[s++] = init; s = s % (rmx*rmy); is++;

			while (is > 0) {
				int ind = s - is; if (ind < 0) ind += rmx*rmy;
				int[] ti = queue[ind]; is--;
				int xt = ti[0] % mx; int yt = ti[0] / mx; int zt = ti[1];

				// i indexes sx, sy, sz and sxyz alike, and sneigh maps the offset back to the same
				// i, which becomes the fourth descriptor element.
				for (int i=0; i<sxyz.length; i++) {
					int xx = sx[i]; int yy = sy[i]; int zz = sz[i];
					int xn = xt + xx; int yn = yt + yy; int zn = zt + zz;
					// tt pairs the position with {x, y, z, neighbour slot}; checkBall uses the
					// slot to test only pcnstr*[i].
					int[][] tt = {{ti[0] + sxyz[i][0], ti[1] + sxyz[i][1]}, {xn, yn, zn, sneigh[zz + 1][yy + 1][xx + 1]}};

					// Already accepted centres are skipped before the costlier ball test. A centre
					// that fails is not marked, so it may be tested again from another centre with
					// a different incremental set.
					if ((0 <= xn) && (xn < mx) && (0 <= yn) && (yn < my) && (0 <= zn) && (zn < mz)
							&& ! bwBuf2[tt[0][1]][tt[0][0]] && checkBall(tt, bwBuf)) {
						bwBuf2[tt[0][1]][tt[0][0]] = true;
						// Only the position goes into the queue; the full descriptor goes into
						// vector for the filling stage.
						queue[s++] = tt[0]; s = s % (rmx*rmy);
						// queue full: double its size and unroll it
						if (++is >= rmx*rmy) {
							rmx *= 2;
							int[][] tmp = new int[rmx*rmy][];
							System.arraycopy(queue, s, tmp, 0, is - s);
							System.arraycopy(queue, 0, tmp, is - s, s);
							queue = tmp; s = is;
							System.gc();
						}
						// nres and vector are updated after any unrolling, since they do not
						// depend on the queue layout.
						nres++; vector.add(tt);
					}
				}
				// Runs after each examined centre, but only when the accepted count is a multiple
				// of 1000. Thread.sleep can throw InterruptedException here; then the interrupt
				// flag is set again and null is returned, leaving bwBuf2 with only the centres
				// marked so far.
				if (nres % 1000 == 0) {
					try {
						Thread.sleep(0L);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return null;
					}
				}
			}
		}

		// The first entry is the seed, so its whole ball is set; each later entry sets only its
		// incremental part. That suffices because the centre it came from is also in vector and
		// its ball is covered in turn, so the marks equal the union of full balls.
		if (nres > 0) fillBall0((int[][]) vector.get(0), bwBuf2);
		for (int i=1; i<nres; i++) {
			fillBall((int[][]) vector.get(i), bwBuf2);
		}
		// Growing over the union with a fresh visited buffer returns the part connected to init;
		// bwBuf2 itself is left holding the union.
		return reggro3D(init, bwBuf2);
	}

	/**
	 * Stack-driven variant: nnhGetNextInboundsNeighbor applies the volume bounds and supplies the
	 * neighbour slot, and acceptance, filling and the final growing match conreggro3D.
	 */
	public int[][] conreggro3Dori(int[] init, boolean[][] bwBuf, boolean[][] bwBuf2) {
		int xs = init[0] % mx; int ys = init[0] / mx; int zs = init[1];

		// stack
		stack = new Vector();

		if (bwBuf2 == null) bwBuf2 = new boolean[mz][mx*my];
		Vector vector = new Vector();
		int nres = 0;

		if (checkBall0(new int[][] {init, {xs, ys, zs}}, bwBuf)) {
			nres = 1; vector.add(new int[][] {init, {xs, ys, zs}});
			bwBuf2[init[1]][init[0]] = true; stackPush(init);

			while (stack.size() > 0) {
				nhSetWalkerLocation(stackPop());
				int[][] tt;
				while ((tt = nnhGetNextInboundsNeighbor()) != null) {
					// Same visited-first order as the queue version; a failed centre stays
					// unmarked and can be retried from another centre.
					if (! bwBuf2[tt[0][1]][tt[0][0]] && checkBall(tt, bwBuf)) {
						stackPush(tt[0]);
						nres++; vector.add(tt);
						bwBuf2[tt[0][1]][tt[0][0]] = true;
					}
				}
				// Interruption point as in the queue version; null is returned with the interrupt
				// flag restored.
				if (nres % 1000 == 0) {
					try {
						Thread.sleep(0L);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return null;
					}
				}
			}
		}

		// Fills the union of balls exactly as the queue version does.
		if (nres > 0) fillBall0((int[][]) vector.get(0), bwBuf2);
		for (int i=1; i<nres; i++) {
			fillBall((int[][]) vector.get(i), bwBuf2);
		}
		return reggro3D(init, bwBuf2);
	}

	/**
	 * Byte-mask entry point; nonzero counts as inside and a fresh buffer holds centres and balls.
	 */
	public int[][] conreggro3D(int[] init, byte[][] bwBuf) {
		return conreggro3D(init, bwBuf, null);
	}

	/**
	 * Same centre search as the boolean version, with ball points failing where the byte is 0.
	 */
	public int[][] conreggro3D(int[] init, byte[][] bwBuf, boolean[][] bwBuf2) {
		int xs = init[0] % mx; int ys = init[0] / mx; int zs = init[1];

		if (bwBuf2 == null) bwBuf2 = new boolean[mz][mx*my];

		// circular queue of positions still to be examined, enlarged when full
		int rmx = mx*mz, rmy = 1;
		int[][] queue = new int[rmx*rmy][];
		int s = 0, is = 0;
		// accepted positions with their ball description {x, y, z, neighbour index}
		Vector vector = new Vector();
		int nres = 0;

		// The seed needs its whole in-volume ball nonzero; otherwise the result is empty.
		if (checkBall0(new int[][] {init, {xs, ys, zs}}, bwBuf)) {
			nres = 1; vector.add(new int[][] {init, {xs, ys, zs}});
			bwBuf2[init[1]][init[0]] = true;
			queue[s++] = init; s = s % (rmx*rmy); is++;

			while (is > 0) {
				int ind = s - is; if (ind < 0) ind += rmx*rmy;
				int[] ti = queue[ind]; is--;
				int xt = ti[0] % mx; int yt = ti[0] / mx; int zt = ti[1];

				for (int i=0; i<sxyz.length; i++) {
					int xx = sx[i]; int yy = sy[i]; int zz = sz[i];
					int xn = xt + xx; int yn = yt + yy; int zn = zt + zz;
					int[][] tt = {{ti[0] + sxyz[i][0], ti[1] + sxyz[i][1]}, {xn, yn, zn, sneigh[zz + 1][yy + 1][xx + 1]}};

					if ((0 <= xn) && (xn < mx) && (0 <= yn) && (yn < my) && (0 <= zn) && (zn < mz)
							&& ! bwBuf2[tt[0][1]][tt[0][0]] && checkBall(tt, bwBuf)) {
						bwBuf2[tt[0][1]][tt[0][0]] = true;
						queue[s++] = tt[0]; s = s % (rmx*rmy);
						// queue full: double its size and unroll it
						if (++is >= rmx*rmy) {
							rmx *= 2;
							int[][] tmp = new int[rmx*rmy][];
							System.arraycopy(queue, s, tmp, 0, is - s);
							System.arraycopy(queue, 0, tmp, is - s, s);
							queue = tmp; s = is;
							System.gc();
						}
						nres++; vector.add(tt);
					}
				}
				if (nres % 1000 == 0) {
					try {
						Thread.sleep(0L);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return null;
					}
				}
			}
		}

		if (nres > 0) fillBall0((int[][]) vector.get(0), bwBuf2);
		for (int i=1; i<nres; i++) {
			fillBall((int[][]) vector.get(i), bwBuf2);
		}
		// Returns the part of the ball union connected to the seed.
		return reggro3D(init, bwBuf2);
	}

	/**
	 * Stack-driven byte-mask variant of the constrained growing.
	 */
	public int[][] conreggro3Dori(int[] init, byte[][] bwBuf, boolean[][] bwBuf2) {
		int xs = init[0] % mx; int ys = init[0] / mx; int zs = init[1];

		// stack
		stack = new Vector();

		if (bwBuf2 == null) bwBuf2 = new boolean[mz][mx*my];
		Vector vector = new Vector();
		int nres = 0;

		if (checkBall0(new int[][] {init, {xs, ys, zs}}, bwBuf)) {
			nres = 1; vector.add(new int[][] {init, {xs, ys, zs}});
			bwBuf2[init[1]][init[0]] = true; stackPush(init);

			while (stack.size() > 0) {
				nhSetWalkerLocation(stackPop());
				int[][] tt;
				while ((tt = nnhGetNextInboundsNeighbor()) != null) {
					if (! bwBuf2[tt[0][1]][tt[0][0]] && checkBall(tt, bwBuf)) {
						stackPush(tt[0]);
						nres++; vector.add(tt);
						bwBuf2[tt[0][1]][tt[0][0]] = true;
					}
				}
				if (nres % 1000 == 0) {
					try {
						Thread.sleep(0L);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return null;
					}
				}
			}
		}

		if (nres > 0) fillBall0((int[][]) vector.get(0), bwBuf2);
		for (int i=1; i<nres; i++) {
			fillBall((int[][]) vector.get(i), bwBuf2);
		}
		return reggro3D(init, bwBuf2);
	}

	/**
	 * Int-data entry point; the buffer for centres and balls is allocated by the longer form.
	 */
	public int[][] conreggro3D(int[] init, int lower, int upper, int[][] res561) {
		return conreggro3D(init, lower, upper, res561, null);
	}

	/**
	 * Constrained growing on int data: ball points must have values in [lower, upper]. bwBuf is
	 * the centre and union buffer, not an input mask, and after return holds the union of accepted
	 * balls.
	 */
	public int[][] conreggro3D(int[] init, int lower, int upper, int[][] res561, boolean[][] bwBuf) {
		int xs = init[0] % mx; int ys = init[0] / mx; int zs = init[1];

		if (bwBuf == null) bwBuf = new boolean[mz][mx*my];

		// circular queue of positions still to be examined, enlarged when full
		int rmx = mx*mz, rmy = 1;
		int[][] queue = new int[rmx*rmy][];
		int s = 0, is = 0;
		// accepted positions with their ball description {x, y, z, neighbour index}
		Vector vector = new Vector();
		int nres = 0;

		// The seed's full ball, clipped to the volume, has to lie within the range; otherwise
		// nothing is filled and an empty array results.
		if (checkBall0(new int[][] {init, {xs, ys, zs}}, lower, upper, res561)) {
			nres = 1; vector.add(new int[][] {init, {xs, ys, zs}});
			bwBuf[init[1]][init[0]] = true;
			queue[s++] = init; s = s % (rmx*rmy); is++;

			while (is > 0) {
				int ind = s - is; if (ind < 0) ind += rmx*rmy;
				int[] ti = queue[ind]; is--;
				int xt = ti[0] % mx; int yt = ti[0] / mx; int zt = ti[1];

				for (int i=0; i<sxyz.length; i++) {
					int xx = sx[i]; int yy = sy[i]; int zz = sz[i];
					int xn = xt + xx; int yn = yt + yy; int zn = zt + zz;
					int[][] tt = {{ti[0] + sxyz[i][0], ti[1] + sxyz[i][1]}, {xn, yn, zn, sneigh[zz + 1][yy + 1][xx + 1]}};

					if ((0 <= xn) && (xn < mx) && (0 <= yn) && (yn < my) && (0 <= zn) && (zn < mz)
							&& ! bwBuf[tt[0][1]][tt[0][0]] && checkBall(tt, lower, upper, res561)) {
						bwBuf[tt[0][1]][tt[0][0]] = true;
						queue[s++] = tt[0]; s = s % (rmx*rmy);
						// queue full: double its size and unroll it
						if (++is >= rmx*rmy) {
							rmx *= 2;
							int[][] tmp = new int[rmx*rmy][];
							System.arraycopy(queue, s, tmp, 0, is - s);
							System.arraycopy(queue, 0, tmp, is - s, s);
							queue = tmp; s = is;
							System.gc();
						}
						nres++; vector.add(tt);
					}
				}
				if (nres % 1000 == 0) {
					try {
						Thread.sleep(0L);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return null;
					}
				}
			}
		}

		// bwBuf turns from centre marks into the union of the accepted balls.
		if (nres > 0) fillBall0((int[][]) vector.get(0), bwBuf);
		for (int i=1; i<nres; i++) {
			fillBall((int[][]) vector.get(i), bwBuf);
		}
		// Grows over that union from the seed with a fresh visited buffer.
		return reggro3D(init, bwBuf);
	}

	/**
	 * Stack-driven int-data variant; same acceptance and filling as conreggro3D, driven by the
	 * walker fields.
	 */
	public int[][] conreggro3Dori(int[] init, int lower, int upper, int[][] res561, boolean[][] bwBuf) {
		int xs = init[0] % mx; int ys = init[0] / mx; int zs = init[1];

		// stack
		stack = new Vector();

		if (bwBuf == null) bwBuf = new boolean[mz][mx*my];
		Vector vector = new Vector();
		int nres = 0;

		if (checkBall0(new int[][] {init, {xs, ys, zs}}, lower, upper, res561)) {
			nres = 1; vector.add(new int[][] {init, {xs, ys, zs}});
			bwBuf[init[1]][init[0]] = true; stackPush(init);

			while (stack.size() > 0) {
				nhSetWalkerLocation(stackPop());
				int[][] tt;
				while ((tt = nnhGetNextInboundsNeighbor()) != null) {
					if (! bwBuf[tt[0][1]][tt[0][0]] && checkBall(tt, lower, upper, res561)) {
						stackPush(tt[0]);
						nres++; vector.add(tt);
						bwBuf[tt[0][1]][tt[0][0]] = true;
					}
				}
			}
		}

		if (nres > 0) fillBall0((int[][]) vector.get(0), bwBuf);
		for (int i=1; i<nres; i++) {
			fillBall((int[][]) vector.get(i), bwBuf);
		}
		return reggro3D(init, bwBuf);
	}

	/**
	 * Float-data entry point for constrained growing.
	 */
	public int[][] conreggro3D(int[] init, double lower, double upper, float[][] res561) {
		return conreggro3D(init, lower, upper, res561, null);
	}

	/**
	 * Float version of the constrained centre search; NaN ball points fail the negated range tests
	 * in checkBall0 and checkBall.
	 */
	public int[][] conreggro3D(int[] init, double lower, double upper, float[][] res561, boolean[][] bwBuf) {
		int xs = init[0] % mx; int ys = init[0] / mx; int zs = init[1];

		if (bwBuf == null) bwBuf = new boolean[mz][mx*my];

		// circular queue of positions still to be examined, enlarged when full
		int rmx = mx*mz, rmy = 1;
		int[][] queue = new int[rmx*rmy][];
		int s = 0, is = 0;
		// accepted positions with their ball description {x, y, z, neighbour index}
		Vector vector = new Vector();
		int nres = 0;

		if (checkBall0(new int[][] {init, {xs, ys, zs}}, lower, upper, res561)) {
			nres = 1; vector.add(new int[][] {init, {xs, ys, zs}});
			bwBuf[init[1]][init[0]] = true;
			queue[s++] = init; s = s % (rmx*rmy); is++;

			while (is > 0) {
				int ind = s - is; if (ind < 0) ind += rmx*rmy;
				int[] ti = queue[ind]; is--;
				int xt = ti[0] % mx; int yt = ti[0] / mx; int zt = ti[1];

				for (int i=0; i<sxyz.length; i++) {
					int xx = sx[i]; int yy = sy[i]; int zz = sz[i];
					int xn = xt + xx; int yn = yt + yy; int zn = zt + zz;
					int[][] tt = {{ti[0] + sxyz[i][0], ti[1] + sxyz[i][1]}, {xn, yn, zn, sneigh[zz + 1][yy + 1][xx + 1]}};

					if ((0 <= xn) && (xn < mx) && (0 <= yn) && (yn < my) && (0 <= zn) && (zn < mz)
							&& ! bwBuf[tt[0][1]][tt[0][0]] && checkBall(tt, lower, upper, res561)) {
						bwBuf[tt[0][1]][tt[0][0]] = true;
						queue[s++] = tt[0]; s = s % (rmx*rmy);
						// queue full: double its size and unroll it
						if (++is >= rmx*rmy) {
							rmx *= 2;
							int[][] tmp = new int[rmx*rmy][];
							System.arraycopy(queue, s, tmp, 0, is - s);
							System.arraycopy(queue, 0, tmp, is - s, s);
							queue = tmp; s = is;
							System.gc();
						}
						nres++; vector.add(tt);
					}
				}
				if (nres % 1000 == 0) {
					try {
						Thread.sleep(0L);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return null;
					}
				}
			}
		}

		if (nres > 0) fillBall0((int[][]) vector.get(0), bwBuf);
		for (int i=1; i<nres; i++) {
			fillBall((int[][]) vector.get(i), bwBuf);
		}
		return reggro3D(init, bwBuf);
	}

	/**
	 * Stack-driven float variant of the constrained growing.
	 */
	public int[][] conreggro3Dori(int[] init, double lower, double upper, float[][] res561, boolean[][] bwBuf) {
		int xs = init[0] % mx; int ys = init[0] / mx; int zs = init[1];

		// stack
		stack = new Vector();

		if (bwBuf == null) bwBuf = new boolean[mz][mx*my];
		Vector vector = new Vector();
		int nres = 0;

		if (checkBall0(new int[][] {init, {xs, ys, zs}}, lower, upper, res561)) {
			nres = 1; vector.add(new int[][] {init, {xs, ys, zs}});
			bwBuf[init[1]][init[0]] = true; stackPush(init);

			while (stack.size() > 0) {
				nhSetWalkerLocation(stackPop());
				int[][] tt;
				while ((tt = nnhGetNextInboundsNeighbor()) != null) {
					if (! bwBuf[tt[0][1]][tt[0][0]] && checkBall(tt, lower, upper, res561)) {
						stackPush(tt[0]);
						nres++; vector.add(tt);
						bwBuf[tt[0][1]][tt[0][0]] = true;
					}
				}
			}
		}

		if (nres > 0) fillBall0((int[][]) vector.get(0), bwBuf);
		for (int i=1; i<nres; i++) {
			fillBall((int[][]) vector.get(i), bwBuf);
		}
		return reggro3D(init, bwBuf);
	}

	/**
	 * Double-data entry point for constrained growing.
	 */
	public int[][] conreggro3D(int[] init, double lower, double upper, double[][] res561) {
		return conreggro3D(init, lower, upper, res561, null);
	}

	/**
	 * Double version of the constrained centre search; the same queue, ball tests and union
	 * filling as the float one.
	 */
	public int[][] conreggro3D(int[] init, double lower, double upper, double[][] res561, boolean[][] bwBuf) {
		int xs = init[0] % mx; int ys = init[0] / mx; int zs = init[1];

		if (bwBuf == null) bwBuf = new boolean[mz][mx*my];

		// circular queue of positions still to be examined, enlarged when full
		int rmx = mx*mz, rmy = 1;
		int[][] queue = new int[rmx*rmy][];
		int s = 0, is = 0;
		// accepted positions with their ball description {x, y, z, neighbour index}
		Vector vector = new Vector();
		int nres = 0;

		if (checkBall0(new int[][] {init, {xs, ys, zs}}, lower, upper, res561)) {
			nres = 1; vector.add(new int[][] {init, {xs, ys, zs}});
			bwBuf[init[1]][init[0]] = true;
			queue[s++] = init; s = s % (rmx*rmy); is++;

			while (is > 0) {
				int ind = s - is; if (ind < 0) ind += rmx*rmy;
				int[] ti = queue[ind]; is--;
				int xt = ti[0] % mx; int yt = ti[0] / mx; int zt = ti[1];

				for (int i=0; i<sxyz.length; i++) {
					int xx = sx[i]; int yy = sy[i]; int zz = sz[i];
					int xn = xt + xx; int yn = yt + yy; int zn = zt + zz;
					int[][] tt = {{ti[0] + sxyz[i][0], ti[1] + sxyz[i][1]}, {xn, yn, zn, sneigh[zz + 1][yy + 1][xx + 1]}};

					if ((0 <= xn) && (xn < mx) && (0 <= yn) && (yn < my) && (0 <= zn) && (zn < mz)
							&& ! bwBuf[tt[0][1]][tt[0][0]] && checkBall(tt, lower, upper, res561)) {
						bwBuf[tt[0][1]][tt[0][0]] = true;
						queue[s++] = tt[0]; s = s % (rmx*rmy);
						// queue full: double its size and unroll it
						if (++is >= rmx*rmy) {
							rmx *= 2;
							int[][] tmp = new int[rmx*rmy][];
							System.arraycopy(queue, s, tmp, 0, is - s);
							System.arraycopy(queue, 0, tmp, is - s, s);
							queue = tmp; s = is;
							System.gc();
						}
						nres++; vector.add(tt);
					}
				}
				if (nres % 1000 == 0) {
					try {
						Thread.sleep(0L);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return null;
					}
				}
			}
		}

		if (nres > 0) fillBall0((int[][]) vector.get(0), bwBuf);
		for (int i=1; i<nres; i++) {
			fillBall((int[][]) vector.get(i), bwBuf);
		}
		return reggro3D(init, bwBuf);
	}

	/**
	 * Stack-driven double variant of the constrained growing.
	 */
	public int[][] conreggro3Dori(int[] init, double lower, double upper, double[][] res561, boolean[][] bwBuf) {
		int xs = init[0] % mx; int ys = init[0] / mx; int zs = init[1];

		// stack
		stack = new Vector();

		if (bwBuf == null) bwBuf = new boolean[mz][mx*my];
		Vector vector = new Vector();
		int nres = 0;

		if (checkBall0(new int[][] {init, {xs, ys, zs}}, lower, upper, res561)) {
			nres = 1; vector.add(new int[][] {init, {xs, ys, zs}});
			bwBuf[init[1]][init[0]] = true; stackPush(init);

			while (stack.size() > 0) {
				nhSetWalkerLocation(stackPop());
				int[][] tt;
				while ((tt = nnhGetNextInboundsNeighbor()) != null) {
					if (! bwBuf[tt[0][1]][tt[0][0]] && checkBall(tt, lower, upper, res561)) {
						stackPush(tt[0]);
						nres++; vector.add(tt);
						bwBuf[tt[0][1]][tt[0][0]] = true;
					}
				}
			}
		}

		if (nres > 0) fillBall0((int[][]) vector.get(0), bwBuf);
		for (int i=1; i<nres; i++) {
			fillBall((int[][]) vector.get(i), bwBuf);
		}
		return reggro3D(init, bwBuf);
	}
	
	// private instance method region growing stack
	
    private void stackPush(int[] els) {
        // Appends at the end; with stackPop taking from the front, the stack field works as a FIFO
        // queue.
        stack.add(els);
    }

    /**
     * Removes the first element; Vector.remove(0) shifts the rest down, so each pop costs time in
     * proportion to the queue length. Callers test size() > 0 first, since get(0) on an empty
     * Vector throws.
     */
    private int[] stackPop() {
        int[] res = (int[]) stack.get(0);
        stack.remove(0);
        return res;
    }

	// private instance method region growing, Neighbour Handling

    private void nhSetWalkerLocation(int[] indexCpx1) {
    	// Decodes the centre into x, y, z for the bounds tests; wpos = 0 restarts the offset
    	// enumeration.
    	wx = indexCpx1[0] % mx; 
    	wy = indexCpx1[0] / mx;
    	wz = indexCpx1[1];
    	// Cloned, so later changes to the caller's array do not move the walker.
    	wxyz = indexCpx1.clone();
    	wpos = 0;
    }

    /**
     * Returns the next neighbour of the walker position inside the volume, moving wpos past
     * skipped and returned offsets; after all sx.length offsets it returns null until
     * nhSetWalkerLocation runs again.
     */
    private int[] nhGetNextInboundsNeighbor() {
        while (wpos < sx.length) {
        	int xn = wx + sx[wpos];
        	int yn = wy + sy[wpos];
        	int zn = wz + sz[wpos];

			// wpos++ sits in the second element, which Java evaluates after the first, so both
			// elements use the same offset index.
			int[] tt = {wxyz[0] + sxyz[wpos][0], wxyz[1] + sxyz[wpos++][1]};
				            	
            // check for boundary condition
            if ((0 <= xn) && (xn < mx) && (0 <= yn) && (yn < my) && (0 <= zn) && (zn < mz)) {
                    return tt;
            }
        }
        return null;
    }	
    
    /**
     * Like nhGetNextInboundsNeighbor, but returns {position, {x, y, z, neighbour slot}}, the
     * descriptor that checkBall and fillBall read.
     */
    private int[][] nnhGetNextInboundsNeighbor() {
        while (wpos < sx.length) {
        	int xx = sx[wpos];
        	int yy = sy[wpos]; 
        	int zz = sz[wpos];
        	
        	int xn = wx + sx[wpos];
        	int yn = wy + sy[wpos];
        	int zn = wz + sz[wpos];

			int[] tt = {wxyz[0] + sxyz[wpos][0], wxyz[1] + sxyz[wpos++][1]};
				            	
            // check for boundary condition
            if ((0 <= xn) && (xn < mx) && (0 <= yn) && (yn < my) && (0 <= zn) && (zn < mz)) {
                    int[][] res = {tt, {xn, yn, zn, sneigh[zz + 1][yy + 1][xx + 1]}};
                    return res;
            }
        }
        return null;
    }	
    
	// private class method create neighbours

	private void createNeighbours(int neighbours) {
		// Only 1, 6, 18 and 26 pass; the 2D counts 4 and 8 have to be mapped first, as main does.
		if ((neighbours != 1) && (neighbours != 6) && (neighbours != 18) && (neighbours != 26)) throw new IllegalArgumentException("Wrong value for 'neighbours' = " + neighbours);

    	// create neighbour coordinates points in sxyz
    	sx = new int[neighbours]; sy = new int[neighbours]; sz = new int[neighbours];
    	sxyz = new int[neighbours][];
    	sneigh = new int[3][3][3];
    	
    	if (neighbours == 1) return;
    	
    	// collect the offsets by their city block distance from the centre, skipping the central point
        int ss = 0;
   		// City-block distance 1 gives the 6 face neighbours, 2 the 12 edge ones and 3 the 8
   		// corners. The test neighbours >= 12 admits edges for 18 and 26, so the counts are 6, 6+12
   		// = 18 and 6+12+8 = 26, matching the array sizes.
   		for (int i1=-1; i1<=1; i1++) {
        	for (int i=-1; i<=1; i++) {
	        	for (int j=-1; j<=1; j++) {
	        		int sr = Math.abs(j) + Math.abs(i) + Math.abs(i1);
	                if ((sr == 1) || ((sr == 2) && (neighbours >= 12)) || ((sr == 3) && (neighbours >= 26))) {
	                    sx[ss] = j;
	                    sy[ss] = i;
	                    sz[ss] = i1;
	                    // Records each offset's slot so sneigh[dz+1][dy+1][dx+1] can find it
	                    // again.
	                    sneigh[i1+1][i+1][j+1] = ss;
	                    ss++;
	                }
	            }
	        }
	    }

        // offsets as {index in slice, slice}
        for (int i=0; i<sxyz.length; i++) {
            sxyz[i] = new int[2];
            // The combined offset uses this instance's mx as row length, so positions must come
            // from volumes of that width.
            sxyz[i][0] = sx[i] + sy[i] * mx;
            sxyz[i][1] = sz[i];
        }
	}

	/**
	 * Builds the ball of diameter dd and, per neighbour slot, the part of the shifted ball outside
	 * the unshifted one. It reads neighbours, sx, sy and sz, so createNeighbours must have run
	 * first.
	 */
	public void createBallMask(double dd) {
		// r = ceil(dd/2) bounds every coordinate of a ball point; e.g. dd = 3 gives r = 2, so the
		// temporary arrays of (2r+1)^3 = 125 entries can hold the whole ball.
		int r = (int) Math.ceil(dd/2);
        int cx[] = new int[(2*r+1)*(2*r+1)*(2*r+1)], cy[] = new int[(2*r+1)*(2*r+1)*(2*r+1)], cz[] = new int[(2*r+1)*(2*r+1)*(2*r+1)];
        int cxyz[][] = new int[(2*r+1)*(2*r+1)*(2*r+1)][2];
        // Lookup cube of side 2r+3; its one-voxel margin keeps the index in range when a ball
        // point is shifted by a neighbour offset of -1..1.
        boolean mask[] = new boolean[(2*r+1+2)*(2*r+1+2)*(2*r+1+2)];
        int ss = 0;
        // The loop range exceeds r, but the distance test keeps only points with every coordinate
        // within dd/2, so ss stays within the arrays. E.g. dd = 3 (radius 1.5) keeps the centre, 6
        // face and 12 edge points, 19 in all, and drops the corners at distance sqrt(3).
        for (int i1=-(2*r+1); i1<=2*r+1; i1++) {
        	for (int i=-(2*r+1); i<=2*r+1; i++) {
	        	for (int j=-(2*r+1); j<=2*r+1; j++) {
	        		if (Math.pow((double) j, 2) + Math.pow((double) i, 2) + Math.pow((double) i1, 2) <= Math.pow((double) dd/2, 2)) {
		                cx[ss] = j;
		                cy[ss] = i;
		                cz[ss] = i1;
	                    cxyz[ss][0] = j + i*mx;
	                    cxyz[ss][1] = i1;
		                // Cube index with each coordinate shifted by r+1, into 1..2r+1.
		                mask[j+r+1 + (i+r+1)*(2*r+1+2) + (i1+r+1)*(2*r+1+2)*(2*r+1+2)] = true;
		                ss++;
	        		}
	            }
            }
        }
        // Trims the temporary arrays to the ss points actually found.
        cnstrx = new int[ss]; cnstry = new int[ss]; cnstrz = new int[ss]; 
        cnstrxyz = new int[ss][];
        System.arraycopy(cx, 0, cnstrx, 0, ss);
        System.arraycopy(cy, 0, cnstry, 0, ss);
        System.arraycopy(cz, 0, cnstrz, 0, ss);
        System.arraycopy(cxyz, 0, cnstrxyz, 0, ss);

        // for each neighbour: the ball points not already covered by the ball around the previous position
        pcnstrx = new int[neighbours][];
        pcnstry = new int[neighbours][];
        pcnstrz = new int[neighbours][];
        pcnstrxyz = new int[neighbours][][];
        // A ball point c of the moved centre is kept when c plus the offset falls outside the
        // mask, i.e. outside the previous centre's ball. E.g. dd = 3 with offset (1, 0, 0) keeps
        // the 5 points with x = 1 and the 4 with x = 0 and y, z both nonzero: 9 of 19.
        for (int j=0; j<neighbours; j++) {
        	int pss = 0;
        	int[] pcnstrx2 = new int[ss];
        	int[] pcnstry2 = new int[ss];
        	int[] pcnstrz2 = new int[ss];
        	int[][] pcnstrxyz2 = new int[ss][2];
        	for (int i=0; i<ss; i++) {
        		if (! mask[cnstrx[i] + sx[j] + r+1 + (cnstry[i] + sy[j] + r+1)*(2*r+1+2) + (cnstrz[i] + sz[j] + r+1)*(2*r+1+2)*(2*r+1+2)]) {
    	        	pcnstrx2[pss] = cnstrx[i];
    	        	pcnstry2[pss] = cnstry[i];
    	        	pcnstrz2[pss] = cnstrz[i];
    	        	pcnstrxyz2[pss] = cnstrxyz[i];
    	        	pss++;
        		}
        	}
            pcnstrx[j] = new int[pss]; 
            pcnstry[j] = new int[pss];
            pcnstrz[j] = new int[pss];
            pcnstrxyz[j] = new int[pss][];
            System.arraycopy(pcnstrx2, 0, pcnstrx[j], 0, pss);
            System.arraycopy(pcnstry2, 0, pcnstry[j], 0, pss);
            System.arraycopy(pcnstrz2, 0, pcnstrz[j], 0, pss);
            System.arraycopy(pcnstrxyz2, 0, pcnstrxyz[j], 0, pss);
        }
	}
	
	// check and fill functions for the constraining ball
    
	public boolean checkBall0(int[][] init, boolean[][] bwBuf) {
        // init is {{index in slice, slice}, {x, y, z}}. Every ball point inside the volume must be
        // set in bwBuf; points past the edge are ignored, so a centre at the border passes with a
        // clipped ball. The loop stops at the first failing point.
        boolean ok = true;
        for (int j=0; ok && (j<cnstrxyz.length); j++) {
        	// The per-axis tests come first and short-circuit, so the combined index is used only
        	// for points inside the volume.
        	if ((0 <= init[1][0] + cnstrx[j]) && (init[1][0] + cnstrx[j] < mx) && (0 <= init[1][1] + cnstry[j]) && (init[1][1] + cnstry[j] < my) && (0 <= init[1][2] + cnstrz[j]) && (init[1][2] + cnstrz[j] < mz) && (! bwBuf[init[0][1] + cnstrxyz[j][1]][init[0][0] + cnstrxyz[j][0]])) {
        		ok = false;
        	}
        }
        return ok;
	}
	
	public boolean checkBall0(int[][] init, byte[][] bwBuf) {
        // Byte-mask version: a point fails where its byte is 0.
        boolean ok = true;
        for (int j=0; ok && (j<cnstrxyz.length); j++) {
        	if ((0 <= init[1][0] + cnstrx[j]) && (init[1][0] + cnstrx[j] < mx) && (0 <= init[1][1] + cnstry[j]) && (init[1][1] + cnstry[j] < my) && (0 <= init[1][2] + cnstrz[j]) && (init[1][2] + cnstrz[j] < mz) && (bwBuf[init[0][1] + cnstrxyz[j][1]][init[0][0] + cnstrxyz[j][0]] == 0)) {
        		ok = false;
        	}
        }
        return ok;
	}
	
	public boolean checkBall0(int[][] init, int lower, int upper, int[][] res561) {
        // Int version: a point fails where its value is below lower or above upper.
        boolean ok = true;
        for (int j=0; ok && (j<cnstrxyz.length); j++) {
        	if ((0 <= init[1][0] + cnstrx[j]) && (init[1][0] + cnstrx[j] < mx) && (0 <= init[1][1] + cnstry[j]) && (init[1][1] + cnstry[j] < my) && (0 <= init[1][2] + cnstrz[j]) && (init[1][2] + cnstrz[j] < mz) && ((lower > res561[init[0][1] + cnstrxyz[j][1]][init[0][0] + cnstrxyz[j][0]]) || (res561[init[0][1] + cnstrxyz[j][1]][init[0][0] + cnstrxyz[j][0]] > upper))) {
        		ok = false;
        	}
        }
        return ok;
	}
	
	public boolean checkBall0(int[][] init, double lower, double upper, float[][] res561) {
        // Written with negations, so a NaN value, which fails both comparisons, also fails the
        // ball.
        boolean ok = true;
        for (int j=0; ok && (j<cnstrxyz.length); j++) {
        	if ((0 <= init[1][0] + cnstrx[j]) && (init[1][0] + cnstrx[j] < mx) && (0 <= init[1][1] + cnstry[j]) && (init[1][1] + cnstry[j] < my) && (0 <= init[1][2] + cnstrz[j]) && (init[1][2] + cnstrz[j] < mz) && (! (lower <= res561[init[0][1] + cnstrxyz[j][1]][init[0][0] + cnstrxyz[j][0]]) || ! (res561[init[0][1] + cnstrxyz[j][1]][init[0][0] + cnstrxyz[j][0]] <= upper))) {
        		ok = false;
        	}
        }
        return ok;
	}
	
	public boolean checkBall0(int[][] init, double lower, double upper, double[][] res561) {
        // Double version with the same NaN behaviour.
        boolean ok = true;
        for (int j=0; ok && (j<cnstrxyz.length); j++) {
        	if ((0 <= init[1][0] + cnstrx[j]) && (init[1][0] + cnstrx[j] < mx) && (0 <= init[1][1] + cnstry[j]) && (init[1][1] + cnstry[j] < my) && (0 <= init[1][2] + cnstrz[j]) && (init[1][2] + cnstrz[j] < mz) && (! (lower <= res561[init[0][1] + cnstrxyz[j][1]][init[0][0] + cnstrxyz[j][0]]) || ! (res561[init[0][1] + cnstrxyz[j][1]][init[0][0] + cnstrxyz[j][0]] <= upper))) {
        		ok = false;
        	}
        }
        return ok;
	}
	
	public boolean checkBall(int[][] init, boolean[][] bwBuf) {
		// init[1][3] is the neighbour slot by which this centre was reached, and only pcnstr*[i1]
		// is tested. The answer matches a full ball test only when the previous centre's ball
		// already passed, which holds for centres taken from the queue.
		int i1 = init[1][3];
        boolean ok = true;
        for (int j=0; ok && (j<pcnstrxyz[i1].length); j++) {
        	if ((0 <= init[1][0] + pcnstrx[i1][j]) && (init[1][0] + pcnstrx[i1][j] < mx) && (0 <= init[1][1] + pcnstry[i1][j]) && (init[1][1] + pcnstry[i1][j] < my) && (0 <= init[1][2] + pcnstrz[i1][j]) && (init[1][2] + pcnstrz[i1][j] < mz) && (! bwBuf[init[0][1] + pcnstrxyz[i1][j][1]][init[0][0] + pcnstrxyz[i1][j][0]])) {
        		ok = false;
        	}
        }
        return ok;
	}

	public boolean checkBall(int[][] init, byte[][] bwBuf) {
		// Byte-mask version of the incremental test; a point fails where its byte is 0.
		int i1 = init[1][3];
        boolean ok = true;
        for (int j=0; ok && (j<pcnstrxyz[i1].length); j++) {
        	if ((0 <= init[1][0] + pcnstrx[i1][j]) && (init[1][0] + pcnstrx[i1][j] < mx) && (0 <= init[1][1] + pcnstry[i1][j]) && (init[1][1] + pcnstry[i1][j] < my) && (0 <= init[1][2] + pcnstrz[i1][j]) && (init[1][2] + pcnstrz[i1][j] < mz) && (bwBuf[init[0][1] + pcnstrxyz[i1][j][1]][init[0][0] + pcnstrxyz[i1][j][0]] == 0)) {
        		ok = false;
        	}
        }
        return ok;
	}

	public boolean checkBall(int[][] init, int lower, int upper, int[][] res561) {
		// Int version of the incremental test; bounds are inclusive.
		int i1 = init[1][3];
        boolean ok = true;
        for (int j=0; ok && (j<pcnstrxyz[i1].length); j++) {
        	if ((0 <= init[1][0] + pcnstrx[i1][j]) && (init[1][0] + pcnstrx[i1][j] < mx) && (0 <= init[1][1] + pcnstry[i1][j]) && (init[1][1] + pcnstry[i1][j] < my) && (0 <= init[1][2] + pcnstrz[i1][j]) && (init[1][2] + pcnstrz[i1][j] < mz) && ((lower > res561[init[0][1] + pcnstrxyz[i1][j][1]][init[0][0] + pcnstrxyz[i1][j][0]]) || (res561[init[0][1] + pcnstrxyz[i1][j][1]][init[0][0] + pcnstrxyz[i1][j][0]] > upper))) {
        		ok = false;
        	}
        }
        return ok;
	}
	
	public boolean checkBall(int[][] init, double lower, double upper, float[][] res561) {
		// Float version of the incremental test; NaN points fail.
		int i1 = init[1][3];
        boolean ok = true;
        for (int j=0; ok && (j<pcnstrxyz[i1].length); j++) {
        	if ((0 <= init[1][0] + pcnstrx[i1][j]) && (init[1][0] + pcnstrx[i1][j] < mx) && (0 <= init[1][1] + pcnstry[i1][j]) && (init[1][1] + pcnstry[i1][j] < my) && (0 <= init[1][2] + pcnstrz[i1][j]) && (init[1][2] + pcnstrz[i1][j] < mz) && (! (lower <= res561[init[0][1] + pcnstrxyz[i1][j][1]][init[0][0] + pcnstrxyz[i1][j][0]]) || ! (res561[init[0][1] + pcnstrxyz[i1][j][1]][init[0][0] + pcnstrxyz[i1][j][0]] <= upper))) {
        		ok = false;
        	}
        }
        return ok;
	}
	
	public boolean checkBall(int[][] init, double lower, double upper, double[][] res561) {
		// Double version of the incremental test; NaN points fail.
		int i1 = init[1][3];
        boolean ok = true;
        for (int j=0; ok && (j<pcnstrxyz[i1].length); j++) {
        	if ((0 <= init[1][0] + pcnstrx[i1][j]) && (init[1][0] + pcnstrx[i1][j] < mx) && (0 <= init[1][1] + pcnstry[i1][j]) && (init[1][1] + pcnstry[i1][j] < my) && (0 <= init[1][2] + pcnstrz[i1][j]) && (init[1][2] + pcnstrz[i1][j] < mz) && (! (lower <= res561[init[0][1] + pcnstrxyz[i1][j][1]][init[0][0] + pcnstrxyz[i1][j][0]]) || ! (res561[init[0][1] + pcnstrxyz[i1][j][1]][init[0][0] + pcnstrxyz[i1][j][0]] <= upper))) {
        		ok = false;
        	}
        }
        return ok;
	}
	
	public void fillBall0(int[][] init, boolean[][] bwBuf) {
		// Sets every in-volume point of the full ball; the per-axis tests keep points past the
		// edge from wrapping into another row or slice.
		for (int j=0; j<cnstrxyz.length; j++) {
        	if ((0 <= init[1][0] + cnstrx[j]) && (init[1][0] + cnstrx[j] < mx) && (0 <= init[1][1] + cnstry[j]) && (init[1][1] + cnstry[j] < my) && (0 <= init[1][2] + cnstrz[j]) && (init[1][2] + cnstrz[j] < mz)) {
        		bwBuf[init[0][1] + cnstrxyz[j][1]][init[0][0] + cnstrxyz[j][0]] = true;
        	}
        }
	}

	public void fillBall(int[][] init, boolean[][] bwBuf) {
		// Sets only the points of the moved ball outside the previous centre's ball; the caller
		// has to fill that ball too for the union to be complete.
		int i1 = init[1][3];
		for (int j=0; j<pcnstrxyz[i1].length; j++) {
        	if ((0 <= init[1][0] + pcnstrx[i1][j]) && (init[1][0] + pcnstrx[i1][j] < mx) && (0 <= init[1][1] + pcnstry[i1][j]) && (init[1][1] + pcnstry[i1][j] < my) && (0 <= init[1][2] + pcnstrz[i1][j]) && (init[1][2] + pcnstrz[i1][j] < mz)) {
        		bwBuf[init[0][1] + pcnstrxyz[i1][j][1]][init[0][0] + pcnstrxyz[i1][j][0]] = true;
        	}
        }
	}

}
