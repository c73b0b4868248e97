package xjava.filter;

import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntConsumer;

import xjava.canny.xCanny2D;
import xjava.canny.xCanny3D;
import xjava.canny.xnCanny3D;
import xjava.utilities.xMinMax;

/**
 * Anisotropic diffusion of volumes stored slice by slice as [z][x+y*nx] (so that volumes above
 * 2^31 voxels fit), by Tschumperle-Deriche or Perona-Malik filtering.
 * <p>
 * Tschumperle-Deriche (2005): in each iteration the structure tensor of the gradients is built
 * and smoothed, its eigenvalues l1 &lt;= l2 &lt;= l3 and eigenvectors t1, t2, t3 give the
 * diffusion tensor T = f1 t1t1' + f2 t2t2' + f3 t3t3' with fk = (1+l1+l2+l3)^-ak, and the image
 * is smoothed nsmooth times by the 3x3x3 Gaussian exp(-d'T^-1 d/(4 dt)) shaped by T, the local
 * solution of the tensor-driven diffusion dI/dt = trace(T H). Gradients below edgeheight count
 * as flat; optionally they come from the Canny filter and are non-maxima suppressed.
 * <p>
 * Perona-Malik (1990) with Nordstrom's bias: I += lambda*(sum over neighbours of
 * c(|grad|)*grad/d - nord*(I-I0)), with c(s) = exp(-(s/kapa)^2) and grad = neighbour difference
 * over the distance d.
 *
 * @see xAnisoDiff2D
 */
public class xAnisoDiff3D {
	public static PrintStream ps = System.out;

	public int niter = 20;
	public int nsmooth = 1;
	public float dt = 20f;
	public float a1 = 0.5f;
	public float a2 = 0.7f;
	public float a3 = 0.9f;
	public float edgeheight = 5f;
	public double dx = 1, dy = 1, dz = 1;
	/** Print statistics per iteration (sstats) and time and peak memory at the end (tstats). */
	public boolean sstats = false, tstats = false;
	public boolean nonmaxsup = false, doCanny = false;
	/** Peak memory in use, and the memory in use before filtering, in bytes. */
	public long maxMem = 0, zeroMem = 0;

	/** Tschumperle-Deriche diffusion of a volume; cores threads when threaded. */
	public float[][] nanisoDiffTD(int w, int h, float[][] img, boolean threaded, int cores) {
		// The slice count comes from img.length. The limiters a1..a3 are read at call time, and
		// cores is used only when threaded.
		return td(w, h, img.length, img, 3, new float[]{a1, a2, a3}, threaded ? cores : 1, ps);
	}

	/** Tschumperle-Deriche diffusion of an RGB volume, channel by channel. */
	public int[][] nanisoDiffTdRGB(int w, int h, int[][] rgb, boolean threaded, int cores) {
		float[][][] ch = split(rgb);
		// Each channel is diffused on its own with its own tensors, so edges in one colour do not
		// steer another.
		for (int c=0; c<3; c++) ch[c] = nanisoDiffTD(w, h, ch[c], threaded, cores);
		return join(ch);
	}

	/** Perona-Malik diffusion of a volume with nb neighbours: 6 or 26, or 4 or 8 within the slice. */
	public static float[][] anisoDiffPm(int w, int h, float[][] img, double dx, double dy, double dz,
			float lambda, int niter, float kapa, float nord, int nb, boolean norm, boolean threaded) {
		// Any nb other than 4, 6 or 8 falls back to the 26-neighbourhood.
		return pm(w, h, img.length, img, dx, dy, dz, lambda, niter, kapa, nord, offsets(nb == 4 || nb == 6 || nb == 8 ? nb : 26),
				norm, threads(threaded), ps);
	}

	/** Perona-Malik diffusion of an RGB volume, channel by channel. */
	public static int[][] anisoDiffPmRGB(int w, int h, int[][] rgb, double dx, double dy, double dz,
			float lambda, int niter, float kapa, float nord, int nb, boolean norm, boolean threaded) {
		float[][][] ch = split(rgb);
		for (int c=0; c<3; c++)
			ch[c] = anisoDiffPm(w, h, ch[c], dx, dy, dz, lambda, niter, kapa, nord, nb, norm, threaded);
		return join(ch);
	}

