import ij.gui.DialogListener;
import ij.plugin.filter.PlugInFilter;
import java.awt.Color;
import java.awt.event.ActionListener;
import java.util.Arrays;
import xjava.utilities.xBigArrBoolean;
import xjava.utilities.xBigArrFloat;
import xjava.utilities.xBigArrFloat2;
import xjava.utilities.xBigArrLong;
import xjava.utilities.xInputArgs;
import xjava.utilities.xSort;
import xjava.utilities.xStatistics;

public class xCluster_Image implements PlugInFilter, DialogListener, ActionListener
{
	/**
	 * Static settings are shared by every instance of the plugin.
	 */
	private static boolean grayLevel = false;
	/**
	 * The default "s" orders groups by size.
	 */
	private static String sortWhat = "s";

	private int[] mxyz = null; // 3 entries: width, height, slices
	private int anzChosen = 0;
	private int mainChanChosen = 0;
	/**
	 * The value 4 makes the three channels from mainChanChosen be used as red, green and blue.
	 */
	private int typMain = -1;
	/**
	 * When set, coords is [channel][pixel] and coordsR is read; otherwise coords is
	 * [pixel][channel] and coordsB is read.
	 */
	private boolean coorViceVersa = false;

	private float[][] coords; // dims=[nPixels][nChannels], transposed if coorViceVersa
	private xBigArrFloat2 coordsB;
	private xBigArrFloat[] coordsR;

