/*
 * Grows connected regions in a volume stored as a flat array indexed x + y*mx + z*mx*my, starting
 * from seed indexes and accepting neighbours that are set in a binary buffer or whose value lies
 * in [tLow, tHigh]. Each run puts the seed in a first-in first-out list, moves the neighbour
 * walker to each dequeued pixel and enqueues every in-volume, unvisited, accepted neighbour from
 * the offset tables built by createNeighbours. The constrained variants accept a pixel only if a
 * digital ball around it fits in the accepted set, then paint all accepted balls into a mask and
 * rerun plain growth on it. Static helpers build an instance per call, loop over several seeds
 * while skipping pixels already covered, and concatenate the results; main thresholds a volume
 * read from file, grows from command-line seeds and writes the grown region back out. Walker
 * position, queue and offset tables are instance fields, so one instance runs one growth at a
 * time.
 */
package xjava.region;

import java.util.Calendar;
import java.util.Vector;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.utilities.xArgs;
import xjava.utilities.xTimer;

/**
 * This is a class for performing 3D region growing on an image volume.
 * region growing adds a point to a region if the point is connected to
 * the region and lies within the region's value range.
 *
 * xnn1RegGrow3D.reggro3D(...) returns an int array with the x+y*mx+z*mx*my
 * locations of all the pixels in the same region.
 * xnn1RegGrow3D.conreggro3D(...) performs region growing in the same way,
 * but also ensures that the added pixels are contained in a specified ball.
 */

public class xnn1RegGrow3D {

    private static final int DEBUG = 0;

    // size parameters
    private int mx, my, mz;                 // length of side of image volume
    /**
     * Also sizes the per-step ball tables built by createBallMask, so it must match the offset
     * tables created from it.
     */
    private int neighbours;			// connectivity: 1, 6, 18 or 26

    // getNextNeighbours internal parameters
    private int wx, wy, wz, wxyz,           // last pixel processed
                wpos;                       // neighbour position

    // neighbours offsets
    private int[] sx, sy, sz, sxyz;

    /**
     * Maps an offset (dz+1, dy+1, dx+1) to its position in sx, sy, sz and sxyz, so
     * nnhGetNextInboundsNeighbor can tell checkBall and fillBall which reduced ball table belongs
     * to the step just taken.
     */
    private int[][][] sneigh;

    // stack
    private Vector stack;

    // ball mask
    private int[] cnstrx, cnstry, cnstrz, cnstrxyz;        // center coords.
    /**
     * Indexed by step position n, these hold the ball offsets q for which q shifted by (sx[n],
     * sy[n], sz[n]) falls outside the ball, that is, the part of a new pixel's ball not covered by
     * the ball of the pixel it was reached from.
     */
    private int[][] pcnstrx, pcnstry, pcnstrz, pcnstrxyz;  // for neighbours


    //////////////////////////////////////////////////////////////////////////
    //////////   image +(-) mask + (-) seed array --> region(s)   ///////////
    //////////////////////////////////////////////////////////////////////////



    public static void main(String[] argv) {
	// arguments
	String inputPath = null;
	// Left null, nothing is written at the end; the grown mask is then only shown or discarded.
	String outputPath = null;
	String preamble = "x";
	double tLow = 0.0, tHigh = 128.0;
	int[] seeds = null;
        double diameter = 0.0;
	int neighbours = 6;
	boolean colorLabels = false;
	boolean verbose = false;
	boolean display = false;

	// With no arguments a lone "-u" is handed to xArgs instead; if that leaves the input path
	// unset, the program exits right after parsing.
	if (argv.length==0) argv = new String[]{"-u"};

        // getArgs yields one slot per option in the order they are put here, null for options not
        // given; the counter i below walks the slots in the same order, so adding or reordering an
        // option means changing both places.
        Object[] thisArgs = xArgs.getArgs(argv,
                                          "xjava.file.xRegGrow3D",
                                          "This is a program for performing 3D region growing on \nan image volume.\n",
                         new xArgs().put("-i  <inputPath>",
                                         's',
                                         "Input path for image volume.  (Default: " +
                                         inputPath + ")"
                                        ).put("-o  <outputPath>",
                                         's',
                                         "Output path for image volume.  (Default: " +
                                         outputPath + ")"
                                        ).put("-p  <preamble>",
                                         's',
                                         "Preamble for new image(s).  (Default: " +
                                         preamble + ")"
                                        ).put("-t  <tlow thigh>",
                 'd',
                 "Threshold for region growing, lower and upper.  (Default: " +
                 tLow + ", " + tHigh + ")", 0
                                        ).put("-s  <sx sy sz ...>",
                 'i',
                 "Starting xyz points for region growing.  (Default: " +
                 seeds + ")", 0
                                        ).put("-w  <dd>",
                 'd',
                 "Diameter for constrained region growing.  (Default: " +
                 diameter + ")"
                                        ).put("-b  <neighbours>",
                 'i',
                 "Number of neighbours for region growing (possible values: " +
                 "6, 18, 26)." +
                 "  (Default: " +
                 neighbours + ")"
                                        ).put("-c",
                 'b',
                 "Make color labels (instead of gray level labels)?" + 
                 "  (Default: '" +
                 colorLabels + "')"
                                        ).put("-v",
                 'b',
                 "Verbose?  (Default: " +
                 verbose + ")"
                                        ).put("-d",
                 'b',
                 "Display images?  (Default: " +
                 display + ")"
                                        ));

	int i = 0;
	// Backslashes in the path are turned into forward slashes before use.
	if (thisArgs[i++]!=null) inputPath = ((String)thisArgs[i-1]).replace('\\','/');
	// Without an input path there is nothing to process, so the program stops here.
	if (inputPath==null) System.exit(0);
	if (thisArgs[i++]!=null) outputPath = ((String)thisArgs[i-1]).replace('\\','/');
	// A preamble that begins with '-' is replaced by the empty string.
	if (thisArgs[i++]!=null) {preamble = (String)thisArgs[i-1]; if (preamble.startsWith("-")) preamble = "";}
	if (thisArgs[i++]!=null) {
	    double[] tminmax = (double[])thisArgs[i-1];
	    // Two or more values give (tLow, tHigh); a single value replaces only tHigh, so "-t 200"
	    // yields the range 0.0 to 200.0.
	    if (tminmax.length>1) {
		tLow = tminmax[0];
		tHigh = tminmax[1];
	    } else
	    if (tminmax.length>0) {
		tHigh = tminmax[0];
	    }
	}
	if (thisArgs[i++]!=null) {
	    seeds = (int[])thisArgs[i-1];
	    // One or two values are padded with zeros to a full x y z triple: "-s 5 7" becomes (5, 7,
	    // 0).
	    if (seeds.length==1) seeds = new int[]{seeds[0],0,0}; else
	    if (seeds.length==2) seeds = new int[]{seeds[0],seeds[1],0};
	}
        // A diameter of zero or less, the default, makes the 3D path below fall back to plain
        // region growing.
        if (thisArgs[i++]!=null) {
            diameter = (Double)thisArgs[i-1];
        }
        if (thisArgs[i++]!=null) {
            neighbours = (Integer)thisArgs[i-1];
        }
	// Flags carry no value: their presence flips the default, so each of -c, -v and -d turns its
	// option on.
	if (thisArgs[i++]!=null) colorLabels = !colorLabels;
	if (thisArgs[i++]!=null) verbose = !verbose;
	if (thisArgs[i++]!=null) display = !display;

	// start
	long t0 = System.currentTimeMillis();
	if (verbose) System.out.println("Start at "+Calendar.getInstance().getTime());

	// read image volume
	if (verbose) System.out.println("read image volume and convert to mask");
	// The volume is read as float ('f'); the result carries mx, my, mz in slots 0 to 2 and the
	// voxel data in slot 3.
	Object[] imageParams = xImageVolIO.readVol(inputPath,'f',false);
	int mx = (Integer)imageParams[0];
	int my = (Integer)imageParams[1];
	int mz = (Integer)imageParams[2];
	float[] image = (float[])imageParams[3];
	
	int minPixelVal = 0, maxPixelVal = 0;
	// Where the min and max pixel values sit depends on how many entries readVol returned: with
	// more than 9 entries they are in slots 10 and 11, otherwise in slots 7 and 8.
	if (imageParams.length>9) {
	    minPixelVal = (Integer)imageParams[10];
	    maxPixelVal = (Integer)imageParams[11];
	} else {
	    minPixelVal = (Integer)imageParams[7];
	    maxPixelVal = (Integer)imageParams[8];
	}

	double[] dxyz = null;
	// Voxel spacing is only read from the longer result; otherwise dxyz stays null and is handed
	// to writeVol as null.
	if (imageParams.length>=10) {
	    dxyz = new double[3];
	    dxyz[0] = (Double)imageParams[4];
	    dxyz[1] = (Double)imageParams[5];
	    dxyz[2] = (Double)imageParams[6];
	}

	if (verbose) {
	    System.out.println("image volume mx: "+mx+", my: "+my+", mz: "+mz);
	    if (dxyz!=null) System.out.println("dxyz: "+dxyz[0]+", "+dxyz[1]+", "+dxyz[2]);
	}

	// display
	if (display) xDisplay.DispVol(mx,my,mz,1024,1024,2,image,"original volume",true,2);


	byte[] mask = null;
        Object bwBuf = null;
	if (verbose) System.out.println("threshold mask " + tLow + " - " + tHigh);

	// Thresholding into a byte mask: pixels in [tLow, tHigh], both bounds inclusive, become 63 and
	// all others 0. The byte overloads count any non-zero value as inside, and 63 leaves 127 free
	// to mark the grown region later.
	mask = new byte[image.length];
	for (i=0; i<image.length; i++) {
	    if (tLow<=image[i] && image[i]<=tHigh) mask[i] = 63; else mask[i] = 0;
	}
	bwBuf = null; System.gc();

	// display
	if (display) xDisplay.DispVol(mx,my,mz,1024,1024,2,mask,"thresholded mask",true,2);


	if (verbose) System.out.println("adjust starting points");
	// Each x y z triple becomes a linear index, in 2D x + y*mx and in 3D additionally + z*mx*my.
	// Example with mx = my = 64: seed (10, 20, 5) gives 10 + 1280 = 1290 in 2D and 1290 + 5*4096 =
	// 21770 in 3D. Values that do not complete a triple are dropped by the integer division.
	int[] seeds2Dcoords=new int[0], seeds3Dcoords=new int[0];
	// Without -s both index arrays stay empty and no region is grown.
	if (seeds!=null) {
            seeds2Dcoords = new int[seeds.length/3];
	    seeds3Dcoords = new int[seeds.length/3];
	    for (i=0; i<seeds3Dcoords.length; i++) {
                seeds2Dcoords[i] = seeds[3*i+0] + seeds[3*i+1]*mx;
		seeds3Dcoords[i] = seeds2Dcoords[i] + seeds[3*i+2]*mx*my;
	    }
	}

	if (verbose) System.out.println("region growing");

        // A single slice goes to the 2D grower, with connectivity translated to its planar
        // counterpart first: 6 to 4, 18 or 26 to 8; other values pass through unchanged.
        if (mz<=1) {

            // 2D region growing
            if (neighbours==6) neighbours = 4; else
            if (neighbours==18 || neighbours==26) neighbours = 8;

            int[] indexes = null;
            indexes = xnRegGrow2D.conreggro2D(mx,my, seeds2Dcoords, neighbours, diameter, mask);

            for (i=0; i<indexes.length; i++) {
                // Grown pixels are marked 127 so they stay distinct from the 63 of thresholded
                // pixels the growth did not reach.
                mask[indexes[i]] = 127;
            }

        } else {

            // 3D region growing
            if (neighbours==4) neighbours = 6; else
            if (neighbours==8) neighbours = 26;

            // The mapping above takes planar 4 to 6 and 8 to 26; a value other than 1, 6, 18 or 26
            // that reaches createNeighbours makes it throw IllegalArgumentException once a growth
            // runs.
            int[] indexes = null;
            // The byte[] overload is used, so every non-zero mask value, here 63, counts as
            // inside.
            indexes = conreggro3D(mx,my,mz, seeds3Dcoords, neighbours, diameter, mask);

            for (i=0; i<indexes.length; i++) {
                mask[indexes[i]] = 127;
            }
        
        }
        System.gc();
            

	// display
	if (display) xDisplay.DispVol(mx,my,mz,1024,1024,2,mask,"grown mask",true,2);

        

	if (outputPath!=null) {
	    if (verbose) System.out.println("write volume to tiff images");

	    // convert to bimask0
	    for (i=0; i<mx*my*mz; i++) {
		// Everything but the grown region is cleared, so the written volume holds only 0 and 127.
		if (mask[i]!=127) mask[i] = 0;
	    }

	    int[] maskSize = new int[]{mx,my,mz};
	    // The dimensions travel as a size array; dxyz is null when the input carried no spacing.
	    xImageVolIO.writeVol(outputPath,preamble,false,mask,maskSize,dxyz);
	}

	if (verbose) System.out.println("total processing time: "+xTimer.calcDHMS(System.currentTimeMillis()-t0));
    }




