/*
 * Builds a 3D scene in a Java3D viewer from the voxels of an ImageJ image or stack whose grey
 * value lies inside a threshold range. setup lists the open windows and shows a dialog; its
 * listener copies every field into static parameters, so the settings persist from one invocation
 * to the next. ImageJ then calls run once per slice: imageInput thresholds each slice into one
 * flat mask, and radiusImage can copy the same slice of a second image as cone radii. After the
 * last slice, viewing pads the mask and turns it into a marching-cubes surface, a voxel face
 * surface or cones along a skeleton, which it can write to an .stl or .mv3d file and hands to the
 * shared viewer. A Swing timer reads the procTrk phase character during viewing to show status and
 * progress.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.plugin.frame.Recorder;
import ij.process.ImageProcessor;

import java.awt.AWTEvent;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.TextEvent;
import java.util.Vector;

import javax.swing.Timer;
import javax.vecmath.Color3f;

import xjava.artzy.xArtzy3D;
import xjava.gauss.xGauss;
import xjava.surface.xMarching;
import xjava.topology.xConeStruc;
import xjava.topology.xNodeBranch;
import xjava.topology.xSkeletonMask2ConeStruc;
import xjava.utilities.xImageJhelp;
import xjava.utilities.xInputArgs;
import xjava.utilities.xNonBlockingGenericDialog;
import xjava.view3d.xAppearance;
import xjava.view3d.xArtzy2Group;
import xjava.view3d.xCones2Group;
import xjava.view3d.xGroups;
import xjava.view3d.xTriangles2Group;
import xjava.view3d.xnView3D;

/**
 * This ImageJ plugin is a simple Java3D viewer of image mask objects.
 */

