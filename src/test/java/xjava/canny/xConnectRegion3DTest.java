package xjava.canny;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Relative double threshold and hysteresis: weak edges survive only when joined to a strong one. */
public class xConnectRegion3DTest {

	// 6x6x3 volume: strong voxel 10, a weak chain of 3 joined to it diagonally, an isolated weak 3, noise 1
	private static double[] volume() {
		// Index x + 6 y + 36 z.
		double[] g = new double[6 * 6 * 3];
		g[1 + 1 * 6 + 1 * 36] = 10;
		g[2 + 2 * 6 + 1 * 36] = 3;
		// Diagonal to (2, 2, 1) in all three axes, so joined to it only under 26-connectivity.
		g[3 + 3 * 6 + 2 * 36] = 3;
		g[5 + 0 * 6 + 0 * 36] = 3;
		// 1 is below the low threshold 0.2 * 10 = 2, so it never survives.
		g[0 + 5 * 6 + 2 * 36] = 1;
		return g;
	}

	@Test
	public void weakEdgeKeptOnlyWhenJoinedToStrong() {
		double[] g = volume();
		// Relative to maximum 10: low 2, high 6, so the 3s are weak and only the 10 is strong.
		double[] out = xConnectRegion3D.connectRegion3D(6, 6, 3, 26, 0.2, 0.6, g);
		double[] want = new double[g.length];
		want[1 + 1 * 6 + 1 * 36] = 10;
		want[2 + 2 * 6 + 1 * 36] = 3;
		want[3 + 3 * 6 + 2 * 36] = 3;
		assertArrayEquals(want, out, 0);
		// 6-neighbourhood: the diagonal chain is no longer joined
		double[] six = xConnectRegion3D.connectRegion3D(6, 6, 3, 6, 0.2, 0.6, g);
		assertEquals(10, six[1 + 1 * 6 + 1 * 36], 0);
		assertEquals(0, six[2 + 2 * 6 + 1 * 36], 0);
		// thresholds are relative to the maximum; the two-step form writes into out
		xDoubleThreshold t = new xDoubleThreshold(g, 0.2, 0.6);
		// Low keeps the 10 and the three 3s; high keeps only the 10.
		assertEquals(4, count(t.getLow()));
		assertEquals(1, count(t.getHigh()));
		// Cloned so that g stays as it was for the float forms below.
		double[] inPlace = g.clone();
		xConnectRegion3D.connectRegion3D(t.getHigh(), t.getLow(), 6, 6, 3, inPlace);
		assertArrayEquals(want, inPlace, 0);
		// float forms
		float[] gf = new float[g.length];
		for (int i = 0; i < g.length; i++) gf[i] = (float) g[i];
		float[] of = xConnectRegion3D.connectRegion3D(6, 6, 3, 26, 0.2f, 0.6f, gf);
		xDoubleThresholdF tf = new xDoubleThresholdF(gf, 0.2, 0.6);
		float[] of2 = new float[g.length];
		xConnectRegion3Df.connectRegion3D(tf.getHigh(), tf.getLow(), 6, 6, 3, of2);
		for (int i = 0; i < g.length; i++) {
			assertEquals(want[i], of[i], 0);
			assertEquals(want[i], of2[i], 0);
		}
	}

	private static int count(double[] a) {
		int c = 0;
		for (double v : a) if (v != 0) c++;
		return c;
	}
}