	/**
	 * Each group is a list of pixel indices into coords. Per group this computes channel means and
	 * std devs, the nearest other group by Euclidean distance of means, and the group whose
	 * largest single-channel difference is smallest.
	 */
	public Object[] calcMinDeviations(int[][] groups, double[] ratios)
	{
		float[][] means = new float[groups.length][anzChosen];
		float[][] stdDevs = new float[groups.length][anzChosen];
		if ( !coorViceVersa ) {
			for (int i=0; i<groups.length; i++) {
				int[] pixels = groups[i];
				double tot = 0;
				for (int k=0; k<anzChosen; k++) {
					float[] tmpk = new float[pixels.length];
					for (int p=0; p<pixels.length; p++) {
						// tmpk is freshly zeroed, so += acts as a plain copy of the channel
						// values.
						tmpk[p] += coords[pixels[p]][k];
					}
					double[] dest = xStatistics.meanStdDev(tmpk);
					means[i][k] = (float)dest[0];
					stdDevs[i][k] = (float)dest[1];
				}
			}
		} else {
			for (int i=0; i<groups.length; i++) {
				int[] pixels = groups[i];
				double tot = 0;
				for (int k=0; k<anzChosen; k++) {
					float[] tmpk = new float[pixels.length];
					for (int p=0; p<pixels.length; p++) {
						tmpk[p] += coords[k][pixels[p]];
					}
					double[] dest = xStatistics.meanStdDev(tmpk);
					means[i][k] = (float)dest[0];
					stdDevs[i][k] = (float)dest[1];
				}
			}
		}
		double[] minDeviation = new double[groups.length];
		Arrays.fill(minDeviation, Double.MAX_VALUE);
		int[] minDeviationIndex = new int[groups.length];
		double[] minComponent = new double[groups.length];
		Arrays.fill(minComponent, Double.MAX_VALUE);
		int[] minComponentIndex = new int[groups.length];
		int[] minComponentChan = new int[groups.length];
		for (int i=0; i<groups.length; i++) {
			double[] tot = new double[groups.length];
			double[] maxComp = new double[groups.length];
			int[] maxCompChan = new int[groups.length];
			// distance and largest channel difference to every other group
			for (int l2=0; l2<groups.length; l2++) {
				for (int l=0; l<means[i].length; l++) {
					// Example: means (10,20) and (13,16) give differences -3 and 4, distance
					// sqrt(9+16)=5, largest component 4 in channel 1.
					double diff = means[i][l] - means[l2][l];
					tot[l2] += Math.pow(diff, 2);
					// The self pair is skipped because its difference is always 0 and would always
					// be chosen as nearest. maxComp starts at 0, so a group with identical means
					// stays at 0 with channel 0.
					if (i != l2 && Math.abs(diff) > maxComp[l2]) {
						maxComp[l2] = Math.abs(diff);
						maxCompChan[l2] = l;
					}
				}
				tot[l2] = Math.sqrt(tot[l2]);
			}
			// find nearest group by distance and by largest channel difference
			for (int l2=0; l2<groups.length; l2++) {
				// Strict < keeps the first of tied groups. With a single group nothing matches, so
				// minDeviation stays MAX_VALUE and its index stays 0.
				if (i != l2 && tot[l2] < minDeviation[i]) {
					minDeviation[i] = tot[l2];
					minDeviationIndex[i]= l2;
				}
				if (i != l2 && maxComp[l2] < minComponent[i]) {
					minComponent[i] = maxComp[l2];
					minComponentIndex[i]= l2;
					minComponentChan[i]= maxCompChan[l2];
				}
			}
		}

		// calc mean grayvalue/color of groups
		int[] cColors = null;
		// Colour is only built when three consecutive channels starting at mainChanChosen exist.
		// Each value is truncated to int before averaging, and java.awt.Color throws if a mean
		// falls outside 0..255.
		if (grayLevel && typMain == 4) {
			cColors = new int[groups.length];
			if ( !coorViceVersa ) {
				for (int i=0; i<groups.length; i++) {
					int[] pixels = groups[i];
					float[] tmp1 = new float[pixels.length];
					float[] tmp2 = new float[pixels.length];
					float[] tmp3 = new float[pixels.length];
					for (int p=0; p<pixels.length; p++) {
						tmp1[p] += (int)coords[pixels[p]][mainChanChosen+0];
						tmp2[p] += (int)coords[pixels[p]][mainChanChosen+1];
						tmp3[p] += (int)coords[pixels[p]][mainChanChosen+2];
					}
					double[] dest1 = xStatistics.meanStdDev(tmp1);
					double[] dest2 = xStatistics.meanStdDev(tmp2);
					double[] dest3 = xStatistics.meanStdDev(tmp3);
					cColors[i] = new Color((int)dest1[0], (int)dest2[0], (int)dest3[0]).getRGB();
				}
			} else {
				for (int i=0; i<groups.length; i++) {
					int[] pixels = groups[i];
					float[] tmp1 = new float[pixels.length];
					float[] tmp2 = new float[pixels.length];
					float[] tmp3 = new float[pixels.length];
					for (int p=0; p<pixels.length; p++) {
						tmp1[p] += (int)coords[mainChanChosen+0][pixels[p]];
						tmp2[p] += (int)coords[mainChanChosen+1][pixels[p]];
						tmp3[p] += (int)coords[mainChanChosen+2][pixels[p]];
					}
					double[] dest1 = xStatistics.meanStdDev(tmp1);
					double[] dest2 = xStatistics.meanStdDev(tmp2);
					double[] dest3 = xStatistics.meanStdDev(tmp3);
					cColors[i] = new Color((int)dest1[0], (int)dest2[0], (int)dest3[0]).getRGB();
				}
			}
		}
		long[] clusterSize = new long[groups.length];
		for (int i=0; i<groups.length; i++) {
			clusterSize[i] = groups[i].length;
		}

		// calc surface ratios: all groups if no ratios given, otherwise only the last one
		int m = groups.length-1;
		if (mxyz != null) {
			int start = 0;
			int end = groups.length-1;
			// A null ratios means every group gets a fresh surface ratio. A given array is changed
			// in place, and only its last entry (group m) is recomputed, so it needs at least
			// groups.length entries.
			if (ratios == null) {
				ratios = new double[groups.length];
			} else {
				end = m;
				start = m;
			}
			for (int i=start; i<=end; i++) {
				// This is a mask over linear pixel indices, width*height*slices long; every index
				// in the group must be below that size.
				boolean[] bPuffer = new boolean[mxyz[0]*mxyz[1]*mxyz[2]];
				int[] pixels = groups[i];
				for (int p=0; p<pixels.length; p++) {
					bPuffer[pixels[p]] = true;
				}
				ratios[i] = ratioSurface(mxyz[0], mxyz[1], mxyz[2], bPuffer);
			}
		}

		// Callers read results by position, so this order must stay fixed: means, stdDevs,
		// minDeviation, minDeviationIndex, minComponent, minComponentIndex, minComponentChan,
		// cColors (null unless colour), clusterSize, ratios, groups.
		return new Object[] { means, stdDevs, minDeviation, minDeviationIndex, minComponent, minComponentIndex, minComponentChan, cColors, clusterSize, ratios, groups };
	}
	/**
	 * Same as calcMinDeviations, but with long-indexed big arrays. coordsB is read as (pixel,
	 * channel), or coordsR[channel] when coorViceVersa is set.
	 */
	public Object[] calcMinDeviationsB(xBigArrLong[] groups, double[] ratios)
	{
		float[][] means = new float[groups.length][anzChosen];
		float[][] stdDevs = new float[groups.length][anzChosen];
		if ( !coorViceVersa ) {
			for (int i=0; i<groups.length; i++) {
				xBigArrLong pixels = groups[i];
				double tot = 0;
				for (int k=0; k<anzChosen; k++) {
					xBigArrFloat tmpk = new xBigArrFloat(pixels.length);
					for (long p=0; p<pixels.length; p++) {
						tmpk.set(p, tmpk.get(p) + coordsB.get(pixels.get(p), k));
					}
					double[] dest = tmpk.meanStdDev();
					means[i][k] = (float)dest[0];
					stdDevs[i][k] = (float)dest[1];
				}
			}
		} else {
			for (int i=0; i<groups.length; i++) {
				xBigArrLong pixels = groups[i];
				double tot = 0;
				for (int k=0; k<anzChosen; k++) {
					xBigArrFloat tmpk = new xBigArrFloat(pixels.length);
					for (long p=0; p<pixels.length; p++) {
						tmpk.set(p, tmpk.get(p) + coordsR[k].get(pixels.get(p)));
					}
					double[] dest = tmpk.meanStdDev();
					means[i][k] = (float)dest[0];
					stdDevs[i][k] = (float)dest[1];
				}
			}
		}

		double[] minDeviation = new double[groups.length];
		Arrays.fill(minDeviation, Double.MAX_VALUE);
		int[] minDeviationIndex = new int[groups.length];
		double[] minComponent = new double[groups.length];
		Arrays.fill(minComponent, Double.MAX_VALUE);
		int[] minComponentIndex = new int[groups.length];
		int[] minComponentChan = new int[groups.length];
		for (int i=0; i<groups.length; i++) {
			double[] tot = new double[groups.length];
			double[] maxComp = new double[groups.length];
			int[] maxCompChan = new int[groups.length];
			// distance and largest channel difference to every other group
			for (int l2=0; l2<groups.length; l2++) {
				for (int l=0; l<means[i].length; l++) {
					double diff = means[i][l] - means[l2][l];
					tot[l2] += Math.pow(diff, 2);
					if (i != l2 && Math.abs(diff) > maxComp[l2]) {
						maxComp[l2] = Math.abs(diff);
						maxCompChan[l2] = l;
					}
				}
				tot[l2] = Math.sqrt(tot[l2]);
			}
			// find nearest group by distance and by largest channel difference
			for (int l2=0; l2<groups.length; l2++) {
				if (i != l2 && tot[l2] < minDeviation[i]) {
					minDeviation[i] = tot[l2];
					minDeviationIndex[i]= l2;
				}
				if (i != l2 && maxComp[l2] < minComponent[i]) {
					minComponent[i] = maxComp[l2];
					minComponentIndex[i]= l2;
					minComponentChan[i]= maxCompChan[l2];
				}
			}
		}

		// calc mean grayvalue/color of groups
		int[] cColors = null;
		if (grayLevel && typMain == 4) {
			cColors = new int[groups.length];
			if ( !coorViceVersa ) {
				for (int i=0; i<groups.length; i++) {
					xBigArrLong pixels = groups[i];
					xBigArrFloat tmp1 = new xBigArrFloat(pixels.length);
					xBigArrFloat tmp2 = new xBigArrFloat(pixels.length);
					xBigArrFloat tmp3 = new xBigArrFloat(pixels.length);
					for (long p=0; p<pixels.length; p++) {
						tmp1.set(p, tmp1.get(p) + (int)coordsB.get(pixels.get(p), mainChanChosen+0));
						tmp2.set(p, tmp2.get(p) + (int)coordsB.get(pixels.get(p), mainChanChosen+1));
						tmp3.set(p, tmp3.get(p) + (int)coordsB.get(pixels.get(p), mainChanChosen+2));
					}
					double tmpd1 = tmp1.mean();
					double tmpd2 = tmp2.mean();
					double tmpd3 = tmp3.mean();
					cColors[i] = new Color((int)tmpd1, (int)tmpd2, (int)tmpd3).getRGB();
				}
			} else {
				for (int i=0; i<groups.length; i++) {
					xBigArrLong pixels = groups[i];
					xBigArrFloat tmp1 = new xBigArrFloat(pixels.length);
					xBigArrFloat tmp2 = new xBigArrFloat(pixels.length);
					xBigArrFloat tmp3 = new xBigArrFloat(pixels.length);
					for (long p=0; p<pixels.length; p++) {
						tmp1.set(p, tmp1.get(p) + (int)coordsR[mainChanChosen+0].get(pixels.get(p)));
						tmp2.set(p, tmp2.get(p) + (int)coordsR[mainChanChosen+1].get(pixels.get(p)));
						tmp3.set(p, tmp3.get(p) + (int)coordsR[mainChanChosen+2].get(pixels.get(p)));
					}
					double tmpd1 = tmp1.mean();
					double tmpd2 = tmp2.mean();
					double tmpd3 = tmp3.mean();
					cColors[i] = new Color((int)tmpd1, (int)tmpd2, (int)tmpd3).getRGB();
				}
			}
		}
		long[] clusterSize = new long[groups.length];
		for (int i=0; i<groups.length; i++) {
			clusterSize[i] = groups[i].length;
		}

		// calc surface ratios: all groups if no ratios given, otherwise only the last one
		int m = groups.length-1;
		if (mxyz != null) {
			int start = 0;
			int end = groups.length-1;
			if (ratios == null) {
				ratios = new double[groups.length];
			} else {
				end = m;
				start = m;
			}
			for (int i=start; i<=end; i++) {
				// The long cast keeps width*height*slices from overflowing int before the big
				// array is sized.
				xBigArrBoolean bPuffer = new xBigArrBoolean((long)mxyz[0]*mxyz[1]*mxyz[2]);
				xBigArrLong pixels = groups[i];
				for (long p=0; p<pixels.length; p++) {
					bPuffer.set(pixels.get(p), true);
				}
				ratios[i] = ratioSurfaceB(mxyz[0], mxyz[1], mxyz[2], bPuffer);
			}
		}

		return new Object[] { means, stdDevs, minDeviation, minDeviationIndex, minComponent, minComponentIndex, minComponentChan, cColors, clusterSize, ratios, groups };
	}

