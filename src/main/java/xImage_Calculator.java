/*
 * ImageJ filter plugin that evaluates user-typed Java, compiled at run time with Janino, over the
 * currently open images and shows the results as new images. setup records each open window's size
 * and type, then shows the dialog; dialogItemChanged copies the dialog values into static fields
 * that persist between invocations. run works only on its first call: it finds the output size
 * from the referenced images, and imageInput loads their pixels into float or int arrays. An
 * expression without '[' is evaluated once per voxel by operationPixel; otherwise operationFull
 * compiles the text as a method body. imageOutput turns the result arrays into processors and
 * windows, while a Swing timer reports progress from stageCounter.
 */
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
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.swing.Timer;

import org.codehaus.janino.ClassBodyEvaluator;
import org.codehaus.janino.ExpressionEvaluator;

import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xImageJhelp;
import xjava.utilities.xNonBlockingGenericDialog;

/**
 * Implements PlugInFilter for the setup/run protocol, DialogListener to read dialog values as they
 * change, and ActionListener to receive the progress timer's ticks.
 */
public class xImage_Calculator implements PlugInFilter, DialogListener, ActionListener {

	/** Variables for the class */

	// variables of the calculator
    private static boolean oneArray = false;
    /**
     * Also chosen in the dialog; when set, every slice of each referenced image is read and the
     * output can become a stack; when clear, run forces every depth to 1.
     */
    private static boolean processStack = false;
    // the following parameter keeps the names of the open images that can be selected
    private static String[] sourcesList = new String[0];
	// contains the command line with the operation to be performed
	private static String operations = "";
	// output formats offered in the dialog and their ImagePlus type codes
	private static String[] numbitsBid =
						new String[] {
										"byte gray",
										"short gray",
										"float gray", 
										"int color",
										"int color, per channel"};
	/**
	 * ImagePlus type codes for the entries of numbitsBid at the same index: GRAY8, GRAY16, GRAY32,
	 * then COLOR_RGB twice. The two color choices share a code, so the pixel code tells them apart
	 * by numbitsBidIndex (3 or 4).
	 */
	private static int[] numbitsBidI =	new int[] {
										0,
										1,
										2,
										4,
										4 };
	// "byte gray" is the default output format
	private static int numbitsBidIndex = 0; 
	/**
	 * Kept so that showDialog can fill it and the help button can attach to it.
	 */
	private GenericDialog gd;
    /**
     * Set in setup when any open image has more than one slice.
     */
    private boolean stackAvailable;
    /**
     * ImageJ calls run once per slice when DOES_STACKS is returned; the calculation happens only
     * while this is 0, so it runs once per invocation.
     */
    private int stackID = 0;  // counter for the number of the slices
    /**
     * Output stack filled slice by slice in imageOutput and created on the first slice.
     */
    private ImageStack nstack = null;
    
    // internal use parameters
    private int[] openImaList; // a list of currently open image-windows
    /**
     * Not read anywhere in the shown code.
     */
    private String[] selectedLabels = null;
    /**
     * Per open window (same index as openImaList): width, height and depth in voxels. An entry is
     * set to null in run when the operation text does not mention that image, and every later step
     * skips null entries.
     */
    private int[][] mxyz = null; // 3 x open image files
    /**
     * ImagePlus type code per open window, used to choose between gmas and imas when reading
     * pixels.
     */
    private int[] typs = null;
    /**
     * Gray pixel data as [image][slice][x + y*width], converted to float whatever the source bit
     * depth.
     */
    private float[][][] gmas;
    /**
     * RGB pixel data as [image][slice][x + y*width], holding packed int colors.
     */
    private int[][][] imas;
    /**
     * Set when evaluation fails or yields no image; any later run call of this instance then
     * returns at once.
     */
    private boolean abbruch = false;
    /**
     * Output size {width, height, depth}: the maximum over referenced inputs, or the size array
     * returned by a full-mode snippet, which may have only two entries.
     */
    private int[] omxyz = null;
    /**
     * Float result as [slice][pixel], used for gray output formats; at most one of ogima and oiima
     * is filled per run.
     */
    private float[][] ogima = null;
    /**
     * Packed RGB result as [slice][pixel], used for color output.
     */
    private int[][] oiima = null;
    
    // threading and timing
    private String title = "Image Calculator";
    /**
     * Fires every 100 ms while run is working and calls actionPerformed to update the status bar.
     */
    private Timer monitor;
    /**
     * Progress measure counted in image rows: pixel mode adds one per row, full mode sets fixed
     * fractions; actionPerformed divides it by height × depth.
     */
    private int stageCounter = 0;

    // image name internal, if none given (if started e.g. from an old macro)
    private String imageTitle = null;

