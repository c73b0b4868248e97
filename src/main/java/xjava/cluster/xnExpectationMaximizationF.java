/*
 * Runs the big-array EM core, then copies its xBigArrInt labels into the int[] field clind, which
 * hides the inherited big-array field of the same name; callers read it only after cluster.
 */
package xjava.cluster;

/**
 * Expectation-maximization clustering (see xnExpectationMaximizationFB) of float[][] data
 * [vector][component]; clind holds the result as int[].
 */
public class xnExpectationMaximizationF extends xnExpectationMaximizationFB {

	public int[] clind;		// cluster index of each vector

	public xnExpectationMaximizationF(float[][] vals, int nn, float doNorm, float[][] initCenters,
			int kMeansMaxIter, long randomSeed, int maxiter, float maxErr, int doLog, int logLevel) {
		this(xClusterData.of(vals, false), nn, doNorm, initCenters, kMeansMaxIter, randomSeed,
				maxiter, maxErr, doLog, logLevel);
	}

	xnExpectationMaximizationF(xClusterData vals, int nn, float doNorm, float[][] initCenters,
			int kMeansMaxIter, long randomSeed, int maxiter, float maxErr, int doLog, int logLevel) {
		super(vals, nn, doNorm, initCenters, kMeansMaxIter, randomSeed, maxiter, maxErr, doLog,
				logLevel);
	}

	public void cluster() {
		super.cluster();
		// The copy is needed because super.clind is the inherited big-array result; without it the
		// int[] clind stays null.
		clind = super.clind.get();
	}

	public static int[][] clind2clustind(int[] clind) {
		return xKmeansF.clind2clustind(clind);
	}
}
