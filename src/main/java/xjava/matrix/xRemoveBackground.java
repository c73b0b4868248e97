package xjava.matrix;

import java.awt.Color;
import java.io.File;

import xjava.display.xDisplay;
import xjava.file.xFile;
import xjava.file.xImageFileFilter;
import xjava.file.xImageVolIO;
import xjava.utilities.xArgs;
import xjava.utilities.xList;

//--------------------------------------------------------------------------
// Klasse: xRemoveBackground
//--------------------------------------------------------------------------
// Function    : provide background removal for images.
//--------------------------------------------------------------------------



public class xRemoveBackground {

  public static int DEBUG = 0;


  /**
   * Runs one of three fixed test calls when DEBUG is 1, 2 or 3; any other value falls through to
   * normal command-line handling.
   */
  public static void main(String [] argv) {
  // functions for testing

  if      (DEBUG == 1) {
  double[][] images = background("E:/Data/Nora/Bilder/Zement/08110402-Z12nt-FIB-nt/1Destriped/xx0000.tif",
                                 "./",
                                 "x",
                                 3,
                                 true);

    int w = (int)images[3][0];
    int h = (int)images[3][1];
    xDisplay.DispIma(w,h,images[0],"original" ,true,2);
    xDisplay.DispIma(w,h,images[1],"corrected",true,2);
    xDisplay.DispIma(w,h,images[2],"background",true,2);
    return;
  } // if
  else if (DEBUG == 2) {
    double[][] images = backgrndSlic("E:/Data/Nora/Bilder/Zement/08110402-Z12nt-FIB-nt/1Destriped/",
                                     "./",
                                     "x",
                                     2,
                                     true,
                                     false,
                                     true,
                                     false);

    int w = (int)images[1][0];
    int h = (int)images[1][1];
    int d = (int)images[1][2];

    xDisplay.DispIma(w,h,images[0],"background",true,2);
    return;
  } // else if
  else if (DEBUG == 3) {
    double[][] images = background("E:/Data/Nora/Bilder/Zement/08110402-Z12nt-FIB-nt/1Destriped/",
                                   "./",
                                   "x",
                                   2,
                                   true,
                                   false,
                                   true,
                                   false);

    int w = (int)images[1][0];
    int h = (int)images[1][1];
    int d = (int)images[1][2];

    xDisplay.DispIma(w,h,images[0],"background",true,2);
    return;
  } // else if

  // Defaults shown in the usage text; the boolean flags below do not set a value but invert these
  // defaults.
  String   inPath   = "./";
  String   outPath  = null;
  String   preamble = "x";
  String   maskPath = null;
  int      degree   = 1;
  boolean  slic     = true;
  boolean  force    = true;
  boolean  clip     = false;
  boolean  verbose  = false;
  boolean  display  = false;


  // check command line arguments
  if (argv != null && argv.length == 0) {
    argv = new String [1];
    argv[0] = "-u";
  } // if


  // The order of the put calls fixes the order of the returned args array; the copy block below
  // reads it by position and must keep the same order.
  Object[] args = xArgs.getArgs(argv,"xjava.matrix.xRemoveBackground",
                         "This program provides a background removal for images.",
                         new xArgs()
                             .put("-i  <inPath>",'s',
                                  "Input image (or directory with images). " +
                                  " (Default: '"+inPath+"')")
                             .put("-o  <outPath>",'s',
                                  "Output image (or directory with images). " +
                                  " (Default: '"+outPath+"')")
                             .put("-p  <preamble>",'s',
                                  "Preamble for the output image name. " +
                                  " (Default: '"+preamble+"')")
                             .put("-n  <maskPath>",'s',
                                  "Path for mask image (folder, or file " +
                                  "name if multiple image mode is selected): " +
                                  "if a mask image is defined, the background " +
                                  "removal is provided in the masked regions " +
                                  "only. " +
                                  " (Default: '"+maskPath+"')")
                             .put("-g  <degree>",'i',
                                  "Polynom degree for the background polynom. " +
                                  " (Default: '"+degree+"')")
                             .put("-s",'b',
                                  "Apply background removal by slice by " +
                                  "slice polynomial approximation, switch. " +
                                  " (Default: '"+slic+"')")
                             .put("-f",'b',
                                  "Force writing files in case they are " +
                                  "already existing. " +
                                  " (Default: '"+force+"')")
                             .put("-c",'b',
                                  "Constrain image values in case of overflow? " +
                                  " (Default: '"+clip+"')")
                             .put("-l",'b',
                                  "Log information switch. " +
                                  " (Default: '"+verbose+"')")
                             .put("-d",'b',
                                  "Display images switch. " +
                                  " (Default: '"+display+"')") );


  // kC is advanced before each test, so args[kC-1] is the entry just checked.
  int kC = 0;

  // copy input values
  if (args[kC++] != null)           inPath   = ((String )args[kC-1]).replace('\\','/');
  if (args[kC++] != null)           outPath  = ((String )args[kC-1]).replace('\\','/');
  if (args[kC++] != null)           preamble = ((String )args[kC-1]);
  if (args[kC++] != null)           maskPath = ((String )args[kC-1]).replace('\\','/');
  if (args[kC++] != null)           degree = ((Integer)args[kC-1]).intValue();
  // A switch inverts its default: since slic defaults to true, giving -s turns slice-by-slice mode
  // off.
  if (args[kC++] != null)           slic = !slic;
  if (args[kC++] != null)           force = !force;
  if (args[kC++] != null)           clip = !clip;
  if (args[kC++] != null)           verbose = !verbose;
  if (args[kC++] != null)           display = !display;


  // Nothing happens if inPath does not exist. A directory goes to the multi-image routines, and a
  // single file goes to the single-image background.
  if (new File(inPath).exists()) {

    if (new File(inPath).isDirectory()) {
      if (slic) {
        if (verbose) System.out.println("backgrndSlic...");
        backgrndSlic(inPath,outPath,maskPath,preamble,degree,force,clip,verbose,display);
      } // if
      else {
        if (verbose) System.out.println("background...");
        background(inPath,outPath,maskPath,preamble,degree,force,clip,verbose,display);
      } // else
    } // if
    else {
      if (verbose) System.out.println("backgroundI...");
      // The single-file path takes neither force nor clip.
      background(inPath,outPath,maskPath,preamble,degree,verbose,display);
    } // else
  } // if

  } // main