	// the help window that opens by button push
	private xImageJhelp hlp;
	// help text for dialog box
	private String hlpText = 
"This program provides an extended image calculator for 2D or 3D images.  \n"+
"Instead of a few restricted operations, this program allows an unlimited \n"+
"number of numerical expressions on a subset of the open images or \n"+
"stacks.  Regular java expressions can be provided as expressions for \n"+
"calculation of the resulting pixel values from the original pixel \n"+
"valuse.  Alternatively, java program snippets can be specified for \n"+
"assessing and changing the full image variables.  The advantage of this \n"+
"mode is that the pixel values can be optionally combined at arbitrary \n"+
"positions.  \n\n"+
"The plugin also allows correct processing for data volumes larger \n"+
"than 2^31 voxels (i.e. data larger than the array size limit of java).  \n\n"+
"The following arguments are available:\n" +
"1 - Operations for the image calculator (java syntax): this field \n" +
"    specifies the operations to be performed on the image(s).  Regular \n" +
"    java expressions must be specified.  A variable is assigned for each \n" +
"    open image or image stack.  The valid variable names i0, i1,... are \n" +
"    listed above the field provided for the operations.  The variables \n" + 
"    i0, i1,...  possess \"float\" format for gray level images and \n"+
"    \"int\" format for color images.  In addition, the voxel position \n"+
"    at (x, y, z) is given by integer variables named x, y, z.\n"+
"    \n"+
"    For instance, the operation \n" +
"    \n" +
"---------------------------------------------------------------------------------------------\n" +
"(i0 + i1) / 2\n" +
"---------------------------------------------------------------------------------------------\n" +
"    \n"+
"    yields the mean value of image i0 and image i1.  The operation \n" +
"    \n" +
"---------------------------------------------------------------------------------------------\n" +
"(i0 > 170)? \n" +
"---------------------------------------------------------------------------------------------\n" +
"    java.awt.Color.red.getRGB() : java.awt.Color.black.getRGB()\n" +
"    \n" +
"    displays a mask where regions higher than 170 are red.  The operation \n" +
"    \n" +
"---------------------------------------------------------------------------------------------\n" +
"(i0==255)? -16711936 : \n" +
"---------------------------------------------------------------------------------------------\n" +
"    ((i1==255)? -16776961 : ((i2==255)? -16777216 : -65536))\n" +
"    \n" +
"    takes three binary images i0, i1, i2 and creates a colored mask \n" +
"    out of it.  The operation \n" +
"    \n" +
"---------------------------------------------------------------------------------------------\n" +
"Math.pow(i0, 2.)\n" +
"---------------------------------------------------------------------------------------------\n" +
"    \n"+
"    yields the power of two of the image i0.  Or the operation \n" +
"    \n" +
"---------------------------------------------------------------------------------------------\n" +
"i0 + x\n" +
"---------------------------------------------------------------------------------------------\n" +
"    \n"+
"    creates a copy of the image i0 overlayed by a ramp.  And \n" +
"    \n" +
"---------------------------------------------------------------------------------------------\n" +
"x // i0\n" +
"---------------------------------------------------------------------------------------------\n" +
"    \n"+
"    creates the ramp only.  In this case, instead of a simple command \n" +
"    \"x\" (which would create no image), a comment \"i0\" is attached \n" +
"    to the command (\"//\" means a comment in java).  The reason for \n" +
"    why this is necessary is to provide a clue about the size of the \n" +
"    resulting image which now turns out to be equal to the size of \n" +
"    image i0.\n" +
"    \n" +
"---------------------------------------------------------------------------------------------\n" +
"Math.sqrt(Math.pow(100 - x, 2) + Math.pow(200 - y, 2)) // i0\n" +
"---------------------------------------------------------------------------------------------\n" +
"    \n" +
"    creates an image of the same size as i0 containing a halo with \n" +
"    the center of (100, 200).\n" +
"    \n" +
"---------------------------------------------------------------------------------------------\n" +
"(Math.sqrt(Math.pow(150 - x, 2) + \n" +
" Math.pow(200 - y, 2)) < 100)? 255 : 0 // i0\n" +
"---------------------------------------------------------------------------------------------\n" +
"    \n"+
"    creates an image of the same size as i0 containing a circular mask \n" +
"    around point (100, 200).  The comment \"// i0\" is necessary for the \n" +
"    definition of the image size to the size of i0.\n" +
"    \n" +
"---------------------------------------------------------------------------------------------\n" +
"(Math.sqrt(Math.pow(mx / 2 - x, 2) + \n" +
" Math.pow(my / 2 - y, 2)) < mx / 2)? i3 : 0\n" +
"---------------------------------------------------------------------------------------------\n" +
"    \n"+
"    takes the content of the image and uses the variables mx and my \n" +
"    holding the image size.  Finally, \n" +
"    \n" +
"---------------------------------------------------------------------------------------------\n" +
"(((int)i0 ^ (int)i1) > 0)? 255 : 0\n" +
"---------------------------------------------------------------------------------------------\n" +
"    \n"+
"    performs an exclusive OR operation of image i0 and image i1. \n" +
"    \n" +
"    \n" +
"    Instead of working pixelwise, the full images can also be modified \n" +
"    by java program snippets.  Full image mode is assumed as soon as \n" +
"    square brackets can be found in the command lines.  In this case \n" +
"    in addition to the variable names i0, i1,..., the image sizes are \n" +
"    given by int[] variables m0, m1,... of length 3 containing the \n" +
"    number of voxels of the open images x, y, z.  As return value, an \n" +
"    array of objects must be provided containing an int[] array with \n" +
"    the size of the output image and either a float[] (for gray level \n" +
"    images) or an int[] (for color images) array containing the output \n" +
"    image itself.  For instance, \n" +
"    \n" +
"---------------------------------------------------------------------------------------------\n" +
"float[] out = new float[i0.length];\n" +
"for (int ii = 0; ii < out.length; ii++) \n" +
"    out[ii] = (i0[ii] + i1[ii]) / 2f;\n" +
"return new Object[] { m0, out };\n" +
"---------------------------------------------------------------------------------------------\n" +
"    \n"+
"    performs the same operation as the pixelwise operation (i0 + i1) / 2 \n" +
"    above.\n" +
"    \n" +
"---------------------------------------------------------------------------------------------\n" +
"long anz = 0;\n" +
"double sum = 0;\n" +
"for (int jj = 0; jj < i0.length; jj++) \n" +
"    for (int ii = 0; ii < i0[jj].length; ii++) {\n" +
"        anz++;\n" +
"        sum += i0[jj][ii];\n" +
"    }\n" +
"IJ.showMessage(\" \", \"Number of voxels: \" + anz + \", Sum: \" + sum);\n" +
"return new Object[] { m0, null };\n" +
"---------------------------------------------------------------------------------------------\n" +
"    \n" +
"    Returns the number of voxels (or pixels) and the sum of all \n" +
"    values  in an image volume (or image).  The volume might \n" +
"    eventually contain more than 2^31 voxels.  \n" +
"    \n" +
"---------------------------------------------------------------------------------------------\n" +
"float value = 10f;\n" +
"int[] mm = m0;\n" +
"int anz = 0;\n" +
"for (int ii = 0; ii < i0.length; ii++) \n" +
"    if (i0[ii] >= value) anz++;\n" +
"IJ.showMessage(\" \", \"Number of pixels: \" + anz);\n" +
"return new Object[] { mm, null };\n" +
"    \n" +
"    Counts all pixels (or voxels) in the image (or volume) with a value \n" +
"    larger or equal 10.  Or\n" +
"    \n" +
"---------------------------------------------------------------------------------------------\n" +
"int offx = (m3[0] - m5[0]) / 2;\n" +
"int offy = (m3[1] - m5[1]) / 2;\n" +
"float[] out = (float[])i3.clone();\n" +
"for (int jj = 0; jj < m5[1]; jj++) \n" +
"    for (int ii = 0; ii < m5[0]; ii++) \n" +
"\tout[ii + offx + (jj + offy) * m3[0]] = \n" +
"\t    (i3[ii+offx + (jj+offy) * m3[0]] + \n" +
"\t     i5[ii + jj * m5[0]]) / 2f;\n" +
"return new Object[] { m3, out };\n" +
"---------------------------------------------------------------------------------------------\n" +
"    \n" +
"    takes the smaller image i5 and puts it into the center of the \n" +
"    larger image i3.\n" +
"    \n" +
"    Or it is even possible to create your own images:\n" +
"    \n" +
"---------------------------------------------------------------------------------------------\n" +
"int mx = 256;\n" +
"int my = 200;\n" +
"float[] out = new float[mx * my];\n" +
"for (int jj = 0; jj < my; jj++) \n" +
"    for (int ii = 0; ii < mx; ii++) out[ii + jj * mx] = ii;\n" +
"return new Object[] { new int[] { mx, my }, out };\n" +
"---------------------------------------------------------------------------------------------\n" +
"    \n" +
"    creates an image containing a ramp, or\n" +
"    \n" +
"---------------------------------------------------------------------------------------------\n" +
"int mx = 256;\n" +
"int my = 200;\n" +
"float[] out = new float[mx * my];\n" +
"for (int jj = 0; jj < my; jj++) \n" +
"    for (int ii = 0; ii < mx; ii++) {\n" +
"        if (Math.sqrt(Math.pow(ii - mx / 2, 2) + \n" +
"                      Math.pow(jj - my / 2, 2)) < 80) \n" +
"            out[ii + jj * mx] = 255;\n" +
"    }\n" +
"return new Object[] { new int[] { mx, my }, out };\n" +
"---------------------------------------------------------------------------------------------\n" +
"    \n" +
"    creates an image containing a circle mask in the center, or\n" +
"    \n" +
"---------------------------------------------------------------------------------------------\n" +
"// switch colors 1 and 2\n" +
"int rr1 = 0;\n" +
"int gg1 = 64;\n" +
"int bb1 = 0;\n" +
"int rr2 = 255;\n" +
"int gg2 = 139;\n" +
"int bb2 = 245;\n" +
"int[] out = new int[i0.length];\n" +
"for (int ii = 0; ii < out.length; ii++) {\n" +
"    Color col = new Color(i0[ii]);\n" +
"    int rr = col.getRed();\n" +
"    int gg = col.getGreen();\n" +
"    int bb = col.getBlue();\n" +
"    if (rr == rr1 && gg == gg1 && bb == bb1) {\n" +
"        rr = rr2;\n" +
"        gg = gg2;\n" +
"        bb = bb2;\n" +
"    } else if (rr == rr2 && gg == gg2 && bb == bb2) {\n" +
"        rr = rr1;\n" +
"        gg = gg1;\n" +
"        bb = bb1;\n" +
"    }\n" +
"    out[ii] = new Color(rr, gg, bb).getRGB();\n" +
"}\n" +
"return new Object[] { m0, out };\n" +
"---------------------------------------------------------------------------------------------\n" +
"    \n" +
"    takes a color image and changes dark green (0,64,0) to \n" +
"    pink (255,139,245), or\n" +
"    \n" +
"---------------------------------------------------------------------------------------------\n" +
"int[] mm = m0;\n" +
"float[] inBW = i0;\n" +
"int[] inRGB = i1;\n" +
"float[] out = new float[inRGB.length];\n" +
"int[] uni = xjava.utilities.xUnique.getUnique(inRGB);\n" +
"String str = \"\";\n" +
"float[] means = new float[uni.length];\n" +
"for (int jj = 0; jj < uni.length; jj++) {\n" +
"    int anz = 0;\n" +
"    for (int ii = 0; ii < inBW.length; ii++) \n" +
"        if (inRGB[ii] == uni[jj]) {\n" +
"            means[jj] += inBW[ii];\n" +
"            anz++;\n" +
"        }\n" +
"    means[jj] /= anz;\n" +
"}\n" +
"for (int jj = 0; jj < uni.length; jj++) {\n" +
"    str += \"RGB: \" + uni[jj] + \", BW: \" + means[jj] + \"\\n\";\n" +
"    for (int ii = 0; ii < inBW.length; ii++) \n" +
"        if (inRGB[ii] == uni[jj]) \n" +
"            out[ii] = means[jj];\n" +
"}\n" +
"IJ.showMessage(\"Unique values\", str);\n" +
"return new Object[] { mm, out };\n" +
"---------------------------------------------------------------------------------------------\n" +
"    \n" +
"    takes a gray level image i0 and a color image i1 showing regions \n" +
"    of segmented phases.  From those images, it calculates and displays \n" +
"    the mean values for each phase and builds a new image containing \n" +
"    the phases from i1 with the mean values from i0.  Or \n" +
"    \n" +
"---------------------------------------------------------------------------------------------\n" +
"int max = 255;\n" +
"int mx = 256;\n" +
"int my = 200;\n" +
"float[] out = new float[mx * my];\n" +
"for (int jj = 0; jj < my; jj++) \n" +
"    for (int ii = 0; ii < mx; ii++) {\n" +
"        double px = -2. + (double)ii / 100.;\n" +
"        double py = -1. + (double)jj / 100.;\n" +
"    \n" +
"        double zx = 0.0, zy = 0.0;\n" +
"        double zx2 = 0.0, zy2 = 0.0;\n" +
"        int value = 0;\n" +
"        while (value < max && zx2 + zy2 < 4.0) {\n" +
"            zy = 2.0 * zx * zy + py;\n" +
"            zx = zx2 - zy2 + px;\n" +
"            zx2 = zx * zx;\n" +
"            zy2 = zy * zy;\n" +
"            value++;\n" +
"        }\n" +
"        out[ii + jj * mx] = 50f * (float)Math.log(value);\n" +
"    }\n" +
"return new Object[] { new int[] { mx, my }, out };\n" +
"---------------------------------------------------------------------------------------------\n" +
"    \n" +
"    creates the famous Mandelbrot fractal!\n" +
"    \n" +
"    The tool also allows to evaluate 3D image volumes. For instance, \n" +
"    \n" +
"---------------------------------------------------------------------------------------------\n" +
"int mx = 128;\n" +
"int my = 128;\n" +
"int mz = 128;\n" +
"float[] out = new float[mx * my * mz];\n" +
"for (int kk = 0; kk < mz; kk++) \n" +
"    for (int jj = 0; jj < my; jj++) \n" +
"        for (int ii = 0; ii < mx; ii++) {\n" +
"            if (Math.sqrt(Math.pow(ii - mx / 2, 2) + \n" +
"                          Math.pow(jj - my / 2, 2) + \n" +
"                          Math.pow(kk - mz / 2, 2)) < 50) \n" +
"                out[ii + jj * mx + kk * mx * my] = 255;\n" +
"        }\n" +
"return new Object[] { new int[] { mx, my, mz }, out };\n" +
"---------------------------------------------------------------------------------------------\n" +
"    \n" +
"    creates an image containing a spheric mask in the center \n" +
"    (make sure to check the \"Process entire stack?\" flag).  \n" +
"    \n" +
"---------------------------------------------------------------------------------------------\n" +
"float[] out = new float[m0[0] * m0[1] * m0[2]];\n" +
"int ind = 0;\n" +
"for (int kk = 0; kk < m0[2]; kk++) \n" +
"    for (int jj = 0; jj < m0[1]; jj++) \n" +
"        for (int ii = 0; ii < m0[0]; ii++) {\n" +
"            if (Math.sqrt(Math.pow(ii - m0[0] / 2, 2) + \n" +
"                          Math.pow(jj - m0[1] / 2, 2) + \n" +
"                          Math.pow(kk - m0[2] / 2, 2)) < \n" +
"                          m0[0] / 2) \n" +
"                out[ind] = i0[ind];\n" +
"            ind++;\n" +
"        }\n" +
"return new Object[] { m0, out };\n" +
"---------------------------------------------------------------------------------------------\n" +
"    \n" +
"    Takes the image volume i0 and masks out a spheric region around the \n" +
"    volume center by setting zero in the remaining areas.\n" +
"    \n" +
"    For very large image volumes, there is the very nasty and ugly java \n" +
"    intrinsic problem of allowing maximal array sizes of 2^31 only.  So \n" +
"    for large volume sizes mx, my, mz one single array might exceed \n" +
"    2^31.  In order to override this problem, the plugin allows to store \n" +
"    volumes in an array of arrays instead.  Thus instead of \n" +
"    vol[mx * my * mz], the volume can be stored in vol[mz][mx * my].  As \n" +
"    soon as the plugin detects a sequence \"][\" within the code, is \n" +
"    assumes this storing mode where the code is probably slightly \n" +
"    embarrassing, but free of \n" +
"    the 2^31 problem.\n" +
"    \n" +
"    The code with the same functionality as the previous example then \n" +
"    looks like this:\n" +
"    \n" +
"---------------------------------------------------------------------------------------------\n" +
"float[][] out = new float[m0[2]][m0[0] * m0[1]];\n" +
"for (int kk = 0; kk < m0[2]; kk++) {\n" +
"    int ind = 0;\n" +
"    for (int jj = 0; jj < m0[1]; jj++) \n" +
"        for (int ii = 0; ii < m0[0]; ii++) {\n" +
"            if (Math.sqrt(Math.pow(ii - m0[0] / 2, 2) + \n" +
"                          Math.pow(jj - m0[1] / 2, 2) + \n" +
"                          Math.pow(kk - m0[2] / 2, 2)) < \n" +
"                          m0[0] / 2) \n" +
"                out[kk][ind] = i0[kk][ind];\n" +
"            ind++;\n" +
"        }\n" +
"}\n" +
"return new Object[] { m0, out };\n" +
"---------------------------------------------------------------------------------------------\n" +
"    \n" +
"    This example performs the same operations as the script before, but \n" +
"    by representing the volume in a [mz][mx*my] array instead of a \n" +
"    [mx*my*mz] array.\n" +
"    \n" +
"2 - Format for output image: the format of the output image(s) can be \n" +
"    selected here.\n" +
"3 - Process image data in one single array ([mx*my*mz] instead of \n" +
"    [mz][mx*my])? usually this parameter is selected automatically and \n" +
"    defines the mode the image volumes are processed in (if checked \n" +
"    [mx*my*mz], otherwise [mz][mx*my], for volumes only).\n" +
"4 - Entire stack processing? valid if operation is to be performed on one \n" +
"    or more image stacks.\n";

