// Stand-in for the 3D viewer (xjava.view3d, a Java 3D renderer that is not rebuilt here): it keeps
// what it is given and writes to ImageJ's Log what the viewer would show.
package xjava.view3d;

/** A triangle mesh: points, normals per point, triangles (point indices). */
public class xTriangles2Group extends xGroups {
	float[][] pts, nrms;
	int[][] tris;

	String kind() {
		return "triangles, " + tris.length + " triangles";
	}

	float[][] points() {
		return pts;
	}
}
