package xjava.region;

import xjava.morph.xnLabeln;

/**
 * <p>Description: regrows the cores left by xSplitShrink3D without joining them</p>
 */
public class xSplitGrow3D {
	/**
	 * Adds the voxels of order (mask voxels, in descending distance to the particle surface) back
	 * to the 26-connected cores of shrunk. A voxel is set only if its 26 neighbours touch exactly
	 * one core, so the cores stay apart by at least one voxel; a voxel touching no core yet is
	 * tried again in the next pass, until a pass sets nothing. Voxels not in order are never set.
	 */
	public static boolean[] splitGrow3D(int mx, int my, int mz, boolean[] shrunk, int[] order) {
		boolean[] res = shrunk.clone();
		// Core labels: a value > 0 marks a core voxel and 0 marks none.
		int[] lbl = xnLabeln.nlabeln(mx, my, mz, shrunk, 26, 1);
		int mxy = mx * my;
		int[] todo = order.clone();
		int n = todo.length;
		boolean changed = true;
		// Stops when a pass adds nothing or no voxel is left to try.
		while (changed && n > 0) {
			changed = false;
			int m = 0;
			for (int k = 0; k < n; ++k) {
				int ind = todo[k];
				// Already set, either as a core or in an earlier step.
				if (res[ind]) {
					continue;
				}
				int x = ind % mx, y = (ind / mx) % my, z = ind / mxy;
				int l = 0;
				boolean two = false;
				// The search stops as soon as a second label is seen.
				for (int dz = -1; dz <= 1 && !two; ++dz) {
					for (int dy = -1; dy <= 1 && !two; ++dy) {
						for (int dx = -1; dx <= 1 && !two; ++dx) {
							int x2 = x + dx, y2 = y + dy, z2 = z + dz;
							if (x2 < 0 || x2 >= mx || y2 < 0 || y2 >= my || z2 < 0 || z2 >= mz) {
								continue;
							}
							int l2 = lbl[x2 + y2 * mx + z2 * mxy];
							if (l2 > 0 && l2 != l) {
								if (l == 0) {
									l = l2;
								} else {
									two = true;
								}
							}
						}
					}
				}
				if (two) {
					// touches two cores: stays a gap for good
					continue;
				}
				if (l > 0) {
					res[ind] = true;
					// The new label lets voxels later in the same pass see this core, so the
					// result depends on the order of order.
					lbl[ind] = l;
					changed = true;
				} else {
					// Kept for the next pass and compacted in place; m never exceeds k.
					todo[m++] = ind;
				}
			}
			n = m;
		}
		return res;
	}
}
