/*
 * Evaluates a labelled phase image in ImageJ. For each phase it counts voxels and gives the
 * percentage and the area or volume. It can average up to several gray-value data images per
 * phase, and can measure shells at set distances around one chosen phase ("peeling"). setup reads
 * the phase table from the image's "Info" property, collects the open windows and shows the
 * dialog, whose listener copies every field into static settings. ImageJ then calls run once, or
 * once per slice when stack processing is on. run uses imageInput to fill the shared idata/fdatas
 * buffers, evalPhaseImage to compute the tables, and writeToText and plotData to report. Two
 * encodings are handled: "32BitPlanes", where each phase owns one bit and phases may overlap, and
 * "colorLabels", where each pixel value is a phase ID.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.io.FileInfo;
import ij.plugin.filter.PlugInFilter;
import ij.plugin.frame.Recorder;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;
import ij.text.TextPanel;
import ij.text.TextWindow;

import java.awt.AWTEvent;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Font;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.io.PrintStream;
import java.util.Vector;

import javax.swing.Timer;

import xjava.display.xPlot;
import xjava.file.xFile;
import xjava.morph.xEucDistTransDxyzF32;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xIJprintln;
import xjava.utilities.xImageJhelp;
import xjava.utilities.xInputArgs;
import xjava.utilities.xNonBlockingGenericDialog;
import xjava.utilities.xUnique;

/**
 * Implements PlugInFilter so that ImageJ calls setup once and then run. As DialogListener it
 * receives every field change in dialogItemChanged. As ActionListener it receives the ticks of the
 * status timer.
 */
public class xPhase_Image_Evaluation implements PlugInFilter, DialogListener, ActionListener {
    /**
     * Pixel/voxel sizes in x, y, z. They scale voxel counts into areas or volumes and set the
     * spacing of the distance map. Like the other static settings, they keep their value from one
     * run of the plugin to the next.
     */
    private static double[] dxyz = {1, 1, 1};
    private static String imageMain;
    /**
     * Entry 0 is empty, meaning "no data image". Each further entry is "i label", where i is the
     * window's position in WindowManager.getIDList(), not its ID. imageInput finds data images
     * again by searching for this exact text in dataImagesAdd.
     */
    private static String[] imagesList = {""};
    private static int imagesListIndex = 0;
    /**
     * Newline-separated copy of the chosen imagesList entries, held as the text area shows it.
     * imageInput uses it to decide which windows are data images and in which order their rows go
     * into fdatas.
     */
    private static String dataImagesAdd = "";
    /**
     * When set, the peeling means leave out pixels whose phase value is the background value
     * 0xff000000. Those pixels still count in the shell size.
     */
    private static boolean doEvalSpec = false;
    /**
     * For "32BitPlanes" images, this flag makes createPhaseMask collapse overlapping bits into a
     * single colour per pixel before counting.
     */
    private static boolean doDisOver = false;
    private static boolean doPeeling = false;
    /**
     * Display strings for the peeling-start choice, rebuilt from the phase table in showDialog.
     * peelingPhaseIndex indexes both this array and the phase/phID arrays.
     */
    private static String[] peelingPhase = {""};
    private static int peelingPhaseIndex = 0;
    /**
     * Radii in range notation, parsed by xInputArgs.parseNvariables. A trailing ':' is completed
     * with 100 times the largest distance found in the map.
     */
    private static String peelingRads = "";
    /**
     * Case-insensitive filter for the area-fraction plot. A phase is plotted when its name occurs
     * anywhere in this text.
     */
    private static String welchePhasen = "";
    private static boolean write2File = false;
    /**
     * Passed unchanged as the file name to write2Textfile when write2File is set and the text is
     * not empty.
     */
    private static String ofilnamTxt = "";
    private static boolean processStack = false;
    private static String[] evalType = {
        "2D evaluation, each slice separately",
        "2D evaluation, all slices",
        "3D evaluation",
    };

    /**
     * 0 evaluates each slice on its own, 1 pools all slices but builds the distance map slice by
     * slice, and 2 evaluates the stack as one volume. Values 1 and 2 only take effect with
     * processStack and more than one slice.
     */
    private static int evalTypeIndex = 0;
    /**
     * Report text collected over all calls to run. For stacks it grows slice by slice and is shown
     * or written once the last slice has been handled.
     */
    private String infoStr = "";
    /**
     * Number of voxels in the evaluated block: width times height times mzz. evalPhaseImage sets
     * it before counting.
     */
    public int totvol;           // total volume of the image
    /**
     * Number of peeling radii not larger than the largest distance in the map. writeToText and the
     * shell loops use only the first anzRads radii.
     */
    public int anzRads;

    private GenericDialog gd;

    private int stackSize = 1;
    /**
     * Counts the calls to imageInput starting from 1. In stack mode it equals the slice being
     * processed, and run compares it with the slice count to find the last call.
     */
    private int stackID = 0;

    private ImagePlus ima = null;
    private ImagePlus setupImage = null;
    private ImageStack stack = null;
    /**
     * Width, height and full stack size of the phase image, set on every imageInput call. The
     * third value is the stack size even when only one slice is evaluated.
     */
    private int[] mxyz = null;
    /**
     * Number of slices pooled into one evaluation. It is 1 unless stack processing is on and
     * evalTypeIndex is above 0.
     */
    private int mzz;

    /**
     * ImageJ type of the setup image. showDialog uses it to print a full RGB triple or only the
     * red value.
     */
    private int typus = 0;

    /**
     * Phase pixel values laid out with x fastest and one block of width*height per slice. In
     * pooled modes it holds the whole stack, filled slice by slice.
     */
    private int[] idata = null;
    /**
     * One row per listed data image, with the same layout and length as idata. Rows follow the
     * window order in which imageInput matched the images.
     */
    private float[][] fdatas = null;
    /**
     * phase holds the phase names; after evalPhaseImage it ends with an extra "Unspecified" entry.
     * order and phID run in parallel to the names, phID holding the pixel value or colour that
     * identifies each phase.
     */
    private String[] phase = null;
    private String phaseInfo = null;
    private int[] order = null;
    private int[] phID = null;
    /**
     * Macro call text rebuilt on every dialog change. It is written into the report header.
     */
    private String macroStr = null;
    /**
     * Fires every 2000 ms while run is active and drives actionPerformed.
     */
    private Timer monitor;

    private String imageTitle = null;

    /**
     * Slice label of the phase image and labels of the data-image slices in use. They are used to
     * find per-slice files and to label the report.
     */
    private String currSlicePhase = null;
    private String[] currSliceData = null;

    private xIJprintln ijps = null;
    public static PrintStream ps = System.out;
    private xImageJhelp hlp;
    private String hlpText = "" +
            "This program evaluates phase images.  Phase images are images \n" +
            "containing labeled phases.  If they have been created with the ImageJ \n" +
            "program \"Segment Phases\", the program supports the naming of the \n" +
            "phases that have been attached to them.\n" +
            "\n" +
            "The evaluation produces a list of all phases, including the percentual \n" +
            "phase content, the phase area, and the mean image value of the phase, \n" +
            "if a gray value image associated to the currently evaluated segmented \n" +
            "phase image is provided (see option 4).\n" +
            "\n" +
            "Additionally, a peeling evaluation can be performed (see options 5-7).  \n" +
            "Peeling proceeds from a phase that is selected by option 6 and requires \n" +
            "a set of peeling radii, defining toroidal regions around the starting \n" +
            "phase at equidistant distances.  The set of peeling radii is given in \n" +
            "Matlab format (see option 7).  The peeling evaluation yields data sets at \n" +
            "each peeling radius, including peeling distance, number of pixels, mean \n" +
            "value (if an associated data image is provided in option 4), and the \n" +
            "percentual phase contents for each phase.\n" +
            "\n" +
            "The resulting lists are written to text fields.  If required, the lists \n" +
            "may also be written to a text file (see options 8-9).\n" +
            "\n" +
            "For image stacks, a true 3D evaluation can be performed if option 11 is \n" +
            "selected accordingly.\n" +
            "\n" +
            "The following arguments are available:\n" +
            " 1 - Xsize: pixel / voxel size in x\n" +
            " 2 - Ysize: pixel / voxel size in y\n" +
            " 3 - Zsize: pixel / voxel size in z\n" +
            " 4 - Data image choice for phase evaluation: choice for gray value \n" +
            "     images that can be associated to the evaluated phase image.\n" +
            " 5 - Text area containing a numbered list of all gray value images \n" +
            "     that are chosen to be associated to the phase image.  This list can \n" +
            "     also be manually edited.  However, the syntax must exactly match \n" +
            "     with the entries in the list containing the additional sources.\n" +
            " 6 - Evaluate data image only within specified regions? if gray value \n" +
            "     images are provided and for peeling, the data is usually averaged \n" +
            "     within the entire shell.  If this check box is checked, the data \n" +
            "     is only averaged within specified regions, i.e. within regions of \n" +
            "     a color value not equal to black (-16777216).\n" +
            " 7 - Disable overlap for phase images enabling overlap? if the input \n" +
            "     phase image is in overlap mode, overlapping regions can be disabled \n" +
            "     by setting this flag.  In that case, the priority of the phases is \n" +
            "     according to the order provided in the phase image.\n" +
            " 8 - Peeling evaluation? Perform an evaluation with peeling.  Peeling \n" +
            "     proceeds from a phase that is selected by option 6 and requires a \n" +
            "     set of peeling radii, defining toroidal regions around the starting \n" +
            "     phase at equidistant distances.  The set of peeling radii is given \n" +
            "     in Matlab format (see option 7).  The peeling evaluation yields \n" +
            "     data sets at each peeling radius, including peeling distance, \n" +
            "     number of pixels, mean value (if an associated data image is \n" +
            "     provided in option 4), and the percentual phase contents for each \n" +
            "     phase.\n" +
            " 9 - Phase where peeling starts from: the phase from which peeling \n" +
            "     originates is selected here.\n" +
            "10 - Radii for peeling (Matlab notation): a set of radii defining the \n" +
            "     ring radii for the peeling (Matlab notation: e.g. \"1:3\" means \n" +
            "     1,2,3 or \"2:0.5:3\" means 2.0,2.5,3.0).  If the set contains radii \n" +
            "     that are too large, they are not being listed in the resulting \n" +
            "     output. \n" +
            "11 - election for plotted phases:  insert names of all phases that should \n" +
            "     be plotted\n" +
            "12 - Write phase information to output files?  the results might be \n" +
            "     written to a .txt file in the folder specified in option 9, if this \n" +
            "     check-box is being selected.  For default, the results are only \n" +
            "     written to a text window.\n" +
            "13 - Output directory for results: path to the .txt file for writing the \n" +
            "     results to.\n" +
            "14 - Entire stack processing (for stacks only)? evaluate not only the \n" +
            "     current image in the stack, but all of them (for different \n" +
            "     evaluation modes, see option 11).\n" +
            "15 - Evaluation types (for stacks only): enables single image evaluation, \n" +
            "     the collective sum of all slices, or true 3D evaluation.\n" +
            "     \n" +
            "     References:\n" +
            " 1 - Arnold K., Brenner T., Corvi J., Dorn R., \"Influence of \n" +
            "     compaction on the interfacial transition zone and the permeability \n" +
            "     of concrete\", Cement and Concrete Research 36, pp.1425-1433, \n" +
            "     2006\n" +
            " 2 - Arnold K., Egli S., Brenner T., \"Influence of cement type on ITZ \n" +
            "     porosity and chloride resistance on self-compacting concrete\", \n" +
            "     Cement & Concrete Composites 32, pp.116-120, 2010\n" +
            "";

