import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.text.TextWindow;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** xPhase Image Evaluation through ImageJ with macro options, on colour-label phase images as xSegment Phases shows them. */
public class xPhase_Image_EvaluationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final int PORE = xSegment_Phases.COLORS[0], MATRIX = xSegment_Phases.COLORS[1];

	@After
	public void close() {
		for ( Window w : Window.getWindows() ) if ( w instanceof Frame && w.isShowing() && w != ij.IJ.getInstance() ) w.dispose();
		xRunPlugin.closeAll();
	}

	// phase image of w x h pixels: Pore where pore[i], Matrix elsewhere, Info in the colour-label form
	private static ImagePlus phaseImage( int w, int h, boolean[] pore ) {
		int[] px = new int[w * h];
		for ( int i = 0; i < px.length; i++ ) px[i] = pore[i] ? PORE : MATRIX;
		ImagePlus imp = new ImagePlus( "phases", new ColorProcessor( w, h, px ) );
		imp.setProperty( "Info", "colorLabels: Phase0=\"Pore\", Value0=" + PORE + "; Phase1=\"Matrix\", Value1=" + MATRIX + ";" );
		imp.show();
		return imp;
	}

	// the text of the results window
	private static String results() {
		for ( Window w : Window.getWindows() )
			if ( w instanceof TextWindow && w.isShowing() && ( (TextWindow) w ).getTitle().startsWith( "Phase image evaluation" ) )
				return ( (TextWindow) w ).getTextPanel().getText();
		return null;
	}

	// the numbers of the results line that starts with name
	private static double[] line( String text, String name ) {
		for ( String l : text.split( "\n" ) ) if ( l.startsWith( name ) ) {
			String[] t = l.substring( name.length() ).trim().split( "\\s+" );
			double[] v = new double[t.length];
			for ( int k = 0; k < t.length; k++ ) v[k] = Double.parseDouble( t[k] );
			return v;
		}
		return null;
	}

	// a 20 x 10 phase image, pore at x = 0..4, matrix elsewhere
	private static ImagePlus poreImage() {
		boolean[] pore = new boolean[20 * 10];
		for ( int i = 0; i < pore.length; i++ ) pore[i] = i % 20 < 5;
		return phaseImage( 20, 10, pore );
	}

	// the data image "data" of value x, shown
	private static ImagePlus showData() {
		FloatProcessor data = new FloatProcessor( 20, 10 );
		for ( int i = 0; i < 200; i++ ) data.setf( i, i % 20 );
		ImagePlus dat = new ImagePlus( "data", data );
		dat.show();
		return dat;
	}

	@Test
	public void countsAndPercentages() {
		ImagePlus imp = poreImage();
		showData();
		xRunPlugin.run( imp, "xPhase_Image_Evaluation", "xsize=0.5 ysize=1 zsize=1 text1=[1 data]" );
		String text = results();
		assertEquals( 25.0, line( text, "Pore" )[0], 1e-9 );
		assertEquals( 25.0, line( text, "Pore" )[1], 1e-9 ); // 50 pixels of 0.5
		assertEquals( 2.0, line( text, "Pore" )[2], 1e-9 ); // mean of the data image over x = 0..4
		assertEquals( 75.0, line( text, "Matrix" )[0], 1e-9 );
		assertEquals( 0.0, line( text, "Unspecified" )[0], 1e-9 );
	}

	@Test
	public void selectionIsEvaluatedAlone() {
		ImagePlus imp = poreImage();
		ImagePlus dat = showData();
		dat.setRoi( 0, 0, 10, 10 );
		imp.setRoi( 0, 0, 10, 10 );
		xRunPlugin.run( imp, "xPhase_Image_Evaluation", "xsize=1 ysize=1 zsize=1 text1=[1 data]" );
		String text = results();
		assertEquals( 50.0, line( text, "Pore" )[0], 1e-9 );
		assertEquals( 7.0, line( text, "Matrix" )[2], 1e-9 ); // mean of the data image over x = 5..9
	}

	@Test
	public void allFramesOfATimeSeriesAreEvaluatedTogether() {
		ImageStack st = new ImageStack( 20, 10 );
		for ( int t = 0; t < 2; t++ ) {
			int[] px = new int[200];
			for ( int i = 0; i < 200; i++ ) px[i] = i % 20 < 5 + 10 * t ? PORE : MATRIX;
			st.addSlice( new ColorProcessor( 20, 10, px ) );
		}
		ImagePlus imp = new ImagePlus( "frames", st );
		imp.setDimensions( 1, 1, 2 );
		imp.setProperty( "Info", "colorLabels: Phase0=\"Pore\", Value0=" + PORE + "; Phase1=\"Matrix\", Value1=" + MATRIX + ";" );
		imp.show();
		xRunPlugin.run( imp, "xPhase_Image_Evaluation", "xsize=1 ysize=1 zsize=1 entire evaluation=[2D evaluation, all slices]" );
		assertEquals( 50.0, line( results(), "Pore" )[0], 1e-9 ); // 25 % and 75 %
	}

	@Test
	public void peelingShellsAroundDisc() {
		// a Pore disc of radius 3 in the middle of 21 x 21 Matrix; shells (0,1], (1,2], (2,3] counted by brute force
		boolean[] pore = new boolean[21 * 21];
		for ( int i = 0; i < pore.length; i++ ) pore[i] = ( i % 21 - 10 ) * ( i % 21 - 10 ) + ( i / 21 - 10 ) * ( i / 21 - 10 ) <= 9;
		int[] shells = new int[3];
		for ( int i = 0; i < pore.length; i++ ) {
			if ( pore[i] ) continue;
			double d = Double.MAX_VALUE;
			for ( int j = 0; j < pore.length; j++ ) if ( pore[j] ) d = Math.min( d, Math.hypot( i % 21 - j % 21, i / 21 - j / 21 ) );
			if ( d <= 3 ) shells[(int) Math.ceil( d ) - 1]++;
		}
		xRunPlugin.run( phaseImage( 21, 21, pore ), "xPhase_Image_Evaluation", "xsize=1 ysize=1 zsize=1 peeling radii=1:3" );
		String text = results();
		for ( int r = 1; r <= 3; r++ ) {
			double[] v = line( text, "  " + r + ".000000" );
			assertEquals( shells[r - 1], v[0], 0 );
			assertEquals( 100.0, v[1], 1e-9 ); // all Matrix
			assertEquals( 0.0, v[2], 1e-9 ); // no Unspecified
		}
	}

	@Test
	public void outputFile() throws Exception {
		boolean[] pore = new boolean[8 * 4];
		pore[0] = true;
		File out = new File( tmp.getRoot(), "eval.txt" );
		ImagePlus imp = phaseImage( 8, 4, pore );
		imp.getStack().addSlice( imp.getProcessor().duplicate() ); // one slice of a stack
		imp.setStack( imp.getStack() );
		xRunPlugin.run( imp, "xPhase_Image_Evaluation", "xsize=1 ysize=1 zsize=1 write output=" + out.getPath() );
		String file = new String( Files.readAllBytes( out.toPath() ), StandardCharsets.UTF_8 );
		assertTrue( file.contains( "Total # voxels []:           32\n" ) );
		assertEquals( results().trim(), file.trim() );
	}

	// another image is activated while the dialog is open: the image the plugin was started on is evaluated and named
	@Test
	public void evaluatesTheImageItWasStartedOn() {
		ImagePlus imp = poreImage(), other = phaseImage( 8, 4, new boolean[32] );
		other.setTitle( "other" );
		xRunPlugin.runAfterSwitch( new xPhase_Image_Evaluation(), imp, "xsize=1 ysize=1 zsize=1", other );
		String text = results();
		assertEquals( 25.0, line( text, "Pore" )[0], 1e-9 );
		assertTrue( text.contains( "# Single phase image: phases\n" ) );
	}
}
