package tools;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

import org.ejml.data.DenseMatrix64F;
import org.jblas.FloatMatrix;

public class Util {

	/**
	 * Read the one object that ObjectOutputStream.writeObject wrote to a file
	 * @param file
	 * @return
	 */
	public static Object load(String file) {
		
		// try-with-resources closes the stream on success and on failure; checked exceptions come
		// back unchecked, with the file name in the message.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new RuntimeException("Cannot load " + file, e);
		}
	}
	
	public static double[][] floatToDouble(float[][] input) {
		
		// Each row is sized from its own input row, so ragged arrays keep their shape.
		double[][] output = new double[input.length][];
		for (int i=0; i<input.length; i++) {
			output[i] = new double[input[i].length];
			for (int j=0; j<input[i].length; j++) {
				output[i][j] = input[i][j];
			}
		}
		return output;
	}
	
	public static double[][] ejmlToDouble2D(DenseMatrix64F A) {
		
		double[][] output = new double[A.numRows][A.numCols];
		for (int i=0; i<A.numRows; i++) {
			for (int j=0; j<A.numCols; j++) {
				output[i][j] = A.unsafe_get(i, j);
			}
		}
		return output;
	}
	
	public static FloatMatrix ejmlToJblas(DenseMatrix64F A) {
		
		FloatMatrix B = new FloatMatrix(A.numRows, A.numCols);
		for (int i=0; i<A.numRows; i++) {
			for (int j=0; j<A.numCols; j++) {
				// Narrowing to float keeps about 7 significant digits; magnitudes beyond float
				// range become infinite.
				B.put(i, j, (float) A.unsafe_get(i, j));
			}
		}
		return B;
	}
	
	/**
	 * Copy the values of a jblas matrix into an EJML matrix of the same shape
	 * @param A
	 * @param B
	 */
	public static void jblasToEjml(FloatMatrix A, DenseMatrix64F B) {
		
		// B must already have A's shape. unsafe_set skips the shape check, so a mismatch fills the
		// wrong cells or throws.
		for (int i=0; i<A.rows; i++) {
			for (int j=0; j<A.columns; j++) {
				B.unsafe_set(i, j, A.get(i, j));
			}
		}
	}
}