	/**
	 * Reorders groups and their parallel arrays by sortWhat, then recomputes the neighbour
	 * statistics and colours on the new order.
	 */
	public Object[] sortClustData(float[][] means, float[][] stdDevs, double[] ratios, int[] scales, int[][] groups)
	{
		float[] keyStat = new float[groups.length];
		if (typMain == 4) {
			for (int i=0; i<groups.length; i++) {
				int main = mainChanChosen;
				// For colour data the key is the length of the three-channel mean vector. Example:
				// means (3,4,12) give 13.
				keyStat[i] = (float)Math.sqrt( Math.pow(means[i][main+0], 2) + Math.pow(means[i][main+1], 2) + Math.pow(means[i][main+2], 2) );
			}
		} else {
			for (int i=0; i<groups.length; i++) {
				keyStat[i] = means[i][mainChanChosen];
			}
		}

		int[] order = new int[groups.length];
		for (int i=0; i<groups.length; i++) {
			order[i] = i;
		}
		// try numbered order
		if (sortWhat != null) {
			// If parsing fails, order keeps the identity permutation built above.
			try {
				order = xInputArgs.parseNvariablesInt(sortWhat);
			} catch (Exception e) {
			}
			// A short parsed list is padded with identity. Example: "1,0" with four groups gives
			// [1,0,2,3]. Extra entries beyond groups.length are never read.
			if (order.length < groups.length) {
				int[] order2 = new int[groups.length];
				System.arraycopy(order, 0, order2, 0, order.length);
				for (int i = order.length; i < groups.length; i++) {
					order2[i] = i;
				}
				order = order2;
			}
			// A leading 'm' or 's' replaces any parsed order: 'm' sorts by keyStat, 's' reverses
			// the order returned for the group sizes.
			if (sortWhat.charAt(0) == 'm') {
				order = xSort.sort(keyStat);
			} else if (sortWhat.charAt(0) == 's') {
				int[] sizes = new int[groups.length];
				for (int i=0; i<groups.length; i++) {
					sizes[i] = groups[i].length;
				}
				int[] order2 = xSort.sort(sizes);
				order = new int[sizes.length];
				for (int i=0; i<order.length; i++) {
					order[i] = order2[order.length-1-i];
				}
			}
		}

		// clamp out-of-range indices
		for (int i=0; i<groups.length; i++) {
			// Indices past the end are clamped to the last group.
			if (order[i] >= groups.length) {
				order[i] = groups.length-1;
			}
		}
		// Only row references are reordered; the pixel, mean and std-dev arrays themselves are
		// shared with the input.
		int[][] groups2 = new int[groups.length][];
		for (int i=0; i<groups.length; i++) {
			groups2[i] = groups[order[i]];
		}
		groups = groups2;

		float[][] means2 = new float[groups.length][];
		for (int i=0; i<groups.length; i++) {
			means2[i] = means[order[i]];
		}
		means = means2;
		float[][] stdDevs2 = new float[groups.length][];
		for (int i=0; i<groups.length; i++) {
			stdDevs2[i] = stdDevs[order[i]];
		}
		stdDevs = stdDevs2;
		// Ratios and scales are optional and stay null when not given.
		if (ratios != null) {
			double[] ratios2 = new double[groups.length];
			for (int i=0; i<groups.length; i++) {
				ratios2[i] = ratios[order[i]];
			}
			ratios = ratios2;
		}
		if (scales != null) {
			int[] scales2 = new int[groups.length];
			for (int i=0; i<groups.length; i++) {
				scales2[i] = scales[order[i]];
			}
			scales = scales2;
		}

		// Nearest-group statistics are recomputed after reordering, so the returned indices refer
		// to the new positions, not the input ones.
		double[] minDeviation = new double[groups.length];
		Arrays.fill(minDeviation, Double.MAX_VALUE);
		int[] minDeviationIndex = new int[groups.length];
		double[] minComponent = new double[groups.length];
		Arrays.fill(minComponent, Double.MAX_VALUE);
		int[] minComponentIndex = new int[groups.length];
		int[] minComponentChan = new int[groups.length];
		for (int i=0; i<groups.length; i++) {
			double[] tot = new double[groups.length];
			double[] maxComp = new double[groups.length];
			int[] maxCompChan = new int[groups.length];
			// distance and largest channel difference to every other group
			for (int l2=0; l2<groups.length; l2++) {
				for (int l=0; l<means[i].length; l++) {
					double diff = means[i][l] - means[l2][l];
					tot[l2] += Math.pow(diff, 2);
					if (i != l2 && Math.abs(diff) > maxComp[l2]) {
						maxComp[l2] = Math.abs(diff);
						maxCompChan[l2] = l;
					}
				}
				tot[l2] = Math.sqrt(tot[l2]);
			}
			// find nearest group by distance and by largest channel difference
			for (int l2=0; l2<groups.length; l2++) {
				if (i != l2 && tot[l2] < minDeviation[i]) {
					minDeviation[i] = tot[l2];
					minDeviationIndex[i]= l2;
				}
				if (i != l2 && maxComp[l2] < minComponent[i]) {
					minComponent[i] = maxComp[l2];
					minComponentIndex[i]= l2;
					minComponentChan[i]= maxCompChan[l2];
				}
			}
		}

		// calc mean grayvalue/color of groups
		int[] cColors = null;
		if (grayLevel && typMain == 4) {
			cColors = new int[groups.length];
			if ( !coorViceVersa ) {
				for (int i=0; i<groups.length; i++) {
					int[] pixels = groups[i];
					float[] tmp1 = new float[pixels.length];
					float[] tmp2 = new float[pixels.length];
					float[] tmp3 = new float[pixels.length];
					for (int p=0; p<pixels.length; p++) {
						tmp1[p] += (int)coords[pixels[p]][mainChanChosen+0];
						tmp2[p] += (int)coords[pixels[p]][mainChanChosen+1];
						tmp3[p] += (int)coords[pixels[p]][mainChanChosen+2];
					}
					double[] dest1 = xStatistics.meanStdDev(tmp1);
					double[] dest2 = xStatistics.meanStdDev(tmp2);
					double[] dest3 = xStatistics.meanStdDev(tmp3);
					cColors[i] = new Color((int)dest1[0], (int)dest2[0], (int)dest3[0]).getRGB();
				}
			} else {
				for (int i=0; i<groups.length; i++) {
					int[] pixels = groups[i];
					float[] tmp1 = new float[pixels.length];
					float[] tmp2 = new float[pixels.length];
					float[] tmp3 = new float[pixels.length];
					for (int p=0; p<pixels.length; p++) {
						tmp1[p] += (int)coords[mainChanChosen+0][pixels[p]];
						tmp2[p] += (int)coords[mainChanChosen+1][pixels[p]];
						tmp3[p] += (int)coords[mainChanChosen+2][pixels[p]];
					}
					double[] dest1 = xStatistics.meanStdDev(tmp1);
					double[] dest2 = xStatistics.meanStdDev(tmp2);
					double[] dest3 = xStatistics.meanStdDev(tmp3);
					cColors[i] = new Color((int)dest1[0], (int)dest2[0], (int)dest3[0]).getRGB();
				}
			}
		}
		long[] clusterSize = new long[groups.length];
		for (int i=0; i<groups.length; i++) {
			clusterSize[i] = groups[i].length;
		}

		// Same layout as calcMinDeviations, with order first and scales inserted before groups.
		return new Object[] {
				order, means, stdDevs, minDeviation, minDeviationIndex, minComponent, minComponentIndex, minComponentChan, cColors, clusterSize, ratios, scales, groups
			};
	}
}
