/*
 * Grows connected regions in 3D volumes stored slice by slice as [z][x + y*mx], each point being
 * an int[] {x + y*mx, z}. Static entry points build an instance whose constructor fills neighbour
 * offset tables and, for constrained growth, ball tables. The instance growers flood breadth-first
 * through a ring buffer and store points in blocks of at most maxbuf. Multi-seed versions skip
 * seeds already inside an earlier region and join the results with concatenate. Constrained growth
 * accepts only points whose ball fits the mask, fills those balls, then regrows over them. main
 * thresholds a volume from disk, grows from command line seeds and writes the grown voxels.
 */
package xjava.region;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Vector;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.utilities.xArgs;
import xjava.utilities.xTimer;

/**
 * An instance is tied to one volume width, height and depth and one neighbourhood size; its grow
 * methods read the neighbour and ball tables and keep everything else in locals, so one instance
 * can serve many seeds in turn.
 */
public class xnn8RegGrow3D {
    private static final int DEBUG = 0;
    /**
     * Upper limit on the length of one result block and of the ring buffer; a region larger than
     * this is split over several blocks, so a point is addressed by a block index plus an offset
     * inside that block.
     */
    private static int maxbuf = 0x1FFFFFFF;
	private int mx; // image width
	private int my; // image height
	private int mz; // image depth
	/**
	 * Must be 1, 6, 18 or 26 when the tables are built; createNeighbours rejects any other value
	 * with IllegalArgumentException, and the ball tables are sized by it.
	 */
	private int neighbours; // number of neigbours considered in growing
	/**
	 * Filled by createNeighbours in the order lz, ly, lx, each from -1 to 1, so index l of sx, sy,
	 * sz and sxyz always describes the same offset.
	 */
	private int []sx; // x offset of each neighbour
	private int []sy; // y offset of each neighbour
	private int []sz; // z offset of each neighbour
	/**
	 * Entry l is {sx + sy*mx, sz}; with mx = 100 the offset (1, -1, 0) becomes {-99, 0}. Adding it
	 * to a flat in-slice index can wrap into a neighbouring row, which is why the growers also
	 * test the separate coordinates.
	 */
	private int [][] sxyz; // xy and z offset in 1D index

	/**
	 * Indexed [sz+1][sy+1][sx+1], it maps an offset back to its position in sx/sy/sz, so
	 * sneigh[sz[l]+1][sy[l]+1][sx[l]+1] equals l; offsets outside the chosen neighbourhood stay 0.
	 */
	private int [][][] sneigh; // neighbours as a function of int[] uses i, j, k offsets
							// values range 0..26
	private Vector stack;
	
	//used for conreggro3D
	private int []cnstrx;
	/**
	 * cnstrx, this field and cnstrz hold the x, y and z offsets of every grid point inside the
	 * ball built by createBallMask, the centre included.
	 */
	private int []cnstry;
	private int []cnstrz;
	
	/**
	 * The same ball offsets as {dx + dy*mx, dz}, added to a point {x + y*mx, z} to reach a ball
	 * point; bounds are still tested with the separate offsets because a combined one can wrap
	 * across rows.
	 */
	private int [][] cnstrxyz;

	/**
	 * For each neighbour direction i, the ball offsets c for which c + (sx[i], sy[i], sz[i]) falls
	 * outside the ball, that is the points a ball gains when its centre moves one step along
	 * direction i; pcnstry, pcnstrz and pcnstrxyz hold the matching y, z and combined offsets.
	 */
	private int [][] pcnstrx;
	private int [][] pcnstry;
	private int [][] pcnstrz;
	
	/**
	 * Indexed [direction][k] with {dx + dy*mx, dz} entries as in cnstrxyz; checkBall and fillBall
	 * pick the row given by the third element of a point.
	 */
	private int [][][] pcnstrxyz;

	/**
	 * Command line driver: reads a volume, marks voxels whose value lies in [tLow, tUp] with 0x3F
	 * in a byte mask, grows regions from the seeds over that mask, marks grown voxels with 0x7F,
	 * and can show each stage and write only the grown voxels.
	 */
	public static void main (String args[]) {
		String inPath = null;
		String outPath = null;
		String prefix = "x";
		double tLow = 0;
		double tUp = 128;
		int [] seed = null;
		double diameter = 0;
		int neigh = 6;
		boolean makeColored = false;
		boolean isVerbous = false;
		boolean doShowImages = false;
		// With no arguments a lone "-u" is handed to xArgs.getArgs in place of the empty list.
		if (args.length == 0) {
			args = new String[] {"-u",};
		}
		Object [] opts = xArgs.getArgs(args, "xjava.file.xnn8RegGrow3D",
			"This is a program for performing 3D region growing on \n"+
			"an image volume.\n",
			new xArgs()
				.put("-i  <inputPath>", 's', "Input path for image volume.  (Default: "+inPath+")")
				.put("-o  <outputPath>", 's', "Output path for image volume.  (Default: "+outPath+")")
				.put("-p  <preamble>", 's', "Preamble for new image(s).  (Default: "+prefix+")")
				.put("-t  <tlow thigh>", 'd', "Threshold for region growing, lower and upper.  (Default: "+tLow+", "+tUp+")", 0)
				.put("-s  <sx sy sz ...>", 'i', "Starting xyz points for region growing.  (Default: "+seed+")", 0)
				.put("-w  <dd>", 'd', "Diameter for constrained region growing.  (Default: "+diameter+")")
				.put("-b  <neighbours>", 'i', "Number of neighbours for region growing (possible values: 6, 18, 26)."+
							"  (Default: "+neigh+")")
				.put("-c", 'b', "Make color labels (instead of gray level labels)?  (Default: '"+makeColored+"')")
				.put("-v", 'b', "Verbose?  (Default: "+isVerbous+")")
				.put("-d", 'b', "Display images?  (Default: "+doShowImages+")")
			);
		// The options are read back by position, in the order of the put calls above, so an option
		// added there must be read at the same position here or every later option shifts.
		int count = 0;
		if (opts[count++] != null) inPath = ((String)opts[count-1]).replace('\\','/');
		// Without an input path nothing can be read, so the program ends with status 0 before any
		// work.
		if (inPath == null) {
			System.exit(0);
		}
		if (opts[count++] != null) outPath = ((String)opts[count-1]).replace('\\','/');
		if (opts[count++] != null) {
			prefix = (String)opts[count-1];
			if (prefix.startsWith("-")) prefix = "";
		}
		if (opts[count++] != null) {
			double [] range = (double[])opts[count-1];
			// Two or more values set the lower and upper threshold; a single value replaces only
			// the upper one, so "-t 200" keeps tLow = 0 and sets tUp = 200.
			if (range.length > 1) {
				tLow = (double)range[0];
				tUp = (double)range[1];
			} else if (range.length > 0) {
				tUp = (double)range[0];
			}
		}
		if (opts[count++] != null) {
			seed = (int[])opts[count-1];
			// Short seed lists are padded with zeros: "-s 10" becomes (10, 0, 0) and "-s 10 20"
			// becomes (10, 20, 0); longer lists are split into triples below.
			if (seed.length == 1) {
				seed = new int[] {seed[0], 0, 0};
			} else if (seed.length == 2) {
				seed = new int[] {seed[0], seed[1], 0};
			}
		}
		if (opts[count++] != null) {
			diameter = (Double)opts[count-1];
		}
		if (opts[count++] != null) {
			neigh = (Integer)opts[count-1];
		}
		if (opts[count++] != null) {
			// Each flag toggles its default, and all defaults are false, so giving a flag turns it
			// on.
			makeColored = !makeColored;
		}
		if (opts[count++] != null) {
			isVerbous = !isVerbous;
		}
		if (opts[count++] != null) {
			doShowImages = !doShowImages;
		}
		
		long start = System.currentTimeMillis();
		if (isVerbous) {
			System.out.println("Start at "+Calendar.getInstance().getTime());
		}
		if (isVerbous) System.out.println("read image volume and convert to mask");
		// nreadVol returns the dimensions in ar[0..2] and the slices as float[z][x + y*mx] in
		// ar[3]; the positions read for the remaining entries depend on ar.length.
		Object [] ar = xImageVolIO.nreadVol(inPath, 'f', false);
		int mx = (Integer)ar[0];
		int my = (Integer)ar[1];
		int mz =(Integer)ar[2];
		float [][] image = (float [][])ar[3];// read object image
		int imx = 1;
		int imy = 1;
		if (ar.length > 9) {
			imx = ((Integer)ar[10]).intValue();// start for ROI x-direction
			imy = ((Integer)ar[11]).intValue();// start for ROI y-direction
		} else {
			imx = ((Integer)ar[7]).intValue();// start for ROI x-direction
			imy = ((Integer)ar[8]).intValue();// start for ROI y-direction
		}
		double [] dxyz = null;
		// The spacing is read only when the reader returns at least ten entries; otherwise dxyz
		// stays null and is passed on as null to writeVol.
		if (ar.length >= 10) {
			dxyz = new double[3];
			dxyz[0] = (Double)ar[4];
			dxyz[1] = (Double)ar[5];
			dxyz[2] = (Double)ar[6];
		}
		if (isVerbous) {
			System.out.println("image volume mx: "+mx+", my: "+my+", mz: "+mz);
			if (dxyz != null) {
				System.out.println("dxyz: "+dxyz[0]+", "+dxyz[1]+", "+dxyz[2]);
			}
		}
		if (doShowImages) {
			xDisplay.DispVol(mx, my, 1024, 1024, 2, image, "original volume", true, 2);
		}
		if (isVerbous) System.out.println("threshold mask "+tLow+" - "+tUp);
		// The mask has the same [slice][x + y*mx] shape as the image, and both bounds are
		// inclusive, so a voxel equal to tLow or tUp is kept.
		byte [][] bmask = new byte[image.length][image[0].length];
		for (int i = 0; i < image.length; i++) {
			for (int j = 0; j < image[i].length; j++) {
				if (tLow <= image[i][j] && image[i][j] <= tUp) {
					bmask[i][j] = 0x3F; // in reggrow regions added with 0x7F
				} else {
					bmask[i][j] = 0;
				}
			}
		}
		// The float volume is not needed once the byte mask exists, so its reference is dropped
		// before the memory-heavy growing step.
		image = null;
		if (doShowImages) {
			xDisplay.DispVol(mx, my, 1024, 1024, 2, bmask, "thresholded mask", true, 2);
		}

		if (isVerbous) System.out.println("adjust starting points");
		// Each seed triple (x, y, z) becomes seps[i] = x + y*mx for the 2D grower and spt[i] = {x
		// + y*mx, z} for the 3D one; with mx = 100 the seed (5, 2, 7) gives seps 205 and spt {205,
		// 7}. Trailing values that do not complete a triple are ignored.
		int []seps = new int[0];
		int [][] spt = new int[0][];
		if (seed != null) {
			seps = new int[seed.length/3];
			spt = new int[seed.length/3][2];
			for (int i = 0; i < spt.length; i++) {
				seps[i] = seed[3*i + 0] + seed[3*i + 1]*mx;
				spt[i][0] = seps[i];
				spt[i][1] = seed[3*i + 2];
			}
		}
		if (isVerbous) System.out.println("region growing");
		// A single slice is grown in 2D, where the 3D neighbourhood sizes are mapped to 4 or 8 and
		// the z of each seed is not used; a volume maps 2D sizes to 6 or 26 the other way.
		if (mz <= 1) {
			// 2D case
			if (neigh == 6)  neigh = 4;
			else if (neigh == 18 || neigh == 26) neigh = 8;
			int []ind = xnRegGrow2D.conreggro2D(mx, my, seps, neigh, diameter, bmask[0]);
			if (isVerbous) System.out.println("number of grown voxels: "+ind.length);
			for (int i = 0; i < ind.length; i++) {
				bmask[0][ind[i]] = 0x7F;
			}
		} else {
			// 3D case
			if (neigh == 4)  neigh = 6;
			else if (neigh == 8) neigh = 26;
			// grow regions from the seeds
			int [][][] ind = conreggro3D(mx, my, mz, spt, neigh, diameter, bmask);
			// Grown points arrive in blocks, so the total is summed as a long over all blocks
			// rather than taken from one array length.
			long nv = 0;
			for (int i = 0; i < ind.length; i++) {
				nv += ind[i].length;
			}
			if (isVerbous) {
				System.out.println("number of grown voxels: "+nv);
			}
			// Each point is {x + y*mx, z}, so element 1 picks the slice and element 0 the voxel in
			// it; 0x7F overwrites the threshold mark 0x3F, keeping grown and merely thresholded
			// voxels apart.
			for (int i = 0; i < ind.length; i++) {
				for (int j = 0; j < ind[i].length; j++) {
					bmask[ind[i][j][1]][ind[i][j][0]] = 0x7F;
				}
			}
		}
		if (doShowImages) {
			xDisplay.DispVol(mx, my, 1024, 1024, 2, bmask, "grown mask", true, 2);
		}
		
		// Thresholded voxels that no seed reached are cleared first, so the written volume holds
		// 0x7F for grown voxels and 0 everywhere else.
		if (outPath != null) {
			// write volume to tiff images
			if (isVerbous) System.out.println("write volume to tiff images");
			// keep only the grown voxels
			for (int i = 0; i < mz; i++) {
				for (int j = 0; j < mx*my; j++) {
					if (bmask[i][j] != 0x7F)
						bmask[i][j] = 0;
				}
			}
			xImageVolIO.writeVol(outPath, prefix, false, bmask, new int[] {mx, my, mz}, dxyz);
		}
		if (isVerbous) {
			System.out.println("total processing time: "+xTimer.calcDHMS(System.currentTimeMillis() - start));
		}
	}

