package xjava.utilities;

import java.util.Arrays;

public class xUnique {

	public static void main ( String[] args ) {

		int[] a1 = {1, 32, 64, 64, 32, 4, 8, 2, 4, 2, 2, 8, 16, 64, 4, 4};
		int[] a2 = getUnique( a1 );
		for ( int i = 0; i < a2.length; i++ )
			System.out.println ( a2[i] );
		System.out.println();
		
		// Every call below that is given t uses it as Step, not as a threshold. For example,
		// getUnique(b1, t) divides by 0.3 and then groups by nearest integer.
		float t = 0.3f;
		float[] b1 = {0.3f, 0.1f, 0.7f, 1, 0.2f, 0.6f, 0.9f, 0};
		float[] b2 = getUnique( b1, t );
		for ( int i = 0; i < b2.length; i++ )
			System.out.println ( b2[i] );
		System.out.println();

		Object[] o = getUniqueAnz( b1, t );
		float[] bo = (float[])o[0];
		int[]   ao = (int[])o[1];
		for ( int i = 0; i < bo.length; i++ )
			System.out.println ( bo[i] + ", " + ao[i] );
		System.out.println();

		float[][] m1 = {	{0, 0.1f, 0.2f, 0.3f, 0.6f, 0.7f, 0.9f, 1},
							{0.05f, 0.15f, 0.25f, 0.35f, 0.65f, 0.75f, 0.95f, 1.05f}};
		float[] m2 = getUnique( m1, t );
		for ( int i = 0; i < m2.length; i++ )
			System.out.println ( m2[i] );
		System.out.println();

		
		Object[] om = getUniqueAnz( m1, t );
		float[] bm2 = (float[])om[0];
		int[]   am2 = (int[])om[1];
		for ( int i = 0; i < bm2.length; i++ )
			System.out.println ( bm2[i] + ", " + am2[i] );
		System.out.println();

	}


	// create a unique byte array from the input array
	public static byte[] getUnique ( byte[] Data ) {
		// Same rules as the int overload.
		if ( Data.length == 0 ) return new byte[0];
		if ( Data.length == 1 ) return (byte[])Data.clone();
		byte[] coc = (byte[])Data.clone();
		Arrays.sort( coc );
		int tt = 1;
		for ( int i = 1; i < coc.length; i++ )
			if ( coc[i] != coc[tt-1] ) coc[tt++] = coc[i];
		byte[] r = new byte[tt]; // auf max grösse
		System.arraycopy( coc, 0, r, 0, tt ); // daten übergeben
		return r;	
	}


	// create a unique short array from the input array
	public static short[] getUnique ( short[] Data ) {
		// Same rules as the int overload.
		if ( Data.length == 0 ) return new short[0];
		if ( Data.length == 1 ) return (short[])Data.clone();
		short[] coc = (short[])Data.clone();
		Arrays.sort( coc );
		int tt = 1;
		for ( int i = 1; i < coc.length; i++ )
			if ( coc[i] != coc[tt-1] ) coc[tt++] = coc[i];
		short[] r = new short[tt]; // auf max grösse
		System.arraycopy( coc, 0, r, 0, tt ); // daten übergeben
		return r;	
	}


	// create a unique int array from the input array
	public static int[] getUnique ( int[] Data ) {
		// Returns the distinct values in ascending order, each once. Data itself is left as it is,
		// because the sort works on a clone. {1,32,64,64,32,4,8,2,4,2,2,8,16,64,4,4} gives
		// {1,2,4,8,16,32,64}.
		if ( Data.length == 0 ) return new int[0];
		if ( Data.length == 1 ) return (int[])Data.clone();
		int[] coc = (int[])Data.clone();
		Arrays.sort( coc );
		// tt is the next free slot. coc[0..tt-1] holds the values kept so far, and since the array
		// is sorted, only the last kept one, coc[tt-1], can equal coc[i].
		int tt = 1;
		for ( int i = 1; i < coc.length; i++ )
			if ( coc[i] != coc[tt-1] ) coc[tt++] = coc[i];
		int[] r = new int[tt]; // auf max grösse
		System.arraycopy( coc, 0, r, 0, tt ); // daten übergeben
		return r;	
	}


	// create a unique long array from the input array
	public static long[] getUnique ( long[] Data ) {
		// Same rules as the int overload.
		if ( Data.length == 0 ) return new long[0];
		if ( Data.length == 1 ) return (long[])Data.clone();
		long[] coc = (long[])Data.clone();
		Arrays.sort( coc );
		int tt = 1;
		for ( int i = 1; i < coc.length; i++ )
			if ( coc[i] != coc[tt-1] ) coc[tt++] = coc[i];
		long[] r = new long[tt]; // auf max grösse
		System.arraycopy( coc, 0, r, 0, tt ); // daten übergeben
		return r;	
	}


	// create a unique float array from the input array
	public static float[] getUnique ( float[] Data ) {
		// -0.0 and 0.0 are equal under !=, and the sort puts -0.0 first, so only -0.0 remains when
		// both occur. NaN is unequal to everything, so every NaN is kept.
		if ( Data.length == 0 ) return new float[0];
		if ( Data.length == 1 ) return (float[])Data.clone();
		float[] coc = (float[])Data.clone();
		Arrays.sort( coc );
		int tt = 1;
		for ( int i = 1; i < coc.length; i++ )
			if ( coc[i] != coc[tt-1] ) coc[tt++] = coc[i];
		float[] r = new float[tt]; // auf max grösse
		System.arraycopy( coc, 0, r, 0, tt ); // daten übergeben
		return r;	
	}


	// create a unique double array from the input array
	public static double[] getUnique ( double[] Data ) {
		// Same rules as the float overload.
		if ( Data.length == 0 ) return new double[0];
		if ( Data.length == 1 ) return (double[])Data.clone();
		double[] coc = (double[])Data.clone();
		Arrays.sort( coc );
		int tt = 1;
		for ( int i = 1; i < coc.length; i++ )
			if ( coc[i] != coc[tt-1] ) coc[tt++] = coc[i];
		double[] r = new double[tt]; // auf max grösse
		System.arraycopy( coc, 0, r, 0, tt ); // daten übergeben
		return r;	
	}


	// create a unique byte array from the input 2d array
	public static byte[] getUnique ( byte[][] Data ) {
		// Same as the int overload.
		byte[] r;
		byte[][] t = new byte[Data.length][];

		int anz = 0;
		for ( int i = 0; i < Data.length; i++ ) {
			t[i] = getUnique( Data[i] );
			anz += t[i].length;
		}

		byte[] ed = new byte[anz]; // das grosse Array
		anz = 0;
		for ( int i = 0; i < Data.length; i++ ) {
			System.arraycopy( t[i], 0, ed, anz, t[i].length ); // daten übergeben
			anz += t[i].length;	
		}
		r = getUnique( ed );
		return r;
	}


	// create a unique short array from the input 2d array
	public static short[] getUnique ( short[][] Data ) {
		// Same as the int overload.
		short[] r;
		short[][] t = new short[Data.length][];

		int anz = 0;
		for ( int i = 0; i < Data.length; i++ ) {
			t[i] = getUnique( Data[i] );
			anz += t[i].length;
		}

		short[] ed = new short[anz]; // das grosse Array
		anz = 0;
		for ( int i = 0; i < Data.length; i++ ) {
			System.arraycopy( t[i], 0, ed, anz, t[i].length ); // daten übergeben
			anz += t[i].length;	
		}
		r = getUnique( ed );
		return r;
	}


	// create a unique int array from the input 2d array
	public static int[] getUnique ( int[][] Data ) {
		// Distinct values across all rows, in ascending order. Removing repeats inside each row
		// first keeps the joined array no longer than the sum of the rows' distinct counts, and
		// the final pass removes values shared by several rows. An empty outer array gives an
		// empty result.
		int[] r;
		int[][] t = new int[Data.length][];

		int anz = 0;
		for ( int i = 0; i < Data.length; i++ ) {
			t[i] = getUnique( Data[i] );
			anz += t[i].length;
		}

		int[] ed = new int[anz]; // das grosse Array
		anz = 0;
		for ( int i = 0; i < Data.length; i++ ) {
			System.arraycopy( t[i], 0, ed, anz, t[i].length ); // daten übergeben
			anz += t[i].length;	
		}
		r = getUnique( ed );
		return r;
	}


	// create a unique long array from the input 2d array
	public static long[] getUnique ( long[][] Data ) {
		// Same as the int overload.
		long[] r;
		long[][] t = new long[Data.length][];

		int anz = 0;
		for ( int i = 0; i < Data.length; i++ ) {
			t[i] = getUnique( Data[i] );
			anz += t[i].length;
		}

		long[] ed = new long[anz]; // das grosse Array
		anz = 0;
		for ( int i = 0; i < Data.length; i++ ) {
			System.arraycopy( t[i], 0, ed, anz, t[i].length ); // daten übergeben
			anz += t[i].length;	
		}
		r = getUnique( ed );
		return r;
	}


	// create a unique float array from the input 2d array
	public static float[] getUnique ( float[][] Data ) {
		// Same as the int overload.
		float[] r;
		float[][] t = new float[Data.length][];

		int anz = 0;
		for ( int i = 0; i < Data.length; i++ ) {
			t[i] = getUnique( Data[i] );
			anz += t[i].length;
		}

		float[] ed = new float[anz]; // das grosse Array
		anz = 0;
		for ( int i = 0; i < Data.length; i++ ) {
			System.arraycopy( t[i], 0, ed, anz, t[i].length ); // daten übergeben
			anz += t[i].length;	
		}
		r = getUnique( ed );
		return r;
	}


	// create a unique double array from the input 2d array
	public static double[] getUnique ( double[][] Data ) {
		// Same as the int overload.
		double[] r;
		double[][] t = new double[Data.length][];

		int anz = 0;
		for ( int i = 0; i < Data.length; i++ ) {
			t[i] = getUnique( Data[i] );
			anz += t[i].length;
		}

		double[] ed = new double[anz]; // das grosse Array
		anz = 0;
		for ( int i = 0; i < Data.length; i++ ) {
			System.arraycopy( t[i], 0, ed, anz, t[i].length ); // daten übergeben
			anz += t[i].length;	
		}
		r = getUnique( ed );
		return r;
	}


