package xjava.filter;

import java.io.PrintStream;
import java.util.Arrays;

/**
 * Conventional and geometric (multidimensional) median filtering of images and image volumes stored slice by slice
 * ([z][x + y*w]), several images at once. The geometric median of the vectors of all images' values is found by the
 * iteration of Weiszfeld (1937), with the step of Vardi and Zhang (2000) where it meets a data vector.
 */
public class xnMedian
{
	public static PrintStream ps = System.out;

	/**
	 * @param data one volume per image, int[][] (numBands 3: packed RGB, filtered per colour) or float[][]
	 * @param numBands number of bands of each image
	 * @param mask [1 or d][w*h] cells to filter, or null for all; the window takes only neighbours in the mask,
	 *  cells outside it keep their value
	 * @param size filter size: a square (cube for d &gt; 1) with half-width size/2
	 * @param circular take the disc (ball) inscribed in the square (cube) instead
	 * @param multi geometric median of the vectors of all images' bands instead of one median per band
	 * @param closest (multi only) take the data vector of the window closest to the geometric median
	 * @param threaded use several threads
	 * @param anzThr number of threads; &lt;= 0: as many as processors are available
	 * @return one volume per image, of the type and shape of data
	 */
	public static Object[] calcMedian(int w, int h, int d, Object[] data, int[] numBands, boolean[][] mask, int size,
			boolean circular, boolean multi, boolean closest, boolean threaded, int anzThr)
	{
		ps.println((multi ? "multidimensional" : "conventional") + " median of " + data.length + " image(s) "
				+ w + " x " + h + " x " + d + ", size " + size + (circular ? " circular" : ""));
		int nb = 0;
		// Only int volumes with 3 bands are split into colours; every other image counts as one
		// band.
		for (int n = 0; n < data.length; n++) nb += (data[n] instanceof int[][] && numBands[n] == 3) ? 3 : 1;
		// every band as double volume
		final double[][][] in = new double[nb][][], out = new double[nb][d][w * h];
		for (int n = 0, b = 0; n < data.length; n++) {
			if (data[n] instanceof float[][]) {
				float[][] f = (float[][])data[n];
				in[b] = new double[d][w * h];
				for (int z = 0; z < d; z++) for (int i = 0; i < w * h; i++) in[b][z][i] = f[z][i];
				b++;
			} else {
				int[][] v = (int[][])data[n];
				int bands = (numBands[n] == 3) ? 3 : 1;
				for (int c = 0; c < bands; c++, b++) {
					in[b] = new double[d][w * h];
					int shift = 8 * (2 - c);
					for (int z = 0; z < d; z++)
						for (int i = 0; i < w * h; i++) in[b][z][i] = (bands == 3) ? ((v[z][i] >> shift) & 0xff) : v[z][i];
				}
			}
		}
		// a mask of one slice holds for every slice
		final boolean[][] msk = (mask == null || mask.length == d) ? mask : new boolean[d][];
		// Any mask whose length is not d has its first slice reused for every slice.
		if (msk != mask) Arrays.fill(msk, mask[0]);
		final int r = size / 2;
		// With a single slice the window is flat in z.
		final int[][] win = xFilter.window(r, r, (d > 1) ? r : 0, circular);
		// the threads claim rows y + z*h
		xAnisoDiff3D.parallel(h * d, threaded ? ((anzThr > 0) ? anzThr : Runtime.getRuntime().availableProcessors()) : 1, row -> {
			// Each task writes only its own row of out, so threads never write the same cell.
			if (multi) geoMedian(w, h, d, in, msk, win, closest, out, row);
			else for (int b = 0; b < in.length; b++) xFilter.median(w, h, d, in[b], msk, win, out[b], row, row + 1);
		});
		// back to the types of data
		Object[] res = new Object[data.length];
		for (int n = 0, b = 0; n < data.length; n++) {
			if (data[n] instanceof float[][]) {
				float[][] f = new float[d][w * h];
				for (int z = 0; z < d; z++) for (int i = 0; i < w * h; i++) f[z][i] = (float)out[b][z][i];
				res[n] = f;
				b++;
			} else if (numBands[n] == 3) {
				int[][] v = (int[][])data[n], c = new int[d][w * h];
				for (int z = 0; z < d; z++)
					for (int i = 0; i < w * h; i++)
						c[z][i] = (v[z][i] & 0xff000000) | ((int)Math.round(out[b][z][i]) << 16)
								| ((int)Math.round(out[b + 1][z][i]) << 8) | (int)Math.round(out[b + 2][z][i]);
				res[n] = c;
				b += 3;
			} else {
				int[][] v = new int[d][w * h];
				for (int z = 0; z < d; z++) for (int i = 0; i < w * h; i++) v[z][i] = (int)Math.round(out[b][z][i]);
				res[n] = v;
				b++;
			}
		}
		return res;
	}

