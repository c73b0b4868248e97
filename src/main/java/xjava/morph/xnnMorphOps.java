/*
 * Applies grey-level morphological erosion, dilation, opening and closing to 2D images and 3D
 * volumes, using disk, ring, ball and shell structuring elements built from a radius and a pixel
 * or voxel size. It also removes small connected components from binary volumes, or fills them in.
 * A structuring element is an int[][][] whose first entry lists integer offsets and whose second
 * holds the extent of its bounding box. Every erode and dilate variant reads only the offsets in
 * strel[0]. Erosion takes the minimum and dilation the maximum over the in-bounds offsets, and
 * opening and closing chain the two with the same element. The command-line entry parses options,
 * picks the element and the operation by first letter, and then displays or writes a result for
 * each image, or once for a whole volume.
 */
package xjava.morph;

import java.util.Calendar;

import xjava.display.xDisplay;
import xjava.file.xFile;
import xjava.file.xImageFileFilter;
import xjava.file.xImageVolIO;
import xjava.utilities.xArgs;
import xjava.utilities.xBigArrInt2;
import xjava.utilities.xList;
import xjava.utilities.xTimer;

public class xnnMorphOps {
	
	/**
	 * Compile-time switch guarding the per-offset trace prints in the filter loops; while false,
	 * those prints never run.
	 */
	private final static boolean DEBUG = false;

