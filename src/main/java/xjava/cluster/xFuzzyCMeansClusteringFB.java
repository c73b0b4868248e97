package xjava.cluster;

import java.util.Random;

import xjava.utilities.xBigArrFloat;
import xjava.utilities.xBigArrFloat2;
import xjava.utilities.xBigArrInt;
import xjava.utilities.xBigArrLong;

/**
 * Fuzzy C-means clustering (Bezdek 1984) of big-array data, xBigArrFloat2 rows
 * [vector][component]. The memberships start at random (seeded) values; each step computes the
 * memberships u_ik = 1 / sum_j (d_ik / d_ij)^(2/(m-1)) to the current centres and the new centres
 * as the u^m-weighted means. It stops when no centre component moves by more than epsilon, or
 * after maxIter steps. The memberships are not stored: they follow from the centres. This class
 * is the core of all fuzzy C-means variants.
 */
public class xFuzzyCMeansClusteringFB {

	private final xClusterData data;
	private final int k;
	private final int maxIter;
	private final double m;			// fuzziness
	private final double epsilon;
	private long seed = 0;
	private double[][] centers;
	/**
	 * volatile so that another thread can read the progress while run() works.
	 */
	private volatile int position;	// steps done

	public xFuzzyCMeansClusteringFB(xBigArrFloat2 data, int k, int maxIter, double fuzziness,
			double epsilon) {
		this(xClusterData.of(data), k, maxIter, fuzziness, epsilon);
	}

	xFuzzyCMeansClusteringFB(xClusterData data, int k, int maxIter, double fuzziness,
			double epsilon) {
		this.data = data;
		this.k = k;
		this.maxIter = maxIter;
		this.m = fuzziness;
		this.epsilon = epsilon;
	}

	public void setRandomSeed(long seed) {
		this.seed = seed;
	}

	public void run() {
		int dim = data.dim;
		Random rnd = new Random(seed);
		double[] u = new double[k];
		centers = null;
		// On the first step centers is null, so random memberships are used instead of computed
		// ones.
		for (position = 0; position < maxIter; position++) {
			double[][] num = new double[k][dim];
			double[] den = new double[k];
			for (long i = 0; i < data.n; i++) {
				if (centers == null) {
					// random start memberships, summing up to 1
					double s = 0;
					for (int j = 0; j < k; j++)
						s += u[j] = rnd.nextDouble();
					for (int j = 0; j < k; j++)
						u[j] /= s;
				} else {
					memberships(i, u);
				}
				for (int j = 0; j < k; j++) {
					// Each vector adds to the weighted mean with weight u^m.
					double w = Math.pow(u[j], m);
					den[j] += w;
					for (int c = 0; c < dim; c++)
						num[j][c] += w * data.get(i, c);
				}
			}
			// No shift exists on the first step, so it never ends the loop.
			double shift = centers == null ? Double.MAX_VALUE : 0;
			double[][] nc = new double[k][dim];
			for (int j = 0; j < k; j++)
				for (int c = 0; c < dim; c++) {
					// A centre with no weight keeps its old position.
					nc[j][c] = den[j] > 0 ? num[j][c] / den[j] : centers[j][c];
					if (centers != null) shift = Math.max(shift, Math.abs(nc[j][c] - centers[j][c]));
				}
			centers = nc;
			if (shift <= epsilon) {
				// break skips the loop increment. Without this line, a run that converges on its
				// 5th step would report position 4 instead of 5.
				position++;
				break;
			}
		}
	}

	// memberships u[0..k-1] of vector i to the current centres
	private void memberships(long i, double[] u) {
		double[] d = new double[k];
		int zero = -1;
		for (int j = 0; j < k; j++)
			if ((d[j] = data.dist2(i, centers[j])) == 0) zero = j;
		for (int j = 0; j < k; j++) {
			// A vector lying on a centre gets membership 1 there and 0 elsewhere, which avoids
			// dividing by 0. With several such centres, the last one wins.
			if (zero >= 0) {
				u[j] = j == zero ? 1 : 0;
				continue;
			}
			double s = 0;
			for (int l = 0; l < k; l++)
				s += Math.pow(d[j] / d[l], 1 / (m - 1));
			u[j] = 1 / s;
		}
	}

	// the cluster of each vector whose membership has the given rank (0: the largest), and that membership
	private Object[] ranked(int rank) {
		xBigArrInt lab = new xBigArrInt(data.n);
		xBigArrFloat mf = new xBigArrFloat(data.n);
		double[] u = new double[k];
		for (long i = 0; i < data.n; i++) {
			memberships(i, u);
			int best = 0;
			// Each round sets the largest membership found to -1, so round r finds the (r+1)-th
			// largest. rank must be below k.
			for (int r = 0; r <= rank; r++) {
				best = -1;
				for (int j = 0; j < k; j++)
					if (u[j] >= 0 && (best < 0 || u[j] > u[best])) best = j;
				if (r < rank) u[best] = -1;
			}
			lab.set(i, best);
			mf.set(i, (float) u[best]);
		}
		return new Object[] { lab, mf };
	}

	// member lists of the clusters, each vector assigned to its cluster of the given membership rank
	public xBigArrLong[] getAllMemberIndices(int rank) {
		// Each getter recomputes the memberships of all vectors from the centres.
		return xClusterData.lists((xBigArrInt) ranked(rank)[0]);
	}

	// per vector: its membership (0..1) of the given rank
	public xBigArrFloat getRankedMFData(int rank) {
		return (xBigArrFloat) ranked(rank)[1];
	}

	public int getPosition() {
		return position;
	}

	public int getSize() {
		// The upper bound of position, for progress displays.
		return maxIter;
	}
}
