package xjava.cluster;

import xjava.utilities.xBigArrDouble2;
import xjava.utilities.xBigArrFloat;
import xjava.utilities.xBigArrFloat2;
import xjava.utilities.xBigArrInt;
import xjava.utilities.xBigArrLong;

/**
 * Read access to the n vectors of dim components that are clustered, in any of the four layouts
 * of xCluster_Image: float[][] [vector][component] ("F"), float[][] [component][vector] ("RevF"),
 * xBigArrFloat2 rows ("FB") and one xBigArrFloat per component ("RevFB"). The clustering cores
 * work on this view, so each algorithm is written once for all layouts.
 */
abstract class xClusterData {

	final long n;			// number of vectors
	final int dim;			// components per vector

	xClusterData(long n, int dim) {
		this.n = n;
		this.dim = dim;
	}

	abstract float get(long i, int c);

	static xClusterData of(final float[][] a, boolean rev) {
		// Reversed: a[c] holds component c of all vectors, so n=a[0].length and dim=a.length. The
		// vector index is narrowed to int.
		if (rev)
			return new xClusterData(a[0].length, a.length) {
				float get(long i, int c) { return a[c][(int) i]; }
			};
		return new xClusterData(a.length, a[0].length) {
			float get(long i, int c) { return a[(int) i][c]; }
		};
	}

	static xClusterData of(final xBigArrFloat2 a) {
		// dim is the length of row 0, and every row is read with that dim.
		return new xClusterData(a.length, a.get(0).length) {
			float get(long i, int c) { return a.get(i, c); }
		};
	}

	static xClusterData of(final xBigArrFloat[] a) {
		return new xClusterData(a[0].length, a.length) {
			float get(long i, int c) { return a[c].get(i); }
		};
	}

	// squared Euclidean distance of vector i to the point p
	double dist2(long i, double[] p) {
		double s = 0;
		for (int c = 0; c < dim; c++) {
			double d = get(i, c) - p[c];
			s += d * d;
		}
		return s;
	}

	// index of the nearest of the points p (squared Euclidean distance)
	int nearest(long i, double[][] p) {
		int best = 0;
		double bd = Double.MAX_VALUE;
		for (int k = 0; k < p.length; k++) {
			double d = dist2(i, p[k]);
			// Strict < keeps the first of equally near points, so ties go to the lower index.
			if (d < bd) {
				bd = d;
				best = k;
			}
		}
		return best;
	}

	xBigArrDouble2 toDouble2() {
		xBigArrDouble2 d = new xBigArrDouble2(n, dim);
		for (long i = 0; i < n; i++)
			for (int c = 0; c < dim; c++)
				d.set(i, c, get(i, c));
		return d;
	}

	// one member list per label (labels 0..k-1), empty lists left out
	static xBigArrLong[] lists(xBigArrInt labels) {
		xBigArrLong[] l = xnKmeans.clind2clustind(labels);
		int m = 0;
		for (int k = 0; k < l.length; k++)
			if (l[k].length > 0) l[m++] = l[k];
		xBigArrLong[] r = new xBigArrLong[m];
		System.arraycopy(l, 0, r, 0, m);
		return r;
	}

	static int[] toInt(xBigArrLong l) {
		// The length and the values are narrowed to int, so they must lie below 2^31.
		int[] r = new int[(int) l.length];
		for (int i = 0; i < r.length; i++)
			r[i] = (int) l.get(i);
		return r;
	}

	static int[][] toInt(xBigArrLong[] l) {
		int[][] r = new int[l.length][];
		for (int k = 0; k < l.length; k++)
			r[k] = toInt(l[k]);
		return r;
	}
}