	/**
	 * Only the neighbour tables are built, which suffices for reggro3D; the conreggro3D instance
	 * methods also read the ball tables that createBallMask fills.
	 */
	public xnn8RegGrow3D (int mx, int my, int mz, int neighbours) {
		this.mx = mx; // image width
		this.my = my; // image height
		this.mz = mz; // image depth
		this.neighbours = neighbours; // pixels considered in region growing
		createNeighbours(this.neighbours);
		
	}

	/**
	 * createNeighbours must run before createBallMask, because the ball tables are split per
	 * direction using neighbours and sx, sy, sz.
	 */
	public xnn8RegGrow3D (int mx, int my, int mz, int neighbours, double diameter) {
		this.mx = mx; // image width
		this.my = my; // image height
		this.mz = mz; // image depth
		this.neighbours = neighbours; // pixels considered in region growing
		createNeighbours(this.neighbours);
		this.createBallMask(diameter);
	}

	/**
	 * The ball is built from the spacings dx, dy, dz, so a diameter given in physical units covers
	 * a different number of voxels along each axis.
	 */
	public xnn8RegGrow3D (int mx, int my, int mz, double dx, double dy, double dz, int neighbours, double diameter) {
		this.mx = mx; // image width
		this.my = my; // image height
		this.mz = mz; // image depth
		this.neighbours = neighbours; // pixels considered in region growing
		createNeighbours(this.neighbours);
		this.createBallMask(dx, dy, dz, diameter);
	}

	/**
	 * Joins two block lists into one whose blocks are all maxbuf long except the last; every block
	 * of an input but its last is taken as full, as the growers produce. Full blocks of ia are
	 * shared rather than copied, the point arrays are shared in every case, and an input without
	 * points makes the other input come back unchanged.
	 */
	public static int[][][] concatenate(int [][][] ia, int [][][] ib) {
		
		long lena = 0;
		for (int i = 0; i < ia.length; i++) {
			lena += ia[i].length;
		}
		long lenb = 0;
		for (int i = 0; i < ib.length; i++) {
			lenb += ib[i].length;
		}
		// If one input holds no points, the other is returned as it is, without copying.
		if (lena == 0) return ib;
		if (lenb == 0) return ia;
		// Blocks needed: len = 5 gives nbuf = 1 and rest 5; len = maxbuf + 3 gives nbuf = 2 and
		// rest 3; an exact multiple of maxbuf leaves rest 0 and every block full.
		long len = lena + lenb;
		// length estimate for destination array
		long mt = (long)maxbuf;
		int nbuf = (int)(len/mt);
		int rest = (int)(len%mt);
		if (rest > 0) nbuf = nbuf + 1;

		int [][][] result = new int[nbuf][][];
		
		int pc = 0; // current block of result
		int pa = 0; // index within the current block of result
		int [][][] a = null;
		// A last block of ia whose length is a multiple of maxbuf is full, so all of ia's blocks
		// are reused as they stand and ib starts at index 0 of the next block.
		if (ia[ia.length-1].length%maxbuf == 0) {
			a = ia;
			for (int i = 0; i < a.length; i++) {
				result[i] = a[i];
			}
			if (rest == 0) {
				for (int i = a.length; i < nbuf; i++) {
					result[i] = new int[maxbuf][];
				}
			} else {
				for (int i = a.length; i < nbuf-1; i++) {
					result[i] = new int[maxbuf][];
				}
				result[nbuf-1] = new int[rest][];
			}
			pc = a.length;
			pa = 0;
			a = ib;
		} else {
			// Otherwise ia's last block is partial: the blocks before it are reused, its points
			// are copied to the start of a fresh block and ib continues at offset pa. Example: ia
			// with 3 points and ib with 2 give one block of 5, ia at 0..2 and ib at 3..4.
			a = ia;
			for (int i = 0; i < a.length-1; i++) {
				result[i] = a[i];
			}
			if (rest == 0) {
				for (int i = a.length-1; i < nbuf; i++) {
					result[i] = new int[maxbuf][];
				}
			} else {
				for (int i = a.length-1; i < nbuf-1; i++) {
					result[i] = new int[maxbuf][];
				}
				result[nbuf-1] = new int[rest][];
			}
			pc = a.length-1;
			pa = a[a.length-1].length%maxbuf;
			for (int i = 0; i < a[a.length-1].length; i++) {
				result[pc][i] = a[pc][i];
			}
			a = ib;
		}
		// Appends ib point by point, moving to the next block whenever pa reaches maxbuf.
		for (int i = 0; i < a.length; i++) {
			for (int j = 0; j < a[i].length; j++) {
				result[pc][pa] = a[i][j];
				pa++;
				if (pa >= maxbuf) {
					pa = 0;
					pc++;
				}
			}
		}
		return result;
	}
	
	/**
	 * Grows one region per seed {x + y*width, z} and returns all regions joined. A seed outside
	 * the mask, or inside a region grown from an earlier seed, is skipped, so duplicate seeds or
	 * several seeds in one connected piece yield that piece once and no two regions share a point.
	 */
	public static int[][][] reggro3D(int width, int height, int depth, 
			int [][] seed, int neighbours, boolean [][] mask) {

		// Starts without blocks, so the first concatenate returns the first region as it is.
		int [][][] result = new int[0][][];

		// Marks every point of every region returned so far; each single-seed grow still allocates
		// its own visited buffer.
		boolean [][] visited = new boolean[depth][width*height];
		xnn8RegGrow3D regGrow = new xnn8RegGrow3D (width, height, depth, neighbours);
		
		int [] adseed = null;
		for (int i = 0; i < seed.length; i++) {
			adseed = seed[i];
			if (!visited[adseed[1]][adseed[0]] && mask[adseed[1]][adseed[0]]) {
				int [][][] r = regGrow.reggro3D(adseed, mask);
				for (int j = 0; j < r.length; j++) {
					for (int k = 0; k < r[j].length; k++) {
						visited[r[j][k][1]][r[j][k][0]] = true;
					}
				}
				result = concatenate(result, r);
			}
		}
		return result;		
	}
	
	/**
	 * Same scheme as the boolean version, with any nonzero byte counting as inside the mask.
	 */
	public static int[][][] reggro3D(int width, int height, int depth, 
			int [][] seed, int neighbours, byte [][] mask) {

		int [][][] result = new int[0][][];

		boolean [][] visited = new boolean[depth][width*height];
		xnn8RegGrow3D regGrow = new xnn8RegGrow3D (width, height, depth, neighbours);
		
		int [] adseed = null;
		for (int i = 0; i < seed.length; i++) {
			adseed = seed[i];
			if (!visited[adseed[1]][adseed[0]] && mask[adseed[1]][adseed[0]] != 0) {
				int [][][] r = regGrow.reggro3D(adseed, mask);
				for (int j = 0; j < r.length; j++) {
					for (int k = 0; k < r[j].length; k++) {
						visited[r[j][k][1]][r[j][k][0]] = true;
					}
				}
				result = concatenate(result, r);
			}
		}
		return result;		
	}
	
	/**
	 * Same scheme on an int image, a point being inside when low <= value <= high, both bounds
	 * inclusive.
	 */
	public static int[][][] reggro3D(int width, int height, int depth, 
			int [][] seed, int neighbours, int low, int high, int [][] mask) {

		int [][][] result = new int[0][][];

		boolean [][] visited = new boolean[depth][width*height];
		xnn8RegGrow3D regGrow = new xnn8RegGrow3D (width, height, depth, neighbours);
		int [] adseed = null;
		for (int i = 0; i < seed.length; i++) {
			adseed = seed[i];
			if (!visited[adseed[1]][adseed[0]] && low <= mask[adseed[1]][adseed[0]] && mask[adseed[1]][adseed[0]] <= high) {
				int [][][] r = regGrow.reggro3D(adseed, low, high, mask);
				for (int j = 0; j < r.length; j++) {
					for (int k = 0; k < r[j].length; k++) {
						visited[r[j][k][1]][r[j][k][0]] = true;
					}
				}
				result = concatenate(result, r);
			}
		}
		return result;		
	}

	/**
	 * Same scheme on a float image, the values compared against double bounds, both inclusive.
	 */
	public static int[][][] reggro3D(int width, int height, int depth, 
			int [][] seed, int neighbours, double low, double high, float [][] image) {

		int [][][] result = new int[0][][];

		boolean [][] visited = new boolean[depth][width*height];
		xnn8RegGrow3D regGrow = new xnn8RegGrow3D (width, height, depth, neighbours);

		int [] adseed = null;
		for (int i = 0; i < seed.length; i++) {
			adseed = seed[i];
			if (!visited[adseed[1]][adseed[0]] && low <= image[adseed[1]][adseed[0]] && image[adseed[1]][adseed[0]] <= high) {
				int [][][] r = regGrow.reggro3D(adseed, low, high, image);
				for (int j = 0; j < r.length; j++) {
					for (int k = 0; k < r[j].length; k++) {
						visited[r[j][k][1]][r[j][k][0]] = true;
					}
				}
				result = concatenate(result, r);
			}
		}
		return result;
	}

	/**
	 * Same scheme on a double image with inclusive bounds.
	 */
	public static int[][][] reggro3D(int width, int height, int depth, 
			int [][] seed, int neighbours, double low, double high, double [][] image) {

		int [][][] result = new int[0][][];

		boolean [][] visited = new boolean[depth][width*height];
		xnn8RegGrow3D regGrow = new xnn8RegGrow3D (width, height, depth, neighbours);

		int [] adseed = null;
		for (int i = 0; i < seed.length; i++) {
			adseed = seed[i];
			if (!visited[adseed[1]][adseed[0]] && low <= image[adseed[1]][adseed[0]] && image[adseed[1]][adseed[0]] <= high) {
				int [][][] r = regGrow.reggro3D(adseed, low, high, image);
				for (int j = 0; j < r.length; j++) {
					for (int k = 0; k < r[j].length; k++) {
						visited[r[j][k][1]][r[j][k][0]] = true;
					}
				}
				result = concatenate(result, r);
			}
		}
		return result;
	}

	/**
	 * Grows a single region from one seed; only boolean[][] and byte[][] masks are accepted, and
	 * any other type throws IllegalArgumentException before an instance is built.
	 */
	public static int[][][] reggro3D(int width, int height, int depth, 
			int [] seed, int neighbours, Object mask) {

		if (!(mask instanceof boolean[][]) && !(mask instanceof byte[][])) {
			throw new IllegalArgumentException("image type not supported");
		}

		xnn8RegGrow3D regGrow = new xnn8RegGrow3D (width, height, depth, neighbours);

		if (mask instanceof boolean[][]) {
			return regGrow.reggro3D(seed, (boolean[][]) mask);
		} else if (mask instanceof byte[][]) {
			return regGrow.reggro3D(seed, (byte[][]) mask);
		}
		return null;
	}
	
	/**
	 * Single-seed grow on an int image, points inside when low <= value <= high.
	 */
	public static int[][][] reggro3D(int width, int height, int depth, 
			int [] seed, int neighbours, int low, int high, int [][] mask) {

		xnn8RegGrow3D regGrow = new xnn8RegGrow3D (width, height, depth, neighbours);

		return regGrow.reggro3D(seed, low, high, mask);
	}


