package xjava.file;

import java.awt.Color;
import java.io.File;
import xjava.imagegrabber.xImageGrabber;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xMinMax;
import xjava.utilities.xUnique;

/**
 * Class for exporting images and volumes toward the hard disk
 */

public class xImageVolIO {

    public static void writeIma16(String name, double[] pixels, int width, int height) {
 
	// A .dmp name goes to the dmp writer and skips the TIFF path entirely.
	if (name.toLowerCase().endsWith(".dmp")) {
	    xDmpImages.writeIma(name, pixels, width, height);
	    return;
	}

	// With no extension the file is written as TIFF, since getImaType chooses the format from the
	// name.
	if (name.indexOf('.') < 0)
	    name += ".tif";

	xImageGrabber xImg = new xImageGrabber();
	// Colour type 6 is the value this class uses for grey output. The 1 in setSize and the 2 in
	// setOutPixels mark 16-bit output here, matching writeVol16.
	xImg.setColorType(6);
	xImg.setSize(width, height, 1);
	xImg.setImgType(xImageVolIO.getImaType(name));

	// Values are truncated toward zero with no clipping. Anything outside the 16-bit range is left
	// to the image writer.
	int[] newpixels = new int[pixels.length];
	for (int i=0; i<pixels.length; i++)
	    newpixels[i] = (int) pixels[i];

	xImg.setOutPixels(newpixels, 2);

	xImg.writeOutImage(name);

	// Dropping the grabber and requesting a collection frees the large pixel buffers between
	// writes.
	xImg = null;
	System.gc();
    }

    public static void writeIma32(String name, double[] pixels, int width, int height) {
	float[] newino = new float[pixels.length];
	for (int i=0; i<pixels.length; i++)
	    newino[i] = (float) pixels[i];
	xFitsTif32.writeIma(name, newino, width, height, null);
    }

    public static void writeIma32(String name, double[] pixels, int width, int height,
						String units) {
	float[] newino = new float[pixels.length];
	for (int i=0; i<pixels.length; i++)
	    newino[i] = (float) pixels[i];
	xFitsTif32.writeIma(name, newino, width, height, units);
    }

    public static void writeIma(String name, double low, double high, double[] pixels, int width, int height) {

	if (name.indexOf('.') < 0)
	    name += ".tif";

	xImageGrabber xImg = new xImageGrabber();
	xImg.setColorType(6);
	xImg.setSize(width, height);

	xImg.setImgType(xImageVolIO.getImaType(name));

	int[] newpixels = new int[pixels.length];
	for (int i=0; i<pixels.length; i++)
	    newpixels[i] = (int) (Math.max(Math.min(Math.round(255*(pixels[i]-low)/
							(high-low)),255),0));

	xImg.setOutPixels(newpixels);
	xImg.writeOutImage(name);
	xImg = null;
	System.gc();

    }

    //
    // Write volumes toward disk as one image per slice
    //

    public static void writeVol(String path, String volName, double[] vIn, 
				int[] dims, double[] voxSiz) {
	writeVol(path, volName, false, false, vIn, dims, voxSiz);
    }

    public static void writeVol(String path, String volName, boolean autoRange, 
				double[] vIn, int[] dims, double[] voxSiz) {
	writeVol(path, volName, autoRange, false, vIn, dims, voxSiz);
    }

    public static void writeVol(String path, String volName, float[] vIn, 
				int[] dims, double[] voxSiz) {
	writeVol(path, volName, false, false, vIn, dims, voxSiz);
    }

    public static void writeVol(String path, String volName, boolean autoRange, 
				float[] vIn, int[] dims, double[] voxSiz) {
	writeVol(path, volName, autoRange, false, vIn, dims, voxSiz);
    }

    public static void writeVol(String path, String volName, boolean autoRange, 
				int[] vIn, int[] dims, double[] voxSiz) {
	writeVol(path, volName, autoRange, false, vIn, dims, voxSiz);
    }

    public static void writeVol(String path, String volName, boolean[] vIn, 
				int[] dims, double[] voxSiz) {
	writeVol(path, volName, false, vIn, dims, voxSiz);
    }

