package xjava.region;

import java.util.Calendar;
import java.util.Vector;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.utilities.xArgs;
import xjava.utilities.xTimer;

/**********************************************************************************************
 * 3D region growing class.                                                                   *
 **********************************************************************************************/
public class xnnRegGrow3D {
	/**
	 * DEBUG is never read in this class.
	 */
	private static final int DEBUG = 0;

	// image volume stuff and defaults
	private int mx;                // buffer width
	private int my;                // buffer height
	private int mz;                // buffer slices
	/**
	 * Neighbourhood size: 6, 18 or 26 in 3D. createNeighbours also accepts 1.
	 */
	private int neighbours;

	// walker, start, and stack stuff
	private int wx;
	private int wy;
	private int wz;
	private int[] wxyz;
	private int wpos;
	/**
	 * Work queue of voxels still to expand. stackPop takes from the front, so despite its name it
	 * behaves as a FIFO and growth is breadth-first.
	 */
	private Vector stack;
	/**
	 * Neighbour offsets, one entry per neighbour. sx, sy, sz hold the per-axis steps, and sxyz
	 * holds the same step as {dx + dy * mx, dz}, ready to add to a buffer address.
	 */
	private int[] sx;				// fixed size of array
	private int[] sy;				// fixed size of array
	private int[] sz;				// fixed size of array
	private int[][] sxyz;			// fixed size of array

	// constraint ball stuff
	private int[] cnstrx;
	private int[] cnstry;
	private int[] cnstrz;
	private int[][] cnstrxyz;

	/**
	 * Instance for basic growing only. It has no ball mask, so the conreggro3D instance methods
	 * need one of the other constructors.
	 */
	public xnnRegGrow3D(int mx, int my, int mz, int neighbours) {
		this.mx = mx;
		this.my = my;
		this.mz = mz;
		this.neighbours = neighbours;

		// create walker neighbour (structuring element) support arrays
		createNeighbours(this.neighbours);
	}

	/**
	 * The ball mask must be built before createNeighbours. Both read mx when turning per-axis
	 * offsets into linear ones.
	 */
	public xnnRegGrow3D(int mx, int my, int mz, int neighbours, double diameter) {
		this.mx = mx;
		this.my = my;
		this.mz = mz;
		this.neighbours = neighbours;

		// create walker neighbour (structuring element) support arrays
		createBallMask(diameter);
		createNeighbours(this.neighbours);
	}

	/**
	 * Ellipsoid variant. Each axis gets its own diameter in voxels.
	 */
	public xnnRegGrow3D(int mx, int my, int mz, int neighbours,
					    double diameterX, double diameterY, double diameterZ) {
		this.mx = mx;
		this.my = my;
		this.mz = mz;
		this.neighbours = neighbours;

		// create walker neighbour (structuring element) support arrays
		createEllipMask(diameterX, diameterY, diameterZ);
		createNeighbours(this.neighbours);
	}

	// basic region growing
	public static int[][] reggro3D(int mx, int my, int mz,
								   int[][] start, int neighbours, boolean[][] bin) {
		int[][] rslt = new int[0][];
		int rcount = 0;
		// Marks every voxel already returned. Each single-seed call still uses its own fresh
		// buffer.
		boolean[][] bwbuf = new boolean[mz][mx * my];
		for (int i = 0; i < start.length; i++) {
			if (!bwbuf[start[i][1]][start[i][0]] &&
				bin[start[i][1]][start[i][0]]) {
				int[][] rg = reggro3D(mx, my, mz, start[i], neighbours, bin);
				for (int t = 0; t < rg.length; t++)
					bwbuf[rg[t][1]][rg[t][0]] = true;
				rcount += rg.length;
				// The result array is regrown to the exact size on every new region. Earlier
				// regions come first, in seed order.
				int[][] drslt = new int[rcount][];
				System.arraycopy(rslt, 0, drslt, 0, rslt.length);
				System.arraycopy(rg, 0, drslt, rslt.length, rg.length);
				rslt = drslt;
				System.gc();
			}
		}
		return rslt;
	}

	// basic region growing
	public static int[][] reggro3D(int mx, int my, int mz,
								   int[][] start, int neighbours, byte[][] bin) {
		int[][] rslt = new int[0][];
		int rcount = 0;
		boolean[][] bwbuf = new boolean[mz][mx * my];
		for (int i = 0; i < start.length; i++) {
			if (!bwbuf[start[i][1]][start[i][0]] &&
				bin[start[i][1]][start[i][0]] != 0) {
				int[][] rg = reggro3D(mx, my, mz, start[i], neighbours, bin);
				for (int t = 0; t < rg.length; t++)
					bwbuf[rg[t][1]][rg[t][0]] = true;
				rcount += rg.length;
				int[][] drslt = new int[rcount][];
				System.arraycopy(rslt, 0, drslt, 0, rslt.length);
				System.arraycopy(rg, 0, drslt, rslt.length, rg.length);
				rslt = drslt;
				System.gc();
			}
		}
		return rslt;
	}

	// basic region growing
	public static int[][] reggro3D(int mx, int my, int mz,
								   int[][] start, int neighbours,
								   int min, int max, int[][] dv) {
		int[][] rslt = new int[0][];
		int rcount = 0;
		boolean[][] bwbuf = new boolean[mz][mx * my];
		for (int i = 0; i < start.length; i++) {
			if (!bwbuf[start[i][1]][start[i][0]] &&
				(min <= dv[start[i][1]][start[i][0]] && dv[start[i][1]][start[i][0]] <= max)) {
				int[][] rg = reggro3D(mx, my, mz, start[i], neighbours, min, max, dv);
				for (int t = 0; t < rg.length; t++)
					bwbuf[rg[t][1]][rg[t][0]] = true;
				rcount += rg.length;
				int[][] drslt = new int[rcount][];
				System.arraycopy(rslt, 0, drslt, 0, rslt.length);
				System.arraycopy(rg, 0, drslt, rslt.length, rg.length);
				rslt = drslt;
				System.gc();
			}
		}
		return rslt;
	}

	// basic region growing
	public static int[][] reggro3D(int mx, int my, int mz,
								   int[][] start, int neighbours,
								   float min, float max, float[][] dv) {
		int[][] rslt = new int[0][];
		int rcount = 0;
		boolean[][] bwbuf = new boolean[mz][mx * my];
		for (int i = 0; i < start.length; i++) {
			if (!bwbuf[start[i][1]][start[i][0]] &&
				(min <= dv[start[i][1]][start[i][0]] && dv[start[i][1]][start[i][0]] <= max)) {
				int[][] rg = reggro3D(mx, my, mz, start[i], neighbours, min, max, dv);
				for (int t = 0; t < rg.length; t++)
					bwbuf[rg[t][1]][rg[t][0]] = true;
				rcount += rg.length;
				int[][] drslt = new int[rcount][];
				System.arraycopy(rslt, 0, drslt, 0, rslt.length);
				System.arraycopy(rg, 0, drslt, rslt.length, rg.length);
				rslt = drslt;
				System.gc();
			}
		}
		return rslt;
	}