    //////////////////////////////////////////////////////////////////////////
    //////////////////////   init / generateNeighbours   /////////////////////
    //////////////////////////////////////////////////////////////////////////




    /**
     * Creates a region grower; neighbours are created on first use.
     *
     * @param mx dimension of the image in x
     * @param my dimension of the image in y
     * @param mz dimension of the image in z
     * @param neighbours specifies connectivity
     */
    public xnn1RegGrow3D(int mx, int my, int mz, int neighbours) {
	// Only sizes and connectivity are stored; the offset tables are built lazily by the first
	// reggro3D call and the ball tables are never built, so conreggro3D needs the constructor that
	// takes a diameter.
	this.mx = mx;
	this.my = my;
	this.mz = mz;

	this.neighbours = neighbours;
    }

    
    /**
     * Creates a constrained region grower with a ball mask.
     *
     * @param mx dimension of the image in x
     * @param my dimension of the image in y
     * @param mz dimension of the image in z
     * @param neighbours specifies connectivity
     * @param diameter pixel diameter of ball
     */
    public xnn1RegGrow3D(int mx, int my, int mz, int neighbours,
			 double diameter) {
	this.mx = mx;
	this.my = my;
	this.mz = mz;

	this.neighbours = neighbours;

        // createNeighbours must run before createBallMask, because the ball tables are derived per
        // step from sx, sy, sz and sized by neighbours.
        createNeighbours(this.neighbours);
	createBallMask(diameter);
    }


  
    //////////////////////////////////////////////////////////////////////////
    ////////////////////////   region growing   //////////////////////////////
    //////////////////////////////////////////////////////////////////////////


    /**
     * Region growing from several seeds; returns the merged regions.
     *
     */

    public static int[] reggro3D(int mx, int my, int  mz,
				 int[] seeds, int neighbours, boolean[] bwBuf) {
	// indexes accumulates the result and n its length, while m records every pixel already
	// returned, so a seed that lies inside an earlier region or repeats an earlier seed is skipped
	// instead of regrown.
	int[] indexes = new int[0];
	int n = 0;
	boolean[] m = new boolean[bwBuf.length];

	// One instance serves all seeds; each of its growth calls resets the queue and allocates a
	// fresh visited mask.
	xnn1RegGrow3D xrgr = new xnn1RegGrow3D(mx,my,mz,
                                               neighbours);
	
	for (int i=0; i<seeds.length; i++) {
	    // A seed is grown only if it is not yet covered and is itself set. Seeds must be valid
	    // linear indexes, otherwise the array read throws.
	    if (!m[seeds[i]] && bwBuf[seeds[i]]) {
		int[] newIndexes = xrgr.reggro3D(seeds[i], bwBuf);
		for (int j=0; j<newIndexes.length; j++) {
		    m[newIndexes[j]] = true;
		}

		// Each new seed lies outside every earlier connected region of the same buffer, so the
		// regions are disjoint; concatenation copies old and new indexes into a fresh array of the
		// combined length, keeping seed order.
		n += newIndexes.length;
		int[] mergeIndexes = new int[n];
		System.arraycopy(indexes,0,mergeIndexes,0,indexes.length);
		System.arraycopy(newIndexes,0,mergeIndexes,indexes.length,newIndexes.length);
		indexes = mergeIndexes;
		System.gc();
	    }
	}
	return indexes;
    }

    /**
     * Region growing from several seeds; returns the merged regions.
     *
     */

    public static int[] reggro3D(int mx, int my, int  mz,
                                 int[] seeds, int neighbours,
                                 int tLow, int tHigh, int[] image) {
	// Same seed loop as the boolean variant, with inside meaning tLow <= value <= tHigh on int
	// values.
	int[] indexes = new int[0];
	int n = 0;
	boolean[] m = new boolean[image.length];

	xnn1RegGrow3D xrgr = new xnn1RegGrow3D(mx,my,mz,
                                                 neighbours);
	
	for (int i=0; i<seeds.length; i++) {
	    if (!m[seeds[i]] && tLow<=image[seeds[i]] && image[seeds[i]]<=tHigh) {
		int[] newIndexes = xrgr.reggro3D(seeds[i], tLow, tHigh, image);
		for (int j=0; j<newIndexes.length; j++) {
		    m[newIndexes[j]] = true;
		}

		n += newIndexes.length;
		int[] mergeIndexes = new int[n];
		System.arraycopy(indexes,0,mergeIndexes,0,indexes.length);
		System.arraycopy(newIndexes,0,mergeIndexes,indexes.length,newIndexes.length);
		indexes = mergeIndexes;
		System.gc();
	    }
	}
	return indexes;
    }

    /**
     * Region growing from several seeds; returns the merged regions.
     *
     */

    public static int[] reggro3D(int mx, int my, int  mz,
				 int[] seeds, int neighbours,
				 double tLow, double tHigh, float[] image) {
	// float values are widened to double for the comparison; a NaN value fails both tests and is
	// never inside.
	int[] indexes = new int[0];
	int n = 0;
	boolean[] m = new boolean[image.length];

	xnn1RegGrow3D xrgr = new xnn1RegGrow3D(mx,my,mz,
                                               neighbours);
	
	for (int i=0; i<seeds.length; i++) {
	    if (!m[seeds[i]] && tLow<=image[seeds[i]] && image[seeds[i]]<=tHigh) {
		int[] newIndexes = xrgr.reggro3D(seeds[i], tLow, tHigh, image);
		for (int j=0; j<newIndexes.length; j++) {
		    m[newIndexes[j]] = true;
		}

		n += newIndexes.length;
		int[] mergeIndexes = new int[n];
		System.arraycopy(indexes,0,mergeIndexes,0,indexes.length);
		System.arraycopy(newIndexes,0,mergeIndexes,indexes.length,newIndexes.length);
		indexes = mergeIndexes;
		System.gc();
	    }
	}
	return indexes;
    }

