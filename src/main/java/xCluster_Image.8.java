import ij.IJ;
import ij.ImagePlus;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.plugin.frame.Recorder;
import java.awt.Button;
import java.awt.Color;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.ActionListener;
import java.util.Arrays;
import xjava.utilities.xBigArrBoolean;
import xjava.utilities.xBigArrFloat;
import xjava.utilities.xBigArrFloat2;
import xjava.utilities.xBigArrLong;
import xjava.utilities.xImageJhelp;
import xjava.utilities.xInputArgs;
import xjava.utilities.xNonBlockingGenericDialog;
import xjava.utilities.xSort;

public class xCluster_Image implements PlugInFilter, DialogListener, ActionListener{

	/**
	 * clusteringIndex is a position in this array, so reordering the entries changes which method
	 * a stored index selects.
	 */
	private static String[] clustering = new String[] {"K-means", "Fuzzy C-means", "Mean shift", "Expectation-maximization", "Predefined centers", "None", "K-means parallel", "ELKI"};
	private static int    clusteringIndex = 0;
	private static int     numClust        = 2;
	private static int     maxIter         = 100;
	private static long    randomSeed      = 0;
	private static double  fuzziness       = 2;
	private static boolean memShipFun      = false;
	private static String  elkiParams      = "-algorithm clustering.kmeans.KMeansLloyd -kmeans.k 7 -projhistogram.curves -parallel.clusteroutline.straight"; 
	private static double  kernelRad       = 50;
	private static float   doNorm          = 1f;
	private static float   maxErr          = 1e-9f;
	private static int     kMeansMaxIter   = 50;
	static String  clustFile       = "";
	private static Button editButton;
	private static boolean doFktCorr       = true;
	private static boolean doOffCorr       = false;
	private static double  limitMinDiffTot = 0;
	private static double  limitMinDiffMax = 0;
	private static long    limitClustPix   = 0;
	private static double  limitRatSurf    = 100;
	private static int     clustInfoIndex  = 0;
	private static boolean doChInfo        = false;
	private static int     ziffNachkomma   = -1;
	private static String  caps            = "";
	private static String  plotFilPath     = "";
	private static boolean grayLevel       = false;
	private static String  sortWhat        = "s";
	private static boolean doAllOpen       = false;
	private static boolean processStack    = false;
	private static boolean do3D            = false;
	private static String  sweights        = "";
	private static String  sourceMain;
	private static String[] sourcesList   = new String[] {""}; 
	private static int      sourcesListIndex = 0; 
	private static String   sourcesAdd  = ""; 
	private static String[] sourcesMask = new String[] {""}; 
	private static int      sourcesMaskIndex = 0; 
	GenericDialog gd;

	private int     stackSize = 1;
	private int     maxSlen;
	private int     anzChosen = 0;        // number of input images selected
	private int     mainChanChosen = 0;   // channel of principle input image selected
	private int     typMain = -1;

	private boolean coorViceVersa = false;

    private xBigArrFloat2 coordsB;
    private xBigArrFloat[] coordsR;

	private String imageTitle = null;
  	private xImageJhelp hlp;