	/**
	 * Single-seed grow on a float[][] or double[][] image; any other type throws
	 * IllegalArgumentException.
	 */
	public static int[][][] reggro3D(int width, int height, int depth, 
			int [] seed, int neighbours, double low, double high, Object image) {

		if (!(image instanceof float[][]) && !(image instanceof double[][])) {
			throw new IllegalArgumentException("image type not supported");
		}

		xnn8RegGrow3D regGrow = new xnn8RegGrow3D (width, height, depth, neighbours);

		if (image instanceof float[][]) {
			return regGrow.reggro3D(seed, low, high, (float [][]) image);
		} else if (image instanceof double[][]) {
			return regGrow.reggro3D(seed, low, high, (double [][]) image);
		}
		return null;
	}


	
	/**
	 * Multi-seed constrained growth: a diameter <= 0 falls back to plain growth, otherwise one
	 * instance with a ball of that diameter is built and reused for every seed. Seeds are skipped
	 * by the same visited rule as in reggro3D, now applied to the regions returned after ball
	 * filling.
	 */
	public static int[][][] conreggro3D(int width, int height, int depth, 
			int [][] seed, int neighbours, double diameter, boolean [][] mask) {

		int [][][] result = new int[0][][];

		// Collects the points of returned regions; these stay inside the mask, because a ball is
		// filled only after all of its in-volume points were found in the mask.
		boolean [][] visited = new boolean[depth][width*height];

		if (diameter <= 0) {
			xnn8RegGrow3D regGrow = new xnn8RegGrow3D (width, height, depth, neighbours);

			int [] adseed = null;
			for (int i = 0; i < seed.length; i++) {
				adseed = seed[i];
				if (!visited[adseed[1]][adseed[0]] && mask[adseed[1]][adseed[0]]) {
					int [][][] r = regGrow.reggro3D(adseed, mask);
					for (int j = 0; j < r.length; j++) {
						for (int k = 0; k < r[j].length; k++) {
							visited[r[j][k][1]][r[j][k][0]] = true;
						}
					}
					result = concatenate(result, r);
				}
			}
		} else {
			xnn8RegGrow3D regGrow = new xnn8RegGrow3D (width, height, depth, neighbours, diameter);

			int [] adseed = null;
			for (int i = 0; i < seed.length; i++) {
				adseed = seed[i];
				if (!visited[adseed[1]][adseed[0]] && mask[adseed[1]][adseed[0]]) {
					int [][][] r = regGrow.conreggro3D(adseed, mask);
					for (int j = 0; j < r.length; j++) {
						for (int k = 0; k < r[j].length; k++) {
							visited[r[j][k][1]][r[j][k][0]] = true;
						}
					}
					result = concatenate(result, r);
				}
			}
		}
		return result;		
	}

	/**
	 * Byte-mask version of the multi-seed constrained growth, nonzero bytes counting as inside.
	 */
	public static int[][][] conreggro3D(int width, int height, int depth, 
			int [][] seed, int neighbours, double diameter, byte [][] mask) {

		int [][][] result = new int[0][][];

		boolean [][] visited = new boolean[depth][width*height];

		if (diameter <= 0) {		
			xnn8RegGrow3D regGrow = new xnn8RegGrow3D (width, height, depth, neighbours);

			int [] adseed = null;
			for (int i = 0; i < seed.length; i++) {
				adseed = seed[i];
				if (!visited[adseed[1]][adseed[0]] && mask[adseed[1]][adseed[0]] != 0) {
					int [][][] r = regGrow.reggro3D(adseed, mask);
					for (int j = 0; j < r.length; j++) {
						for (int k = 0; k < r[j].length; k++) {
							visited[r[j][k][1]][r[j][k][0]] = true;
						}
					}
					result = concatenate(result, r);
				}
			}
		} else {		
			xnn8RegGrow3D regGrow = new xnn8RegGrow3D (width, height, depth, neighbours, diameter);

			int [] adseed = null;
			for (int i = 0; i < seed.length; i++) {
				adseed = seed[i];
				if (!visited[adseed[1]][adseed[0]] && mask[adseed[1]][adseed[0]] != 0) {
					int [][][] r = regGrow.conreggro3D(adseed, mask);
					for (int j = 0; j < r.length; j++) {
						for (int k = 0; k < r[j].length; k++) {
							visited[r[j][k][1]][r[j][k][0]] = true;
						}
					}
					result = concatenate(result, r);
				}
			}
		}
		return result;		
	}


	/**
	 * Int-image version of the multi-seed constrained growth, points inside when low <= value <=
	 * high.
	 */
	public static int[][][] conreggro3D(int width, int height, int depth, 
			int [][] seed, int neighbours, double diameter, int low, int high, int [][] mask) {

		int [][][] result = new int[0][][];

		boolean [][] visited = new boolean[depth][width*height];

		if (diameter <= 0) {
			xnn8RegGrow3D regGrow = new xnn8RegGrow3D (width, height, depth, neighbours);
			int [] adseed = null;
			for (int i = 0; i < seed.length; i++) {
				adseed = seed[i];
				if (!visited[adseed[1]][adseed[0]] && low <= mask[adseed[1]][adseed[0]] && mask[adseed[1]][adseed[0]] <= high) {
					int [][][] r = regGrow.reggro3D(adseed, low, high, mask);
					for (int j = 0; j < r.length; j++) {
						for (int k = 0; k < r[j].length; k++) {
							visited[r[j][k][1]][r[j][k][0]] = true;
						}
					}
					result = concatenate(result, r);
				}
			}
		} else {
			xnn8RegGrow3D regGrow = new xnn8RegGrow3D (width, height, depth, neighbours, diameter);
			int [] adseed = null;
			for (int i = 0; i < seed.length; i++) {
				adseed = seed[i];
				if (!visited[adseed[1]][adseed[0]] && low <= mask[adseed[1]][adseed[0]] && mask[adseed[1]][adseed[0]] <= high) {
					int [][][] r = regGrow.conreggro3D(adseed, low, high, mask);
					for (int j = 0; j < r.length; j++) {
						for (int k = 0; k < r[j].length; k++) {
							visited[r[j][k][1]][r[j][k][0]] = true;
						}
					}
					result = concatenate(result, r);
				}
			}
		}
		return result;		
	}

	/**
	 * Float-image version of the multi-seed constrained growth with inclusive double bounds.
	 */
	public static int[][][] conreggro3D(int width, int height, int depth, 
			int [][] seed, int neighbours, double diameter, double low, double high, float [][] image) {

		int [][][] result = new int[0][][];
		boolean [][] visited = new boolean[depth][width*height];

		if (diameter <= 0) {
			xnn8RegGrow3D regGrow = new xnn8RegGrow3D (width, height, depth, neighbours);
			int [] adseed = null;
			for (int i = 0; i < seed.length; i++) {
				adseed = seed[i];
				if (!visited[adseed[1]][adseed[0]] && low <= image[adseed[1]][adseed[0]] && image[adseed[1]][adseed[0]] <= high) {
					int [][][] r = regGrow.reggro3D(adseed, low, high, image);
					for (int j = 0; j < r.length; j++) {
						for (int k = 0; k < r[j].length; k++) {
							visited[r[j][k][1]][r[j][k][0]] = true;
						}
					}
					result = concatenate(result, r);
				}
			}
		} else {
			xnn8RegGrow3D regGrow = new xnn8RegGrow3D (width, height, depth, neighbours, diameter);
			int [] adseed = null;
			for (int i = 0; i < seed.length; i++) {
				adseed = seed[i];
				if (!visited[adseed[1]][adseed[0]] && low <= image[adseed[1]][adseed[0]] && image[adseed[1]][adseed[0]] <= high) {
					int [][][] r = regGrow.conreggro3D(adseed, low, high, image);
					for (int j = 0; j < r.length; j++) {
						for (int k = 0; k < r[j].length; k++) {
							visited[r[j][k][1]][r[j][k][0]] = true;
						}
					}
					result = concatenate(result, r);
				}
			}
		}
		return result;
	}

	/**
	 * Double-image version of the multi-seed constrained growth with inclusive bounds.
	 */
	public static int[][][] conreggro3D(int width, int height, int depth, 
			int [][] seed, int neighbours, double diameter, double low, double high, double [][] image) {

		int [][][] result = new int[0][][];

		boolean [][] visited = new boolean[depth][width*height];

		if (diameter <= 0) {
			xnn8RegGrow3D regGrow = new xnn8RegGrow3D (width, height, depth, neighbours);

			int [] adseed = null;
			for (int i = 0; i < seed.length; i++) {
				adseed = seed[i];
				if (!visited[adseed[1]][adseed[0]] && low <= image[adseed[1]][adseed[0]] && image[adseed[1]][adseed[0]] <= high) {
					int [][][] r = regGrow.reggro3D(adseed, low, high, image);
					for (int j = 0; j < r.length; j++) {
						for (int k = 0; k < r[j].length; k++) {
							visited[r[j][k][1]][r[j][k][0]] = true;
						}
					}
					result = concatenate(result, r);
				}
			}
		} else {
			xnn8RegGrow3D regGrow = new xnn8RegGrow3D (width, height, depth, neighbours, diameter);

			int [] adseed = null;
			for (int i = 0; i < seed.length; i++) {
				adseed = seed[i];
				if (!visited[adseed[1]][adseed[0]] && low <= image[adseed[1]][adseed[0]] && image[adseed[1]][adseed[0]] <= high) {
					int [][][] r = regGrow.conreggro3D(adseed, low, high, image);
					for (int j = 0; j < r.length; j++) {
						for (int k = 0; k < r[j].length; k++) {
							visited[r[j][k][1]][r[j][k][0]] = true;
						}
					}
					result = concatenate(result, r);
				}
			}
		}
		return result;
	}


	/**
	 * Single-seed constrained growth dispatching on mask type; a diameter <= 0 gives plain growth
	 * and an unsupported type throws IllegalArgumentException.
	 */
	public static int[][][] conreggro3D(int width, int height, int depth, 
			int [] seed, int neighbours, double diameter, Object mask) {

		if (!(mask instanceof boolean[][]) && !(mask instanceof byte[][])) {
			throw new IllegalArgumentException("image type not supported");
		}

		if (diameter <= 0) {
			xnn8RegGrow3D regGrow = new xnn8RegGrow3D (width, height, depth, neighbours);
			if (mask instanceof boolean[][]) {
				return regGrow.reggro3D(seed, (boolean[][]) mask);
			} else if (mask instanceof byte[][]) {
				return regGrow.reggro3D(seed, (byte[][]) mask);
			}
		} else {
			xnn8RegGrow3D regGrow = new xnn8RegGrow3D (width, height, depth, neighbours, diameter);
			if (mask instanceof boolean[][]) {
				return regGrow.conreggro3D(seed, (boolean[][]) mask);
			} else if (mask instanceof byte[][]) {
				return regGrow.conreggro3D(seed, (byte[][]) mask);
			}
		}
		return null;
	}

	/**
	 * As above, but the ball is shaped by the spacings dx, dy, dz; the spacings are not used when
	 * the diameter is <= 0.
	 */
	public static int[][][] conreggro3D(int width, int height, int depth, double dx, double dy, double dz, 
			int [] seed, int neighbours, double diameter, Object mask) {

		if (!(mask instanceof boolean[][]) && !(mask instanceof byte[][])) {
			throw new IllegalArgumentException("image type not supported");
		}

		if (diameter <= 0) {
			xnn8RegGrow3D regGrow = new xnn8RegGrow3D (width, height, depth, neighbours);
			if (mask instanceof boolean[][]) {
				return regGrow.reggro3D(seed, (boolean[][]) mask);
			} else if (mask instanceof byte[][]) {
				return regGrow.reggro3D(seed, (byte[][]) mask);
			}
		} else {
			xnn8RegGrow3D regGrow = new xnn8RegGrow3D (width, height, depth, dx, dy, dz, neighbours, diameter);
			if (mask instanceof boolean[][]) {
				return regGrow.conreggro3D(seed, (boolean[][]) mask);
			} else if (mask instanceof byte[][]) {
				return regGrow.conreggro3D(seed, (byte[][]) mask);
			}
		}
		return null;
	}

	/**
	 * Int-image single-seed version; a diameter <= 0 again means plain growth within [low, high].
	 */
	public static int[][][] conreggro3D(int width, int height, int depth, 
			int [] seed, int neighbours, double diameter, int low, int high, int [][] mask) {

		if (diameter <= 0) {
			xnn8RegGrow3D regGrow = new xnn8RegGrow3D (width, height, depth, neighbours);
			return regGrow.reggro3D(seed, low, high, mask);
		} else {
			xnn8RegGrow3D regGrow = new xnn8RegGrow3D (width, height, depth, neighbours, diameter);

			return regGrow.conreggro3D(seed, low, high, mask);
		}
	}

	/**
	 * Float or double image single-seed version; other types throw IllegalArgumentException before
	 * any instance is built.
	 */
	public static int[][][] conreggro3D(int width, int height, int depth, 
			int [] seed, int neighbours, double diameter, double low, double high, Object image) {

		if (!(image instanceof float[][]) && !(image instanceof double[][])) {
			throw new IllegalArgumentException("image type not supported");
		}

		if (diameter <= 0) {
			xnn8RegGrow3D regGrow = new xnn8RegGrow3D (width, height, depth, neighbours);
			if (image instanceof float[][]) {
				return regGrow.reggro3D(seed, low, high, (float [][]) image);
			} else if (image instanceof double[][]) {
				return regGrow.reggro3D(seed, low, high, (double [][]) image);
			}
		} else {
			xnn8RegGrow3D regGrow = new xnn8RegGrow3D (width, height, depth, neighbours, diameter);

			if (image instanceof float[][]) {
				return regGrow.conreggro3D(seed, low, high, (float [][]) image);
			} else if (image instanceof double[][]) {
				return regGrow.conreggro3D(seed, low, high, (double [][]) image);
			}
		}
		return null;
	}


	/**
	 * Sets each listed point {x + y*mx, z} back to false in mask; a region returned as blocks has
	 * to be passed one block at a time.
	 */
	public static void regenerateBwBuf(boolean [][] mask, int[][] ind) {
		for (int i = 0; i < ind.length; i++) {
			mask[ind[i][1]][ind[i][0]] = false;
		}
	}

