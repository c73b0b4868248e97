package xjava.region;

import java.util.Calendar;
import java.util.Vector;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.utilities.xArgs;
import xjava.utilities.xTimer;

public class xnn7RegGrow3D {

  private static final int DEBUG=0;
  
  private int mx, my, mz;

  private int neighbours;
  
  private int[] sx, sy, sz, sxyz;
  private int[][][] sneigh;
  
  private int[] cnstrx, cnstry, cnstrz, cnstrxyz;
  private int[][] pcnstrx, pcnstry, pcnstrz, pcnstrxyz;
  
  public static void main(String[] argv) {
    // defaults
    String inPath=null, outPath=null, preamble="x";
    double tlow=0, thigh=128;
    int[] start=null;
    double diameter=0;
    int neighbours=6;
    boolean grayImage=false;
    boolean verbose=false;
    boolean display=false;
    
    // With no arguments, only usage help is requested.
    if ( argv.length == 0 ) argv=new String[] { "-u" };
    Object[] oarr=xArgs.getArgs(argv, "xjava.file.xnn7RegGrow3D",
				"This is a program for performing 3D region growing on \n"+
				"an image volume.\n",
				new xArgs()
				.put("-i  <inputPath>", 's', "Input path for image volume.  (Default: "+inPath+")")
				.put("-o  <outputPath>", 's', "Output path for image volume.  (Default: "+outPath+")")
				.put("-p  <preamble>", 's', "Preamble for new image(s).  (Default: "+preamble+")")
				.put("-t  <tlow thigh>", 'd', "Threshold for region growing, lower and upper.  (Default: "+tlow+", "+thigh+")", 0)
				.put("-s  <sx sy sz ...>", 'i', "Starting xyz points for region growing.  (Default: "+start+")", 0)
				.put("-w  <dd>", 'd', "Diameter for constrained region growing.  (Default: "+diameter+")")
				.put("-b  <neighbours>", 'i', "Number of neighbours for region growing (possible values: 6, 18, 26).  (Default: "+neighbours+")")
				.put("-c", 'b', "Make color labels (instead of gray level labels)?  (Default: '"+grayImage+"')")
				.put("-v", 'b', "Verbose?  (Default: "+verbose+")")
				.put("-d", 'b', "Display images?  (Default: "+display+")")
				);
    int indx=0;
    if ( oarr[indx++] != null ) { inPath=((String)oarr[indx-1]).replace('\\','/'); }
    // Without an input path the program exits after parsing.
    if ( inPath == null ) System.exit(0);
    if ( oarr[indx++] != null ) { outPath=((String)oarr[indx-1]).replace('\\','/'); }
    if ( oarr[indx++] != null ) {
      preamble=((String)oarr[indx-1]);
      // A preamble taken from the next option flag means none was given, and it is cleared to
      // empty.
      if ( preamble.startsWith("-") ) preamble="";
    }      
    if ( oarr[indx++] != null ) {
      double[] darr=(double[])oarr[indx-1];
      // Two values give tlow and thigh; one value replaces only thigh.
      if ( darr.length > 1 ) {
	tlow=darr[0]; thigh=darr[1];
      } else if ( darr.length > 0 ) {
	thigh=darr[0];
      }
    }
    if ( oarr[indx++] != null ) {
      start=(int[])oarr[indx-1];
      // Missing y and z coordinates default to 0.
      if ( start.length == 1 ) start=new int[] { start[0], 0, 0 };
      else if ( start.length == 2 ) start=new int[] { start[0], start[1], 0 };
    }
    if ( oarr[indx++] != null ) diameter=(Double)oarr[indx-1];
    if ( oarr[indx++] != null ) neighbours=(Integer)oarr[indx-1];
    // Flags toggle their default instead of setting true.
    if ( oarr[indx++] != null ) grayImage=(grayImage ? false : true); // complementary to default
    if ( oarr[indx++] != null ) verbose=(verbose ? false : true); // complementary to default
    if ( oarr[indx++] != null ) display=(display ? false : true); // complementary to default
    //
    long programTime=System.currentTimeMillis();
    if ( verbose ) System.out.println("Start at "+Calendar.getInstance().getTime());
    //
    if ( verbose ) System.out.println("read image volume and convert to mask");
    Object[] oarrvol=null;
    oarrvol=xImageVolIO.readVol(inPath, 'f', false); // float only
    int mx=(Integer)oarrvol[0], my=(Integer)oarrvol[1], mz=(Integer)oarrvol[2];
    float[] detailF=(float[])oarrvol[3]; 
    // The position of min/max depends on whether the reader returned voxel spacing (at least 10
    // entries).
    int fmin=(Integer)oarrvol[oarrvol.length > 9 ? 10 : 7];
    int fmax=(Integer)oarrvol[oarrvol.length > 9 ? 11 : 8];
    double[] dxyz=null;
    if ( oarrvol.length >= 10 ) { 
      dxyz=new double[] { (Double)oarrvol[4], (Double)oarrvol[5], (Double)oarrvol[6] };
    }
    if ( verbose ) {
      System.out.println("image volume mx: "+mx+", my: "+my+", mz: "+mz);
      if ( dxyz != null )
	System.out.println("dxyz: "+dxyz[0]+", "+dxyz[1]+", "+dxyz[2]);
    }
    if ( display ) {
      xDisplay.DispVol(mx, my, 1024, 1024, 2, detailF, "original volume", true, 2);
    }
    if ( verbose ) System.out.println("threshold mask "+tlow+" - "+thigh);
    byte[] mask=new byte[detailF.length];
    {
      for ( int i=0; i<detailF.length; ++i ) {
	// '?' marks a voxel inside the threshold. Any non-zero byte counts as inside for the byte
	// growers, and '?' differs from the 127 used for grown voxels.
	if ( tlow <= detailF[i] && detailF[i] <= thigh ) mask[i]='?';
	else mask[i]='\0';
      }
      // clean up
      oarrvol=null;
      detailF=null;
      // The float volume is dropped before growing to free memory.
      System.gc();
    }
    if ( display ) {
      xDisplay.DispVol(mx, my, 1024, 1024, 2, mask, "thresholded mask", true, 2);
    }
    if ( verbose ) System.out.println("adjust starting points");
    int[] istart=new int[0], istart3D=new int[0];
    if ( start != null ) {
      // Start coordinates come in x,y,z triples; a trailing incomplete triple is ignored.
      istart=new int[start.length/3];
      istart3D=new int[start.length/3];
      for ( int i=0; i<istart3D.length; ++i ) {
	// 2D index ignoring z, used only when the volume is a single slice.
	istart[i]=start[3*i+0]+start[3*i+1]*mx;
	istart3D[i]=start[3*i+0]+start[3*i+1]*mx+start[3*i+2]*mx*my;
      }
    }
    if ( verbose ) System.out.println("region growing");
    if ( mz <= 1 ) { // 2D slice
      // The 3D neighbourhood is mapped to 2D: 6→4, and 18 or 26→8.
      if ( neighbours == 6 ) neighbours=4;
      else if ( neighbours == 18 || neighbours == 26 ) neighbours=8;
      int[] ri=xnRegGrow2D.conreggro2D(mx, my, istart, neighbours, diameter, mask);
      if ( verbose ) System.out.println("number of grown voxels: "+ri.length);
      for ( int i=0; i<ri.length; ++i ) mask[ri[i]]=127;
    } else { // 3D volume
      // 2D counts are mapped back up for volumes: 4→6, 8→26.
      if ( neighbours == 4 ) neighbours=6;
      else if ( neighbours == 8 ) neighbours=26;
      int[] ri=conreggro3D(mx, my, mz, istart3D, neighbours, diameter, mask);
      if ( verbose ) System.out.println("number of grown voxels: "+ri.length);
      for ( int i=0; i<ri.length; ++i ) mask[ri[i]]=127;
    }
    // clean up
    System.gc();
    if ( display ) {
      xDisplay.DispVol(mx, my, 1024, 1024, 2, mask, "grown mask", true, 2);
    }
    if ( outPath != null ) {
      if ( verbose ) System.out.println("write volume to tiff images");
      // Keeps only grown voxels (127); thresholded voxels that were not reached are cleared before
      // writing.
      for ( int k=0; k<mx*my*mz; ++k ) {
	if ( mask[k] == 127 ) continue;
	mask[k]='\0';
      }
      xImageVolIO.writeVol(outPath, preamble, false, mask, new int[] { mx, my, mz }, dxyz);
    }
    if ( verbose ) System.out.println("total processing time: "+
				      xTimer.calcDHMS(System.currentTimeMillis()-programTime));
  }
  
  // constructor
  public xnn7RegGrow3D(int mx, int my, int mz, int neighbours) {
    this.mx=mx; this.my=my; this.mz=mz;
    this.neighbours=neighbours;
    //
    createNeighbours(this.neighbours);
  }

  // 2nd constructor
  public xnn7RegGrow3D(int mx, int my, int mz, int neighbours, double diameter) {
    this.mx=mx; this.my=my; this.mz=mz;
    this.neighbours=neighbours;
    //
    createNeighbours(this.neighbours);
    //
    createBallMask(diameter);
  }

  // overloaded reggro3D method
  public static int[] reggro3D(int mx, int my, int mz, int[] istart, int neighbours, boolean[] mask) {
    int[] ri=new int[0];
    int rcnt=0;
    boolean[] visited=new boolean[mx*my*mz];
    xnn7RegGrow3D rg=new xnn7RegGrow3D(mx, my, mz, neighbours);
    for ( int this_start=0; this_start<istart.length; ++this_start ) {
      // visited is shared across starts only for this skip test; each region grows with its own
      // fresh visited array.
      if ( visited[istart[this_start]] ) continue;
      if ( ! mask[istart[this_start]] ) continue;
      //
      int[] ri_tmp=rg.reggro3D(istart[this_start], mask);
      for ( int i=0; i<ri_tmp.length; ++i ) visited[ri_tmp[i]]=true;
      //
      rcnt+=ri_tmp.length;
      // The result array is rebuilt for each start, copying all earlier indices.
      int[] ri_merge=new int[rcnt];
      {
	System.arraycopy(ri, 0, ri_merge, 0, ri.length);
        System.arraycopy(ri_tmp, 0, ri_merge, ri.length, ri_tmp.length);
      }
      // manage memory
      ri=ri_merge;
      System.gc();
    }
    return(ri);
  }    

  public static int[] reggro3D(int mx, int my, int mz, int[] istart, int neighbours, byte[] mask) {
    int[] ri=new int[0];
    int rcnt=0;
    boolean[] visited=new boolean[mx*my*mz];
    xnn7RegGrow3D rg=new xnn7RegGrow3D(mx, my, mz, neighbours);
    for ( int this_start=0; this_start<istart.length; ++this_start ) {
      if ( visited[istart[this_start]] ) continue;
      if ( mask[istart[this_start]] == '\0' ) continue;
      //
      int[] ri_tmp=rg.reggro3D(istart[this_start], mask);
      for ( int i=0; i<ri_tmp.length; ++i ) visited[ri_tmp[i]]=true;
      //
      rcnt+=ri_tmp.length;
      int[] ri_merge=new int[rcnt];
      {
	System.arraycopy(ri, 0, ri_merge, 0, ri.length);
        System.arraycopy(ri_tmp, 0, ri_merge, ri.length, ri_tmp.length);
      }
      // manage memory
      ri=ri_merge;
      System.gc();
    }
    return(ri);
  }    

