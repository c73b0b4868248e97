import ij.IJ;
import ij.gui.DialogListener;
import ij.plugin.filter.PlugInFilter;
import java.awt.Button;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Timer;
import xjava.cluster.KMeansF;
import xjava.cluster.xBenchmarkedKMeansF;
import xjava.cluster.xBenchmarkedKMeansFB;
import xjava.cluster.xBenchmarkedKMeansRevF;
import xjava.cluster.xBenchmarkedKMeansRevFB;
import xjava.cluster.xFuzzyCMeansClusterRevF;
import xjava.cluster.xFuzzyCMeansClusterRevFB;
import xjava.cluster.xFuzzyCMeansClusteringF;
import xjava.cluster.xFuzzyCMeansClusteringFB;
import xjava.cluster.xMeanShiftF;
import xjava.cluster.xMeanShiftFB;
import xjava.cluster.xMeanShiftRevF;
import xjava.cluster.xMeanShiftRevFB;
import xjava.cluster.xnExpectationMaximizatRevF;
import xjava.cluster.xnExpectationMaximizationF;
import xjava.ij.text.xTextWindow;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xIJprintln;

// Image Clustering Dialog Box
public class xCluster_Image implements PlugInFilter, DialogListener, ActionListener {

    /**
     * Static settings are shared by all instances and persist between runs in the same JVM.
     */
    private static int   clusteringIndex=0;
    private static int   maxIter=100;

    static String clustFile="";

    // GUI stuff
    private static Button editButton;
    private static xTextWindow tw;

    private static boolean do3D          = false;
    private        boolean runDoubleArrayMode = false;

    private        int              stackID   = 0;
    /**
     * The third entry is used as the slice count. It must be set before monitor events arrive,
     * because cases 0 and 1 read it.
     */
    private        int[]            mxyz      = null;

    private boolean coorViceVersa=false;

