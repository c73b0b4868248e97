package xjava.cluster;

import xjava.utilities.xBigArrLong;

/**
 * One cluster of a KMeansFB: the (long) indices of its member vectors.
 */
public class ClusterFB {

	private final xBigArrLong members;

	/**
	 * Holds the given list without copying. getMemberIndexes returns that same list.
	 */
	ClusterFB(xBigArrLong members) {
		this.members = members;
	}

	public xBigArrLong getMemberIndexes() {
		return members;
	}
}
