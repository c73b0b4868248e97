import ij.IJ;
import ij.ImageStack;
import ij.gui.DialogListener;
import ij.plugin.filter.PlugInFilter;
import java.awt.event.ActionListener;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.File;

import javax.swing.Timer;

import xjava.cluster.ClusterF;
import xjava.cluster.KMeansF;
import xjava.cluster.xBenchmarkedKMeansF;
import xjava.cluster.xBenchmarkedKMeansRevF;
import xjava.cluster.xClusterImageF;
import xjava.cluster.xElkiClustering;
import xjava.cluster.xFuzzyCMeansClusterRevF;
import xjava.cluster.xFuzzyCMeansClusteringF;
import xjava.cluster.xKmeansF;
import xjava.cluster.xKmeansRevF;
import xjava.cluster.xMeanShiftF;
import xjava.cluster.xMeanShiftRevF;
import xjava.cluster.xnExpectationMaximizatRevF;
import xjava.cluster.xnExpectationMaximizationF;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xIJprintln;
import xjava.utilities.xRandomRGB;

public class xCluster_Image implements PlugInFilter, DialogListener, ActionListener
	{
	/**
	 * Order must match the cases of the switch in clustering(); clusteringIndex selects both.
	 */
	private static String[] clustering = {
		"K-means",
		"Fuzzy C-means",
		"Mean shift",
		"Expectation-maximization",
		"Predefined centers",
		"None",
		"K-means parallel",
		"ELKI"
		};

	private static int clusteringIndex = 0;
	private static int numClust = 2;
	private static int maxIter = 100;
	private static long randomSeed = 0l;
	private static double fuzziness = 2f;
	private static double epsilon = 0f;
	private static boolean memShipFun = false;
	/**
	 * Passed to ELKI as given.
	 */
	private static String elkiParams = "-algorithm clustering.kmeans.KMeansLloyd -kmeans.k 7 "
		+ "-projhistogram.curves -parallel.clusteroutline.straight";

	/**
	 * Kernel radius for mean shift.
	 */
	private static double kernelRad = 50.0;

	/**
	 * Passed to expectation-maximization.
	 */
	private static float doNorm = 1f;

	/**
	 * Error limit passed to expectation-maximization.
	 */
	private static float maxErr = 1e-9f;

	/**
	 * K-means iterations passed to expectation-maximization.
	 */
	private static int kMeansMaxIter = 50;

	/**
	 * name of the file with the predefined cluster centers
	 */
	static String clustFile = "";

	/**
	 * For predefined cluster centers, decides whether the calculation of the minimum image
	 * distance takes into account a multiplicative factor.
	 */
	private static boolean doFktCorr = true;
	/**
	 * For predefined cluster centers, decides whether the calculation of the minimum image
	 * distance takes into account an offset.
	 */
	private static boolean doOffCorr = false;


	/**
	 * For all cluster methods, the total deviation under which a cluster is joined with its
	 * nearest cluster.
	 */
	private static double limitMinDiffTot = 0.0;
	/**
	 * For all cluster methods, the maximum deviation under which a cluster is joined with its
	 * nearest cluster; a negative value also lets parallel K-means use all processors.
	 */
	private static double limitMinDiffMax = 0.0;
	/**
	 * For all cluster methods, the number of the pixels of a cluster under that two clusters
	 * are to be merged.
	 */
	private static long limitClustPix = 0;
	/** For all cluster methods, the percentage, above that two clusters are to be merged */
	private static double limitRatSurf = 100;

	/** 0: no info, > 0: info string, > 1: info string and plots */
	private static int clustInfoIndex = 0;

	/** option passed on to the info string of the clusters */
	private static boolean doChInfo = false;

	/**
	 * number of digits after the point of the numbers in the info
	 */
	private static int ziffNachkomma = -1;

	/**
	 * captions configuration string, either "@" for the names of the selected labels or a
	 * space separated list
	 */
	private static String caps = "";

	/**
	 * Result option for colored image or a gray image with pixels colored with the average of
	 * the cluster members.
	 */
	private static boolean grayLevel = false;

	/**
	 * Weight factors for the different images.
	 */
	private static float[] fweights = null;


	/** ImageJ ID of the main image */
	private int mainIDchosen = 0;
	/** channel used for the gray level result */
	private int mainChanChosen = 0;
	/** ImageJ type of the main image */
	private int typMain = -1;
	/**
	 * Pixel count of the main image; the size of the label array.
	 */
	private long mainImaLen;

	/**
	 * Names read from the centers file; clustLabels holds one name per cluster.
	 */
	private String[] clustNames = null;
	private String[] clustLabels = null;
	/** true, if the first index of 'coords' is the vector component instead of the vector */
	private boolean coorViceVersa = false;

	/** the vectors to cluster, see 'coorViceVersa' */
	private float[][] coords;

	/** pixel mask, only pixels set true are clustered */
	private boolean[] mask;

	/** the information line */
	private String infoStr = "";

	/** source stack, if any */
	private ImageStack stack0 = null;

	private String[] selectedLabels = null;

	private String title = "";


	private KMeansF mKMeans = null;
	private xFuzzyCMeansClusteringF fCMeans = null;
	private xFuzzyCMeansClusterRevF fCMeRev = null;

	private xMeanShiftF meanShift = null;
	private xMeanShiftRevF meanShiftR = null;

	private xnExpectationMaximizationF emo = null;
	private xnExpectationMaximizatRevF emr = null;

	/**
	 * Periodic callback to this listener during clustering.
	 */
	private Timer monitor;

	private xIJprintln ijps = null;

	/**
	 * Gray ramp: index i maps to red=green=blue=i.
	 */
	private static ColorModel makeDefaultColorModel()
		{
		byte[] reds = new byte[256];
		byte[] greens = new byte[256];
		byte[] blues = new byte[256];
		for (int i = 0; i < 256; i++)
			{
			reds[i] = (byte) i;
			greens[i] = (byte) i;
			blues[i] = (byte) i;
			}

		return new IndexColorModel(8, 256, reds, greens, blues);
		}

	/**
	 * Clusters 'coords' with the chosen method, joins clusters according to the limits and
	 * builds the result image.
	 * <p>
	 * @return Object[]:<br>
	 *         0) float[] = gray values or int[] = pixels, 1) float[] = membership function,
	 *         2) String = info
	 */
	private Object[] clustering()
		{
		// Calls actionPerformed every 2 s while the clustering runs; stopped once the method has
		// its clusters.
		monitor = new Timer(2000, this);
		monitor.start();

		int[][] cl = (int[][]) null; // vector ID's for the clusters
		int[] vectorIDs = null; // for an eventually sorted cluster vector ID
		float[] mrf = null; // membership function
		switch (clusteringIndex)
			{
			case (0): // K-means
				{
				title = "K-means" + " #" + numClust + ", max=" + maxIter;
				int vers = 1;
				if (!coorViceVersa)
					{
					if (vers == 1) mKMeans = new
						xBenchmarkedKMeansF(coords, numClust, maxIter, randomSeed);
					}
				else
					{
					if (vers == 1) mKMeans = new
						xBenchmarkedKMeansRevF(coords, numClust, maxIter, randomSeed);
					}
				if (mKMeans == null)
					{
					IJ.error("Error", "BenchmarkedKMeans failed");
					return null;
					}
				mKMeans.run();
				ClusterF[] cf = mKMeans.getClusters();
				if (cf == null)
					{
					IJ.error("Error", "getting clusters in KMeans failed");
					return null;
					}
				mKMeans = null;
				cl = new int[cf.length][];
				for (int i = 0; i < cl.length; i++)
					cl[i] = cf[i].getMemberIndexes();
				}
				break;
			case (1): // fuzzy C-means
				{
				title = "fuzzy C-means" + " #" + numClust + ", fz=" + fuzziness + ", max=" + maxIter;
				if (!coorViceVersa)
					{
					fCMeans = new xFuzzyCMeansClusteringF(coords, numClust, maxIter, fuzziness, epsilon);
					fCMeans.setRandomSeed(randomSeed);
					fCMeans.run();

					cl = fCMeans.getAllMemberIndices(0);
					if (memShipFun)
						{
						mrf = fCMeans.getRankedMFData(0);
						// Membership values are scaled to the gray range, e.g. 0.5 becomes 127.5.
						for (int i = 0; i < mrf.length; i++)
							mrf[i] *= 255.0f;
						}
					fCMeans = null;
					}
				else
					{
					fCMeRev = new xFuzzyCMeansClusterRevF(coords, numClust, maxIter, fuzziness, epsilon);
					fCMeRev.setRandomSeed(randomSeed);
					fCMeRev.run();

					cl = fCMeRev.getAllMemberIndices(0);
					if (memShipFun)
						{
						mrf = fCMeRev.getRankedMFData(0);
						for (int i = 0; i < mrf.length; i++)
							mrf[i] *= 255.0f;
						}
					fCMeRev = null;
					}
				}
				break;
			case (2): // mean shift
				{
				title = "mean shift" + " r=" + kernelRad + ", max=" + maxIter;
				Object[] memb; // results
				if (!coorViceVersa)
					{
					meanShift = new xMeanShiftF();
					memb = meanShift.meanShiftClusterPercent(coords, kernelRad, randomSeed);
					}
				else
					{
					meanShiftR = new xMeanShiftRevF();
					memb = meanShiftR.meanShiftClusterPercent(coords, kernelRad, randomSeed);
					}

				// Element 2 of the mean shift result holds the member index lists.
				cl = (int[][]) memb[2];
				memb = null;
				}
				break;
			case (3): // expectation-maximization
				{
				title = "expectation-maximization #" + numClust + ", max=" + maxIter;

				float[][] initCenters = null; // no initial cluster centers
				int vb = 10;
				int embhendhLogLev = 1;
				ijps = new xIJprintln("EM ");
				int[] clind = null;
				if (!coorViceVersa)
					{
					// The static printer is set before the EM object is built so that its messages
					// get the "EM " prefix.
					xnExpectationMaximizationF.ps = ijps;
					emo = new xnExpectationMaximizationF(coords, numClust, doNorm, initCenters,
						kMeansMaxIter, randomSeed, maxIter, maxErr, vb, embhendhLogLev);
					emo.cluster();
					clind = emo.clind;
					emo = null;
					}
				else
					{
					xnExpectationMaximizatRevF.ps = ijps;
					emr = new xnExpectationMaximizatRevF(coords, numClust, doNorm, initCenters,
						kMeansMaxIter, randomSeed, maxIter, maxErr, vb, embhendhLogLev);
					emr.cluster();
					clind = emr.clind;
					emr = null;
					}

				// Converts one cluster index per vector into one member list per cluster.
				cl = xnExpectationMaximizationF.clind2clustind(clind);
				}
				break;
			case (4): // predefined centers
				title = "minimizing the distance to cluster centers predefined in " + "\"" + clustFile
					+ "\"";
				{
				if (clustFile.length() != 0 && new File(clustFile).exists() == true)
					{
					boolean vierzeil =
						true;
					// The same 'vierzeil' flag is passed to reading and to clustering so both
					// agree on the file layout.
					Object[] obb = xClusterImageF.readCenters(clustFile, vierzeil);
					clustNames = (String[]) obb[0];
					String[] clusterNames = (String[]) obb[1];
					double[][] mr = (double[][]) obb[2];
					if (coords == null)
						{
						IJ.error("Error", "Null pointer for coordinates array");
						return null;
						}
					ijps = new xIJprintln("Predefined centers ");
					xClusterImageF.ps = ijps;
					Object[] obr = (Object[]) null;
					if (!coorViceVersa)
						{
						// Without 'coorViceVersa' the second index of 'coords' is the component,
						// so its length must equal the center dimension; otherwise the first index
						// is.
						if (coords[0].length != mr[0].length)
							{
							IJ.error("Error", "Vector number of source images for clustering "
								+ coords[0].length + " is not the same as the "
								+ "vector dimension of the cluster centers " + mr[0].length);
							return null;
							}
						obr = xClusterImageF.clusterMinDist(coords, clustNames, mr, doFktCorr,
							doOffCorr, vierzeil);
						}
					else
						{
						if (coords.length != mr[0].length)
							{
							IJ.error("Error", "Vector number of source images for clustering "
								+ coords.length + " is not the same as the "
								+ "vector dimension of the cluster centers " + mr[0].length);
							return null;
							}
						obr = xClusterImageF.clusterMinDist2(coords, clustNames, mr, doFktCorr,
							doOffCorr, vierzeil);
						}
					cl = (int[][]) obr[0]; // vectorIDs
					vectorIDs = (int[]) obr[1];
					obr = null;
					}
				else
					{
					IJ.error("Error", "Cluster centers file " + '\"' + clustFile + '\"'
						+ " does not exist");
					return null;
					}
				}
				break;
			case (5): // no clustering
				title = "assuming images to be already clustered";
				{
				Object[] rksd;
				if (!coorViceVersa) rksd = xClusterImageF.noClustering(coords);
				else rksd = xClusterImageF.noClustering2(coords);
				cl = (int[][]) rksd[0];
				rksd = null;
				}
				break;
			case (6): // K-means parallel
				title = "k-means2 #" + numClust + ", max=" + maxIter;
				{
				float[][] initCenters = null; // no initial cluster centers

				int doParallel = -1;
				if (true) doParallel = 1;
				int num_threads = 1;
				// Only a negative limitMinDiffMax switches to all processors. The join loop uses
				// Math.abs, so -0.5 both uses every core and joins clusters whose maximum
				// deviation is below 0.5.
				if (limitMinDiffMax < 0) num_threads = Runtime.getRuntime().availableProcessors();

				ijps = new xIJprintln("K-means parallel " + num_threads + " ");
				Object[] resobj = null;
				if (!coorViceVersa)
					{
					xKmeansF.ps = ijps;
					resobj = xKmeansF.cluster(coords, numClust, initCenters, randomSeed, maxIter,
						doParallel, num_threads);
					}
				else
					{
					xKmeansRevF.ps = ijps;
					resobj = xKmeansRevF.cluster(coords, numClust, initCenters, randomSeed, maxIter,
						doParallel, num_threads);
					}

				int[] clind = (int[]) resobj[0];
				resobj = null;

				cl = xKmeansF.clind2clustind(clind);
				}
				break;
			case
			(7): // ELKI
				title = "ELKI clustering parameters " + '\"' + elkiParams + '\"';

				ijps = new xIJprintln("ELKI clustering ");
				xElkiClustering.ps = ijps;
				int[] clind = null;
				if (!coorViceVersa)
					clind = (int[]) xElkiClustering.clusterByElki(coords, elkiParams, true);
				else
					clind = (int[]) xElkiClustering.clusterByElki(coords, elkiParams, true, true);

				if (clind == null)
					{
					IJ.showMessage("Error",
						".jar file for ELKI could not be found! \nPlease download and "
						+ "install the .jar library " + "from \n"
						+ "http://elki.dbs.ifi.lmu.de/ " + "\n"
						+ "and copy it to the \"plugins\" "
						+ "directory.");
					return null;
					}
				// Element 0 holds the member index lists built from the per-vector ELKI labels.
				cl = (int[][]) xClusterImageF.transformToIndices(clind)[0];
				clind = null;
				break;
			}

		// Cluster count before any joining.
		int anz = cl.length;
		// limitRatSurf appears as a fraction, e.g. 100 shows as 1.0.
		title = title + ", limitMinDiffTot=" + limitMinDiffTot + ", limitMinDiffMax="
			+ limitMinDiffMax + ", limitClustPix=" + limitClustPix + ", limitRatSurf="
			+ limitRatSurf / 100;
		title = checkForImageName(title);

		monitor.stop();

		float[][] clustMeanA = (float[][]) null;
		float[][] clustMeanB = (float[][]) null;
		Object[] ro = null;
		double[] minDiffTot = null;
		int[] loBIndTot = null;
		double[] minDiffMax = null;
		int[] loBIndMax = null;
		int[] loCluStin = null;
		int[] loCluCoup = null;
		long[] loCluPixN = null;

		double[] pr = null;
		int loBInd = -1; // index of the cluster to join with
		int loCluStInd = -1;
		double minReDiffTot, minReDiffMax;

		int cou2coup; // number of coupled clusters
		int low;
		char buchst; // letter for status
		cou2coup = 0;

		// join clusters until no cluster violates a limit
		do
			{
			ro = calcMinDeviations(cl, pr);
			clustMeanA = (float[][]) ro[0];
			clustMeanB = (float[][]) ro[1];
			minDiffTot = (double[]) ro[2]; // total deviation to the nearest cluster
			loBIndTot = (int[]) ro[3]; // cluster, to which this deviation was
			minDiffMax = (double[]) ro[4]; // maximum deviation to the nearest cluster
			loBIndMax = (int[]) ro[5]; // cluster, to which this deviation was
			loCluStin = (int[]) ro[6];
			loCluCoup = (int[]) ro[7];
			loCluPixN = (long[]) ro[8]; // pixel number in that cluster
			pr = (double[]) ro[9];
			cl = (int[][]) ro[10];

			low = -1;
			buchst = ' ';
			minReDiffTot = Double.MAX_VALUE;
			minReDiffMax = Double.MAX_VALUE;
			long loCluPix = Long.MAX_VALUE;

			double lowPr = 0;

			// Each criterion keeps its own running extreme, but all four write the same 'low' and
			// 'loBInd'. The last match in scan order wins: a later cluster can displace an earlier
			// one chosen by another criterion, and for one cluster 'm' beats 't', which beats 'n',
			// which beats 's'. Only absolute values of the limits are compared, so a limit of zero
			// disables its criterion.
			for (int i = 0; i < cl.length; i++)
				{
				if (pr[i] > Math.abs(limitRatSurf) / 100.0 && pr[i] > lowPr)
					{
					lowPr = pr[i];
					low = i;
					loBInd = loBIndTot[i];
					buchst = 's';
					}
				if (loCluPixN[i] < Math.abs(limitClustPix) && loCluPixN[i] < loCluPix)
					{
					loCluPix = loCluPixN[i];
					low = i;
					loBInd = loBIndTot[i];
					buchst = 'n';
					}
				if (minDiffTot[i] < Math.abs(limitMinDiffTot) && minDiffTot[i] < minReDiffTot)
					{
					minReDiffTot = minDiffTot[i];
					low = i;
					loBInd = loBIndTot[i];
					buchst = 't';
					}
				if (minDiffMax[i] < Math.abs(limitMinDiffMax) && minDiffMax[i] < minReDiffMax)
					{
					minReDiffMax = minDiffMax[i];
					low = i;
					loBInd = loBIndMax[i];
					buchst = 'm';
					}
				}
			if (low >= 0)
				{
				cou2coup++;
				String mes = "";
				// Width of the cluster numbers in the status line, from the cluster count before
				// joining. For anz=7, log10(7.0001) gives 1 digit; for anz=10, log10(10.0001) is
				// just above 1 and gives 2 digits. The 1e-4 also keeps anz=1 from taking log(1)=0.
				int staLen0 = (int) Math.ceil(Math.log(anz + 1e-4) / Math.log(10));
				String staStr0 = "%" + staLen0 + "d";
				String staStr = "join clusters: " + staStr0 + " - " + staStr0 + " (%s)";
				IJ.showStatus(xFormat.sprintf(staStr, new xParam().put(low).put(loBInd).put(buchst)));

				// Members of 'low' come first, then those of 'loBInd'.
				int[] lowCl = new int[cl[low].length + cl[loBInd].length];
				int ii = 0;
				for (int i = 0; i < cl[low].length; i++)
					lowCl[ii++] = cl[low][i];
				for (int i = 0; i < cl[loBInd].length; i++)
					lowCl[ii++] = cl[loBInd][i];

				// Every pass removes the two partners and appends their union, so the cluster
				// count drops by one per join and the loop ends once no cluster meets a limit.
				int[][] clsof = new int[cl.length - 1][];
				// remove lowest and the coupled cluster
				double[] ampr = new double[cl.length - 1];
				int[] moD = null;
				if (vectorIDs != null) moD = new int[ampr.length];
				ii = 0;
				for (int i = 0; i < cl.length; i++)
					{
					if (!(i == low || i == loBInd))
						{
						clsof[ii] = cl[i];
						ampr[ii] = pr[i];
						if (vectorIDs != null) moD[ii] = vectorIDs[i];
						ii++;
						}
					}
				// add the joined cluster
				clsof[ii++] = lowCl;

				cl = clsof;
				pr = ampr;
				if (vectorIDs != null)
					{
					// The joined cluster keeps the vector ID of its partner 'loBInd', not that of
					// 'low'.
					moD[ii - 1] = vectorIDs[loBInd];
					vectorIDs = moD;
					}
				}
			}
		while (low >= 0);

		Object[] sorO = sortClustData(clustMeanA, clustMeanB, pr, vectorIDs, cl);

		int[] mOlA = (int[]) sorO[0];
		float[][] cEmit = (float[][]) sorO[1];
		float[][] kovarian = (float[][]) sorO[2];
		double[] pst = (double[]) sorO[3];
		int[] elements = (int[]) sorO[4];
		double[] rDistM = (double[]) sorO[5];
		int[] couClu = (int[]) sorO[6];
		int[] couClF = (int[]) sorO[7];
		int[] memClu = (int[]) sorO[8];
		long[] pixClu = (long[]) sorO[9];
		double[] macDist = (double[]) sorO[10];
		int[] num1Ma = (int[]) sorO[11]; // index of the cluster name
		cl = (int[][]) sorO[12];

		int[] colT;

		// More than 255 clusters use a different color generator.
		if (cl.length > 255) colT = xRandomRGB.ncolorTable(cl.length, 0.30);
		else colT = xRandomRGB.colorTable(cl.length, 20.0, 95.0);

		// One color per cluster, trimmed from the table.
		int[] cLut = new int[cl.length];
		System.arraycopy(colT, 0, cLut, 0, cLut.length);

		// Only predefined centers set clustNames; num1Ma then names each sorted cluster.
		if (clustNames != null && num1Ma != null)
			{
			clustLabels = new String[anz];
			for (int i = 0; i < anz; i++)
				clustLabels[i] = clustNames[num1Ma[i]];
			}

		String[] caps_values = null;
		if (caps.trim().length() > 0)
			{
			if (caps.trim().equals("@"))
				{
				// "@" takes the selected labels as captions without path or extension, e.g.
				// "dir\red.tif" becomes "red". Empty labels are skipped.
				String[] slListS = new String[selectedLabels.length];
				int ind = 0;
				for (int fr = 0; fr < selectedLabels.length; fr++)
					{
					if (selectedLabels[fr].length() > 0)
						{
						slListS[ind] = selectedLabels[fr].replace('\\', '/');
						if (slListS[ind].indexOf('/') >= 0)
							slListS[ind] = slListS[ind].substring(slListS[ind].lastIndexOf('/') + 1);
						if (slListS[ind].indexOf('.') >= 0)
							slListS[ind] = slListS[ind].substring(0, slListS[ind].lastIndexOf('.'));
						ind++;
						}
					}
				String[] tmp = new String[ind];
				System.arraycopy(slListS, 0, tmp, 0, ind);
				slListS = null;
				caps_values = tmp;
				tmp = null;
				}
			else
				{
				// Splits at every single space into spaces+1 fields, so "a b  c" gives "a", "b",
				// "", "c".
				int cou = 0;
				String fxy = caps;
				while (fxy.indexOf(' ') >= 0)
					{
					fxy = fxy.substring(fxy.indexOf(' ') + 1);
					cou++;
					}
				fxy = caps;
				String[] capsv = new String[cou + 1];
				for (int fr = 0; fr < cou; fr++)
					{
					capsv[fr] = fxy.substring(0, fxy.indexOf(' ')).trim();
					fxy = fxy.substring(fxy.indexOf(' ') + 1);
					}
				capsv[cou] = fxy.trim();
				caps_values = capsv;
				}
			}

		String inSplot = null;
		if (clustInfoIndex > 0)
			{
			String[] inn = infoStr(stack0!= null, pixClu, macDist, cEmit, kovarian, selectedLabels,
				fweights, mainIDchosen, pst, elements, rDistM, couClu, couClF, title,
				clustLabels, caps_values, cLut, ziffNachkomma, doChInfo);
			inSplot = inn[0];
			infoStr = inn[1];
			inn = null;
			}
		if (clustInfoIndex > 1)
			{
			String[] slListS = null;
			if (caps_values != null)
				{
				// Non-empty labels take the captions in order. An empty label gets " " while
				// captions remain. Once the captions run out, the label's index is used.
				slListS = new String[selectedLabels.length];
				int u = 0;
				for (int fr = 0; fr < selectedLabels.length; fr++)
					{
					if (selectedLabels[fr].length() > 0 && u < caps_values.length)
						slListS[fr] = caps_values[u++];
					else if (u < caps_values.length) slListS[fr] = " ";
					else slListS[fr] = "" + fr;
					}
				}
			plots(clustLabels, cEmit, kovarian, inSplot, cLut, slListS);
			}
		
		int mo = 0;
		// labels cluster-wise
		int[] maskInd = null; //list of the coordinates for a calculated mask
		// Cluster members index the masked pixels only. maskInd maps them back to image positions:
		// mask {F,T,F,T} gives maskInd {1,3,...}.
		if (mask != null)
			{
			if (!coorViceVersa) maskInd = new int[coords.length];
			else maskInd = new int[coords[0].length];
			int un = 0;
			for (int i = 0; i < mask.length; i++) if (mask[i]) maskInd[un++] = i;
			}
		// One 1-based cluster label per pixel of the main image; 0 is left where no cluster covers
		// the pixel.
		int[] labA = new int[(int) mainImaLen];
		for (int i = 0; i < cl.length; i++)
			{ 
			mo = i;
			int[] cll = cl[i];
			if (mask == null)
				{
				for (int in = 0; in < cll.length; in++)
					labA[cll[in]] = mo + 1;
				}
			else
				{
				for (int in = 0; in < cll.length; in++)
					labA[maskInd[cll[in]]] = mo + 1;
				}
			}
		maskInd = null;

		if (grayLevel)
			{
			// Type 4 is ImageJ's RGB type. RGB images get each cluster's memClu value as pixel,
			// others get the cluster mean of channel mainChanChosen. Pixels outside the mask stay
			// 0.
			if (typMain != 4)
				{
				float[] marIn = new float[labA.length];
				for (int i = 0; i < labA.length; i++)
					if (mask == null || mask[i])
						marIn[i] = cEmit[labA[i] - 1][mainChanChosen];
				labA = null;
				return new Object[] { marIn, mrf, inSplot };
				}
			else
				{
				int[] marIn = new int[labA.length];
				for (int i = 0; i < labA.length; i++)
					if (mask == null || mask[i])
						marIn[i] = memClu[labA[i] - 1];
				labA = null;
				return new Object[] { marIn, mrf, inSplot };
				}
			}
		else
			{
			int[] marIn = xRandomRGB.colorizeLabels(labA, cLut);
			labA = null;
			Object[] sar = { marIn, mrf, inSplot };
			marIn = null;
			return sar;
			}
		}
	}
