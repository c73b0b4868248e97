package xjava.file;
import java.io.File;
import java.util.Calendar;

import xjava.display.xDisplay;
import xjava.imagegrabber.xImageGrabber;
import xjava.utilities.xArgs;
import xjava.utilities.xTimer;

/**
 *
 *  This class provides methods for reading and writing 16- or 32- or 8bit image volumes.
 *
 *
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
    String      outputPaths[] = { outputPath };       // output path(s)
    String      outputPre = "x";                      // preamble for new images

    int         numwbits = 0;                         // number of bits for writing (0: as input)
    int[]       rect = { -1, -1, -1, -1, -1, -1 };    // rectangle boundaries (-1: don't crop in this dimension)
    int[][]     rects = { rect };                     // rectangles for several outputs

    double      downx = 1, downy = 1, downz = 1;      // up/downsampling factors in x, y, z direction
    double      offs = 0, fkt = 1;                    // codingOffset and codingFactor

    // flags

    boolean     bdisp = false;                        // display result?
    boolean     verbose = false;                      // be verbose?


    // -------- handle arguments

    if (args.length == 0) args = new String[]{"-u"};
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
    int argidx = 0;
    if (result[argidx++] != null) { inputPaths = (String[])result[argidx - 1]; for (int h = 0; h < inputPaths.length; h++) inputPaths[h] = inputPaths[h].replace('\\', '/'); }

    if (result[argidx++] != null) outputPath = ((String)result[argidx - 1]).replace('\\', '/');
    if (outputPath != null) {
      int curcnt = 1;
      // Counts the '&' separators to size outputPaths; a '&' at position 0 is not treated as a
      // separator, so "a&b&c" gives 3 paths.
      for (String s = outputPath; s.indexOf('&') > 0; s = s.substring(s.indexOf('&') + 1)) curcnt++;
      outputPaths = new String[curcnt];
      curcnt = 0;
      // Peels off the text before each '&' in turn; after the loop, outputPath holds only the last
      // segment.
      for (; outputPath.indexOf('&') > 0; outputPath = outputPath.substring(outputPath.indexOf('&') + 1)) outputPaths[curcnt++] = outputPath.substring(0, outputPath.indexOf('&'));
      outputPaths[curcnt++] = outputPath;
    }
    if (outputPath == null) { String tmpStr = inputPaths[0]; }
    if (result[argidx++] != null) outputPre = (String)result[argidx - 1];
    if (result[argidx++] != null) numwbits = (Integer)result[argidx - 1];
    if (result[argidx++] != null) { double[] cursiz = (double[])result[argidx - 1]; if (cursiz.length > 1) { downx = cursiz[0]; downy = cursiz[1]; downz = cursiz[2]; } else downx = downy = downz = cursiz[0]; }
    // Each full group of 6 values becomes one output rectangle, so "-rr 0 0 0 9 9 9 10 10 0 19 19
    // 0" gives two rectangles; leftover values short of a full group are dropped. rects[r][cnt %
    // 6] works because cnt advances by exactly 6 per rectangle.
    if (result[argidx++] != null) { rect = (int[])result[argidx - 1]; if ((rect.length / 6) > 0) { rects = new int[rect.length / 6][6]; int cnt = 0; for (int r = 0; r < rects.length; r++) for (int z = 0; z < rects[r].length; z++) rects[r][cnt % 6] = rect[cnt++]; } }
    // The single-point and single-coordinate options below write into rect, which is rects[0] only
    // when -rr gave no more than one set; with several sets they do not change the rectangles used
    // for output.
    if (result[argidx++] != null) { int[] temp = (int[])result[argidx - 1]; rect[0] = temp[0]; rect[1] = temp[1]; rect[2] = temp[2]; }
    if (result[argidx++] != null) { int[] temp = (int[])result[argidx - 1]; rect[3] = temp[0]; rect[4] = temp[1]; rect[5] = temp[2]; }
    if (result[argidx++] != null) { int[] temp = (int[])result[argidx - 1]; rect[0] = temp[0]; rect[3] = temp[1]; }
    if (result[argidx++] != null) { int[] temp = (int[])result[argidx - 1]; rect[1] = temp[0]; rect[4] = temp[1]; }
    if (result[argidx++] != null) { int[] temp = (int[])result[argidx - 1]; rect[2] = temp[0]; rect[5] = temp[1]; }
    if (result[argidx++] != null) rect[0] = (Integer)result[argidx - 1];
    if (result[argidx++] != null) rect[1] = (Integer)result[argidx - 1];
    if (result[argidx++] != null) rect[2] = (Integer)result[argidx - 1];
    if (result[argidx++] != null) rect[3] = (Integer)result[argidx - 1];
    if (result[argidx++] != null) rect[4] = (Integer)result[argidx - 1];
    if (result[argidx++] != null) rect[5] = (Integer)result[argidx - 1];

    if (result[argidx++] != null) offs = (Double)result[argidx - 1];
    if (result[argidx++] != null) fkt = (Double)result[argidx - 1];

    if (result[argidx++] != null) bdisp = !bdisp;
    if (result[argidx++] != null) verbose = !verbose;

    // -------- main code ---------------------------------------------------------------------------------------------------

    // start timer
    long starttime = System.currentTimeMillis();
    if (verbose) System.out.println("Start at " + Calendar.getInstance().getTime());

    float[][] pixels = new float[1][];

    int mx = 0, my = 0, mz = 0, mx2 = mx * my;
    double vsx = 1, vsy = 1, vsz = 1;
    int numbits = 0, numbands = 0;

    // read images
    if (inputPaths != null) {
      // Several inputs, or a single directory, are read as a volume; a single file is read as one
      // 2D image with mz 1.
      if (inputPaths.length > 1 || (new File(inputPaths[0])).isDirectory()) {
        if (verbose) { System.out.println("read volume(s)");
                       for (int h = 0; h < inputPaths.length; h++) System.out.println(h + " - " + inputPaths[h]); }
        // read voxel sizes from first file
        double[] siz = readVoxSiz(inputPaths[0]);
        if (siz != null) { vsx = siz[0]; vsy = siz[1]; vsz = siz[2]; }
        Object[] readob = nreadVolX(inputPaths);
        mx = ((int[])readob[1])[0]; my = ((int[])readob[1])[1]; mz = ((int[])readob[1])[2]; mx2 = mx * my;
        if (readob[0] instanceof int[][]) {
        int[][] temp = (int[][])readob[0];
        // Integer voxels are converted to float so later steps work on one type.
        pixels = new float[mz][mx2]; for (int z = 0; z < mz; z++) for (int h = 0; h < mx2; h++) pixels[z][h] = temp[z][h];
        }
        else if (readob[0] instanceof float[][]) pixels = (float[][])readob[0];
        numbits = ((int[])readob[2])[0]; numbands = ((int[])readob[2])[1]; readob = null;
        }
      else {
          Object[] readob = readImaX(inputPaths[0]);
          int[] sizes = (int[])readob[1];
          int[] readprop = (int[])readob[2];
          mx = sizes[0]; my = sizes[1]; mz = 1; mx2 = mx * my;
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
                 
    // A write depth of 0 means the depth of the input, so this must run after reading.
    if (numwbits == 0) numwbits = numbits;

    // determine minimum and maximum
    double min = Double.MAX_VALUE, maxi = -Double.MAX_VALUE;
    // min and maxi are used only for the verbose output; they do not change the pixel values.
    for (int h = 0; h < pixels.length; h++) for (int f = 0; f < pixels[h].length; f++) { min = (pixels[h][f] < min) ? pixels[h][f] : min; maxi = (pixels[h][f] > maxi) ? pixels[h][f] : maxi; }
    if (verbose) System.out.println("min / max value: " + min + ", " + maxi);

    // handle images
    int rectswh = rects.length;
    // Outputs are paired by index, rectangle r with output path r, and only as many as the shorter
    // list are produced; with no -o there is one null path, so nothing is written but display
    // still runs.
    int max2 = (outputPaths.length < rectswh) ? outputPaths.length : rectswh;
    for (int r = 0; r < max2; r++)
    {
      int[] currect = rects[r];
      String currpath = outputPaths[r];
      int newx = mx, newy = my, newz = mz;
      float[][] ima = pixels;
      // if rectangle is set, then cut image accordingly
      if (currect[0] != 0 || currect[1] != 0 || currect[2] != 0 || currect[3] != (mx - 1) || currect[4] != (my - 1) || currect[5] != (mz - 1)) {
	// -- correct rectangle if not fully set or falsely set (flag: all values -1)
	if (currect == null) currect = new int[]{ 0, 0, 0, mx - 1, my - 1, mz - 1 };
	// The default value -1 in any coordinate means no cropping in that dimension: a negative start
	// becomes 0 and a negative end becomes the last index.
	if (currect[0] < 0) currect[0] = 0; if (currect[1] < 0) currect[1] = 0; if (currect[2] < 0) currect[2] = 0;
	if (currect[3] < 0) currect[3] = mx - 1; if (currect[4] < 0) currect[4] = my - 1; if (currect[5] < 0) currect[5] = mz - 1;
	// --
	newx = currect[3] - currect[0] + 1; newy = currect[4] - currect[1] + 1; newz = currect[5] - currect[2] + 1;
	// A rectangle that covers the whole volume, or reaches to within one voxel of the far edge, is
	// not cropped at all; only out-of-range values give a warning, and ima stays the uncropped
	// pixels.
	if (currect[0] <= 0 && currect[1] <= 0 && currect[2] <= 0 && currect[3] >= mx - 2 && currect[4] >= my - 2 && currect[5] >= mz - 2) {
          if (currect[0] < 0 || currect[1] < 0 || currect[2] < 0 || currect[3] >= mx || currect[4] >= my || currect[5] >= mz)
            System.out.println("warning: rectangle boundaries are out of range with rx: (" + currect[0] + ", " + currect[3] + "), ry: (" + currect[1] + ", " + currect[4] + "), rz: (" + currect[2] + ", " + currect[5]);
	}
	else {
          if (verbose) System.out.println("crop volume to ax: " + currect[0] + ", ay: " + currect[1] + ", az: " + currect[2] + ", ex: " + currect[3] + ", ey: " + currect[4] + ", ez: " + currect[5] + ")");
          // copy image
          ima = new float[newz][newx * newy];
          for (int z = 0; z < newz; z++) {
            for (int y = 0; y < newy; y++) {
              for (int x = 0; x < newx; x++) {
                // The source index is shifted by the rectangle's top left corner, and the row
                // stride is the source width mx, not the cropped width newx.
                ima[z][x + y * newx] = pixels[z + currect[2]][x + currect[0] + (y + currect[1]) * mx];
              }
            }
          }
	}
      }
      // -- up-/downsample images
      if (downx != 1 || downy != 1 || downz != 1) {
        if (verbose) System.out.println("downsampling to updownx: " + downx + ", updowny: " + downy + ", updownz: " + downz);
        float[][] temp = ima; if (verbose) System.out.println("up-/downsampling");

        // Target sizes come from the source size and the factor, e.g. mx 100 with downx 3 gives
        // ceil(33.3) = 34 columns; factors below 1 upsample.
        newx = (int)Math.ceil((double)mx / downx); newy = (int)Math.ceil((double)my / downy); newz = (int)Math.ceil((double)mz / downz);
        // average all source voxels covered by each target voxel
        ima = new float[newz][newx * newy];
        int cnt = 0; int tx = 0, ty = 0, tz = 0; float summe = 0;
        for (int z = 0; z < newz; z++) {
          for (int y = 0; y < newy; y++) {
            for (int x = 0; x < newx; x++) {
              cnt = 0; summe = 0;
              for (int h = 0; h < downz; h++) {
                for (int g = 0; g < downy; g++) {
                  for (int k = 0; k < downx; k++) {
                    // Each target voxel averages the source voxels at rounded positions from
                    // factor*index up to factor*index plus (factor-1); sources past the edge are
                    // skipped, so cnt counts only the voxels actually added.
                    tx = (int)Math.round(downx * x + k); ty = (int)Math.round(downy * y + g); tz = (int)Math.round(downz * z + h);
                    if (tx < mx && ty < my && tz < mz) { summe += temp[tz][tx + ty * mx]; cnt++; }
		  }
		}
	      }
              // For factors below 1 the inner loops run once each, so each target takes the
              // nearest rounded source voxel.
              ima[z][x + y * newx] = (float)summe / cnt;
	    }
	  }
	}
        temp = null;
      }

      // apply offset and factor
      if (offs != 0 || fkt != 1) {
        if (verbose) System.out.println("apply coding offset and factor");
        // The offset is added before the factor is applied: value = fkt * (value + offs), e.g.
        // offs -100 and fkt 2 turn 150 into 100.
        for (int z = 0; z < ima.length; z++) for (int h = 0; h < ima[z].length; h++) ima[z][h] = (float)(fkt * (ima[z][h] + offs));
        
        // determine new minimum and maximum
        min = Double.MAX_VALUE; maxi = -Double.MAX_VALUE;
        for (int z = 0; z < ima.length; z++) for (int h = 0; h < ima[z].length; h++) { min = (ima[z][h] < min) ? ima[z][h] : min; maxi = (ima[z][h] > maxi) ? ima[z][h] : maxi; }
        System.out.println("new min / max value: " + min + ", " + maxi);
      }
      // -- write image or volume
      if (currpath != null) {
        if (mz > 1) {
	  if (verbose) System.out.println("write volume files, " + numwbits + " bits");
	  int[] sizes = new int[]{ newx, newy, newz };
	  // The voxel size written out is scaled by the resampling factor, so physical extent stays
	  // the same.
	  double[] xyz = new double[]{ vsx * downx, vsy * downy, vsz * downz };
          // 32 bits has its own writer; any other value goes to writeVol with a flag that is true
          // only for 16.
          if (numwbits == 32) { xImageVolIO.writeVol32(currpath, outputPre, ima, sizes, xyz); }
          else { xImageVolIO.writeVol(currpath, outputPre, false, (numwbits == 16), ima, sizes, xyz); }
	}
        else {
	  if (verbose) System.out.println("write image to file, " + numwbits + " bits");
          // A single image is named after the first input file with its directory removed, its
          // extension replaced by .tif, and outputPre added in front, inside currpath; the input
          // name must contain a '.'.
          String outfilename = inputPaths[0]; if (outfilename.indexOf('/') >= 0) outfilename = outfilename.substring(outfilename.lastIndexOf('/') + 1);
          outfilename = outfilename.substring(0, outfilename.lastIndexOf('.')) + ".tif";
          outfilename = currpath + "/" + outputPre + outfilename;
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
    xImageGrabber  xag = new xImageGrabber(path);
    int         mx = xag.getWidth();
    int         my = xag.getHeight();
    // Single-band data with color type 5 is read through the raw pixel accessor, and everything
    // else through the compact one; readIma uses the same rule.
    int[]        ima = (xag.getNumBands() == 1 && xag.getColorType() == 5) ? xag.getRawInpPixelsCompact() : xag.getInpPixelsCompact(); xag = null;
    Object[]   retvals = null;

    boolean[]    m = new boolean[mx * my];
    boolean  animit = false;
    int        bg = 0;
    // The background is 0 if any pixel is 0, otherwise the first pixel's value; mask pixels are
    // true where they differ from the background.
    for (int h = 0; animit == false && h < mx * my; h++) if (ima[h] == 0) animit = true;
    if (animit == false) bg = ima[0];
    for (int h = 0; h < mx * my; h++) if (ima[h] != bg) m[h] = true;

    ima = null;
    System.gc();
    // The result is { boolean[] mask, { mx, my } }.
    retvals = new Object[2]; retvals[0] = m; retvals[1] = new int[]{ mx, my };
    return retvals;
  }


  // read image, optionally extract only every 2nd, 3rd, 4th, .. pixel in x and y directions for
  // quicker access and display

  public static int[][] readIma(String path, int factor)
  {
    if (factor == 1) return readIma(path);
    else
    {
    int[][]       sizes = readIma(path);
    int[]         temp = sizes[0];
    int           mx = sizes[1][0], my = sizes[1][1];

    // Integer division drops partial blocks at the edges, e.g. mx 101 with factor 2 gives 50
    // columns.
    int           dsx = mx / factor, dsy = my / factor;
    int[]         ds = new int[dsx * dsy];
    // Takes the top left pixel of each factor by factor block; for sizes that do not divide
    // evenly, the loop also reaches a last row or column beyond dsx or dsy.
    for (int y = 0; y < my; y += factor) for (int x = 0; x < mx; x += factor) ds[(x / factor) + ((y / factor) * dsx)] = temp[x + y * mx];

    sizes[0] = ds; sizes[1][0] = dsx; sizes[1][1] = dsy;
    return sizes;
    }
  }


  // read image

  public static int[][] readIma(String path)
  {
    int[]                 ima;

    // For .dmp files only the size information is returned; the pixel slot is null, so callers
    // that read pixels must handle that.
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
    ima = (numbands == 1 && xag.getColorType() == 5) ? xag.getRawInpPixelsCompact() : xag.getInpPixelsCompact(); xag = null;

    System.gc();
    // The result is { pixels, { mx, my }, { numbits, numbands } }.
    return new int[][] { ima, { mx, my }, { numbits, numbands } };
  }


  // --------------------------------------------------------------------------------------------------

}
