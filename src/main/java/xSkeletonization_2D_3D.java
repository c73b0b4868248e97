/*
 * ImageJ filter plugin that turns the current image, one slice of a stack or a whole stack into a
 * binary mask by thresholding, thins that mask to a skeleton with xzNetwork.thinning, and shows
 * the result in a new window. It can also write the skeleton to an .mv3d file. setup shows the
 * dialog, whose listener stores every parameter in static fields, and then returns flags; ImageJ
 * then calls run once per image or, with DOES_STACKS, once per slice. Each run call passes through
 * imageInput (thresholded mask), skeletonization (padding, thinning, optional distance weighting
 * and file output) and imageOutput (display). The calls share the slice counter stackID, the
 * locked dimensions mxyz and, in volumetric mode, one mask that collects every slice before
 * thinning starts at the last one.
 */
import ij.CompositeImage;
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.plugin.frame.Recorder;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.AWTEvent;
import java.awt.Choice;
import java.awt.Color;
import java.awt.TextField;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.util.Vector;

import xjava.topology.xNodeBranch;
import xjava.topology.xzNetwork;
import xjava.utilities.xIJprintln;
import xjava.utilities.xImageJhelp;
import xjava.utilities.xNonBlockingGenericDialog;

/**
* This plugin generates a skeleton representation for each slice of an image stack or volumetric mask. To do this first a threshold should be set.
*/
public class xSkeletonization_2D_3D implements PlugInFilter, DialogListener {
  // Variables
    private static double[] dxyz = {1, 1, 1};
    /**
     * Both bounds are inclusive: a pixel enters the mask when lthres <= value <= hthres. The value
     * is compared on the image type's own scale (0..255, 0..65535 or raw float).
     */
    private static int lthres = 0x80;
    private static int hthres = 0xFF;
    private static boolean doAddDistMap = false;
    /**
     * Label positions must stay aligned with methInds, because the chosen index is translated
     * through that array.
     */
    private static String[] method = {"Sequential liquidation", "Parallel liquidation", "Isotropic liquidation", "Palagyi", "Modified Palagyi",
      "Palagyi followed by 'unsplit shrink'", "Modified Palagyi followed by 'unsplit shrink'"};
    private static int methodIndex = 6;
    /**
     * Translates the dialog's method index into the code passed to xzNetwork.thinning; for
     * example, the default index 6 sends code 7.
     */
    private static final int[] methInds = {2, 4, 3, 0, 1, 6, 7};
    private static boolean write2File = false;  // Write .mv3d-file
    /**
     * Filled by setup only while null, so a path typed in an earlier run is kept.
     */
    private static String ofilnam;  // Name of the selected file
    private static boolean processStack = false;
    private static String[] mode = {"Slice-wise", "Volumetric"};
    /**
     * Index 1 (volumetric) only takes effect when more than one slice is processed; otherwise each
     * call thins in 2D.
     */
    private static int modeIndex = 0;
    /**
     * Kept in a field so that the enable/disable thread started by the listener can reach the
     * dialog's components.
     */
    private GenericDialog gd;
    /**
     * Set by setup; decides whether the dialog shows and reads the two stack fields.
     */
    private int stackSize = 1;
    /**
     * One-based slice counter, incremented by every imageInput call and never reset within an
     * instance; run and imageOutput compare it with the slice count.
     */
    private int stackID = 0;
    // Global image parameters
    private ImagePlus ima = null;
    private ImagePlus setupImage = null;
    private ImageStack stack = null, nstack = null;
    /**
     * Dimensions of the first slice read; every later slice must match them or processing stops.
     */
    private int[] mxyz = null;
    /**
     * Written by imageInput; in volumetric mode it persists across run calls so that all slices
     * collect into one array.
     */
    private boolean[] msk = null;
    private String imageTitle = null;
        /**
         * Logger installed as xzNetwork's static ps just before thinning.
         */
        private xIJprintln ijps = null;

    // Help routine
    private xImageJhelp hlp;
    /**
     * Shown by the help button added in showDialog.
     */
    private String hlpText = "This program provides skeletonization of 2D image masks or of a 3D \n"
            + "volumetric mask.  Keep in mind that the algorithm is optimized for 3D.  \n"
            + "The image masks must be prepared beforehand such that a simple \n"
            + "thresholding procedure is capable to separate the locations of material \n"
            + "and voids.  The skeletonization will be running on the material phase.\n\n"

