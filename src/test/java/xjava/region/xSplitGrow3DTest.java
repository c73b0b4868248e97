package xjava.region;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** Regrowing cores: only voxels of the order that touch exactly one core. */
public class xSplitGrow3DTest {

	@Test
	public void coresStayApartAndOnlyOrderedVoxelsAreSet() {
		// a row of 9 voxels with cores at 1 and 6; 8 is not in the order
		boolean[] cores = new boolean[9];
		cores[1] = cores[6] = true;
		int[] order = { 4, 3, 2, 0, 5, 7 };
		boolean[] g = xSplitGrow3D.splitGrow3D( 9, 1, 1, cores, order );
		// first pass: 4 and 3 touch no core yet, 2 and 0 join core 1, 5 and 7 join core 6;
		// second pass: 4 joins core 6, and 3 then touches both and stays a gap
		assertArrayEquals( new boolean[] { true, true, true, false, true, true, true, true, false }, g );
	}
}
