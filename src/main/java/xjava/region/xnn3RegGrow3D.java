package xjava.region;

import java.util.Calendar;
import java.util.Vector;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.utilities.xArgs;
import xjava.utilities.xTimer;

/** regular 3D constrained region growing */
public class xnn3RegGrow3D {

	private static final boolean DEBUG = false;

	private int mx, my, mz;
	private byte[][] vol;
	private boolean[][] bw;
	private Vector vbuf;

	private int neighbours;
	private double dd; // diameter of circle or ball mask	
	private int[] sx, sy, sz; // offsets of 2D/3D neighbourhood [neighbour#]
	private int[][] sxyz; // offsets [neighbour#][xy index offset, z offset]

	// neighbour number for each offset [z][y][x]
	private int[][][] sneigh;

	// constrained growing variables [points of constraint ball]
	private int[] cnstrx, cnstry, cnstrz;
	private int[][] cnstrxyz;

	// constrained growing variables precalculated for each neighbour
	// [neighbour][points of constraint ball]
	private int[][] pcnstrx, pcnstry, pcnstrz;
	private int[][][] pcnstrxyz;

	// variables for statistics about number of branches for paralelization
	private int[] anz;

	private Reg3DThread[] r3dt;
	private ConReg3DThread[] cr3dt;

	/** main program */
	public static void main(String[] argv) {
		// variables to be set by command line arguments
		String inputPath = null, output = null, preamble = "x";
		double tlow = 0., thigh = 128.;
		int[] startPoints = null;
		double dd = 0.;
		int neighbours = 6;
		boolean gray = false, verbose = false, display = false;
		int nmbprt = 1;

		if (argv.length == 0) {
			argv = new String[] { "-u" };
		}

		String className = "xjava.file.xnn3RegGrow3D";
		Object[] objs = xArgs.getArgs(argv, className, "This is a program for performing 3D region growing on \n"
				+ "an image volume.  The program is working recursively.  \n"
				+ "Thus, the thread stack size must probably be increased \n"
				+ "when calling it (e.g. \n"
				+ "java -Xmx400m -Xss60m xjava.region.xnn3RegGrow3D).  \n",
				new xArgs().put("-i  <inputPath>", 's', "Input path for image volume.  (Default: " + inputPath + ")").put(
						"-o  <outputPath>", 's', "Output path for image volume.  (Default: " + output + ")").put(
						"-p  <preamble>", 's', "Preamble for new image(s).  (Default: " + preamble + ")").put(
						"-t  <tlow thigh>", 'd', "Threshold for region growing, lower and upper.  (Default: " + tlow
								+ ", " + thigh + ")", 0).put("-s  <sx sy sz ...>", 'i',
						"Starting xyz points for region growing.  (Default: " + startPoints + ")", 0).put(
						"-w  <dd>", 'd', "Diameter for constrained region growing.  (Default: " + dd + ")").put(
						"-b  <neighbours>", 'i',
						"Number of neighbours for region growing (possible values: 6, 18, 26).  (Default: " + neighbours
								+ ")").put("-c", 'b',
						"Make color labels (instead of gray level labels)?  (Default: '" + gray + "')").put(
						"-q <#process>", 'i', "Number of parallel processes (3D only).  (Default: '" + nmbprt + "')")
						.put("-v", 'b', "Verbose?  (Default: " + verbose + ")").put("-d", 'b',
								"Display images?  (Default: " + display + ")"));

		// set variables to command line arguments or default values
		int argc = 0;
		// The objs entries come back in the order the flags were put into xArgs, so argc must
		// advance once per flag, in that same order.
		if (objs[argc++] != null) {
			inputPath = ((String) objs[argc - 1]).replace('\\', '/');
		}
		if (inputPath == null) {
			System.exit(0);
		}
		if (objs[argc++] != null) {
			output = ((String) objs[argc - 1]).replace('\\', '/');
		}
		if (objs[argc++] != null) {
			preamble = (String) objs[argc - 1];
			// A preamble that starts with "-" is taken as the next flag, not as a name, so no
			// preamble is used.
			if (preamble.startsWith("-")) {
				preamble = "";
			}
		}
		if (objs[argc++] != null) {
			double[] thresh = (double[]) objs[argc - 1];
			// A single threshold value replaces only the upper bound, and tlow keeps its default
			// of 0.
			if (thresh.length > 1) {
				tlow = thresh[0];
				thigh = thresh[1];
			} else if (thresh.length > 0) {
				thigh = thresh[0];
			}
		}
		if (objs[argc++] != null) {
			startPoints = (int[]) objs[argc - 1];
			// With only one or two values, the missing coordinates are set to 0, so a single
			// number is taken as x on the first row of the first slice.
			if (startPoints.length == 1) {
				startPoints = new int[] { startPoints[0], 0, 0 };
			} else if (startPoints.length == 2) {
				startPoints = new int[] { startPoints[0], startPoints[1], 0 };
			}
		}
		if (objs[argc++] != null) {
			dd = ((Double) objs[argc - 1]).doubleValue();
		}
		if (objs[argc++] != null) {
			neighbours = ((Integer) objs[argc - 1]).intValue();
		}
		if (objs[argc++] != null) {
			gray = !gray;
		}
		if (objs[argc++] != null) {
			nmbprt = ((Integer) objs[argc - 1]).intValue();
		}
		if (objs[argc++] != null) {
			verbose = !verbose;
		}
		if (objs[argc++] != null) {
			display = !display;
		}

		long start = System.currentTimeMillis(), time = start;

		if (verbose)
			System.out.println("Start at " + Calendar.getInstance().getTime());
		// Zero or a negative count means one process per available processor.
		if (nmbprt <= 0) {
			nmbprt = Runtime.getRuntime().availableProcessors();
		}

		/* read image volume and convert to mask */
		if (verbose)
			System.out.println("read image volume and convert to mask");
		Object[] objreadVol = xImageVolIO.nreadVol(inputPath, 'f', false);
		int mx = ((Integer) objreadVol[0]).intValue();
		int my = ((Integer) objreadVol[1]).intValue();
		int mz = ((Integer) objreadVol[2]).intValue();
		float[][] imgdat = (float[][]) objreadVol[3];
		int lmx = 0, lmy = 0;
		if (objreadVol.length > 9) {
			lmx = ((Integer) objreadVol[10]).intValue();
			lmy = ((Integer) objreadVol[11]).intValue();
		} else {
			lmx = ((Integer) objreadVol[7]).intValue();
			lmy = ((Integer) objreadVol[8]).intValue();
		}
		double[] dxyz = null;
		if (objreadVol.length >= 10) {
			dxyz = new double[3];
			dxyz[0] = ((Double) objreadVol[4]).doubleValue();
			dxyz[1] = ((Double) objreadVol[5]).doubleValue();
			dxyz[2] = ((Double) objreadVol[6]).doubleValue();
		}
		if (verbose) {
			System.out.println("image volume mx: " + mx + ", my: " + my + ", mz: " + mz);
			if (dxyz != null) {
				System.out.println("dxyz: " + dxyz[0] + ", " + dxyz[1] + ", " + dxyz[2]);
			}
		}
		if (display) {
			// display volume
			xDisplay.DispVol(mx, my, 1024, 1024, 2, imgdat, "original volume", true, 2);
		}

		/* threshold mask */
		if (verbose)
			System.out.println("threshold mask " + tlow + " - " + thigh);
		// Voxels inside [tlow, thigh] get the nonzero value 63 (16+32+8+4+2+1); growing only tests
		// for nonzero, and grown voxels are later set to 127, so the two stay distinguishable.
		byte[][] bytdat = new byte[imgdat.length][imgdat[0].length];
		for (int z = 0; z < imgdat.length; z++) {
			for (int i = 0; i < imgdat[z].length; i++) {
				if (tlow <= imgdat[z][i] && imgdat[z][i] <= thigh) {
					bytdat[z][i] = 16 + 32 + 8 + 4 + 2 + 1;
				} else {
					bytdat[z][i] = 0;
				}
			}
		}
		imgdat = null;
		System.gc();

		if (display) {
			// display volume
			xDisplay.DispVol(mx, my, 1024, 1024, 2, bytdat, "thresholded mask", true, 2);
		}

		/* region growing */
		if (verbose)
			System.out.println("adjust starting points");
		int[] starti = new int[0];
		int[][] start2i = new int[0][];
		if (startPoints != null) {
			// Integer division drops a trailing incomplete triple of coordinates.
			starti = new int[startPoints.length / 3];
			start2i = new int[startPoints.length / 3][2];
			for (int i = 0; i < start2i.length; i++) {
				// Each start point is flattened to the xy index x + y*mx, e.g. x=3, y=2, mx=10
				// gives 23; start2i pairs it with z as [xy index, z].
				starti[i] = (startPoints[3 * i + 0] + startPoints[3 * i + 1] * mx);
				start2i[i][0] = starti[i];
				start2i[i][1] = startPoints[3 * i + 2];
			}
		}
		if (verbose)
			System.out.println("region growing");
		// A single slice is grown in 2D, so the 3D neighbour counts are mapped to 4 or 8. In the
		// 3D branch, 2D counts are mapped back to 6 or 26.
		if (mz <= 1) {
			// neighbours for 2D
			if (neighbours == 6) {
				neighbours = 4;
			} else if (neighbours == 18 || neighbours == 26) {
				neighbours = 8;
			}
			time = System.currentTimeMillis();
			int[] region = null;
			region = xnRegGrow2D.conreggro2D(mx, my, starti, neighbours, dd, bytdat[0]);
			if (verbose)
				System.out.println("processing time of region growing: " + xTimer.calcDHMS(System.currentTimeMillis()
						- time));
			for (int i = 0; i < region.length; i++) {
				bytdat[0][region[i]] = 127;
			}
		} else {
			if (verbose)
				System.out.println("# processes: " + nmbprt);
			// neighbours for 3D
			if (neighbours == 4) {
				neighbours = 6;
			} else if (neighbours == 8) {
				neighbours = 26;
			}
			int[] anz = new int[nmbprt];
			time = System.currentTimeMillis();
			int[][] region = conreggro3D(mx, my, mz, start2i, neighbours, dd, bytdat, anz, nmbprt);
			if (verbose)
				System.out.println("processing time of region growing: " + xTimer.calcDHMS(System.currentTimeMillis()
						- time));
			for (int i = 0; i < region.length; i++) {
				bytdat[region[i][1]][region[i][0]] = 127;
			}
			if (verbose) {
				int iall = 0;
				System.out.print("anz: " + anz[0]);
				iall += anz[0];
				for (int i = 1; i < nmbprt; i++) {
					iall += anz[i];
					System.out.print(", " + anz[i]);
				}
				System.out.println();
				System.out.println("total: " + iall + ", " + region.length);
			}
		}
		System.gc();

		if (display) {
			// display volume
			xDisplay.DispVol(mx, my, 1024, 1024, 2, bytdat, "grown mask", true, 2);
		}

		/* write volume to tiff images */
		if (output != null) {
			if (verbose)
				System.out.println("write volume to tiff images");
			// Everything not grown (not 127), including thresholded voxels that were never
			// reached, is cleared, so the output is a binary mask.
			for (int z = 0; z < mz; z++) {
				for (int i = 0; i < mx * my; i++) {
					if (bytdat[z][i] != (byte) 127) {
						bytdat[z][i] = (byte) 0;
					}
				}
			}
			xImageVolIO.writeVol(output, preamble, false, bytdat, new int[] { mx, my, mz }, dxyz);
		}

		time = System.currentTimeMillis() - start;
		if (verbose)
			System.out.println("total processing time: " + xTimer.calcDHMS(time));
	}

