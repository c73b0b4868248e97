/*
 * Fuzzy C-means for float[][] data, passing every call to one xFuzzyCMeansClusteringFB core and
 * converting its big-array results into int[][] member lists and float[] memberships. The seed
 * must be set before run, and the result getters use the centres that run leaves.
 */
package xjava.cluster;

import xjava.utilities.xBigArrFloat;

/**
 * Fuzzy C-means clustering (see xFuzzyCMeansClusteringFB) of float[][] data [vector][component].
 */
public class xFuzzyCMeansClusteringF {

	private final xFuzzyCMeansClusteringFB fcm;

	public xFuzzyCMeansClusteringF(float[][] data, int k, int maxIter, double fuzziness,
			double epsilon) {
		this(xClusterData.of(data, false), k, maxIter, fuzziness, epsilon);
	}

	/**
	 * Package-level entry so that subclasses can hand in the data in another layout, such as a
	 * transposed view.
	 */
	xFuzzyCMeansClusteringF(xClusterData data, int k, int maxIter, double fuzziness,
			double epsilon) {
		fcm = new xFuzzyCMeansClusteringFB(data, k, maxIter, fuzziness, epsilon);
	}

	public void setRandomSeed(long seed) {
		fcm.setRandomSeed(seed);
	}

	public void run() {
		fcm.run();
	}

	public int[][] getAllMemberIndices(int rank) {
		return xClusterData.toInt(fcm.getAllMemberIndices(rank));
	}

	public float[] getRankedMFData(int rank) {
		xBigArrFloat b = fcm.getRankedMFData(rank);
		float[] r = new float[(int) b.length];
		for (int i = 0; i < r.length; i++)
			r[i] = b.get(i);
		return r;
	}

	public int getPosition() {
		return fcm.getPosition();
	}

	/**
	 * Returns maxIter, so getPosition over getSize gives the progress of run.
	 */
	public int getSize() {
		return fcm.getSize();
	}
}