	// basic region growing
	public static int[][] reggro3D(int mx, int my, int mz,
								   int[][] start, int neighbours,
								   double min, double max, double[][] dv) {
		int[][] rslt = new int[0][];
		int rcount = 0;
		boolean[][] bwbuf = new boolean[mz][mx * my];
		for (int i = 0; i < start.length; i++) {
			if (!bwbuf[start[i][1]][start[i][0]] &&
				(min <= dv[start[i][1]][start[i][0]] && dv[start[i][1]][start[i][0]] <= max)) {
				int[][] rg = reggro3D(mx, my, mz, start[i], neighbours, min, max, dv);
				for (int t = 0; t < rg.length; t++)
					bwbuf[rg[t][1]][rg[t][0]] = true;
				rcount += rg.length;
				int[][] drslt = new int[rcount][];
				System.arraycopy(rslt, 0, drslt, 0, rslt.length);
				System.arraycopy(rg, 0, drslt, rslt.length, rg.length);
				rslt = drslt;
				System.gc();
			}
		}
		return rslt;
	}

	// basic region growing
	public static int[][] reggro3D(int mx, int my, int mz,
								   int[] start, int neighbours, boolean[][] bin) {
		return new xnnRegGrow3D(mx, my, mz, neighbours)
			.reggro3D(start, bin);
	}

	// basic region growing
	public static int[][] reggro3D(int mx, int my, int mz,
								   int[] start, int neighbours, byte[][] bin) {
		return new xnnRegGrow3D(mx, my, mz, neighbours)
			.reggro3D(start, bin);
	}

	// basic region growing
	public static int[][] reggro3D(int mx, int my, int mz,
								   int[] start, int neighbours,
								   int min, int max, int[][] dv) {
		return new xnnRegGrow3D(mx, my, mz, neighbours)
			.reggro3D(start, min, max, dv);
	}

	// basic region growing
	public static int[][] reggro3D(int mx, int my, int mz,
								   int[] start, int neighbours,
								   float min, float max, float[][] dv) {
		return new xnnRegGrow3D(mx, my, mz, neighbours)
			.reggro3D(start, min, max, dv);
	}

	// basic region growing
	public static int[][] reggro3D(int mx, int my, int mz,
								   int[] start, int neighbours,
								   double min, double max, double[][] dv) {
		return new xnnRegGrow3D(mx, my, mz, neighbours)
			.reggro3D(start, min, max, dv);
	}

	// constrained region growing
	public static int[][] conreggro3D(int mx, int my, int mz,
									  int[][] start, int neighbours, double diameter, boolean[][] bin) {
		int[][] rslt = new int[0][];
		int rcount = 0;
		boolean[][] bwbuf = new boolean[mz][mx * my];
		for (int i = 0; i < start.length; i++) {
			if (!bwbuf[start[i][1]][start[i][0]] &&
				bin[start[i][1]][start[i][0]]) {
				int[][] rg = conreggro3D(mx, my, mz, start[i], neighbours, diameter, bin);
				for (int t = 0; t < rg.length; t++)
					bwbuf[rg[t][1]][rg[t][0]] = true;
				rcount += rg.length;
				int[][] drslt = new int[rcount][];
				System.arraycopy(rslt, 0, drslt, 0, rslt.length);
				System.arraycopy(rg, 0, drslt, rslt.length, rg.length);
				rslt = drslt;
				System.gc();
			}
		}
		return rslt;
	}

	// constrained region growing
	public static int[][] conreggro3D(int mx, int my, int mz,
									  int[][] start, int neighbours, double diameter, byte[][] bin) {
		int[][] rslt = new int[0][];
		int rcount = 0;
		boolean[][] bwbuf = new boolean[mz][mx * my];
		for (int i = 0; i < start.length; i++) {
			if (!bwbuf[start[i][1]][start[i][0]] &&
				bin[start[i][1]][start[i][0]] != 0) {
				int[][] rg = conreggro3D(mx, my, mz, start[i], neighbours, diameter, bin);
				for (int t = 0; t < rg.length; t++)
					bwbuf[rg[t][1]][rg[t][0]] = true;
				rcount += rg.length;
				int[][] drslt = new int[rcount][];
				System.arraycopy(rslt, 0, drslt, 0, rslt.length);
				System.arraycopy(rg, 0, drslt, rslt.length, rg.length);
				rslt = drslt;
				System.gc();
			}
		}
		return rslt;
	}

	// constrained region growing
	public static int[][] conreggro3D(int mx, int my, int mz,
									  int[][] start, int neighbours, double diameter,
									  int min, int max, int[][] dv) {
		int[][] rslt = new int[0][];
		int rcount = 0;
		boolean[][] bwbuf = new boolean[mz][mx * my];
		for (int i = 0; i < start.length; i++) {
			if (!bwbuf[start[i][1]][start[i][0]] &&
				(min <= dv[start[i][1]][start[i][0]] && dv[start[i][1]][start[i][0]] <= max)) {
				int[][] rg = conreggro3D(mx, my, mz, start[i], neighbours, diameter, min, max, dv);
				for (int t = 0; t < rg.length; t++)
					bwbuf[rg[t][1]][rg[t][0]] = true;
				rcount += rg.length;
				int[][] drslt = new int[rcount][];
				System.arraycopy(rslt, 0, drslt, 0, rslt.length);
				System.arraycopy(rg, 0, drslt, rslt.length, rg.length);
				rslt = drslt;
				System.gc();
			}
		}
		return rslt;
	}

	// constrained region growing
	public static int[][] conreggro3D(int mx, int my, int mz,
									  int[][] start, int neighbours, double diameter,
									  int min, int max, float[][] dv) {
		int[][] rslt = new int[0][];
		int rcount = 0;
		boolean[][] bwbuf = new boolean[mz][mx * my];
		for (int i = 0; i < start.length; i++) {
			if (!bwbuf[start[i][1]][start[i][0]] &&
				(min <= dv[start[i][1]][start[i][0]] && dv[start[i][1]][start[i][0]] <= max)) {
				int[][] rg = conreggro3D(mx, my, mz, start[i], neighbours, diameter, min, max, dv);
				for (int t = 0; t < rg.length; t++) {
					bwbuf[rg[t][1]][rg[t][0]] = true;
				}
				rcount += rg.length;
				int[][] drslt = new int[rcount][];
				System.arraycopy(rslt, 0, drslt, 0, rslt.length);
				System.arraycopy(rg, 0, drslt, rslt.length, rg.length);
				rslt = drslt;
				System.gc();
			}
		}
		return rslt;
	}

	// constrained region growing
	public static int[][] conreggro3D(int mx, int my, int mz,
									  int[][] start, int neighbours, double diameter,
									  int min, int max, double[][] dv) {
		int[][] rslt = new int[0][];
		int rcount = 0;
		boolean[][] bwbuf = new boolean[mz][mx * my];
		for (int i = 0; i < start.length; i++) {
			if (!bwbuf[start[i][1]][start[i][0]] &&
				(min <= dv[start[i][1]][start[i][0]] && dv[start[i][1]][start[i][0]] <= max)) {
				int[][] rg = conreggro3D(mx, my, mz, start[i], neighbours, diameter, min, max, dv);
				for (int t = 0; t < rg.length; t++)
					bwbuf[rg[t][1]][rg[t][0]] = true;
				rcount += rg.length;
				int[][] drslt = new int[rcount][];
				System.arraycopy(rslt, 0, drslt, 0, rslt.length);
				System.arraycopy(rg, 0, drslt, rslt.length, rg.length);
				rslt = drslt;
				System.gc();
			}
		}
		return rslt;
	}

	// constrained region growing
	public static int[][] conreggro3D(int mx, int my, int mz,
									  int[] start, int neighbours, double diameter, boolean[][] bin) {
		if (diameter <= 0)
			return new xnnRegGrow3D(mx, my, mz, neighbours)
				.reggro3D(start, bin);
		else
			return new xnnRegGrow3D(mx, my, mz, neighbours, diameter)
				.conreggro3D(start, bin);
	}

