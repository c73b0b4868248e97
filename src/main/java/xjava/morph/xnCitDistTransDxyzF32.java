package xjava.morph;

/**
 * City-block distance transform with anisotropic cell sizes:
 * d = |dX|*dx + |dY|*dy + |dZ|*dz to the nearest background cell.<br>
 * Slice layout, phases and threads are those of xnCheDistTransDxyzF32; each line is
 * solved by two linear scans g[u] = min(f[u], g[u-1]+d), then g[u] = min(g[u], g[u+1]+d).
 * Cells without background in reach keep +infinity.
 */
public class xnCitDistTransDxyzF32 extends xnCheDistTransDxyzF32
{
	/**
	 * @param origin is the mask [z][x+y*mx]; cells that are false have distance 0,
	 *  for the true cells the distance to the nearest false cell is calculated.
	 */
	public xnCitDistTransDxyzF32(int mx, int my, int mz, double dx, double dy, double dz, boolean[][] origin)
	{
		super(mx, my, mz, dx, dy, dz, origin);
	}

	@Override
	protected void scan(float[] f, float[] g, int n, float d, int[] s, int[] t)
	{
		// The forward pass starts from the cell's own value, because no cell lies left of cell 0.
		g[0] = f[0];
		for (int u = 1; u < n; u++) g[u] = Math.min(f[u], g[u - 1] + d);
		// Starts at n-2 because the last cell has no right neighbour. For example, f = {0, inf,
		// inf} with d = 2 gives {0, 2, 4}, and +infinity plus d stays +infinity.
		for (int u = n - 2; u >= 0; u--) g[u] = Math.min(g[u], g[u + 1] + d);
	}
}