	//  ----------------------------------------------
	//    sortClustDataB
	//  ----------------------------------------------
	public Object[] sortClustDataB (float[][] clustCentr, float[][] errMea, double[] stdDev, int[]  closCl, xBigArrLong[] bufInd)
	{
 
		int i, j, k;
		int[]     ind;
		xBigArrLong[] hiBuf;
	// value of the main channel for each cluster center (magnitude for RGB)
		float[] tmpMea = new float[bufInd.length];

		if (typMain == ImagePlus.COLOR_RGB) {
			for (i=0; i < bufInd.length; i++) {
				// RGB main sources occupy three consecutive channels starting at mainChanChosen.
				// The sort key is their Euclidean magnitude, e.g. (3,4,0) gives 5.
				tmpMea[i] =  (float) Math.sqrt(Math.pow(clustCentr[i][mainChanChosen+0],   2) +
						                       Math.pow(clustCentr[i][mainChanChosen+1], 2) + 
						                       Math.pow(clustCentr[i][mainChanChosen+2], 2));
			}
		} else {
				for (i=0; i < bufInd.length; i++) {
				tmpMea[i] = 	clustCentr[i][mainChanChosen];
				}
			}
		ind = new int[bufInd.length];
		for (i=0; i < bufInd.length; i++) ind[i] = i;
		if (sortWhat != null) {
			// A list that cannot be parsed is ignored, leaving the identity order from above. A
			// short list is padded with the identity for the remaining positions, e.g. "2,0" for 4
			// clusters becomes {2,0,2,3}.
			try {	ind = xInputArgs.parseNvariablesInt(sortWhat); } catch (Exception e) {};
			if (ind.length < bufInd.length) {
				int[] hi = new int[bufInd.length];
				System.arraycopy(ind, 0, hi, 0, ind.length);
				for (i=ind.length; i<bufInd.length; i++)  hi[i] = i;
				ind = hi;
			}
// 'm': ordering by the main channel value, 's': descending ordering by the cluster sizes
			if (sortWhat.charAt(0) == 'm') {
				ind = xSort.sort(tmpMea);
			} else if (sortWhat.charAt(0) == 's') {
				long[] propLeng = new long[bufInd.length];
				for (i=0; i < bufInd.length; i++) propLeng[i] = bufInd[i].length;
				int[] indScaes = xSort.sort(propLeng);
				ind = new int[propLeng.length];
				// xSort.sort is used here as returning indices in ascending order, so reading them
				// backwards yields descending cluster size.
				for (i=0; i<ind.length; i++)  ind[i] = indScaes[ind.length - 1 - i];
			}
		}
		// Only indices past the end are clamped, to the last cluster. Duplicates in the user list
		// are kept, so one cluster can then appear twice in the output and another not at all.
		for (i=0; i < bufInd.length; i++)	if (ind[i] >= bufInd.length) ind[i] = bufInd.length-1;
		// reorder all cluster data by the sort indices
		hiBuf = new xBigArrLong[bufInd.length];
		// From here on position i holds the data of the old cluster ind[i]. Every per-cluster
		// array, including the returned ind, uses this same mapping.
		for (i=0; i<bufInd.length; i++)  hiBuf[i] = bufInd[ind[i]];
		bufInd = hiBuf;
		hiBuf  = null;
		float[][] fhiBuf = new float[bufInd.length][];
		for (i=0; i<bufInd.length; i++)  fhiBuf[i] = clustCentr[ind[i]];
		clustCentr = fhiBuf;

		fhiBuf = new float[bufInd.length][];
		for (i=0; i<bufInd.length; i++)  fhiBuf[i] = errMea[ind[i]];
		errMea = fhiBuf;
		fhiBuf  = null;
		tmpMea   = null;
		double[] dhiBuf = null;
		if (stdDev != null) {
			dhiBuf = new double[bufInd.length];
			for (i=0; i<bufInd.length; i++)  dhiBuf[i] = stdDev[ind[i]];
			stdDev = dhiBuf; dhiBuf = null;
		}
		int[] ihiBuf = null;
		if (closCl != null) {
			ihiBuf = new int[bufInd.length];
			for (i=0; i<bufInd.length; i++)  ihiBuf[i] = closCl[ind[i]];
			closCl = ihiBuf; ihiBuf = null;
		}
		int[] grColor = null;
// determine also closest complete and maximal distant;
		double[] minDist = new double[bufInd.length];
		// With a single cluster no neighbour exists, so minDist and deltMax stay at
		// Double.MAX_VALUE and their index arrays stay 0.
		Arrays.fill(minDist, Double.MAX_VALUE);
		int[] indMinDist = new int[bufInd.length];
		double[] deltMax = new double[bufInd.length];
		Arrays.fill(deltMax, Double.MAX_VALUE);
		int[] indMaxDist = new int[bufInd.length];
		int[] indMaxComp = new int[bufInd.length];

		for (i=0; i< bufInd.length; i++) {
			double[] dists = new double[bufInd.length];
 			double[] divDmax = new double[bufInd.length];
 			int[] indCont = new int[bufInd.length];
			for (j=0; j< bufInd.length; j++)  {
				for (k=0; k<clustCentr[i].length; k++) {
					dists[j]      = dists[j] + Math.pow(clustCentr[i][k] - clustCentr[j][k], 2);
					if ((i != j) && ((Math.abs(clustCentr[i][k] - clustCentr[j][k])) > divDmax[j])) {
						divDmax[j] = Math.abs(clustCentr[i][k] - clustCentr[j][k]);
						indCont[j]  = k;
					}
				}
				dists[j] = Math.sqrt(dists[j]);
			}
			for (j=0; j < bufInd.length; j++) {
				// dists also holds the zero self-distance, which the i != j test excludes.
				if ((i != j) && (dists[j] < minDist[i])) {
					minDist[i]    = dists[j];
					indMinDist[i] = j;
				}
				// deltMax[i] ends as the smallest, over all other clusters j, of the largest
				// per-channel difference to j. Example: centers (0,0), (1,5) and (3,3) give 5 and
				// 3 for cluster 0, so deltMax=3, indMaxDist=2 and indMaxComp=0, the first channel
				// reaching that maximum, because the test is strict.
				if ((i != j) && (divDmax[j] < deltMax[i])) {
					deltMax[i]    = divDmax[j];
					indMaxDist[i] = j;
					indMaxComp[i] = indCont[j];
				}
			}
		}
		// grColor is filled only for RGB main sources with gray-level output and stays null
		// otherwise. Each entry is the mean member-pixel colour. Channel values and the means are
		// truncated to int.
		if (grayLevel && (typMain == ImagePlus.COLOR_RGB) ) {
			grColor = new int[bufInd.length];
			// coorViceVersa selects the data layout: coordsB holds pixel-by-channel rows, while
			// coordsR holds one array per channel.
			if (! coorViceVersa) {
				for (i=0; i<bufInd.length; i++) {
						xBigArrLong indBuf = bufInd[i];
						xBigArrFloat redBuf   = new xBigArrFloat(indBuf.length);
						xBigArrFloat greenBuf = new xBigArrFloat(indBuf.length);
						xBigArrFloat blueBuf  = new xBigArrFloat(indBuf.length);
						 for (long l=0; l<indBuf.length; l++) {
							  redBuf.set(l, redBuf.get(l) + 
									        (int) coordsB.get(indBuf.get(l), mainChanChosen  +  0));
							  greenBuf.set(l, greenBuf.get(l) +
										    (int) coordsB.get(indBuf.get(l), mainChanChosen  +  1));
							  blueBuf.set(l, blueBuf.get(l) +
										    (int) coordsB.get(indBuf.get(l), mainChanChosen  +  2));
						 }

						 double red   = redBuf.mean();
						 double green = greenBuf.mean();
						 double blue  = blueBuf.mean();
						 grColor[i] = new Color((int) red, (int) green, (int) blue).getRGB();
			 	 } 
			 } else {
				for (i=0; i<bufInd.length; i++) {
					xBigArrLong indBuf = bufInd[i];
					xBigArrFloat redBuf   = new xBigArrFloat(indBuf.length);
					xBigArrFloat greenBuf = new xBigArrFloat(indBuf.length);
					xBigArrFloat blueBuf  = new xBigArrFloat(indBuf.length);
					for (long l=0; l<indBuf.length; l++) {
						 redBuf.set(l, redBuf.get(l) + 
								      (int) coordsR[mainChanChosen + 0].get(indBuf.get(l)));
						 greenBuf.set(l, greenBuf.get(l) +
								      (int) coordsR[mainChanChosen + 1].get(indBuf.get(l)));
						 blueBuf.set(l, blueBuf.get(l) +
								      (int) coordsR[mainChanChosen + 2].get(indBuf.get(l)));
					}

					double red   = redBuf.mean();
					double green = greenBuf.mean();
					double blue  = blueBuf.mean();
					grColor[i] = new Color((int) red, (int) green, (int) blue).getRGB();
				} 
			 }
		 }
		long[] totPix = new long[bufInd.length];
		for (i=0; i< bufInd.length; i++) {
			totPix[i] = bufInd[i].length;
		}
		// Callers unpack this array by position, so the element order must stay fixed.
		Object[] flBack = new Object[] {ind, clustCentr, errMea, minDist, indMinDist, deltMax, indMaxDist, indMaxComp, grColor, totPix, stdDev, closCl, bufInd};	
		return flBack;
	}//  ----------------------------------------------
	//    ratioSurface
	//  ----------------------------------------------
	public static double ratioSurface (int sx, int sy, int sz, boolean[] data)
	{

		int i, j, nSurf=0;
		int[] offset;  //Offset vector for neighbours
		int[] dX;      //x-distance
		int[] dY;	   //y-distance
		int[] dZ;      //z-distance
		int dInd, tot;
		if (sz == 1) {
			Object[] ngh = createNeighbours (sx, sy);
			offset = (int[]) ngh[0];
			dX     = (int[]) ngh[1];
			dY     = (int[]) ngh[2];
			i = 0; tot = 0;
			// data is laid out with x varying fastest, then y, then z, matching the offsets from
			// createNeighbours.
			for (int y=0; y<sy; y++) {
				for (int x=0; x<sx; x++) {
					if (data[i]) {
						tot++;
						boolean isSurf = false;
						for (j=0;!isSurf && (j < offset.length); j++) {
							// The bounds test must come before the lookup: offsets alone would
							// wrap to the next row or read past the array ends.
							if ((0 <= x+dX[j]) && (x+dX[j] < sx) && (0 <= y+dY[j]) && (y+dY[j] < sy)) {
								dInd = offset[j];
								isSurf = ! data[i+dInd];
							}
						}
						if (isSurf) nSurf++;
					}
					i++;
				}
			}
		} else {
			Object[] ngh = createNeighbours (sx, sy, sz);
			offset = (int[]) ngh[0];
			dX     = (int[]) ngh[1];
			dY     = (int[]) ngh[2];
			dZ     = (int[]) ngh[3];
			i = 0; tot = 0;
			for (int z=0; z<sz; z++) {
				for (int y=0; y<sy; y++) {
					for (int x=0; x<sx; x++) {
						if (data[i]) {
							tot++;
							boolean isSurf = false;
							for  (j=0;!isSurf && (j < offset.length); j++) {
								if ((0 <= x+dX[j]) && (x+dX[j] < sx) && (0 <= y+dY[j]) && (y+dY[j] < sy) &&
									(0 <= z+dZ[j]) && (z+dZ[j] < sz)) {
									dInd = offset[j];
									isSurf = ! data[i+dInd];
								}
							}
							if (isSurf) nSurf++;
						}
						i++;
					}
	          	}
			}
		}
		// This is the fraction of foreground pixels with at least one background 4-neighbour (6 in
		// 3D). Neighbours outside the image do not count, so a border pixel is not surface by
		// itself. Example: a filled 3x3 square inside a 5x5 image gives 8/9. With no foreground
		// pixel the result is 0/0, i.e. NaN.
		return ((double) nSurf)/ (double) tot;
 	}