	/**
	* Grows a region from a seed point.
	* @param seed starting point {x + y*mx, z}
	* @return blocks of grown points, each element {x + y*mx, z}
	*/
	public int[][][] reggro3D(int [] seed, boolean [][] mask) {
		// Passes no visited buffer, so a fresh one is allocated and every mask point connected to
		// the seed under the chosen neighbourhood is returned.
		return reggro3D(seed, mask, null);
	}


	/**
	 * Makes room in a block list: pointer[0] is the next free index in block pointer[1]. A block
	 * shorter than maxbuf is reallocated larger and pointer stays as it is; a full block opens a
	 * new one of maxbuf entries and pointer moves to its index 0. Callers must keep the returned
	 * array, since the outer array is replaced in the second case.
	 */
	public int[][][] increaseMemVB(int [][][] buf, int [] pointer) {
		// vector buffer
		// increase buffer size
		// look in pointer[1]'th element of the buf, and deal with that
		int length = buf[pointer[1]].length;
		if (length < maxbuf) {
			// Starting from a one-entry block the sizes run 1, 2, 4, ... while below maxbuf/4,
			// then grow by half (ceil(1.5*length)) while below maxbuf/1.5, then jump to maxbuf.
			int size = 0;
			if (length < maxbuf/4) {
				size = 2*length; // doubling for fast growth intially
			} else if (length  < maxbuf/1.5) {
				size = (int)Math.ceil(1.5*length);
			} else {
				size = maxbuf;
			}
			int [][] big = new int[size][];
			System.arraycopy(buf[pointer[1]], 0, big, 0, buf[pointer[1]].length);
			buf[pointer[1]] = big;
		} else {
			pointer[1]++;
			pointer[0] = 0;
			// Every block of the new outer array is allocated at maxbuf and the old ones are
			// copied over it, so only the new last block keeps its fresh allocation.
			int [][][] bigger = new int[pointer[1]+1][maxbuf][];
			System.arraycopy(buf, 0, bigger, 0, buf.length);
			buf = bigger;
		}
		return buf;
	}
	
	/**
	 * Enlarges the full ring buffer and unrolls it: entries from current to the end, the oldest,
	 * go first, then those before current, so the queue then runs from 0 to sze-1 and the next
	 * entry goes at sze. Example: capacity 8, current 3, sze 8 moves stack[3..7] to 0..4 and
	 * stack[0..2] to 5..7, giving capacity 16 and current 8. This unrolling assumes sze equals
	 * capacity, as when the growers call it.
	 */
	public int[][] increaseMemST(int [][] stack, int [] pointers) {
		// stack type
		// pointers[0] = capacity
		// pointers[1] = current = index where the next element in stack is added
		// pointers[2] = sze = number of elements in the stack
		// increase stack size
		int capacity = pointers[0];
		int current = pointers[1];
		int sze = pointers[2];
		int size = 0;
		if (capacity  < maxbuf/2) {
			size = 2*capacity; // doubling for fast growth intially
		} else {
			size = maxbuf;
		}
		int [][] big = new int[size][];
		System.arraycopy(stack, current, big, 0, sze - current);
		System.arraycopy(stack, 0, big, sze - current, current);
		stack = big;
		current = sze;
		pointers[0] = size;
		pointers[1] = current;
		pointers[2] = sze;
		return stack;
	}
	
	/**
	* Grows a region from a seed point.
	* @param seed starting point {x + y*mx, z}
	* @param ibw buffer of visited points, or null for a new one
	* @return blocks of grown points, each element {x + y*mx, z}
	*/
	public int[][][] reggro3D(int [] seed, 
			boolean [][] mask, boolean [][] ibw) {

		// note: stack is a circular buffer wrapping around index 0 of int [][]
		if (sxyz == null) createNeighbours(neighbours);
		// A supplied ibw is used and changed in place: points already true in it count as visited
		// and are neither returned nor crossed, so regions grown with one shared buffer never
		// overlap.
		boolean [][] bwbuf=null;
		if (ibw==null) {
			bwbuf = new boolean [this.mz][this.mx*this.my];
		} else {
			bwbuf = ibw;
		}

		// create stack
		int szeStack = mx*mz;
		// The queue starts with mx*mz slots and is enlarged by increaseMemST when full; entries
		// are written at currentStack and the live ones are the xysize slots just before it,
		// wrapping at szeStack.
		int[][] stack = new int [szeStack][];
		int currentStack = 0;
		int xysize = 0;
		// Results go into blocks: pv3 is the current block and pointerv3 the next free slot in it;
		// the first block has room for one point and grows through increaseMemVB.
		int [][][] bufv3 = new int[1][1][];
		int pointerv3 = 0;
		int pv3 = 0;
		// A seed outside the mask yields a result of one empty block, not an empty array.
		if (!mask[seed[1]][seed[0]]) {
			xysize = 0;
		} else {
			xysize = 1;
			bufv3[pv3][pointerv3++] = seed;
			bwbuf[seed[1]][seed[0]] = true;
			stack[currentStack++] = seed;

			currentStack = currentStack%szeStack;
			// Every queued point is in the mask, is marked in bwbuf and has already been stored in
			// the result; marking on push rather than on pop keeps any point from being queued
			// twice.
			while (xysize > 0) {
				int popbuf = xysize;
				xysize = xysize-1;
				// Takes the entry xysize slots behind the write position, which is the oldest, so
				// the region is explored breadth-first. Example: after A, B, C are queued with
				// currentStack = 3 and xysize = 3, popbuf 3 selects slot 0, which is A.
				int [] el = stack[(currentStack-popbuf+ szeStack)%szeStack];
				// Recovers x and y from the flat index: with mx = 100, index 205 gives x = 5 and y
				// = 2.
				int i = el[0]%mx;
				int j = el[0]/mx;
				int k = el[1];
				for (int l = 0; l < sxyz.length; l++) {
					int nghi = i + sx[l];
					int nghj = j + sy[l];
					int nghk = k + sz[l];
					// The combined offset cannot show that the volume was left: at x = mx-1 the
					// offset +1 lands on x = 0 of the next row, so nghi, nghj and nghk are
					// range-checked before the mask is read.
					int neighbour = el[0] + sxyz[l][0];
					int neighbourz = el[1] + sxyz[l][1];
					// make sure inside boundary
					if (0 <= nghi && nghi < mx && 0 <= nghj && 
							nghj < my && 0 <= nghk && nghk < mz &&
							mask[neighbourz][neighbour] && 
							!bwbuf[neighbourz][neighbour]) {
						// prevent retracing steps
						bwbuf[neighbourz][neighbour] = true;
						int [] ne = {neighbour, neighbourz};
						stack[currentStack++] = ne;
						currentStack = currentStack%szeStack;
						xysize++;
						// A full ring buffer is enlarged and unrolled; the three counters travel
						// in tmp because increaseMemST returns only the array.
						if (xysize >= szeStack) {
							int [] tmp = new int[3];
							tmp[0] = szeStack;
							tmp[1] = currentStack;
							tmp[2] = xysize;
							stack = increaseMemST(stack, tmp);
							szeStack = tmp[0];
							currentStack = tmp[1];
							xysize = tmp[2];
						}
						// The current block is full, so increaseMemVB either enlarges it or opens
						// a new one and resets pointerv3 to 0 before the point is written.
						if (pointerv3 >= bufv3[pv3].length) {
							int [] tmp = new int[2];
							tmp[0] = pointerv3;
							tmp[1] = pv3;
							bufv3 = increaseMemVB(bufv3, tmp);
							pointerv3 = tmp[0];
							pv3 = tmp[1];
						}
						bufv3[pv3][pointerv3++] = ne;
					}
				}
			}
		}
		// copy results into result buf
		int[][] ind = null;
		// Blocks before pv3 are full and shared as they are; the last is trimmed to pointerv3
		// points, so a region of n <= maxbuf points comes back as one block of exactly n.
		int[][][] result = new int[pv3+1][][];
		for (int l = 0; l < pv3; l++) {
			result[l] = bufv3[l];
		}
		result[pv3] = new int[pointerv3][];
		for (int l = 0; l < pointerv3; l++) {
			result[pv3][l] = bufv3[pv3][l];
		}
		return result;
	}
	
	/**
	 * Byte-mask wrapper: a fresh visited buffer is allocated for the grow below.
	 */
	public int[][][] reggro3D(int [] seed, 
			byte [][] mask) {
		return reggro3D(seed, mask, null);
	}
	
	/**
	 * Same breadth-first grow as the boolean version, a byte counting as inside when nonzero;
	 * main's 0x3F threshold marks therefore count as inside when it grows without a ball.
	 */
	public int[][][] reggro3D(int [] seed, 
			byte [][] mask, boolean [][] ibw) {

		// note: stack is a circular buffer wrapping around index 0 of int [][]
		if (sxyz == null) createNeighbours(neighbours);
		boolean [][] bwbuf=null;
		if (ibw==null) {
			bwbuf = new boolean [this.mz][this.mx*this.my];
		} else {
			bwbuf = ibw;
		}

		// create stack
		int szeStack = mx*mz;
		int[][] stack = new int [szeStack][];
		int currentStack = 0;
		int xysize = 0;
		int [][][] bufv3 = new int[1][1][];
		int pointerv3 = 0;
		int pv3 = 0;
		if (mask[seed[1]][seed[0]] == 0) {
			xysize = 0;
		} else {
			xysize = 1;
			bufv3[pv3][pointerv3++] = seed;
			bwbuf[seed[1]][seed[0]] = true;
			stack[currentStack++] = seed;

			currentStack = currentStack%szeStack;
			while (xysize > 0) {
				int popbuf = xysize;
				xysize = xysize-1;
				int [] el = stack[(currentStack-popbuf+ szeStack)%szeStack];
				int i = el[0]%mx;
				int j = el[0]/mx;
				int k = el[1];
				for (int l = 0; l < sxyz.length; l++) {
					int nghi = i + sx[l];
					int nghj = j + sy[l];
					int nghk = k + sz[l];
					int neighbour = el[0] + sxyz[l][0];
					int neighbourz = el[1] + sxyz[l][1];
					// make sure inside boundary
					if (0 <= nghi && nghi < mx && 0 <= nghj && 
							nghj < my && 0 <= nghk && nghk < mz &&
							mask[neighbourz][neighbour] !=  0 && 
							!bwbuf[neighbourz][neighbour]) {
						// prevent retracing steps
						bwbuf[neighbourz][neighbour] = true;
						int [] ne = {neighbour, neighbourz};
						stack[currentStack++] = ne;
						currentStack = currentStack%szeStack;
						xysize++;
						if (xysize >= szeStack) {
							int [] tmp = new int[3];
							tmp[0] = szeStack;
							tmp[1] = currentStack;
							tmp[2] = xysize;
							stack = increaseMemST(stack, tmp);
							szeStack = tmp[0];
							currentStack = tmp[1];
							xysize = tmp[2];
						}
						if (pointerv3 >= bufv3[pv3].length) {
							int [] tmp = new int[2];
							tmp[0] = pointerv3;
							tmp[1] = pv3;
							bufv3 = increaseMemVB(bufv3, tmp);
							pointerv3 = tmp[0];
							pv3 = tmp[1];
						}
						bufv3[pv3][pointerv3++] = ne;
					}
				}
			}
		}
		// copy results into result buf
		int[][] ind = null;
		int[][][] result = new int[pv3+1][][];
		for (int l = 0; l < pv3; l++) {
			result[l] = bufv3[l];
		}
		result[pv3] = new int[pointerv3][];
		for (int l = 0; l < pointerv3; l++) {
			result[pv3][l] = bufv3[pv3][l];
		}
		return result;
	}
	
	/**
	* Grows a region of pixels within low..high from a seed point.
	* @param seed starting point {x + y*mx, z}
	* @return blocks of grown points, each element {x + y*mx, z}
	*/
	public int[][][] reggro3D(int [] seed, int low, int high, int [][] mask) {
		int [][][] r = reggro3D(seed, low, high, mask, null);
		return r;
	}

