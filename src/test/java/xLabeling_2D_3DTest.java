/*
 * Each test draws boxes of value 200 on a zero image, shows it, runs xLabeling_2D_3D through
 * xRunPlugin with macro options, and then checks the image that becomes current (or, in the last
 * test, the one titled "labeled") for its size, type and largest value. The helpers box and max
 * are shared by all tests. close runs after every test and closes all image windows, so each test
 * starts with only its own images open.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ij.CompositeImage;
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import org.junit.After;
import org.junit.Test;

/** xLabeling 2D 3D through ImageJ with macro options: a 2D image and a volumetric stack, grey labels. */
public class xLabeling_2D_3DTest {

	@After
	public void close() {
		xRunPlugin.closeAll();
	}

	/**
	 * Sets every pixel of the inclusive rectangle x0..x1, y0..y1 to 200, which lies inside the
	 * lower=1 upper=255 range the tests pass; for example (1, 1, 2, 2) sets 4 pixels.
	 */
	private static void box( ImageProcessor ip, int x0, int y0, int x1, int y1 ) {
		for ( int y = y0; y <= y1; y++ ) for ( int x = x0; x <= x1; x++ ) ip.set( x, y, 200 );
	}

	/**
	 * Takes the highest value over all slices, using 1-based stack indices, so the tests can
	 * compare it with the number of labels they expect.
	 */
	private static int max( ImagePlus imp ) {
		int m = 0;
		for ( int s = 1; s <= imp.getStackSize(); s++ ) {
			ImageProcessor ip = imp.getStack().getProcessor( s );
			for ( int i = 0; i < ip.getPixelCount(); i++ ) m = Math.max( m, ip.get( i ) );
		}
		return m;
	}

	@Test
	public void threeBlobsTwoTouchingDiagonallyGiveTwoLabels() {
		ByteProcessor bp = new ByteProcessor( 12, 8 );
		box( bp, 1, 1, 2, 2 );
		// The corner pixels (2, 2) and (3, 3) touch only diagonally, yet three boxes give a
		// largest value of 2, so diagonal neighbours join.
		box( bp, 3, 3, 4, 4 );	// touches the first blob at one corner
		box( bp, 8, 1, 10, 3 );
		ImagePlus in = new ImagePlus( "blobs", bp );
		in.show();
		xRunPlugin.run( in, "xLabeling_2D_3D", "lower=1 upper=255 background=NaN" );
		ImagePlus out = WindowManager.getCurrentImage();
		assertEquals( "labeled", out.getTitle() );
		assertEquals( 2, max( out ) );
		// Pixel (0, 0) lies outside every box and must stay 0.
		assertEquals( 0, out.getProcessor().get( 0, 0 ) );
		// Equal values at (1, 1) and (4, 4) show that the first two boxes form one component.
		assertEquals( out.getProcessor().get( 1, 1 ), out.getProcessor().get( 4, 4 ) );
	}

	@Test
	public void volumetricModeJoinsBlobsTouchingAcrossSlices() {
		ImageStack st = new ImageStack( 6, 6 );
		for ( int z = 0; z < 3; z++ ) st.addSlice( new ByteProcessor( 6, 6 ) );
		box( st.getProcessor( 1 ), 1, 1, 1, 1 );
		// The voxel at (5, 5) in slice 3 touches neither of these, so the volume holds two
		// components.
		box( st.getProcessor( 2 ), 2, 2, 2, 2 );	// diagonal neighbour of the voxel in slice 1
		box( st.getProcessor( 3 ), 5, 5, 5, 5 );
		ImagePlus in = new ImagePlus( "stack", st );
		in.show();
		xRunPlugin.run( in, "xLabeling_2D_3D", "lower=1 upper=255 background=NaN entire labeling=Volumetric" );
		ImagePlus out = WindowManager.getCurrentImage();
		assertEquals( 3, out.getStackSize() );
		assertEquals( 2, max( out ) );
		// The joined voxel in slice 2 carries label 1, the same as its diagonal partner in slice
		// 1.
		assertEquals( 1, out.getStack().getProcessor( 2 ).get( 2, 2 ) );
	}

	@Test
	public void selectionIsLabeledAlone() {
		ByteProcessor bp = new ByteProcessor( 12, 8 );
		box( bp, 2, 2, 3, 3 );
		box( bp, 8, 5, 9, 6 );	// outside the selection
		ImagePlus in = new ImagePlus( "roi", bp );
		in.show();
		// The selection covers x 1..5 and y 1..4, which holds only the first box; the output is
		// cropped to 5 x 4 with one label.
		in.setRoi( 1, 1, 5, 4 );
		xRunPlugin.run( in, "xLabeling_2D_3D", "lower=1 upper=255 background=NaN" );
		ImagePlus out = WindowManager.getCurrentImage();
		assertEquals( 5, out.getWidth() );
		assertEquals( 4, out.getHeight() );
		assertEquals( 1, max( out ) );
	}

	@Test
	public void compositeHyperstackGivesColourLabelsForEveryPlane() {
		ImageStack st = new ImageStack( 6, 6 );
		for ( int k = 0; k < 6; k++ ) {
			st.addSlice( new ByteProcessor( 6, 6 ) );
			box( st.getProcessor( k + 1 ), k, 1, k, 1 );
		}
		ImagePlus in = new ImagePlus( "channels", st );
		// The six planes become 2 channels x 3 slices x 1 frame, and plane k has a single pixel at
		// (k, 1).
		in.setDimensions( 2, 3, 1 );
		in = new CompositeImage( in, IJ.COMPOSITE );
		in.show();
		xRunPlugin.run( in, "xLabeling_2D_3D", "lower=1 upper=255 background=NaN color entire labeling=Volumetric" );
		ImagePlus out = WindowManager.getCurrentImage();
		// The "color" option gives an RGB output that keeps the input's width, height and
		// hyperstack layout.
		assertEquals( ImagePlus.COLOR_RGB, out.getType() );
		assertArrayEquals( new int[] { 6, 6, 2, 3, 1 }, out.getDimensions() );
	}

	// the user activates another image while the dialog is open: the image the plugin was started on is labeled
	@Test
	public void labelsTheImageItWasStartedOn() {
		ByteProcessor bp = new ByteProcessor( 12, 8 );
		box( bp, 1, 1, 2, 2 );
		box( bp, 8, 1, 10, 3 );
		ImagePlus in = new ImagePlus( "blobs", bp ), other = new ImagePlus( "other", new ByteProcessor( 5, 5 ) );
		in.show();
		other.show();
		// setup runs on in, and then other becomes current before filtering; a width of 12 rather
		// than 5 shows that in was labeled.
		xRunPlugin.runAfterSwitch( new xLabeling_2D_3D(), in, "lower=1 upper=255 background=NaN", other );
		ImagePlus out = WindowManager.getImage( "labeled" );
		assertEquals( 12, out.getWidth() );
		assertEquals( 2, max( out ) );
	}
}
