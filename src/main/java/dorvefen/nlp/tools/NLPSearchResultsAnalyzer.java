package dorvefen.nlp.tools;

import dorvefen.SearchResult;
import dorvefen.learning.ISearchResultsAnalyzer;
import dorvefen.learning.em.DocumentModel;
import dorvefen.learning.em.Vocabulary;
import dorvefen.nlp.morph.ILemmanizer;
import dorvefen.nlp.morph.InMemoryLemmanizer;
import dorvefen.nlp.pos.SimpleLookupPOSTagger;
import dorvefen.nlp.types.Sentence;
import dorvefen.nlp.types.Word;
import dorvefen.util.FileUtils;

import gnu.trove.TIntFloatIterator;
import gnu.trove.TIntIntHashMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class NLPSearchResultsAnalyzer implements ISearchResultsAnalyzer {

	protected Vocabulary vocabulary;
	protected List<SearchResult> searchResults; // final set of search results
	protected int[] goodSRIdx; // indexes of good search results
	protected int[] badSRIdx; // indexes of bad search results

	protected TIntIntHashMap docFreqMap; // tf.idf helper
	protected boolean useTFIDF = true;
	protected boolean useMorphologicalStemming = false; // default

	protected static AcronymFinder af;
	protected static Map<String, CommonHeadAcronymSet> acroMap;
	protected static SentenceBoundaryDetector sbt;
	protected static SimpleLookupPOSTagger tagger;
	protected static ILemmanizer lemmanizer;

	// default callback class for SentenceBoundaryDetector
	static class SentenceBoundaryDetectorCB implements
			ISentenceBoundaryDetectorCB {
		@Override
		public boolean isEOSAdmissible(String tokValue) {
			return true;
		}
	}

	public static void initialize() throws Exception {
		Properties props = FileUtils.loadProperties("qametasearch.properties");
		String confDir = FileUtils.adjustPath(props.getProperty("conf.dir"));
		String acronymFile = new File(confDir, "qams_acronyms.list")
				.getAbsolutePath();
		af = new AcronymFinder();
		Map<String, CommonHeadAcronymSet> acroMap = af
				.loadAcronymMap(acronymFile);

		// initialize needed NLP components
		sbt = new SentenceBoundaryDetector(new SentenceBoundaryDetectorCB(),
				acroMap);
		tagger = new SimpleLookupPOSTagger(props);
		String morphFile = FileUtils.adjustPath(props
				.getProperty("morph.file"));
		lemmanizer = new InMemoryLemmanizer(morphFile);

		System.out.println("NLPSearchResultsAnalyzer initialization has completed.");
	}
	

	public static void shutdown() {
		if (lemmanizer != null)
			lemmanizer.shutdown();
	}

	/**
	 * 
	 * @param searchResults
	 *            query search results.
	 * @param goodSRIdx
	 *            indexes of search results relevant to the original query.
	 * @param useTFIDF
	 *            if TF-IDF will be computed during indexing or not.
	 */
	public NLPSearchResultsAnalyzer(List<SearchResult> searchResults,
			int[] goodSRIdx, boolean useTFIDF) {
		this(searchResults, goodSRIdx, useTFIDF, true);
	}

	public NLPSearchResultsAnalyzer(List<SearchResult> searchResults,
			int[] goodSRIdx, boolean useTFIDF, boolean useMorphologicalStemming) {
		// The lists and index arrays are kept by reference, not copied, so later changes by the
		// caller show through here.
		this.searchResults = searchResults;
		this.goodSRIdx = goodSRIdx;
		this.vocabulary = new Vocabulary();
		this.useTFIDF = useTFIDF;
		this.useMorphologicalStemming = useMorphologicalStemming;

		// do some stuff to compute bad doc indexes
		int maxGoodIdx = -1;
		for (int i = 0; i < goodSRIdx.length; i++) {
			if (goodSRIdx[i] > maxGoodIdx)
				maxGoodIdx = goodSRIdx[i];
		}
		badSRIdx = new int[maxGoodIdx - goodSRIdx.length + 1];
		// The map serves as a set: Trove returns 0 for a missing key, so any stored nonzero value
		// means "present".
		TIntIntHashMap goodIdxMap = new TIntIntHashMap();
		for (int i = 0; i < goodSRIdx.length; i++) {
			goodIdxMap.put(goodSRIdx[i], 1);
		}
		int idx = 0;
		for (int i = 0; i < maxGoodIdx; i++) {
			if (goodIdxMap.get(i) == 0) // not in goodIdxMap
				badSRIdx[idx++] = i;
		}

		// Document frequencies are only gathered when TF-IDF is on; docFreqMap stays null
		// otherwise.
		if (useTFIDF)
			docFreqMap = new TIntIntHashMap();
	}

	/**
	 * NOTE: THIS METHOD *IS NOT* REENTRANT.
	 * 
	 */
	public List<DocumentModel> index() throws Exception {
		// for each search result, obtain published abstract + title
		// and populate a DocumentModel instance
		List<DocumentModel> dmList = new ArrayList<DocumentModel>(
				searchResults.size());

		// HashMap here works as a set
		TIntIntHashMap goodIdxMap = new TIntIntHashMap();
		for (int i = 0; i < goodSRIdx.length; i++) {
			goodIdxMap.put(goodSRIdx[i], 1); // dummy value
		}
		
		TIntIntHashMap badIdxMap = new TIntIntHashMap();
		for (int i=0; i < badSRIdx.length;i++) {
			badIdxMap.put(badSRIdx[i], 1); // dummy value
		}

		int idx = 0;
		for (Iterator<SearchResult> iter = searchResults.iterator(); iter
				.hasNext();) {
			SearchResult sr = iter.next();
			DocumentModel dm = null;
			// Class indexes are 1 for good results, 2 for bad ones and -1 for results in neither
			// set. The 0 default of a missing key is what makes "> 0" a membership test.
			if (goodIdxMap.get(idx) > 0)
				dm = new DocumentModel(30, 1, sr.getTitle());
			else if (badIdxMap.get(idx) > 0)
				dm = new DocumentModel(30, 2, sr.getTitle());
			else
				dm = new DocumentModel(30, -1, sr.getTitle()); // "unknown" classIdx
			
			// do the actual indexing of a search result
			indexSearchResult(sr, dm);

			dmList.add(dm);
			idx++;
		}

		// This pass must wait until every result is indexed, since docFreqMap only holds final
		// counts then. For example, with 10 documents, a word seen 3 times in a document and found
		// in 2 documents gets 3 * ln(10/2), about 4.83.
		if (useTFIDF) { // now compute tf.idf values for each document model
			for (Iterator<DocumentModel> iter = dmList.iterator(); iter
					.hasNext();) {
				DocumentModel dm = iter.next();
				TIntFloatIterator it = dm.getWordFreqMap().iterator();
				while (it.hasNext()) {
					it.advance();
					int wordID = it.key();
					float freq = it.value();
					int docFreq = docFreqMap.get(wordID);
					double tfIDF = 0.0f;
					if (docFreq > 0)
						tfIDF = freq * Math.log((double) dmList.size() / docFreq);
					else
						tfIDF = freq; // there is a problem here
					// The weight replaces the raw count in the document's own map, so after
					// index() the map holds TF-IDF values, not counts.
					it.setValue((float) tfIDF);
				}
			}
		}

		return dmList;
	}

	/**
	 * Title, journal and abstract feed the same DocumentModel in that order. The literal "no
	 * title" and "no abstract" placeholders are skipped so they do not become terms.
	 */
	protected void indexSearchResult(SearchResult sr, DocumentModel dm)
			throws Exception {

		if (!sr.getTitle().equalsIgnoreCase("no title"))
			indexContent(sr.getTitle(), dm);

		if (sr.getJournal() != null)
			indexContent(sr.getJournal().toString(), dm);

		if (!sr.getDocAbstract().equalsIgnoreCase("no abstract"))
			indexContent(sr.getDocAbstract(), dm);

		dm.prepWordCountMap();

		// Each word ID counts once per document, however often it occurs, because the map keys are
		// distinct.
		if (useTFIDF) {
			int[] wordIDs = dm.getWordFreqMap().keys();
			for (int i = 0; i < wordIDs.length; i++) {
				int docCount = docFreqMap.get(wordIDs[i]);
				docFreqMap.put(wordIDs[i], docCount + 1);
			}
		}
	}

	/**
	 * Uses the static components, so initialize() must run before any indexing.
	 */
	protected void indexContent(String content, DocumentModel dm)
			throws Exception {
		// process search result content, e.g., apply POS-Tagging, do not index
		// CD(s)/SYM(s), lemmatize, etc. then index words into this
		// documentModel.

		List<Sentence> sentences = sbt.extractSentenceList(content);

		// POS tags and lemmas exist only when stemming is on. Without it, words keep tag -1 and a
		// null lemma, so the CD/SYM filter is skipped and surface forms are indexed.
		if (useMorphologicalStemming) {

			// apply POS-tagging for each sentence in the content
			for (Sentence sentence : sentences) {
				tagger.tagSentence(sentence);
				sentence.applyMorphology(lemmanizer);
			}
		}

		for (Sentence sentence : sentences) {
			// traverse words in each sentence
			for (Iterator<Word> it = sentence.iterator(); it.hasNext();) {
				Word w = it.next();

				int ptc = w.getPosTag();
				if (ptc != -1) {
					String pt = POSTagSentenceIterator.getPOSTag(ptc);

					// exclude CD(s) and SYM(s)
					if (pt != null
							&& (pt.equals("CD") || pt
									.equals("SYM")))
						continue;
				}

				// use the lemma if available, otherwise the surface word
				String term = null;
				if (w.getLemma() != null)
					term = w.getLemma();
				else
					term = w.getWord();

				// addWord gives the ID for the term; the same term string gets the same ID across
				// all documents of this analyzer.
				int wordID = vocabulary.addWord(term);
				dm.addWordFreq(wordID, 1);
			}
		}
	}

	public Vocabulary getVocabulary() {
		return vocabulary;
	}

	/**
	 * dmList must be the list from index(), in search-result order, because positions are looked
	 * up by the stored indexes.
	 */
	public List<DocumentModel> getBadDocuments(List<DocumentModel> dmList) {
		List<DocumentModel> badList = new ArrayList<DocumentModel>(
				badSRIdx.length);
		for (int i = 0; i < badSRIdx.length; i++) {
			badList.add(dmList.get(badSRIdx[i]));
		}
		return badList;
	}

	public List<DocumentModel> getGoodDocuments(List<DocumentModel> dmList) {
		List<DocumentModel> goodList = new ArrayList<DocumentModel>(
				goodSRIdx.length);
		for (int i = 0; i < goodSRIdx.length; i++) {
			goodList.add(dmList.get(goodSRIdx[i]));
		}
		return goodList;
	}

}
