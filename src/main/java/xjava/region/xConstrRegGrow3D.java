package xjava.region;

import java.util.Calendar;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.morph.xEucDistTransDxyzF32;
import xjava.morph.xnEucDistTransDxyzF32;
import xjava.morph.xnLabeln;
import xjava.utilities.xArgs;
import xjava.utilities.xTimer;
import xjava.utilities.xUnique;

/** This is a program for applying 2D or 3D constrained region growing to an image or image volume.
*
******************************************************************************************/

public class xConstrRegGrow3D {
	private static int maxbuf = Integer.MAX_VALUE/4;
	
	public static void main(String[] args) {
		String inputPath = null;
		String outputPath = null;
		String preamble = "x";
		double tLow = 0.0, tHigh = 128.0;
		double[] dxyz = new double[] { 1.0, 1.0, 1.0 };   // (x,y,z)-voxel size
		int[] sxyz = null;   // (x,y,z) points
		double dd = 0.0;   // diameter
		int np = Runtime.getRuntime().availableProcessors();   // number of parallel processes
		int rc = 0;   // border code
		int nb = 6;   // number of neighbours for region growing
		boolean colorLabels = false;   // make color labels?
		boolean verbose = false;   // output additional information?
		boolean displaying = false;   // display result?
		boolean mode1 = false;   // calculation mode 1 (instead of 2)?
		
		// With no arguments the usage text is requested.
		if (args.length == 0) args = new String[] { "-u" };
		Object[] oa = xArgs.getArgs(args, "xjava.region.xConstrRegGrow3D",
		                               "This is a program for applying 2D or 3D constrained \n"
		                             + "region growing to an image or image volume.\n",
				               			new xArgs()
		                               	   .put("-i  <inputPath>", 's', "Input path for image volume.  (Default: "+inputPath+")")
		                               	   .put("-o  <outputPath>", 's', "Output path for image volume.  (Default: "+outputPath+")")
		                               	   .put("-p  <preamble>", 's', "Preamble for new image(s).  (Default: "+preamble+")")
										   .put("-t  <tlow thigh>", 'd', "Threshold for region growing, lower and upper.  (Default: "+tLow+", "+tHigh+")", 0)
                               			   .put("-x  <dx dy [dz]>", 'd', "Voxel size in x,y,z.  (Default: "+dxyz[0]+", "+dxyz[1]+", "+dxyz[2]+")", 0)
                               			   .put("-s  <sx sy sz ...>", 'i', "Starting xyz point(s) for region growing.  (Default: "+sxyz+")", 0)
                               			   .put("-w  <dd>", 'd', "Diameter for constrained region growing.  (Default: "+dd+")")
                               			   .put("-z  <num>", 'i', "Number of parallel processes.  (Default: "+np+")")
                               			   .put("-r  <bordCode>", 'i', "Border code for filling void borders.  "
                               			   		+ "0: none, bit 0: x, bit 1: y, bit 2: z; "
                               			   		+ "\n2D:\nbit 0: y-edges top and bottom (x-direction), "
                               			   		+ "\nbit 1: x-edges top and bottom (y-direction), "
                               			   		+ "\n3D:\nbit 0: yz-planes top and bottom (x-direction), "
                               			   		+ "\nbit 1: xz-planes top and bottom (y-direction), "
                               			   		+ "\nbit 2: xy-planes top and bottom (z-direction)"
                               			   		+ "(Default: "+rc+")")
                               			   .put("-b  <neighbours>", 'i', "Number of neighbours for region growing (possible values: 6, 18, 26).  (Default: "+nb+")")
                               			   .put("-c", 'b', "Make color labels (instead of gray level labels)?  (Default: '"+colorLabels+"')")
                               			   .put("-v", 'b', "Verbose?  (Default: "+verbose+")")
                               			   .put("-d", 'b', "Display images?  (Default: "+displaying+")")
                               			   .put("-m", 'b', "Calculation mode 1 (instead of 2)?  (Default: "+mode1+")")
		                               );
		
		int ioa = 0;
		if (oa[ioa++] != null) inputPath = ((String) oa[ioa-1]).replace('\\', '/');
		// Without an input path the program exits with status 0.
		if (inputPath == null) System.exit(0);
		if (oa[ioa++] != null) outputPath = ((String) oa[ioa-1]).replace('\\', '/');
		if (oa[ioa++] != null) {
			preamble = (String) oa[ioa-1];
			// A preamble that starts with "-" is taken as empty.
			if (preamble.startsWith("-")) preamble = "";
		}
		if (oa[ioa++] != null) {
			double[] da = (double[]) oa[ioa-1];
			// Two values set lower and upper threshold. A single value sets only the upper one.
			if (da.length > 1) { tLow = da[0]; tHigh = da[1]; }
			else if (da.length > 0) tHigh = da[0];
		}
		if (oa[ioa++] != null) {
			dxyz = (double[]) oa[ioa-1];
			// One value sets dx = dy with dz = 1. Two values set dx, dy with dz = 1.
			if (dxyz.length == 1) dxyz = new double[] { dxyz[0], dxyz[0], 1.0 };
			else if (dxyz.length == 2) dxyz = new double[] { dxyz[0], dxyz[1], 1.0 };
		}
		if (oa[ioa++] != null) {
			sxyz = (int[]) oa[ioa-1];
			// Missing y and z of a single start default to 0.
			if (sxyz.length == 1) sxyz = new int[] { sxyz[0], 0, 0 };
			else if (sxyz.length == 2) sxyz = new int[] { sxyz[0], sxyz[1], 0 };
		}
		if (oa[ioa++] != null) {
			dd = (Double) oa[ioa-1];
		}
		if (oa[ioa++] != null) {
			np = (Integer) oa[ioa-1];
		}
		if (oa[ioa++] != null) {
			rc = (Integer) oa[ioa-1];
		}
		if (oa[ioa++] != null) {
			nb = (Integer) oa[ioa-1];
		}
		if (oa[ioa++] != null) {
			// Flags invert their default, so giving one sets it to true.
			colorLabels = !colorLabels;
		}
		if (oa[ioa++] != null) {
			verbose = !verbose;
		}
		if (oa[ioa++] != null) {
			displaying = !displaying;
		}
		if (oa[ioa++] != null) {
			mode1 = !mode1;
		}
		
		long time0 = System.currentTimeMillis();
		if (verbose) System.out.println("Start at "+Calendar.getInstance().getTime());
		
		if (mode1) {
			// read each image in buffer
			if (verbose) System.out.println("mode 1, read image volume and convert to mask");
			Object[] ovol = xImageVolIO.readVol(inputPath, 'f', false);
			int mx = (Integer) ovol[0];
			int my = (Integer) ovol[1];
			int mz = (Integer) ovol[2];
			float[] vol = (float[]) ovol[3];
			int colorModel = -1, bands = 1;
			// The reader returns the color model and band count at indices 10, 11 when its array
			// is longer than 9, otherwise at 7, 8.
			if (ovol.length > 9) { colorModel = (Integer) ovol[10]; bands = (Integer) ovol[11]; }
			else { colorModel = (Integer) ovol[7]; bands = (Integer) ovol[8]; }
			// Voxel sizes read from the file replace any given with -x.
			if (ovol.length >= 10) { 
			   dxyz = new double[3];
			   dxyz[0] = (Double) ovol[4]; dxyz[1] = (Double) ovol[5]; dxyz[2] = (Double) ovol[6];
			}
			if (verbose) {
			   System.out.println("image volume mx: "+mx+", my: "+my  +", mz: "+mz);
			   if (dxyz != null) System.out.println("dxyz: "+dxyz[0]+", "+dxyz[1]+", "+dxyz[2]);
			}
			if (displaying) xDisplay.DispVol(mx, my, 1024, 1024, 2, vol, "original volume", true, 2);
			// threshold
			if (verbose) System.out.println("threshold mask "+tLow+" - "+tHigh);
			boolean[] msk = new boolean[vol.length];
			for (int j = 0; j < vol.length; j++) 
			   if (tLow <= vol[j] && vol[j] <= tHigh) msk[j] = true;
			vol = null;
			boolean[] umsk = null;
			// The thresholded mask is kept only for display, to compare against the grown region.
			if (displaying) umsk = msk.clone();
			if (displaying) xDisplay.DispVol(mx, my, 1024, 1024, 2, msk, "thresholded mask", true, 2);
			// calculate linear indices for starting points
			if (verbose) System.out.println("adjust starting points");
			int[] ips = new int[0], linps = new int[0];
			if (sxyz != null) {
				// Starts are read as (x, y, z) triples. Trailing values beyond a full triple are
				// ignored.
				ips = new int[sxyz.length/3];
				linps = new int[sxyz.length/3];
				for (int j = 0; j < linps.length; j++) {
					// ips is the in-plane index for the 2D call, and linps adds z*mx*my for the 3D
					// call.
					ips[j] = sxyz[3*j+0] + sxyz[3*j+1]*mx;
					linps[j] = ips[j] + sxyz[3*j+2]*mx*my;
				}
			}
			// region growing
			if (verbose) if (dd <= 0.0) System.out.println("region growing...");
			else System.out.println("constrained region growing...");
			long time1 = System.currentTimeMillis();
			int[] indc = null; 
			// A single slice uses the 2D algorithm.
			if (mz == 1) indc = conRegGrow2D(mx, my, dxyz[0], dxyz[1], ips, nb, dd, rc, msk, np);
			else indc = conRegGrow3D(mx, my, mz, dxyz[0], dxyz[1], dxyz[2], linps, nb, dd, rc, msk, np);
			// The mask is rebuilt from the returned indices so only the grown region is written.
			msk = new boolean[mx*my*mz];
			for (int j = 0; j < indc.length; j++) msk[indc[j]] = true; 
			if (verbose) if (dd <= 0.0) System.out.println("processing time of region growing: "
		                                                   + xTimer.calcDHMS(System.currentTimeMillis()-time1));
			else System.out.println("processing time of constrained region growing: "
		                                                 + xTimer.calcDHMS(System.currentTimeMillis()-time1));
			// report buffer size
			System.out.println("Buffer size: "+indc.length);
			// display constrained region growing
			if (displaying) {
			   int[] ipix = new int[msk.length];
			   for (int j = 0; j < msk.length; j++) {
			   	   // Display codes: 127 for thresholded, 255 for grown. The message reports grown
			   	   // voxels outside the thresholded mask.
			   	   if (umsk[j]) ipix[j] = 127;
			   	   if (msk[j]) ipix[j] = 255;
			   	   if (msk[j] && !umsk[j]) System.out.println( "alarm at (" +(j%mx)+", "+((j/mx)%my)+", "+(j/(mx*my))+")" );
			   }
			   xDisplay.DispVol(mx, my, 1024, 1024, 2, ipix, "constrained region growing", true, 0);
			}
			// write output
			if (outputPath != null) {
				if (verbose) System.out.println("write volume to tiff images");
				xImageVolIO.writeVol(outputPath, preamble, false, msk, new int[] { mx, my, mz }, dxyz);}
		} else {
			// read each image in buffer
			if (verbose) System.out.println("mode 2, read image volume and convert to mask");
			Object[] ovol = xImageVolIO.nreadVol(inputPath, 'f', false);
			int mx = (Integer) ovol[0];
			int my = (Integer) ovol[1];
			int mz = (Integer) ovol[2];
			float[][] vol = (float[][]) ovol[3];
			int colorModel = -1, bands = 1;
			if (ovol.length > 9) { colorModel = (Integer) ovol[10]; bands = (Integer) ovol[11]; }
			else { colorModel = (Integer) ovol[7]; bands = (Integer) ovol[8]; }
			if (ovol.length >= 10) { 
			   dxyz = new double[3];
			   dxyz[0] = (Double) ovol[4]; dxyz[1] = (Double) ovol[5]; dxyz[2] = (Double) ovol[6];
			}
			if (verbose) {
			   System.out.println("image volume mx: "+mx+", my: "+my  +", mz: "+mz);
			   if (dxyz != null) System.out.println("dxyz: "+dxyz[0]+", "+dxyz[1]+", "+dxyz[2]);
			}
			if (displaying) xDisplay.DispVol(mx, my, 1024, 1024, 2, vol, "original volume", true, 2);
			// threshold
			if (verbose) System.out.println("threshold mask "+tLow+" - "+tHigh);
			boolean[][] msk = new boolean[vol.length][vol[0].length];
			for (int j = 0; j < vol.length; j++) 
			   for (int k = 0; k < vol[j].length; k++) 
				   if (tLow <= vol[j][k] && vol[j][k] <= tHigh) msk[j][k] = true;
			vol = null;
			boolean[][] umsk = null;
			if (displaying) {
				umsk = new boolean[msk.length][];
				for (int j = 0; j < msk.length; j++) umsk[j] = msk[j].clone();
			}
			if (displaying) xDisplay.DispVol(mx, my, 1024, 1024, 2, msk, "thresholded mask", true, 2);
			// calculate linear indices and calculate (x,y,z) positions for starting points
			if (verbose) System.out.println("adjust starting points");
			int[] ips = new int[0]; int[][] xyzps = new int[0][];
			if (sxyz != null) {
				ips = new int[sxyz.length/3];
				xyzps = new int[sxyz.length/3][2];
				for (int j = 0; j < xyzps.length; j++) {
					ips[j] = sxyz[3*j+0] + sxyz[3*j+1]*mx;
					// Starts are pairs { x + y*mx, z } for the slice-by-slice variant.
					xyzps[j][0] = ips[j]; xyzps[j][1] = sxyz[3*j+2];
				}
			}
			// region growing
			if (verbose) if (dd <= 0.0) System.out.println("region growing...");
			else System.out.println("constrained region growing...");
			long time1 = System.currentTimeMillis();
			int[][][] indcP = null; int[] indc = null;
			if (mz == 1) {
				indc = conRegGrow2D(mx, my, dxyz[0], dxyz[1], ips, nb, dd, rc, msk[0], np);
				msk[0] = new boolean[mx*my];
				for (int j = 0; j < indc.length; j++) msk[0][indc[j]] = true;
			} else {
				indcP = conRegGrow3D(mx, my, mz, dxyz[0], dxyz[1], dxyz[2], xyzps, nb, dd, rc, msk, np);
				msk = new boolean[mz][mx*my];
				for (int j = 0; j < indcP.length; j++) 
				   for (int k1 = 0; k1 < indcP[j].length; k1++) 
				     msk[indcP[j][k1][1] ][indcP[j][k1][0] ] = true; 
			}
			if (verbose) if (dd <= 0.0) System.out.println("processing time of region growing: "
		                                                   + xTimer.calcDHMS(System.currentTimeMillis()-time1));
			else System.out.println("processing time of constrained region growing: "
		                                                 + xTimer.calcDHMS(System.currentTimeMillis()-time1));
			// report buffer size
			long l = 0;
			// A single slice counts its 2D result; otherwise the size is summed over chunks as a long.
			if (mz == 1) l = indc.length;
			else for (int j = 0; j < indcP.length; j++) l += indcP[j].length;
			System.out.println("Buffer size: "+l);
			// display constrained region growing
			if (displaying) {
			   int[][] ipix = new int[msk.length][msk[0].length];
			   for (int j2 = 0; j2 < msk.length; j2++) 
			      for (int j1 = 0; j1 < msk[j2].length; j1++) {
			   	     if (umsk[j2][j1]) ipix[j2][j1] = 127;
			   	     if (msk[j2][j1]) ipix[j2][j1] = 255;
			   	     if (msk[j2][j1] && !umsk[j2][j1]) System.out.println( "alarm at (" 
			                                                          + (j1%mx)+", "+(j1/mx)+", "+j2+")" ); 
			   	     }
			   xDisplay.DispVol(mx, my, 1024, 1024, 2, ipix, "constrained region growing", true, 0);
			}
			// write output
			if (outputPath != null) {
				if (verbose) System.out.println("write volume to tiff images");
				xImageVolIO.writeVol(outputPath, preamble, false, msk, new int[] { mx, my, mz }, dxyz);}
		}
		
		if (verbose) System.out.println(
				  "total processing time: "+xTimer.calcDHMS(System.currentTimeMillis()-time0));
	}
	
