/*
 * Reconstructs a 3D volume from one or more 2D images as an ImageJ filter plugin. setup records
 * the open windows as numbered labels and shows a dialog whose listener copies every field into
 * static parameters, so the values stay in place for the next run. run then reads the chosen
 * images into integer pixel arrays of equal width and height, optionally reorders them, and passes
 * them to xnReconstruct3D.reko3Dfrom2D. The packed-int result is shown as an RGB stack or a single
 * image. While the reconstruction runs, a Swing timer copies the progress text of the shared
 * xIJprintln to the status bar every two seconds.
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
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.awt.AWTEvent;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.Vector;

import javax.swing.Timer;

import xjava.reconstruct.xnReconstruct3D;
import xjava.utilities.xIJprintln;
import xjava.utilities.xImageJhelp;
import xjava.utilities.xInputArgs;
import xjava.utilities.xNonBlockingGenericDialog;

/**
* Reconstruction of 3D volume from 2D image.
*
*/
public class xReconstruct_3D_from_2D implements PlugInFilter, DialogListener, ActionListener
{
    /*
    Parameters.  These parameters are static, so that when running many times,
    the parameters from the first run are still in the fields of the dialog of 2D to 3D reconstruction.
    */
    
    private static int numSlic = 1;
    /**
     * Dialog labels for the expansion modes; only the selected position, expansModeIndex, reaches
     * the reconstruction, so the order of entries fixes the mode numbers.
     */
    private static String [] expansMode =
    {
        "0: rotation around x-axis"
        , "1: rotation around y-axis"
        , "2: rotation around centre"
        , "3: mean of 0 - 1"
        , "4: mean of 0 - 2"
        , "5: mean of 0 - 2, prefer values inside range"
        , "6: weighted mean of xy, xz, yz-planes depending on distance from plane"
        , "7: set xy, xz, yz-planes, rotate voxel from centre to all planes, calculate mean weighted by distance"
        , "8: set xy, xz, yz-planes, rotate voxel from centre to all planes, calculate mean weighted by distance"
        , "9: set xy, xz, yz-planes, add"
    };
    /**
     * Position in expansMode; the default 5 selects the mean of modes 0 to 2 that prefers values
     * inside range.
     */
    private static int expansModeIndex = 5;
    /**
     * Raw comma-separated text typed by the user, such as "2,0,1"; it is parsed into
     * imaIndexOrderId on each dialog change.
     */
    private static String imaIndexOrder;
    /**
     * Null when the order text is empty; otherwise position i of the reordered image list takes
     * input image imaIndexOrderId[i].
     */
    private static int [] imaIndexOrderId;
    private static long randomSeed = 0;
    /**
     * Passed to the reconstruction to reverse the phase order inside each image.
     */
    private static boolean invertSequence = false;
    /**
     * Entries for the "Additional sources" choice, each "position label", where position is the
     * window's index in WindowManager.getIDList() at setup; it holds a single empty entry when no
     * other window is open, so the choice is never empty.
     */
    private static String [] sourcesList =  { "" };
    private static int sourcesListIndex = 0;
    /**
     * The image given to setup, in the same "position label" form that imageInput parses.
     */
    private static String sourceMain;
    /**
     * Newline-separated "position label" lines for the extra images; each line ends with "\n",
     * which the add and remove code in dialogItemChanged relies on.
     */
    private static String sourcesAdd = "";
    
    /*input / output*/
    private GenericDialog gd;
    /**
     * Volume size: [0] width and [1] height come from the first image read, [2] is the slice
     * count. It is set to null when sizes disagree, which makes run stop.
     */
    private int [] mxyz = null;
    /**
     * Channel count of each input image, parallel to iimas.
     */
    private int [] numBands;
    /**
     * ImagePlus type constant of each input image, parallel to iimas.
     */
    private int [] typs;
    /**
     * One row-major int array of width*height pixel values per input image; an entry stays null
     * when its window no longer matches its label.
     */
    private int [][] iimas;
    /**
     * Reconstruction result as packed RGB ints, slice after slice, width*height values per slice.
     */
    private int [] nvol;
    /**
     * Image whose label, dimensions and hyperstack or composite settings are copied to the output.
     */
    private ImagePlus ima0 = null;
    private ImagePlus setupImage = null;
    private String title = "";
    
