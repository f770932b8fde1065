/*
 * Checks that sentences shared by a training and a test instance-map XML produce the same
 * features. checkIfSame reports test sentence texts missing from training and the reverse. Then,
 * for each training sentence also present in test, it matches instances by phrase; where their
 * predicates agree, it compares their ft feature elements by name through checkIfEqual and prints
 * each mismatch. Repeated sentence texts or phrases on the test side collapse to the last element.
 */
package dorvefen.nlp.util;

import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

public class SanityCheckUtils {

	public static void checkIfSame(String trainDI2XMLMapFile, String testDI2XMLMapFile) throws Exception {
		Element trRoot = GenUtils.loadXML(trainDI2XMLMapFile);
		Element tsRoot = GenUtils.loadXML(testDI2XMLMapFile);

		List<?> trSentElems = trRoot.getChildren("sentence");
		List<?> tsSentElems = tsRoot.getChildren("sentence");

		// Training texts are only needed for membership tests, so a set is enough.
		Set<String> uniqSentenceSet = new HashSet<String>();
		Iterator<?> trSentIt = trSentElems.iterator();
		while (trSentIt.hasNext()) {
			Element e = (Element) trSentIt.next();
			String pt = e.getChildTextTrim("text");
			uniqSentenceSet.add(pt);
		}

		Map<String, Element> testUniqSentenceMap = new HashMap<String, Element>();
		Iterator<?> tsSentIt = tsSentElems.iterator();
		while (tsSentIt.hasNext()) {
			Element e = (Element) tsSentIt.next();
			String pt = e.getChildTextTrim("text");
			// A later test sentence with the same text replaces the earlier one here.
			testUniqSentenceMap.put(pt, e);
		}

		System.out.println("trSentElems: " + trSentElems.size() + " tsSentElems: " + tsSentElems.size());
		int count = 0;
		for (Iterator<String> it = testUniqSentenceMap.keySet().iterator(); it.hasNext();) {
			String testPT = it.next();
			if (!uniqSentenceSet.contains(testPT)) {
				System.out.println(testPT);
				count++;
			}
		}
		System.out.println("# sentences in testing missing from training: " + count);

		System.out.println("\nTesting missing sentences:");
		for (Iterator<String> uniqIt = uniqSentenceSet.iterator(); uniqIt.hasNext();) {
			String pt = uniqIt.next();
			if (!testUniqSentenceMap.containsKey(pt))
				System.out.println(pt);
		}

		System.out.println("____________________________________________________________");
		// Walks the training elements rather than the set, so a repeated training sentence is
		// compared again against the single stored test element.
		trSentIt = trSentElems.iterator();
		while (trSentIt.hasNext()) {
			Element e = (Element) trSentIt.next();
			String pt = e.getChildTextTrim("text");
			if (!testUniqSentenceMap.containsKey(pt))
				continue;

			List<?> instElems = e.getChildren("instance");
			Element testSentElem = testUniqSentenceMap.get(pt);
			Map<String, Element> testInstMap = prepInstanceMap(testSentElem);
			Iterator<?> instIt = instElems.iterator();
			while (instIt.hasNext()) {
				Element instElem = (Element) instIt.next();
				String phrase = instElem.getChildTextTrim("phrase");
				Element testInstElem = testInstMap.get(phrase);
				// Every training phrase is expected among the test instances of the same sentence.
				Assertion.assertNotNull(testInstElem);
				// Instances are compared only when their predicate features agree; others are
				// passed over without output.
				if (checkIfSamePredicate(instElem, testInstElem)) {
					boolean ok = checkIfEqual(instElem, testInstElem);
					if (!ok) {
						System.out.println(":: " + pt);
						System.out.println("******* Instance mismatch: " + phrase);
					}
				}
			}
		}
	}

	/**
	 * Indexes a sentence's instances by trimmed phrase text; a repeated phrase keeps the last
	 * instance.
	 */
	public static Map<String, Element> prepInstanceMap(Element sentElem) {
		Map<String, Element> map = new HashMap<String, Element>(17);
		List<?> instElems = sentElem.getChildren("instance");
		Iterator<?> instIt = instElems.iterator();
		while (instIt.hasNext()) {
			Element instElem = (Element) instIt.next();
			String phrase = instElem.getChildTextTrim("phrase");
			map.put(phrase, instElem);
		}
		return map;
	}

	/**
	 * Compares the trimmed text of each instance's ft child whose name attribute is 'predicate'.
	 */
	public static boolean checkIfSamePredicate(Element trInstElem, Element tsInstElem) {
		Element trFtElem = findChildWithAttribute(trInstElem, "ft", "name", "predicate");
		Element tsFtElem = findChildWithAttribute(tsInstElem, "ft", "name", "predicate");
		return trFtElem.getTextTrim().equals(tsFtElem.getTextTrim());
	}

	/**
	 * Returns the first matching child, or null; a child lacking the attribute never matches
	 * because attrValue is the receiver of equals.
	 */
	public static Element findChildWithAttribute(Element parent, String childName, String attrName, String attrValue) {
		List<?> children = parent.getChildren(childName);
		Iterator<?> it = children.iterator();
		while (it.hasNext()) {
			Element e = (Element) it.next();
			String value = e.getAttributeValue(attrName);
			if (attrValue.equals(value))
				return e;
		}
		return null;
	}

	/**
	 * Requires equal feature counts, then checks each training feature against the test feature of
	 * the same name, stopping at the first mismatch.
	 */
	public static boolean checkIfEqual(Element trInstElem, Element tsInstElem) {
		List<?> children = tsInstElem.getChildren("ft");
		List<?> trFTElems = trInstElem.getChildren("ft");
		Assertion.assertEquals(children.size(), trFTElems.size());
		Map<String, Element> testFTMap = new HashMap<String, Element>();
		Iterator<?> tsIt = children.iterator();
		while (tsIt.hasNext()) {
			Element e = (Element) tsIt.next();
			testFTMap.put(e.getAttributeValue("name"), e);
		}

		Iterator<?> trFTIt = trFTElems.iterator();
		while (trFTIt.hasNext()) {
			Element trFTElem = (Element) trFTIt.next();
			String name = trFTElem.getAttributeValue("name");
			Element e = testFTMap.get(name);
			Assertion.assertNotNull(e);
			String idx = trFTElem.getAttributeValue("idx");
			String fIdx = trFTElem.getAttributeValue("fIdx");
			String value = trFTElem.getTextTrim();
			// A mismatch is a differing fIdx or text, or a differing idx for any feature but
			// 'distance'; e.g. 'distance' with idx 3 against 5 but equal fIdx and text still
			// passes.
			if ((!name.equals("distance") && !(idx.equals(e.getAttributeValue("idx"))))
					|| !(fIdx.equals(e.getAttributeValue("fIdx"))) || !(value.equals(e.getTextTrim()))) {
				System.out.println("Feature mismatch: " + name + "  train value: " + value + " test value:"
						+ e.getTextTrim());
				return false;
			}
		}
		return true;
	}

	public static void main(String[] args) throws Exception {
		String rootDir = FileUtils.adjustPath(
				"${home}/dev/java/qametasearch/runs/run1");
		String trainDI2XMLMapFile = rootDir + "/training_di2xml_map.xml";
		String testDI2XMLMapFile = rootDir + "/test_di2xml_map.xml";
		checkIfSame(trainDI2XMLMapFile, testDI2XMLMapFile);
	}
}
