import ij.CompositeImage;
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.plugin.frame.Recorder;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.AWTEvent;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ItemEvent;
import java.awt.event.TextEvent;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.util.Vector;

import xjava.matrix.xMatrix;
import xjava.polyfit.xPolyfit2D;
import xjava.polyfit.xnPolyfit3D;
import xjava.polyfit.xnTransformFunc;
import xjava.utilities.xImageJhelp;
import xjava.utilities.xInputArgs;
import xjava.utilities.xNonBlockingGenericDialog;

/**
 * This class implements an ImageJ plugin for image transforms for 2D images and 
 * for 3D image volumes.
 * 
 * The plugin also allows correct processing for data volumes larger than 2^31 voxels 
 * (i.e. data larger than the array size limit of java). 
 * 
 */
public class xTransform_2D_3D implements PlugInFilter, DialogListener {
  
  /**
   * Array size for resampling polynomial fit.
   * Number of neighboring pixels that are being considered for the polynomial fit around each pixel.
   */
  private static int anzpnt = 3;
  
  /**
   * Polynomial degree for resampling polynomial fit.
   * Degree of the polynomial fit around each pixel.
   */
  private static int anzkoeff = 3;
  
  /**
   * Constrict to anzkoeff?
   * This parameter defines whether the degree of the polynomial is also being limited for mixed terms.
   */
  private static boolean doMaxgrad = false;
  
  /**
   * Image size string.
   * This parameter defines the resampled new image size.
   */
  private static String snmxyz = "";
  
  /**
   * Image size integer array.
   * This parameter defines the resampled new image size.
   */
  private static int[] nmxyz = null;
  
  /**
   * Image center string.
   * For some operations (e.g. rotation, scaling, cartesian to cylindrical or spherical coordinates), 
   * the location of the origin is required.
   */
  private static String scentrum = "";
  
  /**
   * Image center double array.
   * For some operations (e.g. rotation, scaling, cartesian to cylindrical or spherical coordinates), 
   * the location of the origin is required.
   */
  private static double[] centrum = null;
  
  /**
   * Transformation type.
   * Transformation type for this operation.
   */
  private static String[] type = {"Translation / rotation / scaling / center",
  "Matrix multiplication",
  "Cartesian to cylindrical coordinates",
  "Cartesian to spherical coordinates"};
  
  /**
   * Transformation index.
   * Transformation index for this operation.
   */
  private static int typeIndex = 0;
  
  /**
   * Inverse transform flag.
   * If true, the inverse transform is performed instead of the forward transform.
   */
  private static boolean doInverse = false;
  
  /**
   * Operations description string.
   * Operations description string; a collection of translation, rotation and/or scaling operations.
   */
  private static String sopsTrans;
  
  /**
   * Operations description matrix.
   * Operations description matrix for transform of the image.
   */
  private static xMatrix opsTrans = null;
  
  /**
   * 4x4 matrix operations string.
   * Current matrix operations string.
   */
  private static String smatrixOps;
  
  /**
   * Stack enabling.
   * If stack of image is being provided as input, processing can be extended to entire stack.
   */
  private static boolean processStack = false;

  /**
   * Stack processing mode string.
   * List of strings for enhanced processing modes.
   */
  private static String[] mode = {"Slice-wise", "Volumetric"};

  /**
   * Stack processing current mode index.
   * If stack of image is being provided as input, operate either in slice-wise or in volumetric mode.
   */
  private static int modeIndex = 0;
  
  /**
   * Generic dialog of this plugin.
   */
  private GenericDialog gd;
  
  /**
   * The stack size is defined by the number of slices.
   */
  private int stackSize = 1;
  
  /**
   * Integer for counting the slices that are being processed within a stack.
   */
  private int stackID = 0;
  
  /**
   * ImagePlus object of this plugin.
   */
  private ImagePlus ima = null;
  
  /**
   * Image given to setup; imageInput takes it as ima.
   */
  private ImagePlus setupImage = null;
  
  /**
   * ImageStack object in the input of this plugin.
   */
  private ImageStack stack = null;
  
  /**
   * ImageStack object in the output of this plugin.
   */
  private ImageStack nstack = null;
  
  /**
   * Image volume size array.
   * Number of voxels in x, y and z directions.
   */
  private int[] mxyz = null;
  
  /**
   * Working image array.
   * Double array holding the image to be processed by this plugin.
   */
  private double[][] data = (double[][])null;
  
  /**
   * Working image array.
   * Integer array holding the RGB colored image to be processed by this plugin.
   */
  private int[][] idata = (int[][])null;
  
  /**
   * This variable holds the image title for output.
   */
  private String imageTitle = null;
  
  /**
   * xImageJhelp object -- ImageJ plugin help dialog with button at upper right corner.
   */
  private xImageJhelp hlp = null;


  /**
   * Help text to be shown in the help dialog.
   * This help string is shown to the user upon pushing the help 
   * button at the upper right corner of the dialog.
   */
  private String hlpText = 
            "This program provides image transforms for 2D images and for 3D " +
            "image \nvolumes.  \n\n" + 
            "The plugin also allows correct processing for data volumes larger \n" +
            "than 2^31 voxels (i.e. data larger than the array size limit of java).  \n\n" +
            
            "The following arguments are available:\n" + 
            
            " 1 - Array size for resampling polynom fit: " +
                      "size of array that is being \n     considered for the " +
                      "polynomial fit around each pixel.\n" + 
                      
            " 2 - Polynom degree for resampling polynomial fit: " +
                      "degree for polynomial \n     fit around each pixel.\n" + 
                      
            " 3 - Constrict polynom degree to 'anzkoeffT' for " +
                      "resampling polynomial \n     fit? constrict " +
                      "polynomial degree also at mixed polynom terms to \n     " +
                      "the number given in option 2.\n" + 
                      
            " 4 - Resample new image to this pixel size: " +
                      "the newly created \n     transformed image is being " +
                      "resampled to this pixel size \n     (provide comma-separated " +
                      "numbers).\n" + 
                      
