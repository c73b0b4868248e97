/*
 * Fits polynomials in one, two or three variables to sampled data by least squares, evaluates
 * fitted coefficients, and reports the mean squared error of a fit. Each polyfit builds a design
 * matrix whose rows hold the monomials of one sample's coordinates, passes it with the observed
 * values to xLeastSquaresFit.lsFit, and returns the solution as floats. The poly methods evaluate
 * coefficients in the same monomial order, and polyerrq calls poly and averages the squared
 * differences from the observations. Multi-variable samples lie on a grid flattened with x varying
 * fastest, then y, then z, so value and mask arrays need one entry per grid cell.
 */
package xjava.matrix;

/**
 * This is an xjava utility to perform polynomial least squares fits
 */

public class xPolyFitF {

   /* main() Debugging Constants */
   public static int DEBUG=2;

    /********************* public functions *****************/

    public static float polyerrq(float[] xvals, float[] yvals,
                int degree, float[] coeffs) {
        // Mean squared error of a one-variable fit: the fit is evaluated at every xvals entry by
        // poly and compared with yvals. When coeffs is null the fit is treated as all zeros, so
        // the result is the mean of the squared yvals. The loop runs over xvals but divides by
        // yvals.length, so both arrays are expected to have equal length.
        float[] fvals;

        if (coeffs != null) {
            fvals = poly(xvals, degree, coeffs);
        } else {
            fvals = new float[yvals.length];
        }

        int xvalsl = xvals.length;
        float mqerr = 0.f;
        for (int i = 0; i < xvalsl; i++) {
            // Sums in float, so with many points or large residuals the total loses precision
            // compared with the double sum used in the three-variable version.
            mqerr = (float) (mqerr + Math.pow(yvals[i] - fvals[i], 2));
        }
        return mqerr/yvals.length;
    }

    public static float polyerrq(float[] xvals, float[] yvals,
                float[] zvals, int degree, float[] coeffs) {
        // Two-variable version: zvals is the grid of observations, indexed j + i*xvals.length with
        // j over x and i over y, matching the layout poly returns.
        float[] fvals;

        if (coeffs != null) {
            fvals = poly(xvals, yvals, degree, coeffs);
        } else {
            fvals = new float[zvals.length];
        }

        int xvalsl = xvals.length;
        int yvalsl = yvals.length;
        float mqerr = 0.f;
        for (int i = 0; i < yvalsl; i++) {
            for (int j = 0; j < xvalsl; j++) {
                mqerr = (float) (mqerr + Math.pow(
                    zvals[j + i*xvalsl] - fvals[j + i*xvalsl], 2));
            }
        }
        return mqerr/zvals.length;
    }

