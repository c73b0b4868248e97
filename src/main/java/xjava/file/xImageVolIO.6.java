package xjava.file;

import ij.io.FileInfo;
import xjava.imagegrabber.xImageGrabber;
import xjava.utilities.xList;

/**
 * a class for reading image series into volume data
 */
public class xImageVolIO
{
	/**
	 * Reads a stack of image files in a directory as a volume, keeping every step-th voxel from
	 * start to end inclusive on each axis. It returns null when the directory holds no image file.
	 * Otherwise it returns {dimx, dimy, dimz, data, voxel x, y, z size or nulls, bits per pixel,
	 * band count}.
	 */
	public static Object[] readVol (String path, char data_type, int[] start, int[] end, int[] step)
	{
		// A null step means keep every voxel. A shorter step array applies its first entry to all
		// three axes.
		if (step == null) step = new int[] { 1, 1, 1 };
		if (step.length < 3) step = new int[] { step[0], step[0], step[0] };
		int sx, sy, sz;
		// Start values below zero are raised to 0. A missing or short start array means the
		// origin.
		if ((start == null) || (start.length < 3)) { sx = 0; sy = 0; sz = 0; } else {
			sx = start[0]; sy = start[1]; sz = start[2];
			if (sx < 0) sx = 0;
			if (sy < 0) sy = 0;
			if (sz < 0) sz = 0;
		}
		// The files are taken in list order as z slices, and the first file fixes the width,
		// height and bit depth for the whole stack.
		String[] fimas = xList.listFiles(path, new xImageFileFilter());
		if (fimas.length == 0) return null;
		xImageGrabber img = new xImageGrabber(fimas[0]);
		int img_x = img.getWidth();
		int img_y = img.getHeight();
		int img_z = fimas.length;
		int imgnbit = img.getNumBits();
		int imgncol = img.getNumBands();
		// Without a usable end array the whole stack is read. Given end values are lowered to the
		// last valid index but are not raised.
		int ex = img_x - 1; int ey = img_y - 1; int ez = img_z - 1;
		if ((end != null) && (end.length >= 3)) {
			ex = end[0]; ey = end[1]; ez = end[2];
			if (ex >= img_x) ex = img_x - 1;
			if (ey >= img_y) ey = img_y - 1;
			if (ez >= img_z) ez = img_z - 1;
		}
		// The loops count the kept positions. For example, sx=0, ex=9, step 3 keeps 0, 3, 6, 9, so
		// dimx=4.
		int dimx = 0;
		for (int i = sx; i <= ex; i += step[0]) dimx++;
		int dimy = 0;
		for (int i = sy; i <= ey; i += step[1]) dimy++;
		int dimz = 0;
		for (int i = sz; i <= ez; i += step[2]) dimz++;
		// The product is formed in double so an oversized volume is rejected before the int
		// multiplication in the allocation wraps.
		if (((double)dimx * (double)dimy * (double)dimz) > (Math.pow(2.0,31.0)-1.0)) throw new IllegalArgumentException("volume size larger than 2^31");
		float[] fdata = null;
		int[] idata = null;
		// 32-bit images are read as floats through xFitsTif32. Every other depth is read as raw
		// ints through xImageGrabber.
		if (imgnbit == 32) {
			fdata = new float[dimx * dimy * dimz];
			int vidx = 0;
			for (int k = sz; k <= ez; k += step[2]) {
				Object[] iima = xFitsTif32.readIma(fimas[k]);
				float[] pixels = (float[]) iima[0];
				if ((((FileInfo) iima[1]).width != img_x) || (((FileInfo) iima[1]).height != img_y)) throw new IllegalArgumentException("all images must have the same size");
				if ((((FileInfo) iima[1]).width < dimx) || (((FileInfo) iima[1]).height < dimy)) throw new IllegalArgumentException("image "+fimas[k]+" too small");
				for (int j = sy; j <= ey; j += step[1]) {
					for (int i = sx; i <= ex; i += step[0]) {
						// Voxels are stored with x varying fastest, then y, then z. Source pixels
						// are row-major, at i + j * img_x.
						fdata[vidx++] = pixels[i + j * img_x];
					}
				}
			}
			System.gc();
		} else {
			idata = new int[dimx * dimy * dimz];
			int vidx = 0;
			for (int k = sz; k <= ez; k += step[2]) {
				img = new xImageGrabber(fimas[k]);
				if ((img.getWidth() != img_x) || (img.getHeight() != img_y)) throw new IllegalArgumentException("all images must have the same size");
				int[] pixels = img.getRawInpPixelsCompact();
				for (int j = sy; j <= ey; j += step[1]) {
					for (int i = sx; i <= ex; i += step[0]) {
						idata[vidx++] = pixels[i + j * img_x];
					}
				}
			}
		}
		// Entries 3 and 4 of the voxel-size record give the value range that 0..255 maps onto.
		// Without that record the range stays 0..255 and values are only converted.
		double[] voxsiz = readVoxSiz(path);
		double min_val = 0.0;
		double max_val = 255.0;
		if (voxsiz != null) {
			min_val = voxsiz[3];
			max_val = voxsiz[4];
		}
		Object data;
		data = idata; // initialise to the worst case
		// The range counts as identity only when it is exactly 0..255.
		if ((min_val == 0.0) && (max_val == 255.0)) { // no need to rescale, but, possibly, to requantise
			// Any data_type other than 'i', 'f' or 'd' leaves data as idata, which is null for
			// 32-bit input.
			switch(data_type) {
				case 'i':
					if (imgnbit == 32) {
						data = new int[fdata.length];
						for (int i = 0; i < fdata.length; i++) {
							((int[])data)[i] = Math.round(fdata[i]);
						}
					} else {
						data = idata;
					}
					break;
				case 'f':
					if (imgnbit == 32) {
						data = fdata;
					} else {
						data = new float[idata.length];
						for (int i = 0; i < idata.length; i++) {
							((float[])data)[i] = idata[i];
						}
					}
					break;
				case 'd':
					data = new double[dimx * dimy * dimz];
					if (imgnbit == 32) {
						for (int i = 0; i < fdata.length; i++) {
							((double[])data)[i] = fdata[i];
						}
					} else {
						for (int i = 0; i < idata.length; i++) {
							((double[])data)[i] = idata[i];
						}
					}
					break;
			}
		} else { // rescale and/or requantize the data
			// Linear map from 0..255 onto min_val..max_val. For example, with min 0 and max 1000,
			// a stored 51 becomes 200.
			switch(data_type) {
				case 'i':
					data = new int[dimx * dimy * dimz];
					if (imgnbit == 32) {
						for (int i = 0; i < fdata.length; i++) {
							((int[])data)[i] = (int) Math.round(min_val + (max_val-min_val)*fdata[i]/255.0);
						}
					} else {
						for (int i = 0; i < idata.length; i++) {
							((int[])data)[i] = (int) Math.round(min_val + (max_val-min_val)*idata[i]/255.0);
						}
					}
					break;
				case 'f':
					data = new float[dimx * dimy * dimz];
					if (imgnbit == 32) {
						for (int i = 0; i < fdata.length; i++) {
							((float[])data)[i] = (float) (min_val + (max_val-min_val)*fdata[i]/255.0);
						}
					} else {
						for (int i = 0; i < idata.length; i++) {
							((float[])data)[i] = (float) (min_val + (max_val-min_val)*idata[i]/255.0);
						}
					}
					break;
				case 'd':
					data = new double[dimx * dimy * dimz];
					if (imgnbit == 32) {
						for (int i = 0; i < fdata.length; i++) {
							((double[])data)[i] = min_val + (max_val-min_val)*fdata[i]/255.0;
						}
					} else {
						for (int i = 0; i < idata.length; i++) {
							((double[])data)[i] = min_val + (max_val-min_val)*idata[i]/255.0;
						}
					}
					break;
			}
		}
		// The slot layout stays fixed, so callers can index the bit depth and band count at 7 and
		// 8 whether or not voxel sizes exist.
		if (voxsiz == null) return new Object[] { new Integer(dimx), new Integer(dimy), new Integer(dimz), data, null, null, null, new Integer(imgnbit), new Integer(imgncol) };
		else return new Object[] { new Integer(dimx), new Integer(dimy), new Integer(dimz), data, new Double(voxsiz[0]), new Double(voxsiz[1]), new Double(voxsiz[2]), new Integer(imgnbit), new Integer(imgncol) };
	}