  public static int[] reggro3D(int mx, int my, int mz, int[] istart, int neighbours, int min, int max, int[] detail) {
    int[] ri=new int[0];
    int rcnt=0;
    boolean[] visited=new boolean[mx*my*mz];
    xnn7RegGrow3D rg=new xnn7RegGrow3D(mx, my, mz, neighbours);
    for ( int this_start=0; this_start<istart.length; ++this_start ) {
      if ( visited[istart[this_start]] ) continue;
      if ( ! (min <= detail[istart[this_start]] && detail[istart[this_start]] <=max ) ) continue;
      //
      int[] ri_tmp=rg.reggro3D(istart[this_start], min, max, detail);
      for ( int i=0; i<ri_tmp.length; ++i ) visited[ri_tmp[i]]=true;
      //
      rcnt+=ri_tmp.length;
      int[] ri_merge=new int[rcnt];
      {
	System.arraycopy(ri, 0, ri_merge, 0, ri.length);
	System.arraycopy(ri_tmp, 0, ri_merge, ri.length, ri_tmp.length);
      }
      // manage memory
      ri=ri_merge;
      System.gc();
    }
    return(ri);
  }    
    
  public static int[] reggro3D(int mx, int my, int mz, int[] istart, int neighbours, double min, double max, float[] detail) {
    int[] ri=new int[0];
    int rcnt=0;
    boolean[] visited=new boolean[mx*my*mz];
    xnn7RegGrow3D rg=new xnn7RegGrow3D(mx, my, mz, neighbours);
    for ( int this_start=0; this_start<istart.length; ++this_start ) {
      if ( visited[istart[this_start]] ) continue;
      if ( ! (min <= detail[istart[this_start]] && detail[istart[this_start]] <=max ) ) continue;
      //
      int[] ri_tmp=rg.reggro3D(istart[this_start], min, max, detail);
      for ( int i=0; i<ri_tmp.length; ++i ) visited[ri_tmp[i]]=true;
      //
      rcnt+=ri_tmp.length;
      int[] ri_merge=new int[rcnt];
      {
	System.arraycopy(ri, 0, ri_merge, 0, ri.length);
	System.arraycopy(ri_tmp, 0, ri_merge, ri.length, ri_tmp.length);
      }
      // manage memory
      ri=ri_merge;
      System.gc();
    }
    return(ri);
  }    
    
  public static int[] reggro3D(int mx, int my, int mz, int[] istart, int neighbours, double min, double max, double[] detail) {
    int[] ri=new int[0];
    int rcnt=0;
    boolean[] visited=new boolean[mx*my*mz];
    xnn7RegGrow3D rg=new xnn7RegGrow3D(mx, my, mz, neighbours);
    for ( int this_start=0; this_start<istart.length; ++this_start ) {
      if ( visited[istart[this_start]] ) continue;
      if ( ! (min <= detail[istart[this_start]] && detail[istart[this_start]] <=max ) ) continue;
      //
      int[] ri_tmp=rg.reggro3D(istart[this_start], min, max, detail);
      for ( int i=0; i<ri_tmp.length; ++i ) visited[ri_tmp[i]]=true;
      //
      rcnt+=ri_tmp.length;
      int[] ri_merge=new int[rcnt];
      {
	System.arraycopy(ri, 0, ri_merge, 0, ri.length);
	System.arraycopy(ri_tmp, 0, ri_merge, ri.length, ri_tmp.length);
      }
      // manage memory
      ri=ri_merge;
      System.gc();
    }
    return(ri);
  }    
    
  // overloaded static reggro3D(int,...) method
  public static int[] reggro3D(int mx, int my, int mz, int istart, int neighbours, Object mask) {
    // Only boolean[] and byte[] masks are accepted; any other type throws.
    if ( ! (mask instanceof boolean[]) &&
	 ! (mask instanceof byte[]) )
      throw new IllegalArgumentException("image type not supported");
    xnn7RegGrow3D rg=new xnn7RegGrow3D(mx, my, mz, neighbours);
    if ( mask instanceof boolean[] ) return(rg.reggro3D(istart, (boolean[])mask));
    else if ( mask instanceof byte[] ) return(rg.reggro3D(istart, (byte[])mask));
    else return(null);
  }

  public static int[] reggro3D(int mx, int my, int mz, int istart, int neighbours, int min, int max, int[] detail) {
    xnn7RegGrow3D rg=new xnn7RegGrow3D(mx, my, mz, neighbours);
    return(rg.reggro3D(istart, min, max, detail));
  }
        
  public static int[] reggro3D(int mx, int my, int mz, int istart, int neighbours, double min, double max, Object detail) {
    if ( ! (detail instanceof float[]) &&
	 ! (detail instanceof double[]) )
      throw new IllegalArgumentException("image type not supported");
    xnn7RegGrow3D rg=new xnn7RegGrow3D(mx, my, mz, neighbours);
    if ( detail instanceof float[] ) return(rg.reggro3D(istart, min, max, (float[])detail));
    else if ( detail instanceof double[] ) return(rg.reggro3D(istart, min, max, (double[])detail));
    else return(null);
  }

  // constrained region grow
  public static int[] conreggro3D(int mx, int my, int mz, int[] istart, int neighbours, double diameter, boolean[] mask) {
    int[] ri=new int[0];
    int rcnt=0;
    boolean[] visited=new boolean[mx*my*mz];
    if ( diameter <= 0 ) {
      xnn7RegGrow3D rg=new xnn7RegGrow3D(mx, my, mz, neighbours);
      for ( int this_start=0; this_start<istart.length; ++this_start ) {
	if ( visited[istart[this_start]] ) continue;
	if ( ! mask[istart[this_start]] ) continue;
	//
	int[] ri_tmp=rg.reggro3D(istart[this_start], mask);
	for ( int i=0; i<ri_tmp.length; ++i ) visited[ri_tmp[i]]=true;
	//
	rcnt+=ri_tmp.length;
	int[] ri_merge=new int[rcnt];
	{
	  System.arraycopy(ri, 0, ri_merge, 0, ri.length);
	  System.arraycopy(ri_tmp, 0, ri_merge, ri.length, ri_tmp.length);
	}
	// manage memory
	ri=ri_merge;
	System.gc();
      }
    } else {
      xnn7RegGrow3D rg=new xnn7RegGrow3D(mx, my, mz, neighbours, diameter);
      for ( int this_start=0; this_start<istart.length; ++this_start ) {
	if ( visited[istart[this_start]] ) continue;
	if ( ! mask[istart[this_start]] ) continue;
	//
	int[] ri_tmp=rg.conreggro3D(istart[this_start], mask);
	for ( int i=0; i<ri_tmp.length; ++i ) visited[ri_tmp[i]]=true;
	//
	rcnt+=ri_tmp.length;
	int[] ri_merge=new int[rcnt];
	{
	  System.arraycopy(ri, 0, ri_merge, 0, ri.length);
	  System.arraycopy(ri_tmp, 0, ri_merge, ri.length, ri_tmp.length);
	}
	// manage memory
	ri=ri_merge;
	System.gc();
      }
    }
    return(ri);
  }    
  
  public static int[] conreggro3D(int mx, int my, int mz, int[] istart, int neighbours, double diameter, byte[] mask) {
    int[] ri=new int[0];
    int rcnt=0;
    boolean[] visited=new boolean[mx*my*mz];
    if ( diameter <= 0 ) {
      xnn7RegGrow3D rg=new xnn7RegGrow3D(mx, my, mz, neighbours);
      for ( int this_start=0; this_start<istart.length; ++this_start ) {
	if ( visited[istart[this_start]] ) continue;
	if ( mask[istart[this_start]] == '\0' ) continue;
	//
	int[] ri_tmp=rg.reggro3D(istart[this_start], mask);
	for ( int i=0; i<ri_tmp.length; ++i ) visited[ri_tmp[i]]=true;
	//
	rcnt+=ri_tmp.length;
	int[] ri_merge=new int[rcnt];
	{
	  System.arraycopy(ri, 0, ri_merge, 0, ri.length);
	  System.arraycopy(ri_tmp, 0, ri_merge, ri.length, ri_tmp.length);
	}
	// manage memory
	ri=ri_merge;
	System.gc();
      }
    } else {
      xnn7RegGrow3D rg=new xnn7RegGrow3D(mx, my, mz, neighbours, diameter);
      for ( int this_start=0; this_start<istart.length; ++this_start ) {
	if ( visited[istart[this_start]] ) continue;
	if ( mask[istart[this_start]] == '\0' ) continue;
	//
	int[] ri_tmp=rg.conreggro3D(istart[this_start], mask);
	for ( int i=0; i<ri_tmp.length; ++i ) visited[ri_tmp[i]]=true;
	//
	rcnt+=ri_tmp.length;
	int[] ri_merge=new int[rcnt];
	{
	  System.arraycopy(ri, 0, ri_merge, 0, ri.length);
	  System.arraycopy(ri_tmp, 0, ri_merge, ri.length, ri_tmp.length);
	}
	// manage memory
	ri=ri_merge;
	System.gc();
      }
    }
    return(ri);
  }    

  public static int[] conreggro3D(int mx, int my, int mz, int[] istart, int neighbours, double diameter, int min, int max, int[] detail) {
    int[] ri=new int[0];
    int rcnt=0;
    boolean[] visited=new boolean[mx*my*mz];
    if ( diameter <= 0 ) {
      xnn7RegGrow3D rg=new xnn7RegGrow3D(mx, my, mz, neighbours);
      for ( int this_start=0; this_start<istart.length; ++this_start ) {
	if ( visited[istart[this_start]] ) continue;
	if ( ! (min <= detail[istart[this_start]] && detail[istart[this_start]] <=max ) ) continue;
	//
	int[] ri_tmp=rg.reggro3D(istart[this_start], min, max, detail);
	for ( int i=0; i<ri_tmp.length; ++i ) visited[ri_tmp[i]]=true;
	//
	rcnt+=ri_tmp.length;
	int[] ri_merge=new int[rcnt];
	{
	  System.arraycopy(ri, 0, ri_merge, 0, ri.length);
	  System.arraycopy(ri_tmp, 0, ri_merge, ri.length, ri_tmp.length);
	}
	// manage memory
	ri=ri_merge;
	// Dropping the reference lets the explicit gc reclaim the per-start result.
	ri_tmp=null;
	System.gc();
      }
    } else {
      xnn7RegGrow3D rg=new xnn7RegGrow3D(mx, my, mz, neighbours, diameter);
      for ( int this_start=0; this_start<istart.length; ++this_start ) {
	if ( visited[istart[this_start]] ) continue;
	if ( ! (min <= detail[istart[this_start]] && detail[istart[this_start]] <=max ) ) continue;
	//
	int[] ri_tmp=rg.conreggro3D(istart[this_start], min, max, detail);
	for ( int i=0; i<ri_tmp.length; ++i ) visited[ri_tmp[i]]=true;
	//
	rcnt+=ri_tmp.length;
	int[] ri_merge=new int[rcnt];
	{
	  System.arraycopy(ri, 0, ri_merge, 0, ri.length);
	  System.arraycopy(ri_tmp, 0, ri_merge, ri.length, ri_tmp.length);
	}
	// manage memory
	ri=ri_merge;
	ri_tmp=null;
	System.gc();
      }
    }
    return(ri);
  }    
    
