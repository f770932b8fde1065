/*
 * Finds the parse tree in a corpus that corresponds to a raw text sentence. Each tree is flattened
 * back into a sentence and filed in matchMap under a short head key. The trees come from a file
 * with one tree per line, from an index XML file, or one at a time through addParseTree. matches
 * spaces out the raw sentence's punctuation and looks up candidates with the same head. It returns
 * the first candidate whose text is equal once whitespace is ignored, accepting parser quote pairs
 * in place of straight quotes.
 */
package dorvefen.nlp.tools;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.Node;
import dorvefen.nlp.common.ParseTreeManager;
import dorvefen.nlp.common.ParseTreeManagerException;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class PTSentenceMatcher {

	protected File parsedFile;

	/**
	 * Maps a head key to every parsed sentence with that head, in insertion order; matches tries
	 * candidates in this order, so the earliest match wins.
	 */
	protected Map<String, List<SentenceInfo>> matchMap = new java.util.HashMap<String, List<SentenceInfo>>();

	public PTSentenceMatcher(File parsedFile, CharSetEncoding csEncoding) throws Exception {
		this.parsedFile = parsedFile;
		
		prepMap(csEncoding);
	}
	
	/**
	 * Leaves matchMap empty, to be filled by prepMap through a factory method or by addParseTree.
	 */
	public PTSentenceMatcher() {
	}
	
	public static PTSentenceMatcher createFromIndexXmlFile(String indexXmlFile,
			boolean decodeParserSpecialChars,
			CharSetEncoding csEncoding)
	throws Exception {
		PTSentenceMatcher pt = new PTSentenceMatcher();
		pt.prepMap(indexXmlFile, decodeParserSpecialChars, csEncoding);
		return pt;
	}
	
	public static PTSentenceMatcher createFromIndexXmlFile(String indexXmlFile,
			CharSetEncoding csEncoding)
	throws Exception {
		PTSentenceMatcher pt = new PTSentenceMatcher();
		pt.prepMap(indexXmlFile, true, csEncoding);
		return pt;
	}

	/**
	 * The assigned index counts sentences across all documents in file order and also advances for
	 * skipped trees, so it is the sentence's position in the file's flattened sentence list.
	 * Exceptions other than ParseTreeManagerException propagate.
	 */
	protected void prepMap(String indexXmlFile,
			boolean decodeParserSpecialChars,
			CharSetEncoding csEncoding)
	throws Exception {
		
		FileInfo fi = new FileInfo(indexXmlFile, csEncoding);
		int count=0;
		
		for (DocumentInfo di : fi.getDiList()) {
			for (dorvefen.nlp.common.index.SentenceInfo si : di.getSiList()) {
				String pt = si.getPt().getText();
				
				try {
					Node rootNode = ParseTreeManager.asParseTree(pt);
					// The sentence text serves only as the failure message.
					Assertion.assertNotNull(rootNode, si.getText().getText());
					String sentence = ParseTreeManager.parseTree2Sentence(rootNode, decodeParserSpecialChars);
					SentenceInfo s =
						new SentenceInfo(count, 
								pt, sentence);
					String head = s.getHead();
					List<SentenceInfo> siList = matchMap.get(head);
					
					if (siList == null) {
						siList = new ArrayList<SentenceInfo>(10);
						matchMap.put(head, siList);
					}
					
					siList.add(s);
				} catch (ParseTreeManagerException ptme) {
					System.err.println("skipping bad parsed sentence: " + pt);
				}
				
				count++;
			}
		}
	}

	/**
	 * Returns false and adds nothing when the tree fails to parse; otherwise lineIdx is the index
	 * a later match reports.
	 */
	public boolean addParseTree(String pt, int lineIdx) {
		try {
			Node rootNode = ParseTreeManager.asParseTree(pt);
			StringBuilder buf = new StringBuilder();
			ParseTreeManager.parseTree2Sentence(rootNode, buf);
			String sentence = buf.toString();
			System.out.println("Sentence: " + sentence);
			SentenceInfo si =
				new SentenceInfo(lineIdx, pt, sentence);
			String head = si.getHead();
			List<SentenceInfo> siList = matchMap.get(head);
			
			if (siList == null) {
				siList = new ArrayList<SentenceInfo>(10);
				matchMap.put(head, siList);
			}
			
			siList.add(si);
			
			return true;
		} catch (ParseTreeManagerException ptme) {
			System.err.println("skipping bad parsed sentence:(" + lineIdx + ")\n" + pt);
			return false;
		}
	}

	/**
	 * The index is the physical line number counted from 0, including blank and unparsable lines,
	 * so a match reports the tree's line in parsedFile. Any encoding other than UTF8 is read as
	 * Latin-1.
	 */
	protected void prepMap(CharSetEncoding csEncoding) throws Exception {
		BufferedReader in = null;
		int count = 0;

		try {
			if (csEncoding == CharSetEncoding.UTF8)
				in = FileUtils
						.newUTF8CharSetReader(parsedFile.getAbsolutePath());
			else
				in = FileUtils.newLatin1CharSetReader(parsedFile
						.getAbsolutePath());

			String line = null;
			while ((line = in.readLine()) != null) {
				line = line.trim();

				if (line.length() > 0) {
					try {
						Node rootNode = ParseTreeManager.asParseTree(line);
						StringBuilder buf = new StringBuilder();
						ParseTreeManager.parseTree2Sentence(rootNode, buf);
						String sentence = buf.toString();
						SentenceInfo si = new SentenceInfo(count,
								line, sentence);
						String head = si.getHead();
						List<SentenceInfo> siList = matchMap.get(head);

						if (siList == null) {
							siList = new ArrayList<SentenceInfo>(10);
							matchMap.put(head, siList);
						}

						siList.add(si);
					} catch (ParseTreeManagerException ptme) {
						System.err.println("skipping bad parsed sentence: "
								+ line);
					}

				}

				count++;
			}
		} finally {
			// Closing in finally releases the reader even when reading fails.
			FileUtils.close(in);
		}
	}

	/**
	 * Returns null when no bucket exists for the head or when no candidate matches.
	 */
	public MatchInfo matches(String sentence) {
		// Spacing punctuation apart makes the heads line up with those of flattened trees. For
		// example, "Growth (fast), rose." becomes "Growth ( fast ) , rose . " apart from extra
		// spaces. Only a period at the very end is split off.
		sentence = sentence.replaceAll(",", " , ");
		sentence = sentence.replaceAll("\\.$", " \\. ");
		sentence = sentence.replaceAll(";", " ; ");
		if (sentence.indexOf('(') != -1) {
			sentence = sentence.replaceAll("\\(", " \\( ");
			sentence = sentence.replaceAll("\\)", " \\) ");
		}

		if (sentence.indexOf('[') != -1) {
			sentence = sentence.replaceAll("\\[", " \\[ ");
			sentence = sentence.replaceAll("\\]", " \\] ");
		}

		if (sentence.indexOf(':') != -1)
			sentence = sentence.replaceAll(":", " : ");
		if (sentence.indexOf('"') != -1)
			sentence = sentence.replaceAll("\"", " \" ");
		if (sentence.indexOf('%') != -1)
			sentence = sentence.replaceAll("%", " % ");
		if (sentence.indexOf('\'') != -1)
			sentence = sentence.replaceAll("'", " ' ");
		// Rejoins the possessive split above: "John's" became "John ' s " and now becomes "John 's
		// ".
		sentence = sentence.replaceAll("' s ", "'s  ");
		if (sentence.indexOf('?') != -1)
			sentence = sentence.replaceAll("\\?", " \\? ");

		String sentHead = getHead(sentence);
		List<SentenceInfo> siList = matchMap.get(sentHead);
		if (siList == null) {
			// Retries the lookup with each straight quote written as two apostrophes, as in "the
			// ''x".
			sentHead = sentHead.replaceAll("\"", "''");
			siList = matchMap.get(sentHead);
			if (siList == null)
				return null;
		}

		for (SentenceInfo si : siList) {
			if (si.matches(sentence)) {
				return new MatchInfo(si.getSentenceIdx(),
						si.getPTree());
			}
		}

		return null;
	}

	/**
	 * The key is the first token, joined to the next token when the first is "the" in any case. A
	 * token that starts with a non-alphanumeric character is stripped, and following tokens are
	 * tried while the result is empty. Example: "(a) The cat" gives "a". A blank sentence, or
	 * "the" as the last token, makes nextToken throw NoSuchElementException.
	 */
	public static String getHead(String sentence) {
		StringTokenizer stok = new StringTokenizer(sentence);
		String head = stok.nextToken();

		if (head.equalsIgnoreCase("the")) {
			head = head + " " + stok.nextToken();
		} else if (!Character.isLetterOrDigit(head.charAt(0))) {
			head = stripSpecialCharsAtStart(head);

			//loop a few times to get this right
			while (stok.hasMoreTokens()
					&& head.length() == 0) {
				head = stok.nextToken();
				if (!Character.isLetterOrDigit(head.charAt(0))) {
					head = stripSpecialCharsAtStart(head);
				}
			}
		}

		return head;
	}

	/**
	 * Removes every non-alphanumeric character, not only the leading ones: "(e.g." becomes "eg".
	 */
	private static String stripSpecialCharsAtStart(String head) {
		StringBuilder buf = new StringBuilder();
		char[] carr = head.toCharArray();

		for (int i = 0; i < carr.length; i++) {
			if (Character.isLetterOrDigit(carr[i])) {
				buf.append(carr[i]);
			}
		}
		head = buf.toString();
		
		return head;
	}

	public static class SentenceInfo {
		int sentenceIdx;

		String pTree;

		String sentence;

		public SentenceInfo(int sentenceIdx, String tree,
				String sentence) {
			this.sentenceIdx = sentenceIdx;
			this.pTree = tree;
			this.sentence = sentence;
		}

		public String getPTree() {
			return pTree;
		}

		public String getSentence() {
			return sentence;
		}

		public int getSentenceIdx() {
			return sentenceIdx;
		}

		/**
		 * Uses the same rule as the static getHead, but spaces commas apart first, so a first word
		 * followed by a comma yields the bare word.
		 */
		public String getHead() {
			String st = sentence.replaceAll(",", " , ");

			StringTokenizer stok = new StringTokenizer(st);
			String head = stok.nextToken();
			if (head.equalsIgnoreCase("the")) {
				head = head + " " + stok.nextToken();
			} else if (!Character.isLetterOrDigit(head.charAt(0))) {
				head = stripSpecialCharsAtStart(head);

				if (head.length() == 0) {
					//loop a few times to get this right
					while (stok.hasMoreTokens()
							&& head.length() == 0) {
						head = stok.nextToken();
						if (!Character.isLetterOrDigit(head.charAt(0))) {
							head = stripSpecialCharsAtStart(head);
						}
					}
				}
			}

			return head;

		}

		/**
		 * Compares characters while skipping whitespace on both sides, so "a ,b" equals "a, b". A
		 * `` or '' pair on this side matches one " in otherSentence by advancing two characters
		 * here and one there. The result is true only when both strings run out together.
		 */
		public boolean matches(String otherSentence) {
			char[] sentChars = sentence.toCharArray();
			char[] otherChars = otherSentence.toCharArray();

			int otherLen = otherChars.length, otherIdx = 0, i = 0, len = sentChars.length;

			while (i <= sentChars.length) {
				for (; i < len; i++) {
					if (!Character.isWhitespace(sentChars[i]))
						break;
				}
				for (; otherIdx < otherLen; otherIdx++) {
					if (!Character.isWhitespace(otherChars[otherIdx]))
						break;
				}

				if (i >= len && otherIdx >= otherLen)
					return true;

				if (otherIdx >= otherLen)
					return false;

				if (otherIdx < otherLen && i >= sentChars.length)
					return false;

				if (sentChars[i] != otherChars[otherIdx]) {
					if (sentChars[i] == '`' && otherChars[otherIdx] == '"') {
						if (i + 1 < len && sentChars[i + 1] == '`') {
							i += 2;
							otherIdx++;
							continue;
						}
						return false;
					}
					// '' in the parsed sentence matches a " in the other sentence
					else if (sentChars[i] == '\''
							&& otherChars[otherIdx] == '"') {
						if (i + 1 < len && sentChars[i + 1] == '\'') {
							i += 2;
							otherIdx++;
							continue;
						}
						return false;
					} else
						return false;
				}
				i++;
				otherIdx++;
			}

			if (otherIdx + 1 < otherLen)
				return false;
			return true;
		}

		@Override
		public String toString() {
			return sentence;
		}
	}

	public static class MatchInfo {
		int sentenceIdx;

		String pTree;

		public MatchInfo(int sentenceIdx, String tree) {
			this.sentenceIdx = sentenceIdx;
			pTree = tree;
		}

		public String getPTree() {
			return pTree;
		}

		public int getSentenceIdx() {
			return sentenceIdx;
		}

		@Override
		public String toString() {
			StringBuilder buf = new StringBuilder();
			buf.append("PTSentenceMatcher::[");
			buf.append("sentenceIdx=").append(sentenceIdx);
			buf.append(",pTree=").append(pTree);
			buf.append(']');
			return buf.toString();
		}
	}
}
