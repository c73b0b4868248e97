import ij.CompositeImage;
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.plugin.frame.Recorder;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.AWTEvent;
import java.awt.Choice;
import java.awt.Color;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.util.Vector;

import xjava.fft.xnFFT;
import xjava.utilities.xImageJhelp;
import xjava.utilities.xNonBlockingGenericDialog;

/** This program provides 2D or 3D forward FFT and inverse FFT (IFFT) of 
arbitrary sized images or image volumes. Hence, not only power of two sized 
images are processed correctly. The only requirements with respect to the data 
size are that the image or volume size has even dimensions (i.e. dimensions 
that are dividable by 2). 
<p>The program also allows correct processing for data volumes larger than 2^31 
voxels (i.e. data larger than the array size limit of java). 
<p>Following arguments are available:
<ol><li>Real part or magnitude of input image or volume: 
selected image
<li>Imaginary part or angle of input image or volume: second part of selected 
image
<li>Scaling of FFT: either none, logarithmic or square root scaling can be used
for visualization purpose of the FFT functions
<li>Inverse FFT?: either FFT or inverse FFT (IFFT)
<li>Dont perform FFT? (i.e. perform scaling / re-scaling only): if selected, no 
operations than scaling (if FFT is selected) or re-scaling (if IFFT is selected)
are performed. Scaling is just used for enhancing the contrast on the FFT 
functions. Re-scaling is for getting back the original functions by IFFT
<li>Use magnitude and angle instead of real and imaginary format for output of 
FFT or input of IFFT?
<li>Entire stack processing?: process single image or entire stack?
<li>FFT mode: if entire stack is being processed, process in slicewise 2D or in 
real 3D?
</ol>
<p><b>References:</b> 
<br>- Bluestein L.I., "A linear filtering approach to the computation of the 
discrete Fourier transform", Northeast Electronics Research and Engineering 
Meeting Record 10, pp.218-219, 1968
<br>- Rabiner L.R., Schafer R.W., Rader C.M., "The chirp z-transform 
Algorithmus", IEEE Trans. Audio Electroacoustics 17(2), pp.86-92, 1969
*/
public class xFFT_2D_3D implements PlugInFilter, DialogListener {
	
	/** labels of open images: real-part or magnitude */
	private static String inputIma[] = new String[] {""};
	private static int inputImaIndex = 0;
	/** labels of open images: imaginary-part or phase */
	private static String secondIma[] = new String[] {""};
	private static int secondImaIndex = 0;
	
	/** scaling array */
	private static String scaling[] = new String[] {
		"none", "logarithm", "square root"};
	private static int scalingIndex = 0;
	
	/** complex output format:  
	false = real and imaginary part / true = magnitude and angle */
	private static boolean formatMagAng = false;
	
	/** perform IFFT */
	private static boolean doInverse = false;
	
	/** just process image re-scaling */
	private static boolean doNoFFT = false;
	
	/** process entire stack */
	private static boolean processStack = false;
	
	/** mode: slice-wise / volumetric */
	private static String mode[] = new String[] {"Slice-wise", "Volumetric"};
	private static int modeIndex = 0;	// 0 = slice-wise, 1 = volume
	
	/** dialog, also used to enable/disable dialog fields */
	private GenericDialog gd;
	
	/** number of image slices */
	private int stackSize = 1;	// default = single image
	private int stackID = 0;
	
	/** original image and output image stacks */
	private ImagePlus impA = null;
	private ImageStack[] nstacks = null;
	
	/** IDs of opened images */
	private int[] openImaList;
	
	/** abort program */
	private boolean doAbort = false;
	
	/** input data: real-part or magnitude */
	private Object dataA = null;
	/** input data: imaginary-part or phase */
	private Object dataB = null;
	
	/** title of original image */
	private String imageTitle = null;
	