	/** Constrained two dimensional region growing.
	*
	* This method proceeds in the following manner.
	* With a 'diameter' a="senkrechte Entfernungen" image mask is made containing the positions which have a 
	* distance bigger than half the diameter to the outer surfaces.
	* Start points whose distance is smaller than the diameter are moved along the rising distance map;
	* if none of them reaches the diameter, an empty result is returned.
	* Then a normal region growing is done on this image mask and the buffers holding the start points
	* are selected. So the rest can be filtered out.
	* Then the selected area is expanded by iteratively checking for its borders and
	* setting the voxels within a ball of size 'diameter' around each border point.
	* If a border position has a neighbour in -x and/or -y-direction which is also inside the mask, only the
	* edge of the ball is set around the position; in all other cases the full ball is set around the position.
	* Finally the positions of the original mask covered by the expanded area are returned.
	*
	* @param mx Number of voxels in first dimension
	* @param my Number of voxels in second dimension
	* @param dx Size of a voxel in x-direction
	* @param dy Size of a voxel in y-direction
	* @param ips Start indices.
	* @param nb Number of neighbours (4, 8)
	* @param dd Diameter of the region growing constrain.
	* @param rc Border code.
	* @param msk Image volume mask
	* @param np Number of processes
	* @return Linear indices of the constrained region
	* @see xnLabeln.labelnBuf, xUnique.getUnique, createBallMsk, expandSurf
	******************************************************************************************/
	
	public static int[] conRegGrow2D(int mx, int my, double dx, double dy, int[] ips, int nb,
					    double dd, int rc, boolean[] msk) {
		// Single-threaded form.
		return conRegGrow2D(mx, my, dx, dy, ips, nb, dd, rc, msk, 1);
   }
	
	public static int[] conRegGrow2D(int mx, int my, double dx, double dy, int[] ips, int nb,
			    double dd, int rc, boolean[] msk, int np) {
		//Implementation 'mask only'
		// count the positions of masked starting points 
		int ni = 0;
		// Starts outside the mask are dropped. If none remain, the result is empty.
		for (int j = 0; j < ips.length; j++) if (msk[ips[j] ]) ni++;
		if (ni == 0) return new int[0];
		else if (ni < ips.length) {
		    int[] lips = new int[ni];
	    	ni = 0;
		    for (int j = 0; j < ips.length; j++) if (msk[ips[j] ]) lips[ni++] = ips[j];
		    ips = lips;
		}
		// parameters
		if (np <= 0) np = Runtime.getRuntime().availableProcessors();
		int dxs = 0, dys = 0;
		int mx1 = mx, my1 = my;
		float[] dst = null;
		boolean[] msk1 = null;
		// understand the parameters
		if (dd <= 0.0) msk1 = msk.clone();
		else {
		   if (((rc&1) > 0) && (mx>1)) { 
		     // Border bit 0 pads the y-direction by dys rows at each end. For dd = 5 and dy = 1,
		     // dys = round(2.5) = 3, so my1 = my + 6.
		     dys = (int) Math.round(dd/(2.0*dy)); 
		     my1 = my1 + 2*dys;
		   }
		   if (((rc&2) > 0) && (my>1)) { 
		     // Border bit 1 pads the x-direction by dxs columns at each end.
		     dxs = (int) Math.round(dd/(2.0*dx)); 
		     mx1 = mx1 + 2*dxs;
		   }
		   boolean[] bps = msk;
		   if (dxs > 0 || dys > 0) {
			   // enlarge the mask, the added border is set
			   bps = new boolean[mx1*my1];
			   // The added border is set to true. The distance transform then sees the padded
			   // sides as inside the object, so those image edges do not act as surfaces.
			   for (int i = 0; i < bps.length; i++) bps[i] = true;
			   for (int j = 0; j < my; j++) {
			   	   // Copies the original mask into the centre of the padded grid, shifted by (dxs,
			   	   // dys).
			   	   for (int i = 0; i < mx; i++) { bps[(i+dxs) + (j+dys)*mx1] = msk[i+j*mx]; }
			   }
		   }
		   
		   // create the distance map
		   dst = xEucDistTransDxyzF32.calcDist(mx1, my1, 1, dx, dy, 1.0, bps, np);
		   // create mask msk1 with the positions farther than half the diameter from the surfaces
		   msk1 = new boolean[bps.length];
		   double dd2 = dd/2.0;
		   // Only positions farther than half the diameter from any surface stay in msk1. These
		   // are the centres a ball of diameter dd fits around.
		   for (int j = 0; j < bps.length; j++) if (dst[j] > dd2) msk1[j] = bps[j];
		}
		// create 'neighbours(nb)')
		int nbs = 8, np1 = -1;
		int[] oi = null, ix = null, iy = null;
		// ips1 holds the padded, climbed starts. ips keeps the originals.
		int[] ips1 = ips.clone();
		// process border positions first if a positive diameter was given
		if (dd > 0.0) {
		   Object[] on = createNeighbours(mx1, my1, nbs);
		   oi = (int[]) on[0]; ix = (int[]) on[1]; iy = (int[]) on[2];
		   // run over all starting points
		   for (int j = 0; j < ips.length; j++) {
			   // Start indices are unpadded. They are moved into padded coordinates before
			   // indexing dst.
			   int x = ips[j]%mx + dxs; int y = ips[j]/mx + dys; np1 = 1;
			   ips1[j] = x+y*mx1;
			   // proceed in positive gradient direction until 'LastPoint'
			   while (np1 != 0 && dst[ips1[j] ] < dd) {
				   np1 = 0;
				   for (int k = 0; k < oi.length; k++) {
					   int xk = x+ix[k]; int yk = y+iy[k]; int zk = ips1[j] + oi[k];
					   if ((0 <= xk) && (xk < mx1) && (0 <= yk) && (yk < my1) && 
					      (dst[zk] > dst[ips1[j] ])) {
						  x = xk; y = yk; ips1[j] = zk;
						  np1 = 1;
					   }
				   }
			   }
		   }
		   //check if borders for target area are dd or bigger
		   np1 = 0;
		   // At least one climbed start must reach distance dd. Otherwise no region is returned.
		   for (int j = 0; (np1 == 0) && (j < ips.length); j++)
		      if (dst[ips1[j] ] >= dd) np1 = 1;
		   //if not the case, an empty result is returned
		   if (np1 == 0) return new int[0];
		   // The distance map is released before labelling to lower peak memory.
		   dst = null;
		}
		// do a normal region growing on mask msk1
		int[][] ib = xnLabeln.labelnBuf(mx1, my1, msk1, (nb>6)?8:4, np);
		// get unique numbers of buffers containing one of the starting points
		int[] ib1 = new int[ips1.length];
		// Each start is mapped to the label buffer holding its padded index.
		for (int j = 0; j < ips1.length; j++) ib1[j] = findBuffer(ib, ips1[j]);
		// Several starts in one component select it only once.
		int[] ib2 = xUnique.getUnique(ib1);
		// Starts that did not climb into the shrunk mask lie in no buffer (-1) and are skipped.
		if (ib2[0] < 0) ib2 = java.util.Arrays.copyOfRange(ib2, 1, ib2.length);
		// Without a diameter the result is plain region growing. The selected components are
		// concatenated into one index array.
		if (dd <= 0.0) {
		   // return all buffers requested as one buffer if requested
		   if (ib2.length == 1) return ib[ib2[0] ];
		   else {
		     int l = 0;
			 for (int j = 0; j < ib2.length; j++) {
				 int k = ib2[j];
				 l = l + ib[k].length;
			 }
			 int[] indc = new int[l];
			 int ii = 0;
			 for (int j = 0; j < ib2.length; j++) {
				 int k = ib2[j];
				 for (int j1 = 0; j1 < ib[k].length; j1++) indc[ii++] = ib[k][j1];
			 }
			 ib = null;
			 return indc;
		   }
		}
		// msk1 is rebuilt to hold only the components that contain a start point.
		msk1 = new boolean[msk1.length]; 
		for (int j = 0; j < ib2.length; j++) {
			int k = ib2[j];
			for (int j1 = 0; j1 < ib[k].length; j1++) msk1[ib[k][j1] ] = true;
		}
		ib = null;
		// create the ball masks
		Object[] on = createBallMsk(mx1, my1, dx, dy, dd, nbs, ix, iy);
		int[] dxg = (int[]) on[0], dyg = (int[]) on[1], lxg = (int[]) on[2];
		int[] dxs1 = (int[]) on[3], dys1 = (int[]) on[4], lxs1 = (int[]) on[5];
		on = null;
		// expand areas with a 'ball' but only for surface
		boolean[] msk2 = expandSurf(mx1, my1, msk1, ix, iy, oi, dxg, dyg, lxg, dxs1, dys1, lxs1, np);
		msk1 = null; dxg = null; dyg = null; lxg = null; dxs1 = null; dys1 = null; lxs1 = null;
		// filter target linear indices
		int l1 = 0, i1 = 0;
		// Two passes over the unpadded window of the padded grid: the first counts, the second
		// fills. i1 runs in step as the original linear index, so the returned indices refer to
		// the unpadded mask.
		for (int j1 = dys; j1 < (my+dys); j1++)
		   for (int j = dxs; j < (mx+dxs); j++)
		      if (msk[i1++] && msk2[j + j1*mx1]) l1++;
		int[] msk3 = new int[l1];
		l1 = 0; i1 = 0;
		for (int j1 = dys; j1 < (my+dys); j1++)
		   for (int j = dxs; j < (mx+dxs); j++) {
			  if (msk[i1] && msk2[j + j1*mx1]) msk3[l1++] = i1;
			  i1++;
		   }
		msk2 = null;
		return msk3;
	}
	