    /**
     * Region growing from several seeds; returns the merged regions.
     *
     */

    public static int[] reggro3D(int mx, int my, int  mz,
				 int[] seeds, int neighbours,
				 double tLow, double tHigh, double[] image) {
	// Same seed loop for double volumes, with both bounds inclusive.
	int[] indexes = new int[0];
	int n = 0;
	boolean[] m = new boolean[image.length];

	xnn1RegGrow3D xrgr = new xnn1RegGrow3D(mx,my,mz,
                                                 neighbours);
	
	for (int i=0; i<seeds.length; i++) {
	    if (!m[seeds[i]] && tLow<=image[seeds[i]] && image[seeds[i]]<=tHigh) {
		int[] newIndexes = xrgr.reggro3D(seeds[i], tLow, tHigh, image);
		for (int j=0; j<newIndexes.length; j++) {
		    m[newIndexes[j]] = true;
		}

		n += newIndexes.length;
		int[] mergeIndexes = new int[n];
		System.arraycopy(indexes,0,mergeIndexes,0,indexes.length);
		System.arraycopy(newIndexes,0,mergeIndexes,indexes.length,newIndexes.length);
		indexes = mergeIndexes;
		System.gc();
	    }
	}
	return indexes;
    }

    /**
     * Region growing from a single seed.
     *
     */

    public static int[] reggro3D(int mx, int my, int  mz,
				 int seed, int neighbours, Object bwBuf) {
	
	// Only boolean[] and byte[] volumes are accepted; anything else, including null, throws
	// IllegalArgumentException before an instance is made.
	if (!(bwBuf instanceof boolean[]) && !(bwBuf instanceof byte[])) throw new IllegalArgumentException("volume type not supported");

	xnn1RegGrow3D xrgr = new xnn1RegGrow3D(mx,my,mz,
                                               neighbours);

	if (bwBuf instanceof boolean[]) {
	    return xrgr.reggro3D(seed, (boolean[])bwBuf);
	} else if (bwBuf instanceof byte[]) {
	    return xrgr.reggro3D(seed, (byte[])bwBuf);
	}
	return null;
    }

    /**
     * Region growing from a single seed.
     *
     */

    public static int[] reggro3D(int mx, int my, int  mz,
                                 int seed, int neighbours,
                                 int tLow, int tHigh, int[] image) {
	
	// The result is empty when the seed value lies outside [tLow, tHigh].
	xnn1RegGrow3D xrgr = new xnn1RegGrow3D(mx,my,mz,
                                               neighbours);

	return xrgr.reggro3D(seed, tLow, tHigh, image);
    }

    /**
     * Region growing from a single seed.
     *
     */

    public static int[] reggro3D(int mx, int my, int  mz,
				 int seed, int neighbours,
				 double tLow, double tHigh, Object image) {
	
	// Only float[] and double[] are accepted here; int volumes go through the overload with int
	// bounds.
	if (!(image instanceof float[]) && !(image instanceof double[])) throw new IllegalArgumentException("volume type not supported");

	xnn1RegGrow3D xrgr = new xnn1RegGrow3D(mx,my,mz,
                                               neighbours);
	if (image instanceof float[]) {
	    return xrgr.reggro3D(seed, tLow, tHigh, (float[])image);
	} else if (image instanceof double[]) {
	    return xrgr.reggro3D(seed, tLow, tHigh, (double[])image);
	}
	return null;
    }

    /**
     * Clears the given indexes in the bwBuf array.
     *
     */

    public static void regenerateBwBuf(boolean[] bwBuf, int[] seedsXyz) {

	// Clearing the pixels of a grown region lets later growth from other seeds in the same buffer
	// treat them as background.
	for (int i=0; i<seedsXyz.length; i++) {
	    bwBuf[seedsXyz[i]] = false;
	}
	return;
    }

    /**
     * A fresh visited mask is used, so the result is the whole connected component of set pixels
     * containing the seed, or an empty array when the seed is unset.
     */
    public int[] reggro3D(int seedsXyz, boolean[] bwBuf) {
	return reggro3D(seedsXyz, bwBuf, null);
    }

    /**
     * A supplied mask serves as the visited set: any pixel already true there is never added, and
     * every returned pixel ends up true in it, so the caller's array is modified.
     */
    public int[] reggro3D(int seedsXyz, boolean[] bwBuf, boolean[] mask) {

        // Lazy creation for instances made with the four-argument constructor; throws for a
        // connectivity other than 1, 6, 18 or 26.
        if (sxyz==null) createNeighbours(neighbours);

	// stackPop takes entries from the front, so pixels are processed first in, first out, a
	// breadth-first sweep from the seed.
	stack = new Vector();

	if (mask==null) mask = new boolean[mx*my*mz];
        Vector sol = new Vector();

	int sn = 0;
	// An unset seed leaves sn at 0, so an empty array is returned.
	if (bwBuf[seedsXyz]) {
	    sn = 1;
	    sol.add(new Integer(seedsXyz));

	    // Pixels are marked when enqueued, not when dequeued, so no pixel enters the queue twice
	    // and sol holds each pixel once.
	    mask[seedsXyz] = true;
	    stackPush(seedsXyz);

	    while (stack.size()>0) {

		// Moves the walker to the dequeued pixel and rewinds its neighbour cursor.
		nhSetWalkerLocation(stackPop());

		int neighboursXyz;
		// Integer.MIN_VALUE is the end sentinel; valid indexes are never negative, so it cannot be
		// confused with a pixel.
		while ((neighboursXyz=nhGetNextInboundsNeighbor())!=Integer.MIN_VALUE) {

		    if (!mask[neighboursXyz] && bwBuf[neighboursXyz]) {
			stackPush(neighboursXyz);
			sn++;
                        sol.add(new Integer(neighboursXyz));
			mask[neighboursXyz] = true;
		    }
		}
	    }
	}

	// sol holds boxed indexes in discovery order, seed first; they are unboxed into the result in
	// that order.
	int[] indexes = new int[sn];
	for (int j=0; j<sn; j++) indexes[j] = (Integer)sol.get(j);
	return indexes;
    }

    public int[] reggro3D(int seedsXyz, byte[] image) {
	return reggro3D(seedsXyz, image, null);
    }

    public int[] reggro3D(int seedsXyz, byte[] image, boolean[] mask) {

        if (sxyz==null) createNeighbours(neighbours);

	stack = new Vector();

	if (mask==null) mask = new boolean[mx*my*mz];
        Vector sol = new Vector();

	int sn = 0;
	// Any non-zero byte counts as inside, negative values included.
	if (image[seedsXyz]!=0) {
	    sn = 1;
	    sol.add(new Integer(seedsXyz));

	    mask[seedsXyz] = true;
	    stackPush(seedsXyz);

	    while (stack.size()>0) {

		nhSetWalkerLocation(stackPop());

		int neighboursXyz;
		while ((neighboursXyz=nhGetNextInboundsNeighbor())!=Integer.MIN_VALUE) {

		    if (!mask[neighboursXyz] && image[neighboursXyz]!=0) {
			stackPush(neighboursXyz);
			sn++;
                        sol.add(new Integer(neighboursXyz));
			mask[neighboursXyz] = true;
		    }
		}
	    }
	}

	int[] indexes = new int[sn];
	for (int j=0; j<sn; j++) indexes[j] = (Integer)sol.get(j);
	return indexes;
    }

    public int[] reggro3D(int seedsXyz, int tLow, int tHigh, int[] image) {
	return reggro3D(seedsXyz, tLow, tHigh, image, null);
    }

    public int[] reggro3D(int seedsXyz, int tLow, int tHigh, int[] image, boolean[] mask) {

        if (sxyz==null) createNeighbours(neighbours);

	stack = new Vector();

	if (mask==null) mask = new boolean[mx*my*mz];
        Vector sol = new Vector();

	int sn = 0;
	// Both bounds are inclusive: with tLow = 10 and tHigh = 20 a value of 20 is accepted and 21 is
	// not.
	if (tLow<=image[seedsXyz] && image[seedsXyz]<=tHigh) {
	    sn = 1;
	    sol.add(new Integer(seedsXyz));

	    mask[seedsXyz] = true;
	    stackPush(seedsXyz);

	    while (stack.size()>0) {

		nhSetWalkerLocation(stackPop());

		int neighboursXyz;
		while ((neighboursXyz=nhGetNextInboundsNeighbor())!=Integer.MIN_VALUE) {

		    if (!mask[neighboursXyz] && tLow<=image[neighboursXyz] && image[neighboursXyz]<=tHigh) {
			stackPush(neighboursXyz);
			sn++;
                        sol.add(new Integer(neighboursXyz));
			mask[neighboursXyz] = true;
		    }
		}
	    }
	}

	int[] indexes = new int[sn];
	for (int j=0; j<sn; j++) indexes[j] = (Integer)sol.get(j);
	return indexes;
    }

    public int[] reggro3D(int seedsXyz, double tLow, double tHigh, float[] image) {
	return reggro3D(seedsXyz, tLow, tHigh, image, null);
    }

