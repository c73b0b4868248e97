import ij.IJ;
import ij.ImageListener;
import ij.ImagePlus;
import ij.Macro;
import ij.WindowManager;
import ij.gui.GUI;
import ij.gui.ImageWindow;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.io.FileSaver;
import ij.plugin.filter.ThresholdToSelection;
import ij.plugin.frame.PlugInFrame;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.awt.Choice;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.PrintWriter;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import xjava.jcomponents.xAct;
import xjava.jcomponents.xyJFileChooser;
import xjava.morph.xMorphOps;
import xjava.morph.xnnMorphOps;
import xjava.region.xnRegGrow2D;
import xjava.utilities.xImageJhelp;
import xjava.utilities.xUnique;

// __________________________________________________________________________
/**   This program provides an engine for interactive segmentation of multiple
 * phases on images.  Up to 31 phases can be defined.<br>
 * Each phase is defined by a bit mask which can be created by some operations
 * on input images, namely by manual drawing using the selection buttons on the
 * ImageJ main toolbar, by thresholding, or by regular or constrained region
 * growing.  The bit masks can be modified by a set of logical operations,
 * i.e. boolean AND, OR, XOR, NOT, and by some morphological operations, i.e.
 * deleting small objects, deleting specified objects, erosion or dilation.<br>
 * Each bit mask is processed independently.  It can be selected by one of two
 * pulldown menus, one containing the phase names and the other one containing
 * the phase ID's.  The phase ID is important for the construction of the final
 * phase mask, as it defines the building order of the phases.  Thereby, two
 * phases may overlap on some areas, and the phases with larger ID's will then
 * overwrite the phases with lower ID's.<br>
 * After selection of a phase, the selected areas are marked by a transparent
 * blue overlay on the currently selected image that is being segmented.
 * A blue overlay thus represents the current state of the selected phase.
 * Whenever an operation is initiated - for instance by manual drawing by using
 * the selection buttons on the ImageJ main toolbar, by shifting the sliders
 * or by using the "Grow Region" button - a red overlay appears showing the
 * region that is currently active for one of the boolean operators AND, OR,
 * XOR.  Any of these operators are then working on the currently active region
 * for generation of the resulting mask.  For instance, if a red currently
 * active region is processed by "OR", the resulting region (now marked with
 * blue) will contain the previously defined phase mask, plus the red active
 * region.<br>
 * The input images that can be used for the thresholding and region growing
 * operations are basically all currently open images in ImageJ.  They can be
 * selected by the respective choice field ("Input Image"), or just by clicking
 * on it.  After selection, the currently active phase mask will be drawn onto
 * the active input image with a blue overlay.  Since multiple input images can
 * be taken for creating the phase masks, it is possible to create multiple
 * filtered versions of the image which is to be segmented.<br>
 * The resulting phase image can be written to a 32-bit TIFF image.  The phase
 * names and ID's are thereby written to the TIFF file as header information as
 * well.  Hence, a thereby stored phase image can be reloaded and further proc-
 * essed since after loading, the phase information reappears.  Loading the
 * phases is also possible from other images containing labels (e.g. from the
 * results of a clustering algorithm).  However, the number of phases may not
 * exceed 31 and if it does, just the initially detected 31 phases are loaded
 * only.<br>
 * The following user interfaces are available:<br>
 * 01 - "Phase Image" text field: contains the path to the resulting 32-bit TIFF
 *      image containing the phase masks.  If available, a 32-bit TIFF image
 *      that has been previously stored by using the "Store" button should be
 *      stored here.  If no image is available, a new image name can be speci-
 *      fied.  If a labeled image is available from elsewhere (e.g. an image
 *      created by the "Show Mask" button and stored to file, or a labeled
 *      image from a clustering procedure), such image can be specified here
 *      as well.  However, since it may not contain any phase information, the
 *      available phases are named "Class X" where X is a consecutive number.
 *      An image created by the "Show Mask" button in fact does also contain
 *      phase information.  Yet, images provided by "Show Mask" don't allow
 *      overlapping phases.  Please notice that an image will be overwritten by
 *      using the program specific format as soon as the store button has been
 *      activated.<br>
 * 02 - "Set Path" button: set path to the resulting 32-bit TIFF image
 *      containing the phase masks.  It is smart to set this path as a first
 *      step of the segmentation procedure.  Like this, the current segmentation
 *      work can be saved once in a while using the "Store" button.<br>
 * 03 - "Input Image" choice field: shows the choice list of all of all open
 *      images and gives the user the possibility to choose the current image
 *      where segmentation will be performed.  Selecting an open image with the
 *      left mouse button also switches the current choice to this image.<br>
 * 04 - "Lower Threshold" slider: selects the lower threshold for thresholding
 *      on the currently selected image.  Thresholding results in a red active
 *      region which then can be attached to the blue phase mask by using a
 *      logical operation (AND, OR, XOR, NOT).<br>
 * 05 - "Lower Threshold" text field: specifies the lower threshold for
 *      thresholding on the currently selected image.  Thresholding: see
 *      explatation in comment to "Lower Threshold" slider.<br>
 * 06 - "Upper Threshold" slider: selects the upper threshold for thresholding
 *      on the currently selected image.  Thresholding: see explatation in
 *      comment to "Lower Threshold" slider.<br>
 * 07 - "Upper Threshold" text field: specifies the upper threshold for
 *      thresholding on the currently selected image.  Thresholding: see
 *      explatation in comment to "Lower Threshold" slider.<br>
 * 08 - "Constraint" slider: selects the constraint value for constrained
 *      region growing.  The constraint is the diameter of the circle which
 *      is able to intrude into an area.  If the constraint value is zero,
 *      regular region growing without constraint is performed.  Region growing
 *      results in a red active region which then can be attached to the blue
 *      phase mask by using a logical operation (AND, OR, XOR, NOT).<br>
 * 09 - "Constraint" text field: specifies the constraint value for region
 *      growing.  Constraint region growing: see explatation in comment to
 *      "Constraint" slider.<br>
 * 10 - "Class" choice field: for choosing the currently active phase, For
 *      creating phases, see "New Class" button, for deleting them the "Delete
 *      Class" button.<br>
 * 11 - "Class" text field: for adjusting the name of the currently active
 *      phase.<br>
 * 12 - "Class ID" choice field: an ID is attached to each phase class.
 *      This ID defines the position of the phase when building up the phase
 *      sequence.  Buinding up a phase sequence starts at position zero.  Thus,
 *      masks of lower ID's might be overlayed by masks of higher ID's, if they
 *      overlap.<br>
 * 13 - "Class ID" text field: for adjusting the ID of the current class.  By
 *      changing the ID number, all remaining ID's are adjusted for achieving a
 *      proper sequence.<br>
 * 14 - "Size" text field: a) for setting the object size of regions that are
 *      deleted when using the "Delete Cruft" button, or b) for setting the
 *      erosion or dilation depth when using the "Erosion" or "Dilation" button.<br>
 * 15 - "Invert Display" check box: for dark regions in the image which is being
 *      segmented, the red or blue overlay becomes barely visible.  To overcome
 *      this, the currently active lookup dable can be switched from black-white
 *      to white-black and vice versa.  Note that this operation does not
 *      change the input image itself.<br>
 * 16 - "New Class" button: for creating new phase classes (see "Class" and
 *      "Class ID" choice and text fields.).<br>
 * 17 - "Delete Class" button: for deleting the currently selected phase
 *      class.  Pleas notice that by deleting a phase class, the information
 *      of the respective mask is deleted as well.<br>
 * 18 - "AND" button: an "and" operation is performed of the currently selected
 *      blue phase mask and of the previously created red active region.
 *      Red active regions can be created as described above by either
 *      manual drawing using the selection buttons on the ImageJ main
 *      toolbar, by thresholding, or by region growing, or by other
 *      operations.  The blue overlay is updated after the "and" operation is
 *      performed.<br>
 * 19 - "XOR" button: an "exclusive or" operation is performed of the currently
 *      selected blue phase mask and of the previously created red active
 *      region.  The blue overlay is then updated.<br>    
 * 20 - "OR" button: an "or" operation is performed of the currently
 *      selected blue phase mask and of the previously created red active
 *      region.  The blue overlay is then updated.<br>    
 * 21 - "NOT" button: a "not" operation is performed either on the blue
 *      (phase mask) or on the red (active region) mask, depending on whether
 *      the red or the blue mask is currently active.<br>    
 * 22 - "Show Mask" button: display the resulting phase image containing of all
 *      overlayed phases in a window.  If such a result window was opened
 *      before, a change in any mask will automatically be updated.<br>    
 * 23 - "Clear Mask" button: clear currently selected phase mask, i.e. set it to
 *      an empty mask.<br>
 * 24 - "Erosion" button: erode currently selected phase mask by the number of
 *      pixels given in the text field "Size".  The operation is performed
 *      either on the blue (phase mask) or on the red (active region) mask,
 *      depending on whether the red or the blue mask is currently active.<br>
 * 25 - "Dilation" button: dilate currently selected phase mask by the number
 *      of pixels given in the text field "Size".  The operation is performed
 *      either on the blue (phase mask) or on the red (active region) mask,
 *      depending on whether the red or the blue mask is currently active.<br>
 * 26 - "Grow Region" button: depending on the "Constraint" slider value, 
 *      performs either a regular region growing (if constraint is zero),
 *      or constrained region growing (if constraint is larger than zero).
 *      The constraint defines the diameter of the circle which is able to
 *      intrude into an area.  The region growing is performed on one or more
 *      points that are interactively defined by using ImageJ's "point or
 *      multi-points selection" feature.  Region growing allows either a blue
 *      or a red active mask.<br>
 * 27 - "Delete Region" button: deletes all regions that have previously
 *      been marked by using ImageJ's "point or multi-points selection"
 *      feature.  The pointed objects can eigher be masked or unmasked regions.<br>
 * 28 - "Delete Cruft" button: delete masked regions smaller than the size
 *      given by the text field "Size".  The regions can be deleted if either
 *      the blue or the red mask is active.  Since the output mask is always
 *      red, a subsequent boolean operation is subsequently required in order
 *      to apply the operation on the phase mask.<br>
 * 29 - "Undo" button: this operation enables undoing of up to 31 of the last 
 *      previous operations.  Deleting or creating new phases cannot be
 *      undone.  Whenever "Undo" is selected on a red mask (i.e. active region),
 *      the current active region is cleared.<br>
 * 30 - "Load" button: load the phases from the 32-bit TIFF image from which
 *      the path is specified in the "Phase Image" text field.<br>
 * 31 - "Store" button: writes all phases to 32-bit TIFF image.  The path to
 *      the new image must be specified with the "Phase Image" text field.<br>
 * 32 - "???" button: creates a text field containing this help information.<br>
 * 33 - "OK" button: displays the resulting phase image as if pressing the
 *      "Show Mask" button, and subsequently closes the segmentation tool.<br>
 * 34 - "Cancel" button: closes the segmentation tool and discards the current
 *      phase results.<br>
 * The following arguments (for macro) are available:<br>
 * 01 - phaseimage=<path>: sets the path to the phase image<br>
 * 02 - load: loads the phase image it its path has been set<br>
 * Tricks:<br>
 * 01 - You probably want to copy a mask from a phase to another phase.
 *      Proceed as follows:<br>
 *        - set "Class" choice field to the class where you want to copy from<br>
 *        - set "Size" to zero<br>
 *        - press "Delete Cruft" button: the mask of this class gets red<br>
 *        - set "Class" choice field to the class where you want to copy to<br>
 *        - press "OR" button: the mask will be added to this class<br>
 *        - or press "XOR" button: the mask will be removed to this class<br>
 * 
 * References:<br>
 * 01 - "Influence of compaction on the interfacial transition zone and the
 *      permeability of concrete", Cement and Concrete Research 36,
 *      pp.1425-1433, 2006<br>
 * 02 - "Influence of cement type on ITZ porosity and chloride resistance on
 *      self-compacting concrete", Cement & Concrete Composites 32,
 *      pp.116-120, 2010<br>
 *
/**______________________________________________________________________________*/
public class xSegment_Phases extends PlugInFrame
           implements ActionListener, ChangeListener, ItemListener,
           DocumentListener, ImageListener, FocusListener, KeyListener {

  // Initial parameter definitions
  private static final int CHOIN = 0;
  private static final int CHOCN = CHOIN+1;
  private static final int CHOID = CHOCN+1;
  private static final int SLILT = 0;
  private static final int SLIHT = SLILT+1;
  private static final int SLICS = SLIHT+1;
  private static final int TEXPI = 0;
  private static final int TEXLT = TEXPI+1;
  private static final int TEXHT = TEXLT+1;
  private static final int TEXCS = TEXHT+1;
  private static final int TEXCT = TEXCS+1;
  private static final int TEXCN = TEXCT+1;
  private static final int TEXMT = TEXCN+1;
  private static final int CHEIN = 0;
  private static final int BUTSPA = 0;
  private static final int BUTAND = BUTSPA+1;
  private static final int BUTLOR = BUTAND+1;
  private static final int BUTXOR = BUTLOR+1;
  private static final int BUTNOT = BUTXOR+1;
  private static final int BUTNCL = BUTNOT+1;
  private static final int BUTDCL = BUTNCL+1;
  private static final int BUTSHM = BUTDCL+1;
  private static final int BUTCLM = BUTSHM+1;
  private static final int BUTERO = BUTCLM+1;
  private static final int BUTDIL = BUTERO+1;
  private static final int BUTGRE = BUTDIL+1;
  private static final int BUTDRE = BUTGRE+1;
  private static final int BUTDCR = BUTDRE+1;
  private static final int BUTUND = BUTDCR+1;
  private static final int BUTLOA = BUTUND+1;
  private static final int BUTSTO = BUTLOA+1;
  private static final int BUTOOK = BUTSTO+1;
  private static final int BUTCAN = BUTOOK+1;
  private static final float OVER_BRIGHT = (float) 0.4;

  /**
   * Bit position, inside every iiMsk word, of the phase at list position i of the class choices.
   * The phase at position 0 uses bit 7 (value 128) and the one at position 1 uses bit 15. The
   * static helpers receive this same table as bits or vals.
   */
  public static final int[] CHOICE_IND_TAB = {7, 15, 23, 6, 14, 22, 5, 13, 21, 4, 12, 20, 3, 11, 19, 2, // 16
                                              10, 18, 1, 9, 17, 0, 8, 16, 24, 25, 26, 27, 28, 29, 30, 31}; // 16+16=32
  /**
   * Display colors, indexed by phase ID rather than by list position. A pixel whose highest phase
   * has ID 3 is drawn as COLORS[3].
   */
  public static final int[] COLORS = {Color.RED.getRGB(), Color.GREEN.getRGB(), Color.BLUE.getRGB(), Color.CYAN.getRGB(),
                                      Color.MAGENTA.getRGB(), Color.YELLOW.getRGB(), Color.ORANGE.getRGB(), Color.PINK.getRGB(),
                                      (new Color(  0, 255, 144)).getRGB(), (new Color(192,   0, 255)).getRGB(),
                                      (new Color(255,   0, 192)).getRGB(), (new Color(192, 255,   0)).getRGB(),
                                      (new Color(  0, 192, 255)).getRGB(), (new Color(192, 255, 192)).getRGB(),
                                      (new Color(192, 192, 255)).getRGB(), (new Color(144,   0,   0)).getRGB(),
                                      (new Color(  0, 144,   0)).getRGB(), (new Color( 64,  64, 128)).getRGB(),
                                      (new Color(128, 128,   0)).getRGB(), (new Color(  0, 112, 112)).getRGB(),
                                      (new Color(128,   0, 128)).getRGB(), (new Color(128,  64,  64)).getRGB(),
                                      (new Color(192, 128,   0)).getRGB(), (new Color(0  , 192, 128)).getRGB(),
                                      (new Color(128,   0, 192)).getRGB(), (new Color(192,   0, 128)).getRGB(),
                                      (new Color(128, 192,   0)).getRGB(), (new Color(  0, 128, 192)).getRGB(),
                                      (new Color(128, 192, 128)).getRGB(), (new Color(128, 128, 192)).getRGB(),
                                      (new Color(128,  64, 255)).getRGB(), (new Color(255, 128,  64)).getRGB(),
                                      (new Color(128, 255, 128)).getRGB()} ;
  /**
   * Threshold slider mapping: image value = slidMin + sliderValue*slidFkt.
   */
  private double slidMin = 0.0;
  private double slidFkt = 1.0;
  private JPanel jPanel = null;
  private JButton[] jButton = new JButton[19];
  private JSlider[] jSlider = new JSlider[3];
  private Choice[] choice   = new Choice[3];
  private JCheckBox[] checkbox  = new JCheckBox[1];
  private JTextField[] jTextField = new JTextField[7];
  private static String[] sourcesList = new String[0];
  private int[] openImaList ;
  private int previousID ;
  public  static Frame instance;
  private String phaseFilnam = "";
  private int mx, my;
  private int mz;
  /**
   * Size of the stored masks. It may be larger than the current input image (mx, my).
   */
  private int bmx, bmy;
  private int bmz;
  private int typ, nSlic;
  private int numBands;
  private float[] fdata = null;
  private int[] idata = null;
  /**
   * One int per pixel with one bit per phase. Which bit belongs to which phase is given by
   * CHOICE_IND_TAB and the list position. This is the state that Store writes.
   */
  private int[] iiMsk;
  private int bckNum = 0;
  private int bckInd = 0;
  /**
   * Phase list position recorded for each of the 31 history slots.
   */
  private int[] bckPlanes;
  /**
   * Undo history: slot n is bit n of every word, so 31 slots use bits 0..30.
   */
  private int[] bckIiMsk;
  private ImageProcessor nip;
  /**
   * Blue mask: the working copy of the selected phase. 0 means unset and 0xff means set, and any
   * non-zero byte counts as set. It is written back into iiMsk whenever a command sets
   * changedImage.
   */
  private byte[] bbMsk;
  /**
   * Red active region, the operand of AND, OR and XOR. It covers the box roiX, roiY, roiW, roiH.
   * Threshold and NOT make it full image size.
   */
  private byte[] roiMsk;
  /**
   * Mask of the last point selection, used as seeds by Grow Region and Delete Region.
   */
  private byte[] roiMskPnt;
  private int roiX = -1;
  private int roiY = -1;
  private int roiW = -1;
  private int roiH = -1;
  private int roiXpnt = -1;
  private int roiYpnt = -1;
  private int roiWpnt = -1;
  private int roiHpnt = -1;
  /**
   * Set while a Runner executes a command. Runners started meanwhile drop their command.
   */
  private boolean threadBusy = false;
  boolean winOpen = false;
  private ImagePlus[] imps;
  private ImagePlus curImp;
  private ImagePlus oldImp;
  private int  currInd;
  private ImagePlus iiMskImp = null;
  private int[] colIiMsk;
  private ImageWindow iwin;
  /**
   * Re-entry guard. A call made while another is in progress returns null, and callers then keep
   * their previous fdata.
   */
  private boolean imaPixelsRunning = false;
  /**
   * True while the red region is the operand shown and the one that erosion, dilation, Undo and
   * Delete Region act on.
   */
  private boolean rotAktiv;
  public static xSegment_Phases ps;
  private xImageJhelp hlp;
  private String hlpText =
//       ---|---------------------72 characters-------------------------------|
      "This program provides an engine for interactive segmentation of multiple \n"
    + "phases on images.  Up to 31 phases can be defined.\n"
    + "\n"
    + "Each phase is defined by a bit mask which can be created by some \n"
    + "operations on input images, namely by manual drawing using the \n"
    + "selection buttons on the ImageJ main toolbar, by thresholding, or by \n"
    + "regular or constrained region growing.  The bit masks can be modified \n"
    + "by a set of logical operations, i.e. boolean AND, OR, XOR, NOT, and by \n"
    + "some morphological operations, i.e. deleting small objects, deleting \n"
    + "specified objects, erosion or dilation.  \n"
    + "\n"
    + "Each bit mask is processed independently.  It can be selected by one of \n"
    + "two pulldown menus, one containing the phase names and the other one \n"
    + "containing the phase ID's.  The phase ID is important for the \n"
    + "construction of the final phase mask, as it defines the building order \n"
    + "of the phases.  Thereby, two phases may overlap on some areas, and \n"
    + "the phases with larger ID's will then overwrite the phases with lower \n"
    + "ID's.  \n"
    + "\n"
    + "After selection of a phase, the selected areas are marked by a \n"
    + "transparent blue overlay on the currently selected image that is being \n"
    + "segmented.  A blue overlay thus represents the current state of the \n"
    + "selected phase.  Whenever an operation is initiated - for instance by \n"
    + "manual drawing by using the selection buttons on the ImageJ main \n"
    + "toolbar, by shifting the sliders or by using the \"Grow Region\" \n"
    + "button - a red overlay appears showing the region that is currently \n"
    + "active for one of the boolean operators AND, OR, XOR.  Any of these \n"
    + "operators are then working on the currently active region for generation \n"
    + "of the resulting mask.  For instance, if a red currently active region \n"
    + "is processed by \"OR\", the resulting region (now marked with blue) \n"
    + "will contain the previously defined phase mask, plus the red active \n"
    + "region.\n"
    + "\n"
    + "The input images that can be used for the thresholding and region \n"
    + "growing operations are basically all currently open images in ImageJ.  \n"
    + "They can be selected by the respective choice field (\"Input Image\"), \n"
    + "or just by clicking on it.  After selection, the currently active phase \n"
    + "mask will be drawn onto the active input image with a blue overlay.  \n"
    + "Since multiple input images can be taken for creating the phase masks, \n"
    + "it is possible to create multiple filtered versions of the image which \n"
    + "is to be segmented.\n"
    + "\n"
    + "The resulting phase image can be written to a 32-bit TIFF image.  The \n"
    + "phase names and ID's are thereby written to the TIFF file as header \n"
    + "information as well.  Hence, a thereby stored phase image can be \n"
    + "reloaded and further processed since after loading, the phase \n"
    + "information reappears.  Loading the phases is also possible from other \n"
    + "images containing labels (e.g. from the results of a clustering \n"
    + "algorithm).  However, the number of phases may not exceed 31 and if it \n"
    + "does, just the initially detected 31 phases are loaded only.\n"
    + "\n"
    + "The following user interfaces are available:\n"
    + " 1 - \"Phase Image\" text field: contains the path to the resulting \n"
    + "     32-bit TIFF image containing the phase masks.  If available, a \n"
    + "     32-bit TIFF image that has been previously stored by using the \n"
    + "     \"Store\" button should be stored here.  If no image is available, \n"
    + "     a new image name can be specified.  If a labeled image is available \n"
    + "     from elsewhere (e.g. an image created by the \"Show Mask\" button \n"
    + "     and stored to file, or a labeled image from a clustering procedure), \n"
    + "     such image can be specified here as well.  However, since it may not \n"
    + "     contain any phase information, the available phases are named \n"
    + "     \"Class X\" where X is a consecutive number.  An image created by \n"
    + "     the \"Show Mask\" button in fact does also contain phase \n"
    + "     information.  Yet, images provided by \"Show Mask\" don't allow \n"
    + "     overlapping phases.  Please notice that an image will be overwritten \n"
    + "     by using the program specific format as soon as the store button has \n"
    + "     been activated.\n"
    + " 2 - \"Set Path\" button: set path to the resulting 32-bit TIFF image \n"
    + "     containing the phase masks.  It is smart to set this path as a \n"
    + "     first step of the segmentation procedure.  Like this, the current \n"
    + "     segmentation work can be saved once in a while using the \"Store\" \n"
    + "     button.\n"
    + " 3 - \"Input Image\" choice field: shows the choice list of all of all \n"
    + "     open images and gives the user the possibility to choose the current \n"
    + "     image where segmentation will be performed.  Selecting an open \n"
    + "     image with the left mouse button also switches the current choice \n"
    + "     to this image.\n"
    + " 4 - \"Lower Threshold\" slider: selects the lower threshold for \n"
    + "     thresholding on the currently selected image.  Thresholding results \n"
    + "     in a red active region which then can be attached to the blue phase \n"
    + "     mask by using a logical operation (AND, OR, XOR, NOT).\n"
    + " 5 - \"Lower Threshold\" text field: specifies the lower threshold for \n"
    + "     thresholding on the currently selected image.  Thresholding: \n"
    + "     see explatation in comment to \"Lower Threshold\" slider.\n"
    + " 6 - \"Upper Threshold\" slider: selects the upper threshold for \n"
    + "     thresholding on the currently selected image.  Thresholding: \n"
    + "     see explatation in comment to \"Lower Threshold\" slider.\n"
    + " 7 - \"Upper Threshold\" text field: specifies the upper threshold for \n"
    + "     thresholding on the currently selected image.  Thresholding: \n"
    + "     see explatation in comment to \"Lower Threshold\" slider.\n"
    + " 8 - \"Constraint\" slider: selects the constraint value for constrained \n"
    + "     region growing.  The constraint is the diameter of the circle which \n"
    + "     is able to intrude into an area.  If the constraint value is zero, \n"
    + "     regular region growing without constraint is performed.  Region \n"
    + "     growing results in a red active region which then can be attached \n"
    + "     to the blue phase mask by using a logical operation (AND, OR, \n"
    + "     XOR, NOT).\n"
    + " 9 - \"Constraint\" text field: specifies the constraint value for region \n"
    + "     growing.  Constraint region growing: see explatation in comment to \n"
    + "     \"Constraint\" slider.\n"
    + "10 - \"Class\" choice field: for choosing the currently active phase, For \n"
    + "     creating phases, see \"New Class\" button, for deleting them the \n"
    + "     \"Delete Class\" button.\n"
    + "11 - \"Class\" text field: for adjusting the name of the currently active \n"
    + "     phase.\n"
    + "12 - \"Class ID\" choice field: an ID is attached to each phase class.  \n"
    + "     This ID defines the position of the phase when building up the phase \n"
    + "     sequence.  Buinding up a phase sequence starts at position zero.  \n"
    + "     Thus, masks of lower ID's might be overlayed by masks of higher \n"
    + "     ID's, if they overlap.\n"
    + "13 - \"Class ID\" text field: for adjusting the ID of the current class.  \n"
    + "     By changing the ID number, all remaining ID's are adjusted for \n"
    + "     achieving a proper sequence.\n"
    + "14 - \"Size\" text field: a) for setting the object size of regions that \n"
    + "     are deleted when using the \"Delete Cruft\" button, or b) for \n"
    + "     setting the erosion or dilation depth when using the \"Erosion\" \n"
    + "     or \"Dilation\" button.\n"
    + "15 - \"Invert Display\" check box: for dark regions in the image which \n"
    + "     is being segmented, the red or blue overlay becomes barely visible.  \n"
    + "     To overcome this, the currently active lookup dable can be switched \n"
    + "     from black-white to white-black and vice versa.  Note that this \n"
    + "     operation does not change the input image itself.\n"
    + "16 - \"New Class\" button: for creating new phase classes (see \"Class\" \n"
    + "     and \"Class ID\" choice and text fields.).\n"
    + "17 - \"Delete Class\" button: for deleting the currently selected phase \n"
    + "     class.  Pleas notice that by deleting a phase class, the information \n"
    + "     of the respective mask is deleted as well.\n"
    + "18 - \"AND\" button: an \"and\" operation is performed of the currently \n"
    + "     selected blue phase mask and of the previously created red active \n"
    + "     region.  Red active regions can be created as described above by \n"
    + "     either manual drawing using the selection buttons on the ImageJ \n"
    + "     main toolbar, by thresholding, or by region growing, or by other \n"
    + "     operations.  The blue overlay is updated after the \"and\" operation \n"
    + "     is performed.\n"
    + "19 - \"XOR\" button: an \"exclusive or\" operation is performed of the \n"
    + "     currently selected blue phase mask and of the previously created \n"
    + "     red active region.  The blue overlay is then updated.\n"
    + "20 - \"OR\" button: an \"or\" operation is performed of the currently \n"
    + "     selected blue phase mask and of the previously created red active \n"
    + "     region.  The blue overlay is then updated.\n"
    + "21 - \"NOT\" button: a \"not\" operation is performed either on the \n"
    + "     blue (phase mask) or on the red (active region) mask, depending \n"
    + "     on whether the red or the blue mask is currently active.\n"
    + "22 - \"Show Mask\" button: display the resulting phase image containing \n"
    + "     of all overlayed phases in a window.  If such a result window was \n"
    + "     opened before, a change in any mask will automatically be updated.\n"
    + "23 - \"Clear Mask\" button: clear currently selected phase mask, i.e. \n"
    + "     set it to an empty mask.\n"
    + "24 - \"Erosion\" button: erode currently selected phase mask by the \n"
    + "     number of pixels given in the text field \"Size\".  The operation \n"
    + "     is performed either on the blue (phase mask) or on the red (active \n"
    + "     region) mask, depending on whether the red or the blue mask is \n"
    + "     currently active.\n"
    + "25 - \"Dilation\" button: dilate currently selected phase mask by the \n"
    + "     number of pixels given in the text field \"Size\".  The operation \n"
    + "     is performed either on the blue (phase mask) or on the red (active \n"
    + "     region) mask, depending on whether the red or the blue mask is \n"
    + "     currently active.\n"
    + "26 - \"Grow Region\" button: depending on the \"Constraint\" slider \n"
    + "     value, performs either a regular region growing (if constraint is \n"
    + "     zero), or constrained region growing (if constraint is larger than \n"
    + "     zero).  The constraint defines the diameter of the circle which is \n"
    + "     able to intrude into an area.  The region growing is performed on \n"
    + "     one or more points that are interactively defined by using ImageJ's \n"
    + "     \"point or multi-points selection\" feature.  Region growing allows \n"
    + "     either a blue or a red active mask.\n"
    + "27 - \"Delete Region\" button: deletes all regions that have previously \n"
    + "     been marked by using ImageJ's \"point or multi-points selection\" \n"
    + "     feature.  The pointed objects can eigher be masked or unmasked \n"
    + "     regions.\n"
    + "28 - \"Delete Cruft\" button: delete masked regions smaller than the size \n"
    + "     given by the text field \"Size\".  The regions can be deleted if \n"
    + "     either the blue or the red mask is active.  Since the output mask is \n"
    + "     always red, a subsequent boolean operation is subsequently required \n"
    + "     in order to apply the operation on the phase mask.\n"
    + "29 - \"Undo\" button: this operation enables undoing of up to 31 of the \n"
    + "     last previous operations.  Deleting or creating new phases cannot \n"
    + "     be undone.  Whenever \"Undo\" is selected on a red mask (i.e. active \n"
    + "     region), the current active region is cleared.\n"
    + "30 - \"Load\" button: load the phases from the 32-bit TIFF image from \n"
    + "     which the path is specified in the \"Phase Image\" text field.\n"
    + "31 - \"Store\" button: writes all phases to 32-bit TIFF image.  The path \n"
    + "     to the new image must be specified with the \"Phase Image\" text \n"
    + "     field.\n"
    + "32 - \"???\" button: creates a text field containing this help \n"
    + "     information.\n"
    + "33 - \"OK\" button: displays the resulting phase image as if pressing \n"
    + "     the \"Show Mask\" button, and subsequently closes the segmentation \n"
    + "     tool.\n"
    + "34 - \"Cancel\" button: closes the segmentation tool and discards the \n"
    + "     current phase results.\n"
    + "\n"
    + "The following arguments (for macro) are available:\n"
    + " 1 - phaseimage=<path>: sets the path to the phase image\n"
    + " 2 - load: loads the phase image it its path has been set\n"
    + "\n"
    + "Tricks:\n"
    + " 1 - You probably want to copy a mask from a phase to another phase.  \n"
    + "     Proceed as follows:\n"
    + "     - set \"Class\" choice field to the class where you want to copy from\n"
    + "     - set \"Size\" to zero\n"
    + "     - press \"Delete Cruft\" button: the mask of this class gets red\n"
    + "     - set \"Class\" choice field to the class where you want to copy to\n"
    + "     - press \"OR\" button: the mask will be added to this class\n"
    + "     - or press \"XOR\" button: the mask will be removed to this class\n"
    + "     \n"
    + "     References:\n"
    + " 1 - Korver K., Tallis D., Ruvo M., Pennick F., \"Influence of \n"
    + "     compaction on the interfacial transition zone and the permeability \n"
    + "     of concrete\", Cement and Concrete Research 36, pp.1425-1433, 2006\n"
    + " 2 - Korver K., Odell S., Tallis D., \"Influence of cement type on ITZ \n"
    + "     porosity and chloride resistance on self-compacting concrete\", \n"
    + "     Cement & Concrete Composites 32, pp.116-120, 2010\n";
    

  // ..........................................................................
  /** This program provides an engine for interactive segmentation of multiple
   * phases on images.
  /**______________________________________________________________________________*/
  public xSegment_Phases() {
    super("Segment Phases");

    // Only one frame at a time. A second construction brings the first frame to the front and
    // returns without initializing itself.
    if (instance != null) {
      instance.toFront();
      return;
    }

    instance = this;
    addKeyListener(IJ.getInstance());
    
    ImagePlus tmp = WindowManager.getCurrentImage();
    // The phase window is never taken as an input image.
    if (tmp != iiMskImp) {
      oldImp = curImp;
      curImp = tmp;
    }

    ImagePlus.addImageListener(this);
    // Signals that the frame is shown, the initialization below waits for it
    this.addWindowListener(new WindowAdapter() {
      public void windowOpened(WindowEvent e) {
        winOpen = true;
      }
    });

    jPanel = initJPanel();
    this.add(jPanel);
    this.pack();
    GUI.center(this);
    this.setVisible(true);
    this.show();

// Set panel to wanted position.
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    double screenWidth  = screenSize.getWidth();
    double screenHeight = screenSize.getHeight();
    Point pos = this.getLocationOnScreen() ;
    // Placed 500 pixels to the right of and 8 below the centered position, then moved back so the
    // frame stays on screen.
    int xoff = (int) pos.getX()+500;
    int yoff = (int) pos.getY()+  8;
    if (xoff + instance.getWidth() > screenWidth) {
      xoff = (int) screenWidth - (int) instance.getWidth();
    }
    if (yoff + instance.getHeight() > screenHeight) {
      yoff = (int) screenHeight - (int) instance.getHeight();
    }
    this.setLocation(new Point(xoff, yoff));
    this.setResizable(false);

// Initialize content of frame
    openImaList = WindowManager.getIDList() ;  // IDs of currently opened images
    if (openImaList == null) openImaList = new int[0];
    sourcesList = new String[openImaList.length];
    int i, j;
    ImagePlus imp;
    j = 0;
    imps = new ImagePlus[openImaList.length];
    for (i=0; i<openImaList.length; i++) {
      imp = WindowManager.getImage(openImaList[i]);
      imps[i] = imp;
      imp.getWindow().addFocusListener(this);
      imp.getWindow().addKeyListener(this);
      // currInd is counted only over non-null images, matching the entries of sourcesList.
      if (imp == tmp) currInd = j;
      if (imp != null) sourcesList[j++] = getLabel(imp);
    }
    if (sourcesList.length == 0) sourcesList = new String[0];
    // The choice is filled only after windowOpened has set winOpen, polling once per second.
    while (!winOpen) {
      try { Thread.sleep(1000); } catch (InterruptedException e) {throw new AssertionError(e);}
    }
    choice[CHOIN].removeAll();
    for (i=0; i<sourcesList.length; i++) {
      String choiString = "i" + i + "    " + sourcesList[i];
      choice[CHOIN].add(choiString);
    }
    if (choice[CHOIN].getItemCount() > 0)
      choice[CHOIN].select(currInd);

// Get pixels of current image into 1D array fdata and read out some info about the data
    Object[] iref = getImaPixels();
    if (iref != null && iref[0] instanceof float[]) fdata = (float[]) iref[0];

// Read macro options
    if (IJ.macroRunning()) {
      String options = Macro.getOptions();
      if (options != null) {
        phaseFilnam = Macro.getValue(options, "phaseimage", "");
        // Detached: the field's events would reset phaseFilnam from other threads, also to the empty text.
        jTextField[TEXPI].getDocument().removeDocumentListener(this);
        jTextField[TEXPI].setText(phaseFilnam);
        jTextField[TEXPI].getDocument().addDocumentListener(this);
        for(i=0; i<imps.length; i++) imps[i].unlock();
        if (phaseFilnam.length() > 0) {
          jButton[BUTLOA].setEnabled(true);
          jButton[BUTSTO].setEnabled(true);
        }
      }
      // options is non-null here, because phaseFilnam can be non-empty only when it was read from
      // options. "load" is recognized as the first word or after a space.
      if (   phaseFilnam.length() > 0
          && ( options.startsWith("load") || options.indexOf(" load") >= 0 ) ) {
        // Waits until no command is running, because Load would otherwise be dropped.
        do {
          try { Thread.sleep(1000); } catch (InterruptedException e) {throw new AssertionError(e);}
        } while (threadBusy);
        new Runner(this, "Load", imps[currInd], null, this);
      }
    }
  }



  // .........................................................................
  /** Gives the label to be put to a choice box that allows the user to identify
   * an image and select the image of his choice; Used to put a label on the
   * choice box of possibly inputted images. */
  private static String getLabel(ImagePlus imp) {

    // The label is the directory plus the title, and the title is not added again when the
    // directory already contains it. Images without file info show their title, size, slice count,
    // type, channel count and frame count.
    if (imp == null) return null;
    String label = "";
    if (imp.getOriginalFileInfo() != null) {
      if (   (imp.getOriginalFileInfo() != null)
          && (imp.getOriginalFileInfo().directory != null) ) {
        label += imp.getOriginalFileInfo().directory.replace('\\','/');
      }
      if (   (label.indexOf(imp.getTitle()) < 0)
          || (label.trim().length() == 0        ) ) {
        label += imp.getTitle();
      }
    } else if (imp.getImage() != null && imp.getFileInfo() != null) {
      if (   (imp.getOriginalFileInfo() != null)
          && (imp.getOriginalFileInfo().directory != null) ) {
        label += imp.getFileInfo().directory.replace('\\','/');
      }
      if (   (label.indexOf(imp.getTitle()) < 0)
          || (label.trim().length() == 0        ) ) {
        label += imp.getTitle();
      }
    } else {
      label = label + imp.getTitle() + " " + imp.getWidth()     + " x " + imp.getHeight()  + " x "
                    + imp.getNSlices() + ", " + imp.getType() + ", "   + imp.getNChannels() + ", "
                    + imp.getNFrames();
    }

    return label;
  }



  // .........................................................................
  private JPanel initJPanel() {
    if (jPanel == null) {
      jPanel = new JPanel();
      jPanel.setLayout(new GridBagLayout());

      int[] anchor     = {GridBagConstraints.WEST};
      int[] anchorEast = {GridBagConstraints.EAST};
      int[] fill       = {GridBagConstraints.VERTICAL};

      addJLabel("Phase Image"       , new int[] {0, 0}, anchor) ;
      addJLabel("Input Image"       , new int[] {0, 1}, anchor) ;
      addJLabel("Lower Threshold"   , new int[] {0, 2}, anchor) ;
      addJLabel("Upper Threshold"   , new int[] {0, 3}, anchor) ;
      addJLabel("Constraint"        , new int[] {0, 4}, anchor) ;
      addJLabel("Class ID"          , new int[] {0, 6}, anchor) ;
      addJLabel("Size"              , new int[] {0, 8}, anchor) ;
      addJLabel("Invert Display  "  , new int[] {1, 8}, anchorEast) ;

      addSlider(SLILT, null, new int[] {1, 2}, anchor, new int[] {0}, fill, new int[] {  0,255},50,50,10) ;
      addSlider(SLIHT, null, new int[] {1, 3}, anchor, null, fill, new int[] {  0,255},50,50,10) ;
      addSlider(SLICS, null, new int[] {1, 4}, anchor, null, fill, new int[] {  0, 32}, 4, 4, 1) ;

      // Index 0 is CHOIN.
      addChoice   (     0, new int[] {1, 1}, anchor, new int[] {165}) ;
      addChoice   (CHOCN , new int[] {1, 6}, anchor, new int[] {165}) ;
      addChoice   (CHOID , new int[] {2, 6}, anchor, new int[] { 35}) ;
     
      addJCheckbox(     0, new int[] {2, 8}, anchor) ;

      addJTextField(     0,  null, new int[] {1, 0}, anchor, new int[] {190}, fill, false ) ;
      addJTextField(TEXLT , "0", new int[] {2, 2}, anchor, new int[] { 60}, fill, true  ) ;
      addJTextField(TEXHT , "0", new int[] {2, 3}, anchor, new int[] { 60}, fill, true  ) ;
      addJTextField(TEXCS , "0", new int[] {2, 4}, anchor, new int[] { 60}, fill, true  ) ;
      addJTextField(TEXCT ,  null, new int[] {1, 7}, anchor, new int[] {190}, fill, false ) ;
      addJTextField(TEXCN ,  null, new int[] {2, 7}, anchor, new int[] { 60}, fill, false ) ;
      addJTextField(TEXMT , "1", new int[] {1, 8}, anchor, new int[] { 60}, fill, false ) ;

      addJButton  (     0, "Set Path"   , new int[] {2, 0},  null                ) ;
      // Some cells are shared and separated only by anchor. For example, AND (east) and Delete
      // Class (west) both sit at (1,9).
      addJButton  (BUTAND, "AND"        , new int[] {1, 9},  anchorEast          ) ;
      addJButton  (BUTLOR, "OR"         , new int[] {1,10},  anchorEast          ) ;
      addJButton  (BUTXOR, "XOR"        , new int[] {2, 9},  anchorEast          ) ;
      addJButton  (BUTNOT, "NOT"        , new int[] {2,10},  anchorEast          ) ;
      addJButton  (BUTNCL, "New Class"  , new int[] {0, 9},  anchor              ) ;
      addJButton  (BUTDCL, "Delete Class",new int[] {1, 9},  anchor              ) ;
      addJButton  (BUTSHM, "Show Mask"  , new int[] {0,10},  anchor              ) ;
      addJButton  (BUTCLM, "Clear Mask" , new int[] {1,10},  anchor              ) ;
      addJButton  (BUTERO, "Erosion"    , new int[] {0,11},  anchor              ) ;
      addJButton  (BUTDIL, "Dilation"   , new int[] {0,12},  anchor              ) ;
      addJButton  (BUTGRE, "Grow Region", new int[] {1,11},  anchor              ) ;
      addJButton  (BUTDRE, "Delete Region", new int[] {1,12},  anchor            ) ;
      addJButton  (BUTDCR, "Delete Cruft", new int[] {1,11},  anchorEast         ) ;
      addJButton  (BUTUND, "Undo"       , new int[] {2,11},  anchorEast          ) ;
      addJButton  (BUTLOA, "Load"       , new int[] {1,12},  anchorEast          ) ;
      addJButton  (BUTSTO, "Store"      , new int[] {2,12},  anchorEast          ) ;
      addJButton  (BUTOOK, "OK"         , new int[] {1,13},  anchorEast          ) ;
      addJButton  (BUTCAN, "Cancel"     , new int[] {2,13},  anchorEast          ) ;
      // Undo has nothing to restore yet. Load and Store need a path first.
      jButton[BUTUND].setEnabled(false);
      jButton[BUTLOA].setEnabled(false);
      jButton[BUTSTO].setEnabled(false);
      addHelpButton(hlpText, new int[] {1,13},  null                ) ;
    }
    return jPanel;
  }


  // ..........................................................................
  private void addJLabel (String caption, int[] gridPos, int[] anchor) {
    JLabel localJLabel = new JLabel() ;
    localJLabel.setText(caption);
    GridBagConstraints anchorJLabel = new GridBagConstraints();
    if (gridPos != null) {
      anchorJLabel.gridx=gridPos[0];
      anchorJLabel.gridy=gridPos[1];
    }
    if (anchor != null) anchorJLabel.anchor=anchor[0];
    jPanel.add(localJLabel, anchorJLabel);
  }


  // ..........................................................................
  private void addSlider (int           ps_jSl_ind,
                          Integer          value,
                          int[]          gridPos,
                          int[]           anchor,
                          int[]            ipadx,
                          int[]             fill,
                          int[]         extrema,
                          int        labelSpace,
                          int         majorSpac,
                          int         minorSpac) {
    jSlider[ps_jSl_ind] = new JSlider() ;
    GridBagConstraints gridBagSlider = new GridBagConstraints();
    if (gridPos != null) {
      gridBagSlider.gridx=gridPos[0];
      gridBagSlider.gridy=gridPos[1];
    }
    if (anchor != null) gridBagSlider.anchor=anchor[0];
    if (ipadx  != null) gridBagSlider.ipadx =ipadx [0];
    if (fill   != null) gridBagSlider.fill  =fill  [0];

    jSlider[ps_jSl_ind].setMinimum(extrema[0]);
    jSlider[ps_jSl_ind].setMaximum(extrema[1]);
    jSlider[ps_jSl_ind].setMajorTickSpacing(majorSpac);
    jSlider[ps_jSl_ind].setMinorTickSpacing(minorSpac);
    jSlider[ps_jSl_ind].setPaintTicks(true);
    java.util.Hashtable<Integer,JLabel> labelTable = new java.util.Hashtable<Integer,JLabel>();
    // Labels every labelSpace steps. For the constraint slider (0..32, spacing 4) this gives 0, 4,
    // ..., 32.
    for (int j=0; j<=extrema[1]/labelSpace; j++) {
      String str = ((String) ("" + (slidMin+j*labelSpace*slidFkt) + "        ")).substring(0,5).trim();
      if (slidFkt >= 1 && str.indexOf('.') >= 0) str = str.substring(0,str.indexOf('.'));
      JLabel localJLabel = new JLabel(str);
      localJLabel.setFont(new java.awt.Font(null, 0, 10));
      labelTable.put(new Integer(j*labelSpace), localJLabel);
    }
    jSlider[ps_jSl_ind].setLabelTable(labelTable);
    jSlider[ps_jSl_ind].setPaintLabels(true);
    jSlider[ps_jSl_ind].setValue(extrema[0]);

    jPanel.add(jSlider[ps_jSl_ind], gridBagSlider);
    if (value != null) jSlider[ps_jSl_ind].setValue(value);
    jSlider[ps_jSl_ind].addChangeListener(this);
  }


  // ..........................................................................
  private void addChoice( int          chobo_ind,
                          int[]         gridPos,
                          int[]          anchor,
                          int[]           ipadx) {
    choice[chobo_ind] = new Choice();
    GridBagConstraints gridBagChoice = new GridBagConstraints();
    if (gridPos != null) {
      gridBagChoice.gridx=gridPos[0];
      gridBagChoice.gridy=gridPos[1];
    }
    if (anchor != null) gridBagChoice.anchor=anchor[0];
    if (ipadx  != null) gridBagChoice.ipadx =ipadx [0];

    choice[chobo_ind].addItemListener(this);
    jPanel.add(choice[chobo_ind], gridBagChoice);
  }



  // ..........................................................................
  private void addJTextField( int      j_text_ind,
                              String        text,
                              int[]      gridPos,
                              int[]       anchor,
                              int[]        ipadx,
                              int[]         fill,
                              boolean   jpanelUse) {
    jTextField[j_text_ind] = new JTextField();
    GridBagConstraints gridBagTxt  = new GridBagConstraints();
    if (gridPos != null) {
      gridBagTxt.gridx=gridPos[0];
      gridBagTxt.gridy=gridPos[1];
    }
    if (anchor != null) gridBagTxt.anchor=anchor[0];
    if (ipadx  != null) gridBagTxt.ipadx =ipadx [0];
    if (fill   != null) gridBagTxt.fill  =fill  [0];
    // The preferred size is taken before the text is set, so the field does not size itself to its
    // initial content.
    Dimension d = jTextField[j_text_ind].getPreferredSize();
    if (text   != null) {
      jTextField[j_text_ind].setText(text);
    } else {
      jTextField[j_text_ind].setText(" ");
    }
    jTextField[j_text_ind].setPreferredSize(d);
    jTextField[j_text_ind].getDocument().addDocumentListener(this);
    // Placed in a panel without a layout at width ipadx[0] and height 20, so ipadx must not be
    // null here.
    if (jpanelUse) {
      JPanel txtPanel = new JPanel();
      txtPanel.setLayout(null);
      txtPanel.add(jTextField[j_text_ind],null);
      jTextField[j_text_ind].setBounds(new Rectangle(0, 0, ipadx[0], 20));
      jPanel.add(txtPanel, gridBagTxt);
    } else {
      jPanel.add(jTextField[j_text_ind], gridBagTxt);
    }
  }


  // ..........................................................................
  private void addJCheckbox (int jChBox_ind,
                             int[]   gridPos,
                             int[]    anchor) {
    checkbox[jChBox_ind] = new JCheckBox() ;
    GridBagConstraints gridBagChBx = new GridBagConstraints();
    if (gridPos != null) {
      gridBagChBx.gridx=gridPos[0];
      gridBagChBx.gridy=gridPos[1];
    }
    if (anchor != null) gridBagChBx.anchor=anchor[0];

    checkbox[jChBox_ind].addItemListener(this);
    jPanel.add(checkbox[jChBox_ind], gridBagChBx);
  }


  // ..........................................................................
  private void addJButton (       int          ps_jB_ind,
                           final String         buttxt,
                                 int[]         gridPos,
                                 int[]          anchor) {
    jButton[ps_jB_ind] = new JButton() ;
    jButton[ps_jB_ind].setText(buttxt);
    jButton[ps_jB_ind].setBorder(BorderFactory.createEmptyBorder(0,5,0,5));
    jButton[ps_jB_ind].setFont(new java.awt.Font(null, Font.PLAIN, 12));
    GridBagConstraints gridBagButt = new GridBagConstraints();
    if (gridPos != null) {
      gridBagButt.gridx=gridPos[0];
      gridBagButt.gridy=gridPos[1];
    }
    if (anchor != null) gridBagButt.anchor=anchor[0];

    jButton[ps_jB_ind].addActionListener(this);
    jButton[ps_jB_ind].addKeyListener( IJ.getInstance() );
    jPanel.add(jButton[ps_jB_ind], gridBagButt);
  }


  // ..........................................................................
  private void addHelpButton (final String          hlpText,
                                    int[]           gridPos,
                                    int[]            anchor ) {
    GridBagConstraints gridBagButt = new GridBagConstraints();
    if (gridPos != null) {
      gridBagButt.gridx=gridPos[0];
      gridBagButt.gridy=gridPos[1];
    }
    if (anchor != null) gridBagButt.anchor=anchor[0];

    hlp = new xImageJhelp(jPanel, gridBagButt, hlpText);
    hlp.createHelpButton();
  }




    // ***********************************************************************************************************
  // *****                                                                                                 *****
  // *****                                      INNER CLASS:  Action                                       *****
  // *****                                                                                                 *****
  // ***********************************************************************************************************
  // ..........................................................................
  /** Takes the file selected in the file chooser as phase image path.
  /**______________________________________________________________________________*/
  public static class xActio extends xAct {
      private final xSegment_Phases ps;

      public xActio(xSegment_Phases ps) {
            this.ps = ps;
      }

      public void doAction(Object obj) {
            ps.phaseFilnam = (((File)obj).getAbsolutePath()).replace('\\','/');
            println("=======================> phase filename: " + ps.phaseFilnam);
            ps.jTextField[TEXPI].setText(ps.phaseFilnam);
            if (ps.phaseFilnam.length() > 0) {
              // Load needs an existing file, while Store accepts any non-empty path.
              if (   new File(ps.phaseFilnam).exists()
                  && new File(ps.phaseFilnam).isFile()  ) {
                ps.jButton[BUTLOA].setEnabled(true);
              } else {
                ps.jButton[BUTLOA].setEnabled(false);
              }
              ps.jButton[BUTSTO].setEnabled(true);
            } else {
              ps.jButton[BUTLOA].setEnabled(false);
              ps.jButton[BUTSTO].setEnabled(false);
            }

      }
  }




  // ..........................................................................
/**Gets the pixels of the current input image and additional information.
 * <pre>
 *   RETURNS   <Object[]>   array with 2 objects:
 *             <float[]> a    1D pixel array of the image (<int[]> for RGB images)
 *
 *             <int[]>   dims x, y, z, nSlic, typ,
 *                            iformat
 *                            iformat = bit depth per pixel (8, 16 or 32)
</pre>
/**______________________________________________________________________________*/
  public Object[] getImaPixels() {
    int i, n;
    ImagePlus imp, imp_a;
    ImageProcessor ip;

    Object[] oref = new Object[2];
    float[] floatp = null;
    int[]     intp = null;
    int[] dims   = null;
    // Returns null with no input image or while another call is running.
    if (imaPixelsRunning || currInd < 0 || imps.length <= 0) return null;
    imaPixelsRunning = true;

    imp_a = imps[currInd];
      imp = WindowManager.getImage(openImaList[currInd]);
      if (imp == null) {
        imaPixelsRunning = false;
        return null;
      }

      mx     = imp.getWidth();
      my     = imp.getHeight();
      n      = mx*my;
      typ    = imp.getType();
      nSlic  = imp.getNSlices();
      mz     = nSlic;
      println("getImaPixels mxyz: " + mx + ", " + my + ", " + mz);
      // When the new image is larger in any dimension, the masks are laid out again at the larger
      // width and height of both. Every stored pixel keeps its (x,y), and new pixels start unset.
      if (bmx < mx || bmy < my || bmz < mz) {
        int nx = Math.max(bmx, mx);
        int ny = Math.max(bmy, my);
        if (bbMsk != null) {
          byte[] nbbMsk = new byte[nx*ny];
          int [] niiMsk = new int [nx*ny];
          int [] nbckIiMsk = new int [nx*ny];
          int k = 0;
          for (int y=0; y<bmy; y++) {
            for (int x=0; x<bmx; x++) {
              int jj = x+y*nx;
              nbbMsk[jj] = bbMsk[k];
              niiMsk[jj] = iiMsk[k];
              nbckIiMsk[jj] = bckIiMsk[k++];
            }
          }
          bbMsk = nbbMsk;
          iiMsk = niiMsk;
          bckIiMsk = nbckIiMsk;
        }
        bmx = nx;
        bmy = ny;
        bmz = mz;
      }
      numBands = imp.getProcessor().getNChannels();
      if (typ != ImagePlus.COLOR_RGB) floatp = new float[n];
      else                            intp   = new int  [n];

      ip = imp.getProcessor();
      int iformat = 0;
      switch (typ) {
        case ImagePlus.GRAY8:    // This is an unsigned (integer) type
        case ImagePlus.COLOR_256:
          iformat = 8;
          // Only the current processor's pixels are read, whatever mz is.
          byte[] bpix = (byte[]) ip.getPixelsCopy();
          for (i=0; i<n; i++) {
            // Java bytes are signed, so -1 stands for 255.
            if (bpix[i] >= 0) floatp[i] = bpix[i] ;
            else              floatp[i] = 256 + bpix[i] ;
          }
          break;
        case ImagePlus.GRAY16:    // This is an unsigned (integer)! type
          iformat = 16;
          short[] spix = (short[]) ip.getPixelsCopy();
          for (i=0; i<n; i++) {
            // Java shorts are signed, so -1 stands for 65535.
            if (spix[i] >= 0) floatp[i] = spix[i] ;
            else              floatp[i] = 65536 + spix[i] ;
          }
          break;
        case ImagePlus.GRAY32:
          iformat = 32;
          float[] fpix = (float[]) ip.getPixelsCopy();
          for (i=0; i<n; i++) floatp[i] = (float) fpix[i] ;
          break;
        case ImagePlus.COLOR_RGB:
          iformat = 8;
          int[] ipix = (int[]) ip.getPixelsCopy();
          for (i=0; i<n; i++) {
            intp[i] = (int) ipix[i] ;
          }
          break;
      }

      // RGB images return packed ints. Callers only take float[] results, so fdata then keeps its
      // earlier content.
      if (typ == ImagePlus.COLOR_RGB) oref[0] = intp ;
      else oref[0] = floatp ;
      dims  = new int[] {mx, my, mz, nSlic, typ, iformat};
      oref[1] = dims;

    imaPixelsRunning = false;
    return oref;
  }



  // ..........................................................................
  /** Adapts the threshold sliders and their labels to the value range of the
   * current input image.
  /**______________________________________________________________________________*/
  public void setThresholdLabels () {
    int i, j;
    double dr_min, dr_max;
    String str;
    int minSlid, maxSlid, minorSpa, majorSpa, labelSpa;

    // Without float pixels the sliders keep their previous scale.
    if (fdata == null) return;
    dr_min =  Double.MAX_VALUE;
    dr_max = -Double.MAX_VALUE;
    for (i=0; i<fdata.length; i++) {
      dr_min = (double) (fdata[i] < dr_min ? Math.floor(fdata[i]) : dr_min);
      dr_max = (double) (fdata[i] > dr_max ? Math.ceil (fdata[i]) : dr_max);
    }
    minSlid = 0  ;
    maxSlid = 255;
    labelSpa= 50 ;
    minorSpa= 50 ;
    majorSpa= 10 ;
    slidMin = 0.0;
    slidFkt = 1.0;
    // Slider positions 0..255 map to slidMin + v*slidFkt. For 8-bit and RGB this is the value
    // itself. For 16 and 32 bit it spreads over the data range: 100..1120 gives slidFkt 4, and
    // slider 50 then means 300.
    switch (typ) {
      case ImagePlus.GRAY8:       // This is an unsigned (integer) typ
      case ImagePlus.COLOR_256:
        slidFkt = 1.;
        break;
      case ImagePlus.GRAY16:
        slidMin = (double) (dr_min);
        slidFkt = (dr_max - dr_min) / (double) (maxSlid - minSlid);
        break;
      case ImagePlus.GRAY32:
        slidMin = (double) (dr_min);
        slidFkt = (dr_max - dr_min) / (double) (maxSlid - minSlid);
        break;
      case ImagePlus.COLOR_RGB:
        slidFkt = 1.;
        break;
    }

    // Listeners are detached so that rescaling fires no slider commands.
    for (i=0; i<jSlider.length; i++) {
      jSlider[i].removeChangeListener(this);
    }
    jSlider[SLILT].setMinimum(minSlid);
    jSlider[SLILT].setMaximum(maxSlid);
    jSlider[SLILT].setMajorTickSpacing(majorSpa);
    jSlider[SLILT].setMinorTickSpacing(minorSpa);
    jSlider[SLIHT].setMinimum(minSlid);
    jSlider[SLIHT].setMaximum(maxSlid);
    jSlider[SLIHT].setMajorTickSpacing(majorSpa);
    jSlider[SLIHT].setMinorTickSpacing(minorSpa);
    java.util.Hashtable<Integer,JLabel> labelTable = new java.util.Hashtable<Integer,JLabel>();
    for (j=0; j<=maxSlid/labelSpa; j++) {
      // Labels are cut to 5 characters, and the integer part alone is shown when slidFkt >= 1. For
      // example, "250.0" becomes "250".
      str = ((String) ("" + (slidMin+j*labelSpa*slidFkt) + "        ")).substring(0,5).trim();
      if (slidFkt >= 1 && str.indexOf('.') >= 0) str = str.substring(0,str.indexOf('.'));
      JLabel localJLabel = new JLabel(str);
      localJLabel.setFont(new java.awt.Font(null, 0, 10));
      labelTable.put(new Integer(j*labelSpa), localJLabel);
    }
    jSlider[SLILT].setLabelTable(labelTable);
    jSlider[SLIHT].setLabelTable(labelTable);
    for (i=0; i<jSlider.length; i++) {
      jSlider[i].addChangeListener(this);
    }

  }


  // ..........................................................................
  /** Generates info string to be written to phase image as tiff info property.
  /**______________________________________________________________________________*/
  public String phases2TiffInfo ( boolean planes) {
    int i;
    String info;

    // Format: 32BitPlanes: Phase0="A", Bit0=7; Phase1="B", Bit1=15; The number after Phase and Bit
    // is the ID, and the bit is the plane of that list position.
    if (planes) {
      info = "32BitPlanes:";

      int len = choice[CHOID].getItemCount();
      int ids[] = new int[len];
      for (i=0; i<len; i++) ids[i] = new Integer(choice[CHOID].getItem(i)).intValue();
      for (i=0; i<choice[CHOCN].getItemCount(); i++) {
        info = info + " Phase" + ids[i] + "=\"" + choice[CHOCN].getItem(i);
        info = info + "\", Bit" + ids[i] + "=" + CHOICE_IND_TAB[i];
        info = info + ";";
      }

    } else {
      // Same shape, with Value set to the display color of the ID. For example, Value0=-65536 is
      // Color.RED.getRGB().
      info = "colorLabels:";

      int len = choice[CHOID].getItemCount();
      int ids[] = new int[len];
      for (i=0; i<len; i++) ids[i] = new Integer(choice[CHOID].getItem(i)).intValue();
      for (i=0; i<choice[CHOCN].getItemCount(); i++) {
        info = info + " Phase" + ids[i] + "=\"" + choice[CHOCN].getItem(i);
        info = info + "\", Value" + ids[i] + "=" + COLORS[ids[i]];
        info = info + ";";
      }

    }
    println("Info: " + info);
    return info;

  }


  // ..........................................................................
  /** Generates phase info from given tiff info string.
  /**______________________________________________________________________________*/
  public static Object[] tiffInfo2Phases ( String info) {
    int i;

    println("Info: " + info);
    Vector names = new Vector();
    Vector idStrs   = new Vector();
    Vector bitStrs = new Vector();

    // Parses the format written by phases2TiffInfo. Names must not contain the sequence
    // quote-comma. A Bit or Value number that differs from the Phase number shows an error, but
    // parsing goes on. Malformed text throws, and getPhaseInfo catches that.
    if (info.startsWith("32BitPlanes")) {
      i = 0;
      String info_loc = info;
      String str1, str2;
      int id1, id2, id3;
      while (info_loc.indexOf("Phase") >= 0) {
        str1 = info_loc.substring(info_loc.indexOf("Phase")+5);
        id1  = new Integer((str1.substring(0,str1.indexOf("=")))).intValue();
        str1 = str1.substring(str1.indexOf("=")+2);
        names.add(str1.substring(0,str1.indexOf("\",")));
        str1 = str1.substring(str1.indexOf("\",")+2).trim();
        str1 = str1.substring(str1.indexOf("Bit"  )+3);
        id2  = new Integer(str1.substring(0,str1.indexOf("="))).intValue();
        str1 = str1.substring(str1.indexOf("=")+1);
        str2 = str1.substring(0,str1.indexOf(";"));
        id3  = new Integer(str2).intValue();
        idStrs.add  ("" + id1);
        bitStrs.add ("" + id3);
        info_loc = str1.substring(str1.indexOf(";")+1).trim();
        if (id1 != id2) {
          IJ.error("Error", "Wrong bit entry in phase image");
        }
        i++;
      }

    } else if (info.startsWith("colorLabels")) {
      i = 0;
      String info_loc = info;
      String str1, str2;
      int id1, id2, id3;
      while (info_loc.indexOf("Phase") >= 0) {
        str1 = info_loc.substring(info_loc.indexOf("Phase")+5);
        id1  = new Integer((str1.substring(0,str1.indexOf("=")))).intValue();
        str1 = str1.substring(str1.indexOf("=")+2);
        names.add(str1.substring(0,str1.indexOf("\",")));
        str1 = str1.substring(str1.indexOf("\",")+2).trim();
        str1 = str1.substring(str1.indexOf("Value")+5);
        id2  = new Integer(str1.substring(0,str1.indexOf("="))).intValue();
        str1 = str1.substring(str1.indexOf("=")+1);
        str2 = str1.substring(0,str1.indexOf(";"));
        id3  = new Integer(str2).intValue();
        idStrs.add  ("" + id1);
        bitStrs.add ("" + id3);
        info_loc = str1.substring(str1.indexOf(";")+1).trim();
        if (id1 != id2) {
          IJ.error("Error", "Wrong value entry in phase image");
        }
        i++;
      }

    }

    // Text starting with neither prefix gives three empty arrays. The third array holds bit
    // positions for 32BitPlanes and color values for colorLabels.
    String[] names_ret = new String[names.size()];
    for (i=0; i<names.size(); i++) names_ret[i] = (String) names.elementAt(i);
    int[] ids_ret = new int[idStrs.size()];
    for (i=0; i<idStrs.size(); i++) ids_ret[i] = new Integer((String) idStrs.elementAt(i)).intValue();
    int[] bits_ret = new int[bitStrs.size()];
    for (i=0; i<bitStrs.size(); i++) bits_ret[i] = new Integer((String) bitStrs.elementAt(i)).intValue();

    return new Object[] {names_ret, ids_ret, bits_ret};

  }


  // ..........................................................................
  /** Generates phase info from given tiff info string.
   * <pre>
   * ARGUMENTS
   *       info    <String>   Info String to be decomposed
   *  iiMsk_rgb    <int[]>    Image with colored values; colors without phase become new phases
   *    backg      <int[]>    values to be used as background
   * </pre>
  /**______________________________________________________________________________*/
  public static Object[] getPhaseInfo (       String         info,
                                              int[]       iiMsk_rgb,
                                              int[]     backg) {
    int i, j;

    String[] names_ret;
    int[] ids_ret;
    int[] chVals_ret;
    try {
      Object[] oref = tiffInfo2Phases (info);
      names_ret = (String[]) oref[0];
      ids_ret   = (int[]) oref[1];
      chVals_ret = (int[]) oref[2];
    } catch (Exception exc) {
      info = "colorLabels:";
      names_ret = new String[0];
      ids_ret   = new int[0];
      chVals_ret = new int[0];
    }
    if (names_ret.length == 0) info = "colorLabels:";

    // Every distinct pixel value that is neither background nor already listed becomes a new
    // phase.
    if (info.startsWith("colorLabels")) {
      // check if other possible color labels exist in image
      int[] uniCols  = xUnique.getUnique(iiMsk_rgb);
      int lng = 0;
      int[] colVals = new int[uniCols.length];
      for (i=0; i<uniCols.length; i++) {
        boolean foundCol = true;
        if (backg != null) {
          for (j=0; j<backg.length; j++) {
            if (uniCols[i] == backg[j]) foundCol = false;             // background values get no phase
          }
        }
        for (j=0; foundCol && j<chVals_ret.length; j++) {
          if (uniCols[i] == chVals_ret[j]) foundCol = false;  // check if next phase assignment was already done
        }
        if (foundCol) colVals[lng++] = uniCols[i];
      }
      if (lng < colVals.length) {
        int[] arr = new int[lng];
        System.arraycopy(colVals, 0, arr, 0, lng);
        colVals = arr;
      }
      // The total is capped at 31 phases, and the extra colors beyond the cap are left out.
      if (chVals_ret.length + lng > 31) {
        IJ.error("Error", "Number exceeds 31, has been restricted");
        lng = 31-chVals_ret.length;
      }
      String[] names_loc = new String[chVals_ret.length+lng];
      int   [] ids_loc   = new int   [chVals_ret.length+lng];
      int   [] bits_loc  = new int   [chVals_ret.length+lng];
      System.arraycopy(names_ret  , 0, names_loc, 0, names_ret.length );
      System.arraycopy(ids_ret    , 0, ids_loc  , 0, ids_ret  .length );
      System.arraycopy(chVals_ret, 0, bits_loc , 0, chVals_ret.length);
      System.arraycopy(  colVals    , 0, bits_loc, chVals_ret.length, lng);
      // New phases continue the ID sequence. Two listed phases plus three new colors give IDs 2, 3
      // and 4, named "Class 0" to "Class 2".
      for (j=0; j<lng; j++) {
        names_loc[names_ret.length+j] = "Class " + j;
        ids_loc  [names_ret.length+j] = names_ret.length+j;
      }
      names_ret = names_loc;
      ids_ret   = ids_loc  ;
      chVals_ret= bits_loc ;
    }

    return new Object[] {info, names_ret, ids_ret, chVals_ret};

  }


  // ..........................................................................
  /** Transforms a color labeled image into a phase image holding one bit per
   * phase.
   *
   * ARGUMENTS
   *       ids           <int[]> phase ID's
   *       iiMsk_rgb     <int[]> color values of the phases
   *       bits          <int[]> bit assigned to each phase
   *       iiMsk_ch_val  <int[]> the color labeled image
  /**______________________________________________________________________________*/
  public static int[] transformIiMsk (int[] ids, int[] iiMsk_rgb, int[] bits, int[] iiMsk_ch_val) {
    int i, j;

    int[] iiMsk = new int[iiMsk_ch_val.length];
    int  len  = ids.length;
    boolean er  = true;
    for (i=0; i<iiMsk_ch_val.length; i++) {
      // -16777216 is 0xFF000000, the packed RGB word with only the alpha byte set. Pixels with
      // this value are background and get no phase bit.
      if (iiMsk_ch_val[i] != -16777216) {
        boolean foundCh = false;
        for (j=0; foundCh == false && j<iiMsk_rgb.length; j++) {
          if (iiMsk_rgb[ids[j]] == iiMsk_ch_val[i]) foundCh = true;
        }
        // The for-loop increments j once more after the match before the test ends it, so j is
        // stepped back to the matching position.
        if (foundCh) j--;
        if (j >= len) {
          if (er) IJ.error("Error", "Phases without known values were found...");
          er = false;
        }
        else if (ids [j] >= 31) {
          if (er) IJ.error("Error", "The image contains more than 31 phases...");
          er = false;
        }
        else {
          // Each matched pixel gets exactly one bit, the one that bits assigns to the phase's ID.
          // For example, bits[id] = 7 gives 128.
          iiMsk[i] = (int) Math.pow(2, bits[ids [j]]);
        }
      }
    }
    // Non-negative words get 2^24 subtracted, which for values below 2^24 sets the top byte to
    // 0xFF. 128 becomes 0xFF000080, and an unmatched 0 becomes 0xFF000000, the background value
    // again.
    for (i=0; i<iiMsk.length; i++) {
      if (iiMsk[i] >= 0) iiMsk[i] -= 16777216;
      else               iiMsk[i] =  16777216 + iiMsk[i];
    }
    return iiMsk;
  }


  // ..........................................................................
  /** Colors each pixel by the phase with the highest ID set in the bit mask.
  /**______________________________________________________________________________*/
  public static boolean createPhaseMask (int[] ids, int[] vals, int[] iiMsk, int[] rgbRet) {

    int i, j, k;

    int len = ids.length;
    int ids_sorted[] = new int[len];
    // Inverts the ID permutation, so ids_sorted[id] is the list position of the phase with that
    // ID. ids must hold each of 0..len-1 exactly once. Otherwise this indexes out of range, or an
    // unset slot stays 0 and points at position 0.
    for (i=0; i<len; i++) ids_sorted[ids[i]] = i;



    int[] rgb = new int[iiMsk.length];
    for (k=0; k<iiMsk.length; k++) {
      // IDs are visited in rising order and every hit overwrites rgb[k], so the highest ID wins. A
      // pixel in the phases with IDs 1 and 3 ends up as COLORS[3]. rgb stores ID+1 so that 0 can
      // mean no phase.
      for (j=0; j<len; j++) {
        if ((iiMsk[k] & (int) Math.pow(2,vals[ids_sorted[j]])) > 0) rgb[k] = j+1;
      }
    }

    if (rgb != null && rgb.length > 0) {
      for (i=0; i<rgb.length; i++  ) {
        // Pixels without any phase are set to 0.
        if (rgb[i] > 0) rgbRet[i] = COLORS[rgb[i]-1];
        else            rgbRet[i] = 0;
      }
      return true;
    }

    // Reached only for an empty iiMsk.
    return false;

  }



  // ..........................................................................
  /** Backup bit mask to history
  /**______________________________________________________________________________*/
  public void backupBbMsk() {
    int it;
    bckPlanes[bckInd] = choice[CHOCN].getSelectedIndex();
    // The mask is stored in bit bckInd of each history word. A set byte sets the bit and a zero
    // byte clears it, so a slot is fully overwritten.
    int bit = (int) Math.pow(2,bckInd);
    for (it=0; it<bmx*bmy; it++) {
      if (bbMsk[it] != 0) bckIiMsk[it] |=  bit;
      else                bckIiMsk[it] &= ~bit;
    }
    bckNum++;
    // bckNum counts restorable slots and stays at 31 once the ring is full, while bckInd wraps and
    // overwrites the oldest entry. After 33 backups bckInd is 2 and the first two states are gone.
    bckNum = (bckNum > 31 ? 31 : bckNum) ;    
    bckInd = (bckInd+1) % 31;
    jButton[BUTUND].setEnabled(true);

  }


  // ..........................................................................
  /** Debug output hook; prints nothing.
  /**______________________________________________________________________________*/
  public static void println() {
  }


  // ..........................................................................
  /** Debug output hook; prints nothing.
  /**______________________________________________________________________________*/
  public static void println(String str) {
  }



    // ***********************************************************************************************************
  // *****                                                                                                 *****
  // *****                                    INNER CLASS:  Runner                                         *****
  // *****                                                                                                 *****
  // ***********************************************************************************************************
  /** Executes a command of the segmentation tool in its own thread.
  /**______________________________________________________________________________*/
  static class Runner extends Thread {
    private String command;
    private ImagePlus imp;
    private Object ee;
    private xSegment_Phases/* */ xseg;
    private final xSegment_Phases ps;

    Runner(xSegment_Phases ps, String command, ImagePlus imp,
           Object ee, xSegment_Phases/* */ xseg) {
      super(command);
      this.ps = ps;
      this.command = command;
      this.imp = imp;
      this.ee  = ee ;
      this.xseg= xseg;
      setPriority(Math.max(getPriority()-2, MIN_PRIORITY));
      // The constructor starts the thread itself, so creating a Runner is enough to run a command.
      start();
    }

    public void run() {
      long start = System.currentTimeMillis();
      IJ.showStatus(command+"...");
      try {
		  // A command that arrives while another is running is dropped, except image closing,
		  // which must always refresh the image list. The early return skips the reset at the end,
		  // so the flag stays with the command that is running.
		  if (ps.threadBusy && !command.startsWith("image closed")) return;
		  ps.threadBusy = true;
		  runCommand(command, imp, ee);
      } catch(OutOfMemoryError e) {
		  IJ.outOfMemory(command);
		  if (imp!=null) imp.unlock();
      } catch(Exception e) {
		  CharArrayWriter caw = new CharArrayWriter();
		  PrintWriter pw = new PrintWriter(caw);
		  e.printStackTrace(pw);
		  IJ.log(caw.toString());
		  if (imp!=null) imp.unlock();
      }

      // Also reached after a caught exception, so a failing command does not block later ones.
      ps.threadBusy = false;
      IJ.showStatus(""+(System.currentTimeMillis()-start) +" milliseconds");
    }

    public void runCommand(String cmd, ImagePlus imp, Object ee) {
      int i, j, k;

	    println();
    	println("==================================================================");
    	println("command: |"+cmd+"|");

	    if (cmd.startsWith("image opened") || cmd.startsWith("image closed")) {
        // Rebuild the list of open images and select the last one
        ImageProcessor lut = null;
        if (imp != null) lut = imp.getProcessor();
        if (lut != null) {
          if (lut.isInvertedLut()) ps.checkbox[0].setSelected(true);
          else                     ps.checkbox[0].setSelected(false);
        }
        String selItem = ps.choice[CHOIN].getSelectedItem();
        // Fallback label used when nothing is selected.
        if (selItem == null) selItem = "i0 ";
        String selLabel = selItem.substring(selItem.indexOf(" ")).trim();
        j = 0;
        ps.openImaList = WindowManager.getIDList();
        if (ps.openImaList == null) ps.openImaList = new int[0];
        sourcesList = new String[ps.openImaList.length];
        ps.imps = new ImagePlus[ps.openImaList.length];
        for (i=0; i<ps.openImaList.length; i++) {
          ImagePlus imp_loc = WindowManager.getImage(ps.openImaList[i]);
          ps.imps[i] = imp_loc;
          if (imp_loc != null) sourcesList[j++] = getLabel(imp_loc);
        }
        if (sourcesList.length == 0) sourcesList = new String[0];
        ps.choice[CHOIN].removeAll();
        for (i=0; i<sourcesList.length; i++) {
          String choiString = "i" + i + "    " + sourcesList[i];
          ps.choice[CHOIN].add(choiString);
          if (sourcesList[i].indexOf(selLabel) >= 0) selLabel = choiString;
        }
        // Waits until the choice holds an entry for every open image before selecting one.
        do {
          try { Thread.sleep(100); } catch (InterruptedException e) {throw new AssertionError(e);}
        } while (ps.choice[CHOIN].getItemCount() < ps.openImaList.length);
        // The last image in the list becomes the input image.
        ps.currInd = ps.openImaList.length - 1;
        if (ps.currInd >= 0 && ps.choice[CHOIN].getItemCount() > 0) ps.choice[CHOIN].select(ps.currInd);
        Object[] iref = ps.getImaPixels();
        if (iref != null && iref[0] instanceof float[]) ps.fdata = (float[]) iref[0];
        ps.setThresholdLabels();
        // Cleared before the follow-up Runner is created. That Runner would otherwise find the
        // flag set and drop "Show Msk".
        ps.threadBusy = false;
        if (ps.currInd >= 0) new Runner(ps, "Show Msk", ps.imps[ps.currInd], ee, this.xseg);
        return;
      }
	    
      ImageProcessor ip = null;
	    Roi roi = null;
	    if (imp != null) {
    		ip = imp.getProcessor();
	    	roi = imp.getRoi();
    		// The selection is used up here: once its bounds and mask are taken, it is removed
    		// from the image, so the next command sees only a newly drawn one.
    		imp.setRoi((Roi)null);
	    }
	    if (roi != null) {
    		Rectangle bbox = roi.getBounds();
	    	// Point selections go into the roi*pnt fields as seeds, and all other shapes become
	    	// the red region. Drawing points therefore leaves an existing red region in place.
	    	if (roi.getType() == Roi.POINT) {
			    ps.roiXpnt = (int) Math.round(bbox.getX());
	    		ps.roiYpnt = (int) Math.round(bbox.getY());
		    	ps.roiWpnt = (int) Math.round(bbox.getWidth());
			    ps.roiHpnt = (int) Math.round(bbox.getHeight());
	    	} else {
			    ps.roiX = (int) Math.round(bbox.getX());
	    		ps.roiY = (int) Math.round(bbox.getY());
		    	ps.roiW = (int) Math.round(bbox.getWidth());
			    ps.roiH = (int) Math.round(bbox.getHeight());
	    	}
	    	if (bbox != null) {
	    		ImageProcessor ipCont = roi != null ? roi.getMask() : null;
	    		if      (roi.getType() == Roi.POINT) {
	    			if (ipCont != null) ps.roiMskPnt= (byte[]) ipCont.getPixelsCopy();
	    			else {
	    			  // Without a shape mask (rectangles, points), the whole bounding box counts
	    			  // as selected.
	    			  ps.roiMskPnt= new byte[ps.roiWpnt*ps.roiHpnt];
	    			  java.util.Arrays.fill(ps.roiMskPnt, (byte) 0xff);
	    			}
	    		}
	    		else if (ipCont != null) ps.roiMsk = (byte[]) ipCont.getPixelsCopy();
	    		else {
	    		  ps.roiMsk = new byte[ps.roiW*ps.roiH];
	    		  java.util.Arrays.fill(ps.roiMsk, (byte) 0xff);
	    		}
	    	}
      }
      
	    // Allocated on first use at the stored size bmx*bmy, which getImaPixels sets. Before any
	    // image is read, that size is 0.
	    if (ps.bbMsk == null && imp != null) ps.bbMsk = new byte[ps.bmx*ps.bmy];
      if (ps.iiMsk == null && imp != null) ps.iiMsk = new int [ps.bmx*ps.bmy];
      if (ps.bckPlanes == null)            ps.bckPlanes = new int[31];
      if (ps.bckIiMsk == null)             ps.bckIiMsk = new int[ps.bmx*ps.bmy];

      boolean changedImage = false;
      boolean eingriff     = true;
      if (cmd.equals("Set Path")) {
        try {
          xAct xak = new xActio(ps);
          xyJFileChooser xyf = new xyJFileChooser("xPaath.lis", xak);
          if (ps.phaseFilnam != null && ps.phaseFilnam.length() > 0) {
            xyf.jFileChooser1.setSelectedFile(new File(ps.phaseFilnam));
          }
  	  	} catch(Exception exc) {
  		  	exc.printStackTrace();
  	  	}

      
      } else if (cmd.equals("AND")) {
        // The backup is taken even when there is no red region, so every press uses an undo slot.
        ps.backupBbMsk();
        if (ps.roiMsk != null) {
          // AND with nothing is nothing, so the four strips outside the selection's bounding box
          // are cleared first. Inside the box, the selection mask is ANDed pixel by pixel.
          for (j=0; j<ps.roiY; j++) {
            for (i=0; i<ps.bmx; i++) {
              ps.bbMsk[i+j*ps.bmx] = 0;
            }
          }
          for (j=ps.roiY+ps.roiH;  j<ps.bmy; j++) {
            for (i=0; i<ps.bmx; i++) {
              ps.bbMsk[i+j*ps.bmx] = 0;
            }
          }
          for (j=0;  j<ps.bmy; j++) {
            for (i=0; i<ps.roiX; i++) {
              ps.bbMsk[i+j*ps.bmx] = 0;
            }
          }
          for (j=0;  j<ps.bmy; j++) {
            for (i=ps.roiX+ps.roiW; i<ps.bmx; i++) {
              ps.bbMsk[i+j*ps.bmx] = 0;
            }
          }
          k=0;
          int i2, j2;
          for (j=0; j<ps.roiH; j++) {
            for (i=0; i<ps.roiW; i++) {
              i2 = i+ps.roiX;
              j2 = j+ps.roiY;
              // Selections that reach past the image are clipped. k still advances, so it stays
              // aligned with the roiMsk rows of width roiW.
              if (0 <= i2 && i2 < ps.bmx && 0 <= j2 && j2 < ps.bmy) {
                ps.bbMsk[i2+j2*ps.bmx] &= ps.roiMsk[k];
              }
              k++;
            }
          }
          // Dropping the red region makes the overlay below fall back to the blue mask.
          ps.roiMsk = null;
          changedImage = true;
        }

      } else if (cmd.equals("OR")) {
        ps.backupBbMsk();
        if (ps.roiMsk != null) {
          k=0;
          int i2, j2;
          for (j=0; j<ps.roiH; j++) {
            for (i=0; i<ps.roiW; i++) {
              i2 = i+ps.roiX;
              j2 = j+ps.roiY;
              if (0 <= i2 && i2 < ps.bmx && 0 <= j2 && j2 < ps.bmy) {
                ps.bbMsk[i2+j2*ps.bmx] |= ps.roiMsk[k];
              }
              k++;
            }
          }
          ps.roiMsk = null;
          changedImage = true;
        }

      } else if (cmd.equals("XOR")) {
        ps.backupBbMsk();
        if (ps.roiMsk != null) {
          k=0;
          int i2, j2;
          for (j=0; j<ps.roiH; j++) {
            for (i=0; i<ps.roiW; i++) {
              i2 = i+ps.roiX;
              j2 = j+ps.roiY;
              if (0 <= i2 && i2 < ps.bmx && 0 <= j2 && j2 < ps.bmy) {
                ps.bbMsk[i2+j2*ps.bmx] ^= ps.roiMsk[k];
              }
              k++;
            }
          }
          ps.roiMsk = null;
          changedImage = true;
        }

      } else if (cmd.equals("NOT")) {
        if (ps.roiMsk != null) {
          // A red region smaller than the image is first placed into a full-size mask at its
          // position. The inversion then covers the whole image and not only the bounding box.
          if (   roi != null
              && (ps.roiX != 0 || ps.roiY != 0 || ps.roiW != ps.mx || ps.roiH != ps.my) ) {
            byte[] rerg = new byte[ps.mx*ps.my];
            k=0;
            int i2, j2;
            for (j=0; j<ps.roiH; j++) {
              for (i=0; i<ps.roiW; i++) {
                i2 = i+ps.roiX;
                j2 = j+ps.roiY;
                if (0 <= i2 && i2 < ps.mx && 0 <= j2 && j2 < ps.my) {
                  rerg[i2+j2*ps.mx] = ps.roiMsk[k];
                }
                k++;
              }
            }
            ps.roiMsk = rerg;
            ps.roiX = 0;
            ps.roiY = 0;
            ps.roiW = ps.mx;
            ps.roiH = ps.my;
          }
          for (i=0; i<ps.roiMsk.length; i++) {
            ps.roiMsk[i] = (byte) (ps.roiMsk[i] == 0 ? 0xff : 0) ;
          }

        } else {
          // Without a red region, NOT inverts the blue mask, with a backup, and writes it back to
          // the phase.
          ps.backupBbMsk();
          for (i=0; i<ps.bbMsk.length; i++) {
            ps.bbMsk[i] = (byte) (ps.bbMsk[i] == 0 ? 0xff : 0) ;
          }
          changedImage = true;
        }

      } else if (cmd.equals("New Class")) {
        j = ps.choice[CHOCN].getItemCount();
        // With j phases, the new one gets list position j and bit CHOICE_IND_TAB[j]. This check
        // lets j go up to 30.
        if (j >= 31) {
          IJ.error("Error", "Number of phases may not exceed 31!");
          return;
        }
        // The new name is one past the largest numeric suffix among names starting with "Class ".
        // With "Class 0" and "Class 4" it becomes "Class 5". A suffix that does not parse counts
        // as 0.
        int maxInd =-1;
        for (i=0; i<j; i++) {
          String str = ps.choice[CHOCN].getItem(i);
          if (str.startsWith("Class ")) {
            int n;
            try {
              n = (new Integer(str.substring(5).trim())).intValue();
            } catch (Exception exc) {
              n = 0;
            }
            maxInd = (n > maxInd ? n : maxInd);
          }
        }
        ps.choice[CHOCN].add("Class " + (maxInd+1));
        ps.choice[CHOCN].select(j);
        // The new phase gets ID j, the highest, so it is drawn over all others in the phase image.
        ps.choice[CHOID].add("" + j);
        ps.choice[CHOID].select(j);
        int ind = ps.choice[CHOCN].getSelectedIndex();
        // The text field listeners are detached while the fields are set from code. Otherwise the
        // update would come back as a rename ("text field 4") or an ID change ("text field 5")
        // command.
        ps.jTextField[TEXCT].getDocument().removeDocumentListener(this.xseg);
        ps.jTextField[TEXCN].getDocument().removeDocumentListener(this.xseg);
        ps.jTextField[TEXCT].setText(ps.choice[CHOCN].getItem(ind));
        ps.jTextField[TEXCN].setText(ps.choice[CHOID].getItem(ind));
        ps.jTextField[TEXCT].getDocument().addDocumentListener(this.xseg);
        ps.jTextField[TEXCN].getDocument().addDocumentListener(this.xseg);
        // The new phase starts with an empty blue mask. Its bit in iiMsk is written only when a
        // command sets changedImage.
        ps.bbMsk = new byte[ps.bmx*ps.bmy];

      } else if (cmd.equals("Delete Class")) {
        int curInd = ps.choice[CHOCN].getSelectedIndex();
        if (curInd < 0) return;
        int len = ps.choice[CHOCN].getItemCount();
        int delId = new Integer(ps.choice[CHOID].getItem(curInd)).intValue();
        String[] chois = new String[len-1];
        int[]    chids = new int   [len-1];
        k = 0;
        for (i=0; i<len; i++) {
          if (i != curInd) {
            chois[k]   = ps.choice[CHOCN].getItem(i);
            chids[k++] = new Integer(ps.choice[CHOID].getItem(i)).intValue();
          }
        }
        ps.choice[CHOCN].removeAll();
        ps.choice[CHOID].removeAll();
        len--;
        for (i=0; i<len; i++) {
          if  (chids[i] > delId) chids[i] = chids[i]-1;
          ps.choice[CHOCN].add(chois[i]);
          ps.choice[CHOID].add("" + chids[i]);
        }
        // Bit planes follow list positions, so every phase after the deleted one moves its plane
        // down one slot. Deleting position 1 of 3 copies bit CHOICE_IND_TAB[2] into
        // CHOICE_IND_TAB[1]. The plane of the last slot, now unused, is cleared next.
        for (i=curInd; i<len; i++) {
          for (j=0; j<ps.bmx*ps.bmy; j++) {
            if ((ps.iiMsk[j] & (int) Math.pow(2,CHOICE_IND_TAB[i+1])) > 0) ps.iiMsk[j] |= (int) Math.pow(2,CHOICE_IND_TAB[i  ]);
            else                                                      ps.iiMsk[j] &= ~(int) Math.pow(2,CHOICE_IND_TAB[i  ]);
          }
        }
        for (j=0; j<ps.bmx*ps.bmy; j++) {
          ps.iiMsk[j] &= ~(int) Math.pow(2,CHOICE_IND_TAB[len]);
        }
        // The previous phase becomes selected (the first one if the deleted phase was first), and
        // its plane is loaded into bbMsk.
        curInd = curInd -1;
        curInd = (curInd < 0 ? 0 : curInd) ;
        ps.jTextField[TEXCT].getDocument().removeDocumentListener(this.xseg);
        ps.jTextField[TEXCN].getDocument().removeDocumentListener(this.xseg);
        if (curInd < ps.choice[CHOCN].getItemCount()) {
          ps.choice[CHOCN].select(curInd);
          ps.choice[CHOID].select(curInd);
          ps.jTextField[TEXCT].setText(ps.choice[CHOCN].getItem(curInd));
          ps.jTextField[TEXCN].setText(ps.choice[CHOID].getItem(curInd));
        } else {
          ps.jTextField[TEXCT].setText("");
          ps.jTextField[TEXCN].setText("");
        }
        ps.jTextField[TEXCT].getDocument().addDocumentListener(this.xseg);
        ps.jTextField[TEXCN].getDocument().addDocumentListener(this.xseg);
        
        ps.backupBbMsk();
        if (ps.choice[CHOCN].getItemCount() > 0) {
          int bit = (int) Math.pow(2,CHOICE_IND_TAB[curInd]);
          for (j=0; j<ps.bmx*ps.bmy; j++) {
            if ((ps.iiMsk[j] & bit) > 0) ps.bbMsk[j] = (byte) 255;
            else                         ps.bbMsk[j] = 0;
          }
        } else {
          ps.bbMsk = new byte[ps.bmx*ps.bmy];
        }
        changedImage = true;

      } else if (cmd.equals("Show Mask") || cmd.equals("OK")) {
        int len = ps.choice[CHOID].getItemCount();
        int ids[] = new int[len];
        for (i=0; i<len; i++) ids[i] = new Integer(ps.choice[CHOID].getItem(i)).intValue();
        if (ps.colIiMsk == null || ps.colIiMsk.length != ps.iiMsk.length) {
          ps.colIiMsk = new int[ps.iiMsk.length];
        }
        // colIiMsk is reused between calls. Pixels that lost all phases are reset to 0 by
        // createPhaseMask.
        if (createPhaseMask(ids, CHOICE_IND_TAB, ps.iiMsk, ps.colIiMsk)) {
          // Focus and key listeners are detached from the input windows while the phase window is
          // built and shown. Afterwards only the focus listeners are attached again.
          for (j=0; j<ps.imps.length; j++) {
            if (ps.imps[j].getWindow() != null) {
              ps.imps[j].getWindow().removeFocusListener(this.xseg);
              ps.imps[j].getWindow().removeKeyListener(this.xseg);
            }
          }
          if (ps.bmx*ps.bmy != ps.colIiMsk.length) {
            System.out.println("gaga " + ps.mx + ", " + ps.my + ", " + ps.bmx + ", " + ps.bmy + ", " + ps.colIiMsk.length);
          }
          ps.nip = new ColorProcessor(ps.bmx, ps.bmy, ps.colIiMsk);
          j = 0;
          if (ps.iwin != null && ps.iwin.isShowing()) ps.iiMskImp.setProcessor(ps.nip);
          else                                        ps.iiMskImp = new ImagePlus("Phase image", ps.nip);
          String info = ps.phases2TiffInfo(false);
          // The colorLabels info carries names, IDs and display colors, so a saved copy of this
          // window can be loaded back with its phases.
          ps.iiMskImp.setProperty("Info", info);

          if (ps.iwin != null && ps.iwin.isShowing()) {
            ps.iiMskImp.updateAndRepaintWindow();
            ps.iwin.setResizable(true);
          } else {
            ps.iiMskImp.show();
            ps.iwin = ps.iiMskImp.getWindow();
          }
          ps.iiMskImp.unlock();
	  	    for (j=0; j<ps.imps.length; j++) {
  		    	if (ps.imps[j].getWindow() != null) {
	  		    	ps.imps[j].getWindow().addFocusListener(this.xseg);
  		    	}
	  	    }
        }

        // "Show Mask" ends here. "OK" goes on to close the tool.
        if (!cmd.equals("OK")) return;

	  	  for (j=0; j<ps.imps.length; j++) {
  	  	  if (ps.imps[j].getWindow() != null) {
  	  	    ps.imps[j].getWindow().removeFocusListener(this.xseg);
    	      ps.imps[j].getWindow().removeKeyListener(this.xseg);
  	  	  }
  	    }
        // Every listener this frame registered is removed before it closes. instance is cleared so
        // that the next start of the plugin builds a new frame.
        ps.removeKeyListener( IJ.getInstance() );
    	  ImagePlus.removeImageListener(this.xseg);
    	  for (i=0; i<ps.jSlider.length; i++) {
    	    ps.jSlider[i].removeChangeListener(this.xseg);
    	  }
    	  for (i=0; i<ps.choice.length; i++) {
    	    ps.choice[i].removeItemListener(this.xseg);
    	  }
    	  for (i=0; i<ps.jTextField.length; i++) {
    	    ps.jTextField[i].getDocument().removeDocumentListener(this.xseg);
    	  }
    	  for (i=0; i<ps.checkbox.length; i++) {
    	    ps.checkbox[i].removeItemListener(this.xseg);
    	  }
    	  for (i=0; i<ps.jButton.length; i++) {
    	    ps.jButton[i].removeActionListener(this.xseg);
    		  ps.jButton[i].removeKeyListener(IJ.getInstance());
    	  }
  	  	imp.setOverlay(null);
  	  	try {imp = imp.flatten();}catch(Exception exc) {}
  	    this.xseg.instance=null;
    	  this.xseg.close();
    	  this.xseg.instance=null;


      } else if (cmd.equals("Clear Mask")) {
        ps.backupBbMsk();
        ps.bbMsk = new byte[ps.bmx*ps.bmy];
        changedImage = true;
        
      } else if (cmd.equals("Erosion") || cmd.equals("Dilation")) {
        int wi = 0;
        try {
          // A Size value that does not parse gives 0 and resets the field to "0".
          wi = new Integer(ps.jTextField[TEXMT].getText()).intValue();
        } catch (Exception exc) {
          ps.jTextField[TEXMT].setText("0");
        }
        // Red path: roiMsk is placed at its box into a full mask of bmx*bmy pixels. A byte of -1 is
        // the set value 0xff.
        if (ps.rotAktiv && ps.roiMsk != null) {
          boolean[] rb = new boolean[ps.bmx*ps.bmy];
          for (i=0; i<ps.roiMsk.length; i++) {
            if (ps.roiMsk[i] == -1) rb[ps.roiX+i%ps.roiW+(ps.roiY+i/ps.roiW)*ps.bmx] = true;
          }
          xMorphOps xmo = new xMorphOps(ps.bmx, ps.bmy, rb);
          xmo.strelBa(wi);
          if (cmd.equals("Erosion" )) xmo.erode ();
          else                        xmo.dilate();
          rb = xmo.msk;
          ps.roiMsk = new byte[ps.bmx*ps.bmy];
          ps.roiX = 0; ps.roiY = 0; ps.roiW = ps.bmx; ps.roiH = ps.bmy;
          for (i=0; i<ps.bmx*ps.bmy; i++) {
            if (rb[i]) ps.roiMsk[i] = (byte) 0xff;
          }
        } else if (!ps.rotAktiv && ps.bbMsk != null) {
          ps.backupBbMsk();
          // The stored masks may be larger than the current image, so the blue path runs at the
          // stored size.
          boolean[] rb = new boolean[ps.bbMsk.length];
          for (i=0; i<ps.bbMsk.length; i++) {
            if (ps.bbMsk[i] == -1) rb[i] = true;
          }
          xMorphOps xmo = new xMorphOps(ps.bmx, ps.bmy, rb);
          xmo.strelBa(wi);
          if (cmd.equals("Erosion" )) xmo.erode ();
          else                        xmo.dilate();
          rb = xmo.msk;
          ps.bbMsk = new byte[ps.bmx*ps.bmy];
          for (i=0; i<ps.bmx*ps.bmy; i++) {
            if (rb[i]) ps.bbMsk[i] = (byte) 0xff;
          }
          changedImage = true;
        }

      } else if (cmd.equals("Grow Region")) {
        // With a red region present, growing runs inside it; otherwise it runs inside the blue
        // mask. Each set pixel of the point selection is one seed, and the grown regions are
        // united.
        if (ps.roiMskPnt != null && ps.roiMsk != null) {
          int constraint = ps.jSlider[SLICS].getValue();
          k=0;
          byte[] rb = new byte[ps.roiW*ps.roiH];
          int k1;
          for (j=0; j<ps.roiHpnt; j++) {
            for (i=0; i<ps.roiWpnt; i++) {
              if (ps.roiMskPnt[k] != 0) {
                // Seed index relative to the red region's bounding box. A region at (10,20) with
                // width 100 and a point at (15,22) gives 5+2*100 = 205.
                k1 = ps.roiXpnt+i-ps.roiX+(ps.roiYpnt+j-ps.roiY)*ps.roiW;
                int[] inds = xnRegGrow2D.conreggro2D(ps.roiW, ps.roiH, k1, 8, constraint, ps.roiMsk);
                for (k1=0; k1<inds.length; k1++) rb[inds[k1]] = (byte) 255;
              }
              k++;
            }
          }
          // The grown area replaces the red region and becomes the active operand.
          ps.roiMsk = rb;
          ps.rotAktiv = true;
          ps.jButton[BUTUND].setEnabled(true);
        } else if (ps.roiMskPnt != null && ps.bbMsk != null) {
          int constraint = ps.jSlider[SLICS].getValue();
          k=0;
          byte[] rb = new byte[ps.bmx*ps.bmy];
          int k1;
          for (j=0; j<ps.roiHpnt; j++) {
            for (i=0; i<ps.roiWpnt; i++) {
              if (ps.roiMskPnt[k] != 0) {
                k1 = ps.roiXpnt+i+(ps.roiYpnt+j)*ps.bmx;
                int[] inds = xnRegGrow2D.conreggro2D(ps.bmx, ps.bmy, k1, 8, constraint, ps.bbMsk);
                for (k1=0; k1<inds.length; k1++) rb[inds[k1]] = (byte) 255;
              }
              k++;
            }
          }
          ps.roiMsk = rb;
          ps.roiX = 0; ps.roiY = 0; ps.roiW = ps.bmx; ps.roiH = ps.bmy;
          ps.rotAktiv = true;
          ps.jButton[BUTUND].setEnabled(true);
        } else {
          IJ.error("Error", "Please set a red or a blue region and select at least one starting point prior to region growing!");
        }

      } else if (cmd.equals("Delete Region")) {
        if (ps.roiMsk != null) {
          // Red active: the areas in roiMsk that a point seed touches are cleared. Blue: every set
          // pixel of the red region seeds the removal of its connected area from bbMsk.
          if (ps.rotAktiv) {
            k=0;
            for (j=0; j<ps.roiHpnt; j++) {
              for (i=0; i<ps.roiWpnt; i++) {
                if (ps.roiMskPnt[k] != 0) {
                	int k1 = ps.roiXpnt+i-ps.roiX+(ps.roiYpnt+j-ps.roiY)*ps.roiW;
                	int[] inds = xnRegGrow2D.reggro2D(ps.roiW, ps.roiH, k1, 8, ps.roiMsk);
                	for (int k2=0; k2<inds.length; k2++) ps.roiMsk[inds[k2]] = 0;
                }
                k++;
              }
            }
          } else {
            ps.backupBbMsk();
            k=0;
            int i2, j2;
            for (j=0; j<ps.roiH; j++) {
              for (i=0; i<ps.roiW; i++) {
                i2 = i+ps.roiX;
                j2 = j+ps.roiY;
                if (0 <= i2 && i2 < ps.bmx && 0 <= j2 && j2 < ps.bmy) {
                	if (ps.roiMsk[k] != 0) {
                    int k1 = (i2+j2*ps.bmx);
                    int[] inds = xnRegGrow2D.reggro2D(ps.bmx, ps.bmy, k1, 8, ps.bbMsk);
                    for (int k1_1=0; k1_1<inds.length; k1_1++) {
                    	ps.bbMsk[inds[k1_1]] = 0;
                    }
                	}
                }
                k++;
              }
            }
            ps.roiMsk = null;
            changedImage = true;
          }
        } else {
          IJ.error("Error", "Please select at least one point prior to deletion!");
        }

      } else if (cmd.equals("Delete Cruft")) {
        int constraint = 0;
        try {
          constraint = (new Integer(ps.jTextField[TEXMT].getText())).intValue();
        } catch (Exception exc) {
          ps.jTextField[TEXMT].setText("0");
        }
        // The result always goes into roiMsk and becomes the red operand, so a boolean button is
        // needed to apply it to the phase. The blue path neither changes bbMsk nor takes a backup.
        if (ps.rotAktiv && ps.roiMsk != null) {
          boolean[] rb = new boolean[ps.bmx*ps.bmy];
          for (i=0; i<ps.roiMsk.length; i++) {
            if (ps.roiMsk[i] == -1) rb[ps.roiX+i%ps.roiW+(ps.roiY+i/ps.roiW)*ps.bmx] = true;
          }
          rb = xnnMorphOps.bwareaopen(ps.bmx, ps.bmy, 1, rb, constraint);
          ps.roiMsk = new byte[ps.bmx*ps.bmy];
          ps.roiX = 0; ps.roiY = 0; ps.roiW = ps.bmx; ps.roiH = ps.bmy;
          for (i=0; i<ps.bmx*ps.bmy; i++) {
            if (rb[i]) ps.roiMsk[i] = (byte) 0xff;
          }
        } else if (!ps.rotAktiv && ps.bbMsk != null) {
          boolean[] rb = new boolean[ps.bbMsk.length];
          for (i=0; i<ps.bbMsk.length; i++) {
            if (ps.bbMsk[i] == -1) rb[i] = true;
          }
          rb = xnnMorphOps.bwareaopen(ps.bmx, ps.bmy, 1, rb, constraint);
          ps.roiMsk = new byte[ps.bmx*ps.bmy];
          ps.roiX = 0; ps.roiY = 0; ps.roiW = ps.bmx;
          ps.roiH = ps.bmy;
          for (i=0; i<ps.bmx*ps.bmy; i++) {
            if (rb[i]) ps.roiMsk[i] = (byte) 0xff;
          }
        }
        ps.rotAktiv = true;
        ps.jButton[BUTUND].setEnabled(true);

      } else if (cmd.equals("Undo")) {
        // With a red region active, Undo only discards that region and leaves the blue mask and
        // the history unchanged.
        if (ps.rotAktiv) {
          ps.rotAktiv = false;
          if (ps.bckNum == 0) ps.jButton[BUTUND].setEnabled(false);
          ps.roiMsk = null;
        } else {
          ps.bckNum--;
          // Steps back one slot in the ring, wrapping from 0 to 30. The current mask is not saved
          // first, so an undone step cannot be redone.
          ps.bckInd = (31+ps.bckInd-1) % 31;
          if (ps.bckNum == 0) ps.jButton[BUTUND].setEnabled(false);
          int bit = (int) Math.pow(2,ps.bckInd);
          ps.bbMsk = new byte[ps.bmx*ps.bmy];
          for (int it=0; it<ps.bmx*ps.bmy; it++) {
            if ((ps.bckIiMsk[it] & bit) > 0) ps.bbMsk[it] = (byte) 255;
          }
          ps.jTextField[TEXCT].getDocument().removeDocumentListener(this.xseg);
          ps.jTextField[TEXCN].getDocument().removeDocumentListener(this.xseg);
          // Reselects the phase the restored mask belonged to. The text field listeners are
          // detached around this so that setting the fields is not taken as a rename or an ID
          // change.
          if (ps.bckPlanes [ps.bckInd] >= 0) {
            ps.choice[CHOCN].select(ps.bckPlanes[ps.bckInd]);
            ps.choice[CHOID].select(ps.bckPlanes[ps.bckInd]);
            ps.jTextField[TEXCT].setText(ps.choice[CHOCN].getItem(ps.bckPlanes[ps.bckInd]));
            ps.jTextField[TEXCN].setText(ps.choice[CHOID].getItem(ps.bckPlanes[ps.bckInd]));
          }
          ps.jTextField[TEXCT].getDocument().addDocumentListener(this.xseg);
          ps.jTextField[TEXCN].getDocument().addDocumentListener(this.xseg);
          changedImage = true;
        }

      } else if (cmd.equals("Load")) {
        if (ps.phaseFilnam != null && ps.phaseFilnam.length() > 0) {
          boolean doit = true;
          // Confirmation is asked only when phases already exist.
          if (ps.choice[CHOCN].getItemCount() > 0) {
            // Generates question and returns either OK or Cancel:
            doit = IJ.showMessageWithCancel("Load phase image", "Overwrite current set of phases?");
          }
          if (doit) {
            ImagePlus imp_other = IJ.openImage(ps.phaseFilnam);
            if (imp_other == null) {
              IJ.error("Error", "Invalid image " + ps.phaseFilnam);
              return;
            }
            ImageProcessor im_other = imp_other.getProcessor();
            // Phase images that are not RGB, such as labels from a clustering, are converted to
            // RGB, so every label becomes one packed color value.
            if (!(im_other instanceof ColorProcessor)) {
              im_other = im_other.convertToRGB();
            }
            try {
              ps.iiMsk = (int[]) im_other.getPixelsCopy();
            } catch (Exception exc) {
              IJ.error("Error", "Invalid phase image, should be of type RGB");
              return;
            }

            // A larger loaded image grows bbMsk and the history to its size, and each stored pixel
            // keeps its (x,y). iiMsk already is the loaded image.
            if (imp_other.getWidth () > ps.bmx || imp_other.getHeight() > ps.bmy) {
              int nx   = (imp_other.getWidth () > ps.bmx ? imp_other.getWidth () : ps.bmx);
              int ny   = (imp_other.getHeight() > ps.bmy ? imp_other.getHeight() : ps.bmy);
              int nz   = ps.bmz;
              byte[] nbbMsk = new byte[nx*ny];
              int [] nbckIiMsk = new int [nx*ny];
              k = 0;
              int it;
              for (i=0; i<ps.bmy; i++) {
                for (j=0; j<ps.bmx; j++) {
                  it = j+i*nx;
                  nbbMsk[it] = ps.bbMsk[k];
                  nbckIiMsk[it] = ps.bckIiMsk[k++];
                }
              }
              ps.bbMsk = nbbMsk;
              ps.bckIiMsk = nbckIiMsk;
              ps.bmx = nx;
              ps.bmy = ny;
              ps.bmz = nz;
            }
            // A smaller loaded image is padded to the stored size with the background value.
            if (imp_other.getWidth () < ps.bmx || imp_other.getHeight() < ps.bmy) {
              int nx   = imp_other.getWidth ();
              int ny   = imp_other.getHeight();
              int nz   = ps.bmz;
              int ind;
              int[] it = new int[ps.bmx*ps.bmy];
              java.util.Arrays.fill(it, -16777216);
              k = 0;
              for (i=0; i<ny; i++) {
                for (j=0; j<nx; j++) {
                  ind = j+i*ps.bmx;
                  it[ind] = ps.iiMsk[k++];
                }
              }
              ps.iiMsk = it;
            }

            // A missing or unparsable Info property makes getPhaseInfo fall back to colorLabels,
            // which names every distinct non-background color "Class n".
            Object[] oref = getPhaseInfo ((String) imp_other.getProperty("Info"), ps.iiMsk, new int[] {-16777216});
            String info        = (String) oref[0];
            String[] names_ret = (String[]) oref[1];
            int[]   ids_ret   = (int[]) oref[2];
            int[]   chVals_ret = (int[]) oref[3];
            ps.choice[CHOCN].removeAll();
            ps.choice[CHOID].removeAll();
            // For 32BitPlanes, iiMsk already holds one bit per phase and is used as stored.
            if (info.startsWith("32BitPlanes")) {
              for (i=0; i<names_ret.length; i++) {
                ps.choice[CHOCN].add(names_ret[i]);
                ps.choice[CHOID].add("" + ids_ret[i]);
              }
            } else if (info.startsWith("colorLabels")) {
              int[] inxs = new int[ids_ret.length];
              // inxs[id] is the list position of the phase with that ID. With distinct colors, the
              // search below yields ids_ret[i] as the ID shown for phase i.
              for (j=0; j<ids_ret.length; j++) inxs[ids_ret[j]] = j;
              for (i=0; i<names_ret.length; i++) {
                ps.choice[CHOCN].add(names_ret[i]);
                boolean foundCh = false;
                for (j=0; foundCh == false && j<chVals_ret.length; j++) {
                  if (chVals_ret[inxs[j]] == chVals_ret[i]) foundCh = true;
                }
                j--;
                if (j >= inxs.length) {
                  System.out.println("gagagagagagagagagagagagagagagagagagaga darf doch gar nicht sein!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                }
                ps.choice[CHOID].add("" + j);
              }
            }

            if (info.startsWith("colorLabels")) {
              // For colorLabels, the packed colors are replaced by phase bits.
              ps.iiMsk = transformIiMsk(ids_ret, chVals_ret, CHOICE_IND_TAB, ps.iiMsk);
            }
            ps.threadBusy = false;
            // "choice 1" loads the phase that is now selected into bbMsk and redraws the overlay.
            // threadBusy is cleared first so that this Runner is not dropped.
            new Runner(ps, "choice 1", ps.imps[ps.currInd], ee, this.xseg);
          }
        }
        return;


      } else if (cmd.equals("Store")) {
        if (ps.phaseFilnam != null && ps.phaseFilnam.length() > 0) {
          boolean doit = true;
          // Only the file name is shown in the overwrite question.
          if ((new File(ps.phaseFilnam)).exists()) {
            String str = ps.phaseFilnam.replace('\\','/');
            if (str.indexOf('/') >= 0) str = str.substring(str.lastIndexOf('/')+1);
            // Generates question and returns either OK or Cancel:
            doit = IJ.showMessageWithCancel("Store phase image",
                                            "File '" + str + "' already exists, overwrite?");
          }
          if (doit) {
            // The bit words are written as RGB pixels together with "32BitPlanes" info, so Load
            // can use them directly without color matching.
            ip = new ColorProcessor(ps.bmx, ps.bmy, ps.iiMsk);
            ip.setPixels(ps.iiMsk);
            ImagePlus imp_other = new ImagePlus("Phase image", ip);
            imp_other.setProperty("Info", ps.phases2TiffInfo(true));
            (new FileSaver(imp_other)).saveAsTiff(ps.phaseFilnam);
            ps.jButton[BUTLOA].setEnabled(true);
          }

        }
        return;


      } else if (cmd.equals("Cancel")) {
		  	for (j=0; j<ps.imps.length; j++) {
  		  	// Cancel tears down like OK but does not build the phase image.
  		  	if (ps.imps[j].getWindow() != null) {
  	  		    ps.imps[j].getWindow().removeFocusListener(this.xseg);
    	        ps.imps[j].getWindow().removeKeyListener(this.xseg);
  	  		}
  		  }
        ps.removeKeyListener( IJ.getInstance() );
    		ImagePlus.removeImageListener(this.xseg);
    		for (i=0; i<ps.jSlider.length; i++) {
    		  ps.jSlider[i].removeChangeListener(this.xseg);
    		}
    		for (i=0; i<ps.choice.length; i++) {
    		  ps.choice[i].removeItemListener(this.xseg);
    		}
    		for (i=0; i<ps.jTextField.length; i++) {
    		  ps.jTextField[i].getDocument().removeDocumentListener(this.xseg);
    		}
    		for (i=0; i<ps.checkbox.length; i++) {
    		  ps.checkbox[i].removeItemListener(this.xseg);
    		}
    		for (i=0; i<ps.jButton.length; i++) {
    		  ps.jButton[i].removeActionListener(this.xseg);
  			ps.jButton[i].removeKeyListener(IJ.getInstance());
    		}
  			imp.setOverlay(null);
  			try {imp = imp.flatten();}catch(Exception exc) {}
  	    	this.xseg.instance=null;
    	  	this.xseg.close();
    		this.xseg.instance=null;


      } else if (cmd.equals("slider 0 changed") || cmd.equals("slider 1 changed") || cmd.equals("slider 2 changed")) {
        // Parses the slider index from "slider k changed": substring(6) gives "k changed", and the
        // text before the last space is k.
        String id1 = cmd.substring(6);
        String id2 = id1.trim().substring(0,id1.trim().lastIndexOf(' '));
        int indRow;
        try {
          indRow = new Integer(id2).intValue();
          int val = ps.jSlider[indRow].getValue();
          if (cmd.equals("slider 0 changed") || cmd.equals("slider 1 changed")) {
            // Threshold sliders are shown in image units, the constraint slider as its raw value.
            // Slider k is mirrored in text field k+1.
            val = (int) Math.round(ps.slidMin+val*ps.slidFkt);
            }
          ps.jTextField[indRow+1].getDocument().removeDocumentListener(this.xseg);
          ps.jTextField[indRow+1].setText(val+"");
          ps.jTextField[indRow+1].getDocument().addDocumentListener(this.xseg);
        } catch (Exception exc) {
        }


      } else if (cmd.startsWith("checkbox 0")) {
    		// The LUT is inverted only when the checkbox and the current LUT disagree, so repeated
    		// events do not flip it back and forth.
    		if (   ip.isPseudoColorLut()
            && (  ( ps.checkbox[0].isSelected() && !ip.isInvertedLut())
                  || (!ps.checkbox[0].isSelected() &&  ip.isInvertedLut()) ) ) {
    			if (ip  != null) ip.invertLut();
    			if (imp != null) imp.updateAndRepaintWindow();
    		}
        return;


      } else if (cmd.startsWith("choice 0")) {
        // Switches the input image: reloads its pixels, rescales the threshold sliders and redraws
        // the mask on it.
        ps.currInd = ps.choice[CHOIN].getSelectedIndex();
        Object[] iref = ps.getImaPixels();
        if (iref != null && iref[0] instanceof float[]) ps.fdata = (float[]) iref[0];
        ps.setThresholdLabels () ;
        ps.imps[ps.currInd].getWindow().requestFocus();
        ps.threadBusy = false;
        new Runner(ps, "Show Msk", ps.imps[ps.currInd], ee, this.xseg);
        return;


      } else if (cmd.startsWith("choice 1")) {
        ps.jTextField[TEXCT].getDocument().removeDocumentListener(this.xseg);
        ps.jTextField[TEXCN].getDocument().removeDocumentListener(this.xseg);
        int ind = ps.choice[CHOCN].getSelectedIndex();
        if (ind >= 0) {
          // The name and ID choices are parallel lists: position i in both belongs to the same
          // phase, whose plane in iiMsk is bit CHOICE_IND_TAB[i].
          ps.choice[CHOID].select(ind);
          ps.jTextField[TEXCT].setText(ps.choice[CHOCN].getItem(ind));
          ps.jTextField[TEXCN].setText(ps.choice[CHOID].getItem(ind));
        }
        ps.jTextField[TEXCT].getDocument().addDocumentListener(this.xseg);
        ps.jTextField[TEXCN].getDocument().addDocumentListener(this.xseg);
        ind = ps.choice[CHOCN].getSelectedIndex();
        if (ind >= 0) {
          // Loads the selected phase's plane into the blue mask.
          int bit = (int) Math.pow(2,CHOICE_IND_TAB[ind]);
          for (j=0; j<ps.bmx*ps.bmy; j++) {
            if ((ps.iiMsk[j] & bit) > 0) ps.bbMsk[j] = (byte) 255;
            else                         ps.bbMsk[j] = 0;
          }
        }


      } else if (cmd.startsWith("choice 2")) {
        ps.jTextField[TEXCT].getDocument().removeDocumentListener(this.xseg);
        ps.jTextField[TEXCN].getDocument().removeDocumentListener(this.xseg);
        int ind = ps.choice[CHOID].getSelectedIndex();
        if (ind >= 0) {
          ps.choice[CHOCN].select(ind);
          ps.jTextField[TEXCT].setText(ps.choice[CHOCN].getItem(ind));
          ps.jTextField[TEXCN].setText(ps.choice[CHOID].getItem(ind));
        }
        ps.jTextField[TEXCT].getDocument().addDocumentListener(this.xseg);
        ps.jTextField[TEXCN].getDocument().addDocumentListener(this.xseg);
        ind = ps.choice[CHOCN].getSelectedIndex();
        if (ind >= 0) {
          int bit = (int) Math.pow(2,CHOICE_IND_TAB[ind]);
          for (j=0; j<ps.bmx*ps.bmy; j++) {
            if ((ps.iiMsk[j] & bit) > 0) ps.bbMsk[j] = (byte) 255;
            else                         ps.bbMsk[j] = 0;
          }
        }


      } else if (cmd.startsWith("text field 0")) {
        ps.phaseFilnam = ps.jTextField[TEXPI].getText();
        return;


      } else if (   cmd.startsWith("text field 1")
                 || cmd.startsWith("text field 2")
                 || cmd.startsWith("text field 3") ) {
        // Only the threshold slider listeners are detached, so an edit of the constraint field
        // still fires a "slider 2 changed" command.
        ps.jSlider[0].removeChangeListener(this.xseg);
        ps.jSlider[1].removeChangeListener(this.xseg);
        // substring(10) drops "text field"; the index is the text before the last space.
        String id1 = cmd.substring(10);
        String id2 = id1.trim().substring(0,id1.trim().lastIndexOf(' '));
        try {
          int indRow = new Integer(id2).intValue();
          double val = new Double(ps.jTextField[indRow].getText()).doubleValue();
          int ival=(int) Math.round(val);
          if (cmd.startsWith("text field 1") || cmd.startsWith("text field 2") )
            ival=(int) Math.round((val-ps.slidMin)/ps.slidFkt);
          ps.jSlider[indRow-1].setValue(ival);
        } catch (Exception exc) {
        }
        ps.jSlider[0].addChangeListener(this.xseg);
        ps.jSlider[1].addChangeListener(this.xseg);
        return;


      } else if (cmd.startsWith("text field 4")) {
        int curInd = ps.choice[CHOCN].getSelectedIndex();
        if (curInd < 0) return;
        int len = ps.choice[CHOID].getItemCount();
        String[] ans = new String[len];
        for (i=0; i<len; i++) {
          if (i == curInd) ans[i] = ps.jTextField[TEXCT].getText();
          else             ans[i] = ps.choice[CHOCN].getItem(i);
        }
        // java.awt.Choice cannot replace an item, so the name list is rebuilt and the selection
        // restored.
        ps.choice[CHOCN].removeAll();
        for (i=0; i<len; i++) {
          ps.choice[CHOCN].add(ans[i]);
        }
        ps.choice[CHOCN].select(curInd);
        return;


      } else if (cmd.startsWith("text field 5")) {
        int curInd = ps.choice[CHOID].getSelectedIndex();
        if (curInd < 0) return;
        int len = ps.choice[CHOID].getItemCount();
        int ans = -1;

        ps.jTextField[TEXCN].getDocument().removeDocumentListener(this.xseg);
        try {
          ans = new Integer(ps.jTextField[TEXCN].getText()).intValue();
        } catch (Exception exc) {
          ps.jTextField[TEXCN].setText("" + ps.choice[CHOID].getItem(curInd));
          ps.jTextField[TEXCN].getDocument().addDocumentListener(this.xseg);
          return;
        }
        // Only IDs 0..len-1 are accepted; anything else puts the old ID back into the field.
        if (ans < 0 || ans >= len) {
          ps.jTextField[TEXCN].setText("" + ps.choice[CHOID].getItem(curInd));
          ps.jTextField[TEXCN].getDocument().addDocumentListener(this.xseg);
          return;
        }

        int ids[] = new int[len];
        for (i=0; i<len; i++) ids[i] = new Integer(ps.choice[CHOID].getItem(i)).intValue();
        int fr  = ids[curInd];
        int von = (fr < ans ? fr  : ans) ;
        int bis = (fr > ans ? fr  : ans) ;
        int[] ans_ges = (int[]) ids.clone();
        ans_ges[curInd] = ans;
        // The IDs between the old and the new position shift by one, so the IDs stay a permutation
        // of 0..len-1, as createPhaseMask requires. IDs [0,1,2,3] with the second moved to 3
        // become [0,3,1,2].
        if (fr < ans) {
          for (i=ans; i>=fr+1; i--) {
            for (j=0; j<ids.length; j++) {
              if (ids[j] == i) ans_ges[j] = i-1;
            }
          }
        }
        else {
          for (i=fr-1; i>=ans; i--) {
            for (j=0; j<ids.length; j++) {
              if (ids[j] == i) ans_ges[j] = i+1;
            }
          }
        }

        ps.choice[CHOID].removeAll();
        for (i=0; i<len; i++) {
          ps.choice[CHOID].add("" + ans_ges[i]);
        }
        ps.choice[CHOID].select(curInd);
        ps.jTextField[TEXCN].setText("" + ps.choice[CHOID].getItem(curInd));
        ps.jTextField[TEXCN].getDocument().addDocumentListener(this.xseg);
        // Only the ID list changes here. The write-back below keeps the planes, which follow list
        // positions.
        changedImage = true;

      } else {
        // Unmatched commands such as "Show Msk" and "image updated" only redraw the overlay below.
        // With eingriff false, the image is unlocked but not redrawn with updateAndDraw.
        eingriff = false;
      }

      int offx = 0;
      int offy = 0;
      ImageProcessor rip = null;
      Color col;
      // After NOT, the red region is shown and marked as the operand for the next boolean button.
      if (roi != null && cmd.equals("NOT") ) {
        boolean notLeer = false;
        for (i=0; !notLeer && i<ps.mx; i++) {
		   	for (int is=0; is<ps.my; is++) {
			   	if (ps.roiMsk[i+is*ps.roiW] != 0) notLeer = true;
			}
        }
        offx = i;
        notLeer = false;
        for (j=0; !notLeer && j<ps.my; j++) {
		   	for (int js=0; js<ps.mx; js++) {
			   	if (ps.roiMsk[js+j*ps.roiW] != 0) notLeer = true;
			}
        }
        offy = j;
        rip = new ByteProcessor(ps.roiW, ps.roiH, ps.roiMsk, null);
        col = new Color(1.0f, 0.0f, 0.0f, 0.4f);
        ps.rotAktiv = true;
        ps.jButton[BUTUND].setEnabled(true);
      } else if (ps.roiMsk != null && cmd.equals("NOT") ) {
        rip = new ByteProcessor(ps.roiW, ps.roiH, ps.roiMsk, null);
        col = new Color(1.0f, 0.0f, 0.0f, 0.4f);
        ps.rotAktiv = true;
        ps.jButton[BUTUND].setEnabled(true);
      } else if (ps.roiMsk != null && cmd.equals("Delete Region") ) {
        rip = new ByteProcessor(ps.roiW, ps.roiH, ps.roiMsk, null);
        col = new Color(1.0f, 0.0f, 0.0f, 0.4f);
        ps.rotAktiv = true;
        ps.jButton[BUTUND].setEnabled(true);
      } else if (cmd.equals("slider 0 changed") || cmd.equals("slider 1 changed") ) {
        double val_1 = ps.slidMin + ps.jSlider[0].getValue() * ps.slidFkt;
        double val_u = ps.slidMin + ps.jSlider[1].getValue() * ps.slidFkt;
        if (cmd.equals("slider 0 changed") ) {
          // Keeps lower <= upper by moving the other slider along.
          if (val_u < val_1) {
            ps.jSlider[1].setValue((int) Math.round((val_1 - ps.slidMin)/ps.slidFkt));
            String str = "" + val_u;
            if (ps.slidFkt >= 1) ps.jTextField[2].setText(str.substring(0,str.indexOf('.')));
            else                 ps.jTextField[2].setText(str);
          }
          String str = "" + val_1;
          if (ps.slidFkt >= 1) ps.jTextField[1].setText(str.substring(0,str.indexOf('.')));
          else                 ps.jTextField[1].setText(str);
        }
        if (cmd.equals("slider 1 changed") ) {
          if (val_1 > val_u) {
            ps.jSlider[0].setValue((int) Math.round((val_u - ps.slidMin)/ps.slidFkt));
            String str = "" + val_1;
            if (ps.slidFkt >= 1) ps.jTextField[1].setText(str.substring(0,str.indexOf('.')));
            else                 ps.jTextField[1].setText(str);
          }
          String str = ps.slidMin + (ps.jSlider[1].getValue()) * ps.slidFkt + "";
          if (ps.slidFkt >= 1) ps.jTextField[2].setText(str.substring(0,str.indexOf('.')));
          else                 ps.jTextField[2].setText(str);
        }

		   	// Red threshold region: every pixel with lower <= value <= upper, in image units, is
		   	// set. Sliders at 50 and 100 on an 8-bit image select 50..100 inclusive. The region
		   	// spans the whole image, so its box is reset to match.
		   	ps.roiMsk = new byte[ps.mx*ps.my];
	    	for (i=0; i<ps.mx*ps.my; i++) {
  		  	if (  ps.slidMin + ps.jSlider[0].getValue()*ps.slidFkt <= ps.fdata[i]
          		&&ps.fdata[i] <= ps.slidMin + ps.jSlider[1].getValue()*ps.slidFkt  ) {
				ps.roiMsk[i] = (byte) 0xff;
			}
		  }
        rip = new ByteProcessor(ps.mx , ps.my , ps.roiMsk, null);
        col = new Color(1.0f, 0.0f, 0.0f, 0.4f);
        ps.rotAktiv = true;
        ps.jButton[BUTUND].setEnabled(true);
        ps.roiX = 0;
        ps.roiY = 0;
        ps.roiW = ps.mx;
        ps.roiH = ps.my;

      } else {
        if (ps.rotAktiv && ps.roiMsk != null) {
          println("gaga roiW: " + ps.roiW + ", roiH: " + ps.roiH + ", roiMsk.length: " + ps.roiMsk.length + ", rip: " + rip);
          // The red overlay is built only while the region's box still matches the mask length.
          if (ps.roiW*ps.roiH == ps.roiMsk.length) {
            rip = new ByteProcessor(ps.roiW, ps.roiH, ps.roiMsk, null);
          }
          col = new Color(1.0f, 0.0f, 0.0f, 0.4f);
          ps.rotAktiv = true;
          ps.jButton[BUTUND].setEnabled(true);
        } else {
          // With no red region active, the blue mask of the selected phase is shown.
          rip = new ByteProcessor(ps.bmx, ps.bmy, ps.bbMsk, null);
          col = new Color(0.0f, 0.0f, 1.0f, 0.4f);
          ps.rotAktiv = false;
          if (ps.bckNum == 0) ps.jButton[BUTUND].setEnabled(false);
        }
      }

	  	// No overlay is drawn on the phase window itself. The previous input image loses its
	  	// overlay when the input changes.
	  	if (rip != null && imp != null && imp != ps.iiMskImp) {
        if (ps.oldImp != null && ps.curImp != ps.oldImp) {
		    	ps.oldImp.setOverlay(null);
			    ps.oldImp.updateAndDraw();
          ps.oldImp.unlock();
        }
  			// Set pixels are byte 0xff, which is 255 unsigned, so the threshold 255..255 selects
  			// exactly the mask.
  			rip.setThreshold(255,255,ImageProcessor.NO_LUT_UPDATE);
		  	if (rip.getPixels() == null) return;
		  	ThresholdToSelection trToSel = new ThresholdToSelection();
        Roi roi_loc = null;
        // Any exception during the conversion leaves the overlay as it is.
        try {
          roi_loc = trToSel.convert(rip);
          if (roi != null && cmd.equals("NOT")) {
            roi_loc.setLocation(ps.roiX+offx, ps.roiY+offy);
          }
			  	roi_loc.setFillColor(col);
			  	imp.setOverlay(new Overlay(roi_loc));
        } catch(Exception exx) {
        }
      }
      // Writes the edited blue mask back into the selected phase's plane of iiMsk. Without a
      // selection (-1), position 0 is used.
      if (changedImage) {
        int ind = 0;
        int ind1 = ps.choice[CHOCN].getSelectedIndex();
        if (ind1 > 0) ind = ind1;
        int bit = (int) Math.pow(2,CHOICE_IND_TAB[ind]);
        for (j=0; j<ps.bmx*ps.bmy; j++) {
          if (ps.bbMsk[j] != 0) ps.iiMsk[j] |=  bit;
          else                  ps.iiMsk[j] &= ~bit;
        }
        // An open phase window is refreshed after every change.
        if (ps.iwin != null && ps.iwin.isShowing() && !cmd.equals("Show Mask")) {
          int len = ps.choice[CHOID].getItemCount();
          int ids[] = new int[len];
          for (i=0; i<len; i++) ids[i] = new Integer(ps.choice[CHOID].getItem(i)).intValue();
          if (ps.colIiMsk == null || ps.colIiMsk.length != ps.iiMsk.length) {
            ps.colIiMsk = new int[ps.iiMsk.length];
          }
          if (createPhaseMask(ids, CHOICE_IND_TAB, ps.iiMsk, ps.colIiMsk)) {
            for (j=0; j<ps.imps.length; j++) {
              if (ps.imps[j].getWindow() != null) {
                ps.imps[j].getWindow().removeFocusListener(this.xseg);
                ps.imps[j].getWindow().removeKeyListener(this.xseg);
              }
            }
            ps.nip = new ColorProcessor(ps.bmx, ps.bmy, ps.colIiMsk);
            ps.iiMskImp.setProcessor(ps.nip);
            ps.iiMskImp.updateAndRepaintWindow();
            ps.iwin.setResizable(true);
            for (j=0; j<ps.imps.length; j++) {
              if (ps.imps[j].getWindow() != null) {
    	  		  	ps.imps[j].getWindow().addFocusListener(this.xseg);
              }
            }
          }
        }

      }

      // The image was locked in actioner and is always unlocked here.
      if (imp != null) {
        if (eingriff) imp.updateAndDraw();
        imp.unlock();
      }


    } // Methode Runner.runCommand

  } // Inner Class Runner





// ***********************************************************************************************************
  // *****                                                                                                 *****
  // *****                                   EVENT RELATED METHODS                                         *****
  // *****                                                                                                 *****
  // ***********************************************************************************************************


	// ..........................................................................
	/** Translates an event into a command string and runs it in a new Runner.
  /**______________________________________________________________________________*/
  public void actioner(String cmd, Object ev) {
      if       (ev instanceof ActionEvent  ) {
          // Buttons dispatch by their text: the runCommand branches match "AND", "OK" and so on,
          // so renaming a button requires changing its branch as well.
          cmd = ((ActionEvent)ev).getActionCommand();
      } else if(ev instanceof ChangeEvent  ) {
          Object obj = ((ChangeEvent)ev).getSource();
          JSlider  jSlid = (JSlider) obj;
          int k, ind = -1;
          for (k=0; k<jSlider.length; k++) {
            if (jSlid == jSlider[k]) ind = k;
          }
          // Gives commands such as "slider 1 changed". The index is the position in jSlider, i.e.
          // the SLI* constants.
          cmd = "slider " + ind + " " + cmd;
      } else if(ev instanceof ItemEvent    ) {
          Object obj = ((ItemEvent)ev).getSource();
          // The checkbox and the choices share itemStateChanged. Any other source is taken to be a
          // Choice.
          if (obj == checkbox[0]) {
            JCheckBox  jCBbox = (JCheckBox) obj;
            int k, ind = -1;
            for (k=0; k<checkbox.length; k++) {
              if (jCBbox == checkbox[k]) ind = k;
            }
            cmd = "checkbox " + ind + " " + cmd;
          } else {
            Choice     chobox = (Choice) obj;
            int k, ind = -1;
            for (k=0; k<choice.length; k++) {
              if (chobox == choice[k]) ind = k;
            }
            cmd = "choice " + ind + " " + cmd;
          }
      } else if(ev instanceof DocumentEvent) {
          Document docu = ((DocumentEvent)ev).getDocument();
          int k, ind = -1;
          for (k=0; k<jTextField.length; k++) {
            if (docu == jTextField[k].getDocument()) ind = k;
          }
          // Gives commands such as "text field 5 inserted". The index is the position in
          // jTextField, i.e. the TEX* constants.
          cmd = "text field " + ind + " " + cmd;
      }

      ImagePlus tmp = WindowManager.getCurrentImage();
      if (tmp != iiMskImp) {
        oldImp = curImp;
        curImp = tmp;
      }
      // This local variable shadows the imps field and holds only the current image.
      ImagePlus imps = tmp;
      if (imps == null) {
           IJ.beep();
           IJ.showStatus("No image");
           previousID = 0;
      }
      if (imps!=null) {
        // Unlocks, then locks. A lock left by an earlier command is released, and if another
        // thread holds the image, the event is dropped.
        imps.unlock();
        if (!imps.lock())
          {previousID = 0; return;}
        int currentID = imps.getID();
        // A snapshot is taken only when the image differs from the last one handled.
        if (currentID!=previousID)
          imps.getProcessor().snapshot();
        previousID = currentID;
      }
      // Every event runs in its own Runner thread. Overlapping ones are dropped through
      // threadBusy.
      new Runner(this, cmd, imps, ev, this);

  }

  // .....................................................................................................
    public void actionPerformed(ActionEvent ev)  {
    actioner(null,ev);
  }

  // .....................................................................................................
  public void stateChanged(ChangeEvent ev) {
    actioner("changed",ev);
  }

  // .....................................................................................................
  public void itemStateChanged(ItemEvent ev) {
    actioner("changed",ev);
  }

  // .....................................................................................................
  public void changedUpdate(DocumentEvent ev) {
    actioner("updated",ev);
  } // method changedUpdate

  // .....................................................................................................
  public void insertUpdate(DocumentEvent ev) {
    actioner("inserted",ev);
  } // method insertUpdate

  // .....................................................................................................
  public void removeUpdate(DocumentEvent ev) {
    actioner("removed",ev);
  } // method removeUpdate




  // .....................................................................................................
  /** Removes all listeners when the frame is closing and refreshes the list
   * of open images.
  /**______________________________________________________________________________*/
  public void processWindowEvent(WindowEvent ev) {
    // The image list below is refreshed and unlocked on every window event, not only on closing.
    super.processWindowEvent(ev);

    if (ev.getID()==WindowEvent.WINDOW_CLOSING) {
      int k;
      for (k=0; k<imps.length; k++) {
        if (imps[k].getWindow() != null) {
          imps[k].getWindow().removeFocusListener( this );
          imps[k].getWindow().removeKeyListener( this );
        }
      }
      this.removeKeyListener( IJ.getInstance() );
      ImagePlus tmp = WindowManager.getCurrentImage();
      if (tmp != iiMskImp) {
        oldImp = curImp;
        curImp = tmp;
      }
      ImagePlus.removeImageListener(this);
      for (k=0; k<jSlider.length; k++) {
	      jSlider[k].removeChangeListener(this);
      }
      for (k=0; k<choice.length; k++) {
  	    choice[k].removeItemListener(this);
      }
      for (k=0; k<jTextField.length; k++) {
  	    jTextField[k].getDocument().removeDocumentListener(this);
      }
      for (k=0; k<checkbox.length; k++) {
    	  checkbox[k].removeItemListener(this);
      }
      for (k=0; k<jButton.length; k++) {
    	  jButton[k].removeActionListener(this);
        jButton[k].removeKeyListener(IJ.getInstance());
      }
      instance=null;
    }

	// Update of image lists
	int i;

	ImagePlus imp;
	openImaList = WindowManager.getIDList();
	if (openImaList == null) openImaList = new int[0];
	imps = new ImagePlus[openImaList.length];
	for (i=0; i<openImaList.length; i++) {
		imp = WindowManager.getImage(openImaList[i]);
		imps[i] = imp;
	}
	for (i=0; i<imps.length; i++) {
		if (imps[i].getWindow() != null) {
			imps[i].unlock();
		}
	}

  } // End of Method processWindowEvent


  // .....................................................................................................
  public void imageOpened (ImagePlus imp) {
    actioner("image opened",imp);
  }


  // .....................................................................................................
  public void imageClosed (ImagePlus imp) {
    actioner("image closed",imp);
}


  // .....................................................................................................
  public void imageUpdated (ImagePlus imp) {
	actioner("image updated",imp);
	}


	// .....................................................................................................
	/** Called if an image window gets focus; selects this image as input image
	 * and shows the current mask on it.
  /**______________________________________________________________________________*/
	public void focusGained(FocusEvent ev) {
    int k;
    // Focus listeners are detached while this runs, so the requestFocus below does not re-enter
    // it. Every image in imps is assumed to have a window.
    for (k=0; k<imps.length; k++) {
      imps[k].getWindow().removeFocusListener( this );
    }
    ImagePlus tmp = WindowManager.getCurrentImage();
    if (tmp != iiMskImp) {
      oldImp = curImp;
      curImp = tmp;
    }
		ImageProcessor lut = tmp.getProcessor();
		if (lut != null) {
		       if ( lut.isInvertedLut())  checkbox[0].setSelected(true);
		       else                       checkbox[0].setSelected(false);
		}

		println("-----------------------------------------------> focusGained");
		super.focusGained(ev);

    for (k=0; k<imps.length; k++) {
      if (imps[k] == tmp) currInd = k;
    }

  	// Polls every 100 ms until the input image choice has an entry for currInd.
  	do {
  		try { Thread.sleep(100); } catch (InterruptedException e) {throw new AssertionError(e);}
    } while (choice[CHOIN].getItemCount()-1 < currInd);
    if (choice[CHOIN].getItemCount() > 0) choice[CHOIN].select(currInd);

    imps[currInd].getWindow().requestFocus();

    // Get pixels of current image into 1D float array;
    Object[] iref = getImaPixels();
    if (iref != null && iref[0] instanceof float[]) fdata = (float[]) iref[0];
    setThresholdLabels () ;

    threadBusy = false;
    // threadBusy is cleared above so that this "Show Msk" Runner is not dropped.
    new Runner(this, "Show Msk", imps[currInd], ev, this);

    for (k=0; k<imps.length; k++) {
      imps[k].getWindow().addFocusListener( this );
    }

	}


  // .....................................................................................................
    /** Logs <ctrl> c and <ctrl> v key presses.
  /**______________________________________________________________________________*/
    public void keyPressed(KeyEvent ev) {
      if (ev.getModifiers()==InputEvent.CTRL_MASK) {
        if      (ev.getKeyCode()==KeyEvent.VK_C) println("<ctrl> c");
        else if (ev.getKeyCode()==KeyEvent.VK_V) println("<ctrl> v");
      }
	}
    public void keyReleased(KeyEvent ev) {
	}
    public void keyTyped(KeyEvent ev) {
  	}

  
}
