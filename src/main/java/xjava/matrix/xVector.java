package xjava.matrix;

import java.util.Locale;

/**
 * Vector of doubles for the least-squares fits. On the left of mul() it acts as a row (1 x n),
 * trn() gives it as a column (n x 1), so res.mul(res.trn()) is the 1x1 sum of squares.
 */
public class xVector {

	private double[] v;

//==================================================================================================
	public xVector(double[] a) {
		// The array is copied, and getvect returns a copy too, so callers never share v.
		v = a.clone();
	}
//--------------------------------------------------------------------------------------------------
	public xVector(float[] a) {
		v = new double[a.length];
		for (int i = 0; i < a.length; i++) v[i] = a[i];
	}
//--------------------------------------------------------------------------------------------------
	/** n zeros. */
	public xVector(int n) {
		v = new double[n];
	}
//--------------------------------------------------------------------------------------------------
	/** All elements of the matrix, row by row (a one-column or one-row matrix gives its values). */
	public xVector(xMatrix m) {
		// E.g. a 2x3 matrix gives its 6 elements a00, a01, a02, a10, a11, a12.
		v = new double[m.getnv() * m.getnh()];
		for (int i = 0, k = 0; i < m.getnv(); i++)
			for (int j = 0; j < m.getnh(); j++)
				v[k++] = m.get(i, j);
	}
//==================================================================================================
	public int length() {
		return v.length;
	}
//--------------------------------------------------------------------------------------------------
	public double get(int i) {
		return v[i];
	}
//--------------------------------------------------------------------------------------------------
	public void set(int i, double d) {
		v[i] = d;
	}
//--------------------------------------------------------------------------------------------------
	public double[] getvect() {
		return v.clone();
	}
//--------------------------------------------------------------------------------------------------
	public float[] getvectF() {
		float[] f = new float[v.length];
		// Narrowing to float may round the values.
		for (int i = 0; i < v.length; i++) f[i] = (float) v[i];
		return f;
	}
//==================================================================================================
	/** The vector as a column, n x 1. */
	public xMatrix trn() {
		double[][] a = new double[v.length][1];
		for (int i = 0; i < v.length; i++) a[i][0] = v[i];
		return new xMatrix(a);
	}
//--------------------------------------------------------------------------------------------------
	/** Row times matrix: (1 x n) * (n x k) gives 1 x k. */
	public xMatrix mul(xMatrix m) {
		// v taken as a row of length n needs a matrix of n rows.
		if (m.getnv() != v.length)
			throw new IllegalArgumentException("vector length " + v.length + " does not match " + m.getnv() + " matrix rows");
		double[][] r = new double[1][m.getnh()];
		for (int i = 0; i < v.length; i++)
			for (int j = 0; j < m.getnh(); j++)
				r[0][j] += v[i] * m.get(i, j);
		return new xMatrix(r);
	}
//==================================================================================================
	/** One element a line, each formatted with the printf format fmt (e.g. "%10.6f"). */
	public String toString(String fmt) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < v.length; i++) {
			// Locale.ROOT keeps a dot as decimal separator whatever the default locale; the last
			// element has no newline after it.
			s.append(String.format(Locale.ROOT, fmt, v[i]));
			if (i < v.length - 1) s.append('\n');
		}
		return s.toString();
	}
//==================================================================================================
}
