/*
 * Tests the xSkeletonization_2D_3D plugin by building small binary images and stacks, running the
 * plugin through xRunPlugin with macro options, and checking either the output image that becomes
 * current or the .mv3d file it writes. Plugin runs take OPT, or OPT with another method, ahead of
 * their own options. The ring test instead calls xzNetwork.thinning directly on a boolean mask.
 * Topology is checked by counting labels from xnLabeln.nlabeln, with 8-connectivity for object
 * pixels and 4-connectivity for background.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import xjava.morph.xnLabeln;
import xjava.topology.xzNetwork;

/** xSkeletonization 2D 3D through ImageJ with macro options: rectangle, cylinder with distance values, bar to .mv3d, cross and ring by unsplit shrink; each method keeps a ring's hole. */
public class xSkeletonization_2D_3DTest {

	/**
	 * With lower=128 and upper=255, pixels drawn at 255 are object and the untouched 0 pixels are
	 * background.
	 */
	private static final String OPT = "xsize=1 ysize=1 zsize=1 lower=128 upper=255 method=[Modified Palagyi] ";

	@After
	public void close() {
		// Closing every window after each test means WindowManager.getCurrentImage in the next
		// test sees only images that test opened.
		xRunPlugin.closeAll();
	}

	private static ImagePlus run( ImagePlus imp, String options ) {
		// The image is shown first so the plugin finds it as the current image; whatever window is
		// current afterwards is taken as the output.
		imp.show();
		xRunPlugin.run( imp, "xSkeletonization_2D_3D", OPT + options );
		return WindowManager.getCurrentImage();
	}

	// number of the 8- (or 4-) connected components of the set pixels of a w x h image
	private static int components( boolean[] set, int w, int h, boolean eight ) {
		int n = 0;
		// n starts at 0 and keeps the largest label returned, so a set with no pixels gives 0.
		for ( int l : xnLabeln.nlabeln( w, h, set, eight ? 8 : 4, 1 ) ) n = Math.max( n, l );
		return n;
	}

	@Test
	public void rectangleGivesOnePixelWideConnectedMidline() {
		ByteProcessor bp = new ByteProcessor( 40, 21 );
		bp.setValue( 255 );
		bp.setRoi( 4, 5, 32, 11 ); // rows 5..15, middle row 10
		bp.fill();
		bp.resetRoi();
		ImageProcessor sk = run( new ImagePlus( "rect", bp ), "" ).getProcessor();
		boolean[] set = new boolean[40 * 21];
		int n = 0;
		for ( int k = 0; k < set.length; k++ ) {
			set[k] = sk.get( k % 40, k / 40 ) != 0;
			if ( set[k] ) {
				n++;
				// Every skeleton pixel must lie on row 10, the middle of the filled rows 5..15.
				assertEquals( "on the middle row", 10, k / 40 );
			}
		}
		// The rectangle spans 32 columns; the lower bound of 20 leaves room for the skeleton to
		// stop short of the ends.
		assertTrue( "along the middle: " + n, n >= 20 && n <= 32 );
		assertEquals( 1, components( set, 40, 21, true ) );
	}

	@Test
	public void everyMethodKeepsTheHoleOfARing() {
		int w = 30, h = 24;
		boolean[] msk = new boolean[w * h * 3];
		for ( int k = 0; k < w * h; k++ ) {
			// The ring is an ellipse centred at (14.5, 11.5), its y distances stretched by 1.2,
			// and lies only in the middle plane of three, so planes 0 and 2 stay empty around it.
			double r = Math.hypot( k % w - 14.5, ( k / w - 11.5 ) * 1.2 );
			msk[k + w * h] = r > 4 && r < 11;
		}
		for ( int method : new int[] { 2, 4, 3, 0, 1, 6, 7 } ) {
			boolean[] sk = xzNetwork.thinning( method, w, h, 3, msk, false );
			boolean[] obj = new boolean[w * h], bg = new boolean[w * h];
			for ( int k = 0; k < w * h; k++ ) {
				obj[k] = sk[k + w * h];
				bg[k] = !obj[k];
				// A skeleton pixel outside the mask fails here.
				assertTrue( "inside the mask", !obj[k] || msk[k + w * h] );
			}
			assertEquals( "method " + method + ": one ring", 1, components( obj, w, h, true ) );
			// A ring that keeps its hole splits the 4-connected background into the hole and the
			// outside; a broken ring would merge them into 1.
			assertEquals( "method " + method + ": hole and outside", 2, components( bg, w, h, false ) );
		}
	}

