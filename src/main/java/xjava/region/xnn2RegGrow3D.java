package xjava.region;

import java.util.Calendar;
import java.util.Vector;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.utilities.xArgs;
import xjava.utilities.xTimer;

public class xnn2RegGrow3D
{
    // The debug flag.
    private static final int DEBUG=0;

    // The data attributes.
    private int mx;
    private int my;
    private int mz;
    private int neighbours;

    // The neighbors data attributes.
    private int wx;
    private int wy;
    private int wz;
    private int[] wxyz;
    private int wpos;
    private int[] sx;
    private int[] sy;
    private int[] sz;
    private int[][] sxyz;
    private int[][][] sneigh;

    // The 3D stack attribute.
    private Vector stack;

    // The 3D sphere constraints attributes.
    private int[] cnstrx;
    private int[] cnstry;
    private int[] cnstrz;
    private int[][] cnstrxyz;
    //               neigh  distance (neighbour index coded)
    private int[][] pcnstrx;
    private int[][] pcnstry;
    private int[][] pcnstrz;
    private int[][][] pcnstrxyz;

    /**
     * @param  argv  the command-line arguments.
     */
    public static void main(String[] argv)
    {
        // Local variables and parameters.
        String inp=null;
        String out=null;
        String preamble="x";
        double tlow=0.0;
        double thigh=128.0;
        int[] seeds=null;
        double diameter=0.0;
        int neighbours=6;
        boolean gray=false;
        boolean verbose=false;
        boolean debug=false;

        // Start the program.
        if (argv.length == 0)
            argv = new String[]{"-u"};
        Object[] args = xArgs.getArgs(argv,
            "xjava.file.xnn2RegGrow3D", "This is a program for performing 3D region growing on \nan image volume.\n",
            new xArgs()
               .put("-i  <inputPath>", 's', "Input path for image volume.  (Default: " + inp + ")")
               .put("-o  <outputPath>", 's', "Output path for image volume.  (Default: " + out + ")")
               .put("-p  <preamble>", 's', "Preamble for new image(s).  (Default: " + preamble + ")")
               .put("-t  <tlow thigh>", 'd', "Threshold for region growing, lower and upper.  (Default: " + tlow + ", " + thigh + ")", 0)
               .put("-s  <sx sy sz ...>", 'i', "Starting xyz points for region growing.  (Default: " + seeds + ")", 0)
               .put("-w  <dd>", 'd', "Diameter for constrained region growing.  (Default: " + diameter + ")")
               .put("-b  <neighbours>", 'i', "Number of neighbours for region growing (possible values: 6, 18, 26).  (Default: " + neighbours + ")")
               .put("-c", 'b', "Make color labels (instead of gray level labels)?  (Default: '" + gray + "')")
               .put("-v", 'b', "Verbose?  (Default: " + verbose + ")")
               .put("-d", 'b', "Display images?  (Default: " + debug + ")")
        );
        int cou=0;
        if (args[cou++] != null) {inp=((String)args[cou-1]).replace('\\','/');}
        if (inp == null)
            System.exit(0);
        if (args[cou++] != null) {out=((String)args[cou-1]).replace('\\','/');}
        if (args[cou++] != null) {preamble=(String)args[cou-1]; if (preamble.startsWith("-")) preamble="";}
        // One threshold value sets only the upper bound. Two values set the lower bound and then
        // the upper bound.
        if (args[cou++] != null) {double[] tlowHigh=(double[])args[cou-1]; if (tlowHigh.length > 1) {tlow=tlowHigh[0]; thigh=tlowHigh[1];} else if (tlowHigh.length > 0) {thigh=tlowHigh[0];}}
        // Missing y and z coordinates default to 0. A seed list whose length is not a multiple of
        // 3 drops its trailing values when split into points.
        if (args[cou++] != null) {seeds=(int[])args[cou-1]; if (seeds.length == 1) seeds=new int[]{seeds[0], 0, 0}; else if (seeds.length == 2) seeds=new int[]{seeds[0], seeds[1], 0};}
        if (args[cou++] != null) {diameter=((Double)args[cou-1]).doubleValue();}
        if (args[cou++] != null) {neighbours=((Integer)args[cou-1]).intValue();}
        if (args[cou++] != null) {gray=!gray;}
        if (args[cou++] != null) {verbose=!verbose;}
        if (args[cou++] != null) {debug=!debug;}

        long begin=System.currentTimeMillis();

        if (verbose)
            System.out.println("Start at "+Calendar.getInstance().getTime());

        if (verbose)
            System.out.println("read image volume and convert to mask");
        // Read the image volume(s).
        Object[] volNrrds = xImageVolIO.nreadVol(inp,'f',false);
        int mx = ((Integer)volNrrds[0]).intValue();
        int my = ((Integer)volNrrds[1]).intValue();
        int mz = ((Integer)volNrrds[2]).intValue();
        float[][] vol = (float[][])volNrrds[3];

        // Which header entries are present depends on the length of the returned array. The values
        // read here are unused afterwards.
        if (volNrrds.length > 9)
        {
            int complete = ((Integer)volNrrds[10]).intValue();
            complete = ((Integer)volNrrds[11]).intValue();
        }
        else
        {
            int low = ((Integer)volNrrds[7]).intValue();
            int high = ((Integer)volNrrds[8]).intValue();
        }
        double[] d = null;
        if (volNrrds.length >= 10)
        {
            d = new double[3];
            d[0] = ((Double)volNrrds[4]).doubleValue();
            d[1] = ((Double)volNrrds[5]).doubleValue();
            d[2] = ((Double)volNrrds[6]).doubleValue();
        }

        if (verbose)
            System.out.println("image volume mx: " + mx + ", my: " + my + ", mz: " + mz);
        if (verbose && (d != null))
            System.out.println("dxyz: " + d[0] + ", " + d[1] + ", " + d[2]);

        // Display the original image volume and pause.
        if (debug)
            xDisplay.DispVol(mx,my,1024,1024,2,vol,"original volume",true,2);

        if (verbose)
            System.out.println("threshold mask "+tlow+" - "+thigh);
        // Threshold the image volume.
        byte[][] maskgrow = new byte[vol.length][vol[0].length];
        for (int iz=0; iz < vol.length; iz++)
        {
            for (int i=0; i < vol[iz].length; i++)
            {
                if ((tlow <= vol[iz][i]) && (vol[iz][i] <= thigh))
                    maskgrow[iz][i] = 63; // active;
                else
                    maskgrow[iz][i] = 0; // non active
            }
        }
        vol = null;
        System.gc();

        // Display the threshold image volume and pause.
        if (debug)
            xDisplay.DispVol(mx,my,1024,1024,2,maskgrow,"thresholded mask",true,2);

        if (verbose)
            System.out.println("adjust starting points");
        // Get the starting point index.
        int[] ind=new int[0]; // point 2D;
        int[][] regr=new int[0][]; // point 3D;
        if (seeds != null)
        {
            ind=new int[seeds.length/3];
            regr=new int[seeds.length/3][2];
            for (int i=0; i < regr.length; i++)
            {
                // Each seed becomes {x + y*mx, z}, the point form every reggro3D and conreggro3D
                // expects.
                ind[i]=seeds[3*i+0]+seeds[3*i+1]*mx;
                regr[i][0]=ind[i];
                regr[i][1]=seeds[3*i+2];
            }
        }

        if (verbose)
            System.out.println("region growing");
        // Do the region growing.
        if (mz <= 1)// 2D
        {
            // A volume with one slice is grown in 2D. The 3D counts 6 and 18/26 are mapped to 4
            // and 8. Going the other way, 4 and 8 become 6 and 26.
            if (neighbours == 6)
            neighbours=4;
            else if ((neighbours == 18) || (neighbours == 26))
            neighbours=8;
            int[] growRegions=xnRegGrow2D.conreggro2D(mx,my,ind,neighbours,diameter,maskgrow[0]);
            if (verbose)
                System.out.println("number of grown voxels: " + growRegions.length);
            for (int i=0; i < growRegions.length; i++)
                maskgrow[0][growRegions[i]]=127; // ok.
        }
        else  // 3D
        {
            if (neighbours == 4)
            neighbours=6;
            else if (neighbours == 8)
            neighbours=26;
            int[][] growRegions=conreggro3D(mx,my,mz,regr,neighbours,diameter,maskgrow);
            if (verbose)
                System.out.println("number of grown voxels: " + growRegions.length);
            for (int i=0; i < growRegions.length; i++)
                maskgrow[growRegions[i][1]][growRegions[i][0]]=127; // ok.
        }
        System.gc();

        // Display the grown  image volume and pause.
        if (debug)
            xDisplay.DispVol(mx,my,1024,1024,2,maskgrow,"grown mask",true,2);

        if (out != null)
        {
            if (verbose)
                System.out.println("write volume to tiff images");
            for (int iz=0; iz < mz; iz++)
                for (int i=0; i < mx*my; i++)
                    if (maskgrow[iz][i] != 127)
                    maskgrow[iz][i]=0;
            xImageVolIO.writeVol(out,preamble,false,maskgrow,new int[]{mx,my,mz},d);
        }

        if (verbose)
            System.out.println("total processing time: "+xTimer.calcDHMS(System.currentTimeMillis()-begin));
    }

    /**
     * @param  mx   the x-size of the mask array.
     * @param  my   the y-size of the mask array.
     * @param  mz   the z-size of the mask array.
     * @param  neighbours   the number of neighbours (6, 18, 26).
     */
    public xnn2RegGrow3D(int mx,int my,int mz,int neighbours)
    {
        // Set the data attributes.
        this.mx=mx;
        this.my=my;
        this.mz=mz;
        this.neighbours=neighbours;

        // Allocate and create the neighbours structures for region growing.
        createNeighbours(this.neighbours);
    }

    /**
     * @param  mx   the x-size of the mask array.
     * @param  my   the y-size of the mask array.
     * @param  mz   the z-size of the mask array.
     * @param  neighbours   the number of neighbours (6, 18, 26).
     * @param  diameter   the constraint diameter of the balls.
     */
    public xnn2RegGrow3D(int mx,int my,int mz,int neighbours,double diameter)
    {
        // Set the data attributes.
        this.mx=mx;
        this.my=my;
        this.mz=mz;
        this.neighbours=neighbours;

        // Allocate and create the neighbours structures for region growing.
        createNeighbours(this.neighbours);

        // Allocate and create the ball and the possible ball positions structures for constrained region growing.
        createBallMask(diameter);
    }

    /**
     * @param  mx   the x-size of the mask array.
     * @param  my   the y-size of the mask array.
     * @param  mz   the z-size of the mask array.
     * @param  neighbours   the number of neighbours (6, 18, 26).
     * @param  spacingX   the spacing X of the voxel.
     * @param  spacingY   the spacing Y of the voxel.
     * @param  spacingZ   the spacing Z of the voxel.
     * @param  diameter   the constraint diameter of the balls.
     */
    public xnn2RegGrow3D(int mx,int my,int mz,double spacingX,double spacingY,double spacingZ,int neighbours,double diameter)
    {
        // Set the data attributes.
        this.mx=mx;
        this.my=my;
        this.mz=mz;
        this.neighbours=neighbours;

        // Allocate and create the neighbours structures for region growing.
        createNeighbours(this.neighbours);

        // Allocate and create the ball and the possible ball positions structures for constrained region growing.
        createBallMask(spacingX,spacingY,spacingZ,diameter);
    }