  //--------------------------------------------------------------------------
  // Function     backgrndSlic
  // Description  performs background removal with polynomial approximation slice
  //              by slice
  // Arguments    given: inPath    -- input image directory
  //                     outPath   -- output image directory
  //                     maskPath  -- path for image mask
  //                     preamble  -- preamble for output image name
  //                     degree    -- polynom degree
  //                     force     -- force file writing if images already present
  //                     clip      -- switch to clip overflown values
  //              returns:
  //                     result[0][] -- mean background image
  //                     result[1][] -- image size and file count
  //--------------------------------------------------------------------------
  public static double[][] backgrndSlic(String inPath,
                                        String outPath,
                                        String maskPath,
                                        String preamble,
                                        int degree,
                                        boolean force,
                                        boolean clip,
                                        boolean verbose,
                                        boolean display) {

    // create image file list
    String[] files = xList.listFiles(inPath,new xImageFileFilter());
    // create mask file list
    String[] maskfiles = null;
    // Mask files are listed with the same image filter as the inputs and are matched to the inputs
    // by list index.
    if (maskPath != null) maskfiles = xList.listFiles(maskPath,new xImageFileFilter());

    int mx = 0;
    int my = 0;
    // z is the number of input images; every later pass and the final averaging rely on it.
    int z  = files.length;
    boolean[] inMask = null;

    int  numBits  = 0;
    int  numBands = 0;
    int  oc        = 0;
    // totalCount collects the contributing pixel counts over all images, so the mean is taken over
    // every masked pixel in the stack, not per image.
    int  totalCount = 0;
    double orgMean  = 0;
    int  rgbOrgMean = 0;

    // determine total mean
    double sum  = 0.0;
    double sumR = 0;
    double sumG = 0;
    double sumB = 0;

    // First pass: read every image once to check sizes and to build the global mean that is added
    // back to each corrected slice.
    for (int kZ = 0; kZ < z; kZ++) {
      Object[] img = xImageVolIO.readImaX(files[kZ]);
      // check size -- all images must have the same size
      if (kZ == 0) {
        mx = ((int[])img[1])[0];
        my = ((int[])img[1])[1];
        numBits  = ((int[])img[2])[0];
        numBands = ((int[])img[2])[1];
        if (verbose) System.out.println("mx / my: "+mx+", "+my);
        if (verbose) System.out.println("numBits / numBands: "+numBits+", "+numBands);
      } // if
      else
      if ((((int[])img[1])[0] != mx) ||
          (((int[])img[1])[1] != my))
        throw new IllegalArgumentException("all images must have the same size");

      if (verbose) System.out.println("mx, my: "+mx+", "+my);
      if (verbose) System.out.println("numBits, numBands: "+numBits+", "+numBands);

      // load mask
      oc = 0;
      // The mask is rebuilt for each image, so a mask from the previous image is never reused by
      // accident.
      inMask = null;
      if (maskPath != null) {

        // get slice matrix
        int mkz = (kZ < maskfiles.length ? kZ : maskfiles.length-1);
        int[][] mdummy = xImageVolIO.readIma(maskfiles[mkz]);

        // get integer version
        int[] maskLocalInt = (int[])mdummy[0];
        int mmx = ((int[])mdummy[1])[0];
        int mmy = ((int[])mdummy[1])[1];
        int numM =((int[])mdummy[2])[1];

        // check size of mask
        if (mx != mmx) throw new IllegalArgumentException("******** Error mx of mask "+
                                                          "must agree with mx of volume!");
        if (my != mmy) throw new IllegalArgumentException("******** Error my of mask "+
                                                          "must agree with my of volume!");

        // get boolean version
        inMask = new boolean[maskLocalInt.length];
        // For a single-band mask, any nonzero pixel is in the mask. For a multi-band mask, any
        // pixel other than opaque black (0xFF000000) is in the mask.
        if (numM == 1) {
         for (int q = 0; q < maskLocalInt.length; q++) if (maskLocalInt[q] != 0) inMask[q] = true;
        } // if
        else {
         int bg = 0xFF000000; // background opaque black
         for (int q = 0; q < maskLocalInt.length; q++) if (maskLocalInt[q] != bg) inMask[q] = true;
        } // else


        if (display) xDisplay.DispIma(mx,my,inMask,"mask image",false);
        if (verbose) System.out.println("mask found");
      } // if

      // Single-band integer images add to sum; multi-band images add to the per-channel sums.
      // Which mean is computed afterwards depends on numBands.
      if (img[0] instanceof int[]) {
        if (numBands == 1) {
          int[] pixels = (int[])img[0];
          for (int q = 0; q < pixels.length; q++) {
            if (inMask != null && !inMask[q]) continue;
            sum+= (double)pixels[q];
            oc++;
          } // for
          if (display) xDisplay.DispIma(mx,my,pixels,"original",false,2);
        } // if
        else {
          int[] pixels = (int[])img[0];
          for (int q = 0; q < pixels.length; q++) {
            if (inMask != null && !inMask[q]) continue;
            // Color(int) ignores the alpha byte, so each channel adds a value in 0..255.
            sumR+= (double)new Color(pixels[q]).getRed();
            sumG+= (double)new Color(pixels[q]).getGreen();
            sumB+= (double)new Color(pixels[q]).getBlue();
            oc++;
          } // for
          if (display) xDisplay.DispRgbIma(mx,my,pixels,"original",false);
        } // else
      } // if
      else if (img[0] instanceof float[]) {
        float[] pixels = (float[])img[0];
        // sum up values for the mean
        for (int q = 0; q < pixels.length; q++) {
          if (inMask != null && !inMask[q]) continue;
          sum+= (double)pixels[q];
          oc++;
        } // for
        if (display) xDisplay.DispIma(mx,my,pixels,"original",false,2);
      } // else if
      totalCount+= oc;
    } // for kZ

    // A gray stack gives a scalar orgMean. An RGB stack gives a packed colour in rgbOrgMean and
    // leaves orgMean at 0 for the correction below.
    if (numBands == 1) {
      orgMean = sum/(double)totalCount;
      if (verbose) System.out.println("total mean value: "+orgMean);
    } // if
    else {
      double mR = sumR/(double)totalCount;
      double mG = sumG/(double)totalCount;
      double mB = sumB/(double)totalCount;
      // The channel means are truncated toward zero before packing, for example 127.9 becomes 127.
      rgbOrgMean = new Color((int)mR,(int)mG,(int)mB).getRGB();
      if (verbose) System.out.println("total mean value: "+mR+", "+mG+", "+mB);
    } // else

    // Fit coordinates are the pixel indices 0..mx-1 and 0..my-1.
    double[] x = new double[mx];
    double[] y = new double[my];
    for (int q = 0; q < mx; q++) x[q] = (double)q;
    for (int q = 0; q < my; q++) y[q] = (double)q;

    // bgSum collects every slice's fitted background so that their average can be written as one
    // reference image.
    double[] bgSum  = new double[mx*my]; // background sum

    for (int kZ = 0; kZ < z; kZ++) {
      files[kZ] = files[kZ].replace('\\','/');
      if (verbose) System.out.println(files[kZ]);

      // Second pass: each image is read again as doubles for the fit, so memory holds one slice at
      // a time.
      double[] dummy = (double[])xImageVolIO.readImaD(files[kZ])[0];

      // read integer version of the slice (not used further)
      kZ = (kZ < files.length ? kZ : files.length-1);
      int[] localReadIma = (int[])xImageVolIO.readIma(files[kZ])[0];

      // compute background
      boolean[] sliceMask = null;
      if (maskPath != null) {
        int[][] mdummy = xImageVolIO.readIma(maskfiles[kZ < maskfiles.length ? kZ : maskfiles.length-1]);
        int[] maskLocalInt = (int[])mdummy[0];
        int bg = (((int[])mdummy[2])[1] == 1 ? 0 : 0xFF000000);
        sliceMask = new boolean[maskLocalInt.length];
        for (int q = 0; q < maskLocalInt.length; q++) sliceMask[q] = (maskLocalInt[q] != bg);
      } // if
      double[] sv = xPolyFit.polyfit(x,y,dummy,sliceMask,degree);
      double[] zz = xPolyFit.poly(x,y,degree,sv);

      double[] zCorrected = new double[dummy.length];
      for (int q = 0; q < dummy.length; q++) {
        // The fitted background is subtracted and the global mean is added back, which keeps the
        // overall gray level. Example: pixel 120, mean 100, background 130 gives 90.
        zCorrected[q] = dummy[q]+orgMean-zz[q];
        if (clip) {
          // With clip set, values are limited to 0..255 for 8 bits and 0..32767 for 16 bits.
          // 32-bit results are only raised to 0.
          zCorrected[q] = (zCorrected[q] >= 0 ?       zCorrected[q] : 0);
          if (numBits ==  8) zCorrected[q] = (zCorrected[q] <= 255   ? zCorrected[q] : 255);
          if (numBits == 16) zCorrected[q] = (zCorrected[q] <= 32767 ? zCorrected[q] : 32767);
        } // if
      } // for q

      // The background is summed before the existing-file check, so a skipped write still counts
      // toward the mean background.
      for (int q = 0; q < bgSum.length; q++) bgSum[q]+= zz[q];

      if (display) xDisplay.DispIma(mx,my,zCorrected,"background removed",false,2);

      if (outPath == null) continue;

      // write result
      String outPathS = null;

      // create file names and write image to disk
      if (files[kZ].lastIndexOf('/') > 0)
        outPathS = outPath+"/"+preamble+files[kZ].substring(files[kZ].lastIndexOf('/')+1);
      else
        outPathS = outPath+"/"+preamble+files[kZ];
      // Repeated slashes are collapsed one at a time, for example "out//xa.tif" becomes
      // "out/xa.tif".
      while (outPathS.indexOf("//") >= 0) {
        outPathS = outPathS.substring(0,outPathS.indexOf("//"))+
                   outPathS.substring(outPathS.indexOf("//")+1);
      } // while

      // Without force, an existing output is left untouched and the loop moves to the next image.
      if (!force && (new File(outPathS).exists())) {
        if (verbose) System.out.println("backgrndSlic error writing: output file already exists");
        continue;
      } // if

      // create directory if necessary
      if (!new File(outPath).exists()) xFile.mkdir(outPath);

      if (verbose) System.out.println("write to "+outPathS);

      // Only 8, 16 and 32 bits are written; any other bit depth produces no output file.
      if      (numBits ==  8) xImageVolIO.writeIma  (outPathS,zCorrected,mx,my,false);
      else if (numBits == 16) xImageVolIO.writeIma16(outPathS,zCorrected,mx,my);
      else if (numBits == 32) xImageVolIO.writeIma32(outPathS,zCorrected,mx,my);
    } // for kZ

    // combine background reference
    for (int q = 0; q < bgSum.length; q++) bgSum[q]/= (double)z;

    // write bg image
    String outPathS = null;

    // create file names and write image to disk
    outPathS = outPath+"/xBgImage.tif";

    if (outPath == null) {
      // no output path given: nothing is written
    } // if
    else if (!force && (new File(outPathS).exists())) {
      if (verbose) System.out.println("backgrndSlic error writing: background file already exists");
    } // if
    else {
      // create directory if necessary
      if (!new File(outPath).exists()) xFile.mkdir(outPath);

      if (verbose) System.out.println("write mean background to "+outPathS);

      if      (numBits ==  8) xImageVolIO.writeIma  (outPathS,bgSum,mx,my,false);
      else if (numBits == 16) xImageVolIO.writeIma16(outPathS,bgSum,mx,my);
      else if (numBits == 32) xImageVolIO.writeIma32(outPathS,bgSum,mx,my);
    } // else

    // Returns the averaged background and, in the second row, width, height and image count.
    return new double[][] { bgSum , {(double)mx,(double)my,(double)z} };
  } // backgrndSlic



  //--------------------------------------------------------------------------
  // Function     background
  // Description  performs background removal with polynomial approximation
  //              for an image volume
  // Arguments    given: inPath    -- input image directory
  //                     outPath   -- output image directory
  //                     maskPath  -- path for image mask
  //                     preamble  -- preamble for output image name
  //                     degree    -- polynom degree
  //                     force     -- force file writing if images already present
  //                     clip      -- switch to clip overflown values
  //              returns:
  //                     result[0] -- original volume
  //                     result[1] -- corrected volume
  //                     result[2] -- background volume
  //                     result[3] -- volume size
  //--------------------------------------------------------------------------
  public static Object[] background(String inPath,
                                    String outPath,
                                    String maskPath,
                                    String preamble,
                                    int degree,
                                    boolean force,
                                    boolean clip,
                                    boolean verbose,
                                    boolean display) {

    int mz = 1;
    int[] image3Di    = null;
    float[] image3Df   = null;
    int mx, my, mmx, mmy, mmz;
    int  numBits  = 0;
    int  numBands = 0;
    boolean[] inMask = null;
    double[] spacing = null;

    // The whole volume is read at once; dummy[1] holds the sizes, dummy[2] the bits and bands, and
    // dummy[3] the voxel spacing that is passed on to the writers.
    Object[] dummy = xImageVolIO.readVolX(inPath);
    mx  = ((int[])dummy[1])[0];
    my  = ((int[])dummy[1])[1];
    mz  = ((int[])dummy[1])[2];
    numBits  = ((int[])dummy[2])[0];
    numBands = ((int[])dummy[2])[1];
    spacing = (double[])dummy[3];
    // Gray integer data is converted to float for the fit. Packed RGB stays int and is later split
    // by channel.
    if (dummy[0] instanceof int[]) {
      if (numBands == 1) {
        int[] pixels = (int[])dummy[0];
        image3Df = new float[mx*my*mz];
        for (int q = 0; q < mx*my*mz; q++) image3Df[q] = (float)pixels[q];
      } // if
      else
        image3Di = (int[])dummy[0];
    } // if
    else if (dummy[0] instanceof float[]) {
      image3Df = (float[])dummy[0];
    } // else if

    if (display) xDisplay.DispVol(mx,my,mz,1024,1024,2,image3Df,"original",true,2);

    if (verbose) System.out.println("mx, my, mz: "+mx+", "+my+", "+mz);
    if (verbose) System.out.println("numBits, numBands: "+numBits+", "+numBands);

    // load mask
    if (maskPath != null) {
      // The volume mask has its own reader; any nonzero voxel is inside, and all three sizes must
      // match the volume.
      dummy = xImageVolIO.readVol(maskPath);
      mmx = ((Integer)dummy[0]).intValue();
      mmy = ((Integer)dummy[1]).intValue();
      mmz = ((Integer)dummy[2]).intValue();
      int[] maskLocalInt = (int[])dummy[3];

      if (mx != mmx) throw new IllegalArgumentException("******** Error mx of mask "+
                                                               "must agree with mx of volume!");
      if (my != mmy) throw new IllegalArgumentException("******** Error my of mask "+
                                                               "must agree with my of volume!");
      if (mz != mmz) throw new IllegalArgumentException("******** Error mz of mask "+
                                                                "must agree with my of volume!");

      inMask = new boolean[maskLocalInt.length];
      for (int q = 0; q < maskLocalInt.length; q++) if (maskLocalInt[q]  != 0) inMask[q] = true;

      if (display) xDisplay.DispVol(mx,my,mz,1024,1024,2,inMask,"mask image volume",true);
      if (verbose) System.out.println("mask found");
    } // if

    if (verbose) System.out.println("background image volume");

    int[][] result  = null;
    float[][] zz = null;
    // The gray path fills zz, and the RGB path fills result; the display, write and return steps
    // choose a path by which of the two is non-null.
    if (numBands == 1) {
      zz = background(mx,my,mz,image3Df,inMask,degree);

      // determine background range
      float min = zz[1][0];
      float max = zz[1][0];
      for (int q = 0; q < zz[1].length; q++) {
        min = (zz[1][q] < min ? zz[1][q] : min);
        max = (zz[1][q] > max ? zz[1][q] : max);
      } // for
      if (verbose) System.out.println("background min/max: "+min+", "+max);
    } // if
    else {
      result = backgroundRGB(mx,my,mz,image3Di,inMask,degree);
    } // else

    if (display) {
      if (result == null) {
        xDisplay.DispVol(mx,my,mz,1024,1024,2,zz[0],"adjusted"  ,true,2);
        xDisplay.DispVol(mx,my,mz,1024,1024,2,zz[1],"backgrnd"  ,true,2);
      } // if
      else {
        xDisplay.DispVol(mx,my,mz,1024,1024,2,result[0],"adjusted"  ,true,2);
        xDisplay.DispVol(mx,my,mz,1024,1024,2,result[1],"backgrnd"  ,true,2);
      } // else
    } // if

    // Output is written when force is set or when outPath does not exist yet. Without force, an
    // existing outPath skips all writing.
    if (outPath != null && (force || !(new File(outPath).exists()))) {

      if (verbose) System.out.println("write image volume");

      // create directory if necessary
      if (!new File(outPath).exists()) xFile.mkdir(outPath);

      if (numBands == 1) {
        if      (numBits ==  8) {
          xImageVolIO.writeVol(outPath,preamble,zz[0],new int[] {mx,my,mz},spacing);
          // The background volume uses the preamble plus "Bg" as its name prefix.
          xImageVolIO.writeVol(outPath,preamble+"Bg",zz[1],new int[] {mx,my,mz},spacing);
        }
        else if (numBits == 16) {
          xImageVolIO.writeVol16(outPath,preamble,zz[0],new int[] {mx,my,mz},spacing);
          xImageVolIO.writeVol16(outPath,preamble+"Bg",zz[1],new int[] {mx,my,mz},spacing);
        }
        else if (numBits == 32) {
          xImageVolIO.writeVol32(outPath,preamble,zz[0],new int[] {mx,my,mz},spacing);
          xImageVolIO.writeVol32(outPath,preamble+"Bg",zz[1],new int[] {mx,my,mz},spacing);
        }
      } // if
      else {
        xImageVolIO.writeVolRGB(outPath,preamble,result[0],new int[] {mx,my,mz},spacing);
        xImageVolIO.writeVolRGB(outPath,preamble+"Bg",result[1],new int[] {mx,my,mz},spacing);
      } // else

    } // if

    // Returns the input, corrected and background data and the sizes; null is returned only if the
    // input was neither int[] nor float[].
    if (image3Di != null) return new Object[] { image3Di , result[0] , result[1] , new int[] {mx,my,mz} };
    else if (image3Df != null)  return new Object[] { image3Df , zz[0] , zz[1] , new int[] {mx,my,mz} };

    return null;
  } // background



