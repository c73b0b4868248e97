/*
 * Clusters the pixel values of one image as an ImageJ plugin filter, optionally together with
 * further open images of the same size and a mask, and shows the result as new images plus an
 * optional report and plot. setup lists the open windows and shows the dialog, whose listener
 * stores every setting in static fields; ImageJ then calls run once, or once per slice when the
 * whole stack is processed. Each run call resolves the selected sources once and loads their pixel
 * values into a feature table. It then clusters that table with the chosen algorithm, keeps
 * merging clusters that break the user limits, sorts them and writes colored or mean-value images.
 * Instance fields such as mxyz, stackID, the offsets and the output stacks carry state from one
 * run call to the next, and in 3D mode clustering waits until every slice has been loaded. Volumes
 * of 2^31 pixels or more take a parallel set of methods built on long-indexed big arrays.
 */
import ij.CompositeImage;
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.io.OpenDialog;
import ij.plugin.filter.PlugInFilter;
import ij.plugin.frame.Recorder;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;
import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.Timer;
import xjava.cluster.ClusterF;
import xjava.cluster.ClusterFB;
import xjava.cluster.KMeansF;
import xjava.cluster.KMeansFB;
import xjava.cluster.xBenchmarkedKMeansF;
import xjava.cluster.xBenchmarkedKMeansFB;
import xjava.cluster.xBenchmarkedKMeansRevF;
import xjava.cluster.xBenchmarkedKMeansRevFB;
import xjava.cluster.xClusterImageF;
import xjava.cluster.xElkiClustering;
import xjava.cluster.xFuzzyCMeansClusterRevF;
import xjava.cluster.xFuzzyCMeansClusterRevFB;
import xjava.cluster.xFuzzyCMeansClusteringF;
import xjava.cluster.xFuzzyCMeansClusteringFB;
import xjava.cluster.xKmeansF;
import xjava.cluster.xKmeansFB;
import xjava.cluster.xKmeansRevF;
import xjava.cluster.xKmeansRevFB;
import xjava.cluster.xMeanShiftF;
import xjava.cluster.xMeanShiftFB;
import xjava.cluster.xMeanShiftRevF;
import xjava.cluster.xMeanShiftRevFB;
import xjava.cluster.xnExpectationMaximizatRevF;
import xjava.cluster.xnExpectationMaximizatRevFB;
import xjava.cluster.xnExpectationMaximizationF;
import xjava.cluster.xnExpectationMaximizationFB;
import xjava.display.xPlot;
import xjava.ij.text.xTextWindow;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xBigArrBoolean;
import xjava.utilities.xBigArrFloat2;
import xjava.utilities.xBigArrFloat;
import xjava.utilities.xBigArrInt;
import xjava.utilities.xBigArrLong;
import xjava.utilities.xIJprintln;
import xjava.utilities.xImageJhelp;
import xjava.utilities.xInputArgs;
import xjava.utilities.xNonBlockingGenericDialog;
import xjava.utilities.xRandomRGB;
import xjava.utilities.xSort;
import xjava.utilities.xStatistics;

/**
 * The plugin acts in three roles: PlugInFilter gives the setup/run entry points, DialogListener
 * receives every edit in the settings dialog, and ActionListener serves the edit button, the Swing
 * progress timer and direct calls with a null event that only push the current status message.
 */
public class xCluster_Image implements PlugInFilter, DialogListener, ActionListener  {

	/**
	 * The position of each name is the clusteringIndex value that the switches in clustering(),
	 * clusteringB(), actionPerformed and EnableDisableThread test, so entries may only be
	 * appended, never reordered.
	 */
	private static String[] clustering = {"K-means","Fuzzy C-means","Mean shift","Expectation-maximization",
		"Predefined centers", "None", "K-means parallel", "ELKI" };
	/**
	 * Static, like the other dialog settings, so a choice made in one invocation is offered again
	 * as the default in the next one within the same session.
	 */
	private static int clusteringIndex = 0;
	private static int numClust = 2;        // number of clusters
	private static int maxIter = 100;    	// number of maximum iterations
	/**
	 * The dialog listener stores this through an int cast, so only seeds within the int range
	 * survive.
	 */
	private static long randomSeed = 0;     // a seed for clustering
	private static double fuzziness = 2.0;  // the fuzziness of fuzzy C-means clustering
	
	/**
	 * Handed to both fuzzy C-means constructors; the dialog has no field for it, so it stays at
	 * 0.0.
	 */
	private static double epsilon = 0.0;
	private static boolean memShipFun = false;      					// Membership function image(s) required?
	/**
	 * Passed unchanged to xElkiClustering.clusterByElki; the plugin adds the data input itself, so
	 * only algorithm and output options belong here.
	 */
	private static String elkiParams = 
		"-algorithm clustering.kmeans.KMeansLloyd "+
			"-kmeans.k 7 "+
			"-projhistogram.curves " +
			"-parallel.clusteroutline.straight"
		;
	private static double kernelRad = 50.0;					// Kernel radius value for mean shift clustering
	/**
	 * Given to all EM constructors together with maxErr and kMeansMaxIter; the dialog enables
	 * these three fields only for the EM choice.
	 */
	private static float doNorm = 1.0f;					// Normalization factor (for EM clustering)
	private static float maxErr = 1.E-9f;					// Maximal error limit (for EM clustering)
	private static int kMeansMaxIter = 50;				// Max. iteration count initializing by K-means 
	/**
	 * Also written by openFile with backslashes turned into forward slashes;
	 * clustering()/clusteringB() read it only for the predefined-centers choice and stop with an
	 * error when it is empty or names no existing file.
	 */
	static String clustFile = "";						// Clustering by distance to predefined cluster centers

	/**
	 * Static so EnableDisableThread, a static nested class, can enable it; it is enabled only
	 * while the predefined-centers choice is selected, and actionPerformed identifies its clicks
	 * by comparing the event source with it.
	 */
	private static Button editButton;					// For editing the cluster center definition file
	/**
	 * Created by a click on the edit button, filled by openFile and set back to null by the window
	 * listener when that editor window closes.
	 */
	static private xTextWindow tw;						// Result text window

	/**
	 * Kept so dialogItemChanged and the enable/disable thread can reach the dialog's component
	 * vectors by index.
	 */
	GenericDialog gd;

	/**
	 * Decided anew in each run call; when true, imageInputB, clusteringB and imageOutputB replace
	 * the int-indexed methods and all pixel data lives in xBigArr containers indexed by long.
	 */
	private boolean runDoubleArrayMode = false;
	/**
	 * Set in setup from the image's slice count; only when it exceeds 1 does the dialog add the
	 * stack and 3D checkboxes, which shifts what getNextBoolean returns.
	 */
	private int stackSize = 1;							// Number of slices processed by this plugin
	/**
	 * Incremented by imageInput/imageInputB before the pixels are read, so after input it holds
	 * the 1-based number of the slice just loaded; output labels, the 3D gate in run and the
	 * last-slice tests compare it with mxyz[2].
	 */
	private int stackID = 0;							// Slice number of originally selected slice
	private boolean abbruch = false;					// Set on a size error, so the further slices of the run are skipped
	
	/**
	 * Never below 80; setup raises it to the longest source entry so the text area of additional
	 * sources is wide enough.
	 */
	private int maxSlen;								// The maximal length of any string of the export sources list

	/**
	 * Output slices accumulate here across run calls and are shown as one stack once the last
	 * slice arrives; nstack2 does the same for the membership images.
	 */
	private ImageStack nstack = null;
	private ImageStack nstack2 = null;
	/**
	 * Width, height and depth of the common image size, depth being 1 unless the whole stack is
	 * processed; null until the first getOpenImaList call, which uses that null to know it must
	 * resolve the sources.
	 */
	private int[] mxyz = null;
	/**
	 * anzIma counts the selected images, anzChosen the feature channels they give (an RGB image
	 * counts 3); imageInput resets and recounts both on every call.
	 */
	private int anzIma = 0;
	private int anzChosen = 0;
	/**
	 * mainID is the main image's position in the window list, mainIDchosen its position among the
	 * selected images and mainChanChosen its first feature channel, which gray-level output and
	 * sorting read.
	 */
	private int mainID = 0;
	private int mainIDchosen = 0;
	private int mainChanChosen = 0;
	/**
	 * ImagePlus type of the main source; several methods compare it with the literal 4, which is
	 * the value of ImagePlus.COLOR_RGB.
	 */
	private int typMain = -1;
	/**
	 * Types of the main source followed by each additional source in the order of the text lines;
	 * bildInd is derived from it.
	 */
	private int[] typs = null;
	/**
	 * Number of pixel positions the result label array covers: width*height per slice, or
	 * width*height*depth in 3D mode.
	 */
	private long mainImaLen;
	/**
	 * clustNames holds the center names read from the centers file; clustLabels holds one name per
	 * final cluster and is only set in predefined-centers mode.
	 */
	private String[] clustNames = null;
	private String[] clustLabels = null;
	/**
	 * Layout of the feature table: false stores one row per pixel (coords[pixel][channel], or
	 * coordsB), true stores one row per channel (coords[channel][pixel], or the coordsR array of
	 * big arrays).
	 */
	private boolean coorViceVersa = false;
	private float[][] coords;
	private xBigArrFloat2 coordsB;
	private xBigArrFloat[] coordsR;
	/**
	 * Pixel mask built from the chosen mask image; when present only pixels whose mask value is
	 * nonzero get a row in the feature table, so member indices refer to masked pixels, not image
	 * positions.
	 */
	private boolean[] mask;
	private xBigArrBoolean maskB;
	/**
	 * off is the mask offset of the current plane and coff the count of feature rows already
	 * filled; both advance by one plane per slice in 3D mode and restart at 0 for each slice
	 * otherwise. offB and coffB are the long counterparts.
	 */
	private int off = 0;
	private long offB = 0L;
	private int coff = 0;
	private long coffB = 0L;
	/**
	 * maxIterChanged records a manual edit of the iteration field; maxIterAutoChanged marks that
	 * the next text event on that field came from the automatic reset in dialogItemChanged and
	 * must not count as one.
	 */
	private boolean maxIterChanged = false;
	private boolean maxIterAutoChanged = false;
	/**
	 * Report text built by infoStr; run shows it in a text window once the last slice has been
	 * processed.
	 */
	private String infoStr = "";
	/**
	 * ima0 is the image whose labels, dimensions and title are used for output; it is taken from
	 * setupImage, the image ImageJ handed to setup.
	 */
	private ImagePlus ima0 = null;
	private ImagePlus setupImage = null;
	/**
	 * Non-null only when stacks are processed; infoStr uses that as the flag for the "Image
	 * stacks"/"Image volumes" header.
	 */
	private ImageStack stack0 = null;
	/**
	 * Slice labels indexed by stackID, used as labels of the output stack slices.
	 */
	private String[] imaLabels = null;
	/**
	 * After getOpenImaList compacts it, indexed by feature channel: each image's label sits at its
	 * first channel, the extra RGB channels hold empty strings.
	 */
	private String[] selectedLabels = null;
	/**
	 * First feature channel of each selected image, in window-list order.
	 */
	private int[] bildInd = null;
	/**
	 * Result title built in clustering()/clusteringB() from the method, its parameters and the
	 * limits, then made unique by checkForImageName.
	 */
	private String title = "";

	/**
	 * The algorithm objects live in fields, not locals, so the progress timer in actionPerformed
	 * can poll them while they run; each is set back to null right after its results are taken.
	 */
	private KMeansF mKMeans = null;
	private KMeansFB mKMeansB = null;
	private xFuzzyCMeansClusteringF fCMeans = null;
	private xFuzzyCMeansClusterRevF fCMeRev = null;
	private xFuzzyCMeansClusteringFB fCMeansB = null;
	private xFuzzyCMeansClusterRevFB fCMeRevB = null;
	private xMeanShiftF meanShift = null;
	private xMeanShiftRevF meanShiftR = null;
	private xMeanShiftFB meanShiftB = null;
	private xMeanShiftRevFB meanShiftBR = null;
	private xnExpectationMaximizationF emo = null;
	private xnExpectationMaximizatRevF emr = null;
	private xnExpectationMaximizationFB emob = null;
	private xnExpectationMaximizatRevFB emrb = null;

	/**
	 * Fires every 2 s while an algorithm runs; each tick calls actionPerformed with the timer as
	 * source to report progress.
	 */
	private Timer monitor;								// Progress monitor timer
	/**
	 * Shown by actionPerformed(null); run sets it before each stage.
	 */
	private String message = "";						// Current progress message
	private String imageTitle = null;
	
	private static boolean doFktCorr = true;			// Factor correction in optimization process
	private static boolean doOffCorr = false;			// Offset correction in optimization process

	/**
	 * For all four limits only the absolute value acts as limit; negative signs serve as extra
	 * switches in run and in the K-means parallel case, and a value of 0 disables the distance and
	 * pixel-count tests.
	 */
	private static double limitMinDiffTot = 0.0;			// (Total length) limit for minimal difference to closest neighbour cluster
	private static double limitMinDiffMax = 0.0;			// (Max. member) limit for minimal difference to closest neighbour cluster
	private static long limitClustPix = 0;							// (#pixel) limit for generating a clust
	/**
	 * Compared as a fraction after division by 100; the surface ratio never exceeds 1, so the
	 * default of 100 switches this test off, and a negative value also selects big-array mode.
	 */
	private static double limitRatSurf = 100.;						// (% surf.pixel) limit for generating a clust
	/**
	 * The index selects everything about the report: above 0 text, above 1 plots, 4 or more
	 * Gaussian curves in graphFunct, 3, 5, 7 and 9 error bars, above 5 one frame per cluster.
	 */
	private static String[] clustInfo = { "none", "text only",
			"text, linear graph, no sdt.dev. bars, all in one",
			"text, linear graph with sdt.dev. bars, all in one",
			"text, Gaussian graph, no sdt.dev. bars, all in one",
			"text, Gaussian graph with sdt.dev. bars, all in one",
			"text, linear graph, no sdt.dev. bars, separated",
			"text, linear graph with sdt.dev. bars, separated" ,
			"text, Gaussian graph, no sdt.dev. bars, separated",
			"text, Gaussian graph with sdt.dev. bars, separated"  } ;
	private static int clustInfoIndex = 0;
	private static boolean doChInfo = false;			// Write cluster info for chemical pattern search
	/**
	 * A negative value makes infoStr pick the decimals from the number width: fields 9 wide with 8
	 * minus the integer width as decimals.
	 */
	private static int ziffNachkomma = -1;				// Number of digits after comma for floating point output

	/**
	 * "@" makes the plot captions the image file names without directory and extension; any other
	 * text is split at each single blank.
	 */
	private static String caps = "";					// Scale values for x-axis given by the user
	private static String plotFilPath = "";				// Graphics plot: save to .png or .eps file?
	
	private static boolean grayLevel = false;			// Gray level images (even for color input images)?

	/**
	 * First tried as a number list; if its first character is 'm' or 's' the order by main-channel
	 * mean or by descending size replaces that list.
	 */
	private static String sortWhat = "s";				// sort the cluster sequentially ('s', 'm', 'n' or number list)  
	/**
	 * When set, every open window passes the source test in getOpenImaList and the input methods,
	 * whatever the text area lists.
	 */
	private static boolean doAllOpen = false;			// All opened sources?
	private static boolean processStack = false;		// Process entire stack?
	private static boolean do3D = false;				// 3D processing?
	
	/**
	 * Blanks inside are removed by dialogItemChanged; parsed into fweights by the input methods.
	 */
	private static String sweights = "";				// If weights flag is set: weights to be multiplied with the additional sources values
	/**
	 * One factor per selected image in window-list order, multiplied into every feature value of
	 * that image; missing entries default to 1.
	 */
	private static float[] fweights = null;				// numeric value of sweights
	
	/**
	 * Entry of the form "position label" built in setup; getOpenImaList matches it against the
	 * same string rebuilt from the window list.
	 */
	private static String sourceMain;					// Name of the clustering source to be processed
	/**
	 * Index 0 is the empty entry; the other entries are "position label" strings of every open
	 * image except the main one.
	 */
	private static String[] sourcesList = { "" } ;	// List of all additionally available (registered) 
																// images or image stacks
	private static int sourcesListIndex = 0;			// The index value from the list of all additionally available sources
	/**
	 * Newline-separated entries copied from the text area; each must equal an entry of
	 * sourcesList.
	 */
	private static String sourcesAdd = "";				// The sources which shall be included into the additional export
	
	private static String[] sourcesMask = { "" } ;	// List of all additionally available (registered) 
																// images or image stacks
	private static int sourcesMaskIndex = 0;			// The index value from the list of all additionally available masks

	/**
	 * Passed to the algorithm classes through their static ps field; the monitor tick shows its
	 * current string.
	 */
	private xIJprintln ijps = null;						// Writing information onto the ImageJ Console piecewise 
	