            + "The following arguments are available:\n"
            + " 1 - Xsize: pixel / voxel size in x\n"
            + " 2 - Ysize: pixel / voxel size in y\n"
            + " 3 - Zsize: pixel / voxel size in z\n"
            + " 4 - Lower threshold of the phase to be skeletonized\n"
            + " 5 - Upper threshold of the phase to be skeletonized\n"

            + " 6 - Distance map values adding?  If set, the resulting image values of \n"
            + "     the skeleton are scaled by the distance map values, eventual .mv3d \n"
            + "     fields are scaled by the diameter, i.e. by 2 * the distance map \n"
            + "     values.\n"

            + " 7 - Method of skeletonization: Sequential, parallel or isotropic \n"
            + "     liquidation, the method of Kalman Palagyi, a modified version of \n"
            + "     the Palagyi algorithmi which is enhanced, in the sense that during \n"
            + "     skeletonization, the voxels are liquidated in the order of their \n"
            + "     distance to the object surface, i.e. those voxels close to the \n"
            + "     surface are removed prior to those close to the centre.  This \n"
            + "     procedure avoids removing the 'wrong' voxels.\n"

            + " 8 - Write skeletons to .mv3d files?  If this flag is selected, the \n"
            + "     skeletons are written to files of type MicroVisu3D.  If the map \n"
            + "     distance values flag is set, values of double the distance which \n"
            + "     are corresponding to the diameter values are actually added to the \n"
            + "     .mv3d files.\n"

            + " 9 - Path for .mv3d file: file path to the MicroVisu3D file.\n"

            + "10 - Entire stack processing (only if operation was performed on an image \n"
            + "     stack)?\n"

            + "11 - Mode of skeletonization: either each slice separately in 2D, or \n"
            + "     entire volume in 3D (only if operation was performed on an image \n"
            + "     stack).\n"
            + "     \n"
            + "     References:\n"
            + " 1 - Palagyi K., Kuba A., \"A 3D6-subiteration thinning algorithm for \n"
            + "     extracting medial lines\", Pattern Recognition Letters 19, \n"
            + "     pp.613-227, 1998\n";

    // Main setup routine
    public int setup(String arg, ImagePlus imp) {
        // With no open image, ImageJ is told to do nothing further.
        if (imp == null) {
            IJ.noImage();
            return DONE;
        }

        imageTitle = imp.getTitle();

        /* Get path of last file */
        if (ofilnam == null) {
            // The default path is the folder the image was loaded from, or empty for an unsaved
            // image.
            if (imp.getOriginalFileInfo() == null || imp.getOriginalFileInfo().directory == null) { // If undefined ...
                ofilnam = "";
            } else {
                ofilnam = imp.getOriginalFileInfo().directory.replace('\\', '/') + "xSkel.mv3d";
            }
        }

        // Records the image's slice count and the image itself before the dialog opens, because
        // imageInput later reads from setupImage rather than from the active window.
        stackSize = imp.getStackSize();
        setupImage = imp;

        // Ask for parameters
        if (!showDialog()) {
            return DONE;
        }

        // NO_CHANGES tells ImageJ the source image is left unchanged; results always appear in a
        // new window.
        int flags = NO_CHANGES + NO_UNDO;

        // DOES_STACKS makes ImageJ call run once per slice, which is what advances stackID through
        // the stack.
        if (processStack) {
            return flags + DOES_ALL + DOES_STACKS;
        } else {
            return flags + DOES_ALL;
        }
    }