	/**
	 * Same grow on an int image, a point inside when low <= value <= high; a seed outside that
	 * range gives one empty block.
	 */
	public int[][][] reggro3D(int [] seed, int low, int high, int [][] mask, boolean [][] ibw) {
		// note: stack is a circular buffer wrapping around index 0 of int [][]
		if (sxyz == null) createNeighbours(neighbours);
		boolean [][] bwbuf=null;
		if (ibw==null) {
			bwbuf = new boolean [this.mz][this.mx*this.my];
		} else {
			bwbuf = ibw;
		}
		// create stack
		int szeStack = mx*mz;
		int[][] stack = new int [szeStack][];
		int currentStack = 0;
		int xysize = 0;
		int [][][] bufv3 = new int[1][1][];
		int pointerv3 = 0;
		int pv3 = 0;
		if (mask[seed[1]][seed[0]] < low || mask[seed[1]][seed[0]] > high) {
			xysize = 0;
		} else {
			xysize = 1;
			bufv3[pv3][pointerv3++] = seed;
			bwbuf[seed[1]][seed[0]] = true;
			stack[currentStack++] = seed;

			currentStack = currentStack%szeStack;
			while (xysize > 0) {
				int popbuf = xysize;
				xysize = xysize-1;
				int [] el = stack[(currentStack-popbuf+ szeStack)%szeStack];
				int i = el[0]%mx;
				int j = el[0]/mx;
				int k = el[1];
				for (int l = 0; l < sxyz.length; l++) {
					int nghi = i + sx[l];
					int nghj = j + sy[l];
					int nghk = k + sz[l];
					int neighbour = el[0] + sxyz[l][0];
					int neighbourz = el[1] + sxyz[l][1];
					// make sure inside boundary
					if (0 <= nghi && nghi < mx && 0 <= nghj && 
							nghj < my && 0 <= nghk && nghk < mz &&
							low <= mask[neighbourz][neighbour] && mask[neighbourz][neighbour] <= high && 
							!bwbuf[neighbourz][neighbour]) {
						// prevent retracing steps
						bwbuf[neighbourz][neighbour] = true;
						int [] ne = {neighbour, neighbourz};
						stack[currentStack++] = ne;
						currentStack = currentStack%szeStack;
						xysize++;
						if (xysize >= szeStack) {
							int [] tmp = new int[3];
							tmp[0] = szeStack;
							tmp[1] = currentStack;
							tmp[2] = xysize;
							stack = increaseMemST(stack, tmp);
							szeStack = tmp[0];
							currentStack = tmp[1];
							xysize = tmp[2];
						}
						if (pointerv3 >= bufv3[pv3].length) {
							int [] tmp = new int[2];
							tmp[0] = pointerv3;
							tmp[1] = pv3;
							bufv3 = increaseMemVB(bufv3, tmp);
							pointerv3 = tmp[0];
							pv3 = tmp[1];
						}
						bufv3[pv3][pointerv3++] = ne;
					}
				}
			}
		}
		// copy results into result buf
		int[][] ind = null;
		int[][][] result = new int[pv3+1][][];
		for (int l = 0; l < pv3; l++) {
			result[l] = bufv3[l];
		}
		result[pv3] = new int[pointerv3][];
		for (int l = 0; l < pointerv3; l++) {
			result[pv3][l] = bufv3[pv3][l];
		}
		return result;
	}

	/**
	* Grows a region of pixels within low..high from a seed point.
	* @param seed starting point {x + y*mx, z}
	* @return blocks of grown points, each element {x + y*mx, z}
	*/
	public int[][][] reggro3D(int [] seed, double low, double high, float [][] image) {
		return reggro3D(seed, low, high, image, null);
	}

	/**
	 * Same grow on a float image with inclusive double bounds.
	 */
	public int[][][] reggro3D(int [] seed, double low, double high, float [][] image, boolean [][] ibw) {
		// note: stack is a circular buffer wrapping around index 0 of int [][]
		if (sxyz == null) createNeighbours(neighbours);
		boolean [][] bwbuf=null;
		if (ibw==null) {
			bwbuf = new boolean [this.mz][this.mx*this.my];
		} else {
			bwbuf = ibw;
		}

		// create stack
		int szeStack = mx*mz;
		int[][] stack = new int [szeStack][];
		int currentStack = 0;
		int xysize = 0;
		int [][][] bufv3 = new int[1][1][];
		int pointerv3 = 0;
		int pv3 = 0;
		// Written as a negated range test, so a NaN value fails it and the seed counts as outside;
		// the neighbour test below treats NaN the same way.
		if (!(low <= image[seed[1]][seed[0]] && image[seed[1]][seed[0]] <= high)) {
			xysize = 0;
		} else {
			xysize = 1;
			bufv3[pv3][pointerv3++] = seed;
			bwbuf[seed[1]][seed[0]] = true;
			stack[currentStack++] = seed;

			currentStack = currentStack%szeStack;
			while (xysize > 0) {
				int popbuf = xysize;
				xysize = xysize-1;
				int [] el = stack[(currentStack-popbuf+ szeStack)%szeStack];
				int i = el[0]%mx;
				int j = el[0]/mx;
				int k = el[1];
				for (int l = 0; l < sxyz.length; l++) {
					int nghi = i + sx[l];
					int nghj = j + sy[l];
					int nghk = k + sz[l];
					int neighbour = el[0] + sxyz[l][0];
					int neighbourz = el[1] + sxyz[l][1];
					// make sure inside boundary
					if (0 <= nghi && nghi < mx && 0 <= nghj && 
							nghj < my && 0 <= nghk && nghk < mz &&
							low <= image[neighbourz][neighbour] && image[neighbourz][neighbour] <= high && 
							!bwbuf[neighbourz][neighbour]) {
						// prevent retracing steps
						bwbuf[neighbourz][neighbour] = true;
						int [] ne = {neighbour, neighbourz};
						stack[currentStack++] = ne;
						currentStack = currentStack%szeStack;
						xysize++;
						if (xysize >= szeStack) {
							int [] tmp = new int[3];
							tmp[0] = szeStack;
							tmp[1] = currentStack;
							tmp[2] = xysize;
							stack = increaseMemST(stack, tmp);
							szeStack = tmp[0];
							currentStack = tmp[1];
							xysize = tmp[2];
						}
						if (pointerv3 >= bufv3[pv3].length) {
							int [] tmp = new int[2];
							tmp[0] = pointerv3;
							tmp[1] = pv3;
							bufv3 = increaseMemVB(bufv3, tmp);
							pointerv3 = tmp[0];
							pv3 = tmp[1];
						}
						bufv3[pv3][pointerv3++] = ne;
					}
				}
			}
		}
		// copy results into result buf
		int[][] ind = null;
		int[][][] result = new int[pv3+1][][];
		for (int l = 0; l < pv3; l++) {
			result[l] = bufv3[l];
		}
		result[pv3] = new int[pointerv3][];
		for (int l = 0; l < pointerv3; l++) {
			result[pv3][l] = bufv3[pv3][l];
		}
		return result;
	}
	
	public int[][][] reggro3D(int [] seed, double low, double high, double [][] image) {
		return reggro3D(seed, low, high, image, null);
	}
	
	/**
	 * Same grow on a double image with inclusive bounds, NaN counting as outside.
	 */
	public int[][][] reggro3D(int [] seed, double low, double high, double [][] image, boolean [][] ibw) {
		// note: stack is a circular buffer wrapping around index 0 of int [][]
		if (sxyz == null) createNeighbours(neighbours);
		boolean [][] bwbuf=null;
		if (ibw==null) {
			bwbuf = new boolean [this.mz][this.mx*this.my];
		} else {
			bwbuf = ibw;
		}

		// create stack
		int szeStack = mx*mz;
		int[][] stack = new int [szeStack][];
		int currentStack = 0;
		int xysize = 0;
		int [][][] bufv3 = new int[1][1][];
		int pointerv3 = 0;
		int pv3 = 0;
		if (!(low <= image[seed[1]][seed[0]] && image[seed[1]][seed[0]] <= high)) {
			xysize = 0;
		} else {
			xysize = 1;
			bufv3[pv3][pointerv3++] = seed;
			bwbuf[seed[1]][seed[0]] = true;
			stack[currentStack++] = seed;

			currentStack = currentStack%szeStack;
			while (xysize > 0) {
				int popbuf = xysize;
				xysize = xysize-1;
				int [] el = stack[(currentStack-popbuf+ szeStack)%szeStack];
				int i = el[0]%mx;
				int j = el[0]/mx;
				int k = el[1];
				for (int l = 0; l < sxyz.length; l++) {
					int nghi = i + sx[l];
					int nghj = j + sy[l];
					int nghk = k + sz[l];
					int neighbour = el[0] + sxyz[l][0];
					int neighbourz = el[1] + sxyz[l][1];
					// make sure inside boundary
					if (0 <= nghi && nghi < mx && 0 <= nghj && 
							nghj < my && 0 <= nghk && nghk < mz &&
							low <= image[neighbourz][neighbour] && image[neighbourz][neighbour] <= high && 
							!bwbuf[neighbourz][neighbour]) {
						// prevent retracing steps
						bwbuf[neighbourz][neighbour] = true;
						int [] ne = {neighbour, neighbourz};
						stack[currentStack++] = ne;
						currentStack = currentStack%szeStack;
						xysize++;
						if (xysize >= szeStack) {
							int [] tmp = new int[3];
							tmp[0] = szeStack;
							tmp[1] = currentStack;
							tmp[2] = xysize;
							stack = increaseMemST(stack, tmp);
							szeStack = tmp[0];
							currentStack = tmp[1];
							xysize = tmp[2];
						}
						if (pointerv3 >= bufv3[pv3].length) {
							int [] tmp = new int[2];
							tmp[0] = pointerv3;
							tmp[1] = pv3;
							bufv3 = increaseMemVB(bufv3, tmp);
							pointerv3 = tmp[0];
							pv3 = tmp[1];
						}
						bufv3[pv3][pointerv3++] = ne;
					}
				}
			}
		}
		// copy results into result buf
		int[][] ind = null;
		int[][][] result = new int[pv3+1][][];
		for (int l = 0; l < pv3; l++) {
			result[l] = bufv3[l];
		}
		result[pv3] = new int[pointerv3][];
		for (int l = 0; l < pointerv3; l++) {
			result[pv3][l] = bufv3[pv3][l];
		}
		return result;
	}

	
	/**
	* Grows a region from a seed point, constrained by the ball set up in the constructor.
	* @param seed starting point {x + y*mx, z}
	* @return blocks of grown points, each element {x + y*mx, z}
	*/
	public int[][][] conreggro3D(int [] seed, 
			boolean [][] mask) {
		return conreggro3D(seed, mask, null);
	}

	/**
	* Grows a region from a seed point, constrained by the ball set up in the constructor.
	* @param seed starting point {x + y*mx, z}
	* @param ibw buffer of visited points, or null for a new one
	* @return blocks of grown points, each element {x + y*mx, z}
	*/
	public int[][][] conreggro3D(int [] seed, 
			boolean [][] mask, boolean [][] ibw) {
		int x0 = seed[0]%mx;
		int y0 = seed[0]/mx;
		int z0 = seed[1];
		// A supplied ibw receives the visited marks of the ball search and then the filled balls,
		// and serves as the mask of the final regrow.
		boolean [][] bwbuf=null;
		if (ibw==null) {
			bwbuf = new boolean [this.mz][this.mx*this.my];
		} else {
			bwbuf = ibw;
		}
		// create stack
		int szeStack = mx*mz;
		int[][] stack = new int [szeStack][];

		int currentStack = 0;
		int xysize = 0;
		// Keeps every accepted ball centre in acceptance order, the seed first; the seed has two
		// elements, while later entries carry a third, the step direction that picks their partial
		// ball.
		Vector vectorv3 = new Vector();
		// use ball idea
		if (!checkBall0(seed, mask)) {
			// When an in-volume point of the seed's ball lies outside the mask nothing is added to
			// bwbuf; with a fresh buffer the final regrow then returns one empty block.
			xysize = 0;
		} else {
			xysize = 1;
			// insert seed pixel in index array
			vectorv3.add(seed);
			bwbuf[seed[1]][seed[0]] = true;
			stack[currentStack++] = seed;

			currentStack = currentStack%szeStack;
			while (xysize > 0) {
				int popbuf = xysize;
				// pop first pixel off the stack
				xysize = xysize-1;
				int [] s3d = stack[(currentStack-popbuf+ szeStack)%szeStack];
				int i = s3d[0]%mx;
				int j = s3d[0]/mx;
				int k = s3d[1];
				// A neighbour is accepted when it lies in the volume, is not yet marked and its
				// ball fits the mask; only accepted points are marked, so a rejected point can be
				// tested again when reached from another point.
				for (int l = 0; l < sxyz.length; l++) {
					// 2d3D index value of the neighbouring pixel
					int neighbour = s3d[0] + sxyz[l][0];
					int neighbourz = s3d[1] + sxyz[l][1];
					// The third element of the neighbour, sneigh[sz[l]+1][sy[l]+1][sx[l]+1],
					// equals l, the step from s3d; checkBall then tests only the part of the new
					// ball outside s3d's ball, which was checked in full when s3d was accepted.
					int i0 = sx[l] + i;				
					int j0 = sy[l] + j;
					int k0 = sz[l] + k;
					// vector of ball neighbours for penalty lookup
					int [] s3d1 = {neighbour, neighbourz, sneigh[sz[l]+1][sy[l]+1][sx[l]+1]};
					// make sure inside boundary
					if (0 <= i0 && i0 < mx && 0 <= j0 && 
							j0 < my && 0 <= k0 && k0 < mz &&
							!bwbuf[neighbourz][neighbour] &&
							checkBall(s3d1, mask)) {
						// prevent retracing steps
						bwbuf[neighbourz][neighbour] = true;
						stack[currentStack++] = s3d1;
						currentStack = currentStack%szeStack;
						xysize++;
						if (xysize >= szeStack) {
							int [] tmp = new int[3];
							tmp[0] = szeStack;
							tmp[1] = currentStack;
							tmp[2] = xysize;
							stack = increaseMemST(stack, tmp);
							szeStack = tmp[0];
							currentStack = tmp[1];
							xysize = tmp[2];
						}
						// insert within mask region candidate
						vectorv3.add(s3d1);
					}
				}
				// yield and check for interruption every 1000 pixels
				if (vectorv3.size()%1000 == 0) {
			        // When Thread.sleep(0) reports an interruption with InterruptedException, the
			        // interrupt flag is set again and null is returned in place of a region.
			        try {
			            Thread.sleep(0);
			        } catch (InterruptedException ie) {
			            Thread.currentThread().interrupt();
						return null;
			        }
				}
			}
		}
		
		// fill the balls of all accepted points
		int[][] ind = null;
		// The seed gets its full ball; every later centre needs only its partial ball, because the
		// rest of its ball lies inside the ball of the point it was reached from. Together this
		// marks the union of all full balls, clipped to the volume.
		if (vectorv3.size() > 0)  {
			fillBall0((int [])vectorv3.get(0), bwbuf);
		}
		for (int l = 1; l < vectorv3.size(); l++) {
			fillBall((int [])vectorv3.get(l), bwbuf);
		}
		vectorv3 = null;
		int[][][] result = null;
		
		// The union is regrown from the seed over bwbuf with a fresh visited buffer, so the result
		// is the part of the filled balls connected to the seed under the chosen neighbourhood.
		result = reggro3D(seed, bwbuf);

		return result;
	}
	
