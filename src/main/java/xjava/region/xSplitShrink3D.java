package xjava.region;

import java.awt.Dimension;
import java.util.Arrays;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.morph.xEucDistTransDxyz;
import xjava.morph.xnLabeln;
import xjava.utilities.xRandomRGB;
import xjava.utilities.xSort;
import xjava.utilities.xUnique;

/**
 * <p>Description: shrinks a 3D mask by connectedness preserving splits</p>
 */
public class xSplitShrink3D {
	/**
	 * Stream used by splitShrink3D0 for its progress lines; being public and static, it redirects
	 * the output of every call at once.
	 */
	public static java.io.PrintStream ps = System.out;

	/**
	 * Reads a mask volume from args[0] or a built-in default path, keeps only its first slice,
	 * shrinks it with scale 1 using all processors, displays input and result, and prints the
	 * split count collected in dall.
	 */
	public static void main(String[] args) {
		String fn;
		int mx = 0, my = 0, mz = 0;
		double dx = 1.0, dy = 1.0, dz = 1.0;
		Object[] objs;
		boolean[] msk = null;
		fn = (args.length > 0) ? args[0] : "E:/Data/Images/Sika/Sika5/4prepared/";

		double scale = 1.0;

		/*
		 * read original mask
		 */
		objs = xImageVolIO.readMskVol(fn, 1, 255);
		// readMskVol returns an Object array whose first three entries are the volume size and
		// whose fourth is the mask; voxel spacing is read from entries 6 to 8 only when the array
		// is long enough.
		mx = ((Integer) objs[0]).intValue();
		my = ((Integer) objs[1]).intValue();
		mz = ((Integer) objs[2]).intValue();
		msk = (boolean[]) (boolean[]) objs[3];
		if (objs.length > 7) {
			dx = ((Double) objs[6]).doubleValue();
			dy = ((Double) objs[7]).doubleValue();
			dz = ((Double) objs[8]).doubleValue();
		}
		/* to check correctness for a single slice */
		mz = 1;
		// In the x-fastest layout the first mx*my entries are slice z = 0, so this copy yields a
		// one-slice volume; with mz = 1 every voxel later takes the border test.
		msk = new boolean[mx * my];
		System.arraycopy(((boolean[]) objs[3]), 0, msk, 0, msk.length);

		System.out.println("original mxyz = ( " + mx + ", " + my + ", " + mz + " ), dxyz = ( " + dx + ", "
				+ dy + ", " + dz + ")");

		/*
		 * process original mask
		 */
		int[] dall = new int[1];
		int threads2 = Runtime.getRuntime().availableProcessors();
		// dall is a one-element counter that splitShrink3D0 increments for each counted split;
		// null ds and inds make the spacing overload compute them.
		boolean[] nmsk = splitShrink3D(mx, my, mz, dx, dy, dz, msk, scale, threads2, dall, null, null, 0);

		if (nmsk != null) {
			int impdim = 1024;
			int dispzdim = 2;
			boolean keepsizerel = true;
			xDisplay.DispVol(mx, my, mz, impdim, impdim, dispzdim, msk, "msk", keepsizerel);
			xDisplay.DispVol(mx, my, mz, impdim, impdim, dispzdim, nmsk, "nmsk", keepsizerel);
		} // if (nmsk != null)
		System.out.println("Number of splits: " + dall[0]);
	}

	/* ----------------------------------------------------------------------- */

	public static boolean[] splitShrink3D(int mx, int my, int mz, double dx, double dy, double dz,
			boolean[] mask, double scale, int threads) {
		// Convenience overloads: each forwards to the full form with absent arguments as null and
		// verbose level 0.
		return splitShrink3D(mx, my, mz, dx, dy, dz, mask, scale, threads, null, null, null, 0);
	}

	public static boolean[] splitShrink3D(int mx, int my, int mz, double dx, double dy, double dz,
			boolean[] mask, double scale, int threads, int[] dall) {
		return splitShrink3D(mx, my, mz, dx, dy, dz, mask, scale, threads, dall, null, null, 0);
	}

	public static boolean[] splitShrink3D(int mx, int my, int mz, double dx, double dy, double dz,
			boolean[] mask, double scale, int threads, int[] dall, double[] ds, int[] inds) {
		return splitShrink3D(mx, my, mz, dx, dy, dz, mask, scale, threads, dall, ds, inds, 0);
	}

	public static boolean[] splitShrink3D(int mx, int my, int mz, boolean[] mask, double scale,
			int threads, int[] dall, double[] ds, int[] inds) {
		// This overload has no voxel spacing and cannot compute distances, so ds (per-voxel
		// distances) and inds (processing order) must be non-null; the core loop reads both
		// directly.
		return splitShrink3D(mx, my, mz, mask, scale, threads, dall, ds, inds, 0);
	}

	public static boolean[] splitShrink3D(int mx, int my, int mz, double dx, double dy, double dz,
			boolean[] mask, double scale, int threads, int[] dall,
			double[] ds, int[] inds, int isverbose) {

		Object[] objs;

		// Distances are recomputed when either array is missing; ds is then entry 0 of distSort,
		// the per-voxel distance array, and inds is entry 1, the filtered order, so ds is indexed
		// by voxel, not by position in inds.
		if (ds == null || inds == null) {
			objs = distSort(mx, my, mz, dx, dy, dz, mask, threads);
			ds = (double[]) (double[]) objs[0];
			inds = (int[]) (int[]) objs[1];
		}

		return splitShrink3D(mx, my, mz, mask, scale, threads, dall, ds, inds, isverbose);
	}

	public static boolean[] splitShrink3D(int mx, int my, int mz, boolean[] mask, double scale,
			int threads, int[] dall, double[] ds, int[] inds, int isverbose) {

		// The class has no instance fields and splitShrink3D0 keeps its state in locals, so the
		// instance carries nothing between calls.
		xSplitShrink3D xSS3D = new xSplitShrink3D();

		return xSS3D.splitShrink3D0(mx, my, mz, mask, scale, threads, dall, ds, inds, isverbose);

	}

