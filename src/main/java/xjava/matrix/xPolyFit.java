/*
 * Fits polynomials in one, two or three variables to sampled data by least squares and evaluates
 * them again. Each polyfit builds a design matrix whose columns are the monomials of total degree
 * up to no, in a fixed order, and hands it to xLeastSquaresFit.lsFit. Each poly evaluates
 * coefficients in that same order, and polyerrq compares such an evaluation with the samples. Grid
 * data is passed as flat arrays with the first axis varying fastest, and the optional boolean
 * masks select which grid points enter a fit. main runs one demo chosen by DEBUG.
 */
package xjava.matrix;

public class xPolyFit {
// algebraic interpolation
//==================================================================================================
   public static int DEBUG = 2;

   /**
    * Only the branch whose number equals DEBUG runs; any value other than 1 to 4 prints nothing.
    */
   public static void main(String a[]) {

   if (DEBUG == 1) {

     double[] x = new double[] {1.,2.,3.,4.};
     double[] y = new double[] {1.,2.,3.,4.};

     int no = 3;
     // Ten ones match the ten monomials of degree up to 3 in two variables, so poly sums
     // 1+x+x^2+x^3+y+xy+x^2y+y^2+xy^2+y^3 at each grid point.
     double[] c = new double[] { 1., 1., 1., 1., 1., 1., 1., 1., 1., 1.};

     xVector xx = new xVector(x);
     xVector yy = new xVector(y);
     xVector cc = new xVector(c);

     xVector res = poly(xx,yy,no,cc);

     double z[] = res.getvect();

     // Rows are printed per y value and columns per x value, matching the flat index j+i*nx.
     for(int i=0;i<y.length;i++) {
       for(int j=0;j<x.length;j++) {
           System.out.print(""+ z[j+i*x.length]+"    ");
       }
       System.out.println();
     }

   }

   else if (DEBUG == 2) {

      double[] x = new double[] {1.,2.,3.,4.};
      double[] y = new double[] {1.,2.,3.,1.};

      int no = 3;

      // Four distinct x values and four cubic coefficients make this fit an interpolation, so the
      // printed error should be zero up to rounding.
      double[]  c = polyfit(x,y,no);
        for(int i=0;i<c.length;i++) System.out.println(c[i]);

      double es = polyerrq(x,y,no,c);

      System.out.println();
      System.out.println("mean quadratic error: "+es);
   }

   else if (DEBUG == 3) {

      double[] x = new double[] {1.,2.,3.,4.};
      double[] y = new double[] {1.,2.,3.,4.};

      int no = 3;

      // Sixteen values fill the 4x4 grid with x varying fastest; a cubic in two variables has ten
      // coefficients, so this is a true least-squares fit.
      double[] z = new double[] {1.,2.,3.,1.,2.,3.,4.,2.,3.,5.,7.,3.,2.,4.,5.,1.};

      double[]  c = polyfit(x,y,z,no);
        for(int i=0;i<c.length;i++) System.out.println(c[i]);

      double es = polyerrq(x,y,z,no,c);

      System.out.println();
      System.out.println("mean quadratic error: "+es);
   }

   else if (DEBUG == 4) {

      double[] x = new double[] {1.,2.,3.,4.};
      double[] y = new double[] {1.,2.,3.,4.};
      double[] t = new double[] {1.,2.,3.,4.};

      int no = 3;

      // Sixty-four values fill a 4x4x4 grid with x fastest, then y, then t; a cubic in three
      // variables has twenty coefficients.
      double[] z = new double[] {1.,2.,3.,1.,2.,3.,4.,2.,3.,5.,7.,3.,2.,4.,5.,1.,
                                 2.,3.,4.,2.,3.,4.,5.,3.,4.,6.,8.,4.,3.,5.,6.,2.,
                                 4.,5.,6.,4.,5.,6.,7.,5.,6.,8.,10,6.,5.,7.,8.,4.,
                                 1.,2.,3.,1.,2.,3.,4.,2.,3.,5.,7.,3.,2.,4.,5.,1.};

      double[]  c = polyfit(x,y,t,z,no);
        for(int i=0;i<c.length;i++) System.out.println(c[i]);

      double es = polyerrq(x,y,t,z,no,c);

      System.out.println();
      System.out.println("mean quadratic error: "+es);
   }
   }
//==================================================================================================
   public static double polyerrq(double[] array_raw, double[] error,
                                 int no, double[] xp) {

      // With no coefficients the fit is taken as all zeros, so the result becomes the mean square
      // of the sample values themselves.
      double[] array_fit = xp!=null ? poly(array_raw,no,xp) :
                                      new double[error.length];
      int n = array_raw.length;
      double err = 0.0;
      for (int i=0;i<n;i++)
        err += Math.pow(error[i]-array_fit[i],2.0);
      // Empty input gives 0.0/0, which is NaN.
      err = err / error.length;
      return err;
   }
//--------------------------------------------------------------------------------------------------
   public static double polyerrq(double[] array_raw_x, double[] array_raw_y,
                                 double[] error, int no, double[] xp) {

      // Both the samples and the evaluated fit use the flat grid index j+i*nx, so error must hold
      // nx*ny values in that order.
      double[] array_fit = xp!=null ? poly(array_raw_x,array_raw_y,no,xp) :
                                      new double[error.length];
      int nx = array_raw_x.length;
      int ny = array_raw_y.length;
      double err = 0.0;

      for (int i=0;i<ny;i++)
        for (int j=0;j<nx;j++)
          err += Math.pow(error[j+i*nx]-array_fit[j+i*nx],2.0);
      err = err / error.length;

      return err;
   }
//--------------------------------------------------------------------------------------------------
   public static double polyerrq(double[] array_raw_x, double[] array_raw_y, double[] array_raw_z,
                                 double[] error, int no, double[] xp) {

      // Works like the two-variable version with index k+j*nx+i*nx*ny; for nx=ny=4, point
      // (x[1],y[2],z[3]) sits at 1+8+48=57.
      double[] array_fit = xp!=null ? poly(array_raw_x,array_raw_y,array_raw_z,no,xp) :
                                      new double[error.length];
      int nx = array_raw_x.length;
      int ny = array_raw_y.length;
      int nz = array_raw_z.length;
      double err = 0.0;

      for (int i=0;i<nz;i++)
        for (int j=0;j<ny;j++)
          for (int k=0;k<nx;k++)
            err += Math.pow(error[k+j*nx+i*nx*ny]-array_fit[k+j*nx+i*nx*ny],2.0);
      err = err / error.length;

      return err;
   }
//==================================================================================================
   public static double[] polyfit(double[] x, double[] y, int no) {

     double[] xp = null;

     // Row i of the design matrix holds x[i]^0 up to x[i]^no, so the returned c[j] multiplies x^j
     // and c[0] is the constant term; Math.pow(0,0) is 1, so the constant column stays 1 even at
     // x=0.
     int nx = x.length;

     // Compute xx = inv(M'*M) * M' * B

     double[][] m = new double[nx][no+1];

     for (int i=0;i<nx;i++) {
       for (int j=0;j<=no;j++) {
         double xi = x[i];
         double yi = Math.pow(xi,j);
         m[i][j] = yi;
       }
     }

       xMatrix  M = new xMatrix(m);
       xVector  Y = new xVector(y);
       // The normal equations need at least no+1 distinct x values for M'*M to be invertible; y
       // supplies one value per row.
       xVector  p = xLeastSquaresFit.lsFit(M,Y);
         xp = p.getvect();

     return xp;
   }
//--------------------------------------------------------------------------------------------------
   public static double[] polyfit(double[] x, double[] y, boolean[] mask, int no) {

     // A null mask means every point is used.
     if(mask==null) return polyfit(x,y,no);

     double[] xp = null;

     int nx = x.length;
     int j  = 0;

     // The first pass counts selected points to size the arrays; mask must be at least as long as
     // x, and with nothing selected the result is null rather than an empty array.
     for (int i=0;i<nx;i++) if(mask[i]) j++;
     if(j==0) return xp;
     int nxn = j;

     double[][] m = new double[nxn][no+1];
     double[]  yy = new double[nxn];

     j=0;
     // The second pass copies only selected rows, with j as the next free row, so the coefficients
     // have the same layout as the unmasked fit and can be evaluated with poly on all points.
     for (int i=0;i<nx;i++) {
       if(mask[i]) {
         yy[j] =  y[i];
         for (int k=0;k<=no;k++) {
           double xi = x[i];
           double yi = Math.pow(xi,k);
           m[j][k] = yi;
         }
         j++;
       }
     }

       xMatrix  M = new xMatrix(m);
       xVector Yn = new xVector(yy);
       xVector  p = xLeastSquaresFit.lsFit(M,Yn);
         xp = p.getvect();

     return xp;
   }
//--------------------------------------------------------------------------------------------------
   public static double[] polyfit(double[] x, double[] y, double[] z, int no) {

     double[] xp = null;

     int nx = x.length;
     int ny = y.length;
     // coef counts exponent pairs with sum at most no; for no=3 that is 4+3+2+1=10.
     int coef = 0;

     // check size of coefficients-array
     for(int o=0;o<=no;o++)
       for(int p=0;p<=no;p++)
         if(o+p<=no) coef++;

     // Compute xx = inv(M'*M) * M' * B
     double[][] m = new double[nx*ny][coef];

     // There is one row per grid point, at flat index j+i*nx, so z must hold nx*ny values with x
     // varying fastest.
     for (int i=0;i<ny;i++) {
       for (int j=0;j<nx;j++) {
         int k = 0;
         for(int o=0;o<=no;o++) {
           for(int p=0;p<=no;p++) {
             if(o+p<=no) {
               double xi = x[j];
               double yi = y[i];
               // Columns run with the y power o outer and the x power p inner; for no=3 that gives
               // 1, x, x^2, x^3, y, xy, x^2y, y^2, xy^2, y^3, the order both two-variable poly
               // methods expect.
               double zi = Math.pow(xi,p)*Math.pow(yi,o);
               m[j+i*nx][k++] = zi;
             }
          }
         }
       }
     }
       xMatrix  M = new xMatrix(m);

       xVector  Z = new xVector(z);
       xVector  p = xLeastSquaresFit.lsFit(M,Z);
         xp = p.getvect();

     return xp;
   }
//--------------------------------------------------------------------------------------------------
   public static double[] polyfit(double[] x, double[] y, double[] z, boolean[] mask, int no) {

     if(mask==null) return polyfit(x,y,z,no);

     int nx = x.length;
     int ny = y.length;
     int coef = 0;

     // check size of coefficients-array
     for(int o=0;o<=no;o++)
       for(int p=0;p<=no;p++)
         if(o+p<=no) coef++;

     // Here the mask is read by flat grid index, so it needs nx*ny entries; no selected point
     // yields null.
     int cz = 0;
     for (int i=0;i<nx*ny;i++) if(mask[i]) cz++;
     if(cz==0) return null;

     // Compute xx = inv(M'*M) * M' * B
     double[][] m = new double[cz][coef];
     double[]  zn = new double[cz];
     int c = 0;
     int k = 0;

     for (int i=0;i<ny;i++) {
       for (int j=0;j<nx;j++) {

         // k advances for every grid point, selected or not, so after the increment k-1 is the
         // flat index of the current point and picks its value from z.
         if(mask[k++]) {

            zn[c] = z[k-1];

            int l = 0;
            for(int o=0;o<=no;o++) {
              for(int p=0;p<=no;p++) {
                if(o+p<=no) {
                  double xi = x[j];
                  double yi = y[i];
                  double zi = Math.pow(xi,p)*Math.pow(yi,o);
                  m[c][l++] = zi;
                }
              }
            }
            c++;
         }
       }
     }

     xMatrix  M =  new xMatrix(m);
     xVector  Z = new xVector(zn);
     xVector  p = xLeastSquaresFit.lsFit(M,Z);

     return p.getvect();
   }
//--------------------------------------------------------------------------------------------------
   public static double[] polyfit(double[] x, double[] y, double[] z, double[] t, int no) {

     double[] xp = null;

     int nx = x.length;
     int ny = y.length;
     int nz = z.length;
     // Counts exponent triples with sum at most no; for no=3 that is 20.
     int coef = 0;

     // check size of coefficients-array
     for(int o=0;o<=no;o++)
       for(int p=0;p<=no;p++)
         for(int q=0;q<=no;q++)
           if(o+p+q<=no) coef++;

     // Compute xx = inv(M'*M) * M' * B
     double[][] m = new double[nx*ny*nz][coef];

     // Points are stored at j+i*nx+n*nx*ny, so t holds nx*ny*nz values with x fastest and z
     // slowest.
     for (int n=0;n<nz;n++) {
       for (int i=0;i<ny;i++) {
         for (int j=0;j<nx;j++) {
           int k = 0;
           for(int o=0;o<=no;o++) {
             for(int p=0;p<=no;p++) {
               for(int q=0;q<=no;q++) {
                  if(o+p+q<=no) {
                     double xi = x[j];
                     double yi = y[i];
                     double zi = z[n];
                     // Column order puts the z power o outermost, then the y power p, then the x
                     // power q, which the three-variable poly methods mirror with o, m and l.
                     double ti = Math.pow(xi,q)*Math.pow(yi,p)*Math.pow(zi,o);
                     m[j+i*nx+n*nx*ny][k++] = ti;
                  }
               }
            }
          }
        }
       }
     }
       xMatrix  M = new xMatrix(m);

       xVector  T = new xVector(t);
       xVector  p = xLeastSquaresFit.lsFit(M,T);
         xp = p.getvect();

     return xp;
   }
//--------------------------------------------------------------------------------------------------
   public static double[] polyfit(double[] x, double[] y, double[] z, double[] t, int no,
                                                                            double[] err) {

     // Performs the same fit as the previous method, then also reports the residual measure.
     double[] xp = null;

     int nx = x.length;
     int ny = y.length;
     int nz = z.length;
     int coef = 0;

     // check size of coefficients-array
     for(int o=0;o<=no;o++)
       for(int p=0;p<=no;p++)
         for(int q=0;q<=no;q++)
           if(o+p+q<=no) coef++;

     // Compute xx = inv(M'*M) * M' * B
     double[][] m = new double[nx*ny*nz][coef];

     for (int n=0;n<nz;n++) {
       for (int i=0;i<ny;i++) {
         for (int j=0;j<nx;j++) {
           int k = 0;
           for(int o=0;o<=no;o++) {
             for(int p=0;p<=no;p++) {
               for(int q=0;q<=no;q++) {
                  if(o+p+q<=no) {
                     double xi = x[j];
                     double yi = y[i];
                     double zi = z[n];
                     double ti = Math.pow(xi,q)*Math.pow(yi,p)*Math.pow(zi,o);
                     m[j+i*nx+n*nx*ny][k++] = ti;
                  }
               }
             }
           }
         }
       }
     }
       xMatrix  M = new xMatrix(m);

       xVector  T = new xVector(t);
       xVector  p = xLeastSquaresFit.lsFit(M,T);
         xp = p.getvect();

     // err acts as an output slot: err[0] receives sumSqRes for the same M and T just fitted, and
     // a null or empty array skips it.
     if(err!=null && err.length>0)
       err[0] = xLeastSquaresFit.sumSqRes(M,p,T);

     return xp;
   }
//--------------------------------------------------------------------------------------------------
   public static double[] polyfit(double[] x, double[] y, double[] z, double[] t,
                                  boolean[] mask, int no) {

     // A null mask falls back to the unmasked fit.
     if(mask==null) return polyfit(x,y,z,t,no);

     int nx = x.length;
     int ny = y.length;
     int nz = z.length;
     int coef = 0;

     // check size of coefficients-array
     for(int o=0;o<=no;o++)
       for(int p=0;p<=no;p++)
         for(int q=0;q<=no;q++)
           if(o+p+q<=no) coef++;

     int ct = 0;
     // The mask follows the flat grid order and needs nx*ny*nz entries; ct sizes the reduced
     // system.
     for (int i=0;i<nx*ny*nz;i++) if(mask[i]) ct++;
     if(ct==0) return null;

     // Compute xx = inv(M'*M) * M' * B
     double[][] m = new double[ct][coef];
     double[]  tn = new double[ct];
     int c = 0;
     int l = 0;

     for (int n=0;n<nz;n++) {
       for (int i=0;i<ny;i++) {
         for (int j=0;j<nx;j++) {

            // l counts every grid point, so l-1 is the flat index of the point just tested; c
            // counts only selected rows.
            if(mask[l++]) {

              tn[c] = t[l-1];

              int k = 0;
              for(int o=0;o<=no;o++) {
                for(int p=0;p<=no;p++) {
                  for(int q=0;q<=no;q++) {
                     if(o+p+q<=no) {
                        double xi = x[j];
                        double yi = y[i];
                        double zi = z[n];
                        double ti = Math.pow(xi,q)*Math.pow(yi,p)*Math.pow(zi,o);
                        m[c][k++] = ti;
                     }
                  }
                }
              }
              c++;
            }
         }
       }
     }
       xMatrix  M = new xMatrix(m);
       xVector  T = new xVector(tn);
       xVector  p = xLeastSquaresFit.lsFit(M,T);

     return p.getvect();
   }
//==================================================================================================
   public static xVector poly(xVector x, int no, xVector c) {

     // Term i adds c[i]*x^i, so c must hold at least no+1 entries in ascending power, as polyfit
     // returns them.
     xVector p = new xVector(x.length());
     // Without coefficients the freshly constructed vector is returned unchanged.
     if(c==null) return p;

     for(int j=0;j<x.length();j++)
       for(int i=0;i<=no;i++)
         p.set(j,p.get(j)+c.get(i)*Math.pow(x.get(j),i));

     return p;
   }
//--------------------------------------------------------------------------------------------------
   public static double[] poly(double[] x_arr, int no, double[] c_arr) {

     // Java zero-fills the new array, so a null c_arr yields all zeros and each loop simply adds
     // terms.
     double[] p_arr = new double[x_arr.length];
     if(c_arr==null) return p_arr;

     for(int j=0;j<x_arr.length;j++)
       for(int i=0;i<=no;i++)
         p_arr[j]+=c_arr[i]*Math.pow(x_arr[j],i);

     return p_arr;
   }
//--------------------------------------------------------------------------------------------------
   public static xVector poly(xVector x, xVector y, int no, xVector c) {

     // The result has one entry per grid point at j+i*x.length().
     xVector p = new xVector(x.length()*y.length());
     if(c==null) return p;

     for(int i=0;i<y.length();i++) {
       for(int j=0;j<x.length();j++) {
           // k restarts at each point and walks the coefficients in the same (o, m) order the
           // two-variable polyfit used for its columns, so c needs as many entries as that fit's
           // coef count.
           int k = 0;
           for(int o=0;o<=no;o++) {
             for(int m=0;m<=no;m++) {
                if(o+m<=no) {
                   p.set(j+i*x.length(), p.get(j+i*x.length())+
                                         c.get(k++) *Math.pow(x.get(j),m) *Math.pow(y.get(i),o));
                }
             }
           }
         }
      }

      return p;
   }
//--------------------------------------------------------------------------------------------------
   public static double[] poly(double[] x_arr, double[] y_arr, int no, double[] c_arr) {

     int nx = x_arr.length;
     int ny = y_arr.length;
     double[] p_arr = new double[nx*ny];
     if(c_arr==null) return p_arr;

     for(int i=0;i<ny;i++) {
       for(int j=0;j<nx;j++) {
           int k = 0;
           for(int o=0;o<=no;o++) {
             for(int m=0;m<=no;m++) {
                if(o+m<=no) {
                   p_arr[j+i*nx] += c_arr[k++] *Math.pow(x_arr[j],m) *Math.pow(y_arr[i],o);
                }
             }
           }
         }
      }

      return p_arr;
   }
//--------------------------------------------------------------------------------------------------
   public static xVector poly(xVector x, xVector y, xVector z, int no, xVector c) {

     // There is one entry per point of the three-dimensional grid at j+i*nx+n*nx*ny, where nx and
     // ny are the lengths of x and y.
     xVector p = new xVector(x.length()*y.length()*z.length());
     if(c==null) return p;

     for(int n=0;n<z.length();n++) {
       for(int i=0;i<y.length();i++) {
         for(int j=0;j<x.length();j++) {
              int k = 0;
              // o, m and l are the powers of z, y and x; k steps through the coefficients in the
              // order the three-variable polyfit used.
              for(int o=0;o<=no;o++) {
                for(int m=0;m<=no;m++) {
                  for(int l=0;l<=no;l++) {
                     if(o+m+l<=no) {
                     p.set(j+i*x.length()+n*x.length()*y.length(),
                        p.get(j+i*x.length()+n*x.length()*y.length())+
                          c.get(k++) *Math.pow(x.get(j),l) *Math.pow(y.get(i),m) *Math.pow(z.get(n),o));
                     }
                  }
               }
            }
         }
        }
      }

      return p;
   }
//--------------------------------------------------------------------------------------------------
   public static double[] poly(double[] x_arr, double[] y_arr, double[] z_arr,
                               int no, double[] c_arr) {

     int nx = x_arr.length;
     int ny = y_arr.length;
     int nz = z_arr.length;
     // A null c_arr returns the zero-filled array.
     double[] p_arr = new double[nx*ny*nz];
     if(c_arr==null) return p_arr;

     for(int n=0;n<nz;n++) {
       for(int i=0;i<ny;i++) {
         for(int j=0;j<nx;j++) {
             // k restarts at each point; for no=3 it runs through twenty coefficients, so c_arr
             // must have at least that many.
             int k = 0;
             for(int o=0;o<=no;o++) {
               for(int m=0;m<=no;m++) {
                 for(int l=0;l<=no;l++) {
                    if(o+m+l<=no) {
                       p_arr[j+i*nx+n*nx*ny] += c_arr[k++] *Math.pow(x_arr[j],l)
                                                           *Math.pow(y_arr[i],m)
                                                           *Math.pow(z_arr[n],o);
                    }
                 }
               }
             }
           }
        }
       }

       return p_arr;
   }
//==================================================================================================
}
