import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.TreeSet;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.Roi;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import org.junit.After;
import org.junit.Test;

/** xCluster Image through ImageJ (macro options) on an image of three grey levels (50, 130, 210) plus noise. */
public class xCluster_ImageTest {

	static final int W = 24, H = 18;
	static final int[] LEVELS = { 50, 130, 210 };
	// every limit reset (the dialog keeps the last values) and the cluster means as grey output;
	// options given before these win (ImageJ takes a key's first value)
	static final String BASE = "random=0 maximum=100 total=0 single=0 minimal=0 maximally=100 provide=none sort=s gray text1=[] ";

	// three vertical stripes, one per level, with Gaussian noise of sigma 5
	static ImagePlus levels() {
		ByteProcessor bp = new ByteProcessor( W, H );
		Random r = new Random( 1 );
		for ( int y = 0; y < H; y++ )
			for ( int x = 0; x < W; x++ )
				bp.set( x, y, (int) Math.round( LEVELS[x * 3 / W] + 5 * r.nextGaussian() ) );
		ImagePlus imp = new ImagePlus( "levels", bp );
		imp.show();
		return imp;
	}

	// runs the plugin; the result (grey level = mean of the pixel's cluster) must give each pixel left of
	// column xMax its own level, and 0 right of it (outside the mask); classes > 0: the number of grey levels
	static void assertLevels( String options, int classes, int xMax ) {
		ImagePlus imp = levels();
		xRunPlugin.run( imp, "xCluster_Image", options );
		ImagePlus res = WindowManager.getCurrentImage();
		assertTrue( options, res != null && res != imp );
		ImageProcessor ip = res.getProcessor();
		TreeSet<Integer> values = new TreeSet<Integer>();
		for ( int y = 0; y < H; y++ )
			for ( int x = 0; x < W; x++ ) {
				values.add( ip.get( x, y ) );
				assertEquals( options, x < xMax ? LEVELS[x * 3 / W] : 0, ip.get( x, y ), 3 );
			}
		if ( classes > 0 ) assertEquals( options, classes, values.size() );
	}

	// 60 x 40, stripes of 10, 20 and 30 columns (400, 800 and 1200 pixels) at the three levels with
	// Gaussian noise of sigma 5, on each of the given number of slices
	static ImagePlus stripes( int slices ) {
		ImageStack st = new ImageStack( 60, 40 );
		Random r = new Random( 1 );
		for ( int s = 0; s < slices; s++ ) {
			ByteProcessor bp = new ByteProcessor( 60, 40 );
			for ( int y = 0; y < 40; y++ )
				for ( int x = 0; x < 60; x++ )
					bp.set( x, y, (int) Math.round( LEVELS[x < 10 ? 0 : x < 30 ? 1 : 2] + 5 * r.nextGaussian() ) );
			st.addSlice( bp );
		}
		ImagePlus imp = new ImagePlus( "stripes", st );
		imp.show();
		return imp;
	}

	// runs the plugin; the pixels of the result (all slices) at 0, within 3 of each level, and the rest
	static String counts( ImagePlus imp, String options ) {
		xRunPlugin.run( imp, "xCluster_Image", options );
		ImagePlus res = WindowManager.getCurrentImage();
		assertTrue( options, res != null && res != imp );
		int[] n = new int[LEVELS.length + 2];
		for ( int s = 1; s <= res.getStackSize(); s++ ) {
			ImageProcessor ip = res.getStack().getProcessor( s );
			for ( int i = 0; i < ip.getPixelCount(); i++ ) {
				int k = 0;
				while ( k < LEVELS.length && Math.abs( ip.get( i ) - LEVELS[k] ) > 3 ) k++;
				n[ip.get( i ) == 0 ? 0 : k + 1]++;
			}
		}
		return Arrays.toString( n );
	}

	static void assertThreeLevels( String options ) {
		assertLevels( options, 3, W );
	}

	// a centre file of one element: low, mid and the given rows
	static File centers( String rows ) throws Exception {
		File f = File.createTempFile( "centers", ".txt" );
		f.deleteOnExit();
		Files.write( f.toPath(), ( "# one element\n  I\nlow 45\nmid 135\n" + rows ).getBytes() );
		return f;
	}

	@After
	public void closeAll() {
		while ( WindowManager.getCurrentImage() != null ) {
			ImagePlus imp = WindowManager.getCurrentImage();
			imp.changes = false;
			imp.close();
		}
	}

	@Test
	public void kMeansWithThreeClustersFindsTheThreeLevels() {
		assertThreeLevels( "clustering=K-means number=3 " + BASE );
	}

