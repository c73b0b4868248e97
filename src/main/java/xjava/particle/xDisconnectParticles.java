/*
 * Reads a 3D binary particle mask, splits particles that touch each other, and labels the result.
 * The constructors load the mask into msk, mx, my, mz and dx, dy, dz, and disconnect needs these
 * values. disconnect runs a fixed pipeline. It first labels the original mask to count particles.
 * It then optionally applies Gauss smoothing, hole filling and removal of small particles. Next it
 * builds a distance map with a voxel order, erodes continuously to mark split regions, and grows
 * them back in reverse order. It ends by labeling the grown regions into prt and counting how many
 * volume faces each particle touches. storeVol writes prt as a label or RGB volume, and main
 * chains argument parsing, loading, disconnect and storeVol.
 */
package xjava.particle;

import java.awt.Dimension;
import java.io.File;
import java.io.PrintStream;
import java.util.Date;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.gauss.xGauss;
import xjava.morph.xnLabeln;
import xjava.region.xSplitGrow3D;
import xjava.region.xSplitShrink3D;
import xjava.utilities.xArgs;
import xjava.utilities.xRandomRGB;
import xjava.utilities.xTimer;

public class xDisconnectParticles
{ public int logAnz = 10 ;  // gives log output on console
  /**
   * 0 shows nothing. 1 and 2 show the middle z slice, and 11 and 22 show whole volumes. Only 2 and
   * 22 also show the intermediate stages through dispLabeln and the distance map.
   */
  public int doDisp = 0 ;

  /**
   * Volume size. Every voxel array here is indexed as x + y*mx + z*mx*my.
   */
  public int mx, my, mz ;
  /**
   * Defaults to 1. The file metadata or dxyz replaces it, and it is passed to the distance map and
   * to the stored images.
   */
  public double dx=1, dy=1, dz=1 ;
  /**
   * Chooses the background value in grabParticlesFromBuffer: 0xFF000000 for 4 or 5, and 0
   * otherwise.
   */
  public int colType ;
  public String inFilnam ;

  /** initial particles */
  public boolean adjBorder = false ;
  /**
   * Passed to splitShrink3D as the disconnecting level. It also appears in storeVol's default
   * preamble.
   */
  public double kval = 1 ;
  /**
   * Connected components smaller than these voxel counts are filled (holes) or cleared
   * (particles). A value of 0 skips the step.
   */
  public int maxHole = 0 ;
  public int maxPart = 0 ;
  /**
   * Foreground mask of length mx*my*mz. While it is null, disconnect returns at once.
   */
  public boolean[] msk = null ;

  /** Multi-Gauss filtered */
  public int[] hwidxyz = null ;
  /**
   * When this is non-null, disconnect Gauss-filters the mask and also reads hwidxyz, so both must
   * be set together.
   */
  public double[] sigmaxyz = null ;

  /** found particles */
  public int splitno, orino, newno ;
  /**
   * trunc[i] counts the volume faces, from 0 to 6, that particle i touches. anzTrunc counts the
   * particles with at least one such face.
   */
  public int[] trunc = null ;
  /**
   * prt[i] lists the voxel indices of particle i. Particle i appears as label i+1 in the stored
   * and displayed images.
   */
  public int[][] prt = null ;
  public int anzTrunc ;

  /** threading */
  public int anzThr = Runtime.getRuntime().availableProcessors() ;  // multi-threading: number of threads
  /**
   * Static, so all instances share it. disconnect also hands it to xSplitShrink3D.
   */
  public static PrintStream ps = System.out ;  // the instance to print to console
  public String outPaath = null ;