    /**
     * Fires every 2000 ms on the event thread and is handled by actionPerformed.
     */
    private Timer monitor;
    private String imageTitle = null;
    /**
     * Collects progress text; the same object is handed to xnReconstruct3D, so the timer can read
     * what the reconstruction writes.
     */
    private xIJprintln ijps = null;
    private xImageJhelp hlp;
    
    /**
     * Help text shown through the help button that hlp adds to the dialog.
     */
    private String hlpText = ""
        +"This program provides reconstruction of a 3D phase volume from 2D \n"
        +"phase images.  Given one or more images of the same size containing \n"
        +"2D structure of one or more phases, an image volume containing a \n"
        +"similar structure in 3D is reconstructed.\n"
        +"\n"
        +"The program assumes that 2-point autocorrelation functions of similar \n"
        +"structures must be preserved.  The essential idea is to solve the problem \n"
        +"time efficiently in the Fourier space by applying the Wiener Khinchin \n"
        +"theorem.  Basically, the autocorrelation function of the 2D image is \n"
        +"extended to 3D and Fourier transformed.  In Fourier space, the \n"
        +"arguments of the complex values are randomly chosen while keeping the \n"
        +"magnitudes.  Inverse Fourier transform yields the newly estimated 3D \n"
        +"volumes.\n"
        +"\n"
        +"The reconstructed 3D volume basically has the same size in z as the x- \n"
        +"and y-dimensions, which are preferably equivalent as well.  However if \n"
        +"required and because of processing time reasons, the number of slices \n"
        +"of the output volume can be set to a lower number.  In that case, a \n"
        +"subset of the 3D volume will be returned only.\n"
        +"\n"
        +"The critical step of the 2D to 3D reconstruction is the extension of the \n"
        +"2D autocorrelation function to 3D.  Depending on the thereby applied \n"
        +"technique, different results will be obtained with different quality \n"
        +"(option \"Expansion mode\").\n"
        +"\n"
        +"The following arguments are available:\n"
        +"1 - Number of slices in output volume: number of slices for the \n"
        +"    reconstructed 3D volume\n"
        +"2 - Expansion mode: technique used for expanding the 2D \n"
        +"    autocorrelation function to 3D\n"
        +"3 - Order of image indices: if the image(s) contain more than two \n"
        +"    phases, the sequence can be defined here.  Without any definition, \n"
        +"    the sequence will be defined according to the order of the involved \n"
        +"    images.  For instance if there are three images containing phases, \n"
        +"    the default order of the images will be \"0,1,2\", but it is \n"
        +"    possible to define an order of e.g. \"2,0,1\".\n"
        +"4 - Random seed: seed for the random generator\n"
        +"5 - Invert sequence of phases to be processed? This flag just inverts \n"
        +"    the phase order in each image.  If a 2D image contains more than 2 \n"
        +"    phases, the default phase order is selected according to the phase \n"
        +"    values.  This order can be inverted here.\n"
        +"6 - Source for 2D-3D reconstruction: the currently selected image\n"
        +"7 - Additional sources: a list of all images that are currently opened \n"
        +"    with ImageJ, except the image that is the current source for \n"
        +"    2D to 3D reconstruction.  Each one of the thereof selected images \n"
        +"    are added to the text area below.  If an image is selected for the \n"
        +"    second time, it is being removed from the list.  All selected images \n"
        +"    must have the same size in x, y.  It is also required that the \n"
        +"    selected images or image stacks are spatially registered, however, \n"
        +"    it is of course not possible to check that by the program.  Like \n"
        +"    this, all registered images are included into the 2D to 3D \n"
        +"    reconstruction process.\n"
        +"    \n"
        +"    References:\n"
        +"1 - Quiblier J.A., \"A New Three-Dimensional Modeling Technique for \n"
        +"    Studying Porous Media\", Journal of Colloid and Interface Science \n"
        +"    98(1), pp.84-102, 1984\n"
        +"2 - Bentz D.P., Martys N.S., \"Hydraulic Radius and Transport in \n"
        +"    Reconstructed Model Three-Dimensional Porous Media\", \n"
        +"    Transport in Porous Media 17, pp.221-238, 1994\n"
        +"3 - Yeong C.L.Y., Torquato S., \"Reconstructing random media\", \n"
        +"    Physical review E 57(1), pp.495-506, 1998\n"
        ;
    
