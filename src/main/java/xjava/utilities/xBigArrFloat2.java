package xjava.utilities;

/**
 * A float matrix of long rows by int cols, held in chunks of rows, for data above 2^31
 * elements.
 */
public class xBigArrFloat2 {

	/**
	 * Chunks hold 2^24 rows, and each row is its own float array of cols values.
	 */
	static final int SHIFT = 24;
	static final int CHUNK = 1 << SHIFT;
	static final long MASK = CHUNK - 1;

	/** number of rows */
	public long length;
	float[][][] arr;

	public xBigArrFloat2(long rows, int cols) {
		length = rows;
		// The chunk count rounds up: 2^24 + 1 rows give 2 chunks, the last holding one row.
		int n = (int)((rows + CHUNK - 1) >> SHIFT);
		arr = new float[n][][];
		for (int k=0; k<n; k++)
			arr[k] = new float[(int)Math.min(CHUNK, rows - ((long)k << SHIFT))][cols];
	}

	/** the row itself (not a copy) */
	public float[] get(long row) {
		// Writes into the returned array change the matrix.
		return arr[(int)(row >> SHIFT)][(int)(row & MASK)];
	}

	public float get(long row, int col) {
		return arr[(int)(row >> SHIFT)][(int)(row & MASK)][col];
	}

	public void set(long row, int col, float v) {
		arr[(int)(row >> SHIFT)][(int)(row & MASK)][col] = v;
	}
}
