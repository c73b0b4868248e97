/*
 * Finds the smallest and largest value of int, float or double arrays, flat or nested; each nested
 * version combines the per-row results of the flat one. The start values are the type's extremes,
 * so an empty input returns them reversed, for example {Integer.MAX_VALUE, Integer.MIN_VALUE}.
 */
package xjava.utilities;

public class xMinMax {

	// each returns {min, max}
	public static int[] minmax ( int[] a ) {
		int mi = Integer.MAX_VALUE, ma = Integer.MIN_VALUE;
		for ( int i = 0; i < a.length; i++ ) {
			if ( a[i] < mi ) mi = a[i];
			if ( a[i] > ma ) ma = a[i];
		}
		return new int[] { mi, ma };
	}

	public static int[] minmax ( int[][] a ) {
		int mi = Integer.MAX_VALUE, ma = Integer.MIN_VALUE;
		for ( int k = 0; k < a.length; k++ ) {
			// An empty row returns the start values, which never replace mi or ma.
			int[] r = minmax( a[k] );
			if ( r[0] < mi ) mi = r[0];
			if ( r[1] > ma ) ma = r[1];
		}
		return new int[] { mi, ma };
	}

	public static float[] minmax ( float[] a ) {
		// -Float.MAX_VALUE is the most negative float; Float.MIN_VALUE would be the smallest
		// positive one. NaN fails both comparisons, so it is skipped.
		float mi = Float.MAX_VALUE, ma = -Float.MAX_VALUE;
		for ( int i = 0; i < a.length; i++ ) {
			if ( a[i] < mi ) mi = a[i];
			if ( a[i] > ma ) ma = a[i];
		}
		return new float[] { mi, ma };
	}

	public static float[] minmax ( float[][] a ) {
		float mi = Float.MAX_VALUE, ma = -Float.MAX_VALUE;
		for ( int k = 0; k < a.length; k++ ) {
			float[] r = minmax( a[k] );
			if ( r[0] < mi ) mi = r[0];
			if ( r[1] > ma ) ma = r[1];
		}
		return new float[] { mi, ma };
	}

	public static double[] minmax ( double[] a ) {
		double mi = Double.MAX_VALUE, ma = -Double.MAX_VALUE;
		for ( int i = 0; i < a.length; i++ ) {
			if ( a[i] < mi ) mi = a[i];
			if ( a[i] > ma ) ma = a[i];
		}
		return new double[] { mi, ma };
	}

	public static double[] minmax ( double[][] a ) {
		double mi = Double.MAX_VALUE, ma = -Double.MAX_VALUE;
		for ( int k = 0; k < a.length; k++ ) {
			double[] r = minmax( a[k] );
			if ( r[0] < mi ) mi = r[0];
			if ( r[1] > ma ) ma = r[1];
		}
		return new double[] { mi, ma };
	}

}
