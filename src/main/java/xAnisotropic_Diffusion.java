/*
 * An ImageJ filter plugin that smooths an image or stack by anisotropic diffusion, using either
 * the Tschumperle-Deriche or the Perona-Malik method, and shows the result in new windows. setup
 * records the image and shows a dialog. The dialog's listener copies every field into static
 * settings and starts a thread that enables or disables controls to suit the chosen method and
 * mode. ImageJ then calls run once per image, or once per slice when stack processing is on. run
 * reads the slice through imageInput into float or packed-int rows, filters them with
 * anisotropicDiffusion and writes them with imageOutput. In volumetric mode the slices build up
 * across run calls in the shared data or idata fields, indexed by stackID, and filtering happens
 * only on the last call.
 */
import ij.CompositeImage;
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.plugin.frame.Recorder;
import ij.process.ImageProcessor;

import java.awt.AWTEvent;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.TextField;
import java.util.Vector;

import xjava.filter.xAnisoDiff2D;
import xjava.filter.xAnisoDiff3D;
import xjava.utilities.xIJprintln;
import xjava.utilities.xImageJhelp;
import xjava.utilities.xNonBlockingGenericDialog;

/** This plugin provides 2D or 3D anisotropic diffusion by using either
 *  Tschumperle-Deriche or Perona-Malik filtering.
 */
public class xAnisotropic_Diffusion implements PlugInFilter, DialogListener {

	//--------------------------------------------------------------------------------------------
	//   Data Members
	//--------------------------------------------------------------------------------------------

	private static String[] perMal = {"Tschumperle - Deriche", "Perona - Malik"};
	/**
	 * The static settings below are filled by dialogItemChanged. Because they are static, they are
	 * also the defaults the dialog shows on the next invocation. perMalIndex 0 selects
	 * Tschumperle-Deriche; any other value selects Perona-Malik.
	 */
	private static int    perMalIndex = 0;
	/**
	 * Pixel or voxel sizes in x, y and z. The 2D Tschumperle path does not pass them, 2D Perona
	 * passes x and y, and both 3D paths pass all three.
	 */
	private static double [] dxyz = {1., 1., 1.};
	private static int    niter = 20;
	/**
	 * Tschumperle receives dt directly, while Perona receives its reciprocal, so the default 20 is
	 * passed as 0.05.
	 */
	private static float  dt = 20.f;
	private static int    nsmooth = 1;
	private static double a1 = 0.5;
	private static double a2 = 0.7f;
	private static double a3 = 0.9f;
	/**
	 * Cast to float when it is handed to either Tschumperle filter.
	 */
	private static double edgeheight = 5.0;
	private static boolean nonmaxsup = false;
	private static boolean doCanny = false;
	private static float kapa = 10.f;
	private static float nord = 1.f;
	/**
	 * EnableDisableThread depends on this order: the even indices hold the slice-wise options and
	 * the next odd index holds the matching volumetric option.
	 */
	private static String[] neigh = {"4", "6", "8", "26"};
	private static int neighIndex = 2;
	private static boolean norm  = false;
	/**
	 * Read by imageOutput to clamp rounded 8- and 16-bit results to the type's range before they
	 * are stored.
	 */
	private static boolean doConstr = true;
	/**
	 * Can only be set when the image has more than one slice. When set, setup adds DOES_STACKS so
	 * that run is called once per slice.
	 */
	private static boolean processStack = false;
	private static String[] mode = {"Slice-wise", "Volumetric"};
	/**
	 * 0 is slice-wise and 1 is volumetric. Volumetric only takes effect when processStack makes
	 * the depth greater than one.
	 */
	private static int    modeIndex = 0;

	/**
	 * The dialog built in showDialog, which is also handed to EnableDisableThread.
	 */
	private GenericDialog gd;
	private int      stackSize = 1;
	/**
	 * Counts the slices imageInput has read. After its increment it is the 1-based number of the
	 * current slice, which slice-wise output uses as its slice index.
	 */
	private int      stackID = 0;
	/**
	 * Set lazily on the first imageInput call. stack is the source stack and nstack the output
	 * stack being assembled.
	 */
	private ImagePlus ima = null;
	private ImagePlus setupImage = null;
	private ImageStack stack = null;
	private ImageStack nstack = null;
	/**
	 * Width, height and depth of the first slice read. Every later slice must match them.
	 */
	private int [] mxyz = null;
	/**
	 * Input rows shared between calls: float for gray and indexed types, packed int for RGB. In
	 * volumetric mode there is one row per slice, allocated once.
	 */
	private float [][] data = null;
	private int   [][] idata = null;

	private String imageTitle = null;

	/**
	 * A new printer is made for each filtering call and installed as the static ps of the filter
	 * class.
	 */
	private xIJprintln ijps = null;

