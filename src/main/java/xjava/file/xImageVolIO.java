/*
 * Reads and writes 2D images and 3D image volumes. A volume is a directory of slice images plus a
 * text file xVoxSiz.txt that holds the voxel size and a value range. Readers pick a decoder by
 * file suffix: .dmp goes to xDmpImages, .fits and .tif go to xFitsTif32 for signed 16-bit, 32-bit
 * float and RGB48 content, and everything else goes through xImageGrabber. Volume writers turn
 * values into ints by clamping or by stretching to 0..255 or 0..65535, create the directory,
 * record the voxel size and the range used in xVoxSiz.txt, then write each slice under a
 * zero-padded index. Several volume readers map stored 0..255 values back onto that recorded
 * range. main is a command line tool that reads an image or volume, then crops, resamples,
 * rescales and writes one result per output path.
 */
package xjava.file;
import ij.io.FileInfo;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;

import xjava.display.xDisplay;
import xjava.filter.xFilter;
import xjava.imagegrabber.xImageGrabber;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xArgs;
import xjava.utilities.xList;
import xjava.utilities.xMinMax;
import xjava.utilities.xTimer;
import xjava.utilities.xUnique;

/**
 *
 *  This class provides methods for reading and writing 16- or 32- or 8bit image volumes.
 *
 *
* xImageVolIO is the class for reading and writing 3D image volumes.<br>
* A volume is read from separate image files (tif,fits,jpg,pnm,pgm,ppm,bmp,png,dmp), one file per slice.<br>
* The voxel size of a volume is kept in a file xVoxSiz.txt in the directory of the slices.
 **/
public class xImageVolIO
{

  // -------- static attributes ---------------------------------------------------------------------------------------------

  public static final int DEBUG = 0;


  // -------- main method ---------------------------------------------------------------------------------------------------

  /**
   *  Main method of this class.  Use argument '-u' to get usage informations.
   *
   **/

  public static void main(String args[])
  {
    // -------- variables

    // arguments and co

    String      inputPaths[] = null;                  // path(s) to file(s) with image(s) (or patterns of file(s))

    String      outputPath = null;
    // outputPaths starts as a single null entry. Without -o the loop over outputs still runs once;
    // it skips the write but still shows results when -d is set.
    String      outputPaths[] = { outputPath };       // output path(s)
    // Prepended to the name of every written image or slice series.
    String      outputPre = "x";                      // preamble for new images

    // Zero means the output bit depth follows the input; after reading it is replaced by the bit
    // depth that was read.
    int         numwbits = 0;                         // number of bits for writing (0: as input)
    // A -1 leaves that side open. Before cropping, a negative start becomes 0 and a negative end
    // becomes the last index of that axis.
    int[]       rect = { -1, -1, -1, -1, -1, -1 };    // rectangle boundaries (-1: don't crop in this dimension)
    // Holds one six-value rectangle per output. At first it wraps rect itself, so writes into rect
    // also change rects[0] until -rr replaces the array.
    int[][]     rects = { rect };                     // rectangles for several outputs

    // The target size along an axis is the size divided by the factor, rounded up, so values above
    // 1 shrink and values below 1 enlarge the volume.
    double      downx = 1, downy = 1, downz = 1;      // up/downsampling factors in x, y, z direction
    // After cropping and resampling, each value v becomes fkt * (v + offs).
    double      offs = 0, fkt = 1;                    // codingOffset and codingFactor

    // flags

    boolean     bdisp = false;                        // display result?
    // Also turns on the progress messages inside the loop over outputs.
    boolean     verbose = false;                      // be verbose?


    // -------- handle arguments

    if (args.length == 0) args = new String[]{"-u"};
    // getArgs returns one result slot per put entry, in declaration order. The reads below take
    // the slots in that same order and treat a null slot as an option that was not given.
    Object[] result = xArgs.getArgs(args, "xjava.file.xImageVolIO", "This is a program reads and writes images.\n", new xArgs()

      .put("-i  <inputPath(s)>", 's', "One or more input path(s) containing image(s) or image volume(s)."
                                    + "  (Default: " + inputPaths + ")", 0)
      .put("-o  <outputPath>", 's', "Output path(s) for image(s)."
                                    + "  More than one output paths must be separated with '&'."
                                    + "  (Default: " + outputPath + ")")
      .put("-p  <preamble>", 's', "Preamble for new image(s)."
                                  + "  (Default: " + outputPre + ")")
      .put("-h  <numwBits>", 'i', "Write images 'numbits' (instead of 8 bits)."
                                  + "  Possible values: 0 for \"as original\", 8, 16, 32."
                                  + "  (Default: " + numwbits + ")")
      .put("-s  <down [downy downz]>", 'd', "Up-/Downsample factor(s)."
                                            + "  (Default: " + downx + ", " + downy + ", " + downz + ")", 0)

      .put("-rr  <ax ay az ex ey ez>", 'i', "Rectangle for cropping: top left and bottom right points."
                                            + "  One or more sets of 6 coordinates can be specified by stringing together the sets."
                                            + "  (Default: " + rect[0] + ", " + rect[1] + ", " + rect[2] + ", " + rect[3] + ", " + rect[4] + ", " + rect[5] + ")", 0)
      .put("-rt  <ax ay az>", 'i', "Top left point for rectangle for cropping."
                                   + "  Default: " + rect[0] + ", " + rect[1] + ", " + rect[2]  + ")", 3)
      .put("-rb  <ex ey ez>", 'i', "Bottom right point for rectangle for cropping."
                                   + "  Default: " + rect[3] + ", " + rect[4] + ", " + rect[5] + ")", 3)
      .put("-rx  <ax ex>", 'i', "X coordinates for rectangle points for cropping."
                                + "  Default: " + rect[0] + ", " + rect[3] + ")", 2)
      .put("-ry  <ay ey>", 'i', "Y coordinates for rectangle points for cropping."
                                + "  Default: " + rect[1] + ", " + rect[4] + ")", 2)
      .put("-rz  <az ez>", 'i', "Z coordinates for rectangle points for cropping."
                                + "  Default: " + rect[2] + ", " + rect[5] + ")", 2)

      .put("-rtx  <ax>", 'i', "X coordinate of top left point for rectangle for cropping."
                              + "  (Default: " + rect[0] + ")")
      .put("-rty  <ay>", 'i', "Y coordinate of top left point for rectangle for cropping."
                              + "  (Default: " + rect[1] + ")")
      .put("-rtz  <az>", 'i', "Z coordinate of top left point for rectangle for cropping."
                              + "  (Default: " + rect[2] + ")")
      .put("-rbx  <ex", 'i', "X coordinate of bottom right point for rectangle for cropping."
                             + "  (Default: " + rect[3] + ")")
      .put("-rby  <ey>", 'i', "Y coordinate of bottom right point for rectangle for cropping."
                              + "  (Default: " + rect[4] + ")")
      .put("-rbz  <ez>", 'i', "Z coordinate of bottom right point for rectangle for cropping."
                              + "  (Default: " + rect[5] + ")")

      .put("-t  <off>", 'd', "Coding offset."
                             + "  (Default: " + offs + ")")
      .put("-f  <fkt>", 'd', "Coding factor."
                             + "  (Default: " + fkt + ")")

      .put("-d", 'b', "Display images."
                      + "  (Default: " + bdisp + ")")
      .put("-v", 'b', "Verbose?"
                      + "  (Default: " + verbose + ")")

      );
    // argidx moves one slot forward on every test, whether or not the option was set. Each read
    // here must stay aligned with its put entry above, so a new option needs its read inserted at
    // the same position.
    int argidx = 0;
    // Backslashes become slashes so later code can find the file name after the last '/'.
    if (result[argidx++] != null) { inputPaths = (String[])result[argidx - 1]; for (int h = 0; h < inputPaths.length; h++) inputPaths[h] = inputPaths[h].replace('\\', '/'); }

    // Same normalisation for the output path before it is split on '&'.
    if (result[argidx++] != null) outputPath = ((String)result[argidx - 1]).replace('\\', '/');
    // Splits "a&b&c" into {"a", "b", "c"}. The first loop counts separators to size the array (1 +
    // 2 = 3); the second copies each piece before an '&', and the remaining piece goes last. An
    // '&' at position 0 does not split, because indexOf must be greater than 0.
    if (outputPath != null) {
      int curcnt = 1;
      for (String s = outputPath; s.indexOf('&') > 0; s = s.substring(s.indexOf('&') + 1)) curcnt++;
      outputPaths = new String[curcnt];
      curcnt = 0;
      for (; outputPath.indexOf('&') > 0; outputPath = outputPath.substring(outputPath.indexOf('&') + 1)) outputPaths[curcnt++] = outputPath.substring(0, outputPath.indexOf('&'));
      outputPaths[curcnt++] = outputPath;
    }
    if (outputPath == null) { String tmpStr = inputPaths[0]; }
    // Each parsed value overrides its default only when the option was given.
    if (result[argidx++] != null) outputPre = (String)result[argidx - 1];
    if (result[argidx++] != null) numwbits = (Integer)result[argidx - 1];
    // A single value sets all three factors; with more values the first three go to x, y and z in
    // that order.
    if (result[argidx++] != null) { double[] cursiz = (double[])result[argidx - 1]; if (cursiz.length > 1) { downx = cursiz[0]; downy = cursiz[1]; downz = cursiz[2]; } else downx = downy = downz = cursiz[0]; }
    // -rr values are cut into groups of six, one rectangle per group. For twelve values
    // {0,0,0,9,9,4, 5,5,0,20,20,4}, rects[0] gets the first six and rects[1] the next six; a
    // trailing partial group is dropped.
    if (result[argidx++] != null) { rect = (int[])result[argidx - 1]; if ((rect.length / 6) > 0) { rects = new int[rect.length / 6][6]; int cnt = 0; for (int r = 0; r < rects.length; r++) for (int z = 0; z < rects[r].length; z++) rects[r][cnt % 6] = rect[cnt++]; } }
    // -rt and -rb set the whole top left or bottom right corner of rect at once; -rx, -ry and -rz
    // below set one axis's start and end.
    if (result[argidx++] != null) { int[] temp = (int[])result[argidx - 1]; rect[0] = temp[0]; rect[1] = temp[1]; rect[2] = temp[2]; }
    if (result[argidx++] != null) { int[] temp = (int[])result[argidx - 1]; rect[3] = temp[0]; rect[4] = temp[1]; rect[5] = temp[2]; }
    if (result[argidx++] != null) { int[] temp = (int[])result[argidx - 1]; rect[0] = temp[0]; rect[3] = temp[1]; }
    if (result[argidx++] != null) { int[] temp = (int[])result[argidx - 1]; rect[1] = temp[0]; rect[4] = temp[1]; }
    if (result[argidx++] != null) { int[] temp = (int[])result[argidx - 1]; rect[2] = temp[0]; rect[5] = temp[1]; }
    // The single-coordinate options are read last, so they override any corner or axis option
    // given for the same value.
    if (result[argidx++] != null) rect[0] = (Integer)result[argidx - 1];
    if (result[argidx++] != null) rect[1] = (Integer)result[argidx - 1];
    if (result[argidx++] != null) rect[2] = (Integer)result[argidx - 1];
    if (result[argidx++] != null) rect[3] = (Integer)result[argidx - 1];
    if (result[argidx++] != null) rect[4] = (Integer)result[argidx - 1];
    if (result[argidx++] != null) rect[5] = (Integer)result[argidx - 1];

    if (result[argidx++] != null) offs = (Double)result[argidx - 1];
    if (result[argidx++] != null) fkt = (Double)result[argidx - 1];

    // Flags toggle their default, so giving -d or -v turns them on.
    if (result[argidx++] != null) bdisp = !bdisp;
    if (result[argidx++] != null) verbose = !verbose;

    // -------- main code ---------------------------------------------------------------------------------------------------

    // start timer
    long starttime = System.currentTimeMillis();
    if (verbose) System.out.println("Start at " + Calendar.getInstance().getTime());

    // The volume is kept slice by slice. Each slice is a row-major array in which voxel (x, y)
    // sits at x + y * mx.
    float[][] pixels = new float[1][];

    // mx2 is the number of voxels per slice; it is set again once the real sizes are known.
    int mx = 0, my = 0, mz = 0, mx2 = mx * my;
    double vsx = 1, vsy = 1, vsz = 1;
    int numbits = 0, numbands = 0;

    // read images
    if (inputPaths != null) {
      // More than one input, or one input that is a directory, is read as a volume. A single file
      // is read as one image with mz = 1.
      if (inputPaths.length > 1 || (new File(inputPaths[0])).isDirectory()) {
        if (verbose) { System.out.println("read volume(s)");
                       for (int h = 0; h < inputPaths.length; h++) System.out.println(h + " - " + inputPaths[h]); }
        // read voxel sizes from first file
        double[] siz = readVoxSiz(inputPaths[0]);
        if (siz != null) { vsx = siz[0]; vsy = siz[1]; vsz = siz[2]; }
        // nreadVolX returns one array per slice, with the sizes in readob[1]. Int slices are
        // copied to float so that cropping, resampling and rescaling all work on one type.
        Object[] readob = nreadVolX(inputPaths);
        mx = ((int[])readob[1])[0]; my = ((int[])readob[1])[1]; mz = ((int[])readob[1])[2]; mx2 = mx * my;
        if (readob[0] instanceof int[][]) {
        int[][] temp = (int[][])readob[0];
        pixels = new float[mz][mx2]; for (int z = 0; z < mz; z++) for (int h = 0; h < mx2; h++) pixels[z][h] = temp[z][h];
        }
        else if (readob[0] instanceof float[][]) pixels = (float[][])readob[0];
        // readob[2] carries bits per sample and the number of bands. readob is dropped afterwards
        // so the int slices can be collected.
        numbits = ((int[])readob[2])[0]; numbands = ((int[])readob[2])[1]; readob = null;
        }
      else {
          // readImaX returns int[] for most formats and float[] for 32-bit data, together with
          // {width, height} and {bits, bands}.
          Object[] readob = readImaX(inputPaths[0]);
          int[] sizes = (int[])readob[1];
          int[] readprop = (int[])readob[2];
          mx = sizes[0]; my = sizes[1]; mz = 1; mx2 = mx * my;
          // An int image is copied to float; a float image is used as returned, without a copy.
          if (readob[0] instanceof int[]) { int[] ima = (int[])readob[0]; pixels = new float[1][mx2]; for (int h = 0; h < mx2; h++) pixels[0][h] = ima[h]; }
          else if (readob[0] instanceof float[]) pixels[0] = (float[])readob[0];
          readob = null;
          numbits = readprop[0];
          numbands = readprop[1];
      }
      if (verbose) System.out.println("mx: " + mx + ", my: " + my + ", mz: " + mz + ", numbits: " + numbits + ", numbands: " + numbands);
    }
    
    // display images
    if (bdisp) { if (mz == 1) xDisplay.DispIma(mx, my, pixels[0], "Original", true, 2);
                 else xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, pixels, "Original", true, 2); }
                 
    // Uses the input bit depth as the output depth when -h was 0 or absent.
    if (numwbits == 0) numwbits = numbits;

    // determine minimum and maximum
    double min = Double.MAX_VALUE, maxi = -Double.MAX_VALUE;
    // Extremes over all slices of the input. They are used only for the printed message and are
    // recomputed after offset and factor.
    for (int h = 0; h < pixels.length; h++) for (int f = 0; f < pixels[h].length; f++) { min = (pixels[h][f] < min) ? pixels[h][f] : min; maxi = (pixels[h][f] > maxi) ? pixels[h][f] : maxi; }
    if (verbose) System.out.println("min / max value: " + min + ", " + maxi);

