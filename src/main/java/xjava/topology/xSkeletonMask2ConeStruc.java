package xjava.topology;

import java.util.ArrayList;

/**
 * <p>Description: turns a skeleton given by its radii (voxels with a radius > 0, x fastest) into
 * cone structures, one per branch between two nodes (end points or junctions, 26-neighbourhood,
 * as xNodeBranch splits them).</p>
 */
public class xSkeletonMask2ConeStruc {
	private final xConeStruc[] cones;

	public xSkeletonMask2ConeStruc(int mx, int my, int mz, double dx, double dy, double dz, float[] rad) {
		// Only branches are kept, so isolated voxels and nodes without a branch give no cone
		// structure.
		ArrayList<int[]> branches = xNodeBranch.graph(mx, my, mz, rad)[1];
		cones = new xConeStruc[branches.size()];
		for (int kb = 0; kb < cones.length; ++kb) {
			int[] b = branches.get(kb);
			xConeStruc c = new xConeStruc();
			c.pts = new float[b.length - 2][];
			for (int i = 2; i < b.length; ++i) {
				int k = b[i];
				// Positions are scaled by dx, dy, dz, and each branch keeps its two node voxels at
				// its ends.
				c.pts[i - 2] = new float[] { (float) (k % mx * dx), (float) (k / mx % my * dy), (float) (k / (mx * my) * dz) };
			}
			cones[kb] = c;
		}
	}

	public xConeStruc[] getAllConeStruc() {
		// The array itself, not a copy.
		return cones;
	}
}
