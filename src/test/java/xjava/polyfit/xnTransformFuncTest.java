/*
 * Converts a linear ramp 100 + 2x - y (40x30) to a 50-radius by 720-angle polar grid about (20,15)
 * and back again, with the xPolyfit2D passed to both calls. It checks two polar samples and every
 * pixel at least 2 in from the border.
 */
package xjava.polyfit;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class xnTransformFuncTest {

	@Test
	public void polarConversionAndBackRestoresTheImage() {
		int w = 40, h = 30;
		double[] px = new double[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				px[x + y * w] = 100 + 2 * x - y;
		xPolyfit2D f = new xPolyfit2D(3, 3, false);
		double[] pol = xnTransformFunc.cart2pol(w, h, 50, 720, 20, 15, px, null, f);
		// radius 0 is the centre at every angle; at angle 90 degrees (row 180) radius grows along +y
		assertEquals(100 + 40 - 15, pol[0 + 360 * 50], 1e-9);
		// rmax, the distance from the centre to a corner, is 25; radius index 10 of 49 steps is 10
		// * 25 / 49 = 5.1 pixels along +y, which lowers the value by that amount.
		double rmax = Math.hypot(20, 15);
		assertEquals(100 + 40 - (15 + 10 * rmax / 49), pol[10 + 180 * 50], 1e-6);
		double[] back = xnTransformFunc.pol2cart(50, 720, w, h, 20, 15, pol, null, f);
		for (int y = 2; y < h - 2; y++)
			for (int x = 2; x < w - 2; x++)
				assertEquals("pixel " + x + "," + y, px[x + y * w], back[x + y * w], 0.05);
	}
}