	public static Object[] readVol (String path, int sx, int sy, int sz, int ex, int ey, int ez)
	{
		return readVol (path, 'i', sx, sy, sz, ex, ey, ez);
	}

	/**
	 * Reads the inclusive box sx..ex, sy..ey, sz..ez with no striding. It returns {dimx, dimy,
	 * dimz, data} plus voxel sizes when they are available.
	 */
	public static Object[] readVol (String path, char data_type, int sx, int sy, int sz, int ex, int ey, int ez)
	{
		String[] fimas = xList.listFiles(path, new xImageFileFilter());
		if (fimas.length == 0) return null;
		xImageGrabber img = new xImageGrabber(fimas[0]);
		int img_x = img.getWidth();
		int img_y = img.getHeight();
		int img_z = fimas.length;
		int imgnbit = img.getNumBits();
		img.getNumBands();
		img.getColorType();
		// These checks compare against the image size itself, not the last index.
		if (ex > img_x) throw new IllegalArgumentException("too large ex = "+ex);
		if (ey > img_y) throw new IllegalArgumentException("too large ey = "+ey);
		if (ez > img_z) throw new IllegalArgumentException("too large ez = "+ez);
		// Inclusive bounds, so ex=sx gives a one-voxel-wide volume.
		int dimx = ex - sx + 1;
		int dimy = ey - sy + 1;
		int dimz = ez - sz + 1;
		if (((double)dimx * (double)dimy * (double)dimz) > (Math.pow(2.0,31.0)-1.0)) throw new IllegalArgumentException("volume size larger than 2^31");
		float[] fdata = null;
		int[] idata = null;
		if (imgnbit == 32) {
			fdata = new float[dimx * dimy * dimz];
			int vidx = 0;
			for (int k = sz; k <= ez; k++) {
				Object[] iima = xFitsTif32.readIma(fimas[k]);
				float[] pixels = (float[]) iima[0];
				if ((((FileInfo) iima[1]).width != img_x) || (((FileInfo) iima[1]).height != img_y)) throw new IllegalArgumentException("all images must have the same size");
				if ((((FileInfo) iima[1]).width < dimx) || (((FileInfo) iima[1]).height < dimy)) throw new IllegalArgumentException("image "+fimas[k]+" too small");
				for (int j = sy; j <= ey; j++) {
					for (int i = sx; i <= ex; i++) {
						fdata[vidx++] = pixels[i + j * img_x];
					}
				}
			}
			System.gc();
		} else {
			idata = new int[dimx * dimy * dimz];
			int vidx = 0;
			for (int k = sz; k <= ez; k++) {
				img = new xImageGrabber(fimas[k]);
				if ((img.getWidth() != img_x) || (img.getHeight() != img_y)) throw new IllegalArgumentException("all images must have the same size");
				if ((img.getWidth() < dimx) || (img.getHeight() < dimy)) throw new IllegalArgumentException("image "+fimas[k]+" too small");
				int[] pixels = img.getRawInpPixelsCompact();
				for (int j = sy; j <= ey; j++) {
					for (int i = sx; i <= ex; i++) {
						idata[vidx++] = pixels[i + j * img_x];
					}
				}
			}
		}
		double[] voxsiz = readVoxSiz(path);
		double min_val = 0.0;
		double max_val = 255.0;
		if (voxsiz != null) {
			min_val = voxsiz[3];
			max_val = voxsiz[4];
		}
		Object data;
		data = idata; // initialise to the worst case
		if ((min_val == 0.0) && (max_val == 255.0)) { // no need to rescale, but, possibly, to requantise
			switch(data_type) {
				case 'i':
					if (imgnbit == 32) {
						data = new int[fdata.length];
						for (int i = 0; i < fdata.length; i++) {
							((int[])data)[i] = Math.round(fdata[i]);
						}
					} else {
						data = idata;
					}
					break;
				case 'f':
					if (imgnbit == 32) {
						data = fdata;
					} else {
						data = new float[idata.length];
						for (int i = 0; i < idata.length; i++) {
							((float[])data)[i] = idata[i];
						}
					}
					break;
				case 'd':
					data = new double[dimx * dimy * dimz];
					if (imgnbit == 32) {
						for (int i = 0; i < fdata.length; i++) {
							((double[])data)[i] = fdata[i];
						}
					} else {
						for (int i = 0; i < idata.length; i++) {
							((double[])data)[i] = idata[i];
						}
					}
					break;
			}
		} else { // rescale and/or requantize the data
			switch(data_type) {
				case 'i':
					data = new int[dimx * dimy * dimz];
					if (imgnbit == 32) {
						for (int i = 0; i < fdata.length; i++) {
							((int[])data)[i] = (int) Math.round(min_val + (max_val-min_val)*fdata[i]/255.0);
						}
					} else {
						for (int i = 0; i < idata.length; i++) {
							((int[])data)[i] = (int) Math.round(min_val + (max_val-min_val)*idata[i]/255.0);
						}
					}
					break;
				case 'f':
					data = new float[dimx * dimy * dimz];
					if (imgnbit == 32) {
						for (int i = 0; i < fdata.length; i++) {
							((float[])data)[i] = (float) (min_val + (max_val-min_val)*fdata[i]/255.0);
						}
					} else {
						for (int i = 0; i < idata.length; i++) {
							((float[])data)[i] = (float) (min_val + (max_val-min_val)*idata[i]/255.0);
						}
					}
					break;
				case 'd':
					data = new double[dimx * dimy * dimz];
					if (imgnbit == 32) {
						for (int i = 0; i < fdata.length; i++) {
							((double[])data)[i] = min_val + (max_val-min_val)*fdata[i]/255.0;
						}
					} else {
						for (int i = 0; i < idata.length; i++) {
							((double[])data)[i] = min_val + (max_val-min_val)*idata[i]/255.0;
						}
					}
					break;
			}
		}
		if (voxsiz == null) return new Object[] { new Integer(dimx), new Integer(dimy), new Integer(dimz), data };
		else return new Object[] { new Integer(dimx), new Integer(dimy), new Integer(dimz), data, new Double(voxsiz[0]), new Double(voxsiz[1]), new Double(voxsiz[2]) };
	}

