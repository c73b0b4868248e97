package xjava.region;

import static org.junit.Assert.assertEquals;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** xnRegGrow2D's main grows from the same seed in each image of a list. */
public class xnRegGrow2DTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// rectangles { x0, y0, x1, y1 } per image; the first one of each holds the seed (3, 3)
	static final int[][][] RECTS = { { { 1, 1, 5, 5 }, { 8, 2, 12, 9 } }, { { 2, 2, 4, 9 }, { 6, 0, 12, 4 } } };

	@Test
	public void eachImageOfTheListGivesTheRegionAroundTheSeed() throws Exception {
		// The nulls are filled below: args[1] and args[2] with the image paths, args[4] with the
		// output folder.
		String[] args = { "-i", null, null, "-o", null, "-p", "g", "-s", "3", "3", "-t", "100", "255", "-r", "0", "-w" };
		for (int k = 0; k < 2; k++) {
			ByteProcessor bp = new ByteProcessor(14, 11);
			// The second rectangle keeps a gap of at least one column from the first, so it must
			// stay out of the region.
			for (int[] r : RECTS[k]) for (int y = r[1]; y <= r[3]; y++) for (int x = r[0]; x <= r[2]; x++) bp.set(x, y, 200);
			args[1 + k] = new File(tmp.getRoot(), "im" + k + ".tif").getPath();
			IJ.saveAsTiff(new ImagePlus("s", bp), args[1 + k]);
		}
		// the mask (255 on the region), then with -w the inverted mask (0 on the region, 255 elsewhere)
		for (boolean invert : new boolean[] { false, true }) {
			File out = tmp.newFolder("out" + invert);
			args[4] = out.getPath();
			// Dropping the last element removes -w, so -w must stay at the end of args.
			xnRegGrow2D.main(invert ? args : Arrays.copyOf(args, args.length - 1));
			for (int k = 0; k < 2; k++) {
				// The output name is the -p prefix g plus the input's name.
				ImageProcessor ip = IJ.openImage(new File(out, "gim" + k + ".tif").getPath()).getProcessor();
				int[] r = RECTS[k][0];
				for (int y = 0; y < 11; y++) for (int x = 0; x < 14; x++) {
					boolean in = x >= r[0] && x <= r[2] && y >= r[1] && y <= r[3];
					// Region pixels are 255 unless inverted, the rest the opposite.
					assertEquals("invert " + invert + ", image " + k + " at " + x + "," + y, in != invert ? 255 : 0, ip.get(x, y));
				}
			}
		}
	}
}
