import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.CompositeImage;
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import org.junit.After;
import org.junit.Test;

/** xReconstruct 3D from 2D through ImageJ with macro options on generated phase images. */
public class xReconstruct_3D_from_2DTest {

	static final int M = 40;

	/** 4 x 4 blocks, 3 of every 10 in a row set (exactly 30 %), shifted by off blocks */
	static void blocks(ImageProcessor ip, int value, int off) {
		for (int y = 0;  y < M;  y++)
			for (int x = 0;  x < M;  x++)
				if ((7 * (x / 4) + 3 * (y / 4) + off) % 10 < 3)
					ip.set(x, y, value);
	}

	/** runs the plugin on the shown image and returns the reconstructed volume */
	static ImageStack run(ImagePlus imp, String options) {
		xRunPlugin.run(imp, "xReconstruct_3D_from_2D", options);
		ImagePlus out = WindowManager.getCurrentImage();
		assertTrue(out != imp && out.getTitle().startsWith("reconstructed 3d volume"));
		return out.getStack();
	}

	/** voxel count of each colour 0xRRGGBB; fails on any other colour */
	static int[] count(ImageStack st, int... colours) {
		int[] n = new int[colours.length];
		for (int z = 1;  z <= st.getSize();  z++)
			for (int v : (int[]) st.getPixels(z)) {
				int k = 0;
				while (k < colours.length && (v & 0xffffff) != colours[k])
					k++;
				assertTrue("colour " + Integer.toHexString(v), k < colours.length);
				n[k]++;
			}
		return n;
	}

	@After
	public void closeAll() {
		xRunPlugin.closeAll();
	}

	@Test
	public void volumeKeepsSlicesColoursAndFraction() {
		ByteProcessor bp = new ByteProcessor(M, M);
		blocks(bp, 255, 0);
		ImagePlus imp = new ImagePlus("two phases", bp);
		imp.show();
		ImageStack st = run(imp, "number=8 expansion=[5: mean of 0 - 2, prefer values inside range] order=[] random=7 text1=[]");
		assertEquals(8, st.getSize());
		int[] n = count(st, 0x000000, 0xffffff);
		assertEquals(0.3, n[1] / (double) (M * M * 8), 0.005);
	}

	@Test
	public void sameSeedSameVolume() {
		ByteProcessor bp = new ByteProcessor(M, M);
		blocks(bp, 255, 0);
		ImagePlus imp = new ImagePlus("seed", bp);
		imp.show();
		String opt = "number=4 expansion=[2: rotation around centre] order=[] random=";
		int[] a = (int[]) run(imp, opt + "11 text1=[]").getPixels(3);
		int[] b = (int[]) run(imp, opt + "11 text1=[]").getPixels(3);
		int[] c = (int[]) run(imp, opt + "12 text1=[]").getPixels(3);
		assertArrayEquals(a, b);
		assertFalse(java.util.Arrays.equals(a, c));
	}

	/** red 30 % and green 30 % blocks on black, shown green first, so red is the current image */
	private static ImagePlus twoPhases() {
		ColorProcessor red = new ColorProcessor(M, M);
		ColorProcessor green = new ColorProcessor(M, M);
		blocks(red, 0xff0000, 0);
		blocks(green, 0x00ff00, 2);
		ImagePlus a = new ImagePlus("red phase", red);
		ImagePlus b = new ImagePlus("green phase", green);
		b.show();
		a.show();
		return a;
	}

	@Test
	public void severalSources() {
		// red 30 % and green 30 % on black, overlapping in a third of the red blocks
		ImagePlus a = twoPhases();
		String src = "[" + (WindowManager.getIDList().length - 2) + " green phase]";
		ImageStack st = run(a, "number=4 expansion=[7: set xy, xz, yz-planes, rotate voxel from centre to all planes, calculate mean weighted by distance] order=[] random=3 text1=" + src);
		int[] n = count(st, 0x000000, 0xff0000, 0x00ff00);
		// black is the background of both; red comes first, green only where red is not
		double v = M * M * 4;
		assertEquals(0.3, n[1] / v, 0.005);
		assertEquals(0.2, n[2] / v, 0.005);
	}

	@Test
	public void selectionGivesVolumeOfItsSize() {
		ByteProcessor bp = new ByteProcessor(M, M);
		blocks(bp, 255, 0);
		ImagePlus imp = new ImagePlus("selection", bp);
		imp.show();
		imp.setRoi(0, 0, M, M / 2);
		ImageStack st = run(imp, "number=2 expansion=[2: rotation around centre] order=[] random=5 text1=[]");
		assertEquals(M, st.getWidth());
		assertEquals(M / 2, st.getHeight());
		assertEquals(2, st.getSize());
	}

	@Test
	public void compositeSourceGivesSeveralSlices() {
		ImageStack in = new ImageStack(M, M);
		for (int c = 0;  c < 2;  c++) {
			ByteProcessor bp = new ByteProcessor(M, M);
			blocks(bp, 255, 0);
			in.addSlice(bp);
		}
		ImagePlus imp = new ImagePlus("channels", in);
		imp.setDimensions(2, 1, 1);
		imp = new CompositeImage(imp, IJ.COMPOSITE);
		imp.show();
		assertEquals(2, run(imp, "number=2 expansion=[2: rotation around centre] order=[] random=5 text1=[]").getSize());
	}

	@Test
	public void clearedOrderGoesBackToTheImageOrder() {
		ImagePlus a = twoPhases();
		String opt = "number=4 expansion=[7: set xy, xz, yz-planes, rotate voxel from centre to all planes, calculate mean weighted by distance] random=3 text1=["
				+ (WindowManager.getIDList().length - 2) + " green phase] order=";
		double v = M * M * 4;
		// green first: it keeps its 30 %, red only where green is not
		assertEquals(0.3, count(run(a, opt + "[1,0]"), 0x000000, 0xff0000, 0x00ff00)[2] / v, 0.005);
		assertEquals(0.3, count(run(a, opt + "[]"), 0x000000, 0xff0000, 0x00ff00)[1] / v, 0.005);
	}

	// another image is activated while the dialog is open: the output's slices are labelled with the image the plugin was started on
	@Test
	public void outputNamesTheImageItWasStartedOn() {
		ImagePlus a = twoPhases();
		xRunPlugin.runAfterSwitch(new xReconstruct_3D_from_2D(), a, "number=2 expansion=[2: rotation around centre] order=[] random=5 text1=[]", WindowManager.getImage("green phase"));
		assertEquals("red phase", WindowManager.getImage("reconstructed 3d volume").getStack().getSliceLabel(1));
	}
}