	public static void main(String[] argv) {
		String inputPath = null;
		String outputDir = null;
		String preamble = "x";
		boolean relative = false;
		boolean volume = false;
		String operation = "e";			// e: erosion ; d: dilation ; o: opening ; c: closing
		String strelType = "c";			// c: circle (ball) ; r: ring (shell)
		double radius = 1.0;			// r: for shell [r-t,r]
		double thick = 1.0;
		double[] dxyz = null;
		boolean display = false;
		boolean verbose = false;
		if (argv.length == 0) argv = new String[] { "-u" };
		// The reads below take the parsed values by position, in the same order as these put
		// calls, so adding or reordering an option means changing those reads as well.
		Object[] args = xArgs.getArgs(argv, "xjava.morph.xnnMorphOps", "Calculates morphological operation on 2D image or 3D volume: erosion, dilation, opening, closing.", new xArgs()
				.put("-i  < file>", 's', "Image file or image directory containing images for 2D or 3D evaluation.  (Default: " + inputPath + ")")
				.put("-o  <dir>", 's', "Directory for output.  (Default: " + outputDir + ")")
				.put("-p  <preamble>", 's', "Preamble for new image(s)."
						+"(Default: " + preamble + ")")
				.put("-s", 'b', "Assume path to be relative to the input path.  (Default: " + relative + ")")
				.put("-z", 'b', "Volumetric 3D processing?  (Default: '" + volume + "')")
				.put("-w  <operation>", 's', "Operation to perform (e:erode, d:dilate, o:opening, c: closing)."
						+"  (Default: " + operation + ")")
				.put("-e  <streltyp>", 's', "Structuring element (c:circle (ball), r:ring (shell))."
						+"  (Default: " + strelType + ")")
				.put("-r  <radius>", 'd', "Radius for 2D circle or 3D ball.  Default: " + radius)
				.put("-t  <thick>", 'd', "Thickness of ring or shell structuring element.  Default: " + thick)
				.put("-d  <dx dy [dz]>", 'd', "Pixel / voxel size in  x, y, z.  Default: " + dxyz, 0)
				.put("-j", 'b', "Display images?  (Default: '" + display + "')")
				.put("-v", 'b', "Verbose?  (Default: '" + verbose + "')")
				);
		// A slot is null when its option was absent, and cnt-1 is the slot just tested. Flag
		// options toggle their default, so -s, -z, -j and -v switch on because each default is
		// false.
		int cnt = 0;
		if (args[cnt++] != null) inputPath = ((String) args[cnt-1]).replace('\\', '/');
		if (args[cnt++] != null) outputDir = ((String) args[cnt-1]).replace('\\', '/');
		if (args[cnt++] != null) preamble = ((String) args[cnt-1]);
		if (args[cnt++] != null) relative = !relative;
		if (args[cnt++] != null) volume = !volume;
		if (args[cnt++] != null) operation = ((String) args[cnt-1]);
		if (args[cnt++] != null) strelType = ((String) args[cnt-1]);
		if (args[cnt++] != null) radius = ((Double) args[cnt-1]);
		if (args[cnt++] != null) thick = ((Double) args[cnt-1]);
		if (args[cnt++] != null) dxyz = ((double[]) args[cnt-1]);
		if (args[cnt++] != null) display = !display;
		if (args[cnt++] != null) verbose = !verbose;
		
		// CALL
		String call = "java xjava.morph.xnnMorphOps";
		// The rebuilt command line is used only for the verbose log.
		for (int i=0; i<argv.length; i++) call += " " + argv[i];
		if (verbose) System.out.println("Call: " + call);
		// GET FILES
		String[] filelist = xList.listFiles(inputPath, new xImageFileFilter(), false);
		long timeStart = System.currentTimeMillis();
		if (verbose) System.out.println("Start at " + Calendar.getInstance().getTime());
		
		// IMAGE
		String outputPath = null;
		// Each listed file is handled on its own, but outputDir and dxyz are declared outside the
		// loop. A value set while handling the first image, such as outputDir becoming "" under -s
		// or the unit spacing default, carries over to later images.
		if (!volume) {
			for (int i=0; i<filelist.length; i++) {
				filelist[i] = filelist[i].replace('\\', '/');
				if (verbose) System.out.println("input image: " + filelist[i]);
				// SETUP
				String path = "";
				String filename = filelist[i];
				// The name is split at the last slash, so "in/a.tif" gives path "in/" and filename
				// "a.tif". A name with no slash keeps an empty path.
				if (filelist[i].indexOf('/') >= 0) {
					path = filelist[i].substring(0, filelist[i].lastIndexOf('/') + 1);
					filename = filelist[i].substring(filelist[i].lastIndexOf('/') + 1);
				}
				// With -s and no -o the output lands beside its input. Path "in/", outputDir ""
				// and preamble "x" give "in//xa.tif", which the loop below collapses to
				// "in/xa.tif".
				if (outputDir == null && relative) outputDir = "";
				if (outputDir != null) {
					// The cleanup loop replaces one "//" with "/" on each pass until none remain.
					// Without -s and without -o, outputPath stays null and nothing is written.
					if (relative) outputPath = path + outputDir + "/" + preamble + filename;
					else outputPath = outputDir + "/" + preamble + filename;
					// clean up directory path
					while (outputPath.indexOf("//") >= 0) outputPath = outputPath.substring(0, outputPath.indexOf("//")) + outputPath.substring(outputPath.indexOf("//")+1);
					if (verbose) System.out.println("output image: " + outputPath);
				}
				if (verbose) System.out.println("read image");
				// The code reads the result as ima[0] for the pixels in x + y*nx order and ima[1]
				// for the width and height. ima[2][0] is the bit depth, which chooses 8-bit or
				// 16-bit output, and ima[2][1] is tic, where 1 selects grey display and any other
				// value selects RGB display.
				int[][] ima = xImageVolIO.readIma(filelist[i]);
				int[] buf = ima[0];
				int nx = ima[1][0];
				int ny = ima[1][1];
				int bit = ima[2][0];
				int tic = ima[2][1];
				if (display) {
					if (tic == 1) xDisplay.DispIma(nx, ny, buf, "original image", true, 2);
					else xDisplay.DispRgbIma(nx, ny, buf, "original image", true);
				}
				// Unit spacing applies when -d was not given. Because dxyz lives outside the loop,
				// this default is set only once.
				if (dxyz == null) dxyz = new double[] {1.0, 1.0, 1.0};
				int[][][] strel = null;
				// Only the first letter of -e counts: 'r' builds a ring of radius r and thickness
				// t, and anything else builds a filled disk.
				if (strelType.charAt(0) == 'r') strel = strelCr(radius, thick, dxyz);
				else strel = strelCi(radius, dxyz);
				if (verbose) System.out.println("# structuring elements: " + strel[0].length);
				int[] res = null;
				// Only the first character of -w is used. With a ring, e and d go to erodePlus and
				// dilateMinus, which blend the result with the input. Opening and closing use
				// plain erode and dilate even with a ring.
				switch (operation.charAt(0)) {
				case 'e': { // erosion
					if (strelType.charAt(0) == 'r') res = erodePlus(nx, ny, buf, strel);
					else res = erode(nx, ny, buf, strel);
					break;
				} 
				case 'd': { // dilation
					if (strelType.charAt(0) == 'r') res = dilateMinus(nx, ny, buf, strel);
					else res = dilate(nx, ny, buf, strel);
					break;
				} 
				case 'o': { // opening
					res = open(nx, ny, buf, strel);
					break;
				} 
				case 'c': { // closing
					res = close(nx, ny, buf, strel);
					break;
				} 
				}
				// display / write
				if (display) {
					if (tic == 1) xDisplay.DispIma(nx, ny, res, "new image", true, 2);
					else xDisplay.DispRgbIma(nx, ny, res, "new image", true);
				}
				if (outputPath != null) {
					if (verbose) System.out.println("write image file to " + outputPath);
					// Results from images of more than 8 bits go to the 16-bit writer.
					if (bit <= 8) xImageVolIO.writeIma(outputPath, res, nx, ny);
					else xImageVolIO.writeIma16(outputPath, res, nx, ny);
				}
			}
		}
		// VOLUME
		else {
			// normalize input path
			String path = inputPath + "/";
			while (path.indexOf("//") >= 0) path = path.substring(0, path.indexOf("//")) + path.substring(path.indexOf("//")+1);
			// Appending "/" and collapsing doubled slashes turns both "vol" and "vol/" into
			// "vol/".
			if (verbose) System.out.println("input path: " + path);
			// setup output path
			if (relative) {
				// With -s, output goes to the input directory itself, or to outputDir beneath it.
				// Without -s, only an explicit -o gives an output path; otherwise nothing is
				// written.
				if (outputDir == null) outputPath = path + "/";
				else outputPath = path + "/" + outputDir + "/";
			}
			else if (outputDir != null) outputPath = outputDir + "/";
			if (outputPath != null) {
				while (outputPath.indexOf("//") >= 0) outputPath = outputPath.substring(0, outputPath.indexOf("//")) + outputPath.substring(outputPath.indexOf("//")+1);
			}
			if (verbose) System.out.println("output path: " + outputPath);
			if (verbose) System.out.println("read volume");
			// The code takes res[0..2] as nx, ny and nz, and res[3] as one pixel array per slice,
			// indexed x + y*nx.
			Object[] res = xImageVolIO.nreadVol(path, 'i', false);
			int nx = (Integer) res[0]; int ny = (Integer) res[1]; int nz = (Integer) res[2];
			int[][] bufs = (int[][]) res[3];
			// Voxel size comes first from -d. Otherwise it comes from res[4..6] when the read
			// result has at least ten entries, and otherwise it is unit spacing.
			if (dxyz == null) {
				dxyz = new double[] {1.0, 1.0, 1.0};
				if (res.length >= 10) {
					dxyz[0] = (Double) res[4];
					dxyz[1] = (Double) res[5];
					dxyz[2] = (Double) res[6];
				}
			}
			if (verbose) System.out.println("mxyz: (" + nx + ", " + ny + ", " + nz + ")");
			if (verbose) System.out.println("dxyz: (" + dxyz[0] + ", " + dxyz[1] + ", " + dxyz[2] + ")");
			if (display) xDisplay.DispVol(nx, ny, 1024, 1024, 2, bufs, "original volume", true, 2);
			int[][][] strel = null;
			// In 3D the ring becomes a spherical shell and the disk becomes a solid ball, both
			// scaled by the voxel sizes.
			if (strelType.charAt(0) == 'r') strel = strelBs(radius, thick, dxyz);
			else strel = strelBa(radius, dxyz);
			if (verbose) System.out.println("# structuring elements: " + strel[0].length);
			int[][] bufres = null;
			switch (operation.charAt(0)) {
			case 'e': { // erosion
				if (strelType.charAt(0) == 'r') bufres = erodePlus(nx, ny, nz, bufs, strel);
				else bufres = erode(nx, ny, nz, bufs, strel);
				break;
			} 
			case 'd': { // dilation
				if (strelType.charAt(0) == 'r') bufres = dilateMinus(nx, ny, nz, bufs, strel);
				else bufres = dilate(nx, ny, nz, bufs, strel);
				break;
			} 
			case 'o': { // opening
				bufres = open(nx, ny, nz, bufs, strel);
				break;
			} 
			case 'c': { // closing
				bufres = close(nx, ny, nz, bufs, strel);
				break;
			} 
			}
			if (display) xDisplay.DispVol(nx, ny, 1024, 1024, 2, bufres, "new volume", true, 2);
			if (outputPath != null) {
				if (verbose) System.out.println("write image volume to " + outputPath);
				// The output directory is created before the slices are written under the
				// preamble. The finish time and total run time are printed only on this path.
				xFile.mkdir(outputPath);
				xImageVolIO.writeVol(outputPath, preamble, bufres, new int[] {nx,ny,nz}, null);
				if (verbose) System.out.println("Finished at "+(Calendar.getInstance().getTime()));
				if (verbose) System.out.println("total processing time: " + xTimer.calcDHMS(System.currentTimeMillis()-timeStart));
			}
		}
	}

	
	
