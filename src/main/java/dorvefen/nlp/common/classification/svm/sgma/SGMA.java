package dorvefen.nlp.common.classification.svm.sgma;

import com.buraksoft.mllib.collection.SparseVector;
import com.buraksoft.mllib.data.FeatureVector;
import com.buraksoft.mllib.supervised.numeric.svm.Model;
import com.buraksoft.mllib.supervised.numeric.svm.Model.SupportVectorInfo;

import gnu.trove.TDoubleArrayList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Sparse greedy matrix approximation (Smola and Schoelkopf) of a trained SVM, for a faster
 * classification. The SVM's weight vector w = sum_i alpha_i*y_i*phi(sv_i) is approximated in the
 * span of a few basis vectors picked greedily from its support vectors: each step tries a random
 * subset of 59 candidates (which holds one of the best 5% with probability 0.95) and adds the one
 * that reduces ||w - w'||^2 most. It stops when the remaining error is at most sparsityTol*||w||^2
 * or maxNumSV basis vectors are chosen. The basis is kept orthonormalized in feature space through
 * the Cholesky factor L of its kernel matrix; the final coefficients solve L^T beta = (w.e_k).
 * The approximation keeps the SVM's threshold b, so its outputs are on the same scale.
 */
public class SGMA
{
	protected String modelFile;
	protected String trDatFile;
	protected double sparsityTol;
	protected int maxNumSV;
	protected Random rnd;
	protected SGMAModel sgmaModel;

	/**
	 * With 59 random candidates, the chance that none is in the best 5% is 0.95^59 ≈ 0.048.
	 */
	static final int NUM_CANDIDATES = 59;

	/**
	 * @param modelFile the SVMlight model file of the trained SVM
	 * @param trDatFile the training data of the SVM
	 * @param sparsityTol the relative error ||w - w'||^2 / ||w||^2 to reach
	 * @param maxNumSV the most basis vectors the approximation may use
	 * @param seed seed of the candidate sampling
	 */
	public SGMA(String modelFile, String trDatFile, double sparsityTol, int maxNumSV, long seed)
	{
		this.modelFile = modelFile;
		this.trDatFile = trDatFile;
		this.sparsityTol = sparsityTol;
		this.maxNumSV = maxNumSV;
		this.rnd = new Random(seed);
	}

	public void approximate() throws IOException
	{
		final Model model = Model.fromSvmLightModelFile(modelFile, trDatFile);
		List<SupportVectorInfo> svList = model.getSupportVectors();
		int n = svList.size();
		SparseVector[] sv = new SparseVector[n];
		double[] a = new double[n];
		for (int i = 0; i < n; i++) {
			sv[i] = svList.get(i).getFeatureVector().getVector();
			a[i] = svList.get(i).getAlphaY();
		}
		// ||w||^2 = sum_ij a_i a_j k(sv_i, sv_j); this takes n^2 kernel calls.
		double wNorm2 = 0;
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				wNorm2 += a[i] * a[j] * model.kernel(sv[i], sv[j]);
			}
		}

		List<FeatureVector> pool = new ArrayList<FeatureVector>(n);
		for (SupportVectorInfo svi : svList) {
			pool.add(svi.getFeatureVector());
		}
		// w.phi(x) of each candidate tried so far
		Map<FeatureVector, Double> wxCache = new IdentityHashMap<FeatureVector, Double>();
		List<FeatureVector> basis = new ArrayList<FeatureVector>();
		// row k holds phi(z_k) in the orthonormal basis e_0..e_k (row k of L)
		List<double[]> L = new ArrayList<double[]>();
		// w.e_k
		TDoubleArrayList wProj = new TDoubleArrayList();
		double residual = wNorm2;

		while (basis.size() < maxNumSV && residual > sparsityTol * wNorm2 && !pool.isEmpty()) {
			int m = basis.size();
			int best = -1;
			// Starting at 0 means a candidate whose gain is 0 is never chosen. If no candidate
			// gains, the loop below stops.
			double bestGain = 0;
			double[] bestRow = null;
			double bestProj = 0;
			int numCand = Math.min(NUM_CANDIDATES, pool.size());
			for (int c = 0; c < numCand; c++) {
				// draw without replacement: the first c places hold the candidates drawn so far
				Collections.swap(pool, c, c + rnd.nextInt(pool.size() - c));
				FeatureVector cand = pool.get(c);
				SparseVector x = cand.getVector();
				double[] g = new double[m + 1];
				double gg = 0;
				// Forward substitution: g solves L g = (k(x, z_0) .. k(x, z_{m-1})), which gives
				// phi(x) in the basis e_0..e_{m-1}.
				for (int k = 0; k < m; k++) {
					double s = model.kernel(x, basis.get(k).getVector());
					double[] row = L.get(k);
					for (int l = 0; l < k; l++) {
						s -= g[l] * row[l];
					}
					g[k] = s / row[k];
					gg += g[k] * g[k];
				}
				double kxx = model.kernel(x, x);
				// r2 is the squared distance of phi(x) from the span of the basis.
				double r2 = kxx - gg;
				if (r2 <= 1e-10 * kxx) {
					continue; // (nearly) in the span of the basis already
				}
				Double wx = wxCache.get(cand);
				if (wx == null) {
					double s = 0;
					for (int i = 0; i < n; i++) {
						s += a[i] * model.kernel(sv[i], x);
					}
					wx = s;
					wxCache.put(cand, wx);
				}
				double proj = wx;
				for (int k = 0; k < m; k++) {
					proj -= g[k] * wProj.get(k);
				}
				// This is the drop in ||w - w'||^2 if x is added; for example proj 2 and r2 4 give
				// a gain of 1.
				double gain = proj * proj / r2;
				if (gain > bestGain) {
					best = c;
					bestGain = gain;
					// The new row ends in sqrt(r2), the diagonal entry of L for the new basis
					// vector.
					g[m] = Math.sqrt(r2);
					bestRow = g;
					bestProj = proj / g[m];
				}
			}
			if (best < 0) {
				break;
			}
			// best indexes the shuffled pool; removing it shifts the later candidates but keeps
			// them in the pool.
			basis.add(pool.remove(best));
			L.add(bestRow);
			wProj.add(bestProj);
			residual -= bestGain;
		}

		int m = basis.size();
		double[] beta = new double[m];
		// Back substitution solves L^T beta = wProj, from the last basis vector to the first.
		for (int k = m - 1; k >= 0; k--) {
			double s = wProj.get(k);
			for (int l = k + 1; l < m; l++) {
				s -= L.get(l)[k] * beta[l];
			}
			beta[k] = s / L.get(k)[k];
		}

		// same kernel and threshold, the basis vectors as support vectors
		Model reduced = Model.fromSvmLightModelFile(modelFile, null);
		// A null training file is passed because only the kernel and threshold b are kept; the
		// support vectors are replaced below.
		reduced.getSupportVectors().clear();
		for (int k = 0; k < m; k++) {
			FeatureVector z = basis.get(k);
			// The sign of beta goes into the label and its magnitude into alpha, so alpha*y gives
			// back beta.
			FeatureVector fv = new FeatureVector(beta[k] < 0 ? -1 : 1, z.getVector(), z.getComment(), z.getId());
			reduced.addSupportVector(new SupportVectorInfo(Math.abs(beta[k]), -1, fv));
		}
		sgmaModel = new SGMAModel(reduced);
		System.out.println("SGMA: " + m + " basis vectors for " + n + " support vectors, relative error "
				+ (wNorm2 > 0 ? residual / wNorm2 : 0));
	}

	public SGMAModel getModel()
	{
		return sgmaModel;
	}
}