	/** help pane */
	private xImageJhelp hlp;
	private String hlpText = 
		"This program provides 2D or 3D forward FFT and inverse FFT (IFFT) of \n"+
		"arbitrarily sized images or image volumes.  Hence, not only power \n"+
		"of two sized images are processed correctly.  This plugin has been \n"+
		"built since other FFT plugins of ImageJ are calculating the FFT \n"+
		"with periods of 2^N pixels only.  This restriction enables fast \n"+
		"processing but yields fundamentally wrong results for images with sizes \n"+
		"not equal to a power of two.  \n"+
		"\n"+
		"This plugin is not restricted to these constraints.  The only \n"+
		"requirements with respect to the data size are that the image or \n"+
		"volume size has even dimensions (i.e. dimensions that are dividable \n"+
		"by 2).  \n"+
		"\n"+
		"The plugin also allows correct processing for data volumes larger \n"+
		"than 2^31 voxels (i.e. data larger than the array size limit of java).  \n"+
		"\n"+
		"The following arguments are available:\n"+
		"1 - Real part or magnitude of input image or volume: selected image\n"+
		"2 - Imaginary part or angle of input image or volume: second part of \n"+
		"    selected image\n"+
		"3 - Scaling of FFT: either none, logarithmic or square root scaling can \n"+
		"    be used for visualization purpose of the FFT functions\n"+
		"4 - Inverse FFT?: either FFT or inverse FFT (IFFT)\n"+
		"5 - Dont perform FFT (i.e. perform scaling / re-scaling only)?: if \n"+
		"    selected, no operations than scaling (if FFT is selected) or \n"+
		"    re-scaling (if IFFT is selected) are performed.  Scaling is just used \n"+
		"    for enhancing the contrast on the FFT functions, re-scaling is for \n"+
		"    getting back the original functions by IFFT\n"+
		"6 - Use magnitude and angle instead of real and imaginary format for \n"+
		"    output of FFT or input of IFFT?: default is real and imaginary format\n"+
		"7 - Entire stack processing?: process single image or entire stack?\n"+
		"8 - FFT mode: if entire stack is being processed, process in slicewise 2D \n"+
		"    or in real 3D?\n"+
		"    \n"+
		"    References:\n"+
		"1 - Bluestein L.I., \"A linear filtering approach to the computation \n"+
		"    of the discrete Fourier transform\", Northeast Electronics Research \n"+
		"    and Engineering Meeting Record 10, pp.218-219, 1968.\n"+
		"2 - Rabiner L.R., Schafer R.W., Rader C.M., \"The chirp z-transform \n"+
		"    Algorithmus\", IEEE Trans. Audio Electroacoustics 17(2), pp.86-92, \n"+
		"    1969.\n";
	
	
	// ..........................................................................
	
	/**
	* Checks the image dimensions, collects the labels of all open images and 
	* shows the dialog.
	*/
	public int setup(String arg, ImagePlus img) {
		if (img == null) {
			IJ.noImage();
			return DONE;
		}	// if
		// Odd dimensions only produce a warning; processing still continues.
		if (img.getWidth() % 2 > 0 || img.getHeight() % 2 > 0) {
			IJ.showMessage("Warning", "Invalid input image / volume: "+
			"\ndimensions ("+img.getWidth()+", "+img.getHeight()+
			") should be dividable by 2, each");
		}	// if
		
		imageTitle = img.getTitle();
		openImaList = WindowManager.getIDList();
		inputIma = new String[openImaList.length];
		// secondIma has one extra leading slot so that choice 0 can mean no second image; real
		// entries start at index 1.
		secondIma = new String[openImaList.length + 1];
		secondIma[0] = "";
		int i, oimgID = 0;
		for (i = 0;  i < openImaList.length;  i++) {
			ImagePlus imp = WindowManager.getImage(openImaList[i]);
			if (imp != null) {
				// The prefix i keeps labels unique when two open images would otherwise produce
				// the same path or title.
				inputIma[oimgID] = i+" "+imgID(imp);
				oimgID++;
				secondIma[oimgID] = i+" "+imgID(imp);
				if(imp == img) {
					inputImaIndex = i;
				}	// if
			}	//if
		}	// for i
		if (inputIma.length == 0) {
			inputIma = new String[] {""};
		}	// if
		if (secondIma.length == 0) {
			inputIma = new String[] {""};
		}	// if
		stackSize = img.getStackSize();
		
		if (showDialog() == false) {
			return DONE;
		}	// if
		
		// NO_CHANGES and NO_UNDO are set because results go into new windows and the source image
		// is never modified.
		int bitsPerData = NO_CHANGES + NO_UNDO;
		return (processStack) ? bitsPerData + DOES_ALL + 
			DOES_STACKS : (bitsPerData + 
			DOES_ALL);
	}	// setup
	
	
	/** Creates a label for the image selection lists. */
	private static String imgID(ImagePlus imp) {
		if (imp == null) {
			return null;
		}	// if
		String title = "";
		if (imp.getOriginalFileInfo() != null) {
			// base path + image name
			if (imp.getOriginalFileInfo() != null && 
					imp.getOriginalFileInfo().directory != null) {
				title += imp.getOriginalFileInfo().directory.replace('\\', '/');
			}	// if
			if (title.indexOf(imp.getTitle()) < 0 || 
					title.trim().length() == 0) {
				title += imp.getTitle();
			}	// if
		} else if (imp.getImage() != null && imp.getFileInfo() != null) {
			if (imp.getOriginalFileInfo() != null && 
					imp.getOriginalFileInfo().directory != null) {
				title += imp.getFileInfo().directory.replace('\\', '/');
			}	// if
			if (title.indexOf(imp.getTitle()) < 0 || 
					title.trim().length() == 0) {
				title += imp.getTitle();
			}	// if
		} else {
			title += 
				imp.getTitle()+" "+imp.getWidth()+" x "+imp.getHeight()+" x "+imp.getNSlices()+", "+
				imp.getType()+", "+imp.getNChannels()+", "+imp.getNFrames();
		}	// else
		
		return title;
	}	// imgID
	
	
	// ..........................................................................

