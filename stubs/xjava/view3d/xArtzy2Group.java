// Stand-in for the 3D viewer (xjava.view3d, a Java 3D renderer that is not rebuilt here): it keeps
// what it is given and writes to ImageJ's Log what the viewer would show.
package xjava.view3d;

/** A voxel surface (xjava.artzy.xArtzy3D: artzy[direction][face] = voxel x, y, z) scaled by the voxel size. */
public class xArtzy2Group extends xGroups {
	public int[][][] artzy;
	public float[] dxyz;

	String kind() {
		int n = 0;
		for (int[][] faces : artzy) n += faces.length;
		return "voxel surface, " + n + " faces";
	}

	float[][] points() {
		float[] d = dxyz == null ? new float[] { 1, 1, 1 } : dxyz;
		java.util.ArrayList<float[]> l = new java.util.ArrayList<float[]>();
		for (int[][] faces : artzy) {
			for (int[] v : faces) {
				l.add(new float[] { (v[0] - 0.5f) * d[0], (v[1] - 0.5f) * d[1], (v[2] - 0.5f) * d[2] });
				l.add(new float[] { (v[0] + 0.5f) * d[0], (v[1] + 0.5f) * d[1], (v[2] + 0.5f) * d[2] });
			}
		}
		return l.toArray(new float[0][]);
	}
}
