package xjava.utilities;

/**
 * A boolean array indexed by long, held in chunks of int-indexed arrays, for data above 2^31
 * elements.
 */
public class xBigArrBoolean {

	/**
	 * 2^30 elements per chunk; for example i = 2^30 + 5 is chunk 1, offset 5.
	 */
	static final int SHIFT = 30;
	static final int CHUNK = 1 << SHIFT;
	static final long MASK = CHUNK - 1;

	/** number of elements */
	public long length;
	boolean[][] arr;

	public xBigArrBoolean(long length) {
		this.length = length;
		// The number of chunks rounds up; a length of 0 gives no chunks.
		int n = (int)((length + CHUNK - 1) >> SHIFT);
		arr = new boolean[n][];
		for (int k=0; k<n; k++)
			arr[k] = new boolean[(int)Math.min(CHUNK, length - ((long)k << SHIFT))];
	}

	public boolean get(long i) {
		return arr[(int)(i >> SHIFT)][(int)(i & MASK)];
	}

	public void set(long i, boolean v) {
		arr[(int)(i >> SHIFT)][(int)(i & MASK)] = v;
	}

	public void fill(boolean v) {
		for (int k=0; k<arr.length; k++)
			java.util.Arrays.fill(arr[k], v);
	}
}