    public static float polyerrq(float[] xvals, float[] yvals, float[] zvals,
                float[] vals, int degree, float[] coeffs) {
        // Three-variable version; the flat index k + j*nx + i*nx*ny matches the layout of the
        // three-variable poly, for example cell (x=1, y=2, z=0) on a 4x4x4 grid is 1 + 8 = 9.
        float[] fvals;

        if (coeffs != null) {
            fvals = poly(xvals, yvals, zvals, degree, coeffs);
        } else {
            fvals = new float[vals.length];
        }

        int xvalsl = xvals.length;
        int yvalsl = yvals.length;
        int zvalsl = zvals.length;
        // Accumulates in double and narrows to float only once on return.
        double mqerr = 0;
        for (int i = 0; i < zvalsl; i++) {
            for (int j = 0; j < yvalsl; j++) {
                for (int k = 0; k < xvalsl; k++) {
                    mqerr = mqerr + Math.pow(
                            vals[k + j*xvalsl + i*xvalsl*yvalsl]
                          - fvals[k + j*xvalsl + i*xvalsl*yvalsl], 2);
                }
            }
        }
        return (float)(mqerr/vals.length);
    }

  
    public static float[] polyfit(float[] xvals, float[] yvals, int degree) {
        // Builds the Vandermonde matrix: row i is 1, x, x squared, up to x to the degree, so
        // degree 2 and x = 2 give the row 1, 2, 4. The returned coefficients follow the same
        // order, constant first, which is the order poly expects.
        int xvall  = xvals.length;
        double[][] tmp = new double[xvall][degree+1];
        for (int i = 0; i < xvall; i++) {
            for (int j = 0; j <= degree; j++) {
                tmp[i][j] = Math.pow(xvals[i], j);
            }
        }
        return xLeastSquaresFit.lsFit(new xMatrix(tmp), new xVector(yvals)).getvectF();
    }

    
    public static float[] polyfit(float[] xvals, float[] yvals, 
                boolean[] mask, int degree) {
        // A null mask means every point is used, so the unmasked overload does the work.
        if (mask == null) {
            return polyfit(xvals, yvals, degree);
        }
        int xvall  = xvals.length;

        // The first pass only counts selected points so the compacted arrays can be sized exactly;
        // mask must be at least as long as xvals.
        int np = 0;
        for (int i = 0; i < xvall; i++) {
            if (mask[i]) { np++; }
        }
        // With no selected points there is nothing to fit, and null is returned instead of a
        // coefficient array, so callers must check for it.
        if (np == 0) {
            return null;
        }
        double[][] tmp = new double[np][degree+1];
        float[] ytmp = new float[np];
        // np is reused as the write position for the second pass, keeping each selected x row
        // paired with its y value.
        np = 0;
        for (int i = 0; i < xvall; i++) {
            if (mask[i]) { 
                ytmp[np] = yvals[i];
                for (int j = 0; j <= degree; j++) {
                    tmp[np][j] = Math.pow(xvals[i], j);
                }
                np++;
            }
        }
        return xLeastSquaresFit.lsFit(new xMatrix(tmp), new xVector(ytmp)).getvectF();
    }


    public static float[] polyfit(float[] xvals, float[] yvals, 
                float[] zvals, int degree) {
        int xvalsl = xvals.length;
        int yvalsl = yvals.length;
        // Counts the monomials x^l y^k with l + k at most degree, which is (degree+1)(degree+2)/2
        // terms; degree 3 gives 10.
        int nc = 0;
        for (int i = 0; i <= degree; i++) {
            for (int j = 0; j <= degree; j++) {
                if (j + i <= degree) {
                    nc++;
                }
            }
        }
        // One design row per grid cell, so zvals must hold xvals.length * yvals.length values in
        // the x-fastest order.
        double[][] tmp = new double[xvalsl*yvalsl][nc];

        for (int i = 0; i < yvalsl; i++) {
            for (int j = 0; j < xvalsl; j++) {
                // nc restarts at zero for each cell so it serves as the column index within the
                // row.
                nc = 0;
                // The outer loop is the y power and the inner loop the x power, so the column
                // order for degree 2 is 1, x, x^2, y, xy, y^2. Every two-variable poly walks the
                // same order, and changing it here without changing poly would misassign
                // coefficients.
                for (int k = 0; k <= degree; k++) {
                    for (int l = 0; l <= degree; l++) {
                        if (l + k <= degree) {
                            tmp[j + i*xvalsl][nc] = 
                                       Math.pow(xvals[j], l) * 
                                       Math.pow(yvals[i], k);
                            nc++;
                        }
                    }
                }
            }
        }
        return xLeastSquaresFit.lsFit(new xMatrix(tmp), new xVector(zvals)).getvectF();
     }

    
    public static float[] polyfit(float[] xvals, float[] yvals, 
                float[] zvals, boolean[] mask, int degree) {
        if (mask == null) {
            return polyfit(xvals, yvals, zvals, degree);
        }
        int nc = 0;
        for (int i = 0; i <= degree; i++) {
            for (int j = 0; j <= degree; j++) {
                if (j + i <= degree) {
                    nc++;
                }
            }
        }
        int xvalsl = xvals.length;
        int yvalsl = yvals.length;
        int np = 0;
        // The mask covers the flattened grid, so it needs xvals.length * yvals.length entries in
        // the same order as zvals.
        for (int i = 0; i < xvalsl * yvalsl; i++) {
            if (mask[i]) { np++; }
        }
        if (np == 0) {
            return null;
        }
        double[][] tmp = new double[np][nc];
        float[] ztmp = new float[np];
        np = 0;
        // ii walks the full grid in storage order while np counts only selected cells; they differ
        // once a cell is skipped.
        int ii = 0;
        for (int i = 0; i < yvalsl; i++) {
            for (int j = 0; j < xvalsl; j++) {
                if (mask[ii]) {
                    ztmp[np] = zvals[ii];
                    nc = 0;
                    for (int k = 0; k <= degree; k++) {
                        for (int l = 0; l <= degree; l++) {
                            if (l + k <= degree) {
                                tmp[np][nc] = Math.pow(xvals[j], l) 
                                            * Math.pow(yvals[i], k);
                                nc++;
                            }
                        }
                    }
                    np++;
                }
                // Advanced for every cell, selected or not, so it stays aligned with zvals and
                // mask.
                ii++;
            }
        }
        return xLeastSquaresFit.lsFit(new xMatrix(tmp), new xVector(ztmp)).getvectF();
    }
        

