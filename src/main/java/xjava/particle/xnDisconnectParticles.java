/*
 * Reads a binary mask image, computes its Euclidean distance map and paints the first slice as an
 * RGB picture that marks ridge points and paths of that map. dist draws foreground pixels in grey
 * scaled by distance, with pixels next to background in blue. It then classifies each interior
 * foreground pixel by how its 3x3 neighbours at or above its own distance are arranged around it.
 * Strict local maxima turn red, and pixels whose higher neighbours fall into separate runs turn
 * green, with descent paths to the background drawn yellow and ascent paths drawn pink. The A
 * helpers read neighbours without bounds tests, while the B helpers first check each offset
 * against the mx by my slice. Neighbour tables give each 3x3 index (row-major, centre 4) its x, y
 * and linear offsets.
 */
package xjava.particle;

import java.awt.Color;
import java.io.PrintStream;

import xjava.colorimetry.xnColors;
import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.morph.xnEucDistTransDxyzF32;
import xjava.utilities.xSort;

public class xnDisconnectParticles {
    public static PrintStream ps = System.out;
    /**
     * Tolerance for the higher-or-equal tests, which compare against centre minus ERR; at 0 they
     * are plain >= and exactly complement the strict < tests used elsewhere, such as the seed
     * search in checkAllowedA.
     */
    private static float ERR=0f;

    public static void main(String args[]) {
        String dir = "E:/Data/Images/Proj/Proj5/4prepared/";
        String fileRaw = dir + "x000.tif", fileOri = "E:/Data/Images/Test/xScheibenORI.tif";
        String fileRotPlus = "E:/Data/Images/Test/xScheibenRot+30.tif";
        String path = "E:/Data/Images/Test/xScheibenRot-30.tif";
        // The first command-line argument, when given, replaces the default image path.
        if (args.length > 0) path = args[0];
        System.out.println("Image path: " + path);
        // Elements 0 to 2 of the returned array are the x, y and z sizes and element 3 is the
        // mask; voxel sizes come from elements 6 to 8 only when the array has more than eight
        // entries, otherwise each stays 1.
        Object[] obs = xImageVolIO.nreadMskVol(path, 1, 255);
        int mx = (Integer) obs[0], my = (Integer) obs[1], mz = (Integer) obs[2];
        boolean[][] msk = (boolean[][]) obs[3];
        double voxx = 1, voxy = 1, voxz = 1;
        if (obs.length > 8) {
            voxx = (Double) obs[6];
            voxy = (Double) obs[7];
            voxz = (Double) obs[8];
        }
        int method = 1;
        System.out.println("mx:" + mx + ", my:" + my + ", mz:" + mz);
        dist(mx,my,mz,voxx,voxy,voxz,msk,method);
    }
    
