package xjava.utilities;

import java.awt.Color;
import java.util.Random;

public class xRandomRGB {

	// Random RGB colour of a label: the same label always gets the same colour, so slices of one
	// volume coloured one by one agree. p (0..1) is the lowest brightness of each channel.
	// Label 0 gives 0.
	private static int color ( int label, double p ) {
		if ( label == 0 ) return 0;
		// The seed depends only on the label, so the colour depends only on the label and p.
		Random r = new Random( label * 0x9E3779B97F4A7C15L );
		// p is clamped to 0..1. p = 0.5 gives lo = 128, so each channel lies in 128..255.
		int lo = (int)Math.round( Math.max( 0, Math.min( 1, p ) ) * 255 );
		int c = 0;
		for ( int k = 0; k < 3; k++ )
			c = ( c << 8 ) | ( lo + r.nextInt( 256 - lo ) );
		// Black can only occur when lo is 0. It becomes 0x010101, so no label looks like label 0.
		return c == 0 ? 0x010101 : c;
	}

	public static int[] colorizeLabels ( int[] labels, double p ) {
		int[] rgb = new int[labels.length];
		for ( int i = 0; i < labels.length; i++ )
			rgb[i] = color( labels[i], p );
		return rgb;
	}

	public static int[][] colorizeLabels ( int[][] labels, double p ) {
		int[][] rgb = new int[labels.length][];
		for ( int k = 0; k < labels.length; k++ )
			rgb[k] = colorizeLabels( labels[k], p );
		return rgb;
	}

	// 1-based labels into the colours of lut (lut[label-1]); label 0 gives 0
	public static int[] colorizeLabels ( int[] labels, int[] lut ) {
		int[] rgb = new int[labels.length];
		for ( int i = 0; i < labels.length; i++ )
			rgb[i] = labels[i] > 0 ? lut[labels[i]-1] : 0;
		return rgb;
	}

	// n random colours, channels not below p*255
	public static int[] ncolorTable ( int n, double p ) {
		int[] t = new int[n];
		for ( int i = 0; i < n; i++ )
			t[i] = color( i + 1, p );
		return t;
	}

	// n colours of evenly spread hues (taken in golden-ratio steps, so neighbours differ), with
	// brightness and saturation stepping between lo and hi percent
	public static int[] colorTable ( int n, double lo, double hi ) {
		int[] t = new int[n];
		for ( int i = 0; i < n; i++ ) {
			float h = (float)( ( i * 0.618033988749895 ) % 1.0 );
			// f cycles 0, 0.5, 1. With lo 50 and hi 100 that gives brightness 1, 0.875, 0.75 and
			// saturation 1, 0.75, 0.5.
			double f = ( i % 3 ) / 2.0;
			float b = (float)( ( hi - f * ( hi - lo ) * 0.5 ) / 100.0 );
			float s = (float)( ( lo + ( 1 - f ) * ( hi - lo ) ) / 100.0 );
			// Masks off the alpha byte that HSBtoRGB sets.
			t[i] = Color.HSBtoRGB( h, Math.max( 0, Math.min( 1, s ) ), Math.max( 0, Math.min( 1, b ) ) ) & 0xffffff;
			if ( t[i] == 0 ) t[i] = 0x010101;
		}
		return t;
	}

}
