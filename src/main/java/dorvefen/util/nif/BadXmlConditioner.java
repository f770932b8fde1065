/*
 * Repairs an XML document cut off part-way. The constructor loads and trims the text and drops a
 * trailing partial tag. fix scans start tags from the article root on, pushing each onto tagStack
 * and popping it when matching end tags follow. It then makes a second popping pass, appends
 * closing tags for whatever is still open, inserts namespace declarations into the root, and
 * parses and saves the result. Since text and tagStack are instance state that fix changes, each
 * instance is meant for one fix call. The static loadXML and formatXml are shared with
 * ArticleXmlConditioner.
 */
package dorvefen.util.nif;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class BadXmlConditioner {

	public static final String HOME_DIR = System.getProperty("user.home");

	private CharSetEncoding csEncoding;

	public static class TagInfo {
		/**
		 * Name of an open start tag; loc is always set to -1 by fix.
		 */
		final String tag;
		final int loc;

		public TagInfo(String tag, int loc) {
			this.tag = tag;
			this.loc = loc;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("TagInfo [tag=");
			builder.append(tag);
			builder.append(", loc=");
			builder.append(loc);
			builder.append("]");
			return builder.toString();
		}

	}

	/**
	 * Names of the currently open elements with the innermost on top; each pop requires the end
	 * tag to equal the top name.
	 */
	private Stack<TagInfo> tagStack = new Stack<TagInfo>();


	/**
	 * The trimmed file text, replaced by the repaired text once fix closes open tags.
	 */
	private String text;


	/**
	 * Matches start tags but not self-closing tags.
	 */
	private Pattern pstart = Pattern.compile("<([^\\s>/]+)(?:[^>]*[^>/])?>");

	/**
	 * Binds the ce, xlink, sb, mml and sa prefixes on the root so prefixed names parse; the
	 * trailing space lets the tag's original attributes follow.
	 */
	public static final String ARTICLE_NS = "<article xmlns:ce=\"unknown\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:sb=\"unknown1\"  xmlns:mml=\"unknown2\" xmlns:sa=\"unknown3\" ";

	public static final String SIMPLE_ARTICLE_NS = "<simple-article xmlns:ce=\"unknown\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:sb=\"unknown1\"  xmlns:mml=\"unknown2\" xmlns:sa=\"unknown3\" ";

	public BadXmlConditioner(String badXmlFile, CharSetEncoding csEncoding) throws IOException {
		this.csEncoding = csEncoding;
		text = FileUtils.loadAsString(badXmlFile, csEncoding).trim();
		// drop a trailing partial tag
		if (!text.endsWith(">")) {
			// Cuts from the last '<', so "...</p><ce:se" becomes "...</p>"; any trailing text
			// after the last complete tag is dropped with it.
			int idx = text.lastIndexOf('<');
			if (idx != -1) {
				text = text.substring(0, idx);
			}
		}
		System.out.println(GenUtils.formatText(text, 100));
	}

	public void fix(String outXml) throws Exception {
		int idx = -1;
		boolean found = false;
		int lastIdx = -1;
		Matcher matcher = pstart.matcher(text);
		int startIdx = -1;
		while (matcher.find()) {
			String tag = matcher.group(1);

			// Tags before the article root are ignored; tracking begins at the first article or simple-article tag.
			if (tag.equals("article") || tag.equals("simple-article")) {
				found = true;
			}

			if (found) {
				System.out.println(tag);
				tagStack.push(new TagInfo(tag, -1));
				System.out.println("push:" + tagStack.size());
				startIdx = matcher.end();
				Matcher nextMatcher = pstart.matcher(text);
				// End tags are looked for only up to the next start tag, or to the end of the text
				// when none follows.
				int nextStart = nextMatcher.find(startIdx) ? nextMatcher.start() : text.length();

				// look for at least one end tag
				while (true) {
					// Pops consecutive matching end tags: in "<a><b>x</b></a><c>", after b is
					// pushed, "</b>" pops b and "</a>" pops a before the scan stops at <c>.
					idx = text.indexOf("</", startIdx);

					if (idx == -1 || idx > nextStart) {
						break;
					}

					int idx2 = text.indexOf(">", idx + 2);
					if (idx2 == -1) {
						break;
					}

					// Remembers where the last end tag seen ends, which is where the second pass
					// starts.
					lastIdx = idx2;
					String endTag = text.substring(idx + 2, idx2);
					System.out.println("endTag:" + endTag);

					if (tagStack.isEmpty()) {
						break;
					}
					TagInfo lastTI = tagStack.peek();

					// A mismatched end tag stops this scan and leaves the top tag open.
					if (!lastTI.tag.equals(endTag)) {
						break;
					}
					System.out.println(">> popping " + endTag);
					tagStack.pop();
					System.out.println("pop:" + tagStack.size());
					startIdx = idx2;
				}

			}
		}
		System.out.println("==========================");
		if (!tagStack.isEmpty()) {
			// Starts after the last end tag seen and keeps popping matching end tags without the
			// next-start-tag bound; a lastIdx of -1 makes indexOf search from the start of the
			// text.
			startIdx = lastIdx;
			do {
				idx = text.indexOf("</", startIdx);
				if (idx != -1) {
					int idx2 = text.indexOf(">", idx + 2);
					if (idx2 != -1) {
						String endTag = text.substring(idx + 2, idx2);
						System.out.println("endTag:" + endTag);

						if (tagStack.isEmpty()) {
							break;
						}
						TagInfo lastTI = tagStack.peek();

						if (!lastTI.tag.equals(endTag)) {
							break;
						}
						System.out.println(">> popping " + endTag);
						tagStack.pop();
						startIdx = idx2;
					}
				}				
			} while (idx != -1);
		}

		// close the still open tags
		if (!tagStack.isEmpty()) {
			System.out.println("Stack contents:");			
			System.out.println(tagStack);
			// Closing, namespace insertion, parsing and saving happen only in this branch, so when
			// both passes closed every tag, fix writes no output file.
			StringBuilder sb = new StringBuilder(text.length() + 100);
			sb.append(text);
			// Pops innermost first, so a stack of article, body, sec appends
			// "</sec></body></article>".
			while (!tagStack.isEmpty()) {
				TagInfo ti = tagStack.pop();
				sb.append("</" + ti.tag + ">");
			}
			text = sb.toString();
			// Article and simple-article roots get namespaces here.
			idx = text.indexOf("<article ");
			if (idx != -1) {
				text = text.replaceFirst("\\<article ", BadXmlConditioner.ARTICLE_NS);
			}
			idx = text.indexOf("<simple-article ");
			if (idx != -1) {
				text = text.replaceFirst("\\<simple-article ", BadXmlConditioner.SIMPLE_ARTICLE_NS);
			}
			// Text that is still malformed throws here and reaches the caller;
			// ArticleXmlConditioner records such files in leftOnes.
			Element rootEl = loadXML(new StringReader(text));
			System.out.println("loaded XML");
			formatXml(rootEl, outXml, csEncoding);
		}

	}

	/**
	 * Writes the element with the given encoding through GenUtils.saveXML.
	 */
	public static void formatXml(Element rootEl, String xmlFile, CharSetEncoding csEncoding) throws Exception {

		GenUtils.saveXML(rootEl, xmlFile, csEncoding);
		System.out.println("saved formatted XML to " + xmlFile);
	}

	/**
	 * Uses the same non-validating settings as the file-based loader, with DTD and external entity
	 * loading off; the reader is closed even when parsing throws.
	 */
	public static Element loadXML(StringReader in) throws JDOMException, IOException {
		SAXBuilder builder = new SAXBuilder(false);
		builder.setValidation(false);
		builder.setFeature("http://xml.org/sax/features/validation", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		Element root = null;
		try {
			Document doc = builder.build(in);
			root = doc.getRootElement();
		} finally {
			FileUtils.close(in);
		}
		return root;
	}

	public static void main(String[] args) throws Exception {
		String inDir = HOME_DIR + "/4nif";
		String badXmlFile = inDir + "/orig/main4.xml";

		// Repairs one fixed sample file under the home directory and writes the result to /tmp.
		BadXmlConditioner bxc = new BadXmlConditioner(badXmlFile, CharSetEncoding.UTF8);
		bxc.fix("/tmp/main4.xml");
	}

}
