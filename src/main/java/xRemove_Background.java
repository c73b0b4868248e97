/*
 * Removes a low-degree polynomial background from a 2D image or a 3D stack as an ImageJ plug-in
 * filter, or in phase mode passes the data to a phase-adjustment routine instead. setup lists the
 * open windows for the mask and presegmentation choices, shows the dialog whose listener writes
 * the static parameters, and returns the filter flags; ImageJ then calls run once per slice when
 * the whole stack is processed, otherwise once. Each run call goes through imageInput, which
 * copies the slice into a double or int buffer (filling one volume buffer in volumetric mode) and
 * prepares mask and presegmentation, then backgroundRemoval, which fits and subtracts, and
 * imageOutput, which converts back to the pixel type and shows a new image or, after the last
 * slice, a new stack. The calls share the instance's slice counter stackID, the fixed dimensions,
 * the buffers and the report text polyString.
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
import ij.text.TextWindow;

import java.awt.AWTEvent;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.TextField;
import java.util.Arrays;
import java.util.Vector;

import xjava.matrix.xPhaseImageAdjust;
import xjava.matrix.xRemoveBackground;
import xjava.utilities.xIJprintln;
import xjava.utilities.xImageJhelp;
import xjava.utilities.xInputArgs;
import xjava.utilities.xNonBlockingGenericDialog;

/*
 * Removing background by polynomial of specified degree
 * (amounts in x en y direction are equal; reasonable for degrees between 1 and 3)
 * Two or three dimensional
*/

public class xRemove_Background implements PlugInFilter,DialogListener {

    // Liste mit der Auswahl der Bearbeitungsmöglichkeiten
    private static String[] mode = {"Slice-wise","Volumetric"};
    /**
     * 0 means each slice is fitted on its own in 2D, 1 means the whole stack is fitted as one
     * volume; only read from the dialog when the image has more than one slice.
     */
    private static int modeIndex = 0;
    
    // Polynomgrad der Hintergrundgewichtungsfunktion
    private static int polyGrad = 1;
    // Hintergrundgewichtungsfunktion als reelle Zeichenkette
    private static String polyString = "";
    
    /**
     * Phase mode parameters: number of phases, random seed and number of adjustment rounds, all
     * handed to xPhaseImageAdjust.
     */
    private static int nclust = 2;
    private static long randomSeed = 0;
    private static int niter = 1;
    /**
     * Choice entries for the presegmented image; entry 0 is empty and means none, the others are
     * "k label" for window position k.
     */
    private static String[] sourcesPre = {""};
    private static int sourcesPreIndex = 0;
    private static String sthresLowHigh, stHigh;
    /**
     * Parsed from sthresLowHigh in dialogItemChanged; null when no usable pair of values was
     * given.
     */
    private static double[] thresLowHigh = null;
    private static int tHigh = -1;
    /**
     * Flags set from the dialog checkboxes; static so they persist as defaults for the next run.
     */
    private static boolean doConstr = true, doBackgrOnly = false, doPhaseImage = false, doPrintPoly = false, processStack = false;
    
	/**
	 * Mask choice entries, laid out like sourcesPre: index 0 is empty and selects no mask.
	 */
	private static String[] sourcesMask = {""};
    private static int sourcesMaskIndex = 0;
    
    /**
     * Kept so the enabling thread can reach the dialog's fields.
     */
    private GenericDialog gd;
    /**
     * stackID counts run calls and is 1-based once imageInput has incremented it, so it names the
     * slice being processed.
     */
    private int stackSize = 1, stackID = 0;
    /**
     * Set lazily in imageInput from setupImage, so every slice is read from the image given to
     * setup.
     */
    private ImagePlus ima = null;
    private ImagePlus setupImage = null;
    /**
     * stack is the input stack when processing the whole stack; nstack collects output slices in
     * imageOutput.
     */
    private ImageStack stack = null, nstack = null;
    /**
     * Width, height and depth recorded from the first call; every later slice must match them.
     */
    private int[] fixedDims = null;
    /**
     * Volume or slice buffers for grey (data) and RGB (idata) input; in volumetric mode they are
     * reused over calls and filled slice by slice.
     */
    private double[] data = null;
    private int[] idata = null;
    /**
     * int[] for an RGB presegmentation, float[] otherwise; pixels outside the mask stay 0.
     */
    private Object preseg;
    private boolean[] mask;
    /**
     * Number of true entries in mask, counted while the mask is built.
     */
    private int anzMask;
    
    private String imageTitle = null;
    private xIJprintln ijps = null;