	/*
	 * debugging variant: follows the splitting of the labeled regions from one
	 * distance level to the next and displays the intermediate labelings
	 */
	public boolean[] splitShrink3D00(int mx, int my, int mz, boolean[] mask, double scale,
			int threads, int[] dall, double[] ds, int[] inds, int isverbose) {
		// The distinct distance values define the levels; each outer pass removes one level from
		// msk1 and relabels what is left.
		double[] udsts = xUnique.getUnique(ds);
		// The 26-connected labeling of the full mask gives one voxel-index buffer per region, and
		// lblM0 turns it into a per-voxel map with labels from 1, leaving 0 for background.
		int[][] bufM0 = xnLabeln.labelnBuf(mx, my, mz, mask, 26, threads);
		int[] lblM0 = new int[mask.length];
		for (int kb = 0; kb < bufM0.length; ++kb) {
			for (int kv = 0; kv < bufM0[kb].length; ++kv) {
				lblM0[bufM0[kb][kv]] = kb + 1;
			}
		}
		String title = "labeled original mask";
		// Pixels whose colour comes back as 0 are set to opaque black, so background gets full
		// alpha.
		int[] rgb = xRandomRGB.colorizeLabels(lblM0, 0.3);
		for (int k = 0; k < rgb.length; ++k) {
			if (rgb[k] == 0) {
				rgb[k] = 0xff000000;
			}
		}
		xDisplay xdisp = new xDisplay(title);
		xdisp.trueColor = true;
		xdisp.keepRel = true;
		xdisp.exitOnWindow = true;
		xdisp.xdisp(mx, my, rgb);
		// The window is enlarged to eight screen pixels per voxel in x and y.
		xdisp.setSize(new Dimension(8 * mx, 8 * my));
		boolean[] msk1 = (boolean[]) mask.clone();
		int kind = 0;
		int[] lblSplit = lblM0;
		// kind persists across levels, so each level continues in inds where the previous one
		// stopped.
		for (int kk = 1; kk < udsts.length; ++kk) {
			/* remove all voxels of the current distance level */
			while (ds[inds[kind]] == udsts[kk]) {
				msk1[inds[kind++]] = false;
			}
			// A region of msk1 lies inside one region of the previous level, so the previous label
			// of its first voxel stands for the whole region.
			int[][] bufB1 = xnLabeln.labelnBuf(mx, my, mz, msk1, 26, threads);
			int[] lblB1 = new int[bufB1.length];
			for (int kb = 0; kb < bufB1.length; ++kb) {
				lblB1[kb] = lblM0[bufB1[kb][0]];
			}
			// srt is an index permutation ordering lblB1 by label, so new regions from the same
			// previous region become adjacent and can be grouped.
			int[] srt = xSort.sort(lblB1);
			int doSplit = 0;
			double[] dsplit = new double[srt.length];
			int[] lid0 = new int[srt.length];
			int[] lid1 = new int[srt.length];
			int[] start = new int[srt.length];
			int k1 = 0;
			// k1 advances over each run of equal labels; a run longer than one means the previous
			// region broke into several.
			while (k1 < srt.length) {
				int k0 = k1;
				/* group of new regions belonging to the same original region */
				for (; k1 < srt.length && lblB1[srt[k1]] == lblB1[srt[k0]]; ++k1) {
				}
				if (k1 - k0 > 1) {
					System.out.println("    kk: " + kk + ", udsts[" + kk + "] = " + udsts[kk] + ", #lblB1: "
							+ bufB1.length);
					System.out.print("    check splitting of lblM0 " + lblB1[srt[k0]] + " at ("
							+ bufB1[srt[k0]][0] % mx + "," + bufB1[srt[k0]][0] / mx + ") into ");
					for (int k2 = k0; k2 < k1; ++k2) {
						System.out.print("(" + bufB1[srt[k2]][0] % mx + "," + bufB1[srt[k2]][0] / mx + ")  ");
					}
					System.out.println();
					// doSplit gets bit 1 when some part reaches the current level and bit 2 when
					// some part falls short, so 3 means mixed.
					doSplit = 0;
					for (int k2 = k0; k2 < k1; ++k2) {
						double dmax = 0.0;
						for (int kv = 0; kv < bufB1[srt[k2]].length; ++kv) {
							if (ds[bufB1[srt[k2]][kv]] > dmax) {
								dmax = ds[bufB1[srt[k2]][kv]];
							}
						}
						// dsplit is the part's largest distance times scale minus the level; e.g.
						// part maximum 2.5, scale 1.0 and level 2.0 give 0.5, while level 3.0
						// gives -0.5.
						dsplit[k2] = dmax * scale - udsts[kk];
						// lid0 is the previous region's buffer index in bufM0 (label minus 1);
						// lid1 is the part's buffer index in bufB1.
						lid0[k2] = lblB1[srt[k0]] - 1;
						lid1[k2] = srt[k2];
						start[k2] = bufB1[srt[k2]][0];
						if (dsplit[k2] >= 0.0) {
							doSplit |= 1;
						} else {
							doSplit |= 2;
						}
					}
					System.out.println("    splt: " + doSplit + " of " + dsplit.length);
					// continue skips the single-region case below; k1 already points past the
					// group.
					continue;
				}
				// A region that did not break apart gets dsplit -1.
				if (k0 < srt.length) {
					dsplit[k0] = -1.0;
					lid0[k0] = lblB1[srt[k0]] - 1;
					lid1[k0] = srt[k0];
					start[k0] = bufB1[srt[k0]][0];
				}
			}
			String titleA = "splitA " + kk + ": 0-" + (srt.length - 1);
			int[] rgbA = xRandomRGB.colorizeLabels(lblSplit, 0.3);
			for (int k = 0; k < rgbA.length; ++k) {
				if (rgbA[k] == 0) {
					rgbA[k] = 0xff000000;
				}
			}
			xDisplay xdispA = new xDisplay(titleA);
			xdispA.trueColor = true;
			xdispA.keepRel = true;
			xdispA.exitOnWindow = true;
			xdispA.xdisp(mx, my, rgbA);
			xdispA.setSize(new Dimension(8 * mx, 8 * my));
			// nextSplit rewrites the previous regions listed in lid0: part voxels get their own
			// labels, and the voxels removed at this level are flooded from those labels.
			lblSplit = nextSplit(mx, my, mz, lblSplit, lblM0, bufM0, bufB1, srt, dsplit, lid0, lid1);
			System.out.println("split " + kk + ": 0-" + (srt.length - 1) + " doSplit " + doSplit + " of "
					+ dsplit.length);
			String titleB = "split " + kk + ": 0-" + (srt.length - 1);
			int[] rgbB = xRandomRGB.colorizeLabels(lblSplit, 0.3);
			for (int k = 0; k < rgbB.length; ++k) {
				if (rgbB[k] == 0) {
					rgbB[k] = 0xff000000;
				}
			}
			xDisplay xdispB = new xDisplay(titleB);
			xdispB.trueColor = true;
			xdispB.keepRel = true;
			xdispB.exitOnWindow = true;
			xdispB.xdisp(mx, my, rgbB);
			xdispB.setSize(new Dimension(8 * mx, 8 * my));
			for (int k = 0; k < dsplit.length; ++k) {
			}
			// This level's regions become the reference labeling for the next level.
			bufM0 = bufB1;
			lblM0 = new int[mask.length];
			for (int kb = 0; kb < bufM0.length; ++kb) {
				for (int kv = 0; kv < bufM0[kb].length; ++kv) {
					lblM0[bufM0[kb][kv]] = kb + 1;
				}
			}
			xnLabeln.labelnBuf(mx, my, mz, lblSplit, 0, 26, threads);
			// The loop stops after the fourth level and the method returns null in every case, so
			// its effect is the printed and displayed output.
			if (kk == 4) {
				return null;
			}
		}
		return null;
	}