	private xImageJhelp hlp;			
	// *************************************************************************
	//		Help text
	// *************************************************************************
	private String hlpText = 
			"This program provides clustering of image data, i.e. of 2D images \n" +
			"or of 3D image volumes.  Gray level as well as RGB color image data \n" +
			"is possible.  In the case of RGB color data, three values are used \n" +
			"for each pixel as clustering information.  In addition to the initially \n" +
			"selected image for clustering, the program enables adding additional \n" +
			"images into the clustering process.  All images must have the same \n" +
			"size and must be previously be spatially registered one to each other.  \n" +
			"\n" +
			"Important remark: since the menu is a quite long one, it might happen \n" +
			"on certain systems (e.g. Windows10 run in remote desktop mode) that the \n" +
			"display is too short for displaying it.  Thus, the menu may be equiped \n" +
			"with a vertical scrollbar.  \n" +
			"\n" +
			"Possible clustering types are:\n" +
			"- K-means clustering\n" +
			"- Fuzzy C-means clustering\n" +
			"- Mean shift clustering\n" +
			"- Expectation-maximization (EM) clustering\n" +
			"- Predefined centers\n" +
			"- None\n" +
			"- K-means clustering with parallel processing (algorithm is completely \n" +	
			"  differing from the former one)\n" +
			"- Clustering by using ELKI \n" +
			"  (see http://elki.dbs.ifi.lmu.de/) \n" +
			"\n" + 
			"The plugin also allows correct processing for data volumes larger \n" +
			"than 2^31 voxels (i.e. data larger than the array size limit of java).  \n" +
			"\n" +
			"The following arguments are available:\n" +
			" 1 - Clustering type (K-means, fuzzy C-means, mean shift, predefined \n" +
			"     centers, or no clustering)\n" +
			" 2 - Number of desired clusters\n" +
			" 3 - Maximum number of iterations\n" +
			" 4 - Random seed: initial value for random number generator\n" +
			" 5 - Fuzziness ('m' value), fuzzy C-means clustering only\n" +
			" 6 - Parameters for clustering by ELKI:  ELKI (Environment for \n" +
			"     Developing KDD-Applications Supported by Index-Structures, \n" +
			"     see http://elki.dbs.ifi.lmu.de/) is an open source data mining \n" +
			"     software written in Java.  In addition to multiple features, \n" +
			"     it also offers various ways for clustering.  A ELKI wrapper for \n" +
			"     the clustering of images is included into this plugin.  As soon \n" +
			"     as the respective .jar bundle is copied to the \"plugins\" \n" +
			"     directory of the current ImageJ version, image clustering with \n" +
			"     ELKI is possible.  The \"Parameters for clustering by ELKI\" \n" +
			"     variable must contain the required specification parameters for \n" +
			"     the ELKI clustering algorithm together with its parameters (for \n" +
			"     details, see ELKI documentation).  Only parameters for the \n" +
			"     definition of the algorithm should be included, but don't use \n" +
			"     the -dbc option for data input - this option is automatically \n" +
			"     managed by the plugin.  Optionally, output parameters might be \n" +
			"     specified as well.  For instance, for making an overview of \n" +
			"     the clustering, the option \"-resulthandler \n" +
			"     de.lmu.ifi.dbs.elki.visualization.gui.ResultVisualizer\" \n" +
			"     produces nice plots.\n"  +
			"     Some examples for ELKI parameter settings are:\n" +
			"       \"-algorithm clustering.trivial.ByLabelClustering \n" +
			"         -vis.window.single -index.fill\" \n" +
			"       for trivial by label clustering \n" +
			"       \"-algorithm clustering.trivial.TrivialAllInOne \n" +
			"         -vis.window.single -index.fill\" \n" +
			"       for trivial trivial all in one clustering \n" +
			"       \"-algorithm clustering.trivial.TrivialAllNoise \n" +
			"         -vis.window.single -index.fill\" \n" +
			"       for trivial trivial all noise clustering \n" +
			"       \"-algorithm clustering.trivial.ByLabelOrAllInOneClustering \n" +
			"         -vis.window.single -index.fill\" \n" +
			"       for trivial by label or all in one clustering clustering \n" +
			"       \"-algorithm clustering.em.EM -em.k 7\" \n" +
			"       for EM clustering \n" +
			"       \"-algorithm clustering.kmeans.KMeansHamerly -kmeans.k 7 \n" +
			"         -projhistogram.curves -parallel.clusteroutline.straight\" \n" +
			"       for k-means Hamerly clustering \n" +
			"       \"-algorithm clustering.kmeans.KMeansElkan -kmeans.k 7 \n" +
			"         -projhistogram.curves -parallel.clusteroutline.straight\" \n" +
			"       for k-means Elkan clustering \n" +
			"       \"-algorithm clustering.kmeans.KMeansLloyd -kmeans.k 7 \n" +
			"         -projhistogram.curves -parallel.clusteroutline.straight\" \n" +
			"       for k-means Lloyd clustering \n" +
			"       \"-algorithm clustering.kmeans.parallel.ParallelLloydKMeans \n" +
			"         -projhistogram.curves -parallel.clusteroutline.straight \n" +
			"         -kmeans.k 7\" \n" +
			"       for k-means parallel Lloyd clustering \n" +
			"       \"-algorithm clustering.kmeans.KMeansMacQueen -kmeans.k 7 \n" +
			"         -projhistogram.curves -parallel.clusteroutline.straight\" \n" +
			"       for k-means Mc Queen clustering \n" +
			"       \"-algorithm clustering.kmeans.KMediansLloyd -kmeans.k 7 \n" +
			"         -projhistogram.curves -parallel.clusteroutline.straight\" \n" +
			"       for k-medians Lloyd clustering \n" +
			"       \"-algorithm clustering.kmeans.KMedoidsPAM -kmeans.k 7 \n" +
			"         -projhistogram.curves -parallel.clusteroutline.straight\" \n" +
			"       for k-medoids PAM clustering \n" +
			"       \"-algorithm clustering.kmeans.KMedoidsEM -kmeans.k 7 \n" +
			"         -projhistogram.curves -parallel.clusteroutline.straight\" \n" +
			"       for k-medoids EM clustering \n" +
			"       \"-algorithm clustering.kmeans.CLARA -kmeans.k 7 \n" +
			"         -clara.samplesize 50 -projhistogram.curves \n" +
			"         -parallel.clusteroutline.straight\" \n" +
			"       for CLARA clustering \n" +
			"       \"-algorithm clustering.kmeans.BestOfMultipleKMeans \n" +
			"         -kmeans.trials 2 -kmeans.algorithm KMeansLloyd -kmeans.k 7 \n" +
			"         -kmeans.qualitymeasure WithinClusterMeanDistanceQualityMeasure \n" +
			"         -projhistogram.curves -parallel.clusteroutline.straight\" \n" +
			"       for best of multiple k-means clustering \n" +
			"       \"-algorithm clustering.kmeans.KMeansBisecting -kmeans.trials 2 \n" +
			"         -kmeans.algorithm KMeansLloyd -kmeans.k 7 \n" +
			"         -kmeans.qualitymeasure WithinClusterMeanDistanceQualityMeasure \n" +
			"         -projhistogram.curves -parallel.clusteroutline.straight\" \n" +
			"       for k-means bisecting clustering \n" +
			"       \"-algorithm clustering.kmeans.KMeansBatchedLloyd -kmeans.k 7 \n" +
			"         -projhistogram.curves -parallel.clusteroutline.straight\" \n" +
			"       for k-means batched Lloyd clustering \n" +
			"       \"-algorithm clustering.kmeans.KMeansHybridLloydMacQueen \n" +
			"         -kmeans.k 7 -vis.window.single -projhistogram.curves \n" +
			"         -parallel.clusteroutline.straight\" \n" +
			"       for k-means hybrid Lloyd Mc Queen clustering \n" +
			"       \"-algorithm clustering.kmeans.SingleAssignmentKMeans \n" +
			"         -kmeans.k 7 -vis.window.single -projhistogram.curves \n" +
			"         -parallel.clusteroutline.straight\" \n" +
			"       for k-means single assignment clustering \n" +
			"       \"-algorithm clustering.kmeans.XMeans -kmeans.k 7 \n" +
			"         -xmeans.quality WithinClusterMeanDistanceQualityMeasure \n" +
			"         -vis.window.single -projhistogram.curves\" \n" +
			"       for x-means  clustering \n" +
			" 7 - Membership function image(s)?  If this flag is selected, additional \n" +
			"     membership images are created.  In fuzzy C-means clustering, the \n" +
			"     image pixels (voxels) obtain a membership value [0...1] to any one \n" +
			"     of the clusters.  This value represents the probability that a pixel \n" +
			"     is a member of a certain cluster.  An image is created containing \n" +
			"     the membership values for the most probable cluster for each pixel.  \n" +
			"     For output images, the probabilities are multiplied by a factor \n" +
			"     255.  Fuzzy C-means clustering only.\n" +
			" 8 - Kernel radius for mean shift clustering: for mean shift clustering, \n" +
			"     a kernel radius of the considered neighbourhood is specified.  \n" +
			"     Instead, the number of resulting clusters cannot be specified in \n" +
			"     advance.\n" +
			" 9 - Normalization factor for data: for EM-clustering, the initial \n" +
			"     data is usually normalized to the range [0...1].  The factor can be \n" +
			"     modified with this option.\n" +
			"10 - Error limit maximal: for EM-clustering, the maximal error for \n" +
			"     stopping the iteration can be provided with this option.\n" +
			"11 - Initialize EM-clustering by using K-means (if > 0): for \n" +
			"     EM-clustering, the initial clusters can be given by K-means \n" +
			"     clustering, if this option is selected larger than zero.  In that \n" +
			"     case, the given number is utilized as a maximal number of K-means \n" +
			"     iterations.\n" +
			"12 - Path to file containing the cluster centers:  path to text file \n" +
			"     for clustering by minimizing the distance to predefined cluster \n" +
			"     centers.  Lines starting with # are treated as comment lines.  \n" +
			"     The valid data lines must start with a line containing the \n" +
			"     element names of all N images which are being included into the \n" +
			"     clustering process.  Then for each required cluster, the \n" +
			"     respective N-dimensional center points must be listed starting \n" +
			"     with the cluster name.\n" +
			"     \n" +
			"                      O     Na   Al   Si   P    K    Ca   Ti\n" +
			"              Albite  128.  23.  27.  84.   0.   0.   0.   0.00000\n" +
			"             Apatite  208.   0.   0.   0.  93.   0. 200.   0.00000\n" +
			"             Apatite  192.   0.   0.   0.  93.   0. 200.   0.00000\n" +
			"             Apatite  192.   0.   0.   0.  93.   0. 200.   0.00000\n" +
			"             Biotite  160.   0.  27.  84.   0.  39.   0.   0.00000\n" +
			"             Biotite  160.   0.  27.  84.   0.  39.   0.   0.00000\n" +
			"             Biotite  192.   0.  27.  84.   0.  39.   0.   0.00000\n" +
			"             Biotite  192.   0.  27.  84.   0.  39.   0.   0.00000\n" +
			"           Muscovite  192.   0.  81.  84.   0.  39.   0.   0.00000\n" +
			"           Muscovite  160.   0.  81.  84.   0.  39.   0.   0.00000\n" +
			"          Orthoclase  127.   0.  27.  84.   0.  39.   0.   0.00000\n" +
			"              Quartz   32.   0.   0.  28.   0.   0.   0.   0.00000\n" +
			"            Titanite   80.   0.   0.  28.   0.   0.  40.  47.8671\n" +
			"            Titanite   80.   0.   0.  28.   0.   0.  40.  47.8671\n" +
			"            Titanite   64.   0.   0.  28.   0.   0.  40.  47.8671\n" +
			"     \n" +
			"13 - Factor correction for optimization?  recommended for \n" +
			"     clustering with predefined cluster centers.\n" +
			"14 - Offset correction for optimization?  optional for \n" +
			"     clustering with predefined cluster centers.\n" +
			"15 - Total minimal distance to closest neighbour cluster: minimally \n" +
			"     required distance of each cluster to closest neighbour cluster \n" +
			"     (0 for no restrictions). \n" +
			"16 - Single minimal distance to closest neighbour cluster: minimally \n" +
			"     required difference of maximally differing input set of the \n" +
			"     closest neighbour cluster (0 for no restrictions). \n" +
			"17 - Minimal number of pixels in a cluster: minimally \n" +
			"     required number of pixels (or voxels) in a cluster.\n" +
			"18 - Maximally allowed ratio of surface pixels in percent: \n" +
			"     maximally allowed ratio of the number of surface pixels relative \n" +
			"     to the number of total pixels in each cluster in percent \n" +
			"     (infinity for no restrictions). \n" +
			"19 - Provide information about clusters:  Pops up a text window listing \n" +
			"     image name, the mean values as well as the standard deviations of \n" +
			"     the resulting clusters.  Also creates plot if required.\n" +
			"20 - Format readable for 'Closest To Cluster'?  print cluster \n" +
			"     information in a format that is readable for the plugin \n" +
			"     'Closest To Cluster' or for the program 'xClosestToCluster' \n" +
			"     for seeking the chemical pattern of the clusters.\n" +
			"21 - Digits after comma for floating point values: for text \n" +
			"     output, the number of digits after comma can be provided for \n" +
			"     formatting the floating point values.  If a value lower than zero \n" +
			"     is selected, the number of digits after the comma is determined \n" +
			"     automatically.\n" +
			"22 - Captures for plot of x-axis (optional):  for graphics plotting, the \n" +
			"     captures can optionally be specified by this text string.  \n" +
			"     Separate the captures by spaces.  If the character \"@\" is \n" +
			"     specified, the image labels are provided as captures.\n" +
			"23 - Plot graphics to this file (extension .png or .eps): if a graphics \n" +
			"     of the cluster information is plotted (see option 10), it might be \n" +
			"     written to .png or to .eps file if a file path is specified by \n" +
			"     this option.\n" +
			"24 - Gray level images for output?  Per default, color images containing \n" +
			"     the colored cluster regions are created.  If this flag is set, gray \n" +
			"     levels containing the mean values for each cluster are created.  In \n" +
			"     case of color images, the average colors are given.\n" +
			"25 - Sort clusters indices according to \"s\", \"m\", \"n\", \n" +
			"     order:  Per default, the cluster indices are sorted according to \n" +
			"     the cluster size (i.e. number of pixels or voxels, option 's').  \n" +
			"     They can also be sorted according to the mean value of the main \n" +
			"     image ('m'), or the original order is being kept ('n').  Or, the \n" +
			"     sorting order can be provided by numbers given in Matlab format, \n" +
			"     e.g. \"5,1:4,0\".  Cluster indices define the cluster color and \n" +
			"     the order the information about the clusters is listed \n" +
			"     (see flag 7: \"Provide information about clusters?\").\n" +
			"26 - All opened sources?  Setting this flag effects the entire list \n" +
			"     of opened sources to be used for the clustering process.\n" +
			"27 - Weights for each selected image (optional):  Optional weights for \n" +
			"     preferring or putting back the selected images.  Please provide \n" +
			"     comma separated values for each image.  Per default, all weights \n" +
			"     are equal to 1.\n" +
			"28 - Additional sources: a list of all images that are currently opened \n" +
			"     with ImageJ, except the image that is the current source for \n" +
			"     clustering.  Each one of the thereof selected images are added to \n" +
			"     the text area below.  If an image is selected for the second time, \n" +
			"     it is being removed from the list.  All selected images must have \n" +
			"     the same size in x, y (and z if entire stack processing is \n" +
			"     selected).  It is also required that the selected images or image \n" +
			"     stacks are spatially registered, however, it is of course not \n" +
			"     possible to check that by the program.  Like this, all registered \n" +
			"     images are included into the clustering process.  In case of \n" +
			"     additional color images, three additional values (RGB) are included \n" +
			"     into the clustering process.\n" +
			"29 - Text area containing a numbered list of all images that are \n" +
			"     additionally included into the clustering process.  This list can \n" +
			"     also be manually edited.  However, the syntax must exactly match \n" +
			"     with the entries in the list containing the additional sources.\n" +
			"30 - Mask for clustering: optionally, a mask can be provided that defines \n" +
			"     where clustering should be performed.\n" +
			"31 - Entire stack processing (if operation was performed on an image \n" +
			"     stack)?\n" +
			"32 - 3D processing (instead of slicewise 2D)?  If the clustering process \n" +
			"     is executed on image stacks, a 3D clustering can be processed \n" +
			"     instead of clustering each slice separately in 2D.\n" +
			"     \n" +
			"     References:\n" +
			" 1 - Kanungo T., Mount D.M., Netanyahu N.S., Piatko C.D., Silverman R., \n" +
			"     Wu A.Y., \"An Efficient K-means Clustering Algorithm: Analysis and \n" +
			"     Implementation\", IEEE Trans. Pattern Analysis and Machine \n" +
			"     Intelligence 24(7), pp.881-892, 2002.\n" +
			" 2 - Bezdek J.C., \"FCM: The Fuzzy C-means Clustering Algorithm\", \n" +
			"     Computers & Geosciences 10(2), pp.191-203, 1984\n" +
			" 3 - Funkunaga K., Hosteler L.D., \"The Estimation of the Gradient of a \n" +
			"     Density Function, with Applications in Pattern Recognition\", \n" +
			"     IEEETransactions on Information Theory 21(1), pp.32-40, 1975\n" +
			" 4 - http://elki.dbs.ifi.lmu.de/\n" +
			""
			;

	/**
	 * Called once by ImageJ before run: it records the image, builds the source and mask choice
	 * lists from all open windows, shows the dialog and returns the capability flags, or DONE when
	 * there is no image or the dialog is cancelled.
	 */
	public int setup(String s, ImagePlus plus) {
		message = "setup...";
		// A null event only shows the message in the status bar.
		actionPerformed(null);
		if (plus == null) {
			IJ.noImage();
			return DONE;
		}
		imageTitle = plus.getTitle();
		setupImage = plus;
		// Build the lists of all other opened images (index 0 stays empty)
		int[] idList = WindowManager.getIDList();
		sourcesList = new String[idList.length];
		sourcesList[0] = "";
		sourcesMask = new String[idList.length];
		sourcesMask[0] = "";
		// Column count for the sources text area, at least 80 characters.
		maxSlen = 80;
		int listPos = 1;
		for (int idx = 0; idx < idList.length; idx++) {
			ImagePlus image = WindowManager.getImage(idList[idx]);
			if (image != null) {
				// The image being clustered becomes sourceMain and is left out of both additional
				// lists.
				if (image == plus) {
					sourceMain = idx + " " + getLabel(image);
				} else {
					sourcesList[listPos] = idx + " " + getLabel(image);
					sourcesMask[listPos] = idx + " " + getLabel(image);
					maxSlen = sourcesList[listPos].length() > maxSlen ? sourcesList[listPos].length() : maxSlen;
					listPos++;
				}
			}
		}
		// Only an empty window list yields a zero-length array; the choice then gets a single
		// empty entry.
		if (sourcesList.length == 0) {
			sourcesList = new String[]{""};
		}
		if (sourcesMask.length == 0) {
			sourcesMask = new String[]{""};
		}
		// Read before the dialog is built, because the dialog adds its stack checkboxes only when
		// this is above 1.
		stackSize = plus.getStackSize();
		if (!showDialog(plus)) {
			return DONE;
		}
		// The plugin creates new images and never edits the input, hence no changes and no undo.
		int flags = NO_CHANGES + NO_UNDO;
		// DOES_STACKS makes ImageJ call run once per slice, which the slice-by-slice input and the
		// 3D accumulation rely on.
		return processStack ? flags + DOES_ALL + DOES_STACKS : flags + DOES_ALL;
	}



	/**
	 * Builds the display and matching string for a window: the source directory with forward
	 * slashes plus the title when file information exists, otherwise title, size, type, channel
	 * and frame counts. Setup and every later match call it, so it must give the same text each
	 * time for the same window.
	 */
	private static String getLabel(ImagePlus ip) {
		// Null windows get a null label; callers still prepend the position, giving a string like
		// "3 null" that matches no entry.
		if (ip == null) return null;

		String label = "";
		if (ip.getOriginalFileInfo() != null) {
			if (ip.getOriginalFileInfo() != null && ip.getOriginalFileInfo().directory != null)
				label += ip.getOriginalFileInfo().directory.replace('\\', '/');
			// The title is added unless the directory text already contains it; a blank directory
			// always gets the title.
			if (label.indexOf(ip.getTitle()) < 0 || label.trim().length() == 0)
				label += ip.getTitle();
		}
		else if (ip.getImage() != null && ip.getFileInfo() != null) {
			if (ip.getOriginalFileInfo() != null && ip.getOriginalFileInfo().directory != null)
				label += ip.getFileInfo().directory.replace('\\', '/');
			if (label.indexOf(ip.getTitle()) < 0 || label.trim().length() == 0)
				label += ip.getTitle();
		}
		else {
			// For images with no file information the size and type text stands in for a path,
			// e.g. "blobs 256 x 254 x 1, 0, 1, 1".
			label += ip.getTitle()+" "+ip.getWidth()+" x "+ip.getHeight()+" x "+ip.getNSlices()+", "+ip.getType()+", "+ip.getNChannels()+", "+ip.getNFrames();
		}

		return label;
	}
	