    private KMeansF mKMeans=null;
    private xFuzzyCMeansClusteringF fCMeans=null;
    private xFuzzyCMeansClusterRevF fCMeRev=null;
    private xFuzzyCMeansClusteringFB fCMeansB=null;
    private xFuzzyCMeansClusterRevFB fCMeRevB=null;
    private xMeanShiftF meanShift=null;
    private xMeanShiftRevF meanShiftR=null;
    private xMeanShiftFB meanShiftB=null;
    private xMeanShiftRevFB meanShiftBR=null;
    private xnExpectationMaximizationF emo=null;
    private xnExpectationMaximizatRevF  emr=null;

    
    private Timer monitor;
    private String message = "";
    private xIJprintln ijps = null;

    
    public void actionPerformed(ActionEvent e) {
	if ( e != null && e.getSource() == editButton ) {
	    // The editor is a new window on each click. It is moved 500 pixels right and 8 down from
	    // where it first appears.
	    tw = new xTextWindow("Edit " + clustFile, "", 800, 500);
	    Point p = tw.getLocationOnScreen();
	    int x = (int) p.getX() + 500;
	    int y = (int) p.getY() + 8;
	    tw.setLocation(x, y);
	    openFile(clustFile);
	    
	    // Closing the editor clears tw so a stale window is not kept.
	    tw.addWindowListener(new WindowAdapter() {
		    public void windowClosing(WindowEvent e){
                // forget the editor window once it is closed
                tw = null;
		    }
		});
	}
        // A null event shows the stored message field; a timer event builds its own local message
        // below instead.
        if ( e == null ) {
            IJ.showStatus( message );
        } else if ( e.getSource() == monitor ) {
            // This local shadows the message field, so the status built here is never stored for
            // later null events.
            String message = "";
            int dots = 0;
            switch( clusteringIndex ) {
            case 0: // k-means
                // Nothing is reported until the k-means instance exists, so status and progress
                // stay as they were.
                if ( mKMeans == null ) return;
                message = "K-means clustering ";
                // The slice number is shown only when a stack of several slices is clustered one
                // slice at a time.
                if ( mxyz[2] > 1 && !do3D ) {
                    message += "slice " + stackID + ", ";
                }
                message += "step ";
                // The cast must match the k-means subtype chosen by runDoubleArrayMode and
                // coorViceVersa, or it throws ClassCastException.
                if ( !runDoubleArrayMode ) {
                    if ( !coorViceVersa )
                        message += ((xBenchmarkedKMeansF)mKMeans).getIter() + " of " + maxIter + ", " +
                            ((xBenchmarkedKMeansF)mKMeans).getMoves();
                    else
                        message += ((xBenchmarkedKMeansRevF)mKMeans).getIter() + " of " + maxIter + ", " +
                            ((xBenchmarkedKMeansRevF)mKMeans).getMoves();
                } else {
                    if ( !coorViceVersa )
                        message += ((xBenchmarkedKMeansFB)mKMeans).getIter() + " of " + maxIter + ", " +
                            ((xBenchmarkedKMeansFB)mKMeans).getMoves();
                    else
                        message += ((xBenchmarkedKMeansRevFB)mKMeans).getIter() + " of " + maxIter + ", " +
                            ((xBenchmarkedKMeansRevFB)mKMeans).getMoves();
                }
                message += " moves";
                break;
            case 1: // fuzzy C-means
                message = "Fuzzy C-means clustering ";
                if ( mxyz[2] > 1 && !do3D ) {
                    message += "slice " + stackID + ", ";
                }
                if ( fCMeans != null ) {
                    message += "step " + fCMeans.getPosition() + " of " + fCMeans.getSize();
                    if ( mxyz[2] == 1 || do3D ) {
                        // The 100L widens the product to long so a large position cannot overflow
                        // int before the division.
                        dots = (int)( (100L * fCMeans.getPosition() ) / 
                                      fCMeans.getSize());
                    } else {
                        // Overall percent across slices, with stackID counting from 1. For
                        // example, with size 200, 4 slices, stackID 3 and position 50:
                        // 100*(2*200+50)/(200*4) = 56.
                        dots = (int)( (100L * ((stackID - 1) * fCMeans.getSize() +
                                               fCMeans.getPosition() ) ) /
                                      (fCMeans.getSize() * mxyz[2]));
                    }
                } else if ( fCMeRev != null ) {
                    message += "step " + fCMeRev.getPosition() + " of " + fCMeRev.getSize();
                    if ( mxyz[2] == 1 || do3D ) {
                        dots = (int)( (100L * fCMeRev.getPosition() ) / 
                                      fCMeRev.getSize());
                    } else {
                        dots = (int)( (100L * ((stackID - 1) * fCMeRev.getSize() +
                                               fCMeRev.getPosition() ) ) /
                                      (fCMeRev.getSize() * mxyz[2]));
                    }
                } else if ( fCMeansB != null ) {
                    message += "step " + fCMeansB.getPosition() + " of " + fCMeansB.getSize();
                    if ( mxyz[2] == 1 || do3D ) {
                        dots = (int)( (100L * fCMeansB.getPosition() ) / 
                                      fCMeansB.getSize());
                    } else {
                        dots = (int)( (100L * ((stackID - 1) * fCMeansB.getSize() +
                                               fCMeansB.getPosition() ) ) /
                                      (fCMeansB.getSize() * mxyz[2]));
                    }
                } else if ( fCMeRevB != null ) {
                    message += "step " + fCMeRevB.getPosition() + " of " + fCMeRevB.getSize();
                    if ( mxyz[2] == 1 || do3D ) {
                        dots = (int)( (100L * fCMeRevB.getPosition() ) / 
                                      fCMeRevB.getSize());
                    } else {
                        dots = (int)( (100L * ((stackID - 1) * fCMeRevB.getSize() +
                                               fCMeRevB.getPosition() ) ) /
                                      (fCMeRevB.getSize() * mxyz[2]));
                    }
                } else {
                    // With no fuzzy C-means instance, nothing is reported at all.
                    return;
                }
                break;
            case 2: // mean shift
                if ( meanShift != null ) {
                    // A formatting failure is ignored. The message then stays empty, so the status
                    // is left alone, and dots stays 0 unless it was already set.
                    try {
                        message = xFormat.sprintf( "mean shift clustering %6.2f%% done, %d clusters", 
                                                   new xParam().put( meanShift.percent ).put( meanShift.numClust ));
                        dots = (int) Math.floor( meanShift.percent );
                    } catch ( Exception ex ) {
                    }
                } else if ( meanShiftR != null ) {
                    try {
                        message = xFormat.sprintf( "mean shift clustering %6.2f%% done, %d clusters", 
                                                   new xParam().put( meanShiftR.percent ).put( meanShiftR.numClust ));
                        dots = (int) Math.floor( meanShiftR.percent );
                    } catch ( Exception ex ) {
                    }
                } else if ( meanShiftB != null ) {
                    try {
                        message = xFormat.sprintf( "mean shift clustering %6.2f%% done, %d clusters", 
                                                   new xParam().put( meanShiftB.percent ).put( meanShiftB.numClust ));
                        dots = (int) Math.floor( meanShiftB.percent );
                    } catch ( Exception ex ) {
                    }
                } else if ( meanShiftBR != null ) {
                    try {
                        message = xFormat.sprintf( "mean shift clustering %6.2f%% done, %d clusters", 
                                                   new xParam().put( meanShiftBR.percent ).put( meanShiftBR.numClust ));
                        dots = (int) Math.floor( meanShiftBR.percent );
                    } catch ( Exception ex ) {
                    }
                }
                break;
            case 3:
                // Cases 3, 4, 6 and 7 show whatever text the shared printer currently holds.
                if ( ijps != null )  message = ijps.getStr();
                if ( emo != null )  {
                    // Progress is iter as a share of maxiter, from whichever
                    // expectation-maximization instance exists.
                    dots = (int) Math.floor( 100 * emo.iter / emo.maxiter );
                } else if ( emr != null ) {
                    dots = (int) Math.floor( 100 * emr.iter / emr.maxiter );
                }
                break;
            case 4:
                if ( ijps != null )  message = ijps.getStr();
                break;
            case 6:
                if ( ijps != null )  message = ijps.getStr();
                break;
            case 7:
                if ( ijps != null )  message = ijps.getStr();
                break;
            case 5:
                // No clustering runs in this case, so progress is reported as 0.
                message = "Assume images to be already clustered...";
                break;
            }
            // An empty message is skipped so the current status text is not blanked.
            if ( message.length() > 0 ) IJ.showStatus( message );
            // The progress bar is updated on every timer event, even when the message was empty.
            IJ.showProgress( dots, 100);
        }
    }
    
}