	public int[] nextSplit(int mx, int my, int mz, int[] mskIndsOrg, int[] labelsOriginal,
			int[][] bufCur, int[][] bufNew, int[] mapping, double[] dists, int[] lid2buf_new,
			int[] newVoxels) {
		/* 1: voxel of the current regions, >1: voxel of a new region */
		int[] lbl = new int[mx * my * mz];
		// Builds a per-voxel map in which voxels of bufCur are 1 and voxels of the new region
		// mapping[k] are k + 2; when the new regions lie inside the current ones, oldcount minus
		// newcount bounds the voxels left at 1, which sizes each open list.
		int oldcount = 0;
		for (int ky = 0; ky < bufCur.length; ++ky) {
			oldcount += bufCur[ky].length;
			for (int kx = 0; kx < bufCur[ky].length; ++kx) {
				lbl[bufCur[ky][kx]] = 1;
			}
		}
		int newcount = 0;
		// mapping is the sorted order srt, so new labels follow the grouping order, not bufNew
		// indices.
		for (int k = 0; k < mapping.length; ++k) {
			int kb = mapping[k];
			newcount += bufNew[kb].length;
			for (int kv = 0; kv < bufNew[kb].length; ++kv) {
				lbl[bufNew[kb][kv]] = k + 2;
			}
		}
		// Direct neighbours sit at indices 1 to 4 and diagonal ones at 5 to 8, so nn = offs.length
		// / 2 = 4 first limits the search to direct neighbours.
		Object[] objs = createNeighboursSrt2D(mx, my);
		int[] offs = (int[]) objs[0];
		int[] dx = (int[]) objs[1];
		int[] dy = (int[]) objs[2];
		/* assign the remaining voxels to the most frequent neighbouring new region */
		for (int kb = 0; kb < bufCur.length; ++kb) {
			// Each current region's voxels still at 1 are filled in passes; a voxel takes the most
			// frequent label above 1 among its neighbours, and voxels without such a neighbour
			// wait for the next pass.
			int n = 0;
			int[] open = new int[oldcount - newcount];
			for (int kv = 0; kv < bufCur[kb].length; ++kv) {
				if (lbl[bufCur[kb][kv]] == 1) {
					open[n++] = bufCur[kb][kv];
				}
			}
			int[] next = new int[n];
			int nn = offs.length / 2;
			while (n > 0) {
				int nnext = 0;
				for (int ko = 0; ko < n; ++ko) {
					int ind = open[ko];
					int kx = ind % mx;
					int ky = ind / mx % my;
					// lind equals ind; the x and y bounds below keep lookups in the same slice,
					// and neighbours are never taken from other slices.
					int lind = kx + ky * mx + ind / (mx * my) * mx * my;
					// Assignment happens in place, so voxels later in the same pass already see
					// labels set earlier in it.
					if (lbl[lind] <= 1) {
						int[] nlbls = new int[nn];
						int nl = 0;
						for (int kn = 1; kn <= nn; ++kn) {
							if (offs[kn] != 0 && 0 <= kx + dx[kn] && kx + dx[kn] < mx && 0 <= ky + dy[kn]
									&& ky + dy[kn] < my && lbl[lind + offs[kn]] > 1) {
								nlbls[nl++] = lbl[lind + offs[kn]];
							}
						}
						if (nl > 0) {
							// The mode is found on a sorted copy by run length, and a later run
							// replaces the maximum only if strictly longer, so ties go to the
							// smaller label; e.g. {3,2,3,2} sorts to {2,2,3,3} and gives 2.
							int[] nsrt = new int[nl];
							System.arraycopy(nlbls, 0, nsrt, 0, nl);
							Arrays.sort(nsrt);
							int[] cnt = new int[nl];
							cnt[0] = 1;
							int cmax = 1;
							int lmax = nsrt[0];
							for (int ks = 1; ks < nl; ++ks) {
								if (nsrt[ks] == nsrt[ks - 1]) {
									cnt[ks] = cnt[ks - 1] + 1;
									if (cnt[ks] > cmax) {
										cmax = cnt[ks];
										lmax = nsrt[ks];
									}
								} else {
									cnt[ks] = 1;
								}
							}
							lbl[lind] = lmax;
						} else {
							// nnext never exceeds ko, so once open and next are one array, writes
							// here only overwrite entries already read in this pass.
							next[nnext++] = ind;
						}
					}
				}
				/* no progress: first widen to the diagonal neighbours, then give up */
				if (n == nnext) {
					// After the widening nn is 8, so the next pass without progress sets nnext to
					// 0 and leaves the remaining voxels at 1.
					if (nn < offs.length - 1) {
						nn = offs.length - 1;
					} else {
						nnext = 0;
					}
				}
				n = nnext;
				open = next;
			}
		}
		// The result starts from mskIndsOrg, and only voxels of the regions named in the first
		// dists.length entries of lid2buf_new take the new labels.
		int[] result = (int[]) mskIndsOrg.clone();
		for (int kw = 0; kw < dists.length; ++kw) {
			for (int k0 = 0; k0 < bufCur[lid2buf_new[kw]].length; ++k0) {
				result[bufCur[lid2buf_new[kw]][k0]] = lbl[bufCur[lid2buf_new[kw]][k0]];
			}
		}
		return result;
	}

