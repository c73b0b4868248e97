package xjava.region;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Regrowing cores: only voxels of the order that touch exactly one core; shrinking keeps a voxel whose
 *  neighbours stay connected without it. */
public class xSplitGrow3DTest {

	@Test
	public void coresStayApartAndOnlyOrderedVoxelsAreSet() {
		// a row of 9 voxels with cores at 1 and 6; 8 is not in the order
		boolean[] cores = new boolean[9];
		// Voxels 1 and 6 are the cores.
		cores[1] = cores[6] = true;
		// Voxel 8 never appears in the order and must stay unset.
		int[] order = { 4, 3, 2, 0, 5, 7 };
		boolean[] g = xSplitGrow3D.splitGrow3D( 9, 1, 1, cores, order );
		// first pass: 4 and 3 touch no core yet, 2 and 0 join core 1, 5 and 7 join core 6;
		// second pass: 4 joins core 6, and 3 then touches both and stays a gap
		assertArrayEquals( new boolean[] { true, true, true, false, true, true, true, true, false }, g );
	}

	@Test
	public void shrinkingDoesNotSplitAtAVoxelWhoseTwoNeighboursTouchDiagonally() {
		// in a 7x7x7 volume the centre (3,3,3) has two set neighbours, (3,4,2) and (2,3,3), which touch
		// each other; each carries a tail of two voxels, so the centre is no split point
		int mx = 7, c = 3 + 3 * mx + 3 * mx * mx;
		boolean[] msk = new boolean[mx * mx * mx];
		// The centre's two neighbours, (3,4,2) and (2,3,3), differ by one in every axis, so they
		// touch corner to corner.
		for (int[] p : new int[][] { { 3, 3, 3 }, { 3, 4, 2 }, { 3, 5, 2 }, { 3, 6, 2 }, { 2, 3, 3 }, { 1, 3, 3 }, { 0, 3, 3 } })
			msk[p[0] + p[1] * mx + p[2] * mx * mx] = true;
		double[] ds = new double[msk.length];
		java.util.Arrays.fill( ds, 1.0 );
		int[] dall = new int[1];
		boolean[] r = xSplitShrink3D.splitShrink3D( mx, mx, mx, msk, 1.0, 1, dall, ds, new int[] { c } );
		// Nothing is removed: the mask comes back unchanged and dall[0] stays 0.
		assertArrayEquals( msk, r );
		assertEquals( 0, dall[0] );
	}
}
