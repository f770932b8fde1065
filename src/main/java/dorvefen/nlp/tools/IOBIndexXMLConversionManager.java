/*
 * Converts named-entity annotations between an index XML, whose sentences carry entities as
 * character spans, and a text file with one sentence per line, where each token is written as
 * token|B-TYPE, token|I-TYPE or token|O. createIOBFileFromIndex splits each sentence on whitespace
 * and tags the tokens covered by each entity. It writes the IOB lines and a mapping XML that
 * records each line's document index, sentence index and token offsets. updateIndexXmlFromIOB must
 * run after that: it pairs the i-th IOB line with the i-th mapping sentence and rebuilds entity
 * spans from the tags and the stored offsets. It then merges them into the index and saves a copy
 * with an "_updated" suffix. The static flags removeExistingOverlappingNEs and allowOverlappingNEs
 * are shared by all instances and decide what mergeNELists does when an IOB entity overlaps an
 * existing one.
 */
package dorvefen.nlp.tools;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.Node;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.NEInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.common.util.PropBankUtils;
import dorvefen.nlp.common.util.SRLUtils;
import dorvefen.nlp.tools.sentence.MatchToken;
import dorvefen.nlp.tools.sentence.PTTokenInfo;
import dorvefen.nlp.tools.sentence.ParseTree2SentenceTokenAligner;
import dorvefen.nlp.tools.sentence.SentenceLexer;
import dorvefen.nlp.tools.sentence.TokenInfo;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.NumberUtils;
import dorvefen.util.OutputMultiplexer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Comment;
import org.jdom.Element;

public class IOBIndexXMLConversionManager {
	/**
	 * workDir is the parent directory of the IOB file; the mapping XML is written there and looked
	 * up there by default.
	 */
	protected String indexXMLFile, iobFile, workDir;
	/**
	 * Static, so shared by every instance; when true, mergeNELists drops existing entities that
	 * overlap an IOB entity instead of keeping them. Defaults to false.
	 */
	protected static boolean removeExistingOverlappingNEs;
	protected boolean verbose = true;

	protected OutputMultiplexer om;
	protected CharSetEncoding csEncoding;
	/**
	 * Read by mergeNELists only when removeExistingOverlappingNEs is false; true lets an
	 * overlapping IOB entity be added next to the existing one.
	 */
	protected static boolean allowOverlappingNEs = false;

	public static boolean isAllowOverlappingNEs() {
		return allowOverlappingNEs;
	}

	public static void setAllowOverlappingNEs(boolean allowOverlappingNEs) {
		IOBIndexXMLConversionManager.allowOverlappingNEs = allowOverlappingNEs;
	}

	public IOBIndexXMLConversionManager(String indexXMLFile, String iobFile,
			CharSetEncoding csEncoding) {
		// Delegates with a newly constructed default OutputMultiplexer for progress output.
		this(indexXMLFile, iobFile, new OutputMultiplexer(), csEncoding);
	}

	public IOBIndexXMLConversionManager(String indexXMLFile, String iobFile,
			OutputMultiplexer om, CharSetEncoding csEncoding) {
		this.indexXMLFile = indexXMLFile;
		this.iobFile = iobFile;
		this.om = om;
		this.csEncoding = csEncoding;
		String path = FileUtils.adjustPath(iobFile);
		// If iobFile has no directory part, getParent returns null and File(workDir, name) later
		// resolves the name on its own, relative to the current directory.
		workDir = new File(path).getParent();
	}

	/**
	 * Needs the mapping file written by createIOBFileFromIndex for the same index. Passing null
	 * derives its name from the index file name; a missing file raises an exception before
	 * anything is read.
	 */
	public void updateIndexXmlFromIOB(String index2iobMapingFile)
			throws Exception {
		String name = new File(indexXMLFile).getName();
		// Only the final extension is removed, as in createIOBFileFromIndex, e.g. "a.v1.xml"
		// becomes "a.v1".
		name = name.replaceFirst("\\.\\w+$", "");
		if (index2iobMapingFile == null) {
			index2iobMapingFile = new File(workDir, name
					+ "-index2iob-mapping.xml").getAbsolutePath();
		}
		index2iobMapingFile = FileUtils.adjustPath(index2iobMapingFile);
		if (!new File(index2iobMapingFile).exists()) {
			throw new Exception("Missing index2iobMapingFile: "
					+ index2iobMapingFile);
		}
		// The IOB lines are decoded as Latin-1 here, whatever csEncoding holds.
		String[] iobLines = FileUtils.readLines(iobFile, true,
				CharSetEncoding.LATIN1);
		List<SentenceTokens> stList = new ArrayList<SentenceTokens>(
				iobLines.length);

		Element idxRootEl = GenUtils.loadXML(index2iobMapingFile);
		// Mapping sentences are kept in file order, so stList.get(i) gives the mapping for IOB
		// line i.
		List<?> stElems = idxRootEl.getChildren("sentence");
		Iterator<?> it = stElems.iterator();
		while (it.hasNext()) {
			Element stEl = (Element) it.next();
			SentenceTokens st = SentenceTokens.fromXML(stEl);
			stList.add(st);
		}
		// Dropping the references lets the mapping XML tree be collected before the index XML is
		// loaded.
		stElems = null;
		idxRootEl = null;

		Element rootElem = GenUtils.loadXML(indexXMLFile);
		FileInfo theFI = new FileInfo(rootElem.getChild("file"), true);
		rootElem = null;

		// The key is docIdx_sentIdx; a list is kept because several SentenceInfo entries can share
		// a key, and each of them receives the same IOB entities.
		Map<String, List<SentenceInfo>> map = new HashMap<String, List<SentenceInfo>>();
		for (DocumentInfo di : theFI.getDiList()) {
			for (SentenceInfo si : di.getSiList()) {
				String key = "" + di.getDocIdx() + "_"
						+ si.getText().getIdx();
				List<SentenceInfo> siList = map.get(key);
				if (siList == null) {
					siList = new ArrayList<SentenceInfo>(1);
					map.put(key, siList);
				}
				siList.add(si);
			}
		}

		int i = 0;
		// Each IOB line is paired by position with a mapping sentence; an IOB file with more lines
		// than mapping sentences makes stList.get throw.
		for (String iobSentence : iobLines) {
			om.println("IOB:" + iobSentence);
			// toks contains tokens in the sentences separated by spaces
			String[] toks = iobSentence.split("\\s+");
			SentenceTokens st = stList.get(i);
			String sentence = st.toSentence();
			om.println("ST: (" + i + ") " + sentence);
			// The counts are printed before the assertion so that a failing sentence can be
			// identified in the output.
			if (st.tiList.size() != toks.length) {
				om.println("toks.length=" + toks.length
						+ " st.tiList.size()=" + st.tiList.size());
			}
			Assertion.assertTrue(st.tiList.size() == toks.length);
			updateNEs(toks, st, map, om);
			++i;
		}
		String xmlFile = indexXMLFile;
		// Only a trailing ".xml" is replaced, e.g. "a.v1.xml" becomes "a.v1_updated.xml"; the
		// assertion stops the run when the name lacks that suffix, since the save would otherwise
		// overwrite the input.
		xmlFile = xmlFile.replaceFirst("\\.xml$", "_updated.xml");
		Assertion.assertTrue(!xmlFile.equals(indexXMLFile));
		theFI.saveAsXML(xmlFile,
				new Comment(GenUtils
						.prepCreatorComment(IOBIndexXMLConversionManager.class
								.getName())));
		om.println("Saved updated index XML file to :"
				+ FileUtils.adjustPath(xmlFile));

	}