  public static int[] conreggro3D(int mx, int my, int mz, int[] istart, int neighbours, double diameter, double min, double max, float[] detail) {
    int[] ri=new int[0];
    int rcnt=0;
    boolean[] visited=new boolean[mx*my*mz];
    if ( diameter <= 0 ) {
      xnn7RegGrow3D rg=new xnn7RegGrow3D(mx, my, mz, neighbours);
      for ( int this_start=0; this_start<istart.length; ++this_start ) {
	if ( visited[istart[this_start]] ) continue;
	if ( ! (min <= detail[istart[this_start]] && detail[istart[this_start]] <=max ) ) continue;
	//
	int[] ri_tmp=rg.reggro3D(istart[this_start], min, max, detail);
	for ( int i=0; i<ri_tmp.length; ++i ) visited[ri_tmp[i]]=true;
	//
	rcnt+=ri_tmp.length;
	int[] ri_merge=new int[rcnt];
	{
	  System.arraycopy(ri, 0, ri_merge, 0, ri.length);
	  System.arraycopy(ri_tmp, 0, ri_merge, ri.length, ri_tmp.length);
	}
	// manage memory
	ri=ri_merge;
	ri_tmp=null;
	System.gc();
      }
    } else {
      xnn7RegGrow3D rg=new xnn7RegGrow3D(mx, my, mz, neighbours, diameter);
      for ( int this_start=0; this_start<istart.length; ++this_start ) {
	if ( visited[istart[this_start]] ) continue;
	if ( ! (min <= detail[istart[this_start]] && detail[istart[this_start]] <=max ) ) continue;
	//
	int[] ri_tmp=rg.conreggro3D(istart[this_start], min, max, detail);
	for ( int i=0; i<ri_tmp.length; ++i ) visited[ri_tmp[i]]=true;
	//
	rcnt+=ri_tmp.length;
	int[] ri_merge=new int[rcnt];
	{
	  System.arraycopy(ri, 0, ri_merge, 0, ri.length);
	  System.arraycopy(ri_tmp, 0, ri_merge, ri.length, ri_tmp.length);
	}
	// manage memory
	ri=ri_merge;
	ri_tmp=null;
	System.gc();
      }
    }
    return(ri);
  }    
  
  public static int[] conreggro3D(int mx, int my, int mz, int[] istart, int neighbours, double diameter, double min, double max, double[] detail) {
    int[] ri=new int[0];
    int rcnt=0;
    boolean[] visited=new boolean[mx*my*mz];
    if ( diameter <= 0 ) {
      xnn7RegGrow3D rg=new xnn7RegGrow3D(mx, my, mz, neighbours);
      for ( int this_start=0; this_start<istart.length; ++this_start ) {
	if ( visited[istart[this_start]] ) continue;
	if ( ! (min <= detail[istart[this_start]] && detail[istart[this_start]] <=max ) ) continue;
	//
	int[] ri_tmp=rg.reggro3D(istart[this_start], min, max, detail);
	for ( int i=0; i<ri_tmp.length; ++i ) visited[ri_tmp[i]]=true;
	//
	rcnt+=ri_tmp.length;
	int[] ri_merge=new int[rcnt];
	{
	  System.arraycopy(ri, 0, ri_merge, 0, ri.length);
	  System.arraycopy(ri_tmp, 0, ri_merge, ri.length, ri_tmp.length);
	}
	// manage memory
	ri=ri_merge;
	ri_tmp=null;
	System.gc();
      }
    } else {
      xnn7RegGrow3D rg=new xnn7RegGrow3D(mx, my, mz, neighbours, diameter);
      for ( int this_start=0; this_start<istart.length; ++this_start ) {
	if ( visited[istart[this_start]] ) continue;
	if ( ! (min <= detail[istart[this_start]] && detail[istart[this_start]] <=max ) ) continue;
	//
	int[] ri_tmp=rg.conreggro3D(istart[this_start], min, max, detail);
	for ( int i=0; i<ri_tmp.length; ++i ) visited[ri_tmp[i]]=true;
	//
	rcnt+=ri_tmp.length;
	int[] ri_merge=new int[rcnt];
	{
	  System.arraycopy(ri, 0, ri_merge, 0, ri.length);
	  System.arraycopy(ri_tmp, 0, ri_merge, ri.length, ri_tmp.length);
	}
	// manage memory
	ri=ri_merge;
	ri_tmp=null;
	System.gc();
      }
    }
    return(ri);
  }    
    
  // overloaded 3D conreggro3D method
  public static int[] conreggro3D(int mx, int my, int mz, int istart, int neighbours, double diameter, Object mask) {
    if ( ! (mask instanceof boolean[]) &&
	 ! (mask instanceof byte[]) )
      throw new IllegalArgumentException("image type not supported");
    if ( diameter <= 0 ) {
      xnn7RegGrow3D rg=new xnn7RegGrow3D(mx, my, mz, neighbours);
      if ( mask instanceof boolean[] ) return(rg.reggro3D(istart, (boolean[])mask));
      else if ( mask instanceof byte[] ) return(rg.reggro3D(istart, (byte[])mask));
      else return(null);
    } else {
      xnn7RegGrow3D rg=new xnn7RegGrow3D(mx, my, mz, neighbours, diameter);
      if ( mask instanceof boolean[] ) return(rg.conreggro3D(istart, (boolean[])mask));
      else if ( mask instanceof byte[] ) return(rg.conreggro3D(istart, (byte[])mask));
      else return(null);
    }
  }

  public static int[] conreggro3D(int mx, int my, int mz, int istart, int neighbours, double diameter, int min, int max, int[] detail) {
    if ( diameter <= 0 ) {
      xnn7RegGrow3D rg=new xnn7RegGrow3D(mx, my, mz, neighbours);
      return(rg.reggro3D(istart, min, max, detail));
    } else {
      xnn7RegGrow3D rg=new xnn7RegGrow3D(mx, my, mz, neighbours, diameter);
      return(rg.conreggro3D(istart, min, max, detail));
    }
  }
        
  public static int[] conreggro3D(int mx, int my, int mz, int istart, int neighbours, double diameter, double min, double max, Object detail) {
    if ( ! (detail instanceof float[]) &&
	 ! (detail instanceof double[]) )
      throw new IllegalArgumentException("image type not supported");
    if ( diameter <= 0 ) {
      xnn7RegGrow3D rg=new xnn7RegGrow3D(mx, my, mz, neighbours);
      if ( detail instanceof float[] ) return(rg.reggro3D(istart, min, max, (float[])detail));
      else if ( detail instanceof double[] ) return(rg.reggro3D(istart, min, max, (double[])detail));
      else return(null);
    } else {
      xnn7RegGrow3D rg=new xnn7RegGrow3D(mx, my, mz, neighbours, diameter);
      if ( detail instanceof float[] ) return(rg.conreggro3D(istart, min, max, (float[])detail));
      else if ( detail instanceof double[] ) return(rg.conreggro3D(istart, min, max, (double[])detail));
      else return(null);
    }
  }

    /**
     * Clears the result voxels from mask, for example so a later grow cannot reach them again.
     */
    public static void regenerateBwBuf(boolean[] mask, int[] ri) {
      // regenerate 'mask' buffer from result 'ri'
      for ( int i=0; i<ri.length; ++i ) mask[ri[i]]=false;
    }
    
    public int[] reggro3D(int istart, boolean[] mask) {
      return(reggro3D(istart, mask, null));
    }
    
    public int[] reggro3D(int istart, boolean[] mask, boolean[] visited) {
      if ( sxyz == null ) {
	createNeighbours(neighbours);
      }
      if ( visited == null ) {
	visited=new boolean[mx*my*mz];
      }
      // cyclic queue starts with the size of a plane 'mx*mz' and doubles when full
      int bufsz=mx*mz;
      int[] nbrs=new int[bufsz];
      int  nbrCnt=0, lenQueue=0; // write position and number of queued points
      Vector region=new Vector();
      if ( (mask[istart]) ) { // starting point lies in the mask
        // add the starting point to the region, set visited[] to
        // true and put it in the queue
        region.add(new Integer(istart)); visited[istart]=true;
        nbrs[nbrCnt++]=istart; nbrCnt%=bufsz; lenQueue++;
        while( lenQueue > 0 ) {
	  // take the oldest point from the queue
	  int pos=nbrCnt-lenQueue; lenQueue--;
	  if ( pos < 0 ) pos+=bufsz;
	  int tmp=nbrs[pos];
          // Decomposes the linear index as x + y*mx + z*mx*my.
          int x=tmp % mx, y=(tmp/mx) % my, z=(tmp/(mx*my));
          for ( int ii=0; ii<sxyz.length; ++ii ) {
	    int xnb=x+sx[ii], ynb=y+sy[ii], znb=z+sz[ii];
            int nb=tmp+sxyz[ii];
	    // Coordinates are checked rather than the linear index, because a step off the edge of a
	    // row can still land on a valid but non-adjacent index.
	    if ( !((0<=xnb) && (xnb<mx) &&
		   (0<=ynb) && (ynb<my) &&
                   (0<=znb) && (znb<mz)) ) continue;
            if ( ! mask[nb] ) continue;
            // visited is set when a voxel is queued, not when it is taken out, so each voxel is
            // queued at most once.
            if ( ! visited[nb] ) { // add new point to neighbors
              visited[nb]=true; nbrs[nbrCnt++]=nb; nbrCnt%=bufsz;
	      // check for cyclic overflow
	      if (++lenQueue>=bufsz) { // double queue capacity
		bufsz*=2;
		int[] oldRegion=nbrs;
		nbrs=new int[bufsz];
		{
		  int endPart=lenQueue-nbrCnt;
		  System.arraycopy(oldRegion, nbrCnt, nbrs, 0, endPart);
		  System.arraycopy(oldRegion, 0, nbrs, endPart, nbrCnt);
		}
		// After unrolling, the queue runs from 0 to lenQueue-1, so writing continues right after
		// it.
		nbrCnt=lenQueue;
		oldRegion=null;
		System.gc();
	      }
	      region.add(new Integer(nb));
	    }
          }
	} // end while
      } 
      // The result lists voxels in breadth-first order, starting with istart. It is empty when the
      // start voxel is not in the mask.
      int ntot=region.size();
      int[] ri=new int[ntot];
      for ( int i=0; i<ntot; ++i ) {
	ri[i]=((Integer)region.get(i)).intValue();
      }
      return(ri);
    }

    /**
     * Same as the 3-argument form, but additionalStuff[0] can hand in a queue buffer and receives
     * the final, possibly enlarged, one for reuse.
     */
    public int[] reggro3D(int istart, boolean[] mask, boolean[] visited, int[][] additionalStuff) {
      if ( sxyz == null )
	createNeighbours(neighbours);
      if ( visited == null ) 
	visited=new boolean[mx*my*mz];
      // allow reuse of already allocated 'nbrs' from previous runs
      int bufsz, nbrCnt=0, lenQueue=0;
      int[] nbrs;
      if ( additionalStuff == null || additionalStuff.length == 0 || 
	   (additionalStuff[0] == null) || (additionalStuff[0].length == 0) ) {
	// cyclic queue starts with the size of a plane 'mx*mz' and doubles when full
	bufsz=mx*mz;
	nbrs=new int[bufsz];
      } else {
	nbrs=additionalStuff[0];
	bufsz=nbrs.length;
      }
      Vector region=new Vector();
      if ( (mask[istart]) ) { // starting point lies in the mask
        // add the starting point to the region, set visited[] to
        // true and put it in the queue
        region.add(new Integer(istart)); visited[istart]=true;
        nbrs[nbrCnt++]=istart; nbrCnt%=bufsz; lenQueue++;
        while( lenQueue > 0 ) {
	  // take the oldest point from the queue
	  int pos=nbrCnt-lenQueue; lenQueue--;
	  if ( pos < 0 ) pos+=bufsz;
	  int tmp=nbrs[pos];
          int x=tmp % mx, y=(tmp/mx) % my, z=(tmp/(mx*my));
          for ( int ii=0; ii<sxyz.length; ++ii ) {
	    int xnb=x+sx[ii], ynb=y+sy[ii], znb=z+sz[ii];
            int nb=tmp+sxyz[ii];
	    if ( !((0<=xnb) && (xnb<mx) &&
		   (0<=ynb) && (ynb<my) &&
                   (0<=znb) && (znb<mz)) ) continue;
            if ( ! mask[nb] ) continue;
            if ( ! visited[nb] ) { // add new point to neighbors
              visited[nb]=true; nbrs[nbrCnt++]=nb; nbrCnt%=bufsz;
	      // check for cyclic overflow
	      if (++lenQueue>=bufsz) { // double queue capacity
		bufsz*=2;
		int[] oldRegion=nbrs;
		nbrs=new int[bufsz];
		{
		  int endPart=lenQueue-nbrCnt;
		  System.arraycopy(oldRegion, nbrCnt, nbrs, 0, endPart);
		  System.arraycopy(oldRegion, 0, nbrs, endPart, nbrCnt);
		}
		nbrCnt=lenQueue;
		oldRegion=null;
		System.gc();
	      }
	      region.add(new Integer(nb));
	    }
          }
	} // end while
      }
      int ntot=region.size();
      int[] ri=new int[ntot];
      for ( int i=0; i<ntot; ++i ) {
	ri[i]=((Integer)region.get(i)).intValue();
      }
      // Only the voxels of this region are cleared, so a caller-owned visited array returns to
      // all-false without a full clear.
      if ( additionalStuff != null && additionalStuff.length > 0 ) {
	// repair the visited[] buffer to all-false
	for ( int i=0; i<ntot; ++i )
	  visited[ri[i]]=false;
	additionalStuff[0]=nbrs;
      }
      return(ri);
    }
    
