package xjava.utilities;

public class xNormArray {

	// stretches the values linearly from min..max of a onto lo..hi (new array)
	public static double[] norm ( double[] a, double lo, double hi ) {
		double mi = Double.MAX_VALUE, ma = -Double.MAX_VALUE;
		for ( int i = 0; i < a.length; i++ ) {
			if ( a[i] < mi ) mi = a[i];
			if ( a[i] > ma ) ma = a[i];
		}
		double f = ma > mi ? ( hi - lo ) / ( ma - mi ) : 0;
		double[] r = new double[a.length];
		for ( int i = 0; i < a.length; i++ )
			r[i] = lo + ( a[i] - mi ) * f;
		return r;
	}

}
