package xjava.reconstruct;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Random;

import xjava.fft.xnFFT;

/**
<code><b>xnReconstruct3D</b></code> reconstructs a 3D phase volume from one or more 
registered 2D phase images, so that each phase keeps its volume fraction and its 
2-point autocorrelation function (ACF).
<p>The phases of an image are its distinct values, ordered by value (reversed on 
request); the images are taken in the order of the array (null entries are 
skipped). The first phase of each image is its background; a pixel belongs to the 
first phase in the image order that is not background there, otherwise to the 
background of the first image. The phases other than the background of the first 
image are placed one after the other in the voxels not yet assigned; the background 
fills the rest.
<p>For each phase placed: the ACF of its (mean free) indicator function is computed 
by FFT, |F|^2 and inverse FFT (Wiener-Khinchin), extended to 3D by the chosen 
expansion mode and Fourier transformed; the square root of its magnitude gets 
random angles, and the real part of the inverse FFT is a correlated random field. 
The voxels with the highest field values take the phase, as many as its 2D 
fraction gives.
<p>The volume is mx x my x max(mz,1) voxels, periodic in each direction.
<p><b>References:</b> 
<br>- Quiblier J.A., "A New Three-Dimensional Modeling Technique for Studying 
Porous Media", Journal of Colloid and Interface Science 98(1), pp.84-102, 1984
<br>- Bentz D.P., Martys N.S., "Hydraulic Radius and Transport in Reconstructed 
Model Three-Dimensional Porous Media", Transport in Porous Media 17, pp.221-238, 1994
<br>- Yeong C.L.Y., Torquato S., "Reconstructing random media", Physical review E 
57(1), pp.495-506, 1998
*/
public class xnReconstruct3D {