    public static float[] polyfit(float[] xvals, float[] yvals, 
                float[] zvals, float[] vvals, int degree) {
        int xvalsl = xvals.length;
        int yvalsl = yvals.length;
        int zvalsl = zvals.length;
        // Counts monomials x^n y^m z^l with total power at most degree,
        // (degree+1)(degree+2)(degree+3)/6 terms; degree 3 gives 20.
        int nc = 0;
        for (int i = 0; i <= degree; i++) {
            for (int j = 0; j <= degree; j++) {
                for (int k = 0; k <= degree; k++) {
                    if (k + j + i <= degree) {
                        nc++;
                    }
                }
            }
        }
        double[][] tmp = new double[xvalsl*yvalsl*zvalsl][nc];
        for (int i = 0; i < zvalsl; i++) {
            for (int j = 0; j < yvalsl; j++) {
                for (int k = 0; k < xvalsl; k++) {
                    nc = 0;
                    // Column order has the z power outermost, then y, then x innermost, so degree
                    // 1 gives 1, x, y, z. The three-variable poly methods read coefficients in
                    // this same order.
                    for (int l = 0; l <= degree; l++) {
                        for (int m = 0; m <= degree; m++) {
                            for (int n = 0; n <= degree; n++) {
                                if (n + m + l <= degree) {
                                    tmp[k + j*xvalsl + i*xvalsl*yvalsl][nc] =
                                                 Math.pow(xvals[k], n) *
                                                 Math.pow(yvals[j], m) *
                                                 Math.pow(zvals[i], l);
                                    nc ++;
                                } 
                            }
                        }
                    }
                }
            }
        }
        return xLeastSquaresFit.lsFit(new xMatrix(tmp), new xVector(vvals)).getvectF();
    }

        
    /**
     * Same fit as the preceding overload, with an extra output slot for the residual measure.
     */
    public static float[] polyfit(float[] xvals, float[] yvals, 
                float[] zvals, float[] vvals, int degree, float[] sqerr) {
        int xvalsl = xvals.length;
        int yvalsl = yvals.length;
        int zvalsl = zvals.length;
        int nc = 0;
        for (int i = 0; i <= degree; i++) {
            for (int j = 0; j <= degree; j++) {
                for (int k = 0; k <= degree; k++) {
                    if (k + j + i <= degree) {
                        nc++;
                    }
                }
            }
        }
        double[][] tmp = new double[xvalsl*yvalsl*zvalsl][nc];
        for (int i = 0; i < zvalsl; i++) {
            for (int j = 0; j < yvalsl; j++) {
                for (int k = 0; k < xvalsl; k++) {
                    nc = 0;
                    for (int l = 0; l <= degree; l++) {
                        for (int m = 0; m <= degree; m++) {
                            for (int n = 0; n <= degree; n++) {
                                if (n + m + l <= degree) {
                                    tmp[k + j*xvalsl + i*xvalsl*yvalsl][nc] =
                                                 Math.pow(xvals[k], n) *
                                                 Math.pow(yvals[j], m) *
                                                 Math.pow(zvals[i], l);
                                    nc ++;
                                } 
                            }
                        }
                    }
                }
            }
        }
        xMatrix A = new xMatrix(tmp);
        xVector B = new xVector(vvals);
        xVector X = xLeastSquaresFit.lsFit(A, B);
        // sqerr acts as a one-element output parameter: its first entry receives
        // xLeastSquaresFit.sumSqRes of the matrix, solution and observations. A null or empty
        // array skips this step and only the coefficients are returned.
        if (sqerr!=null && sqerr.length>0) {
            sqerr[0] = (float)xLeastSquaresFit.sumSqRes(A,X,B);
        }
        return X.getvectF();
    }