	/** Methods of the class */
	
    // construct a PlugInFilter object, check properties of the selected image(s)
    public int setup(String arg, ImagePlus imp) {
	
    	// Assigned here but not read elsewhere in the shown code.
    	if (imp!=null) imageTitle=imp.getTitle();

    	// determine, which files have been loaded yet
        openImaList = WindowManager.getIDList();
        // WindowManager.getIDList returns null when no image is open, so an empty list keeps the
        // array loops below valid.
        if (openImaList==null) openImaList = new int[0];
		// All per-image arrays are indexed by the position in openImaList, so entry ii of mxyz,
		// typs, gmas and imas describes window openImaList[ii].
		sourcesList = new String[openImaList.length]; // internal use
		mxyz = new int[openImaList.length][];
		typs = new int[openImaList.length];
		gmas = new float[openImaList.length][][];
		imas = new int[openImaList.length][][];
		stackAvailable=false;  // image stack
		int cntr = 0;
		// loop over all open windows
		for(int ii = 0; ii < openImaList.length; ii++) {
			// A window may have closed since the ID list was taken; such entries stay null in
			// mxyz.
			ImagePlus ima = WindowManager.getImage(openImaList[ii]);
			if (ima!=null) {
				// reference to currently open windows
				sourcesList[cntr++] = getLabel(ima);
				// properties in terms of image size type and stack slices for each image
				// which are relevant for the tool
				mxyz[ii] = new int[3];
				// The stored size is the full image, not any selection, and imageInput reads width
				// × height values per slice on the strength of it.
				mxyz[ii][0] = ima.getWidth();
				mxyz[ii][1] = ima.getHeight();
				// The full stack depth is recorded even when processStack is off; run later resets
				// it to 1 in that case.
				mxyz[ii][2] = ima.getStackSize();
				// image type as defined in ImagePlus (GRAY8, GRAY16, GRAY32, COLOR_256, COLOR_RGB)
				typs[ii] = ima.getType();
				// is the current image a stack?
				if (mxyz[ii][2] > 1) stackAvailable = true;
			}
		}
		// in case of no images, clean up areas
        if(sourcesList.length == 0) sourcesList = new String[0];
			
		// operate the dialog window popup
		if (!showDialog(imp)) return DONE;

		// finally return the flags defined in the interface PlugInFilter
		int flags = 	NO_UNDO +
						NO_CHANGES;
		// NO_CHANGES and NO_UNDO follow from the inputs never being modified; results always go to
		// new windows. DOES_STACKS makes ImageJ call run for each slice, which the stackID counter
		// reduces to one real pass.
		return (processStack) ? flags + DOES_ALL + DOES_STACKS : flags + DOES_ALL;
	}
    
    // build a label for the image: its path and title, or title and properties
    private static String getLabel(ImagePlus ip) {
		// The label is built from the original file directory plus the title, with the title added
		// only if the directory text does not already contain it.
		if (ip == null) return(null);
		String label = "";
		// file info might have been lost, because e.g. an image was modified after opening
		if ( ip.getOriginalFileInfo()!=null) {
            // use forward slashes in the directory path
			if (ip.getOriginalFileInfo()!=null && ip.getOriginalFileInfo().directory!=null)
				label += ip.getOriginalFileInfo().directory.replace('\\','/');
			// check whether directory is already the title
			if (label.indexOf(ip.getTitle())<0 || label.trim().length()==0) label += ip.getTitle();
        } else if (ip.getImage()!=null && ip.getFileInfo()!=null) {
            if (ip.getOriginalFileInfo()!=null && ip.getOriginalFileInfo().directory!=null)
            	label += ip.getFileInfo().directory.replace('\\','/');
            // check whether directory is already the title
            if (label.indexOf(ip.getTitle())<0 || label.trim().length()==0) label += ip.getTitle();
		} else {
			// Without file information the label is made of the title, the dimensions, the numeric
			// ImagePlus type and the channel and frame counts, e.g. "blobs 256 x 254 x 1, 0, 1,
			// 1".
			label += ip.getTitle() + " " + ip.getWidth() + " x " + ip.getHeight() + " x " + ip.getNSlices() + ", " + ip.getType() + ", " + ip.getNChannels() + ", " + ip.getNFrames();
		}
		return label;
	}