	//  ----------------------------------------------
	//    ratioSurfaceB
	//  ----------------------------------------------
	public static double ratioSurfaceB (int sx, int sy, int sz, xBigArrBoolean data)
	{

		int j, nSurf=0;
		long i;
		int[] offset;  //Offset vector for neighbours
		int[] dX;      //x-distance
		int[] dY;	   //y-distance
		int[] dZ;      //z-distance
		int dInd, tot;
		if (sz == 1) {
			Object[] ngh = createNeighbours (sx, sy);
			offset = (int[]) ngh[0];
			dX     = (int[]) ngh[1];
			dY     = (int[]) ngh[2];
			i = 0; tot = 0;
			for (int y=0; y<sy; y++) {
				for (int x=0; x<sx; x++) {
					if (data.get(i)) {
						tot++;
						boolean isSurf = false;
						for (j=0;!isSurf && (j < offset.length); j++) {
							if ((0 <= x+dX[j]) && (x+dX[j] < sx) && (0 <= y+dY[j]) && (y+dY[j] < sy)) {
								dInd = offset[j];
								isSurf = ! data.get(i+dInd);
							}
						}
						if (isSurf) nSurf++;
					}
					i++;
				}
			}
		} else {
			Object[] ngh = createNeighbours (sx, sy, sz);
			offset = (int[]) ngh[0];
			dX     = (int[]) ngh[1];
			dY     = (int[]) ngh[2];
			dZ     = (int[]) ngh[3];
			i = 0; tot = 0;
			for (int z=0; z<sz; z++) {
				for (int y=0; y<sy; y++) {
					for (int x=0; x<sx; x++) {
						if (data.get(i)) {
							tot++;
							boolean isSurf = false;
							for  (j=0;!isSurf && (j < offset.length); j++) {
								if ((0 <= x+dX[j]) && (x+dX[j] < sx) && (0 <= y+dY[j]) && (y+dY[j] < sy) &&
									(0 <= z+dZ[j]) && (z+dZ[j] < sz)) {
									dInd = offset[j];
									isSurf = ! data.get(i+dInd);
								}
							}
							if (isSurf) nSurf++;
						}
						i++;
					}
	          	}
			}
		}
		return ((double) nSurf)/ (double) tot;
 	}
	//  ----------------------------------------------
	//    createNeighbours
	//  ----------------------------------------------
	public static Object[] createNeighbours (int sx, int sy)
	{
		// Variables
		int i, x,y, count;      //dummies
		int[] dX;    //distances of neighbours
		int[] dY;
		// Get neighbours
		dX     = new int[4];
		dY     = new int[4];
		count=0;
		for (y=-1; y<=1; y++) {
	        for (x=-1; x<=1; x++) {
	            if (((double) (Math.abs(x) + Math.abs(y))) == 1.) {
	                dX[count]   = x;
	                dY[count]   = y;
	                count++;
	            }
	        }
	    }
		// Linear offset of all neighbours
		int[] offset = new int[dX.length];
		for (i=0; i<offset.length; i++) {
			// Offsets follow the scan order (0,-1),(-1,0),(1,0),(0,1). For sx=10 these are
			// {-10,-1,1,10}.
			offset[      i] = dX[      i]  + dY[      i] *sx;
		}
		return  new Object[]{offset, dX, dY};
	}

