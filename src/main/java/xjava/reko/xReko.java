package xjava.reko;

import ij.process.FHT;

import java.io.PrintStream;

////////////////////////////////////////////////////////////////////////////////
//
// xReko
// parallel-beam filtered backprojection of a sinogram
//
// proj[0..nn-1][0..mm-1] holds the projections (detector bins 0..mm-1), bild[0..mm-1][0..mm-1]
// receives the reconstructed slice (row y, column x).  Pixel (x, y) projects onto the detector
// position u = (x - c) * cos(phi) + (y - c) * sin(phi) + c + centre, c = (mm - 1) / 2, where phi
// is the angle of the projection (already offset by pi/2 by the caller).
//
////////////////////////////////////////////////////////////////////////////////
public class xReko {

	public static PrintStream ps = System.out;

	// convolution filter: 'l' Shepp & Logan, 'p' Parzen, 'm' Hamming, 'h' Hann,
	// 'r' rectangular; any other type leaves the ramp filter unwindowed
	public char filterTyp = 'l';
	// cut-off frequency as a fraction [0..1] of the Nyquist frequency (not for Shepp & Logan)
	public double cutOffFrequency = 0.5;
	// shift of the centre of rotation from the detector centre, in bins
	public double centre = 0;
	// backprojection strategy 0..5:
	// 0 conventional: pixel driven, linear interpolation between the two nearest bins
	// 1 most simple: pixel driven, nearest bin, angles in the inner loop
	// 2 fast: nearest bin, detector position incremented along each row
	// 3 even faster: as 2, but only over the part of each row that falls onto the detector
	// 4 ray driven: each bin's value is shared linearly between the two pixels its ray passes
	// 5 exact: each pixel takes the bins weighted by the exact overlap of its footprint
	public int strategy = 3;
	// last projection is the first one rotated by pi; the caller drops that row already
	public boolean last180 = false;
	// projections read from down to top; the caller orders the rows of proj already
	public boolean down2top = false;
	// angles in radians (null: k * pi / nn + pi / 2 for row k)
	public double[] phitab = null;
	// rows of proj used in turn, 0-based, one per angle of phitab (null: all rows in order)
	public int[] protab = null;
	// scaling (dat - off) / fkt of the projections and dat * fkt + off of the slice, and the bit
	// depth of the data: the caller scales proj and bild itself, so they are not applied here
	public int upsclOff = 0;
	public double upsclFkt = 1;
	public int upsclOffBid = 0;
	public double upsclFktBid = 1;
	public int numbitsBid = 32;

	// number of detector bins and of projections
	public int mm;
	public int nn;
	// detector bin spacing (equal to the pixel size of bild)
	public double scandist = 1;
	public int numscans;

	public double[][] proj;
	public double[][] bild;