	public void visualizeSplit(int mx, int my, int mz, int[][] buf0, int ind0a, int ind0b, int[][] buf1,
			int ind1a, int ind1b, int[] srt, double[] dsts, int[] starts, String title) {
		// The bounding box covers the previous regions ind0a..ind0b and the new regions
		// srt[ind1a..ind1b] together.
		int xmin = Integer.MAX_VALUE;
		int ymin = Integer.MAX_VALUE;
		int zmin = Integer.MAX_VALUE;
		int xmax = Integer.MIN_VALUE;
		int ymax = Integer.MIN_VALUE;
		int zmax = Integer.MIN_VALUE;
		for (int kb = ind0a; kb <= ind0b; ++kb) {
			for (int kv = 0; kv < buf0[kb].length; ++kv) {
				int ind = buf0[kb][kv];
				int kx = ind % mx;
				int ky = ind / mx % my;
				int kz = ind / (mx * my);
				if (kx < xmin) {
					xmin = kx;
				}
				if (ky < ymin) {
					ymin = ky;
				}
				if (kz < zmin) {
					zmin = kz;
				}
				if (kx > xmax) {
					xmax = kx;
				}
				if (ky > ymax) {
					ymax = ky;
				}
				if (kz > zmax) {
					zmax = kz;
				}
			}
		}
		for (int kb = ind1a; kb <= ind1b; ++kb) {
			int lb = srt[kb];
			for (int kv = 0; kv < buf1[lb].length; ++kv) {
				int ind = buf1[lb][kv];
				int kx = ind % mx;
				int ky = ind / mx % my;
				int kz = ind / (mx * my);
				if (kx < xmin) {
					xmin = kx;
				}
				if (ky < ymin) {
					ymin = ky;
				}
				if (kz < zmin) {
					zmin = kz;
				}
				if (kx > xmax) {
					xmax = kx;
				}
				if (ky > ymax) {
					ymax = ky;
				}
				if (kz > zmax) {
					zmax = kz;
				}
			}
		}
		// Widening x and y by one voxel gives the crop a margin, so the 2D neighbour offsets used
		// below stay inside it without bounds checks; z is not widened.
		xmin--;
		ymin--;
		xmax++;
		ymax++;
		int nx = xmax - xmin + 1;
		int ny = ymax - ymin + 1;
		int nz = zmax - zmin + 1;
		// Crop labels are 1 for previous-region voxels and kb - ind1a + 2 for each new region,
		// numbering the new regions from 2.
		int[] lbl = new int[nx * ny * nz];
		int anz0 = 0;
		for (int kb = ind0a; kb <= ind0b; ++kb) {
			anz0 += buf0[kb].length;
			for (int kv = 0; kv < buf0[kb].length; ++kv) {
				int ind = buf0[kb][kv];
				lbl[ind % mx - xmin + (ind / mx % my - ymin) * nx + (ind / (mx * my) - zmin) * nx * ny] = 1;
			}
		}
		int anz1 = 0;
		for (int kb = ind1a; kb <= ind1b; ++kb) {
			int lb = srt[kb];
			anz1 += buf1[lb].length;
			for (int kv = 0; kv < buf1[lb].length; ++kv) {
				int ind = buf1[lb][kv];
				lbl[ind % mx - xmin + (ind / mx % my - ymin) * nx + (ind / (mx * my) - zmin) * nx * ny] = kb - ind1a
						+ 2;
			}
		}
		Object[] objs = createNeighbours2D(nx, ny);
		int[] offs = (int[]) objs[0];
		int[] dx = (int[]) objs[1];
		int[] dy = (int[]) objs[2];
		for (int kb = ind0a; kb <= ind0b; ++kb) {
			int n = 0;
			System.out.println("ind0: " + kb + ", anz0: " + anz0 + ", anz1: " + anz1);
			// The open list reads crop labels at z offset 0, so only positions in the first crop
			// slice are tested.
			int[] open = new int[anz0 - anz1];
			for (int kv = 0; kv < buf0[kb].length; ++kv) {
				int ind = buf0[kb][kv];
				if (lbl[ind % mx - xmin + (ind / mx % my - ymin) * nx + 0 * nx * ny] == 1) {
					open[n++] = ind;
				}
			}
			System.out.println("a " + n + ", " + buf0[kb].length + ", " + buf0.length);
			int[] next = new int[n];
			Object[] objsSrt = createNeighboursSrt2D(nx, ny);
			int[] offsSrt = (int[]) objsSrt[0];
			int[] dxSrt = (int[]) objsSrt[1];
			int[] dySrt = (int[]) objsSrt[2];
			int nn = offsSrt.length / 2;
			// Same pass-wise filling as in nextSplit, done in crop coordinates.
			while (n > 0) {
				int nnext = 0;
				System.out.println("b " + n);
				for (int ko = 0; ko < n; ++ko) {
					int ind = open[ko];
					// Global to crop index: (x - xmin) + (y - ymin) * nx + (z - zmin) * nx * ny.
					int lind = ind % mx - xmin + (ind / mx % my - ymin) * nx + (ind / (mx * my) - zmin) * nx * ny;
					if (n == 1 && lind % mx == 85 && lind / mx == 49) {
						System.out.println("b " + n + ", " + lbl[lind] + ", " + lind % mx + ", " + lind / mx + ", "
								+ mx + ", " + my);
					}
					if (lbl[lind] <= 1) {
						int[] nlbls = new int[nn];
						int nl = 0;
						for (int kn = 1; kn <= nn; ++kn) {
							if (offsSrt[kn] != 0 && lbl[lind + offsSrt[kn]] > 1) {
								nlbls[nl++] = lbl[lind + offsSrt[kn]];
							}
						}
						if (n == 1) {
							System.out.println("c " + nl);
						}
						if (nl > 0) {
							int[] nsrt = new int[nl];
							System.arraycopy(nlbls, 0, nsrt, 0, nl);
							Arrays.sort(nsrt);
							int[] cnt = new int[nl];
							cnt[0] = 1;
							int cmax = 1;
							int lmax = nsrt[0];
							for (int ks = 1; ks < nl; ++ks) {
								if (nsrt[ks] == nsrt[ks - 1]) {
									cnt[ks] = cnt[ks - 1] + 1;
									if (cnt[ks] > cmax) {
										cmax = cnt[ks];
										lmax = nsrt[ks];
									}
								} else {
									cnt[ks] = 1;
								}
							}
							lbl[lind] = lmax;
						} else {
							next[nnext++] = ind;
						}
					}
				}
				if (n == nnext) {
					if (nn < offsSrt.length - 1) {
						nn = offsSrt.length - 1;
					} else {
						nnext = 0;
					}
				}
				n = nnext;
				open = next;
			}
			System.out.println("c " + n);
		}
		// Each new region's start voxel is printed with its filled label and its dsts value, then
		// set to 1 so it shows in the previous-region colour.
		for (int kb = ind1a; kb <= ind1b; ++kb) {
			int ind = starts[kb];
			int kx = ind % mx - xmin;
			int ky = ind / mx % my - ymin;
			int kz = 0;
			int lind = kx + ky * nx + kz * nx * ny;
			System.out.println(ind + ", " + kx + ", " + ky + ", " + kz + ", " + xmin + ",    " + mx + ", " + my + ", "
					+ mz + ", " + nx + ", " + ny + ", " + nz);
			System.out.println(title + ": " + lbl[lind] + ", " + dsts[kb]);
			lbl[lind] = 1;
		}
		System.out.println("ende");
		int[] rgb = xRandomRGB.colorizeLabels(lbl, 0.3);
		for (int k = 0; k < rgb.length; ++k) {
			if (rgb[k] == 0) {
				rgb[k] = 0xff000000;
			}
		}
		xDisplay xdisp = new xDisplay(title);
		xdisp.trueColor = true;
		xdisp.keepRel = true;
		xdisp.exitOnWindow = true;
		xdisp.xdisp(nx, ny, rgb);
		xdisp.setSize(new Dimension(8 * nx, 8 * ny));
	}

