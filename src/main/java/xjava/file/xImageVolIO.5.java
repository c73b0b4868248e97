package xjava.file;
import xjava.imagegrabber.xImageGrabber;
import xjava.utilities.xList;

/**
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
public class xImageVolIO {

    /**
     * Read a volume of images, all images must have the same dimensions.
     * Data are normalised between 0 and 255, if normalise == true
     */
    public static Object[] readVol(String folder, char type, boolean normalise) {

        // An empty or unreadable folder yields no files, and the caller gets null rather than an
        // array.
        String[] files = xList.listFiles(folder, new xImageFileFilter());
        if (files.length == 0) {
            return null;
        }
        // The first file fixes width, height, bit depth, band count and colour type for the whole
        // volume; the other slices must match it.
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
        if (N > Math.pow(2, 31) - 1) {
            throw new IllegalArgumentException("volume size larger than 2^31");
        }

        // read data
        float[] pixf = null;
        int[] pixi = null;

        // A bit depth of 32 is taken to mean float data; every other depth is read as ints through
        // the grabber.
        if (numBits == 32) { // float type
            // The size test above ensures this int product does not overflow.
            pixf = new float[sizx * sizy * sizz];

            int ss = 0;
            for (int i = 0; i < files.length; i++) {
                // 32-bit slices go through xFitsTif32 and are not checked against the first
                // image's size; a smaller slice fails with an index error in the copy below, and a
                // larger one is truncated to sizx * sizy values.
                float[] pix = (float[]) xFitsTif32.readIma(files[i])[0];
                for (int k = 0; k < sizx * sizy; k++) {
                    pixf[ss++] = pix[k];
                }
            }
            // The float path builds the whole volume before conversion, so both the raw and the
            // converted copies may be held at once for non-native target types.
            System.gc();
        } else {
            pixi = new int[sizx * sizy * sizz];
            int ss = 0;
            for (int i = 0; i < files.length; i++) {
                xImageGrabber gr2 = new xImageGrabber(files[i]);
                if (gr2.getWidth() != sizx || gr2.getHeight() != sizy) {
                    throw new IllegalArgumentException("all images must have the same size");
                }
                // The compact raw pixels are copied slice after slice, so voxel (x, y, z) ends up
                // at z * sizx * sizy plus its index within the slice.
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

        // The voxel size is read from the folder separately and may be absent.
        double[] vox = readVoxSiz(folder);  // may be null!


        // The default is the int pixels; a type other than 'i', 'f' or 'd' matches no case and
        // leaves this value, which is null for 32-bit input.
        Object data = pixi;
        if (normalise) {
            switch (type) {
                case 'i':
                    int[] datai = new int[sizx * sizy * sizz];
                    if (numBits == 32) { // float type
                        for (int i = 0; i < pixf.length; i++) {
                            // This divides by max - min, which is zero when every voxel has the
                            // same value; the result is then NaN, and Math.round of NaN gives 0,
                            // so a flat volume comes back as all zeros.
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
                            // Without normalisation float values are rounded to the nearest int,
                            // so fractions are lost and values beyond the int range are clamped by
                            // Math.round.
                            datai[i] = Math.round(pixf[i]);
                        }
                        data = datai;
                    } else { // native int type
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
            // When readVoxSiz gives null the voxel sizes are left out, so min sits at index 4
            // instead of 7; callers must check the array length before reading by position.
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

        // As in readVol, no matching files gives null.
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


        // These stay 0 and 255 only if no slice is processed; both branches below overwrite them,
        // with whole-volume values when normalising and last-slice values otherwise.
        float min = 0;
        float max = 255;

        double[] vox = readVoxSiz(folder);  // may be null!

        Object data = null;

        if (normalise) {
            // Normalising needs the global min and max before any value can be scaled, so every
            // slice is kept in memory first; this path holds the raw volume and the scaled copy
            // together.
            float[][] fpixf = null;
            int[][] fpixi = null;

            // read data first to estimate min-max for normalisation
            if (numBits == 32) { // float type
                // Unlike readVol, this method does not test the total size; each slice is a
                // separate array, so only sizx * sizy must fit in an int.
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
                    // With more than one band the 'D' target gives rounded int values that are not
                    // normalised, even though normalise is true; min and max still hold the
                    // whole-volume range.
                    if (numBits == 32) { // float type
                        ipixi = new int[fpixf.length][];
                        for (int i = 0; i < fpixf.length; i++) {
                            ipixi[i] = new int[fpixf[i].length];
                            for (int k = 0; k < fpixf[i].length; k++) {
                                // Math.round of a float returns an int, so no cast is needed here.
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
                    // As for 'D', colour input with 'F' gives rounded ints without normalisation.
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

            int[][] ipixi = null;
            float[][] fpixf = null;
            double[][] dpixd = null;

            // Output slices are allocated up front at sizx * sizy; a type other than those listed
            // leaves data null and all target arrays null, and the loop below then reads files
            // without storing them.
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

            // Slices are copied into the preallocated arrays one at a time, so only one raw image
            // is held at a time besides the output.
            for (int i = 0; i < sizz; i++) {  // read images
                float[] fpix = null;
                int[] pix = null;

                if (numBits == 32) { // float type
                    fpix = (float[]) xFitsTif32.readIma(files[i])[0];

                    // Without normalisation min and max are reset for each slice, so the returned
                    // min and max describe only the last file read, not the whole volume.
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
                            // The slice array from the reader is stored directly rather than
                            // copied, so its length is whatever the file holds and is not checked
                            // against sizx * sizy.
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
                    // Only native-type images are checked for size; a mismatch stops the read with
                    // no partial result.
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
        // This delegates with the 'i' type; the dim arguments are passed through unchanged.
        return readVol(folder, 'i', dim0, dim1);
    }

    /**
     * Read a volume of images
     */
    public static Object[] readVol(String folder, char type, int[] dim0, int[] dim1) {
        // A null third range is handed on to the five-argument overload.
        return readVol(folder, type, dim0, dim1, null);
    }

    /**
     * Read a volume of images (default type = 'i')
     */
    public static Object[] readVol(String folder, int[] dim0, int[] dim1, int[] dim2) {
        // This delegates with the 'i' type and all three ranges.
        return readVol(folder, 'i', dim0, dim1, dim2);
    }
}
