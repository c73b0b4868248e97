package xjava.morph;

import java.io.PrintStream;

import xjava.particle.xDiscPartLabeln;
import xjava.utilities.xBigArrInt2;

/**
 * Connected-component labelling of boolean masks and of int or float label images, in 2D
 * (x + y*mx) and 3D (flat x + y*mx + z*mx*my, or slice arrays [z][x + y*mx]).
 * Labels run from 1 in scan order of each component's first voxel, 0 is background.
 * Neighbourhoods are 4 or 8 in 2D and 6, 18 or 26 in 3D; where none is given, 8 in 2D and
 * 26 in 3D are used. Masks are labelled by the two-pass scheme of xDiscPartLabeln; label images
 * are labelled by value here, so touching regions of different values stay apart. 3D masks are
 * labelled in z-slabs by Labeln3DThread when more than one thread is asked for, and the slab
 * labels are merged across the slab borders.
 */
public class xnLabeln
{
	public static PrintStream ps = System.out;


	//////////////////////////////////////
	////			LABEL IMAGES

	/** Labels a label image by value: neighbours join only if their values are equal. */
	public static int[][] labeln(int mx, int my, int mz, int[][] v, int bg)
	{
		return labeln(mx, my, mz, v, bg, true);
	}

	/**
	 * Labels the non-background voxels of v ([z][x+y*mx]). With discriminate set, neighbours join
	 * only if their values are equal; without, every non-background neighbour joins.
	 */
	public static int[][] labeln(int mx, int my, int mz, int[][] v, int bg, boolean discriminate)
	{
		// The default neighbourhood is 8 for a single plane and 26 for a volume.
		int nb = (mz == 1) ? 8 : 26;
		if (discriminate) return labelv(mx, my, mz, v, bg, nb);
		boolean[][] m = new boolean[mz][];
		for (int z=0; z<mz; z++)
		{
			m[z] = new boolean[v[z].length];
			for (int i=0; i<m[z].length; i++) m[z][i] = v[z][i] != bg;
		}
		return labelMask(mx, my, mz, m, nb);
	}

	/** Float version of labeln by value; NaN values equal a NaN background. */
	public static int[][] labeln(int mx, int my, int mz, float[][] v, float bg)
	{
		return labeln(mx, my, mz, v, bg, true);
	}

	/** Float version; the values are compared by their bits, so NaN equals NaN and -0 equals 0. */
	public static int[][] labeln(int mx, int my, int mz, float[][] v, float bg, boolean discriminate)
	{
		int[][] iv = new int[v.length][];
		for (int z=0; z<v.length; z++)
		{
			iv[z] = new int[v[z].length];
			// Adding +0.0f turns -0 into +0, and floatToIntBits maps every NaN to one bit pattern,
			// so equal values compare equal as ints.
			for (int i=0; i<iv[z].length; i++) iv[z][i] = Float.floatToIntBits(v[z][i]+0.0f);
		}
		return labeln(mx, my, mz, iv, Float.floatToIntBits(bg+0.0f), discriminate);
	}

	/** Relabels a 2D label image by value into consecutive labels. */
	public static int[] nlabeln(int mx, int my, int[] labs, int bg, int nb, int np)
	{
		return labelv(mx, my, 1, new int[][] {labs}, bg, nb)[0];
	}

	/** Relabels a flat 3D label volume by value into consecutive labels. */
	public static int[] nlabeln(int mx, int my, int mz, int[] labs, int bg, int nb, int np)
	{
		// slices copies the flat input, so the caller's array is not changed.
		return flat(labelv(mx, my, mz, slices(mx*my, mz, labs), bg, nb));
	}

	/** Relabels a slice-array label volume by value into consecutive labels. */
	public static int[][] nlabeln(int mx, int my, int mz, int[][] labs, int bg, int nb, int np)
	{
		return labelv(mx, my, mz, labs, bg, nb);
	}

	/** Index buffers of the components of a flat 3D label volume labelled by value. */
	public static int[][] labelnBuf(int mx, int my, int mz, int[] labs, int bg, int nb, int np)
	{
		return xDiscPartLabeln.labelnBuf(nlabeln(mx, my, mz, labs, bg, nb, np));
	}

