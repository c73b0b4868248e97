package xjava.display;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.ImageWindow;
import ij.plugin.LutLoader;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.LUT;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Display windows for images and volumes of the command-line tools, shown through ImageJ
 * (an ImageWindow; a volume as a stack, one slice per z).
 * <p>
 * Data are stored row by row: index x + y*mx (+ z*mx*my), or [z][x + y*mx]. Where no mz is
 * given, it follows from the data length. Grey values are shown as they are (display range
 * 0..255) with mode 0, stretched from their minimum to their maximum with any other mode;
 * RGB data are packed 0xRRGGBB. A volume window is zoomed so that it fits into W x H;
 * ImageJ's windows always keep the aspect ratio (keepRel), and the slices are paged through
 * rather than laid out side by side, so the int z of the volume calls is not needed.
 */
public class xDisplay {

	/** instance form: int data are packed RGB */
	public boolean trueColor = false;
	/** instance form: keep the aspect ratio (ImageJ always does) */
	public boolean keepRel = false;
	/** instance form: end the program when the window is closed */
	public boolean exitOnWindow = false;

	private String title;
	private ImagePlus imp;

	public xDisplay(String title) {
		this.title = title;
	}

	public void xdisp(int w, int h, int[] pix) {
		// Instance windows always stretch grey values from their minimum to their maximum;
		// trueColor decides whether ints are RGB.
		imp = show(title, w, h, 1, new Object[] { pix }, trueColor, 2, 0, 0, false, exitOnWindow);
	}

	public void xdisp(int w, int h, double[] pix) {
		// double data are never RGB.
		imp = show(title, w, h, 1, new Object[] { pix }, false, 2, 0, 0, false, exitOnWindow);
	}

	/** fits the window of the last xdisp into the given size */
	public void setSize(Dimension d) {
		// Only the window of the last xdisp call is fitted.
		if (imp != null) fit(imp.getWindow(), d.width, d.height);
	}

	// ---- images

	public static void DispIma(int w, int h, int[] d, String t, boolean keepRel, int mode) {
		show(t, w, h, 1, new Object[] { d }, false, mode, 0, 0, false, false);
	}

	public static void DispIma(int w, int h, float[] d, String t, boolean keepRel, int mode) {
		show(t, w, h, 1, new Object[] { d }, false, mode, 0, 0, false, false);
	}

	public static void DispIma(int w, int h, double[] d, String t, boolean keepRel, int mode) {
		show(t, w, h, 1, new Object[] { d }, false, mode, 0, 0, false, false);
	}

	public static void DispIma(int w, int h, boolean[] d, String t, boolean keepRel) {
		// Mode 0: false is shown as 0 and true as 255.
		show(t, w, h, 1, new Object[] { d }, false, 0, 0, 0, false, false);
	}

	public static void DispRgbIma(int w, int h, int[] d, String t, boolean keepRel) {
		show(t, w, h, 1, new Object[] { d }, true, 0, 0, 0, false, false);
	}

	/** grey data shown with the "Fire" colour table when colorMap is set */
	public static void dispGrayRGB(int w, int h, double[] d, String t, boolean keepRel, boolean colorMap) {
		show(t, w, h, 1, new Object[] { d }, false, 2, 0, 0, colorMap, false);
	}

	// ---- volumes with mz

	public static void DispVol(int mx, int my, int mz, int W, int H, int z, boolean[] d) {
		// The title defaults to "volume".
		DispVol(mx, my, mz, W, H, z, d, "volume", true);
	}

	public static void DispVol(int mx, int my, int mz, int W, int H, int z, boolean[][] d) {
		show("volume", mx, my, mz, d, false, 0, W, H, false, false);
	}

	public static void DispVol(int mx, int my, int mz, int W, int H, int z, boolean[] d, String t, boolean keep) {
		show(t, mx, my, mz, new Object[] { d }, false, 0, W, H, false, false);
	}