	public int[][][] conreggro3D(int [] seed, byte [][] mask) {
		return conreggro3D(seed, mask, null);
	}

	/**
	 * Byte-mask constrained growth; accepted centres are kept in result blocks managed by
	 * increaseMemVB in place of a Vector, and nonzero bytes count as inside.
	 */
	public int[][][] conreggro3D(int [] seed, byte [][] mask, boolean [][] ibw) {
		int x0 = seed[0]%mx;
		int y0 = seed[0]/mx;
		int z0 = seed[1];
		boolean [][] bwbuf=null;
		if (ibw==null) {
			bwbuf = new boolean [this.mz][this.mx*this.my];
		} else {
			bwbuf = ibw;
		}
		// create stack
		int szeStack = mx*mz;
		int[][] stack = new int [szeStack][];

		int currentStack = 0;
		int xysize = 0;
		int [][][] bufv3 = new int[1][1][];
		int pointerv3 = 0;
		int pv3 = 0;
		// use ball idea
		if (!checkBall0(seed, mask)) {
			xysize = 0;
		} else {
			xysize = 1;
			// insert seed pixel in index array
			bufv3[0][pointerv3++] = seed;
			bwbuf[seed[1]][seed[0]] = true;
			stack[currentStack++] = seed;

			currentStack = currentStack%szeStack;
			while (xysize > 0) {
				int popbuf = xysize;
				// pop first pixel off the stack
				xysize = xysize-1;
				int [] s3d = stack[(currentStack-popbuf+ szeStack)%szeStack];
				int i = s3d[0]%mx;
				int j = s3d[0]/mx;
				int k = s3d[1];
				for (int l = 0; l < sxyz.length; l++) {
					// 2d3D index value of the neighbouring pixel
					int neighbour = s3d[0] + sxyz[l][0];
					int neighbourz = s3d[1] + sxyz[l][1];
					int i0 = sx[l] + i;				
					int j0 = sy[l] + j;
					int k0 = sz[l] + k;
					// vector of ball neighbours for penalty lookup
					int [] s3d1 = {neighbour, neighbourz, sneigh[sz[l]+1][sy[l]+1][sx[l]+1]};
					// make sure inside boundary
					if (0 <= i0 && i0 < mx && 0 <= j0 && 
							j0 < my && 0 <= k0 && k0 < mz &&
							!bwbuf[neighbourz][neighbour] &&
							checkBall(s3d1, mask)) {
						// prevent retracing steps
						bwbuf[neighbourz][neighbour] = true;
						stack[currentStack++] = s3d1;
						currentStack = currentStack%szeStack;
						xysize++;
						if (xysize >= szeStack) {
							int [] tmp = new int[3];
							tmp[0] = szeStack;
							tmp[1] = currentStack;
							tmp[2] = xysize;
							stack = increaseMemST(stack, tmp);
							szeStack = tmp[0];
							currentStack = tmp[1];
							xysize = tmp[2];
						}
						// insert within mask region candidate
						if (pointerv3 >= bufv3[pv3].length) {
							int [] tmp = new int[2];
							tmp[0] = pointerv3;
							tmp[1] = pv3;
							bufv3 = increaseMemVB(bufv3, tmp);
							pointerv3 = tmp[0];
							pv3 = tmp[1];
						}
						bufv3[pv3][pointerv3++] = s3d1;
					}
				}
				// yield and check for interruption every 1000 pixels
				if (pointerv3%1000 == 0) {
			        try {
			            Thread.sleep(0);
			        } catch (InterruptedException ie) {
			            Thread.currentThread().interrupt();
						return null;
			        }
				}
			}
		}
		
		// fill the balls of all accepted points
		int[][] ind = null;
		// bufv3[0][0] is the seed, filled with its full ball; the loop below starts at index 1 of
		// block 0 because the seed has no third element for fillBall to read.
		if (pointerv3 > 0)  {
			fillBall0(bufv3[0][0], bwbuf);
		}
		for (int l = 0; l <= pv3; l++) {
			// earlier blocks are full, the last one holds pointerv3 points
			int nit = (l == pv3) ? pointerv3 : bufv3[l].length;
			for (int m = (l == 0) ? 1 : 0; m < nit; m++) {
				fillBall(bufv3[l][m], bwbuf);
			}
		}
		int[][][] result = null;
		
		result = reggro3D(seed, bwbuf);

		return result;
	}
	
	/**
	 * Blocks until a garbage collection has cleared a weak reference to an otherwise unreachable
	 * object, so at least one collection has run on return; it keeps requesting collections for as
	 * long as the object survives.
	 */
	public static void gc() {
		Object obj = new Object();
		WeakReference ref = new WeakReference<Object>(obj);
		obj = null;
		while(ref.get() != null) {
			System.gc();
		}
	}

	/**
	* Grows a region from a seed point, constrained by the ball set up in the constructor.
	* @param seed starting point {x + y*mx, z}
	* @return blocks of grown points, each element {x + y*mx, z}
	*/
	public int[][][] conreggro3D(int [] seed, 
			int low, int high, int [][] mask) {
		return conreggro3D(seed, low, high, mask, null);
	}

	/**
	* Grows a region from a seed point, constrained by the ball set up in the constructor.
	* @param seed starting point {x + y*mx, z}
	* @param ibw buffer of visited points, or null for a new one
	* @return blocks of grown points, each element {x + y*mx, z}
	*/
	public int[][][] conreggro3D(int [] seed, 
			int low, int high, int [][] mask, boolean [][] ibw) {
		int x0 = seed[0]%mx;
		int y0 = seed[0]/mx;
		int z0 = seed[1];
		// Constrained growth on an int image; a ball fits when each of its in-volume points has
		// low <= value <= high.
		boolean [][] bwbuf=null;
		if (ibw==null) {
			bwbuf = new boolean [this.mz][this.mx*this.my];
		} else {
			bwbuf = ibw;
		}
		// create stack
		int szeStack = mx*mz;
		int[][] stack = new int [szeStack][];

		int currentStack = 0;
		int xysize = 0;
		Vector vectorv3 = new Vector();
		// use ball idea
		if (!checkBall0(seed, low, high, mask)) {
			xysize = 0;
		} else {
			xysize = 1;
			// insert seed pixel in index array
			vectorv3.add(seed);
			bwbuf[seed[1]][seed[0]] = true;
			stack[currentStack++] = seed;

			currentStack = currentStack%szeStack;
			while (xysize > 0) {
				int popbuf = xysize;
				// pop first pixel off the stack
				xysize = xysize-1;
				int [] s3d = stack[(currentStack-popbuf+ szeStack)%szeStack];
				int i = s3d[0]%mx;
				int j = s3d[0]/mx;
				int k = s3d[1];
				for (int l = 0; l < sxyz.length; l++) {
					// 2d3D index value of the neighbouring pixel
					int neighbour = s3d[0] + sxyz[l][0];
					int neighbourz = s3d[1] + sxyz[l][1];
					int i0 = sx[l] + i;				
					int j0 = sy[l] + j;
					int k0 = sz[l] + k;
					// vector of ball neighbours for penalty lookup
					int [] s3d1 = {neighbour, neighbourz, sneigh[sz[l]+1][sy[l]+1][sx[l]+1]};
					// make sure inside boundary
					if (0 <= i0 && i0 < mx && 0 <= j0 && 
							j0 < my && 0 <= k0 && k0 < mz &&
							!bwbuf[neighbourz][neighbour] &&
							checkBall(s3d1, low, high, mask)) {
						// prevent retracing steps
						bwbuf[neighbourz][neighbour] = true;
						stack[currentStack++] = s3d1;
						currentStack = currentStack%szeStack;
						xysize++;
						if (xysize >= szeStack) {
							int [] tmp = new int[3];
							tmp[0] = szeStack;
							tmp[1] = currentStack;
							tmp[2] = xysize;
							stack = increaseMemST(stack, tmp);
							szeStack = tmp[0];
							currentStack = tmp[1];
							xysize = tmp[2];
						}
						// insert within mask region candidate
						vectorv3.add(s3d1);
					}
				}
				
				// yield and check for interruption every 1000 pixels
				if (vectorv3.size()%1000 == 0) {
			        try {
			            Thread.sleep(0);
			        } catch (InterruptedException ie) {
			            Thread.currentThread().interrupt();
						return null;
			        }
				}
			}
		}
		
		// fill the balls of all accepted points
		int[][] ind = null;
		if (vectorv3.size() > 0)  {
			fillBall0((int [])vectorv3.get(0), bwbuf);
		}
		for (int l = 1; l < vectorv3.size(); l++) {
			fillBall((int [])vectorv3.get(l), bwbuf);
		}
		vectorv3 = null;
		int[][][] result = null;
		result = reggro3D(seed, bwbuf);
		return result;
	}
	
	public int[][][] conreggro3D(int [] seed, 
			double low, double high, float [][] image) {
		return conreggro3D(seed, low, high, image, null);
	}

	
	public int[][][] conreggro3D(int [] seed, 
			double low, double high, float [][] image, boolean [][] ibw) {
		// Constrained growth on a float image with inclusive double bounds, NaN counting as
		// outside the range.
		int x0 = seed[0]%mx;
		int y0 = seed[0]/mx;
		int z0 = seed[1];
		boolean [][] bwbuf=null;
		if (ibw==null) {
			bwbuf = new boolean [this.mz][this.mx*this.my];
		} else {
			bwbuf = ibw;
		}
		// create stack
		int szeStack = mx*mz;
		int[][] stack = new int [szeStack][];

		int currentStack = 0;
		int xysize = 0;
		Vector vectorv3 = new Vector();
		// use ball idea
		if (!checkBall0(seed, low, high, image)) {
			xysize = 0;
		} else {
			xysize = 1;
			// insert seed pixel in index array
			vectorv3.add(seed);
			bwbuf[seed[1]][seed[0]] = true;
			stack[currentStack++] = seed;

			currentStack = currentStack%szeStack;
			while (xysize > 0) {
				int popbuf = xysize;
				// pop first pixel off the stack
				xysize = xysize-1;
				int [] s3d = stack[(currentStack-popbuf+ szeStack)%szeStack];
				int i = s3d[0]%mx;
				int j = s3d[0]/mx;
				int k = s3d[1];
				for (int l = 0; l < sxyz.length; l++) {
					// 2d3D index value of the neighbouring pixel
					int neighbour = s3d[0] + sxyz[l][0];
					int neighbourz = s3d[1] + sxyz[l][1];
					int i0 = sx[l] + i;				
					int j0 = sy[l] + j;
					int k0 = sz[l] + k;
					// vector of ball neighbours for penalty lookup
					int [] s3d1 = {neighbour, neighbourz, sneigh[sz[l]+1][sy[l]+1][sx[l]+1]};
					// make sure inside boundary
					if (0 <= i0 && i0 < mx && 0 <= j0 && 
							j0 < my && 0 <= k0 && k0 < mz &&
							!bwbuf[neighbourz][neighbour] &&
							checkBall(s3d1, low, high, image)) {
						// prevent retracing steps
						bwbuf[neighbourz][neighbour] = true;
						stack[currentStack++] = s3d1;
						currentStack = currentStack%szeStack;
						xysize++;
						if (xysize >= szeStack) {
							int [] tmp = new int[3];
							tmp[0] = szeStack;
							tmp[1] = currentStack;
							tmp[2] = xysize;
							stack = increaseMemST(stack, tmp);
							szeStack = tmp[0];
							currentStack = tmp[1];
							xysize = tmp[2];
						}
						// insert within mask region candidate
						vectorv3.add(s3d1);
					}
				}
				// yield and check for interruption every 1000 pixels
				if (vectorv3.size()%1000 == 0) {
			        try {
			            Thread.sleep(0);
			        } catch (InterruptedException ie) {
			            Thread.currentThread().interrupt();
						return null;
			        }
				}
			}
		}
		
		// fill the balls of all accepted points
		int[][] ind = null;
		if (vectorv3.size() > 0)  {
			fillBall0((int [])vectorv3.get(0), bwbuf);
		}
		for (int l = 1; l < vectorv3.size(); l++) {
			fillBall((int [])vectorv3.get(l), bwbuf);
		}
		vectorv3 = null;
		int[][][] result = null;
		result = reggro3D(seed, bwbuf);
		return result;
	}
	
