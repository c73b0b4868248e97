package xjava.utilities;

import java.util.Arrays;
import java.util.PriorityQueue;

public class xSortHugeO {

	// sorts in place, ascending, over all rows taken as one sequence a[0][*], a[1][*], ...
	// Each row is sorted, then the rows are merged, so the total may exceed 2^31 elements.
	@SuppressWarnings( { "rawtypes", "unchecked" } )
	public static void sort ( final Comparable[][] a ) {
		for ( int k = 0; k < a.length; k++ )
			Arrays.sort( a[k] );
		// With one row or none, the sort of that row is the whole result.
		if ( a.length < 2 ) return;
		// heap entry: {row, position}; ties by row keep the order stable
		PriorityQueue<int[]> q = new PriorityQueue<int[]>( a.length, new java.util.Comparator<int[]>() {
			public int compare ( int[] x, int[] y ) {
				int c = a[x[0]][x[1]].compareTo( a[y[0]][y[1]] );
				return c != 0 ? c : Integer.compare( x[0], y[0] );
			}
		} );
		for ( int k = 0; k < a.length; k++ )
			if ( a[k].length > 0 ) q.add( new int[] { k, 0 } );
		// The merge writes to separate arrays, since writing into a would overwrite elements still
		// to be merged.
		Comparable[][] out = new Comparable[a.length][];
		int ok = 0, oi = 0;
		while ( ok < a.length && a[ok].length == 0 ) ok++;
		if ( ok < a.length ) out[ok] = new Comparable[a[ok].length];
		while ( !q.isEmpty() ) {
			int[] h = q.poll();
			out[ok][oi++] = a[h[0]][h[1]];
			// The entry is reused for the row's next element.
			if ( ++h[1] < a[h[0]].length ) q.add( h );
			if ( oi == out[ok].length ) {
				oi = 0;
				ok++;
				while ( ok < a.length && a[ok].length == 0 ) ok++;
				if ( ok < a.length ) out[ok] = new Comparable[a[ok].length];
			}
		}
		for ( int k = 0; k < a.length; k++ )
			if ( out[k] != null ) System.arraycopy( out[k], 0, a[k], 0, out[k].length );
	}

}