    public xReconstruct_3D_from_2D()
    {
        /*Default*/
    }
    
    /**
     * Returns DONE when there is no image or the dialog is cancelled. Otherwise it returns flags
     * accepting 8-bit grey and colour, 16-bit, 32-bit and RGB input, with NO_CHANGES and NO_UNDO
     * because the input is only read and the result goes to a new window.
     */
    @Override
    public int setup(String arg, ImagePlus imp)
    {
        if (imp == null)
        {
            IJ.noImage();
            return DONE;
        }
        setupImage = imp;
        
        /*Store list for source image (image for reconstruction) and the next source image ("sources to add").*/
        int[] idlis =  WindowManager.getIDList();
            // One slot fewer than the number of windows, because the window of imp goes to
            // sourceMain instead of the list.
            sourcesList = new String [idlis.length-1];
            int ilis = 0;
        for (int is=0; is<idlis.length; is++)
        {
            ImagePlus ff = WindowManager.getImage(idlis[is]);
            if (ff != null)
            {
                // The window index is stored in front of the label so that imageInput can find the
                // window again by position.
                if (ff == imp)
                    sourceMain = "" + is + " " + getLabel(ff);
                else
                    sourcesList[ilis++] = "" + is + " " + getLabel(ff);
            }
        }
        
        // A choice with no items cannot be shown, so a lone empty string stands in when imp is the
        // only open window.
        if (sourcesList.length==0)
            sourcesList = new String [] { "" };
        
        if (!showDialog(imp))   /* ask for parameters and return if cancelled*/
            return DONE;
        
        int flags = DOES_8G+  DOES_8C+  DOES_16+  DOES_32+  DOES_RGB+  NO_CHANGES+  NO_UNDO;
        return flags;
    }
    
    /**
     * Builds the text that identifies an image in the dialog and in the source lines; a null image
     * gives null. With original file info, it is the directory with backslashes turned into
     * slashes, followed by the title unless the title is already contained or the label is blank.
     * With only current file info, it ends with the title. Otherwise it is the title followed by
     * width x height x slices, the type, the channel count and the frame count.
     */
    private static String getLabel(ImagePlus imp)
    {
        if (imp == null)
            return null;
        String label = "";
        if (imp.getOriginalFileInfo() != null)
        {
            if (imp.getOriginalFileInfo() != null  &&  imp.getOriginalFileInfo().directory != null)
                label += imp.getOriginalFileInfo().directory.replace('\\', '/');
            if (label.indexOf(imp.getTitle()) < 0  ||  label.trim().length() == 0)
                label += imp.getTitle();
        }
        else if (imp.getImage() != null  &&  imp.getFileInfo() != null)
        {
            if (imp.getOriginalFileInfo() != null  &&  imp.getOriginalFileInfo().directory != null)
                label += imp.getFileInfo().directory.replace('\\', '/');
            if (label.indexOf(imp.getTitle()) < 0  ||  label.trim().length() == 0)
                label += imp.getTitle();
        }
        else
            label += imp.getTitle()
                +" "+ imp.getWidth()+" x "+ imp.getHeight()+" x "+ imp.getNSlices()+", "+ imp.getType()+", "+ imp.getNChannels()+", "+ imp.getNFrames()
        ;
        return label;
    }
    
    /**
     * Stops quietly when imageInput reported a size mismatch or found no source lines; the timer
     * starts only after that, so no status updates run for an aborted call.
     */
    @Override
    public void run(ImageProcessor ip)
    {
        IJ.showStatus("2D to 3D reconstruction...");
        IJ.showProgress(0, 100);
        imageInput(ip);
        if (mxyz == null  ||  iimas.length == 0)
            return;
        // The timer is started before the blocking reconstruction and stopped after output, so the
        // status bar follows the progress text during the whole computation.
        monitor = new Timer(2000, this);
        monitor.start();
        
        reconstruct2Dto3D();
        imageOutput();
        
        IJ.showStatus("");
        IJ.showProgress(100, 100);
        monitor.stop();
    }
    