	/*
	 * processes the voxels in distance sorted order: voxels that are simple are
	 * removed, otherwise it is checked whether removing the voxel splits its
	 * region into parts that are large enough, in which case the split is applied
	 * to the resulting mask
	 */
	public boolean[] splitShrink3D0(int mx, int my, int mz, boolean[] mask, double scale,
			int threads, int[] dall, double[] ds, int[] inds, int isverbose) {
		// Offsets run with x fastest, so index 13 is the voxel itself and index dx+1 + (dy+1)*3 +
		// (dz+1)*9 equals kn, which the visited array below relies on.
		Object[] objs = createNeighbours3D(mx, my, mz);
		int[] offs = (int[]) objs[0];
		int[] dx = (int[]) objs[1];
		int[] dy = (int[]) objs[2];
		int[] dz = (int[]) objs[3];
		/* mask that is thinned in distance order */
		boolean[] tmsk = (boolean[]) mask.clone();
		/* resulting mask */
		boolean[] nmsk = (boolean[]) mask.clone();
		// One-element holders for the labelings of tmsk and nmsk; regGrow3D fills them on first
		// use, bufT is discarded before each split test, and bufN is edited after each split so it
		// keeps matching nmsk.
		int[][][] bufT = new int[1][][];
		int[][][] bufN = new int[1][][];
		/* voxels that have to be kept */
		boolean[] keep = new boolean[mask.length];
		long startTime = System.currentTimeMillis();
		// Each entry of inds is visited once in order, and ds[kind] is that voxel's distance.
		for (int k = 0; k < inds.length; ++k) {
			int kind = inds[k]; /* index of current voxel to process */
			boolean val = tmsk[kind];
			double d = ds[kind];

			// For 0 < isverbose <= inds.length a line is printed every inds.length / isverbose + 1
			// voxels; e.g. 1000 voxels with isverbose 10 print at k = 0, 101, ..., 909, ten lines.
			if (isverbose > 0 && isverbose <= inds.length && k % (inds.length / isverbose + 1) == 0) {
				ps.println(
						"current distance: " + d + ", " + ((System.currentTimeMillis() - startTime) / 1000) +
								" [sec]");
			}
			int kx = kind % mx;
			int ky = (kind / mx) % my;
			int kz = kind / (mx * my);
			boolean removable = false;
			// Voxels at least one step from every face use the unchecked test, the others need
			// bounds checks; with mz = 1, as in main, no voxel is interior.
			if (1 <= kx && kx < mx - 1 && 1 <= ky && ky < my - 1 && 1 <= kz && kz < mz - 1) {
				if (checkAllowedA(tmsk, kind, offs)) {
					removable = true;
				}
			} else if (checkAllowedB(mx, my, mz, tmsk, kind, offs, dx, dy, dz)) {
				removable = true;
			}
			// A removable voxel leaves only the thinned mask; nmsk keeps it, so nmsk changes only
			// through splits.
			if (removable) {
				tmsk[kind] = false;
			} else {
				// A non-removable voxel next to a kept voxel is kept and stays set in tmsk, so
				// kept sets grow through neighbours without a split test.
				boolean touchesKept = false;
				for (int kn = 0; !touchesKept && kn < offs.length; ++kn) {
					if (offs[kn] != 0 && 0 <= kx + dx[kn] && kx + dx[kn] < mx && 0 <= ky + dy[kn]
							&& ky + dy[kn] < my && 0 <= kz + dz[kn] && kz + dz[kn] < mz && keep[kind + offs[kn]]) {
						touchesKept = true;
					}
				}
				if (touchesKept) {
					keep[kind] = true;
				} else {
					// Otherwise the voxel is removed from tmsk on trial, and a split is considered
					// only if at least one set neighbour remains.
					tmsk[kind] = false;
					/* neighbours already assigned to one of the parts */
					boolean[] visited = new boolean[27];
					boolean split = false;
					for (int kn = 0; !split && kn < offs.length; ++kn) {
						if (offs[kn] != 0 && 0 <= kx + dx[kn] && kx + dx[kn] < mx && 0 <= ky + dy[kn]
								&& ky + dy[kn] < my && 0 <= kz + dz[kn] && kz + dz[kn] < mz
								&& tmsk[kind + offs[kn]]) {
							split = true;
						}
					}
					int nparts = 0;
					int[] parts = new int[27];
					for (int kn = 0; split && kn < offs.length; ++kn) {
						int nind = kind + offs[kn];
						if (offs[kn] != 0 && !visited[dx[kn] + 1 + (dy[kn] + 1) * 3 + (dz[kn] + 1) * 9]
								&& 0 <= kx + dx[kn] && kx + dx[kn] < mx && 0 <= ky + dy[kn] && ky + dy[kn] < my
								&& 0 <= kz + dz[kn] && kz + dz[kn] < mz && tmsk[nind]) {
							// An unset voxel always counts as removable, so val is true here; the
							// first grown neighbour therefore discards the old labeling and
							// relabels tmsk once, and later neighbours of this voxel reuse it.
							if (bufT[0] != null && val != tmsk[kind]) {
								bufT[0] = null;
								val = tmsk[kind];
							}
							// Each unvisited set neighbour adds the tmsk region containing it as
							// one part.
							int lbl = regGrow3D(mx, my, mz, 1.0, 1.0, 1.0, nind, 26, tmsk, bufT, threads);
							parts[nparts++] = lbl;
							int[] region = bufT[0][lbl];
							// A part of four voxels or fewer cancels the split, and the loop
							// condition then stops collecting parts.
							if (region.length <= 4) {
								split = false;
							}
							double dmax = 0.0;
							for (int kr = 0; kr < region.length; ++kr) {
								int rx = region[kr] % mx - kx;
								int ry = region[kr] / mx % my - ky;
								int rz = region[kr] / (mx * my) - kz;
								// Part voxels inside the 3x3x3 block are marked so other
								// neighbours of the same part are not grown again; e.g. a part
								// voxel at offset (+1,0,0) marks index 14.
								if (Math.abs(rx) <= 1.0 && Math.abs(ry) <= 1.0 && Math.abs(rz) <= 1.0) {
									visited[rx + 1 + (ry + 1) * 3 + (rz + 1) * 9] = true;
								}
								dmax = ds[region[kr]] > dmax ? ds[region[kr]] : dmax;
							}
							// The current distance may not exceed scale times the part's largest
							// distance; e.g. d = 3.0 against a part maximum of 2.5 fails at scale
							// 1.0 and passes at scale 1.5, since 3.75 >= 3.0.
							if (!(d <= dmax * scale)) {
								split = false;
							}
						}
					}
					// For isverbose above inds.length a line is printed for every split test, with
					// elapsed seconds and percentage done.
					if (isverbose > inds.length) {
						String s = "current distance: " + d + ", "
								+ (System.currentTimeMillis() - startTime) / 1000L + " [sec], "
								+ 100.0 * ((float) k / inds.length);
						// The text is cut three characters after its last dot, so a percentage
						// such as 12.3000003 prints as 12.300%.
						String s1 = s.substring(0, Math.min(s.length(), s.lastIndexOf(".") + 4)) + "%";
						ps.println(s1);
					}
					if (split) {
						// The nmsk region holding the voxel is cleared and replaced by the union
						// of the parts found in tmsk, so the result region shrinks to its thinned
						// parts.
						int lbl = regGrow3D(mx, my, mz, 1.0, 1.0, 1.0, kind, 26, nmsk, bufN, threads);
						int[] region = new int[0];
						if (lbl >= 0) {
							region = bufN[0][lbl];
						} else {
							System.out.println("gagaA " + lbl);
						}
						for (int kr = 0; kr < region.length; ++kr) {
							nmsk[region[kr]] = false;
						}
						int nvox = 0;
						for (int kp = 0; kp < nparts; ++kp) {
							int[] part = bufT[0][parts[kp]];
							nvox += part.length;
							for (int kv = 0; kv < part.length; ++kv) {
								nmsk[part[kv]] = true;
							}
						}
						/* replace the split region by its parts */
						int[][] bufs = new int[bufN[0].length + nparts - 1][];
						for (int kb = 0; kb < bufN[0].length; ++kb) {
							if (kb != lbl) {
								bufs[kb] = bufN[0][kb];
							} else {
								bufs[kb] = bufT[0][parts[0]];
							}
						}
						for (int kp = 1; kp < nparts; ++kp) {
							bufs[bufN[0].length + kp - 1] = bufT[0][parts[kp]];
						}
						bufN[0] = bufs;
						// dall counts a split only when the cleared region had more than one voxel
						// and the parts added at least one voxel.
						if (dall != null && region.length > 1 && nvox > 0) {
							dall[0]++;
						}
						// The split voxel itself is dropped from the result.
						nmsk[kind] = false;
					} else {
						// When the split is refused, the voxel is marked kept although it stays
						// cleared in tmsk; its non-removable neighbours are then kept through
						// touchesKept.
						keep[kind] = true;
					}
				}
			}
		}
		return nmsk;
	}

	public static Object[] distSort(int mx, int my, int mz, double dx, double dy, double dz, boolean[] mask,
			int threads) {
		// The transform runs sequentially for threads <= 1; calcDistSort yields sorted distances
		// (entry 0) and voxel indices in that order (entry 1), while edt.result holds every
		// voxel's distance.
		xEucDistTransDxyz edt = new xEucDistTransDxyz(mx, my, mz, dx, dy, dz, mask);
		Object[] objs;
		if (threads <= 1) {
			objs = edt.calcDistSort();
		} else {
			objs = edt.calcDistSort(threads);
		}
		double[] dist = edt.result;
		double[] dsrt = (double[]) objs[0];
		int[] isrt = (int[]) objs[1];
		System.gc();
		/* keep only mask voxels with a valid distance */
		int[] inds = new int[isrt.length];
		double[] ds = new double[dsrt.length];
		int n = 0;
		for (int k = 0; k < isrt.length; ++k) {
			if (mask[isrt[k]] && dist[isrt[k]] >= 0.0) {
				ds[n] = dsrt[k];
				inds[n++] = isrt[k];
			}
		}
		int[] inds2 = new int[n];
		System.arraycopy(inds, 0, inds2, 0, n);
		double[] ds2 = new double[n];
		System.arraycopy(ds, 0, ds2, 0, n);
		// Returns the per-voxel distances, the filtered indices, and their distances aligned with
		// those indices; splitShrink3D reads only the first two.
		return new Object[] { dist, inds2, ds2 };
	}

