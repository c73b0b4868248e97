package xjava.cluster;

/**
 * One cluster of a KMeansF: the indices of its member vectors.
 */
public class ClusterF {

	private final int[] members;

	/**
	 * Holds the given array without copying. getMemberIndexes returns that same array.
	 */
	ClusterF(int[] members) {
		this.members = members;
	}

	public int[] getMemberIndexes() {
		return members;
	}
}