    /* ************************************************************************/
    /*                      Input/Output etc.                                 */
    /* ************************************************************************/
    /**
     * input function, this method is called when the plugin is loaded
     *
     * @param arg Parameters on the command line, not used on the input in this method
     * @param imp Pointer to image
     * @return capability flags of the filter
     */
    public int setup(String arg, ImagePlus imp) {
        // Returning DONE without an image tells ImageJ not to call run.
        if (imp == null) {
            IJ.noImage();
            return DONE;
        }
        // Remembered so that imageInput uses this image even if another window is active when run
        // starts.
        setupImage = imp;
        IJ.showStatus("Setup phase Image Evaluation, please wait...");
        IJ.showProgress(0, 10);

        // Non-RGB processors are converted so that the copy below is an int[] of packed colours.
        // That int[] is what phase discovery in strGetPhaseInfo expects.
        ImageProcessor bproc1 = imp.getProcessor();
        if (!(bproc1 instanceof ColorProcessor)) {
            bproc1 = bproc1.convertToRGB();
        }
        try {
            // If the pixel array is not an int[], the cast fails and the plugin stops with an
            // error.
            idata = (int[]) bproc1.getPixelsCopy();
        } catch (Exception e) {
            IJ.error("Error", "Invalid phase image, should be of type RGB");
            return DONE;
        }

        // read the information about the color tab
        //
        ImagePlus ima1 = imp;
        // For a stack, the phase table is read from the file named by the first slice label in the
        // original directory, not from the stack itself. Only the label's first line is used: a
        // label "a.tif\nnotes" opens directory + "a.tif".
        if (imp.getNSlices() > 1) {
            if (imp.getOriginalFileInfo() != null) {
                if (imp.getOriginalFileInfo().directory != null) {
                    String fRea = imp.getOriginalFileInfo().directory + imp.getStack().getSliceLabel(1);
                    if (fRea.indexOf('\n') >= 0) {
                        fRea = fRea.substring(0, fRea.indexOf('\n'));
                    }
                    ima1 = new ImagePlus(fRea);
                }
            }
        }
        // The RGB type is passed because idata was made RGB above. Unlisted pixel values other
        // than the background therefore become extra "Class i" phases.
        phaseInfo = (String) ima1.getProperty("Info");
        Object[] result = strGetPhaseInfo(phaseInfo, idata, ImagePlus.COLOR_RGB, null);
        phaseInfo = (String) result[0];
        phase = (String[]) result[1];
        order = (int[]) result[2];
        phID = (int[]) result[3];

        int mx1 = imp.getWidth();
        int my1 = imp.getHeight();
        int mz1 = imp.getNSlices();
        // mzz stays 1 unless stack processing was chosen in an earlier run. The static
        // processStack still holds that earlier value here, since the dialog has not been shown
        // yet.
        if (!processStack) {
            mz1 = 1;
        }
        mzz = mz1;
        typus = imp.getType();

        // setup dialog
        if (imp != null) {
            imageTitle = imp.getTitle();
            if (ofilnamTxt == null) {
                FileInfo fid = imp.getOriginalFileInfo();
                if (fid != null && fid.directory != null) {
                    ofilnamTxt = imp.getOriginalFileInfo().directory.replace('\\', '/');
                } else {
                    ofilnamTxt = "";
                }
            }
            // stackSize decides whether the dialog offers the two stack options. It also decides
            // whether dialogItemChanged reads them.
            stackSize = imp.getStackSize();
        }

        // Builds the data-image choice from all open windows, storing each as "i label". The entry
        // for the setup image is also kept in imageMain for the dialog message. Example: two
        // windows give "0 <label>" and "1 <label>" after the empty entry.
        int[] wList = WindowManager.getIDList();
        imagesList = new String[wList.length + 1];
        imagesList[0] = "";
        int ii = 1;
        for (int i = 0; i < wList.length; i++) {
            ImagePlus imp1 = WindowManager.getImage(wList[i]);
            if (imp1 != null) {
                if (imp1 == imp) {
                    imageMain = "" + i + " " + getLabel(imp1);
                }
                imagesList[ii++] = "" + i + " " + getLabel(imp1);
            }
        }
        if (imagesList.length == 0) {
            imagesList = new String[]{""};
        }
        IJ.showProgress(0, 20);

        // A cancelled dialog or an invalid number ends the plugin before any processing.
        if (!showDialog()) {
            return DONE;
        }

        // NO_CHANGES and NO_UNDO mark the image as read-only. DOES_STACKS, added for stack
        // processing, makes ImageJ call run once per slice, which is why stackID counts calls.
        int caps = DOES_ALL + NO_CHANGES + NO_UNDO;
        if (processStack) {
            caps = caps + DOES_STACKS;
        }
        return caps;
    }

    /* ************************************************************************/
    /*                       I N T E R F A C E   C H E C K S                  */
    /* ************************************************************************/
    /**
     * get image label
     *
     * @param ima image
     * @return image label
     */
    private static String getLabel(ImagePlus ima) {
        // Builds a text that identifies a window: directory (with '/' separators) plus title, or a
        // description of size, type, channels and frames when no file info exists. imageInput
        // rebuilds these labels and must get exactly the strings stored in setup, or the data
        // images are not found.
        if (ima == null) {
            return null;
        }
        String stR = "";
        if (ima.getOriginalFileInfo() != null) {
            if (ima.getOriginalFileInfo() != null) {
                if (ima.getOriginalFileInfo().directory != null) {
                    stR += ima.getOriginalFileInfo().directory.replace('\\', '/');
                }
            }
            // The title is added only if the directory text does not already contain it, or if
            // that text is blank. For example "C:\data\" and "img.tif" give "C:/data/img.tif".
            if (stR.indexOf(ima.getTitle()) < 0 || stR.trim().length() == 0) {
                stR += ima.getTitle();
            }
        } else if (ima.getImage() != null && ima.getFileInfo() != null) {
            if (ima.getOriginalFileInfo() != null) {
                if (ima.getOriginalFileInfo().directory != null) {
                    stR += ima.getFileInfo().directory.replace('\\', '/');
                }
            }
            if (stR.indexOf(ima.getTitle()) < 0 || stR.trim().length() == 0) {
                stR += ima.getTitle();
            }
        } else {
            // Without any file info, the label carries the image's dimensions and type so that
            // unsaved windows can still be told apart.
            stR += ima.getTitle() + " " + ima.getWidth() + " x " + ima.getHeight() + " x " +
                    ima.getNSlices() + ", " + ima.getType() + ", " + ima.getNChannels() + ", " + ima.getNFrames();
        }
        return stR;
    }

    /* ************************************************************************/
    /*                           P R O C E S S I N G S                        */
    /* ************************************************************************/
    /**
     * evaluate the current image or stack slice
     *
     * @param ip ImageJ image processor
     */
    public void run(ImageProcessor ip) {

        IJ.showStatus("Run phase evaluation...");
        IJ.showProgress(0, 10);
        // get image data
        Object[] ppResult = imageInput(ip);
        // imageInput returns null when a data image does not match the phase image size. The error
        // has already been shown, so run simply stops.
        if (ppResult == null) {
            return;
        }
        if (ppResult[0] == null) {
            return;
        }
        // Unpacks the size record from imageInput: width, height, slices pooled, stack size, image
        // type and bit depth.
        int mx1 = ((int[]) ppResult[2])[0];
        int my1 = ((int[]) ppResult[2])[1];
        int mz1 = ((int[]) ppResult[2])[2];
        int mzs = ((int[]) ppResult[2])[3];
        int im1t = ((int[]) ppResult[2])[4];
        int ill1 = ((int[]) ppResult[2])[5];

        // The Info text of the current slice's source replaces the one read in setup.
        phaseInfo = (String) ppResult[3];

        // time dialog
        //
        monitor = new Timer(2000, this);
        monitor.start();

        // In pooled modes each call only adds its slice to idata and fdatas. The evaluation runs
        // once, on the call where stackID reaches the slice count. For a 5-slice stack, calls 1 to
        // 4 just load data and call 5 evaluates all 5 slices.
        if (evalTypeIndex > 0 && mz1 > 1) {
            if (stackID == mz1) {
                IJ.showProgress(50, 100);
                IJ.showStatus("Calculate phase evaluation...");
                IJ.showProgress(0, 20);
                // Result layout: areas, mean data values, area percentages, radii, shell volumes,
                // shell means, shell area percentages. The last four are null without peeling.
                Object[] eva1 = evalPhaseImage(im1t, phaseInfo);
                double[] vars = (double[]) eva1[0];
                double[][] meas = (double[][]) eva1[1];
                double[] anape = (double[]) eva1[2];
                double[] radi = (double[]) eva1[3];
                double[] vols = (double[]) eva1[4];
                double[][] meds = (double[][]) eva1[5];
                double[][] anaps = (double[][]) eva1[6];

                String Gaa = writeToText(vars, meas, anape, radi, vols, meds, anaps);
                // inserer dans infoStr
                //
                infoStr += Gaa;

                plotData(vars, meas, anape, radi, vols, meds, anaps);

            }
        } else {
            // Phase image evaluation and plot
            //
            IJ.showStatus("Calculate phase image evaluation...");
            // Single image, or per-slice mode: each call evaluates and reports only the slice it
            // loaded.
            IJ.showProgress(0, 20);
            // Phase image evaluation
            //
            Object[] eva1 = evalPhaseImage(im1t, phaseInfo);
            double[] vars = (double[]) eva1[0];
            double[][] meas = (double[][]) eva1[1];
            double[] anape = (double[]) eva1[2];
            double[] radi = (double[]) eva1[3];
            double[] vols = (double[]) eva1[4];
            double[][] meds = (double[][]) eva1[5];
            double[][] anaps = (double[][]) eva1[6];

            String Gaa = writeToText(vars, meas, anape, radi, vols, meds, anaps);

            // inserer dans infoStr
            //
            infoStr += Gaa;

            plotData(vars, meas, anape, radi, vols, meds, anaps);

        }

        // The text window and the file are produced once: after the single image, or after the
        // call whose stackID equals the stack size. All per-slice reports therefore appear
        // together in one window.
        if (!processStack || stackID == mxyz[2]) {
            ////// ecrire tout sur des fichiers texts
            if (!processStack || stackID == mxyz[2]) {
                if (write2File && ofilnamTxt != null && ofilnamTxt.length() > 0) {
                    write2Textfile(infoStr, ofilnamTxt);
                }
            }

            String iname = "Phase image evaluation";
            if (ima != null) {
                iname = iname + " of " + ima.getTitle();
            }
            TextWindow tw = new TextWindow(iname, "", 800, 800);
            TextPanel tp = tw.getTextPanel();
            // A monospaced font keeps the tab- and space-aligned columns of the report lined up.
            tp.setFont(new Font("Monospaced", Font.PLAIN, 12));
            tp.append(infoStr);
            tw.setVisible(true);
        }
        monitor.stop();
        IJ.showProgress(100, 100);

    }