	/**
	 * Single-sentence form of updateNEs: the caller supplies the SentenceInfo directly instead of
	 * a map lookup. The token count of the tagged line must match st.
	 */
	public static void updateNamedEntities(String iobTaggedSentence,
			SentenceTokens st, SentenceInfo si, OutputMultiplexer om) {
		String[] toks = iobTaggedSentence.split("\\s+");
		Assertion.assertTrue(st.tiList.size() == toks.length);
		String sentence = si.getText().getText();
		List<IOBToken> iobTokens = prepIOBTokens(toks);
		List<NEInfo> annotatedNEList = prepAnnotatedNEList(st, iobTokens);
		si.orderNamedEntities();
		List<NEInfo> neiList = si.getNeList();
		// With no existing entities every IOB entity is appended as is; otherwise they are merged,
		// which applies the overlap flags.
		if (neiList == null || neiList.isEmpty()) {
			for (NEInfo ne : annotatedNEList) {
				si.addNEInfo(ne);
			}
		} else {
			mergeNELists(neiList, annotatedNEList, sentence, om);
		}
	}

	/**
	 * 
	 * @param toks
	 *            contains tokens in the sentences separated by spaces
	 */
	protected static void updateNEs(String[] toks, SentenceTokens st,
			Map<String, List<SentenceInfo>> map, OutputMultiplexer om) {
		List<IOBToken> iobTokens = prepIOBTokens(toks);
		List<NEInfo> annotatedNEList = prepAnnotatedNEList(st, iobTokens);
		// This key has the same form as the map keys built in updateIndexXmlFromIOB. When several
		// sentences share it, the same NEInfo instances are added to each of them.
		String key = "" + st.docIdx + "_" + st.sentIdx;
		List<SentenceInfo> siList = map.get(key);
		for (SentenceInfo si : siList) {
			si.orderNamedEntities(); // preprocessing needed for NE containment
										// checks
			List<NEInfo> neiList = si.getNeList();
			if (neiList == null || neiList.isEmpty()) {
				for (NEInfo ne : annotatedNEList) {
					si.addNEInfo(ne);
				}
			} else {
				String sentence = si.getText().getText();
				mergeNELists(neiList, annotatedNEList, sentence, om);
			}
		}
	}

	/**
	 * Walks the IOB tokens alongside the mapping tokens by position. An entity's start is the
	 * startIdx of its start token and its end is the endIdx of its end token. Example: mapping
	 * tokens New(0,3) York(4,8) tagged B-CITY I-CITY give one NEInfo of type "city" with start "0"
	 * and end "8".
	 */
	protected static List<NEInfo> prepAnnotatedNEList(SentenceTokens st,
			List<IOBToken> iobTokens) {
		List<NEInfo> annotatedNEList = new ArrayList<NEInfo>(5);
		// prepare NE Info list
		int i = 0;
		NEInfo nei = new NEInfo();
		for (IOBToken iobTok : iobTokens) {
			TokenIndex ti = st.tiList.get(i);
			if (iobTok.neType != null) {
				// A start token opens an entity only when none is open; later tokens of the same
				// entity only supply the end offset.
				if (iobTok.start && nei.getType() == null) {
					nei.setType(iobTok.neType);
					nei.setStatus("done");
					nei.setStart(String.valueOf(ti.startIdx));
				}
				// An entity is emitted when its end token is reached; prepIOBTokens marks the last
				// tagged token of a sentence as an end.
				if (iobTok.end) {
					nei.setEnd(String.valueOf(ti.endIdx));
					annotatedNEList.add(nei);
					nei = new NEInfo();
				}
			}
			++i;
		}
		// order
		Collections.sort(annotatedNEList, new Comparator<NEInfo>() {

			@Override
			public int compare(NEInfo ne1, NEInfo ne2) {
				return ne1.getStartIdx() - ne2.getStartIdx();
			}

		});
		return annotatedNEList;
	}