	/** Processes one slice per call; in volumetric mode the 3D FFT is performed 
	once all slices have been read. */
	public void run(ImageProcessor ip) {
		if (doAbort == true) {
			IJ.showProgress(100, 100);
			return;
		}	// if

		IJ.showProgress(0, 100);
		IJ.showStatus("FFT, get slice No. "+(modeIndex+1));
		ImagePlus impA = WindowManager.getImage(openImaList[inputImaIndex]);
		ImagePlus impB = null;
		// Index 0 of secondIma is the empty entry, so choice i maps to openImaList[i-1]; index 0
		// means no second image and leaves impB null.
		if (secondImaIndex > 0)
			impB = WindowManager.getImage(openImaList[secondImaIndex-1]);
		// stackID counts run calls and serves as the 1-based slice number, so it must be
		// incremented before imageInput reads that slice.
		stackID++;
		Object[] ans = imageInput(impA, dataA, processStack, modeIndex, stackID);
		if (ans == null)
			return;
		dataA = ans[0];
		if (dataA == null)
			return;
		int mx = ((int[]) ans[1])[0];
		int my = ((int[]) ans[1])[1];
		int mz = ((int[]) ans[1])[2];
		int mn = ((int[]) ans[1])[3];
		int typ = ((int[]) ans[1])[4];
		int bits = ((int[]) ans[1])[5];
		int chls = ((int[]) ans[1])[6];
		
		ans = imageInput(impB, dataB, processStack, modeIndex, stackID);
		if (ans != null) {
			dataB = ans[0];
			boolean fail = false;
			// The slice count is compared only in volumetric mode, since slice-wise processing
			// transforms one plane at a time and the stacks may differ in depth.
			if (((int[]) ans[1])[0] != mx) {
				fail = true;
			} else if (((int[]) ans[1])[1] != my) {
				fail = true;
			} else if (modeIndex > 0 && ((int[]) ans[1])[2] != mz) {
				fail = true;
			} else if (((int[]) ans[1])[4] != typ) {
				fail = true;
			} else if (((int[]) ans[1])[6] != chls) {
				fail = true;
			}	// else if
			// On any mismatch doAbort is set, so every later run call for the remaining slices
			// returns at once after setting progress to 100.
			if (fail) {
				if (((int[]) ans[1])[0] != mx) {
					IJ.error("Error", "mx of second image does not agree with first image");
				} else if (((int[]) ans[1])[1] != my) {
					IJ.error("Error", "my of second image does not agree with first image");
				} else if (modeIndex > 0 && ((int[]) ans[1])[2] != mz) {
					IJ.error("Error", "mz of second image does not agree with first image");
				} else if (((int[]) ans[1])[4] != typ) {
					IJ.error("Error", "typ of second image does not agree with first image");
				} else if (((int[]) ans[1])[6] != chls) {
					IJ.error("Error", "number of bands of second image does not agree with first image");
				}	// else if
				doAbort = true;
				return;
			}	// if
		}	// if
		
		String titlePrex = (doNoFFT == true) ? "no FFT" : (doInverse == false) ? "FFT" : "IFFT";
		String title = titlePrex;
		if (doNoFFT == false)
			title += (modeIndex > 0 && mz > 1) ? " 3D" : " 2D";
		String titleA = (formatMagAng == false) ? title+", real" : title+", mag";
		String titleB = (formatMagAng == false) ? title+", imag" : title+", angle";
		
		if (scalingIndex == 1) {
			titleA += ", log scal";
			titleB += ", log scal";
		} else if (scalingIndex == 2) {
			titleA += ", sqrt scal";
			titleB += ", sqrt scal";
		} else {
			titleA += ", no scal";
			titleB += ", no scal";
		}	// else
		
		if (nstacks == null)
			nstacks = new ImageStack[2];
		if (modeIndex > 0 && mz > 1) {
			// Volumetric mode only transforms once the last slice has arrived (stackID reaches
			// mz); earlier calls only copy their slice into dataA and dataB and produce no output.
			if (stackID == mz) {	// 3D FFT once all slices have been read
				IJ.showProgress(50, 100);
				IJ.showStatus("Perform 3D FFT...");
				Object out = fft(mx, my, mz, typ, bits, chls, dataA, dataB);
				Object[] outComp = null;
				if (out instanceof double[][][]) {
					typ = ImagePlus.GRAY32;
					outComp = ((double[][][]) out)[0];
				} else if (out instanceof int[][][]) {
					typ = ImagePlus.COLOR_RGB;
					outComp = ((int[][][]) out)[0];
				}	// if
				imageOutput(mx, my, mz, mn, typ, outComp, ip, impA, processStack, stackID, nstacks, 0, titleA);
				if (out instanceof double[][][]) {
					outComp = ((double[][][]) out)[1];
				} else if (out instanceof int[][][]) {
					outComp = ((int[][][]) out)[1];
				}	// if
				imageOutput(mx, my, mz, mn, typ, outComp, ip, impA, processStack, stackID, nstacks, 1, titleB);
				IJ.showProgress(100, 100);
			}	// if
		} else {
			IJ.showStatus("Perform 2D FFT...");
			Object out = fft(mx, my, 1, typ, bits, chls, dataA, dataB);
			Object[] outComp = null;
			if (out instanceof double[][][]) {
				typ = ImagePlus.GRAY32;
				outComp = ((double[][][]) out)[0];
			} else if (out instanceof int[][][]) {
				typ = ImagePlus.COLOR_RGB;
				outComp = ((int[][][]) out)[0];
			}	// if
			imageOutput(mx, my, 1, mn, typ, outComp, ip, impA, processStack, stackID, nstacks, 0, titleA);
			if (out instanceof double[][][]) {
				outComp = ((double[][][]) out)[1];
			} else if (out instanceof int[][][]) {
				outComp = ((int[][][]) out)[1];
			}	// if
			imageOutput(mx, my, 1, mn, typ, outComp, ip, impA, processStack, stackID, nstacks, 1, titleB);
			// stackID/mz is integer division, so this shows 0 until the last slice, where it
			// becomes 1 out of 100.
			IJ.showProgress(stackID/mz, 100);
		}	// else
	}	// run
	
	
	/** Forward 2D or 3D FFT or inverse 2D or 3D FFT. Grayscale data are passed 
	to xnFFT directly; for RGB color data each color band is transformed 
	separately and the clamped results are recombined to RGB values.  
	<p>All complex data arrays are represented by separate arrays for real and 
	imaginary data.
	@param mx x-width
	@param my y-width
	@param mz z-width
	@param typ type of data (0, 1, 2, 3 or 4)
	@param bits bits per voxel
	@param chls number of channels per voxel
	@param ipA first image (real part or absolute value)
	@param ipB second image (imaginary part or phase)
	@return Both result components: double[2][][] for grayscale or int[2][][] 
	for RGB data
	@see xnFFT
	*/
	public Object fft (int mx, int my, int mz, int typ, int bits, int chls, Object ipA, Object ipB) {
		// data arrays
		double[][] re1 = null;	// real part of first image / absolute value
		double[][] im1 = null;	// imaginary part of first image / phase

		// initialize intensity scaling
		boolean logScale = false;
		boolean sqrtScale = false;

		if (scalingIndex == 1)
			logScale = true;
		else if (scalingIndex == 2)
			sqrtScale = true;

		if (typ == ImagePlus.COLOR_RGB) {
			// RGB color coded: [RGB]
			int[][] ina1 = (int[][]) ipA;
			int[][] ina2 = (int[][]) ipB;
			Color cl;
			double r;
			double g;
			double b;
			double[][] re1r = new double[ina1.length][ina1[0].length];
			double[][] re1g = new double[ina1.length][ina1[0].length];
			double[][] re1b = new double[ina1.length][ina1[0].length];
			double[][] im1r = null;
			double[][] im1g = null;
			double[][] im1b = null;
			int i, k;
			for (i = 0;  i < ina1.length;  i++) {
				for (k = 0;  k < ina1[i].length;  k++) {
					cl = new Color(ina1[i][k]);
					re1r[i][k] = cl.getRed();
					re1g[i][k] = cl.getGreen();
					re1b[i][k] = cl.getBlue();
				}	// for k
			}	// for i
			if (ina2 != null) {
				im1r = new double[ina2.length][ina2[0].length];
				im1g = new double[ina2.length][ina2[0].length];
				im1b = new double[ina2.length][ina2[0].length];
				for (i = 0;  i < ina2.length;  i++) {
					for (k = 0;  k < ina2[i].length;  k++) {
						cl = new Color(ina2[i][k]);
						im1r[i][k] = cl.getRed();
						im1g[i][k] = cl.getGreen();
						im1b[i][k] = cl.getBlue();
					}	// for k
				}	// for i
			}	// if
			double[][][] outR = xnFFT.fft(mx, my, mz, re1r, im1r, doInverse, formatMagAng, doNoFFT, logScale, sqrtScale);
			double[][][] outG = xnFFT.fft(mx, my, mz, re1g, im1g, doInverse, formatMagAng, doNoFFT, logScale, sqrtScale);
			double[][][] outB = xnFFT.fft(mx, my, mz, re1b, im1b, doInverse, formatMagAng, doNoFFT, logScale, sqrtScale);

			// [component][slice][pixel], component 0 = real / magnitude, 1 = imaginary / angle
			int[][][] re = new int[2][ina1.length][ina1[0].length];
			for (i = 0;  i < re.length;  i++) {
				for (k = 0;  k < re[i].length;  k++) {
					for (int l = 0;  l < re[i][k].length;  l++) {
						r = outR[i][k][l];
						g = outG[i][k][l];
						b = outB[i][k][l];
						// xnFFT results are clamped to 0..1 per band because the float Color
						// constructor requires that range; values outside are lost, so RGB output
						// is only a display image.
						if (r < 0)
							r = 0;
						if (g < 0)
							g = 0;
						if (b < 0)
							b = 0;
						if (r > 1)
							r = 1;
						if (g > 1)
							g = 1;
						if (b > 1)
							b = 1;
						cl = new Color(
							(float) r, 
							(float) g, 
							(float) b);
						re[i][k][l] = cl.getRGB();
					}	// for l
				}	// for k
			}	// for i
			return (Object) re;
		} else {
			re1 = (double[][]) ipA;
			im1 = (double[][]) ipB;
			return xnFFT.fft(mx, my, mz, re1, im1, doInverse, formatMagAng, doNoFFT, logScale, sqrtScale);
		}	// else
	}	// fft
	
	
	/** Converts image object data to a general configuration. Following 
		color or grayscale data types are supported: ImagePlus.GRAY8, 
		ImagePlus.COLOR_256, ImagePlus.GRAY16, ImagePlus.GRAY32 and 
		ImagePlus.COLOR_RGB (bands: [R,G,B]).
	@param imp original ImagePlus
	@param data original data sets
	@param processStack process entire stack or single image
	@param modeIdx 0 = slice-wise, 1 = volume
	@param stackNum index of image slice
	@return The de-composed image data and the array 
	{mx, my, planes, slices, type, bits, channels}*/
	public static Object[] imageInput(ImagePlus imp, Object data, boolean processStack, 
			int modeIdx, int stackNum) {
		if (imp == null)
			return null;
		int mx = imp.getWidth();
		int my = imp.getHeight();
		int mxy = mx * my;
		int typ = imp.getType();

		int mz = imp.getStackSize();
		int plane = mz;
		if (!processStack)
			plane = 1;
		ImageProcessor ip = null;
		int chls = imp.getProcessor().getNChannels();
		int bits = 0;
		// Only checked once, on the first slice, and only for volumetric processing; the warning
		// does not stop processing.
		if (stackNum == 1 && plane > 1 && plane % 2 > 0 && modeIdx > 0) {
			IJ.showMessage("Warning", "Invalid input volume: "+
			"\nnumber of slices ("+plane+") should be dividable by 2");
		}	// if
		if (processStack) {
			// Returns a null data array rather than null, so run can tell a slice beyond the stack
			// end (it returns early) from a missing image.
			if (mz < stackNum) {
				return new Object[] {null, new int[] {mx, my, plane, mz, typ, bits, chls}};
			}	// if
			ip = imp.getStack().getProcessor(stackNum);
		} else {
			ip = imp.getStack().getProcessor(imp.getCurrentSlice());
		}	// else

		// crop returns the pixels inside the ROI, or the whole processor when there is none; the
		// loops below read mx*my pixels, taken from the cropped size.
		ip = ip.crop();
		mx = ip.getWidth();
		my = ip.getHeight();
		mxy = mx * my;
		int k0 = 0;
		// The per-call reallocation in the else branch means slice-wise data never accumulates:
		// each run call transforms exactly one slice.
		if (modeIdx > 0 && plane > 1) {
			if (stackNum == 1) {
				if (typ != ImagePlus.COLOR_RGB)
					data = new double[plane][mxy];
				else
					data = new int[plane][mxy];
			}	// if
			k0 = stackNum - 1;
		} else {
			if (typ != ImagePlus.COLOR_RGB)
				data = new double[1][mxy];
			else
				data = new int[1][mxy];
		}	// else
		double[][] d2 = (double[][]) null;
		int[][] co2 = (int[][]) null;
		if (data instanceof double[][])
			d2 = (double[][]) data;
		else if (data instanceof int[][])
			co2 = (int[][]) data;
		int pix;
		double d;
		switch (typ) {
		case ImagePlus.GRAY8:
		case ImagePlus.COLOR_256:
				{
				bits = 8;
				byte[] px = (byte[]) ip.getPixelsCopy();
				for (pix = 0;  pix < mxy;  pix++) {
					// Java bytes are signed, so negative values are shifted by 256 to get the
					// unsigned pixel value; for example byte -1 becomes 255.
					if (px[pix] >= 0) {
						d = px[pix];
					} else {
						d = 256 + px[pix];	// unsigned byte value
					}	// else
					d2[k0][pix] = d;
				}	// for pix
				}	// byte
			break;
		case ImagePlus.GRAY16:
				{
				bits = 16;
				short[] px = (short[]) ip.getPixelsCopy();
				for (pix = 0;  pix < mxy;  pix++) {
					// Java shorts are signed, so negative values are shifted by 65536; for example
					// short -32768 becomes 32768.
					if (px[pix] >= 0) {
						d = px[pix];
					} else {
						d = 65536 + px[pix];	// unsigned short value
					}	// else
					d2[k0][pix] = d;
				}	// for pix
				}	// short
			break;
		case ImagePlus.GRAY32:
				{
				bits = 32;
				float[] px = (float[]) ip.getPixelsCopy();
				for (pix = 0;  pix < mxy;  pix++) {
					// In volumetric mode the first slice call allocates the [plane][mxy] buffer
					// and later calls fill row stackNum-1 of the buffer passed back in, so the
					// caller must keep returning ans[0] as data; in slice-wise mode a fresh
					// one-row buffer is allocated on every call.
					d2[k0][pix] = px[pix];
				}	// for pix
				}	// float
			break;
		case ImagePlus.COLOR_RGB:
				{	
				bits = 8;	// bits per color band
				int[] px = (int[]) ip.getPixelsCopy();
				for (pix = 0;  pix < mxy;  pix++) {
					co2[k0][pix] = px[pix];
				}	// for pix
				}	// integer
			break;
		}   // end switch

		return new Object[] {data, new int[] {mx, my, plane, mz, typ, bits, chls}};
	}	// imageInput
	
	
	/** Converts image object data from a general configuration to an ImageJ 
		standard 2D data set and displays it, either as a single image or as 
		a stack once its last slice has been added. Following data types are 
		supported: ImagePlus.GRAY32 and ImagePlus.COLOR_RGB.
	@param mx x-width
	@param my y-width
	@param mz z-width
	@param mn number of image slices
	@param typ type of data (2 or 4)
	@param out array of data to convert ([slices][pixels])
	@param ip processor
	@param impo original ImagePlus
	@param processStack process entire stack or single image
	@param stackNum index of image slice
	@param stacks output stacks, one for each result component
	@param channel index of the result component (0 or 1)
	@param title title of resulting image
*/
	public static void imageOutput(int mx, int my, int mz, int mn, int typ, 
			Object out, ImageProcessor ip, ImagePlus impo, boolean processStack, 
			int stackNum, ImageStack[] stacks, int channel, String title) {
		double[][] d2 = (double[][]) null;
		int[][] co2 = (int[][]) null;
		if (typ == 4)
			co2 = (int[][]) out;
		else
			d2 = (double[][]) out;

		int k0 = 0;	// index into the output data
		int slice;	// index of the image slice

		ImageProcessor ip2 = null;
		float[] px;
		int[] co;
		int pix;
		String titleNew;
		// In volumetric mode one call emits all mz slices with slice = k1; in 2D mode mz is 1 and
		// the slice number comes from stackNum.
		for (int k1 = 1;  k1 <= mz;  k1++) {
			slice = stackNum;
			if (mz > 1) {
				slice = k1;
			}	// if
			pix = mx * my;
			ip2 = null;
			switch (typ) {
			case ImagePlus.GRAY32:
				px = new float[pix];
				for (pix = 0;  pix < px.length;  pix++) {
					px[pix] = (float) d2[k0][pix];
				}	// for pix
				// A linear 0..255 gray map gives float results a plain grayscale display.
				ColorModel cm = makeDefaultColorModel();	// default color map
				ip2 = new FloatProcessor(mx, my, px, cm);
				ip2.setPixels(px);
			break;
			case ImagePlus.COLOR_RGB:
				co = new int[pix];
				System.arraycopy(co2[k0], 0, co, 0, pix);
				ip2 = new ColorProcessor(mx, my, co);
				ip2.setPixels(co);
			break;
			}	// switch
			k0++;
			titleNew = checkForImageName(title);

			if (processStack) {
				// Slice 1 starts a new output stack per component, and reaching slice mn shows it;
				// slice-wise runs therefore rely on slices arriving in order 1..mn.
				if (slice == 1)
					stacks[channel] = new ImageStack(mx, my, ip2.getColorModel());
				stacks[channel].addSlice(impo.getStack().getSliceLabel(slice), ip2);
				if (slice == mn) {
					ImagePlus impNew = impo.createImagePlus();
					impNew.setStack(titleNew, stacks[channel]);

					int[] dims = impo.getDimensions();
					// The channel, slice and frame counts of the original are copied so
					// hyperstacks keep their layout; this assumes the output stack has as many
					// slices as the original.
					impNew.setDimensions(dims[2], dims[3], dims[4]);
					if (impo.isHyperStack())
						impNew.setOpenAsHyperStack(true);
					if (impo.isComposite())
						impNew = new CompositeImage(impNew, ((CompositeImage) impo).getMode());

					impNew.show();
				}	// if
			} else {
				ImagePlus impNew = new ImagePlus(titleNew, ip2);
				impNew.show();
			}   // else
		}   // for k1
	}	// imageOutput


