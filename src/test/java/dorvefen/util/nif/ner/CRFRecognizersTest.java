package dorvefen.util.nif.ner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.NLPFile;
import dorvefen.nlp.common.NLPFileTypes;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.NEInfo;
import dorvefen.nlp.common.index.SentenceInfo;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CRF models trained first with NIFCRFNERTrainer (MALLET 0.4 API) and NIFCRFNERTrainer2
 * (cc.mallet) on a small IOB file, then used by the three recognizers over an index XML file. The
 * OpenNLP POS and chunker models are read from the classpath (opennlp/models/...).
 */
public class CRFRecognizersTest {
	/**
	 * Class-level folder and static model paths, so both CRF models are trained once and shared by
	 * all tests.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static String oldModel, newModel;
	static final String SENTENCE1 = "Sections were incubated with rabbit anti-GFAP antibody ( Dako , Z0334 ) .";

	/**
	 * Maps a name under /nif/ on the test classpath to a file path; a missing resource makes
	 * getResource return null and this line fail.
	 */
	static String res(String name) throws Exception {
		return new File(CRFRecognizersTest.class.getResource("/nif/" + name).toURI()).getPath();
	}

	@BeforeClass
	public static void train() throws Exception {
		// Both static lookup paths are set before training, and config() reads the same values
		// back, so the trainers and the recognizers use the same tables.
		Input2TokenSequenceSupport.ltXmlFile = res("antibody_lt.xml");
		Input2TokenSequenceSupport.resourceLTFile = res("resources.txt");
		Map<String, Boolean> opts = new HashMap<String, Boolean>();
		for (String k : new String[] { "doWordClass", "useNPChunking", "usePOSTags", "useAntibodyLookup", "useResourceLookup" }) {
			opts.put(k, true);
		}
		// WordNet features stay off; every other listed feature is on.
		opts.put("useWN", false);
		oldModel = new File(tmp.getRoot(), "old.crf").getPath();
		newModel = new File(tmp.getRoot(), "new.crf").getPath();
		// The old-API model serves FastNamedEntityRecognizer and NIFNamedEntityRecognizer; the
		// cc.mallet model serves FastNamedEntityRecognizer2.
		new NIFCRFNERTrainer(res("ner_train.iob"), oldModel, opts, CharSetEncoding.UTF8).train();
		new NIFCRFNERTrainer2(res("ner_train.iob"), newModel, opts, CharSetEncoding.UTF8).train();
	}

	static NERConfig config(String model) {
		NERConfig config = new NERConfig();
		// The same model path is passed for all three model arguments of case "test".
		config.addNewModel("test", model, model, model);
		config.setCaseNo("test");
		config.setTagMode(NERConfig.TagMode.ANTIBODY);
		config.setAntibodyLTFile(Input2TokenSequenceSupport.ltXmlFile);
		config.setResourceLTFile(Input2TokenSequenceSupport.resourceLTFile);
		return config;
	}

	/** the NEs of the first sentence, as "type:text" */
	static Set<String> firstSentenceNEs(File out) throws Exception {
		// First document, first sentence. The text is asserted first so the NE offsets below are
		// taken against the right sentence.
		SentenceInfo si = new FileInfo(out.getPath(), CharSetEncoding.UTF8).getDiList().get(0).getSiList().get(0);
		assertEquals(SENTENCE1, si.getText().getText());
		Set<String> nes = new HashSet<String>();
		for (NEInfo ne : si.getNeList()) {
			// extractNE cuts the NE's span out of SENTENCE1, giving entries such as
			// "antibody:rabbit anti-GFAP antibody".
			nes.add(ne.getType() + ":" + ne.extractNE(SENTENCE1));
		}
		return nes;
	}

	NLPFile in() throws Exception {
		return new NLPFile(res("idx_a.xml"), NLPFileTypes.INDEX_XML_FILE);
	}

	@Test
	public void fastRecognizer() throws Exception {
		FastNamedEntityRecognizer fast = new FastNamedEntityRecognizer(config(oldModel));
		fast.initialize();
		File out = new File(tmp.getRoot(), "fast.xml");
		fast.handle(in(), NLPFile.createIndexXmlFile(out.getPath()));
		assertTrue(firstSentenceNEs(out).contains("antibody:rabbit anti-GFAP antibody"));
	}

	@Test
	public void fastRecognizer2() throws Exception {
		FastNamedEntityRecognizer2 fast = new FastNamedEntityRecognizer2(config(newModel));
		fast.initialize();
		File out = new File(tmp.getRoot(), "fast2.xml");
		fast.handle(in(), NLPFile.createIndexXmlFile(out.getPath()));
		assertTrue(firstSentenceNEs(out).contains("antibody:rabbit anti-GFAP antibody"));
	}

	@Test
	public void nifRecognizerUsesTheParseTrees() throws Exception {
		NIFNamedEntityRecognizer ner = new NIFNamedEntityRecognizer(config(oldModel));
		ner.initialize();
		File out = new File(tmp.getRoot(), "nif.xml");
		ner.handle(in(), NLPFile.createIndexXmlFile(out.getPath()));
		assertTrue(firstSentenceNEs(out).contains("antibody:rabbit anti-GFAP antibody"));
	}
}