    /**
     * Computes the distance map, paints it and returns it; only the first mx*my entries, the z = 0
     * slice indexed x + y*mx, are painted and classified.
     */
    public static float[] dist(int mx, int my, int mz, double voxx, double voxy, double voxz, boolean[][] msk, int method) {
        xnEucDistTransDxyzF32 nedt = new xnEucDistTransDxyzF32(mx, my, mz, voxx, voxy, voxz, msk);
        nedt.calcDist(method);
        // result[0] is used as the distance map; a value of 0 marks background, which every later
        // test relies on.
        float[] tedt = nedt.result[0];
        // dx/dy/pos hold the eight neighbours without the centre, used for border tests and path
        // steps; dx2/dy2/pos2 hold the full 3x3 block, used for classification.
        Object[] ob = createNeighbours(mx, 8);
        int[] dx = (int[]) ob[0], dy = (int[]) ob[1], pos = (int[]) ob[2];
        ob = createNeighbours2(mx);
        int[] dx2 = (int[]) ob[0], dy2 = (int[]) ob[1], pos2 = (int[]) ob[2];
        int[] rgb = new int[mx * my];
        int p = 0;
        float max = 0f;
        // The maximum runs over the whole map; if every value is 0, no pixel passes tedt[p] > 0,
        // so the division below never sees max = 0.
        for (int i5 = 0; i5 < tedt.length; i5++)
            max = tedt[i5] > max ? tedt[i5] : max;
        for (int i2 = 0; i2 < my; i2++)
            for (int i1 = 0; i1 < mx; i1++) {
                rgb[p] = xnColors.black.getRGB();
                if (tedt[p] > 0) {
                    // Example: tedt 3 with max 6 gives val 0.5, a mid grey; the largest distance
                    // becomes white.
                    float val = tedt[p] / max;
                    rgb[p] = new Color(val, val, val).getRGB();
                    // border pixels (touching background) are marked blue
                    boolean allowed = false;
                    for (int i10 = 0; allowed == false && i10 < pos.length; i10++) {
                        // Each neighbour is bounds-checked before it is read, because a linear
                        // offset such as -1 would otherwise wrap to the previous row.
                        if ((0 <= i1 + dx[i10] && i1 + dx[i10] < mx) && (0 <= i2 + dy[i10] && i2 + dy[i10] < my) && tedt[p + pos[i10]] == 0)
                            allowed = true;
                    }
                    if (allowed) rgb[p] = xnColors.blue.getRGB();
                }
                p++;
            }
        p = 0;
        boolean[] asigned = new boolean[mx * my];
        for (int i3 = 0; i3 < my; i3++)
            for (int i4 = 0; i4 < mx; i4++) {
                // The outer frame is skipped because checkAllowedA reads all nine cells with no
                // bounds test.
                if (0 < i4 && i4 < mx - 1 && 0 < i3 && i3 < my - 1 && tedt[p] > 0) {
                    // Codes: 1 is a strict local maximum, 0 means the higher-or-equal neighbours
                    // form two or more separate runs around the ring, and 2 means a single run; 3
                    // (background) cannot occur here.
                    int allowed = checkAllowedA(tedt, p,  pos2);
                    if (allowed == 0) {
                        // Descent paths from each separate lower run of p down to background; they
                        // are claimed and drawn only if none of their pixels already belongs to an
                        // earlier path, so a later point that shares a path leaves it unmarked.
                        int[] track1 = trackLowB(mx,my,tedt, p, pos, dx, dy, pos2, dx2, dy2);
                        boolean found = false;
                        for (int i8 = 0; found == false && i8 < track1.length; i8++)
                            if (asigned[track1[i8]]) found = true;
                        if (found == false) {
                            for (int i8 = 0; i8 < track1.length; i8++) {
                                asigned[track1[i8]] = true;
                                Color c = new Color(rgb[track1[i8]]);
                                // Only pixels whose red, green and blue are equal are recoloured;
                                // this covers the grey shades from the first pass but leaves blue,
                                // red, green and earlier path colours in place.
                                if (c.getRed() == c.getBlue() && c.getRed() == c.getGreen())
                                    rgb[track1[i8]] = xnColors.yellow1.getRGB();
                            }
                        }
                        // track1 starts at neighbours, so p is not part of it, and the
                        // equal-channel test below keeps p green even if track2 passes through it.
                        rgb[p] = xnColors.green.getRGB();
                        // Ascent paths from each higher-or-equal neighbour; unlike track1, they
                        // are always claimed in asigned.
                        int[] track2 = trackHighB( mx,my,tedt, p, pos, dx, dy, pos2, dx2, dy2);
                        for (int i8 = 0; i8 < track2.length; i8++) {
                            asigned[track2[i8]] = true;
                            Color c = new Color(rgb[track2[i8]]);
                            if (c.getRed() == c.getBlue() && c.getRed() == c.getGreen())
                                rgb[track2[i8]] = xnColors.pink.getRGB();
                        }
                    } else if (allowed == 1) rgb[p] = xnColors.red.getRGB();
                }
                p++;
            }
        // Shows rgb as a single-slice volume of mx by my.
        xDisplay.DispRgbVol(mx, my, 1, 1024, 1024, 2, rgb, "rgb", true);
        return tedt;
    }
    
    /**
     * Returns which argument has the largest absolute value: 0 for a, 1 for b, 2 for c, 3 for aa.
     * aa is tested first with >=, so it wins when all four are 0; a, b and c must be strictly
     * larger to take over, so ties go to the earlier one. Example: a=-5, b=3, c=5, aa=2 gives 3,
     * then 0 at |a|=5, and c's 5 does not beat that, so the result is 0.
     */
    private static int maximum(double a, double b, double c, double aa) {
        double max = 0;
        int result = 0;
        if (Math.abs(aa) >= Math.abs(max)) {
            max = aa;
            result = 3;
        }
        if (Math.abs(a) > Math.abs(max)) {
            max = a;
            result = 0;
        }
        if (Math.abs(b) > Math.abs(max)) {
            max = b;
            result = 1;
        }
        if (Math.abs(c) > Math.abs(max)) {
            max = c;
            result = 2;
        }
        return result;
    }
    