	/** Constrained three dimensional region growing.
	*
	* This method proceeds in the following manner.
	* With a 'diameter' a="senkrechte Entfernungen" image mask is made containing the positions which have a 
	* distance bigger than half the diameter to the outer surfaces.
	* Start points whose distance is smaller than the diameter are moved along the rising distance map;
	* if none of them reaches the diameter, an empty result is returned.
	* Then a normal region growing is done on this image mask and the buffers holding the start points
	* are selected. So the rest can be filtered out.
	* Then the selected area is expanded by iteratively checking for its borders and
	* setting the voxels within a ball of size 'diameter' around each border point.
	* If a border position has a neighbour in -x, -y and/or -z-direction which is also inside the mask, only the
	* edge of the ball is set around the position; in all other cases the full ball is set around the position.
	* Finally the positions of the original mask covered by the expanded area are returned.
	*
	* @param mx Number of voxels in first dimension
	* @param my Number of voxels in second dimension
	* @param mz Number of voxels in third dimension
	* @param dx Size of a voxel in x-direction
	* @param dy Size of a voxel in y-direction
	* @param dz Size of a voxel in z-direction
	* @param ips Start indices.
	* @param nb Number of neighbours (1, 6, 18, 26)
	* @param dd Diameter of the region growing constrain.
	* @param rc Border code.
	* @param msk Image volume mask
	* @param np Number of processes
	* @return Linear indices of the constrained region
	* @see xnLabeln.labelnBuf, xUnique.getUnique, createBallMsk, expandSurf
	******************************************************************************************/
	
	public static int[] conRegGrow3D(int mx, int my, int mz, double dx, double dy, double dz, int[] ips, int nb,
			double dd, int rc, boolean[] msk) {
		// Single-threaded form.
		return conRegGrow3D(mx, my, mz, dx, dy, dz, ips, nb, dd, rc, msk, 1);
   }
	
	public static int[] conRegGrow3D(int mx, int my, int mz, double dx, double dy, double dz, int[] ips, int nb,
			double dd, int rc, boolean[] msk, int np) {
		// Implementation 'mask only'
		// count the positions of masked starting points 
		int ni = 0;
		// Starts outside the mask are dropped. If none remain, the result is empty.
		for (int j = 0; j < ips.length; j++) if (msk[ips[j] ]) ni++;
		if (ni == 0) return new int[0];
		else if (ni < ips.length) {
		    int[] lips = new int[ni];
	    	ni = 0;
		    for (int j = 0; j < ips.length; j++) if (msk[ips[j] ]) lips[ni++] = ips[j];
		    ips = lips;
		}
		// parameters
		if (np <= 0) np = Runtime.getRuntime().availableProcessors();
		int dxs = 0, dys = 0, dzs = 0;
		int mx1 = mx, my1 = my, mz1 = mz;
		float[] dst = null;
		boolean[] msk1 = null;
		// understand the parameters
		int mxy = mx*my, mxy1 = mx*my;
		if (dd <= 0.0) msk1 = msk.clone();
		else {
		   if (((rc&1) > 0) && (mx>1)) { 
			 dys = (int) Math.round(dd/(2.0*dy)); 
			 my1 = my1 + 2*dys;
		   }
		   if (((rc&2) > 0) && (my>1)) { 
			 dxs = (int) Math.round(dd/(2.0*dx)); 
			 mx1 = mx1 + 2*dxs;
		   }
		   // Border bit 2 pads the z-direction by dzs slices at each end.
		   if (((rc&4) > 0) && (mz>1)) { 
			 dzs = (int) Math.round(dd/(2.0*dz)); 
			 mz1 = mz1 + 2*dzs;
		   }
		   mxy = mx*my; mxy1 = mx1*my1;
		   boolean[] bps = msk;
		   if (dxs > 0 || dys > 0 || dzs > 0) {
		      // enlarge the mask, the added border is set
		      bps = new boolean[mxy1*mz1];
		      // Padding voxels are inside the object for the distance transform.
		      for (int i = 0; i < bps.length; i++) bps[i] = true;
		      for (int j1 = 0; j1 < mz; j1++) {
		    	  for (int j = 0; j < my; j++) {
		    	  	  for (int i = 0; i < mx; i++) 
				    	 bps[i+dxs + (j+dys)*mx1 + (j1+dzs)*mxy1] = msk[i + j*mx + j1*mxy];
		    	  }
		      }
		   }
		   // create the distance map
		   dst = xEucDistTransDxyzF32.calcDist(mx1, my1, mz1, dx, dy, dz, bps, np);
		   // create mask msk1 with the positions farther than half the diameter from the surfaces
		   msk1 = new boolean[bps.length];
		   double dd2 = dd/2.0;
		   // Keeps positions farther than dd/2 from a surface.
		   for (int j = 0; j < bps.length; j++) if (dst[j] > dd2) msk1[j] = bps[j];
		}
		// create 'neighbours(nb))'
		int nbs = 26, np1 = -1;
		int[] oi = null, ix = null, iy = null, iz = null;
		int[] ips1 = ips.clone();
		// process border positions first if a positive diameter was given
		if (dd > 0.0) {
		   Object[] on = createNeighbours(mx1, my1, mz1, nbs);
		   oi = (int[]) on[0]; ix = (int[]) on[1]; iy = (int[]) on[2]; iz = (int[]) on[3];
		   // run over all starting points
		   for (int j = 0; j < ips.length; j++) {
			   // The linear start index is split into x, y, z and shifted into the padded volume.
			   int x = ips[j]%mx + dxs, y = (ips[j]/mx)%my + dys, z = ips[j]/(mx*my) + dzs;
		   	   np1 = 1; ips1[j] = x+y*mx1+z*mx1*my1;
		       // proceed in positive gradient direction until 'LastPoint'
		   	   while (np1 != 0 && dst[ips1[j] ] < dd) {
		   		   np1 = 0;
		   		   for (int k = 0; k < oi.length; k++) {
		   			   int xk = x+ix[k]; int yk = y+iy[k]; int zk = z+iz[k]; int jk = ips1[j] + oi[k];
		   			   if ((0 <= xk) && (xk < mx1) && (0 <= yk) && (yk < my1) && (0 <= zk) && 
		   			      (zk < mz1) && (dst[jk] > dst[ips1[j] ]) ) {
  					      x = xk; y = yk; z = zk; ips1[j] = jk;
						  np1 = 1;
		   			   }
		   		   }
		   	   }
		   }
		   //check if borders for target area are dd or bigger
		   np1 = 0;
		   // Empty result unless some start reached distance dd.
		   for (int j = 0; (np1 == 0) && (j < ips.length); j++) if (dst[ips1[j] ] >= dd) np1 = 1;
		   //if not the case, an empty result is returned
		   if (np1 == 0) return new int[0];
		   dst = null;
		}
		// do a normal region growing on mask msk1
		int[][] ib = xnLabeln.labelnBuf(mx1, my1, mz1, msk1, nb, np);
		// get unique numbers of buffers containing one of the starting points
		int[] ib1 = new int[ips1.length];
		for (int j = 0; j < ips1.length; j++) ib1[j] = findBuffer(ib, ips1[j]);
		int[] ib2 = xUnique.getUnique(ib1);
		if (ib2[0] < 0) ib2 = java.util.Arrays.copyOfRange(ib2, 1, ib2.length);
		if (dd <= 0.0) {
		   // return all buffers requested as one buffer if requested
		   if (ib2.length == 1) return ib[ib2[0] ];
		   else {
		     int l = 0;
			 for (int j = 0; j < ib2.length; j++) {
				 int k = ib2[j];
				 l = l + ib[k].length;
			 }
			 int[] indc = new int[l];
			 int ii = 0;
			 for (int j = 0; j < ib2.length; j++) {
				 int k = ib2[j];
				 for (int j1 = 0; j1 < ib[k].length; j1++) indc[ii++] = ib[k][j1];
			 }
			 ib = null;
			 return indc;
		   }
		}
		// filter buffer from ib[] to a mask msk1
		msk1 = new boolean[msk1.length]; 
		for (int j = 0; j < ib2.length; j++) {
			int k = ib2[j];
			for (int j1 = 0; j1 < ib[k].length; j1++) msk1[ib[k][j1] ] = true;
		}
		ib = null;
		// create the ball masks
		Object[] on = createBallMsk(mx1, my1, mz1, dx, dy, dz, dd, nbs, ix, iy, iz);
		int[] dxg = (int[]) on[0], dyg = (int[]) on[1], dzg = (int[]) on[2], lxg = (int[]) on[3];
		int[] dxs1 = (int[]) on[4], dys1 = (int[]) on[5], dzs1 = (int[]) on[6], lxs1 = (int[]) on[7];
		on = null;
		// expand areas with a 'ball' but only for surface
		boolean[] msk2 = expandSurf(mx1, my1, mz1, msk1, ix, iy, iz, oi, dxg, dyg, dzg, lxg, dxs1, dys1, 
				dzs1, lxs1, np);
		msk1 = null; dxg = null; dyg = null; dzg = null; lxg = null; dxs1 = null; dys1 = null; dzs1 = null; lxs1 = null;
		// filter target linear indices
		int l1 = 0, i1 = 0;
		// Maps the padded expansion back to original linear indices in two passes: count, then
		// fill.
		for (int j2 = dzs; j2 < (mz + dzs); j2++)
		   for (int j1 = dys; j1 < (my + dys); j1++)
		      for (int j = dxs; j < (mx + dxs); j++)
		         if (msk[i1++] && msk2[j + j1*mx1 + j2*mxy1]) l1++;
		int[] msk3 = new int[l1];
		l1 = 0; i1 = 0;
		for (int j2 = dzs; j2 < (mz + dzs); j2++)
			for (int j1 = dys; j1 < (my + dys); j1++)
				for (int j = dxs; j < (mx + dxs); j++) {
					if (msk[i1] && msk2[j + j1*mx1 + j2*mxy1]) msk3[l1++] = i1;
					i1++;
				}
		msk2 = null;
		return msk3;
	}
	
	/** Constrained three dimensional region growing for masks stored slice by slice.
	*
	* This method proceeds like the linear index version, but positions are given as 
	* pairs { x + y*mx, z } and the result is split into chunks to allow large volumes.
	*
	* @param mx Number of voxels in first dimension
	* @param my Number of voxels in second dimension
	* @param mz Number of voxels in third dimension
	* @param dx Size of a voxel in x-direction
	* @param dy Size of a voxel in y-direction
	* @param dz Size of a voxel in z-direction
	* @param ips2 Start positions as pairs { x + y*mx, z }.
	* @param nb Number of neighbours (1, 6, 18, 26)
	* @param dd Diameter of the region growing constrain.
	* @param rc Border code.
	* @param msk2 Image volume mask, one array per slice
	* @param np Number of processes
	* @return Chunks of positions { x + y*mx, z } of the constrained region
	* @see xnLabeln.labelnBuf, xUnique.getUnique, createBallMsk2, expandSurf
	******************************************************************************************/
	
	public static int[][][] conRegGrow3D(int mx, int my, int mz, double dx, double dy, double dz, int[][] ips2, int nb,
			double dd, int rc, boolean[][] msk2) {
		return conRegGrow3D(mx, my, mz, dx, dy, dz, ips2, nb, dd, rc, msk2, 1);
	}
	
