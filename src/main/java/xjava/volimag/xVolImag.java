package xjava.volimag;

/**
 * Builds 2D images from volumes.
 */
public class xVolImag {

	/** Lays the sz slices (sx by sy, flat volume x+y*sx+z*sx*sy) out as a w by h montage: a
	 *  grid of tiles with the given border (value 0) between them, each slice scaled by one common
	 *  factor (nearest neighbour) as large as the grid allows. */
	public static double[] make2Dfrom3Dbord(double[] vol, int border, int sx, int sy, int sz, int w, int h) {
		// grid with the largest common scale
		int cols = 1;
		double scale = 0;
		for (int c=1; c<=sz; c++) {
			int r = (sz+c-1)/c;
			// c tiles need c+1 borders. For 4 slices of 10 by 10 in 50 by 50 with border 2, 2
			// columns give scale 2.2, while 1 or 4 columns give only 1.
			double f = Math.min((double)(w-(c+1)*border)/((double)c*sx),
					(double)(h-(r+1)*border)/((double)r*sy));
			// The comparison is strict, so on equal scales the fewest columns win.
			if (f > scale) {
				scale = f;
				cols = c;
			}
		}
		double[] img = new double[w*h];
		// When no grid fits, the image stays all zeros.
		if (scale <= 0) return img;
		int tw = (int)(sx*scale), th = (int)(sy*scale);
		for (int iz=0; iz<sz; iz++) {
			int x0 = border+(iz%cols)*(tw+border);
			int y0 = border+(iz/cols)*(th+border);
			for (int ty=0; ty<th; ty++) {
				// The clamp keeps truncated source positions inside the slice.
				int iy = Math.min((int)(ty/scale), sy-1);
				for (int tx=0; tx<tw; tx++) {
					int ix = Math.min((int)(tx/scale), sx-1);
					img[x0+tx+(y0+ty)*w] = vol[ix+iy*sx+iz*sx*sy];
				}
			}
		}
		return img;
	}
}