    /**
     * Lists offsets in row-major order from (-1,-1), skipping the centre: num 8 keeps Manhattan
     * distances 1 and 2, num 4 only distance 1. For 8 the order is
     * (-1,-1),(0,-1),(1,-1),(-1,0),(1,0),(-1,1),(0,1),(1,1). pos = dx + dy*mx is the linear
     * offset, valid only when the neighbour lies inside the image.
     */
    private static Object[] createNeighbours(int mx, int num) {
        if (num != 4 && num != 8)
            throw new IllegalArgumentException("Wrong value for 'neighbours' = " + num);
        int[] dx = new int[num];
        int[] dy = new int[num];
        int p = 0;
        for (int i2 = -1; i2 <= 1; i2++)
            for (int i1 = -1; i1 <= 1; i1++) {
                int dist = Math.abs(i1) + Math.abs(i2);
                if ((dist == 1) || (dist == 2 && num == 8)) {
                    dx[p] = i1;
                    dy[p] = i2;
                    p++;
                }
            }
        int[] pos = new int[dx.length];
        for (int i5 = 0; i5 < pos.length; i5++)
            pos[i5] = dx[i5] + dy[i5] * mx;
        return new Object[]{dx, dy, pos};
    }
    
    // full 3x3 neighbourhood including the centre (index 4)
    private static Object[] createNeighbours2(int mx) {
        // Index k equals (dy+1)*3 + (dx+1), the layout that the jumps tables and every skip of
        // index 4 assume; with mx 10, index 0 is offset -11 and index 8 is +11.
        int[] dx = new int[9];
        int[] dy = new int[9];
        int p = 0;
        for (int i2 = -1; i2 <= 1; i2++)
            for (int i1 = -1; i1 <= 1; i1++) {
                dx[p] = i1;
                dy[p] = i2;
                p++;
            }
        int[] pos = new int[dx.length];
        for (int i5 = 0; i5 < pos.length; i5++)
            pos[i5] = dx[i5] + dy[i5] * mx;
        return new Object[]{dx, dy, pos};
    }
    
    /**
     * Classifies p by its 3x3 block, with pos the nine offsets and centre 4: 3 for background, 1
     * when only the centre is at or above tedt[p]-ERR (strict local maximum), 0 when the
     * higher-or-equal outer cells form more than one group under the ring adjacency, else 2. p
     * must lie at least one pixel from every image edge.
     */
    private static int checkAllowedA(float[] tedt, int p, int[] pos) {
        if (tedt[p] == 0) return 3;
        int sumLE = 0;
        for (int i5 = 0; i5 < pos.length; i5++)
            if (tedt[p + pos[i5]] >= tedt[p]-ERR) sumLE++;
        if (sumLE == 1) return 1;
        // Finds the first outer cell not below tedt[p]; with ERR at 0 this is the same test as the
        // count, so sumLE >= 2 guarantees that one exists and i5 stays below 9.
        int i5 = 0;
        while (i5 == 4 || i5 < pos.length && tedt[p + pos[i5]] < tedt[p]) i5++;
        if (i5 < pos.length) {
            boolean[] found = growNeighboursA(tedt, p, i5, pos);
            // The growth may leave the start unmarked when it has no qualifying ring neighbour,
            // and it never marks the centre, so both are set before looking for a cell outside the
            // group.
            found[i5] = true;
            found[4] = true;
            // Example: cells 1 and 7 are higher and the rest lower; growth from 1 reaches nothing,
            // so 7 is an unreached higher cell and 0 is returned.
            for (i5 = 0; i5 < found.length; i5++)
                if (found[i5] == false && tedt[p + pos[i5]] >= tedt[p]-ERR) return 0;
        }
        return 2;
    }
    
