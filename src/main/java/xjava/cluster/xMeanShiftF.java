package xjava.cluster;

/**
 * Mean shift clustering (see xMeanShiftFB) of float[][] data [vector][component].
 */
public class xMeanShiftF extends xMeanShiftFB {

	// returns {float[][] modes, int[] cluster index per vector, int[][] member lists}
	public Object[] meanShiftClusterPercent(float[][] data, double kernelRad, long seed) {
		// small turns the big-array labels and member lists into int[] and int[][].
		return small(cluster(xClusterData.of(data, false), kernelRad, seed));
	}
}
