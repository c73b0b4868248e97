import ij.IJ;
import ij.ImageStack;
import ij.gui.DialogListener;
import ij.plugin.filter.PlugInFilter;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Timer;
import xjava.cluster.ClusterFB;
import xjava.cluster.KMeansFB;
import xjava.cluster.xBenchmarkedKMeansFB;
import xjava.cluster.xBenchmarkedKMeansRevFB;
import xjava.cluster.xClusterImageF;
import xjava.cluster.xElkiClustering;
import xjava.cluster.xFuzzyCMeansClusterRevFB;
import xjava.cluster.xFuzzyCMeansClusteringFB;
import xjava.cluster.xKmeansFB;
import xjava.cluster.xKmeansRevFB;
import xjava.cluster.xMeanShiftFB;
import xjava.cluster.xMeanShiftRevFB;
import xjava.cluster.xnExpectationMaximizatRevFB;
import xjava.cluster.xnExpectationMaximizationFB;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xBigArrBoolean;
import xjava.utilities.xBigArrFloat;
import xjava.utilities.xBigArrFloat2;
import xjava.utilities.xBigArrInt;
import xjava.utilities.xBigArrLong;
import xjava.utilities.xIJprintln;
import xjava.utilities.xRandomRGB;

public class xCluster_Image implements PlugInFilter,
		DialogListener, ActionListener {

	private static int clusteringIndex = 0;
	private static int numClust = 2;
	private static int maxIter = 100;
	private static long randomSeed = 0;
	private static double fuzziness = 2.0;
	private static double epsilon = 0;
	private static boolean memShipFun = false;
	private static String elkiParams = "-algorithm clustering.kmeans.KMeansLloyd -kmeans.k 7 -projhistogram.curves -parallel.clusteroutline.straight";
	private static double kernelRad = 50;

	private static float doNorm = 1f;
	private static float maxErr = 1e-9f;
	private static int kMeansMaxIter = 50;
	static String clustFile = "";
	private static boolean doFktCorr = true;
	private static boolean doOffCorr = false;
	private static double limitMinDiffTot = 0.0;
	private static double limitMinDiffMax = 0.0;
	private static long limitClustPix = 0;
	private static double limitRatSurf = 100.0;

	private static int clustInfoIndex = 0;

	private static boolean doChInfo = false;
	private static int ziffNachkomma = -1;
	private static String caps = "";
	private static boolean grayLevel = false;
	private static float[] fweights = null;

	private int mainIDchosen = 0;
	private int mainChanChosen = 0;
	private int typMain = -1;
	private long mainImaLen;

	private String[] clustNames = null;
	private String[] clustLabels = null;
	private boolean coorViceVersa = false;

	private xBigArrFloat2 coordsB;
	private xBigArrFloat[] coordsR;
	private xBigArrBoolean maskB;

	private String infoStr = "";
	private ImageStack stack0 = null;

	private String[] selectedLabels = null;
	private String title = "";

	private KMeansFB mKMeansB = null;
	private xFuzzyCMeansClusteringFB fCMeansB = null;
	private xFuzzyCMeansClusterRevFB fCMeRevB = null;
	private xMeanShiftFB meanShiftB = null;
	private xMeanShiftRevFB meanShiftBR = null;
	private xnExpectationMaximizationFB emob = null;
	private xnExpectationMaximizatRevFB emrb = null;

	private Timer monitor;
	private xIJprintln ijps = null;

	// Runs the selected clustering, joins clusters according to the limits
	// and builds the label (or gray level) data of the result.
	private Object[] clusteringB() {
		// Returns {image data, fuzzy memberships or null, info string}, or null after an error.
		// The timer calls actionPerformed of this object every 2 s until it is stopped after
		// clustering.
		monitor = new Timer(2000, this);
		monitor.start();

		xBigArrLong[] clustIndxB = null;
		int[][] clustIdxIdB = null;
		int[] clustND = null;

		xBigArrFloat memshipB = null;
		switch (clusteringIndex) {
		case 0: {
			title = "K-means #" + numClust + ", max=" + maxIter;
			int alg = 1;
			if (!coorViceVersa) {
				if (alg == 1)
					mKMeansB = new xBenchmarkedKMeansFB(coordsB, numClust,
							maxIter, randomSeed);
			} else {
				if (alg == 1)
					mKMeansB = new xBenchmarkedKMeansRevFB(coordsR, numClust,
							maxIter, randomSeed);
			}
			if (mKMeansB == null) {
				IJ.error("Error", "BenchmarkedKMeans failed");
				return null;
			}
			mKMeansB.run();
			ClusterFB[] clusters = mKMeansB.getClusters();

			if (clusters == null) {
				IJ.error("Error", "getting clusters in KMeans failed");
				return null;
			}
			mKMeansB = null;
			clustIndxB = new xBigArrLong[clusters.length];
			for (int i = 0; i < clustIndxB.length; i++)
				clustIndxB[i] = clusters[i].getMemberIndexes();

			break;

		}

		case 1: {
			title = "fuzzy C-means #" + numClust + ", fz=" + fuzziness
					+ ", max=" + maxIter;
			if (!coorViceVersa) {
				fCMeansB = new xFuzzyCMeansClusteringFB(coordsB, numClust,
						maxIter, fuzziness, epsilon);
				fCMeansB.setRandomSeed(randomSeed);
				fCMeansB.run();
				clustIndxB = fCMeansB.getAllMemberIndices(0);
				if (!memShipFun)
					;
				else {
					// Memberships are scaled by 255 for image output, so 0.5 becomes 127.5.
					memshipB = fCMeansB.getRankedMFData(0);
					for (long i = 0; i < memshipB.length; i++)
						memshipB.set(i, memshipB.get(i) * 255);

				}
				fCMeansB = null;
			} else {
				fCMeRevB = new xFuzzyCMeansClusterRevFB(coordsR, numClust,
						maxIter, fuzziness, epsilon);
				fCMeRevB.setRandomSeed(randomSeed);
				fCMeRevB.run();
				clustIndxB = fCMeRevB.getAllMemberIndices(0);
				if (!memShipFun)
					;
				else {
					memshipB = fCMeRevB.getRankedMFData(0);
					for (long i = 0; i < memshipB.length; i++)
						memshipB.set(i, memshipB.get(i) * 255);

				}
				fCMeRevB = null;

			}

			break;

		}

		case 2: {
			title = "mean shift r=" + kernelRad + ", max=" + maxIter;
			Object[] msres = null;
			if (!coorViceVersa) {
				meanShiftB = new xMeanShiftFB();
				msres = meanShiftB.meanShiftClusterPercent(coordsB, kernelRad,
						randomSeed);
			} else {
				meanShiftBR = new xMeanShiftRevFB();
				msres = meanShiftBR.meanShiftClusterPercent(coordsR, kernelRad,
						randomSeed);
			}
			clustIndxB = (xBigArrLong[]) msres[2];
			msres = null;
			break;

		}

		case 3: {
			title = "expectation-maximization #" + numClust + ", max=" + maxIter;
			float[][] initMeans = null;
			int initmode = 10;
			int ncluster = -1;
			xBigArrInt fclind;
			ijps = new xIJprintln("EM ");

			if (!coorViceVersa) {
				xnExpectationMaximizationFB.ps = ijps;
				emob = new xnExpectationMaximizationFB(coordsB, numClust, doNorm,
						initMeans, kMeansMaxIter, randomSeed, maxIter, maxErr,
						initmode, ncluster);
				emob.cluster();
				fclind = emob.clind;
				emob = null;
			} else {
				xnExpectationMaximizatRevFB.ps = ijps;
				emrb = new xnExpectationMaximizatRevFB(coordsR, numClust, doNorm,
						initMeans, kMeansMaxIter, randomSeed, maxIter, maxErr,
						initmode, ncluster);
				emrb.cluster();
				fclind = emrb.clind;
				emrb = null;
			}

			// Turns the per-pixel cluster id vector into one index list per cluster.
			clustIndxB = xnExpectationMaximizationFB.clind2clustind(fclind);
			fclind = null;
			break;

		}

		case 4: {
			title = "minimizing the distance to cluster centers predefined in \""
					+ clustFile + "\"";
			// An empty name is rejected before the file system is checked.
			if (clustFile.length() == 0 || !new File(clustFile).exists()) {
				IJ.error("Error", "Cluster centers file \"" + clustFile
						+ "\" does not exist");
				return null;
			}
			boolean indizes = true;
			Object[] adc = xClusterImageF.readCenters(clustFile, indizes);
			clustNames = (String[]) adc[0];
			String[] clustColors = (String[]) adc[1];
			double[][] clustCenters = (double[][]) adc[2];

			if (coordsB == null) {
				IJ.error("Error", "Null pointer for coordinates array");
				return null;
			}

			ijps = new xIJprintln("Predefined centers ");
			xClusterImageF.ps = ijps;

			Object[] dco = null;
			if (!coorViceVersa) {
				// In this layout each coordinate vector holds one value per source image, so its
				// length must equal the center dimension.
				if (coordsB.get(0).length != clustCenters[0].length) {
					IJ.error(
							"Error",
							"Vector number of source images for clustering "
									+ coordsB.get(0).length
									+ " is not the same as the "
									+ "vector dimension of the cluster centers "
									+ clustCenters[0].length);
					return null;
				}
				dco = xClusterImageF.clusterMinDistB(coordsB, clustNames,
						clustCenters, doFktCorr, doOffCorr, indizes);
			} else {
				// In the reversed layout there is one array per source image, so the array count
				// must equal the center dimension.
				if (coordsR.length != clustCenters[0].length) {
					IJ.error(
							"Error",
							"Vector number of source images for clustering "
									+ coordsR.length
									+ " is not the same as the "
									+ "vector dimension of the cluster centers "
									+ clustCenters[0].length);
					return null;
				}

				dco = xClusterImageF.clusterMinDistB2(coordsR, clustNames,
						clustCenters, doFktCorr, doOffCorr, indizes);
			}
			clustIndxB = (xBigArrLong[]) dco[0];
			clustND = (int[]) dco[1];
			dco = null;
			break;

		}

		case 5: {
			title = "assuming images to be already clustered";
			Object[] aco = null;
			if (!coorViceVersa)
				aco = xClusterImageF.noClusteringB(coordsB);
			else
				aco = xClusterImageF.noClusteringB2(coordsR);
			clustIndxB = (xBigArrLong[]) aco[0];
			aco = null;
			break;

		}

		case 6: {
			title = "k-means2 #" + numClust + ", max=" + maxIter;
			float[][] initMeans = null;
			int insertCenters = -1;
			if (true)
				insertCenters = 1;
			int parallel = 1;
			// A negative limitMinDiffMax runs k-means on all available processors.
			if (limitMinDiffMax < 0)
				parallel = Runtime.getRuntime().availableProcessors();
			ijps = new xIJprintln("K-means parallel " + parallel + " ");

			Object[] aco;
			if (!coorViceVersa) {
				xKmeansFB.ps = ijps;
				aco = xKmeansFB.cluster(coordsB, numClust, initMeans, randomSeed,
						maxIter, insertCenters, parallel);
			} else {
				xKmeansRevFB.ps = ijps;
				aco = xKmeansRevFB.cluster(coordsR, numClust, initMeans, randomSeed,
						maxIter, insertCenters, parallel);
			}
			xBigArrInt clind = (xBigArrInt) aco[0];
			aco = null;
			// transform clustID-vector into a list of cluster indices
			clustIndxB = xKmeansFB.clind2clustind(clind);
			clind = null;
			break;

		}

		case 7: {
			title = "ELKI clustering parameters \"" + elkiParams + "\"";
			ijps = new xIJprintln("ELKI clustering ");
			xElkiClustering.ps = ijps;

			xBigArrInt clind;

			if (!coorViceVersa)
				clind = (xBigArrInt) xElkiClustering.clusterByElki(coordsB,
						elkiParams, true);
			else
				clind = (xBigArrInt) xElkiClustering.clusterByElki(coordsR,
						elkiParams, true, true);

			if (clind == null) {
				IJ.showMessage(
						"Error",
						".jar file for ELKI could not be found! \n"
								+ "Please download and install the .jar library from \n"
								+ "http://elki.dbs.ifi.lmu.de/ \n"
								+ "and copy it to the \"plugins\" directory.");
				return null;
			}
			// transform clustID-vector into a list of cluster indices
			clustIndxB = (xBigArrLong[]) xClusterImageF.transformToIndicesB(clind)[0];
			clind = null;
			break;

		}

		default: // none
		}

		// ncluster keeps the cluster count from before joining.
		int ncluster = clustIndxB.length;

		title = title + ", limitMinDiffTot=" + limitMinDiffTot
				+ ", limitMinDiffMax=" + limitMinDiffMax + ", limitClustPix="
				+ limitClustPix + ", limitRatSurf=" + limitRatSurf / 100.0;
		title = checkForImageName(title);
		monitor.stop();

		float[][] fczB = null;
		float[][] fczwB = null;
		float[][] statMinB = null;
		float[][] statMaxB = null;
		float[][] labMinB = null;
		float[][] labMaxB = null;
		float[][] labAvgB = null;
		float[][] RGBavgB = null;

		double[] minDiffB = null;
		int[] minClB = null;
		double[] maxDiffB = null;
		int[] maxClB = null;
		double[] sumDiffB = null;
		int[] clj4B = null;
		long[] maxPixelsB = null;
		double[] ratMaxB = null;
		double[] distMaxB = null;
		int count = 0;
		int counti = -1;
		int countj = -1;

		// Each pass recomputes the statistics and joins one pair of clusters, so the count drops
		// by one per pass. The loop ends when no cluster breaks any limit.
		for (;;) {

			// calcMinDeviationsB may return a new cluster list, so clustIndxB is taken back from
			// its result. ratMaxB holds the values carried over from the last join, with 0.0 in
			// the slot of the merged cluster.
			Object[] obs = calcMinDeviationsB(clustIndxB, ratMaxB);
			fczB = (float[][]) obs[0];
			fczwB = (float[][]) obs[1];
			sumDiffB = (double[]) obs[2];
			minClB = (int[]) obs[3];
			maxDiffB = (double[]) obs[4];
			maxClB = (int[]) obs[5];
			clj4B = (int[]) obs[6];
			maxPixelsB = (long[]) obs[8];
			ratMaxB = (double[]) obs[9];
			clustIndxB = (xBigArrLong[]) obs[10];
			obs = null;

			// selektion for minDiffTot, -max, -numPix & surfacicMax

			double minDiffTot = Double.MAX_VALUE;
			double minDiffMax = Double.MAX_VALUE;
			long minClustPix = Long.MAX_VALUE;
			double maxClustSurf = 0.0d;

			int isurfMax = -1;
			int joinTyp = ' ';
			// Every accepted test overwrites counti, countj and joinTyp. The pair that is joined
			// therefore comes from the last update in this loop: later clusters, and within one
			// cluster the later tests, win over earlier ones.
			for (int i = 0; i < clustIndxB.length; i++) {
				// Limits are compared by absolute value, because the sign of limitMinDiffMax also
				// selects parallel k-means. limitRatSurf is a percentage: 100 means a ratio of
				// 1.0.
				if (ratMaxB[i] > java.lang.Math.abs(limitRatSurf) / 100.0)
					if (ratMaxB[i] > maxClustSurf) {
						maxClustSurf = ratMaxB[i];
						isurfMax = i;
						counti = i;
						countj = minClB[i];
						joinTyp = 's';
					}
				if (maxPixelsB[i] < java.lang.Math.abs(limitClustPix))
					if (maxPixelsB[i] < minClustPix) {
						minClustPix = maxPixelsB[i];
						isurfMax = i;
						counti = i;
						countj = minClB[i];
						joinTyp = 'n';
					}
				if (sumDiffB[i] < java.lang.Math.abs(limitMinDiffTot))
					if (sumDiffB[i] < minDiffTot) {
						minDiffTot = sumDiffB[i];
						isurfMax = i;
						counti = i;
						countj = minClB[i];
						joinTyp = 't';
					}
				if (maxDiffB[i] < java.lang.Math.abs(limitMinDiffMax))
					if (maxDiffB[i] < minDiffMax) {
						minDiffMax = maxDiffB[i];
						isurfMax = i;
						counti = i;
						// A join on the maximum difference pairs the cluster with maxClB[i]; all
						// other criteria use minClB[i].
						countj = maxClB[i];
						joinTyp = 'm';
					}
			}
			if (isurfMax >= 0) {
				count++;
				String ja = "";
				// Digit width for the status line: ceil(log10(n + 0.0001)). With 7 clusters this
				// is 1, and with 10 it is 2. The small offset keeps exact powers of ten from
				// getting one digit too few.
				int ilog = (int) java.lang.Math.ceil(java.lang.Math
						.log(ncluster + 0.0001) / java.lang.Math.log(10.0));
				IJ.showStatus(xFormat
						.sprintf(
								"join clusters: %" + ilog + "d - %"
										+ ilog + "d (%s)",
								new xParam().put(counti).put(countj)
										.put((char) joinTyp)));
				xBigArrLong clusti = new xBigArrLong(clustIndxB[counti].length
						+ clustIndxB[countj].length);
				long lidx = 0L;
				for (long i = 0; i < clustIndxB[counti].length; i++)
					clusti.set(lidx++, clustIndxB[counti].get(i));
				for (long i = 0; i < clustIndxB[countj].length; i++)
					clusti.set(lidx++, clustIndxB[countj].get(i));
				// The surviving clusters keep their order, and the merged cluster is appended as
				// the last entry.
				xBigArrLong[] clustIndxBnew = new xBigArrLong[clustIndxB.length - 1];
				double[] ratMaxBnew = new double[clustIndxB.length - 1];
				double[] distMaxBnew = null;
				int[] clu4ndx = new int[clustIndxB.length - 1];
				int idx = 0;
				for (int i = 0; i < clustIndxB.length; i++) {
					if (i != counti && i != countj) {
						clustIndxBnew[idx] = clustIndxB[i];
						ratMaxBnew[idx] = ratMaxB[i];
						if (clustND != null)
							clu4ndx[idx] = clustND[i];
						idx++;
					}
				}
				clustIndxBnew[idx++] = clusti;
				clustIndxB = clustIndxBnew;
				ratMaxB = ratMaxBnew;
				// The merged cluster keeps the predefined-center id of countj.
				if (clustND != null) {
					// the joined cluster was stored last
					clu4ndx[idx - 1] = clustND[countj];
					clustND = clu4ndx;
				}

			} else
				break;
		}

		// Sorting reorders every per-cluster array together, so all of them must be taken from its
		// result.
		Object[] sco = sortClustDataB(fczB, fczwB, ratMaxB, clustND, clustIndxB);
		int[] sortIdx = (int[]) sco[0];
		fczB = (float[][]) sco[1];
		fczwB = (float[][]) sco[2];
		minDiffB = (double[]) sco[3];
		minClB = (int[]) sco[4];
		maxDiffB = (double[]) sco[5];
		int[] clMaxDiffB = (int[]) sco[6];
		clj4B = (int[]) sco[7];
		int[] fclu4ndx = (int[]) sco[8];
		maxPixelsB = (long[]) sco[9];
		sumDiffB = (double[]) sco[10];
		clustND = (int[]) sco[11];

		clustIndxB = (xBigArrLong[]) sco[12];
		sco = null;
		int[] clusterColor = null;
		// Beyond 255 clusters a different color table is used. The table is cut down to exactly
		// one color per cluster.
		if (clustIndxB.length > 255)
			clusterColor = xRandomRGB.ncolorTable(clustIndxB.length, 0.3);
		else
			clusterColor = xRandomRGB.colorTable(clustIndxB.length, 20, 95);
		int[] RGB = new int[clustIndxB.length];

		System.arraycopy(clusterColor, 0, RGB, 0, RGB.length);
		clusterColor = RGB;

		if (clustNames != null && clustND != null) {
			clustLabels = new String[ncluster];
			for (int i = 0; i < ncluster; i++)
				clustLabels[i] = clustNames[clustND[i]];
		}
		String[] captions = null;
		if (caps.trim().length() > 0) {
			// "@" builds the captions from the non-empty selected labels, each reduced to a file
			// name without path or extension. "dir\\band3.tif" becomes "band3".
			if (caps.trim().equals("@")) {
				String[] captions2 = new String[selectedLabels.length];
				int jdx = 0;
				for (int i = 0; i < selectedLabels.length; i++)
					if (selectedLabels[i].length() > 0) {
						captions2[jdx] = selectedLabels[i].replace('\\', '/');
						if (captions2[jdx].indexOf('/') >= 0)
							captions2[jdx] = captions2[jdx]
									.substring(captions2[jdx].lastIndexOf('/') + 1);
						if (captions2[jdx].indexOf('.') >= 0)
							captions2[jdx] = captions2[jdx].substring(0,
									captions2[jdx].lastIndexOf('.'));
						jdx++;
					}
				captions = new String[jdx];
				System.arraycopy(captions2, 0, captions, 0, captions.length);
				captions2 = null;
			} else {
				// Captions are split at every single space. "a b c" gives three captions, and
				// doubled spaces give empty entries.
				int count2 = 0;
				String capsi = caps;
				while (capsi.indexOf(' ') >= 0) {
					capsi = capsi.substring(capsi.indexOf(' ') + 1);
					count2++;
				}
				capsi = caps;
				captions = new String[count2 + 1];
				for (int i = 0; i < count2; i++) {
					captions[i] = capsi.substring(0, capsi.indexOf(' ')).trim();
					capsi = capsi.substring(capsi.indexOf(' ') + 1);
				}
				captions[count2] = capsi.trim();
			}
		}
		String sta = null;
		if (clustInfoIndex > 0) {
			String[] fo = infoStr((stack0 != null), maxPixelsB, sumDiffB,
					fczB, fczwB, selectedLabels, fweights, mainIDchosen,
					minDiffB, minClB, maxDiffB, clMaxDiffB, clj4B, title,
					clustLabels, captions, clusterColor, ziffNachkomma,
					doChInfo);

			sta = fo[0];
			infoStr = fo[1];
			fo = null;

		}
		if (clustInfoIndex > 1) {
			String[] images = null;
			int count2 = 0;
			if (captions != null) {
				// Non-empty labels take the next caption. Empty labels get a blank while captions
				// remain, and labels left over after that show their index.
				images = new String[selectedLabels.length];
				for (int i = 0; i < selectedLabels.length; i++) {
					if (selectedLabels[i].length() > 0 && count2 < captions.length)
						images[i] = captions[count2++];
					else if (count2 < captions.length) {
						images[i] = " ";
					} else
						images[i] = "" + i;

				}

			}
			this.plots(clustLabels, fczB, fczwB, sta, clusterColor, images);
		}

		// in Matrix umrechnen
		xBigArrLong cord = null;
		// cord maps the n-th coordinate to the pixel index of the n-th true mask entry. The number
		// of coordinates must equal the number of true mask entries.
		if (maskB != null) {
			if (!coorViceVersa)
				cord = new xBigArrLong(coordsB.length);
			else
				cord = new xBigArrLong(coordsR[0].length);
			long nx = 0L;
			for (long i = 0; i < maskB.length; i++)
				if (maskB.get(i))
					cord.set(nx++, i);

		}
		// Cluster labels are 1-based, and pixels that belong to no cluster stay 0.
		xBigArrInt cmat = new xBigArrInt(mainImaLen);

		for (int i = 0; i < clustIndxB.length; i++) {
			xBigArrLong clusti = clustIndxB[i];

			if (maskB == null)
				for (long j = 0; j < clusti.length; j++)
					cmat.set(clusti.get(j), i + 1);
			else
				for (long j = 0; j < clusti.length; j++)
					cmat.set(cord.get(clusti.get(j)), i + 1);
		}
		// Gray-level output writes the cluster's feature value of the chosen channel. When typMain
		// is 4 it writes the fclu4ndx entry instead. Pixels outside the mask stay 0 in both cases.
		if (grayLevel) {
			if (typMain != 4) {
				xBigArrFloat cfl = new xBigArrFloat(cmat.length);
				for (long i = 0; i < cmat.length; i++)
					if (maskB == null || maskB.get(i))
						cfl.set(i, fczB[cmat.get(i) - 1][mainChanChosen]);
				return new Object[] { cfl, memshipB, sta };
			}
			xBigArrInt cmatti = new xBigArrInt(cmat.length);
			for (long i = 0; i < cmat.length; i++)
				if (maskB == null || maskB.get(i))
					cmatti.set(i, fclu4ndx[cmat.get(i) - 1]);

			return new Object[] { cmatti, memshipB, sta };
		}
		// Turns the 1-based labels into RGB values from the cluster color table.
		xBigArrInt cmati = new xBigArrInt(xRandomRGB.colorizeLabels(cmat.get(),
				clusterColor));

		return new Object[] { cmati, memshipB, sta };
	}

}
