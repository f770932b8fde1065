/*
 * Measures how many catalog numbers tagged in a training index file can be found in a
 * catalog-number lookup table. setUp builds one PhraseLookupManager per lookup-table element of an
 * XML file, keyed by the NE type mapped from the element's type attribute, and collects the text
 * of every catnum entity. testCatnumMatch tries each text as it is, then letters-plus-digits
 * variants taken from a regex, then each regex group alone. It prints hits, a hit count and the
 * texts never found.
 */
package dorvefen.util.nif.test;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.NEInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.util.GenUtils;
import dorvefen.util.nif.ner.PhraseLookupManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.jdom.Element;

public class PhraseLookupManagerTests extends TestCase {

	public static String ltXmlFile = "${home}/ner_nif/antibody_lt.xml";
	private List<NEInfo> catnumNeList = new ArrayList<NEInfo>();
	private List<String> catNumList = new ArrayList<String>();

	/**
	 * Keyed by NE type. A type attribute missing from type2NETypeMap yields a null key, and a
	 * later table with the same type replaces the earlier one.
	 */
	Map<String, PhraseLookupManager> tlmMap = new HashMap<String, PhraseLookupManager>(11);

	/**
	 * Maps lookup-table type attributes in the XML to the NE type names used on sentence entities
	 * and as tlmMap keys.
	 */
	static Map<String, String> type2NETypeMap = new HashMap<String,String>();
	static {
		type2NETypeMap.put("Antibody Target", "antibody");
		type2NETypeMap.put("Vendor", "vendor");
		type2NETypeMap.put("Cat Num", "catnum");
		type2NETypeMap.put("Clonality", "clonality");
		type2NETypeMap.put("Clone ID", "cloneid");
		type2NETypeMap.put("Source Organism", "source_organism");
	}
	
	public PhraseLookupManagerTests(String testName) {
		super(testName);
	}
	
	@Override
	protected void setUp() throws Exception {
		Element rootEl = GenUtils.loadXML(ltXmlFile, CharSetEncoding.LATIN1);
		@SuppressWarnings("rawtypes")
		List ltElems = rootEl.getChildren("lookup-table");
		for (Object o : ltElems) {
			Element ltEl = (Element)o;
			String type = ltEl.getAttributeValue("type");
			String neType = type2NETypeMap.get(type);
			@SuppressWarnings("rawtypes")
			List vEls = ltEl.getChildren("v");
			List<String> values = new ArrayList<String>(vEls.size());
			for (Object o2 : vEls) {
				Element vEl = (Element)o2;
				values.add(vEl.getTextTrim());
			}
			vEls = null;
			PhraseLookupManager plMan = new PhraseLookupManager(values, true);
			tlmMap.put(neType, plMan);
		}
		FileInfo fi = new FileInfo("/tmp/elsevier_train_others.xml");
		for (DocumentInfo di : fi.getDiList()) {
			for (SentenceInfo si : di.getSiList()) {
				if (si.hasNamedEntities()) {
					String sentence = si.getText().getText();
					for (NEInfo ne : si.getNeList()) {
						if (ne.getType().equals("catnum")) {
							catnumNeList.add(ne);
							// Entity text is cut out by character indices, so the start and end
							// indices must lie within the sentence text.
							String neStr = sentence.substring(ne.getStartIdx(), ne.getEndIdx());
							catNumList.add(neStr);
						}
					}
				}
			}
		}
	}
	
	public void testCatnumMatch() throws Exception {
		// Group 1 is an optional "#" or "no." marker, group 2 optional letters, group 3 optional
		// spaces or a hyphen with optional spaces around it, and group 4 the digits. For "#AB
		// 1234", group 2 is "AB" and group 4 is "1234". find() takes the first such run anywhere
		// in the string.
		Pattern p = Pattern.compile("(#|no\\.)?\\s*([a-zA-Z]+)?(\\s+|\\s*-\\s*)?(\\d+)");
		PhraseLookupManager plm = tlmMap.get("catnum");
		Set<String> foundSet = new HashSet<String>();
		int count = 0;
		for (String catnum : catNumList) {
			if (plm.isInLexicon(catnum)) {
				System.out.println(">> found " + catnum);
				foundSet.add(catnum);
				count++;
				continue;
			}
			Matcher matcher = p.matcher(catnum);
			String prefix;
			String num;
			if (matcher.find()) {
				int gc = matcher.groupCount();
				// The pattern has exactly four groups, so this branch runs whenever find succeeds.
				if (gc == 4) {
					prefix = matcher.group(2);
					num = matcher.group(4);
					// Group 4 is never null after a match; prefix is null when no letters precede
					// the digits.
					if (prefix != null && num != null) {
						// The catalog number is tried first with the letters and digits joined
						// directly ("AB1234"), then with a hyphen ("AB-1234").
						String s = prefix + num;
						if (plm.isInLexicon(s)) {
							System.out.println("++ found:" + s);
							foundSet.add(catnum);
							count++;
						} else {
							s = prefix + "-" + num;
							if (plm.isInLexicon(s)) {
								System.out.println("++ found:" + s);
								foundSet.add(catnum);
								count++;
							}
						}
					}
				}
				// Each non-null group is also looked up on its own, so one catalog number can add
				// to count several times. count therefore tallies hits, while foundSet records
				// distinct texts.
				for (int i=1; i<=gc; i++) {
					String ng = matcher.group(i);
					if (ng != null) {
						System.out.println("++ " + ng);
						if (plm.isInLexicon(ng)) {
							System.out.println("++ found:" + ng);
							foundSet.add(catnum);
							count++;
						}
					}
				}
			}
			System.out.println(catnum);
		}
		System.out.println("count:" + count + " of " + catNumList.size());
		System.out.println("Not found list\n------------------");
		for (String catnum : catNumList) {
			// foundSet holds strings, so repeated catalog-number texts share one found status.
			if (!foundSet.contains(catnum)) {
				System.out.println(catnum);
			}
		}
	}
	
	 /** Builds test suite
     *  @return a test suite
     */
    public static TestSuite suite() {
            TestSuite suite = new TestSuite();
            suite.addTest(new PhraseLookupManagerTests("testCatnumMatch"));
            return suite;
    }
	
	public static void main(String[] args) {
		junit.textui.TestRunner.run(suite());
	}
}