    public static float[] polyfit(float[] xvals, float[] yvals, 
        float[] zvals, float[] vvals, boolean[] mask, int degree) {
        // A null mask falls back to fitting every grid cell.
        if (mask == null) {
            return polyfit(xvals, yvals, zvals, vvals, degree);
        }
        int nc = 0;
        for (int i = 0; i <= degree; i++) {
            for (int j = 0; j <= degree; j++) {
                for (int k = 0; k <= degree; k++) {
                    if (k + j + i <= degree) {
                        nc++;
                    }
                }
            }
        }
        int xvalsl = xvals.length;
        int yvalsl = yvals.length;
        int zvalsl = zvals.length;
        int np = 0;
        // The mask must have one entry per cell of the x by y by z grid, in the same order as
        // vvals.
        for (int i = 0; i < xvalsl * yvalsl * zvalsl; i++) {
            if (mask[i]) { np++; }
        }
        // No selected cells yields null rather than a fit.
        if (np == 0) {
            return null;
        }
        double[][] tmp = new double[np][nc];
        float[] vtmp = new float[np];
        np = 0;
        int ii = 0;
        for (int i = 0; i < zvalsl; i++) {
            for (int j = 0; j < yvalsl; j++) {
                for (int k = 0; k < xvalsl; k++) {
                    if (mask[ii]) {
                        vtmp[np] = vvals[ii];
                        nc = 0;
                        for (int l = 0; l <= degree; l++) {
                            for (int m = 0; m <= degree; m++) {
                                for (int n = 0; n <= degree; n++) {
                                    if (n + m + l <= degree) {
                                        tmp[np][nc] =
                                            Math.pow(xvals[k], n) *
                                            Math.pow(yvals[j], m) *
                                            Math.pow(zvals[i], l);
                                        nc ++;
                                    }
                                }
                            }
                        }
                        np++;
                    }
                    // Counts every cell, selected or not, keeping mask and vvals indices in step
                    // with the grid loops.
                    ii++;
                }
            }
        }
        return xLeastSquaresFit.lsFit(new xMatrix(tmp), new xVector(vtmp)).getvectF();
    }
        

