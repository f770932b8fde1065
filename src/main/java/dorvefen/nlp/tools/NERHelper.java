/*
 * Converts NER corpus data between formats and checks IOB-tagged files, in which each token has
 * the form word|TAG and may carry a POS suffix ":{POS}". XML abstracts and sentence index files
 * become plain text or IOB training lines. IOB files become plain text, or POS-annotated lines:
 * each sentence is paired with a parse tree through PTSentenceMatcher, and fixTokenizerDiffs
 * aligns the parser's words with the IOB tokens. The POS path needs the text file written by
 * stripIOBTags and the IOB lines kept by parsableIOBLines to stay in the same order, since a text
 * line's index picks its IOB line. All methods are static and share only the logger.
 */
package dorvefen.nlp.tools;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.Node;
import dorvefen.nlp.common.ParseTreeManager;
import dorvefen.nlp.fn.xml.SentenceElementIterator;
import dorvefen.nlp.ner.IndexFileManager;
import dorvefen.nlp.types.NERSentence;
import dorvefen.nlp.types.NamedEntity;
import dorvefen.nlp.types.TaggedWord;
import dorvefen.nlp.util.StringUtils;
import dorvefen.util.Assertion;
import dorvefen.util.DebugUtils;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.IAction;
import dorvefen.util.LogMultiplexer;

