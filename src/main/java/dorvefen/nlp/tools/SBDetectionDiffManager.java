package dorvefen.nlp.tools;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.Node;
import dorvefen.nlp.common.ParseTreeManager;
import dorvefen.nlp.common.ParseTreeManagerException;
import dorvefen.nlp.util.StringUtils;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * <p/>
 * Manages a List of SBDetectionDiffRecord instances.
 * <p/>
 * <p/>
 * Supports the creation of
 * a parser input file for Charniak statistical parser<br>
 * from the new sentences in records of SBDetectionDiffRecord instances,
 * one sentence per line.
 *
 * @see SBDetectionDiffRecord
 */
public class SBDetectionDiffManager {

	/**
	 * Records in the order they were added; the merge methods walk this list front to back and
	 * assume it follows the order of sentences in the parser files.
	 */
	protected List<SBDetectionDiffRecord> sbdList = new ArrayList();
	protected String oldParserInputFile;
	protected String newParserInputFile ; 


	/**
	 * Order of calls matters: each record is matched against the parser output only after the
	 * position reached by the record before it.
	 */
	public void addSBDetectionDiffRecord(SBDetectionDiffRecord sbdRec) {
		sbdList.add(sbdRec);
	}


	/**
	 * Writes the two input file names first, then one sbd-diff element per record in list order,
	 * so initializeFromXML restores the same order.
	 */
	public void saveAsXML(String xmlFile) throws Exception {
		xmlFile = FileUtils.adjustPath(xmlFile);
		Element rootElem = new Element("sbd-diff-file");
		Element fElem = new Element("old-parser-input-file");
		fElem.addContent(oldParserInputFile);
		rootElem.addContent(fElem);
		fElem = new Element("new-parser-input-file");
		fElem.addContent(newParserInputFile);
		rootElem.addContent(fElem);

		for(Iterator<SBDetectionDiffRecord> iter = sbdList.iterator(); iter.hasNext();) {
			SBDetectionDiffRecord sbdRec = iter.next();
			rootElem.addContent(sbdRec.toXML());
		}
		GenUtils.saveXML(rootElem, xmlFile);
	}


	/**
	 * Any records already held are discarded first, so calling this twice does not duplicate them.
	 * A missing file-name child leaves the matching field null.
	 */
	public void initializeFromXML(String xmlFile) throws Exception {
		xmlFile = FileUtils.adjustPath(xmlFile);
		sbdList.clear();

		Element rootElem = GenUtils.loadXML(xmlFile);
		setOldParserInputFile(rootElem.getChildText("old-parser-input-file"));
		setNewParserInputFile(rootElem.getChildText("new-parser-input-file"));

		for(Iterator<?> iter = rootElem.getChildren("sbd-diff").iterator(); iter.hasNext();) {
			Element sdbElem = (Element) iter.next();
			SBDetectionDiffRecord sbdRec = SBDetectionDiffRecord.fromXML(sdbElem);
			sbdList.add(sbdRec);
		}
	}


	/**
	 * Writes only the new sentences, each wrapped in sentence tags on its own line, in record
	 * order. An empty record list is treated as uninitialized state and fails before any file is
	 * created.
	 */
	public void prepCharniakParserInput(String parserInputFile) throws IOException {
		if(sbdList.isEmpty()) {
			throw new RuntimeException("First initialize the state of SBDetectionDiffManager!");
		}
		BufferedWriter out = null;
		try {
			out = FileUtils.newLatin1CharSetWriter(parserInputFile);
			for(Iterator<SBDetectionDiffRecord> iter = sbdList.iterator(); iter.hasNext();) {
				SBDetectionDiffRecord sbdRec = iter.next();
				for(Iterator<?> it = sbdRec.getNewList().iterator(); it.hasNext();) {
					SBDetectionDiffRecord.SentenceLinePair slp = (SBDetectionDiffRecord.SentenceLinePair) it.next();
					out.write("<s> " + slp.getSentence() + " </s>\n");
				}
			}			

		}
		finally {
			FileUtils.close(out);
		}
	}



