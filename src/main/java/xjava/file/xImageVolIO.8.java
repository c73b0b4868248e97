package xjava.file;

import ij.io.FileInfo;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import xjava.imagegrabber.xImageGrabber;
import xjava.utilities.xList;

/**
* xImageVolIO is the class for reading and writing 3D image volumes.<br>
* A volume is read from separate image files (tif,fits,jpg,pnm,pgm,ppm,bmp,png,dmp), one file per slice.<br>
* The voxel size of a volume is kept in a file xVoxSiz.txt in the directory of the slices.
*/
public class xImageVolIO {
	
/**
* Reads an image volume from separate slice files into one flat data array.<br>
*
* @param paths array of locations of the image slices
* @return    Object[0] = (int[] or float[])data, Object[1] = int[]{width, height, anz}
* Object[2] = int[]{bitsps, bandpp} -- Object[3] = double[]{dx, dy, dz, min, max}
*/
public static Object[] readVolX0(String paths[]) {
	// Slices are stacked in the order of paths, and that length becomes the depth anz of the
	// volume.
	int anz = paths.length;
	int[] dat = null;
	float[] fdat = null;
	double[] voxSiz = null;
	for (int slice = 0; slice < paths.length; slice++) {
		String path = paths[slice];
		double[] vox = readVoxSiz(path);
		// The voxel size of the first slice that has one is kept; later slices with a different
		// dx, dy or dz only give a warning.
		if (voxSiz == null) voxSiz = vox;
		else if (voxSiz != null && vox != null && (vox[0] != voxSiz[0] || vox[1] != voxSiz[1] || vox[2] != voxSiz[2])) {
			System.out.println("warning images don't have the same pixel size!");
		}
		boolean fgop = true;
		if (path.toLowerCase().endsWith(".dmp")) {
			fgop = false;
			Object[] oba = xDmpImages.readImaF(path);
			int width = ((int[])oba[1])[0];
			int height = ((int[])oba[1])[1];
			// Every slice is taken to have the size of the first one, since the flat array is
			// sized once from its width and height; slice k starts at k*width*height.
			if (slice == 0) fdat = new float[width*height*anz];
			float[] fa = (float[])oba[0];
			System.arraycopy(fa, 0, fdat, slice*width*height, fa.length);
			// The result is returned only from the last slice, so an empty paths array, or a last
			// slice in an unhandled tif/fits type, falls through to null.
			if (slice == paths.length - 1) return new Object[]{fdat, new int[]{width, height, anz}, new int[]{32, 1}, voxSiz};
		}
		else if (path.toLowerCase().endsWith(".fits") || path.toLowerCase().endsWith(".tif")) {
			Object[] oba = xFitsTif32.readIma(path);
			ij.io.FileInfo fInfo = (ij.io.FileInfo)oba[1];
			int width = fInfo.width;
			int height = fInfo.height;
			switch (fInfo.fileType) {
				case ij.io.FileInfo.GRAY16_SIGNED:
				{
					fgop = false;
					short[] ia = (short[])oba[0];
					if (slice == 0) dat = new int[width*height*anz];
					for (int i = 0; i < width*height; i++) dat[i+slice*width*height] = ia[i];
					if (slice == paths.length - 1) return new Object[]{dat, new int[]{width, height, anz}, new int[]{16, 1}, voxSiz};
				}	break;
				case ij.io.FileInfo.GRAY32_FLOAT:
				{
					fgop = false;
					float[] fa = (float[])oba[0];
					if (slice == 0) fdat = new float[width*height*anz];
					for (int i = 0; i < width*height; i++) fdat[i+slice*width*height] = fa[i];
					if (slice == paths.length - 1) return new Object[]{fdat, new int[]{width, height, anz}, new int[]{32, 1}, voxSiz};
				}	break;
				case ij.io.FileInfo.RGB48:
				{
					fgop = false;
					Object[] ooa = (Object[])oba[0];
					short[] ra = (short[])ooa[0];
					short[] ga = (short[])ooa[1];
					short[] ba = (short[])ooa[2];
					if (slice == 0) dat = new int[width*height*anz];
					for (int i = 0; i < ra.length; i++) {
						float r = ra[i];
						// Pixel values come in as signed shorts, so negatives are shifted by 65536
						// back to the unsigned range 0..65535 and then scaled to 0..1 for Color;
						// e.g. -1 becomes 65535, giving about 0.99998.
						r = (r < 0 ? 65536.0f + r : r)/65536.0f;
						float g = ga[i];
						g = (g < 0 ? 65536.0f + g : g)/65536.0f;
						float b = ba[i];
						b = (b < 0 ? 65536.0f + b : b)/65536.0f;
						// The three 16-bit channels are packed into one 8-bit-per-channel RGB int,
						// which is why this case reports bitsps 8 and bandpp 3.
						dat[i+slice*width*height] = (new Color(r, g, b)).getRGB();
					}
					if (slice == paths.length - 1) return new Object[]{dat, new int[]{width, height, anz}, new int[]{8, 3}, voxSiz};
				}	break;
			}
		}
			
		// A tif or fits file whose type is not one of the three handled above keeps fgop true and
		// is read again through the grabber.
		if (fgop) {
			xImageGrabber ig = new xImageGrabber(path);
			int width = ig.getWidth();
			int height = ig.getHeight();
			int bitsps = ig.getNumBits();
			int bandpp = ig.getNumBands();
			int ctype = ig.getColorType();
			// 32-bit images are reread as floats, and the slice ends in this branch once it is the
			// last one; earlier slices also go on to the int path below.
			if (bitsps == 32) {
				Object[] oba = xFitsTif32.readIma(path);
				float[] fa = (float[])oba[0];
				oba = null;
				System.gc();
				if (slice == 0) fdat = new float[width*height*anz];
				for (int i = 0; i < width*height; i++) fdat[i+slice*width*height] = fa[i];
				if (slice == paths.length - 1) return new Object[]{fdat, new int[]{width, height, anz}, new int[]{bitsps, bandpp}, voxSiz};
			}
			// single band images of color type 5 are read as raw pixels
			int[] iia = bandpp == 1 && ctype == 5 ? ig.getRawInpPixelsCompact() : ig.getInpPixelsCompact();
			ig = null;
			System.gc();
			if (slice == 0) dat = new int[width*height*anz];
			for (int i = 0; i < width*height; i++) dat[i+slice*width*height] = iia[i];
			if (slice == paths.length - 1) return new Object[]{dat, new int[]{width, height, anz}, new int[]{bitsps, bandpp}, voxSiz};
		}
	}
	return null;
}

/**
* Reads an image volume with one data array per slice.<br>
*
* @param paths patterns or directories of image locations, wildcards '*' and '?' are allowed
* @return    Object[0] = (int[][] or float[][])data, Object[1] = int[]{width, height, anz}
* Object[2] = int[]{bitsps, bandpp} -- Object[3] = double[]{dx, dy, dz, min, max}
*/
public static Object[] nreadVolX(String[] paths) {
	String[] im_fns = null;
	for (int i = 0; i < paths.length; i++) {
		String[] fns = null;
		if (paths[i].indexOf('*') >=0 || paths[i].indexOf('?') >=0) fns = xList.listWildFiles(paths[i]);
		else fns = xList.listFiles(paths[i], new xImageFileFilter());
		if (fns != null && fns.length > 0) {
			// Files from each pattern or directory are appended in the order of paths, so the
			// slice order follows the argument order.
			if (im_fns == null) im_fns = fns;
			else {
				String[] temp = new String[im_fns.length + fns.length];
				int k = 0;
				for (int l = 0; l < im_fns.length; l++) temp[k++] = im_fns[l];
				for (int l = 0; l < fns.length; l++) temp[k++] = fns[l];
				im_fns = temp;
			}
		}
	}
	// If no pattern matched any file, im_fns stays null and is passed on as it is.
	return nreadVolX0(im_fns);
}

/**
* Reads an image volume with one data array per slice.<br>
*
* @param path pattern or directory of image locations, wildcards '*' and '?' are allowed
* @return    Object[0] = (int[][] or float[][])data, Object[1] = int[]{width, height, anz}
* Object[2] = int[]{bitsps, bandpp} -- Object[3] = double[]{dx, dy, dz, min, max}
*/
public static Object[] nreadVolX(String path) {
	String[] im_fns = null;
	if (path.indexOf('*') >=0 || path.indexOf('?') >=0) im_fns = xList.listWildFiles(path);
	else im_fns = xList.listFiles(path, new xImageFileFilter());
	return nreadVolX0(im_fns);
}

/**
* Reads an image volume from separate slice files, with one data array per slice.<br>
*
* @param paths array of locations of the image slices
* @return    Object[0] = (int[][] or float[][])data, Object[1] = int[]{width, height, anz}
* Object[2] = int[]{bitsps, bandpp} -- Object[3] = double[]{dx, dy, dz, min, max}
*/
public static Object[] nreadVolX0(String paths[]) {
	// Same reading rules as readVolX0, but each slice keeps its own array, so slices are not
	// copied into one large block.
	int anz = paths.length;
	int[][] dat = (int[][])null;
	float[][] fdat = (float[][])null;
	double[] voxSiz = null;
	for (int slice = 0; slice < paths.length; slice++) {
		String path = paths[slice];
		double[] vox = readVoxSiz(path);
		if (voxSiz == null) voxSiz = vox;
		else if (voxSiz != null && vox != null && (vox[0] != voxSiz[0] || vox[1] != voxSiz[1] || vox[2] != voxSiz[2])) {
			System.out.println("warning images don't have the same pixel size!");
		}
		boolean fgop = true;
		if (path.toLowerCase().endsWith(".dmp")) {
			fgop = false;
			// The float array of slices is created only at slice 0, so the first slice decides
			// between the int and float outputs.
			if (slice == 0) fdat = new float[anz][];
			Object[] oba = xDmpImages.readImaF(path);
			int width = ((int[])oba[1])[0];
			int height = ((int[])oba[1])[1];
			fdat[slice] = ((float[])oba[0]);
			if (slice == paths.length - 1) return new Object[]{fdat, new int[]{width, height, anz}, new int[]{32, 1}, voxSiz};
		}
		else if (path.toLowerCase().endsWith(".fits") || path.toLowerCase().endsWith(".tif")) {
			Object[] oba = xFitsTif32.readIma(path);
			ij.io.FileInfo fInfo = (ij.io.FileInfo)oba[1];
			int width = fInfo.width;
			int height = fInfo.height;
			switch (fInfo.fileType) {
				case ij.io.FileInfo.GRAY16_SIGNED:
				{
					fgop = false;
					short[] ia = (short[])oba[0];
					// The per-slice arrays are sized from the first slice's width and height.
					if (slice == 0) dat = new int[anz][width*height];
					for (int i = 0; i < width*height; i++) dat[slice][i] = ia[i];
					// As in readVolX0, the result is built only after the last slice is read.
					if (slice == paths.length - 1) return new Object[]{dat, new int[]{width, height, anz}, new int[]{16, 1}, voxSiz};
				}	break;
				case ij.io.FileInfo.GRAY32_FLOAT:
				{
					fgop = false;
					float[] fa = (float[])oba[0];
					if (slice == 0) fdat = new float[anz][];
					fdat[slice] = fa;
					if (slice == paths.length - 1) return new Object[]{fdat, new int[]{width, height, anz}, new int[]{32, 1}, voxSiz};
				}	break;
				case ij.io.FileInfo.RGB48:
				{
					fgop = false;
					Object[] ooa = (Object[])oba[0];
					short[] ra = (short[])ooa[0];
					short[] ga = (short[])ooa[1];
					short[] ba = (short[])ooa[2];
					if (slice == 0) dat = new int[anz][width*height];
					for (int i = 0; i < ra.length; i++) {
						float r = ra[i];
						r = (r < 0 ? 65536.0f + r : r)/65536.0f;
						float g = ga[i];
						g = (g < 0 ? 65536.0f + g : g)/65536.0f;
						float b = ba[i];
						b = (b < 0 ? 65536.0f + b : b)/65536.0f;
						dat[slice][i] = (new Color(r, g, b)).getRGB();
					}
					if (slice == paths.length - 1) return new Object[]{dat, new int[]{width, height, anz}, new int[]{8, 3}, voxSiz};
				}	break;
			}
		}
			
		if (fgop) {
			xImageGrabber ig = new xImageGrabber(path);
			int width = ig.getWidth();
			int height = ig.getHeight();
			int bitsps = ig.getNumBits();
			int bandpp = ig.getNumBands();
			int ctype = ig.getColorType();
			if (bitsps == 32) {
				Object[] oba = xFitsTif32.readIma(path);
				float[] fa = (float[])oba[0];
				oba = null;
				System.gc();
				if (slice == 0) fdat = new float[anz][];
				fdat[slice] = fa;
				if (slice == paths.length - 1) return new Object[]{fdat, new int[]{width, height, anz}, new int[]{bitsps, bandpp}, voxSiz};
			}
			// single band images of color type 5 are read as raw pixels
			int[] iia = bandpp == 1 && ctype == 5 ? ig.getRawInpPixelsCompact() : ig.getInpPixelsCompact();
			ig = null;
			System.gc();
			if (slice == 0) dat = new int[anz][];
			dat[slice] = iia;
			// An empty paths array never enters the loop and gives null.
			if (slice == paths.length - 1) return new Object[]{dat, new int[]{width, height, anz}, new int[]{bitsps, bandpp}, voxSiz};
		}
	}
	return null;
}
	
/**
* Reads an image voxel size automatically. If there is no xVoxSiz.txt
* in that location then returns null.<br>
* 
*
* @param path, the directory of the xVoxSiz.txt, or name of a file in that directory.
* @return    double[] = {dx, dy, dz, glbMin, glbMax}
*/
public static double[] readVoxSiz(String path) {
	BufferedReader br = null;
	try {
		File f = new File(path);
		// A path that is not a directory and has a separator is cut back to its parent directory;
		// a bare file name with no separator is used as a directory as it is.
		if (!f.isDirectory() && path.replace('\\','/').indexOf('/') >= 0) {
			path = path.substring(0, path.replace('\\','/').lastIndexOf('/'));
		}
	} catch (Exception e) {
		return null;
	}
	try {
		br = new BufferedReader(new FileReader(path + "/xVoxSiz.txt"));
		String line = null;
		// Defaults come into effect for any key missing from the file: unit voxel size and the
		// value range 0..255.
		double vox[] = new double[]{1,1,1,0.0, 255.0};
		while ((line = br.readLine()) != null) {
			// Only lines with '=' that are not commented with '#' are read; the value is
			// everything after the first '='.
			if (line.indexOf('=') >= 0) {
				// Keys are matched by substring anywhere in the line, so a line whose text holds
				// several key names sets all of them.
				if (!line.trim().startsWith("#") && line.indexOf("dx") >= 0) vox[0] = (new Double(line.substring(line.indexOf('=') + 1))).doubleValue();
				if (!line.trim().startsWith("#") && line.indexOf("dy") >= 0) vox[1] = (new Double(line.substring(line.indexOf('=') + 1))).doubleValue();
				if (!line.trim().startsWith("#") && line.indexOf("dz") >= 0) vox[2] = (new Double(line.substring(line.indexOf('=') + 1))).doubleValue();
				if (!line.trim().startsWith("#") && line.indexOf("min") >= 0) vox[3] = (new Double(line.substring(line.indexOf('=') + 1))).doubleValue();
				if (!line.trim().startsWith("#") && line.indexOf("max") >= 0) vox[4] = (new Double(line.substring(line.indexOf('=') + 1))).doubleValue();
			}
		}
		br.close();
		return vox;
	} catch(IOException e) {
		return null;
	}
}
	
/**
* Writes an image voxel size.
* 
*
* @param path, the voxSize will be written in to path/xVoxSiz.txt
* @param voxs, the double[] = {dx, dy, dz} voxel sizes
*/
public static void writeVoxSiz(String path, double[] voxs) {
	writeVoxSiz(path, voxs, null);
}
	
/**
* Writes an image voxel size.
* 
*
* @param path, the voxSize will be written in to path/xVoxSiz.txt
* @param voxs, the double[] = {dx, dy, dz} voxel sizes
* @param range, the double[] = {min, max} value ranges
*/
public static void writeVoxSiz(String path, double[] voxs, double[] range) {
	// Missing arguments are written as unit voxel size and the range 0..255, the same defaults
	// readVoxSiz uses.
	if (voxs == null) voxs = new double[]{1,1,1};
	if (range == null) range = new double[]{0.0, 255.0};
	try {
		// The file is overwritten, in the key = value form that readVoxSiz parses.
		BufferedWriter bw = new BufferedWriter(new FileWriter(path + "/xVoxSiz.txt"));
		String line = "dx = " + voxs[0];
		bw.write(line, 0, line.length());bw.newLine();
		line = "dy = " + voxs[1];
		bw.write(line, 0, line.length());bw.newLine();
		line = "dz = " + voxs[2];
		bw.write(line, 0, line.length());bw.newLine();
		if (range != null) {
			line = "min = " + range[0];
			bw.write(line, 0, line.length());bw.newLine();
			line = "max = " + range[1];
			bw.write(line, 0, line.length());bw.newLine();
		}
		bw.flush();
		bw.close();
	} catch(IOException e) {}
}
	
/** 
* Gets the file type in JAVA notation using suffix.
* If the suffix is not TIFF,JPEG,BMP,PNG,PNM,PPM,PGM,DMP
* then it will be assumed to be tiff.
*
* @param path the file name
*
*/
public static String getImaType(String path) {
	String lex = path.toLowerCase();
	if (lex.endsWith(".tif") || lex.endsWith(".tiff")) return "tiff";
	if (lex.endsWith(".jpg") || lex.endsWith(".jpeg")) return "jpeg";
	if (lex.endsWith(".bmp")) return "bmp";
	if (lex.endsWith(".png")) return "png";
	if (lex.endsWith(".pnm")) return "pnm";
	if (lex.endsWith(".pgm")) return "pgm";
	if (lex.endsWith(".ppm")) return "ppm";
	if (lex.endsWith(".dmp")) return "dmp";
	// Unknown suffixes fall back to tiff.
	return "tiff";
}

/** 
* Gets the file suffix for the type TIFF,JPEG,BMP,PNG,PNM,PPM,PGM,DMP.
* For any other type the suffix is "".
*/
public static String getExtension(String type) {
	String ext = "";
	String lex = type.toLowerCase();
	if (lex.equals("tiff")) return ".tif";
	if (lex.equals("jpeg")) return ".jpg";
	if (lex.equals("bmp")) return ".bmp";
	if (lex.equals("png")) return ".png";
	if (lex.equals("pnm")) return ".pnm";
	if (lex.equals("pgm")) return ".pgm";
	if (lex.equals("ppm")) return ".ppm";
	if (lex.equals("dmp")) return ".dmp";
	// An unknown type gives the empty suffix.
	return ext;
}
	
}
