/*
 * Computes the mean and the sample standard deviation (divisor n-1) of a float array in one pass,
 * summing in double.
 */
package xjava.utilities;

public class xStatistics {

	// returns {mean, standard deviation}
	public static double[] meanStdDev ( float[] a ) {
		double s = 0, s2 = 0;
		for ( int i = 0; i < a.length; i++ ) {
			s += a[i];
			s2 += (double)a[i] * a[i];
		}
		int n = a.length;
		double mean = s / n;
		// s2 - s*mean is the sum of squared deviations; rounding can make it slightly negative,
		// hence the max below.
		double var = n > 1 ? ( s2 - s * mean ) / ( n - 1 ) : 0;
		return new double[] { mean, Math.sqrt( Math.max( var, 0 ) ) };
	}

}