	// constrained region growing
	public static int[][] conreggro3D(int mx, int my, int mz,
									  int[] start, int neighbours, double diameter, byte[][] bin) {
		if (diameter <= 0)
			return new xnnRegGrow3D(mx, my, mz, neighbours)
				.reggro3D(start, bin);
		else
			return new xnnRegGrow3D(mx, my, mz, neighbours, diameter)
				.conreggro3D(start, bin);
	}

	// constrained region growing
	public static int[][] conreggro3D(int mx, int my, int mz,
									  int[] start, int neighbours, double diameter,
									  int min, int max, int[][] dv) {
		if (diameter <= 0)
			return new xnnRegGrow3D(mx, my, mz, neighbours)
				.reggro3D(start, min, max, dv);
		else
			return new xnnRegGrow3D(mx, my, mz, neighbours, diameter)
				.conreggro3D(start, min, max, dv);
	}

	// constrained region growing
	public static int[][] conreggro3D(int mx, int my, int mz,
									  int[] start, int neighbours, double diameter,
									  float min, float max, float[][] dv) {
		if (diameter <= 0)
			return new xnnRegGrow3D(mx, my, mz, neighbours)
				.reggro3D(start, min, max, dv);
		else
			return new xnnRegGrow3D(mx, my, mz, neighbours, diameter)
				.conreggro3D(start, min, max, dv);
	}

	// constrained region growing
	public static int[][] conreggro3D(int mx, int my, int mz,
									  int[] start, int neighbours, double diameter,
									  double min, double max, double[][] dv) {
		if (diameter <= 0)
			return new xnnRegGrow3D(mx, my, mz, neighbours)
				.reggro3D(start, min, max, dv);
		else
			return new xnnRegGrow3D(mx, my, mz, neighbours, diameter)
				.conreggro3D(start, min, max, dv);
	}


	// constrained region growing
	public static int[][] conreggro3D(int mx, int my, int mz,
									  int[] start, int neighbours, double diameterX, double diameterY, double diameterZ, boolean[][] bin) {
		if (diameterX <= 0 && diameterY <= 0 && diameterZ <= 0)
			return new xnnRegGrow3D(mx, my, mz, neighbours)
				.reggro3D(start, bin);
		else
			return new xnnRegGrow3D(mx, my, mz, neighbours, diameterX, diameterY, diameterZ)
				.conreggro3D(start, bin);
	}

	// constrained region growing
	public static int[][] conreggro3D(int mx, int my, int mz,
									  int[] start, int neighbours, double diameterX, double diameterY, double diameterZ,
									  int min, int max, int[][] dv) {
		if (diameterX <= 0 && diameterY <= 0 && diameterZ <= 0)
			return new xnnRegGrow3D(mx, my, mz, neighbours)
				.reggro3D(start, min, max, dv);
		else
			return new xnnRegGrow3D(mx, my, mz, neighbours, diameterX, diameterY, diameterZ)
				.conreggro3D(start, min, max, dv);
	}

	// constrained region growing
	public static int[][] conreggro3D(int mx, int my, int mz,
									  int[] start, int neighbours, double diameterX, double diameterY, double diameterZ,
									  float min, float max, float[][] dv) {
		if (diameterX <= 0 && diameterY <= 0 && diameterZ <= 0)
			return new xnnRegGrow3D(mx, my, mz, neighbours)
				.reggro3D(start, min, max, dv);
		else
			return new xnnRegGrow3D(mx, my, mz, neighbours, diameterX, diameterY, diameterZ)
				.conreggro3D(start, min, max, dv);
	}

	// constrained region growing
	public static int[][] conreggro3D(int mx, int my, int mz,
									  int[] start, int neighbours, double diameterX, double diameterY, double diameterZ,
									  double min, double max, double[][] dv) {
		if (diameterX <= 0 && diameterY <= 0 && diameterZ <= 0)
			return new xnnRegGrow3D(mx, my, mz, neighbours)
				.reggro3D(start, min, max, dv);
		else
			return new xnnRegGrow3D(mx, my, mz, neighbours, diameterX, diameterY, diameterZ)
				.conreggro3D(start, min, max, dv);
	}

	// regenerate original location for buffer bit
	public static void regenerateBwBuf(boolean[][] bwbuf, int[][] rslt) {
		for (int i = 0; i < rslt.length; i++)
			bwbuf[rslt[i][1]][rslt[i][0]] = false;
	}

	/******************************************************************************************
	 * basic region growing.                                                                  *
	 ******************************************************************************************/

	// basic region growing
	public int[][] reggro3D(int[] start, boolean[][] bin) {
		return reggro3D(start, bin, null);
	}

	// basic region growing
	public int[][] reggro3D(int[] start, boolean[][] bin, boolean[][] bwbuf) {
		// create structuring element variables
		if (sxyz == null)
			createNeighbours(neighbours);

		// create buffer bit
		if (bwbuf == null)
			bwbuf = new boolean[mz][mx * my];

		// create stack, and results vectors
		stack = new Vector();
		Vector rslt = new Vector();

		// initialize walker variables
		int rcount = 0;

		// test starting point
		if (bin[start[1]][start[0]]) {
			// initialize result stuff
			rcount++;
			rslt.add(start);
			// Voxels are marked when pushed, not when popped. This keeps any voxel from entering
			// the queue or the result twice.
			bwbuf[start[1]][start[0]] = true;

			// set first location for walker
			stackPush(start);

			// while no blockages
			while (stack.size() > 0) {
				// update walker location
				nhSetWalkerLocation(stackPop());

				// get all neighbors
				int[] pos;
				// Yields only neighbours inside the volume. The test uses the x, y, z coordinates,
				// because the linear offset x + y * mx would silently wrap into the next row or
				// slice.
				while ((pos = nhGetNextInboundsNeighbor()) != null) {
					if (!bwbuf[pos[1]][pos[0]] && bin[pos[1]][pos[0]]) {
						stackPush(pos);
						rcount++;
						rslt.add(pos);
						bwbuf[pos[1]][pos[0]] = true;
					}
				}
			}
		}

		// convert to Array
		int[][] rvec = new int[rcount][];
		for (int i = 0; i < rcount; i++)
			rvec[i] = (int[]) rslt.get(i);

		return rvec;
	}

	// basic region growing
	public int[][] reggro3D(int[] start, byte[][] bin) {
		return reggro3D(start, bin, null);
	}

	// basic region growing
	public int[][] reggro3D(int[] start, byte[][] bin, boolean[][] bwbuf) {
		// create structuring element variables
		if (sxyz == null)
			createNeighbours(neighbours);

		// create buffer bit
		if (bwbuf == null)
			bwbuf = new boolean[mz][mx * my];

		// create stack, and results vectors
		stack = new Vector();
		Vector rslt = new Vector();

		// initialize walker variables
		int rcount = 0;

		// test starting point
		if (bin[start[1]][start[0]] != 0) {
			// initialize result stuff
			rcount++;
			rslt.add(start);
			bwbuf[start[1]][start[0]] = true;

			// set first location for walker
			stackPush(start);

			// while no blockages
			while (stack.size() > 0) {
				// update walker location
				nhSetWalkerLocation(stackPop());

				// get all neighbors
				int[] pos;
				while ((pos = nhGetNextInboundsNeighbor()) != null) {
					if (!bwbuf[pos[1]][pos[0]] && bin[pos[1]][pos[0]] != 0) {
						stackPush(pos);
						// Same traversal as the boolean version. Any nonzero byte counts as
						// inside.
						rcount++;
						rslt.add(pos);
						bwbuf[pos[1]][pos[0]] = true;
					}
				}
			}
		}

		// convert to Array
		int[][] rvec = new int[rcount][];
		for (int i = 0; i < rcount; i++)
			rvec[i] = (int[]) rslt.get(i);

		return rvec;
	}