    // Main processing routine
    // ImageProcessor is standard, but not used here
    public void run(ImageProcessor ip) {
        // A null result means the slice size did not match the first slice, so nothing is output.
        Object[] iIp = imageInput(ip);
        if (iIp == null) {
            return;
        }

        boolean[] msk = (boolean[]) iIp[0];
        if (msk == null) {
            return;
        }

        int mx = ((int[]) iIp[1])[0];
        int my = ((int[]) iIp[1])[1];
        int mz = ((int[]) iIp[1])[2];
        int mn = ((int[]) iIp[1])[3];
        int mt = ((int[]) iIp[1])[4];
        int mdpt = ((int[]) iIp[1])[5];

        Object out = null;

        // In volumetric mode, earlier calls only fill their slice of the shared mask; thinning and
        // output run once, on the call for the last slice (mz here is the number of slices to
        // process).
        if (modeIndex > 0 && mz > 1) { // 3D processing
            if (stackID == mz) {
                IJ.showProgress(50, 100);
                IJ.showStatus("Perform 3D skeletonization...");
                out = skeletonization(mx, my, mz, mt, msk);
                imageOutput(mx, my, mz, mn, out);
            }

        } else {
            IJ.showStatus("Perform 2D skeletonization...");
            
            // Slice-wise path: each call thins and shows its own slice independently.
            out = skeletonization(mx, my, 1, mt, msk);
            imageOutput(mx, my, 1, mn, out);
        }
    }

    // Operate skeletonization
    public Object skeletonization(int mx, int my, int mz, int mt, boolean[] msk) {
        // The unpadded mask is kept for the distance map, which is computed at the original size.
        boolean[] mskIn = msk;

        // Check whether the mask touches the image borders in x, y or z
        int addPx = 0, addPy = 0, addPz = 0;

        //add padding pixels?
        for (int k3 = 0; k3 < mz; ++k3) {
            // An axis gets one padding voxel on each side when any foreground voxel lies on either
            // of its boundary planes; here the first and last column of every row are tested.
            for (int k2 = 0; k2 < my; ++k2) {
                if (msk[k2 * mx + k3 * mx * my] || msk[mx - 1 + k2 * mx + k3 * mx * my]) {
                    addPx = 1;
                }
            }
        }
        for (int k3 = 0; k3 < mz; ++k3) {
            for (int k1 = 0; k1 < mx; ++k1) {
                if (msk[k1 + k3 * mx * my] || msk[k1 + (my - 1) * mx + k3 * mx * my]) {
                    addPy = 1;
                }
            }
        }
        for (int k2 = 0; k2 < my; ++k2) {
            for (int k1 = 0; k1 < mx; ++k1) {
                // When mz is 1, both terms read the single slice, so any foreground pixel sets
                // addPz and pads z to three slices.
                if (msk[k1 + k2 * mx] || msk[k1 + k2 * mx + (mz - 1) * mx * my]) {
                    addPz = 1;
                }
            }
        }

        // Include the pixels
        int mxi = mx + 2 * addPx;
        // Example: a 100 x 80 x 1 mask touching the left edge gives mxi 102, while myi stays 80 if
        // no foreground lies on the top or bottom row.
        int myi = my + 2 * addPy;
        int mzi = mz + 2 * addPz;
        if ((addPx != 0) || (addPy != 0) || (addPz != 0)) {
            boolean[] ms1 = new boolean[mxi * myi * mzi];
            int k = 0;
            for (int k3 = 0; k3 < mz; ++k3) {
                for (int k2 = 0; k2 < my; ++k2) {
                    for (int k1 = 0; k1 < mx; ++k1) {
                        // Input voxel (k1, k2, k3) lands at (k1+addPx, k2+addPy, k3+addPz); the
                        // added border stays false.
                        ms1[k1 + addPx + (k2 + addPy) * mxi + (k3 + addPz) * mxi * myi] = msk[k++];
                    }
                }
            }
            // From here msk is the padded array, while mskIn still holds the original.
            msk = ms1;
        }

        // Compute the skeleton of the padded mask
        boolean doTestPrint = true;

        ijps = new xIJprintln("Skeletonization: ");
        xzNetwork.ps = ijps;
        
        // Thinning runs on the padded size, with the method code looked up from the dialog index.
        boolean[] skimg = xzNetwork.thinning(methInds[methodIndex], mxi, myi, mzi, msk, doTestPrint);

        // Cut the additional pixels from skeleton again
        if ((addPx != 0) || (addPy != 0) || (addPz != 0)) {
            boolean[] skm = new boolean[mx * my * mz];
            int k = 0;
            for (int k3 = 0; k3 < mz; ++k3) {
                for (int k2 = 0; k2 < my; ++k2) {
                    for (int k1 = 0; k1 < mx; ++k1) {
                        // Reads back the inner region at the same offsets used for padding,
                        // restoring an mx*my*mz array that aligns with mskIn.
                        skm[k++] = skimg[k1 + addPx + (k2 + addPy) * mxi + (k3 + addPz) * mxi * myi];
                    }
                }
            }
            skimg = skm;
        }

        // Correct the skeleton by assigning the distance map values to the skeleton's pixels or by weighting the pixels
        double dx = dxyz[0];
        // Voxel sizes from the dialog go both to the distance map weighting and to the file
        // writer.
        double dy = dxyz[1];
        double dz = dxyz[2];

        Object out = null;
        if (!doAddDistMap) { // No weighting of the skeleton pixels performed
            // Unweighted result: skeleton voxels are 255, everything else is 0; imageOutput
            // recognises it as byte[].
            byte[] bskel = new byte[skimg.length];
            for (int i = 0; i < skimg.length; i++) {
                if (skimg[i]) {
                    bskel[i] = (byte) 0xFF;
                }
            }
            out = bskel;

            /* Write away skeleton and process distance map */
            if (write2File) {
                // The file writer takes floats, so each skeleton voxel is written with the value
                // 0.5 and all others with 0.
                float[] fskel = new float[skimg.length];
                for (int l = 0; l < fskel.length; l++) {
                    if (skimg[l]) {
                        fskel[l] = (float) 0.5;
                    }
                }
                // Write skeletons to .mv3d files
                xNodeBranch.skelet2mv3d(mx, my, mz, new double[] {dx, dy, dz}, new int[] {1, 1, 1}, fskel, ofilnam);
            }

        } else { // Weighting of the skeleton pixels performed
            // Weighted result: the distance map is taken from the unpadded mask and applied to the
            // cropped skeleton, both sized mx*my*mz; the returned array is used as float[] both
            // for the file and in imageOutput.
            out = xzNetwork.addDistMapToSkelF32(mx, my, mz, dx, dy, dz, mskIn, skimg, 1);

            /* Write away skeleton and process distance map */
            if (write2File) {
                // Write skeletons to .mv3d files
                xNodeBranch.skelet2mv3d(mx, my, mz, new double[] {dx, dy, dz}, new int[] {1, 1, 1}, (float[]) out, ofilnam);
            }
        }

        return out;

    }

