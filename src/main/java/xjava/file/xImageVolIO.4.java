package xjava.file;

import java.awt.Color;
import java.io.File;
import xjava.imagegrabber.xImageGrabber;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xList;
import xjava.utilities.xUnique;

/**
 * These methods write a volume as a numbered tif series, one image per slice, plus an optional
 * voxel-size and range record, and read such a series back.
 */
public class xImageVolIO {
	/**
	 * These overloads pass matchScale16 = false, so they always produce 8-bit output.
	 */
	public static void writeVol(String outDirectory, String tagImages, boolean matchScale, float[][] outPixels,int[] size,double[] voxSiz) {writeVol(outDirectory,tagImages,matchScale,false,outPixels,size,voxSiz);}
	public static void writeVol(String outDirectory, String tagImages, boolean matchScale, int[][] outPixels,int[] size,double[] voxSiz) {writeVol(outDirectory,tagImages,matchScale,false,outPixels,size,voxSiz);}
        public static void writeVol(String outDirectory, String tagImages, boolean[][] outPixels,int[] size,double[] voxSiz) {writeVol(outDirectory,tagImages,false,outPixels,size,voxSiz);}
	public static void writeVol(String outDirectory, String tagImages, boolean matchScale, boolean matchScale16, double[][] outPixels,int[] size,double[] voxSiz) {
		if (outPixels == null || outPixels[0] == null || outPixels.length == 0) return;
		int[][] oPixels = new int[outPixels.length][outPixels[0].length];
		int scal=255; if (matchScale16) scal=65535;
		double minVal = 0; double maxVal = scal;
		if (matchScale) {
			// These sentinels make the first pixel replace both bounds.
			minVal = 1E308; maxVal = -1E308;
 			for (int x=0;x < outPixels.length; x++)
				for (int y=0; y < outPixels[x].length; y++) {
					minVal = Math.min(minVal,outPixels[x][y]); maxVal = Math.max(maxVal,outPixels[x][y]); }
			for (int x=0;x < outPixels.length; x++)
				for (int y=0; y < outPixels[x].length; y++) {
					// This stretch maps min to 0 and max to scal. For example, with min 10, max 20
					// and scal 255, the value 15 gives 127.5 and rounds to 128.
					oPixels[x][y] = (int)Math.round(scal * (outPixels[x][y]-minVal)/(maxVal-minVal)); }
		}
		else
			for (int x=0;x < outPixels.length; x++)
				for (int y=0; y < outPixels[x].length; y++) {
					 oPixels[x][y] = (int)Math.round(outPixels[x][y]);
					 if (oPixels[x][y] < 0) oPixels[x][y] = 0;
					 else if (oPixels[x][y] > scal) oPixels[x][y] = scal;
				}
		File outDir = new File(outDirectory);
		if (!outDir.exists()) outDir.mkdirs();
		// The recorded range is the data min and max when stretched, otherwise 0..scal. readVol
		// uses it to restore the original values.
		if (voxSiz != null) writeVoxSiz(outDirectory,voxSiz,new double[]{minVal,maxVal});
		if (matchScale16) writeVol16(outDirectory,tagImages,oPixels,size, null);
		else writeVol(outDirectory,tagImages,oPixels,size, null);

	}
	public static void writeVol(String outDirectory, String tagImages, boolean matchScale,
		 boolean matchScale16, float[][] outPixels,int[] size,double[] voxSiz) {
		if (outPixels == null || outPixels[0] == null || outPixels.length == 0) return;
		int[][] oPixels = new int[outPixels.length][outPixels[0].length];
		int scal=255; if (matchScale16) scal=65535;
		double minVal = 0; double maxVal = scal;
		if (matchScale) {
			minVal = 1E308; maxVal = -1E308;
 			for (int x=0;x < outPixels.length; x++)
				for (int y=0; y < outPixels[x].length; y++) {
					minVal = Math.min(minVal,outPixels[x][y]); maxVal = Math.max(maxVal,outPixels[x][y]); }
			for (int x=0;x < outPixels.length; x++)
				for (int y=0; y < outPixels[x].length; y++) {
					oPixels[x][y]=(int)Math.round(scal*(outPixels[x][y]-minVal)/(maxVal-minVal)); }
		}
		else
			for (int x=0;x < outPixels.length; x++)
				for (int y=0; y < outPixels[x].length; y++) {
					 // Math.round of a float already returns int, so no cast is needed here.
					 oPixels[x][y] = Math.round(outPixels[x][y]);
					 if (oPixels[x][y] < 0) oPixels[x][y] = 0;
					 else if (oPixels[x][y] > scal) oPixels[x][y] = scal;
				}
		File outDir = new File(outDirectory);
		if (!outDir.exists()) outDir.mkdirs();
		if (voxSiz != null) writeVoxSiz(outDirectory,voxSiz,new double[]{minVal,maxVal});
		if (matchScale16) writeVol16(outDirectory,tagImages,oPixels,size,null);
		else writeVol(outDirectory,tagImages,oPixels,size,null);

	}

