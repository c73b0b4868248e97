package xjava.topology;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import xjava.morph.xEucDistTransDxyzF32;

/**
 * <p>Description: topology preserving thinning of a 2D or 3D mask (x fastest) to its medial lines.</p>
 * All methods remove only border voxels (background on one side, object on the opposite side) that
 * are simple (26/6 topology in 3D, 8/4 in 2D, i.e. when all mask voxels lie in one z slice) and no
 * end points (one neighbour); the candidates of a pass are taken on the image as it was and removed
 * one by one after a re-check. The methods differ in the passes and the order of removal:
 * 0 Palagyi: six directional subiterations U, D, N, S, E, W (four in 2D) (Palagyi K., Kuba A.,
 *   Pattern Recognition Letters 19, 1998; the re-check takes the place of its deletion templates);
 * 1 modified Palagyi: as 0, but only voxels up to the current level of the distance map are
 *   taken, in the order of their distance, the level rising when nothing more can be removed;
 * 2 sequential liquidation: three subiterations (two in 2D), one per axis, open to either side,
 *   the candidates removed one by one in raster order;
 * 3 isotropic liquidation: as 2, but by rising distance level and in the order of the distance;
 * 4 parallel liquidation: as 2, the candidates removed by eight subfields (x, y, z parity): the
 *   voxels of one subfield are never neighbours, so they are removed at once;
 * 6, 7: 0, 1 followed by 'unsplit shrink': passes over the skeleton voxels in ascending
 *   distance order that remove each voxel simple at its turn, end points too, repeated until a pass
 *   removes nothing, so no part is split or lost: branches running out towards the surface are shrunk away.
 */
public class xzNetwork {
	public static PrintStream ps = System.out;

	private static final int C = 13; // centre of the 3 x 3 x 3 neighbourhood, index dx+1 + 3(dy+1) + 9(dz+1)
	private static final int[] ADJ6 = new int[27], ADJ26 = new int[27];
	/**
	 * 27-bit masks, one bit per neighbourhood position; bit C is never set.
	 */
	private static int ALL, N18, N6, PLANE, N4;
	/**
	 * Thinning in 2D uses only entries 2 to 5 (no z step).
	 */
	private static final int[][] FACES = { { 0, 0, -1 }, { 0, 0, 1 }, { 0, -1, 0 }, { 0, 1, 0 }, { 1, 0, 0 }, { -1, 0, 0 } }; // U D N S E W
	static {
		for (int a = 0; a < 27; ++a) {
			int ax = a % 3 - 1, ay = a / 3 % 3 - 1, az = a / 9 - 1;
			int d = Math.abs(ax) + Math.abs(ay) + Math.abs(az);
			if (a != C) {
				ALL |= 1 << a;
				if (d <= 2) N18 |= 1 << a;
				if (d == 1) N6 |= 1 << a;
				if (az == 0) PLANE |= 1 << a;
				if (az == 0 && d == 1) N4 |= 1 << a;
			}
			for (int b = 0; b < 27; ++b) {
				int ex = Math.abs(b % 3 - 1 - ax), ey = Math.abs(b / 3 % 3 - 1 - ay), ez = Math.abs(b / 9 - 1 - az);
				// ADJ26[a] holds the positions that touch a inside the 3 x 3 x 3 block; ADJ6[a]
				// only those sharing a face with a.
				if (b != a && ex <= 1 && ey <= 1 && ez <= 1) {
					ADJ26[a] |= 1 << b;
					if (ex + ey + ez == 1) ADJ6[a] |= 1 << b;
				}
			}
		}
	}

	/* ----------------------------------------------------------------------- */

