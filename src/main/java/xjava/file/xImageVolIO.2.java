package xjava.file;

import ij.io.FileInfo;

import java.awt.Color;
import java.util.Random;
import xjava.imagegrabber.xImageGrabber;

public class xImageVolIO {
  
  /**
   * Returns {pixels, {width, height}, {bits, bands}}. The pixel array is int[] for integer and
   * packed RGB data and float[] for 32-bit data, so callers must check its type before casting.
   */
  public static Object[] readImaX(String namIma) {
      Object[] repe;
      Object[] temp;
      repe = new Object[3];
      
      xImageGrabber ftit;

      if (namIma.toLowerCase().endsWith(".dmp")) {
          repe =  xDmpImages.readImaF(namIma);
          return repe;
      }

      // FITS and TIFF files go through xFitsTif32 first. A fileType not matched below falls out of
      // the switch and is read again by xImageGrabber further down.
      if (namIma.toLowerCase().endsWith(".fits") || namIma.toLowerCase().endsWith(".tif")) {
          temp = xFitsTif32.readIma(namIma);
          FileInfo info = (FileInfo) temp[1];
          int width = info.width;
          int height = info.height;
          switch (info.fileType) {
              case FileInfo.GRAY16_SIGNED: {
                  // Widening short to int keeps the sign, so negative 16-bit values stay negative.
                  short[] pixels = (short[]) temp[0];
                  int[] array = new int[pixels.length];
                  for (int i = 0; i < array.length; i++) {
                      array[i] = pixels[i];
                  }
                  repe[0] = array;
                  repe[1] = new int[]{width, height};
                  repe[2] = new int[]{16, 1};

                  return repe;
              }
              case FileInfo.GRAY32_FLOAT: {
                  float[] pixels = (float[]) temp[0];
                  repe[0] = pixels;
                  repe[1] = new int[]{width, height};
                  repe[2] = new int[]{32, 1};
                  return repe;
              }
              case FileInfo.RGB48: {
                  // One short array per colour channel
                  Object[] planes = (Object[]) temp[0];
                  // Planes 0, 1 and 2 are read as red, green and blue, in that order.
                  short[][] pixels = {(short[]) planes[0], (short[]) planes[1], (short[]) planes[2]};
                  float red, green, blue;
                  int[] array = new int[pixels[0].length];
                  for (int i = 0; i < array.length; i++) {
                      // A Java short is signed, so 16-bit samples above 32767 arrive negative.
                      // Adding 65536 restores 0..65535, and dividing by 65536 maps that into
                      // [0,1). For example, -1 becomes 65535 and then about 0.99998.
                      red =  pixels[0][i];
                      if (red<0.0)  {red = 65536.0f+red;}
                      red = red/65536.0f;
                      green =  pixels[1][i];
                      if (green<0.0)  {green = 65536.0f+green;}
                      green = green/65536.0f;
                      blue = pixels[2][i];
                      if (blue<0.0)  {blue = 65536.0f+blue;}
                      blue = blue/65536.0f;
                      // Color's float constructor needs each channel in 0..1. getRGB packs the
                      // result as 8-bit ARGB with alpha 255, which is why the descriptor says {8,
                      // 3}.
                      array[i] = new Color(red,green,blue).getRGB();
                  }
                  repe[0] = array;
                  repe[1] = new int[]{width, height};
                  repe[2] = new int[]{8, 3};

                  return repe;
              }
          }
      }
      
      ftit = new xImageGrabber(namIma);
      
      int width  = ftit.getWidth();
      int height = ftit.getHeight();
      int bitSiz = ftit.getNumBits();
      int nuBand = ftit.getNumBands();
      int colTyp = ftit.getColorType();
      int[] pixels;
      
      // For 32-bit images the grabber supplies only the dimensions and descriptor. The samples are
      // read again as float[] through xFitsTif32.
      if (bitSiz==32) {
            float[] fpxe;
            temp = xFitsTif32.readIma(namIma);
            fpxe = (float[])temp[0];
            pixels = null;
            // System.gc is only a request to the JVM. Nothing here depends on a collection
            // actually running.
            System.gc();

            repe[0] = fpxe;

            repe[1] = new int[]{width,height};
            repe[2] = new int[]{bitSiz,nuBand};

            return repe;
      }
      
      // Colour type 5 with a single band is read with getRawInpPixelsCompact. Every other
      // combination uses getInpPixelsCompact.
      if (nuBand==1 && colTyp==5) {
        pixels =  ftit.getRawInpPixelsCompact();
       } else {
         pixels =  ftit.getInpPixelsCompact();
       }
      
      System.gc();
      repe[0] = pixels;
      
      repe[1] = new int[]{width,height};
      repe[2] = new int[]{bitSiz,nuBand};
      
    return repe;
    }
  