	//////////////////////////////////////
	////			3D
	//////////////////////////////////////
	

	//////////////////////////////////////
	////			BINARY AREA OPENING
	
	public static boolean[] bwareaopen(int nx, int ny, int nz, boolean[] bin, int size) { return bwareaopen(nx, ny, nz, bin, size, 26); }

	/**
	 * Clears every connected true component that has at most size voxels; with size 3, components
	 * of 1 to 3 voxels vanish and those of 4 or more stay. Labelling runs on a clone, so bin is
	 * left unchanged. The shorter overload passes connectivity 26.
	 */
	public static boolean[] bwareaopen(int nx, int ny, int nz, boolean[] bin, int size, int conn) {
		boolean[] res = bin.clone();
		// The loop treats each row of segm as the flat indices of one component.
		int[][] segm = xnLabeln.labelnBuf(nx, ny, nz, res, conn, false);
		for (int i=0; i<segm.length; i++) {
			if (segm[i].length <= size) {
				for (int j=0; j<segm[i].length; j++) res[segm[i][j]] = false;
			}
		}
		return res;
	}

	public static boolean[][] bwareaopen(int nx, int ny, int nz, boolean[][] bin, int size) { return bwareaopen(nx, ny, nz, bin, size, 26); }
	/**
	 * Same removal for a volume stored as one boolean slice per z. The input slices are cloned
	 * first, so they are left unchanged.
	 */
	public static boolean[][] bwareaopen(int nx, int ny, int nz, boolean[][] bin, int size, int conn) {
		boolean[][] res = new boolean[bin.length][];
		for (int s=0; s<bin.length; s++) res[s] = bin[s].clone();
		// The voxel count is computed in long to avoid int overflow. Below a bound just under
		// Integer.MAX_VALUE, int-indexed labelling is used, and each row then holds pairs of
		// [in-slice index, slice index].
		if (((long) nx)*ny*nz < 2147483638l) {
			int[][][] segm = xnLabeln.labelnBuf(nx, ny, nz, res, conn, false);
			for (int i=0; i<segm.length; i++) {
				if (segm[i].length <= size) {
					for (int j=0; j<segm[i].length; j++) res[segm[i][j][1]][segm[i][j][0]] = false;
				}
			}
		}
		else {
			// Larger volumes go through labelnBufB, whose xBigArrInt2 lists are indexed by long
			// and are read as get(l,0) for the in-slice index and get(l,1) for the slice index.
			xBigArrInt2[] segm = xnLabeln.labelnBufB(nx, ny, nz, res, false);
			for (int i=0; i<segm.length; i++) {
				if (segm[i].length <= size) {
					for (long l=0; l<segm[i].length; l++) res[segm[i].get(l,1)][segm[i].get(l,0)] = false;
				}
			}
		}
		return res;
	}