	/** constructor setting neighbourhood variables */
	public xnn3RegGrow3D(int mx, int my, int mz, int neighbours) {
		this.mx = mx;
		this.my = my;
		this.mz = mz;
		this.neighbours = neighbours;

		// setup neighbourhood
		createNeighbours(this.neighbours);
	}

	/** constructor setting neighbourhood and ball variables */
	public xnn3RegGrow3D(int mx, int my, int mz, int neighbours, double dd) {
		this.mx = mx;
		this.my = my;
		this.mz = mz;
		this.neighbours = neighbours;
		this.dd = dd;

		// setup neighbourhood
		createNeighbours(this.neighbours);

		// setup ball mask
		createBallMask(this.dd);
	}

	/**
	 * Grows one region per start point and concatenates them as [xy index, z] pairs. bw is shared
	 * across all start points, so voxels grown for an earlier start are never added again. A start
	 * point is skipped when it is already classified or lies outside the mask. dd <= 0 selects
	 * plain growing, and dd > 0 selects ball-constrained growing.
	 */
	public static int[][] conreggro3D(int mx, int my, int mz, int[][] start, int neigh, double dd, byte[][] sourcemask,
			int[] anz, int nmbprt) {
		// new xnn3RegGrow3D object for region growing
		xnn3RegGrow3D xn3rg;
		// grown points of all regions [point#][xy index, z]
		int[][] region = new int[0][];
		int index0 = 0;
		// boolean volume of points already classified into a region
		boolean[][] classified = new boolean[mz][mx * my];
		// boolean volume for region growing.
		boolean[][] bw = new boolean[mz][mx * my];
		int[][] regionv;
		// starting point for region growing
		int[] starti;

		/* region growing */
		if (dd <= 0.) {
			xn3rg = new xnn3RegGrow3D(mx, my, mz, neigh);
			// set variables for multi threaded region growing
			xn3rg.anz = anz;
			for (int i = 0; i < start.length; i++) {
				// starting point for region growing
				starti = start[i];
				// if starting point not already classified and inside mask, do region growing
				if (!classified[starti[1]][starti[0]] && sourcemask[starti[1]][starti[0]] != 0) {
					// region growing
					regionv = xn3rg.reggro3D(starti, sourcemask, bw, nmbprt);

					// mark grown points as classified
					for (int ii = 0; ii < regionv.length; ii++) {
						classified[regionv[ii][1]][regionv[ii][0]] = true;
					}
					index0 += regionv.length;

					// add regionv to region
					int[][] regiont = new int[index0][];
					// The result array is rebuilt at each region, so it holds exactly index0
					// points with no unused slots.
					System.arraycopy(region, 0, regiont, 0, region.length);
					System.arraycopy(regionv, 0, regiont, region.length, regionv.length);
					region = regiont;

					System.gc();
				}
			}
		} else {
			xn3rg = new xnn3RegGrow3D(mx, my, mz, neigh, dd);
			// set variables for multi threaded region growing
			xn3rg.anz = anz;
			for (int i = 0; i < start.length; i++) {
				// starting point for region growing
				starti = start[i];
				// if starting point not already classified and inside mask, do region growing
				if (!classified[starti[1]][starti[0]] && sourcemask[starti[1]][starti[0]] != 0) {
					// region growing
					regionv = xn3rg.conreggro3D(starti, sourcemask, bw, nmbprt);

					// mark grown points as classified
					for (int ii = 0; ii < regionv.length; ii++) {
						classified[regionv[ii][1]][regionv[ii][0]] = true;
					}
					index0 += regionv.length;

					// add regionv to region
					int[][] regiont = new int[index0][];
					System.arraycopy(region, 0, regiont, 0, region.length);
					System.arraycopy(regionv, 0, regiont, region.length, regionv.length);
					region = regiont;

					System.gc();
				}
			}
		}

		return region;
	}