	/** Index buffers of a 2D label image, 8 neighbours; discriminate as in labeln. */
	public static int[][] labelnBuf(int mx, int my, int[] labs, int bg, boolean discriminate)
	{
		// With mz = 1, labeln uses 8 neighbours.
		return xDiscPartLabeln.labelnBuf(labeln(mx, my, 1, new int[][] {labs}, bg, discriminate)[0]);
	}


	//////////////////////////////////////
	////			MASKS

	/** Label image of a 2D mask. */
	public static int[] nlabeln(int mx, int my, boolean[] m, int nb, int np)
	{
		return labelMask(mx, my, 1, new boolean[][] {m}, nb)[0];
	}

	/** Label volume of a flat 3D mask, labelled in np z-slabs in parallel. */
	public static int[] nlabeln(int mx, int my, int mz, boolean[] m, int nb, int np)
	{
		return flat(labelnThr(mx, my, mz, slices(mx*my, mz, m), nb, np));
	}

	/** Index buffers (x+y*mx) of the components of a 2D mask. */
	public static int[][] labelnBuf(int mx, int my, boolean[] m, int nb, int np)
	{
		return xDiscPartLabeln.labelnBuf(nlabeln(mx, my, m, nb, np));
	}

	/** Index buffers (x+y*mx+z*mx*my) of the components of a flat 3D mask. */
	public static int[][] labelnBuf(int mx, int my, int mz, boolean[] m, int nb, int np)
	{
		return xDiscPartLabeln.labelnBuf(nlabeln(mx, my, mz, m, nb, np));
	}

	/** Single-threaded form of labelnBuf; verbose prints the number of components. */
	public static int[][] labelnBuf(int mx, int my, int mz, boolean[] m, int nb, boolean verbose)
	{
		// One thread, so the volume is labelled in one piece.
		int[][] buf = labelnBuf(mx, my, mz, m, nb, 1);
		if (verbose) ps.println("xnLabeln: "+buf.length+" components");
		return buf;
	}

	/** Buffers of a slice-array mask, entries {x+y*mx, z}; verbose prints the number of components. */
	public static int[][][] labelnBuf(int mx, int my, int mz, boolean[][] m, int nb, boolean verbose)
	{
		int[][][] buf = xDiscPartLabeln.labelnBuf(labelMask(mx, my, mz, m, nb));
		if (verbose) ps.println("xnLabeln: "+buf.length+" components");
		return buf;
	}

	/**
	 * Buffers of a slice-array mask labelled in np z-slabs, laid out [label][chunk][entry] with
	 * entries {x+y*mx, z} and at most Integer.MAX_VALUE/2 entries per chunk.
	 */
	public static int[][][][] labelnBuf(int mx, int my, int mz, boolean[][] m, int nb, int np)
	{
		int[][] labs = labelnThr(mx, my, mz, m, nb, np);
		long[] cnt = count(labs);
		// Example: a component of 2,500,000,000 voxels gives ld = 2 full chunks of 1,073,741,823
		// plus one chunk of 352,516,354.
		int maxint = Integer.MAX_VALUE/2;
		// count returns max label + 1 entries, so an all-background mask gives zero components.
		int[][][][] buf = new int[cnt.length-1][][][];
		for (int l=1; l<cnt.length; l++)
		{
			int ld = (int)(cnt[l]/maxint), lm = (int)(cnt[l]%maxint);
			buf[l-1] = new int[ld + (lm > 0 ? 1 : 0)][][];
			for (int j=0; j<buf[l-1].length; j++) buf[l-1][j] = new int[(j < ld) ? maxint : lm][];
		}
		// Positions are long because one component may hold more than Integer.MAX_VALUE entries.
		long[] pos = new long[cnt.length];
		for (int z=0; z<mz; z++)
		{
			for (int i=0; i<labs[z].length; i++)
			{
				int l = labs[z][i];
				if (l > 0)
				{
					// Entries keep scan order: z outer, then x+y*mx.
					buf[l-1][(int)(pos[l]/maxint)][(int)(pos[l]%maxint)] = new int[] {i, z};
					pos[l]++;
				}
			}
		}
		return buf;
	}