	/**
	 * Reads a strided sub-volume as a boolean mask that is true where min <= pixel <= max, with
	 * both ends inclusive. The start, end and step rules are the same as in the strided readVol.
	 */
	public static Object[] readMskVol (String path, int min, int max, int[] start, int[] end, int[] step)
	{
		if (step == null) step = new int[] { 1, 1, 1 };
		if (step.length < 3) step = new int[] { step[0], step[0], step[0] };
		int sx, sy, sz;
		if ((start == null) || (start.length < 3)) { sx = 0; sy = 0; sz = 0; } else {
			sx = start[0]; sy = start[1]; sz = start[2];
			if (sx < 0) sx = 0;
			if (sy < 0) sy = 0;
			if (sz < 0) sz = 0;
		}
		String[] fimas = xList.listFiles(path, new xImageFileFilter());
		if (fimas.length == 0) return null;
		xImageGrabber img = new xImageGrabber(fimas[0]);
		int img_x = img.getWidth();
		int img_y = img.getHeight();
		int img_z = fimas.length;
		// These calls are made only for their side effects on the grabber; their results are not
		// kept.
		img.getNumBits();
		img.getNumBands();
		img.getColorType();
		int ex = img_x - 1; int ey = img_y - 1; int ez = img_z - 1;
		if ((end != null) && (end.length >= 3)) {
			ex = end[0]; ey = end[1]; ez = end[2];
			if (ex >= img_x) ex = img_x - 1;
			if (ey >= img_y) ey = img_y - 1;
			if (ez >= img_z) ez = img_z - 1;
		}
		int dimx = 0;
		for (int i = sx; i <= ex; i += step[0]) dimx++;
		int dimy = 0;
		for (int i = sy; i <= ey; i += step[1]) dimy++;
		int dimz = 0;
		for (int i = sz; i <= ez; i += step[2]) dimz++;
		if (((double)dimx * (double)dimy * (double)dimz) > (Math.pow(2.0,31.0)-1.0)) throw new IllegalArgumentException("volume size larger than 2^31");
		// New boolean arrays start all false, so only voxels inside the range need to be set.
		boolean[] mask = new boolean[dimx * dimy * dimz];
		int vidx = 0;
		for (int k = sz; k <= ez; k += step[2]) {
			img = new xImageGrabber(fimas[k]);
			if ((img.getWidth() < dimx) || (img.getHeight() < dimy)) throw new IllegalArgumentException("image "+fimas[k]+" too small");
			int[] pixels = img.getRawInpPixelsCompact();
			for (int j = sy; j <= ey; j += step[1]) {
				for (int i = sx; i <= ex; i += step[0]) {
					// vidx advances for every voxel, in range or not, so the mask keeps the same
					// x-fastest order as the image data.
					if ((min <= pixels[i + j * img_x]) && (pixels[i + j * img_x] <= max)) mask[vidx] = true;
					vidx++;
				}
			}
		}
		double[] voxsiz = readVoxSiz(path);
		if (voxsiz == null) return new Object[] { new Integer(dimx), new Integer(dimy), new Integer(dimz), mask };
		else return new Object[] { new Integer(dimx), new Integer(dimy), new Integer(dimz), mask, new Double(voxsiz[0]), new Double(voxsiz[1]), new Double(voxsiz[2]) };
	}

