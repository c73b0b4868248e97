// Stand-in for the 3D viewer (xjava.view3d, a Java 3D renderer that is not rebuilt here): it keeps
// what it is given and writes to ImageJ's Log what the viewer would show.
package xjava.view3d;

/** A triangle mesh: its points. */
public class xTriangles2Group extends xGroups {
	float[][] pts;

	float[][] points() {
		return pts;
	}
}