	/**
	 * Buffers of a slice-array mask of any size (26 neighbours, 8 if mz is 1), one xBigArrInt2 per
	 * component with the columns {x+y*mx, z}; verbose prints the number of components.
	 */
	public static xBigArrInt2[] labelnBufB(int mx, int my, int mz, boolean[][] m, boolean verbose)
	{
		int[][] labs = labelMask(mx, my, mz, m, (mz == 1) ? 8 : 26);
		long[] cnt = count(labs);
		xBigArrInt2[] buf = new xBigArrInt2[cnt.length-1];
		// Two columns per entry: 0 holds x+y*mx, 1 holds z.
		for (int l=1; l<cnt.length; l++) buf[l-1] = new xBigArrInt2(cnt[l], 2);
		long[] pos = new long[cnt.length];
		for (int z=0; z<mz; z++)
		{
			for (int i=0; i<labs[z].length; i++)
			{
				int l = labs[z][i];
				if (l > 0)
				{
					buf[l-1].set(pos[l], 0, i);
					// The position advances only after both columns of the entry are set.
					buf[l-1].set(pos[l]++, 1, z);
				}
			}
		}
		if (verbose) ps.println("xnLabeln: "+buf.length+" components");
		return buf;
	}


	//////////////////////////////////////
	////			SLAB THREADS

	/**
	 * Slab worker run by Labeln3DThread: labels the z-planes startZ..endZ (both included) of vol
	 * on their own and puts the slab's labels, 1..n, into labelBuf[startZ..endZ].
	 */
	public static void labeln(int mx, int my, int mz, boolean[][] vol, int nb, int startZ, int endZ, int[][] labelBuf)
	{
		// The slab shares the plane arrays of vol; no voxel data is copied.
		boolean[][] slab = new boolean[endZ-startZ+1][];
		for (int z=startZ; z<=endZ; z++) slab[z-startZ] = vol[z];
		int[][] labs = labelMask(mx, my, slab.length, slab, nb);
		// Each thread writes only its own planes startZ..endZ, so no two threads write the same
		// entry of labelBuf.
		for (int z=startZ; z<=endZ; z++) labelBuf[z] = labs[z-startZ];
	}

	/**
	 * Labels a slice-array mask. With np > 1 the volume is cut into up to np z-slabs, each
	 * labelled by a Labeln3DThread; the slab labels are then joined across the slab borders and
	 * renumbered, which gives the same labels as labelling in one piece.
	 */
	private static int[][] labelnThr(int mx, int my, int mz, boolean[][] vol, int nb, int np)
	{
		// There are never more slabs than planes, so every slab has at least one plane.
		int ns = Math.min(np, mz);
		// Only 6, 18 and 26 neighbours are split into slabs; any other nb is labelled in one
		// piece.
		if (ns <= 1 || (nb != 6 && nb != 18 && nb != 26)) return labelMask(mx, my, mz, vol, nb);

		int[][] labs = new int[mz][];
		int[] z0 = new int[ns+1];
		// Computed in long so s*mz cannot overflow. Example: mz = 10, ns = 3 gives z0 = {0, 3, 6,
		// 10}, so the slabs are planes 0-2, 3-5 and 6-9.
		for (int s=0; s<=ns; s++) z0[s] = (int)((long)s*mz/ns);
		Labeln3DThread[] thr = new Labeln3DThread[ns];
		for (int s=0; s<ns; s++)
		{
			thr[s] = new Labeln3DThread(mx, my, mz, vol, nb, z0[s], z0[s+1]-1, labs);
			thr[s].start();
		}
		for (int s=0; s<ns; s++)
		{
			try
			{
				thr[s].join();
			}
			catch (InterruptedException e)
			{
				// The interrupt is rethrown unchecked; labs is then not complete.
				throw new RuntimeException(e);
			}
		}

		// slab s holds the labels off[s]+1 .. off[s+1] of one table
		int[] off = new int[ns+1];
		for (int s=0; s<ns; s++)
		{
			int lmax = 0;
			for (int z=z0[s]; z<z0[s+1]; z++)
				for (int i=0; i<labs[z].length; i++) if (labs[z][i] > lmax) lmax = labs[z][i];
			// Example: slabs with 3 and 5 labels give off = {0, 3, 8}, so label 2 of slab 1
			// becomes table entry 5.
			off[s+1] = off[s] + lmax;
		}
		// Entry 0 stays unused so that 0 can mean background.
		int[] par = new int[off[ns]+1];
		for (int i=0; i<par.length; i++) par[i] = i;

		// join the labels of the first plane of each slab with those of the last plane before it
		int[][] nbs = xDiscPartLabeln.createNeighbours(mx, my, mz, nb, true);
		for (int s=1; s<ns; s++)
		{
			int[] lo = labs[z0[s]-1], up = labs[z0[s]];
			for (int i=0, y=0; y<my; y++)
			{
				for (int x=0; x<mx; x++, i++)
				{
					if (up[i] == 0) continue;
					for (int j=0; j<nbs[0].length; j++)
					{
						int x2 = x+nbs[1][j], y2 = y+nbs[2][j];
						// Only the neighbours with dz = -1 are checked, so each pair across the
						// border is seen once, from its upper voxel. The x2, y2 bounds keep a
						// neighbour from wrapping to the opposite row edge.
						if (nbs[3][j] == -1 && 0 <= x2 && x2 < mx && 0 <= y2 && y2 < my && lo[i+nbs[0][j]] > 0)
							union(par, off[s]+up[i], off[s-1]+lo[i+nbs[0][j]]);
					}
				}
			}
		}
		// The smaller root is the parent, and table order follows slab order and scan order within
		// a slab. Each merged component therefore gets the number of its first voxel in scan
		// order, as it would when labelled in one piece.
		int[] nlab = renumber(par);
		for (int s=0; s<ns; s++)
			for (int z=z0[s]; z<z0[s+1]; z++)
				for (int i=0; i<labs[z].length; i++)
					if (labs[z][i] > 0) labs[z][i] = nlab[off[s]+labs[z][i]];
		return labs;
	}


