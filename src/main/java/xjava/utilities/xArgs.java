package xjava.utilities;

import java.util.ArrayList;

/**
 * Command-line option parser. Each put registers one option: spec is the flag followed by
 * placeholder text for the usage, type is 's' (String), 'i' (Integer), 'd' (Double) or 'b'
 * (Boolean.TRUE when present). count 0 takes a list of all following values, count N up to N
 * values (String[], int[] or double[]). getArgs returns one slot per put, in put order, null for an
 * absent option. "-u" prints the usage text and exits.
 */
public class xArgs {

	private ArrayList<String> flags = new ArrayList<String>();
	private ArrayList<String> specs = new ArrayList<String>();
	private ArrayList<Character> types = new ArrayList<Character>();
	private ArrayList<String> helps = new ArrayList<String>();
	private ArrayList<Integer> counts = new ArrayList<Integer>();


	public xArgs put ( String spec, char type, String help ) {
		return put( spec, type, help, -1 );
	}

	public xArgs put ( String spec, char type, String help, int count ) {
		String s = spec.trim();
		int b = s.indexOf( ' ' );
		// The flag is the first word of spec; for example "-o file" registers "-o".
		flags.add( b < 0 ? s : s.substring( 0, b ) );
		specs.add( s );
		types.add( type );
		helps.add( help );
		counts.add( count );
		return this;
	}


	public static Object[] getArgs ( String[] argv, String className, String description, xArgs spec ) {
		Object[] res = new Object[spec.flags.size()];
		for ( int i = 0; i < argv.length; i++ ) {
			// -u counts only where a flag is expected; a single 's' value may take "-u" as its
			// value.
			if ( argv[i].equals( "-u" ) ) {
				System.out.println( spec.usage( className, description ) );
				System.exit( 0 );
			}
			int k = spec.flags.lastIndexOf( argv[i] ); // a flag put twice fills its last slot
			// fail() exits, so an unknown token never reaches the lookups below.
			if ( k < 0 ) fail( "unknown option " + argv[i], className, description, spec );
			char t = spec.types.get( k );
			int c = spec.counts.get( k );
			if ( t == 'b' ) {
				res[k] = Boolean.TRUE;
				continue;
			}
			// values: the following tokens that are numbers (for 'i' and 'd') or that are no
			// registered flag (for 's'); a single 's' value takes the next token whatever it is
			ArrayList<String> v = new ArrayList<String>();
			// Count -1 (put without a count) takes one value, 0 any number, N up to N.
			int max = c < 0 ? 1 : ( c == 0 ? Integer.MAX_VALUE : c );
			while ( i + 1 < argv.length && v.size() < max ) {
				String a = argv[i+1];
				// Negative numbers such as "-3" pass isNumber, so they are taken as values of 'i'
				// and 'd' options.
				boolean val = t == 's' ? ( c < 0 || ( !spec.flags.contains( a ) && !a.equals( "-u" ) ) ) : isNumber( a );
				if ( !val ) break;
				v.add( a );
				i++;
			}
			// Here i still points at the flag, because no value was taken; only count 0 allows an
			// empty list.
			if ( c != 0 && v.size() == 0 ) fail( "missing value for " + argv[i], className, description, spec );
			try {
				res[k] = convert( t, c, v );
			} catch ( NumberFormatException e ) {
				// argv[i - v.size()] is the flag, since i moved on by one per value. An 'i' value
				// such as "1.5" passes isNumber but fails here.
				fail( "bad value for " + argv[i-v.size()] + ": " + v, className, description, spec );
			}
		}
		return res;
	}


	private static Object convert ( char t, int c, ArrayList<String> v ) {
		if ( t == 's' ) return c < 0 ? (Object)v.get( 0 ) : (Object)v.toArray( new String[0] );
		if ( t == 'i' ) {
			if ( c < 0 ) return Integer.valueOf( v.get( 0 ) );
			int[] r = new int[v.size()];
			for ( int j = 0; j < r.length; j++ )
				r[j] = Integer.parseInt( v.get( j ) );
			return r;
		}
		if ( t == 'd' ) {
			if ( c < 0 ) return Double.valueOf( v.get( 0 ) );
			double[] r = new double[v.size()];
			for ( int j = 0; j < r.length; j++ )
				r[j] = Double.parseDouble( v.get( j ) );
			return r;
		}
		// 'b' never gets here, because getArgs handles it before.
		throw new IllegalArgumentException( "unknown option type '" + t + "'" );
	}


	private static boolean isNumber ( String a ) {
		try {
			Double.parseDouble( a );
			return true;
		} catch ( NumberFormatException e ) {
			return false;
		}
	}


	private static void fail ( String msg, String className, String description, xArgs spec ) {
		System.err.println( className + ": " + msg );
		System.err.println( spec.usage( className, description ) );
		System.exit( 1 );
	}


	private String usage ( String className, String description ) {
		StringBuilder sb = new StringBuilder();
		sb.append( "Usage: java " ).append( className ).append( " [options]\n" );
		sb.append( description.trim() ).append( "\n\nOptions:\n" );
		for ( int k = 0; k < flags.size(); k++ ) {
			sb.append( "  " ).append( specs.get( k ) );
			int c = counts.get( k );
			// " ..." marks an option that takes a list of any length.
			if ( c == 0 ) sb.append( " ..." );
			sb.append( "\n      " ).append( helps.get( k ) ).append( '\n' );
		}
		sb.append( "  -u\n      Print this usage text.\n" );
		return sb.toString();
	}

}
