/*
 * Runs 3D region growing on an image volume from the command line, and offers overloads that turn
 * masks or typed data into boolean masks before handing them to xConstrRegGrow3D. main parses the
 * options, reads the volume and thresholds it into a byte mask (63 inside [t1,t2], else 0). It
 * then turns the start points into indices, grows the region, marks grown voxels 127 and can write
 * out only those voxels. Mode 1 works on one flat array indexed x+y*mx+z*mx*my. Mode 2 keeps one
 * array per slice and pairs an in-slice index with a slice number. Each overload ends in the full
 * conreggro3D for its array shape, which picks 2D growth for a single slice and 3D growth
 * otherwise.
 */
package xjava.region;

import java.util.Calendar;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.utilities.xArgs;
import xjava.utilities.xTimer;

/**
 * Holds only static members, so the growing overloads can be called without an instance and main
 * can be used as a command-line entry point.
 */
public class xnnnRegGrow3D {
	private static int maxbuf = 536870911;

	/////////////////////////////////////////////////////////////////////////
	public static void main(String[] args) {

	// default variable settings
		String ipth = null, opth = null, preamble = "x";
		// Default threshold window; a voxel joins the mask when t1 <= value <= t2, both ends
		// included.
		double t1 = 0, t2 = 128;
		double[] d = new double[] {1, 1, 1};
		int[] pts = null;
		double dd = 0;
		// By default the growing step runs with one process per available processor.
		int nz = Runtime.getRuntime().availableProcessors();
		int code = 0, nb = 6;
		boolean gmode = false;
		boolean verb = false;
		boolean disp = false;
		boolean mode1 = false;

		// With no arguments, the single flag -u is passed to xArgs instead of an empty array.
		if (args.length==0) args = new String[]{"-u"};

	// arguments
		Object[] aa = xArgs.getArgs(args,"xjava.file.xnnnRegGrow3D",
			"This is a program for performing 3D region growing on \n"+
			"an image volume.\n",
			new xArgs()
			.put("-i  <inputPath>",'s',"Input path for image volume.  (Default: "+ipth+")")
			.put("-o  <outputPath>",'s',"Output path for image volume.  (Default: "+opth+")")
			.put("-p  <preamble>",'s',"Preamble for new image(s).  (Default: "+preamble+")")
			.put("-t  <t_low t_high>",'d',"Threshold for region growing, lower and upper.  (Default: "+t1+", "+t2+")",0)
			.put("-x  <dx dy [dz]>",'d',"Voxel size in x,y,z.  (Default: "+d[0]+", "+d[1]+", "+d[2]+")",0)
			.put("-s  <sx sy sz ...>",'i',"Starting xyz points for region growing.  (Default: "+pts+")",0)
			.put("-w  <dd>",'d',"Diameter for constrained region growing.  (Default: "+dd+")")
			.put("-z  <num>",'i',"Number of parallel processes.  (Default: "+nz+")")
			.put("-r  <bordCode>",'i',"Border code for filling void borders.  0: none, "
				+"bit 0: x, bit 1: y, bit 2: z; \n"
				+"2D:\n"
				+"bit 0: y-edges top and bottom (x-direction), \n"
				+"bit 1: x-edges top and bottom (y-direction), \n"
				+"3D:\n"
				+"bit 0: yz-planes top and bottom (x-direction), \n"
				+"bit 1: xz-planes top and bottom (y-direction), \n"
				+"bit 2: xy-planes top and bottom (z-direction)"
				+"(Default: "+code+")")
			.put("-b  <neighbours>",'i',"Number of neighbours for region growing "
				+"(possible values: 6, 18, 26).  (Default: "+nb+")")
			.put("-c",'b',"Make color labels (instead of gray level labels)?  (Default: '"+gmode+"')")
			.put("-v",'b',"Verbose?  (Default: "+verb+")")
			.put("-d",'b',"Display images?  (Default: "+disp+")")
			.put("-m",'b',"Calculation mode 1 (instead of 2)?  (Default: "+mode1+")")
		);
		// aa holds one entry per put call in declaration order, and each entry is null when its
		// option was absent. k therefore walks the same order, so any reordering of the put calls
		// must be mirrored in the reads below.
		int k = 0;
		if (aa[k++]!=null) ipth = ((String)aa[k-1]).replace('\\','/');
		// Without an input path there is nothing to process, so the program ends here, as it does
		// when only -u was given.
		if (ipth==null) System.exit(0);
		if (aa[k++]!=null) opth = ((String)aa[k-1]).replace('\\','/');
		if (aa[k++]!=null) {
			preamble = (String)aa[k-1];
			// A preamble that begins with a dash is taken as another option that was caught as the
			// value, so no preamble is used.
			if (preamble.startsWith("-")) preamble = "";
		}
		if (aa[k++]!=null) {
			double[] dp = (double[])aa[k-1];
			// Two or more values set both bounds. A single value sets only the upper bound, so "-t
			// 200" gives the window 0 to 200.
			if (dp.length>1) {
				t1 = dp[0];
				t2 = dp[1];
			} else if (dp.length>0) {
				t2 = dp[0];
			}
		}
		if (aa[k++]!=null) {
			d = (double[]) aa[k-1];
			// A short voxel size is padded: one value dx gives {dx, dx, 1}, and two values give
			// {dx, dy, 1}.
			if (d.length==1) {
				d = new double[]{d[0], d[0], 1};
			} else if (d.length==2) {
				d = new double[]{d[0], d[1], 1};
			}
		}
		if (aa[k++]!=null) {
			pts = (int[]) aa[k-1];
			// Missing start coordinates are padded with zeros, so "-s 5" means the point (5,0,0).
			// Values past the last full triple are ignored later by the division by 3.
			if (pts.length==1) {
				pts = new int[]{pts[0],0,0};
			} else if (pts.length==2) {
				pts = new int[]{pts[0],pts[1],0};
			}
		}
		if (aa[k++]!=null) dd = ((Double)aa[k-1]).doubleValue();
		if (aa[k++]!=null) nz = ((Integer)aa[k-1]).intValue();
		if (aa[k++]!=null) code = ((Integer)aa[k-1]).intValue();
		if (aa[k++]!=null) nb = ((Integer)aa[k-1]).intValue();
		// Each boolean flag flips its default rather than setting it to true.
		if (aa[k++]!=null) gmode = !gmode;
		if (aa[k++]!=null) verb = !verb;
		if (aa[k++]!=null) disp = !disp;
		if (aa[k++]!=null) mode1 = !mode1;
		
		// Start time, used to print the total processing time at the end.
		long jj = System.currentTimeMillis();
		
	// start process
		if (verb) System.out.println("Start at "+Calendar.getInstance().getTime());

		if (mode1) {
		// read image volume	
			if (verb) System.out.println("read image volume and convert to mask");
			// readVol delivers the dimensions at oo[0..2] and the voxels as one float array at
			// oo[3]. A longer result also carries the voxel sizes at oo[4..6], which then replace
			// the -x values.
			Object[] oo = xImageVolIO.readVol(ipth,'f',false);
			int mx = (Integer) oo[0];
			int my = (Integer) oo[1];
			int mz = (Integer) oo[2];
			float[] fp = (float[]) oo[3];
			int ip, iq;
			if (oo.length>9) {
				ip = ((Integer)oo[10]).intValue();
				iq = ((Integer)oo[11]).intValue();
			} else {
				ip = ((Integer)oo[7]).intValue();
				iq = ((Integer)oo[8]).intValue();
			}
			if (oo.length>=10) {
				d = new double[3];
				d[0] = ((Double)oo[4]).doubleValue();
				d[1] = ((Double)oo[5]).doubleValue();
				d[2] = ((Double)oo[6]).doubleValue();
			}
		
			if (verb) { 
				System.out.println("image volume mx: "+mx+", my: "+my+", mz: "+mz);
				if (d!=null) {
					System.out.println("dxyz: "+d[0]+", "+d[1]+", "+d[2]);
				}
			}
			if (disp) {
				xDisplay.DispVol(mx,my,1024,1024,2,fp,"original volume",true,2);
			}
			
		// threshold
			if (verb) System.out.println("threshold mask "+t1+" - "+t2);
			// Builds the working mask: 63 marks voxels inside the threshold window and 0 the rest,
			// so grown voxels can later be told apart by 127.
			byte[] bpix = new byte[fp.length];
			for (k=0; k<fp.length; k++) {
				if ((t1<=fp[k])&&(fp[k]<=t2)) {
					bpix[k] = 63;
				} else {
					bpix[k] = 0;
				}
			}
			// Dropping the reference lets the float volume be garbage-collected before the growing
			// step allocates its own buffers.
			fp = null;
			if (disp) {
				xDisplay.DispVol(mx,my,1024,1024,2,bpix,"thresholded mask",true,2);
			}
			
		// starting points
			if (verb) System.out.println("adjust starting points");
			int[] lpts = new int[0];
			int[] ipts = new int[0];
			if (pts!=null) {
				// Each start point becomes a flat volume index x + y*mx + z*mx*my. With mx=100 and
				// my=50, the point (3,4,2) gives 3+400+10000 = 10403. lpts keeps only the in-slice
				// part, 403.
				lpts = new int[pts.length/3];
				ipts = new int[pts.length/3];
				for (k=0; k<ipts.length; k++) {
					lpts[k] = pts[3*k+0]+(pts[3*k+1])*mx;
					ipts[k] = lpts[k]+(pts[3*k+2])*mx*my;
				}
			}
					
			if (verb) System.out.println("region growing");

			// The 2D neighbour counts are mapped onto 3D ones: 4 becomes 6 and 8 becomes 26.
			if (nb==4) nb = 6;
			else if (nb==8) nb = 26;
			// This call resolves to the Object overload with no bounds, so bpix is thresholded
			// with the byte defaults 1 to 127. Voxels labelled 63 are therefore growable and 0
			// voxels are not.
			int[] lpth = conreggro3D(mx, my, mz, d[0], d[1], d[2], ipts, nb, dd, code, null, bpix, nz);

			int lp = lpth.length;
			if (verb) System.out.println("number of grown voxels: "+lp);
			// Each returned flat index is a grown voxel, relabelled 127 over its previous 63.
			for (k=0; k<lp; k++) bpix[lpth[k]] = 127;

			if (disp) {
				xDisplay.DispVol(mx,my,1024,1024,2,bpix,"grown mask",true,2);
			}
		//  write tif images 
			if (opth!=null) {
				if (verb) System.out.println("write volume to tiff images");
				// keep only the grown voxels in the whole volume
				for (k=0; k<bpix.length; k++) if (bpix[k]!=127) bpix[k]=0;
				xImageVolIO.writeVol(opth, preamble, false, bpix, new int[]{mx, my, mz}, d);
			}	
		} else {
		// read image volume	
			if (verb) System.out.println("read image volume and convert to mask");
			// nreadVol gives the voxels as one float array per slice at oo[3]. The rest is read
			// the same way as in mode 1.
			Object[] oo = xImageVolIO.nreadVol(ipth,'f',false);
			int mx = (Integer) oo[0];
			int my = (Integer) oo[1];
			int mz = (Integer) oo[2];
			float[][] fp = (float[][]) oo[3];
			int ip, iq;
			if (oo.length>9) {
				ip = ((Integer)oo[10]).intValue();
				iq = ((Integer)oo[11]).intValue();
			} else {
				ip = ((Integer)oo[7]).intValue();
				iq = ((Integer)oo[8]).intValue();
			}
			if (oo.length>=10) {
				d = new double[3];
				d[0] = ((Double)oo[4]).doubleValue();
				d[1] = ((Double)oo[5]).doubleValue();
				d[2] = ((Double)oo[6]).doubleValue();
			}
		
			if (verb) { 
				System.out.println("image volume mx: "+mx+", my: "+my+", mz: "+mz);
				if (d!=null) {
					System.out.println("dxyz: "+d[0]+", "+d[1]+", "+d[2]);
				}
			}
			if (disp) {
				xDisplay.DispVol(mx,my,1024,1024,2,fp,"original volume",true,2);
			}
			
		// threshold
			if (verb) System.out.println("threshold mask "+t1+" - "+t2);
			// All slices are assumed to have the length of the first one, mx*my.
			byte[][] bpix = new byte[fp.length][fp[0].length];
			for (k=0; k<fp.length; k++) for (int j=0; j<fp[k].length; j++) {
				if ((t1<=fp[k][j])&&(fp[k][j]<=t2)) {
					bpix[k][j] = 63;
				} else {
					bpix[k][j] = 0;
				}
			}
			fp = null;
			if (disp) {
				xDisplay.DispVol(mx,my,1024,1024,2,bpix,"thresholded mask",true,2);
			}
			
		// starting points
			if (verb) System.out.println("adjust starting points");
			int[] lpts = new int[0];
			int[][] ipts = new int[0][];
			if (pts!=null) {
				lpts = new int[pts.length/3];
				// In mode 2 each start point is a pair {x + y*mx, z}. The point (3,4,2) with
				// mx=100 becomes {403, 2}.
				ipts = new int[pts.length/3][2];
				for (k=0; k<ipts.length; k++) {
					lpts[k] = pts[3*k+0]+(pts[3*k+1])*mx;
					ipts[k][0] = lpts[k];
					ipts[k][1] = pts[3*k+2];
				}
			}
					
			if (verb) System.out.println("region growing");

			if (nb==4) nb = 6;
			else if (nb==8) nb = 26;
			// Returns groups of {in-slice index, slice} pairs; lpth.length groups in total, each
			// of any length.
			int[][][] lpth = conreggro3D(mx, my, mz, d[0], d[1], d[2], ipts, nb, dd, code, null, bpix, nz);

			long lp = 0;
			// The grown count is summed as a long across all groups, since it is spread over
			// several arrays.
			for (k=0; k<lpth.length; k++) lp += lpth[k].length;
			if (verb) System.out.println("number of grown voxels: "+lp);
			
			for (k=0; k<lpth.length; k++) {
				for (int j=0; j<lpth[k].length; j++) {
					// Element [1] selects the slice and [0] the voxel within it, the reverse order
					// of the array access.
					bpix[lpth[k][j][1]][lpth[k][j][0]] = 127;
				}
			}

			if (disp) {
				xDisplay.DispVol(mx,my,1024,1024,2,bpix,"grown mask",true,2);
			}
		//  write tif images 
			if (opth!=null) {
				if (verb) System.out.println("write volume to tiff images");
				// Clears every voxel that was not grown, so the written volume holds only the
				// region at 127.
				for (k=0; k<mz; k++) for (int j=0; j<mx*my; j++) {
					if (bpix[k][j]!=127) bpix[k][j]=0;
				}
				xImageVolIO.writeVol(opth, preamble, false, bpix, new int[]{mx, my, mz}, d);
			}
		}
		// Reports the time since jj, formatted by xTimer.calcDHMS.
		if (verb) System.out.println("total processing time: "
			+xTimer.calcDHMS(System.currentTimeMillis()-jj));
	}