    /**
     * @param  mx   the x-size of the mask array.
     * @param  my   the y-size of the mask array.
     * @param  mz   the z-size of the mask array.
     * @param  pts   the starting points for the region growing (pts[i][0] = x, pts[i][1] = z).
     * @param  neighbours   the number of neighbours (6, 18, 26).
     * @param  mask   the thresholded mask array.
     * @return   the grown regions points in pts format (pts[i][0] = x, pts[i][1] = z).
     */
    public static int[][] reggro3D(
        int    mx,
        int    my,
        int    mz,
        int[][] pts,
        int    neighbours,
        boolean[][] mask
        )
    {
        // Start the programm.
        int[][] out=new int[0][];

        // Create the buffer mask.
        boolean[][] buff=new boolean[mz][mx*my];

        // Allocate and create the neighbours structures for region growing.
        xnn2RegGrow3D region=new xnn2RegGrow3D(mx,my,mz,neighbours);

        // Loop over the starting points.
        for (int i=0, posl=0; i < pts.length; i++)
            if (! buff[pts[i][1]][pts[i][0]] && mask[pts[i][1]][pts[i][0]])
            {
                // Get the region grown.
                int[][] reg0=region.reggro3D(pts[i],mask);

                // Set the buffer entry.
                for (int j=0; j < reg0.length; j++)
                    buff[reg0[j][1]][reg0[j][0]]=true;

                // Augment the path points and copy the old ones and add the new ones to the new path array.
                posl+=reg0.length;
                // Each merge copies the whole result so far, so k seeds cost time that grows with
                // the square of the region sizes. The sum keeps the seed order.
                int[][] out0=new int[posl][];
                System.arraycopy(out,0,out0,0,out.length);
                System.arraycopy(reg0,0,out0,out.length,reg0.length);
                out=out0;
                System.gc();
            }

        // Return the region array.
        return(out);
    }

    /**
     * @param  mx   the x-size of the image array.
     * @param  my   the y-size of the image array.
     * @param  mz   the z-size of the image array.
     * @param  pts   the starting points for the region growing (pts[i][0] = x, pts[i][1] = z).
     * @param  neighbours   the number of neighbours (6, 18, 26).
     * @param  image   the image array.
     * @return   the grown regions points in pts format (pts[i][0] = x, pts[i][1] = z).
     */
    public static int[][] reggro3D(
        int    mx,
        int    my,
        int    mz,
        int[][] pts,
        int    neighbours,
        byte[][] image
        )
    {
        // Start the programm.
        int[][] out=new int[0][];

        // Create the buffer mask.
        boolean[][] buff=new boolean[mz][mx*my];

        // Allocate and create the neighbours structures for region growing.
        xnn2RegGrow3D region=new xnn2RegGrow3D(mx,my,mz,neighbours);

        // Loop over the starting points.
        for (int i=0, posl=0; i < pts.length; i++)
            if (! buff[pts[i][1]][pts[i][0]] && image[pts[i][1]][pts[i][0]] != 0)
            {
                // Get the region grown.
                int[][] reg0=region.reggro3D(pts[i],image);

                // Set the buffer entry.
                for (int j=0; j < reg0.length; j++)
                    buff[reg0[j][1]][reg0[j][0]]=true;

                // Augment the path points and copy the old ones and add the new ones to the new path array.
                posl+=reg0.length;
                int[][] out0=new int[posl][];
                System.arraycopy(out,0,out0,0,out.length);
                System.arraycopy(reg0,0,out0,out.length,reg0.length);
                out=out0;
                System.gc();
            }

        // Return the region array.
        return(out);
    }

    /**
     * @param  mx   the x-size of the image array.
     * @param  my   the y-size of the image array.
     * @param  mz   the z-size of the image array.
     * @param  pts   the starting points for the region growing (pts[i][0] = x, pts[i][1] = z).
     * @param  neighbours   the number of neighbours (6, 18, 26).
     * @param  lo   the lower threshold of the image array.
     * @param  hi   the upper threshold of the image array.
     * @param  image   the image array.
     * @return   the grown regions points in pts format (pts[i][0] = x, pts[i][1] = z).
     */
    public static int[][] reggro3D(
        int    mx,
        int    my,
        int    mz,
        int[][] pts,
        int    neighbours,
        int    lo,
        int    hi,
        int[][] image
        )
    {
        // Start the programm.
        int[][] out=new int[0][];

        // Create the buffer mask.
        boolean[][] buff=new boolean[mz][mx*my];

        // Allocate and create the neighbours structures for region growing.
        xnn2RegGrow3D region=new xnn2RegGrow3D(mx,my,mz,neighbours);

        // Loop over the starting points.
        for (int i=0, posl=0; i < pts.length; i++)
            if (! buff[pts[i][1]][pts[i][0]] && lo <= image[pts[i][1]][pts[i][0]] && image[pts[i][1]][pts[i][0]] <= hi)
            {
                // Get the region grown.
                int[][] reg0=region.reggro3D(pts[i],lo,hi,image);

                // Set the buffer entry.
                for (int j=0; j < reg0.length; j++)
                    buff[reg0[j][1]][reg0[j][0]]=true;

                // Augment the path points and copy the old ones and add the new ones to the new path array.
                posl+=reg0.length;
                int[][] out0=new int[posl][];
                System.arraycopy(out,0,out0,0,out.length);
                System.arraycopy(reg0,0,out0,out.length,reg0.length);
                out=out0;
                System.gc();
            }

        // Return the region array.
        return(out);
    }

    /**
     * @param  mx   the x-size of the image array.
     * @param  my   the y-size of the image array.
     * @param  mz   the z-size of the image array.
     * @param  pts   the starting points for the region growing (pts[i][0] = x, pts[i][1] = z).
     * @param  neighbours   the number of neighbours (6, 18, 26).
     * @param  lo   the lower threshold of the image array.
     * @param  hi   the upper threshold of the image array.
     * @param  image   the image array.
     * @return   the grown regions points in pts format (pts[i][0] = x, pts[i][1] = z).
     */
    public static int[][] reggro3D(
        int    mx,
        int    my,
        int    mz,
        int[][] pts,
        int    neighbours,
        double lo,
        double hi,
        float[][] image
        )
    {
        // Start the programm.
        int[][] out=new int[0][];

        // Create the buffer mask.
        boolean[][] buff=new boolean[mz][mx*my];

        // Allocate and create the neighbours structures for region growing.
        xnn2RegGrow3D region=new xnn2RegGrow3D(mx,my,mz,neighbours);

        // Loop over the starting points.
        for (int i=0, posl=0; i < pts.length; i++)
            if (! buff[pts[i][1]][pts[i][0]] && lo <= image[pts[i][1]][pts[i][0]] && image[pts[i][1]][pts[i][0]] <= hi)
            {
                // Get the region grown.
                int[][] reg0=region.reggro3D(pts[i],lo,hi,image);

                // Set the buffer entry.
                for (int j=0; j < reg0.length; j++)
                    buff[reg0[j][1]][reg0[j][0]]=true;

                // Augment the path points and copy the old ones and add the new ones to the new path array.
                posl+=reg0.length;
                int[][] out0=new int[posl][];
                System.arraycopy(out,0,out0,0,out.length);
                System.arraycopy(reg0,0,out0,out.length,reg0.length);
                out=out0;
                System.gc();
            }

        // Return the region array.
        return(out);
    }

    /**
     * @param  mx   the x-size of the image array.
     * @param  my   the y-size of the image array.
     * @param  mz   the z-size of the image array.
     * @param  pts   the starting points for the region growing (pts[i][0] = x, pts[i][1] = z).
     * @param  neighbours   the number of neighbours (6, 18, 26).
     * @param  lo   the lower threshold of the image array.
     * @param  hi   the upper threshold of the image array.
     * @param  image   the image array.
     * @return   the grown regions points in pts format (pts[i][0] = x, pts[i][1] = z).
     */
    public static int[][] reggro3D(
        int    mx,
        int    my,
        int    mz,
        int[][] pts,
        int    neighbours,
        double lo,
        double hi,
        double[][] image
        )
    {
        // Start the programm.
        int[][] out=new int[0][];

        // Create the buffer mask.
        boolean[][] buff=new boolean[mz][mx*my];

        // Allocate and create the neighbours structures for region growing.
        xnn2RegGrow3D region=new xnn2RegGrow3D(mx,my,mz,neighbours);

        // Loop over the starting points.
        for (int i=0, posl=0; i < pts.length; i++)
            if (! buff[pts[i][1]][pts[i][0]] && lo <= image[pts[i][1]][pts[i][0]] && image[pts[i][1]][pts[i][0]] <= hi)
            {
                // Get the region grown.
                int[][] reg0=region.reggro3D(pts[i],lo,hi,image);

                // Set the buffer entry.
                for (int j=0; j < reg0.length; j++)
                    buff[reg0[j][1]][reg0[j][0]]=true;

                // Augment the path points and copy the old ones and add the new ones to the new path array.
                posl+=reg0.length;
                int[][] out0=new int[posl][];
                System.arraycopy(out,0,out0,0,out.length);
                System.arraycopy(reg0,0,out0,out.length,reg0.length);
                out=out0;
                System.gc();
            }

        // Return the region array.
        return(out);
    }

    /**
     * @param  mx   the x-size of the mask array.
     * @param  my   the y-size of the mask array.
     * @param  mz   the z-size of the mask array.
     * @param  pt   the starting point for the region growing (pt[0] = x, pt[1] = z).
     * @param  neighbours   the number of neighbours (6, 18, 26).
     * @param  mask   the thresholded mask array.
     * @return   the grown regions points in pts format (pts[i][0] = x, pts[i][1] = z).
     */
    public static int[][] reggro3D(
        int    mx,
        int    my,
        int    mz,
        int[] pt,
        int    neighbours,
        Object mask
        )
    {
        // Check the mask type.
        if (! (mask instanceof boolean[][]) && ! (mask instanceof byte[][]))
            throw new IllegalArgumentException("image type not supported");

        // Allocate and create the neighbours structures for region growing.
        xnn2RegGrow3D region=new xnn2RegGrow3D(mx,my,mz,neighbours);

        // Get the region grown.
        int[][] regr=(int[][])null;
        if (mask instanceof boolean[][])
            regr=region.reggro3D(pt,(boolean[][])mask);
        else if (mask instanceof byte[][])
            regr=region.reggro3D(pt,(byte[][])mask);

        // Return the region array.
        return(regr);
    }

    /**
     * @param  mx   the x-size of the image array.
     * @param  my   the y-size of the image array.
     * @param  mz   the z-size of the image array.
     * @param  pt   the starting point for the region growing (pt[0] = x, pt[1] = z).
     * @param  neighbours   the number of neighbours (6, 18, 26).
     * @param  lo   the lower threshold of the image array.
     * @param  hi   the upper threshold of the image array.
     * @param  image   the image array.
     * @return   the grown regions points in pts format (pts[i][0] = x, pts[i][1] = z).
     */
    public static int[][] reggro3D(
        int    mx,
        int    my,
        int    mz,
        int[] pt,
        int    neighbours,
        int    lo,
        int    hi,
        int[][] image
        )
    {
        // Allocate and create the neighbours structures for region growing.
        xnn2RegGrow3D region=new xnn2RegGrow3D(mx,my,mz,neighbours);

        // Get the region grown.
        int[][] regr=region.reggro3D(pt,lo,hi,image);

        // Return the region array.
        return(regr);
    }

    /**
     * @param  mx   the x-size of the image array.
     * @param  my   the y-size of the image array.
     * @param  mz   the z-size of the image array.
     * @param  pt   the starting point for the region growing (pt[0] = x, pt[1] = z).
     * @param  neighbours   the number of neighbours (6, 18, 26).
     * @param  lo   the lower threshold of the image array.
     * @param  hi   the upper threshold of the image array.
     * @param  image   the image array.
     * @return   the grown regions points in pts format (pts[i][0] = x, pts[i][1] = z).
     */
    public static int[][] reggro3D(
        int    mx,
        int    my,
        int    mz,
        int[] pt,
        int    neighbours,
        double lo,
        double hi,
        Object image
        )
    {
        // Check the mask type.
        if (! (image instanceof float[][]) && ! (image instanceof double[][]))
            throw new IllegalArgumentException("image type not supported");

        // Allocate and create the neighbours structures for region growing.
        xnn2RegGrow3D region=new xnn2RegGrow3D(mx,my,mz,neighbours);

        // Get the region grown.
        int[][] regr=(int[][])null;
        if (image instanceof float[][])
            regr=region.reggro3D(pt,lo,hi,(float[][])image);
        else if (image instanceof double[][])
            regr=region.reggro3D(pt,lo,hi,(double[][])image);

        // Return the region array.
        return(regr);
    }