	/**
	 * Map the lines in the original parser input file
	 * to the lines in the original parser output file.
	 *
	 * @exception Exception
	 */
	public void prepareCharniakParserInputOutputMatchIndices(String parserInFile, String parserOutFile, String indexXMLFile) throws Exception {
		// Produces one index element per input line. Its out attribute is the matched output line,
		// or -1 when no output sentence from the current position onward matches.
		String[] inLines = FileUtils.readLines(parserInFile, false, CharSetEncoding.LATIN1);
		String[] outLines = FileUtils.readLines(parserOutFile, false, CharSetEncoding.LATIN1);

		String[] inSentences = new String[inLines.length];
		String[] outSentences = new String[outLines.length];

		for(int i = 0; i < inLines.length; i++) {
			inSentences[i] = StringUtils.trimSentenceTags(inLines[i]);
		}

		// Set for output lines whose tree could not be read, so the index file can flag a match
		// that landed on an unreadable parse.
		boolean[] outSentParseBadArr = new boolean[outLines.length];
		for(int i = 0; i < outLines.length; i++) {
			try {
				Node node = ParseTreeManager.asParseTree(outLines[i]);
				outSentences[i] = ParseTreeManager.parseTree2Sentence(node).trim().intern();
			}
			catch(ParseTreeManagerException pe) {
				System.out.println(pe);

				// Placeholder text keeps the array aligned with outLines; real sentences are
				// unlikely to fuzzy-match it.
				outSentences[i] = "<BAD-PARSE>";
				outSentParseBadArr[i] = true;
			}
		}


		System.out.println("inSentences:" + inSentences.length + " outSentences:" + outSentences.length);

		// Matching only moves forward: after a hit at output line 7, the next search starts at 8.
		// After a miss the position stays put, so one unmatched input line does not skip any
		// output.
		int outSentIdx = 0;

		Element rootElem = new Element("parser-in-out-match");

		Element pinElem = new Element("parser-in-file");
		pinElem.addContent(parserInFile);
		rootElem.addContent(pinElem);

		Element poutElem = new Element("parser-out-file");
		poutElem.addContent(parserOutFile);
		rootElem.addContent(poutElem);

		for(int i = 0; i < inSentences.length; i++) {
			String inSentence = inSentences[i];
			System.out.println("handling sentence " + i);

			Element idxElem = new Element("index");
			idxElem.setAttribute("in", String.valueOf(i));
			int idx = findByFuzzyMatch(inSentence, outSentences, outSentIdx);

			if(idx == -1) {
				idxElem.setAttribute("out", "-1");
			}
			else {
				idxElem.setAttribute("out", String.valueOf(idx));

				if(outSentParseBadArr[idx]) {
					idxElem.setAttribute("bad", "true");
				}

				outSentIdx = idx + 1;
			}

			rootElem.addContent(idxElem);

		}

		GenUtils.saveXML(rootElem, indexXMLFile);

	}

	/**
	 * Builds a map from input line to output line as written by
	 * prepareCharniakParserInputOutputMatchIndices; a value of -1 means the input line has no
	 * parse. A non-numeric attribute throws NumberFormatException.
	 */
	public Map<Integer, Integer> prepareParserInOutIndexMap(String inOutMatchIndexXMLFile) throws Exception {
		Map<Integer, Integer> map = new HashMap();
		Element rootElem = GenUtils.loadXML(inOutMatchIndexXMLFile);
		for(Iterator<?> iter = rootElem.getChildren("index").iterator(); iter.hasNext();) {
			Element idxElem = (Element) iter.next();
			Integer inIdx = new Integer(idxElem.getAttributeValue("in"));
			Integer outIdx = new Integer(idxElem.getAttributeValue("out"));
			map.put(inIdx, outIdx);
		}
		return map;
	}