	//////////////////////////////////////
	////			CORE

	/**
	 * Labels a slice-array mask with the two-pass labeller of xDiscPartLabeln (as 0/1 with
	 * threshold 0.5). A single plane with 4 or 8 neighbours goes to its 2D form.
	 */
	private static int[][] labelMask(int mx, int my, int mz, boolean[][] m, int nb)
	{
		double[][] d = new double[mz][];
		for (int z=0; z<mz; z++)
		{
			d[z] = new double[m[z].length];
			for (int i=0; i<d[z].length; i++) if (m[z][i]) d[z][i] = 1;
		}
		// The 2D form is used only for a single plane with 4 or 8 neighbours.
		if (mz == 1 && (nb == 4 || nb == 8)) return new int[][] {xDiscPartLabeln.labeln(mx, my, 1, 1, d[0], 0.5, nb)};
		return xDiscPartLabeln.labeln(mx, my, mz, 1, 1, 1, d, 0.5, nb);
	}

	/**
	 * Two-pass labelling by value: a voxel unequal to bg joins each earlier neighbour (in scan
	 * order) of the same value. In a single plane, 4 and 8 neighbours are taken as the in-plane
	 * parts of 6 and 18.
	 */
	private static int[][] labelv(int mx, int my, int mz, int[][] v, int bg, int nb)
	{
		if (mz == 1 && nb == 4) nb = 6;
		if (mz == 1 && nb == 8) nb = 18;
		int[][] nbs = xDiscPartLabeln.createNeighbours(mx, my, mz, nb, true);
		// keep the neighbours visited before the voxel itself
		int nn = 0;
		int[][] bk = new int[4][nbs[0].length];
		for (int j=0; j<nbs[0].length; j++)
		{
			// Keeps the neighbours earlier in scan order: dz < 0, or dz = 0 and dy < 0, or dz = dy
			// = 0 and dx < 0. For 26 neighbours this keeps 9 + 3 + 1 = 13.
			if (nbs[3][j] < 0 || (nbs[3][j] == 0 && (nbs[2][j] < 0 || (nbs[2][j] == 0 && nbs[1][j] < 0))))
			{
				for (int k=0; k<4; k++) bk[k][nn] = nbs[k][j];
				nn++;
			}
		}
		int[][] labs = new int[mz][mx*my];
		// Entry 0 is never used as a label; the table doubles as labels are added.
		int[] par = new int[Math.max(mx, 2)];
		int lbls = 1;
		for (int z=0; z<mz; z++)
		{
			for (int i=0, y=0; y<my; y++)
			{
				for (int x=0; x<mx; x++, i++)
				{
					int val = v[z][i];
					if (val == bg) continue;
					int l = 0;
					for (int j=0; j<nn; j++)
					{
						int x2 = x+bk[1][j], y2 = y+bk[2][j], z2 = z+bk[3][j];
						// No z2 < mz test is needed, because only neighbours with dz <= 0 are
						// kept.
						if (0 <= x2 && x2 < mx && 0 <= y2 && y2 < my && 0 <= z2)
						{
							int i2 = i+bk[0][j];
							if (labs[z2][i2] > 0 && v[z2][i2] == val)
							{
								// The first equal neighbour gives the label, and later ones are
								// joined to it. l need not be a root, since union looks up the
								// roots itself.
								if (l == 0) l = labs[z2][i2];
								else union(par, l, labs[z2][i2]);
							}
						}
					}
					if (l == 0)
					{
						if (lbls >= par.length)
						{
							// Doubling is capped at Integer.MAX_VALUE-8 so the new length stays a
							// valid array size.
							int[] par2 = new int[(int)Math.min(2L*par.length, Integer.MAX_VALUE-8)];
							System.arraycopy(par, 0, par2, 0, par.length);
							par = par2;
						}
						par[lbls] = lbls;
						l = lbls++;
					}
					labs[z][i] = l;
				}
			}
		}
		// Trimmed to the labels actually given, so renumber sees only those.
		int[] par2 = new int[lbls];
		System.arraycopy(par, 0, par2, 0, lbls);
		int[] nlab = renumber(par2);
		for (int z=0; z<mz; z++)
			for (int i=0; i<labs[z].length; i++) labs[z][i] = nlab[labs[z][i]];
		return labs;
	}

