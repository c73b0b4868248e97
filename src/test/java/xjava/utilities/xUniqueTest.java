/*
 * Runs xUnique main with no arguments while standard output is captured, then splits the output
 * into lines with \R. The first seven lines must be 1 to 64 in order, and the eighth must be
 * empty.
 */
package xjava.utilities;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class xUniqueTest {

	@Test
	public void mainPrintsTheSortedUniqueValues() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut( new PrintStream( buf, true ) );
		try {
			xUnique.main( new String[0] );
		} finally {
			System.setOut( out );
		}
		String[] lines = buf.toString().split( "\\R" );
		// Joining the seven lines and adding a space compares them in one string against the
		// expected list.
		assertEquals( "1 2 4 8 16 32 64 ", String.join( " ", java.util.Arrays.copyOf( lines, 7 ) ) + " " );
		assertEquals( "", lines[7] );
	}
}
