package xjava.cluster;

/**
 * K-means parallel (xnKmeans) on float[][] data [component][vector].
 */
public class xKmeansRevF extends xnKmeans {

	// returns {int[] clind, double[][] mues, Integer iter}, see xnKmeans.cluster
	public static Object[] cluster(float[][] vals, int nn, float[][] mues, long randomSeed,
			int maxiter, int doLog, int anzThr) {
		// true: vals is [component][vector]. The labels come back as int[].
		return xKmeansF.cluster(xClusterData.of(vals, true), nn, mues, randomSeed, maxiter, doLog,
				anzThr);
	}
}
