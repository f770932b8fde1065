/*
 * Conditions the article XML files of one batch. Files whose trimmed text ends with ">" get
 * namespace declarations inserted into the article or simple-article root tag and are then parsed
 * and rewritten. Files that do not end that way are treated as cut off and handed to
 * BadXmlConditioner. Output mirrors the last two directory levels of each input under outRootDir;
 * failures are collected in leftOnes and successful cut-off repairs are counted in cutoffXmlCount.
 */
package dorvefen.util.nif;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.util.FileUtils;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom.Element;

public class ArticleXmlConditioner {

	public static final String HOME_DIR = System.getProperty("user.home");

	private String inRootDir = "/var/data/export1/elsevier";
	private String outRootDir = "/var/data/out";

	/**
	 * Counts only cut-off files whose repair returned without throwing.
	 */
	private int cutoffXmlCount = 0;

	/**
	 * Files that threw in either branch; main prints them at the end.
	 */
	private List<File> leftOnes = new ArrayList<File>();

	private CharSetEncoding csEncoding;

	public ArticleXmlConditioner(CharSetEncoding csEncoding) {
		this.csEncoding = csEncoding;
	}

	public List<File> findFiles(Set<String> includeSet) {
		// Delegates the search under inRootDir, restricted by includeSet, to Utils.findFiles.
		return Utils.findFiles(inRootDir, includeSet);
	}

	public void fixFiles(List<File> inFiles) throws Exception {
		for (File inFile : inFiles) {
			fixFile(inFile);
		}
	}

	public void fixFile(File inFile) throws Exception {
		System.out.println("Handling " + inFile + " ...");
		// For .../NIFx/S123/main.xml the output is outRootDir/NIFx/S123/main.xml, so each input
		// needs at least two parent directories.
		File outFile = new File(outRootDir, inFile.getParentFile().getParentFile().getName());
		outFile = new File(outFile.getAbsolutePath(), inFile.getParentFile().getName());
		outFile = new File(outFile.getAbsolutePath(), inFile.getName());
		outFile.getParentFile().mkdirs();

		String text = FileUtils.loadAsString(inFile.getAbsolutePath(), csEncoding).trim();
		// A text ending in ">" is taken as complete and only needs the namespace declarations.
		if (text.endsWith(">")) {
			int idx = text.indexOf("<article ");
			if (idx != -1) {
				// The inserted constant contains no '$' or '\', so replaceFirst inserts it
				// literally; the root's own attributes follow its trailing space.
				text = text.replaceFirst("\\<article ", BadXmlConditioner.ARTICLE_NS);
			} else {
				idx = text.indexOf("<simple-article ");
				// When neither root tag is present, the text is left unchanged and parsed as it
				// is.
				text = text.replaceFirst("\\<simple-article ", BadXmlConditioner.SIMPLE_ARTICLE_NS);
			}

			try {
				// With the prefixes declared, prefixed names such as ce:title parse instead of
				// failing.
				Element rootEl = BadXmlConditioner.loadXML(new StringReader(text));
				BadXmlConditioner.formatXml(rootEl, outFile.getAbsolutePath(), csEncoding);
			} catch (Exception x) {
				x.printStackTrace();
				leftOnes.add(inFile);
			}
		} // XML Document does not end properly
		else {
			try {
				BadXmlConditioner bxc = new BadXmlConditioner(inFile.getAbsolutePath(), csEncoding);
				bxc.fix(outFile.getAbsolutePath());
				cutoffXmlCount++;
			} catch (Exception x) {
				x.printStackTrace();
				leftOnes.add(inFile);
			}
		}

	}

	public static void usage() {
		System.out.println("Usage: ArticleXmlConditioner <batch-num>");
		System.exit(1);
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			// usage exits the JVM, so args[0] below is only reached with exactly one argument.
			usage();
		}

		String batchNum = args[0];

		ArticleXmlConditioner axc = new ArticleXmlConditioner(CharSetEncoding.UTF8);
		Set<String> includeSet = new HashSet<String>();
		// Only the batch directory named by this fixed prefix followed by the argument is
		// searched.
		includeSet.add("NIF000000000000" + batchNum);

		List<File> inFiles = axc.findFiles(includeSet);
		for (File f : inFiles) {
			System.out.println(f);
		}
		System.out.println("found " + inFiles.size() + " papers.");

		axc.fixFiles(inFiles);
		System.out.println("cutoffXmlCount:" + axc.cutoffXmlCount);
		System.out.println("Cannot be processed:");
		for (File f : axc.leftOnes) {
			System.out.println(f);
		}

	}

}
