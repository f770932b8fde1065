/*
 * Reads an abstract XML file whose root holds "document" elements and turns each one into a
 * PubMedDoc. It builds a single in-memory FileInfo with one DocumentInfo for each document that
 * has abstract text. Each document's sentences are its title, when present, followed by the
 * abstract as split by the SentenceBoundaryDetector and then by refineResults, all after unicode
 * escape handling logged through the "unicode" DBLogService. The FileInfo is saved once at the end
 * as an index XML file, and the log service is shut down in a finally block whether or not the
 * conversion succeeds.
 */
package dorvefen.nlp.ie.pipeline.misc;

import dorvefen.Journal;
import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.NLPFile;
import dorvefen.nlp.common.NLPFileTypes;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.common.index.TextInfo;
import dorvefen.nlp.common.services.log.DBLogService;
import dorvefen.nlp.common.services.pipeline.IPipelineable;
import dorvefen.nlp.sbt.SentenceBoundaryDetector;
import dorvefen.nlp.util.UnicodeNormalizer;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Comment;
import org.jdom.Element;

/**
 * Converts abstract xml file to index xml file. Abstract xml files
 * are raw - no sentence segmentation, no NE tagging etc.
 * This class splits the abstract into sentences (paragraphs if abstract is structured)
 * A single index xml file is generated that contains all processed abstracts found in the abstract xml. 
 *
 */
public class Abstract2IndexXmlFileConverter implements IPipelineable {
	/**
	 * Detector configuration; a new SentenceBoundaryDetector is built from it on every handle
	 * call.
	 */
	private SentenceBoundaryDetector.Config config;
	private DBLogService dbLogService = null;
	
	/**
	 * The log service fetched here is fetched again at the start of each handle call and shut down
	 * at its end.
	 */
	public Abstract2IndexXmlFileConverter(SentenceBoundaryDetector.Config config) throws Exception {
		this.config = config;
		this.dbLogService = DBLogService.getInstance("unicode");
	}
	
	@Override
	public void handle(NLPFile inNLPFile, NLPFile outNLPFile) throws Exception {
		// Preconditions: the input must be an abstract XML file and the output an index XML file.
		Assertion.assertTrue(inNLPFile.isOfType(NLPFileTypes.ABSTRACT_XML_FILE));
		Assertion.assertTrue(outNLPFile.isOfType(NLPFileTypes.INDEX_XML_FILE));
		String abstractXmlFile = inNLPFile.getPath();
		String outputIndexXmlFile = outNLPFile.getPath();
		
		try {
			this.dbLogService = DBLogService.getInstance("unicode");
			SentenceBoundaryDetector sbd = new SentenceBoundaryDetector(
				config, 2, CharSetEncoding.LATIN1);
			Element rootEl = GenUtils.loadXML(abstractXmlFile);
			List<?> docEls = rootEl.getChildren("document"); //can be multiple abstracts
			// Collects every kept document; it is saved only after all documents are processed, so
			// a failure part way through writes nothing.
			FileInfo fi = new FileInfo(abstractXmlFile, "", "");
			// Counts only the documents that are kept, so indexes stay contiguous: for documents
			// A, B (no abstract) and C, A gets 0 and C gets 1.
			int docIdx = 0;
			for (Iterator<?> iter = docEls.iterator(); iter.hasNext();) {
				Element de = (Element)iter.next();
				PubMedDoc pmd = PubMedDoc.fromXML(de);
				// A document whose abstract is missing or reads "No Abstract" is skipped entirely,
				// title included, and uses up no index.
				if (pmd.abstractText == null) {
					System.out.println("Skipping abstract with no abstract text for PMID:" + pmd.getPmID());
					continue;
				}
				
				DocumentInfo di = new DocumentInfo(docIdx, pmd.getPmID());
				fi.appendDocument(di);
				// Restarts at 0 for each document; when there is a title it takes index 0 and the
				// abstract sentences follow from 1.
				int sentIdx = 0;
				if (pmd.getTitle() != null) {
					String sentence = UnicodeNormalizer.handleUnicodeEscapes4Text(pmd.getTitle(), dbLogService);
					SentenceInfo si = new SentenceInfo(docIdx, sentIdx, new TextInfo(sentence, sentIdx), 
						new TextInfo("", sentIdx));
					di.addSentenceInfo(si, docIdx);
					sentIdx++;
				}
				
				String abstractText = UnicodeNormalizer.handleUnicodeEscapes4Text(pmd.getAbstractText(), dbLogService);
				List<String> sentences = sbd.tagSentenceBoundaries(abstractText);
				// Splits off short heading labels such as those in structured abstracts into their
				// own sentences.
				sentences = refineResults(sentences);
				
				for (String sentence : sentences) {
					SentenceInfo si = new SentenceInfo(docIdx, sentIdx, new TextInfo(sentence, sentIdx), 
							new TextInfo("", sentIdx));
					di.addSentenceInfo(si, docIdx);
					sentIdx++;
				}
				
				docIdx++;
			}
			System.out.println("saving results to file:" + outputIndexXmlFile);
			fi.saveAsXML(outputIndexXmlFile, new Comment(GenUtils.prepCreatorComment(Abstract2IndexXmlFileConverter.class.getName())));
		} finally {
			DBLogService.shutdown("unicode");
		}
	}

