package xjava.cluster;

/**
 * K-means clustering of float[][] data: run() clusters, getClusters() gives the clusters found.
 */
public interface KMeansF {

	void run();

	/**
	 * xBenchmarkedKMeansF returns null until run() has been called.
	 */
	ClusterF[] getClusters();
}
