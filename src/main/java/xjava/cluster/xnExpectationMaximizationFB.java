package xjava.cluster;

import java.io.PrintStream;

import xjava.utilities.xBigArrFloat2;
import xjava.utilities.xBigArrInt;
import xjava.utilities.xBigArrLong;

/**
 * Expectation-maximization clustering of big-array data, xBigArrFloat2 rows [vector][component]:
 * a mixture of nn Gaussians with diagonal covariances is fitted to the data, which is first
 * normalised to [0, doNorm] per component. The means start at the given centres, or at the
 * result of k-means (xBenchmarkedKMeansFB) with at most kMeansMaxIter iterations (only its
 * k-means++ start centres if kMeansMaxIter <= 0). It iterates until the log-likelihood changes
 * by less than maxErr (relative) or for maxiter steps; each vector then goes to the component of
 * highest probability. This class is the core of all EM variants.
 */
public class xnExpectationMaximizationFB {

	public static PrintStream ps = System.out;

	public xBigArrInt clind;		// cluster index of each vector
	/**
	 * volatile so that another thread can follow the progress while cluster() runs.
	 */
	public volatile int iter;		// iterations done
	public int maxiter;

	private final xClusterData data;	// normalised view of the data
	private final int nn;
	private final float[][] initCenters;
	private final int kMeansMaxIter;
	private final long randomSeed;
	private final float maxErr;
	private final int doLog;			// log every doLog iterations
	private final int logLevel;			// > 0: log

	public xnExpectationMaximizationFB(xBigArrFloat2 vals, int nn, float doNorm,
			float[][] initCenters, int kMeansMaxIter, long randomSeed, int maxiter, float maxErr,
			int doLog, int logLevel) {
		this(xClusterData.of(vals), nn, doNorm, initCenters, kMeansMaxIter, randomSeed, maxiter,
				maxErr, doLog, logLevel);
	}

	xnExpectationMaximizationFB(final xClusterData raw, int nn, float doNorm,
			float[][] initCenters, int kMeansMaxIter, long randomSeed, int maxiter, float maxErr,
			int doLog, int logLevel) {
		final double[] min = new double[raw.dim];
		final double[] scale = new double[raw.dim];
		for (int c = 0; c < raw.dim; c++) {
			double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
			for (long i = 0; i < raw.n; i++) {
				lo = Math.min(lo, raw.get(i, c));
				hi = Math.max(hi, raw.get(i, c));
			}
			min[c] = lo;
			// A constant component gets scale 0 and maps to 0. For example, values 2..6 with
			// doNorm 1 give scale 0.25, so 4 maps to 0.5.
			scale[c] = hi > lo ? doNorm / (hi - lo) : 0;
		}
		// The normalised values are computed on each get and not stored, so raw must stay
		// unchanged while this object is used.
		this.data = new xClusterData(raw.n, raw.dim) {
			float get(long i, int c) { return (float) ((raw.get(i, c) - min[c]) * scale[c]); }
		};
		if (initCenters != null) {
			// The centres are copied, so the caller's arrays are not rescaled in place.
			initCenters = initCenters.clone();
			for (int j = 0; j < initCenters.length; j++) {
				initCenters[j] = initCenters[j].clone();
				for (int c = 0; c < raw.dim; c++)
					initCenters[j][c] = (float) ((initCenters[j][c] - min[c]) * scale[c]);
			}
		}
		this.nn = nn;
		this.initCenters = initCenters;
		this.kMeansMaxIter = kMeansMaxIter;
		this.randomSeed = randomSeed;
		this.maxiter = maxiter;
		this.maxErr = maxErr;
		this.doLog = doLog;
		this.logLevel = logLevel;
	}

