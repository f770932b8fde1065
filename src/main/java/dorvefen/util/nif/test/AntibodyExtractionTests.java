/*
 * JUnit 3 tests that run the antibody information-extraction code on indexed sentence XML and
 * mostly print what they find. The first two tests load sentences from a file under the user's
 * home directory, turn the parse tree text into a Node tree and examine only the sentence whose
 * index is 654. One picks a main verb, builds a semantic frame and checks whether the vendor and
 * antibody entities overlap its source and theme roles; the other checks antibody entities for
 * apposition. The last two hand an index XML path to AntiBodyIERecordManager, and testBulk also
 * writes the extracted records to a new index file.
 */
package dorvefen.util.nif.test;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.HeadWordDeterminer;
import dorvefen.nlp.common.Node;
import dorvefen.nlp.common.ParseTreeManager;
import dorvefen.nlp.common.index.NEInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.common.util.SRLUtils;
import dorvefen.nlp.ie.apposition.AppositionExtractor;
import dorvefen.nlp.morph.Lemmanizer;
import dorvefen.nlp.morph.TermMorphRecord;
import dorvefen.test.nlp.TestUtils;
import dorvefen.util.nif.ner.AntiBodyIERecordManager;
import dorvefen.util.nif.ner.AntibodyRec;
import dorvefen.util.nif.ner.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class AntibodyExtractionTests extends TestCase {

	/**
	 * Base directory for the input index file paths, read once when the class loads.
	 */
	static String homeDir = System.getProperty("user.home");
	
	public AntibodyExtractionTests(String testName) {
		super(testName);
	}

	public void testAntibodyObtainFrameRecognition() throws Exception {
		String idxXmlFile = homeDir + "/ner_nif/elsevier10_idx_ner_lt_combined.xml";
		TestUtils tu = new TestUtils(idxXmlFile);
		List<SentenceInfo> sentences = tu.loadSentences(CharSetEncoding.UTF8);
		// This is a static setting on ParseTreeManager, so it stays in effect for every later
		// parse in the same JVM.
		ParseTreeManager.setUseSpecialCharConversion(false);
		HeadWordDeterminer hwd = new HeadWordDeterminer();
		hwd.initialize();
		Lemmanizer lemmanizer = null;
		try {
			// The Lemmanizer is created inside the try so that finally can shut it down even when
			// an assertion fails mid-loop.
			lemmanizer = SRLUtils.prepLemmanizer();
			for (SentenceInfo si : sentences) {
				if (!si.hasNamedEntities())
					continue;
				// Only one fixed sentence is examined and all others are skipped.
				if (si.getSentIdx() == 654) {
					String sentence = si.getText().getText();
					for (NEInfo nei : si.getNeList()) {
						System.out.println(nei);
					}
					List<NEInfo> anList = AntiBodyIERecordManager.getAllNEsOfType(si, "antibody");
					List<NEInfo> vendorList = AntiBodyIERecordManager.getAllNEsOfType(si, "vendor");
					// Exactly one vendor entity is required, because vendorList.get(0) is read
					// without a check further down.
					assertEquals(1, vendorList.size());
					List<Node> verbNodeList = new ArrayList<Node>(2);
					Node rootNode = ParseTreeManager.asParseTree(si.getPt().getText());
					SRLUtils.findVerbs(rootNode, verbNodeList);
					assertFalse(verbNodeList.isEmpty());
					// Set when the sentence has a single verb whose base word is "be"; that case
					// is then handled like the passive one.
					boolean onlyBe = false;
					Node verbNode = null;
					// With one verb, it is chosen whatever its lemma. With several, the first verb
					// whose lemma is known and is not "be" is chosen: for verbs [was, purchased]
					// with base words be and purchase, "purchased" is picked.
					if (verbNodeList.size() == 1) {
						Node vn = verbNodeList.get(0);
						TermMorphRecord tmr = lemmanizer.getInfinitive(vn.getToken().toLowerCase());
						if (tmr != null && tmr.getBaseWord().equals("be")) {
							onlyBe = true;
						}
						verbNode = vn;
					}
					if (verbNode == null) {
						for (Iterator nodeIter = verbNodeList.iterator(); nodeIter.hasNext();) {
							Node vn = (Node) nodeIter.next();
							TermMorphRecord tmr = lemmanizer.getInfinitive(vn.getToken().toLowerCase());
							if (tmr != null && !tmr.getBaseWord().equals("be")) {
								verbNode = vn;
								break;
							}
						}
					}
					assertNotNull(verbNode);
					// Frame roles are compared only for passive clauses or a lone "be".
					if (onlyBe || SRLUtils.isPassiveVoice(verbNode, lemmanizer)) {
						System.out.println("passive " + verbNode);
						Utils.FrameInstance fi = Utils.prepSemFrame(verbNode, true);
						assertFalse(fi.getSemRoles().isEmpty());
						Utils.SemRole source = fi.findSemRole(Utils.SemRoleLabel.SOURCE);
						if (Utils.overlapsSemRole(rootNode, sentence, vendorList.get(0), source)) {
							System.out.println("vendor matches source semantic role");
						}
						Utils.SemRole theme = fi.findSemRole(Utils.SemRoleLabel.THEME);
						if (theme != null) { // found
							// Only the first antibody entity is tested against the theme;
							// anList.get(0) throws if the sentence has no antibody entity.
							if (Utils.overlapsSemRole(rootNode, sentence, anList.get(0), theme)) {
								System.out.println("An antibody matches theme semantic role:"
										+ theme.getNode());
								Utils.NodeWrapper nw = AntiBodyIERecordManager.findMatchingPTNode(rootNode,
										sentence, anList.get(0));
								Utils.extractAllCandidates(nw, hwd, true);
							}
						}
					}
				}
			}
		} finally {
			if (lemmanizer != null)
				lemmanizer.shutdown();
		}
	}

	public void testAppositiveDetection() throws Exception {
		String idxXmlFile = homeDir + "/ner_nif/elsevier10_idx_ner_lt_combined.xml";
		TestUtils tu = new TestUtils(idxXmlFile);
		List<SentenceInfo> sentences = tu.loadSentences(CharSetEncoding.UTF8);
		ParseTreeManager.setUseSpecialCharConversion(false);
		AppositionExtractor ae = new AppositionExtractor();
		for (SentenceInfo si : sentences) {
			if (!si.hasNamedEntities())
				continue;
			if (si.getSentIdx() == 654) {
				ae.extract(si);
				String sentence = si.getText().getText();
				System.out.println(sentence);
				Node rootNode = ParseTreeManager.asParseTree(si.getPt().getText());
				List<NEInfo> anList = AntiBodyIERecordManager.getAllNEsOfType(si, "antibody");
				for (NEInfo ne : anList) {
					Utils.NodeWrapper nw = AntiBodyIERecordManager.findMatchingPTNode(rootNode, sentence, ne);
					if (nw != null && Utils.isAppositive(nw)) {
						System.out.println("Appositive:" + nw.getNode());
					}
				}
			}
		}
	}

	@SuppressWarnings("static-access")
	public void test4Bug() throws Exception {
		String antibodyIdxXml = "/var/data/nif_ner/out/c8c4b5b2_630d_4f73_8554_968944eb40dc"
				+ "_ne_idx.xml";
		AntiBodyIERecordManager man = new AntiBodyIERecordManager(antibodyIdxXml);
		man.handle();
	}
	
	@SuppressWarnings("static-access")
	public void testBulk() throws Exception {
		String antibodyIdxXml = "/var/data/antibody_literature_ner/antibody_combined/antibody_lit_antibodies_with_catnums_fixed.xml";
		AntiBodyIERecordManager man = new AntiBodyIERecordManager(antibodyIdxXml);
		// handle() returns the extracted records, which prepareIdxXmlFile then writes to a new
		// index file under /tmp.
		List<AntibodyRec> arList = man.handle();
		String outIdxFile = "/tmp/antibody_lit_antibodies_with_catnums_ie.xml";
		man.prepareIdxXmlFile(outIdxFile, arList, true);
	}
	
	
	/** Builds test suite
     *  @return a test suite
     */
    public static TestSuite suite() {
            TestSuite suite = new TestSuite();
            // Only testBulk is in the suite; the other tests have to be run by name.
            suite.addTest(new AntibodyExtractionTests("testBulk"));
            return suite;
    }
    
	public static void main(String[] args) throws Exception {
		junit.textui.TestRunner.run(suite());
	}
}