    /**
     * replace tabs by spaces for windows
     *
     * @param textToReplace text to be replaced
     * @return replaced text
     */
    public static String tabs2spaces(String textToReplace) {

        // Each tab is replaced as follows. The text before it on the current line is padded with 8
        // spaces, cut down to a multiple of 8 characters, and followed by 8 more spaces. Example:
        // "ab\tc" becomes "ab", then 14 spaces, then "c", so "c" starts at column 16.
        int tabSpaces = 8;
        String spaces = "";
        for (int zaks = 0; zaks < tabSpaces; zaks++) {
            spaces += " ";
        }
        String helper;
        String start;
        String end;
        int dst;

        while (textToReplace.indexOf('\t') >= 0) {
            helper = textToReplace.substring(0, textToReplace.indexOf('\t')) + spaces;
            start = "";
            // Only the part after the last newline counts when measuring the column. The earlier
            // lines are kept unchanged in start.
            if (helper.indexOf('\n') >= 0) {
                start = helper.substring(0, helper.lastIndexOf('\n') + 1);
                helper = helper.substring(helper.lastIndexOf('\n') + 1);
            }
            end = textToReplace.substring(textToReplace.indexOf('\t') + 1);
            dst = tabSpaces * (helper.length() / tabSpaces);
            textToReplace = start + helper.substring(0, dst) + "        " + end;
        }

        return textToReplace;
    }

    /**
     * reading and startup of phases images
     *
     * @param inp ImageJ image processor
     * @return input data
     */
    public Object[] imageInput(ImageProcessor inp) {

        // On the first call, take the setup image and, for stack processing, cache its stack.
        // Later calls reuse both.
        if (ima == null) {
            // The image is the one given to setup, even if another window became active while the
            // dialog was open.
            ima = setupImage;
            if (processStack) {
                if (stack == null) {
                    stack = ima.getStack();
                }
            }
        }
        ImageProcessor ip;
        // Advances the call counter. In stack mode it selects the slice, starting at 1, that this
        // call loads.
        stackID++;

        if (processStack) {
            ip = stack.getProcessor(stackID);
        } else {
            ip = ima.getProcessor();
        }

        // crop() returns a new processor covering the ROI bounds, or the whole image without a
        // ROI. Width and height below therefore refer to the cropped area.
        ip = ip.crop();

        // The slice label comes from the slice being processed in stack mode, otherwise from the
        // slice currently shown.
        int ggh = stackID;
        if (!processStack) {
            ggh = ima.getCurrentSlice();
        }
        currSlicePhase = ima.getStack().getSliceLabel(ggh);

        // read the information about the color tab
        //
        ImagePlus ima1 = ima;
        // As in setup, a stack's phase table is read from the file named by this slice's label.
        // Each slice can then carry its own Info text.
        if (ima.getNSlices() > 1) {
            if (ima.getOriginalFileInfo() != null) {
                if (ima.getOriginalFileInfo().directory != null) {
                    String fRea = ima.getOriginalFileInfo().directory + currSlicePhase;
                    if (fRea.indexOf('\n') >= 0) {
                        fRea = fRea.substring(0, fRea.indexOf('\n'));
                    }
                    ima1 = new ImagePlus(fRea);
                }
            }
        }

        int mx1 = ip.getWidth();
        int my1 = ip.getHeight();
        int mmm1 = mx1 * my1;
        int typx = ima.getType();
        // mxyz[2] always receives the full stack size. mz1 is cut to 1 below for single or
        // per-slice evaluation.
        int mzz1 = ima.getStackSize();
        int mz1 = ima.getStackSize();
        if (mxyz == null) {
            mxyz = new int[3];
        }
        mxyz[0] = mx1;
        mxyz[1] = my1;
        mxyz[2] = mz1;

        if (!processStack || evalTypeIndex == 0) {
            mz1 = 1;
        }
        mzz = mz1;

        int bitDep = 0;

        int nn = ima.getProcessor().getNChannels();

        String lab1 = (String) ima1.getProperty("Info");

        int[] wList = WindowManager.getIDList();
        String iii;
        // get the number of all additional data sources
        //
        int counter;
        // Counts the data images before allocating fdatas. A window counts when its "i label" text
        // appears in dataImagesAdd.
        counter = 0;
        for (int i = 0; i < wList.length; i++) {
            ImagePlus imp1 = WindowManager.getImage(wList[i]);
            iii = i + " " + getLabel(imp1);
            if ((imp1 != null) && (dataImagesAdd.indexOf(iii) >= 0)) {
                counter++;
            }
        }

        int addOff = 0;
        // In pooled modes the buffers are allocated on the first slice for the whole stack. Each
        // later slice is written at offset (stackID-1)*width*height. With 100x100 slices, slice 3
        // starts at 20000. Otherwise fresh one-slice buffers are allocated on every call.
        if (evalTypeIndex > 0 && mz1 > 1) {
            if (stackID == 1) {
                idata = new int[mmm1 * mz1];
                fdatas = new float[counter][mmm1 * mz1];
                currSliceData = new String[imagesList.length];
            }
            addOff = (stackID - 1) * mmm1;
        } else {
            idata = new int[mmm1];
            fdatas = new float[counter][mmm1];
            currSliceData = new String[imagesList.length];

            addOff = 0;
        }

        // Pixels become unsigned int values: a byte of -1 gives 255, a negative short gets 65536
        // added, floats are truncated, and RGB keeps its packed value. Other types leave the
        // buffer at 0.
        switch (typx) {
            case ImagePlus.GRAY8: {
                bitDep = 8;
                byte[] bdata = (byte[]) ip.getPixelsCopy();
                for (int i = 0; i < mmm1; i++) {
                    if (bdata[i] >= 0) {
                        idata[i + addOff] = bdata[i];
                    } else {
                        idata[i + addOff] = 256 + bdata[i];
                    }
                }
                break;
            }
            case ImagePlus.GRAY16: {
                bitDep = 16;
                short[] sdata = (short[]) ip.getPixelsCopy();
                for (int i = 0; i < mmm1; i++) {
                    if (sdata[i] >= 0) {
                        idata[i + addOff] = sdata[i];
                    } else {
                        idata[i + addOff] = 256 * 256 + sdata[i];
                    }
                }
                break;
            }
            case ImagePlus.COLOR_256: {
                bitDep = 8;
                byte[] bdata = (byte[]) ip.getPixelsCopy();
                for (int i = 0; i < mmm1; i++) {
                    if (bdata[i] >= 0) {
                        idata[i + addOff] = bdata[i];
                    } else {
                        idata[i + addOff] = 256 + bdata[i];
                    }
                }
                break;
            }
            case ImagePlus.COLOR_RGB: {
                bitDep = 8;
                int[] data2 = (int[]) ip.getPixelsCopy();
                for (int i = 0; i < mmm1; i++) {
                    idata[i + addOff] = data2[i];
                }
                break;
            }
            case ImagePlus.GRAY32: {
                bitDep = 32;
                float[] fdata = (float[]) ip.getPixelsCopy();
                for (int i = 0; i < mmm1; i++) {
                    idata[i + addOff] = (int) fdata[i];
                }
                break;
            }
            default:
                break;
        }

        // Same window walk and matching as the counting loop above, so nnn gives each data image
        // the same row order.
        int nnn = 0;
        for (int i = 0; i < wList.length; i++) {
            ImagePlus imp3 = WindowManager.getImage(wList[i]);
            iii = i + " " + getLabel(imp3);
            if ((imp3 != null) && (dataImagesAdd.indexOf(iii) >= 0)) {

                int gg = stackID;

                // A data stack shorter than the phase stack is read at its last slice. For
                // example, a single gray image is reused for every phase slice. Without stack
                // processing, the data image's current slice is used.
                if (imp3.getStackSize() < gg) {
                    gg = imp3.getStackSize();

                }
                if (!processStack) {
                    gg = imp3.getCurrentSlice();
                }
                currSliceData[nnn] = imp3.getStack().getSliceLabel(gg);

                ImageProcessor ip1;

                if (processStack) {
                    ip1 = imp3.getStack().getProcessor(gg);
                } else {
                    ip1 = imp3.getProcessor();
                }

                ip1 = ip1.crop();

                int mx3 = ip1.getWidth();
                int my3 = ip1.getHeight();
                int mz3 = imp3.getStackSize();
                if (!processStack || evalTypeIndex == 0) {
                    mz3 = 1;
                }
                // Data images must match the cropped phase width and height and the number of
                // pooled slices. Otherwise the evaluation stops with an error.
                if (mx3 != mxyz[0] || my3 != mxyz[1] || mz3 != mzz) {
                    IJ.error("Error", "Image size of data image " + mx3 + " x " + my3 + " x " + mz3 +
                            " does not agree with phase image size " + mxyz[0] + " x " + mxyz[1] + " x " + mzz);
                    return null;
                }
                // Data values become floats in the same way as the phase pixels. Unsigned bytes
                // and shorts are restored, and RGB is stored as its packed int. Unlisted types
                // leave the row at 0.
                switch (imp3.getType()) {
                    case ImagePlus.GRAY8:
                    case ImagePlus.COLOR_256: {
                        byte[] fdata = (byte[]) ip1.getPixelsCopy();
                        for (int j = 0; j < mmm1; j++) {
                            float fff;
                            if (fdata[j] >= 0) {
                                fff = fdata[j];
                            } else {
                                fff = 256 + fdata[j];
                            }
                            fdatas[nnn][j + addOff] = fff;
                        }
                        break;
                    }
                    case ImagePlus.GRAY16: {
                        short[] fdata = (short[]) ip1.getPixelsCopy();
                        for (int j = 0; j < mmm1; j++) {
                            float fff;
                            if (fdata[j] >= 0) {
                                fff = fdata[j];
                            } else {
                                fff = 256 * 256 + fdata[j];
                            }
                            fdatas[nnn][j + addOff] = fff;
                        }
                        break;
                    }
                    case ImagePlus.GRAY32: {
                        float[] fdata = (float[]) ip1.getPixelsCopy();
                        for (int j = 0; j < mmm1; j++) {
                            float fff = fdata[j];
                            fdatas[nnn][j + addOff] = fff;
                        }
                        break;
                    }
                    case ImagePlus.COLOR_RGB: {
                        int[] fdat5 = (int[]) ip1.getPixelsCopy();
                        for (int j = 0; j < mmm1; j++) {
                            fdatas[nnn][j + addOff] = fdat5[j];
                        }
                        break;
                    }
                    default:
                        break;
                }
                nnn++;
            }
        }
        // Output layout: phase pixels, data rows, size record as unpacked in run, and the Info
        // text of the slice source.
        int[] iobj = new int[]{mx1, my1, mz1, mzz1, typx, bitDep};
        Object[] output = new Object[]{idata, fdatas, iobj, lab1};
        return output;

    }