    public static void writeVol(String path, String volName, boolean autoRange, 
				boolean is16bit, double[] vIn, int[] dims, double[] voxSiz) {

	int[] vol = new int[vIn.length];
	double range = 255;
	if (is16bit) range = 65535;

	double min = 0, max = range;
	// Stretch the data so the smallest value maps to 0 and the largest to range. If all values are
	// equal, max-min is 0 and the division yields NaN, which casts to 0.
	if (autoRange) {
	    // Start values are outside any finite double, so the first element replaces both.
	    min = 1E308;
	    max = -1E308;

	    for (int i=0; i<vIn.length; i++) {
		min = Math.min(min, vIn[i]);
		max = Math.max(max, vIn[i]);
	    }

	    for (int i=0; i<vIn.length; i++)
		vol[i] = (int) Math.round(range*(vIn[i]-min)/(max-min));
	} else {
	    for (int i=0; i<vIn.length; i++) {
		vol[i] = (int) Math.round(vIn[i]);
		if (vol[i] < 0) vol[i] = 0;
		else if (vol[i] > range) vol[i] = (int) range;
	    }
	}

	// Do I have to create the directory ?

	File dir = new File(path);
	if (!dir.exists())
	    dir.mkdirs();

	// The voxel-size file is written here with the intensity window. The later slice writer gets
	// null so it does not overwrite that file with its own window.
	if (voxSiz != null)
	    xImageVolIO.writeVoxSiz(path, voxSiz,
				    new double[]{min, max});
	if (is16bit) 
	    writeVol16(path, volName, vol, dims, null);
	else 
	    writeVol(path, volName, vol, dims, null);

    }

    public static void writeVol(String path, String volName,
				boolean autoRange, boolean is16bit, 
				float[] vIn, int[] dims, double[] voxSiz) {

	int[] vol = new int[vIn.length];
	double range = 255;
	if (is16bit) range = 65535;

	double min = 0, max = range;
	if (autoRange) {

	    min = 1E308;
	    max = -1E308;

	    for (int i=0; i<vIn.length; i++) {
		min = Math.min(min, vIn[i]);
		max = Math.max(max, vIn[i]);
	    }

	    for (int i=0; i<vIn.length; i++)
		vol[i] = (int) Math.round(range*(vIn[i]-min)/(max-min));
	} else {
	    for (int i=0; i<vIn.length; i++) {
		// Math.round(float) returns an int, so no cast is needed here, unlike the double version.
		vol[i] = Math.round(vIn[i]);
		if (vol[i] < 0) vol[i] = 0;
		else if (vol[i] > range) vol[i] = (int) range;
	    }
	}

	// Do I have to create the directory ?

	File dir = new File(path);
	if (!dir.exists())
	    dir.mkdirs();

	if (voxSiz != null)
	    xImageVolIO.writeVoxSiz(path, voxSiz,
				    new double[]{min, max});
	if (is16bit) 
	    writeVol16(path, volName, vol, dims, null);
	else 
	    writeVol(path, volName, vol, dims, null);

    }

    public static void writeVol(String path, String volName,
				boolean autoRange, boolean is16bit, 
				int[] vIn, int[] dims, double[] voxSiz) {

	int[] vol = new int[vIn.length];
	double range = 255;
	if (is16bit) range = 65535;

	double min = 0, max = range;
	if (autoRange) {

	    min = 1E308;
	    max = -1E308;

	    for (int i=0; i<vIn.length; i++) {
		min = Math.min(min, vIn[i]);
		max = Math.max(max, vIn[i]);
	    }

	    for (int i=0; i<vIn.length; i++)
		vol[i] = (int) Math.round(range*(vIn[i]-min)/(max-min));
	} else {
	    for (int i=0; i<vIn.length; i++) {
		vol[i] = vIn[i];
		// The clip keeps values within 0..range. writeVol16 passes values unchanged otherwise.
		if (vol[i] < 0) vol[i] = 0;
		else if (vol[i] > range) vol[i] = (int) range;
	    }
	}

	// Do I have to create the directory ?

	File dir = new File(path);
	if (!dir.exists())
	    dir.mkdirs();

	if (voxSiz != null)
	    xImageVolIO.writeVoxSiz(path, voxSiz,
				    new double[]{min, max});
	if (is16bit) 
	    writeVol16(path, volName, vol, dims, null);
	else 
	    writeVol(path, volName, vol, dims, null);

    }