    // reggro3D region grow with byte array
    public int[] reggro3D(int istart, byte[] detail) {
      return(reggro3D(istart, detail, null));
    }
    
    public int[] reggro3D(int istart, byte[] detail, boolean[] visited) {
      if ( sxyz == null )
	createNeighbours(neighbours);
      if ( visited == null ) 
	visited=new boolean[mx*my*mz];
      // cyclic queue starts with the size of a plane 'mx*mz' and doubles when full
      int bufsz=mx*mz;
      int[] nbrs=new int[bufsz];
      int  nbrCnt=0, lenQueue=0; // write position and number of queued points
      Vector region=new Vector();
      if ( detail[istart] != '\0') { // starting point lies in the mask
        // add the starting point to the region, set visited[] to
        // true and put it in the queue
        region.add(new Integer(istart)); visited[istart]=true;
        nbrs[nbrCnt++]=istart; nbrCnt%=bufsz; lenQueue++;
        while( lenQueue > 0 ) {
	  // take the oldest point from the queue
	  int pos=nbrCnt-lenQueue; lenQueue--;
	  if ( pos < 0 ) pos+=bufsz;
	  int tmp=nbrs[pos];
          int x=tmp % mx, y=(tmp/mx) % my, z=(tmp/(mx*my));
          for ( int ii=0; ii<sxyz.length; ++ii ) {
	    int xnb=x+sx[ii], ynb=y+sy[ii], znb=z+sz[ii];
            int nb=tmp+sxyz[ii];
	    if ( !((0<=xnb) && (xnb<mx) &&
		   (0<=ynb) && (ynb<my) &&
                   (0<=znb) && (znb<mz)) ) continue;
            if ( detail[nb] == '\0') continue;
            if ( ! visited[nb] ) { // add new point to neighbors
              visited[nb]=true; nbrs[nbrCnt++]=nb; nbrCnt%=bufsz;
	      // check for cyclic overflow
	      if (++lenQueue>=bufsz) { // double queue capacity
		bufsz*=2;
		int[] oldRegion=nbrs;
		nbrs=new int[bufsz];
		{
		  int endPart=lenQueue-nbrCnt;
		  System.arraycopy(oldRegion, nbrCnt, nbrs, 0, endPart);
		  System.arraycopy(oldRegion, 0, nbrs, endPart, nbrCnt);
		}
		nbrCnt=lenQueue;
		oldRegion=null;
		System.gc();
	      }
	      region.add(new Integer(nb));
	    }
          }
	} // end while
      } 
      int ntot=region.size();
      int[] ri=new int[ntot];
      for ( int i=0; i<ntot; ++i ) {
	ri[i]=((Integer)region.get(i)).intValue();
      }
      return(ri);
    }

    /**
     * Byte variant of the reusable-buffer form. Any non-zero byte counts as inside.
     */
    public int[] reggro3D(int istart, byte[] detail, boolean[] visited, int[][] additionalStuff) {
      if ( sxyz == null )
	createNeighbours(neighbours);
      if ( visited == null ) 
	visited=new boolean[mx*my*mz];
      // allow reuse of already allocated 'nbrs' from previous runs
      int bufsz, nbrCnt=0, lenQueue=0;
      int[] nbrs;
      if ( additionalStuff == null || additionalStuff.length == 0 || 
	   (additionalStuff[0] == null) || (additionalStuff[0].length == 0) ) {
	// cyclic queue starts with the size of a plane 'mx*mz' and doubles when full
	bufsz=mx*mz;
	nbrs=new int[bufsz];
      } else {
	nbrs=additionalStuff[0];
	bufsz=nbrs.length;
      }
      Vector region=new Vector();
      if ( detail[istart] != '\0') { // starting point lies in the mask
        // add the starting point to the region, set visited[] to
        // true and put it in the queue
        region.add(new Integer(istart)); visited[istart]=true;
        nbrs[nbrCnt++]=istart; nbrCnt%=bufsz; lenQueue++;
        while( lenQueue > 0 ) {
	  // take the oldest point from the queue
	  int pos=nbrCnt-lenQueue; lenQueue--;
	  if ( pos < 0 ) pos+=bufsz;
	  int tmp=nbrs[pos];
          int x=tmp % mx, y=(tmp/mx) % my, z=(tmp/(mx*my));
          for ( int ii=0; ii<sxyz.length; ++ii ) {
	    int xnb=x+sx[ii], ynb=y+sy[ii], znb=z+sz[ii];
            int nb=tmp+sxyz[ii];
	    if ( !((0<=xnb) && (xnb<mx) &&
		   (0<=ynb) && (ynb<my) &&
                   (0<=znb) && (znb<mz)) ) continue;
            if ( detail[nb] == '\0' ) continue;
            if ( ! visited[nb] ) { // add new point to neighbors
              visited[nb]=true; nbrs[nbrCnt++]=nb; nbrCnt%=bufsz;
	      // check for cyclic overflow
	      if (++lenQueue>=bufsz) { // double queue capacity
		bufsz*=2;
		int[] oldRegion=nbrs;
		nbrs=new int[bufsz];
		{
		  int endPart=lenQueue-nbrCnt;
		  System.arraycopy(oldRegion, nbrCnt, nbrs, 0, endPart);
		  System.arraycopy(oldRegion, 0, nbrs, endPart, nbrCnt);
		}
		nbrCnt=lenQueue;
		oldRegion=null;
		System.gc();
	      }
	      region.add(new Integer(nb));
	    }
          }
	} // end while
      }
      int ntot=region.size();
      int[] ri=new int[ntot];
      for ( int i=0; i<ntot; ++i ) {
	ri[i]=((Integer)region.get(i)).intValue();
      }
      if ( additionalStuff != null && additionalStuff.length > 0 ) {
	// repair the visited[] buffer to all-false
	for ( int i=0; i<ntot; ++i )
	  visited[ri[i]]=false;
	additionalStuff[0]=nbrs;
      }
      return(ri);
    }

    /**
     * Same growth as reggro3D(int, byte[], boolean[]), but with a Vector as the queue. Each
     * remove(0) shifts the remaining entries.
     */
    public int[] reggro3Dsimp(int istart, byte[] detail, boolean[] visited) {
      if ( sxyz == null )
	createNeighbours(neighbours);
      if ( visited == null ) 
	visited=new boolean[mx*my*mz];
      Vector<Integer> nbrs=new Vector<Integer>();
      Vector<Integer> region=new Vector<Integer>();
      if ( detail[istart] != '\0') { // starting point lies in the mask
        // add the starting point to the region, set visited[] to
        // true and put it in the queue
        region.add(new Integer(istart)); visited[istart]=true;
        nbrs.add(new Integer(istart));
        while( nbrs.size() > 0 ) {
	  int tmp=((Integer)nbrs.get(0)).intValue(); nbrs.remove(0);
          int x=tmp % mx, y=(tmp/mx) % my, z=(tmp/(mx*my));
          for ( int ii=0; ii<sxyz.length; ++ii ) {
	    int xnb=x+sx[ii], ynb=y+sy[ii], znb=z+sz[ii];
            int nb=tmp+sxyz[ii];
	    if ( !((0<=xnb) && (xnb<mx) &&
		   (0<=ynb) && (ynb<my) &&
                   (0<=znb) && (znb<mz)) ) continue;
            if ( detail[nb] == '\0') continue;
            if ( ! visited[nb] ) { // add new point to neighbors
              visited[nb]=true; nbrs.add(new Integer(nb));
	      region.add(new Integer(nb));
	    }
          }
	} // end while
      }
      int ntot=region.size();
      int i=0, ri[]=new int[ntot];
      while ( i < ntot ) {
	ri[i]=((Integer)region.get(i++)).intValue();
      }
      return(ri);
    }

    // reggro3D region grow with int array
    public int[] reggro3D(int istart, int min, int max, int[] detail) {
      return(reggro3D(istart, min, max, detail, null));
    }
    
    /**
     * A voxel is inside when min ≤ value ≤ max, both ends included.
     */
    public int[] reggro3D(int istart, int min, int max, int[] detail, boolean[] visited) {
      if ( sxyz == null )
	createNeighbours(neighbours);
      if ( visited == null ) 
	visited=new boolean[mx*my*mz];
      // cyclic queue starts with the size of a plane 'mx*mz' and doubles when full
      int bufsz=mx*mz;
      int[] nbrs=new int[bufsz];
      int  nbrCnt=0, lenQueue=0; // write position and number of queued points
      Vector region=new Vector();
      if ( min <= detail[istart] && detail[istart] <=max  ) { // starting point within range
        // add the starting point to the region, set visited[] to
        // true and put it in the queue
        region.add(new Integer(istart)); visited[istart]=true;
        nbrs[nbrCnt++]=istart; nbrCnt%=bufsz; lenQueue++;
        while( lenQueue > 0 ) {
	  // take the oldest point from the queue
	  int pos=nbrCnt-lenQueue; lenQueue--;
	  if ( pos < 0 ) pos+=bufsz;
	  int tmp=nbrs[pos];
          int x=tmp % mx, y=(tmp/mx) % my, z=(tmp/(mx*my));
          for ( int ii=0; ii<sxyz.length; ++ii ) {
	    int xnb=x+sx[ii], ynb=y+sy[ii], znb=z+sz[ii];
            int nb=tmp+sxyz[ii];
	    if ( !((0<=xnb) && (xnb<mx) &&
		   (0<=ynb) && (ynb<my) &&
                   (0<=znb) && (znb<mz)) ) continue;
            if ( !( min <= detail[nb] && detail[nb] <=max ) ) continue;
            if ( ! visited[nb] ) { // add new point to neighbors
              visited[nb]=true; nbrs[nbrCnt++]=nb; nbrCnt%=bufsz;
	      // check for cyclic overflow
	      if (++lenQueue>=bufsz) { // double queue capacity
		bufsz*=2;
		int[] oldRegion=nbrs;
		nbrs=new int[bufsz];
		{
		  int endPart=lenQueue-nbrCnt;
		  System.arraycopy(oldRegion, nbrCnt, nbrs, 0, endPart);
		  System.arraycopy(oldRegion, 0, nbrs, endPart, nbrCnt);
		}
		nbrCnt=lenQueue;
		oldRegion=null;
		System.gc();
	      }
	      region.add(new Integer(nb));
	    }
          }
	} // end while
      } 
      int ntot=region.size();
      int[] ri=new int[ntot];
      for ( int i=0; i<ntot; ++i ) {
	ri[i]=((Integer)region.get(i)).intValue();
      }
      return(ri);
    }

