import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import java.awt.Button;
import java.awt.event.ActionListener;

import javax.swing.Timer;
import xjava.cluster.KMeansF;
import xjava.cluster.KMeansFB;
import xjava.cluster.xFuzzyCMeansClusterRevF;
import xjava.cluster.xFuzzyCMeansClusterRevFB;
import xjava.cluster.xFuzzyCMeansClusteringF;
import xjava.cluster.xFuzzyCMeansClusteringFB;
import xjava.cluster.xMeanShiftF;
import xjava.cluster.xMeanShiftFB;
import xjava.cluster.xMeanShiftRevF;
import xjava.cluster.xMeanShiftRevFB;
import xjava.cluster.xnExpectationMaximizatRevF;
import xjava.cluster.xnExpectationMaximizatRevFB;
import xjava.cluster.xnExpectationMaximizationF;
import xjava.cluster.xnExpectationMaximizationFB;
import xjava.ij.text.xTextWindow;
import xjava.utilities.xBigArrBoolean;
import xjava.utilities.xBigArrFloat;
import xjava.utilities.xBigArrFloat2;
import xjava.utilities.xIJprintln;
import xjava.utilities.xImageJhelp;

/**
 * ImageJ plugin filter that clusters the pixel values of an image, and optionally of further
 * registered images, as one feature vector per pixel. The settings are static, so within one
 * ImageJ session they keep their last values from one run to the next and are shared by all
 * instances.
 */
public class xCluster_Image implements PlugInFilter, DialogListener, ActionListener  {

	/**
	 * clusteringIndex indexes this array, so reordering or inserting entries changes which method
	 * a stored index selects. The default index 0 is "K-means".
	 */
	private static String[] clustering = {"K-means","Fuzzy C-means","Mean shift","Expectation-maximization",
		"Predefined centers", "None", "K-means parallel", "ELKI" };
	private static int clusteringIndex = 0;
	private static int numClust = 2;        // number of clusters
	private static int maxIter = 100;    	// number of maximum iterations
	/**
	 * Fixed default seed, so repeated runs with unchanged settings start from the same random
	 * state.
	 */
	private static long randomSeed = 0;     // a seed for clustering
	private static double fuzziness = 2.0;  // the fuzziness of fuzzy C-means clustering
	
	private static double epsilon = 0.0;
	private static boolean memShipFun = false;      					// Membership function image(s) required?
	/**
	 * This default names its own cluster count with -kmeans.k 7, which is separate from numClust.
	 * A -dbc input option is not part of it, because the help text reserves data input for the
	 * plugin.
	 */
	private static String elkiParams = 
		"-algorithm clustering.kmeans.KMeansLloyd "+
			"-kmeans.k 7 "+
			"-projhistogram.curves " +
			"-parallel.clusteroutline.straight"
		;
	private static double kernelRad = 50.0;					// Kernel radius value for mean shift clustering
	private static float doNorm = 1.0f;					// Normalization factor (for EM clustering)
	private static float maxErr = 1.E-9f;					// Maximal error limit (for EM clustering)
	/**
	 * As the help text states, a value above zero initializes EM clustering by K-means with at
	 * most this many iterations, and zero or less skips that step.
	 */
	private static int kMeansMaxIter = 50;				// Max. iteration count initializing by K-means 
	/**
	 * Empty by default, meaning no center file has been chosen yet.
	 */
	static String clustFile = "";						// Clustering by distance to predefined cluster centers

	/**
	 * Static, so one button reference is shared by every instance of the plugin.
	 */
	private static Button editButton;					// For editing the cluster center definition file
	/**
	 * Static, so the result window reference outlives a single run and is shared by every
	 * instance.
	 */
	static private xTextWindow tw;						// Result text window

	GenericDialog gd;

	private boolean runDoubleArrayMode = false;
	private int stackSize = 1;							// Number of slices processed by this plugin
	private int stackID = 0;							// Slice number of originally selected slice
	
	private int maxSlen;								// The maximal length of any string of the export sources list