    /**
     * @param  mx   the x-size of the mask array.
     * @param  my   the y-size of the mask array.
     * @param  mz   the z-size of the mask array.
     * @param  pts   the starting points for the region growing (pts[i][0] = x, pts[i][1] = z).
     * @param  neighbours   the number of neighbours (6, 18, 26).
     * @param  diameter   the constraint diameter of the balls.
     * @param  mask   the thresholded mask array.
     * @return   the grown regions points in pts format (pts[i][0] = x, pts[i][1] = z).
     */
    public static int[][] conreggro3D(
        int    mx,
        int    my,
        int    mz,
        int[][] pts,
        int    neighbours,
        double diameter,
        boolean[][] mask
        )
    {
        // Start the programm.
        int[][] out=new int[0][];

        // Create the buffer mask.
        boolean[][] buff=new boolean[mz][mx*my];

        // A diameter of zero or less falls back to plain region growing, with no ball tables
        // built.
        if (diameter <= 0)
        {
            // Allocate and create the neighbours structures for region growing.
            xnn2RegGrow3D region=new xnn2RegGrow3D(mx,my,mz,neighbours);

            // Loop over the starting points.
            for (int i=0, posl=0; i < pts.length; i++)
                if (! buff[pts[i][1]][pts[i][0]] && mask[pts[i][1]][pts[i][0]])
                {
                    // Get the region grown.
                    int[][] reg0=region.reggro3D(pts[i],mask);

                    // Set the buffer entry.
                    for (int j=0; j < reg0.length; j++)
                        buff[reg0[j][1]][reg0[j][0]]=true;

                    // Augment the path points and copy the old ones and add the new ones to the new path array.
                    posl+=reg0.length;
                    int[][] out0=new int[posl][];
                    System.arraycopy(out,0,out0,0,out.length);
                    System.arraycopy(reg0,0,out0,out.length,reg0.length);
                    out=out0;
                    System.gc();
                }
        }
        else
        {
            // Allocate and create the neighbours structures for region growing.
            xnn2RegGrow3D region=new xnn2RegGrow3D(mx,my,mz,neighbours,diameter);

            // Loop over the starting points.
            for (int i=0, posl=0; i < pts.length; i++)
                if (! buff[pts[i][1]][pts[i][0]] && mask[pts[i][1]][pts[i][0]])
                {
                    // Get the region grown.
                    int[][] reg0=region.conreggro3D(pts[i],mask);

                    // Set the buffer entry.
                    for (int j=0; j < reg0.length; j++)
                        buff[reg0[j][1]][reg0[j][0]]=true;

                    // Augment the path points and copy the old ones and add the new ones to the new path array.
                    posl+=reg0.length;
                    int[][] out0=new int[posl][];
                    System.arraycopy(out,0,out0,0,out.length);
                    System.arraycopy(reg0,0,out0,out.length,reg0.length);
                    out=out0;
                    System.gc();
                }
        }

        // Return the region array.
        return(out);
    }

    /**
     * @param  mx   the x-size of the image array.
     * @param  my   the y-size of the image array.
     * @param  mz   the z-size of the image array.
     * @param  pts   the starting points for the region growing (pts[i][0] = x, pts[i][1] = z).
     * @param  neighbours   the number of neighbours (6, 18, 26).
     * @param  diameter   the constraint diameter of the balls.
     * @param  image   the image array.
     * @return   the grown regions points in pts format (pts[i][0] = x, pts[i][1] = z).
     */
    public static int[][] conreggro3D(
        int    mx,
        int    my,
        int    mz,
        int[][] pts,
        int    neighbours,
        double diameter,
        byte[][] image
        )
    {
        // Start the programm.
        int[][] out=new int[0][];

        // Create the buffer mask.
        boolean[][] buff=new boolean[mz][mx*my];

        if (diameter <= 0)
        {
            // Allocate and create the neighbours structures for region growing.
            xnn2RegGrow3D region=new xnn2RegGrow3D(mx,my,mz,neighbours);

            // Loop over the starting points.
            for (int i=0, posl=0; i < pts.length; i++)
                if (! buff[pts[i][1]][pts[i][0]] && image[pts[i][1]][pts[i][0]] != 0)
                {
                    // Get the region grown.
                    int[][] reg0=region.reggro3D(pts[i],image);

                    // Set the buffer entry.
                    for (int j=0; j < reg0.length; j++)
                        buff[reg0[j][1]][reg0[j][0]]=true;

                    // Augment the path points and copy the old ones and add the new ones to the new path array.
                    posl+=reg0.length;
                    int[][] out0=new int[posl][];
                    System.arraycopy(out,0,out0,0,out.length);
                    System.arraycopy(reg0,0,out0,out.length,reg0.length);
                    out=out0;
                    System.gc();
                }
        }
        else
        {
            // Allocate and create the neighbours structures for region growing.
            xnn2RegGrow3D region=new xnn2RegGrow3D(mx,my,mz,neighbours,diameter);

            // Loop over the starting points.
            for (int i=0, posl=0; i < pts.length; i++)
                if (! buff[pts[i][1]][pts[i][0]] && image[pts[i][1]][pts[i][0]] != 0)
                {
                    // Get the region grown.
                    int[][] reg0=region.conreggro3D(pts[i],image);

                    // Set the buffer entry.
                    for (int j=0; j < reg0.length; j++)
                        buff[reg0[j][1]][reg0[j][0]]=true;

                    // Augment the path points and copy the old ones and add the new ones to the new path array.
                    posl+=reg0.length;
                    int[][] out0=new int[posl][];
                    System.arraycopy(out,0,out0,0,out.length);
                    System.arraycopy(reg0,0,out0,out.length,reg0.length);
                    out=out0;
                    System.gc();
                }
        }

        // Return the region array.
        return(out);
    }

    /**
     * @param  mx   the x-size of the image array.
     * @param  my   the y-size of the image array.
     * @param  mz   the z-size of the image array.
     * @param  pts   the starting points for the region growing (pts[i][0] = x, pts[i][1] = z).
     * @param  neighbours   the number of neighbours (6, 18, 26).
     * @param  diameter   the constraint diameter of the balls.
     * @param  lo   the lower threshold of the image array.
     * @param  hi   the upper threshold of the image array.
     * @param  image   the image array.
     * @return   the grown regions points in pts format (pts[i][0] = x, pts[i][1] = z).
     */
    public static int[][] conreggro3D(
        int    mx,
        int    my,
        int    mz,
        int[][] pts,
        int    neighbours,
        double diameter,
        int    lo,
        int    hi,
        int[][] image
        )
    {
        // Start the programm.
        int[][] out=new int[0][];

        // Create the buffer mask.
        boolean[][] buff=new boolean[mz][mx*my];

        if (diameter <= 0)
        {
            // Allocate and create the neighbours structures for region growing.
            xnn2RegGrow3D region=new xnn2RegGrow3D(mx,my,mz,neighbours);

            // Loop over the starting points.
            for (int i=0, posl=0; i < pts.length; i++)
                if (! buff[pts[i][1]][pts[i][0]] && lo <= image[pts[i][1]][pts[i][0]] && image[pts[i][1]][pts[i][0]] <= hi)
                {
                    // Get the region grown.
                    int[][] reg0=region.reggro3D(pts[i],lo,hi,image);

                    // Set the buffer entry.
                    for (int j=0; j < reg0.length; j++)
                        buff[reg0[j][1]][reg0[j][0]]=true;

                    // Augment the path points and copy the old ones and add the new ones to the new path array.
                    posl+=reg0.length;
                    int[][] out0=new int[posl][];
                    System.arraycopy(out,0,out0,0,out.length);
                    System.arraycopy(reg0,0,out0,out.length,reg0.length);
                    out=out0;
                    System.gc();
                }
        }
        else
        {
            // Allocate and create the neighbours structures for region growing.
            xnn2RegGrow3D region=new xnn2RegGrow3D(mx,my,mz,neighbours,diameter);

            // Loop over the starting points.
            for (int i=0, posl=0; i < pts.length; i++)
                if (! buff[pts[i][1]][pts[i][0]] && lo <= image[pts[i][1]][pts[i][0]] && image[pts[i][1]][pts[i][0]] <= hi)
                {
                    // Get the region grown.
                    int[][] reg0=region.conreggro3D(pts[i],lo,hi,image);

                    // Set the buffer entry.
                    for (int j=0; j < reg0.length; j++)
                        buff[reg0[j][1]][reg0[j][0]]=true;

                    // Augment the path points and copy the old ones and add the new ones to the new path array.
                    posl+=reg0.length;
                    int[][] out0=new int[posl][];
                    System.arraycopy(out,0,out0,0,out.length);
                    System.arraycopy(reg0,0,out0,out.length,reg0.length);
                    out=out0;
                    System.gc();
                }
        }

        // Return the region array.
        return(out);
    }

    /**
     * @param  mx   the x-size of the image array.
     * @param  my   the y-size of the image array.
     * @param  mz   the z-size of the image array.
     * @param  pts   the starting points for the region growing (pts[i][0] = x, pts[i][1] = z).
     * @param  neighbours   the number of neighbours (6, 18, 26).
     * @param  diameter   the constraint diameter of the balls.
     * @param  lo   the lower threshold of the image array.
     * @param  hi   the upper threshold of the image array.
     * @param  image   the image array.
     * @return   the grown regions points in pts format (pts[i][0] = x, pts[i][1] = z).
     */
    public static int[][] conreggro3D(
        int    mx,
        int    my,
        int    mz,
        int[][] pts,
        int    neighbours,
        double diameter,
        double lo,
        double hi,
        float[][] image
        )
    {
        // Start the programm.
        int[][] out=new int[0][];

        // Create the buffer mask.
        boolean[][] buff=new boolean[mz][mx*my];

        if (diameter <= 0)
        {
            // Allocate and create the neighbours structures for region growing.
            xnn2RegGrow3D region=new xnn2RegGrow3D(mx,my,mz,neighbours);

            // Loop over the starting points.
            for (int i=0, posl=0; i < pts.length; i++)
                if (! buff[pts[i][1]][pts[i][0]] && lo <= image[pts[i][1]][pts[i][0]] && image[pts[i][1]][pts[i][0]] <= hi)
                {
                    // Get the region grown.
                    int[][] reg0=region.reggro3D(pts[i],lo,hi,image);

                    // Set the buffer entry.
                    for (int j=0; j < reg0.length; j++)
                        buff[reg0[j][1]][reg0[j][0]]=true;

                    // Augment the path points and copy the old ones and add the new ones to the new path array.
                    posl+=reg0.length;
                    int[][] out0=new int[posl][];
                    System.arraycopy(out,0,out0,0,out.length);
                    System.arraycopy(reg0,0,out0,out.length,reg0.length);
                    out=out0;
                    System.gc();
                }
        }
        else
        {
            // Allocate and create the neighbours structures for region growing.
            xnn2RegGrow3D region=new xnn2RegGrow3D(mx,my,mz,neighbours,diameter);

            // Loop over the starting points.
            for (int i=0, posl=0; i < pts.length; i++)
                if (! buff[pts[i][1]][pts[i][0]] && lo <= image[pts[i][1]][pts[i][0]] && image[pts[i][1]][pts[i][0]] <= hi)
                {
                    // Get the region grown.
                    int[][] reg0=region.conreggro3D(pts[i],lo,hi,image);

                    // Set the buffer entry.
                    for (int j=0; j < reg0.length; j++)
                        buff[reg0[j][1]][reg0[j][0]]=true;

                    // Augment the path points and copy the old ones and add the new ones to the new path array.
                    posl+=reg0.length;
                    int[][] out0=new int[posl][];
                    System.arraycopy(out,0,out0,0,out.length);
                    System.arraycopy(reg0,0,out0,out.length,reg0.length);
                    out=out0;
                    System.gc();
                }
        }

        // Return the region array.
        return(out);
    }