	// basic region growing
	public int[][] reggro3D(int[] start, int min, int max, int[][] dv) {
		return reggro3D(start, min, max, dv, null);
	}

	// basic region growing
	public int[][] reggro3D(int[] start, int min, int max, int[][] dv, boolean[][] bwbuf) {
		// create structuring element variables
		if (sxyz == null)
			createNeighbours(neighbours);

		// create buffer bit
		if (bwbuf == null)
			bwbuf = new boolean[mz][mx * my];

		// create stack, and results vectors
		stack = new Vector();
		Vector rslt = new Vector();

		// initialize walker variables
		int rcount = 0;

		// test starting point
		if (min <= dv[start[1]][start[0]] && dv[start[1]][start[0]] <= max) {
			// initialize result stuff
			rcount++;
			rslt.add(start);
			bwbuf[start[1]][start[0]] = true;

			// set first location for walker
			stackPush(start);

			// while no blockages
			while (stack.size() > 0) {
				// update walker location
				nhSetWalkerLocation(stackPop());

				// get all neighbors
				int[] pos;
				while ((pos = nhGetNextInboundsNeighbor()) != null) {
					// Both bounds are inclusive.
					if (!bwbuf[pos[1]][pos[0]] && min <= dv[pos[1]][pos[0]] && dv[pos[1]][pos[0]] <= max) {
						stackPush(pos);
						rcount++;
						rslt.add(pos);
						bwbuf[pos[1]][pos[0]] = true;
					}
				}
			}
		}

		// convert to Array
		int[][] rvec = new int[rcount][];
		for (int i = 0; i < rcount; i++)
			rvec[i] = (int[]) rslt.get(i);

		return rvec;
	}

	// basic region growing
	public int[][] reggro3D(int[] start, float min, float max, float[][] dv) {
		return reggro3D(start, min, max, dv, null);
	}

	// basic region growing
	public int[][] reggro3D(int[] start, float min, float max, float[][] dv, boolean[][] bwbuf) {
		// create structuring element variables
		if (sxyz == null)
			createNeighbours(neighbours);

		// create buffer bit
		if (bwbuf == null)
			bwbuf = new boolean[mz][mx * my];

		// create stack, and results vectors
		stack = new Vector();
		Vector rslt = new Vector();

		// initialize walker variables
		int rcount = 0;

		// test starting point
		if (min <= dv[start[1]][start[0]] && dv[start[1]][start[0]] <= max) {
			// initialize result stuff
			rcount++;
			rslt.add(start);
			bwbuf[start[1]][start[0]] = true;

			// set first location for walker
			stackPush(start);

			// while no blockages
			while (stack.size() > 0) {
				// update walker location
				nhSetWalkerLocation(stackPop());

				// get all neighbors
				int[] pos;
				while ((pos = nhGetNextInboundsNeighbor()) != null) {
					// A NaN value fails both comparisons, so it is never entered.
					if (!bwbuf[pos[1]][pos[0]] && min <= dv[pos[1]][pos[0]] && dv[pos[1]][pos[0]] <= max) {
						stackPush(pos);
						rcount++;
						rslt.add(pos);
						bwbuf[pos[1]][pos[0]] = true;
					}
				}
			}
		}

		// convert to Array
		int[][] rvec = new int[rcount][];
		for (int i = 0; i < rcount; i++)
			rvec[i] = (int[]) rslt.get(i);

		return rvec;
	}

	// basic region growing
	public int[][] reggro3D(int[] start, double min, double max, double[][] dv) {
		return reggro3D(start, min, max, dv, null);
	}

	// basic region growing
	public int[][] reggro3D(int[] start, double min, double max, double[][] dv, boolean[][] bwbuf) {
		// create structuring element variables
		if (sxyz == null)
			createNeighbours(neighbours);

		// create buffer bit
		if (bwbuf == null)
			bwbuf = new boolean[mz][mx * my];

		// create stack, and results vectors
		stack = new Vector();
		Vector rslt = new Vector();

		// initialize walker variables
		int rcount = 0;

		// test starting point
		if (min <= dv[start[1]][start[0]] && dv[start[1]][start[0]] <= max) {
			// initialize result stuff
			rcount++;
			rslt.add(start);
			bwbuf[start[1]][start[0]] = true;

			// set first location for walker
			stackPush(start);

			// while no blockages
			while (stack.size() > 0) {
				// update walker location
				nhSetWalkerLocation(stackPop());

				// get all neighbors
				int[] pos;
				while ((pos = nhGetNextInboundsNeighbor()) != null) {
					if (!bwbuf[pos[1]][pos[0]] && min <= dv[pos[1]][pos[0]] && dv[pos[1]][pos[0]] <= max) {
						stackPush(pos);
						rcount++;
						rslt.add(pos);
						bwbuf[pos[1]][pos[0]] = true;
					}
				}
			}
		}

		// convert to Array
		int[][] rvec = new int[rcount][];
		for (int i = 0; i < rcount; i++)
			rvec[i] = (int[]) rslt.get(i);

		return rvec;
	}

	/******************************************************************************************
	 * constrained region growing.                                                            *
	 ******************************************************************************************/

	// constrained region growing
	public int[][] conreggro3D(int[] start, boolean[][] bin) {
		return conreggro3D(start, bin, null);
	}

	// constrained region growing
	public int[][] conreggro3D(int[] start, boolean[][] bin, boolean[][] cbuf) {
		// audit starting point
		int px = start[0] % mx;
		int py = start[0] / mx;
		int pz = start[1];

		// create buffer bit
		if (cbuf == null)
			cbuf = new boolean[mz][mx * my];

		// create stack, and results vectors
		stack = new Vector();
		Vector rslt = new Vector();

		// initialize walker variables
		int rcount = 0;

		// test starting point
		if (checkBall(new int[][]{start, {px, py, pz}}, bin)) {
			// initialize result stuff
			rcount++;
			// Each entry keeps both address forms, {x + y * mx, z} and {x, y, z}, because
			// checkBall and fillBall need the 3D coordinates for bounds checks.
			rslt.add(new int[][]{start, {px, py, pz}});
			cbuf[start[1]][start[0]] = true;

			// set first location for walker
			stackPush(start);

			// while no blockages
			while (stack.size() > 0) {
				// update walker location
				nhSetWalkerLocation(stackPop());

				// get all neighbors
				int[][] pos;
				// Same neighbour walk as the basic grow, but it also returns the 3D coordinates
				// for the ball test.
				while ((pos = nnhGetNextInboundsNeighbor()) != null) {
					if (!cbuf[pos[0][1]][pos[0][0]] && checkBall(pos, bin)) {
						stackPush(pos[0]);
						rcount++;
						rslt.add(pos);
						cbuf[pos[0][1]][pos[0][0]] = true;
					}
				}

				// in case we're running in a separate thread
				if (rcount % 1000 == 0) {
					try {
						Thread.sleep(0);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return null;
					}
				}
			}
		}

		// fill the growing ball locations
		for (int i = 0; i < rcount; i++)
			fillBall((int[][]) rslt.get(i), cbuf);

		// return simple region growing from this constrained point set
		return reggro3D(start, cbuf);
	}