public class xView_3D_Mask implements PlugInFilter, DialogListener, ActionListener
{
    /**
     * Entries of the "Visualization method" menu; their positions 0, 1 and 2 are the values of
     * visuIndex that choose a branch in viewing, in actionPerformed and in the enable logic of the
     * dialog.
     */
    private static String[] visu = {
        "Triangulated surface", "Voxel surface", "Cones from skeleton"
    };
    /**
     * Static like all dialog parameters, so the last selection is offered again the next time the
     * plugin runs in the same ImageJ session.
     */
    private static int visuIndex = 0;
    /**
     * Voxel spacing in x, y and z, passed to marching cubes, to the voxel-to-triangle conversion,
     * to the voxel group and to the skeleton converter, so the scene is scaled by it.
     */
    private static double[] dxyz = {1.0, 1.0, 1.0};
    /**
     * Lower bound of the grey range; imageInput marks a voxel only when lthres <= value <= hthres,
     * both bounds included.
     */
    private static double lthres = 128.0;
    private static double hthres = 255.0;
    /**
     * When true and a viewer already exists, viewing adds the new group to that viewer instead of
     * creating a new one, which superimposes scenes.
     */
    private static boolean doSceneAdd = false;
    private static boolean doUnity = false;
    /**
     * Path of a transform matrix file; only a non-empty path is handed to a newly created viewer.
     */
    private static String transFilnam = "";
    private static boolean doDisplayAxis = true;
    /**
     * Appearance menu entries; the selected position is not passed on directly but translated
     * through appInds.
     */
    private static String[] appear = {
        "Lit gray solid, diffuse and specular", "Transparent white lit solid",
        "Lit yellow solid", "Lit red solid", "Lit black solid, specular only",
        "Unlit piggy-pink wire frame", "Unlit blue points"
    };
    /**
     * Position in the appear menu, used only as an index into appInds.
     */
    private static int appearIndex = 0;
    /**
     * Maps each appear menu position to the index xAppearance receives, e.g. "Lit yellow solid" at
     * position 2 becomes 9; it must keep the same length and order as appear.
     */
    private static int[] appInds = {
        0, 6, 9, 4, 8, 2, 3
    };
    //
    private static boolean doAcquire = false;
    /**
     * Text form of the object color; objectColor holds the parsed numbers and stays null while
     * this text is empty, which lets xAppearance pick its own default color.
     */
    private static String objectColorStr = "";
    private static double objectColor[] = null;
    /**
     * Background color text, parsed into bgColor in showDialog and again on every dialog change.
     */
    private static String bgColorStr = "0.05, 0.05, 0.2";
    private static double bgColor[] = null;
    /**
     * Ambient light text; every three comma separated numbers form one light.
     */
    private static String lightsAmbStr = "1, 1, 1";
    /**
     * One row of three values per light, built from lightsAmbStr, e.g. "1, 1, 1, 0, 0, 1" gives
     * two rows.
     */
    private static double lightsAmb[][] = null;
    private static String lightsDirStr = "-1, -1, -1";
    private static double lightsDir[][] = null;
    /**
     * Manual scene limits; when non-empty it must parse to six numbers, read in viewing as minx,
     * maxx, miny, maxy, minz, maxz.
     */
    private static String minmaxyzStr = "";
    private static double minmaxyz[] = null;
    // Gauss filter parameters
    private static double[] sigma = {
        0.0, 0.0, 0.0
    };
    // cones from skeleton
    private static boolean bullets = false;
    /**
     * Faces per cone, copied into the cone group; the dialog stores it by truncating the entered
     * number to int.
     */
    private static int quali = 32;
    /**
     * Constant cone radius; a value of zero or below makes the cones case use the radii read from
     * the source image instead.
     */
    private static double coneRad = 1.0;
    /**
     * Choice entries for the radius source; entry 0 is empty and means no source, each further
     * entry carries the window's position in the ID list and its label.
     */
    private static String[] sourcesList = null;
    /**
     * 0 means no source; a value k > 0 selects the window at position k - 1 of
     * WindowManager.getIDList() in radiusImage.
     */
    private static int sourcesListIndex = 0;
    //
    private static boolean write2File = false; // write the objects to file
    /**
     * Output path, set in setup to a default .stl path the first time it is still null, then taken
     * from the dialog.
     */
    private static String ofilnam; // output file name
    /**
     * The dialog, either blocking when recording or running a macro, or non-blocking otherwise.
     */
    private GenericDialog gd;
    //
    private int stackSize = 1;
    /**
     * One-based number of the slice read last; imageInput increments it before reading, and run
     * starts the viewer when it equals the stack depth.
     */
    private int stackID = 0;
    /**
     * Image the mask is read from, set from setupImage on the first run call.
     */
    private ImagePlus ima = null;
    /**
     * Image passed to setup, kept so that slices are read from it even if another window became
     * active meanwhile.
     */
    private ImagePlus setupImage = null;
    private ImageStack stack = null;
    private ImageStack nstack = null;
    /**
     * Width, height and depth fixed by the first slice; radiusImage compares the source image
     * against them so the radii line up voxel by voxel with the mask.
     */
    private int[] mxyz = null;
    /**
     * Mask of the whole volume, voxel (x, y, z) at index x + y * width + z * width * height,
     * filled slice by slice.
     */
    private boolean[] msk = null;
    /**
     * Radii from the source image in the same layout as msk, or null when no source is chosen or
     * its size differs.
     */
    private float[] rad = null;
    //
    private static xnView3D view3D = null;
    //
    private Timer monitor;
    /**
     * Title of the setup image, used in the dialog title.
     */
    private String imageTitle = null;
    /**
     * Current phase of viewing as one character ('0' before start, then e.g. 'F' filter, 'M'
     * marching cubes, 'W' write, 'G' group, 'V' display), read by actionPerformed on each timer
     * tick.
     */
    private char procTrk = '0';
    //
    private xImageJhelp hlp;
    /**
     * Text shown by the help button created in showDialog; its numbered list follows the order of
     * the dialog fields.
     */
    private String hlpText = "This program provides a 3D viewer of image masks and skeleton masks.  \n" +
    "The data base should be a stack of images.  An image mask may contain \n" +
    "the mask of arbitrary objects, while a skeleton mask should contain \n" +
    "objects which are previously skeletonized in 3D.  3D skeletonization can \n" +
    "be performed by previously calling the \"Skeletonization 2D 3D\" plugin \n" +
    "on a stack of images by selecting the \"Entire stack processing?\" check \n" +
    "box and by setting the \"Mode of skeletonization\" pulldown menu to \n" +
    "\"Volumetric\".\n" +
    "\n" +
    "Image masks can be either triangulated or voxelized.  The triangulation \n" +
    "is performed by using the well known marching cubes algorithm, while \n" +
    "voxelization is performed by a technique of Artzy et al.\n" +
    "\n" +
    "The viewer is resizable.  The 3D scene can be rotated, translated, or \n" +
    "scaled.  Rotation can be achieved with the left mouse button.  \n" +
    "Translation in x, y can be achieved by the right mouse button.  \n" +
    "Translation in z is sometimes useful if the viewer is too close to the \n" +
    "scene.  It can be achieved by the middle mouse button.  Scaling is \n" +
    "achieved by simultaneously pressing down the <shift> key and the left \n" +
    "mouse button.\n" +
    "\n" +
    "The current transform matrix is always stored to a text file located in \n" +
    "the folder from where ImageJ was started.  Its name is \n" +
    "\"xTransform.txt\".  It is updated after each change of the rotation, \n" +
    "translation or scaling.  If the current settings of the scene seem to be \n" +
    "useful for further visualizations it is a good idea to copy the current \n" +
    "\"xTransform.txt\" file to another file name.  This file can be used in \n" +
    "the field \"File path for intial transform matrix\" where a file \n" +
    "containing the initial transform matrix can be defined.\n" +
    "\n" +
    "The 3D viewer contains a button to the bottom called \"save canvas as \n" +
    "JPEG\".  By pressing it, a file chooser appears where a new .jpg file can \n" +
    "be defined for storing the current view.  The resolution of this image \n" +
    "corresponds to the current resolution of the 3D window, i.e. to its size.\n" +
    "\n" +
    "The following arguments are available:\n" +
    " 1 - Visualization method: triangulated or voxelized surface, or cones, \n" +
    "     if the image mask contains a skeletonized scene (see above).\n" +
    " 2 - Xsize: pixel / voxel size in x\n" +
    " 3 - Ysize: pixel / voxel size in y\n" +
    " 4 - Zsize: pixel / voxel size in z\n" +
    " 5 - Lower threshold of the phase to be viewed\n" +
    " 6 - Upper threshold of the phase to be viewed\n" +
    " 7 - Add additional scenes to previous scene?  If this check box is \n" +
    "     set, any further 3D scene is added to the current one.  Like this, \n" +
    "     multiple 3D scenes can be superimposed.\n" +
    " 8 - Unity matrix for initial transform (instead of taking the previous \n" +
    "     one)?  Setting this checkbox causes the initial transform to be \n" +
    "     initialized to the unity matrix.\n" +
    " 9 - File path for intial transform matrix: if a valid path to a text \n" +
    "     file containing a transform matrix is given, the initial transform \n" +
    "     of the 3D scene is set according to this transform matrix.\n" +
    "10 - Display axis?  Display the x,y,z axis of the 3D coordinate system.\n" +
    "11 - Appearance: some appearances are predefined and can be \n" +
    "     selected by this pulldown menu.  An appearance includes the color of \n" +
    "     the objects, background and lights, the transparency, the type of \n" +
    "     reflectance (ambient, diffuse, specular), as well as the type of \n" +
    "     surface rendering (points only, wire frame, flat, Gouraud, Phong \n" +
    "     shading).  Some combinations are compiled and can be selected \n" +
    "     from the list.  If the field for the object color is empty, some \n" +
    "     default colors are provided.\n" +
    "12 - Acquire color and min-max values for next dialog?  If this check \n" +
    "     box is set, the program grabs the color values of the default \n" +
    "     colors from the appearance settings above and copies them to the \n" +
    "     \"Object color R,G,B\" field.  These color settings will appear in \n" +
    "     this field the next time the program is invoked.\n" +
    "13 - Object color R,G,B: the color values for the object color can be \n" +
    "     defined in this field for each R,G,B channel.  The values must be \n" +
    "     comma separated.  The color values range from 0 to 1 for each \n" +
    "     channel.  If the field is empty, the default object colors as \n" +
    "     defined in the \"Appearance\" menu are provided.  If the \"Acquire \n" +
    "     color and min-max\" check box is selected, the current color values \n" +
    "     are written into this field next time the program is invoked.\n" +
    "14 - Background color R,G,B: this field is for defining the background \n" +
    "     color.  The color definition follows the same syntax as for the \n" +
    "     \"Object color\" field above.\n" +
    "15 - Ambient lights x,y,z: this field allows the definition of one or \n" +
    "     more ambient lights.  The positions are given in x,y,z for each \n" +
    "     light.  The coordinate values must be comma separated.\n" +
    "16 - Directional lights x,y,z: this field allows the definition of one \n" +
    "     or more directional lights.  The positions are given in x,y,z for \n" +
    "     each light.  The coordinate values must be comma separated.\n" +
    "17 - Min-max object boundaries x,y,z: the minimum and maximum values \n" +
    "     in x,y,z for the scene canvas are usually determined automatically.  \n" +
    "     However, for some special cases it might be useful to define them \n" +
    "     manually.  If the \"Acquire color and min-max\" check box is \n" +
    "     selected, the current color values are written into this field next \n" +
    "     time the program is invoked.\n" +
    "18 - Xsigma of Gauss filter (triangulated surface only): sigma of Gauss \n" +
    "     filter in x.  If the value is larger than 0, the object space is \n" +
    "     Gauss filtered prior to triangulation.  Like this, smooth surfaces \n" +
    "     can be achieved.\n" +
    "19 - Ysigma of Gauss filter (triangulated surface only): sigma of Gauss \n" +
    "     filter in y.\n" +
    "20 - Zsigma of Gauss filter (triangulated surface only): sigma of Gauss \n" +
    "     filter in z.\n" +
    "21 - Connect cones by bullets instead of simple junctions (cones from \n" +
    "     skeleton only)?  The junctions of the cones can be either visualized \n" +
    "     by simple junctions or by bullets, instead.\n" +
    "22 - Quality: number of faces for each cone (cones from skeleton only): \n" +
    "     cones are built by a certain number of faces.  A large number of \n" +
    "     faces leads to a good image quality while an increased amount of \n" +
    "     memory and calculation time is required.\n" +
    "23 - Radius for cones (cones from skeleton only): this field is for the \n" +
    "     definition of the cone radii.\n" +
    "24 - Source for cone radii (cones from skeleton only): the cone radii can \n" +
    "     also be defined by the values from a 3D data set of equivalent \n" +
    "     size.  For instance, a set of distance map values might be used for \n" +
    "     the cone radii.\n" +
    "25 - Write output to file?  If this check box is selected, the objects \n" +
    "     are written to appropriate files.  In case of a triangulated or \n" +
    "     voxelized surfaces, the surfaces are written to a .stl file.  In \n" +
    "     case of cones for the skeleton, the skeleton is written to a .mv3d \n" +
    "     file.\n" +
    "26 - Output file path: this is the path to the file where the surface or \n" +
    "     skeleton is written to.  If a file with this name already exists, it \n" +
    "     will be overwritten.\n" +
    "     \n" +
    "     References:\n" +
    " 1 - Lorensen W.E., Cline H.E., \"Marching Cubes: a High Resolution \n" +
    "     3D Surface Construction Algorithm\", Computer Graphics 21(4), \n" +
    "     pp.163-169, 1987.\n" +
    " 2 - Artzy E., Frieder G., Herman G.T., \"The Theory, Design, \n" +
    "     Implementation and Evaluation of a Three-Dimensional Surface \n" +
    "     Detection Algorithm\", Computer Graphics and Image Processing 15, \n" +
    "     pp.1-24, 1981\n";
    