	// create a unique byte array from the input array
	public static Object[] getUniqueInd ( byte[] Data ) {
		xSortB[] t = new xSortB[Data.length];
		for ( int i = 0; i < t.length; i++ )
			t[i] = new xSortB( Data[i], i );
		Arrays.sort( t );
		int[] i = new int[Data.length];

		int tt = 1;
		i[t[0].ind] = 0;
		for ( int k = 1; k < t.length; k++ )
			if ( t[k].val != t[tt-1].val ) {
				i[t[k].ind] = tt;
				t[tt++] = t[k];
			} else {
				i[t[k].ind] = tt-1;
			}
		byte[] y = new byte[tt];
		for ( int k = 0; k < tt; k++ ) y[k] = t[k].val;
		return new Object[]{ y, i };
	}


	// create a unique short array from the input array
	public static Object[] getUniqueInd ( short[] Data ) {
		xSortS[] t = new xSortS[Data.length];
		for ( int i = 0; i < t.length; i++ )
			t[i] = new xSortS( Data[i], i );
		Arrays.sort( t );
		int[] i = new int[Data.length];

		int tt = 1;
		i[t[0].ind] = 0;
		for ( int k = 1; k < t.length; k++ )
			if ( t[k].val != t[tt-1].val ) {
				i[t[k].ind] = tt;
				t[tt++] = t[k];
			} else {
				i[t[k].ind] = tt-1;
			}
		short[] y = new short[tt];
		for ( int k = 0; k < tt; k++ ) y[k] = t[k].val;
		return new Object[]{ y, i };
	}


	// create a unique int array from the input array
	public static Object[] getUniqueInd ( int[] Data ) {
		// Returns { sorted distinct values, int[] i }, where i[n] is the position of Data[n] in
		// the distinct array. {5,3,5} gives {3,5} and {1,0,1}. Data must not be empty, since t[0]
		// is read without a length check.
		xSortI[] t = new xSortI[Data.length];
		for ( int i = 0; i < t.length; i++ )
			t[i] = new xSortI( Data[i], i );
		// Each value carries its input index through the sort, so the position of every input slot
		// in the result can still be written after reordering.
		Arrays.sort( t );
		int[] i = new int[Data.length];

		// t is compacted in place. t[0..tt-1] holds the distinct values kept so far, and in sorted
		// order only the last of them, t[tt-1], can equal t[k].
		int tt = 1;
		i[t[0].ind] = 0;
		for ( int k = 1; k < t.length; k++ )
			if ( t[k].val != t[tt-1].val ) {
				i[t[k].ind] = tt;
				t[tt++] = t[k];
			} else {
				// A repeat is mapped to the slot of the value it repeats.
				i[t[k].ind] = tt-1;
			}
		int[] y = new int[tt];
		for ( int k = 0; k < tt; k++ ) y[k] = t[k].val;
		return new Object[]{ y, i };
	}


	// create a unique long array from the input array
	public static Object[] getUniqueInd ( long[] Data ) {
		xSortL[] t = new xSortL[Data.length];
		for ( int i = 0; i < t.length; i++ )
			t[i] = new xSortL( Data[i], i );
		Arrays.sort( t );
		int[] i = new int[Data.length];

		int tt = 1;
		i[t[0].ind] = 0;
		for ( int k = 1; k < t.length; k++ )
			if ( t[k].val != t[tt-1].val ) {
				i[t[k].ind] = tt;
				t[tt++] = t[k];
			} else {
				i[t[k].ind] = tt-1;
			}
		long[] y = new long[tt];
		for ( int k = 0; k < tt; k++ ) y[k] = t[k].val;
		return new Object[]{ y, i };
	}


	// create a unique float array from the input array
	public static Object[] getUniqueInd ( float[] Data ) {
		xSortF[] t = new xSortF[Data.length];
		for ( int i = 0; i < t.length; i++ )
			t[i] = new xSortF( Data[i], i );
		Arrays.sort( t );
		int[] i = new int[Data.length];

		int tt = 1;
		i[t[0].ind] = 0;
		for ( int k = 1; k < t.length; k++ )
			if ( t[k].val != t[tt-1].val ) {
				i[t[k].ind] = tt;
				t[tt++] = t[k];
			} else {
				i[t[k].ind] = tt-1;
			}
		float[] y = new float[tt];
		for ( int k = 0; k < tt; k++ ) y[k] = t[k].val;
		return new Object[]{ y, i };
	}


	// create a unique double array from the input array
	public static Object[] getUniqueInd ( double[] Data ) {
		xSortD[] t = new xSortD[Data.length];
		for ( int i = 0; i < t.length; i++ )
			t[i] = new xSortD( Data[i], i );
		Arrays.sort( t );
		int[] i = new int[Data.length];

		int tt = 1;
		i[t[0].ind] = 0;
		for ( int k = 1; k < t.length; k++ )
			if ( t[k].val != t[tt-1].val ) {
				i[t[k].ind] = tt;
				t[tt++] = t[k];
			} else {
				i[t[k].ind] = tt-1;
			}
		double[] y = new double[tt];
		for ( int k = 0; k < tt; k++ ) y[k] = t[k].val;
		return new Object[]{ y, i };
	}


	// create a unique byte array from the input 2d array
	public static Object[] getUniqueInd ( byte[][] Data ) {
		byte[][] u = new byte[Data.length][];
		int[][]  i = new int[Data.length][];
		int[]    s = new int[Data.length];

		int anz = 0;
		for ( int k = 0; k < Data.length; k++ ) {
			Object[] o = getUniqueInd( Data[k] );
			u[k] = (byte[]) o[0];
			i[k] = (int[])  o[1];
			s[k] = anz;
			anz += u[k].length;
		}

		byte[] ge = new byte[anz]; // grosses Array
		anz = 0;
		for ( int k = 0; k < Data.length; k++ ) {
			for ( int j = 0; j < u[k].length; j++ )
				ge[j+anz] = u[k][j];
			anz += u[k].length;
		}
		Object[] o = getUniqueInd( ge );
		byte[] ed = (byte[])o[0];
		int[]  in = (int[])o[1];

		int[][] indi = new int[Data.length][];
		for ( int k = 0; k < Data.length; k++ ) {
			indi[k] = new int[Data[k].length];
			for ( int j = 0; j < Data[k].length; j++ )
				indi[k][j] = in[ i[k][j] + s[k] ];
		}
		return new Object[]{ ed, indi };

	}


	// create a unique short array from the input 2d array
	public static Object[] getUniqueInd ( short[][] Data ) {
		short[][] u = new short[Data.length][];
		int[][]   i = new int[Data.length][];
		int[]     s = new int[Data.length];

		int anz = 0;
		for ( int k = 0; k < Data.length; k++ ) {
			Object[] o = getUniqueInd( Data[k] );
			u[k] = (short[]) o[0];
			i[k] = (int[])   o[1];
			s[k] = anz;
			anz += u[k].length;
		}

		short[] ge = new short[anz]; // grosses Array
		anz = 0;
		for ( int k = 0; k < Data.length; k++ ) {
			for ( int j = 0; j < u[k].length; j++ )
				ge[j+anz] = u[k][j];
			anz += u[k].length;
		}
		Object[] o = getUniqueInd( ge );
		short[] ed = (short[])o[0];
		int[]   in = (int[])o[1];

		int[][] indi = new int[Data.length][];
		for ( int k = 0; k < Data.length; k++ ) {
			indi[k] = new int[Data[k].length];
			for ( int j = 0; j < Data[k].length; j++ )
				indi[k][j] = in[ i[k][j] + s[k] ];
		}
		return new Object[]{ ed, indi };

	}


	// create a unique int array from the input 2d array
	public static Object[] getUniqueInd ( int[][] Data ) {
		// Returns { distinct values of all rows, int[][] indi }, where indi[k][j] is the position
		// of Data[k][j] in the distinct array. Every row must hold at least one element, because
		// each row goes through the one-dimensional getUniqueInd, which reads its first entry
		// unchecked.
		int[][] u = new int[Data.length][];
		int[][] i = new int[Data.length][];
		int[]   s = new int[Data.length];

		int anz = 0;
		for ( int k = 0; k < Data.length; k++ ) {
			Object[] o = getUniqueInd( Data[k] );
			u[k] = (int[])o[0];
			i[k] = (int[])o[1];
			// s[k] is where row k's distinct values start inside ge. Adding it turns a row-local
			// index into an index into ge.
			s[k] = anz;
			anz += u[k].length;
		}

		int[] ge = new int[anz]; // grosses Array
		anz = 0;
		for ( int k = 0; k < Data.length; k++ ) {
			for ( int j = 0; j < u[k].length; j++ )
				ge[j+anz] = u[k][j];
			anz += u[k].length;
		}
		// in maps each ge position to its position in ed, so the two index maps can be chained
		// below. Rows {2,1} and {3,2} give ge = {1,2,2,3}, s = {0,2}, ed = {1,2,3}, in =
		// {0,1,1,2}, and indi = {{1,0},{1,2}}.
		Object[] o = getUniqueInd( ge );
		int[] ed = (int[])o[0];
		int[]  in = (int[])o[1];

		int[][] indi = new int[Data.length][];
		for ( int k = 0; k < Data.length; k++ ) {
			indi[k] = new int[Data[k].length];
			// Data[k][j] goes to its row-local slot i[k][j], then to ge slot i[k][j] + s[k], then
			// through in to its slot in ed.
			for ( int j = 0; j < Data[k].length; j++ )
				indi[k][j] = in[ i[k][j] + s[k] ];
		}
		return new Object[]{ ed, indi };

	}


