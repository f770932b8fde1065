/*
 * Writes a plain-text report of named entities found in NER index XML files. getNERFiles collects
 * the index files of one directory, and prepReport loads each through FileInfo. For every document
 * it prints the sentences with entities, one line per entity giving its substring and type. main
 * runs prepReport twice into one writer with different encodings, and filters only the first run
 * to sentences that carry an antibody entity.
 */
package dorvefen.util.nif;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.NEInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.util.FileUtils;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class TextReportGen {
	/**
	 * Note: the reports generated are in text format
	 */
	public static void prepReport(List<File> idxFiles, String header,
			PrintWriter out, CharSetEncoding csEncoding,
			boolean filter4Antibodies) throws Exception {
		out.println(header);
		out.println("-----------------------");
		for (File idxFile : idxFiles) {
			FileInfo fi = new FileInfo(idxFile.getAbsolutePath(), csEncoding);
			for (DocumentInfo di : fi.getDiList()) {
				// Derives the paper name from the index file name, e.g. "123_idx_ner_lt.xml"
				// becomes "123" and is printed as "123.pdf".
				String basename = idxFile.getName().replaceFirst(
						"_idx_ner_lt\\.xml$", "");
				out.println(basename + ".pdf");
				out.println("-----------------------");
				boolean found = false;
				for (SentenceInfo si : di.getSiList()) {
					// With filter4Antibodies false, every sentence with entities qualifies; with
					// it true, at least one entity must be typed antibody.
					if (si.hasNamedEntities()
							&& (!filter4Antibodies || hasAntibody(si))) {
						found = true;
						String sentence = si.getText().getText();
						for (NEInfo ne : si.getNeList()) {
							StringBuilder sb = new StringBuilder(
									sentence.length() + 200);
							sb.append(sentence).append('|');
							// Entity offsets index into the sentence text, so an offset outside it
							// makes substring throw.
							String nes = sentence.substring(ne.getStartIdx(),
									ne.getEndIdx());
							sb.append(nes).append(" (").append(ne.getType())
									.append(")");
							out.println(sb.toString());
						}
						out.println();
					}
				}
				// The flag is per document, so the message is also printed when the antibody
				// filter rejects every sentence.
				if (!found) {
					out.println("No named entity is found in this paper.");
					out.println();
				}
			}
		}
		out.flush();
	}

	/**
	 * Returns true at the first entity whose type equals "antibody" ignoring case, and false for
	 * an empty entity list.
	 */
	public static boolean hasAntibody(SentenceInfo si) {
		for (NEInfo ne : si.getNeList()) {
			if (ne.getType().equalsIgnoreCase("antibody")) {
				return true;
			}
		}
		return false;
	}

	public static List<File> getNERFiles(File rootDir) {
		// rootDir must be a readable directory; otherwise listFiles yields null and the loop
		// throws NullPointerException.
		File[] files = rootDir.listFiles();
		List<File> idxFiles = new ArrayList<File>(10);
		for (File f : files) {
			if (f.getName().endsWith("_idx_ner_lt.xml")) {
				idxFiles.add(f);
			}
		}
		return idxFiles;
	}

	public static void main(String[] args) throws Exception {
		PrintWriter out = null;
		try {
			out = new PrintWriter(FileUtils.getBufferedWriter(
					"/tmp/pre_pilot_results.txt", CharSetEncoding.UTF8));
			List<File> idxFiles = getNERFiles(new File(
					"/home/user1/pre_pilot/antibodies/out"));
			prepReport(idxFiles, "Antibody Papers", out, CharSetEncoding.UTF8,
					true);
			idxFiles = getNERFiles(new File("/home/user1/pre_pilot/tools/out"));
			prepReport(idxFiles, "Resource Papers", out,
					CharSetEncoding.LATIN1, false);
		} finally {
			// Closing in finally releases the output file even when either report throws.
			FileUtils.close(out);
		}
	}
}