  public static Object[] readImaI(String namIma) {
      return readImaI(namIma, false);
    }

  /**
   * When forceGrey is set and the colour type is 5, each packed RGB value is replaced by the
   * rounded mean of its channels. For example, (30, 60, 90) becomes 60. new Color(int) ignores the
   * top alpha byte.
   */
  public static Object[] readImaI(String namIma, boolean forceGrey) {
      Object[] repe;
      Object[] temp;
      repe = new Object[3];
      
      xImageGrabber ftit;

      // For .dmp files only the size and descriptor come back, and the pixel slot is null.
      if (namIma.toLowerCase().endsWith(".dmp")) {
          temp = xDmpImages.readImaSiz(namIma);
          repe[0] = null;
          repe[1] = temp[0];
          repe[2] = temp[1];
          return repe;
      }
      
      // Only .fits takes this branch, not .tif. The descriptor is always {32,1} whatever the
      // stored type. Any fileType other than the two cases below leaves the pixel slot null.
      if (namIma.toLowerCase().endsWith(".fits")) {
            temp = xFitsTif32.readIma(namIma);
            FileInfo info = (FileInfo)temp[1];
            int[] array = null;

            switch (info.fileType) {
              case FileInfo.GRAY32_FLOAT:
                      float[] vals = (float[])temp[0];
                      array = new int[vals.length];
                      for (int i=0; i<array.length; i++) {
                          // Float samples are rounded to the nearest int, so 2.5f becomes 3.
                          array[i] = Math.round(vals[i]);
                      }
                      break;

              case FileInfo.GRAY16_SIGNED:
               short[] pixels = (short[])temp[0];
               array = new int[pixels.length];
               for (int i=0;i<array.length; i++) {
                        array[i] = pixels[i];
               }
               break;
            }
            repe[0] = array;
            repe[1] = new int[]{info.width,info.height};
            repe[2] = new int[]{32,1};
            return repe;
        }
        
      ftit = new xImageGrabber(namIma);
      
      int width  = ftit.getWidth();
      int height = ftit.getHeight();
      int bitSiz = ftit.getNumBits();
      int nuBand = ftit.getNumBands();
      int colTyp = ftit.getColorType();
      int[] pixels;
      
    if (nuBand==1 && colTyp==5) {
        pixels =  ftit.getRawInpPixelsCompact();
       } else {
         pixels =  ftit.getInpPixelsCompact();
       }
      
      if (forceGrey) {
        if (colTyp == 5) {
            for (int i = 0; i < pixels.length;i++) {
                Color col = new Color(pixels[i]);
                double cGrey = (col.getBlue()+col.getGreen()+col.getRed())/3.0;
                pixels[i] = (int)Math.round(cGrey);
            }
        }
      }
      System.gc();
      repe[0] = pixels;
      repe[1] = new int[]{width,height};
      repe[2] = new int[]{bitSiz,nuBand};
      
    return repe;
    }
  
