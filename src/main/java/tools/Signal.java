package tools;

import org.ejml.data.DenseMatrix64F;
import org.ejml.factory.DecompositionFactory;
import org.ejml.interfaces.decomposition.SingularValueDecomposition;
import org.ejml.ops.CommonOps;
import org.ejml.ops.SingularOps;

public class Signal {

	/**
	 * Project the centred rows onto the first principal axes, largest variance first
	 * @param data
	 * @param numComponents
	 * @return rows x numComponents
	 */
	public static DenseMatrix64F pca(DenseMatrix64F data, int numComponents) {
		
		DenseMatrix64F X = data.copy();
		DenseMatrix64F mean = new DenseMatrix64F(1, X.numCols);
		// mean holds the column means, subtracted below so every column of X sums to zero.
		CommonOps.sumCols(X, mean);
		CommonOps.divide(mean, X.numRows);
		for (int i=0; i<X.numRows; i++) {
			for (int j=0; j<X.numCols; j++) {
				X.unsafe_set(i, j, X.unsafe_get(i, j) - mean.get(j));
			}
		}
		
		// The right singular vectors of the centred data are the principal axes.
		SingularValueDecomposition<DenseMatrix64F> svd = DecompositionFactory.svd(X.numRows, X.numCols, false, true, false);
		// decompose may modify its input, so it gets a copy; X is still needed for the projection.
		if (!svd.decompose(X.copy())) {
			throw new RuntimeException("SVD failed");
		}
		DenseMatrix64F W = svd.getW(null);
		DenseMatrix64F V = svd.getV(null, false);
		// Sorts W and V together so the leading columns of V belong to the largest singular
		// values, which the extract below depends on.
		SingularOps.descendingOrder(null, false, W, V, false);
		
		DenseMatrix64F projected = new DenseMatrix64F(X.numRows, numComponents);
		// Column j equals X times axis j, so its sum of squares is the j-th squared singular
		// value.
		CommonOps.mult(X, CommonOps.extract(V, 0, V.numRows, 0, numComponents), projected);
		return projected;
	}
}