    /**
     * Same classification as checkAllowedA, but cells outside the mx by my image are ignored, so
     * it also works on edge pixels; dx and dy must be the 3x3 offsets matching pos.
     */
    private static int checkAllowedB(int mx, int my, float[] tedt, int p, int[] pos, int[] dx, int[] dy) {
        if (tedt[p] == 0) return 3;
        int sumLE = 0;
        for (int i5 = 0; i5 < pos.length; i5++)
            if (isIn(mx, my, p, dx[i5],dy[i5]) && tedt[p + pos[i5]] >= tedt[p]-ERR) sumLE++;
        if (sumLE == 1) return 1;
        int i5 = 0;
        while (i5 == 4 || i5 < pos.length && (isIn(mx, my, p, dx[i5],dy[i5]) == false || tedt[p + pos[i5]] >= tedt[p] == false)) i5++;
        if (i5 < pos.length) {
            boolean[] found = growNeighboursB(mx,my,tedt, p, i5, pos, dx, dy);
            found[i5] = true;
            found[4] = true;
            for (i5 = 0; i5 < found.length; i5++)
                if (found[i5] == false && isIn(mx, my, p, dx[i5], dy[i5]) && tedt[p + pos[i5]] >= tedt[p]-ERR) return 0;
        }
        return 2;
    }
    
    // jumps: ring adjacency of the outer cells of the 3x3 neighbourhood
    private static boolean[] growNeighboursA(float[] tedt, int p, int start, int[] pos) {
        // Besides its two corners, each edge-middle cell links to the two edge-middle cells
        // diagonally next to it, giving 8-adjacency restricted to the ring; the centre's list is
        // empty and no list contains 4.
        int[][] jumps = {{1,3},{2,0,5,3},{1,5},    {6,0,7,1},{},{8,2,7,1},    {7,3},{8,6,5,3},{7,5}};
        // A stack of nine suffices: start is pushed at most twice, since it is not done before its
        // first pop, and every other ring cell at most once.
        int[] queue = new int[jumps.length]; int pQue = 0;
        queue[pQue++] = start;
        boolean[] found = new boolean[pos.length];
        boolean[] done = new boolean[jumps.length]; int pDone = 0;
        while (pQue > 0) {
            int pAct = queue[--pQue];
            for (int i5 = 0; i5 < jumps[pAct].length; i5++) {
                int pResult = jumps[pAct][i5]; 
                if (done[pResult] == false && (tedt[p + pos[pResult]] >= tedt[p]-ERR)) {
                    queue[pQue++] = pResult;
                    found[pResult] = true;
                }
                done[pResult] = true;
            }
        }
        return found;
    }
    
    /**
     * Same walk as growNeighboursA but collects outer cells strictly below tedt[p], which splits
     * the lower neighbours into separate runs.
     */
    private static boolean[] growNeighboursA2(float[] tedt, int p, int start, int[] pos) {
        int[][] jumps = {{1,3},{2,0,5,3},{1,5},    {6,0,7,1},{},{8,2,7,1},    {7,3},{8,6,5,3},{7,5}};
        int[] queue = new int[jumps.length]; int pQue = 0;
        queue[pQue++] = start;
        boolean[] found = new boolean[pos.length];
        boolean[] done = new boolean[jumps.length]; int pDone = 0;
        while (pQue > 0) {
            int pAct = queue[--pQue];
            for (int i5 = 0; i5 < jumps[pAct].length; i5++) {
                int pResult = jumps[pAct][i5]; 
                if (done[pResult] == false && (tedt[p + pos[pResult]] < tedt[p])) {
                    queue[pQue++] = pResult;
                    found[pResult] = true;
                }
                done[pResult] = true;
            }
        }
        return found;
    }
    
    /**
     * growNeighboursA with out-of-image cells treated as not qualifying.
     */
    private static boolean[] growNeighboursB(int mx, int my, float[] tedt, int p, int start, int[] pos, int[] dx, int[] dy) {
        int[][] jumps = {{1,3},{2,0,5,3},{1,5},    {6,0,7,1},{},{8,2,7,1},    {7,3},{8,6,5,3},{7,5}};
        int[] queue = new int[jumps.length]; int pQue = 0;
        queue[pQue++] = start;
        boolean[] found = new boolean[pos.length];
        boolean[] done = new boolean[jumps.length]; int pDone = 0;
        while (pQue > 0) {
            int pAct = queue[--pQue];
            for (int i5 = 0; i5 < jumps[pAct].length; i5++) {
                int pResult = jumps[pAct][i5]; 
                if (done[pResult] == false && (isIn(mx, my, p, dx[pResult], dy[pResult]) && tedt[p + pos[pResult]] >= tedt[p]-ERR)) {
                    queue[pQue++] = pResult;
                    found[pResult] = true;
                }
                done[pResult] = true;
            }
        }
        return found;
    }
    