	/**
	 *
	 * @param oldParserInputFile the old parser input file
	 * @throws Exception
	 */
	public void applyDiff2CharniakParserOutput(String oldParserOutFile, String diffParserOutFile, 
			String oldParserInputFile , String inOutMatchIndexXMLFile, String newParserOutFile) throws Exception {
		// map the lines in the original parser input file
		// to the lines in the original parser output file.
		Map map = prepareParserInOutIndexMap(inOutMatchIndexXMLFile);

		// Old output lines are copied by position through the index map; only the diff output is
		// searched by fuzzy match.
		String[] opoLines = FileUtils.readLines(oldParserOutFile, false, CharSetEncoding.LATIN1);
		String[] diffLines = FileUtils.readLines(diffParserOutFile, false, CharSetEncoding.LATIN1);
		// tree-domain
		String[] difSentences = new String[diffLines.length];

		for(int i = 0; i < difSentences.length; i++) {
			try {
				Node ptRoot = ParseTreeManager.asParseTree(diffLines[i]);
				difSentences[i] = ParseTreeManager.parseTree2Sentence(ptRoot).trim().intern();
			}
			catch(ParseTreeManagerException pe) {
				System.out.println(pe);

				difSentences[i] = "<BAD-PARSE>";
			}
		}

		int difSentIdx = 0;
		int opoLineIdx = 0;

		List combinedList = new ArrayList();
		for(Iterator<SBDetectionDiffRecord> iter = sbdList.iterator(); iter.hasNext();) {
			SBDetectionDiffRecord sbdRec = iter.next();

			// line index in oldParserInputFile is different for each SentenceLinePair
			// in oldList!
			// So we need to use the in/out match index map to
			// map line index in oldParserInputFile to line index
			// in oldParserOutFile.
			// So put the old lines in oldParserOutFile (via opoLines)
			// (one-by-one, without using fuzzy match)
			// (the lines without a corresponding index from the "in" file
			// are skipped)
			// into the combinedList,
			// then use fuzzy match to find the appropriate
			// lines in the diff file
			// to add to the combinedList.
			if(sbdRec.hasSingleOldSentence()) {
				int oldIdx = sbdRec.getOldAt(0).getLineIdx();
				// Throws NullPointerException when the index file has no entry for this line.
				Integer oldOutIdx = (Integer) map.get(new Integer(oldIdx));
				// The old sentence has no parse to replace, so the whole record is skipped and its
				// new sentences are not added either.
				if(oldOutIdx.intValue() == -1) {
					continue;
				}

				// copy lines from opoLines
				// up to but not including the old sentence
				for(int i = opoLineIdx; i < oldOutIdx.intValue(); i++) {
					combinedList.add(opoLines[i]);
				}
				// Skips the old line being replaced. With a mapped index of 5 and opoLineIdx 2,
				// lines 2 to 4 are copied and opoLineIdx becomes 6.
				opoLineIdx = oldOutIdx.intValue() + 1;

				// look up the new sentences in the difSentences and add
				// the matching diffLines to the combinedList
				for(Iterator<SBDetectionDiffRecord.SentenceLinePair> it = sbdRec.getNewList().iterator(); it.hasNext();) {
					SBDetectionDiffRecord.SentenceLinePair slp = (SBDetectionDiffRecord.SentenceLinePair) it.next();

					if(slp.getSentence().indexOf("])") != -1) {
						System.out.println(slp);
					}
					// Each new sentence must appear in the diff output after the previous match;
					// if none does, the merge stops with an exception rather than writing a
					// partial file.
					int diffIdx = findByFuzzyMatch(slp.getSentence(), difSentences, difSentIdx);

					if(diffIdx == -1) {
						throw new RuntimeException("No match for " + slp.getSentence() + "\nstarting from line " + difSentIdx);
					}
					else {
						combinedList.add(diffLines[diffIdx]);
					}

					difSentIdx = diffIdx + 1;
				}
			}
			else {
				// replace the old sentences in opoLines with
				// the first new sentence from
				// difSentences, via fuzzy match,
				// and update opoLineIdx and difSentIdx
				// accordingly...
				// copy lines from opoLines
				// up to but not including the first mapped old sentence
				for(Iterator<SBDetectionDiffRecord.SentenceLinePair> it = sbdRec.getOldList().iterator(); it.hasNext();) {
					Integer firstOutIdx = (Integer) map.get(new Integer(((SBDetectionDiffRecord.SentenceLinePair) it.next()).getLineIdx()));
					if(firstOutIdx.intValue() != -1) {
						for(int i = opoLineIdx; i < firstOutIdx.intValue(); i++) {
							combinedList.add(opoLines[i]);
						}
						break;
					}
				}
				SBDetectionDiffRecord.SentenceLinePair slp = sbdRec.getNewAt(0);
				// For several old sentences, only the first new sentence is looked up and added.
				// The remaining new sentences in the record are ignored.
				int diffIdx = findByFuzzyMatch(slp.getSentence(), difSentences, difSentIdx);

				if(diffIdx == -1) {
					throw new RuntimeException("No match for " + slp.getSentence() + "\nstarting from line " + difSentIdx);
				}
				else {
					combinedList.add(diffLines[diffIdx]);
				}

				difSentIdx = diffIdx + 1;
				for(Iterator<SBDetectionDiffRecord.SentenceLinePair> it = sbdRec.getOldList().iterator(); it.hasNext();) {
					slp = (SBDetectionDiffRecord.SentenceLinePair) it.next();
					int oldIdx = slp.getLineIdx();
					Integer oldOutIdx = (Integer) map.get(new Integer(oldIdx));
					if(oldOutIdx.intValue() == -1) {
						continue;
					}

					// Moves past the last mapped old line so that none of the merged sentences are
					// copied again. Old lines that are unmapped do not move the position.
					opoLineIdx = oldOutIdx.intValue() + 1;
				}

			}

		}

		// any remaining sentences to be copied?
		if(opoLineIdx < opoLines.length) {

			for(int i = opoLineIdx; i < opoLines.length; i++) {
				combinedList.add(opoLines[i]);
			}
		}

		BufferedWriter out = null;
		try {
			out = FileUtils.newLatin1CharSetWriter(newParserOutFile);

			// Blank lines go between entries but not after the last one, so the file ends with a
			// single newline.
			for(Iterator<?> iter = combinedList.iterator(); iter.hasNext();) {
				String line = (String) iter.next();
				out.write(line + "\n");
				if(iter.hasNext()) {
					out.write("\n");
				}
			}

		}
		finally {
			FileUtils.close(out);
		}

	}


