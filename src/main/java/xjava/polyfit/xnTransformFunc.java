package xjava.polyfit;

import java.io.PrintStream;

import xjava.canny.xCanny2D;
import xjava.math.xMath;
import xjava.matrix.xMatrix;
import xjava.matrix.xVector;

/**
 * Geometric transforms of images [x+y*w] and volumes [z][x+y*w] by local polynomial
 * interpolation (xPolyfit2D, xnPolyfit3D): homogeneous matrix, resampling, and cartesian to
 * polar / cylindrical / spherical coordinates and back. Each result pixel is mapped back into
 * the source and interpolated there; positions outside the source give 0.
 *
 * Coordinates: pixel (x, y) sits at x, y; the matrix acts on positions relative to the centre
 * (cx, cy[, cz]) and maps a source position to its result position. Polar images have the
 * radius along x (0 .. rmax, rmax = distance of the centre to the farthest corner of the
 * cartesian image) and the angle along y (0 .. 2*pi); spherical volumes add the polar angle from
 * the z-axis along z (0 .. pi). The PrintStream argument, if not null, receives progress lines.
 */
public class xnTransformFunc {

//==================================================================================================
// 2D, gray
//==================================================================================================
	public static double[] matmul(int w, int h, double[] px, xMatrix m3, double cx, double cy,
	                              PrintStream ps, xPolyfit2D f) {
		// Each result pixel is mapped back through the inverse, so every result pixel gets one
		// value. The entries are used row by row, with e[6..8] as the projective row.
		double[] e = new xVector(m3.inv()).getvect();
		double[] out = new double[w * h];
		double[] wgt = new double[f.n * f.n];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				double rx = x - cx, ry = y - cy;
				// q is 1 for affine matrices. q = 0 gives infinite or NaN positions, which inside
				// rejects, so the pixel stays 0.
				double q = e[6] * rx + e[7] * ry + e[8];
				double sx = (e[0] * rx + e[1] * ry + e[2]) / q + cx;
				double sy = (e[3] * rx + e[4] * ry + e[5]) / q + cy;
				if (inside(sx, w) && inside(sy, h))
					out[x + y * w] = f.value(px, w, h, sx, sy, false, wgt);
			}
		return out;
	}
//--------------------------------------------------------------------------------------------------
	public static double[] resample(int w, int h, double[] px, int nw, int nh, xPolyfit2D f) {
		double[] out = new double[nw * nh];
		double[] wgt = new double[f.n * f.n];
		for (int y = 0; y < nh; y++) {
			// No inside check is needed, because scale always lies within -0.5 .. n-0.5.
			double sy = scale(y, h, nh);
			for (int x = 0; x < nw; x++)
				out[x + y * nw] = f.value(px, w, h, scale(x, w, nw), sy, false, wgt);
		}
		return out;
	}
//--------------------------------------------------------------------------------------------------
	/** Cartesian w x h image to a polar nw (radius) x nh (angle) image about (cx, cy). */
	public static double[] cart2pol(int w, int h, int nw, int nh, double cx, double cy, double[] px,
	                                PrintStream ps, xPolyfit2D f) {
		// With d = 1 and cz = 0 the z part of rmax is 0.
		double rmax = rmax(w, h, 1, cx, cy, 0);
		double[] out = new double[nw * nh];
		double[] wgt = new double[f.n * f.n];
		for (int j = 0; j < nh; j++) {
			// Rows step by 2*pi/nh and stop one step short of 2*pi, so angle 0 is not repeated.
			// Example: nh = 360 gives 1 degree per row.
			double t = 2 * Math.PI * j / nh;
			double ct = Math.cos(t), st = Math.sin(t);
			for (int i = 0; i < nw; i++) {
				// Example: nw = 101, rmax = 50 gives 0.5 per column. nw = 1 samples only the
				// centre.
				double r = nw > 1 ? i * rmax / (nw - 1) : 0;
				double sx = cx + r * ct, sy = cy + r * st;
				if (inside(sx, w) && inside(sy, h))
					out[i + j * nw] = f.value(px, w, h, sx, sy, false, wgt);
			}
		}
		return out;
	}
//--------------------------------------------------------------------------------------------------
	/** Polar w (radius) x h (angle) image to a cartesian nw x nh image about (cx, cy). */
	public static double[] pol2cart(int w, int h, int nw, int nh, double cx, double cy, double[] px,
	                                PrintStream ps, xPolyfit2D f) {
		// rmax comes from the result grid, the same rule cart2pol applies to its source, so
		// matching sizes and centre invert cart2pol.
		double rmax = rmax(nw, nh, 1, cx, cy, 0);
		double[] out = new double[nw * nh];
		double[] wgt = new double[f.n * f.n];
		for (int y = 0; y < nh; y++)
			for (int x = 0; x < nw; x++) {
				double dx = x - cx, dy = y - cy;
				// Radius 0..rmax maps to columns 0..w-1.
				double sx = rmax > 0 ? Math.sqrt(dx * dx + dy * dy) * (w - 1) / rmax : 0;
				double sy = xMath.atan(dy, dx) * h / (2 * Math.PI);
				// Only the radius is checked; angle rows are read cyclically, so angles past the
				// last row interpolate with row 0.
				if (inside(sx, w))
					out[x + y * nw] = f.value(px, w, h, sx, sy, true, wgt);
			}
		return out;
	}
