package dorvefen.nlp.fn.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.pipeline.ProcessConfigurator;
import dorvefen.nlp.morph.MorphDBLoader;
import dorvefen.nlp.sp.SRLTrainManager;
import dorvefen.nlp.types.PhraseFeatures;
import dorvefen.nlp.types.SentenceFeatures;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The FrameNet data preparation jobs on the hand-made FrameNet sample in src/test/resources/fn
 * (nlp.properties fn.path points there): FrameMan main, SRLDataPrepMan asd/spd/sta/svm, and the
 * SVM training data that SRLTrainManager and SVMArgumentIdentifier prepare with SVMDataPrepHelper,
 * FeatureStatsMan and DataInstance2XMLMapper.
 */
public class FrameNetDataPrepJobsTest {
	static final String FN = "src/test/resources/fn";

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static String oldHome;
	static EligibleFramesRepository oldFramesRep;
	static File home;
	static File asdFile, indexFile, serFile;

	@BeforeClass
	public static void setUp() throws Exception {
		// ${home} paths of the jobs go to a temporary home
		home = tmp.newFolder("home");
		oldHome = System.getProperty("user.home");
		System.setProperty("user.home", home.getPath());
		// the constituent search reads the acronym list named in qametasearch.properties
		copyResource("/conf/acronym/acronyms.xml", new File(home, "dev/java/qametasearch/conf/acronym/acronyms.xml"));
		// and looks lemmas up in the morphology database named in nlp.properties
		MorphDBLoader.main(new String[] { FN + "/morph_fn.txt" });
		oldFramesRep = EligibleFramesRepository.instance;
		EligibleFramesRepository.instance = null;
		EligibleFramesRepository.getInstance(FN + "/svm_ova_srl_info.xml");
	}

	@AfterClass
	public static void tearDown() {
		System.setProperty("user.home", oldHome);
		EligibleFramesRepository.instance = oldFramesRep;
	}

	static void copyResource(String resource, File dest) throws Exception {
		dest.getParentFile().mkdirs();
		InputStream in = FrameNetDataPrepJobsTest.class.getResourceAsStream(resource);
		try {
			Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			in.close();
		}
	}