	//////////////////////////////////////
	////			INVERTED BINARY IMAGE FUNCTIONS

	public static boolean[] bwinvareaopen(int nx, int ny, int nz, boolean[] bin, int size) { return bwinvareaopen(nx, ny, nz, bin, size, 26); }

	/**
	 * Fills small holes. Components of the inverted image with at most size voxels are set to true
	 * in a copy of bin, while larger false regions stay false.
	 */
	public static boolean[] bwinvareaopen(int nx, int ny, int nz, boolean[] bin, int size, int conn) {
		boolean[] ibin = new boolean[bin.length];
		for (int i=0; i<ibin.length; i++) ibin[i] = !bin[i];
		int[][] segm = xnLabeln.labelnBuf(nx, ny, nz, ibin, conn, false);
		boolean[] res = bin.clone();
		for (int i=0; i<segm.length; i++) {
			if (segm[i].length <= size) {
				for (int j=0; j<segm[i].length; j++) res[segm[i][j]] = true;
			}
		}
		return res;
	}

	
	
	//////////////////////////////////////
	////			2D
	//////////////////////////////////////

	//////////////////////////////////////
	////			GREY-LEVEL FUNCTIONS

	public static int[] open(int nx, int ny, int[] buf, int[][][] strel) {
		// Opening is erosion followed by dilation with the same element, which flattens bright
		// details smaller than the element.
		return dilate(nx, ny, erode(nx, ny, buf, strel), strel);
	}

	/**
	 * Closing is dilation followed by erosion, which fills dark details smaller than the element.
	 */
	public static int[] close(int nx, int ny, int[] buf, int[][][] strel) {
		return erode(nx, ny, dilate(nx, ny, buf, strel), strel);
	}

	////  EROSION

	public static int[] erode(int nx, int ny, int[] buf, int[][][] strel) {
		// Each output pixel is the minimum of buf over the pixels reached by the offsets in
		// strel[0]. Offsets that land outside the image are skipped, and if none land inside, the
		// pixel stays Integer.MAX_VALUE. For the row [5,2,7] and the disk r=1, the middle pixel
		// gets min(5,2,7)=2 and the left pixel gets min(5,2)=2. The cost is nx*ny times the number
		// of offsets.
		int[] res = new int[nx*ny];
		//	ERODE
		for (int y=0; y<ny; y++) {
			for (int x=0; x<nx; x++) {
				int z = Integer.MAX_VALUE;
				for (int i=0; i<strel[0].length; i++) {
					int xnew = x + strel[0][i][0];
					int ynew = y + strel[0][i][1];
					if (DEBUG) System.out.print(" ["+xnew+","+ynew+"]");
					if (0 <= xnew && xnew < nx && 0 <= ynew && ynew < ny) z = (buf[xnew+ynew*nx] < z) ? buf[xnew+ynew*nx] : z;
				}
				res[x + y*nx] = z;
			}
		}
		return res;
	}

	/**
	 * Builds a ring from radius r, thickness t and pixel size dx, then applies erodePlus with it.
	 */
	public static int[] erodePlus(int nx, int ny, int[] buf, double r, double t, double[] dx) {
		return erodePlus(nx, ny, buf, strelCr(r, t, dx));
	}

	/**
	 * Takes the minimum over the offsets like erode, but keeps the larger of that minimum and the
	 * original pixel, so values only rise. A pixel of 3 whose ring minimum is 5 becomes 5, while a
	 * ring minimum of 1 leaves it at 3.
	 */
	public static int[] erodePlus(int nx, int ny, int[] buf, int[][][] strel) {
		int[] res = new int[nx*ny];
		//	ERODE
		for (int y=0; y<ny; y++) {
			for (int x=0; x<nx; x++) {
				int z = Integer.MAX_VALUE;
				for (int i=0; i<strel[0].length; i++) {
					int xnew = x + strel[0][i][0];
					int ynew = y + strel[0][i][1];
					if (DEBUG) System.out.print(" ["+xnew+","+ynew+"]");
					if (0 <= xnew && xnew < nx && 0 <= ynew && ynew < ny) z = (buf[xnew+ynew*nx] < z) ? buf[xnew+ynew*nx] : z;
				}
				if (DEBUG) System.out.println(" -> "+x + " " + y + ": "+z+" ("+buf[x+y*nx]+")");
				if (z > buf[x+y*nx]) res[x+y*nx] = z;
				else res[x + y*nx] = buf[x + y*nx];
			}
		}
		return res;
	}

