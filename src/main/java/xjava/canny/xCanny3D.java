/*
 * Computes edge-strength volumes from 3D voxel data stored either as one flat array (index ix +
 * iy*nx + iz*nx*ny) or as an array of z slices (image[iz][ix + iy*nx]). For each voxel the largest
 * spacing-scaled central difference over 13 directions becomes the magnitude. Optional suppression
 * zeroes a voxel when a two-step difference along its winning direction is larger, and optional
 * extra volumes give azimuth and polar angles of the raw gradient. runCanny3D chains Gaussian
 * smoothing, this edge step and double thresholding, and runCanny3DRGB runs that chain on each
 * colour channel and repacks the results. main reads a volume from disk and displays a 2D
 * rendering of the thresholded edges.
 */
package xjava.canny;

import java.awt.Color;

import xjava.display.xDisplay;
import xjava.environment.xEnv;
import xjava.file.xImageVolIO;
import xjava.gauss.xGauss;
import xjava.math.xMath;
import xjava.utilities.xNormArray;
import xjava.volimag.xVolImag;

/**
 * Holds only static methods and no fields, so no state is shared between calls and they may run in
 * any order or concurrently.
 */
public class xCanny3D {
	// canny 3D edge
	public static double[] canny3DEdge(int nx, int ny, int nz, double[] image, double dx, double dy,
			double dz, double tlow, double thigh) {
		// Builds the suppressed magnitude volume with the double overload below, then passes it
		// with tlow, thigh and the value 26 to xConnectRegion3D.connectRegion3D; that call's
		// return value is the result. The image must hold at least nx*ny*nz values.
		double[] imageG = canny3DEdge(nx, ny, nz, image, dx, dy, dz, true);
		return xConnectRegion3D.connectRegion3D(nx, ny, nz, 26, tlow, thigh, imageG);
	}

	// canny 3D edge
	public static float[] canny3DEdge(int nx, int ny, int nz, float[] image, double dx, double dy,
			double dz, float tlow, float thigh) {
		// Float twin of the overload above: the float suppressing scan gives the magnitudes and
		// the float thresholds go unchanged to the float connectRegion3D overload.
		float[] imageG = canny3DEdge(nx, ny, nz, image, dx, dy, dz, true);
		return xConnectRegion3D.connectRegion3D(nx, ny, nz, 26, tlow, thigh, imageG);
	}