	static String captureStdout(Runnable r) {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			r.run();
		} finally {
			System.setOut(old);
		}
		return buf.toString();
	}

	static void runMain(final String... args) {
		try {
			SRLDataPrepMan.main(args);
		} catch (Exception x) {
			throw new RuntimeException(x);
		}
	}

	/** SRLDataPrepMan -c asd, run once for the jobs that read its output */
	static synchronized File asdFile() throws Exception {
		if (asdFile == null) {
			File f = new File(tmp.getRoot(), "fn_asd.xml");
			runMain("-c", "asd", "-i", FN + "/srl_train_frames.xml", "-o", f.getPath());
			asdFile = f;
		}
		return asdFile;
	}

	/** the index of the annotated sentences with their parse trees (parser output made by hand) */
	static synchronized File indexFile() throws Exception {
		if (indexFile == null) {
			File parsed = new File(tmp.getRoot(), "fn_asd.parsed");
			Files.copy(new File(FN + "/srl_train_sentences.parsed").toPath(), parsed.toPath());
			new SVMDataPrepHelper("BASELINE", CharSetEncoding.UTF8).prepareFramenetIndexFile(asdFile().getPath(),
					parsed.getPath());
			indexFile = new File(tmp.getRoot(), "fn_asd_index.xml");
		}
		return indexFile;
	}

	/** SRLDataPrepMan -c svm, run once */
	static synchronized File serFile() throws Exception {
		if (serFile == null) {
			File f = new File(tmp.getRoot(), "fn_srl_sf_list.ser");
			runMain("-c", "svm", "-i", asdFile().getPath(), "-o", indexFile().getPath(), "-s", f.getPath());
			serFile = f;
		}
		return serFile;
	}

	@Test
	public void frameManMainDumpsFramesAndWritesFEColorMap() throws Exception {
		File framesXml = new File(home, "tools/framenet_1.3/frXML/frames.xml");
		framesXml.getParentFile().mkdirs();
		Files.copy(new File(FN + "/frXML/frames.xml").toPath(), framesXml.toPath(), StandardCopyOption.REPLACE_EXISTING);
		File colorMap = new File(home, "dev/java/qametasearch/conf/srl/fe-colormap.xml");
		colorMap.getParentFile().mkdirs();

		String out = captureStdout(new Runnable() {
			public void run() {
				try {
					FrameMan.main(new String[0]);
				} catch (Exception x) {
					throw new RuntimeException(x);
				}
			}
		});
		assertTrue(out, out.contains("Frame::[id=239,name=Cure"));
		assertTrue(out, out.contains("LU::[id=3412,name=treat.v,annotated=3]"));
		// a lexical unit without annotated sentences is dropped
		assertFalse(out, out.contains("cure.v"));
		// Manner belongs to both frames
		assertTrue(out, out.contains("Unique FE labels:7"));
		assertTrue(out, out.contains("# colors:9"));

		List<?> feElems = GenUtils.loadXML(colorMap.getPath()).getChildren("fe");
		assertEquals(8, feElems.size());
		// frames in name order, frame elements in file order
		Element first = (Element) feElems.get(0);
		assertEquals("Healer", first.getAttributeValue("name"));
		assertEquals("Cure", first.getAttributeValue("frame"));
		assertEquals("Core", first.getAttributeValue("coreType"));
		assertEquals("FF0000", first.getAttributeValue("bgColor"));
		assertEquals("FFFFFF", first.getAttributeValue("fgColor"));
		Element last = (Element) feElems.get(7);
		assertEquals("Manner", last.getAttributeValue("name"));
		assertEquals("Ingestion", last.getAttributeValue("frame"));
		assertEquals("Peripheral", last.getAttributeValue("coreType"));
	}

	@Test
	public void asdWritesAnnotatedSentencesFromLuFiles() throws Exception {
		List<?> stElems = GenUtils.loadXML(asdFile().getPath()).getChildren("sentence");
		assertEquals(6, stElems.size());
		Element st = (Element) stElems.get(0);
		assertEquals("Cure", st.getAttributeValue("frame"));
		assertEquals("treat.v", st.getAttributeValue("lu"));
		assertEquals("3412", st.getAttributeValue("luID"));
		assertEquals("The doctor treated the patient with antibiotics.", st.getChildText("text"));
		Element label = (Element) st.getChildren("label").get(2);
		assertEquals("Treatment", label.getAttributeValue("fe"));
		assertEquals("Core", label.getAttributeValue("feType"));
		assertEquals("31", label.getAttributeValue("start"));
		assertEquals("46", label.getAttributeValue("end"));
		// only the FE layer is taken; the null-instantiated Ingestibles (no offsets) is left out
		Element last = (Element) stElems.get(5);
		assertEquals("eat.v", last.getAttributeValue("lu"));
		assertEquals(2, last.getChildren("label").size());
		Element manner = (Element) last.getChildren("label").get(1);
		assertEquals("Manner", manner.getAttributeValue("fe"));
		assertEquals("Peripheral", manner.getAttributeValue("feType"));
	}

	@Test
	public void spdWritesOneParserInputLinePerSentence() throws Exception {
		File out = new File(tmp.getRoot(), "fn_asd.spd");
		runMain("-c", "spd", "-i", asdFile().getPath(), "-o", out.getPath());
		String[] lines = FileUtils.readLines(out.getPath(), false, CharSetEncoding.UTF8);
		assertEquals(6, lines.length);
		assertEquals("<s> The doctor treated the patient with antibiotics. </s>", lines[0]);
		assertEquals("<s> Mice eat rice. </s>", lines[4]);
	}

	@Test
	public void staPrintsCoreFEStatistics() throws Exception {
		final String asd = asdFile().getPath();
		String out = captureStdout(new Runnable() {
			public void run() {
				runMain("-c", "sta", "-i", asd);
			}
		});
		String[] lines = out.trim().split("\n");
		assertEquals(6, lines.length);
		assertEquals("FEStats::[fe=Healer,type=Core,noSentences=3, [Cure=3]]", lines[0]);
		assertTrue(out, out.contains("FEStats::[fe=Ingestibles,type=Core,noSentences=2, [Ingestion=2]]"));
		// peripheral frame elements are counted but not shown
		assertFalse(out, out.contains("Manner"));
	}

	@Test
	public void svmSerializesCandidateConstituents() throws Exception {
		@SuppressWarnings("unchecked")
		List<SentenceFeatures> sfList = (List<SentenceFeatures>) GenUtils.deserialize(serFile().getPath());
		assertEquals(6, sfList.size());
		SentenceFeatures passive = null;
		for (SentenceFeatures sf : sfList) {
			assertEquals(0, sf.getDocIdx());
			assertTrue(sf.getPredicate(), sf.getPredicate().equals("treat") || sf.getPredicate().equals("eat"));
			if (sf.getIdx() == 2) {
				passive = sf;
			}
		}
		assertNotNull(passive);
		assertEquals("The patient was treated by a specialist.", passive.getText());
		assertTrue(passive.isPassive());
		List<String> phrases = new ArrayList<String>();
		for (PhraseFeatures pf : passive.getPhraseList()) {
			phrases.add(pf.getPhrase());
			if (pf.getPhrase().equals("The patient")) {
				assertEquals("patient", pf.getHead());
				assertEquals(0, pf.getPhraseRange().getStartIdx());
				assertEquals(11, pf.getPhraseRange().getEndIdx());
				assertTrue(pf.isBeforePredicate());
			}
		}
		assertTrue(phrases.toString(), phrases.contains("The patient"));
		assertTrue(phrases.toString(), phrases.contains("by a specialist"));
	}

	@Test
	public void ovaTrainingDataAsSRLTrainManagerPreparesIt() throws Exception {
		// as SRLTrainManager.prepSVMOVATrainData
		File outDir = tmp.newFolder("svm");
		File featureIndices = new File(outDir, "training_feature_indices.xml");
		File di2xmlMap = new File(outDir, "training_di2xml_map.xml");
		File pfeiList = new File(outDir, "pfei_list.xml");
		SVMDataPrepHelper helper = new SVMDataPrepHelper("EXTENDED", CharSetEncoding.UTF8);
		FeatureStatsMan fsMan = new FeatureStatsMan("EXTENDED", CharSetEncoding.UTF8);
		fsMan.setUseFeatureIndicesFile(false);
		fsMan.setFeatureIndicesFile(featureIndices.getPath());
		helper.setFsMan(fsMan);
		DataInstance2XMLMapper xmlMapper = new DataInstance2XMLMapper("EXTENDED",
				dorvefen.nlp.common.classification.AbstractDI2XMLMapper.createXmlStreamWriter(di2xmlMap.getPath(),
						CharSetEncoding.UTF8), true);
		helper.setXmlMapper(xmlMapper);
		helper.prepSVMTrainingData4OVA(indexFile().getPath(), serFile().getPath(), outDir.getPath(), "train",
				pfeiList.getPath(), SVMDataPrepHelper.CREATE_OVA_FILES, false);
		xmlMapper.saveXML(di2xmlMap.getPath(), CharSetEncoding.UTF8);

		// one SVMlight file per frame element; each labelled constituent of the predicate's
		// sentences is an instance, positive only for its own frame element
		String[] healer = FileUtils.readLines(new File(outDir, "train_Healer.dat").getPath(), true, CharSetEncoding.UTF8);
		assertEquals(8, healer.length);
		int pos = 0;
		for (String line : healer) {
			assertTrue(line, line.matches("(1|-1)( \\d+:[0-9.]+)+\\s+# \\d+"));
			if (line.startsWith("1 ")) {
				pos++;
			}
		}
		assertEquals(3, pos);
		String[] ingestor = FileUtils.readLines(new File(outDir, "train_Ingestor.dat").getPath(), true, CharSetEncoding.UTF8);
		assertEquals(6, ingestor.length);
		assertTrue(new File(outDir, "train_Manner.dat").exists());

		// feature indices: the values seen, "<other>" last; distance is numeric
		Element fiRoot = GenUtils.loadXML(featureIndices.getPath());
		List<String> names = new ArrayList<String>();
		Element predicate = null;
		for (Object o : fiRoot.getChildren("feature")) {
			Element f = (Element) o;
			names.add(f.getAttributeValue("name"));
			if (f.getAttributeValue("name").equals("predicate")) {
				predicate = f;
			}
			if (f.getAttributeValue("name").equals("distance")) {
				assertEquals("true", f.getAttributeValue("numeric"));
			}
		}
		assertEquals(12, names.size());
		assertEquals("eat", ((Element) predicate.getChildren("fv").get(0)).getText());
		assertEquals("treat", ((Element) predicate.getChildren("fv").get(1)).getText());
		assertEquals("<other>", ((Element) predicate.getChildren("fv").get(2)).getText());

		// data instance map: every instance with its class and phrase, grouped by sentence
		Element mapRoot = GenUtils.loadXML(di2xmlMap.getPath());
		int instances = 0, healers = 0;
		for (Object o : mapRoot.getChildren("sentence")) {
			Element s = (Element) o;
			for (Object i : s.getChildren("instance")) {
				Element inst = (Element) i;
				instances++;
				if (inst.getAttributeValue("class").equals("Healer")) {
					healers++;
					assertEquals("Cure", s.getAttributeValue("frame"));
				}
			}
		}
		assertEquals(58, instances);
		assertEquals(3, healers);

		// the predicate/frame element list for the classifiers
		Element pfeiRoot = GenUtils.loadXML(pfeiList.getPath());
		assertEquals(2, pfeiRoot.getChildren("predicate").size());
	}

	@Test
	public void argIdentTrainingDataMarksLabelledConstituents() throws Exception {
		// as SVMArgumentIdentifier: ARG (+1) for labelled constituents, NULL (-1) for the others
		File svmFile = new File(tmp.getRoot(), "ident_train.dat");
		SVMDataPrepHelper helper = new SVMDataPrepHelper("BASELINE", CharSetEncoding.UTF8);
		helper.prepSVMTrainingData4ArgIdent(indexFile().getPath(), serFile().getPath(), svmFile.getPath(), false);
		String[] lines = FileUtils.readLines(svmFile.getPath(), true, CharSetEncoding.UTF8);
		int pos = 0, neg = 0;
		for (String line : lines) {
			if (line.startsWith("1 ")) {
				pos++;
			} else if (line.startsWith("-1 ")) {
				neg++;
			}
		}
		// 14 labelled frame elements all match a constituent; the passive sentence has one more
		// candidate ("a specialist") and the first one "antibiotics"
		assertEquals(14, pos);
		assertEquals(2, neg);
	}

	@Test
	public void wsdTrainingDataAsSRLTrainManagerPreparesIt() throws Exception {
		// treat gets a second sense: its first sentence is put in the Ingestion frame
		Element root = GenUtils.loadXML(indexFile().getPath());
		SentenceElementIterator it = new SentenceElementIterator(root);
		assertTrue(it.hasNext());
		it.nextStElem().setAttribute("frame", "Ingestion");
		File wsdIndex = new File(tmp.getRoot(), "fn_wsd_index.xml");
		GenUtils.saveXML(root, wsdIndex.getPath());
		File outDir = tmp.newFolder("wsd");
		File di2xmlMap = new File(outDir, "wsd_di2xml_map.xml");

		// prep-wsd-svm-ova-train-data; its data instance map is kept in memory, not streamed
		SRLTrainManager tm = new SRLTrainManager(null, "BASELINE", "svmlight", null, CharSetEncoding.UTF8);
		ProcessConfigurator pc = new ProcessConfigurator("prep-wsd-svm-ova-train-data");
		pc.setValue("labeled-sentences-file", wsdIndex.getPath());
		pc.setValue("ser-file", serFile().getPath());
		pc.setValue("out-dir", outDir.getPath());
		pc.setValue("di2xml-map-file", di2xmlMap.getPath());
		tm.prepSVMOVA_WSDTrainData(pc);

		// two senses: one classifier, the other sense is the negative class
		File[] datFiles = outDir.listFiles((d, n) -> n.startsWith("wsd_train_"));
		assertEquals(1, datFiles.length);
		String posFrame = datFiles[0].getName().replaceAll("^wsd_train_|\\.dat$", "");
		String[] lines = FileUtils.readLines(datFiles[0].getPath(), true, CharSetEncoding.UTF8);
		int pos = 0;
		for (String line : lines) {
			assertTrue(line, line.matches("(1|-1)( \\d+:[0-9.]+)+\\s+# \\d+"));
			if (line.startsWith("1 ")) {
				pos++;
			}
		}
		int mapped = 0, mappedPos = 0;
		for (Object s : GenUtils.loadXML(di2xmlMap.getPath()).getChildren("sentence")) {
			for (Object i : ((Element) s).getChildren("instance")) {
				mapped++;
				if (((Element) i).getAttributeValue("class").equals(posFrame)) {
					mappedPos++;
				}
			}
		}
		assertEquals(lines.length, mapped);
		assertEquals(pos, mappedPos);
		assertTrue(pos > 0 && pos < lines.length);
	}
}