    /**
     * @param  mx   the x-size of the image array.
     * @param  my   the y-size of the image array.
     * @param  mz   the z-size of the image array.
     * @param  pts   the starting points for the region growing (pts[i][0] = x, pts[i][1] = z).
     * @param  neighbours   the number of neighbours (6, 18, 26).
     * @param  diameter   the constraint diameter of the balls.
     * @param  lo   the lower threshold of the image array.
     * @param  hi   the upper threshold of the image array.
     * @param  image   the image array.
     * @return   the grown regions points in pts format (pts[i][0] = x, pts[i][1] = z).
     */
    public static int[][] conreggro3D(
        int    mx,
        int    my,
        int    mz,
        int[][] pts,
        int    neighbours,
        double diameter,
        double lo,
        double hi,
        double[][] image
        )
    {
        // Start the programm.
        int[][] out=new int[0][];

        // Create the buffer mask.
        boolean[][] buff=new boolean[mz][mx*my];

        if (diameter <= 0)
        {
            // Allocate and create the neighbours structures for region growing.
            xnn2RegGrow3D region=new xnn2RegGrow3D(mx,my,mz,neighbours);

            // Loop over the starting points.
            for (int i=0, posl=0; i < pts.length; i++)
                if (! buff[pts[i][1]][pts[i][0]] && lo <= image[pts[i][1]][pts[i][0]] && image[pts[i][1]][pts[i][0]] <= hi)
                {
                    // Get the region grown.
                    int[][] reg0=region.reggro3D(pts[i],lo,hi,image);

                    // Set the buffer entry.
                    for (int j=0; j < reg0.length; j++)
                        buff[reg0[j][1]][reg0[j][0]]=true;

                    // Augment the path points and copy the old ones and add the new ones to the new path array.
                    posl+=reg0.length;
                    int[][] out0=new int[posl][];
                    System.arraycopy(out,0,out0,0,out.length);
                    System.arraycopy(reg0,0,out0,out.length,reg0.length);
                    out=out0;
                    System.gc();
                }
        }
        else
        {
            // Allocate and create the neighbours structures for region growing.
            xnn2RegGrow3D region=new xnn2RegGrow3D(mx,my,mz,neighbours,diameter);

            // Loop over the starting points.
            for (int i=0, posl=0; i < pts.length; i++)
                if (! buff[pts[i][1]][pts[i][0]] && lo <= image[pts[i][1]][pts[i][0]] && image[pts[i][1]][pts[i][0]] <= hi)
                {
                    // Get the region grown.
                    int[][] reg0=region.conreggro3D(pts[i],lo,hi,image);

                    // Set the buffer entry.
                    for (int j=0; j < reg0.length; j++)
                        buff[reg0[j][1]][reg0[j][0]]=true;

                    // Augment the path points and copy the old ones and add the new ones to the new path array.
                    posl+=reg0.length;
                    int[][] out0=new int[posl][];
                    System.arraycopy(out,0,out0,0,out.length);
                    System.arraycopy(reg0,0,out0,out.length,reg0.length);
                    out=out0;
                    System.gc();
                }
        }

        // Return the region array.
        return(out);
    }

    /**
     * @param  mx   the x-size of the mask array.
     * @param  my   the y-size of the mask array.
     * @param  mz   the z-size of the mask array.
     * @param  pt   the starting point for the region growing (pt[0] = x, pt[1] = z).
     * @param  neighbours   the number of neighbours (6, 18, 26).
     * @param  diameter   the constraint diameter of the balls.
     * @param  mask   the thresholded mask array.
     * @return   the grown regions points in pts format (pts[i][0] = x, pts[i][1] = z).
     */
    public static int[][] conreggro3D(
        int    mx,
        int    my,
        int    mz,
        int[] pt,
        int    neighbours,
        double diameter,
        Object mask
        )
    {
        // Check the mask type.
        if (! (mask instanceof boolean[][]) && ! (mask instanceof byte[][]))
            throw new IllegalArgumentException("image type not supported");

        // Get the region grown.
        int[][] regr=(int[][])null;
        if (diameter <= 0)
        {
            // Allocate and create the neighbours structures for region growing.
            xnn2RegGrow3D region=new xnn2RegGrow3D(mx,my,mz,neighbours);
            if (mask instanceof boolean[][])
                regr=region.reggro3D(pt,(boolean[][])mask);
            else if (mask instanceof byte[][])
                regr=region.reggro3D(pt,(byte[][])mask);
        }
        else
        {
            // Allocate and create the neighbours structures for region growing.
            xnn2RegGrow3D region=new xnn2RegGrow3D(mx,my,mz,neighbours,diameter);
            if (mask instanceof boolean[][])
                regr=region.conreggro3D(pt,(boolean[][])mask);
            else if (mask instanceof byte[][])
                regr=region.conreggro3D(pt,(byte[][])mask);
        }

        // Return the region array.
        return(regr);
    }

    /**
     * @param  mx   the x-size of the image array.
     * @param  my   the y-size of the image array.
     * @param  mz   the z-size of the image array.
     * @param  pt   the starting point for the region growing (pt[0] = x, pt[1] = z).
     * @param  neighbours   the number of neighbours (6, 18, 26).
     * @param  diameter   the constraint diameter of the balls.
     * @param  lo   the lower threshold of the image array.
     * @param  hi   the upper threshold of the image array.
     * @param  image   the image array.
     * @return   the grown regions points in pts format (pts[i][0] = x, pts[i][1] = z).
     */
    public static int[][] conreggro3D(
        int    mx,
        int    my,
        int    mz,
        int[] pt,
        int    neighbours,
        double diameter,
        int    lo,
        int    hi,
        int[][] image
        )
    {
        // Get the region grown.
        int[][] regr=(int[][])null;
        if (diameter <= 0)
        {

            // Allocate and create the neighbours structures for region growing.
            xnn2RegGrow3D region=new xnn2RegGrow3D(mx,my,mz,neighbours);
            regr=region.reggro3D(pt,lo,hi,image);
        }
        else
        {
            // Allocate and create the neighbours structures for region growing.
            xnn2RegGrow3D region=new xnn2RegGrow3D(mx,my,mz,neighbours,diameter);
            regr=region.conreggro3D(pt,lo,hi,image);
        }

        // Return the region array.
        return(regr);
    }

    /**
     * @param  mx   the x-size of the image array.
     * @param  my   the y-size of the image array.
     * @param  mz   the z-size of the image array.
     * @param  pt   the starting point for the region growing (pt[0] = x, pt[1] = z).
     * @param  neighbours   the number of neighbours (6, 18, 26).
     * @param  diameter   the constraint diameter of the balls.
     * @param  lo   the lower threshold of the image array.
     * @param  hi   the upper threshold of the image array.
     * @param  image   the image array.
     * @return   the grown regions points in pts format (pts[i][0] = x, pts[i][1] = z).
     */
    public static int[][] conreggro3D(
        int    mx,
        int    my,
        int    mz,
        int[] pt,
        int    neighbours,
        double diameter,
        double lo,
        double hi,
        Object image
        )
    {
        // Check the mask type.
        if (! (image instanceof float[][]) && ! (image instanceof double[][]))
            throw new IllegalArgumentException("image type not supported");

        // Get the region grown.
        int[][] regr=(int[][])null;
        if (diameter <= 0)
        {
            // Allocate and create the neighbours structures for region growing.
            xnn2RegGrow3D region=new xnn2RegGrow3D(mx,my,mz,neighbours);
            if (image instanceof float[][])
                regr=region.reggro3D(pt,lo,hi,(float[][])image);
            else if (image instanceof double[][])
                regr=region.reggro3D(pt,lo,hi,(double[][])image);
        }
        else
        {
            // Allocate and create the neighbours structures for region growing.
            xnn2RegGrow3D region=new xnn2RegGrow3D(mx,my,mz,neighbours,diameter);
            if (image instanceof float[][])
                regr=region.conreggro3D(pt,lo,hi,(float[][])image);
            else if (image instanceof double[][])
                regr=region.conreggro3D(pt,lo,hi,(double[][])image);
        }

        // Return the region array.
        return(regr);
    }

    /**
     * @param  reg   the region information array.
     * @param  buff   the buffer mask.
     */
    public static void regenerateBwBuf(boolean[][] buff,int[][] reg)
    {
        // Generate the black and white buffer.
        for (int i=0; i < reg.length; i++)
            buff[reg[i][1]][reg[i][0]]=false;
    }

    /**
     * @param  pt   the starting point for the region growing (pt[0] = x, pt[1] = z).
     * @param  mask   the thresholded mask array.
     * @return   the grown region points in pts format (pts[i][0] = x, pts[i][1] = z).
     */
    public int[][] reggro3D(
        int[] pt,
        boolean[][] mask
        )
    {
        // Start the programm.
        return(reggro3D(pt,mask,(boolean[][])null));
    }

    /**
     * @param  pt   the starting point for the region growing (pt[0] = x, pt[1] = z).
     * @param  mask   the thresholded mask array.
     * @param  buff   the buffer mask.
     * @return   the grown region points in pts format (pts[i][0] = x, pts[i][1] = z).
     */
    public int[][] reggro3D(
        int[] pt,
        boolean[][] mask,
        boolean[][] buff
        )
    {
        // Allocate the 3D stack.
        if (sxyz==null) {createNeighbours(neighbours);}
        stack=new Vector();

        // Used the buffer mask if it is set.
        if (buff == null)
            buff=new boolean[mz][mx*my];

        // Allocate the region vector and the points.
        Vector pts=new Vector();
        int[] pt0=null;
        int[] pt1=null;
        int num=0;

        // Initialize the region growing algorithm.
        if (mask[pt[1]][pt[0]])
        {
            num++;
            pt1=pt;
            pts.add(pt1);
            // A point is marked when it is pushed, not when it is popped. This keeps any voxel
            // from entering the queue twice when it is reachable from several neighbours.
            buff[pt1[1]][pt1[0]]=true;
            stackPush(pt1);

            // Do the region growing.
            while (stack.size() > 0)
            {
                // Get the neighbour points.
                pt1=stackPop();
                nhSetWalkerLocation(pt1);
                while((pt0=nhGetNextInboundsNeighbor()) != null)
                    if (! buff[pt0[1]][pt0[0]] && mask[pt0[1]][pt0[0]])
                    {
                        // Add the point to the stack, the region vector and augment the number of path points.
                        stackPush(pt0);
                        num++;
                        // The returned array holds the very pt objects it was given and the new
                        // neighbour arrays, with the seed first.
                        pts.add(pt0);
                        buff[pt0[1]][pt0[0]]=true;
                    }
            }
        }

        // Convert the path vector to the path array.
        int[][] out=new int[num][];
        for (int i=0; i < num; i++)
            out[i]=(int[])pts.get(i);

        // Return the region array.
        return(out);
    }

    /**
     * @param  pt   the starting point for the region growing (pt[0] = x, pt[1] = z).
     * @param  image   the image array.
     * @return   the grown region points in pts format (pts[i][0] = x, pts[i][1] = z).
     */
    public int[][] reggro3D(
        int[] pt,
        byte[][] image
        )
    {
        // Start the programm.
        return(reggro3D(pt,image,(boolean[][])null));
    }

    /**
     * @param  pt   the starting point for the region growing (pt[0] = x, pt[1] = z).
     * @param  image   the image array.
     * @param  buff   the buffer mask.
     * @return   the grown region points in pts format (pts[i][0] = x, pts[i][1] = z).
     */
    public int[][] reggro3D(
        int[] pt,
        byte[][] image,
        boolean[][] buff
        )
    {
        // Allocate the 3D stack.
        if (sxyz==null) {createNeighbours(neighbours);}
        if (buff == null)
            buff=new boolean[mz][mx*my];

        stack=new Vector();

        // Allocate the region vector and the points.
        Vector pts=new Vector();
        int[] pt0=null;
        int[] pt1=null;
        int num=0;

        // Initialize the region growing algorithm.

        if (image[pt[1]][pt[0]]!=0)
        {
            num++;
            pt1=pt;
            pts.add(pt1);
            buff[pt1[1]][pt1[0]]=true;
            stackPush(pt1);

            // Do the region growing.
            while (stack.size() > 0)
            {
                // Get the neighbour points.
                pt1=stackPop();
                nhSetWalkerLocation(pt1);
                while((pt0=nhGetNextInboundsNeighbor()) != null)
                    if (! buff[pt0[1]][pt0[0]] && image[pt0[1]][pt0[0]] != 0)
                    {
                        // Add the point to the stack, the region vector and augment the number of path points.
                        stackPush(pt0);
                        num++;
                        pts.add(pt0);
                        buff[pt0[1]][pt0[0]]=true;
                    }
            }
        }

        // Convert the path vector to the path array.
        int[][] out=new int[num][];
        for (int i=0; i < num; i++)
            out[i]=(int[])pts.get(i);

        // Return the region array.
        return(out);
    }

