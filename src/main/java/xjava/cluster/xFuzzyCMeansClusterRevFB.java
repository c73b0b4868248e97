package xjava.cluster;

import xjava.utilities.xBigArrFloat;

/**
 * Fuzzy C-means clustering (see xFuzzyCMeansClusteringFB) of big-array data given as one
 * xBigArrFloat per component.
 */
public class xFuzzyCMeansClusterRevFB extends xFuzzyCMeansClusteringFB {

	public xFuzzyCMeansClusterRevFB(xBigArrFloat[] data, int k, int maxIter, double fuzziness,
			double epsilon) {
		// Each xBigArrFloat holds one component of all vectors.
		super(xClusterData.of(data), k, maxIter, fuzziness, epsilon);
	}
}
