package tools;

import org.ejml.data.DenseMatrix64F;

public class Math2 {

	/**
	 * Shift each column to mean 0 and scale it to sample standard deviation 1. A column with no
	 * spread becomes zeros.
	 * @param A
	 * @return
	 */
	public static DenseMatrix64F zscore(DenseMatrix64F A) {
		
		DenseMatrix64F Z = A.copy();
		for (int j=0; j<Z.numCols; j++) {
			double mean = 0;
			for (int i=0; i<Z.numRows; i++) {
				mean += Z.unsafe_get(i, j);
			}
			mean /= Z.numRows;
			double sumSq = 0;
			for (int i=0; i<Z.numRows; i++) {
				double d = Z.unsafe_get(i, j) - mean;
				sumSq += d*d;
			}
			// Divides by n-1 for the sample deviation, so {1,2,6} gives 14/2 = 7. One row gives
			// 0/0, NaN, which fails std > 0 and yields zeros.
			double std = Math.sqrt(sumSq/(Z.numRows-1));
			for (int i=0; i<Z.numRows; i++) {
				Z.unsafe_set(i, j, std > 0 ? (Z.unsafe_get(i, j) - mean)/std : 0);
			}
		}
		return Z;
	}
}