	public static void writeVol(String outDirectory, String tagImages, boolean matchScale,
		 boolean matchScale16, int[][] outPixels,int[] size,double[] voxSiz) {
		if (outPixels == null || outPixels[0] == null || outPixels.length == 0) return;
		int[][] oPixels = new int[outPixels.length][outPixels[0].length];
		int scal=255; if (matchScale16) scal=65535;
		double minVal = 0, maxVal = scal;
		if (matchScale) {
			minVal = 1E308; maxVal = -1E308;
                        for (int x=0;x < outPixels.length; x++)
                                for (int y=0; y < outPixels[x].length; y++) {
					minVal = Math.min(minVal,outPixels[x][y]);
					maxVal = Math.max(maxVal,outPixels[x][y]); }
                        for (int x=0;x < outPixels.length; x++)
                                for (int y=0; y < outPixels[x].length; y++) {
					oPixels[x][y]=(int)Math.round(scal*(outPixels[x][y]-minVal)/(maxVal-minVal)); }
                }
                else
                        for (int x=0;x < outPixels.length; x++)
                                for (int y=0; y < outPixels[x].length; y++) {
                                         // Ints are copied unchanged and only clamped to 0..scal.
                                         // Values above scal saturate rather than wrap.
                                         oPixels[x][y] = outPixels[x][y];
					 if (oPixels[x][y] < 0) oPixels[x][y] = 0;
					 else if (oPixels[x][y] > scal) oPixels[x][y] = scal;
                                }

                File outDir = new File(outDirectory);
                if (!outDir.exists()) outDir.mkdirs();
		if (voxSiz != null) writeVoxSiz(outDirectory,voxSiz,new double[]{minVal,maxVal});
                if (matchScale16) writeVol16(outDirectory,tagImages,oPixels,size, null);
                else writeVol(outDirectory,tagImages,oPixels,size, null);
        }

	public static void writeVol(String outDirectory, String tagImages, boolean matchScale16, byte[][] outPixels,int[] size,double[] voxSiz) {
		if (outPixels == null || outPixels[0] == null || outPixels.length == 0) return;
		int[][] oPixels = new int[outPixels.length][outPixels[0].length];
		int scal=255; if (matchScale16) scal=65535;
		for (int x=0; x < oPixels.length; x++)
			for (int y=0; y < oPixels[x].length; y++) {
				// Any nonzero byte becomes full scale and zero stays 0, so the output is a binary
				// mask.
				if (outPixels[x][y] != 0) oPixels[x][y] = scal; }
		File outDir = new File(outDirectory);
		if (!outDir.exists()) outDir.mkdirs();
		if (voxSiz != null) writeVoxSiz(outDirectory,voxSiz,new double[]{0,scal});
		if (matchScale16) writeVol16(outDirectory,tagImages,oPixels,size, null);
		else writeVol(outDirectory,tagImages,oPixels,size, null);
	}

	public static void writeVol(String outDirectory, String tagImages, boolean matchScale16, boolean[][] outPixels,int[] size,double[] voxSiz) {
		if (outPixels == null || outPixels[0] == null || outPixels.length == 0) return;
		int[][] oPixels = new int[outPixels.length][outPixels[0].length];
		int scal=255; if (matchScale16) scal=65535;
		for (int x=0; x < oPixels.length; x++)
			for (int y=0; y < oPixels[x].length; y++) {
				// Each true element becomes full scale, giving a binary mask. The range written is
				// 0..scal.
				if (outPixels[x][y]) oPixels[x][y] = scal; }
		File outDir = new File(outDirectory);
		if (!outDir.exists()) outDir.mkdirs();
		if (voxSiz != null) writeVoxSiz(outDirectory,voxSiz,new double[]{0,scal});
		if (matchScale16) writeVol16(outDirectory,tagImages,oPixels,size, null);
		else writeVol(outDirectory,tagImages,oPixels,size, null);
	}

