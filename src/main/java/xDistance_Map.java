/*
 * Computes a distance map of the pixels whose value lies within [lthres, hthres], with separate
 * pixel sizes in x, y and z, and shows the result as new float images. setup keeps the image and
 * opens the dialog, whose listener copies every field into static settings that keep their values
 * between runs. ImageJ then calls run once per processed slice, and imageInput turns that slice
 * into one row of the boolean mask msk. In slice-wise mode each slice's transform is computed and
 * shown at once; in volumetric mode the rows are collected and the 3D transform runs only on the
 * last slice. stackID, mxyz, msk and nstack carry state from one run call to the next, so slices
 * must arrive in order.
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
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.AWTEvent;
import java.awt.Choice;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.util.Vector;

import xjava.morph.xnCheDistTransDxyzF32;
import xjava.morph.xnCitDistTransDxyzF32;
import xjava.morph.xnEucDistTransDxyzF32;
import xjava.utilities.xImageJhelp;
import xjava.utilities.xNonBlockingGenericDialog;


public class xDistance_Map implements PlugInFilter, DialogListener
{
	/**
	 * Order must match the switch cases in run: 0 is Euclidian, 1 Chessboard, 2 Citymap.
	 */
	private static String[] distType =
	{"Euclidian", "Chessboard", "Citymap"};
	/**
	 * Static settings outlive a single plugin instance, so the dialog reopens with the values from
	 * the previous use.
	 */
	private static int distTypeIndex = 0;
	private static double dx = 1.0;
	private static double dy = 1.0;
	private static double dz = 1.0;
	/**
	 * Inclusive bounds compared against the unsigned pixel value, so 0 to 128 selects values 0
	 * through 128.
	 */
	private static double lthres = 0;
	private static double hthres = 128;
	private static boolean processStack = false;
	private static String[] mode =
	{"Slice-wise", "Volumetric"};
	/**
	 * 0 is slice-wise; only a value above 0 on a stack deeper than 1 selects the 3D path.
	 */
	private static int modeIndex = 0;

	private GenericDialog gd;
	/**
	 * Set in setup; the two stack controls are added to the dialog, and read back, only when this
	 * exceeds 1.
	 */
	private int stackSize = 1;
	/**
	 * Counts run calls, so it is the 1-based index of the slice being processed.
	 */
	private int stackID = 0;
	private ImagePlus ima = null;
	private ImagePlus setupImage = null;
	private ImageStack stack = null;
	private ImageStack nstack = null;
	/**
	 * Width, height and depth taken from the first slice; every later slice must match them.
	 */
	private int[] mxyz = null;
	/**
	 * One boolean row of w*h entries per slice; true marks pixels inside the threshold range.
	 */
	private boolean[][] msk = null;
	private String imageTitle = null;
	private xImageJhelp hlp;
	private String hlpText =
	    "This program provides the distance map for 2D images or 3D volumes.  \n" +
	        "Unlike other implementations, the program allows the specification of the \n" +
	        "pixel / voxel size.  Floating point image data is provided for output.  \n\n" +
	        "The plugin also allows correct processing for data volumes larger \n" +
	        "than 2^31 voxels (i.e. data larger than the array size limit of java).  \n\n" +
	        "The following arguments are available:\n" +
	        "1 - Xsize: pixel / voxel size in x\n" +
	        "2 - Ysize: pixel / voxel size in y\n" +
	        "3 - Zsize: pixel / voxel size in z\n" +
	        "4 - Lower threshold of the phase where distance map to surrounding \n" +
	        "    areas is calculated\n" +
	        "5 - Upper threshold of the phase where distance map to surrounding \n" +
	        "    areas is calculated\n" +
	        "4 - Entire stack processing (only if operation was performed on an image \n" +
	        "    stack)?\n"	+
	        "5 - Distance map mode: either each slice separately in 2D, or entire \n" +
	        "    volume in 3D (only if operation was performed on an image stack).\n" +
	        "    \n"	+
	        "    References:\n"	+
	        "1 - Saito T, Toriwaki J.-I., \"New algorithms for euclidean distance \n" +
	        "    transformation of an n-dimensional digitized picture with \n" +
	        "    applications\", Pattern Recognition 27(11), pp.1551-1565, 1994.\n"	+
	        "2 - Meijster A., Roerdink J.B.T.M., Hesselink W.H., \"A General \n" +
	        "    Algorithm for Computing Distance Transform in Linear Time\", in \n" +
	        "    Proc. Mathematical Morphology and its Applications to Image and \n" +
	        "    Signal Processing, Kluwer, pp.331-340, 2000.";

	/**
	 * Returns DONE when there is no image or the dialog is cancelled or has a bad number.
	 * NO_CHANGES is set because results go to new windows, and DOES_STACKS makes ImageJ call run
	 * once per slice.
	 */
	@Override
	public int setup(String arg, ImagePlus imp)
	{
		if (imp== null)
		{
			IJ.noImage();
			return DONE;
		}

		imageTitle= imp.getTitle();
		stackSize = imp.getStackSize();
		setupImage = imp;

		if (!showDialog())
		{
			return DONE;
		}

		int flags= NO_CHANGES + NO_UNDO;
		if (processStack)
		{
			return flags + DOES_ALL + DOES_STACKS;
		}
		else
		{
			return flags + DOES_ALL;
		}
	}

	@Override
	public void run(ImageProcessor ip)
	{
		IJ.showProgress(0, 100);
		IJ.showStatus("distance map, get slice No. "+(modeIndex+1));

		// Null here means the slice size disagreed with the first slice; nothing is shown for it.
		Object[] focusPlaneAndStackData= imageInput(ip);
		if (focusPlaneAndStackData== null)
		{
			return;
		}

		boolean[][] focusPlane= (boolean[][])(focusPlaneAndStackData[0]);
		if ((focusPlane== null)||(focusPlane[0]== null))
		{
			return;
		}

		// Slot order is fixed by the props array built at the end of imageInput.
		int w= ((int[])focusPlaneAndStackData[1])[0];
		int h= ((int[])focusPlaneAndStackData[1])[1];
		int d= ((int[])focusPlaneAndStackData[1])[2];
		int stack_size= ((int[])focusPlaneAndStackData[1])[3];
		int image_type= ((int[])focusPlaneAndStackData[1])[4];
		int bit_depth = ((int[])focusPlaneAndStackData[1])[5];
		
		float[][] distMap= null;

		int threads= Runtime.getRuntime().availableProcessors();
	
		// For a 10-slice stack in volumetric mode, calls 1 to 9 only fill mask rows; the 10th call
		// sees stackID == d and transforms all 10 rows together.
		if ((modeIndex > 0)&&(d > 1))
		{
			// volumetric mode: compute once all slices have been collected
			if (stackID== d)
			{
				IJ.showProgress(50, 100);
				switch (distTypeIndex)
				{
				case(0):
					IJ.showStatus("3D Euclidian distance map, "+threads+" threads...");
					xnEucDistTransDxyzF32 edmf= new xnEucDistTransDxyzF32(w, h, d, dx, dy, dz, focusPlane);
					edmf.calcDist(threads);
					distMap= edmf.result;
					break;
				case(1):
					IJ.showStatus("3D chessboard distance map, "+threads+" threads...");
					xnCheDistTransDxyzF32 cddf= new xnCheDistTransDxyzF32(w, h, d, dx, dy, dz, focusPlane);
					cddf.calcDist(threads);
					distMap= cddf.result;
					break;
				case(2):
					IJ.showStatus("3D cityboard distance map, "+threads+" threads...");
					xnCitDistTransDxyzF32 cidf= new xnCitDistTransDxyzF32(w, h, d, dx, dy, dz, focusPlane);
					cidf.calcDist(threads);
					distMap= cidf.result;
					break;
				}
				imageOutput(w, h, d, stack_size, distMap);

				IJ.showProgress(100, 100);
			}
		}
		else
		{
			// Slice-wise: msk holds a single row, so the transform is built with depth 1 and the
			// result goes out as one slice.
			switch (distTypeIndex)
			{
			case(0):
				IJ.showStatus("2D Euclidian distance map, "+threads+" threads...");
				xnEucDistTransDxyzF32 edmf= new xnEucDistTransDxyzF32(w, h, 1, dx, dy, dz, focusPlane);
				edmf.calcDist(threads);
				distMap= edmf.result;
				break;
			case(1):
				IJ.showStatus("2D chessboard distance map, "+threads+" threads...");
				xnCheDistTransDxyzF32 cddf= new xnCheDistTransDxyzF32(w, h, 1, dx, dy, dz, focusPlane);
				cddf.calcDist(threads);
				distMap= cddf.result;
				break;
			case(2):
				IJ.showStatus("2D cityboard distance map, "+threads+" threads...");
				xnCitDistTransDxyzF32 cidf= new xnCitDistTransDxyzF32(w, h, 1, dx, dy, dz, focusPlane);
				cidf.calcDist(threads);
				distMap= cidf.result;
				break;
			}

			imageOutput(w, h, 1, stack_size, distMap);

			IJ.showProgress(stackID/d, 100);
		}
	}

	public Object[] imageInput(ImageProcessor ip)
	{
		// Bound on the first call only; later calls reuse the same image and stack.
		if (ima== null)
		{
			// The image is the one given to setup, even if another window became active while the
			// dialog was open.
			ima  = setupImage;

			if ((processStack)&&(stack== null))
			{
				stack= ima.getStack();
			}
		}

		// Incremented before use so it matches the 1-based slice numbering of
		// ImageStack.getProcessor.
		stackID++;
		ImageProcessor ip1= null;
		if (processStack)
		{
			ip1= stack.getProcessor(stackID);
		}
		else
		{
			ip1= ima.getProcessor();
		}
		// crop limits the data to the selection's bounding rectangle, so w and h are those of the
		// selection when one exists.
		ImageProcessor ip2= ip1.crop();

		int w= ip2.getWidth();
		int h= ip2.getHeight();
		int xy= w * h;

		int type= ima.getType();
		int stack_size= ima.getStackSize();

		int d= stack_size;
		if (!processStack)
		{
			d= 1;
		}

		ima.getProcessor().getNChannels();
		// Zero entries are filled from the current slice, so the first call fixes the expected
		// size.
		if (mxyz== null)
		{
			mxyz= new int[3];
		}
		if (mxyz[0]== 0)
		{
			mxyz[0]= w;
		}
		if (mxyz[1]== 0)
		{
			mxyz[1]= h;
		}
		if (mxyz[2]== 0)
		{
			mxyz[2]= d;
		}

		if ((mxyz[0]!= w)||(mxyz[1]!= h)||(mxyz[2]!= d))
		{
			IJ.error("Error", "Image size "+w+" x "+h+" x "+d+" does not agree with "+mxyz[0]+" x "+mxyz[1]+" x "+mxyz[2]);
			return null;
		}

		int arraydID= 0;
		// Volumetric mode allocates all d rows on slice 1 and fills row stackID-1 on each call;
		// slice-wise mode allocates a fresh single row every call.
		if ((modeIndex > 0)&&(d > 1))
		{
			if (stackID== 1)
			{
				msk= new boolean[d][xy];
			}
			arraydID= stackID - 1;
		}
		else
		{
			msk= new boolean[1][xy];
			arraydID= 0;
		}

		// the mask marks pixels whose unsigned value lies within [lthres, hthres]
		int bit_depth= 0;
		switch (type)
		{
		case(ImagePlus.GRAY8):
		case(ImagePlus.COLOR_256):
			bit_depth= 8;
			byte[] ip3c8= (byte[])(ip2.getPixelsCopy());

			for (int i= 0; i< xy; i++)
			{
				double l= 0;
				// Java bytes are signed, so negatives are shifted by 256: byte -56 becomes 200.
				if (ip3c8[i] >= 0)
				{
					l= ip3c8[i];
				}
				else
				{
					l= 256 + ip3c8[i];
				}

				msk[arraydID][i]= (lthres<= l)&&(l<= hthres);
			}
			break;
		
		case(ImagePlus.GRAY16):
			bit_depth= 16;
			short[] ip3c16= (short[])(ip2.getPixelsCopy());

			for (int i= 0; i< xy; i++)
			{
				double l= 0;
				if (ip3c16[i] >= 0)
				{
					l= ip3c16[i];
				}
				else
				{
					// Same unsigned shift for 16-bit: short -1 becomes 65535.
					l= 65536 + ip3c16[i];
				}

				msk[arraydID][i]= (lthres<= l)&&(l<= hthres);
			}
			break;
		
		case(ImagePlus.GRAY32):
			bit_depth= 32;
			float[] ip3c32= (float[])(ip2.getPixelsCopy());

			for (int i= 0; i< xy; i++)
			{
				double l= ip3c32[i];

				msk[arraydID][i]= (lthres<= l)&&(l<= hthres);
			}
			break;
		
		case(ImagePlus.COLOR_RGB):
		{
			bit_depth= 8;

			// Index i maps to x = i % w, y = i / w; with w = 100, i = 250 gives (50, 2).
			for (int i= 0; i < xy; i++)
			{
				double l= ip2.getPixelValue(i % w, i / w);
				msk[arraydID][i]= (lthres<= l)&&(l<= hthres);
			}
			
			break;
		}

		// Other image types leave the mask row all false.
		default:
			break;
		}

		int[] props=
		{w, h, d, stack_size, type, bit_depth};
		return new Object[]
		{msk, props};
	}

	/**
	 * Writes d slices from buffer; for d == 1 the slice number is the current stackID, otherwise
	 * the loop counter.
	 */
	public void imageOutput(int w, int h, int d, int stack_size, float[][] buffer)
	{
		if (buffer!= null)
		{
			int sliceID= 0;

			for (int n= 1; n<= d; n++)
			{
				Object pixels= null;
				int slicen= stackID;
				if (d > 1)
				{
					slicen= n;
				}

				int wh= w*h;
				float[] fpixels= new float[wh];
				for (int k= 0; k< wh; k++)
				{
					fpixels[k]= (float)buffer[sliceID][k];
				}

				ColorModel cm= makeDefaultColorModel();
				ImageProcessor distMapG= new FloatProcessor(w, h, fpixels, cm);
				distMapG.setPixels(fpixels);
				sliceID++;

				String title= checkForImageName(distType[distTypeIndex]+" distance map");

				// The output stack is created at slice 1, grows by one slice per call, and is
				// shown only when the last slice arrives, which relies on slices being processed
				// in order.
				if (processStack)
				{
					if (slicen== 1)
					{
						nstack = new ImageStack(w, h, cm);
					}
					nstack.addSlice(stack.getSliceLabel(slicen), distMapG);
					if (slicen== stack_size)
					{
						ImagePlus ma= ima.createImagePlus();
						ma.setStack(title, nstack);

						// getDimensions gives width, height, channels, slices, frames; the last
						// three are copied so the result has the input's layout.
						int dims[] = ima.getDimensions();
						ma.setDimensions(dims[2], dims[3], dims[4]);
						if (ima.isHyperStack())
						{
							ma.setOpenAsHyperStack(true);
						}

						if (ima.isComposite())
						{
							// Composite inputs keep their display mode in the result.
							ma= new CompositeImage(ma,((CompositeImage)ima).getMode());
						}
						ma.show();
					}
				}
				else
				{
					new ImagePlus(title, distMapG).show();
				}
			}
		}
	}

	/**
	 * Returns the lowercased base title, plus " n" when open windows already start with it; n
	 * counts those windows and is raised to any numeric suffix that parses. With one window titled
	 * "euclidian distance map", the result is "euclidian distance map 1".
	 */
	private static String checkForImageName(String title)
	{
		title = title.toLowerCase();
		int[] wList = WindowManager.getIDList();
		int n = 0;
		for (int i=0; i<wList.length; i++)
		{
			ImagePlus imp = WindowManager.getImage(wList[i]);
			String title2 = imp.getTitle().toLowerCase();
			if (title2.indexOf(title)==0)
			{
				String tail = title2.substring(title.length());
				if (tail.length()>0)
				{
					try
					{
						int num = (new Integer(tail)).intValue();
						if (num>n)
						{
							n = num;
						}
					}
					catch(Exception e)
					{
					}
				}
				n++;
			}
		}
		if (n>0)
		{
			return title+" "+n;
		}
		else
		{
			return title;
		}
	}

	/**
	 * Grey ramp lookup table: index c maps to red, green and blue all equal to c.
	 */
	private static ColorModel makeDefaultColorModel()
	{
		byte[] rc = new byte[256];
		byte[] gc = new byte[256];
		byte[] bc = new byte[256];
		for (int c=0; c<256; c++)
		{
			rc[c] = (byte)c;
			gc[c] = (byte)c;
			bc[c] = (byte)c;
		}
		return new IndexColorModel(8, 256, rc, gc, bc);
	}

	/**
	 * Uses the plain GenericDialog while recording or running a macro, the non-blocking one
	 * otherwise. Returns false on cancel or an unparsable number; controls are added in the order
	 * dialogItemChanged reads them.
	 */
	private boolean showDialog()
	{
		if (Recorder.record||(IJ.macroRunning()))
		{
			gd= new GenericDialog("Distance map of "+imageTitle);
		}
		else
		{
			gd= new xNonBlockingGenericDialog("Distance map of "+imageTitle);
		}

		gd.addChoice("Type of distance map", distType, distType[distTypeIndex]);

		gd.addNumericField("Xsize: pixel / voxel size in x", dx, 1,8,"");
		gd.addNumericField("Ysize: pixel / voxel size in y", dy, 1,8,"");
		gd.addNumericField("Zsize: pixel / voxel size in z", dz, 1,8,"");
		gd.addNumericField("Low relative threshold", lthres,1,8,"");
		gd.addNumericField("High relative threshold", hthres,1,8,"");

		if (stackSize> 1)
		{
			gd.addCheckbox("Entire stack processing?", processStack);
			gd.addChoice("Distance map mode", mode, mode[modeIndex]);
		}

		hlp= new xImageJhelp(gd, hlpText);
		hlp.createHelpButton();

		gd.addDialogListener(this);
		gd.showDialog();
		if (gd.wasCanceled())
		{
			return false;
		}

		if (gd.invalidNumber())
		{
			IJ.error("Error", "Invalid input number");
			return false;
		}
		IJ.register(this.getClass());

		return true;
	}

	/**
	 * Choice index 1 is the mode choice, since index 0 is the distance type. It is enabled only
	 * while stack processing is checked; otherwise it is disabled and, outside macros, reset to
	 * Slice-wise.
	 */
	private static class EnableDisableThread extends Thread
	{
		private int stackSize= 0;
		private boolean processstack= false;
		private GenericDialog gd= null;

		public EnableDisableThread(int stack_size, boolean processstack, GenericDialog gd)
		{
			this.stackSize= stack_size;
			this.processstack= processstack;
			this.gd= gd;
		}

		public void run()
		{
			Vector<Choice> choices= gd.getChoices();

			if (stackSize> 1)
			{
				if (processstack)
				{
					((Choice)choices.elementAt(1)).setEnabled(true);	
				}
				else
				{
					if (!IJ.macroRunning())
					{
						((Choice)choices.elementAt(1)).select(0);				
					}
					((Choice)choices.elementAt(1)).setEnabled(false);	
				}
			}
		}
	}

	@Override
	public boolean dialogItemChanged(GenericDialog dialog, AWTEvent event)
	{
		// GenericDialog getNext* calls read fields sequentially, so the order must follow the add
		// calls in showDialog.
		distTypeIndex= (int)dialog.getNextChoiceIndex();

		dx = dialog.getNextNumber();
		dy = dialog.getNextNumber();
		dz = dialog.getNextNumber();
		lthres = dialog.getNextNumber();
		hthres = dialog.getNextNumber();

		if (stackSize> 1)
		{
			processStack= (boolean)dialog.getNextBoolean();
			modeIndex= (int)dialog.getNextChoiceIndex();
		}

		// A new thread is started on every dialog change to update the mode choice's enabled
		// state.
		new xDistance_Map.EnableDisableThread(stackSize, processStack, gd).start();

		return true;	
	}
}