    // Input of image for processing
    public Object[] imageInput(ImageProcessor ip) {

        // Only the first call binds the image and fetches the stack; later calls reuse them.
        if (ima == null) {
            ima = setupImage;
            // The image is the one given to setup, even if another window became active while the
            // dialog was open. The stack is fetched only once; later calls reuse ima and stack.
            if (processStack && stack == null) {
                stack = ima.getStack();
            }
        }

        // Slice numbers are one-based, matching ImageStack.getProcessor, so the first call reads
        // slice 1.
        stackID++;

        ImageProcessor imip = null;

        if (processStack) {
            imip = stack.getProcessor(stackID);

        } else {
            imip = ima.getProcessor();
        }

        // Works on the cropped processor, so width and height come from the crop result rather
        // than the full image.
        imip = imip.crop();
        int mx = imip.getWidth();
        int my = imip.getHeight();
        int mn = mx * my;
        int mt = ima.getType();
        int mz = ima.getStackSize();
        // The number of slices to process is 1 unless the whole stack is processed.
        int mnz = processStack ? mz : 1;
        ima.getProcessor().getNChannels();

        if (mxyz == null) {
            mxyz = new int[3];
        }

        // Each dimension is locked on first use; a zero entry means it has not been set yet.
        if (mxyz[0] == 0) {
            mxyz[0] = mx;
        }
        if (mxyz[1] == 0) {
            mxyz[1] = my;
        }
        if (mxyz[2] == 0) {
            mxyz[2] = mnz;
        }

        // Error message in case of inappropriate input
        if ((mxyz[0] != mx)
                || (mxyz[1] != my)
                || (mxyz[2] != mnz)) {

            // Reports the mismatch and returns null, which makes run stop for this call.
            IJ.error("Error", "Image size " + mx + " x " + my + " x " + mnz + " does not agree with " + mxyz[0] + " x " + mxyz[1]
                    + " x " + mxyz[2]);
            return null;
        }

        int mdpt = 0;
        int mo = 0;

        // For volumetric mode each stack slice is copied consecutively into one array
        if (modeIndex > 0 && mnz > 1) {
            // The volumetric mask is allocated once, on the first slice, and later slices write
            // into it.
            if (stackID == 1) {
                msk = new boolean[mn * mnz];   // Mask definition
            }
            // Example: with mn = 10000, slice 3 writes indices 20000 to 29999.
            mo = (stackID - 1) * mn;    // Stack offset

        } else {
            msk = new boolean[mn];   // Mask definition
            mo = 0;
        }

        switch (mt) {
            case ImagePlus.GRAY8:
            case ImagePlus.COLOR_256: {
                mdpt = 8;
                byte[] ipd = (byte[]) imip.getPixelsCopy();
                int lx = 0;
                for (int i = 0; i < mn; ++i) {
                    // Java bytes are signed, so this restores 0..255; for example, byte -56
                    // becomes 200.
                    lx = ipd[i] >= 0 ? ipd[i] : 256 + ipd[i];
                    msk[i + mo] = (lthres <= lx) && (lx <= hthres);    // Make binary
                }
            }
            break;

            case ImagePlus.GRAY16: {
                mdpt = 16;
                short[] ipd = (short[]) imip.getPixelsCopy();
                for (int i = 0; i < mn; ++i) {
                    int lx = ipd[i];
                    // Likewise for 16 bits: short -1 becomes 65535.
                    lx = ipd[i] < 0 ? 256 * 256 + lx : lx;
                    msk[i + mo] = (lthres <= lx) && (lx <= hthres);    // Make binary
                }
            }
            break;

            case ImagePlus.GRAY32: {
                mdpt = 32;
                float[] ipd = (float[]) imip.getPixelsCopy();
                for (int i = 0; i < mn; ++i) {
                    // Float pixels are compared directly with the integer bounds, without any
                    // rescaling.
                    msk[i + mo] = (lthres <= ipd[i]) && (ipd[i] <= hthres);  // Make binary
                }
            }
            break;

            case ImagePlus.COLOR_RGB: {
                mdpt = 8;
                int[] ipd = (int[]) imip.getPixelsCopy();
                for (int i = 0; i < mn; ++i) {
                    Color col = new Color(ipd[i]);
                    // RGB pixels are thresholded on the mean of the three channels; pure red (255,
                    // 0, 0) gives 85.
                    int lx = (col.getRed() + col.getGreen() + col.getBlue()) / 3;
                    msk[i + mo] = (lthres <= lx) && (lx <= hthres);    // Make binary
                }
            }
            break;
        }

        // Width, height, slices to process, total slices, image type, bit depth
        int[] mos = {mx, my, mnz, mz, mt, mdpt};

        return new Object[] {msk, mos};
    }

