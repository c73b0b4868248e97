package xjava.fft;

import org.jtransforms.fft.DoubleFFT_2D;
import org.jtransforms.fft.DoubleFFT_3D;

/**
<code><b>xnFFT</b></code> performs the 2D (mz = 1) or 3D forward FFT or inverse FFT 
(IFFT) of arbitrarily sized images or image volumes given as separate real and 
imaginary (or magnitude and angle) arrays [z][x+y*mx].
<p>The numeric transform is done by JTransforms (mixed radix, Bluestein's chirp-z 
algorithm for other sizes). The zero frequency of the FFT is shifted to the centre 
(mx/2, my/2, mz/2); the IFFT shifts it back before transforming. The FFT is not 
normalised, the IFFT is normalised by 1/(mx*my*mz), so that IFFT(FFT(x)) = x.
<p>Scaling is meant for the display of FFT functions: the FFT output is scaled 
(logarithm: sign(v)*ln(1+|v|), square root: sign(v)*sqrt(|v|)), the IFFT input 
is re-scaled by the inverse functions. In magnitude / angle format only the 
magnitude is scaled. Without FFT (noFFT), only the scaling (FFT) or the re-scaling 
(IFFT) is applied, in the given format.
*/
public class xnFFT {

	/** Forward or inverse 2D / 3D FFT.
	@param mx x-width
	@param my y-width
	@param mz z-width (1 = 2D FFT)
	@param re real part or magnitude [z][x+y*mx]
	@param im imaginary part or angle [z][x+y*mx]; null = zero
	@param inverse perform the IFFT
	@param magAng magnitude and angle format for output of FFT or input of IFFT
	@param noFFT perform scaling (FFT) or re-scaling (IFFT) only
	@param logScale logarithmic scaling
	@param sqrtScale square root scaling
	@return [2][mz][mx*my]: real part or magnitude, imaginary part or angle
	*/
	public static double[][][] fft(int mx, int my, int mz, double[][] re, double[][] im, 
			boolean inverse, boolean magAng, boolean noFFT, boolean logScale, boolean sqrtScale) {
		int mxy = mx * my;
		// The result is a new array, and re and im are only read.
		double[][][] out = new double[2][mz][mxy];
		int z, pix;
		for (z = 0;  z < mz;  z++) {
			System.arraycopy(re[z], 0, out[0][z], 0, mxy);
			// With a null im, the imaginary part (or angle) stays zero.
			if (im != null)
				System.arraycopy(im[z], 0, out[1][z], 0, mxy);
		}	// for z
		// No format conversion takes place here; the scaling works in whatever format the data
		// has.
		if (noFFT) {
			scale(out, magAng, logScale, sqrtScale, inverse);
			return out;
		}	// if
		
		if (inverse) {
			// Re-scaling comes before toReIm, because in magnitude / angle format only the
			// magnitude was scaled.
			scale(out, magAng, logScale, sqrtScale, true);
			if (magAng)
				toReIm(out);
		}	// if
		
		// interleaved complex data a[z][y][2*x]; the IFFT input is shifted back 
		// (a[i] = c[(i+n/2)%n], the inverse of the shift of the FFT output)
		double[][][] a = new double[mz][my][2 * mx];
		int x, y, zs, ys;
		for (z = 0;  z < mz;  z++) {
			// Both loops use the same map i -> (i + n/2) % n, so the shift undoes itself exactly,
			// also for odd n; e.g. n = 5 pairs a[0] with c[2] and a[3] with c[0].
			zs = shift(z, mz, inverse);
			for (y = 0;  y < my;  y++) {
				ys = shift(y, my, inverse);
				for (x = 0;  x < mx;  x++) {
					pix = shift(x, mx, inverse) + ys * mx;
					a[z][y][2 * x] = out[0][zs][pix];
					a[z][y][2 * x + 1] = out[1][zs][pix];
				}	// for x
			}	// for y
		}	// for z
		
		if (mz == 1) {
			// my rows by mx complex columns, matching the layout a[y][2x].
			DoubleFFT_2D f2 = new DoubleFFT_2D(my, mx);
			if (inverse)
				f2.complexInverse(a[0], true);
			else
				f2.complexForward(a[0]);
		} else {
			DoubleFFT_3D f3 = new DoubleFFT_3D(mz, my, mx);
			if (inverse)
				f3.complexInverse(a, true);
			else
				f3.complexForward(a);
		}	// else
		
		// the FFT output is shifted (c[(i+n/2)%n] = a[i]), so the zero frequency lies at n/2
		for (z = 0;  z < mz;  z++) {
			// Only the FFT output is shifted; the IFFT output is written back unshifted.
			zs = shift(z, mz, !inverse);
			for (y = 0;  y < my;  y++) {
				ys = shift(y, my, !inverse);
				for (x = 0;  x < mx;  x++) {
					pix = shift(x, mx, !inverse) + ys * mx;
					out[0][zs][pix] = a[z][y][2 * x];
					out[1][zs][pix] = a[z][y][2 * x + 1];
				}	// for x
			}	// for y
		}	// for z
		a = null;
		
		if (!inverse) {
			// The conversion comes before scaling, so that only the magnitude gets scaled.
			if (magAng)
				toMagAng(out);
			scale(out, magAng, logScale, sqrtScale, false);
		}	// if
		return out;
	}	// fft
	
	
	/** Index i cyclically shifted by n/2, or i itself if not doShift. */
	private static int shift(int i, int n, boolean doShift) {
		// For example, n = 4 maps 0 to 2 and 3 to 1.
		return (doShift) ? (i + n / 2) % n : i;
	}	// shift
	
	
	/** Converts real and imaginary part to magnitude and angle. */
	private static void toMagAng(double[][][] c) {
		double r, i;
		for (int z = 0;  z < c[0].length;  z++) {
			for (int pix = 0;  pix < c[0][z].length;  pix++) {
				r = c[0][z][pix];
				i = c[1][z][pix];
				c[0][z][pix] = Math.sqrt(r * r + i * i);
				// The angle lies in (-pi, pi].
				c[1][z][pix] = Math.atan2(i, r);
			}	// for pix
		}	// for z
	}	// toMagAng
	
	
	/** Converts magnitude and angle to real and imaginary part. */
	private static void toReIm(double[][][] c) {
		double m, w;
		for (int z = 0;  z < c[0].length;  z++) {
			for (int pix = 0;  pix < c[0][z].length;  pix++) {
				m = c[0][z][pix];
				w = c[1][z][pix];
				c[0][z][pix] = m * Math.cos(w);
				c[1][z][pix] = m * Math.sin(w);
			}	// for pix
		}	// for z
	}	// toReIm
	
	
	/** Sign preserving logarithmic or square root scaling (or its inverse) of 
	both components, of the magnitude only in magnitude / angle format. */
	private static void scale(double[][][] c, boolean magAng, boolean logScale, 
			boolean sqrtScale, boolean inverse) {
		if (!logScale && !sqrtScale)
			return;
		int nc = (magAng) ? 1 : 2;
		double v, s;
		for (int k = 0;  k < nc;  k++) {
			for (int z = 0;  z < c[k].length;  z++) {
				for (int pix = 0;  pix < c[k][z].length;  pix++) {
					v = Math.abs(c[k][z][pix]);
					// Zero gets sign +1 and stays 0.
					s = (c[k][z][pix] < 0) ? -1 : 1;
					if (logScale)
						v = (inverse) ? Math.expm1(v) : Math.log1p(v);
					else
						v = (inverse) ? v * v : Math.sqrt(v);
					c[k][z][pix] = s * v;
				}	// for pix
			}	// for z
		}	// for k
	}	// scale
	
	
}	// xnFFT