	@Test
	public void unsplitShrinkTakesACrossToItsCentreAndKeepsARing() {
		int w = 40, h = 20;
		ByteProcessor bp = new ByteProcessor( w, h );
		for ( int k = 0; k < w * h; k++ ) {
			int x = k % w, y = k / w;
			// The cross is centred at (9, 9) with arms 3 wide and reaching 7 from the centre; x <
			// 19 keeps it apart from the ring around (29, 9), whose pixels lie at x 22..36.
			boolean cross = x < 19 && ( Math.abs( x - 9 ) <= 7 && Math.abs( y - 9 ) <= 1 || Math.abs( x - 9 ) <= 1 && Math.abs( y - 9 ) <= 7 );
			double r = Math.hypot( x - 29, y - 9 );
			if ( cross || r > 4 && r < 8 ) bp.set( x, y, 255 );
		}
		ImagePlus imp = new ImagePlus( "cross and ring", bp );
		imp.show();
		xRunPlugin.run( imp, "xSkeletonization_2D_3D", OPT.replace( "Modified Palagyi", "Palagyi followed by 'unsplit shrink'" ) );
		ImageProcessor sk = WindowManager.getCurrentImage().getProcessor();
		boolean[] obj = new boolean[w * h], bg = new boolean[w * h];
		String left = "", far = "";
		for ( int k = 0; k < w * h; k++ ) {
			obj[k] = sk.get( k % w, k / w ) != 0;
			bg[k] = !obj[k];
			if ( obj[k] && k % w < 19 ) left += " (" + k % w + "," + k / w + ")";
			// far collects left-half skeleton pixels outside the 3 x 3 block around the cross
			// centre and must stay empty.
			if ( obj[k] && k % w < 19 && ( Math.abs( k % w - 9 ) > 1 || Math.abs( k / w - 9 ) > 1 ) ) far += " (" + k % w + "," + k / w + ")";
		}
		assertEquals( "left of the cross, no arm longer than one pixel:" + left, "", far );
		assertEquals( "centre of the cross and the ring", 2, components( obj, w, h, true ) );
		assertEquals( "hole of the ring and outside", 2, components( bg, w, h, false ) );
	}

	@Test
	public void cylinderInVolumetricModeGivesItsAxisWithTheRadius() {
		ImageStack st = new ImageStack( 15, 15 );
		for ( int z = 0; z < 24; z++ ) {
			ByteProcessor bp = new ByteProcessor( 15, 15 );
			// A disk of radius 4 around (7, 7) fills slices 2..21, leaving two empty slices at
			// each end so the cylinder has background caps.
			for ( int k = 0; k < 225 && z >= 2 && z < 22; k++ ) if ( Math.hypot( k % 15 - 7, k / 15 - 7 ) <= 4 ) bp.set( k % 15, k / 15, 255 );
			st.addSlice( bp );
		}
		ImagePlus out = run( new ImagePlus( "cyl", st ), "distance entire mode=Volumetric" );
		assertEquals( 24, out.getStackSize() );
		int n = 0, zmin = 99, zmax = -1;
		float dmax = 0;
		for ( int z = 0; z < 24; z++ ) {
			// The stack is indexed from 1, and the distance option makes the planes float.
			float[] p = (float[]) out.getStack().getPixels( z + 1 );
			for ( int k = 0; k < p.length; k++ ) {
				if ( p[k] == 0 ) continue;
				n++;
				zmin = Math.min( zmin, z );
				zmax = Math.max( zmax, z );
				assertEquals( "on the axis", 7, k % 15 );
				assertEquals( "on the axis", 7, k / 15 );
				dmax = Math.max( dmax, p[k] );
			}
		}
		assertEquals( "a line without gaps", zmax - zmin + 1, n );
		// Axis offset (4, 1) gives hypot 4.123 > 4, so it is background, and no background pixel
		// is nearer: (5, 0) is at 5 and (3, 3) at 4.243.
		assertEquals( "distance value: to the nearest background voxel, (4, 1) off the axis", Math.sqrt( 17 ), dmax, 1e-4 );
		assertTrue( "along the cylinder: " + n, n >= 8 );
	}