	////  DILATION

	public static int[] dilate(int nx, int ny, int[] buf, int[][][] strel) {
		// Each output pixel is the maximum of buf over the in-bounds offsets; if none land inside,
		// it stays Integer.MIN_VALUE.
		int[] res = new int[nx*ny];
		//	DILATE
		for (int y=0; y<ny; y++) {
			for (int x=0; x<nx; x++) {
				int z = Integer.MIN_VALUE;
				for (int i=0; i<strel[0].length; i++) {
					int xnew = x + strel[0][i][0];
					int ynew = y + strel[0][i][1];
					if (DEBUG) System.out.print(" ["+xnew+","+ynew+"]");
					if (0 <= xnew && xnew < nx && 0 <= ynew && ynew < ny) z = (buf[xnew+ynew*nx] > z) ? buf[xnew+ynew*nx] : z;
				}
				res[x + y*nx] = z;
			}
		}
		return res;
	}

	/**
	 * Takes the maximum over the offsets like dilate, but keeps the smaller of that maximum and
	 * the original pixel, so values only fall. A pixel of 8 whose ring maximum is 4 becomes 4,
	 * while a ring maximum of 9 leaves it at 8.
	 */
	public static int[] dilateMinus(int nx, int ny, int[] buf, int[][][] strel) {
		int[] res = new int[nx*ny];
		//	MINUS DILATE
		for (int y=0; y<ny; y++) {
			for (int x=0; x<nx; x++) {
				int z = Integer.MIN_VALUE;
				for (int i=0; i<strel[0].length; i++) {
					int xnew = x + strel[0][i][0];
					int ynew = y + strel[0][i][1];
					if (DEBUG) System.out.print(" ["+xnew+","+ynew+"]");
					if (0 <= xnew && xnew < nx && 0 <= ynew && ynew < ny) z = (buf[xnew+ynew*nx] > z) ? buf[xnew+ynew*nx] : z;
				}
 				if (z < buf[x+y*nx]) res[x+y*nx] = z;
				else res[x + y*nx] = buf[x + y*nx];
			}
		}
		return res;
	}



	//////////////////////////////////////
	////			3D GREY-LEVEL FUNCTIONS

	public static int[] open(int nx, int ny, int nz, int[] buf, int[][][] strel) {
		// Erodes and then dilates a flat volume, stored x + y*nx + z*nx*ny, with the same element.
		return dilate(nx, ny, nz, erode(nx, ny, nz, buf, strel), strel);
	}
	/**
	 * Builds the ball once with strelBa and reuses it for both passes, so erosion and dilation see
	 * identical offsets.
	 */
	public static int[] open(int nx, int ny, int nz, int[] buf, double r, double[] dx) {
		int[][][] strel = strelBa(r, dx);
		return dilate(nx, ny, nz, erode(nx, ny, nz, buf, strel), strel);
	}

	public static int[] close(int nx, int ny, int nz, int[] buf, int[][][] strel) {
		return erode(nx, ny, nz, dilate(nx, ny, nz, buf, strel), strel);
	}
	/**
	 * Builds the ball once and uses it for dilation and then erosion.
	 */
	public static int[] close(int nx, int ny, int nz, int[] buf, double r, double[] dx) {
		int[][][] strel = strelBa(r, dx);
		return erode(nx, ny, nz, dilate(nx, ny, nz, buf, strel), strel);
	}

	////  EROSION

	public static int[] erode(int nx, int ny, int nz, int[] buf, double r, double[] dx) { return erode(nx, ny, nz, buf, strelBa(r, dx)); }
	/**
	 * This is the 3D form of erode on a flat buffer. An offset counts only when x, y and z all
	 * stay inside the volume, and nx*ny*nz must fit in an int.
	 */
	public static int[] erode(int nx, int ny, int nz, int[] buf, int[][][] strel) {
		int[] res = new int[nx*ny*nz];
		//	ERODE
		for (int z=0; z<nz; z++) {
			for (int y=0; y<ny; y++) {
				for (int x=0; x<nx; x++) {
					int w = Integer.MAX_VALUE;
					for (int i=0; i<strel[0].length; i++) {
						int xnew = x + strel[0][i][0];
						int ynew = y + strel[0][i][1];
						int znew = z + strel[0][i][2];
						if (DEBUG) System.out.print(" ["+xnew+","+ynew+","+znew+"]");
						if (0 <= xnew && xnew < nx && 0 <= ynew && ynew < ny && 0 <= znew && znew < nz) w = (buf[xnew+ynew*nx+znew*nx*ny] < w) ? buf[xnew+ynew*nx+znew*nx*ny] : w;
					}
					res[x + y*nx + z*nx*ny] = w;
				}
			}
		}
		return res;
	}

