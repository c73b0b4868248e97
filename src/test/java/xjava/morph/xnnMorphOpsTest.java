/*
 * Writes a 12x10x8 byte volume holding one block, runs xnnMorphOps main to erode it into one
 * folder, then dilates that folder into another. Each result is read with nreadVol, whose element
 * 3 holds the slices as int arrays. The expected masks come from the city-block distance to the
 * eroded box.
 */
package xjava.morph;

import static org.junit.Assert.assertArrayEquals;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ByteProcessor;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xjava.file.xImageVolIO;

/** xnnMorphOps' main on a volume folder: erosion, then dilation, of a block (ball of radius 1 = 6-neighbour cross). */
public class xnnMorphOpsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void erosionThenDilationOfABlock() throws Exception {
		int mx = 12, my = 10, mz = 8;
		File in = tmp.newFolder("in");
		int[][] ero = new int[mz][mx * my], dil = new int[mz][mx * my];
		for (int z = 0; z < mz; z++) {
			ByteProcessor bp = new ByteProcessor(mx, my);
			for (int y = 0; y < my; y++) for (int x = 0; x < mx; x++) {
				// block 2..7 x 2..7 x 2..5; eroded: 3..6 x 3..6 x 3..4; dilated again: within city-block distance 1 of that
				if (x >= 2 && x <= 7 && y >= 2 && y <= 7 && z >= 2 && z <= 5) bp.set(x, y, 255);
				// For example, x 8, y 4, z 3 gives 2 + 0 + 0 = 2, which lies outside both the
				// eroded and the dilated mask.
				int d = Math.max(0, Math.max(3 - x, x - 6)) + Math.max(0, Math.max(3 - y, y - 6)) + Math.max(0, Math.max(3 - z, z - 4));
				if (d == 0) ero[z][x + y * mx] = 255;
				if (d <= 1) dil[z][x + y * mx] = 255;
			}
			IJ.saveAsTiff(new ImagePlus("s", bp), new File(in, "b" + z + ".tif").getPath());
		}
		String e = new File(tmp.getRoot(), "ero").getPath(), d = new File(tmp.getRoot(), "dil").getPath();
		xnnMorphOps.main(new String[] { "-i", in.getPath(), "-o", e, "-p", "e", "-z", "-w", "e", "-r", "1" });
		assertArrayEquals(ero, (int[][]) xImageVolIO.nreadVol(e, 'i', false)[3]);
		// The dilation reads the erosion's output folder, so this check holds only if the erosion
		// step wrote the right mask.
		xnnMorphOps.main(new String[] { "-i", e, "-o", d, "-p", "d", "-z", "-w", "d", "-r", "1" });
		assertArrayEquals(dil, (int[][]) xImageVolIO.nreadVol(d, 'i', false)[3]);
	}
}
