package xjava.file;

import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileInfo;
import ij.io.FileSaver;
import ij.io.Opener;
import ij.process.FloatProcessor;

import java.io.File;
import java.io.PrintStream;

/**
 * Reads and writes 32-bit float TIFF and FITS images (and reads signed 16-bit and 48-bit RGB TIFF raw) through ImageJ.
 */
public class xFitsTif32
{
	public static PrintStream ps = System.out;

	/**
	 * Reads the first image of a file.
	 * Returns { pixels, FileInfo } with pixels short[] (stored signed values) for FileInfo.GRAY16_SIGNED,
	 * float[] for FileInfo.GRAY32_FLOAT (any 32-bit image), Object[]{ short[] r, g, b } for FileInfo.RGB48,
	 * otherwise ImageJ's pixel array with the file's own type.
	 */
	public static Object[] readIma(String path)
	{
		ImagePlus imp = new Opener().openImage(path);
		if (imp == null) throw new IllegalArgumentException("cannot read image " + path);
		FileInfo fi = imp.getOriginalFileInfo();
		// Cloned, so the edits below stay off the file info the opener kept.
		fi = (fi == null) ? imp.getFileInfo() : (FileInfo)fi.clone();
		fi.width = imp.getWidth(); fi.height = imp.getHeight();
		ImageStack st = imp.getStack();
		Object pix = st.getProcessor(1).getPixels();
		// A 48-bit RGB file opens as a stack whose first three slices are the r, g and b channels.
		if (fi.fileType == FileInfo.RGB48 && st.getSize() >= 3) pix = new Object[]{ st.getPixels(1), st.getPixels(2), st.getPixels(3) };
		else if (pix instanceof float[]) fi.fileType = FileInfo.GRAY32_FLOAT;
		else if (pix instanceof short[] && imp.getCalibration().isSigned16Bit()) {
			// ImageJ adds 32768 to signed 16-bit data; give back the stored values
			short[] s = (short[])pix, v = new short[s.length];
			// For example, a stored -1 arrives as 32767, and 32767 - 32768 gives -1 again; a
			// stored -32768 arrives as 0.
			for (int i = 0; i < s.length; i++) v[i] = (short)((s[i] & 0xffff) - 32768);
			pix = v; fi.fileType = FileInfo.GRAY16_SIGNED;
		}
		return new Object[]{ pix, fi };
	}

	/**
	 * Writes a 32-bit float image: FITS for a name ending ".fits", else TIFF (".tif" is added to a name without extension),
	 * creating missing folders.
	 * info (may be null) is kept as the image's info text.
	 */
	public static void writeIma(String name, float[] v, int width, int height, String info)
	{
		// The image title is the part of the name after the last '/' or '\'.
		ImagePlus imp = new ImagePlus(name.substring(name.replace('\\', '/').lastIndexOf('/') + 1), new FloatProcessor(width, height, v));
		if (info != null) imp.setProperty("Info", info);
		File dir = new File(name).getAbsoluteFile().getParentFile();
		if (dir != null) dir.mkdirs();
		FileSaver fs = new FileSaver(imp);
		boolean ok;
		if (name.toLowerCase().endsWith(".fits")) ok = fs.saveAsFits(name);
		else {
			// Only the file name part is checked for a dot, so "a.b/img" still becomes
			// "a.b/img.tif".
			if (name.substring(name.replace('\\', '/').lastIndexOf('/') + 1).indexOf('.') < 0) name += ".tif";
			ok = fs.saveAsTiff(name);
		}
		// A failure is reported on ps, not thrown.
		if (!ok) ps.println("could not write image " + name);
	}
}
