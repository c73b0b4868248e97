import ij.CompositeImage;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.DialogListener;
import ij.plugin.filter.PlugInFilter;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;
import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.image.ColorModel;
import xjava.utilities.xBigArrBoolean;
import xjava.utilities.xBigArrFloat;
import xjava.utilities.xBigArrFloat2;
import xjava.utilities.xBigArrInt;
import xjava.utilities.xInputArgs;

/**
 * Image input and output for clustering: imageInputB packs the weighted pixel values of the chosen
 * open images into per-pixel feature rows, optionally restricted to a foreground mask; imageOutput
 * and imageOutputB turn result arrays back into images or stacks.
 */
public class xCluster_Image implements PlugInFilter, DialogListener, ActionListener {

    private static boolean grayLevel = false;
    private static boolean doAllOpen = false;
    private static boolean processStack = false;
    private static boolean do3D = false;
    
    private static String sweights = "";
    private static float[] fweights = null;    
    
    private static String sourceMain, sourcesAdd = "";
    private static String sourcesMask[] = {""};
    private static int sourcesMaskIndex = 0;
    
    private int stackID = 0;
    private ImageStack nstack = null;
    private ImageStack nstack2 = null;
    
    private int[] mxyz = null;
    
    private int anzIma = 0;  // number of loaded images
    private int anzChosen = 0;

    private int typMain = -1;
    
    private long mainImaLen;
    
    private boolean coorViceVersa = false;
    private xBigArrFloat2 coordsB;
    private xBigArrFloat coordsR[];
    
    private xBigArrBoolean maskB;

    private int off = 0;  // for stacks
    private long offB = 0;

    private long coffB = 0;