	private ImageStack nstack = null;
	private ImageStack nstack2 = null;
	private int[] mxyz = null;
	private int anzIma = 0;
	private int anzChosen = 0;
	private int mainID = 0;
	private int mainIDchosen = 0;
	private int mainChanChosen = 0;
	private int typMain = -1;
	private int[] typs = null;
	/**
	 * Held as a long because the help text allows volumes larger than 2^31 voxels, which an int
	 * cannot count.
	 */
	private long mainImaLen;
	private String[] clustNames = null;
	private String[] clustLabels = null;
	private boolean coorViceVersa = false;
	private float[][] coords;
	private xBigArrFloat2 coordsB;
	private xBigArrFloat[] coordsR;
	private boolean[] mask;
	private xBigArrBoolean maskB;
	private int off = 0;
	/**
	 * offB and coffB are long counterparts of off and coff, so offsets past Integer.MAX_VALUE can
	 * be held.
	 */
	private long offB = 0L;
	private int coff = 0;
	private long coffB = 0L;
	private boolean maxIterChanged = false;
	private boolean maxIterAutoChanged = false;
	private String infoStr = "";
	private ImagePlus ima0 = null;
	private ImageStack stack0 = null;
	private String[] imaLabels = null;
	private String[] selectedLabels = null;
	private int[] bildInd = null;
	private String title = "";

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
	 * A javax.swing.Timer delivers its ActionEvents on the event dispatch thread, not on the
	 * thread doing the clustering.
	 */
	private Timer monitor;								// Progress monitor timer
	private String message = "";						// Current progress message
	private String imageTitle = null;
	
	private static boolean doFktCorr = true;			// Factor correction in optimization process
	private static boolean doOffCorr = false;			// Offset correction in optimization process

	/**
	 * As the help text states, 0 means this limit is not applied. The same holds for
	 * limitMinDiffMax.
	 */
	private static double limitMinDiffTot = 0.0;			// (Total length) limit for minimal difference to closest neighbour cluster
	private static double limitMinDiffMax = 0.0;			// (Max. member) limit for minimal difference to closest neighbour cluster
	/**
	 * Long for the same reason as mainImaLen: a cluster in a large volume can hold more than 2^31
	 * voxels.
	 */
	private static long limitClustPix = 0;							// (#pixel) limit for generating a clust
	/**
	 * A percentage. The surface pixels of a cluster cannot exceed 100 % of its pixels, so the
	 * default of 100 lets every cluster pass.
	 */
	private static double limitRatSurf = 100.;						// (% surf.pixel) limit for generating a clust
	/**
	 * clustInfoIndex indexes this list. Index 0 is none and 1 is text only. From index 2 on, odd
	 * indices add std. dev. bars, indices 4, 5, 8 and 9 use Gaussian graphs, and indices 6 to 9
	 * draw separate plots instead of all in one.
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
	 * As the help text states, a negative value lets the digit count be chosen automatically.
	 */
	private static int ziffNachkomma = -1;				// Number of digits after comma for floating point output

	private static String caps = "";					// Scale values for x-axis given by the user
	private static String plotFilPath = "";				// Graphics plot: save to .png or .eps file?
	
	private static boolean grayLevel = false;			// Gray level images (even for color input images)?

	/**
	 * Besides 's', 'm' and 'n', a Matlab-style index list is accepted, e.g. "5,1:4,0".
	 */
	private static String sortWhat = "s";				// sort the cluster sequentially ('s', 'm', 'n' or number list)  
	private static boolean doAllOpen = false;			// All opened sources?
	private static boolean processStack = false;		// Process entire stack?
	private static boolean do3D = false;				// 3D processing?
	
	/**
	 * Comma separated, one value per selected image. If empty, the help text gives every weight as
	 * 1.
	 */
	private static String sweights = "";				// If weights flag is set: weights to be multiplied with the additional sources values
	/**
	 * Stays null until sweights has been parsed.
	 */
	private static float[] fweights = null;				// numeric value of sweights
	
