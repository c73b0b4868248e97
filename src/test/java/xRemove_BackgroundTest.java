/*
 * Each test builds a float ramp (or an RGB ramp), runs xRemove_Background with options as a
 * recorded macro would, and checks the output titled "background removed" or the printed report.
 * rampWithDiscs fills a caller-supplied disc mask alongside the pixels, so tests know which pixels
 * carry the +100. runAndClose copies the output pixels and closes that window. No @After is
 * declared, so every test closes its own images.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.text.TextWindow;

import java.awt.Frame;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** xRemove Background run as a recorded macro runs it. */
public class xRemove_BackgroundTest {

	/** 64 x 48: ramp 10 + x + 0.5*y plus two discs of +100, point-symmetric about the image centre. */
	private static ImagePlus rampWithDiscs(boolean[] disc) {
		float[] px = new float[64 * 48];
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 64; x++) {
				// Row-major index: pixel (x, y) sits at x + 64·y.
				int i = x + y * 64;
				// The centres (16, 16) and (47, 31) mirror each other about (31.5, 23.5), since 47
				// = 63 − 16 and 31 = 47 − 16.
				disc[i] = Math.hypot(x - 16, y - 16) < 6 || Math.hypot(x - 47, y - 31) < 6;
				// For example, pixel (16, 16) gets 10 + 16 + 8 + 100 = 134.
				px[i] = 10 + x + 0.5f * y + (disc[i] ? 100 : 0);
			}
		ImagePlus imp = new ImagePlus("ramp", new FloatProcessor(64, 48, px));
		imp.show();
		return imp;
	}

	private static float[] runAndClose(ImagePlus imp, String options) {
		xRunPlugin.run(imp, "xRemove_Background", options);
		int[] ids = WindowManager.getIDList();
		// The newest image is taken as the one last in the ID list.
		ImagePlus out = WindowManager.getImage(ids[ids.length - 1]);
		assertTrue(out.getTitle().startsWith("background removed"));
		// The pixels are cloned before the window closes, so the array the test checks does not
		// depend on the closed image.
		float[] px = ((float[]) out.getProcessor().getPixels()).clone();
		// Clearing changes lets close proceed without a save prompt.
		out.changes = false;
		out.close();
		return px;
	}

	@Test
	public void degreeOneLeavesTheDiscsOnAFlatBackground() {
		boolean[] disc = new boolean[64 * 48];
		ImagePlus imp = rampWithDiscs(disc);
		// After a degree-1 fit, every background pixel should equal px[0]; pixel (0, 0) is off
		// both discs because its distance to (16, 16) is about 22.6. Disc pixels should stay 100
		// above that level.
		float[] px = runAndClose(imp, "polynomial=1 constrain expected=2 random=0 number=1 presegmented=[] thresholds=[] mask=[]");
		imp.changes = false;
		imp.close();
		for (int i = 0; i < px.length; i++)
			assertEquals("pixel " + i, px[0] + (disc[i] ? 100 : 0), px[i], 1e-3);
	}

	@Test
	public void singularFitLeavesTheDataUnchanged() {
		boolean[] disc = new boolean[64 * 48];
		ImagePlus imp = rampWithDiscs(disc);
		float[] in = ((float[]) imp.getProcessor().getPixels()).clone();
		// a mask of one pixel cannot carry a plane fit
		ByteProcessor bp = new ByteProcessor(64, 48);
		bp.set(5, 5, 255);
		ImagePlus mask = new ImagePlus("onepixel", bp);
		mask.show();
		// k ends as the mask's position in the ID list, which the mask option names together with
		// the title.
		int k = 0;
		while (WindowManager.getImage(WindowManager.getIDList()[k]) != mask) k++;
		// The mask was shown last, so the ramp is made current again for the plugin to work on it.
		WindowManager.setTempCurrentImage(imp);
		float[] px = runAndClose(imp, "polynomial=1 constrain expected=2 random=0 number=1 presegmented=[] thresholds=[] mask=[" + k + " onepixel]");
		mask.changes = false;
		mask.close();
		imp.changes = false;
		imp.close();
		// When the fit is singular, the output must match the input exactly.
		assertArrayEquals(in, px, 0f);
	}
	/** The ramp with a selection gives a selection-sized output; a hyperstack (2 channels x 2 slices) gives every
	 * plane, in its layout. */
	@Test
	public void selectionAndHyperstackGiveWholeOutput() {
		String opt = "polynomial=1 constrain expected=2 random=0 number=1 presegmented=[] thresholds=[] mask=[]";
		ImagePlus ramp = rampWithDiscs(new boolean[64 * 48]);
		ImageStack st = new ImageStack(64, 48);
		for (int k = 0; k < 4; k++) st.addSlice(ramp.getProcessor().duplicate());
		ramp.close();
		// Keeps the first 2 of the 4 ramp copies as a 64 x 48 x 2 stack.
		ImagePlus imp = new ImagePlus("two", st.crop(0, 0, 0, 64, 48, 2));
		// A 40 x 30 selection must give an output of 1200 pixels.
		imp.setRoi(10, 6, 40, 30);
		imp.show();
		assertEquals(40 * 30, runAndClose(imp, opt).length);
		imp.close();
		for (String mode : new String[] {"Slice-wise", "Volumetric"}) {
			ImagePlus hs = new ImagePlus("h", st.duplicate());
			// The 4 planes become 2 channels x 2 slices; both modes must keep all 4 planes and the
			// 2 channels.
			hs.setDimensions(2, 2, 1);
			hs.show();
			xRunPlugin.run(hs, "xRemove_Background", opt + " entire background=" + mode);
			ImagePlus out = WindowManager.getImage("background removed");
			assertEquals(mode, 4, out.getStackSize());
			assertEquals(mode, 2, out.getNChannels());
			xRunPlugin.closeAll();
		}
	}

	/** An RGB image with the polynomial printed: the report gives each channel's fit (red is 10 + x + y) and the
	 * sum of their square errors (green is no plane). */
	@Test
	public void rgbReportGivesTheChannelFits() {
		ColorProcessor cp = new ColorProcessor(64, 48);
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 64; x++) cp.set(x, y, (10 + x + y) << 16 | (x * y % 7) << 8);
		ImagePlus imp = new ImagePlus("rgbRamp", cp);
		imp.show();
		xRunPlugin.run(imp, "xRemove_Background", "polynomial=1 constrain expected=2 random=0 number=1 presegmented=[] thresholds=[] mask=[] print");
		String txt = null;
		// The report is read from the non-image window titled after the image, and that window is
		// closed without saving.
		for (Frame f : WindowManager.getNonImageWindows())
			if (f.getTitle().equals("rgbRamp")) {
				txt = ((TextWindow) f).getTextPanel().getText();
				((TextWindow) f).close(false);
			}
		xRunPlugin.closeAll();
		// Captures the first "square error" value, then the a0, a1 and a2 that follow "Red
		// channel:".
		Matcher m = Pattern.compile("square error: (\\S+)[\\s\\S]*?Red channel:[\\s\\S]*?a0 = (\\S+)\\s+a1 = (\\S+)\\s+a2 = (\\S+)").matcher(txt);
		assertTrue(txt, m.find());
		// The summed error must be positive because the green channel cannot be fitted by a plane.
		assertTrue(txt, Double.parseDouble(m.group(1)) > 0);
		assertEquals(10, Double.parseDouble(m.group(2)), 1e-3);
		assertEquals(1, Double.parseDouble(m.group(3)), 1e-4);
		assertEquals(1, Double.parseDouble(m.group(4)), 1e-4);
	}

	/** The user activates another image while the dialog is open: the image the plugin was started on is used. */
	@Test
	public void removesTheBackgroundOfTheImageItWasStartedOn() {
		ImagePlus imp = rampWithDiscs(new boolean[64 * 48]), other = new ImagePlus("other", new FloatProcessor(20, 10));
		other.show();
		xRunPlugin.runAfterSwitch(new xRemove_Background(), imp, "polynomial=1 constrain expected=2 random=0 number=1 presegmented=[] thresholds=[] mask=[]", other);
		// A width of 64 rather than 20 shows that the ramp, not other, was processed.
		assertEquals(64, WindowManager.getImage("background removed").getWidth());
		xRunPlugin.closeAll();
	}
}