    /**
     * Text shown by the help button that showDialog adds.
     */
    private String hlpText = "This program provides 2D or 3D anisotropic diffusion by using either \n"+
	                         "Tschumperle-Deriche or Perona-Malik filtering.  It is working on single \n"+
	                         "images as well as on stacks of images (enabling 2D or 3D evaluation).  \n"+
	                         "\n"+
	                         "The plugin also allows correct processing for data volumes larger \n"+
	                         "than 2^31 voxels (i.e. data larger than the array size limit of java).  \n"+
	                         "\n"+
	                         "The following arguments are available:\n"+
	                         " 1 - Anisotropic diffusion method: \n"+
	                         "     either by Tschumperle-Deriche, 2005 or by Perona-Malik, 1987.\n"+
	                         " 2 - Pixel or voxel size in x.\n"+
	                         " 3 - Pixel or voxel size in y.\n"+
	                         " 4 - Pixel or voxel size in z.\n"+
	                         " 5 - Maximal number of complete iterations.\n"+
	                         " 6 - Time step: the result of the filter is proportional to the step, but\n"+
	                         "      too long time step yields numerical instability of the procedure\n"+
 	                         " 7 - Smoothing number, Tschumperle only: smoothings per iteration: \n"+
                             "      number of smoothings by anisotropic Gaussian with 3x3 mask per \n"+
                             "      iterations, default value is 1. Size of the smoothing per one \n"+
                             "      complete iteration is proportional to the square root of this number.\n"+
	                         " 8 - A1, Tschumperle only: diffusion limiter along minimal variation \n"+
	                         "     axis.  This constant influences the shape of the smoothing mask.  \n"+
							 "     2D: f1(l1,l2) = (1.0+l1+l2)^-a1\n"+
							 "     3D: f1(l1,l2,l3) = (1.0+l1+l2+l3)^-a1\n"+
							 "     The smoothing in each iteration is defined by a tensor (3x3 matrix), \n"+
							 "     that is linear combination of tensors corresponding to minimal and \n"+
							 "     maximal eigenvalue of structure tensor.  f1, f2 (and f3 in 3D) are \n"+
							 "     weights of the tensors (see Tschumperle and Deriche, 2005).\n"+
	                         " 9 - A2, Tschumperle only: diffusion limiter along intermediate variation \n"+
	                         "     axis: influences the shape of the smoothing mask.  \n"+
							 "     2D: f2(l1,l2) = (1.0+l1+l2)^-a2\n"+
							 "     3D: f2(l1,l2,l3) = (1.0+l1+l2+l3)^-a2\n"+
	                         "10 - A3, Tschumperle and 3D only: diffusion limiter along maximal axis \n"+
	                         "     variations: influences the shape of the smoothing mask.  \n"+
							 "     3D: f3(l1,l2,l3) = (1.0+l1+l2+l3)^-a3\n"+
	                         "11 - Edge threshold, Tschumperle only: edge threshold: defines minimum \n"+
	                         "     'strength' of edges that will be preserved by the filter.\n"+
	                         "12 - Non-maxima suppression, Tschumperle only: perform non-maxima \n"+
	                         "     suppression on gradients?\n"+
	                         "13 - Calculate gradients by using Canny filter: use Canny filter for the \n"+
	                         "     detection of edges (instead of a slightly faster function)?\n"+
	                         "14 - Scaling factor, Perona only: scaling factor (1., [0.,..., 100.].\n"+
	                         "15 - Nordstrom convergation-constant, Perona only.\n"+
	                         "16 - Pixel or voxel neighborhood, Perona only.\n"+
	                         "17 - Normalize, Perona only: normalize input image?\n"+
	                         "18 - Constrain output image values in case of overflow?\n"+
	                         "19 - Process entire image stack (if operation was performed on an image \n"+
	                         "     stack)?\n"+
	                         "20 - Mode: if an image stack was loaded, perform anisotropic diffusion \n"+
	                         "     filtering either slice-wise in 2D or volumetrically in 3D\n"+
	                         "     \n"+
	                         "     References:\n"+
	                         " 1 - Perona P, Malik J., \"Scale-Space and Edge-Detection Using \n"+
                             "     Anisotropic Diffusion\", IEEE Trans. Pattern Anal. Mach. Intell. \n"+
                             "     12(7), pp.629-639, 1990.\n"+
	                         " 2 - Tschmperlé D, Deriche R., \"Vector-Valued Image Regularization with \n"+
	                         "     PDE's: A Common Framework for Different Applications\", IEEE Trans. \n"+
	                         "     Pat. Anal. Mach, Intell,. 27(4): 506-517, 2005.\n";

    private xImageJhelp hlp;

    //--------------------------------------------------------------------------------------------
	//   Methods
	//--------------------------------------------------------------------------------------------

    @Override
    public int setup(String string, ImagePlus imagePlus) {
        // With no image open, ImageJ's no-image message is shown and the plugin stops before any
        // dialog appears.
        if (imagePlus == null) {
            IJ.noImage();
            return DONE;
        }
        imageTitle = imagePlus.getTitle();
        stackSize = imagePlus.getStackSize();
        setupImage = imagePlus;

        // A cancelled dialog or an invalid number ends the plugin here, so run is never called.
        if (!showDialog()) return DONE;

        // The results always go to new windows, so the source image is declared unchanged and
        // needs no undo. Every image type is accepted.
        int flags = NO_UNDO + NO_CHANGES + DOES_ALL;
        if (processStack) return flags+DOES_STACKS;
        else return flags;

    }

