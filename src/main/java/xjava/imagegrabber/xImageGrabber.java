package xjava.imagegrabber;

import ij.ImagePlus;
import ij.io.FileSaver;
import ij.io.Opener;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.color.ColorSpace;
import java.io.File;
import java.io.PrintStream;

/**
 * Reads one image file (size, bits per sample, bands, colour type, pixels) and writes one.
 * ImageJ does the file-format work: reading through ij.io.Opener, writing through ij.io.FileSaver.
 * Colour types are those of java.awt.color.ColorSpace: 5 = RGB (also indexed images with one band), 6 = grey.
 * Signed 16-bit images are returned with their stored (signed) values.
 */
public class xImageGrabber
{
	public static PrintStream ps = System.out;

	private int width = 0, height = 0, numBands = 1, numBits = 8, colorType = ColorSpace.TYPE_GRAY;
	private ImageProcessor ip = null;          // pixels read
	private boolean signed16 = false;           // ImageJ adds 32768 to signed 16-bit data
	private String imgType = "tiff";            // output format
	private int[] outPixels = null;             // pixels to write

	/** An empty grabber for writing. */
	public xImageGrabber() {}

	/** Reads the image file path (the first image of a stack). */
	public xImageGrabber(String path)
	{
		ImagePlus imp = new Opener().openImage(path);
		if (imp == null) throw new IllegalArgumentException("cannot read image " + path);
		width = imp.getWidth();
		height = imp.getHeight();
		// Only the first slice of a stack is kept.
		ip = imp.getStack().getProcessor(1);
		int type = imp.getType();
		// RGB is reported as 3 bands of 8 bits.
		numBits = (type == ImagePlus.COLOR_RGB) ? 8 : imp.getBitDepth();
		numBands = (type == ImagePlus.COLOR_RGB) ? 3 : 1;
		// Indexed 8-bit images report the RGB colour type while keeping one band.
		colorType = (type == ImagePlus.COLOR_RGB || type == ImagePlus.COLOR_256) ? ColorSpace.TYPE_RGB : ColorSpace.TYPE_GRAY;
		signed16 = (type == ImagePlus.GRAY16) && imp.getCalibration().isSigned16Bit();
	}

	public int getWidth() { return width; }
	public int getHeight() { return height; }
	public int getNumBits() { return numBits; }
	public int getNumBands() { return numBands; }
	public int getColorType() { return colorType; }

	/** One int per pixel as stored: palette index, grey value (signed for signed 16-bit), or RGB as 0xRRGGBB. */
	public int[] getRawInpPixelsCompact()
	{
		int n = width * height;
		int[] v = new int[n];
		Object p = ip.getPixels();
		if (p instanceof byte[]) { byte[] b = (byte[])p; for (int i = 0; i < n; i++) v[i] = b[i] & 0xff; }
		else if (p instanceof short[]) { short[] s = (short[])p; int off = signed16 ? 32768 : 0; for (int i = 0; i < n; i++) v[i] = (s[i] & 0xffff) - off; }
		else if (p instanceof int[]) { int[] c = (int[])p; for (int i = 0; i < n; i++) v[i] = c[i] & 0xffffff; }
		else if (p instanceof float[]) { float[] f = (float[])p; for (int i = 0; i < n; i++) v[i] = (int)f[i]; }
		return v;
	}

	/** One int per pixel after the colour model: grey value, or packed ARGB for colour and indexed images. */
	public int[] getInpPixelsCompact()
	{
		if (colorType != ColorSpace.TYPE_RGB) return getRawInpPixelsCompact();
		// The result is a copy, so changes to it do not reach ip.
		return ((int[])ip.convertToRGB().getPixels()).clone();
	}

	public void setColorType(int colorType) { this.colorType = colorType; }

	public void setSize(int width, int height) { setSize(width, height, 1, 8); }

	public void setSize(int width, int height, int bands) { setSize(width, height, bands, 8); }

	public void setSize(int width, int height, int bands, int bits)
	{
		this.width = width; this.height = height; this.numBands = bands; this.numBits = bits;
	}

	/** Output format: "tiff", "jpeg", "bmp", "png", "pnm", "pgm" or "ppm". */
	public void setImgType(String imgType) { this.imgType = imgType; }

	/** Grey samples at the bit depth given to setSize (8 by default). */
	public void setOutPixels(int[] v) { outPixels = v; }

	/** Grey samples with bytesPerSample bytes each (2: 16 bits). */
	public void setOutPixels(int[] v, int bytesPerSample) { outPixels = v; numBits = 8 * bytesPerSample; }

	/** Packed RGB pixels (Color.getRGB form). */
	public void setOutPixelsCompact(int[] rgb) { outPixels = rgb; numBands = 3; }

	/**
	 * Writes the output pixels to path in the format set with setImgType, creating missing folders.
	 * Samples outside the bit depth keep their low bits.
	 */
	public void writeOutImage(String path)
	{
		int n = width * height;
		ImageProcessor op;
		if (numBands == 3) {
			int[] c = new int[n];
			// Alpha is masked off before writing.
			for (int i = 0; i < n; i++) c[i] = outPixels[i] & 0xffffff;
			op = new ColorProcessor(width, height, c);
		}
		else if (numBits > 8) {
			short[] s = new short[n];
			// Only the low 16 bits are kept; for example 70000 becomes 4464.
			for (int i = 0; i < n; i++) s[i] = (short)outPixels[i];
			op = new ShortProcessor(width, height, s, null);
		}
		else {
			byte[] b = new byte[n];
			// Only the low 8 bits are kept; for example 300 becomes 44.
			for (int i = 0; i < n; i++) b[i] = (byte)outPixels[i];
			op = new ByteProcessor(width, height, b, null);
		}
		File dir = new File(path).getAbsoluteFile().getParentFile();
		if (dir != null) dir.mkdirs();
		// The image title is the file name after the last slash or backslash.
		ImagePlus imp = new ImagePlus(path.substring(path.replace('\\', '/').lastIndexOf('/') + 1), op);
		FileSaver fs = new FileSaver(imp);
		// A null or unknown type is written as TIFF.
		String t = (imgType == null) ? "tiff" : imgType.toLowerCase();
		boolean ok;
		if (t.equals("jpeg")) ok = fs.saveAsJpeg(path);
		else if (t.equals("png")) ok = fs.saveAsPng(path);
		else if (t.equals("bmp")) ok = fs.saveAsBmp(path);
		else if (t.equals("pnm") || t.equals("pgm") || t.equals("ppm")) ok = fs.saveAsPgm(path);
		else ok = fs.saveAsTiff(path);
		// A failed write is only printed; no exception reaches the caller.
		if (!ok) ps.println("could not write image " + path);
	}
}