    private ImagePlus ima0 = null;
    private String[] imaLabels = null;
    private int[] bildInd = null;
    private String title = "";

    
    /**
     * Called once per plane: reads the mask if one is chosen, parses weights, allocates coordinate
     * storage, then appends one row per foreground pixel (or per pixel without a mask) with one
     * column per channel.
     */
    public void imageInputB(ImageProcessor ip, int[] fn) {
    // fn: window IDs of the open images
        
        // optional foreground image mask
        
        int l = mxyz[0] * mxyz[1];
        
        long llen = l;
        if (do3D && mxyz[2] > 1) llen *= mxyz[2];  // length of mask
        
        // In 3D the mask is read once for the whole volume; in plain stack mode it is read again
        // for every plane.
        if (sourcesMaskIndex > 0 && (maskB == null || 
                (mxyz[2] > 1 && !do3D)) ) {  // load again in stack (not in 3D) mode
            
            for (int i = 0; i < fn.length; i++) {
                ImagePlus imp = WindowManager.getImage(fn[i]);
                String ims = "" + i + " " + getLabel(imp);
                if (imp != null && sourcesMask[sourcesMaskIndex].indexOf(ims) >= 0) {  // sourcesMask[0] = none

                    // store as mask
                    llen = 0;

                    if (do3D && mxyz[2] > 1) {
                        maskB = new xBigArrBoolean(l * (long)mxyz[2]);                        
                    } else {
                        maskB = new xBigArrBoolean(l);
                    }

                    int bslice = 1;
                    if (do3D) bslice = mxyz[2];

                    int slice = 0;  // for non-stack mode; in 3D, slice is set by zloop
                    if (!do3D) slice = stackID;

                    for (int zloop = 0; zloop < bslice; zloop++) {
                    
                        ImageProcessor mask = null;
                        if (processStack) {
                            // In 3D this walks slices 1 to depth; otherwise it reads slice stackID
                            // + 1, the plane about to be read below, since stackID is not yet
                            // advanced.
                            mask = imp.getStack().getProcessor(zloop + slice +1 );  // stack counts from 1 
                        } else {
                            mask = imp.getProcessor();
                        }
                        mask = mask.crop();

                        switch(imp.getType()) {
                        case ImagePlus.GRAY8:  // u8
                        case ImagePlus.COLOR_256:
                            byte[] buf8 = (byte[]) mask.getPixelsCopy();

                            for(int j = 0; j < l; j++) {

                                float val;
                                // Signed byte to unsigned, e.g. -1 becomes 255.
                                if (buf8[j] >= 0) val = buf8[j];
                                else val = 256 + buf8[j];

                                if (val != 0) {
                                    maskB.set(zloop * (long)l + j, true);
                                    llen++;
                                }
                            }
                            break;
                        case ImagePlus.GRAY16:  // u16

                            short[] buf16 = (short[]) mask.getPixelsCopy();
                            for(int j = 0; j < l; j++) {

                                float val;
                                val = buf16[j] ;
                                // Signed short to unsigned, e.g. -1 becomes 65535.
                                if (val < 0) val = 65536 + val;

                                if (val != 0) {
                                    maskB.set(zloop * (long)l + j, true);
                                    llen++;
                                }
                            }
                            break;

                        case ImagePlus.GRAY32:  // float

                            float [] bufr = (float[]) mask.getPixelsCopy();
                            for(int j = 0; j < l; j++) {

                                float val;
                                val = bufr[j] ;

                                if (val != 0) {

                                    maskB.set(zloop * (long)l + j, true);
                                    llen++;
                                }
                            }
                            break;

                        case ImagePlus.COLOR_RGB:  // int actually r:g:b

                            int[] bufi = (int[]) mask.getPixelsCopy();
                            for(int j = 0; j < l; j++) {

                                Color c = new Color(bufi[j]);

                                // Any non-zero colour channel marks the pixel as foreground; alpha
                                // is ignored.
                                if (c.getRed() == 0 && c.getGreen() == 0 && c.getBlue() == 0) continue;
                                else {    
                                    maskB.set(zloop * (long)l + j, true);
                                    llen++;
                                }                                                         
                            }
                            break;

                        default:
                        }
                    } // for each slice
                    
                } // == given image
            } // == for all images
        } // if mask image present
        
        
        // weights

        double fw[] = null;
        if (sweights.length() > 0) {
            try {
                fw = xInputArgs.parseNvariables(sweights);
            } catch (Exception e) {
                fw = null;
            } 
        }

        // default weight
        if (fw == null) {
            // Empty or unparsable weight string: every image gets weight 1.
            fweights = new float[anzIma];

            for (int j = 0; j < fweights.length; j++) {
                fweights[j] = 1;
            }
        } else {
            fweights = new float[fw.length];

            for (int j = 0; j < fw.length; j++) {
                fweights[j] = (float)fw[j];
            }

            // Fewer weights than images: the missing ones stay 1, e.g. "2 3" for four images gives
            // 2, 3, 1, 1. anzIma still holds its value from before this call, because it is
            // recounted only below.
            if (fweights.length < anzIma) {
                float[] f2 = new float[anzIma];
                for (int j = 0; j < f2.length; j++) {
                    f2[j] = 1;
                }
                System.arraycopy(fweights, 0, f2, 0, fweights.length);
                fweights = f2;
            }
        }
        
        
        // 2D: allocate coordinates for each plane
        if (!do3D || mxyz[2] == 1) {

            off = 0;
            coffB = 0;

            // false: one table with a row per pixel and a column per channel; true: a separate
            // array per channel.
            if (!coorViceVersa) {
                if (llen > 0) {
                    coordsB = new xBigArrFloat2(llen, anzChosen);
                } else {
                coordsB = new xBigArrFloat2(l, anzChosen);
                }
            } else {
                coordsR = new xBigArrFloat[anzChosen];
                if (llen > 0) {
                    for (int j = 0; j < anzChosen; j++) {
                        coordsR[j] = new xBigArrFloat(llen);
                    }
                } else {
                    for (int j = 0; j < anzChosen; j++) {
                        coordsR[j] = new xBigArrFloat(l);
                    }
                }
            }
            mainImaLen = l;
        }
        
        if (do3D && mxyz[2] > 1) {
            
            // 3D: arrays for the whole volume are allocated only on the first plane and filled by
            // the following calls.
            if (stackID == 0) {
                
                off = 0;
                coffB = 0;
                
                if (!coorViceVersa) {
                    if (llen > 0) {
                        coordsB = new xBigArrFloat2(llen, anzChosen);
                    } else {
                        coordsB = new xBigArrFloat2(l * (long)mxyz[2], anzChosen);
                    }
                } else {
                    coordsR = new xBigArrFloat[anzChosen];
                    if (llen > 0) {
                        for (int j = 0; j < anzChosen; j++) {
                            coordsR[j] = new xBigArrFloat(llen);
                        }
                    } else {
                        for (int j = 0; j < anzChosen; j++) {
                            coordsR[j] = new xBigArrFloat(l * (long)mxyz[2]);
                        }
                    }
                }
                mainImaLen = l * (long)mxyz[2];
            }
        } 
        
        
        // One label per plane, indexed by stackID.
        if (imaLabels == null) imaLabels = new String[mxyz[2]];

        // Single plane: label of the slice currently shown in ima0.
        if (mxyz[2] == 1) {
            imaLabels[stackID] = 
                    WindowManager.getCurrentImage().getStack().getSliceLabel(ima0.getCurrentSlice());
        } else {
            imaLabels[stackID] = 
                    WindowManager.getCurrentImage().getStack().getSliceLabel(stackID + 1);
        }
        // Incremented before the pixels are read, so below stackID is the 1-based stack index of
        // this plane, and imageOutput finds this plane's label at stackID-1.
        stackID++;

        // Recounted while reading, so after the call anzChosen is the number of channels (RGB
        // counts three) and anzIma the number of images.
        anzChosen = 0;
        anzIma = 0;
        int off1 = 0, bIma;
        for (int i = 0; i < fn.length; i++) {

            ImagePlus imp = WindowManager.getImage(fn[i]);
            String ims = "" + i + " " + getLabel(imp);
            if (imp != null && 
                    (sourceMain.indexOf(ims) >= 0 || sourcesAdd.indexOf(ims) >= 0 || doAllOpen)) {

                // bIma is the first channel column of this image; an RGB image fills three
                // consecutive columns.
                bIma = bildInd[anzIma];
                
                ImageProcessor mask = null;
                if (processStack) {
                    // stackID was already advanced above, so this is the 1-based slice of the
                    // current plane; e.g. the first call reads slice 1, the same slice the mask
                    // loop read as stackID + 1.
                    mask = imp.getStack().getProcessor(stackID);
                } else {
                    mask = imp.getProcessor();
                }
                mask = mask.crop();
                int typ = imp.getType();
                
                imp.getProcessor().getNChannels();

                off1 = 0;
                switch(typ) {
                case ImagePlus.GRAY8:  // u8
                case ImagePlus.COLOR_256:
                    byte[] buf8 = (byte[]) mask.getPixelsCopy();

                    if (!coorViceVersa) {
                        for(int j = 0; j < l; j++) {

                            float val;
                            if (buf8[j] >= 0) val = buf8[j];
                            else val = 256 + buf8[j];

                            if (maskB == null || maskB.get(offB + j)) {
                                // The weight is per image (indexed by anzIma), not per channel, so
                                // an RGB image uses one weight for all three channels.
                                coordsB.set(coffB + off1, bIma, fweights[anzIma] * val);
                                off1++;  // nonmask
                            }
                        }
                    } else {
                        for(int j = 0; j < l; j++) {                                

                            float val;
                            if (buf8[j] >= 0) val = buf8[j];
                            else val = 256 + buf8[j];

                            if (maskB == null || maskB.get(offB + j)) {
                                coordsR[bIma].set(coffB + off1, fweights[anzIma] * val);
                                off1++;  // nonmask
                            }
                        }
                    }
                    
                    break;
                case ImagePlus.GRAY16:  // u16

                    short[] buf16 = (short[]) mask.getPixelsCopy();
                    if (!coorViceVersa) {            
                        for(int j = 0; j < l; j++) {

                            float val;
                            val = buf16[j] ;
                            if (val < 0) val = 65536 + val;  // ushort to float32

                            if (maskB == null || maskB.get(offB + j)) {                        
                                coordsB.set(coffB + off1, bIma, fweights[anzIma] * val);
                                off1++;  // nonmask
                            }
                        }
                    } else {
                        for(int j = 0; j < l; j++) {

                            float val;
                            val = buf16[j] ;
                            if (val < 0) val = 65536 + val;  // ushort to float32

                            if (maskB == null || maskB.get(offB + j)) {                        
                                coordsR[bIma].set(coffB + off1, fweights[anzIma] * val);
                                off1++;  // nonmask
                            }
                        }                                    
                    }

                    break;

                case ImagePlus.GRAY32:  // float

                    float[] bufr = (float[]) mask.getPixelsCopy();
                    if (!coorViceVersa) {                                
                        for(int j = 0; j < l; j++) {

                            float val;
                            val = bufr[j] ;

                            if (maskB == null || maskB.get(offB + j)) {                        
                                coordsB.set(coffB + off1, bIma, fweights[anzIma] * val);
                                off1++;  // nonmask
                            }
                        }
                    } else {
                        for(int j = 0; j < l; j++) {

                            float val;
                            val = bufr[j] ;

                            if (maskB == null || maskB.get(offB + j)) {                        
                                coordsR[bIma].set(coffB + off1, fweights[anzIma] * val);
                                off1++;  // nonmask
                            }
                        }
                    }
                    
                    break;

                case ImagePlus.COLOR_RGB:  // int actually r:g:b

                    int[] bufi = (int[]) mask.getPixelsCopy();
                    if (!coorViceVersa) {
                        for(int j = 0; j < l; j++) {

                            Color c = new Color(bufi[j]);

                            if (maskB == null || maskB.get(offB + j)) {

                                coordsB.set(coffB + off1, bIma + 0, fweights[anzIma] * c.getRed());
                                coordsB.set(coffB + off1, bIma + 1, fweights[anzIma] * c.getGreen());
                                coordsB.set(coffB + off1, bIma + 2, fweights[anzIma] * c.getBlue());

                                off1++;
                            }                                                        
                        }
                    } else {
                        for(int j = 0; j < l; j++) {

                            Color c = new Color(bufi[j]);

                            if (maskB == null || maskB.get(offB + j)) {

                                coordsR[bIma + 0].set(coffB + off1, fweights[anzIma] * c.getRed());
                                coordsR[bIma + 1].set(coffB + off1, fweights[anzIma] * c.getGreen());
                                coordsR[bIma + 2].set(coffB + off1, fweights[anzIma] * c.getBlue());

                                off1++;
                            }                                                        
                        }
                    }

                    break;

                default:
                }

                anzIma++;

                if (typ != ImagePlus.COLOR_RGB) anzChosen++; 
                else anzChosen+=3;  // RGB: three channels
                

            } // == given image
        } // == for all images

        // The mask offset moves by one plane per call, so a 3D volume mask is read at the next
        // plane's part.
        offB += l;
        // The next call appends after the rows filled here, so in 3D all planes land in one array;
        // e.g. 50 foreground pixels per plane put the third plane at row 100. In 2D coffB is reset
        // to 0 at the start of each call. off1 is the count from the last image read; all images
        // pass the same mask, so their counts agree.
        coffB += off1;
        
    }
    