	/**
	 * Fills the start and end flags in two passes, because an end can only be known once the next
	 * token's start is known. Example: "A|B-CITY B|I-CITY C|O D|I-ORG" gives entities A..B (city)
	 * and D (org).
	 */
	protected static List<IOBToken> prepIOBTokens(String[] toks) {
		List<IOBToken> iobTokens = new ArrayList<IOBToken>(toks.length);
		for (String tok : toks) {
			IOBToken iobTok = new IOBToken(tok);
			iobTokens.add(iobTok);
		}
		// fill in the start
		for (int j = 0; j < iobTokens.size(); j++) {
			IOBToken iobTok = iobTokens.get(j);
			// An I- tag on the first token still opens an entity.
			if (j == 0 && iobTok.neType != null && !iobTok.start) {
				iobTok.start = true;
			} else if (iobTok.neType != null && !iobTok.start) {
				IOBToken prev = iobTokens.get(j - 1);
				// An I- tag also starts a new entity when it follows an O token, a token already
				// closed as an end, or a token of another type.
				if (prev.neType == null || prev.end
						|| !iobTok.neType.equals(prev.neType)) {
					iobTok.start = true;
				}
			}
		}
		// fill in the end
		IOBToken prev = null;
		for (int j = 0; j < iobTokens.size(); j++) {
			IOBToken iobTok = iobTokens.get(j);
			if (j > 0) {
				prev = iobTokens.get(j - 1);
			}
			// An O token closes the tagged token before it.
			if (iobTok.neType == null && prev != null
					&& prev.neType != null) {
				prev.end = true;
			} else if (iobTok.neType != null && prev != null
					&& prev.neType != null) {
				// Adjacent tagged tokens close the earlier entity when the type changes or when
				// the later one is a start, e.g. "B-CITY B-CITY" gives two one-token entities.
				if (!iobTok.neType.equals(prev.neType)
						|| iobTok.start) {
					prev.end = true;
				}
			}
		}
		// A tagged last token closes its entity, since no token follows it.
		if (!iobTokens.isEmpty() && iobTokens.get(iobTokens.size() - 1).neType != null) {
			iobTokens.get(iobTokens.size() - 1).end = true;
		}
		return iobTokens;
	}

	/**
	 * Edits neiList in place. An IOB entity with exactly the same span as an existing one is
	 * skipped. New entities are collected and appended only after all of them are checked, so they
	 * are compared only with entities that existed before this call.
	 */
	protected static void mergeNELists(List<NEInfo> neiList,
			List<NEInfo> annotatedNEList, String sentence,
			OutputMultiplexer om) {
		List<NEInfo> tobeAddedList = new ArrayList<NEInfo>(neiList.size());
		List<NEInfo> toBeRemoved = new ArrayList<NEInfo>(2);
		for (NEInfo ne : annotatedNEList) {
			boolean found = false;
			// Removals are gathered and applied after the inner loop, because removing from
			// neiList while iterating over it would throw ConcurrentModificationException.
			toBeRemoved.clear();
			for (NEInfo ene : neiList) {
				if (ne.getStartIdx() == ene.getStartIdx()
						&& ne.getEndIdx() == ene.getEndIdx()) {
					found = true;
					break;
				} else {
					boolean overlaps = SRLUtils.overlaps(ne.getStartIdx(),
							ne.getEndIdx(), ene.getStartIdx(), ene.getEndIdx());
					if (!overlaps) {
						continue;
					}
					om.println("**** Overlap detected:\n IOB NE: " + ne + " ("
							+ sentence.substring(ne.getStartIdx(), ne
									.getEndIdx()) + ")" + "\nExisting NE:" + ene
							+ " ("
							+ sentence.substring(ene.getStartIdx(), Math.min(
									sentence.length(), ene.getEndIdx())) + ")");
					// With removal off, the first overlap ends the scan: the IOB entity is dropped
					// unless allowOverlappingNEs is true. With removal on, every overlapping
					// existing entity is collected and the scan goes on; overlaps collected before
					// a later exact match are still removed.
					if (!removeExistingOverlappingNEs) {
						found = !allowOverlappingNEs;
						break;
					} else {
						toBeRemoved.add(ene);
						om
								.println("Overlapping existing NE will be replaced");
					}
				}
			}
			if (!toBeRemoved.isEmpty()) {
				for (NEInfo ene : toBeRemoved) {
					neiList.remove(ene);
				}
			}
			if (!found) {
				tobeAddedList.add(ne);
			}
		}
		for (NEInfo ne : tobeAddedList) {
			neiList.add(ne);
		}
	}

	/**
	 * Builds offsets as if the tokens were joined by single spaces, e.g. "I" and "ran" get (0,1)
	 * and (2,5). posTags needs at least toks.length entries. Document and sentence indices are -1.
	 */
	public static SentenceTokens toSentenceTokensStreaming(String[] toks,
			String[] posTags) throws Exception {
		SentenceTokens st = new SentenceTokens(-1, -1);
		int offset = 0;
		for (int i = 0; i < toks.length; i++) {
			String tok = toks[i];
			TokenIndex tidx = new TokenIndex();
			tidx.token = tok;
			tidx.startIdx = offset;
			tidx.endIdx = offset + tok.length();
			tidx.posTag = posTags[i];
			st.addToken(tidx);
			offset += (tok.length() + 1);
		}
		return st;
	}

