import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.Roi;
import ij.process.ByteProcessor;

import java.util.Arrays;

import org.junit.Test;

/** xMedian 2D 3D through ImageJ with macro options. */
public class xMedian_2D_3DTest {

	// flat 8-bit image of 100 with isolated salt (255) and pepper (0) pixels: a 3 x 3 median removes them all
	@Test
	public void saltAndPepperVanish() {
		ByteProcessor bp = new ByteProcessor( 9, 7 );
		bp.setValue( 100 );
		bp.fill();
		bp.set( 0, 0, 255 );
		bp.set( 4, 3, 0 );
		bp.set( 7, 1, 255 );
		bp.set( 2, 5, 0 );
		ImagePlus imp = new ImagePlus( "s", bp );
		imp.show();
		xRunPlugin.run( imp, "xMedian_2D_3D", "median=3" );
		ImagePlus res = WindowManager.getImage( "median conventional 0 s" );
		byte[] exp = new byte[63];
		Arrays.fill( exp, (byte)100 );
		assertArrayEquals( exp, (byte[])res.getProcessor().getPixels() );
		xRunPlugin.closeAll();
	}
	// a blank line and a line naming no open image before the additional source: both images are filtered
	@Test
	public void additionalSourceAfterBlankAndUnknownLines() {
		ByteProcessor two = new ByteProcessor( 9, 7 );
		two.setValue( 50 );
		two.fill();
		two.set( 4, 3, 255 );
		new ImagePlus( "two", two ).show();
		ImagePlus imp = new ImagePlus( "s", new ByteProcessor( 9, 7 ) );
		imp.show();
		xRunPlugin.run( imp, "xMedian_2D_3D", "median=3 text1=[\n9 gone\n0 two\n]" );
		byte[] exp = new byte[63];
		Arrays.fill( exp, (byte)50 );
		assertArrayEquals( exp, (byte[])WindowManager.getImage( "median conventional 0 two" ).getProcessor().getPixels() );
		xRunPlugin.closeAll();
	}
	// n slices z0.. of 100 with salt at (2k, k) and pepper at (4, 5)
	private static ImageStack saltAndPepper( int n ) {
		ImageStack st = new ImageStack( 9, 7 );
		for ( int k = 0; k < n; k++ ) {
			ByteProcessor bp = new ByteProcessor( 9, 7 );
			bp.setValue( 100 );
			bp.fill();
			bp.set( 2 * k, k, 255 );
			bp.set( 4, 5, 0 );
			st.addSlice( "z" + k, bp );
		}
		return st;
	}
	// a rectangular selection (the whole image is filtered), and a hyperstack of 2 channels x 2 slices processed
	// plane by plane: salt and pepper vanish everywhere
	@Test
	public void selectionAndHyperstack() {
		ImageStack st = saltAndPepper( 4 );
		ImagePlus imp = new ImagePlus( "s", st.getProcessor( 1 ) );
		imp.show();
		imp.setRoi( new Roi( 1, 1, 5, 4 ) );
		xRunPlugin.run( imp, "xMedian_2D_3D", "median=3" );
		byte[] exp = new byte[63];
		Arrays.fill( exp, (byte)100 );
		assertArrayEquals( exp, (byte[])WindowManager.getImage( "median conventional 0 s" ).getProcessor().getPixels() );
		xRunPlugin.closeAll();
		imp = new ImagePlus( "h", st );
		imp.setDimensions( 2, 2, 1 );
		imp.show();
		xRunPlugin.run( imp, "xMedian_2D_3D", "median=3 entire" );
		ImageStack res = WindowManager.getImage( "median conventional 0 h" ).getStack();
		assertEquals( 4, res.getSize() );
		for ( int k = 1; k <= 4; k++ ) assertArrayEquals( exp, (byte[])res.getPixels( k ) );
		xRunPlugin.closeAll();
	}
	// another image made current while the dialog is open: the stack the plugin was started on is filtered, with its labels
	@Test
	public void filtersTheImageItWasStartedOn() {
		ImageStack st = saltAndPepper( 3 );
		ImagePlus imp = new ImagePlus( "h", st ), other = new ImagePlus( "o", new ByteProcessor( 5, 5 ) );
		imp.show();
		other.show();
		xRunPlugin.runAfterSwitch( new xMedian_2D_3D(), imp, "median=3 entire", other );
		ImageStack res = WindowManager.getImage( "median conventional 0 h" ).getStack();
		byte[] exp = new byte[63];
		Arrays.fill( exp, (byte)100 );
		assertEquals( 3, res.getSize() );
		for ( int k = 1; k <= 3; k++ ) assertArrayEquals( exp, (byte[])res.getPixels( k ) );
		assertEquals( "z2", res.getSliceLabel( 3 ) );
		xRunPlugin.closeAll();
	}
}
