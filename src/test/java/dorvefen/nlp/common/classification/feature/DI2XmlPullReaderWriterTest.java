/*
 * Covers reading and writing of data-instance XML maps by DI2XmlPullReaderWriter and DI2XmlMapper.
 * One test runs main against a temporary user.home holding an input map, checks the rewritten map
 * main writes to a fixed path, grouped by sentence, and reads it back as HRDataInstance records.
 * The other tests write records themselves and read them back: one with an ampersand in the text,
 * one with feature elements through both the stream and whole-file loaders.
 */
package dorvefen.nlp.common.classification.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import dorvefen.learning.LearningFiles;
import dorvefen.util.GenUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DI2XmlPullReaderWriterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainRewritesTheMapSortedAndGroupedBySentence() throws Exception {
		// The input goes under the temporary home at the path main reads.
		LearningFiles.copy(new File(tmp.getRoot(), "dev/java/qametasearch/nom_runs/run1/work"), "test_di2xml_map.xml");
		String oldHome = System.getProperty("user.home");
		System.setProperty("user.home", tmp.getRoot().getAbsolutePath());
		try {
			DI2XmlPullReaderWriter.main(new String[0]);
		} finally {
			System.setProperty("user.home", oldHome);
		}
		// main writes to this fixed path outside the temporary folder.
		String outFile = "/tmp/test_di2xml_map.xml";
		List<?> sets = GenUtils.loadXML(outFile).getChildren("sentence-di-set");
		assertEquals(2, sets.size());
		Element first = (Element) sets.get(0), second = (Element) sets.get(1);
		assertEquals("1", first.getAttributeValue("sentIdx"));
		assertEquals("Smoking causes cancer.", first.getChildText("sentence"));
		// the two sets of sentence 2 are merged, in input order
		List<?> hrdis = second.getChildren("hrdi");
		assertEquals(2, hrdis.size());
		// instIdx 3 before 4 is the input order of the two merged sets.
		assertEquals("3", ((Element) hrdis.get(0)).getAttributeValue("instIdx"));
		assertEquals("4", ((Element) hrdis.get(1)).getAttributeValue("instIdx"));

		// Four records: indices 0 and 1 come from sentence 1, so index 2 is the first record of
		// sentence 2.
		List<HRDataInstance> hrdiList = new DI2XmlPullReaderWriter().readRecords(outFile);
		assertEquals(4, hrdiList.size());
		HRDataInstance aspirin = hrdiList.get(2);
		assertEquals("Aspirin", aspirin.getConstituent());
		assertEquals(2, aspirin.getSentenceCtx().getSentIdx());
		// Element 1 is the "aspirin" element, feature index 9, marked YES.
		DIElement hw = aspirin.getElements().get(1);
		assertEquals("aspirin", hw.getValue());
		assertEquals(9, hw.getfIdx());
		assertEquals(DIElement.YES, hw.getOther());
		assertNotNull(aspirin.getElements().get(0).getValue());
	}

	@Test
	public void ampersandTextSurvivesARoundTrip() throws Exception {
		// A raw "&" is not allowed in XML text, so reading it back intact shows the writer escapes
		// it and the reader restores it.
		SentenceContext sc = new SentenceContext(1, 1, 0, "adults & children .");
		List<HRDataInstance> in = new ArrayList<HRDataInstance>();
		in.add(new HRDataInstance(1, "adults & children", "ARG0", 5, sc, 0, 3));
		String outFile = new File(tmp.getRoot(), "amp_di2xml_map.xml").getPath();
		DI2XmlPullReaderWriter rw = new DI2XmlPullReaderWriter();
		rw.save4RandomOrder(outFile, in);

		HRDataInstance hrdi = rw.readRecords(outFile).get(0);
		assertEquals("adults & children .", hrdi.getSentenceCtx().getSentence());
		assertEquals("adults & children", hrdi.getConstituent());
	}

	@Test
	public void mapperStreamFileReadsBackWithItsFeatures() throws Exception {
		SentenceContext sc = new SentenceContext(1, 2, 0, "Aspirin helps .");
		HRDataInstance hrdi = new HRDataInstance(3, "Aspirin", "ARG0", 2, sc, 0, 1);
		// The check below shows the fourth argument, 9, comes back as getfIdx and the last as
		// getOther.
		hrdi.addElement(new DIElement("hw", "aspirin", 5, 9, DIElement.YES));
		hrdi.addElement(new DIElement("pt", "NP", 2, 12, DIElement.NO));
		// hrdiList is filled directly, with no input file, and the mapper writes it out.
		DI2XmlMapper mapper = new DI2XmlMapper(null);
		mapper.hrdiList.add(hrdi);
		String file = new File(tmp.getRoot(), "stream_di2xml_map.xml").getPath();
		mapper.saveXmlStream(file);

		// Both loaders must give the same values, feature indices and YES/NO marks.
		for (List<HRDataInstance> read : Arrays.asList(DI2XmlMapper.loadStream(file), DI2XmlMapper.load(file))) {
			List<DIElement> els = read.get(0).getElements();
			assertEquals("aspirin", els.get(0).getValue());
			assertEquals(9, els.get(0).getfIdx());
			assertEquals(DIElement.YES, els.get(0).getOther());
			assertEquals("NP", els.get(1).getValue());
			assertEquals(12, els.get(1).getfIdx());
			assertEquals(DIElement.NO, els.get(1).getOther());
		}
	}
}
