// Stand-in for the 3D viewer (xjava.view3d, a Java 3D renderer that is not rebuilt here): it keeps
// what it is given and writes to ImageJ's Log what the viewer would show.
package xjava.view3d;

import javax.vecmath.Color3f;

/** Appearance presets (idx) of the viewer; the object colour is the preset's unless set. */
public class xAppearance {
	public int idx;
	public Color3f objColor;

	private static final String[] NAMES = { "lit gray solid, diffuse and specular", null, "unlit piggy-pink wire frame",
			"unlit blue points", "lit red solid", null, "transparent white lit solid", null,
			"lit black solid, specular only", "lit yellow solid" };
	private static final float[][] COLORS = { { 0.7f, 0.7f, 0.7f }, null, { 1f, 0.6f, 0.7f }, { 0.2f, 0.3f, 1f },
			{ 1f, 0.1f, 0.1f }, null, { 1f, 1f, 1f }, null, { 0f, 0f, 0f }, { 1f, 1f, 0.1f } };

	/** the appearance to use: this preset, its colour filled in if none was set */
	public xAppearance newAppearance() {
		if (objColor == null) {
			float[] c = COLORS[idx] != null ? COLORS[idx] : COLORS[0];
			objColor = new Color3f(c[0], c[1], c[2]);
		}
		return this;
	}

	public String toString() {
		return "'" + (NAMES[idx] != null ? NAMES[idx] : NAMES[0]) + "', colour " + objColor;
	}
}