    /**
     * @param  pt   the starting point for the region growing (pt[0] = x, pt[1] = z).
     * @param  lo   the lower threshold of the image array.
     * @param  hi   the upper threshold of the image array.
     * @param  image   the image array.
     * @return   the grown region points in pts format (pts[i][0] = x, pts[i][1] = z).
     */
    public int[][] reggro3D(
        int[] pt,
        int lo,
        int hi,
        int[][] image
        )
    {
        // Start the programm.
        return(reggro3D(pt,lo,hi,image,(boolean[][])null));
    }

    /**
     * @param  pt   the starting point for the region growing (pt[0] = x, pt[1] = z).
     * @param  lo   the lower threshold of the image array.
     * @param  hi   the upper threshold of the image array.
     * @param  image   the image array.
     * @param  buff   the buffer mask.
     * @return   the grown region points in pts format (pts[i][0] = x, pts[i][1] = z).
     */
    public int[][] reggro3D(
        int[] pt,
        int lo,
        int hi,
        int[][] image,
        boolean[][] buff
        )
    {
        // Allocate the 3D stack.
        if (sxyz==null) {createNeighbours(neighbours);}
        stack=new Vector();

        // Set the buffer if it is not set.
        if (buff == null)
            buff=new boolean[mz][mx*my];

        // Allocate the region vector and the points.
        Vector pts=new Vector();
        int[] pt0=null;
        int[] pt1=null;
        int num=0;

        // Initialize the region growing algorithm.

        if (lo <= image[pt[1]][pt[0]] && image[pt[1]][pt[0]] <= hi)
        {
            num++;
            pt1=pt;
            pts.add(pt1);
            buff[pt1[1]][pt1[0]]=true;
            stackPush(pt1);

            // Do the region growing.
            while (stack.size() > 0)
            {
                // Get the neighbour points.
                pt1=stackPop();
                nhSetWalkerLocation(pt1);
                while((pt0=nhGetNextInboundsNeighbor()) != null)
                    if (! buff[pt0[1]][pt0[0]] && lo <= image[pt0[1]][pt0[0]] && image[pt0[1]][pt0[0]] <= hi)
                    {
                        // Add the point to the stack, the region vector and augment the number of path points.
                        stackPush(pt0);
                        num++;
                        pts.add(pt0);
                        buff[pt0[1]][pt0[0]]=true;
                    }
            }
        }

        // Convert the path vector to the path array.
        int[][] out=new int[num][];
        for (int i=0; i < num; i++)
            out[i]=(int[])pts.get(i);

        // Return the region array.
        return(out);
    }

    /**
     * @param  pt   the starting point for the region growing (pt[0] = x, pt[1] = z).
     * @param  lo   the lower threshold of the image array.
     * @param  hi   the upper threshold of the image array.
     * @param  image   the image array.
     * @return   the grown region points in pts format (pts[i][0] = x, pts[i][1] = z).
     */
    public int[][] reggro3D(
        int[] pt,
        double lo,
        double hi,
        float[][] image
        )
    {
        // Start the programm.
        return(reggro3D(pt,lo,hi,image,(boolean[][])null));
    }

    /**
     * @param  pt   the starting point for the region growing (pt[0] = x, pt[1] = z).
     * @param  lo   the lower threshold of the image array.
     * @param  hi   the upper threshold of the image array.
     * @param  image   the image array.
     * @param  buff   the buffer mask.
     * @return   the grown region points in pts format (pts[i][0] = x, pts[i][1] = z).
     */
    public int[][] reggro3D(
        int[] pt,
        double lo,
        double hi,
        float[][] image,
        boolean[][] buff
        )
    {
        // Allocate the 3D stack.
        if (sxyz==null) {createNeighbours(neighbours);}
        stack=new Vector();

        // Set the buffer if it is not set.
        if (buff == null)
            buff=new boolean[mz][mx*my];

        // Allocate the region vector and the points.
        Vector pts=new Vector();
        int[] pt0=null;
        int[] pt1=null;
        int num=0;

        // Initialize the region growing algorithm.

        if (lo <= image[pt[1]][pt[0]] && image[pt[1]][pt[0]] <= hi)
        {
            num++;
            pt1=pt;
            pts.add(pt1);
            buff[pt1[1]][pt1[0]]=true;
            stackPush(pt1);

            // Do the region growing.
            while (stack.size() > 0)
            {
                // Get the neighbour points.
                pt1=stackPop();
                nhSetWalkerLocation(pt1);
                while((pt0=nhGetNextInboundsNeighbor()) != null)
                    if (! buff[pt0[1]][pt0[0]] && lo <= image[pt0[1]][pt0[0]] && image[pt0[1]][pt0[0]] <= hi)
                    {
                        // Add the point to the stack, the region vector and augment the number of path points.
                        stackPush(pt0);
                        num++;
                        pts.add(pt0);
                        buff[pt0[1]][pt0[0]]=true;
                    }
            }
        }

        // Convert the path vector to the path array.
        int[][] out=new int[num][];
        for (int i=0; i < num; i++)
            out[i]=(int[])pts.get(i);

        // Return the region array.
        return(out);
    }

    /**
     * @param  pt   the starting point for the region growing (pt[0] = x, pt[1] = z).
     * @param  lo   the lower threshold of the image array.
     * @param  hi   the upper threshold of the image array.
     * @param  image   the image array.
     * @return   the grown region points in pts format (pts[i][0] = x, pts[i][1] = z).
     */
    public int[][] reggro3D(
        int[] pt,
        double lo,
        double hi,
        double[][] image
        )
    {
        // Start the programm.
        return(reggro3D(pt,lo,hi,image,(boolean[][])null));
    }

    /**
     * @param  pt   the starting point for the region growing (pt[0] = x, pt[1] = z).
     * @param  lo   the lower threshold of the image array.
     * @param  hi   the upper threshold of the image array.
     * @param  image   the image array.
     * @param  buff   the buffer mask.
     * @return   the grown region points in pts format (pts[i][0] = x, pts[i][1] = z).
     */
    public int[][] reggro3D(
        int[] pt,
        double lo,
        double hi,
        double[][] image,
        boolean[][] buff
        )
    {
        // Allocate the 3D stack.
        if (sxyz==null) {createNeighbours(neighbours);}
        stack=new Vector();

        // Set the buffer if it is not set.
        if (buff == null)
            buff=new boolean[mz][mx*my];

        // Allocate the region vector and the points.
        Vector pts=new Vector();
        int[] pt0=null;
        int[] pt1=null;
        int num=0;

        // Initialize the region growing algorithm.

        if (lo <= image[pt[1]][pt[0]] && image[pt[1]][pt[0]] <= hi)
        {
            num++;
            pt1=pt;
            pts.add(pt1);
            buff[pt1[1]][pt1[0]]=true;
            stackPush(pt1);

            // Do the region growing.
            while (stack.size() > 0)
            {
                // Get the neighbour points.
                pt1=stackPop();
                nhSetWalkerLocation(pt1);
                while((pt0=nhGetNextInboundsNeighbor()) != null)
                    if (! buff[pt0[1]][pt0[0]] && lo <= image[pt0[1]][pt0[0]] && image[pt0[1]][pt0[0]] <= hi)
                    {
                        // Add the point to the stack, the region vector and augment the number of path points.
                        stackPush(pt0);
                        num++;
                        pts.add(pt0);
                        buff[pt0[1]][pt0[0]]=true;
                    }
            }
        }

        // Convert the path vector to the path array.
        int[][] out=new int[num][];
        for (int i=0; i < num; i++)
            out[i]=(int[])pts.get(i);

        // Return the region array.
        return(out);
    }

    /**
     * @param  pt   the starting point for the constrained region growing (pt[0] = x, pt[1] = z).
     * @param  mask   the thresholded mask array.
     * @return   the grown region points in pts format (pts[i][0] = x, pts[i][1] = z).
     */
    public int[][] conreggro3D(
        int[] pt,
        boolean[][] mask
        )
    {
        // Start the programm.
        return(conreggro3D(pt,mask,(boolean[][])null));
    }

    /**
     * @param  pt   the starting point for the constrained region growing (pt[0] = x, pt[1] = z).
     * @param  mask   the thresholded mask array.
     * @param  buff   the buffer mask.
     * @return   the grown region points in pts format (pts[i][0] = x, pts[i][1] = z).
     */
    public int[][] conreggro3D(
        int[] pt,
        boolean[][] mask,
        boolean[][] buff
        )
    {
        // Get the x-part of the starting point.
        int x=pt[0]%mx;

        // Get the y-part of the starting point.
        int y=pt[0]/mx;

        // Get the z-part of the starting point.
        int z=pt[1];

        // Allocate the 3D stack.
        stack=new Vector();

        // Used the buffer mask if it is set.
        if (buff == null)
            buff=new boolean[mz][mx*my];

        // Allocate the region vector and the points.
        Vector pts=new Vector();
        int[][] pt0=null;
        int[] pt1=null;
        int num=0;

        // Initialize the constricred region growing algorithm.
        if (checkBall0(new int[][]{{pt[0],pt[1]},{x,y,z}},mask))
        {
            num++;
            pt1=pt;
            pts.add(new int[][]{{pt[0],pt[1]},{x,y,z}});
            buff[pt1[1]][pt1[0]]=true;
            // Only the {index, z} part is pushed. The walker decodes x and y again from the index.
            stackPush(pt1);

            // Do the constrained region growing.
            while (stack.size() > 0)
            {
                // Get the neighbour points.
                pt1=stackPop();
                nhSetWalkerLocation(pt1);
                // During ball growing, buff marks ball centres already visited. Afterwards the
                // same buffer is reused as the union of balls.
                while((pt0=nnhGetNextInboundsNeighbor()) != null)
                    if (! buff[pt0[0][1]][pt0[0][0]] && checkBall(pt0,mask))
                    {
                         // Add the point to the stack, the region vector and augment the number of path points.
                        stackPush(pt0[0]);
                        num++;
                        pts.add(pt0);
                        buff[pt0[0][1]][pt0[0][0]]=true;
                    }

                // Perform a thread sleep every 1000 voxels to avoid freezing.
                if (num%1000 == 0)
                    try
                    {
                        java.lang.Thread.sleep(0);
                    }
                    catch (InterruptedException ie)
                    {Thread.currentThread().interrupt(); return((int[][])null);}
            }
        }

        // Fill the first ball.
        if (num > 0)
            fillBall0((int[][])pts.get(0),buff);

        // Restore the balls.
        for (int i=1; i < num; i++)
            fillBall((int[][])pts.get(i),buff);

        // Get the region grown.
        int[][] out=reggro3D(pt,buff);

        // Return the region array.
        return(out);
    }

    /**
     * @param  pt   the starting point for the constrained region growing (pt[0] = x, pt[1] = z).
     * @param  image   the image array.
     * @return   the grown region points in pts format (pts[i][0] = x, pts[i][1] = z).
     */
    public int[][] conreggro3D(
        int[] pt,
        byte[][] image
        )
    {
        // Start the programm.
        return(conreggro3D(pt,image,(boolean[][])null));
    }

    /**
     * @param  pt   the starting point for the constrained region growing (pt[0] = x, pt[1] = z).
     * @param  image   the image array.
     * @param  buff   the buffer mask.
     * @return   the grown region points in pts format (pts[i][0] = x, pts[i][1] = z).
     */
    public int[][] conreggro3D(
        int[] pt,
        byte[][] image,
        boolean[][] buff
        )
    {
        // Get the x-part of the starting point.
        int x=pt[0]%mx;

        // Get the y-part of the starting point.
        int y=pt[0]/mx;

        // Get the z-part of the starting point.
        int z=pt[1];

        // Allocate the 3D stack.
        stack=new Vector();

        // Used the buffer mask if it is set.
        if (buff == null)
            buff=new boolean[mz][mx*my];

        // Allocate the region vector and the points.
        Vector pts=new Vector();
        int[][] pt0=null;
        int[] pt1=null;
        int num=0;

        // Initialize the constricred region growing algorithm.
        if (checkBall0(new int[][]{{pt[0],pt[1]},{x,y,z}},image))
        {
            num++;
            pt1=pt;
            pts.add(new int[][]{{pt[0],pt[1]},{x,y,z}});
            buff[pt1[1]][pt1[0]]=true;
            stackPush(pt1);

            // Do the constrained region growing.
            while (stack.size() > 0)
            {
                // Get the neighbour points.
                pt1=stackPop();
                nhSetWalkerLocation(pt1);
                while((pt0=nnhGetNextInboundsNeighbor()) != null)
                    if (! buff[pt0[0][1]][pt0[0][0]] && checkBall(pt0,image))
                    {
                         // Add the point to the stack, the region vector and augment the number of path points.
                        stackPush(pt0[0]);
                        num++;
                        pts.add(pt0);
                        buff[pt0[0][1]][pt0[0][0]]=true;
                    }

                // Perform a thread sleep every 1000 voxels to avoid freezing.
                if (num%1000 == 0)
                    try
                    {
                        java.lang.Thread.sleep(0);
                    }
                    catch (InterruptedException ie)
                    {Thread.currentThread().interrupt(); return((int[][])null);}
            }
        }

        // Fill the first ball.
        if (num > 0)
            fillBall0((int[][])pts.get(0),buff);

        // Restore the balls.
        for (int i=1; i < num; i++)
            fillBall((int[][])pts.get(i),buff);

        // Get the region grown.
        int[][] out=reggro3D(pt,buff);

        // Return the region array.
        return(out);
    }

