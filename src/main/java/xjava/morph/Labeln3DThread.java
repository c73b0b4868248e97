package xjava.morph;

class Labeln3DThread extends Thread {
    private int mx, my, mz; // size of x, y , z direction
    private boolean[][] vol; //[z][y*x]
    private int neighbours; // number of neighbours used for connectivity
    public int startZ; // first z-stack
    public int endZ; // last z-stack
    
    private int[][] labelBuf; // buffer for indices (x+y*mx+z*mx*my)
    
    public Labeln3DThread(int _mx, int _my, int _mz,
    boolean[][] _vol, int _neighbours , int _startZ, int _endZ, int[][] _labelBuf)
    {
        mx=_mx;
        my=_my;
        mz=_mz;
        vol=_vol;
        neighbours=_neighbours;
        startZ=_startZ;
        endZ=_endZ;
        labelBuf=_labelBuf;
    }
    public void run() {
        // Worker for one slab of z-planes; the labelling runs from startZ to endZ into the shared
        // labelBuf, so threads given overlapping ranges would write the same entries.
        xnLabeln.labeln(mx,my,mz,vol,neighbours,startZ,endZ,labelBuf);
    }
}