    /**
     * main procedure for phase image evaluation
     *
     * @param im1t image type
     * @param phaseInfo1 phase information of the image
     * @return analysis results
     */
    public Object[] evalPhaseImage(int im1t, String phaseInfo1) {

        IJ.showStatus("Run phase evaluation...");
        IJ.showProgress(0, 20);
        // Covers the whole pooled block in pooled modes, otherwise one slice.
        totvol = mxyz[0] * mxyz[1] * mzz;
        // get the information about the phases
        //
        Object[] Gaa = imaGetPhaseInfo(phaseInfo1, idata, im1t);
        phaseInfo = (String) Gaa[0];
        phase = (String[]) Gaa[1];
        order = (int[]) Gaa[2];
        phID = (int[]) Gaa[3];

        // calculate area of every phase separately
        //
        IJ.showStatus("Phase image evaluation: create phase mask");
        IJ.showProgress(0, 30);
        // With overlap disabled, idata is rewritten in place. Each pixel with any phase bit set
        // gets one phase colour, and the later phase in order wins.
        if (doDisOver && phaseInfo.startsWith("32BitPlanes")) {  // then, take away the overlap
            boolean motif = createPhaseMask(order, xSegment_Phases.CHOICE_IND_TAB, idata, idata);
        }
        // The extra last class collects pixels matching no phase. Arrays sized phase.length
        // include it.
        String[] ph = new String[phase.length + 1];
        System.arraycopy(phase, 0, ph, 0, phase.length);
        ph[ph.length - 1] = "Unspecified";
        phase = ph;

        IJ.showStatus("Phase image evaluation: calculate area, mean value, percentage");
        IJ.showProgress(0, 40);
        double[] vars = new double[phase.length];
        double[][] meas = new double[fdatas.length][phase.length];
        double[] anape = new double[phase.length];

        // In overlap mode a pixel counts for every phase whose bit is set, so the phase counts can
        // add up to more than totvol. "Unspecified" counts only pixels equal to 0xff000000.
        if (!doDisOver && phaseInfo.startsWith("32BitPlanes")) { // overlapping phases, test each bit plane
            for (int i = 0; i < totvol; i++) {
                if (idata[i] == 0xff000000) {
                    vars[phase.length - 1] += 1;
                }
            }
            for (int k = 0; k < fdatas.length; k++) {
                if (fdatas[k] != null) {
                    for (int i = 0; i < totvol; i++) {
                        if (idata[i] == 0xff000000) {
                            meas[k][phase.length - 1] += fdatas[k][i];
                        }
                    }
                }
            }
            for (int i = 0; i < totvol; i++) {
                for (int p = 0; p < phase.length - 1; p++) {
                    // (int) Math.pow(2, n) is the mask for bit n. For example, a phase with bit
                    // index 3 is tested with idata & 8.
                    if ((idata[i] & (int) Math.pow(2, xSegment_Phases.CHOICE_IND_TAB[p])) > 0) {
                        vars[p] += 1;
                    }
                }
            }
            for (int k = 0; k < fdatas.length; k++) {
                if (fdatas[k] != null) {
                    for (int i = 0; i < totvol; i++) {
                        for (int p = 0; p < phase.length - 1; p++) {
                            if ((idata[i] & (int) Math.pow(2, xSegment_Phases.CHOICE_IND_TAB[p])) > 0) {
                                meas[k][p] += fdatas[k][i];
                            }
                        }
                    }
                }
            }
        } else {
            // Searches phID in order. A pixel that matches no ID leaves p at the last index and is
            // counted as "Unspecified".
            for (int i = 0; i < totvol; i++) {
                int p = 0;
                while (p < phase.length - 1) {
                    if (phID[p] == idata[i]) {
                        break;
                    }
                    p++;
                }
                vars[p] += 1;
            }

            for (int k = 0; k < fdatas.length; k++) {
                if (fdatas[k] != null) {
                    for (int i = 0; i < totvol; i++) {
                        int p = 0;
                        while (p < phase.length - 1) {
                            if (phID[p] == idata[i]) {
                                break;
                            }
                            p++;
                        }
                        meas[k][p] += fdatas[k][i];
                    }
                }
            }
        }
        // Percentages use voxel counts, then counts become areas or volumes. Example: 250 of 1000
        // voxels with sizes (0.5, 0.5, 1) gives 25 % and 62.5.
        for (int i = 0; i < phase.length; i++) {
            anape[i] = 100 * vars[i] / ((double) totvol);
            vars[i] = vars[i] * (dxyz[0] * dxyz[1] * dxyz[2]);
        }
        for (int k = 0; k < fdatas.length; k++) {
            for (int l = 0; l < phase.length; l++) {
                if (fdatas[k] != null) {
                    // The sum is divided by the voxel count (vars is already scaled by the voxel
                    // size). A phase with no voxels gives 0/0 = NaN.
                    meas[k][l] = meas[k][l] / (vars[l] / (dxyz[0] * dxyz[1] * dxyz[2]));
                } else {
                    meas[k][l] = Double.NaN;
                }
            }
        }
        // Peeling works on a mask that is true outside the start phase. The distance map is
        // computed on that mask, and shells are selected from its values only where the mask is
        // true.
        if (doPeeling) { // peeling
            IJ.showStatus("Phase image evaluation: peeling, calculate mask");
            IJ.showProgress(0, 50);
            boolean[] mask = new boolean[totvol];
            if (!doDisOver && phaseInfo.startsWith("32BitPlanes")) { // overlapping phases, test each bit plane
                for (int i = 0; i < totvol; i++) {
                    int p = peelingPhaseIndex;
                    // In overlap mode a pixel is outside the start phase when the start phase's
                    // bit is clear. Pixels shared with other phases stay inside.
                    if ((idata[i] & (int) Math.pow(2, xSegment_Phases.CHOICE_IND_TAB[p])) == 0) {
                        mask[i] = true;
                    }
                }
            } else {
                for (int i = 0; i < totvol; i++) {
                    if (phID[peelingPhaseIndex] != idata[i]) {
                        mask[i] = true;
                    }
                }
            }

            IJ.showStatus("Phase image evaluation: peeling, euclidian distance map");
            IJ.showProgress(0, 60);
            float[] res = null;
            // Mode 1 with several slices builds one 2D map per slice with z spacing 1, so no
            // distance crosses slices. Otherwise a single map covers all mzz slices using the z
            // voxel size.
            if (mzz > 1 && evalTypeIndex == 1) {
                res = new float[mxyz[0] * mxyz[1] * mzz];
                for (int i = 0; i < mzz; i++) {
                    boolean[] input = new boolean[mxyz[0] * mxyz[1]];
                    System.arraycopy(mask, mxyz[0] * mxyz[1] * i, input, 0, mxyz[0] * mxyz[1]);
                    xEucDistTransDxyzF32 eudis = new xEucDistTransDxyzF32(mxyz[0], mxyz[1], 1, dxyz[0], dxyz[1], 1.0, input);
                    // The map is computed with as many threads as there are available processors.
                    eudis.calcDist(Runtime.getRuntime().availableProcessors());
                    System.arraycopy(eudis.result, 0, res, mxyz[0] * mxyz[1] * i, mxyz[0] * mxyz[1]);
                }
            } else {
                xEucDistTransDxyzF32 eudis = new xEucDistTransDxyzF32(mxyz[0], mxyz[1], mzz, dxyz[0], dxyz[1], dxyz[2], mask);
                eudis.calcDist(Runtime.getRuntime().availableProcessors());
                res = eudis.result;
            }
            // Largest distance in the map. Radii above it are dropped, and it completes an
            // open-ended range.
            double mxEdt = 0.0;
            for (int i = 0; i < res.length; i++) {
                mxEdt = res[i] > mxEdt ? res[i] : mxEdt;
            }

            // Multiplie por 100 para aseugurar que todos va caber no primeiro range
            if (peelingRads.endsWith(":")) {
                peelingRads += 100 * mxEdt;
            }
            double[] radii = new double[0];
            if (peelingRads.length() > 0) {
                radii = xInputArgs.parseNvariables(peelingRads);
            }
            // Only radii up to the largest distance count. Shell indices run from 0 to anzRads-1,
            // so the counted radii are taken to be the first ones, as in an ascending range.
            anzRads = 0;
            for (int i = 0; i < radii.length; i++) {
                if (radii[i] <= mxEdt) {
                    anzRads++;
                }
            }
            IJ.showStatus("Phase image evaluation: peeling, calculate parameters");
            IJ.showProgress(0, 70);
            double[] vols = new double[anzRads];
            double[][] meds = new double[fdatas.length][anzRads];
            double[][] anaps = new double[anzRads][];
            // Shell ll holds mask pixels with radii[ll-1] < distance <= radii[ll]. The first shell
            // takes everything up to radii[0]. With radii 1, 2, 3, shell 1 covers distances in (1,
            // 2].
            for (int ll = 0; ll < anzRads; ll++) {
                double[] anap = new double[phase.length];
                if (radii[ll] <= mxEdt) {
                    double countp = 0;
                    double summp = 0;
                    for (int k = 0; k < res.length; k++) {
                        if (!mask[k]) {
                            continue;
                        }
                        if (ll == 0 || (radii[ll - 1] < res[k])) {
                            if (res[k] <= radii[ll]) {
                                countp++;
                                if (!doDisOver && phaseInfo.startsWith("32BitPlanes")) { // overlapping phases, test each bit plane
                                    if (idata[k] == 0xff000000) {
                                        anap[phase.length - 1] += 1;
                                    }
                                    for (int p = 0; p < phase.length - 1; p++) {
                                        if ((idata[k] & (int) Math.pow(2, xSegment_Phases.CHOICE_IND_TAB[p])) > 0) {
                                            anap[p] += 1;
                                        }
                                    }
                                } else {
                                    int p = 0;
                                    while (p < phase.length - 1) {
                                        if (phID[p] == idata[k]) {
                                            break;
                                        }
                                        p++;
                                    }
                                    anap[p] += 1;
                                }
                            }
                        }
                    }
                    // Shell percentages are relative to the shell's own pixel count. An empty
                    // shell gives 0/0 = NaN.
                    for (int p = 0; p < phase.length; p++) {
                        anap[p] = 100 * anap[p] / countp;
                    }
                    vols[ll] = countp * (dxyz[0] * dxyz[1] * dxyz[2]);
                }
                anaps[ll] = anap;
            }
            // For each data image the shell pass is repeated to also add up data values. The
            // counts and fractions computed here are the same as in the first pass and overwrite
            // vols and anaps with equal values.
            for (int j = 0; j < fdatas.length; j++) {
                if (fdatas[j] != null) {
                    for (int ll = 0; ll < anzRads; ll++) {
                        double[] anap = new double[phase.length];
                        if (radii[ll] <= mxEdt) {
                            double countp = 0;
                            double summp = 0;
                            double amak1 = 0;
                            for (int k = 0; k < res.length; k++) {
                                if (!mask[k]) {
                                    continue;
                                }
                                if (ll == 0 || (radii[ll - 1] < res[k])) {
                                    if (res[k] <= radii[ll]) {
                                        countp++;
                                        // With doEvalSpec, background pixels are left out of the
                                        // mean (sum and amak1) but still counted in countp, so the
                                        // shell volume is unchanged.
                                        if (!doEvalSpec || idata[k] != 0xff000000) {
                                            amak1++;
                                            if (fdatas[j] != null) {
                                                summp += fdatas[j][k];
                                            }
                                        }
                                        if (!doDisOver && phaseInfo.startsWith("32BitPlanes")) { // overlapping phases, test each bit plane
                                            if (idata[k] == 0xff000000) {
                                                anap[phase.length - 1] += 1;
                                            }
                                            for (int p = 0; p < phase.length - 1; p++) {
                                                if ((idata[k] & (int) Math.pow(2, xSegment_Phases.CHOICE_IND_TAB[p])) > 0) {
                                                    anap[p] += 1;
                                                }
                                            }
                                        } else {
                                            int p = 0;
                                            while (p < phase.length - 1) {
                                                if (phID[p] == idata[k]) {
                                                    break;
                                                }
                                                p++;
                                            }
                                            anap[p] += 1;
                                        }
                                    }
                                }
                            }
                            if (fdatas[j] != null) {
                                // Mean over the pixels that contributed. If none did, 0/0 gives
                                // NaN.
                                summp = summp / amak1;
                            }
                            for (int p = 0; p < phase.length; p++) {
                                anap[p] = 100 * anap[p] / countp;
                            }
                            vols[ll] = countp * (dxyz[0] * dxyz[1] * dxyz[2]);
                            if (fdatas[j] != null) {
                                meds[j][ll] = summp;
                            } else {
                                meds[j][ll] = Double.NaN;
                            }
                        }
                        anaps[ll] = anap;
                    }
                }
            }
            // Without peeling the last four entries are null. run passes them on, and plotData and
            // writeToText check for that.
            return new Object[]{vars, meas, anape, radii, vols, meds, anaps};
        } else {
            return new Object[]{vars, meas, anape, null, null, null, null};
        }

    }