	/** Converts the title to lower case and adds a number if images with this 
	* title already exist.
	*/
	private static String checkForImageName(String title) {
		// Lower-casing both sides makes the duplicate check case-insensitive, so the returned
		// title is always lower case.
		title = title.toLowerCase();
		int number = 0;
		int[] list = WindowManager.getIDList();
		String title2;
		for (int i = 0;  i < list.length;  i++) {
			title2 = WindowManager.getImage(list[i]).getTitle().toLowerCase();
			// Titles starting with the new title count as duplicates; a numeric suffix raises the
			// counter above the largest number found, so for example existing "fft 2d" and "fft 2d
			// 2" give "fft 2d 3".
			if (title2.indexOf(title) == 0) {
				title2 = title2.substring(title.length());
				if (title2.length() > 0) try {
					int num2 = new Integer(title2).intValue();
					if (num2 > number) number = num2;
			    	} catch (Exception e) {}
				number++;
			}	// if
		}	// for i
		if (number <= 0) {
			return title;
		} else {
			return title+" "+number;
		}	// else
	}	// checkForImageName
	
	
	/** Initializes a new color model with a linear grayscale map.
	@return the color model
	*/
	private static ColorModel makeDefaultColorModel() {
		byte[] r = new byte[256];
		byte[] g = new byte[256];
		byte[] b = new byte[256];
		for (int i = 0;  i < 256;  i++) {
			r[i] = (byte) i;
			g[i] = (byte) i;
			b[i] = (byte) i;
		}	// for i
		IndexColorModel cm;
		cm = new IndexColorModel(8, 256, r, g, b);

		return cm;
	}	// makeDefaultColorModel
	
	
	/**
	* Shows the parameter dialog; returns false if it was canceled or invalid.
	*/
	private boolean showDialog() {
                // A blocking dialog is used while recording or running a macro so the entered
                // values are read before setup returns.
                if (Recorder.record || IJ.macroRunning()) {
                        gd = new GenericDialog("FFT of "+imageTitle);
                } else {
		        gd = new xNonBlockingGenericDialog("FFT of "+imageTitle);
		}
		if (inputIma.length > inputImaIndex)
			gd.addChoice("Real part or magnitude of input image or volume:", inputIma, inputIma[inputImaIndex]);
		else
			gd.addChoice("Real part or magnitude of input image or volume:", inputIma, inputIma[0]);
		if (secondIma.length > secondImaIndex)
			gd.addChoice("Imaginary part or angle of input image or volume:", secondIma, secondIma[secondImaIndex]);
		else
			gd.addChoice("Imaginary part or angle of input image or volume:", secondIma, secondIma[0]);
		gd.addChoice("Scaling of FFT:", scaling, scaling[scalingIndex]);
		gd.addCheckbox("Inverse FFT?", doInverse);
		gd.addCheckbox("Use magnitude and angle instead of real and imaginary format for "+"output of FFT or input of IFFT?", formatMagAng);
		gd.addCheckbox("Dont perform FFT (i.e. perform scaling / re-scaling only)?", doNoFFT);
		if (stackSize > 1) {
			gd.addCheckbox("Entire stack processing?", processStack);
			gd.addChoice("FFT mode", mode, mode[modeIndex]);
		}	// if
		// FFT mode is disabled until entire stack processing is selected
		Vector v = gd.getChoices();
		// Choice 3 exists only when the stack controls were added, which happens when stackSize >
		// 1.
		if (v.size() > 3)
			((Choice) v.elementAt(3)).setEnabled(false);
		hlp = new xImageJhelp(gd, hlpText);
		hlp.createHelpButton();
		gd.addDialogListener(this);
		gd.showDialog();
		if (gd.wasCanceled())
			return false;
		if (gd.invalidNumber()) {
			IJ.error("Error", "Invalid input number");
			return false;
		}	// if
		IJ.register(this.getClass());
		return true;
	}	// showDialog
	