	// Tschumperle-Deriche core for dim 2 (one slice, 2x2 tensors) or 3; a holds the limiters
	float[][] td(int nx, int ny, int nz, float[][] img, int dim, float[] a, int threads, PrintStream out) {
		long t0 = System.currentTimeMillis();
		int nxy = nx*ny;
		// Number of distinct entries of the symmetric tensor: 3 in 2D, 6 in 3D.
		int nt = dim*(dim+1)/2;
		// td works on a copy, so img is never changed.
		float[][] u = copy(img);
		float[][][] g = new float[dim][nz][nxy];
		float[][][] t = new float[nt][nz][nxy];
		for (int it=0; it<niter; it++) {
			gradients(nx, ny, nz, u, dim, g, threads);
			// structure tensor: xx, xy, yy (2D) or xx, xy, xz, yy, yz, zz (3D)
			for (int p=0, c=0; p<dim; p++)
				for (int q=p; q<dim; q++, c++)
					for (int iz=0; iz<nz; iz++)
						for (int i=0; i<nxy; i++) t[c][iz][i] = g[p][iz][i]*g[q][iz][i];
			// The tensor entries are smoothed before the eigen decomposition; the outer products
			// of raw gradients alone would have rank 1.
			for (int c=0; c<nt; c++) t[c] = smooth(nx, ny, nz, t[c], dim);
			inverseDiffusionTensor(nx, ny, nz, t, dim, a, threads);
			// The copy is taken only for the statistics, to measure the mean absolute change of
			// this iteration.
			float[][] before = sstats ? copy(u) : null;
			// All nsmooth passes use the same tensor field, computed once per iteration.
			for (int s=0; s<nsmooth; s++) u = convolve(nx, ny, nz, u, t, dim, threads);
			memory();
			if (sstats) {
				double sum = 0;
				for (int iz=0; iz<nz; iz++)
					for (int i=0; i<nxy; i++) sum += Math.abs(u[iz][i]-before[iz][i]);
				out.println("iteration "+(it+1)+" of "+niter+": mean change "+(float)(sum/((double)nxy*nz)));
			}
		}
		if (tstats) out.println("time "+(System.currentTimeMillis()-t0)/1000.0+" s, peak memory "
				+(maxMem-zeroMem)/(1024*1024)+" MB");
		return u;
	}