    /**
     * Bounded walk collecting outer cells strictly below tedt[p]-ERR.
     */
    private static boolean[] growNeighboursB2(int mx, int my, float[] tedt, int p, int start, int[] pos, int[] dx, int[] dy) {
        int[][] jumps = {{1,3},{2,0,5,3},{1,5},    {6,0,7,1},{},{8,2,7,1},    {7,3},{8,6,5,3},{7,5}};
        int[] queue = new int[jumps.length]; int pQue = 0;
        queue[pQue++] = start;
        boolean[] found = new boolean[pos.length];
        boolean[] done = new boolean[jumps.length]; int pDone = 0;
        while (pQue > 0) {
            int pAct = queue[--pQue];
            for (int i5 = 0; i5 < jumps[pAct].length; i5++) {
                int pResult = jumps[pAct][i5]; 
                if (done[pResult] == false && (isIn(mx, my, p, dx[pResult], dy[pResult]) && tedt[p + pos[pResult]] < tedt[p]-ERR)) {
                    queue[pQue++] = pResult;
                    found[pResult] = true;
                }
                done[pResult] = true;
            }
        }
        return found;
    }
    
    /**
     * True when the pixel at offset (x, y) from p lies inside the mx by my slice; p%mx and p/mx
     * recover its column and row.
     */
    private static boolean isIn(int mx, int my, int p, int x, int y) {
        return 0 <= p % mx + x && p % mx + x < mx && 0 <= p / mx + y && p / mx + y < my;
    }
    
    /**
     * Outer cells below p are taken in sorted order and kept as seeds only when their lower group
     * adds a cell not yet covered, so each separate lower group yields one seed. From each seed
     * the path steps to the lowest 8-neighbour, the first on ties, until it reaches a value of 0;
     * each step, including that background pixel, is appended.
     */
    private static int[] trackLowA(int mx, int my, float[] tedt, int p, int[] pos, int[] sel3) {
        int num = 0;
        int[] sel2 = new int[8];
        for (int i = 0; i < sel3.length; i++)
            if (i != 4 && tedt[p + sel3[i]] < tedt[p]) sel2[num++] = i;
        float[] t2 = new float[num];
        for (int i5 = 0; i5 < t2.length; i5++)
            t2[i5] = tedt[p + sel3[sel2[i5]]];
        // sort is used as a permutation of indices into t2, so sel2[sort[i]] is the i-th candidate
        // in sorted order.
        int[] sort = xSort.sort(t2);
        int sum = 0, p1 = 0, pSel = 0;
        int[] sel = new int[num];
        boolean[] selA = new boolean[9];
        for (int i = 0; i < num; i++) {
            boolean[] found = growNeighboursA2(tedt, p, sel2[sort[i]], sel3); 
            boolean allDone = true;
            for (int i4 = 0; i4 < selA.length; i4++)
                if (found[i4] == true && selA[i4] == false) {
                    selA[i4] = true;
                    allDone = false;
                }
            if (allDone == false) sel[pSel++] = sel2[sort[i]];
        }
        // All paths are concatenated into one buffer of mx*my entries, with nothing separating
        // them.
        int[] track = new int[mx * my]; int pTrack = 0;
        for (int i1 = 0; i1 < pSel; i1++) {
            int pAct = p + sel3[sel[i1]];
            track[pTrack++] = pAct;
            while (tedt[pAct] > 0) {
                float min = Float.MAX_VALUE;
                int ind = 0;
                for (int i2 = 0; i2 < pos.length; i2++)
                    if (tedt[pAct + pos[i2]] < min) {
                        ind = pAct + pos[i2];
                        min = tedt[ind];
                    }
                pAct = ind;
                track[pTrack++] = pAct;
            }
        }
        int[] track2 = new int[pTrack];
        System.arraycopy(track, 0, track2, 0, pTrack);
        return track2;
    } 
    
