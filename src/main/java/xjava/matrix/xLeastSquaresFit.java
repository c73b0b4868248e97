/*
 * Solves an overdetermined linear system in the least-squares sense through the normal equations
 * and reports how large the residual is; main fits a four-row, two-column demo system and prints
 * both the solution and the residual measure.
 */
package xjava.matrix;

public class xLeastSquaresFit {
//==================================================================================================
  public static void main(String[] a) {

    xVector xx;

    xMatrix mat = new xMatrix( new double[][] { {1.0,1.0},
                                                {4.0,2.0},
                                                {9.0,3.0},
                                                {16.0,4.0}} );

    xVector b = new xVector(new double[] {4.0,8.0,24.0,32.0});

    xx = lsFit(mat,b);
    System.out.println("xx:\n"+xx.toString("%10.6f"));

    double sumsqres = sumSqRes(mat,xx,b);
    System.out.println("Mean squares sum of residues:\n"+sumsqres);

  }

//==================================================================================================
// lsFit() computes X such that norm(M*X-B) is minimal.
  public static xVector lsFit(xMatrix M, xVector B) {

// Compute xx = inv(M'*M) * M' * B
    xMatrix M1 = M.trn();
    // M'*M is square, with as many rows and columns as M has columns, so it can be inverted only
    // when the columns of M are independent; for the demo it is 2x2.
    xMatrix M2 = M1.mul(M);
      M2 = M2.inv();
    xMatrix M3 = M.trn();
    xMatrix vec = M3.mul(B);

    xVector xx = new xVector(M2.mul(vec));

    return xx;
  }

//==================================================================================================
  public static double sumSqRes(xMatrix M, xVector xx, xVector B) {

    xVector res = (new xVector(M.mul(xx).sub(B)));
    // Takes the square root of entry 0 of res times its transpose; polyfit's err output receives
    // this single number.
    return Math.sqrt((new xVector(res.mul(res.trn()))).get(0));
  }
//==================================================================================================
}
