package xjava.utilities;

/**
 * An int array indexed by long, held in chunks of int-indexed arrays, for data above 2^31
 * elements.
 */
public class xBigArrInt {

	/**
	 * Index i is element i & MASK of chunk i >> 30.
	 */
	static final int SHIFT = 30;
	static final int CHUNK = 1 << SHIFT;
	static final long MASK = CHUNK - 1;

	/** number of elements */
	public long length;
	int[][] arr;

	public xBigArrInt(long length) {
		this.length = length;
		int n = (int)((length + CHUNK - 1) >> SHIFT);
		arr = new int[n][];
		for (int k=0; k<n; k++)
			arr[k] = new int[(int)Math.min(CHUNK, length - ((long)k << SHIFT))];
	}

	/** wraps the given data (one chunk) */
	public xBigArrInt(int[] data) {
		length = data.length;
		// data becomes the only chunk without a copy, so set writes into the caller's array.
		arr = new int[][] { data };
	}

	public int get(long i) {
		return arr[(int)(i >> SHIFT)][(int)(i & MASK)];
	}

	/** the whole content as one int array (below 2^31 elements only) */
	public int[] get() {
		// The int cast needs length below 2^31. The result is a copy.
		return get(0, (int)length);
	}

	/** copy of len elements from start on */
	public int[] get(long start, int len) {
		// Elements are fetched one by one, so a range may span two chunks.
		int[] res = new int[len];
		for (int j=0; j<len; j++)
			res[j] = get(start + j);
		return res;
	}

	public void set(long i, int v) {
		arr[(int)(i >> SHIFT)][(int)(i & MASK)] = v;
	}
}
