package xjava.utilities;

import ij.IJ;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * PrintStream for the library classes' ps field: the text printed piecewise is gathered into
 * lines, each whole line goes to the ImageJ Log as prefix+line, and getStr() gives the current
 * line, or the last one while the current is still empty (for the status bar).
 */
public class xIJprintln extends PrintStream {

	private final LineBuffer buf;


	public xIJprintln ( String prefix ) {
		this( new LineBuffer( prefix ) );
	}

	private xIJprintln ( LineBuffer b ) {
		// Autoflush is on, so each println reaches the buffer at once.
		super( b, true );
		buf = b;
	}


	public String getStr () {
		// Pushes text already printed into the buffer before it is read.
		flush();
		return buf.getStr();
	}


	private static class LineBuffer extends OutputStream {
		private final String prefix;
		/**
		 * Bytes are gathered and decoded per whole line, so a character written as several bytes
		 * is not split.
		 */
		private final ByteArrayOutputStream line = new ByteArrayOutputStream();
		private String last = "";

		LineBuffer ( String prefix ) { this.prefix = prefix; }

		public synchronized void write ( int b ) {
			if ( b == '\n' ) {
				String s = line.toString();
				// A line ended by \r\n is logged without the \r.
				if ( s.endsWith( "\r" ) ) s = s.substring( 0, s.length() - 1 );
				line.reset();
				last = prefix + s;
				IJ.log( last );
			} else {
				line.write( b );
			}
		}

		synchronized String getStr () {
			// An unfinished line wins. Otherwise this is the last logged line, or "" before any.
			return line.size() > 0 ? prefix + line.toString() : last;
		}
	}

}
