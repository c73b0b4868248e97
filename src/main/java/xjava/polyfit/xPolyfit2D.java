package xjava.polyfit;

import xjava.matrix.xLeastSquaresFit;
import xjava.matrix.xMatrix;
import xjava.matrix.xPolyFit;
import xjava.matrix.xVector;

/**
 * Local polynomial interpolation kernel for resampling 2D images (used by xnTransformFunc).
 * A value at a non-integer position comes from the least-squares polynomial through the
 * anzpnt x anzpnt pixels around it. The polynomial has anzkoeff coefficients per axis
 * (x^i*y^j, i,j < anzkoeff); with doMaxgrad the degree is limited for the mixed terms as well
 * (i+j < anzkoeff). The fit matrix inv(M'*M)*M' is computed once here.
 */
public class xPolyfit2D {

	/** Neighbourhood size per axis. */
	final int n;

	/** Exponents of x and y of each polynomial term, in the term order of xPolyFit. */
	private final int[] ex, ey;

	/** Fit matrix [term][pixel]: the coefficients are fit times the n*n neighbourhood values. */
	private final double[][] fit;

//==================================================================================================
	public xPolyfit2D(int anzpnt, int anzkoeff, boolean doMaxgrad) {
		n = anzpnt;
		int nc = 0;
		for (int o = 0; o < anzkoeff; o++)
			for (int p = 0; p < anzkoeff; p++)
				if (!doMaxgrad || o + p < anzkoeff) nc++;
		ex = new int[nc];
		ey = new int[nc];
		for (int o = 0, k = 0; o < anzkoeff; o++)
			for (int p = 0; p < anzkoeff; p++)
				if (!doMaxgrad || o + p < anzkoeff) { ex[k] = p; ey[k++] = o; }

		// grid positions relative to the neighbourhood centre
		double[] g = new double[n];
		// Example: n = 4 gives -1.5, -0.5, 0.5, 1.5.
		for (int i = 0; i < n; i++) g[i] = i - (n - 1) / 2.0;
		double[][] m = new double[n * n][nc];
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n; j++)
				for (int k = 0; k < nc; k++)
					m[j + i * n][k] = Math.pow(g[j], ex[k]) * Math.pow(g[i], ey[k]);
		xMatrix mm = new xMatrix(m);

		// column q of the fit matrix is the fit of the q-th unit image
		fit = new double[nc][n * n];
		for (int q = 0; q < n * n; q++) {
			double[] e = new double[n * n];
			e[q] = 1;
			double[] c = doMaxgrad ? xPolyFit.polyfit(g, g, e, anzkoeff - 1)
			                       : xLeastSquaresFit.lsFit(mm, new xVector(e)).getvect();
			for (int k = 0; k < nc; k++) fit[k][q] = c[k];
		}
	}
//==================================================================================================
	/** First neighbourhood index for position x. */
	final int start(double x) {
		// The neighbourhood is centred on the nearest pixel (odd n) or pixel gap (even n).
		// Example: n = 3, x = 5.4 gives 4..6 with offset -0.4, and n = 4, x = 5.4 gives 4..7 with
		// offset -0.1.
		return (int) Math.floor(x - (n - 1) / 2.0 + 0.5);
	}
//--------------------------------------------------------------------------------------------------
	/** Weights of the n*n neighbourhood pixels for local offsets u, v from the neighbourhood centre. */
	final double[] weights(double u, double v, double[] w) {
		java.util.Arrays.fill(w, 0);
		for (int k = 0; k < ex.length; k++) {
			// pow(u, 0) is 1, so the constant term always contributes.
			double f = pow(u, ex[k]) * pow(v, ey[k]);
			// For example, u = 0 skips every term with an x exponent above 0.
			if (f == 0) continue;
			double[] fk = fit[k];
			for (int q = 0; q < w.length; q++) w[q] += f * fk[q];
		}
		return w;
	}
//--------------------------------------------------------------------------------------------------
	static double pow(double u, int e) {
		double r = 1;
		for (int i = 0; i < e; i++) r *= u;
		return r;
	}
//--------------------------------------------------------------------------------------------------
	/**
	 * Value of the w x h image px at (x, y); pixels beyond the border repeat the border pixel,
	 * rows are taken cyclically when wrapY (an angle axis).
	 */
	double value(double[] px, int w, int h, double x, double y, boolean wrapY, double[] wgt) {
		int x0 = start(x), y0 = start(y);
		weights(x - x0 - (n - 1) / 2.0, y - y0 - (n - 1) / 2.0, wgt);
		double s = 0;
		for (int i = 0; i < n; i++) {
			int yi = y0 + i;
			// Adding h before the second modulo maps negative rows into range, e.g. yi = -1, h =
			// 360 gives 359.
			if (wrapY) yi = ((yi % h) + h) % h;
			else yi = yi < 0 ? 0 : (yi >= h ? h - 1 : yi);
			int row = yi * w;
			for (int j = 0; j < n; j++) {
				int xj = x0 + j;
				xj = xj < 0 ? 0 : (xj >= w ? w - 1 : xj);
				s += wgt[j + i * n] * px[row + xj];
			}
		}
		return s;
	}
//==================================================================================================
}