    // Output of image for processing
    public void imageOutput(int mx, int my, int mz, int mn, Object out) {
        // mn arrives as the total slice count of the image; reaching it with stackIDt closes and
        // shows the assembled stack.
        int mnxt = mn;

        // Prepare the ImageProcessor for display
        int tm = 0;
        // Loops once in slice-wise mode, or once per slice when a whole volume was thinned.
        for (int zt = 1; zt <= mz; ++zt) {
            int stackIDt = stackID; // Slice number is the same
            if (mz > 1) {
                stackIDt = zt;    // Each slice gets its number in volumetric mode
            }

            // tm advances by one slice of pixels per pass, so pass zt copies out[(zt-1)*nz ..
            // zt*nz-1].
            int nz = mx * my;   // One slice

            ImageProcessor mop = null;
            ColorModel cm = makeDefaultColorModel();

            // The byte branch carries the unweighted skeleton, each slice with a gray ramp color
            // model.
            if (out instanceof byte[]) {
                byte[] pixels = new byte[nz];
                for (int i = 0; i < nz; i++) {
                    double tDou = Math.round(((byte[]) out)[i + tm]);
                    if (tDou >= 128) {
                        tDou = tDou - 256;
                    }
                    pixels[i] = (byte) tDou;
                }
                mop = new ByteProcessor(mx, my, pixels, cm);
                mop.setPixels(pixels);

            } else if (out instanceof float[]) {
                // The float branch carries distance-weighted values, copied unchanged.
                float[] pixels = new float[nz];
                for (int k = 0; k < nz; k++) {
                    pixels[k] = ((float[]) out)[k + tm];
                }
                mop = new FloatProcessor(mx, my, pixels, cm);
                mop.setPixels(pixels);
            }

            tm += nz;

            // Display results
            ImagePlus imp = null;

            String imaTitle = "Skeletonized";
            String nJToName = checkForImageName(imaTitle);
            // In stack mode, slices are gathered into nstack and only displayed once the last
            // slice has arrived.
            if (processStack) {
                if (stackIDt == 1) {
                    // A new output stack starts whenever slice 1 is output, with the color model
                    // of the first processor.
                    nstack = new ImageStack(mx, my, mop.getColorModel());
                }
                // Each output slice keeps the label of the matching source slice.
                nstack.addSlice(stack.getSliceLabel(stackIDt), mop);
                if (stackIDt == mnxt) {
                    imp = ima.createImagePlus();
                    imp.setStack(nJToName, nstack);
                    // Channel, slice and frame counts are copied so a hyperstack source produces a
                    // hyperstack result.
                    int[] dims = ima.getDimensions();
                // channels, slices, frames
                    imp.setDimensions(dims[2], dims[3], dims[4]);
                    if (ima.isHyperStack()) {
                        imp.setOpenAsHyperStack(true);
                    }
                    if (ima.isComposite()) {
                        // A composite source is wrapped again as a CompositeImage using the
                        // source's display mode.
                        imp = new CompositeImage(imp, ((CompositeImage) ima).getMode());
                    }
                    imp.show();
                }
            } else {
                // Without stack processing, each call opens its own window.
                imp = new ImagePlus(nJToName, mop);
                imp.show();
            }

            
        }
    }