	// K-means parallel (xnKmeans) on one thread, and on all processors (a negative single limit)
	@Test
	public void kMeansParallelFindsTheThreeLevels() {
		assertThreeLevels( "clustering=[K-means parallel] number=3 " + BASE );
		closeAll();
		assertThreeLevels( "clustering=[K-means parallel] number=3 single=-0.5 " + BASE );
	}

	// each further method on its own path; the big-array path forced by a negative surface limit,
	// the [pixel][channel] layout by a negative pixel limit
	@Test
	public void theOtherMethodsFindTheThreeLevels() throws Exception {
		File centers = centers( "high 200\nhigh 220\n" );
		String elki = "-algorithm clustering.kmeans.KMeansLloyd -kmeans.k 3 -kmeans.initialization KMeansPlusPlusInitialMeans -kmeans.seed 0";
		String[] methods = {
			"clustering=[Fuzzy C-means] number=3 fuzziness=2",
			"clustering=[Mean shift] kernel=30",
			"clustering=Expectation-maximization number=3 normalization=1 error=1e-9 initialize=50",
			"clustering=[Predefined centers] path=[" + centers.getPath() + "]",
			"clustering=ELKI elki=[" + elki + "]",
			"clustering=K-means number=3 maximally=-100",
			"clustering=[Fuzzy C-means] number=3 fuzziness=2 maximally=-100 minimal=-1",
			"clustering=[Mean shift] kernel=30 maximally=-100",
			"clustering=Expectation-maximization number=3 normalization=1 error=1e-9 initialize=50 maximally=-100",
			"clustering=[Predefined centers] path=[" + centers.getPath() + "] maximally=-100 minimal=-1",
			"clustering=ELKI elki=[" + elki + "] maximally=-100",
		};
		for ( String m : methods ) {
			assertThreeLevels( m + " " + BASE );
			closeAll();
		}
	}

	// a second image (opened first, so that it comes before the main one in the window list) splits
	// each level in two; the mask leaves out the last 4 columns
	@Test
	public void severalImagesWithMask() {
		ByteProcessor two = new ByteProcessor( W, H ), mask = new ByteProcessor( W, H );
		for ( int y = 0; y < H; y++ )
			for ( int x = 0; x < W; x++ ) {
				two.set( x, y, y < H / 2 ? 200 : 140 );
				mask.set( x, y, x < W - 4 ? 255 : 0 );
			}
		new ImagePlus( "two", two ).show();
		new ImagePlus( "mask", mask ).show();
		assertLevels( "clustering=K-means number=6 text1=[0 two\\n] mask=[1 mask] " + BASE, 0, W - 4 );
		// fuzzy C-means memberships index the masked pixels too: the membership image is shown, 0 outside the mask
		int n = WindowManager.getImageCount();
		xRunPlugin.run( WindowManager.getImage( "levels" ), "xCluster_Image", "clustering=[Fuzzy C-means] number=3 fuzziness=2 membership mask=[1 mask] " + BASE );
		assertEquals( n + 2, WindowManager.getImageCount() );
		assertEquals( 0, WindowManager.getCurrentImage().getProcessor().get( W - 1, 0 ) );
	}

	// merge rule: of 5 clusters (4 centres) on 3 levels, those whose means lie closer than 30 are joined
	@Test
	public void clustersCloserThanTheDistanceLimitAreJoined() throws Exception {
		assertThreeLevels( "clustering=K-means number=5 total=30 " + BASE );
		closeAll();
		assertThreeLevels( "clustering=[Predefined centers] path=[" + centers( "high 205\ntop 215\n" ).getPath() + "] total=30 " + BASE );
	}

	// K-means parallel ends with every pixel at its nearest mean: the stripes keep exactly their
	// pixels, on one thread and on all processors
	@Test
	public void kMeansParallelKeepsEachStripe() {
		for ( String threads : new String[] { "", "single=-0.5 " } ) {
			assertEquals( threads, "[0, 400, 800, 1200, 0]", counts( stripes( 1 ), "clustering=[K-means parallel] number=3 " + threads + BASE ) );
			closeAll();
		}
	}

	// predefined centres on the default layout of the big-array path (one array per channel)
	@Test
	public void predefinedCentersOnTheDefaultBigArrayLayout() throws Exception {
		assertThreeLevels( "clustering=[Predefined centers] path=[" + centers( "high 200\nhigh 220\n" ).getPath() + "] maximally=-100 " + BASE );
	}

