/*
 * Writes byte volumes as TIFF slices and runs xConstrRegGrow3D main with the range -t 100 255,
 * seeds -s, diameter -w and the -z option, then reads back the mask with nreadVol. The first test
 * uses two cubes joined by a one-voxel bridge and runs in both the -v and -m modes. The second
 * captures standard output and checks the count printed for a one-slice disc. The last two build a
 * block and a thin line through grow; an extra seed on the line, or a seed on the block's far edge
 * with -r 2, must give the same mask as one seed inside the block.
 */
package xjava.region;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ByteProcessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xjava.file.xImageVolIO;

/** xConstrRegGrow3D's main: constrained growing stops at a bridge too thin for the ball. */
public class xConstrRegGrow3DTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void ballOfDiameter3GrowsOneCubeWithoutItsCornersNotTheBridgeNorTheOtherCube() throws Exception {
		int mx = 24, my = 12, mz = 10;
		File in = tmp.newFolder("in");
		int[][] a = new int[mz][mx * my];
		for (int z = 0; z < mz; z++) {
			ByteProcessor bp = new ByteProcessor(mx, my);
			for (int y = 1; y <= 8; y++) for (int x = 1; x <= 21; x++) {
				// The cubes span x 1..8 and 14..21, y 1..8, z 1..8; the bridge is the row y 4, z 4
				// across x 1..21, so it crosses the gap x 9..13.
				boolean cube = z >= 1 && z <= 8 && (x <= 8 || x >= 14), bridge = y == 4 && z == 4;
				if (cube || bridge) bp.set(x, y, 200);
				boolean corner = (x == 1 || x == 8) && (y == 1 || y == 8) && (z == 1 || z == 8);
				// The expected mask is only the first cube, which holds the seed (4,4,4), with its
				// eight corner voxels left out.
				if (cube && x <= 8 && !corner) a[z][x + y * mx] = 255;
			}
			IJ.saveAsTiff(new ImagePlus("s", bp), new File(in, "c" + z + ".tif").getPath());
		}
		// Both modes must give the same mask a.
		for (String mode : new String[] { "-v", "-m" }) {
			String out = new File(tmp.getRoot(), "out" + mode).getPath();
			xConstrRegGrow3D.main(new String[] { "-i", in.getPath(), "-o", out, "-t", "100", "255", "-s", "4", "4", "4",
					"-w", "3", "-z", "2", mode });
			assertArrayEquals(mode, a, (int[][]) xImageVolIO.nreadVol(out, 'i', false)[3]);
		}
	}

	@Test
	public void oneSliceInTheDefaultModeReportsTheGrownVoxelCount() throws Exception {
		// a disc of radius 6 (113 pixels) as a one-slice volume
		File in = tmp.newFolder("disc");
		ByteProcessor bp = new ByteProcessor(20, 20);
		for (int y = 0; y < 20; y++) for (int x = 0; x < 20; x++) if ((x - 10) * (x - 10) + (y - 10) * (y - 10) <= 36) bp.set(x, y, 200);
		IJ.saveAsTiff(new ImagePlus("s", bp), new File(in, "d0.tif").getPath());
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// With autoflush on, each println reaches buf as it is written.
		System.setOut(new PrintStream(buf, true));
		try {
			xConstrRegGrow3D.main(new String[] { "-i", in.getPath(), "-t", "100", "255", "-s", "10", "10", "0", "-z", "2" });
		} finally {
			// The finally block restores the real stream even if main throws, so later output is
			// not captured.
			System.setOut(out);
		}
		// Matching the line separator keeps a larger count such as 1130 from passing.
		assertTrue(buf.toString(), buf.toString().contains("Buffer size: 113" + System.lineSeparator()));
	}

	/** Writes nz slices, with a block touching the far x edge and a thin line beside it on slices 1 to
	 *  nz-2 (or on the only slice), runs main on them and returns the written mask. */
	private int[][] grow(int nz, String mode, String... args) throws Exception {
		File in = new File(tmp.getRoot(), "blockAndLine" + nz);
		// mkdir returns false when the folder already exists, so a second call with the same nz
		// reuses the slices already written.
		if (in.mkdir()) for (int z = 0; z < nz; z++) {
			ByteProcessor bp = new ByteProcessor(24, 20);
			// With 10 slices, slices 0 and 9 stay empty.
			if (nz == 1 || (z >= 1 && z <= nz - 2)) {
				// The block covers x 10..23 and y 2..15, touching the last column; the line at y
				// 18, x 0..8 is one pixel thick and kept apart from the block by x 9.
				for (int y = 2; y <= 15; y++) for (int x = 10; x <= 23; x++) bp.set(x, y, 200);
				for (int x = 0; x <= 8; x++) bp.set(x, 18, 200);
			}
			IJ.saveAsTiff(new ImagePlus("s", bp), new File(in, "b" + z + ".tif").getPath());
		}
		// Each call writes to a fresh folder, so the two runs being compared never share output.
		String out = tmp.newFolder().getPath();
		String[] common = { "-i", in.getPath(), "-o", out, "-t", "100", "255", "-w", "3", "-z", "2", mode };
		String[] all = new String[common.length + args.length];
		System.arraycopy(common, 0, all, 0, common.length);
		System.arraycopy(args, 0, all, common.length, args.length);
		xConstrRegGrow3D.main(all);
		return (int[][]) xImageVolIO.nreadVol(out, 'i', false)[3];
	}

	@Test
	public void aStartOnTheThinLineAddsNothingToTheBlockOfTheOtherStart() throws Exception {
		for (int nz : new int[] { 1, 10 }) for (String mode : new String[] { "-v", "-m" }) {
			// nz / 2 is 0 for one slice and 5 for ten slices.
			String z = "" + nz / 2;
			int[][] block = grow(nz, mode, "-s", "16", "8", z);
			// The seed's own voxel must be set, so the comparison below is not between two empty
			// masks.
			assertTrue(block[nz / 2][16 + 8 * 24] != 0);
			// Adding a second seed on the line, at (4,18), must leave the mask unchanged.
			assertArrayEquals(nz + mode, block, grow(nz, mode, "-s", "16", "8", z, "4", "18", z));
		}
	}

	@Test
	public void aStartAtTheFarPaddedEdgeClimbsIntoTheBlock() throws Exception {
		for (int nz : new int[] { 1, 10 }) for (String mode : new String[] { "-v", "-m" }) {
			String z = "" + nz / 2;
			// -r 2 is passed in both runs, so the only difference between them is the seed.
			int[][] block = grow(nz, mode, "-s", "16", "8", z, "-r", "2");
			assertTrue(block[nz / 2][16 + 8 * 24] != 0);
			// The seed (23,3) lies on the block's last column, at the edge of the volume.
			assertArrayEquals(nz + mode, block, grow(nz, mode, "-s", "23", "3", z, "-r", "2"));
		}
	}
}