  //--------------------------------------------------------------------------
  // Function     background
  // Description  performs background removal with polynomial approximation
  // Arguments    given: inPath    -- input image
  //                     outPath   --  output image
  //                     maskPath  -- path for image mask
  //                     preamble  -- file preamble
  //                     degree    -- polynom degree
  //                     verbose   -- switch to write messages
  //              returns:
  //                     result[0] -- original image
  //                     result[1] -- corrected image
  //                     result[2] -- background image
  //                     result[3] -- image size
  //--------------------------------------------------------------------------
  public static Object[] background(String inPath,
                                    String outPath,
                                    String maskPath,
                                    String preamble,
                                    int degree,
                                    boolean verbose,
                                    boolean display) {

    int[] image3Di     = null;
    float[] image3Df   = null;
    int   mx, my;
    int   numBits  = 0;
    int   numBands = 0;
    boolean[] inMask = null;

    // Single-image variant of the volume routine above; the mask rules match those of the slice
    // routine.
    Object[] dummy = xImageVolIO.readImaX(inPath);
    mx  = ((int[])dummy[1])[0];
    my  = ((int[])dummy[1])[1];
    numBits  = ((int[])dummy[2])[0];
    numBands = ((int[])dummy[2])[1];
    if (dummy[0] instanceof int[]) {
      if (numBands == 1) {
        int[] pixels = (int[])dummy[0];
        image3Df = new float[mx*my];
        for (int q = 0; q < mx*my; q++) image3Df[q] = (float)pixels[q];
      } // if
      else
        image3Di = (int[])dummy[0];
    } // if
    else if (dummy[0] instanceof float[]) {
      image3Df = (float[])dummy[0];
    } // else if

    if (display) xDisplay.DispIma(mx,my,image3Df,"original",true,2);

    if (verbose) System.out.println("mx, my: "+mx+", "+my);
    if (verbose) System.out.println("numBits, numBands: "+numBits+", "+numBands);

    // load mask
    if (maskPath != null) {

      // get slice matrix
      int[][] mdummy = xImageVolIO.readIma(maskPath);

      // get integer version
      int[] maskLocalInt = (int[])mdummy[0];
      int mmx = ((int[])mdummy[1])[0];
      int mmy = ((int[])mdummy[1])[1];
      int numM =((int[])mdummy[2])[1];

      // check size of mask
      if (mx != mmx) throw new IllegalArgumentException("******** Error mx of mask "+
                                                        "must agree with mx of volume!");
      if (my != mmy) throw new IllegalArgumentException("******** Error my of mask "+
                                                        "must agree with my of volume!");

      // get boolean version
      inMask = new boolean[maskLocalInt.length];
      if (numM == 1) {
       for (int q = 0; q < maskLocalInt.length; q++) if (maskLocalInt[q] != 0) inMask[q] = true;
      } // if
      else {
       int bg = 0xFF000000; // background opaque black
       for (int q = 0; q < maskLocalInt.length; q++) if (maskLocalInt[q] != bg) inMask[q] = true;
      } // else

      if (display) xDisplay.DispIma(mx,my,inMask,"mask image",true);
      if (verbose) System.out.println("mask found");
    } // if

    if (verbose) System.out.println("background image");

    int[][] result  = (int[][])null;
    float[][] zz = (float[][])null;
    if (numBands == 1) {
      zz = background(mx,my,image3Df,inMask,degree);

      // determine background range
      float min = zz[1][0];
      float max = zz[1][0];
      for (int q = 0; q < zz[1].length; q++) {
        min = (zz[1][q] < min ? zz[1][q] : min);
        max = (zz[1][q] > max ? zz[1][q] : max);
      } // for
      if (verbose) System.out.println("background min/max: "+min+", "+max);
    } // if
    else {
      result = backgroundRGB(mx,my,image3Di,inMask,degree);
    } // else

    if (display) {
      if (result == null) {
        xDisplay.DispIma(mx,my,zz[0],"adjusted"  ,true,2);
        xDisplay.DispIma(mx,my,zz[1],"background",true,2);
      } // if
      else {
        xDisplay.DispIma(mx,my,result[0],"adjusted"  ,true,2);
        xDisplay.DispIma(mx,my,result[1],"background",true,2);
      } // else
    } // if


    if (outPath != null) {
      if (verbose) System.out.println("write image");

      // pathBody is the parent folder of outPath, or "./" when outPath has no slash; it is created
      // before writing.
      String pathBody = outPath.replace('\\','/');

      if (pathBody.indexOf('/') >= 0)
        pathBody = pathBody.substring(0,pathBody.lastIndexOf('/'));
      else
        pathBody = "./";

      // create directory if necessary
      if (!new File(pathBody).exists()) xFile.mkdir(pathBody);

      String outFile = outPath.replace('\\','/');
      String bgFile  = outPath.replace('\\','/');

      // If outPath is an existing directory, the names are built from the input file name. The
      // corrected image gets the preamble, and the background image gets "xBg" in front of that.
      if ((new File(outPath).exists()) && (new File(outPath).isDirectory())) {
        // create file names and write image to disk
        outFile = inPath.replace('\\','/');
        if (outFile.indexOf('/') >= 0)
          outFile = outFile.substring(outFile.lastIndexOf('/')+1);

        if ((preamble != null) && (preamble != "")) outFile = preamble+outFile;

        bgFile  = outPath+"/"+"xBg"+outFile;
        outFile = outPath+"/"         +outFile;
      } // if
      else  {
        // Otherwise outPath is taken as the file name itself, and the background file gets "xBg"
        // in front of its last path part. Example: "out/a.tif" gives "out/xBga.tif".
        if (outPath.indexOf('/') >= 0) {
          bgFile  = outPath.substring(0,outPath.lastIndexOf('/'))+"/"+"xBg"+
                                    outPath.substring(outPath.lastIndexOf('/')+1);
        } // if
        else {
          bgFile  = "xBg"+bgFile;
        } // else
      } // else

      if (numBands == 1) {
        if      (numBits ==  8) {
          xImageVolIO.writeIma  (outFile,zz[0],mx,my,false);
          xImageVolIO.writeIma  (bgFile ,zz[1],mx,my,false);
        }
        else if (numBits == 16) {
          xImageVolIO.writeIma16(outFile,zz[0],mx,my);
          xImageVolIO.writeIma16(bgFile ,zz[1],mx,my);
        }
        else if (numBits == 32) {
          xImageVolIO.writeIma32(outFile,zz[0],mx,my);
          xImageVolIO.writeIma32(bgFile ,zz[1],mx,my);
        }
      } // if
      else {
        xImageVolIO.writeRgbIma(outFile,result[0],mx,my);
        xImageVolIO.writeRgbIma(bgFile ,result[1],mx,my);
      } // else

    } // if

    // Returns the input, corrected and background images and the sizes; RGB input returns packed
    // int arrays.
    if (image3Di != null) return new Object[] { image3Di, result[0], result[1], new int[] {mx,my} };
    else if (image3Df != null) return new Object[] { image3Df, zz[0], zz[1], new int[] {mx,my} };

    return null;
  } // background