    public int[] reggro3D(int istart, int min, int max, int[] detail, boolean[] visited, int[][] additionalStuff) {
      if ( sxyz == null )
	createNeighbours(neighbours);
      if ( visited == null ) 
	visited=new boolean[mx*my*mz];
      // allow reuse of already allocated 'nbrs' from previous runs
      int bufsz, nbrCnt=0, lenQueue=0;
      int[] nbrs;
      if ( additionalStuff == null || additionalStuff.length == 0 || 
	   (additionalStuff[0] == null) || (additionalStuff[0].length == 0) ) {
	// cyclic queue starts with the size of a plane 'mx*mz' and doubles when full
	bufsz=mx*mz;
	nbrs=new int[bufsz];
      } else {
	nbrs=additionalStuff[0];
	bufsz=nbrs.length;
      }
      Vector region=new Vector();
      if ( min <= detail[istart] && detail[istart] <=max  ) { // starting point within range
        // add the starting point to the region, set visited[] to
        // true and put it in the queue
        region.add(new Integer(istart)); visited[istart]=true;
        nbrs[nbrCnt++]=istart; nbrCnt%=bufsz; lenQueue++;
        while( lenQueue > 0 ) {
	  // take the oldest point from the queue
	  int pos=nbrCnt-lenQueue; lenQueue--;
	  if ( pos < 0 ) pos+=bufsz;
	  int tmp=nbrs[pos];
          int x=tmp % mx, y=(tmp/mx) % my, z=(tmp/(mx*my));
          for ( int ii=0; ii<sxyz.length; ++ii ) {
	    int xnb=x+sx[ii], ynb=y+sy[ii], znb=z+sz[ii];
            int nb=tmp+sxyz[ii];
	    if ( !((0<=xnb) && (xnb<mx) &&
		   (0<=ynb) && (ynb<my) &&
                   (0<=znb) && (znb<mz)) ) continue;
            if ( !( min <= detail[nb] && detail[nb] <=max ) ) continue;
            if ( ! visited[nb] ) { // add new point to neighbors
              visited[nb]=true; nbrs[nbrCnt++]=nb; nbrCnt%=bufsz;
	      // check for cyclic overflow
	      if (++lenQueue>=bufsz) { // double queue capacity
		bufsz*=2;
		int[] oldRegion=nbrs;
		nbrs=new int[bufsz];
		{
		  int endPart=lenQueue-nbrCnt;
		  System.arraycopy(oldRegion, nbrCnt, nbrs, 0, endPart);
		  System.arraycopy(oldRegion, 0, nbrs, endPart, nbrCnt);
		}
		nbrCnt=lenQueue;
		oldRegion=null;
		System.gc();
	      }
	      region.add(new Integer(nb));
	    }
          }
	} // end while
      }
      int ntot=region.size();
      int[] ri=new int[ntot];
      for ( int i=0; i<ntot; ++i ) {
	ri[i]=((Integer)region.get(i)).intValue();
      }
      if ( additionalStuff != null && additionalStuff.length > 0 ) {
	// repair the visited[] buffer to all-false
	for ( int i=0; i<ntot; ++i )
	  visited[ri[i]]=false;
	additionalStuff[0]=nbrs;
      }
      return(ri);
    }

    // reggro3D region grow with float array
    public int[] reggro3D(int istart, double min, double max, float[] detail) {
      return(reggro3D(istart, min, max, detail, null));
    }
    
    public int[] reggro3D(int istart, double min, double max, float[] detail, boolean[] visited) {
      if ( sxyz == null )
	createNeighbours(neighbours);
      if ( visited == null ) 
	visited=new boolean[mx*my*mz];
      // cyclic queue starts with the size of a plane 'mx*mz' and doubles when full
      int bufsz=mx*mz;
      int[] nbrs=new int[bufsz];
      int  nbrCnt=0, lenQueue=0; // write position and number of queued points
      Vector region=new Vector();
      // Float values are widened to double before the comparison with min and max.
      if ( min <= detail[istart] && detail[istart] <=max  ) { // starting point within range
        // add the starting point to the region, set visited[] to
        // true and put it in the queue
        region.add(new Integer(istart)); visited[istart]=true;
        nbrs[nbrCnt++]=istart; nbrCnt%=bufsz; lenQueue++;
        while( lenQueue > 0 ) {
	  // take the oldest point from the queue
	  int pos=nbrCnt-lenQueue; lenQueue--;
	  if ( pos < 0 ) pos+=bufsz;
	  int tmp=nbrs[pos];
          int x=tmp % mx, y=(tmp/mx) % my, z=(tmp/(mx*my));
          for ( int ii=0; ii<sxyz.length; ++ii ) {
	    int xnb=x+sx[ii], ynb=y+sy[ii], znb=z+sz[ii];
            int nb=tmp+sxyz[ii];
	    if ( !((0<=xnb) && (xnb<mx) &&
		   (0<=ynb) && (ynb<my) &&
                   (0<=znb) && (znb<mz)) ) continue;
            if ( !( min <= detail[nb] && detail[nb] <=max ) ) continue;
            if ( ! visited[nb] ) { // add new point to neighbors
              visited[nb]=true; nbrs[nbrCnt++]=nb; nbrCnt%=bufsz;
	      // check for cyclic overflow
	      if (++lenQueue>=bufsz) { // double queue capacity
		bufsz*=2;
		int[] oldRegion=nbrs;
		nbrs=new int[bufsz];
		{
		  int endPart=lenQueue-nbrCnt;
		  System.arraycopy(oldRegion, nbrCnt, nbrs, 0, endPart);
		  System.arraycopy(oldRegion, 0, nbrs, endPart, nbrCnt);
		}
		nbrCnt=lenQueue;
		oldRegion=null;
		System.gc();
	      }
	      region.add(new Integer(nb));
	    }
          }
	} // end while
      } 
      int ntot=region.size();
      int[] ri=new int[ntot];
      for ( int i=0; i<ntot; ++i ) {
	ri[i]=((Integer)region.get(i)).intValue();
      }
      return(ri);
    }

    public int[] reggro3D(int istart, double min, double max, float[] detail, boolean[] visited, int[][] additionalStuff) {
      if ( sxyz == null )
	createNeighbours(neighbours);
      if ( visited == null ) 
	visited=new boolean[mx*my*mz];
      // allow reuse of already allocated 'nbrs' from previous runs
      int bufsz, nbrCnt=0, lenQueue=0;
      int[] nbrs;
      if ( additionalStuff == null || additionalStuff.length == 0 || 
	   (additionalStuff[0] == null) || (additionalStuff[0].length == 0) ) {
	// cyclic queue starts with the size of a plane 'mx*mz' and doubles when full
	bufsz=mx*mz;
	nbrs=new int[bufsz];
      } else {
	nbrs=additionalStuff[0];
	bufsz=nbrs.length;
      }
      Vector region=new Vector();
      if ( min <= detail[istart] && detail[istart] <=max  ) { // starting point within range
        // add the starting point to the region, set visited[] to
        // true and put it in the queue
        region.add(new Integer(istart)); visited[istart]=true;
        nbrs[nbrCnt++]=istart; nbrCnt%=bufsz; lenQueue++;
        while( lenQueue > 0 ) {
	  // take the oldest point from the queue
	  int pos=nbrCnt-lenQueue; lenQueue--;
	  if ( pos < 0 ) pos+=bufsz;
	  int tmp=nbrs[pos];
          int x=tmp % mx, y=(tmp/mx) % my, z=(tmp/(mx*my));
          for ( int ii=0; ii<sxyz.length; ++ii ) {
	    int xnb=x+sx[ii], ynb=y+sy[ii], znb=z+sz[ii];
            int nb=tmp+sxyz[ii];
	    if ( !((0<=xnb) && (xnb<mx) &&
		   (0<=ynb) && (ynb<my) &&
                   (0<=znb) && (znb<mz)) ) continue;
            if ( !( min <= detail[nb] && detail[nb] <=max ) ) continue;
            if ( ! visited[nb] ) { // add new point to neighbors
              visited[nb]=true; nbrs[nbrCnt++]=nb; nbrCnt%=bufsz;
	      // check for cyclic overflow
	      if (++lenQueue>=bufsz) { // double queue capacity
		bufsz*=2;
		int[] oldRegion=nbrs;
		nbrs=new int[bufsz];
		{
		  int endPart=lenQueue-nbrCnt;
		  System.arraycopy(oldRegion, nbrCnt, nbrs, 0, endPart);
		  System.arraycopy(oldRegion, 0, nbrs, endPart, nbrCnt);
		}
		nbrCnt=lenQueue;
		oldRegion=null;
		System.gc();
	      }
	      region.add(new Integer(nb));
	    }
          }
	} // end while
      }
      int ntot=region.size();
      int[] ri=new int[ntot];
      for ( int i=0; i<ntot; ++i ) {
	ri[i]=((Integer)region.get(i)).intValue();
      }
      if ( additionalStuff != null && additionalStuff.length > 0 ) {
	// repair the visited[] buffer to all-false
	for ( int i=0; i<ntot; ++i )
	  visited[ri[i]]=false;
	additionalStuff[0]=nbrs;
      }
      return(ri);
    }

    // reggro3D region grow with double array
    public int[] reggro3D(int istart, double min, double max, double[] detail) {
      return(reggro3D(istart, min, max, detail, null));
    }
    
    public int[] reggro3D(int istart, double min, double max, double[] detail, boolean[] visited) {
      if ( sxyz == null )
	createNeighbours(neighbours);
      if ( visited == null )
	visited=new boolean[mx*my*mz];
      // cyclic queue starts with the size of a plane 'mx*mz' and doubles when full
      int bufsz=mx*mz;
      int[] nbrs=new int[bufsz];
      int  nbrCnt=0, lenQueue=0; // write position and number of queued points
      Vector region=new Vector();
      if ( min <= detail[istart] && detail[istart] <=max  ) { // starting point within range
        // add the starting point to the region, set visited[] to
        // true and put it in the queue
        region.add(new Integer(istart)); visited[istart]=true;
        nbrs[nbrCnt++]=istart; nbrCnt%=bufsz; lenQueue++;
        while( lenQueue > 0 ) {
	  // take the oldest point from the queue
	  int pos=nbrCnt-lenQueue; lenQueue--;
	  if ( pos < 0 ) pos+=bufsz;
	  int tmp=nbrs[pos];
          int x=tmp % mx, y=(tmp/mx) % my, z=(tmp/(mx*my));
          for ( int ii=0; ii<sxyz.length; ++ii ) {
	    int xnb=x+sx[ii], ynb=y+sy[ii], znb=z+sz[ii];
            int nb=tmp+sxyz[ii];
	    if ( !((0<=xnb) && (xnb<mx) &&
		   (0<=ynb) && (ynb<my) &&
                   (0<=znb) && (znb<mz)) ) continue;
            if ( !( min <= detail[nb] && detail[nb] <=max ) ) continue;
            if ( ! visited[nb] ) { // add new point to neighbors
              visited[nb]=true; nbrs[nbrCnt++]=nb; nbrCnt%=bufsz;
	      // check for cyclic overflow
	      if (++lenQueue>=bufsz) { // double queue capacity
		bufsz*=2;
		int[] oldRegion=nbrs;
		nbrs=new int[bufsz];
		{
		  int endPart=lenQueue-nbrCnt;
		  System.arraycopy(oldRegion, nbrCnt, nbrs, 0, endPart);
		  System.arraycopy(oldRegion, 0, nbrs, endPart, nbrCnt);
		}
		nbrCnt=lenQueue;
		oldRegion=null;
		System.gc();
	      }
	      region.add(new Integer(nb));
	    }
          }
	} // end while
      } 
      int ntot=region.size();
      int[] ri=new int[ntot];
      for ( int i=0; i<ntot; ++i ) {
	ri[i]=((Integer)region.get(i)).intValue();
      }
      return(ri);
    }

