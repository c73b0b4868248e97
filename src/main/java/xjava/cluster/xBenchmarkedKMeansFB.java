package xjava.cluster;

import java.util.Random;

import xjava.utilities.xBigArrFloat2;
import xjava.utilities.xBigArrInt;
import xjava.utilities.xBigArrLong;

/**
 * K-means clustering (Lloyd's iteration) of big-array data, xBigArrFloat2 rows [vector][component].
 * The k start centres are chosen by k-means++ seeding (each further centre drawn with a probability
 * proportional to its squared distance to the nearest centre chosen so far), so the result depends
 * only on the data and the random seed. The iteration stops when no vector changes its cluster or
 * after maxIter steps. This class is the core of all benchmarked k-means variants.
 */
public class xBenchmarkedKMeansFB implements KMeansFB {

	final xClusterData data;
	final int k;
	final int maxIter;
	final long seed;

	double[][] centers;				// the k cluster centres
	xBigArrInt clind;				// cluster index of each vector
	private volatile int iter;		// iterations done
	private volatile long moves;	// vectors that changed their cluster in the last iteration

	public xBenchmarkedKMeansFB(xBigArrFloat2 data, int k, int maxIter, long seed) {
		this(xClusterData.of(data), k, maxIter, seed);
	}

	xBenchmarkedKMeansFB(xClusterData data, int k, int maxIter, long seed) {
		this.data = data;
		// k is capped at the number of vectors.
		this.k = (int) Math.min(k, data.n);
		this.maxIter = maxIter;
		this.seed = seed;
	}

	public void run() {
		long n = data.n;
		int dim = data.dim;
		Random rnd = new Random(seed);
		// k-means++ seeding
		centers = new double[k][];
		for (int j = 0; j < k; j++) {
			long pick = 0;
			if (j == 0) {
				// The first centre is uniform. nextDouble() is below 1, so pick stays below n.
				pick = (long) (rnd.nextDouble() * n);
			} else {
				double tot = 0;
				for (long i = 0; i < n; i++)
					tot += minDist2(i, j);
				// A draw along the cumulative squared distances: with distances 1 and 3 and r=2.5,
				// the walk stops at vector 1.
				double r = rnd.nextDouble() * tot;
				// The walk stops at n-1, so rounding in tot never runs past the last vector. A tot
				// of 0 also lands there.
				for (pick = 0; pick < n - 1; pick++) {
					r -= minDist2(pick, j);
					if (r < 0) break;
				}
			}
			centers[j] = new double[dim];
			for (int c = 0; c < dim; c++)
				centers[j][c] = data.get(pick, c);
		}
		// Lloyd's iteration
		clind = new xBigArrInt(n);
		// iter is the volatile field, so getIter() can follow progress from another thread.
		for (iter = 0; iter < maxIter; ) {
			double[][] sum = new double[k][dim];
			long[] cnt = new long[k];
			long mv = 0;
			for (long i = 0; i < n; i++) {
				int b = data.nearest(i, centers);
				// In the first iteration every vector counts as moved, so only n=0 stops the loop
				// after it.
				if (iter == 0 || clind.get(i) != b) mv++;
				clind.set(i, b);
				cnt[b]++;
				for (int c = 0; c < dim; c++)
					sum[b][c] += data.get(i, c);
			}
			// an empty cluster keeps its centre
			for (int j = 0; j < k; j++)
				if (cnt[j] > 0)
					for (int c = 0; c < dim; c++)
						centers[j][c] = sum[j][c] / cnt[j];
			moves = mv;
			iter++;
			if (mv == 0) break;
		}
		// With maxIter of 0 or less no iteration ran. The labels are still set from the seed
		// centres.
		if (iter == 0)
			for (long i = 0; i < n; i++)
				clind.set(i, data.nearest(i, centers));
	}

	// squared distance of vector i to the nearest of the first j centres
	private double minDist2(long i, int j) {
		// Only called with j>=1; with j=0 the result would be Double.MAX_VALUE.
		double m = Double.MAX_VALUE;
		for (int l = 0; l < j; l++)
			m = Math.min(m, data.dist2(i, centers[l]));
		return m;
	}

	public ClusterFB[] getClusters() {
		if (clind == null) return null;
		xBigArrLong[] l = xClusterData.lists(clind);
		ClusterFB[] cf = new ClusterFB[l.length];
		for (int j = 0; j < l.length; j++)
			cf[j] = new ClusterFB(l[j]);
		return cf;
	}

	public int getIter() {
		return iter;
	}

	public long getMoves() {
		return moves;
	}
}
