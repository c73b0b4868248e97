/*
 * Runs the anisotropic diffusion plugin through ImageJ with macro option strings on a 32 x 32 step
 * edge (60 left of column 16, 180 from it on) plus Gaussian noise of sigma 10. Each test builds
 * its input with step, measures it, runs the plugin, and compares the noise and edge contrast of
 * the output with those of the input. Outputs are found as the current image or by window title,
 * so the @After hook closes every window between tests. Fixed random seeds make every input
 * reproducible.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.util.Random;

import org.junit.After;
import org.junit.Test;

/** xAnisotropic Diffusion through ImageJ with macro options, on a step edge (60 | 180) plus noise. */
public class xAnisotropic_DiffusionTest {
	private static final int N = 32;
	private static final String TD = "anisotropic=[Tschumperle - Deriche] xsize=1 ysize=1 zsize=1 max.=6 time=20 "
			+ "smoothing=1 a1=0.5 a2=0.7 a3=0.9 edge=5 constrain";
	private static final String PM = "anisotropic=[Perona - Malik] xsize=1 ysize=1 zsize=1 max.=6 time=8 "
			+ "scaling=10 nordstrom=0 pixel=8 constrain";

	@After
	public void closeAll() {
		xRunPlugin.closeAll();
	}

	private static ByteProcessor step(Random r) {
		ByteProcessor bp = new ByteProcessor(N, N);
		for (int y = 0; y < N; y++)
			for (int x = 0; x < N; x++) bp.set(x, y, (int) Math.round((x < N / 2 ? 60 : 180) + 10 * r.nextGaussian()));
		return bp;
	}

	// {noise std left, noise std right, contrast of the columns 3 px beside the edge}
	private static double[] measure(ImageProcessor ip) {
		double[] s = new double[4], s2 = new double[4];
		for (int y = 0; y < N; y++)
			for (int x = 0; x < N; x++) {
				double v = ip.getf(x, y);
				// With N = 32, columns 0..11 go to the left noise sum, columns 20..31 to the right
				// one, column 13 and column 18 to the two edge sums, and columns 12 and 14..17 are
				// skipped.
				int k = x < N / 2 - 4 ? 0 : x >= N / 2 + 4 ? 1 : x == N / 2 - 3 ? 2 : x == N / 2 + 2 ? 3 : -1;
				if (k >= 0) { s[k] += v; s2[k] += v * v; }
			}
		// Both noise regions are 12 columns by 32 rows, so n = 384 serves for each.
		int n = (N / 2 - 4) * N;
		// The standard deviation comes from sqrt(mean of v squared minus the squared mean). The
		// contrast is the mean of column 18 minus that of column 13, about 120 for the noisy
		// input.
		return new double[] { Math.sqrt(s2[0] / n - s[0] * s[0] / n / n), Math.sqrt(s2[1] / n - s[1] * s[1] / n / n), (s[3] - s[2]) / N };
	}

	private static double[] run(ImagePlus imp, String options) {
		imp.show();
		xRunPlugin.run(imp, "xAnisotropic_Diffusion", options);
		ImagePlus out = WindowManager.getCurrentImage();
		// Requiring a new window with the same slice count shows that the plugin produced a
		// separate output rather than changing the source in place.
		assertTrue(out != imp && out.getStackSize() == imp.getStackSize());
		// Measures the middle slice, (5 + 1) / 2 = 3 for the five-slice stack, matching the input
		// slice measured in volumetricSmoothsAcrossSlices. A single image gives slice 1.
		return measure(out.getStack().getProcessor((out.getStackSize() + 1) / 2));
	}

	private static void assertSmoothedKeepingEdge(double[] in, double[] out, double factor) {
		assertTrue("noise " + out[0] + " " + out[1], out[0] < in[0] / factor && out[1] < in[1] / factor);
		// The output must keep more than 100 of the input step of about 120.
		assertTrue("edge " + out[2], out[2] > 100);
	}

	@Test
	public void tschumperleDericheRemovesNoiseKeepsEdge() {
		ImagePlus imp = new ImagePlus("step", step(new Random(1)));
		double[] in = measure(imp.getProcessor());
		assertSmoothedKeepingEdge(in, run(imp, TD), 2);
	}

	@Test
	public void peronaMalikRemovesNoiseKeepsEdge() {
		ImagePlus imp = new ImagePlus("step", step(new Random(2)));
		double[] in = measure(imp.getProcessor());
		assertSmoothedKeepingEdge(in, run(imp, PM), 1.5);
	}