	// surface ratios with a mask leaving out the last 5 columns: about 10 %, so a surface limit of
	// 50 % joins nothing (both paths)
	@Test
	public void surfaceLimitWithMaskKeepsTheThreeLevels() {
		ByteProcessor mask = new ByteProcessor( 60, 40 );
		for ( int y = 0; y < 40; y++ )
			for ( int x = 0; x < 55; x++ )
				mask.set( x, y, 255 );
		for ( String limit : new String[] { "maximally=50 ", "maximally=-50 " } ) {
			new ImagePlus( "mask", mask.duplicate() ).show();
			assertEquals( limit, "[200, 400, 800, 1000, 0]", counts( stripes( 1 ), "clustering=K-means number=3 mask=[0 mask] " + limit + BASE ) );
			closeAll();
		}
	}

	// a stack of two slices processed slice by slice: surface ratios of the slice, so a surface
	// limit of 50 % joins nothing (both paths)
	@Test
	public void surfaceLimitSliceWiseKeepsTheThreeLevels() {
		for ( String limit : new String[] { "maximally=50 ", "maximally=-50 " } ) {
			assertEquals( limit, "[0, 800, 1600, 2400, 0]", counts( stripes( 2 ), "clustering=K-means number=3 entire " + limit + BASE ) );
			closeAll();
		}
	}
	// an additional image of another size: the size error, then the run ends without a result
	@Test
	public void additionalImageOfAnotherSizeEndsTheRun() {
		new ImagePlus( "small", new ByteProcessor( 10, 10 ) ).show();
		ImagePlus imp = levels();
		xRunPlugin.run( imp, "xCluster_Image", "clustering=K-means number=3 text1=[0 small\\n] " + BASE );
		assertTrue( WindowManager.getCurrentImage() == imp );
	}

	// a stack of two slices with a mask of two slices, slice by slice on the big-array path
	@Test
	public void sliceWiseMaskOnTheBigArrayPath() {
		ImageStack st = new ImageStack( 60, 40 );
		for ( int s = 0; s < 2; s++ ) {
			ByteProcessor mask = new ByteProcessor( 60, 40 );
			for ( int y = 0; y < 40; y++ )
				for ( int x = 0; x < 55; x++ )
					mask.set( x, y, 255 );
			st.addSlice( mask );
		}
		new ImagePlus( "mask", st ).show();
		assertEquals( "[400, 800, 1600, 2000, 0]", counts( stripes( 2 ), "clustering=K-means number=3 entire mask=[0 mask] maximally=-50 " + BASE ) );
	}

	// the info report with one x-axis caption for two images
	@Test
	public void infoWithFewerCaptionsThanImages() {
		ByteProcessor two = new ByteProcessor( W, H );
		two.setValue( 100 );
		two.fill();
		new ImagePlus( "two", two ).show();
		assertThreeLevels( "clustering=K-means number=3 text1=[0 two\\n] provide=[text only] captures=a " + BASE );
	}

	// an empty sort order keeps the clusters unsorted (both paths)
	@Test
	public void emptySortOrder() {
		for ( String limit : new String[] { "", "maximally=-100 " } ) {
			assertThreeLevels( "clustering=K-means number=3 sort=[] " + limit + BASE );
			closeAll();
		}
	}
	// a rectangular selection (the whole image is clustered, as in stack mode), and a hyperstack of 2 channels x
	// 2 slices processed plane by plane
	@Test
	public void selectionAndHyperstack() {
		ImagePlus imp = stripes( 1 );
		imp.setRoi( new Roi( 4, 3, 10, 8 ) );
		assertEquals( "[0, 400, 800, 1200, 0]", counts( imp, "clustering=K-means number=3 " + BASE ) );
		closeAll();
		imp = stripes( 4 );
		imp.setDimensions( 2, 2, 1 );
		assertEquals( "[0, 1600, 3200, 4800, 0]", counts( imp, "clustering=K-means number=3 entire " + BASE ) );
	}
	// another image made current while the dialog is open: the hyperstack the plugin was started on is
	// clustered, and the result keeps its layout and slice labels
	@Test
	public void clustersTheImageItWasStartedOn() {
		ImagePlus imp = stripes( 4 ), other = new ImagePlus( "other", new ByteProcessor( 5, 5 ) );
		imp.setDimensions( 2, 2, 1 );
		imp.getStack().setSliceLabel( "z", 4 );
		other.show();
		xRunPlugin.runAfterSwitch( new xCluster_Image(), imp, "clustering=K-means number=3 entire " + BASE, other );
		ImagePlus res = WindowManager.getCurrentImage();
		assertEquals( 2, res.getNChannels() );
		assertEquals( "z", res.getStack().getSliceLabel( 4 ) );
	}
}
