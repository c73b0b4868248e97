package xjava.cluster;

import java.io.PrintStream;
import java.util.Random;

import xjava.display.xPlot;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xBigArrBoolean;
import xjava.utilities.xBigArrDouble2;
import xjava.utilities.xBigArrFloat2;
import xjava.utilities.xBigArrInt;
import xjava.utilities.xBigArrLong;
import xjava.utilities.xTimer;

////////////////////////////////////////////////////////////////////////////////
//
// xnKmeans
// collection of tools for n-dimensional k-means clustering
//
////////////////////////////////////////////////////////////////////////////////
public class xnKmeans {

    // debug modes:
    // 1: clustering in 1D; 2: clustering in 2D; other: not debugged
    public static int debug = 0;

    // anzThr: if = 1 (default): run clustering with a single thread;
    //         if <= 0: run clustering with as many threads as processors 
    //                  are available;
    //         if >  1: run clustering with anzThr threads!
    public int anzThr = 1;

    public long pp;
    public int mm;
    public int nn;
    public int nnn;

    public int maxiter = 1024;
    public int iter;

    // number of trials with increasing random seed
    public int maxtrial = 256;
    public int anztrial;

    // random seed used to generate clustering starting-values
    public long randomSeed = 0;

    // iteration log
    public int doLog = 1;

    // vals[0..p-1][0..m-1]: the m-dimensional x-points
    public xBigArrDouble2 vals = null;

    // mues[0..k-1][0..m-1]: the m-dimensional mean values 
    // of the k clusters
    public double[][] mues;
    public long[] anzvals;

    // clind[0..p-1]: cluster index of x-any point 
    //                (value between 0 and k-1)
    public xBigArrInt clind;

    // clustind[0..k-1][0..size(k)-1]: point indices of 
    // cluster 0; ...; cluster k-1
    public xBigArrLong[] clustInd;

    public static PrintStream ps = System.out;