	// create a unique long array from the input 2d array
	public static Object[] getUniqueInd ( long[][] Data ) {
		long[][] u = new long[Data.length][];
		int[][] i = new int[Data.length][];
		int[]   s = new int[Data.length];

		int anz = 0;
		for ( int k = 0; k < Data.length; k++ ) {
			Object[] o = getUniqueInd( Data[k] );
			u[k] = (long[])o[0];
			i[k] = (int[])o[1];
			s[k] = anz;
			anz += u[k].length;
		}

		long[] ge = new long[anz]; // grosses Array
		anz = 0;
		for ( int k = 0; k < Data.length; k++ ) {
			for ( int j = 0; j < u[k].length; j++ )
				ge[j+anz] = u[k][j];
			anz += u[k].length;
		}
		Object[] o = getUniqueInd( ge );
		long[] ed = (long[])o[0];
		int[]  in = (int[])o[1];

		int[][] indi = new int[Data.length][];
		for ( int k = 0; k < Data.length; k++ ) {
			indi[k] = new int[Data[k].length];
			for ( int j = 0; j < Data[k].length; j++ )
				indi[k][j] = in[ i[k][j] + s[k] ];
		}
		return new Object[]{ ed, indi };

	}


	// create a unique float array from the input 2d array
	public static Object[] getUniqueInd ( float[][] Data ) {
		float[][] u = new float[Data.length][];
		int[][] i = new int[Data.length][];
		int[]   s = new int[Data.length];

		int anz = 0;
		for ( int k = 0; k < Data.length; k++ ) {
			Object[] o = getUniqueInd( Data[k] );
			u[k] = (float[])o[0];
			i[k] = (int[])o[1];
			s[k] = anz;
			anz += u[k].length;
		}

		float[] ge = new float[anz]; // grosses Array
		anz = 0;
		for ( int k = 0; k < Data.length; k++ ) {
			for ( int j = 0; j < u[k].length; j++ )
				ge[j+anz] = u[k][j];
			anz += u[k].length;
		}
		Object[] o = getUniqueInd( ge );
		float[] ed = (float[])o[0];
		int[]  in = (int[])o[1];

		int[][] indi = new int[Data.length][];
		for ( int k = 0; k < Data.length; k++ ) {
			indi[k] = new int[Data[k].length];
			for ( int j = 0; j < Data[k].length; j++ )
				indi[k][j] = in[ i[k][j] + s[k] ];
		}
		return new Object[]{ ed, indi };

	}


	// create a unique double array from the input 2d array
	public static Object[] getUniqueInd ( double[][] Data ) {
		double[][] u = new double[Data.length][];
		int[][] i = new int[Data.length][];
		int[]   s = new int[Data.length];

		int anz = 0;
		for ( int k = 0; k < Data.length; k++ ) {
			Object[] o = getUniqueInd( Data[k] );
			u[k] = (double[])o[0];
			i[k] = (int[])o[1];
			s[k] = anz;
			anz += u[k].length;
		}

		double[] ge = new double[anz]; // grosses Array
		anz = 0;
		for ( int k = 0; k < Data.length; k++ ) {
			for ( int j = 0; j < u[k].length; j++ )
				ge[j+anz] = u[k][j];
			anz += u[k].length;
		}
		Object[] o = getUniqueInd( ge );
		double[] ed = (double[])o[0];
		int[]  in = (int[])o[1];

		int[][] indi = new int[Data.length][];
		for ( int k = 0; k < Data.length; k++ ) {
			indi[k] = new int[Data[k].length];
			for ( int j = 0; j < Data[k].length; j++ )
				indi[k][j] = in[ i[k][j] + s[k] ];
		}
		return new Object[]{ ed, indi };

	}


	// create a unique byte array from the input array
	public static byte[] getUnique0 ( byte[] Data, byte Threshold ) {
		// Same rule as the int overload. Bytes are subtracted as ints, so the difference does not
		// wrap.
		if ( Data.length == 0 ) return new byte[0];
		if ( Data.length == 1 ) return (byte[])Data.clone();
		byte[] coc = (byte[])Data.clone();
		Arrays.sort( coc );
		int tt = 1;
		byte prev = coc[0];
		for ( int i = 1; i < coc.length; i++ )
			if ( Math.abs( coc[i] - prev ) > Threshold ) {
				prev = coc[i];
				coc[ tt++ ] = prev;
			}
		byte[] r = new byte[tt]; // auf max grösse
		System.arraycopy( coc, 0, r, 0, tt ); // daten übergeben
		return r;	
	}


	// create a unique short array from the input array
	public static short[] getUnique0 ( short[] Data, short Threshold ) {
		// Same rule as the int overload. Shorts are subtracted as ints, so the difference does not
		// wrap.
		if ( Data.length == 0 ) return new short[0];
		if ( Data.length == 1 ) return (short[])Data.clone();
		short[] coc = (short[])Data.clone();
		Arrays.sort( coc );
		int tt = 1;
		short prev = coc[0];
		for ( int i = 1; i < coc.length; i++ )
			if ( Math.abs( coc[i] - prev ) > Threshold ) {
				prev = coc[i];
				coc[ tt++ ] = prev;
			}
		short[] r = new short[tt]; // auf max grösse
		System.arraycopy( coc, 0, r, 0, tt ); // daten übergeben
		return r;	
	}


	// create a unique int array from the input array
	public static int[] getUnique0 ( int[] Data, int Threshold ) {
		// Keeps the smallest value, then each next sorted value that lies more than Threshold
		// above the last one kept. Sorted {0,1,2,3,4} with Threshold 1 gives {0,2,4}. Threshold 0
		// keeps each distinct value once, and a negative one keeps every value, repeats included.
		if ( Data.length == 0 ) return new int[0];
		if ( Data.length == 1 ) return (int[])Data.clone();
		int[] coc = (int[])Data.clone();
		Arrays.sort( coc );
		int tt = 1;
		int prev = coc[0];
		// prev is the last kept value, not the last one seen. A long run of close values is
		// therefore thinned in steps of more than Threshold rather than merged into one.
		for ( int i = 1; i < coc.length; i++ )
			if ( Math.abs( coc[i] - prev ) > Threshold ) {
				prev = coc[i];
				coc[ tt++ ] = prev;
			}
		int[] r = new int[tt]; // auf max grösse
		System.arraycopy( coc, 0, r, 0, tt ); // daten übergeben
		return r;	
	}


	// create a unique long array from the input array
	public static long[] getUnique0 ( long[] Data, long Threshold ) {
		// Same rule as the int overload, for long values.
		if ( Data.length == 0 ) return new long[0];
		if ( Data.length == 1 ) return (long[])Data.clone();
		long[] coc = (long[])Data.clone();
		Arrays.sort( coc );
		int tt = 1;
		long prev = coc[0];
		for ( int i = 1; i < coc.length; i++ )
			if ( Math.abs( coc[i] - prev ) > Threshold ) {
				prev = coc[i];
				coc[ tt++ ] = prev;
			}
		long[] r = new long[tt]; // auf max grösse
		System.arraycopy( coc, 0, r, 0, tt ); // daten übergeben
		return r;	
	}


	// create a unique float array from the input array
	public static float[] getUnique0 ( float[] Data, float Threshold ) {
		// Same rule as the int overload, for float values.
		if ( Data.length == 0 ) return new float[0];
		if ( Data.length == 1 ) return (float[])Data.clone();
		float[] coc = (float[])Data.clone();
		Arrays.sort( coc );
		int tt = 1;
		float prev = coc[0];
		for ( int i = 1; i < coc.length; i++ )
			if ( Math.abs( coc[i] - prev ) > Threshold ) {
				prev = coc[i];
				coc[ tt++ ] = prev;
			}
		float[] r = new float[tt]; // auf max grösse
		System.arraycopy( coc, 0, r, 0, tt ); // daten übergeben
		return r;	
	}


	// create a unique double array from the input array
	public static double[] getUnique0 ( double[] Data, double Threshold ) {
		// Same rule as the int overload, for double values.
		if ( Data.length == 0 ) return new double[0];
		if ( Data.length == 1 ) return (double[])Data.clone();
		double[] coc = (double[])Data.clone();
		Arrays.sort( coc );
		int tt = 1;
		double prev = coc[0];
		for ( int i = 1; i < coc.length; i++ )
			if ( Math.abs( coc[i] - prev ) > Threshold ) {
				prev = coc[i];
				coc[ tt++ ] = prev;
			}
		double[] r = new double[tt]; // auf max grösse
		System.arraycopy( coc, 0, r, 0, tt ); // daten übergeben
		return r;	
	}


	// create a unique byte array from the input array
	public static byte[] getUnique ( byte[] Data, byte Step ) {
		// Same bucketing as the int overload.
		if ( Data.length == 0 ) return new byte[0];
		if ( Data.length == 1 ) return (byte[])Data.clone();
		byte[] x = (byte[])Data.clone();
		if ( Step > 0 )
			for ( int i = 0; i < x.length; i++ )
				x[i] /= Step;
		Arrays.sort( x );
		int tt = 1; // tt ist naechster freier Platz
		for ( int i = 1; i < x.length; i++ ) {
			if ( (byte)Math.round( x[i] ) != (byte)Math.round( x[tt-1] ) ) // folgt nicht
				x[tt++] = x[i];
		}
		byte[] t = new byte[tt];
		System.arraycopy( x, 0, t, 0, tt );
		if ( Step > 0 ) for ( int i = 0; i < t.length; i++ ) t[i] *= Step;
		return t;
	}


	// create a unique short array from the input array
	public static short[] getUnique ( short[] Data, short Step ) {
		// Same bucketing as the int overload.
		if ( Data.length == 0 ) return new short[0];
		if ( Data.length == 1 ) return (short[])Data.clone();
		short[] x = (short[])Data.clone();
		if ( Step > 0 )
			for ( int i = 0; i < x.length; i++ )
				x[i] /= Step;
		Arrays.sort( x );
		int tt = 1; // tt ist naechster freier Platz
		for ( int i = 1; i < x.length; i++ ) {
			if ( (short)Math.round( x[i] ) != (short)Math.round( x[tt-1] ) ) // folgt nicht
				x[tt++] = x[i];
		}
		short[] t = new short[tt];
		System.arraycopy( x, 0, t, 0, tt );
		if ( Step > 0 ) for ( int i = 0; i < t.length; i++ ) t[i] *= Step;
		return t;
	}


