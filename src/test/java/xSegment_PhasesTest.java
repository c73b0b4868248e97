import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.Menus;
import ij.WindowManager;
import ij.gui.PointRoi;
import ij.gui.Roi;
import ij.process.ByteProcessor;

import java.awt.Choice;
import java.io.File;
import java.lang.reflect.Field;

import javax.swing.JButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The xSegment Phases window on a 40 x 30 image (left half 50, right half 200), driven through its own widgets. */
public class xSegment_PhasesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ImagePlus imp;
	private xSegment_Phases ps;
	private String path;

	@Before
	public void open() throws Exception {
		ByteProcessor bp = new ByteProcessor( 40, 30 );
		// Left half (x < 20) is 50, right half 200.
		for ( int y = 0; y < 30; y++ ) for ( int x = 0; x < 40; x++ ) bp.set( x, y, x < 20 ? 50 : 200 );
		imp = new ImagePlus( "two levels", bp );
		imp.show();
		Thread.sleep( 200 );
		path = new File( tmp.getRoot(), "phases.tif" ).getPath();
		openWindow( "" );
		// Creates "Class 0", the class the tests work on.
		press( "New Class" );
	}

	// a recorded macro opens the window from the menu entry (plugins.config's); the option sets the path
	private void openWindow( final String more ) throws Exception {
		// Registers the menu command so run('xSegment Phases') resolves to the class as installed.
		Menus.getCommands().put( "xSegment Phases", "xSegment_Phases" );
		Thread m = new Thread() { public void run() { IJ.runMacro( "run('xSegment Phases', 'phaseimage=" + path + more + "'); setBatchMode(false);" ); } }; // a macro run without the ImageJ window turns batch mode on
		m.start();
		m.join();
		// join() returns once the macro ends; the window stays and is reached through instance.
		ps = (xSegment_Phases) xSegment_Phases.instance;
		idle();
	}

	@After
	public void close() throws Exception {
		// Closes the phase window, then waits until no image window is left, so the next test
		// starts from nothing.
		press( "Cancel" );
		xRunPlugin.closeAll();
		while ( WindowManager.getIDList() != null ) Thread.sleep( 20 );
	}

	private Object get( String name ) throws Exception {
		// Private field of the window, read by reflection.
		Field f = xSegment_Phases.class.getDeclaredField( name );
		f.setAccessible( true );
		return f.get( ps );
	}

	// waits until no command thread of the window runs
	private static void idle() throws Exception {
		// Three quiet checks in a row are needed; any live Runner thread sets the count back to 0.
		for ( int quiet = 0; quiet < 3; ) {
			Thread.sleep( 50 );
			// Waits until every queued Swing event has run.
			SwingUtilities.invokeAndWait( new Runnable() { public void run() {} } );
			boolean busy = false;
			for ( Thread t : Thread.getAllStackTraces().keySet() ) busy |= t.isAlive() && t.getClass().getName().equals( "xSegment_Phases$Runner" );
			quiet = busy ? 0 : quiet + 1;
		}
	}

	private void press( String text ) throws Exception {
		// Clicks on the event thread each button with this text, then waits for the commands it
		// starts.
		for ( final JButton b : (JButton[]) get( "jButton" ) ) if ( b.getText().equals( text ) ) {
			SwingUtilities.invokeAndWait( new Runnable() { public void run() { b.doClick(); } } );
		}
		idle();
	}

	private void slider( int k, final int v ) throws Exception {
		final JSlider s = ( (JSlider[]) get( "jSlider" ) )[k];
		// Set on the event thread so the slider's listeners run as for a user.
		SwingUtilities.invokeAndWait( new Runnable() { public void run() { s.setValue( v ); } } );
		idle();
	}

	private void select( Roi roi ) throws Exception {
		imp.setRoi( roi );
		idle();
	}

	// the blue mask as 0/1 per pixel of a row
	private String row( int y ) throws Exception {
		// One byte per pixel, row-major, 40 wide.
		byte[] b = (byte[]) get( "bbMsk" );
		StringBuilder s = new StringBuilder();
		for ( int x = 0; x < 40; x++ ) s.append( b[x + y * 40] != 0 ? '1' : '0' );
		return s.toString();
	}

	@Test
	public void thresholdShowMaskAndStore() throws Exception {
		// With sliders 1 and 0 at 255 and 150, only the right half (200) is selected; the left
		// half (50) is not.
		slider( 1, 255 );
		slider( 0, 150 );
		press( "OR" );
		press( "Show Mask" );
		ImagePlus shown = WindowManager.getImage( "Phase image" );
		idle(); // the window's "image opened" command
		assertTrue( ( (String) shown.getProperty( "Info" ) ).startsWith( "colorLabels: Phase0=\"Class 0\"" ) );
		press( "Store" );
		ImagePlus st = IJ.openImage( path );
		// The first class is stored as bit 7, so its pixels carry 128.
		assertEquals( "32BitPlanes: Phase0=\"Class 0\", Bit0=7;", st.getProperty( "Info" ) );
		int[] px = (int[]) st.getProcessor().getPixels();
		// x = 19 is the last left-half pixel, x = 20 the first right-half one.
		assertEquals( 0, px[19 + 15 * 40] & 128 );
		assertEquals( 128, px[20 + 15 * 40] & 128 );
		// a new window loads it back (macro option load): the class and its mask
		press( "Cancel" );
		// " load" follows the path in the options, so the new window reads the stored file.
		openWindow( " load" );
		assertEquals( "Class 0", ( (Choice[]) get( "choice" ) )[1].getSelectedItem() );
		assertEquals( "0000000000000000000011111111111111111111", row( 15 ) );
	}

	@Test
	public void growRegionFromPoint() throws Exception {
		// blue mask: two squares at x, y = 4..9 and x = 24..29, y = 4..9; a point in the right one grows just that one
		select( new Roi( 4, 4, 6, 6 ) );
		press( "OR" );
		select( new Roi( 24, 4, 6, 6 ) );
		press( "OR" );
		select( new PointRoi( 26, 6 ) );
		press( "Grow Region" );
		// the grown area is the red operand; the blue mask keeps both until AND
		assertEquals( "0000111111000000000000001111110000000000", row( 6 ) );
		press( "AND" );
		assertEquals( "0000000000000000000000001111110000000000", row( 6 ) );
	}

	@Test
	public void narrowerTallerImageGrowsMasks() throws Exception {
		// the right half is set, the phase window shown; a 20 x 50 image (rows 40..49 at 200) becomes the input
		slider( 1, 255 );
		slider( 0, 150 );
		press( "OR" );
		press( "Show Mask" );
		ByteProcessor bp = new ByteProcessor( 20, 50 );
		for ( int y = 40; y < 50; y++ ) for ( int x = 0; x < 20; x++ ) bp.set( x, y, 200 );
		new ImagePlus( "narrow", bp ).show();
		// Time for the new image window to show, then for the window's commands to finish.
		Thread.sleep( 200 );
		idle();
		// the masks are laid out at 40 x 50; an erosion (size 0) of the blue mask keeps the input size for the threshold
		( (JTextField[]) get( "jTextField" ) )[6].setText( "0" );
		idle();
		press( "Erosion" );
		// At 149 the new image's rows 40..49 (200) are selected; it is only 20 wide, so the right
		// 20 columns of row 45 stay 0.
		slider( 0, 149 );
		press( "OR" );
		assertEquals( "0000000000000000000011111111111111111111", row( 15 ) );
		assertEquals( "1111111111111111111100000000000000000000", row( 45 ) );
		press( "Store" );
		ImagePlus st = IJ.openImage( path );
		assertEquals( 40, st.getWidth() );
		assertEquals( 50, st.getHeight() );
		// The stored file is 40 x 50 and the class bit is set at (5, 45).
		assertEquals( 128, st.getProcessor().get( 5, 45 ) & 128 );
		// the open phase window follows the mask, also once it is cleared
		ImagePlus shown = WindowManager.getImage( "Phase image" );
		assertEquals( 50, shown.getHeight() );
		assertTrue( shown.getProcessor().get( 5, 45 ) != 0 );
		press( "Clear Mask" );
		// Clearing the mask zeroes the shown phase image too.
		assertEquals( 0, shown.getProcessor().get( 5, 45 ) );
	}

	@Test
	public void erosionDilationOnSmallRegion() throws Exception {
		// the threshold makes the red region the operand; a 10 x 8 rectangle at (10,10) replaces it; size 1
		slider( 1, 255 );
		slider( 0, 150 );
		select( new Roi( 10, 10, 10, 8 ) );
		// Size-1 erosion of the 10 x 8 box at (10,10) leaves x = 11..18, y = 11..16: row 10 is
		// empty.
		press( "Erosion" );
		press( "OR" );
		assertEquals( "0000000000000000000000000000000000000000", row( 10 ) );
		assertEquals( "0000000000011111111000000000000000000000", row( 11 ) );
		press( "Clear Mask" );
		slider( 0, 149 );
		select( new Roi( 10, 10, 10, 8 ) );
		// Size-1 dilation adds no corners: row 9 gets only x = 10..19, while row 10 spreads to x =
		// 9..20.
		press( "Dilation" );
		press( "OR" );
		assertEquals( "0000000000111111111100000000000000000000", row( 9 ) );
		assertEquals( "0000000001111111111110000000000000000000", row( 10 ) );
		// then on the blue mask
		press( "Dilation" );
		assertEquals( "0000000000111111111100000000000000000000", row( 8 ) );
	}
	@Test
	public void deleteCruftKeepsLargeRegion() throws Exception {
		// blue mask: a 2 x 2 and a 6 x 6 square; size 10 leaves the large one red, which OR puts back after Clear Mask
		( (JTextField[]) get( "jTextField" ) )[6].setText( "10" );
		idle();
		select( new Roi( 4, 4, 2, 2 ) );
		press( "OR" );
		select( new Roi( 24, 4, 6, 6 ) );
		press( "OR" );
		press( "Delete Cruft" );
		press( "Clear Mask" );
		press( "OR" );
		// The small square is gone, and the large one ends at y = 9, so row 10 is empty on the
		// right.
		assertEquals( "0000000000000000000000000000000000000000", row( 4 ).substring( 0, 20 ) + row( 10 ).substring( 20 ) );
		assertEquals( "0000000000000000000000001111110000000000", row( 4 ) );
	}
}