	@Test
	public void straightBarGivesTwoEndNodesAndOneBranch() throws Exception {
		// The same temporary file receives both writes below.
		File f = File.createTempFile( "bar", ".mv3d" );
		ByteProcessor bp = new ByteProcessor( 30, 9 );
		bp.setValue( 255 );
		bp.setRoi( 3, 3, 24, 3 );
		bp.fill();
		run( new ImagePlus( "bar", bp ), "write path=[" + f.getPath() + "]" );
		List<String> l = Files.readAllLines( f.toPath() );
		f.delete();
		int nodes = l.indexOf( "nodes 2" );
		assertTrue( l.toString(), nodes >= 0 );
		// The two lines after "nodes 2" are the node lines, and their second field must be "end".
		assertTrue( l.get( nodes + 1 ).split( " " )[1].equals( "end" ) && l.get( nodes + 2 ).split( " " )[1].equals( "end" ) );
		assertEquals( "branches 1", l.get( nodes + 3 ) );
		String[] b = l.get( nodes + 4 ).split( " " );
		// The fourth field of the branch line is its point count, and those point lines must end
		// the file.
		assertEquals( l.size(), nodes + 5 + Integer.parseInt( b[3] ) );
		assertEquals( "diameter 2 * 0.5", "1.000", l.get( l.size() - 1 ).split( " " )[3] );
		// two end nodes side by side are joined by a branch too
		bp = new ByteProcessor( 9, 9 );
		bp.setValue( 255 );
		// Two adjacent pixels, (3, 4) and (4, 4).
		bp.setRoi( 3, 4, 2, 1 );
		bp.fill();
		run( new ImagePlus( "pair", bp ), "write path=[" + f.getPath() + "]" );
		l = Files.readAllLines( f.toPath() );
		f.delete();
		assertEquals( l.toString(), "branches 1", l.get( l.indexOf( "nodes 2" ) + 3 ) );
	}

	// a 32 x 11 rectangle in a 40 x 21 image, its middle row at 10
	private static ImagePlus rect() {
		ByteProcessor bp = new ByteProcessor( 40, 21 );
		bp.setValue( 255 );
		bp.setRoi( 4, 5, 32, 11 );
		bp.fill();
		bp.resetRoi();
		return new ImagePlus( "rect", bp );
	}

	@Test
	public void selectionIsSkeletonizedAtItsOwnSize() {
		ImagePlus imp = rect();
		imp.show();
		// The selection covers rows 3..17, so the output is 15 rows high and row 10 of the image
		// becomes row 7.
		imp.setRoi( 0, 3, 40, 15 ); // rows 3..17, the rectangle's middle row 10 at 7
		xRunPlugin.run( imp, "xSkeletonization_2D_3D", OPT );
		ImageProcessor sk = WindowManager.getCurrentImage().getProcessor();
		assertEquals( 40, sk.getWidth() );
		assertEquals( 15, sk.getHeight() );
		for ( int k = 0; k < 40 * 15; k++ ) if ( sk.get( k % 40, k / 40 ) != 0 ) assertEquals( "on the middle row", 7, k / 40 );
	}

	@Test
	public void hyperstackWithChannelsGivesEveryPlane() {
		ImageStack st = new ImageStack( 9, 9 );
		for ( int k = 0; k < 6; k++ ) {
			ByteProcessor bp = new ByteProcessor( 9, 9 );
			bp.setValue( 255 );
			bp.setRoi( 2, 4, 5, 1 );
			bp.fill();
			st.addSlice( bp );
		}
		ImagePlus imp = new ImagePlus( "channels", st );
		// Six planes as 2 channels by 3 slices; getDimensions gives width, height, channels,
		// slices, frames.
		imp.setDimensions( 2, 3, 1 );
		ImagePlus out = run( imp, "entire mode=Volumetric" );
		assertEquals( 6, out.getStackSize() );
		assertArrayEquals( new int[] { 9, 9, 2, 3, 1 }, out.getDimensions() );
	}

	// another image activated while the dialog is open: the image the plugin was started on is skeletonized
	@Test
	public void skeletonizesTheImageItWasStartedOn() {
		ImagePlus imp = rect(), other = new ImagePlus( "other", new ByteProcessor( 20, 20 ) );
		imp.show();
		other.show();
		// The other image is activated while the dialog is open, and the output is looked up by
		// its title.
		xRunPlugin.runAfterSwitch( new xSkeletonization_2D_3D(), imp, OPT, other );
		ImageProcessor sk = WindowManager.getImage( "skeletonized" ).getProcessor();
		assertEquals( 40, sk.getWidth() );
		// (20, 10) lies on the rectangle's middle row, so it is only set if the rectangle, not the
		// empty image, was skeletonized.
		assertTrue( "on the middle row", sk.get( 20, 10 ) != 0 );
	}
}
