/*
 * Builds a smaller index file from an index file that holds exactly one document of
 * predicate-argument-labelled sentences. Sentences are grouped by predicate string, and only those
 * whose predicate span lands on a verb node of the parse tree are kept. Predicates with fewer than
 * minSamplesPerVerb sentences are dropped, larger groups are cut to maxSamplesPerVerb by a seeded
 * shuffle, and the number of predicates can be capped. Each kept sentence gets a placeIdx computed
 * with a lemmanizer that is opened for the run and shut down in a finally block. The kept
 * sentences are sorted back into sentence order and saved.
 */
package dorvefen.nlp.ie.pipeline.misc;

import dorvefen.nlp.common.GeniaConstituentManager;
import dorvefen.nlp.common.NLPFile;
import dorvefen.nlp.common.NLPFileTypes;
import dorvefen.nlp.common.Node;
import dorvefen.nlp.common.ParseTreeManager;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.common.services.pipeline.IPipelineable;
import dorvefen.nlp.common.util.PropBankUtils;
import dorvefen.nlp.common.util.SRLUtils;
import dorvefen.nlp.morph.ILemmanizer;
import dorvefen.nlp.morph.TermMorphRecord;
import dorvefen.nlp.tools.sentence.PTTokenInfo;
import dorvefen.nlp.tools.sentence.ParseTree2SentenceTokenAligner;
import dorvefen.nlp.util.StringUtils;
import dorvefen.util.Assertion;
import dorvefen.util.GenUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.jdom.Comment;

/**
 * Generates a smaller version of the propbank data (for e.g. for 
 * randomly done training & eval experiments - saving time using a subset).
 * Also somewhat sanitizes the data (removing some abnormalities found in parsings by
 * removing some predicate-like verbs).
 *
 */
public class PropBankDataSampler implements IPipelineable {
	/**
	 * Defaults used by the seed-only constructor: at most 200 and at least 10 sentences per
	 * predicate, with no limit on the number of predicates.
	 */
	private int maxSamplesPerVerb = 200; 
	private int minSamplesPerVerb = 10; //to not have undersampled verbs in the result set
	private int maxNumOfVerbs = -1; //-1 means no limit
	/**
	 * Seeded once in the constructor and shared by all handle calls, so a second call continues
	 * the same random sequence.
	 */
	private Random rnd;
	
	public PropBankDataSampler(long seed) {
		this.rnd = new Random(seed);
	}

	public PropBankDataSampler(long seed, int maxSamplesPerVerb, int minSamplesPerVerb, int maxNumOfVerbs) {
		this.rnd = new Random(seed);
		this.maxSamplesPerVerb = maxSamplesPerVerb; 
		this.minSamplesPerVerb = minSamplesPerVerb; //to not have undersampled verbs in the result set
		this.maxNumOfVerbs = maxNumOfVerbs; //-1 means no limit
	}
	
