/*
 * Scores semantic role labels from a tagger against gold-standard annotations and writes the
 * result as an HTML report with coloured spans and precision, recall and F1. The constructor loads
 * both labeled data sets into AnnotatedSentence lists. It then creates one result bucket per frame
 * and frame element pair from the predicate info file, and pairs each gold sentence with a
 * fuzzy-matched tagged sentence. prepHTMLReport walks the pairs in gold order. For each pair,
 * createSentenceAsHTML scores the labels into the shared counters and buckets, and
 * prepAnnotatedSentence renders them. The counters are never reset, so run prepHTMLReport once per
 * instance, then call shutdown to shut down the Lemmanizer.
 */
package dorvefen.nlp.sp;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.util.SRLUtils;
import dorvefen.nlp.fn.srledit.SRLEditorHelper;
import dorvefen.nlp.morph.Lemmanizer;
import dorvefen.nlp.types.AnnotatedSentence;
import dorvefen.nlp.types.PredicateFEInfo;
import dorvefen.nlp.types.framenet.FrameElement;
import dorvefen.nlp.types.framenet.LabelAnnotation;
import dorvefen.util.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.jdom.Element;

/**
 * This class prepares results of the classification as an HTML file.
 * 
 */
public class SRLClassificationResultManager {
	protected String goldStandardIndexFile;
	protected String srlTaggedIndexFile;
	protected Lemmanizer lemmanizer;
	/**
	 * Counters are doubles so that the precision, recall and F1 divisions in prepHTMLReport are
	 * floating point; they accumulate over every createSentenceAsHTML call.
	 */
	protected double numFP = 0;
	protected double numFN = 0;
	protected double numCorrect = 0;
	/**
	 * Total gold labels in sentences that have gold labels, reported as "# of NEs"; it is the
	 * denominator base for nothing but display.
	 */
	protected double numGood = 0;
	/**
	 * Grows only for type 4, which createSentenceAsHTML assigns only when matchMode is neither
	 * EXACT_MATCH_ONLY nor ALLOW_PARTIAL_MATCH.
	 */
	protected double numOverlap = 0;
	
	protected List<AnnotatedSentence> gsASList;
	protected List<AnnotatedSentence> taggedASList;
	/**
	 * Insertion order follows the gold list; the value is null when no tagged sentence matched.
	 */
	protected Map<AnnotatedSentence, AnnotatedSentence> pairedMap;
	/**
	 * Consulted during rendering to give a colour to any label that has none.
	 */
	protected Map<String, FrameElement> feColorMap;
	/**
	 * Keys are frame name + "_" + frame element name; the constructor creates every bucket and
	 * createSentenceAsHTML adds scored labels to them.
	 */
	protected Map<String, ClassificationResult> crMap = new HashMap<String, ClassificationResult>(7);
	
	public static final int EXACT_MATCH_ONLY = 1;
	public static final int ALLOW_PARTIAL_MATCH = 2;

	/**
	 * Decides how tagged labels overlapping an unmatched gold label are scored; defaults to exact
	 * matching.
	 */
	protected int matchMode = EXACT_MATCH_ONLY;

	/**
	 * Style values are bit flags combined with OR and tested with AND in prepAnnotation.
	 */
	public static final int STYLE_NONE = 0;
	public static final int STYLE_ITALIC = 1;
	public static final int STYLE_UNDERLINE = 2;