    public int[] reggro3D(int seedsXyz, double tLow, double tHigh, float[] image, boolean[] mask) {

        if (sxyz==null) createNeighbours(neighbours);

	stack = new Vector();

	if (mask==null) mask = new boolean[mx*my*mz];
        Vector sol = new Vector();

	int sn = 0;
	// The float value is widened to double for the comparison; a NaN pixel fails it, so growth
	// stops there.
	if (tLow<=image[seedsXyz] && image[seedsXyz]<=tHigh) {
	    sn = 1;
	    sol.add(new Integer(seedsXyz));

	    mask[seedsXyz] = true;
	    stackPush(seedsXyz);

	    while (stack.size()>0) {

		nhSetWalkerLocation(stackPop());

		int neighboursXyz;
		while ((neighboursXyz=nhGetNextInboundsNeighbor())!=Integer.MIN_VALUE) {

		    if (!mask[neighboursXyz] && tLow<=image[neighboursXyz] && image[neighboursXyz]<=tHigh) {
			stackPush(neighboursXyz);
			sn++;
                        sol.add(new Integer(neighboursXyz));
			mask[neighboursXyz] = true;
		    }
		}
	    }
	}

	int[] indexes = new int[sn];
	for (int j=0; j<sn; j++) indexes[j] = (Integer)sol.get(j);
	return indexes;
    }

    public int[] reggro3D(int seedsXyz, double tLow, double tHigh, double[] image) {
	return reggro3D(seedsXyz, tLow, tHigh, image, null);
    }

    /**
     * Same as the float variant apart from the array type.
     */
    public int[] reggro3D(int seedsXyz, double tLow, double tHigh, double[] image, boolean[] mask) {

        if (sxyz==null) createNeighbours(neighbours);

	stack = new Vector();

	if (mask==null) mask = new boolean[mx*my*mz];
        Vector sol = new Vector();

	int sn = 0;
	if (tLow<=image[seedsXyz] && image[seedsXyz]<=tHigh) {
	    sn = 1;
	    sol.add(new Integer(seedsXyz));

	    mask[seedsXyz] = true;
	    stackPush(seedsXyz);

	    while (stack.size()>0) {

		nhSetWalkerLocation(stackPop());

		int neighboursXyz;
		while ((neighboursXyz=nhGetNextInboundsNeighbor())!=Integer.MIN_VALUE) {

		    if (!mask[neighboursXyz] && tLow<=image[neighboursXyz] && image[neighboursXyz]<=tHigh) {
			stackPush(neighboursXyz);
			sn++;
                        sol.add(new Integer(neighboursXyz));
			mask[neighboursXyz] = true;
		    }
		}
	    }
	}

	int[] indexes = new int[sn];
	for (int j=0; j<sn; j++) indexes[j] = (Integer)sol.get(j);
	return indexes;
    }


    /**
     * Needs the ball tables, so only instances built with a diameter can call it.
     */
    public int[] conreggro3D(int seedsXyz, boolean[] bwBuf) {
	return conreggro3D(seedsXyz, bwBuf, null);
    }

    /**
     * Constrained region growing: a pixel is added only if the ball
     * around it lies completely inside the region.
     *
     */

    public int[] conreggro3D(int seedsXyz, boolean[] bwBuf,
			     boolean[] mask) {
	
	// Splits the seed index back into coordinates: with mx = my = 64, index 21770 gives x = 21770
	// % 64 = 10, y = (21770 / 64) % 64 = 340 % 64 = 20 and z = 21770 / 4096 = 5.
	int x0 = seedsXyz %mx, y0 = ((seedsXyz /mx)%my), z0 = (seedsXyz/(mx*my));
	int newPixel[];

	stack = new Vector();

	if (mask==null) mask = new boolean[mx*my*mz];
	
        Vector sol = new Vector();

	int sn = 0;
	// The seed must have its whole ball inside the set; ball points outside the volume are
	// skipped, so a seed near the border only has to satisfy the part of its ball within the
	// volume. If the check fails, nothing is grown and the result comes from growing on an empty
	// mask, which is an empty array.
	if (checkBall0(new int[]{seedsXyz,x0,y0,z0},bwBuf)) {
	    sn = 1;
	    // Entries of sol are int arrays: {index, x, y, z} for the seed, and for later pixels also
	    // the step position as a fifth element, which fillBall needs.
	    sol.add(new int[]{seedsXyz,x0,y0,z0});

	    mask[seedsXyz] = true;
	    stackPush(seedsXyz);

	    while (stack.size()>0) {

		nhSetWalkerLocation(stackPop());

		// Each call yields {index, x, y, z, step position} for the next in-volume neighbour, or
		// null once the walker's offsets are used up.
		while ((newPixel=nnhGetNextInboundsNeighbor())!=null) {

		    if (!mask[newPixel[0]]) {
                        // Only the part of the new ball not covered by the ball of the dequeued
                        // pixel is tested, since that covered part was proven inside when the
                        // dequeued pixel was accepted. A rejected pixel stays unmarked and is
                        // tested again whenever another accepted pixel reaches it.
                        if (checkBall(newPixel,bwBuf)) {
                            stackPush(newPixel[0]);
                            sn++;
			    sol.add(newPixel);
			    mask[newPixel[0]] = true;
                        }
                    }
                }
                
                // Whenever sn sits at a multiple of 1000 after a pixel is processed, the thread
                // yields with sleep(0); an interrupt ends growth, restores the interrupt flag and
                // returns null instead of a region.
                if (sn%1000==0) {
                    try {
                        Thread.sleep(0);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return null;
                    }
                }
	    }
	}

	// Paints the accepted balls into mask: the seed's full ball first, then for each later pixel
	// only the points outside its parent's ball. A parent always precedes its child in sol, so its
	// ball is complete before the child is painted, and the union equals the union of full balls.
	if (sn>0) fillBall0((int[])sol.get(0),mask);

	for (int i=1; i<sn; i++) {
	    fillBall((int[])sol.get(i),mask);
	}

	// Plain growth on the painted mask, with the instance's connectivity, returns the connected
	// part of the union of balls that contains the seed; the painted mask becomes the buffer and a
	// fresh visited mask is allocated.
	return reggro3D(seedsXyz, mask);
    }

    public int[] conreggro3D(int seedsXyz, byte[] image) {
	return conreggro3D(seedsXyz, image, null);
    }

    /**
     * Constrained region growing: a pixel is added only if the ball
     * around it lies completely inside the region.
     *
     */

    public int[] conreggro3D(int seedsXyz, byte[] image,
			     boolean[] mask) {
	
	int x0 = seedsXyz %mx, y0 = ((seedsXyz /mx)%my), z0 = (seedsXyz/(mx*my));
	int newPixel[];

	stack = new Vector();

	if (mask==null) mask = new boolean[mx*my*mz];
	
        Vector sol = new Vector();

	int sn = 0;
	// Same scheme as the boolean variant; inside means a non-zero byte.
	if (checkBall0(new int[]{seedsXyz,x0,y0,z0},image)) {
	    sn = 1;
	    sol.add(new int[]{seedsXyz,x0,y0,z0});

	    mask[seedsXyz] = true;
	    stackPush(seedsXyz);

	    while (stack.size()>0) {

		nhSetWalkerLocation(stackPop());

		while ((newPixel=nnhGetNextInboundsNeighbor())!=null) {

		    if (!mask[newPixel[0]]) {
                        if (checkBall(newPixel,image)) {
                            stackPush(newPixel[0]);
                            sn++;
			    sol.add(newPixel);
			    mask[newPixel[0]] = true;
                        }
                    }
                }
                
                if (sn%1000==0) {
                    try {
                        Thread.sleep(0);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return null;
                    }
                }
	    }
	}

	if (sn>0) fillBall0((int[])sol.get(0),mask);

	for (int i=1; i<sn; i++) {
	    fillBall((int[])sol.get(i),mask);
	}

	return reggro3D(seedsXyz, mask);
    }

    public int[] conreggro3D(int seedsXyz, int tLow, int tHigh,
			     int[] image) {
	return conreggro3D(seedsXyz, tLow, tHigh, image, null);
    }

    public int[] conreggro3D(int seedsXyz, int tLow, int tHigh,
			     int[] image, boolean[] mask) {
	
	int x0 = seedsXyz %mx, y0 = ((seedsXyz /mx)%my), z0 = (seedsXyz/(mx*my));
	int newPixel[];

	stack = new Vector();

	if (mask==null) mask = new boolean[mx*my*mz];
	
        Vector sol = new Vector();

	int sn = 0;
	// Unlike the boolean and byte variants, the threshold variants have no periodic interrupt
	// check, so a running growth cannot be stopped early.
	if (checkBall0(new int[]{seedsXyz,x0,y0,z0},tLow, tHigh, image)) {
	    sn = 1;
	    sol.add(new int[]{seedsXyz,x0,y0,z0});

	    mask[seedsXyz] = true;
	    stackPush(seedsXyz);

	    while (stack.size()>0) {

		nhSetWalkerLocation(stackPop());

		while ((newPixel=nnhGetNextInboundsNeighbor())!=null) {

		    if (!mask[newPixel[0]]) {
                        if (checkBall(newPixel,tLow, tHigh, image)) {
                            stackPush(newPixel[0]);
                            sn++;
			    sol.add(newPixel);
			    mask[newPixel[0]] = true;
                        }
                    }
                }
	    }
	}

	if (sn>0) fillBall0((int[])sol.get(0),mask);

	for (int i=1; i<sn; i++) {
	    fillBall((int[])sol.get(i),mask);
	}

	return reggro3D(seedsXyz, mask);
    }