  //--------------------------------------------------------------------------
  // Function     backgroundI
  // Description  performs background removal with polynomial approximation
  //              for integer images
  // Arguments    given: inPath    -- input image path
  //                     outPath   --  output image path
  //                     preamble  -- prefix for output image
  //                     degree    -- polynom degree
  //                     clip      -- switch to clip overflown values
  //                     force     -- (unused)
  //              returns:
  //                     result[0][] -- original image
  //                     result[1][] -- corrected image
  //                     result[2][] -- background image (scaled to 0..255 for gray images)
  //                     result[3][] -- image size
  //--------------------------------------------------------------------------
  public static int[][] backgroundI(String inPath,
                                    String outPath,
                                    String preamble,
                                    int degree,
                                    boolean clip,
                                    boolean force,
                                    boolean display) {


    // Integer variant: the corrected values stay rounded ints, and the background is rescaled to
    // 0..255 for display and writing.
    Object[] dummy = xImageVolIO.readImaI(inPath);
    int[] pixels = (int[])dummy[0];
    int mx  = ((int[])dummy[1])[0];
    int my  = ((int[])dummy[1])[1];
    int numBits  = ((int[])dummy[2])[0];
    int numBands = ((int[])dummy[2])[1];

    if (display) xDisplay.DispIma(mx,my,pixels,"original",true,2);

    int[][] result = null;

    // provide background removal
    if (numBands == 1) {
      result = background(mx,my,pixels,degree);

      // determine background range
      int min = result[1][0];
      int max = result[1][0];
      for (int q = 0; q < result[1].length; q++) {
        min = (result[1][q] < min ? result[1][q] : min);
        max = (result[1][q] > max ? result[1][q] : max);
      } // for
      // The background range is printed whether or not verbose output was requested; this method
      // has no verbose flag.
      System.out.println("background min/max: "+min+", "+max);

      for (int q = 0; q < result[1].length; q++) {

        if (clip) {
          // Clipping touches only the corrected image; the background is rescaled on the next
          // line.
          result[0][q] = (result[0][q] >= 0 ? result[0][q] : 0);
          if (numBits ==  8) result[0][q] = (result[0][q] <= 255   ? result[0][q] : 255);
          if (numBits == 16) result[0][q] = (result[0][q] <= 32767 ? result[0][q] : 32767);
        } // if

        // Linear stretch of the background to 0..255. Example: min 10, max 30 and value 20 give
        // 127.5, which rounds to 128. When max equals min the quotient is NaN and Math.round gives
        // 0.
        result[1][q] = (int)Math.round((255.0*(result[1][q]-min))/(max-min));
      } // for q
    } // if
    else {
      result = backgroundRGB(mx,my,pixels,degree);
    } // else

    if (display) xDisplay.DispIma(mx,my,result[0],"adjusted"  ,true,2);
    if (display) xDisplay.DispIma(mx,my,result[1],"background",true,2);

    if (outPath != null) {

      String pathBody = outPath.replace('\\','/');

      if (pathBody.indexOf('/') >= 0)
        pathBody = pathBody.substring(0,pathBody.lastIndexOf('/'));
      else
        pathBody = "./";

      // create directory if necessary
      if (!new File(pathBody).exists()) xFile.mkdir(pathBody);

      String outFile = outPath.replace('\\','/');
      String bgFile  = outPath.replace('\\','/');

      if ((new File(outPath).exists()) && (new File(outPath).isDirectory())) {
        // create file names and write image to disk
        outFile = inPath.replace('\\','/');
        if (outFile.indexOf('/') >= 0)
          outFile = outFile.substring(outFile.lastIndexOf('/')+1);

        if ((preamble != null) && (preamble != "")) outFile = preamble+outFile;

        bgFile  = outPath+"/"+"xBg"+outFile;
        outFile = outPath+"/"         +outFile;
      } // if
      else  {
        if (outPath.indexOf('/') >= 0) {
          bgFile  = outPath.substring(0,outPath.lastIndexOf('/'))+"/"+"xBg"+
                                    outPath.substring(outPath.lastIndexOf('/')+1);
        } // if
        else {
          bgFile  = "xBg"+bgFile;
        } // else
      } // else

      // Only 8 and 16 bits are written here; other gray bit depths produce no file.
      if (numBands == 1) {
        if      (numBits ==  8) {
          xImageVolIO.writeIma  (outFile,result[0],mx,my);
          xImageVolIO.writeIma  (bgFile ,result[1],mx,my);
        }
        else if (numBits == 16) {
          xImageVolIO.writeIma16(outFile,result[0],mx,my);
          xImageVolIO.writeIma16(bgFile ,result[1],mx,my);
        }
      } // if
      else {
        xImageVolIO.writeRgbIma(outFile,result[0],mx,my);
        xImageVolIO.writeRgbIma(bgFile ,result[1],mx,my);
      } // else

    } // if

    // Returns the input pixels, the corrected image, the scaled background and the sizes.
    return new int[][] { pixels , result[0] , result[1] , {mx,my} };
  } // backgroundI




  //--------------------------------------------------------------------------
  // Function     background
  // Description  performs background removal with polynomial approximation
  // Arguments    given: inPath    -- input image path
  //                     outPath   --  output image path
  //                     preamble  -- prefix for output image
  //                     degree    -- polynom degree
  //                     force     -- (unused)
  //              returns:
  //                     result[0][] -- original image
  //                     result[1][] -- corrected image
  //                     result[2][] -- background image (scaled to 0..255)
  //                     result[3][] -- image size
  //--------------------------------------------------------------------------
  public static double[][] background(String inPath,
                                      String outPath,
                                      String preamble,
                                      int degree,
                                      boolean force) {

    // Double variant without a mask; outPath must be non-null, since pathBody is taken from it
    // without a check.
    Object[] dummy = xImageVolIO.readImaD(inPath);
    double[] pixels = (double[])dummy[0];
    int mx  = ((int[])dummy[1])[0];
    int my  = ((int[])dummy[1])[1];
    int numBits  = ((int[])dummy[2])[0];
    int numBands = ((int[])dummy[2])[1];

    double[][] result = null;

    // provide background removal
    result = background(mx,my,pixels,degree);


    // determine background range
    double min = result[1][0];
    double max = result[1][0];
    for (int q = 0; q < result[1].length; q++) {
      min = (result[1][q] < min ? result[1][q] : min);
      max = (result[1][q] > max ? result[1][q] : max);
    } // for
    System.out.println("background min/max: "+min+", "+max);

    for (int q = 0; q < result[1].length; q++) {
      // Same 0..255 stretch as in backgroundI, but without rounding.
      result[1][q] = (255.0*(result[1][q]-min))/(max-min);
    } // for q


    String pathBody = outPath.replace('\\','/');

    if (pathBody.indexOf('/') >= 0)
      pathBody = pathBody.substring(0,pathBody.lastIndexOf('/'));
    else
      pathBody = "./";

    // create directory if necessary
    if (!new File(pathBody).exists()) xFile.mkdir(pathBody);

    String outFile = outPath.replace('\\','/');
    String bgFile  = outPath.replace('\\','/');

    if ((new File(outPath).exists()) && (new File(outPath).isDirectory())) {
      // create file names and write image to disk
      outFile = inPath.replace('\\','/');
      if (outFile.indexOf('/') >= 0)
        outFile = outFile.substring(outFile.lastIndexOf('/')+1);

      if ((preamble != null) && (preamble != "")) outFile = preamble+outFile;

      bgFile  = outPath+"/"+"xBg"+outFile;
      outFile = outPath+"/"         +outFile;
    } // if
    else  {
      if (outPath.indexOf('/') >= 0) {
        bgFile  = outPath.substring(0,outPath.lastIndexOf('/'))+"/"+"xBg"+
                                  outPath.substring(outPath.lastIndexOf('/')+1);
      } // if
      else {
        bgFile  = "xBg"+bgFile;
      } // else
    } // else

    if      (numBits ==  8) {
      xImageVolIO.writeIma  (outFile,result[0],mx,my,false);
      xImageVolIO.writeIma  (bgFile ,result[1],mx,my,false);
    }
    else if (numBits == 16) {
      xImageVolIO.writeIma16(outFile,result[0],mx,my);
      xImageVolIO.writeIma16(bgFile ,result[1],mx,my);
    }
    else if (numBits == 32) {
      xImageVolIO.writeIma32(outFile,result[0],mx,my);
      xImageVolIO.writeIma32(bgFile ,result[1],mx,my);
    }

    return new double[][] { pixels , result[0] , result[1] , {mx,my} };
  } // background