	/**
	 * Runs one pipeline pass per call: resolve sources, choose array mode and layout, load pixels,
	 * cluster, write output and show the report after the last slice. With DOES_STACKS this is
	 * called once per slice, and the fields carry progress between calls.
	 */
	public void run(ImageProcessor ip) {		
		// After a size error in an earlier call, the remaining slices of the run are skipped.
		if (abbruch) return;
		ij.IJ.showStatus("Clustering...");
		ij.IJ.showProgress(0, 100);
	
		// set status message
		message = "manage list of open images...";
		actionPerformed(null);
		
		// Resolves the sources on the first call only; a null result means a size mismatch already
		// reported to the user.
		int[] iList = getOpenImaList();
		if (iList == null) {
			abbruch = true;
			ij.IJ.showStatus("");
			ij.IJ.showProgress(100, 100);
			return;
		}

		// The long cast keeps the product from overflowing: 2048 x 2048 x 600 gives 2,516,582,400,
		// above Integer.MAX_VALUE, so big arrays are used. mxyz[2] is the full stack depth
		// whenever stacks are processed, even slice by slice.
		if ((long)mxyz[0] * mxyz[1] * mxyz[2] < Integer.MAX_VALUE)
			runDoubleArrayMode = false;
		else
			runDoubleArrayMode = true;
		// A negative surface limit forces big-array mode; its absolute value still acts as the
		// limit later.
		if (limitRatSurf < 0)
			runDoubleArrayMode = true;
		
		// The channel-major layout is the default; a negative pixel-count limit switches to one
		// row per pixel, and its absolute value still acts as the limit.
		coorViceVersa = true;
		if (limitClustPix < 0)
			coorViceVersa = !coorViceVersa;
		
		// set status message
		message = "get image data...";
		actionPerformed(null);

		if (!runDoubleArrayMode) {
			imageInput(ip, iList);
		}										// allocates array dimensions
		else
			imageInputB(ip, iList);						// allocates array dimensions
		
		// set status message
		message = "perform clustering...";
		actionPerformed(null);

		Object[] o3 = null;
		
		// In 3D mode each call only appends one slice; clustering starts once stackID has reached
		// the stack depth.
		if (do3D && stackID != mxyz[2]) {
			ij.IJ.showStatus("");
			ij.IJ.showProgress(100, 100);
			return;
		}

		if (!runDoubleArrayMode)
			o3 = clustering();
		else 
			o3 = clusteringB();

		// A null result comes from an error path that returns before stopping the timer, so the
		// timer is stopped here.
		if (o3 == null) {
			monitor.stop();

			ij.IJ.showStatus("");
			ij.IJ.showProgress(100, 100);
			return;
		}

		// set status message
		message = "put image data...";
		actionPerformed(null);

		// o3[0] is float[] for gray-level output of non-RGB data and int[] otherwise (big-array
		// types in the other mode); o3[1] holds the membership values or null.
		if (!runDoubleArrayMode)
			imageOutput(o3[0], (float[])o3[1]);
		else
			imageOutputB(o3[0], (xBigArrFloat)o3[1]);

		// set status message
		message = "report clustering info...";
		actionPerformed(null);
		
		// o3[2] is the first string from infoStr, the main image title, or null when no report was
		// requested.
		String what = (String)o3[2];
		// The report window opens only after the last slice, so a slice-by-slice run produces one
		// window with the last slice's report.
		if ((stackID == mxyz[2]) && (clustInfoIndex > 0)) 
			new xTextWindow("clustering of "+what+", "+title, infoStr, 1200, 600);

		ij.IJ.showStatus("");
		ij.IJ.showProgress(100, 100);
	}
	/**
	 * On the first call resolves sourceMain and sourcesAdd into image types, channel offsets,
	 * labels and the common size; later calls only return the current window ID list. Returns null
	 * after reporting a size mismatch.
	 */
	public int[] getOpenImaList() {
		if (ima0 == null) {
			// The image is the one given to setup, even if another window became active while the
			// dialog was open.
			ima0 = setupImage;
			// stack0 doubles as the flag that stacks are being processed when infoStr chooses its
			// header.
			if (processStack && stack0 == null)
				stack0 = ima0.getStack();
		}
	
		int[] iList = null;
		iList = WindowManager.getIDList();
		// mxyz is null only before the first resolution, so the parsing runs once per plugin run.
		if (mxyz == null) {
			typs = new int[iList.length];

			// Each line of main plus additional sources is a target; the trailing newline makes
			// the loop also handle the last line.
			String s0 = sourceMain+"\n"+sourcesAdd+"\n";
			int idx = 0;
			while (s0.indexOf("\n") >= 0) {
				String targ = s0.substring(0, s0.indexOf("\n")).trim();
				s0 = s0.substring(s0.indexOf("\n")+1);
				// Skipping repeated newlines keeps blank lines between entries from producing
				// empty targets; with no additional sources the text "main\n\n" is used up after
				// one pass.
				while (s0.length() > 0 && s0.charAt(0) == '\n')
					s0 = s0.substring(1);
				
				int ii = 0;
				boolean found = false;
				ImagePlus ip = null;
				// Finds the window whose rebuilt "position label" string equals the target line.
				while (!found && ii < iList.length) {
					ip = WindowManager.getImage(iList[ii]);

					ImagePlus ima = ip;

					String idLabel = ii+" "+getLabel(ima);
					
					if (targ.equals(idLabel.trim()))
						found = true;
					else ii++;
				}

				typs[idx++] = ip.getType();
			}
			// typs was sized by the window count; it is trimmed to the number of lines actually
			// parsed.
			int[] ltyps = new int[idx];
			System.arraycopy(typs, 0, ltyps, 0, idx);

			typs = ltyps;

			mxyz = new int[3];

			selectedLabels = new String[iList.length];

			anzIma = 0;
			anzChosen = 0;
			idx = 0;
			bildInd = new int[iList.length];
			// Second pass in window-list order: every window whose label appears in the main or
			// additional text, or any window when all sources are wanted, becomes a selected
			// image.
			for (int ii = 0; ii < iList.length; ii++) {
				ImagePlus ip = WindowManager.getImage(iList[ii]);

				ImagePlus ima = ip;

				String idLabel = ii+" "+getLabel(ima);
				// The test is a substring search, so a window is selected when its "position
				// label" text occurs anywhere in the source strings.
				if (ip != null && (sourceMain.indexOf(idLabel) >= 0 || sourcesAdd.indexOf(idLabel) >= 0 || doAllOpen)) {
					int type = ima.getType();

					// Counts the channels of all lines before this image's line: each skipped line
					// adds 1, or 3 for RGB. Example: main GRAY8, then RGB, then GRAY16 gives the
					// GRAY16 image channel 1 + 3 = 4, so channels follow the text order, not the
					// window order.
					bildInd[idx] = 0;
					s0 = sourceMain+"\n"+sourcesAdd+"\n";
					int jj = 0;
					// The loop continues while the label lies beyond the next newline, i.e. on a
					// later line.
					while (s0.indexOf(idLabel) >= s0.indexOf("\n")) {
						s0 = s0.substring(s0.indexOf("\n")+1);
						if (typs[jj] != ImagePlus.COLOR_RGB)
							bildInd[idx]++;
						else 
							bildInd[idx] += 3;
						jj++;
					}

					if (sourceMain.indexOf(idLabel) >= 0) {
						mainID = ii;
						mainIDchosen = idx;
						mainChanChosen = bildInd[idx];
					}

					int mx = ima.getWidth();
					int my = ima.getHeight();
					int mz = ima.getStackSize();
					// Without stack processing each image contributes a single plane.
					if (!(processStack))
						mz = 1;

					if (sourceMain.indexOf(idLabel) >= 0)
						typMain = type;

					// The first selected image fixes the common size; every further image and the
					// mask must match it exactly.
					if (mxyz[0] == 0)
						mxyz[0] = mx;
					if (mxyz[1] == 0)
						mxyz[1] = my;
					if (mxyz[2] == 0)
						mxyz[2] = mz;
					if (mxyz[0] != mx || mxyz[1] != my || mxyz[2] != mz) {
						IJ.error("Error", "Image size "+mx+" x "+my+" x "+mz+" does not agree with "+mxyz[0]+" x "+mxyz[1]+" x "+mxyz[2]);
						// Returning null makes run set abbruch, so ImageJ's further slice calls do
						// nothing.
						return null;
					}

					anzIma++;
					if (type != ImagePlus.COLOR_RGB)
						anzChosen++;
					else
						anzChosen += 3;

					selectedLabels[idx] = getLabel(ima);
					// For a single plane taken from a stack, the slice label is appended so the
					// report names the slice used.
					if (ima.getNSlices() > 1 && mxyz[2] == 1)
						selectedLabels[idx] += ima.getStack().getSliceLabel(ima.getCurrentSlice());

					idx++;
				}
				// The mask window is only checked for size here; its pixels are read by the input
				// methods.
				if (ip != null && sourcesMask[sourcesMaskIndex].indexOf(idLabel) >= 0) {
					int mx = ima.getWidth();
					int my = ima.getHeight();
					int mz = ima.getStackSize();
					if (!(processStack))
						mz = 1;

					if (mxyz[0] == 0)
						mxyz[0] = mx;
					if (mxyz[1] == 0)
						mxyz[1] = my;
					if (mxyz[2] == 0)
						mxyz[2] = mz;
					if (mxyz[0] != mx || mxyz[1] != my || mxyz[2] != mz) {
						IJ.error("Error", "Mask size "+mx+" x "+my+" x "+mz+" does not agree with "+mxyz[0]+" x "+mxyz[1]+" x "+mxyz[2]);
						return null;
					}
				}
			}
			// Compaction happens only when fewer images were selected than windows are open; then
			// each label moves to its first channel slot. Example: GRAY8 plus RGB gives four slots
			// "a", "b", "", "".
			if (selectedLabels.length > idx) {
				int[] lbildInd = new int[idx];
				System.arraycopy(bildInd, 0, lbildInd, 0, idx);
				bildInd = lbildInd;

				String[] lselectedLabels = new String[anzChosen];
				for (int ii = 0; ii < lselectedLabels.length; ii++)
					lselectedLabels[ii] = "";
				for (int ii = 0; ii < idx; ii++)
					lselectedLabels[bildInd[ii]] = selectedLabels[ii];

				selectedLabels = lselectedLabels;
			}
		}

		return iList;
	}
	/**
	 * Loads one slice (one plane per image) into the feature table, multiplying each value by its
	 * image weight and keeping only masked pixels. Slice by slice the table is rebuilt on every
	 * call; in 3D the table is allocated on the first slice and each later call appends the next
	 * plane.
	 */
	public void imageInput(ImageProcessor ip, int iList[]) {
		// Pixels per plane; length is the first guess for the number of table rows and is replaced
		// by the mask count when a mask is read.
		int len = mxyz[0]*mxyz[1];
		int length = len;
		if (do3D && mxyz[2] > 1)
			length *= mxyz[2];

		// The mask is read the first time, and again for each slice in slice-by-slice stacks,
		// since every slice then has its own mask plane.
		if (sourcesMaskIndex > 0 && (mask == null || ((mxyz[2]) > 1 && !do3D))) {
			for (int ii = 0; ii < iList.length; ii++) {
				ImagePlus ip0 = WindowManager.getImage(iList[ii]);

				ImagePlus ima = ip0;

				String idLabel = ii+" "+getLabel(ima);
				if (ima != null && sourcesMask[sourcesMaskIndex].indexOf(idLabel) >= 0) {
					// From here length counts the nonzero mask pixels, which becomes the number of
					// table rows.
					length = 0;
					if (do3D && mxyz[2] > 1) 
						mask = new boolean[len*mxyz[2]];
					else 
						mask = new boolean[len];

					// In 3D all mask planes are read at once into one long array; otherwise only
					// the plane of the current slice.
					int area = 1;
					if (do3D)
						area = mxyz[2];
					int areaOff = 0;
					if (!(do3D))
						areaOff = stackID;
					for (int jj = 0; jj < area; jj++) {
						ImageProcessor ip2;
						if (processStack) {
							// stackID is still 0-based here, so +1 gives ImageJ's 1-based slice
							// number.
							ip2 = ((ImagePlus)ima).getStack().getProcessor(jj+areaOff+1);
						}
						else {
							ip2 = ((ImagePlus)ima).getProcessor();
						}
						ip2 = ip2.duplicate();
						switch(((ImagePlus)ima).getType()) {
							case ImagePlus.GRAY8:
							case ImagePlus.COLOR_256: {
								byte[] b = (byte[])ip2.getPixelsCopy();
								for (int i = 0; i < len; i++) {
									float a = 0;
									// Java bytes are signed; adding 256 restores the unsigned
									// value, e.g. -56 becomes 200.
									if (b[i] >= 0)
										a = b[i];
									else 
										a = +256+b[i];
									if (a != 0) {
										mask[jj*len+i] = true;
										length++;
									}
								}
							} break;
							case ImagePlus.GRAY16: {
								short[] b = (short[])ip2.getPixelsCopy();
					
								for (int i = 0; i < len; i++) {
									float a = (float)b[i];
									// Same for 16-bit data: -1 becomes 65535.
									if (a < 0)								
										 a = +65536f+a;
						
									if (a != 0) {												
										mask[jj*len+i] = true;
										length++;
									}
								}
							} break;
							case ImagePlus.GRAY32: {
								float[] b = (float[])ip2.getPixelsCopy();
					
								for (int i = 0; i < len; i++) {
									float a = b[i];
								
									if (a != 0) {
										mask[jj*len+i] = true;
										length++;
									}
								}
							} break;
							case ImagePlus.COLOR_RGB: {
								int[] b = (int[])ip2.getPixelsCopy();
					
								for (int i = 0; i < len; i++) {
									Color a = new Color(b[i]);
								
									// An RGB mask pixel counts as set when any of its three
									// channels is nonzero.
									if (a.getRed() != 0 || a.getGreen() != 0 || a.getBlue() != 0) {
										mask[jj*len+i] = true;
										length++;
									}
								}
							} break;
						}
					}
				}
			}
		}
		double[] dweights = null;
		// Invalid weight text is ignored, leaving dweights null and all weights at 1.
		if (sweights.length() > 0) {
			try {
				dweights = xInputArgs.parseNvariables(sweights);
			} catch (Exception e) {}
		}
		if (dweights == null) {
			fweights = new float[anzIma];
			Arrays.fill(fweights, 1f);
		}
		else {
			fweights = new float[dweights.length];
			for (int ii = 0; ii < dweights.length; ii++)
				fweights[ii] = (float)dweights[ii];
			// Fewer weights than images are padded with 1; extra weights are kept but never read.
			if (fweights.length < anzIma) {
				float[] lfweights = new float[anzIma];
				Arrays.fill(lfweights, 1f);
				System.arraycopy(fweights, 0, lfweights, 0, fweights.length);

				fweights = lfweights;
			}
		}
		if (do3D && mxyz[2] > 1) {
			// Only the first slice allocates the 3D table; later calls append through coff. A mask
			// with no set pixel leaves length at 0, which falls back to the full volume size.
			if (stackID == 0) {
				off = 0;
				coff = 0;
				if (!coorViceVersa) {
					if (length > 0) 
						coords = new float[length][anzChosen];
					else 
						coords = new float[len*mxyz[2]][anzChosen];
				}
				else {
					if (length > 0) 
						coords = new float[anzChosen][length];
					else 
						coords = new float[anzChosen][len*mxyz[2]];
				}
				mainImaLen = (long)len*mxyz[2];
			}
		}
		else {
			// Slice by slice, every call starts a fresh table and offsets, because the mask covers
			// one plane only.
			off = 0;
			coff = 0;
			if (!coorViceVersa) {
				if (length > 0) 
					coords = new float[length][anzChosen];
				else 
					coords = new float[len][anzChosen];
			}
			else {
				if (length > 0) 
					coords = new float[anzChosen][length];
				else 
					coords = new float[anzChosen][len];
			}
			mainImaLen = len;
		}
		if (imaLabels == null)
			imaLabels = new String[(mxyz[2])];
		// A single-plane run labels its output with the current slice; stacks use the slice being
		// read.
		if ((mxyz[2]) == 1)
			imaLabels[stackID] = ima0.getStack().getSliceLabel(ima0.getCurrentSlice());
		else 
			imaLabels[stackID] = ima0.getStack().getSliceLabel(stackID+1);

		// Incremented before the pixels are read, so getProcessor(stackID) below gets the 1-based
		// number of this slice.
		stackID++;

		// The counters are rebuilt as images are met, so anzIma indexes bildInd and fweights in
		// window-list order.
		anzChosen = 0;
		anzIma = 0;
		int klen = 0;
		for (int ii = 0; ii < iList.length; ii++) {
			ImagePlus ip0 = WindowManager.getImage(iList[ii]);

			ImagePlus ima = ip0;

			String idLabel = ii+" "+getLabel(ima);
			if (ima != null && (sourceMain.indexOf(idLabel) >= 0 || sourcesAdd.indexOf(idLabel) >= 0 || doAllOpen)) {
				// Column (or row, in channel-major layout) where this image's first channel goes.
				int ic = bildInd[anzIma];
				ImageProcessor ip2;
				if (processStack) 
					ip2 = ((ImagePlus)ima).getStack().getProcessor(stackID);
				else 
					ip2 = ((ImagePlus)ima).getProcessor();
				ip2 = ip2.duplicate();
				int type = ((ImagePlus)ima).getType();
				int n_Bilder = ((ImagePlus)ima).getProcessor().getNChannels();
				// klen counts the rows written for this image; all images pass the same mask, so
				// after the loop it equals the rows added by this slice.
				klen = 0;
				switch(type) {
					case ImagePlus.GRAY8:
					case ImagePlus.COLOR_256: {
						byte[] b = (byte[])ip2.getPixelsCopy();
						if (!coorViceVersa) {
							for (int i = 0; i < len; i++) {
								float a = 0;
								if (b[i] >= 0)
									a = b[i];
								else 
									a = +256+b[i];
								// off shifts the mask index to the current plane in 3D; slice by
								// slice it stays 0.
								if (mask == null || mask[off+i]) 
									coords[coff+klen++][ic] = fweights[anzIma] * a;
							}
						}
						else {
							for (int i = 0; i < len; i++) {
								float a = 0;
								if (b[i] >= 0)
									a = b[i];
								else 
									a = +256+b[i];
								if (mask == null || mask[off+i]) 
									coords[ic][coff+klen++] = fweights[anzIma] * a;
							}
						}
					} break;
					case ImagePlus.GRAY16: {
						short[] b = (short[])ip2.getPixelsCopy();
					
						if (!coorViceVersa) {
							for (int i = 0; i < len; i++) {
								float a = (float)b[i];
								if (a < 0)								
									 a = +65536f+a;
						
								if (mask == null || mask[off+i]) 
									coords[coff+klen++][ic] = fweights[anzIma] * a;
							}
						}
						else {
							for (int i = 0; i < len; i++) {
								float a = (float)b[i];
								if (a < 0)								
									 a = +65536f+a;
						
								if (mask == null || mask[off+i]) 
									coords[ic][coff+klen++] = fweights[anzIma] * a;
							}
						}
					} break;
					case ImagePlus.GRAY32: {
						float[] b = (float[])ip2.getPixelsCopy();
					
						if (!coorViceVersa) {
							for (int i = 0; i < len; i++) {
								float a = b[i];
							
								if (mask == null || mask[off+i]) 
									coords[coff+klen++][ic] = fweights[anzIma] * a;
							}
						}
						else {
							for (int i = 0; i < len; i++) {
								float a = b[i];
							
								if (mask == null || mask[off+i]) 
									coords[ic][coff+klen++] = fweights[anzIma] * a;
							}
						}
					} break;
					case ImagePlus.COLOR_RGB: {
						int[] b = (int[])ip2.getPixelsCopy();
					
						if (!coorViceVersa) {
							for (int i = 0; i < len; i++) {
								Color a = new Color(b[i]);
							
								if (mask == null || mask[off+i]) {
									// An RGB pixel fills three consecutive channels, each with the
									// same weight.
									coords[coff+klen][ic+0] = fweights[anzIma] * a.getRed();
									coords[coff+klen][ic+1] = fweights[anzIma] * a.getGreen();
									coords[coff+klen++][ic+2] = fweights[anzIma] * a.getBlue();
								}
							}
						}
						else {
							for (int i = 0; i < len; i++) {
								Color a = new Color(b[i]);
							
								if (mask == null || mask[off+i]) {
									coords[ic+0][coff+klen] = fweights[anzIma] * a.getRed();
									coords[ic+1][coff+klen] = fweights[anzIma] * a.getGreen();
									coords[ic+2][coff+klen++] = fweights[anzIma] * a.getBlue();
								}
							}
						}
					} break;
				}
				anzIma++;
				if (type != ImagePlus.COLOR_RGB)
					anzChosen++;
				else
					anzChosen += 3;
			}
		}
		// Advances to the next plane of the mask and past the rows just written, which the next 3D
		// call appends after.
		off += len;
		coff += klen;
	}


    
    /**
     * Long-indexed twin of imageInput for volumes of 2^31 pixels or more, filling coordsB (row per
     * pixel) or coordsR (one big array per channel) instead of coords.
     */
    public void imageInputB(ImageProcessor ip, int[] fn) {
    // fn: window IDs of the open images
        
        // optional foreground image mask
        
        int l = mxyz[0] * mxyz[1];
        
        long llen = l;
        // In 3D the mask spans the whole volume; the count is replaced by the number of set mask
        // pixels once a mask is read.
        if (do3D && mxyz[2] > 1) llen *= mxyz[2];  // length of mask
        
        // Same reload rule as imageInput: first time, or every slice when stacks are processed
        // slice by slice.
        if (sourcesMaskIndex > 0 && (maskB == null || 
                (mxyz[2] > 1 && !do3D)) ) {  // load again in stack (not in 3D) mode
            
            for (int i = 0; i < fn.length; i++) {
                ImagePlus imp = WindowManager.getImage(fn[i]);
                String ims = "" + i + " " + getLabel(imp);
                if (imp != null && sourcesMask[sourcesMaskIndex].indexOf(ims) >= 0) {  // sourcesMask[0] = none

                    // store as mask
                    llen = 0;

                    if (do3D && mxyz[2] > 1) {
                        // The long cast keeps width*height*depth from overflowing int before the
                        // big array is sized.
                        maskB = new xBigArrBoolean(l * (long)mxyz[2]);                        
                    } else {
                        maskB = new xBigArrBoolean(l);
                    }

                    int bslice = 1;
                    if (do3D) bslice = mxyz[2];

                    int slice = 0;  // for non-stack mode; in 3D, slice is set by zloop
                    // Slice by slice, the current slice is read; in 3D, zloop walks all planes
                    // from the first.
                    if (!do3D) slice = stackID;

                    for (int zloop = 0; zloop < bslice; zloop++) {
                    
                        ImageProcessor mask = null;
                        if (processStack) {
                            mask = imp.getStack().getProcessor(zloop + slice +1 );  // stack counts from 1 
                        } else {
                            mask = imp.getProcessor();
                        }
                        mask = mask.duplicate();

                        switch(imp.getType()) {
                        case ImagePlus.GRAY8:  // u8
                        case ImagePlus.COLOR_256:
                            byte[] buf8 = (byte[]) mask.getPixelsCopy();

                            for(int j = 0; j < l; j++) {

                                float val;
                                if (buf8[j] >= 0) val = buf8[j];
                                else val = 256 + buf8[j];

                                if (val != 0) {
                                    // Plane offsets are computed in long so indexes beyond 2^31
                                    // stay correct.
                                    maskB.set(zloop * (long)l + j, true);
                                    llen++;
                                }
                            }
                            break;
                        case ImagePlus.GRAY16:  // u16

                            short[] buf16 = (short[]) mask.getPixelsCopy();
                            for(int j = 0; j < l; j++) {

                                float val;
                                val = buf16[j] ;
                                if (val < 0) val = 65536 + val;

                                if (val != 0) {
                                    maskB.set(zloop * (long)l + j, true);
                                    llen++;
                                }
                            }
                            break;

                        case ImagePlus.GRAY32:  // float

                            float [] bufr = (float[]) mask.getPixelsCopy();
                            for(int j = 0; j < l; j++) {

                                float val;
                                val = bufr[j] ;

                                if (val != 0) {

                                    maskB.set(zloop * (long)l + j, true);
                                    llen++;
                                }
                            }
                            break;

                        case ImagePlus.COLOR_RGB:  // int actually r:g:b

                            int[] bufi = (int[]) mask.getPixelsCopy();
                            for(int j = 0; j < l; j++) {

                                Color c = new Color(bufi[j]);

                                if (c.getRed() == 0 && c.getGreen() == 0 && c.getBlue() == 0) continue;
                                else {    
                                    maskB.set(zloop * (long)l + j, true);
                                    llen++;
                                }                                                         
                            }
                            break;

                        default:
                        }
                    } // for each slice
                    
                } // == given image
            } // == for all images
        } // if mask image present
        
        
        // weights

        double fw[] = null;
        // As in imageInput, unparsable weight text leaves all weights at 1.
        if (sweights.length() > 0) {
            try {
                fw = xInputArgs.parseNvariables(sweights);
            } catch (Exception e) {
                fw = null;
            } 
        }

        // default weight
        if (fw == null) {
            fweights = new float[anzIma];

            for (int j = 0; j < fweights.length; j++) {
                fweights[j] = 1;
            }
        } else {
            fweights = new float[fw.length];

            for (int j = 0; j < fw.length; j++) {
                fweights[j] = (float)fw[j];
            }

            // Fewer weights than images are padded with 1.
            if (fweights.length < anzIma) {
                float[] f2 = new float[anzIma];
                for (int j = 0; j < f2.length; j++) {
                    f2[j] = 1;
                }
                System.arraycopy(fweights, 0, f2, 0, fweights.length);
                fweights = f2;
            }
        }
        
        
        // 2D: allocate coordinates for each plane
        if (!do3D || mxyz[2] == 1) {

            off = 0;
            offB = 0L;
            coffB = 0;

            if (!coorViceVersa) {
                // With a mask the table holds only the set pixels; an empty mask falls back to one
                // row per pixel of the plane.
                if (llen > 0) {
                    coordsB = new xBigArrFloat2(llen, anzChosen);
                } else {
                coordsB = new xBigArrFloat2(l, anzChosen);
                }
            } else {
                coordsR = new xBigArrFloat[anzChosen];
                if (llen > 0) {
                    for (int j = 0; j < anzChosen; j++) {
                        coordsR[j] = new xBigArrFloat(llen);
                    }
                } else {
                    for (int j = 0; j < anzChosen; j++) {
                        coordsR[j] = new xBigArrFloat(l);
                    }
                }
            }
            mainImaLen = l;
        }
        
        if (do3D && mxyz[2] > 1) {
            
            // In 3D only the first slice allocates the volume-sized arrays; later slices append
            // through offB and coffB.
            if (stackID == 0) {
                
                off = 0;
                coffB = 0;
                
                if (!coorViceVersa) {
                    if (llen > 0) {
                        coordsB = new xBigArrFloat2(llen, anzChosen);
                    } else {
                        coordsB = new xBigArrFloat2(l * (long)mxyz[2], anzChosen);
                    }
                } else {
                    coordsR = new xBigArrFloat[anzChosen];
                    if (llen > 0) {
                        for (int j = 0; j < anzChosen; j++) {
                            coordsR[j] = new xBigArrFloat(llen);
                        }
                    } else {
                        for (int j = 0; j < anzChosen; j++) {
                            coordsR[j] = new xBigArrFloat(l * (long)mxyz[2]);
                        }
                    }
                }
                mainImaLen = l * (long)mxyz[2];
            }
        } 
        
        
        if (imaLabels == null) imaLabels = new String[mxyz[2]];

        if (mxyz[2] == 1) {
            imaLabels[stackID] = 
                    ima0.getStack().getSliceLabel(ima0.getCurrentSlice());
        } else {
            imaLabels[stackID] = 
                    ima0.getStack().getSliceLabel(stackID + 1);
        }
        // Incremented before reading, so getProcessor(stackID) gets this slice's 1-based number.
        stackID++;

        anzChosen = 0;
        anzIma = 0;
        int off1 = 0, bIma;
        for (int i = 0; i < fn.length; i++) {

            ImagePlus imp = WindowManager.getImage(fn[i]);
            String ims = "" + i + " " + getLabel(imp);
            if (imp != null && 
                    (sourceMain.indexOf(ims) >= 0 || sourcesAdd.indexOf(ims) >= 0 || doAllOpen)) {

                // First channel of this image in the feature table.
                bIma = bildInd[anzIma];
                
                ImageProcessor mask = null;
                if (processStack) {
                    mask = imp.getStack().getProcessor(stackID);
                } else {
                    mask = imp.getProcessor();
                }
                mask = mask.duplicate();
                int typ = imp.getType();
                
                imp.getProcessor().getNChannels();

                // Rows written for the current image; as all images share the mask, its final
                // value is the rows added by this slice.
                off1 = 0;
                switch(typ) {
                case ImagePlus.GRAY8:  // u8
                case ImagePlus.COLOR_256:
                    byte[] buf8 = (byte[]) mask.getPixelsCopy();

                    if (!coorViceVersa) {
                        for(int j = 0; j < l; j++) {

                            float val;
                            if (buf8[j] >= 0) val = buf8[j];
                            else val = 256 + buf8[j];

                            // offB selects the mask plane of this slice in 3D mode.
                            if (maskB == null || maskB.get(offB + j)) {
                                coordsB.set(coffB + off1, bIma, fweights[anzIma] * val);
                                off1++;  // nonmask
                            }
                        }
                    } else {
                        for(int j = 0; j < l; j++) {                                

                            float val;
                            if (buf8[j] >= 0) val = buf8[j];
                            else val = 256 + buf8[j];

                            if (maskB == null || maskB.get(offB + j)) {
                                coordsR[bIma].set(coffB + off1, fweights[anzIma] * val);
                                off1++;  // nonmask
                            }
                        }
                    }
                    
                    break;
                case ImagePlus.GRAY16:  // u16

                    short[] buf16 = (short[]) mask.getPixelsCopy();
                    if (!coorViceVersa) {            
                        for(int j = 0; j < l; j++) {

                            float val;
                            val = buf16[j] ;
                            if (val < 0) val = 65536 + val;  // ushort to float32

                            if (maskB == null || maskB.get(offB + j)) {                        
                                coordsB.set(coffB + off1, bIma, fweights[anzIma] * val);
                                off1++;  // nonmask
                            }
                        }
                    } else {
                        for(int j = 0; j < l; j++) {

                            float val;
                            val = buf16[j] ;
                            if (val < 0) val = 65536 + val;  // ushort to float32

                            if (maskB == null || maskB.get(offB + j)) {                        
                                coordsR[bIma].set(coffB + off1, fweights[anzIma] * val);
                                off1++;  // nonmask
                            }
                        }                                    
                    }

                    break;

                case ImagePlus.GRAY32:  // float

                    float[] bufr = (float[]) mask.getPixelsCopy();
                    if (!coorViceVersa) {                                
                        for(int j = 0; j < l; j++) {

                            float val;
                            val = bufr[j] ;

                            if (maskB == null || maskB.get(offB + j)) {                        
                                coordsB.set(coffB + off1, bIma, fweights[anzIma] * val);
                                off1++;  // nonmask
                            }
                        }
                    } else {
                        for(int j = 0; j < l; j++) {

                            float val;
                            val = bufr[j] ;

                            if (maskB == null || maskB.get(offB + j)) {                        
                                coordsR[bIma].set(coffB + off1, fweights[anzIma] * val);
                                off1++;  // nonmask
                            }
                        }
                    }
                    
                    break;

                case ImagePlus.COLOR_RGB:  // int actually r:g:b

                    int[] bufi = (int[]) mask.getPixelsCopy();
                    if (!coorViceVersa) {
                        for(int j = 0; j < l; j++) {

                            Color c = new Color(bufi[j]);

                            if (maskB == null || maskB.get(offB + j)) {

                                coordsB.set(coffB + off1, bIma + 0, fweights[anzIma] * c.getRed());
                                coordsB.set(coffB + off1, bIma + 1, fweights[anzIma] * c.getGreen());
                                coordsB.set(coffB + off1, bIma + 2, fweights[anzIma] * c.getBlue());

                                off1++;
                            }                                                        
                        }
                    } else {
                        for(int j = 0; j < l; j++) {

                            Color c = new Color(bufi[j]);

                            if (maskB == null || maskB.get(offB + j)) {

                                // The three RGB components go into three consecutive channel
                                // arrays.
                                coordsR[bIma + 0].set(coffB + off1, fweights[anzIma] * c.getRed());
                                coordsR[bIma + 1].set(coffB + off1, fweights[anzIma] * c.getGreen());
                                coordsR[bIma + 2].set(coffB + off1, fweights[anzIma] * c.getBlue());

                                off1++;
                            }                                                        
                        }
                    }

                    break;

                default:
                }

                anzIma++;

                if (typ != ImagePlus.COLOR_RGB) anzChosen++; 
                else anzChosen+=3;  // RGB: three channels
                

            } // == given image
        } // == for all images

        // Moves past the plane just read and the rows just written, for the next 3D slice.
        offB += l;
        coffB += off1;
        
    }
    