	@Override
	public void handle(NLPFile inNLPFile, NLPFile outNLPFile) throws Exception {
		Assertion.assertTrue(inNLPFile.isOfType(NLPFileTypes.INDEX_XML_FILE));
		Assertion.assertTrue(outNLPFile.isOfType(NLPFileTypes.INDEX_XML_FILE));
		String inputIndexXmlFile = inNLPFile.getPath();
		String outputIndexXmlFile = outNLPFile.getPath();
		
		FileInfo fi = new FileInfo(inputIndexXmlFile);
        // The input must hold exactly one document; the output document reuses that document's
        // index.
        Assertion.assertTrue(fi.getDiList().size() == 1);
		FileInfo newFI = new FileInfo(fi.getXml(), fi.getIn(), fi.getOut());

		Map<String,List<SentenceInfo>> predicateMap = new HashMap<String,List<SentenceInfo>>();
		for (DocumentInfo di : fi.getDiList()) 
			for (SentenceInfo si : di.getSiList()) 
                if (si.getPasLabelList() != null) {
	                // Only sentences with a label list are grouped. The predicate's list is
	                // created even when the sentence is not permissible, so a list can stay empty
	                // and is later dropped by the minimum-count check.
	                String predicate = si.getPredicate();
	                List<SentenceInfo> list = predicateMap.get(predicate);
	                if (list == null) {
		                list = new ArrayList<SentenceInfo>(10); 
		                predicateMap.put(predicate, list);
	                }
	                if (hasPermissiblePredicate(si))
	                	list.add(si);
                }
	                
		DocumentInfo newDI = new DocumentInfo(fi.getDiList().get(0).getDocIdx());
		newFI.appendDocument(newDI);
		int numSelectedVerbs = 0;
		ILemmanizer lemmanizer = null;
		
		try {
			lemmanizer = SRLUtils.prepLemmanizer();
			for (String predicate : predicateMap.keySet()) {
				List<SentenceInfo> list = predicateMap.get(predicate);
				// With the defaults, a predicate with 9 sentences is dropped, one with 150 keeps
				// all of them, and one with 350 is shuffled and its first 200 are kept.
				if (list.size() < minSamplesPerVerb)
					continue;
				// Counted before the limit check: with maxNumOfVerbs 3, the fourth qualifying
				// predicate makes the count 4 and ends the loop, and that count is what gets
				// printed.
				numSelectedVerbs++;
				if (maxNumOfVerbs > 0 && numSelectedVerbs > maxNumOfVerbs)
					break;
				
				if (list.size() > maxSamplesPerVerb) {
					// Shuffles the map's own list in place, which decides which sentences are in
					// the first maxSamplesPerVerb.
					Collections.shuffle(list, rnd);
					for (int i = 0; i < maxSamplesPerVerb; i++) {
						SentenceInfo si = list.get(i);
						int placeIdx = getVerbPlaceIdx(si, lemmanizer);
						// Every selected sentence must resolve to a non-negative place index;
						// otherwise the whole run fails.
						Assertion.assertTrue(placeIdx >= 0);
						si.setPlaceIdx(placeIdx);
						newDI.addSentenceInfo(list.get(i), newDI.getDocIdx());
					}
				} else {
					for (SentenceInfo si : list) {
						int placeIdx = getVerbPlaceIdx(si, lemmanizer);
						Assertion.assertTrue(placeIdx >= 0);
						si.setPlaceIdx(placeIdx);
						newDI.addSentenceInfo(si, newDI.getDocIdx());
					}
				}
			}
		} finally {
			if (lemmanizer != null)
				lemmanizer.shutdown();
		}
		
		// Sentences were added grouped by predicate in map order, so they are re-sorted by
		// sentence index.
		Collections.sort(newDI.getSiList(), new Comparator<SentenceInfo>() {
			@Override
			public int compare(SentenceInfo o1, SentenceInfo o2) {
				return o1.getSentIdx() - o2.getSentIdx();
			}
		});
		
		System.out.println("numSelectedVerbs:" + numSelectedVerbs);
		newFI.saveAsXML(outputIndexXmlFile, new Comment(GenUtils.prepCreatorComment(this.getClass().getName())));
	}

	/**
	 * Returns how many verbs before the predicate token in the verb list share its verb lemma. For
	 * example, with verbs "showed", "induced" and "showed" (the predicate), the lemma is "show":
	 * the first verb matches, giving 1, "induced" does not, and reaching the predicate returns 1.
	 * Returns 0 at once when the predicate is the first verb. Returns -1 when there are no verbs,
	 * when the predicate is not among them, or on any exception, whose stack trace is printed.
	 * Verb tokens of one character, tokens that are not all letters, and tokens with no lemma are
	 * not counted.
	 */
	protected int getVerbPlaceIdx(SentenceInfo si, ILemmanizer lemmanizer) {
		try {
			Node rootNode = PropBankUtils.getPTRoot(si);
			int parseType = PropBankUtils.getParseTreeType(si);
			List<Node> verbNodeList = new ArrayList<Node>(2);
			SRLUtils.findVerbs(rootNode, verbNodeList);
			if (verbNodeList.isEmpty())
				return -1;
			List<PTTokenInfo> pttList = ParseTree2SentenceTokenAligner.toTokens(rootNode, parseType);
			PTTokenInfo thePTT = findMatching(si.getStartIdx(), si.getEndIdx(), pttList);
			Assertion.assertNotNull(thePTT);
			if (verbNodeList.get(0) == thePTT.getNode())
				return 0;
			
			// Lemma of the predicate token looked up as a verb ("V"); it must exist.
			TermMorphRecord lemma = lemmanizer.getLemma(thePTT.getNode().getToken().toLowerCase(), "V");
			Assertion.assertNotNull(lemma, thePTT.getNode().getToken().toLowerCase());
			String theLemma = lemma.getBaseWord();
			
			int placeIdx = 0;
			for (Node vn : verbNodeList) {
				if (vn == thePTT.getNode())
					return placeIdx;
				
				if (vn.getToken().length() > 1 && StringUtils.isAllLetters(vn.getToken())) {
					lemma = lemmanizer.getLemma(vn.getToken().toLowerCase(), "V");
					if (lemma == null) {
						System.out.println(">> " + vn.getToken()); 
						System.out.println(GenUtils.formatText(si.getText().getText(), 120));
						String token = vn.getToken();
						if (!token.equals("dead") && "syndciated".equals(token))
							continue;
						else
							continue;
					}
					Assertion.assertNotNull(lemma, vn.getToken());
					if (theLemma.equals(lemma.getBaseWord()))
						placeIdx++;
				}
			}
			return -1;			
		} catch (Exception x) {
			x.printStackTrace();
			return -1;
		}
	}
	