	public static int[][][] conRegGrow3D(int mx, int my, int mz, double dx, double dy, double dz, int[][] ips2, int nb,
			double dd, int rc, boolean[][] msk2, int np) {
		// This variant prints the elapsed time of every stage to standard output.
		long time0 = System.currentTimeMillis(), timet = time0;
		System.out.println("start at: "+xTimer.calcDHMS(time0));
		// Implementation 'mask only'
		// count the positions of masked starting points 
		int ni = 0;
		// Starts are pairs { x + y*mx, z } and are looked up as msk2[z][x + y*mx].
		for (int j = 0; j < ips2.length; j++) if (msk2[ips2[j][1] ][ips2[j][0] ]) ni++;
		if (ni == 0) return new int[0][][];
		else if (ni < ips2.length) {
		    int[][] lips = new int[ni][];
	    	ni = 0;
		    for (int j = 0; j < ips2.length; j++) if (msk2[ips2[j][1] ][ips2[j][0] ]) lips[ni++] = ips2[j];
		    ips2 = lips;
		}
		// parameters
		if (np <= 0) np = Runtime.getRuntime().availableProcessors();
		int dxs = 0, dys = 0, dzs = 0;
		int mx1 = mx, my1 = my, mz1 = mz;
		float[][] dst2 = null;
		boolean[][] bps2 = null, msk1 = null;
		// understand the parameters
		int mxy = mx*my, mxy1 = mx*my;
		if (dd <= 0.0) {
			// Per-slice copy, so labelling cannot change the caller's mask.
			msk1 = new boolean[msk2.length][];
			for (int j = 0; j < msk2.length; j++) msk1[j] = msk2[j].clone();
		}
		else {
		   if (((rc&1) > 0) && (mx>1)) { 
			 dys = (int) Math.round(dd/(2.0*dy)); 
			 my1 = my1 + 2*dys;
		   }
		   if (((rc&2) > 0) && (my>1)) { 
			 dxs = (int) Math.round(dd/(2.0*dx)); 
			 mx1 = mx1 + 2*dxs;
		   }
		   if (((rc&4) > 0) && (mz>1)) { 
			 dzs = (int) Math.round(dd/(2.0*dz)); 
			 mz1 = mz1 + 2*dzs;
		   }
		   mxy = mx*my; mxy1 = mx1*my1;
		   bps2 = msk2;
		   if (dxs > 0 || dys > 0 || dzs > 0) {
		      // enlarge the mask, the added border is set
		      bps2 = new boolean[mz1][mxy1];
		      for (int j1 = 0; j1 < bps2.length; j1++) 
		    	  for (int j = 0; j < bps2[j1].length; j++) bps2[j1][j] = true;
		      for (int j1 = 0; j1 < mz; j1++) {
		    	  for (int j = 0; j < my; j++) {
		    	  	  for (int i = 0; i < mx; i++) 
				    	 bps2[j1+dzs][i+dxs + (j+dys)*mx1] = msk2[j1][i + j*mx];
		    	  }
		      }
		   }
		   // create the distance map
		   dst2 = xnEucDistTransDxyzF32.calcDist(mx1, my1, mz1, dx, dy, dz, bps2, np);
		   // create mask msk1 with the positions farther than half the diameter from the surfaces
		   msk1 = new boolean[bps2.length][bps2[0].length];
		   double dd2 = dd/2.0;
		   for (int j1 = 0; j1 < bps2.length; j1++) 
		      for (int j = 0; j < bps2[j1].length; j++) 
		    	 if (dst2[j1][j] > dd2) msk1[j1][j] = bps2[j1][j];
		   // The padded mask is dropped once msk1 holds the thresholded copy.
		   bps2 = null;
		}
		System.out.println("create distance map: "+xTimer.calcDHMS(System.currentTimeMillis()-timet));
		timet = System.currentTimeMillis();
		// create 'neighbours(nb))'
		int nbs = 26, np1 = -1;
		int[] ix = null, iy = null, iz = null;
		int[][] oi2 = null;
		// Independent copies of the start pairs. Pairs moved by climbing do not alter ips2.
		int[][] ips2_1 = new int[ips2.length][];
		for (int j = 0; j < ips2.length; j++) ips2_1[j] = ips2[j].clone();
		if (dd > 0.0) {
		   Object[] on = createNeighbours2(mx1, my1, mz1, nbs);
		   oi2 = (int[][]) on[0]; ix = (int[]) on[1]; iy = (int[]) on[2]; iz = (int[]) on[3];
		   // run over all starting points
		   for (int j = 0; j < ips2.length; j++) {
		       // z is shifted by dzs, and the in-slice index is rebuilt with the padded width mx1.
		       int x = ips2[j][0]%mx + dxs, y = ips2[j][0]/mx + dys, z = ips2[j][1]+dzs;
		       ips2_1[j] = new int[] { x + y*mx1, z }; np1 = 1;
		       // proceed in positive gradient direction until 'LastPoint'
		       while (np1 != 0 && dst2[ips2_1[j][1] ][ips2_1[j][0] ] < dd) {
		   		   np1 = 0; 
		   		   // run over all neighbours
		   		   for (int k = 0; k < oi2.length; k++) {
		   			   int xn = x+ix[k]; 
		   			   int yn = y+iy[k]; 
		   			   int zn = z+iz[k]; 
		   			   // Neighbour position as a pair: in-slice offset plus slice offset.
		   			   int[] p2n = new int[] { ips2_1[j][0] + oi2[k][0], ips2_1[j][1] + oi2[k][1] };
		   			   if ((0 <= xn) && (xn < mx1) && (0 <= yn) && (yn < my1) && (0 <= zn) && 
		   			      (zn < mz1) && (dst2[p2n[1] ][p2n[0] ] > dst2[ips2_1[j][1] ] [ips2_1[j][0] ])) {
					   	  x = xn; y = yn; z = zn; ips2_1[j] = p2n;
						  np1 = 1;
		   			   }
		   		   }
		       }
		   }
		   // check if borders for target area are dd or bigger
		   np1 = 0;
		   // Empty result unless some start reached distance dd.
		   for (int j = 0; (np1 == 0) && (j < ips2.length); j++) 
		      if (dst2[ips2_1[j][1] ][ips2_1[j][0] ] >= dd) np1 = 1;
		   // if not the case, an empty result is returned
		   if (np1 == 0) return new int[0][][];
		   dst2 = null;
		}
		System.out.println("create neighbours table: "+xTimer.calcDHMS(System.currentTimeMillis()-timet));
		timet = System.currentTimeMillis();
		// do a normal region growing on mask msk1
		int[][][][] ib = xnLabeln.labelnBuf(mx1, my1, mz1, msk1, nb, np);
		System.out.println("labelnBuf: "+xTimer.calcDHMS(System.currentTimeMillis()-timet));
		timet = System.currentTimeMillis();
		// get unique numbers of buffers containing one of the starting points
		int[] ib1 = new int[ips2_1.length];
		// Each start is located by matching both parts of its pair.
		for (int j = 0; j < ips2_1.length; j++) ib1[j] = findBuffer(ib, ips2_1[j]);
		int[] ib2 = xUnique.getUnique(ib1);
		if (ib2[0] < 0) ib2 = java.util.Arrays.copyOfRange(ib2, 1, ib2.length);
		System.out.println("findBuffer: "+xTimer.calcDHMS(System.currentTimeMillis()-timet));
		timet = System.currentTimeMillis();
		if (dd <= 0.0) {
		   // return all buffers requested as one buffer if requested
		   if (ib2.length == 1) return ib[ib2[0] ];
		   else {
		     // find the total number of entries of those buffers added to a certain list
		     long l = 0;
			 for (int j = 0; j < ib2.length; j++) {
				 int k = ib2[j];
				 for (int j1 = 0; j1 < ib[k].length; j1++) l += ib[k][j1].length;
			 }
			 // create indices array indc and fill in those indices
			 int maxint = Integer.MAX_VALUE/2;
			 // The output is split into chunks of Integer.MAX_VALUE/2 = 1073741823 entries so that
			 // no single array exceeds the int index range. For l = 2500000000 this gives ld = 2
			 // full chunks and lm = 352516354 in the last.
			 int ld = (int)(l/maxint), lm = (int)(l%maxint);
			 int[][][] indc = new int[ld+1][][];
			 for (int j = 0; j < ld; j++) indc[j] = new int[maxint][];
			 indc[ld] = new int[lm][];
			 int ik1 = 0, ik2  = 0;
			 for (int j = 0; j < ib2.length; j++) {
				 int k = ib2[j];
				 for (int j1 = 0; j1 < ib[k].length; j1++) 
				    for (int j3 = 0; j3 < ib[k][j1].length; j3++) {
				    	indc[ik1][ik2++] = ib[k][j1][j3];
		                // The writer moves to the next chunk when the current one is full.
		                if (ik2 >= maxint) { ik2 = 0; ik1++; }
				    }
			 }
			 ib = null;
			 System.out.println("mask of the label holding the intitial points requested: "
					        +xTimer.calcDHMS(System.currentTimeMillis()-timet));
			 return indc;
		   }
		}
		// filter buffers from ib[] to a mask msk2Lab
		boolean[][] msk2Lab = new boolean[msk1.length][msk1[0].length]; 
		for (int j = 0; j < ib2.length; j++) {
			int k = ib2[j];
			for (int j2 = 0; j2 < ib[k].length; j2++) 
			   for (int j1 = 0; j1 < ib[k][j2].length; j1++) 
			      msk2Lab[ib[k][j2][j1][1] ][ib[k][j2][j1][0] ] = true;
		}
		msk1 = null; ib = null;
		System.out.println("mask of the label holding the intitial point(s) requested: "
		        +xTimer.calcDHMS(System.currentTimeMillis()-timet));
		timet = System.currentTimeMillis();
		// create the ball masks
		Object[] on = createBallMsk2(mx1, my1, mz1, dx, dy, dz, dd, nbs, ix, iy, iz);
		int[] dxg = (int[]) on[0], dyg = (int[]) on[1], dzg = (int[]) on[2]; 
		int[][] oi2g = (int[][]) on[3];
		int[] dxs1 = (int[]) on[4], dys1 = (int[]) on[5], dzs1 = (int[]) on[6]; 
		int[][] oi2g1 = (int[][]) on[7];
		on = null;
		// expand areas with a 'ball' but only for surface
		boolean[][] mskG = expandSurf(mx1, my1, mz1, msk2Lab, ix, iy, iz, oi2, dxg, dyg, dzg, oi2g, dxs1, dys1, dzs1, oi2g1, np);
		System.out.println("create and expand with ball mask of size "+dd+": "
		        +xTimer.calcDHMS(System.currentTimeMillis()-timet));
		timet = System.currentTimeMillis();
		msk2Lab = null; dxg = null; dyg = null; dzg = null; oi2g = null; 
		dxs1 = null; dys1 = null; dzs1 = null; oi2g1 = null;
		// filter target positions
		// find the output dimension
		long nv = 0;
		for (int j1 = 0; j1 < mz; j1++) {
			int i1 = 0;
			for (int j = dys; j < (my + dys); j++)
	            for (int j2 = dxs; j2 < (mx + dxs); j2++)
	               if (msk2[j1][i1++] && mskG[j1+dzs][j2 + j*mx1]) nv++;
		}
		System.out.println("convert to resized indices a) "
		        +xTimer.calcDHMS(System.currentTimeMillis()-timet)+", "+nv+" voxels");
		int maxint = Integer.MAX_VALUE/2;
	    int l = (int)(nv/maxint);
		int lm = (int)(nv%maxint);
		// A further chunk is added only when a remainder exists, and the last chunk takes the
		// remainder.
		int[][][] indc = new int[l+(lm>0?1:0)][][];
		for (int j2 = 0; j2 < (indc.length-1); j2++) indc[j2] = new int[maxint][2];
		indc[indc.length-1] = new int[lm][2];
		System.out.println("convert to resized indices b) "
		        +xTimer.calcDHMS(System.currentTimeMillis()-timet));
		// fill indices in
		ni = 0; int l1 = 0;
		for (int j2 = 0; j2 < mz; j2++) {
			lm = 0;
			for (int j1 = dys; j1 < (my + dys); j1++)
				for (int j = dxs; j < (mx + dxs); j++)
					if (msk2[j2][lm++] && mskG[j2+dzs][j + j1*mx1]) {
						// Output pairs are converted back to unpadded coordinates: in-slice
						// (j1-dys)*mx + (j-dxs) and slice j2.
						indc[ni][l1][0] = (j1-dys)*mx + (j-dxs); indc[ni][l1++][1] = j2; 
						// Moves to the next chunk once the current one is full.
						if (l1 >= indc[ni].length) { l1 = 0; ni++; }
					}
		}
		System.out.println("convert to resized indices c) "
		        +xTimer.calcDHMS(System.currentTimeMillis()-timet));
		System.out.println("done: "+xTimer.calcDHMS(System.currentTimeMillis()-time0)
		                           +" at "+xTimer.calcDHMS(System.currentTimeMillis()));
		mskG = null;
		return indc;
	}
	
	/** Expand a mask by a 'ball'.
	*
	* This method proceeds in the following manner.
	* Only at 'border' voxels the method 'fillBall' is applied.
	* Two-dimensional implementation.
	*
	* @param mx Number of voxels in first dimension
	* @param my Number of voxels in second dimension
	* @param msk Input mask
	* @param nbDx The differences between the positions of resized indices.
	* @param nbDy The differences between the positions of resized indices.
	* @param nbLin The differences between the positions of linear indices.
	* @param ballDx The differences between the positions of resized indices inside the ball.
	* @param ballDy The differences between the positions of resized indices inside the ball.
	* @param ballLin The differences between the positions of linear indices inside the ball.
	* @param edgeDx The differences between the positions of resized indices at the 'edge' of the ball.
	* @param edgeDy The differences between the positions of resized indices at the 'edge' of the ball.
	* @param edgeLin The differences between the positions of linear indices at the 'edge' of the ball.
	* @return Expanded mask
	* @see fillBall, fillBall
	******************************************************************************************/
	
	public static boolean[] expandSurf(int mx, int my, boolean[] msk, int[] nbDx, int[] nbDy, int[] nbLin, 
							                       int[] ballDx, int[] ballDy, int[] ballLin, 
							                       int[] edgeDx, int[] edgeDy, int[] edgeLin) {
		// The result starts as a copy and is written separately from msk. Voxels filled in this
		// pass are therefore never seen as border voxels in the same pass, and the outcome does
		// not depend on the scan order.
		boolean[] msk1 = msk.clone();
		expandSurf(mx, my, msk, nbDx, nbDy, nbLin, 
		           ballDx, ballDy, ballLin, 
		           edgeDx, edgeDy, edgeLin, 0, msk.length, msk1);
		return msk1;
	}
	