    /**
     * Cuts the flat result into planes of width*height pixels, turns each into an ImageJ processor
     * of the main image's type (or RGB) and either shows it or appends it to the output stack.
     * Returns the number of planes written.
     */
    public int imageOutput(Object o, float[] ag) {
        
        int[] buf = null;
        float[] otyp = null;
        
        int otall;
        
        // Gray-level output of non-RGB data arrives as float means; colored labels and RGB mean
        // colors arrive as packed int pixels.
        if (grayLevel && typMain != ImagePlus.COLOR_RGB) {  // RGB output comes as packed ints
            otyp = (float[]) o;
            otall = otyp.length;
        } else {
            buf = (int[]) o;
            otall = buf.length;   // length: with several volumes
        }
        
        // Gray ramp used for the 8- and 16-bit gray results and the membership images.
        ColorModel cm = makeDefaultColorModel();
        
        int l = mxyz[0] * mxyz[1];
        int k;
        // One pass per plane: a single pass slice by slice, depth passes for a 3D volume.
        for (k = 0; k*l < otall; k++) {  // planes 

            
            ImageProcessor fip = null;
            if (grayLevel) {
                
                if (typMain == ImagePlus.GRAY8) {
                    byte[] gb = new byte[l];
                    for (int xy = 0; xy < gb.length; xy++) {

                        // Values are rounded and clamped to 0..255, then shifted into signed
                        // range: 200 becomes -128 + 200 - 128 = -56, the byte ImageJ reads as 200.
                        double v = Math.round(otyp[xy + k * l]);

                        // clamp to [0-255], stored as signed byte
                        if (v < 0)  v = 0;
                        else if (v > 255)  v = 255;
                        if (v >= 128)   v = -128 + v - 128;

                        gb[xy] = (byte)v;
                    }

                    fip = new ByteProcessor(mxyz[0], mxyz[1], gb, cm);

                } else if (typMain == ImagePlus.GRAY16) {

                    short[] gb = new short[l];
                    for (int xy = 0; xy < gb.length; xy++) {

                        double v = Math.round(otyp[xy + k * l]);

                        // Unsigned values above 32767 are stored as negative shorts, e.g. 40000
                        // becomes -25536, which ImageJ reads back as 40000.
                        if (v > 32767)   v = -65536 + v;  // ushort to short

                        gb[xy] = (short)v;
                    }

                    fip = new ShortProcessor(mxyz[0], mxyz[1], gb, cm);

                } else if (typMain == ImagePlus.GRAY32) {

                    float[] gb = new float[l];
                    for (int xy = 0; xy < gb.length; xy++) {

                        gb[xy] = otyp[xy + k * l] ;
                    }

                    fip = new FloatProcessor(mxyz[0], mxyz[1], gb, cm);

                } else if (typMain == ImagePlus.COLOR_RGB) {

                    int[] gb = new int[l];
                    for (int xy = 0; xy < gb.length; xy++) {  // R:G:B
                        gb[xy] = buf[xy + k * l];
                    }

                    fip = new ColorProcessor(mxyz[0], mxyz[1], gb);
                }
                
            } else {
                int[] gb = new int[l];
                System.arraycopy(buf, k*l, gb, 0, l);
                fip = new ColorProcessor(mxyz[0], mxyz[1], gb);
            }

            
            ImageProcessor bip = null;
            // Membership values were scaled to 0..255 by the clustering methods; they are clamped
            // and stored as an 8-bit image.
            if (ag != null) {
                byte[] gb = new byte[l];
                for (int xy = 0; xy < gb.length; xy++) {
                    double v = ag[xy + k * l];

                    // clamp to [0-255], stored as signed byte
                    if (v < 0)  v = 0;
                    else if (v > 255)  v = 255;
                    if (v >= 128)   v = -128 + v - 128;

                    gb[xy] = (byte)v;
                }

                bip = new ByteProcessor(mxyz[0], mxyz[1], gb, cm);
            }

            ImagePlus ipcur = ima0;

            // When stacks are processed, every plane is appended to nstack across run calls and
            // the stack is shown once.
            if (processStack) {
                if (nstack == null) {
                    nstack = new ImageStack(mxyz[0], mxyz[1], fip.getColorModel());
                }

                String label;
                // Slice by slice each call adds the current slice's label; in 3D each plane k of
                // the volume gets its own label.
                if (!do3D) {
                    label = imaLabels[stackID-1];
                } else {
                    label = imaLabels[k];  // stack
                }

                nstack.addSlice(label, fip);

                // The stack is shown only for the last plane of the last slice.
                if (stackID == mxyz[2] && (k + 1) * l == otall) {

                    ImagePlus ipnew = ipcur.createImagePlus();
                    ipnew.setStack(title, nstack);
                    int m[] = ipcur.getDimensions();
                    // Copies the channel, slice and frame counts of the input so the result keeps
                    // its hyperstack shape.
                    ipnew.setDimensions(m[2], m[3], m[4]);  //channels, slices, frames

                    if (ipcur.isHyperStack()) {
                        ipnew.setOpenAsHyperStack(true);
                    }
                    if (ipcur.isComposite()) {
                        // The cast holds because isComposite() was checked; the result shows with
                        // the input's composite mode.
                        ipnew = new CompositeImage(ipnew, ((CompositeImage) ipcur).getMode());
                    }
                    ipnew.show();
                }

                if (ag != null) {
                    if (nstack2 == null) {
                        nstack2 = new ImageStack(mxyz[0], mxyz[1], bip.getColorModel());
                    }

                    nstack2.addSlice(label + " MSFI", bip);

                    if (stackID == mxyz[2] && (k + 1) * l == otall) {

                        ImagePlus ipnew = ipcur.createImagePlus();
                        ipnew.setStack(title, nstack2);
                        int m[] = ipcur.getDimensions();
                        ipnew.setDimensions(m[2], m[3], m[4]);  //channels, slices, frames

                        if (ipcur.isHyperStack()) {
                            ipnew.setOpenAsHyperStack(true);
                        }
                        if (ipcur.isComposite()) {
                            ipnew = new CompositeImage(ipnew, ((CompositeImage) ipcur).getMode());
                        }
                        ipnew.show();
                    }
                }

            } else {  // not stack
                // A single-plane run shows each result plane as its own window.
                new ImagePlus(title, fip).show();

                if (ag != null) {
                    new ImagePlus(title, bip).show();
                }
            }
        }
        
        return k;
    }
    
