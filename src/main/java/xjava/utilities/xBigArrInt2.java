package xjava.utilities;

/**
 * An int matrix of long rows by int cols, held in chunks of rows, for data above 2^31
 * elements.
 */
public class xBigArrInt2 {

	static final int SHIFT = 24;
	static final int CHUNK = 1 << SHIFT;
	static final long MASK = CHUNK - 1;

	/** number of rows */
	public long length;
	int[][][] arr;

	public xBigArrInt2(long rows, int cols) {
		length = rows;
		// The chunk count rounds up. Each chunk holds up to 2^24 rows of cols ints.
		int n = (int)((rows + CHUNK - 1) >> SHIFT);
		arr = new int[n][][];
		for (int k=0; k<n; k++)
			arr[k] = new int[(int)Math.min(CHUNK, rows - ((long)k << SHIFT))][cols];
	}

	public int get(long row, int col) {
		// Row 2^24 + 3 is row 3 of chunk 1.
		return arr[(int)(row >> SHIFT)][(int)(row & MASK)][col];
	}

	public void set(long row, int col, int v) {
		arr[(int)(row >> SHIFT)][(int)(row & MASK)][col] = v;
	}
}