    /**
    * Put pixels to memory, check image sizes for consistency,
    * set mxyz.
    */
    public void imageInput(ImageProcessor ip)
    {
        // The image is the one given to setup, even if another window became active while the
        // dialog was open.
        if (ima0 == null)
            ima0 = setupImage;
        /*Get filenames for sources and also for the additional images for 2D to 3D*/
        String [] f12 = (sourceMain+"\n"+sourcesAdd).split("\n");
        // Splitting an empty text gives one empty string, which would fail the index parsing
        // below, so it is turned into an empty list.
        if (f12.length == 1  &&  f12[0].trim().length() == 0)
            f12 = new String [0];
        typs = new int [f12.length];
        numBands = new int [f12.length];
        /*Read images*/
        iimas = new int [f12.length][];
        /*Read main input image*/
        if (mxyz == null)
        {
            mxyz = new int [3];
            mxyz[2] = numSlic;
        }
        int[] idlis =  WindowManager.getIDList();
        for (int is=0; is<f12.length; is++)
        {
            // The number before the first space is the window's position in the ID list taken
            // during setup; a line without a space makes indexOf return -1 and substring throw.
            int ipos = Integer.parseInt(f12[is].substring(0, f12[is].indexOf(' ')));
            ImagePlus ima1 = WindowManager.getImage(idlis[ipos]);
            String lab1 = "" + ipos + " " + getLabel(ima1);
            // The label is rebuilt and searched for in the source texts, so a window that has
            // moved to another position or been replaced is skipped, and its iimas entry is left
            // null.
            if (ima1 != null  &&  (sourceMain.indexOf(lab1) >= 0  ||  sourcesAdd.indexOf(lab1) >= 0))
            {
                ip = ima1.getProcessor();
                // crop returns only the region of interest, or the whole image when none is set,
                // so all sizes below refer to that region.
                ip = ip.crop();
                int typ = ima1.getType();
                int ni = ip.getWidth();
                int mj = ip.getHeight();
                int nmj = ni*mj;
                iimas[is] = new int [nmj];
                
                typs[is] = typ;
                numBands[is] = ima1.getProcessor().getNChannels();
                
                /*Check sizes*/
                if (mxyz[0] == 0)
                    mxyz[0] = ni;
                if (mxyz[1] == 0)
                    mxyz[1] = mj;
                if (mxyz[0] != ni  ||  mxyz[1] != mj)
                {
                    IJ.error("Error", "Image size " + ni + " x " + mj + " does not agree with " + mxyz[0] + " x " + mxyz[1]);
                    // Clearing mxyz tells run to stop; arrays filled so far are abandoned.
                    mxyz = null;
                    return;
                }
                
                switch (typ)
                {
                    case ImagePlus.GRAY8:
                    case ImagePlus.COLOR_256:
                    {
                        byte [] bbar = (byte []) ip.getPixelsCopy();
                        
                        int iv = 0;
                        for (int ipix=0; ipix<nmj; ipix++)
                        {
                            // Java bytes are signed, so negative values are shifted into 0 to 255:
                            // a stored -1 becomes 255.
                            iv = bbar[ipix] >= 0  ?  bbar[ipix]  :  256 + bbar[ipix];
                            iimas[is][ipix] = iv;
                        }
                    }
                    break;
                    
                    case ImagePlus.GRAY16:
                    {
                        short [] sbar = (short []) ip.getPixelsCopy();
                        
                        int iv = 0;
                        for ( int ipix=0; ipix<nmj; ipix++ )
                        {
                            iv = sbar[ipix];
                            // The same unsigned shift for 16-bit data: a stored -1 becomes 65535.
                            iv = sbar[ipix] >= 0  ?  sbar[ipix]  :  65536 + sbar[ipix];
                            
                            iimas[is][ipix] = iv;
                        }
                    }
                    break;
                    
                    case ImagePlus.GRAY32:
                    {
                        float [] favg = (float []) ip.getPixelsCopy();
                        
                        for ( int ipix=0; ipix<nmj; ipix++)
                            iimas[is][ipix] = Math.round(favg[ipix]);
                    }
                    break;
                    
                    case ImagePlus.COLOR_RGB:
                    {
                        int [] rgb = (int []) ip.getPixelsCopy();
                        for (int ipix=0; ipix<nmj; ipix++)
                            iimas[is][ipix] = rgb[ipix];
                    }
                    break;
                }
            }
        }
    }
    
