package dorvefen.util.nif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import dorvefen.EUtilsStandIn;
import dorvefen.nlp.tools.DOI2PMIDServiceClient;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Title and DOI of an article, and its PMID from the E-utilities stand-in: two records share the
 * title, so only the journal from the DOI makes the look-up unique.
 */
public class ElsevierID2PMIDAlignerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	@Rule
	public EUtilsStandIn eutils = new EUtilsStandIn("/nif/pubmed_records.xml");

	@Test
	public void paperInfoAndPMIDByJournal() throws Exception {
		File f = ArticleXmlConditionerTest.putArticle(tmp.getRoot(), "NIF00000000000021", "S1", "article.xml");
		ElsevierID2PMIDAligner.PaperInfo pi = ElsevierID2PMIDAligner.extractPaperInfo(f.getPath());
		assertEquals("j.brainres", pi.getJournalShort());
		assertEquals("20000001", DOI2PMIDServiceClient.getPMID("Brain Research", pi.title));
		assertNull(DOI2PMIDServiceClient.getPMID(null, pi.title));
	}
}