    @Override
    public void run(ImageProcessor imageProcessor) {
    	IJ.showProgress(0, 100);
    	Object[] imageInputData = imageInput(imageProcessor);
    	// imageInput returns null when a slice's size differs from the first one; that call then
    	// filters and shows nothing.
    	if (imageInputData == null) return;
    	Object InputData = imageInputData[0];
    	if (InputData == null) return;

    	// Unpacks the property array in the order imageInput builds it: width, height, depth,
    	// slice count, type, bits.
    	int    width  =  ((int[])imageInputData[1])[0];
    	int    height =  ((int[])imageInputData[1])[1];
    	int    depth  =  ((int[])imageInputData[1])[2];
    	int    nSlices=  ((int[])imageInputData[1])[3];
    	int    type   =  ((int[])imageInputData[1])[4];
    	int    bits   =  ((int[])imageInputData[1])[5];

    	Object OutputData = null;

    	if (modeIndex > 0 && depth > 1) {
    		// volumetric mode: filter once all slices have been collected
    		if (stackID == depth) {
    			// Calls made before the last slice only collect data and leave the progress bar as
    			// it is.
    			IJ.showProgress(50, 100);

    			IJ.showStatus("3D anisotropic diffusion filtering...");
    			OutputData = anisotropicDiffusion(width, height, depth,
    					                          type, bits, InputData);

    			// The full depth is passed, so this single call writes every slice of the volume.
    			imageOutput(width, height, depth, nSlices, type, OutputData, imageProcessor);
    		}
		} else {
			// In slice-wise mode, or for a single image, each call filters only its own slice, as
			// a volume of depth one.
			IJ.showStatus("2D anisotropic diffusion filtering...");
    		OutputData = anisotropicDiffusion(width, height, 1, type, bits, InputData);

			imageOutput(width, height, 1, nSlices, type, OutputData, imageProcessor);

		}


    	IJ.showStatus("");
    	IJ.showProgress(100, 100);
    }

    /** This method computes anisotropic diffusion.
    *
    *  @return   The result of the anisotropic diffusion stored
    *            in an {@code Object}.
    */
    public Object anisotropicDiffusion(int width, int height, int depth,
    		                           int type, int bits, Object data) {
    	// Every filter call below is asked to run threaded.
    	boolean threaded = true;
    	// Depth one selects the 2D classes and anything deeper selects the 3D ones. perMalIndex
    	// then picks the method within each.
    	if (depth==1) {
    		if (perMalIndex==0) {
    	    	// ps is static, so this printer serves every instance of the class until the next
    	    	// call replaces it.
    	    	ijps = new xIJprintln("Tschumperle 2D: ");
    	    	xAnisoDiff2D.ps = ijps;

    	    	       // The heap currently in use (total minus free) is passed to the filter as
    	    	       // both maxMem and zeroMem.
    	    	       long       maxMem = Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory();
    	               xAnisoDiff2D ad2d = new xAnisoDiff2D ();
    	               ad2d.niter = niter;
    	               ad2d.nsmooth = nsmooth;
    	               ad2d.dt = dt;
    	               ad2d.a1 = (float) a1;
    	               ad2d.a2 = (float) a2;
    	               ad2d.sstats = true;
    	               ad2d.tstats = true;
    	               ad2d.edgeheight = (float) edgeheight;
    	               ad2d.nonmaxsup = nonmaxsup;
    	               ad2d.doCanny = doCanny;
    	               ad2d.maxMem = maxMem;
    	               ad2d.zeroMem = maxMem;

    	               // Requests a collection before the filter allocates its work arrays.
    	               System.gc();
    	               if (type == ImagePlus.COLOR_RGB) {
    	                   // The 2D result is wrapped as a single-row array, so imageOutput can
    	                   // read row 0 exactly as it reads a volume.
    	                   int [] resultRGB = ad2d.anisoDiffTdRGB(width, height, ((int[][])data)[0], threaded);
    	                   return new int[][] {resultRGB};
    	               } else {
    	                   float [] result = ad2d.nanisoDiffTD(width, height, ((float[][])data)[0], threaded);
    	                   return new float[][] {result};
    	               }

    		} else {
    			ijps = new xIJprintln("Perona 2D: ");
    			xAnisoDiff2D.ps = ijps;
    			int neighbours = 8;
    			// 2D Perona takes only 4 or 8 neighbours. The 3D choice "6" maps to 4 and "26"
    			// maps to 8.
    			if (Integer.parseInt(neigh[neighIndex])<8) neighbours = 4;

    			if (type == ImagePlus.COLOR_RGB) {
    				  // RGB input arrives as packed ints in idata; the other types arrive as
    				  // floats in data.
    				  int [] resultRGB = xAnisoDiff2D.anisoDiffPmRGB(width, height, ((int[][])data)[0], dxyz[0], dxyz[1],
    						                                         1.f/dt, niter, kapa, nord, neighbours, norm, threaded);
		          return new int[][] {resultRGB};
	          } else {
                float [] result = xAnisoDiff2D.anisoDiffPm(width, height, ((float[][])data)[0], dxyz[0], dxyz[1],
    							                                 1.f/dt, niter, kapa, nord, neighbours, norm, threaded);
                return new float[][] {result};
	          }

    		}
    	} else {
    		if (perMalIndex==0) {

    	    	ijps = new xIJprintln("Tschumperle 3D: ");
    	    	xAnisoDiff3D.ps = ijps;

		        // The same in-use memory figure as in the 2D branch.
		        long       maxMem = Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory();
                xAnisoDiff3D ad3d = new xAnisoDiff3D ();
                ad3d.niter = niter;
                ad3d.nsmooth = nsmooth;
                ad3d.dx = dxyz[0];
                ad3d.dy = dxyz[1];
                ad3d.dz = dxyz[2];
                ad3d.dt = dt;
                ad3d.a1 = (float) a1;
                ad3d.a2 = (float) a2;
                ad3d.a3 = (float) a3;
                ad3d.sstats = true;
                ad3d.tstats = true;
                ad3d.edgeheight = (float) edgeheight;
                ad3d.nonmaxsup = nonmaxsup;
                ad3d.doCanny = doCanny;
                ad3d.maxMem = maxMem;
                ad3d.zeroMem = maxMem;

                System.gc();
                // The processor count is passed alongside the threaded flag.
                int cores = Runtime.getRuntime().availableProcessors();
                if (type == ImagePlus.COLOR_RGB) {
		                // The 3D filters take and return the whole volume, with one row per slice.
		                return ad3d.nanisoDiffTdRGB(width, height, (int[][])data, threaded, cores);
	            } else {
		                return ad3d.nanisoDiffTD(width, height, (float[][])data, threaded, cores);
	            }

    		} else {
    			ijps = new xIJprintln("Perona 3D: ");
    			xAnisoDiff3D.ps = ijps;

    			// Unlike the 2D branch, the chosen count (4, 6, 8 or 26) is passed unchanged.
    			int neighbours = Integer.parseInt(neigh[neighIndex]);

    			if (type == ImagePlus.COLOR_RGB) {
    				return xAnisoDiff3D.anisoDiffPmRGB(width, height, (int[][])data, dxyz[0], dxyz[1], dxyz[2],
    						                               1.f/dt, niter, kapa, nord, neighbours, norm, threaded);
		          } else {
		              return xAnisoDiff3D.anisoDiffPm(width, height, (float[][])data, dxyz[0], dxyz[1], dxyz[2],
			                                              1.f/dt, niter, kapa, nord, neighbours, norm, threaded);
		          }
    		}
    	}

    }

