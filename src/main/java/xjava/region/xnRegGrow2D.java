/*
 * Grows connected pixel regions from seed indices in a row-major 2D image. Plain growth passes
 * through every 4- or 8-connected pixel that meets a test: a set mask bit, a non-zero byte, or a
 * value inside an inclusive range. Constrained growth passes only through pixels whose whole disc
 * of a given diameter meets the test, and returns the union of those discs. Static methods build
 * an instance, which precomputes neighbour offsets and disc offsets for the image width, then grow
 * from one seed or loop over several. Instance methods share a queue and a walker that
 * nhSetWalkerLocation sets and the neighbour getters advance, so calls on one instance must not
 * overlap. main applies constrained int-range growth to each image file, then shows and writes a
 * mask or masked image.
 */
package xjava.region;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;

import xjava.display.xDisplay;
import xjava.file.xImageFileFilter;
import xjava.file.xImageVolIO;
import xjava.utilities.xArgs;
import xjava.utilities.xList;
import xjava.utilities.xTimer;

/**
 * The program provides region growing 2D in an image.
 */

public class
xnRegGrow2D {
	
	private final static int	DEBUG = 0;
	
	private int		mx, my;			// size of image
	private int		neighbours;		// number of neighbours
	/**
	 * Set by nhSetWalkerLocation to the pixel being expanded; wxy is its linear index wx + wy*mx.
	 */
	private int		wx, wy, wxy;	// walker location
	/**
	 * Index of the next entry of sx/sy/sxy to try; it is reset to 0 for each walker location, so
	 * each neighbour is handed out once per location.
	 */
	private int		wpos;			// walker counter
	private int		sx[];			// neighbour x-offsets
	private int		sy[];			// neighbour y-offsets
	/**
	 * Each entry is sx[i] + sy[i]*mx, so it only fits images of width mx. At the left or right
	 * edge it can wrap into the neighbouring row, which is why callers also test x and y.
	 */
	private int		sxy[];			// neighbour linear offsets
	/**
	 * A 3x3 table indexed [dy+1][dx+1] that gives the index i of step (dx, dy) in sx/sy; checkCirc
	 * uses it to pick the pruned constraint list for that step.
	 */
	private int		sneigh[][];		// neighbour index per offset
	/**
	 * Used as a first-in first-out queue: stackPush appends and stackPop takes index 0. Growth is
	 * therefore breadth-first, and pixels come out in order of their step distance from the seed.
	 */
	private Vector	stack;			// stack
	private int		cnstrx[];		// x-components of constraint
	private int		cnstry[];		// y-components of constraint
	/**
	 * Parallel arrays holding every disc offset relative to the disc centre; (0,0) is among them
	 * for any non-NaN diameter, because x²+y² = 0 is never above (diameter/2)².
	 */
	private int		cnstrxy[];		// xy-components of constraint
	private int		pcnstrx[][];	// x-components of constraint, prunned for neighbourhood elements
	private int		pcnstry[][];	// y-components of constraint, prunned for neighbourhood elements
	/**
	 * Indexed by neighbour step i: the disc offsets p for which p + (sx[i], sy[i]) falls outside
	 * the disc. These are the parts of a neighbour's disc that the current pixel's disc does not
	 * cover.
	 */
	private int		pcnstrxy[][];	// xy-components of constraint, prunned for neighbourhood elements

											
	/*
	 * * ************************************************************************
	 * ** 
	 * main method
	 * **
	 * ************************************************************************
	 */
	
	public static void 
	main(String[] argv) {				
				
		// default arguments
		String inputPaths[] = null;
		// While this stays null, results are only computed and possibly displayed, never written.
		String outPath = null;
		String preamble = "x";
		// Given as (x, y) and turned into the linear index x + y*mx for every image; for example,
		// (3, 2) in a 10-pixel-wide image gives 23.
		int startPoint[] = {0, 0};
		// With diameter 0.5 only (0,0) satisfies x²+y² ≤ 0.0625, so the disc is a single pixel and
		// the default constrained growth behaves like plain threshold growth.
		double diameter = 0.5;
		// Inclusive bounds that a pixel value must lie within for the pixel to be grown into.
		int lowThres = 0, upperThres = 127;
		int outValue = 0;
		boolean eight = false, maskedImage = false, invert = false, display = false, verbose = false;

		// parse arguments
		if (argv.length == 0) argv = new String[] {"-u"};
		// Results come back in the order the options are put here, and the cArg counter below
		// relies on that order; any new option must be added at the same position in both places.
		Object args[] = xArgs.getArgs(argv, "xjava.region.xnRegGrow2D", "This program provides region growing 2D in an image.", 
			new xArgs()
			.put("-i  <inputPath>", 's', "Input image path.  (Default: '"+inputPaths+"')", 0)
			.put("-o  <outPath>", 's', "Path for output image (folder, or file name).  (Default: '"+outPath+"')")
			.put("-p  <preamble>", 's', "Preamble for the output image name.  (Default: '"+preamble+"')")
			.put("-s  <px py>", 'i', "Starting point for growing.  (Default: '"+startPoint[0]+", "+startPoint[1]+"')", 2)
			.put("-r  <diam>", 'd', "Diameter of constraint.  (Default: '"+diameter+"')")
			.put("-t  <[lthres] uthres>", 'i', "Thresholds for masking image.  (Default: '"+lowThres+", "+upperThres+"')", 2)
			.put("-k  <ival>", 'i', "Value for outmasked region.  (Default: '"+outValue+"')")
			.put("-n", 'b', "8 instead of 4 neighbours?  (Default: '"+eight+"')")
			.put("-m", 'b', "Return masked image with image values instead of just image mask?  (Default: '"+maskedImage+"')")
			.put("-w", 'b', "Invert grown mask?  (Default: '"+invert+"')")
			.put("-d", 'b', "Display images?  (Default: '"+display+"')")
			.put("-v", 'b', "Verbose?  (Default: '"+verbose+"')")
		);
		
		// assign arguments
		int cArg = 0;
		// Each test advances cArg whether or not the option was given, so every option keeps its
		// own slot.
		if (args[cArg++] != null) {
			inputPaths = (String[]) args[cArg-1];
			for (int i=0; i<inputPaths.length; i++)
				inputPaths[i] = inputPaths[i].replace('\\', '/');
		}
		if (args[cArg++] != null) outPath = ((String) args[cArg-1]).replace('\\', '/');
		if (args[cArg++] != null) preamble = (String) args[cArg-1];
		if (args[cArg++] != null) startPoint = (int[]) args[cArg-1];
		if (args[cArg++] != null) diameter = ((Double) args[cArg-1]).doubleValue();
		// -t takes one or two numbers: one sets only the upper threshold, two set lower then
		// upper; for example, '-t 10 200' gives the range 10 to 200.
		if (args[cArg++] != null) {
			int ival[] = (int[]) args[cArg-1];
			if (ival.length == 1) upperThres = ival[0];
			else if (ival.length > 1) {
				lowThres = ival[0];
				upperThres = ival[1];
			}
		}
		if (args[cArg++] != null) outValue = ((Integer) args[cArg-1]).intValue();
		// Flags flip their false defaults, so giving a flag turns it on.
		if (args[cArg++] != null) eight = !eight;
		if (args[cArg++] != null) maskedImage = !maskedImage;
		if (args[cArg++] != null) invert = !invert;
		if (args[cArg++] != null) display = !display;
		if (args[cArg++] != null) verbose = !verbose;
		
		if (verbose) {
			System.out.println("File paths for clustering:");
			System.out.println("--------------------------");
			for (int i=0; i<inputPaths.length; i++)
				System.out.println(i+": "+inputPaths[i]);
			System.out.println();
		}
		
		// time-stamp
		long time = System.currentTimeMillis();
		if (verbose) System.out.println("Start at "+Calendar.getInstance().getTime());
		
		// cycle through images
		String files[] = xList.listFiles(inputPaths, new xImageFileFilter(), false);
		for (int lv=0; lv<files.length; lv++) {
			String file = files[lv].replace('\\', '/');
			if (verbose) System.out.println("slice No. "+lv);
			
			// read data
			if (verbose) System.out.println("read image "+file);
			// As used below, tmp[0] holds the row-major pixels, tmp[1] the width and height, and
			// tmp[2] the bit depth and band count.
			int tmp[][] = xImageVolIO.readIma(file);
			int ima[] = tmp[0];
			int mx = tmp[1][0];
			int my = tmp[1][1];
			int numBits = tmp[2][0];
			int numBands = tmp[2][1];
			// Reading ima at the start index fails with an array index exception if the start
			// point lies beyond the image.
			if (verbose) System.out.println("mx: "+mx+", my: "+my+", numBits: "+numBits+", numBands: "+numBands+", ima[pxy]: "+ima[startPoint[0]+startPoint[1]*mx]);
			
			// display original image
			if (display) xDisplay.DispIma(mx, my, ima, "original image", true, 2);

			// calculate buffer
			int buf[] = conreggro2D(mx, my, startPoint[0]+startPoint[1]*mx, eight ? 8 : 4, diameter, lowThres, upperThres, ima);
			if (verbose) System.out.println("buf.length: "+buf.length);
			// imaMasked becomes a 0/255 mask, and imaNew the image with everything outside the
			// kept area set to outValue.
			int imaMasked[] = new int[ima.length], imaNew[] = new int[ima.length];
			if (invert) {
				Arrays.fill(imaMasked, 255);
				System.arraycopy(ima, 0, imaNew, 0, ima.length);
				for (int i=0; i<buf.length; i++) {
					// imaMasked starts all 255 and imaNew takes the original values, so in this
					// branch the grown region is set to outValue in imaNew and to 0 in the mask.
					imaMasked[buf[i]] = 0;
					imaNew[buf[i]] = outValue;
				}
			}
			else {
				// Non-inverted case: outside the grown region the mask stays 0 and imaNew holds
				// outValue; inside, the mask is 255 and the original values are kept.
				Arrays.fill(imaNew, outValue);
				for (int i=0; i<buf.length; i++) {
					imaMasked[buf[i]] = 255;
					imaNew[buf[i]] = ima[buf[i]];
				}
			}
            
    		// display
    		if (display) 
    			if (maskedImage) xDisplay.DispIma(mx, my, imaNew, "new image", true, 2);
    			else xDisplay.DispIma(mx, my, imaMasked, "new image", true, 2);
    		
			// output file
			if (outPath != null) {
				// The output name is outPath + '/' + preamble + base name; for example, file
				// a/b/img.png with outPath out and preamble x gives out/ximg.png. If outPath is
				// not an existing directory, it is taken as the file name itself.
				String name = file; 
				if (file.indexOf('/') >= 0) name = file.substring(file.lastIndexOf('/')+1);
				String outFile = outPath+"/"+preamble+name;
				if (!(new File(outPath)).isDirectory()) outFile = outPath;
				if (verbose) System.out.println("write new image "+outFile);
				
				// A masked image keeps the original values, which may exceed 8 bits. The scan
				// stops at the first value above 255, and if one exists the image is written as
				// 16-bit.
				if (maskedImage) {
					boolean wide = false;
					int cPxy = 0;
					while (!wide && cPxy < imaNew.length)
						wide = imaNew[cPxy++] > 255;
					if (wide) xImageVolIO.writeIma16(outFile, imaNew, mx, my);
					else xImageVolIO.writeIma(outFile, imaNew, mx, my);
				}
				else xImageVolIO.writeIma(outFile, imaMasked, mx, my);
			}
		}
		
		// calculate total time
		if (verbose) System.out.println("total processing time: "+xTimer.calcDHMS(System.currentTimeMillis()-time));
	}
	
	
	/*
	 * * ************************************************************************
	 * ** 
	 * Construction for normal region growing 2D method
	 * **
	 * ************************************************************************
	 */
	
	public
	xnRegGrow2D(int mx, int my, int neighbours) {
		
		// mx must be set before createNeighbours, because the linear step offsets are built from
		// the width.
		this.mx = mx;
		this.my = my;
		this.neighbours = neighbours;
		
		// create translation indices
		createNeighbours(this.neighbours);
	}
	
	
	/*
	 * * ************************************************************************
	 * ** 
	 * Construction for constrained region growing 2D method
	 * **
	 * ************************************************************************
	 */
	
	public
	xnRegGrow2D(int mx, int my, int neighbours, double diameter) {
		
		// createNeighbours must run before createCircMask, since the pruning step there reads sx
		// and sy for each neighbour.
		this.mx = mx;
		this.my = my;
		this.neighbours = neighbours;
		
		// create translation indices
		createNeighbours(this.neighbours);
		
		// create constraint
		createCircMask(diameter, neighbours);
	}
	
	
	/*
	 * * ************************************************************************
	 * ** 
	 * Construction for constrained region growing 2D method with anisotropic pixel size
	 * **
	 * ************************************************************************
	 */
	
	public
	xnRegGrow2D(int mx, int my, double pixelX, double pixelY, int neighbours, double diameter) {
		
		// Same setup as the isotropic constructor, except that the disc is measured in physical
		// units, with pixelX and pixelY as the pixel extents.
		this.mx = mx;
		this.my = my;
		this.neighbours = neighbours;
		
		// create translation indices
		createNeighbours(this.neighbours);
		
		// create constraint
		createCircMask(pixelX, pixelY, diameter, neighbours);
	}
	
	
	/*
	 * * ************************************************************************
	 * ** 
	 * static normal region growing 2D method with mask
	 * **
	 * ************************************************************************
	 */
	
	public static int[]
	reggro2D(int mx, int my, int seeds[], int neighbours, boolean mask[]) {
		
		// Grows from each seed in turn and concatenates the regions in seed order. A seed is
		// skipped if an earlier region already holds it or its own pixel is unset. Each connected
		// component is therefore added at most once, and out never holds a duplicate index.
		int out[] = new int[0];
		int sum = 0;
		boolean done[] = new boolean[mask.length];
		
		xnRegGrow2D rg2d = new xnRegGrow2D(mx, my, neighbours);
		for (int i=0; i<seeds.length; i++) {
			if (!done[seeds[i]] && mask[seeds[i]]) {
				int tmp[] = rg2d.reggro2D(seeds[i], mask);
				for (int j=0; j<tmp.length; j++) done[tmp[j]] = true;
				sum += tmp.length;
				// The result array is reallocated to the new total for each region: earlier
				// regions are copied first, then the new one is appended.
				int tmp1[] = new int[sum];
				System.arraycopy(out, 0, tmp1, 0, out.length);
				System.arraycopy(tmp, 0, tmp1, out.length, tmp.length);
				out = tmp1;
				System.gc();
			}
		}
		return out;
	}
	
	
	/*
	 * * ************************************************************************
	 * ** 
	 * static normal region growing 2D method with data buffer
	 * **
	 * ************************************************************************
	 */
	
	public static int[]
	reggro2D(int mx, int my, int seeds[], int neighbours, byte buf[]) {
		
		// Same seed loop as the mask form, with a byte image in which a non-zero byte, negative
		// ones included, counts as set.
		int out[] = new int[0];
		int sum = 0;
		boolean done[] = new boolean[buf.length];
		
		xnRegGrow2D rg2d = new xnRegGrow2D(mx, my, neighbours);
		for (int i=0; i<seeds.length; i++) {
			if (!done[seeds[i]] && buf[seeds[i]] != (byte) 0) {
				int tmp[] = rg2d.reggro2D(seeds[i], buf);
				for (int j=0; j<tmp.length; j++) done[tmp[j]] = true;
				sum += tmp.length;
				int tmp1[] = new int[sum];
				System.arraycopy(out, 0, tmp1, 0, out.length);
				System.arraycopy(tmp, 0, tmp1, out.length, tmp.length);
				out = tmp1;
				System.gc();
			}
		}
		return out;
	}
	
	
	/*
	 * * ************************************************************************
	 * ** 
	 * static normal region growing 2D method with data values
	 * **
	 * ************************************************************************
	 */
	
	public static int[]
	reggro2D(int mx, int my, int seeds[], int neighbours, int lowThres, int upperThres, int buf[]) {
		
		// Seeds are accepted only if lowThres <= value <= upperThres; the instance growth applies
		// the same inclusive range to every neighbour.
		int out[] = new int[0];
		int sum = 0;
		boolean done[] = new boolean[buf.length];
		
		xnRegGrow2D rg2d = new xnRegGrow2D(mx, my, neighbours);
		for (int i=0; i<seeds.length; i++) {
			if (!done[seeds[i]] && buf[seeds[i]] >= lowThres && buf[seeds[i]] <= upperThres) {
				int tmp[] = rg2d.reggro2D(seeds[i], lowThres, upperThres, buf);
				for (int j=0; j<tmp.length; j++) done[tmp[j]] = true;
				sum += tmp.length;
				int tmp1[] = new int[sum];
				System.arraycopy(out, 0, tmp1, 0, out.length);
				System.arraycopy(tmp, 0, tmp1, out.length, tmp.length);
				out = tmp1;
				System.gc();
			}
		}
		return out;
	}
	
	
	/*
	 * * ************************************************************************
	 * ** 
	 * static normal region growing 2D method with data values
	 * **
	 * ************************************************************************
	 */
	
	public static int[]
	reggro2D(int mx, int my, int seeds[], int neighbours, double lowThres, double upperThres, float buf[]) {
		
		// The float pixels are compared against double bounds; a NaN seed pixel fails both
		// comparisons and is skipped.
		int out[] = new int[0];
		int sum = 0;
		boolean done[] = new boolean[buf.length];
		
		xnRegGrow2D rg2d = new xnRegGrow2D(mx, my, neighbours);
		for (int i=0; i<seeds.length; i++) {
			if (!done[seeds[i]] && buf[seeds[i]] >= lowThres && buf[seeds[i]] <= upperThres) {
				int tmp[] = rg2d.reggro2D(seeds[i], lowThres, upperThres, buf);
				for (int j=0; j<tmp.length; j++) done[tmp[j]] = true;
				sum += tmp.length;
				int tmp1[] = new int[sum];
				System.arraycopy(out, 0, tmp1, 0, out.length);
				System.arraycopy(tmp, 0, tmp1, out.length, tmp.length);
				out = tmp1;
				System.gc();
			}
		}
		return out;
	}
	
	
	/*
	 * * ************************************************************************
	 * ** 
	 * static normal region growing 2D method with data values
	 * **
	 * ************************************************************************
	 */
	
	public static int[]
	reggro2D(int mx, int my, int seeds[], int neighbours, double lowThres, double upperThres, double buf[]) {
		
		// Double-valued version of the range seed loop; a seed is skipped if its pixel lies out of
		// range or an earlier seed's region covers it.
		int out[] = new int[0];
		int sum = 0;
		boolean done[] = new boolean[buf.length];
		
		xnRegGrow2D rg2d = new xnRegGrow2D(mx, my, neighbours);
		for (int i=0; i<seeds.length; i++) {
			if (!done[seeds[i]] && buf[seeds[i]] >= lowThres && buf[seeds[i]] <= upperThres) {
				int tmp[] = rg2d.reggro2D(seeds[i], lowThres, upperThres, buf);
				for (int j=0; j<tmp.length; j++) done[tmp[j]] = true;
				sum += tmp.length;
				int tmp1[] = new int[sum];
				System.arraycopy(out, 0, tmp1, 0, out.length);
				System.arraycopy(tmp, 0, tmp1, out.length, tmp.length);
				out = tmp1;
				System.gc();
			}
		}
		return out;
	}
	
	
	/*
	 * * ************************************************************************
	 * ** 
	 * static normal region growing 2D method
	 * **
	 * ************************************************************************
	 */
	
	public static int[]
	reggro2D(int mx, int my, int seed, int neighbours, Object buf) {
		
		// Only boolean and byte images are accepted here; value images go through the threshold
		// overloads.
		if (!(buf instanceof boolean[]) && !(buf instanceof byte[]))
				throw new IllegalArgumentException("image type not supported");

		xnRegGrow2D rg2d = new xnRegGrow2D(mx, my, neighbours);
		if (buf instanceof boolean[]) return rg2d.reggro2D(seed, (boolean[]) buf);
		else if (buf instanceof byte[]) return rg2d.reggro2D(seed, (byte[]) buf);
		return null;
	}
	
	
	/*
	 * * ************************************************************************
	 * ** 
	 * static normal region growing 2D method with data values
	 * **
	 * ************************************************************************
	 */
	
	public static int[]
	reggro2D(int mx, int my, int seed, int neighbours, int lowThres, int upperThres, int buf[]) {
		
		// Single-seed range growth; an empty array comes back if the seed value lies outside
		// lowThres to upperThres.
		xnRegGrow2D rg2d = new xnRegGrow2D(mx, my, neighbours);
		return rg2d.reggro2D(seed, lowThres, upperThres, buf);
	}
	
	
	/*
	 * * ************************************************************************
	 * ** 
	 * static normal region growing 2D method with data values
	 * **
	 * ************************************************************************
	 */
	
	public static int[]
	reggro2D(int mx, int my, int seed, int neighbours, double lowThres, double upperThres, Object buf) {
		
		// Only float and double arrays are accepted; any other type raises
		// IllegalArgumentException before an instance is built.
		if (!(buf instanceof float[]) && !(buf instanceof double[]))
				throw new IllegalArgumentException("image type not supported");

		xnRegGrow2D rg2d = new xnRegGrow2D(mx, my, neighbours);
		if (buf instanceof float[]) return rg2d.reggro2D(seed, lowThres, upperThres, (float[]) buf);
		else if (buf instanceof double[]) return rg2d.reggro2D(seed, lowThres, upperThres, (double[]) buf);
		return null;
	}
	
		
	/*
	 * * ************************************************************************
	 * ** 
	 * static constrained region growing 2D method with mask
	 * **
	 * ************************************************************************
	 */
	
	public static int[]
	conreggro2D(int mx, int my, int seeds[], int neighbours, double diameter, boolean mask[]) {
		
		// A diameter of 0 or less uses plain growth; otherwise one constrained instance serves all
		// seeds. A seed whose disc does not fit inside the mask returns an empty array and adds
		// nothing to out.
		int out[] = new int[0];
		int sum = 0;
		boolean done[] = new boolean[mask.length];
		
		if (diameter <= 0) {
			xnRegGrow2D rg2d = new xnRegGrow2D(mx, my, neighbours);
			for (int i=0; i<seeds.length; i++) {
				if (!done[seeds[i]] && mask[seeds[i]]) {
					int tmp[] = rg2d.reggro2D(seeds[i], mask);
					for (int j=0; j<tmp.length; j++) done[tmp[j]] = true;
					sum += tmp.length;
					int tmp1[] = new int[sum];
					System.arraycopy(out, 0, tmp1, 0, out.length);
					System.arraycopy(tmp, 0, tmp1, out.length, tmp.length);
					out = tmp1;
					System.gc();
				}
			}
		}
		else {
			// The disc and its pruned lists are built once here and reused for every seed in the
			// loop.
			xnRegGrow2D rg2d = new xnRegGrow2D(mx, my, neighbours, diameter);
			for (int i=0; i<seeds.length; i++) {
				if (!done[seeds[i]] && mask[seeds[i]]) {
					int tmp[] = rg2d.conreggro2D(seeds[i], mask);
					for (int j=0; j<tmp.length; j++) done[tmp[j]] = true;
					sum += tmp.length;
					int tmp1[] = new int[sum];
					System.arraycopy(out, 0, tmp1, 0, out.length);
					System.arraycopy(tmp, 0, tmp1, out.length, tmp.length);
					out = tmp1;
					System.gc();
				}
			}
		}
		return out;
	}
	
	
	/*
	 * * ************************************************************************
	 * ** 
	 * static constrained region growing 2D method with data buffer
	 * **
	 * ************************************************************************
	 */
	
	public static int[]
	conreggro2D(int mx, int my, int seeds[], int neighbours, double diameter, byte buf[]) {
		
		// Byte form of the constrained seed loop. The seed pre-check tests only the seed pixel;
		// the full disc test happens inside the instance method.
		int out[] = new int[0];
		int sum = 0;
		boolean done[] = new boolean[buf.length];
		
		if (diameter <= 0) {
			xnRegGrow2D rg2d = new xnRegGrow2D(mx, my, neighbours);
			for (int i=0; i<seeds.length; i++) {
				if (!done[seeds[i]] && buf[seeds[i]] != (byte) 0) {
					int tmp[] = rg2d.reggro2D(seeds[i], buf);
					for (int j=0; j<tmp.length; j++) done[tmp[j]] = true;
					sum += tmp.length;
					int tmp1[] = new int[sum];
					System.arraycopy(out, 0, tmp1, 0, out.length);
					System.arraycopy(tmp, 0, tmp1, out.length, tmp.length);
					out = tmp1;
					System.gc();
				}
			}
		}
		else {
			xnRegGrow2D rg2d = new xnRegGrow2D(mx, my, neighbours, diameter);
			for (int i=0; i<seeds.length; i++) {
				if (!done[seeds[i]] && buf[seeds[i]] != (byte) 0) {
					int tmp[] = rg2d.conreggro2D(seeds[i], buf);
					for (int j=0; j<tmp.length; j++) done[tmp[j]] = true;
					sum += tmp.length;
					int tmp1[] = new int[sum];
					System.arraycopy(out, 0, tmp1, 0, out.length);
					System.arraycopy(tmp, 0, tmp1, out.length, tmp.length);
					out = tmp1;
					System.gc();
				}
			}
		}
		return out;
	}
	
	
	/*
	 * * ************************************************************************
	 * ** 
	 * static constrained region growing 2D method with data values
	 * **
	 * ************************************************************************
	 */
	
	public static int[]
	conreggro2D(int mx, int my, int seeds[], int neighbours, double diameter, int lowThres, int upperThres, int buf[]) {
		
		// The range is inclusive at both ends, both in the seed pre-check and in the disc test
		// inside conreggro2D.
		int out[] = new int[0];
		int sum = 0;
		boolean done[] = new boolean[buf.length];
		
		if (diameter <= 0) {
			xnRegGrow2D rg2d = new xnRegGrow2D(mx, my, neighbours);
			for (int i=0; i<seeds.length; i++) {
				if (!done[seeds[i]] && buf[seeds[i]] >= lowThres && buf[seeds[i]] <= upperThres) {
					int tmp[] = rg2d.reggro2D(seeds[i], lowThres, upperThres, buf);
					for (int j=0; j<tmp.length; j++) done[tmp[j]] = true;
					sum += tmp.length;
					int tmp1[] = new int[sum];
					System.arraycopy(out, 0, tmp1, 0, out.length);
					System.arraycopy(tmp, 0, tmp1, out.length, tmp.length);
					out = tmp1;
					System.gc();
				}
			}
		}
		else {
			xnRegGrow2D rg2d = new xnRegGrow2D(mx, my, neighbours, diameter);
			for (int i=0; i<seeds.length; i++) {
				if (!done[seeds[i]] && buf[seeds[i]] >= lowThres && buf[seeds[i]] <= upperThres) {
					int tmp[] = rg2d.conreggro2D(seeds[i], lowThres, upperThres, buf);
					for (int j=0; j<tmp.length; j++) done[tmp[j]] = true;
					sum += tmp.length;
					int tmp1[] = new int[sum];
					System.arraycopy(out, 0, tmp1, 0, out.length);
					System.arraycopy(tmp, 0, tmp1, out.length, tmp.length);
					out = tmp1;
					System.gc();
				}
			}
		}
		return out;
	}
	
	
	/*
	 * * ************************************************************************
	 * ** 
	 * static constrained region growing 2D method with data floats
	 * **
	 * ************************************************************************
	 */
	
	public static int[]
	conreggro2D(int mx, int my, int seeds[], int neighbours, double diameter, double lowThres, double upperThres, float buf[]) {
		
		// Float pixels are compared as doubles; NaN pixels fail the range test, both here and in
		// the disc checks.
		int out[] = new int[0];
		int sum = 0;
		boolean done[] = new boolean[buf.length];
		
		if (diameter <= 0) {
			xnRegGrow2D rg2d = new xnRegGrow2D(mx, my, neighbours);
			for (int i=0; i<seeds.length; i++) {
				if (!done[seeds[i]] && buf[seeds[i]] >= lowThres && buf[seeds[i]] <= upperThres) {
					int tmp[] = rg2d.reggro2D(seeds[i], lowThres, upperThres, buf);
					for (int j=0; j<tmp.length; j++) done[tmp[j]] = true;
					sum += tmp.length;
					int tmp1[] = new int[sum];
					System.arraycopy(out, 0, tmp1, 0, out.length);
					System.arraycopy(tmp, 0, tmp1, out.length, tmp.length);
					out = tmp1;
					System.gc();
				}
			}
		}
		else {
			xnRegGrow2D rg2d = new xnRegGrow2D(mx, my, neighbours, diameter);
			for (int i=0; i<seeds.length; i++) {
				if (!done[seeds[i]] && buf[seeds[i]] >= lowThres && buf[seeds[i]] <= upperThres) {
					int tmp[] = rg2d.conreggro2D(seeds[i], lowThres, upperThres, buf);
					for (int j=0; j<tmp.length; j++) done[tmp[j]] = true;
					sum += tmp.length;
					int tmp1[] = new int[sum];
					System.arraycopy(out, 0, tmp1, 0, out.length);
					System.arraycopy(tmp, 0, tmp1, out.length, tmp.length);
					out = tmp1;
					System.gc();
				}
			}
		}
		return out;
	}
	
		
	/*
	 * * ************************************************************************
	 * ** 
	 * static constrained region growing 2D method with data doubles
	 * **
	 * ************************************************************************
	 */
	
	public static int[]
	conreggro2D(int mx, int my, int seeds[], int neighbours, double diameter, double lowThres, double upperThres, double buf[]) {
		
		// Double form of the constrained seed loop, with the same fallback to plain growth when
		// the diameter is 0 or less.
		int out[] = new int[0];
		int sum = 0;
		boolean done[] = new boolean[buf.length];
		
		if (diameter <= 0) {
			xnRegGrow2D rg2d = new xnRegGrow2D(mx, my, neighbours);
			for (int i=0; i<seeds.length; i++) {
				if (!done[seeds[i]] && buf[seeds[i]] >= lowThres && buf[seeds[i]] <= upperThres) {
					int tmp[] = rg2d.reggro2D(seeds[i], lowThres, upperThres, buf);
					for (int j=0; j<tmp.length; j++) done[tmp[j]] = true;
					sum += tmp.length;
					int tmp1[] = new int[sum];
					System.arraycopy(out, 0, tmp1, 0, out.length);
					System.arraycopy(tmp, 0, tmp1, out.length, tmp.length);
					out = tmp1;
					System.gc();
				}
			}
		}
		else {
			xnRegGrow2D rg2d = new xnRegGrow2D(mx, my, neighbours, diameter);
			for (int i=0; i<seeds.length; i++) {
				if (!done[seeds[i]] && buf[seeds[i]] >= lowThres && buf[seeds[i]] <= upperThres) {
					int tmp[] = rg2d.conreggro2D(seeds[i], lowThres, upperThres, buf);
					for (int j=0; j<tmp.length; j++) done[tmp[j]] = true;
					sum += tmp.length;
					int tmp1[] = new int[sum];
					System.arraycopy(out, 0, tmp1, 0, out.length);
					System.arraycopy(tmp, 0, tmp1, out.length, tmp.length);
					out = tmp1;
					System.gc();
				}
			}
		}
		return out;
	}
	
	
	/*
	 * * ************************************************************************
	 * ** 
	 * static constrained region growing 2D method
	 * **
	 * ************************************************************************
	 */
	
	public static int[]
	conreggro2D(int mx, int my, int seed, int neighbours, double diameter, Object buf) {
		
		if (!(buf instanceof boolean[]) && !(buf instanceof byte[]))
				throw new IllegalArgumentException("image type not supported");

		// With no positive diameter there is no disc, so this reduces to plain connectivity growth
		// over the set pixels.
		if (diameter <= 0) {
			xnRegGrow2D rg2d = new xnRegGrow2D(mx, my, neighbours);
			if (buf instanceof boolean[]) return rg2d.reggro2D(seed, (boolean[]) buf);
			else if (buf instanceof byte[]) return rg2d.reggro2D(seed, (byte[]) buf);
		}
		else {
			xnRegGrow2D rg2d = new xnRegGrow2D(mx, my, neighbours, diameter);
			if (buf instanceof boolean[]) return rg2d.conreggro2D(seed, (boolean[]) buf);
			else if (buf instanceof byte[]) return rg2d.conreggro2D(seed, (byte[]) buf);
		}
		return null;
	}
	
	
	/*
	 * * ************************************************************************
	 * ** 
	 * static constrained region growing 2D method with anisotropic pixel size
	 * **
	 * ************************************************************************
	 */
	
	public static int[]
	conreggro2D(int mx, int my, double pixelX, double pixelY, int seed, int neighbours, double diameter, Object buf) {
		
		if (!(buf instanceof boolean[]) && !(buf instanceof byte[]))
				throw new IllegalArgumentException("image type not supported");

		// Pixel sizes only matter in the constrained branch; the plain branch ignores pixelX and
		// pixelY.
		if (diameter <= 0) {
			xnRegGrow2D rg2d = new xnRegGrow2D(mx, my, neighbours);
			if (buf instanceof boolean[]) return rg2d.reggro2D(seed, (boolean[]) buf);
			else if (buf instanceof byte[]) return rg2d.reggro2D(seed, (byte[]) buf);
		}
		else {
			xnRegGrow2D rg2d = new xnRegGrow2D(mx, my, pixelX, pixelY, neighbours, diameter);
			if (buf instanceof boolean[]) return rg2d.conreggro2D(seed, (boolean[]) buf);
			else if (buf instanceof byte[]) return rg2d.conreggro2D(seed, (byte[]) buf);
		}
		return null;
	}
	
	
	/*
	 * * ************************************************************************
	 * ** 
	 * static constrained region growing 2D method
	 * **
	 * ************************************************************************
	 */
	
	public static int[]
	conreggro2D(int mx, int my, int seed, int neighbours, double diameter, int lowThres, int upperThres, int buf[]) {
		
		// Picks plain or constrained range growth by the sign of diameter; both return linear
		// pixel indices.
		if (diameter <= 0) {
			xnRegGrow2D rg2d = new xnRegGrow2D(mx, my, neighbours);
			return rg2d.reggro2D(seed, lowThres, upperThres, buf);
		}
		else {
			xnRegGrow2D rg2d = new xnRegGrow2D(mx, my, neighbours, diameter);
			return rg2d.conreggro2D(seed, lowThres, upperThres, buf);
		}
	}
	
	
	/*
	 * * ************************************************************************
	 * ** 
	 * static constrained region growing 2D method
	 * **
	 * ************************************************************************
	 */
	
	public static int[]
	conreggro2D(int mx, int my, int seed, int neighbours, double diameter, double lowThres, double upperThres, Object buf) {
		
		// Only float and double arrays are accepted, and the same diameter test as the other
		// dispatchers picks the growth form.
		if (!(buf instanceof float[]) && !(buf instanceof double[]))
				throw new IllegalArgumentException("image type not supported");

		if (diameter <= 0) {
			xnRegGrow2D rg2d = new xnRegGrow2D(mx, my, neighbours);
			if (buf instanceof float[]) return rg2d.reggro2D(seed, lowThres, upperThres, (float[]) buf);
			else if (buf instanceof double[]) return rg2d.reggro2D(seed, lowThres, upperThres, (double[]) buf);
		}
		else {
			xnRegGrow2D rg2d = new xnRegGrow2D(mx, my, neighbours, diameter);
			if (buf instanceof float[]) return rg2d.conreggro2D(seed, lowThres, upperThres, (float[]) buf);
			else if (buf instanceof double[]) return rg2d.conreggro2D(seed, lowThres, upperThres, (double[]) buf);
		}
		return null;
	}
	
	
	/*
	 * * ************************************************************************
	 * ** 
	 * normal region growing 2D method with mask
	 * **
	 * ************************************************************************
	 */
	
	public int[]
	reggro2D(int seed, boolean buf[]) {
		
		// A fresh queue is made on each call. done has mx*my entries, and buf is indexed up to
		// that size.
		this.stack = new Vector();
		boolean done[] = new boolean[mx*my];
		Vector v = new Vector();
		int i;
		
		int max = 0;
		// If the seed's own pixel is unset, the result is an empty array.
		if (buf[seed]) {
			max++;
			v.add(new Integer(seed));
			done[seed] = true;
			stackPush(seed);
			while (this.stack.size() > 0) {
				
				// Every popped pixel was accepted when it was pushed; here its in-image neighbours
				// are each tested once.
				nhSetWalkerLocation(stackPop());
				while ((i = nhGetNextInboundsNeighbor()) != Integer.MIN_VALUE) {
					// Marking done when a pixel is pushed, not when it is popped, keeps it from
					// entering the queue twice.
					if (!done[i] && buf[i]) {
						stackPush(i);
						max++;
						v.add(new Integer(i));
						done[i] = true;
					}
				}
			}
		}
		
		// v holds the accepted indices in discovery order: the seed first, then the others
		// breadth-first.
		int result[] = new int[max];
		for (i=0; i<max; i++) result[i] = ((Integer) v.get(i)).intValue();
		return result;
	}
	
	
	/*
	 * * ************************************************************************
	 * ** 
	 * normal region growing 2D method with data buffer
	 * **
	 * ************************************************************************
	 */
	
	public int[]
	reggro2D(int seed, byte buf[]) {
		
		this.stack = new Vector();
		boolean done[] = new boolean[mx*my];
		Vector v = new Vector();
		int i;
		
		int max = 0;
		// Any non-zero byte counts as inside the region.
		if (buf[seed] != 0) {
			max++;
			v.add(new Integer(seed));
			done[seed] = true;
			stackPush(seed);
			while (this.stack.size() > 0) {
				
				nhSetWalkerLocation(stackPop());
				while ((i = nhGetNextInboundsNeighbor()) != Integer.MIN_VALUE) {
					if (!done[i] && buf[i] != 0) {
						stackPush(i);
						max++;
						v.add(new Integer(i));
						done[i] = true;
					}
				}
			}
		}	
		
		int result[] = new int[max];
		for (i=0; i<max; i++) result[i] = ((Integer) v.get(i)).intValue();
		return result;
	}

	
	/*
	 * * ************************************************************************
	 * ** 
	 * normal region growing 2D method with data values
	 * **
	 * ************************************************************************
	 */
	
	public int[]
	reggro2D(int seed, int floorBuf, int ceilingBuf, int buf[]) {
		
		this.stack = new Vector();
		boolean done[] = new boolean[mx*my];
		Vector v = new Vector();
		int i;
		
		int max = 0;
		// Both bounds are inclusive; if the seed's value is outside them, the result is empty.
		if (buf[seed] >= floorBuf && buf[seed] <= ceilingBuf) {
			max++;
			v.add(new Integer(seed));
			done[seed] = true;
			stackPush(seed);
			while (this.stack.size() > 0) {
				
				nhSetWalkerLocation(stackPop());
				while ((i = nhGetNextInboundsNeighbor()) != Integer.MIN_VALUE) {
					if (!done[i] && buf[i] >= floorBuf && buf[i] <= ceilingBuf) {
						stackPush(i);
						max++;
						v.add(new Integer(i));
						done[i] = true;
					}
				}
			}
		}	
		
		int result[] = new int[max];
		for (i=0; i<max; i++) result[i] = ((Integer) v.get(i)).intValue();
		return result;
	}

	
	/*
	 * * ************************************************************************
	 * ** 
	 * normal region growing 2D method with data values
	 * **
	 * ************************************************************************
	 */
	
	public int[]
	reggro2D(int seed, double floorBuf, double ceilingBuf, float buf[]) {
		
		this.stack = new Vector();
		boolean done[] = new boolean[mx*my];
		Vector v = new Vector();
		int i;
		
		int max = 0;
		// Float pixel values are widened to double for the comparison with floorBuf and
		// ceilingBuf.
		if (buf[seed] >= floorBuf && buf[seed] <= ceilingBuf) {
			max++;
			v.add(new Integer(seed));
			done[seed] = true;
			stackPush(seed);
			while (this.stack.size() > 0) {
				
				nhSetWalkerLocation(stackPop());
				while ((i = nhGetNextInboundsNeighbor()) != Integer.MIN_VALUE) {
					if (!done[i] && buf[i] >= floorBuf && buf[i] <= ceilingBuf) {
						stackPush(i);
						max++;
						v.add(new Integer(i));
						done[i] = true;
					}
				}
			}
		}	
		
		int result[] = new int[max];
		for (i=0; i<max; i++) result[i] = ((Integer) v.get(i)).intValue();
		return result;
	}

	
	/*
	 * * ************************************************************************
	 * ** 
	 * normal region growing 2D method with data values
	 * **
	 * ************************************************************************
	 */
	
	public int[]
	reggro2D(int seed, double floorBuf, double ceilingBuf, double buf[]) {
		
		this.stack = new Vector();
		boolean done[] = new boolean[mx*my];
		Vector v = new Vector();
		int i;
		
		int max = 0;
		// Double version of the range flood fill; pixels equal to floorBuf or ceilingBuf are
		// included.
		if (buf[seed] >= floorBuf && buf[seed] <= ceilingBuf) {
			max++;
			v.add(new Integer(seed));
			done[seed] = true;
			stackPush(seed);
			while (this.stack.size() > 0) {
				
				nhSetWalkerLocation(stackPop());
				while ((i = nhGetNextInboundsNeighbor()) != Integer.MIN_VALUE) {
					if (!done[i] && buf[i] >= floorBuf && buf[i] <= ceilingBuf) {
						stackPush(i);
						max++;
						v.add(new Integer(i));
						done[i] = true;
					}
				}
			}
		}	
		
		int result[] = new int[max];
		for (i=0; i<max; i++) result[i] = ((Integer) v.get(i)).intValue();
		return result;
	}
	
		
	/*
	 * * ************************************************************************
	 * ** 
	 * constrained region growing 2D method with mask
	 * **
	 * ************************************************************************
	 */
	
	public int[]
	conreggro2D(int seed, boolean buf[]) {
		
		// determine pixel position
		final int tx = seed % this.mx; 
		// Seed coordinates from the row-major index; for example, seed 23 with mx 10 gives tx 3,
		// ty 2.
		final int ty = seed / this.mx;
		
		this.stack = new Vector();
		boolean done[] = new boolean[mx*my];
		Vector v = new Vector();
		int i;
		
		// find pixels, eliminate doubles
		int max = 0;
		int c[];
		// The seed must have its whole disc set. Disc pixels outside the image are ignored, so a
		// disc that hangs over the border can still pass.
		if (checkCirc0(new int[] {seed, tx, ty}, buf)) {
			max++;
			// The seed entry has three elements. Later entries from nnhGetNextInboundsNeighbor
			// carry a fourth, the step index, which fillCirc needs; that is why entry 0 goes
			// through fillCirc0 instead.
			v.add(new int[] {seed, tx, ty});
			done[seed] = true;
			stackPush(seed);
			while (this.stack.size() > 0) {
				
				nhSetWalkerLocation(stackPop());
				// Each neighbour is tested only on the pruned disc for its step. The walker was
				// accepted, so its own disc already passed, and the overlap need not be tested
				// again. For example, with diameter 3 the disc is a 3x3 block, and a step to the
				// right checks only the 3 pixels of the new right-hand column.
				while ((c = nnhGetNextInboundsNeighbor()) != null) {
					if (!done[c[0]] && checkCirc(c, buf)) {
						stackPush(c[0]);
						max++;
						v.add(c);
						done[c[0]] = true;
					}
				}
			}
		}
		
		// fill constrained area
		if (max > 0) fillCirc0((int[]) v.get(0), done);
		for (i=1; i<max; i++)
			fillCirc((int[]) v.get(i), done);
		
		// calculate result
		return reggro2D(seed, done);
	}

		
	/*
	 * * ************************************************************************
	 * ** 
	 * constrained region growing 2D method with data buffer
	 * **
	 * ************************************************************************
	 */
	
	public int[]
	conreggro2D(int seed, byte buf[]) {
		
		// determine pixel position
		final int tx = seed % this.mx; 
		final int ty = seed / this.mx;
		
		this.stack = new Vector();
		boolean done[] = new boolean[mx*my];
		Vector v = new Vector();
		int i;
		
		// find pixels, eliminate doubles
		int max = 0;
		int c[];
		// Same two-phase search as the boolean form; a disc pixel with a zero byte rejects the
		// centre.
		if (checkCirc0(new int[] {seed, tx, ty}, buf)) {
			max++;
			v.add(new int[] {seed, tx, ty});
			done[seed] = true;
			stackPush(seed);
			while (this.stack.size() > 0) {
				
				nhSetWalkerLocation(stackPop());
				while ((c = nnhGetNextInboundsNeighbor()) != null) {
					if (!done[c[0]] && checkCirc(c, buf)) {
						stackPush(c[0]);
						max++;
						v.add(c);
						done[c[0]] = true;
					}
				}
			}
		}
		
		// fill constrained area
		if (max > 0) fillCirc0((int[]) v.get(0), done);
		// Entries after the seed carry their step index, so only their pruned disc parts are
		// painted.
		for (i=1; i<max; i++)
			fillCirc((int[]) v.get(i), done);
		
		// calculate result
		return reggro2D(seed, done);
	}

	
	/*
	 * * ************************************************************************
	 * ** 
	 * constrained region growing 2D method with data values
	 * **
	 * ************************************************************************
	 */
	
	public int[]
	conreggro2D(int seed, int floorValue, int ceilingValue, int buf[]) {
		
		// determine pixel position
		final int tx = seed % this.mx; 
		final int ty = seed / this.mx;
		
		this.stack = new Vector();
		boolean done[] = new boolean[mx*my];
		Vector v = new Vector();
		int i;
		
		// find pixels, eliminate doubles
		int max = 0;
		int c[];
		// The seed's whole disc must lie within floorValue to ceilingValue, inclusive.
		if (checkCirc0(new int[] {seed, tx, ty}, floorValue, ceilingValue, buf)) {
			max++;
			v.add(new int[] {seed, tx, ty});
			done[seed] = true;
			stackPush(seed);
			while (this.stack.size() > 0) {
				
				nhSetWalkerLocation(stackPop());
				while ((c = nnhGetNextInboundsNeighbor()) != null) {
					if (!done[c[0]] && checkCirc(c, floorValue, ceilingValue, buf)) {
						stackPush(c[0]);
						max++;
						v.add(c);
						done[c[0]] = true;
					}
				}
			}
		}
		
		// fill constrained area
		if (max > 0) fillCirc0((int[]) v.get(0), done);
		// Painting and the final plain pass are the same as in the mask forms; only the acceptance
		// test differs.
		for (i=1; i<max; i++)
			fillCirc((int[]) v.get(i), done);
		
		// calculate result
		return reggro2D(seed, done);
	}

	
	/*
	 * * ************************************************************************
	 * ** 
	 * constrained region growing 2D method with data values
	 * **
	 * ************************************************************************
	 */
	
	public int[]
	conreggro2D(int seed, double floorValue, double ceilingValue, float buf[]) {
		
		// determine pixel position
		final int tx = seed % this.mx; 
		final int ty = seed / this.mx;
		
		this.stack = new Vector();
		boolean done[] = new boolean[mx*my];
		Vector v = new Vector();
		int i;
		
		// find pixels, eliminate doubles
		int max = 0;
		int c[];
		// Float values outside the range, or NaN, anywhere in the seed's in-image disc give an
		// empty result.
		if (checkCirc0(new int[] {seed, tx, ty}, floorValue, ceilingValue, buf)) {
			max++;
			v.add(new int[] {seed, tx, ty});
			done[seed] = true;
			stackPush(seed);
			while (this.stack.size() > 0) {
				
				nhSetWalkerLocation(stackPop());
				while ((c = nnhGetNextInboundsNeighbor()) != null) {
					if (!done[c[0]] && checkCirc(c, floorValue, ceilingValue, buf)) {
						stackPush(c[0]);
						max++;
						v.add(c);
						done[c[0]] = true;
					}
				}
			}
		}
		
		// fill constrained area
		if (max > 0) fillCirc0((int[]) v.get(0), done);
		for (i=1; i<max; i++)
			fillCirc((int[]) v.get(i), done);
		
		// calculate result
		return reggro2D(seed, done);
	}

	
	/*
	 * * ************************************************************************
	 * ** 
	 * constrained region growing 2D method with data values
	 * **
	 * ************************************************************************
	 */
	
	public int[]
	conreggro2D(int seed, double floorValue, double ceilingValue, double buf[]) {
		
		// determine pixel position
		final int tx = seed % this.mx; 
		final int ty = seed / this.mx;
		
		this.stack = new Vector();
		boolean done[] = new boolean[mx*my];
		Vector v = new Vector();
		int i;
		
		// find pixels, eliminate doubles
		int max = 0;
		int c[];
		// Double form; the pruned tests in the loop below depend on the seed having passed this
		// full-disc test.
		if (checkCirc0(new int[] {seed, tx, ty}, floorValue, ceilingValue, buf)) {
			max++;
			v.add(new int[] {seed, tx, ty});
			done[seed] = true;
			stackPush(seed);
			while (this.stack.size() > 0) {
				
				nhSetWalkerLocation(stackPop());
				while ((c = nnhGetNextInboundsNeighbor()) != null) {
					if (!done[c[0]] && checkCirc(c, floorValue, ceilingValue, buf)) {
						stackPush(c[0]);
						max++;
						v.add(c);
						done[c[0]] = true;
					}
				}
			}
		}
		
		// fill constrained area
		if (max > 0) fillCirc0((int[]) v.get(0), done);
		for (i=1; i<max; i++)
			fillCirc((int[]) v.get(i), done);
		
		// calculate result
		return reggro2D(seed, done);
	}

	
	/*
	 * * ************************************************************************
	 * ** 
	 * check whether the full constraint around the seed pixel lies inside the region
	 * **
	 * ************************************************************************
	 */
	
	public boolean
	checkCirc0(int seedXYTxy[], boolean buf[]) {
		
		// Walks all disc offsets around the seed and skips those whose x or y leaves the image,
		// since the linear index alone could wrap into another row. It stops at the first unset
		// pixel and returns true only if none failed.
		boolean allEmpty = true;
		for (int j=0; allEmpty&&j<this.cnstrxy.length; j++)
			if (0<=seedXYTxy[1]+this.cnstrx[j] && seedXYTxy[1]+this.cnstrx[j]<this.mx && 0<=seedXYTxy[2]+this.cnstry[j] && seedXYTxy[2]+this.cnstry[j]<this.my)
				if (!buf[seedXYTxy[0]+this.cnstrxy[j]])
					allEmpty = false;
		return allEmpty;
	}
	
	
	/*
	 * * ************************************************************************
	 * ** 
	 * check whether the full constraint around the seed pixel lies inside the region
	 * **
	 * ************************************************************************
	 */
	
	public boolean
	checkCirc0(int seedXYTxy[], byte buf[]) {
		
		// A zero byte at any in-image disc pixel makes the check fail and ends the loop.
		boolean allEmpty = true;
		for (int j=0; allEmpty&&j<this.cnstrxy.length; j++)
			if (0<=seedXYTxy[1]+this.cnstrx[j] && seedXYTxy[1]+this.cnstrx[j]<this.mx && 0<=seedXYTxy[2]+this.cnstry[j] && seedXYTxy[2]+this.cnstry[j]<this.my)
				if (buf[seedXYTxy[0]+this.cnstrxy[j]] == 0)
					allEmpty = false;
		return allEmpty;
	}
	
	
	/*
	 * * ************************************************************************
	 * ** 
	 * check whether the full constraint around the seed pixel lies inside the value range
	 * **
	 * ************************************************************************
	 */
	
	public boolean
	checkCirc0(int seedXYTxy[], int floorValue, int ceilingValue, int buf[]) {
		
		// Fails on the first in-image disc pixel outside floorValue to ceilingValue, inclusive.
		boolean allInside = true;
		for (int j=0; allInside&&j<this.cnstrxy.length; j++)
			if (0<=seedXYTxy[1]+this.cnstrx[j] && seedXYTxy[1]+this.cnstrx[j]<this.mx && 0<=seedXYTxy[2]+this.cnstry[j] && seedXYTxy[2]+this.cnstry[j]<this.my)
				if (floorValue > buf[seedXYTxy[0]+this.cnstrxy[j]] || buf[seedXYTxy[0]+this.cnstrxy[j]] > ceilingValue)
					allInside = false;
		return allInside;
	}
	
	
	/*
	 * * ************************************************************************
	 * ** 
	 * check whether the full constraint around the seed pixel lies inside the value range
	 * **
	 * ************************************************************************
	 */
	
	public boolean
	checkCirc0(int seedXYTxy[], double floorValue, double ceilingValue, float buf[]) {
		
		// Written as negated <= tests, so a NaN pixel, for which both comparisons are false, also
		// fails.
		boolean allInside = true;
		for (int j=0; allInside&&j<this.cnstrxy.length; j++)
			if (0<=seedXYTxy[1]+this.cnstrx[j] && seedXYTxy[1]+this.cnstrx[j]<this.mx && 0<=seedXYTxy[2]+this.cnstry[j] && seedXYTxy[2]+this.cnstry[j]<this.my)
				if (!(floorValue <= buf[seedXYTxy[0]+this.cnstrxy[j]]) || !(buf[seedXYTxy[0]+this.cnstrxy[j]] <= ceilingValue))
					allInside = false;
		return allInside;
	}
	
	
	/*
	 * * ************************************************************************
	 * ** 
	 * check whether the full constraint around the seed pixel lies inside the value range
	 * **
	 * ************************************************************************
	 */
	
	public boolean
	checkCirc0(int seedXYTxy[], double floorValue, double ceilingValue, double buf[]) {
		
		// Same NaN-failing inclusive test as the float version, applied to double pixels.
		boolean allInside = true;
		for (int j=0; allInside&&j<this.cnstrxy.length; j++)
			if (0<=seedXYTxy[1]+this.cnstrx[j] && seedXYTxy[1]+this.cnstrx[j]<this.mx && 0<=seedXYTxy[2]+this.cnstry[j] && seedXYTxy[2]+this.cnstry[j]<this.my)
				if (!(floorValue <= buf[seedXYTxy[0]+this.cnstrxy[j]]) || !(buf[seedXYTxy[0]+this.cnstrxy[j]] <= ceilingValue))
					allInside = false;
		return allInside;
	}
	
	
	/*
	 * * ************************************************************************
	 * ** 
	 * check whether the pruned constraint around a neighbour pixel lies inside the region
	 * **
	 * ************************************************************************
	 */
	
	public boolean
	checkCirc(int centerXYT[], boolean buf[]) {
		
		// offsets 
		int px, py;
		// centerXYT[3] is the step index from the walker and selects the pruned list; in the
		// 4-neighbourhood, for example, index 2 is the step (+1, 0).
		final int tsc = centerXYT[3];
		
		// check if all inside
		boolean allEmpty = true;
		for (int j=0; allEmpty&&j<this.pcnstrxy[tsc].length; j++) {
			// pxy is used only after the x/y bounds test, because the linear offset can wrap past
			// a row edge.
			final int pxy = centerXYT[0]+this.pcnstrxy[tsc][j];
			px = centerXYT[1]+this.pcnstrx[tsc][j];
			py = centerXYT[2]+this.pcnstry[tsc][j];
			if (0<=px && px<this.mx && 0<=py && py<this.my)
				if (!(buf[pxy]))
					allEmpty = false;
		}
		
		// return result
		return allEmpty;
	}
	
	
	/*
	 * * ************************************************************************
	 * ** 
	 * check whether the pruned constraint around a neighbour pixel lies inside the region
	 * **
	 * ************************************************************************
	 */
	
	public boolean
	checkCirc(int centerXYT[], byte buf[]) {
		
		// offsets 
		int px, py;
		// Byte variant: a zero pixel in the pruned part rejects the neighbour; an empty pruned
		// list always passes.
		final int tsc = centerXYT[3];
		
		// check if all inside
		boolean allEmpty = true;
		for (int j=0; allEmpty&&j<this.pcnstrxy[tsc].length; j++) {
			final int pxy = centerXYT[0]+this.pcnstrxy[tsc][j];
			px = centerXYT[1]+this.pcnstrx[tsc][j];
			py = centerXYT[2]+this.pcnstry[tsc][j];
			if (0<=px && px<this.mx && 0<=py && py<this.my)
				if (buf[pxy] == (byte) 0)
					allEmpty = false;
		}
		
		// return result
		return allEmpty;
	}
	
	
	/*
	 * * ************************************************************************
	 * ** 
	 * check whether the pruned constraint around a neighbour pixel lies inside the value range
	 * **
	 * ************************************************************************
	 */
	
	public boolean
	checkCirc(int centerXYT[], int floorValue, int ceilingValue, int buf[]) {
		
		// offsets 
		int px, py;
		// Inclusive range test over the pruned part only; the rest of the disc is covered by the
		// walker's disc, which has already passed.
		final int tsc = centerXYT[3];
		
		// check if all inside
		boolean allInside = true;
		for (int j=0; allInside&&j<this.pcnstrxy[tsc].length; j++) {
			final int pxy = centerXYT[0]+this.pcnstrxy[tsc][j];
			px = centerXYT[1]+this.pcnstrx[tsc][j];
			py = centerXYT[2]+this.pcnstry[tsc][j];
			if (0<=px && px<this.mx && 0<=py && py<this.my)
				if (floorValue > buf[pxy] || buf[pxy] > ceilingValue)
					allInside = false;
		}
		
		// return result
		return allInside;
	}
	
	
	/*
	 * * ************************************************************************
	 * ** 
	 * check whether the pruned constraint around a neighbour pixel lies inside the value range
	 * **
	 * ************************************************************************
	 */
	
	public boolean
	checkCirc(int centerXYT[], double floorValue, double ceilingValue, float buf[]) {
		
		// offsets 
		int px, py;
		// Negated comparisons make NaN pixels fail, as in the float checkCirc0.
		final int tsc = centerXYT[3];
		
		// check if all inside
		boolean allInside = true;
		for (int j=0; allInside&&j<this.pcnstrxy[tsc].length; j++) {
			final int pxy = centerXYT[0]+this.pcnstrxy[tsc][j];
			px = centerXYT[1]+this.pcnstrx[tsc][j];
			py = centerXYT[2]+this.pcnstry[tsc][j];
			if (0<=px && px<this.mx && 0<=py && py<this.my)
				if (!(floorValue <= buf[pxy]) || !(buf[pxy] <= ceilingValue))
					allInside = false;
		}
		
		// return result
		return allInside;
	}
	
	
	/*
	 * * ************************************************************************
	 * ** 
	 * check whether the pruned constraint around a neighbour pixel lies inside the value range
	 * **
	 * ************************************************************************
	 */
	
	public boolean
	checkCirc(int centerXYT[], double floorValue, double ceilingValue, double buf[]) {
		
		// offsets 
		int px, py;
		// Double variant of the pruned range check; it stops at the first failing in-image pixel.
		final int tsc = centerXYT[3];
		
		// check if all inside
		boolean allInside = true;
		for (int j=0; allInside&&j<this.pcnstrxy[tsc].length; j++) {
			final int pxy = centerXYT[0]+this.pcnstrxy[tsc][j];
			px = centerXYT[1]+this.pcnstrx[tsc][j];
			py = centerXYT[2]+this.pcnstry[tsc][j];
			if (0<=px && px<this.mx && 0<=py && py<this.my)
				if (!(floorValue <= buf[pxy]) || !(buf[pxy] <= ceilingValue))
					allInside = false;
		}
		
		// return result
		return allInside;
	}
	
	
	/*
	 * * ************************************************************************
	 * ** 
	 * mark the full constraint around the seed pixel
	 * **
	 * ************************************************************************
	 */
	
	public void
	fillCirc0(int seedXYTxy[], boolean buf[]) {
		
		// Sets every in-image pixel of the full disc around the seed in buf.
		for (int j=0; j<this.cnstrxy.length; j++)
			if (0<=seedXYTxy[1]+this.cnstrx[j] && seedXYTxy[1]+this.cnstrx[j]<this.mx && 0<=seedXYTxy[2]+this.cnstry[j] && seedXYTxy[2]+this.cnstry[j]<this.my)
				buf[seedXYTxy[0]+this.cnstrxy[j]] = true;
	}
	
	
	/*
	 * * ************************************************************************
	 * ** 
	 * mark the pruned constraint around a neighbour pixel
	 * **
	 * ************************************************************************
	 */
	
	public void
	fillCirc(int centerXYT[], boolean buf[]) {
		
		// offsets 
		int px, py;
		// Painting only the pruned part still yields each accepted pixel's full disc. The rest
		// lies in the disc of the pixel it was reached from, which is also in v, and by induction
		// this reaches back to the seed, whose disc fillCirc0 paints in full.
		final int tsc = centerXYT[3];
		
		// fill cells
		for (int j=0; j<this.pcnstrxy[tsc].length; j++) {
			px = centerXYT[1]+this.pcnstrx[tsc][j];
			py = centerXYT[2]+this.pcnstry[tsc][j];
			if (0<=px && px<this.mx && 0<=py && py<this.my)
				buf[centerXYT[0]+this.pcnstrxy[tsc][j]] = true;
		}
	}
	
	
	/*
	 * * ************************************************************************
	 * ** 
	 * private helper function for pushing an integer onto the stack
	 * **
	 * ************************************************************************
	 */
	
	private void
	stackPush(int o) {
		
		// Appends at the end; together with stackPop this gives first-in first-out order.
		this.stack.add(new Integer(o));
	}
	
	
	/*
	 * * ************************************************************************
	 * ** 
	 * private helper function for popping an integer from the stack
	 * **
	 * ************************************************************************
	 */
	
	private int
	stackPop() {
		
		// Takes the oldest entry at index 0. It needs a non-empty queue, which every caller's size
		// check ensures.
		final int a = ((Integer) this.stack.get(0)).intValue();
		this.stack.remove(0);	
		return a;
	}
	
	
	/*
	 * * ************************************************************************
	 * ** 
	 * private helper function for setting the walker location
	 * **
	 * ************************************************************************
	 */
	
	private void
	nhSetWalkerLocation(int pos) {
		
		// Splits the linear index into column and row and restarts the neighbour enumeration at
		// step 0.
		this.wx = pos % this.mx;
		this.wy = pos / this.mx;
		this.wxy = pos;
		this.wpos = 0;
	}
	
	
	/*
	 * * ************************************************************************
	 * ** 
	 * private helper function for getting the next inbounds neighbor
	 * **
	 * ************************************************************************
     */
	
	private int
	nhGetNextInboundsNeighbor() {
		
		int tx, ty, tpos;
		
		// Advances wpos past each step, so repeated calls yield each in-image neighbour once.
		// Bounds are tested on x and y because the linear offset alone would wrap: for example, wx
		// = mx-1 plus +1 lands on the first pixel of the next row.
		while (this.wpos < this.sx.length) {
			tx = this.wx + this.sx[this.wpos];
			ty = this.wy + this.sy[this.wpos];
			tpos = this.wxy + this.sxy[this.wpos];
			this.wpos++;
			if (0<=tx && tx<this.mx && 0<=ty && ty<this.my)
				return tpos;
		}
		// Integer.MIN_VALUE marks the end, since no pixel index is negative.
		return Integer.MIN_VALUE;
	}
	
	
	/*
	 * * ************************************************************************
	 * ** 
	 * private helper function for getting the next inbounds neighbor
	 * **
	 * ************************************************************************
	 */
	
	private int[]
	nnhGetNextInboundsNeighbor() {
		
		int tx, ty, txy;
		
		while (this.wpos < this.sx.length) {
			final int dx = this.sx[this.wpos];
			final int dy = this.sy[this.wpos];
			tx = this.wx + dx;
			ty = this.wy + dy;
			txy = this.wxy + this.sxy[this.wpos];
			this.wpos++;
			// Returns {index, x, y, step index}. sneigh maps the step back to its position in
			// sx/sy, which matches the wpos just consumed.
			if (0<=tx && tx<this.mx && 0<=ty && ty<this.my)
				return new int[] {txy, tx, ty, this.sneigh[dy+1][dx+1]};
		}
		// null marks that all steps for this walker location have been tried.
		return null;
	}
	
	
	/*
	 * * ************************************************************************
	 * ** 
	 * create neighbourhood indices
	 * **
	 * ************************************************************************
     */
	
	private void
	createNeighbours(int neighbours) {
		
		// Only 1, 4 or 8 are accepted. With 1, the single step is (0,0), so a pixel's only
		// neighbour is itself and growth never leaves the seed.
		if (neighbours != 1 && neighbours != 4 && neighbours != 8)
			throw new IllegalArgumentException("Wrong value for 'neighbours' = "+neighbours);
	
		this.sx = new int[neighbours];
		this.sy = new int[neighbours];
		this.sxy = new int[neighbours];
		this.sneigh = new int[3][3];
		
		// if 1 neighbour, we're done
		if (neighbours == 1) return;
		
		int i = 0;
		
		// neighbour offsets (4 or 8)
		for (int y=-1; y<=1; y++) {
			for (int x=-1; x<=1; x++) {
				final int len = Math.abs(x) + Math.abs(y);
				// && binds tighter than ||, so diagonals, with len 2, are taken only when
				// neighbours is 8.
				if (len == 1 || len == 2 && neighbours == 8) {
					this.sx[i] = x;
					this.sy[i] = y;
					this.sneigh[y+1][x+1] = i;
					i++;
				}
			}
		}
		// Converts each step to a linear offset; for example, with mx 10 the step (-1, 1) becomes
		// 9.
		for (i=0; i<this.sxy.length; i++)
			this.sxy[i] = this.sx[i] + this.sy[i]*this.mx;
	}
	
	
	/*
	 * * ************************************************************************
	 * ** 
	 * create circular mask with given diameter perpendicular to the pixel axes (isotropic pixel sizes)
	 * **
	 * ************************************************************************
     */
	
	public void
	createCircMask(double diameter, int neighbours) {
		// R = ceil(diameter/2) bounds every disc coordinate, so arrays of cx*cy = (2R+1)² entries
		// hold all disc pixels. The tile is 2 pixels larger each way with its centre at (R+1,
		// R+1), so a disc offset shifted by one step still indexes inside it. For diameter 3: R is
		// 2, cx is 5, and the tile is 7x7.
		int cx = 2*((int) Math.ceil(diameter/2))+1, cy = 2*((int) Math.ceil(diameter/2))+1;
		final int dx = cx+2, dy = cy+2;
		final int t1[] = new int[cx*cy], t2[] = new int[cx*cy], t3[] = new int[cx*cy];
		final boolean tile[] = new boolean[dx*dy];
		int i = 0;
		
		// create circular mask
		for (int y=-cx; y<=cx; y++) {
			for (int x=-cy; x<=cy; x++) {
				if (Math.pow(x, 2.0)+Math.pow(y, 2.0) <= Math.pow(diameter/2, 2.0)) {
					t1[i] = x;
					t2[i] = y;
					// The linear offset uses the current width, so mx must be set before this
					// method runs.
					t3[i] = x + y*this.mx;
					tile[(x+dx/2)+(y+dy/2)*dx] = true;
					i++;
				}
			}
		}
		
		// fill base structure
		this.cnstrx = new int[i];
		this.cnstry = new int[i];
		this.cnstrxy = new int[i];
		System.arraycopy(t1, 0, this.cnstrx, 0, i);
		System.arraycopy(t2, 0, this.cnstry, 0, i);
		System.arraycopy(t3, 0, this.cnstrxy, 0, i);
		
		// fill neighbourhood structures
		this.pcnstrx = new int[neighbours][];
		this.pcnstry = new int[neighbours][];
		this.pcnstrxy = new int[neighbours][];
		for (int j=0; j<neighbours; j++) {
			int len = 0;
			final int lt1[] = new int[i];
			final int lt2[] = new int[i];
			final int lt3[] = new int[i];
			for (int k=0; k<i; k++) {
				// The shifted index stays inside the tile: |offset| ≤ R and |step| ≤ 1 give tile
				// coordinates from 0 to 2R+2. With 1 neighbour the step is (0,0), so every offset
				// stays in the disc and the list is empty.
				if (!tile[this.cnstrx[k]+this.sx[j]+dx/2+(this.cnstry[k]+this.sy[j]+dy/2)*dx]) {
					lt1[len] = this.cnstrx[k];
					lt2[len] = this.cnstry[k];
					lt3[len] = this.cnstrxy[k];
					len++;
				}
			}
			this.pcnstrx[j] = new int[len];
			this.pcnstry[j] = new int[len];
			this.pcnstrxy[j] = new int[len];
			System.arraycopy(lt1, 0, this.pcnstrx[j], 0, len);
			System.arraycopy(lt2, 0, this.pcnstry[j], 0, len);
			System.arraycopy(lt3, 0, this.pcnstrxy[j], 0, len);
		}
	}
	
	
	/*
	 * * ************************************************************************
	 * ** 
	 * create circular mask with given diameter perpendicular to the pixel axes (anisotropic pixel sizes)
	 * **
	 * ************************************************************************
     */
	
	public void
	createCircMask(double pixelX, double pixelY, double diameter, int neighbours) {
		
		// Half-extents in pixels are computed per axis, ceil(diameter/(2*pixelX)) and likewise for
		// y, so the disc becomes an ellipse in pixel units. For example, pixelX 1, pixelY 2 and
		// diameter 4 give cx 5, cy 3.
		int cx = 2*((int) Math.ceil(diameter/(2*pixelX)))+1, cy = 2*((int) Math.ceil(diameter/(2*pixelY)))+1;
		final int dx = cx+2, dy = cy+2;
		final int t1[] = new int[cx*cy], t2[] = new int[cx*cy], t3[] = new int[cx*cy];
		final boolean tile[] = new boolean[dx*dy];
		int i = 0;
		
		// create circular mask
		for (int y=-cy; y<=cy; y++) {
			for (int x=-cx; x<=cx; x++) {
				if (Math.pow(x*pixelX, 2.0)+Math.pow(y*pixelY, 2.0) <= Math.pow(diameter/2, 2.0)) {
					t1[i] = x;
					t2[i] = y;
					t3[i] = x + y*this.mx;
					// The tile is centred at (cx/2 + 1, cy/2 + 1) with integer division, so each
					// axis uses its own half-extent.
					tile[(x+dx/2)+(y+dy/2)*dx] = true;
					i++;
				}
			}
		}
		
		// fill base structure
		this.cnstrx = new int[i];
		this.cnstry = new int[i];
		this.cnstrxy = new int[i];
		System.arraycopy(t1, 0, this.cnstrx, 0, i);
		System.arraycopy(t2, 0, this.cnstry, 0, i);
		System.arraycopy(t3, 0, this.cnstrxy, 0, i);
		
		// fill neighbourhood structures
		this.pcnstrx = new int[neighbours][];
		this.pcnstry = new int[neighbours][];
		this.pcnstrxy = new int[neighbours][];
		// Pruning per step works as in the isotropic method, now against the elliptical tile.
		for (int j=0; j<neighbours; j++) {
			int len = 0;
			final int lt1[] = new int[i];
			final int lt2[] = new int[i];
			final int lt3[] = new int[i];
			for (int k=0; k<i; k++) {
				if (!tile[this.cnstrx[k]+this.sx[j]+dx/2+(this.cnstry[k]+this.sy[j]+dy/2)*dx]) {
					lt1[len] = this.cnstrx[k];
					lt2[len] = this.cnstry[k];
					lt3[len] = this.cnstrxy[k];
					len++;
				}
			}
			this.pcnstrx[j] = new int[len];
			this.pcnstry[j] = new int[len];
			this.pcnstrxy[j] = new int[len];
			System.arraycopy(lt1, 0, this.pcnstrx[j], 0, len);
			System.arraycopy(lt2, 0, this.pcnstry[j], 0, len);
			System.arraycopy(lt3, 0, this.pcnstrxy[j], 0, len);
		}
	}
}