	private static boolean checkAllowedA2D(int[] lbl, int ind, int[] offs) {
		// Labels the 3x3 patch before and after clearing the centre (index 4) and allows removal
		// when the component counts match; an unset centre is always allowed.
		if (lbl[ind] <= 0) {
			return true;
		}
		int[] nbh = new int[9];
		for (int k = 0; k < 9; ++k) {
			nbh[k] = lbl[ind + offs[k]];
		}
		int[][] bufs0 = xnLabeln.labelnBuf(3, 3, nbh, 0, false);
		nbh[4] = 0;
		int[][] bufs1 = xnLabeln.labelnBuf(3, 3, nbh, 0, false);
		if (bufs0.length == bufs1.length) {
			return true;
		}
		return false;
	}

	private static boolean checkAllowedA(int[] lbl, int ind, int[] offs) {
		// Label-array form of the boolean test below: labels above 0 count as set, and
		// connectivity among neighbours comes from the eight-position table of the int[]
		// growNeighoursA.
		if (lbl[ind] <= 0) {
			return true;
		}
		int n = 0;
		for (int k = 0; k < offs.length; ++k) {
			if (lbl[ind + offs[k]] > 0) {
				n++;
			}
		}
		if (n == 1) {
			return false;
		}
		int k0;
		for (k0 = 0; k0 == offs.length / 2 || k0 < offs.length && lbl[ind + offs[k0]] <= 0; k0++) {
		}
		if (k0 < offs.length) {
			boolean[] conn = growNeighoursA(lbl, ind, k0, offs);
			conn[k0] = true;
			conn[offs.length / 2] = true;
			for (int k = 0; k < conn.length; ++k) {
				if (!conn[k] && lbl[ind + offs[k]] > 0) {
					return false;
				}
			}
		}
		return true;
	}

	/* a voxel is removable if its set neighbours stay connected without it */
	private static boolean checkAllowedA(boolean[] msk, int ind, int[] offs) {
		// An unset voxel counts as removable.
		if (!msk[ind]) {
			return true;
		}
		// n includes the centre, so n == 1 means an isolated voxel, which is never removable.
		int n = 0;
		for (int k = 0; k < offs.length; ++k) {
			if (msk[ind + offs[k]]) {
				n++;
			}
		}
		if (n == 1) {
			return false;
		}
		int k0;
		// k0 is the first set position other than the centre, offs.length / 2 = 13; the walk from
		// it marks every set position reachable without passing the centre.
		for (k0 = 0; k0 == offs.length / 2 || k0 < offs.length && !msk[ind + offs[k0]]; k0++) {
		}
		if (k0 < offs.length) {
			boolean[] conn = growNeighoursA(msk, ind, k0, offs);
			conn[k0] = true;
			conn[offs.length / 2] = true;
			// A set position the walk did not reach means removal would split the neighbourhood,
			// so the voxel is not removable.
			for (int k = 0; k < conn.length; ++k) {
				if (!conn[k] && msk[ind + offs[k]]) {
					return false;
				}
			}
		}
		return true;
	}

	/* as checkAllowedA, for voxels at the volume border */
	private static boolean checkAllowedB(int mx, int my, int mz, boolean[] msk, int ind, int[] offs, int[] dx,
			int[] dy, int[] dz) {
		if (!msk[ind]) {
			return true;
		}
		int n = 0;
		for (int k = 0; k < offs.length; ++k) {
			// isIn guards each offset, so positions outside the volume count as unset; otherwise
			// this matches checkAllowedA.
			if (isIn(mx, my, mz, ind, dx[k], dy[k], dz[k]) && msk[ind + offs[k]]) {
				n++;
			}
		}
		if (n == 1) {
			return false;
		}
		int k0;
		for (k0 = 0; k0 == offs.length / 2
				|| k0 < offs.length && (!isIn(mx, my, mz, ind, dx[k0], dy[k0], dz[k0]) || !msk[ind + offs[k0]]); k0++) {
		}
		if (k0 < offs.length) {
			boolean[] conn = growNeighoursB(mx, my, mz, msk, ind, k0, offs, dx, dy, dz);
			conn[k0] = true;
			conn[offs.length / 2] = true;
			for (int k = 0; k < conn.length; ++k) {
				if (!conn[k] && isIn(mx, my, mz, ind, dx[k], dy[k], dz[k]) && msk[ind + offs[k]]) {
					return false;
				}
			}
		}
		return true;
	}

	private static boolean[] growNeighoursA(int[] lbl, int ind, int start, int[] offs) {
		// A ring of eight positions: even positions step to the two adjacent and the two
		// second-next positions, odd positions only to the adjacent ones; e.g. 0 reaches 1, 7, 2
		// and 6.
		int[][] nbs = { { 1, 7, 2, 6 }, { 2, 0 }, { 3, 1, 4, 0 }, { 4, 2 }, { 5, 3, 6, 2 }, { 6, 4 }, { 7, 5, 0, 4 },
				{ 0, 6 } };
		int[] stack = new int[nbs.length];
		stack[0] = start;
		int ns = 1;
		boolean[] conn = new boolean[offs.length];
		boolean[] visited = new boolean[nbs.length];
		// Depth-first walk: a position is marked visited whether or not it is set, so each
		// position apart from the start is pushed at most once, and conn records the set positions
		// reached.
		while (ns > 0) {
			int kc = stack[ns - 1];
			ns--;
			for (int kn = 0; kn < nbs[kc].length; ++kn) {
				int kt = nbs[kc][kn];
				if (!visited[kt] && lbl[ind + offs[kt]] > 0) {
					stack[ns++] = kt;
					conn[kt] = true;
				}
				visited[kt] = true;
			}
		}
		return conn;
	}