    /**
     * Writes o as planes of l values and returns the number of planes written, rounding up; e.g.
     * otall 300 with 100-pixel planes gives 3. o is float[] for gray output of non-RGB images,
     * otherwise packed RGB ints.
     */
    public int imageOutput(Object o, float[] ag) {
        
        int[] buf = null;
        float[] otyp = null;
        
        int otall;
        
        if (grayLevel && typMain != ImagePlus.COLOR_RGB) {  // RGB output comes as packed ints
            otyp = (float[]) o;
            otall = otyp.length;
        } else {
            buf = (int[]) o;
            otall = buf.length;   // length: with several volumes
        }
        
        ColorModel cm = makeDefaultColorModel();
        
        int l = mxyz[0] * mxyz[1];
        int k;
        for (k = 0; k*l < otall; k++) {  // planes 

            
            ImageProcessor fip = null;
            if (grayLevel) {
                
                if (typMain == ImagePlus.GRAY8) {
                    byte[] gb = new byte[l];
                    for (int xy = 0; xy < gb.length; xy++) {

                        double v = Math.round(otyp[xy + k * l]);

                        // clamp to [0-255], stored as signed byte
                        if (v < 0)  v = 0;
                        else if (v > 255)  v = 255;
                        // Maps 128..255 onto -128..-1 so the byte holds the unsigned value, e.g.
                        // 200 becomes -56 (0xC8).
                        if (v >= 128)   v = -128 + v - 128;

                        gb[xy] = (byte)v;
                    }

                    fip = new ByteProcessor(mxyz[0], mxyz[1], gb, cm);

                } else if (typMain == ImagePlus.GRAY16) {

                    short[] gb = new short[l];
                    for (int xy = 0; xy < gb.length; xy++) {

                        double v = Math.round(otyp[xy + k * l]);

                        // Keeps the same 16 bits, e.g. 40000 becomes -25536.
                        if (v > 32767)   v = -65536 + v;  // ushort to short

                        gb[xy] = (short)v;
                    }

                    fip = new ShortProcessor(mxyz[0], mxyz[1], gb, cm);

                } else if (typMain == ImagePlus.GRAY32) {

                    float[] gb = new float[l];
                    for (int xy = 0; xy < gb.length; xy++) {

                        gb[xy] = otyp[xy + k * l] ;
                    }

                    fip = new FloatProcessor(mxyz[0], mxyz[1], gb, cm);

                } else if (typMain == ImagePlus.COLOR_RGB) {

                    int[] gb = new int[l];
                    for (int xy = 0; xy < gb.length; xy++) {  // R:G:B
                        gb[xy] = buf[xy + k * l];
                    }

                    fip = new ColorProcessor(mxyz[0], mxyz[1], gb);
                }
                
            } else {
                int[] gb = new int[l];
                System.arraycopy(buf, k*l, gb, 0, l);
                fip = new ColorProcessor(mxyz[0], mxyz[1], gb);
            }

            
            ImageProcessor bip = null;
            if (ag != null) {
                byte[] gb = new byte[l];
                for (int xy = 0; xy < gb.length; xy++) {
                    // Not rounded: the cast truncates, e.g. 12.7 gives 12.
                    double v = ag[xy + k * l];

                    // clamp to [0-255], stored as signed byte
                    if (v < 0)  v = 0;
                    else if (v > 255)  v = 255;
                    if (v >= 128)   v = -128 + v - 128;

                    gb[xy] = (byte)v;
                }

                bip = new ByteProcessor(mxyz[0], mxyz[1], gb, cm);
            }

            ImagePlus ipcur = WindowManager.getCurrentImage();

            if (processStack) {
                if (nstack == null) {
                    // Slices accumulate across calls until the stack is shown.
                    nstack = new ImageStack(mxyz[0], mxyz[1], fip.getColorModel());
                }

                String label;
                if (!do3D) {
                    // In plain stack mode each call outputs one plane, whose label imageInputB
                    // stored at stackID-1.
                    label = imaLabels[stackID-1];
                } else {
                    // In 3D the whole volume comes in one call, so plane k takes label k.
                    label = imaLabels[k];  // stack
                }

                nstack.addSlice(label, fip);

                // Shown only once: after the last plane of the source (stackID equals the depth)
                // and the last plane of this output.
                if (stackID == mxyz[2] && (k + 1) * l == otall) {

                    ImagePlus ipnew = ipcur.createImagePlus();
                    ipnew.setStack(title, nstack);
                    int m[] = ipcur.getDimensions();
                    ipnew.setDimensions(m[2], m[3], m[4]);  //channels, slices, frames

                    if (ipcur.isHyperStack()) {
                        ipnew.setOpenAsHyperStack(true);
                    }
                    if (ipcur.isComposite()) {
                        // Keeps the display mode of a composite source image.
                        ipnew = new CompositeImage(ipnew, ((CompositeImage) ipcur).getMode());
                    }
                    ipnew.show();
                }

                if (ag != null) {
                    if (nstack2 == null) {
                        nstack2 = new ImageStack(mxyz[0], mxyz[1], bip.getColorModel());
                    }

                    // Second stack for the ag values, labelled with the suffix " MSFI".
                    nstack2.addSlice(label + " MSFI", bip);

                    if (stackID == mxyz[2] && (k + 1) * l == otall) {

                        ImagePlus ipnew = ipcur.createImagePlus();
                        ipnew.setStack(title, nstack2);
                        int m[] = ipcur.getDimensions();
                        ipnew.setDimensions(m[2], m[3], m[4]);  //channels, slices, frames

                        if (ipcur.isHyperStack()) {
                            ipnew.setOpenAsHyperStack(true);
                        }
                        if (ipcur.isComposite()) {
                            ipnew = new CompositeImage(ipnew, ((CompositeImage) ipcur).getMode());
                        }
                        ipnew.show();
                    }
                }

            } else {  // not stack
                new ImagePlus(title, fip).show();

                if (ag != null) {
                    new ImagePlus(title, bip).show();
                }
            }
        }
        
        return k;
    }
    