	/**
	 * Parses the sentence's parse tree text, stripping null-instantiation nodes when the parse
	 * type is 2, and collects its verb nodes. It then finds the token whose span equals the
	 * sentence's start and end indexes. It returns true only if that token's node is the very same
	 * object as one of the verb nodes. Any exception, including a failed parse, yields false.
	 */
	public static boolean hasPermissiblePredicate(SentenceInfo si) {
		String pt = si.getPt().getText();
		try {
			Node rootNode = ParseTreeManager.asParseTree(pt);
			int parseType = PropBankUtils.getParseTreeType(si);
			if (parseType == 2)
				GeniaConstituentManager.stripNullInstantiationNodes(rootNode);
			List<Node> verbNodeList = new ArrayList<Node>(2);
			SRLUtils.findVerbs(rootNode, verbNodeList);
			if (verbNodeList.isEmpty())
				return false;
			List<PTTokenInfo> pttList = ParseTree2SentenceTokenAligner.toTokens(rootNode, parseType);
			PTTokenInfo thePTT = findMatching(si.getStartIdx(), si.getEndIdx(), pttList);
			Assertion.assertNotNull(thePTT);
			for (Node verbNode : verbNodeList) {
				if (thePTT.getNode() == verbNode) {
					return true;
				}
			}
			return false;
		} catch (Exception x) {
			return false;
		}
	}
	
	/**
	 * Linear search returning the first token whose start and end both equal the given indexes, or
	 * null when none does.
	 */
	public static PTTokenInfo findMatching(int startIdx, int endIdx, List<PTTokenInfo> pttList) {
		for (PTTokenInfo ptt : pttList) {
			if (ptt.getStart() == startIdx && ptt.getEnd() == endIdx)
				return ptt;
		}
		return null;
	}

	/**
	 * Sample run over a full index file using the default sampling limits.
	 */
	static void testDriver() throws Exception {
		String inIndexFile = "${home}/dev/java/bnlp/corpus/propbank_1/propbank_index.xml";
		String outIndexFile = "/tmp/propbank_index_filtered.xml";
		
		PropBankDataSampler sampler = new PropBankDataSampler(526252781);
		NLPFile inNLPFile = NLPFile.createIndexXmlFile(inIndexFile);
		NLPFile outNLPFile = NLPFile.createIndexXmlFile(outIndexFile);
		sampler.handle(inNLPFile, outNLPFile);
	}
	
	/**
	 * Sample run keeping 5 to 20 sentences per predicate, with no cap on the number of predicates.
	 */
	static void sampleForElsevier() throws Exception {
		String inIndexFile = "/tmp/elsevier_methods_pb_idx.xml";
		String outIndexFile = "/tmp/elsevier_methods_pb_sampled_idx.xml";

		int maxSamplesPerVerb = 20;
		int minSamplesPerVerb = 5;
		int maxNumOfVerbs = -1;

		PropBankDataSampler sampler = new PropBankDataSampler(526252781, maxSamplesPerVerb, minSamplesPerVerb, maxNumOfVerbs);
		NLPFile inNLPFile = NLPFile.createIndexXmlFile(inIndexFile);
		NLPFile outNLPFile = NLPFile.createIndexXmlFile(outIndexFile);
		sampler.handle(inNLPFile, outNLPFile);
	}
	
	public static void main(String[] args) throws Exception {
		sampleForElsevier();
	}
}
