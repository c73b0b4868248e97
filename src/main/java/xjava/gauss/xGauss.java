package xjava.gauss;

/**
 * Separable Gauss smoothing of images and volumes stored row by row (index x + y*mx + z*mx*my).
 * Per axis, the kernel runs from -k to +k (k = kernel extent given for that axis) and is
 * normalised to sum 1; beyond the border the border value is repeated. An axis with sigma 0
 * (or k 0) is left as it is. Each call returns a new array.
 */
public class xGauss {

	public static double[] gauss2D(double[] d, int mx, int my, double sx, double sy, int kx, int ky) {
		// The input is cloned because smooth works in place.
		return smooth(d.clone(), mx, my, 1, new double[] { sx, sy, 0 }, new int[] { kx, ky, 0 });
	}

	public static double[] gauss3D(double[] d, int mx, int my, int mz, double sx, double sy, double sz,
			int kx, int ky, int kz) {
		return smooth(d.clone(), mx, my, mz, new double[] { sx, sy, sz }, new int[] { kx, ky, kz });
	}

	public static float[] gauss3D(float[] d, int mx, int my, int mz, double sx, double sy, double sz,
			int kx, int ky, int kz) {
		double[] a = new double[d.length];
		for (int i=0; i<d.length; i++)
			a[i] = d[i];
		a = smooth(a, mx, my, mz, new double[] { sx, sy, sz }, new int[] { kx, ky, kz });
		float[] res = new float[a.length];
		for (int i=0; i<a.length; i++)
			res[i] = (float)a[i];
		return res;
	}

	/** d[z][x + y*mx] */
	public static double[][] gauss3D(double[][] d, int mx, int my, int mz, double sx, double sy, double sz,
			int kx, int ky, int kz) {
		int mxy = mx * my;
		double[] a = new double[mxy * mz];
		for (int z=0; z<mz; z++)
			System.arraycopy(d[z], 0, a, z * mxy, mxy);
		a = smooth(a, mx, my, mz, new double[] { sx, sy, sz }, new int[] { kx, ky, kz });
		double[][] res = new double[mz][mxy];
		for (int z=0; z<mz; z++)
			System.arraycopy(a, z * mxy, res[z], 0, mxy);
		return res;
	}

	// smooths a in place along x, y and z
	private static double[] smooth(double[] a, int mx, int my, int mz, double[] sig, int[] k) {
		int[] n = { mx, my, mz };
		int[] stride = { 1, mx, mx * my };
		for (int ax=0; ax<3; ax++) {
			// Skipped are an axis with sigma <= 0, k <= 0 or fewer than 2 cells.
			if (sig[ax] <= 0 || k[ax] <= 0 || n[ax] < 2) continue;
			double[] ker = new double[2 * k[ax] + 1];
			double sum = 0;
			for (int j=-k[ax]; j<=k[ax]; j++)
				sum += ker[j + k[ax]] = Math.exp(-0.5 * j * j / (sig[ax] * sig[ax]));
			for (int j=0; j<ker.length; j++)
				ker[j] /= sum;
			double[] line = new double[n[ax]];
			int s = stride[ax];
			// every line along ax starts at an index whose coordinate on ax is 0
			for (int i0=0; i0<a.length; i0++) {
				// Line starts are the indices whose coordinate on ax is 0; for z this is i0 <
				// mx*my.
				if ((i0 / s) % n[ax] != 0) continue;
				// The line is copied first, because a is overwritten while still being read.
				for (int j=0; j<n[ax]; j++)
					line[j] = a[i0 + j * s];
				for (int j=0; j<n[ax]; j++) {
					double v = 0;
					for (int q=-k[ax]; q<=k[ax]; q++) {
						// The border value is repeated beyond the ends.
						int p = Math.min(n[ax] - 1, Math.max(0, j + q));
						v += ker[q + k[ax]] * line[p];
					}
					a[i0 + j * s] = v;
				}
			}
		}
		return a;
	}
}
