/*
 * Builds a JDOM tree rooted at "sentences", with one "sentence" element per sentence holding its
 * text and a "label" child per frame element, and saveXML writes it to outFile. addPrediction
 * records predictions whose frame and ranges are already resolved. addSentenceResults picks the
 * frame, the best role per frame element and non-overlapping spans itself. Both reuse sentence
 * elements through sentElemMap, but they build its keys in different forms.
 */
package dorvefen.nlp.sp;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.util.SRLUtils;
import dorvefen.nlp.fn.xml.EligibleFramesRepository;
import dorvefen.nlp.fn.xml.FrameMan;
import dorvefen.nlp.types.Range;
import dorvefen.nlp.types.framenet.Frame;
import dorvefen.nlp.types.framenet.FrameElement;
import dorvefen.util.GenUtils;
import dorvefen.util.LogMultiplexer;

import gnu.trove.TObjectIntHashMap;
import gnu.trove.TObjectIntIterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Comment;
import org.jdom.Element;

public class RoleLabelsXMLGenerator {
	String 		outFile;
	Element		rootElem;
	FrameMan	frameMan;
	
	/**
	 * Maps a key to a sentence element already attached to rootElem, so later calls append labels
	 * to it instead of creating a second sentence.
	 */
	Map<String, Element>	sentElemMap = new HashMap<String, Element>();
	EligibleFramesRepository repository;
	
	static final LogMultiplexer _lm = LogMultiplexer.getLogger("SVMSemanticRoleLabeler");
	
	public RoleLabelsXMLGenerator(String outFile, FrameMan frameMan) {
		this.outFile = outFile;
		this.frameMan = frameMan;
		this.repository = EligibleFramesRepository.getInstance();
		rootElem = new Element("sentences");
		Comment comment = new Comment(GenUtils.prepCreatorComment(getClass().toString()));
		rootElem.addContent(comment);
	}
	
	public void addPrediction(PredictionInfo pi) {
		// Example key: docIdx 3, sentIdx 7, placeIdx 0 and "He ran." give "3:7:0:He ran.", so
		// identical text at different positions stays separate.
		String key = prepKey(pi.getSentence(), pi.getDocIdx(), pi.getSentIdx(), pi.getPlaceIdx());

		Element stElem = sentElemMap.get(key);
		if(stElem == null) {
			stElem = new Element("sentence");
			stElem.setAttribute("frame", pi.getPredictedFrame());
			String lu = pi.getPredicate() + ".v";
			stElem.setAttribute("lu", lu);
			stElem.setAttribute("docIdx", String.valueOf(pi.getDocIdx()));
			stElem.setAttribute("sentIdx", String.valueOf(pi.getSentIdx()));
			stElem.setAttribute("placeIdx", String.valueOf(pi.getPlaceIdx()));
			
			Element textElem = new Element("text");
			textElem.addContent(pi.getSentence());
			stElem.addContent(textElem);
			
			sentElemMap.put(key, stElem);
			rootElem.addContent(stElem);
		}
		
		Frame frame = frameMan.getFrame(pi.getPredictedFrame());
		for(RoleResult rr : pi.getRrList()) {
			// The range comes from the prediction's own map, keyed by frame element name; its end
			// is written unchanged, unlike in addSentenceResults.
			Range range = (Range) pi.getRangeMap().get(rr.getFrameElement());
			Element labelElem = new Element("label");
			String frameName = stElem.getAttributeValue("frame");
			stElem.addContent(labelElem);
			labelElem.setAttribute("fe", rr.getFrameElement());
			String feType = repository.getFrameElementType(frameName, rr.getFrameElement());
			labelElem.setAttribute("feType", feType);
			labelElem.setAttribute("start", String.valueOf(range.getStartIdx()));
			labelElem.setAttribute("end", String.valueOf(range.getEndIdx()));
			
			FrameElement fe = frame.findFrameElement(rr.getFrameElement());
			labelElem.setAttribute("fgColor", fe.getFgColor());
			labelElem.setAttribute("bgColor", fe.getBgColor());
			labelElem.setAttribute("score", String.valueOf(rr.getSvmOut()));
			labelElem.setAttribute("gs", String.valueOf(rr.getGsLabel()));
		}

	}
	
	public static String prepKey(String sentence, int docIdx, int sentIdx, int placeIdx) {
		StringBuilder sb = new StringBuilder();
		sb.append(docIdx).append(':').append(sentIdx).append(':');
		sb.append(placeIdx).append(':').append(sentence);
		return sb.toString();
	}
	
	public void saveXML(CharSetEncoding csEncoding) throws Exception {
		GenUtils.saveXML(rootElem, outFile, csEncoding);
	}