	////////////////////////////////////////////////////////////////////////
	// starting points
	public static int[] reggro3D(int mx, int my, int mz,
		int[] pts, int nb, 
		boolean[] msk) {
		// Plain region growing on a flat boolean mask: unit voxel size, no diameter constraint, no
		// border code, one process.
		return conreggro3D(mx, my, mz, 1, 1, 1, pts, nb, 0, 0, msk, 1);
	}
	  
	public static int[] reggro3D(int mx, int my, int mz,
		int[] pts, int nb, 
		boolean[] msk, int nz) {
		// Same as the overload above, but with nz parallel processes.
		return conreggro3D(mx, my, mz, 1, 1, 1, pts, nb, 0, 0, msk, nz);
	}
	  
	public static int[] conreggro3D(int mx, int my, int mz,
		int[] pts, int nb, double d,
		boolean[] msk) {
		// Constrained growth with diameter d on unit voxels, without a border code, in one
		// process.
		return conreggro3D(mx, my, mz, 1, 1, 1, pts, nb, d, 0, msk, 1);
	}
	  
	public static int[] conreggro3D(int mx, int my, int mz,
		int[] pts, int nb, double d,
		boolean[] msk, int nz) {
		return conreggro3D(mx, my, mz, 1, 1, 1, pts, nb, d, 0, msk, nz);
	}
	  