  /**
   * Same layout as readImaX, but the pixels come back as short[].
   */
  public static Object[] readImaS(String namIma) {
      Object[] repe;
      Object[] temp;
      repe = new Object[3];
      
      xImageGrabber ftit;

      if (namIma.toLowerCase().endsWith(".dmp")) {
          temp = xDmpImages.readImaSiz(namIma);
          repe[0] = null;
          repe[1] = temp[0];
          repe[2] = temp[1];
          return repe;
      }
      
      ftit = new xImageGrabber(namIma);

      int width  = ftit.getWidth();
      int height = ftit.getHeight();
      int bitSiz = ftit.getNumBits();
      int nuBand = ftit.getNumBands();
      int colTyp = ftit.getColorType();
      int[] pixels;
      
      if (nuBand==1 && colTyp==5) {
            pixels =  ftit.getRawInpPixelsCompact();
        } else {
            pixels =  ftit.getInpPixelsCompact();
        }
      
      System.gc();

      short[] eval = new short[pixels.length];

      // Three-band colour type 5 data is reduced to one grey value per pixel, the rounded mean of
      // R, G and B.
      if (nuBand==3 && colTyp==5) {
        for (int i = 0; i < pixels.length;i++) {
            Color col = new Color(pixels[i]);
            double cGrey = (col.getBlue()+col.getGreen()+col.getRed())/3.0;
            eval[i] = (short) ((int)Math.round(cGrey));
        }
        
      } else {
        for (int i = 0; i < pixels.length;i++) {
            // The cast keeps only the low 16 bits, so a value of 40000 is stored as -25536.
            eval[i] = (short)pixels[i];

        }
      }
      
      
      repe[0] = eval;
      repe[1] = new int[]{width,height};
      repe[2] = new int[]{bitSiz,nuBand};
      
    return repe;
    }
  
  /**
   * Same layout as readImaX, but the pixels always come back as float[], or null for an unmatched
   * FITS type.
   */
  public static Object[] readImaF(String namIma) {
      float[] fpxe;
      Object[] repe;
      Object[] temp;
      repe = new Object[3];
      
      xImageGrabber ftit;

      if (namIma.toLowerCase().endsWith(".dmp")) {
          repe =  xDmpImages.readImaF(namIma);
          return repe;
      }

      // As in readImaI, only .fits is routed here and the descriptor is fixed at {32,1}. The
      // GRAY32_FLOAT case returns the reader's own array, not a copy made here.
      if (namIma.toLowerCase().endsWith(".fits")) {
            temp = xFitsTif32.readIma(namIma);
            FileInfo info = (FileInfo)temp[1];
            float[] array = null;

            switch (info.fileType) {
              case FileInfo.GRAY32_FLOAT:
                      float[] vals = (float[])temp[0];
                      array = vals;
                      break;

              case FileInfo.GRAY16_SIGNED:
               short[] pixels = (short[])temp[0];
               array = new float[pixels.length];
               for (int i=0;i<array.length; i++) {
                        array[i] = (float)pixels[i];
               }
               break;
            }
            repe[0] = array;
            repe[1] = new int[]{info.width,info.height};
            repe[2] = new int[]{32,1};
            return repe;
        }
      
      ftit = new xImageGrabber(namIma);
      
      int width  = ftit.getWidth();
      int height = ftit.getHeight();
      int bitSiz = ftit.getNumBits();
      int nuBand = ftit.getNumBands();
      int colTyp = ftit.getColorType();
      int[] pixels;
      
      if (bitSiz==32) {
            temp = xFitsTif32.readIma(namIma);
            fpxe = (float[])temp[0];
            pixels = null;
            System.gc();
            repe[0] = fpxe;
            repe[1] = new int[]{width,height};
            repe[2] = new int[]{bitSiz,nuBand};
            return repe;
      } 
      
      if (nuBand==1 && colTyp==5) {
        pixels =  ftit.getRawInpPixelsCompact();
       } else {
         pixels =  ftit.getInpPixelsCompact();
       }
      
      System.gc();
      float[] vector = new float[pixels.length];
      
      if (nuBand==3 && colTyp==5) {
        for (int i = 0; i < pixels.length;i++) {
            Color col = new Color(pixels[i]);
            // The grey mean is kept unrounded as a float, so (1, 2, 2) gives 1.6667.
            vector[i] =  (col.getBlue()+col.getGreen()+col.getRed()) / 3.0f;
        }
      } else {
        for (int i = 0; i < pixels.length;i++) {
            vector[i] = (float)pixels[i];  
        }
      }
      
      repe[0] = vector;
      repe[1] = new int[]{width,height};
      repe[2] = new int[]{bitSiz,nuBand};
      
    return repe;
    }
  