    /**
     * Long-indexed twin of imageOutput for results stored in big arrays; plane offsets k*l are
     * computed in long.
     */
    public long imageOutputB(Object o, xBigArrFloat ag) {
        
        xBigArrInt buf = null;
        xBigArrFloat otyp = null;
        
        long otall;
        
        if (grayLevel && typMain != ImagePlus.COLOR_RGB) {  // RGB output comes as packed ints
            otyp = (xBigArrFloat) o;
            otall = otyp.length;
        } else {
            buf = (xBigArrInt) o;
            otall = buf.length;   // length: with several volumes
        }
        
        ColorModel cm = makeDefaultColorModel();
        
        int l = mxyz[0] * mxyz[1];
        long k;
        for (k = 0; k*l < otall; k++) {  // planes 

            
            ImageProcessor fip = null;
            if (grayLevel) {
                
                if (typMain == ImagePlus.GRAY8) {
                    byte[] gb = new byte[l];
                    for (int xy = 0; xy < gb.length; xy++) {

                        double v = Math.round(otyp.get(xy + k * l));

                        // clamp to [0-255], stored as signed byte
                        if (v < 0)  v = 0;
                        else if (v > 255)  v = 255;
                        if (v >= 128)   v = -128 + v - 128;

                        gb[xy] = (byte)v;
                    }

                    fip = new ByteProcessor(mxyz[0], mxyz[1], gb, cm);

                } else if (typMain == ImagePlus.GRAY16) {

                    short[] gb = new short[l];
                    for (int xy = 0; xy < gb.length; xy++) {

                        double v = Math.round(otyp.get(xy + k * l));

                        if (v > 32767)   v = -65536 + v;  // ushort to short

                        gb[xy] = (short)v;
                    }

                    fip = new ShortProcessor(mxyz[0], mxyz[1], gb, cm);

                } else if (typMain == ImagePlus.GRAY32) {

                    // A float plane is taken as one block of l values starting at the plane
                    // offset.
                    float[] gb = otyp.get(k * l, l) ;

                    fip = new FloatProcessor(mxyz[0], mxyz[1], gb, cm);

                } else if (typMain == ImagePlus.COLOR_RGB) {

                    int[] gb = buf.get(k * l, l);

                    fip = new ColorProcessor(mxyz[0], mxyz[1], gb);
                
                }
                
            } else {
                int[] gb = new int[l];
                int[] bb = buf.get(k * l, l);
                System.arraycopy(bb, 0, gb, 0, l);
                fip = new ColorProcessor(mxyz[0], mxyz[1], gb);
            }

            
            ImageProcessor bip = null;
            if (ag != null) {
                byte[] gb = new byte[l];
                for (int xy = 0; xy < gb.length; xy++) {
                    double v = ag.get(xy + k * l);

                    // clamp to [0-255], stored as signed byte
                    if (v < 0)  v = 0;
                    else if (v > 255)  v = 255;
                    if (v >= 128)   v = -128 + v - 128;

                    gb[xy] = (byte)v;
                }

                bip = new ByteProcessor(mxyz[0], mxyz[1], gb, cm);
            }

            ImagePlus ipcur = ima0;

            if (processStack) {
                if (nstack == null) {
                    nstack = new ImageStack(mxyz[0], mxyz[1], fip.getColorModel());
                }

                String label;
                if (!do3D) {
                    label = imaLabels[stackID-1];
                } else {
                    // The plane index fits in int because it is below the stack depth.
                    label = imaLabels[(int)k];  // stack 
                }

                nstack.addSlice(label, fip);

                if (stackID == mxyz[2] && (k + 1) * l == otall) {

                    ImagePlus ipnew = ipcur.createImagePlus();
                    ipnew.setStack(title, nstack);
                    int m[] = ipcur.getDimensions();
                    ipnew.setDimensions(m[2], m[3], m[4]);  //channels, slices, frames

                    if (ipcur.isHyperStack()) {
                        ipnew.setOpenAsHyperStack(true);
                    }
                    if (ipcur.isComposite()) {
                        ipnew = new CompositeImage(ipnew, ((CompositeImage) ipcur).getMode());
                    }
                    ipnew.show();
                }

                if (ag != null) {
                    if (nstack2 == null) {
                        nstack2 = new ImageStack(mxyz[0], mxyz[1], bip.getColorModel());
                    }

                    nstack2.addSlice(label + " MSFI", bip);

                    if (stackID == mxyz[2] && (k + 1) * l == otall) {

                        ImagePlus ipnew = ipcur.createImagePlus();
                        ipnew.setStack(title, nstack2);
                        int m[] = ipcur.getDimensions();
                        ipnew.setDimensions(m[2], m[3], m[4]);  //channels, slices, frames

                        if (ipcur.isHyperStack()) {
                            ipnew.setOpenAsHyperStack(true);
                        }
                        if (ipcur.isComposite()) {
                            ipnew = new CompositeImage(ipnew, ((CompositeImage) ipcur).getMode());
                        }
                        ipnew.show();
                    }
                }

            } else {  // not stack
                new ImagePlus(title, fip).show();

                if (ag != null) {
                    new ImagePlus(title, bip).show();
                }
            }
        }
        
        return k;
    }


	/**
	 * Builds an 8-bit index color model mapping each value 0..255 to the gray of the same level.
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
		// The timer drives actionPerformed every 2 s while the algorithm runs.
		monitor = new Timer(2000, this);
		monitor.start();

		// One member list per cluster; members are row numbers of the feature table, i.e. masked
		// pixels when a mask is used.
		int[][] cl = (int[][]) null; // vector ID's for the clusters
		int[] vectorIDs = null; // for an eventually sorted cluster vector ID
		float[] mrf = null; // membership function
		switch (clusteringIndex)
			{
			case (0): // K-means
				{
				title = "K-means" + " #" + numClust + ", max=" + maxIter;
				// Only variant 1 exists, so the benchmarked K-means class of the current layout is
				// always taken.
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
				// Cleared before the join loop so the timer stops reporting K-means progress.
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

					// Membership values are scaled by 255 so they fit the 8-bit membership image.
					cl = fCMeans.getAllMemberIndices(0);
					if (memShipFun)
						{
						mrf = fCMeans.getRankedMFData(0);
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

				// Only the member lists (index 2) of the mean shift result are used.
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
					// The static console writer is set before construction so the EM class logs to
					// ijps, which the timer displays.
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

				// Converts the per-pixel cluster numbers into one member list per cluster.
				cl = xnExpectationMaximizationF.clind2clustind(clind);
				}
				break;
			case (4): // predefined centers
				// The title is set before the block so it names the centers file even when that
				// file is missing.
				title = "minimizing the distance to cluster centers predefined in " + "\"" + clustFile
					+ "\"";
				{
				if (clustFile.length() != 0 && new File(clustFile).exists() == true)
					{
					boolean vierzeil =
						true;
					// obb[0] holds the center names and obb[2] the center matrix, one row per
					// center and one column per feature channel.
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
						// The center dimension must equal the feature channel count: the row
						// length in pixel-major layout, the row count in channel-major layout.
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
					// vectorIDs gives, for each cluster, the index of its center name; the join
					// loop and sorting carry it along.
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
				// The images are taken as labels already; noClustering turns them into member
				// lists.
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
				// Parallel mode is always on; the thread count is what limitMinDiffMax's sign
				// controls.
				if (true) doParallel = 1;
				int num_threads = 1;
				// A negative limitMinDiffMax uses one thread per available processor; its absolute
				// value still acts as a limit.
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

				// A null result is reported as a missing ELKI library.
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
				cl = (int[][]) xClusterImageF.transformToIndices(clind)[0];
				clind = null;
				break;
			}

		// Cluster count before joining; sets the digit width of the join status line.
		int anz = cl.length;
		title = title + ", limitMinDiffTot=" + limitMinDiffTot + ", limitMinDiffMax="
			+ limitMinDiffMax + ", limitClustPix=" + limitClustPix + ", limitRatSurf="
			+ limitRatSurf / 100;
		// Makes the title lowercase and unique among open windows.
		title = checkForImageName(title);

		// The join loop below reports progress through IJ.showStatus directly.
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
			// Recomputes means, neighbours, sizes and surface ratios; with pr non-null only the
			// last cluster's surface ratio, i.e. the one just merged, is computed anew.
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
			// calcMinDeviations hands back the same member lists.
			cl = (int[][]) ro[10];

			low = -1;
			buchst = ' ';
			minReDiffTot = Double.MAX_VALUE;
			minReDiffMax = Double.MAX_VALUE;
			long loCluPix = Long.MAX_VALUE;

			double lowPr = 0;

			// Each test keeps its own running best, and low follows whichever test improved last
			// in the scan, so the last update decides which cluster is merged and the letter shows
			// the test.
			for (int i = 0; i < cl.length; i++)
				{
				// pr is a fraction and the limit a percentage: a limit of 25 merges a cluster with
				// more than 25% surface pixels, the one with the highest ratio first.
				if (pr[i] > Math.abs(limitRatSurf) / 100.0 && pr[i] > lowPr)
					{
					lowPr = pr[i];
					low = i;
					loBInd = loBIndTot[i];
					buchst = 's';
					}
				// Clusters with fewer pixels than the limit are merged, smallest first; a limit of
				// 0 never matches.
				if (loCluPixN[i] < Math.abs(limitClustPix) && loCluPixN[i] < loCluPix)
					{
					loCluPix = loCluPixN[i];
					low = i;
					loBInd = loBIndTot[i];
					buchst = 'n';
					}
				// A cluster whose mean vector lies closer than the limit to its nearest neighbour
				// is merged with that neighbour.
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
					// For this test the partner is the cluster whose largest channel difference is
					// smallest, not the nearest one.
					loBInd = loBIndMax[i];
					buchst = 'm';
					}
				}
			if (low >= 0)
				{
				cou2coup++;
				String mes = "";
				// Digit width of the status numbers: 12 clusters give ceil(log10(12.0001)) = 2, so
				// "%2d".
				int staLen0 = (int) Math.ceil(Math.log(anz + 1e-4) / Math.log(10));
				String staStr0 = "%" + staLen0 + "d";
				String staStr = "join clusters: " + staStr0 + " - " + staStr0 + " (%s)";
				IJ.showStatus(xFormat.sprintf(staStr, new xParam().put(low).put(loBInd).put(buchst)));

				// The merged cluster's members are the two member lists one after the other.
				int[] lowCl = new int[cl[low].length + cl[loBInd].length];
				int ii = 0;
				for (int i = 0; i < cl[low].length; i++)
					lowCl[ii++] = cl[low][i];
				for (int i = 0; i < cl[loBInd].length; i++)
					lowCl[ii++] = cl[loBInd][i];

				// Both merged clusters are removed and the merged one appended last, which is why
				// calcMinDeviations only recomputes the last surface ratio.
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
					// The merged cluster keeps the center name of the partner cluster.
					moD[ii - 1] = vectorIDs[loBInd];
					vectorIDs = moD;
					}
				}
			}
		while (low >= 0);

		// Reorders clusters by sortWhat and recomputes neighbour data for the new order.
		Object[] sorO = sortClustData(clustMeanA, clustMeanB, pr, vectorIDs, cl);

		int[] mOlA = (int[]) sorO[0];
		// Index mapping of the sort result: 1 means, 2 std devs, 3 nearest distance, 4 its
		// cluster, 5 smallest largest-channel difference, 6 its cluster, 7 its channel, 8 mean RGB
		// colors, 9 sizes, 10 surface ratios, 11 center-name indices, 12 member lists.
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

		// Above 255 clusters a different color table generator is used.
		if (cl.length > 255) colT = xRandomRGB.ncolorTable(cl.length, 0.30);
		else colT = xRandomRGB.colorTable(cl.length, 20.0, 95.0);

		// Only as many colors as clusters are kept.
		int[] cLut = new int[cl.length];
		System.arraycopy(colT, 0, cLut, 0, cLut.length);

		// Only predefined-center runs carry name indices, so only they get cluster labels.
		if (clustNames != null && num1Ma != null)
			{
			clustLabels = new String[num1Ma.length];
			for (int i = 0; i < num1Ma.length; i++)
				clustLabels[i] = clustNames[num1Ma[i]];
			}

		String[] caps_values = null;
		if (caps.trim().length() > 0)
			{
			// With "@" every non-empty label becomes a caption without directory and extension,
			// e.g. "/data/img/Fe.tif" gives "Fe".
			if (caps.trim().equals("@"))
				{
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
				// Splits at each single blank, so "a b  c" gives "a", "b", "" and "c": a double
				// blank yields an empty caption.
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
			// Surface ratios go in as the second argument and sizes as the first; infoStr scales
			// the ratios to percent.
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
				// Spreads the captions over the channel slots: slots with an image label take the
				// next caption, empty RGB slots a blank, and once captions run out the slot
				// number.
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
		// maskInd maps the n-th masked pixel to its image position: mask F,T,T,F,T gives 1, 2, 4.
		if (mask != null)
			{
			if (!coorViceVersa) maskInd = new int[coords.length];
			else maskInd = new int[coords[0].length];
			int un = 0;
			for (int i = 0; i < mask.length; i++) if (mask[i]) maskInd[un++] = i;
			}
		// Labels are cluster position + 1, so 0 marks pixels outside the mask.
		int[] labA = new int[(int) mainImaLen];
		for (int i = 0; i < cl.length; i++)
			{ 
			// The loop runs over the sorted clusters, so label 1 is the first cluster in sort
			// order.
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
		// The memberships, like the members, index the masked pixels only; maskInd puts them at
		// their image positions.
		if (mrf != null && maskInd != null)
			{
			float[] mrfA = new float[labA.length];
			for (int i = 0; i < mrf.length; i++) mrfA[maskInd[i]] = mrf[i];
			mrf = mrfA;
			}
		maskInd = null;

		// Gray-level output replaces labels by cluster values: the main channel's mean for gray
		// data, the mean color for RGB (type 4). Pixels outside the mask stay 0.
		if (grayLevel)
			{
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
			// Each label is turned into the cluster's color from the same table that the report
			// and plot use.
			int[] marIn = xRandomRGB.colorizeLabels(labA, cLut);
			labA = null;
			Object[] sar = { marIn, mrf, inSplot };
			marIn = null;
			return sar;
			}
		}


	// Runs the selected clustering, joins clusters according to the limits
	// and builds the label (or gray level) data of the result.
	private Object[] clusteringB() {
		// Long-indexed twin of clustering(): same algorithms, join loop and sorting, but on
		// coordsB/coordsR with long member lists.
		monitor = new Timer(2000, this);
		monitor.start();

		// clustND holds, per cluster, the index of its center name; only predefined-center runs
		// set it.
		xBigArrLong[] clustIndxB = null;
		int[][] clustIdxIdB = null;
		int[] clustND = null;

		xBigArrFloat memshipB = null;
		switch (clusteringIndex) {
		case 0: {
			title = "K-means #" + numClust + ", max=" + maxIter;
			// Only variant 1 exists, as in clustering().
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
				// Membership values are only fetched when requested, then scaled by 255 for the
				// 8-bit image.
				if (!memShipFun)
					;
				else {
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

			// Converts per-pixel cluster numbers into one long member list per cluster.
			clustIndxB = xnExpectationMaximizationFB.clind2clustind(fclind);
			fclind = null;
			break;

		}

		case 4: {
			title = "minimizing the distance to cluster centers predefined in \""
					+ clustFile + "\"";
			// Checked before reading so a missing file stops the run with an error.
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

			if ((coorViceVersa ? coordsR : coordsB) == null) {
				IJ.error("Error", "Null pointer for coordinates array");
				return null;
			}

			ijps = new xIJprintln("Predefined centers ");
			xClusterImageF.ps = ijps;

			Object[] dco = null;
			if (!coorViceVersa) {
				// Row 0 of the pixel-major table has one value per channel, so its length is the
				// channel count.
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

		// Cluster count before joining, for the digit width of the status line.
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

		// Same join rule as in clustering(): merge one violating cluster per pass until no test
		// matches; the last improving test in the scan decides.
		for (;;) {

			// Only the last surface ratio is recomputed once ratMaxB exists, matching the merged
			// cluster being appended last.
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
			for (int i = 0; i < clustIndxB.length; i++) {
				// The percentage limit is compared as a fraction of surface pixels.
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
						// The largest-channel-difference test merges with maxClB's cluster; the
						// other tests use the nearest cluster.
						countj = maxClB[i];
						joinTyp = 'm';
					}
			}
			if (isurfMax >= 0) {
				count++;
				String ja = "";
				// Digit width of the status numbers, e.g. 120 clusters give 3.
				int ilog = (int) java.lang.Math.ceil(java.lang.Math
						.log(ncluster + 0.0001) / java.lang.Math.log(10.0));
				IJ.showStatus(xFormat
						.sprintf(
								"join clusters: %" + ilog + "d - %"
										+ ilog + "d (%s)",
								new xParam().put(counti).put(countj)
										.put((char) joinTyp)));
				// The merged cluster holds both member lists one after the other.
				xBigArrLong clusti = new xBigArrLong(clustIndxB[counti].length
						+ clustIndxB[countj].length);
				long lidx = 0L;
				for (long i = 0; i < clustIndxB[counti].length; i++)
					clusti.set(lidx++, clustIndxB[counti].get(i));
				for (long i = 0; i < clustIndxB[countj].length; i++)
					clusti.set(lidx++, clustIndxB[countj].get(i));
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
				// Appended last, so the next pass only recomputes this cluster's surface ratio.
				clustIndxBnew[idx++] = clusti;
				clustIndxB = clustIndxBnew;
				ratMaxB = ratMaxBnew;
				if (clustND != null) {
					// the joined cluster was stored last
					clu4ndx[idx - 1] = clustND[countj];
					clustND = clu4ndx;
				}

			} else
				break;
		}

		// Index mapping of the sort result: 1 means, 2 std devs, 3 nearest distance, 4 its
		// cluster, 5 smallest largest-channel difference, 6 its cluster, 7 its channel, 8 mean RGB
		// colors, 9 sizes, 10 surface ratios, 11 center-name indices, 12 member lists.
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
		// Above 255 clusters a different color table generator is used; the table is trimmed to
		// the cluster count.
		if (clustIndxB.length > 255)
			clusterColor = xRandomRGB.ncolorTable(clustIndxB.length, 0.3);
		else
			clusterColor = xRandomRGB.colorTable(clustIndxB.length, 20, 95);
		int[] RGB = new int[clustIndxB.length];

		System.arraycopy(clusterColor, 0, RGB, 0, RGB.length);
		clusterColor = RGB;

		if (clustNames != null && clustND != null) {
			clustLabels = new String[clustND.length];
			for (int i = 0; i < clustND.length; i++)
				clustLabels[i] = clustNames[clustND[i]];
		}
		String[] captions = null;
		if (caps.trim().length() > 0) {
			// As in clustering(), "@" turns the image labels into file-name captions and other
			// text is split at single blanks.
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
			// Sizes and surface ratios (sumDiffB holds the ratios after sorting) fill the first
			// two report columns.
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
			// Captions go to channel slots with an image label, blanks to empty RGB slots, slot
			// numbers once captions run out.
			if (captions != null) {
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
		// cord maps the n-th masked pixel to its voxel index, sized by the number of table rows.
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
		// Label volume: cluster position + 1, 0 for pixels outside the mask.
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
		if (grayLevel) {
			// Gray output gives the main channel's mean for gray data and the mean color (fclu4ndx
			// holds the sort's mean colors) for RGB.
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
		// Colors labels with the same table as the report and plot.
		xBigArrInt cmati = new xBigArrInt(xRandomRGB.colorizeLabels(cmat.get(),
				clusterColor));

		return new Object[] { cmati, memshipB, sta };
	}


	/**
	 * returns the lower case name; if open images already start with this
	 * name, a running number is appended
	 */
	private static String checkForImageName(String name) {
		// Matching ignores case, and the returned title is lowercase too.
		String lowerName = name.toLowerCase();
		int[] idList = WindowManager.getIDList();
		int count = 0;
		for( int i=0; i<idList.length; i++ ) {
			String other = WindowManager.getImage(idList[i]).getTitle().toLowerCase();
			// Each window whose title starts with the name raises the count, after any numeric
			// suffix has raised it to that number; "abc" and "abc 1" give "abc 2", since " 1" with
			// its blank fails to parse.
			if( other.indexOf(lowerName) == 0 ) {
				String suffix = other.substring(lowerName.length());
				if( suffix.length() > 0 ) {
					try {
						int num = Integer.parseInt(suffix);
						count = num > count ? num : count;
					} catch (Exception e) {}
				}
				count++;
			}
		}
		if( count <= 0 )
			return lowerName;
		return lowerName+" "+count;
	}