	/** method transforming the Vector into an int[][] */
	public static int[][] vec2arr(Vector vbuf) {
		int anz = vbuf.size();
		int[][] arr = new int[anz][];
		for (int i = 0; i < anz; i++) {
			arr[i] = (int[]) vbuf.get(i);
		}
		return arr;
	}

	/** 3D regular region growing in the xnn3RegGrow3D class */
	public int[][] reggro3D(int[] starti, byte[][] vol, boolean[][] bw) {
		// initialise field variables
		this.vol = vol;
		this.bw = bw;
		if (this.sxyz == null) {
			// setup neighbourhood
			createNeighbours(this.neighbours);
		}
		if (this.bw == null) {
			this.bw = new boolean[this.mz][this.mx * this.my];
		}
		this.vbuf = new Vector();

		int[][] region = null;

		// When the start voxel is 0, null is returned rather than an empty array.
		if (this.vol[starti[1]][starti[0]] != 0) {
			this.vbuf.add(new int[] { starti[0], starti[1] });
			this.bw[starti[1]][starti[0]] = true;
			reggro3D(starti[0] % this.mx, starti[0] / this.mx, starti[1], starti[0]);
			region = vec2arr(this.vbuf);
		}

		return region;
	}

	/** inner method for recursive region growing */
	public void reggro3D(int x, int y, int z, int i) {
		int ip, ix, iy, iz;
		for (int inei = 0; inei < this.sxyz.length; inei++) {
			ix = x + this.sx[inei];
			iy = y + this.sy[inei];
			iz = z + this.sz[inei];
			// The flat offset is only a valid neighbour after the separate ix/iy checks below;
			// without them x+1 at the row end would wrap to the next row.
			ip = i + (this.sx[inei] + this.sy[inei] * this.mx);
			if (0 <= ix && ix < this.mx && 0 <= iy && iy < this.my && 0 <= iz && iz < this.mz) {
				if (!this.bw[iz][ip]) {
					if (this.vol[iz][ip] != 0) {
						this.vbuf.add(new int[] { ip, iz });
						this.bw[iz][ip] = true;
						reggro3D(ix, iy, iz, ip);
					}
				}
			}
		}
	}