  /**
   * Defaults are set first, and each option read by xArgs replaces one of them.
   */
  public static void main (String[] args)
  { String inFilnam = "E:/Data/Images/Cryo/c6_170106FIBntXYZ03N4feinWz0.5M6_0.5_6min15kx/4segmentation/Msk_x1001.0000.tif" ;
    String x0 = "E:/Data/Images/Cryo/x0.tif" ;
    String x1 = "E:/Data/Images/Cryo/x1.tif" ;
    String x2 = "E:/Data/Images/Cryo/x2.tif" ;
    String x3 = "E:/Data/Images/Cryo/x3.tif" ;
    String x4 = "E:/Data/Images/Cryo/x4.tif" ;
    String x5 = "E:/Data/Images/Cryo/x5.tif" ;
    String x6 = "E:/Data/Images/Cryo/x6.tif" ;
    String x7 = "E:/Data/Images/Cryo/x7.tif" ;
    String x8 = "E:/Data/Images/Cryo/x8.tif" ;
    String x9 = "E:/Data/Images/Cryo/x9.tif" ;
    inFilnam = "E:/Data/Images/Cryo/x.tif" ;
    String outPaath = null ;
    String preamble = null ;
    boolean makeRGB = true ;
    double[] dxyz = null ;
    double k = 0.5 ;
    double[] sigmaxyz = null ;
    int[] hwidxyz = null ;
    int maxHole = 0 ;
    int maxPart = 0 ;
    boolean adjBorder = false ;
    int logAnz = 10 ;
    int doDisp = 1 ;
    int anzThr = 0 ;
    // getArgs yields one entry per put, in the same order, and null for an absent option. The i++
    // sequence below must follow that order exactly.
    Object[] oa = xArgs.getArgs (args, "xjava.particle.xDisconnectParticles", "Given a mask containing halfway connected particles, the particles are disconnected and labeled.",
      new xArgs ()
      .put ("-i  <filename>", 's', "Input file or directory for particle mask images.  (Default: " + inFilnam + ")")
      .put ("-o  <foldername>", 's', "Write particle images to output file.  (Default: " + outPaath + ")")
      .put ("-p  <preamble>", 's', "Preamble for output images.  (Default: " + preamble + ")")
      .put ("-b", 'b', "BW index (instead of RGB) images?  (Default: " + makeRGB + ")")
      .put ("-s  <dx dy [dz]>", 'd', "Set voxel size in x, y, z.  (Default: " + dxyz + ")", 0)
      .put ("-k  <kValue>", 'd', "Value for the disconnecting level.  0: no disconnection, 1: maximal disconnection.  (Default: " + k + ")")
      .put ("-g  <sigx sigy sigz [hwidx hwidy hwidz]>", 'd', "Apply Gauss filter on the original mask. Specify sigma and eventually halfwidth of Gauss filter in each dimension.  (Default: " + sigmaxyz + ", " + hwidxyz + ")", 0)
      .put ("-rh <#voxels>", 'i', "Initially, remove small holes of the size smaller than #voxels.  (Default: " + maxHole + ")")
      .put ("-rp <#voxels>", 'i', "Initially, remove small particles of the size smaller than #voxels.  (Default: " + maxPart + ")")
      .put ("-a", 'b', "Subtract void border around the volume?  (Default: " + adjBorder + ")")
      .put ("-l  <logAnz>", 'i', "If > 0, log supplementary information (command, print options, volume and voxel size, # particles, log erosion logAnz times...).  (Default: " + logAnz + ")")
      .put ("-d  <disp>", 'i', "Display intermediately resulting images (0 = none, 1 = part of, 2 = all, 11 = part 3D, 22 = all 3D).  (Default: " + doDisp + ")")
      .put ("-t  <threadNum>", 'i', "Number of parallel threads (active for marching cubes algorithm).  (Default: " + anzThr + ")")
      ) ;
    int i=0 ;
    if (oa[i++] != null) inFilnam = (String) oa[i-1] ;
    if (oa[i++] != null) outPaath = (String) oa[i-1] ;
    if (oa[i++] != null) preamble = (String) oa[i-1] ;
    // The -b flag inverts makeRGB, so giving -b produces index images.
    if (oa[i++] != null) makeRGB = ! (Boolean) oa[i-1] ;
    if (oa[i++] != null) dxyz = (double[]) oa[i-1] ;
    if (oa[i++] != null) k = (Double) oa[i-1] ;
    // With fewer than 3 values, every axis takes sigma dd[0]. With no halfwidth given, it defaults
    // to (int)(2*sigma). With 4 or 5 values, dd[3] sets all halfwidths. Examples: "-g 1 2" gives
    // sigma (1,1,1) and halfwidth (2,2,2); "-g 1 2 3 4" gives sigma (1,2,3) and halfwidth (4,4,4).
    if (oa[i++] != null)
    { double[] dd = (double[]) oa[i-1] ;
      sigmaxyz = new double[3] ; hwidxyz = new int[3] ;
      if (dd.length < 3) for (int j=0 ; j<3 ; j++) sigmaxyz[j] = dd[0] ;
      else for (int j=0 ; j<3 ; j++) sigmaxyz[j] = dd[j] ;
      if (dd.length < 4) for (int j=0 ; j<3 ; j++) hwidxyz[j] = (int) (2 * sigmaxyz[j]) ;
      else if (dd.length < 6) for (int j=0 ; j<3 ; j++) hwidxyz[j] = (int) dd[3] ;
      else for (int j=0 ; j<3 ; j++) hwidxyz[j] = (int) dd[j+3] ;
    }
    if (oa[i++] != null) maxHole = (Integer) oa[i-1] ;
    if (oa[i++] != null) maxPart = (Integer) oa[i-1] ;
    if (oa[i++] != null) adjBorder = (Boolean) oa[i-1] ;
    if (oa[i++] != null) logAnz = (Integer) oa[i-1] ;
    if (oa[i++] != null) doDisp = (Integer) oa[i-1] ;
    if (oa[i++] != null) anzThr = (Integer) oa[i-1] ;
    // Zero or a negative count means one thread per available processor.
    if (anzThr <= 0) anzThr = Runtime.getRuntime().availableProcessors() ;

    // An output path that names an existing file is cut back to its folder, keeping the trailing
    // slash, or to "./" when it has no slash.
    if (outPaath != null && new File (outPaath).isFile())
    { if (outPaath.indexOf ('/') >= 0)
      outPaath = outPaath.substring (0, outPaath.lastIndexOf ('/')+1) ;
      else outPaath = "./" ;
    }
    
    // For a single input file, the base name is appended to the preamble. For example,
    // "a/b/mask.tif" with no preamble gives "mask".
    if (new File (inFilnam).isFile())
    { String filnam = inFilnam ;
      if (filnam.indexOf ('/') >= 0)
      filnam = filnam.substring (filnam.lastIndexOf ('/')+1) ;
      if (filnam.indexOf ('.') >= 0)
      filnam = filnam.substring (0, filnam.lastIndexOf ('.')) ;
      preamble = (preamble == null ? "" : preamble) + filnam ;
    }

    String cmd = "" ;
    for (int j=0 ; j<args.length ; j++)
    cmd += " " + args[j] ;

    if (logAnz > 0) ps.println ("Call: " + cmd) ;
    if (logAnz > 0)
    { ps.println ("Disconnect particles process paramters:") ;
      if (inFilnam != null)
      ps.println ("Input file: " + inFilnam) ;
      if (outPaath != null)
      ps.println ("Output folder: " + outPaath) ;
      if (preamble != null)
      ps.println ("Preamble: " + preamble) ;
      if (dxyz != null)
      ps.println ("Voxel size: (" + dxyz[0] + ", " + dxyz[1] + (dxyz.length > 2 ? ", " + dxyz[2] : "") + ")") ;
      ps.println ("k: " + k) ;
      if (sigmaxyz != null)
      ps.println ("Gauss sigma: (" + sigmaxyz[0] + ", " + sigmaxyz[1] + ", " + sigmaxyz[2] + "), halfwidth: (" + hwidxyz[0] + ", " + hwidxyz[1] + ", " + hwidxyz[2] + ")") ;
      ps.println ("minimal hole size: " + maxHole + ", minimal particle size: " + maxPart) ;
      ps.println ("adjust border: " + adjBorder + ", #threads: " + anzThr) ;
    }

    // The constructor loads and optionally trims the mask at once. The fields set below only
    // matter to disconnect and storeVol.
    xDisconnectParticles partIni = new xDisconnectParticles (inFilnam, logAnz, dxyz, adjBorder) ;
    partIni.outPaath = outPaath ;
    partIni.kval = k ;
    partIni.sigmaxyz = sigmaxyz ;
    partIni.hwidxyz = hwidxyz ;
    partIni.maxHole = maxHole ;
    partIni.maxPart = maxPart ;
    partIni.logAnz = logAnz ;
    partIni.doDisp = doDisp ;
    partIni.anzThr = anzThr ;

    if (logAnz > 0) ps.println ("disconnect particles...") ;
    partIni.disconnect () ;

    if (partIni.outPaath != null)
    { if (logAnz > 0) ps.println ("store images...") ;
      partIni.storeVol (outPaath, preamble, makeRGB) ;
    }
    
    if (logAnz > 0) ps.println ("done.") ;
  }