    public static void writeVol(String path, String volName, 
				boolean is16bit, byte[] vol, 
				int[] dims, double[] voxSiz) {

	int[] newvol = new int[vol.length];
	double range = 255;
	if (is16bit) range = 65535;

	// Any non-zero byte becomes full scale (255, or 65535 when 16-bit); zero stays 0.
	for (int i=0; i<vol.length; i++) 
	    if (vol[i] != 0)
		newvol[i] = (int) range;

	// Do I have to create the directory ?

	File dir = new File(path);
	if (!dir.exists())
	    dir.mkdirs();

	if (voxSiz != null)
	    xImageVolIO.writeVoxSiz(path, voxSiz, new double[]{0, range});

	// voxSiz is passed on, so the slice writer writes the voxel-size file a second time.
	if (is16bit) 
	    writeVol16(path, volName, newvol, dims, voxSiz);
	else 
	    writeVol(path, volName, newvol, dims, voxSiz);
    }
    public static void writeVol(String path, String volName, 
				boolean is16bit, boolean[] vol, 
				int[] dims, double[] voxSiz) {

	int[] newvol = new int[vol.length];
	double range = 255;
	if (is16bit) range = 65535;

	for (int i=0; i<vol.length; i++) 
	    if (vol[i])
		newvol[i] = (int) range;

	// Do I have to create the directory ?

	File dir = new File(path);
	if (!dir.exists())
	    dir.mkdirs();

	if (voxSiz != null)
	    xImageVolIO.writeVoxSiz(path, voxSiz, new double[]{0, range});

	if (is16bit) 
	    writeVol16(path, volName, newvol, dims, voxSiz);
	else 
	    writeVol(path, volName, newvol, dims, voxSiz);
    }

    public static void writeIndVolRGB(String path, String volName, int[] vol, 
				int[] dims, double[] voxSiz) {

	int[] rgbVol = new int[vol.length];

	// Labels may be sparse or negative; indexOf maps each label value to its position in unique,
	// so the table has max-min+1 entries. Labels spanning a wide range make this array large.
	int[] unique = xUnique.getUnique(vol);

	int max = Integer.MIN_VALUE;
	int min = Integer.MAX_VALUE;
	for (int i=0; i<unique.length; i++) {
	    if (unique[i] > max) max = unique[i];
	    if (unique[i] < min) min = unique[i];
	}
	// Each label reads its colour as lut[indexOf[label-min]], so the label at unique[0] is the one
	// drawn black.
	int[] indexOf = new int[max-min+1];
	for (int i=0; i<unique.length; i++)
	    indexOf[unique[i]-min] = i;
	
	// Start a LUT

	int[][] lut = new int[unique.length][3];

	// First value is black

	lut[0][0] = 0;
	lut[0][1] = 0;
	lut[0][2] = 0;

	// Colour LUT for label volumes: entry 0 stays black, later entries step through an RGB grid
	// with par levels per channel. For 10 labels par = ceil(10^(1/3)) = 3, so each channel takes
	// 0, 85 or 170. Candidates with no channel above thr or with r == g == b are skipped, so greys
	// and near-black never reuse label 0's look.
	int par = (int) Math.ceil(Math.pow(lut.length,1./3.));
	int val = 1, thr = 100, i = 0;
	while (val < lut.length) {
	    int r = i % par;
	    int g = (i/par) % par;
	    int b = i/(par*par);
	    lut[val][0] = (255*r)/par;
	    lut[val][1] = (255*g)/par;
	    lut[val][2] = (255*b)/par;
	    if ((lut[val][0] > thr || lut[val][1] > thr || lut[val][2] > thr) &&
		(lut[val][0] != lut[val][1] || lut[val][1] != lut[val][2]))
		val++;
	    i++;
	}

	for (int j=0; j<vol.length; j++)
	    rgbVol[j] = new Color(lut[indexOf[vol[j]-min]][0],
				  lut[indexOf[vol[j]-min]][1],
				  lut[indexOf[vol[j]-min]][2]).getRGB();

	// Do I have to create the directory ?

	File dir = new File(path);
	if (!dir.exists())
	    dir.mkdirs();

	// Only voxel sizes are written here, without an intensity window. writeVolRGB later gets null
	// so it adds none.
	if (voxSiz != null)
	    xImageVolIO.writeVoxSiz(path, voxSiz);

	writeVolRGB(path, volName, rgbVol, dims, null);
    }