	public static int[] conreggro3D(int mx, int my, int mz,
		int[] pts, int nb, double d, int code,
		boolean[] msk, int nz) {
		// Same as above, but also passes the border code through to the full overload.
		return conreggro3D(mx, my, mz, 1, 1, 1, pts, nb, d, code, msk, nz);
	}

	public static int[] conreggro3D(int mx, int my, int mz,
		double dx, double dy, double dz,
		int[] pts, int nb, double d,
		int bordCode,
		boolean[] msk, int nz) {

		// A single slice is grown in 2D. Any nb above 6 becomes 8-connectivity and the rest
		// 4-connectivity, so nb=6 gives 4 and nb=18 gives 8.
		if (mz==1) {
			int nbt = 0;
			if (nb>6) nbt = 8;
			else nbt = 4;
			return xConstrRegGrow3D.conRegGrow2D(mx, my, dx, dy, pts, nbt, d, bordCode, msk, nz);
		} else {
			int nbt = 0;
			// In 3D, nb is rounded up to the next supported count, so nb=10 gives 18 and any nb
			// above 18 gives 26.
			if (nb<=6) nbt = 6;
			else if (nb<=18) nbt = 18;
			else nbt = 26;
			return xConstrRegGrow3D.conRegGrow3D(mx, my, mz, dx, dy, dz, pts, nbt, d, bordCode, msk, nz);
		}
	}