	/**
	 * Both arrays must hold at least three entries, ordered x, y, z.
	 */
	public static Object[] readMskVol (String path, int min, int max, int[] sxyz, int[] exyz)
	{
		return readMskVol (path, min, max, sxyz[0], sxyz[1], sxyz[2], exyz[0], exyz[1], exyz[2]);
	}

	/**
	 * Non-strided mask over the inclusive box sx..ex, sy..ey, sz..ez.
	 */
	public static Object[] readMskVol (String path, int min, int max, int sx, int sy, int sz, int ex, int ey, int ez)
	{
		String[] fimas = xList.listFiles(path, new xImageFileFilter());
		if (fimas.length == 0) return null;
		xImageGrabber img = new xImageGrabber(fimas[0]);
		int img_x = img.getWidth();
		int img_y = img.getHeight();
		int img_z = fimas.length;
		img.getNumBits();
		img.getNumBands();
		img.getColorType();
		if (ex > img_x) throw new IllegalArgumentException("too large ex = "+ex);
		if (ey > img_y) throw new IllegalArgumentException("too large ey = "+ey);
		if (ez > img_z) throw new IllegalArgumentException("too large ez = "+ez);
		int dimx = ex - sx + 1;
		int dimy = ey - sy + 1;
		int dimz = ez - sz + 1;
		if (((double)dimx * (double)dimy * (double)dimz) > (Math.pow(2.0,31.0)-1.0)) throw new IllegalArgumentException("volume size larger than 2^31");
		boolean[] mask = new boolean[dimx * dimy * dimz];
		int vidx = 0;
		for (int k = sz; k <= ez; k++) {
			img = new xImageGrabber(fimas[k]);
			if ((img.getWidth() < dimx) || (img.getHeight() < dimy)) throw new IllegalArgumentException("image "+fimas[k]+" too small");
			int[] pixels = img.getRawInpPixelsCompact();
			for (int j = sy; j <= ey; j++) {
				for (int i = sx; i <= ex; i++) {
					if ((min <= pixels[i + j * img_x]) && (pixels[i + j * img_x] <= max)) mask[vidx] = true;
					vidx++;
				}
			}
		}
		double[] voxsiz = readVoxSiz(path);
		if (voxsiz == null) return new Object[] { new Integer(dimx), new Integer(dimy), new Integer(dimz), mask };
		else return new Object[] { new Integer(dimx), new Integer(dimy), new Integer(dimz), mask, new Double(voxsiz[0]), new Double(voxsiz[1]), new Double(voxsiz[2]) };
	}