	// create a unique int array from the input array
	public static int[] getUnique ( int[] Data, int Step ) {
		// With Step > 0 each value is replaced by its bucket number Data[n]/Step. Repeats of a
		// bucket are dropped and the survivors are multiplied back, so the result holds bucket
		// start values. {7,8,15,16} with Step 8 gives buckets {0,1,1,2} and returns {0,8,16}.
		// Integer division truncates toward zero, so -7 and 7 share bucket 0 with Step 8. With
		// Step <= 0 only exact repeats are dropped.
		if ( Data.length == 0 ) return new int[0];
		if ( Data.length == 1 ) return (int[])Data.clone();
		int[] x = (int[])Data.clone();
		if ( Step > 0 )
			for ( int i = 0; i < x.length; i++ )
				x[i] /= Step;
		// Dividing by a positive Step keeps the order, so after sorting, equal buckets sit next to
		// each other.
		Arrays.sort( x );
		int tt = 1; // tt ist naechster freier Platz
		for ( int i = 1; i < x.length; i++ ) {
			if ( x[i] != x[tt-1] ) // folgt nicht
				x[tt++] = x[i];
		}
		int[] t = new int[tt];
		System.arraycopy( x, 0, t, 0, tt );
		if ( Step > 0 ) for ( int i = 0; i < t.length; i++ ) t[i] *= Step;
		return t;
	}


	// create a unique long array from the input array
	public static long[] getUnique ( long[] Data, long Step ) {
		// Same bucketing as the int overload.
		if ( Data.length == 0 ) return new long[0];
		if ( Data.length == 1 ) return (long[])Data.clone();
		long[] x = (long[])Data.clone();
		if ( Step > 0 )
			for ( int i = 0; i < x.length; i++ )
				x[i] /= Step;
		Arrays.sort( x );
		int tt = 1; // tt ist naechster freier Platz
		for ( int i = 1; i < x.length; i++ ) {
			if ( x[i] != x[tt-1] ) // folgt nicht
				x[tt++] = x[i];
		}
		long[] t = new long[tt];
		System.arraycopy( x, 0, t, 0, tt );
		if ( Step > 0 ) for ( int i = 0; i < t.length; i++ ) t[i] *= Step;
		return t;
	}


	// create a unique float array from the input array
	public static float[] getUnique ( float[] Data, float Step ) {
		// Values are divided by Step and grouped by their nearest integer. Each group keeps its
		// smallest scaled value, which times Step gives back about the original smallest value,
		// not a rounded multiple. {0.1, 0.2, 0.9, 1.1} with Step 0.5 scale to {0.2, 0.4, 1.8,
		// 2.2}, round to {0,0,2,2}, and return about {0.1, 0.9}. With Step <= 0 values are grouped
		// by their own nearest integer.
		if ( Data.length == 0 ) return new float[0];
		if ( Data.length == 1 ) return (float[])Data.clone();
		float[] x = (float[])Data.clone();
		if ( Step > 0 )
			for ( int i = 0; i < x.length; i++ )
				x[i] /= (float)Step;
		Arrays.sort( x );
		int tt = 1; // tt ist naechster freier Platz
		// x[tt-1] is the first value of the current group. Math.round never decreases along sorted
		// input, so a group is exactly the values sharing one rounded number. Halves round up, so
		// 0.5 joins 1.
		for ( int i = 1; i < x.length; i++ ) {
			if ( (float)Math.round( x[i] ) != (float)Math.round( x[tt-1] ) ) // folgt nicht
				x[tt++] = x[i];
		}
		float[] t = new float[tt];
		System.arraycopy( x, 0, t, 0, tt );
		if ( Step > 0 ) for ( int i = 0; i < t.length; i++ ) t[i] *= Step;
		return t;
	}


	// create a unique double array from the input array
	public static double[] getUnique ( double[] Data, double Step ) {
		// Same grouping as the float overload.
		if ( Data.length == 0 ) return new double[0];
		if ( Data.length == 1 ) return (double[])Data.clone();
		double[] x = (double[])Data.clone();
		if ( Step > 0 )
			for ( int i = 0; i < x.length; i++ )
				x[i] /= (double)Step;
		Arrays.sort( x );
		int tt = 1; // tt ist naechster freier Platz
		for ( int i = 1; i < x.length; i++ ) {
			if ( (double)Math.round( (double)x[i] ) != (double)Math.round( (double)x[tt-1] ) ) // folgt nicht
				x[tt++] = x[i];
		}
		double[] t = new double[tt];
		System.arraycopy( x, 0, t, 0, tt );
		if ( Step > 0 ) for ( int i = 0; i < t.length; i++ ) t[i] *= Step;
		return t;
	}


	// create a unique and "counted" array from the input array for byte arrays, + and - the Limit, return { unique, anzahl }
	public static Object[] getUniqueAnz0 ( byte[] Data, byte Threshold ) {
		// Same chaining and counting as the int overload.
		if ( Data.length == 0 ) return new Object[] { new byte[0], new int[0] };
		if ( Data.length == 1 ) return new Object[] { (byte[])Data.clone(), new int[]{1} };
		byte[] coc = (byte[])Data.clone();
		Arrays.sort( coc );
		int[] ta = new int[Data.length]; // anzahl
		int tt = 0;
		int anz = 1;
		int tot = coc[0];
		for ( int i = 1; i < coc.length; i++ ) {
			if ( Math.abs( coc[i] - coc[i-1] ) > Threshold ) {
				coc[tt] = (byte)Math.round( tot/anz ); // auf mittelwert setzen
				ta[tt++] = anz;
				anz = 1;
				tot = coc[i];
			} else {
				anz++;
				tot += coc[i];
			}
		}
		coc[tt] = (byte)Math.round( tot/anz ); // auf mittelwert setzen
		ta[tt++] = anz;
	
		byte[] tc = new byte[tt]; // auf max grösse
		System.arraycopy( coc, 0, tc, 0, tt ); // daten übergeben

		int[] tb = new int[tt];
		System.arraycopy( ta, 0, tb, 0, tt );
		return new Object[] { tc, tb };	
	}


	// create a unique and "counted" array from the input array for short arrays, + and - the Limit, return { unique, anzahl }
	public static Object[] getUniqueAnz0 ( short[] Data, short Threshold ) {
		// Same chaining and counting as the int overload.
		if ( Data.length == 0 ) return new Object[] { new short[0], new int[0] };
		if ( Data.length == 1 ) return new Object[] { (short[])Data.clone(), new int[]{1} };
		short[] coc = (short[])Data.clone();
		Arrays.sort( coc );
		int[] ta = new int[Data.length]; // anzahl
		int tt = 0;
		int anz = 1;
		int tot = coc[0];
		for ( int i = 1; i < coc.length; i++ ) {
			if ( Math.abs( coc[i] - coc[i-1] ) > Threshold ) {
				coc[tt] = (short)Math.round( tot/anz ); // auf mittelwert setzen
				ta[tt++] = anz;
				anz = 1;
				tot = coc[i];
			} else {
				anz++;
				tot += coc[i];
			}
		}
		coc[tt] = (short)Math.round( tot/anz ); // auf mittelwert setzen
		ta[tt++] = anz;
	
		short[] tc = new short[tt]; // auf max grösse
		System.arraycopy( coc, 0, tc, 0, tt ); // daten übergeben

		int[] tb = new int[tt];
		System.arraycopy( ta, 0, tb, 0, tt );
		return new Object[] { tc, tb };	
	}


	// create a unique and "counted" array from the input array for int arrays, + and - the Limit, return { unique, anzahl }
	public static Object[] getUniqueAnz0 ( int[] Data, int Threshold ) {
		// Groups the sorted values into chains in which each value lies within Threshold of its
		// predecessor, and replaces each chain by its mean. Returns { means, counts }. {1,2,3,10}
		// with Threshold 1 gives {2,10} and counts {3,1}.
		if ( Data.length == 0 ) return new Object[] { new int[0], new int[0] };
		if ( Data.length == 1 ) return new Object[] { (int[])Data.clone(), new int[]{1} };
		int[] coc = (int[])Data.clone();
		Arrays.sort( coc );
		// There is at most one group per input value, so Data.length slots suffice.
		int[] ta = new int[Data.length]; // anzahl
		int tt = 0;
		int anz = 1;
		int tot = coc[0];
		for ( int i = 1; i < coc.length; i++ ) {
			// The gap is measured to the previous sorted value, not to the first value of the
			// group, so a chain can span much more than Threshold.
			if ( Math.abs( coc[i] - coc[i-1] ) > Threshold ) {
				// tt is at most i-1 here and coc[i-1] has already been compared, so this in-place
				// write never reaches a value still to be read.
				coc[tt] = tot/anz; // auf mittelwert setzen
				ta[tt++] = anz;
				anz = 1;
				tot = coc[i];
			} else {
				anz++;
				tot += coc[i];
			}
		}
		// The loop never closes the last chain, so it is written here. There is always one,
		// because at least two values reached this point.
		coc[tt] = tot/anz; // auf mittelwert setzen
		ta[tt++] = anz;
	
		int[] tc = new int[tt]; // auf max grösse
		System.arraycopy( coc, 0, tc, 0, tt ); // daten übergeben

		int[] tb = new int[tt];
		System.arraycopy( ta, 0, tb, 0, tt );
		return new Object[] { tc, tb };	
	}


