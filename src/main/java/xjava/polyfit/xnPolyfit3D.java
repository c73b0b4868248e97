package xjava.polyfit;

import xjava.matrix.xLeastSquaresFit;
import xjava.matrix.xMatrix;
import xjava.matrix.xPolyFit;
import xjava.matrix.xVector;

/**
 * Local polynomial interpolation kernel for resampling volumes held slice-wise as [z][x+y*mx]
 * (used by xnTransformFunc). A value at a non-integer position comes from the least-squares
 * polynomial through the anzpnt^3 voxels around it, with anzkoeff coefficients per axis
 * (x^i*y^j*z^k, i,j,k < anzkoeff; with doMaxgrad i+j+k < anzkoeff). The fit matrix is computed
 * once here.
 */
public class xnPolyfit3D {

	/** Neighbourhood size per axis. */
	final int n;

	/** Exponents of x, y and z of each polynomial term, in the term order of xPolyFit. */
	private final int[] ex, ey, ez;

	/** Fit matrix [term][voxel]. */
	private final double[][] fit;

//==================================================================================================
	public xnPolyfit3D(int anzpnt, int anzkoeff, boolean doMaxgrad) {
		n = anzpnt;
		int nc = 0;
		for (int o = 0; o < anzkoeff; o++)
			for (int p = 0; p < anzkoeff; p++)
				for (int q = 0; q < anzkoeff; q++)
					if (!doMaxgrad || o + p + q < anzkoeff) nc++;
		ex = new int[nc];
		ey = new int[nc];
		ez = new int[nc];
		for (int o = 0, k = 0; o < anzkoeff; o++)
			for (int p = 0; p < anzkoeff; p++)
				for (int q = 0; q < anzkoeff; q++)
					if (!doMaxgrad || o + p + q < anzkoeff) { ex[k] = q; ey[k] = p; ez[k++] = o; }

		double[] g = new double[n];
		for (int i = 0; i < n; i++) g[i] = i - (n - 1) / 2.0;
		// wgt passed to value must have this length, e.g. 64 for n = 4.
		int nn = n * n * n;
		double[][] m = new double[nn][nc];
		for (int l = 0; l < n; l++)
			for (int i = 0; i < n; i++)
				for (int j = 0; j < n; j++)
					for (int k = 0; k < nc; k++)
						m[j + i * n + l * n * n][k] = Math.pow(g[j], ex[k]) * Math.pow(g[i], ey[k]) * Math.pow(g[l], ez[k]);
		xMatrix mm = new xMatrix(m);

		fit = new double[nc][nn];
		for (int q = 0; q < nn; q++) {
			double[] e = new double[nn];
			e[q] = 1;
			double[] c = doMaxgrad ? xPolyFit.polyfit(g, g, g, e, anzkoeff - 1)
			                       : xLeastSquaresFit.lsFit(mm, new xVector(e)).getvect();
			for (int k = 0; k < nc; k++) fit[k][q] = c[k];
		}
	}
//==================================================================================================
	final int start(double x) {
		// Same centring as in xPolyfit2D.start: the nearest voxel for odd n.
		return (int) Math.floor(x - (n - 1) / 2.0 + 0.5);
	}
//--------------------------------------------------------------------------------------------------
	final double[] weights(double u, double v, double t, double[] w) {
		java.util.Arrays.fill(w, 0);
		for (int k = 0; k < ex.length; k++) {
			double f = xPolyfit2D.pow(u, ex[k]) * xPolyfit2D.pow(v, ey[k]) * xPolyfit2D.pow(t, ez[k]);
			if (f == 0) continue;
			double[] fk = fit[k];
			for (int q = 0; q < w.length; q++) w[q] += f * fk[q];
		}
		return w;
	}
//--------------------------------------------------------------------------------------------------
	/**
	 * Value of the volume v [z][x+y*w] at (x, y, z); voxels beyond the border repeat the border
	 * voxel, rows are taken cyclically when wrapY (an angle axis).
	 */
	double value(double[][] v, int w, int h, int d, double x, double y, double z, boolean wrapY, double[] wgt) {
		int x0 = start(x), y0 = start(y), z0 = start(z);
		double c = (n - 1) / 2.0;
		weights(x - x0 - c, y - y0 - c, z - z0 - c, wgt);
		double s = 0;
		for (int l = 0; l < n; l++) {
			int zl = z0 + l;
			// z is always clamped; only y can wrap.
			zl = zl < 0 ? 0 : (zl >= d ? d - 1 : zl);
			double[] sl = v[zl];
			for (int i = 0; i < n; i++) {
				int yi = y0 + i;
				if (wrapY) yi = ((yi % h) + h) % h;
				else yi = yi < 0 ? 0 : (yi >= h ? h - 1 : yi);
				int row = yi * w;
				for (int j = 0; j < n; j++) {
					int xj = x0 + j;
					xj = xj < 0 ? 0 : (xj >= w ? w - 1 : xj);
					s += wgt[j + i * n + l * n * n] * sl[row + xj];
				}
			}
		}
		return s;
	}
//==================================================================================================
}