	// gradient vectors of u: central differences (of the Canny-smoothed image with the Canny
	// magnitude when doCanny), optionally non-maxima suppressed; below edgeheight they become 0
	private void gradients(int nx, int ny, int nz, float[][] u, int dim, float[][][] g, int threads) {
		int nxy = nx*ny;
		float[][] s = u;
		double[][] cm = null;
		if (doCanny) {
			double[][] ud = new double[nz][nxy];
			for (int iz=0; iz<nz; iz++) for (int i=0; i<nxy; i++) ud[iz][i] = u[iz][i];
			// In 2D only the first slice is run through the 2D Canny filter.
			double[][] sd = dim == 2
					? new double[][]{xCanny2D.runCanny2D(nx, ny, ud[0], dx, dy, true, false, false, false, 1, 1, 0, 0)[0]}
					: xnCanny3D.runCanny3D(nx, ny, nz, ud, dx, dy, dz, true, false, false, false, 1, 1, 1, 0, 0)[0];
			cm = xCanny3D.canny3DEdge(nx, ny, nz, sd, dx, dy, dim == 2 ? 1.0 : dz, false, nonmaxsup)[0];
			s = new float[nz][nxy];
			for (int iz=0; iz<nz; iz++) for (int i=0; i<nxy; i++) s[iz][i] = (float)sd[iz][i];
		}
		final float[][] sm = s;
		final float[][] m = new float[nz][nxy];
		parallel(nz*ny, threads, r -> {
			int iz = r/ny, iy = r%ny;
			int iym = Math.max(iy-1, 0), iyp = Math.min(iy+1, ny-1);
			int izm = Math.max(iz-1, 0), izp = Math.min(iz+1, nz-1);
			for (int ix=0; ix<nx; ix++) {
				int ixm = Math.max(ix-1, 0), ixp = Math.min(ix+1, nx-1);
				int i = ix+iy*nx;
				// At a border the difference is one-sided over one spacing; for example ix=0 gives
				// (s[1]-s[0])/dx. A single column gives 0.
				double gx = ixp > ixm ? (sm[iz][ixp+iy*nx]-sm[iz][ixm+iy*nx])/((ixp-ixm)*dx) : 0;
				double gy = iyp > iym ? (sm[iz][ix+iyp*nx]-sm[iz][ix+iym*nx])/((iyp-iym)*dy) : 0;
				double gz = dim == 3 && izp > izm ? (sm[izp][i]-sm[izm][i])/((izp-izm)*dz) : 0;
				g[0][iz][i] = (float)gx;
				g[1][iz][i] = (float)gy;
				if (dim == 3) g[2][iz][i] = (float)gz;
				m[iz][i] = (float)Math.sqrt(gx*gx+gy*gy+gz*gz);
			}
		});
		final double[][] cmf = cm;
		parallel(nz*ny, threads, r -> {
			int iz = r/ny, iy = r%ny;
			for (int ix=0; ix<nx; ix++) {
				int i = ix+iy*nx;
				double mi = m[iz][i];
				// With Canny the magnitude comes from the Canny filter, while the direction still
				// comes from the central differences.
				double mag = mi;
				if (cmf != null) mag = cmf[iz][i];
				else if (nonmaxsup && mi > 0) {
					// compare with the neighbours along the gradient direction
					for (int sg=-1; sg<=1; sg+=2) {
						// The rounded unit vector picks the neighbour along the gradient; for
						// example the direction (0.9, 0.44) rounds to (1, 0). Only this cell's g
						// is read and m is never written, so scaling g in other rows does not
						// disturb this test.
						int qx = ix+sg*(int)Math.round(g[0][iz][i]/mi);
						int qy = iy+sg*(int)Math.round(g[1][iz][i]/mi);
						int qz = dim == 3 ? iz+sg*(int)Math.round(g[2][iz][i]/mi) : iz;
						if (qx >= 0 && qx < nx && qy >= 0 && qy < ny && qz >= 0 && qz < nz
								&& m[qz][qx+qy*nx] > mi) mag = 0;
					}
				}
				// Scaling by mag/mi keeps the direction and sets the length to mag. Vectors below
				// edgeheight, or of zero length, become 0.
				double f = mag < edgeheight || mi == 0 ? 0 : mag/mi;
				for (int d=0; d<dim; d++) g[d][iz][i] *= f;
			}
		});
	}

	// binomial 1-2-1 smoothing along x, y (and z in 3D), borders clamped
	private static float[][] smooth(int nx, int ny, int nz, float[][] v, int dim) {
		int[] n = {nx, ny, nz};
		// The z step is 0 because z moves by slice index, not within a slice.
		int[] step = {1, nx, 0};
		for (int ax=0; ax<dim; ax++) {
			// An axis with fewer than 2 cells is left as it is.
			if (n[ax] < 2) continue;
			float[][] o = new float[nz][nx*ny];
			for (int iz=0; iz<nz; iz++)
				for (int iy=0; iy<ny; iy++)
					for (int ix=0; ix<nx; ix++) {
						int i = ix+iy*nx;
						int c = ax == 0 ? ix : ax == 1 ? iy : iz;
						// m and p are -1 or 0 and 0 or +1. At c=0 the result is
						// 0.75*v[0]+0.25*v[1].
						int m = Math.max(c-1, 0)-c, p = Math.min(c+1, n[ax]-1)-c;
						if (ax < 2) o[iz][i] = 0.25f*v[iz][i+m*step[ax]]+0.5f*v[iz][i]+0.25f*v[iz][i+p*step[ax]];
						else o[iz][i] = 0.25f*v[iz+m][i]+0.5f*v[iz][i]+0.25f*v[iz+p][i];
					}
			v = o;
		}
		return v;
	}