//==================================================================================================
// 2D, packed RGB: each channel on its own, rounded and clamped to 0..255
//==================================================================================================
	public static int[] matmulRGB(int w, int h, int[] px, xMatrix m3, double cx, double cy,
	                              PrintStream ps, xPolyfit2D f) {
		// Only channels 0..2 are transformed and packed.
		double[][] c = xCanny2D.unpack(px);
		for (int k = 0; k < 3; k++) c[k] = matmul(w, h, c[k], m3, cx, cy, ps, f);
		return xCanny2D.pack(c[0], c[1], c[2], 1);
	}
//--------------------------------------------------------------------------------------------------
	public static int[] resampleRGB(int w, int h, int[] px, int nw, int nh, xPolyfit2D f) {
		double[][] c = xCanny2D.unpack(px);
		for (int k = 0; k < 3; k++) c[k] = resample(w, h, c[k], nw, nh, f);
		return xCanny2D.pack(c[0], c[1], c[2], 1);
	}
//--------------------------------------------------------------------------------------------------
	public static int[] cart2polRGB(int w, int h, int nw, int nh, double cx, double cy, int[] px,
	                                PrintStream ps, xPolyfit2D f) {
		double[][] c = xCanny2D.unpack(px);
		for (int k = 0; k < 3; k++) c[k] = cart2pol(w, h, nw, nh, cx, cy, c[k], ps, f);
		return xCanny2D.pack(c[0], c[1], c[2], 1);
	}
//--------------------------------------------------------------------------------------------------
	public static int[] pol2cartRGB(int w, int h, int nw, int nh, double cx, double cy, int[] px,
	                                PrintStream ps, xPolyfit2D f) {
		double[][] c = xCanny2D.unpack(px);
		for (int k = 0; k < 3; k++) c[k] = pol2cart(w, h, nw, nh, cx, cy, c[k], ps, f);
		return xCanny2D.pack(c[0], c[1], c[2], 1);
	}
//==================================================================================================
// 3D, gray, [z][x+y*w]
//==================================================================================================
	public static double[][] matmul(int w, int h, int d, double[][] v, xMatrix m4,
	                                double cx, double cy, double cz, PrintStream ps, xnPolyfit3D f) {
		double[] e = new xVector(m4.inv()).getvect();
		double[][] out = new double[d][w * h];
		double[] wgt = new double[f.n * f.n * f.n];
		for (int z = 0; z < d; z++) {
			progress(ps, "matrix transform", z, d);
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++) {
					double rx = x - cx, ry = y - cy, rz = z - cz;
					// e[12..15] is the projective row of the 4x4 inverse.
					double q = e[12] * rx + e[13] * ry + e[14] * rz + e[15];
					double sx = (e[0] * rx + e[1] * ry + e[2] * rz + e[3]) / q + cx;
					double sy = (e[4] * rx + e[5] * ry + e[6] * rz + e[7]) / q + cy;
					double sz = (e[8] * rx + e[9] * ry + e[10] * rz + e[11]) / q + cz;
					if (inside(sx, w) && inside(sy, h) && inside(sz, d))
						out[z][x + y * w] = f.value(v, w, h, d, sx, sy, sz, false, wgt);
				}
		}
		return out;
	}
//--------------------------------------------------------------------------------------------------
	public static double[][] resample(int w, int h, int d, double[][] v, int nw, int nh, int nd,
	                                  xnPolyfit3D f) {
		double[][] out = new double[nd][nw * nh];
		double[] wgt = new double[f.n * f.n * f.n];
		for (int z = 0; z < nd; z++) {
			double sz = scale(z, d, nd);
			for (int y = 0; y < nh; y++) {
				double sy = scale(y, h, nh);
				for (int x = 0; x < nw; x++)
					out[z][x + y * nw] = f.value(v, w, h, d, scale(x, w, nw), sy, sz, false, wgt);
			}
		}
		return out;
	}
//--------------------------------------------------------------------------------------------------
	/** Each w x h slice to a polar nw x nh slice about (cx, cy): cylindrical coordinates. */
	public static double[][] cart2cyl(int w, int h, int d, int nw, int nh, double cx, double cy,
	                                  double[][] v, PrintStream ps, xPolyfit2D f) {
		double[][] out = new double[d][];
		for (int z = 0; z < d; z++) {
			progress(ps, "cartesian to cylindrical", z, d);
			// Progress is printed per slice here, not inside cart2pol.
			out[z] = cart2pol(w, h, nw, nh, cx, cy, v[z], null, f);
		}
		return out;
	}
