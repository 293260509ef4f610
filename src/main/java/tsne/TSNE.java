package tsne;

import org.ddogleg.optimization.UtilOptimize;
import org.ddogleg.optimization.functions.CoupledDerivative;
import org.ddogleg.optimization.impl.LineSearchMore94;
import org.ejml.data.DenseMatrix64F;
import org.ejml.factory.LinearSolverFactory;
import org.ejml.interfaces.linsol.LinearSolver;
import org.ejml.ops.CommonOps;
import org.ejml.ops.SpecializedOps;
import org.ejml.simple.SimpleMatrix;
import org.jblas.FloatMatrix;
import org.jblas.Solve;

import tools.Math2;
import tools.Signal;
import tools.Util;

public class TSNE {
	
	// parameters 2
	DenseMatrix64F P;
	DenseMatrix64F Q;
	DenseMatrix64F q;
	DenseMatrix64F Y;
	DenseMatrix64F Y1;
	DenseMatrix64F Y2;
	DenseMatrix64F C;
	DenseMatrix64F dC;
	static DenseMatrix64F[] M;
	
	// parameters 1
	DenseMatrix64F data;
	DenseMatrix64F LP;
	DenseMatrix64F LQ;
	DenseMatrix64F b;
	
	FloatMatrix fLP;
	FloatMatrix fb;
	
	int solverType = 1;

	public double learning_rate;
	public int iter; 
	public double perplexity;
	public int numComponents;
	public double ftol;
	public double gtol;
	public double xtol;
	public boolean PCA;
	boolean doLineSearch = true;
	double cost;
	double KL;
	double f0;
	double g0;
	double finit;
	
	// size of data
	int T;

	// OS boolean
	boolean OS64;
	boolean OSWindows;
	
	// direct solvers
	LinearSolver<DenseMatrix64F> solver;
	LinearSolver<DenseMatrix64F> solver2;
	CoupledDerivative func;
	LineSearchMore94 linesearch;
	
	public TSNE(double[][] input) {
		
		T = input.length;
		data = new DenseMatrix64F(input);
		// Each feature is z-scored before distances are taken, so no single scale dominates.
		data = Math2.zscore(data);
		LP = new DenseMatrix64F(T, T);
		LQ = new DenseMatrix64F(T, T);
		b = new DenseMatrix64F(T, 2);
		P = new DenseMatrix64F(T, T);
		Q = new DenseMatrix64F(T, T);
		q = new DenseMatrix64F(T, T);
		Y = new DenseMatrix64F(T, 2);
		Y1 = new DenseMatrix64F(T, 2);
		C = new DenseMatrix64F(T, 2);
		dC = new DenseMatrix64F(T, 2);
		M = new DenseMatrix64F[data.numRows];
		fLP = new FloatMatrix(T, T);
		fb = new FloatMatrix(T, 2);
		solver = LinearSolverFactory.symmPosDef(T);
		solver2 = LinearSolverFactory.linear(T);
		OS64 = System.getProperty("sun.arch.data.model").equals("64");
		OSWindows = System.getProperty("os.name").toLowerCase().contains("win");
		
		// define parameters
		perplexity = 30;
		iter = 50;
		learning_rate = 0.6;
		numComponents = 20;
		ftol = 1e-06;
		gtol = 0.5;
		xtol = 0.1;
		PCA = false; 
	}
	
	public static void main(String[] args) {

		float[][] data = (float[][]) Util.load("res/ouput2.jo");
		long startTime = System.nanoTime();
		TSNE tsne1 = new TSNE(Util.floatToDouble(data));
		tsne1.tsne();
		long endTime = System.nanoTime();
		System.out.println("Total execution time: " + ( endTime - startTime ) / 1e6 );
	}
	
