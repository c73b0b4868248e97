import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** xImage Calculator through ImageJ with macro options: a pixel expression, a code block, an expression that does not compile. */
public class xImage_CalculatorTest {

	private ImagePlus a, b;
	private int[] before;

	// shows two 6 x 4 images and returns the variable names i<k> ImageJ's window list gives them
	private String[] open( ImagePlus ia, ImagePlus ib ) {
		a = ia;
		b = ib;
		a.show();
		b.show();
		before = WindowManager.getIDList();
		// the variable index is the window's place in the ID list right after both are shown, e.g.
		// "i0" and "i1"
		int[] ids = before.clone();
		return new String[] { "i" + indexOf( ids, a.getID() ), "i" + indexOf( ids, b.getID() ) };
	}

	private static int indexOf( int[] ids, int id ) {
		for ( int k = 0; k < ids.length; k++ ) if ( ids[k] == id ) return k;
		return -1;
	}

	// the image the run opened, or null
	private ImagePlus result() {
		int[] ids = WindowManager.getIDList();
		// the first window not in the list taken before the run
		for ( int id : ids ) if ( indexOf( before, id ) < 0 ) return WindowManager.getImage( id );
		return null;
	}

	@After
	public void close() {
		ImagePlus r = result();
		// changes cleared, so closing does not ask to save
		for ( ImagePlus imp : new ImagePlus[] { r, a, b } ) if ( imp != null ) { imp.changes = false; imp.close(); }
	}

	private static float[] ramp( float off ) {
		float[] p = new float[24];
		for ( int k = 0; k < 24; k++ ) p[k] = off + k;
		return p;
	}

	// runs the plugin, returns what IJ.showMessage printed (ImageJ prints messages when no ImageJ window is open)
	private String run( String options ) {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// autoflush, so the message is in the buffer when it is read; System.out is put back even
		// if the run throws
		System.setOut( new PrintStream( buf, true ) );
		try {
			xRunPlugin.run( a, "xImage_Calculator", options );
		} finally {
			System.setOut( out );
		}
		return buf.toString();
	}

	@Test
	public void pixelExpressionCombinesTheImages() {
		String[] i = open( new ImagePlus( "a", new FloatProcessor( 6, 4, ramp( 0 ) ) ),
			new ImagePlus( "b", new FloatProcessor( 6, 4, ramp( 10 ) ) ) );
		run( "text1=[" + i[0] + "+2*" + i[1] + "] format=[float gray]" );
		float[] exp = new float[24];
		// k + 2 * (10 + k): 0 + 2 * 10 = 20 for the first pixel
		for ( int k = 0; k < 24; k++ ) exp[k] = k + 2 * ( 10 + k );
		assertArrayEquals( exp, (float[]) result().getProcessor().getPixels(), 0 );
	}

	// the help's example: mean of the grey image i0 over each colour of the segmented image i1, through
	// xjava.utilities.xUnique, compiled while the thread's context class loader (as ImageJ's) does not see the plugin jar
	@Test
	public void codeBlockNamesTheProjectsClasses() throws Exception {
		ColorProcessor cp = new ColorProcessor( 6, 4 );
		int[] rgb = (int[]) cp.getPixels();
		// columns 0 and 1 of each row red, columns 2..5 blue
		for ( int k = 0; k < 24; k++ ) rgb[k] = ( k % 6 < 2 ) ? 0xff0000 : 0x0000ff;
		String[] i = open( new ImagePlus( "grey", new FloatProcessor( 6, 4, ramp( 0 ) ) ), new ImagePlus( "rgb", cp ) );
		String code = "int[] mm = m0;\nfloat[] inBW = i0;\nint[] inRGB = i1;\nfloat[] out = new float[inRGB.length];\n"
			+ "int[] uni = xjava.utilities.xUnique.getUnique(inRGB);\nString str = \"\";\n"
			+ "float[] means = new float[uni.length];\nfor (int jj = 0; jj < uni.length; jj++) {\n    int anz = 0;\n"
			+ "    for (int ii = 0; ii < inBW.length; ii++) \n        if (inRGB[ii] == uni[jj]) {\n"
			+ "            means[jj] += inBW[ii];\n            anz++;\n        }\n    means[jj] /= anz;\n}\n"
			+ "for (int jj = 0; jj < uni.length; jj++) {\n    str += \"RGB: \" + uni[jj] + \", BW: \" + means[jj] + \"\\n\";\n"
			+ "    for (int ii = 0; ii < inBW.length; ii++) \n        if (inRGB[ii] == uni[jj]) \n"
			+ "            out[ii] = means[jj];\n}\nIJ.showMessage(\"Unique values\", str);\nreturn new Object[] { mm, out };\n";
		// replaced through @ placeholders, so that a name set in one step (e.g. "i1" for i0) is
		// not replaced again by a later step
		code = code.replace( "m0", "@m" ).replace( "i0", "@0" ).replace( "i1", "@1" )
			.replace( "@m", "m" + i[0].substring( 1 ) ).replace( "@0", i[0] ).replace( "@1", i[1] );
		Thread t = Thread.currentThread();
		ClassLoader cl = t.getContextClassLoader();
		URL ij = IJ.class.getProtectionDomain().getCodeSource().getLocation();
		// a loader over the ImageJ jar alone with no parent: the project's classes, such as
		// xjava.utilities.xUnique, cannot be found through it
		t.setContextClassLoader( new URLClassLoader( new URL[] { ij }, null ) );
		String msg;
		try {
			msg = run( "text1=[" + code + "] format=[float gray]" );
		} finally {
			t.setContextClassLoader( cl );
		}
		// red pixels 0, 1, 6, 7, 12, 13, 18, 19 sum to 76, mean 76 / 8 = 9.5; the other 16 sum to
		// 276 - 76 = 200, mean 12.5
		assertTrue( msg, msg.contains( ", BW: 9.5" ) && msg.contains( ", BW: 12.5" ) );
		float[] out = (float[]) result().getProcessor().getPixels();
		float[] exp = new float[24];
		for ( int k = 0; k < 24; k++ ) exp[k] = ( k % 6 < 2 ) ? 9.5f : 12.5f;
		assertEquals( Arrays.toString( exp ), Arrays.toString( out ) );
	}