	// in run( ) everything happens
	// first we check, which images are affected by the user input
	// second we read in the image data
	// third we perform all the operations
	// fourth we display the result
	public void run(ImageProcessor ip) {

		// stop if a previous run was aborted
		if (abbruch) return;
		
	    // Set up monitoring of progress, this triggers actionPerformed(...)
	    monitor = new Timer( 100, this );
	    // The timer runs on the Swing event thread, so progress can be shown while this thread
	    // computes.
	    monitor.start( );
	    
    	// With stack processing off, every image counts as a single slice, so imageInput reads
    	// only the current slice and omxyz gets depth 1.
    	if (!processStack)
    		for (int ii = 0; ii < mxyz.length; ii++) mxyz[ii][2] = 1;
    	
    	// perform the operations or quit the programme
    	if (stackID == 0) {
		
    		// The heavy work sits inside this branch, so later per-slice calls only advance
    		// stackID.
    		IJ.showStatus("Image calculator...");
    		IJ.showProgress(0, 100);

    		// determine the stack size of the produced image
    		// find the maximal x, y and z size
    		// find out, which images are to be processed, indice i0, i1, ..., i5, ...
    		omxyz = new int[3];
    		// The output gets the largest width, height and depth among the referenced images. For
    		// example, with i0 at 512×512×1 and i1 at 256×600×10 (stack mode) the output is
    		// 512×600×10, and i0 reads as 0 outside its own extent.
    		for (int ii = 0; ii < mxyz.length; ii++) {

    			// images not referenced in the operation string are skipped
    			if (operations.indexOf("i" + ii) < 0) {
    				// The test is a plain substring search on the operation text, so an image
    				// counts as used wherever "i" + index appears, comments included. That is how
    				// "x // i0" gives a ramp the size of i0.
    				mxyz[ii] = null;
    			} else {
    				for (int jj = 0; jj < 3; jj++) if (mxyz[ii][jj] > omxyz[jj]) omxyz[jj] = mxyz[ii][jj];
    			}
    		}

    		// gather all required image information here
    		imageInput();

    		// Input loading is reported as the first tenth of the work.
    		IJ.showProgress(10, 100);

    		// perform requested operations
    		// for pixel operation mode, indicate this by the absence of the string [
    		boolean err = false;  // error flag, used if errors appear
    		// Any '[' anywhere in the text switches to the full-image mode, which treats the text
    		// as a method body with array arguments.
    		if (operations.indexOf('[') < 0) {
    			// Both modes return true only for errors they have already reported.
    			err = operationPixel();
    		} else {
    			err = operationFull();
    		}

    		// operationFull reports false even after an exception, so its failures show here as
    		// both outputs being null. A snippet that returns no image (for example only showing
    		// statistics) also ends here, and abbruch then stops the remaining per-slice calls.
    		if (err || (ogima == null && oiima == null)) {
    			monitor.stop();
    			IJ.showProgress(100, 100);
    			abbruch = true;
    			return;
    		}
		
    		// Only reached when at least one output array exists.
    		imageOutput();
		
    		IJ.showStatus("");
    		IJ.showProgress(100, 100);

    	} // end stackID == 0
	
    	// Counts every call, so the calls ImageJ makes for slices 2, 3, … skip the calculation.
    	stackID++;
	
    	// Stopped on every path that leaves run, including the early abort above.
    	monitor.stop();
    	
	}  // run

	/**
	 *  read in image files and store them in two separate images java arrays
	 */
	public void imageInput( ) {

		// Walks all open windows in the same order as setup, so index ii matches the entries of
		// mxyz, typs, gmas and imas.
		for(int ii = 0; ii < openImaList.length; ii++) {

			ImagePlus ima = WindowManager.getImage(openImaList[ii]);
			
			// Skips closed windows and images not referenced by the operation text.
			if (ima == null || mxyz[ii] == null) continue;
			
			// The type is read again from the live image, not taken from typs.
			int typ = ima.getType();
			ima.getProcessor().getNChannels();
			// In non-stack mode the visible slice is the one read, once, because run has set the
			// depth to 1.
			int startSlice = ima.getCurrentSlice();
			// Pixel count per slice taken from the size stored in setup; each case below copies
			// exactly this many values.
			int slicelen = mxyz[ii][0] * mxyz[ii][1];
			
			// Gray types (8-bit, 16-bit, float, 8-bit indexed) go to the float store, and only RGB
			// goes to the int store.
			if (typ != ImagePlus.COLOR_RGB) {
				gmas[ii] = new float[mxyz[ii][2]][slicelen];
			} else {
				imas[ii] = new int[mxyz[ii][2]][slicelen];
			}
			
			for (int kk = 0; kk < mxyz[ii][2]; kk++) {

				ImageProcessor ip = null;
				
				if (processStack) {
					// Stack indices are 1-based in ImageJ, hence kk + 1.
					ip = ima.getStack().getProcessor(kk + 1);
				} else {
					// Every pass of the loop reads the same slice, but in this mode the loop runs
					// only once.
					ip = ima.getStack().getProcessor(startSlice);
				}

				ip = ip.crop();

				switch(typ) {
				case ImagePlus.GRAY8:
				// 8-bit indexed color images are read like 8-bit gray, so expressions see the
				// palette indices, not the colors.
				case ImagePlus.COLOR_256:
					// datatype 8 bit gray scale
					byte[] bdata = (byte[])ip.getPixelsCopy();
					float fff;
					for (int jj = 0; jj < slicelen; jj++) {
						// Java bytes are signed; adding 256 to negative values restores the
						// unsigned pixel, e.g. byte -56 becomes 200.
						if (bdata[jj] >= 0) {
							fff = (float)bdata[jj];
						} else {
							fff = 256 + (float)bdata[jj];
						}
						gmas[ii][kk][jj] = fff;
					}
					break;
				case ImagePlus.GRAY16:
					// datatype 16 bit gray scale
					short[] sdata = (short[])ip.getPixelsCopy();
					for (int jj = 0; jj < slicelen; jj++) {
						fff = (float)sdata[jj];
						// Same unsigned correction for 16 bit: short -1 becomes 65535.
						if (fff < 0) fff = 65536f + fff;
						gmas[ii][kk][jj] = fff;
					}
					break;
				case ImagePlus.GRAY32: 
					// datatype 32 bit floating point
					float[] fdata = (float[])ip.getPixelsCopy();
					// Float data is already in the target type, so the copied slice array is
					// stored directly.
					gmas[ii][kk] = fdata;
					break;
				case ImagePlus.COLOR_RGB:
					// datatype 24 bit color
					int[] pix = (int[])ip.getPixelsCopy();
					// RGB pixels stay packed as ints; the pixel mode splits them into channels or
					// brightness later.
					for (int jj = 0; jj < slicelen; jj++) {
						imas[ii][kk][jj] = pix[jj];
					}
					break;
				}
			}
		}
		return;
	}
	