	// create a unique and "counted" array from the input array for long arrays, + and - the Limit, return { unique, anzahl }
	public static Object[] getUniqueAnz0 ( long[] Data, long Threshold ) {
		// Same chaining and counting as the int overload, summing in a long.
		if ( Data.length == 0 ) return new Object[] { new long[0], new int[0] };
		if ( Data.length == 1 ) return new Object[] { (long[])Data.clone(), new int[]{1} };
		long[] coc = (long[])Data.clone();
		Arrays.sort( coc );
		int[] ta = new int[Data.length]; // anzahl
		int tt = 0;
		int anz = 1;
		long tot = coc[0];
		for ( int i = 1; i < coc.length; i++ ) {
			if ( Math.abs( coc[i] - coc[i-1] ) > Threshold ) {
				coc[tt] = tot/anz; // auf mittelwert setzen
				ta[tt++] = anz;
				anz = 1;
				tot = coc[i];
			} else {
				anz++;
				tot += coc[i];
			}
		}
		coc[tt] = tot/anz; // auf mittelwert setzen
		ta[tt++] = anz;
	
		long[] tc = new long[tt]; // auf max grösse
		System.arraycopy( coc, 0, tc, 0, tt ); // daten übergeben

		int[] tb = new int[tt];
		System.arraycopy( ta, 0, tb, 0, tt );
		return new Object[] { tc, tb };	
	}


	// create a unique and "counted" array from the input array for float arrays, + and - the Limit, return { unique, anzahl }
	public static Object[] getUniqueAnz0 ( float[] Data, float Threshold ) {
		// Same as the int overload, with a real mean. {0, 0.1, 0.2, 0.6} with Threshold 0.15
		// chains the first three, although they span 0.2, and returns means {0.1, 0.6} and counts
		// {3, 1}.
		if ( Data.length == 0 ) return new Object[] { new float[0], new int[0] };
		if ( Data.length == 1 ) return new Object[] { (float[])Data.clone(), new int[]{1} };
		float[] coc = (float[])Data.clone();
		Arrays.sort( coc );
		int[] ta = new int[Data.length]; // anzahl
		int tt = 0;
		int anz = 1;
		float tot = coc[0];
		for ( int i = 1; i < coc.length; i++ ) {
			if ( Math.abs( coc[i] - coc[i-1] ) > Threshold ) {
				coc[tt] = (float)(tot)/(float)(anz); // auf mittelwert setzen
				ta[tt++] = anz;
				anz = 1;
				tot = coc[i];
			} else {
				anz++;
				tot += coc[i];
			}
		}
		coc[tt] = (float)(tot)/(float)(anz); // auf mittelwert setzen
		ta[tt++] = anz;
	
		float[] tc = new float[tt]; // auf max grösse
		System.arraycopy( coc, 0, tc, 0, tt ); // daten übergeben

		int[] tb = new int[tt];
		System.arraycopy( ta, 0, tb, 0, tt );
		return new Object[] { tc, tb };	
	}


	// create a unique and "counted" array from the input array for double arrays, + and - the Limit, return { unique, anzahl }
	public static Object[] getUniqueAnz0 ( double[] Data, double Threshold ) {
		// Same as the float overload, in double.
		if ( Data.length == 0 ) return new Object[] { new double[0], new int[0] };
		if ( Data.length == 1 ) return new Object[] { (double[])Data.clone(), new int[]{1} };
		double[] coc = (double[])Data.clone();
		Arrays.sort( coc );
		int[] ta = new int[Data.length]; // anzahl
		int tt = 0;
		int anz = 1;
		double tot = coc[0];
		for ( int i = 1; i < coc.length; i++ ) {
			if ( Math.abs( coc[i] - coc[i-1] ) > Threshold ) {
				coc[tt] = (double)(tot)/(double)(anz); // auf mittelwert setzen
				ta[tt++] = anz;
				anz = 1;
				tot = coc[i];
			} else {
				anz++;
				tot += coc[i];
			}
		}
		coc[tt] = (double)(tot)/(double)(anz); // auf mittelwert setzen
		ta[tt++] = anz;
	
		double[] tc = new double[tt]; // auf max grösse
		System.arraycopy( coc, 0, tc, 0, tt ); // daten übergeben

		int[] tb = new int[tt];
		System.arraycopy( ta, 0, tb, 0, tt );
		return new Object[] { tc, tb };	
	}


	// create a unique and "counted" array from the input array, return { unique, anzahl }
	public static Object[] getUniqueAnz ( byte[] Data ) {
		return getUniqueAnz( Data, (byte)0 );
	}


	// create a unique and "counted" array from the input array, return { unique, anzahl }
	public static Object[] getUniqueAnz ( short[] Data ) {
		return getUniqueAnz( Data, (short)0 );
	}


	// create a unique and "counted" array from the input array, return { unique, anzahl }
	public static Object[] getUniqueAnz ( int[] Data ) {
		// Step 0 disables scaling, so integers are counted by exact value.
		return getUniqueAnz( Data, 0 );
	}


	// create a unique and "counted" array from the input array, return { unique, anzahl }
	public static Object[] getUniqueAnz ( long[] Data ) {
		return getUniqueAnz( Data, (long)0 );
	}


	// create a unique and "counted" array from the input array, return { unique, anzahl }
	public static Object[] getUniqueAnz ( float[] Data ) {
		// Step 0 means no scaling, so values are still grouped by Math.round: 0.1 and 0.4 are
		// counted as one entry with value 0.1.
		return getUniqueAnz( Data, 0 );
	}


	// create a unique and "counted" array from the input array, return { unique, anzahl }
	public static Object[] getUniqueAnz ( double[] Data ) {
		// Step 0 means no scaling, so values are grouped by their nearest integer as in the float
		// overload.
		return getUniqueAnz( Data, 0 );
	}


	// create a unique and "counted" array from the input array, values divided by Step, return { unique, anzahl }
	public static Object[] getUniqueAnz ( byte[] Data, byte Step ) {
		// Same bucketing and counting as the int overload.
		if ( Data.length == 0 ) return new Object[] { new byte[0], new int[0] };
		if ( Data.length == 1 ) return new Object[] { (byte[])Data.clone(), new int[]{1} };
		byte[] x = (byte[])Data.clone();
		if ( Step > 0 )
			for ( int i = 0; i < x.length; i++ )
				x[i] /= (byte)Step;
		Arrays.sort( x );
		int[] ic = new int[Data.length]; // anzahl
		java.util.Arrays.fill( ic, 1 );
		int tt = 1; // tt ist naechster freier Platz
		for ( int i = 1; i < x.length; i++ ) {
			if ( (byte)Math.round( x[i] ) != (byte)Math.round( x[tt-1] ) ) // folgt nicht
				x[tt++] = x[i];
			else
				ic[tt-1]++;
		}
		byte[] t = new byte[tt];
		System.arraycopy( x, 0, t, 0, tt );
		if ( Step > 0 ) for ( int i = 0; i < t.length; i++ ) t[i] *= Step;
		int[] tb = new int[tt]; System.arraycopy( ic, 0, tb, 0, tt ); // anzahl
		return new Object[] { t, tb };
	}


	// create a unique and "counted" array from the input array, values divided by Step, return { unique, anzahl }
	public static Object[] getUniqueAnz ( short[] Data, short Step ) {
		// Same bucketing and counting as the int overload.
		if ( Data.length == 0 ) return new Object[] { new short[0], new int[0] };
		if ( Data.length == 1 ) return new Object[] { (short[])Data.clone(), new int[]{1} };
		short[] x = (short[])Data.clone();
		if ( Step > 0 )
			for ( int i = 0; i < x.length; i++ )
				x[i] /= Step;
		Arrays.sort( x );
		int[] ic = new int[Data.length]; // anzahl
		java.util.Arrays.fill( ic, 1 );
		int tt = 1; // tt ist naechster freier Platz
		for ( int i = 1; i < x.length; i++ ) {
			if ( (short)Math.round( x[i] ) != (short)Math.round( x[tt-1] ) ) // folgt nicht
				x[tt++] = x[i];
			else
				ic[tt-1]++;
		}
		short[] t = new short[tt];
		System.arraycopy( x, 0, t, 0, tt );
		if ( Step > 0 ) for ( int i = 0; i < t.length; i++ ) t[i] *= Step;
		int[] tb = new int[tt]; System.arraycopy( ic, 0, tb, 0, tt ); // anzahl
		return new Object[] { t, tb };
	}


	// create a unique and "counted" array from the input array, values divided by Step, return { unique, anzahl }
	public static Object[] getUniqueAnz ( int[] Data, int Step ) {
		// Same bucketing as getUnique with Step, and also returns how many inputs fell into each
		// bucket. {7,8,15,16,3} with Step 8 gives {0,8,16} and counts {2,2,1}.
		if ( Data.length == 0 ) return new Object[] { new int[0], new int[0] };
		if ( Data.length == 1 ) return new Object[] { (int[])Data.clone(), new int[]{1} };
		int[] x = (int[])Data.clone();
		if ( Step > 0 )
			for ( int i = 0; i < x.length; i++ )
				x[i] /= Step;
		Arrays.sort( x );
		int[] ic = new int[Data.length]; // anzahl
		// Each slot starts at 1 for the value that opens it. Every later member of the bucket adds
		// one to the slot it merged into.
		java.util.Arrays.fill( ic, 1 );
		int tt = 1; // tt ist naechster freier Platz
		for ( int i = 1; i < x.length; i++ ) {
			if ( x[i] != x[tt-1] ) // folgt nicht
				x[tt++] = x[i];
			else
				ic[tt-1]++;
		}
		int[] t = new int[tt];
		System.arraycopy( x, 0, t, 0, tt );
		if ( Step > 0 ) for ( int i = 0; i < t.length; i++ ) t[i] *= Step;
		int[] tb = new int[tt]; System.arraycopy( ic, 0, tb, 0, tt ); // anzahl
		return new Object[] { t, tb };
	}


