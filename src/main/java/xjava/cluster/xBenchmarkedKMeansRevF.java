package xjava.cluster;

/**
 * K-means clustering (see xBenchmarkedKMeansFB) of float[][] data [component][vector].
 */
public class xBenchmarkedKMeansRevF extends xBenchmarkedKMeansF {

	public xBenchmarkedKMeansRevF(float[][] data, int k, int maxIter, long seed) {
		// The reversed layout is data[component][vector], so n is data[0].length.
		super(xClusterData.of(data, true), k, maxIter, seed);
	}
}