    /**
     * Evaluates a one-variable polynomial at each x, with xpc entry j as the coefficient of x to
     * the power j. For example xpc 1, 2, 3 with degree 2 at x = 2 gives 1 + 4 + 12 = 17. xpc needs
     * at least degree+1 entries.
     */
    public static xVector poly(xVector xvals, int degree, xVector xpc) {
        int xvall = xvals.length();
        xVector fvals = new xVector(xvall);

        // A null coefficient vector returns the freshly created vector, which polyerrq uses as the
        // zero fit.
        if (xpc == null) {
            return fvals;
        }
        for (int i = 0; i < xvall; i++) {
            for (int j = 0; j <= degree; j++) {
                fvals.set(i, fvals.get(i) + xpc.get(j)*Math.pow(xvals.get(i),j));
            }
        }
        return fvals;
    }

    
    /**
     * Float array counterpart of the vector version, with the same coefficient order and null
     * handling; each partial sum is narrowed to float as it is added.
     */
    public static float[] poly(float[] xvals, int degree, float[] xpc) {
        int xvall = xvals.length;
        float[] fvals = new float[xvall];

        if (xpc == null) {
            return fvals;
        }
        for (int i = 0; i < xvall; i++) {
            for (int j = 0; j <= degree; j++) {
                fvals[i] = (float) (fvals[i]+xpc[j]*Math.pow(xvals[i],j));
            }
        }
        return fvals;
    }

    
    /**
     * Evaluates a two-variable polynomial over the grid formed by xvals and yvals, reading
     * coefficients in the order polyfit builds: with degree 1 and coefficients a, b, c the value
     * is a + b*x + c*y. The result is flattened x-fastest, so cell (x index j, y index i) sits at
     * j + i*xvals.length.
     */
    public static xVector poly(xVector xvals, xVector yvals, 
                int degree, xVector xpc) {
        int xvalsl = xvals.length();
        int yvalsl = yvals.length();
        xVector fvals = new xVector(xvalsl*yvalsl);

        if (xpc == null) {
            return fvals;
        }
        int nc;
        for (int i = 0; i < yvalsl; i++) {
            for (int j = 0; j < xvalsl; j++) {
                // nc is reset for every grid cell because the coefficient index restarts with the
                // constant term at each point.
                nc = 0;
                for (int k = 0; k <= degree; k++) {
                    for (int l = 0; l <= degree; l++) {
                        if (l + k <= degree) {
                            fvals.set(j + i*xvalsl,
                                   fvals.get(j + i*xvalsl) + xpc.get(nc) *
                                   Math.pow(xvals.get(j), l) *
                                   Math.pow(yvals.get(i), k));
                            nc ++;
                        }
                    }
                }
            }
        }
        return fvals;
    }

    
    /**
     * Float array counterpart of the two-variable evaluation; xpc needs (degree+1)(degree+2)/2
     * entries.
     */
    public static float[] poly(float[] xvals, float[] yvals, 
                int degree, float[] xpc) {
        int xvalsl = xvals.length;
        int yvalsl = yvals.length;
        float[] fvals = new float[xvalsl*yvalsl];

        if (xpc == null) {
            return fvals;
        }
        int nc;
        for (int i = 0; i < yvalsl; i++) {
            for (int j = 0; j < xvalsl; j++) {
                nc = 0;
                for (int k = 0; k <= degree; k++) {
                    for (int l = 0; l <= degree; l++) {
                        if (l + k <= degree) {
                            fvals[j + i*xvalsl] = (float) (
                                   fvals[j + i*xvalsl] + xpc[nc] *
                                   Math.pow(xvals[j], l) *
                                   Math.pow(yvals[i], k));
                            nc ++;
                        }
                    }
                }
            }
        }
        return fvals;
    }

    /**
     * Evaluates a three-variable polynomial over the x by y by z grid with coefficients in
     * polyfit's order, z power outermost and x power innermost, and stores cell (k, j, i) at k +
     * j*nx + i*nx*ny.
     */
    public static xVector poly(xVector xvals, xVector yvals, xVector zvals, 
                int degree, xVector xpc) {
        int xvalsl = xvals.length();
        int yvalsl = yvals.length();
        int zvalsl = zvals.length();
        xVector fvals = new xVector(xvalsl*yvalsl*zvalsl);

        if (xpc == null) {
            return fvals;
        }
        int nc;
        for (int i = 0; i < zvalsl; i++) {
            for (int j = 0; j < yvalsl; j++) {
                for (int k = 0; k < xvalsl; k++) {
                    nc = 0;
                    for (int l = 0; l <= degree; l++) {
                        for (int m = 0; m <= degree; m++) {
                            for (int n = 0; n <= degree; n++) {
                                if (n + m + l <= degree) {
                                    fvals.set(k+j*xvalsl+i*xvalsl*yvalsl,
                                        fvals.get(k+j*xvalsl+i*xvalsl*yvalsl) +
                                        xpc.get(nc) * Math.pow(xvals.get(k),n) *
                                        Math.pow(yvals.get(j), m) *
                                        Math.pow(zvals.get(i), l));
                                    nc ++;
                                }
                            }
                        }
                    }
                }
            }
        }
        return fvals;
    }