	public static void expandSurf(int mx, int my, boolean[] msk, int[] nbDx, int[] nbDy, int[] nbLin, 
			                                     int[] ballDx, int[] ballDy, int[] ballLin, 
			                                     int[] edgeDx, int[] edgeDy, int[] edgeLin, 
			                                     int indi, int indm, boolean[] msk1) {
		int nb = 8;
		for (int j = indi; j < indm; j++) {
			if (msk[j]) {
				int x = j%mx; int y = (j/mx)%my; int i = j;
//				is border position?
				boolean bx = false;
				for (int k = 0; !bx && (k < nb); k++) {
					int xn = x+nbDx[k]; int yn = y+nbDy[k]; int in = i + nbLin[k];
					if ((0 <= xn) && (xn < mx) && (0 <= yn) && (yn < my) && !msk[in]) bx = true;
				}
				if (bx) {
					// A border voxel whose -x or -y neighbour is also in the mask gets only the
					// shell of the ball. Every other border voxel gets the full ball. Both writes
					// go to msk1 while the test reads msk.
					if (((x > 0) && msk[j-1]) || ((y > 0) && msk[j-mx])) fillBall(mx, my, msk1, x, y, i, edgeDx, edgeDy, edgeLin);
					else fillBall(mx, my, msk1, x, y, i, ballDx, ballDy, ballLin);
				}
			}
		}
	}
	
	/** Expand a mask by a 'ball'.
	*
	* This method proceeds in the following manner.
	* Only at 'border' voxels the method 'fillBall' is applied.
	* Three-dimensional implementation.
	*
	* @param mx Number of voxels in first dimension
	* @param my Number of voxels in second dimension
	* @param mz Number of voxels in third dimension
	* @param msk Input mask
	* @param nbDx The differences between the positions of resized indices.
	* @param nbDy The differences between the positions of resized indices.
	* @param nbDz The differences between the positions of resized indices.
	* @param nbLin The differences between the positions of linear indices.
	* @param ballDx The differences between the positions of resized indices inside the ball.
	* @param ballDy The differences between the positions of resized indices inside the ball.
	* @param ballDz The differences between the positions of resized indices inside the ball.
	* @param ballLin The differences between the positions of linear indices inside the ball.
	* @param edgeDx The differences between the positions of resized indices at the 'edge' of the ball.
	* @param edgeDy The differences between the positions of resized indices at the 'edge' of the ball.
	* @param edgeDz The differences between the positions of resized indices at the 'edge' of the ball.
	* @param edgeLin The differences between the positions of linear indices at the 'edge' of the ball.
	* @return Expanded mask
	* @see fillBall, fillBall
	******************************************************************************************/
	
	public static boolean[] expandSurf(int mx, int my, int mz, boolean[] msk, int[] nbDx, 
			                                     int[] nbDy, int[] nbDz, int[] nbLin,
			                                     int[] ballDx, int[] ballDy, int[] ballDz, 
			                                     int[] ballLin, int[] edgeDx, int[] edgeDy, 
			                                     int[] edgeDz, int[] edgeLin) {
		boolean[] msk1 = msk.clone();
		expandSurf(mx, my, mz, msk, nbDx, nbDy, nbDz, nbLin, 
				   ballDx, ballDy, ballDz, ballLin, 
				   edgeDx, edgeDy, edgeDz, edgeLin, 
				   0, msk.length, msk1);
		return msk1;
	}
	
	public static void expandSurf(int mx, int my, int mz, boolean[] msk, int[] nbDx, int[] nbDy, int[] nbDz, int[] nbLin, 
								 int[] ballDx, int[] ballDy, int[] ballDz, int[] ballLin, 
								 int[] edgeDx, int[] edgeDy, int[] edgeDz, int[] edgeLin, 
								 int indi, int indm, boolean[] msk1) {
		int nb = 26;
		for (int j = indi; j < indm; j++) {
			if (msk[j]) {
				int x = j%mx; int y = (j/mx)%my; int z = j/(mx*my); int i = j;
//				is border position?
				boolean bx = false;
				for (int k = 0; !bx && (k < nb); k++) {
					int xn = x+nbDx[k]; int yn = y+nbDy[k]; int zn = z+nbDz[k]; int in = i + nbLin[k];
					if ((0 <= xn) && (xn < mx) && (0 <= yn) && (yn < my) && 
					   (0 <= zn) && (zn < mz) && !msk[in]) bx = true;
				}
				if (bx) {
				   // 3D form of the same rule: a masked predecessor in -x, -y or -z selects the
				   // shell.
				   if (((x > 0) && msk[j-1]) || ((y > 0) && msk[j-mx]) || ((z > 0) && msk[j-mx*my])) 
					  fillBall(mx, my, mz, msk1, x, y, z, i, edgeDx, edgeDy, edgeDz, edgeLin);
				   else fillBall(mx, my, mz, msk1, x, y, z, i, ballDx, ballDy, ballDz, ballLin);
				}
			}
		}
	}
	
	/** Expand a mask by a 'ball' (mask stored slice by slice).
	*
	* This method proceeds in the following manner.
	* Only at 'border' voxels the method 'fillBall' is applied.
	* Three-dimensional implementation.
	*
	* @param mx Number of voxels in first dimension
	* @param my Number of voxels in second dimension
	* @param mz Number of voxels in third dimension
	* @param msk Input mask
	* @param nbDx The differences between the positions of resized indices.
	* @param nbDy The differences between the positions of resized indices.
	* @param nbDz The differences between the positions of resized indices.
	* @param nbPos2 The differences between the positions { x + y*mx, z }.
	* @param ballDx The differences between the positions of resized indices inside the ball.
	* @param ballDy The differences between the positions of resized indices inside the ball.
	* @param ballDz The differences between the positions of resized indices inside the ball.
	* @param ballPos2 The differences between the positions { x + y*mx, z } inside the ball.
	* @param edgeDx The differences between the positions of resized indices at the 'edge' of the ball.
	* @param edgeDy The differences between the positions of resized indices at the 'edge' of the ball.
	* @param edgeDz The differences between the positions of resized indices at the 'edge' of the ball.
	* @param edgePos2 The differences between the positions { x + y*mx, z } at the 'edge' of the ball.
	* @return Expanded mask
	* @see fillBall, fillBall
	******************************************************************************************/
	
	public static boolean[][] expandSurf(int mx, int my, int mz, boolean[][] msk, int[] nbDx, 
			                                       int[] nbDy, int[] nbDz, int[][] nbPos2,
			                                       int[] ballDx, int[] ballDy, int[] ballDz, 
			                                       int[][] ballPos2, int[] edgeDx, int[] edgeDy, 
			                                       int[] edgeDz, int[][] edgePos2) {
		// Each slice is copied separately so msk1 shares no rows with msk.
		boolean[][] msk1 = new boolean[msk.length][];
		for (int j = 0; j < msk.length; j++) msk1[j] = msk[j].clone();
		expandSurf(mx, my, mz, msk, nbDx, nbDy, nbDz, nbPos2, 
				   ballDx, ballDy, ballDz, ballPos2, 
				   edgeDx, edgeDy, edgeDz, edgePos2, 
				   new int[] {0,0}, new int[] {msk[0].length, msk.length}, msk1);
		return msk1;
	}
	
	public static void expandSurf(int mx, int my, int mz, boolean[][] msk, int[] nbDx, int[] nbDy, int[] nbDz, int[][] nbPos2, 
								 int[] ballDx, int[] ballDy, int[] ballDz, int[][] ballPos2, 
								 int[] edgeDx, int[] edgeDy, int[] edgeDz, int[][] edgePos2, 
								 int[] inds, int[] indm, boolean[][] msk1) {
		int nb = 26;
		for (int j1 = inds[1]; j1 < indm[1]; j1++) 
		   for (int j = inds[0]; j < indm[0]; j++) {
		      if (msk[j1][j]) {
		         // y = j/mx needs no modulo here because j is an index within one slice.
		         int x = j%mx; int y = j/mx; int z = j1; int i = j; int[] i2 = new int[] { j, j1 };
		         // is border position?
		         boolean bx = false;
		         for (int k = 0; !bx && (k < nb); k++) {
		        	 int xn = x+nbDx[k]; 
		        	 int yn = y+nbDy[k]; 
		        	 int zn = z+nbDz[k];
		        	 // Only the in-slice part i2n[0] is used to read msk. The slice comes from zn.
		        	 int[] i2n = new int[] { i + nbPos2[k][0], j1 + nbPos2[k][1] };
		        	 if ((0 <= xn) && (xn < mx) && (0 <= yn) && (yn < my) && 
		        			 (0 <= zn) && (zn < mz) && !msk[zn][i2n[0] ]) bx = true;
		         }
		         if (bx) {
		         	// The -z neighbour is the same in-slice index j in slice z-1.
		         	if (((x > 0) && msk[z][j-1]) || ((y > 0) && msk[z][j-mx]) || ((z > 0) && msk[z-1][j])) 
		         		fillBall(mx, my, mz, msk1, x, y, z, i2, edgeDx, edgeDy, edgeDz, edgePos2);
		         	else fillBall(mx, my, mz, msk1, x, y, z, i2, ballDx, ballDy, ballDz, ballPos2);
		         }
		      }
		   }
	}
	
	/** 'Fills' 'a ball' inplace into a mask.
	*
	* Two-dimensional implementation.
	*
	* @param mx Number of voxels in first dimension
	* @param my Number of voxels in second dimension
	* @param msk Mask
	* @param x Position
	* @param y Position
	* @param i Linear position
	* @param dx The differences between the positions of resized indices inside the ball.
	* @param dy The differences between the positions of resized indices inside the ball.
	* @param dl The differences between the positions of linear indices inside the ball.
	******************************************************************************************/
	
	public static void fillBall(int mx, int my, boolean[] msk, int x, int y, int i, 
			                                              int[] dx, int[] dy, int[] dl) {
		for (int k = 0; k < dl.length; k++) {
			// Bounds are checked on coordinates, not on the linear index. An offset that would
			// wrap into the next row or slice is skipped instead of set.
			if (0 <= x + dx[k] && x + dx[k] < mx && 0 <= y + dy[k] && y + dy[k] < my)
			msk[i + dl[k] ] = true;
		}
	}
	
	/** 'Fills' 'a ball' inplace into a mask.
	*
	* Three-dimensional implementation.
	*
	* @param mx Number of voxels in first dimension
	* @param my Number of voxels in second dimension
	* @param mz Number of voxels in third dimension
	* @param msk Mask
	* @param x Position
	* @param y Position
	* @param z Position
	* @param i Linear position
	* @param dx The differences between the positions of resized indices inside the ball.
	* @param dy The differences between the positions of resized indices inside the ball.
	* @param dz The differences between the positions of resized indices inside the ball.
	* @param dl The differences between the positions of linear indices inside the ball.
	******************************************************************************************/
	
	public static void fillBall(int mx, int my, int mz, boolean[] msk, int x, int y, int z, int i, int[] dx, int[] dy, 
							                                                                  int[] dz, int[] dl) {
		for (int k = 0; k < dl.length; k++) {
			// Same coordinate check in 3D: an offset leaving the box in x, y or z is skipped.
			if (0 <= x + dx[k] && x + dx[k] < mx && 0 <= y + dy[k] && y + dy[k] < my &&
				0 <= z + dz[k] && z + dz[k] < mz)
				msk[i + dl[k] ] = true;
		}
	}
	
	/** 'Fills' 'a ball' inplace into a mask stored slice by slice.
	*
	* Three-dimensional implementation.
	*
	* @param mx Number of voxels in first dimension
	* @param my Number of voxels in second dimension
	* @param mz Number of voxels in third dimension
	* @param msk Mask
	* @param x Position
	* @param y Position
	* @param z Position
	* @param i2 Position { x + y*mx, z }
	* @param dx The differences between the positions of resized indices inside the ball.
	* @param dy The differences between the positions of resized indices inside the ball.
	* @param dz The differences between the positions of resized indices inside the ball.
	* @param dl2 The differences between the positions { x + y*mx, z } inside the ball.
	******************************************************************************************/
	
	public static void fillBall(int mx, int my, int mz, boolean[][] msk, int x, int y, int z, int[] i2, int[] dx, 
							                                                            int[] dy, int[] dz, int[][] dl2) {
		// The slice is addressed by i2[1] + dz offset and the in-slice index by i2[0] + dl2[k][0].
		// Both stay in range because of the coordinate check.
		for (int k = 0; k < dl2.length; k++) 
			if (0 <= x+dx[k] && x+dx[k] < mx && 0 <= y+dy[k] && y+dy[k] < my &&
			    0 <= z+dz[k] && z+dz[k] < mz)
				msk[i2[1] + dl2[k][1] ][i2[0] + dl2[k][0] ] = true;
	}
	