	public double[][] tsne() {
		
		func = new CoupledDerivative() {
			
			double alpha;
			
			@Override
			public void setInput(double x) {
				alpha = x;
			}
			
			@Override
			public double computeFunction() {
				
				// Candidate point Y = Y1 + alpha*C. Y1 must stay the last accepted embedding while
				// the search runs.
				CommonOps.add(alpha, C, Y1, Y);
				computeLowDimensionalAffinities();
				
				// KL holds sum P log P, so this is the KL divergence of P from Q over the lower
				// triangle.
				return KL - entropy(P, Q);
			}

			@Override
			public double computeDerivative() {
				
				computeGradient();
				// dC is minus the gradient of the sum over all i!=j, twice the lower-triangle cost, so
				// the derivative along C is minus half the trace of the 2x2 product dC'C.
				g0 = -SimpleMatrix.wrap(dC).transpose().mult(SimpleMatrix.wrap(C)).trace()/2;

				return g0;
			}
		};
		
		linesearch = new LineSearchMore94(ftol, gtol, xtol);
		linesearch.setFunction(func);
		
		computePairwiseAffinities();
		sampleInitialSolution();
		computeLowDimensionalAffinities();
		// Computed once, because P does not change during the optimization.
		KL = entropy(P, P);
		cost = KL - entropy(P, Q);
		Y1.set(Y);
		
		for (int i=0; i<iter; i++) {
			
			if (doLineSearch) {
				LineSearch();
				System.out.println("Cost function: " + cost);
			}
		}
		
		return Util.ejmlToDouble2D(Y); 
	}
	
	/**
	 * Compute the high-dimensional pairwise affinities P using a Gaussian kernel
	 */
	public void computePairwiseAffinities() {
		
		// numComponents is capped at the column count before PCA is asked for that many
		// components.
		if (data.numCols < numComponents) {
			numComponents = data.numCols;
		}
		 
		if (PCA) {
			data = Signal.pca(data, numComponents);
		}
		
		distanceMatrix(data, P);
		
		x2p(P, perplexity);
		// make symmetric
		CommonOps.addEquals(P, SimpleMatrix.wrap(P).transpose().getMatrix());
		// Each conditional row sums to 1, so P+P' totals 2T. Dividing by 2*numCols makes P sum to
		// 1, e.g. T=100 gives a total of 200 divided by 200.
		CommonOps.divide(P, 2*P.numCols);
	}
	
	/**
	 * Compute the low-dimensional affinities Q using a Cauchy kernel
	 */
	public void computeLowDimensionalAffinities() {
		
		distanceMatrix(Y, q);
		cauchyianize(q);
		
		// q keeps the unnormalized kernel because the gradient and direction weight by it. Q is q
		// scaled to sum to 1.
		Q.set(q);
		CommonOps.divide(Q, CommonOps.elementSum(Q));		
	}

	/**
	 * Compute the gradient dC of the cost function
	 */
	public void computeGradient() {
		
		CommonOps.subtract(P, Q, LP);
		CommonOps.elementMult(LP, q);
		// The diagonal is overwritten with minus the row sum, giving a Laplacian. The sum includes
		// the old diagonal, which is zero because the diagonals of P and q are zero.
		for (int i=0; i<LP.numRows; i++) {
			double sum = 0;
			for (int j=0; j<LP.numCols; j++) {
				sum += LP.unsafe_get(i, j);
			}
			LP.unsafe_set(i, i, -sum);
		}
		// compute using fast matrix multiplication
		CommonOps.mult(4, LP, Y, dC);
	}

