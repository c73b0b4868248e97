package xjava.matrix;

import java.math.BigDecimal;

/**
 * Dense matrix of doubles (nv rows, nh columns) for the least-squares fits and for the
 * homogeneous transforms of xTransform_2D_3D.
 */
public class xMatrix {

	/** Rows [nv][nh]. */
	private double[][] a;

//==================================================================================================
	public xMatrix(double[][] rows) {
		// The first row fixes the width and an empty array gives 0x0; rows are cloned, so later
		// changes to the argument do not reach this matrix.
		int nh = rows.length > 0 ? rows[0].length : 0;
		a = new double[rows.length][];
		for (int i = 0; i < rows.length; i++) {
			if (rows[i].length != nh)
				throw new IllegalArgumentException("rows of different length");
			a[i] = rows[i].clone();
		}
	}
//--------------------------------------------------------------------------------------------------
	/** nv x nh matrix from the first nv*nh elements of e, row by row. */
	public xMatrix(int nv, int nh, double[] e) {
		// Elements beyond nv*nh are ignored.
		if (e.length < nv * nh)
			throw new IllegalArgumentException("" + e.length + " elements for a " + nv + "x" + nh + " matrix");
		a = new double[nv][nh];
		for (int i = 0; i < nv; i++)
			System.arraycopy(e, i * nh, a[i], 0, nh);
	}
//==================================================================================================
	public int getnv() {
		return a.length;
	}
//--------------------------------------------------------------------------------------------------
	public int getnh() {
		return a.length > 0 ? a[0].length : 0;
	}
//--------------------------------------------------------------------------------------------------
	double get(int i, int j) {
		return a[i][j];
	}
//==================================================================================================
	public xMatrix trn() {
		double[][] t = new double[getnh()][getnv()];
		for (int i = 0; i < getnv(); i++)
			for (int j = 0; j < getnh(); j++)
				t[j][i] = a[i][j];
		return new xMatrix(t);
	}
//--------------------------------------------------------------------------------------------------
	public xMatrix mul(xMatrix m) {
		if (getnh() != m.getnv())
			throw new IllegalArgumentException("matrix sizes " + getnv() + "x" + getnh() + " and " + m.getnv() + "x" + m.getnh() + " do not match");
		int n = m.getnh();
		double[][] r = new double[getnv()][n];
		for (int i = 0; i < getnv(); i++) {
			double[] ai = a[i], ri = r[i];
			for (int k = 0; k < ai.length; k++) {
				double aik = ai[k];
				// Skipping zero factors saves work on sparse rows such as homogeneous transforms;
				// a NaN or infinity in mk is then not carried into ri.
				if (aik == 0) continue;
				double[] mk = m.a[k];
				for (int j = 0; j < n; j++)
					ri[j] += aik * mk[j];
			}
		}
		return new xMatrix(r);
	}
//--------------------------------------------------------------------------------------------------
	/** Matrix times the vector taken as a column: (nv x n) * (n x 1) gives nv x 1. */
	public xMatrix mul(xVector v) {
		// v.trn() is n x 1, so the result is a column, nv x 1.
		return mul(v.trn());
	}
//--------------------------------------------------------------------------------------------------
	/** Element-wise difference to the vector, whose elements are taken in row order. */
	public xMatrix sub(xVector v) {
		if (v.length() != getnv() * getnh())
			throw new IllegalArgumentException("vector length " + v.length() + " does not match a " + getnv() + "x" + getnh() + " matrix");
		double[][] r = new double[getnv()][getnh()];
		for (int i = 0, k = 0; i < getnv(); i++)
			for (int j = 0; j < getnh(); j++)
				r[i][j] = a[i][j] - v.get(k++);
		return new xMatrix(r);
	}
//--------------------------------------------------------------------------------------------------
	/**
	 * Inverse by Gauss-Jordan elimination with partial pivoting on the row- and column-equilibrated
	 * matrix, so that fits on raw pixel coordinates (columns of very different size) stay solvable.
	 * A singular matrix throws IllegalArgumentException("matrix is not invertable").
	 */
	public xMatrix inv() {
		int n = getnv();
		if (n != getnh())
			throw new IllegalArgumentException("matrix is not invertable");
		// rs and cs keep the reciprocal row and column maxima, needed to undo the scaling at the
		// end.
		double[] rs = new double[n], cs = new double[n];
		double[][] b = new double[n][];
		for (int i = 0; i < n; i++) b[i] = a[i].clone();
		// scale the rows, then the columns, to a largest magnitude of 1
		for (int i = 0; i < n; i++) {
			double m = 0;
			for (int j = 0; j < n; j++) m = Math.max(m, Math.abs(b[i][j]));
			// A zero row makes the matrix singular; NaN or infinite entries are refused here too.
			if (m == 0 || Double.isNaN(m) || Double.isInfinite(m))
				throw new IllegalArgumentException("matrix is not invertable");
			rs[i] = 1.0 / m;
			for (int j = 0; j < n; j++) b[i][j] *= rs[i];
		}
		for (int j = 0; j < n; j++) {
			double m = 0;
			for (int i = 0; i < n; i++) m = Math.max(m, Math.abs(b[i][j]));
			// After the row scaling a zero column can only come from an all-zero column.
			if (m == 0)
				throw new IllegalArgumentException("matrix is not invertable");
			cs[j] = 1.0 / m;
			for (int i = 0; i < n; i++) b[i][j] *= cs[j];
		}
		double[][] x = new double[n][n];
		for (int i = 0; i < n; i++) x[i][i] = 1;
		for (int c = 0; c < n; c++) {
			int p = c;
			for (int i = c + 1; i < n; i++)
				if (Math.abs(b[i][c]) > Math.abs(b[p][c])) p = i;
			// The bound grows with n, e.g. 3e-13 for n = 3; the negated test also throws when the
			// pivot is NaN.
			if (!(Math.abs(b[p][c]) > 1e-13 * n))
				throw new IllegalArgumentException("matrix is not invertable");
			// x gets the same row swaps and row operations as b, so it ends as the inverse of the
			// scaled matrix.
			double[] t = b[p]; b[p] = b[c]; b[c] = t;
			t = x[p]; x[p] = x[c]; x[c] = t;
			double piv = b[c][c];
			for (int j = 0; j < n; j++) { b[c][j] /= piv; x[c][j] /= piv; }
			for (int i = 0; i < n; i++) {
				if (i == c || b[i][c] == 0) continue;
				double f = b[i][c];
				for (int j = 0; j < n; j++) { b[i][j] -= f * b[c][j]; x[i][j] -= f * x[c][j]; }
			}
		}
		// inv(A) = C * inv(R*A*C) * R
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n; j++)
				x[i][j] *= cs[i] * rs[j];
		return new xMatrix(x);
	}