	/**
	 * Each distinct label gets its own color from a cube grid, and the result is written as RGB
	 * slices.
	 */
	public static void writeIndVolRGB(String outDirectory, String tagImages, int[][] outPixels,int[] size,double[] voxSiz) {
		if (outPixels == null || outPixels[0] == null || outPixels.length == 0) return;
		int[][] oPixels = new int[outPixels.length][outPixels[0].length];
		int[] indexes = xUnique.getUnique(outPixels);
		int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
		for (int i=0; i < indexes.length; i++) {
			if (indexes[i] > max) max = indexes[i];
			if (indexes[i] < min) min = indexes[i];
		}
		// This lookup is indexed by label minus min and holds the label's position in indexes. Its
		// size is max-min+1, so widely spread label values make it large.
		int[] indexes1 = new int[max-min+1];
		for (int i=0; i < indexes.length; i++) {
			indexes1[indexes[i]-min] = i;
		}
		int[][] colors = new int[indexes.length][3];
		// The label at position 0 of indexes is always drawn black. Every other label takes the
		// next accepted grid color.
		colors[0][0] = 0; colors[0][1] = 0; colors[0][2] = 0;
		// steps per channel so that the color grid covers all labels
		int r=(int)Math.ceil(Math.pow(colors.length,1.0/3));
		int index=1;
		int mult=100;
		int tot=0;
		// keep only grid colors that are bright enough and not gray
		while (index < colors.length) {
 			int i1 = tot%r;
			int i2 = (tot/r)%r;
			int i3 = tot/(r*r);
			// Integer division gives steps of 255*i/r. With r = 4 these are 0, 63, 127 and 191, so
			// 255 itself is never reached.
			colors[index][0] = (int)(255*i1/r);
			colors[index][1] = (int)(255*i2/r);
			colors[index][2] = (int)(255*i3/r);
			// A color is accepted only if at least one channel is above mult (100) and the three
			// channels are not all equal. Dark and gray candidates are skipped, and tot keeps
			// advancing through the grid.
			if ((colors[index][0] > mult || colors[index][1] > mult || colors[index][2] > mult) &&
				!(colors[index][0] == colors[index][1] && colors[index][1] == colors[index][2])) {
				index++;
			}
			tot++;
		}
		for (int x=0; x < outPixels.length; x++) {
			for (int y=0; y < outPixels[x].length; y++) {
				oPixels[x][y] = new Color(
					colors[indexes1[outPixels[x][y]-min]][0],colors[indexes1[outPixels[x][y]-min]][1],
					colors[indexes1[outPixels[x][y]-min]][2]
				).getRGB();
			}
		}
		File outDir = new File(outDirectory);
		if (!outDir.exists()) outDir.mkdirs();
		if (voxSiz != null) writeVoxSiz(outDirectory,voxSiz);
		writeVolRGB(outDirectory,tagImages,oPixels,size, null);
	}