    public int[] conreggro3D(int seedsXyz, double tLow, double tHigh,
			     float[] image) {
	return conreggro3D(seedsXyz, tLow, tHigh, image, null);
    }

    public int[] conreggro3D(int seedsXyz, double tLow, double tHigh,
			     float[] image, boolean[] mask) {
	
	int x0 = seedsXyz %mx, y0 = ((seedsXyz /mx)%my), z0 = (seedsXyz/(mx*my));
	int newPixel[];

	stack = new Vector();

	if (mask==null) mask = new boolean[mx*my*mz];
	
        Vector sol = new Vector();

	int sn = 0;
	// Range tests use inclusive bounds and treat a NaN value as outside.
	if (checkBall0(new int[]{seedsXyz,x0,y0,z0},tLow, tHigh, image)) {
	    sn = 1;
	    sol.add(new int[]{seedsXyz,x0,y0,z0});

	    mask[seedsXyz] = true;
	    stackPush(seedsXyz);

	    while (stack.size()>0) {

		nhSetWalkerLocation(stackPop());

		while ((newPixel=nnhGetNextInboundsNeighbor())!=null) {

		    if (!mask[newPixel[0]]) {
                        if (checkBall(newPixel,tLow, tHigh, image)) {
                            stackPush(newPixel[0]);
                            sn++;
			    sol.add(newPixel);
			    mask[newPixel[0]] = true;
                        }
                    }
                }
	    }
	}

	if (sn>0) fillBall0((int[])sol.get(0),mask);

	for (int i=1; i<sn; i++) {
	    fillBall((int[])sol.get(i),mask);
	}

	return reggro3D(seedsXyz, mask);
    }

    public int[] conreggro3D(int seedsXyz, double tLow, double tHigh,
			     double[] image) {
	return conreggro3D(seedsXyz, tLow, tHigh, image, null);
    }

    public int[] conreggro3D(int seedsXyz, double tLow, double tHigh,
			     double[] image, boolean[] mask) {
	
	int x0 = seedsXyz %mx, y0 = ((seedsXyz /mx)%my), z0 = (seedsXyz/(mx*my));
	int newPixel[];

	stack = new Vector();

	if (mask==null) mask = new boolean[mx*my*mz];
	
        Vector sol = new Vector();

	int sn = 0;
	if (checkBall0(new int[]{seedsXyz,x0,y0,z0},tLow, tHigh, image)) {
	    sn = 1;
	    sol.add(new int[]{seedsXyz,x0,y0,z0});

	    mask[seedsXyz] = true;
	    stackPush(seedsXyz);

	    while (stack.size()>0) {

		nhSetWalkerLocation(stackPop());

		while ((newPixel=nnhGetNextInboundsNeighbor())!=null) {

		    if (!mask[newPixel[0]]) {
                        if (checkBall(newPixel,tLow, tHigh, image)) {
                            stackPush(newPixel[0]);
                            sn++;
			    sol.add(newPixel);
			    mask[newPixel[0]] = true;
                        }
                    }
                }
	    }
	}

	if (sn>0) fillBall0((int[])sol.get(0),mask);

	for (int i=1; i<sn; i++) {
	    fillBall((int[])sol.get(i),mask);
	}

	return reggro3D(seedsXyz, mask);
    }

    public static int[] conreggro3D(int mx, int my, int  mz,
				    int[] seeds, int neighbours,
				    double diameter, boolean[] bwBuf) {
	// m marks pixels already returned for an earlier seed, so seeds inside them are skipped.
	int[] indexes = new int[0];
        int n = 0;
	boolean[] m = new boolean[mx*my*mz];

	// A diameter of zero or less selects plain growth on a four-argument instance; otherwise the
	// ball tables are built once and shared by all seeds.
	if (diameter<=0.0) {

	    xnn1RegGrow3D xrgr = new xnn1RegGrow3D(mx,my,mz,
                                                   neighbours);

	    for (int i=0; i<seeds.length; i++) {
		if (!m[seeds[i]] && bwBuf[seeds[i]]) {
		    int[] newIndexes = xrgr.reggro3D(seeds[i], bwBuf);
		    for (int j=0; j<newIndexes.length; j++) {
			m[newIndexes[j]] = true;
		    }
                    
                    n += newIndexes.length;
                    int[] mergeIndexes = new int[n];
                    System.arraycopy(indexes,0,mergeIndexes,0,indexes.length);
                    System.arraycopy(newIndexes,0,mergeIndexes,indexes.length,newIndexes.length);
                    indexes = mergeIndexes;
		    System.gc();
		}
	    }

	} else {

	    // Building the ball tables scans a cube whose side grows with the diameter, so a single
	    // instance is reused for every seed.
	    xnn1RegGrow3D xcrgr = new xnn1RegGrow3D(mx,my,mz,
                                                    neighbours,
                                                    diameter);

	    for (int i=0; i<seeds.length; i++) {
		if (!m[seeds[i]] && bwBuf[seeds[i]]) {
		    int[] newIndexes = xcrgr.conreggro3D(seeds[i], bwBuf);
		    for (int j=0; j<newIndexes.length; j++) {
			m[newIndexes[j]] = true;
		    }
                    
                    n += newIndexes.length;
                    int[] mergeIndexes = new int[n];
                    System.arraycopy(indexes,0,mergeIndexes,0,indexes.length);
                    System.arraycopy(newIndexes,0,mergeIndexes,indexes.length,newIndexes.length);
                    indexes = mergeIndexes;
		    System.gc();
		}
	    }
	}
      
	return indexes;
    }

    public static int[] conreggro3D(int mx, int my, int  mz,
                                    int[] seeds, int neighbours,
                                    double diameter, byte[] image) {
	int[] indexes = new int[0];
        int n = 0;
	boolean[] m = new boolean[mx*my*mz];

	if (diameter<=0.0) {

	    xnn1RegGrow3D xrgr = new xnn1RegGrow3D(mx,my,mz,
                                                   neighbours);

	    for (int i=0; i<seeds.length; i++) {
		// Seeds whose byte is zero are skipped without growing.
		if (!m[seeds[i]] && image[seeds[i]]!=0) {
		    int[] newIndexes = xrgr.reggro3D(seeds[i], image);
		    for (int j=0; j<newIndexes.length; j++) {
			m[newIndexes[j]] = true;
		    }
                    
                    n += newIndexes.length;
                    int[] mergeIndexes = new int[n];
                    System.arraycopy(indexes,0,mergeIndexes,0,indexes.length);
                    System.arraycopy(newIndexes,0,mergeIndexes,indexes.length,newIndexes.length);
                    indexes = mergeIndexes;
		    System.gc();
		}
	    }

	} else {

	    xnn1RegGrow3D xcrgr = new xnn1RegGrow3D(mx,my,mz,
                                                    neighbours,
                                                    diameter);

	    for (int i=0; i<seeds.length; i++) {
		if (!m[seeds[i]] && image[seeds[i]]!=0) {
		    int[] newIndexes = xcrgr.conreggro3D(seeds[i], image);
		    for (int j=0; j<newIndexes.length; j++) {
			m[newIndexes[j]] = true;
		    }
                    
                    n += newIndexes.length;
                    int[] mergeIndexes = new int[n];
                    System.arraycopy(indexes,0,mergeIndexes,0,indexes.length);
                    System.arraycopy(newIndexes,0,mergeIndexes,indexes.length,newIndexes.length);
                    indexes = mergeIndexes;
		    System.gc();
		}
	    }
	}
      
	return indexes;
    }

    public static int[] conreggro3D(int mx, int my, int  mz,
                                    int[] seeds, int neighbours,
                                    double diameter, int tLow, int tHigh,
                                    int[] image) {
	int[] indexes = new int[0];
        int n = 0;
	boolean[] m = new boolean[mx*my*mz];

	if (diameter<=0.0) {

	    xnn1RegGrow3D xrgr = new xnn1RegGrow3D(mx,my,mz,
                                               neighbours);

	    for (int i=0; i<seeds.length; i++) {
		// A seed outside [tLow, tHigh] is skipped; with int values both bounds are inclusive.
		if (!m[seeds[i]] && tLow<=image[seeds[i]] && image[seeds[i]]<=tHigh) {
		    int[] newIndexes = xrgr.reggro3D(seeds[i], tLow, tHigh, image);
		    for (int j=0; j<newIndexes.length; j++) {
			m[newIndexes[j]] = true;
		    }
                    
                    n += newIndexes.length;
                    int[] mergeIndexes = new int[n];
                    System.arraycopy(indexes,0,mergeIndexes,0,indexes.length);
                    System.arraycopy(newIndexes,0,mergeIndexes,indexes.length,newIndexes.length);
                    indexes = mergeIndexes;
		    System.gc();
		}
	    }

	} else {

	    xnn1RegGrow3D xcrgr = new xnn1RegGrow3D(mx,my,mz,
                                                    neighbours,
                                                    diameter);

	    for (int i=0; i<seeds.length; i++) {
		if (!m[seeds[i]] && tLow<=image[seeds[i]] && image[seeds[i]]<=tHigh) {
		    int[] newIndexes = xcrgr.conreggro3D(seeds[i], tLow, tHigh, image);
		    for (int j=0; j<newIndexes.length; j++) {
			m[newIndexes[j]] = true;
		    }
                    
                    n += newIndexes.length;
                    int[] mergeIndexes = new int[n];
                    System.arraycopy(indexes,0,mergeIndexes,0,indexes.length);
                    System.arraycopy(newIndexes,0,mergeIndexes,indexes.length,newIndexes.length);
                    indexes = mergeIndexes;
		    System.gc();
		}
	    }
	}
      
	return indexes;
    }

