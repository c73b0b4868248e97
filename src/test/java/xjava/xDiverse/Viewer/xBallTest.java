/*
 * Runs xBall main for a 20x18x12 volume with radius 4.5 about (9,8,6). It reads back Ball000 to
 * Ball011, checks each slice's size, and compares the number of 255 pixels with a count of the
 * voxels whose squared distance is at most 20.25.
 */
package xjava.xDiverse.Viewer;

import static org.junit.Assert.assertEquals;

import ij.IJ;
import ij.process.ImageProcessor;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** xBall's main writes one slice per z holding the ball's voxels. */
public class xBallTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesAVolumeWithTheSpheresVoxelCount() throws Exception {
		File out = tmp.newFolder("ball");
		xBall.main(new String[] { "-o", out.getPath(), "-m", "20", "18", "12", "-r", "4.5", "-z", "9", "8", "6" });
		int n = 0, expected = 0;
		for (int z = 0; z < 12; z++) {
			ImageProcessor ip = IJ.openImage(new File(out, String.format("Ball%03d.tif", z)).getPath()).getProcessor();
			assertEquals(20 * 18, ip.getPixelCount());
			// Only pixels of exactly 255 are counted.
			for (int i = 0; i < ip.getPixelCount(); i++) if (ip.get(i) == 255) n++;
			for (int y = 0; y < 18; y++) for (int x = 0; x < 20; x++)
				if ((x - 9) * (x - 9) + (y - 8) * (y - 8) + (z - 6) * (z - 6) <= 4.5 * 4.5) expected++;
		}
		assertEquals(expected, n);
	}
}