    /**
     * Same as imageOutput for big arrays; k is long so plane offsets k * l can pass the int range.
     */
    public long imageOutputB(Object o, xBigArrFloat ag) {
        
        xBigArrInt buf = null;
        xBigArrFloat otyp = null;
        
        long otall;
        
        if (grayLevel && typMain != ImagePlus.COLOR_RGB) {  // RGB output comes as packed ints
            otyp = (xBigArrFloat) o;
            otall = otyp.length;
        } else {
            buf = (xBigArrInt) o;
            otall = buf.length;   // length: with several volumes
        }
        
        ColorModel cm = makeDefaultColorModel();
        
        int l = mxyz[0] * mxyz[1];
        long k;
        for (k = 0; k*l < otall; k++) {  // planes 

            
            ImageProcessor fip = null;
            if (grayLevel) {
                
                if (typMain == ImagePlus.GRAY8) {
                    byte[] gb = new byte[l];
                    for (int xy = 0; xy < gb.length; xy++) {

                        double v = Math.round(otyp.get(xy + k * l));

                        // clamp to [0-255], stored as signed byte
                        if (v < 0)  v = 0;
                        else if (v > 255)  v = 255;
                        if (v >= 128)   v = -128 + v - 128;

                        gb[xy] = (byte)v;
                    }

                    fip = new ByteProcessor(mxyz[0], mxyz[1], gb, cm);

                } else if (typMain == ImagePlus.GRAY16) {

                    short[] gb = new short[l];
                    for (int xy = 0; xy < gb.length; xy++) {

                        double v = Math.round(otyp.get(xy + k * l));

                        if (v > 32767)   v = -65536 + v;  // ushort to short

                        gb[xy] = (short)v;
                    }

                    fip = new ShortProcessor(mxyz[0], mxyz[1], gb, cm);

                } else if (typMain == ImagePlus.GRAY32) {

                    // GRAY32 needs no conversion, so one plane is taken directly.
                    float[] gb = otyp.get(k * l, l) ;

                    fip = new FloatProcessor(mxyz[0], mxyz[1], gb, cm);

                } else if (typMain == ImagePlus.COLOR_RGB) {

                    int[] gb = buf.get(k * l, l);

                    fip = new ColorProcessor(mxyz[0], mxyz[1], gb);
                
                }
                
            } else {
                int[] gb = new int[l];
                int[] bb = buf.get(k * l, l);
                System.arraycopy(bb, 0, gb, 0, l);
                fip = new ColorProcessor(mxyz[0], mxyz[1], gb);
            }

            
            ImageProcessor bip = null;
            if (ag != null) {
                byte[] gb = new byte[l];
                for (int xy = 0; xy < gb.length; xy++) {
                    double v = ag.get(xy + k * l);

                    // clamp to [0-255], stored as signed byte
                    if (v < 0)  v = 0;
                    else if (v > 255)  v = 255;
                    if (v >= 128)   v = -128 + v - 128;

                    gb[xy] = (byte)v;
                }

                bip = new ByteProcessor(mxyz[0], mxyz[1], gb, cm);
            }

            ImagePlus ipcur = WindowManager.getCurrentImage();

            if (processStack) {
                if (nstack == null) {
                    nstack = new ImageStack(mxyz[0], mxyz[1], fip.getColorModel());
                }

                String label;
                if (!do3D) {
                    label = imaLabels[stackID-1];
                } else {
                    // The cast holds because k never exceeds the number of planes, the length of
                    // imaLabels.
                    label = imaLabels[(int)k];  // stack 
                }

                nstack.addSlice(label, fip);

                if (stackID == mxyz[2] && (k + 1) * l == otall) {

                    ImagePlus ipnew = ipcur.createImagePlus();
                    ipnew.setStack(title, nstack);
                    int m[] = ipcur.getDimensions();
                    ipnew.setDimensions(m[2], m[3], m[4]);  //channels, slices, frames

                    if (ipcur.isHyperStack()) {
                        ipnew.setOpenAsHyperStack(true);
                    }
                    if (ipcur.isComposite()) {
                        ipnew = new CompositeImage(ipnew, ((CompositeImage) ipcur).getMode());
                    }
                    ipnew.show();
                }

                if (ag != null) {
                    if (nstack2 == null) {
                        nstack2 = new ImageStack(mxyz[0], mxyz[1], bip.getColorModel());
                    }

                    nstack2.addSlice(label + " MSFI", bip);

                    if (stackID == mxyz[2] && (k + 1) * l == otall) {

                        ImagePlus ipnew = ipcur.createImagePlus();
                        ipnew.setStack(title, nstack2);
                        int m[] = ipcur.getDimensions();
                        ipnew.setDimensions(m[2], m[3], m[4]);  //channels, slices, frames

                        if (ipcur.isHyperStack()) {
                            ipnew.setOpenAsHyperStack(true);
                        }
                        if (ipcur.isComposite()) {
                            ipnew = new CompositeImage(ipnew, ((CompositeImage) ipcur).getMode());
                        }
                        ipnew.show();
                    }
                }

            } else {  // not stack
                new ImagePlus(title, fip).show();

                if (ag != null) {
                    new ImagePlus(title, bip).show();
                }
            }
        }
        
        return k;
    }
    
}