    /**
     * Bounded form of the seeded trackLowA: seed cells and each descent step ignore offsets that
     * leave the image, with dx/dy/pos the eight step offsets and dxSel/dySel/sel3 the 3x3 block.
     */
    private static int[] trackLowB(int mx, int my, float[] tedt, int p, int[] pos, int[] dx, int[] dy, int[] sel3, int[] dxSel, int[] dySel) {
        int num = 0;
        int[] sel2 = new int[8];
        for (int i = 0; i < sel3.length; i++)
            if (i != 4) {
                if (0 <= p % mx + dxSel[i] && p % mx + dxSel[i] < mx
                && 0 <= p / mx + dySel[i] && p / mx + dySel[i] < my
                && tedt[p + sel3[i]] < tedt[p]) sel2[num++] = i;
            }
        float[] t2 = new float[num];
        for (int i5 = 0; i5 < t2.length; i5++)
            t2[i5] = tedt[p + sel3[sel2[i5]]];
        int[] sort = xSort.sort(t2);
        int sum = 0, p1 = 0, pSel = 0;
        int[] sel = new int[num];
        boolean[] selA = new boolean[9];
        for (int i = 0; i < num; i++) {
            boolean[] found = growNeighboursB2(mx, my, tedt, p, sel2[sort[i]], sel3, dxSel, dySel); 
            boolean allDone = true;
            for (int i4 = 0; i4 < selA.length; i4++)
                if (found[i4] == true && selA[i4] == false) {
                    selA[i4] = true;
                    allDone = false;
                }
            if (allDone == false) sel[pSel++] = sel2[sort[i]];
        }
        int[] track = new int[mx * my]; int pTrack = 0;
        for (int i1 = 0; i1 < pSel; i1++) {
            int pAct = p + sel3[sel[i1]];
            track[pTrack++] = pAct;
            while (tedt[pAct] > 0) {
                float min = Float.MAX_VALUE;
                int ind = 0;
                for (int i2 = 0; i2 < pos.length; i2++)
                    if (0 <= pAct % mx + dx[i2] && pAct % mx + dx[i2] < mx
                    && 0 <= pAct / mx + dy[i2] && pAct / mx + dy[i2] < my
                    && tedt[pAct + pos[i2]] < min) {
                        ind = pAct + pos[i2];
                        min = tedt[ind];
                    }
                pAct = ind;
                track[pTrack++] = pAct;
            }
        }
        int[] track2 = new int[pTrack];
        System.arraycopy(track, 0, track2, 0, pTrack);
        return track2;
    } 
    
    /**
     * Single steepest-descent path starting at p itself, with p as the first entry.
     */
    private static int[] trackLowA(int mx, int my, float[] tedt, int p, int[] pos) {
        int[] track = new int[mx * my];
        int pTrack = 0;
        int pAct = p;
        track[pTrack++] = pAct;
        while (tedt[pAct] > 0) {
            float min = Float.MAX_VALUE;
            int ind = 0;
            for (int i2 = 0; i2 < pos.length; i2++)
                if (tedt[pAct + pos[i2]] < min) {
                    ind = pAct + pos[i2];
                    min = tedt[ind];
                }
            pAct = ind;
            track[pTrack++] = pAct;
        }
        int[] track2 = new int[pTrack];
        System.arraycopy(track, 0, track2, 0, pTrack);
        return track2;
    }
    
