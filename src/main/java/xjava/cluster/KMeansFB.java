package xjava.cluster;

/**
 * K-means clustering of big-array data (more than 2^31 values): run() clusters, getClusters()
 * gives the clusters found.
 */
public interface KMeansFB {

	void run();

	/**
	 * xBenchmarkedKMeansFB returns null until run() has been called.
	 */
	ClusterFB[] getClusters();
}