  /**
   * Same layout as readImaF, but the pixels come back as double[].
   */
  public static Object[] readImaD(String namIma) {
      Object[] repe;
      Object[] temp;
      repe = new Object[3];

      xImageGrabber ftit;

      if (namIma.toLowerCase().endsWith(".dmp")) {
            repe =  xDmpImages.readImaD(namIma);
            return repe;
        }

      if (namIma.toLowerCase().endsWith(".fits")) {
            temp = xFitsTif32.readIma(namIma);
            FileInfo info = (FileInfo)temp[1];
            double[] array = null;

            switch (info.fileType) {
              case FileInfo.GRAY16_SIGNED: {
                  short[] pixels = (short[])temp[0];
                  array = new double[pixels.length];
                  for (int i=0;i<array.length; i++) {
                          array[i] = (double)pixels[i];
                  }
                  break; }

              case FileInfo.GRAY32_FLOAT: {
                  float[] vals = (float[])temp[0];
                  array = new double[vals.length];
                  for (int i=0; i<array.length; i++) {
                  array[i] = vals[i];
                      }
                  break; }
          }
            repe[0] = array;
            repe[1] = new int[]{info.width,info.height};
            repe[2] = new int[]{32,1};
            return repe;
      }

      ftit = new xImageGrabber(namIma);

      int width  = ftit.getWidth();
      int height = ftit.getHeight();
      int bitSiz = ftit.getNumBits();
      int nuBand = ftit.getNumBands();
      int colTyp = ftit.getColorType();
      int[] pixels;

      if (bitSiz==32) {
            float[] fpxe;
            temp = xFitsTif32.readIma(namIma);
            fpxe = (float[])temp[0];
            pixels = null;
            System.gc();
            double[] vector = new double[fpxe.length];

            for (int i = 0; i < fpxe.length;i++) {
                vector[i] =  (double)fpxe[i];
            }
            repe[0] = vector;
            repe[1] = new int[]{width,height};
            repe[2] = new int[]{bitSiz,nuBand};
            return repe;
        }
      if (nuBand==1 && colTyp==5) {
            pixels =  ftit.getRawInpPixelsCompact();
        } else {
           pixels =  ftit.getInpPixelsCompact();
        }

      System.gc();

      double[] vector = new double[pixels.length];

      if (nuBand==3 && colTyp==5) {
        for (int i = 0; i < pixels.length;i++) {
            Color col = new Color(pixels[i]);
            vector[i] =  (col.getBlue()+col.getGreen()+col.getRed()) / 3.0;
        }
      } else {
        for (int i = 0; i < pixels.length;i++) {
            vector[i] = (double)pixels[i];
        }
      }

    repe[0] = vector;
    repe[1] = new int[]{width,height};
    repe[2] = new int[]{bitSiz,nuBand};

    return repe;
    }

    /**
     * Writes a binary mask as an 8-bit grey image, with true stored as 255 and false as 0.
     */
    public static void writeIma(String namIma, boolean[] eval, int width, int height) {
             writeIma(namIma,eval,width,height,false);
    } 
    
    public static void writeIma(String namIma, boolean[] eval, int width, int height,boolean force) {
        xImageGrabber ftit;
        int maxim = 255;
        int[] pixel = new int[eval.length];
        // force inverts the mask, so false pixels become 255 and true pixels stay 0.
        if (force) {
            for (int i =0; i< eval.length; i++) {
                if (!eval[i]) {pixel[i] = maxim;}
            }
        } else {
            for (int i =0; i< eval.length; i++) {
                if (eval[i]) {pixel[i] = maxim;}
            }
        }
        // The .dmp check runs on the given name before any extension is added, so a bare name is
        // never written as .dmp.
        if (namIma.toLowerCase().endsWith(".dmp")) {
            xDmpImages.writeIma(namIma,pixel,width,height);
            return;
        }

        // A name with no dot gets ".tif" appended before getImaType reads the type from the name.
        // Any dot anywhere counts, including one inside a directory name.
        if (namIma.indexOf('.')<0) {namIma = namIma+".tif";}
        
        ftit = new xImageGrabber();
        ftit.setColorType(6);
        ftit.setSize(width,height);
        ftit.setImgType(getImaType(namIma));
        ftit.setOutPixels(pixel);
        ftit.writeOutImage(namIma);
        
        pixel = null;
        System.gc();
        
        return;
      }  
  