//--------------------------------------------------------------------------------------------------
	/** Each polar w x h slice to a cartesian nw x nh slice about (cx, cy). */
	public static double[][] cyl2cart(int w, int h, int nw, int nh, int d, double cx, double cy,
	                                  double[][] v, PrintStream ps, xPolyfit2D f) {
		// d follows nw and nh in this signature, unlike in cart2cyl.
		double[][] out = new double[d][];
		for (int z = 0; z < d; z++) {
			progress(ps, "cylindrical to cartesian", z, d);
			out[z] = pol2cart(w, h, nw, nh, cx, cy, v[z], null, f);
		}
		return out;
	}
//--------------------------------------------------------------------------------------------------
	/** Cartesian volume to spherical nw (radius) x nh (azimuth) x nd (polar angle) about the centre. */
	public static double[][] cart2spher(int w, int h, int d, int nw, int nh, int nd,
	                                    double cx, double cy, double cz, double[][] v,
	                                    PrintStream ps, xnPolyfit3D f) {
		double rmax = rmax(w, h, d, cx, cy, cz);
		double[][] out = new double[nd][nw * nh];
		double[] wgt = new double[f.n * f.n * f.n];
		for (int k = 0; k < nd; k++) {
			progress(ps, "cartesian to spherical", k, nd);
			// The polar angle includes both poles, 0 and pi. nd = 1 samples only the equator.
			double p = nd > 1 ? Math.PI * k / (nd - 1) : Math.PI / 2;
			double sp = Math.sin(p), cp = Math.cos(p);
			for (int j = 0; j < nh; j++) {
				double t = 2 * Math.PI * j / nh;
				double ct = Math.cos(t), st = Math.sin(t);
				for (int i = 0; i < nw; i++) {
					double r = nw > 1 ? i * rmax / (nw - 1) : 0;
					double sx = cx + r * sp * ct, sy = cy + r * sp * st, sz = cz + r * cp;
					if (inside(sx, w) && inside(sy, h) && inside(sz, d))
						out[k][i + j * nw] = f.value(v, w, h, d, sx, sy, sz, false, wgt);
				}
			}
		}
		return out;
	}
//--------------------------------------------------------------------------------------------------
	/** Spherical w (radius) x h (azimuth) x d (polar angle) volume to a cartesian nw x nh x nd volume. */
	public static double[][] spher2cart(int w, int h, int d, int nw, int nh, int nd,
	                                    double cx, double cy, double cz, double[][] v,
	                                    PrintStream ps, xnPolyfit3D f) {
		double rmax = rmax(nw, nh, nd, cx, cy, cz);
		double[][] out = new double[nd][nw * nh];
		double[] wgt = new double[f.n * f.n * f.n];
		for (int z = 0; z < nd; z++) {
			progress(ps, "spherical to cartesian", z, nd);
			for (int y = 0; y < nh; y++)
				for (int x = 0; x < nw; x++) {
					double dx = x - cx, dy = y - cy, dz = z - cz;
					double r = Math.sqrt(dx * dx + dy * dy + dz * dz);
					double sx = rmax > 0 ? r * (w - 1) / rmax : 0;
					double sy = xMath.atan(dy, dx) * h / (2 * Math.PI);
					// acos lies in 0..pi, so sz stays within 0..d-1; the centre (r = 0) takes
					// slice 0.
					double sz = r > 0 ? Math.acos(dz / r) * (d - 1) / Math.PI : 0;
					// Only the radius is checked: sz is always in range and the azimuth wraps.
					if (inside(sx, w))
						out[z][x + y * nw] = f.value(v, w, h, d, sx, sy, sz, true, wgt);
				}
		}
		return out;
	}
//==================================================================================================
	private static boolean inside(double s, int n) {
		// Accepts half a pixel beyond the first and last pixel centres; NaN fails both tests.
		return s >= -0.5 && s <= n - 0.5;
	}
//--------------------------------------------------------------------------------------------------
	/** Source position of result pixel i when n pixels are resampled to nn (pixel centres kept). */
	private static double scale(int i, int n, int nn) {
		// Example: n = 4, nn = 2 gives source positions 0.5 and 2.5.
		return (i + 0.5) * n / nn - 0.5;
	}
//--------------------------------------------------------------------------------------------------
	/** Distance of the centre to the farthest corner of the w x h x d grid. */
	private static double rmax(int w, int h, int d, double cx, double cy, double cz) {
		double r = 0;
		// Bits 0, 1 and 2 of k pick the x, y and z side of each of the 8 corners.
		for (int k = 0; k < 8; k++) {
			double dx = ((k & 1) == 0 ? 0 : w - 1) - cx;
			double dy = ((k & 2) == 0 ? 0 : h - 1) - cy;
			double dz = ((k & 4) == 0 ? 0 : d - 1) - cz;
			r = Math.max(r, Math.sqrt(dx * dx + dy * dy + dz * dz));
		}
		return r;
	}
//--------------------------------------------------------------------------------------------------
	private static void progress(PrintStream ps, String what, int k, int n) {
		if (ps != null) ps.println(what + ": slice " + (k + 1) + " of " + n);
	}
//==================================================================================================
}