    public static void writeVolRGB(String path, String volName, boolean autoRange, 
				int[] vIn, int[] dims, double[] voxSiz) {

	int[] vol = new int[vIn.length];
	// Scaled into 0..1023 to index the 1024-entry ramp below.
	double range = 1023;

	double min = 0, max = range;
	if (autoRange) {

	    min = 1E308;
	    max = -1E308;

	    for (int i=0; i<vIn.length; i++) {
		min = Math.min(min, vIn[i]);
		max = Math.max(max, vIn[i]);
	    }

	    for (int i=0; i<vIn.length; i++)
		vol[i] = (int) Math.round(range*(vIn[i]-min)/(max-min));
	} else {
	    for (int i=0; i<vIn.length; i++) {
		vol[i] = vIn[i];
		if (vol[i] < 0) vol[i] = 0;
		else if (vol[i] > range) vol[i] = 1023;
	    }
	}

	// 1024-entry colour ramp in four 256-wide bands: blue to cyan, cyan to green, green to yellow,
	// yellow to red. The 0.7 exponent makes each band brighten faster at its low end. Every vol
	// value must fall in 0..1023 before this lookup.
	int[][] lut = new int[1024][3];
	for (int i=0; i<256; i++) {
	    lut[i][0] = 0;
	    lut[i][1] = (int) (255.*Math.pow(i/256.,0.7));
	    lut[i][2] = 255;
	    lut[256+i][0] = 0;
	    lut[256+i][1] = 255;
	    lut[256+i][2] = (int) (255.*Math.pow((1-i/256.),0.7));
	    lut[512+i][0] = (int) (255.*Math.pow(i/256.,0.7));
	    lut[512+i][1] = 255;
	    lut[512+i][2] = 0;
	    lut[768+i][0] = 255;
	    lut[768+i][1] = (int) (255.*Math.pow((1-i/256.),0.7));
	    lut[768+i][2] = 0;
	}

	// vol is reused: its scaled index is replaced by a packed RGB int, so the later write receives
	// colours, not intensities.
	for (int i=0; i<vIn.length; i++) {
	    vol[i] = new Color(lut[vol[i]][0],
				  lut[vol[i]][1],
				  lut[vol[i]][2]).getRGB();
	}

	// Do I have to create the directory ?

	File dir = new File(path);
	if (!dir.exists())
	    dir.mkdirs();

	if (voxSiz != null)
	    xImageVolIO.writeVoxSiz(path, voxSiz, new double[]{min, max});
	writeVolRGB(path, volName, vol, dims, null);

    }

    public static void writeVol(String path, String volName, int[] vol, 
				int[] dims, double[] voxSiz) {

	int[] newvol = new int[vol.length];
	double range = 255;

	for (int i=0; i<vol.length; i++) {
	    newvol[i] = vol[i];
	    // Clamp to 8 bits, so callers with wider data lose values above 255.
	    if (newvol[i] < 0) newvol[i] = 0;
	    else if (newvol[i] > range) newvol[i] = (int) range;
	}


	// Do I have to create the directory ?

	File dir = new File(path);
	if (!dir.exists())
	    dir.mkdirs();

	if (voxSiz != null)
	    xImageVolIO.writeVoxSiz(path, voxSiz, new double[]{0, range});

	if (volName == null) volName = "x";
	int rows = dims[0], cols = dims[1], slices = dims[2];
	// Digits for the zero-padded slice number. For 100 slices this gives ceil(2.0) = 2, and 00..99
	// fit. For a single slice log(1) = 0, so the format becomes "%00d".
	int len = (int) Math.ceil(Math.log((double) slices)/Math.log(10.));

	for (int sl=0; sl<slices; sl++) {
	    String name = xFormat.sprintf("%s/%s%0"+len+"d.tif",
				   new xParam().put(path).put(volName)
				   .put(sl));

	    // Slices lie one after another in vol, each rows*cols long; slice sl starts at
	    // sl*rows*cols.
	    int[] pixels = new int[rows*cols];
	    for (int i=0; i<rows*cols; i++) 
		pixels[i] = newvol[i+sl*rows*cols];

	    xImageGrabber xImg = new xImageGrabber();
	    xImg.setColorType(6);
	    xImg.setSize(rows, cols);
	    xImg.setImgType(xImageVolIO.getImaType(name));
	    xImg.setOutPixels(pixels);
	    xImg.writeOutImage(name);
	}

    }