	@Test
	public void expressionThatDoesNotCompileIsReported() {
		String[] i = open( new ImagePlus( "a", new FloatProcessor( 6, 4, ramp( 0 ) ) ),
			new ImagePlus( "b", new FloatProcessor( 6, 4, ramp( 10 ) ) ) );
		// " +* " does not compile: the run prints the problem and opens no image
		String msg = run( "text1=[" + i[0] + " +* " + i[1] + "] format=[float gray]" );
		assertTrue( msg, msg.contains( "Problem in operation string" ) );
		assertNull( result() );
	}
	// full-image results of the other kind than the chosen format: an int result with byte gray chosen (as in the
	// help's colour swap) is shown as colour, a float result with int color chosen as float gray
	@Test
	public void resultOfTheOtherKindThanTheFormat() {
		ColorProcessor cp = new ColorProcessor( 6, 4 );
		int[] rgb = (int[]) cp.getPixels();
		// alpha bits set, red channel k, blue 0x40, so every pixel differs
		for ( int k = 0; k < 24; k++ ) rgb[k] = 0xff000000 | ( k << 16 ) | 0x40;
		String[] i = open( new ImagePlus( "rgb", cp ), new ImagePlus( "b", new FloatProcessor( 6, 4, ramp( 10 ) ) ) );
		run( "text1=[int[] out = new int[24];\nSystem.arraycopy(" + i[0] + ", 0, out, 0, 24);\nreturn new Object[] { m" + i[0].substring( 1 ) + ", out };\n] format=[byte gray]" );
		assertArrayEquals( rgb, (int[]) result().getProcessor().getPixels() );
		// closed, so that result() finds the second run's image
		result().close();
		run( "text1=[float[] out = new float[24];\nSystem.arraycopy(" + i[1] + ", 0, out, 0, 24);\nreturn new Object[] { m" + i[1].substring( 1 ) + ", out };\n] format=[int color]" );
		assertArrayEquals( ramp( 10 ), (float[]) result().getProcessor().getPixels(), 0 );
	}
	// a hyperstack of 2 channels x 2 slices processed as a stack: every plane is computed
	@Test
	public void hyperstackGivesEveryPlane() {
		ImageStack st = new ImageStack( 6, 4 );
		for ( int k = 0; k < 4; k++ ) st.addSlice( new FloatProcessor( 6, 4, ramp( 100 * k ) ) );
		ImagePlus h = new ImagePlus( "h", st );
		h.setDimensions( 2, 2, 1 );
		String[] i = open( h, new ImagePlus( "b", new FloatProcessor( 6, 4, ramp( 10 ) ) ) );
		run( "text1=[" + i[0] + "+1] format=[float gray] entire" );
		assertEquals( 4, result().getStackSize() );
		// plane 4 is ramp(300), plus 1 gives ramp(301)
		assertArrayEquals( ramp( 301 ), (float[]) result().getStack().getPixels( 4 ), 0 );
	}
}