	// create a unique and "counted" array from the input array, values divided by Step, return { unique, anzahl }
	public static Object[] getUniqueAnz ( long[] Data, long Step ) {
		// Same bucketing and counting as the int overload.
		if ( Data.length == 0 ) return new Object[] { new long[0], new int[0] };
		if ( Data.length == 1 ) return new Object[] { (long[])Data.clone(), new int[]{1} };
		long[] x = (long[])Data.clone();
		if ( Step > 0 )
			for ( int i = 0; i < x.length; i++ )
				x[i] /= Step;
		Arrays.sort( x );
		int[] ic = new int[Data.length]; // anzahl
		java.util.Arrays.fill( ic, 1 );
		int tt = 1; // tt ist naechster freier Platz
		for ( int i = 1; i < x.length; i++ ) {
			if ( x[i] != x[tt-1] ) // folgt nicht
				x[tt++] = x[i];
			else
				ic[tt-1]++;
		}
		long[] t = new long[tt];
		System.arraycopy( x, 0, t, 0, tt );
		if ( Step > 0 ) for ( int i = 0; i < t.length; i++ ) t[i] *= Step;
		int[] tb = new int[tt]; System.arraycopy( ic, 0, tb, 0, tt ); // anzahl
		return new Object[] { t, tb };
	}


	// create a unique and "counted" array from the input array, values divided by Step, return { unique, anzahl }
	public static Object[] getUniqueAnz ( float[] Data, float Step ) {
		// Same as the int overload, grouping by nearest integer after division as in getUnique
		// with a float Step.
		if ( Data.length == 0 ) return new Object[] { new float[0], new int[0] };
		if ( Data.length == 1 ) return new Object[] { (float[])Data.clone(), new int[]{1} };
		float[] x = (float[])Data.clone();
		if ( Step > 0 )
			for ( int i = 0; i < x.length; i++ )
				x[i] /= (float)Step;
		Arrays.sort( x );
		int[] ic = new int[Data.length]; // anzahl
		java.util.Arrays.fill( ic, 1 );
		int tt = 1; // tt ist naechster freier Platz
		for ( int i = 1; i < x.length; i++ ) {
			if ( (float)Math.round( x[i] ) != (float)Math.round( x[tt-1] ) ) // folgt nicht
				x[tt++] = x[i];
			else
				ic[tt-1]++;
		}
		float[] t = new float[tt];
		System.arraycopy( x, 0, t, 0, tt );
		if ( Step > 0 ) for ( int i = 0; i < t.length; i++ ) t[i] *= Step;
		int[] tb = new int[tt]; System.arraycopy( ic, 0, tb, 0, tt ); // anzahl
		return new Object[] { t, tb };
	}


	// create a unique and "counted" array from the input array, values divided by Step, return { unique, anzahl }
	public static Object[] getUniqueAnz ( double[] Data, double Step ) {
		// Same as the float overload, in double.
		if ( Data.length == 0 ) return new Object[] { new double[0], new int[0] };
		if ( Data.length == 1 ) return new Object[] { (double[])Data.clone(), new int[]{1} };
		double[] x = (double[])Data.clone();
		if ( Step > 0 )
			for ( int i = 0; i < x.length; i++ )
				x[i] /= (double)Step;
		Arrays.sort( x );
		int[] ic = new int[Data.length]; // anzahl
		java.util.Arrays.fill( ic, 1 );
		int tt = 1; // tt ist naechster freier Platz
		for ( int i = 1; i < x.length; i++ ) {
			if ( (double)Math.round( (double)x[i] ) != (double)Math.round( (double)x[tt-1] ) ) // folgt nicht
				x[tt++] = x[i];
			else
				ic[tt-1]++;
		}
		double[] t = new double[tt];
		System.arraycopy( x, 0, t, 0, tt );
		if ( Step > 0 ) for ( int i = 0; i < t.length; i++ ) t[i] *= Step;
		int[] tb = new int[tt]; System.arraycopy( ic, 0, tb, 0, tt ); // anzahl
		return new Object[] { t, tb };
	}


	// create a unique array from the input 2d array
	public static byte[] getUnique0 ( byte[][] Data, byte Threshold ) {
		byte[] r;
		byte[][] t = new byte[Data.length][];

		int anz = 0;
		for ( int i = 0; i < Data.length; i++ ) {
			t[i] = getUnique0( Data[i], Threshold );
			anz += t[i].length;
		}

		byte[] ed = new byte[anz]; // das grosse Array
		anz = 0;
		for ( int i = 0; i < Data.length; i++ ) {
			System.arraycopy( t[i], 0, ed, anz, t[i].length ); // daten übergeben
			anz += t[i].length;	
		}
		r = getUnique0( ed, Threshold );
		return r;
	}


	// create a unique array from the input 2d array
	public static short[] getUnique0 ( short[][] Data, short Threshold ) {
		short[] r;
		short[][] t = new short[Data.length][];

		int anz = 0;
		for ( int i = 0; i < Data.length; i++ ) {
			t[i] = getUnique0( Data[i], Threshold );
			anz += t[i].length;
		}

		short[] ed = new short[anz]; // das grosse Array
		anz = 0;
		for ( int i = 0; i < Data.length; i++ ) {
			System.arraycopy( t[i], 0, ed, anz, t[i].length ); // daten übergeben
			anz += t[i].length;	
		}
		r = getUnique0( ed, Threshold );
		return r;
	}


	// create a unique array from the input 2d array
	public static int[] getUnique0 ( int[][] Data, int Threshold ) {
		// Threshold is applied twice, first inside each row and then across the joined rows. A
		// value kept in its own row can still be dropped when another row's value lies within
		// Threshold below it.
		int[] r;
		int[][] t = new int[Data.length][];

		int anz = 0;
		for ( int i = 0; i < Data.length; i++ ) {
			t[i] = getUnique0( Data[i], Threshold );
			anz += t[i].length;
		}

		int[] ed = new int[anz]; // das grosse Array
		anz = 0;
		for ( int i = 0; i < Data.length; i++ ) {
			System.arraycopy( t[i], 0, ed, anz, t[i].length ); // daten übergeben
			anz += t[i].length;	
		}
		r = getUnique0( ed, Threshold );
		return r;
	}


	// create a unique array from the input 2d array
	public static long[] getUnique0 ( long[][] Data, long Threshold ) {
		long[] r;
		long[][] t = new long[Data.length][];

		int anz = 0;
		for ( int i = 0; i < Data.length; i++ ) {
			t[i] = getUnique0( Data[i], Threshold );
			anz += t[i].length;
		}

		long[] ed = new long[anz]; // das grosse Array
		anz = 0;
		for ( int i = 0; i < Data.length; i++ ) {
			System.arraycopy( t[i], 0, ed, anz, t[i].length ); // daten übergeben
			anz += t[i].length;	
		}
		r = getUnique0( ed, Threshold );
		return r;
	}


	// create a unique array from the input 2d array
	public static float[] getUnique0 ( float[][] Data, float Threshold ) {
		float[] r;
		float[][] t = new float[Data.length][];

		int anz = 0;
		for ( int i = 0; i < Data.length; i++ ) {
			t[i] = getUnique0( Data[i], Threshold );
			anz += t[i].length;
		}

		float[] ed = new float[anz]; // das grosse Array
		anz = 0;
		for ( int i = 0; i < Data.length; i++ ) {
			System.arraycopy( t[i], 0, ed, anz, t[i].length ); // daten übergeben
			anz += t[i].length;	
		}
		r = getUnique0( ed, Threshold );
		return r;
	}


	// create a unique array from the input 2d array
	public static double[] getUnique0 ( double[][] Data, double Threshold ) {
		double[] r;
		double[][] t = new double[Data.length][];

		int anz = 0;
		for ( int i = 0; i < Data.length; i++ ) {
			t[i] = getUnique0( Data[i], Threshold );
			anz += t[i].length;
		}

		double[] ed = new double[anz]; // das grosse Array
		anz = 0;
		for ( int i = 0; i < Data.length; i++ ) {
			System.arraycopy( t[i], 0, ed, anz, t[i].length ); // daten übergeben
			anz += t[i].length;	
		}
		r = getUnique0( ed, Threshold );
		return r;
	}


	// create a unique array from the input 2d array
	public static byte[] getUnique ( byte[][] Data, byte Step ) {
		byte[] r;
		byte[][] t = new byte[Data.length][];

		int anz = 0;
		for ( int i = 0; i < Data.length; i++ ) {
			t[i] = getUnique( Data[i], Step );
			anz += t[i].length;
		}

		byte[] ed = new byte[anz]; // das grosse Array
		anz = 0;
		for ( int i = 0; i < Data.length; i++ ) {
			System.arraycopy( t[i], 0, ed, anz, t[i].length ); // daten übergeben
			anz += t[i].length;	
		}
		r = getUnique( ed, Step );
		return r;
	}


	// create a unique array from the input 2d array
	public static short[] getUnique ( short[][] Data, short Step ) {
		short[] r;
		short[][] t = new short[Data.length][];

		int anz = 0;
		for ( int i = 0; i < Data.length; i++ ) {
			t[i] = getUnique( Data[i], Step );
			anz += t[i].length;
		}

		short[] ed = new short[anz]; // das grosse Array
		anz = 0;
		for ( int i = 0; i < Data.length; i++ ) {
			System.arraycopy( t[i], 0, ed, anz, t[i].length ); // daten übergeben
			anz += t[i].length;	
		}
		r = getUnique( ed, Step );
		return r;
	}


	// create a unique array from the input 2d array
	public static int[] getUnique ( int[][] Data, int Step ) {
		// Step is applied within each row and again across the joined rows. Row results are
		// already bucket start values, so the final pass only merges buckets that occur in several
		// rows.
		int[] r;
		int[][] t = new int[Data.length][];

		int anz = 0;
		for ( int i = 0; i < Data.length; i++ ) {
			t[i] = getUnique( Data[i], Step );
			anz += t[i].length;
		}

		int[] ed = new int[anz]; // das grosse Array
		anz = 0;
		for ( int i = 0; i < Data.length; i++ ) {
			System.arraycopy( t[i], 0, ed, anz, t[i].length ); // daten übergeben
			anz += t[i].length;	
		}
		r = getUnique( ed, Step );
		return r;
	}