    /**
     * Reads the current slice into the shared input rows and returns them with a property array.
     * Each call advances stackID, so ImageJ's per-slice calls are consumed in order. The result is
     * null when the slice size does not match the first one.
     */
    public Object[] imageInput(ImageProcessor imageProcessor) {
    	if (ima == null) {
    		// The image is the one given to setup, even if another window became active while the
    		// dialog was open.
    		ima = setupImage;
    		// The source stack is fetched once and reused for every later slice.
    		if (processStack && stack == null) {
    			stack = ima.getStack();
    		}
    	}
    	// The increment comes before the read because stack slices are 1-based: the first call
    	// reads slice 1.
    	stackID++;
    	ImageProcessor ipbuf;
    	if (processStack) {
    		ipbuf = stack.getProcessor(stackID);
    	} else {
    		ipbuf = ima.getProcessor();
    	}
    	// crop copies the region of interest, or the whole processor when there is none. From here
    	// on, width and height are those of that region.
    	ImageProcessor ip = ipbuf.crop();

    	int width  = ip.getWidth();
    	int height = ip.getHeight();
        int length = width*height;
        int type   = ima.getType();
        int nSlices= ima.getStackSize();
        int depth  = nSlices;
        // Without stack processing, every call is treated as a one-slice image, even on a stack.
        if (!processStack) depth = 1;
        ima.getProcessor().getNChannels();
        // The first call records the dimensions. Later calls are compared against them, so mxyz is
        // set only once.
        if (mxyz == null) mxyz = new int[3];
        if (mxyz[0] == 0) mxyz[0] = width;
        if (mxyz[1] == 0) mxyz[1] = height;
        if (mxyz[2] == 0) mxyz[2] = depth;
    	if (mxyz[0] != width || mxyz[1] != height || mxyz[2] != depth) {
            IJ.error("Error",
                    "Image size "+width+" x "+height+" x "+depth+
                    " does not agree with "+mxyz[0]+" x "+mxyz[1] + " x "+mxyz[2]);
            return null;
        }

    	int dim = 0;
    	if (modeIndex > 0 && depth > 1) {
    		// volumetric mode: allocate the whole volume on the first slice
    		if (stackID == 1) {
    			if (type == ImagePlus.COLOR_RGB) {
                    idata = new int  [depth][length];
                } else {
                    data  = new float[depth][length];
                }
    		}
    		// The row index is the 0-based slice number; the third slice, for example, goes to row
    		// 2.
    		dim = stackID-1;
    	} else {
    		// Slice-wise and single images get a fresh single row on every call.
    		if (type == ImagePlus.COLOR_RGB) {
                idata   = new int  [1][length];
            } else {
                data  = new float  [1][length];
            }
		    dim = 0;
    	}
        int bits = 0;
    	switch (type) {

    		case ImagePlus.COLOR_RGB:
    			bits = 8;
    			// RGB pixels stay packed, one int per pixel.
    			int [] pixelsRGB = (int[])ip.getPixelsCopy();

    	        for (int i = 0; i < length; i++) {
                    idata[dim][i] = pixelsRGB[i];
                }
    			break;

    		case ImagePlus.COLOR_256:
    		case ImagePlus.GRAY8:
    			bits = 8;
    			byte [] pixels = (byte[])ip.getPixelsCopy();

    	        for (int i = 0; i < length; i++) {
                    // Java bytes are signed, so negative values are shifted up by 256: byte -1
                    // becomes 255.0 and byte 127 stays 127.0.
                    if (pixels[i] >= 0) data[dim][i] = (float) pixels[i];
                    else                data[dim][i] = 256.f + pixels[i];
                }

    			break;

    		case ImagePlus.GRAY16:
    			bits = 16;
    			short [] pixels16 = (short[])ip.getPixelsCopy();

    	        for (int i = 0; i < length; i++) {
                    // Shorts are treated the same way with 65536: short -1 becomes 65535.0.
                    if (pixels16[i] >= 0) data[dim][i] = (float) pixels16[i];
                    else                  data[dim][i] = 65536.f + (float) pixels16[i];
                }

    			break;

    		case ImagePlus.GRAY32:
    			bits = 32;
    			float [] pixels32 = (float[])ip.getPixelsCopy();
    	        for (int i = 0; i < length; i++) {
                    data[dim][i] = pixels32[i];
                }

    			break;

    	    // Any other type leaves the row at zeros and bits at 0.
    	    default:
    	        break;
    		}

    	// run depends on this order when it unpacks the array.
    	int [] property = new int[] {width, height, depth, nSlices, type, bits};
    	// Only the array that matches the type is returned; the other may still hold rows from an
    	// earlier call.
    	if (type == ImagePlus.COLOR_RGB) return new Object[] {idata, property};
    	return new Object[] {data, property};
    }