	/** Recalls the dialog entries. */
	public boolean dialogItemChanged(GenericDialog gd, AWTEvent arg) {
		// Values must be read in exactly the order the fields were added in showDialog, since
		// GenericDialog hands them out sequentially.
		inputImaIndex = gd.getNextChoiceIndex();
		secondImaIndex = gd.getNextChoiceIndex();
		scalingIndex = gd.getNextChoiceIndex();
		doInverse = gd.getNextBoolean();
		formatMagAng = gd.getNextBoolean();
		doNoFFT = gd.getNextBoolean();
		// Without a stack the two stack fields were never added, so reading them here would
		// desynchronize the choice and checkbox order.
		if (stackSize > 1) {
			processStack = gd.getNextBoolean();
			modeIndex = gd.getNextChoiceIndex();
		}	// if

		// enable dialog fields
		EnableDisableThread enableThread = new EnableDisableThread(stackSize, modeIndex, processStack, this.gd);
		enableThread.start();
	
		return true;
	}	// dialogItemChanged


	/** This is the thread to simply enable or disable a selection item in the  
	* dialog window.
	*/
	private static class EnableDisableThread extends Thread { 
		private int stackSize = 0;
		private int modeIndex = 0;
		private boolean processStack = false;
		private GenericDialog gd = null;