	public static int[] erodePlus(int nx, int ny, int nz, int[] buf, double r, double t, double[] dx) {
		return erodePlus(nx, ny, nz, buf, strelBs(r, t, dx));
	}
	/**
	 * Takes the minimum over shell offsets like erode, then keeps the larger of that minimum and
	 * the original voxel.
	 */
	public static int[] erodePlus(int nx, int ny, int nz, int[] buf, int[][][] strel) {
		int[] res = new int[nx*ny*nz];
		//	ERODE
		for (int z=0; z<nz; z++) {
			for (int y=0; y<ny; y++) {
				for (int x=0; x<nx; x++) {
					int w = Integer.MAX_VALUE;
					for (int i=0; i<strel[0].length; i++) {
						int xnew = x + strel[0][i][0];
						int ynew = y + strel[0][i][1];
						int znew = z + strel[0][i][2];
						if (DEBUG) System.out.print(" ["+xnew+","+ynew+","+znew+"]");
						if (0 <= xnew && xnew < nx && 0 <= ynew && ynew < ny && 0 <= znew && znew < nz) w = (buf[xnew+ynew*nx+znew*nx*ny] < w) ? buf[xnew+ynew*nx+znew*nx*ny] : w;
					}
					if (w > buf[x+y*nx+z*nx*ny]) res[x+y*nx+z*nx*ny] = w;
					else res[x + y*nx + z*nx*ny] = buf[x + y*nx + z*nx*ny];
				}
			}
		}
		return res;
	}

	////  DILATION

	public static int[] dilate(int nx, int ny, int nz, int[] buf, double r, double[] dx) { return dilate(nx, ny, nz, buf, strelBa(r, dx)); }
	/**
	 * This is the 3D maximum over in-bounds offsets; if none land inside, the voxel stays
	 * Integer.MIN_VALUE.
	 */
	public static int[] dilate(int nx, int ny, int nz, int[] buf, int[][][] strel) {
		int[] res = new int[nx*ny*nz];
		//	DILATE
		for (int z=0; z<nz; z++) {
			for (int y=0; y<ny; y++) {
				for (int x=0; x<nx; x++) {
					int w = Integer.MIN_VALUE;
					for (int i=0; i<strel[0].length; i++) {
						int xnew = x + strel[0][i][0];
						int ynew = y + strel[0][i][1];
						int znew = z + strel[0][i][2];
						if (DEBUG) System.out.print(" ["+xnew+","+ynew+","+znew+"]");
						if (0 <= xnew && xnew < nx && 0 <= ynew && ynew < ny && 0 <= znew && znew < nz) w = (buf[xnew+ynew*nx+znew*nx*ny] > w) ? buf[xnew+ynew*nx+znew*nx*ny] : w;
					}
					res[x + y*nx + z*nx*ny] = w;
				}
			}
		}
		return res;
	}

	/**
	 * Takes the maximum over shell offsets, then keeps the smaller of that maximum and the
	 * original voxel.
	 */
	public static int[] dilateMinus(int nx, int ny, int nz, int[] buf, int[][][] strel) {
		int[] res = new int[nx*ny*nz];
		//	MINUS DILATE
		for (int z=0; z<nz; z++) {
			for (int y=0; y<ny; y++) {
				for (int x=0; x<nx; x++) {
					int w = Integer.MIN_VALUE;
					for (int i=0; i<strel[0].length; i++) {
						int xnew = x + strel[0][i][0];
						int ynew = y + strel[0][i][1];
						int znew = z + strel[0][i][2];
						if (DEBUG) System.out.print(" ["+xnew+","+ynew+","+znew+"]");
						if (0 <= xnew && xnew < nx && 0 <= ynew && ynew < ny && 0 <= znew && znew < nz) w = (buf[xnew+ynew*nx+znew*nx*ny] > w) ? buf[xnew+ynew*nx+znew*nx*ny] : w;
					}
					if (w < buf[x+y*nx+z*nx*ny]) res[x+y*nx+z*nx*ny] = w;
					else res[x + y*nx + z*nx*ny] = buf[x + y*nx + z*nx*ny];
				}
			}
		}
		return res;
	}



	//////////////////////////////////////
	////			3D GREY-LEVEL FUNCTIONS USING BUFFER ARRAY [][]

	public static int[][] open(int nx, int ny, int nz, int[][] buf, int[][][] strel) {
		// This is the slice-array form of opening, where buf[z] holds slice z in x + y*nx order.
		return dilate(nx, ny, nz, erode(nx, ny, nz, buf, strel), strel);
	}
	public static int[][] close(int nx, int ny, int nz, int[][] buf, int[][][] strel) {
		return erode(nx, ny, nz, dilate(nx, ny, nz, buf, strel), strel);
	}

	////  EROSION