	////////////////////////////////////////////////////////////////////////
	// starting points
	public static int[][][] reggro3D(int mx, int my, int mz,
		int[][] pts, int nb, 
		boolean[][] msk) {
		// Per-slice counterpart of the flat overloads: start points are {in-slice index, slice}
		// pairs and msk holds one boolean array per slice.
		return conreggro3D(mx, my, mz, 1, 1, 1, pts, nb, 0, 0, msk, 1);
	}
	  
	public static int[][][] reggro3D(int mx, int my, int mz,
		int[][] pts, int nb, 
		boolean[][] msk, int nz) {
		return conreggro3D(mx, my, mz, 1, 1, 1, pts, nb, 0, 0, msk, nz);
	}
	  
	public static int[][][] conreggro3D(int mx, int my, int mz,
		int[][] pts, int nb, double d,
		boolean[][] msk) {
		return conreggro3D(mx, my, mz, 1, 1, 1, pts, nb, d, 0, msk, 1);
	}
	  
	public static int[][][] conreggro3D(int mx, int my, int mz,
		int[][] pts, int nb, double d, int code,
		boolean[][] msk, int nz) {
		return conreggro3D(mx, my, mz, 1, 1, 1, pts, nb, d, code, msk, nz);
	}

	public static int[][][] conreggro3D(int mx, int my, int mz,
		double dx, double dy, double dz,
		int[][] pts, int nb, double d,
		int bordCode,
		boolean[][] msk, int nz) {

		// With one slice, the per-slice form is reduced to the flat 2D call and the result is
		// wrapped back into pairs.
		if (mz==1) {
			int nbt = 0;
			if (nb>6) nbt = 8;
			else nbt = 4;
			
			// Only the in-slice index of each start point is kept; the slice number is dropped
			// because there is just slice 0.
			int[] plin = new int[pts.length];
			for (int j=0; j<pts.length; j++) {
				plin[j] = pts[j][0];
			}

			int[] lpth = xConstrRegGrow3D.conRegGrow2D(mx, my, dx, dy, plin, nbt, d, bordCode, msk[0], nz);
			// Each result pair keeps the grown index in [0], while [1] stays at its default 0, the
			// only slice.
			int[][][] dpth = new int[1][lpth.length][2];
			for (int k=0; k<lpth.length; k++) {
				dpth[0][k][0] = lpth[k];
			}

			return dpth;
		} else {
			int nbt = 0;
			if (nb<=6) nbt = 6;
			else if (nb<=18) nbt = 18;
			else nbt = 26;
			return xConstrRegGrow3D.conRegGrow3D(mx, my, mz, dx, dy, dz, pts, nbt, d, bordCode, msk, nz);
		}
	}

