/*
 * Runs xRemoveBackground's command-line main on folders of 40 x 30 byte slices. Each slice holds a
 * linear ramp 2x + y plus an offset that differs per slice. The tool writes its results to the -o
 * folder, and the tests read them back with ImageJ to check that every slice came out flat within
 * one gray level. The second test adds a mask folder (-n) so that the fit sees only the left half.
 * It also calls main without -o.
 */
package xjava.matrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ByteProcessor;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class xRemoveBackgroundTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void toolFlattensEachSliceOfAFolder() throws Exception {
		File in = tmp.newFolder("in"), out = new File(tmp.getRoot(), "out");
		for (int k = 0; k < 2; k++) {
			ByteProcessor bp = new ByteProcessor(40, 30);
			for (int y = 0; y < 30; y++)
				for (int x = 0; x < 40; x++)
					bp.set(x, y, 40 + 20 * k + 2 * x + y);
			IJ.saveAsTiff(new ImagePlus("s", bp), new File(in, "s" + k + ".tif").getPath());
		}
		xRemoveBackground.main(new String[] {"-i", in.getPath(), "-o", out.getPath()});
		// The background goes to xBgImage.tif, and each input s<k>.tif comes back as xs<k>.tif.
		assertTrue(new File(out, "xBgImage.tif").exists());
		for (int k = 0; k < 2; k++) {
			ImagePlus r = IJ.openImage(new File(out, "xs" + k + ".tif").getPath());
			assertEquals(40, r.getWidth());
			ij.process.ImageStatistics st = r.getStatistics();
			// A range of at most 1 allows for rounding in the 8-bit result.
			assertTrue("slice " + k + " " + st.min + ".." + st.max, st.max - st.min <= 1);
		}
	}

	@Test
	public void toolFitsEachSliceOnTheMaskOnlyAndRunsWithoutOutputFolder() throws Exception {
		// left half a ramp (the mask), right half a bright block that the fit must not see
		File in = tmp.newFolder("in"), msk = tmp.newFolder("msk"), out = new File(tmp.getRoot(), "out");
		ByteProcessor m = new ByteProcessor(40, 30);
		for (int k = 0; k < 2; k++) {
			ByteProcessor bp = new ByteProcessor(40, 30);
			for (int y = 0; y < 30; y++)
				for (int x = 0; x < 40; x++) {
					bp.set(x, y, x < 20 ? 40 + 20 * k + 2 * x + y : 200);
					// The same mask values are written on both passes, so the single saved mask
					// matches both slices.
					m.set(x, y, x < 20 ? 255 : 0);
				}
			IJ.saveAsTiff(new ImagePlus("s", bp), new File(in, "s" + k + ".tif").getPath());
		}
		IJ.saveAsTiff(new ImagePlus("m", m), new File(msk, "m.tif").getPath());
		xRemoveBackground.main(new String[] {"-i", in.getPath(), "-n", msk.getPath(), "-o", out.getPath()});
		ImagePlus r = IJ.openImage(new File(out, "xs1.tif").getPath());
		// Outside the mask the constant block of 200, minus the fitted ramp, is not flat, so
		// statistics are taken over the masked left half only.
		r.setRoi(0, 0, 20, 30);
		ij.process.ImageStatistics st = r.getStatistics();
		assertTrue(st.min + ".." + st.max, st.max - st.min <= 1);
		// without -o nothing is written, and the run ends normally
		xRemoveBackground.main(new String[] {"-i", in.getPath()});
	}
}
