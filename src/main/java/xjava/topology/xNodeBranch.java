package xjava.topology;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Locale;

/**
 * <p>Description: splits a skeleton (voxels with a value > 0, x fastest) into nodes and branches
 * (26-neighbourhood) and writes them to a MicroVisu3D (.mv3d) text file.</p>
 * Nodes are the end points (one neighbour), junctions (three or more; touching junction voxels
 * form one node), isolated voxels and one voxel of each closed loop; branches are the voxel chains
 * between two nodes. File layout (numbers separated by blanks, coordinates = voxel index * step *
 * voxel size, diameter = 2 * value):
 * <pre>
 * # MicroVisu3D nodes and branches
 * nodes N
 * id kind x y z diameter        (N lines, kind: end, junction, isolated or loop)
 * branches M
 * id node0 node1 P              (M blocks: the branch, then its P points from node0 to node1)
 * x y z diameter
 * </pre>
 */
public class xNodeBranch {

	public static void skelet2mv3d(int mx, int my, int mz, double[] dxyz, int[] step, float[] values, String path) {
		int mxy = mx * my;
		// With a null step every voxel index maps to its own position.
		int[] st = step == null ? new int[] { 1, 1, 1 } : step;
		ArrayList<int[]>[] g = graph(mx, my, mz, values);
		ArrayList<int[]> nodes = g[0], branches = g[1];
		try {
			File f = new File(path).getAbsoluteFile();
			if (f.getParentFile() != null) f.getParentFile().mkdirs();
			PrintWriter pw = new PrintWriter(f, "UTF-8");
			pw.println("# MicroVisu3D nodes and branches");
			pw.println("nodes " + nodes.size());
			for (int kn = 0; kn < nodes.size(); ++kn) {
				int[] v = nodes.get(kn);
				// The kind comes from the neighbour count of the node's first voxel; a loop node
				// has two neighbours.
				int nn = nbs(mx, my, mz, values, v[0]).length;
				double x = 0, y = 0, z = 0, d = 0;
				// The position is the mean of the node's voxels and the diameter the largest of
				// them.
				for (int q : v) {
					x += q % mx;
					y += q / mx % my;
					z += q / mxy;
					d = Math.max(d, 2.0 * values[q]);
				}
				pw.println(kn + " " + (nn == 0 ? "isolated" : nn == 1 ? "end" : nn == 2 ? "loop" : "junction") + " "
						+ pos(x / v.length, y / v.length, z / v.length, dxyz, st) + " " + num(d));
			}
			pw.println("branches " + branches.size());
			for (int kb = 0; kb < branches.size(); ++kb) {
				int[] b = branches.get(kb);
				// P excludes the two node ids at the start of b.
				pw.println(kb + " " + b[0] + " " + b[1] + " " + (b.length - 2));
				for (int i = 2; i < b.length; ++i) {
					pw.println(pos(b[i] % mx, b[i] / mx % my, b[i] / mxy, dxyz, st) + " " + num(2.0 * values[b[i]]));
				}
			}
			pw.close();
		} catch (IOException e) {
			throw new RuntimeException("xNodeBranch: cannot write " + path + ": " + e.getMessage(), e);
		}
	}

