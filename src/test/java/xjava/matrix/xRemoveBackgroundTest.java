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
		assertTrue(new File(out, "xBgImage.tif").exists());
		for (int k = 0; k < 2; k++) {
			ImagePlus r = IJ.openImage(new File(out, "xs" + k + ".tif").getPath());
			assertEquals(40, r.getWidth());
			ij.process.ImageStatistics st = r.getStatistics();
			assertTrue("slice " + k + " " + st.min + ".." + st.max, st.max - st.min <= 1);
		}
	}
}