	/** Create 'a ball'.
	*
	* Two-dimensional implementation.
	*
	* @param mx Number of voxels in first dimension
	* @param my Number of voxels in second dimension
	* @param dx Size of a voxel in x-direction
	* @param dy Size of a voxel in y-direction
	* @param dd Diameter of the region growing constrain
	* @param nb Number of neighbours
	* @param nbdx The differences between the positions of resized indices to navigate to the neighbours.
	* @param nbdy The differences between the positions of resized indices to navigate to the neighbours.
	* @return Object[] { dxg, dyg, lxg, dxg1, dyg1, lxg1 } - dxg The differences between the positions of resized 
	* indices inside the ball. dyg The differences between the positions of resized indices inside the ball. 
	* dlg The differences between the positions of linear indices inside the ball. dxg1 The differences between 
	* the positions of resized indices at the 'edge' of the ball. dyg1 The differences between the positions of 
	* resized indices at the 'edge' of the ball. dlg1 The differences between the positions of linear indices at 
	* the 'edge' of the ball.
	******************************************************************************************/
	
	public static Object[] createBallMsk(int mx, int my, double dx, double dy, double dd, int nb, int[] nbdx, int[] nbdy) {
		// create a mask for 'a ball'
	    int nx = 2 * (int) Math.ceil(dd/(2.0*dx)) + 1;
		// The ball box spans nx = 2*ceil(dd/(2*dx))+1 voxels per axis. For dd = 5 and dx = 1 this
		// gives ceil(2.5) = 3, so nx = 7. The loops below run from -ny..ny and -nx..nx, which is
		// wider than the ball, and the radius test alone decides membership.
		int ny = 2 * (int) Math.ceil(dd/(2.0*dy)) + 1;   // note: at least 3 voxels are necessary to have 
		                                                 // more than one primary direction
		// create the mask with one voxel in the neigbourhood
		int mx1 = nx+2, my1 = ny+2;
		int[] dxg = new int[nx*ny], dyg = new int[nx*ny], lxg = new int[nx*ny];
		boolean[] mskg = new boolean[mx1*my1];
		int n = 0;
		for (int y = -ny; y <= ny; y++)
		   for (int x = -nx; x <= nx; x++)
		      if ( (Math.pow(x*dx, 2) + Math.pow(y*dy, 2)) <= Math.pow(dd/2.0, 2)) {
		         // lxg uses the mx of the grid the ball is applied to, not of the ball box. The
		         // offsets are added directly to linear indices of the padded volume, so mx must
		         // be the width of that volume.
		         dxg[n] = x; dyg[n] = y; lxg[n] = x + y*mx;
		         mskg[(x+mx1/2)+(y+my1/2)*mx1] = true; 
		         n++;
		      }
		// retain all of the ball, full size
		int[] dxg1 = new int[n], dyg1 = new int[n], lxg1 = new int[n];
		System.arraycopy(dxg,0,dxg1,0,n); dxg = null;
		System.arraycopy(dyg,0,dyg1,0,n); dyg = null;
		System.arraycopy(lxg,0,lxg1,0,n); lxg = null;
		// retain only those target 'balls' that has a surface point
		n = 0;   // number of positions for the top and bottom images
		int[] dxs = new int[dxg1.length], dys = new int[dxg1.length], lxs = new int[dxg1.length];
		// Keeps only the ball voxels that have at least one of the nb neighbours outside the ball.
		// This is the shell used for positions whose predecessor already carries a ball.
		for (int j = 0; j < dxg1.length; j++) {
			boolean bx = false;
			for (int k = 0; (!bx) && (k < nb); k++)
				if (!mskg[dxg1[j] + mx1/2 + nbdx[k] + (dyg1[j] + nbdy[k] + my1/2)*mx1]) bx = true;
			if (bx) { dxs[n] = dxg1[j]; dys[n] = dyg1[j]; lxs[n++] = lxg1[j]; }
		}
		// return target 'ball' both the complete version and the border version
		int[] dxg2 = new int[n], dyg2 = new int[n], lxg2 = new int[n];
		System.arraycopy(dxs, 0, dxg2, 0, n); dxs = null;
		System.arraycopy(dys, 0, dyg2, 0, n); dys = null;
		System.arraycopy(lxs, 0, lxg2, 0, n); lxs = null;
		return new Object[] { dxg1, dyg1, lxg1, dxg2, dyg2, lxg2 };	
	}
	
	/** Create 'a ball'.
	*
	* Three-dimensional implementation.
	*
	* @param mx Number of voxels in first dimension
	* @param my Number of voxels in second dimension
	* @param mz Number of voxels in third dimension
	* @param dx Size of a voxel in x-direction
	* @param dy Size of a voxel in y-direction
	* @param dz Size of a voxel in z-direction
	* @param dd Diameter of the region growing constrain
	* @param nb Number of neighbours
	* @param nbdx The differences between the positions of resized indices to navigate to the neighbours.
	* @param nbdy The differences between the positions of resized indices to navigate to the neighbours.
	* @param nbdz The differences between the positions of resized indices to navigate to the neighbours.
	* @return Object[] { dxg, dyg, dzg, lxg, dxg1, dyg1, dzg1, lxg1 } - dxg The differences between the positions 
	* of resized indices inside the ball. dyg The differences between the positions of resized indices inside the 
	* ball. dzg The differences between the positions of resized indices inside the ball. dlg The differences between 
	* the positions of linear indices inside the ball. dxg1 The differences between the positions of resized indices 
	* at the 'edge' of the ball. dyg1 The differences between the positions of resized indices at the 'edge' of the 
	* ball. dzg1 The differences between the positions of resized indices at the 'edge' of the ball. dlg1 The 
	* differences between the positions of linear indices at the 'edge' of the ball.
	******************************************************************************************/
	
	public static Object[] createBallMsk(int mx, int my, int mz, double dx, double dy, double dz, double dd, int nb, 
			                                                                   int[] nbdx, int[] nbdy, int[] nbdz) {
		// create a mask for 'a ball'
	    int nx = 2 * (int) Math.ceil(dd/(2.0*dx)) + 1;
		// Same sizing as the 2D case, applied per axis. Each axis uses its own voxel size, so an
		// anisotropic voxel gives an ellipsoid of voxels around a metric ball of diameter dd.
		int ny = 2 * (int) Math.ceil(dd/(2.0*dy)) + 1;
		int nz = 2 * (int) Math.ceil(dd/(2.0*dz)) + 1;   // note: at least 3 voxels are necessary to have
		                                                 // more than 2 primary directions
		// create the mask with one voxel in the neigbourhood
		int mx1 = nx+2, my1 = ny+2, mz1 = nz+2;
		int[] dxg = new int[nx*ny*nz], dyg = new int[nx*ny*nz], dzg = new int[nx*ny*nz], lxg = new int[nx*ny*nz];
		boolean[] mskg = new boolean[mx1*my1*mz1];
		int n = 0;
		for (int z = -nz; z <= nz; z++)
		   for (int y = -ny; y <= ny; y++)
		      for (int x = -nx; x <= nx; x++)
		         if ( (Math.pow(x*dx, 2)+Math.pow(y*dy, 2)+Math.pow(z*dz, 2)) <= Math.pow(dd/2.0, 2)) {
		             // lxg combines x, y and z with mx and mx*my of the padded volume. The linear
		             // offsets are only valid for a volume of exactly that width and height.
		             dxg[n] = x; dyg[n] = y; dzg[n] = z; lxg[n] = x + y*mx + z*mx*my;
		             mskg[(x+mx1/2)+(y+my1/2)*mx1+(z+mz1/2)*mx1*my1] = true; 
		             n++;
		         }
		// retain all of the ball, full size
		int[] dxg1 = new int[n], dyg1 = new int[n], dzg1 = new int[n], lxg1 = new int[n];
		System.arraycopy(dxg,0,dxg1,0,n); dxg = null;
		System.arraycopy(dyg,0,dyg1,0,n); dyg = null;
		System.arraycopy(dzg,0,dzg1,0,n); dzg = null;
		System.arraycopy(lxg,0,lxg1,0,n); lxg = null;
		// retain only those target 'balls' that has a surface point
		n = 0;   // number of positions for the top and bottom images
		int[] dxs = new int[dxg1.length], dys = new int[dxg1.length], dzs = new int[dxg1.length];
		int[] lxs = new int[dxg1.length];
		// The shell keeps ball voxels with a neighbour outside the ball under the nb connectivity
		// passed in. A smaller nb gives a thinner shell.
		for (int j = 0; j < dxg1.length; j++) {
			boolean bx = false;
			for (int k = 0; (!bx) && (k < nb); k++)
				if (!mskg[dxg1[j] + mx1/2 + nbdx[k] + (dyg1[j] + nbdy[k] + my1/2)*mx1 + 
				         (dzg1[j] + nbdz[k] + mz1/2)*mx1*my1]) bx = true;
			if (bx) { dxs[n] = dxg1[j]; dys[n] = dyg1[j]; dzs[n] = dzg1[j]; lxs[n++] = lxg1[j]; }
		}
		// return target 'ball' both the complete version and the border version
		int[] dxg2 = new int[n], dyg2 = new int[n], dzg2 = new int[n], lxg2 = new int[n];
		System.arraycopy(dxs, 0, dxg2, 0, n); dxs = null;
		System.arraycopy(dys, 0, dyg2, 0, n); dys = null;
		System.arraycopy(dzs, 0, dzg2, 0, n); dzs = null;
		System.arraycopy(lxs, 0, lxg2, 0, n); lxs = null;
		return new Object[] { dxg1, dyg1, dzg1, lxg1, dxg2, dyg2, dzg2, lxg2 };
	}
	
	/** Create 'a ball' with positions { x + y*mx, z }.
	*
	* Three-dimensional implementation.
	*
	* @param mx Number of voxels in first dimension
	* @param my Number of voxels in second dimension
	* @param mz Number of voxels in third dimension
	* @param dx Size of a voxel in x-direction
	* @param dy Size of a voxel in y-direction
	* @param dz Size of a voxel in z-direction
	* @param dd Diameter of the region growing constrain
	* @param nb Number of neighbours
	* @param nbdx The differences between the positions of resized indices to navigate to the neighbours.
	* @param nbdy The differences between the positions of resized indices to navigate to the neighbours.
	* @param nbdz The differences between the positions of resized indices to navigate to the neighbours.
	* @return Object[] { dxg, dyg, dzg, pg, dxg1, dyg1, dzg1, pg1 } - dxg The differences between the positions 
	* of resized indices inside the ball. dyg The differences between the positions of resized indices inside the 
	* ball. dzg The differences between the positions of resized indices inside the ball. pg The differences between 
	* the positions { x + y*mx, z } inside the ball. dxg1 The differences between the positions of resized indices 
	* at the 'edge' of the ball. dyg1 The differences between the positions of resized indices at the 'edge' of the 
	* ball. dzg1 The differences between the positions of resized indices at the 'edge' of the ball. pg1 The 
	* differences between the positions { x + y*mx, z } at the 'edge' of the ball.
	******************************************************************************************/
	
	public static Object[] createBallMsk2(int mx, int my, int mz, double dx, double dy, double dz, double dd, int nb, 
			                                                                   int[] nbdx, int[] nbdy, int[] nbdz) {
		// create a mask for 'a ball'
	    int nx = 2 * (int) Math.ceil(dd/(2.0*dx)) + 1;
		int ny = 2 * (int) Math.ceil(dd/(2.0*dy)) + 1;   // note: at least 3 voxels are necessary to have 
		int nz = 2 * (int) Math.ceil(dd/(2.0*dz)) + 1;   // more than 2 primary directions
		// create the mask with one voxel in the neigbourhood
		int mx1 = nx+2, my1 = ny+2, mz1 = nz+2;
		int[] dxg = new int[nx*ny*nz], dyg = new int[nx*ny*nz], dzg = new int[nx*ny*nz];
		int[][] pg2 = new int[nx*ny*nz][2];
		boolean[] mskg = new boolean[mx1*my1*mz1];
		int n = 0;
		for (int z = -nz; z <= nz; z++)
			for (int y = -ny; y <= ny; y++)
				for (int x = -nx; x <= nx; x++)
					if ( (Math.pow(x*dx, 2)+Math.pow(y*dy, 2)+Math.pow(z*dz, 2)) <= Math.pow(dd/2.0, 2)) {
						// Offsets are stored as pairs { x + y*mx, z }, matching the slice-by-slice
						// mask. The in-slice part never carries z.
						dxg[n] = x; dyg[n] = y; dzg[n] = z; pg2[n][0] = x + y*mx; pg2[n][1] = z;
						mskg[(x+mx1/2)+(y+my1/2)*mx1+(z+mz1/2)*mx1*my1] = true; 
						n++;
					}
		// retain all of the ball, full size
		int[] dxg1 = new int[n], dyg1 = new int[n], dzg1 = new int[n];
		int[][] pg1 = new int[n][];
		System.arraycopy(dxg,0,dxg1,0,n); dxg = null;
		System.arraycopy(dyg,0,dyg1,0,n); dyg = null;
		System.arraycopy(dzg,0,dzg1,0,n); dzg = null;
		// Only row references are copied, so pg1 and the shell pg2s share their int[2] rows.
		System.arraycopy(pg2,0,pg1,0,n); pg2 = null;
		// retain only those target 'balls' that has a surface point
		n = 0;   // number of positions for the top and bottom images
		int[] dxs = new int[dxg1.length], dys = new int[dxg1.length], dzs = new int[dxg1.length];
		int[][] pg2s1 = new int[dxg1.length][];
		for (int j = 0; j < dxg1.length; j++) {
			boolean bx = false;
			for (int k = 0; (!bx) && (k < nb); k++)
				if (!mskg[dxg1[j] + mx1/2 + nbdx[k] + (dyg1[j] + nbdy[k] + my1/2)*mx1 + 
				         (dzg1[j] + nbdz[k] + mz1/2)*mx1*my1]) bx = true;
			if (bx) { dxs[n] = dxg1[j]; dys[n] = dyg1[j]; dzs[n] = dzg1[j]; pg2s1[n++] = pg1[j]; }
		}
		// return target 'ball' both the complete version and the border version
		int[] dxg2 = new int[n], dyg2 = new int[n], dzg2 = new int[n];
		int[][] pg2s = new int[n][];
		System.arraycopy(dxs, 0, dxg2, 0, n); dxs = null;
		System.arraycopy(dys, 0, dyg2, 0, n); dys = null;
		System.arraycopy(dzs, 0, dzg2, 0, n); dzs = null;
		System.arraycopy(pg2s1, 0, pg2s, 0, n); pg2s1 = null;
		return new Object[] { dxg1, dyg1, dzg1, pg1, dxg2, dyg2, dzg2, pg2s };
	}
	