	/**
	 * Tokenizes with the aligner's tokenizer for the sentence's parse type and skips blank tokens.
	 * Returns null when alignment with the parse-tree leaves fails, or when prepNEIOB2 fails for a
	 * sentence that has entities.
	 */
	public static SentenceTokens toSentenceTokens2(SentenceInfo si,
			boolean addPOSInfo, OutputMultiplexer om) throws Exception {
		int parseType = PropBankUtils.getParseTreeType(si);
		SentenceTokens st = new SentenceTokens(si.getText().getIdx(), -1);
		String sentence = si.getText().getText();
		List<TokenInfo> tiList = ParseTree2SentenceTokenAligner.toTokens(
				sentence, parseType);

		List<PTTokenInfo> ptiList = null;
		// Parse-tree leaves are only needed to copy POS tags onto the tokens.
		if (addPOSInfo) {
			Node root = PropBankUtils.getPTRoot(si);
			ptiList = ParseTree2SentenceTokenAligner.toTokens(root, parseType);
		}
		if (!si.hasNamedEntities()) {
			if (ptiList == null) {
				for (TokenInfo ti : tiList) {
					TokenIndex tidx = new TokenIndex();
					if (ti.getTokValue() == null
							|| ti.getTokValue().trim().length() == 0) {
						continue;
					}
					tidx.token = ti.getTokValue();
					tidx.startIdx = ti.getStart();
					tidx.endIdx = ti.getEnd();
					st.addToken(tidx);
				}
			} else {
				ParseTree2SentenceTokenAligner aligner = new ParseTree2SentenceTokenAligner(
						ptiList, tiList);
				List<MatchToken> mtList;
				try {
					mtList = aligner.align();
				} catch (Throwable t) {
					t.printStackTrace();
					dump(tiList, ptiList);
					// Failure is reported by printing and returning null; the caller must check
					// for null.
					return null;
				}
				for (MatchToken mt : mtList) {
					for (TokenInfo ti : mt.getTiList()) {
						if (ti.getTokValue() == null
								|| ti.getTokValue().trim().length() == 0) {
							continue;
						}
						// getMatching4POS picks the parse-tree leaf whose tag is copied onto this
						// sentence token.
						PTTokenInfo pti = mt.getMatching4POS(ti);
						TokenIndex tidx = new TokenIndex();
						tidx.token = ti.getTokValue();
						tidx.startIdx = ti.getStart();
						tidx.endIdx = ti.getEnd();
						tidx.posTag = pti.getNode().getTag();
						st.addToken(tidx);
					}
				}
			}
		} else {
			if (prepNEIOB2(si, sentence, tiList, ptiList, st, om) == null) {
				return null;
			}
		}

		return st;
	}

	/**
	 * Tokenizes with SentenceLexer. With POS requested, it needs the same number of tokens as
	 * parse-tree leaves and equal token text at each position; any mismatch dumps both lists and
	 * returns null.
	 */
	public static SentenceTokens toSentenceTokens(SentenceInfo si,
			boolean addPOSInfo, OutputMultiplexer om) throws Exception {
		int parseType = PropBankUtils.getParseTreeType(si);
		SentenceTokens st = new SentenceTokens(si.getText().getIdx(), -1);
		String sentence = si.getText().getText();
		List<TokenInfo> tiList = toTokens(sentence);

		List<PTTokenInfo> ptiList = null;
		if (addPOSInfo) {
			Node root = PropBankUtils.getPTRoot(si);
			ptiList = ParseTree2SentenceTokenAligner.toTokens(root, parseType);
		}
		if (!si.hasNamedEntities()) {
			if (ptiList == null) {
				for (TokenInfo ti : tiList) {
					TokenIndex tidx = new TokenIndex();
					tidx.token = ti.getTokValue();
					tidx.startIdx = ti.getStart();
					tidx.endIdx = ti.getEnd();
					st.addToken(tidx);
				}
			} else {
				if (ptiList.size() != tiList.size()) {
					dump(tiList, ptiList);
					return null;
				}
				Assertion.assertTrue(ptiList.size() == tiList.size());
				Iterator<PTTokenInfo> iter = ptiList.iterator();
				for (TokenInfo ti : tiList) {
					PTTokenInfo pti = iter.next();
					if (!pti.getTokValue().equals(ti.getTokValue())) {
						System.err.println("No match: pti:"
								+ pti.getTokValue() + " ti:" + ti.getTokValue());
						dump(tiList, ptiList);
						return null;
					}
					Assertion.assertTrue(pti.getTokValue().equals(ti.getTokValue()));
					TokenIndex tidx = new TokenIndex();
					tidx.token = ti.getTokValue();
					tidx.startIdx = ti.getStart();
					tidx.endIdx = ti.getEnd();
					tidx.posTag = pti.getNode().getTag();
					st.addToken(tidx);
				}
			}
		} else {
			// For a sentence with entities only entity tags are set here, since prepNEIOB takes no
			// parse-tree tokens.
			prepNEIOB(si, sentence, tiList, st, om);
		}

		return st;
	}

