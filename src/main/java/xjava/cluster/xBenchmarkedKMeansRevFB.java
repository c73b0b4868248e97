package xjava.cluster;

import xjava.utilities.xBigArrFloat;

/**
 * K-means clustering (see xBenchmarkedKMeansFB) of big-array data given as one xBigArrFloat per
 * component ([component][vector]).
 */
public class xBenchmarkedKMeansRevFB extends xBenchmarkedKMeansFB {

	public xBenchmarkedKMeansRevFB(xBigArrFloat[] data, int k, int maxIter, long seed) {
		// One big array per component; n is taken from the first component.
		super(xClusterData.of(data), k, maxIter, seed);
	}
}
