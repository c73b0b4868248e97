import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.DialogListener;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;
import java.awt.Color;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.Timer;
import xjava.ij.text.xTextWindow;
import xjava.utilities.xBigArrFloat;
import xjava.utilities.xInputArgs;

public class xCluster_Image implements PlugInFilter, DialogListener, ActionListener {

	private static String[] clustering = new String[] {"K-means", "Fuzzy C-means", "Mean shift", "Expectation-maximization", "Predefined centers", "None", "K-means parallel", "ELKI"};

	private static long limitClustPix = 0L;
	private static double limitRatSurf = 100;
	private static int clustInfoIndex = 0;
	private static boolean doAllOpen = false, processStack = false, do3D = false;

	private static String sweights = "", sourceMain, sourcesAdd = "";
	private static String[] sourcesMask = new String[] {""};
	private static int sourcesMaskIndex = 0;
	private static float[] fweights = null;


	private boolean runDoubleArrayMode = false;


	private static String getLabel(ImagePlus ip) {
		if (ip == null) return null;

		String label = "";
		if (ip.getOriginalFileInfo() != null) {
			if (ip.getOriginalFileInfo() != null && ip.getOriginalFileInfo().directory != null)
				label += ip.getOriginalFileInfo().directory.replace('\\', '/');
			if (label.indexOf(ip.getTitle()) < 0 || label.trim().length() == 0)
				label += ip.getTitle();
		}
		else if (ip.getImage() != null && ip.getFileInfo() != null) {
			if (ip.getOriginalFileInfo() != null && ip.getOriginalFileInfo().directory != null)
				label += ip.getFileInfo().directory.replace('\\', '/');
			if (label.indexOf(ip.getTitle()) < 0 || label.trim().length() == 0)
				label += ip.getTitle();
		}
		else {
			label += ip.getTitle()+" "+ip.getWidth()+" x "+ip.getHeight()+" x "+ip.getNSlices()+", "+ip.getType()+", "+ip.getNChannels()+", "+ip.getNFrames();
		}

		return label;
	}
	private int stackID = 0;
	private int[] mxyz = null;
	private int anzIma = 0, anzChosen = 0, mainID = 0, mainIDchosen = 0, mainChanChosen = 0, typMain = -1, typs[] = null;
	private long mainImaLen;

	// coordinate representation
	// false: coords[pixel][channel]
	// true:  coords[channel][pixel]
	private boolean coorViceVersa = false; 
	private float[][] coords;	

	private boolean[] mask;
	private int off = 0, coff = 0;

	private String infoStr = "";
	private ImagePlus ima0 = null;
	private ImageStack stack0 = null;
	private String[] imaLabels = null, selectedLabels = null;
	private int[] bildInd = null;
	private String title = "";
	private javax.swing.Timer monitor;
	
	private String message = "";
	