  //--------------------------------------------------------------------------
  // Function     background
  // Description  performs background removal with polynomial approximation
  //              forming background from a stack
  // Arguments    given: inPath    -- input image directory
  //                     outPath   --  output image directory
  //                     preamble  -- prefix for output image
  //                     degree    -- polynom degree
  //                     force     -- force file writing if images already present
  //                     clip      -- switch to clip overflown values
  //              returns:
  //                     result[0][] -- mean background image
  //                     result[1][] -- image size and file count
  //--------------------------------------------------------------------------
  public static double[][] background(String inPath,
                                      String outPath,
                                      String preamble,
                                      int degree,
                                      boolean force,
                                      boolean clip,
                                      boolean verbose,
                                      boolean display) {


    // create image file list
    String[] files = xList.listFiles(inPath,new xImageFileFilter());

    // All images of the directory form one volume, and a single 3D polynomial is fitted over all
    // of them.
    int z  = files.length;

    // determine volume size
    int[][] dummy = xImageVolIO.readIma(files[0]);
    int[] pixels = (int[])dummy[0]; // local read image slice
    int mx  = ((int[])dummy[1])[0];
    int my  = ((int[])dummy[1])[1];
    int numBits  = ((int[])dummy[2])[0];
    int numBands = ((int[])dummy[2])[1];

    if (verbose) System.out.println("mx / my: "+mx+", "+my);
    if (verbose) System.out.println("numbits / numbands: "+numBits+", "+numBands);


    // Slice kZ occupies indices kZ*mx*my to (kZ+1)*mx*my-1, which is the layout the 3D fit
    // expects.
    double[] dataIn = new double[z*my*mx];

    // determine total mean
    double mean  = 0.0;
    for (int kZ = 0; kZ < z; kZ++) {

      files[kZ] = files[kZ].replace('\\','/');

      if (verbose) System.out.println("read "+files[kZ]);

      dummy = xImageVolIO.readIma(files[kZ]);
      pixels = (int[])dummy[0];

      // check size -- all images must have the same size
      if ((((int[])dummy[1])[0] != mx) ||
          (((int[])dummy[1])[1] != my))
        throw new IllegalArgumentException("all images must have the same size");

      for (int q = 0; q < pixels.length; q++) {
        dataIn[kZ*mx*my+q] = pixels[q];
        mean+= pixels[q];
      } // for q
    } // for kZ

    // This mean is not used further; the 3D fit below computes its own mean over the whole volume.
    mean/= (double)(mx*my*z);


    double[][] result = background(mx,my,z,dataIn,degree);

    double[] bgMean = new double[mx*my];

    // combine background reference
    for (int kZ = 0; kZ < z; kZ++) {
      for (int q = 0; q < mx*my; q++) bgMean[q]+= result[1][kZ*mx*my+q];
    } // for kZ

    for (int q = 0; q < mx*my; q++) bgMean[q]/= (double)z;

    // define output path
    String outFileBg = outPath+"/"+"xBgImage.tif";

    if (!(new File(outPath).exists())) xFile.mkdir(outPath);

    if (!force && (new File(outFileBg).exists())) {
      if (verbose) System.out.println("backgrndSlic error writing: background file already exists");
    } // if
    else {
      if (verbose) System.out.println("write mean background to "+outFileBg);

      if      (numBits ==  8) xImageVolIO.writeIma  (outFileBg,bgMean,mx,my,false);
      else if (numBits == 16) xImageVolIO.writeIma16(outFileBg  ,bgMean,mx,my);
      else if (numBits == 32) xImageVolIO.writeIma32(outFileBg  ,bgMean,mx,my);
    } // else

    for (int kZ = 0; kZ < z; kZ++) {
      // create file names and write image to disk
      String outFile = "";
      if (files[kZ].lastIndexOf('/') > 0)
        outFile = outPath+"/"+preamble+files[kZ].substring(files[kZ].lastIndexOf('/')+1);
      else
        outFile = outPath+"/"+preamble+files[kZ];
      while (outFile.indexOf("//") >= 0) {
        outFile = outFile.substring(0,outFile.indexOf("//"))+
                  outFile.substring(outFile.indexOf("//")+1);
      } // while

      double[] zOut = new double[mx*my];
      for (int q = 0; q < zOut.length; q++) {
        // Slice kZ of the corrected volume is copied out before clipping, so result[0] itself is
        // left unclipped.
        zOut[q] = result[0][q+kZ*mx*my];

        if (clip) {
          zOut[q] = (zOut[q] >= 0 ?   zOut[q] : 0);
          if (numBits ==  8) zOut[q] = (zOut[q] <= 255   ? zOut[q] : 255);
          if (numBits == 16) zOut[q] = (zOut[q] <= 32767 ? zOut[q] : 32767);
        } // if
      } // for q

      if (!force && (new File(outFile).exists())) {
        if (verbose) System.out.println("backgrndSlic error writing: output file already exists");
      } // if
      else {
        if (verbose) System.out.println("write to "+outFile);

        if      (numBits ==  8) xImageVolIO.writeIma  (outFile,zOut,mx,my,false);
        else if (numBits == 16) xImageVolIO.writeIma16(outFile,zOut,mx,my);
        else if (numBits == 32) xImageVolIO.writeIma32(outFile,zOut,mx,my);
      } // else
    } // for kZ

    return new double[][] {bgMean,{(double)mx,(double)my,(double)z}};
  } // background


  //--------------------------------------------------------------------------
  // Function     backgrndSlic
  // Description  performs background removal with polynomial approximation slice
  //              by slice
  // Arguments    given: inPath    -- input image directory
  //                     outPath   -- output image directory
  //                     preamble  -- preamble for output image name
  //                     degree    -- polynom degree
  //              returns:
  //                     result[0][] -- mean background image
  //                     result[1][] -- image size and file count
  //--------------------------------------------------------------------------
  public static double[][] backgrndSlic(String inPath,
                                        String outPath,
                                        String preamble,
                                        int degree) {

    // Defaults: force on, clip off, verbose on, display off.
    return backgrndSlic(inPath,outPath,preamble,degree,true,false,true,false);
  } // backgrndSlic



  //--------------------------------------------------------------------------
  // Function     backgrndSlic
  // Description  performs background removal with polynomial approximation slice
  //              by slice
  // Arguments    given: inPath    -- input image directory
  //                     outPath   -- output image directory
  //                     preamble  -- preamble for output image name
  //                     degree    -- polynom degree
  //                     force     -- force image writing
  //                     clip      -- switch to clip overflown values
  //              returns:
  //                     result[0][] -- mean background image
  //                     result[1][] -- image size and file count
  //--------------------------------------------------------------------------
  public static double[][] backgrndSlic(String inPath,
                                        String outPath,
                                        String preamble,
                                        int degree,
                                        boolean force,
                                        boolean clip,
                                        boolean verbose,
                                        boolean display) {

    // create image file list
    String[] files = xList.listFiles(inPath,new xImageFileFilter());

    int mx = 0;
    int my = 0;
    int z  = files.length;

    int numBits = 0;

    // determine total mean
    double mean  = 0.0;

    // First pass: checks that all sizes match and sums every pixel for the global mean. There is
    // no mask in this variant.
    for (int kZ = 0; kZ < z; kZ++) {
      int[][] dummy = xImageVolIO.readIma(files[kZ]);
      int[] pixels = (int[])dummy[0]; // local read image slice

      // check size -- all images must have the same size
      if (kZ == 0) {
        mx = ((int[])dummy[1])[0];
        my = ((int[])dummy[1])[1];
        numBits  = ((int[])dummy[2])[0];
        int numBands = ((int[])dummy[2])[1];

        if (verbose) System.out.println("mx / my: "+mx+", "+my);
        if (verbose) System.out.println("numbits / numbands: "+numBits+", "+numBands);
      } // if
      else
      if ((((int[])dummy[1])[0] != mx) ||
          (((int[])dummy[1])[1] != my))
        throw new IllegalArgumentException("all images must have the same size");

      for (int q = 0; q < pixels.length; q++) mean+= pixels[q];
    } // for kZ

    // The mean is taken over all pixels of all images, for example 3 images of 100x100 give 30000
    // values.
    mean/= (double)(mx*my*z);

    if (verbose) System.out.println("total mean value: "+mean);

    double[] x = new double[mx];
    double[] y = new double[my];
    for (int q = 0; q < mx; q++) x[q] = (double)q;
    for (int q = 0; q < my; q++) y[q] = (double)q;

    double[] bgSum = new double[mx*my];

    for (int kZ = 0; kZ < z; kZ++) {
      files[kZ] = files[kZ].replace('\\','/');
      if (verbose) System.out.println(files[kZ]);

      double[] dummy = (double[])xImageVolIO.readImaD(files[kZ])[0];

      // compute background
      double[] sv = xPolyFit.polyfit(x,y,dummy,degree);
      double[] zz = xPolyFit.poly(x,y,degree,sv);

      double[] zCorrected = new double[dummy.length];
      for (int q = 0; q < dummy.length; q++) {
        // The global mean is added back so that all corrected slices share one gray level.
        zCorrected[q] = dummy[q]+mean-zz[q];
        if (clip) {
          zCorrected[q] = (zCorrected[q] >= 0 ?       zCorrected[q] : 0);
          if (numBits ==  8) zCorrected[q] = (zCorrected[q] <= 255   ? zCorrected[q] : 255);
          if (numBits == 16) zCorrected[q] = (zCorrected[q] <= 32767 ? zCorrected[q] : 32767);
        } // if
      } // for q

      // As in the masked variant, the background counts toward the mean even when the write below
      // is skipped.
      for (int q = 0; q < bgSum.length; q++) bgSum[q]+= zz[q];

      // create directory if necessary
      if (!(new File(outPath).exists())) xFile.mkdir(outPath);

      String outFile = null;

      // create file names and write image to disk
      if (files[kZ].lastIndexOf('/') > 0)
        outFile = outPath+"/"+preamble+files[kZ].substring(files[kZ].lastIndexOf('/')+1);
      else
        outFile = outPath+"/"+preamble+files[kZ];
      while (outFile.indexOf("//") >= 0) {
        outFile = outFile.substring(0,outFile.indexOf("//"))+
                  outFile.substring(outFile.indexOf("//")+1);
      } // while

      if (!force && (new File(outFile).exists())) {
        if (verbose) System.out.println("backgrndSlic error writing: output file already exists");
        continue;
      } // if

      if (verbose) System.out.println("write to "+outFile);

      if      (numBits ==  8) xImageVolIO.writeIma  (outFile,zCorrected,mx,my,false);
      else if (numBits == 16) xImageVolIO.writeIma16(outFile,zCorrected,mx,my);
      else if (numBits == 32) xImageVolIO.writeIma32(outFile,zCorrected,mx,my);

    } // for kZ

    // combine background reference
    for (int q = 0; q < bgSum.length; q++) bgSum[q]/= (double)z;

    // define output path of the background image
    String outFileBg = outPath+"/"+"xBgImage.tif";

    if (!(new File(outPath).exists())) xFile.mkdir(outPath);


    if (!force && (new File(outFileBg).exists())) {
      if (verbose) System.out.println("backgrndSlic error writing: background file already exists");
    } // if
    else {
      if (verbose) System.out.println("write mean background to "+outFileBg);

      if      (numBits ==  8) xImageVolIO.writeIma  (outFileBg,bgSum,mx,my,false);
      else if (numBits == 16) xImageVolIO.writeIma16(outFileBg  ,bgSum,mx,my);
      else if (numBits == 32) xImageVolIO.writeIma32(outFileBg  ,bgSum,mx,my);
    } // else

    return new double[][] {bgSum,{(double)mx,(double)my,(double)z}};
  } // backgrndSlic



  //--------------------------------------------------------------------------
  // Function     backgroundRGB
  // Description  provide background removal for RGB-values
  // Arguments    given: sizex      -- image width
  //                     sizey      -- image height
  //                     data       -- image data
  //                     degree     -- polynom degree
  //              returns:
  //                     result[0][] -- corrected RGB image
  //                     result[1][] -- background RGB image
  //--------------------------------------------------------------------------
  public static int[][] backgroundRGB(int sizex,
                                      int sizey,
                                      int[]    data,
                                      int      degree) {

    // split into color channels
    int[] r = new int[data.length];
    int[] g = new int[data.length];
    int[] b = new int[data.length];
    for (int k = 0; k < data.length; k++) {
      r[k] = new Color(data[k]).getRed();
      g[k] = new Color(data[k]).getGreen();
      b[k] = new Color(data[k]).getBlue();
    } // for
    // background removal per channel
    int[][] rdummy = background(sizex,sizey,r,degree);
    int[][] gdummy = background(sizex,sizey,g,degree);
    int[][] bdummy = background(sizex,sizey,b,degree);

    // dummy is the red result array itself, so the packed colours overwrite the red values in
    // place. This works only because each red value is read before it is overwritten.
    int[][] dummy = rdummy;

    // convert back to RGB
    for (int kY = 0; kY < dummy.length; kY++) {
      for (int kX = 0; kX < dummy[kY].length; kX++) {
        // Each channel is clamped to 0..255, since Color rejects values outside that range.
        int ri = (rdummy[kY][kX] < 0 ? 0 : rdummy[kY][kX]);
        ri =     (ri             > 255 ? 255 : ri);
        int gi = (gdummy[kY][kX] < 0 ? 0 : gdummy[kY][kX]);
        gi =     (gi             > 255 ? 255 : gi);
        int bi = (bdummy[kY][kX] < 0 ? 0 : bdummy[kY][kX]);
        bi =     (bi             > 255 ? 255 : bi);
        dummy[kY][kX] = new Color(ri,gi,bi).getRGB();
      } // for kX
    } // for kY

    return dummy;

  } // backgroundRGB


