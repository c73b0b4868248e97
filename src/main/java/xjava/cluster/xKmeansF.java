package xjava.cluster;

import xjava.utilities.xBigArrInt;

/**
 * K-means parallel (xnKmeans) on float[][] data [vector][component].
 */
public class xKmeansF extends xnKmeans {

	// returns {int[] clind, double[][] mues, Integer iter}, see xnKmeans.cluster
	public static Object[] cluster(float[][] vals, int nn, float[][] mues, long randomSeed,
			int maxiter, int doLog, int anzThr) {
		return cluster(xClusterData.of(vals, false), nn, mues, randomSeed, maxiter, doLog, anzThr);
	}

	static Object[] cluster(xClusterData d, int nn, float[][] mues, long randomSeed,
			int maxiter, int doLog, int anzThr) {
		// The data are converted to double for xnKmeans, and the big label array is turned into
		// int[].
		Object[] r = cluster(d.toDouble2(), nn, float2double(mues), randomSeed, maxiter, doLog,
				anzThr);
		r[0] = ((xBigArrInt) r[0]).get();
		return r;
	}

	// one list of vector indices per cluster index 0..max(clind), in ascending order
	public static int[][] clind2clustind(int[] clind) {
		int k = 0;
		for (int c : clind)
			k = Math.max(k, c + 1);
		int[] anz = new int[k];
		for (int c : clind)
			anz[c]++;
		int[][] l = new int[k][];
		for (int j = 0; j < k; j++)
			l[j] = new int[anz[j]];
		int[] pos = new int[k];
		for (int i = 0; i < clind.length; i++)
			l[clind[i]][pos[clind[i]]++] = i;
		return l;
	}
}