	//  ----------------------------------------------
	//    createNeighbours
	//  ----------------------------------------------
	public static Object[] createNeighbours (int sx, int sy, int sz)
	{
		// Variables
		int i, x,y,z, count;      //dummies
		int[] dX;    //distances of neighbours
		int[] dY;
		int[] dZ;
		// Get neighbours
		dX     = new int[6];
		dY     = new int[6];
		dZ     = new int[6];
		count=0;
		for (z=-1; z<=1; z++) {
			for (y=-1; y<=1; y++) {
	        	for (x=-1; x<=1; x++) {
	            	if (((double) (Math.abs(x) + Math.abs(y) + Math.abs(z))) == 1.) {
	                	dX[count]   = x;
	                	dY[count]   = y;
	                	dZ[count]   = z;
	                	count++;
	            	}
	        	}
			}
	    }
		// Linear offset of all neighbours
		int[] offset = new int[dX.length];
		for (i=0; i<offset.length; i++) {
			// A z step moves one whole slice, sx*sy elements. For sx=10, sy=5 the offsets are
			// {-50,-10,-1,1,10,50}.
			offset[      i] = dX[      i]  + dY[      i] *sx + dZ[      i] *sx*sy;
		}
		return  new Object[]{offset, dX, dY, dZ};
	}	
	
