/*
 * Runs the 3D region growers on 12x10x8 volumes built from boxes. write stores a volume as byte
 * TIFF slices in a new temporary folder, and grow runs a tool's main on it by reflection and reads
 * the mask back with every non-zero value set to 1. The tests cover one seed in one of two blocks,
 * xnn8RegGrow3D with a first seed in a region too thin for the ball, xnn3RegGrow3D on one and two
 * threads, and all ten tools given no seed. reggro3D and conreggro3D are also called directly;
 * their point lists are turned into 0/1 volumes by marks.
 */
package xjava.region;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ByteProcessor;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xjava.file.xImageVolIO;

/** The 3D region growers' main on small volume folders of blocks (mx 12, my 10, mz 8). */
public class xnnRegGrow3DTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final int MX = 12, MY = 10, MZ = 8;

	/** sets the value v in the box x0..x1, y0..y1, z0..z1 (inclusive) */
	static void box(int[][] v, int x0, int y0, int z0, int x1, int y1, int z1, int val) {
		// Voxels are stored slice by slice, with x running fastest at index x + y * MX.
		for (int z = z0; z <= z1; z++) for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++) v[z][x + y * MX] = val;
	}

	File write(int[][] v) throws Exception {
		File in = tmp.newFolder();
		for (int z = 0; z < MZ; z++) {
			ByteProcessor bp = new ByteProcessor(MX, MY);
			// Each int value is written as a byte; the volumes used here hold only 0, 50 and 200.
			for (int i = 0; i < MX * MY; i++) bp.set(i, v[z][i]);
			IJ.saveAsTiff(new ImagePlus("s", bp), new File(in, "b" + z + ".tif").getPath());
		}
		return in;
	}

	/** runs the tool's main on the volume and returns the written mask (0 / 1 per voxel) */
	int[][] grow(String tool, int[][] v, String... opts) throws Exception {
		// write runs first and adds a folder, so the count of entries in the temporary root
		// differs on every call and gives each output a new name.
		String in = write(v).getPath(), out = new File(tmp.getRoot(), "out" + tmp.getRoot().list().length).getPath();
		String[] args = new String[opts.length + 4];
		System.arraycopy(new String[] { "-i", in, "-o", out }, 0, args, 0, 4);
		System.arraycopy(opts, 0, args, 4, opts.length);
		// The (Object) cast passes args as the single String[] parameter rather than as varargs.
		Class.forName("xjava.region." + tool).getMethod("main", String[].class).invoke(null, (Object) args);
		int[][] r = (int[][]) xImageVolIO.nreadVol(out, 'i', false)[3];
		for (int[] s : r) for (int i = 0; i < s.length; i++) s[i] = s[i] > 0 ? 1 : 0;
		return r;
	}

	@Test
	public void seedInOneOfTwoBlocksGrowsExactlyThatBlock() throws Exception {
		int[][] v = new int[MZ][MX * MY], a = new int[MZ][MX * MY];
		box(v, 1, 1, 1, 4, 5, 6, 200);
		// The blocks span x 1..4 and x 7..10, so the gap at x 5..6 keeps them apart even with 26
		// neighbours; the seed (8,3,2) lies in the second block.
		box(v, 7, 2, 0, 10, 8, 5, 200);
		box(a, 7, 2, 0, 10, 8, 5, 1);
		assertArrayEquals(a, grow("xnnRegGrow3D", v, "-p", "g", "-t", "100", "255", "-s", "8", "3", "2", "-b", "26"));
	}

	@Test
	public void xnn8KeepsGrowingAfterASeedWithAnEmptyConstrainedRegion() throws Exception {
		int[][] v = new int[MZ][MX * MY];
		box(v, 1, 1, 1, 2, 2, 2, 200);   // too thin for a ball of diameter 3
		box(v, 5, 2, 1, 10, 7, 6, 200);
		// The first seed (1,1,1) is in the thin box; the result must equal a run of xnnRegGrow3D
		// with only the second seed.
		int[][] r = grow("xnn8RegGrow3D", v, "-t", "100", "255", "-s", "1", "1", "1", "7", "4", "3", "-w", "3");
		assertArrayEquals(grow("xnnRegGrow3D", v, "-t", "100", "255", "-s", "7", "4", "3", "-w", "3"), r);
		// r[1][1 + MX] is the voxel (1,1,1), the first seed, and it must stay unset.
		assertEquals(0, r[1][1 + MX]);
		assertEquals(1, r[3][7 + 4 * MX]);
	}

	@Test
	public void xnn3KeepsTheSeedAndItsBallAlsoWithTwoThreads() throws Exception {
		int[][] one = new int[MZ][MX * MY], blk = new int[MZ][MX * MY], a = new int[MZ][MX * MY];
		one[5][9 + 8 * MX] = 200;   // a region of one voxel
		box(blk, 2, 2, 2, 4, 4, 4, 200);   // 3x3x3: only the ball of diameter 3 around its centre fits
		for (int z = 1; z <= 3; z++) for (int y = 1; y <= 3; y++) for (int x = 1; x <= 3; x++)
			if (x * x + y * y + z * z - 4 * (x + y + z) + 12 <= 2) a[z + 1][x + 1 + (y + 1) * MX] = 1;
		for (String q : new String[] { "1", "2" }) {
			// A region of one voxel must still keep the seed itself set.
			assertEquals(1, grow("xnn3RegGrow3D", one, "-t", "100", "255", "-s", "9", "8", "5", "-q", q)[5][9 + 8 * MX]);
			assertArrayEquals(a, grow("xnn3RegGrow3D", blk, "-t", "100", "255", "-s", "3", "3", "3", "-w", "3", "-q", q));
		}
	}

	@Test
	public void xnnToolsWithoutSeedsWriteAnEmptyMask() throws Exception {
		int[][] v = new int[MZ][MX * MY];
		box(v, 1, 1, 1, 4, 5, 6, 200);
		for (String tool : new String[] { "xnnRegGrow3D", "xnnnRegGrow3D", "xnn1RegGrow3D", "xnn2RegGrow3D", "xnn3RegGrow3D",
				"xnn4RegGrow3D", "xnn5RegGrow3D", "xnn6RegGrow3D", "xnn7RegGrow3D", "xnn8RegGrow3D" })
			assertArrayEquals(tool, new int[MZ][MX * MY], grow(tool, v, "-t", "100", "255"));
	}

	/** marks the points {x + y*MX, z} of the blocks in a 0 / 1 volume */
	static int[][] marks(int[][]... blocks) {
		int[][] r = new int[MZ][MX * MY];
		// p[1] is the slice z and p[0] the index within that slice.
		for (int[][] b : blocks) for (int[] p : b) r[p[1]][p[0]] = 1;
		return r;
	}

	@Test
	public void xnn8GrowsWithinTheGreyRangeFromASeedOnZero() {
		int[][] v = new int[MZ][MX * MY], a = new int[MZ][MX * MY];
		box(v, 2, 2, 2, 5, 6, 5, 200);
		box(v, 6, 2, 2, 9, 6, 5, 50);
		// The seed {0,0} is voxel 0 of slice 0, value 0; the range 0..100 takes in the background
		// and the 50 block and leaves out the 200 block.
		for (int z = 0; z < MZ; z++) for (int i = 0; i < MX * MY; i++) a[z][i] = v[z][i] <= 100 ? 1 : 0;
		assertArrayEquals(a, marks(xnn8RegGrow3D.reggro3D(MX, MY, MZ, new int[][] { { 0, 0 } }, 6, 0, 100, v)));
	}

	@Test
	public void xnnEllipsoidWithAZeroDiameterKeepsToTheRange() {
		int[][] v = new int[MZ][MX * MY], a = new int[MZ][MX * MY];
		box(v, 1, 1, 1, 5, 5, 3, 200);
		// The line at x 6..10, y 3, z 2 touches the block voxel (5,3,2), yet the expected mask is
		// the block alone.
		box(v, 6, 3, 2, 10, 3, 2, 200);   // a line one voxel thin: no disc of diameter 3 fits in it
		box(a, 1, 1, 1, 5, 5, 3, 1);
		// The seed is voxel (3,3) of slice 2.
		assertArrayEquals(a, marks(xnnRegGrow3D.conreggro3D(MX, MY, MZ, new int[] { 3 + 3 * MX, 2 }, 6, 3, 3, 0, 100, 255, v)));
	}
}