    public static int[] conreggro3D(int mx, int my, int  mz,
                                    int[] seeds, int neighbours,
                                    double diameter, double tLow, double tHigh,
                                    float[] image) {
	int[] indexes = new int[0];
        int n = 0;
	boolean[] m = new boolean[mx*my*mz];

	if (diameter<=0.0) {

	    xnn1RegGrow3D xrgr = new xnn1RegGrow3D(mx,my,mz,
                                               neighbours);

	    for (int i=0; i<seeds.length; i++) {
		if (!m[seeds[i]] && tLow<=image[seeds[i]] && image[seeds[i]]<=tHigh) {
		    int[] newIndexes = xrgr.reggro3D(seeds[i], tLow, tHigh, image);
		    for (int j=0; j<newIndexes.length; j++) {
			m[newIndexes[j]] = true;
		    }
                    
                    n += newIndexes.length;
                    int[] mergeIndexes = new int[n];
                    System.arraycopy(indexes,0,mergeIndexes,0,indexes.length);
                    System.arraycopy(newIndexes,0,mergeIndexes,indexes.length,newIndexes.length);
                    indexes = mergeIndexes;
		    System.gc();
		}
	    }

	} else {

	    xnn1RegGrow3D xcrgr = new xnn1RegGrow3D(mx,my,mz,
                                                    neighbours,
                                                    diameter);

	    for (int i=0; i<seeds.length; i++) {
		if (!m[seeds[i]] && tLow<=image[seeds[i]] && image[seeds[i]]<=tHigh) {
		    int[] newIndexes = xcrgr.conreggro3D(seeds[i], tLow, tHigh, image);
		    for (int j=0; j<newIndexes.length; j++) {
			m[newIndexes[j]] = true;
		    }
                    
                    n += newIndexes.length;
                    int[] mergeIndexes = new int[n];
                    System.arraycopy(indexes,0,mergeIndexes,0,indexes.length);
                    System.arraycopy(newIndexes,0,mergeIndexes,indexes.length,newIndexes.length);
                    indexes = mergeIndexes;
		    System.gc();
		}
	    }
	}
      
	return indexes;
    }

    public static int[] conreggro3D(int mx, int my, int  mz,
                                    int[] seeds, int neighbours,
                                    double diameter, double tLow, double tHigh,
                                    double[] image) {
	int[] indexes = new int[0];
        int n = 0;
	boolean[] m = new boolean[mx*my*mz];

	if (diameter<=0.0) {

	    xnn1RegGrow3D xrgr = new xnn1RegGrow3D(mx,my,mz,
                                               neighbours);

	    for (int i=0; i<seeds.length; i++) {
		if (!m[seeds[i]] && tLow<=image[seeds[i]] && image[seeds[i]]<=tHigh) {
		    int[] newIndexes = xrgr.reggro3D(seeds[i], tLow, tHigh, image);
		    for (int j=0; j<newIndexes.length; j++) {
			m[newIndexes[j]] = true;
		    }
                    
                    n += newIndexes.length;
                    int[] mergeIndexes = new int[n];
                    System.arraycopy(indexes,0,mergeIndexes,0,indexes.length);
                    System.arraycopy(newIndexes,0,mergeIndexes,indexes.length,newIndexes.length);
                    indexes = mergeIndexes;
		    System.gc();
		}
	    }

	} else {

	    xnn1RegGrow3D xcrgr = new xnn1RegGrow3D(mx,my,mz,
                                                    neighbours,
                                                    diameter);

	    for (int i=0; i<seeds.length; i++) {
		if (!m[seeds[i]] && tLow<=image[seeds[i]] && image[seeds[i]]<=tHigh) {
		    int[] newIndexes = xcrgr.conreggro3D(seeds[i], tLow, tHigh, image);
		    for (int j=0; j<newIndexes.length; j++) {
			m[newIndexes[j]] = true;
		    }
                    
                    n += newIndexes.length;
                    int[] mergeIndexes = new int[n];
                    System.arraycopy(indexes,0,mergeIndexes,0,indexes.length);
                    System.arraycopy(newIndexes,0,mergeIndexes,indexes.length,newIndexes.length);
                    indexes = mergeIndexes;
		    System.gc();
		}
	    }
	}
      
	return indexes;
    }

    /**
     * If diameter is not set (diameter<=0.0), it is equal to regular
     * region growing.
     * 
     */

    public static int[] conreggro3D(int mx, int my, int  mz,
                                    int seed, int neighbours,
                                    double diameter, Object bwBuf) {

	// The type check runs before the diameter branch, so unsupported arrays throw even when plain
	// growth would be used.
	if (!(bwBuf instanceof boolean[]) && !(bwBuf instanceof byte[])) throw new IllegalArgumentException("image type not supported");

	// Plain growth uses a four-argument instance with lazily built offsets; constrained growth
	// builds the ball tables for the given diameter first.
	if (diameter<=0.0) {

	    xnn1RegGrow3D xrgr = new xnn1RegGrow3D(mx,my,mz,
                                                   neighbours);
	    if (bwBuf instanceof boolean[]) {
		return xrgr.reggro3D(seed, (boolean[])bwBuf);
	    } else if (bwBuf instanceof byte[]) {
		return xrgr.reggro3D(seed, (byte[])bwBuf);
	    }
	    
        } else {

	    xnn1RegGrow3D xcrgr = new xnn1RegGrow3D(mx,my,mz,
                                                    neighbours,
                                                    diameter);

	    if (bwBuf instanceof boolean[]) {
		return xcrgr.conreggro3D(seed, (boolean[])bwBuf);
	    } else if (bwBuf instanceof byte[]) {
		return xcrgr.conreggro3D(seed, (byte[])bwBuf);
	    }
	}

	return null;
    }

    /**
     * If diameter is not set (diameter<=0.0), it is equal to regular
     * region growing.
     * 
     */

    public static int[] conreggro3D(int mx, int my, int  mz,
                                    int seed, int neighbours,
                                    double diameter, int tLow, int tHigh,
                                    int[] image) {
	
        if (diameter<=0.0) {

	    xnn1RegGrow3D xrgr = new xnn1RegGrow3D(mx,my,mz,
                                                   neighbours);
            return xrgr.reggro3D(seed, tLow, tHigh, image);

	} else {

	    xnn1RegGrow3D xcrgr = new xnn1RegGrow3D(mx,my,mz,
                                                    neighbours,
                                                    diameter);

            return xcrgr.conreggro3D(seed, tLow, tHigh, image);
        }
    }

    /**
     * If diameter is not set (diameter<=0.0), it is equal to regular
     * region growing.
     * 
     */

    public static int[] conreggro3D(int mx, int my, int  mz,
                                    int seed, int neighbours,
                                    double diameter, double tLow, double tHigh,
                                    Object image) {

	if (!(image instanceof float[]) && !(image instanceof double[])) throw new IllegalArgumentException("image type not supported");

        if (diameter<=0.0) {

	    xnn1RegGrow3D xrgr = new xnn1RegGrow3D(mx,my,mz,
                                               neighbours);

            if (image instanceof float[]) {
                return xrgr.reggro3D(seed, tLow, tHigh, (float[])image);
	    } else if (image instanceof double[]) {
                return xrgr.reggro3D(seed, tLow, tHigh, (double[])image);
            }

	} else {

	    xnn1RegGrow3D xcrgr = new xnn1RegGrow3D(mx,my,mz,
                                                    neighbours,
                                                    diameter);

            if (image instanceof float[]) {
                return xcrgr.conreggro3D(seed, tLow, tHigh, (float[])image);
	    } else if (image instanceof double[]) {
                return xcrgr.conreggro3D(seed, tLow, tHigh, (double[])image);
            }
        }

        return null;
    }


    //////////////////////////////////////////////////////////////////////////
    ////////////////////////////   contiguity   //////////////////////////////
    //////////////////////////////////////////////////////////////////////////


    public boolean checkBall0(int[] newPixel, boolean[] bwBuf) {

	// Tests the full ball around the pixel, where newPixel holds {index, x, y, z}. Ball points
	// outside the volume are skipped and never cause a rejection; the loop stops at the first
	// in-volume point that is unset.
	boolean allPixelsIn = true;
	int i = 0;

	// The coordinate checks must pass before the array read, because the linear index of an
	// out-of-volume point can land on a neighbouring row or slice, or outside the array.
	while (allPixelsIn && i<cnstrxyz.length) {

	    // in bi-boundaries
	    if (0<=newPixel[1]+cnstrx[i] && newPixel[1]+cnstrx[i]<mx &&
		0<=newPixel[2]+cnstry[i] && newPixel[2]+cnstry[i]<my &&
		0<=newPixel[3]+cnstrz[i] && newPixel[3]+cnstrz[i]<mz &&
		!bwBuf[newPixel[0]+cnstrxyz[i]]) allPixelsIn = false;
	    i++;
	}

	return allPixelsIn;
    }

