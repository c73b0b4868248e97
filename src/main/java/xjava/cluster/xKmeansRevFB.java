package xjava.cluster;

import xjava.utilities.xBigArrFloat;

/**
 * K-means parallel (xnKmeans) on big-array data given as one xBigArrFloat per component.
 */
public class xKmeansRevFB extends xnKmeans {

	// returns {xBigArrInt clind, double[][] mues, Integer iter}, see xnKmeans.cluster
	public static Object[] cluster(xBigArrFloat[] vals, int nn, float[][] mues, long randomSeed,
			int maxiter, int doLog, int anzThr) {
		// Unlike the float[][] variants, clind stays an xBigArrInt here.
		return cluster(xClusterData.of(vals).toDouble2(), nn, float2double(mues), randomSeed,
				maxiter, doLog, anzThr);
	}
}