	/**
	 * All progress messages go to this stream. Assign another stream to redirect them.
	 */
	public static PrintStream ps = System.out;
	
	
	/** Reconstructs a 3D phase volume from 2D phase images.
	@param mx x-width of the images
	@param my y-width of the images
	@param mz number of slices of the volume (&lt;= 0: one slice)
	@param images images [image][x+y*mx], grey values or packed RGB; null entries are skipped
	@param numBands bands per image (3 = packed RGB)
	@param expansMode expansion of the 2D ACF to 3D: 0 rotation around x-axis, 
	1 rotation around y-axis, 2 rotation around centre, 3 mean of 0 - 1, 4 mean of 
	0 - 2, 5 mean of 0 - 2 preferring the value inside the range of the others, 
	6 weighted mean of xy, xz, yz-planes (inverse distance from plane), 7 and 8 
	voxel rotated from centre to all planes, mean weighted by inverse distance, 
	9 xy, xz, yz-planes set and added
	@param seed seed of the random angles
	@param invertPhaseOrder phases of each image in descending order of values
	@param checkEqualPhasePixels the number of voxels of each phase equals its 
	2D fraction; otherwise each field is thresholded at the quantile of its phase 
	fraction over the whole volume, and overlaps with earlier phases are lost
	@param checkForWall shift the volume cyclically so that its centre voxel 
	belongs to phase 1 (the first phase placed)
	@return packed RGB voxels [x+y*mx+z*mx*my] in the colours of the input phases
	*/
	public static int[] reko3Dfrom2D(int mx, int my, int mz, int[][] images, int[] numBands, 
			int expansMode, long seed, boolean invertPhaseOrder, boolean checkEqualPhasePixels, 
			boolean checkForWall) {
		int mxy = mx * my;
		int nz = Math.max(mz, 1);
		int n3 = mxy * nz;
		
		// phases of each image, ordered; the first one is the background
		int nIma = images.length;
		int[][] vals = new int[nIma][];
		int gMin = Integer.MAX_VALUE, gMax = Integer.MIN_VALUE;
		int i, k, pix;
		for (i = 0;  i < nIma;  i++) {
			if (images[i] == null)
				continue;
			int[] v = new int[mxy];
			for (pix = 0;  pix < mxy;  pix++) {
				// For RGB the alpha byte is masked off, so colours that differ only in alpha are
				// the same phase.
				v[pix] = value(images[i][pix], numBands[i]);
				// The grey range spans all non-RGB images together. It decides below whether grey
				// values are rescaled.
				if (numBands[i] != 3) {
					gMin = Math.min(gMin, v[pix]);
					gMax = Math.max(gMax, v[pix]);
				}	// if
			}	// for pix
			// Sort and remove duplicates in place. nu ends as the number of distinct values, e.g.
			// {3,1,3,2} gives {1,2,3} and nu = 3.
			Arrays.sort(v);
			int nu = 1;
			for (pix = 1;  pix < mxy;  pix++)
				if (v[pix] != v[nu - 1])
					v[nu++] = v[pix];
			vals[i] = new int[nu];
			for (k = 0;  k < nu;  k++)
				vals[i][k] = (invertPhaseOrder) ? v[nu - 1 - k] : v[k];
		}	// for i
		
		// phase list {image, value}, phase 0 = background of the first image
		int[][] phases = new int[1][];
		int[] lab = new int[mxy];
		int nPh = 1;
		int first = -1;
		for (i = 0;  i < nIma;  i++) {
			if (vals[i] == null)
				continue;
			// Phase 0 comes only from the first non-null image. The backgrounds of later images
			// get no phase.
			if (first < 0) {
				first = i;
				phases[0] = new int[] {i, vals[i][0]};
			}	// if
			for (k = 1;  k < vals[i].length;  k++) {
				int[] ph = new int[] {i, vals[i][k]};
				int cnt = 0;
				for (pix = 0;  pix < mxy;  pix++) {
					// lab 0 means still unclaimed, so a pixel goes to the earliest matching phase
					// in image order, then value order.
					if (lab[pix] == 0 && value(images[i][pix], numBands[i]) == ph[1]) {
						lab[pix] = nPh;
						cnt++;
					}	// if
				}	// for pix
				// A value whose pixels were all claimed earlier gets no phase, so nPh counts only
				// phases with at least one pixel.
				if (cnt > 0) {
					phases = Arrays.copyOf(phases, nPh + 1);
					phases[nPh++] = ph;
				}	// if
			}	// for k
		}	// for i
		int[] vol = new int[n3];
		// With no usable image the volume is returned all zero.
		if (first < 0)
			return vol;
		
		int[] colour = new int[nPh];
		int[] count = new int[nPh];
		for (int p = 0;  p < nPh;  p++) {
			int v = phases[p][1];
			if (numBands[phases[p][0]] == 3) {
				// Alpha is set to opaque for every colour.
				colour[p] = 0xff000000 | v;
			} else {
				// grey values outside 0..255 are mapped linearly onto 0..255
				if (gMin < 0 || gMax > 255)
					v = (int) Math.round(255.0 * (v - gMin) / Math.max(gMax - gMin, 1));
				colour[p] = 0xff000000 | (v << 16) | (v << 8) | v;
			}	// else
		}	// for p
		// Pixels left at label 0 count toward the background of the first image.
		for (pix = 0;  pix < mxy;  pix++)
			count[lab[pix]]++;
		ps.println("size "+mx+" x "+my+" x "+nz+", "+nPh+" phases, expansion mode "+expansMode);
		
		// place phases 1..nPh-1 one after the other; -1 = not yet assigned
		Random rnd = new Random(seed);
		int[] phv = new int[n3];
		Arrays.fill(phv, -1);
		long cum = 0;
		int placed = 0;
		for (int p = 1;  p < nPh;  p++) {
			ps.println("phase "+p+" of "+(nPh - 1)+": "+count[p]+" of "+mxy+" pixels");
			cum += count[p];
			// The target comes from the running total, so rounding errors do not add up. With mxy
			// 3, n3 10 and two phases of 1 pixel each, the first gets round(3.33) = 3 and the
			// second round(6.67) - 3 = 4.
			int target = (int) Math.round((double) cum * n3 / mxy) - placed;
			// Every phase draws from the same Random, so the result depends on the seed and on the
			// number and order of the phases.
			double[] field = field(mx, my, nz, lab, p, count[p], expansMode, rnd);
			if (checkEqualPhasePixels) {
				// Holds the field values of the voxels still free. Its length relies on placed
				// equalling the number of voxels assigned so far.
				double[] rest = new double[n3 - placed];
				k = 0;
				for (pix = 0;  pix < n3;  pix++)
					if (phv[pix] < 0)
						rest[k++] = field[pix];
				Arrays.sort(rest);
				// Checked after the sort. A phase with target 0 leaves placed unchanged.
				if (target <= 0)
					continue;
				// t is the target-th highest free value.
				double t = rest[rest.length - target];
				int above = 0;
				for (pix = 0;  pix < n3;  pix++)
					if (phv[pix] < 0 && field[pix] > t) {
						phv[pix] = p;
						above++;
					}	// if
				// Voxels equal to t are taken in index order until exactly target voxels are set,
				// so ties cannot overshoot.
				for (pix = 0;  pix < n3 && above < target;  pix++)
					if (phv[pix] < 0 && field[pix] == t) {
						phv[pix] = p;
						above++;
					}	// if
				placed += target;
			} else {
				double[] all = field.clone();
				Arrays.sort(all);
				// np uses this phase's own fraction, but the threshold is taken over the whole
				// field. Voxels above it that already belong to earlier phases are not taken, so
				// fewer than np may be placed.
				int np = (int) Math.round((double) count[p] * n3 / mxy);
				if (np <= 0)
					continue;
				double t = all[n3 - np];
				for (pix = 0;  pix < n3;  pix++)
					if (phv[pix] < 0 && field[pix] >= t) {
						phv[pix] = p;
						placed++;
					}	// if
			}	// else
		}	// for p
		// Whatever no phase took becomes the background.
		for (pix = 0;  pix < n3;  pix++)
			if (phv[pix] < 0)
				phv[pix] = 0;
		
		// cyclic shift of the nearest voxel of phase 1 to the centre
		int sx = 0, sy = 0, sz = 0;
		int cx = mx / 2, cy = my / 2, cz = nz / 2;
		// Also skipped when phase 1 already sits on the centre voxel.
		if (checkForWall && nPh > 1 && phv[cx + cy * mx + cz * mxy] != 1) {
			long dMin = Long.MAX_VALUE;
			for (pix = 0;  pix < n3;  pix++) {
				if (phv[pix] != 1)
					continue;
				// Periodic offsets in -n/2..n/2 find the nearest voxel across the volume edges.
				int dx = per(pix % mx - cx, mx);
				int dy = per((pix / mx) % my - cy, my);
				int dz = per(pix / mxy - cz, nz);
				// Squares are taken in long so that large volumes cannot overflow the distance.
				long d = (long) dx * dx + (long) dy * dy + (long) dz * dz;
				if (d < dMin) {
					dMin = d;
					// Shifting by minus the offset moves that voxel onto (cx, cy, cz). If phase 1
					// has no voxel, the shift stays 0.
					sx = -dx;
					sy = -dy;
					sz = -dz;
				}	// if
			}	// for pix
			ps.println("centre shifted by "+sx+", "+sy+", "+sz+" to wall phase");
		}	// if
		for (pix = 0;  pix < n3;  pix++) {
			// Adding the size before the modulus keeps negative shifts in range.
			int x = (pix % mx + sx + mx) % mx;
			int y = ((pix / mx) % my + sy + my) % my;
			int z = (pix / mxy + sz + nz) % nz;
			vol[x + y * mx + z * mxy] = colour[phv[pix]];
		}	// for pix
		return vol;
	}	// reko3Dfrom2D
	
	
	/** Phase value of a pixel: grey value or RGB colour without alpha. */
	private static int value(int v, int bands) {
		return (bands == 3) ? v & 0xffffff : v;
	}	// value
	
	
	/** Periodic offset of d in -n/2..n/2. */
	private static int per(int d, int n) {
		// The double modulus first maps a negative d into 0..n-1. Examples: per(7, 10) = -3,
		// per(-7, 10) = 3, per(5, 10) = 5.
		d = ((d % n) + n) % n;
		return (d > n / 2) ? d - n : d;
	}	// per
	
	
	/** Correlated random field of phase p: ACF of its indicator by FFT, 
	expansion to 3D, square root of the magnitude of its FFT with random angles, 
	real part of the IFFT. */
	private static double[] field(int mx, int my, int nz, int[] lab, int p, int cnt, 
			int expansMode, Random rnd) {
		int mxy = mx * my;
		int n3 = mxy * nz;
		int pix;
		// Subtracting the fraction makes the indicator mean free.
		double f = (double) cnt / mxy;
		double[][] ind = new double[1][mxy];
		for (pix = 0;  pix < mxy;  pix++)
			ind[0][pix] = ((lab[pix] == p) ? 1 : 0) - f;
		// Wiener-Khinchin: ACF = IFFT(|FFT|^2), origin at index 0
		double[][][] ft = xnFFT.fft(mx, my, 1, ind, null, false, true, false, false, false);
		for (pix = 0;  pix < mxy;  pix++)
			ft[0][0][pix] *= ft[0][0][pix];
		double[][][] ac = xnFFT.fft(mx, my, 1, ft[0], null, true, true, false, false, false);
		double[] acf = ac[0][0];
		// Dividing by the zero-lag value sets acf[0] to 1. A phase covering every pixel gives a
		// zero indicator, so c0 = 0 and the ACF is all zero.
		double c0 = acf[0];
		for (pix = 0;  pix < mxy;  pix++)
			acf[pix] = (c0 > 0) ? acf[pix] / c0 : 0;
		// Dropped before the 3D arrays are allocated, so the 2D results can be collected.
		ft = null;
		ac = null;
		
		double[][] acf3 = expand(mx, my, nz, acf, expansMode);
		// spectrum: magnitude of the FFT of the 3D ACF; random angles
		double[][][] s = xnFFT.fft(mx, my, nz, acf3, null, false, true, false, false, false);
		acf3 = null;
		for (int z = 0;  z < nz;  z++) {
			for (pix = 0;  pix < mxy;  pix++) {
				// The square root of the magnitude becomes the amplitude. The angle is uniform in
				// [0, 2pi) from the shared generator.
				s[0][z][pix] = Math.sqrt(s[0][z][pix]);
				s[1][z][pix] = 2 * Math.PI * rnd.nextDouble();
			}	// for pix
		}	// for z
		double[][][] g = xnFFT.fft(mx, my, nz, s[0], s[1], true, true, false, false, false);
		s = null;
		double[] field = new double[n3];
		for (int z = 0;  z < nz;  z++)
			System.arraycopy(g[0][z], 0, field, z * mxy, mxy);
		return field;
	}	// field
	
	
	/** Expands the normalised 2D ACF (origin at index 0) to 3D [z][x+y*mx] 
	(origin at index 0) by the expansion mode. */
	private static double[][] expand(int mx, int my, int nz, double[] acf, int mode) {
		int mxy = mx * my;
		double[] radial = radial(mx, my, acf);
		double[][] a3 = new double[nz][mxy];
		double[] v = new double[3];
		double[] d = new double[3];
		for (int z = 0;  z < nz;  z++) {
			// per makes index 0 the origin and the upper half negative lags, matching the layout
			// of the 2D ACF.
			double dz = per(z, nz);
			for (int y = 0;  y < my;  y++) {
				double dy = per(y, my);
				for (int x = 0;  x < mx;  x++) {
					double dx = per(x, mx);
					double r = Math.sqrt(dx * dx + dy * dy + dz * dz);
					double a;
					switch (mode) {
					case 0:
						a = rotX(mx, my, acf, dx, dy, dz);
						break;
					case 1:
						a = rotY(mx, my, acf, dx, dy, dz);
						break;
					case 2:
						a = interp(radial, r);
						break;
					case 3:
						a = (rotX(mx, my, acf, dx, dy, dz) + rotY(mx, my, acf, dx, dy, dz)) / 2;
						break;
					case 4:
						a = (rotX(mx, my, acf, dx, dy, dz) + rotY(mx, my, acf, dx, dy, dz) + 
							interp(radial, r)) / 3;
						break;
					case 5:
						// the value inside the range of the other two counts twice
						v[0] = rotX(mx, my, acf, dx, dy, dz);
						v[1] = rotY(mx, my, acf, dx, dy, dz);
						v[2] = interp(radial, r);
						Arrays.sort(v);
						// Example: values 0.2, 0.5, 0.4 sort to 0.2, 0.4, 0.5 and give (0.2 + 0.8
						// + 0.5) / 4 = 0.375.
						a = (v[0] + 2 * v[1] + v[2]) / 4;
						break;
					case 6:
						// planes xy, xz (z as y), yz (z as x); distances |dz|, |dy|, |dx|
						v[0] = at(mx, my, acf, dx, dy);
						v[1] = at(mx, my, acf, dx, dz);
						v[2] = at(mx, my, acf, dz, dy);
						d[0] = Math.abs(dz);
						d[1] = Math.abs(dy);
						d[2] = Math.abs(dx);
						a = weighted(v, d);
						break;
					case 7:
					case 8:
						// the voxel rotated about the centre onto each plane
						v[0] = onPlane(mx, my, acf, radial, dx, dy, r);
						v[1] = onPlane(mx, my, acf, radial, dx, dz, r);
						v[2] = onPlane(mx, my, acf, radial, dz, dy, r);
						d[0] = Math.abs(dz);
						d[1] = Math.abs(dy);
						d[2] = Math.abs(dx);
						a = weighted(v, d);
						break;
					default:
						// the planes set, added where they meet
						a = 0;
						// Also taken for any mode above 8 or below 0. Voxels on no plane get 0. On
						// an axis two planes add up, and at the origin all three give three times
						// acf[0].
						if (dz == 0)
							a += at(mx, my, acf, dx, dy);
						if (dy == 0)
							a += at(mx, my, acf, dx, dz);
						if (dx == 0)
							a += at(mx, my, acf, dz, dy);
					}	// switch
					a3[z][x + y * mx] = a;
				}	// for x
			}	// for y
		}	// for z
		return a3;
	}	// expand
	
	
	/** ACF at the (not necessarily integer) offset (dx, dy), bilinearly 
	interpolated; 0 outside -mx/2..mx/2, -my/2..my/2. */
	private static double at(int mx, int my, double[] acf, double dx, double dy) {
		int ix = (int) Math.floor(dx);
		int iy = (int) Math.floor(dy);
		// wx and wy lie in [0, 1). dx = 2.25 gives ix = 2 and wx = 0.25, so three quarters come
		// from node 2 and one quarter from node 3. dx = -0.5 gives ix = -1 and wx = 0.5.
		double wx = dx - ix, wy = dy - iy;
		return (1 - wx) * (1 - wy) * node(mx, my, acf, ix, iy) + wx * (1 - wy) * node(mx, my, acf, ix + 1, iy) 
			+ (1 - wx) * wy * node(mx, my, acf, ix, iy + 1) + wx * wy * node(mx, my, acf, ix + 1, iy + 1);
	}	// at
	
	
	/** ACF at the integer offset (ix, iy). */
	private static double node(int mx, int my, double[] acf, int ix, int iy) {
		// Lags beyond half the image give 0 instead of wrapping, so the profile does not repeat
		// periodically.
		if (Math.abs(ix) > mx / 2 || Math.abs(iy) > my / 2)
			return 0;
		// Adding the size maps negative offsets into the upper half of the array.
		return acf[(ix + mx) % mx + ((iy + my) % my) * mx];
	}	// node
	
	
	/** Rotation around the x-axis: the y profile at the radius sqrt(dy^2+dz^2), 
	both signs weighted by the direction, so that the xy-plane is kept. */
	private static double rotX(int mx, int my, double[] acf, double dx, double dy, double dz) {
		double r = Math.sqrt(dy * dy + dz * dz);
		if (r == 0)
			return at(mx, my, acf, dx, 0);
		// w is 1 for dy = r and 0 for dy = -r, so on the xy-plane (dz = 0) the result is exactly
		// at(dx, dy).
		double w = (1 + dy / r) / 2;
		return w * at(mx, my, acf, dx, r) + (1 - w) * at(mx, my, acf, dx, -r);
	}	// rotX
	
	
	/** Rotation around the y-axis: the x profile at the radius sqrt(dx^2+dz^2). */
	private static double rotY(int mx, int my, double[] acf, double dx, double dy, double dz) {
		double r = Math.sqrt(dx * dx + dz * dz);
		if (r == 0)
			return at(mx, my, acf, 0, dy);
		// The same weighting with dx, so dz = 0 again gives at(dx, dy) exactly.
		double w = (1 + dx / r) / 2;
		return w * at(mx, my, acf, r, dy) + (1 - w) * at(mx, my, acf, -r, dy);
	}	// rotY
	
	
	/** ACF at the in-plane offset (u, w) stretched to the length r; the radial 
	mean where the in-plane offset is 0. */
	private static double onPlane(int mx, int my, double[] acf, double[] radial, 
			double u, double w, double r) {
		double l = Math.sqrt(u * u + w * w);
		if (l == 0)
			return interp(radial, r);
		// The direction of (u, w) is kept and its length becomes the 3D distance r.
		return at(mx, my, acf, u * r / l, w * r / l);
	}	// onPlane
	
	
	/** Mean weighted by the inverse distances; the mean of the values at 
	distance 0 if there are any. */
	private static double weighted(double[] v, double[] d) {
		double s0 = 0, n0 = 0, s = 0, ws = 0;
		for (int k = 0;  k < v.length;  k++) {
			if (d[k] == 0) {
				s0 += v[k];
				n0++;
			} else {
				s += v[k] / d[k];
				ws += 1 / d[k];
			}	// else
		}	// for k
		// Values at distance 0 are taken as they are, since 1/d cannot be formed for them. If
		// there are none, every d is nonzero and ws > 0.
		return (n0 > 0) ? s0 / n0 : s / ws;
	}	// weighted
	
	
	/** Radial mean of the ACF over integer radii. */
	private static double[] radial(int mx, int my, double[] acf) {
		int hx = mx / 2, hy = my / 2;
		// Rounded radii never exceed the ceiling of the corner distance, so nr bins suffice. mx =
		// my = 8 gives sqrt(32) = 5.66 and nr = 7.
		int nr = (int) Math.ceil(Math.sqrt(hx * hx + hy * hy)) + 1;
		double[] sum = new double[nr];
		int[] n = new int[nr];
		for (int y = 0;  y < my;  y++) {
			int dy = per(y, my);
			for (int x = 0;  x < mx;  x++) {
				int dx = per(x, mx);
				// Each lag counts toward the nearest integer radius.
				int r = (int) Math.round(Math.sqrt(dx * dx + dy * dy));
				sum[r] += acf[x + y * mx];
				n[r]++;
			}	// for x
		}	// for y
		for (int r = 0;  r < nr;  r++)
			sum[r] = (n[r] > 0) ? sum[r] / n[r] : 0;
		return sum;
	}	// radial
	
	
	/** Radial profile at radius r, linearly interpolated; 0 beyond its end. */
	private static double interp(double[] radial, double r) {
		int i = (int) Math.floor(r);
		// Inside the last bin the value falls linearly to 0 at the next integer radius. Past that
		// the profile is 0.
		if (i + 1 >= radial.length)
			return (i < radial.length) ? radial[i] * (1 - (r - i)) : 0;
		return radial[i] + (r - i) * (radial[i + 1] - radial[i]);
	}	// interp
	
	
}	// xnReconstruct3D