  //--------------------------------------------------------------------------
  // Function     backgroundRGB
  // Description  provide background removal for RGB-values
  // Arguments    given: sizex      -- image width
  //                     sizey      -- image height
  //                     data       -- image data
  //                     inMask     -- mask of the pixels used for the fit
  //                     degree     -- polynom degree
  //              returns:
  //                     result[0][] -- corrected RGB image
  //                     result[1][] -- background RGB image
  //--------------------------------------------------------------------------
  public static int[][] backgroundRGB(int sizex,
                                      int sizey,
                                      int[]      data,
                                      boolean[]  inMask,
                                      int        degree) {

    // Without a mask, this falls back to the unmasked variant.
    if (inMask == null) return backgroundRGB(sizex,sizey,data,degree);

    // split into color channels
    int[] r = new int[data.length];
    int[] g = new int[data.length];
    int[] b = new int[data.length];
    for (int k = 0; k < data.length; k++) {
      r[k] = new Color(data[k]).getRed();
      g[k] = new Color(data[k]).getGreen();
      b[k] = new Color(data[k]).getBlue();
    } // for
    // background removal per channel
    int[][] rdummy = background(sizex,sizey,r,inMask,degree);
    int[][] gdummy = background(sizex,sizey,g,inMask,degree);
    int[][] bdummy = background(sizex,sizey,b,inMask,degree);

    int[][] dummy = rdummy;

    // convert back to RGB
    for (int kY = 0; kY < dummy.length; kY++) {
      for (int kX = 0; kX < dummy[kY].length; kX++) {
        int ri = (rdummy[kY][kX] < 0 ? 0 : rdummy[kY][kX]);
        ri =     (ri             > 255 ? 255 : ri);
        int gi = (gdummy[kY][kX] < 0 ? 0 : gdummy[kY][kX]);
        gi =     (gi             > 255 ? 255 : gi);
        int bi = (bdummy[kY][kX] < 0 ? 0 : bdummy[kY][kX]);
        bi =     (bi             > 255 ? 255 : bi);
        dummy[kY][kX] = new Color(ri,gi,bi).getRGB();
      } // for kX
    } // for kY

    return dummy;

  } // backgroundRGB


  //--------------------------------------------------------------------------
  // Function     backgroundRGB
  // Description  provide background removal for RGB-values
  // Arguments    given: sizex      -- image width
  //                     sizey      -- image height
  //                     sizez      -- image slice count
  //                     data       -- image data
  //                     degree     -- polynom degree
  //              returns:
  //                     result[0][] -- corrected RGB volume
  //                     result[1][] -- background RGB volume
  //--------------------------------------------------------------------------
  public static int[][] backgroundRGB(int sizex,
                                      int sizey,
                                      int sizez,
                                      int[]    data,
                                      int      degree) {

    // split into color channels
    int[] r = new int[data.length];
    int[] g = new int[data.length];
    int[] b = new int[data.length];
    for (int k = 0; k < data.length; k++) {
      r[k] = new Color(data[k]).getRed();
      g[k] = new Color(data[k]).getGreen();
      b[k] = new Color(data[k]).getBlue();
    } // for
    // background removal per channel
    int[][] rdummy = background(sizex,sizey,sizez,r,degree);
    int[][] gdummy = background(sizex,sizey,sizez,g,degree);
    int[][] bdummy = background(sizex,sizey,sizez,b,degree);

    int[][] dummy = rdummy;

    // convert back to RGB
    for (int kY = 0; kY < dummy.length; kY++) {
      for (int kX = 0; kX < dummy[kY].length; kX++) {
        int ri = (rdummy[kY][kX] < 0 ? 0 : rdummy[kY][kX]);
        ri =     (ri             > 255 ? 255 : ri);
        int gi = (gdummy[kY][kX] < 0 ? 0 : gdummy[kY][kX]);
        gi =     (gi             > 255 ? 255 : gi);
        int bi = (bdummy[kY][kX] < 0 ? 0 : bdummy[kY][kX]);
        bi =     (bi             > 255 ? 255 : bi);
        dummy[kY][kX] = new Color(ri,gi,bi).getRGB();
      } // for kX
    } // for kY

    return dummy;

  } // backgroundRGB


  //--------------------------------------------------------------------------
  // Function     backgroundRGB
  // Description  provide background removal for RGB-values
  // Arguments    given: sizex      -- image width
  //                     sizey      -- image height
  //                     sizez      -- image slice count
  //                     data       -- image data
  //                     inMask     -- mask of the voxels used for the fit
  //                     degree     -- polynom degree
  //              returns:
  //                     result[0][] -- corrected RGB volume
  //                     result[1][] -- background RGB volume
  //--------------------------------------------------------------------------
  public static int[][] backgroundRGB(int sizex,
                                      int sizey,
                                      int sizez,
                                      int[]      data,
                                      boolean[]  inMask,
                                      int        degree) {

    if (inMask == null) return backgroundRGB(sizex,sizey,sizez,data,degree);

    // split into color channels
    int[] r = new int[data.length];
    int[] g = new int[data.length];
    int[] b = new int[data.length];
    for (int k = 0; k < data.length; k++) {
      r[k] = new Color(data[k]).getRed();
      g[k] = new Color(data[k]).getGreen();
      b[k] = new Color(data[k]).getBlue();
    } // for
    // background removal per channel
    int[][] rdummy = background(sizex,sizey,sizez,r,inMask,degree);
    int[][] gdummy = background(sizex,sizey,sizez,g,inMask,degree);
    int[][] bdummy = background(sizex,sizey,sizez,b,inMask,degree);

    int[][] dummy = rdummy;

    // convert back to RGB
    for (int kY = 0; kY < dummy.length; kY++) {
      for (int kX = 0; kX < dummy[kY].length; kX++) {
        int ri = (rdummy[kY][kX] < 0 ? 0 : rdummy[kY][kX]);
        ri =     (ri             > 255 ? 255 : ri);
        int gi = (gdummy[kY][kX] < 0 ? 0 : gdummy[kY][kX]);
        gi =     (gi             > 255 ? 255 : gi);
        int bi = (bdummy[kY][kX] < 0 ? 0 : bdummy[kY][kX]);
        bi =     (bi             > 255 ? 255 : bi);
        dummy[kY][kX] = new Color(ri,gi,bi).getRGB();
      } // for kX
    } // for kY

    return dummy;

  } // backgroundRGB


  //--------------------------------------------------------------------------
  // Function     background
  // Description  provide background removal
  // Arguments    given: sizex      -- image width
  //                     sizey      -- image height
  //                     data       -- image data
  //                     degree     -- polynom degree
  //              returns:
  //                     result[0][] -- corrected image
  //                     result[1][] -- background image
  //--------------------------------------------------------------------------
  public static int[][] background(int sizex,
                                    int sizey,
                                    int[]    data,
                                    int      degree) {

    // convert: int -> double
    double[] dataX = new double[data.length];
    // The double fit is rounded back to int; for example 12.5 becomes 13 and -12.5 becomes -12.
    for (int k = 0; k < data.length; k++) dataX[k] = (double)data[k];

    // compute background
    double[][] dummy = background(sizex,sizey,dataX,degree);

    // convert: double -> int
    int[][] result = new int[dummy.length][dummy[0].length];
    for (int kY = 0; kY < result.length; kY++)
    for (int kX = 0; kX < result[kY].length; kX++)
      result[kY][kX] = (int)(Math.round(dummy[kY][kX]));

    return result;

  } // background


  //--------------------------------------------------------------------------
  // Function     background
  // Description  provide background removal
  // Arguments    given: sizex      -- image width
  //                     sizey      -- image height
  //                     data       -- image data
  //                     inMask     -- mask of the pixels used for the fit
  //                     degree     -- polynom degree
  //              returns:
  //                     result[0][] -- corrected image
  //                     result[1][] -- background image
  //--------------------------------------------------------------------------
  public static int[][] background(int sizex,
                                   int sizey,
                                   int[]     data,
                                   boolean[] inMask,
                                   int       degree) {

    // A null mask means all pixels take part.
    if (inMask == null) return background(sizex,sizey,data,degree);

    // convert: int -> double
    double[] dataX = new double[data.length];
    for (int k = 0; k < data.length; k++) dataX[k] = (double)data[k];

    // compute background
    double[][] dummy = background(sizex,sizey,dataX,inMask,degree);

    // convert: double -> int
    int[][] result = new int[dummy.length][dummy[0].length];
    for (int kY = 0; kY < result.length; kY++)
    for (int kX = 0; kX < result[kY].length; kX++)
      result[kY][kX] = (int)(Math.round(dummy[kY][kX]));

    return result;

  } // background


  //--------------------------------------------------------------------------
  // Function     background
  // Description  provide background removal
  // Arguments    given: sizex      -- image width
  //                     sizey      -- image height
  //                     sizez      -- image slice count
  //                     data       -- image data
  //                     degree     -- polynom degree
  //              returns:
  //                     result[0][] -- corrected volume
  //                     result[1][] -- background volume
  //--------------------------------------------------------------------------
  public static int[][] background(int sizex,
                                   int sizey,
                                   int sizez,
                                   int[]    data,
                                   int      degree) {

    // convert: int -> double
    double[] dataX = new double[data.length];
    for (int k = 0; k < data.length; k++) dataX[k] = data[k];

    // compute background
    double[][] dummy = background(sizex,sizey,sizez,dataX,degree);

    // convert: double -> int
    int[][] result = new int[dummy.length][dummy[0].length];
    for (int kY = 0; kY < result.length; kY++)
    for (int kX = 0; kX < result[kY].length; kX++)
      result[kY][kX] = (int)Math.round(dummy[kY][kX]);

    return result;

  } // background


  //--------------------------------------------------------------------------
  // Function     background
  // Description  provide background removal
  // Arguments    given: sizex      -- image width
  //                     sizey      -- image height
  //                     sizez      -- image slice count
  //                     data       -- image data
  //                     inMask     -- mask of the voxels used for the fit
  //                     degree     -- polynom degree
  //              returns:
  //                     result[0][] -- corrected volume
  //                     result[1][] -- background volume
  //--------------------------------------------------------------------------
  public static int[][] background(int sizex,
                                   int sizey,
                                   int sizez,
                                   int[]     data,
                                   boolean[] inMask,
                                   int       degree) {

    if (inMask == null) return background(sizex,sizey,sizez,data,degree);

    // convert: int -> double
    double[] dataX = new double[data.length];
    for (int k = 0; k < data.length; k++) dataX[k] = data[k];

    // compute background
    double[][] dummy = background(sizex,sizey,sizez,dataX,inMask,degree);

    // convert: double -> int
    int[][] result = new int[dummy.length][dummy[0].length];
    for (int kY = 0; kY < result.length; kY++)
    for (int kX = 0; kX < result[kY].length; kX++)
      result[kY][kX] = (int)Math.round(dummy[kY][kX]);

    return result;

  } // background


