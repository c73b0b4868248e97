package xjava.reko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class xRekoTest {

	// parallel projection of a disc (radius r, centre x0,y0 from the image centre, density 1) at angle phi,
	// rotation axis at bin (mm - 1) / 2 + shift
	public static double[] disc( int mm, double phi, double x0, double y0, double r, double shift ) {
		// The detector axis runs at phi + 90 degrees, so s0 is the disc centre's distance along
		// it, moved into bin coordinates: with mm = 64, shift 3.3 and y0 = 0 this gives s0 = 31.5
		// + 3.3 = 34.8.
		double th = phi + Math.PI / 2;
		double s0 = x0 * Math.cos( th ) + y0 * Math.sin( th ) + ( mm - 1 ) / 2. + shift;
		double[] p = new double[mm];
		// Each bin holds the chord of a unit-density disc at offset j - s0 from its centre; bins
		// at r or beyond stay 0.
		for ( int j = 0; j < mm; j++ ) p[j] = ( Math.abs( j - s0 ) < r ) ? 2 * Math.sqrt( r * r - ( j - s0 ) * ( j - s0 ) ) : 0;
		return p;
	}

	// mean over the disc (less a margin) and over the rest of the inscribed circle (less a margin)
	public static double[] insideOutside( double[] img, int mm, double x0, double y0, double r ) {
		double c = ( mm - 1 ) / 2., in = 0, out = 0;
		int ni = 0, no = 0;
		for ( int y = 0; y < mm; y++ )
			for ( int x = 0; x < mm; x++ ) {
				double d = Math.hypot( x - c - x0, y - c - y0 );
				// A 2-pixel margin on both sides of the rim keeps edge blur out of both means.
				if ( d < r - 2 ) { in += img[x + y * mm]; ni++; }
				else if ( d > r + 2 && Math.hypot( x - c, y - c ) < mm / 2 - 2 ) { out += img[x + y * mm]; no++; }
			}
		// If either region has no pixels, 0 / 0 gives NaN, and any check on the result fails.
		return new double[] { in / ni, out / no };
	}

	@Test
	public void centreOfRotationFindsAKnownShift() {
		int mm = 64;
		double shift = 3.3;
		// an asymmetric object: two discs off the axis; p180 is p0 mirrored about the axis
		double[] p0 = disc( mm, 0, 9, 0, 5, shift ), p180 = disc( mm, Math.PI, 9, 0, 5, shift );
		double[] q0 = disc( mm, 0, -4, 0, 3, shift ), q180 = disc( mm, Math.PI, -4, 0, 3, shift );
		// The second disc counts twice, as if it had density 2.
		for ( int j = 0; j < mm; j++ ) { p0[j] += 2 * q0[j]; p180[j] += 2 * q180[j]; }
		// The match must return the axis offset from bin (mm - 1) / 2 to within 0.15 bin.
		assertEquals( shift, xReko.getCentreOfRotMatch( p0, p180 ), 0.15 );
	}

	@Test
	public void everyFilterAndStrategyReconstructsAnOffCentreDisc() {
		int mm = 40, nn = 60;
		double[][] proj = new double[nn][];
		// There are nn angles evenly spread over half a turn, with the axis at bin 19.5 (no
		// shift).
		for ( int k = 0; k < nn; k++ ) proj[k] = disc( mm, k * Math.PI / nn, 6, -5, 8, 0 );
		for ( char f : new char[] { 'l', 'p', 'm', 'h', 'r' } )
			for ( int s = 0; s < 6; s++ ) {
				// A new reconstructor for each filter and strategy, so no state carries over
				// between runs.
				xReko reko = new xReko();
				reko.filterTyp = f;
				reko.cutOffFrequency = 0.8;
				reko.strategy = s;
				reko.mm = mm;
				reko.nn = nn;
				reko.proj = proj;
				reko.ntotreko( false );
				double[] img = new double[mm * mm];
				// Rows go out row by row (x + y * mm), the layout insideOutside reads.
				for ( int y = 0; y < mm; y++ ) System.arraycopy( reko.bild[y], 0, img, y * mm, mm );
				double[] io = insideOutside( img, mm, 6, -5, 8 );
				assertTrue( f + " " + s + ": " + io[0] + " " + io[1], Math.abs( io[0] - 1 ) < 0.05 && Math.abs( io[1] ) < 0.03 );
			}
	}
}
