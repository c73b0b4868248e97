package xjava.filter;

import java.util.Arrays;

/**
 * Plain filters on volumes stored slice after slice in one array.
 */
public class xFilter
{
	/**
	 * Median filter of the volume vol (d1 x d2 x d3, index x + y*d1 + z*d1*d2) over a box with half-widths rx, ry, rz;
	 * at the borders the box is cut to the volume. For an even count the upper of the two middle values is taken.
	 */
	public static int[] median(int d1, int d2, int d3, int[] vol, int rx, int ry, int rz)
	{
		// The flat x + y*d1 + z*d1*d2 layout is converted to [z][x + y*d1] for the row-wise
		// filter.
		double[][] v = new double[d3][d1 * d2], o = new double[d3][d1 * d2];
		for (int z = 0; z < d3; z++)
			for (int i = 0; i < d1 * d2; i++) v[z][i] = vol[i + z * d1 * d2];
		// Rows 0 to d2*d3 cover every y of every slice.
		median(d1, d2, d3, v, null, window(rx, ry, rz, false), o, 0, d2 * d3);
		int[] out = new int[vol.length];
		for (int z = 0; z < d3; z++)
			for (int i = 0; i < d1 * d2; i++) out[i + z * d1 * d2] = (int)o[z][i];
		return out;
	}

	/**
	 * Offsets {i, j, k} of the box with half-widths rx, ry, rz or, when round, of the ellipse (ellipsoid) inscribed
	 * in that box (semi-axes rx + 1/2, ry + 1/2, rz + 1/2).
	 */
	public static int[][] window(int rx, int ry, int rz, boolean round)
	{
		// The array is sized for the full box and trimmed afterwards when round drops cells.
		int[][] win = new int[(2 * rx + 1) * (2 * ry + 1) * (2 * rz + 1)][];
		int n = 0;
		for (int k = -rz; k <= rz; k++)
			for (int j = -ry; j <= ry; j++)
				for (int i = -rx; i <= rx; i++) {
					// With r=1 the 2D corner (1,1) gives 0.89 and stays. The 3D corner (1,1,1)
					// gives 1.33 and is dropped, so the ball keeps 19 of 27 cells.
					double e = sq(i / (rx + 0.5)) + sq(j / (ry + 0.5)) + sq(k / (rz + 0.5));
					if (!round || e <= 1) win[n++] = new int[] { i, j, k };
				}
		return Arrays.copyOf(win, n);
	}

	private static double sq(double a) { return a * a; }

	/**
	 * Cells of the window win around (x, y, z) that lie in the volume w x h x d and, with a mask ([z][x + y*w]),
	 * in the mask: their slices go to zs, their indices x + y*w to is; returns their count.
	 */
	public static int neighbours(int w, int h, int d, boolean[][] mask, int[][] win, int x, int y, int z, int[] zs, int[] is)
	{
		int n = 0;
		for (int[] o : win) {
			int i = x + o[0], j = y + o[1], k = z + o[2];
			if (i < 0 || i >= w || j < 0 || j >= h || k < 0 || k >= d) continue;
			// The mask is tested at the neighbour, not at the centre.
			if (mask != null && !mask[k][i + j * w]) continue;
			zs[n] = k;
			is[n++] = i + j * w;
		}
		return n;
	}

	/**
	 * Median filter of the rows r0 &lt;= y + z*h &lt; r1 of the volume vol (w x h x d, [z][x + y*w]) into out, over the
	 * window offsets win cut to the volume. With a mask only the cells in it are filtered, over their neighbours in
	 * it; the other cells keep their value. For an even count the upper of the two middle values is taken.
	 */
	public static void median(int w, int h, int d, double[][] vol, boolean[][] mask, int[][] win, double[][] out, int r0, int r1)
	{
		int[] zs = new int[win.length], is = new int[win.length];
		double[] buf = new double[win.length];
		for (int r = r0; r < r1; r++) {
			// The row index r stands for y + z*h.
			int y = r % h, z = r / h;
			for (int x = 0; x < w; x++) {
				if (mask != null && !mask[z][x + y * w]) {
					out[z][x + y * w] = vol[z][x + y * w];
					continue;
				}
				int n = neighbours(w, h, d, mask, win, x, y, z, zs, is);
				for (int m = 0; m < n; m++) buf[m] = vol[zs[m]][is[m]];
				Arrays.sort(buf, 0, n);
				// n >= 1, because the window holds (0,0,0) and the centre passed the mask test.
				// For n=4, buf[2] is the upper middle value.
				out[z][x + y * w] = buf[n / 2];
			}
		}
	}
}
