package xjava.canny;

import xjava.gauss.xGauss;
import xjava.math.xMath;

/**
 * Canny edge detection of an image (Canny 1986): Gauss filtering, gradient magnitude with
 * optional non-maxima suppression (the kernel of {@link xCanny3D} on a single slice), gradient
 * angle phi in [0,2*pi) and hysteresis thresholding with relative thresholds.
 *
 * @see xCanny3D
 * @see xnCanny3D
 */
public class xCanny2D {

	/** Returns {magnitude (or the smoothed image if gaussOnly), phi, low, high}; phi is null
	 *  without angles, low and high are null without hysteresis. With hysteresis the magnitude
	 *  keeps only the connected edges. */
	public static double[][] runCanny2D(int w, int h, double[] image, double dx, double dy,
			boolean gaussOnly, boolean hysteresis, boolean angles, boolean suppress,
			double sigmax, double sigmay, double tlow, double thigh) {
		// The kernel size is 2*sigma+1 rounded up, e.g. sigma 1.2 gives 4. A sigma of -0.5 or less
		// gives 0 and skips the filter.
		int kx = (int)Math.ceil(2.0*sigmax+1.0);
		int ky = (int)Math.ceil(2.0*sigmay+1.0);
		double[][] result = new double[4][];
		// The image is cloned so the caller's image is never changed, also when no filter runs.
		double[] smooth = image.clone();
		if (kx > 0 && ky > 0) smooth = xGauss.gauss2D(smooth, w, h, sigmax, sigmay, kx, ky);
		result[0] = smooth;
		if (gaussOnly) return result;
		// On a single slice the z differences of the 3D kernel are 0 and never win.
		result[0] = xCanny3D.canny3DEdge(w, h, 1, smooth, dx, dy, 1.0, suppress);
		if (angles) {
			result[1] = new double[w*h];
			for (int iy=0; iy<h; iy++) {
				// Neighbour indices are clamped to the image, so border pixels reuse themselves.
				int iym = Math.max(iy-1,0), iyp = Math.min(iy+1,h-1);
				for (int ix=0; ix<w; ix++) {
					int ixm = Math.max(ix-1,0), ixp = Math.min(ix+1,w-1);
					double gx = (smooth[ixp+iy*w]-smooth[ixm+iy*w])/dx;
					double gy = (smooth[ix+iyp*w]-smooth[ix+iym*w])/dy;
					result[1][ix+iy*w] = xMath.atan(gy, gx);
				}
			}
		}
		if (hysteresis) {
			// The thresholds are relative to the largest magnitude of this image only.
			xDoubleThreshold threshold = new xDoubleThreshold(result[0], tlow, thigh);
			result[2] = threshold.getLow();
			result[3] = threshold.getHigh();
			// 26-neighbourhood on one slice: 8-connected edges
			xConnectRegion3D.connectRegion3D(result[3], result[2], w, h, 1, result[0]);
		}
		return result;
	}

	/** runCanny2D per colour channel; the results are packed back into RGB, values rounded
	 *  and limited to 0..255, phi scaled to 0..255. */
	public static int[][] runCanny2DRGB(int w, int h, int[] rgb, double dx, double dy,
			boolean gaussOnly, boolean hysteresis, boolean angles, boolean suppress,
			double sigmax, double sigmay, double tlow, double thigh) {
		double[][] ch = unpack(rgb);
		double[][][] res = new double[3][][];
		for (int ic=0; ic<3; ic++)
			res[ic] = runCanny2D(w, h, ch[ic], dx, dy, gaussOnly, hysteresis, angles, suppress,
					sigmax, sigmay, tlow, thigh);
		int[][] out = new int[4][];
		// All channels run with the same flags, so channel 0 shows which results exist. Entries
		// that are null there stay null in out.
		for (int k=0; k<4; k++)
			if (res[0][k] != null)
				out[k] = pack(res[0][k], res[1][k], res[2][k], k == 1 ? 255.0/(2.0*Math.PI) : 1.0);
		return out;
	}

	// splits packed RGB into three channels 0..255
	public static double[][] unpack(int[] rgb) {
		double[][] ch = new double[3][rgb.length];
		for (int i=0; i<rgb.length; i++) {
			// Red is taken from bits 16-23, green from 8-15 and blue from 0-7. Alpha is dropped.
			ch[0][i] = (rgb[i]>>16)&0xff;
			ch[1][i] = (rgb[i]>>8)&0xff;
			ch[2][i] = rgb[i]&0xff;
		}
		return ch;
	}

	// packs three channels times scale, rounded and limited to 0..255
	public static int[] pack(double[] r, double[] g, double[] b, double scale) {
		int[] out = new int[r.length];
		for (int i=0; i<r.length; i++)
			out[i] = 0xff000000 | (lim(r[i]*scale)<<16) | (lim(g[i]*scale)<<8) | lim(b[i]*scale);
		return out;
	}

	private static int lim(double v) {
		// Rounds half up, then clamps, so -3 gives 0 and 300.4 gives 255.
		long l = Math.round(v);
		return l < 0 ? 0 : l > 255 ? 255 : (int)l;
	}
}
