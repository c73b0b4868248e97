package xjava.utilities;

/**
 * A double matrix of long rows by int cols, held in chunks of rows, for data above 2^31
 * elements. arr[chunk][row in chunk][col] is public, so a chunk can be handed on as a
 * double[][] of rows.
 */
public class xBigArrDouble2 {

	/**
	 * 2^24 rows per chunk; for example row 2^24 + 3 is chunk 1, row 3.
	 */
	static final int SHIFT = 24;
	static final int CHUNK = 1 << SHIFT;
	static final long MASK = CHUNK - 1;

	/** number of rows */
	public long length;
	/** the chunks of rows */
	public double[][][] arr;

	/** rows without content; each is given later by set(row, double[]) */
	public xBigArrDouble2(long rows) {
		length = rows;
		int n = (int)((rows + CHUNK - 1) >> SHIFT);
		arr = new double[n][][];
		for (int k=0; k<n; k++)
			arr[k] = new double[(int)Math.min(CHUNK, rows - ((long)k << SHIFT))][];
	}

	public xBigArrDouble2(long rows, int cols) {
		this(rows);
		for (int k=0; k<arr.length; k++)
			for (int j=0; j<arr[k].length; j++)
				arr[k][j] = new double[cols];
	}

	/** the row itself (not a copy) */
	public double[] get(long row) {
		return arr[(int)(row >> SHIFT)][(int)(row & MASK)];
	}

	public double get(long row, int col) {
		return arr[(int)(row >> SHIFT)][(int)(row & MASK)][col];
	}

	public void set(long row, int col, double v) {
		arr[(int)(row >> SHIFT)][(int)(row & MASK)][col] = v;
	}

	public void set(long row, double[] v) {
		// Stores the array itself; its length need not equal that of the other rows.
		arr[(int)(row >> SHIFT)][(int)(row & MASK)] = v;
	}
}
