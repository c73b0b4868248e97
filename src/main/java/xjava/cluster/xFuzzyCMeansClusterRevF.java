package xjava.cluster;

/**
 * Fuzzy C-means clustering (see xFuzzyCMeansClusteringFB) of float[][] data [component][vector].
 */
public class xFuzzyCMeansClusterRevF extends xFuzzyCMeansClusteringF {

	public xFuzzyCMeansClusterRevF(float[][] data, int k, int maxIter, double fuzziness,
			double epsilon) {
		// true: data is [component][vector] and is read transposed.
		super(xClusterData.of(data, true), k, maxIter, fuzziness, epsilon);
	}
}
