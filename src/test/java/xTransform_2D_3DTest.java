import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.process.FloatProcessor;

import org.junit.Test;

/** xTransform 2D 3D run as a recorded macro runs it, on a 64 x 64 image with a bright square. */
public class xTransform_2D_3DTest {

	private static float[] run(String ops) {
		FloatProcessor fp = new FloatProcessor(64, 64);
		for (int y = 10; y < 20; y++)
			for (int x = 40; x < 50; x++)
				fp.setf(x, y, 200);
		ImagePlus imp = new ImagePlus("square", fp);
		imp.show();
		try {
			xRunPlugin.run(imp, "xTransform_2D_3D", "array=3 polynom=3 resample=[64, 64] center=[32, 32] "
					+ "type=[Translation / rotation / scaling / center] transform=" + ops);
			int[] ids = WindowManager.getIDList();
			ImagePlus out = WindowManager.getImage(ids[ids.length - 1]);
			assertTrue(out.getTitle().startsWith("transformed"));
			float[] px = (float[]) out.getProcessor().getPixels();
			out.changes = false;
			out.close();
			return px;
		} finally {
			imp.changes = false;
			imp.close();
		}
	}

	private static void assertSquare(float[] px, int x0, int y0, int x1, int y1) {
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++)
				assertEquals("pixel " + x + "," + y, (x >= x0 && x < x1 && y >= y0 && y < y1) ? 200 : 0, px[x + y * 64], 1e-3);
	}

	@Test
	public void translationMovesAndRotationTurnsTheSquare() {
		assertSquare(run("t10,5"), 50, 15, 60, 25);
		// 90 degrees about (32, 32): (x, y) -> (64 - y, x), so x 40..49, y 10..19 -> x 45..54, y 40..49
		assertSquare(run("r90"), 45, 40, 55, 50);
	}

	/** Resamples an 8 x 8 x 16 volume, bright in slices 2..9, to nd slices; checks the slab sits at the scaled z. */
	private static void assertResampledSlab(int nd, boolean labelled) {
		ImageStack st = new ImageStack(8, 8);
		for (int z = 0; z < 16; z++) {
			FloatProcessor fp = new FloatProcessor(8, 8);
			if (z >= 2 && z <= 9)
				fp.set(200);
			st.addSlice(labelled ? "z" + (z + 1) + ".tif" : null, fp);
		}
		ImagePlus imp = new ImagePlus("volume", st);
		imp.show();
		try {
			xRunPlugin.run(imp, "xTransform_2D_3D", "array=3 polynom=3 resample=[8, 8, " + nd + "] center=[4, 4, 8] "
					+ "type=[Translation / rotation / scaling / center] transform=t0,0,0 entire distance=Volumetric");
			ImagePlus out = WindowManager.getCurrentImage();
			assertTrue(out != imp && out.getTitle().startsWith("transformed"));
			assertEquals(nd, out.getStackSize());
			// the last slice takes or derives its label from the input labels; none where the input has none
			assertEquals(labelled ? "z" + nd + ".tif" : null, out.getStack().getSliceLabel(nd));
			for (int z = 0; z < nd; z++) {
				// output slice z samples input z at (z + 0.5) * 16 / nd - 0.5; slices near the slab edges are skipped
				double sz = (z + 0.5) * 16 / nd - 0.5;
				float v = out.getStack().getProcessor(z + 1).getf(4, 4);
				if (sz >= 4 && sz <= 7)
					assertEquals("slice " + z, 200, v, 1e-3);
				else if (sz <= 0 || sz >= 11)
					assertEquals("slice " + z, 0, v, 1e-3);
			}
		} finally {
			xRunPlugin.closeAll();
		}
	}

	@Test
	public void volumeResampledToMoreAndFewerSlicesOpensAStackOfThatDepth() {
		assertResampledSlab(24, false);
		assertResampledSlab(24, true);
		assertResampledSlab(8, false);
	}

	/** A rectangular selection gives a selection-sized output; a 2-channel x 4-slice hyperstack gives all 8 planes in both modes. */
	@Test
	public void selectionAndHyperstackGiveWholeOutput() {
		FloatProcessor fp = new FloatProcessor(16, 12);
		for (int y = 0; y < 12; y++)
			for (int x = 0; x < 16; x++)
				fp.setf(x, y, x + 100 * y);
		// two slices, so that the unticked stack box clears stack processing left on by an earlier run
		ImageStack two = new ImageStack(16, 12);
		two.addSlice(fp);
		two.addSlice(fp.duplicate());
		ImagePlus imp = new ImagePlus("ramp", two);
		imp.setRoi(2, 3, 8, 6);
		imp.show();
		try {
			xRunPlugin.run(imp, "xTransform_2D_3D", "array=3 polynom=3 resample=[8, 6] center=[4, 3] "
					+ "type=[Translation / rotation / scaling / center] transform=t0,0");
			ImagePlus out = WindowManager.getCurrentImage();
			assertTrue(out != imp && out.getTitle().startsWith("transformed"));
			assertEquals(8, out.getWidth());
			assertEquals(6, out.getHeight());
			assertEquals(7 + 2 + 100 * (5 + 3), out.getProcessor().getf(7, 5), 1e-3);
			for (String mode : new String[] { "Slice-wise", "Volumetric" }) {
				xRunPlugin.closeAll();
				ImageStack st = new ImageStack(16, 12);
				for (int k = 0; k < 8; k++) {
					FloatProcessor p = new FloatProcessor(16, 12);
					p.set(10 * (k + 1));
					st.addSlice(p);
				}
				ImagePlus hs = new ImagePlus("hyper", st);
				hs.setDimensions(2, 4, 1);
				hs.setOpenAsHyperStack(true);
				hs.show();
				// no resample size given: the default keeps all planes
				xRunPlugin.run(hs, "xTransform_2D_3D", "array=3 polynom=3 center=[8, 6, 4] "
						+ "type=[Translation / rotation / scaling / center] transform=t0,0"
						+ (mode.equals("Volumetric") ? ",0" : "") + " entire distance=" + mode);
				out = WindowManager.getCurrentImage();
				assertTrue(mode, out != hs && out.getTitle().startsWith("transformed"));
				assertEquals(mode, 8, out.getStackSize());
				assertEquals(mode, 2, out.getNChannels());
				for (int k = 0; k < 8; k++)
					assertEquals(mode + " plane " + k, 10 * (k + 1), out.getStack().getProcessor(k + 1).getf(8, 6), 1e-3);
			}
		} finally {
			xRunPlugin.closeAll();
		}
	}

	// another image activated while the dialog is open: the image the plugin was started on is transformed
	@Test
	public void transformsTheImageItWasStartedOn() {
		FloatProcessor fp = new FloatProcessor(64, 64);
		fp.setRoi(40, 10, 10, 10);
		fp.setValue(200);
		fp.fill();
		fp.resetRoi();
		ImagePlus imp = new ImagePlus("square", fp), other = new ImagePlus("other", new FloatProcessor(20, 20));
		imp.show();
		other.show();
		try {
			xRunPlugin.runAfterSwitch(new xTransform_2D_3D(), imp, "array=3 polynom=3 resample=[64, 64] center=[32, 32] "
					+ "type=[Translation / rotation / scaling / center] transform=t10,5", other);
			int[] ids = WindowManager.getIDList();
			assertSquare((float[]) WindowManager.getImage(ids[ids.length - 1]).getProcessor().getPixels(), 50, 15, 60, 25);
		} finally {
			xRunPlugin.closeAll();
		}
	}
}
