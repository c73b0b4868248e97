/*
 * Tests the distance-transform command-line tools end to end. Mask slices are written as TIFFs
 * into a temporary folder, a tool's main is run with the range -t 1 255, voxel sizes -w and
 * threads -p, and the float slices xDst<z>.tif are read back. The first test checks one slice
 * against a closed form. The second test compares four tools on one and two threads with a
 * brute-force distance from every voxel to its nearest 0 voxel.
 */
package xjava.morph;

import static org.junit.Assert.assertArrayEquals;

import ij.ImagePlus;
import ij.io.FileSaver;
import ij.io.Opener;
import ij.process.ByteProcessor;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;

public class xEucDistTransDxyzTest {

	// mask folder of three 4 x 3 slices, matter 255 everywhere but voxel (0, 1, 1); voxel sizes 1, 1, 2
	@Test
	public void toolWritesTheDistanceVolume() throws Exception {
		File in = Files.createTempDirectory("msk").toFile(), out = new File(in, "out");
		for (int z = 0; z < 3; z++) {
			ByteProcessor bp = new ByteProcessor(4, 3);
			bp.setValue(255);
			bp.fill();
			// The single 0 voxel lies outside the -t range 1..255, so every distance is measured
			// to it.
			if (z == 1) bp.set(0, 1, 0);
			new FileSaver(new ImagePlus("s", bp)).saveAsTiff(new File(in, "m" + z + ".tif").getPath());
		}
		xEucDistTransDxyz.main(new String[]{ "-f", in.getPath(), "-o", out.getPath(), "-t", "1", "255", "-w", "1", "1", "2", "-p", "2" });
		// Slice 2 is one z step of size 2 from the background slice, so each of its pixels gets a
		// z term of 2 * 2 = 4.
		float[] z2 = (float[])new Opener().openImage(new File(out, "xDst2.tif").getPath()).getProcessor().getPixels();
		float[] exp = new float[12];
		// Here k % 4 is x and k / 4 is y, and the background sits at x 0, y 1; for k = 6 (x 2, y
		// 1) the result is sqrt(4 + 0 + 4) = 2.828.
		for (int k = 0; k < 12; k++) exp[k] = (float)Math.sqrt((k % 4) * (k % 4) + (k / 4 - 1) * (k / 4 - 1) + 4);
		assertArrayEquals(exp, z2, 1e-5f);
	}
	// mask folder of six 12 x 10 slices, about one voxel in ten background (0); the four tools, on one and
	// two threads, with equal and unequal voxel sizes, give the brute-force distance at every voxel
	@Test
	public void fourToolsGiveTheNearestBackgroundDistance() throws Exception {
		int mx = 12, my = 10, mz = 6, n = mx * my * mz;
		File in = Files.createTempDirectory("msk").toFile();
		boolean[] bg = new boolean[n];
		Random rnd = new Random(7);
		for (int z = 0; z < mz; z++) {
			ByteProcessor bp = new ByteProcessor(mx, my);
			for (int k = 0; k < mx * my; k++) {
				// The fixed seed makes the mask the same on each run, with each voxel background
				// with chance 1 in 10.
				bg[k + z * mx * my] = rnd.nextInt(10) == 0;
				bp.set(k, bg[k + z * mx * my] ? 0 : 255);
			}
			new FileSaver(new ImagePlus("s", bp)).saveAsTiff(new File(in, "m" + z + ".tif").getPath());
		}
		// The equal sizes come first; the unequal set then fails a tool that drops or swaps an
		// axis of -w.
		for (double[] d : new double[][]{ { 1, 1, 1 }, { 0.7, 1.3, 2.2 } }) {
			float[] exp = new float[n];
			for (int k = 0; k < n; k++) {
				double m = Double.POSITIVE_INFINITY;
				for (int b = 0; b < n; b++) {
					// An index splits into x = k % mx, y = k / mx % my and z = k / (mx * my); each
					// offset is scaled by its axis size before squaring.
					double ex = (k % mx - b % mx) * d[0], ey = (k / mx % my - b / mx % my) * d[1], ez = (k / (mx * my) - b / (mx * my)) * d[2];
					if (bg[b]) m = Math.min(m, ex * ex + ey * ey + ez * ez);
				}
				exp[k] = (float)Math.sqrt(m);
			}
			for (String tool : new String[]{ "xEucDistTransDxyz", "xEucDistTransDxyzF32", "xnEucDistTransDxyz", "xnEucDistTransDxyzF32" }) {
				for (String p : new String[]{ "1", "2" }) {
					File out = Files.createTempDirectory("dst").toFile();
					String[] args = { "-f", in.getPath(), "-o", out.getPath(), "-t", "1", "255", "-w", "" + d[0], "" + d[1], "" + d[2], "-p", p };
					// The (Object) cast passes args as the one String[] parameter, not as varargs
					// spread over several parameters.
					Class.forName("xjava.morph." + tool).getMethod("main", String[].class).invoke(null, (Object)args);
					float[] got = new float[n];
					for (int z = 0; z < mz; z++) {
						Object px = new Opener().openImage(new File(out, "xDst" + z + ".tif").getPath()).getProcessor().getPixels();
						// Copying into the float array needs float slices; slice z fills got from
						// z * mx * my onward.
						System.arraycopy(px, 0, got, z * mx * my, mx * my);
					}
					// The message names the tool, the thread count and the sizes, so a failure
					// shows which combination broke.
					assertArrayEquals(tool + " -p " + p + ", sizes " + d[0] + " " + d[1] + " " + d[2], exp, got, 1e-4f);
				}
			}
		}
	}
}