    /* ************************************************************************/
    /*              O U T P U T  -  I M A G E  etc.                            */
    /* ************************************************************************/
    /**
     * write text into a file <br>
     *
     * @param text String that has to be written
     * @param fileName Name of the file
     */
    public static void write2Textfile(String text, String fileName) {

        // Writes the text one line at a time through xFile. Only text ending in a newline is
        // written; writeToText ends every row with one.
        xFile txtfil = new xFile();
        txtfil.open("W", fileName);
        while (text.indexOf('\n') >= 0) {
            String fff = text.substring(0, text.indexOf('\n'));
            text = text.substring(text.indexOf('\n') + 1);
            txtfil.write(fff);
        }
        txtfil.close();
    }

    /**
     * plot evaluated data <br>
     *
     * @param vars phase areas
     * @param meas mean values
     * @param anape area fractions
     * @param radi peeling
     * @param vols peeling areas
     * @param meds peeled mean values
     * @param anaps peeled area fractions
     */
    public void plotData(double[] vars, double[][] meas, double[] anape, double[] radi,
                         double[] vols, double[][] meds, double[][] anaps) {

        // auswerten des nachgeschnittenem Datensatzes
        if (meds != null && meds.length > 0) {
            if (fdatas != null) {
                String unit1 = "Distance [size units]";
                String unit2 = "Mean image value";
                double[] allx1 = radi;

                double[][] ally1 = new double[meds[0].length][meas.length];
                for (int k = 0; k < meas.length; k++) {
                    if (meds[k] != null && fdatas[k] != null) {
                        for (int j = 0; j < meds[k].length; j++) {
                            ally1[j][k] = meds[k][j];
                        }
                    }
                }
                String[] labels1 = new String[meas.length];
                for (int k = 0; k < meds.length; k++) {
                    // Curves are named by data-image index, matching the MeanVal columns of the
                    // text report.
                    labels1[k] = "No. " + k;
                }
                int iPo1 = 2;

                // A curve needs at least two radii and two shells, otherwise no plot is drawn.
                if (allx1 != null && allx1.length > 1 && ally1 != null && ally1.length > 1) {
                    // zeichenen
                    xPlot frame1 = new xPlot("Mean image value depending on peeling distance");
                    frame1.unitX = unit1;
                    frame1.unitY = unit2;
                    frame1.labels = labels1;
                    frame1.labPos = iPo1;
                    frame1.doGrid = true;

                    frame1.frame.setSize(700, 700);
                    frame1.frame.setLocation(0, 0);
                    frame1.frame.exitOnClose = false;
                    frame1.plotVals(allx1, ally1);
                }
            }
        }
        // Second plot: area percentage per shell for every phase except the start phase. Example:
        // phases [A, B, C, Unspecified] with start B plot A, C and Unspecified.
        if (radi != null && anaps.length > 0 && anaps[0].length > 1) {
            String unit1 = "Distance [size units]";
            String unit2 = "Area [%]";
            double[] allx1 = radi;
            double[][] ally1 = new double[anaps.length][anaps[0].length - 1];
            String[] labAll = new String[phase.length - 1];
            int nn = 0;
            for (int l = 0; l < phase.length; l++) {
                if (l != peelingPhaseIndex) {
                    labAll[nn] = phase[l];
                    for (int j = 0; j < anaps.length; j++) {
                        ally1[j][nn] = anaps[j][l];
                    }
                    nn++;
                }
            }
            int iPo1 = 2;

            if (allx1 != null && allx1.length > 1 && ally1 != null && ally1.length > 1) {
                // Keeps only phases whose name appears, ignoring case, in welchePhasen. For
                // example "pore sand" keeps "Pore" and "Sand". Columns and labels shrink together.
                if (welchePhasen.trim().length() > 0) {
                    int mz1 = 0;
                    for (int i = 0; i < labAll.length; i++) {
                        if (welchePhasen.toLowerCase().indexOf(labAll[i].toLowerCase()) >= 0) {
                            mz1++;
                        }
                    }
                    double[][] ally2 = new double[ally1.length][mz1];
                    String[] lab2 = new String[mz1];
                    int ll = 0;
                    for (int i = 0; i < labAll.length; i++) {
                        if (welchePhasen.toLowerCase().indexOf(labAll[i].toLowerCase()) >= 0) {
                            for (int k = 0; k < ally1.length; k++) {
                                ally2[k][ll] = ally1[k][i];
                            }
                            lab2[ll] = labAll[i];
                            ll++;
                        }
                    }
                    ally1 = ally2;
                    labAll = lab2;
                }
                // zeichenen
                xPlot frame1 = new xPlot("Area fraction for each class");
                frame1.unitX = unit1;
                frame1.unitY = unit2;
                frame1.labels = labAll;
                frame1.labPos = iPo1;
                frame1.doGrid = true;

                frame1.frame.setSize(700, 700);
                frame1.frame.setLocation(40, 40);
                frame1.frame.exitOnClose = false;
                // Curve colours come from the phases' packed RGB IDs when a phase table exists,
                // otherwise from a fixed list.
                if (phID != null) {
                    frame1.cols = new Color[phID.length + 1];
                    for (int i = 0; i < phID.length; i++) {
                        frame1.cols[i] = new Color(phID[i]);
                    }
                    frame1.cols[phID.length - 1] = Color.black;
                } else {
                    frame1.cols = new Color[]{Color.red, Color.green, Color.blue,
                            Color.cyan, Color.magenta, Color.yellow, Color.orange, Color.pink,
                            Color.black, Color.lightGray, Color.gray, Color.darkGray};
                }
                frame1.plotVals(allx1, ally1);
            }
        }

    }