	////////////////////////////////////////////////////////////////////////
	// starting points; msk holds the optional lower and upper mask values, val the data
	public static int[] reggro3D(int mx, int my, int mz,
		int[] pts, int nb, 
		Object msk, Object val) {
		// Variant for typed data: val is turned into a boolean mask using optional bounds from
		// msk, then grown like a boolean mask.
		return conreggro3D(mx, my, mz, 1, 1, 1, pts, nb, 0, 0, msk, val, 1);
	}
	  
	public static int[] reggro3D(int mx, int my, int mz,
		int[] pts, int nb, 
		Object msk, Object val, int nz) {
		return conreggro3D(mx, my, mz, 1, 1, 1, pts, nb, 0, 0, msk, val, nz);
	}

	public static int[] reggro3D(int mx, int my, int mz,
		int[] pts, int nb, int code,
		Object msk, Object val, int nz) {
		return conreggro3D(mx, my, mz, 1, 1, 1, pts, nb, 0, code, msk, val, nz);
	}
	  
	public static int[] conreggro3D(int mx, int my, int mz,
		int[] pts, int nb, double d,
		Object msk, Object val) {
		return conreggro3D(mx, my, mz, 1, 1, 1, pts, nb, d, 0, msk, val, 1);
	}
	  
	public static int[] conreggro3D(int mx, int my, int mz,
		int[] pts, int nb, double d, int code,
		Object msk, Object val, int nz) {
		return conreggro3D(mx, my, mz, 1, 1, 1, pts, nb, d, code, msk, val, nz);
	}