	/**
	 *
	 * @param oldParserOutFile output from the old/original parser input file, oldParserInputFile
	 * @param diffParserOutFile output from a parser input file that is a diff of oldParserInputFile
	 * @param newParserOutFile the new parser output file
	 * @throws IOException
	 * @throws ParseTreeManagerException
	 */
	public void applyDiff2CharniakParserOutput(String oldParserOutFile, String diffParserOutFile, String newParserOutFile) throws IOException, ParseTreeManagerException {
		// Unlike the overload above, this version locates old sentences by fuzzy match against the
		// old output itself and needs no index file.
		String[] opoLines = FileUtils.readLines(oldParserOutFile, false, CharSetEncoding.LATIN1);
		String[] diffLines = FileUtils.readLines(diffParserOutFile, false, CharSetEncoding.LATIN1);

		// tree-domain
		String[] opoSentences = new String[opoLines.length];
		String[] difSentences = new String[diffLines.length];

		// tree-domain
		for(int i = 0; i < opoLines.length; i++) {
			try {
				Node ptRoot = ParseTreeManager.asParseTree(opoLines[i]);
				opoSentences[i] = ParseTreeManager.parseTree2Sentence(ptRoot).trim().intern();
			}
			catch(ParseTreeManagerException pe) {
				System.out.println(pe);

				opoSentences[i] = "<BAD-PARSE>";
			}
		}

		// tree-domain
		for(int i = 0; i < difSentences.length; i++) {
			try {
				Node ptRoot = ParseTreeManager.asParseTree(diffLines[i]);
				difSentences[i] = ParseTreeManager.parseTree2Sentence(ptRoot).trim().intern();
			}
			catch(ParseTreeManagerException pe) {
				System.out.println(pe);

				difSentences[i] = "<BAD-PARSE>";
			}
		}

		int difSentIdx = 0;
		int opoSentIdx = 0;

		List combinedList = new ArrayList();
		for(Iterator<SBDetectionDiffRecord> iter = sbdList.iterator(); iter.hasNext();) {
			SBDetectionDiffRecord sbdRec = iter.next();

			// Only records with exactly one old sentence change the output. For other records, the
			// old lines stay and are copied through unchanged.
			if(sbdRec.hasSingleOldSentence()) {
				String sentence = sbdRec.getOldAt(0).getSentence();;

				if(sentence.indexOf("etiologic") != -1) {
					System.out.println(sentence);
				}
				int idx = findByFuzzyMatch(sentence, opoSentences, opoSentIdx);

				if(idx == -1) {
					throw new RuntimeException("No match for " + sentence + "\nstarting from line " + opoSentIdx);
				}
				else {
					// copy lines from opoLines
					// up to but not including idx
					for(int i = opoSentIdx; i < idx; i++) {
						// Unreadable old parses before the match are dropped. Lines in the
						// trailing copy after the last record are kept whatever they hold.
						if(!opoSentences[i].equals("<BAD-PARSE>")) {
							combinedList.add(opoLines[i]);
						}
					}
				}

				// Only reached on a match, because a miss throws. The matched old line is replaced
				// by the new ones.
				opoSentIdx = idx + 1;

				// look up the new sentences in the difSentences and add
				// the matching diffLines to the combinedList
				for(Iterator<SBDetectionDiffRecord.SentenceLinePair> it = sbdRec.getNewList().iterator(); it.hasNext();) {
					SBDetectionDiffRecord.SentenceLinePair slp = (SBDetectionDiffRecord.SentenceLinePair) it.next();

					if(slp.getSentence().indexOf("Oncogene") != -1) {
						System.out.println(slp.getSentence());
					}

					int diffIdx = findByFuzzyMatch(slp.getSentence(), difSentences, difSentIdx);

					if(diffIdx == -1) {
						throw new RuntimeException("No match for " + slp.getSentence() + "\nstarting from line " + difSentIdx);
					}
					else {
						combinedList.add(diffLines[diffIdx]);
					}

					difSentIdx = diffIdx + 1;
				}
			}

		}

		// any remaining sentences to be copied?
		if(opoSentIdx < opoLines.length) {

			for(int i = opoSentIdx; i < opoLines.length; i++) {
				combinedList.add(opoLines[i]);
			}
		}

		BufferedWriter out = null;
		try {
			out = FileUtils.newLatin1CharSetWriter(newParserOutFile);

			for(Iterator<?> iter = combinedList.iterator(); iter.hasNext();) {
				String line = (String) iter.next();
				out.write(line + "\n");
				if(iter.hasNext()) {
					out.write("\n");
				}
			}

		}
		finally {
			FileUtils.close(out);
		}

	}

	/**
	 * Linear scan from startIdx, returning the first index that fuzzy-matches with tolerance 0.15,
	 * or -1. A startIdx at or past the end also gives -1.
	 */
	public static int findByFuzzyMatch(String target, String[] strings, int startIdx) {
		for(int i = startIdx; i < strings.length; i++) {
			if(StringUtils.fuzzyMatches(target, strings[i], 0.15)) {
				return i;
			}
		}
		return -1;
	}

	public String getNewParserInputFile() {
		return newParserInputFile;
	}

	public void setNewParserInputFile(String newParserInputFile) {
		this.newParserInputFile = newParserInputFile;
	}

	public String getOldParserInputFile() {
		return oldParserInputFile;
	}

	public void setOldParserInputFile(String oldParserInputFile) {
		this.oldParserInputFile = oldParserInputFile;
	}
}
