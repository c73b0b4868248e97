import static org.junit.Assert.assertEquals;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.process.ByteProcessor;

import org.junit.Test;

/** xDistance Map through ImageJ with macro options: one background pixel (value 255, outside 0..128) at a known place. */
public class xDistance_MapTest {

	// runs the plugin on imp, returns the result window's pixel (x, y) of slice z and closes the windows
	private static float run( ImagePlus imp, String type, String options, int x, int y, int z ) {
		imp.show();
		xRunPlugin.run( imp, "xDistance_Map", "type=" + type + " low=0 high=128 " + options );
		ImagePlus res = WindowManager.getImage( type.toLowerCase() + " distance map" );
		res.setSlice( z + 1 );
		float v = res.getProcessor().getf( x, y );
		xRunPlugin.closeAll();
		return v;
	}

	// 9 x 7 image, background pixel at (2, 3); pixel (6, 5) is 4 to the right and 2 down
	@Test
	public void threeMetricsAtOnePixel() {
		String[] types = { "Euclidian", "Chessboard", "Citymap" };
		float[] expect = { (float)Math.sqrt( 20 ), 4, 6 };
		for ( int k = 0; k < 3; k++ ) {
			ByteProcessor bp = new ByteProcessor( 9, 7 );
			bp.set( 2, 3, 255 );
			assertEquals( types[k], expect[k], run( new ImagePlus( "m", bp ), types[k], "xsize=1 ysize=1 zsize=1", 6, 5, 0 ), 1e-5 );
		}
		// an RGB image takes its own mask branch
		ij.process.ColorProcessor cp = new ij.process.ColorProcessor( 9, 7 );
		cp.set( 2, 3, 0xffffff );
		assertEquals( 4, run( new ImagePlus( "c", cp ), "Chessboard", "xsize=1 ysize=1 zsize=1", 6, 5, 0 ), 1e-5 );
	}

	// 5 x 5 x 4 stack, volumetric: background voxel (1, 1, 0); voxel (2, 3, 3) is 1, 2, 3 cells away,
	// with sizes 1, 1.5, 2 that is 1, 3 and 6
	@Test
	public void anisotropicVoxelSizesScaleEachAxis() {
		String[] types = { "Euclidian", "Chessboard", "Citymap" };
		float[] expect = { (float)Math.sqrt( 1 + 9 + 36 ), 6, 10 };
		for ( int k = 0; k < 3; k++ ) {
			ImageStack st = new ImageStack( 5, 5 );
			for ( int z = 0; z < 4; z++ ) st.addSlice( "s" + z, new ByteProcessor( 5, 5 ) );
			st.getProcessor( 1 ).set( 1, 1, 255 );
			assertEquals( types[k], expect[k], run( new ImagePlus( "v", st ), types[k],
				"xsize=1 ysize=1.5 zsize=2 entire distance=Volumetric", 2, 3, 3 ), 1e-5 );
		}
		// slice-wise the same stack has no background in slice 3: no distance can be given there
		ImageStack st = new ImageStack( 5, 5 );
		for ( int z = 0; z < 4; z++ ) st.addSlice( "s" + z, new ByteProcessor( 5, 5 ) );
		st.getProcessor( 1 ).set( 1, 1, 255 );
		assertEquals( Float.POSITIVE_INFINITY, run( new ImagePlus( "v", st ), "Citymap", "xsize=1 ysize=1.5 zsize=2 entire distance=Slice-wise", 2, 3, 3 ), 0 );
	}

	// 3 x 5 image, sizes 1 and 1.5, background pixels (0, 0), (0, 4) and (2, 3): pixel (0, 2) is 3 from the
	// first two and sqrt(2 * 2 + 1.5 * 1.5) = 2.5 from the third
	@Test
	public void euclidianTakesTheNearestOfSeveralBackgroundPixels() {
		ByteProcessor bp = new ByteProcessor( 3, 5 );
		bp.set( 0, 0, 255 );
		bp.set( 0, 4, 255 );
		bp.set( 2, 3, 255 );
		assertEquals( 2.5, run( new ImagePlus( "m", bp ), "Euclidian", "xsize=1 ysize=1.5 zsize=1", 0, 2, 0 ), 1e-5 );
	}
	// a rectangular selection: the map covers the selection; a hyperstack (2 channels x 2 slices): every plane
	// is mapped, in the source's layout
	@Test
	public void selectionAndHyperstackAreMappedWhole() {
		ByteProcessor bp = new ByteProcessor( 9, 7 );
		bp.set( 2, 3, 255 );
		ImagePlus imp = new ImagePlus( "m", bp );
		imp.setRoi( 1, 1, 7, 5 );
		assertEquals( 4, run( imp, "Chessboard", "xsize=1 ysize=1 zsize=1", 5, 4, 0 ), 1e-5 );
		for ( String mode : new String[] { "Slice-wise", "Volumetric" } ) {
			ImageStack st = new ImageStack( 5, 5 );
			for ( int z = 0; z < 4; z++ ) st.addSlice( "s" + z, new ByteProcessor( 5, 5 ) );
			st.getProcessor( 4 ).set( 1, 1, 255 );
			ImagePlus hs = new ImagePlus( "h", st );
			hs.setDimensions( 2, 2, 1 );
			hs.show();
			xRunPlugin.run( hs, "xDistance_Map", "type=Chessboard low=0 high=128 xsize=1 ysize=1 zsize=1 entire distance=" + mode );
			ImagePlus res = WindowManager.getImage( "chessboard distance map" );
			assertEquals( mode, 4, res.getStackSize() );
			assertEquals( mode, 2, res.getNChannels() );
			assertEquals( mode, 1, res.getStack().getProcessor( 4 ).getf( 2, 2 ), 1e-5 );
			xRunPlugin.closeAll();
		}
	}

	// an RGB image as ImageJ makes it (alpha bits set): thresholds apply to the pixel value
	@Test
	public void rgbWithAlphaIsThresholdedByValue() {
		ij.process.ColorProcessor cp = new ij.process.ColorProcessor( 9, 7 );
		cp.setColor( java.awt.Color.black );
		cp.fill();
		cp.set( 2, 3, 0xffffffff );
		assertEquals( 4, run( new ImagePlus( "c", cp ), "Chessboard", "xsize=1 ysize=1 zsize=1", 6, 5, 0 ), 1e-5 );
	}

	// the user activates another image while the dialog is open: the image the plugin was started on is mapped
	@Test
	public void mapsTheImageItWasStartedOn() {
		ByteProcessor bp = new ByteProcessor( 9, 7 );
		bp.set( 2, 3, 255 );
		ImagePlus imp = new ImagePlus( "m", bp ), other = new ImagePlus( "o", new ByteProcessor( 5, 5 ) );
		imp.show();
		other.show();
		xRunPlugin.runAfterSwitch( new xDistance_Map(), imp, "type=Chessboard low=0 high=128 xsize=1 ysize=1 zsize=1", other );
		ij.process.ImageProcessor res = WindowManager.getImage( "chessboard distance map" ).getProcessor();
		xRunPlugin.closeAll();
		assertEquals( 9, res.getWidth() );
		assertEquals( 4, res.getPixelValue( 6, 5 ), 1e-5 );
	}
}