	public static void DispVol(int mx, int my, int mz, int W, int H, int z, byte[] d, String t, boolean keep, int mode) {
		show(t, mx, my, mz, new Object[] { d }, false, mode, W, H, false, false);
	}

	public static void DispVol(int mx, int my, int mz, int W, int H, int z, int[] d, String t, boolean keep, int mode) {
		show(t, mx, my, mz, new Object[] { d }, false, mode, W, H, false, false);
	}

	public static void DispVol(int mx, int my, int mz, int W, int H, int z, float[] d, String t, boolean keep, int mode) {
		show(t, mx, my, mz, new Object[] { d }, false, mode, W, H, false, false);
	}

	public static void DispVol(int mx, int my, int mz, int W, int H, int z, double[] d, String t, boolean keep, int mode) {
		show(t, mx, my, mz, new Object[] { d }, false, mode, W, H, false, false);
	}

	public static void DispVol(int mx, int my, int mz, int W, int H, int z, float[][] d, String t, boolean keep, int mode) {
		show(t, mx, my, mz, d, false, mode, W, H, false, false);
	}

	public static void DispRgbVol(int mx, int my, int mz, int W, int H, int z, int[] d, String t, boolean keep) {
		show(t, mx, my, mz, new Object[] { d }, true, 0, W, H, false, false);
	}

	// ---- volumes without mz: it follows from the data

	public static void DispVol(int mx, int my, int W, int H, int z, byte[] d, String t, boolean keep, int mode) {
		// mz is the number of whole slices in d; values past the last whole slice are not shown.
		// For example, 100 values of 4 x 5 give 5 slices.
		show(t, mx, my, d.length / (mx * my), new Object[] { d }, false, mode, W, H, false, false);
	}

	public static void DispVol(int mx, int my, int W, int H, int z, byte[][] d, String t, boolean keep, int mode) {
		show(t, mx, my, d.length, d, false, mode, W, H, false, false);
	}

	public static void DispVol(int mx, int my, int W, int H, int z, int[] d, String t, boolean keep, int mode) {
		show(t, mx, my, d.length / (mx * my), new Object[] { d }, false, mode, W, H, false, false);
	}

	public static void DispVol(int mx, int my, int W, int H, int z, int[][] d, String t, boolean keep, int mode) {
		show(t, mx, my, d.length, d, false, mode, W, H, false, false);
	}

	public static void DispVol(int mx, int my, int W, int H, int z, float[] d, String t, boolean keep, int mode) {
		show(t, mx, my, d.length / (mx * my), new Object[] { d }, false, mode, W, H, false, false);
	}

	public static void DispVol(int mx, int my, int W, int H, int z, float[][] d, String t, boolean keep, int mode) {
		show(t, mx, my, d.length, d, false, mode, W, H, false, false);
	}

	public static void DispVol(int mx, int my, int W, int H, int z, boolean[] d, String t, boolean keep, int mode) {
		show(t, mx, my, d.length / (mx * my), new Object[] { d }, false, mode, W, H, false, false);
	}

	public static void DispVol(int mx, int my, int W, int H, int z, boolean[][] d, String t, boolean keep, int mode) {
		show(t, mx, my, d.length, d, false, mode, W, H, false, false);
	}

	public static void DispRgbVol(int mx, int my, int W, int H, int z, int[][] d, String t, boolean keep) {
		show(t, mx, my, d.length, d, true, 0, W, H, false, false);
	}

	// ---- grey volumes with a colour table; the data come before the display size here

	public static void dispGrayRGBvol(int mx, int my, int mz, double[] d, int W, int H, int z, String t,
			boolean keep, boolean colorMap) {
		// Always stretched from minimum to maximum, so that the colour table spans the data.
		show(t, mx, my, mz, new Object[] { d }, false, 2, W, H, colorMap, false);
	}

	public static void dispGrayRGBvol(int mx, int my, int mz, double[][] d, int W, int H, int z, String t,
			boolean keep, boolean colorMap) {
		show(t, mx, my, mz, d, false, 2, W, H, colorMap, false);
	}