	/** Create the offsets of the neighbour positions.
	*
	* Two-dimensional implementation.
	*
	* @param mx Number of voxels in first dimension
	* @param my Number of voxels in second dimension
	* @param nb Number of neighbours (1, 4, 8)
	* @return Object[] { oi, ix, iy } - oi The linear index offsets of the neighbours. ix The differences between the 
	* positions of resized indices to navigate to the neighbours. iy The differences between the positions of 
	* resized indices to navigate to the neighbours.
	******************************************************************************************/
		
	private static Object[] createNeighbours(int mx, int my, int nb) {
		// Valid counts are 1, 4 and 8. For 1 the arrays hold one zero offset.
		if ((nb!=1) && (nb!=4) && (nb!=8)) throw new IllegalArgumentException("Wrong value for 'neighbours' = "+nb);
		int[] ix = new int[nb], iy = new int[nb], oi = new int[nb];
		if(nb==1) return new Object[] { oi, ix, iy };
		int n = 0;
		for (int i = -1; i <= 1; i++) {
			for (int j = -1; j <= 1; j++) {
				int p=Math.abs(i)+Math.abs(j);
				// Axis neighbours are always included. Diagonals are added when nb >= 6, which
				// among the valid values means 8.
				if (p==1 || (p==2 && nb>=6)) {
					ix[n] = j; iy[n] = i; n++;
				}
			}
		}
		// The linear offsets must use the mx of the grid they index.
		for (int i = 0; i < oi.length; i++) oi[i] = ix[i] + iy[i]*mx;
		return new Object[] { oi, ix, iy };
	} // end createNeighbours

	
	/** Create the offsets of the neighbour positions.
	*
	* Three-dimensional implementation.
	*
	* @param mx Number of voxels in first dimension
	* @param my Number of voxels in second dimension
	* @param mz Number of voxels in third dimension
	* @param nb Number of neighbours (1, 6, 18, 26)
	* @return Object[] { oi, ix, iy, iz } - oi The linear index offsets of the neighbours. ix The differences between the 
	* positions of resized indices to navigate to the neighbours. iy The differences between the positions of resized 
	* indices to navigate to the neighbours. iz The differences between the positions of resized indices to navigate 
	* to the neighbours.
	******************************************************************************************/
	
	private static Object[] createNeighbours(int mx, int my, int mz, int nb) {
		// Valid counts are 1, 6, 18 and 26. For 1 the arrays hold one zero offset.
		if ((nb!=1) && (nb!=6) && (nb!=18) && (nb!=26)) throw new IllegalArgumentException("Wrong value for 'neighbours' = "+nb);
		int[] ix = new int[nb], iy = new int[nb], iz = new int[nb], oi = new int[nb];
		if (nb==1) return new Object[] { oi, ix, iy, iz };
		int n = 0;
		for (int i = -1; i <= 1; i++) {
			for (int j = -1; j <= 1; j++) {
				for (int k = -1; k <= 1; k++) {
					int p=Math.abs(i)+Math.abs(j)+Math.abs(k);
					// 6 face neighbours, plus 12 edge neighbours for 18 and 26, plus 8 corners for
					// 26.
					if (p==1 || (p==2 && nb>=12) || (p==3 && nb>=26)) {
						ix[n] = k; iy[n] = j; iz[n] = i; n++;
					}
				}
			}
		}
		// The linear offsets depend on mx and my of the indexed volume.
		for (int i = 0; i < oi.length; i++) oi[i] = ix[i] + iy[i]*mx + iz[i]*mx*my;
		return new Object[] { oi, ix, iy, iz };
	} // end createNeighbours


	/** Create the offsets of the neighbour positions as pairs { x + y*mx, z }.
	*
	* Three-dimensional implementation.
	*
	* @param mx Number of voxels in first dimension
	* @param my Number of voxels in second dimension
	* @param mz Number of voxels in third dimension
	* @param nb Number of neighbours (1, 6, 18, 26)
	* @return Object[] { oi2, ix, iy, iz } - oi2 The offsets { x + y*mx, z } of the neighbours. ix The differences between the 
	* positions of resized indices to navigate to the neighbours. iy The differences between the positions of resized 
	* indices to navigate to the neighbours. iz The differences between the positions of resized indices to navigate 
	* to the neighbours.
	******************************************************************************************/
	
	private static Object[] createNeighbours2(int mx, int my, int mz, int nb) {
		if ((nb!=1) && (nb!=6) && (nb!=18) && (nb!=26)) throw new IllegalArgumentException("Wrong value for 'neighbours' = "+nb);
		int[] ix = new int[nb], iy = new int[nb], iz = new int[nb];
		int[][] oi2 = new int[nb][2];
		if (nb==1) return new Object[] { oi2, ix, iy, iz };
		int n = 0;
		for (int i = -1; i <= 1; i++) {
			for (int j = -1; j <= 1; j++) {
				for (int k = -1; k <= 1; k++) {
					int p=Math.abs(i)+Math.abs(j)+Math.abs(k);
					if (p==1 || (p==2 && nb>=12) || (p==3 && nb>=26)) {
						ix[n] = k; iy[n] = j; iz[n] = i; n++;
					}
				}
			}
		}
		for (int i = 0; i < oi2.length; i++) {
			// The in-slice offset x + y*mx is paired with the slice offset z.
			oi2[i][0] = ix[i] + iy[i]*mx; oi2[i][1] = iz[i];
		}
		return new Object[] { oi2, ix, iy, iz };
	} // end createNeighbours
	
	/** Expand a mask by a 'ball' [multi threading version].
	*
	* Two-dimensional implementation.
	*
	******************************************************************************************/
	
	public static boolean[] expandSurf(int mx, int my, boolean[] msk, 
											       int[] nbdx, int[] nbdy, int[] nbdl, 
											       int[] ballDx, int[] ballDy, int[] ballDLin, 
											       int[] edgedx, int[] edgedy, int[] edgeDLin, 
											       int np) {
		// multi threading version
		if (np == 1) return expandSurf(mx, my, msk, nbdx, nbdy, nbdl, ballDx, ballDy, ballDLin, 
				                                        edgedx, edgedy, edgeDLin);
		else if (np <= 0) np = Runtime.getRuntime().availableProcessors();
		// All workers share the one output msk1 and read the unchanged msk.
		boolean[] msk1 = msk.clone();
		ExpandSurfThread[] pt = new ExpandSurfThread[np];
		for (int j = 0; j < np; j++) {
			// Contiguous index ranges cover 0..mx*my exactly once. For mx*my = 100 and np = 3 the
			// ranges are 0-33, 33-66 and 66-100. Threads only read msk and only set entries of
			// msk1 to true, so overlapping ball writes from different ranges all end as true.
			int indi = (int)((long)j*mx*my/np); int indm = (int)((long)(j+1)*mx*my/np);
			pt[j] = new ExpandSurfThread(mx, my, msk, nbdx, nbdy, nbdl, 
					                                  ballDx, ballDy, ballDLin, 
					                                  edgedx, edgedy, edgeDLin, 
					                                  indi, indm, msk1);
			pt[j].start();
		}
		// join
		try {
			// All workers are joined before msk1 is returned, so the caller sees every write.
			for (int j = 0; j < np; j++) pt[j].join();
		} catch (InterruptedException eie) {}
		for (int j = 0; j < np; j++) pt[j] = null;
		pt = null;
		return msk1;
	}
	
	/** Expand a mask by a 'ball' [multi threading version].
	*
	* Three-dimensional implementation.
	*
	******************************************************************************************/
	
	public static boolean[] expandSurf(int mx, int my, int mz, boolean[] msk, 
											       int[] nbdx, int[] nbdy, int[] nbdz, int[] nbdl, 
											       int[] ballDx, int[] ballDy, int[] ballDz, int[] ballDLin, 
											       int[] edgedx, int[] edgedy, int[] edgedz, int[] edgeDLin, 
											       int np) {
		// multi threading version
		if (np == 1) return expandSurf(mx, my, mz, msk, nbdx, nbdy, nbdz, nbdl, ballDx, ballDy, ballDz, ballDLin, 
	                                                 edgedx, edgedy, edgedz, edgeDLin);
		else if (np <= 0) np = Runtime.getRuntime().availableProcessors();
		boolean[] msk1 = msk.clone();
		ExpandSurfThread[] pt = new ExpandSurfThread[np];
		for (int j = 0; j < np; j++) {
			// Same range split over mx*my*mz voxels.
			int indi = (int)((long)j*mx*my*mz/np); int indm = (int)((long)(j+1)*mx*my*mz/np);
			pt[j] = new ExpandSurfThread(mx, my, mz, msk, nbdx, nbdy, nbdz, nbdl, 
					                                  ballDx, ballDy, ballDz, ballDLin, 
					                                  edgedx, edgedy, edgedz, edgeDLin, 
					                                  indi, indm, msk1);
			pt[j].start();
		}
		// join
		try {
			for (int j = 0; j < np; j++) pt[j].join();
		} catch (InterruptedException eie) {}
		for (int j = 0; j < np; j++) pt[j] = null;
		pt = null;
		return msk1;
	}

	/** Expand a mask by a 'ball' [multi threading version] (mask stored slice by slice).
	*
	* Three-dimensional implementation.
	*
	******************************************************************************************/
	
	public static boolean[][] expandSurf(int mx, int my, int mz, boolean[][] msk, 
											           int[] nbdx, int[] nbdy, int[] nbdz, int[][] nbdl2, 
											           int[] ballDx, int[] ballDy, int[] ballDz, int[][] ballDLin2, 
											           int[] edgedx, int[] edgedy, int[] edgedz, int[][] edgeDLin2, 
											           int np) {
		// multi threading version
		if (np == 1) return expandSurf(mx, my, mz, msk, nbdx, nbdy, nbdz, nbdl2, ballDx, ballDy, ballDz, ballDLin2, 
	                                                 edgedx, edgedy, edgedz, edgeDLin2);
		else if (np <= 0) np = Runtime.getRuntime().availableProcessors();
		boolean[][] msk1 = new boolean[msk.length][];
		for (int j = 0; j < msk.length; j++) msk1[j] = msk[j].clone();
		ExpandSurfThread2[] pt = new ExpandSurfThread2[np];
		for (int j = 0; j < np; j++) {
			int[] indi = new int[2]; int[] indm = new int[2];
			// A single slice is split within the plane. With fewer threads than slices, whole
			// slices are split among the threads. Otherwise each thread takes a part of the plane
			// across all slices.
			if (mz == 1) {
				indi[0] = (int)((long)j*mx*my/np); indi[1] = 0; indm[0] = (int)((long)(j+1)*mx*my/np); indm[1] = 1;
			} else if (np < mz){
				// Thread j gets slices j*mz/np up to (j+1)*mz/np, each over the full plane mx*my.
				indi[0] = 0; indi[1] = j*mz/np; indm[0] = mx*my; indm[1] = (j+1)*mz/np;
			} else {
				indi[0] = (int)((long)j*mx*my/np); indi[1] = 0; indm[0] = (int)((long)(j+1)*mx*my/np); indm[1] = mz;
			}
			pt[j] = new ExpandSurfThread2(mx, my, mz, msk, nbdx, nbdy, nbdz, nbdl2, ballDx, ballDy, ballDz, ballDLin2, 
                                                         edgedx, edgedy, edgedz, edgeDLin2, 
                                                         indi, indm, msk1);
			pt[j].start();
		}
		// join
		try {
			for (int j = 0; j < np; j++) pt[j].join();
		} catch (InterruptedException eie) {}
		for (int j = 0; j < np; j++) pt[j] = null;
		pt = null;
		return msk1;
	}
	
