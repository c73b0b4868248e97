package xjava.surface;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p>Description: iso-surface of a volume (x fastest) by marching cubes (Lorensen W.E., Cline H.E.,
 * Computer Graphics 21(4), 1987), each cube cut into six tetrahedra around its diagonal (the
 * Freudenthal split, the same in every cube, so neighbouring cubes meet in the same faces and the
 * surface is closed wherever the object stays inside the volume); and an STL writer.</p>
 */
public class xMarching {
	public static PrintStream ps = System.out;

	/** the six tetrahedra of a cube: corners c = x + 2y + 4z, along the paths from corner 0 to corner 7 */
	private static final int[][] TETS = { { 0, 1, 3, 7 }, { 0, 1, 5, 7 }, { 0, 2, 3, 7 }, { 0, 2, 6, 7 }, { 0, 4, 5, 7 },
			{ 0, 4, 6, 7 } };

	/**
	 * The surface where vol crosses iso (inside: vol > iso) in units of dx, dy, dz (grid point k at k % mx * dx, ...):
	 * {float[][] points, float[][] normals (outward, from the gradient), int[][] triangles (counter-clockwise seen
	 * from outside)}; verbose prints the counts to ps.
	 */
	public static Object[] marchingCubes(int mx, int my, int mz, double dx, double dy, double dz, float[] vol,
			float iso, boolean verbose) {
		double[] d = { dx, dy, dz };
		HashMap<Long, Integer> index = new HashMap<Long, Integer>();
		ArrayList<float[]> pts = new ArrayList<float[]>(), nrms = new ArrayList<float[]>();
		ArrayList<int[]> tris = new ArrayList<int[]>();
		int[] g = new int[8];
		for (int z = 0; z < mz - 1; ++z) {
			for (int y = 0; y < my - 1; ++y) {
				for (int x = 0; x < mx - 1; ++x) {
					int nin = 0;
					for (int c = 0; c < 8; ++c) {
						// Corner c = x + 2y + 4z of this cube as a grid index; for example c = 6
						// is (x, y + 1, z + 1).
						g[c] = x + (c & 1) + (y + (c >> 1 & 1) + (z + (c >> 2)) * my) * mx;
						if (vol[g[c]] > iso) nin++;
					}
					// A cube with all eight corners on one side of iso holds no surface, so its
					// tetrahedra are skipped.
					if (nin == 0 || nin == 8) continue;
					for (int[] t : TETS) {
						int[] in = new int[4], out = new int[4];
						int ni = 0, no = 0;
						for (int c : t) {
							if (vol[g[c]] > iso) in[ni++] = g[c];
							else out[no++] = g[c];
						}
						int[][] poly; // polygon of edge ends (inside, outside)
						// One corner inside gives a triangle around it, three inside a triangle
						// around the one outside, and two a quad; none or all four inside give
						// nothing.
						if (ni == 1) poly = new int[][] { { in[0], out[0] }, { in[0], out[1] }, { in[0], out[2] } };
						else if (ni == 3) poly = new int[][] { { in[0], out[0] }, { in[1], out[0] }, { in[2], out[0] } };
						else if (ni == 2) poly = new int[][] { { in[0], out[0] }, { in[0], out[1] }, { in[1], out[1] }, { in[1], out[0] } };
						else continue;
						// outward: from the inside corners to the outside corners
						double[] dir = new double[3];
						// dir is the mean of the outside corners minus the mean of the inside
						// corners. For example, with ni = 1 the inside corner weighs -1 and each
						// of the three outside corners 1/3.
						for (int c = 0; c < 4; ++c) {
							int p = c < ni ? in[c] : out[c - ni];
							double w = c < ni ? -1.0 / ni : 1.0 / no;
							dir[0] += w * (p % mx) * dx;
							dir[1] += w * (p / mx % my) * dy;
							dir[2] += w * (p / (mx * my)) * dz;
						}
						int[] v = new int[poly.length];
						// Points come from vertex(), so a tetrahedron edge shared with a
						// neighbouring tetrahedron or cube gives the same point index.
						for (int k = 0; k < v.length; ++k) v[k] = vertex(mx, my, mz, d, vol, iso, poly[k][0], poly[k][1], index, pts, nrms);
						for (int k = 1; k + 1 < v.length; ++k) {
							float[] a = pts.get(v[0]), b = pts.get(v[k]), c = pts.get(v[k + 1]);
							double nx = (b[1] - a[1]) * (c[2] - a[2]) - (b[2] - a[2]) * (c[1] - a[1]);
							double ny = (b[2] - a[2]) * (c[0] - a[0]) - (b[0] - a[0]) * (c[2] - a[2]);
							double nz = (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
							// The corners are swapped when the face normal points against dir, so
							// every triangle turns counter-clockwise seen from outside.
							tris.add(nx * dir[0] + ny * dir[1] + nz * dir[2] >= 0 ? new int[] { v[0], v[k], v[k + 1] }
									: new int[] { v[0], v[k + 1], v[k] });
						}
					}
				}
			}
		}
		if (verbose) ps.println("marching cubes: " + pts.size() + " points, " + tris.size() + " triangles");
		return new Object[] { pts.toArray(new float[0][]), nrms.toArray(new float[0][]), tris.toArray(new int[0][]) };
	}

	/** the point where the edge from grid point p (inside) to q (outside) crosses iso, made once per edge */
	private static int vertex(int mx, int my, int mz, double[] d, float[] vol, float iso, int p, int q,
			HashMap<Long, Integer> index, ArrayList<float[]> pts, ArrayList<float[]> nrms) {
		// The key is the same for (p, q) and (q, p) and unique because both are below vol.length;
		// long avoids int overflow. For example, length 1000, p = 5, q = 7 gives 5007.
		long key = (long) Math.min(p, q) * vol.length + Math.max(p, q);
		Integer i = index.get(key);
		if (i != null) return i;
		// Here vol[p] > iso >= vol[q], so the divisor is never 0 and t lies in (0, 1]. For
		// example, vol[p] = 3, vol[q] = 1, iso = 2 gives t = 0.5.
		float t = (iso - vol[p]) / (vol[q] - vol[p]);
		int[] cp = { p % mx, p / mx % my, p / (mx * my) }, cq = { q % mx, q / mx % my, q / (mx * my) }, m = { mx, my, mz };
		float[] pt = new float[3], n = new float[3];
		double l = 0;
		for (int a = 0; a < 3; ++a) {
			pt[a] = (float) ((cp[a] + t * (cq[a] - cp[a])) * d[a]);
			// outward normal: minus the gradient (central differences), taken between p and q
			n[a] = -((1 - t) * grad(vol, cp, m, a, d[a]) + t * grad(vol, cq, m, a, d[a]));
			l += n[a] * n[a];
		}
		// Where the gradient is zero, the normal stays (0, 0, 0).
		for (int a = 0; a < 3 && l > 0; ++a) n[a] /= (float) Math.sqrt(l);
		index.put(key, pts.size());
		pts.add(pt);
		nrms.add(n);
		return pts.size() - 1;
	}

	private static float grad(float[] vol, int[] c, int[] m, int a, double d) {
		int[] lo = c.clone(), hi = c.clone();
		// At the volume border this becomes a one-sided difference over one step; hi equals lo
		// only when the axis has a single grid point.
		lo[a] = Math.max(c[a] - 1, 0);
		hi[a] = Math.min(c[a] + 1, m[a] - 1);
		if (hi[a] == lo[a]) return 0;
		return (float) ((vol[hi[0] + (hi[1] + hi[2] * m[1]) * m[0]] - vol[lo[0] + (lo[1] + lo[2] * m[1]) * m[0]]) / ((hi[a] - lo[a]) * d));
	}

	/**
	 * Writes the triangles to a binary STL file (80 byte header holding the name, the triangle count, then per
	 * triangle its normal, three corners and a zero attribute, little endian); the facet normal is that of the
	 * corners in their order, or the mean of the point normals where the triangle has no area.
	 */
	public static void writeStl(String path, String name, float[][] pts, float[][] nrms, int[][] tris) {
		File f = new File(path).getAbsoluteFile();
		if (f.getParentFile() != null) f.getParentFile().mkdirs();
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
			byte[] head = new byte[80];
			byte[] txt = ("binary STL of " + name).getBytes("UTF-8");
			// Longer names are cut at 80 bytes; the rest of the header stays zero.
			System.arraycopy(txt, 0, head, 0, Math.min(80, txt.length));
			out.write(head);
			// 50 bytes per triangle: 12 floats (normal and three corners) and a 2 byte attribute.
			ByteBuffer b = ByteBuffer.allocate(50).order(ByteOrder.LITTLE_ENDIAN);
			// An absolute put, which leaves the position at 0 for the per-triangle writes.
			out.write(b.putInt(0, tris.length).array(), 0, 4);
			for (int[] t : tris) {
				float[] a = pts[t[0]], p = pts[t[1]], c = pts[t[2]];
				float[] n = { (p[1] - a[1]) * (c[2] - a[2]) - (p[2] - a[2]) * (c[1] - a[1]),
						(p[2] - a[2]) * (c[0] - a[0]) - (p[0] - a[0]) * (c[2] - a[2]),
						(p[0] - a[0]) * (c[1] - a[1]) - (p[1] - a[1]) * (c[0] - a[0]) };
				double l = Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
				for (int k = 0; k < 3; ++k) {
					// A triangle with no area takes the mean of its three point normals.
					n[k] = l > 0 ? (float) (n[k] / l) : (nrms[t[0]][k] + nrms[t[1]][k] + nrms[t[2]][k]) / 3;
				}
				b.clear();
				for (float v : n) b.putFloat(v);
				for (int k = 0; k < 3; ++k) for (float v : pts[t[k]]) b.putFloat(v);
				b.putShort((short) 0);
				out.write(b.array(), 0, 50);
			}
			out.close();
		} catch (IOException e) {
			throw new RuntimeException("xMarching: cannot write " + path + ": " + e.getMessage(), e);
		}
	}
}