    /** Initiation of the class
     */
    public int setup(String arg, ImagePlus imagePlus)
    {
        // Without an image there is nothing to read, so the plugin tells ImageJ it is DONE and run
        // is never called.
        if (imagePlus == null)
        {
            IJ.noImage();
            return DONE;
        } else
        {
            imageTitle = imagePlus.getTitle();
            // if the name of the output file is empty, take the directory of the original stack
            // with an .stl file name
            if (ofilnam == null && imagePlus != null)
            {
                // The default output name is only set while ofilnam is null, so a path entered in
                // an earlier run is kept; backslashes become forward slashes, e.g. a directory
                // "C:\data\" gives "C:/data/xObject.stl".
                if (imagePlus.getOriginalFileInfo() != null && imagePlus.getOriginalFileInfo().directory != null)
                {
                    ofilnam = imagePlus.getOriginalFileInfo().directory.replace('\\', '/') + "xObject.stl";
                } else
                {
                    ofilnam = "xObject.stl";
                }
            }
            //
            int[] wList = WindowManager.getIDList();
            // One extra slot because entry 0 is the empty "no source" choice; the entries after it
            // follow the window ID list.
            sourcesList = new String[wList.length + 1];
            sourcesList[0] = "";
            // i walks the window list while i3 only advances for windows that still return an
            // image, and the stored number is i, the position later used by radiusImage.
            for (int i = 0, i3 = 1; i < wList.length; i++)
            {
                ImagePlus imaX = WindowManager.getImage(wList[i]);
                if (imaX != null)
                {
                    sourcesList[i3++] = i + " " + getLabel(imaX);
                }
            }
            if (sourcesList.length == 0)
            {
                sourcesList = new String[1];
                sourcesList[0] = "";
            }
        }
        // Kept before showDialog; the value returned below tells ImageJ to call run for every
        // slice of a stack without changing the image or offering undo.
        stackSize = imagePlus.getStackSize();
        setupImage = imagePlus;
        //
        if (!showDialog())
        {
            return DONE;
        }
        // DOES_STACKS makes ImageJ call run once per slice, which is what the slice counter
        // stackID in imageInput relies on.
        return DOES_8G + DOES_8C + DOES_16 + DOES_32 + DOES_RGB + DOES_STACKS + NO_CHANGES + NO_UNDO;
    }
    
    // Get the path of the file related to the image
    private static String getLabel(ImagePlus imagePlus)
    {
        // For a null image the label is null, so setup would store "i null" in the choice.
        if (imagePlus == null)
        {
            return null;
        }
        // Builds the label from the source directory plus title, or from title and dimensions for
        // an image without file info.
        String directory = "";
        
        if (imagePlus.getOriginalFileInfo() != null)
        {
            if (imagePlus.getOriginalFileInfo() != null && imagePlus.getOriginalFileInfo().directory != null)
            {
                directory += imagePlus.getOriginalFileInfo().directory.replace('\\', '/');
            }
            // The title is appended unless it already appears in the directory text, and always
            // when the directory text is blank, e.g. directory "/data/" and title "a.tif" give
            // "/data/a.tif".
            if (directory.indexOf(imagePlus.getTitle()) < 0 || directory.trim().length() == 0)
            {
                directory += imagePlus.getTitle();
            }
        } else if (imagePlus.getImage() != null && imagePlus.getFileInfo() != null)
        {
            // For images without original file info this branch can add nothing from the
            // directory, so only the title is appended.
            if (imagePlus.getOriginalFileInfo() != null && imagePlus.getOriginalFileInfo().directory != null)
            {
                directory += imagePlus.getFileInfo().directory.replace('\\', '/');
            }
            if (directory.indexOf(imagePlus.getTitle()) < 0 || directory.trim().length() == 0)
            {
                directory += imagePlus.getTitle();
            }
        } else
        {
            // Fallback label from title, width x height x slices, type, channels and frames, e.g.
            // "a 256 x 256 x 40, 0, 1, 1".
            directory += imagePlus.getTitle() + " " + imagePlus.getWidth() + " x " + imagePlus.getHeight() + " x " + imagePlus.getNSlices() +
            ", " + imagePlus.getType() + ", " + imagePlus.getNChannels() + ", " + imagePlus.getNFrames();
        }
        return directory;
    }
    
    /** Main execution
     */
    public void run(ImageProcessor ip)
    {
        // The processor ImageJ passes in is not used for its pixels; imageInput reads the next
        // slice by its own counter, so slices are stored in order 1 to depth.
        Object[] obj = imageInput(ip);
        if (obj == null)
        {
            return;
        }
        boolean[] msk = (boolean[]) obj[0];
        if (msk == null)
        {
            return;
        }
        // info holds width, height, depth, slice count, image type and bit depth in that order, as
        // built at the end of imageInput.
        int width = ((int[]) obj[1])[0];
        int height = ((int[]) obj[1])[1];
        int depth = ((int[]) obj[1])[2];
        int nSlices = ((int[]) obj[1])[3];
        int type = ((int[]) obj[1])[4];
        int bits = ((int[]) obj[1])[5];
        // Read after imageInput so that mxyz already holds the mask size that radiusImage checks
        // against; on a size mismatch rad becomes null.
        if (sourcesListIndex > 0)
        {
            rad = radiusImage();
        }
        //
        if (stackID == depth)
        {
            // Only after the last slice has been added to the mask is the whole volume converted
            // and shown; for a single image depth is 1, so the first call already starts it.
            viewing(width, height, depth, msk);
        }
    }
    