	// replaces the structure tensor t by the inverse diffusion tensor sum (1+l1+..)^ak tk tk'
	private static void inverseDiffusionTensor(int nx, int ny, int nz, float[][][] t, int dim, float[] a,
			int threads) {
		parallel(nz*ny, threads, r -> {
			int iz = r/ny, iy = r%ny;
			double[] mat = new double[dim*dim], e = new double[dim], v = new double[dim*dim], f = new double[dim];
			for (int ix=0; ix<nx; ix++) {
				int i = ix+iy*nx;
				for (int p=0, c=0; p<dim; p++)
					for (int q=p; q<dim; q++, c++) mat[p*dim+q] = mat[q*dim+p] = t[c][iz][i];
				eigen(mat, dim, e, v);
				// order of the eigenvalues, ascending
				int[] o = new int[dim];
				for (int k=0; k<dim; k++) o[k] = k;
				for (int k=0; k<dim; k++)
					for (int l=k+1; l<dim; l++)
						if (e[o[l]] < e[o[k]]) { int tmp = o[k]; o[k] = o[l]; o[l] = tmp; }
				double sl = 1;
				// Negative eigenvalues from rounding are clamped to 0, so sl >= 1 and the powers
				// stay finite.
				for (int k=0; k<dim; k++) sl += Math.max(e[k], 0);
				// f[k] belongs to the k-th smallest eigenvalue through o[k]. With sl=101 and
				// a={0.5, 0.7, 0.9}, f is about {10.0, 25.3, 63.7}. In a flat region sl=1, so the
				// tensor is the identity.
				for (int k=0; k<dim; k++) f[k] = Math.pow(sl, a[k]);
				for (int p=0, c=0; p<dim; p++)
					for (int q=p; q<dim; q++, c++) {
						double sum = 0;
						for (int k=0; k<dim; k++) sum += f[k]*v[p*dim+o[k]]*v[q*dim+o[k]];
						t[c][iz][i] = (float)sum;
					}
			}
		});
	}

	// Jacobi eigen decomposition of the symmetric n x n matrix m (destroyed): eigenvalues in e,
	// eigenvectors in the columns of v
	static void eigen(double[] m, int n, double[] e, double[] v) {
		// v starts as the identity; each rotation is multiplied into it.
		for (int i=0; i<n*n; i++) v[i] = i%(n+1) == 0 ? 1 : 0;
		for (int sweep=0; sweep<30; sweep++) {
			double off = 0, diag = 0;
			for (int p=0; p<n; p++) {
				diag += m[p*n+p]*m[p*n+p];
				for (int q=p+1; q<n; q++) off += m[p*n+q]*m[p*n+q];
			}
			// The sweeps stop once the off-diagonal mass is negligible against the diagonal, or
			// after 30 sweeps.
			if (off <= 1e-24*diag || off == 0) break;
			for (int p=0; p<n; p++)
				for (int q=p+1; q<n; q++) {
					if (m[p*n+q] == 0) continue;
					// This is the rotation angle that zeroes m[p][q]. tt is the smaller root, so
					// |tt| <= 1.
					double theta = (m[q*n+q]-m[p*n+p])/(2*m[p*n+q]);
					double tt = (theta >= 0 ? 1 : -1)/(Math.abs(theta)+Math.sqrt(theta*theta+1));
					double c = 1/Math.sqrt(tt*tt+1), s = tt*c;
					// Columns are rotated first and rows second, which together give J'MJ.
					for (int k=0; k<n; k++) {
						double mkp = m[k*n+p], mkq = m[k*n+q];
						m[k*n+p] = c*mkp-s*mkq;
						m[k*n+q] = s*mkp+c*mkq;
					}
					for (int k=0; k<n; k++) {
						double mpk = m[p*n+k], mqk = m[q*n+k];
						m[p*n+k] = c*mpk-s*mqk;
						m[q*n+k] = s*mpk+c*mqk;
					}
					for (int k=0; k<n; k++) {
						double vkp = v[k*n+p], vkq = v[k*n+q];
						v[k*n+p] = c*vkp-s*vkq;
						v[k*n+q] = s*vkp+c*vkq;
					}
				}
		}
		// e[i] pairs with column i of v; they are not sorted here.
		for (int i=0; i<n; i++) e[i] = m[i*n+i];
	}