    // handle images
    int rectswh = rects.length;
    // One output is produced per pair of output path and rectangle. With two paths and one
    // rectangle, only the first path is written.
    int max2 = (outputPaths.length < rectswh) ? outputPaths.length : rectswh;
    for (int r = 0; r < max2; r++)
    {
      // currect is the rects entry itself, so the corrections below change the stored rectangle.
      int[] currect = rects[r];
      String currpath = outputPaths[r];
      // These track the current size through cropping and resampling and are handed to the
      // writers.
      int newx = mx, newy = my, newz = mz;
      float[][] ima = pixels;
      // if rectangle is set, then cut image accordingly
      if (currect[0] != 0 || currect[1] != 0 || currect[2] != 0 || currect[3] != (mx - 1) || currect[4] != (my - 1) || currect[5] != (mz - 1)) {
	// -- correct rectangle if not fully set or falsely set (flag: all values -1)
	if (currect == null) currect = new int[]{ 0, 0, 0, mx - 1, my - 1, mz - 1 };
	// A negative start becomes 0 and a negative end becomes the last index. The default
	// {-1,-1,-1,-1,-1,-1} therefore becomes the whole volume and reaches the uncropped branch
	// below without a warning.
	if (currect[0] < 0) currect[0] = 0; if (currect[1] < 0) currect[1] = 0; if (currect[2] < 0) currect[2] = 0;
	if (currect[3] < 0) currect[3] = mx - 1; if (currect[4] < 0) currect[4] = my - 1; if (currect[5] < 0) currect[5] = mz - 1;
	// --
	newx = currect[3] - currect[0] + 1; newy = currect[4] - currect[1] + 1; newz = currect[5] - currect[2] + 1;
	// A rectangle that covers the whole volume is
	// not cropped at all; only out-of-range values give a warning, and ima stays the uncropped
	// pixels.
	if (currect[0] <= 0 && currect[1] <= 0 && currect[2] <= 0 && currect[3] >= mx - 1 && currect[4] >= my - 1 && currect[5] >= mz - 1) {
          // An end past the last index, for example ex = 150 with mx = 100, prints this warning;
          // the whole volume is kept when the other sides also cover it.
          if (currect[0] < 0 || currect[1] < 0 || currect[2] < 0 || currect[3] >= mx || currect[4] >= my || currect[5] >= mz)
            System.out.println("warning: rectangle boundaries are out of range with rx: (" + currect[0] + ", " + currect[3] + "), ry: (" + currect[1] + ", " + currect[4] + "), rz: (" + currect[2] + ", " + currect[5]);
          // The size is reset because the differences computed above would count voxels outside
          // the volume.
          newx = mx; newy = my; newz = mz;
	}
	else {
          // This branch copies when at least one side of the rectangle lies inside the volume.
          if (verbose) System.out.println("crop volume to ax: " + currect[0] + ", ay: " + currect[1] + ", az: " + currect[2] + ", ex: " + currect[3] + ", ey: " + currect[4] + ", ez: " + currect[5] + ")");
          // copy image
          ima = new float[newz][newx * newy];
          for (int z = 0; z < newz; z++) {
            for (int y = 0; y < newy; y++) {
              for (int x = 0; x < newx; x++) {
                // The source index is shifted by the start corner. With ax = 10, ay = 5 and mx =
                // 100, target (0, 0) of slice 0 reads pixels[az][10 + 5 * 100] = pixels[az][510].
                ima[z][x + y * newx] = pixels[z + currect[2]][x + currect[0] + (y + currect[1]) * mx];
              }
            }
          }
	}
      }
      // -- up-/downsample images
      if (downx != 1 || downy != 1 || downz != 1) {
        // Resampling works on ima, which is either the cropped copy or the original pixels.
        if (verbose) System.out.println("downsampling to updownx: " + downx + ", updowny: " + downy + ", updownz: " + downz);
        float[][] temp = ima; if (verbose) System.out.println("up-/downsampling");
        // ox, oy and oz are the source sizes; they bound the reads and give the source row width
        // below.
        int ox = newx, oy = newy, oz = newz;                // sizes after cropping

        // Target sizes come from the (cropped) source size and the factor, e.g. 100 with downx 3 gives
        // ceil(33.3) = 34 columns; factors below 1 upsample.
        newx = (int)Math.ceil((double)ox / downx); newy = (int)Math.ceil((double)oy / downy); newz = (int)Math.ceil((double)oz / downz);
        // average all source voxels covered by each target voxel
        ima = new float[newz][newx * newy];
        // The accumulators are reset for every target voxel before its source block is summed.
        int cnt = 0; int tx = 0, ty = 0, tz = 0; float summe = 0;
        for (int z = 0; z < newz; z++) {
          for (int y = 0; y < newy; y++) {
            for (int x = 0; x < newx; x++) {
              cnt = 0; summe = 0;
              // Each loop runs ceil(factor) times. With downx 1.5, target x = 1 averages sources
              // floor(1.5) = 1 and floor(2.5) = 2; with downx 2, target x = 3 averages sources 6
              // and 7.
              for (int h = 0; h < downz; h++) {
                for (int g = 0; g < downy; g++) {
                  for (int k = 0; k < downx; k++) {
                    // Each target voxel averages the source voxels at positions (rounded down) from
                    // factor*index up to factor*index plus (factor-1); sources past the edge are
                    // skipped, so cnt counts only the voxels actually added.
                    tx = (int)Math.floor(downx * x + k); ty = (int)Math.floor(downy * y + g); tz = (int)Math.floor(downz * z + h);
                    // temp is indexed with the source width ox, not with the new width.
                    if (tx < ox && ty < oy && tz < oz) { summe += temp[tz][tx + ty * ox]; cnt++; }
		  }
		}
	      }
              // For factors below 1 the inner loops run once each, so each target takes the
              // source voxel it lies in.
              ima[z][x + y * newx] = (float)summe / cnt;
	    }
	  }
	}
        // Drops the reference to the array from before resampling.
        temp = null;
      }

      // apply offset and factor
      if (offs != 0 || fkt != 1) {
        if (verbose) System.out.println("apply coding offset and factor");
        // Example: offs = -100 and fkt = 2 turn 150 into 2 * (150 - 100) = 100.
        for (int z = 0; z < ima.length; z++) for (int h = 0; h < ima[z].length; h++) ima[z][h] = (float)(fkt * (ima[z][h] + offs));
        
        // determine new minimum and maximum
        min = Double.MAX_VALUE; maxi = -Double.MAX_VALUE;
        // New extremes of the current output. They are printed even without -v.
        for (int z = 0; z < ima.length; z++) for (int h = 0; h < ima[z].length; h++) { min = (ima[z][h] < min) ? ima[z][h] : min; maxi = (ima[z][h] > maxi) ? ima[z][h] : maxi; }
        System.out.println("new min / max value: " + min + ", " + maxi);
      }
      // -- write image or volume
      if (currpath != null) {
        // The choice uses the input depth mz, so a volume cropped or resampled down to one slice
        // is still written as a slice series.
        if (mz > 1) {
	  if (verbose) System.out.println("write volume files, " + numwbits + " bits");
	  int[] sizes = new int[]{ newx, newy, newz };
	  // The voxel size grows with the factor: 0.5 with downx 2 is recorded as 1.0.
	  double[] xyz = new double[]{ vsx * downx, vsy * downy, vsz * downz };
          // With 32 bits the float slices go through writeVol32. Other depths go to the float[][]
          // writeVol with autoRange off, which rounds and clamps to 0..255, or to 0..65535 when 16
          // bits were chosen.
          if (numwbits == 32) { xImageVolIO.writeVol32(currpath, outputPre, ima, sizes, xyz); }
          else { xImageVolIO.writeVol(currpath, outputPre, false, (numwbits == 16), ima, sizes, xyz); }
	}
        else {
	  if (verbose) System.out.println("write image to file, " + numwbits + " bits");
          // The output name is the input file name with its suffix replaced by .tif, prefixed with
          // the preamble and placed in the output directory: "data/a.png" with "out" and "x" gives
          // "out/xa.tif". The input name must contain a '.'.
          String outfilename = inputPaths[0]; if (outfilename.indexOf('/') >= 0) outfilename = outfilename.substring(outfilename.lastIndexOf('/') + 1);
          outfilename = outfilename.substring(0, outfilename.lastIndexOf('.')) + ".tif";
          outfilename = currpath + "/" + outputPre + outfilename;
          // 32 bits keeps the floats, 16 bits truncates to int, and any other depth rounds and
          // clamps to 0..255 because norm is false.
          if (numwbits == 32) { xImageVolIO.writeIma32(outfilename, ima[0], newx, newy); }
          else if (numwbits == 16) { xImageVolIO.writeIma16(outfilename, ima[0], newx, newy); }
          else { xImageVolIO.writeIma(outfilename, ima[0], newx, newy, false); }
        }
      }
      
      // display images
      if (bdisp) { if (mz == 1) xDisplay.DispIma(newx, newy, ima[0], "Results", true, 2);
                   else xDisplay.DispVol(newx, newy, newz, 1024, 1024, 2, ima, "Results", true, 2); }
    }

    // ------------------------------

