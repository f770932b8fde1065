package dorvefen.util.nif;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.util.FileUtils;

/**
 * File finder and XML loader for the Elsevier article tools (ArticleXmlConditioner,
 * ElsevierID2PMIDAligner, JournalSectionStats, JournalXmlConverter).
 * <p>
 * Articles are laid out as <code>&lt;root&gt;/NIF.../S.../main.xml</code>.
 */
public class Utils {
	public static final String ARTICLE_FILE = "main.xml";

	private Utils() {
	}

	/**
	 * Returns the <code>main.xml</code> files found below those direct sub-directories of
	 * <code>rootDir</code> whose names are in <code>includeSet</code> (all of them if the set is
	 * null), in name order.
	 */
	public static List<File> findFiles(String rootDir, Set<String> includeSet) {
		List<File> files = new ArrayList<File>();
		// listFiles gives null if rootDir is not a readable directory; the result is then empty.
		File[] batchDirs = new File(FileUtils.adjustPath(rootDir)).listFiles();
		if (batchDirs == null) {
			return files;
		}
		// listFiles order is unspecified; sorting makes the result reproducible.
		Arrays.sort(batchDirs);
		for (File batchDir : batchDirs) {
			// Plain files directly under the root are skipped.
			if (!batchDir.isDirectory()) {
				continue;
			}
			if (includeSet != null && !includeSet.contains(batchDir.getName())) {
				continue;
			}
			collectArticleFiles(batchDir, files);
		}
		return files;
	}

	private static void collectArticleFiles(File dir, List<File> files) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		Arrays.sort(children);
		for (File child : children) {
			if (child.isDirectory()) {
				// Recurses to any depth, not just the NIF.../S... levels.
				collectArticleFiles(child, files);
			} else if (child.getName().equals(ARTICLE_FILE)) {
				files.add(child);
			}
		}
	}

	/**
	 * Loads an (UTF-8) article XML without validation or DTD loading. The <code>ce</code>,
	 * <code>sb</code>, <code>mml</code> and <code>sa</code> prefixes are declared on the root
	 * element unless the file already declares them (as the conditioned files do).
	 */
	public static Element loadXML(String xmlFile) throws Exception {
		xmlFile = FileUtils.adjustPath(xmlFile);
		// The content is parsed from a String, so a differing encoding in the XML declaration is
		// not used.
		String content = FileUtils.loadAsString(xmlFile, CharSetEncoding.UTF8);
		// Only the first "<article " or "<simple-article " is rewritten; a root tag followed by
		// ">" or a newline is left as is.
		if (content.indexOf("xmlns:ce=") == -1) {
			if (content.indexOf("<article ") != -1) {
				content = content.replaceFirst("<article ", BadXmlConditioner.ARTICLE_NS);
			} else if (content.indexOf("<simple-article ") != -1) {
				content = content.replaceFirst("<simple-article ", BadXmlConditioner.SIMPLE_ARTICLE_NS);
			}
		}
		// The parser neither validates nor fetches a DTD or external entity, so loading needs no
		// network access.
		SAXBuilder builder = new SAXBuilder(false);
		builder.setValidation(false);
		builder.setFeature("http://xml.org/sax/features/validation", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc = builder.build(new StringReader(content));
		return doc.getRootElement();
	}
}