    public boolean checkBall0(int[] newPixel, byte[] image) {

	// Rejects at the first in-volume ball point whose byte is zero.
	boolean allPixelsIn = true;
	int i = 0;

	while (allPixelsIn && i<cnstrxyz.length) {

	    // in bi-boundaries
	    if (0<=newPixel[1]+cnstrx[i] && newPixel[1]+cnstrx[i]<mx &&
		0<=newPixel[2]+cnstry[i] && newPixel[2]+cnstry[i]<my &&
		0<=newPixel[3]+cnstrz[i] && newPixel[3]+cnstrz[i]<mz &&
		image[newPixel[0]+cnstrxyz[i]]==0) allPixelsIn = false;
	    i++;
	}

	return allPixelsIn;
    }

    public boolean checkBall0(int[] newPixel, int tLow, int tHigh,
			      int[] image) {

	// Rejects at the first in-volume ball point whose value is below tLow or above tHigh.
	boolean allPixelsIn = true;
	int i = 0;

	while (allPixelsIn && i<cnstrxyz.length) {

	    // in bi-boundaries
	    if (0<=newPixel[1]+cnstrx[i] && newPixel[1]+cnstrx[i]<mx &&
		0<=newPixel[2]+cnstry[i] && newPixel[2]+cnstry[i]<my &&
		0<=newPixel[3]+cnstrz[i] && newPixel[3]+cnstrz[i]<mz &&
		(tLow>image[newPixel[0]+cnstrxyz[i]] || image[newPixel[0]+cnstrxyz[i]]>tHigh)) allPixelsIn = false;
	    i++;
	}

	return allPixelsIn;
    }

    public boolean checkBall0(int[] newPixel, double tLow, double tHigh,
			      float[] image) {

	// The negated comparisons make a NaN value count as outside, matching the growth test tLow <=
	// v && v <= tHigh.
	boolean allPixelsIn = true;
	int i = 0;

	while (allPixelsIn && i<cnstrxyz.length) {

	    // in bi-boundaries
	    if (0<=newPixel[1]+cnstrx[i] && newPixel[1]+cnstrx[i]<mx &&
		0<=newPixel[2]+cnstry[i] && newPixel[2]+cnstry[i]<my &&
		0<=newPixel[3]+cnstrz[i] && newPixel[3]+cnstrz[i]<mz &&
		(!(tLow<=image[newPixel[0]+cnstrxyz[i]]) || !(image[newPixel[0]+cnstrxyz[i]]<=tHigh))) allPixelsIn = false;
	    i++;
	}

	return allPixelsIn;
    }

    public boolean checkBall0(int[] newPixel, double tLow, double tHigh,
			      double[] image) {

	boolean allPixelsIn = true;
	int i = 0;

	while (allPixelsIn && i<cnstrxyz.length) {

	    // in bi-boundaries
	    if (0<=newPixel[1]+cnstrx[i] && newPixel[1]+cnstrx[i]<mx &&
		0<=newPixel[2]+cnstry[i] && newPixel[2]+cnstry[i]<my &&
		0<=newPixel[3]+cnstrz[i] && newPixel[3]+cnstrz[i]<mz &&
		(!(tLow<=image[newPixel[0]+cnstrxyz[i]]) || !(image[newPixel[0]+cnstrxyz[i]]<=tHigh))) allPixelsIn = false;
	    i++;
	}

	return allPixelsIn;
    }

    public boolean checkBall(int[] newPixel, boolean[] bwBuf) {

	// newPixel[4] is the position of the step that reached this pixel; only that step's reduced
	// table is tested, which is enough because the ball of the pixel it came from was already
	// accepted. With diameter 4 the ball has 33 points, and a step along one axis leaves 13 of
	// them to test.
	int neighbors = newPixel[4];
	boolean allPixelsIn = true;
	int i = 0;

	while (allPixelsIn && i<pcnstrxyz[neighbors].length) {

	    // in bi-boundaries
	    if (0<=newPixel[1]+pcnstrx[neighbors][i] && newPixel[1]+pcnstrx[neighbors][i]<mx &&
		0<=newPixel[2]+pcnstry[neighbors][i] && newPixel[2]+pcnstry[neighbors][i]<my &&
		0<=newPixel[3]+pcnstrz[neighbors][i] && newPixel[3]+pcnstrz[neighbors][i]<mz &&
		!bwBuf[newPixel[0]+pcnstrxyz[neighbors][i]]) allPixelsIn = false;
	    i++;
	}

	return allPixelsIn;
    }

    public boolean checkBall(int[] newPixel, byte[] image) {

	int neighbors = newPixel[4];
	boolean allPixelsIn = true;
	int i = 0;

	while (allPixelsIn && i<pcnstrxyz[neighbors].length) {

	    // in bi-boundaries
	    if (0<=newPixel[1]+pcnstrx[neighbors][i] && newPixel[1]+pcnstrx[neighbors][i]<mx &&
		0<=newPixel[2]+pcnstry[neighbors][i] && newPixel[2]+pcnstry[neighbors][i]<my &&
		0<=newPixel[3]+pcnstrz[neighbors][i] && newPixel[3]+pcnstrz[neighbors][i]<mz &&
		image[newPixel[0]+pcnstrxyz[neighbors][i]]==0) allPixelsIn = false;
	    i++;
	}

	return allPixelsIn;
    }

    public boolean checkBall(int[] newPixel, int tLow, int tHigh,
			     int[] image) {

	// Inclusive int bounds, as in the full-ball check.
	int neighbors = newPixel[4];
	boolean allPixelsIn = true;
	int i = 0;

	while (allPixelsIn && i<pcnstrxyz[neighbors].length) {

	    // in bi-boundaries
	    if (0<=newPixel[1]+pcnstrx[neighbors][i] && newPixel[1]+pcnstrx[neighbors][i]<mx &&
		0<=newPixel[2]+pcnstry[neighbors][i] && newPixel[2]+pcnstry[neighbors][i]<my &&
		0<=newPixel[3]+pcnstrz[neighbors][i] && newPixel[3]+pcnstrz[neighbors][i]<mz &&
		(tLow>image[newPixel[0]+pcnstrxyz[neighbors][i]] || image[newPixel[0]+pcnstrxyz[neighbors][i]]>tHigh)) allPixelsIn = false;
	    i++;
	}

	return allPixelsIn;
    }

    public boolean checkBall(int[] newPixel, double tLow, double tHigh,
			     float[] image) {

	int neighbors = newPixel[4];
	boolean allPixelsIn = true;
	int i = 0;

	while (allPixelsIn && i<pcnstrxyz[neighbors].length) {

	    // in bi-boundaries
	    if (0<=newPixel[1]+pcnstrx[neighbors][i] && newPixel[1]+pcnstrx[neighbors][i]<mx &&
		0<=newPixel[2]+pcnstry[neighbors][i] && newPixel[2]+pcnstry[neighbors][i]<my &&
		0<=newPixel[3]+pcnstrz[neighbors][i] && newPixel[3]+pcnstrz[neighbors][i]<mz &&
		(!(tLow<=image[newPixel[0]+pcnstrxyz[neighbors][i]]) || !(image[newPixel[0]+pcnstrxyz[neighbors][i]]<=tHigh))) allPixelsIn = false;
	    i++;
	}

	return allPixelsIn;
    }

    public boolean checkBall(int[] newPixel, double tLow, double tHigh,
			     double[] image) {

	int neighbors = newPixel[4];
	boolean allPixelsIn = true;
	int i = 0;

	while (allPixelsIn && i<pcnstrxyz[neighbors].length) {

	    // in bi-boundaries
	    if (0<=newPixel[1]+pcnstrx[neighbors][i] && newPixel[1]+pcnstrx[neighbors][i]<mx &&
		0<=newPixel[2]+pcnstry[neighbors][i] && newPixel[2]+pcnstry[neighbors][i]<my &&
		0<=newPixel[3]+pcnstrz[neighbors][i] && newPixel[3]+pcnstrz[neighbors][i]<mz &&
		(!(tLow<=image[newPixel[0]+pcnstrxyz[neighbors][i]]) || !(image[newPixel[0]+pcnstrxyz[neighbors][i]]<=tHigh))) allPixelsIn = false;
	    i++;
	}

	return allPixelsIn;
    }

    public void fillBall0(int[] newPixel, boolean[] bwBuf) {

	// Sets every in-volume point of the full ball; points beyond the volume edges are skipped, so
	// a write never wraps onto another row or slice.
	for (int i=0; i<cnstrxyz.length; i++) {

	    // in bi-boundaries
	    if (0<=newPixel[1]+cnstrx[i] && newPixel[1]+cnstrx[i]<mx &&
		0<=newPixel[2]+cnstry[i] && newPixel[2]+cnstry[i]<my &&
		0<=newPixel[3]+cnstrz[i] && newPixel[3]+cnstrz[i]<mz)
	    bwBuf[newPixel[0]+cnstrxyz[i]] = true;
	}
    }

    public void fillBall(int[] newPixel, boolean[] bwBuf) {

	// Only the points of the step's reduced table are set; the rest of the ball lies inside the
	// parent's ball, which must already be painted for the result to be the full ball.
	int neighbors = newPixel[4];

	for (int i=0; i<pcnstrxyz[neighbors].length; i++) {

	    // in bi-boundaries
	    if (0<=newPixel[1]+pcnstrx[neighbors][i] && newPixel[1]+pcnstrx[neighbors][i]<mx &&
		0<=newPixel[2]+pcnstry[neighbors][i] && newPixel[2]+pcnstry[neighbors][i]<my &&
		0<=newPixel[3]+pcnstrz[neighbors][i] && newPixel[3]+pcnstrz[neighbors][i]<mz)
	    bwBuf[newPixel[0]+pcnstrxyz[neighbors][i]] = true;
	}
    }




    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////   stack   /////////////////////////////////
    //////////////////////////////////////////////////////////////////////////