  //--------------------------------------------------------------------------
  // Function     background
  // Description  provide background removal
  // Arguments    given: sizex      -- image width
  //                     sizey      -- image height
  //                     data       -- image data
  //                     degree     -- polynom degree
  //              returns:
  //                     result[0][] -- corrected image
  //                     result[1][] -- background image
  //--------------------------------------------------------------------------
  public static float[][] background(int sizex,
                                     int sizey,
                                     float[]  data,
                                     int      degree) {

    float [] x = new float[sizex];
    float [] y = new float[sizey];
    for (int q = 0; q < sizex; q++) x[q] = (float)q;
    for (int q = 0; q < sizey; q++) y[q] = (float)q;

    // Float variant: coordinates are the pixel indices, and the correction adds the plain mean
    // over all pixels back.
    float[] sv = xPolyFitF.polyfit(x,y,data,degree);
    float[] zz = xPolyFitF.poly(x,y,degree,sv);


    // compute mean of image values
    float[] zCorrected = new float[data.length];
    float sum = 0;
    for (int q = 0; q < data.length; q++) sum+= data[q];
    sum/= (float)data.length;

    // Corrected value = data + mean - background, the same rule as in the double variants.
    for (int q = 0; q < data.length; q++) zCorrected[q] = data[q] + sum - zz[q];

    return new float[][] {zCorrected,zz};
  } // background


  //--------------------------------------------------------------------------
  // Function     background
  // Description  provide background removal
  // Arguments    given: sizex      -- image width
  //                     sizey      -- image height
  //                     data       -- image data
  //                     inMask     -- mask of the pixels used for the fit
  //                     degree     -- polynom degree
  //              returns:
  //                     result[0][] -- corrected image
  //                     result[1][] -- background image
  //--------------------------------------------------------------------------
  public static float[][] background(int sizex,
                                     int sizey,
                                     float[]    data,
                                     boolean[]  inMask,
                                     int        degree) {

    // Only masked pixels enter the fit and the mean, but the correction is applied to every pixel.
    if (inMask == null) return background(sizex,sizey,data,degree);

    float [] x = new float[sizex];
    float [] y = new float[sizey];
    for (int q = 0; q < sizex; q++) x[q] = (float)q;
    for (int q = 0; q < sizey; q++) y[q] = (float)q;

    float[] sv = xPolyFitF.polyfit(x,y,data,inMask,degree);
    float[] zz = xPolyFitF.poly(x,y,degree,sv);


    // compute mean of image values
    float[] zCorrected = new float[data.length];
    int numVal = 0;
    float sum = 0;
    for (int q = 0; q < data.length; q++) {
      if (!inMask[q]) continue;
      sum+= data[q];
      numVal++;
    } // for q
    // With an empty mask, numVal is 0 and the mean becomes NaN, which spreads into every corrected
    // value.
    sum/= (float)numVal;

    for (int q = 0; q < data.length; q++) zCorrected[q] = data[q] + sum - zz[q];

    return new float[][] {zCorrected,zz};
  } // background


  //--------------------------------------------------------------------------
  // Function     background
  // Description  provide background removal
  // Arguments    given: sizex      -- image width
  //                     sizey      -- image height
  //                     sizez      -- image slice count
  //                     data       -- image data
  //                     degree     -- polynom degree
  //              returns:
  //                     result[0][] -- corrected volume
  //                     result[1][] -- background volume
  //--------------------------------------------------------------------------
  public static float[][] background(int sizex,
                                     int sizey,
                                     int sizez,
                                     float[]    data,
                                     int        degree) {

    float [] x = new float[sizex];
    float [] y = new float[sizey];
    float [] z = new float[sizez];
    for (int q = 0; q < sizex; q++) x[q] = (float)q;
    for (int q = 0; q < sizey; q++) y[q] = (float)q;
    for (int q = 0; q < sizez; q++) z[q] = (float)q;

    // A full 3D polynomial over x, y and slice index, so the background may vary with depth.
    float[] sv  = xPolyFitF.polyfit(x,y,z,data,degree);
    float[] zz  = xPolyFitF.poly(x,y,z,degree,sv);


    // compute mean of image values
    float[] zCorrected = new float[data.length];
    float sum = 0;
    for (int q = 0; q < data.length; q++) sum+= data[q];
    sum/= (float)data.length;

    for (int q = 0; q < data.length; q++) zCorrected[q] = data[q] + sum - zz[q];

    return new float[][] {zCorrected,zz};
  } // background


  //--------------------------------------------------------------------------
  // Function     background
  // Description  provide background removal
  // Arguments    given: sizex      -- image width
  //                     sizey      -- image height
  //                     sizez      -- image depth
  //                     data       -- image data
  //                     inMask     -- mask of the voxels used for the fit
  //                     degree     -- polynom degree
  //              returns:
  //                     result[0][] -- corrected volume
  //                     result[1][] -- background volume
  //--------------------------------------------------------------------------
  public static float[][] background(int sizex,
                                     int sizey,
                                     int sizez,
                                     float[]    data,
                                     boolean[]  inMask,
                                     int        degree) {

    if (inMask == null) return background(sizex,sizey,sizez,data,degree);

    float [] x = new float[sizex];
    float [] y = new float[sizey];
    float [] z = new float[sizez];
    for (int q = 0; q < sizex; q++) x[q] = (float)q;
    for (int q = 0; q < sizey; q++) y[q] = (float)q;
    for (int q = 0; q < sizez; q++) z[q] = (float)q;

    float[] sv  = xPolyFitF.polyfit(x,y,z,data,inMask,degree);
    float[] zz  = xPolyFitF.poly(x,y,z,degree,sv);


    // compute mean of image values
    float[] zCorrected = new float[data.length];
    int numVal = 0;
    float sum = 0;
    for (int q = 0; q < data.length; q++) {
      if (!inMask[q]) continue;
      sum+= data[q];
      numVal++;
    } // for q
    // The mean is taken over masked voxels only; the correction still covers the whole volume.
    sum/= (float)numVal;

    for (int q = 0; q < data.length; q++) zCorrected[q] = data[q] + sum - zz[q];

    return new float[][] {zCorrected,zz};
  } // background


  //--------------------------------------------------------------------------
  // Function     background
  // Description  provide background removal
  // Arguments    given: sizex      -- image width
  //                     sizey      -- image height
  //                     data       -- image data
  //                     degree     -- polynom degree
  //              returns:
  //                     result[0][] -- corrected image
  //                     result[1][] -- background image
  //--------------------------------------------------------------------------
  public static double[][] background(int sizex,
                                      int sizey,
                                      double[] data,
                                      int      degree) {

    // No error or coefficient output is requested.
    return background(sizex,sizey,data,degree,null,null);
  } // background


  //--------------------------------------------------------------------------
  // Function     background
  // Description  provide background removal
  // Arguments    given: sizex      -- image width
  //                     sizey      -- image height
  //                     data       -- image data
  //                     degree     -- polynom degree
  //                     errOut     -- (is set if not null) fit error
  //                     coefOut    -- (is set if not null) coefficients
  //              returns:
  //                     result[0][] -- corrected image
  //                     result[1][] -- background image
  //--------------------------------------------------------------------------
  public static double[][] background(int sizex,
                                      int sizey,
                                      double   data[],
                                      int      degree,
                                      double[] errOut,
                                      double[] coefOut) {

    double[] x = new double[sizex];
    double[] y = new double[sizey];
    for (int q = 0; q < sizex; q++) x[q] = (double)q;
    for (int q = 0; q < sizey; q++) y[q] = (double)q;

    double[] coefs = xPolyFit.polyfit(x,y,data,degree);
    double[] zz = xPolyFit.poly(x,y,degree,coefs);

    // compute mean of image values
    double[] zCorrected = new double[data.length];
    double sum = 0;
    for (int q = 0; q < data.length; q++) sum+= data[q];
    sum/= (double)data.length;

    for (int q = 0; q < data.length; q++) zCorrected[q] = data[q] + sum - zz[q];

    // errOut[0] receives the fit error only when an array with at least one slot is given.
    if (errOut != null && errOut.length > 0) errOut[0] = xPolyFit.polyerrq(x,y,data,degree,coefs);
    // Coefficients are copied only when coefOut is large enough; otherwise it is left unchanged.
    if (coefOut != null && (coefs != null) && (coefOut.length >= coefs.length)) System.arraycopy(coefs,0,coefOut,0,coefs.length);

    return new double[][] {zCorrected,zz};
  } // background


  //--------------------------------------------------------------------------
  // Function     background
  // Description  provide background removal
  // Arguments    given: sizex      -- image width
  //                     sizey      -- image height
  //                     data       -- image data
  //                     inMask     -- mask of the pixels used for the fit
  //                     degree     -- polynom degree
  //              returns:
  //                     result[0][] -- corrected image
  //                     result[1][] -- background image
  //--------------------------------------------------------------------------
  public static double[][] background(int sizex,
                                      int sizey,
                                      double[]  data,
                                      boolean[] inMask,
                                      int       degree) {

    return background(sizex,sizey,data,inMask,degree,null,null);
  } // background


  //--------------------------------------------------------------------------
  // Function     background
  // Description  provide background removal
  // Arguments    given: sizex      -- image width
  //                     sizey      -- image height
  //                     data       -- image data
  //                     inMask     -- mask of the pixels used for the fit
  //                     degree     -- polynom degree
  //                     errOut     -- (is set if not null) fit error
  //                     coefOut    -- (is set if not null) coefficients
  //              returns:
  //                     result[0][] -- corrected image
  //                     result[1][] -- background image
  //--------------------------------------------------------------------------
  public static double[][] background(int sizex,
                                      int sizey,
                                      double    data[],
                                      boolean[] inMask,
                                      int       degree,
                                      double[]  errOut,
                                      double[]  coefOut) {

    // A null mask delegates to the unmasked variant, and that variant does not fill errOut or
    // coefOut.
    if (inMask == null) return background(sizex,sizey,data,degree);

    double[] x = new double[sizex];
    double[] y = new double[sizey];
    for (int q = 0; q < sizex; q++) x[q] = (double)q;
    for (int q = 0; q < sizey; q++) y[q] = (double)q;


    double[] coefs = xPolyFit.polyfit(x,y,data,inMask,degree);
    double[] zz = xPolyFit.poly(x,y,degree,coefs);


    // compute mean of image values
    double[] zCorrected = new double[data.length];
    int numVal = 0;
    double sum = 0;
    for (int q = 0; q < data.length; q++) {
      if (!inMask[q]) continue;
      sum+= data[q];
      numVal++;
    } // for q
    // The mean over masked pixels only; for example, masked values 10, 20 and 30 give 20.
    sum/= (double)numVal;

    for (int q = 0; q < data.length; q++) zCorrected[q] = data[q] + sum - zz[q];

    // The fit error is computed with the unmasked error function over all pixels of data.
    if (errOut != null && errOut.length > 0) errOut[0] = xPolyFit.polyerrq(x,y,data,degree,coefs);
    if (coefOut != null && (coefs != null) && (coefOut.length >= coefs.length)) System.arraycopy(coefs,0,coefOut,0,coefs.length);

    return new double[][] {zCorrected,zz};
  } // background