    public void imageOutput()
    {
        /*Write new stack containing transformed image(s).*/
        String outputTitle = checkForImageName("Reconstructed 3D volume");
        // With a positive slice count, each slice is cut from nvol at offset islic*width*height;
        // for a 100 x 80 image, slice 2 starts at 16000.
        if (mxyz[2] > 0)
        {
            ImageStack stk2 = new ImageStack(mxyz[0], mxyz[1]);
            ImagePlus imaCur = ima0;
            String lab0 = getLabel(imaCur);
            
            int nmj = mxyz[0] * mxyz[1];
            for (int islic=0; islic<mxyz[2]; islic++)
            {
                int [] slice = new int [nmj];
                System.arraycopy(nvol, islic*nmj, slice, 0, slice.length);
                stk2.addSlice(lab0, new ColorProcessor(mxyz[0], mxyz[1], slice));
            }
            ImagePlus ima3 = imaCur.createImagePlus();
            ima3.setStack(outputTitle, stk2);
            int [] dims = imaCur.getDimensions();  /*[2]: c, [3]: z, [4]: t*/
            // The output takes the channel, slice and frame counts of the source image, so the
            // product of these must match the number of slices added.
            ima3.setDimensions(dims[2], dims[3], dims[4]);
            if (imaCur.isHyperStack())
                ima3.setOpenAsHyperStack(true);
            if (imaCur.isComposite()  &&  ima3.getStackSize() == 1)
                ima3 = new CompositeImage(ima3, ((CompositeImage) imaCur).getMode());
            ima3.show();
        }
        else
        {
            // With zero or fewer slices, all of nvol goes into one 2D colour image.
            ColorProcessor cpro = new ColorProcessor(mxyz[0], mxyz[1], nvol);
            ImagePlus ima2 = new ImagePlus(outputTitle, cpro);
            ima2.show();
        }
    }
    
    /**
     * Returns the lower-cased name, with a number appended when open windows already begin with
     * it. Each such window adds one to the number, and a title where digits follow directly after
     * the name raises it to at least that value first. For example, one open window titled
     * "Reconstructed 3D volume" gives "reconstructed 3d volume 1".
     */
    private static String checkForImageName(String desiredName)
    {
        desiredName = desiredName.toLowerCase();
        
        int maxNumber = 0;
        int[] idlis =  WindowManager.getIDList();
        for (int is=0; is<idlis.length; is++)
        {
            ImagePlus ff = WindowManager.getImage(idlis[is]);
            String title = ff.getTitle().toLowerCase();
            if (title.indexOf(desiredName) == 0)
            {
                String after = title.substring(desiredName.length());
                if (after.length() > 0)
                {
                    try
                    {
                        int number1 = new Integer(after);
                        maxNumber = number1 > maxNumber  ?  number1  :  maxNumber;
                    }
                    catch (Exception e)
                    {
                    }
                }
                maxNumber++;
            }
        }
        if (maxNumber <= 0)
            return desiredName;
        else
            return desiredName + " " + maxNumber;
    }
    
