/*
 * ImageJ filter plugin that median-filters one image, or several registered images together, and
 * shows the results in new windows. setup lists the open windows as labelled sources and shows the
 * dialog. dialogItemChanged keeps the static parameters and the additional-sources text area in
 * step with the user's input. ImageJ then calls run once per image, or once per slice when the
 * whole stack is processed. Each run passes through imageInput, which copies the current slice of
 * every selected image into per-image arrays, then through xnMedian.calcMedian and imageOutput.
 * Instance fields such as stackID, coff, datas and nstack carry state from one run call to the
 * next, so slices must arrive in order.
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
import java.awt.event.ItemEvent;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.util.Vector;

import xjava.filter.xnMedian;
import xjava.utilities.xIJprintln;
import xjava.utilities.xImageJhelp;
import xjava.utilities.xNonBlockingGenericDialog;

/**
 * ImageJ calls setup once and then run for each processor it hands over; the DialogListener side
 * keeps the dialog state current while it is open.
 */
public class xMedian_2D_3D implements PlugInFilter, DialogListener {
	// Dialog component indices:
	private final static int doClosestCheckboxInd = 1;

	private final static int addAllCheckboxInd = 3;

	private final static int do3DCheckboxInd = 5;

	/**
	 * The additional-sources choice is added before the mask choice, so it is choice 0.
	 */
	private final static int addSrcChoicesInd = 0;

	// Filter parameters:
	private static int medSiz = 3;

	/**
	 * Parameters are static so they persist between invocations of the plugin; showDialog
	 * registers the class to keep them.
	 */
	private static boolean doMulti = false;

	private static boolean doClosest = false;

	private static boolean doCirc = false;

	/**
	 * When true, imageInput takes every open image, whatever the labels say.
	 */
	private static boolean doAllOpen = false;

	/**
	 * Label of the image given to setup, formed as window-list index, a space, then getLabel, e.g.
	 * "2 /data/cells.tif".
	 */
	private static String sourceMain = null;

	/**
	 * Entry 0 is the empty "no selection" item; the other open images fill entries from 1 upward.
	 */
	private static String[] sourcesList = { "" };

	private static int sourcesListIndex = 0;

	/**
	 * Newline-separated source labels, as held in the dialog's text area.
	 */
	private static String sourcesAdd = "";

	private static String[] sourcesMask = { "" };

	/**
	 * A value above 0 selects a mask image and makes imageInput build the mask.
	 */
	private static int sourcesMaskIndex = 0;

	private static boolean processStack = false;

	private static boolean do3D = false;

	// User input:
	private GenericDialog gd;

	// Program variables:
	private int coff = 0;

	/**
	 * One entry per selected image, each a [depth][width*height] int or float array; coff is the
	 * row the next slice is written to.
	 */
	private Object[] datas;

	private String[] medLabels;

	private int[] numBits;

	private int[] numBands;

	private int anzIma = 0;

	/**
	 * Starts as the full voxel count and becomes the number of set voxels once a mask has been
	 * read.
	 */
	private long anzMask;

	private int stackSize = 1;

	/**
	 * Number of slices imageInput has consumed so far, which is also the 1-based number of the
	 * slice just read.
	 */
	private int stackID = 0;

	private String imageTitle;

	/**
	 * Text-area width in columns, at least 80 and widened to the longest source label.
	 */
	private int maxSlen;

	/**
	 * Mask as [slice][pixel], with a single row unless 3D filtering of a stack is chosen.
	 */
	private boolean[][] mask;

	private ImagePlus ima0 = null;

	private ImagePlus setupImage = null;

	private ImageStack stack0 = null;

	/**
	 * One output stack per image slot, filled slice by slice across run calls.
	 */
	private ImageStack[] nstack = null;

	private String[] imaLabels = null;

	private String[] selectedLabels = null;

	/**
	 * Maps the k-th selected image, in window-list order, to its output slot, which follows the
	 * order of the main source and then the text-area lines.
	 */
	private int[] bildInd = null;

	/**
	 * ImagePlus type for each label line that matches an open window, kept in text order so it
	 * lines up with the output slots.
	 */
	private int[] typs = null;

	/**
	 * Common width, height and depth of all selected images; it stays null until the first
	 * imageInput call, which also gates the one-time label parsing.
	 */
	private int[] mxyz = null;

	/**
	 * Set when imageInput fails, so the run calls for the remaining slices return at once.
	 */
	private boolean abbruch = false;

	// Console output:
	private xIJprintln ijps = null;

	// Help:
	private xImageJhelp hlp;