	// canny 3D edge
	public static double[] canny3DEdge(int nx, int ny, int nz, double[] image, double dx, double dy,
			double dz, boolean suppress ) {
		// The output is sized by image.length, not nx*ny*nz; the scan writes only the first
		// nx*ny*nz entries and any entries past them stay 0.
		double imageG[] = new double[image.length];
		// scale[k] is 1/(2*step length) for direction k, so a central difference, which spans two
		// steps, becomes a slope per unit distance. Axes use dx, dy, dz, face diagonals the length
		// of a two-axis step, body diagonals the three-axis length. Example dx=dy=1, dz=2:
		// scale[0]=0.5, scale[2]=0.25, scale[3]=1/(2*sqrt 2)≈0.354, scale[5]=1/(2*sqrt 5)≈0.224,
		// scale[9]=1/(2*sqrt 6)≈0.204. A zero spacing makes the factor infinite.
		double[] scale =  new double[13];
		scale[0] = 1.0/(2.0*dx);
		scale[1] = 1.0/(2.0*dy);
		scale[2] = 1.0/(2.0*dz);
		scale[3] = 1.0/(2.0*Math.sqrt(dx*dx+dy*dy));
		// Both diagonals of one plane have the same length, so each pair shares one factor; the
		// chained assignment below does the same for the four body diagonals.
		scale[4] = scale[3];
		scale[5] = 1.0/(2.0*Math.sqrt(dx*dx+dz*dz));
		scale[6] = scale[5];
		scale[7] = 1.0/(2.0*Math.sqrt(dy*dy+dz*dz));
		scale[8] = scale[7];
		scale[9] = 1.0/(2.0*Math.sqrt(dx*dx+dy*dy+dz*dz));
		scale[10] = scale[11] = scale[12] = scale[9];
		// val holds the winning magnitude, vg the candidate being tested (reused later for the
		// backward suppression difference) and vl the forward suppression difference.
		double val = 0, vl = 0, vg = 0;
		int ix;
		int iy;
		int iz;
		// dir numbers the directions in scale order: 0 to 2 the x, y and z axes, 3 and 4 the xy
		// diagonals, 5 and 6 the xz diagonals, 7 and 8 the yz diagonals, 9 to 12 the body
		// diagonals.
		int dir = 0;
		int ixm,ixp,ixm2,ixp2;
		int iym,iyp,iym2,iyp2;
		int izm,izp,izm2,izp2;

		for (ix=0; ix<nx; ix++) {
			// Neighbour indices clamp to the volume, so at a face the missing neighbour is the
			// voxel itself. Example nx=5, ix=0: ixm=0, ixp=1, ixm2=0, ixp2=2, so the x difference
			// is image[1]-image[0], still multiplied by 1/(2dx). With nx=1 all four equal ix and
			// every x difference is 0.
			ixp = Math.min(ix+1,nx-1);
			ixm = Math.max(ix-1,0);
			ixp2 = Math.min(ix+2,nx-1);
			ixm2 = Math.max(ix-2,0);
			for (iy=0; iy<ny; iy++) {
				iyp = Math.min(iy+1,ny-1);
				iym = Math.max(iy-1,0);
				iyp2 = Math.min(iy+2,ny-1);
				iym2 = Math.max(iy-2,0);
				for (iz=0; iz<nz; iz++) {
					izp = Math.min(iz+1,nz-1);
					izm = Math.max(iz-1,0);
					izp2 = Math.min(iz+2,nz-1);
					izm2 = Math.max(iz-2,0);
					dir = 0;
					// The x-axis magnitude seeds both val and vg, and each later direction
					// replaces the winner only when strictly larger, so ties keep the lower index.
					// Example: x gives 0.5, y gives 0.5, z gives 0.2, so dir stays 0 and val stays
					// 0.5.
					val = vg = Math.abs(
							(image[ixp+iy*nx+iz*nx*ny]-image[ixm+iy*nx+iz*nx*ny])*scale[0]);
					vg = Math.abs(
							(image[ix+iyp*nx+iz*nx*ny]-image[ix+iym*nx+iz*nx*ny])*scale[1]);
					if (vg>val) {
						val = vg;
						dir = 1;
					}
					vg = Math.abs(
							(image[ix+iy*nx+izp*nx*ny]-image[ix+iy*nx+izm*nx*ny])*scale[2]);
					if (vg>val) {
						val = vg;
						dir = 2;
					}
					// Each diagonal difference takes the voxel one step along two axes with the
					// listed signs minus the voxel one step the opposite way, so every direction
					// is measured over the same symmetric two-step span.
					vg = Math.abs(
							(image[ixp+iyp*nx+iz*nx*ny]-image[ixm+iym*nx+iz*nx*ny])*scale[3]);
					if (vg>val) {
						val = vg;
						dir = 3;
					}
					vg = Math.abs(
							(image[ixp+iym*nx+iz*nx*ny]-image[ixm+iyp*nx+iz*nx*ny])*scale[4]);
					if (vg>val) {
						val = vg;
						dir = 4;
					}
					vg = Math.abs(
							(image[ixp+iy*nx+izp*nx*ny]-image[ixm+iy*nx+izm*nx*ny])*scale[5]);
					if (vg>val) {
						val = vg;
						dir = 5;
					}
					vg = Math.abs(
							(image[ixp+iy*nx+izm*nx*ny]-image[ixm+iy*nx+izp*nx*ny])*scale[6]);
					if (vg>val) {
						val = vg;
						dir = 6;
					}
					vg = Math.abs(
							(image[ix+iyp*nx+izp*nx*ny]-image[ix+iym*nx+izm*nx*ny])*scale[7]);
					if (vg>val) {
						val = vg;
						dir = 7;
					}
					vg = Math.abs(
							(image[ix+iyp*nx+izm*nx*ny]-image[ix+iym*nx+izp*nx*ny])*scale[8]);
					if (vg>val) {
						val = vg;
						dir = 8;
					}
					vg = Math.abs(
							(image[ixp+iyp*nx+izp*nx*ny]-image[ixm+iym*nx+izm*nx*ny])*scale[9]);
					if (vg>val) {
						val = vg;
						dir = 9;
					}
					vg = Math.abs(
							(image[ixp+iyp*nx+izm*nx*ny]-image[ixm+iym*nx+izp*nx*ny])*scale[10]);
					if (vg>val) {
						val = vg;
						dir = 10;
					}
					vg = Math.abs(
							(image[ixp+iym*nx+izp*nx*ny]-image[ixm+iyp*nx+izm*nx*ny])*scale[11]);
					if (vg>val) {
						val = vg;
						dir = 11;
					}
					vg = Math.abs(
							(image[ixp+iym*nx+izm*nx*ny]-image[ixm+iyp*nx+izp*nx*ny])*scale[12]);
					if (vg>val) {
						val = vg;
						dir = 12;
					}
					// When suppress is false, val is stored unchanged and dir has no further use.
					if (suppress) {
						vl = vg = 0;
						// Non-maximum test along the winning direction: vl and vg are one-sided
						// differences from the centre voxel to the voxel two steps ahead and two
						// steps behind, scaled as the central difference was.
						switch (dir) {
						case 0:
							vl = Math.abs(
									(image[ixp2+iy*nx+iz*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[0]);
							vg = Math.abs(
									(image[ixm2+iy*nx+iz*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[0]);
							break;
						case 1:
							vl = Math.abs(
									(image[ix+iyp2*nx+iz*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[1]);
							vg = Math.abs(
									(image[ix+iym2*nx+iz*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[1]);
							break;
						case 2:
							vl = Math.abs(
									(image[ix+iy*nx+izp2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[2]);
							vg = Math.abs(
									(image[ix+iy*nx+izm2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[2]);
							break;
						case 3:
							vl = Math.abs(
									(image[ixp2+iyp2*nx+iz*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[3]);
							vg = Math.abs(
									(image[ixm2+iym2*nx+iz*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[3]);
							break;
						case 4:
							vl = Math.abs(
									(image[ixp2+iym2*nx+iz*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[4]);
							vg = Math.abs(
									(image[ixm2+iyp2*nx+iz*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[4]);
							break;
						case 5:
							vl = Math.abs(
									(image[ixp2+iy*nx+izp2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[5]);
							vg = Math.abs(
									(image[ixm2+iy*nx+izm2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[5]);
							break;
						case 6:
							vl = Math.abs(
									(image[ixp2+iy*nx+izm2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[6]);
							vg = Math.abs(
									(image[ixm2+iy*nx+izp2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[6]);
							break;
						case 7:
							vl = Math.abs(
									(image[ix+iyp2*nx+izp2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[7]);
							vg = Math.abs(
									(image[ix+iym2*nx+izm2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[7]);
							break;
						case 8:
							vl = Math.abs(
									(image[ix+iyp2*nx+izm2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[8]);
							vg = Math.abs(
									(image[ix+iym2*nx+izp2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[8]);
							break;
						case 9:
							vl = Math.abs(
									(image[ixp2+iyp2*nx+izp2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[9]);
							vg = Math.abs(
									(image[ixm2+iym2*nx+izm2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[9]);
							break;
						case 10:
							vl = Math.abs(
									(image[ixp2+iyp2*nx+izm2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[10]);
							vg = Math.abs(
									(image[ixm2+iym2*nx+izp2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[10]);
							break;
						case 11:
							vl = Math.abs(
									(image[ixp2+iym2*nx+izp2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[11]);
							vg = Math.abs(
									(image[ixm2+iyp2*nx+izm2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[11]);
							break;
						case 12:
							// Case 12 measures vl on the minus-x end and vg on the plus-x end, the
							// reverse of cases 9 to 11; the test below treats the two ends alike,
							// so the order does not change the outcome.
							vl = Math.abs(
									(image[ixm2+iyp2*nx+izp2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[12]);
							vg = Math.abs(
									(image[ixp2+iym2*nx+izm2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[12]);
							break;
						}
						// The voxel survives when val is at least both one-sided differences from
						// the centre, so ties keep it. Example along x only, dx=1, values 0, 2, 6,
						// 10, 12 at ix 0 to 4, at ix=2: val=|10-2|*0.5=4, vl=|12-6|*0.5=3,
						// vg=|0-6|*0.5=3, so 4 is kept. At a far face ixp2 clamps to ix and vl
						// becomes 0.
						if (val < vl || val < vg) {
							imageG[ix+iy*nx+iz*nx*ny] = 0;
						} else {
							imageG[ix+iy*nx+iz*nx*ny] = val;
						}
					} else {
						imageG[ix+iy*nx+iz*nx*ny] = val;
					}
				}
			}
		}
		// Each entry is either the winning scaled magnitude or 0, never negative, since every term
		// passes through Math.abs.
		return imageG;
	}

	// canny 3D edge
	public static float[] canny3DEdge(int nx, int ny, int nz, float[] image, double dx, double dy,
			double dz, boolean suppress ) {
		// Same 13-direction scan and suppression as the double overload; float samples are
		// promoted to double for the arithmetic, and val is cast to float only when stored.
		float imageG[] = new float[image.length];
		double[] scale =  new double[13];
		scale[0] = 1.0/(2.0*dx);
		scale[1] = 1.0/(2.0*dy);
		scale[2] = 1.0/(2.0*dz);
		scale[3] = 1.0/(2.0*Math.sqrt(dx*dx+dy*dy));
		scale[4] = scale[3];
		scale[5] = 1.0/(2.0*Math.sqrt(dx*dx+dz*dz));
		scale[6] = scale[5];
		scale[7] = 1.0/(2.0*Math.sqrt(dy*dy+dz*dz));
		scale[8] = scale[7];
		scale[9] = 1.0/(2.0*Math.sqrt(dx*dx+dy*dy+dz*dz));
		scale[10] = scale[11] = scale[12] = scale[9];
		double val = 0, vl = 0, vg = 0;
		int ix;
		int iy;
		int iz;
		int dir = 0;
		int ixm,ixp,ixm2,ixp2;
		int iym,iyp,iym2,iyp2;
		int izm,izp,izm2,izp2;

		for (ix=0; ix<nx; ix++) {
			// Clamping at the faces works as in the double overload, so a one-voxel-thick axis
			// contributes no difference along it.
			ixp = Math.min(ix+1,nx-1);
			ixm = Math.max(ix-1,0);
			ixp2 = Math.min(ix+2,nx-1);
			ixm2 = Math.max(ix-2,0);
			for (iy=0; iy<ny; iy++) {
				iyp = Math.min(iy+1,ny-1);
				iym = Math.max(iy-1,0);
				iyp2 = Math.min(iy+2,ny-1);
				iym2 = Math.max(iy-2,0);
				for (iz=0; iz<nz; iz++) {
					izp = Math.min(iz+1,nz-1);
					izm = Math.max(iz-1,0);
					izp2 = Math.min(iz+2,nz-1);
					izm2 = Math.max(iz-2,0);
					dir = 0;
					// The seed and strict greater-than updates mean the lowest-numbered direction
					// wins any tie, which then selects the suppression case below.
					val = vg = Math.abs(
							(image[ixp+iy*nx+iz*nx*ny]-image[ixm+iy*nx+iz*nx*ny])*scale[0]);
					vg = Math.abs(
							(image[ix+iyp*nx+iz*nx*ny]-image[ix+iym*nx+iz*nx*ny])*scale[1]);
					if (vg>val) {
						val = vg;
						dir = 1;
					}
					vg = Math.abs(
							(image[ix+iy*nx+izp*nx*ny]-image[ix+iy*nx+izm*nx*ny])*scale[2]);
					if (vg>val) {
						val = vg;
						dir = 2;
					}
					vg = Math.abs(
							(image[ixp+iyp*nx+iz*nx*ny]-image[ixm+iym*nx+iz*nx*ny])*scale[3]);
					if (vg>val) {
						val = vg;
						dir = 3;
					}
					vg = Math.abs(
							(image[ixp+iym*nx+iz*nx*ny]-image[ixm+iyp*nx+iz*nx*ny])*scale[4]);
					if (vg>val) {
						val = vg;
						dir = 4;
					}
					vg = Math.abs(
							(image[ixp+iy*nx+izp*nx*ny]-image[ixm+iy*nx+izm*nx*ny])*scale[5]);
					if (vg>val) {
						val = vg;
						dir = 5;
					}
					vg = Math.abs(
							(image[ixp+iy*nx+izm*nx*ny]-image[ixm+iy*nx+izp*nx*ny])*scale[6]);
					if (vg>val) {
						val = vg;
						dir = 6;
					}
					vg = Math.abs(
							(image[ix+iyp*nx+izp*nx*ny]-image[ix+iym*nx+izm*nx*ny])*scale[7]);
					if (vg>val) {
						val = vg;
						dir = 7;
					}
					vg = Math.abs(
							(image[ix+iyp*nx+izm*nx*ny]-image[ix+iym*nx+izp*nx*ny])*scale[8]);
					if (vg>val) {
						val = vg;
						dir = 8;
					}
					vg = Math.abs(
							(image[ixp+iyp*nx+izp*nx*ny]-image[ixm+iym*nx+izm*nx*ny])*scale[9]);
					if (vg>val) {
						val = vg;
						dir = 9;
					}
					vg = Math.abs(
							(image[ixp+iyp*nx+izm*nx*ny]-image[ixm+iym*nx+izp*nx*ny])*scale[10]);
					if (vg>val) {
						val = vg;
						dir = 10;
					}
					vg = Math.abs(
							(image[ixp+iym*nx+izp*nx*ny]-image[ixm+iyp*nx+izm*nx*ny])*scale[11]);
					if (vg>val) {
						val = vg;
						dir = 11;
					}
					vg = Math.abs(
							(image[ixp+iym*nx+izm*nx*ny]-image[ixm+iyp*nx+izp*nx*ny])*scale[12]);
					if (vg>val) {
						val = vg;
						dir = 12;
					}
					// The suppression cases match the double overload point for point; only the
					// store converts to float.
					if (suppress) {
						vl = vg = 0;
						switch (dir) {
						case 0:
							vl = Math.abs(
									(image[ixp2+iy*nx+iz*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[0]);
							vg = Math.abs(
									(image[ixm2+iy*nx+iz*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[0]);
							break;
						case 1:
							vl = Math.abs(
									(image[ix+iyp2*nx+iz*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[1]);
							vg = Math.abs(
									(image[ix+iym2*nx+iz*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[1]);
							break;
						case 2:
							vl = Math.abs(
									(image[ix+iy*nx+izp2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[2]);
							vg = Math.abs(
									(image[ix+iy*nx+izm2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[2]);
							break;
						case 3:
							vl = Math.abs(
									(image[ixp2+iyp2*nx+iz*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[3]);
							vg = Math.abs(
									(image[ixm2+iym2*nx+iz*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[3]);
							break;
						case 4:
							vl = Math.abs(
									(image[ixp2+iym2*nx+iz*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[4]);
							vg = Math.abs(
									(image[ixm2+iyp2*nx+iz*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[4]);
							break;
						case 5:
							vl = Math.abs(
									(image[ixp2+iy*nx+izp2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[5]);
							vg = Math.abs(
									(image[ixm2+iy*nx+izm2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[5]);
							break;
						case 6:
							vl = Math.abs(
									(image[ixp2+iy*nx+izm2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[6]);
							vg = Math.abs(
									(image[ixm2+iy*nx+izp2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[6]);
							break;
						case 7:
							vl = Math.abs(
									(image[ix+iyp2*nx+izp2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[7]);
							vg = Math.abs(
									(image[ix+iym2*nx+izm2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[7]);
							break;
						case 8:
							vl = Math.abs(
									(image[ix+iyp2*nx+izm2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[8]);
							vg = Math.abs(
									(image[ix+iym2*nx+izp2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[8]);
							break;
						case 9:
							vl = Math.abs(
									(image[ixp2+iyp2*nx+izp2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[9]);
							vg = Math.abs(
									(image[ixm2+iym2*nx+izm2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[9]);
							break;
						case 10:
							vl = Math.abs(
									(image[ixp2+iyp2*nx+izm2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[10]);
							vg = Math.abs(
									(image[ixm2+iym2*nx+izp2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[10]);
							break;
						case 11:
							vl = Math.abs(
									(image[ixp2+iym2*nx+izp2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[11]);
							vg = Math.abs(
									(image[ixm2+iyp2*nx+izm2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[11]);
							break;
						case 12:
							vl = Math.abs(
									(image[ixm2+iyp2*nx+izp2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[12]);
							vg = Math.abs(
									(image[ixp2+iym2*nx+izm2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[12]);
							break;
						}
						// Equality keeps the voxel, so a plateau of equal magnitudes along the
						// winning direction is not thinned.
						if (val < vl || val < vg) {
							imageG[ix+iy*nx+iz*nx*ny] = 0;
						} else {
							imageG[ix+iy*nx+iz*nx*ny] = (float)val;
						}
					} else {
						imageG[ix+iy*nx+iz*nx*ny] = (float)val;
					}
				}
			}
		}
		return imageG;
	}

	// canny 3D edge
	// returns gradient, orientaion angle and polar angle
	public static float[][] canny3DEdge(int nx, int ny, int nz, float[] image, double dx, double dy,
			double dz, boolean ogrnt, boolean suppress ) {
		// Runs the float suppressing scan and can also produce two angle volumes; the suppress
		// flag affects only imageG, while the angles come from unsmoothed raw differences of the
		// input.
		float imageG[] = new float[image.length];
		double[] scale =  new double[13];
		scale[0] = 1.0/(2.0*dx);
		scale[1] = 1.0/(2.0*dy);
		scale[2] = 1.0/(2.0*dz);
		scale[3] = 1.0/(2.0*Math.sqrt(dx*dx+dy*dy));
		scale[4] = scale[3];
		scale[5] = 1.0/(2.0*Math.sqrt(dx*dx+dz*dz));
		scale[6] = scale[5];
		scale[7] = 1.0/(2.0*Math.sqrt(dy*dy+dz*dz));
		scale[8] = scale[7];
		scale[9] = 1.0/(2.0*Math.sqrt(dx*dx+dy*dy+dz*dz));
		scale[10] = scale[11] = scale[12] = scale[9];
		double val = 0, vl = 0, vg = 0;
		int ix;
		int iy;
		int iz;
		int dir = 0;
		int ixm,ixp,ixm2,ixp2;
		int iym,iyp,iym2,iyp2;
		int izm,izp,izm2,izp2;

		for (ix=0; ix<nx; ix++) {
			// Neighbour indices clamp to the volume as in the plain overloads, so face voxels use
			// one-sided differences in the magnitude pass.
			ixp = Math.min(ix+1,nx-1);
			ixm = Math.max(ix-1,0);
			ixp2 = Math.min(ix+2,nx-1);
			ixm2 = Math.max(ix-2,0);
			for (iy=0; iy<ny; iy++) {
				iyp = Math.min(iy+1,ny-1);
				iym = Math.max(iy-1,0);
				iyp2 = Math.min(iy+2,ny-1);
				iym2 = Math.max(iy-2,0);
				for (iz=0; iz<nz; iz++) {
					izp = Math.min(iz+1,nz-1);
					izm = Math.max(iz-1,0);
					izp2 = Math.min(iz+2,nz-1);
					izm2 = Math.max(iz-2,0);
					dir = 0;
					// The magnitude pass is identical to the float overload without angles, so
					// both give the same imageG for the same input and suppress flag.
					val = vg = Math.abs(
							(image[ixp+iy*nx+iz*nx*ny]-image[ixm+iy*nx+iz*nx*ny])*scale[0]);
					vg = Math.abs(
							(image[ix+iyp*nx+iz*nx*ny]-image[ix+iym*nx+iz*nx*ny])*scale[1]);
					if (vg>val) {
						val = vg;
						dir = 1;
					}
					vg = Math.abs(
							(image[ix+iy*nx+izp*nx*ny]-image[ix+iy*nx+izm*nx*ny])*scale[2]);
					if (vg>val) {
						val = vg;
						dir = 2;
					}
					vg = Math.abs(
							(image[ixp+iyp*nx+iz*nx*ny]-image[ixm+iym*nx+iz*nx*ny])*scale[3]);
					if (vg>val) {
						val = vg;
						dir = 3;
					}
					vg = Math.abs(
							(image[ixp+iym*nx+iz*nx*ny]-image[ixm+iyp*nx+iz*nx*ny])*scale[4]);
					if (vg>val) {
						val = vg;
						dir = 4;
					}
					vg = Math.abs(
							(image[ixp+iy*nx+izp*nx*ny]-image[ixm+iy*nx+izm*nx*ny])*scale[5]);
					if (vg>val) {
						val = vg;
						dir = 5;
					}
					vg = Math.abs(
							(image[ixp+iy*nx+izm*nx*ny]-image[ixm+iy*nx+izp*nx*ny])*scale[6]);
					if (vg>val) {
						val = vg;
						dir = 6;
					}
					vg = Math.abs(
							(image[ix+iyp*nx+izp*nx*ny]-image[ix+iym*nx+izm*nx*ny])*scale[7]);
					if (vg>val) {
						val = vg;
						dir = 7;
					}
					vg = Math.abs(
							(image[ix+iyp*nx+izm*nx*ny]-image[ix+iym*nx+izp*nx*ny])*scale[8]);
					if (vg>val) {
						val = vg;
						dir = 8;
					}
					vg = Math.abs(
							(image[ixp+iyp*nx+izp*nx*ny]-image[ixm+iym*nx+izm*nx*ny])*scale[9]);
					if (vg>val) {
						val = vg;
						dir = 9;
					}
					vg = Math.abs(
							(image[ixp+iyp*nx+izm*nx*ny]-image[ixm+iym*nx+izp*nx*ny])*scale[10]);
					if (vg>val) {
						val = vg;
						dir = 10;
					}
					vg = Math.abs(
							(image[ixp+iym*nx+izp*nx*ny]-image[ixm+iyp*nx+izm*nx*ny])*scale[11]);
					if (vg>val) {
						val = vg;
						dir = 11;
					}
					vg = Math.abs(
							(image[ixp+iym*nx+izm*nx*ny]-image[ixm+iyp*nx+izp*nx*ny])*scale[12]);
					if (vg>val) {
						val = vg;
						dir = 12;
					}
					if (suppress) {
						vl = vg = 0;
						// The switch covers every value dir can take, 0 to 12.
						switch (dir) {
						case 0:
							vl = Math.abs(
									(image[ixp2+iy*nx+iz*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[0]);
							vg = Math.abs(
									(image[ixm2+iy*nx+iz*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[0]);
							break;
						case 1:
							vl = Math.abs(
									(image[ix+iyp2*nx+iz*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[1]);
							vg = Math.abs(
									(image[ix+iym2*nx+iz*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[1]);
							break;
						case 2:
							vl = Math.abs(
									(image[ix+iy*nx+izp2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[2]);
							vg = Math.abs(
									(image[ix+iy*nx+izm2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[2]);
							break;
						case 3:
							vl = Math.abs(
									(image[ixp2+iyp2*nx+iz*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[3]);
							vg = Math.abs(
									(image[ixm2+iym2*nx+iz*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[3]);
							break;
						case 4:
							vl = Math.abs(
									(image[ixp2+iym2*nx+iz*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[4]);
							vg = Math.abs(
									(image[ixm2+iyp2*nx+iz*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[4]);
							break;
						case 5:
							vl = Math.abs(
									(image[ixp2+iy*nx+izp2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[5]);
							vg = Math.abs(
									(image[ixm2+iy*nx+izm2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[5]);
							break;
						case 6:
							vl = Math.abs(
									(image[ixp2+iy*nx+izm2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[6]);
							vg = Math.abs(
									(image[ixm2+iy*nx+izp2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[6]);
							break;
						case 7:
							vl = Math.abs(
									(image[ix+iyp2*nx+izp2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[7]);
							vg = Math.abs(
									(image[ix+iym2*nx+izm2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[7]);
							break;
						case 8:
							vl = Math.abs(
									(image[ix+iyp2*nx+izm2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[8]);
							vg = Math.abs(
									(image[ix+iym2*nx+izp2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[8]);
							break;
						case 9:
							vl = Math.abs(
									(image[ixp2+iyp2*nx+izp2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[9]);
							vg = Math.abs(
									(image[ixm2+iym2*nx+izm2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[9]);
							break;
						case 10:
							vl = Math.abs(
									(image[ixp2+iyp2*nx+izm2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[10]);
							vg = Math.abs(
									(image[ixm2+iym2*nx+izp2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[10]);
							break;
						case 11:
							vl = Math.abs(
									(image[ixp2+iym2*nx+izp2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[11]);
							vg = Math.abs(
									(image[ixm2+iyp2*nx+izm2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[11]);
							break;
						case 12:
							vl = Math.abs(
									(image[ixm2+iyp2*nx+izp2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[12]);
							vg = Math.abs(
									(image[ixp2+iym2*nx+izm2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[12]);
							break;
						}
						// A voxel is zeroed only when a two-step neighbour difference along its
						// winning direction is strictly larger than its own magnitude.
						if (val < vl || val < vg) {
							imageG[ix+iy*nx+iz*nx*ny] = 0;
						} else {
							imageG[ix+iy*nx+iz*nx*ny] = (float)val;
						}
					} else {
						imageG[ix+iy*nx+iz*nx*ny] = (float)val;
					}
				}
			}
		}
		// now compute orientation and polar angle if desired
		float imageTN[] = null;
		// imageTN and imageTP stay null unless ogrnt is set, so slots 1 and 2 of the returned
		// array may be null.
		float imageTP[] = null;
		if (ogrnt) {
			imageTN = new float[nx*ny*nz];
			imageTP = new float[nx*ny*nz];
			// Only interior voxels (1 to n-2 on each axis) get angles; face voxels keep the 0 new
			// arrays start with, and if any dimension is below 3 both arrays stay all zero. These
			// differences are not scaled by spacing or halved.
			for (iz=1; iz<nz-1; iz++) {
				for (iy=1; iy<ny-1; iy++) {
					for (ix=1; ix<nx-1; ix++) {
						double dxp = image[ix+1+iy*nx+iz*nx*ny]-image[ix-1+iy*nx+iz*nx*ny];
						double dyp = image[ix+(iy+1)*nx+iz*nx*ny]-image[ix+(iy-1)*nx+iz*nx*ny];
						double dzp = image[ix+iy*nx+(iz+1)*nx*ny]-image[ix+iy*nx+(iz-1)*nx*ny];
						// Dividing by the norm makes (dnx, dny, dnz) a unit vector, which keeps
						// the acos argument within [-1, 1]; acos gives the angle from the +z axis
						// in [0, pi]. Example: differences (3, 0, 4) give norm 5, dnz=0.8 and a
						// polar angle of about 0.6435.
						double norm = Math.sqrt(dxp*dxp+dyp*dyp+dzp*dzp);
						double dnx = dxp/norm; 
						double dny = dyp/norm; 
						double dnz = dzp/norm;
						// The azimuth comes from xMath.atan with the y component first and the x
						// component second.
						imageTN[ix+iy*nx+iz*nx*ny] = (float)xMath.atan(dny,dnx);
						imageTP[ix+iy*nx+iz*nx*ny] = (float)Math.acos(dnz);
					}
				}
			}
		}
		// Returns {magnitude, azimuth, polar} in that order; runCanny3D relies on that order.
		return new float[][] {imageG, imageTN, imageTP};
	}

	// canny 3D edge
	// returns gradient, orientaion angle and polar angle
	public static double[][] canny3DEdge(int nx, int ny, int nz, double[] image, double dx, double dy,
			double dz, boolean ogrnt, boolean suppress ) {
		// Double twin of the float angle overload: same magnitude scan, suppression and
		// interior-only angle pass, with no float casts.
		double imageG[] = new double[image.length];
		double[] scale =  new double[13];
		scale[0] = 1.0/(2.0*dx);
		scale[1] = 1.0/(2.0*dy);
		scale[2] = 1.0/(2.0*dz);
		scale[3] = 1.0/(2.0*Math.sqrt(dx*dx+dy*dy));
		scale[4] = scale[3];
		scale[5] = 1.0/(2.0*Math.sqrt(dx*dx+dz*dz));
		scale[6] = scale[5];
		scale[7] = 1.0/(2.0*Math.sqrt(dy*dy+dz*dz));
		scale[8] = scale[7];
		scale[9] = 1.0/(2.0*Math.sqrt(dx*dx+dy*dy+dz*dz));
		scale[10] = scale[11] = scale[12] = scale[9];
		double val = 0, vl = 0, vg = 0;
		int ix;
		int iy;
		int iz;
		int dir = 0;
		int ixm,ixp,ixm2,ixp2;
		int iym,iyp,iym2,iyp2;
		int izm,izp,izm2,izp2;

		for (ix=0; ix<nx; ix++) {
			// Face voxels use clamped neighbours in the magnitude pass, but the angle pass below
			// skips them.
			ixp = Math.min(ix+1,nx-1);
			ixm = Math.max(ix-1,0);
			ixp2 = Math.min(ix+2,nx-1);
			ixm2 = Math.max(ix-2,0);
			for (iy=0; iy<ny; iy++) {
				iyp = Math.min(iy+1,ny-1);
				iym = Math.max(iy-1,0);
				iyp2 = Math.min(iy+2,ny-1);
				iym2 = Math.max(iy-2,0);
				for (iz=0; iz<nz; iz++) {
					izp = Math.min(iz+1,nz-1);
					izm = Math.max(iz-1,0);
					izp2 = Math.min(iz+2,nz-1);
					izm2 = Math.max(iz-2,0);
					dir = 0;
					// The x-axis magnitude seeds the comparison, so when all directions are equal
					// dir is 0 and the x-axis suppression case is used.
					val = vg = Math.abs(
							(image[ixp+iy*nx+iz*nx*ny]-image[ixm+iy*nx+iz*nx*ny])*scale[0]);
					vg = Math.abs(
							(image[ix+iyp*nx+iz*nx*ny]-image[ix+iym*nx+iz*nx*ny])*scale[1]);
					if (vg>val) {
						val = vg;
						dir = 1;
					}
					vg = Math.abs(
							(image[ix+iy*nx+izp*nx*ny]-image[ix+iy*nx+izm*nx*ny])*scale[2]);
					if (vg>val) {
						val = vg;
						dir = 2;
					}
					vg = Math.abs(
							(image[ixp+iyp*nx+iz*nx*ny]-image[ixm+iym*nx+iz*nx*ny])*scale[3]);
					if (vg>val) {
						val = vg;
						dir = 3;
					}
					vg = Math.abs(
							(image[ixp+iym*nx+iz*nx*ny]-image[ixm+iyp*nx+iz*nx*ny])*scale[4]);
					if (vg>val) {
						val = vg;
						dir = 4;
					}
					vg = Math.abs(
							(image[ixp+iy*nx+izp*nx*ny]-image[ixm+iy*nx+izm*nx*ny])*scale[5]);
					if (vg>val) {
						val = vg;
						dir = 5;
					}
					vg = Math.abs(
							(image[ixp+iy*nx+izm*nx*ny]-image[ixm+iy*nx+izp*nx*ny])*scale[6]);
					if (vg>val) {
						val = vg;
						dir = 6;
					}
					vg = Math.abs(
							(image[ix+iyp*nx+izp*nx*ny]-image[ix+iym*nx+izm*nx*ny])*scale[7]);
					if (vg>val) {
						val = vg;
						dir = 7;
					}
					vg = Math.abs(
							(image[ix+iyp*nx+izm*nx*ny]-image[ix+iym*nx+izp*nx*ny])*scale[8]);
					if (vg>val) {
						val = vg;
						dir = 8;
					}
					vg = Math.abs(
							(image[ixp+iyp*nx+izp*nx*ny]-image[ixm+iym*nx+izm*nx*ny])*scale[9]);
					if (vg>val) {
						val = vg;
						dir = 9;
					}
					vg = Math.abs(
							(image[ixp+iyp*nx+izm*nx*ny]-image[ixm+iym*nx+izp*nx*ny])*scale[10]);
					if (vg>val) {
						val = vg;
						dir = 10;
					}
					vg = Math.abs(
							(image[ixp+iym*nx+izp*nx*ny]-image[ixm+iyp*nx+izm*nx*ny])*scale[11]);
					if (vg>val) {
						val = vg;
						dir = 11;
					}
					vg = Math.abs(
							(image[ixp+iym*nx+izm*nx*ny]-image[ixm+iyp*nx+izp*nx*ny])*scale[12]);
					if (vg>val) {
						val = vg;
						dir = 12;
					}
					if (suppress) {
						vl = vg = 0;
						// Each case compares the centre with the voxels two steps ahead and two
						// steps behind along dir, clamped at the faces.
						switch (dir) {
						case 0:
							vl = Math.abs(
									(image[ixp2+iy*nx+iz*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[0]);
							vg = Math.abs(
									(image[ixm2+iy*nx+iz*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[0]);
							break;
						case 1:
							vl = Math.abs(
									(image[ix+iyp2*nx+iz*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[1]);
							vg = Math.abs(
									(image[ix+iym2*nx+iz*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[1]);
							break;
						case 2:
							vl = Math.abs(
									(image[ix+iy*nx+izp2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[2]);
							vg = Math.abs(
									(image[ix+iy*nx+izm2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[2]);
							break;
						case 3:
							vl = Math.abs(
									(image[ixp2+iyp2*nx+iz*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[3]);
							vg = Math.abs(
									(image[ixm2+iym2*nx+iz*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[3]);
							break;
						case 4:
							vl = Math.abs(
									(image[ixp2+iym2*nx+iz*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[4]);
							vg = Math.abs(
									(image[ixm2+iyp2*nx+iz*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[4]);
							break;
						case 5:
							vl = Math.abs(
									(image[ixp2+iy*nx+izp2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[5]);
							vg = Math.abs(
									(image[ixm2+iy*nx+izm2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[5]);
							break;
						case 6:
							vl = Math.abs(
									(image[ixp2+iy*nx+izm2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[6]);
							vg = Math.abs(
									(image[ixm2+iy*nx+izp2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[6]);
							break;
						case 7:
							vl = Math.abs(
									(image[ix+iyp2*nx+izp2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[7]);
							vg = Math.abs(
									(image[ix+iym2*nx+izm2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[7]);
							break;
						case 8:
							vl = Math.abs(
									(image[ix+iyp2*nx+izm2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[8]);
							vg = Math.abs(
									(image[ix+iym2*nx+izp2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[8]);
							break;
						case 9:
							vl = Math.abs(
									(image[ixp2+iyp2*nx+izp2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[9]);
							vg = Math.abs(
									(image[ixm2+iym2*nx+izm2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[9]);
							break;
						case 10:
							vl = Math.abs(
									(image[ixp2+iyp2*nx+izm2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[10]);
							vg = Math.abs(
									(image[ixm2+iym2*nx+izp2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[10]);
							break;
						case 11:
							vl = Math.abs(
									(image[ixp2+iym2*nx+izp2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[11]);
							vg = Math.abs(
									(image[ixm2+iyp2*nx+izm2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[11]);
							break;
						case 12:
							vl = Math.abs(
									(image[ixm2+iyp2*nx+izp2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[12]);
							vg = Math.abs(
									(image[ixp2+iym2*nx+izm2*nx*ny]-image[ix+iy*nx+iz*nx*ny])*scale[12]);
							break;
						}
						// The kept value is the magnitude of the winning direction, not a combined
						// gradient length.
						if (val < vl || val < vg) {
							imageG[ix+iy*nx+iz*nx*ny] = 0;
						} else {
							imageG[ix+iy*nx+iz*nx*ny] = val;
						}
					} else {
						imageG[ix+iy*nx+iz*nx*ny] = val;
					}
				}
			}
		}
		// now compute orientation and polar angle if desired
		double imageTN[] = null;
		// Without ogrnt both angle slots of the result are null.
		double imageTP[] = null;
		if (ogrnt) {
			imageTN = new double[nx*ny*nz];
			imageTP = new double[nx*ny*nz];
			// The angle loops run z outermost, unlike the magnitude loops, but each voxel is
			// written once, so the order does not affect the result.
			for (iz=1; iz<nz-1; iz++) {
				for (iy=1; iy<ny-1; iy++) {
					for (ix=1; ix<nx-1; ix++) {
						double dxp = image[ix+1+iy*nx+iz*nx*ny]-image[ix-1+iy*nx+iz*nx*ny];
						double dyp = image[ix+(iy+1)*nx+iz*nx*ny]-image[ix+(iy-1)*nx+iz*nx*ny];
						double dzp = image[ix+iy*nx+(iz+1)*nx*ny]-image[ix+iy*nx+(iz-1)*nx*ny];
						// The normalised components feed xMath.atan and Math.acos, and acos gives
						// the polar angle in [0, pi].
						double norm = Math.sqrt(dxp*dxp+dyp*dyp+dzp*dzp);
						double dnx = dxp/norm; 
						double dny = dyp/norm; 
						double dnz = dzp/norm;
						imageTN[ix+iy*nx+iz*nx*ny] = xMath.atan(dny,dnx);
						imageTP[ix+iy*nx+iz*nx*ny] = Math.acos(dnz);
					}
				}
			}
		}
		// The three arrays come back in the order magnitude, azimuth, polar.
		return new double[][] {imageG, imageTN, imageTP};
	}

	// canny 3D edge
	// returns gradient, orientaion angle and polar angle
	// image is in rectangular array
	public static float[][][] canny3DEdge(int nx, int ny, int nz, float[][] image, double dx, double dy,
			double dz, boolean ogrnt, boolean suppress ) {
		// The volume is nz slices of nx*ny values, z picking the slice and ix+iy*nx the voxel.
		// imageG copies the outer length and the first slice's length, so image needs at least nz
		// slices, each at least nx*ny long.
		float imageG[][] = new float[image.length][image[0].length];
		double[] scale =  new double[13];
		scale[0] = 1.0/(2.0*dx);
		scale[1] = 1.0/(2.0*dy);
		scale[2] = 1.0/(2.0*dz);
		scale[3] = 1.0/(2.0*Math.sqrt(dx*dx+dy*dy));
		scale[4] = scale[3];
		scale[5] = 1.0/(2.0*Math.sqrt(dx*dx+dz*dz));
		scale[6] = scale[5];
		scale[7] = 1.0/(2.0*Math.sqrt(dy*dy+dz*dz));
		scale[8] = scale[7];
		scale[9] = 1.0/(2.0*Math.sqrt(dx*dx+dy*dy+dz*dz));
		scale[10] = scale[11] = scale[12] = scale[9];
		double val = 0, vl = 0, vg = 0;
		int ix;
		int iy;
		int iz;
		int dir = 0;
		int ixm,ixp,ixm2,ixp2;
		int iym,iyp,iym2,iyp2;
		int izm,izp,izm2,izp2;

		for (ix=0; ix<nx; ix++) {
			// Clamped x, y, z indices work as in the flat overloads; z neighbours change the slice
			// index instead of adding nx*ny.
			ixp = Math.min(ix+1,nx-1);
			ixm = Math.max(ix-1,0);
			ixp2 = Math.min(ix+2,nx-1);
			ixm2 = Math.max(ix-2,0);
			for (iy=0; iy<ny; iy++) {
				iyp = Math.min(iy+1,ny-1);
				iym = Math.max(iy-1,0);
				iyp2 = Math.min(iy+2,ny-1);
				iym2 = Math.max(iy-2,0);
				for (iz=0; iz<nz; iz++) {
					izp = Math.min(iz+1,nz-1);
					izm = Math.max(iz-1,0);
					izp2 = Math.min(iz+2,nz-1);
					izm2 = Math.max(iz-2,0);
					dir = 0;
					// Same 13 directions and scale factors as the flat forms, with the z offset
					// moved into the first index.
					val = vg = Math.abs(
							(image[iz][ixp+iy*nx]-image[iz][ixm+iy*nx])*scale[0]);
					vg = Math.abs(
							(image[iz][ix+iyp*nx]-image[iz][ix+iym*nx])*scale[1]);
					if (vg>val) {
						val = vg;
						dir = 1;
					}
					vg = Math.abs(
							(image[izp][ix+iy*nx]-image[izm][ix+iy*nx])*scale[2]);
					if (vg>val) {
						val = vg;
						dir = 2;
					}
					vg = Math.abs(
							(image[iz][ixp+iyp*nx]-image[iz][ixm+iym*nx])*scale[3]);
					if (vg>val) {
						val = vg;
						dir = 3;
					}
					vg = Math.abs(
							(image[iz][ixp+iym*nx]-image[iz][ixm+iyp*nx])*scale[4]);
					if (vg>val) {
						val = vg;
						dir = 4;
					}
					vg = Math.abs(
							(image[izp][ixp+iy*nx]-image[izm][ixm+iy*nx])*scale[5]);
					if (vg>val) {
						val = vg;
						dir = 5;
					}
					// Direction 6 pairs slice izm at ixp with slice izp at ixm, the same two
					// points as the flat form's (ixp, izm) minus (ixm, izp); directions 8, 10 and
					// 12 follow the same pattern.
					vg = Math.abs(
							(image[izm][ixp+iy*nx]-image[izp][ixm+iy*nx])*scale[6]);
					if (vg>val) {
						val = vg;
						dir = 6;
					}
					vg = Math.abs(
							(image[izp][ix+iyp*nx]-image[izm][ix+iym*nx])*scale[7]);
					if (vg>val) {
						val = vg;
						dir = 7;
					}
					vg = Math.abs(
							(image[izm][ix+iyp*nx]-image[izp][ix+iym*nx])*scale[8]);
					if (vg>val) {
						val = vg;
						dir = 8;
					}
					vg = Math.abs(
							(image[izp][ixp+iyp*nx]-image[izm][ixm+iym*nx])*scale[9]);
					if (vg>val) {
						val = vg;
						dir = 9;
					}
					vg = Math.abs(
							(image[izm][ixp+iyp*nx]-image[izp][ixm+iym*nx])*scale[10]);
					if (vg>val) {
						val = vg;
						dir = 10;
					}
					vg = Math.abs(
							(image[izp][ixp+iym*nx]-image[izm][ixm+iyp*nx])*scale[11]);
					if (vg>val) {
						val = vg;
						dir = 11;
					}
					vg = Math.abs(
							(image[izm][ixp+iym*nx]-image[izp][ixm+iyp*nx])*scale[12]);
					if (vg>val) {
						val = vg;
						dir = 12;
					}
					if (suppress) {
						vl = vg = 0;
						// The suppression points are the flat-form points with z moved to the
						// slice index.
						switch (dir) {
						case 0:
							vl = Math.abs(
									(image[iz][ixp2+iy*nx]-image[iz][ix+iy*nx])*scale[0]);
							vg = Math.abs(
									(image[iz][ixm2+iy*nx]-image[iz][ix+iy*nx])*scale[0]);
							break;
						case 1:
							vl = Math.abs(
									(image[iz][ix+iyp2*nx]-image[iz][ix+iy*nx])*scale[1]);
							vg = Math.abs(
									(image[iz][ix+iym2*nx]-image[iz][ix+iy*nx])*scale[1]);
							break;
						case 2:
							vl = Math.abs(
									(image[izp2][ix+iy*nx]-image[iz][ix+iy*nx])*scale[2]);
							vg = Math.abs(
									(image[izm2][ix+iy*nx]-image[iz][ix+iy*nx])*scale[2]);
							break;
						case 3:
							vl = Math.abs(
									(image[iz][ixp2+iyp2*nx]-image[iz][ix+iy*nx])*scale[3]);
							vg = Math.abs(
									(image[iz][ixm2+iym2*nx]-image[iz][ix+iy*nx])*scale[3]);
							break;
						case 4:
							vl = Math.abs(
									(image[iz][ixp2+iym2*nx]-image[iz][ix+iy*nx])*scale[4]);
							vg = Math.abs(
									(image[iz][ixm2+iyp2*nx]-image[iz][ix+iy*nx])*scale[4]);
							break;
						case 5:
							vl = Math.abs(
									(image[izp2][ixp2+iy*nx]-image[iz][ix+iy*nx])*scale[5]);
							vg = Math.abs(
									(image[izm2][ixm2+iy*nx]-image[iz][ix+iy*nx])*scale[5]);
							break;
						case 6:
							vl = Math.abs(
									(image[izm2][ixp2+iy*nx]-image[iz][ix+iy*nx])*scale[6]);
							vg = Math.abs(
									(image[izp2][ixm2+iy*nx]-image[iz][ix+iy*nx])*scale[6]);
							break;
						case 7:
							vl = Math.abs(
									(image[izp2][ix+iyp2*nx]-image[iz][ix+iy*nx])*scale[7]);
							vg = Math.abs(
									(image[izm2][ix+iym2*nx]-image[iz][ix+iy*nx])*scale[7]);
							break;
						case 8:
							vl = Math.abs(
									(image[izm2][ix+iyp2*nx]-image[iz][ix+iy*nx])*scale[8]);
							vg = Math.abs(
									(image[izp2][ix+iym2*nx]-image[iz][ix+iy*nx])*scale[8]);
							break;
						case 9:
							vl = Math.abs(
									(image[izp2][ixp2+iyp2*nx]-image[iz][ix+iy*nx])*scale[9]);
							vg = Math.abs(
									(image[izm2][ixm2+iym2*nx]-image[iz][ix+iy*nx])*scale[9]);
							break;
						case 10:
							vl = Math.abs(
									(image[izm2][ixp2+iyp2*nx]-image[iz][ix+iy*nx])*scale[10]);
							vg = Math.abs(
									(image[izp2][ixm2+iym2*nx]-image[iz][ix+iy*nx])*scale[10]);
							break;
						case 11:
							vl = Math.abs(
									(image[izp2][ixp2+iym2*nx]-image[iz][ix+iy*nx])*scale[11]);
							vg = Math.abs(
									(image[izm2][ixm2+iyp2*nx]-image[iz][ix+iy*nx])*scale[11]);
							break;
						case 12:
							vl = Math.abs(
									(image[izm2][ixp2+iym2*nx]-image[iz][ix+iy*nx])*scale[12]);
							vg = Math.abs(
									(image[izp2][ixm2+iyp2*nx]-image[iz][ix+iy*nx])*scale[12]);
							break;
						}
						// A voxel survives when its magnitude is at least both two-step
						// differences along its winning direction; ties keep it.
						if (val < vl || val < vg) {
							imageG[iz][ix+iy*nx] = 0;
						} else {
							imageG[iz][ix+iy*nx] = (float)val;
						}
					} else {
						imageG[iz][ix+iy*nx] = (float)val;
					}
				}
			}
		}
		// now compute orientation and polar angle if desired
		float imageTN[][] = null;
		float imageTP[][] = null;
		if (ogrnt) {
			// Angle arrays are always nz by nx*ny, whatever the slice lengths of the input.
			imageTN = new float[nz][nx*ny];
			imageTP = new float[nz][nx*ny];
			for (iz=1; iz<nz-1; iz++) {
				for (iy=1; iy<ny-1; iy++) {
					for (ix=1; ix<nx-1; ix++) {
						// Raw unscaled differences as in the flat form; only interior voxels are
						// visited, so neighbouring slices iz-1 and iz+1 always exist.
						double dxp = image[iz][ix+1+iy*nx]-image[iz][ix-1+iy*nx];
						double dyp = image[iz][ix+(iy+1)*nx]-image[iz][ix+(iy-1)*nx];
						double dzp = image[iz+1][ix+iy*nx]-image[iz-1][ix+iy*nx];
						double norm = Math.sqrt(dxp*dxp+dyp*dyp+dzp*dzp);
						double dnx = dxp/norm; 
						double dny = dyp/norm; 
						double dnz = dzp/norm;
						imageTN[iz][ix+iy*nx] = (float)xMath.atan(dny,dnx);
						imageTP[iz][ix+iy*nx] = (float)Math.acos(dnz);
					}
				}
			}
		}
		// Returns {magnitude slices, azimuth slices, polar slices}; the last two are null without
		// ogrnt.
		return new float[][][] {imageG, imageTN, imageTP};
	}

	// canny 3D edge
	// returns gradient, orientaion angle and polar angle
	// image is in rectangular array
	public static double[][][] canny3DEdge(int nx, int ny, int nz, double[][] image, double dx, double dy,
			double dz, boolean ogrnt, boolean suppress ) {
		// Double twin of the sliced float overload, with the same shape rules: at least nz slices,
		// each at least nx*ny long.
		double imageG[][] = new double[image.length][image[0].length];
		double[] scale =  new double[13];
		scale[0] = 1.0/(2.0*dx);
		scale[1] = 1.0/(2.0*dy);
		scale[2] = 1.0/(2.0*dz);
		scale[3] = 1.0/(2.0*Math.sqrt(dx*dx+dy*dy));
		scale[4] = scale[3];
		scale[5] = 1.0/(2.0*Math.sqrt(dx*dx+dz*dz));
		scale[6] = scale[5];
		scale[7] = 1.0/(2.0*Math.sqrt(dy*dy+dz*dz));
		scale[8] = scale[7];
		scale[9] = 1.0/(2.0*Math.sqrt(dx*dx+dy*dy+dz*dz));
		scale[10] = scale[11] = scale[12] = scale[9];
		double val = 0, vl = 0, vg = 0;
		int ix;
		int iy;
		int iz;
		int dir = 0;
		int ixm,ixp,ixm2,ixp2;
		int iym,iyp,iym2,iyp2;
		int izm,izp,izm2,izp2;

		for (ix=0; ix<nx; ix++) {
			// Neighbour indices clamp at the faces exactly as in the flat forms.
			ixp = Math.min(ix+1,nx-1);
			ixm = Math.max(ix-1,0);
			ixp2 = Math.min(ix+2,nx-1);
			ixm2 = Math.max(ix-2,0);
			for (iy=0; iy<ny; iy++) {
				iyp = Math.min(iy+1,ny-1);
				iym = Math.max(iy-1,0);
				iyp2 = Math.min(iy+2,ny-1);
				iym2 = Math.max(iy-2,0);
				for (iz=0; iz<nz; iz++) {
					izp = Math.min(iz+1,nz-1);
					izm = Math.max(iz-1,0);
					izp2 = Math.min(iz+2,nz-1);
					izm2 = Math.max(iz-2,0);
					dir = 0;
					// Strictly larger candidates replace the winner, so ties keep the lower
					// direction index.
					val = vg = Math.abs(
							(image[iz][ixp+iy*nx]-image[iz][ixm+iy*nx])*scale[0]);
					vg = Math.abs(
							(image[iz][ix+iyp*nx]-image[iz][ix+iym*nx])*scale[1]);
					if (vg>val) {
						val = vg;
						dir = 1;
					}
					vg = Math.abs(
							(image[izp][ix+iy*nx]-image[izm][ix+iy*nx])*scale[2]);
					if (vg>val) {
						val = vg;
						dir = 2;
					}
					vg = Math.abs(
							(image[iz][ixp+iyp*nx]-image[iz][ixm+iym*nx])*scale[3]);
					if (vg>val) {
						val = vg;
						dir = 3;
					}
					vg = Math.abs(
							(image[iz][ixp+iym*nx]-image[iz][ixm+iyp*nx])*scale[4]);
					if (vg>val) {
						val = vg;
						dir = 4;
					}
					vg = Math.abs(
							(image[izp][ixp+iy*nx]-image[izm][ixm+iy*nx])*scale[5]);
					if (vg>val) {
						val = vg;
						dir = 5;
					}
					vg = Math.abs(
							(image[izm][ixp+iy*nx]-image[izp][ixm+iy*nx])*scale[6]);
					if (vg>val) {
						val = vg;
						dir = 6;
					}
					vg = Math.abs(
							(image[izp][ix+iyp*nx]-image[izm][ix+iym*nx])*scale[7]);
					if (vg>val) {
						val = vg;
						dir = 7;
					}
					vg = Math.abs(
							(image[izm][ix+iyp*nx]-image[izp][ix+iym*nx])*scale[8]);
					if (vg>val) {
						val = vg;
						dir = 8;
					}
					vg = Math.abs(
							(image[izp][ixp+iyp*nx]-image[izm][ixm+iym*nx])*scale[9]);
					if (vg>val) {
						val = vg;
						dir = 9;
					}
					vg = Math.abs(
							(image[izm][ixp+iyp*nx]-image[izp][ixm+iym*nx])*scale[10]);
					if (vg>val) {
						val = vg;
						dir = 10;
					}
					vg = Math.abs(
							(image[izp][ixp+iym*nx]-image[izm][ixm+iyp*nx])*scale[11]);
					if (vg>val) {
						val = vg;
						dir = 11;
					}
					vg = Math.abs(
							(image[izm][ixp+iym*nx]-image[izp][ixm+iyp*nx])*scale[12]);
					if (vg>val) {
						val = vg;
						dir = 12;
					}
					if (suppress) {
						vl = vg = 0;
						// Each case reads the two-step neighbours along dir from slices iz, izp2
						// or izm2 as that direction needs.
						switch (dir) {
						case 0:
							vl = Math.abs(
									(image[iz][ixp2+iy*nx]-image[iz][ix+iy*nx])*scale[0]);
							vg = Math.abs(
									(image[iz][ixm2+iy*nx]-image[iz][ix+iy*nx])*scale[0]);
							break;
						case 1:
							vl = Math.abs(
									(image[iz][ix+iyp2*nx]-image[iz][ix+iy*nx])*scale[1]);
							vg = Math.abs(
									(image[iz][ix+iym2*nx]-image[iz][ix+iy*nx])*scale[1]);
							break;
						case 2:
							vl = Math.abs(
									(image[izp2][ix+iy*nx]-image[iz][ix+iy*nx])*scale[2]);
							vg = Math.abs(
									(image[izm2][ix+iy*nx]-image[iz][ix+iy*nx])*scale[2]);
							break;
						case 3:
							vl = Math.abs(
									(image[iz][ixp2+iyp2*nx]-image[iz][ix+iy*nx])*scale[3]);
							vg = Math.abs(
									(image[iz][ixm2+iym2*nx]-image[iz][ix+iy*nx])*scale[3]);
							break;
						case 4:
							vl = Math.abs(
									(image[iz][ixp2+iym2*nx]-image[iz][ix+iy*nx])*scale[4]);
							vg = Math.abs(
									(image[iz][ixm2+iyp2*nx]-image[iz][ix+iy*nx])*scale[4]);
							break;
						case 5:
							vl = Math.abs(
									(image[izp2][ixp2+iy*nx]-image[iz][ix+iy*nx])*scale[5]);
							vg = Math.abs(
									(image[izm2][ixm2+iy*nx]-image[iz][ix+iy*nx])*scale[5]);
							break;
						case 6:
							vl = Math.abs(
									(image[izm2][ixp2+iy*nx]-image[iz][ix+iy*nx])*scale[6]);
							vg = Math.abs(
									(image[izp2][ixm2+iy*nx]-image[iz][ix+iy*nx])*scale[6]);
							break;
						case 7:
							vl = Math.abs(
									(image[izp2][ix+iyp2*nx]-image[iz][ix+iy*nx])*scale[7]);
							vg = Math.abs(
									(image[izm2][ix+iym2*nx]-image[iz][ix+iy*nx])*scale[7]);
							break;
						case 8:
							vl = Math.abs(
									(image[izm2][ix+iyp2*nx]-image[iz][ix+iy*nx])*scale[8]);
							vg = Math.abs(
									(image[izp2][ix+iym2*nx]-image[iz][ix+iy*nx])*scale[8]);
							break;
						case 9:
							vl = Math.abs(
									(image[izp2][ixp2+iyp2*nx]-image[iz][ix+iy*nx])*scale[9]);
							vg = Math.abs(
									(image[izm2][ixm2+iym2*nx]-image[iz][ix+iy*nx])*scale[9]);
							break;
						case 10:
							vl = Math.abs(
									(image[izm2][ixp2+iyp2*nx]-image[iz][ix+iy*nx])*scale[10]);
							vg = Math.abs(
									(image[izp2][ixm2+iym2*nx]-image[iz][ix+iy*nx])*scale[10]);
							break;
						case 11:
							vl = Math.abs(
									(image[izp2][ixp2+iym2*nx]-image[iz][ix+iy*nx])*scale[11]);
							vg = Math.abs(
									(image[izm2][ixm2+iyp2*nx]-image[iz][ix+iy*nx])*scale[11]);
							break;
						case 12:
							vl = Math.abs(
									(image[izm2][ixp2+iym2*nx]-image[iz][ix+iy*nx])*scale[12]);
							vg = Math.abs(
									(image[izp2][ixm2+iyp2*nx]-image[iz][ix+iy*nx])*scale[12]);
							break;
						}
						// Zero is stored only when a two-step difference exceeds the voxel's own
						// magnitude.
						if (val < vl || val < vg) {
							imageG[iz][ix+iy*nx] = 0;
						} else {
							imageG[iz][ix+iy*nx] = val;
						}
					} else {
						imageG[iz][ix+iy*nx] = val;
					}
				}
			}
		}
		// now compute orientation and polar angle if desired
		double imageTN[][] = null;
		double imageTP[][] = null;
		if (ogrnt) {
			// Both angle arrays start at 0, and only the interior entries are overwritten.
			imageTN = new double[nz][nx*ny];
			imageTP = new double[nz][nx*ny];
			for (iz=1; iz<nz-1; iz++) {
				for (iy=1; iy<ny-1; iy++) {
					for (ix=1; ix<nx-1; ix++) {
						// Differences are raw and unscaled; azimuth and polar come from the
						// normalised vector as in the flat form.
						double dxp = image[iz][ix+1+iy*nx]-image[iz][ix-1+iy*nx];
						double dyp = image[iz][ix+(iy+1)*nx]-image[iz][ix+(iy-1)*nx];
						double dzp = image[iz+1][ix+iy*nx]-image[iz-1][ix+iy*nx];
						double norm = Math.sqrt(dxp*dxp+dyp*dyp+dzp*dzp);
						double dnx = dxp/norm; 
						double dny = dyp/norm; 
						double dnz = dzp/norm;
						imageTN[iz][ix+iy*nx] = xMath.atan(dny,dnx);
						imageTP[iz][ix+iy*nx] = Math.acos(dnz);
					}
				}
			}
		}
		// Slot order magnitude, azimuth, polar matches the other angle-returning overloads.
		return new double[][][] {imageG, imageTN, imageTP};
	}

	// gauss filter followed by optional canny 3D edge and hysteresis thresholding
	// returns smoothed/edge volume, orientation angle, polar angle, low and high threshold volumes
	public static float[][] runCanny3D(int nx, int ny, int nz, float[] image, double dx, double dy,
			double dz, boolean gaussOnly, boolean hysteresis, boolean ogrnt, boolean suppress,
			double sigmax, double sigmay, double sigmaz, double tlow, double thigh) {
		// The catch passes any Throwable, checked or not, to sneakyThrow, which rethrows the same
		// object unchanged; the throw keyword only satisfies the compiler, since sneakyThrow never
		// returns.
		try {
			// Kernel size per axis is ceil(2*sigma+1): sigma 1.5 gives 4, sigma 2.2 gives
			// ceil(5.4)=6, sigma 0 gives 1. How gauss3D treats a given size is decided inside
			// xGauss.
			int kx = (int)Math.ceil(2.0*sigmax+1.0);
			int ky = (int)Math.ceil(2.0*sigmay+1.0);
			int kz = (int)Math.ceil(2.0*sigmaz+1.0);
			// Slots: 0 is the smoothed or edge volume, 1 and 2 the angles, 3 and 4 the low and
			// high threshold arrays. A slot that is never set stays null.
			float[][] result = new float[5][];
			// Cloning means the caller's array is never itself placed in result or handed to
			// gauss3D.
			result[0] = image.clone();
			// Smoothing runs only when kx and ky are positive, which holds for sigmax and sigmay
			// above -0.5; kz takes no part in this check.
			if (kx > 0 && ky > 0) {
				result[0] = xGauss.gauss3D(result[0], nx, ny, nz, sigmax, sigmay, sigmaz, kx, ky, kz);
			}
			// With gaussOnly the result holds just the smoothed volume in slot 0, and the edge,
			// angle and threshold flags have no effect.
			if (!gaussOnly) {
				// The edge step works on the smoothed copy, so angles come from smoothed data, and
				// the spacing values pass straight through.
				float[][] edge = canny3DEdge(nx, ny, nz, result[0], dx, dy, dz, ogrnt, suppress);
				result[0] = edge[0];
				// Angle slots are copied only when requested; otherwise they stay null even though
				// the edge call also returns nulls there.
				if (ogrnt) {
					result[1] = edge[1];
					result[2] = edge[2];
				}
				// Thresholds are applied to the edge magnitudes in slot 0, suppressed when
				// suppress is set. The low and high arrays from xDoubleThresholdF go to
				// xConnectRegion3Df.connectRegion3D together with result[0] and are stored in
				// slots 3 and 4 as they stand after that call.
				if (hysteresis) {
					xDoubleThresholdF threshold = new xDoubleThresholdF(result[0], tlow, thigh);
					float[] low = threshold.getLow();
					float[] high = threshold.getHigh();
					xConnectRegion3Df.connectRegion3D(high, low, nx, ny, nz, result[0]);
					result[3] = low;
					result[4] = high;
				}
			}
			return result;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	// gauss filter followed by optional canny 3D edge and hysteresis thresholding
	// returns smoothed/edge volume, orientation angle, polar angle, low and high threshold volumes
	public static double[][] runCanny3D(int nx, int ny, int nz, double[] image, double dx, double dy,
			double dz, boolean gaussOnly, boolean hysteresis, boolean ogrnt, boolean suppress,
			double sigmax, double sigmay, double sigmaz, double tlow, double thigh) {
		// Same pipeline for double volumes, using the double overloads, xDoubleThreshold and
		// xConnectRegion3D.
		try {
			// Kernel sizes follow the same ceil(2*sigma+1) rule as the float form.
			int kx = (int)Math.ceil(2.0*sigmax+1.0);
			int ky = (int)Math.ceil(2.0*sigmay+1.0);
			int kz = (int)Math.ceil(2.0*sigmaz+1.0);
			double[][] result = new double[5][];
			result[0] = image.clone();
			// As in the float form, kz is not part of the smoothing check.
			if (kx > 0 && ky > 0) {
				result[0] = xGauss.gauss3D(result[0], nx, ny, nz, sigmax, sigmay, sigmaz, kx, ky, kz);
			}
			if (!gaussOnly) {
				double[][] edge = canny3DEdge(nx, ny, nz, result[0], dx, dy, dz, ogrnt, suppress);
				result[0] = edge[0];
				if (ogrnt) {
					result[1] = edge[1];
					result[2] = edge[2];
				}
				// Slots 3 and 4 are filled only on the hysteresis path and never on the gaussOnly
				// path.
				if (hysteresis) {
					xDoubleThreshold threshold = new xDoubleThreshold(result[0], tlow, thigh);
					double[] low = threshold.getLow();
					double[] high = threshold.getHigh();
					xConnectRegion3D.connectRegion3D(high, low, nx, ny, nz, result[0]);
					result[3] = low;
					result[4] = high;
				}
			}
			return result;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	// runs runCanny3D on each colour channel of an RGB volume and recombines the results
	public static int[][] runCanny3DRGB(int nx, int ny, int nz, int[] rgb, double dx, double dy,
			double dz, boolean gaussOnly, boolean hysteresis, boolean ogrnt, boolean suppress,
			double sigmax, double sigmay, double sigmaz, double tlow, double thigh) {
		// Color(int) reads red from bits 16 to 23, green from 8 to 15 and blue from 0 to 7 and
		// ignores the top byte, so each channel holds values from 0 to 255.
		double[][] channels = new double[3][rgb.length];
		for (int ip=0; ip<rgb.length; ip++) {
			Color color = new Color(rgb[ip]);
			channels[0][ip] = color.getRed();
			channels[1][ip] = color.getGreen();
			channels[2][ip] = color.getBlue();
		}
		double[][][] results = new double[3][][];
		// Every channel runs the whole pipeline with the same flags, sigmas and thresholds, so the
		// three result arrays have null in the same slots.
		for (int ic=0; ic<3; ic++) {
			results[ic] = runCanny3D(nx, ny, nz, channels[ic], dx, dy, dz, gaussOnly, hysteresis, ogrnt,
					suppress, sigmax, sigmay, sigmaz, tlow, thigh);
		}
		int[][] out = new int[5][];
		for (int k=0; k<5; k++) {
			// The red channel's slot decides which output slots exist; because the flags are
			// shared, the green and blue slots match it.
			if (results[0][k] != null) {
				out[k] = new int[rgb.length];
				if (k != 1 && k != 2) {
					for (int ip=0; ip<rgb.length; ip++) {
						// Color(int, int, int) throws IllegalArgumentException for any component
						// outside 0 to 255, so each rounded channel value must lie in that range.
						// getRGB packs the three components with alpha 255.
						out[k][ip] = new Color((int)Math.round(results[0][k][ip]), (int)Math.round(results[1][k][ip]),
								(int)Math.round(results[2][k][ip])).getRGB();
					}
				} else if ((k == 1 || k == 2) && results[0][k] != null) {
					// scale angles up to the colour range
					double angleScale = 40.58451048843331;
					// Angles are multiplied by the fixed factor before rounding, so an angle of
					// 1.0 radian becomes round(40.58)=41 in that channel.
					for (int ip=0; ip<rgb.length; ip++) {
						out[k][ip] = new Color((int)Math.round(results[0][k][ip]*angleScale),
								(int)Math.round(results[1][k][ip]*angleScale),
								(int)Math.round(results[2][k][ip]*angleScale)).getRGB();
					}
				}
			}
		}
		// Output slots whose red-channel result is null stay null, so callers must check slots 1
		// to 4.
		return out;
	}

	// main
	public static void main(String args[]) {
		// read 3D dataset
		String homedir = xEnv.getEnv("HOME");
		// The default volume directory joins the HOME value with a fixed relative path, and a
		// first command-line argument replaces it.
		String voldir = homedir+"../Images/Sika/"+"Sika3a/3normBg/";
		if (args.length > 0) voldir = args[0];
		System.out.println("Read image volume");
		// read this image volume
		Object[] suv = xImageVolIO.readVol(voldir);
		// readVol's array is read in order: width, height and slice count as Integers, then the
		// voxel ints; sz is the running read position.
		int sz = 0;
		int sx = ((Integer)suv[sz++]).intValue();
		int sy = ((Integer)suv[sz++]).intValue();
		int sb = ((Integer)suv[sz++]).intValue();
		int[] suvb = (int[])suv[sz++];
		// Voxels are widened to double so the double overloads can be used.
		double[] svol = new double[suvb.length];
		int ivol;
		for (ivol=0; ivol<suvb.length; ivol++){
			svol[ivol] = (double)suvb[ivol];
		}
		// Dropping references after each stage lets the large arrays be collected before the next
		// allocation.
		suvb = null;
		// gauss filter
		System.out.println("Gauss filter");
		// Smoothing uses sigma 5 on every axis with a kernel size of 8 passed straight to gauss3D
		// rather than runCanny3D's ceil(2*sigma+1) rule, which would give 11.
		double sigma2 = 5.0;
		int ix2 = 8;
		double[] svolg = xGauss.gauss3D(svol, sx, sy, sb, sigma2, sigma2, sigma2, ix2, ix2, ix2);
		svol = null;
		// canny3D
		System.out.println("Canny3D");
		// Unit spacing and thresholds 0.03 and 0.1 go through the thresholding overload, so sdegI
		// is the connected-region result, not raw magnitudes.
		double[] sdegI = canny3DEdge(sx, sy, sb, svolg, 1.0, 1.0, 1.0, 0.03, 0.1);
		svolg = null;
		// frames in image
		int border = 4;
		// desired dimension of resulting image
		int sidim = 1024;
		int simdim = 1024;
		// make image
		System.out.println("make 2D image from 3D volume and display");
		// make2Dfrom3Dbord gets a border of 4 and a 1024-by-1024 target; the resulting array is
		// rescaled to 0 to 255 before display.
		double[] sdegIm = xVolImag.make2Dfrom3Dbord(sdegI, border, sx, sy, sb, sidim, simdim);
		sdegI = null;
		sdegIm = xNormArray.norm(sdegIm, 0.0, 255.0);
		// keepRel and exitOnWindow are set before xdisp is called with the same 1024-by-1024 size
		// used to build the image.
		xDisplay xdisp = new xDisplay("Canny3D");
		xdisp.keepRel = true;
		xdisp.exitOnWindow = true;
		xdisp.xdisp(sidim, simdim, sdegIm);
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so nothing is checked and the original throwable
		// propagates. Callers use it in a throw statement, where T is inferred as
		// RuntimeException, so checked exceptions pass without being declared.
		throw (T) thrown;
	}
}
