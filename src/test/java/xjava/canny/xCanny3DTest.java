package xjava.canny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.WindowManager;
import ij.io.FileSaver;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Window;
import java.awt.event.WindowListener;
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
			// Background 10 and a 220 cube of 12 x 12 x 6, so edges lie only on the cube faces.
			bp.setValue(10); bp.fill();
			if (z >= 3 && z < 9) { bp.setValue(220); bp.setRoi(6, 6, 12, 12); bp.fill(); }
			// Zero-padded names keep the slices in z order when the folder is listed by name.
			new FileSaver(new ImagePlus("s", bp)).saveAsTiff(new File(dir, String.format("s%02d.tif", z)).getPath());
		}
		xCanny3D.main(new String[] { dir.getPath() + File.separator });
		ImagePlus imp = WindowManager.getCurrentImage();
		Window win = imp.getWindow();
		// the tool exits the JVM when its window closes: drop that listener before closing here
		for (WindowListener l : win.getWindowListeners())
			if (l.getClass().getName().startsWith("xjava.display.")) win.removeWindowListener(l);
		ImageProcessor ip = imp.getProcessor();
		// The processor is taken before closing so the assertions can still read its pixels.
		imp.close();
		// The display is 1024 x 1024 whatever the 24 x 24 input size.
		assertEquals(1024, ip.getWidth());
		assertEquals(1024, ip.getHeight());
		// normalised to 0..255; thin edges: few bright pixels
		int bright = 0;
		for (int i = 0; i < 1024 * 1024; i++) if (ip.getf(i) > 127) bright++;
		assertEquals(255, ip.getStatistics().max, 0.5);
		assertTrue("bright " + bright, bright > 0 && bright < 1024 * 1024 / 10);
	}
}
