/*
 * Runs Canny edge detection on an ImageJ image, either slice by slice in 2D or over a whole stack
 * in 3D, and shows the chosen results as new images. setup keeps the image and opens a dialog
 * whose listener copies every control into static settings. ImageJ then calls run once per slice,
 * and imageInput fetches the next slice by an internal counter, crops it and converts it to double
 * rows, or to packed RGB ints. In volumetric mode slices collect in a shared buffer until the last
 * one arrives, and only then does cannyEdgeDetection pass the volume to the 3D routine; otherwise
 * each slice goes to the 2D routine at once. imageOutput turns each of up to five result arrays
 * into processors, and for stacks it appends them to per-result stacks that are shown when their
 * final slice is added.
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
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.AWTEvent;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.TextField;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.util.Vector;

import xjava.canny.xCanny2D;
import xjava.canny.xnCanny3D;
import xjava.utilities.xImageJhelp;
import xjava.utilities.xMinMax;
import xjava.utilities.xNonBlockingGenericDialog;

/** Provides Canny edge detection in 2D or 3D.
 *
 *	@see			xCanny2D
 * 	@see			xnCanny3D
 * 	@see			xMinMax
 *	@see			xImageJhelp
 *	@see			xNonBlockingGenericDialog
 */
public class xCanny_Edge implements PlugInFilter, DialogListener
				{
  /** Macro arguments, cf. online help
   **/
  private static double dx = 1.0, dy = 1.0, dz = 1.0;
  /**
   * Static settings: dialogItemChanged writes them and processing reads them, so they also act as
   * the defaults the next time the dialog opens.
   */
  private static boolean doGaussOnly = false;
  private static double sigmaX = 1.0, sigmaY = 1.0, sigmaZ = 1.0;
  private static boolean doNonmax = false, doConnect = false;
  private static double lowThresRel = 0.2, highThresRel = 0.6;
  private static boolean doMagnitude = true, doAngle = false, doAngleCol = false;
  private static boolean doConnLow = false, doConnHigh = false;
  /**
   * Any value above zero is used as the output scale as is; zero or below means automatic scaling
   * to the full range of 8- or 16-bit images.
   */
  private static double scl = -1;
  private static boolean  processStack = false;
  /**
   * Index 0 processes each slice in 2D and index 1 the whole stack in 3D; modeIndex takes effect
   * only when a stack of more than one slice is processed.
   */
  private static String mode[] = {"Slice-wise", "Volumetric"};
  private static int modeIndex = 0;
  private static boolean doDispDouble = false;
  
  /** Operations
   */
  private GenericDialog gd;
  /**
   * stackID counts calls to imageInput, so it is the 1-based number of the slice being processed;
   * stackSize is the slice count seen in setup and decides whether the stack controls appear.
   */
  private int stackSize = 1, stackID = 0;

  /** Image data
   */
  private ImagePlus ima = null;
  /**
   * Image passed to setup; imageInput reads from it, not from the processor ImageJ hands to run.
   */
  private ImagePlus setupImage = null;
  /**
   * One output stack per result kind, in the same order as title: magnitude, phi, theta, low,
   * high.
   */
  private ImageStack stack = null, nstack[] = new ImageStack[5];
  /**
   * Width, height and slice count of the first slice read; every later slice must match or
   * imageInput reports an error.
   */
  private int []mxyz = null;
  /**
   * Input buffer with one row per slice, data for gray types and idata for packed RGB; in
   * volumetric mode it is filled over several run calls.
   */
  private double [][]data = null;
  private int [][]idata = null;
  
  /** Image names
   */
  private static String title[] = {"Canny magnitudes", "Canny phi", "Canny theta", "Canny low threshold", "Canny high threshold"};
  private String imageTitle = null;
  
  /** Help text
   */
  private xImageJhelp hlp;
  private String hlpText =
    "This program provides Canny edge detection in 2D or 3D.  The edge \n"+
    "detector is connected to a foregoing Gauss filtering.  After the edge \n"+
    "detection, suppression of non-maxima image values is possible, also a \n"+
    "double thresholding by first thresholding the edges by a first threshold, \n"+
    "and then extending the remaining edges by eventual pixels with a \n"+
    "gradient satisfying a second threshold.  \n\n"+
    "The plugin also allows correct processing for data volumes larger \n"+
    "than 2^31 voxels (i.e. data larger than the array size limit of java).  \n\n"+
    "The following arguments are available:\n"+
    " 1 - Xsize: pixel / voxel size in x\n"+
    " 2 - Ysize: pixel / voxel size in y\n"+
    " 3 - Zsize: pixel / voxel size in z\n"+
    " 4 - Gauss filtering only?  If this flag is set, only a Gauss filtering \n"+
    "     is performed.\n"+
    " 5 - X-sigma, Gauss filter sigma x: sigma value of Gauss in x-direction.\n"+
    " 6 - Y-sigma, Gauss filter sigma y: sigma value of Gauss in y-direction.\n"+
    " 7 - Z-sigma, Gauss filter sigma z: sigma value of Gauss in z-direction.\n"+
    " 8 - Non-maxima suppression?  Perform non-maxima suppression on \n"+
    "     gradient values such that all gradients that are not on a local \n"+
    "     maximum are set to zero.\n"+
    " 9 - Connect regions? If this flag is set, a double thresholding is \n"+
    "     performed by first thresholding the edges by a first threshold, and \n"+
    "     then extending the remaining edges by eventual pixels with a \n"+
    "     gradient satisfying a second threshold.\n"+
    "10 - Low relative threshold: second gradient for connecting regions\n"+
    "11 - High relative threshold: first gradient for connecting regions\n"+
    "12 - Magnitude?  Output images containing the gradient magnitudes are \n"+
    "     created.  This is the usual Canny filter.\n"+
    "13 - Angle?  Output images containing the gradient angles are \n"+
    "     created.  In 2D, this is phi [0...2*Pi], in 3D, this is phi \n"+
    "     [0...2*Pi] and theta [0...Pi].  The angles are presented from black \n"+
    "     to white.\n"+
    "14 - ColorAngle?  Like the flag \"Angle\".  However, the angles are \n"+
    "     presented in a color lookup table from 0 to the maximal value with \n"+
    "     blue - cyan - green - yellow - red - magenta \n"+
    "15 - ConnLow?  If the regions are being connected (see flag \"Connect \n"+
    "     regions\"), the gradients thresholded with \"Low relative \n"+
    "     threshold\" can be visualized when setting this flag.\n"+
    "16 - ConnHigh?  If the regions are being connected (see flag \"Connect \n"+
    "     regions\"), the gradients thresholded with \"High relative \n"+
    "     threshold\" can be visualized when setting this flag.\n"+
    "17 - Scaling factor for image values.  If negative, the images are not \n"+
    "     scaled.  Only exception: the angle images are always scaled from \n"+
    "     0 to 255.\n"+
    "18 - Entire stack processing (only if operation was performed on an \n"+
    "     image stack)?\n"+
    "19 - Canny filtering mode: either each slice separately in 2D, or \n"+
    "     entire volume in 3D (only if operation was performed on an image \n"+
    "     stack).\n"+
    "     \n"+
    "     References:\n"+
    " 1 - Canny J., \"A Computational Approach to Edge Detection\", \n"+
    "     IEEE Transactions on Pattern Analysis and Machine Intelligence \n"+
    "     PAMI-8(6), pp.679-698, 1986.";

  /** Gets invoked at start up. Inherents arguments are:
   *
   *	@param arg		String giving some options.
   *	@param imp		ImagePlus for post processing.
   *	@return			Int code for flags.
   */
  public int setup(String arg, ImagePlus imp)
    {
    // Without an image DONE is returned, so ImageJ never calls run.
    if (imp == null)
      {
      IJ.noImage();
      return DONE;
      }

    // Title, slice count and image are kept for the dialog and for imageInput.
    imageTitle = imp.getTitle();
    stackSize = imp.getStackSize();
    setupImage = imp;
    
    // Throw dialog
    if (!showDialog()) return DONE;
    
    // NO_CHANGES and NO_UNDO: the source image is never written and results go to new windows.
    // With DOES_STACKS ImageJ calls run once per slice, and imageInput counts these calls in
    // stackID.
    int flags = NO_CHANGES | NO_UNDO;
    if (processStack) return flags | DOES_ALL | DOES_STACKS;
    else return flags | DOES_ALL;
    }
    

  /** Perform the operation
   *
   *	@param ip 		Image processor.
   *	@return			Void.
   */
  public void run(ImageProcessor ip)
    {
    // Set progress bar
    IJ.showProgress(0,100);
    IJ.showStatus("Canny edge detection, get slice No. "+(modeIndex+1));
    
    // Get image data
    Object []o = imageInput(ip); if (o == null) return;
    // o[0] holds data or idata; o[1] holds {width, height, slices, stack depth, type, bit depth}.
    Object ido = o[0]; if (ido == null) return;
    int wid = ((int []) o[1])[0];
    int hei = ((int []) o[1])[1];
    int slc = ((int []) o[1])[2];
    int dep = ((int []) o[1])[3];
    int typ = ((int []) o[1])[4];
    int bdp = ((int []) o[1])[5];
    
    // Perform mode depending image processing
    if (modeIndex > 0 && slc > 1)				// Volumetric mode, processed once the last slice is read
    	{
    	// Earlier slices only fill the shared buffer; the 3D detector runs once, on the call that
    	// reads the final slice.
    	if (stackID == slc)
    		{
    		IJ.showProgress(50,100); 
    		IJ.showStatus("Perform 3D Canny edge detection...");
    		imageOutput(wid,hei,slc,dep,cannyEdgeDetection(wid,hei,slc,typ,bdp,ido),typ);
    		IJ.showProgress(100,100); }}
    else					// 2D edge detection
    	{
    	// Each call here is a single slice, even inside a stack, so slc 1 is passed and
    	// imageOutput uses stackID as the slice position.
    	IJ.showStatus("Perform 2D Canny edge detection...");
    	imageOutput(wid,hei,1,dep,cannyEdgeDetection(wid,hei,1,typ,bdp,ido),typ);
    	IJ.showProgress(stackID / slc,100); }
    }

  /** Perform Canny edge detection
   *
   *	@param wid		Image width.
   *	@param hei		Image height.
   *	@param slc		Number of slices.
   *	@param typ		Image type, cf. ImagePlus (GRAY8 = 0, GRAY16 = 1, 
   *					GRAY32 = 2, COLOR256 = 3, COLOR_RGB = 4).
   *	@param bdp		Image bit depth.
   *	@param ido		Image data, cf. data and idata.
   *	@return			Edge detected image data, cf. data and idata.
   */
  public Object []cannyEdgeDetection(int wid, int hei, int slc, int typ, int bdp, Object ido)
    {
    // Get image data
    Object []o = new Object[5];
    // Angles are requested from the detectors when either angle output is chosen; the colour
    // variant only changes how they are shown.
    boolean doAng = doAngle || doAngleCol;
    if (typ != ImagePlus.COLOR_RGB)
      {
      // Gray types arrive as one double row per slice.
      double [][]f = (double [][]) ido;

      // Process image data
      double [][]m = null, p = null, t = null, l = null, h = null;
      // The 2D routine returns four arrays (magnitude, phi, low, high) and no theta. Each is
      // wrapped as a single slice so both paths share one shape; one that is null (not computed)
      // stays null, as in the 3D result.
      if (slc == 1)
        {
        double [][]mpl = xCanny2D.runCanny2D(wid,hei,f[0],dx,dy,doGaussOnly,doConnect,doAng,
                          doNonmax,sigmaX,sigmaY,lowThresRel,highThresRel);
        m = new double[][]{mpl[0]};
        if (mpl[1] != null) p = new double[][]{mpl[1]};
        if (mpl[2] != null) l = new double[][]{mpl[2]};
        if (mpl[3] != null) h = new double[][]{mpl[3]}; }
      else
        {
        // The 3D result order is magnitude, phi, theta, low, high, each indexed by slice.
        double [][][]mpt = xnCanny3D.runCanny3D(wid,hei,slc,f,dx,dy,dz,doGaussOnly,doConnect,
                            doAng,doNonmax,sigmaX,sigmaY,sigmaZ,lowThresRel,highThresRel);
        m = mpt[0];
        p = mpt[1];
        t = mpt[2];
        l = mpt[3];
        h = mpt[4]; }

      // Get min and max, and the scale
      double []minMax = xMinMax.minmax(m);
      double scale = 1;
      // A positive scl takes priority. Otherwise GRAY8 and GRAY16 are stretched so that minMax[1]
      // maps to the type's maximum; for example, 8-bit with minMax[1] of 51 gives a scale of 5.
      // GRAY32 keeps a scale of 1 and stays unscaled.
      if (scl > 0) scale = scl;
      else
        {
        // Scale to the maximal value of the bit depth
        if (typ == ImagePlus.GRAY8) scale = 255.0 / minMax[1];
        if (typ == ImagePlus.GRAY16) scale = 65535.0 / minMax[1]; }

      // Scale magnitudes
      if (scale != 1)
        for (int s = 0; s < slc; s++)
          for (int i = 0; i < wid * hei; i++) m[s][i] *= scale;

      // Collect results
      o[0] = m; o[1] = p; o[2] = t; o[3] = l; o[4] = h;
      
      // Scale angles to 0...255
      double ber = 255.0 / (2.0 * Math.PI);
      // ber maps 2*pi to 255, so with Angle phi spans 0 to 255. With ColorAngle alone the row is
      // replaced by packed RGB ints, which imageOutput detects and writes as a colour image.
      if (p != null)
        {
        if (doAngle)
          {
          for (int s = 0; s < slc; s++)
            for (int i = 0; i < wid * hei; i++) p[s][i] *= ber; }
        else if (doAngleCol)
          { o[1] = colorizeAngles(p); p = null; }}
      // Theta spans 0 to pi, so it is multiplied by twice ber and pi maps to 255.
      if (t != null)
        {
        if (doAngle)
          {
          for (int s = 0; s < slc; s++)
            for (int i = 0; i < wid * hei; i++) t[s][i] *= 2.0 * ber; }
        else if (doAngleCol)
          { o[2] = colorizeAngles(t); t = null; }}
      // Threshold images get the same factor as the magnitudes so they stay comparable; single
      // rows may be null, hence the check per slice.
      if (scale != 1)
        {
        if (l != null)
          for (int s = 0; s < slc; s++)
            if (l[s] != null)
              for (int i = 0; i < wid * hei; i++) l[s][i] *= scale;
        if (h != null)
          for (int s = 0; s < slc; s++)
            if (h[s] != null)
              for (int i = 0; i < wid * hei; i++) h[s][i] *= scale; }}
    else
      {
      // RGB input comes as packed ints, and the results are kept as returned, with no scaling or
      // angle conversion.
      int [][]f = (int [][]) ido;

      // Process image data
      int [][]m = null, p = null, t = null, l = null, h = null;
      if (slc == 1)
        {
        int [][]mpl = xCanny2D.runCanny2DRGB(wid,hei,f[0],dx,dy,doGaussOnly,doConnect,doAng,
                        doNonmax,sigmaX,sigmaY,lowThresRel,highThresRel);
        m = new int[][]{mpl[0]};
        if (mpl[1] != null) p = new int[][]{mpl[1]};
        if (mpl[2] != null) l = new int[][]{mpl[2]};
        if (mpl[3] != null) h = new int[][]{mpl[3]}; }
      else
        {
        int [][][]mpt = xnCanny3D.runCanny3DRGB(wid,hei,slc,f,dx,dy,dz,doGaussOnly,doConnect,
                          doAng,doNonmax,sigmaX,sigmaY,sigmaZ,lowThresRel,highThresRel);
        m = mpt[0];
        p = mpt[1];
        t = mpt[2];
        l = mpt[3];
        h = mpt[4]; }
    
      // Collect results
      o[0] = m; o[1] = p; o[2] = t; o[3] = l; o[4] = h; }
    
    // Finished
    return o; }

  /** Colorize angles
   *
   *	@param a		Image data as double[][].
   *	@return			Image data as int[][].
   */
  public static int[][] colorizeAngles(double [][]a)
    {
    // Allocate color data
    int [][]ra = new int [a.length][];
    // The output has the same shape as the input, with one packed RGB int per value.
    for (int i = 0; i < a.length; i++) ra[i] = new int[a[i].length];

    for (int s = 0; s < a.length; s++)
      {
      for (int i = 0; i < a[s].length; i++)
        {
        // Cut color tupel into 255/6 segments, and interpolate linearly within
        double vlr = ((a[s][i] * 255) / (2 * Math.PI));
        // vlr maps 2*pi to 255 and is cut into six segments of width 42.5: red to yellow, yellow
        // to green, green to cyan, cyan to blue, blue to magenta, magenta to red, with one channel
        // ramping inside each. For an angle of pi, vlr is 127.5, which falls in the fourth segment
        // with remainder 0, giving r 0, g 255, b 255 (cyan).
        int r = 255, g = 255, b = 255;
        if (vlr < 255.0 / 6) 
          { r = 255; g = (int) Math.rint((255.0 * ((vlr)%(255.0 / 6))) / (255.0 / 6)); b = 0; }
        else if (vlr < 2 * 255.0 / 6)
          { r = (int) Math.rint(255.0 - ((255.0 * ((vlr)%(255.0 / 6))) / (255.0 / 6))); g = 255; b = 0; }
        else if (vlr < 3 * 255.0 / 6)
          { r = 0; g = 255; b = (int) Math.rint((255.0 * ((vlr)%(255.0 / 6))) / (255.0 / 6)); }
        else if (vlr < 4 * 255.0 / 6)
          { r = 0; g = (int) Math.rint(255.0 - ((255.0 * ((vlr)%(255.0 / 6))) / (255.0 / 6))); b = 255; }
        else if (vlr < 5 * 255.0 / 6)
          { r = (int) Math.rint((255.0 * ((vlr)%(255.0 / 6))) / (255.0 / 6)); g = 0; b = 255; }
        else
          { r = 255; g = 0; b = (int) Math.rint(255.0 - ((255.0 * ((vlr)%(255.0 / 6))) / (255.0 / 6))); }
        // Color.getRGB packs the three channels with full alpha.
        ra[s][i] = new Color(r,g,b).getRGB(); }}
    return ra; }

    
  /** Get the image, convert it into a data set
   *
   *	@param ip		Actual slice.
   *	@return			Object array with data and information.
   */
  public Object []imageInput(ImageProcessor ip)
    {
    int typ;
    
    // Get image: the one given to setup, even if another window became active while the dialog
    // was open
    if (ima == null)
      {
      // The image is bound on the first call only; later slices reuse it and its stack.
      ima = setupImage;
      if (processStack)
        { if (stack == null) stack = ima.getStack(); }}
    // stackID is advanced before the slice is fetched, so the first call reads slice 1.
    stackID++;
    
    // The processor passed in is not used. The slice is fetched from the stack by stackID, or from
    // the image given to setup.
    ip = null;
    if (processStack)
      ip = stack.getProcessor(stackID);
    else
      ip = ima.getProcessor();

    // Convert and crop image
    ip = ip.crop();
    
    // Generate data and get dimensions
    int wid = ip.getWidth();
    int hei = ip.getHeight();
    int len = wid * hei;
    typ = ima.getType();
    // dep is the full stack size and tells imageOutput when the last slice of an output stack has
    // arrived.
    int dep = ima.getStackSize();
    
    // Perform mode depending image processing
    int slc = dep;
    // Without stack processing, each call is one 2D image.
    if (!processStack) slc = 1;
        
    ima.getProcessor().getNChannels();
    
    // The first call records the size, and the check below rejects any slice whose size differs
    // from it.
    if (mxyz == null) mxyz = new int[3];
    if (mxyz[0] == 0) mxyz[0] = wid;
    if (mxyz[1] == 0) mxyz[1] = hei;
    if (mxyz[2] == 0) mxyz[2] = slc;
    if (mxyz[0] == wid && mxyz[1] == hei && mxyz[2] == slc)
      {
      int sls2 = 0;
      // In volumetric mode the buffer is allocated on slice 1 only and each call writes row
      // stackID - 1, so the volume is complete when stackID reaches slc. Otherwise a one-row
      // buffer is allocated on every call.
      if (slc > 1 && modeIndex > 0)
        { 
        if (stackID == 1)
          if (typ != ImagePlus.COLOR_RGB)
            data = new double[slc][wid*hei];
          else
            idata = new int[slc][wid*hei];
        sls2 = stackID - 1; }
      else
        {
        if (typ != ImagePlus.COLOR_RGB)
          data = new double[1][wid*hei];
        else
          idata = new int[1][wid*hei];
        sls2 = 0; }
      int bdp = 0;
      // Pixels are copied into row sls2 as unsigned values; the RGB case copies the packed ints
      // unchanged.
      switch (typ)
        {
        case ImagePlus.GRAY8:
        case ImagePlus.COLOR_256: bdp = 8;
        							byte[] b = (byte[]) ip.getPixelsCopy();
                          // Java bytes are signed, so negative values are shifted by 256; for
                          // example, -1 becomes 255.
                          for (int i = 0; i < len; i++) 
                          	if (b[i] >= 0) data[sls2] [i] = (double) b[i]; 
                            else data[sls2][i] = (double) (256 + b[i]);
                          break;
        case ImagePlus.GRAY16: bdp = 16;
                          short[] s = (short[]) ip.getPixelsCopy();
                          // The same holds for shorts: -1 becomes 65535.
                          for (int i = 0; i < len; i++)
                          	if (s[i] >= 0) data[sls2][i] = (double) s[i];
                          	else data[sls2][i] = (double) (65536 + s[i]);
                          break;
        case ImagePlus.GRAY32: bdp = 32;
                          float[] f = (float[]) ip.getPixelsCopy();
                          for (int i = 0; i < len; i++) data[sls2][i] = (double) f[i];
                          break;
        case ImagePlus.COLOR_RGB: bdp = 8;
                          int[] it = (int[]) ip.getPixelsCopy();
                          for (int i = 0; i < len; i++) idata[sls2][i] = (int) it[i];
                          break;
        default:          break; }
      // The order of inf matches what run unpacks.
      int []inf = new int[]{wid,hei,slc,dep,typ,bdp};
      if (typ == ImagePlus.COLOR_RGB)
        return new Object[]{idata,inf};
      else
        return new Object[]{data,inf}; }
    else
      IJ.error("Error","Image size "+wid+" x "+hei+" x "+slc+" does not agree with "+mxyz[0]+" x "+mxyz[1]+" x "+mxyz[2]);
    // A null result after the size error makes run return without output.
    return null; }

  /** Get the data set and convert it into the images
   *
   *	@param wid		Image width.
   *	@param hei		Image height.
   *	@param slc		Number of slices.
   *	@param dep		Image depth (#time points).
   *	@param o		Object array with images.
   *	@param typ		Type of original image.
   * 	@return			Void.
   */
  public void imageOutput(int wid, int hei, int slc, int dep, Object []o, int typ)
    {
    boolean doAng = doAngle || doAngleCol;
    // doOut is indexed like o and title; phi and theta share one switch.
    boolean []doOut = new boolean[]{doMagnitude,doAng,doAng,doConnLow,doConnHigh};
  
    for (int ii = 0; ii < 5; ii++)
      if (o[ii] != null && doOut[ii])
        {
        // is walks the rows of o[ii], while stackID2 is the slice position in the output stack:
        // the loop counter for a volume, stackID for a single slice.
        int is = 0;
        for (int s = 1; s <= slc; s++)
          {
          ImageProcessor ip = null;
          ColorModel cm = null;
          int stackID2 = stackID;
          if (slc > 1) stackID2 = s;
          // ColorAngle rows hold packed RGB ints even for gray input, so they take the
          // ColorProcessor branch.
          boolean doColAng = (ii == 1 || ii == 2) && doAngleCol && !doAngle;
          int ls = wid * hei;
          if ((typ == ImagePlus.GRAY8 || typ == ImagePlus.COLOR_256) && !doColAng)
            {
            double [][]d = (double [][]) o[ii];
            byte []r = new byte[ls];
            double val = 0;
            for (int i = 0; i < ls; i++)
              {
              // Values are rounded and clamped to 0 to 255, then those of 128 and up are shifted
              // down by 256 so the byte cast keeps the unsigned bit pattern; for example, 200
              // becomes -56, which ImageJ reads back as 200.
              val = (double) Math.round(d[is][i]);
              if (val < 0) val = 0; else 
              if (val > 255) val = 255;
              if (val >= 128) val -= 256;
              r[i] = (byte) val; }
            // Gray lookup table in which index equals intensity.
            cm = makeDefaultColorModel();
            ip = new ByteProcessor(wid,hei,r,cm);
            ip.setPixels(r); }
          else if (typ == ImagePlus.GRAY16 && !doColAng)
            {
            double [][]d = (double [][]) o[ii];
            short[]r = new short[ls];
            double val = 0;
            for (int i = 0; i < ls; i++)
              { 
              // This is the same scheme for 16 bits: 40000 becomes -25536 and is read back as
              // 40000.
              val = (double) Math.round(d[is][i]); 
              if (val < 0) val = 0; else 
              if (val > 65535) val = 65535;
              if (val >= 32768) val -= 65536;
              r[i] = (short) val; }
            cm = makeDefaultColorModel();
            ip = new ShortProcessor(wid,hei,r,cm);
            ip.setPixels(r); }
          else if (typ == ImagePlus.GRAY32 && !doColAng)
            {
            double [][]d = (double [][]) o[ii];
            float []r = new float[ls];
            for (int i = 0; i < ls; i++) r[i] = (float) d[is][i];
            cm = makeDefaultColorModel();
            ip = new FloatProcessor(wid,hei,r,cm);
            ip.setPixels(r); }
          else if (typ == ImagePlus.COLOR_RGB || doColAng)
            {
            int [][] t = (int [][]) o[ii];
            int []r = new int[ls];
            for (int i = 0; i < ls; i++) r[i] = t[is][i];
            ip = new ColorProcessor(wid,hei,r);
            ip.setPixels(r); }
          is++;
          // The name is made unique against the open windows.
          String nam = checkForImageName(title[ii]);
          if (processStack)
            {
            // A new stack starts at slice 1 and is shown once slice dep is added. Channel, slice
            // and frame counts are copied from the source so hyperstacks and composites keep their
            // layout.
            if (stackID2 == 1) nstack[ii] = new ImageStack(wid,hei,cm);
            nstack[ii].addSlice(stack.getSliceLabel(stackID2),ip);
            if (stackID2 == dep)
              {
              ImagePlus aIP = ima.createImagePlus();
              aIP.setStack(nam,nstack[ii]);
              int[] dimensions = ima.getDimensions();
              aIP.setDimensions(dimensions[2], dimensions[3], dimensions[4]);        
              if(ima.isHyperStack()) aIP.setOpenAsHyperStack(true);
              if(ima.isComposite()) aIP = new CompositeImage(aIP, ((CompositeImage)ima).getMode());
              aIP.show(); }}
          else
            {
            // Without stack processing, each result is shown at once as its own image.
            ImagePlus aIP = new ImagePlus(nam,ip);
            aIP.show(); }}}}

  /** Generate new name
   *
   *	@param name		Name trail.
   *	@return			Final name.
   */
  private static String checkForImageName(String name)
    {
    // Titles are compared in lower case, and the returned name is lower case too.
    String s = name.toLowerCase();
    int []wList = WindowManager.getIDList();
    int nImages = wList.length;
    int num = 0;
    for (int i = 0; i < nImages; i++)
      {
      ImagePlus aIP = WindowManager.getImage(wList[i]);
      String aI = aIP.getTitle();
      aI = aI.toLowerCase();

      // Each open window whose title starts with the name raises the counter by one, and a numeric
      // suffix first lifts it to that number. For example, one window titled "canny magnitudes"
      // makes num 1, so the new name is "canny magnitudes 1".
      if (aI.indexOf(s) == 0)
        {
        aI = aI.substring(s.length());
        if (aI.length() > 0)
          try { int a = new Integer(aI).intValue(); if (a > num) num = a; }
          catch (Exception e) {;}
        num++; }}
    
    // Compile final image's name
    String []nam = new String[1];
    nam[0] = s;
    // With no match the bare name is kept.
    if (num > 0) nam[0] = s + " " + num;
    return nam[0]; }

  /** Create color model
   *
   *	@return			Color model.
   */
  private static ColorModel makeDefaultColorModel()
    {
    ColorModel cm = null;
    byte rs[] = new byte[256];
    byte gs[] = new byte[256];
    byte bs[] = new byte[256];
    // Identity gray table: entry g has red, green and blue all equal to g.
    for (int g = 0; g < 256; g++)
      { rs[g] = (byte) g; gs[g] = (byte) g; bs[g] = (byte) g; }
    cm = new IndexColorModel(8,256,rs,gs,bs);
    return cm; }

  /** Provides dialog
   *
   *	@return			Flag.
   */
  private boolean showDialog()
    {
    // Generate new dialog
    if (Recorder.record || IJ.macroRunning())
      gd = new GenericDialog("Canny edge detection of "+imageTitle);
    else
      gd = new xNonBlockingGenericDialog("Canny edge detection of "+imageTitle);
  
    // Generate menu
    gd.addNumericField("Xsize: pixel / voxel size in x",dx,1,8,"");
    // Order matters, because dialogItemChanged reads the fields back in sequence and
    // EnableDisableThread addresses them by index: numeric fields 0 to 8 are x, y and z size, x, y
    // and z sigma, low and high threshold, and scale.
    gd.addNumericField("Ysize: pixel / voxel size in y",dy,1,8,"");
    gd.addNumericField("Zsize: pixel / voxel size in z",dz,1,8,"");
    // Checkbox indices used elsewhere: 0 Gauss only, 1 non-maxima, 2 connect, 3 to 5 magnitude,
    // angle and colour angle, 6 and 7 ConnLow and ConnHigh, 8 entire stack.
    gd.addCheckbox("Gauss filtering only?",doGaussOnly);
    gd.addNumericField("X-sigma, Gauss filter sigma x",sigmaX,1,8,"");
    gd.addNumericField("Y-sigma, Gauss filter sigma y",sigmaY,1,8,"");
    gd.addNumericField("Z-sigma, Gauss filter sigma z",sigmaZ,1,8,"");
    gd.addCheckbox("Non-maxima suppression?",doNonmax);
    gd.addCheckbox("Connect regions?",doConnect);
    gd.addNumericField("Low relative threshold",lowThresRel,1,8,"");
    gd.addNumericField("High relative threshold",highThresRel,1,8,"");
    gd.addMessage("Create output images from:");
    String capt[] = {"Magnitude", "Angle", "ColorAngle"};
    boolean val2[] = {doMagnitude, doAngle, doAngleCol};
    gd.addCheckboxGroup(1,3,capt,val2);
    String cap2[] = {"ConnLow", "ConnHigh"};
    boolean v2[] = {doConnLow, doConnHigh};
    gd.addCheckboxGroup(1,2,cap2,v2);
    gd.addNumericField("Scaling factor for output image",scl,1,8,"");
    // The stack controls exist only for more than one slice; the listener and the enable thread
    // test the same condition, so the indices stay in step.
    if (stackSize > 1) 
      {
      gd.addCheckbox("Entire stack processing?", processStack);
      gd.addChoice("Canny edge detection mode",mode,mode[modeIndex]); }
        
    // Generate help
    hlp = new xImageJhelp(gd,hlpText);
    hlp.createHelpButton();
  
    // Register listeners and show dialog
    gd.addDialogListener(this);
    // The listener is registered before showing, so each change updates the static settings and
    // the control states while the dialog is open.
    gd.showDialog();
    if (gd.wasCanceled()) return false;
    if (gd.invalidNumber()) { IJ.error("Error","Invalid input number"); return false; }
    // Registering the class keeps ImageJ from unloading it, so the static settings survive as
    // defaults for the next run.
    IJ.register(this.getClass());
    return true; }
  
  /** Extracts values from the menu
   *
   *	@param e		Event.
   *	@return			Flag for success.
   */
  public boolean dialogItemChanged(GenericDialog gd, AWTEvent e)
    {
    // Event: "Angle" and "ColorAngle" exclude each other
    if (e != null && e.getID() == 701)
      {
      // Checkboxes 4 and 5 are Angle and ColorAngle, and ticking one clears the other, except
      // while a macro runs, when the states come from the macro.
      Vector ch = gd.getCheckboxes();
      if ((Checkbox) ch.elementAt(5) == e.getSource() && 
          !ij.IJ.macroRunning()) ((Checkbox) ch.elementAt(4)).setState(false);
      else if ((Checkbox) ch.elementAt(4) == e.getSource() && 
               !ij.IJ.macroRunning()) ((Checkbox) ch.elementAt(5)).setState(false); }
    
    // Extract values
    dx = (double) gd.getNextNumber();
    // The reads must follow the order in which showDialog added the controls, or values land in
    // the wrong settings.
    dy = (double) gd.getNextNumber();
    dz = (double) gd.getNextNumber();
    doGaussOnly = gd.getNextBoolean();
    sigmaX = (double) gd.getNextNumber();
    sigmaY = (double) gd.getNextNumber();
    sigmaZ = (double) gd.getNextNumber();
    doNonmax = gd.getNextBoolean();
    doConnect = gd.getNextBoolean();
    lowThresRel = (double) gd.getNextNumber();
    highThresRel = (double) gd.getNextNumber();
    doMagnitude = gd.getNextBoolean();
    doAngle = gd.getNextBoolean();
    doAngleCol = gd.getNextBoolean();
    doConnLow = gd.getNextBoolean();
    doConnHigh = gd.getNextBoolean();
    scl = (double) gd.getNextNumber();
    
    // The stack controls are read only when they were created.
    if (stackSize > 1) 
      {
      processStack = gd.getNextBoolean();
      modeIndex = gd.getNextChoiceIndex(); }

    // Enable / disable switches
    EnableDisableThread edt = new EnableDisableThread(stackSize,modeIndex,processStack,doConnect,this.gd);
    // Current values are passed in by copy, so the thread works from the state at this event.
    edt.start();
    return true; }
  
  /** Enable / disable GUI dialog switches
   */
  private static class EnableDisableThread extends Thread
    {
    /**
     * Snapshot of the settings at the event that started the thread.
     */
    private int stackSize = 0, modeIndex = 0;
    private boolean processStack = false, doConnect = false;
    private GenericDialog gd; 
    
    public EnableDisableThread(int stackSize, int modeIndex, boolean processStack, boolean doConnect, 
    		GenericDialog gd){
      this.stackSize = stackSize;
      this.modeIndex = modeIndex;
      this.processStack = processStack;
      this.doConnect = doConnect;
      this.gd = gd;
    }
    
    public void run()
      {
      Vector tf = gd.getNumericFields();
      Vector ch = gd.getCheckboxes();

      // The thresholds (fields 6 and 7) and ConnLow and ConnHigh (checkboxes 6 and 7) only matter
      // when connecting regions; when that is off, the two outputs are also unticked unless a
      // macro runs.
      if (doConnect) 
        {
        ((TextField)tf.elementAt(6)).setEnabled(true);
        ((TextField)tf.elementAt(7)).setEnabled(true);
        ((Checkbox)ch.elementAt(6)).setEnabled(true);
        ((Checkbox)ch.elementAt(7)).setEnabled(true); }
      else
        {
        ((TextField)tf.elementAt(6)).setEnabled(false);
        ((TextField)tf.elementAt(7)).setEnabled(false);
        if (!ij.IJ.macroRunning()) {
          ((Checkbox)ch.elementAt(6)).setState(false);
          ((Checkbox)ch.elementAt(7)).setState(false); }
        ((Checkbox)ch.elementAt(6)).setEnabled(false);
        ((Checkbox)ch.elementAt(7)).setEnabled(false); }
      
      Vector c = gd.getChoices();
      // Z size and Z sigma (fields 2 and 5) apply only to volumetric mode; without stack
      // processing the mode choice is reset to slice-wise and locked.
      if (stackSize > 1) 
        {
        if (processStack)
          {
          if (modeIndex == 1)
            {
            ((TextField)tf.elementAt(2)).setEnabled(true);
            ((TextField)tf.elementAt(5)).setEnabled(true); }
          else
            {
            ((TextField)tf.elementAt(2)).setEnabled(false);
            ((TextField)tf.elementAt(5)).setEnabled(false); }
          ((Choice)c.elementAt(0)).setEnabled(true); }
        else
          {
          ((TextField)tf.elementAt(2)).setEnabled(false);
          ((TextField)tf.elementAt(5)).setEnabled(false);
          if (!ij.IJ.macroRunning()) ((Choice)c.elementAt(0)).select(0);
          ((Choice)c.elementAt(0)).setEnabled(false); }}
      return; }}}
