/*
 * Runs the xFFT 2D 3D plugin through macro options on a 60 x 40 float image of 10 plus a cosine,
 * and finds each result window by its title. The tests check that the magnitude has exactly three
 * peaks, that the inverse of the magnitude and angle images gives the input back, that the real,
 * imaginary, magnitude and angle outputs and their log and square-root scalings agree, and that a
 * 2 x 2 hyperstack gives four planes. Every window is closed after each test, so a title lookup
 * only finds that test's results.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.WindowManager;
import ij.process.FloatProcessor;

import org.junit.After;
import org.junit.Test;

/** xFFT 2D 3D through ImageJ with macro options on a generated cosine image. */
public class xFFT_2D_3DTest {

	/**
	 * The cosine makes a whole number of cycles across the width (5) and the height (3), so its
	 * energy lies in exactly two frequency bins.
	 */
	static final int MX = 60, MY = 40, FX = 5, FY = 3;

	/** 10 + cos(2 pi (5 x / 60 + 3 y / 40)), shown */
	static ImagePlus cosine(String title) {
		float[] px = new float[MX * MY];
		for (int y = 0;  y < MY;  y++)
			for (int x = 0;  x < MX;  x++)
				px[x + y * MX] = (float) (10 + Math.cos(2 * Math.PI * ((double) FX * x / MX + (double) FY * y / MY)));
		ImagePlus imp = new ImagePlus(title, new FloatProcessor(MX, MY, px));
		imp.show();
		return imp;
	}

	/** label of an open image in the plugin's image lists */
	static String label(ImagePlus imp) {
		// The index is the window's position in the ID list, and null is returned if the image is
		// not open.
		int[] ids = WindowManager.getIDList();
		for (int i = 0;  i < ids.length;  i++)
			if (ids[i] == imp.getID())
				return "[" + i + " " + imp.getTitle() + "]";
		return null;
	}

	static float[] run(ImagePlus imp, String options, String title) {
		xRunPlugin.run(imp, "xFFT_2D_3D", options);
		return px(title);
	}

	/** pixels of the open image of that title */
	static float[] px(String title) {
		ImagePlus out = WindowManager.getImage(title);
		assertTrue(title, out != null);
		return (float[]) out.getProcessor().getPixels();
	}

	@After
	public void closeAll() {
		xRunPlugin.closeAll();
	}

	@Test
	public void magnitudePeaksAtTheCosineFrequencyAndInverseGivesTheInputBack() {
		ImagePlus in = cosine("cosine");
		// With "use" the outputs are magnitude and angle; without it they are real and imaginary,
		// as the titles below show.
		float[] mag = run(in, "imaginary=[] scaling=none use", "fft 2d, mag, no scal");
		// zero frequency at the centre, the cosine at +-(5, 3) from it
		int c = MX / 2 + (MY / 2) * MX;
		// The transform is not normalised, so the zero frequency holds the pixel sum: 10 * 60 * 40
		// = 24000, since the cosine sums to 0 over whole cycles.
		assertEquals(10.0 * MX * MY, mag[c], 1e-2);
		// The amplitude-1 cosine splits into two halves of 0.5 * 2400 = 1200, at c + 5 + 3 * 60 =
		// 1415 and at 1045, with c = 30 + 20 * 60 = 1230.
		assertEquals(0.5 * MX * MY, mag[c + FX + FY * MX], 1e-2);
		assertEquals(0.5 * MX * MY, mag[c - FX - FY * MX], 1e-2);
		for (int i = 0;  i < mag.length;  i++)
			if (i != c && i != c + FX + FY * MX && i != c - FX - FY * MX)
				assertEquals(0, mag[i], 1e-2);

		// Magnitude and angle go back in as real and imaginary; since the input is positive (9 to
		// 11), the inverse magnitude equals it and the angle is 0.
		String opt = "real=" + label(WindowManager.getImage("fft 2d, mag, no scal")) + 
			" imaginary=" + label(WindowManager.getImage("fft 2d, angle, no scal")) + " scaling=none inverse use";
		float[] back = run(in, opt, "ifft 2d, mag, no scal");
		float[] imag = px("ifft 2d, angle, no scal");
		float[] px = (float[]) in.getProcessor().getPixels();
		for (int i = 0;  i < px.length;  i++) {
			assertEquals(px[i], back[i], 1e-4);
			assertEquals(0, imag[i], 1e-4);
		}
	}

	@Test
	public void outputFormatsAndScaling() {
		ImagePlus in = cosine("cos");
		float[] re = run(in, "imaginary=[] scaling=none", "fft 2d, real, no scal");
		float[] im = px("fft 2d, imag, no scal");
		float[] mag = run(in, "imaginary=[] scaling=none use", "fft 2d, mag, no scal");
		float[] ang = px("fft 2d, angle, no scal");
		float[] logRe = run(in, "imaginary=[] scaling=logarithm", "fft 2d, real, log scal");
		float[] logMag = run(in, "imaginary=[] scaling=logarithm use", "fft 2d, mag, log scal");
		float[] logAng = px("fft 2d, angle, log scal");
		float[] sqrtIm = run(in, "imaginary=[] scaling=[square root]", "fft 2d, imag, sqrt scal");
		for (int i = 0;  i < re.length;  i++) {
			double m = Math.hypot(re[i], im[i]);
			assertEquals(m, mag[i], 1e-3);
			// Where the magnitude is near zero the angle is only rounding noise, so it is not
			// checked there.
			if (m > 1e-2)
				assertEquals(Math.atan2(im[i], re[i]), ang[i], 1e-4);
			// magnitude scaled, angle kept; real / imaginary scaled preserving the sign
			assertEquals(Math.log1p(m), logMag[i], 1e-4);
			assertEquals(ang[i], logAng[i], 1e-6);
			// The sign is kept: for example, re = -1200 gives -log(1201), about -7.09.
			assertEquals(Math.signum(re[i]) * Math.log1p(Math.abs(re[i])), logRe[i], 1e-4);
			assertEquals(Math.signum(im[i]) * Math.sqrt(Math.abs(im[i])), sqrtIm[i], 1e-2);
		}
	}
	/** a hyperstack of four cosine planes (2 channels x 2 slices) gives all four planes, in its layout */
	@Test
	public void hyperstackGivesAllPlanes() {
		for (String mode : new String[] {"Slice-wise", "Volumetric"}) {
			ij.ImageStack st = new ij.ImageStack(MX, MY);
			for (int k = 0;  k < 4;  k++)
				st.addSlice(cosine("c" + k).getProcessor());
			// This closes the four cosine windows so that only the hyperstack is open; the
			// processors stay in the stack.
			xRunPlugin.closeAll();
			ImagePlus hs = new ImagePlus("h", st);
			hs.setDimensions(2, 2, 1);
			hs.show();
			xRunPlugin.run(hs, "xFFT_2D_3D", "imaginary=[] scaling=none entire fft=" + mode);
			ImagePlus out = WindowManager.getImage(mode.equals("Volumetric") ? "fft 3d, real, no scal" : "fft 2d, real, no scal");
			assertTrue(mode, out != null);
			assertEquals(mode, 4, out.getStackSize());
			assertEquals(mode, 2, out.getNChannels());
			xRunPlugin.closeAll();
		}
	}
}