	////////////////////////////////////////////////////////////////////////////
	//
	// getCentreOfRotMatch
	// centre shift from the projections at 0 and at pi: p180 mirrored is p0
	// shifted by twice the shift of the axis; the shift is found by the best
	// correlation over the overlap and refined by a parabola through the peak
	//
	////////////////////////////////////////////////////////////////////////////
	public static double getCentreOfRotMatch(double[] p0, double[] p180) {
		int m = p0.length;
		// Shifts run from -m/2 to m/2, so every overlap keeps at least m - m/2 samples. p180 needs
		// at least m entries.
		int maxd = m / 2;
		double[] cor = new double[2 * maxd + 1];
		// best is an index into cor, and ties keep the smallest shift.
		int best = 0;
		for (int d = -maxd; d <= maxd; d++) {
			int j0 = Math.max(0, -d);
			int j1 = Math.min(m, m - d);
			int n = j1 - j0;
			double sa = 0, sb = 0, saa = 0, sbb = 0, sab = 0;
			for (int j = j0; j < j1; j++) {
				double a = p0[j + d];
				double b = p180[m - 1 - j];
				sa += a;
				sb += b;
				saa += a * a;
				sbb += b * b;
				sab += a * b;
			}
			double va = saa - sa * sa / n;
			double vb = sbb - sb * sb / n;
			// This is the Pearson correlation over the overlap. A constant or empty overlap scores
			// -1, so an empty p0 returns 0.
			cor[d + maxd] = (va > 0 && vb > 0) ? (sab - sa * sb / n) / Math.sqrt(va * vb) : -1;
			if (cor[d + maxd] > cor[best]) best = d + maxd;
		}
		double d = best - maxd;
		// The parabola is fitted only around an inner peak with negative curvature. Example: cor
		// 0.8, 1.0, 0.9 gives den = -0.3, and d moves by about +0.17.
		if (best > 0 && best < cor.length - 1) {
			double den = cor[best - 1] - 2 * cor[best] + cor[best + 1];
			if (den < 0) d += 0.5 * (cor[best - 1] - cor[best + 1]) / den;
		}
		// It is halved because mirroring p180 doubles the shift of the axis.
		return d / 2;
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// ntotreko
	// filters every projection used and backprojects it into bild
	// verbose: report the parameters and the progress on ps
	//
	////////////////////////////////////////////////////////////////////////////
	public void ntotreko(boolean verbose) {
		// phitab, when given, is indexed by k and must have at least anz entries.
		int anz = (protab != null) ? protab.length : nn;
		double[] phi = new double[anz];
		double[][] conv = new double[anz][];
		double[] h = filterResponse();
		FHT fht = new FHT();
		for (int k = 0; k < anz; k++) {
			int row = (protab != null) ? protab[k] : k;
			phi[k] = (phitab != null) ? phitab[k] : row * Math.PI / nn + Math.PI / 2;
			conv[k] = convolve(proj[row], h, fht);
		}
		if (verbose) ps.println("filter " + filterTyp + ", cut off " + cutOffFrequency +
			", centre " + centre + ", strategy " + strategy + ", " + anz + " projections, " + mm + " bins");

		// A fresh slice is made on each call. Strategy 1 sets each pixel, and the others add into
		// the zeros.
		bild = new double[mm][mm];
		double c = (mm - 1) / 2.;
		double a = c + centre;
		if (strategy == 1) {
			double[] cs = new double[anz];
			double[] sn = new double[anz];
			for (int k = 0; k < anz; k++) {
				cs[k] = Math.cos(phi[k]);
				sn[k] = Math.sin(phi[k]);
			}
			for (int y = 0; y < mm; y++)
				for (int x = 0; x < mm; x++) {
					double sum = 0;
					for (int k = 0; k < anz; k++) {
						// Adding 0.5 before floor rounds to the nearest bin. Bins off the detector
						// add nothing.
						int j = (int) Math.floor((x - c) * cs[k] + (y - c) * sn[k] + a + 0.5);
						if (j >= 0 && j < mm) sum += conv[k][j];
					}
					bild[y][x] = sum;
				}
		} else {
			for (int k = 0; k < anz; k++) {
				double cs = Math.cos(phi[k]);
				double sn = Math.sin(phi[k]);
				double[] q = conv[k];
				switch (strategy) {
				case 0:
					for (int y = 0; y < mm; y++)
						for (int x = 0; x < mm; x++)
							bild[y][x] += interpol(q, (x - c) * cs + (y - c) * sn + a);
					break;
				case 2:
					for (int y = 0; y < mm; y++) {
						double u = -c * cs + (y - c) * sn + a + 0.5;
						// u grows by cs per pixel instead of being computed again from x.
						for (int x = 0; x < mm; x++, u += cs) {
							int j = (int) Math.floor(u);
							if (j >= 0 && j < mm) bild[y][x] += q[j];
						}
					}
					break;
				case 3:
					for (int y = 0; y < mm; y++) {
						// u + 0.5 = u0 + x * cs must lie in [0, mm)
						double u0 = -c * cs + (y - c) * sn + a + 0.5;
						int x0 = 0, x1 = mm - 1;
						// Dividing by a negative cs swaps the two bounds. For a near-zero cs the
						// whole row hits the single bin u0, which is used or skipped as a whole.
						if (cs > 1e-12) {
							x0 = Math.max(x0, (int) Math.ceil(-u0 / cs));
							x1 = Math.min(x1, (int) Math.floor((mm - u0) / cs));
						} else if (cs < -1e-12) {
							x0 = Math.max(x0, (int) Math.ceil((mm - u0) / cs));
							x1 = Math.min(x1, (int) Math.floor(-u0 / cs));
						} else if (u0 < 0 || u0 >= mm) continue;
						double[] b = bild[y];
						for (int x = x0; x <= x1; x++) {
							int j = (int) Math.floor(u0 + x * cs);
							// The check stays because a bound can land where u0 + x * cs equals mm
							// exactly.
							if (j >= 0 && j < mm) b[x] += q[j];
						}
					}
					break;
				case 4:
					rayDriven(q, cs, sn, c, a);
					break;
				default:
					exactFootprint(q, cs, sn, c, a);
					break;
				}
			}
		}
		// This turns the sum over anz angles into the integral over pi and applies the bin spacing
		// to the kernel built in bin units. For example, 180 angles with scandist 1 give about
		// 0.01745.
		double fkt = Math.PI / anz / scandist;
		for (int y = 0; y < mm; y++)
			for (int x = 0; x < mm; x++)
				bild[y][x] *= fkt;
		if (verbose) ps.println("backprojection done");
	}

	// value of q at the detector position u, linearly interpolated (0 outside the detector)
	private static double interpol(double[] q, double u) {
		int j = (int) Math.floor(u);
		double w = u - j;
		double v = 0;
		if (j >= 0 && j < q.length) v += (1 - w) * q[j];
		if (j + 1 >= 0 && j + 1 < q.length) v += w * q[j + 1];
		return v;
	}

	// the ray of each bin is followed along the axis it runs closest to; its value is shared
	// between the two pixels it passes between, weighted by distance, and divided by the
	// density of rays per pixel along that axis
	private void rayDriven(double[] q, double cs, double sn, double c, double a) {
		// The dominant component keeps |dom| at least 1/sqrt(2), which bounds the division below.
		boolean alongY = Math.abs(cs) >= Math.abs(sn);
		double dom = alongY ? cs : sn;
		double oth = alongY ? sn : cs;
		for (int j = 0; j < mm; j++) {
			double v = q[j] / Math.abs(dom);
			// Zero bins are skipped because they would add nothing.
			if (v == 0) continue;
			double s = j - a;
			for (int t = 0; t < mm; t++) {
				// p solves (x - c) cs + (y - c) sn + a = j for the coordinate along the other axis
				// at t.
				double p = (s - (t - c) * oth) / dom + c;
				int i = (int) Math.floor(p);
				double w = p - i;
				if (alongY) {
					if (i >= 0 && i < mm) bild[t][i] += (1 - w) * v;
					if (i + 1 >= 0 && i + 1 < mm) bild[t][i + 1] += w * v;
				} else {
					if (i >= 0 && i < mm) bild[i][t] += (1 - w) * v;
					if (i + 1 >= 0 && i + 1 < mm) bild[i + 1][t] += w * v;
				}
			}
		}
	}

	// a unit pixel projects onto a trapezoid of width |cos| + |sin| and area 1; each bin is
	// weighted by the part of that area falling into it
	private void exactFootprint(double[] q, double cs, double sn, double c, double a) {
		double wa = Math.max(Math.abs(cs), Math.abs(sn));
		double wb = Math.min(Math.abs(cs), Math.abs(sn));
		double hw = (wa + wb) / 2;
		for (int y = 0; y < mm; y++)
			for (int x = 0; x < mm; x++) {
				double u = (x - c) * cs + (y - c) * sn + a;
				// Bin j covers [j - 0.5, j + 0.5], and only bins overlapping the footprint [u -
				// hw, u + hw] are visited. The weights sum to 1 unless the footprint is clipped at
				// the detector edge.
				int j0 = Math.max(0, (int) Math.floor(u - hw + 0.5));
				int j1 = Math.min(mm - 1, (int) Math.ceil(u + hw - 0.5));
				double sum = 0;
				double g0 = trapezCdf(j0 - 0.5 - u, wa, wb);
				for (int j = j0; j <= j1; j++) {
					double g1 = trapezCdf(j + 0.5 - u, wa, wb);
					sum += (g1 - g0) * q[j];
					g0 = g1;
				}
				bild[y][x] += sum;
			}
	}

	// distribution function of the unit-area trapezoid (box of width wa convolved with box of
	// width wb, wa >= wb), centred at 0
	private static double trapezCdf(double t, double wa, double wb) {
		double at = Math.abs(t);
		double d1 = (wa - wb) / 2;
		double d2 = (wa + wb) / 2;
		double f;
		// With wb = 0, d1 equals d2, so the middle branch, which divides by wb, is never reached.
		// That branch integrates the linear flank and meets 0.5 at d2.
		if (at >= d2) f = 0.5;
		else if (at <= d1) f = at / wa;
		else f = d1 / wa + (d2 * (at - d1) - (at * at - d1 * d1) / 2) / (wa * wb);
		return (t < 0) ? 0.5 - f : 0.5 + f;
	}

	// frequency response of the windowed ramp filter on nfft points: the discrete ramp kernel
	// (1/4 at 0, -1/(pi n)^2 at odd n) transformed, times the window of the chosen filter
	private double[] filterResponse() {
		int nfft = 2;
		while (nfft < 2 * mm) nfft *= 2;
		float[] ker = new float[nfft];
		ker[0] = 0.25f;
		for (int n = 1; n < nfft / 2; n += 2) {
			// The mirrored entry holds the negative lag, which keeps the kernel even and its
			// transform real. Even lags stay 0.
			ker[n] = ker[nfft - n] = (float) (-1 / (Math.PI * Math.PI * n * n));
		}
		new FHT().transform1D(ker);
		// f below runs from 0 to 0.5 cycles per bin, where 0.5 is the Nyquist frequency.
		double fc = cutOffFrequency * 0.5;
		double[] h = new double[nfft];
		for (int k = 0; k < nfft; k++) {
			double f = Math.min(k, nfft - k) / (double) nfft;
			// frequency relative to the cut-off (above it whenever f > 0 = cut-off)
			double r = (f == 0) ? 0 : (fc > 0) ? f / fc : 2;
			double w;
			switch (filterTyp) {
			case 'l':
				// The sinc window ignores the cut-off and reaches 2/pi at the Nyquist frequency.
				w = (f == 0) ? 1 : Math.sin(Math.PI * f) / (Math.PI * f);
				break;
			case 'r':
				w = (r <= 1) ? 1 : 0;
				break;
			case 'm':
				w = (r <= 1) ? 0.54 + 0.46 * Math.cos(Math.PI * r) : 0;
				break;
			case 'h':
				w = (r <= 1) ? 0.5 + 0.5 * Math.cos(Math.PI * r) : 0;
				break;
			case 'p':
				// Both pieces give 0.25 at r = 0.5, so the window is continuous there.
				w = (r <= 0.5) ? 1 - 6 * r * r + 6 * r * r * r : (r <= 1) ? 2 * Math.pow(1 - r, 3) : 0;
				break;
			default:
				w = 1;
			}
			h[k] = ker[k] * w;
		}
		return h;
	}

	// linear convolution of one projection with the filter (zero padded to the transform length)
	private static double[] convolve(double[] p, double[] h, FHT fht) {
		float[] buf = new float[h.length];
		// Entries past p.length stay 0 as padding.
		for (int j = 0; j < p.length; j++)
			buf[j] = (float) p[j];
		fht.transform1D(buf);
		// the response is real and even, so it multiplies the Hartley transform directly
		for (int k = 0; k < buf.length; k++)
			buf[k] *= h[k];
		fht.inverseTransform1D(buf);
		double[] q = new double[p.length];
		for (int j = 0; j < p.length; j++)
			q[j] = buf[j];
		return q;
	}
}