    if (verbose) System.out.println("total processing time: " + xTimer.calcDHMS(System.currentTimeMillis() - starttime));
  }


  // read mask from bmp or image; background is 0 if any pixel is 0, else the value of the first pixel
  
  public static Object[] readMsk(String path)
  {
    // Returns {boolean[] mask, int[]{width, height}}.
    xImageGrabber  xag = new xImageGrabber(path);
    int         mx = xag.getWidth();
    int         my = xag.getHeight();
    // Single-band images of color type 5 are read as raw pixels and all others through
    // getInpPixelsCompact, the same choice most readers here make.
    int[]        ima = (xag.getNumBands() == 1 && xag.getColorType() == 5) ? xag.getRawInpPixelsCompact() : xag.getInpPixelsCompact(); xag = null;
    Object[]   retvals = null;

    boolean[]    m = new boolean[mx * my];
    boolean  animit = false;
    int        bg = 0;
    // The scan stops at the first zero. If a zero exists the background is 0; otherwise it is the
    // first pixel's value.
    for (int h = 0; animit == false && h < mx * my; h++) if (ima[h] == 0) animit = true;
    if (animit == false) bg = ima[0];
    // Every pixel that differs from the background is set. With no zero and a first pixel of 200,
    // pixels equal to 200 stay false and all others become true.
    for (int h = 0; h < mx * my; h++) if (ima[h] != bg) m[h] = true;

    ima = null;
    // ima was dropped just before, so the collection request can reclaim the pixel array.
    System.gc();
    retvals = new Object[2]; retvals[0] = m; retvals[1] = new int[]{ mx, my };
    return retvals;
  }


  // read image, optionally extract only every 2nd, 3rd, 4th, .. pixel in x and y directions for
  // quicker access and display

  public static int[][] readIma(String path, int factor)
  {
    // Factor 1 returns the full image unchanged.
    if (factor == 1) return readIma(path);
    else
    {
    int[][]       sizes = readIma(path);
    int[]         temp = sizes[0];
    int           mx = sizes[1][0], my = sizes[1][1];

    // The result size is rounded down. A 10 by 7 image with factor 3 gives 3 by 2, taking x = 0, 3
    // and 6 from rows 0 and 3.
    int           dsx = mx / factor, dsy = my / factor;
    int[]         ds = new int[dsx * dsy];
    // Takes the top left pixel of each factor by factor block; for sizes that do not divide
    // evenly, the partial last row or column is skipped.
    for (int y = 0; y < dsy * factor; y += factor) for (int x = 0; x < dsx * factor; x += factor) ds[(x / factor) + ((y / factor) * dsx)] = temp[x + y * mx];

    // The array from readIma is reused: slot 0 gets the sampled pixels, the size entry is
    // overwritten in place, and slot 2 keeps bits and bands of the full image.
    sizes[0] = ds; sizes[1][0] = dsx; sizes[1][1] = dsy;
    return sizes;
    }
  }


  // read image

  public static int[][] readIma(String path)
  {
    int[]                 ima;

    // .dmp files yield only what xDmpImages.readImaSiz returns, placed in slots 1 and 2, with null
    // in the pixel slot.
    if (path.toLowerCase().endsWith(".dmp"))
    {
      Object[]  dmpinfos = xDmpImages.readImaSiz(path);
      return new int[][] { null, (int[])dmpinfos[0], (int[])dmpinfos[1] };
    }

    xImageGrabber          xag = new xImageGrabber(path);
    int                 mx = xag.getWidth();
    int                 my = xag.getHeight();
    int                numbits = xag.getNumBits();
    int                numbands = xag.getNumBands();
    // Raw pixels for single-band color type 5, otherwise getInpPixelsCompact. The grabber is
    // dropped right after.
    ima = (numbands == 1 && xag.getColorType() == 5) ? xag.getRawInpPixelsCompact() : xag.getInpPixelsCompact(); xag = null;

    System.gc();
    // Layout {pixels, {width, height}, {bits, bands}}; callers index sizes[1] and sizes[2] by this
    // order.
    return new int[][] { ima, { mx, my }, { numbits, numbands } };
  }


  // --------------------------------------------------------------------------------------------------


  
  public static Object[] readImaX(String namIma) {
      // Returns Object[3] {pixels, {width, height}, {bits, bands}}; pixels is int[] except for
      // 32-bit data, which come as float[].
      Object[] repe;
      Object[] temp;
      repe = new Object[3];
      
      xImageGrabber ftit;

      // .dmp results are returned exactly as xDmpImages gives them.
      if (namIma.toLowerCase().endsWith(".dmp")) {
          repe =  xDmpImages.readImaF(namIma);
          return repe;
      }

      // FITS and TIFF first go through xFitsTif32. Only the three file types handled below return
      // here; any other type falls through, and the file is read a second time with xImageGrabber.
      if (namIma.toLowerCase().endsWith(".fits") || namIma.toLowerCase().endsWith(".tif")) {
          temp = xFitsTif32.readIma(namIma);
          FileInfo info = (FileInfo) temp[1];
          int width = info.width;
          int height = info.height;
          switch (info.fileType) {
              case FileInfo.GRAY16_SIGNED: {
                  short[] pixels = (short[]) temp[0];
                  int[] array = new int[pixels.length];
                  for (int i = 0; i < array.length; i++) {
                      // Widening keeps the sign, so values stay in -32768..32767.
                      array[i] = pixels[i];
                  }
                  repe[0] = array;
                  repe[1] = new int[]{width, height};
                  repe[2] = new int[]{16, 1};

                  return repe;
              }
              case FileInfo.GRAY32_FLOAT: {
                  float[] pixels = (float[]) temp[0];
                  // The float array from xFitsTif32 is returned without copying.
                  repe[0] = pixels;
                  repe[1] = new int[]{width, height};
                  repe[2] = new int[]{32, 1};
                  return repe;
              }
              case FileInfo.RGB48: {
                  // One short array per colour channel
                  Object[] planes = (Object[]) temp[0];
                  short[][] pixels = {(short[]) planes[0], (short[]) planes[1], (short[]) planes[2]};
                  float red, green, blue;
                  int[] array = new int[pixels[0].length];
                  for (int i = 0; i < array.length; i++) {
                      // Each short is taken as unsigned and divided by 65536: -1 becomes 65535 and
                      // then about 0.99998, and 1000 becomes about 0.015. Color packs the three
                      // fractions into one 8-bit-per-channel ARGB int, which is why the band info
                      // reports 8 bits and 3 bands.
                      red =  pixels[0][i];
                      if (red<0.0)  {red = 65536.0f+red;}
                      red = red/65536.0f;
                      green =  pixels[1][i];
                      if (green<0.0)  {green = 65536.0f+green;}
                      green = green/65536.0f;
                      blue = pixels[2][i];
                      if (blue<0.0)  {blue = 65536.0f+blue;}
                      blue = blue/65536.0f;
                      array[i] = new Color(red,green,blue).getRGB();
                  }
                  repe[0] = array;
                  repe[1] = new int[]{width, height};
                  repe[2] = new int[]{8, 3};

                  return repe;
              }
          }
      }
      
      ftit = new xImageGrabber(namIma);
      
      int width  = ftit.getWidth();
      int height = ftit.getHeight();
      int bitSiz = ftit.getNumBits();
      int nuBand = ftit.getNumBands();
      int colTyp = ftit.getColorType();
      int[] pixels;
      
      // 32-bit images are read again through xFitsTif32 to get float values; width, height, bits
      // and bands still come from the grabber.
      if (bitSiz==32) {
            float[] fpxe;
            temp = xFitsTif32.readIma(namIma);
            fpxe = (float[])temp[0];
            pixels = null;
            System.gc();

            repe[0] = fpxe;

            repe[1] = new int[]{width,height};
            repe[2] = new int[]{bitSiz,nuBand};

            return repe;
      }
      
      if (nuBand==1 && colTyp==5) {
        pixels =  ftit.getRawInpPixelsCompact();
       } else {
         pixels =  ftit.getInpPixelsCompact();
       }
      
      System.gc();
      repe[0] = pixels;
      
      repe[1] = new int[]{width,height};
      repe[2] = new int[]{bitSiz,nuBand};
      
    return repe;
    }
  
  public static Object[] readImaI(String namIma) {
      // Same as readImaI with forceGrey false.
      return readImaI(namIma, false);
    }

  /**
   * Returns int pixels with {width, height} and {bits, bands}. For .dmp files only size
   * information is returned and the pixel slot is null.
   */
  public static Object[] readImaI(String namIma, boolean forceGrey) {
      Object[] repe;
      Object[] temp;
      repe = new Object[3];
      
      xImageGrabber ftit;

      if (namIma.toLowerCase().endsWith(".dmp")) {
          temp = xDmpImages.readImaSiz(namIma);
          repe[0] = null;
          repe[1] = temp[0];
          repe[2] = temp[1];
          return repe;
      }
      
      // Only .fits is decoded here; .tif goes through the grabber below. Floats are rounded (2.5
      // gives 3), shorts are widened, and any other FITS type leaves the pixel slot null. For FITS
      // the band info always reads 32 bits, 1 band.
      if (namIma.toLowerCase().endsWith(".fits")) {
            temp = xFitsTif32.readIma(namIma);
            FileInfo info = (FileInfo)temp[1];
            int[] array = null;

            switch (info.fileType) {
              case FileInfo.GRAY32_FLOAT:
                      float[] vals = (float[])temp[0];
                      array = new int[vals.length];
                      for (int i=0; i<array.length; i++) {
                          array[i] = Math.round(vals[i]);
                      }
                      break;

              case FileInfo.GRAY16_SIGNED:
               short[] pixels = (short[])temp[0];
               array = new int[pixels.length];
               for (int i=0;i<array.length; i++) {
                        array[i] = pixels[i];
               }
               break;
            }
            repe[0] = array;
            repe[1] = new int[]{info.width,info.height};
            repe[2] = new int[]{32,1};
            return repe;
        }
        
      ftit = new xImageGrabber(namIma);
      
      int width  = ftit.getWidth();
      int height = ftit.getHeight();
      int bitSiz = ftit.getNumBits();
      int nuBand = ftit.getNumBands();
      int colTyp = ftit.getColorType();
      int[] pixels;
      
    if (nuBand==1 && colTyp==5) {
        pixels =  ftit.getRawInpPixelsCompact();
       } else {
         pixels =  ftit.getInpPixelsCompact();
       }
      
      // Grey conversion applies to color type 5 only. Each int is split into red, green and blue
      // bytes and their mean is rounded, so (30, 60, 91) becomes 60.
      if (forceGrey) {
        if (colTyp == 5) {
            for (int i = 0; i < pixels.length;i++) {
                Color col = new Color(pixels[i]);
                double cGrey = (col.getBlue()+col.getGreen()+col.getRed())/3.0;
                pixels[i] = (int)Math.round(cGrey);
            }
        }
      }
      System.gc();
      repe[0] = pixels;
      repe[1] = new int[]{width,height};
      repe[2] = new int[]{bitSiz,nuBand};
      
    return repe;
    }
  
  /**
   * Returns short pixels. As in readImaI, .dmp files give only size information and a null pixel
   * slot.
   */
  public static Object[] readImaS(String namIma) {
      Object[] repe;
      Object[] temp;
      repe = new Object[3];
      
      xImageGrabber ftit;

      if (namIma.toLowerCase().endsWith(".dmp")) {
          temp = xDmpImages.readImaSiz(namIma);
          repe[0] = null;
          repe[1] = temp[0];
          repe[2] = temp[1];
          return repe;
      }
      
      ftit = new xImageGrabber(namIma);

      int width  = ftit.getWidth();
      int height = ftit.getHeight();
      int bitSiz = ftit.getNumBits();
      int nuBand = ftit.getNumBands();
      int colTyp = ftit.getColorType();
      int[] pixels;
      
      if (nuBand==1 && colTyp==5) {
            pixels =  ftit.getRawInpPixelsCompact();
        } else {
            pixels =  ftit.getInpPixelsCompact();
        }
      
      System.gc();

      short[] eval = new short[pixels.length];

      // Three-band color type 5 images become the rounded channel mean. Every other image is cast
      // to short, which keeps the low 16 bits, so 40000 becomes -25536.
      if (nuBand==3 && colTyp==5) {
        for (int i = 0; i < pixels.length;i++) {
            Color col = new Color(pixels[i]);
            double cGrey = (col.getBlue()+col.getGreen()+col.getRed())/3.0;
            eval[i] = (short) ((int)Math.round(cGrey));
        }
        
      } else {
        for (int i = 0; i < pixels.length;i++) {
            eval[i] = (short)pixels[i];

        }
      }
      
      
      repe[0] = eval;
      repe[1] = new int[]{width,height};
      repe[2] = new int[]{bitSiz,nuBand};
      
    return repe;
    }
  
  /**
   * Returns float pixels. Unlike readImaI and readImaS, .dmp files are decoded fully, through
   * xDmpImages.readImaF.
   */
  public static Object[] readImaF(String namIma) {
      float[] fpxe;
      Object[] repe;
      Object[] temp;
      repe = new Object[3];
      
      xImageGrabber ftit;

      if (namIma.toLowerCase().endsWith(".dmp")) {
          repe =  xDmpImages.readImaF(namIma);
          return repe;
      }

      // For FITS the float array is returned as read and shorts are widened; the band info reads
      // 32 bits, 1 band.
      if (namIma.toLowerCase().endsWith(".fits")) {
            temp = xFitsTif32.readIma(namIma);
            FileInfo info = (FileInfo)temp[1];
            float[] array = null;

            switch (info.fileType) {
              case FileInfo.GRAY32_FLOAT:
                      float[] vals = (float[])temp[0];
                      array = vals;
                      break;

              case FileInfo.GRAY16_SIGNED:
               short[] pixels = (short[])temp[0];
               array = new float[pixels.length];
               for (int i=0;i<array.length; i++) {
                        array[i] = (float)pixels[i];
               }
               break;
            }
            repe[0] = array;
            repe[1] = new int[]{info.width,info.height};
            repe[2] = new int[]{32,1};
            return repe;
        }
      
      ftit = new xImageGrabber(namIma);
      
      int width  = ftit.getWidth();
      int height = ftit.getHeight();
      int bitSiz = ftit.getNumBits();
      int nuBand = ftit.getNumBands();
      int colTyp = ftit.getColorType();
      int[] pixels;
      
      // 32-bit images are read through xFitsTif32 to keep their fractional values.
      if (bitSiz==32) {
            temp = xFitsTif32.readIma(namIma);
            fpxe = (float[])temp[0];
            pixels = null;
            System.gc();
            repe[0] = fpxe;
            repe[1] = new int[]{width,height};
            repe[2] = new int[]{bitSiz,nuBand};
            return repe;
      } 
      
      if (nuBand==1 && colTyp==5) {
        pixels =  ftit.getRawInpPixelsCompact();
       } else {
         pixels =  ftit.getInpPixelsCompact();
       }
      
      System.gc();
      float[] vector = new float[pixels.length];
      
      // Colour is reduced to the unrounded channel mean, so (30, 60, 91) gives about 60.33.
      if (nuBand==3 && colTyp==5) {
        for (int i = 0; i < pixels.length;i++) {
            Color col = new Color(pixels[i]);
            vector[i] =  (col.getBlue()+col.getGreen()+col.getRed()) / 3.0f;
        }
      } else {
        for (int i = 0; i < pixels.length;i++) {
            vector[i] = (float)pixels[i];  
        }
      }
      
      repe[0] = vector;
      repe[1] = new int[]{width,height};
      repe[2] = new int[]{bitSiz,nuBand};
      
    return repe;
    }
  
  /**
   * Returns double pixels in the same slot layout; .dmp files go through xDmpImages.readImaD.
   */
  public static Object[] readImaD(String namIma) {
      Object[] repe;
      Object[] temp;
      repe = new Object[3];

      xImageGrabber ftit;

      if (namIma.toLowerCase().endsWith(".dmp")) {
            repe =  xDmpImages.readImaD(namIma);
            return repe;
        }

      // FITS shorts and floats are widened into a new double array.
      if (namIma.toLowerCase().endsWith(".fits")) {
            temp = xFitsTif32.readIma(namIma);
            FileInfo info = (FileInfo)temp[1];
            double[] array = null;

            switch (info.fileType) {
              case FileInfo.GRAY16_SIGNED: {
                  short[] pixels = (short[])temp[0];
                  array = new double[pixels.length];
                  for (int i=0;i<array.length; i++) {
                          array[i] = (double)pixels[i];
                  }
                  break; }

              case FileInfo.GRAY32_FLOAT: {
                  float[] vals = (float[])temp[0];
                  array = new double[vals.length];
                  for (int i=0; i<array.length; i++) {
                  array[i] = vals[i];
                      }
                  break; }
          }
            repe[0] = array;
            repe[1] = new int[]{info.width,info.height};
            repe[2] = new int[]{32,1};
            return repe;
      }

      ftit = new xImageGrabber(namIma);

      int width  = ftit.getWidth();
      int height = ftit.getHeight();
      int bitSiz = ftit.getNumBits();
      int nuBand = ftit.getNumBands();
      int colTyp = ftit.getColorType();
      int[] pixels;

      // 32-bit data are widened from float. Integer and colour data follow the same rules as in
      // readImaF.
      if (bitSiz==32) {
            float[] fpxe;
            temp = xFitsTif32.readIma(namIma);
            fpxe = (float[])temp[0];
            pixels = null;
            System.gc();
            double[] vector = new double[fpxe.length];

            for (int i = 0; i < fpxe.length;i++) {
                vector[i] =  (double)fpxe[i];
            }
            repe[0] = vector;
            repe[1] = new int[]{width,height};
            repe[2] = new int[]{bitSiz,nuBand};
            return repe;
        }
      if (nuBand==1 && colTyp==5) {
            pixels =  ftit.getRawInpPixelsCompact();
        } else {
           pixels =  ftit.getInpPixelsCompact();
        }

      System.gc();

      double[] vector = new double[pixels.length];

      if (nuBand==3 && colTyp==5) {
        for (int i = 0; i < pixels.length;i++) {
            Color col = new Color(pixels[i]);
            vector[i] =  (col.getBlue()+col.getGreen()+col.getRed()) / 3.0;
        }
      } else {
        for (int i = 0; i < pixels.length;i++) {
            vector[i] = (double)pixels[i];
        }
      }

    repe[0] = vector;
    repe[1] = new int[]{width,height};
    repe[2] = new int[]{bitSiz,nuBand};

    return repe;
    }

    /**
     * Uses force false, so true entries become white.
     */
    public static void writeIma(String namIma, boolean[] eval, int width, int height) {
             writeIma(namIma,eval,width,height,false);
    } 
    
    /**
     * Writes a mask as 0/255 values. force inverts it: {true, false} gives {255, 0} normally and
     * {0, 255} with force.
     */
    public static void writeIma(String namIma, boolean[] eval, int width, int height,boolean force) {
        xImageGrabber ftit;
        int maxim = 255;
        int[] pixel = new int[eval.length];
        if (force) {
            for (int i =0; i< eval.length; i++) {
                if (!eval[i]) {pixel[i] = maxim;}
            }
        } else {
            for (int i =0; i< eval.length; i++) {
                if (eval[i]) {pixel[i] = maxim;}
            }
        }
        // .dmp files receive the 0/255 ints directly.
        if (namIma.toLowerCase().endsWith(".dmp")) {
            xDmpImages.writeIma(namIma,pixel,width,height);
            return;
        }

        // A name with no '.' anywhere gets .tif appended. A dot in a directory name also counts,
        // so "out.d/img" keeps no suffix.
        if (namIma.indexOf('.')<0) {namIma = namIma+".tif";}
        
        // Writer setup shared by the single-band writers: color type 6, the size, the format name
        // taken from the suffix through getImaType, the pixel data, then the write.
        ftit = new xImageGrabber();
        ftit.setColorType(6);
        ftit.setSize(width,height);
        ftit.setImgType(getImaType(namIma));
        ftit.setOutPixels(pixel);
        ftit.writeOutImage(namIma);
        
        pixel = null;
        System.gc();
        
        return;
      }  
  
  /**
   * Writes the ints unchanged, with no clamping or scaling.
   */
  public static void writeIma(String namIma, int[] eval, int width, int height) {
        xImageGrabber ftit;

        if (namIma.toLowerCase().endsWith(".dmp")) {
             xDmpImages.writeIma(namIma,eval,width,height);
             return;
        }

        if (namIma.indexOf('.')<0) {namIma = namIma+".tif";}

        ftit = new xImageGrabber();
	ftit.setColorType(6);
        ftit.setSize(width,height);
        ftit.setImgType(getImaType(namIma));
	ftit.setOutPixels(eval);
        ftit.writeOutImage(namIma);

        eval = null;
        System.gc();
        
        return;
      }
  
  /**
   * The 16-bit writers size the image with one band and pass 2 to setOutPixels; values go through
   * unchanged.
   */
  public static void writeIma16(String namIma, int[] eval, int width, int height) {
      xImageGrabber ftit;
      
      if (namIma.toLowerCase().endsWith(".dmp")) {
            xDmpImages.writeIma(namIma,eval,width,height);
            return;
        }
      
      if (namIma.indexOf('.')<0) {namIma = namIma+".tif";}
        
      ftit = new xImageGrabber();
      ftit.setColorType(6);
      ftit.setSize(width,height,1);
      ftit.setImgType(getImaType(namIma));
      ftit.setOutPixels(eval,2);
      ftit.writeOutImage(namIma);
        
      eval = null;
      System.gc();
        
      return;
    }
  
  /**
   * Writes packed RGB ints as a 3-band colour image through setOutPixelsCompact. There is no .dmp
   * branch here.
   */
  public static void writeRgbIma(String namIma, int[] eval, int width, int height) {
      xImageGrabber ftit;
      
      if (namIma.indexOf('.')<0) {namIma = namIma+".tif";}
        
      ftit = new xImageGrabber();
      ftit.setColorType(5);
      ftit.setSize(width,height,3);
      ftit.setImgType(getImaType(namIma));
      ftit.setOutPixelsCompact(eval);
      ftit.writeOutImage(namIma);
        
      eval = null;
      System.gc();
        
      return;
    }
  
  /**
   * Colours a label image. Each positive label gets a colour from a 1024-entry ramp in random
   * order; zero becomes black and negative values white.
   */
  public static void writeRgbInd(String namIma, int[] eval, int width, int height) {
      
      // Colour map running blue -> cyan -> green -> yellow -> red
      int[][] colMap = new int[(4*256)][3];
      
      // Each of the four 256-entry segments moves one channel with exponent 0.7. At i = 128 the
      // rising channel is 255 * 0.5^0.7, about 156.
      for (int i=0; i<256;i++) {
          colMap[i][0] = 0;
          colMap[i][1] = (int)(255.0*Math.pow((i/256.0),0.7)); 
          colMap[i][2] = 255;
      
          colMap[256+i][0] = 0;
          colMap[256+i][1] = 255; 
          colMap[256+i][2] = (int)(255.0*Math.pow((1.0-i/256.0),0.7));
      
          colMap[512+i][0] = (int)(255.0*Math.pow((i/256.0),0.7));
          colMap[512+i][1] = 255; 
          colMap[512+i][2] = 0;
      
          colMap[768+i][0] = 255;
          colMap[768+i][1] = (int)(255.0*Math.pow((1.0-i/256.0),0.7)); 
          colMap[768+i][2] = 0;
      }
      
      // Labels are taken to run from 1 up to the largest value, iMa.
      int iMi = 1;
      int iMa = eval[0];
      
      for (int i = 0; i < eval.length; i++) {
          iMa = (eval[i]>iMa)? eval[i]:iMa;
        } 
      
      // Shuffle the label order so neighbouring labels get distinct colours
      int[] map = new int[iMa];
      for (int i = 0; i < iMa; i++) {
          map[i] = i;
      }
      Random rand = new Random();
      int swp;
      
      // Each position is swapped with a random one. Random has no seed, so the colours differ from
      // run to run.
      for (int i = 0; i < iMa; i++) {
          int r = rand.nextInt(iMa);
          swp = map[r];
          map[r] = map[i];
          map[i] = swp; 
      } 
      
      int[] rgbeval = new int[eval.length];
      for (int i = 0; i< eval.length; i++) {
          rgbeval[i] = 0;
          if (eval[i]>0) {
              int ind = 255;
              // A single label (iMa = 1) uses entry 255, the end of the first segment.
              if (iMi!=iMa) {
                // Integer arithmetic gives (iMa - 1) * (label - 1) / (iMa - 1), which is label - 1
                // for labels up to iMa. With iMa = 5, label 3 gives 2; if map[2] = 4, the colour
                // entry is 4 * 1024 / 5 = 819.
                int ind1 = Math.round((map.length-1)*(eval[i]-iMi)/(iMa-iMi));
                if (ind1<0) {ind1 = 0;}
                if (ind1>=iMa) {ind1 = iMa-1;}
                ind = map[ind1]*colMap.length/map.length;
              }
              rgbeval[i] = new Color(colMap[ind][0],colMap[ind][1],colMap[ind][2]).getRGB();
          } else if (eval[i]<0) {
              rgbeval[i] = new Color(255,255,255).getRGB();
          } else if (eval[i]==0) {
              rgbeval[i] = new Color(0,0,0).getRGB();
          }
      }
      // The packed colours go to writeRgbIma, so the format follows the name's suffix.
      writeRgbIma(namIma, rgbeval, width, height);
  }
  
  /**
   * norm true: values are stretched over the full 0..255 range.
   */
  public static void writeIma(String namIma, float[] eval, int width, int height) {
         writeIma(namIma,eval,width,height,true);
  }
  
  /**
   * With norm, the extremes map to 0 and 255: with min 10 and max 30, the value 20 becomes
   * round(127.5) = 128. Without norm, values are rounded and clamped, so -3 becomes 0 and 300
   * becomes 255.
   */
  public static void writeIma(String namIma, float[] eval, int width, int height, boolean norm) {
        xImageGrabber ftit;
        
        if (namIma.toLowerCase().endsWith(".dmp")) {
            xDmpImages.writeIma(namIma,eval,width,height);
            return;
        }

        if (namIma.indexOf('.')<0) {namIma = namIma+".tif";}
        
        ftit = new xImageGrabber();
        ftit.setColorType(6);
        ftit.setSize(width,height);
        ftit.setImgType(getImaType(namIma));
        
        int iMaxi = 255;
        int iMini = 0;
        float maxi, mini;
        int[] out = new int[eval.length];
        
        if (norm) {
            maxi = eval[0];
            mini = eval[0];
            for (int i=0; i<eval.length;i++) {
                mini = (eval[i]<mini)? eval[i] : mini;
                maxi = (eval[i]>maxi)? eval[i] : maxi;
            } 
            for (int i=0; i<eval.length;i++) {
                out[i] = Math.round(((float)iMaxi)*(eval[i]-mini)/(maxi-mini));
            }
         } else {
             int tmp;
             for (int i=0; i<eval.length; i++) {
                 tmp = Math.round(eval[i]);
                 tmp = (tmp<iMini)? iMini : tmp;
                 out[i] = (tmp>iMaxi)? iMaxi: tmp;
             }
         }
        
        
		
	ftit.setOutPixels(out);
        ftit.writeOutImage(namIma);
        
        out = null;
        eval = null;
        System.gc();
        
        return;
      }  
  
  /**
   * Shorts are widened, keeping their sign, before the 16-bit write.
   */
  public static void writeIma16(String namIma, short[] eval, int width, int height) {
      xImageGrabber ftit;
      
      if (namIma.toLowerCase().endsWith(".dmp")) {
            xDmpImages.writeIma(namIma,eval,width,height);
            return;
        }
      
      if (namIma.indexOf('.')<0) {namIma = namIma+".tif";}
        
      ftit = new xImageGrabber();
      ftit.setColorType(6);
      ftit.setSize(width,height,1);
      ftit.setImgType(getImaType(namIma));
      int[] out = new int[eval.length];
      for (int i=0;i<eval.length;i++) {
          out[i] = (int) eval[i];
      }
      ftit.setOutPixels(out,2);
      ftit.writeOutImage(namIma);
        
      eval = null;
      System.gc();
        
      return;
    }  
  
  /**
   * The cast truncates toward zero: 3.9 becomes 3 and -3.9 becomes -3.
   */
  public static void writeIma16(String namIma, float[] eval, int width, int height) {
      xImageGrabber ftit;
      
      if (namIma.toLowerCase().endsWith(".dmp")) {
            xDmpImages.writeIma(namIma,eval,width,height);
            return;
        }
      
      if (namIma.indexOf('.')<0) {namIma = namIma+".tif";}
        
      ftit = new xImageGrabber();
      ftit.setColorType(6);
      ftit.setSize(width,height,1);
      ftit.setImgType(getImaType(namIma));
      int[] out = new int[eval.length];
      for (int i=0;i<eval.length;i++) {
          out[i] = (int) eval[i];
      }
      ftit.setOutPixels(out,2);
      ftit.writeOutImage(namIma);
        
      eval = null;
      System.gc();
        
      return;
    }  
  
  /**
   * 32-bit float output goes to xFitsTif32 with no info string.
   */
  public static void writeIma32(String namIma, float[] eval, int width, int height) {
      xFitsTif32.writeIma(namIma, eval, width, height, null);
    }
  
  /**
   * Same, passing info through to xFitsTif32.
   */
  public static void writeIma32(String namIma, float[] eval, int width, int height, String info) {
      xFitsTif32.writeIma(namIma, eval, width, height, info);
    }
  
  
  /**
   * Maps iMin..iMax linearly onto 0..255 and clamps. With 0..1000, the value 500 gives
   * round(127.5) = 128 and 2000 gives 255. There is no .dmp branch.
   */
  public static void writeIma(String namIma, float iMin, float iMax, float[] eval, int width, int height) {
        xImageGrabber ftit;

        if (namIma.indexOf('.')<0) {namIma = namIma+".tif";}

        ftit = new xImageGrabber();
        ftit.setColorType(6);
        ftit.setSize(width,height);
        ftit.setImgType(getImaType(namIma));

        int[] out = new int[eval.length];

        for (int i=0; i<eval.length; i++) {
            out[i] = Math.round(255.0f*(eval[i]-iMin)/(iMax-iMin));
            out[i] = Math.min(out[i], 255);
            out[i] = Math.max(out[i], 0);
        }

        ftit.setOutPixels(out);
        ftit.writeOutImage(namIma);

        out = null;
        eval = null;
        System.gc();

        return;
      }
  
  /**
   * Double version of the float writer; it normalises by default.
   */
  public static void writeIma(String namIma, double[] eval, int width, int height) {
         writeIma(namIma,eval,width,height,true);
  }
  
  /**
   * Same rules as the float version, computed in double.
   */
  public static void writeIma(String namIma, double[] eval, int width, int height, boolean norm) {
        xImageGrabber ftit;
        
        if (namIma.toLowerCase().endsWith(".dmp")) {
            xDmpImages.writeIma(namIma,eval,width,height);
            return;
        }

        if (namIma.indexOf('.')<0) {namIma = namIma+".tif";}
        
        ftit = new xImageGrabber();
        ftit.setColorType(6);
        ftit.setSize(width,height);
        ftit.setImgType(getImaType(namIma));
        
        int iMaxi = 255;
        int iMini = 0;
        double maxi, mini;
        int[] out = new int[eval.length];
        
        if (norm) {
            maxi = eval[0];
            mini = eval[0];
            for (int i=0; i<eval.length;i++) {
                mini = (eval[i]<mini)? eval[i] : mini;
                maxi = (eval[i]>maxi)? eval[i] : maxi;
            } 
            for (int i=0; i<eval.length;i++) {
                out[i] = (int)Math.round(((double)iMaxi)*(eval[i]-mini)/(maxi-mini));
            }
         } else {
             int tmp;
             for (int i=0; i<eval.length; i++) {
                 tmp = (int)Math.round(eval[i]);
                 tmp = (tmp<iMini)? iMini : tmp;
                 out[i] = (tmp>iMaxi)? iMaxi: tmp;
             }
         }
        
        
		
	ftit.setOutPixels(out);
        ftit.writeOutImage(namIma);
        
        out = null;
        eval = null;
        System.gc();
        
        return;
    }