    private void stackPush(int index) {
	// Appends at the end; with stackPop removing from the front the pair works as a queue.
	stack.add(new Integer(index));
    }

    private int stackPop() {
	      
	// Removes the oldest entry; only valid on a non-empty list, which the callers ensure by
	// checking stack.size() first. Removing element 0 of a Vector shifts all remaining entries.
	int index = (Integer)stack.get(0);
	stack.remove(0);
	return index;
    }




    //////////////////////////////////////////////////////////////////////////
    ////////////////////////////   neighbouring   ////////////////////////////
    //////////////////////////////////////////////////////////////////////////




    ///////////////////////////// no neighbors //////////////////////////////

    private void nhSetWalkerLocation(int wxyz) {

	// Inverts x + y*mx + z*mx*my into coordinates and rewinds the cursor, so the next getter call
	// starts at the first offset.
	wx = wxyz %mx;
	wy = (wxyz /mx)%my;
	wz = wxyz /(mx*my);

	this.wxyz = wxyz;
	wpos = 0;
    }

    /**
     * Walks the offsets from wpos, advancing past each one even when rejected, so successive calls
     * return each in-volume neighbour once.
     */
    private int nhGetNextInboundsNeighbor() {

	// Example with mx = 64: at x = 63 the offset +1 in x gives linear index wxyz+1, which is x = 0
	// on the next row; the coordinate test rejects it.
	while (wpos<sx.length) {
	    int xnew = wx+sx[wpos];
	    int ynew = wy+sy[wpos];
	    int znew = wz+sz[wpos];
	    int xyznew = wxyz+sxyz[wpos++];

	    // in bi-boundaries
	    if (0<=xnew && xnew<mx && 
		0<=ynew && ynew<my &&
		0<=znew && znew<mz) return xyznew;
	}
	// Signals exhaustion; the walker must be moved again before further calls return anything.
	return Integer.MIN_VALUE;
    }

    ///////////////////////////// neighbors /////////////////////////////////

    private int[] nnhGetNextInboundsNeighbor() {

	// Same walk as the index-only version, but also returns coordinates and the offset's position,
	// looked up through sneigh, so the ball checks can pick their per-step tables; that position
	// equals the offset's own index in the tables.
	while (wpos<sx.length) {
	    int dx = sx[wpos];
	    int dy = sy[wpos];
	    int dz = sz[wpos];
	    int xnew = wx+sx[wpos];
	    int ynew = wy+sy[wpos];
	    int znew = wz+sz[wpos];
	    int xyznew = wxyz+sxyz[wpos++];

	    // in bi-boundaries
	    if (0<=xnew && xnew<mx && 
		0<=ynew && ynew<my &&
		0<=znew && znew<mz) return new int[]{xyznew,
						     xnew,
						     ynew,
						     znew,
						     sneigh[dz+1][dy+1][dx+1]};
	}
	// null marks that no in-volume neighbour is left for the current walker position.
	return null;
    }


    /**
     * Creates the neighbour offsets for the given connectivity
     * (1, 6, 18 or 26).
     *
     */

    private void createNeighbours(int n) {
	int i = 0;

	// Any other connectivity is rejected before the tables are replaced, so an instance keeps its
	// previous tables on failure.
	if (n!=1 &&
	    n!=6 && n!=18 && n!=26) throw new IllegalArgumentException("Wrong value for 'neighbours' = "+n);

	// Lengths equal n, which matches the offsets selected below: 6 face neighbours with one
	// coordinate off by 1, plus 12 edge neighbours with two off for 18, plus 8 corner neighbours
	// with three off for 26.
	sx = new int[n];
	sy = new int[n];
	sz = new int[n];
	sxyz = new int[n];
        // For n = 1 the early return leaves a single zero offset: a pixel's only neighbour is
        // itself, already marked, so growth returns just the seed.
        sneigh = new int[3][3][3];

	// no neighbours
	if (n==1) return;

	for (int dz=-1; dz<=1; dz++) {
	    for (int dy=-1; dy<=1; dy++) {
		for (int dx=-1; dx<=1; dx++) {
		    int dist = Math.abs(dx)+Math.abs(dy)+Math.abs(dz);
		    // Since only 1, 6, 18 and 26 pass, dist==2 && n>=12 holds for 18 and 26. Offsets are
		    // stored in scan order dz, dy, dx from -1 to 1, and their linear form follows after
		    // the loop, e.g. (1, -1, 1) with mx = my = 64 gives 1 - 64 + 4096 = 4033.
		    if (dist==1 || (dist==2 && n>=12) || (dist==3 && n>=26)) {
			sx[i] = dx;
			sy[i] = dy;
			sz[i] = dz;
			sneigh[dz+1][dy+1][dx+1] = i;
			i++;
		    }
		}
	    }
	}

	// offsets
	for (int j=0; j<sxyz.length; j++) sxyz[j] = sx[j]+sy[j]*mx+sz[j]*mx*my;
    }

    /**
     * Creates a center and neighbours for the contiguity checking.
     *
     */

    public void createBallMask(double d) {
        // Builds the full ball of diameter d as offset lists (cnstr*) and, per neighbour step, the
        // reduced lists (pcnstr*). Reads sx, sy, sz and neighbours, so createNeighbours must have
        // run first.
        int i = 0; double c; int r=0;

        // create ball mask + margin around it
        r=(int)Math.ceil(d/2); r=(2*r+1);
        // r is now 2*ceil(d/2)+1 and b = r+2 sizes a boolean cube for ball membership with room
        // for a one-pixel shift. Example d = 4: r = 5 and b = 7.
        int b = r+2;
        // d becomes the radius and c its square, so membership is tested as x²+y²+z² <= c without
        // a square root; for d = 4 that is radius 2 and c = 4.
        d/=2.0d;

        // squared ball radius
        c=Math.pow(d,2);

        int[] oX, oY, oZ, oI; // ball contains the mask
        // Sized r³, which bounds the ball's point count because r is at least the ball's width;
        // only the first i entries are used.
        oX = new int[r*r*r];
        oY = new int[r*r*r];
        oZ = new int[r*r*r];
        oI = new int[r*r*r];
        // Members are marked in a b³ cube centred at b/2; a ball point shifted by any neighbour
        // offset still fits, since for odd r the index x + b/2 runs from 0 to r+1 = b-1.
        boolean[] ball = new boolean[b*b*b];

        // get ball points
        i = 0;
        // For d = 4 this accepts 33 points: the centre, 6 at distance 1, 12 at √2, 8 at √3 and 6
        // at distance 2.
        for (int z=-r; z<=r; z++) {
            for (int y=-r; y<=r; y++) {
                for (int x=-r; x<=r; x++) {
                    if (Math.pow(x,2)+Math.pow(y,2)+Math.pow(z,2)<=c) {
                        oX[i] = x;
                        oY[i] = y;
                        oZ[i] = z;
                        // Linear offsets use the volume's mx and my; they are only read after the
                        // matching coordinates were checked to be in range.
                        oI[i] = x+y*mx+z*mx*my;
                        ball[(x+b/2)+(y+b/2)*b+(z+b/2)*b*b] = true;
                        i++;
                    }
                }
            }
        }

        // create ball center
        cnstrx = new int[i];
        cnstry = new int[i];
        cnstrz = new int[i];
        cnstrxyz = new int[i];

        System.arraycopy(oX,0,cnstrx,0,i);
        System.arraycopy(oY,0,cnstry,0,i);
        System.arraycopy(oZ,0,cnstrz,0,i);
        System.arraycopy(oI,0,cnstrxyz,0,i);

        // create right ball positions (= center without overlapping balls) for each neighbour

        pcnstrx = new int[neighbours][];
        pcnstry = new int[neighbours][];
        pcnstrz = new int[neighbours][];
        pcnstrxyz = new int[neighbours][];

        // for each neighbour get right ball positions (= center without overlapping balls)
        for (int n=0; n<neighbours; n++) {
            // For step n a ball point q is kept when q shifted by (sx[n], sy[n], sz[n]) lies
            // outside the ball: those are the points of a new pixel's ball that the ball of the
            // pixel it was reached from does not cover.
            int j = 0;

            // try to subtract neighbour ball wherever there's overlapping
            int[] pX, pY, pZ, pI;
            pX = new int[cnstrxyz.length];
            pY = new int[cnstrxyz.length];
            pZ = new int[cnstrxyz.length];
            pI = new int[cnstrxyz.length];
            for (i=0; i<cnstrxyz.length; i++) {
                if (!ball[(cnstrx[i]+sx[n]+b/2)+(cnstry[i]+sy[n]+b/2)*b+(cnstrz[i]+sz[n]+b/2)*b*b]) {
                    pX[j] = cnstrx[i];
                    pY[j] = cnstry[i];
                    pZ[j] = cnstrz[i];
                        pI[j] = cnstrxyz[i];
                    j++;
                }
            }

            // store
            pcnstrx[n] = new int[j];
            pcnstry[n] = new int[j];
            pcnstrz[n] = new int[j];
            pcnstrxyz[n] = new int[j];
            System.arraycopy(pX,0,pcnstrx[n],0,j);
            System.arraycopy(pY,0,pcnstry[n],0,j);
            System.arraycopy(pZ,0,pcnstrz[n],0,j);
            System.arraycopy(pI,0,pcnstrxyz[n],0,j);
        }
    }
}
