package xjava.canny;

import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.io.FileSaver;
import ij.process.ByteProcessor;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** xCanny3D's command-line tool on a small generated volume folder (a bright cube in 8-bit slices). */
public class xCanny3DTest {

	@Test
	public void mainShowsEdgesOfVolumeFolder() throws Exception {
		File dir = Files.createTempDirectory("canny3d").toFile();
		for (int z = 0; z < 12; z++) {
			ByteProcessor bp = new ByteProcessor(24, 24);
			bp.setValue(10); bp.fill();
			if (z >= 3 && z < 9) { bp.setValue(220); bp.setRoi(6, 6, 12, 12); bp.fill(); }
			new FileSaver(new ImagePlus("s", bp)).saveAsTiff(new File(dir, String.format("s%02d.tif", z)).getPath());
		}
		int before = Frame.getFrames().length;
		xCanny3D.main(new String[] { dir.getPath() + File.separator });
		boolean shown = false;
		for (Frame f : Frame.getFrames())
			if (f.isShowing()) { shown = true; f.dispose(); }
		assertTrue("no display window", shown && Frame.getFrames().length > before);
	}
}