	/** Joins the sets of a and b; the smaller root becomes the parent. */
	private static void union(int[] par, int a, int b)
	{
		a = find(par, a);
		b = find(par, b);
		// renumber relies on the root being the smallest member of each set.
		if (a < b) par[b] = a;
		else if (b < a) par[a] = b;
	}

	private static int find(int[] par, int a)
	{
		while (par[a] != a)
		{
			// Path halving: each visited entry is pointed at its grandparent, which shortens later
			// finds.
			par[a] = par[par[a]];
			a = par[a];
		}
		return a;
	}

	/** New consecutive labels (1.. in order of the roots, 0 stays 0) for every entry of par. */
	private static int[] renumber(int[] par)
	{
		int[] nlab = new int[par.length];
		int n = 0;
		for (int i=1; i<par.length; i++)
		{
			// a root is smaller than all members of its set, so it is numbered first
			int r = find(par, i);
			nlab[i] = (r == i) ? ++n : nlab[r];
		}
		return nlab;
	}

	/** Number of voxels per label; entry 0 counts background. */
	private static long[] count(int[][] labs)
	{
		int lmax = 0;
		for (int z=0; z<labs.length; z++)
			for (int i=0; i<labs[z].length; i++) if (labs[z][i] > lmax) lmax = labs[z][i];
		// Assumes the labels run consecutively from 1, as they do after renumber.
		long[] cnt = new long[lmax+1];
		for (int z=0; z<labs.length; z++)
			for (int i=0; i<labs[z].length; i++) cnt[labs[z][i]]++;
		return cnt;
	}

	private static boolean[][] slices(int mxy, int mz, boolean[] m)
	{
		boolean[][] s = new boolean[mz][mxy];
		for (int z=0; z<mz; z++) System.arraycopy(m, z*mxy, s[z], 0, mxy);
		return s;
	}

	private static int[][] slices(int mxy, int mz, int[] m)
	{
		int[][] s = new int[mz][mxy];
		for (int z=0; z<mz; z++) System.arraycopy(m, z*mxy, s[z], 0, mxy);
		return s;
	}

	private static int[] flat(int[][] s)
	{
		// s must have at least one slice, and all slices must have the length of the first.
		int mxy = s[0].length;
		int[] f = new int[s.length*mxy];
		for (int z=0; z<s.length; z++) System.arraycopy(s[z], 0, f, z*mxy, mxy);
		return f;
	}
}
