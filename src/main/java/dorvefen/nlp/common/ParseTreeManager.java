package dorvefen.nlp.common;

import dorvefen.nlp.common.util.Pull2JDOMXmlHandler;
import dorvefen.nlp.types.SentenceInfo;
import dorvefen.nlp.types.TaggedWord;
import dorvefen.util.NumberUtils;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Reads Charniak / Penn Treebank bracketed parse trees into Node trees and turns trees back into
 * text. An instance streams the sentences of an index XML file.
 */
public class ParseTreeManager {
	/**
	 * When set, text made from a tree turns the parser's bracket tokens (-LRB- etc.) back into
	 * the characters. Trees themselves always keep the tokens as given.
	 */
	protected static boolean useSpecialCharConversion = true;

	protected String indexXmlFile;
	protected Pull2JDOMXmlHandler handler;
	/**
	 * docIdx and stIter belong to the current document element; stIter is null until the first
	 * document is read.
	 */
	protected int docIdx;
	protected Iterator<?> stIter;

	public ParseTreeManager(String indexXmlFile) {
		this.indexXmlFile = indexXmlFile;
	}

	public static void setUseSpecialCharConversion(boolean value) {
		useSpecialCharConversion = value;
	}

	/**
	 * Parses a tree such as "(S1 (S (NP (NN Cats)) (VP (VBP sleep)) (. .)))". A preterminal
	 * "(NN Cats)" becomes one leaf node with tag NN and token Cats. A blank string gives null.
	 */
	public static Node asParseTree(String bracketed) throws ParseTreeManagerException {
		// A blank input returns null rather than throwing, so callers must handle a null tree.
		if (bracketed == null || bracketed.trim().length() == 0)
			return null;
		TreeReader reader = new TreeReader(bracketed);
		reader.skipWS();
		Node root = reader.readNode(null);
		reader.skipWS();
		// Without this check, input holding two trees such as "(A x) (B y)" would silently drop
		// the second.
		if (reader.pos < reader.s.length()) {
			throw new ParseTreeManagerException("Extra text after the parse tree at "
					+ reader.pos + ": " + bracketed);
		}
		return root;
	}

	/**
	 * Turns a parser bracket token into its character: -LRB- gives "(", -RSB- gives "]" and so
	 * on. Other tokens are returned as they are.
	 */
	public static String charniak2SpecialChar(String tok) {
		// All six bracket tokens are five characters long and start with '-', so anything else
		// returns at once unchanged.
		if (tok == null || tok.length() != 5 || tok.charAt(0) != '-')
			return tok;
		if (tok.equals("-LRB-"))
			return "(";
		if (tok.equals("-RRB-"))
			return ")";
		if (tok.equals("-LSB-"))
			return "[";
		if (tok.equals("-RSB-"))
			return "]";
		if (tok.equals("-LCB-"))
			return "{";
		if (tok.equals("-RCB-"))
			return "}";
		return tok;
	}

	/**
	 * The leaf tokens under node joined by single spaces; bracket tokens are decoded if the
	 * special character conversion is on.
	 */
	public static String parseTree2Sentence(Node node) {
		return parseTree2Sentence(node, useSpecialCharConversion);
	}

	public static String parseTree2Sentence(Node node, boolean decodeSpecialChars) {
		StringBuilder buf = new StringBuilder();
		appendLeaves(node, buf, decodeSpecialChars);
		// The trim drops the space added after the last leaf; a node with no leaves gives "".
		return buf.toString().trim();
	}

	/**
	 * Appends each leaf token under node followed by a space.
	 */
	public static void parseTree2Sentence(Node node, StringBuilder buf) {
		// The caller's buffer is not trimmed, so it ends with a space after each call.
		appendLeaves(node, buf, useSpecialCharConversion);
	}

	protected static void appendLeaves(Node node, StringBuilder buf, boolean decode) {
		for (Node leaf : node.getAllLeafNodesBelow()) {
			String tok = decode ? charniak2SpecialChar(leaf.getToken()) : leaf.getToken();
			buf.append(tok).append(' ');
		}
	}

	/**
	 * The text of the whole tree from its first leaf up to the last leaf under node, both
	 * included. For "The cat sat ." and the NP over "The cat" it gives "The cat".
	 */
	public static String parseTree2SentenceUpto(Node node) {
		Node last = node.getRightMostLeaf();
		StringBuilder buf = new StringBuilder();
		for (Node leaf : node.getRoot().getAllLeafNodesBelow()) {
			String tok = useSpecialCharConversion ? charniak2SpecialChar(leaf.getToken()) : leaf.getToken();
			buf.append(tok).append(' ');
			// The leaf is compared by identity, so an earlier leaf with the same token does not
			// stop the walk early.
			if (leaf == last)
				break;
		}
		return buf.toString().trim();
	}

