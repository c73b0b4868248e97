package xjava.filter;

import java.io.PrintStream;

/**
 * Anisotropic diffusion of images by Tschumperle-Deriche (2x2 tensors, limiters a1 along the
 * minimal and a2 along the maximal variation) or Perona-Malik filtering (4 or 8 neighbours);
 * the 2D case of {@link xAnisoDiff3D}, whose cores it runs on a single slice.
 */
public class xAnisoDiff2D {
	/**
	 * Passed to the 3D cores, which print their messages there.
	 */
	public static PrintStream ps = System.out;

	public int niter = 20;
	public int nsmooth = 1;
	public float dt = 20f;
	public float a1 = 0.5f;
	public float a2 = 0.7f;
	public float edgeheight = 5f;
	/** Print statistics per iteration (sstats) and time and peak memory at the end (tstats). */
	public boolean sstats = false, tstats = false;
	public boolean nonmaxsup = false, doCanny = false;
	/** Peak memory in use, and the memory in use before filtering, in bytes. */
	public long maxMem = 0, zeroMem = 0;

	/** Tschumperle-Deriche diffusion of an image. */
	public float[] nanisoDiffTD(int w, int h, float[] img, boolean threaded) {
		xAnisoDiff3D ad = new xAnisoDiff3D();
		ad.niter = niter;
		ad.nsmooth = nsmooth;
		ad.dt = dt;
		ad.edgeheight = edgeheight;
		ad.sstats = sstats;
		ad.tstats = tstats;
		ad.nonmaxsup = nonmaxsup;
		ad.doCanny = doCanny;
		// maxMem is handed over and read back, so the peak accumulates across calls; zeroMem is
		// not read back.
		ad.maxMem = maxMem;
		ad.zeroMem = zeroMem;
		// The image is run as a volume of a single slice, and the first result slice is returned.
		float[] r = ad.td(w, h, 1, new float[][]{img}, 2, new float[]{a1, a2},
				xAnisoDiff3D.threads(threaded), ps)[0];
		maxMem = ad.maxMem;
		return r;
	}

	/** Tschumperle-Deriche diffusion of an RGB image, channel by channel. */
	public int[] anisoDiffTdRGB(int w, int h, int[] rgb, boolean threaded) {
		// The image is split into three channels [c][slice]; each one is filtered as its own image
		// and then packed back.
		float[][][] ch = xAnisoDiff3D.split(new int[][]{rgb});
		for (int c=0; c<3; c++) ch[c][0] = nanisoDiffTD(w, h, ch[c][0], threaded);
		return xAnisoDiff3D.join(ch)[0];
	}

	/** Perona-Malik diffusion of an image with 4 or 8 neighbours. */
	public static float[] anisoDiffPm(int w, int h, float[] img, double dx, double dy, float lambda,
			int niter, float kapa, float nord, int nb, boolean norm, boolean threaded) {
		// Any nb other than 4 gives 8 neighbours, e.g. nb = 6. This static method ignores the
		// instance settings.
		return xAnisoDiff3D.pm(w, h, 1, new float[][]{img}, dx, dy, 1, lambda, niter, kapa, nord,
				xAnisoDiff3D.offsets(nb == 4 ? 4 : 8), norm, xAnisoDiff3D.threads(threaded), ps)[0];
	}

	/** Perona-Malik diffusion of an RGB image, channel by channel. */
	public static int[] anisoDiffPmRGB(int w, int h, int[] rgb, double dx, double dy, float lambda,
			int niter, float kapa, float nord, int nb, boolean norm, boolean threaded) {
		float[][][] ch = xAnisoDiff3D.split(new int[][]{rgb});
		for (int c=0; c<3; c++)
			ch[c][0] = anisoDiffPm(w, h, ch[c][0], dx, dy, lambda, niter, kapa, nord, nb, norm, threaded);
		return xAnisoDiff3D.join(ch)[0];
	}
}