    /**
     * Converts the filtered rows back to pixels and shows them. Each of the depth rows becomes a
     * new processor of the source kind. The processors are either shown at once as single images
     * or collected into nstack until the last slice of the stack arrives.
     */
    public void imageOutput(int width, int height, int depth, int nSlices,
    		                int type, Object OutputData, ImageProcessor imageProcessor) {
    	float [][] data = null;
    	int   [][] idata = null;
    	if (type != ImagePlus.COLOR_RGB) data = (float[][])OutputData;
    	else                             idata = (int[][])OutputData;

    	int zd = 0;
    	for (int sl = 1; sl <= depth; sl++) {
    		// In slice-wise mode the output slice is the one imageInput just read. In volumetric
    		// mode it is the loop counter.
    		int nSliceBuf = stackID;
    		if (depth > 1) nSliceBuf = sl;

    		int  length = width*height;
    		// Creates a blank processor of the same kind and size, which receives the converted
    		// pixels.
    		ImageProcessor ip = imageProcessor.createProcessor(width, height);
        	double dim = 0.d;
        	switch (type) {

        		case ImagePlus.COLOR_RGB:
        			// RGB results are set directly as the packed pixel array of the new
        			// processor.
        			ip.setPixels((Object)idata[zd]);
        			break;

        		case ImagePlus.COLOR_256:
        		case ImagePlus.GRAY8:
        			byte [] pixels = new byte[length];

        	        for (int i = 0; i < length; i++) {
        	            // The value is rounded, optionally clamped to 0..255, then folded into
        	            // signed range. For example, 200 becomes -56, whose byte reads back as
        	            // 200. Unclamped, 300 becomes 44.
        	            dim = Math.round(data[zd][i]);
        	            if (doConstr) {
	        	            if (dim < 0) dim = 0.d;
	        	            else if (dim > 255) dim = 255.d;
        	            }
        	            if (dim >= 128.d) dim-=256.d;
        	            pixels[i] = (byte)dim;
        	        }

        	        ip.setPixels((Object)pixels);
        			break;

        		case ImagePlus.GRAY16:
        			short [] pixels16 = new short[length];
        	        for (int i = 0; i < length; i++) {
        	            // Same folding for 16 bits: 40000 becomes -25536, which reads back as
        	            // 40000 unsigned.
        	            dim = Math.round(data[zd][i]);
        	            if (doConstr) {
	        	            if (dim < 0) dim = 0.d;
	        	            else if (dim > 65535) dim = 65535.d;
        	            }
        	            if (dim >= 32768.) dim-=65536.d;
        	            pixels16[i] = (short)dim;
        	        }
        	        ip.setPixels((Object)pixels16);
        			break;

        		case ImagePlus.GRAY32:
        			float [] pixels32 = new float[length];
        	        for (int i = 0; i < length; i++) {
        	            pixels32[i] = data[zd][i];
        	        }
        	        ip.setPixels((Object)pixels32);
        			break;

        	    default:
        	        break;
        		}


    		// zd advances one row for each output slice, in step with sl.
    		zd++;
    	    String title = "Aniso diff ";
    	    if (perMalIndex==0) title+="Tschumperle";
    	    else                title+="Perona";
        	// The lower-cased title is made unique against the open windows.
        	title = checkForImageName(title);
        	if (processStack) {
    	        // The output stack is started when slice 1 arrives, so this relies on slices
    	        // coming in ascending order.
    	        if (nSliceBuf == 1) nstack = new ImageStack(width, height, imageProcessor.getColorModel());
    	        // Each output slice keeps the label of its source slice.
    	        nstack.addSlice(stack.getSliceLabel(nSliceBuf), ip);
    	        // The image is built and shown only once the last source slice has been added.
    	        if (nSliceBuf == nSlices) {
    	        	ImagePlus convImage = ima.createImagePlus();
    	        	convImage.setStack(title, nstack);
    	            // getDimensions yields width, height, channels, slices and frames. Elements 2
    	            // to 4 restore the stack layout.
    	            int[] dim2 = ima.getDimensions();
    	            convImage.setDimensions(dim2[2], dim2[3], dim2[4]);
    	            if (ima.isHyperStack()) convImage.setOpenAsHyperStack(true);
    	            // A composite source gives a composite result in the same display mode.
    	            if (ima.isComposite()) convImage = new CompositeImage(convImage, ((CompositeImage)ima).getMode());
    	            convImage.show();
	            }
        	} else {
	        	// Without stack processing, every call opens its own window.
	        	new ImagePlus(title, ip).show();
	        }
    	}

    }

