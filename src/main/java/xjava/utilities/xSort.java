package xjava.utilities;

import java.util.Arrays;
import java.util.Comparator;

public class xSort {

	// each sort returns the indices of the values in ascending order; the input stays unchanged.
	// Value and index are packed into one long, so equal values keep their input order.
	public static int[] sort ( int[] a ) {
		long[] k = new long[a.length];
		for ( int i = 0; i < a.length; i++ )
			k[i] = ( (long)a[i] << 32 ) | i;
		return indices( k );
	}

	public static int[] sort ( float[] a ) {
		long[] k = new long[a.length];
		for ( int i = 0; i < a.length; i++ ) {
			int b = Float.floatToIntBits( a[i] );
			// Flips the magnitude bits of negatives, so -2.0f sorts below -1.0f and -0.0f lands
			// just below 0.0f.
			b ^= ( b >> 31 ) & 0x7fffffff; // negative floats ordered like ints
			k[i] = ( (long)b << 32 ) | i;
		}
		return indices( k );
	}

	// sorts the packed keys and returns their low 32 bits, the indices
	private static int[] indices ( long[] k ) {
		Arrays.sort( k );
		int[] r = new int[k.length];
		for ( int i = 0; i < r.length; i++ )
			r[i] = (int)k[i];
		return r;
	}

	public static int[] sort ( final long[] a ) {
		Integer[] ind = new Integer[a.length];
		for ( int i = 0; i < a.length; i++ )
			ind[i] = i;
		// A long value leaves no room for the index, hence the comparator. The object sort is
		// stable, so ties keep input order.
		Arrays.sort( ind, new Comparator<Integer>() {
			public int compare ( Integer x, Integer y ) { return Long.compare( a[x], a[y] ); }
		} );
		int[] r = new int[a.length];
		for ( int i = 0; i < r.length; i++ )
			r[i] = ind[i];
		return r;
	}

}
