package xjava.utilities;

public class xNormArray {

	// stretches the values linearly from min..max of a onto lo..hi (new array)
	public static double[] norm ( double[] a, double lo, double hi ) {
		double[] mm = xMinMax.minmax( a );
		double mi = mm[0], ma = mm[1];
		// {2, 4, 6} onto 0..1 gives 0, 0.5, 1. A constant or empty array gives all lo.
		double f = ma > mi ? ( hi - lo ) / ( ma - mi ) : 0;
		double[] r = new double[a.length];
		for ( int i = 0; i < a.length; i++ )
			r[i] = lo + ( a[i] - mi ) * f;
		return r;
	}

}