	/**
	 * Returns the lower-cased title, followed by a number when windows already start with it. Each
	 * such window adds one to a counter, and any suffix that parses as an integer can raise the
	 * counter first. Suffixes that fail to parse are ignored. For example, one window titled
	 * exactly "aniso diff perona" gives "aniso diff perona 1".
	 */
	private static String checkForImageName(String title) {
	    title = title.toLowerCase();
	    int[] wList = WindowManager.getIDList();
	    int maxName = 0;
	    for (int i=0; i<wList.length; i++) {
	        ImagePlus imp = WindowManager.getImage(wList[i]);
	        String title2 = imp.getTitle().toLowerCase();
	        // The comparison is a case-insensitive prefix match, because both strings are
	        // lower-cased.
	        if (title2.indexOf(title)==0) {
	            title2 = title2.substring(title.length());
	            if (title2.length()>0) {
	                try {
	                    // Suffixes that are not integers throw, and the exception is swallowed.
	                    int num = (new Integer(title2)).intValue();
	                    if (num>maxName) maxName=num;
	                } catch (Exception e) {};
	            }
	            // Each matching window counts, whether or not its suffix parsed.
	            maxName++;
	        }
	    }
	    if (maxName>0)
	        return title + " " + maxName;
	    else
	        return title;
    }

    /**
     * Builds and shows the dialog. Returns false on cancel or on an invalid number. The order in
     * which fields are added fixes their indices in the vectors the enable threads use and the
     * reading order in dialogItemChanged.
     */
    private boolean showDialog() {
        // The blocking dialog is used while recording or running a macro; otherwise a non-blocking
        // one is used.
        if (Recorder.record || IJ.macroRunning()) gd = new              GenericDialog("Anisotropic diffusion of " + imageTitle);
        else                                      gd = new xNonBlockingGenericDialog("Anisotropic diffusion of " + imageTitle);
        // Choices are the method (0), neighbourhood (1) and mode (2). Numeric fields run from 0 to
        // 11 in the order added. Checkboxes run from 0 to 4.
        gd.addChoice("Anisotropic diffusion method", perMal, perMal[perMalIndex]);
        gd.addNumericField("Xsize: pixel / voxel size in x", dxyz[0], 1, 8, "");
        gd.addNumericField("Ysize: pixel / voxel size in y", dxyz[1], 1, 8, "");
        gd.addNumericField("Zsize: pixel / voxel size in z", dxyz[2], 1, 8, "");
        gd.addNumericField("Max. # of complete iterations", niter, 0, 8, "");
        gd.addNumericField("Time step", dt, 1, 8, "");
        gd.addMessage("Tschumperle - Deriche:");
        gd.addNumericField("Smoothing number per iteration", nsmooth, 0, 8, "");
        gd.addNumericField("A1 diffusion limiter", a1, 1, 8, "");
        gd.addNumericField("A2 diffusion limiter", a2, 1, 8, "");
        gd.addNumericField("A3 diffusion limiter", a3, 1, 8, "");
        gd.addNumericField("Edge threshold", edgeheight, 1, 8, "");
        gd.addCheckbox("Non-maxima suppression?", nonmaxsup);
        gd.addCheckbox("Calculate gradients by using Canny filter?", doCanny);
        gd.addMessage("Perona - Malik:");
        gd.addNumericField("Scaling factor", kapa, 1, 8, "");
        gd.addNumericField("Nordstrom convergation-constant", nord, 1, 8, "");
        gd.addChoice("Pixel neighborhood", neigh, neigh[neighIndex]);
        gd.addCheckbox("Normalize?", norm);
        gd.addMessage("General:");
        gd.addCheckbox("Constrain in case of overflow?", doConstr);
        // The stack checkbox and the mode choice exist only for stacks, which is why
        // dialogItemChanged reads them conditionally.
        if (stackSize > 1) {
        	gd.addCheckbox("Entire stack processing?", processStack);
        	gd.addChoice("Mode of anisotropic diffusion filtering", mode, mode[modeIndex]);
        }

        // Attaches a help button that shows hlpText.
        hlp = new xImageJhelp(gd, hlpText);
    	hlp.createHelpButton();

        // Every field change calls dialogItemChanged, which is where the settings are actually
        // read.
        gd.addDialogListener(this);
        gd.showDialog();
        if (gd.wasCanceled()) return false;
        else if (gd.invalidNumber()) {
            IJ.error("Error", "Invalid input number");
            return false;
        }
        // Registering the class keeps it loaded, so the static settings persist between runs.
        IJ.register(this.getClass());
        return true;
    }

    /**
     * A one-shot thread that sets which dialog controls are usable for the current method and
     * mode. It also moves the neighbourhood choice to the matching 2D or 3D option. The values it
     * receives are copies taken when it is created.
     */
    private static class EnableDisableThread extends Thread {

    	private int stackSize = 0;
    	private int modeIndex = 0;
    	private boolean processStack = false;
    	private GenericDialog gd;
    	private final xAnisotropic_Diffusion owner;

	   public EnableDisableThread(xAnisotropic_Diffusion owner,
			                      int stackSize_in, int modeIndex_in,
			                      boolean processStack_in,
			                      GenericDialog gd_in) {
		   this.owner = owner;
		   stackSize = stackSize_in;
		   modeIndex = modeIndex_in;
		   processStack = processStack_in;
		   gd = gd_in;

       }