	// constrained region growing
	public int[][] conreggro3D(int[] start, byte[][] bin) {
		return conreggro3D(start, bin, null);
	}

	// constrained region growing
	public int[][] conreggro3D(int[] start, byte[][] bin, boolean[][] cbuf) {
		// audit starting point
		int px = start[0] % mx;
		int py = start[0] / mx;
		int pz = start[1];

		// create buffer bit
		if (cbuf == null)
			cbuf = new boolean[mz][mx * my];

		// create stack, and results vectors
		stack = new Vector();
		Vector rslt = new Vector();

		// initialize walker variables
		int rcount = 0;

		// test starting point
		if (checkBall(new int[][]{start, {px, py, pz}}, bin)) {
			// initialize result stuff
			rcount++;
			rslt.add(new int[][]{start, {px, py, pz}});
			cbuf[start[1]][start[0]] = true;

			// set first location for walker
			stackPush(start);

			// while no blockages
			while (stack.size() > 0) {
				// update walker location
				nhSetWalkerLocation(stackPop());

				// get all neighbors
				int[][] pos;
				while ((pos = nnhGetNextInboundsNeighbor()) != null) {
					if (!cbuf[pos[0][1]][pos[0][0]] && checkBall(pos, bin)) {
						stackPush(pos[0]);
						rcount++;
						rslt.add(pos);
						cbuf[pos[0][1]][pos[0][0]] = true;
					}
				}

				// in case we're running in a separate thread
				if (rcount % 1000 == 0) {
					try {
						Thread.sleep(0);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return null;
					}
				}
			}
		}

		// fill the growing ball locations
		for (int i = 0; i < rcount; i++)
			fillBall((int[][]) rslt.get(i), cbuf);

		// return simple region growing from this constrained point set
		return reggro3D(start, cbuf);
	}

	// constrained region growing
	public int[][] conreggro3D(int[] start, int min, int max, int[][] dv) {
		return conreggro3D(start, min, max, dv, null);
	}

	// constrained region growing
	public int[][] conreggro3D(int[] start, int min, int max, int[][] dv, boolean[][] cbuf) {
		// audit starting point
		int px = start[0] % mx;
		int py = start[0] / mx;
		int pz = start[1];

		// create buffer bit
		if (cbuf == null)
			cbuf = new boolean[mz][mx * my];

		// create stack, and results vectors
		stack = new Vector();
		Vector rslt = new Vector();

		// initialize walker variables
		int rcount = 0;

		// test starting point
		if (checkBall(new int[][]{start, {px, py, pz}}, min, max, dv)) {
			// initialize result stuff
			rcount++;
			rslt.add(new int[][]{start, {px, py, pz}});
			cbuf[start[1]][start[0]] = true;

			// set first location for walker
			stackPush(start);

			// while no blockages
			while (stack.size() > 0) {
				// update walker location
				nhSetWalkerLocation(stackPop());

				// get all neighbors
				int[][] pos;
				while ((pos = nnhGetNextInboundsNeighbor()) != null) {
					if (!cbuf[pos[0][1]][pos[0][0]] && checkBall(pos, min, max, dv)) {
						stackPush(pos[0]);
						rcount++;
						rslt.add(pos);
						cbuf[pos[0][1]][pos[0][0]] = true;
					}
				}
			}
		}

		// fill the growing ball locations
		for (int i = 0; i < rcount; i++)
			fillBall((int[][]) rslt.get(i), cbuf);

		// return simple region growing from this constrained point set
		return reggro3D(start, cbuf);
	}

	// constrained region growing
	public int[][] conreggro3D(int[] start, float min, float max, float[][] dv) {
		return conreggro3D(start, min, max, dv, null);
	}

	// constrained region growing
	public int[][] conreggro3D(int[] start, float min, float max, float[][] dv, boolean[][] cbuf) {
		// audit starting point
		int px = start[0] % mx;
		int py = start[0] / mx;
		int pz = start[1];

		// create buffer bit
		if (cbuf == null)
			cbuf = new boolean[mz][mx * my];

		// create stack, and results vectors
		stack = new Vector();
		Vector rslt = new Vector();

		// initialize walker variables
		int rcount = 0;

		// test starting point
		if (checkBall(new int[][]{start, {px, py, pz}}, min, max, dv)) {
			// initialize result stuff
			rcount++;
			rslt.add(new int[][]{start, {px, py, pz}});
			cbuf[start[1]][start[0]] = true;

			// set first location for walker
			stackPush(start);

			// while no blockages
			while (stack.size() > 0) {
				// update walker location
				nhSetWalkerLocation(stackPop());

				// get all neighbors
				int[][] pos;
				while ((pos = nnhGetNextInboundsNeighbor()) != null) {
					if (!cbuf[pos[0][1]][pos[0][0]] && checkBall(pos, min, max, dv)) {
						stackPush(pos[0]);
						rcount++;
						rslt.add(pos);
						cbuf[pos[0][1]][pos[0][0]] = true;
					}
				}
			}
		}

		// fill the growing ball locations
		for (int i = 0; i < rcount; i++)
			fillBall((int[][]) rslt.get(i), cbuf);

		// return simple region growing from this constrained point set
		return reggro3D(start, cbuf);
	}

	// constrained region growing
	public int[][] conreggro3D(int[] start, double min, double max, double[][] dv) {
		return conreggro3D(start, min, max, dv, null);
	}

	// constrained region growing
	public int[][] conreggro3D(int[] start, double min, double max, double[][] dv, boolean[][] cbuf) {
		// audit starting point
		int px = start[0] % mx;
		int py = start[0] / mx;
		int pz = start[1];

		// create buffer bit
		if (cbuf == null)
			cbuf = new boolean[mz][mx * my];

		// create stack, and results vectors
		stack = new Vector();
		Vector rslt = new Vector();

		// initialize walker variables
		int rcount = 0;

		// test starting point
		if (checkBall(new int[][]{start, {px, py, pz}}, min, max, dv)) {
			// initialize result stuff
			rcount++;
			rslt.add(new int[][]{start, {px, py, pz}});
			cbuf[start[1]][start[0]] = true;

			// set first location for walker
			stackPush(start);

			// while no blockages
			while (stack.size() > 0) {
				// update walker location
				nhSetWalkerLocation(stackPop());

				// get all neighbors
				int[][] pos;
				while ((pos = nnhGetNextInboundsNeighbor()) != null) {
					if (!cbuf[pos[0][1]][pos[0][0]] && checkBall(pos, min, max, dv)) {
						stackPush(pos[0]);
						rcount++;
						rslt.add(pos);
						cbuf[pos[0][1]][pos[0][0]] = true;
					}
				}
			}
		}

		// fill the growing ball locations
		for (int i = 0; i < rcount; i++)
			fillBall((int[][]) rslt.get(i), cbuf);

		// return simple region growing from this constrained point set
		return reggro3D(start, cbuf);
	}


	/******************************************************************************************
	 * utilities.                                                                             *
	 ******************************************************************************************/

