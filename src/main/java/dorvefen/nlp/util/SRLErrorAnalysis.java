/*
 * Compares semantic role labeling errors from an HTML argument-classification report against the
 * candidate phrases stored in serialized sentence features, and offers an interactive console to
 * probe phrase matching. The analysis path first builds a sentence-to-instance-phrases map from an
 * XML file. It uses that map to filter the deserialized SentenceFeatures and group them by
 * sentence text into sent2SFMap. It then walks the report table and looks up each reported
 * sentence there, printing every false-negative (FN) phrase that no candidate phrase of the
 * sentence's predicate partially matches. sent2SFMap is the only shared state, so
 * loadSentenceFeatures must run before extractSentenceRecords.
 */
package dorvefen.nlp.util;

import dorvefen.nlp.common.util.SRLUtils;
import dorvefen.nlp.types.PhraseFeatures;
import dorvefen.nlp.types.SentenceFeatures;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.OutputMultiplexer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class SRLErrorAnalysis {

	/**
	 * Keyed by sentence text and holding every SentenceFeatures record loaded for that sentence;
	 * insertion order is kept so summaries print sentences in the order first seen.
	 */
	Map<String, List<SentenceFeatures>> sent2SFMap = new LinkedHashMap<String, List<SentenceFeatures>>();

	/**
	 * Expects report rows in pairs: a row whose first cell holds the sentence followed by
	 * 'Predicate:' and the predicate, then a row whose first cell lists labeled phrases one per
	 * line, with false negatives marked '(FN)'. Sentences absent from sent2SFMap are counted as
	 * mismatched and their row is skipped.
	 */
	public void extractSentenceRecords(String argClassErrReportFile) throws Exception {
		HTMLExtractionUtils.Extractor ext = new HTMLExtractionUtils.Extractor(argClassErrReportFile);
		HTMLExtractionUtils.HTMLTable table = ext.getFirstTable();
		Iterator<HTMLExtractionUtils.TableRow> it = table.tableRows.iterator();
		int mmSentCount = 0;
		int fnSentenceCount = 0;
		System.out.println("(:++++++++++++++++++++++++++++++++++++++++++++++++++++:)");
		while (it.hasNext()) {
			HTMLExtractionUtils.TableRow tr = it.next();
			HTMLExtractionUtils.TableCell cell = tr.cells[0];
			if (cell.content.indexOf("Predicate:") != -1) {
				String content = cell.content;
				int predIdx = content.indexOf("Predicate:");
				// Everything before the marker is the sentence text, trimmed so it can be looked
				// up as a sent2SFMap key.
				String sentence = content.substring(0, predIdx).trim();

				List<SentenceFeatures> sfList = sent2SFMap.get(sentence);
				Assertion.assertNotNull(sfList);
				if (sfList == null) {
					mmSentCount++;
					continue;
				}

				// Skips the 10 characters of 'Predicate:' to reach the predicate name.
				String predicate = content.substring(predIdx + 10).trim();
				System.out.println(content);
				// The phrases row is consumed here so the outer loop does not examine it as a
				// possible sentence row.
				HTMLExtractionUtils.TableRow ntr = it.next();
				HTMLExtractionUtils.TableCell ntc = ntr.cells[0];
				String[] phrases = ntc.content.split("\n");

				// Only rows with at least one FN phrase are analysed and counted in
				// fnSentenceCount.
				String[] errPhrases = filterPhrases(phrases, "(FN)");
				if (errPhrases.length == 0)
					continue;
				fnSentenceCount++;

				System.out.println("# errPhrases:" + errPhrases.length);
				listPhrases(sfList, predicate);
				
				// Misses are marked '(*)' when the sentence repeats a predicate, because findSF
				// then looks only at the first record with that predicate.
				boolean multiSamePredicate = hasMultipleSamePredicates(sfList);
				for (int i = 0; i < errPhrases.length; i++) {
					// Keeps the text before the '(FN)' marker, e.g. 'the book (FN)' becomes 'the
					// book'.
					String ep = errPhrases[i].substring(0, errPhrases[i].indexOf("(FN)")).trim();
					if (!matchesAnyConstituent(ep, sfList, predicate))
						System.out.println((multiSamePredicate ? "(*) " : "") + "FN phrase '" + ep + "' NOT in phrases");
				}
				System.out.println("===================================================");
			}
		}
		System.out.println("Mismatched sentence count:" + mmSentCount);
		System.out.println("fnSentenceCount:" + fnSentenceCount);
	}

	/**
	 * Picks the record for the predicate and asks SRLUtils for a partial match of the reported
	 * phrase among its candidate phrases; true when one is found.
	 */
	protected boolean matchesAnyConstituent(String wrongSRL, List<SentenceFeatures> sfList, String predicate) {
		SentenceFeatures theSF = findSF(sfList, predicate);
		PhraseFeatures pf = SRLUtils.findPhraseFeaturesWithPartialMatch(wrongSRL, theSF.getPhraseList());
		return pf != null;
	}

	/**
	 * Prints the candidate phrases of the record for the given predicate so the FN misses that
	 * follow can be read against them.
	 */
	protected void listPhrases(List<SentenceFeatures> sfList, String predicate) {
		SentenceFeatures theSF = findSF(sfList, predicate);
		for (PhraseFeatures pf : theSF.getPhraseList()) {
			System.out.println("====> " + pf.getPhrase());
		}
		System.out.println("--------------------------------------");
	}

	/**
	 * True only when a later record repeats the first record's predicate: [give, take, give] gives
	 * true, [give, take, take] gives false, and a single-record list gives false.
	 */
	protected boolean hasMultipleSamePredicates(List<SentenceFeatures> sfList) {
		if (sfList.size() == 1)
			return false;
		String firstPredicate = null;
		for (SentenceFeatures sf : sfList) {
			if (firstPredicate == null) {
				firstPredicate = sf.getPredicate();
				continue;
			}
			if (firstPredicate.equals(sf.getPredicate()))
				return true;
		}
		return false;
	}

	/**
	 * Returns the first record whose predicate equals the given one exactly, or null when none
	 * does.
	 */
	protected SentenceFeatures findSF(List<SentenceFeatures> sfList, String predicate) {
		SentenceFeatures theSF = null;
		for (SentenceFeatures sf : sfList) {
			if (sf.getPredicate().equals(predicate)) {
				theSF = sf;
				break;
			}
		}
		return theSF;
	}

	/**
	 * Returns the phrases that contain <code>filterBy</code>.
	 */
	protected String[] filterPhrases(String[] phrases, String filterBy) {
		List<String> filteredList = new ArrayList<String>(phrases.length);
		for (int i = 0; i < phrases.length; i++) {
			if (phrases[i].indexOf(filterBy) != -1) {
				filteredList.add(phrases[i]);
			}
		}
		String[] filtered = new String[filteredList.size()];
		// An empty result is a zero-length array, so callers can test length without a null check.
		return filteredList.toArray(filtered);
	}

	/**
	 * Returns a map with key=sentence and value=instance phrases list
	 * 
	 * @param di2xmlMapFile
	 * @return
	 * @throws Exception
	 */
	public Map<String, List<String>> prepDataInstanceBySentenceMap(String di2xmlMapFile) throws Exception {
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		Element root = GenUtils.loadXML(di2xmlMapFile);
		List<?> seList = root.getChildren("sentence");
		Iterator<?> seIt = seList.iterator();
		while (seIt.hasNext()) {
			Element se = (Element) seIt.next();
			String sentence = se.getChildTextTrim("text");
			List<?> ieList = se.getChildren("instance");
			List<String> instList = new ArrayList<String>(ieList.size());
			// Each sentence's trimmed text maps to its instances' trimmed phrase texts; a repeated
			// sentence text replaces the earlier list.
			map.put(sentence, instList);
			Iterator<?> ieIt = ieList.iterator();
			while (ieIt.hasNext()) {
				Element ie = (Element) ieIt.next();
				String phrase = ie.getChildTextTrim("phrase");
				instList.add(phrase);
			}
		}
		return map;
	}

	/**
	 * Groups the deserialized sentence features by sentence text, keeping only
	 * sentences present in <code>sent2DIMap</code>.
	 */
	public void loadSentenceFeatures(String sfListSerFile, Map<String, List<String>> sent2DIMap) throws Exception {
		// Records whose text is not a key of sent2DIMap are dropped; the others are appended to
		// their sentence's list in file order.
		List<SentenceFeatures> sfList = (List<SentenceFeatures>) GenUtils.deserialize(sfListSerFile);

		int count = 0;
		for (SentenceFeatures sf : sfList) {
			String sentence = sf.getText();
			if (sent2DIMap.containsKey(sentence)) {
				System.out.println(sentence);
				List<SentenceFeatures> sfl = sent2SFMap.get(sentence);
				if (sfl == null) {
					sfl = new ArrayList<>(1);
					sent2SFMap.put(sentence, sfl);
				}
				sfl.add(sf);
				// Counts matching records, so a sentence with three records adds three.
				count++;
			}
		}

		System.out.println("# matching sentences: " + count + " sent2DIMap.size: " + sent2DIMap.size());

		// Second pass prints sentences holding more than one record with their predicate sequence
		// and tallies the single-record ones.
		int multiPredicateSentCount = 0;
		int singlePredicateSentCount = 0;
		for (Iterator<Map.Entry<String, List<SentenceFeatures>>> it = sent2SFMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, List<SentenceFeatures>> entry = it.next();
			List<SentenceFeatures> sfl = entry.getValue();
			String sentence = entry.getKey();
			if (sfl.size() > 1) {
				System.out.println(sentence + "\n" + toPredicateSequence(sfl));
				multiPredicateSentCount++;
			} else {
				singlePredicateSentCount++;
			}
		}
		System.out.println("# of multi-predicate sentences: " + multiPredicateSentCount);
		System.out.println("# of single-predicate sentences: " + singlePredicateSentCount);
	}

	/**
	 * Dumps each record's text, predicate and candidate phrases; a record with a null or empty
	 * phrase list prints only text and predicate.
	 */
	public static void loadAIFilteredSFList(String sfListSerFile, OutputMultiplexer om) throws Exception {
		List<SentenceFeatures> sfList = (List<SentenceFeatures>) GenUtils.deserialize(sfListSerFile);
		om.println("AIFilteredSFList");
		om.println("----------------");
		for (SentenceFeatures sf : sfList) {
			om.println(sf.getText());
			om.println("predicate:" + sf.getPredicate());
			if (sf.getPhraseList() != null && !sf.getPhraseList().isEmpty())
				for (PhraseFeatures pf : sf.getPhraseList()) {
					om.println("====> " + pf.getPhrase());
				}
		}
	}

	/**
	 * Reads commands until 'q' or 'quit': 'f pattern' selects the first record containing the
	 * pattern from each list, 'm label' and 'lm label' partially match a label against the feature
	 * record's or label record's phrases, and 'l' and 'll' list those phrases.
	 */
	public static void testAIFilteredListPhraseMatching(String sfListSerFile, String labelListSerFile) throws Exception {
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));

		List<SentenceFeatures> sfList = (List<SentenceFeatures>) GenUtils.deserialize(sfListSerFile);
		List<SentenceFeatures> lsfList = (List<SentenceFeatures>) GenUtils.deserialize(labelListSerFile);
		SentenceFeatures sf = null;
		SentenceFeatures lsf = null;
		while (true) {
			System.out.print(">>");
			String cmdStr = console.readLine().trim();
			String cmd = null;
			// Text up to the first space is the command and the rest its argument; a bare word
			// other than quit, 'l' or 'll' is ignored.
			int idx = cmdStr.indexOf(' ');
			if (idx == -1) {
				if (cmdStr.equals("q") || cmdStr.equals("quit"))
					break;
				else if (cmdStr.equals("l") || cmdStr.equals("ll"))
					cmd = cmdStr;
				else
					continue;
			} else
				cmd = cmdStr.substring(0, idx);

			if (cmd.equals("f")) {
				String pattern = cmdStr.substring(idx + 1).trim();
				sf = findSFByPattern(sfList, pattern);
				// The label record is chosen by the same pattern so both selections point at a
				// sentence containing it.
				lsf = findSFByPattern(lsfList, pattern);
				if (sf == null) {
					System.err.println("Not found!");
					continue;
				} else
					System.out.println(sf.getText());
			} else if (cmd.equals("m")) {
				String label = cmdStr.substring(idx + 1).trim();
				PhraseFeatures pf = SRLUtils.findPhraseFeaturesWithPartialMatch(label, sf.getPhraseList());
				if (pf != null)
					System.out.println("Matched: " + pf.getPhrase());
				else
					System.err.println("No match!");
			} else if (cmd.equals("lm")) {
				String label = cmdStr.substring(idx + 1).trim();
				PhraseFeatures pf = SRLUtils.findPhraseFeaturesWithPartialMatch(label, lsf.getPhraseList());
				if (pf != null)
					System.out.println("Matched: " + pf.getPhrase());
				else
					System.err.println("No match!");
			} else if (sf != null && cmd.equals("l")) {
				for (PhraseFeatures pf : sf.getPhraseList()) {
					System.out.println("===> " + pf.getPhrase());
				}
			} else if (lsf != null && cmd.equals("ll")) {
				for (PhraseFeatures pf : lsf.getPhraseList()) {
					System.out.println("===> " + pf.getPhrase());
				}
			}
		}
	}

	/**
	 * Plain substring search on sentence text; returns the first hit in list order, or null.
	 */
	public static SentenceFeatures findSFByPattern(List<SentenceFeatures> sfList, String pattern) {
		for (SentenceFeatures sf : sfList) {
			if (sf.getText().indexOf(pattern) != -1)
				return sf;
		}
		return null;
	}

	/**
	 * Joins predicates in list order, e.g. records for 'give' and 'take' yield '[give,take]'.
	 */
	public static String toPredicateSequence(List<SentenceFeatures> sfl) {
		StringBuffer buf = new StringBuffer();
		buf.append('[');
		for (Iterator<SentenceFeatures> it = sfl.iterator(); it.hasNext();) {
			SentenceFeatures sf = it.next();
			buf.append(sf.getPredicate());
			if (it.hasNext())
				buf.append(',');
		}
		buf.append(']');
		return buf.toString();
	}

	public static void main(String[] args) throws Exception {
		String rootDir = FileUtils.adjustPath(
				"${home}/dev/java/qametasearch/runs/run32");
		String acerFile = rootDir + "/arg_class_error_report.html";

		String di2xmlMapFile = rootDir + "/test_di2xml_map.xml";
		String unfilteredPhrases = rootDir + "/srl_test_phrases.ser.unfiltered";
		String filteredPhrases = rootDir + "/srl_test_phrases.ser";

		SRLErrorAnalysis ea = new SRLErrorAnalysis();

		Map<String, List<String>> sent2DIMap = null;

		// Chooses between the batch analysis, whose three calls must run in this order so
		// sent2SFMap is filled before the report is read, and the interactive matcher.
		boolean doAnalysis = false;
		if (doAnalysis) {
			sent2DIMap = ea.prepDataInstanceBySentenceMap(di2xmlMapFile);
			ea.loadSentenceFeatures(unfilteredPhrases, sent2DIMap);
			ea.extractSentenceRecords(acerFile);
		} else {
			String sfListSerFile = FileUtils.adjustPath(
					"${home}/dev/java/qametasearch/runs/run32/AIfilteredSFList.ser");
			testAIFilteredListPhraseMatching(sfListSerFile, filteredPhrases);
		}
	}
}