	   @Override
	   public void run() {

		   // Uses the choice indices from showDialog: 0 method, 1 neighbourhood, 2 mode.
		   Vector   choices = gd.getChoices();

		   // The mode choice exists only when the image has more than one slice.
		   if (stackSize > 1) {
			   if (processStack) {
				   ((Choice)choices.elementAt(2)).setEnabled(true);
			   } else {
				   // Resets only this thread's copy. The static mode is updated by the next
				   // listener call, after the choice shows slice-wise.
				   modeIndex = 0;
				   // The selection is not changed while a macro is running.
				   if (!IJ.macroRunning()) {
				   ((Choice)choices.elementAt(2)).select(0);
				   }
				   ((Choice)choices.elementAt(2)).setEnabled(false);
			   }
		   }

		   // In volumetric mode, an even index (2D option) moves to the next odd one, so "8"
		   // becomes "26". In slice-wise mode, an odd index moves back, so "6" becomes "4".
		   int aniDiffIndex = ((Choice)choices.elementAt(1)).getSelectedIndex();
		   if (modeIndex > 0) {
			   if (aniDiffIndex%2==0) {
				   ((Choice)choices.elementAt(1)).select(aniDiffIndex+1);
			   }
		   } else {
			   if (aniDiffIndex%2>0) {
				   ((Choice)choices.elementAt(1)).select(aniDiffIndex-1);
			   }
		   }

		   Vector numberFlds = gd.getNumericFields();
		   Vector checkboxes = gd.getCheckboxes();
		   // Method index 0 is Tschumperle-Deriche.
		   if (((Choice)choices.elementAt(0)).getSelectedIndex() == 0) { //Tschumperle

//Enable:
			   for (int i=5; i<=7; i++) {
				   // Fields 5 to 7 are the smoothing number, A1 and A2.
				   if (!((TextField)numberFlds.elementAt(i)).isEnabled()) {
				       ((TextField)numberFlds.elementAt(i)).setEnabled(true);
				   }
			   }

			   // A3 (field 8) is usable only for a stack in volumetric mode.
			   if (stackSize != 1 && modeIndex == 1) {
				   if (!((TextField)numberFlds.elementAt(8)).isEnabled()) {
				       ((TextField)numberFlds.elementAt(8)).setEnabled(true);
				   }
			   } else {
				   if (((TextField)numberFlds.elementAt(8)).isEnabled()) {
				       ((TextField)numberFlds.elementAt(8)).setEnabled(false);
				   }
			   }

			   // Field 9 is the edge threshold.
			   if (!((TextField)numberFlds.elementAt(9)).isEnabled()) {
			       ((TextField)numberFlds.elementAt(9)).setEnabled(true);
			   }

			   for (int i=0; i<=1; i++) {
				   // Checkboxes 0 and 1 are non-maxima suppression and Canny.
				   if (!((Checkbox)checkboxes.elementAt(i)).isEnabled()) {
				       ((Checkbox)checkboxes.elementAt(i)).setEnabled(true);
				   }
			   }

//Disable:
			   for (int i=10; i<=11; i++) {
				   // Fields 10 and 11 are the Perona-only scaling factor and Nordstrom constant.
				   if (((TextField)numberFlds.elementAt(i)).isEnabled()) {
				       ((TextField)numberFlds.elementAt(i)).setEnabled(false);
				   }
			   }

			   // The neighbourhood choice is used only by Perona.
			   if (((Choice)choices.elementAt(1)).isEnabled()) {
				   ((Choice)choices.elementAt(1)).setEnabled(false);
			   }

			   // Checkbox 2 is Normalize.
			   if (((Checkbox)checkboxes.elementAt(2)).isEnabled()) {
				   ((Checkbox)checkboxes.elementAt(2)).setEnabled(false);
			   }

		   } else { //Perona

//Enable:
			   for (int i=10; i<=11; i++) {
				   // The Perona branch mirrors the Tschumperle one: its own controls are enabled
				   // and all Tschumperle ones are disabled.
				   if (!((TextField)numberFlds.elementAt(i)).isEnabled()) {
				       ((TextField)numberFlds.elementAt(i)).setEnabled(true);
				   }
			   }

			   if (!((Choice)choices.elementAt(1)).isEnabled()) {
				   ((Choice)choices.elementAt(1)).setEnabled(true);
			   }

			   if (!((Checkbox)checkboxes.elementAt(2)).isEnabled()) {
				   ((Checkbox)checkboxes.elementAt(2)).setEnabled(true);
			   }


//Disable:
			   for (int i=5; i<=9; i++) {
				   // Disables fields 5 to 9, from the smoothing number through the edge threshold,
				   // including A3.
				   if (((TextField)numberFlds.elementAt(i)).isEnabled()) {
				       ((TextField)numberFlds.elementAt(i)).setEnabled(false);
				   }
			   }

			   for (int i=0; i<=1; i++) {
				   if (((Checkbox)checkboxes.elementAt(i)).isEnabled()) {
				       ((Checkbox)checkboxes.elementAt(i)).setEnabled(false);
				   }
			   }
		   }

       }
    }

    /**
     * Applies the same enable rules as EnableDisableThread, but to control vectors supplied by the
     * caller rather than taken from a dialog. When the stack is not processed it always resets the
     * mode choice, even during a macro, and it leaves the neighbourhood selection unchanged.
     */
    private static class SetEnableDisableThread extends Thread {

    	private int stackSize = 0;
    	private int modeIndex = 0;
    	private boolean processStack = false;
    	private Vector choices;
    	private Vector numberFlds;
    	private Vector checkboxes;
    	private final xAnisotropic_Diffusion owner;