	/**
	 * Prints the two token lists side by side to standard output, not to the multiplexer. The
	 * longer list decides the row count, and the other column ends once its list runs out.
	 */
	public static void dump(List<TokenInfo> tiList, List<PTTokenInfo> ptiList) {
		if (tiList.size() > ptiList.size()) {
			System.out.println("tiList vs ptiList");
			System.out.println("-----------------");
			Iterator<PTTokenInfo> it = ptiList.iterator();
			StringBuilder sb;
			for (TokenInfo ti : tiList) {
				sb = new StringBuilder();
				sb.append(ti.getTokValue());
				if (it.hasNext()) {
					PTTokenInfo pti = it.next();
					sb.append("\t").append(pti.getTokValue());
				}
				System.out.println(sb.toString());
			}
		} else {
			System.out.println("ptiList vs tiList");
			System.out.println("-----------------");
			StringBuilder sb;
			Iterator<TokenInfo> it = tiList.iterator();
			for (PTTokenInfo pti : ptiList) {
				sb = new StringBuilder();
				sb.append(pti.getTokValue());
				if (it.hasNext()) {
					TokenInfo ti = it.next();

					sb.append("\t").append(ti.getTokValue());
				}
				System.out.println(sb.toString());
			}
		}
		System.out.println("-----------------");
	}

	/**
	 * The verbose parameter, not the field, decides whether each IOB line is echoed. The mapping
	 * XML holds the index and IOB file names and then one sentence element per IOB line, in the
	 * same order.
	 */
	public void createIOBFileFromIndex(boolean verbose) throws Exception {
		FileInfo theFI = new FileInfo(indexXMLFile, csEncoding);
		Element idxRootEl = new Element("index2iob-mapping");
		Element idxFileEl = new Element("index-file");
		idxFileEl.addContent(indexXMLFile);
		idxRootEl.addContent(idxFileEl);
		Element iobFileEl = new Element("iob-file");
		iobFileEl.addContent(iobFile);
		idxRootEl.addContent(iobFileEl);
		List<SentenceTokens> stList = new LinkedList<SentenceTokens>();
		Set<String> uniqSentenceSet = new HashSet<String>();
		for (DocumentInfo di : theFI.getDiList()) {
			for (SentenceInfo si : di.getSiList()) {
				String sentence = si.getText().getText();
				// Whitespace splitting only, so punctuation stays attached to the words and the
				// IOB line holds the same tokens as the mapping.
				List<TokenInfo> tiList = ParseTree2SentenceTokenAligner
						.toWSDelimTokens(sentence);
				SentenceTokens st = new SentenceTokens(si.getText().getIdx(),
						di.getDocIdx());
				// check for duplicate sentence
				String key = String.valueOf(st.docIdx) + "_" + st.sentIdx;
				if (!uniqSentenceSet.contains(key)) {
					uniqSentenceSet.add(key);
				} else {
					continue;
				}

				stList.add(st);

				// prepNEIOB reads the first entity unconditionally, so it is only called with a
				// non-empty list.
				if (si.getNeList() != null && !si.getNeList().isEmpty()) {
					prepNEIOB(si, sentence, tiList, st, om);
				} else {
					for (TokenInfo ti : tiList) {
						TokenIndex tidx = new TokenIndex();
						tidx.token = ti.getTokValue();
						tidx.startIdx = ti.getStart();
						tidx.endIdx = ti.getEnd();
						st.addToken(tidx);
					}
				}
				idxRootEl.addContent(st.toXML());
			}
		}
		String name = new File(indexXMLFile).getName();
		// The final extension is stripped, e.g. "corpus.xml" gives "corpus-index2iob-mapping.xml"
		// in workDir.
		name = name.replaceFirst("\\.\\w+$", "");
		File f = new File(workDir, name + "-index2iob-mapping.xml");
		GenUtils.saveXML(idxRootEl, f.getAbsolutePath(), csEncoding);
		idxRootEl = null;
		om.println("\n\n-----------------------------");
		BufferedWriter out = null;
		try {
			out = FileUtils.getBufferedWriter(iobFile, csEncoding);
			for (SentenceTokens st : stList) {
				String iobSt = st.toIOB();
				out.write(iobSt);
				out.newLine();
				if (verbose) {
					om.println(iobSt);
				}
			}
		} finally {
			FileUtils.close(out);
		}
	}

