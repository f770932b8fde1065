/*
 * Records how each predicted semantic argument compares with a gold-standard index, passing the
 * results to the classifier manager for stacking. The constructor loads the gold index once and
 * keys each sentence by document, sentence, place and predicate. addPrediction builds the same
 * kind of key from a prediction, finds the gold sentence and pairs each predicted span with an
 * exactly matching gold label. Each record is logged under the fixed argName and cvIdx.
 */
package dorvefen.nlp.sp.interceptors;

import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.PASLabelInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.sp.ClassifierManager;
import dorvefen.nlp.sp.common.PBPredictionInfo;
import dorvefen.nlp.sp.common.SemArgResult;
import dorvefen.nlp.sp.common.Utilities;
import dorvefen.nlp.types.Range;
import dorvefen.nlp.util.StringUtils;
import dorvefen.util.Assertion;

import java.util.HashMap;
import java.util.Map;

/**
 * Interceptor implementation for the purpose of 'stacking'.
 */
public class PBStackingInterceptor implements IPBSRLInterceptor {

	/**
	 * Information about the gold standard.
	 */
	protected String goldStandardIndexFile;
	protected FileInfo gsFI;
	/**
	 * Filled only by initialize; if two gold sentences produce the same key, the later one
	 * replaces the earlier.
	 */
	protected Map<String, SentenceInfo> gsSIMap = new HashMap<String, SentenceInfo>();
	
	protected ClassifierManager cm;
	protected int cvIdx;
	protected String argName;
	
	/**
	 * Constructor.
	 */
	public PBStackingInterceptor(String goldStandardIndexFile, ClassifierManager cm, int cvIdx, String argName) throws Exception {
		this.cm = cm;
		this.goldStandardIndexFile = goldStandardIndexFile;
		this.cvIdx = cvIdx;
		this.argName = argName;
		// Must run after goldStandardIndexFile is assigned, since initialize reads it.
		initialize();
	}
	
	protected void initialize() throws Exception {
		// create sentence info map
		this.gsFI = new FileInfo(goldStandardIndexFile);
		for (DocumentInfo di : gsFI.getDiList()) {
			for (SentenceInfo si : di.getSiList()) {
				String key = Utilities.getSentenceKey(si.getDocIdx(), si.getSentIdx(), si.getZeroBasedPlaceIdx(), si.getPredicate());
				gsSIMap.put(key, si);
			}
		}
	}

	/**
	 * Adds a prediction record.
	 */
	@Override
	public void addPrediction(PBPredictionInfo pi, Map<String, Float> svmOutMap) {
		String key = Utilities.getSentenceKey(pi.getDocIdx(), pi.getSentIdx(), pi.getPlaceIdx(), pi.getPredicate());
		
		SentenceInfo gsSI = gsSIMap.get(key);
		if (gsSI == null) {
			System.err.println("No gsSI in gsSIMap for key:" + key);
		}
		// The key is printed first so that the failing lookup shows up before the assertion stops
		// processing.
		Assertion.assertNotNull(gsSI);
		String sentence = gsSI.getText().getText();
		// A prediction with no argument list adds no records.
		if (pi.getSarList() == null) {
			System.out.println("Has no prediction (key:" + key + ")");
			return;
		}
		for (SemArgResult sar : pi.getSarList()) {
			PASLabelInfo pli = getMatching(sar, gsSI);
			String predicted = sar.getArgName(); // predicted already in SemArgResult
			double cf = sar.getSvmOut();
			if (pli != null) {
				String phrase = StringUtils.extractPhrase(sentence, pli.getStartIdx(), pli.getEndIdx());
				// On a match, the gold label serves as both the record's label and its gold value,
				// and the phrase text comes from the gold sentence.
				cm.addClassifierResultRecord(argName, pli.getArgName(), cvIdx, key, 
						sar.getPhraseRange(), phrase, cf, predicted, pli.getArgName());
			} else {
				// Without a gold span, "none" is the label and the gold value, and the predicted
				// phrase text is kept.
				cm.addClassifierResultRecord(argName, "none", cvIdx, key, 
						sar.getPhraseRange(), sar.getPhrase(), cf, 
						sar.getArgName(), "none");
			}
		}
	}

	/**
	 * Only an exact span counts: a prediction covering 3..5 does not match a gold label covering
	 * 3..6, so this returns null.
	 */
	PASLabelInfo getMatching(SemArgResult sar, SentenceInfo gsSI) {
		for (PASLabelInfo pli : gsSI.getPasLabelList()) {
			Range pr = sar.getPhraseRange();
			if (pli.getStartIdx() == pr.getStartIdx() && pli.getEndIdx() == pr.getEndIdx()) {
				return pli;
			}
		}
		return null;
	}

	/**
	 * Records are handed to the classifier manager as they arrive, so nothing is left to write
	 * here.
	 */
	@Override
	public void createOutput() throws Exception {
		// nothing to do
	}
}