	   public SetEnableDisableThread(xAnisotropic_Diffusion owner,
			                      int stackSize_in, int modeIndex_in,
			                      boolean processStack_in,
			                      Vector   choices_in,
			                      Vector   numberFlds_in,
			                      Vector   checkboxes_in) {
		   this.owner = owner;
		   stackSize = stackSize_in;
		   modeIndex = modeIndex_in;
		   processStack = processStack_in;
		   choices      = choices_in;
		   numberFlds   = numberFlds_in;
		   checkboxes   = checkboxes_in;
       }

	   @Override
	   public void run() {

		   if (stackSize > 1) {
		   if (processStack) {
			   ((Choice)choices.elementAt(2)).setEnabled(true);
		   } else {
			   // Only the local copy is reset, which disables A3 in the check below.
			   modeIndex = 0;
			   ((Choice)choices.elementAt(2)).select(modeIndex);
			   ((Choice)choices.elementAt(2)).setEnabled(false);
		   }
		   }

		   if (((Choice)choices.elementAt(0)).getSelectedIndex() == 0) { //Tschumperle

//Enable:
			   for (int i=5; i<=7; i++) {
				   if (!((TextField)numberFlds.elementAt(i)).isEnabled()) {
				       ((TextField)numberFlds.elementAt(i)).setEnabled(true);
				   }
			   }

			   // The same A3 rule as in EnableDisableThread.
			   if (stackSize != 1 && modeIndex == 1) {
				   if (!((TextField)numberFlds.elementAt(8)).isEnabled()) {
				       ((TextField)numberFlds.elementAt(8)).setEnabled(true);
				   }
			   } else {
				   if (((TextField)numberFlds.elementAt(8)).isEnabled()) {
				       ((TextField)numberFlds.elementAt(8)).setEnabled(false);
				   }
			   }

			   if (!((TextField)numberFlds.elementAt(9)).isEnabled()) {
			       ((TextField)numberFlds.elementAt(9)).setEnabled(true);
			   }

			   for (int i=0; i<=1; i++) {
				   if (!((Checkbox)checkboxes.elementAt(i)).isEnabled()) {
				       ((Checkbox)checkboxes.elementAt(i)).setEnabled(true);
				   }
			   }

//Disable:
			   for (int i=10; i<=11; i++) {
				   if (((TextField)numberFlds.elementAt(i)).isEnabled()) {
				       ((TextField)numberFlds.elementAt(i)).setEnabled(false);
				   }
			   }

			   if (((Choice)choices.elementAt(1)).isEnabled()) {
				   ((Choice)choices.elementAt(1)).setEnabled(false);
			   }

			   if (((Checkbox)checkboxes.elementAt(2)).isEnabled()) {
				   ((Checkbox)checkboxes.elementAt(2)).setEnabled(false);
			   }

		   } else { //Perona

//Enable:
			   for (int i=10; i<=11; i++) {
				   if (!((TextField)numberFlds.elementAt(i)).isEnabled()) {
				       ((TextField)numberFlds.elementAt(i)).setEnabled(true);
				   }
			   }

			   if (!((Choice)choices.elementAt(1)).isEnabled()) {
				   ((Choice)choices.elementAt(1)).setEnabled(true);
			   }

			   if (!((Checkbox)checkboxes.elementAt(2)).isEnabled()) {
				   ((Checkbox)checkboxes.elementAt(2)).setEnabled(true);
			   }


//Disable:
			   for (int i=5; i<=9; i++) {
				   if (((TextField)numberFlds.elementAt(i)).isEnabled()) {
				       ((TextField)numberFlds.elementAt(i)).setEnabled(false);
				   }
			   }

			   for (int i=0; i<=1; i++) {
				   if (((Checkbox)checkboxes.elementAt(i)).isEnabled()) {
				       ((Checkbox)checkboxes.elementAt(i)).setEnabled(false);
				   }
			   }
		   }

       }
    }

    /**
     * Reads every control in the order showDialog added them into the static settings. The getNext
     * calls advance through each kind in turn, so this order must match the dialog exactly. Then
     * it starts a thread to update which controls are enabled. It always returns true, so no input
     * is rejected here.
     */
    public boolean dialogItemChanged(GenericDialog gd, AWTEvent e) {
		perMalIndex  = gd.getNextChoiceIndex();
		dxyz[0] = gd.getNextNumber();
        dxyz[1] = gd.getNextNumber();
        dxyz[2] = gd.getNextNumber();
        // Truncated toward zero, so 20.7 iterations become 20.
        niter = (int) gd.getNextNumber();
        dt = (float) gd.getNextNumber();
        nsmooth = (int) gd.getNextNumber();
        a1 = gd.getNextNumber();
        a2 = gd.getNextNumber();
        a3 = gd.getNextNumber();
        edgeheight = gd.getNextNumber();
        nonmaxsup = gd.getNextBoolean();
        doCanny = gd.getNextBoolean();
        kapa = (float) gd.getNextNumber();
        nord = (float) gd.getNextNumber();
        neighIndex = gd.getNextChoiceIndex();
        norm = gd.getNextBoolean();
        doConstr = gd.getNextBoolean();
        // Read only when the dialog added these two controls, which keeps the reading order
        // aligned with them.
        if (stackSize > 1) {
        	processStack = gd.getNextBoolean();
        	modeIndex  = gd.getNextChoiceIndex();
        }


        // The thread gets the values just read and the dialog stored in this instance.
        new EnableDisableThread(this, stackSize, modeIndex, processStack, this.gd).start();
    	return true;
    }


}