/*
 * Class for exporting images and volumes toward the hard disk
 */


    public static void writeIma16(String name, double[] pixels, int width, int height) {
 
	// Double 16-bit writer; as in the float version, the cast truncates toward zero.
	if (name.toLowerCase().endsWith(".dmp")) {
	    xDmpImages.writeIma(name, pixels, width, height);
	    return;
	}

	if (name.indexOf('.') < 0)
	    name += ".tif";

	xImageGrabber xImg = new xImageGrabber();
	xImg.setColorType(6);
	xImg.setSize(width, height, 1);
	xImg.setImgType(xImageVolIO.getImaType(name));

	int[] newpixels = new int[pixels.length];
	for (int i=0; i<pixels.length; i++)
	    newpixels[i] = (int) pixels[i];

	xImg.setOutPixels(newpixels, 2);

	xImg.writeOutImage(name);

	xImg = null;
	System.gc();
    }

    /**
     * Values are narrowed to float before the 32-bit write, so precision beyond float is lost.
     */
    public static void writeIma32(String name, double[] pixels, int width, int height) {
	float[] newino = new float[pixels.length];
	for (int i=0; i<pixels.length; i++)
	    newino[i] = (float) pixels[i];
	xFitsTif32.writeIma(name, newino, width, height, null);
    }

    /**
     * units is passed through as the info string for xFitsTif32.
     */
    public static void writeIma32(String name, double[] pixels, int width, int height,
						String units) {
	float[] newino = new float[pixels.length];
	for (int i=0; i<pixels.length; i++)
	    newino[i] = (float) pixels[i];
	xFitsTif32.writeIma(name, newino, width, height, units);
    }

    /**
     * Like the float range writer: low..high map to 0..255 with clamping, so 1.5 in 0..3 gives
     * round(127.5) = 128.
     */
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
	// Defaults for the slice-series writers: autoRange off and 8 bits.
	writeVol(path, volName, false, false, vIn, dims, voxSiz);
    }

    public static void writeVol(String path, String volName, boolean autoRange, 
				double[] vIn, int[] dims, double[] voxSiz) {
	// 8-bit output with optional autoRange.
	writeVol(path, volName, autoRange, false, vIn, dims, voxSiz);
    }

    public static void writeVol(String path, String volName, float[] vIn, 
				int[] dims, double[] voxSiz) {
	// Float version of the defaults above.
	writeVol(path, volName, false, false, vIn, dims, voxSiz);
    }

    public static void writeVol(String path, String volName, boolean autoRange, 
				float[] vIn, int[] dims, double[] voxSiz) {
	writeVol(path, volName, autoRange, false, vIn, dims, voxSiz);
    }

    public static void writeVol(String path, String volName, boolean autoRange, 
				int[] vIn, int[] dims, double[] voxSiz) {
	// Int input with 8-bit output.
	writeVol(path, volName, autoRange, false, vIn, dims, voxSiz);
    }

    public static void writeVol(String path, String volName, boolean[] vIn, 
				int[] dims, double[] voxSiz) {
	// The false here is is16bit for the boolean writer, so masks are written as 0/255.
	writeVol(path, volName, false, vIn, dims, voxSiz);
    }

    /**
     * Converts to ints, then hands off to the int slice writer. autoRange stretches the data's
     * min..max onto 0..255 or 0..65535; otherwise values are rounded and clamped to that range.
     * Example, 8 bits with autoRange and data in -1..1: the value 0 becomes round(127.5) = 128.
     */
    public static void writeVol(String path, String volName, boolean autoRange, 
				boolean is16bit, double[] vIn, int[] dims, double[] voxSiz) {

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
		vol[i] = (int) Math.round(vIn[i]);
		if (vol[i] < 0) vol[i] = 0;
		else if (vol[i] > range) vol[i] = (int) range;
	    }
	}

	// Do I have to create the directory ?

	File dir = new File(path);
	// The directory must exist before xVoxSiz.txt and the slices are written into it.
	if (!dir.exists())
	    dir.mkdirs();

	// The recorded range is the data's min and max under autoRange, and 0..range otherwise.
	// Readers that find a range other than 0..255 map the stored values back onto it. The slice
	// writers receive null, so they do not write the file again.
	if (voxSiz != null)
	    xImageVolIO.writeVoxSiz(path, voxSiz,
				    new double[]{min, max});
	if (is16bit) 
	    writeVol16(path, volName, vol, dims, null);
	else 
	    writeVol(path, volName, vol, dims, null);

    }

    /**
     * Float twin of the double writer, with the same range rules and hand-off.
     */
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

    /**
     * Int twin. Without autoRange the values are only clamped, since they are already whole
     * numbers.
     */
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

    /**
     * Any nonzero byte becomes the top value (255 or 65535) and zero stays 0. voxSiz is passed on,
     * so the slice writer writes xVoxSiz.txt again after the range written here.
     */
    public static void writeVol(String path, String volName, 
				boolean is16bit, byte[] vol, 
				int[] dims, double[] voxSiz) {

	int[] newvol = new int[vol.length];
	double range = 255;
	if (is16bit) range = 65535;

	for (int i=0; i<vol.length; i++) 
	    if (vol[i] != 0)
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
    /**
     * Same for boolean masks: true becomes the top value.
     */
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

    /**
     * Gives every distinct label its own colour. indexOf maps a label v to its position in the
     * unique array through v - min, and that position picks the palette entry; the first unique
     * value gets black.
     */
    public static void writeIndVolRGB(String path, String volName, int[] vol, 
				int[] dims, double[] voxSiz) {

	int[] rgbVol = new int[vol.length];

	int[] unique = xUnique.getUnique(vol);

	int max = Integer.MIN_VALUE;
	int min = Integer.MAX_VALUE;
	for (int i=0; i<unique.length; i++) {
	    if (unique[i] > max) max = unique[i];
	    if (unique[i] < min) min = unique[i];
	}
	int[] indexOf = new int[max-min+1];
	for (int i=0; i<unique.length; i++)
	    indexOf[unique[i]-min] = i;
	
	// Start a LUT

	int[][] lut = new int[unique.length][3];

	// First value is black

	lut[0][0] = 0;
	lut[0][1] = 0;
	lut[0][2] = 0;

	// par is the number of levels per channel, chosen so that par^3 candidate colours can cover
	// all labels; the levels are 0, 255/par, 2*255/par and so on.
	int par = (int) Math.ceil(Math.pow(lut.length,1./3.));
	int val = 1, thr = 100, i = 0;
	// Candidates are tried in order and kept only if some channel exceeds 100 and the channels are
	// not all equal. With 9 labels, par = 3 and the levels are 0, 85 and 170: (0,0,0) and (85,0,0)
	// are skipped and (170,0,0) becomes entry 1.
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

	// Without a range argument, writeVoxSiz records 0..255.
	if (voxSiz != null)
	    xImageVolIO.writeVoxSiz(path, voxSiz);

	// Slices are written as packed colour with a null voxel size, so the file just written is
	// kept.
	writeVolRGB(path, volName, rgbVol, dims, null);
    }

    /**
     * Maps values onto a 1024-colour ramp running from blue through cyan, green and yellow to red.
     * autoRange stretches min..max onto 0..1023; otherwise values are clamped. With autoRange and
     * data 0..2046, the value 1023 gives round(511.5) = 512, the first entry of the third segment,
     * which is pure green.
     */
    public static void writeVolRGB(String path, String volName, boolean autoRange, 
				int[] vIn, int[] dims, double[] voxSiz) {

	int[] vol = new int[vIn.length];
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

	for (int i=0; i<vIn.length; i++) {
	    vol[i] = new Color(lut[vol[i]][0],
				  lut[vol[i]][1],
				  lut[vol[i]][2]).getRGB();
	}

	// Do I have to create the directory ?

	File dir = new File(path);
	if (!dir.exists())
	    dir.mkdirs();

	// The range recorded is the data's extremes under autoRange, and 0..1023 otherwise.
	if (voxSiz != null)
	    xImageVolIO.writeVoxSiz(path, voxSiz, new double[]{min, max});
	writeVolRGB(path, volName, vol, dims, null);

    }

    /**
     * Writes an int volume as 8-bit slices after clamping to 0..255. Slice files are named
     * path/volName + index + ".tif", with the index zero-padded to ceil(log10(slices)) digits: 50
     * slices give two digits, x00 to x49.
     */
    public static void writeVol(String path, String volName, int[] vol, 
				int[] dims, double[] voxSiz) {

	int[] newvol = new int[vol.length];
	double range = 255;

	for (int i=0; i<vol.length; i++) {
	    newvol[i] = vol[i];
	    if (newvol[i] < 0) newvol[i] = 0;
	    else if (newvol[i] > range) newvol[i] = (int) range;
	}


	// Do I have to create the directory ?

	File dir = new File(path);
	if (!dir.exists())
	    dir.mkdirs();

	if (voxSiz != null)
	    xImageVolIO.writeVoxSiz(path, voxSiz, new double[]{0, range});

	// A null name falls back to "x".
	if (volName == null) volName = "x";
	// dims[0] goes to setSize as the first size, and slice sl starts at offset sl * dims[0] *
	// dims[1] in the flat volume.
	int rows = dims[0], cols = dims[1], slices = dims[2];
	int len = (int) Math.ceil(Math.log((double) slices)/Math.log(10.));

	for (int sl=0; sl<slices; sl++) {
	    String name = xFormat.sprintf("%s/%s%0"+len+"d.tif",
				   new xParam().put(path).put(volName)
				   .put(sl));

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

    /**
     * Writes 16-bit slices without clamping; the recorded range comes from xMinMax.minmax of the
     * data.
     */
    public static void writeVol16(String path, String volName, int[] vol, 
				  int[] dims, double[] voxSiz) {

	// Do I have to create the directory ?
	File dir = new File(path);
	if (!dir.exists())
	    dir.mkdirs();
	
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

    /**
     * Float input is truncated toward zero, voxel by voxel, before the 16-bit write.
     */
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

    /**
     * Writes float slices through writeIma32, one .tif per slice, keeping the values as they are.
     */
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

    /**
     * Doubles are narrowed to float for each slice.
     */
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

    /**
     * Slice sl is the row vol[sl] instead of an offset into a flat array.
     */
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

	    float[] pixels = new float[rows*cols];
	    for (int i=0; i<rows*cols; i++) 
		pixels[i] = vol[sl][i];

	    xImageVolIO.writeIma32(name, pixels, rows, cols);
	}
    }

    /**
     * Same for double rows, narrowed to float.
     */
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

    /**
     * Packed RGB ints are written per slice as 3-band colour images with color type 5; xVoxSiz.txt
     * gets 0..255.
     */
    public static void writeVolRGB(String path, String volName, int[] vol, 
				   int[] dims, double[] voxSiz) {

	// Do I have to create the directory ?

	File dir = new File(path);
	if (!dir.exists())
	    dir.mkdirs();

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
	    xImg.setColorType(5);
	    xImg.setSize(rows, cols, 3);
	    xImg.setImgType(xImageVolIO.getImaType(name));
	    xImg.setOutPixelsCompact(pixels);
	    xImg.writeOutImage(name);
	}

    }

    public static void writeVol(String path, String volName, boolean autoRange, 
				double[][] vIn, int[] dims, double[] voxSiz) {
	// Delegates with 8-bit output.
	writeVol(path, volName, autoRange, false, vIn, dims, voxSiz);
    }


	/**
	 * Short forms of the row writers below, with 8-bit output. The boolean form passes false as
	 * matchScale16.
	 */
	public static void writeVol(String outDirectory, String tagImages, boolean matchScale, float[][] outPixels,int[] size,double[] voxSiz) {writeVol(outDirectory,tagImages,matchScale,false,outPixels,size,voxSiz);}
	public static void writeVol(String outDirectory, String tagImages, boolean matchScale, int[][] outPixels,int[] size,double[] voxSiz) {writeVol(outDirectory,tagImages,matchScale,false,outPixels,size,voxSiz);}
        public static void writeVol(String outDirectory, String tagImages, boolean[][] outPixels,int[] size,double[] voxSiz) {writeVol(outDirectory,tagImages,false,outPixels,size,voxSiz);}
	/**
	 * Row-per-slice version of the double writer. matchScale stretches the min..max over all
	 * slices onto 0..255 (0..65535 with matchScale16); otherwise values are rounded and clamped.
	 * It returns without writing when the array or its first row is null.
	 */
	public static void writeVol(String outDirectory, String tagImages, boolean matchScale, boolean matchScale16, double[][] outPixels,int[] size,double[] voxSiz) {
		if (outPixels == null || outPixels[0] == null || outPixels.length == 0) return;
		// Every output row is sized like the first input row.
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
		// The recorded range is the data's min and max under matchScale, and 0..scal otherwise.
		if (voxSiz != null) writeVoxSiz(outDirectory,voxSiz,new double[]{minVal,maxVal});
		// The slice writers get a null voxel size, so the range just recorded is kept; the 16-bit
		// row writer would otherwise record -32768..32767.
		if (matchScale16) writeVol16(outDirectory,tagImages,oPixels,size, null);
		else writeVol(outDirectory,tagImages,oPixels,size, null);

	}
	/**
	 * Float rows, with the same rules as the double version.
	 */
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

	/**
	 * Int rows. Without matchScale the values are only clamped.
	 */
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

	/**
	 * Nonzero bytes become 255, or 65535 with matchScale16; the recorded range is 0..scal.
	 */
	public static void writeVol(String outDirectory, String tagImages, boolean matchScale16, byte[][] outPixels,int[] size,double[] voxSiz) {
		if (outPixels == null || outPixels[0] == null || outPixels.length == 0) return;
		int[][] oPixels = new int[outPixels.length][outPixels[0].length];
		int scal=255; if (matchScale16) scal=65535;
		for (int x=0; x < oPixels.length; x++)
			for (int y=0; y < oPixels[x].length; y++) {
				if (outPixels[x][y] != 0) oPixels[x][y] = scal; }
		File outDir = new File(outDirectory);
		if (!outDir.exists()) outDir.mkdirs();
		if (voxSiz != null) writeVoxSiz(outDirectory,voxSiz,new double[]{0,scal});
		if (matchScale16) writeVol16(outDirectory,tagImages,oPixels,size, null);
		else writeVol(outDirectory,tagImages,oPixels,size, null);
	}

	/**
	 * Boolean rows: true becomes the top value.
	 */
	public static void writeVol(String outDirectory, String tagImages, boolean matchScale16, boolean[][] outPixels,int[] size,double[] voxSiz) {
		if (outPixels == null || outPixels[0] == null || outPixels.length == 0) return;
		int[][] oPixels = new int[outPixels.length][outPixels[0].length];
		int scal=255; if (matchScale16) scal=65535;
		for (int x=0; x < oPixels.length; x++)
			for (int y=0; y < oPixels[x].length; y++) {
				if (outPixels[x][y]) oPixels[x][y] = scal; }
		File outDir = new File(outDirectory);
		if (!outDir.exists()) outDir.mkdirs();
		if (voxSiz != null) writeVoxSiz(outDirectory,voxSiz,new double[]{0,scal});
		if (matchScale16) writeVol16(outDirectory,tagImages,oPixels,size, null);
		else writeVol(outDirectory,tagImages,oPixels,size, null);
	}

	/**
	 * Label colouring for slice rows, built like the flat writeIndVolRGB. With two labels, r = 2
	 * and the levels are 0 and 127: black is entry 0, the candidate (0,0,0) is rejected at tot = 0
	 * and (127,0,0) becomes entry 1.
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
		int[] indexes1 = new int[max-min+1];
		for (int i=0; i < indexes.length; i++) {
			indexes1[indexes[i]-min] = i;
		}
		int[][] colors = new int[indexes.length][3];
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
			colors[index][0] = (int)(255*i1/r);
			colors[index][1] = (int)(255*i2/r);
			colors[index][2] = (int)(255*i3/r);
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
		// The two-argument writeVoxSiz records the default range 0..255.
		if (voxSiz != null) writeVoxSiz(outDirectory,voxSiz);
		writeVolRGB(outDirectory,tagImages,oPixels,size, null);
	}

	/**
	 * Rows are mapped onto the 1024-colour ramp; scaling and clamping follow the flat writeVolRGB
	 * with autoRange.
	 */
	public static void writeVolRGB(String outDirectory, String tagImages, boolean matchScale, int[][] outPixels,int[] size,double[] voxSiz) {
		if (outPixels == null || outPixels[0] == null || outPixels.length == 0) return;
		int[][] oPixels = new int[outPixels.length][outPixels[0].length];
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
	 * Clamps the rows to 0..255 and writes them as 8-bit slices. Row i becomes slice i, and the
	 * name padding follows ceil(log10(slices)) as in the flat writer.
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
			grab.setSize(width,height);
			grab.setImgType(getImaType(imFile));
			grab.setOutPixels(oPixels[i]);
			grab.writeOutImage(imFile);
		}

	}

	/**
	 * Rows are written unchanged as 16-bit slices; when voxSiz is given, the recorded range is
	 * -32768..32767.
	 */
	public static void writeVol16(String outDirectory, String tagImages, int[][] outPixels,int[] size,double[] voxSiz) {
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
			grab = new xImageGrabber();
			grab.setColorType(6);
			grab.setSize(width,height,1);
			grab.setImgType(getImaType(imFile));
			grab.setOutPixels(outPixels[i],2);
			grab.writeOutImage(imFile);
		}
	}

	/**
	 * Float rows are truncated toward zero into a new int array per slice.
	 */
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
	 * Each row is already packed RGB and is written as a 3-band colour slice.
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

	/**
	 * Reads the volume as int.
	 */
	public static Object[] readVol(String inDirectory)
		{return readVol(inDirectory,'i');}
	/**type can be 'i' for integer, 'f' for single precision float, or 'd' for double*/
	public static Object[] readVol(String inDirectory, char type) {
		// Slice files come from listFiles with the image filter, and the slice order is the order
		// listFiles returns. No files gives null.
		String[] images = xList.listFiles(inDirectory, new xImageFileFilter());
		if (images.length == 0) return null;
		// The first file fixes width, height, bit depth and colour type for the whole volume.
		xImageGrabber grab = new xImageGrabber(images[0]);
		int colortype = grab.getColorType();
		int width = grab.getWidth();
		int height = grab.getHeight();
		int length = images.length;
		int imageType = grab.getNumBits();
		grab.getNumBands();
		colortype = grab.getColorType();
		// The product is taken in double, so sizes beyond the int range are caught before
		// allocation.
		if ((double)width*(double)height*(double)length >
				Math.pow(2.0,31.0)-1) {
			throw new IllegalArgumentException("volume size larger than 2^31");
		}
		int[] imPixelsInt = null;
		float[] imPixelsFloat = null;
		int temp = 0;
		// 32-bit slices are read as floats. Other depths are read as raw ints, and each of those
		// slices is checked against the first image's size.
		if (imageType == 32) {
			imPixelsFloat = new float[width*height*length];
			temp = 0;
			for (int i=0;i < images.length; i++) {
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
				if (grab1.getWidth() != width || grab1.getHeight() != height)
					throw new IllegalArgumentException("all images must have the same size");
				int[] imPixels = grab1.getRawInpPixelsCompact();
				for (int k=0; k < width*height; k++)
					imPixelsInt[temp++] = imPixels[k];
			}
		}
		Object imPixels = imPixelsInt;
		double[] voxSiz = readVoxSiz(inDirectory);
		// Without xVoxSiz.txt the range is 0..255 and no rescaling happens.
		double oldMin = 0, oldMax = 255;
		if (voxSiz != null) {oldMin = voxSiz[3]; oldMax = voxSiz[4];}
		// The range stored by writeVoxSiz comes back as voxSiz[3] and voxSiz[4]. A range of
		// exactly 0..255 (0..65535 for 16-bit slices), or no file at all, means the stored values
		// are used as they are. Any other range is mapped back from 0..255 to that range below.
		if (oldMin == 0 && (oldMax == 255 || (imageType == 16 && oldMax == 65535))) {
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
					// Rescaling example: with a recorded range of -1..1, a stored 128 becomes 2 *
					// 128 / 255 - 1, about 0.0039, and rounds to 0 for type 'i'.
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
		// Without xVoxSiz.txt there are six entries {width, height, slices, data, colour type,
		// file names}; with it there are nine, with the voxel sizes inserted after data. A type
		// other than 'i', 'f' or 'd' returns the int array that was read, which is null for 32-bit
		// slices.
		if (voxSiz == null)
			return new Object[]{new Integer(width),new Integer(height),new Integer(length),
				imPixels,new Integer(colortype),images};
		else
			return new Object[]{new Integer(width),new Integer(height),new Integer(length),
				imPixels,new Double(voxSiz[0]),new Double(voxSiz[1]),new Double(voxSiz[2]),new Integer(colortype),images};
	}


/*
 * Methods to read an image volume: the volume is in fact a set of slices saved
 * in a folder. All images must have the same sizes.
 * <br />It reads only those files that fulfill the xImageFileFilter filter.
 * <br />Data are returned in an object array depending on provided parameters.
 * With vox = double[3]:
 * <br />Object[12] result = {
 * <br /> sizx, sizy, sizz : dim. of vol
 * <br /> vol : values of vol
 * <br /> vox[0], vox[1], vox[2] : voxel size
 * <br /> min, max : min and max values of vol
 * <br /> colorType : color type of the images
 * <br /> numBits : number of bits
 * <br /> numBands : number of bands
 * <br />}
 * <br />If the voxel size cannot be read, vox is left out and the result is an Object[9].
 */

    /**
     * Read a volume of images, all images must have the same dimensions.
     * Data are normalised between 0 and 255, if normalise == true
     */
    public static Object[] readVol(String folder, char type, boolean normalise) {

        // Lists slices like the other readers. Unlike readVol(folder, type), it ignores the range
        // in xVoxSiz.txt and takes only the voxel sizes from it.
        String[] files = xList.listFiles(folder, new xImageFileFilter());
        if (files.length == 0) {
            return null;
        }
        xImageGrabber grb = new xImageGrabber(files[0]);

        int colorType = grb.getColorType();
        int sizx = grb.getWidth();
        int sizy = grb.getHeight();
        int sizz = files.length;
        int numBits = grb.getNumBits();
        int numBands = grb.getNumBands();
        grb.getColorType();


        // test size
        double N = (double) sizx * sizy;
        N *= sizz;
        // The product was built in double, so this catches volumes too large for an int-indexed
        // array.
        if (N > Math.pow(2, 31) - 1) {
            throw new IllegalArgumentException("volume size larger than 2^31");
        }

        // read data
        float[] pixf = null;
        int[] pixi = null;

        if (numBits == 32) { // float type
            pixf = new float[sizx * sizy * sizz];

            int ss = 0;
            for (int i = 0; i < files.length; i++) {
                float[] pix = (float[]) xFitsTif32.readIma(files[i])[0];
                for (int k = 0; k < sizx * sizy; k++) {
                    pixf[ss++] = pix[k];
                }
            }
            System.gc();
        } else {
            pixi = new int[sizx * sizy * sizz];
            int ss = 0;
            for (int i = 0; i < files.length; i++) {
                xImageGrabber gr2 = new xImageGrabber(files[i]);
                if (gr2.getWidth() != sizx || gr2.getHeight() != sizy) {
                    throw new IllegalArgumentException("all images must have the same size");
                }
                int[] pix = gr2.getRawInpPixelsCompact();
                for (int k = 0; k < sizx * sizy; k++) {
                    pixi[ss++] = pix[k];
                }
            }
        }

        //data
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;

        // find min-max
        if (numBits == 32) { // float type
            for (int i = 0; i < sizx * sizy * sizz; i++) {
                if (pixf[i] < min) {
                    min = pixf[i];
                }
                if (pixf[i] > max) {
                    max = pixf[i];
                }
            }
        } else {
            for (int i = 0; i < sizx * sizy * sizz; i++) {
                if (pixi[i] < min) {
                    min = pixi[i];
                }
                if (pixi[i] > max) {
                    max = pixi[i];
                }
            }
        }

        double[] vox = readVoxSiz(folder);  // may be null!


        Object data = pixi;
        // Normalising maps min..max onto 0..255: with min 100 and max 300, the value 200 becomes
        // 127.5, which rounds to 128 for 'i'.
        if (normalise) {
            switch (type) {
                case 'i':
                    int[] datai = new int[sizx * sizy * sizz];
                    if (numBits == 32) { // float type
                        for (int i = 0; i < pixf.length; i++) {
                            datai[i] = (int) Math.round(255.0 * (pixf[i] - min) / (max - min));
                        }
                    } else {
                        for (int i = 0; i < pixi.length; i++) {
                            datai[i] = (int) Math.round(255.0 * (pixi[i] - min) / (max - min));
                        }
                    }
                    data = datai;
                    break;
                case 'f':
                    float[] dataf = new float[sizx * sizy * sizz];
                    if (numBits == 32) { // float type
                        for (int i = 0; i < pixf.length; i++) {
                            dataf[i] = (float) (255.0 * (pixf[i] - min) / (max - min));
                        }
                    } else {
                        for (int i = 0; i < pixi.length; i++) {
                            dataf[i] = (float) (255.0 * (pixi[i] - min) / (max - min));
                        }
                    }
                    data = dataf;
                    break;
                case 'd':
                    double[] datad = new double[sizx * sizy * sizz];
                    if (numBits == 32) { // float type
                        for (int i = 0; i < pixf.length; i++) {
                            datad[i] = (255.0 * (pixf[i] - min) / (max - min));
                        }
                    } else {
                        for (int i = 0; i < pixi.length; i++) {
                            datad[i] = (255.0 * (pixi[i] - min) / (max - min));
                        }
                    }
                    data = datad;
                    break;
            }
        } else { // do not normalise
            switch (type) {
                case 'i':
                    if (numBits == 32) { // float type
                        int[] datai = new int[pixf.length];
                        for (int i = 0; i < pixf.length; i++) {
                            datai[i] = Math.round(pixf[i]);
                        }
                        data = datai;
                    } else { // native int type
                        // For 'i', raw int slices are returned without copying.
                        data = pixi;
                    }
                    break;
                case 'f':
                    if (numBits == 32) { // float type
                        data = pixf;
                    } else {
                        float[] dataf = new float[pixi.length];
                        for (int i = 0; i < pixi.length; i++) {
                            dataf[i] = pixi[i];
                        }
                        data = dataf;
                    }
                    break;
                case 'd':
                    double[] datad = new double[sizx * sizy * sizz];
                    if (numBits == 32) { // float type
                        for (int i = 0; i < pixf.length; i++) {
                            datad[i] = pixf[i];
                        }
                        data = datad;
                    } else {
                        for (int i = 0; i < pixi.length; i++) {
                            datad[i] = pixi[i];
                        }
                        data = datad;
                    }
                    break;
            }
        }


        if (null == vox) {
            return new Object[]{
                new Integer(sizx), new Integer(sizy), new Integer(sizz),
                data,
                new Float(min), new Float(max), new Integer(colorType), new Integer(numBits), new Integer(numBands)
            };
        }
        return new Object[]{
            new Integer(sizx), new Integer(sizy), new Integer(sizz),
            data,
            new Double(vox[0]), new Double(vox[1]), new Double(vox[2]),
            new Float(min), new Float(max), new Integer(colorType), new Integer(numBits), new Integer(numBands)
        };
    }

    /**
     * Read a volume of images as an array of slices, all images must have the same dimensions.
     * The target type is declared through 'type'; 'D' and 'F' give int data for images
     * with more than one band. Data are normalised between 0 and 255, if normalise == true
     */
    public static Object[] nreadVol(String folder, char type, boolean normalise) {

        // Returns one array per slice. Without normalise, each slice is read once, straight into
        // its target array.
        String[] files = xList.listFiles(folder, new xImageFileFilter());
        if (files.length == 0) {
            return null;
        }
        xImageGrabber grb = new xImageGrabber(files[0]);

        int colorType = grb.getColorType();
        int sizx = grb.getWidth();
        int sizy = grb.getHeight();
        int sizz = files.length;
        int numBits = grb.getNumBits();
        int numBands = grb.getNumBands();


        // These defaults are replaced in both branches below.
        float min = 0;
        float max = 255;

        double[] vox = readVoxSiz(folder);  // may be null!

        Object data = null;

        // Normalising needs the extremes of the whole volume, so all slices are read first and
        // converted afterwards.
        if (normalise) {
            float[][] fpixf = null;
            int[][] fpixi = null;

            // read data first to estimate min-max for normalisation
            if (numBits == 32) { // float type
                fpixf = new float[sizz][];
                for (int i = 0; i < sizz; i++) {
                    fpixf[i] = (float[]) xFitsTif32.readIma(files[i])[0];
                }
            } else {
                fpixi = new int[sizz][];
                for (int i = 0; i < sizz; i++) {
                    xImageGrabber gr2 = new xImageGrabber(files[i]);
                    if (gr2.getWidth() != sizx || gr2.getHeight() != sizy) {
                        throw new IllegalArgumentException("all images must have the same size");
                    }
                    fpixi[i] = gr2.getRawInpPixelsCompact();
                }
            }

            //data
            min = Float.MAX_VALUE;
            max = -Float.MAX_VALUE;

            // find min-max
            if (numBits == 32) { // float type
                for (int i = 0; i < sizz; i++) {
                    for (int k = 0; k < sizx * sizy; k++) {
                        if (fpixf[i][k] < min) {
                            min = fpixf[i][k];
                        }
                        if (fpixf[i][k] > max) {
                            max = fpixf[i][k];
                        }
                    }
                }
            } else {
                for (int i = 0; i < sizz; i++) {
                    for (int k = 0; k < sizx * sizy; k++) {
                        if (fpixi[i][k] < min) {
                            min = fpixi[i][k];
                        }
                        if (fpixi[i][k] > max) {
                            max = fpixi[i][k];
                        }
                    }
                }
            }

            // 'i', 'f' and 'd' map min..max onto 0..255 in the chosen type. 'D' and 'F' do the
            // same for single-band data.
            switch (type) {
                case 'i':
                    int[][] ipixi = null;
                    if (numBits == 32) { // float type
                        ipixi = new int[fpixf.length][];
                        for (int i = 0; i < fpixf.length; i++) {
                            ipixi[i] = new int[fpixf[i].length];
                            for (int k = 0; k < fpixf[i].length; k++) {
                                ipixi[i][k] = (int) Math.round(255.0 * (fpixf[i][k] - min) / (max - min));
                            }
                        }
                    } else {
                        ipixi = new int[fpixi.length][];
                        for (int i = 0; i < fpixi.length; i++) {
                            ipixi[i] = new int[fpixi[i].length];
                            for (int k = 0; k < fpixi[i].length; k++) {
                                ipixi[i][k] = (int) Math.round(255.0 * (fpixi[i][k] - min) / (max - min));
                            }
                        }
                    }
                    data = ipixi;
                    break;

                case 'f':
                    float[][] pixf = null;
                    if (numBits == 32) { // float type
                        pixf = new float[fpixf.length][];
                        for (int i = 0; i < fpixf.length; i++) {
                            pixf[i] = new float[fpixf[i].length];
                            for (int k = 0; k < fpixf[i].length; k++) {
                                pixf[i][k] = (float) (255.0 * (fpixf[i][k] - min) / (max - min));
                            }
                        }
                    } else {
                        pixf = new float[fpixi.length][];
                        for (int i = 0; i < fpixi.length; i++) {
                            pixf[i] = new float[fpixi[i].length];
                            for (int k = 0; k < fpixi[i].length; k++) {
                                pixf[i][k] = (float) (255.0 * (fpixi[i][k] - min) / (max - min));
                            }
                        }
                    }
                    data = pixf;
                    break;
                case 'd':
                    double[][] dpixd = null;
                    if (numBits == 32) { // float type
                        dpixd = new double[fpixf.length][];
                        for (int i = 0; i < fpixf.length; i++) {
                            dpixd[i] = new double[fpixf[i].length];
                            for (int k = 0; k < fpixf[i].length; k++) {
                                dpixd[i][k] = (255.0 * (fpixf[i][k] - min) / (max - min));
                            }
                        }
                    } else {
                        dpixd = new double[fpixi.length][];
                        for (int i = 0; i < fpixi.length; i++) {
                            dpixd[i] = new double[fpixi[i].length];
                            for (int k = 0; k < fpixi[i].length; k++) {
                                dpixd[i][k] = (255.0 * (fpixi[i][k] - min) / (max - min));
                            }
                        }
                    }
                    data = dpixd;
                    break;
                case 'D':
                    dpixd = null;
                    if (numBands == 1) {
                        if (numBits == 32) { // float type
                            dpixd = new double[fpixf.length][];
                            for (int i = 0; i < fpixf.length; i++) {
                                dpixd[i] = new double[fpixf[i].length];
                                for (int k = 0; k < fpixf[i].length; k++) {
                                    dpixd[i][k] = (255.0 * (fpixf[i][k] - min) / (max - min));
                                }
                            }
                        } else {
                            dpixd = new double[fpixi.length][];
                            for (int i = 0; i < fpixi.length; i++) {
                                dpixd[i] = new double[fpixi[i].length];
                                for (int k = 0; k < fpixi[i].length; k++) {
                                    dpixd[i][k] = (255.0 * (fpixi[i][k] - min) / (max - min));
                                }
                            }
                        }
                        data = dpixd;
                        break;
                    } // default (numBands >1) is colour
                    // Multi-band data are not normalised: floats are rounded and ints copied, each
                    // into a new int row.
                    if (numBits == 32) { // float type
                        ipixi = new int[fpixf.length][];
                        for (int i = 0; i < fpixf.length; i++) {
                            ipixi[i] = new int[fpixf[i].length];
                            for (int k = 0; k < fpixf[i].length; k++) {
                                ipixi[i][k] = Math.round(fpixf[i][k]);
                            }
                        }
                    } else {
                        ipixi = new int[fpixi.length][];
                        for (int i = 0; i < fpixi.length; i++) {
                            ipixi[i] = new int[fpixi[i].length];
                            for (int k = 0; k < fpixi[i].length; k++) {
                                ipixi[i][k] = fpixi[i][k];
                            }
                        }
                    }
                    data = ipixi;
                    break;
                case 'F':
                    pixf = null;
                    if (numBands == 1) {
                        if (numBits == 32) { // float type
                            pixf = new float[fpixf.length][];
                            for (int i = 0; i < fpixf.length; i++) {
                                pixf[i] = new float[fpixf[i].length];
                                for (int k = 0; k < fpixf[i].length; k++) {
                                    pixf[i][k] = (float) (255.0 * (fpixf[i][k] - min) / (max - min));
                                }
                            }
                        } else {
                            pixf = new float[fpixi.length][];
                            for (int i = 0; i < fpixi.length; i++) {
                                pixf[i] = new float[fpixi[i].length];
                                for (int k = 0; k < fpixi[i].length; k++) {
                                    pixf[i][k] = (float) (255.0 * (fpixi[i][k] - min) / (max - min));
                                }
                            }
                        }
                        data = pixf;
                        break;
                    } // default (numBands >1) is colour
                    if (numBits == 32) { // float type
                        ipixi = new int[fpixf.length][];
                        for (int i = 0; i < fpixf.length; i++) {
                            ipixi[i] = new int[fpixf[i].length];
                            for (int k = 0; k < fpixf[i].length; k++) {
                                ipixi[i][k] = Math.round(fpixf[i][k]);
                            }
                        }
                    } else {
                        ipixi = new int[fpixi.length][];
                        for (int i = 0; i < fpixi.length; i++) {
                            ipixi[i] = new int[fpixi[i].length];
                            for (int k = 0; k < fpixi[i].length; k++) {
                                ipixi[i][k] = fpixi[i][k];
                            }
                        }
                    }
                    data = ipixi;
                    break;
            }

        } else { // no normalisation: read images one at the time

            // The output rows are allocated before reading. The type picks them, and for 'D' and
            // 'F' so does the band count.
            int[][] ipixi = null;
            float[][] fpixf = null;
            double[][] dpixd = null;

            switch (type) {
                case 'i':
                    ipixi = new int[sizz][sizx * sizy];
                    data = ipixi;
                    break;

                case 'f':
                    fpixf = new float[sizz][sizx * sizy];
                    data = fpixf;
                    break;
                case 'd':
                    dpixd = new double[sizz][sizx * sizy];
                    data = dpixd;
                    break;
                case 'D':
                    if (numBands == 1) {
                        dpixd = new double[sizz][sizx * sizy];
                        data = dpixd;
                    } else {
                        ipixi = new int[sizz][sizx * sizy];
                        data = ipixi;
                    }
                    break;
                case 'F':
                    if (numBands == 1) {
                        fpixf = new float[sizz][sizx * sizy];
                        data = fpixf;
                    } else {
                        ipixi = new int[sizz][sizx * sizy];
                        data = ipixi;
                    }
                    break;
            }

            for (int i = 0; i < sizz; i++) {  // read images
                float[] fpix = null;
                int[] pix = null;

                if (numBits == 32) { // float type
                    fpix = (float[]) xFitsTif32.readIma(files[i])[0];

                    // Min and max are reset for every slice, so the values returned are those of
                    // the last slice.
                    min = fpix[0];  // find min-max
                    max = fpix[0];
                    for (int k = 0; k < sizx * sizy; k++) {
                        if (fpix[k] < min) {
                            min = fpix[k];
                        }
                        if (fpix[k] > max) {
                            max = fpix[k];
                        }
                    }
                    switch (type) {
                        case 'i':
                            for (int k = 0; k < sizx * sizy; k++) {
                                ipixi[i][k] = Math.round(fpix[k]);
                            }
                            break;
                        case 'd':
                            for (int k = 0; k < sizx * sizy; k++) {
                                dpixd[i][k] = fpix[k];
                            }
                            break;
                        case 'f':
                            // The float row from xFitsTif32 replaces the preallocated row without
                            // copying.
                            fpixf[i] = fpix;
                            break;
                        case 'D':
                            if (numBands == 1) {
                                for (int k = 0; k < sizx * sizy; k++) {
                                    dpixd[i][k] = fpix[k];
                                }
                            } else {
                                for (int k = 0; k < sizx * sizy; k++) {
                                    ipixi[i][k] = Math.round(fpix[k]);
                                }
                            }
                            break;
                        case 'F':
                            if (numBands == 1) {
                                fpixf[i] = fpix;
                            } else {
                                for (int k = 0; k < sizx * sizy; k++) {
                                    ipixi[i][k] = Math.round(fpix[k]);
                                }
                            }
                            break;
                    }
                } else {
                    // read data in native type
                    xImageGrabber gr2 = new xImageGrabber(files[i]);
                    if (gr2.getWidth() != sizx || gr2.getHeight() != sizy) {
                        throw new IllegalArgumentException("all images must have the same size");
                    }
                    pix = gr2.getRawInpPixelsCompact();

                    min = pix[0];  // find min-max
                    max = pix[0];
                    for (int k = 0; k < sizx * sizy; k++) {
                        if (pix[k] < min) {
                            min = pix[k];
                        }
                        if (pix[k] > max) {
                            max = pix[k];
                        }
                    }

                    switch (type) {
                        case 'i':
                            for (int k = 0; k < sizx * sizy; k++) {
                                ipixi[i][k] = pix[k];
                            }
                            break;
                        case 'f':
                            for (int k = 0; k < sizx * sizy; k++) {
                                fpixf[i][k] = pix[k];
                            }
                            break;
                        case 'd':
                            for (int k = 0; k < sizx * sizy; k++) {
                                dpixd[i][k] = pix[k];
                            }
                            break;
                        case 'D':
                            if (numBands == 1) {
                                for (int k = 0; k < sizx * sizy; k++) {
                                    dpixd[i][k] = pix[k];
                                }
                            } else {
                                for (int k = 0; k < sizx * sizy; k++) {
                                    ipixi[i][k] = pix[k];
                                }
                            }
                            break;
                        case 'F':
                            if (numBands == 1) {
                                for (int k = 0; k < sizx * sizy; k++) {
                                    fpixf[i][k] = pix[k];
                                }
                            } else {
                                for (int k = 0; k < sizx * sizy; k++) {
                                    ipixi[i][k] = pix[k];
                                }
                            }
                            break;
                    }
                }
            }
        }

        // Nine entries without xVoxSiz.txt; twelve with it, with the voxel sizes after data. Min
        // and max are as described above.
        if (null == vox) {
            return new Object[]{
                new Integer(sizx), new Integer(sizy), new Integer(sizz),
                data,
                new Float(min), new Float(max), new Integer(colorType), new Integer(numBits), new Integer(numBands)
            };
        }
        return new Object[]{
            new Integer(sizx), new Integer(sizy), new Integer(sizz),
            data,
            new Double(vox[0]), new Double(vox[1]), new Double(vox[2]),
            new Float(min), new Float(max), new Integer(colorType), new Integer(numBits), new Integer(numBands)
        };
    }

    /**
     * Read a volume of images (default type = 'i')
     */
    public static Object[] readVol(String folder, int[] dim0, int[] dim1) {
        // Reads from corner dim0 to corner dim1 as int, with step 1.
        return readVol(folder, 'i', dim0, dim1);
    }

    /**
     * Read a volume of images
     */
    public static Object[] readVol(String folder, char type, int[] dim0, int[] dim1) {
        // Same box with no step, so every voxel is read.
        return readVol(folder, type, dim0, dim1, null);
    }

    /**
     * Read a volume of images (default type = 'i')
     */
    public static Object[] readVol(String folder, int[] dim0, int[] dim1, int[] dim2) {
        // The third array is the step, and the type is int.
        return readVol(folder, 'i', dim0, dim1, dim2);
    }

/*
 * a class for reading image series into volume data
 */
	public static Object[] readVol (String path, char data_type, int[] start, int[] end, int[] step)
	{
		// A null step reads every voxel; a one-value step applies to all axes, so {2} becomes {2,
		// 2, 2}.
		if (step == null) step = new int[] { 1, 1, 1 };
		if (step.length < 3) step = new int[] { step[0], step[0], step[0] };
		int sx, sy, sz;
		// start needs three entries, otherwise the origin is used; negative starts become 0.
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
		int imgnbit = img.getNumBits();
		int imgncol = img.getNumBands();
		// end defaults to the last index of each axis and is clipped to it.
		int ex = img_x - 1; int ey = img_y - 1; int ez = img_z - 1;
		if ((end != null) && (end.length >= 3)) {
			ex = end[0]; ey = end[1]; ez = end[2];
			if (ex >= img_x) ex = img_x - 1;
			if (ey >= img_y) ey = img_y - 1;
			if (ez >= img_z) ez = img_z - 1;
		}
		// Counts samples per axis: start 0, end 9 and step 3 give 0, 3, 6 and 9, so four.
		int dimx = 0;
		for (int i = sx; i <= ex; i += step[0]) dimx++;
		int dimy = 0;
		for (int i = sy; i <= ey; i += step[1]) dimy++;
		int dimz = 0;
		for (int i = sz; i <= ez; i += step[2]) dimz++;
		if (((double)dimx * (double)dimy * (double)dimz) > (Math.pow(2.0,31.0)-1.0)) throw new IllegalArgumentException("volume size larger than 2^31");
		float[] fdata = null;
		int[] idata = null;
		if (imgnbit == 32) {
			fdata = new float[dimx * dimy * dimz];
			int vidx = 0;
			for (int k = sz; k <= ez; k += step[2]) {
				Object[] iima = xFitsTif32.readIma(fimas[k]);
				float[] pixels = (float[]) iima[0];
				// 32-bit slices must match the first image's size.
				if ((((FileInfo) iima[1]).width != img_x) || (((FileInfo) iima[1]).height != img_y)) throw new IllegalArgumentException("all images must have the same size");
				if ((((FileInfo) iima[1]).width < dimx) || (((FileInfo) iima[1]).height < dimy)) throw new IllegalArgumentException("image "+fimas[k]+" too small");
				for (int j = sy; j <= ey; j += step[1]) {
					for (int i = sx; i <= ex; i += step[0]) {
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
						// The source index uses the full image width img_x even though only a
						// sub-block is taken.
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
		// The range counts as identity only when it is exactly 0..255, or 0..65535 for 16-bit slices.
		if ((min_val == 0.0) && (max_val == 255.0 || (imgnbit == 16 && max_val == 65535.0))) { // no need to rescale, but, possibly, to requantise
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
						// With a recorded range of 0..1000, a stored 51 becomes 1000 * 51 / 255 =
						// 200.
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
		// Always nine entries; the voxel sizes are null without xVoxSiz.txt, and bits and bands
		// come last.
		if (voxsiz == null) return new Object[] { new Integer(dimx), new Integer(dimy), new Integer(dimz), data, null, null, null, new Integer(imgnbit), new Integer(imgncol) };
		else return new Object[] { new Integer(dimx), new Integer(dimy), new Integer(dimz), data, new Double(voxsiz[0]), new Double(voxsiz[1]), new Double(voxsiz[2]), new Integer(imgnbit), new Integer(imgncol) };
	}

	/**
	 * Reads the box as int.
	 */
	public static Object[] readVol (String path, int sx, int sy, int sz, int ex, int ey, int ez)
	{
		return readVol (path, 'i', sx, sy, sz, ex, ey, ez);
	}

	/**
	 * Reads the inclusive box sx..ex, sy..ey, sz..ez with step 1.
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
		// End values are checked against the size. The box is inclusive, so sx = 2 and ex = 5 give
		// four columns.
		if (ex > img_x) throw new IllegalArgumentException("too large ex = "+ex);
		if (ey > img_y) throw new IllegalArgumentException("too large ey = "+ey);
		if (ez > img_z) throw new IllegalArgumentException("too large ez = "+ez);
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
		if ((min_val == 0.0) && (max_val == 255.0 || (imgnbit == 16 && max_val == 65535.0))) { // no need to rescale, but, possibly, to requantise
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
		// Four entries without xVoxSiz.txt and seven with the voxel sizes; this variant does not
		// return bits or bands.
		if (voxsiz == null) return new Object[] { new Integer(dimx), new Integer(dimy), new Integer(dimz), data };
		else return new Object[] { new Integer(dimx), new Integer(dimy), new Integer(dimz), data, new Double(voxsiz[0]), new Double(voxsiz[1]), new Double(voxsiz[2]) };
	}

	/**
	 * Thresholds raw slice values into a flat mask, where a voxel is true when min <= value <=
	 * max. Start, end and step follow readVol with steps, and the range in xVoxSiz.txt is not
	 * applied.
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
		boolean[] mask = new boolean[dimx * dimy * dimz];
		int vidx = 0;
		for (int k = sz; k <= ez; k += step[2]) {
			img = new xImageGrabber(fimas[k]);
			if ((img.getWidth() < dimx) || (img.getHeight() < dimy)) throw new IllegalArgumentException("image "+fimas[k]+" too small");
			int[] pixels = img.getRawInpPixelsCompact();
			for (int j = sy; j <= ey; j += step[1]) {
				for (int i = sx; i <= ex; i += step[0]) {
					// Out-of-range voxels stay false, but vidx still advances, so the voxel layout
					// is kept.
					if ((min <= pixels[i + j * img_x]) && (pixels[i + j * img_x] <= max)) mask[vidx] = true;
					vidx++;
				}
			}
		}
		double[] voxsiz = readVoxSiz(path);
		// Four or seven entries, as in the box readers.
		if (voxsiz == null) return new Object[] { new Integer(dimx), new Integer(dimy), new Integer(dimz), mask };
		else return new Object[] { new Integer(dimx), new Integer(dimy), new Integer(dimz), mask, new Double(voxsiz[0]), new Double(voxsiz[1]), new Double(voxsiz[2]) };
	}

	/**
	 * Unpacks the corner arrays; both need three entries.
	 */
	public static Object[] readMskVol (String path, int min, int max, int[] sxyz, int[] exyz)
	{
		return readMskVol (path, min, max, sxyz[0], sxyz[1], sxyz[2], exyz[0], exyz[1], exyz[2]);
	}

	/**
	 * Inclusive box with step 1, thresholded like the stepped version.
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
	 * Mask of the whole volume. It also returns the raw extremes over all voxels, giving six or
	 * nine entries.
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
		int minval = Integer.MAX_VALUE;
		int maxval = Integer.MIN_VALUE;
		for (int k = 0; k < fimas.length; k++) {
			img = new xImageGrabber(fimas[k]);
			if ((img.getWidth() != img_x) || (img.getHeight() != img_y)) throw new IllegalArgumentException("all images must have the same size");
			int[] pixels = img.getRawInpPixelsCompact();
			for (int j = 0; j < img_x * img_y; j++) {
				minval = Math.min(minval,pixels[j]);
				maxval = Math.max(maxval,pixels[j]);
				if ((min <= pixels[j]) && (pixels[j] <= max)) mask[vidx] = true;
				vidx++;
			}
		}
		System.gc();
		double[] voxsiz = readVoxSiz(path);
		if (voxsiz == null) return new Object[] { new Integer(img_x), new Integer(img_y), new Integer(img_z), mask, new Integer(minval), new Integer(maxval) };
		else return new Object[] { new Integer(img_x), new Integer(img_y), new Integer(img_z), mask, new Integer(minval), new Integer(maxval), new Double(voxsiz[0]), new Double(voxsiz[1]), new Double(voxsiz[2]) };
	}

/*
 * This class reads stacks of twodimensional image files into
 * volume arrays. The image files of a dataset have to have the
 * same size as the first image of the dataset.
 * The volume has to be below 2^31 voxels.
 */


	/** This method reads the images of a directory and
	 *  returns them in a boolean mask, where grey level thresholds
	 *  specify the structure. The mask is stored slice by slice.
	 *  A lower and upper bound specify the segmentation.
	 *
	 *  @param path  path to image files
	 *  @param lower greylevel lower bound
	 *  @param upper greylevel upper bound
     */
    public static Object[] nreadMskVol(String path, int lower, int upper) {
	
		// read file names and grab size 
		String[] files = xList.listFiles(path, 
			new xImageFileFilter());			    			
		// One boolean row per slice, thresholded on raw values; the raw extremes over all slices
		// are returned as well.
		if (files.length == 0) 
			return null;
		xImageGrabber img = new xImageGrabber(files[0]);
		int dim1 = img.getWidth(); 
		int dim2 = img.getHeight();
		int dim3 = files.length;
		img.getNumBits();
        img.getNumBands();
        img.getColorType();  
       	// The product starts from a double, so it does not wrap before the comparison.
       	if ((double)dim1*dim2*dim3 > Math.pow(2, 31)-1) 
       	  throw new IllegalArgumentException("volume size larger than 2^31");

		// read inps
		boolean[][] words = new boolean[dim3][dim1*dim2];
		int minlimit = Integer.MAX_VALUE;
		int maxlimit = Integer.MIN_VALUE;
		for (int i=0; i<files.length; i++) {
		    img = new xImageGrabber(files[i]);
		    if (img.getWidth() != dim1 || img.getHeight() != dim2)
		    	throw new IllegalArgumentException(
		    		"all images must have the same size");
   			int[] pixels = img.getRawInpPixelsCompact();  
	    	for (int p=0; p<dim1*dim2; p++) {
           	  minlimit = Math.min(minlimit, pixels[p]);
    	      maxlimit = Math.max(maxlimit, pixels[p]);
    	      if (lower <= pixels[p] && pixels[p] <= upper)
    	      	words[i][p] = true; 
    	    }
    	}
		img = null;
	
		// free memory before reading the calibration
		System.gc(); 
	   
		// read calibration
		double[] res = xImageVolIO.readVoxSiz(path);
		
		// return 
		if (res == null)   
		    return new Object[] {
		    	new Integer(dim1), 
		    	new Integer(dim2), 
		    	new Integer(dim3), 
		    	words, 
		    	new Integer(minlimit), 
		    	new Integer(maxlimit)};
		else 
    	    return new Object[] {
    	    	new Integer(dim1), 
    	    	new Integer(dim2), 
    	    	new Integer(dim3), 
    	    	words, 
    	    	new Integer(minlimit), 
    	    	new Integer(maxlimit), 
    	    	new Double(res[0]), 
    	    	new Double(res[1]), 
    	    	new Double(res[2])};
    }

	/** This method reads the images of a directory, filters them
	 *  with a median filter and returns them in a boolean mask, where 
	 *  grey level thresholds specify the structure. A lower and upper 
	 *  bound specify the segmentation.
	 *
	 *  @param path  path to image files
	 *  @param kx median filter size in x direction
	 *  @param ky median filter size in y direction
	 *  @param kz median filter size in z direction
	 *  @param lower greylevel lower bound
	 *  @param upper greylevel upper bound
     */
    public static Object[] readMskVol(String path, int kx, int ky, int kz, 
    	int lower, int upper) {
	
		// read file names and grab size 
		String[] files = xList.listFiles(path, 
			new xImageFileFilter());			    			
		// Median-filtered mask: the whole volume is read into one flat int array, filtered, then
		// thresholded.
		if (files.length == 0) 
			return null;
		xImageGrabber img = new xImageGrabber(files[0]);
		int d1 = img.getWidth(); 
		int d2 = img.getHeight();
		int d3 = files.length;
		img.getNumBits();
        img.getNumBands();
        img.getColorType();
       	if ((double)d1*d2*d3 > Math.pow(2, 31)-1) 
       	  throw new IllegalArgumentException("volume size larger than 2^31");

		// read inps
		int[] inps = new int[d1*d2*d3];
		int pos=0;
		for (int i=0; i<files.length; i++) {
		    img = new xImageGrabber(files[i]);
		    if (img.getWidth() != d1 || img.getHeight() != d2)
		    	throw new IllegalArgumentException(
		    		"all images must have the same size");
   			int[] pixels = img.getRawInpPixelsCompact();  
	    	for (int p=0; p<d1*d2; p++) 
           	  inps[pos++] = pixels[p]; 
    	}
		img = null;
	
		// filter with a median filter
		int[] filtered = xFilter.median(d1, d2, d3, inps, kx/2, ky/2, kz/2);
		// The filter received half sizes kx/2, ky/2 and kz/2, so kx = 5 passes 2. The thresholds
		// and the returned extremes both use the filtered values.
		boolean[] words = new boolean[d1*d2*d3];
		int minlimit = Integer.MAX_VALUE;
		int maxlimit = Integer.MIN_VALUE;
		pos=0;
		for (int s=0; s<d1*d2*d3; s++) {
	  		 minlimit = Math.min(minlimit, filtered[s]); 
  	     	 maxlimit = Math.max(maxlimit, filtered[s]);
		   	 if (lower <= filtered[s] && filtered[s] <= upper)
		   	 	words[pos] = true;	
		   	 pos++;		   	 	
		}
		inps = null;
	
		// free memory before reading the calibration
		System.gc(); 
	   
		// read calibration
		double[] res = xImageVolIO.readVoxSiz(path);
		
		// return 
		if (res == null)   
		    return new Object[] {
		    	new Integer(d1), 
		    	new Integer(d2), 
		    	new Integer(d3), 
		    	words, 
		    	new Integer(minlimit), 
		    	new Integer(maxlimit)};
		else 
    	    return new Object[] {
    	    	new Integer(d1), 
    	    	new Integer(d2), 
    	    	new Integer(d3), 
    	    	words, 
    	    	new Integer(minlimit), 
    	    	new Integer(maxlimit), 
    	    	new Double(res[0]), 
    	    	new Double(res[1]), 
    	    	new Double(res[2])};
    }

	/** This method reads volumes from files.
	 *  Depending on type, different formats are returned.
	 *
	 *  	- <b>'b'</b> returns boolean[] 
	 *  	- <b>'s'</b> returns short[] 
	 *  	- <b>'i'</b> returns int[] 
	 *  	- <b>'f'</b> returns float[] 
	 *  	- <b>'d'</b> returns double[] 
	 *
	 *	The range parameter may be null or:
	 *	- double[] {lower, upper} (only voxels within range are kept)
	 *
	 *	The start and end parameter may be null or specific. If they
	 *	are, you can set where x, y, and z directions start and end:
	 *	- int[] {xlow, ylow, zlow} (0,0,0)
	 *	- int[] {xhigh, yhigh, zhigh} (ncols-1, nrows-1, nslices-1)
	 *
	 *	The step parameter may be null or specific. If it is
	 *	present, you can read only every int[] voxel:
	 *	- int[] {xstep, ystep, zstep} (1, 1, 1)
	 *
	 *  @param path  path to image files
	 *  @param type selects wanted return type: see method description for details
	 *  @param range limits for only reading a range from the datasets
	 *  @param start for reading only regions out of large datasets (start)
	 *  @param end for reading only regions out of large datasets (end)
	 *  @param step for taking only every [x,y,z] voxel
     */
	public static Object[] readVol(String path, char type, 
		double[] range, int[] start, int[] end, int[] step) {
		
		// set step
		if (step == null) 
			step = new int[] {1,1,1};
		// A one-value step applies to every axis.
		if (step.length < 3)
			step = new int[] {step[0], step[0], step[0]};
		
		// set start
		int xlow=0;
		int ylow=0;
		int zlow=0;
		// start is used only when it has three entries; negative values become 0.
		if (start != null && start.length >= 3) {
			xlow = start[0]; 
			ylow = start[1];
			zlow = start[2];
			if (xlow < 0) xlow = 0;
			if (ylow < 0) ylow = 0;
			if (zlow < 0) zlow = 0;
		}

		// read file names and grab size 
		String[] files = xList.listFiles(path, new xImageFileFilter());			    			
		if (files.length == 0) 
			return null;
		xImageGrabber img = new xImageGrabber(files[0]);
		int dim1 = img.getWidth(); 
		int dim2 = img.getHeight();
		int dim3 = files.length;
		int bits = img.getNumBits();
        img.getNumBands();
        img.getColorType();  

		// set end
		int xhigh = dim1-1;
		int yhigh = dim2-1;
		int zhigh = dim3-1;
		// end is clipped to the last index of each axis.
		if (end != null && end.length >= 3) {
			xhigh = end[0]; 
			yhigh = end[1];
			zhigh = end[2];
			if (xhigh >= dim1) xhigh = dim1-1;
			if (yhigh >= dim2) yhigh = dim2-1;
			if (zhigh >= dim3) zhigh = dim3-1;
		}

		// initialize outs
       	int lx = 0;
	    // Output length per axis: xlow 2, xhigh 10 and step 4 give 2, 6 and 10, so three samples.
	    for (int x=xlow; x<=xhigh; x+=step[0])
	    	lx++;
       	int ly = 0;
	    for (int y=ylow; y<=yhigh; y+=step[1])
	    	ly++;
       	int lz = 0;
	    for (int z=zlow; z<=zhigh; z+=step[2])
	    	lz++;
  		Object outs = null;
        // The output array type follows type, and its length is lx * ly * lz.
        switch (type) { 
        	case 'b' : outs = new boolean[lx*ly*lz]; break;
        	case 's' : outs = new short[lx*ly*lz]; break;
        	case 'i' : outs = new int[lx*ly*lz]; break;
        	case 'f' : outs = new float[lx*ly*lz]; break;
        	case 'd' : outs = new double[lx*ly*lz]; break;
        }
       	int pos = 0;
	    for (int z=zlow; z<=zhigh; z+=step[2]) {
	        // The first image's bit depth decides, for all slices, whether they are read as floats
	        // or as raw ints.
	        if (bits==32) {
		    	Object[] array = xFitsTif32.readIma(files[z]);
    			float[] pixels = (float[])array[0]; 
    			// The size check compares with the output size lx, ly; pixels are indexed with the
    			// first image's width dim1.
    			if (((FileInfo)array[1]).width < lx ||
    			    ((FileInfo)array[1]).height < ly)
	       	    throw new IllegalArgumentException("image "+files[z]+
	       	    	" too small");    			
            	switch (type) {
        		case 'b' : 
    	    		// With a range, voxels outside it keep the default (false or 0) and pos still
    	    		// advances: with range {10, 20}, a value of 25 is written as 0.
    	    		if (range != null && range.length >= 2) { 
    	    			for (int y=ylow; y<=yhigh; y+=step[1]) 
		    			for (int x=xlow; x<=xhigh; x+=step[0]) {
		    				if (range[0] <= pixels[x+y*dim1] && 
		    					pixels[x+y*dim1] <= range[1])
							 	((boolean[])outs)[pos] = true;
							pos++;
			    		}
			    	} else {
			    		// Without a range, the mask is value > 0.
			    		for (int y=ylow; y<=yhigh; y+=step[1]) 
		    			for (int x=xlow; x<=xhigh; x+=step[0]) {
		    				if (pixels[x+y*dim1]>0) 
							 	((boolean[])outs)[pos] = true;
							pos++;
			    		}
		    		}
	            	break;
        		case 's' : 
	    			if (range != null && range.length >= 2) { 
    	    			for (int y=ylow; y<=yhigh; y+=step[1]) 
	    				 	for (int x=xlow; x<=xhigh; x+=step[0]) {
	    						// Float values are rounded and then cast to short.
	    						if (range[0] <= pixels[x+y*dim1] && 
	    						    pixels[x+y*dim1] <= range[1])
								 	((short[])outs)[pos] = (short)
								 	Math.round(pixels[x+y*dim1]);
								pos++;
				    		}
				    } else {
				    	for (int y=ylow; y<=yhigh; y+=step[1]) 
	    					for (int x=xlow; x<=xhigh; x+=step[0]) 
								((short[])outs)[pos++] = (short)
								Math.round(pixels[x+y*dim1]);
				    }
	            	break;
        		case 'i' : 
        			if (range != null && range.length >= 2) { 
        				for (int y=ylow; y<=yhigh; y+=step[1]) 
	    					for (int x=xlow; x<=xhigh; x+=step[0]) {
	    						if (range[0] <= pixels[x+y*dim1] && 
	    						    pixels[x+y*dim1] <= range[1])
								 	((int[])outs)[pos] = 
								 	Math.round(pixels[x+y*dim1]);
								pos++;
	    					}
	    			} else {
	    				for (int y=ylow; y<=yhigh; y+=step[1]) 
		    				for (int x=xlow; x<=xhigh; x+=step[0]) 
							 	((int[])outs)[pos++] = 
							 	Math.round(pixels[x+y*dim1]);
					}	
	            	break;
        		case 'f' : 
	    			if (range != null && range.length >= 2) { 
    	    			for (int y=ylow; y<=yhigh; y+=step[1]) 
	    					for (int x=xlow; x<=xhigh; x+=step[0]) {
	    						if (range[0] <= pixels[x+y*dim1] && 
	    						    pixels[x+y*dim1] <= range[1])
							 		((float[])outs)[pos] = 
									pixels[x+y*dim1];
								pos++;
	    					}
	    			} else {
	    				for (int y=ylow; y<=yhigh; y+=step[1]) 
	    					for (int x=xlow; x<=xhigh; x+=step[0]) 
							 ((float[])outs)[pos++] = pixels[x+y*dim1];
					}
	            	break;
        		case 'd' : 
	    			if (range != null && range.length >= 2) { 
    	    			for (int y=ylow; y<=yhigh; y+=step[1]) 
					 		for (int x=xlow; x<=xhigh; x+=step[0]) {
					 			if (range[0] <= pixels[x+y*dim1] && 
					 			    pixels[x+y*dim1] <= range[1])
							 		((double[])outs)[pos] = 
									pixels[x+y*dim1];
								pos++;
	    					}
					} else {
				 		for (int y=ylow; y<=yhigh; y+=step[1]) 
					 		for (int x=xlow; x<=xhigh; x+=step[0]) 
							 ((double[])outs)[pos++] = pixels[x+y*dim1];
					}
	            	break;
            	}
            } else {
				// Other depths are read as raw ints through the grabber.
				xImageGrabber img1 = new xImageGrabber(files[z]);
    			if (img1.getWidth() < lx ||
    				img1.getHeight() < ly)
	       	    	throw new IllegalArgumentException("image "+files[z]+
	       	    		" too small");    			
    	    	int[] pixels = img1.getRawInpPixelsCompact();  
       	    	switch (type) { 
            	case 'b' : 
	    			if (range != null && range.length >= 2) {  
    	    			for (int y=ylow; y<=yhigh; y+=step[1]) 
            				for (int x=xlow; x<=xhigh; x+=step[0]) {
            					if (range[0] <= pixels[x+y*dim1] && 
            					    pixels[x+y*dim1] <= range[1])
					    		 	((boolean[])outs)[pos] = true;
					    		pos++;
			    			}
			    	} else {
	    				for (int y=ylow; y<=yhigh; y+=step[1]) 
			    			for (int x=xlow; x<=xhigh; x+=step[0]) {
			    				if (pixels[x+y*dim1] > 0)
						    		 	((boolean[])outs)[pos] = true;
						    	pos++;
					    	}		
					}
	            	break;
            	case 's' : 
					if (range != null && range.length >= 2) { 
    	    			for (int y=ylow; y<=yhigh; y+=step[1]) 
			    			for (int x=xlow; x<=xhigh; x+=step[0]) {
			    				if (range[0] <= pixels[x+y*dim1] && 
			    					pixels[x+y*dim1] <=range[1]) 
							 		((short[])outs)[pos] = 
								 		(short)pixels[x+y*dim1];
								pos++;
			    			}
			    	} else {
						for (int y=ylow; y<=yhigh; y+=step[1]) 
				    		for (int x=xlow; x<=xhigh; x+=step[0]) 
								((short[])outs)[pos++] = 
								 (short)pixels[x+y*dim1];
					}
	            	break;
            	case 'i' : 
	    			if (range != null && range.length >= 2) { 
    	    			for (int y=ylow; y<=yhigh; y+=step[1]) 
				    		for (int x=xlow; x<=xhigh; x+=step[0]) {
				    			if (range[0] <= pixels[x+y*dim1] && 
				    			    pixels[x+y*dim1] <= range[1])
							 		((int[])outs)[pos] = pixels[x+y*dim1];
								pos++;
				    		}
					} else {
						for (int y=ylow; y<=yhigh; y+=step[1]) 
							for (int x=xlow; x<=xhigh; x+=step[0]) 
								((int[])outs)[pos++] = pixels[x+y*dim1];
					}	
	            	break;
            	case 'f' : 
	    			if (range != null && range.length >= 2) { 
    	    			for (int y=ylow; y<=yhigh; y+=step[1]) 
   							for (int x=xlow; x<=xhigh; x+=step[0]) {
   								if (range[0] <= pixels[x+y*dim1] && 
   								    pixels[x+y*dim1] <= range[1])
							 		((float[])outs)[pos] = pixels[x+y*dim1];
								pos++;	
							}
				    } else {
						for (int y=ylow; y<=yhigh; y+=step[1]) 
							for (int x=xlow; x<=xhigh; x+=step[0]) 
								((float[])outs)[pos++] = pixels[x+y*dim1];
					}
				    break;
            	case 'd' : 
	    			if (range != null && range.length >= 2) { 
    	    			for (int y=ylow; y<=yhigh; y+=step[1]) 
							for (int x=xlow; x<=xhigh; x+=step[0]) {
								if (range[0] <= pixels[x+y*dim1] && 
								    pixels[x+y*dim1] <= range[1])
						 			((double[])outs)[pos] = pixels[x+y*dim1];
								pos++;
							}
					} else {
						for (int y=ylow; y<=yhigh; y+=step[1]) 
							for (int x=xlow; x<=xhigh; x+=step[0]) 
								((double[])outs)[pos++] = pixels[x+y*dim1];
					}
				    break;
	        	}	            	
            }    	
		}
	   
		// read calibration
		double[] res = xImageVolIO.readVoxSiz(path);
		
		// return 
		if (res == null) 
	        return new Object[] {
	        	new Integer(lx), 
	        	new Integer(ly), 
	        	new Integer(lz), 
	        	outs};
	    else
	        return new Object[] {
	        	new Integer(lx), 
	        	new Integer(ly), 
	        	new Integer(lz), 
	        	outs, 
	        	new Double(res[0]), 
	        	new Double(res[1]), 
	        	new Double(res[2])};
    }

    
    /** This method loads volumes from paths.
     *  List resp. wildfilters are interpreted.
     *  See readVolX0.
     */
    public static Object[] readVolX(String[] names) {
    	// Expands each name: names with '*' or '?' go through listWildFiles, others through
    	// listFiles with the image filter. The results are concatenated in input order, and names
    	// with no files add nothing.
    	String[] files = null;
    	for (int i=0; i<names.length; i++) {
       		String[] nfiles = null;
    		if (names[i].indexOf('*') >= 0 || names[i].indexOf('?') >= 0)
    	    	nfiles = xList.listWildFiles(names[i]);
    	    else 
    	    	nfiles = xList.listFiles(names[i], new xImageFileFilter());
			if (nfiles != null && nfiles.length > 0) {
    			if (files == null) {
    				files = nfiles;
    				
    			} else {
        			String[] ofiles = files;
    				files = new String[ofiles.length+nfiles.length];
    				int pos = 0;
    				for (int j=0; j<ofiles.length; j++)
    					files[pos++] = ofiles[j];
    				for (int j=0; j<nfiles.length; j++)
    					files[pos++] = nfiles[j];
    			}
    		}
    	}
    	// Reads the collected slices into one flat array.
    	return xImageVolIO.readVolX0(files);
    }
    
    /** This method loads volumes from path.
     *  List resp. wildfilters are interpreted.
     */
    public static Object[] readVolX(String name) {
       	// Single-name form of the expansion above.
       	String[] nfiles = null;
    	if (name.indexOf('*') >= 0 || name.indexOf('?') >= 0)
    	    nfiles = xList.listWildFiles(name);
    	else 
    	    nfiles = xList.listFiles(name, new xImageFileFilter());
    	return xImageVolIO.readVolX0(nfiles);
   }
    

	
/**
* Reads an image volume from separate slice files into one flat data array.<br>
*
* @param paths array of locations of the image slices
* @return    Object[0] = (int[] or float[])data, Object[1] = int[]{width, height, anz}
* Object[2] = int[]{bitsps, bandpp} -- Object[3] = double[]{dx, dy, dz, min, max}
*/
public static Object[] readVolX0(String paths[]) {
	// Every slice must have the size of the first one; the buffers are sized width * height * anz
	// when slice 0 is read.
	int anz = paths.length;
	int[] dat = null;
	float[] fdat = null;
	double[] voxSiz = null;
	for (int slice = 0; slice < paths.length; slice++) {
		String path = paths[slice];
		// The voxel size is looked up next to each slice. The first non-null one is kept; a later
		// one that differs only prints a warning.
		double[] vox = readVoxSiz(path);
		if (voxSiz == null) voxSiz = vox;
		else if (voxSiz != null && vox != null && (vox[0] != voxSiz[0] || vox[1] != voxSiz[1] || vox[2] != voxSiz[2])) {
			System.out.println("warning images don't have the same pixel size!");
		}
		// fgop stays true when no format-specific branch took the slice, which sends it to the
		// xImageGrabber path below; a .fits or .tif of any other file type also ends up there.
		boolean fgop = true;
		if (path.toLowerCase().endsWith(".dmp")) {
			fgop = false;
			Object[] oba = xDmpImages.readImaF(path);
			int width = ((int[])oba[1])[0];
			int height = ((int[])oba[1])[1];
			// Slice k goes to offset k * width * height: with 4 by 2 slices, slice 2 starts at 16.
			if (slice == 0) fdat = new float[width*height*anz];
			float[] fa = (float[])oba[0];
			System.arraycopy(fa, 0, fdat, slice*width*height, fa.length);
			// The result is returned while handling the last slice, so that slice's branch decides
			// the data type and the band info reported.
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
						// Shorts are taken as unsigned and scaled to 0..1 before packing, as in
						// readImaX.
						r = (r < 0 ? 65536.0f + r : r)/65536.0f;
						float g = ga[i];
						g = (g < 0 ? 65536.0f + g : g)/65536.0f;
						float b = ba[i];
						b = (b < 0 ? 65536.0f + b : b)/65536.0f;
						dat[i+slice*width*height] = (new Color(r, g, b)).getRGB();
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
				if (slice == 0) fdat = new float[width*height*anz];
				for (int i = 0; i < width*height; i++) fdat[i+slice*width*height] = fa[i];
				// A generic 32-bit slice is stored as float through xFitsTif32.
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
	// Reached only when paths is empty.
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
	// Same name expansion as readVolX, then one array per slice.
	String[] im_fns = null;
	for (int i = 0; i < paths.length; i++) {
		String[] fns = null;
		if (paths[i].indexOf('*') >=0 || paths[i].indexOf('?') >=0) fns = xList.listWildFiles(paths[i]);
		else fns = xList.listFiles(paths[i], new xImageFileFilter());
		if (fns != null && fns.length > 0) {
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
	// Single-name form.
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
	// Per-slice twin of readVolX0. Float slices keep the arrays as read, and generic int slices
	// keep the grabber's array; signed 16-bit and RGB48 slices are copied into preallocated rows.
	// main converts an int[][] result to float.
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
			// The row arrays are allocated with anz entries on slice 0 and filled one entry per
			// slice.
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
					if (slice == 0) dat = new int[anz][width*height];
					for (int i = 0; i < width*height; i++) dat[slice][i] = ia[i];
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
			if (slice == paths.length - 1) return new Object[]{dat, new int[]{width, height, anz}, new int[]{bitsps, bandpp}, voxSiz};
		}
	}
	// Reached only for an empty path array.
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
		// A file path is cut back to its directory, so "vol/a.tif" and "vol" both read
		// vol/xVoxSiz.txt.
		if (!f.isDirectory() && path.replace('\\','/').indexOf('/') >= 0) {
			path = path.substring(0, path.replace('\\','/').lastIndexOf('/'));
		}
	} catch (Exception e) {
		return null;
	}
	try {
		br = new BufferedReader(new FileReader(path + "/xVoxSiz.txt"));
		String line = null;
		// Defaults for keys missing from the file: sizes 1, 1, 1 and range 0..255.
		double vox[] = new double[]{1,1,1,0.0, 255.0};
		while ((line = br.readLine()) != null) {
			if (line.indexOf('=') >= 0) {
				// Lines starting with '#' are skipped. A key is matched anywhere in the line and
				// the value is parsed from the text after '=', so "dz = 2.5" sets vox[2] to 2.5.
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
		// A missing or unreadable file gives null, which callers treat as no calibration.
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
	// Writes the sizes with the default range 0..255.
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
	// Null sizes become 1, 1, 1 and a null range becomes 0..255. The lines are "key = value" in
	// the order dx, dy, dz, min, max, the form readVoxSiz parses.
	if (voxs == null) voxs = new double[]{1,1,1};
	if (range == null) range = new double[]{0.0, 255.0};
	try {
		// The file is overwritten on every call.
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
	// Case-insensitive, so "A.TIFF" gives "tiff". Unknown suffixes, and names without a suffix,
	// also give "tiff".
	String lex = path.toLowerCase();
	if (lex.endsWith(".tif") || lex.endsWith(".tiff")) return "tiff";
	if (lex.endsWith(".jpg") || lex.endsWith(".jpeg")) return "jpeg";
	if (lex.endsWith(".bmp")) return "bmp";
	if (lex.endsWith(".png")) return "png";
	if (lex.endsWith(".pnm")) return "pnm";
	if (lex.endsWith(".pgm")) return "pgm";
	if (lex.endsWith(".ppm")) return "ppm";
	if (lex.endsWith(".dmp")) return "dmp";
	return "tiff";
}

/** 
* Gets the file suffix for the type TIFF,JPEG,BMP,PNG,PNM,PPM,PGM,DMP.
* For any other type the suffix is "".
*/
public static String getExtension(String type) {
	// Inverse of getImaType for the listed names: "JPEG" gives ".jpg", and any other name gives
	// "".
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
	return ext;
}
	
}