	/**
	 * 3D regular region growing in the xnn3RegGrow3D class, classifying into connected regions, using
	 * multi-threads
	 */
	public int[][] reggro3D(int[] starti, byte[][] vol, boolean[][] bw, int nmbprt) {

		// do not multi-thread if only 1 process
		if (nmbprt == 1) {
			return reggro3D(starti, vol, bw);
		}

		// initialise field variables
		this.vol = vol;
		this.bw = bw;
		if (this.sxyz == null) {
			// setup neighbourhood
			createNeighbours(this.neighbours);
		}
		if (this.bw == null) {
			this.bw = new boolean[this.mz][this.mx * this.my];
		}
		this.vbuf = new Vector();

		// resulting region points
		int[][] region = null;
		// one thread for each process
		r3dt = new Reg3DThread[nmbprt];

		if (this.vol[starti[1]][starti[0]] != 0) {
			this.vbuf.add(new int[] { starti[0], starti[1] });
			this.bw[starti[1]][starti[0]] = true;

			// Thread 0 gets the real start point as {x, y, z, xy index}. The other threads get the
			// placeholder {-1,-1,-1,-1} and take part through the ip % count dispatch.
			r3dt[0] = new Reg3DThread(this, new int[] { starti[0] % this.mx, starti[0] / this.mx, starti[1],
					starti[0] }, 0);
			for (int i = 1; i < nmbprt; i++) {
				r3dt[i] = new Reg3DThread(this, new int[] { -1, -1, -1, -1 }, i);
			}
			for (int i = 0; i < nmbprt; i++) {
				try {
					Thread.sleep(0);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
				r3dt[i].start();
			}
			try {
				for (int i = 0; i < nmbprt; i++) {
					if (r3dt[i] != null) {
						r3dt[i].join();
					}
				}
			} catch (InterruptedException e) {
			}

			region = vec2arr(this.vbuf);
		}

		return region;
	}

	/** 3D constrained region growing in the xnn3RegGrow3D class */
	public int[][] conreggro3D(int[] starti, byte[][] vol, boolean[][] bw) {
		// initialise field variables
		int[][] region = null;
		this.vol = vol;
		this.bw = bw;
		if (this.sxyz == null) {
			// setup neighbourhood
			createNeighbours(this.neighbours);
		}
		if (this.cnstrxyz == null) {
			// setup ball mask
			createBallMask(this.dd);
		}
		if (this.bw == null) {
			this.bw = new boolean[this.mz][this.mx * this.my];
		}
		this.vbuf = new Vector();

		// determine starting point in array indexes
		int ix0 = starti[0] % this.mx, iy0 = starti[0] / this.mx, i0 = ix0 + iy0 * this.mx;

		// region growing
		if (checkBall0(ix0, iy0, starti[1], i0, this.vol)) {
			this.vbuf.add(new int[] { i0, starti[1] });
			this.bw[starti[1]][i0] = true;
			conreggro3D(ix0, iy0, starti[1], i0);
		}

		// iall is fixed before filling, so the fill points that fillBall appends to vbuf are not
		// filled or expanded themselves.
		int iall = this.vbuf.size();
		if (this.anz != null) {
			this.anz[0] = iall;
		}
		// fill up the ball around grown points
		for (int i = 0; i < iall; i++) {
			fillBall((int[]) this.vbuf.get(i), this.bw);
		}

		// add vbuf to region
		region = vec2arr(this.vbuf);

		return region;
	}

	/**
	 * 3D constrained region growing in the xnn3RegGrow3D class, multi-thread version.
	 */
	public int[][] conreggro3D(int[] starti, byte[][] vol, boolean[][] bw, int nmbprt) {

		// do not multi-thread if only 1 process
		if (nmbprt == 1) {
			return conreggro3D(starti, vol, bw);
		}

		// initialise field variables
		this.vol = vol;
		this.bw = bw;
		if (this.sxyz == null) {
			// setup neighbourhood
			createNeighbours(this.neighbours);
		}
		if (this.cnstrxyz == null) {
			// setup ball mask
			createBallMask(this.dd);
		}
		if (this.bw == null) {
			this.bw = new boolean[this.mz][this.mx * this.my];
		}
		this.vbuf = new Vector();

		// resulting region points
		int[][] region = new int[0][];
		// one thread for each process
		cr3dt = new ConReg3DThread[nmbprt];

		if (checkBall0(starti[0] % this.mx, starti[0] / this.mx, starti[1], starti[0], this.vol)) {
			this.vbuf.add(new int[] { starti[0], starti[1] });
			this.bw[starti[1]][starti[0]] = true;
			cr3dt[0] = new ConReg3DThread(this, new int[] { starti[0] % this.mx, starti[0] / this.mx, starti[1],
					starti[0] }, 0);
			for (int i = 1; i < nmbprt; i++) {
				cr3dt[i] = new ConReg3DThread(this, new int[] { -1, -1, -1, -1 }, i);
			}
			for (int i = 0; i < nmbprt; i++) {
				try {
					Thread.sleep(0);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
				cr3dt[i].start();
			}
			try {
				for (int i = 0; i < nmbprt; i++) {
					if (cr3dt[i] != null) {
						cr3dt[i].join();
					}
				}
			} catch (InterruptedException e) {
			}

			int iall = this.vbuf.size();
			// fill up the ball around grown points
			for (int i = 0; i < iall; i++) {
				fillBall((int[]) this.vbuf.get(i), this.bw);
			}

			// add vbuf to region
			if (DEBUG) {
				System.out.println("converting vector to array");
			}
			region = vec2arr(this.vbuf);
		}

		return region;
	}

	/** inner method for recursive constrained region growing */
	public void conreggro3D(int x, int y, int z, int i) {
		boolean[][] bw = this.bw;
		int ip, ix, iy, iz, ball;
		for (int inei = 0; inei < this.sxyz.length; inei++) {
			ix = x + this.sx[inei];
			iy = y + this.sy[inei];
			iz = z + this.sz[inei];
			ip = i + (this.sx[inei] + this.sy[inei] * this.mx);
			// sneigh turns the offset into the neighbour number, which selects the partial ball of
			// points not covered by the ball around the current voxel.
			ball = this.sneigh[this.sz[inei] + 1][this.sy[inei] + 1][this.sx[inei] + 1];
			if (0 <= ix && ix < this.mx && 0 <= iy && iy < this.my && 0 <= iz && iz < this.mz) {
				if (!bw[iz][ip]) {
					if (checkBall(ix, iy, iz, ip, ball, this.vol)) {
						// The third element records which partial ball was checked; fillBall uses
						// it to fill only that part.
						this.vbuf.add(new int[] { ip, iz, ball });
						bw[iz][ip] = true;
						conreggro3D(ix, iy, iz, ip);
					}
				}
			}
		}
	}

	/** check if all points of ball around point x, y, z, i, are inside region */
	public boolean checkBall0(int x, int y, int z, int i, byte[][] vol) {
		boolean pok = true;
		// check points around i for in-circle
		for (int iball = 0; pok && iball < this.cnstrxyz.length; iball++) {
			// check if inside cube
			if (0 <= x + this.cnstrx[iball] && x + this.cnstrx[iball] < this.mx) {
				if (0 <= y + this.cnstry[iball] && y + this.cnstry[iball] < this.my) {
					if (0 <= z + this.cnstrz[iball] && z + this.cnstrz[iball] < this.mz) {
						// check if inside region
						if (vol[z + this.cnstrxyz[iball][1]][i + this.cnstrxyz[iball][0]] == 0) {
							pok = false;
						}
					}
				}
			}
		}
		return pok;
	}

	/**
	 * check if all points of the ball part precalculated for neighbour ball around point x, y, z, i, are inside
	 * region
	 */
	public boolean checkBall(int x, int y, int z, int i, int ball, byte[][] vol) {
		boolean pok = true;
		// check points around i for in-circle
		for (int iball = 0; pok && iball < this.pcnstrxyz[ball].length; iball++) {
			// check if inside cube
			if (0 <= x + this.pcnstrx[ball][iball] && x + this.pcnstrx[ball][iball] < this.mx) {
				if (0 <= y + this.pcnstry[ball][iball] && y + this.pcnstry[ball][iball] < this.my) {
					if (0 <= z + this.pcnstrz[ball][iball] && z + this.pcnstrz[ball][iball] < this.mz) {
						// check if inside region
						if (vol[z + this.pcnstrxyz[ball][iball][1]][i + this.pcnstrxyz[ball][iball][0]] == 0) {
							pok = false;
						}
					}
				}
			}
		}
		return pok;
	}

	/**
	 * mark the not yet marked points of the ball around grown point v in bw and add them to vbuf
	 */
	public void fillBall(int[] v, boolean[][] bw) {
		int i, xi, yi, zi;
		i = v[0];
		xi = i % this.mx;
		yi = i / this.mx;
		zi = v[1];

		if (v.length == 2) {
			for (int iball = 0; iball < this.cnstrxyz.length; iball++) {
				// check if inside cube
				if (0 <= xi + this.cnstrx[iball] && xi + this.cnstrx[iball] < this.mx) {
					if (0 <= yi + this.cnstry[iball] && yi + this.cnstry[iball] < this.my) {
						if (0 <= zi + this.cnstrz[iball] && zi + this.cnstrz[iball] < this.mz) {
							// check if inside region
							if (!bw[zi + this.cnstrxyz[iball][1]][i + this.cnstrxyz[iball][0]]) {
								bw[zi + this.cnstrxyz[iball][1]][i + this.cnstrxyz[iball][0]] = true;
								this.vbuf.add(new int[] { i + this.cnstrxyz[iball][0], zi + this.cnstrxyz[iball][1] });
							}
						}
					}
				}
			}
		} else {
			int ball = v[2];
			for (int iball = 0; iball < this.pcnstrxyz[ball].length; iball++) {
				// check if inside cube
				if (0 <= xi + this.pcnstrx[ball][iball] && xi + this.pcnstrx[ball][iball] < this.mx) {
					if (0 <= yi + this.pcnstry[ball][iball] && yi + this.pcnstry[ball][iball] < this.my) {
						if (0 <= zi + this.pcnstrz[ball][iball] && zi + this.pcnstrz[ball][iball] < this.mz) {
							// check if inside region
							if (!bw[zi + this.pcnstrxyz[ball][iball][1]][i + this.pcnstrxyz[ball][iball][0]]) {
								bw[zi + this.pcnstrxyz[ball][iball][1]][i + this.pcnstrxyz[ball][iball][0]] = true;
								this.vbuf.add(new int[] { i + this.pcnstrxyz[ball][iball][0],
										zi + this.pcnstrxyz[ball][iball][1] });
							}
						}
					}
				}
			}
		}
	}

	/** set up the neighbour offsets */
	private void createNeighbours(int neighbours) {
		// set up two-dimensional or three-dimensional matrix for checking on neighbours
		if (neighbours == 1 || neighbours == 6 || neighbours == 18 || neighbours == 26) {
			this.sx = new int[neighbours];
			this.sy = new int[neighbours];
			this.sz = new int[neighbours];
			this.sxyz = new int[neighbours][];
			// sneigh is indexed by offset+1 in each axis, so it covers the 3x3x3 cube; the centre
			// entry is never assigned.
			this.sneigh = new int[3][3][3];
		} else {
			throw new IllegalArgumentException("Wrong value for 'neighbours' = " + neighbours);
		}
		// initialise offset matrices
		if (DEBUG) {
			System.out.println("initialise offset matrices for regular region growing");
		}
		if (neighbours == 1) {
			return;
		}
		int ineigh = 0, ipos;
		for (int k = -1; k <= 1; k++) {
			for (int j = -1; j <= 1; j++) {
				for (int i = -1; i <= 1; i++) {
					ipos = Math.abs(i) + Math.abs(j) + Math.abs(k);
					if (ipos == 1 || (ipos == 2 && neighbours >= 12) || (ipos == 3 && neighbours >= 26)) {
						this.sx[ineigh] = i;
						this.sy[ineigh] = j;
						this.sz[ineigh] = k;
						this.sneigh[k + 1][j + 1][i + 1] = ineigh;
						ineigh++;
					}
				}
			}
		}
		for (int i = 0; i < this.sxyz.length; i++) {
			this.sxyz[i] = new int[2];
			// Combined xy index offset, e.g. sx=1, sy=-1, mx=10 gives -9.
			this.sxyz[i][0] = this.sx[i] + this.sy[i] * this.mx;
			this.sxyz[i][1] = this.sz[i];
		}
	}

	/** set up the ball masks for constrained region growing */
	public void createBallMask(double dd) {
		// squared radius
		double dmax2 = Math.pow(dd / 2., 2), d2;
		int ix, iy, iz, iw, iwidth, ball = 0;
		// width of points for which is to be tested later on whether inside ball
		iwidth = 2 * (int) Math.ceil(dd / 2.) + 1;
		// the masks will be constructed with borders of neighbour-offset/neighbour
		iwidth += 2;
		int[] cx = new int[iwidth * iwidth * iwidth], cy = new int[iwidth * iwidth * iwidth], cz = new int[iwidth
				* iwidth * iwidth];
		int[][] cxyz = new int[iwidth * iwidth * iwidth][2];
		boolean[] bmsk = new boolean[iwidth * iwidth * iwidth];

		if (DEBUG) {
			System.out.println("initialise ball-mask variables for 3D constrained region growing");
		}
		// search for elements inside ball
		for (int k = -iwidth / 2; k <= iwidth / 2; k++) {
			for (int j = -iwidth / 2; j <= iwidth / 2; j++) {
				for (int i = -iwidth / 2; i <= iwidth / 2; i++) {
					d2 = Math.pow(i, 2) + Math.pow(j, 2) + Math.pow(k, 2);
					if (d2 <= dmax2) {
						cx[ball] = i;
						cy[ball] = j;
						cz[ball] = k;
						cxyz[ball][0] = i + j * this.mx;
						cxyz[ball][1] = k;
						bmsk[i + iwidth / 2 + (j + iwidth / 2) * iwidth + (k + iwidth / 2) * iwidth * iwidth] = true;
						ball++;
					}
				}
			}
		}
		// extraction out of cube points with values inside ball
		this.cnstrx = new int[ball];
		this.cnstry = new int[ball];
		this.cnstrz = new int[ball];
		this.cnstrxyz = new int[ball][];
		System.arraycopy(cx, 0, this.cnstrx, 0, ball);
		System.arraycopy(cy, 0, this.cnstry, 0, ball);
		System.arraycopy(cz, 0, this.cnstrz, 0, ball);
		System.arraycopy(cxyz, 0, this.cnstrxyz, 0, ball);

		if (DEBUG) {
			System.out.println("initialise ball-mask variables for each neighbour for 3D constrained region growing");
		}
		// array for check along each neighbour
		this.pcnstrx = new int[this.neighbours][];
		this.pcnstry = new int[this.neighbours][];
		this.pcnstrz = new int[this.neighbours][];
		this.pcnstrxyz = new int[this.neighbours][][];
		// search for ball points not covered by the ball shifted by each neighbour offset
		for (int nei = 0; nei < this.neighbours; nei++) {
			iw = 0;
			cx = new int[ball];
			cy = new int[ball];
			cz = new int[ball];
			cxyz = new int[ball][2];
			for (int i = 0; i < ball; i++) {
				// borders of cube for check given by neighbour-offset
				ix = this.cnstrx[i] + this.sx[nei] + iwidth / 2;
				iy = this.cnstry[i] + this.sy[nei] + iwidth / 2;
				iz = this.cnstrz[i] + this.sz[nei] + iwidth / 2;
				// index in ball mask
				if (!bmsk[ix + iy * iwidth + iz * iwidth * iwidth]) {
					cx[iw] = this.cnstrx[i];
					cy[iw] = this.cnstry[i];
					cz[iw] = this.cnstrz[i];
					// The inner arrays are placed into the new array by reference, so pcnstrxyz
					// rows are the same arrays as those in cnstrxyz.
					cxyz[iw] = this.cnstrxyz[i];
					iw++;
				}
			}
			// trim arrays to number of found points
			this.pcnstrx[nei] = new int[iw];
			this.pcnstry[nei] = new int[iw];
			this.pcnstrz[nei] = new int[iw];
			this.pcnstrxyz[nei] = new int[iw][];
			System.arraycopy(cx, 0, this.pcnstrx[nei], 0, iw);
			System.arraycopy(cy, 0, this.pcnstry[nei], 0, iw);
			System.arraycopy(cz, 0, this.pcnstrz[nei], 0, iw);
			System.arraycopy(cxyz, 0, this.pcnstrxyz[nei], 0, iw);
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	// private/inner class for separated region growing threads
	////////////////////////////////////////////////////////////////////////////////
	private static class Reg3DThread extends Thread {

		// point from which to start this region's region growing
		private int[] starti;
		// id number of this thread
		private int id;

		private final xnn3RegGrow3D xnn3RegGrow3D;

		public Reg3DThread(xnn3RegGrow3D xnn3RegGrow3D, int[] starti, int id) {
			this.xnn3RegGrow3D = xnn3RegGrow3D;
			// initialise point from which to start
			this.starti = starti;
			this.id = id;
		}

		// method for region growing
		@Override
		public void run() {
			if (this.starti[3] >= 0) reggro3D(this.starti[0], this.starti[1], this.starti[2], this.starti[3]);
		}

		// method for recursive region growing
		public void reggro3D(int x, int y, int z, int i) {
			int ip, ix, iy, iz;
			for (int inei = 0; inei < this.xnn3RegGrow3D.sxyz.length; inei++) {
				ix = x + this.xnn3RegGrow3D.sx[inei];
				iy = y + this.xnn3RegGrow3D.sy[inei];
				iz = z + this.xnn3RegGrow3D.sz[inei];
				ip = i + (this.xnn3RegGrow3D.sx[inei] + this.xnn3RegGrow3D.sy[inei] * this.xnn3RegGrow3D.mx);
				if (0 <= ix && ix < this.xnn3RegGrow3D.mx && 0 <= iy && iy < this.xnn3RegGrow3D.my && 0 <= iz
						&& iz < this.xnn3RegGrow3D.mz) {
					if (!this.xnn3RegGrow3D.bw[iz][ip]) {
						if (this.xnn3RegGrow3D.vol[iz][ip] != 0) {
							this.xnn3RegGrow3D.vbuf.add(new int[] { ip, iz });
							this.xnn3RegGrow3D.bw[iz][ip] = true;
							// figure out which thread is responsible for this region part
							this.xnn3RegGrow3D.r3dt[ip % this.xnn3RegGrow3D.r3dt.length].reggro3D(ix, iy, iz, ip);
							// increase number of branches for statistic
							if (this.xnn3RegGrow3D.anz != null) {
								this.xnn3RegGrow3D.anz[this.id]++;
							}
						}
					}
				}
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	// private/inner class for separated constrained region growing threads
	////////////////////////////////////////////////////////////////////////////////
	private static class ConReg3DThread extends Thread {

		// point from which to start this region's region growing
		private int[] starti;
		// id number of this thread
		private int id;

		private final xnn3RegGrow3D xnn3RegGrow3D;

		public ConReg3DThread(xnn3RegGrow3D xnn3RegGrow3D, int[] starti, int id) {
			this.xnn3RegGrow3D = xnn3RegGrow3D;
			// initialise point from which to start
			this.starti = starti;
			this.id = id;
		}

		// method for region growing
		@Override
		public void run() {
			if (this.starti[3] >= 0) conreggro3D(this.starti[0], this.starti[1], this.starti[2], this.starti[3]);
		}

		// method for recursive region growing
		public void conreggro3D(int x, int y, int z, int i) {
			int ip, ix, iy, iz, ball;
			for (int inei = 0; inei < this.xnn3RegGrow3D.sxyz.length; inei++) {
				ix = x + this.xnn3RegGrow3D.sx[inei];
				iy = y + this.xnn3RegGrow3D.sy[inei];
				iz = z + this.xnn3RegGrow3D.sz[inei];
				ip = i + (this.xnn3RegGrow3D.sx[inei] + this.xnn3RegGrow3D.sy[inei] * this.xnn3RegGrow3D.mx);
				ball = this.xnn3RegGrow3D.sneigh[this.xnn3RegGrow3D.sz[inei] + 1][this.xnn3RegGrow3D.sy[inei] + 1][this.xnn3RegGrow3D.sx[inei] + 1];
				if (0 <= ix && ix < this.xnn3RegGrow3D.mx && 0 <= iy && iy < this.xnn3RegGrow3D.my && 0 <= iz
						&& iz < this.xnn3RegGrow3D.mz) {
					if (!this.xnn3RegGrow3D.bw[iz][ip]) {
						if (this.xnn3RegGrow3D.checkBall(ix, iy, iz, ip, ball, this.xnn3RegGrow3D.vol)) {
							this.xnn3RegGrow3D.vbuf.add(new int[] { ip, iz, ball });
							this.xnn3RegGrow3D.bw[iz][ip] = true;
							// figure out which thread is responsible for this region part
							this.xnn3RegGrow3D.cr3dt[ip % this.xnn3RegGrow3D.cr3dt.length].conreggro3D(ix, iy, iz, ip);
							// increase number of branches for statistic
							if (this.xnn3RegGrow3D.anz != null) {
								this.xnn3RegGrow3D.anz[this.id]++;
							}
						}
					}
				}
			}
		}
	}
}