	/**
	 * Compute direction vector
	 */
	public void computeDirection() {
		
		CommonOps.elementMult(P, q, LP);
		CommonOps.elementMult(Q, q, LQ);
		for (int i=0; i<LP.numRows; i++) {
			double sum = 0;
			for (int j=0; j<LP.numCols; j++) {
				sum += LP.unsafe_get(i, j);
			}
			LP.unsafe_set(i, i, -sum);
		}

		CommonOps.changeSign(LP);
		
		for (int i=0; i<LQ.numRows; i++) {
			double sum = 0;
			for (int j=0; j<LQ.numCols; j++) {
				sum += LQ.unsafe_get(i, j);
			}
			LQ.unsafe_set(i, i, -sum);
		}
		CommonOps.changeSign(LQ);
		CommonOps.mult(LQ, Y, b);
		
		long startTime = System.nanoTime();
		
		// Here we switch the solver type if the current one fails
		try {
			if (solverType == 1) {
				fLP = Util.ejmlToJblas(LP);
				fb = Util.ejmlToJblas(b);
				Util.jblasToEjml(Solve.solvePositive(fLP, fb), C);
			}
			if (solverType == 2) {
				solver.setA(LP);
				solver.solve(b, C);
			}
			if (solverType == 3) {
				solver2.setA(LP);
				solver2.solve(b, C);
			}
			if (solverType == 4) {
				doLineSearch = false;
				System.out.println("Problem not solvable. Aborting...");
				return;
			}
		} catch (Exception e) {
			System.out.println("Exception caught. Trying new solver");
			solverType++;
			computeDirection();
			return;
		}
		
		long endTime = System.nanoTime();
		System.out.println("Total execution time: " + ( endTime - startTime ) / 1e6 );
		
		if (SimpleMatrix.wrap(C).hasUncountable()) {
			System.out.println("NaN/Infinity error");
			doLineSearch = false;
			return;
		}
		
		// The solve gives the new positions. Subtracting Y turns C into a step from the current
		// embedding.
		CommonOps.subtractEquals(C, Y);
	}
	
	public void updateSolutionStandard() {
		
		computeLowDimensionalAffinities();
		computeDirection();
		if (!doLineSearch) {
			return;
		}
		// This fixed-step alternative to LineSearch uses the same update and cost bookkeeping.
		CommonOps.add(Y1, learning_rate, C, Y);
		computeLowDimensionalAffinities();
		cost = KL - entropy(P, Q);
		Y1.set(Y);
		
	}
	
	public void LineSearch() {
		
		computeDirection();
		if (!doLineSearch) {
			return;
		}
		// derivative at alpha = 0
		func.setInput(0);
		g0 = func.computeDerivative();
		// start with alpha from previous iteration
		func.setInput(learning_rate);
		finit = func.computeFunction();
		try {
			// The step is bounded to the range [0, 2], starting from learning_rate.
			linesearch.init(cost, g0, finit, learning_rate, 0, 2);
			UtilOptimize.process(linesearch, 10);
		} catch (IllegalArgumentException e) {
			System.out.println("linesearch exception");
			// If the search rejects its arguments, a fixed step of learning_rate is taken instead.
			CommonOps.add(Y1, learning_rate, C, Y);
			cost = KL - entropy(P, Q);
			Y1.set(Y);
			return;
		}
		
		// obtain result of optimization
		cost = linesearch.getFunction();
		// we can do that as we already did setInput(alpha) for the last step of the linesearch 
		// and allocated a buffer
		Y1.set(Y);
	}
	
	/**
	 * Sample the initial solution
	 */
	public void sampleInitialSolution() {
		
		for (int i=0; i<Y.numRows; i++) {
			for (int j=0; j<Y.numCols; j++) {
				// Values lie in [0, 1e-4). Small starts keep all Cauchy affinities near 1.
				Y.set(i, j, Math.random()*0.0001);
			}
		}
	}
	
	/**
	 * Compute the squared distance matrix D from the rows of a given data set
	 * @param data
	 * @param D
	 */
	public static void distanceMatrix(DenseMatrix64F data, DenseMatrix64F D) {

		// Rows are split into the static M, whose length is the row count given to the latest
		// constructor. data and Y must therefore have exactly that many rows. Only i<j is written,
		// so the diagonal keeps whatever D already held, which is zero for a fresh matrix.
		CommonOps.rowsToVector(data, M);
		DenseMatrix64F N = new DenseMatrix64F(M[0]);
		
		for (int i=0; i<M.length; i++) {
			for (int j=0; j<M.length; j++) {
				if (i<j) {
					CommonOps.subtract(M[i], M[j], N);
					D.unsafe_set(i, j, SpecializedOps.elementSumSq(N));
					D.unsafe_set(j, i, D.unsafe_get(i, j));
				}
			}
		}
	}

