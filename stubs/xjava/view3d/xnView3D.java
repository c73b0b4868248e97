// Stand-in for the 3D viewer (xjava.view3d, a Java 3D renderer that is not rebuilt here): it keeps
// what it is given and writes to ImageJ's Log what the viewer would show.
package xjava.view3d;

import ij.IJ;

import java.util.ArrayList;
import java.util.Arrays;

/** The scene: its groups (the last one added is grps), appearance, background, lights and initial transform. */
public class xnView3D {
	public boolean doMainFrame = true;
	public String readTransformFil;
	public xAppearance appears;
	public double[] bgColor;
	public double[][] lightsAmb, lightsDir;
	public xGroups grps;
	public ArrayList<xGroups> grpsList;
	private boolean unity;

	public void writeTransformUnity() {
		unity = true;
	}

	public void add(float[][] pts, float[][] nrms, int[][] tris) {
		xTriangles2Group g = new xTriangles2Group();
		g.pts = pts;
		g.nrms = nrms;
		g.tris = tris;
		addGroup(g, 0);
	}

	/** kind: 0 triangles, 1 voxel surface, 3 cones */
	public void addGroup(xGroups g, int kind) {
		if (grpsList == null) grpsList = new ArrayList<xGroups>();
		g.bounds();
		grpsList.add(g);
		grps = g;
	}

	public void groupsDisp() {
		IJ.log("3D viewer (stand-in) would show " + grpsList.size() + " group(s), appearance " + appears
				+ ", background " + Arrays.toString(bgColor) + ", ambient lights " + Arrays.deepToString(lightsAmb)
				+ ", directional lights " + Arrays.deepToString(lightsDir) + ", initial transform "
				+ (unity ? "unity" : readTransformFil != null ? readTransformFil : "previous"));
		for (int k = 0; k < grpsList.size(); ++k) {
			xGroups g = grpsList.get(k);
			IJ.log("  group " + (k + 1) + ": " + g.kind() + ", bounds x " + g.minx + " .. " + g.maxx + ", y " + g.miny
					+ " .. " + g.maxy + ", z " + g.minz + " .. " + g.maxz + (g.displayAxis ? ", with axes" : ""));
		}
	}
}