	@Test
	public void volumetricSmoothsAcrossSlices() {
		Random r = new Random(3);
		ImageStack st = new ImageStack(N, N);
		for (int z = 0; z < 5; z++) st.addSlice(step(r));
		double[] in = measure(st.getProcessor(3));
		// The slice-wise run gets a duplicate, so the volumetric run still starts from the
		// unfiltered stack.
		double[] slices = run(new ImagePlus("stack", st.duplicate()), TD + " entire mode=Slice-wise");
		double[] vol = run(new ImagePlus("stack", st), TD + " entire mode=Volumetric");
		assertSmoothedKeepingEdge(in, vol, 2);
		// the third dimension takes part: less noise than filtering each slice alone
		assertTrue(vol[0] < slices[0] && vol[1] < slices[1]);
	}

	@Test
	public void rgbChannelsFilteredSeparately() {
		Random r = new Random(4);
		ByteProcessor red = step(r), green = new ByteProcessor(N, N), blue = new ByteProcessor(N, N);
		// Green is noise around 120 with no edge, and blue stays all zero.
		for (int i = 0; i < N * N; i++) green.set(i, (int) Math.round(120 + 10 * r.nextGaussian()));
		ColorProcessor cp = new ColorProcessor(N, N);
		cp.setRGB((byte[]) red.getPixels(), (byte[]) green.getPixels(), (byte[]) blue.getPixels());
		for (String method : new String[] { TD, PM }) {
			ImagePlus imp = new ImagePlus("rgb", cp.duplicate());
			imp.show();
			xRunPlugin.run(imp, "xAnisotropic_Diffusion", method);
			ColorProcessor out = (ColorProcessor) WindowManager.getCurrentImage().getProcessor();
			double[] rin = measure(red), rout = measure(out.getChannel(1, null));
			assertSmoothedKeepingEdge(rin, rout, 1.3);
			// green had noise only, no edge: it gets smooth; blue stays 0
			assertTrue(out.getChannel(2, null).getStatistics().stdDev < green.getStatistics().stdDev / 1.3);
			assertEquals(0, out.getChannel(3, null).getStatistics().max, 0);
		}
	}
	// the step with a selection: the output covers the selection; a hyperstack (2 channels x 2 slices): every
	// plane is filtered, in the source's layout
	@Test
	public void selectionAndHyperstackGiveWholeOutput() {
		ImageStack two = new ImageStack(N, N);
		two.addSlice(step(new Random(5))); two.addSlice(step(new Random(6)));
		ImagePlus imp = new ImagePlus("two", two);
		// The selection is 26 x 24 pixels, and the output is expected to take exactly that size.
		imp.setRoi(2, 4, N - 6, N - 8);
		imp.show();
		xRunPlugin.run(imp, "xAnisotropic_Diffusion", PM);
		ImagePlus out = WindowManager.getImage("aniso diff perona");
		assertEquals(N - 6, out.getWidth());
		assertEquals(N - 8, out.getHeight());
		for (String mode : new String[] { "Slice-wise", "Volumetric" }) {
			xRunPlugin.closeAll();
			ImageStack st = new ImageStack(N, N);
			for (int k = 0; k < 4; k++) st.addSlice(step(new Random(k)));
			ImagePlus hs = new ImagePlus("h", st);
			// Four slices become 2 channels by 2 slices in one frame.
			hs.setDimensions(2, 2, 1);
			hs.show();
			xRunPlugin.run(hs, "xAnisotropic_Diffusion", PM + " entire mode=" + mode);
			out = WindowManager.getImage("aniso diff perona");
			assertEquals(mode, 4, out.getStackSize());
			assertEquals(mode, 2, out.getNChannels());
		}
	}

	// the user activates another image while the dialog is open: the image the plugin was started on is filtered
	@Test
	public void filtersTheImageItWasStartedOn() {
		ImagePlus imp = new ImagePlus("step", step(new Random(7))), other = new ImagePlus("other", new ByteProcessor(20, 20));
		imp.show();
		other.show();
		// The other image is activated during the run. An output 32 pixels wide and with an edge
		// shows that the 32 x 32 step was filtered and not the 20 x 20 blank image.
		xRunPlugin.runAfterSwitch(new xAnisotropic_Diffusion(), imp, PM, other);
		ImagePlus out = WindowManager.getImage("aniso diff perona");
		assertEquals(N, out.getWidth());
		assertTrue(measure(out.getProcessor())[2] > 100);
	}
}