//==================================================================================================
	/**
	 * The numbers only, row by row: blanks between the elements of a row, a newline after each row
	 * (no brackets), in plain notation, so that xTransform_2D_3D can parse the text back.
	 */
	public String toString() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < getnv(); i++) {
			for (int j = 0; j < getnh(); j++) {
				double d = a[i][j];
				// d == 0 also holds for -0.0; the assignment turns it into +0.0.
				if (d == 0) d = 0;  // no "-0"
				if (j > 0) s.append(' ');
				// BigDecimal cannot hold NaN or infinity, so these use Double's text; other values
				// print without exponent and trailing zeros, e.g. 1.0E-5 as 0.00001 and 2.50 as
				// 2.5.
				if (Double.isNaN(d) || Double.isInfinite(d))
					s.append(d);
				else
					s.append(BigDecimal.valueOf(d).stripTrailingZeros().toPlainString());
			}
			s.append('\n');
		}
		return s.toString();
	}
//==================================================================================================
	/**
	 * Homogeneous (dim+1)x(dim+1) transform from an operations string, e.g. "t10,-20r30" or
	 * "p48,40,16s0.5,0.8,1r0,0,20" (help of xTransform_2D_3D). Each operation is a letter followed
	 * by comma-separated values; the operations are applied in the order written:
	 *   t  translation (tx,ty[,tz]); missing values are 0
	 *   r  rotation: in 2D one angle, in 3D angles about the x-, y- and z-axis (applied in that
	 *      order); in degrees unless radians is set
	 *   s  scaling (sx,sy[,sz]); a single value scales all axes, missing values are 1
	 *   p  centre point for the following rotations and scalings (px,py[,pz]), relative to centre
	 * Points are column vectors relative to centre (null: the origin), and the matrix maps a point
	 * of the source to its place in the result. inverse returns the inverse transform. A malformed
	 * string throws IllegalArgumentException.
	 */
	public static xMatrix calcMatOp(String ops, int dim, double[] centre, boolean inverse, boolean radians) {
		if (dim != 2 && dim != 3)
			throw new IllegalArgumentException("dimension " + dim + " is not 2 or 3");
		int n = dim + 1;
		double[][] m = identity(n);
		double[] piv = new double[dim];
		if (centre != null)
			for (int i = 0; i < dim && i < centre.length; i++) piv[i] = centre[i];
		// Blanks are dropped and letters lowered, so "T 10, -20" equals "t10,-20"; null or empty
		// gives the identity.
		String s = ops == null ? "" : ops.replaceAll("\\s", "").toLowerCase();
		int k = 0;
		while (k < s.length()) {
			char op = s.charAt(k++);
			if ("trsp".indexOf(op) < 0)
				throw new IllegalArgumentException("unknown operation '" + op + "' in \"" + ops + "\"");
			// The values of an operation run up to the next operation letter.
			int e = k;
			while (e < s.length() && "trsp".indexOf(s.charAt(e)) < 0) e++;
			// Limit -1 keeps empty fields, so "t1,,2" or a trailing comma reaches parseDouble and
			// throws.
			String[] sv = s.substring(k, e).split(",", -1);
			k = e;
			int nmax = (op == 'r' && dim == 2) ? 1 : dim;
			// An empty first field means a letter without values.
			if (sv.length > nmax || sv[0].length() == 0)
				throw new IllegalArgumentException("operation '" + op + "' needs 1 to " + nmax + " values in \"" + ops + "\"");
			double[] v = new double[sv.length];
			try {
				for (int i = 0; i < sv.length; i++) v[i] = Double.parseDouble(sv[i]);
			} catch (NumberFormatException ex) {
				throw new IllegalArgumentException("bad number in \"" + ops + "\"");
			}
			double[][] o = identity(n);
			switch (op) {
			case 'p':
				// Each p is measured from centre, not from the previous p.
				for (int i = 0; i < dim; i++) piv[i] = (centre != null && i < centre.length ? centre[i] : 0) + (i < v.length ? v[i] : 0);
				continue;
			case 't':
				for (int i = 0; i < v.length; i++) o[i][dim] = v[i];
				// A translation has no centre point, so it skips the conjugation below;
				// multiplying on the left applies it after the operations already in m.
				m = mul(o, m);
				continue;
			case 's':
				// E.g. "s2" scales every axis by 2; "s2,3" in 3D gives 2, 3, 1.
				for (int i = 0; i < dim; i++) o[i][i] = v.length == 1 ? v[0] : (i < v.length ? v[i] : 1);
				break;
			case 'r':
				double f = radians ? 1 : Math.PI / 180;
				if (dim == 2)
					o = rot(n, 0, 1, v[0] * f);
				else
					for (int i = 0; i < v.length; i++)  // about x: y->z, about y: z->x, about z: x->y
						o = mul(rot(n, (i + 1) % 3, (i + 2) % 3, v[i] * f), o);
				break;
			}
			// rotation or scaling about the current centre point: T(p) * O * T(-p)
			double[][] tp = identity(n), tm = identity(n);
			for (int i = 0; i < dim; i++) { tp[i][dim] = piv[i]; tm[i][dim] = -piv[i]; }
			// E.g. scaling by 2 about p = (5,0) keeps (5,0) and maps (6,0) to (7,0).
			m = mul(mul(tp, mul(o, tm)), m);
		}
		xMatrix r = new xMatrix(m);
		// A zero scaling makes the matrix singular, so inverse then throws.
		return inverse ? r.inv() : r;
	}
//--------------------------------------------------------------------------------------------------
	private static double[][] identity(int n) {
		double[][] m = new double[n][n];
		for (int i = 0; i < n; i++) m[i][i] = 1;
		return m;
	}
//--------------------------------------------------------------------------------------------------
	/** Rotation by angle w turning axis i towards axis j; exact at multiples of 90 degrees. */
	private static double[][] rot(int n, int i, int j, double w) {
		double[][] m = identity(n);
		double c = Math.cos(w), s = Math.sin(w);
		// Snaps values like cos(pi/2), about 6e-17, to 0 so that quarter turns give exact entries.
		if (Math.abs(c) < 1e-15) c = 0;
		if (Math.abs(s) < 1e-15) s = 0;
		m[i][i] = c; m[i][j] = -s;
		m[j][i] = s; m[j][j] = c;
		return m;
	}
//--------------------------------------------------------------------------------------------------
	private static double[][] mul(double[][] x, double[][] y) {
		// Goes through xMatrix, so rows must be of equal length and the sizes must match.
		return new xMatrix(x).mul(new xMatrix(y)).a;
	}
//==================================================================================================
}
