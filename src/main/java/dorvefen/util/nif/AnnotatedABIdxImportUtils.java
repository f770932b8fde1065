/*
 * Builds a map from each paper directory name under the NIF-prefixed batch directories to that
 * paper's main.xml path, then uses the map to rewrite an annotated index file so that its
 * documents are keyed by PMID. prepId2PaperPathMap must run first, because assignPMIDs and
 * prepNifNerImport only read id2PaperPathMap, and prepNifNerImport drops any document whose id is
 * missing from it. getPMID parses a paper with loadXML and sends each title element's text to
 * DOI2PMIDServiceClient. showPapersWithCatalogNumber only reads an index file and prints the
 * documents that have catalog-number entities.
 */
package dorvefen.util.nif;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.NEInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.tools.DOI2PMIDServiceClient;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

public class AnnotatedABIdxImportUtils {

	public static final String HOME_DIR = System.getProperty("user.home");

	/**
	 * Maps a paper directory name that starts with "S" to the absolute path of main.xml inside it;
	 * if two batches hold the same name, the one listed later overwrites the earlier entry.
	 */
	Map<String, String> id2PaperPathMap = new HashMap<String, String>();

	public void prepId2PaperPathMap() {
		String inRootDir = "/var/data/out";
		// The root directory must exist and be readable, since listFiles returns null otherwise
		// and the loop would then throw.
		File[] nifDirs = new File(inRootDir).listFiles();
		for (File nifDir : nifDirs) {
			if (nifDir.isDirectory() && nifDir.getName().startsWith("NIF")) {

				File[] paperDirs = nifDir.listFiles();
				for (File pd : paperDirs) {
					if (pd.isDirectory() && pd.getName().startsWith("S")) {
						String path = new File(pd.getAbsolutePath(), "main.xml").getAbsolutePath();
						id2PaperPathMap.put(pd.getName(), path);
					}
				}
			}
		}
	}

	/**
	 * Each lookup's result is only printed by getPMID; nothing is stored back into the map.
	 */
	public void assignPMIDs() throws Exception {
		for (String elsevierId : id2PaperPathMap.keySet()) {
			String path = id2PaperPathMap.get(elsevierId);
			getPMID(elsevierId, path);
		}
	}

	public static boolean hasAntibodyNE(SentenceInfo si) {
		return hasNEOfType(si, "antibody");
	}

	/**
	 * Matches the type without regard to case, so an entity typed "Antibody" counts for
	 * "antibody"; a sentence with an empty entity list gives false.
	 */
	public static boolean hasNEOfType(SentenceInfo si, String neType) {

		for (NEInfo nei : si.getNeList()) {
			if (nei.getType().equalsIgnoreCase(neType)) {
				return true;
			}
		}
		return false;
	}

	public void showPapersWithCatalogNumber(String idxXmlFile) throws Exception {
		FileInfo inFI = new FileInfo(idxXmlFile, CharSetEncoding.UTF8);
		// A 1-based position that advances for every document, printed or not; if only the third
		// document has a catnum entity, the output is "<its PMID> -> 3".
		int idx = 1;
		for (DocumentInfo di : inFI.getDiList()) {
			boolean found = false;			
			for (SentenceInfo si : di.getSiList()) {
				if (si.hasNamedEntities() && hasNEOfType(si, "catnum")) {
					found = true;
					break;
				}				
			}
			if (found) {
				System.out.println(di.getPMID() + " -> " + idx);
			}
			idx++;
		}

	}

