/*
 * Tests xnLabeln on three fixed cases and on random 3D masks. The 2D cases check 4- against
 * 8-neighbour counts, regions split by value in int and float arrays, and the renumbering of an
 * existing label volume. For the random masks a breadth-first labelling is the reference, and
 * every thread count must reproduce it exactly. Label counts are read as the largest label, which
 * holds when labels run 1..count.
 */
package xjava.morph;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayDeque;
import java.util.Random;

import org.junit.Test;

/** Neighbourhoods, labelling by value, and slab-threaded labelling against a breadth-first one. */
public class xnLabelnTest {

	/**
	 * Starts at 0, so a mask with no regions gives a count of 0.
	 */
	private static int max( int[] a ) {
		int m = 0;
		for ( int v : a ) m = Math.max( m, v );
		return m;
	}

	@Test
	public void fourAndEightNeighboursOnThreeBlobsTwoTouchingDiagonally() {
		int mx = 12, my = 8;
		boolean[] m = new boolean[mx * my];
		// The first four pixels form a 2x2 block that meets the next 2x2 block only at the corner
		// (2,2)-(3,3); the last three are edge-joined through (8,2).
		int[][] px = { { 1, 1 }, { 2, 1 }, { 1, 2 }, { 2, 2 }, { 3, 3 }, { 4, 3 }, { 3, 4 }, { 4, 4 }, { 8, 1 }, { 9, 2 }, { 8, 2 } };
		for ( int[] p : px ) m[p[0] + p[1] * mx] = true;
		// With 4 neighbours the corner contact does not join, giving 3; with 8 neighbours the two
		// blocks merge, giving 2.
		assertEquals( 3, max( xnLabeln.nlabeln( mx, my, m, 4, 1 ) ) );
		assertEquals( 2, max( xnLabeln.nlabeln( mx, my, m, 8, 1 ) ) );
	}

	@Test
	public void labellingByValueKeepsTouchingRegionsOfDifferentValueApart() {
		// 0 0 0 0 0 / 0 5 5 7 7 / 0 5 5 7 7 : two touching regions
		int[] v = { 0, 0, 0, 0, 0, 0, 5, 5, 7, 7, 0, 5, 5, 7, 7 };
		int[][] byValue = xnLabeln.labeln( 5, 3, 1, new int[][] { v }, 0 );
		assertArrayEquals( new int[] { 0, 0, 0, 0, 0, 0, 1, 1, 2, 2, 0, 1, 1, 2, 2 }, byValue[0] );
		assertEquals( 1, max( xnLabeln.labeln( 5, 3, 1, new int[][] { v }, 0, false )[0] ) );
		// relabelling a label volume with a gap in its numbers and two parts of one label
		int[] lab = { 4, 0, 4, 9, 9, 0 };
		// The two 4s are split by a 0 and become labels 1 and 2; the pair of 9s becomes 3, in scan
		// order.
		assertArrayEquals( new int[] { 1, 0, 2, 3, 3, 0 }, xnLabeln.nlabeln( 3, 1, 2, lab, 0, 6, 1 ) );
		// float: NaN is the background, equal values join
		float n = Float.NaN;
		float[] f = { n, 0.5f, 0.5f, 1.5f, 1.5f, n };
		// The 0.5 pair lies at (1,0),(2,0) and the 1.5 pair at (0,1),(1,1); (1,0) touches (1,1)
		// but the two differ in value, so they stay apart.
		assertArrayEquals( new int[] { 0, 1, 1, 2, 2, 0 }, xnLabeln.labeln( 3, 2, 1, new float[][] { f }, n )[0] );
	}

	// breadth-first reference labelling, labels in scan order of the first voxel
	private static int[] reference( int mx, int my, int mz, boolean[] m, int nb ) {
		int[] lab = new int[m.length];
		int l = 0;
		// Scanning from index 0 numbers each component by the position of its first voxel, which
		// is the order the tool must match.
		for ( int s = 0; s < m.length; s++ ) {
			if ( !m[s] || lab[s] > 0 ) continue;
			lab[s] = ++l;
			ArrayDeque<Integer> q = new ArrayDeque<Integer>();
			q.add( s );
			while ( !q.isEmpty() ) {
				int p = q.poll(), x = p % mx, y = p / mx % my, z = p / ( mx * my );
				for ( int dz = -1; dz <= 1; dz++ ) for ( int dy = -1; dy <= 1; dy++ ) for ( int dx = -1; dx <= 1; dx++ ) {
					int d = Math.abs( dx ) + Math.abs( dy ) + Math.abs( dz ), x2 = x + dx, y2 = y + dy, z2 = z + dz;
					// d is the city-block offset; 6 keeps faces only (d 1), 18 adds edges (d 2),
					// and 26 keeps every offset.
					if ( d == 0 || ( nb == 6 && d > 1 ) || ( nb == 18 && d > 2 ) ) continue;
					if ( x2 < 0 || y2 < 0 || z2 < 0 || x2 >= mx || y2 >= my || z2 >= mz ) continue;
					int p2 = x2 + y2 * mx + z2 * mx * my;
					// A voxel is labelled when it is queued, not when it is polled, so no voxel is
					// queued twice.
					if ( m[p2] && lab[p2] == 0 ) { lab[p2] = l; q.add( p2 ); }
				}
			}
		}
		return lab;
	}

	@Test
	public void slabThreadsGiveTheSingleThreadedLabels() {
		Random r = new Random( 5 );
		int mx = 20, my = 16, mz = 18;
		for ( int t = 0; t < 30; t++ ) {
			int nb = new int[] { 6, 18, 26 }[t % 3];
			boolean[] m = new boolean[mx * my * mz];
			for ( int i = 0; i < m.length; i++ ) m[i] = r.nextDouble() < 0.25 + 0.005 * t;	// about the percolation level, long chains of labels
			int[] one = xnLabeln.nlabeln( mx, my, mz, m, nb, 1 );
			assertArrayEquals( reference( mx, my, mz, m, nb ), one );
			// Thread counts 1 to 5 are used, some of which do not divide the 18 slices evenly.
			assertArrayEquals( one, xnLabeln.nlabeln( mx, my, mz, m, nb, 1 + t % 5 ) );
		}
	}
}