	/**
	 * Adds a (word, POS tag) pair for each leaf under node, in order. Empty elements (tag -NONE-)
	 * are left out if skipNullElements is set.
	 */
	public static void populateTaggedWordList(Node node, List<TaggedWord> twList,
			boolean skipNullElements, boolean decodeSpecialChars) {
		for (Node leaf : node.getAllLeafNodesBelow()) {
			// An empty element only adds its token when skipNullElements is false.
			if (skipNullElements && "-NONE-".equals(leaf.getTag()))
				continue;
			String word = decodeSpecialChars ? charniak2SpecialChar(leaf.getToken()) : leaf.getToken();
			twList.add(new TaggedWord(word, leaf.getTag()));
		}
	}

	/**
	 * Opens the index XML file and reads up to its file element.
	 */
	public void open() throws Exception {
		// The index file is read as Latin-1 whatever its XML declaration says.
		handler = new Pull2JDOMXmlHandler(indexXmlFile, CharSetEncoding.LATIN1);
		// skip the <index> element start and read the <file> element start
		handler.nextElementStart();
		handler.nextElementStart();
		stIter = null;
	}

	/**
	 * The next sentence of the file, or null after the last one. The predicate is the lu
	 * attribute without a trailing ".v"; a missing place attribute gives place 0.
	 */
	public SentenceInfo nextSentenceInfo() throws Exception {
		// The loop skips documents that have no sentence children; it returns null only when no
		// document element is left.
		while (stIter == null || !stIter.hasNext()) {
			Element docEl = handler.nextElement("document");
			if (docEl == null)
				return null;
			docIdx = NumberUtils.getInt(docEl.getAttributeValue("idx"));
			stIter = docEl.getChildren("sentence").iterator();
		}
		// getChildren returns a raw list, hence the cast.
		Element stEl = (Element) stIter.next();
		SentenceInfo si = new SentenceInfo(docIdx);
		Element textEl = stEl.getChild("text");
		// Every sentence element must have a text child.
		si.setSentence(textEl.getTextTrim());
		si.setSentenceIdx(NumberUtils.getInt(textEl.getAttributeValue("idx")));
		Element ptEl = stEl.getChild("pt");
		if (ptEl != null) {
			si.setPtText(ptEl.getTextTrim());
			if (ptEl.getAttributeValue("idx") != null)
				si.setPtIdx(NumberUtils.getInt(ptEl.getAttributeValue("idx")));
		}
		if (stEl.getAttributeValue("place") != null)
			si.setPlaceIdx(NumberUtils.getInt(stEl.getAttributeValue("place")));
		if (stEl.getAttributeValue("lu") != null)
			si.setPredicate(stEl.getAttributeValue("lu").replaceFirst("\\.v$", ""));
		return si;
	}

	public void close() {
		// Setting handler to null lets close be called more than once.
		if (handler != null) {
			handler.shutdown();
			handler = null;
		}
	}

	/**
	 * A recursive descent reader over the bracketed text.
	 */
	static class TreeReader {
		String s;
		int pos = 0;

		TreeReader(String s) {
			this.s = s;
		}

		void skipWS() {
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos)))
				pos++;
		}

		String readAtom() {
			int start = pos;
			while (pos < s.length()) {
				char c = s.charAt(pos);
				if (c == '(' || c == ')' || Character.isWhitespace(c))
					break;
				pos++;
			}
			return s.substring(start, pos);
		}

		Node readNode(Node parent) throws ParseTreeManagerException {
			if (pos >= s.length() || s.charAt(pos) != '(')
				throw error("'(' expected");
			pos++;
			skipWS();
			// the tag; Penn Treebank files wrap each tree in a "( ... )" without one
			String tag = readAtom();
			skipWS();
			Node node;
			// A '(' after the tag means an inner node with children; anything else is the token of
			// a preterminal leaf.
			if (pos < s.length() && s.charAt(pos) == '(') {
				node = new Node(tag, null, parent);
				while (pos < s.length() && s.charAt(pos) == '(') {
					node.addChild(readNode(node));
					skipWS();
				}
			} else {
				String tok = readAtom();
				// "(NN)" with no token throws rather than making a leaf without a token.
				if (tok.length() == 0)
					throw error("token expected");
				node = new Node(tag, tok, parent);
				skipWS();
			}
			// A leaf holds exactly one token, so "(NN a b)" throws when it reaches b.
			if (pos >= s.length() || s.charAt(pos) != ')')
				throw error("')' expected");
			pos++;
			return node;
		}

		ParseTreeManagerException error(String msg) {
			return new ParseTreeManagerException(msg + " at " + pos + ": " + s);
		}
	}
}