	/**
	 * Plots the cluster mean vectors against the feature channel, all clusters in one frame or one
	 * frame each, and adds standard deviation bars for the odd info choices from 3 upward.
	 */
	public void plots( String[] CAPS, float[][] means, float[][] stds, String choice,
			int[] colors, String[] captions ) {
		// The local copy caps the plotted clusters at the number actually found, which joining may
		// have reduced.
		int numClust = xCluster_Image.numClust;
		if( means.length < numClust )
			numClust = means.length;

		xPlot plot = new xPlot("clustered image "+choice+", "+title, plotFilPath, 1024, 1024 );
		plot.caps = captions;

		if( clustInfoIndex > 5 ) {
	        // Separated layouts stack one frame per cluster.
	        plot.frame.setNumXY(1,numClust);
		}
		plot.unitX = "image";
		if( caps.trim().length() == 0 )
			plot.unitX = plot.unitX + " No.";
		plot.unitY = "Value";

		Color[] colo = new Color[ colors.length ];
		for( int i=0; i<colors.length; i++ )
			colo[i] = new Color(colors[i]);
		plot.cols = colo;

		// Any info choice of 4 or higher gets the Gaussian curves from graphFunct, the others the
		// straight mean values.
		Object[] xy = graphFunct(means,clustInfoIndex >= 4);
		double[] xx = (double[])xy[0];
		double[][] yy = (double[][])xy[1];

		// Without center names the clusters are labelled c0, c1, and so on.
		if( CAPS == null ) {
			CAPS = new String[numClust];
			for( int i=0; i<numClust; i++)
				CAPS[i] = "c"+i;
		}
		plot.labels = CAPS;

		plot.labPos = 2;
		plot.doGrid = true;

		double[] avV = null;
		// Each cluster gets its own frame, and avV keeps that frame's y maximum so the error bars
		// can be scaled per frame.
		if( clustInfoIndex > 5 ) {
			avV = new double[ numClust ];
			for( int cn=0; cn<numClust; cn++ ) {
				double[] yyC = new double[ yy.length ];
				for( int j=0; j<yy.length; j++ )
					yyC[j] = yy[j][cn];

				plot.cols = new Color[]{ new Color( colors[cn] ) };
				plot.labels = new String[]{ CAPS[cn] };
				plot.frame.setPosXY( 0, cn );
				plot.plotVals( xx, yyC );
				avV[cn] = plot.maxvalY;
			}
		}
		else
			plot.plotVals( xx, yy );
		
		// The odd choices 3, 5, 7 and 9 are the ones with standard deviation bars.
		if( clustInfoIndex == 3 || clustInfoIndex == 5
				|| clustInfoIndex == 7 || clustInfoIndex == 9 ) {
			for( int i=0; i<numClust; i++ ) {

				if( clustInfoIndex > 5 ) {
					plot.frame.setPosXY( 0, i );
					plot.maxvalY = avV[i];
				}
				
				for( int j=0; j<anzChosen; j++ ) {
					// In a shared frame the bars are moved apart a little: with 4 clusters,
					// cluster 0 moves by -0.02 and cluster 3 by +0.01.
					double hiloShift = (i-numClust/2)*0.01;
					if( clustInfoIndex > 5 )
						hiloShift = 0;
					double[] X = new double[ 3 ];
					double[] Y = new double[ 3 ];
					
					// A vertical line from mean - std to mean + std at the channel position.
					X[2] = X[1] = X[0] = j+hiloShift;
					Y[0] = means[i][j]-stds[i][j];
					Y[1] = means[i][j];
					Y[2] = means[i][j]+stds[i][j];
					plot.frame.setThick( 2 );
					plot.frame.setColor( colo[i] );
					plot.plotFunct( X, Y );
					// Small triangle at the lower bar end, as wide as 2% of the x range and as
					// high as 2% of the y range, pointing up.
					double[][] tri = new double[3][2];
					tri[0][0] = j-plot.maxvalX/100+hiloShift;
					tri[1][0] = j+plot.maxvalX/100+hiloShift;
					tri[2][0] = j+hiloShift;
					tri[2][1] = tri[1][1] = tri[0][1] = means[i][j]-stds[i][j];
					tri[2][1] += plot.maxvalY/50;
					plot.frame.setColor( colo[i] );
					plot.plotShape( tri, colo[i] );
					
					tri[0][0] = j-plot.maxvalX/100+hiloShift;
                	tri[1][0] = j+plot.maxvalX/100+hiloShift;
                	tri[2][0] = j+hiloShift;
					// The same triangle at the upper end, pointing down.
					tri[2][1] = tri[1][1] = tri[0][1] = means[i][j]+stds[i][j];
					tri[2][1] -= plot.maxvalY/50;
					plot.frame.setColor( colo[i] );
					plot.plotShape( tri, colo[i] );
				}
			}
		}
		
		// Layout tweaks apply only to the on-screen separated plot, not to file output.
		if( clustInfoIndex > 5 && plotFilPath.length() == 0 ) {
			plot.frame.stretch( 0, 5, 0, 0 );
			plot.frame.shift(-30, 5);
		}

		plot.frame.exitOnClose = false;
		plot.frame.plotNow();
	}

	/**
	 * Builds the cluster report as text: a full table with a header, per-cluster means and std
	 * devs, size, surface percent, neighbour distances and color, or a short table of means
	 * readable for 'Closest To Cluster'. Returns the main image title and the report.
	 */
	public String[] infoStr(boolean stackOneInput, long[] numD,
			double[] ratSurfProcess, float[][] means, float[][]stds, String[] captions,
			float[] weights,
			int CLUS_INFO_INDEX_ACTUAL, double[] minDiffTot, int[] minDiffTotPntr,
			double[] minDiffMax, int[] minDiffMaxPntr, int[] minDiffMaxPntrImg,
			String methStr, String[] prefixLabels, String[] imageLabels, int[] colors, int precision, boolean showShort ) {

		//find out the maximum numbers and the maximum length of the different strings
		double[] ratSurfProcess2 = new double[ ratSurfProcess.length ];
		// Copied before scaling so the caller's fractions stay unchanged; the report shows
		// percentages.
		System.arraycopy( ratSurfProcess, 0, ratSurfProcess2, 0, ratSurfProcess.length );
		ratSurfProcess = ratSurfProcess2;
		for( int i=0; i<ratSurfProcess.length; i++ )
			ratSurfProcess[i] *= 100;
		
		// Maxima start at 1 so every field gets at least one digit.
		long Dmax = 1;
		double ratMax = 1;
		double minDiffTot_max = 1;
		int minDiffTotPntr_max = 1;
		double minDiffMax_max = 1;
		int minDiffMaxPntr_max = 1;
		int minDiffMaxPntrImg_max = 1;
		double meanMax = 1;
		double stdMax = 1;
		
		for( int i=0; i<numD.length;i++ ) {
			Dmax = numD[i] > Dmax ? numD[i] : Dmax;
			ratMax = ratSurfProcess[i] > ratMax ? ratSurfProcess[i] : ratMax;
			minDiffTot_max = minDiffTot[i] > minDiffTot_max ? minDiffTot[i] : minDiffTot_max;
			minDiffTotPntr_max = minDiffTotPntr[i] > minDiffTotPntr_max ? minDiffTotPntr[i] : minDiffTotPntr_max;
			minDiffMax_max = minDiffMax[i] > minDiffMax_max ? minDiffMax[i] : minDiffMax_max;
			minDiffMaxPntr_max = minDiffMaxPntr[i] > minDiffMaxPntr_max ? minDiffMaxPntr[i] : minDiffMaxPntr_max;
			minDiffMaxPntrImg_max = minDiffMaxPntrImg[i] > minDiffMaxPntrImg_max ? minDiffMaxPntrImg[i] : minDiffMaxPntrImg_max;

			for( int j=0; j<means[i].length; j++ ) {					
				meanMax = Math.abs( means[i][j] ) > meanMax ? Math.abs( means[i][j] ) : meanMax;
				stdMax = Math.abs( stds[i][j] ) > stdMax ? Math.abs( stds[i][j] ) : stdMax;
			}
		}

		//format the different strings to avoid string shifts
		int lengCAPS = 1 + (int) Math.ceil( Math.log(numD.length+0.0001) / Math.log(10) );
		int lengPrefix = 0;
		if( prefixLabels != null )
			for( int i=0; i<prefixLabels.length; i++ )
				lengPrefix = prefixLabels[i].length() > lengPrefix ? prefixLabels[i].length() : lengPrefix;
		// E.g. a largest cluster of 5000 pixels gives 1 + 4 = 5 digits.
		int lengNUM = 1 + (int) Math.ceil( Math.log(Dmax+0.0001) / Math.log(10) );
		int lengRAT = 1 + (int) Math.ceil( Math.log(ratMax+0.0001) / Math.log(10) );		
		int lengMIN = 1 + (int) Math.ceil( Math.log(minDiffTot_max+0.0001) / Math.log(10) );		
		int lengNR = 1 + (int) Math.ceil( Math.log(minDiffTotPntr_max+0.0001) / Math.log(10) );		
		int lengMIN2 = 1 + (int) Math.ceil( Math.log(minDiffMax_max+0.0001) / Math.log(10) );		
		int lengNR2 = 1 + (int) Math.ceil( Math.log(minDiffMaxPntr_max+0.0001) / Math.log(10) );		
		int lengNR3 = 1 + (int) Math.ceil( Math.log(minDiffMaxPntrImg_max+0.0001) / Math.log(10) );		
		int lengMEANS = 1 + (int) Math.ceil( Math.log(meanMax+0.0001) / Math.log(10) );
		int lengSTDS = 1 + (int) Math.ceil( Math.log(stdMax+0.0001) / Math.log(10) );

		//collect the non-empty image names
		int cntNN = 0;
		// The empty slots are the second and third RGB channels; only real images enter the header
		// list.
		for( int i=0; i<captions.length; i++ )
			if( captions[i].length() > 0 )
				cntNN++;
		String[] CAPS = new String[cntNN];
		int cntNNcnt = 0;
		for( int i=0; i<captions.length; i++ )
			if( captions[i].length() > 0 )
				CAPS[cntNNcnt++] = captions[i];
		
		//cut the complete paths to obtain short file names only
		for( int i=0; i<captions.length; i++ ) {
			captions[i] = captions[i].replace('\\', '/');
			if( captions[i].indexOf('/') >= 0 )
				captions[i] = captions[i].substring( captions[i].lastIndexOf('/')+1 );
		}
		
		
		//general image data
		String title = ima0.getTitle();
		String ITINFO = "";
		String infoMean = "";
				
		//header for stack data (image number, label, weight etc.)
		String BEGIN = "";
		if( showShort == false ) {
			BEGIN = "Clustering by "+methStr+"\n\n";
			// In slice-by-slice stack runs the image list is written for the first slice only.
			if( !processStack || do3D || stackID == 1 ) {
				if( !stackOneInput ) BEGIN += "Single images:\n";
				else if( do3D ) BEGIN += "Image volumes:\n";
				else BEGIN += "Image stacks:\n";
				
				// Width of the zero-padded image number: 12 images give "%02d".
				int mitte = (int) Math.ceil( Math.log(CAPS.length+0.0001) / Math.log(10) );
				// weights is read with the image's position among the non-empty labels.
				if( imageLabels != null )
					for( int i=0; i<CAPS.length; i++)
						BEGIN += xFormat.sprintf("%0"+mitte+"d - %s - %s, weight %f\n", new xParam().put(i).put(i < imageLabels.length ? imageLabels[i] : "").put(CAPS[i]).put(weights[i]));
				else
					for( int i=0; i<CAPS.length; i++)
						BEGIN += xFormat.sprintf("%0"+mitte+"d - %s, weight %f\n", new xParam().put(i).put(CAPS[i]).put(weights[i]));
		
				BEGIN += "\n";
			}
			BEGIN += "Main data for clustering: ";
			// Stacks processed slice by slice name the slice used; otherwise the main image title.
			if( stackSize != 1 && !do3D ) {
				if( mxyz[2] == 1 )
					BEGIN += ima0.getStack().getSliceLabel(ima0.getCurrentSlice())+"\n\n";
				else
					BEGIN += ima0.getStack().getSliceLabel(stackID)+"\n\n";
			}
			else
				BEGIN += title+"\n\n";
				
			String FORMAT0 = "No.%"+lengCAPS+"d";
			if( prefixLabels != null )
				FORMAT0 += " %"+lengPrefix+"s:";
			FORMAT0 += "    mean (std):";
			String FORMAT = "    # pixels:%"+lengNUM+"d";
			// Width = integer digits + point + decimals, e.g. 4 digits with 2 decimals give
			// "%7.2f".
			String FORMAT2 = "    ratSurfProc:%"+(lengRAT+1+precision)+"."+precision+"f";
			String FORMAT2b = "    minDiffTot:%"+(lengMIN+1+precision)+"."+precision+"f (@clust%"+lengNR+"d)";
			String FORMAT2b2 = "    minDiffMax:%"+(lengMIN2+1+precision)+"."+precision+"f (@clust%"+lengNR2+"d, @ima%"+lengNR3+"d)";
			String FORMAT3 = "%"+(lengMEANS+1+precision)+"."+precision+"f (%"+(lengSTDS+1+precision)+"."+precision+"f)  ";
			// A negative precision uses fixed width 9 and 8 minus the integer digits as decimals:
			// 4 digits give "%9.4f".
			if( precision < 0 ) {
				FORMAT2 = "    ratSurfProc:%9."+(8-lengRAT)+"f";
				FORMAT2b = "    minDiffTot:%9."+(8-lengMIN)+"f (@clust%"+lengNR+"d)";
				FORMAT2b2 = "    minDiffMax:%9."+(8-lengMIN2)+"f (@clust%"+lengNR2+"d, @ima%"+lengNR3+"d)";
				FORMAT3 = "%9."+(8-lengMEANS)+"f (%9."+(8-lengSTDS)+"f)  ";
			}
	
			// The width of an empty row prefix and one mean/std pair sets the header column
			// widths.
			if( prefixLabels == null )
				cntNNcnt = xFormat.sprintf(FORMAT0, new xParam().put(0)).length();
			else
				cntNNcnt = xFormat.sprintf(FORMAT0, new xParam().put(0).put(" ")).length();
			int len3 = xFormat.sprintf(FORMAT3, new xParam().put(means[0][0]).put(stds[0][0])).length();
			// Taken from a fixed blank literal, so the prefix must be at most 56 characters and a
			// column at most 33.
			infoMean = "                                                        ".substring(0,cntNNcnt);
			if( imageLabels != null ) {
				for( int j=0,i=0; i<captions.length; i++ )
					if( j<imageLabels.length && captions[i].length() > 0 )
						infoMean += " "+(imageLabels[j++]+"                                ").substring(0,len3-1);
					else
						infoMean += " "+"                                ".substring(0,len3-1);
			}
			else
				for( int i=0; i<captions.length; i++)
					infoMean += " "+(captions[i]+"                                ").substring(0,len3-1);
			
			infoMean += "\n";
			BEGIN += infoMean;

			//information across stacked images (mean +- std)
			for( int i=0; i<numD.length; i++ ) {
				if( prefixLabels != null )
					ITINFO += xFormat.sprintf(FORMAT0, new xParam().put(i).put(prefixLabels[i]));
				else
					ITINFO += xFormat.sprintf(FORMAT0, new xParam().put(i));
				
				String tmpInfo = "";
				for( int j=0; j<means[i].length; j++ )
					tmpInfo += xFormat.sprintf(FORMAT3, new xParam().put(means[i][j]).put(stds[i][j]));
				ITINFO += tmpInfo;
	
				ITINFO += xFormat.sprintf(FORMAT, new xParam().put(numD[i]));
				// Sentinel values are printed as NaN instead of a number.
				if( ratSurfProcess[i] != Float.MAX_VALUE )
					ITINFO += xFormat.sprintf(FORMAT2, new xParam().put(ratSurfProcess[i]));
				else
					ITINFO += "    ratSurfProc: NaN";
					
				// With a single cluster no neighbour exists, the distance stays at
				// Double.MAX_VALUE and prints as NaN.
				if( minDiffTot[i] != Double.MAX_VALUE )
					ITINFO += xFormat.sprintf(FORMAT2b, new xParam().put(minDiffTot[i]).put(minDiffTotPntr[i]));
				else
					ITINFO += "    minDiffTot: NaN (@clust 0)";
				if( minDiffMax[i] != Double.MAX_VALUE )
					ITINFO += xFormat.sprintf(FORMAT2b2, new xParam().put(minDiffMax[i]).put(minDiffMaxPntr[i]).put(minDiffMaxPntrImg[i]));
				else
					ITINFO += "    minDiffMax: NaN (@clust 0)";
				Color col=new Color(colors[i]);
				ITINFO += xFormat.sprintf("    color:%4d,%4d,%4d\n", new xParam().put(col.getRed()).put(col.getGreen()).put(col.getBlue()));
			}
			BEGIN += ITINFO;
		}
		else {
			// Short rows begin with the cluster label, or with "pix" plus the zero-padded pixel
			// count.
			String FORMAT0 = "pix%0"+(lengNUM-1)+"d";
			if( prefixLabels != null )
				FORMAT0 = "%"+lengPrefix+"s";
			String FORMAT3 = "%"+(lengMEANS+1+precision)+"."+precision+"f  ";
			if( precision < 0 )
				FORMAT3 = "%9."+(8-lengMEANS)+"f  ";
			int lenCompIndex;
			if( prefixLabels == null )
				lenCompIndex = xFormat.sprintf(FORMAT0, new xParam().put(Dmax)).length();
			else
				lenCompIndex = xFormat.sprintf(FORMAT0, new xParam().put(" ")).length();
			int len3 = xFormat.sprintf(FORMAT3, new xParam().put(means[0][0])).length();
			// "#" marks the header line of the short table.
			infoMean = "#                                                        ".substring(0,lenCompIndex+1);
			if( imageLabels != null ) {
				for( int j=0,i=0; i<captions.length; i++ )
					if( j<imageLabels.length && captions[i].length() > 0 )
						infoMean += " "+(imageLabels[j++]+"                                ").substring(0,len3-1);
					else
						infoMean += " "+"                                ".substring(0,len3-1);
			}
			else
				for( int i=0; i<captions.length; i++)
					infoMean += " "+(captions[i]+"                                ").substring(0,len3-1);

			// a second header line with runs of blanks reduced to single blanks
			String infoMeanShort = infoMean;
			// A second header variant reduces each run of blanks to one: "a   b" becomes "a b".
			while( infoMeanShort.indexOf("  ") >= 0 )
				infoMeanShort = infoMeanShort.substring(0,infoMeanShort.indexOf("  "))+infoMeanShort.substring(infoMeanShort.indexOf("  ")+1);
			
			BEGIN = infoMeanShort+"\n"+infoMean+"\n";
			
			//information across stacked images (mean +- std)
			for( int i=0; i<numD.length; i++ ) {
				if( prefixLabels != null )
					ITINFO += xFormat.sprintf(FORMAT0, new xParam().put(prefixLabels[i]));
				else
					ITINFO += xFormat.sprintf(FORMAT0, new xParam().put(numD[i]));
				
				for( int j=0; j<means[i].length; j++ )
					ITINFO += xFormat.sprintf(FORMAT3, new xParam().put(means[i][j]));
			
				ITINFO += "\n";
			}
			BEGIN += ITINFO;
		}
		
		return new String[] { title, BEGIN };
	}