  public xDisconnectParticles () {}
  /**
   * adjBorder keeps its default false here, so the loaded volume is not trimmed.
   */
  public xDisconnectParticles (String inFilnam, int logAnz)
  { this.inFilnam = inFilnam ;
    this.logAnz = logAnz ;
    grabOriMaskFromFile (null, false) ;
  }
  /**
   * adjBorder is stored before loading because grabOriMaskFromFile reads the field and not its own
   * parameter.
   */
  public xDisconnectParticles (String inFilnam, int logAnz, double[] dxyz, boolean adjBorder)
  { this.inFilnam = inFilnam ;
    this.logAnz = logAnz ;
    this.adjBorder = adjBorder ;
    grabOriMaskFromFile (dxyz, adjBorder) ;
  }

  /** Store in output images. */
  public void storeVol (String outPaath, String preamble, boolean makeRGB)
  { int[] pint = new int[mx*my*mz] ;
    for (int i=0 ; i<prt.length ; i++)
    for (int j=0 ; j<prt[i].length ; j++)
    pint[prt[i][j]] = i+1 ;
    if (makeRGB)
    { int[] rgb = xRandomRGB.colorizeLabels (pint, 0) ;
      for (int j=0 ; j<rgb.length ; j++)
      if (rgb[j] == 0) rgb[j] = 0xFF000000 ;
      // The default preamble embeds kval with '.' replaced, so kval 0.5 gives "xRGB0p5_".
      if (preamble == null) preamble = (new String ("xRGB" + kval + "_")).replace ('.', 'p') ;
      xImageVolIO.writeVolRGB (outPaath, preamble, rgb, new int[] { mx, my, mz }, new double[] { dx, dy, dz }) ;
    }
    else
    { if (preamble == null) preamble = (new String ("xBW" + kval + "_")).replace ('.', 'p') ;
      // The fourth flag is true once there are more than 255 particles, which is when labels
      // exceed one byte.
      xImageVolIO.writeVol (outPaath, preamble, false, newno > 0xFF, pint, new int[] { mx, my, mz }, new double[] { dx, dy, dz }) ;
    }
  }
    
