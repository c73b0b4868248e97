package xjava.utilities;

/**
 * A float array indexed by long, held in chunks of int-indexed arrays, for data above 2^31
 * elements.
 */
public class xBigArrFloat {

	/**
	 * Chunks hold 2^30 elements. Index i is chunk i >> 30 at position i & MASK, so i = 2^30 + 5 is
	 * chunk 1, position 5.
	 */
	static final int SHIFT = 30;
	static final int CHUNK = 1 << SHIFT;
	static final long MASK = CHUNK - 1;

	/** number of elements */
	public long length;
	float[][] arr;

	public xBigArrFloat(long length) {
		this.length = length;
		// The chunk count rounds up: 2^30 + 1 elements give 2 chunks, the last holding one
		// element. Length 0 gives no chunks.
		int n = (int)((length + CHUNK - 1) >> SHIFT);
		arr = new float[n][];
		for (int k=0; k<n; k++)
			arr[k] = new float[(int)Math.min(CHUNK, length - ((long)k << SHIFT))];
	}

	public float get(long i) {
		return arr[(int)(i >> SHIFT)][(int)(i & MASK)];
	}

	/** copy of len elements from start on */
	public float[] get(long start, int len) {
		float[] res = new float[len];
		for (int j=0; j<len; j++)
			res[j] = get(start + j);
		return res;
	}

	public void set(long i, float v) {
		arr[(int)(i >> SHIFT)][(int)(i & MASK)] = v;
	}

	public double mean() {
		double sum = 0;
		for (int k=0; k<arr.length; k++)
			for (int j=0; j<arr[k].length; j++)
				sum += arr[k][j];
		// With length 0 this is 0/0, which is NaN.
		return sum / length;
	}

	/** {mean, standard deviation (n-1)} */
	public double[] meanStdDev() {
		double mean = mean();
		double sum2 = 0;
		for (int k=0; k<arr.length; k++)
			for (int j=0; j<arr[k].length; j++)
				sum2 += (arr[k][j] - mean) * (arr[k][j] - mean);
		// One element or none gives a deviation of 0.
		double std = length > 1 ? Math.sqrt(sum2 / (length - 1)) : 0;
		return new double[] { mean, std };
	}
}
