package xjava.utilities;

/**
 * A long array indexed by long, held in chunks of int-indexed arrays, for data above 2^31
 * elements.
 */
public class xBigArrLong {

	static final int SHIFT = 30;
	static final int CHUNK = 1 << SHIFT;
	static final long MASK = CHUNK - 1;

	/** number of elements */
	public long length;
	long[][] arr;

	public xBigArrLong(long length) {
		this.length = length;
		// The chunk count rounds up: 2^30 + 1 elements give 2 chunks, the last holding one
		// element.
		int n = (int)((length + CHUNK - 1) >> SHIFT);
		arr = new long[n][];
		for (int k=0; k<n; k++)
			arr[k] = new long[(int)Math.min(CHUNK, length - ((long)k << SHIFT))];
	}

	public long get(long i) {
		// Index i is element i & MASK of chunk i >> 30.
		return arr[(int)(i >> SHIFT)][(int)(i & MASK)];
	}

	public void set(long i, long v) {
		arr[(int)(i >> SHIFT)][(int)(i & MASK)] = v;
	}
}