	public static boolean[] thinning(int method, int mx, int my, int mz, boolean[] mask, boolean testPrint) {
		// Works on a copy, so mask is left unchanged.
		boolean[] m = mask.clone();
		int mxy = mx * my, z0 = -1, n = 0;
		boolean flat = true;
		for (int k = 0; k < m.length; ++k) {
			if (m[k]) {
				n++;
				if (z0 < 0) z0 = k / mxy;
				// 2D if all mask voxels lie in one z slice; an empty mask also counts as 2D.
				flat &= k / mxy == z0;
			}
		}
		// The distance map is taken once on the input mask with unit voxels, and it orders removal
		// for every pass.
		float[] dist = xEucDistTransDxyzF32.calcDist(mx, my, mz, 1.0, 1.0, 1.0, mask);
		int base = method > 5 ? method - 6 : method;
		int[] all = flat ? new int[] { 2, 3, 4, 5 } : new int[] { 0, 1, 2, 3, 4, 5 };
		// Palagyi gives 6 subiterations (4 in 2D) of one direction each, the liquidations 3 (2) of
		// an opposite pair, for example {U, D}.
		int sn = base <= 1 ? 1 : 2; // directions per subiteration: Palagyi one, the liquidations both of an axis
		int[][] subs = new int[all.length / sn][];
		for (int s = 0; s < subs.length; ++s) subs[s] = Arrays.copyOfRange(all, s * sn, s * sn + sn);
		boolean byDist = base == 1 || base == 3;
		float[] parity = new float[base == 4 ? m.length : 0];
		// The subfield code is 0 to 7; for example x = 3, y = 2, z = 1 gives 1 + 0 + 4 = 5.
		for (int k = 0; k < parity.length; ++k) parity[k] = (k % mx % 2) + 2 * (k / mx % my % 2) + 4 * (k / mxy % 2);
		// Methods that do not use distance start at infinity, so they stop at the first pass that
		// removes nothing.
		float level = byDist ? 1.0f : Float.POSITIVE_INFINITY, dmax = 0.0f;
		// Infinite distances are left out of dmax.
		for (float d : dist) dmax = d < Float.POSITIVE_INFINITY ? Math.max(dmax, d) : dmax;
		int iter = 0, removed = 0;
		while (true) {
			int changed = 0;
			for (int s = 0; s < subs.length; ++s) {
				ArrayList<Integer> cand = new ArrayList<Integer>();
				for (int k = 0; k < m.length; ++k) {
					if (m[k] && dist[k] <= level && removable(m, mx, my, mz, k, subs[s], flat)) cand.add(k);
				}
				// Collections.sort is stable, so equal distances (or one subfield) keep raster
				// order.
				if (byDist) sortBy(cand, dist);
				if (base == 4) sortBy(cand, parity);
				for (int k : cand) {
					// re-checked on the current image (in a subfield of parallel liquidation no two voxels
					// are neighbours, so there its voxels go at once)
					if (removable(m, mx, my, mz, k, subs[s], flat)) {
						m[k] = false;
						changed++;
					}
				}
			}
			removed += changed;
			iter++;
			// When a pass removes nothing, the level rises by 1; the loop ends once the level
			// covers dmax.
			if (changed == 0) {
				if (level >= dmax) break;
				level += 1.0f;
			}
		}
		if (testPrint) ps.println("thinning method " + method + (flat ? " (2D)" : " (3D)") + ": " + iter + " iterations, "
				+ removed + " of " + n + " voxels removed");
		if (method > 5) {
			ArrayList<Integer> sk = new ArrayList<Integer>();
			for (int k = 0; k < m.length; ++k) if (m[k]) sk.add(k);
			sortBy(sk, dist);
			int shrunk = 0, before;
			do {
				before = shrunk;
				for (int k : sk) {
					// Only simplicity is checked here, so end points go too, but an isolated voxel
					// is not simple and stays: each component keeps at least one voxel.
					if (m[k] && simple(nbh(m, mx, my, mz, k), flat)) {
						m[k] = false;
						shrunk++;
					}
				}
			} while (shrunk > before);
			if (testPrint) ps.println("unsplit shrink: " + shrunk + " voxels removed");
		}
		return m;
	}