            " 5 - Center coordinates: " +
                      "for some operations (e.g. rotation, scaling, \n     cartesian to " +
                      "cylindrical or spherical coordinates), the location \n     of the origin " +
                      "is required (provide comma-separated coordinate \n     numbers).\n" + 
                      
            " 6 - Type of transformation: " +
                      "select between translation, rotation \n     and scaling; " +
                      "matrix multiplication (4x4); cartesian to \n     cylindrical coordinates, " +
                      "cartesian to spherical coordinates.\n" + 
                      
            " 7 - Inverse transform? " +
                      "perform inverse instead of forward transform.\n" +
                      
            " 8 - Operations string containing translation ('t'), rotation ('r') \n     and / or " +
                      "scaling ('s') operation(s), or center point " +
                      "definition \n     ('p', relative to the center defined by " +
                      "the parameter 'Center \n     coordinates'): " +
                      "Each operation is followed by its comma separated \n     " +
                      "translation, rotation, scaling or center values.  \n" +
                      "     Thus, an operation\n\n" +
                      
                      "     \"" + "t10,-20r30" + "\"\n\n" +
                      
                      "     defines a translation by (10, -20) followed by a rotation by 30 \n     in degrees " +
                      "in 2D around the original center point.  \n" +
                      "     An operation\n\n" +
                      
                      "     \"" + "p48,40,16s0.5,0.8,1r0,0,20" + "\"\n\n" +
                      
                      "     is applied to a volume, it first sets the center point to \n     (48,40,16), then scales " +
                      "by sx=0.5, sy=0.8, sz=1 and then \n     rotates around the z-axis by 20 degrees.  \n" +
                      "     An operation\n\n" +
                      
                      "     \"" + "s0.5,0.8,1.5p0,0,0r-10,20,30t11,-22,33" + "\"\n\n" +
                      
                      "     defines a scaling by (0.5, 0.8, 1.5) followed by a rotation by \n     (-10, 20, 30)" +
                      " in degrees around (0, 0, 0), followd by a \n     translation by (11, -22, 33) in 3D.\n" +
                      
            " 9 - Transform operations: " +
                      ".\n" +
                      
            "10 - Matrix operation (4x4):: " +
                      "homogeneous matrix holding the \n     transformation.\n" +
                      
            "11 - Entire stack processing? " +
                      "process entire image stack either in \n     slice-wise mode or volumetrically.\n" +
                      
            "12 - Processing mode: " +
                      "if stack of image is being provided as input, \n     operate " +
                      "either in slice-wise mode or volumetrically.\n";

  
  /**
   * Set up the ImageJ plugin to perform 2D and 3D transform operations.
   * 
   * @param arg String containing arbitrary parameters.
   * @param imp Current ImageJ image.
   * @return 4096 if there is no image or the dialog was canceled, otherwise the processing flags.
   */
  public int setup(String arg, ImagePlus imp) {
    if (imp == null) {
      IJ.noImage();
      return 4096;
    }
    
    // Determine image size.
    nmxyz = new int[] {
      imp.getWidth(), imp.getHeight(), imp.getStackSize()
    };
    // The size string is rebuilt on every setup call, so the dialog always starts from the current
    // image size, even though nmxyz is static.
    snmxyz = "" + nmxyz[0] + ", " + nmxyz[1] + ", " + nmxyz[2];
    
    // Construct center of image.
    centrum = new double[] {
      (double)nmxyz[0]/2.0, (double)nmxyz[1]/2.0, (double)nmxyz[2]/2.0
    };
    // The center string is only filled when empty, so a center typed in an earlier run survives as
    // long as the static field lives; the numeric centrum array is still reset to the image middle
    // here.
    if( (scentrum == null) || (scentrum.length() <= 0) ) 
      scentrum = "" + centrum[0] + ", " + centrum[1] + ", " + centrum[2];
    
    // Get image title.
    imageTitle = imp.getTitle();
    // stackSize decides whether the stack checkbox and mode choice exist in the dialog;
    // dialogItemChanged and the enable thread read their fields only when it is above 1.
    stackSize = imp.getStackSize();
    setupImage = imp;
    
    // Show the parameter dialog.
    if( !showDialog() )
      return 4096;

    // 384 is DOES_STACKS (32) plus NO_CHANGES (128) plus... in ImageJ terms 128 + 256, i.e.
    // NO_CHANGES | NO_UNDO; the original image is left untouched and results go to new windows.
    int doFlags = 384;
    if (processStack) 
	    return doFlags + 31 + 32;

	  return doFlags + 31;
  }

   
  /**
   * Run the ImageJplugin to perform 2D and 3D transform operations.
   * 
   * @param processor image processor object holding the image slice to be processed.
   */
  public void run(ImageProcessor processor) {
    // Progress bar notifiaction.
    IJ.showProgress(0, 100);
    // The status shows modeIndex+1, not the slice counter, so it reads 1 or 2 regardless of which
    // slice is fetched.
    IJ.showStatus("Image transform, get slice No. " + (modeIndex+1));
    
    // Get image pixel information.
    Object[] dataAndDim = imageInput(processor);
    // A null here means the slice size differs from the size recorded on the first call; the slice
    // is skipped without output.
    if ( dataAndDim == null )
      return;
    
    // Image pixel data.
    Object data = dataAndDim[0];
    if( data == null )
      return;
    
    // Image dimension information.
    int width  = ((int[])dataAndDim[1])[0];
    int height = ((int[])dataAndDim[1])[1];
    int depth  = ((int[])dataAndDim[1])[2];
    int channels    = ((int[])dataAndDim[1])[3];
    int imageType   = ((int[])dataAndDim[1])[4];
    int bitDepth    = ((int[])dataAndDim[1])[5];
    int anzChannels = ((int[])dataAndDim[1])[6];
    
    // Perform the image transform.
    Object result = null;
    // Slice-wise work runs once per slice; volumetric work only runs on the call that delivers the
    // last slice, after imageInput has gathered every slice into the shared working array.
    if((depth <= 1) || (modeIndex == 0) ) {
      
      IJ.showStatus("Perform 2D image transform...");
      // Depth is forced to 1 so transform takes its 2D branches even when a stack is processed
      // slice by slice.
      result = transform(width, height, 1, imageType, bitDepth, anzChannels, data);
      if (result == null)
        return;
      
      imageOutput(nmxyz[0], nmxyz[1], 1, channels, imageType, result, processor);
      // Integer division: stackID/depth is 0 until the last slice, where it becomes 1, so the bar
      // barely moves in slice-wise mode.
      IJ.showProgress((int)(stackID/depth), 100); 
    } else if(stackID == depth) {
      
      IJ.showProgress(50, 100);
      IJ.showStatus("Perform 3D image transform...");
      result = transform(width, height, depth, imageType, bitDepth, anzChannels, data);
      if (result == null)
        return;
      
      // The output size comes from nmxyz, not the input, because resampling may have changed
      // width, height and depth.
      imageOutput(nmxyz[0], nmxyz[1], nmxyz[2], channels, imageType, result, processor);
      IJ.showProgress(100, 100);
    }
  }
  