  /** Do the calculation. */
  public void disconnect ()
  { if (msk == null) return ;
    
    long tim0 ;
    // The negative start time makes tim0 + currentTimeMillis the elapsed milliseconds used in
    // every timing message.
    tim0 = - System.currentTimeMillis () ;
    if (logAnz > 0) ps.println ("disconnect started at " + new Date ()) ;

    // label
    if (logAnz > 0) ps.println ("label original particles...") ;
    int conn = 26 ;
    // Labels the original mask with connectivity 26. orino is then the highest label found.
    int[] plab = xnLabeln.nlabeln (mx, my, mz, msk, conn, anzThr) ;
    orino = 0 ;
    for (int j=0 ; j<plab.length ; j++)
    if (plab[j] > orino) orino = plab[j] ;
    if (logAnz > 0) ps.println ("# original particles: " + orino) ;

    // paint...
    if (doDisp == 1 || doDisp == 2)
    { int[] ima = new int[mx*my] ;
      // Copies slice z = mz/2; for example, mz = 5 shows slice 2.
      for (int j=0 ; j<mx*my ; j++)
      ima[j] = plab[j+(mz/2)*mx*my] ;
      ima = xRandomRGB.colorizeLabels (ima, 0) ;
      for (int j=0 ; j<ima.length ; j++)
      { if (ima[j] == 0) ima[j] = 0xFF000000 ;
      }
      String title = "Original " + xTimer.calcDHMS (tim0 + System.currentTimeMillis()) ;
      xDisplay cid = new xDisplay (title) ;
      cid.trueColor = true ;
      cid.keepRel = true ;
      cid.exitOnWindow = true ;
      cid.xdisp (mx, my, ima) ;
      cid.setSize (new Dimension (4*mx, 4*my)) ;
    }
    else if (doDisp == 11 || doDisp == 22)
    { int[] col = xRandomRGB.colorizeLabels (plab, 0) ;
      for (int j=0 ; j<col.length ; j++)
      if (col[j] == 0) col[j] = 0xFF000000 ;
      String title = "Original " + xTimer.calcDHMS (tim0 + System.currentTimeMillis()) ;
      xDisplay.DispRgbVol (mx, my, mz, 1024, 1024, 2, col, title, true) ;
    }

    if (logAnz > 0) ps.println ("                                processing time: " + xTimer.calcDHMS (tim0 + System.currentTimeMillis())) ;

    // Drops the label volume before the large allocations that follow.
    plab = null ;
    System.gc () ;

    // gaussian multi filter...
    if (sigmaxyz != null)
    { if (logAnz > 0) ps.println ("Gauss filtering with sigma = (" + sigmaxyz[0] + ", " + sigmaxyz[1] + ", " + sigmaxyz[2] + ") and halfwidth = (" + hwidxyz[0] + ", " + hwidxyz[1] + ", " + hwidxyz[2] + ")") ;
      
      // Foreground fraction before filtering. It is compared with the fraction after thresholding
      // to report the porosity change in percent.
      double porori = 0 ;
      for (int j=0 ; j<msk.length ; j++)
      if (msk[j]) porori++ ;
      porori /= msk.length ;
      
      double[] dmsk = new double[msk.length] ;
      for (int j=0 ; j<msk.length ; j++)
      if (msk[j]) dmsk[j] = 1 ;
      // Axes of size 1 get halfwidth 0. This also overwrites the shared hwidxyz array.
      if (mx <= 1) hwidxyz[0] = 0 ;
      if (my <= 1) hwidxyz[1] = 0 ;
      if (mz <= 1) hwidxyz[2] = 0 ;
      // The mask is smoothed as 0/1 values. Voxels stay foreground only where the smoothed value
      // exceeds 0.5.
      dmsk = xGauss.gauss3D (dmsk, mx, my, mz, sigmaxyz[0], sigmaxyz[1], sigmaxyz[2], hwidxyz[0], hwidxyz[1], hwidxyz[2]) ;
      msk = new boolean[msk.length] ;
      for (int j=0 ; j<msk.length ; j++)
      if (dmsk[j] > 0.5) msk[j] = true ;

      double porifilt = 0 ;
      for (int j=0 ; j<msk.length ; j++)
      if (msk[j]) porifilt++ ;
      porifilt /= msk.length ;
      if (logAnz > 0) ps.println ("old porosity " + porori + " should be equal to new porosity , difference: " + (100*(porori-porifilt)/porori) + "%") ;
      
      dispLabeln (doDisp, mx, my, mz, msk, "Gaussian filtered", tim0, anzThr) ;
      if (logAnz > 0) ps.println ("                                processing time: " + xTimer.calcDHMS (tim0 + System.currentTimeMillis())) ;

      dmsk = null ;
    }
    
    System.gc () ;

    // holes to powder...
    if (maxHole > 0)
    { if (logAnz > 0) ps.println ("remove small holes...") ;
      conn = 6 ;
      // Inverts the mask so that holes become components. Every background component smaller than
      // maxHole, including the outer background if it is that small, turns into foreground. With
      // maxHole 10, a 4-voxel cavity is filled.
      boolean[] smsk = new boolean[msk.length] ;
      for (int j=0 ; j<msk.length ; j++)
      if (! msk[j]) smsk[j] = true ;
      int[][] lab = xnLabeln.labelnBuf (mx, my, mz, smsk, 26, anzThr) ;
      for (int j=0 ; j<lab.length ; j++)
      if (lab[j].length < maxHole)
      for (int k=0 ; k<lab[j].length ; k++)
      msk[lab[j][k]] = true ;

      dispLabeln (doDisp, mx, my, mz, msk, "small holes removed", tim0, anzThr) ;
      if (logAnz > 0) ps.println ("                                processing time: " + xTimer.calcDHMS (tim0 + System.currentTimeMillis())) ;
    }

    System.gc () ;

    // small particles to powder...
    if (maxPart > 0)
    { if (logAnz > 0) ps.println ("remove small particles...") ;
      conn = 6 ;
      // Every foreground component with fewer than maxPart voxels is cleared. With maxPart 20, a
      // 12-voxel fragment disappears.
      int[][] lab = xnLabeln.labelnBuf (mx, my, mz, msk, 26, anzThr) ;
      for (int j=0 ; j<lab.length ; j++)
      if (lab[j].length < maxPart)
      for (int k=0 ; k<lab[j].length ; k++)
      msk[lab[j][k]] = false ;

      dispLabeln (doDisp, mx, my, mz, msk, "small particles removed", tim0, anzThr) ;
      if (logAnz > 0) ps.println ("                                processing time: " + xTimer.calcDHMS (tim0 + System.currentTimeMillis())) ;
    }

    System.gc () ;

    // distance map...
    if (logAnz > 0) ps.println ("distance map...") ;
    xSplitShrink3D.ps = ps ;
    // distSort returns the distance map and an ordering of voxel indices. Erosion and growth below
    // both walk this ordering.
    Object[] oo = xSplitShrink3D.distSort (mx, my, mz, dx, dy, dz, msk, anzThr) ;
    double[] dst = (double[]) oo[0] ;
    int[] ord = (int[]) oo[1] ;

    if (doDisp == 2)
    { double[] ima = new double[mx*my] ;
      for (int j=0 ; j<mx*my ; j++)
      ima[j] = dst[j+(mz/2)*mx*my] ;
      String title = "distance transform " + xTimer.calcDHMS (tim0 + System.currentTimeMillis()) ;
      xDisplay.dispGrayRGB (mx, my, ima, title, true, true) ;
    }
    else if (doDisp == 22)
    { String title = "distance transform " + xTimer.calcDHMS (tim0 + System.currentTimeMillis()) ;
      xDisplay.DispVol (mx, my, mz, 1024, 1024, 2, dst, title, true, 2) ;
    }
    
    if (logAnz > 0) ps.println ("                                processing time: " + xTimer.calcDHMS (tim0 + System.currentTimeMillis())) ;

    // eroding...
    if (logAnz > 0) ps.println ("continuous erosion and particle detection, yields region labelling...") ;
    // A one-element array serves as an output parameter for the split count.
    int[] splitno1 = new int[1] ;
    boolean[] res1 = xSplitShrink3D.splitShrink3D (mx, my, mz, msk, kval, anzThr, splitno1, dst, ord, logAnz) ;
    dst = null ;
    splitno = splitno1[0] ;
    if (logAnz > 0) ps.println ("number of total splits: " + splitno) ;

    dispLabeln (doDisp, mx, my, mz, res1, "continuous erosion, region labelling", tim0, anzThr) ;
    if (logAnz > 0) ps.println ("                                processing time: " + xTimer.calcDHMS (tim0 + System.currentTimeMillis())) ;

    System.gc () ;

    // growing...
    if (logAnz > 0) ps.println ("growing without joining regions") ;
    // Reverses ord; for example, {4,9,2} becomes {2,9,4}. Growth therefore visits voxels in the
    // opposite order from erosion.
    int[] rev1 = new int[ord.length] ;
    for (int j=0 ; j<ord.length ; j++)
    rev1[ord.length-1-j] = ord[j] ;
    boolean[] res2 = xSplitGrow3D.splitGrow3D (mx, my, mz, res1, rev1) ;
    rev1 = null ;
    res1 = null ;

    dispLabeln (doDisp, mx, my, mz, res2, "grown without joining regions", tim0, anzThr) ;
    if (logAnz > 0) ps.println ("                                processing time: " + xTimer.calcDHMS (tim0 + System.currentTimeMillis())) ;

    System.gc () ;
    
    // new regions
    if (logAnz > 0) ps.println ("label particles") ;
    conn = 6 ;
    // Each connected region of the grown mask becomes one particle. newno - orino is then reported
    // as the number of effective splits.
    prt = xnLabeln.labelnBuf (mx, my, mz, res2, 26, anzThr) ;
    newno = prt.length ;

    if (logAnz > 0) ps.println ("# new particles: " + newno) ;
    if (logAnz > 0) ps.println ("number of effective splits: " + (newno - orino)) ;

    // paint...
    if (doDisp == 1 || doDisp == 2)
    { int[] ima = new int[mx*my] ;
      for (int i=0 ; i<prt.length ; i++)
      for (int j=0 ; j<prt[i].length ; j++)
      { int z = prt[i][j] / (mx*my) ;
        if (z == (mz-1)/2) ima[prt[i][j] - z*mx*my] = i+1 ;
      }
      ima = xRandomRGB.colorizeLabels (ima, 0) ;
      for (int j=0 ; j<ima.length ; j++)
      { if (ima[j] == 0) ima[j] = 0xFF000000 ;
      }
      String title = "particles " + xTimer.calcDHMS (tim0 + System.currentTimeMillis()) ;
      xDisplay.DispRgbIma (mx, my, ima, title, true) ;
    }
    else if (doDisp == 11 || doDisp == 22)
    { int[] ima = new int[mx*my*mz] ;
      // Builds the full label volume in the same way as storeVol.
      for (int i=0 ; i<prt.length ; i++)
      for (int j=0 ; j<prt[i].length ; j++)
      ima[prt[i][j]] = i+1 ;
      ima = xRandomRGB.colorizeLabels (ima, 0) ;
      for (int j=0 ; j<ima.length ; j++)
      { if (ima[j] == 0) ima[j] = 0xFF000000 ;
      }
      String title = "particles " + xTimer.calcDHMS (tim0 + System.currentTimeMillis()) ;
      xDisplay.DispRgbVol (mx, my, mz, 1024, 1024, 2, ima, title, true) ;
    }

    if (logAnz > 0) ps.println ("                                processing time: " + xTimer.calcDHMS (tim0 + System.currentTimeMillis())) ;

    res2 = null ;
    System.gc () ;

    // truncated particles
    if (logAnz > 0) ps.println ("calculate border truncations") ;
    
    anzTrunc = 0 ;
    trunc = new int[prt.length] ;
    for (int i=0 ; i<prt.length ; i++)
    { boolean[] ktrn = new boolean[6] ;
      for (int j=0 ; j<prt[i].length ; j++)
      { int kx = prt[i][j] % mx ;
        int ky = (prt[i][j] / mx) % my ;
        int kz = prt[i][j] / (mx*my) ;
        if (kx == 0) ktrn[0] = true ;
        if (kx == mx-1) ktrn[1] = true ;
        if (ky == 0) ktrn[2] = true ;
        if (ky == my-1) ktrn[3] = true ;
        if (mz > 1 && kz == 0) ktrn[4] = true ;
        if (mz > 1 && kz == mz-1) ktrn[5] = true ;
      }
      trunc[i] = 0 ;
      for (int k=0 ; k<ktrn.length ; k++)
      if (ktrn[k]) trunc[i]++ ;
      if (trunc[i] > 0) anzTrunc++ ;
    }

    if (logAnz > 0) ps.println ("number of particles: " + prt.length + ", truncated:  " + anzTrunc + ", not truncated:  " + (prt.length-anzTrunc)) ;
    if (logAnz > 0) ps.println ("disconnect terminated at " + new Date () + ", total processing time: " + xTimer.calcDHMS (tim0 + System.currentTimeMillis())) ;

    System.gc () ;
  }