	private static String sourceMain;					// Name of the clustering source to be processed
	/**
	 * Rebuilt on every call to setup. Slot 0 always holds the empty string, so the list can offer
	 * "no additional source".
	 */
	private static String[] sourcesList = { "" } ;	// List of all additionally available (registered) 
																// images or image stacks
	private static int sourcesListIndex = 0;			// The index value from the list of all additionally available sources
	private static String sourcesAdd = "";				// The sources which shall be included into the additional export
	
	/**
	 * Built like sourcesList, with the same entries and the same empty slot 0, so a mask can also
	 * be left unselected.
	 */
	private static String[] sourcesMask = { "" } ;	// List of all additionally available (registered) 
																// images or image stacks
	private static int sourcesMaskIndex = 0;			// The index value from the list of all additionally available masks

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
	 * Reads the list of open images and shows the dialog, then returns the ImageJ flags. DONE is
	 * returned when there is no image or the dialog is not confirmed, and ImageJ then does not
	 * call run.
	 */
	public int setup(String s, ImagePlus plus) {
		message = "setup...";
		// Called directly with a null event, so actionPerformed must accept null on this path.
		// message is set first so that it already reads "setup..." when the handler runs.
		actionPerformed(null);
		// Checked after the message update, so the null image case still passes through
		// actionPerformed first.
		if (plus == null) {
			IJ.noImage();
			return DONE;
		}
		imageTitle = plus.getTitle();
		// Build the lists of all other opened images (index 0 stays empty)
		int[] idList = WindowManager.getIDList();
		// Sized to the number of open windows. Slot 0 is reserved for the empty choice, and the
		// current image itself takes no slot. That gives exactly one slot for each other image
		// when plus is among the listed windows.
		sourcesList = new String[idList.length];
		sourcesList[0] = "";
		sourcesMask = new String[idList.length];
		sourcesMask[0] = "";
		// maxSlen is the length of the longest list entry, but never less than 80.
		maxSlen = 80;
		// Entries for other images start at 1, after the reserved empty slot 0.
		int listPos = 1;
		// idx is the position in the ID list, not the window ID. For example, the third open image
		// gets the prefix "2 ".
		for (int idx = 0; idx < idList.length; idx++) {
			ImagePlus image = WindowManager.getImage(idList[idx]);
			// getImage can return null for an ID. Such an ID gets no entry, and listPos does not
			// advance.
			if (image != null) {
				// Reference comparison: only the very object passed by ImageJ counts as the main
				// source.
				if (image == plus) {
					// Uses the same "position label" format as the list entries, so names can be
					// matched against them. If plus is not among the listed windows, sourceMain
					// keeps whatever value it held before.
					sourceMain = idx + " " + getLabel(image);
				} else {
					sourcesList[listPos] = idx + " " + getLabel(image);
					// Both lists get the same string at the same position, so an index means the
					// same image in either list.
					sourcesMask[listPos] = idx + " " + getLabel(image);
					maxSlen = sourcesList[listPos].length() > maxSlen ? sourcesList[listPos].length() : maxSlen;
					listPos++;
				}
			}
		}
		if (sourcesList.length == 0) {
			sourcesList = new String[]{""};
		}
		if (sourcesMask.length == 0) {
			sourcesMask = new String[]{""};
		}
		// Recorded before the dialog opens, so the dialog can already depend on whether the input
		// is a stack.
		stackSize = plus.getStackSize();
		if (!showDialog(plus)) {
			return DONE;
		}
		// NO_CHANGES and NO_UNDO tell ImageJ that the input image is not modified, so no undo
		// buffer is needed. The flags are distinct bits, so adding them equals OR-ing them.
		int flags = NO_CHANGES + NO_UNDO;
		// processStack is read only after the dialog returns, so its value at that point decides
		// the result. With DOES_STACKS, ImageJ calls run once per slice. Without it, only the
		// current slice is passed.
		return processStack ? flags + DOES_ALL + DOES_STACKS : flags + DOES_ALL;
	}

}// end class
