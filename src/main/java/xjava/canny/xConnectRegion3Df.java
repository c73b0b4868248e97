package xjava.canny;

/**
 * Float twin of the hysteresis step of {@link xConnectRegion3D}.
 */
public class xConnectRegion3Df {

	/** Writes into out the voxels of low (non-zero) that are 26-connected through low voxels to
	 *  a non-zero voxel of high; all other voxels of out become 0. */
	public static void connectRegion3D(float[] high, float[] low, int nx, int ny, int nz, float[] out) {
		connectRegion3D(high, low, nx, ny, nz, 26, out);
	}

	/**
	 * The masks are built as in the double version. The shared search gives both versions the same
	 * connectivity.
	 */
	static void connectRegion3D(float[] high, float[] low, int nx, int ny, int nz, int nb, float[] out) {
		int nxy = nx*ny;
		boolean[][] hm = new boolean[nz][nxy];
		boolean[][] lm = new boolean[nz][nxy];
		for (int i=0; i<high.length; i++) {
			hm[i/nxy][i%nxy] = high[i] != 0;
			lm[i/nxy][i%nxy] = low[i] != 0;
		}
		boolean[][] keep = xConnectRegion3D.connect(nx, ny, nz, nb, hm, lm);
		for (int i=0; i<out.length; i++)
			out[i] = keep[i/nxy][i%nxy] ? (high[i] != 0 ? high[i] : low[i]) : 0;
	}
}