  /** Display label image or RGB image. */
  private int[] dispLabeln (int doDisp, int mx, int my, int mz, boolean[] msk, String title, long tim0, int anzthr)
  { int[] labs = null ;
    if (doDisp == 2)
    { int[] ima = new int[mx*my] ;
      boolean[] smsk = new boolean[mx*my] ;
      for (int j=0 ; j<mx*my ; j++)
      if (msk[j+(mz/2)*mx*my])
      { ima[j] = 255 ;
        smsk[j] = true ;
      }
      labs = xnLabeln.nlabeln (mx, my, smsk, 8, anzthr) ;
      int[] col = xRandomRGB.colorizeLabels (ima, 0) ;
      for (int j=0 ; j<col.length ; j++)
      { if (col[j] == 0) col[j] = 0xFF000000 ; }
      String ti = title + " " + xTimer.calcDHMS (tim0 + System.currentTimeMillis()) ;
      xDisplay.DispRgbIma (mx, my, col, ti, true) ;
    }
    else if (doDisp == 22)
    { double backg = 0 ;
      int[] ima = new int[mx*my*mz] ;
      for (int j=0 ; j<mx*my*mz ; j++)
      if (msk[j]) ima[j] = 255 ;
      int[] col = xRandomRGB.colorizeLabels (ima, backg) ;
      for (int j=0 ; j<col.length ; j++)
      { if (col[j] == 0) col[j] = 0xFF000000 ; }
      String ti = title + " " + xTimer.calcDHMS (tim0 + System.currentTimeMillis()) ;
      xDisplay.DispRgbVol (mx, my, mz, 1024, 1024, 2, col, ti, true) ;
    }
    return labs ;
  }

