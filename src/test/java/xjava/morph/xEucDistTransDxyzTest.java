package xjava.morph;

import static org.junit.Assert.assertArrayEquals;

import ij.ImagePlus;
import ij.io.FileSaver;
import ij.io.Opener;
import ij.process.ByteProcessor;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class xEucDistTransDxyzTest {

	// mask folder of three 4 x 3 slices, matter 255 everywhere but voxel (0, 1, 1); voxel sizes 1, 1, 2
	@Test
	public void toolWritesTheDistanceVolume() throws Exception {
		File in = Files.createTempDirectory("msk").toFile(), out = new File(in, "out");
		for (int z = 0; z < 3; z++) {
			ByteProcessor bp = new ByteProcessor(4, 3);
			bp.setValue(255);
			bp.fill();
			if (z == 1) bp.set(0, 1, 0);
			new FileSaver(new ImagePlus("s", bp)).saveAsTiff(new File(in, "m" + z + ".tif").getPath());
		}
		xEucDistTransDxyz.main(new String[]{ "-f", in.getPath(), "-o", out.getPath(), "-t", "1", "255", "-w", "1", "1", "2", "-p", "2" });
		float[] z2 = (float[])new Opener().openImage(new File(out, "xDst2.tif").getPath()).getProcessor().getPixels();
		float[] exp = new float[12];
		for (int k = 0; k < 12; k++) exp[k] = (float)Math.sqrt((k % 4) * (k % 4) + (k / 4 - 1) * (k / 4 - 1) + 4);
		assertArrayEquals(exp, z2, 1e-5f);
	}
}