  /**
   * Function for performing the actual transform.
   * 
   * @param width     Image dimension in x.
   * @param height    Image dimension in y.
   * @param depth     Image dimension in z.
   * @param imageType Type of image: 0 = byte, 1 = short, 2 = float, 3 = 8-bit color, 4 = RGB color.
   * @param bitDepth  Number of bits in the image.
   * @param channels  Number of color channels in the image.
   * @param data      Image data array: a double array of dimension nz containing nx times ny pixels (channels == 0);  
   *                                    each entry provides the number of a color channel for nz x (nx times ny) pixels (otherwise).
   * @return result   New image data array: a data array of dimension nz containing dimension* x times dimensiony pixels (channels == 0);  
   *                                        each entry provides the number of a color channel for (dimensionx times dimensiony) pixels (otherwise).
   */
  public Object transform(int width, int height, int depth, int imageType, int bitDepth, int channels, Object data) {
    // Falls back to the untouched input if typeIndex matches no case.
    Object result = data;

    if (imageType == ImagePlus.COLOR_RGB) {
      // Handle color image.
      if(depth == 1) {
        int[] ptemp = ((int[][])data)[0];
        
        // Init transform class.
        xPolyfit2D transformSetObject = new xPolyfit2D(anzpnt, anzkoeff, doMaxgrad);
        
        switch(typeIndex) {
        case 0:
        case 1:
          // Translation / rotation / scaling / center or matrix multiplication.
          if(opsTrans != null) {
            // A 2D transform expects a 3x3 homogeneous matrix; a 4x4 matrix here means the
            // operations were built for a volume.
            if((opsTrans.getnh() > 3) || (opsTrans.getnv() > 3)) {
              IJ.error("Error", "Illegal matrix operations \"" + 
                  sopsTrans + "\" are 3D but should be 2D");
              return null;
            }
            
            // The RGB variant is called with the packed int pixels; the null argument is passed
            // through unchanged.
            ptemp = xnTransformFunc.matmulRGB(width, height, ptemp,
                opsTrans, centrum[0], centrum[1], 
                null, transformSetObject);
          }
          
          // Resampling operation requested?
          if((nmxyz[0] != width) || (nmxyz[1] != height))
            result = xnTransformFunc.resampleRGB(width, height, ptemp, 
                nmxyz[0], nmxyz[1], transformSetObject);
          else
            result = ptemp;
          
          break;
        // Cylindrical and spherical both reduce to a polar mapping for a single 2D slice.
        case 2:
        case 3:
          if(!doInverse) {
            result = xnTransformFunc.cart2polRGB(width, height, 
                nmxyz[0], nmxyz[1], centrum[0], centrum[1], 
                ptemp, null, transformSetObject);
          } else {
            result = xnTransformFunc.pol2cartRGB(width, height, nmxyz[0], nmxyz[1], 
                centrum[0], centrum[1], ptemp, null, transformSetObject);
          }
          
          break;
        }
      } else {
        // handle color stack.
        
        // TODO: adapt xnTransformation so that transform of 3D color volumes is supported.
        int[][] dtemp = (int[][])data;
        
        // init transform class.
        new xnPolyfit3D(anzpnt, anzkoeff, doMaxgrad);
        new xPolyfit2D(anzpnt, anzkoeff, doMaxgrad);
        // 3D RGB volumes are rejected; the fit objects above are created but not used.
        IJ.showMessage("Operation Error", "Plugin does not yet support transform of 3D color volumes\n");
        
        return null;
      }
    } else {
      // handle other image types.
      
	    if (depth == 1) {
		    // Handle 2D image slice for all other image types.
        double[] dtemp = ((double[][])data)[0];
        
        // Init transform class.
        xPolyfit2D transformSetObject = new xPolyfit2D(anzpnt, anzkoeff, doMaxgrad);
        
        switch(typeIndex) {
        case 0:
	      case 1:
	        // Translation / rotation / scaling / center or matrix multiplication.
	        if(opsTrans != null) {
	          if((opsTrans.getnh() > 3) || (opsTrans.getnv() > 3)) {
	            IJ.error("Error", "Illegal matrix operations \"" + 
	                sopsTrans + "\" are 3D but should be 2D");
	            return null;
	          }
            
	          dtemp = xnTransformFunc.matmul(width, height, dtemp, 
	                opsTrans, centrum[0], centrum[1], 
	                null, transformSetObject);
	        }
	        
	        // Resampling operation requested?
	        if((nmxyz[0] != width) || (nmxyz[1] != height))
	          result = xnTransformFunc.resample(width, height, dtemp, 
	                  nmxyz[0], nmxyz[1], transformSetObject);
	        else
	          result = dtemp;  
	        break;
        case 2:
        case 3:
          // Cartesian to cylindrical or cartesian to spherical coordinates.
          if(!doInverse)
            result = xnTransformFunc.cart2pol(width, height, nmxyz[0], nmxyz[1], 
              centrum[0], centrum[1], dtemp, 
              null, transformSetObject);
          else
            result = xnTransformFunc.pol2cart(width, height, nmxyz[0], nmxyz[1], 
              centrum[0], centrum[1], dtemp, 
              null, transformSetObject);
          
          break;
        }
	    } else {
		    // Handle 3D image stack for all other image types.
        double[][] dtemp = (double[][])data;
          
        // init transform classes (3D for volumes, 2D for slice-wise cylindrical transforms).
        xnPolyfit3D transformSetObject = new xnPolyfit3D(anzpnt, anzkoeff, doMaxgrad);
        xPolyfit2D transformSetObject2D = new xPolyfit2D(anzpnt, anzkoeff, doMaxgrad);
          
        switch(typeIndex) {
        case 0:
	      case 1:
	        // translation / rotation / scaling / center or matrix multiplication.
	        if(opsTrans != null) {
	          // The volumetric path needs a 4x4 homogeneous matrix; a 3x3 one was built for a
	          // single slice.
	          if((opsTrans.getnh() < 4) || (opsTrans.getnv() < 4)) {
	            IJ.error("Error", "Illegal matrix operations \"" + 
	                sopsTrans + "\" are 2D but should be 3D");
	            return null;
	          }
	          
	          dtemp = xnTransformFunc.matmul(width, height, depth, dtemp, 
	                  opsTrans, centrum[0], centrum[1], centrum[2], 
	                  null, transformSetObject);
	        }
	        
	        // Resampling operation requested?
	        if((nmxyz[0] != width) || (nmxyz[1] != height) || (nmxyz[2] != depth)) {
	          result = xnTransformFunc.resample(width, height, depth, dtemp, 
	              nmxyz[0], nmxyz[1], nmxyz[2], transformSetObject);
	        } else
	          result = dtemp;
	        break;
        // Cylindrical coordinates keep z, so the slice-plane mapping uses the 2D fit object and z
        // is resampled afterwards with the 3D one.
        case 2:
          // Cartesian to cylindrical coordinates.
          if(!doInverse) {
            // Do 2D transform, then check for resampling operation in z.
            dtemp = xnTransformFunc.cart2cyl(width, height, depth, nmxyz[0], nmxyz[1], 
              centrum[0], centrum[1], dtemp, 
              null, transformSetObject2D);
          } else {
            // Do inverse 2D transform, then check for resampling operation in z.
            dtemp = xnTransformFunc.cyl2cart(width, height, nmxyz[0], nmxyz[1], depth, 
                centrum[0], centrum[1], dtemp, 
                null, transformSetObject2D);
          }
          
          // Is resampling of the image stack requested? (The slices already have the new size.)
          if(nmxyz[2] != depth)
            result = xnTransformFunc.resample(nmxyz[0], nmxyz[1], depth, dtemp, 
                nmxyz[0], nmxyz[1], nmxyz[2], transformSetObject);
          else
            result = dtemp;
          
          break;
        // Spherical coordinates mix all three axes, so the full 3D target size and 3D center are
        // passed in one call.
        case 3:
          // Cartesian to spherical coordinates.
          if(!doInverse)
            result = xnTransformFunc.cart2spher(width, height, depth, nmxyz[0], nmxyz[1], nmxyz[2], 
                centrum[0], centrum[1], centrum[2], 
                dtemp, null, transformSetObject);
          else
            result = xnTransformFunc.spher2cart(width, height, depth, nmxyz[0], nmxyz[1], nmxyz[2], 
                centrum[0], centrum[1], centrum[2], 
                dtemp, null, transformSetObject);
          
          break;
        }
      }
	  }
    
    return result;
  }        
        
  
  /**
   * Read the current image slice into the working arrays.
   * 
   * @param processor image processor object holding the image slice to be processed.
   * @return Object array holding the image data and the dimension information, or null if the image size does not agree.
   */
  public Object[] imageInput(ImageProcessor processor) {
    // The image is the one given to setup, even if another window became active while the dialog
    // was open.
    if(ima == null) {
      ima = setupImage;
      // The stack reference is taken once and reused for every later slice, so slices are read in
      // order by the counter below.
      if(processStack) {
        if(stack == null) {
          stack = ima.getStack();
        }
      }
    }
    // stackID counts calls, starting at 1 for the first slice; it selects the slice to read and is
    // never reset within one instance.
    stackID++;
    
    // Determine image properties.
    ImageProcessor in = null;
    if(processStack) {
      in = stack.getProcessor(stackID);
    } else {
      in = ima.getProcessor();
    }
    
    // Working on a copy keeps the source processor unchanged while its pixels are converted.
    ImageProcessor copy = in.crop();  // crop makes a fresh copy
    int width  = copy.getWidth();
    int height = copy.getHeight();
    int pixLen = width*height;  
    int imageType  = ima.getType();
    // For a stack this is the number of planes (all channels, slices and frames, as run is called
    // once per plane), not colour channels; it becomes the depth in stack mode.
    int channels   = ima.getStackSize();
    int colorChannels = ima.getProcessor().getNChannels();
    int depth      = 1;
    if(processStack) depth = channels;
    // The first call records the size; every later slice must match it or is rejected below.
    if (mxyz == null)
    	mxyz = new int[3];
    if (mxyz[0] == 0)
      mxyz[0] = width;
    if (mxyz[1] == 0)
      mxyz[1] = height;
    if (mxyz[2] == 0)
      mxyz[2] = depth;

    if ( (mxyz[0] != width) || (mxyz[1] != height) || (mxyz[2] != depth) ) {
      // Error in case image size does not agree.
      IJ.error("Error", "Image size " +
          width + " x " + height + " x " + depth + " does not agree with " +
          mxyz[0] + " x " + mxyz[1] + " x " + mxyz[2]);
      return null;
    }
    
    // Check whether the procssing mode is volumetric or slice-wise.
    int id = stackID-1;
    // Volumetric mode allocates the full depth array only on the first slice, then each slice
    // fills row stackID-1; otherwise a fresh one-slice array is used and the index is forced to 0.
    if(!(depth <= 1 || (modeIndex == 0))) {   
      // In case of volumetric processing, initialize the image.
      if (stackID == 1) 
        if(imageType != 4) 
          data = new double[depth][pixLen];
        else
          idata = new int[depth][pixLen];
    } else {
      if(imageType != 4) 
        data = new double[1][pixLen];
      else 
        idata = new int[1][pixLen];
        
      id = 0;
    }

    // Copy image data to working array.
    int bitDepth = 0;
    int[] ptemp = null;
    byte[] pixelsi;
    short[] pixelss;
    float[] pixelsf;

    switch (imageType) {
    case ImagePlus.GRAY8:
    case ImagePlus.COLOR_256:
      bitDepth = 8;
      pixelsi = (byte[])copy.getPixelsCopy();
      for(int i=0; i<pixLen; i++) {
        // Java bytes are signed; negative values are shifted up by 256 so 8-bit pixels map to
        // 0..255, e.g. byte -1 becomes 255.
        if (pixelsi[i] >= 0)
          data[id][i] = pixelsi[i];
        else
          data[id][i] = 256 + pixelsi[i];  
      }	 
      break;
    case ImagePlus.GRAY16:
      bitDepth = 16;
      pixelss = (short[])copy.getPixelsCopy();
      for(int i=0; i<pixLen; i++) {
        data[id][i] = pixelss[i];
        // Same unsigned correction for 16-bit pixels, e.g. short -1 becomes 65535.
        if (pixelss[i]<0)
          data[id][i] = 65536+pixelss[i];  
      }	 
      break;
    case ImagePlus.GRAY32:
      bitDepth = 32;
      pixelsf = (float[])copy.getPixelsCopy();
      for(int i=0; i<pixLen; i++)
        data[id][i] = pixelsf[i];
      break;
    case ImagePlus.COLOR_RGB:
      // bitDepth is 8 per colour component for packed RGB.
      bitDepth = 8;
      ptemp = (int[])copy.getPixelsCopy();
      for(int i=0; i<pixLen; i++)
        idata[id][i] = ptemp[i];
      break;
    }
    
    int[] psize = new int[] {
        width, height, depth, channels, imageType, bitDepth, colorChannels
    };
    if(imageType == ImagePlus.COLOR_RGB) {
      return new Object[] {
          idata, psize
      };
    } 
    return new Object[] {
        data, psize
    };
  }
  
  
  /**
   * Put result back into image.
   * 
   * @param width     Image dimension in x.
   * @param height    Image dimension in y.
   * @param depth     Image dimension in z.
   * @param channels  Number of planes of the input stack; in slice-wise mode the output stack is shown after this slice.
   * @param imageType Type of image: 0 = byte, 1 = short, 2 = float, 3 = 8-bit color, 4 = RGB color.
   * @param data      Image data array: a double array of dimension nz containing nx times ny pixels (channels == 0);  
   *                                    each entry provides the number of a color channel for nz x (nx times ny) pixels (otherwise).
   * @param processor image processor object holding the image slice to be processed.
   */
  public void imageOutput(int width, int height, int depth, int channels,
        int imageType, Object data, ImageProcessor processor) {
    double[][] dtemp = (double[][])null;
    int[][]    ptemp = (int[][])null;
    if (imageType == ImagePlus.COLOR_RGB) { 
      if(depth == 1)
        ptemp =  new int[][] {
          (int[])data
        };
      else
        ptemp = (int[][])data;
    } else {
      if(depth == 1)
        dtemp =  new double[][] {
          (double[])data
        };
      else
        dtemp = (double[][])data;
    }
    
    // Copy transformed image back to the current image.
    int ia = 0;
    for(int iz=1; iz<=depth; iz++) {
      // In slice-wise mode the single output slice takes the current slice number; in volumetric
      // mode the loop index numbers the output slices 1..depth.
      int IDvar = stackID;
      if(depth > 1) IDvar = iz;
      
      int pixLen = width*height;  
      
      ImageProcessor trf = null;
      ColorModel cmodel = null;
      byte[] bpixels = null;
      short[] spixels = null;
      float[] fpixels = null;
  
      switch (imageType) {
      case ImagePlus.GRAY8:
        bpixels = new byte[pixLen];
        for(int i=0; i<pixLen; i++) {
          double dpix = dtemp[ia][i];
          // Values are rounded and clamped to 0..255 first; the subtraction then maps 128..255
          // into the signed byte range, e.g. 200 becomes -56, whose byte bits read back as 200.
          dpix = Math.round( dpix );
          if (dpix < 0)
            dpix = 0;
          else if(dpix > 255)
            dpix = 255;
          if (dpix >= 128) {
            dpix -= 256;
          }
          bpixels[i] = (byte)dpix;
        }
        cmodel = makeDefaultColorModel();
        trf = new ByteProcessor(width, height, bpixels, cmodel);
        trf.setPixels(bpixels);
        break;
      case ImagePlus.COLOR_256:
        bpixels = new byte[pixLen];
        for(int i=0; i<pixLen; i++) {
          double dpix = dtemp[ia][i];
          dpix = Math.round( dpix );
          if (dpix < 0)
            dpix = 0;
          else if(dpix > 255)
            dpix = 255;
          if (dpix >= 128) {
            dpix -= 256;
          }
          bpixels[i] = (byte)dpix;
        }
        cmodel = makeDefaultColorModel();
        trf = new ByteProcessor(width, height, bpixels, cmodel);
        trf.setPixels(bpixels);
        break;
      case ImagePlus.GRAY16:
        spixels = new short[pixLen];
        for(int i=0; i<pixLen; i++) {
          double dpix = dtemp[ia][i];
          dpix = Math.round( dpix );
          if (dpix < 0)
            dpix = 0;
          else if (dpix > 65535) 
            dpix = 65535;
          // Same signed mapping for 16 bits, e.g. 40000 becomes -25536, which stores as unsigned
          // 40000.
          if (dpix >= 32768) {
            dpix -= 65536;
          }
          spixels[i] = (short)dpix;
        }
        
        cmodel = makeDefaultColorModel();
        trf = new ShortProcessor(width, height, spixels, cmodel);
        trf.setPixels(spixels);
        break;
      case ImagePlus.GRAY32:
        fpixels = new float[pixLen];
        for(int i=0; i<pixLen; i++)
          fpixels[i] = (float)dtemp[ia][i];
        
        cmodel = makeDefaultColorModel();
        trf = new FloatProcessor(width, height, fpixels, cmodel);
        trf.setPixels(fpixels);
        break;
      case ImagePlus.COLOR_RGB:
        trf = new ColorProcessor(width, height, ptemp[ia]);
        trf.setPixels(ptemp[ia]);
        break;
      }
      
      ia++;
      
      // Create the output image with new title.
      String title = checkForImageName("Transformed");
      if(processStack) {
        if(IDvar == 1) {
          // A new output stack is started whenever the first slice arrives, discarding any stack
          // from a previous pass.
          nstack = new ImageStack(width, height, processor.getColorModel());
        }
        // Slices within the input depth reuse the input labels; extra slices from resampling to a
        // larger depth derive their labels from the last input label (none if it has none).
        if(IDvar <= stack.getSize())
          nstack.addSlice(stack.getSliceLabel(IDvar), trf);
        else {
          String label = stack.getSliceLabel(stack.getSize());
          int startIndex = -1, endIndex = -1;
          // Finds the first run of digits in the label; the scan stops once the run ends.
          for (int i=0; label!=null && i<label.length() && (startIndex<0 || endIndex<0); i++) {
            if (Character.isDigit(label.charAt(i))) {
              if (startIndex<0) startIndex = i;
            } else if (startIndex>=0 && endIndex<0)
              endIndex = i;
          }
          // Only a digit run followed by another character is renumbered: e.g. label "z5.tif" with
          // 10 input slices gives "z7.tif" for slice 12. A label ending in digits keeps its text
          // unchanged.
          if (startIndex>=0 && endIndex>=0) {
            int num = Integer.parseInt(label.substring(startIndex, endIndex));
            label = label.substring(0,startIndex) + (IDvar-stack.getSize()+num) + label.substring(endIndex);
          }
          nstack.addSlice(label, trf);
        }
        // The stack is shown once its last slice is added: the output depth in volumetric mode
        // (which resampling may have changed), the input plane count in slice-wise mode.
        if(IDvar == (depth > 1 ? depth : channels)) {
          ImagePlus imp = ima.createImagePlus();
          imp.setStack(title, nstack);
          int[] dim = ima.getDimensions();
          imp.setDimensions(dim[2], dim[3], dim[4]);
          if(ima.isHyperStack())
            imp.setOpenAsHyperStack(true);
          if(ima.isComposite())
            imp = new CompositeImage(imp, ((CompositeImage)ima).getMode());
          imp.show();
        }
      } else {
        // Without stack processing every call opens its own single-image window.
        ImagePlus imap = new ImagePlus(title, trf);
        imap.show();
      }
    }  
  }
  
  
  /**
   * Check for existing image windows with a specific name prefix and 
   * construct new image name accordingly.
   * 
   * @param basename Prefix string for image output.
   * @return A new window title for the image.
   */
  private static String checkForImageName(String basename) {
    // Matching is case-insensitive and the returned title is lower case.
    String newname = basename.toLowerCase();
    
    // Get all current ImageJ image windows.
    int[] wList = WindowManager.getIDList();
    
    // Check for all windows whether their prefix agrees with basename.
    int NpostFix = 0;
    for (int i=0; i<wList.length; i++) {
      ImagePlus imp = WindowManager.getImage(wList[i]);
      String tempName = imp.getTitle().toLowerCase();
      // Only titles that start with the base name count; every match raises the suffix by one on
      // top of the largest numeric suffix seen, e.g. "transformed" and "transformed 2" give
      // "transformed 4".
      if ( tempName.indexOf(newname) == 0) {
        // Names agree; check for following postfix.
        String postFix = tempName.substring(newname.length());
        if(postFix.length() > 0) {
          try {
            // A non-numeric remainder, e.g. "transformed copy", still counts through the increment
            // below.
            int numFix = (new Integer(postFix)).intValue();
            NpostFix = numFix > NpostFix ? numFix : NpostFix;
          } catch ( Exception e ) {
            // Nothing by intention, since this exception indicates a non-numerical postfix.
          }
        }
        NpostFix++;
      }
    }
    
    // With no matching window the plain base name is used without a number.
    if (NpostFix > 0)
      // Add the highest ending number +1.
      newname = newname + " " + NpostFix;
    
    return newname;
  }

 
  /**
   * Construct default color model for new image.
   * 
   * @return The default color model for new image.
   */
  private static ColorModel makeDefaultColorModel() {
    // A linear grey ramp: index i maps to (i, i, i).
    byte[] rs = new byte[256];
    byte[] gs = new byte[256];
    byte[] bs = new byte[256];
    for (int i=0; i<256; i++) {
      rs[i]=(byte)i; gs[i]=(byte)i; bs[i]=(byte)i;
    }
    
    return new IndexColorModel(8,256,rs,gs,bs);
  }
  

