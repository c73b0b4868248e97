import ij.IJ;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.io.OpenDialog;
import ij.plugin.filter.PlugInFilter;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.TextField;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Vector;
import xjava.ij.text.xTextWindow;

/**
 * ImageJ filter plugin whose dialog changes its own fields as the user edits. Listener code finds
 * controls by their position in the dialog's choice, checkbox, numeric-field and string-field
 * lists, so adding or reordering a dialog item means updating every index used here.
 */
public class xCluster_Image implements PlugInFilter, DialogListener, ActionListener {

  //----- static fields for dialog values
  private static int clusteringIndex               = 0;
  /**
   * Static, so values persist between instances of the plugin within one JVM.
   */
  private static int numClust                      = 2;
  private static int maxIter                       = 100;
  private static long randomSeed                   = 0;
  private static double fuzziness                  = 2;
  private static boolean memShipFun                = false;
  private static String elkiParams                 = "-algorithm clustering.kmeans.KMeansLloyd -kmeans.k 7 -projhistogram.curves -parallel.clusteroutline.straight";
  private static double kernelRad                  = 50;
  private static float doNorm                      = 1.0f;
  private static float maxErr                      = 1e-9f;
  private static int kMeansMaxIter                 = 50;
  static String clustFile                          = "";
  private static Button editButton;
  private static xTextWindow tw;
  private static boolean doFktCorr                 = true;
  private static boolean doOffCorr                 = false;
  private static double limitMinDiffTot            = 0;
  private static double limitMinDiffMax            = 0;
  private static long limitClustPix                = 0;
  private static double limitRatSurf               = 100;
  private static int clustInfoIndex                = 0;
  private static boolean doChInfo                  = false;
  private static int ziffNachkomma                 = -1;
  private static String caps                       = "";
  private static String plotFilPath                = "";
  private static boolean grayLevel                 = false;
  private static String sortWhat                   = "s";
  private static boolean doAllOpen                 = false;
  private static boolean processStack              = false;
  private static boolean do3D                      = false;
  private static String sweights                   = "";
  private static String [] sourcesList             = {""};
  private static int sourcesListIndex              = 0;
  private static  String sourcesAdd                = "";
  private static  int sourcesMaskIndex             = 0;
  
  
  GenericDialog gd;
  
  /**
   * Stays 1 unless set for a stack; the stack checkboxes are read only when it is above 1.
   */
  private int stackSize = 1; // number of slices of incoming stack
  private boolean maxIterChanged = false;
  private boolean maxIterAutoChanged = false;
  
