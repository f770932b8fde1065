package dorvefen.nlp.fn.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.fn.srledit.LabelAnnotation;
import dorvefen.nlp.fn.srledit.SRLEditorHelper;
import dorvefen.nlp.types.PredicateFEInfo;
import dorvefen.nlp.types.framenet.SemanticType;
import dorvefen.util.GenUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The services the SRL code reads FrameNet-style data through: feature and frame repositories,
 * the sentence iterator and labeled data manager over index XML, FrameNet semantic types, and the
 * SRL editor's loader.
 */
public class FrameNetRepositoriesTest {
	static final String FN = "src/test/resources/fn";
	static final String INDEX = FN + "/labeled_index.xml";

	static EligibleFramesRepository oldFramesRep;

	@BeforeClass
	public static void setUp() throws Exception {
		oldFramesRep = EligibleFramesRepository.instance;
		EligibleFramesRepository.instance = null;
		EligibleFramesRepository.getInstance(FN + "/svm_ova_srl_info.xml");
	}

	@AfterClass
	public static void tearDown() {
		EligibleFramesRepository.instance = oldFramesRep;
	}

	@Test
	public void featureSetNamesSelectFeatures() throws Exception {
		assertEquals(Arrays.asList("predicate", "head", "headPos", "pt", "path", "subcategorization", "voice",
				"position"), EligibleFeaturesRepository.getInstance("BASELINE").getEligibleFeaturesInClassifierOrder());

		// named entity types after the set name are added as binary features
		EligibleFeaturesRepository ne = EligibleFeaturesRepository.getInstance("EXTENDED:person:drug");
		assertEquals("EXTENDED", ne.getBaseSetName());
		assertEquals(14, ne.getNumberOfEligibleFeatures());
		assertArrayEquals(new String[] { "voice", "position", "person", "drug" }, ne.getBinaryFeatureNames());
		assertTrue(ne.hasNETypes());

		// any other token adds (+) or removes (-) a feature and makes the set CUSTOM
		EligibleFeaturesRepository custom = EligibleFeaturesRepository.getInstance("BASELINE:-path:cw");
		assertEquals("CUSTOM", custom.getBaseSetName());
		assertFalse(custom.isFeatureEligible("path"));
		assertTrue(custom.isFeatureEligible("cw"));
		assertTrue(Arrays.asList(custom.getEnumeratedFeatureNames()).contains("cw"));
		assertFalse(Arrays.asList(custom.getEnumeratedFeatureNames()).contains("path"));
		assertEquals(0, custom.getNumericFeatureNames().length);

		try {
			EligibleFeaturesRepository.getInstance("NO_SUCH_SET");
			fail("unknown set accepted");
		} catch (Exception x) {
			assertTrue(x.getMessage(), x.getMessage().contains("NO_SUCH_SET"));
		}
	}

	@Test
	public void framesRepositoryChecksFrameElements() {
		EligibleFramesRepository rep = EligibleFramesRepository.getInstance();
		assertTrue(rep.isFrameEligible("Cure"));
		assertFalse(rep.isFrameEligible("Motion"));
		// the type comes from the sr element; peripheral frame elements are eligible
		assertTrue(rep.isFrameElementEligible("Cure", "Manner"));
		assertEquals("Peripheral", rep.getFrameElementType("Ingestion", "Manner"));
		assertFalse(rep.isFrameElementEligible("Cure", "Ingestor"));
		// the three-argument check goes by the type it is given
		assertTrue(rep.isFrameElementEligible("Cure", "Healer", "Extra-Thematic"));
		assertFalse(rep.isFrameElementEligible("Cure", "Healer", "Core-Unexpressed"));
		assertNull(rep.getFrameElementType("Cure", "Ingestor"));

		List<String> predicates = new ArrayList<String>();
		for (EligibleFramesRepository.PredicateFrameInfo pfi : rep.getEligiblePredicateFrameInfoList()) {
			predicates.add(pfi.getPredicate());
		}
		assertEquals(Arrays.asList("eat", "treat"), predicates);
		assertEquals(5, rep.getEligiblePredicateFrameInfoList().get(1).getFrame("Cure").getFrameElements().size());
	}

