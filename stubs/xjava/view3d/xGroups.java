// Stand-in for the 3D viewer (xjava.view3d, a Java 3D renderer that is not rebuilt here): it keeps
// what it is given and writes to ImageJ's Log what the viewer would show.
package xjava.view3d;

/** One group of the scene with its bounds (set when the group is added to the scene). */
public abstract class xGroups {
	public float minx, maxx, miny, maxy, minz, maxz;
	public boolean displayAxis;

	/** the kind and the number of its elements, e.g. "triangles, 12 triangles" */
	abstract String kind();

	/** the points x, y, z (one per row) that span the group */
	abstract float[][] points();

	void bounds() {
		minx = miny = minz = Float.POSITIVE_INFINITY;
		maxx = maxy = maxz = Float.NEGATIVE_INFINITY;
		for (float[] p : points()) {
			minx = Math.min(minx, p[0]);
			maxx = Math.max(maxx, p[0]);
			miny = Math.min(miny, p[1]);
			maxy = Math.max(maxy, p[1]);
			minz = Math.min(minz, p[2]);
			maxz = Math.max(maxz, p[2]);
		}
	}
}
