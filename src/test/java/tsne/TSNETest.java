/*
 * Tests an embedding class on synthetic data made of three noisy groups. Full runs must leave each
 * point's nearest 2-D neighbour in its own group. A seeded instance, set up without iterations and
 * given a fixed random embedding, lets single update, line-search and derivative steps be checked
 * repeatably. Other tests check affinity calibration and symmetry, the column scaling and
 * projection helpers, and that the entry point prints a falling cost.
 */
package tsne;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Random;

import org.ejml.data.DenseMatrix64F;
import org.ejml.ops.CommonOps;
import org.junit.jupiter.api.Test;

import tools.Math2;
import tools.Signal;

class TSNETest {

	static final int GROUPS = 3;

	/** Row i belongs to group i % GROUPS: Gaussian noise around that group's centre. */
	static double[][] groups(int rows, int cols, double spread) {
		// The fixed seed gives the same centres and noise on each call with the same arguments;
		// row 4, for example, goes to group 4 % 3 = 1.
		Random random = new Random(7);
		double[][] centres = new double[GROUPS][cols];
		for (double[] centre : centres) {
			for (int j=0; j<cols; j++) {
				centre[j] = spread*random.nextGaussian();
			}
		}
		// Noise has unit deviation while centres scale with spread, so spread 10 separates the
		// groups far more than spread 3.
		double[][] x = new double[rows][cols];
		for (int i=0; i<rows; i++) {
			for (int j=0; j<cols; j++) {
				x[i][j] = centres[i % GROUPS][j] + random.nextGaussian();
			}
		}
		return x;
	}

	static void assertGroupsApart(double[][] y, int rows) {
		assertEquals(rows, y.length);
		for (int i=0; i<rows; i++) {
			assertEquals(2, y[i].length);
			assertTrue(Double.isFinite(y[i][0]) && Double.isFinite(y[i][1]));
			int nearest = -1;
			double best = Double.MAX_VALUE;
			for (int j=0; j<rows; j++) {
				double d = Math.hypot(y[i][0]-y[j][0], y[i][1]-y[j][1]);
				// Skipping j == i keeps a point from being its own nearest neighbour at distance
				// 0.
				if (j != i && d < best) {
					best = d;
					nearest = j;
				}
			}
			// Rows 4 and 7 both map to group 1, so either may be the other's nearest neighbour.
			assertEquals(i % GROUPS, nearest % GROUPS, "nearest neighbour of row " + i);
		}
	}

	/**
	 * tsne() without iterations, then a seeded embedding and the pure-Java LU solver, so that
	 * every later step is repeatable.
	 */
	static TSNE seeded() {
		TSNE tsne = new TSNE(groups(60, 6, 3));
		tsne.iter = 0;
		tsne.tsne();
		Random random = new Random(1);
		for (int i=0; i<tsne.Y1.getNumElements(); i++) {
			tsne.Y1.data[i] = random.nextGaussian();
		}
		tsne.solverType = 3;
		// The cost is recomputed at step 0 so that it belongs to the freshly seeded Y1.
		tsne.func.setInput(0);
		tsne.cost = tsne.func.computeFunction();
		return tsne;
	}

	@Test
	void embedsGroupsApart() {
		assertGroupsApart(new TSNE(groups(90, 6, 10)).tsne(), 90);
	}

	@Test
	void pcaWithTooManyComponentsKeepsGroupsApart() {
		TSNE tsne = new TSNE(groups(90, 6, 10));
		tsne.PCA = true;
		// Twenty components is more than the six data columns, so the run must cope with an
		// oversized request.
		tsne.numComponents = 20;
		assertGroupsApart(tsne.tsne(), 90);
	}

	@Test
	void standardUpdateLowersCost() {
		TSNE tsne = seeded();
		double before = tsne.cost;
		for (int i=0; i<5; i++) {
			tsne.updateSolutionStandard();
		}
		assertTrue(tsne.cost < before, tsne.cost + " after " + before);
	}