		/** Constructor.
		@param stackSize number of image slices
		@param modeIndex index for 2D/3D
		@param processStack process entire stack
		@param gd dialog
		*/
		public EnableDisableThread(int stackSize, int modeIndex, boolean processStack, GenericDialog gd) {
			this.stackSize = stackSize;
			this.modeIndex = modeIndex;
			this.processStack = processStack;
			this.gd = gd;
		}	// constructor
		
		
		/** Enables the FFT mode selection for entire stack processing, 
		* otherwise resets it to slice-wise and disables it.
		*/ 
		public void run() {
			Vector v = gd.getChoices();
			// enable FFT mode (2D/3D)
			if (stackSize > 1) {
				if (processStack) {
					((Choice) v.elementAt(3)).setEnabled(true);
				} else {
					// Resetting only this thread's copy does not change the static modeIndex; the
					// choice select(0) does, through the next dialog event.
					modeIndex = 0;
					// When a macro is running the choice is not reset, so a mode passed in the
					// macro is kept.
					if (!IJ.macroRunning())
						((Choice) v.elementAt(3)).select(0);
					((Choice) v.elementAt(3)).setEnabled(false);
				}	// else
			}	// if
		}  // run
	}	// EnableDisableThread
	
	
}	// xFFT_2D_3D