    /**
    * Reconstruction.
    */
    private void reconstruct2Dto3D()
    {
        ijps = new xIJprintln("2D to 3D: ");
        xnReconstruct3D.ps = ijps;
        
        /*Reconstruct*/
        boolean checkEqualPhasePixels = true;
        /*Check if number of pixels for all different phases are equal*/
        boolean checkForWall = false;
        /*Check if center of 3D image set to wall phase (1)*/
        
        if (imaIndexOrderId != null)
        {
            // The copies start as the current order, so positions the index list does not cover,
            // or covers with out-of-range numbers, keep their image.
            int [][] iimas1 = new int [iimas.length][];
            int [] numBands1 = new int [numBands.length];
            System.arraycopy(iimas, 0, iimas1, 0, iimas.length);
            System.arraycopy(numBands, 0, numBands1, 0, numBands.length);
            for (int i1=0; i1<imaIndexOrderId.length; i1++)
                if (i1 < iimas.length  &&  imaIndexOrderId[i1] < iimas.length)
                {
                    // Position i1 takes image imaIndexOrderId[i1]: with three images and order
                    // "2,0,1", slot 0 gets image 2, slot 1 image 0 and slot 2 image 1.
                    iimas1[i1] = iimas[imaIndexOrderId[i1]];
                    numBands1[i1] = numBands[imaIndexOrderId[i1]];
                }
            iimas = iimas1;
            numBands = numBands1;
        }
        
        // The seed is the static parameter and the two check flags are fixed to true and false, so
        // only the dialog values and these flags decide the outcome.
        nvol = xnReconstruct3D.reko3Dfrom2D(mxyz[0], mxyz[1], mxyz[2], iimas, numBands, expansModeIndex, randomSeed, invertSequence, checkEqualPhasePixels, checkForWall);
    }
    
    /**
    * Get user dialog.
    *
    */
    private boolean showDialog(ImagePlus imp)
    {
        // The blocking GenericDialog is used while recording or running a macro, and the
        // non-blocking variant otherwise.
        if (Recorder.record || IJ.macroRunning() )
            gd = new GenericDialog("Reconstruction 2D to 3D");
        else
            gd = new xNonBlockingGenericDialog("Reconstruction 2D to 3D");
        
        gd.addNumericField("Number of slices in output volume", numSlic, 0, 16, "");
        gd.addChoice("Expansion mode", expansMode, expansMode[expansModeIndex]);
        gd.addStringField("Order of image indices", imaIndexOrder, 16);
        gd.addNumericField("Random seed", randomSeed, 0, 16, "");
        gd.addCheckbox("Invert sequence of phases to be processed?", invertSequence);
        gd.addMessage("Source for 2D-3D reconstruction: "+ sourceMain);
        // sourcesListIndex may come from an earlier run with more windows, so an index past the
        // current list falls back to the first entry.
        if (sourcesList.length > sourcesListIndex)
            gd.addChoice("Additional sources:", sourcesList, sourcesList[sourcesListIndex]);
        else
            gd.addChoice("Additional sources:", sourcesList, sourcesList[0]);
        // The main source is removed from the additional list together with the newline that
        // follows it, so the same image is not read twice.
        if (sourcesAdd.indexOf(sourceMain) >= 0)
            sourcesAdd = sourcesAdd.substring(0, sourcesAdd.indexOf(sourceMain)) + sourcesAdd.substring(sourcesAdd.indexOf(sourceMain)+sourceMain.length()+1);
        gd.addTextAreas(sourcesAdd, null, 3, 100);
        
        Vector checkboxes = gd.getCheckboxes();
        Vector fields = gd.getNumericFields();
        
        hlp = new xImageJhelp(gd, hlpText);
        hlp.createHelpButton();
        
        // The listener copies field values into the static parameters on each change, so the
        // values used by run are those read there, not read again after showDialog.
        gd.addDialogListener(this);
        gd.showDialog();
        
        if (gd.wasCanceled())
            return false;
        else if (gd.invalidNumber())
        {
            IJ.error("Error", "Invalid input number");
            return false;
        }
        // Registering the class keeps ImageJ from unloading it, which is what lets the static
        // parameters survive between runs.
        IJ.register(this.getClass());
        
        return true;
    }
    