    /** Visualization of the stack
     */
    public void viewing(int width, int height, int depth, boolean[] msk)
    {
        // Fires every 2000 ms and calls actionPerformed, which reports the phase in procTrk until
        // the timer is stopped at the end of this method.
        monitor = new Timer(2000, this);
        monitor.start();
        // test in which direction the voxels at the boundary of the mask are set.
        // if they are set for the first slice the appropriate flag is set to 1;
        // the same holds for the last slice; perform this test for all three directions.
        int padx = 0, pady = 0, padz = 0;
        // Each loop checks one pair of opposite faces, here x = 0 and x = width - 1 over all y and
        // z; a single set voxel on either face sets the flag to 1.
        for (int z = 0; z < depth; z++)
        {
            for (int y = 0; y < height; y++)
            {
                if (msk[0 + y * width + z * width * height] ||
                msk[width - 1 + y * width + z * width * height])
                {
                    padx = 1;
                }
            }
        }
        for (int z = 0; z < depth; z++)
        {
            for (int x = 0; x < width; x++)
            {
                if (msk[x + 0 * width + z * width * height] ||
                msk[x + (height - 1) * width + z * width * height])
                {
                    pady = 1;
                }
            }
        }
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                if (msk[x + y * width + 0 * width * height] ||
                msk[x + y * width + (depth - 1) * width * height])
                {
                    padz = 1;
                }
            }
        }
        //
        // pad the mask by one voxel on both sides in each direction whose boundary is set
        int width2 = width + 2 * padx;
        // A flag of 1 adds one voxel on both sides, e.g. a 10 x 10 x 5 mask touching only an x
        // face becomes 12 x 10 x 5, so objects at the border get a layer of background around
        // them.
        int height2 = height + 2 * pady;
        int depth2 = depth + 2 * padz;
        // Padded sizes, used by the cones branch for the writer and the skeleton converter.
        int[] mask = {
            width2, height2, depth2
        };
        if (padx != 0 || pady != 0 || padz != 0)
        {
            // Copies every voxel shifted by the pad, e.g. with padx = 1 and pady = padz = 0 voxel
            // (0, 3, 2) of a 10 x 10 stack lands at 1 + 3 * 12 + 2 * 12 * 10 = 277.
            boolean[] msk2 = new boolean[width2 * height2 * depth2];
            // The radii must be shifted the same way, since the cones branch indexes them with the
            // padded mask layout.
            float[] rad2 = rad == null ? null : new float[msk2.length]; // source radii padded alike
            for (int z = 0, i = 0; z < depth; z++)
            {
                for (int y = 0; y < height; y++)
                {
                    for (int x = 0; x < width; x++)
                    {
                        if (rad2 != null) rad2[x + padx + (y + pady) * width2 + (z + padz) * width2 * height2] = rad[i];
                        msk2[x + padx + (y + pady) * width2 + (z + padz) * width2 * height2] = msk[i++];
                    }
                }
            }
            // From here on msk and rad describe the padded volume, and all branches below use
            // width2, height2 and depth2.
            msk = msk2;
            rad = rad2;
        }
        //
        if (view3D == null || !doSceneAdd)
        {
            // A fresh viewer drops the previous scene; view3D is static, so with doSceneAdd set
            // later runs reach the same viewer.
            view3D = new xnView3D();
            view3D.doMainFrame = false;
            // The unity transform and the transform file only apply to a newly created viewer, not
            // to one that a scene is added to.
            if (doUnity)
            {
                view3D.writeTransformUnity();
            }
            if (transFilnam.length() > 0)
            {
                view3D.readTransformFil = transFilnam;
            }
        }
        //
        xAppearance ap = new xAppearance();
        // appInds turns the menu position into the appearance index, e.g. "Unlit blue points" at
        // position 6 becomes 3.
        ap.idx = appInds[appearIndex];
        // A null object color leaves the color choice to xAppearance.
        if (objectColor != null)
        {
            ap.objColor = new Color3f((float) objectColor[0], (float) objectColor[1], (float) objectColor[2]);
        } else
        {
            ap.objColor = null;
        }
        // Background and lights are handed over as parsed arrays; they may still hold values from
        // an earlier run if their text failed to parse.
        view3D.appears = ap.newAppearance();
        view3D.bgColor = bgColor;
        view3D.lightsAmb = lightsAmb;
        view3D.lightsDir = lightsDir;
        // Only fills the color text when it is empty, so a color typed by the user is never
        // overwritten; channels 0 to 255 are scaled to 0 to 1, e.g. 255 becomes 1.0.
        if (doAcquire && objectColorStr.length() == 0)
        {
            Color c = ap.objColor.get();
            objectColorStr = "" + ((double) c.getRed() / 255.) + ", " +
            ((double) c.getGreen() / 255.) + ", " + ((double) c.getBlue() / 255.);
        }
        switch (visuIndex)
        {
            case 0: // triangulated surface
            {
                // Mask voxels become 2.0 and background stays 0.0, so the iso level 1.0 used by
                // marching cubes lies halfway between inside and outside.
                float[] flts = new float[msk.length];
                for (int i = 0; i < flts.length; i++)
                {
                    if (msk[i])
                    {
                        flts[i] = 2.0f;
                    }
                }
                //
                // Gauss filter
                if (sigma != null)
                {
                    procTrk = 'F';
                    // Filter window sizes are ceil(2 * sigma + 1), e.g. sigma 1.5 gives 4 and
                    // sigma 0 gives 1.
                    int wx = (int) Math.ceil(2.0 * sigma[0] + 1.0);
                    int wy = (int) Math.ceil(2.0 * sigma[1] + 1.0);
                    int wz = (int) Math.ceil(2.0 * sigma[2] + 1.0);
                    // Smoothing turns the 0/2 steps into gradual values, so the iso surface at 1.0
                    // becomes rounder instead of following voxel edges.
                    flts = xGauss.gauss3D(flts, width2, height2, depth2, sigma[0], sigma[1], sigma[2], wx, wy, wz);
                }
                //
                // marching cubes
                procTrk = 'M';
                // Returns three arrays in a fixed order: vertex points, normals and triangles
                // given as vertex index triples.
                Object[] obj = xMarching.marchingCubes(width2, height2, depth2, dxyz[0], dxyz[1], dxyz[2], flts, 1.0f, false);
                float[][] pts = (float[][]) obj[0];
                float[][] nrms = (float[][]) obj[1];
                int[][] tris = (int[][]) obj[2];
                //
                System.gc();
                //
                // write to file
                if (write2File && ofilnam.length() > 0)
                {
                    procTrk = 'W';
                    // The STL file gets the image title as its name and is written before anything
                    // is shown, so the file exists even when the surface is empty.
                    xMarching.writeStl(ofilnam, ima.getTitle(), pts, nrms, tris);
                }
                //
                // visualization
                if (pts.length > 0 && tris.length > 0)
                {
                    procTrk = 'G';
                    // An empty result adds no group, so view3D.grps keeps whatever was added
                    // before.
                    view3D.add(pts, nrms, tris);
                }
                // view3D.grps is the group added last; it is a triangle group only if a surface was
                // added here (an empty one adds none, and a previous scene may end with another kind).
                xTriangles2Group gpA = view3D.grps instanceof xTriangles2Group ? (xTriangles2Group) view3D.grps : null;
                // The axis flag is set on the group object after it was added to the viewer, and
                // takes effect when groupsDisp draws the groups below.
                if (gpA != null)
                {
                    if (doDisplayAxis)
                    {
                        gpA.displayAxis = true;
                    } else
                    {
                        gpA.displayAxis = false;
                    }
                }
                break;
            }
            case 1: // voxel surface
            {
                procTrk = 'A';
                // The voxel face list is built from the padded boolean mask without voxel spacing;
                // spacing is applied later by the group or by the triangle conversion.
                int[][][] artzy = xArtzy3D.artzy3D(width2, height2, depth2, msk);
                //
                // write to file
                if (write2File && ofilnam.length() > 0)
                {
                    // first convert them to triangles
                    //
                    procTrk = 'W';
                    // STL holds triangles only, so the voxel faces are first converted with the
                    // voxel spacing applied, giving the same point, normal and triangle arrays as
                    // marching cubes.
                    Object[] obj = xArtzy3D.artzy2Tri(artzy, dxyz);
                    float[][] pts = (float[][]) obj[0];
                    float[][] nrms = (float[][]) obj[1];
                    int[][] tris = (int[][]) obj[2];
                    //
                    xMarching.writeStl(ofilnam, ima.getTitle(), pts, nrms, tris);
                    //
                    System.gc();
                }
                //
                // visualization
                procTrk = 'C';
                // The group keeps the raw face list and the spacing converted to float.
                xArtzy2Group gpA = new xArtzy2Group();
                gpA.artzy = artzy;
                if (dxyz != null)
                {
                    gpA.dxyz = new float[] {
                        (float) dxyz[0], (float) dxyz[1], (float) dxyz[2]
                    };
                }
                procTrk = 'G';
                // view3D.grps refers to the group added last and is cast to the voxel group type
                // just below.
                view3D.addGroup(gpA, 1);
                xArtzy2Group gpA2 = (xArtzy2Group) view3D.grps;
                if (view3D.grps != null)
                {
                    if (doDisplayAxis)
                    {
                        gpA2.displayAxis = true;
                    } else
                    {
                        gpA2.displayAxis = false;
                    }
                }
                break;
            }
            case 2: // cones from skeleton
            {
                procTrk = 'S';
                // Radii for the cone converter in the padded layout: the constant coneRad on every
                // mask voxel and 0 elsewhere, e.g. coneRad 1.5 gives 1.5 on each skeleton voxel.
                float[] rad = new float[msk.length];
                // The dialog sets the radius negative when a source image is chosen, which sends
                // this branch to the padded source radii instead.
                if (coneRad > 0)
                {
                    for (int i = 0; i < msk.length; i++)
                    {
                        if (msk[i])
                        {
                            rad[i] = (float) coneRad;
                        }
                    }
                } else
                {
                    // The radius image was padded with the mask.
                    rad = this.rad;
                }
                //
                // write to file
                if (write2File && ofilnam.length() > 0)
                {
                    procTrk = 'W';
                    // The writer gets padded sizes, spacing and radii but no mask, so the radii
                    // array alone carries the skeleton to it.
                    xNodeBranch.skelet2mv3d(mask[0], mask[1], mask[2], dxyz, null, rad, ofilnam);
                }
                //
                // visualization
                procTrk = 'C';
                // Like the writer, the converter receives only the radius array and no mask; with
                // a constant radius it is zero outside the mask.
                xSkeletonMask2ConeStruc skel2Cones = new xSkeletonMask2ConeStruc(mask[0], mask[1], mask[2], dxyz[0],
                dxyz[1], dxyz[2], rad);
                xConeStruc[] coneStructs = skel2Cones.getAllConeStruc();
                //
                // convert structures to a group and visualize it
                xCones2Group gpA2 = new xCones2Group();
                gpA2.coneStruc = coneStructs;
                procTrk = 'G';
                // Bullets, quality and axis are set on the group after it was added, and are read
                // when the groups are drawn.
                view3D.addGroup(gpA2, 3);
                if (view3D.grps != null)
                {
                    ((xCones2Group) view3D.grps).bullets = bullets;
                    ((xCones2Group) view3D.grps).quali = quali;
                    if (doDisplayAxis)
                    {
                        ((xCones2Group) view3D.grps).displayAxis = true;
                    } else
                    {
                        ((xCones2Group) view3D.grps).displayAxis = false;
                    }
                }
                break;
            }
        }
        //
        // assign the limits
        xGroups grps = view3D.grps;
        // Manual limits replace the ones of the group added last, before display; a parse failure
        // on the limit text leaves earlier values in minmaxyz.
        if (minmaxyzStr.length() > 0 && grps != null)
        {
            // The six limit values are read in the order minx, maxx, miny, maxy, minz, maxz.
            grps.minx = (float) minmaxyz[0];
            grps.maxx = (float) minmaxyz[1];
            grps.miny = (float) minmaxyz[2];
            grps.maxy = (float) minmaxyz[3];
            grps.minz = (float) minmaxyz[4];
            grps.maxz = (float) minmaxyz[5];
        }
        //
        // visualization
        procTrk = 'V';
        if (view3D.grpsList != null)
        {
            // Draws every group of the viewer, including ones kept from earlier runs when scenes
            // are added.
            view3D.groupsDisp();
        }
        //
        if (doAcquire && minmaxyzStr.length() == 0 && grps != null)
        {
            // Stores the extents for the next dialog, each starting at 0, e.g. minx 2 and maxx 52
            // give "0, 50.0" for x; only when the text is still empty.
            minmaxyzStr = "" + 0 + ", " + (grps.maxx - grps.minx) + ", " +
            0 + ", " + (grps.maxy - grps.miny) + ", " +
            0 + ", " + (grps.maxz - grps.minz);
        }
        //
        monitor.stop();
    }
    
    /** Get a radius image from another stack
     */
    public float[] radiusImage()
    {
        // The choice position minus one selects the window in the current ID list, matching the
        // number setup stored with each entry.
        int iDread = WindowManager.getIDList()[sourcesListIndex - 1];
        ImagePlus ima2 = WindowManager.getImage(iDread);
        //
        ImageProcessor ip;
        //
        int width = ima2.getWidth();
        // The source is compared against the mask size in mxyz, which imageInput set from the
        // first mask slice.
        int height = ima2.getHeight();
        int depth = ima2.getStackSize();
        int area = width * height;
        //
        int type = ima2.getType();
        //
        if (mxyz[0] == 0)
        {
            // These defaults only apply if imageInput has not set mxyz; otherwise the source must
            // match the mask size exactly.
            mxyz[0] = width;
        }
        if (mxyz[1] == 0)
        {
            mxyz[1] = height;
        }
        if (mxyz[2] == 0)
        {
            mxyz[2] = depth;
        }
        if (mxyz[0] != width || mxyz[1] != height || mxyz[2] != depth)
        {
            // On mismatch the radii are dropped with an error, and run sets rad to null.
            IJ.error("Error", "Image size " + width + " x " + height + " x " + depth + " does not agree with " +
            mxyz[0] + " x " + mxyz[1] + " x " + mxyz[2]);
            return null;
        }
        //
        if (depth > 1)
        {
            // Reads the source slice with the same one-based number as the mask slice, so both
            // stay aligned.
            ip = ima2.getStack().getProcessor(stackID);
        } else
        {
            ip = ima2.getProcessor();
        }
        // Works on a copy restricted to the current ROI of the source slice.
        ip = ip.crop();
        //
        int offset = 0;
        int bits = 0;
        if (depth > 1)
        {
            // For a stack the radius array is created on the first slice and filled at offset
            // (stackID - 1) * area on later ones.
            if (stackID == 1)
            {
                rad = new float[area * depth];
            }
            offset = (stackID - 1) * area;
        } else
        {
            // A single image has only one slice, so the array is simply created anew.
            rad = new float[area];
        }
        switch (type)
        {
            case ImagePlus.GRAY8: // 8-bit integer data
            case ImagePlus.COLOR_256:
                bits = 8;
                byte[] pixels8 = (byte[]) ip.getPixelsCopy();
                for (int p = 0; p < area; p++)
                {
                    int vali;
                    // Java bytes are signed, so negative values are shifted up by 256, e.g. -56
                    // becomes 200.
                    if (pixels8[p] >= 0)
                    {
                        vali = pixels8[p];
                    } else
                    {
                        // Same unsigned conversion for 16 bits, e.g. -1 becomes 65535.
                        vali = 256 + pixels8[p];
                    }
                    rad[p + offset] = vali;
                }
                break;
            case ImagePlus.GRAY16: // 16-bit integer data (short)
                bits = 16;
                short[] pixels16 = (short[]) ip.getPixelsCopy();
                for (int p = 0; p < area; p++)
                {
                    int vali;
                    if (pixels16[p] >= 0)
                    {
                        vali = pixels16[p];
                    } else
                    {
                        vali = 65536 + pixels16[p];
                    }
                    rad[p + offset] = vali;
                }
                break;
            case ImagePlus.GRAY32: // float data
                bits = 32;
                float[] pixels32 = (float[]) ip.getPixelsCopy();
                for (int p = 0; p < area; p++)
                {
                    rad[p + offset] = pixels32[p];
                }
                break;
            case ImagePlus.COLOR_RGB: // RGB 3 x 8-bit data
                bits = 8;
                int[] pixelsRGB = (int[]) ip.getPixelsCopy();
                for (int p = 0; p < area; p++)
                {
                    Color color = new Color(pixelsRGB[p]);
                    // RGB pixels use the integer mean of the three channels, e.g. (255 + 0 + 0) /
                    // 3 = 85.
                    int vali = (color.getRed() + color.getGreen() + color.getBlue()) / 3;
                    rad[p + offset] = vali;
                }
                break;
        }
        
        return rad;
    }
    
    /** Input of the image
     */
    public Object[] imageInput(ImageProcessor ip)
    {
        // On the first call the source image and its stack are taken from setup; later calls reuse
        // them.
        if (ima == null)
        {
            // The image is the one given to setup, even if another window became active while the
            // dialog was open.
            ima = setupImage;
            if (stack == null)
            {
                stack = ima.getStack();
            }
        }
        stackID++;
        // ImageStack slice numbers start at 1, which is why stackID is incremented before it is
        // used.
        ip = stack.getProcessor(stackID);
        // Works on a copy restricted to the current ROI of the slice.
        ip = ip.crop();
        //
        int width = ima.getWidth();
        int height = ima.getHeight();
        int area = width * height;
        //
        int type = ima.getType();
        //
        int depth = ima.getStackSize();
        // depth and nSlices are both the stack size; run compares depth with stackID to detect the
        // last slice.
        int nSlices = ima.getStackSize();
        int nChannels = ima.getProcessor().getNChannels();
        //
        if (mxyz == null)
        {
            mxyz = new int[3];
        }
        // The first call fixes the expected size; later slices of the same image always match it.
        if (mxyz[0] == 0)
        {
            mxyz[0] = width;
        }
        if (mxyz[1] == 0)
        {
            mxyz[1] = height;
        }
        if (mxyz[2] == 0)
        {
            mxyz[2] = depth;
        }
        // A mismatch ends run early, since run returns on a null result.
        if (mxyz[0] != width || mxyz[1] != height || mxyz[2] != depth)
        {
            IJ.error("Error", "Image size " + width + " x " + height + " x " + depth + " does not agree with " +
            mxyz[0] + " x " + mxyz[1] + " x " + mxyz[2]);
            return null;
        }
        //
        int offset = 0;
        int bits = 0;
        // For a stack the mask is created on the first slice and every later slice writes at
        // offset (stackID - 1) * area, e.g. slice 3 of a 100 x 100 stack starts at index 20000.
        if (depth > 1)
        {
            if (stackID == 1)
            {
                msk = new boolean[area * depth];
            }
            offset = (stackID - 1) * area;
        } else
        {
            // For a single image the mask is allocated anew and covers only that slice.
            msk = new boolean[area];
        }
        //
        switch (type)
        {
            case ImagePlus.GRAY8: // 8-bit integer data
            case ImagePlus.COLOR_256:
                bits = 8;
                byte[] pixels8 = (byte[]) ip.getPixelsCopy();
                for (int p = 0; p < area; p++)
                {
                    int vali;
                    if (pixels8[p] >= 0)
                    {
                        vali = pixels8[p];
                    } else
                    {
                        vali = 256 + pixels8[p];
                    }
                    // Both bounds are inclusive, e.g. with the defaults 128 and 255 an 8-bit value
                    // of 128 is inside and 127 is outside.
                    if (lthres <= vali && vali <= hthres)
                    {
                        msk[p + offset] = true;
                    }
                }
                break;
            case ImagePlus.GRAY16: // 16-bit integer data (short)
                bits = 16;
                short[] pixels16 = (short[]) ip.getPixelsCopy();
                for (int p = 0; p < area; p++)
                {
                    int vali;
                    if (pixels16[p] >= 0)
                    {
                        vali = pixels16[p];
                    } else
                    {
                        vali = 65536 + pixels16[p];
                    }
                    if (lthres <= vali && vali <= hthres)
                    {
                        msk[p + offset] = true;
                    }
                }
                break;
            case ImagePlus.GRAY32: // float data
                bits = 32;
                float[] pixels32 = (float[]) ip.getPixelsCopy();
                for (int p = 0; p < area; p++)
                {
                    // Float data is compared directly without conversion.
                    if (lthres <= pixels32[p] && pixels32[p] <= hthres)
                    {
                        msk[p + offset] = true;
                    }
                }
                break;
            case ImagePlus.COLOR_RGB: // RGB 3 x 8-bit data
                bits = 8;
                int[] pixelsRGB = (int[]) ip.getPixelsCopy();
                for (int p = 0; p < area; p++)
                {
                    Color color = new Color(pixelsRGB[p]);
                    // RGB uses the integer channel mean, so thresholds apply to a 0 to 255 grey
                    // value.
                    int vali = (color.getRed() + color.getGreen() + color.getBlue()) / 3;
                    if (lthres <= vali && vali <= hthres)
                    {
                        msk[p + offset] = true;
                    }
                }
                break;
        }
        //
        int[] info = {
            width, height, depth, nSlices, type, bits
        };
        
        // Returns the shared mask array and the info array that run unpacks by position.
        return new Object[] {
            msk, info
        };
    }
    
    /** Configures and shows up the dialog.
     * We collect the informations again in the
     * dialogItemChanged method.
     */
    private boolean showDialog()
    {
        // in case of recording assign the GenericDialog instead of the NonBlockingGenericDialog
        if (Recorder.record || IJ.macroRunning())
        {
            // A blocking dialog keeps the recorder and macros working; otherwise a non-blocking
            // one lets the user keep working with ImageJ while it is open.
            gd = new GenericDialog("3D viewer of " + imageTitle);
        } else
        {
            gd = new xNonBlockingGenericDialog("3D viewer of " + imageTitle);
        }
        // The order of fields here fixes the indices used elsewhere: choices 0 visu, 1 appearance,
        // 2 radius source; numeric fields 0 to 4 spacing and thresholds, 5 to 7 sigmas, 8 quality,
        // 9 radius; string field 6 the output path; checkbox 4 bullets.
        gd.addChoice("Visualization method", visu, visu[visuIndex]);
        gd.addNumericField("Xsize: pixel / voxel size in x", dxyz[0], 1, 8, "");
        gd.addNumericField("Ysize: pixel / voxel size in y", dxyz[1], 1, 8, "");
        gd.addNumericField("Zsize: pixel / voxel size in z", dxyz[2], 1, 8, "");
        // Thresholds are applied to the grey value of each voxel in imageInput.
        gd.addNumericField("Lower threshold", lthres, 1, 8, "");
        gd.addNumericField("Upper threshold", hthres, 1, 8, "");
        // The four checkboxes are, in order of addition, scene add, unity, axis and acquire, then
        // bullets and write-to-file further down; dialogItemChanged reads them in this same order.
        gd.addCheckbox("Add additional scenes to previous scene?", doSceneAdd);
        gd.addCheckbox("Unity matrix for initial transform (instead of taking the previous one)?", doUnity);
        gd.addStringField("File path for intial transform matrix", transFilnam, 48);
        gd.addCheckbox("Display axis?", doDisplayAxis);
        gd.addChoice("Appearance", appear, appear[appearIndex]);
        gd.addCheckbox("Acquire color and min-max values for next dialog?", doAcquire);
        // Each text field is also parsed right away, so the arrays hold values even if the dialog
        // sends no change event.
        gd.addStringField("Object color R,G,B", objectColorStr, 48);
        if (objectColorStr.length() > 0)
        {
            objectColor = xInputArgs.parseNvariables(objectColorStr);
        }
        gd.addStringField("Background color R,G,B", bgColorStr, 48);
        if (bgColorStr.length() > 0)
        {
            bgColor = xInputArgs.parseNvariables(bgColorStr);
        }
        gd.addStringField("Ambient lights x,y,z", lightsAmbStr, 48);
        if (lightsAmbStr.length() > 0)
        {
            double vals[] = xInputArgs.parseNvariables(lightsAmbStr);
            // Integer division drops leftover values, e.g. "1, 1, 1, 0, 0" gives one light.
            int lights = vals.length / 3;
            lightsAmb = new double[lights][3];
            for (int li = 0; li < lights; li++)
            {
                lightsAmb[li][0] = vals[3 * li + 0];
                lightsAmb[li][1] = vals[3 * li + 1];
                lightsAmb[li][2] = vals[3 * li + 2];
            }
        }
        gd.addStringField("Directional lights x,y,z", lightsDirStr, 48);
        if (lightsDirStr.length() > 0)
        {
            double vals[] = xInputArgs.parseNvariables(lightsDirStr);
            int lights = vals.length / 3;
            lightsDir = new double[lights][3];
            for (int li = 0; li < lights; li++)
            {
                lightsDir[li][0] = vals[3 * li + 0];
                lightsDir[li][1] = vals[3 * li + 1];
                lightsDir[li][2] = vals[3 * li + 2];
            }
        }
        gd.addStringField("Min-max object boundaries x,y,z", minmaxyzStr, 48);
        if (minmaxyzStr.length() > 0)
        {
            minmaxyz = xInputArgs.parseNvariables(minmaxyzStr);
        }
        gd.addNumericField("Xsigma of Gauss filter", sigma[0], 1, 8, "");
        gd.addNumericField("Ysigma of Gauss filter", sigma[1], 1, 8, "");
        gd.addNumericField("Zsigma of Gauss filter", sigma[2], 1, 8, "");
        gd.addCheckbox("Connect cones by bullets instead of simple junctions?", bullets);
        gd.addNumericField("Quality: number of faces for each cone", quali, 0, 8, "");
        gd.addNumericField("Radius for cones", coneRad, 1, 8, "");
        // The stored index may point past the end when fewer windows are open than last time, so
        // it falls back to the empty entry.
        int sourcesListIndexD = sourcesListIndex;
        if (sourcesListIndexD >= sourcesList.length)
        {
            sourcesListIndexD = 0;
        }
        gd.addChoice("Source for cone radii:", sourcesList, sourcesList[sourcesListIndexD]);
        gd.addCheckbox("Write output to file?", write2File);
        // Path where the object is written when write-to-file is set; its ending is switched
        // between .stl and .mv3d by dialogItemChanged.
        gd.addStringField("Output file path", ofilnam, 48);
        // explaining some of the options
        hlp = new xImageJhelp(gd, hlpText);
        // Adds a button that shows hlpText.
        hlp.createHelpButton();
        //
        gd.addDialogListener(this);
        
        // While the dialog is open, every change of a field calls dialogItemChanged, which updates
        // the static parameters.
        gd.showDialog();
        // Returning false makes setup return DONE, so no slice is read.
        if (gd.wasCanceled())
        {
            return false;
        }
        // Any numeric field that does not parse as a number cancels the run with an error.
        if (gd.invalidNumber())
        {
            IJ.error("Error", "Invalid input number");
            return false;
        }
        IJ.register(this.getClass()); // protect static class variables (parameters) from garbage collection
        
        return true;
    }
    
    /** Collects the new informations when a variable has changed.
     */
    public boolean dialogItemChanged(GenericDialog gd, AWTEvent e)
    {
        // With a null event only the reading of all values below runs; the field linking needs an
        // event to know which field changed.
        if (e != null)
        {
            // The field linking uses the dialog components, so it is skipped while a macro runs.
            if (!IJ.macroRunning())
            {
                @SuppressWarnings("unchecked")
                Vector<Choice> choices = gd.getChoices();
                @SuppressWarnings("unchecked")
                Vector<TextField> numeric = (Vector<TextField>) gd.getNumericFields();
                // selecting a source for the cone radii makes the cone radius negative
                if (
                e.getID() == ItemEvent.ITEM_STATE_CHANGED && (choices.elementAt(2) == e.getSource())
                )
                {
                    // Numeric field 9 is the cone radius; its sign records whether a source image
                    // is used, with the magnitude kept, e.g. 1.0 becomes -1.0 when a source is
                    // chosen and back to 1.0 when the empty entry is selected.
                    double lthresZ = Double.parseDouble(numeric.elementAt(9).getText());
                    int typeZ = choices.elementAt(2).getSelectedIndex();
                    if (typeZ > 0)
                    {
                        numeric.elementAt(9).setText(((-1) * Math.abs(lthresZ)) + "");
                    } else
                    {
                        numeric.elementAt(9).setText(1 * Math.abs(lthresZ) + "");
                    }
                }
                // Typing into the radius field can undo the source choice, keeping the two fields
                // consistent with the rule used in viewing.
                if (
                e.getID() == TextEvent.TEXT_VALUE_CHANGED && ((TextField) numeric.elementAt(9) == e.getSource())
                )
                {
                    // if the user inserts a positive cone radius by hand, the source for
                    // the cone radii is deselected
                    if (Double.parseDouble(numeric.elementAt(9).getText()) > 0)
                    {
                        // A positive radius means the constant is used, so the source choice is
                        // reset to the empty entry.
                        choices.elementAt(2).select(0);
                    }
                }
                @SuppressWarnings("unchecked")
                Vector<TextField> fields = gd.getStringFields();
                // Choice 0 is the visualization method; changing it adapts the output file ending
                // in string field 6.
                if (
                e.getID() == ItemEvent.ITEM_STATE_CHANGED && (choices.elementAt(0) == e.getSource())
                )
                {
                    int typW = choices.elementAt(0).getSelectedIndex();
                    // if a surface is selected but the ending is "mv3d", change it to "stl"
                    if (typW < 2)
                    {
                        if (fields.elementAt(6).getText().trim().endsWith(".mv3d"))
                        {
                            String text = fields.elementAt(6).getText().trim();
                            // Removes the 5 characters of ".mv3d" before adding ".stl", e.g.
                            // "out.mv3d" becomes "out.stl".
                            text = text.substring(0, text.length() - 5) + ".stl";
                            fields.elementAt(6).setText(text);
                        }
                    } else
                    // if cones are selected but the ending is "stl", change it to "mv3d"
                    if (typW == 2)
                    {
                        if (fields.elementAt(6).getText().trim().endsWith(".stl"))
                        {
                            String text = fields.elementAt(6).getText().trim();
                            // Removes the 4 characters of ".stl" before adding ".mv3d", e.g.
                            // "out.stl" becomes "out.mv3d".
                            text = text.substring(0, text.length() - 4) + ".mv3d";
                            fields.elementAt(6).setText(text);
                        }
                    }
                }
            }
        }
        // Values must be read in exactly the order the fields were added in showDialog, since each
        // getNext call moves a separate counter for its field type.
        visuIndex = gd.getNextChoiceIndex(); // see array "visu"
        dxyz[0] = gd.getNextNumber();
        dxyz[1] = gd.getNextNumber();
        dxyz[2] = gd.getNextNumber();
        lthres = gd.getNextNumber();
        hthres = gd.getNextNumber();
        doSceneAdd = gd.getNextBoolean();
        doUnity = gd.getNextBoolean();
        transFilnam = gd.getNextString();
        doDisplayAxis = gd.getNextBoolean();
        appearIndex = gd.getNextChoiceIndex();
        doAcquire = gd.getNextBoolean();
        objectColorStr = gd.getNextString();
        if (objectColorStr.length() > 0)
        {
            // A parse failure is ignored and the previous array is kept, so a half-typed value
            // does not clear the color.
            try
            {
                objectColor = xInputArgs.parseNvariables(objectColorStr);
            } catch (Exception ignored)
            {
            }
        } else
        {
            // Clearing the text also clears the parsed color, so xAppearance uses its default
            // again.
            objectColor = null;
        }
        bgColorStr = gd.getNextString();
        if (bgColorStr.length() > 0)
        {
            try
            {
                bgColor = xInputArgs.parseNvariables(bgColorStr);
            } catch (Exception ignored)
            {
            }
        }
        // Lights are rebuilt only when parsing succeeds; an empty text keeps the old array.
        lightsAmbStr = gd.getNextString();
        if (lightsAmbStr.length() > 0)
        {
            double vals[] = null;
            try
            {
                vals = xInputArgs.parseNvariables(lightsAmbStr);
            } catch (Exception ignored)
            {
            }
            if (vals != null)
            {
                // Every three values form one light, and leftover values are dropped.
                int lights = vals.length / 3;
                lightsAmb = new double[lights][3];
                for (int li = 0; li < lights; li++)
                {
                    lightsAmb[li][0] = vals[3 * li + 0];
                    lightsAmb[li][1] = vals[3 * li + 1];
                    lightsAmb[li][2] = vals[3 * li + 2];
                }
            }
        }
        lightsDirStr = gd.getNextString();
        if (lightsDirStr.length() > 0)
        {
            double vals[] = null;
            try
            {
                vals = xInputArgs.parseNvariables(lightsDirStr);
            } catch (Exception ignored)
            {
            }
            if (vals != null)
            {
                int lights = vals.length / 3;
                lightsDir = new double[lights][3];
                for (int li = 0; li < lights; li++)
                {
                    lightsDir[li][0] = vals[3 * li + 0];
                    lightsDir[li][1] = vals[3 * li + 1];
                    lightsDir[li][2] = vals[3 * li + 2];
                }
            }
        }
        // The limits keep their previous values if the text does not parse.
        minmaxyzStr = gd.getNextString();
        if (minmaxyzStr.length() > 0)
        {
            try
            {
                minmaxyz = xInputArgs.parseNvariables(minmaxyzStr);
            } catch (Exception ignored)
            {
            }
        }
        // Sigmas apply only to the triangulated surface, where they size and drive the Gauss
        // filter.
        sigma[0] = gd.getNextNumber();
        sigma[1] = gd.getNextNumber();
        sigma[2] = gd.getNextNumber();
        bullets = gd.getNextBoolean();
        quali = (int) gd.getNextNumber();
        coneRad = gd.getNextNumber();
        // The radius source position is read here, and radiusImage uses it in run.
        sourcesListIndex = gd.getNextChoiceIndex();
        write2File = gd.getNextBoolean(); // write the objects to file
        // Read with the other values so that the path typed by the user is what viewing writes to.
        ofilnam = gd.getNextString();
        
        // the Gauss filter fields are enabled for the triangulated surface only,
        // the cone fields for the cones from skeleton only, and the output file
        // path only if the output is written to file
        Thread enableDisable = new EnableDisableThread(visuIndex, write2File, gd);
        // The enabled state of the fields is updated on a separate thread started for each change.
        enableDisable.start();
        //
        return true;
    }
    
    // this thread simply enables or disables some components depending on
    // the value of the selection choice of visuIndex and of write2File
    private static class EnableDisableThread extends Thread
    {
        /**
         * Copies of the values the dialog had at the time of the change.
         */
        private int visuIndex = 0;
        private boolean write2File = false;
        private GenericDialog gd;
        
        /**
         * idx is the visualization method and stlBool the write-to-file flag.
         */
        public EnableDisableThread(int idx, boolean stlBool, GenericDialog gd)
        {
            this.visuIndex = idx;
            this.write2File = stlBool;
            this.gd = gd;
        }
        
        /**
         * Each component's state is only changed when it differs, following the field index layout
         * of showDialog.
         */
        public void run()
        {
            // Numeric fields 5 to 7 are the Gauss sigmas, used only by the triangulated surface.
            @SuppressWarnings("unchecked")
            Vector<TextField> numeric = (Vector<TextField>) gd.getNumericFields();
            // Gauss filter fields
            if (visuIndex == 0)
            {
                if (!numeric.elementAt(5).isEnabled())
                {
                    numeric.elementAt(5).setEnabled(true);
                }
                if (!numeric.elementAt(6).isEnabled())
                {
                    numeric.elementAt(6).setEnabled(true);
                }
                if (!numeric.elementAt(7).isEnabled())
                {
                    numeric.elementAt(7).setEnabled(true);
                }
            } else
            {
                if (numeric.elementAt(5).isEnabled())
                {
                    numeric.elementAt(5).setEnabled(false);
                }
                if (numeric.elementAt(6).isEnabled())
                {
                    numeric.elementAt(6).setEnabled(false);
                }
                if (numeric.elementAt(7).isEnabled())
                {
                    numeric.elementAt(7).setEnabled(false);
                }
            }
            // cone options: bullets, quality, radius and source for cone radii
            @SuppressWarnings("unchecked")
            Vector<Checkbox> check = gd.getCheckboxes();
            @SuppressWarnings("unchecked")
            Vector<Choice> choices = gd.getChoices();
            // Checkbox 4 (bullets), numeric fields 8 and 9 (quality, radius) and choice 2 (radius
            // source) only matter for cones from skeleton.
            if (visuIndex == 2)
            {
                if (!check.elementAt(4).isEnabled())
                {
                    check.elementAt(4).setEnabled(true);
                }
                if (!numeric.elementAt(8).isEnabled())
                {
                    numeric.elementAt(8).setEnabled(true);
                }
                if (!numeric.elementAt(9).isEnabled())
                {
                    numeric.elementAt(9).setEnabled(true);
                }
                if (!choices.elementAt(2).isEnabled())
                {
                    choices.elementAt(2).setEnabled(true);
                }
            } else
            {
                if (check.elementAt(4).isEnabled())
                {
                    check.elementAt(4).setEnabled(false);
                }
                if (numeric.elementAt(8).isEnabled())
                {
                    numeric.elementAt(8).setEnabled(false);
                }
                if (numeric.elementAt(9).isEnabled())
                {
                    numeric.elementAt(9).setEnabled(false);
                }
                if (choices.elementAt(2).isEnabled())
                {
                    choices.elementAt(2).setEnabled(false);
                }
            }
            //
            @SuppressWarnings("unchecked")
            Vector<TextField> fields = gd.getStringFields(); // text fields
            // String field 6 is the output path, editable only while write-to-file is set.
            if (write2File)
            {
                // if the user decides to write the output then enable the output file
                if (!fields.elementAt(6).isEnabled())
                {
                    fields.elementAt(6).setEnabled(true);
                }
            } else
            {
                // if the user does not decide to write the output then disable the output file
                if (fields.elementAt(6).isEnabled())
                {
                    fields.elementAt(6).setEnabled(false);
                }
            }
        }
    }
    
    /** Reports the status of the processes on each tick of the monitor timer
     */
    public void actionPerformed(ActionEvent e)
    {
        // Only ticks of the monitor timer are handled; the same listener gets no other events in
        // the shown code.
        if (e.getSource() == monitor)
        {
            String message = "";
            // Messages and progress values depend on the method and on the phase character; a
            // phase not listed for a method leaves the message empty.
            switch (visuIndex)
            {
                case 0:
                    switch (procTrk)
                    {
                        case 'M':
                            message = "marching cubes...";
                            IJ.showProgress(43, 100);
                            break;
                        case 'F':
                            message = "Gauss filter...";
                            IJ.showProgress(29, 100);
                            break;
                        case 'W':
                            message = "write to .stl-file...";
                            IJ.showProgress(57, 100);
                            break;
                        case 'G':
                            message = "update list of groups...";
                            IJ.showProgress(71, 100);
                            break;
                        case 'V':
                            message = "visualize all groups...";
                            IJ.showProgress(86, 100);
                            break;
                        // '0' is the initial phase before viewing sets any other.
                        case '0':
                            message = "triangulate surface...";
                            IJ.showProgress(14, 100);
                            break;
                    }
                    break;
                case 1:
                    switch (procTrk)
                    {
                        case 'A':
                            message = "generate Artzy surface...";
                            IJ.showProgress(29, 100);
                            break;
                        case 'W':
                            message = "write to .stl-file...";
                            IJ.showProgress(43, 100);
                            break;
                        case 'C':
                            message = "convert Artzy surface to groups...";
                            IJ.showProgress(57, 100);
                            break;
                        case 'G':
                            message = "update list of groups...";
                            IJ.showProgress(71, 100);
                            break;
                        case 'V':
                            message = "visualize all groups...";
                            IJ.showProgress(86, 100);
                            break;
                        case '0':
                            message = "create voxel surface...";
                            IJ.showProgress(14, 100);
                            break;
                    }
                    break;
                case 2:
                    switch (procTrk)
                    {
                        case 'S':
                            message = "get skeleton mask...";
                            IJ.showProgress(29, 100);
                            break;
                        case 'W':
                            message = "write to .mv3d-file...";
                            IJ.showProgress(43, 100);
                            break;
                        case 'C':
                            message = "convert skeleton to cone structure...";
                            IJ.showProgress(57, 100);
                            break;
                        case 'G':
                            message = "update list of groups...";
                            IJ.showProgress(71, 100);
                            break;
                        case 'V':
                            message = "visualize all groups...";
                            IJ.showProgress(86, 100);
                            break;
                        case '0':
                            message = "create cones from skeleton...";
                            IJ.showProgress(14, 100);
                            break;
                    }
                    break;
            }
            // Shows the message of the current phase, or an empty status when none matched.
            IJ.showStatus(message);
        }
    }
}
