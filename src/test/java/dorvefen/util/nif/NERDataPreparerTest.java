package dorvefen.util.nif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.SentenceInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NERDataPreparerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void resourceSetKeepsCorrectResourceNEsOnly() throws Exception {
		File a = new File(getClass().getResource("/nif/idx_a.xml").toURI());
		String gs = new String(Files.readAllBytes(a.toPath()), StandardCharsets.UTF_8)
				.replace("(NN software))))) (. .)))</pt>", "(NN software))))) (. .)))</pt>\n<ne start=\"26\" end=\"32\" type=\"resource\" status=\"correct\" />")
				.replace("(NN PBS))))) (. .)))</pt>", "(NN PBS))))) (. .)))</pt>\n<ne start=\"20\" end=\"23\" type=\"resource\" status=\"incorrect\" />");
		File in = tmp.newFile("gs.xml");
		Files.write(in.toPath(), gs.getBytes(StandardCharsets.UTF_8));
		File out = new File(tmp.getRoot(), "train.xml");
		NERDataPreparer.prepTrainingDataSet4Resource(Arrays.asList(in.getPath()), out.getPath(),
				Collections.singleton("resource"), CharSetEncoding.UTF8);

		// both documents have resource NEs; the antibody sentence is left out, the PBS sentence
		// stays without its incorrect NE
		List<DocumentInfo> dis = new FileInfo(out.getPath(), CharSetEncoding.UTF8).getDiList();
		assertEquals(2, dis.size());
		SentenceInfo si = dis.get(0).getSiList().get(0);
		assertEquals(1, dis.get(0).getSiList().size());
		assertEquals("ImageJ", si.getNeList().get(0).extractNE(si.getText().getText()));
		assertEquals(1, si.getNeList().size());
		assertEquals(1, dis.get(1).getSiList().size());
		assertFalse(dis.get(1).getSiList().get(0).hasNamedEntities());
	}
}
