package xjava.cluster;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import xjava.utilities.xBigArrFloat;
import xjava.utilities.xBigArrFloat2;
import xjava.utilities.xBigArrInt;
import xjava.utilities.xBigArrLong;

/**
 * Clustering of image vectors without an iterative method: by the distance to predefined cluster
 * centres read from a file, or none (every distinct vector is a cluster), and the conversion of a
 * label per vector into member lists. Each method is there for the four data layouts:
 * float[][] [vector][component], float[][] [component][vector] ("2"), xBigArrFloat2 ("B") and
 * xBigArrFloat[] per component ("B2").
 */
public class xClusterImageF {

	/**
	 * All messages of this class go here, and the stream can be replaced.
	 */
	public static PrintStream ps = System.out;

	/**
	 * Reads a centre file: lines starting with # are comments; the first data line holds the N
	 * element names, each further line a cluster name and its N centre values. Returns {String[]
	 * cluster name per centre (names may repeat), String[] element names, double[][] centres}.
	 * The flag is the one the callers pass to clusterMinDist as well (always true there).
	 */
	public static Object[] readCenters(String file, boolean vierzeil) {
		String[] elements = null;
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<double[]> centers = new ArrayList<double[]>();
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			try {
				String line;
				while ((line = br.readLine()) != null) {
					line = line.trim();
					if (line.length() == 0 || line.startsWith("#")) continue;
					// The line is split on runs of whitespace after the trim, so there is no empty
					// first field.
					String[] w = line.split("\\s+");
					// The first data line is the header of element names.
					if (elements == null) {
						elements = w;
						continue;
					}
					// The first field is the cluster name and every further field a value, so each
					// line sets its own value count.
					double[] v = new double[w.length - 1];
					for (int c = 0; c < v.length; c++)
						v[c] = Double.parseDouble(w[c + 1]);
					names.add(w[0]);
					centers.add(v);
				}
			} finally {
				// The reader is closed also when a malformed number throws a
				// NumberFormatException, which is not caught here.
				br.close();
			}
		} catch (IOException e) {
			// On a read error the centres read so far are still returned. elements stays null if
			// the header was never reached.
			ps.println("reading " + file + " failed: " + e);
		}
		ps.println(centers.size() + " cluster centers read from " + file);
		return new Object[] { names.toArray(new String[0]), elements,
				centers.toArray(new double[0][]) };
	}

	public static Object[] clusterMinDist(float[][] vals, String[] names, double[][] centers,
			boolean doFktCorr, boolean doOffCorr, boolean vierzeil) {
		// small() turns the member lists into int[][] for the float[][] layouts.
		return small(minDist(xClusterData.of(vals, false), names, centers, doFktCorr, doOffCorr));
	}

	public static Object[] clusterMinDist2(float[][] vals, String[] names, double[][] centers,
			boolean doFktCorr, boolean doOffCorr, boolean vierzeil) {
		return small(minDist(xClusterData.of(vals, true), names, centers, doFktCorr, doOffCorr));
	}

	public static Object[] clusterMinDistB(xBigArrFloat2 vals, String[] names, double[][] centers,
			boolean doFktCorr, boolean doOffCorr, boolean indizes) {
		// The big-array layouts keep long member lists, so more than 2^31 vectors fit.
		return minDist(xClusterData.of(vals), names, centers, doFktCorr, doOffCorr);
	}

	public static Object[] clusterMinDistB2(xBigArrFloat[] vals, String[] names, double[][] centers,
			boolean doFktCorr, boolean doOffCorr, boolean indizes) {
		return minDist(xClusterData.of(vals), names, centers, doFktCorr, doOffCorr);
	}

	/**
	 * Assigns each vector x to the centre c of least squared residual |x - (a c + b)|^2, where the
	 * factor a (doFktCorr, else 1) and the offset b (doOffCorr, else 0) are fitted by least
	 * squares. Centres of the same name form one cluster. Returns {xBigArrLong[] member lists of
	 * the non-empty clusters, int[] index of the first centre of each cluster's name}.
	 */
	private static Object[] minDist(xClusterData d, String[] names, double[][] centers,
			boolean doFktCorr, boolean doOffCorr) {
		int dim = d.dim;
		// cluster of each centre: the first centre of its name
		int[] first = new int[names.length];
		// Names A, B, A give first = 0, 1, 0, so both A centres label one cluster.
		for (int j = 0; j < names.length; j++) {
			first[j] = j;
			for (int l = 0; l < j; l++)
				if (names[l].equals(names[j])) {
					first[j] = first[l];
					break;
				}
		}
		xBigArrInt lab = new xBigArrInt(d.n);
		for (long i = 0; i < d.n; i++) {
			double best = Double.MAX_VALUE;
			int bj = 0;
			for (int j = 0; j < centers.length; j++) {
				double[] c = centers[j];
				double sx = 0, sc = 0, scc = 0, sxc = 0;
				for (int l = 0; l < dim; l++) {
					double x = d.get(i, l);
					sx += x;
					sc += c[l];
					scc += c[l] * c[l];
					sxc += x * c[l];
				}
				double a = 1, b = 0;
				// This is a regression of x on c: a=cov/var(c), b=mean(x)-a*mean(c). With
				// c=(1,2,3) and x=(3,5,7) it gives a=2, b=1 and residual 0. A constant centre
				// gives a=0, so b is the mean of x.
				if (doFktCorr && doOffCorr) {
					double vc = scc - sc * sc / dim;
					a = vc > 0 ? (sxc - sx * sc / dim) / vc : 0;
					b = (sx - a * sc) / dim;
				} else if (doFktCorr) {
					// Here a is x.c/|c|^2. An all-zero centre gives a=0.
					a = scc > 0 ? sxc / scc : 0;
				} else if (doOffCorr) {
					// Here b is the mean of x minus the mean of c.
					b = (sx - sc) / dim;
				}
				double r = 0;
				for (int l = 0; l < dim; l++) {
					double e = d.get(i, l) - a * c[l] - b;
					r += e * e;
				}
				// Strict < keeps the first centre when residuals tie.
				if (r < best) {
					best = r;
					bj = j;
				}
			}
			// The label is the first index of the name, so labels may skip numbers. The empty
			// lists of skipped labels are dropped below.
			lab.set(i, first[bj]);
		}
		xBigArrLong[] l = xnKmeans.clind2clustind(lab);
		int m = 0;
		int[] ids = new int[l.length];
		// ids keeps each kept list's label, the first centre of its name, so names[rid[m]] names
		// cluster m.
		for (int j = 0; j < l.length; j++)
			if (l[j].length > 0) {
				ids[m] = j;
				l[m++] = l[j];
			}
		xBigArrLong[] r = new xBigArrLong[m];
		int[] rid = new int[m];
		System.arraycopy(l, 0, r, 0, m);
		System.arraycopy(ids, 0, rid, 0, m);
		return new Object[] { r, rid };
	}

	public static Object[] noClustering(float[][] vals) {
		return small(none(xClusterData.of(vals, false)));
	}

	public static Object[] noClustering2(float[][] vals) {
		return small(none(xClusterData.of(vals, true)));
	}

	public static Object[] noClusteringB(xBigArrFloat2 vals) {
		return none(xClusterData.of(vals));
	}

	public static Object[] noClusteringB2(xBigArrFloat[] vals) {
		return none(xClusterData.of(vals));
	}

	// the input is taken as clustered already: every distinct vector is one cluster, in the
	// order of first appearance; returns {xBigArrLong[] member lists}
	private static Object[] none(xClusterData d) {
		// FloatBuffer compares the wrapped values element by element, so vectors with equal
		// contents share one id. Every vector gets a new array, so a key never changes after it is
		// stored.
		HashMap<FloatBuffer, Integer> ids = new HashMap<FloatBuffer, Integer>();
		xBigArrInt lab = new xBigArrInt(d.n);
		for (long i = 0; i < d.n; i++) {
			float[] v = new float[d.dim];
			for (int c = 0; c < d.dim; c++)
				v[c] = d.get(i, c);
			FloatBuffer key = FloatBuffer.wrap(v);
			Integer id = ids.get(key);
			// ids.size() taken before the put numbers the clusters 0, 1, 2 in order of first
			// appearance.
			if (id == null) ids.put(key, id = ids.size());
			lab.set(i, id);
		}
		// The ids are consecutive from 0, so no list is empty and none is dropped.
		return new Object[] { xnKmeans.clind2clustind(lab) };
	}

	// labels (0..k-1) per vector -> {int[][] member lists}
	public static Object[] transformToIndices(int[] clind) {
		return new Object[] { xKmeansF.clind2clustind(clind) };
	}

	// labels (0..k-1) per vector -> {xBigArrLong[] member lists}
	public static Object[] transformToIndicesB(xBigArrInt clind) {
		return new Object[] { xnKmeans.clind2clustind(clind) };
	}

	// member lists as int[][], the other entries as they are
	private static Object[] small(Object[] r) {
		// Narrowing to int[][] is used only for the float[][] layouts; the big-array variants skip
		// it.
		r[0] = xClusterData.toInt((xBigArrLong[]) r[0]);
		return r;
	}
}
