package xjava.file;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Directory creation and a line-wise text file writer. Errors are reported on ps, not thrown.
 */
public class xFile {

	public static PrintStream ps = System.out;

	private PrintWriter out;

	/** creates the directory and its missing parents; nothing happens when it exists */
	public static void mkdir(String dir) {
		// The result of mkdirs is ignored, so a failure goes unreported.
		new File(dir).mkdirs();
	}

	/** opens path as a new file for writing (mode "W", the only mode) */
	public void open(String mode, String path) {
		try {
			// The mode is not checked, and an existing file is truncated.
			out = new PrintWriter(new FileWriter(path));
		} catch (IOException e) {
			ps.println("xFile: cannot open " + path + ": " + e.getMessage());
			// After a failed open, write and close do nothing.
			out = null;
		}
	}

	/** writes the line and a newline */
	public void write(String line) {
		if (out != null) out.println(line);
	}

	public void close() {
		if (out != null) out.close();
		// Cleared so that a second close is a no-op.
		out = null;
	}
}
