/*
 * Derives a second index from a bundled one by text edits and merges the two with
 * IndexXmlMerger.main. It then reads the merged file back with FileInfo to check which named
 * entities each sentence ends up with, and which status wins.
 */
package dorvefen.util.nif;

import static org.junit.Assert.assertEquals;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.NEInfo;
import dorvefen.nlp.common.index.SentenceInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IndexXmlMergerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void secondFileNEsJoinTheFirstAndWinOnTheSameSpan() throws Exception {
		File a = new File(getClass().getResource("/nif/idx_a.xml").toURI());
		// B: the vendor NE again (other status) and a new resource NE
		String b = new String(Files.readAllBytes(a.toPath()), StandardCharsets.UTF_8)
				.replace("<ne start=\"29\" end=\"54\" type=\"antibody\" />\n", "")
				.replace("status=\"correct\"", "status=\"incorrect\"")
				.replace("(NN software))))) (. .)))</pt>", "(NN software))))) (. .)))</pt>\n<ne start=\"26\" end=\"32\" type=\"resource\" />");
		File bf = tmp.newFile("b.xml");
		Files.write(bf.toPath(), b.getBytes(StandardCharsets.UTF_8));
		File out = new File(tmp.getRoot(), "m.xml");
		// -f names the first index, -s the second and -m the merged output.
		IndexXmlMerger.main(new String[] { "-f", a.getPath(), "-s", bf.getPath(), "-m", out.getPath() });

		FileInfo fi = new FileInfo(out.getPath(), CharSetEncoding.UTF8);
		SentenceInfo s1 = fi.getDiList().get(0).getSiList().get(0);
		// The first sentence ends up with two entities, and its vendor entity carries the
		// incorrect status taken from the second file.
		assertEquals(2, s1.getNeList().size());
		for (NEInfo ne : s1.getNeList()) {
			if (ne.getType().equals("vendor")) {
				assertEquals("incorrect", ne.getStatus());
			}
		}
		SentenceInfo s2 = fi.getDiList().get(0).getSiList().get(1);
		// The span 26 to 32, which the second file adds after the second sentence's parse tree,
		// cuts ImageJ out of that sentence's text.
		assertEquals("ImageJ", s2.getNeList().get(0).extractNE(s2.getText().getText()));
	}
}