	public void cluster() {
		int dim = data.dim;
		long n = data.n;
		double[][] mu;
		if (initCenters != null) {
			mu = new double[initCenters.length][dim];
			for (int j = 0; j < mu.length; j++)
				for (int c = 0; c < dim; c++)
					mu[j][c] = initCenters[j][c];
		} else {
			// A negative kMeansMaxIter is treated as 0.
			xBenchmarkedKMeansFB km = new xBenchmarkedKMeansFB(data, nn, Math.max(kMeansMaxIter, 0),
					randomSeed);
			km.run();
			mu = km.centers;
		}
		// k follows the given centres, so it can differ from nn when initCenters is set.
		int k = mu.length;
		// start: equal weights, the variance of all data in each component
		double[] w = new double[k];
		double[][] var = new double[k][dim];
		// This floor on the variance keeps the log and the division in responsibilities finite on
		// constant components.
		double floor = 1e-6;
		for (int c = 0; c < dim; c++) {
			double s = 0, s2 = 0;
			for (long i = 0; i < n; i++) {
				s += data.get(i, c);
				s2 += data.get(i, c) * data.get(i, c);
			}
			// n must be > 0. The floor also catches small negative results from rounding.
			double v = Math.max(s2 / n - (s / n) * (s / n), floor);
			for (int j = 0; j < k; j++)
				var[j][c] = v;
		}
		java.util.Arrays.fill(w, 1.0 / k);
		double[] p = new double[k];
		double llOld = Double.NaN;
		// iter is raised at the end of the body rather than in the header, so it also counts the
		// step that breaks the loop.
		for (iter = 0; iter < maxiter; ) {
			double[] sw = new double[k];
			double[][] sx = new double[k][dim];
			double[][] sxx = new double[k][dim];
			double ll = 0;
			for (long i = 0; i < n; i++) {
				ll += responsibilities(i, w, mu, var, p);
				for (int j = 0; j < k; j++) {
					sw[j] += p[j];
					for (int c = 0; c < dim; c++) {
						double x = data.get(i, c);
						sx[j][c] += p[j] * x;
						sxx[j][c] += p[j] * x * x;
					}
				}
			}
			// an empty component keeps its parameters
			for (int j = 0; j < k; j++)
				if (sw[j] > 0) {
					w[j] = sw[j] / n;
					for (int c = 0; c < dim; c++) {
						mu[j][c] = sx[j][c] / sw[j];
						var[j][c] = Math.max(sxx[j][c] / sw[j] - mu[j][c] * mu[j][c], floor);
					}
				}
			iter++;
			if (logLevel > 0 && doLog > 0 && iter % doLog == 0)
				ps.println("iteration " + iter + ": log-likelihood = " + ll);
			// llOld is NaN on the first step, so the test fails and at least two steps run when
			// maxiter allows. For example, ll -1000 with maxErr 1e-4 stops once the change is at
			// most 0.1.
			if (Math.abs(ll - llOld) <= maxErr * Math.abs(ll)) break;
			llOld = ll;
		}
		clind = new xBigArrInt(n);
		for (long i = 0; i < n; i++) {
			// The final labels use the parameters after the last update.
			responsibilities(i, w, mu, var, p);
			int best = 0;
			for (int j = 1; j < k; j++)
				if (p[j] > p[best]) best = j;
			clind.set(i, best);
		}
		if (logLevel > 0)
			ps.println("EM done after " + iter + " iterations");
	}

	// the probabilities p[j] of vector i for each component; returns the log of its likelihood
	private double responsibilities(long i, double[] w, double[][] mu, double[][] var, double[] p) {
		double mx = -Double.MAX_VALUE;
		for (int j = 0; j < p.length; j++) {
			double lp = Math.log(w[j]);
			for (int c = 0; c < data.dim; c++) {
				double d = data.get(i, c) - mu[j][c];
				// Log density of a Gaussian with a diagonal covariance, one term per component.
				lp -= 0.5 * (Math.log(2 * Math.PI * var[j][c]) + d * d / var[j][c]);
			}
			p[j] = lp;
			mx = Math.max(mx, lp);
		}
		double s = 0;
		for (int j = 0; j < p.length; j++)
			s += p[j] = Math.exp(p[j] - mx);
		for (int j = 0; j < p.length; j++)
			p[j] /= s;
		// log(sum_j exp(lp_j)), computed without leaving the double range.
		return mx + Math.log(s);
	}

	public static xBigArrLong[] clind2clustind(xBigArrInt clind) {
		return xnKmeans.clind2clustind(clind);
	}
}