	public void run(ImageProcessor ip) {		
		ij.IJ.showStatus("Clustering...");
		ij.IJ.showProgress(0, 100);
	
		// set status message
		message = "manage list of open images...";
		actionPerformed(null);
		
		int[] iList = getOpenImaList();

		// The product is taken in long so it cannot overflow. A stack of 2048 x 2048 x 600 gives
		// 2,516,582,400 points, which is above Integer.MAX_VALUE, so the big-array path is used.
		if ((long)mxyz[0] * mxyz[1] * mxyz[2] < Integer.MAX_VALUE)
			runDoubleArrayMode = false;
		else
			runDoubleArrayMode = true;
		// A negative limitRatSurf forces the big-array path even for small images.
		if (limitRatSurf < 0)
			runDoubleArrayMode = true;
		
		// Coordinates default to coords[channel][pixel]. A negative limitClustPix switches them to
		// coords[pixel][channel].
		coorViceVersa = true;
		if (limitClustPix < 0)
			coorViceVersa = !coorViceVersa;
		
		// set status message
		message = "get image data...";
		actionPerformed(null);

		if (!runDoubleArrayMode) {
			imageInput(ip, iList);
		}										// allocates array dimensions
		else
			imageInputB(ip, iList);						// allocates array dimensions
		
		// set status message
		message = "perform clustering...";
		actionPerformed(null);

		Object[] o3 = null;
		
		// In 3D mode each run reads only one slice, and clustering starts only once stackID has
		// reached the slice count.
		if (do3D && stackID != mxyz[2]) {
			ij.IJ.showStatus("");
			ij.IJ.showProgress(100, 100);
			return;
		}

		if (!runDoubleArrayMode)
			o3 = clustering();
		else 
			o3 = clusteringB();

		if (o3 == null) {
			monitor.stop();

			ij.IJ.showStatus("");
			ij.IJ.showProgress(100, 100);
			return;
		}

		// set status message
		message = "put image data...";
		actionPerformed(null);

		if (!runDoubleArrayMode)
			imageOutput(o3[0], (float[])o3[1]);
		else
			imageOutputB(o3[0], (xBigArrFloat)o3[1]);

		// set status message
		message = "report clustering info...";
		actionPerformed(null);
		
		String what = (String)o3[2];
		// The info window opens only after the last slice, and only when clustInfoIndex is
		// positive.
		if ((stackID == mxyz[2]) && (clustInfoIndex > 0)) 
			new xTextWindow("clustering of "+what+", "+title, infoStr, 1200, 600);

		ij.IJ.showStatus("");
		ij.IJ.showProgress(100, 100);
	}
	/**
	 * On the first call only (mxyz is null), this builds typs, bildInd, selectedLabels and mxyz.
	 * Images are matched by "index label", where index is the position in the window ID list. It
	 * returns null when an image or the mask differs in size from the first selected image.
	 */
	public int[] getOpenImaList() {
		if (ima0 == null) {
			ima0 = WindowManager.getCurrentImage();
			if (processStack && stack0 == null)
				stack0 = ima0.getStack();
		}
	
		int[] iList = null;
		iList = WindowManager.getIDList();
		if (mxyz == null) {
			typs = new int[iList.length];

			// Each line of the source text names one image. Its type is stored in typs in line
			// order, and repeated newlines are skipped so blank lines add no entry.
			String s0 = sourceMain+"\n"+sourcesAdd+"\n";
			int idx = 0;
			while (s0.indexOf("\n") >= 0) {
				String targ = s0.substring(0, s0.indexOf("\n")).trim();
				s0 = s0.substring(s0.indexOf("\n")+1);
				while (s0.length() > 0 && s0.charAt(0) == '\n')
					s0 = s0.substring(1);
				
				int ii = 0;
				boolean found = false;
				ImagePlus ip = null;
				while (!found && ii < iList.length) {
					ip = WindowManager.getImage(iList[ii]);

					ImagePlus ima = ip;

					String idLabel = ii+" "+getLabel(ima);
					
					if (targ.equals(idLabel.trim()))
						found = true;
					else ii++;
				}

				typs[idx++] = ip.getType();
			}
			int[] ltyps = new int[idx];
			System.arraycopy(typs, 0, ltyps, 0, idx);

			typs = ltyps;

			mxyz = new int[3];

			selectedLabels = new String[iList.length];

			anzIma = 0;
			anzChosen = 0;
			idx = 0;
			bildInd = new int[iList.length];
			for (int ii = 0; ii < iList.length; ii++) {
				ImagePlus ip = WindowManager.getImage(iList[ii]);

				ImagePlus ima = ip;

				String idLabel = ii+" "+getLabel(ima);
				if (ip != null && (sourceMain.indexOf(idLabel) >= 0 || sourcesAdd.indexOf(idLabel) >= 0 || doAllOpen)) {
					int type = ima.getType();

					bildInd[idx] = 0;
					s0 = sourceMain+"\n"+sourcesAdd+"\n";
					int jj = 0;
					// bildInd gets the first channel column of this image by adding up the
					// channels of the lines before its own, with RGB counting as 3. Lines for
					// gray8, RGB and gray16 give columns 0, 1 and 4.
					while (s0.indexOf(idLabel) >= s0.indexOf("\n")) {
						s0 = s0.substring(s0.indexOf("\n")+1);
						if (typs[jj] != ImagePlus.COLOR_RGB)
							bildInd[idx]++;
						else 
							bildInd[idx] += 3;
						jj++;
					}

					if (sourceMain.indexOf(idLabel) >= 0) {
						mainID = ii;
						mainIDchosen = idx;
						mainChanChosen = anzChosen;
					}

					int mx = ima.getWidth();
					int my = ima.getHeight();
					int mz = ima.getNSlices();
					// Without stack processing every image counts as a single plane.
					if (!(processStack))
						mz = 1;

					if (sourceMain.indexOf(idLabel) >= 0)
						typMain = type;

					// The first matching image fixes width, height and depth, and every later
					// image must agree with it.
					if (mxyz[0] == 0)
						mxyz[0] = mx;
					if (mxyz[1] == 0)
						mxyz[1] = my;
					if (mxyz[2] == 0)
						mxyz[2] = mz;
					if (mxyz[0] != mx || mxyz[1] != my || mxyz[2] != mz) {
						IJ.error("Error", "Image size "+mx+" x "+my+" x "+mz+" does not agree with "+mxyz[0]+" x "+mxyz[1]+" x "+mxyz[2]);
						return null;
					}

					anzIma++;
					if (type != ImagePlus.COLOR_RGB)
						anzChosen++;
					else
						anzChosen += 3;

					selectedLabels[idx] = getLabel(ima);
					// A stack handled as a single plane adds the current slice label to keep the
					// source distinguishable.
					if (ima.getNSlices() > 1 && mxyz[2] == 1)
						selectedLabels[idx] += ima.getStack().getSliceLabel(ima.getCurrentSlice());

					idx++;
				}
				if (ip != null && sourcesMask[sourcesMaskIndex].indexOf(idLabel) >= 0) {
					int mx = ima.getWidth();
					int my = ima.getHeight();
					int mz = ima.getNSlices();
					if (!(processStack))
						mz = 1;

					if (mxyz[0] == 0)
						mxyz[0] = mx;
					if (mxyz[1] == 0)
						mxyz[1] = my;
					if (mxyz[2] == 0)
						mxyz[2] = mz;
					if (mxyz[0] != mx || mxyz[1] != my || mxyz[2] != mz) {
						IJ.error("Error", "Mask size "+mx+" x "+my+" x "+mz+" does not agree with "+mxyz[0]+" x "+mxyz[1]+" x "+mxyz[2]);
						return null;
					}
				}
			}
			// Labels are re-indexed by channel column. The two extra columns of an RGB image keep
			// empty labels.
			if (selectedLabels.length > idx) {
				int[] lbildInd = new int[idx];
				System.arraycopy(bildInd, 0, lbildInd, 0, idx);
				bildInd = lbildInd;

				String[] lselectedLabels = new String[anzChosen];
				for (int ii = 0; ii < lselectedLabels.length; ii++)
					lselectedLabels[ii] = "";
				for (int ii = 0; ii < idx; ii++)
					lselectedLabels[bildInd[ii]] = selectedLabels[ii];

				selectedLabels = lselectedLabels;
			}
		}

		return iList;
	}
	public void imageInput(ImageProcessor ip, int iList[]) {
		// len is the pixel count of one plane. length is the number of points to cluster, which
		// covers all slices in 3D mode.
		int len = mxyz[0]*mxyz[1];
		int length = len;
		if (do3D && mxyz[2] > 1)
			length *= mxyz[2];

		// A mask index of 0 means no mask. The mask is rebuilt when none exists yet, or for every
		// slice when a stack is processed slice by slice.
		if (sourcesMaskIndex > 0 && (mask == null || ((mxyz[2]) > 1 && !do3D))) {
			for (int ii = 0; ii < iList.length; ii++) {
				ImagePlus ip0 = WindowManager.getImage(iList[ii]);

				ImagePlus ima = ip0;

				String idLabel = ii+" "+getLabel(ima);
				if (ima != null && sourcesMask[sourcesMaskIndex].indexOf(idLabel) >= 0) {
					// length is recounted as the number of set mask pixels, so coords holds only
					// masked points.
					length = 0;
					if (do3D && mxyz[2] > 1) 
						mask = new boolean[len*mxyz[2]];
					else 
						mask = new boolean[len];

					int area = 1;
					if (do3D)
						area = mxyz[2];
					int areaOff = 0;
					if (!(do3D))
						areaOff = stackID;
					for (int jj = 0; jj < area; jj++) {
						ImageProcessor ip2;
						if (processStack) {
							// Stack processors are 1-based, hence the +1.
							ip2 = ((ImagePlus)ima).getStack().getProcessor(jj+areaOff+1);
						}
						else {
							ip2 = ((ImagePlus)ima).getProcessor();
						}
						ip2 = ip2.crop();
						switch(((ImagePlus)ima).getType()) {
							case ImagePlus.GRAY8:
							case ImagePlus.COLOR_256: {
								byte[] b = (byte[])ip2.getPixelsCopy();
								for (int i = 0; i < len; i++) {
									float a = 0;
									// Bytes are signed, so negative values are shifted back into
									// range: -1 becomes 255.
									if (b[i] >= 0)
										a = b[i];
									else 
										a = +256+b[i];
									if (a != 0) {
										mask[jj*len+i] = true;
										length++;
									}
								}
							} break;
							case ImagePlus.GRAY16: {
								short[] b = (short[])ip2.getPixelsCopy();
					
								for (int i = 0; i < len; i++) {
									float a = (float)b[i];
									if (a < 0)								
										 a = +65536f+a;
						
									if (a != 0) {												
										mask[jj*len+i] = true;
										length++;
									}
								}
							} break;
							case ImagePlus.GRAY32: {
								float[] b = (float[])ip2.getPixelsCopy();
					
								for (int i = 0; i < len; i++) {
									float a = b[i];
								
									if (a != 0) {
										mask[jj*len+i] = true;
										length++;
									}
								}
							} break;
							case ImagePlus.COLOR_RGB: {
								int[] b = (int[])ip2.getPixelsCopy();
					
								for (int i = 0; i < len; i++) {
									Color a = new Color(b[i]);
								
									// An RGB pixel counts as set when any channel is nonzero.
									if (a.getRed() != 0 || a.getGreen() != 0 || a.getBlue() != 0) {
										mask[jj*len+i] = true;
										length++;
									}
								}
							} break;
						}
					}
				}
			}
		}
		double[] dweights = null;
		// If the weights fail to parse they are silently ignored and every image gets weight 1.
		if (sweights.length() > 0) {
			try {
				dweights = xInputArgs.parseNvariables(sweights);
			} catch (Exception e) {}
		}
		if (dweights == null) {
			fweights = new float[anzIma];
			Arrays.fill(fweights, 1f);
		}
		else {
			fweights = new float[dweights.length];
			for (int ii = 0; ii < dweights.length; ii++)
				fweights[ii] = (float)dweights[ii];
			// Missing weights are padded with 1. The text "2" with three images gives {2, 1, 1}.
			if (fweights.length < anzIma) {
				float[] lfweights = new float[anzIma];
				Arrays.fill(lfweights, 1f);
				System.arraycopy(fweights, 0, lfweights, 0, fweights.length);

				fweights = lfweights;
			}
		}
		if (do3D && mxyz[2] > 1) {
			// In 3D mode coords is allocated once, on the first slice, for all slices. Later
			// slices append at coff, and off indexes the mask.
			if (stackID == 0) {
				off = 0;
				coff = 0;
				if (!coorViceVersa) {
					// A mask with no set pixel gives length 0, and the array then falls back to
					// the full size.
					if (length > 0) 
						coords = new float[length][anzChosen];
					else 
						coords = new float[len*mxyz[2]][anzChosen];
				}
				else {
					if (length > 0) 
						coords = new float[anzChosen][length];
					else 
						coords = new float[anzChosen][len*mxyz[2]];
				}
				mainImaLen = (long)len*mxyz[2];
			}
		}
		else {
			off = 0;
			coff = 0;
			if (!coorViceVersa) {
				if (length > 0) 
					coords = new float[length][anzChosen];
				else 
					coords = new float[len][anzChosen];
			}
			else {
				if (length > 0) 
					coords = new float[anzChosen][length];
				else 
					coords = new float[anzChosen][len];
			}
			mainImaLen = len;
		}
		if (imaLabels == null)
			imaLabels = new String[(mxyz[2])];
		if ((mxyz[2]) == 1)
			imaLabels[stackID] = WindowManager.getCurrentImage().getStack().getSliceLabel(ima0.getCurrentSlice());
		else 
			imaLabels[stackID] = WindowManager.getCurrentImage().getStack().getSliceLabel(stackID+1);

		// stackID is raised before the pixels are read, so getProcessor(stackID) below gets the
		// current slice with 1-based numbering.
		stackID++;

		// Both counters are rebuilt here as the columns are filled. After the loop they again hold
		// the image and channel counts.
		anzChosen = 0;
		anzIma = 0;
		int klen = 0;
		for (int ii = 0; ii < iList.length; ii++) {
			ImagePlus ip0 = WindowManager.getImage(iList[ii]);

			ImagePlus ima = ip0;

			String idLabel = ii+" "+getLabel(ima);
			if (ima != null && (sourceMain.indexOf(idLabel) >= 0 || sourcesAdd.indexOf(idLabel) >= 0 || doAllOpen)) {
				// ic is the first column for this image, as set up in getOpenImaList.
				int ic = bildInd[anzIma];
				ImageProcessor ip2;
				if (processStack) 
					ip2 = ((ImagePlus)ima).getStack().getProcessor(stackID);
				else 
					ip2 = ((ImagePlus)ima).getProcessor();
				ip2 = ip2.crop();
				int type = ((ImagePlus)ima).getType();
				int n_Bilder = ((ImagePlus)ima).getProcessor().getNChannels();
				klen = 0;
				switch(type) {
					case ImagePlus.GRAY8:
					case ImagePlus.COLOR_256: {
						byte[] b = (byte[])ip2.getPixelsCopy();
						if (!coorViceVersa) {
							for (int i = 0; i < len; i++) {
								float a = 0;
								if (b[i] >= 0)
									a = b[i];
								else 
									a = +256+b[i];
								if (mask == null || mask[off+i]) 
									coords[coff+klen++][ic] = fweights[anzIma] * a;
							}
						}
						else {
							for (int i = 0; i < len; i++) {
								float a = 0;
								if (b[i] >= 0)
									a = b[i];
								else 
									a = +256+b[i];
								if (mask == null || mask[off+i]) 
									coords[ic][coff+klen++] = fweights[anzIma] * a;
							}
						}
					} break;
					case ImagePlus.GRAY16: {
						short[] b = (short[])ip2.getPixelsCopy();
					
						if (!coorViceVersa) {
							for (int i = 0; i < len; i++) {
								float a = (float)b[i];
								if (a < 0)								
									 a = +65536f+a;
						
								if (mask == null || mask[off+i]) 
									coords[coff+klen++][ic] = fweights[anzIma] * a;
							}
						}
						else {
							for (int i = 0; i < len; i++) {
								float a = (float)b[i];
								if (a < 0)								
									 a = +65536f+a;
						
								if (mask == null || mask[off+i]) 
									coords[ic][coff+klen++] = fweights[anzIma] * a;
							}
						}
					} break;
					case ImagePlus.GRAY32: {
						float[] b = (float[])ip2.getPixelsCopy();
					
						if (!coorViceVersa) {
							for (int i = 0; i < len; i++) {
								float a = b[i];
							
								if (mask == null || mask[off+i]) 
									coords[coff+klen++][ic] = fweights[anzIma] * a;
							}
						}
						else {
							for (int i = 0; i < len; i++) {
								float a = b[i];
							
								if (mask == null || mask[off+i]) 
									coords[ic][coff+klen++] = fweights[anzIma] * a;
							}
						}
					} break;
					case ImagePlus.COLOR_RGB: {
						int[] b = (int[])ip2.getPixelsCopy();
					
						if (!coorViceVersa) {
							for (int i = 0; i < len; i++) {
								Color a = new Color(b[i]);
							
								if (mask == null || mask[off+i]) {
									coords[coff+klen][ic+0] = fweights[anzIma] * a.getRed();
									coords[coff+klen][ic+1] = fweights[anzIma] * a.getGreen();
									coords[coff+klen++][ic+2] = fweights[anzIma] * a.getBlue();
								}
							}
						}
						else {
							for (int i = 0; i < len; i++) {
								Color a = new Color(b[i]);
							
								if (mask == null || mask[off+i]) {
									coords[ic+0][coff+klen] = fweights[anzIma] * a.getRed();
									coords[ic+1][coff+klen] = fweights[anzIma] * a.getGreen();
									coords[ic+2][coff+klen++] = fweights[anzIma] * a.getBlue();
								}
							}
						}
					} break;
				}
				anzIma++;
				if (type != ImagePlus.COLOR_RGB)
					anzChosen++;
				else
					anzChosen += 3;
			}
		}
		// off moves by a whole plane because the mask covers every pixel. coff moves only by the
		// kept points, which is the same for every image because they share one mask.
		off += len;
		coff += klen;
	}


}
