/*
 * Formats a signed millisecond duration as text and leaves out leading units that are zero.
 */
package xjava.utilities;

public class xTimer {

	// formats a duration in milliseconds as days, hours, minutes and seconds
	public static String calcDHMS ( long millis ) {
		String sign = millis < 0 ? "-" : "";
		long m = Math.abs( millis );
		long d = m / 86400000L;
		long h = ( m / 3600000L ) % 24;
		long mi = ( m / 60000L ) % 60;
		long s = ( m / 1000L ) % 60;
		long ms = m % 1000L;
		StringBuilder sb = new StringBuilder( sign );
		// For 3723004 ms this gives h=1, mi=2, s=3, ms=4, so "1h 2m 3.004s". Once a larger unit is
		// shown, the smaller units are shown even when they are zero.
		if ( d > 0 ) sb.append( d ).append( "d " );
		if ( d > 0 || h > 0 ) sb.append( h ).append( "h " );
		if ( d > 0 || h > 0 || mi > 0 ) sb.append( mi ).append( "m " );
		sb.append( s ).append( '.' ).append( String.format( "%03d", ms ) ).append( 's' );
		return sb.toString();
	}

}