  @Override
  public boolean dialogItemChanged(GenericDialog dialog, AWTEvent e) {
    if (e != null  &&  e.getID() == java.awt.event.ItemEvent.ITEM_STATE_CHANGED) { // is event from choice item?
      Vector choices = gd.getChoices();
      if (((Choice)choices.elementAt(0)) == e.getSource()) {  // "Clustering method" choice
        // After the user has typed into maxIter, a change of clustering method leaves that value
        // alone.
        if (!maxIterChanged) { // don't change if user changed maxIter field himself
          Vector fields = gd.getNumericFields();
          if (((java.awt.Choice)choices.elementAt(0)).getSelectedIndex() < 2) {
            ((TextField)fields.elementAt(1)).setText("50");
          } else {
            ((TextField)fields.elementAt(1)).setText("50");
          }
          // setText fires a TEXT_VALUE_CHANGED event for the same field. This flag makes that
          // event not count as a user edit.
          maxIterAutoChanged = true;
        }
      }
      Vector cbs = dialog.getCheckboxes();
      // Checkbox 5 is doAllOpen. Toggling it replaces the text area with every non-empty source,
      // one per line, or with nothing when unchecked.
      if (((Checkbox)cbs.elementAt(5)) == e.getSource()) {  // doAllOpen checkbox
        sourcesAdd = "";
        if (((Checkbox)cbs.elementAt(5)).getState()) {// add a list of all sources
          for (int i=0;i<sourcesList.length;i++) {
            String source = sourcesList[i];
            // Empty entries are skipped, so the default list {""} adds nothing.
            if (source.length() > 0) {
              sourcesAdd += source + "\n";
            }
          }
        }
        dialog.getTextArea1().setText(sourcesAdd);
      }
    } else if (e != null  &&  e.getID() == java.awt.event.TextEvent.TEXT_VALUE_CHANGED  &&  ((Vector)gd.getNumericFields()).elementAt(1) == e.getSource()) { // is event from maxIter textfield?
      // Clears the flag after one automatic event, so the next typed change counts as the user's
      // own.
      if (maxIterAutoChanged) { // change came from the automatic update above
        maxIterAutoChanged = false;
      } else {
        maxIterChanged = true;
      }
    }
    if (e != null  &&  e.getID() == java.awt.event.TextEvent.TEXT_VALUE_CHANGED) { // is event from textfield?
      Vector fields = gd.getStringFields();
      if (((Vector)fields).elementAt(4) == e.getSource()) { // event from sweights-textfield?
        sweights = ((TextField)fields.elementAt(4)).getText().trim(); // remove spaces
        // The field is rewritten only when it held spaces. The rewrite fires another text event
        // that finds no spaces, which ends the cycle.
        if (sweights.indexOf(' ') >= 0) {
          // Each pass drops the first remaining space, so "1 2, 3" becomes "12,3".
          while (sweights.indexOf(' ') >= 0) {
            sweights = sweights.substring(0, sweights.indexOf(' '))  +  sweights.substring(sweights.indexOf(' ')+1);
          }
          ((TextField)fields.elementAt(4)).setText(sweights);
        }
      }
    }
    // GenericDialog hands out values in the order the items were added, using its own counters.
    // These reads must keep that order exactly, or every later value lands in the wrong field.
    clusteringIndex         = dialog.getNextChoiceIndex();
    clustInfoIndex          = dialog.getNextChoiceIndex();
    sourcesListIndex        = dialog.getNextChoiceIndex();
    sourcesMaskIndex        = dialog.getNextChoiceIndex();
    memShipFun              = dialog.getNextBoolean();
    doFktCorr               = dialog.getNextBoolean();
    doOffCorr               = dialog.getNextBoolean();
    doChInfo                = dialog.getNextBoolean();
    grayLevel               = dialog.getNextBoolean();
    doAllOpen               = dialog.getNextBoolean();
    // The two stack checkboxes are read only for stacks. Reading them when stackSize is 1 would
    // shift every later boolean by two.
    if (stackSize > 1) {
      processStack   = dialog.getNextBoolean();
      do3D              = dialog.getNextBoolean();
    }
    elkiParams              = dialog.getNextString();
    clustFile               = dialog.getNextString();
    caps                    = dialog.getNextString();
    plotFilPath             = dialog.getNextString();
    sortWhat                = dialog.getNextString().trim().toLowerCase();
    // Only outer spaces go here; inner spaces are stripped by the listener above.
    sweights                = dialog.getNextString().trim(); // remove surrounding spaces
    // The casts cut off decimals (2.9 becomes 2), and a NaN from an unparsable field becomes 0.
    numClust                = (int)dialog.getNextNumber();
    maxIter                 = (int)dialog.getNextNumber();
    // The cast limits the seed to int range; larger entries saturate at Integer.MAX_VALUE.
    randomSeed              = (int)dialog.getNextNumber();
    fuzziness               = (float)dialog.getNextNumber();
    kernelRad               = (double)dialog.getNextNumber();
    doNorm                  = (float)dialog.getNextNumber();
    maxErr                  = (float)dialog.getNextNumber();
    kMeansMaxIter           = (int)dialog.getNextNumber();
    limitMinDiffTot         = dialog.getNextNumber();
    limitMinDiffMax         = dialog.getNextNumber();
    // Cast through int, so limitClustPix never exceeds Integer.MAX_VALUE even though the field is
    // long.
    limitClustPix           = (int)dialog.getNextNumber();
    limitRatSurf            = dialog.getNextNumber();
    ziffNachkomma           = (int)dialog.getNextNumber();

    // A new thread starts on every dialog event. It gets a snapshot of the indices just read, so
    // later changes to the static fields do not affect it.
    Thread thread =  new EnableDisableThread(this, stackSize, processStack, clusteringIndex, clustInfoIndex, ziffNachkomma, gd);
    thread.start();
    
    // The text area is read after all counters above. The source toggle below works on this fresh
    // copy, not on the old static value.
    sourcesAdd = dialog.getNextText();
    
    if (e != null) {
      Vector choices = dialog.getChoices();
      if (e.getID() == java.awt.event.ItemEvent.ITEM_STATE_CHANGED  &&  ((Choice)choices.elementAt(2)) == e.getSource()) { // sources list choice
        // Index 0 is ignored, so picking the first entry never changes the text.
        if (((java.awt.Choice)choices.elementAt(2)).getSelectedIndex() > 0) {// chose a source?
          // sourcesListIndex was just read above, so it is the new selection. The choice toggles:
          // a name is appended with a newline if absent, otherwise removed with its newline. For
          // example, choosing "a" when the text is "a\nb\n" leaves "b\n".
          if (sourcesAdd.indexOf(sourcesList[sourcesListIndex] + "\n") < 0) { // insert
            sourcesAdd += sourcesList[sourcesListIndex] + "\n";
          } else { // remove
            String sourceName = sourcesList[sourcesListIndex];
            sourcesAdd = sourcesAdd.substring(0, sourcesAdd.indexOf(sourceName))  + sourcesAdd.substring(sourcesAdd.indexOf(sourceName) + sourceName.length() + 1);
          }
          dialog.getTextArea1().setText(sourcesAdd);          
        }
      }
    }
    // Always true, so the dialog never rejects input.
    return true;
  }
  