	public SRLClassificationResultManager(String goldStandardIndexFile,
			String srlTaggedIndexFile, String svmSRLInfoFile) throws Exception {
		// pairSentences reads both sentence lists and crMap is needed before scoring, so the
		// loading steps must stay ahead of the pairing at the end.
		this.goldStandardIndexFile = FileUtils.adjustPath(goldStandardIndexFile);
		this.srlTaggedIndexFile = FileUtils.adjustPath(srlTaggedIndexFile);
		this.lemmanizer = SRLUtils.prepLemmanizer();
		SRLEditorHelper gsHelper = new SRLEditorHelper(lemmanizer);
		gsHelper.loadLabeledData(goldStandardIndexFile);

		// we will not be editing the tagged data but we can reuse the helper
		SRLEditorHelper taggedHelper = new SRLEditorHelper(lemmanizer);
		taggedHelper.loadLabeledData(srlTaggedIndexFile);

		List<Element> stElems = gsHelper.getSentenceElemList();
		this.gsASList = new ArrayList<AnnotatedSentence>(stElems.size());
		// The same index, -1, is passed for every sentence of both lists.
		int docIdx = -1;
		for (Element stElem : stElems) {
			AnnotatedSentence as = AnnotatedSentence.fromXMLRelaxed(docIdx,
					stElem);
			this.gsASList.add(as);
		}

		stElems = taggedHelper.getSentenceElemList();
		this.taggedASList = new ArrayList<AnnotatedSentence>(stElems.size());
		for (Element stElem : stElems) {
			AnnotatedSentence as = AnnotatedSentence.fromXMLRelaxed(docIdx,
					stElem);
			this.taggedASList.add(as);
		}

		// nlp.properties supplies the path of the XML file that maps frame elements to colours.
		Properties props = FileUtils.loadProperties("nlp.properties");
		String feColorMapXML = FileUtils.adjustPath( props.getProperty("srleditor.fecolormap.file"));
		this.feColorMap = SRLUtils.loadFEColorMap(feColorMapXML);

		// be eager
		stElems = null;
		
		Map<String, PredicateFEInfo> pfeiMap = SRLUtils.prepPredicateFEInfoMap(svmSRLInfoFile);
		
		// initialize classification result map
		for(PredicateFEInfo pfei : pfeiMap.values()) {
			for(Map.Entry<String, Set<String>> entry : pfei.getFeFrameMap().entrySet()) {
				String feName = entry.getKey();
				Set<String> frameSet = entry.getValue();
				for(String frameName : frameSet) {
					// For example frame "Arrest" and element "Suspect" give key "Arrest_Suspect";
					// a pair seen under several predicates keeps its first bucket.
					String key = frameName + "_" + feName;
					ClassificationResult cr = crMap.get(key);
					if (cr == null) {
						crMap.put(key, new ClassificationResult(frameName, feName));
					}
				}
			}
		}

		this.pairedMap = pairSentences();
	}
	
	/**
	 * Orders each gold sentence's labels, finds its fuzzy match among the tagged sentences and,
	 * when one exists, orders that sentence's labels and normalizes the gold sentence against it;
	 * both sentences are changed in place.
	 */
	protected Map<AnnotatedSentence, AnnotatedSentence> pairSentences() {
		Map<AnnotatedSentence, AnnotatedSentence> pairMap = new LinkedHashMap<AnnotatedSentence, AnnotatedSentence> ();
		int matchCount = 0;
		for(Iterator<AnnotatedSentence> it = gsASList.iterator(); it.hasNext();) {
			AnnotatedSentence as = it.next();
			as.orderLabels();
			AnnotatedSentence taggedAS = as.findFuzzyMatching(taggedASList);
			if (taggedAS != null) {
				taggedAS.orderLabels();
				// match up the boundaries of each semantic role label 
				as.normalize(taggedAS);
			}
			pairMap.put(as, taggedAS);
			if (taggedAS != null) {
				matchCount++;
			}
		}
		
		System.out.println("Match count: " + matchCount + " Total pairs: "
				+ pairMap.size() + " gold standard sentence count: " + gsASList.size());
		return pairMap;
	}
	
