package xjava.artzy;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p>Description: voxel surface of a 3D mask (x fastest): the faces between object and background
 * voxels (outside the volume is background), after Artzy E., Frieder G., Herman G.T., Computer
 * Graphics and Image Processing 15, 1981.</p>
 */
public class xArtzy3D {
	/** face directions -x, +x, -y, +y, -z, +z */
	private static final int[][] DIRS = { { -1, 0, 0 }, { 1, 0, 0 }, { 0, -1, 0 }, { 0, 1, 0 }, { 0, 0, -1 }, { 0, 0, 1 } };

	/** artzy[direction][face] = x, y, z of the object voxel whose face in that direction borders the background */
	public static int[][][] artzy3D(int mx, int my, int mz, boolean[] msk) {
		int[][][] artzy = new int[6][][];
		for (int d = 0; d < 6; ++d) {
			ArrayList<int[]> faces = new ArrayList<int[]>();
			for (int k = 0; k < msk.length; ++k) {
				// x runs fastest. With mx=4 and my=3, k=17 gives x=1, y=1, z=1.
				int x = k % mx, y = k / mx % my, z = k / (mx * my);
				int qx = x + DIRS[d][0], qy = y + DIRS[d][1], qz = z + DIRS[d][2];
				// A face counts where the neighbour lies outside the volume or is background. The
				// bounds test comes first, so msk is only read inside the volume.
				if (msk[k] && !(0 <= qx && qx < mx && 0 <= qy && qy < my && 0 <= qz && qz < mz && msk[qx + (qy + qz * my) * mx])) {
					faces.add(new int[] { x, y, z });
				}
			}
			artzy[d] = faces.toArray(new int[0][]);
		}
		return artzy;
	}

	/** the faces as two triangles each: {float[][] points, float[][] normals, int[][] triangles}, outward, scaled by dxyz */
	public static Object[] artzy2Tri(int[][][] artzy, double[] dxyz) {
		HashMap<Long, Integer> index = new HashMap<Long, Integer>();
		ArrayList<float[]> pts = new ArrayList<float[]>(), nrms = new ArrayList<float[]>();
		ArrayList<int[]> tris = new ArrayList<int[]>();
		for (int d = 0; d < 6; ++d) {
			// a is the axis of the face, u and v are the other two axes, and s=1 marks the + side.
			// For example d=3 (+y) gives a=1, u=2, v=0, s=1.
			int a = d / 2, u = (a + 1) % 3, v = (a + 2) % 3, s = d % 2;
			// corners counter-clockwise seen from outside: (u, v) = (0,0) (1,0) (1,1) (0,1), reversed for -a
			int[][] uv = s == 1 ? new int[][] { { 0, 0 }, { 1, 0 }, { 1, 1 }, { 0, 1 } } : new int[][] { { 0, 0 }, { 0, 1 }, { 1, 1 }, { 1, 0 } };
			for (int[] vox : artzy[d]) {
				int[] q = new int[4];
				for (int c = 0; c < 4; ++c) {
					int[] g = new int[3]; // corner index: corner g lies between voxel g - 1 and g
					g[a] = vox[a] + s;
					g[u] = vox[u] + uv[c][0];
					g[v] = vox[v] + uv[c][1];
					// Each coordinate is offset by 2^20 into its own 21-bit field, so corners
					// shared by neighbouring faces get one key. This holds only for coordinates
					// from -2^20 to 2^20-1.
					long key = ((g[0] + 1048576L) << 42) | ((g[1] + 1048576L) << 21) | (g[2] + 1048576L);
					Integer i = index.get(key);
					if (i == null) {
						i = pts.size();
						index.put(key, i);
						// Corner g lies half a voxel below voxel g, so voxel centres fall at index
						// times dxyz.
						pts.add(new float[] { (float) ((g[0] - 0.5) * dxyz[0]), (float) ((g[1] - 0.5) * dxyz[1]), (float) ((g[2] - 0.5) * dxyz[2]) });
						nrms.add(new float[3]);
					}
					// The directions of all faces meeting at a corner are summed and normalised
					// below.
					nrms.get(i)[0] += DIRS[d][0];
					nrms.get(i)[1] += DIRS[d][1];
					nrms.get(i)[2] += DIRS[d][2];
					q[c] = i;
				}
				// The quad is split along the diagonal q0-q2, and both triangles keep the outward
				// corner order.
				tris.add(new int[] { q[0], q[1], q[2] });
				tris.add(new int[] { q[0], q[2], q[3] });
			}
		}
		for (float[] n : nrms) {
			float l = (float) Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
			// A sum of zero is left as it is, so no division by zero happens.
			for (int i = 0; i < 3 && l > 0; ++i) n[i] /= l;
		}
		return new Object[] { pts.toArray(new float[0][]), nrms.toArray(new float[0][]), tris.toArray(new int[0][]) };
	}
}
