package dorvefen.util.nif.ner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dorvefen.nlp.common.Node;
import dorvefen.nlp.common.ParseTreeManager;
import dorvefen.nlp.common.util.SRLUtils;
import dorvefen.nlp.morph.MorphDBLoader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Antibody records from the NEs and parse tree of a sentence; the Lemmanizer database of
 * nlp.properties is loaded first from a small morphology file, the antibody lookup tables come
 * from a hand-made file.
 */
public class AntiBodyIERecordManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void antibodySentenceGetsARecordAndFrame() throws Exception {
		MorphDBLoader.main(new String[] { new File(getClass().getResource("/morph/morph_small.txt").toURI()).getPath() });
		AntibodyLookupRegistry.ltXmlFile = CRFRecognizersTest.res("antibody_lt.xml");
		AntiBodyIERecordManager man = new AntiBodyIERecordManager(CRFRecognizersTest.res("idx_a.xml"));
		try {
			List<AntibodyRec> recs = man.handle();
			assertEquals(1, recs.size());
			File out = new File(tmp.getRoot(), "ie.xml");
			man.prepareIdxXmlFile(out.getPath(), recs, true);
			String xml = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
			assertTrue(xml, xml.contains("<base-frame type=\"antibody\">"));
			assertTrue(xml, xml.contains("<slot type=\"antibody\" start=\"29\" end=\"54\""));
			// sentences with no record are dropped
			assertTrue(!xml.contains("ImageJ"));
			// only a verb with a "be" form above it takes the passive frame path
			assertFalse(SRLUtils.isPassiveVoice(lastVerb("(S1 (S (NP (NNS Mice)) (VP (VBD increased) (NP (NN rice))) (. .)))"), man.lemmanizer));
			assertTrue(SRLUtils.isPassiveVoice(lastVerb("(S1 (S (NP (NN Rice)) (VP (AUX is) (VP (VBN increased))) (. .)))"), man.lemmanizer));
		} finally {
			man.shutdown();
		}

		// an antibody NE over a coordinated phrase whose parts the lookup tables do not know
		File idx = tmp.newFile("idx_coord.xml");
		Files.write(idx.toPath(), ("<index><file xml=\"\" in=\"\" out=\"\"><document idx=\"1\" PMID=\"S0003\"><sentence>"
				+ "<text idx=\"1\">Sections were incubated with mouse anti-NeuN and rabbit anti-Iba1 .</text>"
				+ "<pt idx=\"1\">(S1 (S (NP (NNS Sections)) (VP (VBD were) (VP (VBN incubated) (PP (IN with) (NP (NP (NN mouse) (JJ anti-NeuN))"
				+ " (CC and) (NP (NN rabbit) (JJ anti-Iba1)))))) (. .)))</pt><ne start=\"29\" end=\"65\" type=\"antibody\" />"
				+ "</sentence></document></file></index>").getBytes(StandardCharsets.UTF_8));
		AntiBodyIERecordManager man2 = new AntiBodyIERecordManager(idx.getPath());
		try {
			List<AntibodyRec> recs = man2.handle();
			assertEquals(1, recs.size());
		} finally {
			man2.shutdown();
		}
	}

	static Node lastVerb(String pt) throws Exception {
		List<Node> verbs = new ArrayList<Node>();
		SRLUtils.findVerbs(ParseTreeManager.asParseTree(pt), verbs);
		return verbs.get(verbs.size() - 1);
	}
}