	/* ----------------------------------------------------------------------- */

	/** Euclidean distance to the background (voxel size dx, dy, dz) on the skeleton voxels, 0 elsewhere. */
	public static float[] addDistMapToSkelF32(int mx, int my, int mz, double dx, double dy, double dz, boolean[] mask,
			boolean[] skel, int threads) {
		// Unlike in thinning(), the distances use the real voxel sizes.
		float[] out = xEucDistTransDxyzF32.calcDist(mx, my, mz, dx, dy, dz, mask, threads);
		for (int k = 0; k < out.length; ++k) {
			if (!skel[k]) out[k] = 0.0f;
		}
		return out;
	}

	/* ----------------------------------------------------------------------- */

	private static void sortBy(ArrayList<Integer> l, final float[] d) {
		java.util.Collections.sort(l, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				return Float.compare(d[a], d[b]);
			}
		});
	}

	private static boolean get(boolean[] m, int mx, int my, int mz, int k, int dx, int dy, int dz) {
		// Positions outside the volume count as background.
		int x = k % mx + dx, y = k / mx % my + dy, z = k / (mx * my) + dz;
		return 0 <= x && x < mx && 0 <= y && y < my && 0 <= z && z < mz && m[x + (y + z * my) * mx];
	}

	/** bit a of the result is the voxel at offset a % 3 - 1, a / 3 % 3 - 1, a / 9 - 1 (outside: background) */
	static int nbh(boolean[] m, int mx, int my, int mz, int k) {
		int b = 0;
		for (int a = 0; a < 27; ++a) {
			// For example, a = 0 is offset (-1, -1, -1) and a = 26 is (1, 1, 1).
			if (get(m, mx, my, mz, k, a % 3 - 1, a / 3 % 3 - 1, a / 9 - 1)) b |= 1 << a;
		}
		return b;
	}

	/** open in one of the directions with the voxel opposite in the object (so that a layer one voxel thick is
	 *  not removed from both sides), simple (its removal changes no topology) and no end point */
	private static boolean removable(boolean[] m, int mx, int my, int mz, int k, int[] dirs, boolean flat) {
		boolean open = false;
		for (int f : dirs) {
			// Open means the voxel in that direction is background and the opposite one is object.
			open |= !get(m, mx, my, mz, k, FACES[f][0], FACES[f][1], FACES[f][2])
					&& get(m, mx, my, mz, k, -FACES[f][0], -FACES[f][1], -FACES[f][2]);
		}
		int nb = nbh(m, mx, my, mz, k);
		// More than one object neighbour excludes end points and isolated voxels; in 2D only the
		// slice counts.
		return open && Integer.bitCount(nb & (flat ? PLANE : ALL)) > 1 && simple(nb, flat);
	}

	/** one object component (26, in 2D 8) in the neighbourhood and one background component (6 in N18, in 2D 4) touching the centre */
	static boolean simple(int nb, boolean flat) {
		// ~nb also sets bits above 26, and the masks cut them off. Background is 6-connected
		// within N18 and must touch a face neighbour to count.
		return comps(nb & (flat ? PLANE : ALL), ADJ26, ALL) == 1 && comps(~nb & (flat ? PLANE : N18), ADJ6, flat ? N4 : N6) == 1;
	}

	/** number of the components of the set bits that hold one of the seed bits */
	private static int comps(int todo, int[] adj, int seeds) {
		int n = 0;
		while (todo != 0) {
			int front = Integer.lowestOneBit(todo), comp = 0;
			todo &= ~front;
			while (front != 0) {
				int q = Integer.numberOfTrailingZeros(front);
				front &= ~(1 << q);
				comp |= 1 << q;
				int nn = adj[q] & todo;
				todo &= ~nn;
				front |= nn;
			}
			// Only components that hold a seed are counted.
			if ((comp & seeds) != 0) n++;
		}
		return n;
	}
}
