package xjava.canny;

/**
 * Hysteresis step of the Canny edge detector: of the voxels passing the low threshold, only
 * those connected through such voxels to a voxel passing the high threshold are kept. Works on
 * flat volumes (x+y*nx+z*nx*ny) and, through the package's slice-array core, on [z][x+y*nx].
 *
 * @see xDoubleThreshold
 * @see xConnectRegion3Df
 */
public class xConnectRegion3D {

	/** Thresholds g at tlow and thigh times its maximum and connects the low voxels to the high
	 *  ones in the nb-neighbourhood (6, 18, otherwise 26); returns the kept gradients. */
	public static double[] connectRegion3D(int nx, int ny, int nz, int nb, double tlow, double thigh,
			double[] g) {
		xDoubleThreshold t = new xDoubleThreshold(g, tlow, thigh);
		double[] out = new double[g.length];
		// The neighbourhood nb is passed through, unlike the public three-array form, which fixes
		// 26.
		connectRegion3D(t.getHigh(), t.getLow(), nx, ny, nz, nb, out);
		return out;
	}

	/** Float form of {@link #connectRegion3D(int,int,int,int,double,double,double[])}. */
	public static float[] connectRegion3D(int nx, int ny, int nz, int nb, float tlow, float thigh,
			float[] g) {
		xDoubleThresholdF t = new xDoubleThresholdF(g, tlow, thigh);
		float[] out = new float[g.length];
		xConnectRegion3Df.connectRegion3D(t.getHigh(), t.getLow(), nx, ny, nz, nb, out);
		return out;
	}

	/** Writes into out the voxels of low (non-zero) that are 26-connected through low voxels to
	 *  a non-zero voxel of high; all other voxels of out become 0. */
	public static void connectRegion3D(double[] high, double[] low, int nx, int ny, int nz,
			double[] out) {
		connectRegion3D(high, low, nx, ny, nz, 26, out);
	}

	private static void connectRegion3D(double[] high, double[] low, int nx, int ny, int nz, int nb,
			double[] out) {
		int nxy = nx*ny;
		// The volume is converted to slice masks so one search serves the flat and the slice-array
		// layouts.
		boolean[][] hm = new boolean[nz][nxy];
		boolean[][] lm = new boolean[nz][nxy];
		for (int i=0; i<high.length; i++) {
			// i/nxy is the slice and i%nxy the position in it. With nx=4 and ny=3, i=29 gives
			// slice 2, position 5.
			hm[i/nxy][i%nxy] = high[i] != 0;
			lm[i/nxy][i%nxy] = low[i] != 0;
		}
		boolean[][] keep = connect(nx, ny, nz, nb, hm, lm);
		for (int i=0; i<out.length; i++)
			out[i] = keep[i/nxy][i%nxy] ? (high[i] != 0 ? high[i] : low[i]) : 0;
	}

	/** Core on slice masks [z][x+y*nx]: marks the voxels of high and those of low that are
	 *  connected to them through low voxels in the nb-neighbourhood (6, 18, otherwise 26). */
	static boolean[][] connect(int nx, int ny, int nz, int nb, boolean[][] high, boolean[][] low) {
		int nxy = nx*ny;
		// maxd limits how many coordinates may differ: 1 gives face neighbours (6), 2 adds edges
		// (18), 3 adds corners (26).
		int maxd = nb == 6 ? 1 : nb == 18 ? 2 : 3;
		boolean[][] keep = new boolean[nz][nxy];
		// voxels to visit, as z*nxy+xy so that volumes above 2^31 voxels fit
		long[] stack = new long[1024];
		for (int iz=0; iz<nz; iz++) {
			for (int i=0; i<nxy; i++) {
				if (!high[iz][i] || keep[iz][i]) continue;
				// Voxels are marked before they are pushed, so each voxel enters the stack at most
				// once.
				keep[iz][i] = true;
				int sp = 0;
				stack[sp++] = (long)iz*nxy+i;
				while (sp > 0) {
					long p = stack[--sp];
					int pz = (int)(p/nxy);
					int pi = (int)(p%nxy);
					int px = pi%nx, py = pi/nx;
					for (int dz=-1; dz<=1; dz++) {
						int qz = pz+dz;
						if (qz < 0 || qz >= nz) continue;
						for (int dy=-1; dy<=1; dy++) {
							int qy = py+dy;
							if (qy < 0 || qy >= ny) continue;
							for (int dx=-1; dx<=1; dx++) {
								int qx = px+dx;
								int d = Math.abs(dx)+Math.abs(dy)+Math.abs(dz);
								if (qx < 0 || qx >= nx || d == 0 || d > maxd) continue;
								int qi = qx+qy*nx;
								// Only low voxels spread the region. High voxels are seeds even
								// where they are not in low.
								if (low[qz][qi] && !keep[qz][qi]) {
									keep[qz][qi] = true;
									// The stack doubles when full, so region size is bounded only
									// by memory.
									if (sp == stack.length) stack = java.util.Arrays.copyOf(stack, 2*sp);
									stack[sp++] = (long)qz*nxy+qi;
								}
							}
						}
					}
				}
			}
		}
		return keep;
	}
}