    /**
     * @param  pt   the starting point for the constrained region growing (pt[0] = x, pt[1] = z).
     * @param  lo   the lower threshold of the image array.
     * @param  hi   the upper threshold of the image array.
     * @param  image   the image array.
     * @return   the grown region points in pts format (pts[i][0] = x, pts[i][1] = z).
     */
    public int[][] conreggro3D(
        int[] pt,
        int lo,
        int hi,
        int[][] image
        )
    {
        // Start the programm.
        return(conreggro3D(pt,lo,hi,image,(boolean[][])null));
    }

    /**
     * @param  pt   the starting point for the constrained region growing (pt[0] = x, pt[1] = z).
     * @param  lo   the lower threshold of the image array.
     * @param  hi   the upper threshold of the image array.
     * @param  image   the image array.
     * @param  buff   the buffer mask.
     * @return   the grown region points in pts format (pts[i][0] = x, pts[i][1] = z).
     */
    public int[][] conreggro3D(
        int[] pt,
        int lo,
        int hi,
        int[][] image,
        boolean[][] buff
        )
    {
        // Get the x-part of the starting point.
        int x=pt[0]%mx;

        // Get the y-part of the starting point.
        int y=pt[0]/mx;

        // Get the z-part of the starting point.
        int z=pt[1];

        // Allocate the 3D stack.
        stack=new Vector();

        // Used the buffer mask if it is set.
        if (buff == null)
            buff=new boolean[mz][mx*my];

        // Allocate the region vector and the points.
        Vector pts=new Vector();
        int[][] pt0=null;
        int[] pt1=null;
        int num=0;

        // Initialize the constrained region growing algorithm.
        if (checkBall0(new int[][]{{pt[0],pt[1]},{x,y,z}},lo,hi,image))
        {
            num++;
            pt1=pt;
            pts.add(new int[][]{{pt[0],pt[1]},{x,y,z}});
            buff[pt1[1]][pt1[0]]=true;
            stackPush(pt1);

            // Do the region growing.
            while (stack.size() > 0)
            {
                // Get the neighbour points.
                pt1=stackPop();
                nhSetWalkerLocation(pt1);
                while((pt0=nnhGetNextInboundsNeighbor()) != null)
                    if (! buff[pt0[0][1]][pt0[0][0]] && checkBall(pt0,lo,hi,image))
                    {
                        // Add the point to the stack, the region vector and augment the number of path points.
                        stackPush(pt0[0]);
                        num++;
                        pts.add(pt0);
                        buff[pt0[0][1]][pt0[0][0]]=true;
                    }
            }
        }

        // Fill the first ball.
        if (num > 0)
            fillBall0((int[][])pts.get(0),buff);

        // Restore the balls.
        for (int i=1; i < num; i++)
            fillBall((int[][])pts.get(i),buff);

        // Get the region grown.
        int[][] out=reggro3D(pt,buff);

        // Return the region array.
        return(out);
    }

    /**
     * @param  pt   the starting point for the constrained region growing (pt[0] = x, pt[1] = z).
     * @param  lo   the lower threshold of the image array.
     * @param  hi   the upper threshold of the image array.
     * @param  image   the image array.
     * @return   the grown region points in pts format (pts[i][0] = x, pts[i][1] = z).
     */
    public int[][] conreggro3D(
        int[] pt,
        double lo,
        double hi,
        float[][] image
        )
    {
        // Start the programm.
        return(conreggro3D(pt,lo,hi,image,(boolean[][])null));
    }

    /**
     * @param  pt   the starting point for the constrained region growing (pt[0] = x, pt[1] = z).
     * @param  lo   the lower threshold of the image array.
     * @param  hi   the upper threshold of the image array.
     * @param  image   the image array.
     * @param  buff   the buffer mask.
     * @return   the grown region points in pts format (pts[i][0] = x, pts[i][1] = z).
     */
    public int[][] conreggro3D(
        int[] pt,
        double lo,
        double hi,
        float[][] image,
        boolean[][] buff
        )
    {
        // Get the x-part of the starting point.
        int x=pt[0]%mx;

        // Get the y-part of the starting point.
        int y=pt[0]/mx;

        // Get the z-part of the starting point.
        int z=pt[1];

        // Allocate the 3D stack.
        stack=new Vector();

        // Used the buffer mask if it is set.
        if (buff == null)
            buff=new boolean[mz][mx*my];

        // Allocate the region vector and the points.
        Vector pts=new Vector();
        int[][] pt0=null;
        int[] pt1=null;
        int num=0;

        // Initialize the constrained region growing algorithm.
        if (checkBall0(new int[][]{{pt[0],pt[1]},{x,y,z}},lo,hi,image))
        {
            num++;
            pt1=pt;
            pts.add(new int[][]{{pt[0],pt[1]},{x,y,z}});
            buff[pt1[1]][pt1[0]]=true;
            stackPush(pt1);

            // Do the region growing.
            while (stack.size() > 0)
            {
                // Get the neighbour points.
                pt1=stackPop();
                nhSetWalkerLocation(pt1);
                while((pt0=nnhGetNextInboundsNeighbor()) != null)
                    if (! buff[pt0[0][1]][pt0[0][0]] && checkBall(pt0,lo,hi,image))
                    {
                         // Add the point to the stack, the region vector and augment the number of path points.
                        stackPush(pt0[0]);
                        num++;
                        pts.add(pt0);
                        buff[pt0[0][1]][pt0[0][0]]=true;
                    }
            }
        }

        // Fill the first ball.
        if (num > 0)
            fillBall0((int[][])pts.get(0),buff);

        // Restore the balls.
        for (int i=1; i < num; i++)
            fillBall((int[][])pts.get(i),buff);

        // Get the region grown.
        int[][] out=reggro3D(pt,buff);

        // Return the region array.
        return(out);
    }

    /**
     * @param  pt   the starting point for the constrained region growing (pt[0] = x, pt[1] = z).
     * @param  lo   the lower threshold of the image array.
     * @param  hi   the upper threshold of the image array.
     * @param  image   the image array.
     * @return   the grown region points in pts format (pts[i][0] = x, pts[i][1] = z).
     */
    public int[][] conreggro3D(
        int[] pt,
        double lo,
        double hi,
        double[][] image
        )
    {
        // Start the programm.
        return(conreggro3D(pt,lo,hi,image,(boolean[][])null));
    }

    /**
     * @param  pt   the starting point for the constrained region growing (pt[0] = x, pt[1] = z).
     * @param  lo   the lower threshold of the image array.
     * @param  hi   the upper threshold of the image array.
     * @param  image   the image array.
     * @param  buff   the buffer mask.
     * @return   the grown region points in pts format (pts[i][0] = x, pts[i][1] = z).
     */
    public int[][] conreggro3D(
        int[] pt,
        double lo,
        double hi,
        double[][] image,
        boolean[][] buff
        )
    {
        // Get the x-part of the starting point.
        int x=pt[0]%mx;

        // Get the y-part of the starting point.
        int y=pt[0]/mx;

        // Get the z-part of the starting point.
        int z=pt[1];

        // Allocate the 3D stack.
        stack=new Vector();

        // Used the buffer mask if it is set.
        if (buff == null)
            buff=new boolean[mz][mx*my];

        // Allocate the region vector and the points.
        Vector pts=new Vector();
        int[][] pt0=null;
        int[] pt1=null;
        int num=0;

        // Initialize the constrained region growing algorithm.
        if (checkBall0(new int[][]{{pt[0],pt[1]},{x,y,z}},lo,hi,image))
        {
            num++;
            pt1=pt;
            pts.add(new int[][]{{pt[0],pt[1]},{x,y,z}});
            buff[pt1[1]][pt1[0]]=true;
            stackPush(pt1);

            // Do the region growing.
            while (stack.size() > 0)
            {
                // Get the neighbour points.
                pt1=stackPop();
                nhSetWalkerLocation(pt1);
                while((pt0=nnhGetNextInboundsNeighbor()) != null)
                    if (! buff[pt0[0][1]][pt0[0][0]] && checkBall(pt0,lo,hi,image))
                    {
                         // Add the point to the stack, the region vector and augment the number of path points.
                        stackPush(pt0[0]);
                        num++;
                        pts.add(pt0);
                        buff[pt0[0][1]][pt0[0][0]]=true;
                    }
            }
        }

        // Fill the first ball.
        if (num > 0)
            fillBall0((int[][])pts.get(0),buff);

        // Restore the balls.
        for (int i=1; i < num; i++)
            fillBall((int[][])pts.get(i),buff);

        // Get the region grown.
        int[][] out=reggro3D(pt,buff);

        // Return the region array.
        return(out);
    }

    /**
     * @param  ptxyz   the point position in the mx,my,mz system.
     * @param  mask  the threshold bitmask.
     * @return   true, the ball positon is OK; false, the ball position is not OK.
     */
    public boolean checkBall0(
            int[][]   ptxyz,
            boolean[][] mask
        )
    {
        boolean ok=true;
        // Ball voxels outside the volume are ignored and do not fail the test. A ball near the
        // border is accepted if its inside part lies in the mask.
        for (int i=0; ok && (i < cnstrxyz.length); i++)
            if (0 <= ptxyz[1][0]+cnstrx[i] && ptxyz[1][0]+cnstrx[i] < mx &&
                0 <= ptxyz[1][1]+cnstry[i] && ptxyz[1][1]+cnstry[i] < my &&
                0 <= ptxyz[1][2]+cnstrz[i] && ptxyz[1][2]+cnstrz[i] < mz &&
                ! mask[ptxyz[0][1]+cnstrxyz[i][1]][ptxyz[0][0]+cnstrxyz[i][0]]
            ) ok=false;

        return(ok);
    }

    /**
     * @param  ptxyz   the point position in the mx,my,mz system.
     * @param  image   the image bit mask.
     * @return   true, the ball positon is OK; false, the ball position is not OK.
     */
    public boolean checkBall0(
            int[][]   ptxyz,
            byte[][] image
        )
    {
        boolean ok=true;
        for (int i=0; ok && (i < cnstrxyz.length); i++)
            if (0 <= ptxyz[1][0]+cnstrx[i] && ptxyz[1][0]+cnstrx[i] < mx &&
                0 <= ptxyz[1][1]+cnstry[i] && ptxyz[1][1]+cnstry[i] < my &&
                0 <= ptxyz[1][2]+cnstrz[i] && ptxyz[1][2]+cnstrz[i] < mz &&
                image[ptxyz[0][1]+cnstrxyz[i][1]][ptxyz[0][0]+cnstrxyz[i][0]] == 0
            ) ok=false;

        return(ok);
    }