    /**
     * write data into text<br>
     *
     * @param vars phase areas
     * @param meas mean values
     * @param anape area fractions
     * @param radi peeling distances
     * @param vols peeled volumes
     * @param meds peeled mean values
     * @param anaps peeled area fractions
     */
    public String writeToText(double[] vars, double[][] meas,
                              double[] anape, double[] radi, double[] vols,
                              double[][] meds, double[][] anaps) {
        // Volume of one voxel, turning the voxel count into the total image size.
        double helfi = dxyz[0] * dxyz[1] * dxyz[2];
        String back = "";

        // string name
        //
        String iname = "";
        String slicLab = "";
        String dir = "";
        // The name comes from the current slice label in this case. Otherwise it is the title,
        // shown as "*" when the title holds a path, plus the label of slice stackID.
        if ((ima.getNSlices() > 1) && (mxyz[2] == 1)) {
            iname = ima.getStack().getSliceLabel(ima.getCurrentSlice());
        } else {
            iname = ima.getTitle().replace('\\', '/');
            if (iname.indexOf('/') >= 0) {
                iname = "*";
            }

            if (ima.getStack() != null) {
                slicLab = ima.getStack().getSliceLabel(stackID);
            }
        }
        if (iname.indexOf('\n') >= 0) {
            iname = iname.substring(0, iname.indexOf('\n'));
        }
        if (ima.getOriginalFileInfo() != null) {
            if (ima.getOriginalFileInfo().directory != null) {
                dir = ima.getOriginalFileInfo().directory.replace('\\', '/');
            }
        }
        String help = back;
        help += xFormat.sprintf("# %s\n", new xParam().put(phaseInfo));
        String imname1 = dir + iname;
        // The header depends on mode. A single image gets the macro and image name. Pooled stacks
        // get the macro and a volume or area line. In per-slice mode the stack header is written
        // only for slice 1, and every slice gets its own "# Phase image" line.
        if (stack == null && mxyz[2] > 1) {
            imname1 = dir + currSlicePhase;
        }
        if (stack == null) {
            help += xFormat.sprintf("# Macro: %s\n", new xParam().put(macroStr));
            help += xFormat.sprintf("# Single phase image: %s\n", new xParam().put(imname1));
        } else if (evalTypeIndex > 0) {
            help += xFormat.sprintf("# Macro: %s\n", new xParam().put(macroStr));
            if (processStack && evalTypeIndex == 2) {
                help += xFormat.sprintf("# Phase image volume: %s\n", new xParam().put(imname1));
            } else {
                help += xFormat.sprintf("# Phase image area: %s\n", new xParam().put(imname1));
            }
        } else {
            if (stackID == 1) {
                help += xFormat.sprintf("# Macro: %s\n", new xParam().put(macroStr));
                help += xFormat.sprintf("# Phase image stack: %s\n", new xParam().put(imname1));
            }
            help += xFormat.sprintf("\n# Phase image: %s\n", new xParam().put(dir + slicLab));
        }

        help += xFormat.sprintf("# Number of voxels mx, my, mz: (%d, %d, %d)\n", new xParam().put(mxyz[0]).put(mxyz[1]).put(mxyz[2]));
        help += xFormat.sprintf("# Voxel size dx, dy, dz: (%f, %f, %f)\n", new xParam().put(dxyz[0]).put(dxyz[1]).put(dxyz[2]));
        if (processStack && evalTypeIndex == 2) {
            help += xFormat.sprintf("# Total image volume [nm^3]: %16f\n", new xParam().put(totvol * helfi));
        } else {
            help += xFormat.sprintf("# Total image area [nm^3]: %16f\n", new xParam().put(totvol * helfi));
        }
        help += xFormat.sprintf("# Total # voxels []: %12d\n", new xParam().put(totvol));
        // Width of the name column in tab stops: (longest name + 4) / 8 + 1. With "Unspecified"
        // (11 characters) this gives 15/8 + 1 = 2 tab stops.
        int anz1 = 8;
        int dd = 0;
        for (int i = 0; i < phase.length; i++) {
            dd = phase[i].length() > dd ? phase[i].length() : dd;
        }
        dd += 4;
        anz1 = dd / 8 + 1;
        int cc = 0;
        String dat5 = dataImagesAdd.trim();
        // Each data-image line "i label" is written as "i: label". For stacks, the slice label is
        // appended in per-slice mode and "*" in pooled modes.
        while (dat5.length() > 0) {
            String dat6 = dat5;
            if (dat6.indexOf('\n') >= 0) {
                dat6 = dat6.substring(0, dat6.indexOf('\n') - 1);
                dat5 = dat5.substring(dat5.indexOf('\n') + 1);
            } else {
                dat5 = "";
            }
            String dat7 = dat6.substring(0, dat6.indexOf(' ')) + ": "
                    + dat6.substring(dat6.indexOf(' '));
            if (mxyz[2] > 1) {
                if (evalTypeIndex == 0) {
                    dat7 += currSliceData[0];
                } else {
                    dat7 += "*";
                }
            }
            help += xFormat.sprintf("# Data image %s\n", new xParam().put(dat7));
            cc++;
        }
        help += "\n";
        help += "#";
        for (int i = 0; i < anz1; i++) {
            help += "\t";
        }
        if (processStack && evalTypeIndex == 2) {
            help += "\t     %\t\tVolume\t";
        } else {
            help += "\t     %\t\t  Area\t";
        }
        for (int i = 0; i < meas.length; i++) {
            help += xFormat.sprintf("    MeanVal%3d\t", new xParam().put(i));
        }
        // Removes the trailing tab from the header line before ending it.
        help = help.substring(0, help.length() - 1) + "\n";
        help += "#";
        for (int i = 0; i < 16 * meas.length; i++) {
            help += "-";
        }
        help += "---------------------------------------------" + "\n";
        for (int i = 0; i < phase.length; i++) {

            String fff = "%s\t";
            // Pads each name up to the name column. With 2 tab stops, "Pore" (4 characters) gets
            // (16-4)/8 = 1 extra tab.
            for (int j = 0; j < (8 * anz1 - phase[i].length()) / 8; j++) {
                fff += "\t";
            }
            fff += "%14.10f\t%14.6f\t";
            help += xFormat.sprintf(fff, new xParam().put(phase[i]).put(anape[i]).put(vars[i]));
            for (int j = 0; j < meas.length; j++) {
                help += xFormat.sprintf("%14.6f\t", new xParam().put(meas[j][i]));
            }
            help = help.substring(0, help.length() - 1) + "\n";
        }

        // Peeling table with fixed 16-character columns: distance, volume, one mean per data
        // image, and one percentage per phase except the start phase. Only the first anzRads radii
        // get a row.
        if (doPeeling) {
            if (radi == null || radi.length == 0) {
                IJ.error("Warning", "Peeling is selected but no peeling radii are specified");
            }
            help += "\n\n";
            help += xFormat.sprintf("# Peeling phase: %s\n", new xParam().put(peelingPhase[peelingPhaseIndex]));
            help += "\n";
            String dd1 = "# Peeling Dist.   # Pixels        ";
            for (int i = 0; i < meas.length; i++) {
                dd1 += xFormat.sprintf("MeanVal%3d      ", new xParam().put(i));
            }
            for (int i = 0; i < phase.length; i++) {
                // Column heads are cut or padded to 16 characters, so "Pore" becomes "Pore [%]"
                // followed by 8 spaces.
                String dd2 = (phase[i] + " [%]                                ").substring(0, 16);
                if (i != peelingPhaseIndex) {
                    dd1 += dd2;
                }
            }
            help += dd1 + "\n";
            String dd2 = "#---------------------------------";
            for (int i = 0; i < 16 * meas.length; i++) {
                dd2 += "-";
            }
            for (int i = 0; i < phase.length; i++) {
                if (i != peelingPhaseIndex) {
                    dd2 += "---------------";
                }
            }
            dd2 += "---" + "\n";
            help += dd2;
            for (int j = 0; j < anzRads; j++) {
                // Each number is formatted, trimmed, then padded or cut to exactly 16 characters
                // so the columns stay aligned.
                String dd3 = xFormat.sprintf("%16.6f", new xParam().put(radi[j]));
                dd3 = dd3.trim() + "                                ";
                dd3 = dd3.substring(0, 16);
                help += "  " + dd3;
                dd3 = xFormat.sprintf("%15.6f", new xParam().put(vols[j]));
                dd3 = dd3.trim() + "                                ";
                dd3 = dd3.substring(0, 16);
                help += dd3;
                for (int i = 0; i < meds.length; i++) {
                    dd3 = xFormat.sprintf("%15.6f", new xParam().put(meds[i][j]));
                    dd3 = dd3.trim() + "                                ";
                    dd3 = dd3.substring(0, 16);
                    help += dd3;
                }
                for (int i = 0; i < phase.length; i++) {
                    if (i != peelingPhaseIndex) {
                        dd3 = xFormat.sprintf("%15.6f", new xParam().put(anaps[j][i]));
                        dd3 = dd3.trim() + "                                ";
                        dd3 = dd3.substring(0, 16);
                        help += dd3;
                    }
                }
                help += "\n";
            }
        }

        return help;

    }

