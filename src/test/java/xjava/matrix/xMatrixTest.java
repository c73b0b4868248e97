/*
 * Checks two matrix tools in xjava.matrix: the text printed by xLeastSquaresFit's main, and the
 * affine matrices that xMatrix.calcMatOp builds from operation strings. The helper map multiplies
 * a point by such a matrix. The checks cover the order in which operations compose, rotation about
 * a centre point, the inverse flag, the text form of a matrix, and errors for bad strings.
 */
package xjava.matrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class xMatrixTest {

	/** Maps point p (homogeneous coordinate appended) through m. */
	private static double[] map(xMatrix m, double... p) {
		// Appending 1 as the last coordinate lets the matrix's last column act as the translation.
		// The result is cut back to the point's own dimension, which drops the homogeneous term.
		double[] h = java.util.Arrays.copyOf(p, p.length + 1);
		h[p.length] = 1;
		return java.util.Arrays.copyOf(new xVector(m.mul(new xVector(h))).getvect(), p.length);
	}

	@Test
	public void leastSquaresFitMainPrintsTheKnownFit() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// main prints its fit to System.out, so that stream is swapped for a buffer. The finally
		// block puts the original stream back even if main throws.
		System.setOut(new PrintStream(buf));
		try {
			xLeastSquaresFit.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String s = buf.toString();
		assertTrue(s, s.contains("1.483871") && s.contains("2.387097") && s.contains("4.60014"));
	}

	@Test
	public void operationStringsComposeInOrderAboutTheCentrePoint() {
		// translation, then 90 degrees about the origin: (1,0) -> (11,-20) -> (20,11)
		assertEquals(20, map(xMatrix.calcMatOp("t10,-20r90", 2, null, false, false), 1, 0)[0], 1e-12);
		assertEquals(11, map(xMatrix.calcMatOp("t10,-20r90", 2, null, false, false), 1, 0)[1], 1e-12);
		// rotation about the centre point (10,0): (11,0) -> (10,1)
		double[] p = map(xMatrix.calcMatOp("p10,0r90", 2, null, false, false), 11, 0);
		assertEquals(10, p[0], 1e-12);
		assertEquals(1, p[1], 1e-12);
		// 3D: scale 2, 90 degrees about z, translate: (1,0,0) -> (2,0,0) -> (0,2,0) -> (1,4,3)
		p = map(xMatrix.calcMatOp("s2 r0,0,90 t1,2,3", 3, null, false, false), 1, 0, 0);
		assertEquals(1, p[0], 1e-12);
		assertEquals(4, p[1], 1e-12);
		assertEquals(3, p[2], 1e-12);
		// the inverse flag undoes it
		p = map(xMatrix.calcMatOp("s2r0,0,90t1,2,3", 3, null, true, false), 1, 4, 3);
		assertEquals(1, p[0], 1e-12);
		assertEquals(0, p[1], 1e-12);
		// toString gives plain numbers that the plugin's parser reads back
		String s = xMatrix.calcMatOp("t0.5,-3r30", 2, null, false, false).toString();
		assertTrue(s, s.matches("[-0-9. \n]+"));
		try {
			// A 2D matrix takes two translation values; a third must raise
			// IllegalArgumentException rather than be ignored.
			xMatrix.calcMatOp("t1,2,3", 2, null, false, false);
			fail("three translation values in 2D");
		} catch (IllegalArgumentException e) {
		}
		try {
			xMatrix.calcMatOp("x5", 2, null, false, false);
			fail("unknown operation");
		} catch (IllegalArgumentException e) {
		}
	}
}
