package xjava.math;

/**
 * Small mathematical helpers.
 */
public class xMath {

	/** angle of the vector (x, y) in [0, 2*pi) */
	public static double atan(double y, double x) {
		// atan2 gives (-pi, pi]; e.g. -pi/2 becomes 3*pi/2.
		double a = Math.atan2(y, x);
		return a < 0 ? a + 2 * Math.PI : a;
	}
}