	/**
	 * Splits a sentence at its first colon when the text before it contains no space. For example,
	 * "METHODS: We enrolled 20 patients." becomes "METHODS:" and "We enrolled 20 patients.", while
	 * "The aim was: x" stays whole. Order is preserved, and every other sentence passes through
	 * unchanged.
	 */
	private List<String> refineResults(List<String> sentences) {
		List<String> list = new ArrayList<String>(sentences.size());
		for (String sentence: sentences) {
			int idx = sentence.indexOf(':');
			if (idx != -1) {
				String firstPart = sentence.substring(0, idx + 1);
				if (firstPart.indexOf(' ') == -1) {
					list.add(firstPart);
					// When the colon is the last character only the label is added; if only
					// whitespace follows it, the trimmed remainder is added as an empty string.
					if (idx + 1 < sentence.length()) {
						list.add(sentence.substring(idx+1).trim());
					}
				} else {
					list.add(sentence);
				}
			} else {
				list.add(sentence);
			}
		}
		
		return list;
	}

	/**
	 * Plain holder filled by fromXML; its fields are package-private and have no setters.
	 */
	public static class PubMedDoc {
		String pmID;
		String title;
		String abstractText;
		String authors;
		Journal journal;
		
		public PubMedDoc(String pmID) {
			this.pmID = pmID;
		}
		
		/**
		 * Reads the PMID attribute and the title, abstract, journal and authors children. The
		 * abstract stays null when the element is absent or its trimmed text is exactly "No
		 * Abstract", and handle then skips the document. A title element that is present but empty
		 * yields "" rather than null.
		 */
		public static PubMedDoc fromXML(Element el) {
			String pmID = el.getAttributeValue("PMID");
			PubMedDoc pmd = new PubMedDoc(pmID);
			if (el.getChild("title") != null) {
				pmd.title = el.getChildTextTrim("title");
			}
			String text = el.getChildTextTrim("abstract");
			if (text != null && !text.equals("No Abstract")) {
				pmd.abstractText = text;
			}
			Element je = el.getChild("journal");
			if (je != null) {
				pmd.journal = Journal.fromXML(je);
			}
			Element ae = el.getChild("authors");
			if (ae != null) {
				pmd.authors = el.getChildTextTrim("authors");
			}
			return pmd;
		}

		public String getPmID() { return pmID; }

		public String getTitle() { return title; }

		public String getAbstractText() { return abstractText; }

		public String getAuthors() { return authors; }

		public Journal getJournal() { return journal; }
	}

	/**
	 * Sample run that converts one corpus file into an index file under /tmp.
	 */
	public static void main(String[] args) throws Exception {
		String workDir = FileUtils.adjustPath("${home}/dev/java/qametasearch/preprocess");
		SentenceBoundaryDetector.Config config = new SentenceBoundaryDetector.Config(workDir);
		Abstract2IndexXmlFileConverter a2ic = new Abstract2IndexXmlFileConverter(config);
		
		String rootDir = "${home}/dev/java/qametasearch/srl/corpus/alzheimer";
		String inputAbstractXmlFile = rootDir + "/doc_5.xml";
		String outputIndexXmlFile = "/tmp/doc_5_index.xml";
		NLPFile inNLPFile = NLPFile.createAbstractXmlFile(inputAbstractXmlFile);
		NLPFile outNLPFile = NLPFile.createIndexXmlFile(outputIndexXmlFile);
		a2ic.handle(inNLPFile, outNLPFile);
	}
}
