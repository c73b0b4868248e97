package xjava.matrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class xPhaseImageAdjustTest {

	/** 64 x 48 image: phase 50 with two discs of phase 150, plus a ramp 0.3*x + 0.2*y. */
	private static boolean[] disc = new boolean[64 * 48];
	/**
	 * Also fills disc, which spread reads, so image() must run before spread.
	 */
	private static double[] image() {
		double[] d = new double[64 * 48];
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 64; x++) {
				int i = x + y * 64;
				disc[i] = Math.hypot(x - 16, y - 24) < 8 || Math.hypot(x - 46, y - 20) < 10;
				d[i] = (disc[i] ? 150 : 50) + 0.3 * x + 0.2 * y;
			}
		return d;
	}

	/** Largest deviation within a phase from its first value. */
	private static double spread(double[] d, boolean phase) {
		// NaN means no first value yet; a phase without pixels gives 0.
		double v0 = Double.NaN, dev = 0;
		for (int i = 0; i < d.length; i++)
			if (disc[i] == phase) {
				if (Double.isNaN(v0)) v0 = d[i];
				dev = Math.max(dev, Math.abs(d[i] - v0));
			}
		return dev;
	}

	@Test
	public void eachPhaseBecomesFlat() {
		// The tool's printing goes into a buffer nobody reads.
		xPhaseImageAdjust.ps = new PrintStream(new ByteArrayOutputStream());
		// k-means presegmentation, gray data
		double[] d = (double[]) xPhaseImageAdjust.adjustPhases(64, 48, 1, image(), null, null, 1, 1, 2, 0, null, false, false, false);
		assertTrue(spread(d, false) < 1e-6 && spread(d, true) < 1e-6);
		// Index 0 is background with no ramp added; 46 + 20 * 64 is the centre of the larger disc.
		assertTrue(d[0] < 70 && d[46 + 20 * 64] > 150);
		// two thresholds, packed RGB data with the ramp in each channel
		double[] g = image();
		int[] rgb = new int[g.length];
		for (int i = 0; i < g.length; i++) {
			int v = (int) Math.round(g[i]);
			// Red and green carry the value, blue half of it; the largest value, 150 + 0.3 * 63 +
			// 0.2 * 47 = 178.3, fits in 8 bits.
			rgb[i] = 0xff000000 | v << 16 | v << 8 | (v / 2);
		}
		// Both thresholds fall in the gap between background (at most 78.3) and discs (above 150).
		int[] r = (int[]) xPhaseImageAdjust.adjustPhases(64, 48, 1, rgb, null, null, 3, 1, 2, 0, new double[] {100, 120}, false, false, false);
		double[] red = new double[r.length];
		for (int i = 0; i < r.length; i++) red[i] = (r[i] >> 16) & 0xff;
		// One grey level of spread allows for rounding to 8 bits.
		assertTrue(spread(red, false) <= 1 && spread(red, true) <= 1);
		assertEquals((r[0] >> 8) & 0xff, (r[0] >> 16) & 0xff);
	}
}