	public static void dispGrayRGBvol(int mx, int my, int mz, float[] d, int W, int H, int z, String t,
			boolean keep, boolean colorMap) {
		show(t, mx, my, mz, new Object[] { d }, false, 2, W, H, colorMap, false);
	}

	public static void dispGrayRGBvol(int mx, int my, int mz, float[][] d, int W, int H, int z, String t,
			boolean keep, boolean colorMap) {
		show(t, mx, my, mz, d, false, 2, W, H, colorMap, false);
	}

	// ---- the work

	/*
	 * Shows mz slices of mx x my. d holds either one array with all slices or one array per slice.
	 * W, H > 0 fits the window into W x H.
	 */
	private static ImagePlus show(String title, int mx, int my, int mz, Object[] d, boolean rgb, int mode,
			int W, int H, boolean colorMap, final boolean exitOnWindow) {
		int mxy = mx * my;
		ImageStack stack = new ImageStack(mx, my);
		for (int z=0; z<mz; z++)
			stack.addSlice(slice(mx, my, d.length == 1 ? d[0] : d[z], d.length == 1 ? z * mxy : 0, rgb));
		ImagePlus imp = new ImagePlus(title, stack);
		if (!rgb) {
			if (mode == 0) imp.setDisplayRange(0, 255);
			else {
				double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
				// ImageStack slices are numbered from 1.
				for (int z=1; z<=mz; z++) {
					ImageProcessor ip = stack.getProcessor(z);
					// The minimum and maximum are taken over all slices, so the whole volume
					// shares one display range.
					ip.resetMinAndMax();
					min = Math.min(min, ip.getMin());
					max = Math.max(max, ip.getMax());
				}
				imp.setDisplayRange(min, max);
			}
			// The colour table is built after the display range is set, so that it spans that
			// range.
			if (colorMap) imp.setLut(new LUT(LutLoader.getLut("fire"), imp.getDisplayRangeMin(), imp.getDisplayRangeMax()));
		}
		imp.show();
		ImageWindow win = imp.getWindow();
		// When no window was opened, getWindow() is null and neither fitting nor the exit listener
		// applies.
		if (win != null && W > 0 && H > 0) fit(win, W, H);
		if (win != null && exitOnWindow)
			win.addWindowListener(new WindowAdapter() {
				public void windowClosed(WindowEvent e) {
					System.exit(0);
				}
			});
		return imp;
	}

	// one slice of mx x my from off on
	private static ImageProcessor slice(int mx, int my, Object d, int off, boolean rgb) {
		int n = mx * my;
		if (d instanceof boolean[]) {
			byte[] b = new byte[n];
			for (int i=0; i<n; i++)
				if (((boolean[])d)[off + i]) b[i] = (byte)255;
			return new ByteProcessor(mx, my, b);
		}
		if (d instanceof byte[]) {
			byte[] b = new byte[n];
			// The slice gets its own copy, so later changes to d do not show in the window.
			System.arraycopy(d, off, b, 0, n);
			return new ByteProcessor(mx, my, b);
		}
		// int data are only taken as RGB with rgb set; otherwise they are shown as grey floats.
		if (d instanceof int[] && rgb) {
			int[] c = new int[n];
			System.arraycopy(d, off, c, 0, n);
			return new ColorProcessor(mx, my, c);
		}
		float[] f = new float[n];
		for (int i=0; i<n; i++) {
			// int values above 2^24 lose precision as float.
			if (d instanceof int[]) f[i] = ((int[])d)[off + i];
			else if (d instanceof float[]) f[i] = ((float[])d)[off + i];
			else f[i] = (float)((double[])d)[off + i];
		}
		return new FloatProcessor(mx, my, f);
	}

	// zooms the window so that it fits into w x h
	private static void fit(ImageWindow win, int w, int h) {
		// The window keeps its position; only its size is set.
		if (win != null) win.setLocationAndSize(win.getX(), win.getY(), w, h);
	}
}