	/** {nodes (their voxels), branches (node0, node1, then the voxels from node0 to node1)} of the voxels with values > 0 */
	@SuppressWarnings("unchecked")
	static ArrayList<int[]>[] graph(int mx, int my, int mz, float[] values) {
		int[] node = new int[values.length]; // node id + 1 of node voxels, -1 on visited branch voxels
		ArrayList<int[]> nodes = new ArrayList<int[]>(); // voxels of each node
		ArrayList<int[]> branches = new ArrayList<int[]>(); // node0, node1, then the voxels
		for (int k = 0; k < values.length; ++k) {
			int nn = nbs(mx, my, mz, values, k).length;
			// Every skeleton voxel that does not have exactly two neighbours starts a node, unless
			// an earlier junction node already took it.
			if (values[k] > 0 && nn != 2 && node[k] == 0) {
				// one node holds all junction voxels that touch each other
				ArrayList<Integer> vox = new ArrayList<Integer>();
				vox.add(k);
				node[k] = nodes.size() + 1;
				// Only junctions grow, breadth first, over touching voxels that have more than two
				// neighbours; end points and isolated voxels stay single.
				for (int i = 0; i < vox.size() && nn > 2; ++i) {
					for (int q : nbs(mx, my, mz, values, vox.get(i))) {
						if (node[q] == 0 && nbs(mx, my, mz, values, q).length > 2) {
							node[q] = nodes.size() + 1;
							vox.add(q);
						}
					}
				}
				int[] v = new int[vox.size()];
				for (int i = 0; i < v.length; ++i) v[i] = vox.get(i);
				nodes.add(v);
			}
		}
		// done counts the nodes already traced, so after a loop node is added only that node is
		// traced.
		for (int done = 0;;) {
			for (; done < nodes.size(); ++done) {
				for (int a : nodes.get(done)) {
					for (int b : nbs(mx, my, mz, values, a)) {
						// An untraced chain is followed; a node next to a node gives a branch with
						// no inner voxels, added once from the lower id. Voxels of the node itself
						// and traced branch voxels (-1) are skipped, so no branch appears twice.
						if (node[b] == 0) branches.add(trace(mx, my, mz, values, node, nodes, done, a, b));
						else if (node[b] - 1 > done) branches.add(new int[] { done, node[b] - 1, a, b });
					}
				}
			}
			// a chain left is a closed loop: one of its voxels becomes a node
			int k = 0;
			while (k < values.length && !(values[k] > 0 && node[k] == 0)) k++;
			if (k == values.length) break;
			// The loop is then traced from this voxel round to itself, giving one branch from the
			// node to the node; its other neighbour is by then marked -1.
			node[k] = nodes.size() + 1;
			nodes.add(new int[] { k });
		}
		return new ArrayList[] { nodes, branches };
	}

	/** the branch from node n0 (voxel a) over b to the next node: node0, node1, voxels */
	private static int[] trace(int mx, int my, int mz, float[] values, int[] node, ArrayList<int[]> nodes, int n0,
			int a, int b) {
		ArrayList<Integer> l = new ArrayList<Integer>();
		l.add(a);
		int prev = a, cur = b;
		while (node[cur] == 0) {
			node[cur] = -1;
			l.add(cur);
			int next = -1;
			for (int q : nbs(mx, my, mz, values, cur)) {
				// The next voxel is neither the previous one nor a traced voxel, and a node beats
				// a chain voxel, so a walk stops at the first node it touches.
				if (q != prev && node[q] >= 0 && (next < 0 || node[q] > 0)) next = q;
			}
			if (next < 0) { // a chain ending without a node (not in a thinned skeleton): its last voxel becomes one
				nodes.add(new int[] { cur });
				node[cur] = nodes.size();
				break;
			}
			prev = cur;
			cur = next;
		}
		// A walk that reached a node ends with that node's voxel; after the break, cur is already
		// last.
		if (l.get(l.size() - 1) != cur) l.add(cur);
		int[] r = new int[l.size() + 2];
		r[0] = n0;
		r[1] = node[cur] - 1;
		for (int i = 0; i < l.size(); ++i) r[i + 2] = l.get(i);
		return r;
	}

	/** skeleton voxels in the 26-neighbourhood of k */
	private static int[] nbs(int mx, int my, int mz, float[] values, int k) {
		int[] r = new int[26];
		int n = 0, x = k % mx, y = k / mx % my, z = k / (mx * my);
		for (int a = 0; a < 27; ++a) {
			// a = 13 is the voxel k itself.
			int qx = x + a % 3 - 1, qy = y + a / 3 % 3 - 1, qz = z + a / 9 - 1;
			if (a != 13 && 0 <= qx && qx < mx && 0 <= qy && qy < my && 0 <= qz && qz < mz
					&& values[qx + (qy + qz * my) * mx] > 0) {
				r[n++] = qx + (qy + qz * my) * mx;
			}
		}
		return java.util.Arrays.copyOf(r, n);
	}

	private static String pos(double x, double y, double z, double[] dxyz, int[] st) {
		return num(x * st[0] * dxyz[0]) + " " + num(y * st[1] * dxyz[1]) + " " + num(z * st[2] * dxyz[2]);
	}

	private static String num(double v) {
		// Four significant digits; Locale.US keeps the decimal point a dot.
		return String.format(Locale.US, "%.4g", v);
	}
}
