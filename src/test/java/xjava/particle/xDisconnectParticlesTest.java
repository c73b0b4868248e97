/*
 * Runs xDisconnectParticles main on byte slices written to a temporary folder and inspects the
 * TIFF slices it writes. The first test builds two overlapping balls and counts pixel values
 * across the output slices to check that two labels come out. The second test uses an all-zero
 * volume with -a and checks the size and content of the output slices.
 */
package xjava.particle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** xDisconnectParticles' main on a volume folder of two overlapping balls. */
public class xDisconnectParticlesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void twoOverlappingBallsComeOutAsTwoParticles() throws Exception {
		File in = tmp.newFolder( "in" ), out = new File( tmp.getRoot(), "out" );
		int mx = 36, my = 24, mz = 24;
		for ( int z = 0; z < mz; z++ ) {
			ByteProcessor bp = new ByteProcessor( mx, my );
			for ( int y = 0; y < my; y++ ) for ( int x = 0; x < mx; x++ ) {
				// A squared distance of 64 or less means radius 8; the centres are 13 apart, less
				// than 16, so the balls overlap.
				double d1 = ( x - 11 ) * ( x - 11 ) + ( y - 12 ) * ( y - 12 ) + ( z - 12 ) * ( z - 12 );
				double d2 = ( x - 24 ) * ( x - 24 ) + ( y - 12 ) * ( y - 12 ) + ( z - 12 ) * ( z - 12 );
				if ( d1 <= 64 || d2 <= 64 ) bp.set( x, y, 255 );
			}
			// The zero-padded names b000 to b023 keep the slices in z order when sorted by name.
			IJ.saveAsTiff( new ImagePlus( "s", bp ), new File( in, String.format( "b%03d.tif", z ) ).getPath() );
		}
		xDisconnectParticles.main( new String[] { "-i", in.getPath(), "-o", out.getPath(), "-b", "-k", "1", "-d", "0", "-l", "0", "-t", "2" } );

		File[] sl = out.listFiles( ( d, n ) -> n.endsWith( ".tif" ) );
		assertEquals( mz, sl.length );
		int[] cnt = new int[256];
		for ( File f : sl ) {
			ImageProcessor ip = IJ.openImage( f.getPath() ).getProcessor();
			// cnt counts each value 0..255 over all slices, so cnt[k] is the voxel count of label
			// k.
			for ( int i = 0; i < ip.getPixelCount(); i++ ) cnt[ip.get( i )]++;
		}
		// labels 1 and 2, each about one ball (1/2 of 4126 voxels, less the gap between them)
		assertEquals( 0, cnt[3] );
		assertTrue( cnt[1] > 1900 && cnt[2] > 1900 );
	}

	/**
	 * The test fails instead of hanging if main runs longer than 60 seconds.
	 */
	@Test( timeout = 60000 )
	public void emptyVolumeWithBorderAdjustmentAndTwoVoxelSizes() throws Exception {
		// voxel size "dx dy" as the help allows; the void border of an empty volume is cut until no axis is longer than 2
		File in = tmp.newFolder( "empty" ), out = new File( tmp.getRoot(), "outEmpty" );
		for ( int z = 0; z < 3; z++ )
			IJ.saveAsTiff( new ImagePlus( "s", new ByteProcessor( 8, 6 ) ), new File( in, String.format( "b%03d.tif", z ) ).getPath() );
		xDisconnectParticles.main( new String[] { "-i", in.getPath(), "-o", out.getPath(), "-b", "-a", "-s", "1", "1", "-d", "0", "-l", "1", "-t", "1" } );

		File[] sl = out.listFiles( ( d, n ) -> n.endsWith( ".tif" ) );
		assertEquals( 3, sl.length );
		ImageProcessor ip = IJ.openImage( sl[0].getPath() ).getProcessor();
		// Each slice holds 2 * 2 pixels, cut down from 8 x 6, while the 3 slices remain.
		assertEquals( 2 * 2, ip.getPixelCount() );
		assertEquals( 0, ip.getStatistics().max, 0 );
	}
}