	/**
	 * Values are mapped through a 1024-step blue to cyan to green to yellow to red ramp. They are
	 * stretched to 0..1023 when matchScale is true and clamped otherwise.
	 */
	public static void writeVolRGB(String outDirectory, String tagImages, boolean matchScale, int[][] outPixels,int[] size,double[] voxSiz) {
		if (outPixels == null || outPixels[0] == null || outPixels.length == 0) return;
		int[][] oPixels = new int[outPixels.length][outPixels[0].length];
		// The scale runs 0..1023, which is 1024 ramp entries in four 256-entry segments. Clamped
		// or stretched values are therefore always valid indexes into colors.
		int scal=1023;
		double minVal = 0, maxVal = scal;
		if (matchScale) {
			minVal = 1E308; maxVal = -1E308;
			for (int x=0;x < outPixels.length; x++)
				for (int y=0; y < outPixels[x].length; y++) {
					minVal = Math.min(minVal,outPixels[x][y]);
					maxVal = Math.max(maxVal,outPixels[x][y]); }
			for (int x=0;x < outPixels.length; x++)
				for (int y=0; y < outPixels[x].length; y++) {
					oPixels[x][y]=(int)Math.round(scal*(outPixels[x][y]-minVal)/(maxVal-minVal)); }
		}
		else
			for (int x=0;x < outPixels.length; x++)
				for (int y=0; y < outPixels[x].length; y++) {
					 oPixels[x][y] = outPixels[x][y];
					 if (oPixels[x][y] < 0) oPixels[x][y] = 0;
					 else if (oPixels[x][y] > scal) oPixels[x][y] = scal;
				}
		// color ramp blue -> cyan -> green -> yellow -> red
		int[][] colors = new int[scal+1][3];
		double pow=.7; int maxc=255;
		for (int i=0; i < 256; i++) {
			colors[i][0] = 0;
			// The exponent 0.7 raises the low end of each rising or falling channel. For example,
			// i = 64 gives 255*0.25^0.7 = 96 rather than 63.
			colors[i][1] = (int)(maxc*Math.pow(i/256.0,pow));
			colors[i][2] = maxc;
			colors[256+i][0] = 0;
			colors[256+i][1] = maxc;
			colors[256+i][2] = (int)(maxc*Math.pow(1-i/256.0,pow));
			colors[512+i][0] = (int)(maxc*Math.pow(i/256.0,pow));
			colors[512+i][1] = maxc;
			colors[512+i][2] = 0;
			colors[768+i][0] = maxc;
			colors[768+i][1] = (int)(maxc*Math.pow(1-i/256.0,pow));
			colors[768+i][2] = 0;
		}
		for (int x=0; x < oPixels.length; x++) {
			for (int y=0; y < oPixels[x].length; y++) {
				oPixels[x][y] = new Color(colors[oPixels[x][y]][0],colors[oPixels[x][y]][1],
					colors[oPixels[x][y]][2]).getRGB();
			}
		}
		File outDir = new File(outDirectory);
		if (!outDir.exists()) outDir.mkdirs();
		if (voxSiz != null) writeVoxSiz(outDirectory,voxSiz,new double[]{minVal,maxVal});
		writeVolRGB(outDirectory,tagImages,oPixels,size, null);
	}

	/**
	 * Each row of outPixels is one slice of width*height pixels, written as a separate tif. Values
	 * are clamped to 0..255 before writing.
	 */
	public static void writeVol(String outDirectory, String tagImages, int[][] outPixels,int[] size,double[] voxSiz) {
		if (outPixels == null || outPixels[0] == null || outPixels.length == 0) return;
                int[][] oPixels = new int[outPixels.length][outPixels[0].length];
                for (int x=0;x < outPixels.length; x++)
                	for (int y=0; y < outPixels[x].length; y++) {
                    		oPixels[x][y] = outPixels[x][y];
				if (oPixels[x][y] < 0) oPixels[x][y] = 0;
				else if (oPixels[x][y] > 255) oPixels[x][y] = 255;
			}
		File outDir = new File(outDirectory);
		if (!outDir.exists()) outDir.mkdirs();
		if (voxSiz != null) writeVoxSiz(outDirectory,voxSiz,new double[]{0,255});
		// A null tag falls back to the prefix "x" for the file names.
		if (tagImages == null) tagImages = "x";
		int width = size[0];
		int height = size[1];
		int length = size[2];
		xImageGrabber grab;
		String imFile;
		// This is the digit count for zero-padded slice numbers. For example, length 50 gives
		// ceil(1.699) = 2, so files are named x00 to x49.
		int levNumber = (int)Math.ceil(Math.log(length)/Math.log(10));
		for (int i = 0; i < length; i++) {
			imFile = xFormat.sprintf("%s/%s%0"+levNumber+"d.tif",
				new xParam().put(outDirectory).put(tagImages).put(i));
			grab = new xImageGrabber();
			grab.setColorType(6);
			grab.setSize(width,height);
			grab.setImgType(getImaType(imFile));
			grab.setOutPixels(oPixels[i]);
			grab.writeOutImage(imFile);
		}

	}

	/**
	 * Pixels are passed on without clamping. Each row must hold width*height values.
	 */
	public static void writeVol16(String outDirectory, String tagImages, int[][] outPixels,int[] size,double[] voxSiz) {
		if (outPixels == null || outPixels[0] == null || outPixels.length == 0) return;
                File outDir = new File(outDirectory);
                if (!outDir.exists()) outDir.mkdirs();
		// The 16-bit writers record a signed 16-bit range without altering the pixels.
		if (voxSiz != null) writeVoxSiz(outDirectory,voxSiz,new double[]{-32768,32767});
		if (tagImages == null) tagImages = "x";
		int width = size[0];
		int height = size[1];
		int length = size[2];
		xImageGrabber grab;
		String imFile;
		int levNumber = (int)Math.ceil(Math.log(length)/Math.log(10));
		for (int i = 0; i < length; i++) {
			imFile = xFormat.sprintf("%s/%s%0"+levNumber+"d.tif",
				new xParam().put(outDirectory).put(tagImages).put(i));
			grab = new xImageGrabber();
			grab.setColorType(6);
			grab.setSize(width,height,1);
			grab.setImgType(getImaType(imFile));
			grab.setOutPixels(outPixels[i],2);
			grab.writeOutImage(imFile);
		}
	}

