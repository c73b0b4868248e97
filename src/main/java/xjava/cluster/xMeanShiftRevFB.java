package xjava.cluster;

import xjava.utilities.xBigArrFloat;

/**
 * Mean shift clustering (see xMeanShiftFB) of big-array data given as one xBigArrFloat per
 * component.
 */
public class xMeanShiftRevFB extends xMeanShiftFB {

	public Object[] meanShiftClusterPercent(xBigArrFloat[] data, double kernelRad, long seed) {
		// The results stay in big-array form, as in xMeanShiftFB.
		return cluster(xClusterData.of(data), kernelRad, seed);
	}
}
