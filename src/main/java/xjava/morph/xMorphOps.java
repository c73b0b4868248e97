package xjava.morph;

/**
 * Binary erosion and dilation of a 2D mask stored as x + y*nx. The mask and the structuring
 * element are kept in the instance; the element and the 2D operations are those of xnnMorphOps
 * (neighbours outside the image are ignored).
 */
public class xMorphOps {

	private int nx, ny;

	/**
	 * Stays null until strelBa is called.
	 */
	private int[][][] strel;

	/**
	 * The mask, true for foreground; replaced by the result of erode() and dilate().
	 */
	public boolean[] msk;

	public xMorphOps(int nx, int ny, boolean[] msk) {
		this.nx = nx;
		this.ny = ny;
		this.msk = msk;
	}

	/**
	 * Ball of radius r as structuring element. In 2D the ball is the disk of radius r, so the disk
	 * of xnnMorphOps is taken; r = 0 leaves only the centre, and the operations then keep the mask.
	 */
	public void strelBa(double r) {
		strel = xnnMorphOps.strelCi(r);
	}

	public void erode() {
		// The mask goes to xnnMorphOps as 0/1 ints, and msk is replaced by a new array.
		msk = toMsk(xnnMorphOps.erode(nx, ny, toBuf(), strel));
	}

	public void dilate() {
		msk = toMsk(xnnMorphOps.dilate(nx, ny, toBuf(), strel));
	}

	private int[] toBuf() {
		int[] buf = new int[msk.length];
		for (int i=0; i<msk.length; i++) if (msk[i]) buf[i] = 1;
		return buf;
	}

	private static boolean[] toMsk(int[] buf) {
		boolean[] res = new boolean[buf.length];
		// Any positive value counts as foreground.
		for (int i=0; i<buf.length; i++) res[i] = buf[i] > 0;
		return res;
	}

}
