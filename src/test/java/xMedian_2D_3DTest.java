import static org.junit.Assert.assertArrayEquals;

import ij.ImagePlus;
import ij.WindowManager;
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
}