	private final String hlpText = "This program provides conventional as well as geometric 2D and 3D \n"
			+ "median filtering for images and image volumes.  The geometric median \n"
			+ "filtering is achieved according to the algorithm of E.V.Weiszfeld.  \n"
			+ "Unlike the conventional median filtering, geometric median filtering \n"
			+ "can be achieved for a multidimensional vector space rather than for \n"
			+ "a one-dimensional set of values only.  That is, if multiple images \n"
			+ "exist at a single location, they can be filtered by using the common \n"
			+ "N-dimensional geometrical distance measure for finding the median.  \n"
			+ "\n"
			+ "The plugin also allows correct processing for data volumes larger \n"
			+ "than 2^31 voxels (i.e. data larger than the array size limit of java).  \n"
			+ "\n"
			+ "The following arguments are available:\n"
			+ " 1 - Median filter size:  size of median filter in numbers of pixels.\n"
			+ " 2 - Multidimensional median?  perform multidimensional median of entire \n"
			+ "     set instead of 1D median.\n"
			+ " 3 - Take closest vector to available vectors?  take vector from \n"
			+ "     actual data that is closest to the geometrical median vector \n"
			+ "     (for multidimensional median only).\n"
			+ " 4 - Circular filter size?  use circular (instead of quadratic) filter \n"
			+ "     size\n"
			+ " 5 - Add all opened sources?  Setting this flag effects the entire list \n"
			+ "     of opened sources to be used for the clustering process.\n"
			+ " 6 - Additional sources: a list of all images that are currently opened \n"
			+ "     with ImageJ, except the image that is the current source for \n"
			+ "     clustering.  Each one of the thereof selected images are added to \n"
			+ "     the text area below.  If an image is selected for the second time, \n"
			+ "     it is being removed from the list.  All selected images must have \n"
			+ "     the same size in x, y (and z if entire stack processing is \n"
			+ "     selected).  It is also required that the selected images or image \n"
			+ "     stacks are spatially registered, however, it is of course not \n"
			+ "     possible to check that by the program.  Like this, all registered \n"
			+ "     images are included into the clustering process.  In case of \n"
			+ "     additional color images, three additional values (RGB) are included \n"
			+ "     into the clustering process.\n"
			+ " 7 - Text area containing a numbered list of all images that are \n"
			+ "     additionally included into the clustering process.  This list can \n"
			+ "     also be manually edited.  However, the syntax must exactly match \n"
			+ "     with the entries in the list containing the additional sources.\n"
			+ " 8 - Mask for clustering: optionally, a mask can be provided that defines \n"
			+ "     where clustering should be performed.\n"
			+ " 9 - Entire stack processing (if operation was performed on an image \n"
			+ "     stack)?\n"
			+ "10 - 3D processing (instead of slicewise 2D)?  If the clustering process \n"
			+ "     is executed on image stacks, a 3D clustering can be processed \n"
			+ "     instead of clustering each slice separately in 2D.\n"
			+ "     \n"
			+ "     References:\n"
			+ " 1 - E.V.Weiszfeld, \"Sur le point pour lequel la somme des distances \n"
			+ "     de n points donnes est minimu'm\", The Tohoku Mathematical \n"
			+ "     Journal, 43:355–386, 1937.\n";

	/**
	 * Fills the source lists, shows the dialog and returns the capability flags; DOES_STACKS makes
	 * ImageJ call run once per slice, and NO_CHANGES holds because results go to new windows.
	 */
	@Override
	public int setup(String arg, ImagePlus imp) {
		if (imp == null) {
			IJ.noImage();
			return DONE;
		}
		imageTitle = imp.getTitle();
		setupImage = imp;

		stackID = 0;

		// Find all opened images:
		int[] wList = WindowManager.getIDList();
		// Arrays are sized to the window count; the main image is left out, so the other images
		// fill entries 1 to length-1 and entry 0 stays empty.
		sourcesList = new String[wList.length];
		sourcesList[0] = "";
		sourcesMask = new String[wList.length];
		sourcesMask[0] = "";
		maxSlen = 80;

		int length = 1;
		for (int i = 0; i < wList.length; i++) {
			ImagePlus imag = WindowManager.getImage(wList[i]);
			if (imag != null) {
				if (imag == imp) { // Find main source:
					// The window-list index is part of every label and imageInput matches labels
					// by it again, so window order must be unchanged between setup and run.
					sourceMain = i + " " + getLabel(imag);
				} else { // Find all opened images for the additional sources:
					sourcesList[length] = i + " " + getLabel(imag);
					sourcesMask[length] = i + " " + getLabel(imag);
					maxSlen = (sourcesList[length].length() > maxSlen) ? sourcesList[length].length() : maxSlen;
					length++;
				}
			}
		}
		// Keeps at least one entry in each list so the dialog choices always have something to
		// show.
		if (sourcesList.length == 0) {
			sourcesList = new String[] { "" };
		}
		if (sourcesMask.length == 0) {
			sourcesMask = new String[] { "" };
		}

		// Decides whether showDialog adds the two stack checkboxes.
		stackSize = imp.getStackSize();
		if (!showDialog()) {
			return DONE;
		}
		if (processStack) {
			return DOES_8G + DOES_8C + DOES_16 + DOES_32 + DOES_RGB + NO_CHANGES + NO_UNDO + DOES_STACKS;
		} else {
			return DOES_8G + DOES_8C + DOES_16 + DOES_32 + DOES_RGB + NO_CHANGES + NO_UNDO;
		}
	}