	/**
	 * Masks the whole stack and also reports the smallest and largest raw pixel values across all
	 * files. It returns {x, y, z, mask, min, max}, followed by the voxel sizes when present.
	 */
	public static Object[] readMskVol (String path, int min, int max)
	{
		String[] fimas = xList.listFiles(path, new xImageFileFilter());
		if (fimas.length == 0) return null;
		xImageGrabber img = new xImageGrabber(fimas[0]);
		int img_x = img.getWidth();
		int img_y = img.getHeight();
		int img_z = fimas.length;
		img.getNumBits();
		img.getNumBands();
		img.getColorType();
		if (((double)img_x * (double)img_y * (double)img_z) > (Math.pow(2.0,31.0)-1.0)) throw new IllegalArgumentException("volume size larger than 2^31");
		boolean[] mask = new boolean[img_x * img_y * img_z];
		int vidx = 0;
		// The extremes start at the opposite ends of the int range, so the first pixel replaces
		// both.
		int minval = Integer.MAX_VALUE;
		int maxval = Integer.MIN_VALUE;
		for (int k = 0; k < fimas.length; k++) {
			img = new xImageGrabber(fimas[k]);
			if ((img.getWidth() != img_x) || (img.getHeight() != img_y)) throw new IllegalArgumentException("all images must have the same size");
			int[] pixels = img.getRawInpPixelsCompact();
			// Each slice is scanned as one flat run of img_x * img_y pixels, which relies on every
			// file matching the first file's size, as checked above.
			for (int j = 0; j < img_x * img_y; j++) {
				minval = Math.min(minval,pixels[j]);
				maxval = Math.max(maxval,pixels[j]);
				if ((min <= pixels[j]) && (pixels[j] <= max)) mask[vidx] = true;
				vidx++;
			}
		}
		System.gc();
		double[] voxsiz = readVoxSiz(path);
		// The minimum and maximum are taken over every pixel, not only those inside the mask
		// range.
		if (voxsiz == null) return new Object[] { new Integer(img_x), new Integer(img_y), new Integer(img_z), mask, new Integer(minval), new Integer(maxval) };
		else return new Object[] { new Integer(img_x), new Integer(img_y), new Integer(img_z), mask, new Integer(minval), new Integer(maxval), new Double(voxsiz[0]), new Double(voxsiz[1]), new Double(voxsiz[2]) };
	}
}