	// one pass of the 3x3(x3) Gaussian exp(-d'T^-1 d/(4 dt)) with the inverse tensor t per voxel;
	// d and -d share a weight, so only half of the offsets are listed
	private float[][] convolve(int nx, int ny, int nz, float[][] u, float[][][] t, int dim, int threads) {
		float[][] o = new float[nz][nx*ny];
		// Each offset stands for itself and its negative: 13 of the 26 in 3D, 4 of the 8 in 2D.
		int[][] half = new int[dim == 3 ? 13 : 4][];
		for (int k=0, n=0; k<=(dim == 3 ? 1 : 0); k++)
			for (int j=-1; j<=1; j++)
				for (int l=-1; l<=1; l++)
					if (k > 0 || j > 0 || (j == 0 && l > 0)) half[n++] = new int[]{l, j, k};
		// In 2D the offsets are weighted with unit spacing; in 3D the voxel sizes are used.
		double sx = dim == 2 ? 1 : dx, sy = dim == 2 ? 1 : dy, sz = dz;
		// For example, with dt=20 and the identity tensor, the offset (1,0,0) has weight
		// exp(-1/80), about 0.988.
		double f = 1.0/(4.0*dt);
		parallel(nz*ny, threads, r -> {
			int iz = r/ny, iy = r%ny;
			for (int ix=0; ix<nx; ix++) {
				int i = ix+iy*nx;
				// The centre has d=0 and therefore weight exp(0)=1.
				double sum = u[iz][i], wsum = 1;
				for (int[] d : half) {
					double ex = d[0]*sx, ey = d[1]*sy, ez = d[2]*sz, q;
					if (dim == 2) q = t[0][iz][i]*ex*ex+2*t[1][iz][i]*ex*ey+t[2][iz][i]*ey*ey;
					else q = t[0][iz][i]*ex*ex+2*t[1][iz][i]*ex*ey+2*t[2][iz][i]*ex*ez
							+t[3][iz][i]*ey*ey+2*t[4][iz][i]*ey*ez+t[5][iz][i]*ez*ez;
					double w = Math.exp(-q*f);
					for (int sg=-1; sg<=1; sg+=2) {
						int qx = ix+sg*d[0], qy = iy+sg*d[1], qz = iz+sg*d[2];
						// Neighbours outside the volume are dropped and left out of wsum, so the
						// weights still sum to 1 at borders.
						if (qx < 0 || qx >= nx || qy < 0 || qy >= ny || qz < 0 || qz >= nz) continue;
						sum += w*u[qz][qx+qy*nx];
						wsum += w;
					}
				}
				o[iz][i] = (float)(sum/wsum);
			}
		});
		return o;
	}

	// Perona-Malik core on nz slices with the neighbour offsets offs {x,y,z}
	static float[][] pm(int nx, int ny, int nz, float[][] img, double dx, double dy, double dz, float lambda,
			int niter, float kapa, float nord, int[][] offs, boolean norm, int threads, PrintStream out) {
		long t0 = System.currentTimeMillis();
		int nxy = nx*ny;
		// The input is copied; with norm the copy is stretched and then serves as the Nordstrom
		// reference.
		float[][] u0 = copy(img);
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, sc = 1;
		if (norm) {
			// the input is stretched to 0..255, the range the defaults of kapa suit, and back afterwards
			float[] mm = xMinMax.minmax(u0);
			min = mm[0];
			max = mm[1];
			// A constant image keeps sc=1 and is only shifted by min.
			if (max > min) sc = 255.0/(max-min);
			for (int iz=0; iz<nz; iz++) for (int i=0; i<nxy; i++) u0[iz][i] = (float)((u0[iz][i]-min)*sc);
		}
		double[] dist = new double[offs.length];
		for (int k=0; k<offs.length; k++)
			dist[k] = Math.sqrt(sq(offs[k][0]*dx)+sq(offs[k][1]*dy)+sq(offs[k][2]*dz));
		float[][] u = copy(u0);
		for (int it=0; it<niter; it++) {
			final float[][] uc = u;
			// Each iteration reads uc and writes the new array un, so the order of rows and
			// threads does not change the result.
			final float[][] un = new float[nz][nxy];
			parallel(nz*ny, threads, r -> {
				int iz = r/ny, iy = r%ny;
				for (int ix=0; ix<nx; ix++) {
					int i = ix+iy*nx;
					double v = uc[iz][i], flux = 0;
					for (int k=0; k<offs.length; k++) {
						int qx = ix+offs[k][0], qy = iy+offs[k][1], qz = iz+offs[k][2];
						if (qx < 0 || qx >= nx || qy < 0 || qy >= ny || qz < 0 || qz >= nz) continue;
						double gr = (uc[qz][qx+qy*nx]-v)/dist[k];
						// The conductance c(gr)=exp(-(gr/kapa)^2) damps large steps. The flux is
						// divided by the distance once more, as in the class formula.
						flux += Math.exp(-sq(gr/kapa))*gr/dist[k];
					}
					// nord pulls the value back toward the normalised input u0.
					un[iz][i] = (float)(v+lambda*(flux-nord*(v-u0[iz][i])));
				}
			});
			u = un;
		}
		if (norm)
			for (int iz=0; iz<nz; iz++) for (int i=0; i<nxy; i++) u[iz][i] = (float)(u[iz][i]/sc+min);
		// This line is printed on every call.
		out.println(niter+" iterations, "+offs.length+" neighbours, time "+(System.currentTimeMillis()-t0)/1000.0+" s");
		return u;
	}

