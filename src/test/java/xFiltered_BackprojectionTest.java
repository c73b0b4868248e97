import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.WindowManager;
import ij.process.FloatProcessor;
import ij.util.Tools;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xjava.reko.xRekoTest;

/** xFiltered Backprojection through ImageJ with macro options, on sinograms of a disc the test computes. */
public class xFiltered_BackprojectionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private int[] before;
	private ImagePlus sino, result;

	@After
	public void close() {
		for ( ImagePlus imp : new ImagePlus[] { sino, result } ) if ( imp != null ) imp.close();
	}

	// sinogram of a disc (radius r, centre x0,y0 from the image centre, density 1) at the angles
	// phi[k] (radians), rotation axis shifted by shift bins; projection k is image row nn-1-k, as the
	// plugin reads rows bottom-up by default
	private static ImagePlus sinogram( int mm, double[] phi, double x0, double y0, double r, double shift ) {
		int nn = phi.length;
		float[] pix = new float[mm * nn];
		for ( int k = 0; k < nn; k++ ) {
			double[] p = xRekoTest.disc( mm, phi[k], x0, y0, r, shift );
			for ( int j = 0; j < mm; j++ ) pix[j + ( nn - 1 - k ) * mm] = (float) p[j];
		}
		return new ImagePlus( "sinogram", new FloatProcessor( mm, nn, pix ) );
	}

	// runs the plugin; returns the mean inside the disc and outside it (within the inscribed circle)
	private double[] run( ImagePlus imp, String options, double x0, double y0, double r ) {
		sino = imp;
		sino.show();
		before = WindowManager.getIDList();
		xRunPlugin.run( sino, "xFiltered_Backprojection", options );
		for ( int id : WindowManager.getIDList() ) if ( Arrays.stream( before ).noneMatch( b -> b == id ) ) result = WindowManager.getImage( id );
		int mm = sino.getWidth();
		assertTrue( result.getWidth() == mm && result.getHeight() == mm );
		return xRekoTest.insideOutside( Tools.toDouble( (float[]) result.getProcessor().getPixels() ), mm, x0, y0, r );
	}

	private static final String OPTS = "type=[Shepp & Logan] cut=0.5 centre=0 backprojection=[even faster algorithm] format=float";

	// also with the projection IDs given as the help counts them, 1..nn, and the centre match: every row is used once
	@Test
	public void discIsBrightInsideAndDarkOutside() {
		double[] phi = new double[60];
		for ( int k = 0; k < phi.length; k++ ) phi[k] = k * Math.PI / phi.length;
		for ( String ids : new String[] { "projection=[]", "projection=[1:60] calculate" } ) {
			close();
			double[] io = run( sinogram( 48, phi, 0, 0, 12, 0 ), OPTS + " angles=[] " + ids, 0, 0, 12 );
			assertTrue( ids + " " + io[0] + " " + io[1], io[0] > 0.9 && Math.abs( io[1] ) < 0.05 );
		}
	}

	// angles in degrees from a file, over a full turn: only these angles put the off-centre disc back in place
	@Test
	public void anglesAreReadFromAFile() throws Exception {
		double[] phi = new double[60];
		List<String> lines = new ArrayList<>();
		for ( int k = 0; k < phi.length; k++ ) {
			lines.add( "" + 6 * k );
			phi[k] = Math.toRadians( 6 * k );
		}
		File f = tmp.newFile( "angles.txt" );
		Files.write( f.toPath(), lines );
		double[] io = run( sinogram( 48, phi, 8, -6, 7, 0 ), OPTS + " degrees angles=[" + f + "] projection=[]", 8, -6, 7 );
		assertTrue( io[0] + " " + io[1], io[0] > 0.9 && Math.abs( io[1] ) < 0.05 );
	}

	// 19 rows over 0 .. pi inclusive, ticked "last projection = first rotated by pi", default row
	// order: the disc (centre of the pixels above half its density) comes back at its place, not
	// rotated by one angle step; with the axis shifted by 4 the centre match of the rows at 0 and pi
	// finds 4 (kept in the dialog's centre shift)
	@Test
	public void lastProjectionAtPiKeepsThePlaceAndGivesTheCentreShift() throws Exception {
		double[] phi = new double[19];
		for ( int k = 0; k < phi.length; k++ ) phi[k] = k * Math.PI / 18;
		run( sinogram( 64, phi, 15, 0, 9, 0 ), OPTS + " angles=[] projection=[] last", 15, 0, 9 );
		float[] img = (float[]) result.getProcessor().getPixels();
		double sx = 0, sy = 0, c = 31.5;
		int n = 0;
		for ( int y = 0; y < 64; y++ )
			for ( int x = 0; x < 64; x++ )
				if ( img[x + y * 64] > 0.5 ) { sx += x - c; sy += y - c; n++; }
		assertEquals( 15, sx / n, 0.5 );
		assertEquals( 0, sy / n, 0.5 );
		close();
		run( sinogram( 64, phi, 15, 0, 9, 4 ), OPTS + " angles=[] projection=[] last calculate", 15, 0, 9 );
		Field f = xFiltered_Backprojection.class.getDeclaredField( "centreShift" );
		f.setAccessible( true );
		assertEquals( 4, f.getDouble( null ), 0.5 );
	}
	// a selection 40 bins wide on slice 1 of two sinograms gives a 40 x 40 image; a hyperstack of four sinograms
	// (2 channels x 2 slices) gives all four images, in its layout
	@Test
	public void selectionAndHyperstackAreReconstructedWhole() {
		double[] phi = new double[60];
		for ( int k = 0; k < phi.length; k++ ) phi[k] = k * Math.PI / phi.length;
		ij.ImageStack st = new ij.ImageStack( 48, 60 );
		for ( int k = 0; k < 4; k++ ) st.addSlice( sinogram( 48, phi, 0, 0, 12, 0 ).getProcessor() );
		sino = new ImagePlus( "two", st.crop( 0, 0, 0, 48, 60, 2 ) );
		sino.setRoi( 4, 0, 40, 60 );
		sino.show();
		xRunPlugin.run( sino, "xFiltered_Backprojection", OPTS + " angles=[] projection=[]" );
		result = WindowManager.getImage( "filtered backprojection" );
		assertEquals( 40, result.getWidth() );
		assertEquals( 40, result.getHeight() );
		result.close();
		sino.close();
		sino = new ImagePlus( "h", st );
		sino.setDimensions( 2, 2, 1 );
		sino.show();
		xRunPlugin.run( sino, "xFiltered_Backprojection", OPTS + " angles=[] projection=[] entire" );
		result = WindowManager.getImage( "filtered backprojection" );
		assertEquals( 4, result.getStackSize() );
		assertEquals( 2, result.getNChannels() );
	}

	// the user activates another image while the dialog is open: the sinogram the plugin was started on is used
	@Test
	public void reconstructsTheImageItWasStartedOn() {
		double[] phi = new double[60];
		for ( int k = 0; k < phi.length; k++ ) phi[k] = k * Math.PI / phi.length;
		sino = sinogram( 48, phi, 0, 0, 12, 0 );
		result = new ImagePlus( "other", new FloatProcessor( 20, 60 ) );
		sino.show();
		result.show();
		xRunPlugin.runAfterSwitch( new xFiltered_Backprojection(), sino, OPTS + " angles=[] projection=[]", result );
		result.close();
		result = WindowManager.getImage( "filtered backprojection" );
		assertEquals( 48, result.getWidth() );
	}
}