    private xImageJhelp hlp;
    /**
     * Help text shown by the dialog's help button; the argument numbers match the dialog order.
     */
    private String hlpText = "This program provides background removal for 2D images and 3D gray \n" +
    						 "level or RGB image volumes.  Thereby, a polynomial fit of a lower degree \n" +
    						 "(typically 1 - 3) is created and subtracted from the image data while \n" +
    						 "adding the overall mean of the background image data as an offset.\n" +
    						 "\n" +
    						 "If the parameter \"Suppose phase image?\" is set, the background removal \n" +
    						 "process follows another processing mode that is particularly useful for \n" +
    						 "images that are supposed to hold different homogeneous phases of \n" +
    						 "ideally constant values.  Given a preknown number of phases, the image \n" +
    						 "is presegmented first by either assuming thresholds for each phase (see \n" +
    						 "parameter \"Thresholds for lowest and highest phases (optional)\"), or by \n" +
    						 "unsupervised K-means clustering, or by providing the presegmented \n" + 
    						 "image itself (see parameter \"Presegmented phase image (optional)\").  \n" +
    						 "The last option is the most preferable one, since the presegmented \n" +
    						 "image must be provided by the user and thus can be visually \n" +
    						 "acknowledged.  The process then takes each presegmented phase \n" +
    						 "separately and calculates the polynomial fit thereof.  Using a morphing \n" +
    						 "process, the image values are transformed such that all phases over the \n" +
    						 "entire image become as homogeneous as possible.\n" +
    						 "\n" +
    						 "The following arguments are available:\n" +
    						 " 1 - Polynomial degree of the background polynomial to be subtracted \n" +
    						 "     (typically 1 to 3)\n" +
                             " 2 - Constrain in case of overflow?  If overflow occurs in case of byte, \n" +
                             "     short or integer data, the output value is being constrained.\n" +
                             " 3 - Calculate background only?  Instead of returning the image data with \n" +
                             "     subtracted background, the background image data itself will be \n" +
                             "     returned.\n" +
    						 " 4 - Suppose phase image?  If this mode is selected, the images are \n" +
    						 "     supposed to contain two or more phases.  In that case, the image is \n" +
    						 "     adjusted by normalizing it in the range between the lowest and the \n" +
    						 "     higest phase.  The initial phases are either estimated with the help \n" +
    						 "     of k-means clustering (default), or by thresholding if the \n" +
    						 "     thresholds of the lowest and the highest phases are provided by the \n" +
    						 "     argument \"Thresholds for lowest and highest phases\".  The \n" +
    						 "     boundary of the lowest phase is then given by its upper threshold, \n" +
    						 "     the boundary of the highest phase by its lower threshold.  Please \n" +
    						 "     note that the phase adjustment process can be repeated more than \n" +
    						 "     once (see argument \"Number of iterations\") what sometimes leads \n" +
    						 "     to even better results.\n" +
    						 " 5 - Expected number of phases:  The number of expected phases must \n" +
    						 "     be provided if \"phase image\" mode is selected.\n" +
    						 " 6 - Random seed: initial value for random number generator\n" +
    						 " 7 - Number of iterations:  The phase adjustment process can be iterated \n" +
                             "     more than once if \"phase image\" mode is selected.  This eventually \n" + 
                             "     leads to improved results.\n" +
        					 " 8 - Presegmented phase image (optional): In case of \n" +
    						 "     \"phase image\" mode, a presegmentation into phases is performed by \n" +
    						 "     K-means clustering per default.  If required, an image or image \n" +
    						 "     volume containing presegmented phases can be selected here.  This \n" +
    						 "     is eventually favourable since default the K-means segmentation \n" +
    						 "     might not necessarily be appropriate.\n" +
    						 " 9 - Thresholds for lowest and highest phases (optional):  In case of \n" +
    						 "     \"phase image\" mode, it is sometimes preferable to provide the \n" +
    						 "     upper threshold for the lowermost phase together with the lower \n" +
    						 "     threshold of the uppermost phase (thus, provide two comma- or \n" +
    						 "     space-separated values!).  If no thresholds are provided, the \n" +
    						 "     function is working with k-means clustering instead.\n" +
	                         "10 - Mask for background removal: optionally, a mask can be provided \n" +
	                         "     that defines the locations where the background polynomial is \n" +
	                         "     calculated from.  Please note that the background removal is then \n" +
	                         "     applied to the entire image.\n" + 
							 "11 - Print polynomial coefficients: print polynomial and its coefficients \n" +
							 "     to a text box.\n" +
							 "12 - Entire stack processing (only if operation was performed on an image \n" +
							 "     stack)?\n" +
							 "13 - Background removal mode: either each slice separately in 2D, or \n" +
							 "     entire volume in 3D (only if operation was performed on an image \n" +
							 "     stack).\n";

	
	/**
	 * Returning DONE stops ImageJ from calling run; otherwise the returned flags decide whether
	 * run is called per slice.
	 */
	public int setup (String arg, ImagePlus imp) {
		if (imp == null) {
			IJ.noImage ();
			return DONE;
        }

		// The image is kept because run reads slices from it, not from whatever window is active
		// later.
		imageTitle = imp.getTitle ();
		setupImage = imp;
		
		// check for open windows to be used for masking or phasing
		int[] idList = WindowManager.getIDList ();
		// Both lists get one entry more than there are windows, since index 0 is the empty "none"
		// entry.
		sourcesMask = new String [idList.length + 1];
		sourcesPre = new String [idList.length + 1];
		int i = 0;
		sourcesMask [i] = "";
		sourcesPre [i++] = "";
		for (int k = 0; k < idList.length; k++) {
			ImagePlus image_i = WindowManager.getImage (idList [k]);
			if (image_i != null) {
				// Each entry is prefixed by the window's position k; imageInput rebuilds "k label"
				// and searches for it in the chosen entry, so the window order must stay the same
				// until run.
				sourcesMask [i] = k + " " + getLabel (image_i);
				sourcesPre [i] = k + " " + getLabel (image_i);
				i++;
			}
		}
		if (sourcesMask.length == 0)
			sourcesMask = new String [] {""};
		if (sourcesPre.length == 0)
			sourcesPre = new String [] {""};

	    // Only a stack with more than one slice gets the stack and mode options in the dialog.
	    stackSize = imp.getStackSize ();
	    
		if (!showDialog ())
			return DONE;
		
		// NO_CHANGES because results go into new windows and the input image is left as it is.
		int flag = PlugInFilter.NO_CHANGES | PlugInFilter.NO_UNDO;
	    // With DOES_STACKS ImageJ calls run once for every slice, which is what advances stackID
	    // to the last slice.
	    if (processStack)
	    	return PlugInFilter.DOES_ALL + 
	    		   PlugInFilter.DOES_STACKS + 
	    		   flag;
	    else 
	    	return PlugInFilter.DOES_ALL + 
	    		   flag;
	}
	
	
	/**
	 * Builds a display label from the file directory plus the title, adding the title only if the
	 * directory path does not already contain it; with no file info it describes title, size,
	 * type, channels and frames instead.
	 */
	private static String getLabel (ImagePlus ip) {
		if (ip == null)
			return null;

		String label = "";
		if (ip.getOriginalFileInfo () != null) {
			if (ip.getOriginalFileInfo () != null &&
			    ip.getOriginalFileInfo ().directory != null)
				label += ip.getOriginalFileInfo ().directory.replace ('\\','/');
			if (label.indexOf (ip.getTitle ()) < 0 || label.trim ().length () == 0)
				label += ip.getTitle ();
		} else if (ip.getImage () != null && ip.getFileInfo () != null) {
			// In this branch the original file info is null, so only the title is added.
			if (ip.getOriginalFileInfo () != null &&
			    ip.getOriginalFileInfo ().directory != null)
				label += ip.getFileInfo ().directory.replace ('\\','/');
			if (label.indexOf (ip.getTitle ()) < 0 || label.trim ().length () == 0)
				label += ip.getTitle ();
		} else
			label += ip.getTitle () + " " + ip.getWidth () + " x " + ip.getHeight () + " x " + ip.getNSlices () + ", " + ip.getType () + ", " + ip.getNChannels () + ", " + ip.getNFrames ();
			
		return label;
	}
	
	
	/**
	 * One call per slice (or a single call); it reads the slice, fits and writes output, except in
	 * volumetric mode where earlier calls only collect data.
	 */
	public void run (ImageProcessor ips) {
		IJ.showProgress (0, 100);
		IJ.showStatus ("Background removal, get slice No. " + (modeIndex + 1));
  		
		// image input
		Object[] ret_i = imageInput (ips);
		// A null result means the size did not match or no mask could be matched, so nothing is
		// written for this call.
		if (ret_i == null)
			return;
		
		Object ret = ret_i [0];
		if (ret == null)
			return;
		
		preseg = ret_i [1];
		mask = (boolean[]) ret_i [2];
		// The dims array is laid out as width, height, depth, nSlices, type, bitDepth, nChannels
		// by imageInput.
		int width = ((int[]) ret_i [3])[0];
		int height = ((int[]) ret_i [3])[1];
		int depth = ((int[]) ret_i [3])[2];
		int nSlices = ((int[]) ret_i [3])[3];
		int type = ((int[]) ret_i [3])[4];
		int bitDepth = ((int[]) ret_i [3])[5];
		int nChannels = ((int[]) ret_i [3])[6];
		
  		// The report text is restarted on the first slice so a new run does not append to an older
  		// report.
  		if (stackID == 1) {
			polyString = "Polynomial fit of \"" + imageTitle + "\"\n" +
     	                 "\n";
    	}

		Object output = null;
			
			// Bearbeitung des kompletten Bildstapels als 3D-Block oder Anzeigen des aktuellen Schritts.
			// Die Bearbeitungsvariante wurde ueber den Dialogparameter "Background removal mode:" 
			// ausgewaehlt.
			// Proper 3D background removal
			if (modeIndex > 0 && depth > 1) {
				if (stackID == depth) {
					IJ.showProgress (50, 100);
					IJ.showStatus ("Perform 3D background removal...");
					output = backgroundRemoval (width, height, depth, type, bitDepth, nChannels, ret, mask, nSlices);
					imageOutput (width, height, depth, nSlices, type, output, ips);
					IJ.showProgress (100, 100);
				}
			}
			// slice-wise 2D background removal
			else {
				IJ.showStatus ("Perform 2D background removal...");
				// Depth is forced to 1 so each slice gets its own 2D fit, even inside a stack.
				output = backgroundRemoval (width, height, 1, type, bitDepth, nChannels, ret, mask, nSlices);
	  			imageOutput (width, height, 1, nSlices, type, output, ips);
	  			// depth is 1 when the stack is not processed, so the bar reaches 100 after the
	  			// single call.
	  			IJ.showProgress (stackID * 100 / depth, 100);
			}
	}		
		
	
	/**
	 * Returns the corrected data, or the fitted background when doBackgrOnly is set, in the same
	 * array type that came in (int[] for RGB, double[] otherwise).
	 */
	public Object backgroundRemoval (int width, int height, int depth, int type, int bitDepth, int nChannels, Object ret, boolean[] mask, int nSlices) {
			
		if (doPhaseImage) {
			// adjust phase image
			boolean useStack = (depth > 1 && modeIndex > 0); 
			ijps = new xIJprintln ("Remove Background, adjust phases, clustering ");
			xPhaseImageAdjust.ps = ijps;
			// Each round starts from the previous round's output, so niter rounds adjust the image
			// repeatedly.
			for (int i = 0; i < niter; i++)
				ret = xPhaseImageAdjust.adjustPhases (width, height, depth, ret, preseg, mask, nChannels, polyGrad, nclust, randomSeed, thresLowHigh, useStack, false, false);
			return ret;
		} else {
			String str0 = "";
			// standard polynomial fit
			if (type == ImagePlus.COLOR_RGB) {
				// backgroundRGB returns two arrays: index 0 holds the corrected pixels and index 1
				// the background, as the return below picks them.
				int[] datab = (int[]) ret;
				int[][] dataf = null;
				double[] sqErr = new double [1];
	    		// In per-slice stack processing each slice gets its own heading in the report.
	    		if (doPrintPoly && processStack && modeIndex == 0) {
					polyString += "Silce No." + stackID + "\n";
	    		}
	    			
				if (depth == 1) {
					// The array is sized for the number of 2D terms but is not filled here;
					// polyFunctionRGB fills it per channel.
					double[] coeff = createPolyArr (polyGrad, 2);
					try {
						if (mask == null)
							dataf = xRemoveBackground.backgroundRGB (width, height, datab, polyGrad);
						else
							dataf = xRemoveBackground.backgroundRGB (width, height, datab, mask, polyGrad);
					} catch (IllegalArgumentException ex) {
						if (ex.getMessage ().equals ("matrix is not invertable"))
							dataf = new int [][] {datab, new int [datab.length]};
						else
							throw ex;
					}
 	        		if (doPrintPoly) {
		        		// The RGB fit returns no coefficients, so the report refits each channel
		        		// to get them.
		        		str0 = polyFunctionRGB (width, height, 1, datab, mask, sqErr, coeff);
	    	    	}
				} else {
					double[] coeff = createPolyArr (polyGrad, 3);
					try {
						if (mask == null)
							dataf = xRemoveBackground.backgroundRGB (width, height, depth, datab, polyGrad);
						else
							dataf = xRemoveBackground.backgroundRGB (width, height, depth, datab, mask, polyGrad);
					} catch (IllegalArgumentException ex) {
						if (ex.getMessage ().equals ("matrix is not invertable"))
							dataf = new int [][] {datab, new int [datab.length]};
						else
							throw ex;
					}
	       			if (doPrintPoly) {
		        		str0 = polyFunctionRGB (width, height, depth, datab, mask, sqErr, coeff);
	    	    	}
				}
				// The report is extended once per fit: at the last slice of a volume, or for every
				// slice when slices are processed one by one.
				if (doPrintPoly && (stackID == depth || (processStack && modeIndex == 0))) {
					polyString += "Polynom fit, sum of square error: " + sqErr [0] + "\n" +
			             "\n" +
			             str0;
					// The text window opens only once, when no stack is processed or at the last
					// slice; earlier slices only add a blank separator.
					if (!processStack || stackID == nSlices)	{
						String title = null;
						new TextWindow (imageTitle, polyString, 800, 800);
					} else if (processStack && modeIndex == 0)
						polyString += "\n";
				}
				if (doBackgrOnly)
					return dataf [1];
				else
					return dataf [0];
				
				// Standard fit for gray images
			} else {
				// background returns the corrected data in index 0 and the background in index 1,
				// and fills sqErr and coeff with the fit error and coefficients.
				double[] data = (double[]) ret;
				double[][] dataf = null;
				double[] sqErr = new double [1];
	    		if (doPrintPoly && processStack && modeIndex == 0) {
					polyString += "Silce No." + stackID + "\n";
	    		}
	    			
				if (depth == 1) {
					double[] coeff = createPolyArr (polyGrad, 2);
					try {
						if (mask == null)
							dataf = xRemoveBackground.background (width, height, data, polyGrad, sqErr, coeff);
						else
							dataf = xRemoveBackground.background (width, height, data, mask, polyGrad, sqErr, coeff);
					} catch (IllegalArgumentException ex) {
						// As for RGB, a singular fit keeps the data and uses a zero background.
						if (ex.getMessage ().equals ("matrix is not invertable"))
							dataf = new double [][] {data, new double [data.length]};
						else
							throw ex;
					}
	        		if (doPrintPoly) {
		        		// Lines of the report are wrapped after about 80 characters.
		        		str0 = polyFunction2D2 (coeff, 80);
	    	    	}
				} else {
					double[] coeff = createPolyArr (polyGrad, 3);
					try {
						if (mask == null)
							dataf = xRemoveBackground.background (width, height, depth, data, polyGrad, sqErr, coeff);
						else
							dataf = xRemoveBackground.background (width, height, depth, data, mask, polyGrad, sqErr, coeff);
					} catch (IllegalArgumentException ex) {
						if (ex.getMessage ().equals ("matrix is not invertable"))
							dataf = new double [][] {data, new double [data.length]};
						else
							throw ex;
					}
	       			if (doPrintPoly) {
		        		str0 = polyFunction3D2 (coeff, 80);
	    	    	}
				}
				if (doPrintPoly && (stackID == depth || (processStack && modeIndex == 0))) {
					polyString += "Polynom fit, sum of square error: " + sqErr [0] + "\n" +
			             "\n" +
			             str0;
					if (!processStack || stackID == nSlices)	{
						String title = null;
						new TextWindow (imageTitle, polyString, 800, 800);
					} else if (processStack && modeIndex == 0)
						polyString += "\n";
				}
				if (doBackgrOnly)
					return dataf [1];
				else
					return dataf [0];
			}
		}
	}
	
	
	/**
	 * Counts the terms whose exponents sum to at most the static polyGrad and returns a zero array
	 * of that length: in 2D degree 1 gives 3 and degree 2 gives 6, in 3D degree 1 gives 4 and
	 * degree 2 gives 10; any other dim returns null.
	 */
	public double[] createPolyArr (int pGrad, int dim) {
		if (dim == 2) {
			int anz = 0;
			for (int yd = 0, xd; yd <= polyGrad; yd++)
				for (xd = 0; xd <= polyGrad; xd++)
					if (xd + yd <= polyGrad)
						anz++;
			return (new double [anz]);
		} else if (dim == 3) {
			int anz = 0;
			for (int zd = 0, yd, xd; zd <= polyGrad; zd++)
				for (yd = 0; yd <= polyGrad; yd++)
					for (xd = 0; xd <= polyGrad; xd++)
						if (xd + yd + zd <= polyGrad)
							anz++;
			return (new double [anz]);
		} else
			return (null);
	}
	
	
	/**
	 * Writes the symbolic polynomial "a0 + a1·x + a2·y" (for degree 1) with y exponents outer and
	 * x inner, then a list of the values, so a_n in both parts is coeff[n].
	 */
	public String polyFunction2D2 (double[] coeff, int width) {
		String str0 = "f(x, y) = ";
		int l = 0, ll = 0, kx, ky;
		float fx;
		for (ky = 0; ky <= polyGrad; ky++) {
			for (kx = 0; kx <= polyGrad; kx++) {
				if (kx + ky <= polyGrad) {
					fx = (float) coeff [l];
					if (l > 0)
						str0 += " + ";
					str0 += "a" + ll++;
					if (kx > 1)
						str0 += "\u00b7x^" + kx;
					else if (kx > 0)
						str0 += "\u00b7x"; 
					if (ky > 1)
						str0 += "\u00b7y^" + ky;
					else if (ky > 0)
						str0 += "\u00b7y"; 
					l++;
	        		// Once the text after the last line break is longer than width, a line break
	        		// is added after the term, so lines can run slightly past width.
	        		if (str0.lastIndexOf ('\n') >= 0 && str0.substring (str0.lastIndexOf ('\n')).length () > width ||
	        			str0.lastIndexOf ('\n') < 0 && str0.length () > width)
	        			str0 += "\n";
				}
			}
		}
		str0 += "\n";
		str0 += "\n";
		// Counters restart so the value list uses the same numbering as the terms above.
		l = 0; 
		ll = 0; 
		for (ky = 0; ky <= polyGrad; ky++) {
			for (kx = 0; kx <= polyGrad; kx++) {
				if (kx + ky <= polyGrad) {
					fx = (float) coeff [l];
					str0 += "a" + ll++ + " = " + fx + "\n";
					l++;
				}
			}
		}
		return str0;
	}
	
	
	/**
	 * Same as the 2D report with z as the outermost exponent, so degree 1 lists a0, a1·x, a2·y,
	 * a3·z.
	 */
	public String polyFunction3D2 (double[] coeff, int width) {
		String str0 = "f(x, y, z) = ";
		int l = 0, ll = 0, kx, ky, kz;
		float fx;
		for (kz = 0; kz <= polyGrad; kz++) {
			for (ky = 0; ky <= polyGrad; ky++) {
				for (kx = 0; kx <= polyGrad; kx++) {
					if (kx + ky + kz <= polyGrad) {
						fx = (float) coeff [l];
						if (l > 0)
							str0 += " + ";
						str0 += "a" + ll++;
						if (kx > 1)
							str0 += "\u00b7x^" + kx;
						else if (kx > 0)
							str0 += "\u00b7x"; 
						if (ky > 1)
							str0 += "\u00b7y^" + ky;
						else if (ky > 0)
							str0 += "\u00b7y"; 
						if (kz > 1)
							str0 += "\u00b7z^" + kz;
						else if (kz > 0)
							str0 += "\u00b7z"; 
						l++;
		        		if (str0.lastIndexOf ('\n') >= 0 && str0.substring (str0.lastIndexOf ('\n')).length () > width ||
		        			str0.lastIndexOf ('\n') < 0 && str0.length () > width)
		        			str0 += "\n";
					}
				}
			}
		}
		str0 += "\n";
		str0 += "\n";
		l = 0; 
		ll = 0; 
		// The nesting differs from the term list, but l and ll rise together and only the number
		// of accepted terms matters, so the entry for a_n is still coeff[n].
		for (kx = 0; kx <= polyGrad; kx++) {
			for (ky = 0; ky <= polyGrad; ky++) {
				for (kz = 0; kz <= polyGrad; kz++) {
					if (kz + ky + kx <= polyGrad) {
						fx = (float) coeff [l];
						str0 += "a" + ll++ + " = " + fx + "\n";
						l++;
					}
				}
			}
		}
		return str0;
	}
	
	
	/**
	 * A colour image is fitted per channel, so its report gives the red, green and blue polynomial,
	 * each fitted into coeff in turn, and adds their square errors in sqErr[0]. A singular fit
	 * leaves a channel's error and coefficients at zero, as for a grey image.
	 */
	public String polyFunctionRGB (int width, int height, int depth, int[] datab, boolean[] mask, double[] sqErr, double[] coeff) {
		String str0 = "";
		// Shifts 16, 8 and 0 pick the red, green and blue bytes of each packed pixel, e.g.
		// 0x336699 >> 16 & 0xff gives 0x33 = 51 for red.
		for (int c = 16; c >= 0; c -= 8) {
			double[] chan = new double [datab.length];
			for (int k = 0; k < chan.length; k++)
				chan [k] = (datab [k] >> c) & 0xff;
			double[] err = new double [1];
			Arrays.fill (coeff, 0);
			try {
				if (depth == 1 && mask == null)
					xRemoveBackground.background (width, height, chan, polyGrad, err, coeff);
				else if (depth == 1)
					xRemoveBackground.background (width, height, chan, mask, polyGrad, err, coeff);
				else if (mask == null)
					xRemoveBackground.background (width, height, depth, chan, polyGrad, err, coeff);
				else
					xRemoveBackground.background (width, height, depth, chan, mask, polyGrad, err, coeff);
			} catch (IllegalArgumentException ex) {
				if (!ex.getMessage ().equals ("matrix is not invertable"))
					throw ex;
			}
			// Errors from the three channels are summed into the caller's single total.
			sqErr [0] += err [0];
			str0 += (c == 16 ? "Red" : c == 8 ? "Green" : "Blue") + " channel:\n" +
			        (depth == 1 ? polyFunction2D2 (coeff, 80) : polyFunction3D2 (coeff, 80)) + "\n";
		}
		return str0;
	}
	
	
	/**
	 * Writes the polynomial with numeric coefficients, leaving out zero terms and using the sign
	 * as the joiner; with degree 1, coeff {2, -0.5, 0} gives "2.0 - 0.5·x".
	 */
	public String polyFunction2D (double[] coeff, int width) {
		String str0 = "";
		int l = 0, kx, ky;
		float fx;
		for (ky = 0; ky <= polyGrad; ky++) {
			for (kx = 0; kx <= polyGrad; kx++) {
				if (kx + ky <= polyGrad) {
					fx = (float) coeff [l];
					// A negative first coefficient still gets " - ", so the text then starts with
					// the sign.
					if (l > 0 && fx > 0)
						str0 += " + ";
					else if (fx < 0)
						str0 += " - ";
					if (fx > 0 || fx < 0) {
						str0 += Math.abs (fx);
						if (kx > 1)
							str0 += "\u00b7x^" + kx;
						else if (kx > 0)
							str0 += "\u00b7x"; 
						if (ky > 1)
							str0 += "\u00b7y^" + ky;
						else if (ky > 0)
							str0 += "\u00b7y"; 
					}
					l++;
	        		if (str0.lastIndexOf ('\n') >= 0 && str0.substring (str0.lastIndexOf ('\n')).length () > width ||
	        			str0.lastIndexOf ('\n') < 0 && str0.length () > width)
	        			str0 += "\n";
				}
			}
		}
		return str0;
	}
	
	
	/**
	 * Same numeric form for three variables, in the term order z, then y, then x.
	 */
	public String polyFunction3D (double[] coeff, int width) {
		String str0 = "";
		int l = 0, kx, ky, kz;
		float fx;
		for (kz = 0; kz <= polyGrad; kz++) {
			for (ky = 0; ky <= polyGrad; ky++) {
				for (kx = 0; kx <= polyGrad; kx++) {
					if (kx + ky + kz <= polyGrad) {
						fx = (float) coeff [l];
						if (l > 0 && fx > 0)
							str0 += " + ";
						else if (fx < 0)
							str0 += " - ";
						if (fx > 0 || fx < 0) {
							str0 += Math.abs (fx);
							if (kx > 1)
								str0 += "\u00b7x^" + kx;
							else if (kx > 0)
								str0 += "\u00b7x"; 
							if (ky > 1)
								str0 += "\u00b7y^" + ky;
							else if (ky > 0)
								str0 += "\u00b7y"; 
							if (kz > 1)
								str0 += "\u00b7z^" + kz;
							else if (kz > 0)
								str0 += "\u00b7z"; 
						}
						l++;
		        		if (str0.lastIndexOf ('\n') >= 0 && str0.substring (str0.lastIndexOf ('\n')).length () > width ||
		        			str0.lastIndexOf ('\n') < 0 && str0.length () > width)
		        			str0 += "\n";
					}
				}
			}
		}
		return str0;
	}
	
	
	public Object[] imageInput (ImageProcessor ips) {
		// over all slices of the image given to setup, even if another window became active
		// while the dialog was open
		if (ima == null) {
			ima = setupImage;
			if (processStack && stack == null)
			    stack = ima.getStack ();
		}
		
		// Every call advances the slice counter, so with stack processing the n-th call reads
		// slice n.
		stackID++;
		
		ImageProcessor cp = null;
		if (processStack)
			cp = stack.getProcessor (stackID);
		else
			cp = ima.getProcessor ();
		// crop gives a new processor holding only the region of interest, so width and height
		// below are those of the selection.
		ips = cp.crop ();
		
		int width = ips.getWidth ();
		int height = ips.getHeight ();
		int anz = width * height;
		int type = ima.getType ();
		int nSlices = ima.getStackSize ();
		int depth = nSlices;
		if (!processStack)
			depth = 1;
		int nChannels = ima.getProcessor ().getNChannels ();
		int l, bitDepth;
		
		// The first call fixes the expected size; later calls with a different size are rejected
		// at the else branch.
		if (fixedDims == null)
			fixedDims = new int [3];
		if (fixedDims [0] == 0)
			fixedDims [0] = width;
		if (fixedDims [1] == 0)
			fixedDims [1] = height;
		if (fixedDims [2] == 0)
			fixedDims [2] = depth;
		if (fixedDims [0] == width && fixedDims [1] == height && fixedDims [2] == depth) {
		
			// collecting the data
			l = 0;
			// In volumetric mode one buffer is made for the whole stack on the first slice, and
			// slice n is written at offset (n-1)·width·height; e.g. for 100 x 100, slice 3 starts
			// at 20000.
			if (modeIndex > 0 && depth > 1) {
				if (stackID == 1) {
					if (type != ImagePlus.COLOR_RGB)
						data = new double [anz * depth]; 
					else
						idata = new int [anz * depth]; 
				}
				l += (stackID - 1) * anz;
			} else {
				// Otherwise each call gets a fresh slice buffer.
				if (type != ImagePlus.COLOR_RGB)
					data = new double [anz];
				else
					idata = new int [anz]; 
			}
				
			bitDepth = 0;
			switch (type) {
			  case ImagePlus.GRAY8:
			  case ImagePlus.COLOR_256:
			  case ImagePlus.GRAY16:
			  case ImagePlus.GRAY32:
				if (type == ImagePlus.GRAY8 || type == ImagePlus.COLOR_256) {
					bitDepth = 8;
					byte[] pix = (byte[]) ips.getPixelsCopy ();
					for (int j = 0; j < anz; j++) {
						// Bytes are signed in Java, so negative values are shifted back into
						// 0..255, e.g. -1 becomes 255.
						if (pix [j] >= 0)
							data [j + l] = (double) pix [j];
						else
							data [j + l] = (double) (256 + (int) pix [j]);
					}
				} else if (type == ImagePlus.GRAY16) {
					bitDepth = 16;
					short[] pix = (short[]) ips.getPixelsCopy ();
					for (int j = 0; j < anz; j++) {
						// Same for 16-bit data: -1 becomes 65535.
						if (pix [j] >= 0)
							data [j + l] = (double) pix [j];
						else
							data [j + l] = (double) (65536 + (int) pix [j]);
					}
				} else if (type == ImagePlus.GRAY32) {
					bitDepth = 32;
					float[] pix = (float[]) ips.getPixelsCopy ();
					for (int j = 0; j < anz; j++)
						data [j + l] = (double) pix [j];
				}
				break;
			  case ImagePlus.COLOR_RGB:
			  	bitDepth = 8;
			  	int[] pixl = (int[]) ips.getPixelsCopy ();
			  	// RGB pixels stay packed ints; channels are split later by the fitting code.
			  	for (int j = 0; j < anz; j++)
			  		idata [j + l] = pixl [j];
			  	break;
			}

			// preparing the mask
			boolean useStack = (modeIndex > 0 && depth > 1);
			// The mask is built once for a volume fit, but rebuilt on every call when a stack is
			// processed slice by slice, because each slice needs its own mask slice.
			if (sourcesMaskIndex > 0 && 
				(mask == null || fixedDims [2] > 1 && !useStack)) {
				boolean maskOk = false;
				int[] idList = WindowManager.getIDList ();
				for (int k = 0; !maskOk && k < idList.length; k++) {
					ImagePlus image_i = WindowManager.getImage (idList [k]);
					String label = k + " " + getLabel (image_i);
					// The window is found by rebuilding the "k label" text from setup and looking
					// for it in the chosen entry.
					if (image_i != null && 
						sourcesMask [sourcesMaskIndex].indexOf (label) >= 0) {
						// check whether dimensions match
						int width1 = image_i.getWidth ();
						int height1 = image_i.getHeight ();
						int nSlices1 = image_i.getStackSize ();
						// The mask must have the same width, height and stack size as the image;
						// otherwise a warning is shown and the search goes on with the next
						// window.
						if (width1 != width || height1 != height || nSlices1 != nSlices) {
							IJ.showMessage ("Remove Background warning", "Mask dimensions (" + width1 + ", " + height1 + ", " + nSlices1 + ") must be equivalent to the " + 
																	     "dimensions of the image data be processed (" + width + ", " + height + ", " + nSlices + ")");
							maskOk = false;
						} else
							maskOk = true;
					}
					if (maskOk) {
						// setting up the mask
						anzMask = 0;
						// One mask slice per image slice for a volume fit, a single slice
						// otherwise.
						if (useStack && fixedDims [2] > 1)
							mask = new boolean [anz * fixedDims [2]];
						else
							mask = new boolean [anz];
						ImageProcessor cpMask = null;
						
						// from is the number of mask slices to read: all of them for a volume fit,
						// one otherwise.
						int from = 1;
						if (useStack)
							from = fixedDims [2];
						int sliceID = 0;
						if (!useStack)
							sliceID = stackID - 1; 
						for (int j = 0; j < from; j++) {
							if (processStack) {
								int sliceNo_ij = j + sliceID + 1;
								
								// apply previous mask to all slices succeeding the masked ones
								if (sliceNo_ij > image_i.getStackSize ())
									sliceNo_ij = image_i.getStackSize ();
								cpMask = image_i.getStack ().getProcessor (sliceNo_ij);
							} else {
								cpMask = image_i.getProcessor ();
							}
							// The mask is cropped as well, so with a selection its pixels line up
							// with the cropped image data.
							ImageProcessor ipsMask = cpMask.crop ();
							
							// setting mask pixels to true where the mask image is nonzero
							int typeMask = image_i.getType ();
							switch (typeMask) {
							  case ImagePlus.GRAY8:
							  case ImagePlus.COLOR_256:
							  case ImagePlus.GRAY16:
							  case ImagePlus.GRAY32:
								if (typeMask == ImagePlus.GRAY8 || typeMask == ImagePlus.COLOR_256) {
									byte[] pix = (byte[]) ipsMask.getPixelsCopy ();
									float pixv;
									for (int m = 0; m < anz; m++) {
										if (pix [m] >= 0)
											pixv = (float) pix [m];
										else
											pixv = (float) (256 + (int) pix [m]);
											// Any nonzero mask value marks a pixel used for the
											// fit.
											if (pixv != 0) {
												mask [m+j*anz] = true;
												anzMask++;
											}
									}
								} else if (typeMask == ImagePlus.GRAY16) {
									short[] pix = (short[]) ipsMask.getPixelsCopy ();
									float pixv;
									for (int m = 0; m < anz; m++) {
										pixv = (float) pix [m];
										if (pix [m] < 0)
											pixv = (float) (65536 + (int) pix [m]);
											if (pixv != 0) {
												mask [m+j*anz] = true;
												anzMask++;
											}
									}
								} else if (typeMask == ImagePlus.GRAY32) {
									float[] pix = (float[]) ipsMask.getPixelsCopy ();
									for (int m = 0; m < anz; m++) {
										if (pix [m] != 0) {
											mask [m+j*anz] = true;
											anzMask++;
										}
									}
								}
								break;
						  	  case ImagePlus.COLOR_RGB:
						  	  	int[] pix = (int[]) ipsMask.getPixelsCopy ();
						  	  	for (int m = 0; m < anz; m++) {
						  	  		Color col_m = new Color (pix [m]);
						  	  		// An RGB mask pixel counts when any of its channels is
						  	  		// nonzero.
						  	  		if (col_m.getRed () != 0 || col_m.getGreen () != 0 || col_m.getBlue () != 0) {
						  	  			mask [m+j*anz] = true;
						  	  			anzMask++;
						  	  		}
						  	  	}
						  	  	break;
							}
						}
					}
				}
				// When a mask was chosen but none matched, the call returns null and run writes
				// nothing.
				if (!maskOk)
					return null;
			}
			
			// preparing the presegmented image
			if (sourcesPreIndex > 0 && doPhaseImage) {
				// check for open windows to be used for presegmentation
				int[] idList = WindowManager.getIDList ();
				ImagePlus image_i = null;
				for (int k = 0; k < idList.length; k++) {
					image_i = WindowManager.getImage (idList [k]);
					String label = k + " " + getLabel (image_i);
					if (image_i != null && 
						sourcesPre [sourcesPreIndex].indexOf (label) >= 0) {
						int preType = image_i.getType ();
						// RGB presegmentations stay packed ints; all other types are stored as
						// floats.
						if (preType == ImagePlus.COLOR_RGB) {
							if (useStack && fixedDims [2] > 1)
								preseg = new int[anz*fixedDims[2]];
							else
							    preseg = new int[anz];
						} else {
							if (useStack && fixedDims [2] > 1)
								preseg = new float[anz*fixedDims[2]];
							else
							    preseg = new float[anz];
						}
						ImageProcessor cpPre = null;
						
						// one slice or entire volume
						int from = 1;
						if (useStack)
							from = fixedDims [2];
						int sliceID = 0;
						if (!useStack)
							sliceID = stackID - 1; 
						for (int j = 0; j < from; j++) {
							if (processStack) {
								int sliceNo_ij = j + sliceID + 1;
								
								// apply last presegmented slice to all succeeding slices
								if (sliceNo_ij > image_i.getStackSize ())
									sliceNo_ij = image_i.getStackSize ();
								cpPre = image_i.getStack ().getProcessor (sliceNo_ij);
							} else {
								cpPre = image_i.getProcessor ();
							}
							ImageProcessor ipsPre = cpPre.crop ();
							float pixv;
							switch (preType) {
							  case ImagePlus.GRAY8:
							  case ImagePlus.COLOR_256:
							  	byte[] pixB = (byte[]) ipsPre.getPixelsCopy ();
							  	for (int m = 0; m < anz; m++) {
							  		if (pixB [m] >= 0)
							  			pixv = pixB [m];
							  		else
							  			pixv = (float) (256 + (int) pixB [m]);
							  		// Only masked pixels get their phase value, so unmasked ones
							  		// keep 0.
							  		if (mask == null || mask [m + j*anz])
							  			((float [])preseg) [m + j*anz] = pixv;
							  	}
							  	break;
							  case ImagePlus.GRAY16:
							  	short[] pixS = (short[]) ipsPre.getPixelsCopy ();
							  	for (int m = 0; m < anz; m++) {
							  		pixv = pixS [m];
							  		if (pixS [m] < 0)
							  			pixv = (float) (65536 + (int) pixS [m]);
							  		if (mask == null || mask [m + j*anz])
							  			((float [])preseg) [m + j*anz] = pixv;
							  	}
							  	break;
							  case ImagePlus.GRAY32:
							    float[] pixF = (float[]) ipsPre.getPixelsCopy ();
							  	for (int m = 0; m < anz; m++) {
							  		pixv = pixF [m];
							  		if (mask == null || mask [m + j*anz])
							  			((float [])preseg) [m + j*anz] = pixv;
							  	}
							  	break;
							  case ImagePlus.COLOR_RGB:
							    int[] pixI = (int[]) ipsPre.getPixelsCopy ();
							  	for (int m = 0; m < anz; m++) {
							  		if (mask == null || mask [m + j*anz])
							  			((int [])preseg) [m + j*anz] = pixI [m];
							  	}
							  	break;
							}
						}
					}
				}
			}
			
			// Read by run in this order: width, height, depth, nSlices, type, bitDepth, nChannels.
			int[] dims = new int[] {width, height, depth, nSlices, type, bitDepth, nChannels};
			
			// no subsequent processing of RGB color image...
			if (type == ImagePlus.COLOR_RGB)
				return new Object[] {idata, preseg, mask, dims};
			else
				return new Object[] {data, preseg, mask, dims};
		} else
			IJ.error ("Error", "Image size " + width + " x " + height + " x " + depth + " does not agree with " + fixedDims [0] + " x " + fixedDims [1] + " x " + fixedDims [2]);
		return null;
	}
	