    /**
     * Reads the fields in exactly the order showDialog added them: number, choice, string, number,
     * checkbox, choice, text area. Adding or moving a field requires the same change here.
     * Returning true marks the input as acceptable.
     */
    public boolean dialogItemChanged(GenericDialog gd, AWTEvent e)
    {
        numSlic = (int) gd.getNextNumber();
        expansModeIndex = gd.getNextChoiceIndex();
        imaIndexOrder = gd.getNextString();
        // An empty order string clears imaIndexOrderId, so the default order is used.
        if (imaIndexOrder != null  &&  imaIndexOrder.trim().length() > 0)
            imaIndexOrderId = xInputArgs.parseNvariablesInt(imaIndexOrder);
        else
            imaIndexOrderId = null;
        // The seed is cast to int before being stored in the long field, so values outside the int
        // range are wrapped.
        randomSeed = (int) gd.getNextNumber();
        invertSequence = gd.getNextBoolean();
        
        sourcesListIndex = gd.getNextChoiceIndex();
        sourcesAdd = gd.getNextText();
        // A null event carries no UI change, so only the values above are read and the source list
        // is left as typed.
        if (e != null)
        {
            Vector vch = gd.getChoices();
            // Choice 1 is the additional sources choice; choice 0 is the expansion mode.
            if (e.getID() == ItemEvent.ITEM_STATE_CHANGED  &&  (Choice) vch.elementAt(1) == e.getSource())  /*If source images were changed..*/
            {
                // Selecting an entry toggles it: an entry not yet in the text is appended with a
                // newline, and one already there is removed with its newline. Selecting "3 a.tif"
                // twice therefore leaves the text as it was.
                if (sourcesAdd.indexOf(sourcesList[sourcesListIndex] + "\n") < 0) /*If the selected image is not already in image list for additions, add it.  Else remove.*/
                    sourcesAdd = sourcesAdd + sourcesList[sourcesListIndex]+"\n";
                else
                {
                    String selectedSource = sourcesList[sourcesListIndex];
                    
                    sourcesAdd = sourcesAdd.substring(0, sourcesAdd.indexOf(selectedSource)) + sourcesAdd.substring(sourcesAdd.indexOf(selectedSource) + selectedSource.length()+1);
                    
                }
                // The text area is rewritten because the string was changed here and not by the
                // user.
                TextArea txta = gd.getTextArea1();
                txta.setText(sourcesAdd);
            }
        }
        
        return true;
    }
    
    /**
     * Enables or disables dialog controls for expansion modes 0, 1 and 2, using checkbox 0 and
     * numeric fields 0, 2, 3 and 4; any other mode leaves every control as it is.
     */
    private static class EnableDisableThread extends Thread
    {   
        private int expansModeIndex;
        private GenericDialog gd;
        
        public EnableDisableThread(int expansModeIndex, GenericDialog gd)
        {
            this.expansModeIndex = expansModeIndex;
            this.gd = gd;
        }
        
        @Override
        public void run()
        {
            Vector vch = gd.getCheckboxes();
            Vector vf = gd.getNumericFields();
            
            if (expansModeIndex == 0)
            {
                ((Checkbox) vch.elementAt(0)).setEnabled(false);
                // While a macro runs, the checkbox state is left alone, so a value passed by the
                // macro is not overwritten.
                if ( !IJ.macroRunning() )
                    ((Checkbox) vch.elementAt(0)).setState(false);
                ((TextField) vf.elementAt(0)).setEnabled(true);
                ((TextField) vf.elementAt(2)).setEnabled(true);
                ((TextField) vf.elementAt(3)).setEnabled(false);
                ((TextField) vf.elementAt(4)).setEnabled(false);
            }
            else if (expansModeIndex == 1)
            {
                ((Checkbox) vch.elementAt(0)).setEnabled(true);
                ((TextField) vf.elementAt(0)).setEnabled(true);
                ((TextField) vf.elementAt(2)).setEnabled(true);
                ((TextField) vf.elementAt(3)).setEnabled(true);
                ((TextField) vf.elementAt(4)).setEnabled(false);
            }
            else if (expansModeIndex == 2)
            {
                ((Checkbox) vch.elementAt(0)).setEnabled(false);
                ((TextField) vf.elementAt(0)).setEnabled(false);
                ((TextField) vf.elementAt(2)).setEnabled(false);
                ((TextField) vf.elementAt(3)).setEnabled(false);
                ((TextField) vf.elementAt(4)).setEnabled(true);
            }
        }
    }
    
    /**
    * Monitoring timer callback.
    */
    public void actionPerformed(ActionEvent evt)
    {
        /*Write output to status bar*/
        if (evt.getSource() == monitor)
            IJ.showStatus(ijps.getStr());
    }
}
