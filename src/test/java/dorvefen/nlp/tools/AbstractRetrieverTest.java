/*
 * Points user.home at a fresh temporary folder for each test and serves the records of
 * /tools/ncbi/pubmed_records.xml through the EUtilsStandIn rule. It then checks two jobs:
 * AbstractRetriever's main saving the documents for its query, and DOI2PMIDServiceClient finding a
 * PMID from a journal and a title.
 */
package dorvefen.nlp.tools;

import static org.junit.Assert.*;

import dorvefen.EUtilsStandIn;
import dorvefen.util.GenUtils;

import java.io.File;
import java.util.List;

import org.jdom.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The PubMed jobs against the E-utilities stand-in on localhost, serving hand-made records.
 */
public class AbstractRetrieverTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Rule
	public EUtilsStandIn eutils = new EUtilsStandIn("/tools/ncbi/pubmed_records.xml");
	String oldHome;

	@Before
	public void setUp() throws Exception {
		oldHome = System.getProperty("user.home");
		// Moving user.home into the temporary folder puts the corpus files the main writes there.
		// tearDown restores the old value after each test.
		System.setProperty("user.home", tmp.getRoot().getPath());
	}

	@After
	public void tearDown() {
		System.setProperty("user.home", oldHome);
	}

	@Test
	public void mainSavesTheAlzheimerAbstracts() throws Exception {
		// The corpus directory must exist before the main runs. The main writes
		// alzheimer/doc_1.xml below it.
		new File(tmp.getRoot(), "dev/java/qametasearch/srl/corpus").mkdirs();
		AbstractRetriever.main(new String[0]);
		Element root = GenUtils.loadXML(new File(tmp.getRoot(),
				"dev/java/qametasearch/srl/corpus/alzheimer/doc_1.xml").getPath());
		assertEquals("alzheimer", root.getChildText("query"));
		List<?> docs = root.getChildren("document");
		assertEquals(2, docs.size());
		// The raw List from JDOM must be cast to read attributes and children.
		Element d = (Element) docs.get(0);
		assertEquals("90000001", d.getAttributeValue("PMID"));
		assertEquals("Smith AB, Jones C", d.getChildText("authors"));
		assertTrue(d.getChildText("abstract").endsWith("than in the cortex."));
		// The publication date is kept exactly as the record gives it, as a year and month range.
		assertEquals("2008 Jan-Feb", ((Element) docs.get(1)).getChild("journal").getAttributeValue("pubDate"));
	}

	@Test
	public void titleLookupNeedsTheJournalToMatch() throws Exception {
		assertEquals("90000003", DOI2PMIDServiceClient.getPMID("Schizophr Res",
				"Dopamine receptor density in schizophrenia."));
		// The same title with another journal gives null, so a match needs both the journal and
		// the title.
		assertNull(DOI2PMIDServiceClient.getPMID("Brain Res",
				"Dopamine receptor density in schizophrenia."));
	}
}
