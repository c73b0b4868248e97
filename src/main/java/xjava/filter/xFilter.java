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
		int[] out = new int[vol.length];
		int[] buf = new int[(2 * rx + 1) * (2 * ry + 1) * (2 * rz + 1)];
		for (int z = 0; z < d3; z++)
			for (int y = 0; y < d2; y++)
				for (int x = 0; x < d1; x++) {
					int n = 0;
					for (int k = Math.max(0, z - rz); k <= Math.min(d3 - 1, z + rz); k++)
						for (int j = Math.max(0, y - ry); j <= Math.min(d2 - 1, y + ry); j++)
							for (int i = Math.max(0, x - rx); i <= Math.min(d1 - 1, x + rx); i++)
								buf[n++] = vol[i + j * d1 + k * d1 * d2];
					Arrays.sort(buf, 0, n);
					out[x + y * d1 + z * d1 * d2] = buf[n / 2];
				}
		return out;
	}
}