    // Check for image name presence
    private static String checkForImageName(String ImageName) {
        // Builds a window title from the given base name: a lowercase base, followed by a number
        // when open windows already use that base.
        String JToName = ImageName.toLowerCase();
        int[] tList = WindowManager.getIDList();
        int tDou = 0;
        boolean doContinue;
        for (int i = 0; i < tList.length; i++) {
            ImagePlus imp = WindowManager.getImage(tList[i]);
            String nJToName = imp.getTitle().toLowerCase();
            // Only titles that begin with the lowercase base name count.
            doContinue = nJToName.indexOf(JToName) == 0; // If the JToName given has the same name
            if (doContinue) {
                // Find out if it is the same name or even longer
                String remainString = nJToName.substring(JToName.length());
                int remainLength = remainString.length();
                if (remainLength > 0) {
                    try {   // Confirm by parsing an integer
                        // A numeric remainder raises the counter to at least that number; a
                        // non-numeric remainder is ignored.
                        Integer num = new Integer(remainString);
                        int tDo = num.intValue();
                        tDou = tDo > tDou ? tDo : tDou;
                    } catch (Exception e) {
                    }
                }
                // Each matching window adds one; for example, a single open "skeletonized" window
                // makes the result "skeletonized 1".
                tDou++;
            }
        }

        // With no matching window, the plain lowercase name is used.
        if (tDou <= 0) {
            return JToName;
        }
        return JToName + " " + tDou;
    }

    // Make a default color model
    private static ColorModel makeDefaultColorModel() {
        // A linear gray ramp: entry i has red, green and blue all equal to i.
        byte[] r = new byte[256];
        byte[] g = new byte[256];
        byte[] b = new byte[256];
        for (int i = 0; i < 256; i++) {
            r[i] = (byte) i;
            g[i] = (byte) i;
            b[i] = (byte) i;
        }
        return new IndexColorModel(8, 256, r, g, b);
    }

