import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** xView 3D Mask through ImageJ with macro options: a ball to .stl, a single voxel's voxel surface, cones on a straight bar. */
public class xView_3D_MaskTest {

	private static final String OPT = "ysize=0.5 lower=128 upper=255 write ";

	@After
	public void close() {
		xRunPlugin.closeAll();
	}

	private static File run( ImageStack st, String options, String ext ) throws Exception {
		File f = File.createTempFile( "view", ext );
		ImagePlus imp = new ImagePlus( "obj", st );
		imp.show();
		xRunPlugin.run( imp, "xView_3D_Mask", OPT + options + " output=[" + f.getPath() + "]" );
		f.deleteOnExit();
		return f;
	}

	// a w x h x d byte stack with 255 where in(x, y, z)
	private interface In { boolean at( int x, int y, int z ); }
	private static ImageStack stack( int w, int h, int d, In in ) {
		ImageStack st = new ImageStack( w, h );
		for ( int z = 0; z < d; z++ ) {
			ByteProcessor bp = new ByteProcessor( w, h );
			for ( int y = 0; y < h; y++ ) for ( int x = 0; x < w; x++ ) if ( in.at( x, y, z ) ) bp.set( x, y, 255 );
			st.addSlice( bp );
		}
		return st;
	}

	/** reads a binary STL, checks that it is closed and outward (each directed edge once, its reverse once, volume > 0); gives {triangles, min x, max x, min y, max y, min z, max z} */
	private static double[] closedStl( File f ) throws Exception {
		ByteBuffer b = ByteBuffer.wrap( Files.readAllBytes( f.toPath() ) ).order( ByteOrder.LITTLE_ENDIAN );
		int n = b.getInt( 80 );
		assertEquals( 84 + 50 * n, b.capacity() );
		HashMap<String, Integer> ids = new HashMap<String, Integer>();
		HashSet<Long> edges = new HashSet<Long>();
		double[] r = { n, 1e9, -1e9, 1e9, -1e9, 1e9, -1e9 };
		double vol = 0;
		for ( int t = 0; t < n; t++ ) {
			int[] v = new int[3];
			float[][] p = new float[3][3];
			for ( int k = 0; k < 3; k++ ) {
				for ( int a = 0; a < 3; a++ ) {
					p[k][a] = b.getFloat( 84 + 50 * t + 12 + 12 * k + 4 * a );
					r[1 + 2 * a] = Math.min( r[1 + 2 * a], p[k][a] );
					r[2 + 2 * a] = Math.max( r[2 + 2 * a], p[k][a] );
				}
				String key = p[k][0] + " " + p[k][1] + " " + p[k][2];
				if ( !ids.containsKey( key ) ) ids.put( key, ids.size() );
				v[k] = ids.get( key );
			}
			for ( int k = 0; k < 3; k++ ) assertTrue( "each directed edge once", edges.add( v[k] * 1000000L + v[( k + 1 ) % 3] ) );
			vol += ( p[0][0] * ( p[1][1] * p[2][2] - p[1][2] * p[2][1] ) - p[0][1] * ( p[1][0] * p[2][2] - p[1][2] * p[2][0] )
					+ p[0][2] * ( p[1][0] * p[2][1] - p[1][1] * p[2][0] ) ) / 6;
		}
		for ( long e : edges ) assertTrue( "closed: every edge has its reverse", edges.contains( e % 1000000L * 1000000L + e / 1000000L ) );
		assertTrue( "outward: positive volume " + vol, vol > 0 );
		return r;
	}

	@Test
	public void ballGivesClosedSurfaceWithTheBallsBounds() throws Exception {
		// ball of radius 6 voxels around (12, 12, 10); y voxel size 0.5: the surface lies half a voxel outside
		File f = run( stack( 25, 25, 21, ( x, y, z ) -> ( x - 12 ) * ( x - 12 ) + ( y - 12 ) * ( y - 12 ) + ( z - 10 ) * ( z - 10 ) <= 36 ),
				"visualization=[Triangulated surface]", ".stl" );
		double[] r = closedStl( f );
		assertTrue( r[0] > 100 );
		double[] expect = { 5.5, 18.5, 5.5 * 0.5, 18.5 * 0.5, 3.5, 16.5 };
		for ( int k = 0; k < 6; k++ ) assertEquals( "bound " + k, expect[k], r[k + 1], 1e-5 );
	}

