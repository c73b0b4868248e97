/*
 * Builds a stack of 2D slices holding one or more filled discs or spheres, then can write each
 * slice as an 8-bit TIFF and show the whole volume. Parsed options override the defaults, and each
 * z slice is filled with the void value and painted with the ball value inside every ball. Each
 * slice is finished and written before the next one is built.
 */
package xjava.xDiverse.Viewer;

import java.util.Arrays;

import xjava.display.xDisplay;
import xjava.imagegrabber.xImageGrabber;
import xjava.utilities.xArgs;

public class xBall {

  public static void main(String cmdArgs[]) {

    // DEFAULT ARGUMENT VALUES
    String outPath = null;
    int xSiz = 128, ySiz = 128, zSiz = 128;
    double[] radius = new double[] { 50. };
    int voidVal = 0, ballVal = 255;
    int zBall[] = null;
    boolean display = false;
    boolean verbose = false;

    // //////////////////////
    // DEFINE ARGUMENTS //
    // //////////////////////

    Object[] parms = xArgs.getArgs(cmdArgs, "xBall",
      "This program creates images containing a sphere shaped object.\n",
      new xArgs().put("-o <outputPath>", 's', "Output path for images")
        .put("-m <mx [my mz]>", 'i', "Volume size in x, y, z", 0)
        .put("-r <rad>", 'd', "Sphere radius", 0)
        .put("-w <[upVal] lowVal>", 'i', "Eventually lower and upper image value", 0)
        .put("-z <z1x [z1y z1z z2x z2y z2z...]>", 'i', "One or more ball centers", 0)
        .put("-d", 'b', "Display images?  (Default: '" + display + "')")
        .put("-v", 'b', "Verbose?  (Default: '" + verbose + "')"));


    // xArgs returns values in the order the options were put, so i moves once per option and each
    // read uses i - 1; reordering either list misaligns them.
    int i = 0;

    // /////////////
    // STRUCTURE //
    // /////////////

    if (parms[i++] != null) outPath = (String) parms[i - 1];
    if (outPath != null && (!outPath.endsWith("/"))) outPath += "/";

    if (parms[i++] != null) {
      int msiz[] = (int[]) parms[i - 1];
      // One value sets all three sizes, and a second sets y and z, so "-m 64 32" gives 64 x 32 x
      // 32.
      if (msiz.length >= 1) xSiz = ySiz = zSiz = msiz[0];
      if (msiz.length >= 2) ySiz = zSiz = msiz[1];
      if (msiz.length >= 3) zSiz = msiz[2];
    }

    if (parms[i++] != null) radius = (double[]) parms[i - 1];

    if (parms[i++] != null) {
      int itmp[] = (int[]) parms[i - 1];
      // The first value is the background and the second is the ball value.
      if (itmp.length >= 1) voidVal = itmp[0];
      if (itmp.length >= 2) ballVal = itmp[1];
    }
    if (parms[i++] != null) zBall = (int[]) parms[i - 1];
    else zBall = new int[] { xSiz / 2, ySiz / 2, zSiz / 2 };

    if (parms[i++] != null) display = !display;

    if (parms[i++] != null) verbose = !verbose;

    // /////////
    // GRAB //
    // /////////

    int v[][] = new int[zSiz][];

    for (int z = 0; z < zSiz; z++) {
      v[z] = new int[xSiz * ySiz];
      Arrays.fill(v[z], voidVal);

      // Centers are read in pairs when there is a single slice and in triples otherwise; c is
      // advanced inside each branch.
      for (int c = 0; c < zBall.length;) {
        // sphere center
        double xc = zBall[c + 0], yc = xc;
        // A missing trailing y takes the x value, so the center stays on the diagonal.
        if (c + 1 < zBall.length) yc = zBall[c + 1];

        if (zSiz == 1) {
          // radius
          double r;
          // Ball number c / 2 picks its radius, and later balls reuse the last one, so radius {50}
          // with centers 0 0 10 10 gives both balls r = 50.
          if ((c / 2) < radius.length) r = radius[c / 2];
          else r = radius[radius.length - 1];

          double val = 1;
          for (int y = 0; y < ySiz; y++)
            for (int x = 0; x < xSiz; x++) {
              double x2 = x - xc, y2 = y - yc;
              // Pixels are stored row by row at x + y * xSiz.
              if (x2 * x2 + y2 * y2 <= r * r) v[z][x + y * xSiz] = ballVal;
            }
          c += 2;

        } else {
          // radius
          double r;
          if ((c / 3) < radius.length) r = radius[c / 3];
          else r = radius[radius.length - 1];

          // A missing trailing z takes the y value.
          double zc = yc;
          // sphere center
          if (c + 2 < zBall.length) zc = zBall[c + 2];
          for (int y = 0; y < ySiz; y++)
            for (int x = 0; x < xSiz; x++) {
              double x2 = x - xc, y2 = y - yc, z2 = z - zc;
              if (x2 * x2 + y2 * y2 + z2 * z2 <= r * r) {
                v[z][x + y * xSiz] = ballVal;
              }
            }
          c += 3;
        }
      }

      // /////////
      // WRITE //
      // /////////
      xImageGrabber xpix = new xImageGrabber();
      xpix.setColorType(6);
      xpix.setSize(xSiz, ySiz, 1, 8);
      xpix.setImgType("tiff");
      xpix.setOutPixels(v[z]);

      String number = "00000000000000000000000000000000" + z;
      // Keeps the last three characters, so z = 7 gives "007".
      number = number.substring(number.length() - 3);
      // Without an output path, slices are still kept in v for display.
      if (outPath != null) {
        String fileName = outPath + "Ball" + number + ".tif";
        if (verbose) System.out.println("write \"" + fileName + "\"");
        xpix.writeOutImage(fileName);
      }
    }

    // ////////////
    // DISPLAY //
    // ////////////

    if (display) {
      xDisplay.DispVol(xSiz, ySiz, 1024, 1024, 2, v, "ball", true, 2);
    }
  }
}
