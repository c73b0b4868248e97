package xjava.cluster;

/**
 * Expectation-maximization clustering (see xnExpectationMaximizationFB) of float[][] data
 * [component][vector]; clind holds the result as int[].
 */
public class xnExpectationMaximizatRevF extends xnExpectationMaximizationF {

	public xnExpectationMaximizatRevF(float[][] vals, int nn, float doNorm, float[][] initCenters,
			int kMeansMaxIter, long randomSeed, int maxiter, float maxErr, int doLog, int logLevel) {
		// true: vals is [component][vector]. The normalising and the clustering are done in
		// xnExpectationMaximizationFB.
		super(xClusterData.of(vals, true), nn, doNorm, initCenters, kMeansMaxIter, randomSeed,
				maxiter, maxErr, doLog, logLevel);
	}
}