import gnu.trove.TObjectIntHashMap;
import gnu.trove.TObjectIntIterator;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class NERHelper {
	/**
	 * The one logger used by every method here for progress, warnings and alignment diagnostics.
	 */
	static final LogMultiplexer _lm = LogMultiplexer.getLogger("NERHelper");

	/**
	 * Method for producing a dataset suitable for traning ABNER 
	 * @param xmlFile
	 * @param outFile
	 * @param numAbstracts
	 * @throws Exception
	 */
	public static void XMLAbstracts2ABNERTagging(String xmlFile, String outFile, int numAbstracts)
		throws Exception {
		// Each "document" child of the root gives one record: a title line, an abstract line and a
		// blank line. The loop stops once the counter passes numAbstracts.
		SAXBuilder builder = new SAXBuilder();
		// Turning off both external entity features keeps the parser from reading external entity
		// content while it builds the tree.
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc = builder.build(new File(xmlFile));
		Element rootElem = doc.getRootElement();
		java.util.List<?> docElems = rootElem.getChildren("document");
		int count = 0;
		PrintStream out = null;
		
		try {
			out = new PrintStream(new BufferedOutputStream(
				new FileOutputStream(outFile)));
			Iterator<?> iter = docElems.iterator();
			while (iter.hasNext()) {
				Element docElem = (Element)iter.next();
				Element aElem = docElem.getChild("abstract");
				Element tElem = docElem.getChild("title");
				// A missing title becomes an empty line. A missing abstract becomes the
				// placeholder text, so the check below drops that document.
				String title = tElem != null ? tElem.getTextTrim() : "";
				String absText = aElem != null ? aElem.getTextTrim() : "no abstract";
				// Documents without an abstract, or whose abstract text is only the placeholder "no
				// abstract" (any case), are skipped and not counted.
				if (absText.equalsIgnoreCase("no abstract"))
					continue;
				// One enclosing pair of square brackets is removed, e.g. "[Dopamine in rats.]"
				// becomes "Dopamine in rats.". A title with only the opening bracket still loses
				// it.
				if (title.startsWith("[")) {
					title = title.substring(1);
					if (title.endsWith("]"))
						title = title.substring(0, title.length() - 1);
				}
				out.println(title);
				out.println(absText);
				out.println();
				count++;
				if (count > numAbstracts)
					break;
			}
		} finally {
			FileUtils.close(out);
		}
	}
	
	/**
	 * Removes the IOB tags from each sentence in the IOB file and writes them
	 * to a text file ready for abner/crf testing
	 * @param iobFile
	 * @param startIdx  start sentence index to start processing 
	 * @param nerTestFile
	 * @throws IOException
	 */
	public static void stripIOBTagsOnly(String iobFile, final int startIdx, 
			String nerTestFile, CharSetEncoding csEncoding) throws IOException {
		iobFile =FileUtils.adjustPath(iobFile);
		nerTestFile = FileUtils.adjustPath(nerTestFile);
		BufferedReader in = null;
		BufferedWriter out = null;
		try {
			in = FileUtils.getBufferedReader(iobFile, csEncoding);
			out = FileUtils.getBufferedWriter(nerTestFile, csEncoding);
			// Lines are counted from 1, so startIdx 0 or 1 processes every line and startIdx 5
			// skips the first four.
			int lineIdx = 1;
			String line;
			while ((line = in.readLine()) != null) {
				if (lineIdx < startIdx) {
					lineIdx++;
					continue;
				}
				line = line.trim();
				// Each whitespace token has the form word|IOB or word|IOB:{POS}. The IOB part is
				// removed and any POS suffix kept, e.g. "cells|I-CELL:{NNS}" becomes "cells:{NNS}"
				// and "IL-2|B-PROTEIN" becomes "IL-2".
				String[] toks = line.split("\\s+");
				for (int i = 0; i < toks.length; i++) {
					// The last ":{" marks the POS suffix, and the last '|' before it splits word
					// from tag, so a word that itself contains '|' keeps it.
					int posTagIdx = toks[i].lastIndexOf(":{");
					String token = toks[i];
					if (posTagIdx != -1) {
						token = toks[i].substring(0, posTagIdx);
					}
					// Every token needs a '|' before any POS suffix. Otherwise idx is -1 and
					// substring throws StringIndexOutOfBoundsException. An empty line splits into
					// one empty token and throws the same way.
					int idx = token.lastIndexOf('|');
					String strippedTok = token.substring(0, idx);
					if (posTagIdx != -1) {
						strippedTok += toks[i].substring(posTagIdx);
					}
					toks[i] = strippedTok;
				}
				out.write(GenUtils.join(toks, " "));
				out.newLine();
				lineIdx++;
			}
		} finally {
			FileUtils.close(in);
			FileUtils.close(out);
		}		
	}
	
	/**
	 * Removes the IOB tags from each sentence in the IOB file and writes them
	 * to a text file ready for abner/crf testing
	 * @param iobFile 
	 * @param startIdx
	 * @param abnerTestFile
	 * @throws IOException
	 */
	public static void stripIOBTags(String iobFile, final int startIdx, 
			String abnerTestFile, CharSetEncoding csEncoding) throws IOException {
		iobFile = FileUtils.adjustPath(iobFile);
		abnerTestFile = FileUtils.adjustPath(abnerTestFile);
		BufferedReader in = null;
		BufferedWriter out = null;
		// All sentences are parsed before any output is written. A line that NERSentence.fromIOB
		// rejects is logged and added as null, so it keeps its number and is skipped when writing.
		List<NERSentence> nsList = new ArrayList<NERSentence>();
		try {
			in = FileUtils.getBufferedReader(iobFile, csEncoding);
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				// fromIOB parses the trimmed line. getSentence, used below, gives its text without
				// tags.
				NERSentence ns = NERSentence.fromIOB(line);
				if (ns == null) {
					_lm.warn("Bad IOB - line: " + line);
				}
				
				nsList.add(ns);
			}
		} finally {
			FileUtils.close(in);
		}
		_lm.info("nsList size: " + nsList.size());
		try {
			out = FileUtils.getBufferedWriter(abnerTestFile, csEncoding);
			// Numbering starts at 1 here too, so startIdx 0 and 1 both write every accepted
			// sentence. With startIdx 3, entries 1 and 2 are skipped even if one was rejected,
			// because rejected lines still take a slot.
			int idx = 1;
			for (NERSentence ns : nsList) {
				if (idx < startIdx) {
					idx++;
					continue;
				}
				if (ns != null) {
					// Each accepted sentence becomes one plain text line. This is the text file
					// that both prepIOBWithPOSTag methods read back line by line.
					out.write(ns.getSentence());
					out.newLine();
				}
				idx++;
			}
		} finally {
			FileUtils.close(out);
		}		
	}
	
	/**
	 * Removes the extended IOB tags from each sentence in the extended IOB file and writes them
	 * to a text file ready for abner/crf testing
	 * @param iobFile the extended IOB file name to be processed
	 * @param startIdx  start sentence index to start processing 
	 * @param endIdx exclusive end sentence index
	 * @param abnerTrainFile name of the file to write results.
	 * @param csEncoding Character set encoding to use
	 * @throws IOException
	 */
	public static void stripExtendedIOBTags(String iobFile,
			int startIdx, int endIdx, String abnerTrainFile, CharSetEncoding csEncoding)
			throws IOException 
	{
		BufferedReader in = null;
		BufferedWriter out = null;
		// Unlike the other strip methods, numbering starts at 0, so startIdx 2 and endIdx 5 write
		// the third to fifth lines. Both paths are used as given, without adjustPath.
		int lineIdx = 0;
		try {
			in = FileUtils.getBufferedReader(iobFile, csEncoding);
			out = FileUtils.getBufferedWriter(abnerTrainFile, csEncoding);
			String line = null;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (lineIdx < startIdx) {
					lineIdx++;
					continue;
				}
				if (lineIdx >= endIdx) {
					break;
				}
				// Only the POS suffix is cut, at its first ":{", and the IOB tag stays, e.g.
				// "cells|I-CELL:{NNS}" becomes "cells|I-CELL".
				String[] tokens = line.split("\\s+");
				for (int i = 0; i < tokens.length; i++) {
					int idx = tokens[i].indexOf(":{");
					if (idx != -1)
						tokens[i] = tokens[i].substring(0, idx);
				}
				String revisedSentence = GenUtils.join(tokens, " ");
				out.write(revisedSentence);
				// '\n' is written directly instead of newLine, so every line ends with a bare line
				// feed whatever the platform.
				out.write('\n');
				lineIdx++;
			}
		} finally {
			FileUtils.close(in);
			FileUtils.close(out);
		}
	}
	
	/**
	 * Method for reading in an index file and producing a POS tagged test file
	 * 
	 * @param indexFile
	 * @param iobPOSFile
	 * @param csEncoding
	 * @throws Exception
	 */
	public static void indexFile2IOBPOSTestFile(
			String indexFile, String iobPOSFile, CharSetEncoding csEncoding)
			throws Exception {
		// The index XML is walked sentence by sentence. Each sentence element's "pt" child holds a
		// bracketed parse tree string that is parsed into nodes.
		Element rootElem = GenUtils.loadXML(indexFile, csEncoding);	
		SentenceElementIterator iter = new SentenceElementIterator(
			rootElem);
		int prevDocIdx = -1;
		int count = 0;
		BufferedWriter out  = null;
		int noWritten = 0;
		try {
			out = FileUtils.getBufferedWriter(iobPOSFile, csEncoding);
			while (iter.hasNext()) {
				Element stElem = iter.nextStElem();
				int curDocIdx = iter.getCurDocIdx();
				if (prevDocIdx != curDocIdx) {
					prevDocIdx = curDocIdx;
					count++;
				}
				String ptStr = stElem.getChildTextTrim("pt");
				Node rootNode = ParseTreeManager.asParseTree(ptStr);
				List<TaggedWord> twList = new ArrayList<TaggedWord>();
				// The list receives the tree's words in order with their POS tags. The two flags
				// are passed through to ParseTreeManager unchanged.
				ParseTreeManager.populateTaggedWordList(rootNode, twList, true, false);
				StringBuilder buf = new StringBuilder(200);
				// Each word is written as word:{POS}, e.g. "rats:{NNS}". This is the suffix form
				// that stripIOBTagsOnly keeps and stripExtendedIOBTags removes.
				for (TaggedWord tw : twList) {
					buf.append(tw.getWord()).append(":{").append(tw.getPosTag())
						.append("} ");
				}
				out.write(buf.toString().trim() + "\n");
				noWritten++;
			}
		} finally {
			FileUtils.close(out);
		}
		System.out.println("No of sentences written: " + noWritten);
	}	
	
	/**
	 * Writes the sentences of the index file one per line, with an empty line
	 * before each document.
	 * 
	 * @param indexFile
	 * @param outFile
	 * @param numAbstracts maximum number of documents to write, all if not positive
	 * @throws Exception
	 */
	public static void indexFile2ABNERTagging(
			String indexFile, String outFile, int numAbstracts)
			throws Exception {
		Element rootElem = null;
		int count = 0;
		PrintStream out = null;
		try {
			outFile = FileUtils.adjustPath(outFile);
			out = new PrintStream(new BufferedOutputStream(
				new FileOutputStream(outFile)));
			indexFile = FileUtils.adjustPath(indexFile);
			rootElem = GenUtils.loadXML(indexFile);
			SentenceElementIterator iter = new SentenceElementIterator(
				rootElem);
			// prevDocIdx starts at -1, so the first sentence counts as a new document and the file
			// also starts with a blank line.
			int curDocIdx = -1;
			int prevDocIdx = -1;
			while (iter.hasNext()) {
				Element stElem = iter.nextStElem();
				// Every sentence element needs a "text" child, since JDOM's getChild returns null
				// when it is missing and the chained call then throws NullPointerException.
				String sentence = stElem.getChild("text").getTextTrim();
				curDocIdx = iter.getCurDocIdx();
				if (prevDocIdx != curDocIdx) {
					prevDocIdx = curDocIdx;
					out.println();
					count++;
				}
				// The limit is checked after the new document's blank line is printed. With
				// numAbstracts 2, the third document's blank line is written, count becomes 3, and
				// the loop stops before that document's first sentence.
				if (numAbstracts > 0 && count > numAbstracts)
					break;
	
				out.println(sentence);
			}
		} finally {
			FileUtils.close(out);
		}
	}	
	
	/**
	 * Writes one IOB line per sentence that has at least one "ne" child. Entity words are tagged
	 * B-/I- with the upper-cased entity type, and all other words are tagged O.
	 */
	public static void indexFile2ABNERTraining(String indexFile, String outFile)
			throws Exception {
		PrintStream out = null;
		try {
			outFile = FileUtils.adjustPath(outFile);
			out = new PrintStream(new BufferedOutputStream(
				new FileOutputStream(outFile)));
			indexFile = FileUtils.adjustPath(indexFile);
			Element rootElem = GenUtils.loadXML(indexFile);
			SentenceElementIterator iter = new SentenceElementIterator(
				rootElem);
	
			while (iter.hasNext()) {
				Element stElem = iter.nextStElem();
				// Sentences without named entities are left out entirely, so the output can have
				// fewer lines than the index has sentences.
				java.util.List<?> neElems = stElem.getChildren("ne");
				if (neElems == null || neElems.isEmpty())
					continue;
	
				String sentence = stElem.getChild("text").getTextTrim();
				NamedEntity[] neArr = IndexFileManager.getNamedEntities((java.util.List)neElems);
				StringBuilder buf = new StringBuilder(200);
				// offset marks the end of the previous entity. Each gap is cut from offset to the
				// next start, so entities are expected in increasing start order without overlap.
				int offset = 0;
				for (int i = 0; i < neArr.length; i++) {
					try {
						// For "IL-2 activates T cells." with one "cell_type" entity spanning 15 to
						// 22, the gap gives "IL-2|O activates|O ". The entity gives "T|B-CELL_TYPE
						// cells|I-CELL_TYPE ", and the remaining "." gives ".|O ".
						String beforeStr = sentence.substring(offset, neArr[i].getStartIdx());
						prepIOBTaggedSentencePortion(beforeStr, buf, "O", false);
						String ne = sentence.substring(neArr[i].getStartIdx(), neArr[i].getEndIdx());
						prepIOBTaggedNEPortion(ne, buf, neArr[i].getType().toUpperCase());
						offset = neArr[i].getEndIdx();
					} catch (Throwable t) {
						t.printStackTrace();
						String s = DebugUtils.dumpArray(neArr, false);
						_lm.error(s);
						_lm.error("Sentence: " + sentence);
					}
				}
				// Text after the last entity is tagged with endOfSentence set, so a final word
				// ending in a period is split from the period.
				if (offset < sentence.length()) {
					String lastStr = sentence.substring(offset);
					prepIOBTaggedSentencePortion(lastStr, buf, "O", true);
				}
				// trim drops the trailing space that each appended token leaves.
				out.println(buf.toString().trim());
			}
			_lm.info("indexFile2ABNERTraining:: finished ");
		} finally {
			FileUtils.close(out);
		}
	}	
	
	/**
	 * Transforms the string based on the IOB tagging scheme for the
	 * tokens in the NE that is appended on buf
	 * 
	 * @param s
	 *            input NE string
	 * @param buf
	 * @param neType
	 */
	public static void prepIOBTaggedNEPortion(String s, StringBuilder buf,
			String neType) {
		// Tokens are split on whitespace. The first gets B- and each later one I-, each followed
		// by a space, e.g. "T cells" with type "CELL" gives "T|B-CELL cells|I-CELL ". An empty or
		// blank string appends nothing.
		StringTokenizer stok = new StringTokenizer(s);
		boolean first = true;
		while (stok.hasMoreTokens()) {
			String token = stok.nextToken();
			buf.append(token).append('|');
			if (first) {
				buf.append("B-").append(neType);
			} else {
				buf.append("I-").append(neType);
			}
			buf.append(' ');
			first = false;
		}
	}	
	
	/**
	 * Appends each whitespace token of s as token|iobTag followed by a space. With endOfSentence
	 * set, a final token longer than one character that ends in "." is split into the word and a
	 * separate ".|O", with no space after.
	 */
	public static void prepIOBTaggedSentencePortion(String s, StringBuilder buf,
			String iobTag, boolean endOfSentence) {
		StringTokenizer stok = new StringTokenizer(s);
		while (stok.hasMoreTokens()) {
			String token = stok.nextToken();
			if (endOfSentence) {
				// For example, a last token "cells." becomes "cells|O .|O", while a lone "." stays
				// ".|O ". The split-off period gets O whatever iobTag is.
				if (!stok.hasMoreTokens() && token.length() > 1 &&
					token.endsWith(".")) {
					String tok = token.substring(0, token.length() - 1);
					buf.append(tok).append('|').append(iobTag).append(" .|O");
				} else
					buf.append(token).append('|').append(iobTag).append(' ');
			} else
				buf.append(token).append('|').append(iobTag).append(' ');
		}
	}	
	
	/**
	 * Splits at the last '|', so "a|b|B-X" gives ["a|b", "B-X"] and "x|O" gives ["x", "O"]. A
	 * token with no '|' makes substring(0, -1) throw StringIndexOutOfBoundsException.
	 */
	public static String[] splitTokenAndTag(String tokenStr) {
		String[] arr = new String[2];
		int idx = tokenStr.lastIndexOf('|');
		arr[0] = tokenStr.substring(0, idx);
		arr[1] = tokenStr.substring(idx + 1);
		return arr;
	}
	
	/**
	 * Structure to hold the jointly calculated token list. The parser
	 * pos tagger and abner tokenizer can produce tokens that differ.
	 *
	 */
	public static class TokenTagLists {
		/**
		 * tokens holds IOB strings of the form word|TAG, and twList holds parser words with POS
		 * tags. prepIOBWithPOSTag pairs entry n of one list with entry n of the other, and first
		 * checks that both lists have the same size.
		 */
		List<String> tokens;
		List<TaggedWord> twList;
		
		/**
		 * Keeps the given lists as they are. The no-argument constructor starts two empty lists
		 * that fixTokenizerDiffs fills.
		 */
		public TokenTagLists(List<String> tokens, List<TaggedWord> twList) {
			this.tokens = tokens;
			this.twList = twList;
		}
		
		public TokenTagLists() {
			tokens = new ArrayList<String>();
			twList = new ArrayList<TaggedWord>();
		}
	}
	
	/**
	 * Solves the problem caused by the tokenizer in ABNER producing tokens 
	 * that are different than the tokens produced by the pos tagger in the
	 * parser.
	 * 
	 * @param twList tokens produced by the parser
	 * @param tokens token list produced by the ABNER tokenizer
	 * @return revised token list
	 */
	public static TokenTagLists fixTokenizerDiffs(List<TaggedWord> twList, String[] tokens)
	{
		// i indexes the parser words and k the IOB tokens. Both only move forward, and one pass of
		// the outer loop may consume several entries of either list to emit one aligned pair.
		int i = 0;
		// op only formats parser words for the log lines below.
		IAction op = new IAction() {
			public Object operate(Object arg, Object accum) {
				TaggedWord tw = (TaggedWord)arg;
				StringBuilder buf = (StringBuilder)accum;
				buf.append(tw.getWord()).append(' ');
				return buf;
			}
		};
		TokenTagLists ttl = new TokenTagLists();
		for (int k = 0; k < tokens.length; k++) {
			String[] tokTag = splitTokenAndTag(tokens[k]);
			
			String tok = tokTag[0];
			// Once the parser words run out, the remaining IOB tokens are not added to ttl.
			if (i >= twList.size()) 
				break;
			TaggedWord tw = twList.get(i);
			// Equal words are copied as a pair. Otherwise the side with the shorter word is joined
			// with its following entries until the two texts match.
			if (!tw.getWord().equals(tok)) {
				StringBuilder s = new StringBuilder(tw.getWord());
				String tag = tw.getPosTag();
				// Here the parser split a word that the IOB side kept whole. IOB "IL-2|B-PROTEIN"
				// against parser "IL", "-", "2" builds "IL", "IL-", "IL-2". The POS becomes that
				// of the last joined word made only of word characters, here "2", and one
				// TaggedWord "IL-2" is emitted with the original token.
				if (tok.length() > tw.getWord().length()) {
					// Joining stops at a match, when s grows past tok, or when the parser words
					// end. i ends on the last word joined.
					while ((i + 1) < twList.size() && !s.toString().equals(tok)
							&& s.length() <= tok.length()) {
						TaggedWord tw1 = twList.get(i + 1);
						s.append(tw1.getWord());
						if (tw1.getWord().matches("\\w+")) {
							tag = tw1.getPosTag();
						}
						i++;
					}
					String tok1 = tok;
					// If the joined parser words overshot tok, the next IOB token's text is
					// appended to tok1 once, because the inner loop breaks after one pass, and k
					// moves past that token. The merged token keeps the first token's tag. If the
					// texts still differ, a RuntimeException ends the alignment.
					if (!s.toString().equals(tok1)) {
						if ( (k + 1) < tokens.length) {
							while (!s.toString().equals(tok1)) {
								String nextTok = tokens[k + 1].substring(
									0,
									tokens[k + 1].lastIndexOf('|'));
								tok1 += nextTok;
								k++;
								break;
							}
						}
						if (!s.toString().equals(tok1)) {
							throw new RuntimeException( "Mismatch s:" + 
							s.toString() + " tok:" + tok1);
						} else {
							ttl.tokens.add(tok1 + '|' +  tokTag[1]);
						}
					} else {
						ttl.tokens.add(tokens[k]);
					}
					// A quote-prefixed word with the `` POS tag throws. The callers catch this and
					// report the sentence as skipped.
					if (s.toString().matches("\"\\w+") &&
						tag.equals("``")) {
						throw new RuntimeException("****************");
					}
					ttl.twList.add(new TaggedWord(s.toString(), tag));
				} else {
					// tok.length() <= tw.getWord().length()
					StringBuilder combinedTok = new StringBuilder(tok);
					String combinedTag = tokTag[1];
					s = new StringBuilder(tok);
					tw = twList.get(i);
					tag = tw.getPosTag();
					
					// Joining stops at a match, when s reaches the parser word's length, or when
					// the IOB tokens run out. k ends on the last token used.
					while ( (k + 1) < tokens.length && !s.toString().equals(tw.getWord()) 
							&& s.length() < tw.getWord().length()) {
						_lm.info("word=" + tw.getWord() + " s=" + s.toString());
						StringBuilder buf = new StringBuilder();
						_lm.info("*** twList  : " + GenUtils.inject(buf, twList, op));
						String tok1 = tokens[k + 1].substring(0, tokens[k + 1].lastIndexOf('|'));
						s.append(tok1);
						combinedTok.append(tok1);
						k++;
					}
					String twWord = tw.getWord(); 
					// If the texts still differ, the next parser word is joined once, and its tag
					// is taken when it is all word characters. A remaining mismatch throws.
					if (!s.toString().equals(twWord)) {
						if ((i + 1) < twList.size()) {
							TaggedWord tw1 = twList.get(i + 1);
							twWord += tw1.getWord();
							if (tw1.getWord().matches("\\w+")) {
								tag = tw1.getPosTag();
							}
							i++;
						}
						if (!s.toString().equals(twWord)) {
							throw new RuntimeException("Mismatch s:" + 
									s.toString() + " tw.word:" + twWord);
						} else {					
							ttl.twList.add(new TaggedWord(twWord, tag));
						}
					} else {
						ttl.twList.add(twList.get(i));
					}
					
					_lm.info("combinedTok:" + combinedTok + 
							" combinedTag:" + combinedTag);
					ttl.tokens.add(combinedTok.toString() + '|' +  combinedTag);
					if (combinedTok.toString().matches("\"[\\w|-]+") && 
							combinedTag.equals("``")) {
						throw new RuntimeException("****************2");
					}
				}
			} else {
				ttl.twList.add(twList.get(i));
				ttl.tokens.add(tokens[k]);
			}
			// i moves past the last parser word consumed, while the for loop's k++ moves past the
			// last token consumed.
			i++;
		}
		return ttl;		
	}
	
	
	/**
	 * Writes iobPosFile with one word|IOB:{POS} line for each text sentence that both matches a
	 * parse tree in parsedOutFile and aligns with its IOB line. Unmatched or unaligned sentences
	 * are logged and left out, so the output can be shorter than the input.
	 */
	public static void prepIOBWithPOSTag(String parsedOutFile, 
			String iobFile, String textFile, String iobPosFile,
			boolean doStripIOBTags, CharSetEncoding csEncoding
			) throws Exception {
		// With doStripIOBTags set, the text file is first rebuilt from iobFile, and startIdx 0
		// makes stripIOBTags write every accepted line.
		if (doStripIOBTags) {
			stripIOBTags(iobFile, 0, textFile, csEncoding);
		}
		parsedOutFile = FileUtils.adjustPath(parsedOutFile);
		PTSentenceMatcher ptMatcher = new PTSentenceMatcher(
				new File(parsedOutFile), csEncoding);
		int mismatchCount = 0;
		int lineCount = 0;
		List<String> badSentences = new ArrayList<String>();
		List<SentenceInfo> siList = new ArrayList<SentenceInfo>();
		// Only lines that NERSentence.fromIOB accepts are kept, so index n here is the IOB line
		// behind text line n.
		String[] iobLines = parsableIOBLines(FileUtils.readLines(iobFile, true, csEncoding));
		BufferedReader in = null;
		try {
			in = FileUtils.getBufferedReader(textFile, csEncoding);
			String line;
			while ((line = in.readLine()) != null) {
				// A null MatchInfo means no parse tree matched this text line. The line is counted
				// and listed, and its index is not used afterwards.
				PTSentenceMatcher.MatchInfo mi = ptMatcher.matches(line);
				if (mi != null) {
					siList.add(new SentenceInfo(mi, lineCount, line));
				} else {
					mismatchCount++;
					badSentences.add(line);
				}
				lineCount++;
			}
			
			_lm.info("Mismatch Count: " + mismatchCount);
			_lm.info(GenUtils.dumpList(badSentences, "Bad Sentences", false));
			_lm.info("--------------------------------------------------");
			IAction op = new IAction() {
				public Object operate(Object arg, Object accum) {
					TaggedWord tw = (TaggedWord)arg;
					StringBuilder buf = (StringBuilder)accum;
					buf.append(tw.getWord()).append(' ');
					return buf;
				}
			};
			// The counter is reused: from here on it counts sentences whose aligned lists differ
			// in size.
			mismatchCount = 0;
			List<String> skippedSentences = new ArrayList<String>();
			List<String> outLines = new ArrayList<String>();
			for (SentenceInfo si : siList) {
				Node rootNode = ParseTreeManager.asParseTree(si.mi.getPTree());
				List<TaggedWord> twList = new ArrayList<TaggedWord>();
				ParseTreeManager.populateTaggedWordList(rootNode, twList, true, false);
				// The iob line is found through the text line index. This relies on the text file
				// holding one line for each iobFile line that NERSentence.fromIOB accepts, as
				// stripIOBTags with start index 0 writes it.
				String[] tokens = iobLines[si.lineIdx].split("\\s+");
				int i = 0;
				// When the counts are equal, word n is taken to belong to token n and is tagged
				// directly. When they differ, the sentence goes through fixTokenizerDiffs.
				if (twList.size() != tokens.length) {
					TokenTagLists ttl = null;
					try {
						ttl = fixTokenizerDiffs(twList, tokens);
					} catch (Throwable t) {
						_lm.error(t.getMessage());
						_lm.error("Skipping iob Sentence: " + si.lineIdx);
						StringBuilder buf = new StringBuilder(200);
						buf.append('(').append(si.lineIdx).append("): ");
						buf.append(iobLines[si.lineIdx]).append("\n");
						GenUtils.inject(buf, twList, op);
						skippedSentences.add(buf.toString());
						continue;
					}
					// Each aligned token gets the POS of the parser word at the same position,
					// e.g. "IL-2|B-PROTEIN" with NN becomes "IL-2|B-PROTEIN:{NN}".
					if (ttl.twList.size() == ttl.tokens.size()) {
						for (TaggedWord tw : ttl.twList) {
							String s = ttl.tokens.get(i);
							s += ":{" + tw.getPosTag() + "}";
							ttl.tokens.set(i, s);
							i++;
						}
						String sentence = GenUtils.join(ttl.tokens, " ");
						_lm.info(sentence);
						outLines.add(sentence);
					} else {
						_lm.info("*** (" + ttl.tokens.size() + ") "
								+ iobLines[si.lineIdx]);
						StringBuilder buf = new StringBuilder();
						_lm.info("*** twList  : "
								+ GenUtils.inject(buf, twList, op));
						_lm.info("*** New twList (" + ttl.twList.size() + "): "
								+ GenUtils.inject(buf, ttl.twList, op));
						mismatchCount++;
					}
				} else {
					assert twList.size() == tokens.length;
					for (TaggedWord tw  : twList) {
						tokens[i++] += ":{" + tw.getPosTag() + "}";		
					}
					String sentence = GenUtils.join(tokens, " ");
					_lm.info(sentence);
					outLines.add(sentence);
				}
			}
			_lm.info("Mismatch count: " + mismatchCount);
			_lm.info(GenUtils.dumpList(skippedSentences, "Skipped Sentences", false));
			_lm.info("Skipped sentence count:" + skippedSentences.size());
			_lm.info("prepIOBWithPOSTag writing to :" + iobPosFile);
			// All lines are written together at the end, so an exception earlier in the method
			// leaves iobPosFile unwritten.
			FileUtils.writeLines(iobPosFile, outLines, csEncoding);			
		} finally {
			FileUtils.close(in);
		}
	}
	
	/**
	 * Same as prepIOBWithPOSTag, but takes the parse trees from an index XML
	 * file instead of a parser output file.
	 */
	public static void prepIOBWithPOSTagFromIndexFile(String indexXmlFile, 
			String iobFile, String textFile, String iobPosFile,
			boolean doStripIOBTags, boolean decodeParserSpecialChars,
			CharSetEncoding csEncoding) throws Exception {
		if (doStripIOBTags) {
			stripIOBTags(iobFile, 0, textFile, csEncoding);
		}
		indexXmlFile = FileUtils.adjustPath(indexXmlFile);
		// The matcher is built from the index XML's parse trees. decodeParserSpecialChars is
		// passed both here and to populateTaggedWordList below.
		PTSentenceMatcher ptMatcher = PTSentenceMatcher.createFromIndexXmlFile(
				indexXmlFile, decodeParserSpecialChars, csEncoding);
		int mismatchCount = 0;
		int lineCount = 0;
		List<String> badSentences = new ArrayList<String>();
		List<SentenceInfo> siList = new ArrayList<SentenceInfo>();
		// As in prepIOBWithPOSTag, only accepted IOB lines are kept, so index n matches text line
		// n written by stripIOBTags.
		String[] iobLines = parsableIOBLines(FileUtils.readLines(iobFile, true, csEncoding));
		BufferedReader in = null;
		try {
			in = FileUtils.getBufferedReader(textFile, csEncoding);
			String line;
			while ((line = in.readLine()) != null) {
				PTSentenceMatcher.MatchInfo mi = ptMatcher.matches(line);
				if (mi != null) {
					siList.add(new SentenceInfo(mi, lineCount, line));
				} else {
					mismatchCount++;
					badSentences.add(line);
				}
				lineCount++;
			}
			
			_lm.info("Mismatch Count: " + mismatchCount);
			_lm.info(GenUtils.dumpList(badSentences, "Bad Sentences", false));
			_lm.info("--------------------------------------------------");
			IAction op = new IAction() {
				public Object operate(Object arg, Object accum) {
					TaggedWord tw = (TaggedWord)arg;
					StringBuilder buf = (StringBuilder)accum;
					buf.append(tw.getWord()).append(' ');
					return buf;
				}
			};
			mismatchCount = 0;
			List<String> skippedSentences = new ArrayList<String>();
			List<String> outLines = new ArrayList<String>();
			for (SentenceInfo si : siList) {
				Node rootNode = ParseTreeManager.asParseTree(si.mi.getPTree());
				List<TaggedWord> twList = new ArrayList<TaggedWord>();
				ParseTreeManager.populateTaggedWordList(rootNode, twList, true,
						decodeParserSpecialChars);
				String[] tokens = iobLines[si.lineIdx].split("\\s+");
				int i = 0;
				// From here the steps are those of prepIOBWithPOSTag: direct tagging when the
				// counts agree, otherwise fixTokenizerDiffs. Failing sentences are skipped and
				// size mismatches are counted.
				if (twList.size() != tokens.length) {
					TokenTagLists ttl = null;
					try {
						ttl = fixTokenizerDiffs(twList, tokens);
					} catch (Throwable t) {
						_lm.error(t.getMessage());
						_lm.error("Skipping iob Sentence: " + si.lineIdx);
						StringBuilder buf = new StringBuilder(200);
						buf.append('(').append(si.lineIdx).append("): ");
						buf.append(iobLines[si.lineIdx]).append("\n");
						GenUtils.inject(buf, twList, op);
						skippedSentences.add(buf.toString());
						continue;
					}
					if (ttl.twList.size() == ttl.tokens.size()) {
						for (TaggedWord tw : ttl.twList) {
							String s = ttl.tokens.get(i);
							s += ":{" + tw.getPosTag() + "}";
							ttl.tokens.set(i, s);
							i++;
						}
						String sentence = GenUtils.join(ttl.tokens, " ");
						_lm.info(sentence);
						outLines.add(sentence);
					} else {
						_lm.info("*** (" + ttl.tokens.size() + ") "
								+ iobLines[si.lineIdx]);
						StringBuilder buf = new StringBuilder();
						_lm.info("*** twList  : "
								+ GenUtils.inject(buf, twList, op));
						_lm.info("*** New twList (" + ttl.twList.size() + "): "
								+ GenUtils.inject(buf, ttl.twList, op));
						mismatchCount++;
					}
				} else {
					assert twList.size() == tokens.length;
					for (TaggedWord tw  : twList) {
						tokens[i++] += ":{" + tw.getPosTag() + "}";		
					}
					String sentence = GenUtils.join(tokens, " ");
					_lm.info(sentence);
					outLines.add(sentence);
				}
			}
			_lm.info("Mismatch count: " + mismatchCount);
			_lm.info(GenUtils.dumpList(skippedSentences, "Skipped Sentences", false));
			_lm.info("Skipped sentence count:" + skippedSentences.size());
			_lm.info("prepIOBWithPOSTag writing to :" + iobPosFile);
			FileUtils.writeLines(iobPosFile, outLines, csEncoding);			
		} finally {
			FileUtils.close(in);
		}
	}
	
	/**
	 * Keeps the untrimmed original of each line that NERSentence.fromIOB accepts and drops the
	 * rest. These are the same lines that stripIOBTags writes, which keeps the indices in line
	 * with the text file.
	 */
	private static String[] parsableIOBLines(String[] iobLines) {
		List<String> lines = new ArrayList<String>();
		for (String iobLine : iobLines) {
			if (NERSentence.fromIOB(iobLine.trim()) != null)
				lines.add(iobLine);
		}
		return lines.toArray(new String[lines.size()]);
	}
	
	/**
	 * Pairs a parse tree match with the zero-based index of its text line, which selects the IOB
	 * line in parsableIOBLines' result, and with the line text itself.
	 */
	public static class SentenceInfo {
		PTSentenceMatcher.MatchInfo mi;
		int lineIdx;
		String sentence;
		
		public SentenceInfo(PTSentenceMatcher.MatchInfo mi, int lineIdx, String sentence) {
			this.mi = mi;
			this.lineIdx = lineIdx;
			this.sentence = sentence;
		}
		
		/**
		 * mi.toString is called directly, so mi must not be null. The two prepIOBWithPOSTag
		 * methods only create instances with non-null matches.
		 */
		public String toString() {
			StringBuilder buf = new StringBuilder();
			buf.append("SentenceInfo::[");
			buf.append("mi=").append(mi.toString());
			buf.append("\nlineIdx=").append(lineIdx);
			buf.append("\nsentence=").append(sentence);
			buf.append(']');
			return buf.toString();
		}

		public PTSentenceMatcher.MatchInfo getMi() {
			return mi;
		}

		public int getLineIdx() {
			return lineIdx;
		}

		public String getSentence() {
			return sentence;
		}
		
		
	}
	
	/**
	 * Method to ensure that an NE with a type is tagged consistently
	 * inside an NE. For example
	 * xxxx||B-XYZ  mmmm|I-EFG kkkk|I-XYZ
	 * 
	 * @param iobFile
	 * @throws IOException 
	 */
	public static void checkIOBTaggingConsistency(String iobFile)
	  throws IOException 
	{
		// The encoding is fixed to LATIN1 here and cannot be chosen by the caller.
		String[] iobLines = FileUtils.readLines(iobFile, true, CharSetEncoding.LATIN1);
		Map<String, NEStats> neMap = new HashMap<String, NEStats>();
		
		// The first pass records, for each word seen with a B tag, the entity type of its first
		// such occurrence. Later B occurrences of the same word only raise count, even when their
		// type differs.
		for (String iobLine : iobLines) {
			String[] tokens = iobLine.split("\\s+");
			for (String token : tokens) {
				String[] tokTag = splitTokenAndTag(token);
				// Tags are read as "B-TYPE", so substring(2) gives TYPE. Words made only of digits
				// and the listed words, compared ignoring case, are never recorded.
				if (tokTag[1].startsWith("B") && !tokTag[0].matches("\\d+") &&
						!matchesAny(tokTag[0], new String[] {"of", "and", "the", "days", "years", "from", "after", "day"})) {
					NEStats neStats = neMap.get(tokTag[0]);
					if (neStats == null) {
						neStats = new NEStats(tokTag[0], tokTag[1].substring(2));
						neMap.put(tokTag[0], neStats);
					}
					neStats.count++;
				}
			}
		}
		int numInconsistencies = 0;
		// The second pass flags each I-tagged word whose recorded B type differs, ignoring case,
		// e.g. "IL-2|B-PROTEIN" in one line and "IL-2|I-DNA" in another. The logged sentence
		// number counts from 1.
		for (int i = 0; i < iobLines.length; i++) {
			String[] tokens = iobLines[i].split("\\s+");
			for (String token : tokens) {
				String[] tokTag = splitTokenAndTag(token);
				if (tokTag[1].startsWith("I")) {
					String neType = tokTag[1].substring(2);
					NEStats neStats = neMap.get(tokTag[0]);
					if (neStats != null && !neStats.type.equalsIgnoreCase(neType)) {
						_lm.error("Integrity problem:" + tokTag[0] + "(" + 
								tokTag[1] + ") --- " + neStats + "\nsentence(" + 
								(i + 1) + ") : " + iobLines[i]);
						_lm.error("------------------------");
						numInconsistencies++;
						
					}					
				}
			}
		}
		// The total is logged at error level even when it is zero.
		_lm.error("# of inconsistencies: " + numInconsistencies);
	}
	
	public static void findDifferingSentences(String iobFile1, String iobFile2) 
	throws IOException 
	{
		String[] iobLines1 = FileUtils.readLines(iobFile1, true, CharSetEncoding.LATIN1);
		String[] iobLines2 = FileUtils.readLines(iobFile2, true, CharSetEncoding.LATIN1);

		// The two files must have the same number of lines, because line i of one is compared with
		// line i of the other.
		Assertion.assertEquals(iobLines1.length, iobLines2.length);
		int count = 0;
		int numGood = 0;
		int numTagged = 0;
		TObjectIntHashMap map = new TObjectIntHashMap();
		for (int i = 0; i < iobLines1.length; i++) {
			NERSentence ns1 = NERSentence.fromIOB(iobLines1[i]);
			NERSentence ns2 = NERSentence.fromIOB(iobLines2[i]);
			// A line that IOB parsing rejects is logged and its pair is left out.
			if (ns1 == null || ns2 == null) {
				_lm.warn("Bad IOB - line: " + (ns1 == null ? iobLines1[i] : iobLines2[i]));
				continue;
			}
			// Sentence texts are compared with whitespace ignored, so a pair that differs only in
			// spacing counts as matching.
			if (!StringUtils.matchesNoWhiteSpace(ns1.getSentence(), ns2.getSentence()) ) {
				System.out.println("Mismatch: " + ns1.getSentence() + "\n" + ns2.getSentence());
				count++;
			}
			// numGood counts the entities in the first file and numTagged those in the second. The
			// per-type table below counts the first file only.
			numGood += ns1.getNeList() != null ? ns1.getNeList().size() : 0;
			numTagged += ns2.getNeList() != null ? ns2.getNeList().size() : 0;
			if (ns1.getNeList() != null) {
				for (NamedEntity ne : ns1.getNeList() ) {
					int neCount = map.get(ne.getType());
					if (neCount == -1) 
						neCount = 0;
					map.put(ne.getType(), ++neCount);
				}
			}
		}
		System.out.println("Mismatch count: " + count);
		System.out.println("numGood: " + numGood + " numTagged: " + numTagged);
		int sum = 0;
		for (TObjectIntIterator it = map.iterator(); it.hasNext();) {
			// A Trove iterator must be advanced before key and value are read.
			it.advance();
			System.out.println(it.key() + " : " + it.value());
			sum += it.value();
		}
		System.out.println("sum: " + sum);
	}
	
	/**
	 * Algorithm:
	 * 1. Load the GS abner IOB and CRF IOB files in to memory.
	 * 2. Generate the corresponding text files from the IOB files
	 * 3. Find the potential lines from the abner sentences set that are not in the CRF set
	 * 4. Write out the lines from the abner IOB file that are not overlapping 
	 * with the CRF set
	 *  
	 * @param abnerGSIOBFile 
	 * @param crfGSIOBFile
	 * @param abnerTaggedFile
	 * @throws IOException
	 */
	public static void findDifferingSentences(String abnerGSIOBFile, 
			String crfGSIOBFile, String abnerTaggedFile, 
			CharSetEncoding csEncoding) 
	 throws IOException
	{
		// Each IOB line is turned into plain text by keeping the word part of every word|TAG token
		// and joining the parts with single spaces.
		String[] iobLines = FileUtils.readLines(abnerGSIOBFile, true, csEncoding);
		String[] abnerSentences = new String[iobLines.length];
		for (int i = 0; i < iobLines.length; i++) {
			String[] tokens = iobLines[i].split("\\s+");
			String[] sentTokens = new String[tokens.length];
			for (int j = 0; j < tokens.length; j++) {
				String[] tokTag = splitTokenAndTag(tokens[j]);
				sentTokens[j] = tokTag[0];
			}
			String sentence = GenUtils.join(sentTokens, " ");
			abnerSentences[i] = sentence;
		}
		String[] crfIOBLines = FileUtils.readLines(crfGSIOBFile, true, csEncoding);
		String[] crfSentences = new String[crfIOBLines.length];
		for (int i = 0; i < crfIOBLines.length; i++) {
			String[] tokens = crfIOBLines[i].split("\\s+");
			String[] sentTokens = new String[tokens.length];
			for (int j = 0; j < tokens.length; j++) {
				String[] tokTag = splitTokenAndTag(tokens[j]);
				sentTokens[j] = tokTag[0];
			}
			String sentence = GenUtils.join(sentTokens, " ");
			crfSentences[i] = sentence;
		}

		int missingLines = 0;
		int offset = 0;
		Set<Integer> idxSet = new LinkedHashSet<Integer>();
		for (int i = 0; i < abnerSentences.length; i++) {
			int idx = findMatchingSentence(abnerSentences[i], crfSentences, offset);
			if (idx == -1) {
				System.out.println("No match in CRF (" + i + ") :" + abnerSentences[i]);
				missingLines++;
				idxSet.add(i);
			} else {
				offset = idx + 1;
			}
		}
		System.out.println("# of missing lines: " + missingLines);
		crfIOBLines = null;
		
		// The output is written next to the input, with ".iob" changed to "_new.iob", or with
		// "_new.iob" appended when the name has no ".iob" ending.
		String newAbnerGSIOBFile = abnerGSIOBFile.replaceFirst("(\\.iob)?$", "_new.iob");
		BufferedWriter out = null;
		try {
			out = FileUtils.getBufferedWriter(newAbnerGSIOBFile, csEncoding);
			for (int i = 0; i < abnerSentences.length; i++) {
				// Lines whose index was recorded as missing are left out, and all others are
				// copied unchanged.
				if (!idxSet.contains(new Integer(i))) {
					out.write(iobLines[i]);
					out.write("\n");
				}
			}
		} finally {
			FileUtils.close(out);
		}
		// The tagged file is read by the gold standard's line numbers, so it must line up with
		// abnerGSIOBFile and have at least as many lines.
		String[] taggedIOBLines = FileUtils.readLines(
				abnerTaggedFile, true, csEncoding);
		String newAbnerTaggedFile = abnerTaggedFile.replaceFirst("(\\.iob)?$", "_new.iob");
		try {
			// out is reused for the second file after the first has been closed.
			out = FileUtils.getBufferedWriter(newAbnerTaggedFile, csEncoding);
			for (int i = 0; i < abnerSentences.length; i++) {
				if (!idxSet.contains(new Integer(i))) {
					out.write(taggedIOBLines[i]);
					out.write("\n");
				}
			}
		} finally {
			FileUtils.close(out);
		}		
	}
	
	/**
	 * @param sentence
	 * @param sentArr
	 * @param offset
	 * @return index of matching sentence, -1 otherwise
	 */
	public static int findMatchingSentence(String sentence, String[] sentArr, int offset) {
		// Returns the first index at or after offset whose sentence matches ignoring whitespace.
		// An offset at or past the array length returns -1 without comparing anything.
		for (int i = offset; i < sentArr.length; i++) {
			if (StringUtils.matchesNoWhiteSpace(sentence, sentArr[i]))
				return i;
		}
		return -1;
	}
	
	/**
	 * Case-insensitive membership test, e.g. "The" matches "the". An empty terms array gives
	 * false.
	 */
	public static boolean matchesAny(String word, String[] terms) {
		for (String term : terms) {
			if (word.equalsIgnoreCase(term))
				return true;
		}
		return false;
	}
	
	/**
	 * One entry per B-tagged word in checkIOBTaggingConsistency: the word, the type from its first
	 * B tag, and how many B occurrences it had.
	 */
	public static class NEStats {
		String ne, type;
		int count;
		
		public NEStats(String ne, String type) {
			this.ne = ne;
			this.type = type;
			this.count = 0;
		}
		
		public String toString() {
			StringBuilder buf = new StringBuilder();
			buf.append("NEStats::[");
			buf.append("ne=").append(ne);
			buf.append(",type=").append(type);
			buf.append(",count=").append(count);
			buf.append(']');
			return buf.toString();
		}
	}

	/**
	 * Strips the IOB tags from the POS-annotated training file and writes sentences from number
	 * 1801 on, since stripIOBTags counts from 1. The first assignments of nerTestIOBFile and
	 * abnerTestFile are replaced before use.
	 */
	public static void main(String[] args) throws Exception {
		String rootDir = FileUtils.adjustPath("${home}/dev/java/qametasearch/srl/corpus/schizophrenia/ner");
		
		String xmlFile = "/home/user/dev/java/qametasearch/srl/corpus/schizophrenia/doc_1.xml";
		String outFile = "/home/user/dev/java/qametasearch/srl/corpus/schizophrenia/ner_doc_1.txt";
		
		String indexFile = "/home/user/dev/java/qametasearch/srl/corpus/schizophrenia/index/doc_1_index_updated.xml";

		String nerTrainingFile = "/home/user/dev/java/qametasearch/srl/corpus/schizophrenia/index/doc_1_index_training.iob";
		
		String nerTestIOBFile = rootDir + "/doc_1_index_training.iob";
		String abnerTestFile = rootDir + "/sample_test.txt";
		nerTestIOBFile = rootDir + "/doc_1_index_training_pos_npc.iob";
		abnerTestFile = rootDir + "/doc_1_index_1800_test.txt";
		stripIOBTags(nerTestIOBFile, 1801, abnerTestFile, CharSetEncoding.LATIN1);
	}	
}