	@Test
	public void sentenceIteratorPassesOverEmptyDocuments() throws Exception {
		SentenceElementIterator it = new SentenceElementIterator(GenUtils.loadXML(INDEX));
		List<String> keys = new ArrayList<String>();
		while (it.hasNext()) {
			it.nextStElem();
			keys.add(GenUtils.prepKey(it));
		}
		// document 0 has no sentences; the predicate is the lexical unit without ".v"
		assertEquals(Arrays.asList("1_0_0_treat", "1_1_0_eat"), keys);

		// a first file with no documents does not hide the sentences of the next one
		it = new SentenceElementIterator(new SAXBuilder().build(new StringReader("<index><file/><file>"
				+ "<document idx=\"2\"><sentence><text idx=\"3\">Rest.</text></sentence></document></file></index>"))
				.getRootElement());
		assertTrue(it.hasNext());
		it.nextStElem();
		assertEquals(3, it.getCurSentenceIdx());
		assertFalse(it.hasNext());
	}

	@Test
	public void labeledDataManagerGroupsLabels() throws Exception {
		LabeledDataXMLManager man = new LabeledDataXMLManager(INDEX, CharSetEncoding.UTF8);
		assertEquals(new HashSet<String>(Arrays.asList("Cure", "Ingestion")), man.getFrames4FE("Manner", "Peripheral"));
		assertEquals(new HashSet<String>(Arrays.asList("Cure")), man.getFrames4FE("Healer", "Core"));

		Map<String, Element> affliction = man.getSentenceElemMap4FE("Affliction");
		assertEquals(1, affliction.size());
		assertEquals("Cure", affliction.get("1_0_0_treat").getAttributeValue("frame"));
		assertEquals(2, man.getSentenceElemMap4FE("Manner").size());
		assertEquals(1, man.getSentenceElemMap4Frames(Arrays.asList("Ingestion", "Motion")).size());

		List<PredicateFEInfo> pfeiList = man.getPredicateFEInfoList();
		assertEquals(2, pfeiList.size());
		assertEquals("eat", pfeiList.get(0).getPredicate());
		assertEquals(new HashSet<String>(Arrays.asList("Healer", "Affliction", "Manner")),
				pfeiList.get(1).getFeFrameMap().keySet());
	}

	@Test
	public void semanticTypesFormHierarchy() throws Exception {
		SemanticTypesMan stm = new SemanticTypesMan();
		Map<String, SemanticType> stMap = stm.load(FN + "/semTypes.xml");
		assertEquals(4, stMap.size());
		// Living_thing names its super type before that type's own entry
		assertEquals("Physical_object", stMap.get("5").getSuperType().getName());
		assertEquals("Living_thing", stMap.get("6").getSuperType().getName());
		assertEquals("Phys", stMap.get("68").getAbbrev());
		List<String> tops = new ArrayList<String>();
		for (SemanticType st : stm.getTopSemanticTypes()) {
			tops.add(st.getName());
		}
		assertEquals(new HashSet<String>(Arrays.asList("Physical_object", "Sentient")), new HashSet<String>(tops));
		assertEquals("Living_thing", stMap.get("68").getChildren().get(0).getName());
		assertEquals("Human", stMap.get("5").getChildren().get(0).getName());
	}

	@Test
	public void srlEditorLoadsLabeledSentences() throws Exception {
		SRLEditorHelper helper = new SRLEditorHelper(null);
		helper.loadLabeledData(INDEX);
		List<Element> stElems = helper.getSentenceElemList();
		assertEquals(2, stElems.size());
		Element label = (Element) stElems.get(0).getChildren("label").get(1);
		LabelAnnotation la = LabelAnnotation.fromXML(label);
		assertEquals("Cure", la.getFrame());
		assertEquals("Affliction", la.getFrameElement());
		assertEquals(13, la.getStartIdx());
		assertEquals(18, la.getEndIdx());
		// known colour names become hex values
		assertEquals("#FFD700", la.getBgColor());
		assertEquals("black", la.getFgColor());
	}
}
