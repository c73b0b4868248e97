package xjava.cluster;

import xjava.utilities.xBigArrFloat;

/**
 * Expectation-maximization clustering (see xnExpectationMaximizationFB) of big-array data given
 * as one xBigArrFloat per component.
 */
public class xnExpectationMaximizatRevFB extends xnExpectationMaximizationFB {

	public xnExpectationMaximizatRevFB(xBigArrFloat[] vals, int nn, float doNorm,
			float[][] initCenters, int kMeansMaxIter, long randomSeed, int maxiter, float maxErr,
			int doLog, int logLevel) {
		// Each xBigArrFloat holds one component of all vectors. Everything else is done in
		// xnExpectationMaximizationFB.
		super(xClusterData.of(vals), nn, doNorm, initCenters, kMeansMaxIter, randomSeed, maxiter,
				maxErr, doLog, logLevel);
	}
}
