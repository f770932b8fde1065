/*
 * Builds a sentence index XML file from journal article XML files by taking the text of their
 * methods-like sections. For each input file, the section text and DOI are extracted, a
 * DocumentInfo is made, and the text is queued for the NLP pipeline. Documents whose pipeline
 * output XML is already in the work directory get that output's tokens and parse trees added as
 * SentenceInfo entries. RUN_PIPELINE only hands the queued texts to the pipeline, which is built
 * on the same work directory, and SKIP_PIPELINE only writes the index, so the index holds
 * sentences only from output files present when it is written.
 */
package dorvefen.util.nif;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.common.index.TextInfo;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class JournalXmlConverter {

	public static final String HOME_DIR = System.getProperty("user.home");

	/**
	 * Root directory that findFiles searches for article files.
	 */
	private String inRootDir = "/var/data/out";

	private StanfordNLPPipeline pipe;

	/**
	 * Running sentence counter starting at 1 and shared by every document this instance fills, so
	 * sentence indices are unique across the whole index file rather than restarting per document.
	 */
	private int sentIdx = 1;

	private String workDir;

	private CharSetEncoding csEncoding;

	public JournalXmlConverter(String workDir, CharSetEncoding csEncoding) {
		// A null work directory falls back to /tmp/nlp_out; the pipeline is created on the same
		// directory that prepareIndexXmlFile later checks for output files.
		this.workDir = (workDir != null) ? workDir : "/tmp/nlp_out";
		this.csEncoding = csEncoding;
		pipe = new StanfordNLPPipeline(new File(this.workDir));
	}

	public enum JXConfig {
		RUN_PIPELINE, SKIP_PIPELINE
	}

	/**
	 * Counts go to standard output: docCount is documents with non-empty section text, badDocCount
	 * is those with none, and diCount is those added to the index because their output file
	 * exists.
	 */
	public void prepareIndexXmlFile(List<File> journalFiles, String outXmlFile, JXConfig config)
			throws Exception {

		FileInfo fi = new FileInfo("", "", "");

		int docIdx = 1;
		List<StanfordNLPPipeline.ContentWrapper> cwList = new ArrayList<StanfordNLPPipeline.ContentWrapper>();

		int docCount = 0, badDocCount = 0, diCount = 0;

		for (File jf : journalFiles) {

			// On success prepDocumentInfo has just appended this document's wrapper to cwList, so
			// the last list entry belongs to this document; the removals below depend on that.
			DocumentInfo di = prepDocumentInfo(jf, docIdx, cwList);

			if (di != null) {
				boolean removed = false;
				// these documents are left out of the pipeline run
				if (di.getPMID().equals("S0165027013000708")
						|| di.getPMID().equals("S0165027013000952")
						|| di.getPMID().equals("S1053811913002978")
						|| di.getPMID().equals("S1053811913004837")
						|| di.getPMID().equals("S0165027013001131")
						|| di.getPMID().equals("S1053811913002863")) {
					// The document still counts and is still indexed below if its output file
					// exists; only its pipeline input is dropped.
					cwList.remove(cwList.size() - 1);
					removed = true;
				}
				docCount++;

				// already processed documents are not run through the pipeline again
				File poFile = new File(this.workDir, di.getPMID() + ".xml");
				if (poFile.isFile() && !removed) {
					// A document in the exclusion list above already had its entry removed.
					cwList.remove(cwList.size() - 1);
				}

				// Indexing depends only on the output file existing, not on whether the document
				// was queued.
				if (poFile.exists()) {
					fi.appendDocument(di);
					fillDocumentInfo(di, poFile);
					diCount++;
				}
				// docIdx advances only for documents with section text, so skipped files leave no
				// gaps in document indices.
				docIdx++;
			} else {
				badDocCount++;
			}
		} // for.each file

		System.out.println("No docs with methods section : " + docCount);
		System.out.println("No docs with no methods section : " + badDocCount);
		System.out.println("diCount:" + diCount);

		// The two modes are exclusive: RUN_PIPELINE writes no index file, and SKIP_PIPELINE queues
		// texts that are then never processed.
		if (config == JXConfig.RUN_PIPELINE) {
			pipe.runNERPipelineWithSBT(cwList);
		}
		if (config == JXConfig.SKIP_PIPELINE) {
			Comment comment = new Comment(GenUtils.prepCreatorComment(getClass().getName()));
			fi.saveAsXML(outXmlFile, comment, this.csEncoding);
			System.out.println("saved " + outXmlFile);
		}
	}

	// adds the sentences of the pipeline output xml file to the doc info
	@SuppressWarnings({ "unchecked" })
	private void fillDocumentInfo(DocumentInfo di, File poXmlFile) throws Exception {

		// load xml file
		Element poRootEl = GenUtils.loadXML(poXmlFile.getAbsolutePath(), this.csEncoding);

		// Expects the pipeline output layout root/document/sentences/sentence, where each sentence
		// has tokens/token/word and a parse element.
		Element docEl = poRootEl.getChild("document");
		// get sentence list
		List<Element> seList = docEl.getChild("sentences").getChildren("sentence");

		for (Element se : seList) {
			List<Element> teList = se.getChild("tokens").getChildren("token");
			StringBuilder sb = new StringBuilder(200);
			for (Element te : teList) {
				// Token words are joined with single spaces and the trailing space trimmed, e.g.
				// words "Mice", "were", "used" give "Mice were used".
				sb.append(te.getChildText("word")).append(' ');
			}
			String ptStr = se.getChildText("parse");
			// Only the first label is renamed, e.g. "(ROOT (S (NP mice) ...))" becomes "(S1 (S (NP
			// mice) ...))".
			ptStr = ptStr.replaceFirst("ROOT", "S1"); // replace first ROOT with S1
			TextInfo text = new TextInfo(sb.toString().trim(), this.sentIdx);
			TextInfo pt = new TextInfo(ptStr, this.sentIdx); // by sentence index
			SentenceInfo si = new SentenceInfo(di.getDocIdx(), this.sentIdx, text, pt);
			di.addSentenceInfo(si, di.getDocIdx());
			this.sentIdx++;
		}
	}

	public DocumentInfo prepDocumentInfo(File journalXmlFile, int docIdx,
			List<StanfordNLPPipeline.ContentWrapper> cwList) throws Exception {

		// The document id is the name of the file's parent directory, not the DOI.
		String id = journalXmlFile.getParentFile().getName();

		StanfordNLPPipeline.ContentWrapper cw = extractSectionText(journalXmlFile);

		// Returns null when no section title matched, and then nothing is added to cwList.
		if (cw.getContent().trim().length() == 0) {
			return null;
		}

		DocumentInfo di = new DocumentInfo(docIdx, id);
		// the doi is kept in the description
		di.setDescription("doi:" + cw.getId());

		// The wrapper is rebuilt with the directory id instead of the DOI, so the queued text is
		// keyed by the same id that names the output file looked up in prepareIndexXmlFile.
		cwList.add(new StanfordNLPPipeline.ContentWrapper(cw.getContent(), id));

		return di;
	}

	public List<File> findFiles(Set<String> includeSet) {
		return Utils.findFiles(inRootDir, includeSet);
	}

	public StanfordNLPPipeline.ContentWrapper extractSectionText(File journalXmlFile)
			throws Exception {

		Element rootEl = loadXML(journalXmlFile.getAbsolutePath(), this.csEncoding);

		// Section titles are matched on the lower-cased trimmed title, and each matching title's
		// parent element contributes its whole text; "method" and "procedure" also cover their
		// plural forms, e.g. "Materials and Methods" matches through "method".
		XPath xpath = XPath.newInstance("//ce:section-title");

		@SuppressWarnings("rawtypes")
		List selectedNodes = xpath.selectNodes(rootEl);

		StringBuilder sb = new StringBuilder();

		for (Object o : selectedNodes) {
			Element el = (Element) o;
			System.out.println(el.getTextTrim());
			String sectionTitle = el.getTextTrim().toLowerCase();
			if (sectionTitle.equalsIgnoreCase("techniques")
					|| sectionTitle.contains("methods")
					|| sectionTitle.contains("procedures")
					|| sectionTitle.contains("method")
					|| sectionTitle.contains("procedure")) {
				System.out.println(">> matching section:" + sectionTitle);

				sb.append(extractText(el.getParentElement()));
				sb.append("\n");
			}
		}

		xpath = XPath.newInstance("//ce:doi");
		// Takes the first DOI element in the document.
		Element doiEl = (Element) xpath.selectSingleNode(rootEl);
		String id = doiEl.getText();

		return new StanfordNLPPipeline.ContentWrapper(sb.toString(), id);
	}

	public String extractText(Element secNode) throws IOException {
		StringBuilder sb = new StringBuilder();
		// The collected text is also printed wrapped at 80 columns.
		collectText(secNode, sb);
		System.out.println(GenUtils.formatText(sb.toString(), 80));
		return sb.toString();
	}

	/**
	 * Walks the element tree depth first in document order and appends paragraph and section-title
	 * text to sb. getTextNormalize reads only an element's direct text, so a paragraph whose words
	 * all sit inside child elements counts as empty and its children are visited instead of being
	 * emitted as one block.
	 */
	@SuppressWarnings("unchecked")
	void collectText(Element parentNode, StringBuilder sb) throws IOException {

		// Paragraphs emit their full text with markup stripped, and recursion does not go into
		// the children of a paragraph whose text was emitted.
		boolean inPara = parentNode.getName().equals("para")
				|| parentNode.getName().equals("simple-para");
		boolean inTitle = parentNode.getName().equals("section-title");

		if (inPara) {
			String text = parentNode.getTextNormalize();
			if (text.trim().length() > 0) {
				// Each emitted paragraph is followed by a blank line and two spaces of indent.
				sb.append(' ').append(getAllText(parentNode));
				sb.append("\n\n  ");
				return;
			}
		} else if (inTitle) {
			String text = parentNode.getTextNormalize();
			if (text.trim().length() > 0) {
				sb.append(' ').append(text.trim());
				// A title gets " ." appended so the pipeline treats it as its own sentence instead
				// of merging it into the paragraph that follows; unlike paragraphs, the title's
				// children are still visited.
				sb.append(" .\n\n  ");
			}
		}

		List<Element> children = parentNode.getChildren();
		for (Element cel : children) {

			collectText(cel, sb);
		}
	}

	/**
	 * Serializes the element's content in compact format, turns each tag into a space, then
	 * unescapes XML entities.
	 */
	String getAllText(Element node) throws IOException {
		XMLOutputter xmlOut = new XMLOutputter(Format.getCompactFormat());
		StringWriter sw = new StringWriter();
		xmlOut.output(node.getContent(), sw);
		String text = sw.toString();
		// remove tags
		text = text.replaceAll("<[^>]+>", " ");
		// Unescaping comes after tag removal so that escaped text such as "&lt;5 mm&gt;" survives
		// as "<5 mm>" rather than being matched and stripped as a tag.
		text = StringEscapeUtils.unescapeXml(text);
		return text;
	}

	// adds the missing namespace declarations to the article element
	public static void fixNamespaces(String inXml, CharSetEncoding csEncoding)
			throws Exception {
		String text = FileUtils.loadAsString(inXml, csEncoding);
		int idx = text.indexOf("<article ");
		if (idx != -1) {
			text = text.replaceFirst(
					"\\<article ",
					"<article "
							+ "xmlns:ce=\"unknown\" "
							+ "xmlns:xlink=\"http://www.w3.org/1999/xlink\" "
							+ "xmlns:sb=\"unknown1\" "
			);
		}
		FileUtils.saveText(text, inXml, csEncoding);
	}

	/**
	 * The reader is closed in the finally block whether or not parsing succeeds. Because
	 * MyErrorHandler throws on warnings too, any parser warning ends the build with an exception
	 * rather than a partial tree.
	 */
	public static Element loadXML(String xmlFile, CharSetEncoding csEncoding)
			throws JDOMException, IOException {

		xmlFile = FileUtils.adjustPath(xmlFile);

		// non validating parser, no external DTD or entities are loaded
		SAXBuilder builder = new SAXBuilder(false);
		builder.setValidation(false);
		builder.setFeature("http://xml.org/sax/features/validation", false);

		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setErrorHandler(new MyErrorHandler());

		BufferedReader in = null;
		Element root = null;
		try {
			in = FileUtils.getBufferedReader(xmlFile, csEncoding);
			Document doc = builder.build(in);
			root = doc.getRootElement();
		} finally {
			FileUtils.close(in);
		}
		return root;
	}

	/**
	 * Each callback prints the line, system id and message, then throws, so warnings, errors and
	 * fatal errors all stop the parse.
	 */
	static class MyErrorHandler implements ErrorHandler {

		public void warning(SAXParseException exception) throws SAXException {
			System.out.println("**Parsing Warning**" + "   Line:    "
					+ exception.getLineNumber() + "  URI:     "
					+ exception.getSystemId() + "  Message: "
					+ exception.getMessage());

			throw new SAXException("Warning encountered");
		}

		public void error(SAXParseException exception) throws SAXException {
			System.out.println("**Parsing Error**" + "   Line:    "
					+ exception.getLineNumber() + "  URI:     "
					+ exception.getSystemId() + "  Message: "
					+ exception.getMessage());

			throw new SAXException("Error encountered");
		}

		public void fatalError(SAXParseException exception) throws SAXException {
			System.out.println("**Parsing Fatal Error**" + "  Line:    "
					+ exception.getLineNumber() + "  URI:     "
					+ exception.getSystemId() + "  Message: "
					+ exception.getMessage());

			throw new SAXException("Fatal Error encountered");
		}
	}

	public static void prepElsevier1(JXConfig config) throws Exception {
		File workDir = new File("/tmp/nlp_out");
		// The work directory is created before the converter, because the pipeline is built on it.
		workDir.mkdirs();
		JournalXmlConverter jxc = new JournalXmlConverter(workDir.getAbsolutePath(),
				CharSetEncoding.UTF8);
		Set<String> includeSet = new HashSet<String>();
		includeSet.add("NIF00000000000001");
		includeSet.add("NIF00000000000002");
		includeSet.add("NIF00000000000003");
		includeSet.add("NIF00000000000004");
		includeSet.add("NIF00000000000005");
		includeSet.add("NIF00000000000006");

		List<File> inFiles = jxc.findFiles(includeSet);

		jxc.prepareIndexXmlFile(inFiles, "/tmp/elsevier_1to6_idx.xml", config);
	}
	
	public static void prepElsevier78(JXConfig config) throws Exception {
		File workDir = new File("/tmp/nlp_out2");
		workDir.mkdirs();
		JournalXmlConverter jxc = new JournalXmlConverter(workDir.getAbsolutePath(),
				CharSetEncoding.UTF8);
		Set<String> includeSet = new HashSet<String>();
		includeSet.add("NIF00000000000007");
		includeSet.add("NIF00000000000008");

		List<File> inFiles = jxc.findFiles(includeSet);

		jxc.prepareIndexXmlFile(inFiles, "/tmp/elsevier78_idx.xml", config);
	}

	public static void prepElsevier9(JXConfig config) throws Exception {
		File workDir = new File("/tmp/nlp_out3");
		workDir.mkdirs();
		JournalXmlConverter jxc = new JournalXmlConverter(workDir.getAbsolutePath(),
				CharSetEncoding.UTF8);
		Set<String> includeSet = new HashSet<String>();
		includeSet.add("NIF00000000000009");

		List<File> inFiles = jxc.findFiles(includeSet);

		jxc.prepareIndexXmlFile(inFiles, "/tmp/elsevier9_idx.xml", config);
	}

	public static void prepElsevier10(JXConfig config) throws Exception {
		File workDir = new File("/tmp/nlp_out4");
		workDir.mkdirs();
		JournalXmlConverter jxc = new JournalXmlConverter(workDir.getAbsolutePath(),
				CharSetEncoding.UTF8);
		Set<String> includeSet = new HashSet<String>();
		includeSet.add("NIF00000000000010");

		List<File> inFiles = jxc.findFiles(includeSet);

		jxc.prepareIndexXmlFile(inFiles, "/tmp/elsevier10_idx.xml", config);
	}

	public static void prepElsevier10SBT(JXConfig config) throws Exception {
		File workDir = new File("/tmp/nlp_out4sbt");
		workDir.mkdirs();
		JournalXmlConverter jxc = new JournalXmlConverter(workDir.getAbsolutePath(),
				CharSetEncoding.UTF8);
		Set<String> includeSet = new HashSet<String>();
		includeSet.add("NIF00000000000010");

		List<File> inFiles = jxc.findFiles(includeSet);

		jxc.prepareIndexXmlFile(inFiles, "/tmp/elsevier10_idx.xml", config);
	}
	
	public static void prepElsevier13SBT(JXConfig config) throws Exception {
		// Same work directory as prepElsevier10SBT and prepElsevierSBT, so output files made by
		// one of these runs are also found by the others.
		File workDir = new File("/tmp/nlp_out4sbt");
		workDir.mkdirs();
		JournalXmlConverter jxc = new JournalXmlConverter(workDir.getAbsolutePath(),
				CharSetEncoding.UTF8);
		Set<String> includeSet = new HashSet<String>();
		includeSet.add("NIF00000000000013");

		List<File> inFiles = jxc.findFiles(includeSet);

		jxc.prepareIndexXmlFile(inFiles, "/tmp/elsevier13_idx.xml", config);
	}

	public static void prepElsevierSBT(JXConfig config, int batchNum) throws Exception {
		File workDir = new File("/tmp/nlp_out4sbt");
		workDir.mkdirs();
		JournalXmlConverter jxc = new JournalXmlConverter(workDir.getAbsolutePath(),
				CharSetEncoding.UTF8);
		Set<String> includeSet = new HashSet<String>();
		// batch ids have 14 digits
		includeSet.add(String.format("NIF%014d", batchNum));

		List<File> inFiles = jxc.findFiles(includeSet);

		jxc.prepareIndexXmlFile(inFiles, "/tmp/elsevier" + batchNum + "_idx.xml", config);
	}

	public static void usage() {
		System.out.println("Usage: JournalXmlConverter -run|-skip <batch-num>");
		// Exits with status 1, so callers never continue after usage().
		System.exit(1);
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			usage();
		}
		// Any first argument other than "-run" gives SKIP_PIPELINE.
		JXConfig config = JXConfig.SKIP_PIPELINE;
		if (args[0].equals("-run")) {
			config = JXConfig.RUN_PIPELINE;
		}

		if (args[1].equals("1to6")) {
			prepElsevier1(config);
		} else if (args[1].equals("7to8")) {
			prepElsevier78(config);
		} else {
			// A second argument that is not a number gives -1, which, like 0 or a negative number,
			// leads to usage().
			int batchNum = NumberUtils.toInt(args[1], -1);
			if (batchNum < 1) {
				usage();
			}
			prepElsevierSBT(config, batchNum);
		}
	}

}