    public static void writeVol16(String path, String volName, int[] vol, 
				  int[] dims, double[] voxSiz) {

	// Do I have to create the directory ?
	File dir = new File(path);
	if (!dir.exists())
	    dir.mkdirs();
	
	// This path writes the data's actual min and max as the window, so values are not rescaled.
	int[] minmax = xMinMax.minmax(vol);
	if (voxSiz != null)
	    xImageVolIO.writeVoxSiz(path, voxSiz, new double[]{minmax[0], minmax[1]});
	if (volName == null) volName = "x";
	int rows = dims[0], cols = dims[1], slices = dims[2];
	int len = (int) Math.ceil(Math.log((double) slices)/Math.log(10.));

	for (int sl=0; sl<slices; sl++) {
	    String name = xFormat.sprintf("%s/%s%0"+len+"d.tif",
				   new xParam().put(path).put(volName)
				   .put(sl));

	    int[] pixels = new int[rows*cols];
	    for (int i=0; i<rows*cols; i++) 
		pixels[i] = vol[i+sl*rows*cols];

	    xImageGrabber xImg = new xImageGrabber();
	    xImg.setColorType(6);
	    xImg.setSize(rows, cols, 1);
	    xImg.setImgType(xImageVolIO.getImaType(name));
	    xImg.setOutPixels(pixels, 2);
	    xImg.writeOutImage(name);
	}

    }

    public static void writeVol16(String path, String volName, float[] vol, 
				  int[] dims, double[] voxSiz) {

	// Do I have to create the directory ?
	File dir = new File(path);
	if (!dir.exists())
	    dir.mkdirs();
	
	float[] minmax = xMinMax.minmax(vol);
	if (voxSiz != null)
	    xImageVolIO.writeVoxSiz(path, voxSiz, new double[]{minmax[0], minmax[1]});
	if (volName == null) volName = "x";
	int rows = dims[0], cols = dims[1], slices = dims[2];
	int len = (int) Math.ceil(Math.log((double) slices)/Math.log(10.));

	for (int sl=0; sl<slices; sl++) {
	    String name = xFormat.sprintf("%s/%s%0"+len+"d.tif",
				   new xParam().put(path).put(volName)
				   .put(sl));

	    int[] pixels = new int[rows*cols];
	    for (int i=0; i<rows*cols; i++) 
		pixels[i] = (int) vol[i+sl*rows*cols];

	    xImageGrabber xImg = new xImageGrabber();
	    xImg.setColorType(6);
	    xImg.setSize(rows, cols, 1);
	    xImg.setImgType(xImageVolIO.getImaType(name));
	    xImg.setOutPixels(pixels, 2);
	    xImg.writeOutImage(name);
	}

    }

    public static void writeVol32(String path, String volName, float[] vol, 
				  int[] dims, double[] voxSiz) {
	// Do I have to create the directory ?
	File dir = new File(path);
	if (!dir.exists())
	    dir.mkdirs();
	
	float[] minmax = xMinMax.minmax(vol);
	if (voxSiz != null)
	    xImageVolIO.writeVoxSiz(path, voxSiz, new double[]{minmax[0], minmax[1]});
	if (volName == null) volName = "x";
	int rows = dims[0], cols = dims[1], slices = dims[2];
	int len = (int) Math.ceil(Math.log((double) slices)/Math.log(10.));

	for (int sl=0; sl<slices; sl++) {
	    String name = xFormat.sprintf("%s/%s%0"+len+"d.tif",
				   new xParam().put(path).put(volName)
				   .put(sl));

	    float[] pixels = new float[rows*cols];
	    for (int i=0; i<rows*cols; i++) 
		pixels[i] = vol[i+sl*rows*cols];

	    xImageVolIO.writeIma32(name, pixels, rows, cols);
	}
    }

    public static void writeVol32(String path, String volName, double[] vol, 
				  int[] dims, double[] voxSiz) {
	// Do I have to create the directory ?
	File dir = new File(path);
	if (!dir.exists())
	    dir.mkdirs();
	
	double[] minmax = xMinMax.minmax(vol);
	if (voxSiz != null)
	    xImageVolIO.writeVoxSiz(path, voxSiz, new double[]{minmax[0], minmax[1]});
	if (volName == null) volName = "x";
	int rows = dims[0], cols = dims[1], slices = dims[2];
	int len = (int) Math.ceil(Math.log((double) slices)/Math.log(10.));

	for (int sl=0; sl<slices; sl++) {
	    String name = xFormat.sprintf("%s/%s%0"+len+"d.tif",
				   new xParam().put(path).put(volName)
				   .put(sl));

	    float[] pixels = new float[rows*cols];
	    for (int i=0; i<rows*cols; i++) 
		pixels[i] = (float) vol[i+sl*rows*cols];

	    xImageVolIO.writeIma32(name, pixels, rows, cols);
	}
    }

