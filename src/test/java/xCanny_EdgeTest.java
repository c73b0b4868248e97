import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;

import org.junit.After;
import org.junit.Test;

/** xCanny Edge through ImageJ with macro options, on a bright square. */
public class xCanny_EdgeTest {

	@After
	public void closeAll() {
		xRunPlugin.closeAll();
	}

	@Test
	public void squareGivesClosedOutlineOnItsBorder() {
		int n = 40;
		ByteProcessor bp = new ByteProcessor(n, n);
		bp.setValue(20); bp.fill();
		bp.setValue(200); bp.setRoi(12, 12, 16, 16); bp.fill(); bp.resetRoi();
		ImagePlus imp = new ImagePlus("square", bp);
		imp.show();
		xRunPlugin.run(imp, "xCanny_Edge", "xsize=1 ysize=1 zsize=1 x-sigma,=1 y-sigma,=1 z-sigma,=1 "
				+ "non-maxima connect low=0.2 high=0.6 magnitude connlow scaling=-1");
		ImageProcessor m = WindowManager.getImage("canny magnitudes").getProcessor();
		assertTrue(WindowManager.getImage("canny low threshold") != null);
		// the magnitude (after hysteresis) is non-zero only on the square's border, and peaks at 255 there
		int on = 0;
		for (int y = 0; y < n; y++)
			for (int x = 0; x < n; x++) {
				int d = Math.min(Math.min(Math.abs(x - 12), Math.abs(x - 27)), Math.min(Math.abs(y - 12), Math.abs(y - 27)));
				boolean inBand = x >= 10 && x <= 29 && y >= 10 && y <= 29 && d <= 1;
				if (m.get(x, y) > 0) { on++; assertTrue("edge off the border at " + x + "," + y, inBand); }
			}
		assertEquals(255, (int) m.getStatistics().max);
		assertTrue(on >= 4 * 14);
		// closed outline: the centre cannot reach the image border through zero pixels (4-connected)
		boolean[] seen = new boolean[n * n];
		java.util.ArrayDeque<Integer> q = new java.util.ArrayDeque<>();
		q.add(20 + 20 * n); seen[20 + 20 * n] = true;
		while (!q.isEmpty()) {
			int p = q.poll(), x = p % n, y = p / n;
			assertTrue("outline open", x > 0 && y > 0 && x < n - 1 && y < n - 1);
			for (int k : new int[] { p - 1, p + 1, p - n, p + n })
				if (!seen[k] && m.get(k % n, k / n) == 0) { seen[k] = true; q.add(k); }
		}
		// volumetric: the square as a box in slices 3..6 of 8; non-maxima suppression leaves slice 1 without edges
		xRunPlugin.closeAll();
		ImageStack st = new ImageStack(n, n);
		for (int z = 0; z < 8; z++) {
			ByteProcessor s = new ByteProcessor(n, n);
			s.setValue(20); s.fill();
			st.addSlice(z >= 2 && z <= 5 ? bp : s);
		}
		ImagePlus box = new ImagePlus("box", st);
		box.show();
		xRunPlugin.run(box, "xCanny_Edge", "non-maxima magnitude entire canny=Volumetric");
		assertEquals(0, (int) WindowManager.getImage("canny magnitudes").getStack().getProcessor(1).getStatistics().max);
	}

