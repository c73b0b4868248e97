/*
 * Splits particles that touch at narrow necks in a binary 2D image or 3D volume and gives each
 * particle its own label, and from the command line reads images, labels them and writes label
 * images. main parses the options, builds a boolean mask for each image or volume and hands it to
 * one of three discLabeln variants: flat 2D, flat 3D, or 3D held as one array per slice. Each
 * variant computes a Euclidean distance map, may smooth it, and labels the part above a high
 * distance level with labeln. It then lowers the level in steps of deltaDst, grows the existing
 * labels into newly admitted pixels, seeds new labels where no label reaches and merges weak
 * regions. labelnBuf turns a label image into per-label pixel lists that drive these loops, and
 * sepLabels with createNeighbours zeroes the pixels where two labels touch.
 */
package xjava.particle;

import java.io.PrintStream;
import java.util.Calendar;

import xjava.display.xDisplay;
import xjava.file.xFile;
import xjava.file.xImageFileFilter;
import xjava.file.xImageVolIO;
import xjava.gauss.xGauss;
import xjava.morph.xEucDistTransDxyz;
import xjava.morph.xnEucDistTransDxyz;
import xjava.morph.xnLabeln;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xArgs;
import xjava.utilities.xList;
import xjava.utilities.xMinMax;
import xjava.utilities.xRandomRGB;
import xjava.utilities.xTimer;

/**
 * <p>
 * Class xDiscPartLabeln disconnects particles which are clamped together at narrow bridges and
 * labels them. Starting with a distance map, the mask is labeled at a start level derived from
 * <i>kval</i>. The level is then decreased stepwise by <i>deltaDst</i>; newly appearing pixels are
 * assigned to the neighbouring labels and split regions get separate labels (2D and 3D).
 * 
 * <p>
 * <b>Example see Main method</b>
 */
public class xDiscPartLabeln
{
	/**
	 * Stream for the verbose progress messages of the discLabeln methods. It is public and static,
	 * so assigning it redirects those messages for every caller at once; main writes its own
	 * reports to System.out.
	 */
	public static PrintStream ps = System.out;