	/**
	 * True when the trimmed line equals "index label" of some open window; used to count matched
	 * lines that come before a given source.
	 */
	private static boolean matchesOpenImage(String line, int[] wList) {
		for (int j = 0; j < wList.length; j++) {
			if (line.equals((j + " " + getLabel(WindowManager.getImage(wList[j]))).trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds the identifying label: the file directory with backslashes turned into slashes, plus
	 * the title unless the directory already contains it, e.g. "C:\img\" and "a.tif" give
	 * "C:/img/a.tif". Returns null for a null image.
	 */
	private static String getLabel(ImagePlus imp) {
		if (imp == null) {
			return null;
		}
		String label = "";
		if (imp.getOriginalFileInfo() != null) {
			if ((imp.getOriginalFileInfo() != null) && (imp.getOriginalFileInfo().directory != null)) {
				label += imp.getOriginalFileInfo().directory.replace('\\', '/');
			}
			if ((label.indexOf(imp.getTitle()) < 0) || (label.trim().length() == 0)) {
				label += (imp.getTitle());
			}
		} else {
			// Without original file info the directory test below cannot pass, so an image with an
			// AWT image and file info is labelled by its title alone.
			if ((imp.getImage() != null) && (imp.getFileInfo() != null)) {
				if ((imp.getOriginalFileInfo() != null) && (imp.getOriginalFileInfo().directory != null)) {
					label += imp.getFileInfo().directory.replace('\\', '/');
				}
				if ((label.indexOf(imp.getTitle()) < 0) || (label.trim().length() == 0)) {
					label += (imp.getTitle());
				}
			} else {
				// Images with no file data are told apart by title, size, type, channel count and
				// frame count.
				label += imp.getTitle() + " " + imp.getWidth() + " x " + imp.getHeight() + " x " + imp.getNSlices()
						+ ", " + imp.getType() + ", " + imp.getNChannels() + ", " + imp.getNFrames();
			}
		}
		return label;
	}

	/**
	 * Filters in 2D on each call; in 3D it only gathers slices, and filters the whole volume when
	 * the last slice has arrived.
	 */
	@Override
	public void run(ImageProcessor ip) {
		if (abbruch) {
			return;
		}

		IJ.showProgress(0, 100);
		// The result is {datas, mxyz, numBits, numBands, medLabels}, or null after a size
		// mismatch.
		Object[] imas = imageInput(ip);
		if (imas == null) {
			abbruch = true;
			return;
		}
		Object[] input = (Object[]) imas[0];
		if (input == null) {
			return;
		}

		int w = ((int[]) imas[1])[0];
		int h = ((int[]) imas[1])[1];
		int slices = ((int[]) imas[1])[2];
		int[] numBits = (int[]) imas[2];
		int[] numBands = (int[]) imas[3];
		ijps = new xIJprintln("Median filtering: ");
		// The filter writes its console output through this shared static printer.
		xnMedian.ps = ijps;
		Object[] result = null;
		if (this.do3D && slices > 1) {
			// stackID is incremented inside imageInput, so it equals the slice count only on the
			// last call; e.g. for 5 slices, calls 1 to 4 just collect data and call 5 filters.
			if (stackID == slices) {
				IJ.showProgress(50, 100);
				IJ.showStatus("3D median filtering...");
				result = xnMedian.calcMedian(w, h, slices, input, this.numBands, this.mask, this.medSiz, doCirc,
						this.doMulti, this.doClosest, true, 0);
				imageOutput(w, h, slices, result, numBits, numBands);
			}
		} else {
			IJ.showStatus("2D median filtering...");
			// Slicewise mode passes depth 1, so only row 0 of each data array is used.
			result = xnMedian.calcMedian(w, h, 1, input, this.numBands, this.mask, this.medSiz, doCirc, this.doMulti,
					this.doClosest, true, 0);
			imageOutput(w, h, 1, result, numBits, numBands);
		}
		IJ.showStatus("");
		IJ.showProgress(100, 100);
		return;
	}

	/**
	 * On the first call it resolves the common size, the output order and the types. Each call
	 * builds or rebuilds the mask as needed, copies the current slice of every selected image into
	 * row coff, and advances stackID and coff.
	 */
	public Object[] imageInput(ImageProcessor ip) {
		ImagePlus imp = null;
		if (ima0 == null) {
			// The image is the one given to setup, even if another window became active while the
			// dialog was open.
			ima0 = setupImage;
			if ((processStack) && (stack0 == null)) {
				stack0 = ima0.getStack();
			}
		}
		int[] wList = WindowManager.getIDList();

		// Runs once: the later calls reuse mxyz, typs, bildInd and selectedLabels.
		if (mxyz == null) {
			typs = new int[wList.length];
			// The main source comes first, then the text-area lines; the trailing newline makes
			// the last line take part in the loop.
			String sList = sourceMain + "\n" + sourcesAdd + "\n";
			int tNr = 0;
			while (sList.indexOf("\n") >= 0) {
				String sLabel = sList.substring(0, sList.indexOf("\n")).trim();
				sList = sList.substring(sList.indexOf("\n") + 1);
				// Empty lines are dropped so they don't count as sources.
				while ((sList.length() > 0) && (sList.charAt(0) == '\n')) {
					sList = sList.substring(1);
				}
				boolean found = false;
				int i = 0;
				while ((!found) && (i < wList.length)) {
					imp = WindowManager.getImage(wList[i]);
					if (sLabel.equals((i + " " + getLabel(imp)).trim())) {
						found = true;
					} else {
						i++;
					}
				}
				// Lines that match no open window are skipped, so typs keeps one entry per
				// matched image.
				if (found) {
					typs[tNr++] = imp.getType();
				}
			}
			// Trims typs to the number of matched lines.
			int[] newTyps = new int[tNr];
			System.arraycopy(typs, 0, newTyps, 0, tNr);
			typs = newTyps;

			mxyz = new int[3];
			selectedLabels = new String[wList.length];
			anzIma = 0;
			int slID = 0;
			bildInd = new int[wList.length];
			for (int i = 0; i < wList.length; i++) {
				imp = WindowManager.getImage(wList[i]);
				String imLabel = i + " " + getLabel(imp);
				// An image is selected when its label occurs in the main source or the text area,
				// or always when doAllOpen is set.
				if ((imp != null) && ((sourceMain.indexOf(imLabel) >= 0) || (sourcesAdd.indexOf(imLabel) >= 0) || doAllOpen)) {
					int bType = imp.getType();
					bildInd[slID] = 0;
					String bList = sourceMain + "\n" + sourcesAdd + "\n";
					int bNr = 0;
					// Counts how many label lines matching an open image come before the one holding
					// imLabel; that count becomes the output slot, so outputs keep the order of the
					// main source followed by the text area.
					while (bList.indexOf(imLabel) >= bList.indexOf("\n")) {
						String line = bList.substring(0, bList.indexOf("\n")).trim();
						bList = bList.substring(bList.indexOf("\n") + 1);
						if (matchesOpenImage(line, wList)) {
							bildInd[slID]++;
							bNr++;
						}
					}

					int[] xyz = new int[] { imp.getWidth(), imp.getHeight(), imp.getStackSize() };
					// Without stack processing only one slice is used, so the depth compared is 1.
					xyz[2] = processStack ? xyz[2] : 1;
					if (mxyz[0] == 0) {
						mxyz[0] = xyz[0];
					}
					if (mxyz[1] == 0) {
						mxyz[1] = xyz[1];
					}
					if (mxyz[2] == 0) {
						mxyz[2] = xyz[2];
					}
					// A mismatch shows an error and returns null, which makes run set abbruch.
					if ((mxyz[0] != xyz[0]) || (mxyz[1] != xyz[1]) || (mxyz[2] != xyz[2])) {
						IJ.error("Error", "Image size " + (xyz[0]) + " x " + xyz[1] + " x " + xyz[2]
								+ " does not agree with " + mxyz[0] + " x " + mxyz[1] + " x " + mxyz[2]);
						return null;
					}
					anzIma++;

					selectedLabels[slID] = getLabel(imp);
					// When a single slice of a stack is filtered, the slice label is added to tell
					// it apart.
					if ((imp.getNSlices() > 1) && (mxyz[2] == 1)) {
						selectedLabels[slID] += imp.getStack().getSliceLabel(imp.getCurrentSlice());
					}
					slID++;
				}
				// The mask image must share the common size, and it can set mxyz if it is met
				// first.
				if ((imp != null) && (sourcesMask[sourcesMaskIndex].indexOf(imLabel) >= 0)) {
					int[] xyz = new int[] { imp.getWidth(), imp.getHeight(), imp.getStackSize() };
					xyz[2] = processStack ? xyz[2] : 1;
					if (mxyz[0] == 0) {
						mxyz[0] = xyz[0];
					}
					if (mxyz[1] == 0) {
						mxyz[1] = xyz[1];
					}
					if (mxyz[2] == 0) {
						mxyz[2] = xyz[2];
					}
					if ((mxyz[0] != xyz[0]) || (mxyz[1] != xyz[1]) || (mxyz[2] != xyz[2])) {
						IJ.error("Error", "Mask size " + (xyz[0]) + " x " + xyz[1] + " x " + xyz[2]
								+ " does not agree with " + mxyz[0] + " x " + mxyz[1] + " x " + mxyz[2]);
						return null;
					}
				}
			}
			// Compresses bildInd to the selected images and places each selectedLabels entry at
			// its output slot.
			if (selectedLabels.length > slID) {
				int[] nBildInd = new int[slID];
				System.arraycopy(bildInd, 0, nBildInd, 0, slID);
				bildInd = nBildInd;
				String[] newSelected = new String[anzIma];
				for (int i = 0; i < newSelected.length; i++) {
					newSelected[i] = "";
				}
				for (int i = 0; i < slID; i++) {
					newSelected[bildInd[i]] = selectedLabels[i];
				}
				selectedLabels = newSelected;
			}
		}
		int xysiz = mxyz[0] * mxyz[1];
		anzMask = xysiz * mxyz[2];
		// The mask is read once when first needed; in slicewise stack mode it is read again on
		// each call from the slice being processed.
		if ((sourcesMaskIndex > 0) && ((mask == null) || ((mxyz[2] > 1) && (!do3D)))) {
			for (int i = 0; i < wList.length; i++) {
				imp = WindowManager.getImage(wList[i]);
				String imLabel = i + " " + getLabel(imp);
				if (imp != null && (sourcesMask[sourcesMaskIndex].indexOf(imLabel) >= 0)) {
					anzMask = 0;
					if (do3D && (mxyz[2] > 1)) {
						mask = new boolean[mxyz[2]][xysiz];
					} else {
						mask = new boolean[1][xysiz];
					}
					int zAnz = 1;
					if (do3D) {
						zAnz = mxyz[2];
					}
					int zOff = 0;
					if (!do3D) {
						// stackID is still 0-based here, so on the third call the mask comes from
						// slice 3 (zi 0 + 2 + 1).
						zOff = stackID;
					}

					for (int zi = 0; zi < zAnz; zi++) {
						ImageProcessor ip0;
						if (processStack) {
							ip0 = imp.getStack().getProcessor(zi + zOff + 1);
						} else {
							ip0 = imp.getProcessor();
						}
						// duplicate() gives the full image whatever the ROI, as the loops read the
						// common size.
						ip0 = ip0.duplicate();
						// A pixel belongs to the mask when it is nonzero; for RGB any nonzero
						// channel counts, and 8- and 16-bit values are read unsigned (byte -1
						// reads as 255).
						switch (imp.getType()) {
						case ImagePlus.COLOR_RGB:
							int[] vals = (int[]) ip0.getPixelsCopy();
							for (int n = 0; n < xysiz; n++) {
								Color col = new Color(vals[n]);
								if (col.getRed() != 0 || col.getGreen() != 0 || col.getBlue() != 0) {
									mask[zi][n] = true;
									anzMask++;
								}
							}
							break;
						case ImagePlus.GRAY8:
						case ImagePlus.COLOR_256:
							byte[] cub = (byte[]) ip0.getPixelsCopy();
							float f;
							for (int n = 0; n < xysiz; n++) {
								f = cub[n] >= 0 ? cub[n] : cub[n] + 256;
								if (f != 0) {
									mask[zi][n] = true;
									anzMask++;
								}
							}
							break;
						case ImagePlus.GRAY16:
							short[] cus = (short[]) ip0.getPixelsCopy();
							for (int n = 0; n < xysiz; n++) {
								f = cus[n];
								if (f < 0) {
									f = 0x10000 + f;
								}
								if (f != 0) {
									mask[zi][n] = true;
									anzMask++;
								}
							}
							break;
						case ImagePlus.GRAY32:
							float[] cuf = (float[]) ip0.getPixelsCopy();
							for (int n = 0; n < xysiz; n++) {
								if (cuf[n] != 0) {
									mask[zi][n] = true;
									anzMask++;
								}
							}
							break;
						}
					}
				}
			}
		}

		// In 3D the arrays are created on the first slice only and kept, so each call fills the
		// next row; in 2D they are renewed on every call.
		if (do3D && (mxyz[2] > 1)) {
			if (stackID == 0) { // list of input images:
				coff = 0;
				datas = new Object[anzIma];

				this.medLabels = new String[anzIma];
				numBits = new int[anzIma];
				numBands = new int[anzIma];
			}
		} else {
			coff = 0;
			datas = new Object[anzIma];

			this.medLabels = new String[anzIma];
			numBits = new int[anzIma];
			numBands = new int[anzIma];
		}
		if (imaLabels == null) {
			imaLabels = new String[mxyz[2]];
		}
		// The slice label is stored under the 0-based index of the slice about to be read.
		if (mxyz[2] > 1) {
			imaLabels[stackID] = ima0.getStack().getSliceLabel(stackID + 1);
		} else {
			imaLabels[stackID] = ima0.getStack().getSliceLabel(ima0.getCurrentSlice());
		}
		// Incremented before the copy, so stackID is now the 1-based number of the slice that
		// getProcessor reads.
		stackID++;

		// Recounted in window order so that bildInd[anzIma] gives each image's slot, just as in
		// the first pass.
		anzIma = 0;
		int ignoreCount = 0;
		int bNr = 0;
		for (int i = 0; i < wList.length; i++) {
			imp = WindowManager.getImage(wList[i]);
			String imLabel = i + " " + getLabel(imp);
			if (imp != null && ((sourceMain.indexOf(imLabel) >= 0) || (sourcesAdd.indexOf(imLabel) >= 0) || doAllOpen)) {
				bNr = bildInd[anzIma];
				// Short output label: numbered label without extension and leading path parts
				this.medLabels[bNr] = imLabel.replace('\\', '/');
				if (this.medLabels[bNr].endsWith("/")) {
					this.medLabels[bNr] = this.medLabels[bNr].substring(0, this.medLabels[bNr].length() - 1);
				}
				// Drops an extension whose first dot lies in the last four characters, e.g. "3
				// /data/cells.tif" becomes "3 /data/cells".
				if ((this.medLabels[bNr].indexOf(".") >= 0) && (this.medLabels[bNr].indexOf(".") >= (this.medLabels[bNr].length() - 4))) {
					this.medLabels[bNr] = this.medLabels[bNr].substring(0, this.medLabels[bNr].indexOf("."));
				}
				// Strips leading path parts while the label is longer than 8 characters: "3
				// /data/cells" becomes "data/cells" and then "cells".
				while ((this.medLabels[bNr].indexOf("/") >= 0) && (this.medLabels[bNr].length() > 8)) {
					this.medLabels[bNr] = this.medLabels[bNr].substring(this.medLabels[bNr].indexOf("/") + 1);
				}
				this.medLabels[bNr] = this.medLabels[bNr].replace('/', '_');
				ImageProcessor ip0;
				if (processStack) {
					ip0 = imp.getStack().getProcessor(stackID);
				} else {
					ip0 = imp.getProcessor();
				}
				ip0 = ip0.duplicate();
				int typ = imp.getType();
				// The filter gets 3 bands for RGB and 1 for the other types.
				this.numBands[bNr] = imp.getProcessor().getNChannels();
				int nTi = 0;
				switch (typ) {
				case ImagePlus.COLOR_RGB:
					if (datas[bNr] == null) {
						datas[bNr] = new int[mxyz[2]][xysiz];
					}
					int[][] cint = (int[][]) datas[bNr];
					int[] val = (int[]) ip0.getPixelsCopy();
					for (int n = 0; n < xysiz; n++, nTi++) {
						// RGB pixels are copied packed; calcMedian receives numBands to handle the
						// channels.
						cint[coff][nTi] = val[n];
					}
					numBits[bNr] = 8;
					break;
				case ImagePlus.GRAY8:
				case ImagePlus.COLOR_256:
					if (datas[bNr] == null) {
						datas[bNr] = new int[mxyz[2]][xysiz];
					}
					int[][] cin = (int[][]) datas[bNr];
					byte[] cub = (byte[]) ip0.getPixelsCopy();
					int v = 0;
					for (int n = 0; n < xysiz; n++, nTi++) {
						// Stores the unsigned byte value minus 128, e.g. pixel 255 (byte -1) gives
						// 127 and pixel 0 gives -128.
						v = (int) (cub[n]) + 128;
						cin[coff][nTi] = (byte) v;
					}
					numBits[bNr] = 8;
					break;
				case ImagePlus.GRAY16:
					if (datas[bNr] == null) {
						datas[bNr] = new int[mxyz[2]][xysiz];
					}
					int[][] cus = (int[][]) datas[bNr];
					short[] cufs = (short[]) ip0.getPixelsCopy();
					int vi = 0;
					for (int n = 0; n < xysiz; n++, nTi++) {
						// Same shift for 16-bit: the stored value is the pixel minus 32768, e.g.
						// 65535 gives 32767.
						vi = (int) (cufs[n]) + 32768;
						cus[coff][nTi] = (short) vi;
					}
					numBits[bNr] = 16;
					break;
				case ImagePlus.GRAY32:
					if (datas[bNr] == null) {
						datas[bNr] = new float[mxyz[2]][xysiz];
					}
					float[][] cuf = (float[][]) datas[bNr];
					float[] cuff = (float[]) ip0.getPixelsCopy();
					for (int n = 0; n < xysiz; n++, nTi++) {
						cuf[coff][nTi] = cuff[n];
					}
					numBits[bNr] = 32;
					break;
				}
				anzIma++;
			}
		}
		// Moves on to the next row, which only 3D mode keeps across calls.
		coff++;
		return new Object[] { datas, mxyz, numBits, numBands, medLabels };
	}

	/**
	 * Turns each slot's result rows back into processors of the source type. It shows each one as
	 * its own image, or adds it to an output stack that is shown when the slice number reaches
	 * stackSize.
	 */
	public void imageOutput(int w, int h, int slices, Object[] data, int[] numBits, int[] numBands) {
		ByteProcessor bp = null;
		ShortProcessor sp = null;
		FloatProcessor fp = null;
		ColorProcessor cp = null;

		// Linear gray ramp used as the colour model for the grayscale outputs.
		ColorModel cm = makeDefaultColorModel();
		if (nstack == null) {
			nstack = new ImageStack[data.length];
		}
		for (int i = 0; i < anzIma; i++) {
			int zi = 0;
			for (int z = 0; z < slices; z++) {
				// In slicewise mode the slice number is the current stackID; a 3D result numbers
				// its rows 1 to slices.
				int sID = stackID;
				if (slices > 1) {
					sID = z + 1;
				}
				int xysiz = w * h;
				switch (this.typs[i]) {
				case ImagePlus.COLOR_RGB:
					int[] intOut = new int[xysiz];
					for (int n = 0; n < xysiz; n++) {
						intOut[n] = ((int[][]) data[i])[zi][n];
					}
					cp = new ColorProcessor(mxyz[0], mxyz[1], intOut);
					break;
				case ImagePlus.GRAY8:
				case ImagePlus.COLOR_256:
					byte[] cubOut = new byte[xysiz];
					for (int n = 0; n < xysiz; n++) {
						int val = (int) ((int[][]) data[i])[zi][n];
						// Undoes the input shift for stored values up to 128, e.g. -28 becomes
						// 100.
						val = (val > 128) ? (128 - val) : (128 + val);
						cubOut[n] = (byte) val;
					}
					bp = new ByteProcessor(mxyz[0], mxyz[1], cubOut, cm);
					break;
				case ImagePlus.GRAY16:
					short[] cusOut = new short[xysiz];
					for (int n = 0; n < xysiz; n++) {
						int val = ((int[][]) data[i])[zi][n];
						// Same inverse for 16-bit, e.g. -32768 becomes 0.
						val = (val > 32768) ? (32768 - val) : (32768 + val);
						cusOut[n] = (short) val;
					}
					sp = new ShortProcessor(mxyz[0], mxyz[1], cusOut, cm);
					break;
				case ImagePlus.GRAY32:
					float[] cufOut = new float[xysiz];
					for (int n = 0; n < xysiz; n++) {
						cufOut[n] = ((float[][]) data[i])[zi][n];
					}
					fp = new FloatProcessor(mxyz[0], mxyz[1], cufOut, cm);
					break;
				}
				zi++;
				ImagePlus xb;
				String title = "Median ";
				// Titles read "median conventional <label>" or "median multidimensional <label>",
				// lower-cased and made unique.
				String typeStr = (!doMulti) ? (title + "conventional") : (title + "multidimensional");
				title = checkForImageName(typeStr + " " + this.medLabels[i]);
				if (processStack) {
					// A new output stack starts at slice 1, with the colour model of that slice's
					// processor.
					if (sID == 1) {
						switch (typs[i]) {
						case ImagePlus.COLOR_RGB:
							nstack[i] = new ImageStack(w, h, cp.getColorModel());
							break;
						case ImagePlus.GRAY8:
						case ImagePlus.COLOR_256:
							nstack[i] = new ImageStack(w, h, bp.getColorModel());
							break;
						case ImagePlus.GRAY16:
							nstack[i] = new ImageStack(w, h, sp.getColorModel());
							break;
						case ImagePlus.GRAY32:
							nstack[i] = new ImageStack(w, h, fp.getColorModel());
							break;
						}
					}
					switch (typs[i]) {
					case ImagePlus.COLOR_RGB:
						// Slice labels come from the source stack, which is set only when stack
						// processing is chosen.
						nstack[i].addSlice(stack0.getSliceLabel(sID), cp);
						break;
					case ImagePlus.GRAY8:
					case ImagePlus.COLOR_256:
						xb = null;
						nstack[i].addSlice(stack0.getSliceLabel(sID), bp);
						break;
					case ImagePlus.GRAY16:
						xb = null;
						nstack[i].addSlice(stack0.getSliceLabel(sID), sp);
						break;
					case ImagePlus.GRAY32:
						xb = null;
						nstack[i].addSlice(stack0.getSliceLabel(sID), fp);
						break;
					}
					if (sID == stackSize) {
						// Built from the source image so its dimensions, hyperstack flag and
						// composite mode carry over to the result.
						xb = ima0.createImagePlus();
						xb.setStack(title, nstack[i]);
						int[] dims = ima0.getDimensions();
						xb.setDimensions(dims[2], dims[3], dims[4]);
						if (ima0.isHyperStack()) {
							xb.setOpenAsHyperStack(true);
						}
						if (ima0.isComposite()) {
							xb = new CompositeImage(xb, ((CompositeImage) ima0).getMode());
						}
						xb.show();
					}
				} else {
					// Without stack processing each call opens one new window per selected image.
					switch (typs[i]) {
					case ImagePlus.COLOR_RGB:
						xb = new ImagePlus(title, cp);
						break;
					case ImagePlus.GRAY8:
					case ImagePlus.COLOR_256:
						xb = new ImagePlus(title, bp);
						break;
					case ImagePlus.GRAY16:
						xb = new ImagePlus(title, sp);
						break;
					case ImagePlus.GRAY32:
						xb = new ImagePlus(title, fp);
						break;
					default:
						xb = null;
					}
					xb.show();
				}
			}
		}
	}

	/**
	 * Returns the lower-cased name, or the name plus a counter when open windows already start
	 * with it. Example: with "median conventional cells" and "median conventional cells 1" open,
	 * the first adds 1, and the second's suffix " 1" fails to parse and adds 1 more, giving
	 * "median conventional cells 2".
	 */
	private static String checkForImageName(String name) {
		String title = name.toLowerCase();
		int[] wList = WindowManager.getIDList();
		String imName = null, imName2 = null;
		int maxIndex = 0;
		for (int i = 0; i < wList.length; i++) {
			imName = (WindowManager.getImage(wList[i])).getTitle().toLowerCase();
			if (imName.indexOf(title) == 0) {
				imName2 = imName.substring(title.length());
				if (imName2.length() > 0) {
					try {
						int k = new Integer(imName2).intValue();
						maxIndex = (k > maxIndex) ? k : maxIndex;
					} catch (Exception e) {
					}
				}
				maxIndex++;
			}
		}
		return (maxIndex <= 0) ? (title) : (title + " " + maxIndex);
	}

	/**
	 * Identity 8-bit gray ramp with 256 entries.
	 */
	private static ColorModel makeDefaultColorModel() {
		byte[] reds = new byte[256];
		byte[] greens = new byte[256];
		byte[] blues = new byte[256];
		for (int i = 0; i < 256; i++) {
			reds[i] = (byte) i;
			greens[i] = (byte) i;
			blues[i] = (byte) i;
		}
		IndexColorModel colors = new IndexColorModel(8, 256, reds, greens, blues);
		return colors;
	}

	/**
	 * A non-blocking dialog is used only when neither the recorder nor a macro is active;
	 * otherwise the plain GenericDialog lets macros supply and record the values.
	 */
	private boolean showDialog() {
		if (!Recorder.record && !IJ.macroRunning()) {
			gd = new xNonBlockingGenericDialog("Median filtering of " + imageTitle);
		} else {
			gd = new GenericDialog("Median filtering of " + imageTitle);
		}

		gd.addNumericField("Median filter size", medSiz, 0, 16, "");
		gd.addCheckbox("Multidimensional median?", doMulti);
		gd.addCheckbox("Take closest vector to available vectors?", doClosest);
		gd.addCheckbox("Circular filter size?", doCirc);
		gd.addCheckbox("Add all opened sources?", doAllOpen);
		gd.addMessage("Source for median filtering: " + sourceMain);
		if (sourcesList.length > sourcesListIndex) {
			gd.addChoice("Additional sources:", sourcesList, sourcesList[sourcesListIndex]);
		} else {
			gd.addChoice("Additional sources:", sourcesList, sourcesList[0]);
		}
		// Removes the main source line and the character after it from the remembered text, so the
		// main image is not listed again as an additional source.
		if (sourcesAdd.indexOf(sourceMain) >= 0) {
			sourcesAdd = sourcesAdd.substring(0, sourcesAdd.indexOf(sourceMain))
					+ sourcesAdd.substring(sourcesAdd.indexOf(sourceMain) + sourceMain.length() + 1);
		}
		gd.addTextAreas(sourcesAdd, null, 8, maxSlen);

		if (sourcesMask.length > sourcesMaskIndex) {
			gd.addChoice("Mask for median filtering:", sourcesMask, sourcesMask[sourcesMaskIndex]);
		} else {
			gd.addChoice("Mask for median filtering:", sourcesMask, sourcesMask[0]);
		}
		// The stack checkboxes exist only for stacks, which is why dialogItemChanged reads them
		// only when stackSize is above 1.
		if (stackSize > 1) {
			gd.addCheckbox("Entire stack processing?", processStack);
			gd.addCheckbox("3D processing (instead of slicewise 2D)?", do3D);
		}
		hlp = new xImageJhelp(gd, hlpText);
		hlp.createHelpButton();
		gd.addDialogListener(this);
		gd.showDialog();
		if (gd.wasCanceled()) {
			return false;
		}
		if (gd.invalidNumber()) {
			IJ.error("Error", "Invalid input number");
			return false;
		}
		IJ.register(this.getClass()); // protect static class variables
										// (parameters) from
										// garbage collection
		return true;
	}

	/**
	 * Runs on every dialog change and may get a null event; the getNext calls must follow, per
	 * field kind, the order in which showDialog adds the fields.
	 */
	@Override
	public boolean dialogItemChanged(GenericDialog gd, AWTEvent e) {
		if ((e != null) && (e.getID() == ItemEvent.ITEM_STATE_CHANGED)) {
			Vector cb = gd.getCheckboxes();
			// Ticking "add all" fills the text area with every listed source, and unticking clears
			// it.
			if (((Checkbox) cb.elementAt(addAllCheckboxInd)) == e.getSource()) {
				sourcesAdd = "";
				if (((Checkbox) cb.elementAt(addAllCheckboxInd)).getState()) {
					for (int i = 0; i < sourcesList.length; i++) {
						String label = sourcesList[i];
						if (label.length() > 0) {
							sourcesAdd += label + "\n";
						}
					}
				}
				gd.getTextArea1().setText(sourcesAdd);
			}
		}

		sourcesListIndex = gd.getNextChoiceIndex();
		sourcesMaskIndex = gd.getNextChoiceIndex();
		doMulti = gd.getNextBoolean();
		doClosest = gd.getNextBoolean();
		doCirc = gd.getNextBoolean();
		doAllOpen = gd.getNextBoolean();
		if (stackSize > 1) {
			processStack = gd.getNextBoolean();
			do3D = gd.getNextBoolean();
		}
		medSiz = (int) gd.getNextNumber();
		// Applies the enabled states on a separate thread from a snapshot of the current values.
		Thread t = new EnableDisableThread(this, doMulti, sourcesList, stackSize, processStack, this.gd);
		t.start();
		sourcesAdd = gd.getNextText();

		if (e != null) {
			Vector choices = gd.getChoices();
			// Picking an additional source adds its line, or removes it if already present; the
			// empty entry 0 changes nothing.
			if ((e.getID() == ItemEvent.ITEM_STATE_CHANGED) && (((Choice) choices.elementAt(addSrcChoicesInd)) == e.getSource())) { // additional source selected: toggle it in the list
				if (((Choice) choices.elementAt(addSrcChoicesInd)).getSelectedIndex() > 0) {
					if (sourcesAdd.indexOf(sourcesList[sourcesListIndex] + "\n") < 0) {
						sourcesAdd += sourcesList[sourcesListIndex] + "\n";
					} else {
						String label = sourcesList[sourcesListIndex];
						sourcesAdd = sourcesAdd.substring(0, sourcesAdd.indexOf(label))
								+ sourcesAdd.substring(sourcesAdd.indexOf(label) + label.length() + 1);
					}
					gd.getTextArea1().setText(sourcesAdd);
				}
			}
		}
		return true;
	}

	/**
	 * Snapshot of the dialog state, used to enable or disable checkboxes that depend on other
	 * settings.
	 */
	private static class EnableDisableThread extends Thread {
		private boolean doMulti = false;

		private String[] sourcesList = { "" };

		private int stackSize = 0;

		private boolean processStack = false;

		private GenericDialog gd;

		private final xMedian_2D_3D owner;

		public EnableDisableThread(xMedian_2D_3D mifa, boolean doMulti, String[] sourcesList, int stackSize,
				boolean processStack, GenericDialog gd) {
			owner = mifa;
			this.doMulti = doMulti;
			this.sourcesList = sourcesList;
			this.stackSize = stackSize;
			this.processStack = processStack;
			this.gd = gd;
		}

		@Override
		public void run() {
			Vector cb = gd.getCheckboxes();
			// "Add all" is enabled only when sources other than the empty entry exist.
			if (sourcesList.length > 1) {
				((Checkbox) cb.elementAt(addAllCheckboxInd)).setEnabled(true);
			} else {
				((Checkbox) cb.elementAt(addAllCheckboxInd)).setEnabled(false);
			}
			// Taking the closest vector applies only to the multidimensional median.
			if (doMulti) {
				((Checkbox) cb.elementAt(doClosestCheckboxInd)).setEnabled(true);
			} else {
				((Checkbox) cb.elementAt(doClosestCheckboxInd)).setEnabled(false);
			}
			// 3D processing requires whole-stack processing; without it the box is disabled and,
			// outside macros, unticked.
			if (stackSize > 1) {
				if (processStack) {
					((Checkbox) cb.elementAt(do3DCheckboxInd)).setEnabled(true);
				} else {
					if (!IJ.macroRunning()) {
						((Checkbox) cb.elementAt(do3DCheckboxInd)).setState(false);
					}
					((Checkbox) cb.elementAt(do3DCheckboxInd)).setEnabled(false);
				}
			}
		}
	}

}