    public static void writeVol32(String path, String volName, float[][] vol, 
				  int[] dims, double[] voxSiz) {
	// Do I have to create the directory ?
	File dir = new File(path);
	if (!dir.exists())
	    dir.mkdirs();
	
	float[] minmax = xMinMax.minmax(vol);
	if (voxSiz != null)
	    xImageVolIO.writeVoxSiz(path, voxSiz, new double[]{minmax[0], minmax[1]});
	if (volName == null) volName = "x";
	int rows = dims[0], cols = dims[1], slices = dims[2];
	int len = (int) Math.ceil(Math.log((double) slices)/Math.log(10.));

	for (int sl=0; sl<slices; sl++) {
	    String name = xFormat.sprintf("%s/%s%0"+len+"d.tif",
				   new xParam().put(path).put(volName)
				   .put(sl));

	    // In this overload each vol[sl] holds one whole slice, and dims still gives its size.
	    float[] pixels = new float[rows*cols];
	    for (int i=0; i<rows*cols; i++) 
		pixels[i] = vol[sl][i];

	    xImageVolIO.writeIma32(name, pixels, rows, cols);
	}
    }

    public static void writeVol32(String path, String volName, double[][] vol, 
				  int[] dims, double[] voxSiz) {
	// Do I have to create the directory ?
	File dir = new File(path);
	if (!dir.exists())
	    dir.mkdirs();
	
	double[] minmax = xMinMax.minmax(vol);
	if (voxSiz != null)
	    xImageVolIO.writeVoxSiz(path, voxSiz, new double[]{minmax[0], minmax[1]});
	if (volName == null) volName = "x";
	int rows = dims[0], cols = dims[1], slices = dims[2];
	int len = (int) Math.ceil(Math.log((double) slices)/Math.log(10.));

	for (int sl=0; sl<slices; sl++) {
	    String name = xFormat.sprintf("%s/%s%0"+len+"d.tif",
				   new xParam().put(path).put(volName)
				   .put(sl));

	    float[] pixels = new float[rows*cols];
	    for (int i=0; i<rows*cols; i++) 
		pixels[i] = (float) vol[sl][i];

	    xImageVolIO.writeIma32(name, pixels, rows, cols);
	}
    }

    public static void writeVolRGB(String path, String volName, int[] vol, 
				   int[] dims, double[] voxSiz) {

	// Do I have to create the directory ?

	File dir = new File(path);
	if (!dir.exists())
	    dir.mkdirs();

	// RGB output always records a fixed 0..255 window.
	if (voxSiz != null)
	    xImageVolIO.writeVoxSiz(path, voxSiz, new double[]{0, 255});

	if (volName == null) volName = "x";
	int rows = dims[0], cols = dims[1], slices = dims[2];
	int len = (int) Math.ceil(Math.log((double) slices)/Math.log(10.));

	for (int sl=0; sl<slices; sl++) {
	    String name = xFormat.sprintf("%s/%s%0"+len+"d.tif",
				   new xParam().put(path).put(volName)
				   .put(sl));

	    int[] pixels = new int[rows*cols];
	    for (int i=0; i<rows*cols; i++) 
		pixels[i] = vol[i+sl*rows*cols];

	    xImageGrabber xImg = new xImageGrabber();
	    // Colour type 5 with 3 samples: each int is packed RGB, written by setOutPixelsCompact.
	    xImg.setColorType(5);
	    xImg.setSize(rows, cols, 3);
	    xImg.setImgType(xImageVolIO.getImaType(name));
	    xImg.setOutPixelsCompact(pixels);
	    xImg.writeOutImage(name);
	}

    }

    public static void writeVol(String path, String volName, boolean autoRange, 
				double[][] vIn, int[] dims, double[] voxSiz) {
	writeVol(path, volName, autoRange, false, vIn, dims, voxSiz);
    }

}