	/**
	 * Emits one list item per pair, then the totals, micro-averaged scores and one table row per
	 * crMap key, and saves the page as Latin-1.
	 */
	public void prepHTMLReport(String htmlFile) throws IOException {
		StringBuffer buf = new StringBuffer(4096);
		buf.append("<html>\n<body>\n<ol>\n");
		int count = 1;
		for(Map.Entry<AnnotatedSentence, AnnotatedSentence> entry : pairedMap.entrySet()) {
			AnnotatedSentence gsAS = entry.getKey();
			AnnotatedSentence taAS = entry.getValue();
			
			String htmlPart = createSentenceAsHTML(gsAS, taAS, count);
			buf.append("\n<li>").append(htmlPart).append("</li>\n");
			System.out.println("count:"+count);
			count++;
		}
		buf.append("</ol>\n");
		buf.append("<hr><b>Num Correct: " + numCorrect + " # of NEs:" + numGood
				+ " # FP: " + numFP + " # FN: " + numFN + " # Overlap: "
				+ numOverlap + "</b>");
		
		// micro statistics
		double precision = numCorrect/(numCorrect + numFP);
		// Example: 8 correct, 2 FP and 4 FN give precision 0.8, recall 8/12 ≈ 0.667 and F1 ≈
		// 0.727; with no correct and no FP the double division 0/0 yields NaN.
		double recall = numCorrect/(numCorrect + numFN);
		double F1 = 2*precision*recall/(precision + recall);
		buf.append("<br><b>Overall Precision: " +  precision +
				" Recall: " + recall + " F1: " + F1 + "</b>\n");
		
		buf.append("<table>");
		buf.append("<tr><td>Entity Type</td><td>Precision</td><td>Recall</td> <td>F1</td> </tr>");
		List<String> keys = new ArrayList<String>(crMap.keySet());
		// HashMap order is unspecified, so sorting gives the table a fixed alphabetical row order.
		Collections.sort(keys);
		for(Iterator<String> iter = keys.iterator(); iter.hasNext();) {
			String key = iter.next();
			ClassificationResult cr = crMap.get(key);
			buf.append(cr.getSummaryRow());
		}
		buf.append("</table>");
		buf.append("</body>\n</html>\n");
		
		String text = buf.toString();
		FileUtils.saveText(text, htmlFile, CharSetEncoding.LATIN1);
	}

	public void shutdown() {
		if (lemmanizer != null) {
			lemmanizer.shutdown();
		}
	}


