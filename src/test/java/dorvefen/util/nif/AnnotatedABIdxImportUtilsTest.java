/*
 * Places an article in a temp folder, changes its title, maps two document ids to it and runs
 * prepNifNerImport on a bundled index. The index read back must hold only the antibody document,
 * keyed by PMID, with its old id kept as the description.
 */
package dorvefen.util.nif;

import static org.junit.Assert.assertEquals;

import dorvefen.EUtilsStandIn;
import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Import of an annotated index: documents with antibody sentences are re-keyed to the PMID that
 * the title of their article gets from the E-utilities stand-in.
 */
public class AnnotatedABIdxImportUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	@Rule
	public EUtilsStandIn eutils = new EUtilsStandIn("/nif/pubmed_records.xml");

	@Test
	public void antibodyDocumentsGetThePMIDOfTheirTitle() throws Exception {
		File art = ArticleXmlConditionerTest.putArticle(tmp.getRoot(), "NIF1", "S0001", "article.xml");
		// The title is swapped so that the PMID lookup made during import uses this new title.
		String text = new String(Files.readAllBytes(art.toPath()), StandardCharsets.UTF_8).replace(
				"<ce:title>GFAP expression in the mouse hippocampus</ce:title>",
				"<ce:title>Astrocyte markers in the rat cortex</ce:title>");
		// The first "<article " is replaced with the text of BadXmlConditioner.ARTICLE_NS before
		// the file is used.
		Files.write(art.toPath(), text.replaceFirst("<article ", BadXmlConditioner.ARTICLE_NS).getBytes(StandardCharsets.UTF_8));
		AnnotatedABIdxImportUtils u = new AnnotatedABIdxImportUtils();
		// Both ids point at the same file, yet only S0001 survives, so the file is not what
		// decides which document is kept.
		u.id2PaperPathMap.put("S0001", art.getPath());
		u.id2PaperPathMap.put("S0002", art.getPath());
		File out = new File(tmp.getRoot(), "import.xml");
		u.prepNifNerImport(new File(getClass().getResource("/nif/idx_a.xml").toURI()).getPath(), out.getPath());

		List<DocumentInfo> dis = new FileInfo(out.getPath(), CharSetEncoding.UTF8).getDiList();
		// S0002 has no antibody sentence; S0001 keeps its one antibody sentence
		assertEquals(1, dis.size());
		// The PMID takes the place of the id, and the id moves to the description.
		assertEquals("20000003", dis.get(0).getPMID());
		assertEquals("S0001", dis.get(0).getDescription());
		assertEquals(1, dis.get(0).getSiList().size());
	}
}