    /**
     * @param  ptxyz   the point position in the mx,my,mz system.
     * @param  lo  the lower intensity threshold.
     * @param  hi  the upper intensity threshold.
     * @param  image   the image array.
     * @return   true, the ball positon is OK; false, the ball position is not OK.
     */
    public boolean checkBall0(
            int[][]   ptxyz,
            int      lo,
            int      hi,
            int[][] image
        )
    {
        boolean ok=true;
        for (int i=0; ok && (i < cnstrxyz.length); i++)
            if (0 <= ptxyz[1][0]+cnstrx[i] && ptxyz[1][0]+cnstrx[i] < mx &&
                0 <= ptxyz[1][1]+cnstry[i] && ptxyz[1][1]+cnstry[i] < my &&
                0 <= ptxyz[1][2]+cnstrz[i] && ptxyz[1][2]+cnstrz[i] < mz &&
                (lo > image[ptxyz[0][1]+cnstrxyz[i][1]][ptxyz[0][0]+cnstrxyz[i][0]] ||
                image[ptxyz[0][1]+cnstrxyz[i][1]][ptxyz[0][0]+cnstrxyz[i][0]] > hi)
            ) ok=false;

        return(ok);
    }

    /**
     * @param  ptxyz   the point position in the mx,my,mz system.
     * @param  lo  the lower intensity threshold.
     * @param  hi  the upper intensity threshold.
     * @param  image   the image array.
     * @return   true, the ball positon is OK; false, the ball position is not OK.
     */
    public boolean checkBall0(
            int[][]   ptxyz,
            double   lo,
            double hi,
            float[][] image
        )
    {
        boolean ok=true;
        for (int i=0; ok && (i < cnstrxyz.length); i++)
            if (0 <= ptxyz[1][0]+cnstrx[i] && ptxyz[1][0]+cnstrx[i] < mx &&
                0 <= ptxyz[1][1]+cnstry[i] && ptxyz[1][1]+cnstry[i] < my &&
                0 <= ptxyz[1][2]+cnstrz[i] && ptxyz[1][2]+cnstrz[i] < mz &&
                (!(lo <= image[ptxyz[0][1]+cnstrxyz[i][1]][ptxyz[0][0]+cnstrxyz[i][0]]) ||
                !(image[ptxyz[0][1]+cnstrxyz[i][1]][ptxyz[0][0]+cnstrxyz[i][0]] <= hi))
            ) ok=false;

        return(ok);
    }

    /**
     * @param  ptxyz   the point position in the mx,my,mz system.
     * @param  lo  the lower intensity threshold.
     * @param  hi  the upper intensity threshold.
     * @param  image   the image array.
     * @return   true, the ball positon is OK; false, the ball position is not OK.
     */
    public boolean checkBall0(
            int[][]   ptxyz,
            double   lo,
            double hi,
            double[][] image
        )
    {
        boolean ok=true;
        for (int i=0; ok && (i < cnstrxyz.length); i++)
            if (0 <= ptxyz[1][0]+cnstrx[i] && ptxyz[1][0]+cnstrx[i] < mx &&
                0 <= ptxyz[1][1]+cnstry[i] && ptxyz[1][1]+cnstry[i] < my &&
                0 <= ptxyz[1][2]+cnstrz[i] && ptxyz[1][2]+cnstrz[i] < mz &&
                (!(lo <= image[ptxyz[0][1]+cnstrxyz[i][1]][ptxyz[0][0]+cnstrxyz[i][0]]) ||
                !(image[ptxyz[0][1]+cnstrxyz[i][1]][ptxyz[0][0]+cnstrxyz[i][0]] <= hi))
            ) ok=false;

        return(ok);
    }

    /**
     * @param  ptxyz   the point position in the mx,my,mz system.
     * @param  mask  the threshold bitmask.
     * @return   true, the ball positon is OK; false, the ball position is not OK.
     */
    public boolean checkBall(
        int[][] ptxyz,
        boolean[][] mask
        )
    {
        // Index 3 is set only on points made by nnhGetNextInboundsNeighbor. The seed carries no
        // index 3 and is checked with checkBall0 instead.
        int n=ptxyz[1][3];
        boolean ok=true;
        // Only the voxels that are new compared with the previous ball are tested. This holds only
        // because the neighbour ball was accepted before this point was reached.
        for (int i=0; ok && (i < pcnstrxyz[n].length); i++)
            if (0 <= ptxyz[1][0]+pcnstrx[n][i] && ptxyz[1][0]+pcnstrx[n][i] < mx &&
                0 <= ptxyz[1][1]+pcnstry[n][i] && ptxyz[1][1]+pcnstry[n][i] < my &&
                0 <= ptxyz[1][2]+pcnstrz[n][i] && ptxyz[1][2]+pcnstrz[n][i] < mz &&
                ! mask[ptxyz[0][1]+pcnstrxyz[n][i][1]][ptxyz[0][0]+pcnstrxyz[n][i][0]]
            ) ok=false;

        return(ok);
    }

    /**
     * @param  ptxyz   the point position in the mx,my,mz system.
     * @param  image  the image bitmask.
     * @return   true, the ball positon is OK; false, the ball position is not OK.
     */
    public boolean checkBall(
        int[][] ptxyz,
        byte[][] image
        )
    {
        int n=ptxyz[1][3];
        boolean ok=true;
        for (int i=0; ok && (i < pcnstrxyz[n].length); i++)
            if (0 <= ptxyz[1][0]+pcnstrx[n][i] && ptxyz[1][0]+pcnstrx[n][i] < mx &&
                0 <= ptxyz[1][1]+pcnstry[n][i] && ptxyz[1][1]+pcnstry[n][i] < my &&
                0 <= ptxyz[1][2]+pcnstrz[n][i] && ptxyz[1][2]+pcnstrz[n][i] < mz &&
                image[ptxyz[0][1]+pcnstrxyz[n][i][1]][ptxyz[0][0]+pcnstrxyz[n][i][0]] == 0
            ) ok=false;

        return(ok);
    }

    /**
     * @param  ptxyz   the point position in the mx,my,mz system.
     * @param  lo  the lower intensity threshold.
     * @param  hi  the upper intensity threshold.
     * @param  image   the image array.
     * @return   true, the ball positon is OK; false, the ball position is not OK.
     */
    public boolean checkBall(
        int[][] ptxyz,
        int lo,
        int hi,
        int[][] image
        )
    {
        int n=ptxyz[1][3];
        boolean ok=true;
        for (int i=0; ok && (i < pcnstrxyz[n].length); i++)
            if (0 <= ptxyz[1][0]+pcnstrx[n][i] && ptxyz[1][0]+pcnstrx[n][i] < mx &&
                0 <= ptxyz[1][1]+pcnstry[n][i] && ptxyz[1][1]+pcnstry[n][i] < my &&
                0 <= ptxyz[1][2]+pcnstrz[n][i] && ptxyz[1][2]+pcnstrz[n][i] < mz &&
                (lo > image[ptxyz[0][1]+pcnstrxyz[n][i][1]][ptxyz[0][0]+pcnstrxyz[n][i][0]] ||
                image[ptxyz[0][1]+pcnstrxyz[n][i][1]][ptxyz[0][0]+pcnstrxyz[n][i][0]] > hi)
            ) ok=false;

        return(ok);
    }

    /**
     * @param  ptxyz   the point position in the mx,my,mz system.
     * @param  lo  the lower intensity threshold.
     * @param  hi  the upper intensity threshold.
     * @param  image   the image array.
     * @return   true, the ball positon is OK; false, the ball position is not OK.
     */
    public boolean checkBall(
        int[][] ptxyz,
        double lo,
        double hi,
        float[][] image
        )
    {
        int n=ptxyz[1][3];
        boolean ok=true;
        for (int i=0; ok && (i < pcnstrxyz[n].length); i++)
            if (0 <= ptxyz[1][0]+pcnstrx[n][i] && ptxyz[1][0]+pcnstrx[n][i] < mx &&
                0 <= ptxyz[1][1]+pcnstry[n][i] && ptxyz[1][1]+pcnstry[n][i] < my &&
                0 <= ptxyz[1][2]+pcnstrz[n][i] && ptxyz[1][2]+pcnstrz[n][i] < mz &&
                (!(lo <= image[ptxyz[0][1]+pcnstrxyz[n][i][1]][ptxyz[0][0]+pcnstrxyz[n][i][0]]) ||
                !(image[ptxyz[0][1]+pcnstrxyz[n][i][1]][ptxyz[0][0]+pcnstrxyz[n][i][0]] <= hi))
            ) ok=false;

        return(ok);
    }

    /**
     * @param  ptxyz   the point position in the mx,my,mz system.
     * @param  lo  the lower intensity threshold.
     * @param  hi  the upper intensity threshold.
     * @param  image   the image array.
     * @return   true, the ball positon is OK; false, the ball position is not OK.
     */
    public boolean checkBall(
        int[][] ptxyz,
        double lo,
        double hi,
        double[][] image
        )
    {
        int n=ptxyz[1][3];
        boolean ok=true;
        for (int i=0; ok && (i < pcnstrxyz[n].length); i++)
            if (0 <= ptxyz[1][0]+pcnstrx[n][i] && ptxyz[1][0]+pcnstrx[n][i] < mx &&
                0 <= ptxyz[1][1]+pcnstry[n][i] && ptxyz[1][1]+pcnstry[n][i] < my &&
                0 <= ptxyz[1][2]+pcnstrz[n][i] && ptxyz[1][2]+pcnstrz[n][i] < mz &&
                (!(lo <= image[ptxyz[0][1]+pcnstrxyz[n][i][1]][ptxyz[0][0]+pcnstrxyz[n][i][0]]) ||
                !(image[ptxyz[0][1]+pcnstrxyz[n][i][1]][ptxyz[0][0]+pcnstrxyz[n][i][0]] <= hi))
            ) ok=false;

        return(ok);
    }

    /**
     * @param  ptxyz    the point position in the mx,my,mz system.
     * @param  mask     the bitmask buffer.
     */
    public void fillBall0(
        int[][]   ptxyz,
        boolean[][] mask
    )
    {
        // This marks the whole seed ball in the buffer. Out-of-volume offsets are skipped, using
        // the same bounds test as checkBall0.
        for (int i=0; i < cnstrxyz.length; i++)
            if (0 <= ptxyz[1][0]+cnstrx[i] && ptxyz[1][0]+cnstrx[i] < mx &&
                0 <= ptxyz[1][1]+cnstry[i] && ptxyz[1][1]+cnstry[i] < my &&
                0 <= ptxyz[1][2]+cnstrz[i] && ptxyz[1][2]+cnstrz[i] < mz
            )
                mask[ptxyz[0][1]+cnstrxyz[i][1]][ptxyz[0][0]+cnstrxyz[i][0]]=true;
    }

    /**
     * @param  ptxyz    the point position in the mx,my,mz system.
     * @param  mask     the bitmask buffer.
     */
    public void fillBall(
        int[][] ptxyz,
        boolean[][] mask
        )
    {
        // This marks only the new-voxel subset. It is enough because the previous ball along the
        // growth path was marked by an earlier call.
        int n=ptxyz[1][3];
        for (int i=0; i < pcnstrxyz[n].length; i++)
            if (0 <= ptxyz[1][0]+pcnstrx[n][i] && ptxyz[1][0]+pcnstrx[n][i] < mx &&
                0 <= ptxyz[1][1]+pcnstry[n][i] && ptxyz[1][1]+pcnstry[n][i] < my &&
                0 <= ptxyz[1][2]+pcnstrz[n][i] && ptxyz[1][2]+pcnstrz[n][i] < mz
            ) mask[ptxyz[0][1]+pcnstrxyz[n][i][1]][ptxyz[0][0]+pcnstrxyz[n][i][0]]=true;
    }

    /**
     * @param  pt   the point to be added.
     */
    private void stackPush(
        int[] pt
        )
    {
        // add the point to the stack.
        stack.add(pt);
    }

    /**
     * @return   the point from the stack.
     */
    private int[] stackPop(
        )
    {
        // Get the point from the stack.
        int[] pt=(int[])stack.get(0);
        // Points are taken from the front of the Vector, so the growing runs first-in first-out
        // (breadth-first). Each removal shifts the rest, so the cost grows with the queue length.
        stack.remove(0);

        // Return the point.
        return(pt);
    }

    /**
     * @param  pt   the point to be set.
     */
    private void nhSetWalkerLocation(
        int[] pt
        )
    {
        // The point's in-slice index is split into x = index % mx and y = index / mx. For example,
        // with mx=100 the index 205 gives x=5 and y=2.
        wx=pt[0]%mx;
        wy=pt[0]/mx;
        wz=pt[1];
        // A cloned copy is kept so the walker's origin does not change if the caller alters the
        // pushed array.
        wxyz=(int[])pt.clone();
        wpos=0;
    }