	// check ball constraint
	public boolean checkBall(int[][] pos, boolean[][] bin) {
		boolean inBin = true;
		for (int p = 0; inBin && p < cnstrxyz.length; p++) {
			// Bounds are tested per axis on the 3D coordinates, so an offset can never wrap into a
			// neighbouring row or slice through the linear address.
			if ((0 <= pos[1][0] + cnstrx[p]) && (pos[1][0] + cnstrx[p] < mx) &&
				(0 <= pos[1][1] + cnstry[p]) && (pos[1][1] + cnstry[p] < my) &&
				(0 <= pos[1][2] + cnstrz[p]) && (pos[1][2] + cnstrz[p] < mz)) {
				if (!bin[pos[0][1] + cnstrxyz[p][1]][pos[0][0] + cnstrxyz[p][0]])
					inBin = false;
			}
		}
		return inBin;
	}

	// check ball constraint
	public boolean checkBall(int[][] pos, byte[][] bin) {
		boolean inBin = true;
		for (int p = 0; inBin && p < cnstrxyz.length; p++) {
			if ((0 <= pos[1][0] + cnstrx[p]) && (pos[1][0] + cnstrx[p] < mx) &&
				(0 <= pos[1][1] + cnstry[p]) && (pos[1][1] + cnstry[p] < my) &&
				(0 <= pos[1][2] + cnstrz[p]) && (pos[1][2] + cnstrz[p] < mz)) {
				if (bin[pos[0][1] + cnstrxyz[p][1]][pos[0][0] + cnstrxyz[p][0]] == 0)
					inBin = false;
			}
		}
		return inBin;
	}

	// check ball constraint
	public boolean checkBall(int[][] pos, int min, int max, int[][] dv) {
		boolean inMask = true;
		for (int p = 0; inMask && p < cnstrxyz.length; p++) {
			if ((0 <= pos[1][0] + cnstrx[p]) && (pos[1][0] + cnstrx[p] < mx) &&
				(0 <= pos[1][1] + cnstry[p]) && (pos[1][1] + cnstry[p] < my) &&
				(0 <= pos[1][2] + cnstrz[p]) && (pos[1][2] + cnstrz[p] < mz)) {
				// For integers this is the same inclusive range test as min <= v <= max.
				if ((min > dv[pos[0][1] + cnstrxyz[p][1]][pos[0][0] + cnstrxyz[p][0]]) ||
					(dv[pos[0][1] + cnstrxyz[p][1]][pos[0][0] + cnstrxyz[p][0]] > max))
					inMask = false;
			}
		}
		return inMask;
	}

	// check ball constraint
	public boolean checkBall(int[][] pos, float min, float max, float[][] dv) {
		boolean inMask = true;
		for (int p = 0; inMask && p < cnstrxyz.length; p++) {
			if ((0 <= pos[1][0] + cnstrx[p]) && (pos[1][0] + cnstrx[p] < mx) &&
				(0 <= pos[1][1] + cnstry[p]) && (pos[1][1] + cnstry[p] < my) &&
				(0 <= pos[1][2] + cnstrz[p]) && (pos[1][2] + cnstrz[p] < mz)) {
				// Written as negated comparisons so that a NaN value counts as outside and fails
				// the ball.
				if (!(min <= dv[pos[0][1] + cnstrxyz[p][1]][pos[0][0] + cnstrxyz[p][0]]) ||
					!(dv[pos[0][1] + cnstrxyz[p][1]][pos[0][0] + cnstrxyz[p][0]] <= max))
					inMask = false;
			}
		}
		return inMask;
	}

	// check ball constraint
	public boolean checkBall(int[][] pos, double min, double max, double[][] dv) {
		boolean inMask = true;
		for (int p = 0; inMask && p < cnstrxyz.length; p++) {
			if ((0 <= pos[1][0] + cnstrx[p]) && (pos[1][0] + cnstrx[p] < mx) &&
				(0 <= pos[1][1] + cnstry[p]) && (pos[1][1] + cnstry[p] < my) &&
				(0 <= pos[1][2] + cnstrz[p]) && (pos[1][2] + cnstrz[p] < mz)) {
				if (!(min <= dv[pos[0][1] + cnstrxyz[p][1]][pos[0][0] + cnstrxyz[p][0]]) ||
					!(dv[pos[0][1] + cnstrxyz[p][1]][pos[0][0] + cnstrxyz[p][0]] <= max))
					inMask = false;
			}
		}
		return inMask;
	}

	// fill rounding ball
	public void fillBall(int[][] pos, boolean[][] cbuf) {
		for (int p = 0; p < cnstrxyz.length; p++) {
			if ((0 <= pos[1][0] + cnstrx[p]) && (pos[1][0] + cnstrx[p] < mx) &&
				(0 <= pos[1][1] + cnstry[p]) && (pos[1][1] + cnstry[p] < my) &&
				(0 <= pos[1][2] + cnstrz[p]) && (pos[1][2] + cnstrz[p] < mz)) {
				cbuf[pos[0][1] + cnstrxyz[p][1]][pos[0][0] + cnstrxyz[p][0]] = true;
			}
		}
	}

	/******************************************************************************************
	 * stack methods.                                                                         *
	 ******************************************************************************************/


	// stack (FIFO) push method
	private void stackPush(int[] pos) {
		stack.add(pos);
	}

	// stack (FIFO) pop method
	private int[] stackPop() {
		// Removing from the front of a Vector shifts all remaining elements, so each pop costs
		// time proportional to the queue length.
		int[] retval = (int[]) stack.get(0);
		stack.remove(0);
		return retval;
	}

	/******************************************************************************************
	 * walker methods.                                                                        *
	 ******************************************************************************************/

	// robust walker set position method
	private void nhSetWalkerLocation(int[] pos) {
		// wxyz and the 3D coordinates must describe the same voxel. Both are derived from pos
		// here.
		wx = pos[0] % mx;
		wy = pos[0] / mx;
		wz = pos[1];
		wxyz = pos.clone();
		// Resets the neighbour cursor, so each new walker location enumerates its full
		// neighbourhood once.
		wpos = 0;
	}

	// robust neighbour set method
	private int[] nhGetNextInboundsNeighbor() {

		// neighbour coordinates
		int nx, ny, nz;
		int px, pz;

		// Successive calls resume at wpos. null means this location's neighbourhood is exhausted,
		// not that the region is complete.
		while (wpos < sx.length) {
			// get the next neighbor position
			nx = wx + sx[wpos];
			ny = wy + sy[wpos];
			nz = wz + sz[wpos];
			px = wxyz[0] + sxyz[wpos][0];
			// wpos advances after the offset is read, so an out-of-bounds neighbour is skipped and
			// never revisited for this location.
			pz = wxyz[1] + sxyz[wpos++][1];

			// check bounds
			if ((0 <= nx && nx < mx) && (0 <= ny && ny < my) && (0 <= nz && nz < mz))
				return new int[]{px, pz};
		}
		return null;
	}

	// robust neighbour set method
	private int[][] nnhGetNextInboundsNeighbor() {

		// neighbour coordinates
		int nx, ny, nz;
		int px, pz;

		while (wpos < sx.length) {
			// get the next neighbor position
			nx = wx + sx[wpos];
			ny = wy + sy[wpos];
			nz = wz + sz[wpos];
			px = wxyz[0] + sxyz[wpos][0];
			pz = wxyz[1] + sxyz[wpos++][1];

			// check bounds
			if ((0 <= nx && nx < mx) && (0 <= ny && ny < my) && (0 <= nz && nz < mz))
				return new int[][]{{px, pz}, {nx, ny, nz}};
		}
		return null;
	}