    public int[] reggro3D(int istart, double min, double max, double[] detail, boolean[] visited, int[][] additionalStuff) {
      if ( sxyz == null )
	createNeighbours(neighbours);
      if ( visited == null ) 
	visited=new boolean[mx*my*mz];
      // allow reuse of already allocated 'nbrs' from previous runs
      int bufsz, nbrCnt=0, lenQueue=0;
      int[] nbrs;
      if ( additionalStuff == null || additionalStuff.length == 0 || 
	   (additionalStuff[0] == null) || (additionalStuff[0].length == 0) ) {
	// cyclic queue starts with the size of a plane 'mx*mz' and doubles when full
	bufsz=mx*mz;
	nbrs=new int[bufsz];
      } else {
	nbrs=additionalStuff[0];
	bufsz=nbrs.length;
      }
      Vector region=new Vector();
      if ( min <= detail[istart] && detail[istart] <=max  ) { // starting point within range
        // add the starting point to the region, set visited[] to
        // true and put it in the queue
        region.add(new Integer(istart)); visited[istart]=true;
        nbrs[nbrCnt++]=istart; nbrCnt%=bufsz; lenQueue++;
        while( lenQueue > 0 ) {
	  // take the oldest point from the queue
	  int pos=nbrCnt-lenQueue; lenQueue--;
	  if ( pos < 0 ) pos+=bufsz;
	  int tmp=nbrs[pos];
          int x=tmp % mx, y=(tmp/mx) % my, z=(tmp/(mx*my));
          for ( int ii=0; ii<sxyz.length; ++ii ) {
	    int xnb=x+sx[ii], ynb=y+sy[ii], znb=z+sz[ii];
            int nb=tmp+sxyz[ii];
	    if ( !((0<=xnb) && (xnb<mx) &&
		   (0<=ynb) && (ynb<my) &&
                   (0<=znb) && (znb<mz)) ) continue;
            if ( !( min <= detail[nb] && detail[nb] <=max ) ) continue;
            if ( ! visited[nb] ) { // add new point to neighbors
              visited[nb]=true; nbrs[nbrCnt++]=nb; nbrCnt%=bufsz;
	      // check for cyclic overflow
	      if (++lenQueue>=bufsz) { // double queue capacity
		bufsz*=2;
		int[] oldRegion=nbrs;
		nbrs=new int[bufsz];
		{
		  int endPart=lenQueue-nbrCnt;
		  System.arraycopy(oldRegion, nbrCnt, nbrs, 0, endPart);
		  System.arraycopy(oldRegion, 0, nbrs, endPart, nbrCnt);
		}
		nbrCnt=lenQueue;
		oldRegion=null;
		System.gc();
	      }
	      region.add(new Integer(nb));
	    }
          }
	} // end while
      }
      int ntot=region.size();
      int[] ri=new int[ntot];
      for ( int i=0; i<ntot; ++i ) {
	ri[i]=((Integer)region.get(i)).intValue();
      }
      if ( additionalStuff != null && additionalStuff.length > 0 ) {
	// repair the visited[] buffer to all-false
	for ( int i=0; i<ntot; ++i )
	  visited[ri[i]]=false;
	additionalStuff[0]=nbrs;
      }
      return(ri);
    }

    // conreggro3D method
    public int[] conreggro3D(int istart, boolean[] mask) {
      return(conreggro3D(istart, mask, null));
    }
    
    /**
     * Constrained growing. The centre moves only to voxels whose whole ball lies in the mask,
     * where ball voxels outside the volume are ignored. The union of those balls is then grown
     * once more from istart, so the result is the connected part of that union. Returns null if
     * the thread is interrupted.
     */
    public int[] conreggro3D(int istart, boolean[] mask, boolean[] visited) {
      int xstart=(istart % mx), ystart=(istart/mx) % my, zstart=(istart/(mx*my));
      if ( visited == null )
	visited=new boolean[mx*my*mz];
      // cyclic queue starts with the size of a plane 'mx*mz' and doubles when full
      int bufsz=mx*mz;
      int[] nbrs=new int[bufsz];
      int  nbrCnt=0, lenQueue=0; // write position and number of queued points
      Vector region=new Vector();
      int ntot=0;
      if ( checkBall0(istart, mask) ) { // ball around the starting point fits
        // add the starting point to the region, set visited[] to
        // true and put it in the queue
	ntot=1;
        region.add(new int[] { istart }); visited[istart]=true;
        nbrs[nbrCnt++]=istart; nbrCnt%=bufsz; lenQueue++;
        while( lenQueue > 0 ) {
	  // take the oldest point from the queue
	  int pos=nbrCnt-lenQueue; lenQueue--;
	  if ( pos < 0 ) pos+=bufsz;
	  int tmp=nbrs[pos];
          int x=tmp % mx, y=(tmp/mx) % my, z=(tmp/(mx*my));
          for ( int i=0; i<sxyz.length; ++i ) {
	    int xnb=x+sx[i], ynb=y+sy[i], znb=z+sz[i];
            // onb holds the neighbour index plus the direction index of the step, which selects
            // the matching pcnstr set in checkBall and fillBall.
            int  nb=tmp+sxyz[i]; int[] onb=new int[] { nb, sneigh[sz[i]+1][sy[i]+1][sx[i]+1] };
	    if ( !((0<=xnb) && (xnb<mx) &&
		   (0<=ynb) && (ynb<my) &&
                   (0<=znb) && (znb<mz)) ) continue;
            // Here visited marks accepted ball centres only; the fill loop below later reuses it
            // as the mask.
            if ( visited[nb] ) continue;
	    // Only the ball voxels listed for this step direction are tested. The rest were covered
	    // when the centre it came from was accepted.
	    if ( ! checkBall(onb, mask) ) continue;
	    // normal processing: add new point to neighbors
            visited[nb]=true; nbrs[nbrCnt++]=onb[0]; nbrCnt%=bufsz;
	    // check for cyclic overflow
	    if (++lenQueue>=bufsz) { // double queue capacity
	      bufsz*=2;
	      int[] oldRegion=nbrs;
	      nbrs=new int[bufsz];
	      {
		int endPart=lenQueue-nbrCnt;
		System.arraycopy(oldRegion, nbrCnt, nbrs, 0, endPart);
		System.arraycopy(oldRegion, 0, nbrs, endPart, nbrCnt);
	      }
	      nbrCnt=lenQueue;
	      oldRegion=null;
	      System.gc();
	    }
	    region.add(onb); ntot++;
          }
	  // let other threads run; stop when interrupted
	  if ( ntot % 1000 == 0 ) {
	    try { Thread.sleep(0); }
	    catch (InterruptedException ie) { Thread.currentThread().interrupt(); return(null); }
	  }
	} // end while
      } 
      // fill visited with all neighbor voxels; acts as a 'connectivity mask'
      if ( ntot > 0 ) fillBall0(((int[])region.get(0))[0], visited);
      for ( int i=1; i<ntot; ++i ) { // call fillBall only when point is in region
	fillBall((int[])region.get(i), visited);
      }
      // connectivity test on resulting mask
      return(reggro3D(istart, visited));
    }

    public int[] conreggro3D(int istart, byte[] image) {
      return(conreggro3D(istart, image, null));
    }
    
    public int[] conreggro3D(int istart, byte[] image, boolean[] visited) {
      int xstart=(istart % mx), ystart=(istart/mx) % my, zstart=(istart/(mx*my));
      if ( visited == null )
	visited=new boolean[mx*my*mz];
      // cyclic queue starts with the size of a plane 'mx*mz' and doubles when full
      int bufsz=mx*mz;
      int[] nbrs=new int[bufsz];
      int  nbrCnt=0, lenQueue=0; // write position and number of queued points
      Vector region=new Vector();
      int ntot=0;
      if ( checkBall0(istart, image) ) { // ball around the starting point fits
        // add the starting point to the region, set visited[] to
        // true and put it in the queue
	ntot=1;
        region.add(new int[] { istart }); visited[istart]=true;
        nbrs[nbrCnt++]=istart; nbrCnt%=bufsz; lenQueue++;
        while( lenQueue > 0 ) {
	  // take the oldest point from the queue
	  int pos=nbrCnt-lenQueue; lenQueue--;
	  if ( pos < 0 ) pos+=bufsz;
	  int tmp=nbrs[pos];
          int x=tmp % mx, y=(tmp/mx) % my, z=(tmp/(mx*my));
          for ( int i=0; i<sxyz.length; ++i ) {
	    int xnb=x+sx[i], ynb=y+sy[i], znb=z+sz[i];
            int  nb=tmp+sxyz[i]; int[] onb=new int[] { nb, sneigh[sz[i]+1][sy[i]+1][sx[i]+1] };
	    if ( !((0<=xnb) && (xnb<mx) &&
		   (0<=ynb) && (ynb<my) &&
                   (0<=znb) && (znb<mz)) ) continue;
            if ( visited[nb] ) continue;
	    if ( ! checkBall(onb, image) ) continue;
	    // normal processing: add new point to neighbors
            visited[nb]=true; nbrs[nbrCnt++]=onb[0]; nbrCnt%=bufsz;
	    // check for cyclic overflow
	    if (++lenQueue>=bufsz) { // double queue capacity
	      bufsz*=2;
	      int[] oldRegion=nbrs;
	      nbrs=new int[bufsz];
	      {
		int endPart=lenQueue-nbrCnt;
		System.arraycopy(oldRegion, nbrCnt, nbrs, 0, endPart);
		System.arraycopy(oldRegion, 0, nbrs, endPart, nbrCnt);
	      }
	      nbrCnt=lenQueue;
	      oldRegion=null;
	      System.gc();
	    }
	    region.add(onb); ntot++;
          }
	  // let other threads run; stop when interrupted
	  if ( ntot % 1000 == 0 ) {
	    try { Thread.sleep(0); }
	    catch (InterruptedException ie) { Thread.currentThread().interrupt(); return(null); }
	  }
	} // end while
      } 
      // fill visited with all neighbor voxels; acts as a 'connectivity mask'
      if ( ntot > 0 ) fillBall0(((int[])region.get(0))[0], visited);
      for ( int i=1; i<ntot; ++i ) { // call fillBall only when point is in region
	fillBall((int[])region.get(i), visited);
      }
      // connectivity test on resulting mask
      return(reggro3D(istart, visited));
    }

    public int[] conreggro3D(int istart, int min, int max, int[] image) {
      return(conreggro3D(istart, min, max, image, null));
    }
    
    public int[] conreggro3D(int istart, int min, int max, int[] image, boolean[] visited) {
      int xstart=(istart % mx), ystart=(istart/mx) % my, zstart=(istart/(mx*my));
      if ( visited == null )
	visited=new boolean[mx*my*mz];
      // cyclic queue starts with the size of a plane 'mx*mz' and doubles when full
      int bufsz=mx*mz;
      int[] nbrs=new int[bufsz];
      int  nbrCnt=0, lenQueue=0; // write position and number of queued points
      Vector region=new Vector();
      int ntot=0;
      if ( checkBall0(istart, min, max, image) ) { // ball around the starting point fits
        // add the starting point to the region, set visited[] to
        // true and put it in the queue
	ntot=1;
        region.add(new int[] { istart }); visited[istart]=true;
        nbrs[nbrCnt++]=istart; nbrCnt%=bufsz; lenQueue++;
        while( lenQueue > 0 ) {
	  // take the oldest point from the queue
	  int pos=nbrCnt-lenQueue; lenQueue--;
	  if ( pos < 0 ) pos+=bufsz;
	  int tmp=nbrs[pos];
          int x=tmp % mx, y=(tmp/mx) % my, z=(tmp/(mx*my));
          for ( int i=0; i<sxyz.length; ++i ) {
	    int xnb=x+sx[i], ynb=y+sy[i], znb=z+sz[i];
            int  nb=tmp+sxyz[i]; int[] onb=new int[] { nb, sneigh[sz[i]+1][sy[i]+1][sx[i]+1] };
	    if ( !((0<=xnb) && (xnb<mx) &&
		   (0<=ynb) && (ynb<my) &&
                   (0<=znb) && (znb<mz)) ) continue;
            if ( visited[nb] ) continue;
	    if ( ! checkBall(onb, min, max, image) ) continue;
	    // normal processing: add new point to neighbors
            visited[nb]=true; nbrs[nbrCnt++]=onb[0]; nbrCnt%=bufsz;
	    // check for cyclic overflow
	    if (++lenQueue>=bufsz) { // double queue capacity
	      bufsz*=2;
	      int[] oldRegion=nbrs;
	      nbrs=new int[bufsz];
	      {
		int endPart=lenQueue-nbrCnt;
		System.arraycopy(oldRegion, nbrCnt, nbrs, 0, endPart);
		System.arraycopy(oldRegion, 0, nbrs, endPart, nbrCnt);
	      }
	      nbrCnt=lenQueue;
	      oldRegion=null;
	      System.gc();
	    }
	    region.add(onb); ntot++;
          }
	  // let other threads run; stop when interrupted
	  if ( ntot % 1000 == 0 ) {
	    try { Thread.sleep(0); }
	    catch (InterruptedException ie) { Thread.currentThread().interrupt(); return(null); }
	  }
	} // end while
      } 
      // fill visited with all neighbor voxels; acts as a 'connectivity mask'
      if ( ntot > 0 ) fillBall0(((int[])region.get(0))[0], visited);
      for ( int i=1; i<ntot; ++i ) { // call fillBall only when point is in region
	fillBall((int[])region.get(i), visited);
      }
      // connectivity test on resulting mask
      return(reggro3D(istart, visited));
    }