	// create a unique array from the input 2d array
	public static long[] getUnique ( long[][] Data, long Step ) {
		long[] r;
		long[][] t = new long[Data.length][];

		int anz = 0;
		for ( int i = 0; i < Data.length; i++ ) {
			t[i] = getUnique( Data[i], Step );
			anz += t[i].length;
		}

		long[] ed = new long[anz]; // das grosse Array
		anz = 0;
		for ( int i = 0; i < Data.length; i++ ) {
			System.arraycopy( t[i], 0, ed, anz, t[i].length ); // daten übergeben
			anz += t[i].length;	
		}
		r = getUnique( ed, Step );
		return r;
	}


	// create a unique array from the input 2d array
	public static float[] getUnique ( float[][] Data, float Step ) {
		float[] r;
		float[][] t = new float[Data.length][];

		int anz = 0;
		for ( int i = 0; i < Data.length; i++ ) {
			t[i] = getUnique( Data[i], Step );
			anz += t[i].length;
		}

		float[] ed = new float[anz]; // das grosse Array
		anz = 0;
		for ( int i = 0; i < Data.length; i++ ) {
			System.arraycopy( t[i], 0, ed, anz, t[i].length ); // daten übergeben
			anz += t[i].length;	
		}
		r = getUnique( ed, Step );
		return r;
	}


	// create a unique array from the input 2d array
	public static double[] getUnique ( double[][] Data, double Step ) {
		double[] r;
		double[][] t = new double[Data.length][];

		int anz = 0;
		for ( int i = 0; i < Data.length; i++ ) {
			t[i] = getUnique( Data[i], Step );
			anz += t[i].length;
		}

		double[] ed = new double[anz]; // das grosse Array
		anz = 0;
		for ( int i = 0; i < Data.length; i++ ) {
			System.arraycopy( t[i], 0, ed, anz, t[i].length ); // daten übergeben
			anz += t[i].length;	
		}
		r = getUnique( ed, Step );
		return r;
	}


	/**
	 * These overloads pass Step 0, so integer rows are counted by exact value, while float and
	 * double rows are grouped by nearest integer.
	 */
	public static Object[] getUniqueAnz ( byte[][] Data ) { return getUniqueAnz( Data, (byte)0 ); }
	public static Object[] getUniqueAnz ( short[][] Data ) { return getUniqueAnz( Data, (short)0 ); }
	public static Object[] getUniqueAnz ( int[][] Data ) { return getUniqueAnz( Data, 0 ); }
	public static Object[] getUniqueAnz ( long[][] Data ) { return getUniqueAnz( Data, (long)0 ); }
	public static Object[] getUniqueAnz ( float[][] Data ) { return getUniqueAnz( Data, 0 ); }
	public static Object[] getUniqueAnz ( double[][] Data ) { return getUniqueAnz( Data, 0 ); }


	// create a unique array from the input 2d array
	public static Object[] getUniqueAnz ( byte[][] Data, byte Step ) {
		// Same merging as the int overload.
		byte[][] u = new byte[Data.length][];
		int[][]  a = new int[Data.length][];

		int anz = 0;
		for ( int k = 0; k < Data.length; k++ ) {
			Object[] o = getUniqueAnz( Data[k], Step );
			u[k] = (byte[])o[0];
			a[k] = (int[])o[1];
			anz += u[k].length;
		}

		byte[] ge = new byte[anz];
		int[]  an = new int[anz];
		anz = 0;
		for ( int k = 0; k < Data.length; k++ ) {
			for ( int i = 0; i < u[k].length; i++ ) {
				ge[anz] = u[k][i];
				an[anz] = (int)a[k][i];
				anz++;
			}
		}
		// daten sortieren (anward wie unique daten sortieren)
		if ( ge.length == 1 ) return new Object[] { ge, an }; // daten nur fuer ein wert

		// fuer ganzzahlen anpassung, runden fuer floats
		byte[] ger = ge;
		if ( Step > 0 ) {
			ger = ge;
			for ( int i = 0; i < ger.length; i++ )
				ger[i] /= (byte)Step;
		}

		xSortB[] s = new xSortB[ger.length];
		for ( int i = 0; i < s.length; i++ )
			s[i] = new xSortB( ger[i], i );
		Arrays.sort( s );

		// sortieren und umlegen
		int[] ain = new int[s.length];
		for ( int i = 0; i < s.length; i++ ) {
			ger[i] = s[i].val;
			ain[i] = an[s[i].ind];
		}

		// clustern auf einzelne sortierte
		int tt = 1;
		for ( int i = 1; i < ger.length; i++ ) {
			if ( (byte)Math.round( ger[i] ) != (byte)Math.round( ger[tt-1] ) ) {
				ger[tt] = ger[i];
				ain[tt++] = ain[i];
			} else { // noch gleicher dazu
				ain[tt-1] += ain[i];
			}
		}

		// fuer ganzzahlen anpassung, runden fuer floats
		byte[] t = new byte[tt];
		System.arraycopy( ger, 0, t, 0, tt );
		if ( Step > 0 ) for ( int i = 0; i < t.length; i++ ) t[i] *= Step;
		int[] tb = new int[tt];
		System.arraycopy( ain, 0, tb, 0, tt );

		return new Object[] { t, tb };
	}


	// create a unique array from the input 2d array
	public static Object[] getUniqueAnz ( short[][] Data, short Step ) {
		// Same merging as the int overload.
		short[][] u = new short[Data.length][];
		int[][]   a = new int[Data.length][];

		int anz = 0;
		for ( int k = 0; k < Data.length; k++ ) {
			Object[] o = getUniqueAnz( Data[k], Step );
			u[k] = (short[])o[0];
			a[k] = (int[])o[1];
			anz += u[k].length;
		}

		short[] ge = new short[anz];
		int[]   an = new int[anz];
		anz = 0;
		for ( int k = 0; k < Data.length; k++ ) {
			for ( int i = 0; i < u[k].length; i++ ) {
				ge[anz] = u[k][i];
				an[anz] = a[k][i];
				anz++;
			}
		}
		// daten sortieren (anward wie unique daten sortieren)
		if ( ge.length == 1 ) return new Object[] { ge, an }; // daten nur fuer ein wert

		// fuer ganzzahlen anpassung, runden fuer floats
		short[] ger = ge;
		if ( Step > 0 ) {
			ger = ge;
			for ( int i = 0; i < ger.length; i++ )
				ger[i] /= Step;
		}

		xSortS[] s = new xSortS[ger.length];
		for ( int i = 0; i < s.length; i++ )
			s[i] = new xSortS( ger[i], i );
		Arrays.sort( s );

		// sortieren und umlegen
		int[] ain = new int[s.length];
		for ( int i = 0; i < s.length; i++ ) {
			ger[i] = s[i].val;
			ain[i] = an[s[i].ind];
		}

		// clustern auf einzelne sortierte
		int tt = 1;
		for ( int i = 1; i < ger.length; i++ ) {
			if ( (short)Math.round( ger[i] ) != (short)Math.round( ger[tt-1] ) ) {
				ger[tt] = ger[i];
				ain[tt++] = ain[i];
			} else { // noch gleicher dazu
				ain[tt-1] += ain[i];
			}
		}

		// fuer ganzzahlen anpassung, runden fuer floats
		short[] t = new short[tt];
		System.arraycopy( ger, 0, t, 0, tt );
		if ( Step > 0 ) for ( int i = 0; i < t.length; i++ ) t[i] *= Step;
		int[] tb = new int[tt];
		System.arraycopy( ain, 0, tb, 0, tt );

		return new Object[] { t, tb };
	}


	// create a unique array from the input 2d array
	public static Object[] getUniqueAnz ( int[][] Data, int Step ) {
		// Counts each row with the Step rules, then merges the rows: buckets that occur in several
		// rows become one entry and their counts are summed. At least one value overall is needed.
		// With none, tt still starts at 1 and copying one element out of the empty ger throws.
		int[][] u = new int[Data.length][];
		int[][] a = new int[Data.length][];

		int anz = 0;
		for ( int k = 0; k < Data.length; k++ ) {
			Object[] o = getUniqueAnz( Data[k], Step );
			u[k] = (int[])o[0];
			a[k] = (int[])o[1];
			anz += u[k].length;
		}

		int[] ge = new int[anz];
		int[] an = new int[anz];
		anz = 0;
		for ( int k = 0; k < Data.length; k++ ) {
			for ( int i = 0; i < u[k].length; i++ ) {
				ge[anz] = u[k][i];
				an[anz] = a[k][i];
				anz++;
			}
		}
		// daten sortieren (anward wie unique daten sortieren)
		if ( ge.length == 1 ) return new Object[] { ge, an }; // daten nur fuer ein wert

		// fuer ganzzahlen anpassung, runden fuer floats
		int[] ger = ge;
		// ger is the same array as ge, so this division changes ge in place. The row results were
		// already multiplied back by Step, so dividing once more turns them into bucket numbers
		// again: 8 and 16 with Step 8 become 1 and 2.
		if ( Step > 0 ) {
			ger = ge;
			for ( int i = 0; i < ger.length; i++ )
				ger[i] /= Step;
		}

		// The index lets the counts in an follow their values through the sort.
		xSortI[] s = new xSortI[ger.length];
		for ( int i = 0; i < s.length; i++ )
			s[i] = new xSortI( ger[i], i );
		Arrays.sort( s );

		// sortieren und umlegen
		int[] ain = new int[s.length];
		for ( int i = 0; i < s.length; i++ ) {
			ger[i] = s[i].val;
			ain[i] = an[s[i].ind];
		}

		// clustern auf einzelne sortierte
		int tt = 1;
		// Counts of every entry equal to the current group's first entry are added into
		// that group. Rows {8, 9} and {12, 13} with Step 8 each yield 8 with count 2, and they
		// merge into 8 with count 4.
		for ( int i = 1; i < ger.length; i++ ) {
			if ( ger[i] != ger[tt-1] ) {
				ger[tt] = ger[i];
				ain[tt++] = ain[i];
			} else { // noch gleicher dazu
				ain[tt-1] += ain[i];
			}
		}

		// fuer ganzzahlen anpassung, runden fuer floats
		int[] t = new int[tt];
		System.arraycopy( ger, 0, t, 0, tt );
		// Bucket numbers are scaled back by Step. With Step <= 0 the values are left as they are.
		if ( Step > 0 ) for ( int i = 0; i < t.length; i++ ) t[i] *= Step;
		int[] tb = new int[tt];
		System.arraycopy( ain, 0, tb, 0, tt );

		return new Object[] { t, tb };
	}