    /**
     * Ascent paths from each outer cell at or above tedt[p], in index order. Each path steps to
     * the highest 8-neighbour, the last on ties because the test is >=. It stops when the current
     * pixel is background, when checkAllowedA no longer exceeds 1, or when it reaches a pixel
     * already on any earlier path.
     */
    private static int[] trackHighA(int mx, int my, float[] tedt, int p, int[] pos, int[] sel2) {
        int num = 0;
        int[] sel = new int[8];
        for (int i = 0; i < sel2.length; i++)
            if (i != 4) {
                if (tedt[p + sel2[i]] >= tedt[p]) sel[num++] = i;
            }
        float[] t2 = new float[num];
        for (int i5 = 0; i5 < t2.length; i5++)
            t2[i5] = tedt[p + sel2[sel[i5]]];
        // done is shared by all seeds, so a later path ends where it meets an earlier one; seeds
        // themselves are not marked.
        boolean[] done = new boolean[tedt.length];
        int pTrack = 0;
        int[] track = new int[mx * my];
        for (int i1 = 0; i1 < num; i1++) {
            int pAct = p + sel2[sel[i1]];
            track[pTrack++] = pAct;
            boolean allowed = true;
            // track[pTrack-1] equals pAct here, since each accepted step is appended before the
            // next test.
            while (tedt[pAct] > 0 && allowed && checkAllowedA(tedt, track[pTrack-1], sel2) > 1) {
                float max = -Float.MAX_VALUE;
                int ind = 0;
                for (int i2 = 0; i2 < pos.length; i2++)
                    if (tedt[pAct + pos[i2]] >= max) {
                        ind = pAct + pos[i2];
                        max = tedt[ind];
                    }

                pAct = ind;
                if (done[pAct] == false) {
                    track[pTrack++] = pAct;
                    done[pAct] = true;
                } else allowed = false;
            }
        }
        int[] track2 = new int[pTrack];
        System.arraycopy(track, 0, track2, 0, pTrack);
        return track2;
    }
    
    /**
     * Bounded form of the seeded trackHighA, testing each step with checkAllowedB so paths may
     * reach edge pixels. Example: a path reaching a strict maximum gets code 1 there, so that
     * maximum is its last entry.
     */
    private static int[] trackHighB(int mx, int my, float[] tedt, int p, int[] pos, int[] dx, int[] dy, int[] sel2, int[] dxSel, int[] dySel) {
        int num = 0;
        int[] sel = new int[8];
        for (int i = 0; i < sel2.length; i++)
            if (i != 4) {
                if (0 <= p % mx + dxSel[i] && p % mx + dxSel[i] < mx
                && 0 <= p / mx + dySel[i] && p / mx + dySel[i] < my
                &&tedt[p + sel2[i]] >= tedt[p]) sel[num++] = i;
            }
        float[] t2 = new float[num];
        for (int i5 = 0; i5 < t2.length; i5++)
            t2[i5] = tedt[p + sel2[sel[i5]]];
        boolean[] done = new boolean[tedt.length];
        int pTrack = 0;
        int[] track = new int[mx * my];
        for (int i1 = 0; i1 < num; i1++) {
            int pAct = p + sel2[sel[i1]];
            track[pTrack++] = pAct;
            boolean allowed = true;
            while (tedt[pAct] > 0 && allowed && checkAllowedB(mx, my, tedt, track[pTrack-1], sel2, dxSel, dySel) > 1) {
                float max = -Float.MAX_VALUE;
                int ind = 0;
                for (int i2 = 0; i2 < pos.length; i2++)
                    if (0 <= pAct % mx + dx[i2] && pAct % mx + dx[i2] < mx
                    && 0 <= pAct / mx + dy[i2] && pAct / mx + dy[i2] < my
                    &&tedt[pAct + pos[i2]] >= max) {
                        ind = pAct + pos[i2];
                        max = tedt[ind];
                    }

                pAct = ind;
                if (done[pAct] == false) {
                    track[pTrack++] = pAct;
                    done[pAct] = true;
                } else allowed = false;
            }
        }
        int[] track2 = new int[pTrack];
        System.arraycopy(track, 0, track2, 0, pTrack);
        return track2;
    }
    
    /**
     * Single steepest-ascent path from p, taking the last highest 8-neighbour at each step and
     * continuing while the current value is above 0.
     */
    private static int[] trackHighA(int mx, int my, float[] tedt, int p, int[] pos) {
        int[] track = new int[mx * my];
        int pTrack = 0;
        int pAct = p;
        track[pTrack++] = pAct;
        while (tedt[pAct] > 0) {
            float max = -Float.MAX_VALUE;
            int ind = 0;
            for (int i2 = 0; i2 < pos.length; i2++)
                if (tedt[pAct + pos[i2]] >= max) {
                    ind = pAct + pos[i2];
                    max = tedt[ind];
                }
            pAct = ind;
            track[pTrack++] = pAct;
        }
        int[] track2 = new int[pTrack];
        System.arraycopy(track, 0, track2, 0, track2.length);
        return track2;
    }
}