	/**
	 * Same tagging walk as prepNEIOB, but it skips blank tokens, reads offsets through
	 * getStartIdx/getEndIdx and, when parse-tree tokens are given, copies POS tags via alignment.
	 * Returns null if the alignment throws. The entity list must be non-empty.
	 */
	protected static SentenceTokens prepNEIOB2(SentenceInfo si,
			String sentence, List<TokenInfo> tiList,
			List<PTTokenInfo> ptiList, SentenceTokens st, OutputMultiplexer om) {
		si.orderNamedEntities();
		// get the indices of all the NEs/tokens (i.e. the positions of NEs as
		// covered in tokens)
		List<MatchToken> mtList = null;
		if (ptiList != null) {
			ParseTree2SentenceTokenAligner aligner = new ParseTree2SentenceTokenAligner(
					ptiList, tiList);
			try {
				mtList = aligner.align();
			} catch (Throwable t) {
				t.printStackTrace();
				dump(tiList, ptiList);
				return null;
			}
		}
		// Without parse-tree tokens the plain token list is walked; the other branch walks the
		// aligned groups.
		if (mtList == null) {
			int idx = 0;
			NEInfo nei = si.getNeList().get(idx);
			int neStart = nei.getStartIdx();
			int neEnd = nei.getEndIdx();
			boolean inNE = false, finished = false;
			for (TokenInfo ti : tiList) {
				if (ti.getTokValue() == null
						|| ti.getTokValue().trim().length() == 0) {
					continue;
				}
				TokenIndex tidx = new TokenIndex();
				tidx.token = ti.getTokValue();
				tidx.startIdx = ti.getStart();
				tidx.endIdx = ti.getEnd();
				st.addToken(tidx);
				if (finished) {
					continue;
				}
				if (!inNE && neStart <= ti.getStart()) {
					tidx.neType = nei.getType();
					if (neEnd > ti.getEnd()) {
						// set the type B or I
						inNE = true;
					} else {
						tidx.neEnd = true;
						inNE = false;
						idx++;
						if (si.getNeList().size() > idx) {
							nei = si.getNeList().get(idx);
							neStart = nei.getStartIdx();
							neEnd = nei.getEndIdx();
						} else {
							finished = true;
						}
					}

				} else if (inNE) {
					tidx.neType = nei.getType();
					if (neEnd <= ti.getEnd()) {
						if (ti.getEnd() > neEnd) {
							// sanity check
							om.println(sentence);
							om.println("*** Boundary Problem: NE:"
									+ nei.toString() + " --"
									+ nei.extractNE(sentence) + "--");
						}

						tidx.neEnd = true;
						inNE = false;
						idx++;
						if (si.getNeList().size() > idx) {
							nei = si.getNeList().get(idx);
							neStart = nei.getStartIdx();
							neEnd = nei.getEndIdx();
						} else {
							finished = true;
						}
					}
				}
			}
		} else {
			int idx = 0;
			NEInfo nei = si.getNeList().get(idx);
			int neStart = nei.getStartIdx();
			int neEnd = nei.getEndIdx();
			boolean inNE = false, finished = false;
			for (MatchToken mt : mtList) {
				for (TokenInfo ti : mt.getTiList()) {
					if (ti.getTokValue() == null
							|| ti.getTokValue().trim().length() == 0) {
						continue;
					}
					TokenIndex tidx = new TokenIndex();
					tidx.token = ti.getTokValue();
					tidx.startIdx = ti.getStart();
					tidx.endIdx = ti.getEnd();
					PTTokenInfo pti = mt.getMatching4POS(ti);
					tidx.posTag = pti.getNode().getTag();
					st.addToken(tidx);
					if (finished) {
						continue;
					}
					if (!inNE && neStart <= ti.getStart()) {
						tidx.neType = nei.getType();
						if (neEnd > ti.getEnd()) {
							// set the type B or I
							inNE = true;
						} else {
							tidx.neEnd = true;
							inNE = false;
							idx++;
							if (si.getNeList().size() > idx) {
								nei = si.getNeList().get(idx);
								neStart = nei.getStartIdx();
								neEnd = nei.getEndIdx();
							} else {
								finished = true;
							}
						}
					} else if (inNE) {
						tidx.neType = nei.getType();
						if (neEnd <= ti.getEnd()) {
							if (ti.getEnd() > neEnd) {
								// sanity check
								om.println(sentence);
								om.println("*** Boundary Problem: NE:"
										+ nei.toString() + " --"
										+ nei.extractNE(sentence) + "--");
							}

							tidx.neEnd = true;
							inNE = false;
							idx++;
							if (si.getNeList().size() > idx) {
								nei = si.getNeList().get(idx);
								neStart = nei.getStartIdx();
								neEnd = nei.getEndIdx();
							} else {
								finished = true;
							}
						}
					}
				}
			}
		}
		return st;
	}

	/**
	 * Needs a non-empty entity list in start order, which orderNamedEntities supplies. idx points
	 * at the current entity, inNE tells whether it is open and finished stops tagging after the
	 * last one. Example: "New York is big" with a city entity at 0-8: New(0,3) opens it, York(4,8)
	 * ends it with neEnd, and the rest stay O.
	 */
	protected static void prepNEIOB(SentenceInfo si, String sentence,
			List<TokenInfo> tiList, SentenceTokens st, OutputMultiplexer om) {
		si.orderNamedEntities();
		// get the indices of all the NEs/tokens (i.e. the positions of NEs as
		// covered in tokens)
		int idx = 0;
		NEInfo nei = si.getNeList().get(idx);
		// The offsets come from the entity's start and end strings, parsed with
		// NumberUtils.getInt.
		int neStart = NumberUtils.getInt(nei.getStart());
		int neEnd = NumberUtils.getInt(nei.getEnd());
		boolean inNE = false, finished = false;
		for (TokenInfo ti : tiList) {
			TokenIndex tidx = new TokenIndex();
			tidx.token = ti.getTokValue();
			tidx.startIdx = ti.getStart();
			tidx.endIdx = ti.getEnd();
			st.addToken(tidx);
			if (finished) {
				continue;
			}
			// A token opens the entity when it starts at or after the entity start. If the entity
			// starts inside a token, e.g. entity at 2 and token 0-5, that token stays O and
			// tagging begins at the next token.
			if (!inNE && neStart <= ti.getStart()) {
				tidx.neType = nei.getType();
				// If the entity reaches past this token it stays open; otherwise it is a one-token
				// entity and closes at once.
				if (neEnd > ti.getEnd()) {
					// set the type B or I
					inNE = true;
				} else {
					tidx.neEnd = true;
					inNE = false;
					idx++;
					if (si.getNeList().size() > idx) {
						nei = si.getNeList().get(idx);
						neStart = NumberUtils.getInt(nei.getStart());
						neEnd = NumberUtils.getInt(nei.getEnd());
					} else {
						finished = true;
					}
				}

			} else if (inNE) {
				tidx.neType = nei.getType();
				// The entity closes on the first token reaching its end. A token running past the
				// end is still tagged and closed, and the sentence and entity text are logged.
				if (neEnd <= ti.getEnd()) {
					if (ti.getEnd() > neEnd) {
						// sanity check
						om.println(sentence);
						om.println("*** Boundary Problem: NE:" + nei.toString()
								+ " --" + nei.extractNE(sentence) + "--");
					}

					tidx.neEnd = true;
					inNE = false;
					idx++;
					if (si.getNeList().size() > idx) {
						nei = si.getNeList().get(idx);
						neStart = NumberUtils.getInt(nei.getStart());
						neEnd = NumberUtils.getInt(nei.getEnd());
					} else {
						finished = true;
					}
				}
			}
		}
	}

