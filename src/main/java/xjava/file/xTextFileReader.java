package xjava.file;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;

/**
 * Readers of plain text data files. In all of them, blank lines and lines starting with '#' are
 * skipped.
 * <p>
 * Number lists (readDataD, readDataI): one number per line.
 * <p>
 * Masks (readMask, nreadMask), in x-y-z order: the first data line holds the sizes "mx my mz";
 * then follow mz slices of my lines each, a line holding the mx voxels of one row as the
 * characters '0' (outside) and '1' (inside; any other non-blank character counts as inside too).
 * Blanks within a line are ignored, e.g. a 3x2x1 mask:
 * <pre>
 * 3 2 1
 * 010
 * 111
 * </pre>
 */
public class xTextFileReader {

	/**
	 * A line that is not a number throws NumberFormatException.
	 */
	public static double[] readDataD(String path) throws IOException {
		ArrayList<String> lines = readLines(path);
		double[] res = new double[lines.size()];
		for (int i=0; i<res.length; i++)
			res[i] = Double.parseDouble(lines.get(i));
		return res;
	}

	/**
	 * Decimal values such as "3.0" throw NumberFormatException.
	 */
	public static int[] readDataI(String path) throws IOException {
		ArrayList<String> lines = readLines(path);
		int[] res = new int[lines.size()];
		for (int i=0; i<res.length; i++)
			res[i] = Integer.parseInt(lines.get(i));
		return res;
	}

	/** {Integer mx, Integer my, Integer mz, boolean[] mask[x + y*mx + z*mx*my]} */
	public static Object[] readMask(String path) {
		Object[] o = nreadMask(path);
		boolean[][] m = (boolean[][])o[3];
		// With mz = 0 the mask is empty.
		int mxy = m.length > 0 ? m[0].length : 0;
		boolean[] mask = new boolean[m.length * mxy];
		for (int z=0; z<m.length; z++)
			System.arraycopy(m[z], 0, mask, z * mxy, mxy);
		return new Object[] { o[0], o[1], o[2], mask };
	}

	/** {Integer mx, Integer my, Integer mz, boolean[][] mask[z][x + y*mx]} */
	public static Object[] nreadMask(String path) {
		ArrayList<String> lines;
		try {
			lines = readLines(path);
		} catch (IOException e) {
			// Wrapped unchecked because this method declares no exceptions.
			throw new UncheckedIOException(e);
		}
		// Extra fields are ignored; fewer than three throw ArrayIndexOutOfBoundsException.
		String[] dim = lines.get(0).split("\\s+");
		int mx = Integer.parseInt(dim[0]), my = Integer.parseInt(dim[1]), mz = Integer.parseInt(dim[2]);
		boolean[][] mask = new boolean[mz][mx * my];
		for (int z=0; z<mz; z++)
			for (int y=0; y<my; y++) {
				// Rows are counted after skipped lines, so comments may sit between rows. Missing
				// rows, or a row shorter than mx once blanks are removed, throw index exceptions;
				// extra characters are ignored.
				String row = lines.get(1 + y + z * my).replaceAll("\\s", "");
				for (int x=0; x<mx; x++)
					mask[z][x + y * mx] = row.charAt(x) != '0';
			}
		return new Object[] { mx, my, mz, mask };
	}

	// the trimmed lines that are neither blank nor comments
	private static ArrayList<String> readLines(String path) throws IOException {
		ArrayList<String> lines = new ArrayList<String>();
		try (BufferedReader br = new BufferedReader(new FileReader(path))) {
			for (String s = br.readLine(); s != null; s = br.readLine()) {
				s = s.trim();
				// Only lines that start with '#' are skipped; a trailing "# note" after data stays
				// in the line.
				if (s.length() > 0 && !s.startsWith("#")) lines.add(s);
			}
		}
		return lines;
	}
}
