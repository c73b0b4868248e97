package xjava.particle;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import xjava.morph.xnLabeln;
import xjava.region.xSplitGrow3D;
import xjava.region.xSplitShrink3D;
import xjava.utilities.xTimer;

/**
 * xDisconnPartThread is used to split connected particles into sub particles.
 * A thread is used for each single particle to speed up the splitting process.
 * The result of an particles splitting is stored in the array prt. 
 *
 */
public class xDisconnPartThread extends Thread {
    
    /**
     * mx width of particle mask
     */
    public int mx;
    /**
     * my height of particle mask
     */
    public int my;
    /**
     * mz depth of particle mask
     */
    public int mz;
    /**
     * distance between pixels in x-direction
     */
    public double dx = 1.0;
    /**
     * distance between pixels in y-direction
     */
    public double dy = 1.0;
    /**
     * distance between pixels in z-direction
     */
    public double dz = 1.0;
    /**
     * particle mask (pixels inside particle) as boolean array
     */
    public boolean[] msk = null;
    
    
    /**
     * particle mask (pixels inside particle) in indecies mode
     */
    public int[] mskInds;
    
    /**
     * threshold k-value for splitting shrinking
     */
    public double kval;
    
    /**
     * IndexSets for labeled regions inside particle
     */
    public int[][] prt = null;
    
    /**
     * expected number of threads
     */
    public int anzThr = Runtime.getRuntime().availableProcessors();
    
    public static PrintStream ps = System.out;
    
    public xDisconnPartThread() {}
    
    public xDisconnPartThread(int _mx,int _my,int _mz,
                              double _dx,double _dy,double _dz,int[] _mskInds,
                              double _kval,String name,ThreadGroup group) {
        super(group,name);
        mx = _mx;
        my = _my;
        mz = _mz;
        dx = _dx;
        dy = _dy;
        dz = _dz;
        
        mskInds = _mskInds;
        this.kval = _kval;
        
        
    }
    