  public static void writeIma(String namIma, int[] eval, int width, int height) {
        xImageGrabber ftit;

        if (namIma.toLowerCase().endsWith(".dmp")) {
             xDmpImages.writeIma(namIma,eval,width,height);
             return;
        }

        if (namIma.indexOf('.')<0) {namIma = namIma+".tif";}

        ftit = new xImageGrabber();
	ftit.setColorType(6);
        ftit.setSize(width,height);
        ftit.setImgType(getImaType(namIma));
	ftit.setOutPixels(eval);
        ftit.writeOutImage(namIma);

        eval = null;
        System.gc();
        
        return;
      }
  
  /**
   * The .dmp path passes the ints on unchanged. Other formats are written through the grabber with
   * one band and setOutPixels(..., 2).
   */
  public static void writeIma16(String namIma, int[] eval, int width, int height) {
      xImageGrabber ftit;
      
      if (namIma.toLowerCase().endsWith(".dmp")) {
            xDmpImages.writeIma(namIma,eval,width,height);
            return;
        }
      
      if (namIma.indexOf('.')<0) {namIma = namIma+".tif";}
        
      ftit = new xImageGrabber();
      ftit.setColorType(6);
      ftit.setSize(width,height,1);
      ftit.setImgType(getImaType(namIma));
      ftit.setOutPixels(eval,2);
      ftit.writeOutImage(namIma);
        
      eval = null;
      System.gc();
        
      return;
    }
  
  /**
   * Expects packed RGB ints, as produced by Color.getRGB. This method has no .dmp branch, so every
   * name goes through the grabber.
   */
  public static void writeRgbIma(String namIma, int[] eval, int width, int height) {
      xImageGrabber ftit;
      
      if (namIma.indexOf('.')<0) {namIma = namIma+".tif";}
        
      ftit = new xImageGrabber();
      ftit.setColorType(5);
      ftit.setSize(width,height,3);
      ftit.setImgType(getImaType(namIma));
      ftit.setOutPixelsCompact(eval);
      ftit.writeOutImage(namIma);
        
      eval = null;
      System.gc();
        
      return;
    }
  
  /**
   * Renders an integer label image in false colour. Label 0 is black, negative labels are white,
   * and positive labels take a colour from a 1024-entry map.
   */
  public static void writeRgbInd(String namIma, int[] eval, int width, int height) {
      
      // Colour map running blue -> cyan -> green -> yellow -> red
      int[][] colMap = new int[(4*256)][3];
      
      // Each quarter of the map is one 256-step ramp with exponent 0.7. For example, i = 128 gives
      // 255 * 0.5^0.7, which is about 156.
      for (int i=0; i<256;i++) {
          colMap[i][0] = 0;
          colMap[i][1] = (int)(255.0*Math.pow((i/256.0),0.7)); 
          colMap[i][2] = 255;
      
          colMap[256+i][0] = 0;
          colMap[256+i][1] = 255; 
          colMap[256+i][2] = (int)(255.0*Math.pow((1.0-i/256.0),0.7));
      
          colMap[512+i][0] = (int)(255.0*Math.pow((i/256.0),0.7));
          colMap[512+i][1] = 255; 
          colMap[512+i][2] = 0;
      
          colMap[768+i][0] = 255;
          colMap[768+i][1] = (int)(255.0*Math.pow((1.0-i/256.0),0.7)); 
          colMap[768+i][2] = 0;
      }
      
      // Labels are taken to start at 1, and iMa is the largest label present.
      int iMi = 1;
      int iMa = eval[0];
      
      for (int i = 0; i < eval.length; i++) {
          iMa = (eval[i]>iMa)? eval[i]:iMa;
        } 
      
      // Shuffle the label order so neighbouring labels get distinct colours
      int[] map = new int[iMa];
      for (int i = 0; i < iMa; i++) {
          map[i] = i;
      }
      Random rand = new Random();
      int swp;
      
      // Every position is swapped with a random one, so map stays a permutation of 0..iMa-1.
      // Colours therefore change from one call to the next.
      for (int i = 0; i < iMa; i++) {
          int r = rand.nextInt(iMa);
          swp = map[r];
          map[r] = map[i];
          map[i] = swp; 
      } 
      
      int[] rgbeval = new int[eval.length];
      for (int i = 0; i< eval.length; i++) {
          rgbeval[i] = 0;
          if (eval[i]>0) {
              int ind = 255;
              // When every positive label equals 1, the fixed index 255 is used, which is the end
              // of the blue-to-cyan ramp.
              if (iMi!=iMa) {
                // This is integer arithmetic, so the expression is already truncated before
                // Math.round. The clamps keep the index within map.
                int ind1 = Math.round((map.length-1)*(eval[i]-iMi)/(iMa-iMi));
                if (ind1<0) {ind1 = 0;}
                if (ind1>=iMa) {ind1 = iMa-1;}
                // Scales the shuffled index onto the 1024 colours. For example, with iMa = 4 a map
                // value of 2 gives 2 * 1024 / 4 = 512, the start of the green-to-yellow ramp.
                ind = map[ind1]*colMap.length/map.length;
              }
              rgbeval[i] = new Color(colMap[ind][0],colMap[ind][1],colMap[ind][2]).getRGB();
          } else if (eval[i]<0) {
              rgbeval[i] = new Color(255,255,255).getRGB();
          } else if (eval[i]==0) {
              rgbeval[i] = new Color(0,0,0).getRGB();
          }
      }
      writeRgbIma(namIma, rgbeval, width, height);
  }
  