	/**
	 * Role label info types: 1 correct, 2 false positive, 3 false negative,
	 * 4 overlapping.
	 */
	protected String createSentenceAsHTML(AnnotatedSentence gsAS,
			AnnotatedSentence taggedAS, int sentenceNo) {
		// Handles four cases: no labels on either side returns the plain sentence; labels on both
		// sides are aligned; tagged-only labels all count as false positives; gold-only labels all
		// count as false negatives. The four conditions cover every combination, so the final
		// throw is not reached.
		if (gsAS.getLabels() == null
				&& (taggedAS == null || taggedAS.getLabels() == null)) {
			// return original sentence
			return gsAS.getSentence();
		} else if (gsAS.getLabels() != null && taggedAS != null
				&& taggedAS.getLabels() != null) {

			// prepare classification info
			// first normalize the labels
			// prepare a list of role labels
			gsAS.adjustLabelBoundaries();
			taggedAS.adjustLabelBoundaries();
			List<RoleLabelInfo> rliList = new ArrayList<RoleLabelInfo>(5);

			RoleLabelInfo rli = null;
			LabelAnnotation prevGSRL = null;
			// Walks the gold labels in order. Tagged labels lying between the previous gold label
			// and this one are collected as false positives; for an unmatched gold label, those
			// that overlap it are scored by the match mode.
			for (int i = 0; i < gsAS.getLabels().length; i++) {
				LabelAnnotation gsRL = gsAS.getLabels()[i];
				// Looks for a tagged label corresponding to this gold label; null means no match,
				// which sends the gold label to the false negative path.
				LabelAnnotation taggedRL = taggedAS.findClosestMatch(gsRL,
						gsAS.getSentence());
				if (taggedRL != null) {
					List<LabelAnnotation> rlBeforeList = taggedAS
							.getSRLabelsBefore(gsRL, taggedRL, prevGSRL);
					for (LabelAnnotation la : rlBeforeList) {
						rliList.add(new RoleLabelInfo(la,
								2, false));
					}
					// A matched gold label is recorded rather than its tagged twin, so the
					// rendered span keeps the gold boundaries.
					rliList.add(new RoleLabelInfo(gsRL,
							1, true));
				} else {
					List<LabelAnnotation> rlBeforeList = taggedAS
							.getSRLabelsBefore(gsRL, null, prevGSRL);
					for (LabelAnnotation la : rlBeforeList) {
						// Tagged labels overlapping the unmatched gold label are scored by
						// matchMode; the gold label itself is still a false negative. For gold
						// [5,20) and tagged [8,20) in partial mode, this adds one correct and one
						// false negative.
						if (SRLUtils.overlaps(gsRL.getStartIdx(),
								gsRL.getEndIdx(), la.getStartIdx(),
								la.getEndIdx())) {
							if (matchMode == EXACT_MATCH_ONLY) {
								rliList.add(new RoleLabelInfo(la,
										2, false));
							} else if (matchMode == ALLOW_PARTIAL_MATCH) {
								rliList.add(new RoleLabelInfo(la,
										1, false));
							} else {
								rliList.add(new RoleLabelInfo(la,
										4, false));
							}
						} else {
							rliList.add(new RoleLabelInfo(la, 2,
									false));
						}
					}
					rliList.add(new RoleLabelInfo(gsRL,
							3, true));
				}
				prevGSRL = gsRL;
			}

			// finally add any tagged role label after the last role label
			if (!rliList.isEmpty()) {
				// Each loop pass ends by adding a gold entry, so the last element is the last gold
				// label and the remaining tagged labels are looked up after it.
				rli = rliList.get(rliList.size() - 1);
				// extra tagged role labels after the last role label
				List<LabelAnnotation> afterList = taggedAS
						.getSRLabelsAfter(rli.la);
				for (LabelAnnotation la : afterList) {
					rliList.add(new RoleLabelInfo(la, 2,
							false));
				}
			} else if (taggedAS.getLabels() != null) {
				// all tagged role labels are extra
				for (int i = 0; i < taggedAS.getLabels().length; i++) {
					// Reached only when the gold label array is empty, so every tagged label is
					// extra.
					LabelAnnotation la = taggedAS.getLabels()[i];
					rliList.add(new RoleLabelInfo(la, 2,
							false));
				}
			}

			// All gold labels are counted here, whatever the match mode.
			numGood += gsAS.getLabels().length;
			for (Iterator<RoleLabelInfo> it = rliList.iterator(); it.hasNext();) {
				rli = it.next();
				if (rli.type == 1) {
					numCorrect++;
				} else if (rli.type == 2) {
					numFP++;
				} else if (rli.type == 3) {
					numFN++;
				} else if (rli.type == 4) {
					numOverlap++;
				}
				
				String key = rli.la.getFrame() +  "_" + rli.la.getFrameElement();
				ClassificationResult cr = crMap.get(key);
				// Unlike the one-sided branches, which skip unknown keys, this branch throws;
				// every scored frame and element pair must come from the predicate info file.
				if (cr == null) {
					throw new RuntimeException("Not a recognized role label:" + key);
				}
				cr.addRoleLabelInfo(rli);
			}

			// Sorting by start offset lets prepAnnotatedSentence render left to right; the
			// subtraction is safe because offsets are non-negative.
			Collections.sort(rliList, new Comparator<RoleLabelInfo>() {

				@Override
				public int compare(RoleLabelInfo rli1, RoleLabelInfo rli2) {
					return rli1.la.getStartIdx() - rli2.la.getStartIdx();
				}
			});

			return prepAnnotatedSentence(rliList, gsAS.getSentence(), sentenceNo);
		} else if (gsAS.getLabels() == null && taggedAS != null
				&& taggedAS.getLabels() != null) {
			// tagged count statistics as not-gold
			taggedAS.adjustLabelBoundaries();
			// prepare a list of role labels
			List<RoleLabelInfo> rliList = new ArrayList<RoleLabelInfo>(
					taggedAS.getLabels().length);

			for (int i = 0; i < taggedAS.getLabels().length; i++) {
				LabelAnnotation la = taggedAS.getLabels()[i];
				RoleLabelInfo rli = new RoleLabelInfo(la, 2, false);
				rliList.add(rli);
				numFP++;
				ClassificationResult cr = crMap.get(la.getFrame() + "_" + la.getFrameElement());
				if (cr != null) {
					cr.addRoleLabelInfo(rli);
				}
			}
			return prepAnnotatedSentence(rliList, gsAS.getSentence(), sentenceNo);
		} else if (gsAS.getLabels() != null
				&& (taggedAS == null || taggedAS.getLabels() == null)) {
			// The gold-only case adds to numGood but never to numCorrect, so these labels lower
			// recall.
			gsAS.adjustLabelBoundaries();
			// count gold standard
			numGood += gsAS.getLabels().length;

			// prepare a list of role labels
			List<RoleLabelInfo> rliList = new ArrayList<RoleLabelInfo>(
					gsAS.getLabels().length);
			for (int i = 0; i < gsAS.getLabels().length; i++) {
				LabelAnnotation la = gsAS.getLabels()[i];
				RoleLabelInfo rli = new RoleLabelInfo(la, 3, true);
				rliList.add(rli);
				numFN++;
				ClassificationResult cr = crMap.get(la.getFrame() + "_" + la.getFrameElement());
				if (cr != null) {
					cr.addRoleLabelInfo(rli);
				}
			}
			return prepAnnotatedSentence(rliList, gsAS.getSentence(), sentenceNo);
		}
		throw new RuntimeException("Should not be reached!");
	} // createSentenceAsHTML