    /**
     * split a particle into different sub particles
     * @param _mx int width of mask array
     * @param _my int height of mask array
     * @param _mz int depth of mask array
     * @param _dx double distance of pixels in x direction
     * @param _dy double distance of pixels in y direction
     * @param _dz double distance of pixels in z direction
     * @param _msk boolean[] input particle mask
     * @param _kval double threshold for splitting process
     * @param _anzThr int number of expected threads during process
     * @return int[][] splitted sub particles
     */
    public static int[][] disconnect(int _mx,int _my,int _mz,
                              double _dx,double _dy,double _dz,boolean[] _msk,
                              double _kval,int _anzThr) {
        
        
        long tm = -System.currentTimeMillis();
        // Each returned buffer holds the full-volume indices of one 26-connected particle, and
        // each particle gets its own thread.
        int[][] bufs = xnLabeln.labelnBuf(_mx,_my,_mz,_msk,26,_anzThr);
        ThreadGroup thrGrp = new ThreadGroup("main");
        List lst = new ArrayList();
        for (int i = 0;i < bufs.length;i++)
        lst.add(new xDisconnPartThread(_mx,_my,_mz,_dx,
        _dy,_dz,bufs[i],_kval,"lbl " + i,thrGrp));
        
        int i = 0;
        
        ps.println("number of buffers: " + lst.size());
        
        // Threads start in list order, at most _anzThr at once; the group's active count sets the
        // limit, so threads started elsewhere in the group would slow the start.
        while (i < lst.size()) {
            // Progress is printed at most once every 60 seconds, as the share of threads started
            // rather than finished.
            if (System.currentTimeMillis() - tm > 60000) {
                tm = System.currentTimeMillis();
                ps.println("Splitting No. " + 100.0 * i /
                (double )lst.size() + "% " + xTimer.calcDHMS(tm));
            }
            
            if (thrGrp.activeCount() < _anzThr)
            ((xDisconnPartThread )lst.get(i++)).start();
            else {
                try {sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
            }
        }
        
        // Waits until every thread in the group has finished, because each prt is only filled at
        // the end of run.
        while (thrGrp.activeCount() > 0) {
            try {sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
        }
        
        int c = 0;
        // The first pass counts the sub-particles so that the result array can be sized exactly;
        // particles keep their list order.
        for (int j = 0;j < lst.size();j++)
        c += ((xDisconnPartThread)lst.get(j)).prt.length;
        int[][] prt = new int[c][];
        
        c = 0;
        for (int j = 0;j < lst.size();j++) {
            xDisconnPartThread xdpt = (xDisconnPartThread)lst.get(j);
            for (int k = 0;k < xdpt.prt.length;k++) prt[c++] = xdpt.prt[k];
        }
        return prt;
    }
    
    /**
     * thread is used to disconnect a particle into separate smaller
     * particles.
     */
    public void run() {
        
        
        int anzThr = this.anzThr;
        
        int minx = Integer.MAX_VALUE;
        int miny = Integer.MAX_VALUE;
        int minz = Integer.MAX_VALUE;
        int maxx = Integer.MIN_VALUE;
        int maxy = Integer.MIN_VALUE;
        int maxz = Integer.MIN_VALUE;
        
        
        // Finds the bounding box of the particle from its flat indices, with index = x + y*mx +
        // z*mx*my.
        for (int i = 0;i < mskInds.length;i++) {
            int x=mskInds[i]%mx;
            int y=(mskInds[i]/mx)%my;
            int z=mskInds[i]/(mx*my);
            if (x<minx) minx=x;
            if (y<miny) miny=y;
            if (z<minz) minz=z;
            if (x>maxx) maxx=x;
            if (y>maxy) maxy=y;
            if (z>maxz) maxz=z;
        }
        
        // Pads the box by one voxel on each side where the volume allows it, so that the distance
        // sort and shrinking see background around the particle. For example, x from 3 to 7 with
        // mx=10 gives the box 2..8, so nmx=7.
        if (minx>0) minx--;
        if (miny>0) miny--;
        if (minz>0) minz--;
        if (maxx<mx-1) maxx++;
        if (maxy<my-1) maxy++;
        if (maxz<mz-1) maxz++;
        
        
        
        int nmx=maxx-minx+1;
        int nmy=maxy-miny+1;
        int nmz=maxz-minz+1;
        // The local mask covers only the box, which keeps the shrink and grow work in proportion
        // to the particle and not to the whole volume.
        boolean[] nmsk=new boolean[nmx*nmy*nmz];
        
        for (int i = 0;i < mskInds.length;i++) {
            int x=mskInds[i]%mx;
            int y=(mskInds[i]/mx)%my;
            int z=mskInds[i]/(mx*my);
            nmsk[(x-minx)+(y-miny)*nmx+(z-minz)*nmx*nmy]=true;
        }
        
        
        // dst[0] holds the distances and dst[1] the voxel order used by the shrinking; after the
        // shrink only sorted is kept.
        Object[] dst = xSplitShrink3D.distSort(nmx,nmy,nmz,dx,dy,dz,nmsk,
        anzThr);
        double[] dist = (double[])dst[0];
        int[] sorted = (int[])dst[1];
        int[] shrInd = new int[1];
        
        boolean[] _shr = xSplitShrink3D.splitShrink3D(nmx,nmy,nmz,nmsk,kval,
        anzThr,shrInd,dist,sorted,0);
        dst = null;
        
        
        // growing order is the reverse of the distance sorting
        int[] indices = new int[sorted.length];
        // Reverses the array, so sorted[0] becomes the last entry of indices.
        for (int i = 0;i < sorted.length;i++)
            indices[indices.length-1-i] = sorted[i];
        
        
        
        nmsk = xSplitGrow3D.splitGrow3D(nmx,nmy,nmz,_shr,indices);
        indices = null;
        
        
        
        _shr = null;
        // Relabels the grown mask; each 26-connected region becomes one sub-particle.
        prt=xnLabeln.labelnBuf(nmx,nmy,nmz,nmsk,26,anzThr);  
        // map local box indices back to indices of the full volume
        for (int i = 0;i < prt.length;i++)
            for (int j = 0;j < prt[i].length;j++) {
                // Local box coordinates are shifted by the box minimum and re-flattened with the
                // full-volume strides mx and my.
                int x=prt[i][j]%nmx;
                int y=(prt[i][j]/nmx)%nmy;
                int z=prt[i][j]/(nmx*nmy);
                prt[i][j]=(x+minx)+(y+miny)*mx+(z+minz)*mx*my;
            }
        
        
        
        
        
        
    }

    
}