  public static void writeIma(String namIma, float[] eval, int width, int height) {
         writeIma(namIma,eval,width,height,true);
  }
  
  /**
   * norm stretches the data to 0..255. Without norm, values are rounded and then clamped to
   * 0..255.
   */
  public static void writeIma(String namIma, float[] eval, int width, int height, boolean norm) {
        xImageGrabber ftit;
        
        if (namIma.toLowerCase().endsWith(".dmp")) {
            xDmpImages.writeIma(namIma,eval,width,height);
            return;
        }

        if (namIma.indexOf('.')<0) {namIma = namIma+".tif";}
        
        ftit = new xImageGrabber();
        ftit.setColorType(6);
        ftit.setSize(width,height);
        ftit.setImgType(getImaType(namIma));
        
        int iMaxi = 255;
        int iMini = 0;
        float maxi, mini;
        int[] out = new int[eval.length];
        
        if (norm) {
            maxi = eval[0];
            mini = eval[0];
            for (int i=0; i<eval.length;i++) {
                mini = (eval[i]<mini)? eval[i] : mini;
                maxi = (eval[i]>maxi)? eval[i] : maxi;
            } 
            for (int i=0; i<eval.length;i++) {
                // This is a min-max stretch. For example, with min 10 and max 30 a value of 20
                // gives 127.5, which rounds to 128.
                out[i] = Math.round(((float)iMaxi)*(eval[i]-mini)/(maxi-mini));
            }
         } else {
             int tmp;
             for (int i=0; i<eval.length; i++) {
                 tmp = Math.round(eval[i]);
                 tmp = (tmp<iMini)? iMini : tmp;
                 out[i] = (tmp>iMaxi)? iMaxi: tmp;
             }
         }
        
        
		
	ftit.setOutPixels(out);
        ftit.writeOutImage(namIma);
        
        out = null;
        eval = null;
        System.gc();
        
        return;
      }  
  
  /**
   * Widening short to int keeps the sign, so negative samples reach the writer as negative ints.
   */
  public static void writeIma16(String namIma, short[] eval, int width, int height) {
      xImageGrabber ftit;
      
      if (namIma.toLowerCase().endsWith(".dmp")) {
            xDmpImages.writeIma(namIma,eval,width,height);
            return;
        }
      
      if (namIma.indexOf('.')<0) {namIma = namIma+".tif";}
        
      ftit = new xImageGrabber();
      ftit.setColorType(6);
      ftit.setSize(width,height,1);
      ftit.setImgType(getImaType(namIma));
      int[] out = new int[eval.length];
      for (int i=0;i<eval.length;i++) {
          out[i] = (int) eval[i];
      }
      ftit.setOutPixels(out,2);
      ftit.writeOutImage(namIma);
        
      eval = null;
      System.gc();
        
      return;
    }  
  
