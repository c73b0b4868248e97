package xjava.matrix;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.TreeMap;

import xjava.cluster.xnKmeans;
import xjava.utilities.xBigArrDouble2;
import xjava.utilities.xBigArrInt;

/**
 * Homogenises an image or volume made of phases of ideally constant values (xRemove_Background,
 * "Suppose phase image?"). The pixels are presegmented into phases: by a presegmented label image,
 * or by the upper threshold of the lowest and the lower threshold of the highest phase, or by
 * k-means clustering of the values (xnKmeans). A polynomial of the given degree is fitted to the
 * pixels of each phase (xPolyFit), and every value is mapped piecewise linearly between the fitted
 * surfaces of the phases around it onto the mean values of these phases, so that each phase
 * becomes flat over the entire image, normalised between the lowest and the highest phase.
 */
public class xPhaseImageAdjust {

	public static PrintStream ps = System.out;

//==================================================================================================
	/**
	 * @param mx,my,mz      image size; data hold mx*my*mz values, x fastest
	 * @param data          double[] gray values or int[] packed RGB (each channel on its own)
	 * @param preseg        null, or float[] / int[] phase labels (the distinct values within mask)
	 * @param mask          null, or the pixels used for the presegmentation and the fits
	 * @param nChannels     colour channels of the data (3 for RGB)
	 * @param degree        polynomial degree of the phase fits
	 * @param nclust        number of phases for the k-means presegmentation
	 * @param seed          random seed of the k-means start values
	 * @param thresLowHigh  null, or {upper threshold of the lowest, lower threshold of the highest phase}
	 * @param useStack      fit the volume in 3D; otherwise each slice in 2D
	 * @param verbose       print the phases and their fit coefficients to ps
	 * @param display       show the presegmentation as an image
	 * @return the adjusted data, of the type given; the data themselves when fewer than two
	 *         phases are found
	 */
	public static Object adjustPhases(int mx, int my, int mz, Object data, Object preseg, boolean[] mask,
	                                  int nChannels, int degree, int nclust, long seed, double[] thresLowHigh,
	                                  boolean useStack, boolean verbose, boolean display) {
		int n = mx * my;
		// With useStack the whole volume is fitted as one block; otherwise each slice is a block,
		// e.g. mz = 5 gives nb = 5 blocks of nz = 1.
		int nz = (useStack && mz > 1) ? mz : 1;       // slices fitted together
		int nb = Math.max(1, mz) / nz;                // blocks fitted one after another
		if (data instanceof int[]) {
			int[] rgb = (int[]) data;
			int[] out = new int[rgb.length];
			for (int c = 0; c < 3; c++) {
				// Shifts 16, 8 and 0 take red, green and blue of packed RGB, each adjusted on its
				// own.
				int sh = 16 - 8 * c;
				double[] d = new double[rgb.length];
				for (int i = 0; i < d.length; i++) d[i] = (rgb[i] >> sh) & 0xff;
				for (int b = 0; b < nb; b++)
					adjustBlock(mx, my, nz, d, b * n * nz, preseg, mask, degree, nclust, seed, thresLowHigh, verbose, display && c == 0);
				for (int i = 0; i < d.length; i++) {
					// The mapping can leave the byte range, so values are rounded and clamped to
					// 0..255 before packing.
					long v = Math.round(d[i]);
					out[i] |= (int) (v < 0 ? 0 : (v > 255 ? 255 : v)) << sh;
				}
			}
			// Alpha is always set to opaque; any alpha of the input is dropped.
			for (int i = 0; i < out.length; i++) out[i] |= 0xff000000;
			return out;
		}
		// Adjusted on a copy; the input array is left unchanged.
		double[] d = ((double[]) data).clone();
		for (int b = 0; b < nb; b++)
			adjustBlock(mx, my, nz, d, b * n * nz, preseg, mask, degree, nclust, seed, thresLowHigh, verbose, display);
		return d;
	}
//--------------------------------------------------------------------------------------------------
	/** Adjusts the mx*my*mz values of d from offset off in place. */
	private static void adjustBlock(int mx, int my, int mz, double[] d, int off, Object preseg, boolean[] mask,
	                                int degree, int nclust, long seed, double[] thresLowHigh,
	                                boolean verbose, boolean display) {
		int len = mx * my * mz;
		boolean[] use = new boolean[len];
		// mask covers the whole data, hence the offset.
		for (int i = 0; i < len; i++) use[i] = mask == null || mask[off + i];

		// presegmentation: phase index per pixel, -1 = none
		int[] lab = new int[len];
		Arrays.fill(lab, -1);
		int np;
		if (preseg != null) {
			// Each distinct label gets an index in order of first appearance, so label values need
			// not be consecutive.
			TreeMap<Double, Integer> ids = new TreeMap<Double, Integer>();
			for (int i = 0; i < len; i++) {
				if (!use[i]) continue;
				double v = preseg instanceof int[] ? ((int[]) preseg)[off + i] : ((float[]) preseg)[off + i];
				Integer id = ids.get(v);
				if (id == null) ids.put(v, id = ids.size());
				lab[i] = id;
			}
			np = ids.size();
		} else if (thresLowHigh != null && thresLowHigh.length >= 2) {
			for (int i = 0; i < len; i++) {
				if (!use[i]) continue;
				// Values between the two thresholds stay -1 and take part in no fit.
				if (d[off + i] <= thresLowHigh[0]) lab[i] = 0;
				else if (d[off + i] >= thresLowHigh[1]) lab[i] = 1;
			}
			np = 2;
		} else {
			np = kmeans(d, off, len, use, nclust, seed, lab);
		}

		// phases ordered by their mean value
		double[] sum = new double[np];
		int[] cnt = new int[np];
		for (int i = 0; i < len; i++)
			if (lab[i] >= 0) { sum[lab[i]] += d[off + i]; cnt[lab[i]]++; }
		Integer[] ord = new Integer[np];
		for (int k = 0; k < np; k++) ord[k] = k;
		final double[] mean = new double[np];
		for (int k = 0; k < np; k++) mean[k] = cnt[k] > 0 ? sum[k] / cnt[k] : Double.NaN;
		// Double.compare sorts the NaN means of empty phases last, so ranks 0..nph-1 are the
		// non-empty phases by increasing mean.
		Arrays.sort(ord, (a, b) -> Double.compare(mean[a], mean[b]));
		int[] rank = new int[np];
		int nph = 0;
		for (int k = 0; k < np; k++) if (cnt[ord[k]] > 0) rank[ord[k]] = nph++;
		if (nph < 2) {
			ps.println("fewer than two phases found, data left unchanged");
			return;
		}
		double[] m = new double[nph];
		for (int k = 0; k < np; k++) if (cnt[k] > 0) m[rank[k]] = mean[k];
		// From here lab holds ranks: phase 0 has the lowest mean.
		for (int i = 0; i < len; i++) if (lab[i] >= 0) lab[i] = rank[lab[i]];
		if (display) show(mx, my, mz, lab);

		// polynomial surface of each phase
		double[] x = grid(mx), y = grid(my), z = grid(mz);
		double[] val = Arrays.copyOfRange(d, off, off + len);
		double[][] s = new double[nph][];
		for (int k = 0; k < nph; k++) {
			boolean[] pm = new boolean[len];
			for (int i = 0; i < len; i++) pm[i] = lab[i] == k;
			double[] c;
			try {
				c = mz > 1 ? xPolyFit.polyfit(x, y, z, val, pm, degree) : xPolyFit.polyfit(x, y, val, pm, degree);
				s[k] = mz > 1 ? xPolyFit.poly(x, y, z, degree, c) : xPolyFit.poly(x, y, degree, c);
			} catch (IllegalArgumentException e) {
				// too few or collinear pixels for the fit: the phase is taken as flat
				c = new double[] {m[k]};
				s[k] = new double[len];
				Arrays.fill(s[k], m[k]);
			}
			ps.println("phase " + (k + 1) + " of " + nph + ": mean " + (float) m[k]);
			if (verbose) ps.println("  coefficients " + Arrays.toString(c));
		}

		// map each value between the surfaces of the phases around it onto their means
		for (int i = 0; i < len; i++) {
			double v = val[i];
			int k = 0;
			while (k < nph - 2 && v > s[k + 1][i]) k++;
			double ds = s[k + 1][i] - s[k][i];
			// E.g. surfaces 10 and 30 with means 12 and 40 map v = 20 to 12 + 10*28/20 = 26; where
			// the surfaces touch or cross, v is only shifted by m[k] - s[k].
			if (ds > 0)
				d[off + i] = m[k] + (v - s[k][i]) * (m[k + 1] - m[k]) / ds;
			else
				d[off + i] = v - s[k][i] + m[k];
		}
	}
//--------------------------------------------------------------------------------------------------
	/** k-means (xnKmeans) of the used values into n clusters; returns the number of clusters. */
	private static int kmeans(double[] d, int off, int len, boolean[] use, int n, long seed, int[] lab) {
		int nv = 0;
		for (int i = 0; i < len; i++) if (use[i]) nv++;
		// No used pixel or no cluster gives 0 phases, and the caller then leaves the data
		// unchanged.
		if (nv == 0 || n < 1) return 0;
		xBigArrDouble2 vals = new xBigArrDouble2(nv, 1);
		for (int i = 0, j = 0; i < len; i++) if (use[i]) vals.set(j++, 0, d[off + i]);
		xnKmeans.ps = ps;
		// At most one cluster per value; the first result holds the cluster index of each value in
		// the order collected.
		xBigArrInt clind = (xBigArrInt) xnKmeans.cluster(vals, Math.min(n, nv), null, seed, 1024, 0)[0];
		if (clind == null) return 0;
		for (int i = 0, j = 0; i < len; i++) if (use[i]) lab[i] = clind.get(j++);
		return Math.min(n, nv);
	}
//--------------------------------------------------------------------------------------------------
	private static double[] grid(int n) {
		double[] g = new double[n];
		for (int i = 0; i < n; i++) g[i] = i;
		return g;
	}
//--------------------------------------------------------------------------------------------------
	private static void show(int mx, int my, int mz, int[] lab) {
		ij.ImageStack st = new ij.ImageStack(mx, my);
		for (int z = 0; z < mz; z++) {
			float[] f = new float[mx * my];
			// Labels are shown plus one, so unlabelled pixels are 0 and phases 1..nph.
			for (int i = 0; i < f.length; i++) f[i] = lab[i + z * mx * my] + 1;
			st.addSlice("", new ij.process.FloatProcessor(mx, my, f));
		}
		new ij.ImagePlus("phases", st).show();
	}
//==================================================================================================
}
