package xjava.cluster;

/**
 * Mean shift clustering (see xMeanShiftFB) of float[][] data [component][vector].
 */
public class xMeanShiftRevF extends xMeanShiftFB {

	// returns {float[][] modes, int[] cluster index per vector, int[][] member lists}
	public Object[] meanShiftClusterPercent(float[][] data, double kernelRad, long seed) {
		// true: data is [component][vector]. Results come back with int indices.
		return small(cluster(xClusterData.of(data, true), kernelRad, seed));
	}
}