	public static void writeVol16(String outDirectory, String tagImages, float[][] outPixels,int[] size,double[] voxSiz) {
		if (outPixels == null || outPixels[0] == null || outPixels.length == 0) return;
                File outDir = new File(outDirectory);
                if (!outDir.exists()) outDir.mkdirs();
		if (voxSiz != null) writeVoxSiz(outDirectory,voxSiz,new double[]{-32768,32767});
		if (tagImages == null) tagImages = "x";
		int width = size[0];
		int height = size[1];
		int length = size[2];
		xImageGrabber grab;
		String imFile;
		int levNumber = (int)Math.ceil(Math.log(length)/Math.log(10));
		for (int i = 0; i < length; i++) {
			imFile = xFormat.sprintf("%s/%s%0"+levNumber+"d.tif",
				new xParam().put(outDirectory).put(tagImages).put(i));
			int[] oPixels = new int[width*height];
			for (int k=0; k < width*height; k++)
				oPixels[k] = (int)outPixels[i][k];
			grab = new xImageGrabber();
			grab.setColorType(6);
			grab.setSize(width,height,1);
			grab.setImgType(getImaType(imFile));
			grab.setOutPixels(oPixels,2);
			grab.writeOutImage(imFile);
		}
	}


	/**
	 * Each int is a packed RGB pixel, written as three bands.
	 */
	public static void writeVolRGB(String outDirectory, String tagImages, int[][] outPixels,int[] size, double[] voxSiz) {
		if (outPixels == null || outPixels[0] == null || outPixels.length == 0) return;
		File outDir = new File(outDirectory);
		if (!outDir.exists()) outDir.mkdirs();
		if (voxSiz != null) writeVoxSiz(outDirectory,voxSiz,new double[]{0,255});
		if (tagImages == null) tagImages = "x";
		int width = size[0];
		int height = size[1];
		int length = size[2];
		xImageGrabber grab;
		String imFile;
		int levNumber = (int)Math.ceil(Math.log(length)/Math.log(10));
		for (int i = 0; i < length; i++) {
			imFile = xFormat.sprintf("%s/%s%0"+levNumber+"d.tif",
				new xParam().put(outDirectory).put(tagImages).put(i));
			grab = new xImageGrabber();
			grab.setColorType(5);
			grab.setSize(width,height,3);
			grab.setImgType(getImaType(imFile));
			grab.setOutPixelsCompact(outPixels[i]);
			grab.writeOutImage(imFile);
		}

	}

