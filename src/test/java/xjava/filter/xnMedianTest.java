package xjava.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class xnMedianTest {

	private static float[][] median(int w, int h, int d, Object[] data, boolean[][] mask, boolean multi, boolean closest, int k) {
		// Returns element k of the result, cast to one float array per slice, so k picks which
		// input image is checked.
		return (float[][])xnMedian.calcMedian(w, h, d, data, new int[data.length], mask, 3, false, multi, closest, true, 0)[k];
	}

	// 5 x 5 x 5 volume of 50 with a 3 x 3 plate of 200 in slice 2: slice by slice the plate's centre keeps 200,
	// in the 3 x 3 x 3 cube it is outvoted by the slices above and below
	@Test
	public void cubeReachesTheNeighbouringSlices() {
		float[][] v = new float[5][25];
		for (float[] s : v) java.util.Arrays.fill(s, 50);
		// The plate covers x and y 1 to 3; index 12 is its centre (2, 2).
		for (int y = 1; y <= 3; y++) for (int x = 1; x <= 3; x++) v[2][x + 5 * y] = 200;
		// In the 3 x 3 x 3 window 9 voxels are 200 and 18 are 50, so the median is 50; the 3 x 3
		// window of slice 2 alone is all 200.
		assertEquals(50, median(5, 5, 5, new Object[]{ v }, null, false, false, 0)[2][12], 0);
		assertEquals(200, median(5, 5, 1, new Object[]{ new float[][]{ v[2] } }, null, false, false, 0)[0][12], 0);
	}

	// 5 x 5 of 100, column 2 of 0, salt 255 at (0, 2); mask: column 2 only
	@Test
	public void maskLimitsWhereAndOverWhatIsFiltered() {
		float[][] v = new float[1][25];
		boolean[][] m = new boolean[1][25];
		for (int i = 0; i < 25; i++) { v[0][i] = (i % 5 == 2) ? 0 : 100; m[0][i] = (i % 5 == 2); }
		// Index 10 is x 0, y 2, outside the mask.
		v[0][10] = 255;
		// Masked, the salt lies outside the mask and stays, and column 2 sees only its own zeros.
		assertArrayEquals(v[0], median(5, 5, 1, new Object[]{ v }, m, false, false, 0)[0], 0);
		float[] all = median(5, 5, 1, new Object[]{ v }, null, false, false, 0)[0];
		// Unmasked, the 100s outnumber the salt and the zeros: at index 12 the window holds six
		// 100s and three 0s.
		assertEquals(100, all[10], 0);
		assertEquals(100, all[12], 0);
	}

	// two 3 x 1 images, the centre's window holds the vectors (0, 0), (10, 1), (1, 10)
	@Test
	public void vectorMedianOfTwoImages() {
		// Pixel i of the first image and pixel i of the second form one vector.
		Object[] ab = { new float[][]{ { 0, 10, 1 } }, new float[][]{ { 0, 1, 10 } } };
		// one median per image: (1, 1), a vector that is not in the data
		assertEquals(1, median(3, 1, 1, ab, null, false, false, 0)[0][1], 0);
		assertEquals(1, median(3, 1, 1, ab, null, false, false, 1)[0][1], 0);
		// geometric median: the unit vectors from it to the three data vectors add up to zero
		float ga = median(3, 1, 1, ab, null, true, false, 0)[0][1], gb = median(3, 1, 1, ab, null, true, false, 1)[0][1];
		double sa = 0, sb = 0;
		for (float[] p : new float[][]{ { 0, 0 }, { 10, 1 }, { 1, 10 } }) {
			// If the result lay on a data vector, l would be 0 and the sum NaN, failing the check.
			double l = Math.hypot(p[0] - ga, p[1] - gb);
			sa += (p[0] - ga) / l;
			sb += (p[1] - gb) / l;
		}
		assertEquals(0, Math.hypot(sa, sb), 1e-4);
		// closest: the data vector (0, 0)
		assertEquals(0, median(3, 1, 1, ab, null, true, true, 0)[0][1], 0);
		// Of the data vectors, (0, 0) has the least summed distance to the others: 2 × 10.05 =
		// 20.1, against 10.05 + 12.73 = 22.8.
		assertEquals(0, median(3, 1, 1, ab, null, true, true, 1)[0][1], 0);
	}

	// 5 x 5 x 3 of 200, column 4 of 0, salt 255 at (2, 2) in each slice; a mask of one slice (columns 0 to 3) holds
	// for every slice: the salt vanishes in the last slice too, column 4 keeps its 0
	@Test
	public void oneSliceMaskHoldsForEverySlice() {
		float[][] v = new float[3][25];
		boolean[][] m = new boolean[1][25];
		float[] exp = new float[25];
		for (int i = 0; i < 25; i++) {
			for (int z = 0; z < 3; z++) v[z][i] = (i % 5 == 4) ? 0 : (i == 12) ? 255 : 200;
			m[0][i] = (i % 5 < 4);
			exp[i] = (i % 5 == 4) ? 0 : 200;
		}
		// Slice 2 is the last one, beyond the mask's single slice; both multi settings must give
		// the same slice.
		for (boolean multi : new boolean[]{ false, true })
			assertArrayEquals(exp, median(5, 5, 3, new Object[]{ v }, m, multi, false, 0)[2], 0);
	}
}