	/**
	 * For each group of table rows computes the mean and std per channel, the nearest other group
	 * by Euclidean distance of the means, the group whose largest channel difference is smallest,
	 * mean RGB colors for gray RGB output, sizes and surface ratios. Reads coords in whichever
	 * layout coorViceVersa selects.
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
					// The array starts at zero, so += here simply gathers the group's values of
					// channel k.
					float[] tmpk = new float[pixels.length];
					for (int p=0; p<pixels.length; p++) {
						tmpk[p] += coords[pixels[p]][k];
					}
					// Index 0 of the result is the mean, index 1 the std.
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
			// Compares group i with every group: tot is the Euclidean distance of the mean
			// vectors, maxComp the largest single-channel difference. Means (10,0) and (13,4) give
			// distance 5 and largest difference 4 in channel 1.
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
				// A lone group keeps Double.MAX_VALUE and partner 0.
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
		// Mean colors are only needed for gray-level output of RGB data (type 4).
		if (grayLevel && typMain == 4) {
			cColors = new int[groups.length];
			if ( !coorViceVersa ) {
				for (int i=0; i<groups.length; i++) {
					int[] pixels = groups[i];
					float[] tmp1 = new float[pixels.length];
					float[] tmp2 = new float[pixels.length];
					float[] tmp3 = new float[pixels.length];
					for (int p=0; p<pixels.length; p++) {
						// Values are truncated to int before averaging and include the image
						// weight.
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
			if (ratios == null) {
				ratios = new double[groups.length];
			} else {
				end = m;
				start = m;
			}
			// Slice by slice only the current slice is clustered, in 3D the whole volume.
			int mz = do3D ? mxyz[2] : 1;
			// Members index the masked pixels only; maskInd maps them to image positions, as in
			// clustering().
			int[] maskInd = null;
			if (mask != null) {
				maskInd = new int[mask.length];
				int un = 0;
				for (int p = 0; p < mask.length; p++) if (mask[p]) maskInd[un++] = p;
			}
			for (int i=start; i<=end; i++) {
				// This is a mask over linear pixel indices, width*height*mz long; every index
				// in the group must be below that size.
				boolean[] bPuffer = new boolean[mxyz[0]*mxyz[1]*mz];
				int[] pixels = groups[i];
				for (int p=0; p<pixels.length; p++) {
					bPuffer[maskInd == null ? pixels[p] : maskInd[pixels[p]]] = true;
				}
				// The group becomes a boolean image over width*height*mz, and ratioSurface counts
				// its border pixels.
				ratios[i] = ratioSurface(mxyz[0], mxyz[1], mz, bPuffer);
			}
		}

		return new Object[] { means, stdDevs, minDeviation, minDeviationIndex, minComponent, minComponentIndex, minComponentChan, cColors, clusterSize, ratios, groups };
	}
	/**
	 * Long-indexed twin of calcMinDeviations working on coordsB/coordsR and long member lists,
	 * returning the same eleven results in the same order.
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
						// Reads channel k of the member pixel from the pixel-major big table.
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
					// Self-comparison is excluded, so a group never becomes its own partner.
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
					// Only the means are needed for the mean color.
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
			// As in calcMinDeviations, only the last (merged) group is recomputed once ratios
			// exist.
			if (ratios == null) {
				ratios = new double[groups.length];
			} else {
				end = m;
				start = m;
			}
			// Slice by slice only the current slice is clustered, in 3D the whole volume.
			int mz = do3D ? mxyz[2] : 1;
			// Members index the masked pixels only; cord maps them to image positions, as in
			// clusteringB().
			xBigArrLong cord = null;
			if (maskB != null) {
				// Sized by the mask length, which bounds the number of set pixels.
				cord = new xBigArrLong(maskB.length);
				long nx = 0L;
				for (long p = 0; p < maskB.length; p++) if (maskB.get(p)) cord.set(nx++, p);
			}
			for (int i=start; i<=end; i++) {
				// The long cast keeps width*height*mz from overflowing int before the big
				// array is sized.
				xBigArrBoolean bPuffer = new xBigArrBoolean((long)mxyz[0]*mxyz[1]*mz);
				xBigArrLong pixels = groups[i];
				for (long p=0; p<pixels.length; p++) {
					bPuffer.set(cord == null ? pixels.get(p) : cord.get(pixels.get(p)), true);
				}
				ratios[i] = ratioSurfaceB(mxyz[0], mxyz[1], mz, bPuffer);
			}
		}

		return new Object[] { means, stdDevs, minDeviation, minDeviationIndex, minComponent, minComponentIndex, minComponentChan, cColors, clusterSize, ratios, groups };
	}

	/**
	 * Reorders all per-cluster arrays by the order sortWhat selects and recomputes neighbour
	 * distances, mean colors and sizes for the new order, so every returned index refers to the
	 * sorted positions.
	 */
	public Object[] sortClustData(float[][] means, float[][] stdDevs, double[] ratios, int[] scales, int[][] groups)
	{
		float[] keyStat = new float[groups.length];
		// RGB main images sort by the length of the mean color vector: (3,4,0) gives 5.
		if (typMain == 4) {
			for (int i=0; i<groups.length; i++) {
				int main = mainChanChosen;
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
		if (sortWhat != null && sortWhat.length() > 0) {
			// If parsing throws, the identity order stays.
			try {
				order = xInputArgs.parseNvariablesInt(sortWhat);
			} catch (Exception e) {
			}
			// Missing tail positions get their own index.
			if (order.length < groups.length) {
				int[] order2 = new int[groups.length];
				System.arraycopy(order, 0, order2, 0, order.length);
				for (int i = order.length; i < groups.length; i++) {
					order2[i] = i;
				}
				order = order2;
			}
			// 'm' orders by xSort.sort of the main-channel keys.
			if (sortWhat.charAt(0) == 'm') {
				order = xSort.sort(keyStat);
			} else if (sortWhat.charAt(0) == 's') {
				int[] sizes = new int[groups.length];
				for (int i=0; i<groups.length; i++) {
					sizes[i] = groups[i].length;
				}
				// 's' reverses the index order that xSort.sort returns for the sizes.
				int[] order2 = xSort.sort(sizes);
				order = new int[sizes.length];
				for (int i=0; i<order.length; i++) {
					order[i] = order2[order.length-1-i];
				}
			}
		}

		// clamp out-of-range indices
		for (int i=0; i<groups.length; i++) {
			// Indices past the last cluster are clamped to the last one.
			if (order[i] >= groups.length) {
				order[i] = groups.length-1;
			}
		}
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
		if (ratios != null) {
			double[] ratios2 = new double[groups.length];
			for (int i=0; i<groups.length; i++) {
				ratios2[i] = ratios[order[i]];
			}
			ratios = ratios2;
		}
		// Center-name indices follow their clusters through the reordering.
		if (scales != null) {
			int[] scales2 = new int[groups.length];
			for (int i=0; i<groups.length; i++) {
				scales2[i] = scales[order[i]];
			}
			scales = scales2;
		}

		// Neighbour data is recomputed after sorting so partner indices name positions in the new
		// order.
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
		// Mean colors again only for gray-level output of RGB data.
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

		return new Object[] {
				order, means, stdDevs, minDeviation, minDeviationIndex, minComponent, minComponentIndex, minComponentChan, cColors, clusterSize, ratios, scales, groups
			};
	}


	//  ----------------------------------------------
	//    sortClustDataB
	//  ----------------------------------------------
	public Object[] sortClustDataB (float[][] clustCentr, float[][] errMea, double[] stdDev, int[]  closCl, xBigArrLong[] bufInd)
	{
 
		// Long-indexed twin of sortClustData: orders clusters by sortWhat, moves centers, std
		// devs, ratios and center-name indices along and recomputes neighbour distances, mean
		// colors and sizes.
		int i, j, k;
		int[]     ind;
		xBigArrLong[] hiBuf;
	// value of the main channel for each cluster center (magnitude for RGB)
		float[] tmpMea = new float[bufInd.length];

		if (typMain == ImagePlus.COLOR_RGB) {
			for (i=0; i < bufInd.length; i++) {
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
		if (sortWhat != null && sortWhat.length() > 0) {
			// If parsing throws, the identity order stays; shorter lists are padded with their own
			// indices.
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
				for (i=0; i<ind.length; i++)  ind[i] = indScaes[ind.length - 1 - i];
			}
		}
		// Indices past the last cluster are clamped to the last one.
		for (i=0; i < bufInd.length; i++)	if (ind[i] >= bufInd.length) ind[i] = bufInd.length-1;
		// reorder all cluster data by the sort indices
		hiBuf = new xBigArrLong[bufInd.length];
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
				if ((i != j) && (dists[j] < minDist[i])) {
					minDist[i]    = dists[j];
					indMinDist[i] = j;
				}
				if ((i != j) && (divDmax[j] < deltMax[i])) {
					deltMax[i]    = divDmax[j];
					indMaxDist[i] = j;
					indMaxComp[i] = indCont[j];
				}
			}
		}
		// Mean colors only for gray-level output of RGB data.
		if (grayLevel && (typMain == ImagePlus.COLOR_RGB) ) {
			grColor = new int[bufInd.length];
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
		Object[] flBack = new Object[] {ind, clustCentr, errMea, minDist, indMinDist, deltMax, indMaxDist, indMaxComp, grColor, totPix, stdDev, closCl, bufInd};	
		return flBack;
	}//  ----------------------------------------------
	//    ratioSurface
	//  ----------------------------------------------
	public static double ratioSurface (int sx, int sy, int sz, boolean[] data)
	{

		// Returns the share of set pixels that have at least one 4-neighbour (6 in 3D) inside the
		// image that is not set; neighbours outside the image are skipped, so the image border
		// never makes a pixel a surface pixel. A 3 x 3 square inside a 5 x 5 image gives 8 / 9 =
		// 0.889.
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
			for (int y=0; y<sy; y++) {
				for (int x=0; x<sx; x++) {
					if (data[i]) {
						tot++;
						boolean isSurf = false;
						// Stops at the first unset neighbour, since one is enough.
						for (j=0;!isSurf && (j < offset.length); j++) {
							// Checking the x and y range first keeps i + dInd inside the array.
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
		// An empty set gives 0/0, which is NaN in double arithmetic, and NaN fails every
		// comparison in the join tests.
		return ((double) nSurf)/ (double) tot;
 	}

	//  ----------------------------------------------
	//    ratioSurfaceB
	//  ----------------------------------------------
	public static double ratioSurfaceB (int sx, int sy, int sz, xBigArrBoolean data)
	{

		// Long-indexed twin of ratioSurface with the same neighbour rule; the pixel index is long,
		// the counters stay int.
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
								// The offset is int, added to the long index.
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
		// An empty set again gives NaN.
		return ((double) nSurf)/ (double) tot;
 	}
	//  ----------------------------------------------
	//    createNeighbours
	//  ----------------------------------------------
	public static Object[] createNeighbours (int sx, int sy)
	{
		// Variables
		int i, x,y, count;      //dummies
		// The 4-neighbourhood: the four steps with |x| + |y| = 1, in the order (0,-1), (-1,0),
		// (1,0), (0,1).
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
			// Linear offsets in a row-major image: width 5 gives -5, -1, 1, 5.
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
		// The 6-neighbourhood: the steps with |x| + |y| + |z| = 1.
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
			// A z step moves by a whole plane, sx*sy pixels.
			offset[      i] = dX[      i]  + dY[      i] *sx + dZ[      i] *sx*sy;
		}
		return  new Object[]{offset, dX, dY, dZ};
	}	
	
	//  ----------------------------------------------
	//    graphFunct
	//  ----------------------------------------------
	private Object[] graphFunct (float[][] clustCentr, boolean predefCenter) {

		// Builds the plot data: the plain mean of each channel at x = channel number, or for the
		// Gaussian mode a sum of Gaussians with sigma 0.1 centred on each channel and weighted by
		// its mean, sampled 100 times per channel. Only the first numClust clusters are included.
		int i,j,k;
		int numClusters = numClust;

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
					// y is stored x-major: yCoord[x][cluster].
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
						// With sigma 0.1 the neighbouring channel adds exp(-50), so each peak
						// shows nearly its own mean only.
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
		// Interactive use gets a non-blocking scrollable dialog; while recording or in a macro a
		// plain GenericDialog is used so macro values apply.
		if (! Recorder.record && ! IJ.macroRunning()) 
			gd = new xNonBlockingGenericDialog ("Clustering sets of images of "+imageTitle);		
		else 
			gd = new GenericDialog ("Clustering sets of images of "+imageTitle);		
		// The order of additions fixes the indices used elsewhere: choices 0 type, 1 info, 2
		// sources, 3 mask; numbers 0 to 12 from cluster count to decimal digits; strings 0 to 5
		// from ELKI parameters to weights; checkboxes 0 to 7 from membership to 3D.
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
		// Starts disabled; the enable/disable thread turns it on for the predefined-centers
		// choice.
		editButton.setEnabled(false);
		buttPan.add(editButton);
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
		
		// The saved index may exceed the new list when fewer windows are open now.
		if (sourcesList.length > sourcesListIndex)
			gd.addChoice("Additional sources:", sourcesList, sourcesList[sourcesListIndex]);
		else gd.addChoice("Additional sources:", sourcesList, sourcesList[0]);

		// remove the main source from the list of additional sources
		int hiInt = sourcesAdd.indexOf(sourceMain);
		// Removes the main source and its newline from the additional list: "3 a\n5 b\n" with main
		// "3 a" becomes "5 b\n".
		if (hiInt >= 0) {
			if ((hiInt + sourceMain.length()) < sourcesAdd.length()) {
				sourcesAdd =   sourcesAdd.substring(0, hiInt) + 
						     	  sourcesAdd.substring(hiInt + sourceMain.length() + 1);
			} else {
				sourcesAdd =   sourcesAdd.substring(0, hiInt) + 
						     	  sourcesAdd.substring(hiInt + sourceMain.length());
			}

		}
		// Text area of 8 rows and maxSlen columns.
		gd.addTextAreas (sourcesAdd, null,  8,	this.maxSlen);
		if (sourcesMask.length > sourcesMaskIndex)
			gd.addChoice("Mask for clustering:", sourcesMask, sourcesMask[sourcesMaskIndex]);
		else gd.addChoice("Mask for clustering:", sourcesMask, sourcesMask[0]);
		// Stack options only exist for stacks, which shifts the later checkbox indices.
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
		// Registering the class keeps it loaded, so the static settings survive to the next
		// invocation.
		IJ.register(this.getClass());
		return true;
	}

  
  /**
   * Called on every dialog change, with a null event when no component is named; it keeps the
   * fields in sync, copies every value into the static settings and starts a thread that enables
   * or disables fields for the chosen method.
   */
  @Override
  public boolean dialogItemChanged(GenericDialog dialog, AWTEvent e) {
    // Changing the clustering type resets the iteration count to 50 unless the user has typed one.
    if (e != null  &&  e.getID() == java.awt.event.ItemEvent.ITEM_STATE_CHANGED) { // is event from choice item?
      Vector choices = gd.getChoices();
      if (((Choice)choices.elementAt(0)) == e.getSource()) {  // "Clustering method" choice
        if (!maxIterChanged) { // don't change if user changed maxIter field himself
          Vector fields = gd.getNumericFields();
          if (((java.awt.Choice)choices.elementAt(0)).getSelectedIndex() < 2) {
            ((TextField)fields.elementAt(1)).setText("50");
          } else {
            ((TextField)fields.elementAt(1)).setText("50");
          }
          // Marks the next text event on that field as coming from this reset.
          maxIterAutoChanged = true;
        }
      }
      Vector cbs = dialog.getCheckboxes();
      // Toggling "All opened sources" fills the text area with every additional source or clears
      // it.
      if (((Checkbox)cbs.elementAt(5)) == e.getSource()) {  // doAllOpen checkbox
        sourcesAdd = "";
        if (((Checkbox)cbs.elementAt(5)).getState()) {// add a list of all sources
          for (int i=0;i<sourcesList.length;i++) {
            String source = sourcesList[i];
            if (source.length() > 0) {
              sourcesAdd += source + "\n";
            }
          }
        }
        dialog.getTextArea1().setText(sourcesAdd);
      }
    } else if (e != null  &&  e.getID() == java.awt.event.TextEvent.TEXT_VALUE_CHANGED  &&  ((Vector)gd.getNumericFields()).elementAt(1) == e.getSource()) { // is event from maxIter textfield?
      // Any other change of the iteration field counts as a user edit.
      if (maxIterAutoChanged) { // change came from the automatic update above
        maxIterAutoChanged = false;
      } else {
        maxIterChanged = true;
      }
    }
    if (e != null  &&  e.getID() == java.awt.event.TextEvent.TEXT_VALUE_CHANGED) { // is event from textfield?
      Vector fields = gd.getStringFields();
      // Removes all blanks from the weights text: "1, 2" becomes "1,2".
      if (((Vector)fields).elementAt(5) == e.getSource()) { // event from sweights-textfield?
        sweights = ((TextField)fields.elementAt(5)).getText().trim(); // remove spaces
        if (sweights.indexOf(' ') >= 0) {
          while (sweights.indexOf(' ') >= 0) {
            sweights = sweights.substring(0, sweights.indexOf(' '))  +  sweights.substring(sweights.indexOf(' ')+1);
          }
          ((TextField)fields.elementAt(5)).setText(sweights);
        }
      }
    }
    // Each getNext call advances within its category, so the reads must follow the order in which
    // showDialog added the fields.
    clusteringIndex         = dialog.getNextChoiceIndex();
    clustInfoIndex          = dialog.getNextChoiceIndex();
    sourcesListIndex        = dialog.getNextChoiceIndex();
    sourcesMaskIndex        = dialog.getNextChoiceIndex();
    memShipFun              = dialog.getNextBoolean();
    doFktCorr               = dialog.getNextBoolean();
    doOffCorr               = dialog.getNextBoolean();
    doChInfo                = dialog.getNextBoolean();
    grayLevel               = dialog.getNextBoolean();
    doAllOpen               = dialog.getNextBoolean();
    // The stack checkboxes exist only for stacks; reading them otherwise would shift the order.
    if (stackSize > 1) {
      processStack   = dialog.getNextBoolean();
      do3D              = dialog.getNextBoolean();
    }
    elkiParams              = dialog.getNextString();
    clustFile               = dialog.getNextString();
    caps                    = dialog.getNextString();
    plotFilPath             = dialog.getNextString();
    sortWhat                = dialog.getNextString().trim().toLowerCase();
    sweights                = dialog.getNextString().trim(); // remove surrounding spaces
    numClust                = (int)dialog.getNextNumber();
    maxIter                 = (int)dialog.getNextNumber();
    randomSeed              = (int)dialog.getNextNumber();
    fuzziness               = (float)dialog.getNextNumber();
    kernelRad               = (double)dialog.getNextNumber();
    doNorm                  = (float)dialog.getNextNumber();
    maxErr                  = (float)dialog.getNextNumber();
    kMeansMaxIter           = (int)dialog.getNextNumber();
    limitMinDiffTot         = dialog.getNextNumber();
    limitMinDiffMax         = dialog.getNextNumber();
    limitClustPix           = (int)dialog.getNextNumber();
    limitRatSurf            = dialog.getNextNumber();
    ziffNachkomma           = (int)dialog.getNextNumber();

    // A new thread per event updates which fields are enabled, based on the values just read.
    Thread thread =  new EnableDisableThread(this, stackSize, processStack, clusteringIndex, clustInfoIndex, ziffNachkomma, gd);
    thread.start();
    
    // Read after the other fields, so a source picked in the choice is toggled in this text below.
    sourcesAdd = dialog.getNextText();
    
    if (e != null) {
      Vector choices = dialog.getChoices();
      if (e.getID() == java.awt.event.ItemEvent.ITEM_STATE_CHANGED  &&  ((Choice)choices.elementAt(2)) == e.getSource()) { // sources list choice
        if (((java.awt.Choice)choices.elementAt(2)).getSelectedIndex() > 0) {// chose a source?
          // Picking a source adds it with a newline, or removes it when already listed: removing
          // "2 x" from "2 x\n5 y\n" gives "5 y\n".
          if (sourcesAdd.indexOf(sourcesList[sourcesListIndex] + "\n") < 0) { // insert
            sourcesAdd += sourcesList[sourcesListIndex] + "\n";
          } else { // remove
            String sourceName = sourcesList[sourcesListIndex];
            sourcesAdd = sourcesAdd.substring(0, sourcesAdd.indexOf(sourceName))  + sourcesAdd.substring(sourcesAdd.indexOf(sourceName) + sourceName.length() + 1);
          }
          dialog.getTextArea1().setText(sourcesAdd);          
        }
      }
    }
    return true;
  }
  
  //---------------------------------------------------------------------------------------------------------------------------------------------
  //----- Thread class for setting checkboxes enabled/disabled
  //---------------------------------------------------------------------------------------------------------------------------------------------
  /** for enabling/disabling checkboxes and textfields */
  private static class EnableDisableThread extends Thread {
    /**
     * Snapshot of the settings at the time of the event, so the thread needs no access to the
     * plugin's fields.
     */
    private int stackSize = 0;
    private boolean processStack = false;
    private int clusteringIndex;
    private int clustInfoIndex;
    private int ziffNachkomma;
    private GenericDialog gd;
    /** owner: the plugin instance that opened the dialog */
    public EnableDisableThread(xCluster_Image owner, int stackSize, boolean processStack, int clusteringIndex, int clustInfoIndex, int ziffNachkomma, GenericDialog gd) {
      // The owner argument is not stored.
      this.stackSize = stackSize;
      this.processStack = processStack;
      this.clusteringIndex = clusteringIndex;
      this.clustInfoIndex = clustInfoIndex;
      this.ziffNachkomma = ziffNachkomma;
      this.gd = gd;
    }
    /**
     * Enables only the dialog fields that the current method and report choice use, by index into
     * the dialog's component vectors.
     */
    @Override
    public void run() {
      Vector checkboxes = gd.getCheckboxes();
      // 3D processing is offered only with entire stack processing; otherwise the box is cleared
      // (outside macros) and disabled.
      if (stackSize > 1) { // stack?
        if (processStack) { // process stack?
          ((Checkbox)checkboxes.elementAt(7)).setEnabled(true);
        } else { // no: only current slice
          if (!IJ.macroRunning()) {
            ((Checkbox)checkboxes.elementAt(7)).setState(false); // do3D
          }
          ((Checkbox)checkboxes.elementAt(7)).setEnabled(false); // do3D
        }
      }
      Vector fields = gd.getNumericFields();
      Vector sfields = gd.getStringFields();
      // K-means: cluster count, iterations and seed.
      if (clusteringIndex == 0) {
        ((TextField)sfields.elementAt(0)).setEnabled(false); // elkiParams
        ((TextField)sfields.elementAt(1)).setEnabled(false); // clustFile
        editButton.setEnabled(false); // edit button
        if (!IJ.macroRunning()) ((Checkbox)checkboxes.elementAt(0)).setEnabled(false); // memShipFun
        ((Checkbox)checkboxes.elementAt(1)).setEnabled(false); // doFktCorr
        ((Checkbox)checkboxes.elementAt(2)).setEnabled(false); // doOffCorr
        ((TextField)fields.elementAt(0)).setEnabled(true); // numClust
        ((TextField)fields.elementAt(1)).setEnabled(true); // maxIter
        ((TextField)fields.elementAt(2)).setEnabled(true); // randomSeed
        ((TextField)fields.elementAt(3)).setEnabled(false); // fuzziness
        ((TextField)fields.elementAt(4)).setEnabled(false); // kernelRad
        ((TextField)fields.elementAt(5)).setEnabled(false); // doNorm
        ((TextField)fields.elementAt(6)).setEnabled(false); // maxErr
        ((TextField)fields.elementAt(7)).setEnabled(false); // kMeansMaxIter
      } else if (clusteringIndex == 1) {
        ((TextField)sfields.elementAt(0)).setEnabled(false); // elkiParams
        ((TextField)sfields.elementAt(1)).setEnabled(false); // clustFile
        editButton.setEnabled(false); // edit button
        ((Checkbox)checkboxes.elementAt(0)).setEnabled(true); // memShipFun
        ((Checkbox)checkboxes.elementAt(1)).setEnabled(false); // doFktCorr
        ((Checkbox)checkboxes.elementAt(2)).setEnabled(false); // doOffCorr
        ((TextField)fields.elementAt(0)).setEnabled(true); // numClust
        ((TextField)fields.elementAt(1)).setEnabled(true); // maxIter
        ((TextField)fields.elementAt(2)).setEnabled(true); // randomSeed
        ((TextField)fields.elementAt(3)).setEnabled(true); // fuzziness
        ((TextField)fields.elementAt(4)).setEnabled(false); // kernelRad
        ((TextField)fields.elementAt(5)).setEnabled(false); // doNorm
        ((TextField)fields.elementAt(6)).setEnabled(false); // maxErr
        ((TextField)fields.elementAt(7)).setEnabled(false); // kMeansMaxIter
      } else if (clusteringIndex == 2) {
        ((TextField)sfields.elementAt(0)).setEnabled(false); // elkiParams
        ((TextField)sfields.elementAt(1)).setEnabled(false); // clustFile
        editButton.setEnabled(false); // edit button
        if (!IJ.macroRunning()) {
          ((Checkbox)checkboxes.elementAt(0)).setEnabled(false); // memShipFun
        }
        ((Checkbox)checkboxes.elementAt(1)).setEnabled(false); // doFktCorr
        ((Checkbox)checkboxes.elementAt(2)).setEnabled(false); // doOffCorr
        ((TextField)fields.elementAt(0)).setEnabled(false); // numClust
        ((TextField)fields.elementAt(1)).setEnabled(false); // maxIter
        ((TextField)fields.elementAt(2)).setEnabled(true); // randomSeed
        ((TextField)fields.elementAt(3)).setEnabled(false); // fuzziness
        ((TextField)fields.elementAt(4)).setEnabled(true); // kernelRad
        ((TextField)fields.elementAt(5)).setEnabled(false); // doNorm
        ((TextField)fields.elementAt(6)).setEnabled(false); // maxErr
        ((TextField)fields.elementAt(7)).setEnabled(false); // kMeansMaxIter
      } else if (clusteringIndex == 3) {
        ((TextField)sfields.elementAt(0)).setEnabled(false); // elkiParams
        ((TextField)sfields.elementAt(1)).setEnabled(false); // clustFile
        editButton.setEnabled(false); // edit button
        if (!IJ.macroRunning()) {
          ((Checkbox)checkboxes.elementAt(0)).setEnabled(false); // memShipFun
        }
        ((Checkbox)checkboxes.elementAt(1)).setEnabled(false); // doFktCorr
        ((Checkbox)checkboxes.elementAt(2)).setEnabled(false); // doOffCorr
        ((TextField)fields.elementAt(0)).setEnabled(true); // numClust
        ((TextField)fields.elementAt(1)).setEnabled(true); // maxIter
        ((TextField)fields.elementAt(2)).setEnabled(true); // randomSeed
        ((TextField)fields.elementAt(3)).setEnabled(false); // fuzziness
        ((TextField)fields.elementAt(4)).setEnabled(false); // kernelRad
        ((TextField)fields.elementAt(5)).setEnabled(true); // doNorm
        ((TextField)fields.elementAt(6)).setEnabled(true); // maxErr
        ((TextField)fields.elementAt(7)).setEnabled(true); // kMeansMaxIter
      } else if (clusteringIndex == 4) {
        ((TextField)sfields.elementAt(0)).setEnabled(false); // elkiParams
        ((TextField)sfields.elementAt(1)).setEnabled(true); // clustFile
        editButton.setEnabled(true); // edit button
        if (!IJ.macroRunning()) {
          ((Checkbox)checkboxes.elementAt(0)).setEnabled(false); // memShipFun
        }
        ((Checkbox)checkboxes.elementAt(1)).setEnabled(true); // doFktCorr
        ((Checkbox)checkboxes.elementAt(2)).setEnabled(true); // doOffCorr
        ((TextField)fields.elementAt(0)).setEnabled(false); // numClust
        ((TextField)fields.elementAt(1)).setEnabled(false); // maxIter
        ((TextField)fields.elementAt(2)).setEnabled(false); // randomSeed
        ((TextField)fields.elementAt(3)).setEnabled(false); // fuzziness
        ((TextField)fields.elementAt(4)).setEnabled(false); // kernelRad
        ((TextField)fields.elementAt(5)).setEnabled(false); // doNorm
        ((TextField)fields.elementAt(6)).setEnabled(false); // maxErr
        ((TextField)fields.elementAt(7)).setEnabled(false); // kMeansMaxIter
      } else if (clusteringIndex == 5) {
        ((TextField)sfields.elementAt(0)).setEnabled(false); // elkiParams
        ((TextField)sfields.elementAt(1)).setEnabled(false); // clustFile
        editButton.setEnabled(false); // edit button
        if (!IJ.macroRunning()) {
          ((Checkbox)checkboxes.elementAt(0)).setEnabled(false); // memShipFun
        }
        ((Checkbox)checkboxes.elementAt(1)).setEnabled(false); // doFktCorr
        ((Checkbox)checkboxes.elementAt(2)).setEnabled(false); // doOffCorr
        ((TextField)fields.elementAt(0)).setEnabled(false); // numClust
        ((TextField)fields.elementAt(1)).setEnabled(false); // maxIter
        ((TextField)fields.elementAt(2)).setEnabled(false); // randomSeed
        ((TextField)fields.elementAt(3)).setEnabled(false); // fuzziness
        ((TextField)fields.elementAt(4)).setEnabled(false); // kernelRad
        ((TextField)fields.elementAt(5)).setEnabled(false); // doNorm
        ((TextField)fields.elementAt(6)).setEnabled(false); // maxErr
        ((TextField)fields.elementAt(7)).setEnabled(false); // kMeansMaxIter
      } else if (clusteringIndex == 6) {
        ((TextField)sfields.elementAt(0)).setEnabled(false); // elkiParams
        ((TextField)sfields.elementAt(1)).setEnabled(false); // clustFile
        editButton.setEnabled(false); // edit button
        if (!IJ.macroRunning()) {
          ((Checkbox)checkboxes.elementAt(0)).setEnabled(false); // memShipFun
        }
        ((Checkbox)checkboxes.elementAt(1)).setEnabled(false); // doFktCorr
        ((Checkbox)checkboxes.elementAt(2)).setEnabled(false); // doOffCorr
        ((TextField)fields.elementAt(0)).setEnabled(true); // numClust
        ((TextField)fields.elementAt(1)).setEnabled(true); // maxIter
        ((TextField)fields.elementAt(2)).setEnabled(true); // randomSeed
        ((TextField)fields.elementAt(3)).setEnabled(false); // fuzziness
        ((TextField)fields.elementAt(4)).setEnabled(false); // kernelRad
        ((TextField)fields.elementAt(5)).setEnabled(false); // doNorm
        ((TextField)fields.elementAt(6)).setEnabled(false); // maxErr
        ((TextField)fields.elementAt(7)).setEnabled(false); // kMeansMaxIter
      } else if (clusteringIndex == 7) {
        ((TextField)sfields.elementAt(0)).setEnabled(true); // elkiParams
        ((TextField)sfields.elementAt(1)).setEnabled(false); // clustFile
        editButton.setEnabled(false); // edit button
        if (!IJ.macroRunning()) {
          ((Checkbox)checkboxes.elementAt(0)).setEnabled(false); // memShipFun
        }
        ((Checkbox)checkboxes.elementAt(1)).setEnabled(false); // doFktCorr
        ((Checkbox)checkboxes.elementAt(2)).setEnabled(false); // doOffCorr
        ((TextField)fields.elementAt(0)).setEnabled(false); // numClust
        ((TextField)fields.elementAt(1)).setEnabled(false); // maxIter
        ((TextField)fields.elementAt(2)).setEnabled(false); // randomSeed
        ((TextField)fields.elementAt(3)).setEnabled(false); // fuzziness
        ((TextField)fields.elementAt(4)).setEnabled(false); // kernelRad
        ((TextField)fields.elementAt(5)).setEnabled(false); // doNorm
        ((TextField)fields.elementAt(6)).setEnabled(false); // maxErr
        ((TextField)fields.elementAt(7)).setEnabled(false); // kMeansMaxIter
      }
      // Decimal digits and the short format only matter when a report is requested; x captions
      // from choice 1 on, the plot path from choice 2 on.
      if (clustInfoIndex > 0) { // any cluster info selected?
        ((TextField)fields.elementAt(12)).setEnabled(true); // ziffNachkomma
        ((Checkbox)checkboxes.elementAt(3)).setEnabled(true); // doChInfo
      } else {
        ((TextField)fields.elementAt(12)).setEnabled(false); // ziffNachkomma
        ((Checkbox)checkboxes.elementAt(3)).setEnabled(false); // doChInfo
      }
      if (clustInfoIndex >= 1) {
        ((TextField)sfields.elementAt(2)).setEnabled(true); // caps
      } else {
        ((TextField)sfields.elementAt(2)).setEnabled(false); // caps
      }
      if (clustInfoIndex >= 2) {
        ((TextField)sfields.elementAt(3)).setEnabled(true); // plotFilPath
      } else {
        ((TextField)sfields.elementAt(3)).setEnabled(false); // plotFilPath
      }
    }
  }
  
  
  
  /** Opens a text file. */
  boolean openFile(String dir) {
    // Lets the user pick a text file, makes it the centers file and loads it into the editor
    // window. Returns false only on cancel; a read error is shown and still returns true.
    OpenDialog od = new OpenDialog("Open Text File...", dir);
    String directory = od.getDirectory();
    String name = od.getFileName();
    if (name == null) {
      return false;
    }
    // Forward slashes are stored.
    clustFile = directory+name; clustFile = clustFile.replace('\\', '/');
    IJ.showStatus("Opening: " + directory + name);
    try {
      BufferedReader r = new BufferedReader(new FileReader(directory + name));
      tw.load(r);
      r.close();
    }
    catch (Exception e) {
      IJ.error(e.getMessage());
      return true;
    }
    tw.getTextPanel().setTitle(name); // text panel
    tw.setTitle(name); // window
    IJ.showStatus("");
    return true;
  }

// Image Clustering Dialog Box

    
    public void actionPerformed(ActionEvent e) {
	// Three roles: a click on the edit button opens the centers file editor, a null event shows
	// the stored message, and a timer tick reports the running algorithm's progress.
	if ( e != null && e.getSource() == editButton ) {
	    // The editor window is placed 500 px right and 8 px down from where it opened.
	    tw = new xTextWindow("Edit " + clustFile, "", 800, 500);
	    Point p = tw.getLocationOnScreen();
	    int x = (int) p.getX() + 500;
	    int y = (int) p.getY() + 8;
	    tw.setLocation(x, y);
	    openFile(clustFile);
	    
	    // Clears tw once the editor closes.
	    tw.addWindowListener(new WindowAdapter() {
		    public void windowClosing(WindowEvent e){
                // forget the editor window once it is closed
                tw = null;
		    }
		});
	}
        if ( e == null ) {
            IJ.showStatus( message );
        } else if ( e.getSource() == monitor ) {
            // A local message for the tick, separate from the stored one.
            String message = "";
            int dots = 0;
            switch( clusteringIndex ) {
            case 0: // k-means
                // Without an mKMeans object the tick shows nothing.
                if ( mKMeans == null ) return;
                message = "K-means clustering ";
                // Slice-by-slice stack runs name the slice.
                if ( mxyz[2] > 1 && !do3D ) {
                    message += "slice " + stackID + ", ";
                }
                message += "step ";
                if ( !runDoubleArrayMode ) {
                    if ( !coorViceVersa )
                        message += ((xBenchmarkedKMeansF)mKMeans).getIter() + " of " + maxIter + ", " +
                            ((xBenchmarkedKMeansF)mKMeans).getMoves();
                    else
                        message += ((xBenchmarkedKMeansRevF)mKMeans).getIter() + " of " + maxIter + ", " +
                            ((xBenchmarkedKMeansRevF)mKMeans).getMoves();
                } else {
                    if ( !coorViceVersa )
                        message += ((xBenchmarkedKMeansFB)mKMeans).getIter() + " of " + maxIter + ", " +
                            ((xBenchmarkedKMeansFB)mKMeans).getMoves();
                    else
                        message += ((xBenchmarkedKMeansRevFB)mKMeans).getIter() + " of " + maxIter + ", " +
                            ((xBenchmarkedKMeansRevFB)mKMeans).getMoves();
                }
                message += " moves";
                break;
            case 1: // fuzzy C-means
                message = "Fuzzy C-means clustering ";
                if ( mxyz[2] > 1 && !do3D ) {
                    message += "slice " + stackID + ", ";
                }
                if ( fCMeans != null ) {
                    message += "step " + fCMeans.getPosition() + " of " + fCMeans.getSize();
                    // Single plane or 3D: step / size in percent. Slice by slice: ((slice - 1) *
                    // size + step) / (size * depth), e.g. slice 2 of 4, step 50 of 100 gives 150 *
                    // 100 / 400 = 37.
                    if ( mxyz[2] == 1 || do3D ) {
                        dots = (int)( (100L * fCMeans.getPosition() ) / 
                                      fCMeans.getSize());
                    } else {
                        dots = (int)( (100L * ((stackID - 1) * fCMeans.getSize() +
                                               fCMeans.getPosition() ) ) /
                                      (fCMeans.getSize() * mxyz[2]));
                    }
                } else if ( fCMeRev != null ) {
                    message += "step " + fCMeRev.getPosition() + " of " + fCMeRev.getSize();
                    if ( mxyz[2] == 1 || do3D ) {
                        dots = (int)( (100L * fCMeRev.getPosition() ) / 
                                      fCMeRev.getSize());
                    } else {
                        dots = (int)( (100L * ((stackID - 1) * fCMeRev.getSize() +
                                               fCMeRev.getPosition() ) ) /
                                      (fCMeRev.getSize() * mxyz[2]));
                    }
                } else if ( fCMeansB != null ) {
                    message += "step " + fCMeansB.getPosition() + " of " + fCMeansB.getSize();
                    if ( mxyz[2] == 1 || do3D ) {
                        dots = (int)( (100L * fCMeansB.getPosition() ) / 
                                      fCMeansB.getSize());
                    } else {
                        dots = (int)( (100L * ((stackID - 1) * fCMeansB.getSize() +
                                               fCMeansB.getPosition() ) ) /
                                      (fCMeansB.getSize() * mxyz[2]));
                    }
                } else if ( fCMeRevB != null ) {
                    message += "step " + fCMeRevB.getPosition() + " of " + fCMeRevB.getSize();
                    if ( mxyz[2] == 1 || do3D ) {
                        dots = (int)( (100L * fCMeRevB.getPosition() ) / 
                                      fCMeRevB.getSize());
                    } else {
                        dots = (int)( (100L * ((stackID - 1) * fCMeRevB.getSize() +
                                               fCMeRevB.getPosition() ) ) /
                                      (fCMeRevB.getSize() * mxyz[2]));
                    }
                } else {
                    return;
                }
                break;
            case 2: // mean shift
                if ( meanShift != null ) {
                    // A failed read of the running values skips only this tick.
                    try {
                        message = xFormat.sprintf( "mean shift clustering %6.2f%% done, %d clusters", 
                                                   new xParam().put( meanShift.percent ).put( meanShift.numClust ));
                        dots = (int) Math.floor( meanShift.percent );
                    } catch ( Exception ex ) {
                    }
                } else if ( meanShiftR != null ) {
                    try {
                        message = xFormat.sprintf( "mean shift clustering %6.2f%% done, %d clusters", 
                                                   new xParam().put( meanShiftR.percent ).put( meanShiftR.numClust ));
                        dots = (int) Math.floor( meanShiftR.percent );
                    } catch ( Exception ex ) {
                    }
                } else if ( meanShiftB != null ) {
                    try {
                        message = xFormat.sprintf( "mean shift clustering %6.2f%% done, %d clusters", 
                                                   new xParam().put( meanShiftB.percent ).put( meanShiftB.numClust ));
                        dots = (int) Math.floor( meanShiftB.percent );
                    } catch ( Exception ex ) {
                    }
                } else if ( meanShiftBR != null ) {
                    try {
                        message = xFormat.sprintf( "mean shift clustering %6.2f%% done, %d clusters", 
                                                   new xParam().put( meanShiftBR.percent ).put( meanShiftBR.numClust ));
                        dots = (int) Math.floor( meanShiftBR.percent );
                    } catch ( Exception ex ) {
                    }
                }
                break;
            case 3:
                // These methods report through the console writer; EM also shows its iteration
                // share.
                if ( ijps != null )  message = ijps.getStr();
                if ( emo != null )  {
                    dots = (int) Math.floor( 100 * emo.iter / emo.maxiter );
                } else if ( emr != null ) {
                    dots = (int) Math.floor( 100 * emr.iter / emr.maxiter );
                }
                break;
            case 4:
                if ( ijps != null )  message = ijps.getStr();
                break;
            case 6:
                if ( ijps != null )  message = ijps.getStr();
                break;
            case 7:
                if ( ijps != null )  message = ijps.getStr();
                break;
            case 5:
                message = "Assume images to be already clustered...";
                break;
            }
            // The status only changes when there is a message; the progress bar is set on every
            // tick.
            if ( message.length() > 0 ) IJ.showStatus( message );
            IJ.showProgress( dots, 100);
        }
    }

}// end class