	//  ----------------------------------------------
	//    graphFunct
	//  ----------------------------------------------
	private Object[] graphFunct (float[][] clustCentr, boolean predefCenter) {

		int i,j,k;
		int numClusters = numClust;

		// Plots never ask for more clusters than there are centers.
		if (clustCentr.length < numClusters) numClusters = clustCentr.length;
		Object[] toPlot = null;

		double[]   xCoord = null;
		double[][] yCoord = null;
		if (! predefCenter) {
			xCoord = new double[anzChosen];
			yCoord = new double[anzChosen][numClusters];
			for (i=0; i < anzChosen; i++) {
				xCoord[i] = (double) i;
				for (j=0; j<numClusters; j++) {
					// Each center must have at least anzChosen components.
					yCoord[i][j] = clustCentr[j][i];
				}
			}
		} else {
			int factX = 100;
			double sigma = 0.1;
			xCoord = new double[factX*anzChosen];
			yCoord = new double[factX*anzChosen][numClusters];
			for (j=0; j < numClusters; j++) {
				for (i=0; i< factX*anzChosen; i++) {
					xCoord[i] = ((double) i) / (double) factX;
					yCoord[i][j] = 0;
					for (k=0; k<anzChosen; k++) {
						// For predefined centers each channel k adds a Gaussian of sigma 0.1
						// centered at x=k, sampled 100 times per unit, e.g. at x=0.1 the weight
						// from k=0 is exp(-0.5), about 0.61. yCoord is indexed [x
						// sample][cluster].
						yCoord[i][j] = yCoord[i][j] + clustCentr[j][k]* 
						  Math.exp(-Math.pow((xCoord[i] -(double) k), 2)/(2*sigma*sigma));
					}
				}
			}
		}
	  toPlot = new Object[]{xCoord, yCoord};
	return toPlot;
	}

