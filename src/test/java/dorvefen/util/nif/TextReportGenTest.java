package dorvefen.util.nif;

import static org.junit.Assert.assertEquals;

import dorvefen.nlp.common.CharSetEncoding;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TextReportGenTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void antibodyReportListsNEsOfAntibodySentences() throws Exception {
		// The file name follows the "_idx_ner_lt.xml" pattern; the expected report names the paper
		// "paper1.pdf".
		File f = tmp.newFile("paper1_idx_ner_lt.xml");
		Files.copy(new File(getClass().getResource("/nif/idx_a.xml").toURI()).toPath(), f.toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// A second file with a different name pattern sits in the same folder as the first.
		tmp.newFile("other.xml");
		StringWriter sw = new StringWriter();
		TextReportGen.prepReport(TextReportGen.getNERFiles(tmp.getRoot()), "Antibody Papers", new PrintWriter(sw),
				CharSetEncoding.UTF8, true);
		String s = "Sections were incubated with rabbit anti-GFAP antibody ( Dako , Z0334 ) .";
		// The -1 limit keeps trailing empty strings, so blank separator lines count; only the
		// first 11 lines are compared.
		assertEquals(Arrays.asList("Antibody Papers", "-----------------------", "paper1.pdf", "-----------------------",
				s + "|rabbit anti-GFAP antibody (antibody)", s + "|Dako (vendor)", "", "paper1.pdf",
				"-----------------------", "No named entity is found in this paper.", ""),
				Arrays.asList(sw.toString().split("\\r?\\n", -1)).subList(0, 11));
	}
}