  /**
   * Show the main dialog to obtain the parameters for the image transform.
   * 
   * @return False if dialog was canceled or an input number was invalid, otherwise true.
   */
  private boolean showDialog() {
    // Create new generic dialog but avoid creating a xNonBlockingGenericDialog when this plugin is being recorded.
    if ( Recorder.record || IJ.macroRunning() )
      gd = new GenericDialog("Image transform of " + imageTitle);
    else 
      gd = new xNonBlockingGenericDialog("Image transform of " + imageTitle);
    
    // Show polynomial fit parameters.
    gd.addNumericField("Array size for resampling polynom fit", anzpnt, 0, 4, "");
    gd.addNumericField("Polynom degree for resampling polynomial fit", anzkoeff, 0, 4, "");
    gd.addCheckbox("Constrict polynom degree to 'anzkoeffT' for resampling polynomial fit?", doMaxgrad);
    
    // Show resampling parameters.
    gd.addStringField("Resample new image to this pixel size", 
        snmxyz, 64);
    
    // Show transformation center parameters.
    gd.addStringField("Center coordinates", 
    					scentrum, 64);
    
    // The first string field is the size and the second the center; later code relies on that
    // field order.
    Vector dim = gd.getStringFields();
    if( (((TextField)dim.elementAt(0)).getText() == null) || 
    		(((TextField)dim.elementAt(0)).getText().trim().length() == 0) ) {
      // Only the x and y values are shown unless the whole stack is processed.
      if(processStack)
        ((TextField)dim.elementAt(0)).setText("" + nmxyz[0] + ", " + nmxyz[1] + ", " + nmxyz[2]);
      else
        ((TextField)dim.elementAt(0)).setText("" + nmxyz[0] + ", " + nmxyz[1]);
    }
    
    if( (((TextField)dim.elementAt(1)).getText() == null) || 
    		(((TextField)dim.elementAt(1)).getText().trim().length() == 0) ) {
      if(processStack)
        ((TextField)dim.elementAt(1)).setText("" + centrum[0] + ", " + centrum[1] + ", " + centrum[2]);
      else
        ((TextField)dim.elementAt(1)).setText("" + centrum[0] + ", " + centrum[1]);
    }
    
    gd.addChoice("Type of transformation", type, type[typeIndex]);
    gd.addCheckbox("Inverse transform?", doInverse);
    gd.addMessage("Operations string containing translation ('t'), rotation ('r'), " + 
      "scaling ('p') and / or center point ('p') operation(s)");
    gd.addStringField("Transform operations", sopsTrans, 64);
    
    // Define matrix fields which are required for the transform.
    gd.addMessage("Matrix operation (4x4):");
    // The matrix area starts disabled; the enable thread turns it on only for the matrix type.
    gd.addTextAreas(smatrixOps, null, 10, 96);
    gd.getTextArea1().setEnabled(false);
    
    // These two fields exist only for stacks; their reads in dialogItemChanged use the same
    // condition so the next-value order stays aligned.
    if (stackSize > 1) {
      gd.addCheckbox("Entire stack processing?", processStack);
      gd.addChoice("Distance map mode", mode, mode[modeIndex]);
    }
    
    // Add a small help button to the output window.
    hlp = new xImageJhelp(gd, hlpText);
    hlp.createHelpButton();
    gd.addDialogListener(this);
    gd.showDialog();
    
    // Test whether "Cancel" has been pushed.
    if (gd.wasCanceled())
      return false;
    
    // Test whether the parameters obtained by the generic dialog are valid.
    if (gd.invalidNumber()) {
      IJ.error("Error", "Invalid input number");
      return false;
    }

    // Register plugin function for later recording.
    IJ.register(this.getClass());
    
    return true;
  }
  
  
  /**
   * Callback for the generic dialog associated with this plugin.
   * 
   * @param   gd   Generic dialog.
   * @param   e    Event dispatched by the generic dialog.
   * @return       True if successful, false otherwise.
   */
  public boolean dialogItemChanged(GenericDialog gd, AWTEvent e) {
    // Obtain polynomial fit parameters.
    anzpnt = (int)gd.getNextNumber();
    // Values must be read in the exact order the fields were added, or each reads the wrong field.
    anzkoeff = (int)gd.getNextNumber();
    doMaxgrad = gd.getNextBoolean();
    
    // Resampling parameters.
    snmxyz = gd.getNextString();
    if( snmxyz != null && (snmxyz.length() > 0) ) 
    	try {
        int[] itemp = xInputArgs.parseNvariablesInt(snmxyz);
        // Three or more numbers replace the size array; fewer only overwrite the leading entries,
        // so e.g. "64, 32" on a volume keeps the old depth. Parse errors keep the previous values.
        if(itemp.length >= 3)
          nmxyz = itemp;
        else
          for(int i=0; i<itemp.length; i++)
            nmxyz[i] = itemp[i];
    	} catch (Exception f) {
    	}
    
    // Obtain center parameters.
    scentrum = gd.getNextString();
    // An empty center falls back to the origin.
    if( (scentrum == null) || (scentrum.length() <= 0) ) 
    	scentrum = "0,0,0";
    
    // Define center array.
    try {
      double[] ctemp = xInputArgs.parseNvariables(scentrum);
      // Same partial-update rule as the size: fewer than three numbers keep the remaining old
      // coordinates.
      if(ctemp.length >= 3)
        centrum = ctemp;
      else
        for(int i=0; i<ctemp.length; i++)
          centrum[i] = ctemp[i];
  	} catch (Exception f) {
  	}
    
    // Obtain transform type.
    typeIndex = gd.getNextChoiceIndex();
    
    // Obtain inverse transform flag.
    doInverse = gd.getNextBoolean();
    
    // Obtain transform operations string.
    sopsTrans = gd.getNextString();
    
    if (stackSize > 1) {
      // Obtain stack processing flag.
      processStack = gd.getNextBoolean();
      
      // Obtain processing mode (slice-wise / volumetric).
      modeIndex = gd.getNextChoiceIndex();
    }
    
    boolean skipCheck = false;
    if( (e == null && typeIndex == 0) || e != null && 
        ((e.getID() == ItemEvent.ITEM_STATE_CHANGED) || (e.getID() == TextEvent.TEXT_VALUE_CHANGED)) &&
        (typeIndex <= 1) ) {
      // Construct matrix from operations string.
      Vector cb  = gd.getCheckboxes();
      Vector sf  = gd.getStringFields();
      // The matrix is rebuilt on the closing call (e == null, also the one a macro run makes) or
      // when the center field, the operations field or the inverse checkbox triggered the event.
      if( e == null || ( ((TextField)sf.elementAt(1)) == e.getSource()) || 
      		( ((TextField)sf.elementAt(2)) == e.getSource()) || 
      		( ((Checkbox)cb.elementAt(1)) == e.getSource()) ) {
        if(typeIndex == 0) {
          // Determine dimension (2D vs. 3D).
          try {
            int dim = 2;
            // A 4x4 matrix is built only for volumetric processing of a real stack; otherwise 3x3.
            if(nmxyz[2] > 1 && processStack && modeIndex > 0) dim = 3;
            
            // Calculate operations matrix.
            opsTrans = xMatrix.calcMatOp(sopsTrans, dim, null, doInverse, false);
          } catch (Exception d) {
          }
        } else if (typeIndex == 1 && ((Checkbox)cb.elementAt(1)) == e.getSource()) {
          try {
            // For the matrix type, toggling inverse replaces the current matrix by its inverse, so
            // toggling twice returns the original; a failed or missing inverse leaves it
            // unchanged.
            opsTrans = opsTrans.inv();
          } catch (Exception d) {
          }
        }
        
        // Show resulting transform matrix.
        if(opsTrans != null)
          gd.getTextArea1().setText(opsTrans.toString());
        
        // Setting the text area here raises its own text event; the flag keeps that echo from
        // being parsed back as user input below.
        skipCheck = true;
      }
    }
    
    // Process the actual 4x4 matrix operations string.
    smatrixOps = gd.getNextText();
    if( !skipCheck && 
    		(typeIndex == 1) && 
    		(e == null || 
    		e.getID() == TextEvent.TEXT_VALUE_CHANGED) ) {
      TextArea ta = gd.getTextArea1();
      Vector sf   = gd.getStringFields();
      
      if( e == null || (ta == e.getSource()) && 
          (((TextField)sf.elementAt(0) != e.getSource()) && 
           ((TextField)sf.elementAt(1) != e.getSource()) && 
           ((TextField)sf.elementAt(2) != e.getSource()))) {
        // Process only if a parameter has changed; do not 
        // process if the size of the images has obviously been written to the 
        // first text field.
        try {
          // Up to 16 numbers are read; the array grows to 16 once a tenth number appears,
          // otherwise it stays at 9.
          int anzElement   = 9;
          double[] mElemnt = new double[anzElement];
          
          // Parse text into matrix entries.
          String tLine = smatrixOps.replace(',', ' ');
          tLine = tLine.replace('\n', ' ');
          tLine = tLine.replace('\r', ' ');
          for(int ic = 0; (ic < 16) && (tLine.length() > 0); ic++) {
            if(ic == 9) {
              // Get a larger matrix.
              anzElement = 16;
              double[] mElemtemp = new double[anzElement];
              System.arraycopy(mElemnt, 0, mElemtemp, 0, ic);
              mElemnt = mElemtemp;
            }
            
            if(tLine.indexOf(' ') >= 0) {
              mElemnt[ic] = (Double.valueOf(tLine.substring(0, tLine.indexOf(' ')))).doubleValue();
              tLine = tLine.substring(tLine.indexOf(' ')).trim();
            } else {
              mElemnt[ic] = (Double.valueOf(tLine)).doubleValue();
              tLine = "";
            }
          }
          
          // Create matrix for this transform.
          if(mElemnt.length <= 9)
            opsTrans = new xMatrix(3, 3, mElemnt);
          else
            opsTrans = new xMatrix(4, 4, mElemnt);
        } catch(Exception d) {
        }
      }
    }
    
    // Update image resolution fields.
    if( e != null && 
        (e.getID() == ItemEvent.ITEM_STATE_CHANGED) ) {
      Vector cb  = gd.getCheckboxes();
      Vector chc = gd.getChoices();
      // The second checkbox and second choice exist only for stacks, hence the size checks before
      // indexing.
      if( ( (cb.size() > 2) && (((Checkbox)cb.elementAt(2)) == e.getSource())) || 
            ( (chc.size() > 1) && (((Choice)chc.elementAt(1)) == e.getSource()) ) ) {
        // Checkbox "Entire stack processing?" was selected or "Distance map mode" has changed; the size and center 
        // fields need to be updated.
        Vector sf  = gd.getStringFields();
        if(processStack && modeIndex > 0) {
          ((TextField)sf.elementAt(0)).setText("" + nmxyz[0] + ", " + nmxyz[1] + ", " + nmxyz[2]);
          ((TextField)sf.elementAt(1)).setText("" + centrum[0] + ", " + centrum[1] + ", " + centrum[2]);
        } else {
          ((TextField)sf.elementAt(0)).setText("" + nmxyz[0] + ", " + nmxyz[1]);
          ((TextField)sf.elementAt(1)).setText("" + centrum[0] + ", " + centrum[1]);
        }
      }
    }
    
    // Fork a new thread for updating the dialog appearance.
    new xTransform_2D_3D.EnableDisableThread(stackSize, typeIndex, processStack, gd).start();
    
    return true;
  }
  
  
  /**
   * This class generates a new independent thread for updating the parameters of a generic dialog.
   */
  private static class EnableDisableThread extends Thread {
    private int stackSize = 0;
    private int typeIndex = 0;
    private boolean processStack = false;
    private GenericDialog gd = null;
    
