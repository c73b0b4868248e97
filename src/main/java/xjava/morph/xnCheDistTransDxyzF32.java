package xjava.morph;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Chessboard distance transform with anisotropic cell sizes:
 * d = max(|dX|*dx, |dY|*dy, |dZ|*dz) to the nearest background cell.<br>
 * Same slice layout [z][x+y*mx] and phases as xnEucDistTransDxyzF32: an X-phase
 * on the mask rows, a Y-phase on the columns of each slice and (for volumes) a
 * Z-phase across the slices; threads claim slices (rows in the Z-phase).<br>
 * Each line is solved by the lower envelope of Meijster/Roerdink/Hesselink (2000):
 *<pre>
 * F(x, i, gi) = max(|x-i|, gi)
 * Sep(i, u)   = max(i+gu, (i+u)/2)  if gi &lt;= gu,
 *               min(u-gi, (i+u)/2)  otherwise
 *</pre>
 * Cells without background in reach keep +infinity.
 */
public class xnCheDistTransDxyzF32
{
	public int mx;
	public int my;
	public int mz;
	public double dx;
	public double dy;
	public double dz;
	public boolean[][] origin;
	public float[][] result;


	/**
	 * @param origin is the mask [z][x+y*mx]; cells that are false have distance 0,
	 *  for the true cells the distance to the nearest false cell is calculated.
	 */
	public xnCheDistTransDxyzF32(int mx, int my, int mz, double dx, double dy, double dz, boolean[][] origin)
	{
		this.mx = mx;
		this.my = my;
		this.mz = mz;
		this.dx = dx;
		this.dy = dy;
		this.dz = dz;
		this.origin = origin;
		if (origin == null) System.out.println("error in " + getClass().getSimpleName() + ": 'origin' is null");
	}


	/**
	 * Runs the X, Y and (for mz &gt; 1) Z phase on thread_cnt threads each, with a full join
	 * between the phases, because each phase reads the whole output of the one before.
	 */
	public void calcDist(int thread_cnt)
	{
		result = new float[mz][mx * my];
		for (int phase = 0; phase < (mz > 1 ? 3 : 2); phase++) {
			final int ph = phase;
			// phase 0 and 1 claim slices, phase 2 claims rows
			final int cnt = (phase < 2) ? mz : my;
			final AtomicInteger next = new AtomicInteger();
			// At least one thread, also for thread_cnt of 0 or less.
			Thread[] tThread = new Thread[Math.max(1, thread_cnt)];
			for (int t = 0; t < tThread.length; t++) {
				tThread[t] = new Thread() {
					public void run() {
						// Scratch arrays per thread, sized for the longest line of any phase.
						int n = Math.max(mx, Math.max(my, mz));
						float[] f = new float[n], g = new float[n];
						int[] s = new int[n], tt = new int[n];
						// Indices are claimed atomically, so each slice or row is done by one
						// thread only.
						for (int i = next.getAndIncrement(); i < cnt; i = next.getAndIncrement())
							phase(ph, i, f, g, s, tt);
					}
				};
				tThread[t].start();
			}
			try { for (int t = 0; t < tThread.length; t++) { tThread[t].join(); } }
			catch (InterruptedException e) {}
		}
	}

	/**
	 * Transforms every line of slice i (phase 0: rows from the mask, phase 1: columns) or of row i
	 * (phase 2: the z-columns) in place in result.
	 */
	private void phase(int phase, int i, float[] f, float[] g, int[] s, int[] t)
	{
		if (phase == 0) {
			for (int y = 0; y < my; y++) {
				// Background starts at 0 and foreground at infinity; only this phase reads the
				// mask, the later ones read result.
				for (int x = 0; x < mx; x++) f[x] = origin[i][x + y * mx] ? Float.POSITIVE_INFINITY : 0;
				scan(f, g, mx, (float)dx, s, t);
				for (int x = 0; x < mx; x++) result[i][x + y * mx] = g[x];
			}
		} else if (phase == 1) {
			for (int x = 0; x < mx; x++) {
				for (int y = 0; y < my; y++) f[y] = result[i][x + y * mx];
				scan(f, g, my, (float)dy, s, t);
				for (int y = 0; y < my; y++) result[i][x + y * mx] = g[y];
			}
		} else {
			for (int x = 0; x < mx; x++) {
				for (int z = 0; z < mz; z++) f[z] = result[z][x + i * mx];
				scan(f, g, mz, (float)dz, s, t);
				for (int z = 0; z < mz; z++) result[z][x + i * mx] = g[z];
			}
		}
	}

	/**
	 * One line of n cells with spacing d: g[u] = min_i max(f[i], |u-i|*d).
	 * s holds the cells on the lower envelope, t the first cell each of them owns.
	 */
	protected void scan(float[] f, float[] g, int n, float d, int[] s, int[] t)
	{
		// E.g. f = {0, inf, inf} with d = 2 gives g = {0, 2, 4}.
		int q = 0;
		s[0] = 0;
		t[0] = 0;
		for (int u = 1; u < n; u++) {
			// pops every envelope cell that u beats at the start of its segment
			while ((q >= 0) && (cone(t[q], s[q], f, d) > cone(t[q], u, f, d))) { q--; }
			if (q < 0) {
				q = 0;
				s[0] = u;
			} else {
				// last cell (in cells) where s[q] is not beaten by u
				float sep = sep(d * s[q], d * u, f[s[q]], f[u]) / d;
				// A separation at or past the last cell means u wins nowhere in the line and is
				// not added.
				if (sep < n - 1) {
					q++;
					s[q] = u;
					// u owns the cells after sep; at least one past the previous start keeps t
					// increasing.
					t[q] = Math.max(t[q - 1] + 1, (int)Math.floor(sep) + 1);
				}
			}
		}
		for (int u = n - 1; u >= 0; u--) {
			// The backward pass drops envelope cells whose segment starts after u.
			while (t[q] > u) { q--; }
			g[u] = cone(u, s[q], f, d);
		}
	}

	private static float cone(int x, int i, float[] f, float d) { return Math.max(Math.abs(x - i) * d, f[i]); }

	private static float sep(float i, float u, float gi, float gu)
	{
		return (gi <= gu) ? Math.max(i + gu, (i + u) / 2) : Math.min(u - gi, (i + u) / 2);
	}
}