    ////////////////////////////////////////////////////////////////////////////
    //
    // main
    // test routine
    //
    ////////////////////////////////////////////////////////////////////////////
    public static void main(String[] args) {
        if (args.length == 1) {
            try {
                debug = Integer.parseInt(args[0]);
            } catch (Exception e) {
            }
        }

        String dir;

        if (debug == 1) {
            xnKmeans xkm = new xnKmeans();

            ps.println("debug multivariate k-means, 1D:");
            ps.println("-------------------------------");

            xkm.pp = 4096;
            xkm.mm = 1;
            int kRandomPoints = 4;
            int nBins = 128;
            double maxMeanValue = 100;
            double maxStdv = 1000;

            long mySeed = 0;
            int maxiter = 1024;
            int doLog = 1;

            // p: number of multivariate x-points
            // m: dimension of a single x-point value
            // k: number of created clusters
            // maxMeanValues: means of the clusters are between 0 and maxMeanValues
            // maxStdv      : variances of the clusters are between 0 and maxStdv
            dir = "E:/Data/Jordan";
            String path;

            xkm.generateRandomPoints(xkm.pp, xkm.mm, kRandomPoints, 
                                     maxMeanValue, maxStdv, doLog > 0);

            // path: name of x-points-file
            // path not yet in use: read old vals
            path = dir + "/xjava/cluster/Tables/xPoints2.txt";

            if (xkm.pp <= 64) {
                for (long i = 0; i < xkm.vals.length; i ++) {
                    String str = xFormat.sprintf("%8d:  %10f\n", 
                                         new xParam().put(i).put(xkm.vals.get(i, 0)));
                    ps.print(str);
                }
            }

            // s0, s1, mue, clustering
            xkm.nn = kRandomPoints;
            xkm.cluster();

            xkm.plotVals1D(nBins);
        } else if (debug == 2) {
            xnKmeans xkm = new xnKmeans();

            ps.println("debug multivariate k-means, 2D:");
            ps.println("-------------------------------");

            xkm.pp = 1024;
            xkm.mm = 2;
            int kRandomPoints = 4;
            double maxMeanValue = 100;
            double maxStdv = 1000;

            long mySeed = 0;
            int maxiter = 1024;
            int doLog = 1;

            // p: number of multivariate x-points
            // m: dimension of a single x-point value
            // k: number of created clusters
            // maxMeanValues: means of the clusters are between 0 and maxMeanValues
            // maxStdv      : variances of the clusters are between 0 and maxStdv
            dir = "E:/Data/Jordan";
            String path;

            xkm.generateRandomPoints(xkm.pp, xkm.mm, kRandomPoints, 
                                     maxMeanValue, maxStdv, doLog > 0);

            // path: name of x-points-file
            // path not yet in use: read old vals
            path = dir + "/xjava/cluster/Tables/xPoints1.txt";

            if (xkm.vals != null) xkm.pp = xkm.vals.length;
            if (xkm.pp <= 64) {
                for (long i = 0; i < xkm.pp; i ++) {
                    String str = xFormat.sprintf("%8d:  ", new xParam().put(i));
                    for (int j = 0; j < xkm.mm; j ++) {
                        str += xFormat.sprintf("%10f  ", new xParam().put(xkm.vals.get(i, j)));
                    }
                    ps.println(str);
                }
            }

            // s0, s1, mue, clustering
            xkm.nn = kRandomPoints;
            xkm.cluster();

            xBigArrInt clind = xkm.clind;

            xkm.plotVals2D();
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // constructors
    ////////////////////////////////////////////////////////////////////////////
    public xnKmeans() {
    }

    ////////////////////////////////////////////////////////////////////////////
    // constructors for user access (double, float)
    ////////////////////////////////////////////////////////////////////////////

    //  constructor for user access
    //  parameters:
    //  vals: BigArr of [# of pixels] double patch values, [# of pixels]
    //  nn: desired number of clusters
    public xnKmeans(xBigArrDouble2 vals, int nn) {
        this.vals = vals;
        this.nn = nn;
    }

    //  constructor for user access
    //  parameters:
    //  vals: BigArr of [patch][pixel] values
    //  nn: desired number of clusters
    public xnKmeans(xBigArrFloat2 vals, int nn) {
        this.vals = float2double(vals);
        this.nn = nn;
    }

    //  constructor for user access
    //  parameters:
    //  vals: BigArr of [# of pixels] double patch values, [# of pixels]
    //  nn: desired number of clusters
    //  anzThr: number of threads the calculation is split into; 
    //          <= 0: as many threads as processors are available
    public xnKmeans(xBigArrDouble2 vals, int nn, int anzThr) {
        this.vals = vals;
        this.nn = nn;
        this.anzThr = anzThr;
    }

    //  constructor for user access
    //  parameters:
    //  vals: BigArr of [# of pixels] float patch values, [# of pixels]
    //  nn: desired number of clusters
    //  anzThr: number of threads the calculation is split into; 
    //          <= 0: as many threads as processors are available
    public xnKmeans(xBigArrFloat2 vals, int nn, int anzThr) {
        this.vals = float2double(vals);
        this.nn = nn;
        this.anzThr = anzThr;
    }

    //  constructor for user access with all control parameters
    //  parameters:
    //  vals: BigArr of [# of pixels] double patch values
    //  nn: desired number of clusters
    //  mues: starting-values for clusters
    //        if mues == null, the starting-values for the clusters are 
    //        randomly choosen between values of vals
    //  randomSeed: seed of the random generator choosing the starting-values
    //  maxiter:  iteration limit (stored only; the iteration runs until 
    //            no point is shifted)
    //  doLog: number of iterations after a log-message with the current stage is 
    //         printed; <= 0: no log-message is printed
    public xnKmeans(xBigArrDouble2 vals, int nn, double[][] mues, 
                    long randomSeed, int maxiter, int doLog) {

        this.vals = vals;
        this.nn = nn;
        this.mues = mues;
        this.randomSeed = randomSeed;
        this.maxiter = maxiter;
        this.doLog = doLog;
    }

    //  constructor for user access with all control parameters
    //  parameters:
    //  vals: BigArr of [# of pixels] float patch values
    //  nn: desired number of clusters
    //  mues: starting-values for clusters
    //        if mues == null, the starting-values for the clusters are 
    //        randomly choosen between values of vals
    //  randomSeed: seed of the random generator choosing the starting-values
    //  maxiter:  iteration limit (stored only; the iteration runs until 
    //            no point is shifted)
    //  doLog: number of iterations after a log-message with the current stage is 
    //         printed; <= 0: no log-message is printed
    public xnKmeans(xBigArrFloat2 vals, int nn, float[][] mues, 
                    long randomSeed, int maxiter, int doLog) {

        this.vals = float2double(vals);
        this.nn = nn;
        this.mues = float2double(mues);
        this.randomSeed = randomSeed;
        this.maxiter = maxiter;
        this.doLog = doLog;
    }

    //  constructor for user access with all control parameters
    //  parameters:
    //  vals: BigArr of [# of pixels] double patch values
    //  nn: desired number of clusters
    //  mues: starting-values for clusters
    //        if mues == null, the starting-values for the clusters are 
    //        randomly choosen between values of vals
    //  randomSeed: seed of the random generator choosing the starting-values
    //  maxiter:  iteration limit (stored only; the iteration runs until 
    //            no point is shifted)
    //  doLog: number of iterations after a log-message with the current stage is 
    //         printed; <= 0: no log-message is printed
    //  anzThr: number of threads the calculation is split into; 
    //          <= 0: as many threads as processors are available
    public xnKmeans(xBigArrDouble2 vals, int nn, double[][] mues, 
                    long randomSeed, int maxiter, int doLog, int anzThr) {

        this.vals = vals;
        this.nn = nn;
        this.mues = mues;
        this.randomSeed = randomSeed;
        this.maxiter = maxiter;
        this.doLog = doLog;
        this.anzThr = anzThr;
    }

    //  constructor for user access with all control parameters
    //  parameters:
    //  vals: BigArr of [# of pixels] float patch values
    //  nn: desired number of clusters
    //  mues: starting-values for clusters
    //        if mues == null, the starting-values for the clusters are 
    //        randomly choosen between values of vals
    //  randomSeed: seed of the random generator choosing the starting-values
    //  maxiter:  iteration limit (stored only; the iteration runs until 
    //            no point is shifted)
    //  doLog: number of iterations after a log-message with the current stage is 
    //         printed; <= 0: no log-message is printed
    //  anzThr: number of threads the calculation is split into; 
    //          <= 0: as many threads as processors are available
    public xnKmeans(xBigArrFloat2 vals, int nn, float[][] mues, 
                    long randomSeed, int maxiter, int doLog, int anzThr) {

        this.vals = float2double(vals);
        this.nn = nn;
        this.mues = float2double(mues);
        this.randomSeed = randomSeed;
        this.maxiter = maxiter;
        this.doLog = doLog;
        this.anzThr = anzThr;
    }

    ////////////////////////////////////////////////////////////////////////////
    // clustering with parameters vals, nn, mues[nn][mm], randomSeed, maxiter
    // based on a k-means clustering
    //
    // return values:
    // clind[pp]: cluster index of any point (value between 0 to k-1)
    // mues [nn]: means of clusters
    // iter: number of iterations before clustering was stopped
    ////////////////////////////////////////////////////////////////////////////

    //  static call for k-means clustering of double[][] type sample values
    //  the parameters have to be set besides vals
    //  parameters:
    //  vals: BigArr of [# of pixels] double patch values
    //  nn: desired number of clusters
    //  mues: starting-values for clusters
    //        if mues == null, the starting-values for the clusters are 
    //        randomly choosen between values of vals
    //  randomSeed: seed of the random generator choosing the starting-values
    //  maxiter:  iteration limit (stored only; the iteration runs until 
    //            no point is shifted)
    //  doLog: number of iterations after a log-message with the current stage is 
    //         printed; <= 0: no log-message is printed
    public static Object[] cluster(xBigArrDouble2 vals, int nn, double[][] mues, 
                              long randomSeed, int maxiter, int doLog) {

        xnKmeans xkm = new xnKmeans();

        xkm.vals = vals;
        xkm.nn = nn;
        xkm.mues = mues;
        xkm.randomSeed = randomSeed;
        xkm.maxiter = maxiter;
        xkm.doLog = doLog;

        xkm.cluster();

        Object[] arr = new Object[] {xkm.clind, xkm.mues, new Integer(xkm.iter)};

        return arr;
    }

    //  static call for k-means clustering of double[][] type sample values
    //  the parameters have to be set besides vals
    //  parameters:
    //  vals: BigArr of [# of pixels] double patch values
    //  nn: desired number of clusters
    //  mues: starting-values for clusters
    //        if mues == null, the starting-values for the clusters are 
    //        randomly choosen between values of vals
    //  randomSeed: seed of the random generator choosing the starting-values
    //  maxiter:  iteration limit (stored only; the iteration runs until 
    //            no point is shifted)
    //  doLog: number of iterations after a log-message with the current stage is 
    //         printed; <= 0: no log-message is printed
    //  anzThr: number of threads the calculation is split into; 
    //          <= 0: as many threads as processors are available
    public static Object[] cluster(xBigArrDouble2 vals, int nn, double[][] mues, 
                              long randomSeed, int maxiter, int doLog, int anzThr) {

        xnKmeans xkm = new xnKmeans();

        xkm.vals = vals;
        xkm.nn = nn;
        xkm.mues = mues;
        xkm.randomSeed = randomSeed;
        xkm.maxiter = maxiter;
        xkm.doLog = doLog;
        xkm.anzThr = anzThr;

        xkm.cluster();

        Object[] arr = new Object[] {xkm.clind, xkm.mues, new Integer(xkm.iter)};
        return arr;
    }

    //  resourcesaving static call for k-means clustering of float[][] type sample values
    //  the parameters have to be set besides vals
    //  parameters:
    //  vals: BigArr of [# of pixels] float patch values
    //  nn: desired number of clusters
    //  mues: starting-values for clusters
    //        if mues == null, the starting-values for the clusters are 
    //        randomly choosen between values of vals
    //  randomSeed: seed of the random generator choosing the starting-values
    //  maxiter:  iteration limit (stored only; the iteration runs until 
    //            no point is shifted)
    //  doLog: number of iterations after a log-message with the current stage is 
    //         printed; <= 0: no log-message is printed
    public static Object[] cluster(xBigArrFloat2 xbfsvals, int nn, float[][] mues, 
                                   long randomSeed, int maxiter, int doLog) {

        xBigArrDouble2 bads = float2double(xbfsvals);

        double[][] mues_d = float2double(mues);

        xnKmeans xkm = new xnKmeans();

        xkm.vals = bads;
        xkm.nn = nn;
        xkm.mues = mues_d;
        xkm.randomSeed = randomSeed;
        xkm.maxiter = maxiter;
        xkm.doLog = doLog;

        xkm.cluster();

        Object[] arr = new Object[] {xkm.clind, xkm.mues, new Integer(xkm.iter)};
        return arr;
    }

    //  converts float values to double values; null stays null
    public static double[][] float2double(float[][] vals) {

        double[][] valsd = (double[][]) null;

        if (vals != null) {
            valsd = new double[vals.length][];
            for (int i = 0; i < vals.length; i ++) {
                valsd[i] = new double[vals[0].length];
                for (int k = 0; k < vals[i].length; k ++) {
                    valsd[i][k] = vals[i][k];
                }
            }
        }        

        return valsd;
    }

    //  converts a BigArr of float patch values to double values; null stays null
    public static xBigArrDouble2 float2double(xBigArrFloat2 xbfsvals) {

        int col;

        xBigArrDouble2 bads = null;

        if (xbfsvals != null) {
            bads = new xBigArrDouble2(xbfsvals.length);

            for (long ix = 0; ix < xbfsvals.length; ix ++) {

                float[] patch = xbfsvals.get(ix);
                double[] col_d = new double[patch.length];

                for (col = 0; col < patch.length; col ++) {
                    col_d[col] = patch[col];
                }

                bads.set(ix, col_d);
            }
        }

        return bads;
    }

    //  resourcesaving static call for k-means clustering of float[][] type sample values
    //  parameters:
    //  vals: BigArr of [# of pixels] float patch values
    //  nn: desired number of clusters
    //  mues: starting-values for clusters
    //        if mues == null, the starting-values for the clusters are 
    //        randomly choosen between values of vals
    //  randomSeed: seed of the random generator choosing the starting-values
    //  maxiter:  iteration limit (stored only; the iteration runs until 
    //            no point is shifted)
    //  doLog: number of iterations after a log-message with the current stage is 
    //         printed; <= 0: no log-message is printed
    //  anzThr: number of threads the calculation is split into; 
    //          <= 0: as many threads as processors are available
    public static Object[] cluster(xBigArrFloat2 xbfsvals, int nn, float[][] mues, 
                                 long randomSeed, int maxiter, int doLog, int anzThr) {

        int col;

        xBigArrDouble2 bads = null;

        bads = new xBigArrDouble2(xbfsvals.length);

        for (long ix = 0; ix < xbfsvals.length; ix ++) {

            float[] patch = xbfsvals.get(ix);
            double[] col_d = new double[patch.length];

            for (col = 0; col < patch.length; col ++) {
                col_d[col] = patch[col];
            }

            bads.set(ix, col_d);
        }

        double[][] mues_d = (double[][]) null;

        if (mues != null) {
            mues_d = new double[mues.length][mues[0].length];
            for (int i = 0; i < mues.length; i ++) {
                for (col = 0; col < mues[i].length; col ++) {
                    mues_d[i][col] = (double) mues[i][col];
                }
            }
        }

        xnKmeans xkm = new xnKmeans();

        xkm.vals = bads;
        xkm.nn = nn;
        xkm.mues = mues_d;
        xkm.randomSeed = randomSeed;
        xkm.maxiter = maxiter;
        xkm.doLog = doLog;
        xkm.anzThr = anzThr;

        xkm.cluster();

        Object[] arr = new Object[] {xkm.clind, xkm.mues, new Integer(xkm.iter)};
        return arr;
    }

    //  clustering core routine, called from cluster ()
    public void cluster() {

        anztrial = 0;

        int nnmax = 0;
        long randomSeedmax = 0;

        // The loop repeats only while mues is null. A successful run leaves mues set, so the
        // continue below jumps to the condition and ends the loop.
        do {

            anztrial ++;
            // initialize() derives pp and mm from vals and may lower nn to mues.length, so it must
            // come before run().
            initialize ();
            if (doLog > 0) {
                ps.println("initialize:");
                printMueVals ();
            }

            // An IllegalArgumentException from initialize or run aborts the whole call. clind and
            // mues are then left as the failing trial set them.
            try {
                run ();
            } catch (IllegalArgumentException ex) {
                ps.println("******** sorry, clustering failed... ******** " + ex);
                return;
            }

            // Ends the trials on full success, or on the extra trial run after the limit with the
            // best seed found so far.
            if (nnn == nn || anztrial > maxtrial) {
                continue;
            }

            // Keeps the seed of the trial with the most non-empty clusters. The later fallback
            // reuses it.
            if (nnn > nnmax) {
                nnmax = nnn;
                randomSeedmax = randomSeed;
            }

            // Example with maxtrial = 256: trials 1..255 try successive seeds. Trial 256 resets
            // randomSeed to the best seed. Trial 257 reruns it, and anztrial > maxtrial ends the
            // loop.
            if (anztrial < maxtrial) {
                randomSeed ++;
                if (doLog > 0) {
                    ps.println("only " + nnn + " instead of " + nn 
                               + " clusters achieved, try at random seed " 
                               + randomSeed);
                }
            } else {
                if (doLog > 0) {
                    ps.println("only " + nnn + " instead of " + nn 
                               + " clusters achieved, surrender at K=" 
                               + nnmax + "...");
                }
                randomSeed = randomSeedmax;
            }
            // Clearing mues makes the next initialize() pick random start means again, and keeps
            // the loop running.
            mues = (double[][]) null;
        } while (mues == null);

        // display cluster assignments
        if (doLog > 0 && pp <= 64) {
            for (long ix = 0; ix < pp; ix ++) {
                String str = xFormat.sprintf("ID%4d:%4d", 
                             new xParam().put(ix).put(clind.get(ix)));
                ps.print(str);
            }
        }

        // display final mues

        if (doLog > 0) {
            ps.println("run:");
            printMueVals ();
            ps.println("iterations: " + iter);
        }
    }

    /**
     * Sets up the start means. Given mues are moved onto their nearest data point; otherwise nn
     * distinct random points become the means. Needs a non-empty vals.
     */
    public void initialize() {
        
        long ix;
        int k;
        long ix_kin;

        pp = vals.length;
        mm = vals.get(0).length;

        // Fewer given means than requested clusters lower nn to the number of given means.
        if (mues != null && mues.length < nn) {
            nn = mues.length;
        }

        // Only the first row of mues is checked against the point dimension mm.
        if (mues != null && mm != mues[0].length) {
            throw new IllegalArgumentException(
                      "illegal mean value dimensions " 
                      + mues[0].length + " instead of " + mm);
        }

        if (mues != null) {
            // mues exist
            if (doLog > 0) {
                ps.println("initialize k-means by provided mean values");
            }
            // Each given mean is replaced by the coordinates of the closest point (squared
            // Euclidean distance). On ties the lowest point index wins, because the test is
            // strict.
            for (k = 0; k < nn; k ++) {

                ix_kin = 0;
                double dist_nn = Double.MAX_VALUE;
                double dist;

                // find nearest x-point from mues
                for (ix = 0; ix < pp; ix ++) {
                    dist = 0;
                    for (int i = 0; i < mm; i ++) {
                        double[] point = vals.get(ix);
                        dist += Math.pow(point[i] - mues[k][i], 2);
                    }
                    if (dist < dist_nn) {
                        ix_kin = ix;
                        dist_nn = dist;
                    }
                }
                for (int i = 0; i < mm; i ++) {
                    mues[k][i] = vals.get(ix_kin, i);
                }
            }
        } else {
            // mues do not exist, create them...
            if (doLog > 0) {
                ps.println("initialize k-means by random mean values");
            }
            // The start indices come from uniqueVals, so they are pairwise distinct for a fixed
            // randomSeed. This needs nn <= pp.
            long[] ixs = uniqueVals(nn, pp, randomSeed);
            mues = new double[nn][mm];
            for (k = 0; k < nn; k ++) {
                mues[k] = vals.get(ixs[k]);
            }
        }

        // not initialized yet:
        clind = null;
    }

    /**
     * Alternates assignment and centroid update until an assignment pass moves no point. maxiter
     * is not checked in this loop.
     */
    public void run() {
        // (p, m) = dim (vals)
        // (k, m) = dim (mues)
        long k;
        long do_stop;
        long startTime;

        pp = vals.length;
        mm = vals.get(0).length;
        // nn is taken from mues here, so the cluster count follows the means set up by
        // initialize().
        nn = mues.length;
        iter = 0;
        startTime = System.currentTimeMillis();

        //  distqs [ix][k]: squared distances of x-pt. ix to centroid mue k,
        //                  recomputed for points whose pchanged flag is set.
        xBigArrDouble2 distqs = new xBigArrDouble2(pp, nn);

        //  pchanged [ix]: whether the distances of pt. ix are recomputed in the
        //                 pass; set TRUE for all points before every pass.
        xBigArrBoolean pchanged = new xBigArrBoolean(pp);

        // Each loop runs one assignment pass, then one centroid pass. The centroids are always
        // recomputed from the clind just produced.
        do {
            // calcCentroids moves every mean, so every point is compared with the current means
            // in each pass.
            pchanged.fill(true);

            // assoc points2nearest mean...
            if (anzThr == 1) {
                do_stop = assoc2NearestMean(distqs, pchanged);
            } else {
                do_stop = assoc2NearestMean(distqs, pchanged, anzThr);
            }

            // calc new mues...
            if (anzThr == 1) {
                calcCentroids ();
            } else {
                calcCentroids (anzThr);
            }

            // nnn counts the clusters that received at least one point. cluster() compares it with
            // nn to decide on another trial.
            nnn = 0;
            for (k = 0; k < nn; k ++) {
                // count non-empty clusters
                if (anzvals[(int) k] != 0) {
                    nnn ++;
                }
            }

            // doLog works as a period: doLog = 10 logs iterations 0, 10, 20, and so on. It must be
            // > 0 here, or the modulo would divide by zero.
            if (doLog > 0 && iter % doLog == 0) {
                String str = xFormat.sprintf("iteration %2d: shifted = %12d",
                             new xParam().put(iter).put(do_stop));
                ps.println(str);
            }

            iter ++;
        } while (do_stop > 0);

        ps.println("iteration time: " 
                   + xTimer.calcDHMS(System.currentTimeMillis() - startTime));

        // Builds the per-cluster point index lists from the final assignment.
        clustInd = clind2clustind(clind); 
    }

    /**
     * Threaded assignment pass. The point range is split into anzThr contiguous slices, one thread
     * each. Returns the total number of points whose cluster differs from the previous clind.
     */
    public long assoc2NearestMean(xBigArrDouble2 distqs, 
                                  xBigArrBoolean pchanged, int anzThr) {

        this.anzThr = anzThr;

        // Overwrites the instance's anzThr, so later passes use the same resolved thread count.
        if (this.anzThr <= 0) {
            this.anzThr = Runtime.getRuntime().availableProcessors ();
        }

        Assoc2NearestMeanThread[] thr = 
                       new Assoc2NearestMeanThread[this.anzThr];

        long ii, i;
        long anzShifted = 0;
        long[][] startEnd = new long[this.anzThr][];

        // Slice bounds use integer division, so they cover 0..pp without gaps or overlap. Example:
        // pp = 10 and 3 threads give [0,3), [3,6), [6,10).
        for (i = 0; i < this.anzThr; i ++) {
            startEnd[(int) i] = new long[] 
                                {
                                    (pp * i) / (this.anzThr), 
                                    (pp * (i + 1)) / (this.anzThr)
                                };

            // All threads share vals, mues, distqs and pchanged. Each writes only the rows of its
            // own slice.
            thr[(int) i] = new Assoc2NearestMeanThread (this,
                                                        vals, 
                                                        mues, 
                                                        clind, 
                                                        distqs, 
                                                        pchanged, 
                                                        startEnd[(int) i]);

            thr[(int) i].start();
        }

        // An interrupt stops the join loop early and is otherwise ignored. The merge below then
        // reads whatever the threads have produced.
        try {
            for (i = 0; i < this.anzThr; i ++) {
                thr[(int) i].join ();
            }
        } catch (InterruptedException ex) {}

        // Each thread holds its own full-length result array with only its slice filled. Only
        // those slices are copied into a new clind.
        clind = new xBigArrInt(pp);

        for (i = 0; i < this.anzThr; i ++) {

            anzShifted += thr[(int) i].anzShifted;

            for (ii = startEnd[(int) i][0]; ii < startEnd[(int) i][1]; ii ++) {
                clind.set(ii, thr[(int) i].clind.get(ii));
            }
        }

        return anzShifted;
    }

    /**
     * Worker for one slice [startEnd[0], startEnd[1]) of the threaded assignment pass. It keeps
     * the previous clind for the shift count and replaces it with its own result.
     */
    private static class Assoc2NearestMeanThread extends Thread {
        // (p, m) = dim (vals)
        // (k, m) = dim (mues)
        public long pp;
        public int mm;
        public int nn;

        public xBigArrDouble2 vals;
        public double[][] mues;

        public xBigArrInt clind;

        public long[] startEnd;

        public long anzShifted;

        public xBigArrDouble2 distqs;
        public xBigArrBoolean pchanged;

        private final xnKmeans owner;

        public Assoc2NearestMeanThread(xnKmeans outer,
                                       xBigArrDouble2 vals, 
                                       double[][] mues, 
                                       xBigArrInt clind, 
                                       xBigArrDouble2 distqs, 
                                       xBigArrBoolean pchanged,
                                       long[] startEnd) {

            owner = outer;

            this.pp = vals.length;
            this.mm = vals.get(0).length;
            this.nn = mues.length;

            this.vals = vals;
            this.mues = mues;
            this.clind = clind;

            this.distqs = distqs;
            this.pchanged = pchanged;

            this.startEnd = startEnd;
        }

        public void run() {
            // anzShifted starts at 0 for each new thread object, so this is the count for this
            // slice only.
            anzShifted += assoc2NearestMean ();
        }

        /**
         * Same per-point logic as the single-threaded version, restricted to this thread's slice.
         */
        public long assoc2NearestMean() {

            long do_stop = 0;
            long ix;
            int k;
            // Allocated for all pp points, but only this slice is written. The owner copies just
            // this slice back.
            xBigArrInt newClind = new xBigArrInt(pp);

            for (ix = startEnd[0]; ix < startEnd[1]; ix ++) {

                double dist_nn = Double.MAX_VALUE;
                int ki_nn = -1;
                double dist;

                for (k = 0; k < nn; k ++) {

                    dist = 0;

                    // calc squared dist of p(ix) to mue(k)
                    if (pchanged.get(ix)) {
                        double[] point = vals.get(ix);
                        for (int i = 0; i < mm; i ++) {
                            dist += (mues[k][i] - point[i]) 
                                    * (mues[k][i] - point[i]);
                        }
                        distqs.set(ix, k, dist);
                    } else {
                        dist = distqs.get(ix, k);
                    }

                    // Strict comparison: on equal distances the lower cluster index wins. ki_nn
                    // stays -1 only if nn is 0 or every distance is NaN or infinite.
                    if (dist < dist_nn) {
                        dist_nn = dist;
                        ki_nn = k;
                    }
                }

                // run() sets every flag again before the next pass.
                newClind.set(ix, ki_nn);
                if (clind != null && clind.get(ix) == ki_nn) {
                    pchanged.set(ix, false);
                } else {
                    pchanged.set(ix, true);
                }

                // A point counts as shifted when its new index differs from the previous pass; a
                // null previous clind counts every point.
                if (clind == null || ki_nn != clind.get(ix)) {
                    do_stop ++;
                }
            }
            clind = newClind;
            return do_stop;
        }
    }

    /**
     * Single-threaded assignment pass. It reuses stored squared distances for points whose
     * pchanged flag is false, but run() sets every flag before each pass. Returns the number of
     * points whose cluster index changed, and 0 ends the iteration.
     */
    public long assoc2NearestMean(xBigArrDouble2 distqs, xBigArrBoolean pchanged) {
        // (p, m) = dim (vals)
        // (k, m) = dim (mues)

        long do_stop = 0;
        long ix;
        int k;
        xBigArrInt newClind = new xBigArrInt(pp);

        for (ix = 0; ix < pp; ix ++) {

            double dist_nn = Double.MAX_VALUE;
            int ki_nn = -1;
            double dist;

            for (k = 0; k < nn; k ++) {

                dist = 0;

                // calc squared dist of p(ix) to mue(k)
                if (pchanged.get(ix)) {
                    double[] point = vals.get(ix);
                    for (int i = 0; i < mm; i ++) {
                        dist += (mues[k][i] - point[i]) 
                                * (mues[k][i] - point[i]);
                    }
                    distqs.set(ix, k, dist);
                } else {
                    dist = distqs.get(ix, k);
                }

                if (dist < dist_nn) {
                    dist_nn = dist;
                    ki_nn = k;
                }
            }

            newClind.set(ix, ki_nn);
            if (clind != null && clind.get(ix) == ki_nn) {
                pchanged.set(ix, false);
            } else {
                pchanged.set(ix, true);
            }

            // do_stop compares against the previous pass's clind, not against newClind.
            if (clind == null || ki_nn != clind.get(ix)) {
                do_stop ++;
            }
        }
        // clind is replaced only after all points are processed, so every comparison in this pass
        // sees the previous assignment.
        clind = newClind;
        return do_stop;
    }

    /**
     * Uncached variant: recomputes every distance each call and ignores distqs and pchanged.
     */
    public long assoc2NearestMean() {
        // (p, m) = dim (vals)
        // (k, m) = dim (mues)

        long do_stop = 0;
        long ix, k;
        xBigArrInt newClind = new xBigArrInt(pp);

        for (ix = 0; ix < pp; ix ++) {

            double dist_nn = Double.MAX_VALUE;
            int ki_nn = -1;
            double dist;

            for (k = 0; k < nn; k ++) {

                dist = 0;

                // calc squared dist of p(ix) to mue(k)
                double[] point = vals.get(ix);
                for (int i = 0; i < mm; i ++) {
                    dist += (mues[(int) k][i] - point[i]) * 
                            (mues[(int) k][i] - point[i]);
                }

                if (dist < dist_nn) {
                    dist_nn = dist;
                    ki_nn = (int) k;
                }
             }

            newClind.set(ix, ki_nn);

            if (clind == null || ki_nn != clind.get(ix)) {
                do_stop ++;
            }
        }
        clind = newClind;
        return do_stop;
    }

    /**
     * Threaded centroid pass. Each thread sums coordinates and counts over its slice, and the
     * partial sums are added up here. Always returns 0.
     */
    public long calcCentroids(int anzThr) {

        this.anzThr = anzThr;

        if (this.anzThr <= 0) {
            this.anzThr = Runtime.getRuntime().availableProcessors ();
        }

        CalcCentroidsThread[] thr = new CalcCentroidsThread[this.anzThr];

        long i;
        long anzChanged = 0;
        long[][] startEnd = new long[this.anzThr][];

        for (i = 0; i < this.anzThr; i ++) {
            startEnd[(int) i] = new long[] 
                                {
                                    (pp * i) / (this.anzThr), 
                                    (pp * (i + 1)) / (this.anzThr)
                                };

            thr[(int) i] = new CalcCentroidsThread (this, 
                                                    nn, 
                                                    vals, 
                                                    clind, 
                                                    startEnd[(int) i]);
            thr[(int) i].start();
        }

        try {
            for (i = 0; i < this.anzThr; i ++) {
                thr[(int) i].join ();
            }
        } catch (InterruptedException ex) {}

        // New arrays replace mues and anzvals. The threads work only from clind and vals, not from
        // the old means.
        mues = new double[nn][mm];
        anzvals = new long[nn];

        for (int k = 0; k < nn; k ++) {

            anzvals[k] = 0;

            for (i = 0; i < this.anzThr; i ++) {
                anzvals[k] += thr[(int) i].anzvals[k];
            }

        }

        // calc mean ....
        for (int k = 0; k < nn; k ++) {
            for (int col = 0; col < mm; col ++) {
                mues[k][col] = 0;
                for (i = 0; i < this.anzThr; i ++) {
                    mues[k][col] += thr[(int) i].mues[k][col];
                }
                // An empty cluster has anzvals[k] = 0, so its mean becomes NaN (0.0 / 0). Such a
                // cluster is what makes nnn < nn.
                mues[k][col] /= anzvals[k];
            }
        }
        return anzChanged;
    }

    /**
     * Worker that accumulates per-cluster coordinate sums and point counts for its slice. It does
     * not divide.
     */
    private static class CalcCentroidsThread extends Thread {
        public int mm;
        public int nn;

        public xBigArrDouble2 vals;
        public xBigArrInt clind;

        public long[] startEnd;

        public double[][] mues;
        public long[] anzvals;

        private final xnKmeans owner;

        public CalcCentroidsThread(xnKmeans outer, int nn, 
                                   xBigArrDouble2 vals, xBigArrInt clind, 
                                   long[] startEnd) {

            owner = outer;

            this.nn = nn;
            this.mm = vals.get(0).length;

            this.vals = vals;
            this.clind = clind;

            this.startEnd = startEnd;
        }

        public void run() {
            calcCentroids ();
        }

        public void calcCentroids() {
            mues = new double[nn][mm];
            anzvals = new long[nn];
            for (long ix = startEnd[0]; ix < startEnd[1]; ix ++) {
                double[] point = vals.get(ix);
                // Assumes every clind entry is in 0..nn-1. A -1 from the assignment pass would
                // throw here.
                int k = clind.get(ix);
                for (int col = 0; col < mm; col ++) { 
                    mues[k][col] += point[col];
                }
                anzvals[k] ++;
            }
        }
    }

    /**
     * Single-threaded centroid pass: per-cluster coordinate mean of the assigned points. Empty
     * clusters get NaN coordinates.
     */
    public void calcCentroids() {
        mues = new double[nn][mm];
        anzvals = new long[nn];
        for (long ix = 0; ix < pp; ix ++) {
            double[] point = vals.get(ix);
            int k = clind.get(ix);
            for (int col = 0; col < mm; col ++) { 
                mues[k][col] += point[col];
            }
            anzvals[k] ++;
        }
        for (int k = 0; k < nn; k ++) {
            for (int col = 0; col < mm; col ++) {
                mues[k][col] /= anzvals[k];
            }
        }
    }

    /**
     * Inverts a per-point cluster index into one list of point indices per cluster. Within each
     * list the indices are in ascending order. The cluster count is the largest index plus one, so
     * trailing empty clusters get no list.
     */
    public static xBigArrLong[] clind2clustind(xBigArrInt xbai) {
        
        int k, k_max=0;

        int k_curr;

        for (long ix=0; ix < xbai.length; ix ++) {
            if ((k_curr = xbai.get(ix)) > k_max) {
                k_max = k_curr;
            }
        }

        // k_max: anz. of clusters
        k_max ++;

        // int counters, so a single cluster is limited to Integer.MAX_VALUE points.
        int[] anzvals = new int [k_max];

        // count point at cluster k
        for (long ix=0; ix < xbai.length; ix ++) {
            anzvals [xbai.get(ix)] ++;
        }

        xBigArrLong[] ixbals = new xBigArrLong[(int) k_max];

        for (k = 0; k < k_max; k ++) {
            ixbals[k] = new xBigArrLong(anzvals[k]);
        }

        long[] anzvals_curr = new long [k_max];

        for (long ix=0; ix < xbai.length; ix ++) {
            // anzvals_curr[k] is the next free slot in list k, advanced after each insert.
            ixbals[xbai.get(ix)].set(anzvals_curr[xbai.get(ix)] ++, ix);
        }

        // return one list per cluster, each one contains the indices of all
        // points of the respective cluster
        return ixbals;
    }


    //////////////////////////////////////////////////////////////////////////////
    // static routine to select (first) k_nn out of nn array values
    // by a uniform random variable
    //////////////////////////////////////////////////////////////////////////////
    public static final long[] uniqueVals(int k_nn, long nn, long seed) {

        Random rgen;
        long[] ixs;

        rgen = new Random (seed);

        ixs = new long[k_nn];

        for (int k = 0; k < k_nn; k ++) {
            long ix;
            boolean do_again = true;

            do {
                do_again = false;
                double z = (double) (rgen.nextInt(Integer.MAX_VALUE));
                // ix is a random value between 0 and nn - 1
                ix = (long) ((double) nn * z / (double) Integer.MAX_VALUE);

                // watch out that cluster centroids are all different...
                long k0 = 0; 
                // Compares against the indices already chosen. On a collision a new random value
                // is drawn.
                while (k0 < k && !do_again) {
                    if (ixs[(int) k0 ++] == ix) {
                        do_again = true;
                    }
                }
                if (!do_again) {
                    ixs[k] = ix;
                }
            } while (do_again);
        }
        return ixs;
    }

    /**
     * Fills vals with pp test points from a mixture of kRandomPoints axis-aligned Gaussians. The
     * means, variances and weights are drawn unseeded, so runs differ.
     */
    public void generateRandomPoints(long pp, int mm, int kRandomPoints,
                                     double maxMeanValue, double maxVar, 
                                     boolean printMeans) {
        // initialization...
        // (kRandomPoints, mm): means
        // (kRandomPoints, mm): variances
        // (kRandomPoints     : weights
        this.pp = pp;
        this.mm = mm;
        this.nn = kRandomPoints;

        Random rand = new Random();

        // create random variances and means
        double[][] means = new double[kRandomPoints][mm];
        for (int k = 0; k < kRandomPoints; k ++) {
            for (int i = 0; i < mm; i ++) {
                // create mean values between 0 and maxMeanValues
                double mean = maxMeanValue * rand.nextFloat();
                means[k][i] = mean;
            }
        }

        double[][] vars = new double[kRandomPoints][mm];
        for (int k = 0; k < kRandomPoints; k ++) {
            for (int i = 0; i < mm; i ++) {
                // create variances between 0 and maxVar
                double var = maxVar * rand.nextFloat();
                vars[k][i] = var;
            }
        }

        double[] weights = new double[kRandomPoints];
        for (int k = 0; k < kRandomPoints; k ++) {
            double weight = rand.nextFloat();
            weights[k] = weight;
        }

        if (printMeans) {
            // print means...
            for (int k = 0; k < kRandomPoints; k ++) {
                String str = xFormat.sprintf("mean %3d:  ", 
                             new xParam().put(k));
                for (int i = 0; i < mm; i ++) {
                    str += xFormat.sprintf("%10f (%10f )  ", 
                               new xParam().put(means[k][i]).put(vars[k][i]));
                }
                ps.println(str.trim ());
            }
            ps.println();
        }

        double[] cumWeights = new double[kRandomPoints];

        double sumWeights = 0;
        for (int k = 0; k < kRandomPoints; k ++) {
             sumWeights += weights[k];
        }

        // Normalises the weights to sum 1 and builds their running sum. Example: weights 0.2, 0.3,
        // 0.5 give cumWeights 0.2, 0.5, 1.0.
        for (int k = 0; k < kRandomPoints; k ++) {
             weights[k] = weights[k] / sumWeights;
        }

        double sumWeights_cum = 0;
        for (int k = 0; k < kRandomPoints; k ++) {
             sumWeights_cum += weights[k];
             cumWeights[k] = sumWeights_cum;
        }

        vals = new xBigArrDouble2(pp, mm);
        for (long ix = 0; ix < pp; ix ++) {
            double u = rand.nextFloat();
            int k = 0;
            // Picks the first component whose cumulative weight reaches u. Example: u = 0.35 gives
            // k = 1. The bound k < kRandomPoints - 1 sends u above a rounded-down final sum to the
            // last component.
            while (cumWeights[k] < u && k < kRandomPoints - 1) {
                k ++;
            }

            // random z is standard normal distributed
            // sigma * z + mue creates Gau(mue, sigma^2)
            
            for (int i = 0; i < mm; i ++) {

                 double z=rand.nextGaussian(); // Gau (0,1)

                 // The standard deviation is the square root of the drawn variance, so vars holds
                 // variances.
                 vals.set(ix, i, means[k][i] + z * Math.sqrt(vars[k][i]));
            }
        }
    }

    /**
     * Builds an nBins-bin histogram of dimension 0. Column 0 of y holds the total count, and
     * column k + 1 holds the count for cluster k.
     */
    public void plotVals1D(int nBins) {

        // plot result for 1-dim example...

        double maxValue=-Double.MAX_VALUE;
        double minValue=Double.MAX_VALUE;
        for (long ix = 0; ix < pp; ix ++) {
            minValue = vals.get(ix, 0) < minValue ? vals.get(ix, 0): minValue;
            maxValue = vals.get(ix, 0) > maxValue ? vals.get(ix, 0): maxValue;
        }

        double[][] x = new double[nBins][nn + 1];
        double[][] y = new double[nBins][nn + 1];
        for (int b = 0; b < nBins; b ++) {
            for (int k = 0; k < nn + 1; k ++) {
                x[b][k] = minValue + ((maxValue - minValue) * (double) b) / (double) nBins;
            }
        }
        for (long ix = 0; ix < pp; ix ++) {
            // Bin index is round((nBins - 1) * (v - min) / (max - min)). Example: with nBins =
            // 128, the midpoint value gives round(63.5) = 64. If all values are equal the ratio is
            // NaN.
            int b = (int) Math.round((double) (nBins - 1) * 
                                     (vals.get(ix, 0) - minValue) / 
                                     (maxValue - minValue));
            y[b][clind.get(ix) + 1]++;
            y[b][0] ++;
        }

        for (int b = 0; b < nBins; b ++) {
            float sumY = 0;
            for (int k = 1; k <= nn; k ++) {
                sumY += y[b][k];
            }
            // Subtracting the per-cluster counts from the total must leave 0. Any other value is
            // printed.
            y[b][0] -= sumY;
            if (y[b][0] != 0) {
                ps.println("wrong at " + b + ": " + y[b][0]);
            }
        }

        xPlot plot = new xPlot("k-means clustering");
        plot.unitX = "x";
        plot.unitY = "y";
        plot.labels = null;
        plot.labPos = -1;
        plot.doGrid = true;
        plot.plotBullets = false;

        plot.frame.setThick(2);

        plot.plotVals(x, y);

        plot.frame.setSize(700, 700);
        plot.frame.exitOnClose = true;
        // setLocation is called 1000 times in a row with the same position.
        for (int sl = 0; sl < 1000; sl ++) {
            plot.frame.setLocation(20, 20);
        }
    }

    /**
     * Scatter plot of the first two dimensions, one column per cluster offset by 1. A point's
     * other columns keep their default value.
     */
    public void plotVals2D() {

        // plot result for 2-dim example...

        xBigArrDouble2 x = new xBigArrDouble2(pp, nn + 1);
        xBigArrDouble2 y = new xBigArrDouble2(pp, nn + 1);

        for (long ix = 0; ix < pp; ix ++) {
            x.set(ix, clind.get(ix) + 1, vals.get(ix, 0));
            y.set(ix, clind.get(ix) + 1, vals.get(ix, 1));
        }

        xPlot plot = new xPlot("k-means clustering");
        plot.unitX = "x";
        plot.unitY = "y";
        plot.labels = null;
        plot.labPos = -1;
        plot.doGrid = true;
        plot.plotBullets = true;

        plot.frame.setThick(5);

        // Plots one row of x and y per call, as stored in x.arr.
        for (int k = 0; k < x.arr.length; k ++) {
            plot.plotVals(x.arr[k], y.arr[k]);
        }

        plot.frame.setSize(700, 700);
        plot.frame.exitOnClose = true;
        for (int sl = 0; sl < 1000; sl ++) {
            plot.frame.setLocation(20, 20);
        }
    }

    /**
     * Prints one line per cluster mean, up to nn, so mues must hold at least nn rows.
     */
    public void printMueVals() {
        for (int k = 0; k < nn; k ++) {
            String str = xFormat.sprintf("cluster %d:   mue = (%s", 
                         new xParam().put(k).put(toString(mues[k])));
            ps.println(str + " )");
        }
    }

    public static String toString(double[] col) {
        String out = "";

        for (int k = 0, anz = col.length; k < anz; k ++) {
            out += xFormat.sprintf("%9.6f, ", new xParam().put(col[k]));
        }

        // Drops the trailing ", ". An empty array leaves an empty string, and substring then
        // throws StringIndexOutOfBoundsException.
        out = out.substring(0, out.length() - 2);

        return out;
    }

    /**
     * Formats a matrix row by row, separated by newlines, with the last newline removed. The
     * column count comes from the first row.
     */
    public static String toString(double[][] rows) {
        String out = "";
        int anz_col, anz_row;

        anz_col = rows[0].length;
        anz_row = rows.length;

        for (int k1 = 0; k1 < anz_row; k1 ++) {
            for (int k = 0; k < anz_col; k ++) {
                out += xFormat.sprintf("%9.6f, ", new xParam().put(rows[k1][k]));
            }
            out = out.substring(0, out.length() - 2) + "\n";
        }
        out = out.substring(0, out.length() - 1);

        return out;
    }
}
