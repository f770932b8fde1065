/*
 * Compares two SRL result XML files sentence by sentence and prints the differences to standard
 * output. Each sentence element becomes a SentenceResult holding its frame, lu, text and labels.
 * findDifferences walks both lists in step, pairing sentences whose text and lu match and using
 * findMatchingSR to look ahead in the second list when they do not. Paired sentences with equal
 * frames go to findLabelDiffs, which matches labels by fe name and reports missing labels or
 * differing spans.
 */
package dorvefen.nlp.tools;

import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.NumberUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Reports differences between two SRL result XML files.<br>
 */

public class SRLResultsXMLDiffRepGen {
	/**
	 * The full paths are loaded and printed in most reports; the bare file names only tag the two
	 * sides of a frame difference.
	 */
	protected String firstSRLResultXML, secondSRLResultXML, firstXML, secondXML;
	
	public SRLResultsXMLDiffRepGen(String firstSRLResultXML, String secondSRLResultXML) {
		this.firstSRLResultXML = FileUtils.adjustPath(firstSRLResultXML);
		this.secondSRLResultXML = FileUtils.adjustPath(secondSRLResultXML);
		firstXML = new File(this.firstSRLResultXML).getName();
		secondXML = new File(this.secondSRLResultXML).getName();
	}
	
	public void findDifferences() throws Exception {
		Element firstRoot = GenUtils.loadXML(firstSRLResultXML);
		Element secRoot = GenUtils.loadXML(secondSRLResultXML);
		List<SentenceResult> firstList = new ArrayList<SentenceResult>();
		List<SentenceResult> secList = new ArrayList<SentenceResult>();
		
		for (Iterator<?> it = firstRoot.getChildren("sentence").iterator(); it.hasNext();) {
			Element el = (Element) it.next();
			firstList.add(SentenceResult.fromXML(el));
		}
		for (Iterator<?> it = secRoot.getChildren("sentence").iterator(); it.hasNext();) {
			Element el = (Element) it.next();
			SentenceResult sr = SentenceResult.fromXML(el);
			secList.add(sr);
		}
		Iterator<SentenceResult> it1 = firstList.iterator();
		Iterator<SentenceResult> it2 = secList.iterator();
		// Each file must hold at least one sentence element, since the first of each is taken
		// before the loop. j stays the index of second within secList, because every it2.next() in
		// the loop is paired with j++.
		SentenceResult first = it1.next();
		SentenceResult second = it2.next();
		int i = 0, j = 0;
		int idx;
		// The loop is driven by the first file. Sentences left over in the second file after the
		// first file ends are reported after it.
		while (true) {
			// Sentences pair only when text and lu are both equal. Otherwise the second list is
			// searched from j+1; e.g. with second at index 0 and a match at index 3, entries 0, 1
			// and 2 are reported as only in the second document and second lands on index 3 with j
			// = 3.
			if (!first.text.equals(second.text) || !first.lu.equals(second.lu)) {
				idx = findMatchingSR(first, secList, j+1);
				// With no later match, the current first sentence is reported alone and the next
				// first sentence is tried against the same, unchanged second.
				if (idx == -1) {
					System.out.println("Only in the first document : " + firstSRLResultXML);
					System.out.println(first);
					if (it1.hasNext()) {
						first = it1.next();
						i++;
					} else {
						// no sentence of the first file matched the current second one
						System.out.println("Only in the second document :" + secondSRLResultXML);
						System.out.println(second);
						break;
					}
				} else {
					for (int k = j; k < idx; k++) {
						System.out.println("Only in the second document :" + secondSRLResultXML);
						System.out.println(second);
						second = it2.next();
						j++;
					}
					if (!first.frame.equals(second.frame)) {
						System.out.println("Different Frames");
						System.out.println("First (" + firstXML + ") :" + first);
						System.out.println("Second (" + secondXML + ") :" + second);
					} else {
						findLabelDiffs(first, second);
					}
					// After a pair both sides move on; once the second list is used up, second
					// stays on its last entry and later first sentences are compared against it.
					if (it1.hasNext()) {
						first = it1.next();
						if (it2.hasNext()) { second = it2.next(); j++; }
					} else {
						break;
					}
				}
			} else {
				if (!first.frame.equals(second.frame)) {
					System.out.println("Different Frames");
					System.out.println("First (" + firstXML + ") :" + first);
					System.out.println("Second (" + secondXML + ") :" + second);
				} else {
					findLabelDiffs(first, second);
				}
				i++;
				if (it1.hasNext()) {
					first = it1.next();
					if (it2.hasNext()) { second = it2.next(); j++; }
				} else {
					break;
				}
			}
		}
		// Whatever the second iterator has not yet handed out is reported once the first list
		// ends.
		while (it2.hasNext()) {
			System.out.println("Only in the second document :" + secondSRLResultXML);
			System.out.println(it2.next());
		}
	}
	