    public int[] conreggro3D(int istart, double min, double max, float[] image) {
      return(conreggro3D(istart, min, max, image, null));
    }
    
    public int[] conreggro3D(int istart, double min, double max, float[] image, boolean[] visited) {
      int xstart=(istart % mx), ystart=(istart/mx) % my, zstart=(istart/(mx*my));
      if ( visited == null )
	visited=new boolean[mx*my*mz];
      // cyclic queue starts with the size of a plane 'mx*mz' and doubles when full
      int bufsz=mx*mz;
      int[] nbrs=new int[bufsz];
      int  nbrCnt=0, lenQueue=0; // write position and number of queued points
      Vector region=new Vector();
      int ntot=0;
      if ( checkBall0(istart, min, max, image) ) { // ball around the starting point fits
        // add the starting point to the region, set visited[] to
        // true and put it in the queue
	ntot=1;
        region.add(new int[] { istart }); visited[istart]=true;
        nbrs[nbrCnt++]=istart; nbrCnt%=bufsz; lenQueue++;
        while( lenQueue > 0 ) {
	  // take the oldest point from the queue
	  int pos=nbrCnt-lenQueue; lenQueue--;
	  if ( pos < 0 ) pos+=bufsz;
	  int tmp=nbrs[pos];
          int x=tmp % mx, y=(tmp/mx) % my, z=(tmp/(mx*my));
          for ( int i=0; i<sxyz.length; ++i ) {
	    int xnb=x+sx[i], ynb=y+sy[i], znb=z+sz[i];
            int  nb=tmp+sxyz[i]; int[] onb=new int[] { nb, sneigh[sz[i]+1][sy[i]+1][sx[i]+1] };
	    if ( !((0<=xnb) && (xnb<mx) &&
		   (0<=ynb) && (ynb<my) &&
                   (0<=znb) && (znb<mz)) ) continue;
            if ( visited[nb] ) continue;
	    if ( ! checkBall(onb, min, max, image) ) continue;
	    // normal processing: add new point to neighbors
            visited[nb]=true; nbrs[nbrCnt++]=onb[0]; nbrCnt%=bufsz;
	    // check for cyclic overflow
	    if (++lenQueue>=bufsz) { // double queue capacity
	      bufsz*=2;
	      int[] oldRegion=nbrs;
	      nbrs=new int[bufsz];
	      {
		int endPart=lenQueue-nbrCnt;
		System.arraycopy(oldRegion, nbrCnt, nbrs, 0, endPart);
		System.arraycopy(oldRegion, 0, nbrs, endPart, nbrCnt);
	      }
	      nbrCnt=lenQueue;
	      oldRegion=null;
	      System.gc();
	    }
	    region.add(onb); ntot++;
          }
	  // let other threads run; stop when interrupted
	  if ( ntot % 1000 == 0 ) {
	    try { Thread.sleep(0); }
	    catch (InterruptedException ie) { Thread.currentThread().interrupt(); return(null); }
	  }
	} // end while
      } 
      // fill visited with all neighbor voxels; acts as a 'connectivity mask'
      if ( ntot > 0 ) fillBall0(((int[])region.get(0))[0], visited);
      for ( int i=1; i<ntot; ++i ) { // call fillBall only when point is in region
	fillBall((int[])region.get(i), visited);
      }
      // connectivity test on resulting mask
      return(reggro3D(istart, visited));
    }

    public int[] conreggro3D(int istart, double min, double max, double[] image) {
      return(conreggro3D(istart, min, max, image, null));
    }
    
    public int[] conreggro3D(int istart, double min, double max, double[] image, boolean[] visited) {
      int xstart=(istart % mx), ystart=(istart/mx) % my, zstart=(istart/(mx*my));
      if ( visited == null )
	visited=new boolean[mx*my*mz];
      // cyclic queue starts with the size of a plane 'mx*mz' and doubles when full
      int bufsz=mx*mz;
      int[] nbrs=new int[bufsz];
      int  nbrCnt=0, lenQueue=0; // write position and number of queued points
      Vector region=new Vector();
      int ntot=0;
      if ( checkBall0(istart, min, max, image) ) { // ball around the starting point fits
        // add the starting point to the region, set visited[] to
        // true and put it in the queue
	ntot=1;
        region.add(new int[] { istart }); visited[istart]=true;
        nbrs[nbrCnt++]=istart; nbrCnt%=bufsz; lenQueue++;
        while( lenQueue > 0 ) {
	  // take the oldest point from the queue
	  int pos=nbrCnt-lenQueue; lenQueue--;
	  if ( pos < 0 ) pos+=bufsz;
	  int tmp=nbrs[pos];
          int x=tmp % mx, y=(tmp/mx) % my, z=(tmp/(mx*my));
          for ( int i=0; i<sxyz.length; ++i ) {
	    int xnb=x+sx[i], ynb=y+sy[i], znb=z+sz[i];
            int  nb=tmp+sxyz[i]; int[] onb=new int[] { nb, sneigh[sz[i]+1][sy[i]+1][sx[i]+1] };
	    if ( !((0<=xnb) && (xnb<mx) &&
		   (0<=ynb) && (ynb<my) &&
                   (0<=znb) && (znb<mz)) ) continue;
            if ( visited[nb] ) continue;
	    if ( ! checkBall(onb, min, max, image) ) continue;
	    // normal processing: add new point to neighbors
            visited[nb]=true; nbrs[nbrCnt++]=onb[0]; nbrCnt%=bufsz;
	    // check for cyclic overflow
	    if (++lenQueue>=bufsz) { // double queue capacity
	      bufsz*=2;
	      int[] oldRegion=nbrs;
	      nbrs=new int[bufsz];
	      {
		int endPart=lenQueue-nbrCnt;
		System.arraycopy(oldRegion, nbrCnt, nbrs, 0, endPart);
		System.arraycopy(oldRegion, 0, nbrs, endPart, nbrCnt);
	      }
	      nbrCnt=lenQueue;
	      oldRegion=null;
	      System.gc();
	    }
	    region.add(onb); ntot++;
          }
	  // let other threads run; stop when interrupted
	  if ( ntot % 1000 == 0 ) {
	    try { Thread.sleep(0); }
	    catch (InterruptedException ie) { Thread.currentThread().interrupt(); return(null); }
	  }
	} // end while
      } 
      // fill visited with all neighbor voxels; acts as a 'connectivity mask'
      if ( ntot > 0 ) fillBall0(((int[])region.get(0))[0], visited);
      for ( int i=1; i<ntot; ++i ) { // call fillBall only when point is in region
	fillBall((int[])region.get(i), visited);
      }
      // connectivity test on resulting mask
      return(reggro3D(istart, visited));
    }

    // checkBall methods
    public boolean checkBall0(int istart, boolean[] mask) {
      // True when every ball voxel inside the volume is set in the mask; ball voxels past the
      // border are skipped.
      boolean check=true;
      for ( int j=0; check && j<cnstrxyz.length; ++j ) {
	int x=(istart % mx), y=(istart/mx) % my, z=(istart/(mx*my));
	if ( !((0<=x+cnstrx[j]) && (x+cnstrx[j]<mx) &&
	       (0<=y+cnstry[j]) && (y+cnstry[j]<my) &&
	       (0<=z+cnstrz[j]) && (z+cnstrz[j]<mz)) ) continue;
	if ( mask[istart+cnstrxyz[j]] ) continue;
	check=false;
      }
      return(check);      
    }

    public boolean checkBall0(int istart, byte[] detail) {
      boolean check=true;
      for ( int j=0; check && j<cnstrxyz.length; ++j ) {
	int x=(istart % mx), y=(istart/mx) % my, z=(istart/(mx*my));
	if ( !((0<=x+cnstrx[j]) && (x+cnstrx[j]<mx) &&
	       (0<=y+cnstry[j]) && (y+cnstry[j]<my) &&
	       (0<=z+cnstrz[j]) && (z+cnstrz[j]<mz)) ) continue;
	if ( detail[istart+cnstrxyz[j]] != '\0' ) continue;
	check=false;
      }
      return(check);      
    }

    public boolean checkBall0(int istart, int min, int max, int[] detail) {
      boolean check=true;
      for ( int j=0; check && j<cnstrxyz.length; ++j ) {
	int x=(istart % mx), y=(istart/mx) % my, z=(istart/(mx*my));
	if ( !((0<=x+cnstrx[j]) && (x+cnstrx[j]<mx) &&
	       (0<=y+cnstry[j]) && (y+cnstry[j]<my) &&
	       (0<=z+cnstrz[j]) && (z+cnstrz[j]<mz)) ) continue;
	if ( min <= detail[istart+cnstrxyz[j]] && detail[istart+cnstrxyz[j]] <=max ) continue;
	check=false;
      }
      return(check);      
    }

    public boolean checkBall0(int istart, double min, double max, float[] detail) {
      boolean check=true;
      for ( int j=0; check && j<cnstrxyz.length; ++j ) {
	int x=(istart % mx), y=(istart/mx) % my, z=(istart/(mx*my));
	if ( !((0<=x+cnstrx[j]) && (x+cnstrx[j]<mx) &&
	       (0<=y+cnstry[j]) && (y+cnstry[j]<my) &&
	       (0<=z+cnstrz[j]) && (z+cnstrz[j]<mz)) ) continue;
	if ( min <= detail[istart+cnstrxyz[j]] && detail[istart+cnstrxyz[j]] <=max ) continue;
	check=false;
      }
      return(check);      
    }
    
    public boolean checkBall0(int istart, double min, double max, double[] detail) {
      boolean check=true;
      for ( int j=0; check && j<cnstrxyz.length; ++j ) {
	int x=(istart % mx), y=(istart/mx) % my, z=(istart/(mx*my));
	if ( !((0<=x+cnstrx[j]) && (x+cnstrx[j]<mx) &&
	       (0<=y+cnstry[j]) && (y+cnstry[j]<my) &&
	       (0<=z+cnstrz[j]) && (z+cnstrz[j]<mz)) ) continue;
	if ( min <= detail[istart+cnstrxyz[j]] && detail[istart+cnstrxyz[j]] <=max ) continue;
	check=false;
      }
      return(check);      
    }

    // checkBall methods for a step to neighbour 'istart[1]'
    public boolean checkBall(int[] istart, boolean[] mask) {
      // istart[0] is the voxel index, and istart[1] is the step direction index from sneigh.
      int ypos=istart[1];
      boolean check=true;
      for ( int j=0; check && j<pcnstrxyz[ypos].length; ++j ) {
	int x=(istart[0] % mx), y=(istart[0]/mx) % my, z=(istart[0]/(mx*my));
	if ( !((0<=x+pcnstrx[ypos][j]) && (x+pcnstrx[ypos][j]<mx) &&
	       (0<=y+pcnstry[ypos][j]) && (y+pcnstry[ypos][j]<my) &&
	       (0<=z+pcnstrz[ypos][j]) && (z+pcnstrz[ypos][j]<mz)) ) continue;
	if ( mask[istart[0]+pcnstrxyz[ypos][j]] ) continue;
	check=false;
      }
      return(check);      
    }