    /**
     * Constructor for thread class.
     * 
     * @param stackSize      Size of the image / image stack.
     * @param typeIndex      Index for transform.
     * @param processStack   Boolean flag whether the entire stack is being processed.
     * @param gd             Generic dialog for this plugin.
     */
    public EnableDisableThread(int stackSize, int typeIndex, boolean processStack, GenericDialog gd) {
      this.stackSize    = stackSize;
      this.typeIndex    = typeIndex;
      this.processStack = processStack;
      this.gd           = gd;
    }
    
    public void run() {
      Vector sFields  = gd.getStringFields();
      TextArea ta     = gd.getTextArea1();
      
      if(typeIndex == 0) {
        // enable the transform operations text field.
        ((TextField)sFields.elementAt(2)).setEnabled(true);
        ta.setEnabled(false);
      } else if (typeIndex == 1) {
        // enable the matrix text area.
        ((TextField)sFields.elementAt(2)).setEnabled(false);
        ta.setEnabled(true);
      } else {
        // disable both the operations field and the matrix text area 
        // for the cylindrical / spherical coordinates transformations.
        ((TextField)sFields.elementAt(2)).setEnabled(false);
        ta.setEnabled(false);
      }
      
      Vector choices = gd.getChoices();
      if (stackSize > 1) {
        if (processStack) {
          ((Choice)choices.elementAt(1)).setEnabled(true);
        } else {
          // Outside macros the mode is reset to slice-wise whenever stack processing is off;
          // macros keep their recorded choice.
          if ( !IJ.macroRunning() )
            ((Choice)choices.elementAt(1)).select(0);
          ((Choice)choices.elementAt(1)).setEnabled(false);
        }
      }
    }
  }
}