    /* ************************************************************************/
    /*                       P H A S E    I N F O R M A T I O N                */
    /* ************************************************************************/
    /**
     * get phase names from a string that might contain information about
     * the color tab <br>
     * This text is usually stored in the TIFF description field
     *
     * @param inStr1 phase information
     * @param idata pixels of the input data
     * @param typus image type
     * @param exclude exclude these labels
     * @return phase information: [0] - String: phase information<br>
     * [1] - String[]: phase name<br>
     * [2] - int[]: phase order<br>
     * [3] - int[]: phase color value / color
     */
    public static Object[] strGetPhaseInfo(String inStr1, int[] idata, int typus, int[] exclude) {

        // Background value left out of automatic phases: 0xff000000 for RGB images, 0 otherwise.
        // Zero is always left out as well.
        int bckground = 0;
        if (typus == ImagePlus.COLOR_RGB) {
            bckground = 0xff000000;
        }

        String[] phase1 = null;
        int[] pOrder1 = null;
        int[] idPhase1 = null;

        // Parses the phase table from the Info text. On any parse failure, or an empty table, the
        // text becomes "colorLabels:" and the arrays are empty, so all phases come from the pixel
        // values below.
        try {
            Object[] phaseOut = xSegment_Phases.tiffInfo2Phases(inStr1);
            phase1 = (String[]) phaseOut[0];
            pOrder1 = (int[]) phaseOut[1];
            idPhase1 = (int[]) phaseOut[2];
        } catch (Exception e) {
            inStr1 = "colorLabels:";
            phase1 = new String[0];
            pOrder1 = new int[0];
            idPhase1 = new int[0];
        }
        if (phase1.length == 0) {
            inStr1 = "colorLabels:";
        }

        // when inStr1 begins with "colorLabels" (e.g. if derived from voxel values)
        // get phase names which correspond to the voxel values
        //
        if (inStr1.startsWith("colorLabels")) {
            int[] posVals = xUnique.getUnique(idata);
            int mx2 = 0;
            int[] arry = new int[posVals.length];

            // excluding all values that are already contained in the color tab
            // or equal to the background
            //
            for (int i = 0; i < posVals.length; i++) {
                boolean ex1 = true;
                if (exclude != null) {
                    for (int k = 0; k < exclude.length; k++) {
                        if (posVals[i] == exclude[k]) {
                            ex1 = false;
                        }
                    }
                }
                for (int k = 0; ex1 && k < idPhase1.length; k++) {
                    if (posVals[i] == idPhase1[k]) {
                        ex1 = false;
                    }
                }
                if (!ex1) {
                    continue;
                }
                if ((posVals[i] != bckground) && (posVals[i] != 0)) {
                    arry[mx2++] = posVals[i];
                }
            }
            // Trims arry to the number of values kept.
            if (mx2 < arry.length) {
                int[] helps = new int[mx2];
                System.arraycopy(arry, 0, helps, 0, mx2);
                arry = helps;
            }

            // Limits the table to 31 phases in total. With 5 listed phases and 40 new values, only
            // the first 26 new values are added.
            if (idPhase1.length + mx2 > 31) {
                IJ.error("Error", "Number exceeds 31, has been restricted");
                mx2 = 31 - idPhase1.length;
            }
            if (mx2 > 0) {
                String[] phase5 = new String[idPhase1.length + mx2];
                int[] pOrder5 = new int[idPhase1.length + mx2];
                int[] idPhase5 = new int[idPhase1.length + mx2];
                System.arraycopy(phase1, 0, phase5, 0, phase1.length);
                System.arraycopy(pOrder1, 0, pOrder5, 0, pOrder1.length);
                System.arraycopy(idPhase1, 0, idPhase5, 0, idPhase1.length);
                System.arraycopy(arry, 0, idPhase5, idPhase1.length, mx2);
                for (int i = 0; i < mx2; i++) {
                    phase5[phase1.length + i] = "Class " + i;
                    pOrder5[phase1.length + i] = phase1.length + i;
                }

                phase1 = phase5;
                pOrder1 = pOrder5;
                idPhase1 = idPhase5;

            }
        }
        // Output layout: the Info text (possibly replaced), names, order and IDs. All three arrays
        // have the same length.
        Object[] output = new Object[]{inStr1, phase1, pOrder1, idPhase1};
        return output;

    }

    /**
     * input dialog
     *
     * @return false if user has pressed cancel
     */
    private boolean showDialog() {
        // While recording or running a macro a standard GenericDialog is used. Otherwise the
        // non-blocking variant is used.
        if ((Recorder.record || IJ.macroRunning())) {
            gd = new GenericDialog("Phase image evaluation of '"
                    + imageTitle + "'");
        } else {
            // non-blocking dialog
            gd = new xNonBlockingGenericDialog("Phase image evaluation of '"
                    + imageTitle + "'");
        }
        gd.addNumericField("Xsize: pixel / voxel size in x", dxyz[0], 4, 12, "");
        gd.addNumericField("Ysize: pixel / voxel size in y", dxyz[1], 4, 12, "");
        gd.addNumericField("Zsize: pixel / voxel size in z", dxyz[2], 4, 12, "");

        gd.addMessage("Main image for phase evaluation: " + imageMain);
        if (imagesList.length > imagesListIndex) {
            gd.addChoice("Data image choice for phase evaluation:", imagesList, imagesList[imagesListIndex]);
        } else {
            gd.addChoice("Data image choice for phase evaluation:", imagesList, imagesList[0]);
        }
        gd.addTextAreas(dataImagesAdd, null, 4, 75);
        gd.addCheckbox("Evaluate data image only within specified regions?", doEvalSpec);
        gd.addCheckbox("Disable overlap for phase images enabling overlap?", doDisOver);
        gd.addCheckbox("Peeling evaluation?", doPeeling);
        gd.addChoice("Phase where peeling starts from", peelingPhase, peelingPhase[0]);
        gd.addStringField("Radii for peeling (Matlab notation)", peelingRads, 24);
        gd.addStringField("Selection for plotted phases", welchePhasen, 80);
        gd.addCheckbox("Write phase information to output files?", write2File);
        gd.addStringField("Output directory for results", ofilnamTxt, 24);
        if (stackSize > 1) {
            gd.addCheckbox("Entire stack processing?", processStack);
            gd.addChoice("Evaluation types", evalType, evalType[evalTypeIndex]);
        }
        // Choice 0 is the data-image choice, 1 the peeling start phase and 2 the evaluation type,
        // which exists only for stacks. The peeling choice's placeholder items are replaced with
        // descriptive phase entries.
        Vector vect1 = gd.getChoices();
        Choice info1 = (Choice) vect1.elementAt(1);
        info1.removeAll();
        // Inverts the order permutation. For example order {2, 0, 1} gives inv {1, 2, 0}. Every
        // order value must lie in 0..length-1.
        int[] inv = new int[order.length];
        for (int i = 0; i < order.length; i++) {
            inv[order[i]] = i;
        }

        peelingPhase = new String[phase.length];

        // For bit-plane images, ii is the position whose bit index equals the phase ID, and the
        // shown colour is COLORS at that position. Each entry reads "name, ID = order, val = r, g,
        // b".
        if (phaseInfo.startsWith("32BitPlanes")) { // "32BitPlanes ..."

            for (int i = 0; i < phase.length; i++) {
                boolean motiv = false;
                int ii = 0;
                int pp = 0;
                while (!motiv && ii < phID.length) {
                    pp = xSegment_Phases.CHOICE_IND_TAB[inv[ii++]];
                    if (pp == phID[i]) {
                        motiv = true;
                    }
                }
                ii--;
                String colo = "" + new Color(xSegment_Phases.COLORS[ii]).getRed() + ", "
                        + new Color(xSegment_Phases.COLORS[ii]).getGreen() + ", "
                        + new Color(xSegment_Phases.COLORS[ii]).getBlue();
                peelingPhase[i] = phase[i] + ", ID = " + order[i] + ", val = " + colo;
                info1.add(peelingPhase[i]);
            }
        } else if (phaseInfo.startsWith("colorLabels")) { // "type color" data images
            for (int i = 0; i < phase.length; i++) {
                boolean motiv = false;
                int ii = 0;
                int pp = 0;
                while (!motiv && ii < phID.length) {
                    pp = inv[ii++];
                    if (phID[pp] == phID[i]) {
                        motiv = true;
                    }
                }
                ii--;
                String colo = "" + new Color(phID[i]).getRed();
                if (typus == ImagePlus.COLOR_RGB) {
                    colo = "" + new Color(phID[i]).getRed() + ", "
                            + new Color(phID[i]).getGreen() + ", "
                            + new Color(phID[i]).getBlue();
                }
                peelingPhase[i] = phase[i] + ",   ID = " + ii + ",   val = " + colo;
                info1.add(peelingPhase[i]);
            }
        }

        // The stored index from a previous run is clamped to the new list, so select() stays in
        // range.
        if (peelingPhaseIndex >= ((Choice) vect1.elementAt(1)).getItemCount()) {
            peelingPhaseIndex = ((Choice) vect1.elementAt(1)).getItemCount() - 1;
        }
        ((Choice) vect1.elementAt(1)).select(peelingPhaseIndex);

        // Rewrites the setup copy of idata to phase colours. imageInput later replaces idata with
        // freshly loaded pixels.
        if (phaseInfo.startsWith("32BitPlanes")) {
            boolean motif = createPhaseMask(order, xSegment_Phases.CHOICE_IND_TAB, idata, idata);
        }

        // disable or enable fields
        //
        Thread enableDisable1 = new EnableDisableThread(this, stackSize, processStack, evalTypeIndex,
                doPeeling, write2File, gd);
        enableDisable1.start();

        // create and display the help information
        //
        hlp = new xImageJhelp(gd, hlpText);
        hlp.createHelpButton();

        IJ.showStatus("Phase Image Evaluation: select");
        IJ.showProgress(100, 100);

        // Each field change calls dialogItemChanged, which copies all fields into the static
        // settings. After the dialog closes those settings are final.
        gd.addDialogListener(this);
        gd.showDialog();
        if (gd.wasCanceled()) {
            return false;
        }
        if (gd.invalidNumber()) {
            IJ.error("Error", "Invalid input number");
            return false;
        }

        // Registering the class keeps ImageJ from unloading it, so the static settings survive
        // until the next run.
        IJ.register(this.getClass());
        return true;

    }