	/**
	 * Collects SentenceLexer tokens and throws once a sentence passes 500 tokens, on the 501st.
	 */
	protected static List<TokenInfo> toTokens(String sentence)
			throws IOException {
		List<TokenInfo> tiList = new ArrayList<TokenInfo>();
		SentenceLexer sl = new SentenceLexer(sentence);
		TokenInfo ti;
		while ((ti = sl.getNextTI()) != null) {
			tiList.add(ti);
			if (tiList.size() > 500) {
				System.err.println("\n\n" + sentence + "\n\n");
				throw new RuntimeException("Too many tokens!");
			}
		}
		return tiList;
	}

	public static boolean isRemoveExistingOverlappingNEs() {
		return removeExistingOverlappingNEs;
	}

	public static void setRemoveExistingOverlappingNEs(
			boolean removeExistingOverlappingNEs) {
		IOBIndexXMLConversionManager.removeExistingOverlappingNEs = removeExistingOverlappingNEs;
	}

	public boolean isVerbose() {
		return verbose;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	/**
	 * One parsed IOB token; start and end are filled in afterwards by prepIOBTokens.
	 */
	public static class IOBToken {
		String tok, neType;
		boolean start, end;

		public IOBToken(String iobTok) {
			// The split is at the last '|', so earlier bars stay in the token text; a token with
			// no '|' makes substring throw.
			int idx = iobTok.lastIndexOf('|');
			this.tok = iobTok.substring(0, idx);
			String rest = iobTok.substring(idx + 1);
			// The ":{...}" POS suffix is removed before the tag is read, e.g. "York|I-CITY:{NNP}"
			// leaves "I-CITY", giving start false and type "city".
			rest = rest.replaceAll(":\\{[^\\}]+\\}", "");
			// B-LOCATION|O 123/127 368/372
			// B-CITY 184/187 412/414
			start = rest.startsWith("B-");
			rest = rest.replaceFirst("[BI]-", "");
			// A plain O leaves neType null; any other tag is lowercased, mirroring the uppercasing
			// in toIOB.
			if (!rest.equals("O")) {
				this.neType = rest.toLowerCase();
			}
		}
	}

	/**
	 * Tokens of one sentence, in order, with the indices used to find it again in the index; they
	 * are written to and read from the mapping XML and turned into IOB lines.
	 */
	public static class SentenceTokens {
		int sentIdx;
		int docIdx;
		List<TokenIndex> tiList = new ArrayList<TokenIndex>(10);

		public SentenceTokens(int sentIdx, int docIdx) {
			super();
			this.sentIdx = sentIdx;
			this.docIdx = docIdx;
		}

		public void addToken(TokenIndex ti) {
			tiList.add(ti);
		}

		public Element toXML() {
			Element el = new Element("sentence");
			el.setAttribute("docIdx", String.valueOf(docIdx));
			el.setAttribute("sentIdx", String.valueOf(sentIdx));
			for (TokenIndex ti : tiList) {
				Element tiEl = ti.toXML();
				el.addContent(tiEl);
			}
			return el;
		}

		public static SentenceTokens fromXML(Element e) {
			int sentIdx = NumberUtils.getInt(e.getAttributeValue("sentIdx"));
			int docIdx = NumberUtils.getInt(e.getAttributeValue("docIdx"));
			SentenceTokens st = new SentenceTokens(sentIdx, docIdx);

			List<?> tiElList = e.getChildren("t");
			for (Object oe : tiElList) {
				Element tiEl = (Element) oe;
				TokenIndex ti = TokenIndex.fromXML(tiEl);
				st.addToken(ti);
			}
			return st;
		}

		/**
		 * Joins the token text with single spaces; it is used for logging.
		 */
		public String toSentence() {
			StringBuffer buf = new StringBuffer(256);
			for (TokenIndex ti : tiList) {
				buf.append(ti.token).append(' ');
			}
			return buf.toString().trim();
		}

		/**
		 * chunkTags must run parallel to tiList and is read only for tokens with a POS tag; NP
		 * chunk tags add ",NPC", e.g. "dog|O:{NN,NPC}".
		 */
		public String toIOB(String[] chunkTags) {
			StringBuilder buf = new StringBuilder(256);
			boolean neStart = true;
			int idx = 0;
			for (TokenIndex ti : tiList) {
				buf.append(ti.token).append('|');
				if (ti.neType != null) {
					if (neStart) {
						buf.append("B-");
						neStart = false;
					} else {
						buf.append("I-");
					}
					if (ti.neEnd) {
						neStart = true;
					}
					buf.append(ti.neType.toUpperCase());
				} else {
					buf.append('O');
				}
				if (ti.posTag != null) {
					buf.append(":{").append(ti.posTag);
					String chunkTag = chunkTags[idx];
					if (chunkTag.equals("B-NP") || chunkTag.equals("I-NP")) {
						buf.append(",NPC");
					}
					buf.append('}');
				}
				buf.append(' ');
				++idx;
			}
			return buf.toString().trim();
		}

		public String toIOB() {
			StringBuilder buf = new StringBuilder(256);
			// neStart resets after a token marked neEnd, so adjacent entities come out as B...B,
			// e.g. two one-token cities give "A|B-CITY B|B-CITY", which prepIOBTokens reads back
			// as two entities.
			boolean neStart = true;
			for (TokenIndex ti : tiList) {
				buf.append(ti.token).append('|');
				if (ti.neType != null) {
					if (neStart) {
						buf.append("B-");
						neStart = false;
					} else {
						buf.append("I-");
					}
					if (ti.neEnd) {
						neStart = true;
					}
					buf.append(ti.neType.toUpperCase());
				} else {
					buf.append('O');
				}
				if (ti.posTag != null) {
					buf.append(":{").append(ti.posTag).append('}');
				}
				buf.append(' ');
			}
			return buf.toString().trim();
		}
	}

	/**
	 * startIdx and endIdx are character offsets in the sentence, copied from TokenInfo; toXML does
	 * not write posTag, so tokens read back from the mapping XML have none.
	 */
	public static class TokenIndex {
		int startIdx, endIdx;
		String token; // actual token
		String neType; // named entity type or null
		/**
		 * Marks the last token of an entity, so that toIOB starts the next tagged token with B-.
		 */
		boolean neEnd = false;
		String posTag;

		public Element toXML() {
			Element el = new Element("t");
			el.setAttribute("v", this.token);
			el.setAttribute("s", String.valueOf(startIdx));
			el.setAttribute("e", String.valueOf(endIdx));
			if (neType != null) {
				el.setAttribute("ne-type", neType);
				if (neEnd) {
					el.setAttribute("ne-end", "true");
				}
			}
			return el;
		}

		public static TokenIndex fromXML(Element e) {
			TokenIndex ti = new TokenIndex();
			ti.token = e.getAttributeValue("v");
			ti.startIdx = NumberUtils.getInt(e.getAttributeValue("s"));
			ti.endIdx = NumberUtils.getInt(e.getAttributeValue("e"));
			if (e.getAttribute("ne-type") != null) {
				ti.neType = e.getAttributeValue("ne-type");
				// ne-end is read only when ne-type is present, matching toXML, which writes it
				// only in that case.
				ti.neEnd = e.getAttribute("ne-end") != null;
			}
			return ti;
		}
	}

	/**
	 * Runs the index-to-IOB export on fixed corpus files, echoing each line.
	 */
	public static void testCreateIOBFileFromIndex() throws Exception {
		String rootDir = "/home/user1/dev/java/qametasearch/runs/common";
		String indexXMFile = rootDir
				+ "/orig_finished_hand_1_3_08_index.v1.xml";
		String iobFile = rootDir + "/orig_finished_hand_1_3_08_index_v1.iob";
		IOBIndexXMLConversionManager man = new IOBIndexXMLConversionManager(
				indexXMFile, iobFile, CharSetEncoding.LATIN1);
		man.createIOBFileFromIndex(true);
	}

	public static void testIt() throws Exception {
		String rootDir = "/home/user1/dev/java/qametasearch/runs/common";
		String indexXMFile = rootDir + "/doc_1_hand_index.xml";
		String iobFile = rootDir + "/orig_finished_hand_1_3_08_index_v1.iob";
		IOBIndexXMLConversionManager man = new IOBIndexXMLConversionManager(
				indexXMFile, iobFile, CharSetEncoding.LATIN1);
		// Turns on replacement of overlapping existing entities before merging.
		setRemoveExistingOverlappingNEs(true);

		String index2iobMappingFile = rootDir
				+ "/orig_finished_hand_1_3_08_index-index2iob-mapping.xml";
		man.updateIndexXmlFromIOB(index2iobMappingFile);
	}

	/**
	 * Only the last assignment to st is lexed. Each token's value must equal the text at its
	 * offsets, and the loop stops after the 101st token.
	 */
	public static void testSentenceLexer() throws IOException {
		String st = "This is just a simple test (12%).";
		st = "Recent functional fMRI studies have revealed a functional, interregional disintegration of a neuronal network connecting cortical, subcortical and cerebellar regions in schizophrenic patients (SZ).";
		st = "About 36% of patients reported drug abuse [European Addiction Severity Index (EuropASI)] with a high prevalence for cannabis.";
		st = "Recent data suggest involvement of the NMDA receptor signaling complex, which includes NMDA receptor subunits as well as associated intracellular interacting proteins critical for NMDA receptor assembly, trafficking, and activation; the most well-characterized being PSD93, PSD95, SAP102, and NF-L. Previously, studies from our laboratories have described changes in glutamate receptor subunit transcript and binding site expression in schizophrenia and changes in NMDA receptor binding site expression in bipolar disorder in postmortem brain tissue.";
		st = "Instead, they describe drugs as 'good' or 'terrible'-an indication of the total impact of their treatment.";
		SentenceLexer sl = new SentenceLexer(st);
		TokenInfo ti;
		int count = 0;
		while ((ti = sl.getNextTI()) != null) {
			String tok = st.substring(ti.getStart(), ti.getEnd());
			System.out.println(ti + " " + tok);
			Assertion.assertTrue(ti.getTokValue().equals(tok));
			if (++count > 100) {
				break;
			}
		}
	}

	/**
	 * Runs only the lexer check.
	 */
	public static void main(String[] args) throws Exception {
		testSentenceLexer();

	}
}