  /** Select particles from a data buffer. */
  public void grabParticlesFromBuffer (int[] mxyz, int[] buf)
  {
    if (logAnz > 1) ps.println ("grab particles from data buffer") ;
    mx = mxyz[0] ; my = mxyz[1] ; mz = mxyz[2] ;

    int mxy = mx*my ;
    int backgr = 0 ;
    if (colType == 6) backgr = 0 ;
    else if (colType == 5 || colType == 4) backgr = 0xFF000000 ;
    if (logAnz > 0) ps.print ("original mxyz = ( " + mx + ", " + my + ", " + mz + " )") ;
    if (adjBorder)
    { // adjust border, remove black border, set size
      if (logAnz >= 2) ps.println("subtract void border around the volume") ;
      boolean blok = true ;
      // Each pass checks the y and x border faces. If every voxel on them equals the background,
      // one layer is cut from both sides of each axis longer than 2. The loop repeats until a
      // border holds foreground or no axis is longer than 2. z is never trimmed.
      while (blok && (mx > 2 || my > 2))
      { blok = true ;
        if (my > 1)
        { int ykur = (my-1)*mx ;
          for (int z=0 ; z<mz ; z++)
          for (int x=0 ; x<mx ; x++)
          { if (buf[x+z*mxy] != backgr) blok = false ;
            if (buf[x+ykur+z*mxy] != backgr) blok = false ;
          }
        }
        if (mx > 1)
        { int xkur = mx-1 ;
          for (int z=0 ; z<mz ; z++)
          for (int y=0 ; y<my ; y++)
          { if (buf[y*mx+z*mxy] != backgr) blok = false ;
            if (buf[xkur+y*mx+z*mxy] != backgr) blok = false ;
          }
        }

        // blok still being true here means the checked border faces held only background.
        if (blok)
        { int dx = 0 ; int dy = 0 ;  int dz = 0 ;
          if (mx > 2) { mx -= 2 ; dx = 1 ; }
          if (my > 2) { my -= 2 ; dy = 1 ; }
          int[] bufcut = new int[mx*my*mz] ;
          for (int z=0 ; z<mz ; z++)
          for (int y=0 ; y<my ; y++)
          for (int x=0 ; x<mx ; x++)
          { int j = x + y*mx + z*mx*my ;
            // k addresses the uncut volume: it is shifted by one voxel on trimmed axes and uses
            // the old strides mx+2*dx and my+2*dy. dz stays 0 because z keeps its size.
            int k = x+dx + (y+dy)*(mx+2*dx) + (z+dz)*(mx+2*dx)*(my+2*dy) ;
            bufcut[j] = buf[k] ;
          }
          buf = bufcut ;
          // Refreshes the stride so that the next pass indexes the cut buffer correctly.
          mxy = mx*my ;
        }
      }
    }
    if (logAnz > 0) ps.println ("adjusted mxyz = ( " + mx + ", " + my + ", " + mz + " )") ;

    // Built from the trimmed buffer, so msk has the adjusted size mx*my*mz.
    msk = new boolean[mx*my*mz] ;
    for (int j=0 ; j<msk.length ; j++)
    if (buf[j] != backgr)
    msk[j] = true ;
  }

