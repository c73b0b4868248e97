/*
 * Adapts the long-indexed k-means core to float[][] data: each call is passed on to it, and
 * getClusters narrows each cluster's long member indices to int.
 */
package xjava.cluster;

/**
 * K-means clustering (see xBenchmarkedKMeansFB) of float[][] data [vector][component].
 */
public class xBenchmarkedKMeansF implements KMeansF {

	private final xBenchmarkedKMeansFB km;

	public xBenchmarkedKMeansF(float[][] data, int k, int maxIter, long seed) {
		this(xClusterData.of(data, false), k, maxIter, seed);
	}

	/**
	 * Package-private so a subclass can pass the same array viewed as [component][vector].
	 */
	xBenchmarkedKMeansF(xClusterData data, int k, int maxIter, long seed) {
		km = new xBenchmarkedKMeansFB(data, k, maxIter, seed);
	}

	public void run() {
		km.run();
	}

	public ClusterF[] getClusters() {
		ClusterFB[] cb = km.getClusters();
		// The core returns null until run() has set the labels.
		if (cb == null) return null;
		ClusterF[] cf = new ClusterF[cb.length];
		for (int j = 0; j < cb.length; j++)
			cf[j] = new ClusterF(xClusterData.toInt(cb[j].getMemberIndexes()));
		return cf;
	}

	public int getIter() {
		return km.getIter();
	}

	public long getMoves() {
		return km.getMoves();
	}
}