	public void addSentenceResults(List<SentenceResult> srList) {
		// process predicted frames
		TObjectIntHashMap frameCountMap = new TObjectIntHashMap(7);
		// Votes: each frame listed by a result's best role adds one to that frame's count; a
		// negative count read back is treated as 0 before incrementing.
		for(SentenceResult sr : srList) {
			RoleResult rr = sr.getBestPredictedRole();
			String[] frames = rr.getAllFrames();
			for(int i=0; i<frames.length; i++) {
				int count = frameCountMap.get(frames[i]);
				count = (count < 0) ? 0 : count;
				frameCountMap.put(frames[i], ++count);
			}
		}
		
		// Example: frame lists "A,B", "A" and "B,C" give A=2, B=2, C=1; the tie goes to whichever
		// of A or B the map iterates first.
		String theFrame = getMostLikelyFrame(frameCountMap);
		Frame frame = frameMan.getFrame(theFrame);
		
		// srList must be non-empty; the first result supplies the sentence text and predicate for
		// the whole list.
		SentenceResult firstSR = srList.get(0);
		Element stElem = sentElemMap.get(firstSR.getSentence());
		if(stElem == null) {
			stElem = new Element("sentence");
			stElem.setAttribute("frame", theFrame);
			String lu = firstSR.getIi().getPredicate() + ".v";
			stElem.setAttribute("lu", lu);

			Element textElem = new Element("text");
			textElem.addContent(firstSR.getSentence());
			stElem.addContent(textElem);

			sentElemMap.put(firstSR.getSentence(), stElem);
			rootElem.addContent(stElem);
		}
		
		// process predicted roles
		LinkedHashMap<String, RoleResult> feRRMap = new LinkedHashMap<String, RoleResult>(7);
		// Keeps, per frame element, the highest-scoring role that lists theFrame; an equal score
		// keeps the earlier role because the comparison is strict.
		for(Object element : srList) {
			SentenceResult sr = (SentenceResult) element;
			RoleResult rr = sr.getBestPredictedRole();
			if(rr.hasFrame(theFrame)) {
				// check if the rr is the best for this FE
				RoleResult oldRR = feRRMap.get(rr.getFrameElement());
				if(oldRR == null) {
					feRRMap.put(rr.getFrameElement(), rr);
				} else if (rr.getSvmOut() > oldRR.getSvmOut()) {
					feRRMap.put(rr.getFrameElement(), rr);
				}
			}
		}
		
		// locate the phrase range of each FE
		Map<String, Range> rangeMap = new HashMap<String, Range>(7);
		Iterator<RoleResult> iter = feRRMap.values().iterator();
		while(iter.hasNext()) {
			RoleResult rr = iter.next();
			// Character offsets of the phrase's first occurrence in the sentence, with the end
			// exclusive.
			Range range = findPhraseRange(rr, firstSR.getSentence());
			rangeMap.put(rr.getFrameElement(), range);
		}
		
		// check if some frame elements overlap; keep only the best scoring one
		List<RoleResult> rrList = new ArrayList<RoleResult>(feRRMap.size());
		// A role is kept if its span overlaps no other span, or if it outscores every role it
		// overlaps. Example: A at 0.8 overlapping B at 0.5 keeps A and drops B; at equal scores
		// neither replaces the other, so both are kept.
		for(Map.Entry<String, Range> entry : rangeMap.entrySet()) {
			Range r1 = entry.getValue();
			String fe1 = entry.getKey();
			boolean hasOverlap = false;
			RoleResult theRR = feRRMap.get(fe1);
			RoleResult best = theRR;
			for(Map.Entry<String, Range> e : rangeMap.entrySet()) {
				Range r2 = e.getValue();
				// The identity check skips only the entry itself, because each range is a separate
				// object from findPhraseRange.
				if(r1 == r2) continue;
				if(SRLUtils.overlaps(r1, r2)) {
					hasOverlap = true;
					String fe2 = e.getKey();
					RoleResult r = findBetterOne(feRRMap, fe1, fe2);
					if(best.getSvmOut() < r.getSvmOut()) best = r;
				}
			}
			
			if(!hasOverlap) {
				rrList.add(theRR);
			} else if(best == theRR){
				rrList.add(theRR);
			}
		}
		
		if(rrList.size() < feRRMap.size()) {
			_lm.warn("Overlapping FEs: " + firstSR.getSentence());
		}
		// Labels come out in rangeMap's hash order, not in feRRMap's insertion order.
		for(Iterator<RoleResult> iter1 = rrList.iterator(); iter1.hasNext();) {
			RoleResult rr = iter1.next();
			Range range = rangeMap.get(rr.getFrameElement());
			Element labelElem = new Element("label");
			// feType is looked up with the frame stored on the sentence element when that element
			// was first created.
			String frameName = stElem.getAttributeValue("frame");
			stElem.addContent(labelElem);
			labelElem.setAttribute("fe", rr.getFrameElement());
			String feType = repository.getFrameElementType(frameName, rr.getFrameElement());
			labelElem.setAttribute("feType", feType);
			labelElem.setAttribute("start", String.valueOf(range.getStartIdx()));
			// findPhraseRange returns an exclusive end, so subtracting one writes the last
			// character index: "the dog" at offset 4 gives start 4 and end 10.
			labelElem.setAttribute("end", String.valueOf(range.getEndIdx()-1));

			FrameElement fe = frame.findFrameElement(rr.getFrameElement());
			labelElem.setAttribute("fgColor", fe.getFgColor());
			labelElem.setAttribute("bgColor", fe.getBgColor());
		}
		
	}

	protected RoleResult findBetterOne(Map<String, RoleResult> feRRMap,
			String fe1, String fe2) {
		RoleResult rr1 = feRRMap.get(fe1);
		RoleResult rr2 = feRRMap.get(fe2);
		// On a tie this returns rr2, the role of fe2.
		return (rr1.getSvmOut() > rr2.getSvmOut()) ? rr1 : rr2;
	}

	protected Range findPhraseRange(RoleResult rr, String sentence) {
		String phrase = rr.getPhrase();
		// indexOf finds only the first occurrence, so a repeated phrase always maps to its
		// earliest position; the assert acts only when assertions are enabled.
		int idx = sentence.indexOf(phrase);
		assert idx != -1;
		return new Range(idx, idx+phrase.length());
	}

	protected String getMostLikelyFrame(TObjectIntHashMap frameCountMap) {
		String theFrame = null;
		// Starting at -1 lets any non-negative count win; an empty map returns null.
		int max = -1;
		for(TObjectIntIterator iter = frameCountMap.iterator(); iter.hasNext(); ) {
			iter.advance();
			if(iter.value() > max) {
				max = iter.value();
				theFrame = (String) iter.key();
			}
		}
		return theFrame;
	}
}