	public static Object[] readVol(String inDirectory)
		{return readVol(inDirectory,'i');}
	/**type can be 'i' for integer, 'f' for single precision float, or 'd' for double*/
	public static Object[] readVol(String inDirectory, char type) {
		String[] images = xList.listFiles(inDirectory, new xImageFileFilter());
		// An empty directory yields null rather than an empty volume.
		if (images.length == 0) return null;
		xImageGrabber grab = new xImageGrabber(images[0]);
		int colortype = grab.getColorType();
		int width = grab.getWidth();
		int height = grab.getHeight();
		int length = images.length;
		int imageType = grab.getNumBits();
		grab.getNumBands();
		colortype = grab.getColorType();
		// Slices are packed into one flat array indexed by int, so the total count must stay below
		// 2^31. For example, 2048*2048*512 is exactly 2^31 and is rejected.
		if ((double)width*(double)height*(double)length >
				Math.pow(2.0,31.0)-1) {
			throw new IllegalArgumentException("volume size larger than 2^31");
		}
		int[] imPixelsInt = null;
		float[] imPixelsFloat = null;
		int temp = 0;
		if (imageType == 32) {
			imPixelsFloat = new float[width*height*length];
			temp = 0;
			for (int i=0;i < images.length; i++) {
				// Slices of 32-bit images are read as floats and appended in file order.
				float[] imPixels = (float[])(xFitsTif32.readIma(images[i])[0]);
				for (int k=0;k < width*height; k++)
					imPixelsFloat[temp++] = imPixels[k];
			}
			System.gc();
		}
		else {
			imPixelsInt = new int[width*height*length];
			temp = 0;
			for (int i=0;i < images.length; i++) {
				xImageGrabber grab1 = new xImageGrabber(images[i]);
				// Every slice must match the first image's width and height, because each one
				// fills exactly width*height entries.
				if (grab1.getWidth() != width || grab1.getHeight() != height)
					throw new IllegalArgumentException("all images must have the same size");
				int[] imPixels = grab1.getRawInpPixelsCompact();
				for (int k=0; k < width*height; k++)
					imPixelsInt[temp++] = imPixels[k];
			}
		}
		Object imPixels = imPixelsInt;
		double[] voxSiz = readVoxSiz(inDirectory);
		double oldMin = 0, oldMax = 255;
		if (voxSiz != null) {oldMin = voxSiz[3]; oldMax = voxSiz[4];}
		// The range stored by writeVoxSiz comes back as voxSiz[3] and voxSiz[4]. A range of
		// exactly 0..255, or no file at all, means the stored values are used as they are. Any
		// other range is mapped back from 0..255 to that range below.
		if (oldMin == 0 && oldMax == 255) {
			switch (type) {
				case 'i':
					if (imageType == 32) {
						imPixels = new int[imPixelsFloat.length];
						for (int p=0; p < imPixelsFloat.length; p++)
							((int[])imPixels)[p] =
							Math.round(imPixelsFloat[p]);
					}
					else {
						imPixels = imPixelsInt;
					}
					break;
				case 'f':
					if (imageType == 32) {
						imPixels = imPixelsFloat;
					}
					else {
						imPixels = new float[imPixelsInt.length];
						for (int p=0; p < imPixelsInt.length; p++)
							((float[])imPixels)[p] = imPixelsInt[p];
					}
					break;
				case 'd':
					imPixels = new double[width*height*length];
					if (imageType == 32) {
						for (int p=0; p < imPixelsFloat.length; p++)
							((double[])imPixels)[p] =
								imPixelsFloat[p];
					}
					else {
						for (int p=0; p < imPixelsInt.length; p++)
							((double[])imPixels)[p] = imPixelsInt[p];
					}
					break;
			}
		}
		else {
			switch (type) {
				case 'i':
					imPixels = new int[width*height*length];
					if (imageType == 32) {
						for (int p=0; p < imPixelsFloat.length; p++)
							((int[])imPixels)[p] =
								(int)Math.round((oldMax-oldMin)*imPixelsFloat[p]/255 + oldMin);
					}
					else {
						for (int p=0; p < imPixelsInt.length; p++)
							((int[])imPixels)[p] =
								(int)Math.round((oldMax-oldMin)*imPixelsInt[p]/255 + oldMin);
					}
					break;
				case 'f':
					imPixels = new float[width*height*length];
					if (imageType == 32) {
						for (int p=0; p < imPixelsFloat.length; p++)
							((float[])imPixels)[p] =
								(float)((oldMax-oldMin)*imPixelsFloat[p]/255 + oldMin);
					}
					else {
						for (int p=0; p < imPixelsInt.length; p++)
							((float[])imPixels)[p] =
								(float)((oldMax-oldMin)*imPixelsInt[p]/255 + oldMin);
					}
					break;
				case 'd':
					imPixels = new double[width*height*length];
					if (imageType == 32) {
						for (int p=0; p < imPixelsFloat.length; p++)
							((double[])imPixels)[p] =
								(oldMax-oldMin)*imPixelsFloat[p]/255 + oldMin;
					}
					else {
						for (int p=0; p < imPixelsInt.length; p++)
							((double[])imPixels)[p] =
								(oldMax-oldMin)*imPixelsInt[p]/255 + oldMin;
					}
					break;
			}
		}
		// Without a voxel-size file the result has 6 entries and colortype is at index 4. With
		// one, three voxel sizes are inserted after the pixels and colortype moves to index 7, so
		// callers must check the length before indexing.
		if (voxSiz == null)
			return new Object[]{new Integer(width),new Integer(height),new Integer(length),
				imPixels,new Integer(colortype),images};
		else
			return new Object[]{new Integer(width),new Integer(height),new Integer(length),
				imPixels,new Double(voxSiz[0]),new Double(voxSiz[1]),new Double(voxSiz[2]),new Integer(colortype),images};
	}

};