	/* collects the set neighbours connected to the start neighbour within the 3x3x3 neighbourhood */
	private static boolean[] growNeighoursA(boolean[] msk, int ind, int start, int[] offs) {
		// nbs[p] lists the positions the walk may step to from p, with p = dx+1 + (dy+1)*3 +
		// (dz+1)*9; entry 13, the centre, is empty and appears in no list, so paths never pass
		// through the voxel itself.
		int[][] nbs = { { 1, 3, 9, 4, 10, 12 }, { 2, 0, 4, 10, 5, 3, 11, 9, 14, 12 }, { 1, 5, 11, 4, 10, 14 },
				{ 4, 6, 0, 12, 7, 1, 15, 9, 16, 10 }, { 5, 3, 7, 1, 8, 6, 2, 0, 14, 12, 16, 10, 17, 15, 11, 9 },
				{ 4, 8, 2, 14, 7, 1, 17, 11, 16, 10 }, { 7, 3, 15, 4, 16, 12 }, { 8, 6, 4, 16, 5, 3, 17, 15, 14, 12 },
				{ 7, 5, 17, 4, 16, 14 }, { 10, 12, 18, 0, 19, 21, 1, 3, 22, 4 },
				{ 11, 9, 19, 1, 14, 12, 20, 18, 22, 2, 0, 4, 23, 21, 5, 3 }, { 10, 14, 20, 2, 19, 23, 1, 5, 22, 4 },
				{ 15, 9, 21, 3, 16, 10, 22, 24, 18, 4, 6, 0, 25, 19, 7, 1 }, new int[0],
				{ 17, 11, 23, 5, 16, 10, 22, 26, 20, 4, 8, 2, 25, 19, 7, 1 }, { 16, 12, 24, 6, 25, 21, 7, 3, 22, 4 },
				{ 17, 15, 25, 7, 14, 12, 26, 24, 22, 8, 6, 4, 23, 21, 5, 3 }, { 16, 14, 26, 8, 25, 23, 7, 5, 22, 4 },
				{ 19, 21, 9, 22, 10, 12 }, { 20, 18, 22, 10, 23, 21, 11, 9, 14, 12 }, { 19, 23, 11, 22, 10, 14 },
				{ 22, 24, 18, 12, 25, 19, 15, 9, 16, 10 },
				{ 23, 21, 25, 19, 26, 24, 20, 18, 14, 12, 16, 10, 17, 15, 11, 9 },
				{ 22, 26, 20, 14, 25, 19, 17, 11, 16, 10 }, { 25, 21, 15, 22, 16, 12 },
				{ 26, 24, 22, 16, 23, 21, 17, 15, 14, 12 }, { 25, 23, 17, 22, 16, 14 } };
		int[] stack = new int[nbs.length];
		stack[0] = start;
		int ns = 1;
		boolean[] conn = new boolean[offs.length];
		boolean[] visited = new boolean[nbs.length];
		while (ns > 0) {
			int kc = stack[ns - 1];
			ns--;
			for (int kn = 0; kn < nbs[kc].length; ++kn) {
				int kt = nbs[kc][kn];
				if (!visited[kt] && msk[ind + offs[kt]]) {
					stack[ns++] = kt;
					conn[kt] = true;
				}
				visited[kt] = true;
			}
		}
		return conn;
	}

	private static boolean[] growNeighoursB(int mx, int my, int mz, boolean[] msk, int ind, int start, int[] offs,
			int[] dx, int[] dy, int[] dz) {
		int[][] nbs = { { 1, 3, 9, 4, 10, 12 }, { 2, 0, 4, 10, 5, 3, 11, 9, 14, 12 }, { 1, 5, 11, 4, 10, 14 },
				{ 4, 6, 0, 12, 7, 1, 15, 9, 16, 10 }, { 5, 3, 7, 1, 8, 6, 2, 0, 14, 12, 16, 10, 17, 15, 11, 9 },
				{ 4, 8, 2, 14, 7, 1, 17, 11, 16, 10 }, { 7, 3, 15, 4, 16, 12 }, { 8, 6, 4, 16, 5, 3, 17, 15, 14, 12 },
				{ 7, 5, 17, 4, 16, 14 }, { 10, 12, 18, 0, 19, 21, 1, 3, 22, 4 },
				{ 11, 9, 19, 1, 14, 12, 20, 18, 22, 2, 0, 4, 23, 21, 5, 3 }, { 10, 14, 20, 2, 19, 23, 1, 5, 22, 4 },
				{ 15, 9, 21, 3, 16, 10, 22, 24, 18, 4, 6, 0, 25, 19, 7, 1 }, new int[0],
				{ 17, 11, 23, 5, 16, 10, 22, 26, 20, 4, 8, 2, 25, 19, 7, 1 }, { 16, 12, 24, 6, 25, 21, 7, 3, 22, 4 },
				{ 17, 15, 25, 7, 14, 12, 26, 24, 22, 8, 6, 4, 23, 21, 5, 3 }, { 16, 14, 26, 8, 25, 23, 7, 5, 22, 4 },
				{ 19, 21, 9, 22, 10, 12 }, { 20, 18, 22, 10, 23, 21, 11, 9, 14, 12 }, { 19, 23, 11, 22, 10, 14 },
				{ 22, 24, 18, 12, 25, 19, 15, 9, 16, 10 },
				{ 23, 21, 25, 19, 26, 24, 20, 18, 14, 12, 16, 10, 17, 15, 11, 9 },
				{ 22, 26, 20, 14, 25, 19, 17, 11, 16, 10 }, { 25, 21, 15, 22, 16, 12 },
				{ 26, 24, 22, 16, 23, 21, 17, 15, 14, 12 }, { 25, 23, 17, 22, 16, 14 } };
		int[] stack = new int[nbs.length];
		stack[0] = start;
		int ns = 1;
		boolean[] conn = new boolean[offs.length];
		boolean[] visited = new boolean[nbs.length];
		while (ns > 0) {
			int kc = stack[ns - 1];
			ns--;
			for (int kn = 0; kn < nbs[kc].length; ++kn) {
				int kt = nbs[kc][kn];
				// As in growNeighoursA, except that positions outside the volume are treated as
				// unset.
				if (!visited[kt] && isIn(mx, my, mz, ind, dx[kt], dy[kt], dz[kt]) && msk[ind + offs[kt]]) {
					stack[ns++] = kt;
					conn[kt] = true;
				}
				visited[kt] = true;
			}
		}
		return conn;
	}

	private static boolean isIn(int mx, int my, int mz, int ind, int dx, int dy, int dz) {
		// Coordinates come from the x-fastest layout; e.g. with mx = my = 10, ind 123 is (3, 2,
		// 1), and the shifted position must lie inside all three extents.
		return 0 <= ind % mx + dx && ind % mx + dx < mx && 0 <= ind / mx % my + dy && ind / mx % my + dy < my
				&& 0 <= ind / (mx * my) + dz && ind / (mx * my) + dz < mz;
	}

	/* 2D neighbour offsets sorted: center, the 4 direct neighbours, then the 4 diagonal ones */
	private static Object[] createNeighboursSrt2D(int mx, int my) {
		// For mx = 10 the offsets come out as [0, -10, -1, 1, 10, -11, -9, 9, 11].
		int[] dx = new int[9];
		int[] dy = new int[9];
		int n = 0;
		dx[n] = 0;
		dy[n] = 0;
		n++;
		for (int ky = -1; ky <= 1; ky++) {
			for (int kx = -1; kx <= 1; kx++) {
				if (Math.abs(kx) + Math.abs(ky) == 1) {
					dx[n] = kx;
					dy[n] = ky;
					n++;
				}
			}
		}
		for (int ky = -1; ky <= 1; ky++) {
			for (int kx = -1; kx <= 1; kx++) {
				if (Math.abs(kx) + Math.abs(ky) == 2) {
					dx[n] = kx;
					dy[n] = ky;
					n++;
				}
			}
		}
		int[] offs = new int[dx.length];
		for (int k = 0; k < offs.length; k++) {
			offs[k] = dx[k] + dy[k] * mx;
		}
		return new Object[] { offs, dx, dy };
	}

	private static Object[] createNeighbours2D(int mx, int my) {
		// Plain 3x3 order with x fastest, so the centre is at index 4.
		int[] dx = new int[9];
		int[] dy = new int[9];
		int n = 0;
		for (int ky = -1; ky <= 1; ky++) {
			for (int kx = -1; kx <= 1; kx++) {
				dx[n] = kx;
				dy[n] = ky;
				n++;
			}
		}
		int[] offs = new int[dx.length];
		for (int k = 0; k < offs.length; k++) {
			offs[k] = dx[k] + dy[k] * mx;
		}
		return new Object[] { offs, dx, dy };
	}