	//=======================
	//showDialog
	//=======================
	private boolean showDialog (ImagePlus imp) {
		// The blocking GenericDialog is used whenever recording or a macro is running, because
		// those read the answers right after the dialog closes.
		if (! Recorder.record && ! IJ.macroRunning()) 
			gd = new xNonBlockingGenericDialog ("Clustering sets of images of "+imageTitle);		
		else 
			gd = new GenericDialog ("Clustering sets of images of "+imageTitle);		
		gd.addChoice("Clustering type", clustering, clustering[clusteringIndex]);
		gd.addNumericField("Number of clusters", (double) numClust, 0, 16, "");
		gd.addNumericField("Maximum iterations", (double) maxIter, 0, 16, "");
		gd.addNumericField("Random seed", (double) randomSeed, 0, 16, "");
		gd.addNumericField("Fuzziness C-means clustering", fuzziness, 1, 16, "");
		gd.addCheckbox("Membership function image(s)?", memShipFun);
		gd.addStringField("ELKI parameters", elkiParams, 40);
		gd.addNumericField("Kernel radius for mean shift clustering", kernelRad, 4, 16, "");
		gd.addNumericField("Normalization factor for data", doNorm, 8, 16, "");
		gd.addNumericField("Error limit maximal", maxErr, 14, 16, "");
		gd.addNumericField("Initialize EM-clustering by using K-means (if > 0)", kMeansMaxIter, 0, 16, "");
		editButton = new Button("Edit");
		editButton.addActionListener(this);
		Panel buttPan = new Panel();
		Insets insPan = new Insets(0,  0,  -34,  0);
		editButton.setEnabled(false);
		buttPan.add(editButton);
		// 0x0d is the GridBagConstraints.EAST anchor. The negative bottom inset pulls the
		// following field up against the button.
		gd.addPanel(buttPan, 0x0d, insPan);

		gd.addStringField("Path to file containing the cluster centers", clustFile, 40);
		gd.addCheckbox("Factor correction for optimization?", doFktCorr);
		gd.addCheckbox("Offset correction for optimization?", doOffCorr);
		gd.addMessage("Optional requirements for the acceptance of the clusters:");
		gd.addNumericField("Total minimal distance to closest neighbour cluster", limitMinDiffTot, 4, 16, "");
		gd.addNumericField("Single minimal distance to closest neighbour cluster", limitMinDiffMax, 4, 16, "");
		gd.addNumericField("Minimal number of pixels in a cluster", (double) limitClustPix, 0, 16, "");
		gd.addNumericField("Maximally allowed ratio of surface pixels in percent", limitRatSurf, 4, 16, "");
		gd.addChoice("Provide information about clusters", clustInfo, clustInfo[clustInfoIndex]);
		gd.addCheckbox("Format readable for 'Closest To Cluster'?", doChInfo);
		gd.addNumericField("Digits after comma for floating point values ", (double) ziffNachkomma, 0, 16, "");

		gd.addStringField("Captures for plot of x-axis (optional)", caps, 40);
		gd.addStringField("Plot graphics to this file (extension .png or .eps)", plotFilPath, 40);
		gd.addCheckbox("Gray level images for output?", grayLevel);
		gd.addStringField("Sort clusters indices according to \"s\", \"m\", \"n\", order", "" + sortWhat, 40);
		gd.addCheckbox("All opened sources?", doAllOpen);
		gd.addStringField("Weights for each selected image (optional)", sweights, 40);
		gd.addMessage("Source for clusternig: " + sourceMain);
		
		// The stored choice index may be beyond a list that has since become shorter, in which
		// case the first entry is offered.
		if (sourcesList.length > sourcesListIndex)
			gd.addChoice("Additional sources:", sourcesList, sourcesList[sourcesListIndex]);
		else gd.addChoice("Additional sources:", sourcesList, sourcesList[0]);

		// remove the main source from the list of additional sources
		int hiInt = sourcesAdd.indexOf(sourceMain);
		if (hiInt >= 0) {
			if ((hiInt + sourceMain.length()) < sourcesAdd.length()) {
				sourcesAdd =   sourcesAdd.substring(0, hiInt) + 
						     	  sourcesAdd.substring(hiInt + sourceMain.length() + 1);
			} else {
				sourcesAdd =   sourcesAdd.substring(0, hiInt) + 
						     	  sourcesAdd.substring(hiInt + sourceMain.length());
			}

		}
		gd.addTextAreas (sourcesAdd, null,  8,	this.maxSlen);
		if (sourcesMask.length > sourcesMaskIndex)
			gd.addChoice("Mask for clustering:", sourcesMask, sourcesMask[sourcesMaskIndex]);
		else gd.addChoice("Mask for clustering:", sourcesMask, sourcesMask[0]);
		// The two stack checkboxes exist only for stacks, so whatever reads the dialog must follow
		// the same condition to keep the field order in step.
		if (stackSize > 1) {
			gd.addCheckbox("Entire stack processing?", processStack);
			gd.addCheckbox("3D processing (instead of slicewise 2D)?", do3D);
		}
		this.hlp = new xImageJhelp (gd, hlpText);
		hlp.createHelpButton();
		gd.addDialogListener(this);
		if (gd instanceof xNonBlockingGenericDialog) ((xNonBlockingGenericDialog) gd).showScrollDialog();
		else gd.showDialog();
		if (gd.wasCanceled()) return false;
		if (gd.invalidNumber()) {
			IJ.error("Error", "Invalid input number");
			return false;
		}
		// Registering the class keeps it loaded, so the static settings persist to the next run.
		IJ.register(this.getClass());
		return true;
	}
}