	@Test
	public void gaussOnlyWithAngleShowsTheSmoothedImage() {
		// grey and RGB (the square in red): the magnitude window holds the Gauss-smoothed square, no angle window opens
		for (boolean rgb : new boolean[] { false, true }) {
			xRunPlugin.closeAll();
			ImageProcessor ip = rgb ? new ColorProcessor(40, 40) : new ByteProcessor(40, 40);
			ip.setColor(rgb ? new Color(20, 0, 0) : new Color(20, 20, 20)); ip.fill();
			ip.setColor(rgb ? new Color(200, 0, 0) : new Color(200, 200, 200)); ip.setRoi(12, 12, 16, 16); ip.fill(); ip.resetRoi();
			ImagePlus imp = new ImagePlus("square", ip);
			imp.show();
			xRunPlugin.run(imp, "xCanny_Edge", "xsize=1 ysize=1 zsize=1 gauss x-sigma,=1 y-sigma,=1 z-sigma,=1 "
					+ "low=0.2 high=0.6 magnitude angle scaling=1");
			ImagePlus m = WindowManager.getImage("canny magnitudes");
			assertTrue("no output, rgb " + rgb, m != null);
			assertEquals(null, WindowManager.getImage("canny phi"));
			ImageProcessor r = rgb ? ((ColorProcessor) m.getProcessor()).getChannel(1, null) : m.getProcessor();
			assertEquals(20, r.get(2, 2));
			assertEquals(200, r.get(20, 20));
			int e = r.get(12, 20);
			assertTrue("edge " + e, e > 60 && e < 160);
		}
	}
	// the square in a two-slice stack, its current slice with a selection: the output covers the selection; a hyperstack (2 channels x 2 slices):
	// every plane is processed, in the source's layout
	@Test
	public void selectionAndHyperstackGiveWholeOutput() {
		ByteProcessor bp = new ByteProcessor(40, 40);
		bp.setValue(200); bp.setRoi(12, 12, 16, 16); bp.fill(); bp.resetRoi();
		ImageStack two = new ImageStack(40, 40);
		two.addSlice(bp); two.addSlice(bp);
		ImagePlus imp = new ImagePlus("square", two);
		imp.setRoi(6, 8, 30, 24);
		imp.show();
		xRunPlugin.run(imp, "xCanny_Edge", "magnitude scaling=-1");
		ImagePlus m = WindowManager.getImage("canny magnitudes");
		assertEquals(30, m.getWidth());
		assertEquals(24, m.getHeight());
		for (String mode : new String[] { "Slice-wise", "Volumetric" }) {
			xRunPlugin.closeAll();
			ImageStack st = new ImageStack(40, 40);
			for (int k = 0; k < 4; k++) st.addSlice(bp.duplicate());
			ImagePlus hs = new ImagePlus("h", st);
			hs.setDimensions(2, 2, 1);
			hs.show();
			xRunPlugin.run(hs, "xCanny_Edge", "magnitude scaling=-1 entire canny=" + mode);
			m = WindowManager.getImage("canny magnitudes");
			assertEquals(mode, 4, m.getStackSize());
			assertEquals(mode, 2, m.getNChannels());
		}
	}

	// Angle together with ColorAngle (possible in a macro) gives the grey angle image, as Angle takes
	// precedence in the detection; an 8-bit indexed colour image gives an output
	@Test
	public void angleWithColorAngleAndIndexedColorGiveOutput() {
		ByteProcessor bp = new ByteProcessor(40, 40);
		bp.setValue(200); bp.setRoi(12, 12, 16, 16); bp.fill(); bp.resetRoi();
		ImagePlus imp = new ImagePlus("square", bp.duplicate());
		imp.show();
		xRunPlugin.run(imp, "xCanny_Edge", "magnitude angle colorangle scaling=-1");
		assertEquals(ImagePlus.GRAY8, WindowManager.getImage("canny phi").getType());
		ColorProcessor cp = new ColorProcessor(40, 40);
		cp.setColor(Color.blue); cp.fill();
		cp.setColor(Color.red); cp.setRoi(12, 12, 16, 16); cp.fill(); cp.resetRoi();
		ImagePlus lut = new ImagePlus("lut", cp);
		new ij.process.ImageConverter(lut).convertRGBtoIndexedColor(256);
		assertEquals(ImagePlus.COLOR_256, lut.getType());
		lut.show();
		xRunPlugin.run(lut, "xCanny_Edge", "magnitude scaling=-1");
		assertTrue(WindowManager.getImage("canny magnitudes 1") != null);
	}

	// the user activates another image while the dialog is open: the image the plugin was started on is processed
	@Test
	public void processesTheImageItWasStartedOn() {
		ByteProcessor bp = new ByteProcessor(40, 40);
		bp.setValue(200); bp.setRoi(12, 12, 16, 16); bp.fill(); bp.resetRoi();
		ImagePlus imp = new ImagePlus("square", bp), other = new ImagePlus("other", new ByteProcessor(20, 20));
		imp.show();
		other.show();
		xRunPlugin.runAfterSwitch(new xCanny_Edge(), imp, "magnitude scaling=-1", other);
		ImagePlus m = WindowManager.getImage("canny magnitudes");
		assertEquals(40, m.getWidth());
		assertEquals(255, (int) m.getProcessor().getStatistics().max);
	}
}