    /**
     * get phase names from a string that might contain information about
     * the color tab <br>
     * This text is usually stored in the TIFF description field
     *
     * @param inStr1 phase information
     * @param idata pixels of the input data
     * @param typus image type
     * @return phase information: [0] - String: phase information<br>
     * [1] - String[]: phase name<br>
     * [2] - int[]: phase order<br>
     * [3] - int[]: phase color value / color<br>
     * [4] - int[]: phase IDs
     */
    public static Object[] imaGetPhaseInfo(String inStr1, int[] idata, int typus) {

        // Wraps strGetPhaseInfo and adds per-phase order positions and IDs. evalPhaseImage
        // compares those IDs with the pixels.
        Object[] result = strGetPhaseInfo(inStr1, idata, typus, null);
        inStr1 = (String) result[0];
        String[] phase1 = (String[]) result[1];
        int[] pOrder1 = (int[]) result[2];
        int[] idPhase1 = (int[]) result[3];
        int[] pOrder2 = new int[phase1.length];
        int[] ID = new int[phase1.length];
        int[] inv = new int[pOrder1.length];
        for (int i = 0; i < pOrder1.length; i++) {
            inv[pOrder1[i]] = i;
        }
        // For bit-plane images, ID is COLORS at the position whose bit index equals the phase's
        // bit. createPhaseMask writes the same colour for that phase, so collapsed pixels match
        // their phase.
        if (inStr1.startsWith("32BitPlanes")) {
            for (int k = 0; k < phase1.length; k++) {
                boolean motiv = false;
                int ii = 0;
                int pp = 0;
                while (!motiv && ii < idPhase1.length) {
                    pp = xSegment_Phases.CHOICE_IND_TAB[inv[ii++]];
                    if (pp == idPhase1[k]) {
                        motiv = true;
                    }
                }
                ii--;
                pOrder2[k] = pOrder1[k];
                ID[k] = xSegment_Phases.COLORS[ii];
            }
        } else if (inStr1.startsWith("colorLabels")) {
            for (int k = 0; k < phase1.length; k++) {
                int motiv = 0;
                int ii = 0;
                int pp = 0;
                while (motiv == 0 && ii < idPhase1.length) {
                    pp = inv[ii++];
                    if (idPhase1[pp] == idPhase1[k]) {
                        motiv = 1;
                    }
                }
                ii--;
                pOrder2[k] = ii;
                ID[k] = idPhase1[k];
            }

        }
        // A fifth entry keeps the IDs as parsed, next to the ones computed here.
        Object[] output = new Object[]{inStr1, phase1, pOrder2, ID, idPhase1};
        // return = {tiffInfo, phase, order, ID, ChoiceIndTab};
        return output;

    }

    /**
     * create a mask of all selected phases
     *
     * @param order phase order, connection phase - reached points
     * @param ChoiceIndTab bit plane index of each phase
     * @param image image data
     * @param mask resulting mask
     * @return true when the calculation has succeeded
     */
    public static boolean createPhaseMask(int[] order, int[] ChoiceIndTab, int[] image, int[] mask) {

        // Inverts order so that inv[k] gives the phase placed at position k.
        int mx1 = order.length;
        int[] inv = new int[mx1];
        for (int i = 0; i < mx1; i++) {
            inv[order[i]] = i;
        }

        // create mask of all phase voxels
        int[] mask1 = new int[image.length];
        // mask1 holds 1 + the last position k whose phase bit is set in the pixel, and 0 when no
        // bit is set. Example: bits of positions 0 and 2 set gives 3.
        for (int i = 0; i < image.length; i++) {
            for (int k = 0; k < order.length; k++) {
                if ((image[i] & (int) Math.pow(2, ChoiceIndTab[inv[k]])) > 0) {
                    mask1[i] = k + 1;
                }
            }
        }

        if (mask1 != null && mask1.length > 0) {
            // Pixels with a phase get COLORS[k]. Others keep the value already in mask, so when
            // image and mask are the same array, unlabelled pixels keep their bits.
            for (int i = 0; i < mask1.length; i++) {
                if (mask1[i] > 0) {
                    mask[i] = xSegment_Phases.COLORS[mask1[i] - 1];
                }
            }
        } else {
            return false;
        }
        return true;
    }
    /* ************************************************************************/
    /*                            I N P U T  A R G U M E N T S                */
    /* ************************************************************************/
    /**
     * read input dialog arguments
     *
     * @param gd dialog
     * @param e event
     * @return passed arguments
     */
    public boolean dialogItemChanged(GenericDialog gd, AWTEvent e) {

        // getNext* calls return fields in the order showDialog added them. This sequence must
        // match that order exactly, or values end up in the wrong settings.
        dxyz[0] = gd.getNextNumber();
        dxyz[1] = gd.getNextNumber();
        dxyz[2] = gd.getNextNumber();

        imagesListIndex = gd.getNextChoiceIndex();
        doEvalSpec = gd.getNextBoolean();
        doDisOver = gd.getNextBoolean();
        doPeeling = gd.getNextBoolean();
        peelingPhaseIndex = gd.getNextChoiceIndex();
        peelingRads = gd.getNextString().trim();
        welchePhasen = gd.getNextString().trim();
        write2File = gd.getNextBoolean();
        ofilnamTxt = gd.getNextString();
        // The two stack fields exist only for stacks. Reading them otherwise would take values
        // meant for other fields.
        if (stackSize > 1) {
            processStack = gd.getNextBoolean();
            evalTypeIndex = gd.getNextChoiceIndex();
        }
        // Refreshes the enabled state with the values just read.
        Thread enableDisable1 = new EnableDisableThread(this, stackSize, processStack, evalTypeIndex,
                doPeeling, write2File, this.gd);
        enableDisable1.start();

        // Text areas are read through their own sequence, so reading this after the other fields
        // does not shift them.
        dataImagesAdd = gd.getNextText();
        if (e != null) {
            Vector vect1 = gd.getChoices();
            // Choosing a non-empty data image toggles it in the list. It is added with a newline
            // if absent, or removed with its following character if present. For example, choosing
            // "1 a" again turns "1 a\n" into "". The text area is then updated to show the result.
            if (e.getID() == ItemEvent.ITEM_STATE_CHANGED) {
                // text field 1: additional sources
                if (((Choice) vect1.elementAt(0)) == e.getSource()) {
                    if (((Choice) vect1.elementAt(0)).getSelectedIndex() > 0) {
                        if (dataImagesAdd.indexOf(imagesList[imagesListIndex] + "\n") < 0) {
                            dataImagesAdd += imagesList[imagesListIndex] + "\n";
                        } else {
                            String kljh = imagesList[imagesListIndex];
                            dataImagesAdd = dataImagesAdd.substring(0, dataImagesAdd.indexOf(kljh)) +
                                    dataImagesAdd.substring(dataImagesAdd.indexOf(kljh) + kljh.length() + 1);
                        }
                        gd.getTextArea1().setText(dataImagesAdd);
                    }
                }
            }
        }
        // Rebuilds the macro text, with key=value pairs and bracketed values for the choices.
        // writeToText places it in the report header.
        macroStr = "run(\"xPhase Image Evaluation\", \" "
                + "xsize=" + dxyz[0] + " "
                + "ysize=" + dxyz[1] + " "
                + "zsize=" + dxyz[2] + " "
                + "peeling=" + doPeeling + " ";
        // The peeling phase is included only if the stored index lies inside the current list.
        if (peelingPhase.length > peelingPhaseIndex) {
            macroStr += "phase=[" + peelingPhase[peelingPhaseIndex] + "] ";
        }
        macroStr += "radii=" + peelingRads + " ";
        macroStr += "write=" + write2File + " ";
        macroStr += "output=" + ofilnamTxt + " ";
        macroStr += "entire=" + processStack + " ";
        macroStr += "evaluation=[" + evalType[evalTypeIndex] + "]";
        macroStr += "\");";

        return true;

    }

    /* ************************************************************************/
    /*                            E N A B L E    D I S A B L E                 */
    /* ************************************************************************/
    private static class EnableDisableThread extends Thread {
        /**
         * Copies of the settings taken when the thread is created. Later dialog changes start a
         * new thread with new copies.
         */
        private int stackSize = 0;
        private boolean processStack = false;
        private int evalTypeIndex = 0;
        private boolean doPeeling = false;
        private boolean write2File = false;
        private GenericDialog gd;
        private final xPhase_Image_Evaluation owner; // reference to the enclosing instance

        public EnableDisableThread(xPhase_Image_Evaluation owner, int stackSize, boolean processStack, int evalTypeIndex,
                                   boolean doPeeling, boolean write2File, GenericDialog gd) {

            this.owner = owner;
            this.stackSize = stackSize;
            this.processStack = processStack;
            this.evalTypeIndex = evalTypeIndex;
            this.doPeeling = doPeeling;
            this.write2File = write2File;
            this.gd = gd;
        }

        /**
         * Enables the evaluation-type choice only with stack processing; otherwise it is reset to
         * the first entry, except during macros, and disabled. The peeling choice and the first
         * two string fields (radii, plotted phases) follow doPeeling. The third string field
         * (output path) follows write2File.
         */
        public void run() {
            if (stackSize > 1) {
                Vector vect1 = gd.getChoices();
                if (processStack) {
                    ((Choice) vect1.elementAt(2)).setEnabled(true);
                } else {
                    // Only this thread's copy is reset. The owner's static evalTypeIndex changes
                    // when the dialog is next read.
                    evalTypeIndex = 0;
                    if (!IJ.macroRunning()) {
                        ((Choice) vect1.elementAt(2)).select(0);
                    }
                    ((Choice) vect1.elementAt(2)).setEnabled(false);
                }
            }

            Vector vect1 = gd.getChoices();
            Vector fields1 = gd.getStringFields();
            if (doPeeling) {
                // choice: phase for peeling
                ((Choice) vect1.elementAt(1)).setEnabled(true);
                ((TextField) fields1.elementAt(0)).setEnabled(true);
                ((TextField) fields1.elementAt(1)).setEnabled(true);
            } else {
                // choice: phase for peeling
                ((Choice) vect1.elementAt(1)).setEnabled(false);
                ((TextField) fields1.elementAt(0)).setEnabled(false);
                ((TextField) fields1.elementAt(1)).setEnabled(false);
            }
            if (write2File) {
                ((TextField) fields1.elementAt(2)).setEnabled(true);
            } else {
                ((TextField) fields1.elementAt(2)).setEnabled(false);
            }
        }
    }

    /**
     * Timer tick: copies the text held by ijps to ImageJ's status line when ijps is set.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == monitor) {
            String gg = null;
            if (ijps != null) {
                IJ.showStatus(ijps.getStr());
            }
        }
    }
}