	/**
	 * Expects a non-empty list sorted by start offset. offset tracks how far the sentence text has
	 * been emitted, and entries ending at or before it are skipped.
	 */
	protected String prepAnnotatedSentence(List<RoleLabelInfo> rliList,
			String sentence, int sentenceNo) {
		StringBuffer buf = new StringBuffer(100);
		RoleLabelInfo rli = rliList.get(0);
		// take care of letters before the first label
		buf.append(sentence.substring(0, rli.la.getStartIdx()));

		int i = 0;
		int offset = rli.la.getStartIdx();
		while (i < rliList.size()) {
			rli = rliList.get(i);
			if (offset >= rli.la.getEndIdx()) {
				i++;
				continue;
			}

			RoleLabelInfo nextRLI;
			if (i + 1 < rliList.size()) {
				nextRLI = rliList.get(i + 1);
				// Adjacent overlapping entries are drawn together. The golden one plays the gold
				// role; if neither is golden, the next entry does. Missing colours are filled from
				// feColorMap first.
				if (rli.overlaps(nextRLI)) {
					// show both and break if necessary
					LabelAnnotation gsRL = null;
					LabelAnnotation other = null;
					if (rli.golden) {
						gsRL = rli.la;
						other = nextRLI.la;
					} else {
						gsRL = nextRLI.la;
						other = rli.la;
					}
					if (!gsRL.hasColor()) {
						System.err.println("No color for "
								+ gsRL.getFrameElement() + " for frame "
								+ gsRL.getFrame());
						String[] colors = SRLUtils.getColorsForFrameElement(
								gsRL.getFrame(), gsRL.getFrameElement(),
								feColorMap);
						gsRL.setFgColor(colors[0]);
						gsRL.setBgColor(colors[1]);
					}
					if (!other.hasColor()) {
						System.err.println("No color for "
								+ other.getFrameElement() + " for frame "
								+ other.getFrame());
						String[] colors = SRLUtils.getColorsForFrameElement(
								other.getFrame(), other.getFrameElement(),
								feColorMap);
						other.setFgColor(colors[0]);
						other.setBgColor(colors[1]);
					}

					prepOverlapAnnotation(gsRL, other, buf, sentence, sentenceNo);
					// Rendering resumes after the later of the two end offsets.
					int endIdx = -1;
					if (gsRL.getEndIdx() > other.getEndIdx()) {
						endIdx = gsRL.getEndIdx();
					} else {
						endIdx = other.getEndIdx();
					}
					// add any remaining text after the overlapping labels
					offset = prepBetweenRoleLabels(rliList, sentence, buf,
							i + 1, endIdx, sentenceNo);
					// Both entries are consumed, which is why prepBetweenRoleLabels was given i +
					// 1, so that it looks past the pair.
					i += 2;

					continue;
				}
			}

			LabelAnnotation rl = rli.la;
			if (!rl.hasColor()) {
				System.err.println("No color for " + rl.getFrameElement()
						+ " for frame " + rl.getFrame());
				String[] colors = SRLUtils.getColorsForFrameElement(
						rl.getFrame(), rl.getFrameElement(), feColorMap);
				rl.setFgColor(colors[0]);
				rl.setBgColor(colors[1]);
			}
			String fgColor = rl.getFgColor();
			String bgColor = rl.getBgColor();
			// Tagged entries are italic and correct entries are underlined; a tagged correct entry
			// under partial matching gets both, value 3.
			int styleBitMap = STYLE_NONE;
			if (!rli.golden) {
				styleBitMap |= STYLE_ITALIC; // italics for classified label
			}

			if (rli.type == 1) {
				styleBitMap |= STYLE_UNDERLINE; // mark correct with underline
			}

			int endIdx = rli.la.getEndIdx();
			String subStr = sentence.substring(rli.la.getStartIdx(), endIdx);
			prepAnnotation(fgColor, bgColor, buf, subStr, styleBitMap);
			offset = prepBetweenRoleLabels(rliList, sentence, buf, i, endIdx,  sentenceNo);
			i++;
		} // while i < ranges

		return buf.toString();
	}