	/**
	 * Converts the fitted values back to the input pixel type, one slice per depth step, and shows
	 * them either as a single new image or, when processing the whole stack, as slices of a new
	 * stack.
	 */
	public void imageOutput (int width, int height, int depth, int nSlices, int type, Object output, ImageProcessor ips) {
		double[] dat = null;
		int[] idat = null;
			if (type == ImagePlus.COLOR_RGB)
				idat = (int[]) output;
			else
				dat = (double[]) output;

		// reconstruction
		int imaWidth, imaHeight, ll = 0, anz = 0;
		int i = 0, j = 0;
		double v = 0;
		byte[] data1b;
		short[] data1s;
		float[] data1f;
		int[] data1;
		
		for (int k = 0; k < depth; k++) {
			// i is the stack slice number used for labels and for detecting the last slice: the
			// current slice in per-slice mode, or the position within the volume.
			i = stackID;
			if (depth > 1)
				i = k + 1;
			
			// output image
			imaWidth = width;
			imaHeight = height;
			anz = imaWidth * imaHeight;
			// Each output slice starts from a new processor of the input's kind, width x height, so
			// it keeps that processor's color model.
			ImageProcessor ips2 = ips.createProcessor (width, height);
			switch (type) {
			  case ImagePlus.GRAY8:
			  case ImagePlus.COLOR_256:
			  case ImagePlus.GRAY16:
			  case ImagePlus.GRAY32:
			  	if (type == ImagePlus.GRAY8 || type == ImagePlus.COLOR_256) {
			  		data1b = new byte [anz];
			  		for (j = 0; j < anz; j++) {
						v = (double) Math.round (dat [j+ll]);
						// With constraint, values are clamped to 0..255; without it they wrap,
						// e.g. 300 is stored as 44 and -5 reads back as 251.
						if (doConstr) {
							if (v < 0)
								v = 0;
							else if (v > 255)
								v = 255;
						}
						// Values 128..255 are moved into the signed byte range so the stored bits
						// read back as the unsigned value, e.g. 200 is stored as -56.
						if (v >= 128)
							v -= 256;
						data1b [j] = (byte) v;
					}
			  		ips2.setPixels (data1b);
			  	} else if (type == ImagePlus.GRAY16) {
			  		data1s = new short [anz];
			  		for (j = 0; j < anz; j++) {
						v = (double) Math.round (dat [j+ll]);
						if (doConstr) {
							if (v < 0)
								v = 0;
							else if (v > 65535)
								v = 65535;
						}
						// Same for 16-bit: 40000 is stored as -25536 and reads back as 40000.
						if (v >= 32768)
							v -= 65536;
						data1s [j] = (short) v;
					}
			  		ips2.setPixels (data1s);
			  	} else if (type == ImagePlus.GRAY32) {
			  		data1f = new float [anz];
			  		for (j = 0; j < anz; j++)
						data1f [j] = (float) dat [j+ll];
			  		ips2.setPixels (data1f);
			  	}
			  	break;
			  case ImagePlus.COLOR_RGB:
			  	data1 = new int [anz];
			  	for (j = 0; j < anz; j++)
		  			data1 [j] = idat [j+ll];
			  	ips2.setPixels (data1);
			  	break;
			}
			
			// ll moves to the next slice in the volume output buffer.
			ll += anz;
			
			String title = checkForImageName ("Background removed");
			if (processStack) {
				// The output stack starts at slice 1 and gets one slice per slice number, each
				// labelled with the input slice's label.
				if (i == 1)
					nstack = new ImageStack (width, height, ips.getColorModel ());
		        nstack.addSlice (stack.getSliceLabel (i), ips2);
		        // Only after the last slice is the stack wrapped in a new image, with the channel,
		        // slice and frame counts copied from the input (getDimensions holds them at
		        // indices 2 to 4).
		        if (i == nSlices) {
		        	ImagePlus imp2 = ima.createImagePlus ();
		        	imp2.setStack (title, nstack);
					int[] dimsc = ima.getDimensions ();
					imp2.setDimensions (dimsc [2], dimsc [3], dimsc [4]);
					if (ima.isHyperStack ())
					    imp2.setOpenAsHyperStack (true);
					// A composite input yields a composite output with the same display mode.
					if (ima.isComposite ())
						imp2 = new CompositeImage (imp2, ((CompositeImage)ima).getMode ());
		        	imp2.show ();
		        }
		    } else
			    new ImagePlus (title, ips2).show ();
		}
	}
		
	
	/**
	 * Returns the title in lower case, with a number appended when open windows already start with
	 * it; with one window "background removed" open, the result is "background removed 1".
	 */
	private static String checkForImageName (String title) {
		String title_i = "";
		int n = 0;
		
		title_i = title.toLowerCase ();
		
		int[] idList = WindowManager.getIDList ();
		String title_k = "";
		for (int k = 0; k < idList.length; k++) {
			title_k = WindowManager.getImage (idList [k]).getTitle ().toLowerCase ();
			if (title_k.indexOf (title_i) == 0) {
				String ext = title_k.substring (title_i.length ());
				if (ext.length () > 0) {
					try {
						// A suffix that parses as an integer raises n to at least that value
						// before it is incremented; other suffixes only count.
						int n_ext = new Integer (ext).intValue ();
						n = n_ext > n ? n_ext : n; 
					} catch (Exception e) {
						
					}
				}
				n++;
			}
		}
		if (n <= 0)
			return title_i;
		else
			return title_i + " " + n;
	}
		
	
	private boolean showDialog () {
		// A non-blocking dialog is used except while recording or running a macro, where the plain
		// GenericDialog is used.
		gd = !Recorder.record && !IJ.macroRunning () ? 
				new xNonBlockingGenericDialog ("Background removal of " + imageTitle) : 
				new GenericDialog ("Background removal of " + imageTitle);

		// The order of the fields added here must match the order in which dialogItemChanged reads
		// them, separately per kind: numbers, choices, strings and checkboxes.
		gd.addNumericField ("Polynomial degree", polyGrad, 0, 4, "");
		gd.addCheckbox ("Constrain in case of overflow?", doConstr);	
		gd.addCheckbox ("Calculate background only?", doBackgrOnly);	
		
		gd.addCheckbox ("Suppose phase image?", doPhaseImage);	
		gd.addNumericField ("Expected number of phases", nclust, 0, 4, "");	
		gd.addNumericField ("Random seed", randomSeed, 0, 16, "");	
		gd.addNumericField ("Number of iterations", niter, 0, 4, "");	
		// A stored index can exceed the new list when fewer windows are open than before; then the
		// empty first entry is preselected.
		if (sourcesPre.length > sourcesPreIndex)
			gd.addChoice ("Presegmented phase image:", sourcesPre, sourcesPre [sourcesPreIndex]);
		else
			gd.addChoice ("Presegmented phase image:", sourcesPre, sourcesPre [0]);
		gd.addStringField ("Thresholds for lowest and highest phases (optional)", sthresLowHigh, 24);
		if (sourcesMask.length > sourcesMaskIndex)
			gd.addChoice ("Mask for background removal:", sourcesMask, sourcesMask [sourcesMaskIndex]);
		else
			gd.addChoice ("Mask for background removal:", sourcesMask, sourcesMask [0]);
		gd.addCheckbox ("Print polynomial coefficients:", doPrintPoly);	
		// The stack options are only added for stacks, and dialogItemChanged only reads them in
		// that case.
		if (stackSize > 1) {
			gd.addCheckbox ("Entire stack processing?", processStack);	
			gd.addChoice ("Background removal mode", mode, mode [modeIndex]);	
		}
		
		// The help button shows hlpText.
		hlp = new xImageJhelp (gd, hlpText);
		hlp.createHelpButton ();

		gd.addDialogListener (this);
		gd.showDialog ();

		if (gd.wasCanceled ())
			return false;

		if (gd.invalidNumber ()) {
			IJ.error ("Error", "Invalid input number");
			return false;
		}

		IJ.register (this.getClass ());  // protect static class variables (parameters) from garbage collection

		return true;
	}

	
	/**
	 * Called on each dialog change and when the dialog closes, so the static parameters hold the
	 * last values entered; each getNext call takes the next field of its kind.
	 */
	public boolean dialogItemChanged (GenericDialog dialog, AWTEvent e) {
		polyGrad = (int) dialog.getNextNumber ();
		nclust = (int) dialog.getNextNumber ();
		// The seed is read through an int cast, so larger seeds are cut to the int range.
		randomSeed = (int) dialog.getNextNumber ();
		niter = (int) dialog.getNextNumber ();
		sourcesPreIndex = dialog.getNextChoiceIndex ();
		sthresLowHigh = dialog.getNextString ();
		if (sthresLowHigh == null || sthresLowHigh.trim ().length () <= 0)
			thresLowHigh = null;
		else {
			sthresLowHigh = sthresLowHigh.trim ();
			// A single space between two values is turned into a comma separator, e.g. "10 200"
			// becomes "10, 200"; input that already has a comma is left as it is.
			if (sthresLowHigh.indexOf (',') < 0 && sthresLowHigh.indexOf (' ') >= 0)
				sthresLowHigh = sthresLowHigh.substring (0, sthresLowHigh.indexOf (' ')) + ", " + sthresLowHigh.substring (sthresLowHigh.indexOf (' ') + 1);
			try {
				// If parsing throws, thresLowHigh keeps its previous value.
				thresLowHigh = xInputArgs.parseNvariables (sthresLowHigh);
			} catch (Exception exc) {
			}
			// Fewer than two values count as no thresholds, so phase mode falls back to k-means
			// clustering as the help text says.
			if (thresLowHigh != null && thresLowHigh.length < 2)
				thresLowHigh = null;
		}
		doConstr = dialog.getNextBoolean ();
		doBackgrOnly = dialog.getNextBoolean ();
		doPhaseImage = dialog.getNextBoolean ();
		sourcesMaskIndex = dialog.getNextChoiceIndex ();
		doPrintPoly = dialog.getNextBoolean ();
		if (stackSize > 1) {
			processStack = dialog.getNextBoolean ();
			modeIndex = dialog.getNextChoiceIndex ();
		}

		// enabling/disabling subsequent dialog items
		new EnableDisableThread (this, stackSize, modeIndex, processStack, gd).start ();

		return true;
	}

