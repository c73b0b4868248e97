package xjava.array;

/**
 * Conversions of 2-D arrays.
 */
public class xArr2D {

	/** the rows of a one after the other in one array; null when a is null */
	public static double[] c2Dto1D(double[][] a) {
		// Returns null for a null array; a null row throws when its length is read.
		if (a == null) return null;
		int len = 0;
		// The total length is summed first so the result is allocated once. Rows may differ in
		// length.
		for (int j=0; j<a.length; j++)
			len += a[j].length;
		double[] res = new double[len];
		int off = 0;
		for (int j=0; j<a.length; j++) {
			System.arraycopy(a[j], 0, res, off, a[j].length);
			off += a[j].length;
		}
		return res;
	}
}