  //---------------------------------------------------------------------------------------------------------------------------------------------
  //----- Thread class for setting checkboxes enabled/disabled
  //---------------------------------------------------------------------------------------------------------------------------------------------
  /** for enabling/disabling checkboxes and textfields */
  private static class EnableDisableThread extends Thread {
    private int stackSize = 0;
    private boolean processStack = false;
    private int clusteringIndex;
    private int clustInfoIndex;
    private int ziffNachkomma;
    private GenericDialog gd;
    /** owner: the plugin instance that opened the dialog */
    public EnableDisableThread(xCluster_Image owner, int stackSize, boolean processStack, int clusteringIndex, int clustInfoIndex, int ziffNachkomma, GenericDialog gd) {
      this.stackSize = stackSize;
      this.processStack = processStack;
      this.clusteringIndex = clusteringIndex;
      this.clustInfoIndex = clustInfoIndex;
      this.ziffNachkomma = ziffNachkomma;
      this.gd = gd;
    }
    @Override
    public void run() {
      Vector checkboxes = gd.getCheckboxes();
      if (stackSize > 1) { // stack?
        if (processStack) { // process stack?
          ((Checkbox)checkboxes.elementAt(7)).setEnabled(true);
        } else { // no: only current slice
          // do3D only applies when the whole stack is processed. Without a macro it is unchecked
          // as well as disabled; while a macro runs, the state is left alone.
          if (!IJ.macroRunning()) {
            ((Checkbox)checkboxes.elementAt(7)).setState(false); // do3D
          }
          ((Checkbox)checkboxes.elementAt(7)).setEnabled(false); // do3D
        }
      }
      Vector fields = gd.getNumericFields();
      Vector sfields = gd.getStringFields();
      // Each clustering method enables only the fields it uses. Indices here must match the field
      // order read in dialogItemChanged.
      if (clusteringIndex == 0) {
        ((TextField)sfields.elementAt(0)).setEnabled(false); // elkiParams
        ((TextField)sfields.elementAt(1)).setEnabled(false); // clustFile
        // editButton is static and has to be assigned before the first dialog event reaches this
        // thread.
        editButton.setEnabled(false); // edit button
        // While a macro runs, memShipFun keeps its enabled state.
        if (!IJ.macroRunning()) ((Checkbox)checkboxes.elementAt(0)).setEnabled(false); // memShipFun
        ((Checkbox)checkboxes.elementAt(1)).setEnabled(false); // doFktCorr
        ((Checkbox)checkboxes.elementAt(2)).setEnabled(false); // doOffCorr
        ((TextField)fields.elementAt(0)).setEnabled(true); // numClust
        ((TextField)fields.elementAt(1)).setEnabled(true); // maxIter
        ((TextField)fields.elementAt(2)).setEnabled(true); // randomSeed
        ((TextField)fields.elementAt(3)).setEnabled(false); // fuzziness
        ((TextField)fields.elementAt(4)).setEnabled(false); // kernelRad
        ((TextField)fields.elementAt(5)).setEnabled(false); // doNorm
        ((TextField)fields.elementAt(6)).setEnabled(false); // maxErr
        ((TextField)fields.elementAt(7)).setEnabled(false); // kMeansMaxIter
      } else if (clusteringIndex == 1) {
        ((TextField)sfields.elementAt(0)).setEnabled(false); // elkiParams
        ((TextField)sfields.elementAt(1)).setEnabled(false); // clustFile
        editButton.setEnabled(false); // edit button
        ((Checkbox)checkboxes.elementAt(0)).setEnabled(true); // memShipFun
        ((Checkbox)checkboxes.elementAt(1)).setEnabled(false); // doFktCorr
        ((Checkbox)checkboxes.elementAt(2)).setEnabled(false); // doOffCorr
        ((TextField)fields.elementAt(0)).setEnabled(true); // numClust
        ((TextField)fields.elementAt(1)).setEnabled(true); // maxIter
        ((TextField)fields.elementAt(2)).setEnabled(true); // randomSeed
        ((TextField)fields.elementAt(3)).setEnabled(true); // fuzziness
        ((TextField)fields.elementAt(4)).setEnabled(false); // kernelRad
        ((TextField)fields.elementAt(5)).setEnabled(false); // doNorm
        ((TextField)fields.elementAt(6)).setEnabled(false); // maxErr
        ((TextField)fields.elementAt(7)).setEnabled(false); // kMeansMaxIter
      } else if (clusteringIndex == 2) {
        ((TextField)sfields.elementAt(0)).setEnabled(false); // elkiParams
        ((TextField)sfields.elementAt(1)).setEnabled(false); // clustFile
        editButton.setEnabled(false); // edit button
        if (!IJ.macroRunning()) {
          ((Checkbox)checkboxes.elementAt(0)).setEnabled(false); // memShipFun
        }
        ((Checkbox)checkboxes.elementAt(1)).setEnabled(false); // doFktCorr
        ((Checkbox)checkboxes.elementAt(2)).setEnabled(false); // doOffCorr
        ((TextField)fields.elementAt(0)).setEnabled(false); // numClust
        ((TextField)fields.elementAt(1)).setEnabled(false); // maxIter
        ((TextField)fields.elementAt(2)).setEnabled(true); // randomSeed
        ((TextField)fields.elementAt(3)).setEnabled(false); // fuzziness
        ((TextField)fields.elementAt(4)).setEnabled(true); // kernelRad
        ((TextField)fields.elementAt(5)).setEnabled(false); // doNorm
        ((TextField)fields.elementAt(6)).setEnabled(false); // maxErr
        ((TextField)fields.elementAt(7)).setEnabled(false); // kMeansMaxIter
      } else if (clusteringIndex == 3) {
        ((TextField)sfields.elementAt(0)).setEnabled(false); // elkiParams
        ((TextField)sfields.elementAt(1)).setEnabled(false); // clustFile
        editButton.setEnabled(false); // edit button
        if (!IJ.macroRunning()) {
          ((Checkbox)checkboxes.elementAt(0)).setEnabled(false); // memShipFun
        }
        ((Checkbox)checkboxes.elementAt(1)).setEnabled(false); // doFktCorr
        ((Checkbox)checkboxes.elementAt(2)).setEnabled(false); // doOffCorr
        ((TextField)fields.elementAt(0)).setEnabled(true); // numClust
        ((TextField)fields.elementAt(1)).setEnabled(true); // maxIter
        ((TextField)fields.elementAt(2)).setEnabled(true); // randomSeed
        ((TextField)fields.elementAt(3)).setEnabled(false); // fuzziness
        ((TextField)fields.elementAt(4)).setEnabled(false); // kernelRad
        ((TextField)fields.elementAt(5)).setEnabled(true); // doNorm
        ((TextField)fields.elementAt(6)).setEnabled(true); // maxErr
        ((TextField)fields.elementAt(7)).setEnabled(true); // kMeansMaxIter
      } else if (clusteringIndex == 4) {
        ((TextField)sfields.elementAt(0)).setEnabled(false); // elkiParams
        ((TextField)sfields.elementAt(1)).setEnabled(true); // clustFile
        editButton.setEnabled(true); // edit button
        if (!IJ.macroRunning()) {
          ((Checkbox)checkboxes.elementAt(0)).setEnabled(false); // memShipFun
        }
        ((Checkbox)checkboxes.elementAt(1)).setEnabled(true); // doFktCorr
        ((Checkbox)checkboxes.elementAt(2)).setEnabled(true); // doOffCorr
        ((TextField)fields.elementAt(0)).setEnabled(false); // numClust
        ((TextField)fields.elementAt(1)).setEnabled(false); // maxIter
        ((TextField)fields.elementAt(2)).setEnabled(false); // randomSeed
        ((TextField)fields.elementAt(3)).setEnabled(false); // fuzziness
        ((TextField)fields.elementAt(4)).setEnabled(false); // kernelRad
        ((TextField)fields.elementAt(5)).setEnabled(false); // doNorm
        ((TextField)fields.elementAt(6)).setEnabled(false); // maxErr
        ((TextField)fields.elementAt(7)).setEnabled(false); // kMeansMaxIter
      } else if (clusteringIndex == 5) {
        ((TextField)sfields.elementAt(0)).setEnabled(false); // elkiParams
        ((TextField)sfields.elementAt(1)).setEnabled(false); // clustFile
        editButton.setEnabled(false); // edit button
        if (!IJ.macroRunning()) {
          ((Checkbox)checkboxes.elementAt(0)).setEnabled(false); // memShipFun
        }
        ((Checkbox)checkboxes.elementAt(1)).setEnabled(false); // doFktCorr
        ((Checkbox)checkboxes.elementAt(2)).setEnabled(false); // doOffCorr
        ((TextField)fields.elementAt(0)).setEnabled(false); // numClust
        ((TextField)fields.elementAt(1)).setEnabled(false); // maxIter
        ((TextField)fields.elementAt(2)).setEnabled(false); // randomSeed
        ((TextField)fields.elementAt(3)).setEnabled(false); // fuzziness
        ((TextField)fields.elementAt(4)).setEnabled(false); // kernelRad
        ((TextField)fields.elementAt(5)).setEnabled(false); // doNorm
        ((TextField)fields.elementAt(6)).setEnabled(false); // maxErr
        ((TextField)fields.elementAt(7)).setEnabled(false); // kMeansMaxIter
      } else if (clusteringIndex == 6) {
        ((TextField)sfields.elementAt(0)).setEnabled(false); // elkiParams
        ((TextField)sfields.elementAt(1)).setEnabled(false); // clustFile
        editButton.setEnabled(false); // edit button
        if (!IJ.macroRunning()) {
          ((Checkbox)checkboxes.elementAt(0)).setEnabled(false); // memShipFun
        }
        ((Checkbox)checkboxes.elementAt(1)).setEnabled(false); // doFktCorr
        ((Checkbox)checkboxes.elementAt(2)).setEnabled(false); // doOffCorr
        ((TextField)fields.elementAt(0)).setEnabled(true); // numClust
        ((TextField)fields.elementAt(1)).setEnabled(true); // maxIter
        ((TextField)fields.elementAt(2)).setEnabled(true); // randomSeed
        ((TextField)fields.elementAt(3)).setEnabled(false); // fuzziness
        ((TextField)fields.elementAt(4)).setEnabled(false); // kernelRad
        ((TextField)fields.elementAt(5)).setEnabled(false); // doNorm
        ((TextField)fields.elementAt(6)).setEnabled(false); // maxErr
        ((TextField)fields.elementAt(7)).setEnabled(false); // kMeansMaxIter
      } else if (clusteringIndex == 7) {
        ((TextField)sfields.elementAt(0)).setEnabled(true); // elkiParams
        ((TextField)sfields.elementAt(1)).setEnabled(false); // clustFile
        editButton.setEnabled(false); // edit button
        if (!IJ.macroRunning()) {
          ((Checkbox)checkboxes.elementAt(0)).setEnabled(false); // memShipFun
        }
        ((Checkbox)checkboxes.elementAt(1)).setEnabled(false); // doFktCorr
        ((Checkbox)checkboxes.elementAt(2)).setEnabled(false); // doOffCorr
        ((TextField)fields.elementAt(0)).setEnabled(false); // numClust
        ((TextField)fields.elementAt(1)).setEnabled(false); // maxIter
        ((TextField)fields.elementAt(2)).setEnabled(false); // randomSeed
        ((TextField)fields.elementAt(3)).setEnabled(false); // fuzziness
        ((TextField)fields.elementAt(4)).setEnabled(false); // kernelRad
        ((TextField)fields.elementAt(5)).setEnabled(false); // doNorm
        ((TextField)fields.elementAt(6)).setEnabled(false); // maxErr
        ((TextField)fields.elementAt(7)).setEnabled(false); // kMeansMaxIter
      }
      // Numeric field 12 and checkbox 3 are used only when some cluster info is selected.
      if (clustInfoIndex > 0) { // any cluster info selected?
        ((TextField)fields.elementAt(12)).setEnabled(true); // ziffNachkomma
        ((Checkbox)checkboxes.elementAt(3)).setEnabled(true); // doChInfo
      } else {
        ((TextField)fields.elementAt(12)).setEnabled(false); // ziffNachkomma
        ((Checkbox)checkboxes.elementAt(3)).setEnabled(false); // doChInfo
      }
      // The thresholds are cumulative: caps from index 1 up, plotFilPath from index 2 up.
      if (clustInfoIndex >= 1) {
        ((TextField)sfields.elementAt(2)).setEnabled(true); // caps
      } else {
        ((TextField)sfields.elementAt(2)).setEnabled(false); // caps
      }
      if (clustInfoIndex >= 2) {
        ((TextField)sfields.elementAt(3)).setEnabled(true); // plotFilPath
      } else {
        ((TextField)sfields.elementAt(3)).setEnabled(false); // plotFilPath
      }
    }
  }
  
  
  
  /** Opens a text file. */
  boolean openFile(String dir) {
    OpenDialog od = new OpenDialog("Open Text File...", dir);
    String directory = od.getDirectory();
    String name = od.getFileName();
    // A null name means the dialog was cancelled; clustFile and the window stay as they were.
    if (name == null) {
      return false;
    }
    // clustFile is set before reading, so it keeps the chosen path even if loading fails.
    // Backslashes become forward slashes, e.g. "dir\f.txt" becomes "dir/f.txt".
    clustFile = directory+name; clustFile = clustFile.replace('\\', '/');
    IJ.showStatus("Opening: " + directory + name);
    try {
      BufferedReader r = new BufferedReader(new FileReader(directory + name));
      // tw is static and has to exist before this call.
      tw.load(r);
      r.close();
    }
    catch (Exception e) {
      IJ.error(e.getMessage());
      return true;
    }
    // Both titles are set only after a successful load.
    tw.getTextPanel().setTitle(name); // text panel
    tw.setTitle(name); // window
    IJ.showStatus("");
    return true;
  }
  
}