	@Test
	public void singleVoxelHasSixFaces() throws Exception {
		File f = run( stack( 5, 5, 5, ( x, y, z ) -> x == 2 && y == 2 && z == 2 ), "visualization=[Voxel surface]", ".stl" );
		double[] r = closedStl( f );
		assertEquals( "six faces, two triangles each", 12, r[0], 0 );
		double[] expect = { 1.5, 2.5, 0.75, 1.25, 1.5, 2.5 };
		for ( int k = 0; k < 6; k++ ) assertEquals( "bound " + k, expect[k], r[k + 1], 1e-6 );
	}

	@Test
	public void hyperstackWithChannelsIsViewedWithAllPlanes() throws Exception {
		File f = File.createTempFile( "view", ".stl" );
		f.deleteOnExit();
		ImagePlus imp = new ImagePlus( "channels", stack( 5, 5, 6, ( x, y, z ) -> x == 2 && y == 2 && z == 4 ) );
		imp.setDimensions( 2, 3, 1 );
		imp.show();
		xRunPlugin.run( imp, "xView_3D_Mask", OPT + "visualization=[Voxel surface] output=[" + f.getPath() + "]" );
		assertEquals( "six faces, two triangles each", 12, closedStl( f )[0], 0 );
	}

	@Test
	public void conesOnAStraightBar() throws Exception {
		// a one voxel thick bar along x (a skeleton), radius 2 everywhere
		File f = run( stack( 12, 5, 5, ( x, y, z ) -> x >= 2 && x <= 9 && y == 2 && z == 2 ), "visualization=[Cones from skeleton] radius=2", ".mv3d" );
		List<String> l = Files.readAllLines( f.toPath() );
		assertEquals( "nodes 2", l.get( 1 ) );
		assertEquals( "branches 1", l.get( 4 ) );
		assertEquals( "0 0 1 8", l.get( 5 ) );
		assertEquals( "diameter 2 * radius", "4.000", l.get( 6 ).split( " " )[3] );
		assertEquals( "y in units of the voxel size", "1.000", l.get( 6 ).split( " " )[1] );
	}

	@Test
	public void emptySurfaceAfterAnotherKindAndSourceRadiiAtTheBorder() throws Exception {
		// a scene ending in a voxel surface, then an empty triangulated surface added with bounds given: no group to cast or bound
		run( stack( 5, 5, 5, ( x, y, z ) -> x == 2 && y == 2 && z == 2 ), "visualization=[Voxel surface]", ".stl" );
		run( stack( 5, 5, 5, ( x, y, z ) -> false ), "visualization=[Triangulated surface] add min-max=[0,1,0,1,0,1]", ".stl" );
		// radii from another stack for a bar touching the x border: the radii are padded with the mask
		ImageStack rs = new ImageStack( 8, 5 );
		for ( int z = 0; z < 5; z++ ) {
			FloatProcessor fp = new FloatProcessor( 8, 5 );
			for ( int x = 0; x < 8 && z == 2; x++ ) fp.setf( x, 2, 1.5f );
			rs.addSlice( fp );
		}
		new ImagePlus( "radii", rs ).show();
		String src = ( WindowManager.getIDList().length - 1 ) + " radii";
		File f = run( stack( 8, 5, 5, ( x, y, z ) -> y == 2 && z == 2 ), "visualization=[Cones from skeleton] radius=-1 source=[" + src + "] min-max=[]", ".mv3d" );
		List<String> l = Files.readAllLines( f.toPath() );
		assertEquals( "0 0 1 8", l.get( 5 ) );
		assertEquals( "padded x, diameter 2 * 1.5", "1.000 1.000 2.000 3.000", l.get( 6 ) );
	}

	// another image activated while the dialog is open: the image the plugin was started on is viewed
	@Test
	public void viewsTheImageItWasStartedOn() throws Exception {
		File f = File.createTempFile( "view", ".stl" );
		f.deleteOnExit();
		ImagePlus imp = new ImagePlus( "obj", stack( 5, 5, 5, ( x, y, z ) -> x == 2 && y == 2 && z == 2 ) ), other = new ImagePlus( "other", new ByteProcessor( 20, 20 ) );
		imp.show();
		other.show();
		xRunPlugin.runAfterSwitch( new xView_3D_Mask(), imp, OPT + "visualization=[Voxel surface] output=[" + f.getPath() + "]", other );
		assertEquals( "six faces, two triangles each", 12, closedStl( f )[0], 0 );
	}
}