	@Test
	void affinitiesAreCalibratedAndSymmetric() {
		TSNE tsne = new TSNE(groups(60, 6, 3));
		DenseMatrix64F D = new DenseMatrix64F(60, 60);
		TSNE.distanceMatrix(tsne.data, D);
		// x2p overwrites D in place, one row at a time; each row must sum to 1 and have entropy ln
		// 10.
		TSNE.x2p(D, 10);
		for (int i=0; i<60; i++) {
			double sum = 0, H = 0;
			for (int j=0; j<60; j++) {
				double p = D.get(i, j);
				sum += p;
				H -= p > 0 ? p*Math.log(p) : 0;
			}
			assertEquals(1, sum, 1e-9);
			assertEquals(Math.log(10), H, 1e-5);
		}

		tsne.computePairwiseAffinities();
		assertEquals(1, CommonOps.elementSum(tsne.P), 1e-9);
		for (int i=0; i<60; i++) {
			for (int j=0; j<60; j++) {
				assertEquals(tsne.P.get(i, j), tsne.P.get(j, i), 1e-15);
			}
		}
	}

	@Test
	void zscoreAndPcaKeepTheirRules() {
		DenseMatrix64F z = Math2.zscore(new DenseMatrix64F(new double[][] {{1, 5}, {2, 5}, {6, 5}}));
		// The first column has mean 3 and sample standard deviation sqrt(7); the second has no spread.
		double sd = Math.sqrt(7);
		// Column deviations are -2, -1 and 3, whose squares sum to 14, and 14/(3-1) = 7. The data
		// is row-major, so the two columns interleave.
		assertArrayEquals(new double[] {-2/sd, 0, -1/sd, 0, 3/sd, 0}, z.data, 1e-12);

		DenseMatrix64F x = new DenseMatrix64F(groups(60, 6, 3));
		DenseMatrix64F projected = Signal.pca(x, 6);
		double total = 0, previous = Double.MAX_VALUE;
		for (int j=0; j<6; j++) {
			double variance = 0, mean = 0;
			for (int i=0; i<60; i++) {
				// Projected columns come from centred data, so the sum of squares serves as the
				// variance, scaled by the row count.
				variance += projected.get(i, j)*projected.get(i, j);
				mean += x.get(i, j)/60;
			}
			assertTrue(variance <= previous);
			previous = variance;
			for (int i=0; i<60; i++) {
				// The six axes span the whole space, so the centred data and its projection hold
				// the same total squared length, and their difference sums to zero.
				total += (x.get(i, j) - mean)*(x.get(i, j) - mean) - projected.get(i, j)*projected.get(i, j);
			}
		}
		assertEquals(0, total, 1e-9);
	}

	@Test
	void derivativeMatchesCentralDifference() {
		TSNE tsne = seeded();
		for (int i=0; i<3; i++) {
			tsne.LineSearch();
		}
		tsne.computeDirection();
		double g = tsne.func.computeDerivative();
		double h = 1e-4;
		tsne.func.setInput(h);
		double fPlus = tsne.func.computeFunction();
		tsne.func.setInput(-h);
		double fMinus = tsne.func.computeFunction();
		// This is a central difference with step 1e-4, allowed to differ from the analytic
		// derivative by 0.1% of its size.
		assertEquals((fPlus - fMinus)/(2*h), g, 1e-3*Math.abs(g));
	}

	@Test
	void nonFiniteDirectionStopsTheLineSearch() {
		TSNE tsne = new TSNE(groups(30, 4, 3));
		tsne.iter = 0;
		tsne.tsne();
		DenseMatrix64F before = tsne.Y.copy();
		// A zero P gives a non-finite direction, so the search must stop without moving Y.
		CommonOps.fill(tsne.P, 0);
		tsne.solverType = 3;
		tsne.LineSearch();
		assertFalse(tsne.doLineSearch);
		assertArrayEquals(before.data, tsne.Y.data);

		// A solver that throws hands the same system to the next one, which here fails as well,
		// and the finite C of an earlier step is not taken for a direction.
		CommonOps.fill(tsne.C, 0);
		tsne.doLineSearch = true;
		tsne.solverType = 1;
		tsne.LineSearch();
		assertFalse(tsne.doLineSearch);
		assertArrayEquals(before.data, tsne.Y.data);
		tsne.updateSolutionStandard();
		assertArrayEquals(before.data, tsne.Y.data);
	}

	@Test
	void mainPrintsFallingCost() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			TSNE.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// substring(15) skips the 15-character prefix "Cost function: ".
		double[] costs = printed.toString().lines().filter(l -> l.startsWith("Cost function: "))
				.mapToDouble(l -> Double.parseDouble(l.substring(15))).toArray();
		assertTrue(costs.length > 10);
		assertTrue(costs[costs.length-1] < costs[0]);
		assertTrue(printed.toString().contains("Total execution time"));
	}
}