	/**
	 * Main program
	 */
	public static void main(String[] argv)
	{
		// Defaults for every option. Each is replaced only when the matching param entry below is
		// non-null, so an option left off the command line keeps the value set here.
		String inPath = null;
		String outPath = null;
		String preamble = "x";

		// Voxel size in x, y and z. The distance transform uses it, and the Gaussian sigmas are
		// divided by it to get pixel units.
		double[] dxyz = {1D, 1D, 1D};
		// kval scales the largest smoothed distance to give the first labelling level. With the
		// default 0.8 and a largest distance of 10 the first level is 8; 0 leaves the mask's
		// components as they are.
		double kval = 0.8;
		// Amount the level drops at each step. Stepping ends as soon as the level, before it is
		// lowered, is no longer above this value.
		double deltaDst = 0.7;
		double[] sigmaxyz = {1.0, 1.0, 1.0};

		boolean useRelativePath = false;
		boolean volumetric = false;

		// With -t, pixels in the closed range [othres, uthres] become 255 and all others 0 before
		// the mask is built; uthres defaults to 128.
		boolean useThreshold = false;
		int othres = 0, uthres = 128;

		// 8 selects diagonal connectivity. The 2D branch later reduces any value to 4 or 8, and
		// the 3D branches map 4 to 6 and 8 to 26 and pass other values on unchanged.
		int neighbrs = 8;

		int numProcs = 1;
		// Optional inclusive crop corners. When only one is given, the other defaults to the
		// origin or to the last pixel of the image.
		int[] startPos = null;
		int[] endPos = null;

		boolean colorLabels = false;
		boolean display = false;
		boolean print = false;
		boolean verbose = false;
		// true selects mode 1, which holds a volume in one flat int array; false selects mode 2,
		// which keeps one int array per slice.
		boolean volumeDirectly = false;

		// An empty command line is replaced by the single switch -u before it reaches xArgs.
		if (argv.length == 0)
		{
			argv = new String[] {"-u"};
		}
		// The code below reads param by position, in the order the switches are registered here.
		// Inserting or moving a put() therefore shifts the index of every switch after it, and
		// each read below must be changed with it.
		Object[] param = xArgs.getArgs(argv, "xjava.particle.xDiscPartLabeln",
				"Given a mask containing halfway connected particles, the particles " +
				"are disconnected and labeled.",
				new xArgs().

				put("-i  <inputPath>",                                  's', "Input image.  (Default: '"+inPath+"')").
				put("-o  <outPath>",                                    's', "Path for output image.  (Default: '"+outPath+"')").
				put("-p  <preamble>",                                   's', "Preamble for the output image name.  (Default: '"+preamble+"')").
				put("-s  <dx dy [dz]>",                                 'd', "Set voxel size in x, y, z.  (Default: "+dxyz+")", 0).
				put("-k  <kValue>",                                     'd', "Value for the disconnecting level.  0: no disconnection, 1"+
																					  ": maximal disconnection.  (Default: "+kval+")").
				put("-b  <delta>",                                      'd', "Delta for distance resolution.  (Default: "+deltaDst+")").
				put("-g  <sigmax, sigmay[, sigmaz]>",                   'd', "Sigma in x, y, z for Gaussian filtering of the distance map in" +
																					  " order to reduce numerical errors.  (Default: "+sigmaxyz[0]+")", 0).
				put("-r",                                               'b', "Assume path to be relative to the input path.  (Default: "+useRelativePath+")").
				put("-z",                                               'b', "Volumetric 3D labeling?  (Default: '"+volumetric+"')").
				put("-t  <[lthres] hthres>",                            'i', "Apply thresholds: lower and upper threshold.  The lower " +
				                                                             "threshold might be omitted.  (Default: "+useThreshold+")", 0).
				put("-n  <neighbrs>",                                   'i', "Number of neighbour pixels (2D: 4 or 8, 3D: 6, 18 or 26).  (Default: "+neighbrs+")").
				put("-y  <threads>",                                    'i', "Number of parallel processes.  (Default: "+numProcs+")").
				put("-a  <threads>",                                    'i', "Starting point x,y,z.  (Default: "+startPos+")", 0).
				put("-e  <threads>",                                    'i', "Ending point x,y,z.  (Default: "+endPos+")", 0).
				put("-c",                                               'b', "Make color labels (instead of gray level labels)?  (Default: '"+colorLabels+"')").
				put("-d",                                               'b', "Display images?  (Default: '"+display+"')").
				put("-q",                                               'b', "Print Center of gravity points?  (Default: '"+print+"')").
				put("-v",                                               'b', "Verbose?  (Default: '"+verbose+"')").
				put("-m",                                               'b', "Calculation mode 1 with int[] (instead of 2 with int[][])?  (Default: "+volumeDirectly+")")
		);

		// Each test advances pcnt before its body runs, which is why every branch reads
		// param[pcnt-1].
		int pcnt = 0;
		if (param[pcnt++] != null) // 0
		{
			inPath = (String)param[pcnt-1];
		}
		if (null != inPath)
		{
			// Backslashes become forward slashes, so the later searches for '/' also split
			// Windows-style paths.
			inPath = inPath.replace('\\', '/');
		}
		if (param[pcnt++] != null) // 1
		{
			outPath = (String)param[pcnt-1];
		}
		if (null != outPath)
		{
			outPath = outPath.replace('\\', '/');
		}
		if (param[pcnt++] != null) // 2
		{
			preamble = (String)param[pcnt-1];
		}
		if (param[pcnt++] != null) // 3
		{
			// Given sizes replace the defaults, so with "dx dy" dz stays 1.
			double[] d = (double[])param[pcnt-1];
			System.arraycopy(d, 0, dxyz, 0, Math.min(d.length, 3));
		}
		if (param[pcnt++] != null) // 4
		{
			kval = (Double)param[pcnt-1];
		}
		if (param[pcnt++] != null) // 5
		{
			deltaDst = (Double)param[pcnt-1];
		}
		if (param[pcnt++] != null) // 6
		{
			// One sigma is used for all three axes, and two sigmas reuse the y value for z. With
			// three or more values the given array is used as it is.
			double[] sigma = (double[])param[pcnt-1];
			if (sigma.length > 2)
			{
				sigmaxyz = sigma;
			}
			else if (sigma.length > 1)
			{
				sigmaxyz = new double[3];
				sigmaxyz[0] = sigma[0];
				sigmaxyz[1] = sigma[1];
				sigmaxyz[2] = sigma[1];
			}
			else if (sigma.length > 0)
			{
				sigmaxyz = new double[3];
				sigmaxyz[0] = sigma[0];
				sigmaxyz[1] = sigma[0];
				sigmaxyz[2] = sigma[0];
			}
		}
		if (param[pcnt++] != null) // 7
		{
			// The boolean switches flip a false default, so giving a switch turns its feature on.
			useRelativePath = !useRelativePath;
		}
		if (param[pcnt++] != null) // 8
		{
			volumetric = !volumetric;
		}
		if (param[pcnt++] != null) // 9
		{
			useThreshold = true;
			// A single value is the upper limit with a lower limit of 0; two values give the lower
			// and the upper limit. For example, -t 200 keeps the pixels from 0 to 200.
			int[] thres = (int[])param[pcnt-1];
			if (thres.length > 1)
			{
				othres = thres[0];
				uthres = thres[1];
			}
			else if (thres.length > 0)
			{
				othres = 0;
				uthres = thres[0];
			}
		}
		if (param[pcnt++] != null) // 10
		{
			neighbrs = (Integer)param[pcnt-1];
		}
		if (param[pcnt++] != null) // 11
		{
			numProcs = (Integer)param[pcnt-1];
		}
		if (param[pcnt++] != null) // 12
		{
			startPos = (int[])param[pcnt-1];
		}
		if (param[pcnt++] != null) // 13
		{
			endPos = (int[])param[pcnt-1];
		}
		if (param[pcnt++] != null) // 14
		{
			colorLabels = !colorLabels;
		}
		if (param[pcnt++] != null) // 15
		{
			display = !display;
		}
		if (param[pcnt++] != null) // 16
		{
			print = !print;
		}
		if (param[pcnt++] != null) // 17
		{
			verbose = !verbose;
		}
		if (param[pcnt++] != null) // 18
		{
			volumeDirectly = !volumeDirectly;
		}

		// Rebuilds the command line for the verbose report only.
		String call = "java xjava.morph.xDiscPartLabeln";
		for (int i=0; i<argv.length; i++)
		{
			call = call+" "+argv[i];
		}

		if (verbose)
		{
			System.out.println("Call: "+call);
		}
		// Lists the image files at inPath that pass xImageFileFilter. The 2D branch processes each
		// of them; the volumetric branch ignores this list and reads one volume from inPath.
		String[] files = xList.listFiles(inPath, new xImageFileFilter(), false);

		long timeCount = System.currentTimeMillis();

		if (verbose)
		{
			System.out.println("Start at "+Calendar.getInstance().getTime());
		}
		// 2D branch: each listed image is read, masked, labelled and written on its own.
		if (!volumetric)
		{
			for (int i=0; i<files.length; i++)
			{
				files[i] = files[i].replace('\\', '/');

				if (verbose)
				{
					System.out.println("input image: "+files[i]);
				}
				// dir keeps the input folder including its trailing '/', and inFile keeps the bare
				// file name. A name without '/' leaves dir empty.
				String dir = "";
				String outFile = null;
				String inFile = files[i];
				if (files[i].indexOf('/') >= 0)
				{
					dir = files[i].substring(0, files[i].lastIndexOf('/')+1);
					inFile = files[i].substring(files[i].lastIndexOf('/')+1);
				}
				// A relative output with no -o writes beside the input under the preamble alone.
				// For example, "data/a.tif" with preamble "x" gives "data//xa.tif", which the loop
				// below reduces to "data/xa.tif".
				if (outPath == null && useRelativePath)
				{
					outPath = "";
				}
				if (outPath != null)
				{
					xFile.mkdir(outPath);

					if (useRelativePath)
					{
						outFile = dir + outPath+"/"+preamble+inFile;
					}
					else
					{
						outFile = outPath+"/"+preamble+inFile;
					}
					// Removes one character of each "//" in turn until none is left. This cleans
					// up the joins where dir or outPath already ends in '/': outPath "res/" first
					// gives "res//xa.tif" and then "res/xa.tif".
					while (0 <= outFile.indexOf("//"))
					{
						outFile = outFile.substring(0, outFile.indexOf("//")) + outFile.substring(outFile.indexOf("//")+1);
					}
					if (verbose)
					{
						System.out.println("output image: "+outFile);
					}
				}
				if (verbose)
				{
					System.out.println("read image "+files[i]);
				}
				// The code takes the pixels from imall[0], width and height from imall[1], and bit
				// depth and band count from imall[2].
				int[][] imall = xImageVolIO.readIma(files[i]);
				int[] image = imall[0];
				int mx = imall[1][0], my = imall[1][1];
				int numBits = imall[2][0];
				int numBands = imall[2][1];
				// Crops to the inclusive rectangle from startPos to endPos. Start (10, 20) and end
				// (19, 29) give a 10 x 10 image, copied row by row into pic; mx and my then
				// describe the crop, and later steps see only the crop.
				if (startPos != null || endPos != null)
				{
					if (startPos == null)
					{
						startPos = new int[] {0, 0, 0};
					}
					if (endPos == null)
					{
						endPos = new int[] {mx-1, my-1, 0};
					}
					int xw = endPos[0]-startPos[0]+1;
					int yw = endPos[1]-startPos[1]+1;
					int[] pic = new int[xw*yw];
					for (int p=0, y=startPos[1]; y<=endPos[1]; y++)
					{
						for (int x=startPos[0]; x<=endPos[0]; x++, p++)
						{
							pic[p] = image[x+y*mx];
						}
					}
					image = pic;
					mx = xw;
					my = yw;
				}
				if (verbose)
				{
					System.out.println("mxy: ("+mx+", "+my+")");
					System.out.println("dxy: ("+dxyz[0]+", "+dxyz[1]+")");
					System.out.println("numbits: "+numBits+", numBands: "+numBands);
				}
				if (display)
				{
					if (numBands == 1)
					{
						xDisplay.DispIma(mx, my, image, "original image", true, 2);
					}
					else
					{
						xDisplay.DispRgbIma(mx, my, image, "original image", true);
					}
				}
				if (verbose)
				{
					System.out.println("prepare 2D mask");
				}
				// Turns the image into a 0/255 image: values inside [othres, uthres] become 255
				// and all others 0. This runs before the mask is built, so the mask is exactly the
				// pixels in range.
				if (useThreshold)
				{
					for (int p=0; p<image.length; p++)
					{
						if (othres <= image[p] && image[p] <= uthres)
						{
							image[p] = 255;
						}
						else
						{
							image[p] = 0;
						}
					}
				}
				System.out.println("sigmaxy: ("+sigmaxyz[0]+", "+sigmaxyz[1]+")");
				System.out.println("kval: "+kval+", neighbrs: "+neighbrs+", deltaDst: "+deltaDst);
				// The 2D labelling knows only 4 and 8 neighbours, so 6 or less becomes 4 and
				// anything larger becomes 8. A 3D setting such as 26 thus turns into 8.
				if (neighbrs <= 6)
				{
					neighbrs = 4;
				}
				else
				{
					neighbrs = 8;
				}
				// The mask holds every pixel with a positive value. Without -t, any non-zero grey
				// value counts as foreground.
				boolean[] mask = new boolean[image.length];
				for (int p=0; p<mask.length; p++)
				{
					if (0 < image[p])
					{
						mask[p] = true;
					}
				}
				int cnt = 0;
				for (int p=0; p<mask.length; p++)
				{
					if (mask[p])
					{
						cnt++;
					}
				}
				System.out.println("# pixels: "+cnt);

				if (verbose)
				{
					System.out.println("label 2D mask, process...");
				}
				// Returns one label per pixel of the crop, with 0 for background and for pixels
				// the disconnection leaves unlabelled.
				int[] labs = discLabeln(mx, my, dxyz[0], dxyz[1], mask, kval, neighbrs, deltaDst, sigmaxyz, verbose, numProcs);

				// maxLabel, the highest label in the result, sizes the centroid tables and decides
				// between 8-bit and 16-bit output.
				int maxLabel = 0;
				for (int p=0; p<labs.length; p++)
				{
					maxLabel = labs[p] > maxLabel ? labs[p] : maxLabel;
				}
				if (print)
				{
					System.out.println("Centre of gravity of regions:");
					// Sums the coordinates and counts the pixels of each label, then divides,
					// giving centres in pixel units without the voxel size. Label 0, the
					// background, is never printed because labsav[0] stays 0. Label numbers with
					// no pixels also keep labsav at 0, so their 0/0 results are not printed
					// either.
					double[] centrex = new double[maxLabel+1];
					double[] centrey = new double[maxLabel+1];
					int[] area = new int[maxLabel+1];
					int[] labsav = new int[maxLabel+1];
					for (int p=0; p<labs.length; p++)
					{
						area[labs[p]]++;
						labsav[labs[p]] = labs[p];
						centrex[labs[p]] += p%mx;
						centrey[labs[p]] += p/mx;
					}
					for (int p=0; p<maxLabel+1; p++)
					{
						// For a label with 3 pixels at x = 4, 5 and 6, centrex becomes 15/3 = 5.
						centrex[p] /= area[p];
						centrey[p] /= area[p];
						if (labsav[p] > 0)
							{
							xFormat.printf("No.%4d: (%9.3f, %9.3f), size: %d\n",
												new xParam().put(p).put(centrex[p]).put(centrey[p]).put(area[p]));
						}
					}
				}
				int[] mm = xMinMax.minmax(labs);
				System.out.println("# labels: "+mm[1]);

				if (colorLabels)
				{
					if (verbose)
					{
						System.out.println("color labels");
					}
					// Label numbers are replaced by random colours. Background pixels that come
					// back as 0 are then set to 0xff000000, which is opaque black in the usual
					// ARGB packing.
					labs = xRandomRGB.colorizeLabels(labs, 0.1);
					for (int p=0; p<labs.length; p++)
					{
						if (labs[p] == 0)
						{
							labs[p] = 0xff000000;
						}
					}
				}
				if (display)
				{
					if (colorLabels)
					{
						xDisplay.DispRgbIma(mx, my, labs, "labeled image", true);
					}
					else
					{
						xDisplay.DispIma(mx, my, labs, "labeled image", true, 2);
					}
				}
				if (outFile != null)
				{
					if (verbose)
					{
						System.out.println("write image file to "+outFile);
					}
					if (colorLabels)
					{
						xImageVolIO.writeRgbIma(outFile, labs, mx, my);
					}
					else
					{
						// Labels up to 255 fit in 8 bits; higher labels are written with 16 bits.
						if (maxLabel < 256)
						{
							xImageVolIO.writeIma(outFile, labs, mx, my);
						}
						else
						{
							xImageVolIO.writeIma16(outFile, labs, mx, my);
						}
					}
				}
			}
		}
		else
		{
			// Volumetric branch: inPath names one volume. A '/' is appended and any double slashes
			// are reduced to single ones.
			String inPath2 = inPath+"/";
			String outFile = null;
			while (0 <= inPath2.indexOf("//"))
			{
				inPath2 = inPath2.substring(0, inPath2.indexOf("//")) + inPath2.substring(inPath2.indexOf("//")+1);
			}
			if (verbose)
			{
				System.out.println("input path: "+inPath2);
			}
			// With -r, the output folder is inPath itself or outPath below it. Without -r, only an
			// explicit -o gives an output, and when outFile stays null nothing is written.
			if (useRelativePath)
			{
				if (outPath == null)
				{
					outFile = inPath2+"/";
				}
				else
				{
					outFile = inPath2+"/"+outPath+"/";
				}
			}
			else
			{
				if (outPath != null)
				{
					outFile = outPath+"/";
				}
			}
			if (outPath != null)
			{
				xFile.mkdir(outPath);
			}
			if (outFile != null)
			{
				while (0 <= outFile.indexOf("//"))
				{
					outFile = outFile.substring(0, outFile.indexOf("//")) + outFile.substring(outFile.indexOf("//")+1);
				}
			}
			if (verbose)
			{
				System.out.println("output path: "+outFile);
			}
			// Mode 1 holds the whole volume in one int array indexed x + y*mx + z*mx*my.
			if (volumeDirectly)
			{
				if (verbose)
				{
					System.out.println("mode 1, read volume "+inPath2);
				}
				// The code takes the voxel array from volres[0], whose element type depends on the
				// file, the dimensions from volres[1], and bit depth and band count from
				// volres[2].
				Object[] volres = xImageVolIO.readVolX(inPath2);

				Object vol = volres[0];
				int mx = ((int[])volres[1])[0];
				int my = ((int[])volres[1])[1];
				int mz = ((int[])volres[1])[2];
				int numBits = ((int[])volres[2])[0];
				int numBands = ((int[])volres[2])[1];

				int[] volume = null;

				// Mode 1 keeps the whole volume in one int array. byte values are read unsigned and
				// float values are truncated.
				if (vol instanceof int[])
				{
					volume = (int[])vol;
				}
				else
				{
					// The int volume is sized from the reported dimensions, and the conversion
					// loops read that many values from the source array.
					volume = new int[mx*my*mz];
					if (vol instanceof byte[])
					{
						for (int i=0; i<volume.length; i++)
						{
							volume[i] = ((byte[])vol)[i] & 0xff;
						}
					}
					else if (vol instanceof short[])
					{
						for (int i=0; i<volume.length; i++)
						{
							// short values keep their sign, so stored values above 32767 turn
							// negative and fail the mask test against 127 below.
							volume[i] = ((short[])vol)[i];
						}
					}
					else if (vol instanceof float[])
					{
						for (int i=0; i<volume.length; i++)
						{
							volume[i] = (int)((float[])vol)[i];
						}
					}
				}
				// Same inclusive crop as in 2D, extended to z. Missing corners default to the
				// origin or to the last voxel.
				if (startPos != null || endPos != null)
				{
					if (startPos == null)
					{
						startPos = new int[] {0, 0, 0};
					}
					if (endPos == null)
					{
						endPos = new int[] {mx-1, my-1, mz-1};
					}
					int xw = endPos[0]-startPos[0]+1;
					int yw = endPos[1]-startPos[1]+1;
					int zw = endPos[2]-startPos[2]+1;
					int[] vol2 = new int[xw*yw*zw];
					// Copies in z, y, x order, the same order as the flat layout, so p runs
					// through vol2 consecutively.
					for (int p=0, z=startPos[2]; z<=endPos[2]; z++)
					{
						for (int y=startPos[1]; y<=endPos[1]; y++)
						{
							for (int x=startPos[0]; x<=endPos[0]; x++, p++)
							{
								vol2[p] = volume[x+y*mx+z*mx*my];
							}
						}
					}
					volume = vol2;
					mx = xw;
					my = yw;
					mz = zw;
				}
				if (verbose)
				{
					System.out.println("mxyz: ("+mx+", "+my+", "+mz+")");
					System.out.println("dxyz: ("+dxyz[0]+", "+dxyz[1]+", "+dxyz[2]+")");
					System.out.println("numbits: "+numBits+", numBands: "+numBands);
				}
				if (display)
				{
					if (numBands == 1)
					{
						xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, volume, "original volume", true, 2);
					}
					else
					{
						xDisplay.DispRgbVol(mx, my, mz, 1024, 1024, 2, volume, "original volume", true);
					}
				}
				if (verbose)
				{
					System.out.println("prepare 3D mask");
				}
				if (useThreshold)
				{
					for (int p=0; p<volume.length; p++)
					{
						if (othres <= volume[p] && volume[p] <= uthres)
						{
							volume[p] = 255;
						}
						else
						{
							volume[p] = 0;
						}
					}
				}
				System.out.println("sigmaxyz: ("+sigmaxyz[0]+", "+sigmaxyz[1]+", "+sigmaxyz[2]+")");
				System.out.println("kval: "+kval+", neighbrs: "+neighbrs+", deltaDst: "+deltaDst);
				// Maps the 2D settings 4 and 8 to face (6) and full (26) connectivity. Other
				// values such as 18 are passed on unchanged.
				if (neighbrs == 4)
				{
					neighbrs = 6;
				}
				else if (neighbrs == 8)
				{
					neighbrs = 26;
				}
				// Voxels above 127 form the mask. Without -t this splits an 8-bit volume at mid
				// grey; with -t, exactly the in-range voxels (set to 255) are kept.
				boolean[] mask = new boolean[volume.length];
				for (int p=0; p<volume.length; p++)
				{
					if (127 < volume[p])
					{
						mask[p] = true;
					}
				}
				long cnt = 0;
				for (int p=0; p<mask.length; p++)
				{
					if (mask[p])
					{
						cnt++;
					}
				}
				System.out.println("# voxels: "+cnt);

				if (verbose)
				{
					System.out.println("label 3D mask [], process...");
				}
				// Returns one label per voxel in the same flat layout as the mask.
				int[] labs = discLabeln(mx, my, mz, dxyz[0], dxyz[1], dxyz[2],  mask, kval, neighbrs, deltaDst, sigmaxyz, verbose, numProcs);

				int maxLabel = 0;
				for (int p=0; p<labs.length; p++)
				{
					maxLabel = labs[p] > maxLabel ? labs[p] : maxLabel;
				}
				// Centres in voxel units, as in 2D. The flat index p gives x = p%mx, y = p/mx%my
				// and z = p/(mx*my).
				if (print)
				{
					System.out.println("Centre of gravity of regions:");
					double[] centrex = new double[maxLabel+1];
					double[] centrey = new double[maxLabel+1];
					double[] centrez = new double[maxLabel+1];
					int[] area = new int[maxLabel+1];
					int[] labsav = new int[maxLabel+1];
					for (int p=0; p<labs.length; p++)
					{
						area[labs[p]]++;
						labsav[labs[p]] = labs[p];
						centrex[labs[p]] += p%mx;
						centrey[labs[p]] += p/mx%my;
						centrez[labs[p]] += p/(mx*my);
					}
					for (int p=0; p<maxLabel+1; p++)
					{
						centrex[p] /= area[p];
						centrey[p] /= area[p];
						centrez[p] /= area[p];
						if (labsav[p] > 0)
							{
							xFormat.printf("No.%4d: (%9.3f, %9.3f, %9.3f), size: %d\n",
												new xParam().put(p).put(centrex[p]).put(centrey[p]).put(centrez[p]).put(area[p]));
						}
					}
				}

				int[] mm = xMinMax.minmax(labs);
				System.out.println("# labels: "+mm[1]);

				if (colorLabels)
				{
					if (verbose)
					{
						System.out.println("color labels");
					}
					// Same colouring as in 2D; background voxels that come back as 0 become opaque
					// black.
					labs = xRandomRGB.colorizeLabels(labs, 0.1);
					for (int p=0; p<labs.length; p++)
					{
						if (labs[p] == 0)
						{
							labs[p] = 0xff000000;
						}
					}
				}
				if (display)
				{
					if (colorLabels)
					{
						xDisplay.DispRgbVol(mx, my, mz, 1024, 1024, 2, labs, "labeled volume", true);
					}
					else
					{
						xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, labs, "labeled volume", true, 2);
					}
				}
				if (outFile != null)
				{
					if (verbose)
					{
						System.out.println("write image volume to "+outFile);
					}
					if (colorLabels)
					{
						xImageVolIO.writeVolRGB(outFile, preamble, labs, new int[] {mx, my, mz}, null);
					}
					else
					{
						xImageVolIO.writeVol(outFile, preamble, false, maxLabel > 256, labs, new int[] {mx, my, mz}, null);
					}
				}
			}
			else
			{
				if (verbose)
				{
					System.out.println("mode 2, read volume "+inPath2);
				}
				// Mode 2 reads the volume as one array per slice through nreadVolX.
				Object[] volres = xImageVolIO.nreadVolX(inPath2);

				Object vol = volres[0];
				int mx = ((int[])volres[1])[0];
				int my = ((int[])volres[1])[1];
				int mz = ((int[])volres[1])[2];
				int numBits = ((int[])volres[2])[0];
				int numBands = ((int[])volres[2])[1];

				int[][] volume = null;

				if (vol instanceof int[][])
				{
					volume = (int[][])vol;
				}
				else
				{
					// Slices of another element type are copied into a new int[mz][mx*my]: bytes
					// unsigned, shorts with their sign, floats truncated.
					volume = new int[mz][mx*my];
					if (vol instanceof byte[][])
					{
						for (int z=0; z<volume.length; z++)
						{
							for (int i=0; i<volume[z].length; i++)
							{
								volume[z][i] = ((byte[][])vol)[z][i] & 0xff;
							}
						}
					}
					else if (vol instanceof short[][])
					{
						for (int z=0; z<volume.length; z++)
						{
							for (int i=0; i<volume[z].length; i++)
							{
								volume[z][i] = ((short[][])vol)[z][i];
							}
						}
					}
					else if (vol instanceof float[][])
					{
						for (int z=0; z<volume.length; z++)
						{
							for (int i=0; i<volume[z].length; i++)
							{
								volume[z][i] = (int)((float[][])vol)[z][i];
							}
						}
					}
				}
				// Each kept slice is cropped on its own. z selects the source slice, vol2 is
				// indexed from 0 by z-startPos[2], and p restarts at 0 for every slice.
				if (startPos != null || endPos != null)
				{
					if (startPos == null)
					{
						startPos = new int[] {0, 0, 0};
					}
					if (endPos == null)
					{
						endPos = new int[] {mx-1, my-1, mz-1};
					}
					int xw = endPos[0]-startPos[0]+1;
					int yw = endPos[1]-startPos[1]+1;
					int zw = endPos[2]-startPos[2]+1;
					int[][] vol2 = new int[zw][xw*yw];
					for (int z=startPos[2]; z<=endPos[2]; z++)
					{
						for (int p=0, y=startPos[1]; y<=endPos[1]; y++)
						{
							for (int x=startPos[0]; x<=endPos[0]; x++, p++)
							{
								vol2[z-startPos[2]][p] = volume[z][x+y*mx];
							}
						}
					}
					volume = vol2;
					mx = xw;
					my = yw;
					mz = zw;
				}
				if (verbose)
				{
					System.out.println("mxyz: ("+mx+", "+my+", "+mz+")");
					System.out.println("dxyz: ("+dxyz[0]+", "+dxyz[1]+", "+dxyz[2]+")");
					System.out.println("numbits: "+numBits+", numBands: "+numBands);
				}
				if (display)
				{
					if (numBands == 1)
					{
						xDisplay.DispVol(mx, my, 1024, 1024, 2, volume, "original volume", true, 2);
					}
					else
					{
						xDisplay.DispRgbVol(mx, my, 1024, 1024, 2, volume, "original volume", true);
					}
				}
				if (verbose)
				{
					System.out.println("prepare 3D mask");
				}
				if (useThreshold)
				{
					for (int z=0; z<volume.length; z++)
					{
						for (int p=0; p<volume[z].length; p++)
						{
							if (othres <= volume[z][p] && volume[z][p] <= uthres)
							{
								volume[z][p] = 255;
							}
							else
							{
								volume[z][p] = 0;
							}
						}
					}
				}
				System.out.println("sigmaxyz: ("+sigmaxyz[0]+", "+sigmaxyz[1]+", "+sigmaxyz[2]+")");
				System.out.println("kval: "+kval+", neighbrs: "+neighbrs+", deltaDst: "+deltaDst);
				// Same mapping of 4 and 8 to 6 and 26 as in mode 1.
				if (neighbrs == 4)
				{
					neighbrs = 6;
				}
				else if (neighbrs == 8)
				{
					neighbrs = 26;
				}
				// mask copies the slice layout of volume. Its slice length comes from slice 0, so
				// all slices are expected to have the same length.
				boolean[][] mask = new boolean[volume.length][volume[0].length];
				for (int z=0; z<volume.length; z++)
				{
					for (int p=0; p<volume[z].length; p++)
					{
						if (127 < volume[z][p])
						{
							mask[z][p] = true;
						}
					}
				}
				long cnt = 0;
				for (int z=0; z<mask.length; z++)
				{
					for (int p=0; p<mask[z].length; p++)
					{
						if (mask[z][p])
						{
							cnt++;
						}
					}
				}
				System.out.println("# voxels: "+cnt);

				if (verbose)
				{
					System.out.println("label 3D mask [][], process...");
				}
				// Returns labels in the same per-slice layout as the mask.
				int[][] labs = discLabeln(mx, my, mz, dxyz[0], dxyz[1], dxyz[2],  mask, kval, neighbrs, deltaDst, sigmaxyz, verbose, numProcs);

				int maxLabel = 0;
				for (int z=0; z<labs.length; z++)
				{
					for (int p=0; p<labs[z].length; p++)
					{
						maxLabel = labs[z][p] > maxLabel ? labs[z][p] : maxLabel;
					}
				}
				if (print)
				{
					System.out.println("Centre of gravity of regions:");
					double[] centrex = new double[maxLabel+1];
					double[] centrey = new double[maxLabel+1];
					double[] centrez = new double[maxLabel+1];
					int[] area = new int[maxLabel+1];
					int[] labsav = new int[maxLabel+1];
					// Within a slice p/mx is already the row, so no modulo by my is needed; z
					// comes from the slice index.
					for (int z=0; z<labs.length; z++)
					{
						for (int p=0; p<labs[z].length; p++)
						{
							area[labs[z][p]]++;
							labsav[labs[z][p]] = labs[z][p];
							centrex[labs[z][p]] += p%mx;
							centrey[labs[z][p]] += p/mx;
							centrez[labs[z][p]] += z;
						}
					}
					for (int z=0; z<maxLabel+1; z++)
					{
						centrex[z] /= area[z];
						centrey[z] /= area[z];
						centrez[z] /= area[z];
						if (labsav[z] > 0)
							{
							xFormat.printf("No.%4d: (%9.3f, %9.3f, %9.3f), size: %d\n",
												new xParam().put(z).put(centrex[z]).put(centrey[z]).put(centrez[z]).put(area[z]));
						}
					}
				}

				int[] mm = xMinMax.minmax(labs);
				System.out.println("# labels: "+mm[1]);

				if (colorLabels)
				{
					if (verbose)
					{
						System.out.println("color labels");
					}
					labs = xRandomRGB.colorizeLabels(labs, 0.1);
					for (int z=0; z<labs.length; z++)
					{
						for (int p=0; p<labs[z].length; p++)
						{
							if (labs[z][p] == 0)
							{
								labs[z][p] = 0xff000000;
							}
						}
					}
				}
				if (display)
				{
					if (colorLabels)
					{
						xDisplay.DispRgbVol(mx, my, 1024, 1024, 2, labs, "labeled volume", true);
					}
					else
					{
						xDisplay.DispVol(mx, my, 1024, 1024, 2, labs, "labeled volume", true, 2);
					}
				}
				if (outFile != null)
				{
					if (verbose)
					{
						System.out.println("write image volume to "+outFile);
					}
					if (colorLabels)
					{
						xImageVolIO.writeVolRGB(outFile, preamble, labs, new int[] {mx, my, mz}, null);
					}
					else
					{
						xImageVolIO.writeVol(outFile, preamble, false, maxLabel > 256, labs, new int[] {mx, my, mz}, null);
					}
				}
			}
		}
		// The elapsed time covers everything from the file listing to the last write.
		if (verbose)
		{
			System.out.println("Finished at "+Calendar.getInstance().getTime());

			timeCount = System.currentTimeMillis() - timeCount;
			System.out.println("total processing time: "+xTimer.calcDHMS(timeCount));
		}
	}


	/**
	 * Runs the 2D disconnection with a single process for the distance transform.
	 */
	public static int[] discLabeln(int mx, int my, double dx, double dy, boolean[] mask, double kval, int neighbrs, double deltaDst, double[] sigmaxy, boolean verbose)
	{
		return discLabeln(mx, my, dx, dy, mask, kval, neighbrs, deltaDst, sigmaxy, verbose, 1);
	}


	/**
	 * Disconnects and labels a 2D mask of mx*my pixels stored row by row, and returns one label
	 * per pixel with 0 as background. Starting at kval times the largest smoothed distance, each
	 * step lowers the level by deltaDst. Labels grow into the newly admitted pixels, components
	 * still unlabelled get new labels, and labels whose distance is small against the level are
	 * merged. With kval 0 the start level is Double.MIN_VALUE, the loop does not run, and the
	 * result is the labelling of all pixels with positive smoothed distance.
	 */
	public static int[] discLabeln(int mx, int my, double dx, double dy, boolean[] mask, double kval, int neighbrs, double deltaDst, double[] sigmaxy, boolean verbose, int numProcs)
	{
		if (verbose) ps.println("generate distance map");
		// unfiltered distance map; used to choose the neighbour when growing labels
		double[] dist = xEucDistTransDxyz.calcDist(mx, my, 1, dx, dy, 1.0, mask, numProcs);
		// dst starts out as the same array as dist. Only the Gaussian branch replaces dst with the
		// filter's result; dist itself is not reassigned.
		double[] dst = dist;

		if (sigmaxy != null)
		{
			if (verbose) ps.println("Gaussian filtering");
			// Sigmas are given in physical units and divided by the pixel size. The kernel width
			// is ceil(2*sigma+1): sigma 1.0 with dx 0.5 gives 2 pixels and a width of 5.
			double sigmax = sigmaxy[0]/dx;
			double sigmay = sigmaxy[1]/dy;
			dst = xGauss.gauss2D(dist, mx, my, sigmax, sigmay, (int)Math.ceil(2.0*sigmax+1), (int)Math.ceil(2.0*sigmay+1));
			// Smoothing spreads distance values into the background. Resetting the pixels outside
			// the mask to 0 keeps them below every positive level.
			for (int p=0; p<mask.length; p++)
			{
				if (mask[p] == false)
				{
					dst[p] = 0;
				}
			}
		}
		if (verbose) ps.println("calculate minimum distance to start with");
		// Double.MIN_VALUE keeps the level above 0 when kval*max is 0, so background pixels at
		// distance 0 fail the dst >= threshold test. For any larger product it is lost in
		// rounding. kval 0.8 with a largest distance of 10 gives a start level of 8.
		double startLevel = kval*xMinMax.minmax(dst)[1]+Double.MIN_VALUE;

		if (verbose) ps.println("label distance map according to minimal distance");
		// labs holds the cores found at the start level and is updated in place through all steps;
		// at the end of each step it is replaced by the result of nlabeln.
		int[] labs = labeln(mx, my, dx, dy, dst, startLevel, neighbrs);
		int[][] olabs = labelnBuf(labs);

		if (verbose) ps.println("determine maximal distance per label");
		// labsDst keeps, for each labelled pixel, the largest smoothed distance of the region the
		// pixel came from. The merge test compares it with the level.
		double[] labsDst = new double[dst.length];
		for (int i=0; i<olabs.length; i++)
		{
			double dstMax = 0;
			for (int j=0; j<olabs[i].length; j++)
			{
				if (dst[olabs[i][j]] > dstMax)
				{
					dstMax = dst[olabs[i][j]];
				}
			}
			for (int j=0; j<olabs[i].length; j++)
			{
				labsDst[olabs[i][j]] = dstMax;
			}
		}
		if (verbose) ps.println("step from "+startLevel+"...");
		int level=0;
		// A start of 8 with deltaDst 0.7 gives the levels 7.3, 6.6, ..., 1.0 and a last pass near
		// 0.3, eleven passes in all. The test runs before each decrement, so the last level lies
		// at or below deltaDst.
		for (double dstLevel=startLevel; dstLevel>deltaDst; level++)
		{
			if (verbose) ps.println("step "+(level)+": decrease distance and label again");
			dstLevel -= deltaDst;
			// olabs lists the pixel indices of each component above the new level. The threshold
			// only fell and dst did not change, so each such component contains the regions of the
			// earlier level plus the newly admitted pixels.
			olabs = labelnBuf(labeln(mx, my, dx, dy, dst, dstLevel, neighbrs));

			if (verbose) ps.println("        iterate through pixels looking for connected regions; assign labels");
			// lbits needs one flag per possible label. With 8 neighbours, separate regions need a
			// gap pixel along each axis, so at most ceil(mx/2)*ceil(my/2) fit; a 5 x 4 image holds
			// 3*2 = 6. With 4 neighbours a checkerboard allows ceil(mx*my/2).
			int mxl;
			if (neighbrs > 4)
			{
				mxl = (int)(Math.ceil(mx/2.0)*Math.ceil(my/2.0));
			}
			else
			{
				mxl = (int)Math.ceil(((double)mx*my)/2.0);
			}
			boolean[] lbits = new boolean[mxl];
			int change=1, cnt=0, mxm1=mx-1, mym1=my-1;
			// Grows labels into the unlabelled pixels of the new components. Assignments take
			// effect at once, so one pass can carry a label several pixels along the scan. Passes
			// repeat until one assigns nothing, and cnt adds up all assignments for the report.
			while (change > 0)
			{
				change = 0;
				for (int i=0; i<olabs.length; i++)
				{
					for (int j=0; j<olabs[i].length; j++)
					{
						int p = olabs[i][j];
						if (labs[p] == 0)
						{
							int x = olabs[i][j]%mx;
							int y = olabs[i][j]/mx;

							int cnt2 = 0;
							int[] labsn = new int[8];

							// labsn collects the indices of labelled neighbours. The x and y tests
							// stop offsets from wrapping to the opposite edge: p+1 at x = mx-1
							// would be the first pixel of the next row.
							if (x < mxm1)
							{
								if (labs[p+1] > 0)
								{
									labsn[cnt2++] = p+1;
								}
							}
							if (x > 0)
							{
								if (labs[p-1] > 0)
								{
									labsn[cnt2++] = p-1;
								}
							}
							if (y < mym1)
							{
								if (labs[p+mx] > 0)
								{
									labsn[cnt2++] = p+mx;
								}
							}
							if (y > 0)
							{
								if (labs[p-mx] > 0)
								{
									labsn[cnt2++] = p-mx;
								}
							}
							if (neighbrs > 4)
							{
								if (x < mxm1 && y < mym1)
								{
									if (labs[p+mx+1] > 0)
									{
										labsn[cnt2++] = p+mx+1;
									}
								}
								if (x < mxm1 && y > 0)
								{
									if (labs[p-mx+1] > 0)
									{
										labsn[cnt2++] = p-mx+1;
									}
								}
								if (x > 0 && y < mym1)
								{
									if (labs[p+mx-1] > 0)
									{
										labsn[cnt2++] = p+mx-1;
									}
								}
								if (x > 0 && y > 0)
								{
									if (labs[p-mx-1] > 0)
									{
										labsn[cnt2++] = p-mx-1;
									}
								}
							}
							// The pixel takes the label of the neighbour with the largest
							// unfiltered distance, the one deepest inside its region. On ties the
							// first one wins, in the order +x, -x, +y, -y, then the diagonals.
							// With the +x neighbour at 3.0 and the -y neighbour at 4.2, the pixel
							// joins the -y neighbour's label.
							if (cnt2 >= 1)
							{
								change++;

								int lab=labsn[0];
								double dstMax=dist[lab];
								for (int k=1; k<cnt2; k++)
								{
									if (dist[labsn[k]] > dstMax)
									{
										lab = labsn[k];
										dstMax = dist[lab];
									}
								}
								labs[p] = labs[lab];
								// The pixel also inherits the neighbour's labsDst, so the merge
								// test below sees the distance of the region the label came from.
								labsDst[p] = labsDst[lab];

								// lbits marks the labels handed out in this step, which the
								// seeding below skips when it picks new numbers.
								lbits[labs[p]] = true;
							}
						}
					}
				}
				cnt += change;
			}

			// idx moves to the first label from 1 upward that lbits does not mark. Before each
			// component it is moved on again if the previous component used it, so each component
			// seeded here receives its own number.
			int idx=1;
			while (lbits[idx])
			{
				idx++;
			}
			for (int i=0; i<olabs.length; i++)
			{
				if (lbits[idx])
				{
					while (lbits[idx])
					{
						idx++;
					}
				}
				double dstMax=0;
				for (int j=0; j<olabs[i].length; j++)
				{
					int p = olabs[i][j];
					// Pixels still at 0 lie in components that no grown label reached, so every
					// such pixel of the component gets the label idx.
					if (labs[p] == 0)
					{
						labs[p] = idx;
						lbits[idx] = true;

						// The component's largest smoothed distance is computed once, at its first
						// unlabelled pixel, and given to all its new pixels; a dstMax of 0 means
						// it has not been computed yet.
						if (dstMax == 0)
						{
							for (int l=0; l<olabs[i].length; l++)
							{
								if (dstMax < dst[olabs[i][l]])
								{
									dstMax = dst[olabs[i][l]];
								}
							}
						}
						labsDst[p] = dstMax;
					}
				}
			}
			// merge regions whose maximal distance is too small into the neighbouring label with the largest distance
			int[][] mlabs = labelnBuf(labs);
			// mlabs groups pixels by their current label, and the test reads labsDst at each
			// label's first pixel in raster order. With kval 0.8, a region distance of 5 and level
			// 4.5, 4.0 < 4.5 makes the region a merge candidate; a region distance of 6 gives 4.8
			// and keeps it.
			for (int i=0; i<mlabs.length; i++)
			{
				if (kval*labsDst[mlabs[i][0]] < dstLevel)
				{
					int cnt2 = 0;
					// lbuf2 holds one pixel for each distinct neighbouring label. There are at
					// most 8 neighbours per pixel and at most mlabs.length labels in all, so the
					// smaller of the two bounds is enough.
					int[] lbuf2 = new int[Math.min(8*mlabs[i].length, mlabs.length)];
					for (int j=0; j<mlabs[i].length; j++)
					{
						int p = mlabs[i][j];
						int x = p%mx;
						int y = p/mx;

						int cnt3 = 0;
						int[] labsn = new int[8];
						if (x < mxm1)
						{
							if ((labs[p+1] > 0) && (labs[p+1] != labs[p]))
							{
								labsn[cnt3++] = p+1;
							}
						}
						if (x > 0)
						{
							if ((labs[p-1] > 0) && (labs[p-1] != labs[p]))
							{
								labsn[cnt3++] = p-1;
							}
						}
						if (y < mym1)
						{
							if ((labs[p+mx] > 0) && (labs[p+mx] != labs[p]))
							{
								labsn[cnt3++] = p+mx;
							}
						}
						if (y > 0)
						{
							if ((labs[p-mx] > 0) && (labs[p-mx] != labs[p]))
							{
								labsn[cnt3++] = p-mx;
							}
						}
						if (neighbrs > 4)
						{
							if (x < mxm1 && y < mym1)
							{
								if ((labs[p+mx+1] > 0) && (labs[p+mx+1] != labs[p]))
								{
									labsn[cnt3++] = p+mx+1;
								}
							}
							if (x < mxm1 && y > 0)
							{
								if ((labs[p-mx+1] > 0) && (labs[p-mx+1] != labs[p]))
								{
									labsn[cnt3++] = p-mx+1;
								}
							}
							if (x > 0 && y < mym1)
							{
								if ((labs[p+mx-1] > 0) && (labs[p+mx-1] != labs[p]))
								{
									labsn[cnt3++] = p+mx-1;
								}
							}
							if (x > 0 && y > 0)
							{
								if ((labs[p-mx-1] > 0) && (labs[p-mx-1] != labs[p]))
								{
									labsn[cnt3++] = p-mx-1;
								}
							}
						}
						// A neighbour is added only if its label differs from the label of every
						// pixel already in lbuf2, so each neighbouring label appears once.
						boolean add = true;
						for (int k=0; k<cnt3; k++)
						{
							add = true;
							for (int l=0; add && l<cnt2; l++)
							{
								if (labs[labsn[k]] == labs[lbuf2[l]])
								{
									add = false;
								}
							}
							if (add)
							{
								lbuf2[cnt2++] = labsn[k];
							}
						}
					}
					// A region is merged only when it touches at least two other labels. It then
					// takes the label of the neighbour region with the largest labsDst, the first
					// found on ties. A region touching a single other label, or none, keeps its
					// own label.
					if (cnt2 > 1)
					{
						int lab = lbuf2[0];
						double dstMax = labsDst[lab];
						for (int j=1; j<cnt2; j++)
						{
							if (labsDst[lbuf2[j]] > dstMax)
							{
								lab = lbuf2[j];
								dstMax = labsDst[lab];
							}
						}
						for (int j=0; j<mlabs[i].length; j++)
						{
							labs[mlabs[i][j]] = labs[lab];
						}
					}
				}
			}
			// The label image is passed through xnLabeln.nlabeln with the same connectivity, and
			// its result becomes labs for the next level.
			labs = xnLabeln.nlabeln(mx, my, labs, 0, neighbrs, 1);

			if (verbose) ps.println("        "+cnt+" pixels changed");
		}
		if (verbose) ps.println("finished disconnecting regions 2D, return");
		return labs;
	}


	/**
	 * Runs the flat 3D disconnection with a single process for the distance transform.
	 */
	public static int[] discLabeln(int mx, int my, int mz, double dx, double dy, double dz, boolean[] mask, double kval, int neighbrs, double deltaDst, double[] sigmaxyz, boolean verbose)
	{
		return discLabeln(mx, my, mz, dx, dy, dz, mask, kval, neighbrs, deltaDst, sigmaxyz, verbose, 1);
	}


	/**
	 * Same procedure as the 2D variant for an mx*my*mz volume in one array, indexed x + y*mx +
	 * z*mx*my, with 6, 18 or 26 neighbours. In growth and merging, neighbrs > 6 adds the 12 edge
	 * neighbours and neighbrs > 18 the 8 corner neighbours.
	 */
	public static int[] discLabeln(int mx, int my, int mz, double dx, double dy, double dz, boolean[] mask, double kval, int neighbrs, double deltaDst, double[] sigmaxyz, boolean verbose, int numProcs)
	{
		if (verbose) ps.println("generate distance map");
		// unfiltered distance map; used to choose the neighbour when growing labels
		double[] dist = xEucDistTransDxyz.calcDist(mx, my, mz, dx, dy, dz, mask, numProcs);
		double[] dst = dist;

		if (sigmaxyz != null)
		{
			if (verbose) ps.println("Gaussian filtering");
			double sigmax = sigmaxyz[0]/dx;
			double sigmay = sigmaxyz[1]/dy;
			// The z sigma is scaled by dz like the others. The kernel width ceil(2*sigma+1) is
			// taken per axis, so anisotropic voxels get different widths.
			double sigmaz = sigmaxyz[2]/dz;
			dst = xGauss.gauss3D(dist, mx, my, mz, sigmax, sigmay, sigmaz, (int)Math.ceil(2.0*sigmax+1), (int)Math.ceil(2.0*sigmay+1), (int)Math.ceil(2.0*sigmaz+1));
			for (int p=0; p<mask.length; p++)
			{
				if (mask[p] == false)
				{
					dst[p] = 0;
				}
			}
		}
		if (verbose) ps.println("calculate minimum distance to start with");
		// Same start level as in 2D; Double.MIN_VALUE keeps the level above zero when kval is 0.
		double startLevel = kval*xMinMax.minmax(dst)[1]+Double.MIN_VALUE;

		if (verbose) ps.println("label distance map according to minimal distance");
		int[] labs = labeln(mx, my, mz, dx, dy, dz, dst, startLevel, neighbrs);
		int[][] olabs = labelnBuf(labs);

		if (verbose) ps.println("determine maximal distance per label");
		double[] labsDst = new double[dst.length];
		for (int i=0; i<olabs.length; i++)
		{
			double dstMax = 0;
			for (int j=0; j<olabs[i].length; j++)
			{
				if (dst[olabs[i][j]] > dstMax)
				{
					dstMax = dst[olabs[i][j]];
				}
			}
			for (int j=0; j<olabs[i].length; j++)
			{
				labsDst[olabs[i][j]] = dstMax;
			}
		}
		if (verbose) ps.println("step from "+startLevel+"...");
		int level=0;
		for (double dstLevel=startLevel; dstLevel>deltaDst; level++)
		{
			if (verbose) ps.println("step "+(level)+": decrease distance and label again");
			dstLevel -= deltaDst;
			// Components above the lowered level; each contains the regions labelled at the
			// previous level.
			olabs = labelnBuf(labeln(mx, my, mz, dx, dy, dz, dst, dstLevel, neighbrs));

			if (verbose) ps.println("        iterate through pixels looking for connected regions; assign labels");
			// With more than 6 neighbours, separate regions need a gap voxel along each axis, so
			// their number is at most the product of the halved sizes, each rounded up. With 6
			// neighbours a 3D checkerboard allows half of all voxels. A 4 x 4 x 3 volume gives
			// 2*2*2 = 8 or 24.
			double mxl;
			if (neighbrs > 6)
			{
				mxl = Math.ceil(mx/2.0)*Math.ceil(my/2.0)*Math.ceil(mz/2.0);
			}
			else
			{
				mxl = Math.ceil(((double)mx*my*mz)/2.0);
			}
			boolean[] lbits = new boolean[(int)mxl];
			// mxmy is the slice size, the index step from one z to the next.
			int change=1, cnt=0, mxm1=mx-1, mym1=my-1, mzm1=mz-1, mxmy=mx*my;
			while (change > 0)
			{
				change = 0;
				for (int i=0; i<olabs.length; i++)
				{
					for (int j=0; j<olabs[i].length; j++)
					{
						int p = olabs[i][j];
						if (labs[p] == 0)
						{
							// Coordinates come from the flat index: with mx = my = 10, index 234
							// gives x 4, y 3 and z 2.
							int x = olabs[i][j]%mx;
							int y = olabs[i][j]/mx%my;
							int z = olabs[i][j]/(mxmy);

							int cnt2 = 0;
							int[] labsn = new int[26];

							if (x < mxm1)
							{
								if (labs[p+1] > 0)
								{
									labsn[cnt2++] = p+1;
								}
							}
							if (x > 0)
							{
								if (labs[p-1] > 0)
								{
									labsn[cnt2++] = p-1;
								}
							}
							if (y < mym1)
							{
								if (labs[p+mx] > 0)
								{
									labsn[cnt2++] = p+mx;
								}
							}
							if (y > 0)
							{
								if (labs[p-mx] > 0)
								{
									labsn[cnt2++] = p-mx;
								}
							}
							// The z tests stop p+mxmy and p-mxmy from leaving the volume at the
							// first and last slice.
							if (z < mzm1)
							{
								if (labs[p+mxmy] > 0)
								{
									labsn[cnt2++] = p+mxmy;
								}
							}
							if (z > 0)
							{
								if (labs[p-mxmy] > 0)
								{
									labsn[cnt2++] = p-mxmy;
								}
							}
							// Edge neighbours, where two coordinates differ, are added for more
							// than 6 neighbours; the corner neighbours below only for more than
							// 18.
							if (neighbrs > 6)
							{
								if (x < mxm1 && y < mym1)
								{
									if (labs[p+mx+1] > 0)
									{
										labsn[cnt2++] = p+mx+1;
									}
								}
								if (x < mxm1 && y > 0)
								{
									if (labs[p-mx+1] > 0)
									{
										labsn[cnt2++] = p-mx+1;
									}
								}
								if (x > 0 && y < mym1)
								{
									if (labs[p+mx-1] > 0)
									{
										labsn[cnt2++] = p+mx-1;
									}
								}
								if (x > 0 && y > 0)
								{
									if (labs[p-mx-1] > 0)
									{
										labsn[cnt2++] = p-mx-1;
									}
								}
								if (y < mym1 && z < mzm1)
								{
									if (labs[p+mx+mxmy] > 0)
									{
										labsn[cnt2++] = p+mx+mxmy;
									}
								}
								if (y < mym1 && z > 0)
								{
									if (labs[p+mx-mxmy] > 0)
									{
										labsn[cnt2++] = p+mx-mxmy;
									}
								}
								if (y > 0 && z < mzm1)
								{
									if (labs[p-mx+mxmy] > 0)
									{
										labsn[cnt2++] = p-mx+mxmy;
									}
								}
								if (y > 0 && z > 0)
								{
									if (labs[p-mx-mxmy] > 0)
									{
										labsn[cnt2++] = p-mx-mxmy;
									}
								}
								if (x < mxm1 && z < mzm1)
								{
									if (labs[p+1+mxmy] > 0)
									{
										labsn[cnt2++] = p+1+mxmy;
									}
								}
								if (x < mxm1 && z > 0)
								{
									if (labs[p+1-mxmy] > 0)
									{
										labsn[cnt2++] = p+1-mxmy;
									}
								}
								if (x > 0 && z < mzm1)
								{
									if (labs[p-1+mxmy] > 0)
									{
										labsn[cnt2++] = p-1+mxmy;
									}
								}
								if (x > 0 && z > 0)
								{
									if (labs[p-1-mxmy] > 0)
									{
										labsn[cnt2++] = p-1-mxmy;
									}
								}
							}
							if (neighbrs > 18)
							{
								if (x < mxm1 && y < mym1 && z < mzm1)
								{
									if (labs[p+1+mx+mxmy] > 0)
									{
										labsn[cnt2++] = p+1+mx+mxmy;
									}
								}
								if (x < mxm1 && y > 0 && z < mzm1)
								{
									if (labs[p+1-mx+mxmy] > 0)
									{
										labsn[cnt2++] = p+1-mx+mxmy;
									}
								}
								if (x > 0 && y < mym1 && z < mzm1)
								{
									if (labs[p-1+mx+mxmy] > 0)
									{
										labsn[cnt2++] = p-1+mx+mxmy;
									}
								}
								if (x > 0 && y > 0 && z < mzm1)
								{
									if (labs[p-1-mx+mxmy] > 0)
									{
										labsn[cnt2++] = p-1-mx+mxmy;
									}
								}
								if (x < mxm1 && y < mym1 && z > 0)
								{
									if (labs[p+1+mx-mxmy] > 0)
									{
										labsn[cnt2++] = p+1+mx-mxmy;
									}
								}
								if (x < mxm1 && y > 0 && z > 0)
								{
									if (labs[p+1-mx-mxmy] > 0)
									{
										labsn[cnt2++] = p+1-mx-mxmy;
									}
								}
								if (x > 0 && y < mym1 && z > 0)
								{
									if (labs[p-1+mx-mxmy] > 0)
									{
										labsn[cnt2++] = p-1+mx-mxmy;
									}
								}
								if (x > 0 && y > 0 && z > 0)
								{
									if (labs[p-1-mx-mxmy] > 0)
									{
										labsn[cnt2++] = p-1-mx-mxmy;
									}
								}
							}
							// Chooses the labelled neighbour with the largest unfiltered distance,
							// as in 2D; the first one found wins on ties.
							if (cnt2 >= 1)
							{
								change++;

								int lab=labsn[0];
								double dstMax=dist[lab];
								for (int k=1; k<cnt2; k++)
								{
									if (dist[labsn[k]] > dstMax)
									{
										lab = labsn[k];
										dstMax = dist[lab];
									}
								}
								labs[p] = labs[lab];
								labsDst[p] = labsDst[lab];

								lbits[labs[p]] = true;
							}
						}
					}
				}
				cnt += change;
			}

			// New labels for unreached components are chosen by the same lbits search as in 2D.
			int idx=1;
			while (lbits[idx])
			{
				idx++;
			}
			for (int i=0; i<olabs.length; i++)
			{
				if (lbits[idx])
				{
					while (lbits[idx])
					{
						idx++;
					}
				}
				double dstMax=0;
				for (int j=0; j<olabs[i].length; j++)
				{
					int p = olabs[i][j];
					// Unreached components take idx, and their labsDst is their largest smoothed
					// distance, computed once.
					if (labs[p] == 0)
					{
						labs[p] = idx;
						lbits[idx] = true;

						if (dstMax == 0)
						{
							for (int l=0; l<olabs[i].length; l++)
							{
								if (dstMax < dst[olabs[i][l]])
								{
									dstMax = dst[olabs[i][l]];
								}
							}
						}
						labsDst[p] = dstMax;
					}
				}
			}
			// merge regions whose maximal distance is too small into the neighbouring label with the largest distance
			int[][] mlabs = labelnBuf(labs);
			for (int i=0; i<mlabs.length; i++)
			{
				// A region is a merge candidate when kval times its distance is below the current
				// level.
				if (kval*labsDst[mlabs[i][0]] < dstLevel)
				{
					int cnt2 = 0;
					// With up to 26 neighbours per voxel, the list holds at most min(26 * region
					// size, number of labels) entries.
					int[] lbuf2 = new int[Math.min(26*mlabs[i].length, mlabs.length)];
					for (int j=0; j<mlabs[i].length; j++)
					{
						int p = mlabs[i][j];
						int x = p%mx;
						int y = p/mx%my;
						int z = p/mxmy;

						int cnt3 = 0;
						int[] labsn = new int[26];
						if (x < mxm1)
						{
							if ((labs[p+1] > 0) && (labs[p+1] != labs[p]))
							{
								labsn[cnt3++] = p+1;
							}
						}
						if (x > 0)
						{
							if ((labs[p-1] > 0) && (labs[p-1] != labs[p]))
							{
								labsn[cnt3++] = p-1;
							}
						}
						if (y < mym1)
						{
							if ((labs[p+mx] > 0) && (labs[p+mx] != labs[p]))
							{
								labsn[cnt3++] = p+mx;
							}
						}
						if (y > 0)
						{
							if ((labs[p-mx] > 0) && (labs[p-mx] != labs[p]))
							{
								labsn[cnt3++] = p-mx;
							}
						}
						if (z < mzm1)
						{
							if ((labs[p+mxmy] > 0) && (labs[p+mxmy] != labs[p]))
							{
								labsn[cnt3++] = p+mxmy;
							}
						}
						if (z > 0)
						{
							if ((labs[p-mxmy] > 0) && (labs[p-mxmy] != labs[p]))
							{
								labsn[cnt3++] = p-mxmy;
							}
						}
						if (neighbrs > 6)
						{
							if (x < mxm1 && y < mym1)
							{
								if ((labs[p+mx+1] > 0) && (labs[p+mx+1] != labs[p]))
								{
									labsn[cnt3++] = p+mx+1;
								}
							}
							if (x < mxm1 && y > 0)
							{
								if ((labs[p-mx+1] > 0) && (labs[p-mx+1] != labs[p]))
								{
									labsn[cnt3++] = p-mx+1;
								}
							}
							if (x > 0 && y < mym1)
							{
								if ((labs[p+mx-1] > 0) && (labs[p+mx-1] != labs[p]))
								{
									labsn[cnt3++] = p+mx-1;
								}
							}
							if (x > 0 && y > 0)
							{
								if ((labs[p-mx-1] > 0) && (labs[p-mx-1] != labs[p]))
								{
									labsn[cnt3++] = p-mx-1;
								}
							}
							if (y < mym1 && z < mzm1)
							{
								if ((labs[p+mx+mxmy] > 0) && (labs[p+mx+mxmy] != labs[p]))
								{
									labsn[cnt3++] = p+mx+mxmy;
								}
							}
							if (y < mym1 && z > 0)
							{
								if ((labs[p+mx-mxmy] > 0) && (labs[p+mx-mxmy] != labs[p]))
								{
									labsn[cnt3++] = p+mx-mxmy;
								}
							}
							if (y > 0 && z < mzm1)
							{
								if ((labs[p-mx+mxmy] > 0) && (labs[p-mx+mxmy] != labs[p]))
								{
									labsn[cnt3++] = p-mx+mxmy;
								}
							}
							if (y > 0 && z > 0)
							{
								if ((labs[p-mx-mxmy] > 0) && (labs[p-mx-mxmy] != labs[p]))
								{
									labsn[cnt3++] = p-mx-mxmy;
								}
							}
							if (x < mxm1 && z < mzm1)
							{
								if ((labs[p+1+mxmy] > 0) && (labs[p+1+mxmy] != labs[p]))
								{
									labsn[cnt3++] = p+1+mxmy;
								}
							}
							if (x < mxm1 && z > 0)
							{
								if ((labs[p+1-mxmy] > 0) && (labs[p+1-mxmy] != labs[p]))
								{
									labsn[cnt3++] = p+1-mxmy;
								}
							}
							if (x > 0 && z < mzm1)
							{
								if ((labs[p-1+mxmy] > 0) && (labs[p-1+mxmy] != labs[p]))
								{
									labsn[cnt3++] = p-1+mxmy;
								}
							}
							if (x > 0 && z > 0)
							{
								if ((labs[p-1-mxmy] > 0) && (labs[p-1-mxmy] != labs[p]))
								{
									labsn[cnt3++] = p-1-mxmy;
								}
							}
						}
						if (neighbrs > 18)
						{
							if (x < mxm1 && y < mym1 && z < mzm1)
							{
								if ((labs[p+1+mx+mxmy] > 0) && (labs[p+1+mx+mxmy] != labs[p]))
								{
									labsn[cnt3++] = p+1+mx+mxmy;
								}
							}
							if (x < mxm1 && y > 0 && z < mzm1)
							{
								if ((labs[p+1-mx+mxmy] > 0) && (labs[p+1-mx+mxmy] != labs[p]))
								{
									labsn[cnt3++] = p+1-mx+mxmy;
								}
							}
							if (x > 0 && y < mym1 && z < mzm1)
							{
								if ((labs[p-1+mx+mxmy] > 0) && (labs[p-1+mx+mxmy] != labs[p]))
								{
									labsn[cnt3++] = p-1+mx+mxmy;
								}
							}
							if (x > 0 && y > 0 && z < mzm1)
							{
								if ((labs[p-1-mx+mxmy] > 0) && (labs[p-1-mx+mxmy] != labs[p]))
								{
									labsn[cnt3++] = p-1-mx+mxmy;
								}
							}
							if (x < mxm1 && y < mym1 && z > 0)
							{
								if ((labs[p+1+mx-mxmy] > 0) && (labs[p+1+mx-mxmy] != labs[p]))
								{
									labsn[cnt3++] = p+1+mx-mxmy;
								}
							}
							if (x < mxm1 && y > 0 && z > 0)
							{
								if ((labs[p+1-mx-mxmy] > 0) && (labs[p+1-mx-mxmy] != labs[p]))
								{
									labsn[cnt3++] = p+1-mx-mxmy;
								}
							}
							if (x > 0 && y < mym1 && z > 0)
							{
								if ((labs[p-1+mx-mxmy] > 0) && (labs[p-1+mx-mxmy] != labs[p]))
								{
									labsn[cnt3++] = p-1+mx-mxmy;
								}
							}
							if (x > 0 && y > 0 && z > 0)
							{
								if ((labs[p-1-mx-mxmy] > 0) && (labs[p-1-mx-mxmy] != labs[p]))
								{
									labsn[cnt3++] = p-1-mx-mxmy;
								}
							}
						}
						// Keeps one voxel for each distinct neighbouring label.
						boolean add = true;
						for (int k=0; k<cnt3; k++)
						{
							add = true;
							for (int l=0; add && l<cnt2; l++)
							{
								if (labs[labsn[k]] == labs[lbuf2[l]])
								{
									add = false;
								}
							}
							if (add)
							{
								lbuf2[cnt2++] = labsn[k];
							}
						}
					}
					// As in 2D, merging needs at least two distinct neighbour labels and picks the
					// one with the largest labsDst.
					if (cnt2 > 1)
					{
						int lab = lbuf2[0];
						double dstMax = labsDst[lab];
						for (int j=1; j<cnt2; j++)
						{
							if (labsDst[lbuf2[j]] > dstMax)
							{
								lab = lbuf2[j];
								dstMax = labsDst[lab];
							}
						}
						for (int j=0; j<mlabs[i].length; j++)
						{
							labs[mlabs[i][j]] = labs[lab];
						}
					}
				}
			}
			// Passes the labels through xnLabeln.nlabeln before the next level.
			labs = xnLabeln.nlabeln(mx, my, mz, labs, 0, neighbrs, 1);

			if (verbose) ps.println("        "+cnt+" voxels changed");
		}
		if (verbose) ps.println("finished disconnecting regions 2D, return");
		return labs;
	}


	/**
	 * Runs the per-slice 3D disconnection with a single process for the distance transform.
	 */
	public static int[][] discLabeln(int mx, int my, int mz, double dx, double dy, double dz, boolean[][] mask, double kval, int neighbrs, double deltaDst, double[] sigmaxyz, boolean verbose)
	{
		return discLabeln(mx, my, mz, dx, dy, dz, mask, kval, neighbrs, deltaDst, sigmaxyz, verbose, 1);
	}


	/**
	 * Variant for volumes stored as one array per slice, which allows volumes larger than one Java
	 * array can hold. Each position is a pair: [0] is the index x + y*mx within the slice and [1]
	 * is the slice z, the layout produced by labelnBuf(int[][]).
	 */
	public static int[][] discLabeln(int mx, int my, int mz, double dx, double dy, double dz, boolean[][] mask, double kval, int neighbrs, double deltaDst, double[] sigmaxyz, boolean verbose, int numProcs)
	{
		if (verbose) ps.println("generate distance map");
		// unfiltered distance map; used to choose the neighbour when growing labels
		double[][] dist = xnEucDistTransDxyz.calcDist(mx, my, mz, dx, dy, dz, mask, numProcs);
		double[][] dst = dist;

		if (sigmaxyz != null)
		{
			if (verbose) ps.println("Gaussian filtering");
			double sigmax = sigmaxyz[0]/dx;
			double sigmay = sigmaxyz[1]/dy;
			double sigmaz = sigmaxyz[2]/dz;
			// Smoothing and resetting the background to 0 work slice by slice on the same layout.
			dst = xGauss.gauss3D(dist, mx, my, mz, sigmax, sigmay, sigmaz, (int)Math.ceil(2.0*sigmax+1), (int)Math.ceil(2.0*sigmay+1), (int)Math.ceil(2.0*sigmaz+1));
			for (int z=0; z<mask.length; z++)
			{
				for (int p=0; p<mask[z].length; p++)
				{
					if (mask[z][p] == false)
					{
						dst[z][p] = 0;
					}
				}
			}
		}
		if (verbose) ps.println("calculate minimum distance to start with");
		// Same start level rule as the flat variants.
		double startLevel = kval*xMinMax.minmax(dst)[1]+Double.MIN_VALUE;

		if (verbose) ps.println("label distance map according to minimal distance");
		int[][] labs = labeln(mx, my, mz, dx, dy, dz, dst, startLevel, neighbrs);
		int[][][] olabs = labelnBuf(labs);

		if (verbose) ps.println("determine maximal distance per label");
		// labsDst copies the slice layout of dst, with the slice length taken from slice 0.
		double[][] labsDst = new double[dst.length][dst[0].length];
		for (int i=0; i<olabs.length; i++)
		{
			double dstMax = 0;
			for (int j=0; j<olabs[i].length; j++)
			{
				if (dst[olabs[i][j][1]][olabs[i][j][0]] > dstMax)
				{
					dstMax = dst[olabs[i][j][1]][olabs[i][j][0]];
				}
			}
			for (int j=0; j<olabs[i].length; j++)
			{
				labsDst[olabs[i][j][1]][olabs[i][j][0]] = dstMax;
			}
		}
		if (verbose) ps.println("step from "+startLevel+"...");
		int level=0;
		for (double dstLevel=startLevel; dstLevel>deltaDst; level++)
		{
			if (verbose) ps.println("step "+(level)+": decrease distance and label again");
			dstLevel -= deltaDst;
			olabs = labelnBuf(labeln(mx, my, mz, dx, dy, dz, dst, dstLevel, neighbrs));

			if (verbose) ps.println("        iterate through pixels looking for connected regions; assign labels");
			double mxl;
			if (neighbrs > 6)
			{
				mxl = Math.ceil(mx/2.0)*Math.ceil(my/2.0)*Math.ceil(mz/2.0);
			}
			else
			{
				// Half of all voxels for 6 neighbours. The division comes after ceil, so an odd
				// count gives a fraction such as 7.5, which the int cast below truncates.
				mxl = Math.ceil(((double)mx*my*mz))/2.0;
			}
			// Caps the flag count at Integer.MAX_VALUE-8 so the int cast gives an array length
			// that fits even for very large volumes.
			if (mxl > Integer.MAX_VALUE-8)
			{
				mxl = Integer.MAX_VALUE-8;
			}
			boolean[] lbits = new boolean[(int)mxl];
			int change=1, cnt=0, mxm1=mx-1, mym1=my-1, mzm1=mz-1;
			while (change > 0)
			{
				change = 0;
				for (int i=0; i<olabs.length; i++)
				{
					for (int j=0; j<olabs[i].length; j++)
					{
						// px is the index within slice pz. x and y are derived from px, and z is
						// the slice itself.
						int px = olabs[i][j][0], pz = olabs[i][j][1];

						if (labs[pz][px] == 0)
						{
							int x = olabs[i][j][0]%mx;
							int y = olabs[i][j][0]/mx;
							int z = olabs[i][j][1];

							int cnt2 = 0;
							int[][] labsn = new int[26][2];

							// In-slice neighbours shift px. Neighbours in the next or previous
							// slice keep px and change pz, so the voxel behind is (px, pz-1).
							if (x < mxm1)
							{
								if (labs[pz][px+1] > 0)
								{
									labsn[cnt2][0] = px+1;
									labsn[cnt2++][1] = pz;
								}
							}
							if (x > 0)
							{
								if (labs[pz][px-1] > 0)
								{
									labsn[cnt2][0] = px-1;
									labsn[cnt2++][1] = pz;
								}
							}
							if (y < mym1)
							{
								if (labs[pz][px+mx] > 0)
								{
									labsn[cnt2][0] = px+mx;
									labsn[cnt2++][1] = pz;
								}
							}
							if (y > 0)
							{
								if (labs[pz][px-mx] > 0)
								{
									labsn[cnt2][0] = px-mx;
									labsn[cnt2++][1] = pz;
								}
							}
							if (z < mzm1)
							{
								if (labs[pz+1][px] > 0)
								{
									labsn[cnt2][0] = px;
									labsn[cnt2++][1] = pz+1;
								}
							}
							if (z > 0)
							{
								if (labs[pz-1][px] > 0)
								{
									labsn[cnt2][0] = px;
									labsn[cnt2++][1] = pz-1;
								}
							}
							if (neighbrs > 6)
							{
								if (x < mxm1 && y < mym1)
								{
									if (labs[pz][px+mx+1] > 0)
									{
										labsn[cnt2][0] = px+mx+1;
										labsn[cnt2++][1] = pz;
									}
								}
								if (x < mxm1 && y > 0)
								{
									if (labs[pz][px-mx+1] > 0)
									{
										labsn[cnt2][0] = px-mx+1;
										labsn[cnt2++][1] = pz;
									}
								}
								if (x > 0 && y < mym1)
								{
									if (labs[pz][px+mx-1] > 0)
									{
										labsn[cnt2][0] = px+mx-1;
										labsn[cnt2++][1] = pz;
									}
								}
								if (x > 0 && y > 0)
								{
									if (labs[pz][px-mx-1] > 0)
									{
										labsn[cnt2][0] = px-mx-1;
										labsn[cnt2++][1] = pz;
									}
								}
								if (y < mym1 && z < mzm1)
								{
									if (labs[pz+1][px+mx] > 0)
									{
										labsn[cnt2][0] = px+mx;
										labsn[cnt2++][1] = pz+1;
									}
								}
								if (y < mym1 && z > 0)
								{
									if (labs[pz-1][px+mx] > 0)
									{
										labsn[cnt2][0] = px+mx;
										labsn[cnt2++][1] = pz-1;
									}
								}
								if (y > 0 && z < mzm1)
								{
									if (labs[pz+1][px-mx] > 0)
									{
										labsn[cnt2][0] = px-mx;
										labsn[cnt2++][1] = pz+1;
									}
								}
								if (y > 0 && z > 0)
								{
									if (labs[pz-1][px-mx] > 0)
									{
										labsn[cnt2][0] = px-mx;
										labsn[cnt2++][1] = pz-1;
									}
								}
								if (x < mxm1 && z < mzm1)
								{
									if (labs[pz+1][px+1] > 0)
									{
										labsn[cnt2][0] = px+1;
										labsn[cnt2++][1] = pz+1;
									}
								}
								if (x < mxm1 && z > 0)
								{
									if (labs[pz-1][px+1] > 0)
									{
										labsn[cnt2][0] = px+1;
										labsn[cnt2++][1] = pz-1;
									}
								}
								if (x > 0 && z < mzm1)
								{
									if (labs[pz+1][px-1] > 0)
									{
										labsn[cnt2][0] = px-1;
										labsn[cnt2++][1] = pz+1;
									}
								}
								if (x > 0 && z > 0)
								{
									if (labs[pz-1][px-1] > 0)
									{
										labsn[cnt2][0] = px-1;
										labsn[cnt2++][1] = pz-1;
									}
								}
							}
							if (neighbrs > 18)
							{
								if (x < mxm1 && y < mym1 && z < mzm1)
								{
									if (labs[pz+1][px+1+mx] > 0)
									{
										labsn[cnt2][0] = px+1+mx;
										labsn[cnt2++][1] = pz+1;
									}
								}
								if (x < mxm1 && y > 0 && z < mzm1)
								{
									if (labs[pz+1][px+1-mx] > 0)
									{
										labsn[cnt2][0] = px+1-mx;
										labsn[cnt2++][1] = pz+1;
									}
								}
								if (x > 0 && y < mym1 && z < mzm1)
								{
									if (labs[pz+1][px-1+mx] > 0)
									{
										labsn[cnt2][0] = px-1+mx;
										labsn[cnt2++][1] = pz+1;
									}
								}
								if (x > 0 && y > 0 && z < mzm1)
								{
									if (labs[pz+1][px-1-mx] > 0)
									{
										labsn[cnt2][0] = px-1-mx;
										labsn[cnt2++][1] = pz+1;
									}
								}
								if (x < mxm1 && y < mym1 && z > 0)
								{
									if (labs[pz-1][px+1+mx] > 0)
									{
										labsn[cnt2][0] = px+1+mx;
										labsn[cnt2++][1] = pz-1;
									}
								}
								if (x < mxm1 && y > 0 && z > 0)
								{
									if (labs[pz-1][px+1-mx] > 0)
									{
										labsn[cnt2][0] = px+1-mx;
										labsn[cnt2++][1] = pz-1;
									}
								}
								if (x > 0 && y < mym1 && z > 0)
								{
									if (labs[pz-1][px-1+mx] > 0)
									{
										labsn[cnt2][0] = px-1+mx;
										labsn[cnt2++][1] = pz-1;
									}
								}
								if (x > 0 && y > 0 && z > 0)
								{
									if (labs[pz-1][px-1-mx] > 0)
									{
										labsn[cnt2][0] = px-1-mx;
										labsn[cnt2++][1] = pz-1;
									}
								}
							}
							// Takes the label and labsDst of the neighbour pair with the largest
							// unfiltered distance; on ties the first pair found wins.
							if (cnt2 >= 1)
							{
								change++;

								int labx=labsn[0][0], labz=labsn[0][1];
								double dstMax=dist[labz][labx];
								for (int k=1; k<cnt2; k++)
								{
									if (dist[labsn[k][1]][labsn[k][0]] > dstMax)
									{
										labx = labsn[k][0];
										labz = labsn[k][1];
										dstMax = dist[labz][labx];
									}
								}
								labs[pz][px] = labs[labz][labx];
								labsDst[pz][px] = labsDst[labz][labx];

								lbits[labs[pz][px]] = true;
							}
						}
					}
				}
				cnt += change;
			}

			// Seeds unreached components with fresh labels, using the same lbits search as the
			// flat variants.
			int idx=1;
			while (lbits[idx])
			{
				idx++;
			}
			for (int i=0; i<olabs.length; i++)
			{
				if (lbits[idx])
				{
					while (lbits[idx])
					{
						idx++;
					}
				}
				double dstMax=0;
				for (int j=0; j<olabs[i].length; j++)
				{
					int px = olabs[i][j][0], pz = olabs[i][j][1];
					// A pixel still at 0 lies in a component no grown label reached and gets idx
					// along with the component's largest smoothed distance.
					if (labs[pz][px] == 0)
					{
						labs[pz][px] = idx;
						lbits[idx] = true;
						if (dstMax == 0)
						{
							for (int l=0; l<olabs[i].length; l++)
							{
								if (dstMax < dst[olabs[i][l][1]][olabs[i][l][0]])
								{
									dstMax = dst[olabs[i][l][1]][olabs[i][l][0]];
								}
							}
						}
						labsDst[pz][px] = dstMax;
					}
				}
			}
			// merge regions whose maximal distance is too small into the neighbouring label with the largest distance
			int[][][] mlabs = labelnBuf(labs);
			for (int i=0; i<mlabs.length; i++)
			{
				// The merge test reads labsDst at the first entry of each label list.
				if (kval*labsDst[mlabs[i][0][1]][mlabs[i][0][0]] < dstLevel)
				{
					int cnt2 = 0;
					// Each entry of lbuf2 is a {index, slice} pair standing for one distinct
					// neighbouring label.
					int[][] lbuf2 = new int[Math.min(26*mlabs[i].length, mlabs.length)][2];
					for (int j=0; j<mlabs[i].length; j++)
					{
						int px = mlabs[i][j][0], pz = mlabs[i][j][1];

						int x = px%mx;
						int y = px/mx;

						int cnt3 = 0;
						int[][] labsn = new int[26][2];
						if (x < mxm1)
						{
							if ((labs[pz][px+1] > 0) && (labs[pz][px+1] != labs[pz][px]))
							{
								labsn[cnt3][0] = px+1;
								labsn[cnt3++][1] = pz;
							}
						}
						if (x > 0)
						{
							if ((labs[pz][px-1] > 0) && (labs[pz][px-1] != labs[pz][px]))
							{
								labsn[cnt3][0] = px-1;
								labsn[cnt3++][1] = pz;
							}
						}
						if (y < mym1)
						{
							if ((labs[pz][px+mx] > 0) && (labs[pz][px+mx] != labs[pz][px]))
							{
								labsn[cnt3][0] = px+mx;
								labsn[cnt3++][1] = pz;
							}
						}
						if (y > 0)
						{
							if ((labs[pz][px-mx] > 0) && (labs[pz][px-mx] != labs[pz][px]))
							{
								labsn[cnt3][0] = px-mx;
								labsn[cnt3++][1] = pz;
							}
						}
						// pz is the slice number, so these are the z bounds.
						if (pz < mzm1)
						{
							if ((labs[pz+1][px] > 0) && (labs[pz+1][px] != labs[pz][px]))
							{
								labsn[cnt3][0] = px;
								labsn[cnt3++][1] = pz+1;
							}
						}
						if (pz > 0)
						{
							if ((labs[pz-1][px] > 0) && (labs[pz-1][px] != labs[pz][px]))
							{
								labsn[cnt3][0] = px;
								labsn[cnt3++][1] = pz-1;
							}
						}
						if (neighbrs > 6)
						{
							if (x < mxm1 && y < mym1)
							{
								if ((labs[pz][px+mx+1] > 0) && (labs[pz][px+mx+1] != labs[pz][px]))
								{
									labsn[cnt3][0] = px+mx+1;
									labsn[cnt3++][1] = pz;
								}
							}
							if (x < mxm1 && y > 0)
							{
								if ((labs[pz][px-mx+1] > 0) && (labs[pz][px-mx+1] != labs[pz][px]))
								{
									labsn[cnt3][0] = px-mx+1;
									labsn[cnt3++][1] = pz;
								}
							}
							if (x > 0 && y < mym1)
							{
								if ((labs[pz][px+mx-1] > 0) && (labs[pz][px+mx-1] != labs[pz][px]))
								{
									labsn[cnt3][0] = px+mx-1;
									labsn[cnt3++][1] = pz;
								}
							}
							if (x > 0 && y > 0)
							{
								if ((labs[pz][px-mx-1] > 0) && (labs[pz][px-mx-1] != labs[pz][px]))
								{
									labsn[cnt3][0] = px-mx-1;
									labsn[cnt3++][1] = pz;
								}
							}
							if (y < mym1 && pz < mzm1)
							{
								if ((labs[pz+1][px+mx] > 0) && (labs[pz+1][px+mx] != labs[pz][px]))
								{
									labsn[cnt3][0] = px+mx;
									labsn[cnt3++][1] = pz+1;
								}
							}
							if (y < mym1 && pz > 0)
							{
								if ((labs[pz-1][px+mx] > 0) && (labs[pz-1][px+mx] != labs[pz][px]))
								{
									labsn[cnt3][0] = px+mx;
									labsn[cnt3++][1] = pz-1;
								}
							}
							if (y > 0 && pz < mzm1)
							{
								if ((labs[pz+1][px-mx] > 0) && (labs[pz+1][px-mx] != labs[pz][px]))
								{
									labsn[cnt3][0] = px-mx;
									labsn[cnt3++][1] = pz+1;
								}
							}
							if (y > 0 && pz > 0)
							{
								if ((labs[pz-1][px-mx] > 0) && (labs[pz-1][px-mx] != labs[pz][px]))
								{
									labsn[cnt3][0] = px-mx;
									labsn[cnt3++][1] = pz-1;
								}
							}
							if (x < mxm1 && pz < mzm1)
							{
								if ((labs[pz+1][px+1] > 0) && (labs[pz+1][px+1] != labs[pz][px]))
								{
									labsn[cnt3][0] = px+1;
									labsn[cnt3++][1] = pz+1;
								}
							}
							if (x < mxm1 && pz > 0)
							{
								if ((labs[pz-1][px+1] > 0) && (labs[pz-1][px+1] != labs[pz][px]))
								{
									labsn[cnt3][0] = px+1;
									labsn[cnt3++][1] = pz-1;
								}
							}
							if (x > 0 && pz < mzm1)
							{
								if ((labs[pz+1][px-1] > 0) && (labs[pz+1][px-1] != labs[pz][px]))
								{
									labsn[cnt3][0] = px-1;
									labsn[cnt3++][1] = pz+1;
								}
							}
							if (x > 0 && pz > 0)
							{
								if ((labs[pz-1][px-1] > 0) && (labs[pz-1][px-1] != labs[pz][px]))
								{
									labsn[cnt3][0] = px-1;
									labsn[cnt3++][1] = pz-1;
								}
							}
						}
						if (neighbrs > 18)
						{
							if (x < mxm1 && y < mym1 && pz < mzm1)
							{
								if ((labs[pz+1][px+1+mx] > 0) && (labs[pz+1][px+1+mx] != labs[pz][px]))
								{
									labsn[cnt3][0] = px+1+mx;
									labsn[cnt3++][1] = pz+1;
								}
							}
							if (x < mxm1 && y > 0 && pz < mzm1)
							{
								if ((labs[pz+1][px+1-mx] > 0) && (labs[pz+1][px+1-mx] != labs[pz][px]))
								{
									labsn[cnt3][0] = px+1-mx;
									labsn[cnt3++][1] = pz+1;
								}
							}
							if (x > 0 && y < mym1 && pz < mzm1)
							{
								if ((labs[pz+1][px-1+mx] > 0) && (labs[pz+1][px-1+mx] != labs[pz][px]))
								{
									labsn[cnt3][0] = px-1+mx;
									labsn[cnt3++][1] = pz+1;
								}
							}
							if (x > 0 && y > 0 && pz < mzm1)
							{
								if ((labs[pz+1][px-1-mx] > 0) && (labs[pz+1][px-1-mx] != labs[pz][px]))
								{
									labsn[cnt3][0] = px-1-mx;
									labsn[cnt3++][1] = pz+1;
								}
							}
							if (x < mxm1 && y < mym1 && pz > 0)
							{
								if ((labs[pz-1][px+1+mx] > 0) && (labs[pz-1][px+1+mx] != labs[pz][px]))
								{
									labsn[cnt3][0] = px+1+mx;
									labsn[cnt3++][1] = pz-1;
								}
							}
							if (x < mxm1 && y > 0 && pz > 0)
							{
								if ((labs[pz-1][px+1-mx] > 0) && (labs[pz-1][px+1-mx] != labs[pz][px]))
								{
									labsn[cnt3][0] = px+1-mx;
									labsn[cnt3++][1] = pz-1;
								}
							}
							if (x > 0 && y < mym1 && pz > 0)
							{
								if ((labs[pz-1][px-1+mx] > 0) && (labs[pz-1][px-1+mx] != labs[pz][px]))
								{
									labsn[cnt3][0] = px-1+mx;
									labsn[cnt3++][1] = pz-1;
								}
							}
							if (x > 0 && y > 0 && pz > 0)
							{
								if ((labs[pz-1][px-1-mx] > 0) && (labs[pz-1][px-1-mx] != labs[pz][px]))
								{
									labsn[cnt3][0] = px-1-mx;
									labsn[cnt3++][1] = pz-1;
								}
							}
						}
						// Keeps one pair for each distinct neighbouring label.
						boolean add = true;
						for (int k=0; k<cnt3; k++)
						{
							add = true;
							for (int l=0; add && l<cnt2; l++)
							{
								if (labs[labsn[k][1]][labsn[k][0]] == labs[lbuf2[l][1]][lbuf2[l][0]])
								{
									add = false;
								}
							}
							if (add)
							{
								lbuf2[cnt2][0] = labsn[k][0];
								lbuf2[cnt2++][1] = labsn[k][1];
							}
						}
					}
					// Merges into the neighbour region with the largest labsDst, but only when at
					// least two distinct labels touch the region.
					if (cnt2 > 1)
					{
						int labx = lbuf2[0][0], labz = lbuf2[0][1];
						double dstMax = labsDst[labz][labx];
						for (int j=1; j<cnt2; j++)
						{
							if (labsDst[lbuf2[j][1]][lbuf2[j][0]] > dstMax)
							{
								labx = lbuf2[j][0];
								labz = lbuf2[j][1];
								dstMax = labsDst[labz][labx];
							}
						}
						for (int j=0; j<mlabs[i].length; j++)
						{
							labs[mlabs[i][j][1]][mlabs[i][j][0]] = labs[labz][labx];
						}
					}
				}
			}

			// The per-slice labels pass through xnLabeln.nlabeln before the next level.
			labs = xnLabeln.nlabeln(mx, my, mz, labs, 0, neighbrs, 1);

			if (verbose) ps.println("        "+cnt+" voxels changed");
		}
		if (verbose) ps.println("finished disconnecting regions 2D, return");
		return labs;
	}


	/**
	 * Labels the 4- or 8-connected components of the pixels with dst >= threshold in two passes;
	 * all other pixels get 0. The first raster pass gives provisional labels and records their
	 * equivalences in lpar, and the second resolves them and renumbers. A component's smallest
	 * label is the one created at its first pixel in raster order, so components are numbered 1,
	 * 2, ... in the order of their first pixels. For any neighbrs other than 4 or 8 every pixel
	 * stays 0.
	 */
	public static int[] labeln(int mx, int my, double dx, double dy, double[] dst, double threshold, int neighbrs)
	{
		int[] labs = new int[mx*my];

		// label equivalence table (union-find parents)
		int[] lpar = new int[mx > 2 ? mx : 2];
		double[] ldst = new double[mx > 2 ? mx : 2];

		// Label 0 stays the background. lpar[0] is 0, so a background neighbour yields 0 and is
		// skipped, and new labels start at 1.
		int lbls = 1;

		if (neighbrs == 4)
		{
			// Only the neighbours above and to the left have been scanned before the current
			// pixel. xyup and xyleft follow i at i-mx and i-1 and are read only when y > 0 or x >
			// 0.
			for (int i=0, xyup=-mx, xyleft=-1, y=0; y<my; y++)
			{
				for (int x=0; x<mx; x++)
				{
					labs[i] = 0;

					if  (dst[i] >= threshold)
					{
						int cnt = 0;
						int[] nb = new int[2];
						if (y > 0)
						{
							if (lpar[labs[xyup]] != 0)
							{
								nb[cnt++] = lpar[labs[xyup]];
							}
						}
						if (x > 0)
						{
							if (lpar[labs[xyleft]] != 0)
							{
								nb[cnt++] = lpar[labs[xyleft]];
							}
						}
						for (int j=0; j<cnt; j++) while (lpar[nb[j]] != nb[j]) nb[j] = lpar[nb[j]];	// merge whole sets: go to the roots
						// lmin becomes the smallest root among the neighbours. It stays at
						// Integer.MAX_VALUE when no neighbour is labelled, which starts a new
						// label.
						int lmin = Integer.MAX_VALUE;
						for (int j=0; j<cnt; j++)
						{
							if (nb[j] < lmin)
							{
								lmin = nb[j];
							}
						}
						if (lmin == Integer.MAX_VALUE)
						{
							labs[i] = lbls;
							lpar[lbls] = lbls;

							lbls++;
							// The table doubles when the next label would not fit: 8 entries grow
							// to 16 once lbls reaches 8.
							if (lbls >= lpar.length)
							{
								int[] lpar2 = new int[2*lpar.length];
								System.arraycopy(lpar, 0, lpar2, 0, lpar.length);
								lpar = lpar2;
							}
						}
						else
						{
							// nb already holds roots, whose lpar entries point to themselves, so
							// lmin remains the smallest root after this loop.
							for (int j=0; j<cnt; j++)
							{
								if (lpar[nb[j]] < lmin)
								{
									lmin = lpar[nb[j]];
								}
							}
							// The pixel takes the smallest root, and the other roots are pointed
							// at it. A parent therefore never has a larger index than its child,
							// which the renumbering below relies on.
							labs[i] = lmin;

							for (int j=0; j<cnt; j++)
							{
								// The neighbours' roots are pointed to the smallest root found,
								// which joins their whole sets.
								lpar[lpar[nb[j]]] = lmin;
								lpar[nb[j]] = lmin;
							}
						}
					}
					i++;
					xyup++;
					xyleft++;
				}
			}
		}
		else if (neighbrs == 8)
		{
			// The four neighbours already visited are up-left, up, up-right and left, at i-mx-1,
			// i-mx, i-mx+1 and i-1. The x tests stop up-left and up-right from wrapping across the
			// row ends.
			for (int i=0, xyupleft=-mx-1, xyupdwn=-mx, xyupright=-mx+1, xyleft=-1, y=0; y<my; y++)
			{
				for (int x=0; x<mx; x++)
				{
					labs[i] = 0;

					if  (dst[i] >= threshold)
					{
						int cnt = 0;
						int[] nb = new int[4];
						if (x > 0 && y > 0)
						{
							if (lpar[labs[xyupleft]] != 0)
							{
								nb[cnt++] = lpar[labs[xyupleft]];
							}
						}
						if (y > 0)
						{
							if (lpar[labs[xyupdwn]] != 0)
							{
								nb[cnt++] = lpar[labs[xyupdwn]];
							}
						}
						if (x < mx-1 && y > 0)
						{
							if (lpar[labs[xyupright]] != 0)
							{
								nb[cnt++] = lpar[labs[xyupright]];
							}
						}
						if (x > 0)
						{
							if (lpar[labs[xyleft]] != 0)
							{
								nb[cnt++] = lpar[labs[xyleft]];
							}
						}
						for (int j=0; j<cnt; j++) while (lpar[nb[j]] != nb[j]) nb[j] = lpar[nb[j]];	// merge whole sets: go to the roots
						int lmin = Integer.MAX_VALUE;
						for (int j=0; j<cnt; j++)
						{
							if (nb[j] < lmin)
							{
								lmin = nb[j];
							}
						}
						if (lmin == Integer.MAX_VALUE)
						{
							labs[i] = lbls;
							lpar[lbls] = lbls;

							lbls++;
							if (lbls >= lpar.length)
							{
								int[] lpar2 = new int[2*lpar.length];
								System.arraycopy(lpar, 0, lpar2, 0, lpar.length);
								lpar = lpar2;
							}
						}
						else
						{
							for (int j=0; j<cnt; j++)
							{
								if (lpar[nb[j]] < lmin)
								{
									lmin = lpar[nb[j]];
								}
							}
							labs[i] = lmin;

							for (int j=0; j<cnt; j++)
							{
								lpar[lpar[nb[j]]] = lmin;
								lpar[nb[j]] = lmin;
							}
						}
					}
					i++;
					xyupleft++;
					xyupdwn++;
					xyupright++;
					xyleft++;
				}
			}
		}

		// resolve equivalences and renumber labels consecutively
		for (int i=lbls-1; i>=0; i--)
		{
			// Working from the highest label down, each non-root is pointed straight at its root
			// by following its parents.
			if (lpar[i] != i)
			{
				int lmin=i;
				while (lmin != lpar[lmin])
				{
					lmin = lpar[lmin];
				}
				lpar[i] = lmin;
			}
		}
		// Roots are renumbered 0, 1, 2, ... in increasing order. lpar[0] is its own root, so the
		// background keeps 0 and the first component gets 1. A non-root's root has a smaller index
		// and is renumbered first, so lpar[lpar[i]] already holds the final number. Labels 1 to 3
		// with 2 joined to 1 become 1, 1 and 2.
		int ci = 0;
		for (int i=0; i<lbls; i++)
		{
			if (lpar[i] == i)
			{
				lpar[i] = ci++;
			}
			else
			{
				lpar[i] = lpar[lpar[i]];
			}
		}
		// Only pixels at or above the threshold are translated; all others were set to 0 during
		// the scan.
		for (int i=0; i<dst.length; i++)
		{
			if (dst[i] >= threshold)
			{
				labs[i] = lpar[labs[i]];
			}
		}
		return labs;
	}


	/**
	 * Same two-pass labelling for a volume in one array with 6, 18 or 26 neighbours. Each voxel
	 * checks only the neighbours visited before it in x, then y, then z order: 3, 9 or 13 voxels.
	 * For other neighbrs values every voxel stays 0.
	 */
	public static int[] labeln(int mx, int my, int mz, double dx, double dy, double dz, double[] dst, double threshold, int neighbrs)
	{
		int[] labs = new int[mx*my*mz];

		// label equivalence table (union-find parents)
		int[] lpar = new int[mx > 2 ? mx : 2];
		double[] ldst = new double[mx > 2 ? mx : 2];

		int lbls = 1;

		if (neighbrs == 6)
		{
			// xydwn, xyup and xybck follow i at the offsets -1, -mx and -mx*my.
			for (int i=0, xydwn=-1, xyup=-mx, xybck=-mx*my, z=0; z<mz; z++)
			{
				for (int y=0; y<my; y++)
				{
					for (int x=0; x<mx; x++)
					{
						labs[i] = 0;
						if  (dst[i] >= threshold)
						{
							int cnt = 0;
							// Up to 3 labelled earlier neighbours are gathered, then reduced to
							// their roots as in 2D.
							int[] nb = new int[3];
							if (x > 0)
							{
								if (lpar[labs[xydwn]] != 0)
								{
									nb[cnt++] = lpar[labs[xydwn]];
								}
							}
							if (y > 0)
							{
								if (lpar[labs[xyup]] != 0)
								{
									nb[cnt++] = lpar[labs[xyup]];
								}
							}
							if (z > 0)
							{
								if (lpar[labs[xybck]] != 0)
								{
									nb[cnt++] = lpar[labs[xybck]];
								}
							}
							for (int j=0; j<cnt; j++) while (lpar[nb[j]] != nb[j]) nb[j] = lpar[nb[j]];	// merge whole sets: go to the roots
							int lmin = Integer.MAX_VALUE;
							for (int j=0; j<cnt; j++)
							{
								if (nb[j] < lmin)
								{
									lmin = nb[j];
								}
							}
							if (lmin == Integer.MAX_VALUE)
							{
								labs[i] = lbls;
								lpar[lbls] = lbls;

								lbls++;
								if (lbls >= lpar.length)
								{
									// The table doubles but stops at Integer.MAX_VALUE-8 entries.
									int[] lpar2 = new int[(int)Math.min(Math.round(2.0*lpar.length), Integer.MAX_VALUE-8)];
									for (int j=0; j<lpar.length; j++)
									{
										lpar2[j] = lpar[j];
									}
									lpar = lpar2;
								}
							}
							else
							{
								for (int j=0; j<cnt; j++)
								{
									if (lpar[nb[j]] < lmin)
									{
										lmin = lpar[nb[j]];
									}
								}
								labs[i] = lmin;

								for (int j=0; j<cnt; j++)
								{
									lpar[lpar[nb[j]]] = lmin;
									lpar[nb[j]] = lmin;
								}
							}
						}
						i++;
						xydwn++;
						xyup++;
						xybck++;
					}
				}
			}
		}
		else if (neighbrs == 18)
		{
			// The 9 earlier neighbours are 4 in the current slice (-1, -mx-1, -mx, -mx+1) and 5 in
			// the previous one (-mx*my plus -mx, -1, 0, +1 and +mx), those sharing a face or an
			// edge with the voxel.
			for (int xydwn=-1, xyupdwn=-mx-1, xyupup=-mx, xyupright=-mx+1, xybckup=-mx*my-mx, xybckdwn=-mx*my-1, xybckbck=-mx*my, xybckright=-mx*my+1, xybckidwn=-mx*my+mx, i=0, z=0; z<mz; z++)
			{
				for (int y=0; y<my; y++)
				{
					for (int x=0; x<mx; x++)
					{
						labs[i] = 0;

						if (dst[i] >= threshold)
						{
							int cnt = 0;
							int[] nb = new int[9];
							if (x > 0)
							{
								if (lpar[labs[xydwn]] != 0)
								{
									nb[cnt++] = lpar[labs[xydwn]];
								}
							}
							if (x > 0 && y > 0)
							{
								if (lpar[labs[xyupdwn]] != 0)
								{
									nb[cnt++] = lpar[labs[xyupdwn]];
								}
							}
							if (y > 0)
							{
								if (lpar[labs[xyupup]] != 0)
								{
									nb[cnt++] = lpar[labs[xyupup]];
								}
							}
							if (x < mx-1 && y > 0)
							{
								if (lpar[labs[xyupright]] != 0)
								{
									nb[cnt++] = lpar[labs[xyupright]];
								}
							}
							if (y > 0 && z > 0)
							{
								if (lpar[labs[xybckup]] != 0)
								{
									nb[cnt++] = lpar[labs[xybckup]];
								}
							}
							if (x > 0 && z > 0)
							{
								if (lpar[labs[xybckdwn]] != 0)
								{
									nb[cnt++] = lpar[labs[xybckdwn]];
								}
							}
							if (z > 0)
							{
								if (lpar[labs[xybckbck]] != 0)
								{
									nb[cnt++] = lpar[labs[xybckbck]];
								}
							}
							if (x < mx-1 && z > 0)
							{
								if (lpar[labs[xybckright]] != 0)
								{
									nb[cnt++] = lpar[labs[xybckright]];
								}
							}
							if (y < my-1 && z > 0)
							{
								if (lpar[labs[xybckidwn]] != 0)
								{
									nb[cnt++] = lpar[labs[xybckidwn]];
								}
							}
							for (int j=0; j<cnt; j++) while (lpar[nb[j]] != nb[j]) nb[j] = lpar[nb[j]];	// merge whole sets: go to the roots
							int lmin = Integer.MAX_VALUE;
							for (int j=0; j<cnt; j++)
							{
								if (nb[j] < lmin)
								{
									lmin = nb[j];
								}
							}
							if (lmin == Integer.MAX_VALUE)
							{
								labs[i] = lbls;
								lpar[lbls] = lbls;

								lbls++;
								if (lbls >= lpar.length)
								{
									int[] lpar2 = new int[(int)Math.min(Math.round(2.0*lpar.length), Integer.MAX_VALUE-8)];
									for (int j=0; j<lpar.length; j++)
									{
										lpar2[j] = lpar[j];
									}
									lpar = lpar2;
								}
							}
							else
							{
								for (int j=0; j<cnt; j++)
								{
									if (lpar[nb[j]] < lmin)
									{
										lmin = lpar[nb[j]];
									}
								}
								labs[i] = lmin;

								for (int j=0; j<cnt; j++)
								{
									lpar[lpar[nb[j]]] = lmin;
									lpar[nb[j]] = lmin;
								}
							}
						}
						i++;
						xydwn++;
						xyupdwn++;
						xyupup++;
						xyupright++;
						xybckup++;
						xybckdwn++;
						xybckbck++;
						xybckright++;
						xybckidwn++;
					}
				}
			}
		}
		else if (neighbrs == 26)
		{
			// Adds the 4 corner voxels of the previous slice to the 18-neighbour set. That gives 4
			// voxels in the current slice and the whole 3 x 3 block of the previous one.
			for (int i=0, xydwn=-1, xyupdwn=-mx-1, xyupup=-mx, xyupright=-mx+1, xybckupdwn=-mx*my-mx-1, xybckup=-mx*my-mx, xybckupright=-mx*my-mx+1, xybckdwn=-mx*my-1, xybckbck=-mx*my, xybckright=-mx*my+1, xybckidwndwn=-mx*my+mx-1, xybckidwn=-mx*my+mx, xybckidwnright=-mx*my+mx+1, z=0; z<mz; z++)
			{
				for (int y=0; y<my; y++)
				{
					for (int x=0; x<mx; x++)
					{
						labs[i] = 0;

						if (dst[i] >= threshold)
						{
							int cnt = 0;
							int[] nb = new int[13];
							if (x > 0)
							{
								if (lpar[labs[xydwn]] != 0)
								{
									nb[cnt++] = lpar[labs[xydwn]];
								}
							}
							if (x > 0 && y > 0)
							{
								if (lpar[labs[xyupdwn]] != 0)
								{
									nb[cnt++] = lpar[labs[xyupdwn]];
								}
							}
							if (y > 0)
							{
								if (lpar[labs[xyupup]] != 0)
								{
									nb[cnt++] = lpar[labs[xyupup]];
								}
							}
							if (x < mx-1 && y > 0)
							{
								if (lpar[labs[xyupright]] != 0)
								{
									nb[cnt++] = lpar[labs[xyupright]];
								}
							}
							if (x > 0 && y > 0 && z > 0)
							{
								if (lpar[labs[xybckupdwn]] != 0)
								{
									nb[cnt++] = lpar[labs[xybckupdwn]];
								}
							}
							if (y > 0 && z > 0)
							{
								if (lpar[labs[xybckup]] != 0)
								{
									nb[cnt++] = lpar[labs[xybckup]];
								}
							}
							if (x < mx-1 && y > 0 && z > 0)
							{
								if (lpar[labs[xybckupright]] != 0)
								{
									nb[cnt++] = lpar[labs[xybckupright]];
								}
							}
							if (x > 0 && z > 0)
							{
								if (lpar[labs[xybckdwn]] != 0)
								{
									nb[cnt++] = lpar[labs[xybckdwn]];
								}
							}
							if (z > 0)
							{
								if (lpar[labs[xybckbck]] != 0)
								{
									nb[cnt++] = lpar[labs[xybckbck]];
								}
							}
							if (x < mx-1 && z > 0)
							{
								if (lpar[labs[xybckright]] != 0)
								{
									nb[cnt++] = lpar[labs[xybckright]];
								}
							}
							if (x > 0 && y < my-1 && z > 0)
							{
								if (lpar[labs[xybckidwndwn]] != 0)
								{
									nb[cnt++] = lpar[labs[xybckidwndwn]];
								}
							}
							if (y < my-1 && z > 0)
							{
								if (lpar[labs[xybckidwn]] != 0)
								{
									nb[cnt++] = lpar[labs[xybckidwn]];
								}
							}
							if (x < mx-1 && y < my-1 && z > 0)
							{
								if (lpar[labs[xybckidwnright]] != 0)
								{
									nb[cnt++] = lpar[labs[xybckidwnright]];
								}
							}
							for (int j=0; j<cnt; j++) while (lpar[nb[j]] != nb[j]) nb[j] = lpar[nb[j]];	// merge whole sets: go to the roots
							int lmin = Integer.MAX_VALUE;
							for (int j=0; j<cnt; j++)
							{
								if (nb[j] < lmin)
								{
									lmin = nb[j];
								}
							}
							if (lmin == Integer.MAX_VALUE)
							{
								labs[i] = lbls;
								lpar[lbls] = lbls;

								lbls++;
								if (lbls >= lpar.length)
								{
									int[] lpar2 = new int[(int)Math.min(Math.round(2.0*lpar.length), Integer.MAX_VALUE-8)];
									for (int p2=0; p2<lpar.length; p2++)
									{
										lpar2[p2] = lpar[p2];
									}
									lpar = lpar2;
								}
							}
							else
							{
								for (int j=0; j<cnt; j++)
								{
									if (lpar[nb[j]] < lmin)
									{
										lmin = lpar[nb[j]];
									}
								}
								labs[i] = lmin;

								for (int j=0; j<cnt; j++)
								{
									lpar[lpar[nb[j]]] = lmin;
									lpar[nb[j]] = lmin;
								}
							}
						}
						i++;
						xydwn++;
						xyupdwn++;
						xyupup++;
						xyupright++;
						xybckupdwn++;
						xybckup++;
						xybckupright++;
						xybckdwn++;
						xybckbck++;
						xybckright++;
						xybckidwndwn++;
						xybckidwn++;
						xybckidwnright++;
					}
				}
			}
		}
		// resolve equivalences and renumber labels consecutively
		for (int i=lbls-1; i>=0; i--)
		{
			// Each non-root is pointed straight at its root, as in 2D.
			if (lpar[i] != i)
			{
				int lmin=i;
				while (lmin != lpar[lmin])
				{
					lmin = lpar[lmin];
				}
				lpar[i] = lmin;
			}
		}
		// Renumbering relies on each root having a smaller index than its members, so each root
		// gets its new number first.
		int ci = 0;
		for (int i=0; i<lbls; i++)
		{
			if (lpar[i] == i)
			{
				lpar[i] = ci++;
			}
			else
			{
				lpar[i] = lpar[lpar[i]];
			}
		}
		for (int i=0; i<dst.length; i++)
		{
			if (dst[i] >= threshold)
			{
				labs[i] = lpar[labs[i]];
			}
		}
		return labs;
	}


	/**
	 * Same two-pass labelling for a volume kept as one array per slice, returning labels in that
	 * layout; for neighbrs other than 6, 18 or 26 every voxel stays 0.
	 */
	public static int[][] labeln(int mx, int my, int mz, double dx, double dy, double dz, double[][] dst, double threshold, int neighbrs)
	{
		int[][] labs = new int[mz][mx*my];

		// label equivalence table (union-find parents)
		int[] lpar = new int[mx > 2 ? mx : 2];
		double[] ldst = new double[mx > 2 ? mx : 2];

		int lbls = 1;

		// each neighbour position is kept as (slice, index in slice); the index wraps into the next slice
		if (neighbrs == 6)
		{
			// i and row walk the current voxel. Each neighbour starts at its offset from the first
			// voxel, as an index that is negative or lies in row -1, and moves on with every step.
			// With mx 3 and my 2 a slice holds 6; xybck starts at (row -1, 0) and after 6 steps
			// reaches (row 0, 0), the voxel behind the first voxel of slice 1.
			int i=0, row=0;
			int xydwn=-1, xydwnrow=0;
			int xyup=-mx, xyuprow=0;
			int xybck=0, xybckrow=-1;
			for (int z=0; z<mz; z++)
			{
				for (int y=0; y<my; y++)
				{
					for (int x=0; x<mx; x++)
					{
						labs[row][i] = 0;
						// Positions that are still negative or in row -1 are read only when the x,
						// y or z guard holds, and at such voxels they have already moved into
						// range.
						if  (dst[row][i] >= threshold)
						{
							int cnt = 0;
							int[] nb = new int[3];
							if (x > 0)
							{
								if (lpar[labs[xydwnrow][xydwn]] != 0)
								{
									nb[cnt++] = lpar[labs[xydwnrow][xydwn]];
								}
							}
							if (y > 0)
							{
								if (lpar[labs[xyuprow][xyup]] != 0)
								{
									nb[cnt++] = lpar[labs[xyuprow][xyup]];
								}
							}
							if (z > 0)
							{
								if (lpar[labs[xybckrow][xybck]] != 0)
								{
									nb[cnt++] = lpar[labs[xybckrow][xybck]];
								}
							}
							for (int j=0; j<cnt; j++) while (lpar[nb[j]] != nb[j]) nb[j] = lpar[nb[j]];	// merge whole sets: go to the roots
							int lmin = Integer.MAX_VALUE;
							for (int j=0; j<cnt; j++)
							{
								if (nb[j] < lmin)
								{
									lmin = nb[j];
								}
							}
							if (lmin == Integer.MAX_VALUE)
							{
								labs[row][i] = lbls;
								lpar[lbls] = lbls;

								lbls++;
								if (lbls >= lpar.length)
								{
									int[] lpar2 = new int[(int)Math.min(Math.round(2.0*lpar.length), Integer.MAX_VALUE-8)];
									System.arraycopy(lpar, 0, lpar2, 0, lpar.length);
									lpar = lpar2;
								}
							}
							else
							{
								for (int j=0; j<cnt; j++)
								{
									if (lpar[nb[j]] < lmin)
									{
										lmin = lpar[nb[j]];
									}
								}
								labs[row][i] = lmin;

								for (int j=0; j<cnt; j++)
								{
									lpar[lpar[nb[j]]] = lmin;
									lpar[nb[j]] = lmin;
								}
							}
						}
						i++;
						// An index reaching the slice size mx*my wraps to 0 in the next slice.
						if (i >= mx*my)
						{
							i = 0;
							row++;
						}
						xydwn++;
						if (xydwn >= mx*my)
						{
							xydwn = 0;
							xydwnrow++;
						}
						xyup++;
						if (xyup >= mx*my)
						{
							xyup = 0;
							xyuprow++;
						}
						xybck++;
						if (xybck >= mx*my)
						{
							xybck = 0;
							xybckrow++;
						}
					}
				}
			}
		}
		else if (neighbrs == 18)
		{
			int i=0, row=0;
			int xydwn=-1, xydwnrow=0;
			int xyupdwn=-mx-1, xyupdwnrow=0;
			int xyupup=-mx, xyupuprow=0;
			int xyupright=-mx+1, xyuprightrow=0;
			// Previous-slice neighbours start in row -1 with the in-slice part of the offset;
			// xybckup, for example, starts at -mx.
			int xybckup=-mx, xybckuprow=-1;
			int xybckdwn=-1, xybckdwnrow=-1;
			int xybckbck=0, xybckbckrow=-1;
			int xybckright=1, xybckrightrow=-1;
			int xybckidwn=mx, xybckidwnrow=-1;
			for (int z=0; z<mz; z++)
			{
				for (int y=0; y<my; y++)
				{
					for (int x=0; x<mx; x++)
					{
						labs[row][i] = 0;
						if  (dst[row][i] >= threshold)
						{
							int cnt = 0;
							int[] nb = new int[9];
							if (x > 0)
							{
								if (lpar[labs[xydwnrow][xydwn]] != 0)
								{
									nb[cnt++] = lpar[labs[xydwnrow][xydwn]];
								}
							}
							if (x > 0 && y > 0)
							{
								if (lpar[labs[xyupdwnrow][xyupdwn]] != 0)
								{
									nb[cnt++] = lpar[labs[xyupdwnrow][xyupdwn]];
								}
							}
							if (y > 0)
							{
								if (lpar[labs[xyupuprow][xyupup]] != 0)
								{
									nb[cnt++] = lpar[labs[xyupuprow][xyupup]];
								}
							}
							if (x < mx-1 && y > 0)
							{
								if (lpar[labs[xyuprightrow][xyupright]] != 0)
								{
									nb[cnt++] = lpar[labs[xyuprightrow][xyupright]];
								}
							}
							if (y > 0 && z > 0)
							{
								if (lpar[labs[xybckuprow][xybckup]] != 0)
								{
									nb[cnt++] = lpar[labs[xybckuprow][xybckup]];
								}
							}
							if (x > 0 && z > 0)
							{
								if (lpar[labs[xybckdwnrow][xybckdwn]] != 0)
								{
									nb[cnt++] = lpar[labs[xybckdwnrow][xybckdwn]];
								}
							}
							if (z > 0)
							{
								if (lpar[labs[xybckbckrow][xybckbck]] != 0)
								{
									nb[cnt++] = lpar[labs[xybckbckrow][xybckbck]];
								}
							}
							if (x < mx-1 && z > 0)
							{
								if (lpar[labs[xybckrightrow][xybckright]] != 0)
								{
									nb[cnt++] = lpar[labs[xybckrightrow][xybckright]];
								}
							}
							if (y < my-1 && z > 0)
							{
								if (lpar[labs[xybckidwnrow][xybckidwn]] != 0)
								{
									nb[cnt++] = lpar[labs[xybckidwnrow][xybckidwn]];
								}
							}
							for (int j=0; j<cnt; j++) while (lpar[nb[j]] != nb[j]) nb[j] = lpar[nb[j]];	// merge whole sets: go to the roots
							int lmin = Integer.MAX_VALUE;
							for (int j=0; j<cnt; j++)
							{
								if (nb[j] < lmin)
								{
									lmin = nb[j];
								}
							}
							if (lmin == Integer.MAX_VALUE)
							{
								labs[row][i] = lbls;
								lpar[lbls] = lbls;

								lbls++;
								if (lbls >= lpar.length)
								{
									int[] lpar2 = new int[(int)Math.min(Math.round(2.0*lpar.length), Integer.MAX_VALUE-8)];
									System.arraycopy(lpar, 0, lpar2, 0, lpar.length);
									lpar = lpar2;
								}
							}
							else
							{
								for (int j=0; j<cnt; j++)
								{
									if (lpar[nb[j]] < lmin)
									{
										lmin = lpar[nb[j]];
									}
								}
								labs[row][i] = lmin;

								for (int j=0; j<cnt; j++)
								{
									lpar[lpar[nb[j]]] = lmin;
									lpar[nb[j]] = lmin;
								}
							}
						}
						i++;
						if (i >= mx*my)
						{
							i = 0;
							row++;
						}
						xydwn++;
						if (xydwn >= mx*my)
						{
							xydwn = 0;
							xydwnrow++;
						}
						xyupdwn++;
						if (xyupdwn >= mx*my)
						{
							xyupdwn = 0;
							xyupdwnrow++;
						}
						xyupup++;
						if (xyupup >= mx*my)
						{
							xyupup = 0;
							xyupuprow++;
						}
						xyupright++;
						if (xyupright >= mx*my)
						{
							xyupright = 0;
							xyuprightrow++;
						}
						xybckup++;
						if (xybckup >= mx*my)
						{
							xybckup = 0;
							xybckuprow++;
						}
						xybckdwn++;
						if (xybckdwn >= mx*my)
						{
							xybckdwn = 0;
							xybckdwnrow++;
						}
						xybckbck++;
						if (xybckbck >= mx*my)
						{
							xybckbck = 0;
							xybckbckrow++;
						}
						xybckright++;
						if (xybckright >= mx*my)
						{
							xybckright = 0;
							xybckrightrow++;
						}
						xybckidwn++;
						if (xybckidwn >= mx*my)
						{
							xybckidwn = 0;
							xybckidwnrow++;
						}
					}
				}
			}
		}
		else if (neighbrs == 26)
		{
			// Same walk for 13 earlier neighbours: 4 in the current slice and the 3 x 3 block of
			// the previous slice.
			int i=0, row=0;
			int xydwn=-1, xydwnrow=0;
			int xyupdwn=-mx-1, xyupdwnrow=0;
			int xyupup=-mx, xyupuprow=0;
			int xyupright=-mx+1, xyuprightrow=0;
			int xybckupdwn=-mx-1, xybckupdwnrow=-1;
			int xybckup=-mx, xybckuprow=-1;
			int xybckupright=-mx+1, xybckuprightrow=-1;
			int xybckdwn=-1, xybckdwnrow=-1;
			int xybckbck=0, xybckbckrow=-1;
			int xybckright=1, xybckrightrow=-1;
			int xybckidwndwn=mx-1, xybckidwndwnrow=-1;
			int xybckidwn=mx, xybckidwnrow=-1;
			int xybckidwnright=mx+1, xybckidwnrightrow=-1;
			for (int z=0; z<mz; z++)
			{
				for (int y=0; y<my; y++)
				{
					for (int x=0; x<mx; x++)
					{
						labs[row][i] = 0;
						if (dst[row][i] >= threshold)
						{
							int cnt = 0;
							int[] nb = new int[13];
							if (x > 0)
							{
								if (lpar[labs[xydwnrow][xydwn]] != 0)
								{
									nb[cnt++] = lpar[labs[xydwnrow][xydwn]];
								}
							}
							if (x > 0 && y > 0)
							{
								if (lpar[labs[xyupdwnrow][xyupdwn]] != 0)
								{
									nb[cnt++] = lpar[labs[xyupdwnrow][xyupdwn]];
								}
							}
							if (y > 0)
							{
								if (lpar[labs[xyupuprow][xyupup]] != 0)
								{
									nb[cnt++] = lpar[labs[xyupuprow][xyupup]];
								}
							}
							if (x < mx-1 && y > 0)
							{
								if (lpar[labs[xyuprightrow][xyupright]] != 0)
								{
									nb[cnt++] = lpar[labs[xyuprightrow][xyupright]];
								}
							}
							if (x > 0 && y > 0 && z > 0)
							{
								if (lpar[labs[xybckupdwnrow][xybckupdwn]] != 0)
								{
									nb[cnt++] = lpar[labs[xybckupdwnrow][xybckupdwn]];
								}
							}
							if (y > 0 && z > 0)
							{
								if (lpar[labs[xybckuprow][xybckup]] != 0)
								{
									nb[cnt++] = lpar[labs[xybckuprow][xybckup]];
								}
							}
							if (x < mx-1 && y > 0 && z > 0)
							{
								if (lpar[labs[xybckuprightrow][xybckupright]] != 0)
								{
									nb[cnt++] = lpar[labs[xybckuprightrow][xybckupright]];
								}
							}
							if (x > 0 && z > 0)
							{
								if (lpar[labs[xybckdwnrow][xybckdwn]] != 0)
								{
									nb[cnt++] = lpar[labs[xybckdwnrow][xybckdwn]];
								}
							}
							if (z > 0)
							{
								if (lpar[labs[xybckbckrow][xybckbck]] != 0)
								{
									nb[cnt++] = lpar[labs[xybckbckrow][xybckbck]];
								}
							}
							if (x < mx-1 && z > 0)
							{
								if (lpar[labs[xybckrightrow][xybckright]] != 0)
								{
									nb[cnt++] = lpar[labs[xybckrightrow][xybckright]];
								}
							}
							if (x > 0 && y < my-1 && z > 0)
							{
								if (lpar[labs[xybckidwndwnrow][xybckidwndwn]] != 0)
								{
									nb[cnt++] = lpar[labs[xybckidwndwnrow][xybckidwndwn]];
								}
							}
							if (y < my-1 && z > 0)
							{
								if (lpar[labs[xybckidwnrow][xybckidwn]] != 0)
								{
									nb[cnt++] = lpar[labs[xybckidwnrow][xybckidwn]];
								}
							}
							if (x < mx-1 && y < my-1 && z > 0)
							{
								if (lpar[labs[xybckidwnrightrow][xybckidwnright]] != 0)
								{
									nb[cnt++] = lpar[labs[xybckidwnrightrow][xybckidwnright]];
								}
							}
							for (int j=0; j<cnt; j++) while (lpar[nb[j]] != nb[j]) nb[j] = lpar[nb[j]];	// merge whole sets: go to the roots
							int lmin = Integer.MAX_VALUE;
							for (int j=0; j<cnt; j++)
							{
								if (nb[j] < lmin)
								{
									lmin = nb[j];
								}
							}
							if (lmin == Integer.MAX_VALUE)
							{
								labs[row][i] = lbls;
								lpar[lbls] = lbls;

								lbls++;
								if (lbls >= lpar.length)
								{
									int[] lpar2 = new int[(int)Math.min(Math.round(2.0*lpar.length), Integer.MAX_VALUE-8)];
									System.arraycopy(lpar, 0, lpar2, 0, lpar.length);
									lpar = lpar2;
								}
							}
							else
							{
								for (int j=0; j<cnt; j++)
								{
									if (lpar[nb[j]] < lmin)
									{
										lmin = lpar[nb[j]];
									}
								}
								labs[row][i] = lmin;

								for (int j=0; j<cnt; j++)
								{
									lpar[lpar[nb[j]]] = lmin;
									lpar[nb[j]] = lmin;
								}
							}
						}
						i++;
						if (i >= mx*my)
						{
							i = 0;
							row++;
						}
						xydwn++;
						if (xydwn >= mx*my)
						{
							xydwn = 0;
							xydwnrow++;
						}
						xyupdwn++;
						if (xyupdwn >= mx*my)
						{
							xyupdwn = 0;
							xyupdwnrow++;
						}
						xyupup++;
						if (xyupup >= mx*my)
						{
							xyupup = 0;
							xyupuprow++;
						}
						xyupright++;
						if (xyupright >= mx*my)
						{
							xyupright = 0;
							xyuprightrow++;
						}
						xybckupdwn++;
						if (xybckupdwn >= mx*my)
						{
							xybckupdwn = 0;
							xybckupdwnrow++;
						}
						xybckup++;
						if (xybckup >= mx*my)
						{
							xybckup = 0;
							xybckuprow++;
						}
						xybckupright++;
						if (xybckupright >= mx*my)
						{
							xybckupright = 0;
							xybckuprightrow++;
						}
						xybckdwn++;
						if (xybckdwn >= mx*my)
						{
							xybckdwn = 0;
							xybckdwnrow++;
						}
						xybckbck++;
						if (xybckbck >= mx*my)
						{
							xybckbck = 0;
							xybckbckrow++;
						}
						xybckright++;
						if (xybckright >= mx*my)
						{
							xybckright = 0;
							xybckrightrow++;
						}
						xybckidwndwn++;
						if (xybckidwndwn >= mx*my)
						{
							xybckidwndwn = 0;
							xybckidwndwnrow++;
						}
						xybckidwn++;
						if (xybckidwn >= mx*my)
						{
							xybckidwn = 0;
							xybckidwnrow++;
						}
						xybckidwnright++;
						if (xybckidwnright >= mx*my)
						{
							xybckidwnright = 0;
							xybckidwnrightrow++;
						}
					}
				}
			}
		}
		// resolve equivalences and renumber labels consecutively
		for (int i=lbls-1; i>=0; i--)
		{
			if (lpar[i] != i)
			{
				int lmin=i;
				while (lmin != lpar[lmin])
				{
					lmin = lpar[lmin];
				}
				lpar[i] = lmin;
			}
		}
		int ci = 0;
		for (int i=0; i<lbls; i++)
		{
			if (lpar[i] == i)
			{
				lpar[i] = ci++;
			}
			else
			{
				lpar[i] = lpar[lpar[i]];
			}
		}
		// Translation runs slice by slice over the same layout; pixels below the threshold keep 0.
		for (int i=0; i<dst.length; i++)
		{
			for (int j=0; j<dst[i].length; j++)
			{
				if (dst[i][j] >= threshold)
				{
					labs[i][j] = lpar[labs[i][j]];
				}
			}
		}
		return labs;
	}


	/**
	 * Groups the pixel indices of a label image by label. Entry k of the result lists the pixels
	 * of the k-th positive label present, in increasing label order, so k equals the label minus
	 * one only when labels have no gaps. Background 0 is left out, and an all-zero image gives an
	 * empty array. Labels must not be negative, since they index the count arrays.
	 */
	public static int[][] labelnBuf(int[] labs)
	{
		// mm[1] is used as the largest label and sizes the count and flag arrays.
		int[] mm = xMinMax.minmax(labs);

		int[] lcnt = new int[mm[1]+1];
		boolean[] lbits = new boolean[mm[1]+1];

		for (int i=0; i<labs.length; i++)
		{
			lcnt[labs[i]]++;
			lbits[labs[i]] = labs[i] > 0 ? true : false;
		}
		int lmax;
		// lmax moves down past trailing labels with no pixels; after the loop, lmax+1 bounds the
		// lists built below.
		for (lmax=mm[1]; (lcnt[lmax] == 0) && (lmax >= 0); lmax--)
		{
		}
		lmax++;

		int[][] olabs2 = new int[lmax][];
		for (int i=0; i<olabs2.length; i++)
		{
			olabs2[i] = new int[lcnt[i]];
		}
		int[] idx2 = new int[olabs2.length];
		// Filling in scan order leaves each list sorted by pixel index, so element 0 is the
		// label's first pixel in raster order.
		for (int i=0; i<labs.length; i++)
		{
			olabs2[labs[i]][idx2[labs[i]]++] = i;
		}
		int[][] olabs = new int[lmax][];

		int idx3 = 0;
		// Lists of label 0 and of absent labels are dropped, and the rest are copied into an array
		// of exactly their number.
		for (int i=0; i<olabs2.length; i++)
		{
			if (lbits[i])
			{
				olabs[idx3++] = olabs2[i];
			}
		}
		int[][] olabs3 = new int[idx3][];

		for (int i=0; i<idx3; i++)
		{
			olabs3[i] = olabs[i];
		}
		return olabs3;
	}


	/**
	 * Same grouping for per-slice label arrays. Each pixel is stored as {index in slice, slice},
	 * the pair order the per-slice discLabeln reads.
	 */
	public static int[][][] labelnBuf(int[][] labs)
	{
		int[] mm = xMinMax.minmax(labs);

		int[] lcnt = new int[mm[1]+1];
		boolean[] lbits = new boolean[mm[1]+1];

		for (int r=0; r<labs.length; r++)
		{
			for (int i=0; i<labs[r].length; i++)
			{
				lcnt[labs[r][i]]++;
				lbits[labs[r][i]] = labs[r][i] > 0 ? true : false;
			}
		}
		int lmax;
		for (lmax=mm[1]; (lcnt[lmax] == 0) && (lmax >= 0); lmax--)
		{
		}
		lmax++;

		int[][][] olabs2 = new int[lmax][][];
		for (int i=0; i<olabs2.length; i++)
		{
			olabs2[i] = new int[lcnt[i]][2];
		}
		int[] idx2 = new int[olabs2.length];
		// Scanning slice by slice keeps each list ordered by slice, then by index.
		for (int r=0; r<labs.length; r++)
		{
			for (int i=0; i<labs[r].length; i++)
			{
				olabs2[labs[r][i]][idx2[labs[r][i]]][0] = i;
				olabs2[labs[r][i]][idx2[labs[r][i]]++][1] = r;
			}
		}
		int[][][] olabs = new int[lmax][][];

		int idx3 = 0;
		for (int i=0; i<olabs2.length; i++)
		{
			if (lbits[i])
			{
				olabs[idx3++] = olabs2[i];
			}
		}
		int[][][] olabs3 = new int[idx3][][];

		for (int i=0; i<idx3; i++)
		{
			olabs3[i] = olabs[i];
		}
		return olabs3;
	}


	/**
	 * Sets each labelled pixel to 0 when it has a positive neighbour with another label. It works
	 * in place on labs and returns the same array. With mz 1, labs[0] is an mx*my image with 4 or
	 * 8 neighbours; for volumes, a single row holds the whole volume and more rows are slices,
	 * with 6, 18 or 26 neighbours. The later pixel of a touching pair then sees 0 and stays: with
	 * 4 neighbours, the row 1 1 2 2 becomes 1 0 2 2.
	 */
	public static int[][] sepLabels(int mx, int my, int mz, int neighbrs, int[][] labs)
	{
		if (mz == 1)
		{
			int[][] nb = createNeighbours(mx, my, neighbrs);
			int[] offs = nb[0];
			int[] offx = nb[1];
			int[] offy = nb[2];

			for (int i=0, y=0; y<my; y++)
			{
				for (int x=0; x<mx; x++)
				{
					if (labs[0][i] > 0)
					{
						boolean change = false;
						for (int j=0; !change && j<offs.length; j++)
						{
							int offx2 = x+offx[j], offy2 = y+offy[j];
							int offs2 = i+offs[j];
							// A neighbour counts only when its shifted x and y stay inside the
							// image, so no offset wraps across a row end.
							if (0 <= offx2 && offx2 < mx && 0 <= offy2 && offy2 < my)
							{
								if (labs[0][offs2] > 0)
								{
									if (labs[0][offs2] != labs[0][i])
									{
										change = true;
									}
								}
							}
						}
						if (change)
						{
							labs[0][i] = 0;
						}
					}
					i++;
				}
			}
		}
		else
		{
			if (labs.length == 1)
			{
				// With the whole volume in labs[0], the flat offsets include z*mx*my.
				int[][] nb = createNeighbours(mx, my, mz, neighbrs, false);
				int[] offs = nb[0];
				int[] offx = nb[1];
				int[] offy = nb[2];
				int[] offz = nb[3];

				for (int i=0, z=0; z<mz; z++)
				{
					for (int y=0; y<my; y++)
					{
						for (int x=0; x<mx; x++)
						{
							if (labs[0][i] > 0)
							{
								boolean change = false;
								for (int j=0; !change && j<offs.length; j++)
								{
									int offx2 = x+offx[j], offy2 = y+offy[j], offz2 = z+offz[j];
									int offs2 = i+offs[j];
									if (0 <= offx2 && offx2 < mx && 0 <= offy2 && offy2 < my && 0 <= offz2 && offz2 < mz)
									{
										if (labs[0][offs2] > 0)
										{
											if (labs[0][offs2] != labs[0][i])
											{
												change = true;
											}
										}
									}
								}
								if (change)
								{
									labs[0][i] = 0;
								}
							}
							i++;
						}
					}
				}
			}
			else
			{
				// Per-slice layout: the offsets stay within a slice, and offz selects the
				// neighbour's slice.
				int[][] nb = createNeighbours(mx, my, mz, neighbrs, true);
				int[] offs = nb[0];
				int[] offx = nb[1];
				int[] offy = nb[2];
				int[] offz = nb[3];

				for (int z=0; z<mz; z++)
				{
					// i restarts at 0 for each slice because indices are local to the slice.
					int i=0;
					for (int y=0; y<my; y++)
					{
						for (int x=0; x<mx; x++)
						{
							if (labs[z][i] > 0)
							{
								boolean change = false;
								for (int j=0; !change && j<offs.length; j++)
								{
									int offx2 = x+offx[j], offy2 = y+offy[j], offz2 = z+offz[j];
									int offs2 = i+offs[j];
									if (0 <= offx2 && offx2 < mx && 0 <= offy2 && offy2 < my && 0 <= offz2 && offz2 < mz)
									{
										if (labs[offz2][offs2] > 0)
										{
											if (labs[offz2][offs2] != labs[z][i])
											{
												change = true;
											}
										}
									}
								}
								if (change)
								{
									labs[z][i] = 0;
								}
							}
							i++;
						}
					}
				}
			}
		}
		return labs;
	}


	/**
	 * Builds the 4 or 8 neighbour offsets of a pixel. Row 0 holds the flat offsets x + y*mx, and
	 * rows 1 and 2 hold the x and y shifts so callers can test the image bounds. Any other count
	 * throws IllegalArgumentException.
	 */
	private static int[][] createNeighbours(int mx, int my, int neighbrs)
	{
		if (neighbrs != 4 && neighbrs != 8)
		{
			throw new IllegalArgumentException("Wrong value for 'neighbours' = "+neighbrs);
		}
		int[] rx = new int[neighbrs], ry = new int[neighbrs];

		for (int i=0, y=-1; y<=1; y++)
		{
			for (int x=-1; x<=1; x++)
			{
				// Manhattan distance 1 marks the edge neighbours and 2 the diagonals. The centre,
				// at distance 0, is never taken, so exactly neighbrs entries are filled, in the
				// order y = -1, 0, 1 with x = -1, 0, 1 inside each.
				int d = Math.abs(x) + Math.abs(y);
				if (d == 1 || (d == 2 && neighbrs == 8))
				{
					rx[i] = x;
					ry[i++] = y;
				}
			}
		}
		int[] rad = new int[rx.length];
		for (int i=0; i<rad.length; i++)
		{
			rad[i] = rx[i]+ry[i]*mx;
		}
		return new int[][] {rad, rx, ry};
	}


	/**
	 * Builds the offsets for 6, 18 or 26 neighbours and throws IllegalArgumentException for other
	 * counts. Rows 1 to 3 hold the x, y and z shifts for bounds checks. With neighbrsPerRow the
	 * flat offset leaves out z, for arrays with one slice per row; otherwise it includes z*mx*my.
	 */
	public static int[][] createNeighbours(int mx, int my, int mz, int neighbrs, boolean neighbrsPerRow)
	{
		if (neighbrs != 6 && neighbrs != 18 && neighbrs != 26)
		{
			throw new IllegalArgumentException("Wrong value for 'neighbours' = "+neighbrs);
		}
		int[] rx = new int[neighbrs], ry = new int[neighbrs], rz = new int[neighbrs];

		for (int i=0, z=-1; z<=1; z++)
		{
			for (int y=-1; y<=1; y++)
			{
				for (int x=-1; x<=1; x++)
				{
					int d = Math.abs(x) + Math.abs(y) + Math.abs(z);
					// Distance 1 gives the 6 face neighbours, 2 adds the 12 edge neighbours and 3
					// the 8 corners, so the counts fill the arrays exactly.
					if (d == 1 || (d == 2 && neighbrs > 6) || (d == 3 && neighbrs > 18))
					{
						rx[i] = x;
						ry[i] = y;
						rz[i++] = z;
					}
				}
			}
		}
		int[] rad = new int[rx.length];
		// With mx = my = 10, the shift (1, 1, 1) gives 11 within a slice and 111 in the flat
		// layout.
		if (neighbrsPerRow)
		{
			for (int i=0; i<rad.length; i++)
			{
				rad[i] = rx[i]+ry[i]*mx;
			}
		}
		else
		{
			for (int i=0; i<rad.length; i++)
			{
				rad[i] = rx[i]+ry[i]*mx+rz[i]*mx*my;
			}
		}
		return new int[][] {rad, rx, ry, rz};
	}


}
