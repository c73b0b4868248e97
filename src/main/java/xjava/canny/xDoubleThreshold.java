package xjava.canny;

/**
 * Double thresholding of a gradient volume for the hysteresis step of the Canny edge detector.
 * The thresholds are relative: a gradient is kept in the low (high) volume where it reaches
 * tlow (thigh) times the largest gradient, all other values become 0.
 *
 * @see xConnectRegion3D
 */
public class xDoubleThreshold {
	private double[] low;
	private double[] high;

	/** Thresholds grad at tlow*max(grad) and thigh*max(grad). */
	public xDoubleThreshold(double[] grad, double tlow, double thigh) {
		// The maximum starts at 0. If no gradient is positive, both thresholds are 0 and every
		// value of 0 or more passes.
		double max = max(grad, 0);
		low = cut(grad, tlow*max);
		high = cut(grad, thigh*max);
	}

	/** Gradients reaching the low threshold, 0 elsewhere. */
	public double[] getLow() {
		return low;
	}

	/** Gradients reaching the high threshold, 0 elsewhere. */
	public double[] getHigh() {
		return high;
	}

	// largest value of g, at least m
	static double max(double[] g, double m) {
		for (int i=0; i<g.length; i++) if (g[i] > m) m = g[i];
		return m;
	}

	// copy of g where g >= t, 0 elsewhere
	static double[] cut(double[] g, double t) {
		double[] r = new double[g.length];
		// >= keeps a value equal to the threshold. With tlow 0.1 and a maximum of 50, gradients
		// from 5 upward stay.
		for (int i=0; i<g.length; i++) if (g[i] >= t) r[i] = g[i];
		return r;
	}
}