	/**
	 * Enables or disables dialog fields by position: checkboxes 0 and 1 are constrain and
	 * background-only, choice 0 the presegmentation and choice 2 the mode, numeric fields 1 to 3
	 * phases, seed and iterations, and string field 0 the thresholds.
	 */
	private static class EnableDisableThread extends Thread {
		private int stackSize = 0, modeIndex = 0;
		private boolean processStack = false;
		private GenericDialog gd = null;
		private final xRemove_Background owner;
		
		public EnableDisableThread (final xRemove_Background owner, int stackSize, int modeIndex, boolean processStack, GenericDialog gd) {
			this.owner = owner;
			this.stackSize = stackSize;
			this.modeIndex = modeIndex;
			this.processStack = processStack;
			this.gd = gd;
		}

		public void run () {
			Vector cbs = gd.getCheckboxes ();
			Vector chs = gd.getChoices ();
			Vector nfs = gd.getNumericFields ();
			Vector sfs = gd.getStringFields ();
			
			// In phase mode the constrain and background-only options are disabled, and the
			// presegmentation choice is enabled.
			if (doPhaseImage) {
				((Checkbox) cbs.elementAt (0)).setEnabled (false);
				((Checkbox) cbs.elementAt (1)).setEnabled (false);
				((Choice) chs.elementAt (0)).setEnabled (true);
				// With a presegmented image chosen, the clustering settings and thresholds are
				// disabled, since phases come from that image.
				if (((Choice) chs.elementAt (0)).getSelectedIndex () > 0) {
					((TextField) nfs.elementAt (1)).setEnabled (false);
					((TextField) nfs.elementAt (2)).setEnabled (false);
					((TextField) nfs.elementAt (3)).setEnabled (false);
					((TextField) sfs.elementAt (0)).setEnabled (false);
				} else {
					((TextField) nfs.elementAt (1)).setEnabled (true);
					((TextField) nfs.elementAt (2)).setEnabled (true);
					((TextField) nfs.elementAt (3)).setEnabled (true);
					((TextField) sfs.elementAt (0)).setEnabled (true);
				}
				
			} else {
				((Checkbox) cbs.elementAt (0)).setEnabled (true);
				((Checkbox) cbs.elementAt (1)).setEnabled (true);
				((Choice) chs.elementAt (0)).setEnabled (false);
				((TextField) nfs.elementAt (1)).setEnabled (false);
				((TextField) nfs.elementAt (2)).setEnabled (false);
				((TextField) nfs.elementAt (3)).setEnabled (false);
				((TextField) sfs.elementAt (0)).setEnabled (false);
			}
			
			if (stackSize > 1) {
				// The volume mode only makes sense when the whole stack is processed, so otherwise
				// the mode choice is reset to slice-wise and disabled.
				if (processStack) { 
					((Choice) chs.elementAt (2)).setEnabled (true);
				} else {
					// Only the thread's own copy is reset here; the dialog choice is set to index
					// 0 unless a macro is running.
					modeIndex = 0;
					if (!IJ.macroRunning ())
						((Choice) chs.elementAt (2)).select (0);
					((Choice) chs.elementAt (2)).setEnabled (false);
				}
			}
		}
	}
}