	/**
	 * Appends a space and the text between endIdx and the next entry's start, then returns the new
	 * offset. Example: endIdx 10 and next start 15 append text [10,15) and return 15. A next entry
	 * starting at or before endIdx is logged and endIdx is returned; after the last entry, the
	 * rest of the sentence is appended.
	 */
	protected int prepBetweenRoleLabels(List<RoleLabelInfo> rliList,
			String sentence, StringBuffer buf, int i, int endIdx, int sentenceNo) {
		RoleLabelInfo rli = null;
		if (i + 1 < rliList.size()) {
			rli = rliList.get(i + 1);
			int newStartIdx = rli.la.getStartIdx();
			if (endIdx < newStartIdx) {
				buf.append(' ').append(sentence.substring(endIdx, newStartIdx));
				return newStartIdx;
			} else {
				System.out.println("Sentence No: " + sentenceNo + " - " + rli.la);
				return endIdx;
			}
		} else {
			buf.append(' ').append(sentence.substring(endIdx));
			return sentence.length();
		}
	}

	/**
	 * This method does not handle nested cases which occur when the gs role
	 * label starts within the predicted boundary and at endIdx it goes beyond
	 * the classified role label boundary.
	 * 
	 * <pre>
	 *  gsRL XXXX 
	 *       V---------
	 *       5 best Nuevo coaches/Coaches of the Year Tab Baldwin and Mike Holovak 
	 *              ---------------------------------------------------V
	 *  rl   XXXXXXXXX
	 *           ---------------------V
	 *           coaches/Coaches of the Year Tab Baldwin and
	 * </pre>
	 * 
	 * @param gsRL
	 *            GS
	 * @param other
	 *            either the predicted or other one
	 * @param buf
	 *            result
	 * @param sentence
	 *            as raw text
	 */
	public static void prepOverlapAnnotation(LabelAnnotation gsRL,
			LabelAnnotation other, StringBuffer buf, String sentence, int sentenceNo) {
		String fgColor;
		String bgColor;
		String subStr;
		// When gold starts first, the text is split into pieces. Gold [5,20) and other [10,30)
		// give a plain gold prefix [5,10) and a shared part [10,20) in the other label's colours,
		// italic and underlined when frame and element agree. The other label's tail [20,30) is
		// italic.
		if (gsRL.getStartIdx() < other.getStartIdx()) {
			// a part of it is not overlapping
			fgColor = gsRL.getFgColor();
			bgColor = gsRL.getBgColor();
			subStr = sentence.substring(gsRL.getStartIdx(),
					other.getStartIdx());
			prepAnnotation(fgColor, bgColor, buf, subStr, STYLE_NONE);

			// do the overlapping region in italics
			int styleBitMap = STYLE_ITALIC;

			if (gsRL.getFrame().equals(other.getFrame())
					&& gsRL.getFrameElement().equals(other.getFrameElement())) {
				styleBitMap |= STYLE_UNDERLINE; // mark matched with underline
			}

			fgColor = other.getFgColor(); // follow rli color if overlapping
			bgColor = other.getBgColor();

			subStr = sentence.substring(other.getStartIdx(), gsRL.getEndIdx());
			prepAnnotation(fgColor, bgColor, buf, subStr, styleBitMap);

			// do the remaining part
			if (other.getEndIdx() > gsRL.getEndIdx()) {
				fgColor = other.getFgColor(); // follow rli color if
				// overlapping
				bgColor = other.getBgColor();

				subStr = sentence
						.substring(gsRL.getEndIdx(), other.getEndIdx());
				prepAnnotation(fgColor, bgColor, buf, subStr, STYLE_ITALIC);
			}
		} else {
			// a part of it is not overlapping
			fgColor = other.getFgColor();
			bgColor = other.getBgColor();
			subStr = sentence.substring(other.getStartIdx(),
					gsRL.getStartIdx());
			prepAnnotation(fgColor, bgColor, buf, subStr, STYLE_NONE);

			fgColor = gsRL.getFgColor();
			bgColor = gsRL.getBgColor();
			subStr = sentence
					.substring(gsRL.getStartIdx(), other.getEndIdx());
			prepAnnotation(fgColor, bgColor, buf, subStr, STYLE_UNDERLINE);

			// do the remaining part
			if (gsRL.getEndIdx() > other.getEndIdx()) {
				fgColor = gsRL.getFgColor();
				bgColor = gsRL.getBgColor();
				subStr = sentence
						.substring(other.getEndIdx(), gsRL.getEndIdx());
				prepAnnotation(fgColor, bgColor, buf, subStr, STYLE_NONE);
			}
		}
	} // prepOverlapAnnotation