  //--------------------------------------------------------------------------
  // Function     background
  // Description  provide background removal
  // Arguments    given: sizex      -- image width
  //                     sizey      -- image height
  //                     sizez      -- image slice count
  //                     data       -- image data
  //                     degree     -- polynom degree
  //              returns:
  //                     result[0][] -- corrected volume
  //                     result[1][] -- background volume
  //--------------------------------------------------------------------------
  public static double[][] background(int sizex,
                                      int sizey,
                                      int sizez,
                                      double[] data,
                                      int      degree) {

    return background(sizex,sizey,sizez,data,degree,null,null);
  } // background


  //--------------------------------------------------------------------------
  // Function     background
  // Description  provide background removal
  // Arguments    given: sizex      -- image width
  //                     sizey      -- image height
  //                     sizez      -- image slice count
  //                     data       -- image data
  //                     degree     -- polynom degree
  //                     errOut     -- (is set if not null) fit error
  //                     coefOut    -- (is set if not null) coefficients
  //              returns:
  //                     result[0][] -- corrected volume
  //                     result[1][] -- background volume
  //--------------------------------------------------------------------------
  public static double[][] background(int sizex,
                                      int sizey,
                                      int sizez,
                                      double[] data,
                                      int      degree,
                                      double[] errOut,
                                      double[] coefOut) {

    double[] x = new double[sizex];
    double[] y = new double[sizey];
    double[] z = new double[sizez];
    for (int q = 0; q < sizex; q++) x[q] = (double)q;
    for (int q = 0; q < sizey; q++) y[q] = (double)q;
    for (int q = 0; q < sizez; q++) z[q] = (double)q;

    double[] sv  = xPolyFit.polyfit(x,y,z,data,degree);
    double[] zz  = xPolyFit.poly(x,y,z,degree,sv);


    // compute mean of image values
    double[] zCorrected = new double[data.length];
    double sum = 0;
    for (int q = 0; q < data.length; q++) sum+= data[q];
    sum/= (double)data.length;

    for (int q = 0; q < data.length; q++) zCorrected[q] = data[q] + sum - zz[q];

    if (errOut != null && errOut.length > 0) errOut[0] = xPolyFit.polyerrq(x,y,z,data,degree,sv);
    if (coefOut != null && (sv != null) && (coefOut.length >= sv.length)) System.arraycopy(sv,0,coefOut,0,sv.length);

    return new double[][] {zCorrected,zz};
  } // background


  //--------------------------------------------------------------------------
  // Function     background
  // Description  provide background removal
  // Arguments    given: sizex      -- image width
  //                     sizey      -- image height
  //                     sizez      -- image depth
  //                     data       -- image data
  //                     inMask     -- mask of the voxels used for the fit
  //                     degree     -- polynom degree
  //              returns:
  //                     result[0][] -- corrected volume
  //                     result[1][] -- background volume
  //--------------------------------------------------------------------------
  public static double[][] background(int sizex,
                                      int sizey,
                                      int sizez,
                                      double[]  data,
                                      boolean[] inMask,
                                      int       degree) {

    return background(sizex,sizey,sizez,data,inMask,degree,null,null);
  } // background


  //--------------------------------------------------------------------------
  // Function     background
  // Description  provide background removal
  // Arguments    given: sizex      -- image width
  //                     sizey      -- image height
  //                     sizez      -- image depth
  //                     data       -- image data
  //                     inMask     -- mask of the voxels used for the fit
  //                     degree     -- polynom degree
  //                     errOut     -- (is set if not null) fit error
  //                     coefOut    -- (is set if not null) coefficients
  //              returns:
  //                     result[0][] -- corrected volume
  //                     result[1][] -- background volume
  //--------------------------------------------------------------------------
  public static double[][] background(int sizex,
                                      int sizey,
                                      int sizez,
                                      double[]  data,
                                      boolean[] inMask,
                                      int       degree,
                                      double[]  errOut,
                                      double[]  coefOut) {

    // A null mask delegates without passing errOut and coefOut along, so they are not filled.
    if (inMask == null) return background(sizex,sizey,sizez,data,degree);

    double[] x = new double[sizex];
    double[] y = new double[sizey];
    double[] z = new double[sizez];
    for (int q = 0; q < sizex; q++) x[q] = (double)q;
    for (int q = 0; q < sizey; q++) y[q] = (double)q;
    for (int q = 0; q < sizez; q++) z[q] = (double)q;

    double[] sv  = xPolyFit.polyfit(x,y,z,data,inMask,degree);
    double[] zz  = xPolyFit.poly(x,y,z,degree,sv);


    // compute mean of image values
    double[] zCorrected = new double[data.length];
    int numVal = 0;
    double sum = 0;
    for (int q = 0; q < data.length; q++) {
      if (!inMask[q]) continue;
      sum+= data[q];
      numVal++;
    } // for q
    sum/= (double)numVal;

    for (int q = 0; q < data.length; q++) zCorrected[q] = data[q] + sum - zz[q];

    // The error is computed over all voxels, not only the masked ones.
    if (errOut != null && errOut.length > 0) errOut[0] = xPolyFit.polyerrq(x,y,z,data,degree,sv);
    if (coefOut != null && (sv != null) && (coefOut.length >= sv.length)) System.arraycopy(sv,0,coefOut,0,sv.length);

    return new double[][] {zCorrected,zz};
  } // background


  //--------------------------------------------------------------------------
  // Function     backgrndSlic
  // Description  performs background removal with polynomial approximation slice
  //              by slice
  // Arguments    given: sizex   -- image width
  //                     sizey   -- image height
  //                     sizez   -- image slice count
  //                     data    -- image data
  //                     degree  -- polynom degree
  //              returns:
  //                     result[0][] -- corrected volume
  //                     result[1][] -- mean background image
  //--------------------------------------------------------------------------
  public static double[][] backgrndSlic(int sizex,
                                        int sizey,
                                        int sizez,
                                        double[] data,
                                        int      degree) {

    // determine total mean
    double mean  = 0.0;
    // One mean over the whole volume is added back to every slice.
    for (int q = 0; q < data.length; q++) mean+= data[q];

    mean/= (double)(data.length);

    double[] x = new double[sizex];
    double[] y = new double[sizey];
    for (int q = 0; q < sizex; q++) x[q] = (double)q;
    for (int q = 0; q < sizey; q++) y[q] = (double)q;

    double[] zCorrected = new double[data.length];
    double[] bgSum      = new double[sizex*sizey];
    for (int kZ = 0; kZ < sizez; kZ++) {
      double[] dummy = new double[sizex*sizey];
      // Slice kZ starts at offset kZ*sizex*sizey in data.
      System.arraycopy(data,kZ*sizex*sizey,dummy,0,sizex*sizey);

      // compute background
      double[] sv = xPolyFit.polyfit(x,y,dummy,degree);
      double[] zz = xPolyFit.poly(x,y,degree,sv);

      for (int q = 0; q < dummy.length; q++) {
        // kill offset errors by normalization
        zCorrected[q+kZ*sizex*sizey] = data[q+kZ*sizex*sizey]+mean-zz[q];
        bgSum[q]+= zz[q];
      } // for q
    } // for kZ

    // combine background reference
    for (int q = 0; q < bgSum.length; q++) bgSum[q]/= (double)sizez;

    // Returns the corrected volume and the mean of the per-slice backgrounds, which is one image
    // of size sizex*sizey.
    return new double[][] {zCorrected,bgSum};
  } // backgrndSlic


  //--------------------------------------------------------------------------
  // Function     backgrndSlic
  // Description  performs background removal with polynomial approximation slice
  //              by slice
  // Arguments    given: sizex   -- image width
  //                     sizey   -- image height
  //                     sizez   -- image slice count
  //                     data    -- image data
  //                     inMask  -- mask of the voxels used for the fit
  //                     degree  -- polynom degree
  //              returns:
  //                     result[0][] -- corrected volume
  //                     result[1][] -- mean background image
  //--------------------------------------------------------------------------
  public static double[][] backgrndSlic(int sizex,
                                        int sizey,
                                        int sizez,
                                        double data[],
                                        boolean[] inMask,
                                        int degree) {

    if (inMask == null) return backgrndSlic(sizex,sizey,sizez,data,degree);

    // determine total mean
    double mean  = 0.0;
    int    oc    = 0;
    for (int q = 0; q < data.length; q++) {
      if (!inMask[q]) continue;
      mean+= data[q];
      oc++;
    } // for q

    // With no masked voxel, oc is 0 and the mean becomes NaN.
    mean/= (double)(oc);

    double[] x = new double[sizex];
    double[] y = new double[sizey];
    for (int q = 0; q < sizex; q++) x[q] = (double)q;
    for (int q = 0; q < sizey; q++) y[q] = (double)q;

    double[] zCorrected = new double[data.length];
    double[] bgSum      = new double[sizex*sizey];
    for (int kZ = 0; kZ < sizez; kZ++) {
      double[] dummy = new double[sizex*sizey];
      System.arraycopy(data,kZ*sizex*sizey,dummy,0,sizex*sizey);


      boolean[] mask = new boolean[sizex*sizey];
      // The mask slice is taken at the same offset as the data slice, so inMask must have the
      // volume's length.
      System.arraycopy(inMask,kZ*sizex*sizey,mask,0,sizex*sizey);

      // compute background
      double[] sv = xPolyFit.polyfit(x,y,dummy,mask,degree);
      double[] zz = xPolyFit.poly(x,y,degree,sv);

      for (int q = 0; q < dummy.length; q++) {
        // kill offset errors by normalization
        zCorrected[q+kZ*sizex*sizey] = data[q+kZ*sizex*sizey]+mean-zz[q];
        bgSum[q]+= zz[q];
      } // for q
    } // for kZ

    // combine background reference
    for (int q = 0; q < bgSum.length; q++) bgSum[q]/= (double)sizez;

    return new double[][] {zCorrected,bgSum};
  } // backgrndSlic

} // end: class xRemoveBackground