	public int[][][] conreggro3D(int [] seed, 
			double low, double high, double [][] image) {
		return conreggro3D(seed, low, high, image, null);
	}
	
	public int[][][] conreggro3D(int [] seed, 
			double low, double high, double [][] image, boolean [][] ibw) {
		// Constrained growth on a double image with inclusive bounds, NaN counting as outside the
		// range.
		int x0 = seed[0]%mx;
		int y0 = seed[0]/mx;
		int z0 = seed[1];
		boolean [][] bwbuf=null;
		if (ibw==null) {
			bwbuf = new boolean [this.mz][this.mx*this.my];
		} else {
			bwbuf = ibw;
		}
		// create stack
		int szeStack = mx*mz;
		int[][] stack = new int [szeStack][];

		int currentStack = 0;
		int xysize = 0;
		Vector vectorv3 = new Vector();
		// use ball idea
		if (!checkBall0(seed, low, high, image)) {
			xysize = 0;
		} else {
			xysize = 1;
			// insert seed pixel in index array
			vectorv3.add(seed);
			bwbuf[seed[1]][seed[0]] = true;
			stack[currentStack++] = seed;

			currentStack = currentStack%szeStack;
			while (xysize > 0) {
				int popbuf = xysize;
				// pop first pixel off the stack
				xysize = xysize-1;
				int [] s3d = stack[(currentStack-popbuf+ szeStack)%szeStack];
				int i = s3d[0]%mx;
				int j = s3d[0]/mx;
				int k = s3d[1];
				for (int l = 0; l < sxyz.length; l++) {
					// 2d3D index value of the neighbouring pixel
					int neighbour = s3d[0] + sxyz[l][0];
					int neighbourz = s3d[1] + sxyz[l][1];
					int i0 = sx[l] + i;				
					int j0 = sy[l] + j;
					int k0 = sz[l] + k;
					// vector of ball neighbours for penalty lookup
					int [] s3d1 = {neighbour, neighbourz, sneigh[sz[l]+1][sy[l]+1][sx[l]+1]};
					// make sure inside boundary
					if (0 <= i0 && i0 < mx && 0 <= j0 && 
							j0 < my && 0 <= k0 && k0 < mz &&
							!bwbuf[neighbourz][neighbour] &&
							checkBall(s3d1, low, high, image)) {
						// prevent retracing steps
						bwbuf[neighbourz][neighbour] = true;
						stack[currentStack++] = s3d1;
						currentStack = currentStack%szeStack;
						xysize++;
						if (xysize >= szeStack) {
							int [] tmp = new int[3];
							tmp[0] = szeStack;
							tmp[1] = currentStack;
							tmp[2] = xysize;
							stack = increaseMemST(stack, tmp);
							szeStack = tmp[0];
							currentStack = tmp[1];
							xysize = tmp[2];
						}
						// insert within mask region candidate
						vectorv3.add(s3d1);
					}
				}
				// yield and check for interruption every 1000 pixels
				if (vectorv3.size()%1000 == 0) {
			        try {
			            Thread.sleep(0);
			        } catch (InterruptedException ie) {
			            Thread.currentThread().interrupt();
						return null;
			        }
				}
			}
		}
		
		// fill the balls of all accepted points
		int[][] ind = null;
		if (vectorv3.size() > 0)  {
			fillBall0((int [])vectorv3.get(0), bwbuf);
		}
		for (int l = 1; l < vectorv3.size(); l++) {
			fillBall((int [])vectorv3.get(l), bwbuf);
		}
		vectorv3 = null;
		int[][][] result = null;
		result = reggro3D(seed, bwbuf);
		return result;
	}
	
	/**
	 * Returns true when the full ball around seed fits: each ball point inside the volume must be
	 * set in bw, and ball points outside the volume are ignored. Despite the name, fail ends true
	 * on success; the loop stops at the first in-volume point that is not set. With diameter 2 the
	 * ball is the centre and its 6 face neighbours, and a seed at x = 0 tests only the 6 in-volume
	 * ones.
	 */
	public boolean checkBall0(int [] seed, boolean [][] bw) {
		boolean fail = true;
		int x0 = seed[0]%mx;
		int y0 = seed[0]/mx;
		int z0 = seed[1];
		for (int i = 0; fail && i < cnstrxyz.length; i++) {
			// The separate x, y, z offsets give the bounds test, since the combined offset in
			// cnstrxyz can wrap into another row.
			int x = x0+cnstrx[i];
			int y = y0+cnstry[i];
			int z = z0+cnstrz[i];
			if (0 <= x && x < mx && 0 <= y && 
					y < my && 0 <= z && z < mz &&
					!bw[seed[1]+cnstrxyz[i][1]][seed[0]+cnstrxyz[i][0]]) {
				fail = false;
			}
		}
		return fail;
	}
	
	/**
	 * Same test with a zero byte counting as outside the mask.
	 */
	public boolean checkBall0(int [] seed, byte [][] bw) {
		boolean fail = true;
		int x0 = seed[0]%mx;
		int y0 = seed[0]/mx;
		int z0 = seed[1];
		for (int i = 0; fail && i < cnstrxyz.length; i++) {
			int x = x0+cnstrx[i];
			int y = y0+cnstry[i];
			int z = z0+cnstrz[i];
			if (0 <= x && x < mx && 0 <= y && 
					y < my && 0 <= z && z < mz &&
					bw[seed[1]+cnstrxyz[i][1]][seed[0]+cnstrxyz[i][0]] == 0) {
				fail = false;
			}
		}
		return fail;
	}
	
	/**
	 * Same test on an int image, a ball point failing when its value lies outside [low, high].
	 */
	public boolean checkBall0(int [] seed, int low, int high, int [][] img) {
		boolean fail = true;
		int x0 = seed[0]%mx;
		int y0 = seed[0]/mx;
		int z0 = seed[1];
		for (int i = 0; fail && i < cnstrxyz.length; i++) {
			int x = x0+cnstrx[i];
			int y = y0+cnstry[i];
			int z = z0+cnstrz[i];
			if (0 <= x && x < mx && 0 <= y && 
					y < my && 0 <= z && z < mz &&
					(low > img[seed[1]+cnstrxyz[i][1]][seed[0]+cnstrxyz[i][0]] || 
					img[seed[1]+cnstrxyz[i][1]][seed[0]+cnstrxyz[i][0]] > high)) {
				fail = false;
			}
		}
		return fail;
	}
	
	/**
	 * Float version, written as a negated range test so a NaN value counts as outside.
	 */
	public boolean checkBall0(int [] seed, double low, double high, float [][] img) {
		boolean fail = true;
		int x0 = seed[0]%mx;
		int y0 = seed[0]/mx;
		int z0 = seed[1];
		for (int i = 0; fail && i < cnstrxyz.length; i++) {
			int x = x0+cnstrx[i];
			int y = y0+cnstry[i];
			int z = z0+cnstrz[i];
			if (0 <= x && x < mx && 0 <= y && 
					y < my && 0 <= z && z < mz &&
					!(low <= img[seed[1]+cnstrxyz[i][1]][seed[0]+cnstrxyz[i][0]] && 
					img[seed[1]+cnstrxyz[i][1]][seed[0]+cnstrxyz[i][0]] <= high)) {
				fail = false;
			}
		}
		return fail;
	}
	
	/**
	 * Double version with the same negated range test.
	 */
	public boolean checkBall0(int [] seed, double low, double high, double [][] img) {
		boolean fail = true;
		int x0 = seed[0]%mx;
		int y0 = seed[0]/mx;
		int z0 = seed[1];
		for (int i = 0; fail && i < cnstrxyz.length; i++) {
			int x = x0+cnstrx[i];
			int y = y0+cnstry[i];
			int z = z0+cnstrz[i];
			if (0 <= x && x < mx && 0 <= y && 
					y < my && 0 <= z && z < mz &&
					!(low <= img[seed[1]+cnstrxyz[i][1]][seed[0]+cnstrxyz[i][0]] && 
					img[seed[1]+cnstrxyz[i][1]][seed[0]+cnstrxyz[i][0]] <= high)) {
				fail = false;
			}
		}
		return fail;
	}
	
	/**
	 * Incremental form of checkBall0 for a point reached by one step in direction vector[2]: only
	 * the offsets in pcnstrxyz[vector[2]] are tested. With diameter 2 and direction (+1, 0, 0)
	 * these are 5 of the 7 ball points: (1,0,0), (0,±1,0) and (0,0,±1).
	 */
	public boolean checkBall(int [] vector, boolean [][] bw) {
		int n = vector[2];
		boolean fail = true;
		int x0 = vector[0]%mx;
		int y0 = vector[0]/mx;
		int z0 = vector[1];
		for (int i = 0; fail && i < pcnstrxyz[n].length; i++) {
			int x = x0+pcnstrx[n][i];
			int y = y0+pcnstry[n][i];
			int z = z0+pcnstrz[n][i];
			if (0 <= x && x < mx && 0 <= y && 
					y < my && 0 <= z && z < mz &&
					!bw[vector[1]+pcnstrxyz[n][i][1]][vector[0]+pcnstrxyz[n][i][0]]) {
				fail = false;
			}
		}
		return fail;
	}
	
	/**
	 * Byte version of the partial test, a zero byte counting as outside.
	 */
	public boolean checkBall(int [] vector, byte [][] bw) {
		int n = vector[2];
		boolean fail = true;
		int x0 = vector[0]%mx;
		int y0 = vector[0]/mx;
		int z0 = vector[1];
		for (int i = 0; fail && i < pcnstrxyz[n].length; i++) {
			int x = x0+pcnstrx[n][i];
			int y = y0+pcnstry[n][i];
			int z = z0+pcnstrz[n][i];
			if (0 <= x && x < mx && 0 <= y && 
					y < my && 0 <= z && z < mz &&
					bw[vector[1]+pcnstrxyz[n][i][1]][vector[0]+pcnstrxyz[n][i][0]] == 0) {
				fail = false;
			}
		}
		return fail;
	}
	
	/**
	 * Int-image version of the partial test, a value outside [low, high] failing it.
	 */
	public boolean checkBall(int [] vector, int low, int high, int [][] img) {
		int n = vector[2];
		boolean fail = true;
		int x0 = vector[0]%mx;
		int y0 = vector[0]/mx;
		int z0 = vector[1];
		for (int i = 0; fail && i < pcnstrxyz[n].length; i++) {
			int x = x0+pcnstrx[n][i];
			int y = y0+pcnstry[n][i];
			int z = z0+pcnstrz[n][i];
			if (0 <= x && x < mx && 0 <= y && 
					y < my && 0 <= z && z < mz &&
					(low > img[vector[1]+pcnstrxyz[n][i][1]][vector[0]+pcnstrxyz[n][i][0]] || 
					img[vector[1]+pcnstrxyz[n][i][1]][vector[0]+pcnstrxyz[n][i][0]] > high)) {
				fail = false;
			}
		}
		return fail;
	}
	
	/**
	 * Float-image version of the partial test, NaN counting as outside.
	 */
	public boolean checkBall(int [] vector, double low, double high, float [][] img) {
		int n = vector[2];
		boolean fail = true;
		int x0 = vector[0]%mx;
		int y0 = vector[0]/mx;
		int z0 = vector[1];
		for (int i = 0; fail && i < pcnstrxyz[n].length; i++) {
			int x = x0+pcnstrx[n][i];
			int y = y0+pcnstry[n][i];
			int z = z0+pcnstrz[n][i];
			if (0 <= x && x < mx && 0 <= y && 
					y < my && 0 <= z && z < mz &&
					!(low <= img[vector[1]+pcnstrxyz[n][i][1]][vector[0]+pcnstrxyz[n][i][0]] && 
					img[vector[1]+pcnstrxyz[n][i][1]][vector[0]+pcnstrxyz[n][i][0]] <= high)) {
				fail = false;
			}
		}
		return fail;
	}
	
	/**
	 * Double-image version of the partial test, NaN counting as outside.
	 */
	public boolean checkBall(int [] vector, double low, double high, double [][] img) {
		int n = vector[2];
		boolean fail = true;
		int x0 = vector[0]%mx;
		int y0 = vector[0]/mx;
		int z0 = vector[1];
		for (int i = 0; fail && i < pcnstrxyz[n].length; i++) {
			int x = x0+pcnstrx[n][i];
			int y = y0+pcnstry[n][i];
			int z = z0+pcnstrz[n][i];
			if (0 <= x && x < mx && 0 <= y && 
					y < my && 0 <= z && z < mz &&
					!(low <= img[vector[1]+pcnstrxyz[n][i][1]][vector[0]+pcnstrxyz[n][i][0]] && 
					img[vector[1]+pcnstrxyz[n][i][1]][vector[0]+pcnstrxyz[n][i][0]] <= high)) {
				fail = false;
			}
		}
		return fail;
	}
	