	/**
	 * Mutates the input documents: sentences without an antibody entity are removed from each
	 * document's list before it is rebuilt, and documents left with none are skipped entirely.
	 */
	public void prepNifNerImport(String inIdxXmlFile, String outIdxXmlFile) throws Exception {
		FileInfo inFI = new FileInfo(inIdxXmlFile, CharSetEncoding.UTF8);

		FileInfo outFI = new FileInfo("", "", "");
		for (DocumentInfo di : inFI.getDiList()) {
			boolean found = false;
			// keep only the sentences with antibody named entities
			for (Iterator<SentenceInfo> iter = di.getSiList().iterator(); iter.hasNext();) {
				SentenceInfo si = iter.next();
				if (si.hasNamedEntities() && hasAntibodyNE(si)) {

					found = true;
				} else {
					iter.remove();
				}
			}

			if (!found) {
				continue;
			}
			// The input's PMID field holds the paper directory name used as the map key; a null
			// lookup drops the document.
			String paperPath = id2PaperPathMap.get(di.getPMID());
			if (paperPath != null) {
				String pmid = getPMID(di.getPMID(), paperPath);
				if (pmid != null) {
					// The new document takes the looked-up PMID as its id and keeps the old
					// directory-name id as its description.
					DocumentInfo newDI = new DocumentInfo(di.getDocIdx(), pmid);
					newDI.setDescription(di.getPMID());
					for (SentenceInfo si : di.getSiList()) {
						SentenceInfo newSI = new SentenceInfo(si, newDI.getDocIdx());
						newDI.addSentenceInfo(newSI, newDI.getDocIdx());
					}
					outFI.appendDocument(newDI);
				}
			}
		}
		// The saved XML carries a creator comment naming this class.
		Comment comment = new Comment(GenUtils.prepCreatorComment(AnnotatedABIdxImportUtils.class.getName()));
		outFI.saveAsXML(outIdxXmlFile, comment);
		System.out.println("saved " + outIdxXmlFile);
	}

	/**
	 * Every title element found overwrites pmid, so the result is the last title's lookup; no
	 * titles, or a failed last lookup, gives null.
	 */
	public static String getPMID(String elsevierId, String paperPath) throws Exception {
		Element rootEl = loadXML(paperPath, CharSetEncoding.UTF8);
		XPath xpath = XPath.newInstance("//ce:title");
		List<?> selectedNodes = xpath.selectNodes(rootEl);
		String pmid = null;
		for (Object o : selectedNodes) {
			Element el = (Element) o;
			String title = el.getTextTrim();
			System.out.println("title:" + title);
			try {
				// Passes null and the trimmed title text to the lookup; an exception is printed
				// and treated as no PMID for that title.
				pmid = DOI2PMIDServiceClient.getPMID(null, title);
			} catch (Exception e) {
				e.printStackTrace();
				pmid = null;
			}
			System.out.println(elsevierId + " -> PMID:" + pmid);
		}
		return pmid;
	}

	/**
	 * Validation and loading of DTDs and external entities are switched off, so papers that
	 * declare a DTD parse without fetching it; parse errors go to
	 * JournalXmlConverter.MyErrorHandler.
	 */
	public static Element loadXML(String xmlFile, CharSetEncoding csEncoding) throws JDOMException, IOException {
		xmlFile = FileUtils.adjustPath(xmlFile);
		SAXBuilder builder = new SAXBuilder(false);
		builder.setValidation(false);
		builder.setFeature("http://xml.org/sax/features/validation", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setErrorHandler(new JournalXmlConverter.MyErrorHandler());

		BufferedReader in = null;
		Element root = null;
		try {
			in = FileUtils.getBufferedReader(xmlFile, csEncoding);
			Document doc = builder.build(in);
			root = doc.getRootElement();
		} finally {
			// The reader is closed even when parsing throws.
			FileUtils.close(in);
		}
		return root;
	}

	public static void main(String[] args) throws Exception {
		AnnotatedABIdxImportUtils u = new AnnotatedABIdxImportUtils();
		u.prepId2PaperPathMap();

		String inIdxXmlFile = HOME_DIR + "/ner_nif/training_Oct_2013/elsevier78_idx_utf8.xml";
		String outIdxXmlFile = "/tmp/elsevier78_idx_utf8_import.xml";
		inIdxXmlFile = HOME_DIR + "/ner_nif/training_Oct_2013/elsevier_idx_utf8.xml";
		inIdxXmlFile = HOME_DIR + "/ner_nif/training_Oct_2013/elsevier10_idx_ner_lt_corrected.xml";

		// Reads the index file at outIdxXmlFile, the same path used as the output of
		// prepNifNerImport.
		u.showPapersWithCatalogNumber(outIdxXmlFile);

	}

}