    /**
     * @return   the neigbours from the point.
     */
    private int[] nhGetNextInboundsNeighbor(
        )
    {
        int vx, vy, vz;
        int[] xyz;
        while (wpos < sx.length)
        {
            vx=wx+sx[wpos];
            vy=wy+sy[wpos];
            vz=wz+sz[wpos];
            // The post-increment of wpos sits inside this expression, so wpos advances exactly
            // once per candidate step, whether the step is in bounds or not.
            xyz=new int[]{wxyz[0]+sxyz[wpos][0],wxyz[1]+sxyz[wpos++][1]};
            // The bounds are tested on decoded x,y,z and not on the linear index, because the
            // linear index can wrap into a neighbouring row and still be in range.
            if (0 <= vx && vx < mx && 0 <= vy && vy < my && 0 <= vz && vz < mz)
                return(xyz);
        }
        return(null);
    }

    /**
     * @return   the neigbours from the point.
     */
    private int[][] nnhGetNextInboundsNeighbor(
        )
    {
        int vx, vy, vz, dx, dy, dz;
        int[] xyz;
        while (wpos < sx.length)
        {
            dx=sx[wpos];dy=sy[wpos];dz=sz[wpos];
            vx=wx+sx[wpos];
            vy=wy+sy[wpos];
            vz=wz+sz[wpos];
            // As in nhGetNextInboundsNeighbor, wpos advances here. dx, dy and dz were read before
            // this line, so they still belong to the current step.
            xyz=new int[]{wxyz[0]+sxyz[wpos][0],wxyz[1]+sxyz[wpos++][1]};
            if (0 <= vx && vx < mx && 0 <= vy && vy < my && 0 <= vz && vz < mz)
                return(new int[][]{xyz,{vx,vy,vz,sneigh[dz+1][dy+1][dx+1]}});
        }
        return(null);
    }

    /**
     * @param  neighbours   the number of neighbours (1, 6, 18 and 26).
     * @throws  IllegalArgumentException   illegal value for number of neighbours.
     */
    private void createNeighbours(
        int neighbours
        )
    {
        // Check the neighbours argument.
        if (neighbours !=1 && neighbours !=6 && neighbours !=18 && neighbours !=26 ) throw(
            new IllegalArgumentException("Wrong value for 'neighbours' = " + neighbours));

        // Allocate the neighbourhood structures.
        sx=new int[neighbours];
        sy=new int[neighbours];
        sz=new int[neighbours];
        sxyz=new int[neighbours][];
        sneigh=new int[3][3][3];

        // A neighbour count of 1 leaves the step arrays at zero. Step 0 is then (0,0,0) and
        // sxyz[0] stays null, so walkers would fail on it.
        if (neighbours == 1) return;

        // Create the neighbours structures (z outermost, x innermost).
        int num=0;
        int i, j, k, tot;
        for(i=-1; i<=1; i++)
            for(j=-1; j<=1;j++)
                for(k=-1; k<=1; k++)
                {
                    tot=Math.abs(i)+Math.abs(j)+Math.abs(k);
                    // The test neighbours>=12 admits the edge neighbours (sum 2) for both 18 and
                    // 26, and corners (sum 3) only for 26. With 6, only face neighbours (sum 1)
                    // pass. Every accepted step gets one slot, so num ends equal to neighbours.
                    if (tot==1 || (tot==2 && neighbours>=12) || (tot==3 && neighbours>=26))
                    {
                        sx[num]=k;
                        sy[num]=j;
                        sz[num]=i;
                        // sneigh maps a step (dz,dy,dx)+1 back to its index.
                        // nnhGetNextInboundsNeighbor uses it to pick the matching new-voxel
                        // constraint table.
                        sneigh[i+1][j+1][k+1]=num;
                        num++;
                    }
                }

        for (int m=0; m < sxyz.length; m++)
        {
            sxyz[m]=new int[2];
            // The step is folded into the in-slice index x+y*mx. It is valid only together with
            // the separate x,y,z bounds test in the walker, because x-1 at x=0 otherwise wraps to
            // the previous row.
            sxyz[m][0]=sx[m]+sy[m]*mx;
            sxyz[m][1]=sz[m];
        }
    }

    /**
     * @param  diameter   the ball diameter.
     */
    public void createBallMask(
        double diameter
        )
    {
        // Determine the range about 0 of the mask.
        int ro = 2*((int)Math.ceil(diameter/2))+1;
        // The ball lookup grid is two cells wider than the ball range so that a ball offset plus
        // one neighbour step (each -1..1) still lands inside it. The index
        // u+ra/2+(v+ra/2)*ra+(w+ra/2)*ra*ra centres offset 0 in the grid. For diameter 3,
        // ro=2*ceil(1.5)+1=5 and ra=7, so centre index 3 along each axis.
        int ra = ro+2;

        // Allocate the maximum ball arrays and ball matrix.
        int[] cx=new int[ro*ro*ro];
        int[] cy=new int[ro*ro*ro];
        int[] cz=new int[ro*ro*ro];
        int[][] cxyz=new int[ro*ro*ro][2];
        boolean[] mask=new boolean[ra*ra*ra];

        // Loop over the array (z outermost, x innermost).
        int u,v,w;
        int num;
        // The loops run from -ro to ro, wider than the ro-sized arrays need. The radius test keeps
        // num within ro*ro*ro only while ro is larger than the true radius. For diameter 3, the
        // ball with radius 1.5 has 19 offsets, well under 125.
        for (w=-ro, num=0; w <= ro; w++)
            for (v=-ro; v <= ro; v++)
                for (u=-ro; u <= ro; u++)
                    if ((Math.pow(u,2) + Math.pow(v,2) + Math.pow(w,2)) <= Math.pow(diameter/2,2))
                    {
                        cx[num]=u;
                        cy[num]=v;
                        cz[num]=w;
                        // The linear in-slice offset u+v*mx wraps across rows. The stored x,y,z
                        // offsets (cx, cy, cz) drive the bounds tests, and cxyz is used only after
                        // those tests pass.
                        cxyz[num][0]=u+v*mx;
                        cxyz[num][1]=w;
                        mask[u+ra/2+(v+ra/2)*ra+(w+ra/2)*ra*ra]=true;
                        num++;
                    }
        cnstrx=new int[num];
        cnstry=new int[num];
        cnstrz=new int[num];
        cnstrxyz=new int[num][];
        System.arraycopy(cx,0,cnstrx,0,num);
        System.arraycopy(cy,0,cnstry,0,num);
        System.arraycopy(cz,0,cnstrz,0,num);
        System.arraycopy(cxyz,0,cnstrxyz,0,num);

        // Allocate the possible diameter points.
        pcnstrx=new int[neighbours][];
        pcnstry=new int[neighbours][];
        pcnstrz=new int[neighbours][];
        pcnstrxyz=new int[neighbours][][];

        // Create the possible and disjunct constrain points.
        int cnt=0;
        // For each neighbour step, this keeps only the ball offsets that the ball moved one step
        // does not already cover. Checking a stepped ball then reads only the new voxels. This is
        // valid only when the previous ball position already passed.
        for (int i=0; i < neighbours; i++)
        {
            cnt=0;
            int[] px=new int[num];
            int[] py=new int[num];
            int[] pz=new int[num];
            int[][] pxyz=new int[num][2];
            for (int j=0; j < num; j++)
                if (! mask[cnstrx[j]+sx[i]+ra/2+(cnstry[j]+sy[i]+ra/2)*ra+(cnstrz[j]+sz[i]+ra/2)*ra*ra])
                {
                    px[cnt]=cnstrx[j];
                    py[cnt]=cnstry[j];
                    pz[cnt]=cnstrz[j];
                    pxyz[cnt]=cnstrxyz[j];
                    cnt++;
                }
            pcnstrx[i]=new int[cnt];
            pcnstry[i]=new int[cnt];
            pcnstrz[i]=new int[cnt];
            pcnstrxyz[i]=new int[cnt][];
            System.arraycopy(px,0,pcnstrx[i],0,cnt);
            System.arraycopy(py,0,pcnstry[i],0,cnt);
            System.arraycopy(pz,0,pcnstrz[i],0,cnt);
            System.arraycopy(pxyz,0,pcnstrxyz[i],0,cnt);
        }
    }



    /**
     * @param  spacingX   the spacing X of the voxel.
     * @param  spacingY   the spacing Y of the voxel.
     * @param  spacingZ   the spacing Z of the voxel.
     * @param  diameter   the ball diameter.
     */
    public void createBallMask(
        double spacingX,
        double spacingY,
        double spacingZ,
        double diameter
        )
    {
        // Determine the range about 0 of the mask.
        int rox = 2*((int)Math.ceil(diameter/(2*spacingX)))+1;
        // The ball range is set per axis from the voxel spacing, so an anisotropic volume gets an
        // ellipsoid in index space that is round in physical units. A spacing of zero or less
        // makes these ranges meaningless.
        int roy = 2*((int)Math.ceil(diameter/(2*spacingY)))+1;
        int roz = 2*((int)Math.ceil(diameter/(2*spacingZ)))+1;
        int rax = rox+2;
        int ray = roy+2;
        int raz = roz+2;

        // Allocate the maximum ball arrays and ball matrix.
        int[] cx=new int[rox*roy*roz];
        int[] cy=new int[rox*roy*roz];
        int[] cz=new int[rox*roy*roz];
        int[][] cxyz=new int[rox*roy*roz][2];
        boolean[] mask=new boolean[rax*ray*raz];

        // Loop over the array (z outermost, x innermost).
        int u,v,w;
        int num;
        for (w=-roz, num=0; w <= roz; w++)
            for (v=-roy; v <= roy; v++)
                for (u=-rox; u <= rox; u++)
                    if ((Math.pow(u*spacingX,2) + Math.pow(v*spacingY,2) + Math.pow(w*spacingZ,2)) <= Math.pow(diameter/2,2))
                    {
                        cx[num]=u;
                        cy[num]=v;
                        cz[num]=w;
                        cxyz[num][0]=u+v*mx;
                        cxyz[num][1]=w;
                        // This uses the same centred grid indexing as the isotropic ball, but each
                        // axis has its own width rax, ray and raz.
                        mask[u+rax/2+(v+ray/2)*rax+(w+raz/2)*rax*ray]=true;
                        num++;
                    }
        cnstrx=new int[num];
        cnstry=new int[num];
        cnstrz=new int[num];
        cnstrxyz=new int[num][];
        System.arraycopy(cx,0,cnstrx,0,num);
        System.arraycopy(cy,0,cnstry,0,num);
        System.arraycopy(cz,0,cnstrz,0,num);
        System.arraycopy(cxyz,0,cnstrxyz,0,num);

        // Allocate the possible diameter points.
        pcnstrx=new int[neighbours][];
        pcnstry=new int[neighbours][];
        pcnstrz=new int[neighbours][];
        pcnstrxyz=new int[neighbours][][];

        // Create the possible and disjunct constrain points.
        int cnt=0;
        for (int i=0; i < neighbours; i++)
        {
            cnt=0;
            int[] px=new int[num];
            int[] py=new int[num];
            int[] pz=new int[num];
            int[][] pxyz=new int[num][2];
            for (int j=0; j < num; j++)
                if (! mask[cnstrx[j]+sx[i]+rax/2+(cnstry[j]+sy[i]+ray/2)*rax+(cnstrz[j]+sz[i]+raz/2)*rax*ray])
                {
                    px[cnt]=cnstrx[j];
                    py[cnt]=cnstry[j];
                    pz[cnt]=cnstrz[j];
                    pxyz[cnt]=cnstrxyz[j];
                    cnt++;
                }
            pcnstrx[i]=new int[cnt];
            pcnstry[i]=new int[cnt];
            pcnstrz[i]=new int[cnt];
            pcnstrxyz[i]=new int[cnt][];
            System.arraycopy(px,0,pcnstrx[i],0,cnt);
            System.arraycopy(py,0,pcnstry[i],0,cnt);
            System.arraycopy(pz,0,pcnstrz[i],0,cnt);
            System.arraycopy(pxyz,0,pcnstrxyz[i],0,cnt);
        }
    }
    
}