	public static void prepAnnotation(String fgColor, String bgColor,
			StringBuffer buf, String label, int styleBitMap) {
		// Example: styleBitMap 3 adds both the italic and the underline declarations; 0 adds only
		// the closing semicolon.
		buf.append(" <span style=' color: ").append(fgColor);
		buf.append("; background-color: ");
		buf.append(bgColor);
		if (styleBitMap == STYLE_NONE) {
			buf.append(";");
		} else {
			buf.append(';');
			if ((styleBitMap & STYLE_ITALIC) > 0) {
				buf.append(" font-style: italic; ");
			}

			if ((styleBitMap & STYLE_UNDERLINE) > 0) {
				buf.append(" text-decoration:underline;");
			}
		}
		buf.append(" '>");
		buf.append(label);
		buf.append("</span>");
	} // prepAnnotation

	public static void main(String[] args) throws Exception {
		String rootDir = FileUtils.adjustPath("${home}/dev/java/qametasearch/runs");
		String goldStandardIndexFile = "common/finished_framenet_train_index.xml";
		String srlTaggedIndexFile = "run1/srl_results.xml";
		goldStandardIndexFile = rootDir + "/" + goldStandardIndexFile;
		srlTaggedIndexFile = rootDir + "/" + srlTaggedIndexFile;
		String svmSRLInfoFile = rootDir + "/run1/pfei_list.xml";
		String htmlFile = rootDir + "/run1/srl_class_results.html";
		SRLClassificationResultManager srl = null;
		// The finally block shuts down the Lemmanizer even when loading or reporting throws.
		try {
			srl = new SRLClassificationResultManager(goldStandardIndexFile,
					srlTaggedIndexFile, svmSRLInfoFile);
			srl.prepHTMLReport(htmlFile);
		} finally {
			if (srl != null) {
				srl.shutdown();
			}
		}
	} // main

}