    // Dialogue routine
    private boolean showDialog() {
        // A plain GenericDialog is used while recording or running a macro; otherwise a
        // non-blocking dialog is used.
        if (Recorder.record || IJ.macroRunning()) {
            gd = new GenericDialog("Skeletonization of " + imageTitle);
        } else {
            gd = new xNonBlockingGenericDialog("Skeletonization of " + imageTitle);
        }

        gd.addNumericField("Xsize: pixel / voxel size in x", dxyz[0], 1, 8, "");
        gd.addNumericField("Ysize: pixel / voxel size in y", dxyz[1], 1, 8, "");
        gd.addNumericField("Zsize: pixel / voxel size in z", dxyz[2], 1, 8, "");

        gd.addNumericField("Lower threshold", lthres, 0, 8, "");
        gd.addNumericField("Upper threshold", hthres, 0, 8, "");

        gd.addCheckbox("Distance map values adding?", doAddDistMap);

        gd.addChoice("Method of skeletonization", method, method[methodIndex]);

        gd.addCheckbox("Write skeletons to .mv3d file?", write2File);
        // The path field is sized to the current path length.
        gd.addStringField("Path for .mv3d file", ofilnam, ofilnam.length());

        // Stack options appear only for multi-slice images; dialogItemChanged reads them under the
        // same condition, so both orders must stay in step.
        if (stackSize > 1) {
            gd.addCheckbox("Entire stack processing?", processStack);
            gd.addChoice("Mode of skeletonization", mode, mode[modeIndex]);
        }

        // Adds a help button that shows hlpText.
        hlp = new xImageJhelp(gd, hlpText);
        hlp.createHelpButton();

        // Parameter values reach the static fields only through dialogItemChanged.
        gd.addDialogListener(this);

        gd.showDialog();
        if (gd.wasCanceled()) {
            return false;
        }

        // Error messages
        if (gd.invalidNumber()) {
            // A non-numeric entry in any number field cancels the run.
            IJ.error("Error", "Invalid input number");
            return false;
        }

        // Register the class with ImageJ so the static parameters are kept
        IJ.register(getClass());

        return true;
    }

    // Parsing of the diague data if changes are detected
    public boolean dialogItemChanged(GenericDialog gd, AWTEvent e) {
        // getNext* calls read fields in the order they were added in showDialog, so any change in
        // the dialog layout must be mirrored here.
        dxyz[0] = gd.getNextNumber();
        dxyz[1] = gd.getNextNumber();
        dxyz[2] = gd.getNextNumber();

        lthres = (int) gd.getNextNumber();
        hthres = (int) gd.getNextNumber();

        doAddDistMap = gd.getNextBoolean();

        methodIndex = gd.getNextChoiceIndex();

        write2File = gd.getNextBoolean();
        ofilnam = gd.getNextString();

        // Read only when the stack fields were shown, which keeps the sequential reads aligned.
        if (stackSize > 1) {
            processStack = gd.getNextBoolean();
            modeIndex = gd.getNextChoiceIndex();
        }

        // Field states are updated on a separate thread, using snapshots of the current values.
        new EnableDisableThread(this, stackSize, processStack, write2File, this.gd).start();

        return true;
    }

    // Thread enabling or disabling dialog fields
    private static class EnableDisableThread extends Thread {
        /**
         * Snapshots taken when the thread is created, so later dialog changes do not affect this
         * run.
         */
        private int stackSize = 0;
        private boolean processStack = false;
        private boolean write2File = false;  // Write .mv3d-file
        private GenericDialog gd = null;
        private final xSkeletonization_2D_3D owner;

        public EnableDisableThread(xSkeletonization_2D_3D plugin, int stackSize, boolean processStack, boolean write2File,
                GenericDialog gd) {
            super();
            this.owner = plugin;
            this.stackSize = stackSize;
            this.processStack = processStack;
            this.write2File = write2File;
            this.gd = gd;
        }

        /**
         * Both lookups depend on the order in which components were added to the dialog.
         */
        public void run() {
            // Enable or disable “mode” selection for stacks
            Vector choices = gd.getChoices();
            if (stackSize > 1) {
                // Choice 0 is the method selection and choice 1 is the mode, which exists only for
                // stacks.
                if (processStack) {
                    ((Choice) (choices.elementAt(1))).setEnabled(true);
                } else {
                    // Without stack processing, the mode is reset to slice-wise, except during a
                    // macro so that the macro's value is not overwritten.
                    if (!IJ.macroRunning()) {
                        ((Choice) (choices.elementAt(1))).select(0);
                    }
                    ((Choice) (choices.elementAt(1))).setEnabled(false);
                }
            }

            // Enable the file path only when writing to file
            Vector stringFields = gd.getStringFields();
            // String field 0 is the .mv3d path, editable only while writing to a file is selected.
            if (write2File) {
                ((TextField) (stringFields.elementAt(0))).setEnabled(true);
            } else {
                ((TextField) (stringFields.elementAt(0))).setEnabled(false);
            }

        }
    }

}