	/** Worker thread expanding a range of a linear mask by a 'ball'.
	*
	******************************************************************************************/
	
	private static class ExpandSurfThread extends Thread {
		private int mx, my, mz;   // volume dimensions
		private boolean[] msk;
		private int[] sx, sy, sz;      // indices for neighbours
		private int[] sxyz;            // linear indices for neighbours
		private int[] cnstrx, cnstry, cnstrz;   // x,y,z of constraints images balls
		private int[] cnstrxyz;                 // linear coords of constraints images balls
		private int[] pcnstrx, pcnstry, pcnstrz;   // x,y,z of constraints images border of balls
		private int[] pcnstrxyz;                   // linear coords of constraints images border of balls
		public int startInd, endInd;
		private boolean[] msk1;
		private boolean b2D;
		
		public ExpandSurfThread(int mx, int my, boolean[] msk, int[] sx, int[] sy, int[] sxyz, 
				                         int[] cnstrx, int[] cnstry, int[] cnstrxyz, 
				                         int[] pcnstrx, int[] pcnstry, int[] pcnstrxyz, 
				                         int startInd, int endInd, boolean[] msk1) {
			this.mx = mx; this.my = my; this.msk = msk; this.sx = sx; this.sy = sy; this.sxyz = sxyz; 
			this.cnstrx = cnstrx; this.cnstry = cnstry; this.cnstrxyz = cnstrxyz; 
			this.pcnstrx = pcnstrx; this.pcnstry = pcnstry; this.pcnstrxyz = pcnstrxyz; 
			this.startInd = startInd; this.endInd = endInd; this.msk1 = msk1;
			// b2D selects which static expandSurf run() calls. The 2D constructor leaves mz at 0.
			b2D = true;
		}
		
		public ExpandSurfThread(int mx, int my, int mz, boolean[] msk, int[] sx, int[] sy, int[] sz, int[] sxyz, 
                                             int[] cnstrx, int[] cnstry, int[] cnstrz, int[] cnstrxyz, 
                                             int[] pcnstrx, int[] pcnstry, int[] pcnstrz, int[] pcnstrxyz, 
                                             int startInd, int endInd, boolean[] msk1) {
			this.mx = mx; this.my = my; this.mz = mz; this.msk = msk; this.sx = sx; this.sy = sy; this.sz = sz; 
			this.sxyz = sxyz; this.cnstrx = cnstrx; this.cnstry = cnstry; this.cnstrz = cnstrz; this.cnstrxyz = cnstrxyz; 
			this.pcnstrx = pcnstrx; this.pcnstry = pcnstry; this.pcnstrz = pcnstrz; this.pcnstrxyz = pcnstrxyz; 
			this.startInd = startInd; this.endInd = endInd; this.msk1 = msk1;
			b2D = false;
		}
		
		/**
		 * Runs the range [startInd, endInd) of the mask.
		 */
		public void run() {
			if (b2D) xConstrRegGrow3D.expandSurf(mx, my, msk, sx, sy, sxyz, 
							                 cnstrx, cnstry, cnstrxyz, 
							                 pcnstrx, pcnstry, pcnstrxyz, 
							                 startInd, endInd, msk1);
			else xConstrRegGrow3D.expandSurf(mx, my, mz, msk, sx, sy, sz, sxyz, 
                                      cnstrx, cnstry, cnstrz, cnstrxyz, 
                                      pcnstrx, pcnstry, pcnstrz, pcnstrxyz, 
                                      startInd, endInd, msk1);
		}
		
		public static void expandSurf(int mx, int my, boolean[] msk, int[] nbDx, int[] nbDy, int[] nbLin, 
                                                     int[] ballDx, int[] ballDy, int[] ballLin, 
                                                     int[] edgeDx, int[] edgeDy, int[] edgeLin, 
                                                     int indi, int indm, boolean[] msk1) {
			int nb = 8;
			for (int j = indi; j < indm; j++) {
				if (msk[j]) {
					int x = j%mx; int y = (j/mx)%my; int i = j;
					// is border position?
					boolean bx = false;
					for (int k = 0; !bx && (k < nb); k++) {
						int xn = x+nbDx[k]; int yn = y+nbDy[k]; int in = i + nbLin[k];
						if ((0 <= xn) && (xn < mx) && (0 <= yn) && (yn < my) && !msk[in]) bx = true;
					}
					if (bx) {
						if (((x > 0) && msk[j-1]) || ((y > 0) && msk[j-mx])) 
							xConstrRegGrow3D.fillBall(mx, my, msk1, x, y, i, edgeDx, edgeDy, edgeLin);
						else xConstrRegGrow3D.fillBall(mx, my, msk1, x, y, i, ballDx, ballDy, ballLin);
					}
				}
			}
		}
		
		public static void expandSurf(int mx, int my, int mz, boolean[] msk, int[] nbDx, int[] nbDy, int[] nbDz, int[] nbLin, 
				 int[] ballDx, int[] ballDy, int[] ballDz, int[] ballLin, 
				 int[] edgeDx, int[] edgeDy, int[] edgeDz, int[] edgeLin, 
				 int indi, int indm, boolean[] msk1) {
			int nb = 26;
			for (int j = indi; j < indm; j++) {
				if (msk[j]) {
					int x = j%mx; int y = (j/mx)%my; int z = j/(mx*my); int i = j;
					// is border position?
					boolean bx = false;
					for (int k = 0; !bx && (k < nb); k++) {
						int xn = x+nbDx[k]; int yn = y+nbDy[k]; int zn = z+nbDz[k]; int in = i + nbLin[k];
						if ((0 <= xn) && (xn < mx) && (0 <= yn) && (yn < my) && 
						   (0 <= zn) && (zn < mz) && !msk[in]) bx = true;
					}
					if (bx) {
					   if (((x > 0) && msk[j-1]) || ((y > 0) && msk[j-mx]) || ((z > 0) && msk[j-mx*my])) 
						  xConstrRegGrow3D.fillBall(mx, my, mz, msk1, x, y, z, i, edgeDx, edgeDy, edgeDz, edgeLin);
					   else xConstrRegGrow3D.fillBall(mx, my, mz, msk1, x, y, z, i, ballDx, ballDy, ballDz, ballLin);
					}
				}
			}
		}
	} // end internal class ExpandSurfThread
	
	/** Worker thread expanding a range of a slice by slice mask by a 'ball'.
	*
	******************************************************************************************/
	
	private static class ExpandSurfThread2 extends Thread {
		private int mx, my, mz;   // volume dimensions
		private boolean[][] msk;
		private int[] sx, sy, sz;      // indices for neighbours
		private int[][] sxyz;          // positions { x + y*mx, z } for neighbours
		private int[] cnstrx, cnstry, cnstrz;   // x,y,z of constraints images balls
		private int[][] cnstrxyz;   // positions of constraints images balls
		private int[] pcnstrx, pcnstry, pcnstrz;   // x,y,z of constraints images border of balls
		private int[][] pcnstrxyz;   // positions of constraints images border of balls
		public int[] startInd, endInd;
		private boolean[][] msk1;
		
		public ExpandSurfThread2(int mx, int my, int mz, boolean[][] msk, int[] sx, int[] sy, int[] sz, int[][] sxyz, 
                                              int[] cnstrx, int[] cnstry, int[] cnstrz, int[][] cnstrxyz, 
                                              int[] pcnstrx, int[] pcnstry, int[] pcnstrz, int[][] pcnstrxyz, 
                                              int[] startInd, int[] endInd, boolean[][] msk1) {
			this.mx = mx; this.my = my; this.mz = mz; this.msk = msk; this.sx = sx; this.sy = sy; this.sz = sz; 
			this.sxyz = sxyz; this.cnstrx = cnstrx; this.cnstry = cnstry; this.cnstrz = cnstrz; this.cnstrxyz = cnstrxyz; 
			this.pcnstrx = pcnstrx; this.pcnstry = pcnstry; this.pcnstrz = pcnstrz; this.pcnstrxyz = pcnstrxyz; 
			this.startInd = startInd; this.endInd = endInd; this.msk1 = msk1;
		}
		
		/**
		 * startInd and endInd are pairs { in-slice index, slice }, and both bounds are exclusive
		 * at the end.
		 */
		public void run() {
			xConstrRegGrow3D.expandSurf(mx, my, mz, msk, sx, sy, sz, sxyz, 
                                   cnstrx, cnstry, cnstrz, cnstrxyz, 
                                   pcnstrx, pcnstry, pcnstrz, pcnstrxyz, 
                                   startInd, endInd, msk1);
		}
		
		
		public static void expandSurf(int mx, int my, int mz, boolean[][] msk, int[] nbDx, int[] nbDy, int[] nbDz, int[][] nbPos2, 
				 int[] ballDx, int[] ballDy, int[] ballDz, int[][] ballPos2, 
				 int[] edgeDx, int[] edgeDy, int[] edgeDz, int[][] edgePos2, 
				 int[] inds, int[] indm, boolean[][] msk1) {
			int nb = 26;
			for (int j1 = inds[1]; j1 < indm[1]; j1++) 
			   for (int j = inds[0]; j < indm[0]; j++) {
			      if (msk[j1][j]) {
			         int x = j%mx; int y = j/mx; int z = j1; int i = j; int[] i2 = new int[] { j, j1 };
			         // is border position?
			         boolean bx = false;
			         for (int k = 0; !bx && (k < nb); k++) {
			        	 int xn = x+nbDx[k]; 
			        	 int yn = y+nbDy[k]; 
			        	 int zn = z+nbDz[k];
			        	 int[] i2n = new int[] { i + nbPos2[k][0], j1 + nbPos2[k][1] };
			        	 if ((0 <= xn) && (xn < mx) && (0 <= yn) && (yn < my) && 
			        			 (0 <= zn) && (zn < mz) && !msk[zn][i2n[0] ]) bx = true;
			         }
			         if (bx) {
			         	if (((x > 0) && msk[z][j-1]) || ((y > 0) && msk[z][j-mx]) || ((z > 0) && msk[z-1][j])) 
			         		xConstrRegGrow3D.fillBall(mx, my, mz, msk1, x, y, z, i2, edgeDx, edgeDy, edgeDz, edgePos2);
			         	else xConstrRegGrow3D.fillBall(mx, my, mz, msk1, x, y, z, i2, ballDx, ballDy, ballDz, ballPos2);
			         }
			      }
			   }
		}
	} // end internal class ExpandSurfThread2
	
	/** Finds the buffer containing the given value.
	*
	* @param ib Buffer to be looked in.
	* @param v Value.
	* @return Number of buffer.
	******************************************************************************************/
	
	public static int findBuffer(int[][] ib, int v) {
		// Linear search that returns the first buffer holding v, or -1 when no buffer holds it.
		int j = -1;
		for (int j1 = 0; (j < 0) && (j1 < ib.length); j1++)
		   for (int j2 = 0; (j < 0) && (j2 < ib[j1].length); j2++)
		      if (ib[j1][j2] == v) j = j1;
		return j;
	}
	
	/** Finds the buffer containing the given value.
	*
	* @param ib Buffer to be looked in.
	* @param pi Coordinates for the point.
	* @return Number of buffer.
	******************************************************************************************/
	
	public static int findBuffer(int[][][] ib, int[] pi) {
		// The match needs both pair entries equal. Returns -1 when no buffer matches.
		int j = -1;
		for (int j1 = 0; (j < 0) && (j1 < ib.length); j1++)
		   for (int j2 = 0; (j < 0) && (j2 < ib[j1].length); j2++)
		      if (ib[j1][j2][0] == pi[0] && ib[j1][j2][1] == pi[1]) j = j1;
		return j;
	}
	
	/** Finds the buffer containing the given value.
	*
	* @param ib Buffer to be looked in.
	* @param pi Coordinates for the point.
	* @return Number of buffer.
	******************************************************************************************/
	
	public static int findBuffer(int[][][][] ib, int[] pi) {
		// Searches every chunk of every buffer. Returns the buffer number, or -1 when no buffer
		// matches.
		int j = -1;
		for (int j1 = 0; (j < 0) && (j1 < ib.length); j1++)
		   for (int j2 = 0; (j < 0) && (j2 < ib[j1].length); j2++) 
		      for (int j3 = 0; (j < 0) && (j3 < ib[j1][j2].length); j3++)
		         if (ib[j1][j2][j3][0] == pi[0] && ib[j1][j2][j3][1] == pi[1]) j = j1;
		return j;
	}
} // end class xConstrRegGrow3D