	/**
	 * Apply a Gaussian kernel exp(-sigma * x) element-wise
	 * @param P
	 * @param sigma
	 */
	public static void gaussianize(DenseMatrix64F P, double sigma) {		
		CommonOps.scale(-sigma, P);
		CommonOps.elementExp(P, P);
	}
	
	/**
	 * Apply a Cauchy kernel element-wise and zero the diagonal
	 * @param P
	 */
	public static void cauchyianize(DenseMatrix64F P) {		
		for (int i=0; i<P.getNumElements(); i++) {
			P.data[i] = cauchy(P.data[i]);
		}
		for (int i=0; i<P.numRows; i++) {
			P.unsafe_set(i, i, 0);
		}
	}
	
	public static double cauchy(double x) {
		// For example, squared distance 3 gives 0.25, and distance 0 gives 1.
		return 1.0/(1.0+x);
	}
	
	/**
	 * Sum of P * log(Q) over the strictly lower triangle
	 * @param P
	 * @param Q
	 * @return
	 */
	public static double entropy(DenseMatrix64F P, DenseMatrix64F Q) {
		
		double H = 0;
		
		// Only i>j is summed, so the diagonal zeros of Q never reach the log.
		for (int i=0; i<P.numRows; i++) {
			for (int j=0; j<P.numCols; j++) {
				if (i > j) {
					H += P.unsafe_get(i, j)*Math.log(Q.unsafe_get(i, j));
				}
			}
		}
		return H;
	}

	/**
	 * Convert distances to conditional probabilities with the given perplexity
	 * @param D
	 * @param perplexity
	 */
	public static void x2p(DenseMatrix64F D, double perplexity) {
		
		double beta;
		double tol = 1e-5;
		double logU = Math.log(perplexity);
		double Hdiff, H, betamin, betamax;
		DenseMatrix64F thisP;
		int tries;
		
		DenseMatrix64F[] Di = new DenseMatrix64F[D.numRows];	
		
		CommonOps.rowsToVector(D, Di);
		thisP = new DenseMatrix64F(Di[0]);
		
		// Each row of squared distances is replaced in place by conditional probabilities. beta is
		// searched until the row entropy is within 1e-5 of log(perplexity), or until 50 tries.
		// With perplexity 30 the target is log 30, about 3.40.
		for (int i=0; i<D.numCols; i++) {
			
			beta = 1;
			betamin = -1e9;
			betamax = 1e9;
			H = Hbeta(Di[i], beta, thisP, i);
			Hdiff = H - logU;
			tries = 0;
			
			// binary search for beta
			while (Math.abs(Hdiff) > tol & tries < 50) {
				
				// Entropy is too high, so the kernel must be narrowed: beta doubles while no upper
				// bound is known, and is bisected once one is.
				if (Hdiff > 0) {
					betamin = beta;
					if (betamax == 1e9) {
						beta *= 2;
					} else {
						beta = (beta+betamax)/2;
					}
				} else {
					betamax = beta;
					if (betamin == -1e9) {
						beta /= 2;
					} else {
						beta = (beta+betamin)/2;
					}
				}
				H = Hbeta(Di[i], beta, thisP, i);
				Hdiff = H - logU;
				tries ++;
			}
			SimpleMatrix.wrap(D).setRow(i, 0, thisP.data);
		}
	}
	
	public static double Hbeta(DenseMatrix64F D, double beta, DenseMatrix64F P, int i) {
		
		// compute new probabilities
		P.set(D);
		gaussianize(P, beta);
		// set zeros in diagonal
		P.set(i, 0);
		double sumP = CommonOps.elementSum(P);	
		// H is computed from the unnormalized row as log(sum) + beta*sum(D.*P)/sum. It must come
		// before the division on the next line.
		double H = Math.log(sumP)+ beta/sumP*SimpleMatrix.wrap(D).elementMult(SimpleMatrix.wrap(P)).elementSum();
		CommonOps.divide(P, CommonOps.elementSum(P));
		return H;
	}

	
}