    /**
     * Float array counterpart of the three-variable evaluation; xpc needs
     * (degree+1)(degree+2)(degree+3)/6 entries, 20 for degree 3.
     */
    public static float[] poly(float[] xvals, float[] yvals, float[] zvals, 
                int degree, float[] xpc) {
        int xvalsl = xvals.length;
        int yvalsl = yvals.length;
        int zvalsl = zvals.length;
        float[] fvals = new float[xvalsl*yvalsl*zvalsl];

        if (xpc == null) {
            return fvals;
        }
        int nc;
        for (int i = 0; i < zvalsl; i++) {
            for (int j = 0; j < yvalsl; j++) {
                for (int k = 0; k < xvalsl; k++) {
                    nc = 0;
                    for (int l = 0; l <= degree; l++) {
                        for (int m = 0; m <= degree; m++) {
                            for (int n = 0; n <= degree; n++) {
                                if (n + m + l <= degree) {
                                    fvals[k+j*xvalsl+i*xvalsl*yvalsl] = (float) (
                                        fvals[k+j*xvalsl+i*xvalsl*yvalsl] +
                                        xpc[nc] * Math.pow(xvals[k],n) *
                                        Math.pow(yvals[j], m) *
                                        Math.pow(zvals[i], l));
                                    nc ++;
                                }
                            }
                        }
                    }
                }
            }
        }
        return fvals;
    }

            
    /********************* main() *********************/

    public static void main(String[] args) {

        // DEBUG picks one demonstration. Value 1 evaluates a fixed two-variable polynomial, 2 to 4
        // fit one, two or three variables and print the coefficients and mean squared error, and
        // any other value prints nothing.
        if (xPolyFitF.DEBUG == 1) {
            float[] xvals = {1,2,3,4};
            float[] yvals = {1,2,3,4};
            int degree = 3;
            // Ten coefficients match the ten monomials of a degree 3 polynomial in two variables.
            // With all coefficients 1, the point x = 1, y = 1 evaluates to 10.
            float[] xpc = {1,1,1,1,1,1,1,1,1,1};
            float[] fpc = poly(new xVector(xvals), new xVector(yvals), degree, new xVector(xpc)).getvectF();
            for (int i = 0; i < yvals.length; i++) {
                for (int j = 0; j < xvals.length; j++) {
                    // Prints one line per y value, so the columns of the printout follow x.
                    System.out.print(fpc[j + i*xvals.length] + "    ");
                }
                System.out.println();
            }

        } else if (xPolyFitF.DEBUG == 2) {
           float[] xvals = {1,2,3,4};
           int degree = 3;
           float[] yvals = {1,2,3,1};
           // Four points with four cubic coefficients, so a cubic passing exactly through all of
           // them exists.
           float[] params = polyfit(xvals,yvals,degree);
           for (int i = 0; i < params.length; i++) {
              System.out.println (params[i]);
           }
           float err = polyerrq(xvals,yvals,degree,params);
           System.out.println();
           System.out.println ("mean quadratic error: "+err);
        } else if (xPolyFitF.DEBUG == 3) {
            float[] xvals = {1,2,3,4};
            float[] yvals = {1,2,3,4};
            int degree = 3;
            // Sixteen values cover the 4 by 4 grid, row by row in y with x varying along each row.
            float[] zvals = {1,2,3,1,2,3,4,2,3,5,7,3,2,4,5,1};
            float[] params = polyfit(xvals,yvals,zvals,degree);
            for (int i = 0; i < params.length; i++) {
                System.out.println (params[i]);
            }
            float err = polyerrq(xvals,yvals,zvals,degree,params);
            System.out.println();
            System.out.println ("mean quadratic error: "+err);
        } else if (xPolyFitF.DEBUG == 4) {
            float[] xvals = {1,2,3,4};
            float[] yvals = {1,2,3,4};
            float[] zvals = {1,2,3,4};
            int degree = 3;
            // Sixty-four values cover the 4 by 4 by 4 grid, one block of sixteen per z value,
            // fitted with 20 coefficients at degree 3.
            float[] vvals = {1,2,3,1,2,3,4,2,3,5,7,3,2,4,5,1,
                             2,3,4,2,3,4,5,3,4,6,8,4,3,5,6,2,
                             4,5,6,4,5,6,7,5,6,8,10,6,5,7,8,4,
                             1,2,3,1,2,3,4,2,3,5,7,3,2,4,5,1};
            float[] params = polyfit(xvals,yvals,zvals,vvals,degree);
            for (int i = 0; i < params.length; i++) {
                System.out.println (params[i]);
            }
            float err = polyerrq(xvals,yvals,zvals,vvals,degree,params);
            System.out.println();
            System.out.println ("mean quadratic error: "+err);
        }
    }
}
