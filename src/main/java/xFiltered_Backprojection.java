/*
 * Reconstructs a square image from a sinogram, where each image row holds one projection, by
 * filtered backprojection in an ImageJ plug-in filter. setup rejects a missing image or a colour
 * image and shows the dialog, whose listener copies every field into static settings that are kept
 * between runs. run then chains imageInput (crop to a double array), filteredBackprojection
 * (configure xReko, reorder and rescale the projections, optionally match the centre, reconstruct,
 * rescale the result) and imageOutput (convert to the chosen format and show it). In stack mode
 * ImageJ calls run once per slice, and the instance fields ima, stack, nstack and stackID carry
 * state between these calls.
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
import java.awt.Choice;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.util.Vector;

import xjava.array.xArr2D;
import xjava.file.xTextFileReader;
import xjava.reko.xReko;
import xjava.utilities.xIJprintln;
import xjava.utilities.xImageJhelp;
import xjava.utilities.xInputArgs;
import xjava.utilities.xNonBlockingGenericDialog;

public class xFiltered_Backprojection
	implements PlugInFilter, DialogListener {

	/**
	 * Display names for the filter choice; convFltTypIndex selects both the name here and the
	 * letter in convFltTypC that is handed to reko.filterTyp.
	 */
	private static String[] convFltTyp = { "Shepp & Logan", "Parzen", "Hamming",
		"Hann", "Rectangular" };
	private static char[] convFltTypC = { 'l', 'p', 'm', 'h', 'r', 'd' };
	/**
	 * Like the other static settings, this keeps its value between runs, so the dialog opens with
	 * the last choice.
	 */
	private static int convFltTypIndex = 0;

	private static boolean degStattRad = false;
	private static String angleTab = "";
	private static String projTab = "";
	private static double cutOffFreq = 0.5;
	private static double centreShift = 0;
	/**
	 * Only the index of the chosen entry is used, and it is passed to reko.strategy unchanged.
	 */
	private static String[] strategy = { "conventional IBT",
		"most simple but not fastest algorighm", "fast algorithm",
		"even faster algorithm", "linear interpol. between pixel contributions",
		"exactly calculated pixel contributions" };
	private static int strategyIndex = 3;
	private static boolean last180 = false;
	private static boolean down2top = false;
	private static double upsclProOff = 0;
	private static double upsclProFkt = 1;
	private static double upsclBidOff = 0;
	private static double upsclBidFkt = 1;
	/**
	 * numbitsBid and numbitsBidI are parallel: index 0, 1 and 2 give byte, short and float, and
	 * these equal the ImageJ type codes GRAY8, GRAY16 and GRAY32.
	 */
	private static String[] numbitsBid = { "byte", "short", "float" };
	private static int[] numbitsBidI = { ImagePlus.GRAY8, ImagePlus.GRAY16,
		ImagePlus.GRAY32 };
	private static int numbitsBidIndex = 0;
	/**
	 * Set once the user picks another output format, so that setup stops overwriting
	 * numbitsBidIndex with the image type while the same image title is processed.
	 */
	private static boolean numbitsBidIndexChanged = false;
	private static boolean doZero = false;
	private static boolean doCent = false;
	private static boolean processStack = false;
	private GenericDialog gd;
	private int stackSize = 1;
	private int stackID = 0;
	/**
	 * Title of the image from the last setup call, compared there to decide whether the manual
	 * format choice still applies.
	 */
	private static String title = null;

	private ImagePlus ima = null;
	private ImagePlus setupImage = null;
	private ImageStack stack = null;
	private ImageStack nstack = null;
	private String imageTitle = null;

	private xIJprintln ijps = null;
	private xImageJhelp hlp;
	private String hlpText = "This program provides convolution / backprojection of a set of \n" +
		"projections in an image containing the projections under regularly \n" +
		"spaced angles from 0 to 180 degrees, i.e. a sinogram.  The number of \n" +
		"projections is thereby given by the number of pixels in y-direction.\n\n" +
		"The following arguments are available:\n" +
		" 1 - Type of convolution filter: various convolution filters \n" +
		"     (Shepp & Logan, Parzen, Hamming, Hann, Rectangular(\n" +
		" 2 - Degrees instead of radiants for angle specifications?  if the \n" +
		"     reconstruction anlges are specified manually, degree instead of \n" +
		"     radiant values are supposed.\n" + " 3 - Angles for reconstruction, " +
		"file path or Matlab notation:  for the \n" +
		"     specification of the reconstruction angles.  Specify either a path \n" +
		"     to a text file containing a list of the angles (each line an angle), \n" +
		"     or specify the angles in Matlab notation (e.g. \n" +
		"     1.1,2.2,4.1:0.5:6.1,7:9 specifies the angles \n" +
		"     1.1, 2.2, 4.1, 4.6, 5.1, 5.6, 6.1, 7.0, 8.0, 9.0).  If the angles \n" +
		"     are not specified, equidistant angles from 0. to 180. are assumed.\n" +
		" 4 - Projection ID's used for reconstruction, file path or Matlab \n" +
		"     notation:  for the specification of the sequence for the \n" +
		"     reconstruction angles.  Like the previous paramteter, this one \n" +
		"     allows the specification of either a text file or a Matlab command.  \n" +
		"     Default sequence is 1, 2,..., nn where nn is the number of \n" +
		"     projections.\n" +
		" 5 - Cut off frequency for backprojection convolution filter (in the \n" +
		"     range [0...1], does not work with the Shepp & Logan filter):  the \n" +
		"     lower the cut off frequency, the more will the output image be \n" +
		"     blurred.  For higher cut off frequencies, more details will appear, \n" +
		"     however, the noise will be increased, too.\n" + " 6 - Centre shift:  " +
		"predefines the shift in x-direction for adjustment of \n" +
		"     the centers\n" + " 7 - Backprojection strategy:  a choice of different " +
		"backprojection \n" +
		"     strategies.  Particularly interesting is the choice \"linear \n" +
		"     interpol. between pixel contributions\" and \"exactly calculated \n" +
		"     pixel contributions\", where improved reconstruction quality \n" +
		"     appears due to more accurate determination of the pixel \n" +
		"     contributions.\n" +
		" 8 - Last projection is equal to first one rotated by pi?  Usually, the \n" +
		"     first and the last projections are assumed to be taken under angle \n" +
		"     of 0. and 180. - 180./nn degrees (nn: total number of projections).  \n" +
		"     If this switch is turned on, an angle of 180. degrees is assumed for \n" +
		"     the last projection.  This is essentially the same information as \n" +
		"     the projection under an angle of 0, yet mirrored.  However, an angle \n" +
		"     at 180. degrees is helpful for the automatic determination of the \n" +
		"     centre shift.\n" +
		" 9 - Read projections from down to top instead of from top to down?  \n" +
		"     this flag just reversed the order of the projections from last to \n" +
		"     first.\n" +
		"10 - Offset 'off' for upscaling projection images (dat - off) / fkt:  \n" +
		"     defines \"off\" for initially performing an operation \n" +
		"     \"(dat - off) / fkt\" on the original projection values\n" +
		"11 - Factor 'fkt' for upscaling projection images (dat - off) / fkt:  \n" +
		"     defines \"fkt\" for initially performing an operation \n" +
		"     \"(dat - off) / fkt\" on the original projection values\n" +
		"12 - Offset 'off' for upscaling reconstructed images dat * fkt - off:  \n" +
		"     defines \"off\" for finally performing an operation \n" +
		"     \"(dat - off) / fkt\" on the resulting image values\n" +
		"13 - Factor 'fkt' for upscaling reconstructed images dat * fkt - off:  \n" +
		"     defines \"fkt\" for finally performing an operation \n" +
		"     \"(dat - off) / fkt\" on the resulting image values\n" +
		"14 - Format for reconstructed image:  per default, the output image is \n" +
		"     stored in the same format as the input image.  The format can \n" +
		"     however be explicitely defined.\n" +
		"15 - Negative image values to zero?  If this flag is set, negative image \n" +
		"     values are being set to zero.\n" +
		"16 - Calculate centre of rotation for projection set?  This option causes \n" +
		"     the program to initially match the first and the last projection for \n" +
		"     automatic determination of an eventual centre shift.  For the next \n" +
		"     call, the calculated value is set to option \"Centre shift\".\n" +
		"17 - Entire stack processing (if operation was performed on an image \n" +
		"     stack)?\n";

	/**
	 * Returns DONE when there is no image, the image is a colour image or the dialog is cancelled
	 * or invalid; otherwise it returns flags that make ImageJ call run without changing the source
	 * image.
	 */
	public int setup(String arg, ImagePlus imp) {
		if (imp == null) {
			IJ.noImage();
			return DONE;
		}
		// GRAY8, GRAY16 and GRAY32 are 0, 1 and 2, so any type code of 3 or more (COLOR_256,
		// COLOR_RGB) is refused here.
		if (imp.getType() >= numbitsBidI.length) {
			IJ.error("Error",
				"Filtered backprojection is not implemented for color images!");
			return DONE;
		}
		imageTitle = imp.getTitle();
		stackSize = imp.getStackSize();
		setupImage = imp;
		if (title == null || !imp.getTitle().equals(title)) {
			numbitsBidIndexChanged = false;
			title = imp.getTitle();
		}
		// The output format defaults to the input type, e.g. a GRAY16 image (type 1) preselects
		// "short"; inside a macro the recorded choice is kept instead.
		if (!IJ.macroRunning() && !numbitsBidIndexChanged) {
			numbitsBidIndex = imp.getType();
		}
		if (!showDialog()) {
			return DONE;
		}
		// DOES_STACKS is added only when the user asked for stack processing, so ImageJ calls run
		// once for every slice.
		int flags = NO_CHANGES | NO_UNDO;
		return (processStack) ? flags + PlugInFilter.DOES_ALL +
			PlugInFilter.DOES_STACKS : flags + PlugInFilter.DOES_ALL;
	}

	/**
	 * Returns early when no pixel data could be read; the output image type is taken from the
	 * format choice and not from the input.
	 */
	public void run(ImageProcessor ip) {

		Object[] data = imageInput(ip);
		if (data == null) return;
		Object dat = data[0];
		if (dat == null) return;
		// data[1] is the int array built by imageInput: width, height, slice count, number of
		// slices, image type and bit depth.
		int mm = ((int[]) data[1])[0];
		int nn = ((int[]) data[1])[1];
		int sss = ((int[]) data[1])[2];
		int tts = ((int[]) data[1])[3];
		int numbits = ((int[]) data[1])[4];
		int bits = ((int[]) data[1])[5];
		// The input bit depth (8, 16 or 32) is passed as the last int argument and becomes
		// reko.numbitsBid.
		Object datbid = filteredBackprojection(mm, nn, sss, numbits, bits, dat);
		if (datbid != null) imageOutput(mm, nn, sss, numbits, numbitsBidI[numbitsBidIndex], datbid);
	}

	/**
	 * Returns {pixels, int[6]} for the current slice: the pixels come from a copy of the cropped
	 * processor, converted to double for grey images.
	 */
	public Object[] imageInput( ImageProcessor ip_) {
		// The image given to setup and its stack are taken once and reused across calls, even if
		// another window became active while the dialog was open. stackID counts the calls, so
		// during stack processing it is the 1-based slice number of the current call.
		if (ima == null) {
			ima = setupImage;
			if (processStack && stack == null) stack = ima.getStack();
		}
		stackID++;

		ImageProcessor ip;
		if (processStack) ip = stack.getProcessor(stackID);
		else ip = ima.getProcessor();
		// The crop covers the processor's ROI, and mm and nn are taken from the crop, so the
		// pixel arrays hold exactly nm values.
		ImageProcessor ip_crop = ip.crop();

		int mm = ip_crop.getWidth();
		int nn = ip_crop.getHeight();
		int nm = mm * nn;
		int numbits = ima.getType();
		int numbitsTot = ima.getNSlices();
		int sss = ima.getStackSize();
		if (!processStack) sss = 1;
		ima.getProcessor().getNChannels();
		double[] dat = null;
		int[] dat_i = null;
		if (numbits != ImagePlus.COLOR_RGB)
			dat = new double[nm];
		else dat_i = new int[nm];
		int bits = 0;

		// The bit depth is set per type, and the unsigned conversions below depend on it.
		switch (numbits) {

			case ImagePlus.GRAY8:
			case ImagePlus.COLOR_256:
				bits = 8;
				byte[] pix_b = (byte[]) ip_crop.getPixelsCopy();
				for (int i = 0; i < nm; i++) {
					// Java bytes are signed, so a stored -1 becomes 256 + (-1) = 255, giving
					// values 0..255.
					if (pix_b[i] >= 0) dat[i] = pix_b[i];
					else dat[i] = ((1 << bits) + pix_b[i]);
				}
				break;

			case ImagePlus.GRAY16:
				bits = 16;
				short[] pix_s = (short[]) ip_crop.getPixelsCopy();
				for (int i = 0; i < nm; i++) {
					// Same unsigned correction for 16 bits: a stored -1 becomes 65536 - 1 = 65535.
					if (pix_s[i] >= 0) dat[i] = pix_s[i];
					else dat[i] = ((1 << bits) + pix_s[i]);
				}
				break;

			case ImagePlus.GRAY32:
				bits = 32;
				float[] pix = (float[]) ip_crop.getPixelsCopy();
				for (int i = 0; i < nm; i++)
					dat[i] = pix[i];
				break;

			case ImagePlus.COLOR_RGB:
				bits = 8;
				int[] pix_i = (int[]) ip_crop.getPixelsCopy();
				for (int i = 0; i < nm; i++)
					dat_i[i] = pix_i[i];
				break;

		}
		// Exactly one of the two arrays is returned, so callers decide by the image type which
		// cast to use.
		if (numbits == ImagePlus.COLOR_RGB) dat = null;
		else dat_i = null;
		Object[] data = new Object[2];
		data[0] = (dat_i != null) ? (dat_i) : (dat);
		// sss is 1 unless the whole stack is processed, while index 3 always holds the slice count
		// of the image.
		int[] idat = new int[6];
		idat[0] = mm;
		idat[1] = nn;
		idat[2] = sss;
		idat[3] = numbitsTot;
		idat[4] = numbits;
		idat[5] = bits;
		data[1] = idat;

		return data;
	}

	/**
	 * Builds an ImageProcessor of the requested type from the flat reconstruction and either shows
	 * it at once or, in stack mode, collects it until the last slice.
	 */
	public void imageOutput(int mm, int nn, int sss, int numbits, int numbitsBid, Object datbid) {

		// the reconstructed image is square, mm x mm
		int nn_imagespace = mm;

		double[] datbid_d = null;
		int[] datbid_i = null;
		if (numbits != ImagePlus.COLOR_RGB) {
			datbid_d = (double[]) datbid;
		} else {
			datbid_i = (int[]) datbid;
		}

		// The reconstruction holds mm * mm values, row after row.
		int nm = mm * nn_imagespace;
		ColorModel cm = makeDefaultColorModel();
		ImageProcessor ip = null;
		ImagePlus imp = null;

		switch (numbitsBid) {

			case ImagePlus.GRAY8:
			case ImagePlus.COLOR_256:
				byte[] pix_b = new byte[nm];
				for (int i = 0; i < nm; i++) {
					// Values are rounded and clamped to 0..255, e.g. -3.4 becomes 0 and 300.7
					// becomes 255.
					double tmp = Math.round(datbid_d[i]);
					if (tmp < 0) tmp = 0;
					if (tmp > 255) tmp = 255;
					// Values 128..255 are moved into the signed byte range, e.g. 200 is stored as
					// -56, which ImageJ reads back as the unsigned value 200.
					if (tmp >= 128) tmp = tmp - 256;
					pix_b[i] = (byte) tmp;
				}
				ip = new ByteProcessor(mm, nn_imagespace, pix_b, cm);
				ip.setPixels(pix_b);
				break;

			case ImagePlus.GRAY16:
				short[] pix_s = new short[nm];
				for (int i = 0; i < nm; i++) {
					double tmp = Math.round(datbid_d[i]);
					if (tmp < 0) tmp = 0;
					else if (tmp > 65535) tmp = 65535;
					// As for bytes: after clamping to 0..65535, e.g. 40000 is stored as 40000 -
					// 65536 = -25536.
					if (tmp >= 32768) tmp = tmp - 65536;
					pix_s[i] = (short) tmp;
				}
				ip = new ShortProcessor(mm, nn_imagespace, pix_s, cm);
				ip.setPixels(pix_s);
				break;

			case ImagePlus.GRAY32:
				float[] pix = new float[nm];
				for (int i = 0; i < nm; i++)
					pix[i] = (float) datbid_d[i];
				ip = new FloatProcessor(mm, nn_imagespace, pix, cm);
				ip.setPixels(pix);
				break;

			case ImagePlus.COLOR_RGB:
				ip = new ColorProcessor(mm, nn_imagespace, datbid_i);
				ip.setPixels(datbid_i);
				break;

		}
		// Builds a title that differs from those of windows already open, which all start with
		// this lowercased name.
		String title = checkForImageName("Filtered backprojection");
		if (processStack) {
			// The result stack is created on the first slice and has the size of the reconstructed
			// images, not of the sinograms.
			if (stackID == 1)
				nstack = new ImageStack(mm, nn_imagespace, ip.getColorModel());
			nstack.addSlice(stack.getSliceLabel(stackID), ip);
			// Only after the last slice is the stack wrapped in an image and shown, with the
			// channel, slice and frame counts of the source.
			if (stackID == sss) {
				imp = ima.createImagePlus();
				imp.setStack(title, nstack);
				int[] dim = ima.getDimensions();
				imp.setDimensions(dim[2], dim[3], dim[4]);
				if (ima.isHyperStack()) imp.setOpenAsHyperStack(true);
				// A composite source keeps its display mode on the result.
				if (ima.isComposite()) imp = new CompositeImage(imp,
					((CompositeImage) ima).getMode());
				imp.show();
			}
		}
		else new ImagePlus(title, ip).show();

	}

	/**
	 * Counts the open windows whose lowercased title starts with the lowercased base and appends a
	 * number when there are any, e.g. one window "filtered backprojection" yields "filtered
	 * backprojection 1".
	 */
	private static String checkForImageName(String title) {
		title = title.toLowerCase();
		int[] wList = WindowManager.getIDList();
		int maxNumber = 0;
		for (int i = 0; i < wList.length; i++) {
			ImagePlus imp2 = WindowManager.getImage(wList[i]);
			String title2 = imp2.getTitle().toLowerCase();
			if (title2.indexOf(title) == 0) {
				title2 = title2.substring(title.length());
				// A remainder that parses as an integer raises the count to at least that value
				// before the increment below.
				if (title2.length() > 0) try {
					Integer i2 = new Integer(title2);
					int n = i2.intValue();
					if (n > maxNumber) maxNumber = n;
				} catch (Exception e) {}
				// Each matching window adds one, whether or not its suffix could be parsed.
				maxNumber++;
			}
		}
		if (maxNumber > 0) title += " " + maxNumber;
		return title;
	}

	/**
	 * A 256-entry grey ramp where index i maps to red, green and blue i, used for the new grey
	 * processors.
	 */
	private static ColorModel makeDefaultColorModel() {
		byte[] rmap = new byte[256];
		byte[] gmap = new byte[256];
		byte[] bmap = new byte[256];
		for (int i = 0; i < 256; i++)
			rmap[i] = gmap[i] = bmap[i] = (byte) i;
		ColorModel cm = new IndexColorModel(8, 256, rmap, gmap, bmap);
		return cm;
	}

	/**
	 * Copies the static dialog settings into a new xReko, prepares its projection table and
	 * returns the reconstruction as a flat double array of mm * mm values.
	 */
	public Object filteredBackprojection(int mm, int nn, int sss, int numbits, int numbitsBid, Object dat) {

		ijps = new xIJprintln("Reko: ");
		xReko.ps = ijps;

		xReko reko = new xReko();

		reko.filterTyp = convFltTypC[convFltTypIndex];
		reko.cutOffFrequency = cutOffFreq;
		reko.centre = centreShift;
		reko.strategy = strategyIndex;
		reko.last180 = last180;
		reko.down2top = down2top;

		// An empty field leaves reko.phitab unset; a field that cannot be read or parsed sets it
		// to null.
		if (angleTab.length() > 0) {
			double[] phitab = null;
			File f = new File(angleTab);
			// An existing file is read as a list of numbers; any other text is parsed in Matlab
			// notation, e.g. "4.1:0.5:5.1" gives 4.1, 4.6, 5.1.
			if (f != null && f.isFile()) try {
				phitab = xTextFileReader.readDataD(angleTab);
			} catch (Exception e) {}
			else try {
				phitab = xInputArgs.parseNvariables(angleTab);
			} catch (Exception e) {}
			if (phitab != null) {
				// Degrees are turned into radians first, e.g. 90 becomes pi/2.
				if (degStattRad) for (int k = 0; k < phitab.length; k++)
					phitab[k] *= (Math.PI / 180);
				// Every angle is then shifted by pi/2, so 90 degrees ends up as pi.
				for (int k = 0; k < phitab.length; k++)
					phitab[k] += (Math.PI / 2);
			}
			reko.phitab = phitab;
		}

		// Projection IDs are read the same way as the angles, from a file or from Matlab notation.
		if (projTab.length() > 0) {
			int[] protab = null;
			File f = new File(projTab);
			if (f != null && f.isFile()) try {
				protab = xTextFileReader.readDataI(projTab);
			} catch (Exception e) {}
			else try {
				protab = xInputArgs.parseNvariablesInt(projTab);
			} catch (Exception e) {}
			// The IDs are given as 1..nn; the rows of reko.proj are counted from 0.
			if (protab != null) for (int k = 0; k < protab.length; k++) protab[k]--;
			reko.protab = protab;
		}
		// The offsets are cut to int for reko, while the projections below are scaled with the
		// unrounded double offset.
		reko.upsclOff = (int) upsclProOff;
		reko.upsclFkt = upsclProFkt;
		reko.upsclOffBid = (int) upsclBidOff;
		reko.upsclFktBid = upsclBidFkt;
		reko.numbitsBid = numbitsBid;

 reko.mm = mm;
 reko.nn = nn;
		reko.scandist = 1;

		// One scan per sinogram row; the last180 step below lowers both counts together.
		reko.numscans = reko.nn;

		Object datbid = null;
		double[] datbid_d = null;
		int[] datbid_i = null;

		if (numbits == ImagePlus.COLOR_RGB) {
			datbid_i = (int[]) dat;
		}
		else {
			double[] datproj = (double[]) dat;
			double[][] proj = new double[reko.nn][reko.mm];
			int n = 0;
			// With down2top image row r goes to proj[r]; otherwise the rows are reversed, e.g. for
			// nn = 4 the top row goes to proj[3].
			if (reko.down2top) {
				for (int r = 0; r < reko.nn; r++)
					for (int jj = 0; jj < reko.mm; jj++)
						proj[r][jj]= (datproj[n++] - upsclProOff) / upsclProFkt;
			}
			else {
				for (int r = 0; r < reko.nn; r++)
					for (int jj = 0; jj < reko.mm; jj++)
						proj[reko.nn - 1 - r][jj] = (datproj[n++] - upsclProOff) / upsclProFkt;
			}
			reko.proj = proj;
		}

	// The match runs before last180 shrinks nn, so the projection at pi is still present.
	if (doCent){
		int p_0 = 0;
		// With a projection table, the first and last table entries choose the rows to match.
		// Otherwise rows 0 and nn-1 are used, with last180 the rows at 0 and pi.
		if (reko.protab != null) p_0 = reko.protab[0];
		int p_180 = reko.nn - 1;
		if (reko.protab != null) p_180 = reko.protab[reko.protab.length - 1];
		// The result is written to the static centreShift too, so the next dialog shows it as the
		// centre shift.
		double ev = xReko.getCentreOfRotMatch(reko.proj[p_0], reko.proj[p_180]);
		centreShift = ev;
		reko.centre = ev;
	}
		// With last180 the last projection, proj[nn-1] in either row order, duplicates the first
		// one mirrored: after the centre match it is dropped from the projection count and never
		// backprojected.
		if (reko.last180) reko.numscans = --reko.nn;

		// The reconstruction is read from reko.bild after this call.
		reko.ntotreko(true);

		// The 2D result is flattened row after row, the layout imageOutput expects.
		double[] datbid_bild = xArr2D.c2Dto1D(reko.bild);
		datbid = datbid_bild;
		// The result is rescaled as dat * fkt + off, e.g. fkt 2 and off 10 turn 5 into 20; with
		// the defaults 1 and 0 the loop is skipped.
		if (datbid != null && (upsclBidOff != 0 || upsclBidFkt != 1))
			for (int k = 0; k < datbid_bild.length; k++)
				datbid_bild[k] = datbid_bild[k] * upsclBidFkt + upsclBidOff;
		// Clipping comes after the rescaling, so a negative offset can still create zeros here.
		if (doZero) {
			for (int k = 0; k < datbid_bild.length; k++)
				if (datbid_bild[k] < 0) datbid_bild[k] = 0;
		}
		datbid_d = datbid_bild;

		return datbid_d;
	}

	/**
	 * Returns false on cancel or on a number that cannot be parsed; the settings themselves are
	 * stored only by dialogItemChanged.
	 */
	private boolean showDialog() {
		// While recording or in a macro a plain GenericDialog is used; otherwise a non-blocking
		// one is shown.
		if (Recorder.record || IJ.macroRunning()) gd = new GenericDialog(
			"Filtered backprojection of " + imageTitle);
		else gd = new xNonBlockingGenericDialog("Filtered backprojection of " +
			imageTitle);
		// The order of the fields added here must match the order of the getNext calls in
		// dialogItemChanged.
		gd.addChoice("Type of convolution filter", convFltTyp,
			convFltTyp[convFltTypIndex]);
		gd.addCheckbox("Degrees instead of radiants for angle specifications?",
			degStattRad);
		gd.addStringField(
			"Angles for reconstruction: file path or Matlab notation", angleTab, 32);
		gd.addStringField(
			"Projection ID's used for reconstruction: file path or Matlab notation",
			projTab, 32);
		gd.addNumericField("Cut off frequency for backprojection convolution filter",
			cutOffFreq, 4, 12, "");
		gd.addNumericField("Centre shift", centreShift, 4, 12, "");
		gd.addChoice("Backprojection strategy", strategy, strategy[strategyIndex]);
		gd.addCheckbox("Last projection is equal to first one rotated by pi?",
			last180);
		gd.addCheckbox(
			"Read projections from down to top instead of from top to down?", down2top);
		gd.addNumericField("Offset 'off' for upscaling projection images (dat - off) / fkt",
			upsclProOff, 2, 12, "");
		gd.addNumericField("Factor 'fkt' for upscaling projection images (dat - off) / fkt",
			upsclProFkt, 2, 12, "");
		gd.addNumericField("Offset 'off' for upscaling reconstructed images dat * fkt - off",
			upsclBidOff, 2, 12, "");
		gd.addNumericField("Factor 'fkt' for upscaling reconstructed images dat * fkt - off",
			upsclBidFkt, 2, 12, "");
		gd.addChoice("Format for reconstructed image", numbitsBid,
			numbitsBid[numbitsBidIndex]);
		gd.addCheckbox("Negative image values to zero?", doZero);
		gd.addCheckbox("Calculate centre of rotation for projection set?", doCent);
		// The stack checkbox exists only for stacks, and dialogItemChanged reads it under the same
		// condition.
		if (stackSize > 1) gd.addCheckbox("Entire stack processing?",
			processStack);

		hlp = new xImageJhelp(gd, hlpText);
		hlp.createHelpButton();

		gd.addDialogListener(this);
		gd.showDialog();
		if (gd.wasCanceled()) return false;
		if (gd.invalidNumber()) {
			IJ.error("Error", "Invalid input number");
			return false;
		}
		// Registering the class keeps ImageJ from unloading it, so the static settings survive
		// until the next call.
		IJ.register(this.getClass());
		return true;
	}

	/**
	 * Reads every field again in dialog order on each change, so the static settings always mirror
	 * the dialog.
	 */
	public boolean dialogItemChanged( GenericDialog gd, AWTEvent e) {

		convFltTypIndex = gd.getNextChoiceIndex();
		degStattRad = gd.getNextBoolean();
		angleTab = gd.getNextString();
		projTab = gd.getNextString();
		cutOffFreq = gd.getNextNumber();
		centreShift = gd.getNextNumber();
		strategyIndex = gd.getNextChoiceIndex();
		last180 = gd.getNextBoolean();
		down2top = gd.getNextBoolean();
		upsclProOff = gd.getNextNumber();
		upsclProFkt = gd.getNextNumber();
		upsclBidOff = gd.getNextNumber();
		upsclBidFkt = gd.getNextNumber();
		// Compares with the previous index so that only a real change of the format choice is
		// marked.
		int prev = numbitsBidIndex;
		numbitsBidIndex = gd.getNextChoiceIndex();
		if (numbitsBidIndex != prev) numbitsBidIndexChanged = true;
		doZero = gd.getNextBoolean();
		doCent = gd.getNextBoolean();
		if (stackSize > 1) processStack = gd.getNextBoolean();

		// A new thread is started on each change to update the dialog's first choice.
		new EnableDisableThread(this, stackSize, processStack, this.gd).start();

		return true;
	}

	/**
	 * Enables or disables the dialog's first Choice, the filter type, depending on the stack
	 * setting.
	 */
	private static class EnableDisableThread extends Thread {

		private int stackSize = 0;
		private boolean processStack = false;
		private GenericDialog gd;
		
		private final xFiltered_Backprojection owner;

		public EnableDisableThread( final xFiltered_Backprojection owner, int stackSize, boolean processStack,
			GenericDialog gd) {
			this.owner = owner;
			this.stackSize = stackSize;
			this.processStack = processStack;
			this.gd = gd;
		}

		public void run() {
			Vector choices = gd.getChoices();
			// For a stack that is not fully processed the first choice is reset to its first
			// entry, except in a macro, and then disabled.
			if (stackSize > 1) {
				if (processStack) ((Choice) choices.elementAt(0)).setEnabled(true);
				else {
					if (!IJ.macroRunning()) ((Choice) choices.elementAt(0)).select(0);
					((Choice) choices.elementAt(0)).setEnabled(false);
				}
			}
		}
	}

}
