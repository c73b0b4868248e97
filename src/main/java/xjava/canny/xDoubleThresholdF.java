package xjava.canny;

/**
 * Float twin of {@link xDoubleThreshold}: keeps the gradients reaching tlow (thigh) times the
 * largest gradient, all other values become 0.
 */
public class xDoubleThresholdF {
	private float[] low;
	private float[] high;

	/** Thresholds grad at tlow*max(grad) and thigh*max(grad). */
	public xDoubleThresholdF(float[] grad, double tlow, double thigh) {
		// The maximum starts at 0, as in the double version.
		float max = 0;
		for (int i=0; i<grad.length; i++) if (grad[i] > max) max = grad[i];
		// The threshold is formed in double, and each float is widened for the comparison.
		low = cut(grad, tlow*max);
		high = cut(grad, thigh*max);
	}

	/** Gradients reaching the low threshold, 0 elsewhere. */
	public float[] getLow() {
		return low;
	}

	/** Gradients reaching the high threshold, 0 elsewhere. */
	public float[] getHigh() {
		return high;
	}

	// copy of g where g >= t, 0 elsewhere
	private static float[] cut(float[] g, double t) {
		float[] r = new float[g.length];
		// >= keeps a value equal to the threshold.
		for (int i=0; i<g.length; i++) if (g[i] >= t) r[i] = g[i];
		return r;
	}
}