    public boolean checkBall(int[] istart, byte[] detail) {
      int ypos=istart[1];
      boolean check=true;
      for ( int j=0; check && j<pcnstrxyz[ypos].length; ++j ) {
	int x=(istart[0] % mx), y=(istart[0]/mx) % my, z=(istart[0]/(mx*my));
	if ( !((0<=x+pcnstrx[ypos][j]) && (x+pcnstrx[ypos][j]<mx) &&
	       (0<=y+pcnstry[ypos][j]) && (y+pcnstry[ypos][j]<my) &&
	       (0<=z+pcnstrz[ypos][j]) && (z+pcnstrz[ypos][j]<mz)) ) continue;
	if ( detail[istart[0]+pcnstrxyz[ypos][j]] != '\0' ) continue;
	check=false;
      }
      return(check);      
    }

    public boolean checkBall(int[] istart, int min, int max, int[] detail) {
      int ypos=istart[1];
      boolean check=true;
      for ( int j=0; check && j<pcnstrxyz[ypos].length; ++j ) {
	int x=(istart[0] % mx), y=(istart[0]/mx) % my, z=(istart[0]/(mx*my));
	if ( !((0<=x+pcnstrx[ypos][j]) && (x+pcnstrx[ypos][j]<mx) &&
	       (0<=y+pcnstry[ypos][j]) && (y+pcnstry[ypos][j]<my) &&
	       (0<=z+pcnstrz[ypos][j]) && (z+pcnstrz[ypos][j]<mz)) ) continue;
	if ( min <= detail[istart[0]+pcnstrxyz[ypos][j]] && 
	     detail[istart[0]+pcnstrxyz[ypos][j]] <=max  ) continue;
	check=false;
      }
      return(check);      
    }

    public boolean checkBall(int[] istart, double min, double max, float[] detail) {
      int ypos=istart[1];
      boolean check=true;
      for ( int j=0; check && j<pcnstrxyz[ypos].length; ++j ) {
	int x=(istart[0] % mx), y=(istart[0]/mx) % my, z=(istart[0]/(mx*my));
	if ( !((0<=x+pcnstrx[ypos][j]) && (x+pcnstrx[ypos][j]<mx) &&
	       (0<=y+pcnstry[ypos][j]) && (y+pcnstry[ypos][j]<my) &&
	       (0<=z+pcnstrz[ypos][j]) && (z+pcnstrz[ypos][j]<mz)) ) continue;
	if ( min <= detail[istart[0]+pcnstrxyz[ypos][j]] && 
	     detail[istart[0]+pcnstrxyz[ypos][j]] <=max  ) continue;
	check=false;
      }
      return(check);      
    }

    public boolean checkBall(int[] istart, double min, double max, double[] detail) {
      int ypos=istart[1];
      boolean check=true;
      for ( int j=0; check && j<pcnstrxyz[ypos].length; ++j ) {
	int x=(istart[0] % mx), y=(istart[0]/mx) % my, z=(istart[0]/(mx*my));
	if ( !((0<=x+pcnstrx[ypos][j]) && (x+pcnstrx[ypos][j]<mx) &&
	       (0<=y+pcnstry[ypos][j]) && (y+pcnstry[ypos][j]<my) &&
	       (0<=z+pcnstrz[ypos][j]) && (z+pcnstrz[ypos][j]<mz)) ) continue;
	if ( min <= detail[istart[0]+pcnstrxyz[ypos][j]] && 
	     detail[istart[0]+pcnstrxyz[ypos][j]] <=max  ) continue;
	check=false;
      }
      return(check);      
    }

    // fillBall method with many flavours
    public void fillBall0(int istart, boolean[] mask) {
      // Sets every in-volume voxel of the full ball around istart.
      for ( int j=0; j<cnstrxyz.length; ++j ) {
	int x=(istart % mx), y=(istart/mx) % my, z=(istart/(mx*my));
	if ( !((0<=x+cnstrx[j]) && (x+cnstrx[j]<mx) &&
	       (0<=y+cnstry[j]) && (y+cnstry[j]<my) &&
	       (0<=z+cnstrz[j]) && (z+cnstrz[j]<mz)) ) continue;
	mask[istart+cnstrxyz[j]]=true;
      }
    }
    
    /**
     * Sets only the direction-specific part of the ball, as chosen by istart[1].
     */
    public void fillBall(int[] istart, boolean[] mask) {
      int ypos=istart[1];
      for ( int j=0; j<pcnstrxyz[ypos].length; ++j ) {
	int x=(istart[0] % mx), y=(istart[0]/mx) % my, z=(istart[0]/(mx*my));
	if ( !((0<=x+pcnstrx[ypos][j]) && (x+pcnstrx[ypos][j]<mx) &&
	       (0<=y+pcnstry[ypos][j]) && (y+pcnstry[ypos][j]<my) &&
	       (0<=z+pcnstrz[ypos][j]) && (z+pcnstrz[ypos][j]<mz)) ) continue;
	mask[istart[0]+pcnstrxyz[ypos][j]]=true;
      }
    }
	
    /**
     * Fills sx/sy/sz with the unit offsets of the neighbourhood and sxyz with their linear
     * offsets. sneigh maps an offset (shifted by +1 per axis) back to its index. Only 1, 6, 18 and
     * 26 are accepted.
     */
    private void createNeighbours(int neighbours) {
      // this method will create set of neighbours to be used in one of reggro3D methods
      if ( ! (neighbours == 1 || neighbours == 6 || neighbours == 18 || neighbours == 26 ) )
	throw new IllegalArgumentException("Wrong value for 'neighbours' = "+neighbours);
      sx=new int[neighbours]; sy=new int[neighbours]; sz=new int[neighbours];
      sxyz=new int[neighbours];
      sneigh=new int[3][3][3];
      // With 1 the single entry stays (0,0,0), so growing never leaves the start voxel.
      if ( neighbours == 1 ) return; // no go if single point
      // discover and adjust global neighbours array(s)
      int nnc=0;
      for ( int k=-1; k<=1; ++k ) {
	for ( int j=-1; j<=1; ++j ) {
	  for ( int i=-1; i<=1; ++i ) {
	    int ib=Math.abs(i), jb=Math.abs(j), kb=Math.abs(k);
	    int sum=ib+jb+kb;
	    // skip the voxel itself and offsets not in this neighbourhood
	    if ( sum != 1 && ( sum != 2 || neighbours < 12 ) && 
		 ( sum != 3 || neighbours < 26 ) ) continue; 
	    sx[nnc]=i; sy[nnc]=j; sz[nnc]=k;
	    sneigh[k+1][j+1][i+1]=nnc;
	    ++nnc;
	  }
	}
      }
      // Example: with mx=10 and my=20, the step (1,-1,1) becomes 1-10+200 = 191. A linear step can
      // wrap into the next row or slice, which is why callers also bounds-check the x/y/z
      // coordinates.
      for ( int i=0; i<sxyz.length; ++i ) sxyz[i]=sx[i]+sy[i]*mx+sz[i]*mx*my;
    }

    /**
     * Builds the ball used by constrained growing. cnstr* holds every offset with x²+y²+z² ≤
     * (diameter/2)², and pcnstr*[n] holds, for each step direction n, only the ball offsets kept
     * by the marker test in the loop below. Example: diameter 5 gives a radius of 2.5, so offsets
     * with squared length ≤ 6.25 are kept; (2,1,0) at 5 is in, (2,2,0) at 8 is out. Needs
     * sx/sy/sz, so createNeighbours must run first.
     */
    public void createBallMask(double diameter) {
      // create a 'diameter' voxel region around center voxel for constrained region growing
      int offset=2*((int)Math.ceil(diameter/2))+1;
      int ball_mask_size=offset+2;
      int tmcnt=0;
      // temporary data structures
      int[] tmx=new int[offset*offset*offset];
      int[] tmy=new int[offset*offset*offset];
      int[] tmz=new int[offset*offset*offset];
      int[] tmxyz=new int[offset*offset*offset];
      // marker array
      boolean[] marker=new boolean[ball_mask_size*ball_mask_size*ball_mask_size];
      // first build solid ball mask in temporary structure
      for ( int zi=-offset; zi<=offset; ++zi ) { for ( int yi=-offset; yi<=offset; ++yi ) { for ( int xi=-offset; xi<=offset; ++xi ) {
	// Compared on squared distances, so no square root is taken.
	if ( Math.pow(xi, 2)+Math.pow(yi, 2)+Math.pow(zi, 2) > Math.pow(diameter/2, 2) ) continue;
	tmx[tmcnt]=xi; tmy[tmcnt]=yi; tmz[tmcnt]=zi;
	// This linear offset depends on this mx and my, so the ball is tied to the volume size given
	// to the constructor.
	tmxyz[tmcnt]=xi+yi*mx+zi*mx*my; // global!
	// The marker grid is centred at ball_mask_size/2 so that negative offsets map to non-negative
	// indices.
	marker[(xi+ball_mask_size/2)+(yi+ball_mask_size/2)*ball_mask_size+(zi+ball_mask_size/2)*ball_mask_size*ball_mask_size]=true;
	++tmcnt;
      } } }
      // create static arrays
      cnstrx=new int[tmcnt];
      cnstry=new int[tmcnt];
      cnstrz=new int[tmcnt];
      cnstrxyz=new int[tmcnt];
      // fill static arrays
      System.arraycopy(tmx, 0, cnstrx, 0, tmcnt);
      System.arraycopy(tmy, 0, cnstry, 0, tmcnt);
      System.arraycopy(tmz, 0, cnstrz, 0, tmcnt);
      System.arraycopy(tmxyz, 0, cnstrxyz, 0, tmcnt);
      // make per neighbour dependent masks
      pcnstrx=new int[neighbours][];
      pcnstry=new int[neighbours][];
      pcnstrz=new int[neighbours][];
      pcnstrxyz=new int[neighbours][];
      // build per neighbour arrays in following loop
      for ( int ypos=0; ypos<neighbours; ++ypos ) {
	int tcnt=0; // reset for every (new) 'ypos'
	int[] ttx=new int[tmcnt];
	int[] tty=new int[tmcnt];
	int[] ttz=new int[tmcnt];
	int[] ttxyz=new int[tmcnt];
	// keep the ball voxels not covered by the ball shifted to neighbour 'ypos'
	for ( int j=0; j<tmcnt; ++j ) {
	  // An offset is dropped when offset plus step direction is marked as a ball voxel. Only the
	  // offsets that remain are tested by checkBall and set by fillBall for a step in this
	  // direction.
	  if ( marker[cnstrx[j]+sx[ypos]+ball_mask_size/2+(cnstry[j]+sy[ypos]+ball_mask_size/2)*ball_mask_size+(cnstrz[j]+sz[ypos]+ball_mask_size/2)*ball_mask_size*ball_mask_size] ) continue;
	  ttx[tcnt]=cnstrx[j]; tty[tcnt]=cnstry[j]; ttz[tcnt]=cnstrz[j];
	  ttxyz[tcnt]=cnstrxyz[j];
	  ++tcnt;
	}
	// initialise storage and copy data
	pcnstrx[ypos]=new int[tcnt];
	pcnstry[ypos]=new int[tcnt];
	pcnstrz[ypos]=new int[tcnt];
	pcnstrxyz[ypos]=new int[tcnt];
	System.arraycopy(ttx, 0, pcnstrx[ypos], 0, tcnt);
	System.arraycopy(tty, 0, pcnstry[ypos], 0, tcnt);
	System.arraycopy(ttz, 0, pcnstrz[ypos], 0, tcnt);
	System.arraycopy(ttxyz, 0, pcnstrxyz[ypos], 0, tcnt);
      }
    }
}
