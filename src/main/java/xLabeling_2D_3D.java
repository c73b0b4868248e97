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
import java.awt.Choice;
import java.awt.TextField;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.util.Vector;

import xjava.morph.xnLabeln;
import xjava.utilities.xImageJhelp;
import xjava.utilities.xNonBlockingGenericDialog;
import xjava.utilities.xRandomRGB;

/**
 * ImageJ filter plugin that labels connected regions of a thresholded mask. setup shows the
 * options dialog, and ImageJ then calls run once, or once per slice when whole-stack processing is
 * chosen. Each run call converts the current slice to a mask through imageInput and labels it with
 * xnLabeln in labeling. The labels are written out by imageOutput, either as a new image per slice
 * or as one growing output stack. In volumetric mode, slices collect in the shared mask arrays
 * until the last call, which labels the whole volume at once.
 */
public class xLabeling_2D_3D implements			// Labeling 2D mask or 3D volume
   PlugInFilter, DialogListener {
   
	// Plugin variables of static type (store through instances) >>>
  private static String[] mode = { "Slice-wise", "Volumetric" };
  /**
   * Index into mode: 0 labels each slice in 2D, 1 labels the volume in 3D. It only takes effect
   * when the stack is processed and has more than one slice.
   */
  private static int modeIndex = 0;
  /**
   * Default threshold interval is [0, 128]. NaN in either bound switches thresholding off unless a
   * background value is given.
   */
  private static float lowerThreshold = 0.f;
  private static float upperThreshold = 128.f;
  /**
   * NaN means the thresholds are used. Any other value makes imageInput skip thresholding and hand
   * this value to the labeler as background.
   */
  private static float backgroundValue = Float.NaN;
  private static boolean doColor = true;
  /**
   * When set, labeling calls the labeln overloads without the trailing false flag. Otherwise it
   * passes false.
   */
  private static boolean doNoSpace = false;
  private static boolean processStack = false;

  private GenericDialog gd;
  /**
   * Set in setup. When above 1, the dialog gains the stack checkbox and mode choice, and
   * dialogItemChanged must read those same two items in the same order.
   */
  private int stackSize = 1;
  /**
   * Counts imageInput calls, so it is the 1-based number of the slice being processed. In 3D mode
   * it also tells run when the last slice has arrived.
   */
  private int stackID = 0;
  private ImagePlus image = null;
  private ImagePlus setupImage = null;
  private ImageStack stack = null;
  /**
   * Created when slice 1 is written and filled one slice per call until slice nSlices, when it is
   * shown.
   */
  private ImageStack outputStack = null;
  /**
   * Width, height and depth from the first imageInput call. Every later slice must match all
   * three.
   */
  private int[] expectedSize = null;
  /**
   * One row per slice of pixelCount values. Only one of the two arrays is filled for a given image
   * type: floats for 32-bit images, ints otherwise.
   */
  private int[][] intMasks = null;
  private float[][] floatMasks = null;
  private String imageTitle = null;
  private xImageJhelp help;
  
  private String helpText = 
"This program provides labeling of 2D image masks or of a 3D volumetric \n" +
"mask.  The image masks must be prepared beforehand such that a simple \n" +
"thresholding procedure is capable to separate the locations of material \n" +
"and voids.  The labeling will be running on the material phase.  \n\n" +
"The plugin also allows correct processing for data volumes larger \n" +
"than 2^31 voxels (i.e. data larger than the array size limit of java).  \n\n" +
"The following arguments are available:\n" +
"1 - Lower global threshold of the phase objects to be labeled. If not \n" +
"    NaN, this value is taken as a lower threshold for the labeled mask.  \n" +
"    Will be overriden by an eventual background value.  Also accepts a \n" +
"    value of NaN.\n" +
"2 - Upper global threshold of the phase objects to be labeled. If not \n" +
"    NaN, this value is taken as an upper threshold for the labeled mask.  \n" +
"    Will be overriden by an eventual background value.  Also accepts a \n" +
"    value of NaN.\n" +
"3 - Background value only: background value of the phase to be labeled.  \n" +
"    If specified (i.e. if not NaN), no thresholding is performed, but \n" +
"    just this value is taken as a background value and the rest is \n" +
"    considered to be foreground (this overrides eventually specified \n" +
"    threshold values).\n" +
"4 - Color instead of gray value labels?  If this switch is turned on, \n" +
"    each label is attached to a color and the resulting image will be a \n" +
"    RGB image with colored labels.  If gray value labels are selected, \n" +
"    the image values are given by the label numbers starting from 1 \n" +
"    (void regions will get a value of 0).\n" +
"5 - Discriminate all image values?  Without setting this flag, regions \n" +
"    are discerned only if they are separated by a space of at least \n" +
"    one pixel width.  If this flag is set, regions of different values \n" +
"    (i.e. even non-disconnected regions) are being labeled separatedly.  \n" +
"    In that case, directly neighbouring regions of different values are \n" +
"    assigned to different labels, even if there is no space in between.\n" +
"6 - Entire stack processing (only if operation was performed on an image \n" +
"    stack)?\n" +
"7 - Labeling mode: either each slice separately in 2D, or entire volume \n" +
"    in 3D (only if operation was performed on an image stack).\n";

  /**
   * Stores title, stack size and image for later calls, then runs the dialog. Returns DONE when
   * there is no image or the dialog is cancelled or invalid.
   */
  public int setup(String command, ImagePlus imp) {
    if (imp == null) {
      IJ.noImage();
      return DONE;
    }
    imageTitle = imp.getTitle();
    stackSize = imp.getStackSize();
    setupImage = imp;
    if (!showDialog())
      return DONE;
    int flags = NO_CHANGES | NO_UNDO;
    // DOES_STACKS makes ImageJ call run once per slice, which both the 3D accumulation and the
    // per-slice output rely on.
    return (processStack) ? flags+DOES_ALL+DOES_STACKS : flags+DOES_ALL;
  }

  public void run(ImageProcessor processor) {
    IJ.showProgress(0,100);

    // INPUT the mask to be labeled >>>
    Object[] forResults = null;
    // Returns null on a size mismatch. Otherwise returns masks, the info array and the background
    // value.
    forResults = imageInput(processor);
    if (forResults == null) return;
    int[][] intMask = (int[][]) forResults[0];
    float[][] floatMask = (float[][]) forResults[1];
    if ((intMask == null) && (floatMask == null)) return;
    // The order of the info array is fixed by imageInput: width, height, depth, nSlices, type,
    // bitDepth.
    int width = ((int[]) forResults[2])[0];
    int height = ((int[]) forResults[2])[1];
    int depth = ((int[]) forResults[2])[2];
    int nSlices = ((int[]) forResults[2])[3];
    int type = ((int[]) forResults[2])[4];
    int bitDepth = ((int[]) forResults[2])[5];
    float background = ((Float) forResults[3]).floatValue();
   
    Object result = null;
    // depth exceeds 1 only when the whole stack is processed, so volumetric mode on a single image
    // falls back to 2D.
    if ((modeIndex > 0) && (depth > 1)) {	// 3D processing
      // Earlier calls only add their slice to the mask rows. For example, with 10 slices, calls 1
      // to 9 return without output and call 10 labels and writes all 10.
      if (stackID == depth) {			// stack done?
        IJ.showProgress(50,100);
        IJ.showStatus("Perform 3D labeling...");
        if (intMask != null)
          result = labeling(width,height,depth,type,bitDepth,intMask,background);
        else if (floatMask != null)
          result = labeling(width,height,depth,type,bitDepth,floatMask,background);
        // OUTPUT the resulting 3D labels >>>
        imageOutput(width,height,depth,nSlices,result);
      }
    } else {					// 2D processing
      // Each call labels just its own slice, passing depth 1, and writes one output slice.
      IJ.showStatus("Perform 2D labeling...");
      if (intMask != null)
        result = labeling(width,height,1,type,bitDepth,intMask,background);
      else if (floatMask != null)
        result = labeling(width,height,1,type,bitDepth,floatMask,background);
      // OUTPUT the resulting 2D labels >>>
      imageOutput(width,height,1,nSlices,result);
    }
    
    IJ.showStatus("");
    IJ.showProgress(100,100);
  }

  /*****************************************************************************
  Process the 2D or 3D labeling >>>
  *****************************************************************************/
  public Object labeling(int width, int height, int depth,
      int type, int bitDepth, Object input, float background) {
    int[][] result = null;

    IJ.showStatus("Process labeling...");
    // Perform the labeling of MULTIPLE disjunct regions >>>
    int[][] intInput = null;
    float[][] floatInput = null;
    // The runtime array type chooses between the int and float labeln overloads. Any other input
    // yields null.
    if (input instanceof int[][]) intInput = (int[][]) input;
    else if (input instanceof float[][]) floatInput = (float[][]) input;
    if (intInput != null) {
      if (doNoSpace)
        result = xnLabeln.labeln(width,height,depth,intInput,(int)background);
      else	// distinct processing
        result = xnLabeln.labeln(width,height,depth,intInput,(int)background,false);
    } else if (floatInput != null) {
      if (doNoSpace)
        result = xnLabeln.labeln(width,height,depth,floatInput,background);
      else	// distinct processing
        result = xnLabeln.labeln(width,height,depth,floatInput,background,false);
    } else return null;
    
    // The largest label decides the narrowest gray output type that holds it without wrapping.
    int maxLabel = 0;
    for (int row = 0; row < result.length; row++) {
      for (int col = 0; col < result[row].length; col++) {
        maxLabel = (result[row][col] > maxLabel) ? result[row][col] : maxLabel;
      }
    }
    
    if (doColor) {
      IJ.showStatus("Colorize labels...");
      // The colorized result is handed straight to imageOutput.
      return xRandomRGB.colorizeLabels(result,0.3);
    } else {
      IJ.showStatus("Gray level labels...");
      // For example, 100 labels fit a byte array, 1000 labels need shorts, and 40000 labels stay
      // ints. Rows stay slices, as imageOutput indexes them by outputIndex.
      if (maxLabel < 128) {
        byte[][] binResult = new byte[result.length][result[0].length];
        for (int row = 0; row < result.length; row++) {
          for (int col = 0; col < result[row].length; col++) {
            binResult[row][col] = (byte) result[row][col];
          }
        }
        return binResult;
      } else if (maxLabel < 32768) {
        short[][] binResult = new short[result.length][result[0].length];
        for (int row = 0; row < result.length; row++) {
          for (int col = 0; col < result[row].length; col++) {
            binResult[row][col] = (short) result[row][col];
          }
        }
        return binResult;
      } else {
        int[][] binResult = new int[result.length][result[0].length];
        for (int row = 0; row < result.length; row++) {
          for (int col = 0; col < result[row].length; col++) {
            binResult[row][col] = result[row][col];
          }
        }
        return binResult;
      }
    }
  }

  /*****************************************************************************
  Input the mask to be labeled >>>
  *****************************************************************************/
  public Object[] imageInput(ImageProcessor processor) {

    // Get the image >>>
    if (image == null) {
      // The image is the one given to setup, even if another window became active while the
      // dialog was open.
      image = setupImage;
      // The stack reference is fetched only on the first call and reused for every later slice.
      if (processStack && (stack == null))
        stack = image.getStack();
    }
    // Incremented before reading, so the first call reads slice 1 of the stack.
    stackID++;
    ImageProcessor imageProcessor = null;
    if (processStack)
      imageProcessor = stack.getProcessor(stackID);
    else
      imageProcessor = image.getProcessor();
    // crop() returns only the ROI bounds, so width and height are taken from the cropped processor
    // to match the pixel arrays indexed below.
    ImageProcessor croppedProcessor = imageProcessor.crop();
    int width = croppedProcessor.getWidth();
    int height = croppedProcessor.getHeight();
    int pixelCount = width * height;
    int type = image.getType();
    int nSlices = image.getStackSize();
    // In stack mode depth is the full slice count even though only one slice is read here. That is
    // why the 3D masks are sized for the whole volume.
    int depth = (processStack) ? nSlices : 1;
    image.getProcessor().getNChannels();

    // The first call fixes the expected size. A later slice of 256 x 256 after 512 x 512, for
    // example, raises an error and returns null, which makes run stop for that call.
    if (expectedSize == null)
      expectedSize = new int[3];
    if (expectedSize[0] == 0)
      expectedSize[0] = width;
    if (expectedSize[1] == 0)
      expectedSize[1] = height;
    if (expectedSize[2] == 0)
      expectedSize[2] = depth;
    if ((expectedSize[0] != width) ||
	(expectedSize[1] != height) || (expectedSize[2] != depth)) {
      IJ.error("Error","Image size " + width + " x " + height +
	" x " + depth + " does not agree with " + expectedSize[0] +
	" x " + expectedSize[1] + " x " + expectedSize[2]);
      return null;
    }

    // Translate the input image data to mask values >>>
    int nVolume = 0;			// slice index within the mask
    // The volume arrays are allocated only on slice 1. Each call then fills row stackID-1, so the
    // third slice writes row 2.
    if ((modeIndex > 0) && (depth > 1)) {		// 3D processing
      if (stackID == 1) {
        if (type == ImagePlus.GRAY32) {
          floatMasks = new float[depth][pixelCount];
        } else {
          intMasks = new int[depth][pixelCount];
        }
      }
      nVolume = stackID-1;
    } else {					// 2D processing
      // In 2D mode new single-row arrays are made on every call, so each slice is labeled alone at
      // row 0.
      if (type == ImagePlus.GRAY32) {
        floatMasks = new float[1][pixelCount];
      } else {
        intMasks = new int[1][pixelCount];
      }
    }
    // Mode 1 applies when a background value is given, mode 2 when both thresholds are numbers,
    // and mode 0 otherwise, with background NaN.
    int featureMode = 0;		// no feature discrimination
    float theBackground = backgroundValue;
    if (!Float.isNaN(backgroundValue))
      featureMode = 1;			// background value only
    else if (!Float.isNaN(lowerThreshold) && !Float.isNaN(upperThreshold)) {
      featureMode = 2;			// interval feature discrimination
      // Values outside the interval become lower-1. For example, with thresholds 0 and 128, a
      // pixel of 200 becomes -1, the background passed to labeln.
      theBackground = lowerThreshold - 1.f;
    } else {
      theBackground = Float.NaN;
    }
    
    int bitDepth = 0;
    switch (type) {
      case ImagePlus.GRAY8:
      case ImagePlus.COLOR_256:
        bitDepth = 8;
        byte[] pixelsByte = (byte[]) croppedProcessor.getPixelsCopy();
        int value = 0;
        for (int index = 0; index < pixelCount; index++) {
          // Java bytes are signed, so -1 maps to 255 to recover the 0..255 gray value.
          if (pixelsByte[index] >= 0)		// unsigned byte value
            value = (int) pixelsByte[index];
          else
            value = 256 + (int) pixelsByte[index];
          // In mode 1 both branches yield the pixel value, so the mask holds the raw data and only
          // the background value steers the labeler.
          if (featureMode == 1)
            intMasks[nVolume][index] = 
              (value != theBackground) ? value : (int) theBackground;
          else if (featureMode == 2)
            intMasks[nVolume][index] = (lowerThreshold <= value) && 
              (value <= upperThreshold) ? value : (int) theBackground;
          else
            intMasks[nVolume][index] = value;
        }
        break;
      case ImagePlus.GRAY16:
        bitDepth = 16;
        short[] pixelsShort = (short[]) croppedProcessor.getPixelsCopy();
        for (int index = 0; index < pixelCount; index++) {
          // Same unsigned conversion for 16-bit data: -1 maps to 65535.
          if (pixelsShort[index] >= 0)		// unsigned short value
            value = (int) pixelsShort[index];
          else
            value = 65536 + (int) pixelsShort[index];
          if (featureMode == 1)
            intMasks[nVolume][index] = 
              (value != theBackground) ? value : (int) theBackground;
          else if (featureMode == 2)
            intMasks[nVolume][index] = (lowerThreshold <= value) && 
              (value <= upperThreshold) ? value : (int) theBackground;
          else
            intMasks[nVolume][index] = value;
        }
        break;
      case ImagePlus.GRAY32:
        bitDepth = 32;
        float[] pixelsFloat = (float[]) croppedProcessor.getPixelsCopy();
        if (featureMode == 1)
          for (int index = 0; index < pixelCount; index++)
            floatMasks[nVolume][index] = 
              (pixelsFloat[index] != theBackground) ? 
                 pixelsFloat[index] : theBackground;
        else if (featureMode == 2)
          for (int index = 0; index < pixelCount; index++)
            floatMasks[nVolume][index] = (lowerThreshold <= pixelsFloat[index]) && 
              (pixelsFloat[index] <= upperThreshold) ? 
                 pixelsFloat[index] : theBackground;
        else
          for (int index = 0; index < pixelCount; index++)
            floatMasks[nVolume][index] = pixelsFloat[index];
        break;
      case ImagePlus.COLOR_RGB:
        // RGB pixels are compared and copied as packed int values, not per channel.
        bitDepth = 8;
        int[] pixelsInt = (int[]) croppedProcessor.getPixelsCopy();
        if (featureMode == 1)
          for (int index = 0; index < pixelCount; index++)
            intMasks[nVolume][index] = 
              (pixelsInt[index] != theBackground) ? 
                 pixelsInt[index] : (int) theBackground;
        else if (featureMode == 2)
          for (int index = 0; index < pixelCount; index++)
            intMasks[nVolume][index] = (lowerThreshold <= pixelsInt[index]) && 
              (pixelsInt[index] <= upperThreshold) ? 
                 pixelsInt[index] : (int) theBackground;
        else
          for (int index = 0; index < pixelCount; index++)
            intMasks[nVolume][index] = pixelsInt[index];
        break;
    }
    
    int[] info = new int[] { width, height, depth, nSlices,
        type, bitDepth };
    // The background is boxed as a Float so it fits the Object array that run unpacks.
    return new Object[] { intMasks, floatMasks, info, new Float(theBackground) };
  }

  /*****************************************************************************
  Output the resulting labels >>>
  *****************************************************************************/
  public void imageOutput(int width, int height, int depth, int nSlices, Object result) {
    // Advances one row of the result per written slice.
    int outputIndex = 0;
    for (int slice = 1; slice <= depth; slice++) {
      // In 3D the loop covers every slice. In 2D it runs once and uses stackID, the slice this run
      // call is handling.
      int sliceNumber = (depth > 1) ? slice : stackID;
      ImageProcessor imageProcessor = null;
      int pixel = 0;
      double doubleValue = 0.0;
      int pixelCount = width * height;
      
      if (result instanceof byte[][]) {
        byte[] pixelsByte = new byte[pixelCount];
        for (pixel = 0; pixel < pixelCount; pixel++) {
          doubleValue = (double) ((byte[][]) result)[outputIndex][pixel];
          doubleValue = Math.round(doubleValue);
          if (doubleValue >= 128.0) doubleValue -= 256.0;
          pixelsByte[pixel] = (byte) doubleValue;
        }
        // Byte and short label images get a linear gray lookup table.
        ColorModel colorModel = makeDefaultColorModel();
        imageProcessor = new ByteProcessor(width, height, pixelsByte, colorModel);
        imageProcessor.setPixels(pixelsByte);
      }
      else if (result instanceof short[][]) {
        short[] pixelsShort = new short[pixelCount];
        for (pixel = 0; pixel < pixelCount; pixel++) {
          doubleValue = (double) ((short[][]) result)[outputIndex][pixel];
          doubleValue = Math.round(doubleValue);
          if (doubleValue >= 32768.0) doubleValue -= 65536.0;
          pixelsShort[pixel] = (short) doubleValue;
        }
        ColorModel colorModel = makeDefaultColorModel();
        imageProcessor = new ShortProcessor(width, height, pixelsShort, colorModel);
        imageProcessor.setPixels(pixelsShort);
      }
      else if (result instanceof float[][]) {
        float[] pixelsFloat = new float[pixelCount];
        for (pixel = 0; pixel < pixelCount; pixel++) {
          pixelsFloat[pixel] = ((float[][]) result)[outputIndex][pixel];
        }
        ColorModel colorModel = makeDefaultColorModel();
        imageProcessor = new FloatProcessor(width, height, pixelsFloat, colorModel);
        imageProcessor.setPixels(pixelsFloat);
      }
      else if (result instanceof int[][]) {
        int[] pixelsInt = new int[pixelCount];
        System.arraycopy(((int[][]) result)[outputIndex],0,pixelsInt,0,pixelCount);
        imageProcessor = new ColorProcessor(width, height, pixelsInt);
        imageProcessor.setPixels(pixelsInt);
      }
      outputIndex++;

      // Gives a lowercase title that does not collide with an open window of the same prefix.
      String title = checkForImageName("Labeled");
      if (processStack) {
        // The output stack takes the width, height and color model of the first labeled slice.
        if (sliceNumber == 1)
          outputStack = new ImageStack(width, height, imageProcessor.getColorModel());
    	  // Each output slice keeps the label of the source slice it came from.
    	  outputStack.addSlice(stack.getSliceLabel(sliceNumber),imageProcessor);
        // After the last slice the stack gets the source's channel, slice and frame dimensions and
        // its hyperstack display, and for gray labels its composite display (RGB stacks cannot be
        // composite).
        if (sliceNumber == nSlices) {
          // createImagePlus carries over the source's properties, such as calibration, to the
          // output.
          ImagePlus outputPlus = image.createImagePlus();
          outputPlus.setStack(title, outputStack);
          int[] dimensions = image.getDimensions();
          outputPlus.setDimensions(dimensions[2],dimensions[3],dimensions[4]);
          if(image.isHyperStack())
            outputPlus.setOpenAsHyperStack(true);
          if(image.isComposite() && outputPlus.getType() != ImagePlus.COLOR_RGB)
            outputPlus = new CompositeImage(outputPlus, ((CompositeImage)image).getMode());
          outputPlus.show();
        }
      } else {
        (new ImagePlus(title, imageProcessor)).show();
      }
    }
  }
  
  /**
   * Check existing images for a given name to prevent duplicate image names.
   * 
   * @return
   * a new image title
   */
  private static String checkForImageName(String title) {
    // Comparison is case-insensitive and the returned title stays lowercase.
    String name = title.toLowerCase();
    int[] wList = WindowManager.getIDList();
    String tempName;
    int index, number = 0;
    
    for (int i = 0; i < wList.length; i++) {
      tempName = WindowManager.getImage(wList[i]).getTitle().toLowerCase();
      // A title counts as a match when it begins with the name. For example, an open window
      // "Labeled" adds 1 and yields "labeled 1", and "labeled5" raises the number to 5 and then to
      // 6.
      if (tempName.indexOf(name) == 0) {	// equal name found
        tempName = tempName.substring(name.length());
        if (tempName.length() > 0) {	// something behind equal name?
          try {
            index = (new Integer(tempName)).intValue();
            number = (index > number) ? index : number;
          } catch (Exception e) {	// no number behind blank
          }
        }
        number++;			// starting with "name 1"
      }
    }
    if (number > 0) name += " " + number;
    return(name);
  }

  /**
   * Builds an identity ramp where index i maps to gray i, for i from 0 to 255.
   */
  private static ColorModel makeDefaultColorModel() {
    // Make gray value table as default >>>
    byte[] reds = new byte[256];
    byte[] greens = new byte[256];
    byte[] blues = new byte[256];
    for (int i = 0; i < 256; i++) {
      reds[i] = ((byte) i);
      greens[i] = ((byte) i);
      blues[i] = ((byte) i);
    }
    return (new IndexColorModel(8, 256, reds, greens, blues));
  }

  private boolean showDialog() {
    // A blocking dialog is used while recording or in a macro, so the chosen values reach the
    // recorder and the macro. Otherwise the dialog does not block.
    if (Recorder.record || IJ.macroRunning())
      gd = new GenericDialog("Labeling of " + imageTitle);
    else
      gd = new xNonBlockingGenericDialog("Labeling of " + imageTitle);
    // Whole numbers show without decimals, so 128.0 appears as "128". NaN fails the test because
    // Math.round(NaN) is 0, so it appears as "NaN".
    if (Math.round(lowerThreshold) == lowerThreshold)
        gd.addStringField("Lower global threshold",
                          "" + (int) lowerThreshold, 12);
    else
        gd.addStringField("Lower global threshold",
                          "" + lowerThreshold, 12);
    if (Math.round(upperThreshold) == upperThreshold)
        gd.addStringField("Upper global threshold",
                          "" + (int) upperThreshold, 12);
    else
        gd.addStringField("Upper global threshold",
                          "" + upperThreshold, 12);
    if (Math.round(backgroundValue) == backgroundValue)
        gd.addStringField("Background value only",
                          "" + (int) backgroundValue, 12);
    else
        gd.addStringField("Background value only",
                          "" + backgroundValue, 12);
    gd.addCheckbox("Color instead of gray value labels?", doColor);
    gd.addCheckbox("Discriminate all image values?", doNoSpace);
    // These two items exist only for stacks. dialogItemChanged and EnableDisableThread check the
    // same condition so their item order matches.
    if (stackSize > 1) {
      gd.addCheckbox("Entire stack processing?", processStack);
      gd.addChoice("Labeling mode", mode, mode[modeIndex]);
    }
    
    // Get help by xImageJhelp >>>
    help = new xImageJhelp(gd, helpText);
    help.createHelpButton();

    // Eventually enable/disable some input fields >>>
    gd.addDialogListener(this);
    
    gd.showDialog();
    if (gd.wasCanceled())
      return false;
    if (gd.invalidNumber()) {
      IJ.error("Error", "Invalid input number");
      return false;
    }
    // Registering the class keeps ImageJ from unloading it, so the static options survive to the
    // next use.
    IJ.register(this.getClass());		// protect static class variables
    return true;
  }

  /**
   * Reads the fields in the order showDialog added them, which getNextString, getNextBoolean and
   * getNextChoiceIndex require.
   */
  public boolean dialogItemChanged(GenericDialog dialog,AWTEvent event) {
    String fieldString;
    
    // Read the string fields: >>>
    fieldString = dialog.getNextString();
    // An unparsable entry keeps the previous value. "NaN" parses to Float.NaN.
    try {
      lowerThreshold = (new Float(fieldString)).floatValue();
     } catch (Exception e) {
    }
    fieldString = dialog.getNextString();
    try {
      upperThreshold = (new Float(fieldString)).floatValue();
     } catch (Exception e) {
    }
    fieldString = dialog.getNextString();
    try {
      backgroundValue = (new Float(fieldString)).floatValue();
     } catch (Exception e) {
    }
    
    // Read the checkbox and choice fields: >>>
    doColor = dialog.getNextBoolean();
    doNoSpace = dialog.getNextBoolean();
    if (stackSize > 1) {
      processStack = dialog.getNextBoolean();
      modeIndex = dialog.getNextChoiceIndex();
    }

    // Field enabling is updated on a separate thread from copies of the current values.
    new EnableDisableThread(lowerThreshold, upperThreshold, backgroundValue,
      stackSize, processStack, gd).start();

    // Returning true keeps the dialog's input accepted.
    return true;
  }
  
/**
 * Check input options and disable appropriate fields in a separate thread.
 */
  private static class EnableDisableThread extends Thread {
    /**
     * Copies of the dialog values taken when the thread is created, so later edits do not change
     * this run.
     */
    private double lowerThreshold = 0.0;
    private double upperThreshold = 128.0;
    private double backgroundValue = Double.NaN;
    private int stackSize = 0;
    private boolean processStack = false;
    private GenericDialog gd;
    
    public EnableDisableThread(double low, double up, double background,
        int stackSize, boolean processStack, GenericDialog gd) {
      lowerThreshold = low;
      upperThreshold = up;
      backgroundValue = background;
      this.stackSize = stackSize;
      this.processStack = processStack;
      this.gd = gd;
    }
    
    public void run() {
      // The only choice in the dialog is the labeling mode, and it exists only for stacks.
      Vector choices = gd.getChoices();
      if (stackSize > 1) {
        if (processStack)
          ((Choice) choices.elementAt(0)).setEnabled(true);
        else {
          // Without stack processing, the mode is reset to Slice-wise and disabled. The reset is
          // skipped during a macro so recorded values are not overwritten.
          if (!IJ.macroRunning())
            ((Choice) choices.elementAt(0)).select(0);
          ((Choice) choices.elementAt(0)).setEnabled(false);
        }
      }
      Vector stringFields = gd.getStringFields();
      String field;
      // The first three string fields are lower threshold, upper threshold and background value.
      for (int index = 0; index <= 2; index++) {	// NaN String consistent?
        field = ((TextField) stringFields.elementAt(index)).getText();
        // Spellings such as "nan" or "NaNx" are rewritten to "NaN".
        if (!field.equals("NaN") && field.toLowerCase().startsWith("nan")) {
        ((TextField) stringFields.elementAt(index)).setText("NaN");
      }
      }
      // A numeric background value overrides thresholding, so both threshold fields are disabled
      // while it is set.
      if (Double.isNaN(backgroundValue)) {		// threshold values used
        ((TextField) stringFields.elementAt(0)).setEnabled(true);
        ((TextField) stringFields.elementAt(1)).setEnabled(true);
      } else {					// background value only
        ((TextField) stringFields.elementAt(0)).setEnabled(false);
        ((TextField) stringFields.elementAt(1)).setEnabled(false);
      }
    }
  }
  
}