	public static int[][] erodePlus(int nx, int ny, int nz, int[][] buf, double r, double t, double[] dx) {
		// Builds a shell from r, t and dx, then applies the slice-array erodePlus with it.
		return erodePlus(nx, ny, nz, buf, strelBs(r, t, dx));
	}
	/**
	 * Works like the flat erodePlus, except that each offset's z picks the slice buf[znew]. The
	 * result is a new array of nz slices of nx*ny each, and the input slices are not written to.
	 */
	public static int[][] erodePlus(int nx, int ny, int nz, int[][] buf, int[][][] strel) {
		int[][] res = new int[nz][nx*ny];
		//	ERODE
		for (int z=0; z<nz; z++) {
			for (int y=0; y<ny; y++) {
				for (int x=0; x<nx; x++) {
					int w = Integer.MAX_VALUE;
					for (int i=0; i<strel[0].length; i++) {
						int xnew = x + strel[0][i][0];
						int ynew = y + strel[0][i][1];
						int znew = z + strel[0][i][2];
						if (DEBUG) System.out.print(" ["+xnew+","+ynew+","+znew+"]");
						if (0 <= xnew && xnew < nx && 0 <= ynew && ynew < ny && 0 <= znew && znew < nz) w = (buf[znew][xnew+ynew*nx] < w) ? buf[znew][xnew+ynew*nx] : w;
					}
					if (DEBUG) System.out.println(" -> "+x + " " + y + ": "+w+" ("+buf[z][x+y*nx]+")");
					if (w > buf[z][x+y*nx]) res[z][x+y*nx] = w;
					else res[z][x + y*nx] = buf[z][x + y*nx];
				}
			}
		}
		return res;
	}
	
	/**
	 * This is the slice-array erosion and uses the same minimum rule as the flat form; when no
	 * offset lands inside, the voxel stays Integer.MAX_VALUE.
	 */
	public static int[][] erode(int nx, int ny, int nz, int[][] buf, int[][][] strel) {
		int[][] res = new int[nz][nx*ny];
		//	ERODE
		for (int z=0; z<nz; z++) {
			for (int y=0; y<ny; y++) {
				for (int x=0; x<nx; x++) {
					int w = Integer.MAX_VALUE;
					for (int i=0; i<strel[0].length; i++) {
						int xnew = x + strel[0][i][0];
						int ynew = y + strel[0][i][1];
						int znew = z + strel[0][i][2];
						if (0 <= xnew && xnew < nx && 0 <= ynew && ynew < ny && 0 <= znew && znew < nz) w = (buf[znew][xnew+ynew*nx] < w) ? buf[znew][xnew+ynew*nx] : w;
					}
					res[z][x + y*nx] = w;
				}
			}
		}
		return res;
	}

	////  DILATION

	public static int[][] dilateMinus(int nx, int ny, int nz, int[][] buf, int[][][] strel) {
		// This is the slice-array form of dilateMinus: the maximum over the offsets, capped at the
		// original voxel.
		int[][] res = new int[nz][nx*ny];
		//	MINUS DILATE
		for (int z=0; z<nz; z++) {
			for (int y=0; y<ny; y++) {
				for (int x=0; x<nx; x++) {
					int w = Integer.MIN_VALUE;
					for (int i=0; i<strel[0].length; i++) {
						int xnew = x + strel[0][i][0];
						int ynew = y + strel[0][i][1];
						int znew = z + strel[0][i][2];
						if (DEBUG) System.out.print(" ["+xnew+","+ynew+","+znew+"]");
						if (0 <= xnew && xnew < nx && 0 <= ynew && ynew < ny && 0 <= znew && znew < nz) w = (buf[znew][xnew+ynew*nx] > w) ? buf[znew][xnew+ynew*nx] : w;
					}
					if (w < buf[z][x+y*nx]) res[z][x+y*nx] = w;
					else res[z][x + y*nx] = buf[z][x + y*nx];
				}
			}
		}
		return res;
	}

	/**
	 * This is the slice-array dilation and uses the same maximum rule as the flat form.
	 */
	public static int[][] dilate(int nx, int ny, int nz, int[][] buf, int[][][] strel) {
		int[][] res = new int[nz][nx*ny];
		//	DILATE
		for (int z=0; z<nz; z++) {
			for (int y=0; y<ny; y++) {
				for (int x=0; x<nx; x++) {
					int w = Integer.MIN_VALUE;
					for (int i=0; i<strel[0].length; i++) {
						int xnew = x + strel[0][i][0];
						int ynew = y + strel[0][i][1];
						int znew = z + strel[0][i][2];
						if (DEBUG) System.out.print(" ["+xnew+","+ynew+","+znew+"]");
						if (0 <= xnew && xnew < nx && 0 <= ynew && ynew < ny && 0 <= znew && znew < nz) w = (buf[znew][xnew+ynew*nx] > w) ? buf[znew][xnew+ynew*nx] : w;
					}
					res[z][x + y*nx] = w;
				}
			}
		}
		return res;
	}

	
	
	//////////////////////////////////////
	////			STRUCTURING ELEMENTS

	/**
	 * Ring: circle outline of radius r and thickness t
	 */
	public static int[][][] strelCr(double r, double t) { return strelCr(r, t, new double[] {1.0, 1.0}); }
	/**
	 * The half-widths n1 and n2 are ceil(r/dx) in pixels, so the box covers radius r in physical
	 * units. An offset is kept when its physical distance lies in [r-t, r]. With r=2, t=1 and unit
	 * spacing, 12 offsets remain: the four at distance 1, the four diagonals at about 1.41 and the
	 * four at distance 2. When t is at least r, the centre is included as well.
	 */
	public static int[][][] strelCr(double r, double t, double[] dx) {
		// pixel / voxel size
		int n1 = (int) Math.ceil(r / dx[0]);
		int n2 = (int) Math.ceil(r / dx[1]);
		// initialize coordinates
		int cnt = 0;
		int w = 2*n1+1;
		int h = 2*n2+1;
		// The array is sized for the whole box, then trimmed to the cnt offsets actually kept.
		int[][] strel = new int[w*h][];
		for (int j=-n2; j<=n2; j++) {
			for (int i=-n1; i<=n1; i++) {
				double dist = Math.sqrt(dx[0]*dx[0]*i*i + dx[1]*dx[1]*j*j);
				if (r-t <= dist && dist <= r) {
					strel[cnt++] = new int[] {i,j};
				}
			}
		}
		int[][] strel2 = new int[cnt][];
		System.arraycopy(strel, 0, strel2, 0, cnt);
		// return
		return new int[][][] { strel2, { {  w,  h } } };
	}