	public static int[] conreggro3D(int mx, int my, int mz,
		double dx, double dy, double dz,
		int[] pts, int nb, double d,
		int bordCode,
		Object msk, Object val, int nz) {
			
		// Only one-dimensional primitive arrays are accepted as data. For any other val, including
		// null, the result is null and nothing is grown.
		if (!(val instanceof boolean[])
			&&!(val instanceof byte[])
			&&!(val instanceof short[])
			&&!(val instanceof int[])
			&&!(val instanceof long[])
			&&!(val instanceof float[])
			&&!(val instanceof double[])) {
			return null;
		}
		
		boolean[] bmsk = null;
		if (val instanceof boolean[]) {
			// A boolean array is used directly as the mask, and msk is ignored.
			bmsk = (boolean[]) val;
		} else {
			if (val instanceof byte[]) {
				byte[] vv = (byte[]) val;
				byte m1 = 1, m2 = 127;
				bmsk = new boolean[vv.length];
				// Bounds are taken from msk only if it is an array of the same element type with
				// at least two entries. Otherwise the range runs from 1 to the type's maximum, so
				// zero and negative values stay outside.
				if ((msk instanceof byte[])&&(((byte[])msk).length>=2)) {
					m1 = ((byte[])msk)[0];
					m2 = ((byte[])msk)[1];
				}
				for (int k=0; k<vv.length; k++) {
					// Both bounds are inclusive. With no msk, the byte data {0, 63, -1} gives the
					// mask {false, true, false}.
					if ((m1<=vv[k])&&(vv[k]<=m2)) bmsk[k] = true;
				}
			} else if (val instanceof short[]) {
				short[] vv = (short[]) val;
				short m1 = 1, m2 = 32767;
				bmsk = new boolean[vv.length];
				if ((msk instanceof short[])&&(((short[])msk).length>=2)) {
					m1 = ((short[])msk)[0];
					m2 = ((short[])msk)[1];
				}
				for (int k=0; k<vv.length; k++) {
					if ((m1<=vv[k])&&(vv[k]<=m2)) bmsk[k] = true;
				}
			} else if (val instanceof int[]) {
				int[] vv = (int[]) val;
				int m1 = 1, m2 = Integer.MAX_VALUE;
				bmsk = new boolean[vv.length];
				if ((msk instanceof int[])&&(((int[])msk).length>=2)) {
					m1 = ((int[])msk)[0];
					m2 = ((int[])msk)[1];
				}
				for (int k=0; k<vv.length; k++) {
					if ((m1<=vv[k])&&(vv[k]<=m2)) bmsk[k] = true;
				}
			} else if (val instanceof long[]) {
				long[] vv = (long[]) val;
				long m1 = 1, m2 = Long.MAX_VALUE;
				bmsk = new boolean[vv.length];
				if ((msk instanceof long[])&&(((long[])msk).length>=2)) {
					m1 = ((long[])msk)[0];
					m2 = ((long[])msk)[1];
				}
				for (int k=0; k<vv.length; k++) {
					if ((m1<=vv[k])&&(vv[k]<=m2)) bmsk[k] = true;
				}
			} else if (val instanceof float[]) {
				float[] vv = (float[]) val;
				// The default lower bound 1.0 also excludes fractional values between 0 and 1, not
				// only zero and negatives.
				float m1 = 1.0f, m2 = Float.MAX_VALUE;
				bmsk = new boolean[vv.length];
				if ((msk instanceof float[])&&(((float[])msk).length>=2)) {
					m1 = ((float[])msk)[0];
					m2 = ((float[])msk)[1];
				}
				for (int k=0; k<vv.length; k++) {
					if ((m1<=vv[k])&&(vv[k]<=m2)) bmsk[k] = true;
				}
			} else if (val instanceof double[]) {
				double[] vv = (double[]) val;
				double m1 = 1.0, m2 = Double.MAX_VALUE;
				bmsk = new boolean[vv.length];
				if ((msk instanceof double[])&&(((double[])msk).length>=2)) {
					m1 = ((double[])msk)[0];
					m2 = ((double[])msk)[1];
				}
				for (int k=0; k<vv.length; k++) {
					if ((m1<=vv[k])&&(vv[k]<=m2)) bmsk[k] = true;
				}
			}
		}

		// The mask built here replaces the data, and the boolean overload does the growing.
		return conreggro3D(mx, my, mz, dx, dy, dz, pts, nb, d, bordCode, bmsk, nz);
	}

