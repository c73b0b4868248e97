package xjava.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ij.ImagePlus;
import ij.io.FileSaver;
import ij.io.Opener;
import ij.process.ShortProcessor;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;

public class xImageVolIOTest {

	// 6 x 5 x 4 volume of 16-bit slices, value 1000 z + 100 y + x
	private static File volume() throws Exception {
		File dir = Files.createTempDirectory("vol").toFile();
		for (int z = 0; z < 4; z++) {
			ShortProcessor ip = new ShortProcessor(6, 5);
			// At most 3000 + 400 + 5 = 3405, which fits 16 bits.
			for (int y = 0; y < 5; y++) for (int x = 0; x < 6; x++) ip.set(x, y, 1000 * z + 100 * y + x);
			new FileSaver(new ImagePlus("s", ip)).saveAsTiff(new File(dir, "s" + z + ".tif").getPath());
		}
		return dir;
	}

	@Test
	public void toolCropsResamplesAndMapsAVolume() throws Exception {
		File in = volume(), out = new File(in, "out");
		xImageVolIO.main(new String[]{ "-i", in.getPath(), "-o", out.getPath(), "-p", "c", "-h", "32",
			"-rr", "1", "1", "1", "4", "4", "3", "-s", "2", "-t", "-1000", "-f", "0.5" });
		// crop 4 x 4 x 3 from (1,1,1), 2 x 2 x 2 box averages, then 0.5 (v - 1000)
		float[][] expect = { { 325.75f, 326.75f, 425.75f, 426.75f }, { 1075.75f, 1076.75f, 1175.75f, 1176.75f } };
		for (int z = 0; z < 2; z++) {
			ImagePlus imp = new Opener().openImage(new File(out, "c" + z + ".tif").getPath());
			assertEquals(2, imp.getWidth());
			assertArrayEquals(expect[z], (float[])imp.getProcessor().getPixels(), 1e-4f);
		}
		// The voxel size record reports the subsampling by 2 on each axis.
		assertArrayEquals(new double[]{ 2, 2, 2 }, java.util.Arrays.copyOf(xImageVolIO.readVoxSiz(out.getPath()), 3), 0);
		// a box beyond the volume crops nothing: the whole 6 x 5 x 4 volume is resampled to 3 x 3 x 2
		File whole = new File(in.getPath() + "w");
		xImageVolIO.main(new String[]{ "-i", in.getPath(), "-o", whole.getPath(), "-p", "w", "-rr", "0", "0", "0", "99", "99", "49", "-s", "2" });
		// Height 5 subsampled by 2 gives 3, so the partial last box is kept here.
		assertEquals(3, new Opener().openImage(new File(whole, "w1.tif").getPath()).getHeight());
	}

	@Test
	public void sixteenBitToolOutputAndOddSizedSubsamplesReadBack() throws Exception {
		// the tool writes 16 bits unstretched (range record 0..65535): readVol gives the values back
		File in = volume(), out = Files.createTempDirectory("v16").toFile();
		xImageVolIO.main(new String[]{ "-i", in.getPath(), "-o", out.getPath(), "-p", "s", "-h", "16" });
		int[] v = (int[])xImageVolIO.readVol(out.getPath())[3];
		// Voxel (5, 4, 3) = 3000 + 400 + 5, at index 3 * 30 + 4 * 6 + 5.
		assertEquals(3405, v[3 * 30 + 4 * 6 + 5]);
		assertEquals(3405, ((int[])xImageVolIO.readVol(out.getPath(), 'i', null, null, null)[3])[3 * 30 + 4 * 6 + 5]);
		// every 2nd pixel of a 5 x 3 image: the partial last row and column are left out
		xImageVolIO.writeIma16(out.getPath() + "/o.tif", new int[]{ 0, 1, 2, 3, 4, 10, 11, 12, 13, 14, 20, 21, 22, 23, 24 }, 5, 3);
		int[][] ds = xImageVolIO.readIma(out.getPath() + "/o.tif", 2);
		// Step 2 over 5 x 3 keeps only (0, 0) and (2, 0), values 0 and 2, in a 2 x 1 image.
		assertArrayEquals(new int[]{ 0, 2 }, ds[0]);
		assertArrayEquals(new int[]{ 2, 1 }, java.util.Arrays.copyOf(ds[1], 2));
	}

	@Test
	public void valuesReadBackAsWrittenAndEmptyFoldersGiveNull() throws Exception {
		File dir = Files.createTempDirectory("io").toFile();
		String p = dir.getPath() + "/";
		xImageVolIO.writeIma(p + "a8.tif", new int[]{ 0, 7, 200, 255 }, 2, 2);
		xImageVolIO.writeIma16(p + "a16.tif", new int[]{ 0, 300, 40000, 65535 }, 2, 2);
		xImageVolIO.writeIma32(p + "a32.tif", new float[]{ -1.5f, 0, 3.25f, 1e6f }, 2, 2);
		Object[] r = xImageVolIO.readImaX(p + "a8.tif");
		assertArrayEquals(new int[]{ 0, 7, 200, 255 }, (int[])r[0]);
		assertArrayEquals(new int[]{ 8, 1 }, (int[])r[2]);
		r = xImageVolIO.readImaX(p + "a16.tif");
		assertArrayEquals(new int[]{ 0, 300, 40000, 65535 }, (int[])r[0]);
		assertArrayEquals(new int[]{ 16, 1 }, (int[])r[2]);
		r = xImageVolIO.readImaX(p + "a32.tif");
		assertArrayEquals(new float[]{ -1.5f, 0, 3.25f, 1e6f }, (float[])r[0], 0);
		// signed 16-bit: ImageJ adds 32768, the readers give the stored values back
		ShortProcessor ip = new ShortProcessor(2, 1, new short[]{ (short)(32768 - 5), (short)(32768 + 100) }, null);
		ImagePlus imp = new ImagePlus("s", ip);
		imp.getCalibration().setSigned16BitCalibration();
		new File(p + "s").mkdir();
		new FileSaver(imp).saveAsTiff(p + "s/s0.tif");
		assertArrayEquals(new int[]{ -5, 100 }, (int[])xImageVolIO.readImaX(p + "s/s0.tif")[0]);
		assertArrayEquals(new int[]{ -5, 100 }, (int[])xImageVolIO.readVol(p + "s")[3]);
		// a folder with no image (only text files) gives null; no xVoxSiz.txt gives null too
		File empty = new File(dir, "empty");
		empty.mkdir();
		new FileWriter(new File(empty, "notes.txt")).close();
		assertNull(xImageVolIO.readVol(empty.getPath()));
		// Every reader form is checked, since each must give null on a folder that holds no image.
		assertNull(xImageVolIO.readVol(empty.getPath(), 'f', false));
		assertNull(xImageVolIO.nreadVol(empty.getPath(), 'f', false));
		assertNull(xImageVolIO.readMskVol(empty.getPath(), 1, 255));
		assertNull(xImageVolIO.readVolX(empty.getPath()));
		assertNull(xImageVolIO.readVoxSiz(empty.getPath()));
	}
}