	private static Object[] createNeighbours3D(int mx, int my, int mz) {
		// The centre lands at index 13; for mx = my = 10, offs[0] is -111 and offs[26] is 111.
		int[] dx = new int[27];
		int[] dy = new int[27];
		int[] dz = new int[27];
		int n = 0;
		for (int kz = -1; kz <= 1; kz++) {
			for (int ky = -1; ky <= 1; ky++) {
				for (int kx = -1; kx <= 1; kx++) {
					dx[n] = kx;
					dy[n] = ky;
					dz[n] = kz;
					n++;
				}
			}
		}
		int[] offs = new int[dx.length];
		for (int k = 0; k < offs.length; k++) {
			offs[k] = dx[k] + dy[k] * mx + dz[k] * mx * my;
		}
		return new Object[] { offs, dx, dy, dz };
	}

	/* returns the index of the labeled region containing ind, labeling the mask if not yet done */
	public static int regGrow3D(int mx, int my, int mz, double dx, double dy, double dz, int ind, int dnum,
			boolean[] msk, int[][][] buf, int threads) {
		// An unset voxel returns -1 without any labeling.
		if (!msk[ind]) {
			return -1;
		}
		// Labeling happens only while buf[0] is null, so after changing msk the caller must reset
		// buf[0], or buffers of the older mask are searched.
		if (buf[0] == null) {
			if (threads <= 0) {
				threads = Runtime.getRuntime().availableProcessors();
			}
			buf[0] = xnLabeln.labelnBuf(mx, my, mz, msk, dnum, threads);
		}
		// The result is the index in buf[0] of the buffer holding ind, found by findBuffer.
		return findBuffer(buf[0], ind);
	}

	public static int findBuffer(int[][] bufs, int ind) {
		// Linear scan over all buffers that stops at the first hit and skips null buffers; -1
		// means no buffer holds ind.
		int lb = -1;
		for (int kb = 0; lb < 0 && kb < bufs.length; kb++) {
			if (bufs[kb] != null) {
				for (int kv = 0; lb < 0 && kv < bufs[kb].length; kv++) {
					if (bufs[kb][kv] == ind) {
						lb = kb;
					}
				}
			}
		}
		return lb;
	}

	public static Object[] updateBuffer(int[][] bufs, boolean[] msk, int ind) {
		int lb = -1;
		// ind is set temporarily so it survives the filtering; each buffer is reduced to voxels
		// set in msk, lb becomes the last buffer containing ind, and msk[ind] ends false whatever
		// it was before.
		msk[ind] = true;
		int[][] nbufs = new int[bufs.length][];
		for (int kb = 0; kb < bufs.length; kb++) {
			int n = 0;
			for (int kv = 0; kv < bufs[kb].length; kv++) {
				if (msk[bufs[kb][kv]]) {
					n++;
				}
			}
			nbufs[kb] = new int[n];
			int kn = 0;
			for (int kv = 0; kv < bufs[kb].length; kv++) {
				if (msk[bufs[kb][kv]]) {
					nbufs[kb][kn++] = bufs[kb][kv];
				}
				if (bufs[kb][kv] == ind) {
					lb = kb;
				}
			}
		}
		msk[ind] = false;
		// Returns the buffer index as an Integer (-1 if absent) and the filtered buffers.
		return new Object[] { new Integer(lb), nbufs };
	}

	/* splits buffer lb after removing voxel ind into its connected parts */
	public static Object[] divideBuffer(int mx, int my, int mz, int[][] bufs, int ind, int lb, int indStart,
			int threads) {
		// Works in the bounding box of buffer lb, so the labeling covers only that region.
		int[] buf = bufs[lb];
		int xmin = Integer.MAX_VALUE;
		int xmax = Integer.MIN_VALUE;
		int ymin = Integer.MAX_VALUE;
		int ymax = Integer.MIN_VALUE;
		int zmin = Integer.MAX_VALUE;
		int zmax = Integer.MIN_VALUE;
		for (int kv = 0; kv < buf.length; kv++) {
			int kx = buf[kv] % mx;
			int ky = buf[kv] / mx % my;
			int kz = buf[kv] / (mx * my);
			if (kx < xmin) {
				xmin = kx;
			}
			if (ky < ymin) {
				ymin = ky;
			}
			if (kz < zmin) {
				zmin = kz;
			}
			if (kx > xmax) {
				xmax = kx;
			}
			if (ky > ymax) {
				ymax = ky;
			}
			if (kz > zmax) {
				zmax = kz;
			}
		}
		int nx = xmax - xmin + 1;
		int ny = ymax - ymin + 1;
		int nz = zmax - zmin + 1;
		// Local index is (x - xmin) + (y - ymin) * nx + (z - zmin) * nx * ny; e.g. mx = my = 10
		// and a buffer spanning x 3..5, y 2..4 in slice 0 give nx = 3, and global 43 = (3,4,0)
		// maps to 0 + 2 * 3 = 6.
		boolean[] msk = new boolean[nx * ny * nz];
		for (int kv = 0; kv < buf.length; kv++) {
			msk[buf[kv] % mx - xmin + (buf[kv] / mx % my - ymin) * nx + (buf[kv] / (mx * my) - zmin) * nx * ny] = true;
		}
		// ind is cleared in the crop and has to lie inside the box for this index to address it.
		msk[ind % mx - xmin + (ind / mx % my - ymin) * nx + (ind / (mx * my) - zmin) * nx * ny] = false;
		int lind = indStart % mx - xmin + (indStart / mx % my - ymin) * nx + (indStart / (mx * my) - zmin) * nx * ny;
		int[][][] bufR = new int[1][][];
		if (lind < 0) {
			System.out.println("gagaB " + indStart + ", " + lind + ", " + mx + ", " + my + ", " + mz + ", " + nx
					+ ", " + ny + ", " + nz);
		}
		// If indStart is not set in the crop, regGrow3D returns -1 without labeling and the method
		// returns null.
		if (lind >= 0) {
			int lbl = regGrow3D(nx, ny, nz, 1.0, 1.0, 1.0, lind, 26, msk, bufR, threads);
			if (bufs != null && bufR[0] != null) {
				int[][] nbufs = new int[bufs.length + bufR[0].length - 1][];
				for (int kb = 0; kb < bufs.length; kb++) {
					if (kb != lb) {
						nbufs[kb] = bufs[kb];
					} else {
						// Slot lb takes the part containing indStart, converted back to global
						// indices; local 6 gives x = 6 % 3 + 3 = 3 and y = 6 / 3 % 3 + 2 = 4,
						// hence 3 + 4 * 10 = 43.
						nbufs[kb] = bufR[0][lbl];
						for (int kv = 0; kv < nbufs[kb].length; kv++) {
							int kx = nbufs[kb][kv] % nx + xmin;
							int ky = nbufs[kb][kv] / nx % ny + ymin;
							int kz = nbufs[kb][kv] / (nx * ny) + zmin;
							nbufs[kb][kv] = kx + ky * mx + kz * mx * my;
						}
					}
				}
				int length = bufs.length;
				// The other parts are appended after the old buffers in labeling order, so the
				// array grows by the number of parts minus one.
				for (int kb = 0; kb < bufR[0].length; kb++) {
					if (kb != lbl) {
						nbufs[length] = bufR[0][kb];
						for (int kv = 0; kv < nbufs[length].length; kv++) {
							int kx = nbufs[length][kv] % nx + xmin;
							int ky = nbufs[length][kv] / nx % ny + ymin;
							int kz = nbufs[length][kv] / (nx * ny) + zmin;
							nbufs[length][kv] = kx + ky * mx + kz * mx * my;
						}
						length++;
					}
				}
				return new Object[] { new Integer(lb), nbufs };
			}
			System.out.println("gagaC " + bufs);
			return null;
		}
		return null;
	}

}