	////////////////////////////////////////////////////////////////////////
	// starting points; msk holds the optional lower and upper mask values, val the data
	public static int[][][] reggro3D(int mx, int my, int mz,
		int[][] pts, int nb, 
		Object msk, Object val) {
		// Per-slice counterpart of the typed-data overloads: val holds one array per slice, and
		// msk still holds a flat pair of bounds.
		return conreggro3D(mx, my, mz, 1, 1, 1, pts, nb, 0, 0, msk, val, 1);
	}
	  
	public static int[][][] reggro3D(int mx, int my, int mz,
		int[][] pts, int nb, 
		Object msk, Object val, int nz) {
		return conreggro3D(mx, my, mz, 1, 1, 1, pts, nb, 0, 0, msk, val, nz);
	}
	  
	public static int[][][] reggro3D(int mx, int my, int mz,
		int[][] pts, int nb, int code,
		Object msk, Object val, int nz) {
		return conreggro3D(mx, my, mz, 1, 1, 1, pts, nb, 0, code, msk, val, nz);
	}
	  
	public static int[][][] conreggro3D(int mx, int my, int mz,
		int[][] pts, int nb, double d,
		Object msk, Object val) {
		return conreggro3D(mx, my, mz, 1, 1, 1, pts, nb, d, 0, msk, val, 1);
	}
	  
	public static int[][][] conreggro3D(int mx, int my, int mz,
		int[][] pts, int nb, double d, int code,
		Object msk, Object val, int nz) {
		return conreggro3D(mx, my, mz, 1, 1, 1, pts, nb, d, code, msk, val, nz);
	}