	/**********************************************************************
	 * set up the structuring element variables.                          *
	 **********************************************************************/
	private void createNeighbours(int neighbours) {
		// sanity check
		if (neighbours != 1 && neighbours != 6 && neighbours != 18 && neighbours != 26) {
			// Only 6, 18 and 26 yield a face, edge or corner neighbourhood. The 2D counts 4 and 8
			// are rejected here.
			throw new IllegalArgumentException("Wrong value for 'neighbours' = " + neighbours);
		}

		// initialize structuring element support arrays
		sx = new int[neighbours];
		sy = new int[neighbours];
		sz = new int[neighbours];
		sxyz = new int[neighbours][];
		if (neighbours == 1)
			return;

		// set up the positions of the neighbors
		int idx = 0;
		// The classification goes by the Manhattan distance of the offset. A distance of 1 means
		// the 6 face neighbours, 2 adds the 12 edge neighbours (giving 18), and 3 adds the 8
		// corners (giving 26). The centre, at distance 0, is never included.
		for (int z = -1; z <= 1; z++) {
			for (int y = -1; y <= 1; y++) {
				for (int x = -1; x <= 1; x++) {
					int test = Math.abs(x) + Math.abs(y) + Math.abs(z);
					// The neighbours >= 12 threshold is true for both 18 and 26. This lets 26
					// include the edge offsets as well.
					if (test == 1 || (test == 2 && neighbours >= 12) || (test == 3 && neighbours >= 26)) {
						sx[idx] = x;
						sy[idx] = y;
						sz[idx++] = z;
					}
				}
			}
		}

		// and init the linear offsets into the volume buffer
		for (int c = 0; c < sxyz.length; c++) {
			sxyz[c] = new int[2];
			// Linear offset within a slice. For example, with mx = 100 the step (-1, 1, 0) becomes
			// 99.
			sxyz[c][0] = sx[c] + sy[c] * mx;
			sxyz[c][1] = sz[c];
		}
	}

	// this method creates a ball offsets mask
	public void createBallMask(double diam) {
		// dim bounds the loop range and the scratch array size. For diam = 5, ceil(2.5) = 3 gives
		// dim = 7, so offsets run from -7 to 7. The scratch array holds 343 entries, more than the
		// voxels within radius 2.5.
		int dim = 2 * (int) Math.ceil(diam / 2) + 1;

		int[] ox = new int[dim * dim * dim];
		int[] oy = new int[dim * dim * dim];
		int[] oz = new int[dim * dim * dim];
		int[][] oxyz = new int[dim * dim * dim][2];
		int idx = 0;
		for (int z = -dim; z <= dim; z++) {
			for (int y = -dim; y <= dim; y++) {
				for (int x = -dim; x <= dim; x++) {
					// Keeps offsets whose squared distance is at most (diam / 2)^2. For diam = 5
					// that limit is 6.25, so (2, 1, 1) with a sum of 6 is in and (2, 2, 0) with a
					// sum of 8 is out. The centre is always kept.
					if (Math.pow(x, 2) + Math.pow(y, 2) + Math.pow(z, 2) <= Math.pow(diam / 2, 2)) {
						ox[idx] = x;
						oy[idx] = y;
						oz[idx] = z;
						// The linear offset bakes in mx, so the mask is only valid for buffers of
						// this width.
						oxyz[idx][0] = x + (y * mx);
						oxyz[idx++][1] = z;
					}
				}
			}
		}

		// copy the values
		cnstrx = new int[idx];
		cnstry = new int[idx];
		cnstrz = new int[idx];
		cnstrxyz = new int[idx][];
		System.arraycopy(ox, 0, cnstrx, 0, idx);
		System.arraycopy(oy, 0, cnstry, 0, idx);
		System.arraycopy(oz, 0, cnstrz, 0, idx);
		System.arraycopy(oxyz, 0, cnstrxyz, 0, idx);
	}

	/**
	 * this method creates a ellipsoid offsets mask.
	 *
	 * @param diamx diameter along x direction,
	 * @param diamy diameter along y direction,
	 * @param diamz diameter along z direction.
	 */
	public void createEllipMask(double diamx, double diamy, double diamz) {
		// The same bound scheme as the ball, applied per axis. For diamx = 5 the x offsets run
		// from -7 to 7.
		int dimx = 2 * (int) Math.ceil(diamx / 2) + 1;
		int dimy = 2 * (int) Math.ceil(diamy / 2) + 1;
		int dimz = 2 * (int) Math.ceil(diamz / 2) + 1;

		int[] ox = new int[dimx * dimy * dimz];
		int[] oy = new int[dimx * dimy * dimz];
		int[] oz = new int[dimx * dimy * dimz];
		int[][] oxyz = new int[dimx * dimy * dimz][2];
		int idx = 0;
		for (int z = -dimz; z <= dimz; z++) {
			for (int y = -dimy; y <= dimy; y++) {
				for (int x = -dimx; x <= dimx; x++) {
					// Standard ellipsoid test with semi-axes diam / 2: the sum of (offset /
					// semi-axis)^2 must be at most 1; a zero diameter admits only offset 0.
					if ((x == 0 ? 0 : Math.pow(x, 2) / Math.pow(diamx / 2, 2)) +
						(y == 0 ? 0 : Math.pow(y, 2) / Math.pow(diamy / 2, 2)) +
						(z == 0 ? 0 : Math.pow(z, 2) / Math.pow(diamz / 2, 2)) <= 1) {
						ox[idx] = x;
						oy[idx] = y;
						oz[idx] = z;
						oxyz[idx][0] = x + (y * mx);
						oxyz[idx++][1] = z;
					}
				}
			}
		}

		// copy the values
		cnstrx = new int[idx];
		cnstry = new int[idx];
		cnstrz = new int[idx];
		cnstrxyz = new int[idx][];
		System.arraycopy(ox, 0, cnstrx, 0, idx);
		System.arraycopy(oy, 0, cnstry, 0, idx);
		System.arraycopy(oz, 0, cnstrz, 0, idx);
		System.arraycopy(oxyz, 0, cnstrxyz, 0, idx);
	}

