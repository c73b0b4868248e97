package xjava.canny;

import xjava.gauss.xGauss;

/**
 * Canny edge detection of a volume stored slice by slice as [z][x+y*nx], so that volumes above
 * 2^31 voxels fit: the slice-array twin of {@link xCanny3D#runCanny3D(int,int,int,double[],double,
 * double,double,boolean,boolean,boolean,boolean,double,double,double,double,double)}, built on
 * its slice-array edge kernel.
 *
 * @see xCanny3D
 */
public class xnCanny3D {

	/** Gauss filter followed by optional Canny 3D edge and hysteresis thresholding; returns
	 *  {smoothed/edge volume, orientation angle phi, polar angle theta, low and high threshold
	 *  volumes}, each [nz][nx*ny] or null. */
	public static double[][][] runCanny3D(int nx, int ny, int nz, double[][] image, double dx,
			double dy, double dz, boolean gaussOnly, boolean hysteresis, boolean ogrnt,
			boolean suppress, double sigmax, double sigmay, double sigmaz, double tlow, double thigh) {
		// The kernel size is 2*sigma+1 rounded up per axis, e.g. sigma 1.2 gives 4.
		int kx = (int)Math.ceil(2.0*sigmax+1.0);
		int ky = (int)Math.ceil(2.0*sigmay+1.0);
		int kz = (int)Math.ceil(2.0*sigmaz+1.0);
		double[][][] result = new double[5][][];
		result[0] = new double[nz][];
		// Each slice is cloned so the caller's volume is never changed.
		for (int iz=0; iz<nz; iz++) result[0][iz] = image[iz].clone();
		if (kx > 0 && ky > 0)
			result[0] = xGauss.gauss3D(result[0], nx, ny, nz, sigmax, sigmay, sigmaz, kx, ky, kz);
		if (!gaussOnly) {
			double[][][] edge = xCanny3D.canny3DEdge(nx, ny, nz, result[0], dx, dy, dz, ogrnt, suppress);
			result[0] = edge[0];
			// Phi and theta are returned only with ogrnt. Otherwise entries 1 and 2 stay null.
			if (ogrnt) {
				result[1] = edge[1];
				result[2] = edge[2];
			}
			if (hysteresis) {
				// thresholds relative to the largest gradient of the whole volume
				double max = 0;
				for (int iz=0; iz<nz; iz++) max = xDoubleThreshold.max(result[0][iz], max);
				double[][] low = new double[nz][], high = new double[nz][];
				boolean[][] lm = new boolean[nz][nx*ny], hm = new boolean[nz][nx*ny];
				for (int iz=0; iz<nz; iz++) {
					// Every slice is cut with the same global thresholds, so results do not depend
					// on the slice.
					low[iz] = xDoubleThreshold.cut(result[0][iz], tlow*max);
					high[iz] = xDoubleThreshold.cut(result[0][iz], thigh*max);
					for (int i=0; i<nx*ny; i++) {
						lm[iz][i] = low[iz][i] != 0;
						hm[iz][i] = high[iz][i] != 0;
					}
				}
				// The neighbourhood is fixed at 26 here.
				boolean[][] keep = xConnectRegion3D.connect(nx, ny, nz, 26, hm, lm);
				for (int iz=0; iz<nz; iz++)
					for (int i=0; i<nx*ny; i++)
						if (!keep[iz][i]) result[0][iz][i] = 0;
				result[3] = low;
				result[4] = high;
			}
		}
		return result;
	}

	/** runCanny3D per colour channel; the results are packed back into RGB, values rounded and
	 *  limited to 0..255, phi scaled by 255/(2*pi) and theta by 2*255/(2*pi) as the grey output
	 *  of xCanny_Edge does. */
	public static int[][][] runCanny3DRGB(int nx, int ny, int nz, int[][] rgb, double dx,
			double dy, double dz, boolean gaussOnly, boolean hysteresis, boolean ogrnt,
			boolean suppress, double sigmax, double sigmay, double sigmaz, double tlow, double thigh) {
		double[][][] ch = new double[3][nz][];
		for (int iz=0; iz<nz; iz++) {
			double[][] c = xCanny2D.unpack(rgb[iz]);
			for (int ic=0; ic<3; ic++) ch[ic][iz] = c[ic];
		}
		double[][][][] res = new double[3][][][];
		for (int ic=0; ic<3; ic++) {
			res[ic] = runCanny3D(nx, ny, nz, ch[ic], dx, dy, dz, gaussOnly, hysteresis, ogrnt, suppress,
					sigmax, sigmay, sigmaz, tlow, thigh);
			// The channel is released once its run is done. runCanny3D works on its own clones.
			ch[ic] = null;
		}
		double ber = 255.0/(2.0*Math.PI);
		// Scales apply per result index. Theta pi/2 times 2*255/(2*pi) gives 127.5, which rounds
		// to 128.
		double[] scale = {1.0, ber, 2.0*ber, 1.0, 1.0};
		int[][][] out = new int[5][][];
		for (int k=0; k<5; k++) {
			// Results that are null for this run stay null in out.
			if (res[0][k] == null) continue;
			out[k] = new int[nz][];
			for (int iz=0; iz<nz; iz++)
				out[k][iz] = xCanny2D.pack(res[0][k][iz], res[1][k][iz], res[2][k][iz], scale[k]);
		}
		return out;
	}
}