  public static void writeIma16(String namIma, float[] eval, int width, int height) {
      xImageGrabber ftit;
      
      if (namIma.toLowerCase().endsWith(".dmp")) {
            xDmpImages.writeIma(namIma,eval,width,height);
            return;
        }
      
      if (namIma.indexOf('.')<0) {namIma = namIma+".tif";}
        
      ftit = new xImageGrabber();
      ftit.setColorType(6);
      ftit.setSize(width,height,1);
      ftit.setImgType(getImaType(namIma));
      int[] out = new int[eval.length];
      for (int i=0;i<eval.length;i++) {
          // The cast truncates toward zero, so 3.9f becomes 3 and -3.9f becomes -3.
          out[i] = (int) eval[i];
      }
      ftit.setOutPixels(out,2);
      ftit.writeOutImage(namIma);
        
      eval = null;
      System.gc();
        
      return;
    }  
  
  /**
   * Writes the floats without conversion through xFitsTif32, passing a null info string.
   */
  public static void writeIma32(String namIma, float[] eval, int width, int height) {
      xFitsTif32.writeIma(namIma, eval, width, height, null);
    }
  
  public static void writeIma32(String namIma, float[] eval, int width, int height, String info) {
      xFitsTif32.writeIma(namIma, eval, width, height, info);
    }
  
  
  /**
   * Maps the fixed window iMin..iMax onto 0..255 and clamps values outside it. For example, with
   * iMin 0 and iMax 1000 a value of 500 becomes 128. This method has no .dmp branch.
   */
  public static void writeIma(String namIma, float iMin, float iMax, float[] eval, int width, int height) {
        xImageGrabber ftit;

        if (namIma.indexOf('.')<0) {namIma = namIma+".tif";}

        ftit = new xImageGrabber();
        ftit.setColorType(6);
        ftit.setSize(width,height);
        ftit.setImgType(getImaType(namIma));

        int[] out = new int[eval.length];

        for (int i=0; i<eval.length; i++) {
            out[i] = Math.round(255.0f*(eval[i]-iMin)/(iMax-iMin));
            out[i] = Math.min(out[i], 255);
            out[i] = Math.max(out[i], 0);
        }

        ftit.setOutPixels(out);
        ftit.writeOutImage(namIma);

        out = null;
        eval = null;
        System.gc();

        return;
      }
  
  public static void writeIma(String namIma, double[] eval, int width, int height) {
         writeIma(namIma,eval,width,height,true);
  }
  
  /**
   * This is the double counterpart of the float writer and follows the same norm rules.
   */
  public static void writeIma(String namIma, double[] eval, int width, int height, boolean norm) {
        xImageGrabber ftit;
        
        if (namIma.toLowerCase().endsWith(".dmp")) {
            xDmpImages.writeIma(namIma,eval,width,height);
            return;
        }

        if (namIma.indexOf('.')<0) {namIma = namIma+".tif";}
        
        ftit = new xImageGrabber();
        ftit.setColorType(6);
        ftit.setSize(width,height);
        ftit.setImgType(getImaType(namIma));
        
        int iMaxi = 255;
        int iMini = 0;
        double maxi, mini;
        int[] out = new int[eval.length];
        
        if (norm) {
            maxi = eval[0];
            mini = eval[0];
            for (int i=0; i<eval.length;i++) {
                mini = (eval[i]<mini)? eval[i] : mini;
                maxi = (eval[i]>maxi)? eval[i] : maxi;
            } 
            for (int i=0; i<eval.length;i++) {
                // Math.round(double) returns a long, so the result is cast back to int. Its range
                // is already 0..255.
                out[i] = (int)Math.round(((double)iMaxi)*(eval[i]-mini)/(maxi-mini));
            }
         } else {
             int tmp;
             for (int i=0; i<eval.length; i++) {
                 tmp = (int)Math.round(eval[i]);
                 tmp = (tmp<iMini)? iMini : tmp;
                 out[i] = (tmp>iMaxi)? iMaxi: tmp;
             }
         }
        
        
		
	ftit.setOutPixels(out);
        ftit.writeOutImage(namIma);
        
        out = null;
        eval = null;
        System.gc();
        
        return;
    }
}