	/**
	 * Geometric median of the band vectors in the window of each cell of row y + z*h (cells outside the mask keep
	 * their vector); with closest the window's data vector nearest to it.
	 */
	private static void geoMedian(int w, int h, int d, double[][][] in, boolean[][] mask, int[][] win, boolean closest,
			double[][][] out, int row)
	{
		int y = row % h, z = row / h, nb = in.length;
		int[] zs = new int[win.length], is = new int[win.length];
		double[][] p = new double[win.length][nb];
		for (int x = 0; x < w; x++) {
			int c = x + y * w;
			if (mask != null && !mask[z][c]) {
				for (int b = 0; b < nb; b++) out[b][z][c] = in[b][z][c];
				continue;
			}
			int n = xFilter.neighbours(w, h, d, mask, win, x, y, z, zs, is);
			for (int m = 0; m < n; m++) for (int b = 0; b < nb; b++) p[m][b] = in[b][zs[m]][is[m]];
			// n >= 1, because the centre is always in its own window.
			double[] g = weiszfeld(p, n, nb);
			if (closest) {
				int best = 0;
				double bd = Double.MAX_VALUE;
				for (int m = 0; m < n; m++) {
					double dm = dist(p[m], g, nb);
					if (dm < bd) { bd = dm; best = m; }
				}
				// p[best] is a reference into the reused buffer, so it is copied into out before
				// the next cell overwrites p.
				g = p[best];
			}
			for (int b = 0; b < nb; b++) out[b][z][c] = g[b];
		}
	}

	/**
	 * Weiszfeld's iteration from the mean, y' = sum(p/|p-y|) / sum(1/|p-y|) over the vectors p apart from y; where y
	 * meets eta of them, Vardi and Zhang's step y' = (1 - eta/r)+ y~ + min(1, eta/r) y with r = |sum((p-y)/|p-y|)|.
	 */
	private static double[] weiszfeld(double[][] p, int n, int nb)
	{
		double[] y = new double[nb], t = new double[nb], rv = new double[nb];
		// The start is the mean; each step stays in the convex hull of the vectors.
		for (int m = 0; m < n; m++) for (int b = 0; b < nb; b++) y[b] += p[m][b] / n;
		for (int it = 0; it < 200; it++) {
			Arrays.fill(t, 0);
			Arrays.fill(rv, 0);
			double sw = 0, norm = 0;
			int eta = 0;
			for (int m = 0; m < n; m++) {
				double dm = dist(p[m], y, nb);
				norm = Math.max(norm, dm);
				// Vectors at distance 0 count toward eta and stay out of the weights, avoiding a
				// division by zero.
				if (dm == 0) { eta++; continue; }
				sw += 1 / dm;
				for (int b = 0; b < nb; b++) { t[b] += p[m][b] / dm; rv[b] += (p[m][b] - y[b]) / dm; }
			}
			// sw == 0 means every vector equals y, so y is the median.
			if (sw == 0) break;
			// When eta > 0 and r == 0, eta/r is infinite, so a=1 and y stays put.
			double r = Math.sqrt(dot(rv, rv, nb)), a = (eta == 0) ? 0 : Math.min(1, eta / r), step = 0;
			for (int b = 0; b < nb; b++) {
				double yb = (1 - a) * t[b] / sw + a * y[b];
				step += (yb - y[b]) * (yb - y[b]);
				y[b] = yb;
			}
			// The stop test is relative to the farthest vector; 200 iterations are the cap.
			if (Math.sqrt(step) <= 1e-9 * norm) break;
		}
		// the data vector nearest to y is the median when its pull |sum((p-q)/|p-q|)| does not exceed the number
		// of vectors equal to it
		int q = 0;
		for (int m = 1; m < n; m++) if (dist(p[m], y, nb) < dist(p[q], y, nb)) q = m;
		Arrays.fill(rv, 0);
		int eta = 0;
		for (int m = 0; m < n; m++) {
			double dm = dist(p[m], p[q], nb);
			if (dm == 0) { eta++; continue; }
			for (int b = 0; b < nb; b++) rv[b] += (p[m][b] - p[q][b]) / dm;
		}
		// For example, in 1D with 0, 0 and 10: q is 0, eta=2 and the pull is 1 <= 2, so the median
		// is exactly 0.
		return (Math.sqrt(dot(rv, rv, nb)) <= eta) ? p[q].clone() : y;
	}

	private static double dist(double[] a, double[] b, int nb)
	{
		double s = 0;
		for (int k = 0; k < nb; k++) s += (a[k] - b[k]) * (a[k] - b[k]);
		return Math.sqrt(s);
	}

	private static double dot(double[] a, double[] b, int nb)
	{
		double s = 0;
		for (int k = 0; k < nb; k++) s += a[k] * b[k];
		return s;
	}
}