  /** Select particles from a mask file. */
  public void grabOriMaskFromFile (double[] dxyz, boolean adjBorder)
  { if (logAnz > 0) ps.println ("grabOriMaskFromFile") ;
    if (inFilnam == null || ! new File (inFilnam).exists()) { ps.println ("File or directory \"" + inFilnam + "\" does not exist") ; return ; }

    // Entries 0 to 3 of the result are read as the sizes and the mask.
    Object[] oa = xImageVolIO.readMskVol (inFilnam, 1, 0xFF) ;
    mx = (Integer) oa[0] ;
    my = (Integer) oa[1] ;
    mz = (Integer) oa[2] ;
    msk = (boolean[]) oa[3] ;
    // Voxel sizes come from entries 6 to 8. dxyz overrides them only inside this branch, and only
    // per given entry: {0.5} changes just dx.
    if (oa.length > 7)
    { dx = (Double) oa[6] ;
      dy = (Double) oa[7] ;
      dz = (Double) oa[8] ;
      if (dxyz != null)
      { if (dxyz.length > 0) dx = dxyz[0] ;
        if (dxyz.length > 1) dy = dxyz[1] ;
        if (dxyz.length > 2) dz = dxyz[2] ;
      }
    }
    if (logAnz > 0) ps.println ("original mxyz = ( " + mx + ", " + my + ", " + mz + " ), dxyz = ( " + dx + ", " + dy + ", " + dz) ;
    // Same trimming as in grabParticlesFromBuffer, but a border voxel blocks the cut when it is
    // true. A 10x10x3 mask with empty x/y faces becomes 8x8x3, and the check repeats.
    if (this.adjBorder)
    { // adjust border, remove black border, set size
      boolean blok = true ;
      while (blok && (mx > 2 || my > 2))
      { blok = true ;
        if (my > 1)
        { int ykur = (my-1)*mx ;
          for (int z=0 ; z<mz ; z++)
          for (int x=0 ; x<mx ; x++)
          { if (msk[x+z*mx*my]) blok = false ;
            if (msk[x+ykur+z*mx*my]) blok = false ;
          }
        }
        if (mx > 1)
        { int xkur = mx-1 ;
          for (int z=0 ; z<mz ; z++)
          for (int y=0 ; y<my ; y++)
          { if (msk[y*mx+z*mx*my]) blok = false ;
            if (msk[xkur+y*mx+z*mx*my]) blok = false ;
          }
        }

        if (blok)
        { int dx = 0 ; int dy = 0 ;  int dz = 0 ;
          if (mx > 2) { mx -= 2 ; dx = 1 ; }
          if (my > 2) { my -= 2 ; dy = 1 ; }
          boolean[] mskcut = new boolean[mx*my*mz] ;
          for (int z=0 ; z<mz ; z++)
          for (int y=0 ; y<my ; y++)
          for (int x=0 ; x<mx ; x++)
          { int j = x + y*mx + z*mx*my ;
            // Reads the uncut mask with the old strides. For example, if mx was 10 and is now 8,
            // then x=y=z=0 reads k = 1 + 1*10 = 11.
            int k = x+dx + (y+dy)*(mx+2*dx) + (z+dz)*(mx+2*dx)*(my+2*dy) ;
            mskcut[j] = msk[k] ;
          }
          msk = mskcut ;
        }
      }
    }
    if (logAnz > 0) ps.println ("adjusted mxyz = ( " + mx + ", " + my + ", " + mz + " )") ;
  }
  
  /**
   * Pairs a value with an index and orders by value ascending. Equal values compare as 0.
   */
  private static class xSort implements Comparable
  { public double val ;
    public int ind ;
    public xSort (double val, int ind)
    { this.val = val ;
      this.ind = ind ;
    }
    public int compareTo (Object o1)
    { xSort o2 = (xSort) o1 ;
      if (val > o2.val) return 1 ;
      else if (val == o2.val) return 0 ;
      else return -1 ;
    }
  }

}
