package dorvefen.util.nif;

import static org.junit.Assert.assertEquals;

import dorvefen.util.GenUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import nifservices.standin.NIFServicesStandIn;

import org.jdom.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * AnnotatedPaperServiceClient and AntibodyServiceClient against the NIF federation services
 * stand-in (stubs/java/nifservices), started here on a free port with a hand-made data file.
 */
public class ServiceClientsTest {
	NIFServicesStandIn server;
	String base;

	@Before
	public void setUp() throws Exception {
		server = new NIFServicesStandIn(new File(getClass().getResource("/nif/services_data.xml").toURI()));
		base = "http://localhost:" + server.start(0) + "/servicesv1/v1/federation/";
	}

	@After
	public void tearDown() {
		// Stopped after every test so the next setUp starts a fresh server from the same data
		// file.
		server.stop();
	}

	@Test
	public void annotatedPaperPMIDsComeFromThePublicationField() throws Exception {
		// the client reads its candidate list from this fixed place; none of these is served
		Files.write(new File("/tmp/animal_annot_candidates.txt").toPath(), Arrays.asList("PMID_1"));
		AnnotatedPaperServiceClient client = new AnnotatedPaperServiceClient(base
				+ "data/nlx_149407-1?q=*&t=indexable&ff=Link%20Category:gene%20annotation%20made%20by%20mgi&count=2000");
		assertEquals(new HashSet<String>(Arrays.asList("20000001", "20000003")), client.extractAnnotatedPaperLookups());
	}

	@Test
	public void antibodyFacetsBecomeLookupTables() throws Exception {
		new AntibodyServiceClient(base + "facets/nif-0000-07730-1?q=*&count=1000000").extractAntibodyLookups();
		// The client's result is read back from this fixed path, not from a return value.
		Element root = GenUtils.loadXML("/tmp/antibody_lt.xml");
		List<?> tables = root.getChildren("lookup-table");
		// Six tables are expected; index 0 is the target table and index 4 the one checked for the
		// skipped empty value.
		assertEquals(6, tables.size());
		Element target = (Element) tables.get(0);
		assertEquals("Antibody Target", target.getAttributeValue("type"));
		// "GFAP; glial fibrillary acidic protein" is split, and the second GFAP is dropped
		assertEquals(3, target.getChildren("v").size());
		// the empty Clone ID is skipped
		assertEquals(1, ((Element) tables.get(4)).getChildren("v").size());
	}
}
