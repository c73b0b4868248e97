/*
 * Formats C-style printf strings by scanning each % spec with a regex and converting the next
 * argument from the xParam list to the type its conversion needs. It rebuilds the spec and hands
 * it to String.format with Locale.US. "%%" and "%n" take no argument, and a spec with no argument
 * left gets null. printf prints the sprintf result.
 */
package xjava.printf;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * C-style sprintf/printf: each argument is converted to the type of its conversion (an int given
 * to %f is printed as a float), flags are taken once, a 0 flag without width ("%00d", "%0d") is
 * dropped, and arguments beyond the format are ignored.
 */
public class xFormat {

	/**
	 * Groups: 1 flags, 2 width, 3 precision with its dot, 4 conversion letter or %.
	 */
	private static final Pattern SPEC = Pattern.compile( "%([-#+ 0,(]*)(\\d+)?(\\.\\d+)?([a-zA-Z%])" );


	public static String sprintf ( String fmt, xParam p ) {
		StringBuffer sb = new StringBuffer();
		Matcher m = SPEC.matcher( fmt );
		int a = 0;
		while ( m.find() ) {
			String conv = m.group( 4 );
			String r;
			if ( conv.equals( "%" ) ) r = "%";
			else if ( conv.equals( "n" ) ) r = "\n";
			else {
				String flags = "";
				for ( int i = 0; i < m.group( 1 ).length(); i++ )
					if ( flags.indexOf( m.group( 1 ).charAt( i ) ) < 0 ) flags += m.group( 1 ).charAt( i );
				String width = m.group( 2 );
				if ( width != null && Integer.parseInt( width ) == 0 ) width = null;
				// String.format rejects the 0 flag without a width or together with '-', so it is
				// removed there; "%-05d" becomes "%-5d".
				if ( width == null || flags.indexOf( '-' ) >= 0 ) flags = flags.replace( "0", "" );
				String prec = m.group( 3 ) == null ? "" : m.group( 3 );
				Object o = a < p.list.size() ? p.list.get( a++ ) : null;
				char c = conv.charAt( 0 );
				switch ( Character.toLowerCase( c ) ) {
					case 'd': case 'i': case 'u': case 'x': case 'o':
						if ( c == 'i' || c == 'u' ) c = 'd';
						o = toLong( o );
						// Integer conversions refuse a precision in String.format, so "%.3d" is
						// formatted as "%d".
						prec = "";
						break;
					case 'f': case 'e': case 'g': case 'a':
						o = toDouble( o );
						break;
					case 'c':
						if ( o instanceof Number ) o = Character.valueOf( (char)( (Number)o ).intValue() );
						break;
					default:
						break;
				}
				r = String.format( Locale.US, "%" + flags + ( width == null ? "" : width ) + prec + c, o );
			}
			// quoteReplacement keeps any '$' or '\' in the formatted text literal.
			m.appendReplacement( sb, Matcher.quoteReplacement( r ) );
		}
		m.appendTail( sb );
		return sb.toString();
	}


	public static void printf ( String fmt, xParam p ) {
		System.out.print( sprintf( fmt, p ) );
	}


	private static Object toLong ( Object o ) {
		// The cast truncates toward zero: 2.7 gives 2, -2.7 gives -2.
		if ( o instanceof Double || o instanceof Float ) return Long.valueOf( (long)( (Number)o ).doubleValue() );
		if ( o instanceof Number ) return Long.valueOf( ( (Number)o ).longValue() );
		if ( o instanceof Character ) return Long.valueOf( ( (Character)o ).charValue() );
		return o;
	}

	private static Object toDouble ( Object o ) {
		if ( o instanceof Number ) return Double.valueOf( ( (Number)o ).doubleValue() );
		return o;
	}

}