	/**
	 * Command-line driver. It thresholds a volume into a byte mask, grows from the given seeds,
	 * and writes the grown voxels as a binary volume.
	 */
	public static void main(String[] argv) {
		String imagevol = null;
		String opath = null;
		String ofile = "x";
		double tmin = 0;
		double tmax = 128;
		int[] start = null;
		double diam = 0;
		int neighbours = 6;
		boolean bin = false;
		boolean verbose = false;
		boolean dispon = false;

		// get arguments
		if (argv.length == 0)
			argv = new String[]{"-u"};
		// The args come back in the order the options are declared below. The a_i reads that
		// follow depend on that order.
		Object[] args = xArgs.getArgs(argv, "xjava.file.xRegGrow3D",
									  "This is a program for performing 3D region growing on \n" +
									  "an image volume.\n",
									  new xArgs()
										  .put("-i  <inputPath>", 's',
											   "Input path for image volume.  (Default: " + imagevol + ")")
										  .put("-o  <outputPath>", 's',
											   "Output path for image volume.  (Default: " + opath + ")")
										  .put("-p  <preamble>", 's',
											   "Preamble for new image(s).  (Default: " + ofile + ")")
										  .put("-t  <tlow thigh>", 'd',
											   "Threshold for region growing, lower and upper.  (Default: " + tmin + ", " + tmax + ")", 0)
										  .put("-s  <sx sy sz ...>", 'i',
											   "Starting xyz points for region growing.  (Default: " + start + ")", 0)
										  .put("-w  <dd>", 'd',
											   "Diameter for constrained region growing.  (Default: " + diam + ")")
										  .put("-b  <neighbours>", 'i',
											   "Number of neighbours for region growing (possible values: 6, 18, 26).  (Default: " + neighbours + ")")
										  .put("-c", 'b',
											   "Make color labels (instead of gray level labels)?  (Default: '" + bin + "')")
										  .put("-v", 'b',
											   "Verbose?  (Default: " + verbose + ")")
										  .put("-d", 'b',
											   "Display images?  (Default: " + dispon + ")")
		);
		int a_i = 0;
		if (args[a_i++] != null) imagevol = (String) args[a_i - 1];
		if (imagevol != null) imagevol = imagevol.replace('\\', '/');
		// Without an input volume, the program exits quietly.
		if (imagevol == null) System.exit(0);
		if (args[a_i++] != null) opath = (String) args[a_i - 1];
		if (opath != null) opath = opath.replace('\\', '/');
		if (args[a_i++] != null) ofile = (String) args[a_i - 1];
		if (ofile.startsWith("-")) ofile = "";
		if (args[a_i++] != null) {
			double[] thre = (double[]) args[a_i - 1];
			// With two values, they are the lower and upper thresholds. With a single value, it
			// replaces only the upper threshold and the lower stays at its default.
			if (thre.length > 1) {
				tmin = thre[0];
				tmax = thre[1];
			} else if (thre.length > 0) {
				tmax = thre[0];
			}
		}
		if (args[a_i++] != null) {
			start = (int[]) args[a_i - 1];
			// Seeds are read as x, y, z triples. A short list is padded with zeros, so one value
			// gives (x, 0, 0).
			if (start.length == 1)
				start = new int[]{start[0], 0, 0};
			else if (start.length == 2)
				start = new int[]{start[0], start[1], 0};
		}
		if (args[a_i++] != null) {
			diam = (Double) args[a_i - 1];
		}
		if (args[a_i++] != null) {
			neighbours = (Integer) args[a_i - 1];
		}
		// the color label option is accepted but has no effect
		a_i++;
		if (args[a_i++] != null) verbose = !verbose;
		if (args[a_i++] != null) dispon = !dispon;

		// variable declaration
		long seconds = System.currentTimeMillis();

		// user feedback
		if (verbose) System.out.println("Start at " + Calendar.getInstance().getTime());

		// read image volume
		if (verbose) System.out.println("read image volume and convert to mask");
		// nreadVol returns an array of mixed objects. The entries used below are positional.
		Object[] imageinfo = xImageVolIO.nreadVol(imagevol, 'i', false);
		int mx = (Integer) imageinfo[0];
		int my = (Integer) imageinfo[1];
		int mz = (Integer) imageinfo[2];
		int[][] vol = (int[][]) imageinfo[3];
		int mx2, my2;
		// Longer info arrays carry the second width and height at 10 and 11, and shorter ones at 7
		// and 8. mx2 and my2 are not used afterwards.
		if (imageinfo.length > 9) {
			mx2 = (Integer) imageinfo[10];
			my2 = (Integer) imageinfo[11];
		} else {
			mx2 = (Integer) imageinfo[7];
			my2 = (Integer) imageinfo[8];
		}
		double[] dxyz = null;
		// Voxel spacing is read only when the info array is long enough to contain it. Otherwise
		// the volume is written without spacing.
		if (imageinfo.length >= 10) {
			dxyz = new double[3];
			dxyz[0] = (Double) imageinfo[4];
			dxyz[1] = (Double) imageinfo[5];
			dxyz[2] = (Double) imageinfo[6];
		}
		if (verbose) {
			System.out.println("image volume mx: " + mx + ", my: " + my + ", mz: " + mz);
			if (dxyz != null) System.out.println("dxyz: " + dxyz[0] + ", " + dxyz[1] + ", " + dxyz[2]);
		}
		if (dispon) xDisplay.DispVol(mx, my, 1024, 1024, 2, vol, "original volume", true, 2);

		// make binary mask
		if (verbose) System.out.println("threshold mask");
		byte[][] mask = new byte[vol.length][vol[0].length];
		for (int z = 0; z < vol.length; z++) {
			for (int y = 0; y < vol[z].length; y++) {
				// Voxels inside the inclusive threshold range become 63. Grown voxels are later
				// raised to 127, so the two values separate thresholded from grown voxels.
				if ((tmin <= vol[z][y] && vol[z][y] <= tmax))
					mask[z][y] = 63;
				else
					mask[z][y] = 0;
			}
		}
		if (dispon) xDisplay.DispVol(mx, my, 1024, 1024, 2, mask, "thresholded mask", true, 2);

		// convert start points
		if (verbose) System.out.println("adjust starting points");
		int[] sxyz = new int[0];
		int[][] grow = new int[0][];
		if (start != null) {
			// Seeds are converted to {x + y * mx, z}. Any values left over after the last full
			// triple are dropped.
			sxyz = new int[start.length / 3];
			grow = new int[start.length / 3][2];
			for (int i = 0; i < grow.length; i++) {
				sxyz[i] = start[3 * i + 0] + (start[3 * i + 1] * mx);
				grow[i][0] = sxyz[i];
				grow[i][1] = start[3 * i + 2];
			}
		}

		// do region growing
		if (verbose) System.out.println("region growing");
		// A single-slice volume goes to the 2D grower, so 3D neighbour counts are mapped to the 2D
		// equivalents: 6 to 4, and 18 or 26 to 8.
		if (mz <= 1) {
			// adjust neighbours
			if (neighbours == 6)
				neighbours = 4;
			else if (neighbours == 18 || neighbours == 26)
				neighbours = 8;
			int[] rslt = xnRegGrow2D.conreggro2D(mx, my, sxyz, neighbours, diam, mask[0]);
			for (int i = 0; i < rslt.length; i++) {
				mask[0][rslt[i]] = 127;
			}
		} else {
			// adjust neighbours
			if (neighbours == 4)
				neighbours = 6;
			else if (neighbours == 8)
				neighbours = 26;
			// Runs multi-seed growth. Each seed is skipped unless its own voxel is in the mask,
			// and a diameter of zero or less gives plain growth.
			int[][] rslt = conreggro3D(mx, my, mz, grow, neighbours, diam, mask);
			for (int i = 0; i < rslt.length; i++) {
				mask[rslt[i][1]][rslt[i][0]] = 127;
			}
		}

		// write vol to tiff
		if (opath != null) {
			// message
			if (verbose) System.out.println("write volume to tiff images");

			// copy the mask to a boolean array
			boolean[][] pix = new boolean[mz][mx * my];
			for (int z = 0; z < mz; z++) {
				for (int y = 0; y < mx * my; y++) {
					// Only grown voxels, with value 127, are written. Voxels that were merely
					// thresholded (63) are left out.
					if (mask[z][y] == (byte) 127) pix[z][y] = true;
				}
			}

			// write to tiff
			xImageVolIO.writeVol(opath, ofile, bin, pix, new int[]{mx, my, mz}, dxyz);
		}

		// display mask
		if (dispon) xDisplay.DispVol(mx, my, 1024, 1024, 2, mask, "grown mask", true, 2);

		//compute total time spent so far
		long finalTime = System.currentTimeMillis() - seconds;

		//print the total time spent so far
		if (verbose) System.out.println("total processing time: " + xTimer.calcDHMS(finalTime));
	}
}