	/**
	 * Circle: disk of radius r
	 */
	public static int[][][] strelCi(double r) { return strelCi(r, new double[] {1.0, 1.0}); }
	/**
	 * Keeps the offsets whose squared physical distance is at most r*r, which avoids sqrt. With
	 * r=1 and unit spacing it gives 5 offsets, the centre and its four neighbours. For dx={1,2}
	 * and r=2, the box is 5 by 3. The extent entry carries a trailing 0.
	 */
	public static int[][][] strelCi(double r, double[] dx) {
		// pixel / voxel size
		int n1 = (int) Math.ceil(r / dx[0]);
		int n2 = (int) Math.ceil(r / dx[1]);
		// initialize coordinates
		int cnt = 0;
		int w = 2*n1+1;
		int h = 2*n2+1;
		int[][] strel = new int[w*h][];
		for (int j=-n2; j<=n2; j++) {
			for (int i=-n1; i<=n1; i++) {
				if (dx[0]*dx[0]*i*i + dx[1]*dx[1]*j*j <= r*r) {
					strel[cnt++] = new int[] {i,j};
				}
			}
		}
		int[][] strel2 = new int[cnt][];
		System.arraycopy(strel, 0, strel2, 0, cnt);
		// return
		return new int[][][] { strel2, { {  w,  h, 0 } } };
	}
	
	/**
	 * 3D processing
	 * Shell: 3D sphere surface
	 */
	public static int[][][] strelBs(double r, double t) { return strelBs(r, t, new double[] {1.0, 1.0, 1.0}); }
	/**
	 * Keeps the offsets whose 3D physical distance lies in [r-t, r], inside a box of ceil(r/dx)
	 * half-widths on each axis; strel[1][0] holds the box size {w, h, d}.
	 */
	public static int[][][] strelBs(double r, double t, double[] dx) {
		// pixel / voxel size
		int n1 = (int) Math.ceil(r / dx[0]);
		int n2 = (int) Math.ceil(r / dx[1]);
		int n3 = (int) Math.ceil(r / dx[2]);
		// initialize coordinates
		int cnt = 0;
		int w = 2*n1+1;
		int h = 2*n2+1;
		int d = 2*n3+1;
		int[][] strel = new int[w*h*d][];
		for (int k=-n3; k<=n3; k++) {
			for (int j=-n2; j<=n2; j++) {
				for (int i=-n1; i<=n1; i++) {
					double dist = Math.sqrt(dx[0]*dx[0]*i*i + dx[1]*dx[1]*j*j + dx[2]*dx[2]*k*k);
					if (r-t <= dist && dist <= r) {
						strel[cnt++] = new int[] {i,j,k};
					}
				}
			}
		}
		int[][] strel2 = new int[cnt][];
		System.arraycopy(strel, 0, strel2, 0, cnt);
		// return
		return new int[][][] { strel2, { {  w,  h,  d } } };
	}

	/**
	 * 3D processing
	 * Ball: solid 3D sphere
	 */
	public static int[][][] strelBa(double r) { return strelBa(r, new double[] {1.0, 1.0, 1.0}); }
	/**
	 * Keeps the offsets with squared physical distance at most r*r. With r=1 this gives 7 offsets,
	 * the centre and six face neighbours. With r=1.5 it gives 19, adding the twelve edge
	 * neighbours at squared distance 2.
	 */
	public static int[][][] strelBa(double r, double[] dx) {
		// pixel / voxel size
		int n1 = (int) Math.ceil(r / dx[0]);
		int n2 = (int) Math.ceil(r / dx[1]);
		int n3 = (int) Math.ceil(r / dx[2]);
		// initialize coordinates
		int cnt = 0;
		int w = 2*n1+1;
		int h = 2*n2+1;
		int d = 2*n3+1;
		// The array is sized for the whole box, then trimmed to the kept offsets.
		int[][] strel = new int[w*h*d][];
		for (int k=-n3; k<=n3; k++) {
			for (int j=-n2; j<=n2; j++) {
				for (int i=-n1; i<=n1; i++) {
					if (dx[0]*dx[0]*i*i + dx[1]*dx[1]*j*j + dx[2]*dx[2]*k*k <= r*r) {
						strel[cnt++] = new int[] {i,j,k};
					}
				}
			}
		}
		int[][] strel2 = new int[cnt][];
		System.arraycopy(strel, 0, strel2, 0, cnt);
		// return
		return new int[][][] { strel2, { {  w,  h,  d } } };
	}
	
}
