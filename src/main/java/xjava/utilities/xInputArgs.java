package xjava.utilities;

import java.util.ArrayList;

public class xInputArgs {

	// the token after flag, "" when flag is the last token, null when flag is absent
	public static String getParam ( String[] argv, String flag ) {
		for ( int i = 0; i < argv.length; i++ )
			if ( argv[i].equals( flag ) ) return i + 1 < argv.length ? argv[i+1] : "";
		return null;
	}

	// Matlab notation: comma separated numbers and ranges a:b (step 1) or a:step:b,
	// e.g. "1.1,2.2,4.1:0.5:6.1,7:9". Bad input throws NumberFormatException.
	public static double[] parseNvariables ( String s ) {
		ArrayList<Double> l = new ArrayList<Double>();
		// An empty string fails, since it yields one empty item.
		String[] items = s.split( "," );
		for ( int k = 0; k < items.length; k++ ) {
			// Limit -1 keeps empty parts, so "1:" yields two parts and fails on the empty one
			// instead of reading as 1.
			String[] p = items[k].trim().split( ":", -1 );
			if ( p.length == 1 ) {
				l.add( Double.parseDouble( p[0].trim() ) );
			} else if ( p.length == 2 || p.length == 3 ) {
				double a = Double.parseDouble( p[0].trim() );
				double st = p.length == 3 ? Double.parseDouble( p[1].trim() ) : 1;
				double b = Double.parseDouble( p[p.length-1].trim() );
				// With a zero step, or b on the wrong side of a, the item adds a alone if a == b
				// and otherwise nothing. For example, "5:1" adds nothing.
				if ( st == 0 || ( b - a ) / st < 0 ) {
					if ( a == b ) l.add( a );
					continue;
				}
				// The 1e-9 keeps b despite rounding: "4.1:0.5:6.1" gives 4.1, 4.6, 5.1, 5.6, 6.1.
				long n = (long)Math.floor( ( b - a ) / st + 1e-9 );
				for ( long i = 0; i <= n; i++ )
					l.add( a + i * st );
			} else {
				throw new NumberFormatException( "bad range: " + items[k] );
			}
		}
		double[] r = new double[l.size()];
		for ( int i = 0; i < r.length; i++ )
			r[i] = l.get( i );
		return r;
	}

	public static int[] parseNvariablesInt ( String s ) {
		double[] d = parseNvariables( s );
		int[] r = new int[d.length];
		for ( int i = 0; i < r.length; i++ )
			r[i] = (int)Math.round( d[i] );
		return r;
	}

}