	/**
	 * Returns the first index at or after startIdx whose text and lu equal those of sr, or -1;
	 * frame and labels play no part here.
	 */
	protected int findMatchingSR(SentenceResult sr, List<SentenceResult> srList, int startIdx) {
		for (int i = startIdx; i < srList.size(); i++) {
			SentenceResult second = srList.get(i);
			if (sr.text.equals(second.text) && sr.lu.equals(second.lu)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Labels are keyed by fe name only, so two labels with the same fe in one sentence leave just
	 * the later one. A label on both sides counts as equal when start and end match; feType and
	 * colours are not compared.
	 */
	protected void findLabelDiffs(SentenceResult first, SentenceResult second) {
		Map<String, SRL> fMap = new HashMap<String, SRL>(7);
		Map<String, SRL> sMap = new HashMap<String, SRL>(7);
		for (SRL srl : first.labels) {
			fMap.put(srl.fe, srl);
		}
		for (SRL srl : second.labels) {
			sMap.put(srl.fe, srl);
		}
		for (String key : fMap.keySet()) {
			SRL firstSRL = fMap.get(key);
			if (!sMap.containsKey(key)) {
				System.out.println("Missing in second doc: " + secondSRLResultXML);
				System.out.println(firstSRL);
				continue;
			}
			SRL secondSRL = sMap.get(key);
			if (firstSRL.start == secondSRL.start && firstSRL.end == secondSRL.end) {
				continue;
			}
			System.out.println("*** Labels differ!");
			System.out.println("First: " + firstSRL);
			System.out.println("Second: " + secondSRL);
		}
		for (String key : sMap.keySet()) {
			SRL secSRL = sMap.get(key);
			if (!fMap.containsKey(key)) {
				System.out.println("Missing in first doc: " + firstSRLResultXML);
				System.out.println(secSRL);
			}
		}
	}

	public static class SentenceResult {
		String frame;
		String lu;
		String text;
		/**
		 * list of labels (SRL objects)
		 */
		List<SRL> labels = new ArrayList<SRL>(2);
		
		public static SentenceResult fromXML(Element el) {
			SentenceResult sr = new SentenceResult();
			sr.frame = el.getAttributeValue("frame");
			sr.lu = el.getAttributeValue("lu");
			sr.text = el.getChildText("text");
			List<?> children = el.getChildren("label");
			for (Iterator<?> it = children.iterator(); it.hasNext();) {
				Element child = (Element) it.next();
				sr.labels.add(SRL.fromXML(child));
			}
			return sr;
		}
		
		@Override
		public String toString() {
			StringBuffer buf = new StringBuffer();
			buf.append("SentenceResult::[");
			buf.append("lu=").append(lu);
			buf.append(",frame=").append(frame);
			buf.append("\ntext=").append(GenUtils.formatText(text, 90));
			for (SRL srl : labels) {
				buf.append("\n\t").append(srl);
			}
			buf.append(']');
			return buf.toString();
		}
	}
	
	/**
	 * SRL label
	 */
	public static class SRL {
		String fe;
		String feType;
		int start;
		int end;
		String fgColor;
		String bgColor;

		/**
		 * Joins fe, start and end with underscores; e.g. fe Agent spanning 3 to 7 gives Agent_3_7.
		 */
		public String getKey() {
			StringBuilder sb = new StringBuilder();
			sb.append(fe).append('_').append(start).append('_').append(end);
			return sb.toString();
		}
		
		/**
		 * Only start and end are parsed to numbers; the other fields keep the attribute strings as
		 * read.
		 */
		public static SRL fromXML(Element el) {
			SRL srl = new SRL();
			srl.fe = el.getAttributeValue("fe");
			srl.feType = el.getAttributeValue("feType");
			srl.start = NumberUtils.getInt(el.getAttributeValue("start"));
			srl.end = NumberUtils.getInt(el.getAttributeValue("end"));
			srl.fgColor = el.getAttributeValue("fgColor");
			srl.bgColor = el.getAttributeValue("bgColor");

			return srl;
		}
		
		@Override
		public String toString() {
			StringBuffer buf = new StringBuffer();
			buf.append("SRL::[");
			buf.append("fe=").append(fe);
			buf.append(",start=").append(start);
			buf.append(",end=").append(end);
			buf.append(']');
			return buf.toString();
		}
	}
	
	public static void main(String[] args) throws Exception {
		String wd = FileUtils.adjustPath("${home}/dev/java/qametasearch/runs/set3_fc/run1");
		String firstXML = wd + "/srl_results_fc.xml";
		String secondXML = wd + "/srl_results.xml";
		SRLResultsXMLDiffRepGen diff = new SRLResultsXMLDiffRepGen(firstXML, secondXML);
		diff.findDifferences();
	}
}