	// create a unique array from the input 2d array
	public static Object[] getUniqueAnz ( long[][] Data, long Step ) {
		// Same merging as the int overload.
		long[][] u = new long[Data.length][];
		int[][]  a = new int[Data.length][];

		int anz = 0;
		for ( int k = 0; k < Data.length; k++ ) {
			Object[] o = getUniqueAnz( Data[k], Step );
			u[k] = (long[])o[0];
			a[k] = (int[])o[1];
			anz += u[k].length;
		}

		long[] ge = new long[anz];
		int[]  an = new int[anz];
		anz = 0;
		for ( int k = 0; k < Data.length; k++ ) {
			for ( int i = 0; i < u[k].length; i++ ) {
				ge[anz] = u[k][i];
				an[anz] = a[k][i];
				anz++;
			}
		}
		// daten sortieren (anward wie unique daten sortieren)
		if ( ge.length == 1 ) return new Object[] { ge, an }; // daten nur fuer ein wert

		// fuer ganzzahlen anpassung, runden fuer floats
		long[] ger = ge;
		if ( Step > 0 ) {
			ger = ge;
			for ( int i = 0; i < ger.length; i++ )
				ger[i] /= Step;
		}

		xSortL[] s = new xSortL[ger.length];
		for ( int i = 0; i < s.length; i++ )
			s[i] = new xSortL( ger[i], i );
		Arrays.sort( s );

		// sortieren und umlegen
		int[] ain = new int[s.length];
		for ( int i = 0; i < s.length; i++ ) {
			ger[i] = s[i].val;
			ain[i] = an[s[i].ind];
		}

		// clustern auf einzelne sortierte
		int tt = 1;
		for ( int i = 1; i < ger.length; i++ ) {
			if ( ger[i] != ger[tt-1] ) {
				ger[tt] = ger[i];
				ain[tt++] = ain[i];
			} else { // noch gleicher dazu
				ain[tt-1] += ain[i];
			}
		}

		// fuer ganzzahlen anpassung, runden fuer floats
		long[] t = new long[tt];
		System.arraycopy( ger, 0, t, 0, tt );
		if ( Step > 0 ) for ( int i = 0; i < t.length; i++ ) t[i] *= Step;
		int[] tb = new int[tt];
		System.arraycopy( ain, 0, tb, 0, tt );

		return new Object[] { t, tb };
	}


	// create a unique array from the input 2d array
	public static Object[] getUniqueAnz ( float[][] Data, float Step ) {
		// Same merging as the int overload. After division, values merge when they share a nearest
		// integer, and with Step <= 0 they merge on their own nearest integer.
		float[][] u = new float[Data.length][];
		int[][] a = new int[Data.length][];

		int anz = 0;
		for ( int k = 0; k < Data.length; k++ ) {
			Object[] o = getUniqueAnz( Data[k], Step );
			u[k] = (float[])o[0];
			a[k] = (int[])o[1];
			anz += u[k].length;
		}

		float[] ge = new float[anz];
		int[] an = new int[anz];
		anz = 0;
		for ( int k = 0; k < Data.length; k++ ) {
			for ( int i = 0; i < u[k].length; i++ ) {
				ge[anz] = u[k][i];
				an[anz] = a[k][i];
				anz++;
			}
		}
		// daten sortieren (anward wie unique daten sortieren)
		if ( ge.length == 1 ) return new Object[] { ge, an }; // daten nur fuer ein wert

		// fuer ganzzahlen anpassung, runden fuer floats
		float[] ger = ge;
		if ( Step > 0 ) {
			ger = ge;
			for ( int i = 0; i < ger.length; i++ )
				ger[i] /= Step;
		}

		xSortF[] s = new xSortF[ger.length];
		for ( int i = 0; i < s.length; i++ )
			s[i] = new xSortF( ger[i], i );
		Arrays.sort( s );

		// sortieren und umlegen
		int[] ain = new int[s.length];
		for ( int i = 0; i < s.length; i++ ) {
			ger[i] = s[i].val;
			ain[i] = an[s[i].ind];
		}

		// clustern auf einzelne sortierte
		int tt = 1;
		for ( int i = 1; i < ger.length; i++ ) {
			if ( (float)Math.round( ger[i] ) != (float)Math.round( ger[tt-1] ) ) {
				ger[tt] = ger[i];
				ain[tt++] = ain[i];
			} else { // noch gleicher dazu
				ain[tt-1] += ain[i];
			}
		}

		// fuer ganzzahlen anpassung, runden fuer floats
		float[] t = new float[tt];
		System.arraycopy( ger, 0, t, 0, tt );
		if ( Step > 0 ) for ( int i = 0; i < t.length; i++ ) t[i] *= Step;
		int[] tb = new int[tt];
		System.arraycopy( ain, 0, tb, 0, tt );

		return new Object[] { t, tb };
	}


	// create a unique array from the input 2d array
	public static Object[] getUniqueAnz ( double[][] Data, double Step ) {
		// Same as the float overload, in double.
		double[][] u = new double[Data.length][];
		int[][] a = new int[Data.length][];

		int anz = 0;
		for ( int k = 0; k < Data.length; k++ ) {
			Object[] o = getUniqueAnz( Data[k], Step );
			u[k] = (double[])o[0];
			a[k] = (int[])o[1];
			anz += u[k].length;
		}

		double[] ge = new double[anz];
		int[] an = new int[anz];
		anz = 0;
		for ( int k = 0; k < Data.length; k++ ) {
			for ( int i = 0; i < u[k].length; i++ ) {
				ge[anz] = u[k][i];
				an[anz] = a[k][i];
				anz++;
			}
		}
		// daten sortieren (anward wie unique daten sortieren)
		if ( ge.length == 1 ) return new Object[] { ge, an }; // daten nur fuer ein wert

		// fuer ganzzahlen anpassung, runden fuer floats
		double[] ger = ge;
		if ( Step > 0 ) {
			ger = ge;
			for ( int i=0; i<ger.length; i++ )
				ger[i] /= Step;
		}

		xSortD[] s = new xSortD[ger.length];
		for ( int i=0; i<s.length; i++ )
			s[i] = new xSortD( ger[i], i );
		Arrays.sort( s );

		// sortieren und umlegen
		int[] ain = new int[s.length];
		for ( int i=0; i<s.length; i++ ) {
			ger[i] = s[i].val;
			ain[i] = an[s[i].ind];
		}

		// clustern auf einzelne sortierte
		int tt = 1;
		for ( int i = 1; i < ger.length; i++ ) {
			if ( (double)Math.round( (double)ger[i] ) != (double)Math.round( (double)ger[tt-1] ) ) {
				ger[tt] = ger[i];
				ain[tt++] = ain[i];
			} else { // noch gleicher dazu
				ain[tt-1] += ain[i];
			}
		}

		// fuer ganzzahlen anpassung, runden fuer floats
		double[] t = new double[tt];
		System.arraycopy( ger, 0, t, 0, tt );
		if ( Step > 0 ) for ( int i = 0; i < t.length; i++ ) t[i] *= Step;
		int[] tb = new int[tt];
		System.arraycopy( ain, 0, tb, 0, tt );

		return new Object[] { t, tb };
	}


	/**
	 * Pairs a value with its input position, so that sorting these objects by ascending val keeps
	 * each position attached. Arrays.sort on objects is stable, so equal values stay in input
	 * order. The other xSort classes do the same for their value types.
	 */
	private static class xSortB implements Comparable {
		public byte val;
		public int ind;
		public xSortB ( byte v, int i ) { val = v; ind = i; }
		public int compareTo ( Object o ) {
			xSortB oc = (xSortB)o; if ( val > oc.val ) return 1; else if ( val == oc.val ) return 0; else return -1;
		}
	}


	private static class xSortS implements Comparable {
		public short val;
		public int ind;
		public xSortS ( short v, int i ) { val = v; ind = i; }
		public int compareTo ( Object o ) {
			xSortS oc = (xSortS)o; if ( val > oc.val ) return 1; else if ( val == oc.val ) return 0; else return -1;
		}
	}


	private static class xSortI implements Comparable {
		public int val;
		public int ind;
		public xSortI ( int v, int i ) { val = v; ind = i; }
		public int compareTo ( Object o ) {
			xSortI oc = (xSortI)o; if ( val > oc.val ) return 1; else if ( val == oc.val ) return 0; else return -1;
		}
	}


	private static class xSortL implements Comparable {
		public long val;
		public int ind;
		public xSortL ( long v, int i ) { val = v; ind = i; }
		public int compareTo ( Object o ) {
			xSortL oc = (xSortL)o; if ( val > oc.val ) return 1; else if ( val == oc.val ) return 0; else return -1;
		}
	}


	private static class xSortF implements Comparable {
		public float val;
		public int   ind;
		public xSortF ( float v, int i ) { val = v; ind = i; }
		public int compareTo ( Object o ) {
			xSortF oc = (xSortF)o; if ( val > oc.val ) return 1; else if ( val == oc.val ) return 0; else return -1;
		}
	}


	private static class xSortD implements Comparable {
		public double val;
		public int ind;
		public xSortD ( double v, int i ) { val = v; ind = i; }
		public int compareTo ( Object o ) {
			xSortD oc = (xSortD)o; if ( val > oc.val ) return 1; else if ( val == oc.val ) return 0; else return -1;
		}
	}


}
