package xjava.cluster;

import java.util.ArrayList;
import java.util.Random;

import xjava.utilities.xBigArrBoolean;
import xjava.utilities.xBigArrFloat2;
import xjava.utilities.xBigArrInt;
import xjava.utilities.xBigArrLong;

/**
 * Mean shift clustering (Fukunaga and Hostetler 1975) of big-array data, xBigArrFloat2 rows
 * [vector][component], with a flat kernel of radius kernelRad. From a random (seeded) vector not
 * yet visited, the mean is moved to the mean of all vectors within the radius until it moves less
 * than 1e-3 of the radius; every vector passed within the radius gets a vote for that mode. A mode
 * closer than half the radius to one found before joins it. This repeats until every vector has
 * been visited; each vector then belongs to the mode with most of its votes. The number of
 * clusters follows from the radius. This class is the core of all mean shift variants.
 */
public class xMeanShiftFB {

	/**
	 * volatile so that another thread can follow the progress while cluster() runs.
	 */
	public volatile double percent = 0;		// share of the vectors visited, in %
	public volatile int numClust = 0;		// modes found so far

	public xMeanShiftFB() {
	}

	// returns {float[][] modes, xBigArrInt cluster index per vector, xBigArrLong[] member lists}
	public Object[] meanShiftClusterPercent(xBigArrFloat2 data, double kernelRad, long seed) {
		return cluster(xClusterData.of(data), kernelRad, seed);
	}

	Object[] cluster(xClusterData data, double kernelRad, long seed) {
		long n = data.n;
		int dim = data.dim;
		double r2 = kernelRad * kernelRad;
		Random rnd = new Random(seed);
		xBigArrBoolean visited = new xBigArrBoolean(n);
		ArrayList<double[]> modes = new ArrayList<double[]>();
		ArrayList<xBigArrInt> votes = new ArrayList<xBigArrInt>();
		long open = n;
		percent = 0;
		numClust = 0;
		while (open > 0) {
			// the start: a random one of the vectors not yet visited
			long skip = (long) (rnd.nextDouble() * open), start = 0;
			for (long i = 0; i < n; i++)
				if (!visited.get(i) && skip-- == 0) {
					start = i;
					break;
				}
			double[] mean = new double[dim];
			for (int c = 0; c < dim; c++)
				mean[c] = data.get(start, c);
			xBigArrInt myVotes = new xBigArrInt(n);
			while (true) {
				double[] sum = new double[dim];
				long cnt = 0;
				for (long i = 0; i < n; i++)
					if (data.dist2(i, mean) < r2) {
						// A vector gets one vote on every shift step it lies inside the window, so
						// vectors near the path of the mean collect more votes.
						myVotes.set(i, myVotes.get(i) + 1);
						if (!visited.get(i)) {
							visited.set(i, true);
							open--;
						}
						cnt++;
						for (int c = 0; c < dim; c++)
							sum[c] += data.get(i, c);
					}
				double shift = 0;
				for (int c = 0; c < dim; c++) {
					// An empty window leaves the mean where it is, which makes the shift 0 and
					// ends the loop.
					double v = cnt > 0 ? sum[c] / cnt : mean[c];
					shift += (v - mean[c]) * (v - mean[c]);
					mean[c] = v;
				}
				// The stop threshold scales with the radius. For example, radius 10 stops once the
				// shift is below 0.01.
				if (Math.sqrt(shift) < 1e-3 * kernelRad) break;
			}
			// join a mode found before, or add a new one
			int join = -1;
			for (int j = 0; j < modes.size() && join < 0; j++) {
				double d = 0;
				for (int c = 0; c < dim; c++)
					d += (mean[c] - modes.get(j)[c]) * (mean[c] - modes.get(j)[c]);
				// Only the first mode within half the radius is joined.
				if (Math.sqrt(d) < kernelRad / 2) join = j;
			}
			if (join < 0) {
				modes.add(mean);
				votes.add(myVotes);
			} else {
				double[] md = modes.get(join);
				for (int c = 0; c < dim; c++)
					md[c] = (md[c] + mean[c]) / 2;
				xBigArrInt v = votes.get(join);
				for (long i = 0; i < n; i++)
					v.set(i, v.get(i) + myVotes.get(i));
			}
			numClust = modes.size();
			// Every mean-shift run visits at least its start vector, so open falls and the outer
			// loop ends.
			percent = 100.0 * (n - open) / n;
		}
		// each vector to the mode with most votes
		xBigArrInt clind = new xBigArrInt(n);
		for (long i = 0; i < n; i++) {
			int best = 0;
			for (int j = 1; j < votes.size(); j++)
				if (votes.get(j).get(i) > votes.get(best).get(i)) best = j;
			clind.set(i, best);
		}
		float[][] centers = new float[modes.size()][dim];
		for (int j = 0; j < centers.length; j++)
			for (int c = 0; c < dim; c++)
				centers[j][c] = (float) modes.get(j)[c];
		return new Object[] { centers, clind, xClusterData.lists(clind) };
	}

	// the same result with int indices: {float[][] modes, int[] cluster index, int[][] member lists}
	Object[] small(Object[] r) {
		// Same order as the result of cluster(). Only the index types change.
		return new Object[] { r[0], ((xBigArrInt) r[1]).get(), xClusterData.toInt((xBigArrLong[]) r[2]) };
	}
}