	public static int[][][] conreggro3D(int mx, int my, int mz,
		double dx, double dy, double dz,
		int[][] pts, int nb, double d,
		int bordCode,
		Object msk, Object val, int nz) {
			
		// Only two-dimensional primitive arrays are accepted; for anything else the result is
		// null.
		if (!(val instanceof boolean[][])
			&&!(val instanceof byte[][])
			&&!(val instanceof short[][])
			&&!(val instanceof int[][])
			&&!(val instanceof long[][])
			&&!(val instanceof float[][])
			&&!(val instanceof double[][])) {
			return (int[][][]) null;
		}
		
		boolean[][] bmsk = (boolean[][]) null;
		if (val instanceof boolean[][]) {
			bmsk = (boolean[][]) val;
		} else {
			if (val instanceof byte[][]) {
				byte[][] vv = (byte[][]) val;
				byte m1 = 1, m2 = 127;
				// The mask copies the number of slices from vv and the slice length from the first
				// slice.
				bmsk = new boolean[vv.length][vv[0].length];
				// The bounds array is one-dimensional even here, for example a byte array of two
				// values used for byte data in every slice.
				if ((msk instanceof byte[])&&(((byte[])msk).length>=2)) {
					m1 = ((byte[])msk)[0];
					m2 = ((byte[])msk)[1];
				}
				for (int k=0; k<vv.length; k++) {
					for (int j=0; j<vv[k].length; j++) {
						if ((m1<=vv[k][j])&&(vv[k][j]<=m2)) bmsk[k][j] = true;
					}
				}
			} else if (val instanceof short[][]) {
				short[][] vv = (short[][]) val;
				short m1 = 1, m2 = 32767;
				bmsk = new boolean[vv.length][vv[0].length];
				if ((msk instanceof short[])&&(((short[])msk).length>=2)) {
					m1 = ((short[])msk)[0];
					m2 = ((short[])msk)[1];
				}
				for (int k=0; k<vv.length; k++) {
					for (int j=0; j<vv[k].length; j++) {
						if ((m1<=vv[k][j])&&(vv[k][j]<=m2)) bmsk[k][j] = true;
					}
				}
			} else if (val instanceof int[][]) {
				int[][] vv = (int[][]) val;
				int m1 = 1, m2 = Integer.MAX_VALUE;
				bmsk = new boolean[vv.length][vv[0].length];
				if ((msk instanceof int[])&&(((int[])msk).length>=2)) {
					m1 = ((int[])msk)[0];
					m2 = ((int[])msk)[1];
				}
				for (int k=0; k<vv.length; k++) {
					for (int j=0; j<vv[k].length; j++) {
						if ((m1<=vv[k][j])&&(vv[k][j]<=m2)) bmsk[k][j] = true;
					}
				}
			} else if (val instanceof long[][]) {
				long[][] vv = (long[][]) val;
				long m1 = 1, m2 = Long.MAX_VALUE;
				bmsk = new boolean[vv.length][vv[0].length];
				if ((msk instanceof long[])&&(((long[])msk).length>=2)) {
					m1 = ((long[])msk)[0];
					m2 = ((long[])msk)[1];
				}
				for (int k=0; k<vv.length; k++) {
					for (int j=0; j<vv[k].length; j++) {
						if ((m1<=vv[k][j])&&(vv[k][j]<=m2)) bmsk[k][j] = true;
					}
				}
			} else if (val instanceof float[][]) {
				float[][] vv = (float[][]) val;
				float m1 = 1.0f, m2 = Float.MAX_VALUE;
				bmsk = new boolean[vv.length][vv[0].length];
				if ((msk instanceof float[])&&(((float[])msk).length>=2)) {
					m1 = ((float[])msk)[0];
					m2 = ((float[])msk)[1];
				}
				for (int k=0; k<vv.length; k++) { 
					for (int j=0; j<vv[k].length; j++) {
						if ((m1<=vv[k][j])&&(vv[k][j]<=m2)) bmsk[k][j] = true;
					}
				}
			} else if (val instanceof double[][]) {
				double[][] vv = (double[][]) val;
				double m1 = 1.0, m2 = Double.MAX_VALUE;
				bmsk = new boolean[vv.length][vv[0].length];
				if ((msk instanceof double[])&&(((double[])msk).length>=2)) {
					m1 = ((double[])msk)[0];
					m2 = ((double[])msk)[1];
				}
				for (int k=0; k<vv.length; k++) {
					for (int j=0; j<vv[k].length; j++) {
						if ((m1<=vv[k][j])&&(vv[k][j]<=m2)) bmsk[k][j] = true;
					}
				}
			}
		}

		// Hands the per-slice boolean mask to the per-slice boolean overload, which picks 2D or 3D
		// growth.
		return conreggro3D(mx, my, mz, dx, dy, dz, pts, nb, d, bordCode, bmsk, nz);
	}
}

// comments
/*******************************************************************************
***                                                                          ***
*** This is a program for region growing on an image volume.                 ***
***                       Usage: xnnnRegGrow3D -arg val ...                  ***
*** arguments/values:                                                        ***
***     -i <inputPath>  (s): Input path for image volume.  (Default: null)   ***
***     -o <outputPath> (s): Output path for image volume. (Default: null)   ***
***     -p <preamble>   (s): Preamble for new image(s).    (Default: x)      ***
***     -t <t_low t_high>    (d): Threshold for reg grow, lower and upper.    ***
***                          (Default: 0.0, 128.0)                           ***
***     -x <dx dy [dz]> (d): Voxel size in x,y,z.          (Default: 1,1,1)  ***
***     -s <sx sy sz ...>  (i): Starting xyz points.       (Default: null)   ***
***     -w <dd>          (d): Diameter for constrained reg grow.             ***
***                          (Default: 0.0)                                  ***
***     -z <num>         (i): Number of parallel processes.                  ***
***                          (Default: avail procs)                          ***
***     -r <code>        (i): Border codes for growing.                      ***
***                          0: no filling,                                  ***
***                          bit 0 x-direction, bit 1 y-direction,           ***
***                          (2D: bit 0 y edges, bit 1 x-edges)              ***
***     -b <neighbours>  (i): Number of neighbours for region growing        ***
***                          (possible values: 6, 18, 26). (Default: 6)      ***
***     -c               (b): Make color labels (instead of gray level       ***
***                          bands)?  (Default: false)                       ***
***     -v               (b): Verbose?  (Default: false)                     ***
***     -d               (b): Display images? (Default: false)               ***
***     -m               (b): Calculation mode 1 (instead of 2)?             ***
***                          (Default: false)                                ***
***                                                                          ***
*******************************************************************************/
