// Stand-in for the 3D viewer (xjava.view3d, a Java 3D renderer that is not rebuilt here): it keeps
// what it is given and writes to ImageJ's Log what the viewer would show.
package xjava.view3d;

import xjava.topology.xConeStruc;

/** Cones along the branches of a skeleton, quali faces each, junctions as bullets or plain joints. */
public class xCones2Group extends xGroups {
	public xConeStruc[] coneStruc;
	public boolean bullets;
	public int quali;

	String kind() {
		int n = 0;
		for (xConeStruc c : coneStruc) n += c.pts.length - 1;
		return "cones, " + n + " cones in " + coneStruc.length + " branches, " + quali + " faces each"
				+ (bullets ? ", bullets at the junctions" : "");
	}

	float[][] points() {
		java.util.ArrayList<float[]> l = new java.util.ArrayList<float[]>();
		for (xConeStruc c : coneStruc) l.addAll(java.util.Arrays.asList(c.pts));
		return l.toArray(new float[0][]);
	}
}