	/**
	 * Sets every in-volume point of the full ball around region to true; the same bounds rule as
	 * in checkBall0 keeps combined offsets from wrapping rows.
	 */
	public void fillBall0(int [] region, boolean [][]mask) {
		int x0 = region[0]%mx;
		int y0 = region[0]/mx;
		int z0 = region[1];
		for (int i = 0; i < cnstrxyz.length; i++) {
			int x = x0+cnstrx[i];
			int y = y0+cnstry[i];
			int z = z0+cnstrz[i];
			if (0 <= x && x < mx && 0 <= y && 
					y < my && 0 <= z && z < mz
					) {
						mask[region[1]+cnstrxyz[i][1]][region[0]+cnstrxyz[i][0]] = true;
			}
		}
	}

	/**
	 * Sets only the partial ball for direction vector[2], so vector needs a third element; a seed
	 * is filled with fillBall0 instead.
	 */
	public void fillBall(int [] vector, boolean [][] mask) {
		int n = vector[2];
		for (int i = 0; i < pcnstrxyz[n].length; i++) {
			int x0 = vector[0]%mx;
			int y0 = vector[0]/mx;
			int z0 = vector[1];
			int x = x0+pcnstrx[n][i];
			int y = y0+pcnstry[n][i];
			int z = z0+pcnstrz[n][i];
			if (0 <= x && x < mx && 0 <= y && 
					y < my && 0 <= z && z < mz
					) {
				mask[vector[1]+pcnstrxyz[n][i][1]][vector[0]+pcnstrxyz[n][i][0]] = true;
			}
		}
	}

	/**
	* create neighbour data structures for region growing routines.
	* data is ordered as bottom-most left-most lowest index direction
	* up to top-most right-most highest index direction
	* @param wanted Wanted number of neighbours, 1, 6, 18 or 26
	*/
	private void createNeighbours(int wanted) {
		// first shell of neigbours surrounding pixel
		if (wanted != 1 && wanted != 6 && 
				wanted != 18 && wanted != 26) {
			throw new IllegalArgumentException("Wrong value for 'neighbours' = "+wanted);
		}
		// The array sizes equal wanted, which matches how many offsets the loop below keeps: 6
		// faces, 6 faces plus 12 edges for 18, all 26 for 26.
		sx = new int[wanted];
		sy = new int[wanted];
		sz = new int[wanted];
		sxyz = new int[wanted][];
		sneigh = new int[3][3][3];
		if (wanted == 1) {
			return;
		} else {
			int iter = 0;
			for (int lz = -1; lz <= 1; lz++) {
				for (int ly = -1; ly <= 1; ly++) {
					for (int lx = -1; lx <= 1; lx++) {
						int sum = Math.abs(lx) + Math.abs(ly) +
								Math.abs(lz) ;
						// sum counts nonzero components: 1 for faces, 2 for edges, 3 for corners.
						// Since && binds tighter than ||, edges are kept when wanted >= 12, which
						// among the allowed values means 18 or 26, corners only for 26, and the
						// centre with sum 0 never.
						if (sum == 1 || sum == 2 && wanted >= 12 ||
								sum == 3 && wanted >= 26) {
							sx[iter] = lx;
							sy[iter] = ly;
							sz[iter] = lz;
							// Records the index of this offset so an offset can later be mapped
							// back to its direction l.
							sneigh[lz+1][ly+1][lx+1] = iter;
							iter++;
						}
					}
				}
			}
			for (int i = 0; i < sxyz.length; i++) {
				sxyz[i] = new int[2];
				// Combined offset for the flat in-slice index, e.g. mx = 100 and (-1, 1, 0) give
				// {99, 0}.
				sxyz[i][0] = sx[i] + sy[i]*this.mx;
				sxyz[i][1] = sz[i];
			}
		}
	}
	
	/** create constrained neighbour data structures for region growing routines
	* data is ordered as lowest index direction
	* up to highest index direction
	* @param diameter diameter of intended ball to be made
	*/
	public void createBallMask(double diameter) {
		// start with a square mask, then go through and  sort this out
		int range = 2*(int)Math.ceil(diameter/2.) + 1;
		// range is odd and at least the ball's width in voxels: diameter 2 gives range 3, diameter
		// 5 gives 2*3+1 = 7. range3 adds one voxel on each side so that a ball offset shifted by
		// one neighbour step still indexes inside bwcnstr.
		int range3 = range+2;
		// create ball mask
		int [] xbuf = new int[range*range*range];
		int [] ybuf = new int[range*range*range];
		int [] zbuf = new int[range*range*range];
		int [][] cxyz = new int[range*range*range][2];
		// Occupancy grid of the ball with its centre at range3/2 along each axis, used below to
		// ask whether a shifted offset is still in the ball.
		boolean [] bwcnstr = new boolean[range3*range3*range3];
		int count = 0;
		for (int lz = -range; lz <= range; lz++) {
			for (int ly = -range; ly <= range; ly++) {
				for (int lx = -range; lx <= range; lx++) {
					// An offset belongs to the ball when its distance from the centre is at most
					// diameter/2, the boundary included; with diameter 2 this is the centre and
					// its 6 face neighbours.
					if (Math.pow(lx, 2.)+Math.pow(ly, 2.)+
							Math.pow(lz, 2.) <= Math.pow(diameter/2.,2.)) {
						xbuf[count] = lx;
						ybuf[count] = ly;
						zbuf[count] = lz;
						// Combined offsets are tied to this instance's width mx, so the tables fit
						// only volumes of that width.
						cxyz[count][0] = lx + ly*this.mx;
						cxyz[count][1] = lz;
						int l = range3/2+lx+(range3/2+ly)*range3+(range3/2+lz)*range3*range3;
						bwcnstr[l] = true;
						count++;
					}
				}
			}
		}
		cnstrx = new int[count];
		cnstry = new int[count];
		cnstrz = new int[count];
		
		cnstrxyz = new int[count][];
		
		// reduce size of legit region and allocate result
		System.arraycopy(xbuf, 0, cnstrx, 0, count);
		System.arraycopy(ybuf, 0, cnstry, 0, count);
		System.arraycopy(zbuf, 0, cnstrz, 0, count);
		System.arraycopy(cxyz, 0, cnstrxyz, 0, count);
		
		pcnstrx = new int[this.neighbours][];
		pcnstry = new int[this.neighbours][];
		pcnstrz = new int[this.neighbours][];
		pcnstrxyz = new int[this.neighbours][][];
		
		// For each neighbour direction s keep the ball offsets c with c + s outside the ball:
		// placed around the new centre, these are the points its ball has and the ball one step
		// back lacks.
		for (int i = 0; i < this.neighbours; i++) {
			int count1 = 0;
			int [] xbuf1 = new int[count];
			int [] ybuf1 = new int[count];
			int [] zbuf1 = new int[count];
			int [][] cxyz1 = new int[count][2];
			for (int j = 0; j < count; j++) {
				int x = cnstrx[j] + sx[i];
				int y = cnstry[j] + sy[i];
				int z = cnstrz[j] + sz[i];
				// 3D index value of this position in boundary mask
				int l = range3/2+x+(range3/2+y)*range3+(range3/2+z)*range3*range3;
				if (!bwcnstr[l]) {
					// pixel at this position is outside of boundary and wanted
					xbuf1[count1] = cnstrx[j];
					ybuf1[count1] = cnstry[j];
					zbuf1[count1] = cnstrz[j];
					// Rows of cnstrxyz are shared, not copied, into the per-direction tables.
					cxyz1[count1] = cnstrxyz[j];
					count1++;
				}
			}
			pcnstrx[i] = new int[count1];
			pcnstry[i] = new int[count1];
			pcnstrz[i] = new int[count1];
			pcnstrxyz[i] = new int[count1][];
			
			// reduce size of legit region and allocate result
			System.arraycopy(xbuf1, 0, pcnstrx[i], 0, count1);
			System.arraycopy(ybuf1, 0, pcnstry[i], 0, count1);
			System.arraycopy(zbuf1, 0, pcnstrz[i], 0, count1);
			System.arraycopy(cxyz1, 0, pcnstrxyz[i], 0, count1);
		}
	}
	
	/** create constrained neighbour data structures for region growing routines
	* data is ordered as lowest index direction
	* up to highest index direction
	* @param dx x direction length scaling factor
	* @param dy y direction length scaling factor
	* @param dz z direction length scaling factor
	* @param diameter diameter of intended ball to be made
	*/
	public void createBallMask(double dx, double dy, double dz, double diameter) {
		// start with a square mask, then go through and  sort this out
		int rangex = 2*(int)Math.ceil(diameter/(2.*dx)) + 1;
		// Each axis gets its own half-width in voxels, ceil(diameter / (2 * spacing)); diameter 4
		// with dx = 1 and dz = 2 gives rangex = 5 and rangez = 3.
		int rangey = 2*(int)Math.ceil(diameter/(2.*dy)) + 1;
		int rangez = 2*(int)Math.ceil(diameter/(2.*dz)) + 1;
		int rangex3 = rangex+2;
		int rangey3 = rangey+2;
		int rangez3 = rangez+2;
		// create ball mask
		int [] xbuf = new int[rangex*rangey*rangez];
		int [] ybuf = new int[rangex*rangey*rangez];
		int [] zbuf = new int[rangex*rangey*rangez];
		int [][] cxyz = new int[rangex*rangey*rangez][2];
		boolean [] bwcnstr = new boolean[rangex3*rangey3*rangez3];
		int count = 0;
		for (int lz = -rangez; lz <= rangez; lz++) {
			for (int ly = -rangey; ly <= rangey; ly++) {
				for (int lx = -rangex; lx <= rangex; lx++) {
					// Offsets are scaled by the spacings before the distance test, so the ball is
					// round in physical units and has fewer voxels along the coarser axis.
					if (Math.pow(lx*dx, 2.)+Math.pow(ly*dy, 2.)+
							Math.pow(lz*dz, 2.) <= Math.pow(diameter/2.,2.)) {
						xbuf[count] = lx;
						ybuf[count] = ly;
						zbuf[count] = lz;
						cxyz[count][0] = lx + ly*this.mx;
						cxyz[count][1] = lz;
						// Flat index into the padded grid, x fastest, centred at half of each
						// padded range.
						int l = rangex3/2+lx+(rangey3/2+ly)*rangex3+(rangez3/2+lz)*rangex3*rangey3;
						bwcnstr[l] = true;
						count++;
					}
				}
			}
		}
		cnstrx = new int[count];
		cnstry = new int[count];
		cnstrz = new int[count];
		
		cnstrxyz = new int[count][];
		
		// reduce size of legit region and allocate result
		System.arraycopy(xbuf, 0, cnstrx, 0, count);
		System.arraycopy(ybuf, 0, cnstry, 0, count);
		System.arraycopy(zbuf, 0, cnstrz, 0, count);
		System.arraycopy(cxyz, 0, cnstrxyz, 0, count);
		
		pcnstrx = new int[this.neighbours][];
		pcnstry = new int[this.neighbours][];
		pcnstrz = new int[this.neighbours][];
		pcnstrxyz = new int[this.neighbours][][];
		
		// The per-direction partial balls are built as in the isotropic version, using the padded
		// anisotropic grid.
		for (int i = 0; i < this.neighbours; i++) {
			int count1 = 0;
			int [] xbuf1 = new int[count];
			int [] ybuf1 = new int[count];
			int [] zbuf1 = new int[count];
			int [][] cxyz1 = new int[count][2];
			for (int j = 0; j < count; j++) {
				int x = cnstrx[j] + sx[i];
				int y = cnstry[j] + sy[i];
				int z = cnstrz[j] + sz[i];
				// 3D index value of this position in boundary mask
				int l = rangex3/2+x+(rangey3/2+y)*rangex3+(rangez3/2+z)*rangex3*rangey3;
				if (!bwcnstr[l]) {
					// pixel at this position is outside of boundary and wanted
					xbuf1[count1] = cnstrx[j];
					ybuf1[count1] = cnstry[j];
					zbuf1[count1] = cnstrz[j];
					cxyz1[count1] = cnstrxyz[j];
					count1++;
				}
			}
			pcnstrx[i] = new int[count1];
			pcnstry[i] = new int[count1];
			pcnstrz[i] = new int[count1];
			pcnstrxyz[i] = new int[count1][];
			
			// reduce size of legit region and allocate result
			System.arraycopy(xbuf1, 0, pcnstrx[i], 0, count1);
			System.arraycopy(ybuf1, 0, pcnstry[i], 0, count1);
			System.arraycopy(zbuf1, 0, pcnstrz[i], 0, count1);
			System.arraycopy(cxyz1, 0, pcnstrxyz[i], 0, count1);
		}
	}

}