	/**
	 * Compiles the operation text as one Java expression returning double and evaluates it for
	 * every output voxel. The parameters are the referenced images' pixel values (double) followed
	 * by the ints x, y, z, mx, my and mz. The result goes to ogima for gray formats or oiima for
	 * color formats. It returns true after reporting a compile or evaluation error.
	 */
	private boolean operationPixel() {
		
		// pixel operation mode
		String[] str0 = new String[mxyz.length];
		// xx counts the referenced images, so parameters 0..xx-1 are images and xx..xx+5 are the
		// six coordinate and size ints. For example, with i0 and i2 referenced out of three
		// images, the names are i0, i2, x, y, z, mx, my, mz.
		int xx = 0;
		for (int mm = 0; mm < mxyz.length; mm++) {
			if (mxyz[mm] != null) str0[xx++] = "i" + mm;
		}
		String str1[] = new String[xx + 6];
		System.arraycopy(str0, 0, str1, 0, xx);
		str1[xx + 0] = "x";
		str1[xx + 1] = "y";
		str1[xx + 2] = "z";
		str1[xx + 3] = "mx";
		str1[xx + 4] = "my";
		str1[xx + 5] = "mz";
				
		// Parameter types in the same order as the names: double for image values and int for
		// coordinates and sizes.
		Class str2[] = new Class[xx + 6];
		for (int mm = 0; mm < xx; mm++) {
			str2[mm] = Double.TYPE;
		}
		for (int mm = xx; mm < xx + 6; mm++) {
			str2[mm] = Integer.TYPE;
		}
				
		Object object = null;
		ExpressionEvaluator ee;
		try {
			// The Janino evaluator checks and compiles the expression once, here; it declares no
			// thrown exceptions. A syntax error or unknown variable is caught below and reported
			// together with the operation text.
			ee = new ExpressionEvaluator(operations, Double.TYPE, str1, str2, new Class[0], getClass().getClassLoader());
		} catch (Exception e) {
			IJ.showMessage("Operation Error", "Problem in operation string\n" +
												operations + "\n" + e);
			return true;
		}
				
		// perform the operations last mode
		try {			
		// case float:
			if (numbitsBidI[numbitsBidIndex] != ImagePlus.COLOR_RGB) {
		
				// Every non-RGB format code takes this branch; conversion to byte or short happens
				// later in imageOutput, so the expression result is kept as float here.
				Object oo[] = new Object[xx + 6];
				ogima = new float[omxyz[2]][omxyz[0] * omxyz[1]];
				// The output size never changes during the loops, so mx, my and mz are set once;
				// x, y and z are replaced as the loops advance.
				oo[xx + 3] = new Integer(omxyz[0]);
				oo[xx + 4] = new Integer(omxyz[1]);
				oo[xx + 5] = new Integer(omxyz[2]);
				// Loop order z, y, x matches the [slice][x + y*width] layout, so index simply
				// counts up within each slice.
				for (int kk = 0; kk < omxyz[2]; kk++) {
					int index = 0;
					Integer intk = new Integer(kk);
					oo[xx + 2] = intk;
					for (int jj = 0; jj < omxyz[1]; jj++) {
						// One step per output row, which actionPerformed turns into a percentage.
						stageCounter++;
						Integer intj = new Integer(jj);
						oo[xx + 1] = intj;
						for (int ii = 0; ii < omxyz[0]; ii++) {
							Integer inti = new Integer(ii);
							oo[xx + 0] = inti;
							int ll = 0;
							for (int mm = 0; mm < mxyz.length; mm++) {
								if (mxyz[mm] == null) continue;
								double xxx = 0;
								// Inputs smaller than the output read as 0 outside their own
								// extent; the offset uses that input's own width, not the output
								// width.
								if (ii < mxyz[mm][0] && jj < mxyz[mm][1] &&
														kk < mxyz[mm][2]) {
									int ooo = ii + jj * mxyz[mm][0];
									if (typs[mm] != ImagePlus.COLOR_RGB) {
										xxx = (gmas[mm][kk][ooo]);
									} else {
										Color col = new Color(imas[mm][kk][ooo]);
										float[] slocal = Color.RGBtoHSB(col.getRed(), col.getGreen(), col.getBlue(), null);
										// RGB inputs enter as HSB brightness scaled to 0..255,
										// which equals the largest channel: (200, 50, 10) gives
										// 200.
										xxx = 255.0 * slocal[2];
									}
								} else {
									xxx = 0;
								}
								oo[ll++] = new Double(xxx);
							}
							// The parameter values follow image order, because ll advances only
							// for non-null mxyz entries, in the same order used to build the
							// names.
							ogima[kk][index++] = (float)((Double)ee.evaluate(oo)).doubleValue();
						}
					}
				}
		// case integer color
			} else if (numbitsBidIndex == 3) {
		
				// Format "int color": the expression's rounded result is stored as a packed RGB
				// int, so an expression such as java.awt.Color.red.getRGB() yields red pixels.
				Object oo[] = new Object[xx + 6];
				oiima = new int[omxyz[2]][omxyz[0] * omxyz[1]];
				oo[xx + 3] = new Integer(omxyz[0]);
				oo[xx + 4] = new Integer(omxyz[1]);
				oo[xx + 5] = new Integer(omxyz[2]);
				for (int kk = 0; kk < omxyz[2]; kk++) {
					int index = 0;
					Integer intk = new Integer(kk);
					oo[xx + 2] = intk;
					for (int jj = 0; jj < omxyz[1]; jj++) {
						stageCounter++;
						Integer intj = new Integer(jj);
						oo[xx + 1] = intj;
						for (int ii = 0; ii < omxyz[0]; ii++) {
							Integer inti = new Integer(ii);
							oo[xx + 0] = inti;
							int ll = 0;
							for (int mm = 0; mm < mxyz.length; mm++) {
								if (mxyz[mm] == null) continue;
								double xxx = 0;
								if (ii < mxyz[mm][0] && jj < mxyz[mm][1] &&
														kk < mxyz[mm][2]) {
									int ooo = ii + jj * mxyz[mm][0];
									if (typs[mm] != ImagePlus.COLOR_RGB) {
										// Gray inputs are rounded to whole numbers for color
										// output; RGB inputs below are passed as their packed int
										// value.
										xxx = Math.round(gmas[mm][kk][ooo]);
									} else {
										xxx = imas[mm][kk][ooo];
									}
								} else {
									xxx = 0;
								}
								oo[ll++] = new Double(xxx);
							}
							// The double result is rounded to the nearest int and used as the
							// packed color with no range check.
							oiima[kk][index++] = (int)Math.round(((Double)ee.evaluate(oo)).doubleValue());
						}
					}
				}

	/**
	 * case color per channel
	 * 
	 * the expression is evaluated separately for the red, green and blue
	 * channel of every pixel, each with its own argument array
	 */
            
			} else if (numbitsBidIndex == 4) {


				// One argument array per channel; the coordinate and size entries are shared
				// Integer objects, and only the image values differ between the three.
				Object oo_R[] = new Object[xx + 6];
				Object oo_G[] = new Object[xx + 6];
				Object oo_B[] = new Object[xx + 6];
				oiima = new int[omxyz[2]][omxyz[0] * omxyz[1]];
				oo_R[xx + 3] = new Integer(omxyz[0]);
				oo_R[xx + 4] = new Integer(omxyz[1]);
				oo_R[xx + 5] = new Integer(omxyz[2]);
				oo_G[xx + 3] = new Integer(omxyz[0]);
				oo_G[xx + 4] = new Integer(omxyz[1]);
				oo_G[xx + 5] = new Integer(omxyz[2]);
				oo_B[xx + 3] = new Integer(omxyz[0]);
				oo_B[xx + 4] = new Integer(omxyz[1]);
				oo_B[xx + 5] = new Integer(omxyz[2]);
				for (int kk = 0; kk < omxyz[2]; kk++) {
					int index = 0;
					Integer intk = new Integer(kk);
					oo_R[xx + 2] = intk;
					oo_G[xx + 2] = intk;
					oo_B[xx + 2] = intk;
					for (int jj = 0; jj < omxyz[1]; jj++) {
						stageCounter++;
						Integer intj = new Integer(jj);
						oo_R[xx + 1] = intj;
						oo_G[xx + 1] = intj;
						oo_B[xx + 1] = intj;
						for (int ii = 0; ii < omxyz[0]; ii++) {
							Integer inti = new Integer(ii);
							oo_R[xx + 0] = inti;
							oo_G[xx + 0] = inti;
							oo_B[xx + 0] = inti;
							int ll = 0;
							for (int mm = 0; mm < mxyz.length; mm++) {
								if (mxyz[mm] == null) continue;
								double xxx_R = 0;
								double xxx_G = 0;
								double xxx_B = 0;
								if (ii < mxyz[mm][0] && jj < mxyz[mm][1] && kk < mxyz[mm][2]) {
									int ooo = ii + jj * mxyz[mm][0];
									if (typs[mm] != ImagePlus.COLOR_RGB) {
										// A gray input feeds the same rounded value to all three
										// channel evaluations.
										xxx_R = Math.round(gmas[mm][kk][ooo]);
										xxx_G = Math.round(gmas[mm][kk][ooo]);
										xxx_B = Math.round(gmas[mm][kk][ooo]);
									} else {
										Color col = new Color(imas[mm][kk][ooo]);
										// An RGB input contributes its red, green and blue
										// components to the three evaluations respectively.
										xxx_R = col.getRed();
										xxx_G = col.getGreen();
										xxx_B = col.getBlue();
									}
								} else {
									xxx_R = 0;
									xxx_G = 0;
									xxx_B = 0;
								}
								oo_R[ll] = new Double(xxx_R);
								oo_G[ll] = new Double(xxx_G);
								oo_B[ll++] = new Double(xxx_B);
							}
							// evaluate each channel and clamp it to 0..255
							int calcOnChans_R = (int)Math.round(((Double)ee.evaluate(oo_R)).doubleValue());	
							// Clamping keeps each channel in 0..255 before it is packed. For
							// example, "i0 * 2" on a pixel (100, 150, 20) gives (200, 255, 40).
							if(calcOnChans_R < 0) calcOnChans_R = 0;
							if(calcOnChans_R > 255) calcOnChans_R = 255;
							int calcOnChans_G = (int)Math.round(((Double)ee.evaluate(oo_G)).doubleValue());	
							if(calcOnChans_G < 0) calcOnChans_G = 0;
							if(calcOnChans_G > 255) calcOnChans_G = 255;
							int calcOnChans_B = (int)Math.round(((Double)ee.evaluate(oo_B)).doubleValue());
							if(calcOnChans_B < 0) calcOnChans_B = 0;
							if(calcOnChans_B > 255) calcOnChans_B = 255;
							// Color with three ints packs the channels with full alpha.
							Color actualColor = new Color(calcOnChans_R, calcOnChans_G, calcOnChans_B); 
							int actualColorI = actualColor.getRGB();
							oiima[kk][index++] = actualColorI;
						}
					}
				}
			}
		} catch (Exception e) {
			// Runtime failures during evaluation, such as arithmetic or cast exceptions, end the
			// whole calculation here.
			IJ.showMessage("Operation Error", "Problem in operation string\n" +
												operations + ":\n" + e);
			return true;
		}
		
		// False means success, even if no output branch applied.
		return false;
	}
	
	
	/**
	 * Full-image mode: wraps the operation text as the body of a static method eval(int[] m0,
	 * <array> i0, …) with one size/data pair per referenced image. The method is compiled with
	 * Janino's ClassBodyEvaluator and invoked by reflection. The returned Object[] holds {size
	 * array, data array}, and the data is normalized into ogima or oiima as [slice][pixel]. Errors
	 * are reported in a dialog and leave the outputs null, which run detects.
	 */
	private boolean operationFull() {
		
		// full image mode, indice i0, i1, ..., m0, m1, ...
		// A local copy of the dialog's choice: the automatic choice below holds for this run only
		// and does not become the next run's default.
		boolean oneArray = xImage_Calculator.oneArray;
		// Without "][" in the text the snippet is assumed to index volumes as flat arrays, so
		// stacks are flattened below.
		if (operations.indexOf("][") < 0) {
			// eventually one single array mode
			oneArray = true;
			// throw the values in case of an array of arrays
			if (gmas != null) {
				// Only multi-slice entries need flattening; a single slice is already [1][n], and
				// its row 0 is passed as is.
				for (int mm = 0; mm < gmas.length; mm++) {
					if (gmas[mm] != null && gmas[mm].length > 1) {
						// The product is computed in long so that it can be compared with
						// Integer.MAX_VALUE. After the message the flattening below is still
						// attempted.
						long voxels = (long)mxyz[mm][0] * (long)mxyz[mm][1] * (long)mxyz[mm][2];
						if (voxels >= Integer.MAX_VALUE) {
							IJ.showMessage("Operation Error", "error operationFull:\n" +
										" array too large, change \nsingle array to an array of arrays \n" +
										"([mz][mx*my] instead of [mx*my*mz]) " + voxels);
						}
						float[] fftt = new float[mxyz[mm][0] * mxyz[mm][1] * mxyz[mm][2]];
						int ss = 0;
						// Slices are concatenated in z order: with 2 slices of 4 pixels, slice 1
						// lands at indices 4..7, matching the x + y*mx + z*mx*my layout of the
						// help examples.
						for (int zz = 0; zz < gmas[mm].length; zz++) {
							for (int qq = 0; qq < gmas[mm][zz].length; qq++) {
								fftt[ss++] = (float)gmas[mm][zz][qq];
							}
						}
						gmas[mm] = new float[][] {fftt};
					}
				}
			}
			if (imas != null) {
				for (int mm = 0; mm < imas.length; mm++) {
					if (imas[mm] != null && imas[mm].length > 1) {
						long voxels = (long)mxyz[mm][0] * (long)mxyz[mm][1] * (long)mxyz[mm][2];
						if (voxels >= Integer.MAX_VALUE) {
							IJ.showMessage("Operation Error", "error operationFull:\n" +
										" array too large, change \nsingle array to an array of arrays \n" +
										"([mz][mx*my] instead of [mx*my*mz]) " + voxels);
						}
						int[] fftt = new int[mxyz[mm][0] * mxyz[mm][1] * mxyz[mm][2]];
						int ss = 0;
						for (int zz = 0; zz < imas[mm].length; zz++) {
							for (int qq = 0; qq < imas[mm][zz].length; qq++) {
								fftt[ss++] = (int)imas[mm][zz][qq];
							}
						}
						imas[mm] = new int[][] {fftt};
					}
				}
			}
		}
				
		// omxyz may have only two entries once a snippet returns a 2D size, so depth defaults to
		// 1.
		int zz = 1;
		if (omxyz.length > 2) zz = omxyz[2];
		// Sets progress to 10%: actionPerformed divides stageCounter by height × depth. With 200
		// rows and 5 slices the value is 100, giving 10%.
		stageCounter = (int)Math.round(((double) 0.1) * (omxyz[1] * zz));

		// Room for up to one size array plus one data array per image; only the first xx entries
		// are used.
		Object str1[] = new Object[2 * mxyz.length];
		Class str2[] = new Class[2 * mxyz.length];
		String str7 = "";
		int xx = 0;
		for (int mm = 0; mm < mxyz.length; mm++) {
			if (mxyz[mm] == null) continue;  // not used so far
			// The size array of image mm becomes parameter m<mm>, always typed int[].
			str1[xx] = mxyz[mm];
			// Array classes are looked up by their JVM binary names ("[I" is int[]) once and
			// cached in the static fields.
			str2[xx++] = (intArrayClass == null) ?
				(intArrayClass = loadClass("[I")) : intArrayClass;
			str7 += "int[] m" + mm + ", ";
			if (gmas[mm] != null) {
				// With oneArray set, the whole image is passed as row 0, which after the
				// flattening above holds the entire volume.
				if (oneArray) {
					str1[xx] = gmas[mm][0];
					str2[xx++] = (floatArrayClass == null) ?
						(floatArrayClass = loadClass("[F")) : floatArrayClass;
					str7 += "float[] i" + mm + ", ";
				} else {
					// Array-of-arrays mode passes [slice][pixel] directly, so each slice stays
					// within Java's array limit.
					str1[xx] = gmas[mm];
					str2[xx++] = (floatArray2DClass == null) ?
						(floatArray2DClass = loadClass("[[F")) : floatArray2DClass;
					str7 += "float[][] i" + mm + ", ";
				}
			} else if (imas[mm] != null) {
				if (oneArray) {
					str1[xx] = imas[mm][0];
					str2[xx++] = (intArrayClass == null) ?
						(intArrayClass = loadClass("[I")) : intArrayClass;
					str7 += "int[] i" + mm + ", ";
				} else {
					str1[xx] = imas[mm];
					str2[xx++] = (intArray2DClass == null) ?
						(intArray2DClass = loadClass("[[I")) : intArray2DClass;
					str7 += "int[][] i" + mm + ", ";
				}
			}
		}
		Object oo[] = new Object[xx];
		System.arraycopy(str1, 0, oo, 0, xx);
		Class cc[] = new Class[xx];
		System.arraycopy(str2, 0, cc, 0, xx);
		// Drops the trailing ", " from the parameter list; an empty list stays empty, so eval then
		// takes no arguments.
		if (str7.length() > 2) str7 = str7.substring(0, str7.length() - 2);
		// The generated source imports Color and IJ for the snippet. With one gray image it reads
		// "public static Object[] eval(int[] m0, float[] i0) {" followed by the user text, so the
		// text must contain a return of Object[].
		String stt = "import java.awt.Color;\nimport ij.IJ;\n" +
						"public static Object[] eval(" + str7.trim() + ") {\n" +
						operations +
						"} // eval";
			
		// perform the calculations
		stageCounter = (int)Math.round(((double) 0.3) * (omxyz[1] * zz));
		// Holds the current step so that the error dialog can say where the failure happened.
		String where = "";
		try {
			where = "instanciating ClassBodyEvaluator";
			// The evaluator takes the generated source as a class body and compiles it into a
			// class loaded through this plugin's class loader, so the snippet can reach ImageJ
			// classes.
			ClassBodyEvaluator cbe = new ClassBodyEvaluator(new org.codehaus.janino.Scanner(null, new java.io.StringReader(stt)), getClass().getClassLoader());
			Class clazz = cbe.getClazz();
			where = "in getMethod(...)";
			// The parameter classes must match the generated signature exactly, or getMethod
			// throws.
			Method method = clazz.getMethod("eval", cc);
			where = "in invoking method with invoke(...)";
			// eval is static, so the target object is null.
			Object[] obj2 = (Object[])method.invoke(null, oo);
			where = "in evaluating function output";
			// A null result, or a null data entry, leaves both outputs null, and run then stops
			// without showing an image.
			if (obj2 != null) {

				// assign omxyz from the input image, if not initialized before
				if (obj2[0] != null) omxyz = (int[])obj2[0];

				// assign the output 
				if (obj2[1] != null) {
					// check, whether the array is a single array or an array of arrays
					if (obj2[1] instanceof float[][]) {
						// An array of arrays whose length equals the depth is used as the slices
						// directly. Otherwise row 0 is read as one flat volume and cut into depth
						// pieces of width × height.
						if (((float[][])obj2[1]).length == omxyz[2]) {
							ogima = (float[][])obj2[1];
						} else {
							ogima = new float[omxyz[2]][omxyz[0] * omxyz[1]];
							// large arrays might be problematic, this is certainly not
							// the most efficient loop
							xx = 0;
							for (int kk = 0; kk < omxyz[2]; kk++) {
								for (int jj = 0; jj < omxyz[0] * omxyz[1]; jj++)
									ogima[kk][jj] = ((float[][]) obj2[1])[0][xx++];
							}
						}
					} else if (obj2[1] instanceof float[]) {
						// A flat array with a 2D size, or depth 1, becomes a single slice.
						// Otherwise it is cut into slices: for size {4, 3, 2} and 24 values,
						// indices 0..11 form slice 0 and 12..23 form slice 1.
						if (omxyz.length <= 2 || omxyz[2] == 1) {
							ogima = new float[][] {(float[])obj2[1]};
						} else {
							ogima = new float[omxyz[2]][omxyz[0] * omxyz[1]];
							xx = 0;
							for (int kk = 0; kk < omxyz[2]; kk++) {
								for (int jj = 0; jj < omxyz[0] * omxyz[1]; jj++)
									ogima[kk][jj] = ((float[]) obj2[1])[xx++];
							}
						}
					} else if (obj2[1] instanceof int[][]) {
						// Same normalization for int (color) results as for float results above.
						if (((int[][])obj2[1]).length == omxyz[2]) {
							oiima = (int[][])obj2[1];
						} else {
							oiima = new int[omxyz[2]][omxyz[0] * omxyz[1]];
							xx = 0;
							for (int kk = 0; kk < omxyz[2]; kk++) {
								for (int jj = 0; jj < omxyz[0] * omxyz[1]; jj++)
									oiima[kk][jj] = ((int[][]) obj2[1])[0][xx++];
							}
						}
					} else if (obj2[1] instanceof int[]) {
						if (omxyz.length <= 2 || omxyz[2] == 1) {
							oiima = new int[][] {(int[])obj2[1]};
						} else {
							oiima = new int[omxyz[2]][omxyz[0] * omxyz[1]];
							xx = 0;
							for (int kk = 0; kk < omxyz[2]; kk++) {
								for (int jj = 0; jj < omxyz[0] * omxyz[1]; jj++)
									oiima[kk][jj] = ((int[]) obj2[1])[xx++];
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// show the operation string with line numbers and a wrapped error message
			int index = 0;
			// The listing numbers the operation lines starting at 2, with eight spaces after each
			// number.
			int index2 = index + 2;
			String str3 = index2++ + "        ";
			String str6 = operations;
			while(str6.indexOf("\n") >= 0) {
				// Each pass moves one line, including its newline, into the listing and appends
				// the next line's number prefix.
				str3 += str6.substring(0, str6.indexOf("\n") + 1) + index2++ + "        ";
				str6 = str6.substring(str6.indexOf("\n") + 1);
			}
			if (str6.trim().length() > 0) {
				str3 += str6;
			} else {
				// When the text ends with a newline, the last prefix has no line after it and is
				// cut off. For "a\nb\n" the listing ends with the prefix "4" plus eight spaces and
				// index2 is 5, so exactly that prefix is removed.
				str3 = str3.substring(0, str3.length() - (index2 - 1 + "        ").length());
			}
			String err = e.toString();
			int offset0 = 100;
			// Wraps the error text roughly every 100 characters by inserting a line break at the
			// first space found after each 100-character mark.
			while(offset0 < err.length()) {
				int space = err.substring(offset0).indexOf(' ');
				err = err.substring(0, offset0 + space) + "\n" + err.substring(offset0 + space);
				offset0 += 100;
			}
			IJ.showMessage("Operation Error", "Problem " + where +
						"\nfor operation string\n \n" +
						str3 +
						"\n \nMessage:\n"+err);
		}
		// Sets progress to 90% before returning to run.
		stageCounter = (int)Math.round(((double) 0.9) * (omxyz[1] * zz));
		// Always false; failures are signalled through ogima and oiima staying null.
		return false;
	}

	// then write out the manipulated image files
	public void imageOutput() {
		// Number of slices to create, taken from the result array that matches the final format.
		int npics = 0;
		// The format code COLOR_RGB stands for both color choices; a result of the other kind than the
		// chosen format is shown as color (int result) or as float gray (float result).
		int fmt = numbitsBidI[numbitsBidIndex];
		// A gray format with only an int result falls back to color; color with only a float
		// result falls back to 32-bit gray. For example, a snippet returning float[] while "int
		// color" is chosen is shown as float.
		if (fmt != ImagePlus.COLOR_RGB && ogima == null) fmt = ImagePlus.COLOR_RGB;
		if (fmt == ImagePlus.COLOR_RGB && oiima == null) fmt = ImagePlus.GRAY32;
		if (fmt != ImagePlus.COLOR_RGB) {
			npics = (ogima == null) ? 0 : ogima.length;
		} else {
			npics = (oiima == null) ? 0 : oiima.length;
		}
		// Linear gray lookup table handed to the gray processors.
		ColorModel icm = makeDefaultColorModel();
		// Every result slice holds width × height values in row order.
		int slicelen = omxyz[0] * omxyz[1];
		for(int ii = 0; ii < npics; ii++) {
			ImageProcessor ip = null;
			switch (fmt) {
			case ImagePlus.GRAY8:
				byte[] bdata = new byte[slicelen];
				double dpix;
				for (int jjj = 0; jjj < slicelen; jjj++) {
					// Values are rounded and clamped to 0..255; e.g. 300.4 becomes 255 and -3
					// becomes 0.
					dpix = Math.round(ogima[ii][jjj]);
					if (dpix < 0) {
						dpix = 0;
					} else if (dpix > 255) {
						dpix = 255;
					}
					// Values from 128 up are stored as the negative byte with the same bit
					// pattern, so ImageJ reads them back as unsigned; 200 is stored as -56.
					if (dpix >= 128) dpix -= 256;
					bdata[jjj] = (byte)dpix;
				}
				ip = new ByteProcessor(omxyz[0], omxyz[1], bdata, icm);
				break;
			case ImagePlus.GRAY16:
				short[] sdata = new short[slicelen];
				for (int jjj = 0; jjj < slicelen; jjj++) {
					// 16-bit values are rounded but not clamped here.
					dpix = Math.round(ogima[ii][jjj]);
					// Values above 32767 are stored as the short with the same bit pattern, so
					// 40000 is stored as -25536 and reads back as 40000.
					if (dpix > 32767) dpix = dpix - 65536;
					sdata[jjj] = (short)dpix;
				}
				ip = new ShortProcessor(omxyz[0], omxyz[1], sdata, icm);
				break;
			case ImagePlus.GRAY32:
				// The float result row becomes the processor's pixel array without conversion.
				ip = new FloatProcessor(omxyz[0], omxyz[1], ogima[ii], icm);
				break;
			case ImagePlus.COLOR_RGB:
				// Packed RGB ints become the color processor's pixels directly.
				ip = new ColorProcessor(omxyz[0], omxyz[1], (int[]) oiima[ii]);
				break;
			}
			// store the new image either in a stack or in separate images
			String title1 = "Image Calculator";
			// Both titles come out lowercased, with a count appended when windows with the same
			// title prefix exist.
			title1 = checkForImageName(title1);
			String title2 = title;
			title2 = checkForImageName(title2);
			WindowManager.getCurrentImage();

			// In stack mode every slice is added to nstack; the window is created only after the
			// last slice.
			if (processStack) {
				// The stack size comes from omxyz and its color model from the first slice's
				// processor.
				if (nstack == null) nstack = new ImageStack(omxyz[0], omxyz[1], ip.getColorModel());

				String slabel = "calc" + ii;
				nstack.addSlice(slabel, ip);

				// After the last slice, a blank processor of the matching type starts the
				// ImagePlus, and setStack then replaces its content with the collected stack.
				if (ii + 1 == npics) {
					switch (fmt) {
					case ImagePlus.GRAY8:
						ip = new ByteProcessor(omxyz[0], omxyz[1]);
						break;
					case ImagePlus.GRAY16:
						ip = new ShortProcessor(omxyz[0], omxyz[1]);
						break;
					case ImagePlus.GRAY32:
						ip = new FloatProcessor(omxyz[0], omxyz[1]);
						break;
					case ImagePlus.COLOR_RGB:
						ip = new ColorProcessor(omxyz[0], omxyz[1]);
						break;
					}
					ImagePlus imp2 = new ImagePlus(title1, ip);
					imp2.setStack(title2, nstack);
					imp2.show();
				}
			} else {
				// Without stack processing each result slice opens as its own window; this happens
				// when a full-mode snippet returns a depth above 1.
				ImagePlus imp2 = new ImagePlus(title2, ip);
				imp2.show();
			}
		}
		return;
	}

	/**
	 * Construct an unambiguous title which is based on the given name, returns a title like
	 * <code>name 1</code> <code>name 2</code> or <code>name&nbsp;mm</code>
	 * depending on which name is available in the current image list.
	 * 
	 * @param name
	 *            the initial title
	 * @return the unambiguous title
	 */
	private static String checkForImageName(String name) {
		// The result is lowercased as well, since only the lowercased name is returned.
		name = name.toLowerCase();
		int[] idlist = WindowManager.getIDList();
		// No open windows means nothing can clash and the name is returned unchanged.
		if (idlist == null) idlist = new int[0];
		int count = 0;
		for (int mm = 0; mm < idlist.length; mm++) {
			String str1 = WindowManager.getImage(idlist[mm]).getTitle();
			str1 = str1.toLowerCase();
			// Every title starting with the name counts, and a pure number after the name raises
			// the count to at least that number. With windows "image calculator" and "image
			// calculator 1", the second suffix " 1" fails to parse because of its space, so count
			// ends at 2 and the result is "image calculator 2".
			if (str1.indexOf(name) == 0) {
				String str2 = str1.substring(name.length());
				if (str2.length() > 0) {
					try {
						int ii = (new Integer(str2)).intValue();
						count = (ii > count) ? ii : count;
					} catch (Exception e) {}
				}
				count++;
			}
		}
		// Count 0 means no window starts with the name.
		if (count <= 0) {
			return name;
		}
		return name + " " + count;
	}

	/**
	 * Builds an 8-bit IndexColorModel whose 256 entries map index i to gray (i, i, i).
	 */
	private static ColorModel makeDefaultColorModel() {
		byte[] lutr = new byte[256];
		byte[] lutg = new byte[256];
		byte[] lutb = new byte[256];
		for (int mm = 0; mm < 256; mm++) {
			lutr[mm] = (byte)mm;
			lutg[mm] = (byte)mm;
			lutb[mm] = (byte)mm;
		}
		return new IndexColorModel(8, 256, lutr, lutg, lutb);
	}
   
	// create the dialog window, select user parameters
    private boolean showDialog(ImagePlus imp) {
        // Builds the dialog: a listing of the image variables, the operation text, the format
        // choice and two checkboxes. It returns false when the plugin should not continue to run.
        String title = "Image calculator";
        // Macro recording or playback gets the standard GenericDialog; interactive use gets the
        // non-blocking variant.
        if (Recorder.record || IJ.macroRunning()) {
        	gd = new GenericDialog(title);
        } else {
        	gd = new xNonBlockingGenericDialog(title);
        }
        // make information string for users, which images are available
        gd.addMessage("Possible variables for operations on any open images:");
		// Lists variable names by position in sourcesList, e.g. "i0    /data/blobs.gif".
		String mmm = "";
        for (int ii = 0; ii < sourcesList.length; ii++)
        	mmm += "i" + ii + "    " + sourcesList[ii] + "\n";
        gd.addMessage(mmm);
        
        // text area for the operations and choice of the output format
    	gd.addMessage("Operations for the image calculator (java syntax):");
        // The text area is filled with the last operations, which persist in the static field.
        gd.addTextAreas(operations, null, 10, 60);
		gd.addChoice("Format for output image", numbitsBid, numbitsBid[numbitsBidIndex]);

		// The single-array checkbox is added first, so it is index 0 in getCheckboxes and is read
		// first by getNextBoolean. It starts disabled and is enabled only while stack processing
		// is ticked.
		gd.addCheckbox("Process image data in one single array ([mx*my*mz] instead of [mz][mx*my])?", oneArray);
		Vector vec = gd.getCheckboxes();
		((Checkbox)vec.elementAt(0)).setEnabled(false);  
		gd.getNumericFields();
        
        // checkbox to enable image stack mode processing
        gd.addCheckbox("Entire stack processing?", processStack);
    	// Attaches a help button that shows hlpText.
    	hlp = new xImageJhelp(gd, hlpText);
		hlp.createHelpButton();

        // add a listener
    	gd.addDialogListener(this);
        
        // then show the dialog window
        gd.showDialog();
        // Cancel makes setup return DONE, so ImageJ never calls run.
        if (gd.wasCanceled()) {
            return false;
        }
        
        if (gd.invalidNumber()) {
            IJ.error("Error", "Invalid input number");
            return false;
        }

        // IJ.register keeps the class loaded, so the static dialog settings survive until the next
        // invocation.
        IJ.register(this.getClass());
        
        // there is no image
        if (openImaList.length == 0) {
			// With no image open ImageJ would not call run, so it is called here directly and the
			// false result makes setup return DONE; full-mode snippets can still create images
			// from scratch.
			run(null);
        	return false;
        }
        
        return true;
    }

    /**
     * Reads every dialog value on each change. getNextBoolean, getNextText and getNextChoiceIndex
     * keep separate counters, so the booleans must be read in the order the checkboxes were added:
     * single array, then stack.
     */
    public boolean dialogItemChanged(GenericDialog gd, AWTEvent e) {
        // set variables in program memory
        oneArray = gd.getNextBoolean();
        processStack = gd.getNextBoolean();
    	operations = gd.getNextText();
    	numbitsBidIndex = gd.getNextChoiceIndex();
    	// A null event, or macro playback, skips the checkbox enabling.
    	if (e != null && !IJ.macroRunning()) {
	        Vector vec = gd.getCheckboxes();
	        // if in dialogItemChanged the state of a checkbox was changed
	        if (e.getID() == ItemEvent.ITEM_STATE_CHANGED) {
	        	// Only a toggle of the stack checkbox (index 1) changes whether the single-array
	        	// checkbox (index 0) can be used.
	        	if ((Checkbox)vec.elementAt(1) == e.getSource()) {
		        	if (processStack) {
		        		((Checkbox)vec.elementAt(0)).setEnabled(true);  
		        	} else {
		        		((Checkbox)vec.elementAt(0)).setEnabled(false);  
		        	}
	        	}
	        }
    	}
        // Returning true accepts every input as valid.
        return true;
    }

    /**
     * Timer callback on the Swing event thread; other action sources are ignored.
     */
    public void actionPerformed( ActionEvent	evt ) {
        if (evt.getSource() == monitor) {
			int zz = 1;
			// A two-entry size returned by a full-mode snippet has no depth, so 1 is used.
			if (omxyz.length > 2) zz = omxyz[2];
			// Percentage of rows done: e.g. 150 rows counted for an output of 100 rows × 3 slices
			// gives 50.
			int dst = (int)Math.round(100.0 * stageCounter / (omxyz[1] * zz));
            IJ.showStatus(xFormat.sprintf("calculator %6.2f%% done", (new xParam()).put(dst)));
            IJ.showProgress(dst, 100);
        }
    }

	/**
	 * load class from string name
	 */
    static Class loadClass(String s) {
        // Class.forName with binary array names such as "[F" returns the array class (float[]
        // here).
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException classnotfoundexception) {
            // Turns the checked lookup failure into an unchecked error, so the callers need no try
            // block.
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    // The thread is needed in order to update the checkbox before updating the preview
    private static class EnableDisableThread extends Thread {

    	/**
    	 * Copies of the dialog state passed in the constructor; they shadow the outer fields of
    	 * the same names and are not updated afterwards.
    	 */
    	private boolean stackAvailable = false;
    	private boolean processStack = false;
    	private GenericDialog gd;
    	
    	private final xImage_Calculator owner;
    	
    	public EnableDisableThread(xImage_Calculator ref, boolean av, boolean state, GenericDialog gda) {
    		owner = ref;
    		stackAvailable = av;
    		processStack = state;
    		gd = gda;
    	}
        /**
         * Acts only when a stack is open: ticking stack processing enables the single-array
         * checkbox, and unticking it clears (outside macros) and disables that checkbox.
         */
        public void run() {
        	Vector vec = gd.getCheckboxes();
        	if (stackAvailable) {
        		if (processStack) {
        			((Checkbox)vec.elementAt(0)).setEnabled(true);  
        		} else {
        			if (!IJ.macroRunning()) ((Checkbox)vec.elementAt(0)).setState(false);
        			((Checkbox)vec.elementAt(0)).setEnabled(false);  
        		}
        	}
        }
        
    }
    
	/**
	 * Array classes cached by operationFull through loadClass, shared by all instances; each stays
	 * null until first needed.
	 */
	static Class intArrayClass;
	static Class floatArrayClass;
	static Class floatArray2DClass;
	static Class intArray2DClass;
    
}