	// neighbour offsets: 4 or 8 in the plane, 6 or 26 in the volume
	static int[][] offsets(int nb) {
		// The sizes match the selected counts: 4, 8, 6 or 26.
		int[][] o = new int[nb][];
		int n = 0;
		for (int k=-1; k<=1; k++)
			for (int j=-1; j<=1; j++)
				for (int l=-1; l<=1; l++) {
					int d = Math.abs(l)+Math.abs(j)+Math.abs(k);
					// nb 4 keeps the in-plane face neighbours, 8 all in-plane cells, 6 all face
					// neighbours, and 26 every offset.
					boolean take = nb == 4 ? k == 0 && d == 1 : nb == 8 ? k == 0 : nb == 6 ? d == 1 : true;
					if (d == 0 || !take) continue;
					o[n++] = new int[]{l, j, k};
				}
		return o;
	}

	private void memory() {
		// Heap in use is sampled, so maxMem is the largest sample, not a true peak.
		long used = Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory();
		if (used > maxMem) maxMem = used;
	}

	static int threads(boolean threaded) {
		return threaded ? Runtime.getRuntime().availableProcessors() : 1;
	}

	// runs body(0..n-1) on up to threads threads
	static void parallel(int n, int threads, IntConsumer body) {
		// With one thread or at most one item, the work runs inline on the caller.
		if (threads <= 1 || n <= 1) {
			for (int i=0; i<n; i++) body.accept(i);
			return;
		}
		AtomicInteger next = new AtomicInteger();
		Thread[] ts = new Thread[Math.min(threads, n)];
		for (int k=0; k<ts.length; k++) {
			ts[k] = new Thread(() -> {
				// Threads claim indices from a shared counter, so each index runs exactly once
				// whatever the thread speeds.
				for (int i=next.getAndIncrement(); i<n; i=next.getAndIncrement()) body.accept(i);
			});
			ts[k].start();
		}
		try {
			for (Thread t : ts) t.join();
		} catch (InterruptedException e) {
			// On interrupt the flag is set again and the remaining threads are not waited for.
			Thread.currentThread().interrupt();
		}
	}

	private static double sq(double v) {
		return v*v;
	}

	static float[][] copy(float[][] a) {
		float[][] c = new float[a.length][];
		for (int i=0; i<a.length; i++) c[i] = a[i].clone();
		return c;
	}

	// packed RGB slices to three float channels
	static float[][][] split(int[][] rgb) {
		float[][][] ch = new float[3][rgb.length][];
		for (int iz=0; iz<rgb.length; iz++) {
			for (int c=0; c<3; c++) ch[c][iz] = new float[rgb[iz].length];
			for (int i=0; i<rgb[iz].length; i++) {
				// Alpha is dropped; join writes it back as 0xff.
				ch[0][iz][i] = (rgb[iz][i]>>16)&0xff;
				ch[1][iz][i] = (rgb[iz][i]>>8)&0xff;
				ch[2][iz][i] = rgb[iz][i]&0xff;
			}
		}
		return ch;
	}

	// three float channels to packed RGB, rounded and limited to 0..255
	static int[][] join(float[][][] ch) {
		int[][] rgb = new int[ch[0].length][];
		for (int iz=0; iz<rgb.length; iz++) {
			rgb[iz] = new int[ch[0][iz].length];
			for (int i=0; i<rgb[iz].length; i++) {
				int v = 0xff000000;
				// Shifts are 16, 8 and 0. For example 255.6 rounds to 256 and is stored as 255.
				for (int c=0; c<3; c++) v |= Math.max(0, Math.min(255, Math.round(ch[c][iz][i])))<<(16-8*c);
				rgb[iz][i] = v;
			}
		}
		return rgb;
	}
}
