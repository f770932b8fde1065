package dorvefen.nlp.fn.xml;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.types.PredicateFEInfo;
import dorvefen.util.GenUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jdom.Comment;
import org.jdom.Element;

/**
 * Reads labeled sentences from an "index" XML tree. The map getters key each sentence by
 * GenUtils.prepKey on the iterator, so a later sentence with the same key replaces an earlier one.
 */
public class LabeledDataXMLManager implements ILabeledSentenceReader {

	protected Element rootElem;
	
	protected CharSetEncoding csEncoding;

	public LabeledDataXMLManager (String indexXMLFile, CharSetEncoding csEncoding) throws Exception {
		this.csEncoding = csEncoding;
		this.rootElem = GenUtils.loadXML(indexXMLFile, csEncoding);
	}
	
	/**
	 * Leaves csEncoding null, so only the file constructor records the encoding used to load.
	 */
	public LabeledDataXMLManager (Element root) {
		this.rootElem = root;
	}
	
	@Override
	public Element getRootElement() {
		return rootElem;
	}
	
	public SentenceElementIterator getIterator () {
		return new SentenceElementIterator(this.rootElem);
	}
	
	@Override
	public List<Element> getSentenceElements () {
		SentenceElementIterator stIter = getIterator();
		List<Element> stElemList = new LinkedList<Element>();
		while (stIter.hasNext()) {
			Element stElem = stIter.nextStElem();
			stElemList.add(stElem);
		}
		return stElemList;
	}
	
	
	/**
	 * @param feLabel - FE Label
	 * @return Map: Key: sentence key built by GenUtils.prepKey, Value: Sentence Elem (ref to the root elem)
	 */
	public Map<String,Element> getSentenceElemMap4FE (String feLabel) {
		Map<String,Element> map = new HashMap<String,Element>();		
		SentenceElementIterator stIter = getIterator();
		EligibleFramesRepository repository = EligibleFramesRepository.getInstance();
		
		while (stIter.hasNext()) {
			Element stElem = stIter.nextStElem();
			// The key is built from the iterator right after nextStElem, so it describes the
			// sentence just returned and must not be moved past another advance.
			String key = GenUtils.prepKey (stIter);
			String frame = stElem.getAttributeValue("frame");
			// check if eligible
			if (repository.isFrameElementEligible(frame, feLabel)) {
				map.put(key,stElem);
			}
		}
			
		return map;
	}

	/**
	 * @return Map: Key: sentence key built by GenUtils.prepKey, Value: Sentence Elem (ref to the root elem)
	 */
	public Map<String,Element> getSentenceElemMap4Frames (List<String> frameNames) {
		Map<String,Element> map = new HashMap<String,Element>();
		
		// use a hashset for fast lookup
		Set<String> frameNameSet = new HashSet<String>(frameNames);
		
		SentenceElementIterator stIter = getIterator();
		EligibleFramesRepository repository = EligibleFramesRepository.getInstance();
		
		while (stIter.hasNext()) {
			Element stElem = stIter.nextStElem();
			String frame = stElem.getAttributeValue("frame");
			
			// Frames that fail the repository's eligibility check are skipped even when they are
			// named in frameNames.
			if (!repository.isFrameEligible(frame)) continue;
			
			// check if eligible
			if (frameNameSet.contains(frame)) {
				String key = GenUtils.prepKey (stIter);
				map.put(key,stElem);
			}
		}
			
		return map;
	}
	
	
	/**
	 * @return Map: Key: sentence key built by GenUtils.prepKey, Value: Sentence Elem (ref to the root elem)
	 */
	public Map<String,Element> getSentenceElemMap () {
		Map<String,Element> map = new HashMap<String,Element>();
		SentenceElementIterator stIter = getIterator();
		// The returned instance is not used; only the side effect of obtaining the singleton
		// matters here.
		EligibleFramesRepository.getInstance();
		while (stIter.hasNext()) {
			Element stElem = stIter.nextStElem();
			String key = GenUtils.prepKey (stIter);
			map.put(key,stElem);
		}
			
		return map;
	}
	
	/**
	 * Given FE label, returns a set of frames that define this FE.
	 */
	public Set<String> getFrames4FE (String feLabel, String feType) {
		
		// get set of frames containing the passed FE label 	
		Set<String> frameSet = new HashSet<String>(7);
		SentenceElementIterator stIter = this.getIterator();
		while (stIter.hasNext()) {
			Element stElem = stIter.nextStElem();
			List<?> labelElems = stElem.getChildren("label");
			for (Iterator<?> it = labelElems.iterator(); it.hasNext();) {
				Element labelElem = (Element) it.next();
				// check whether the label is the target one that we are interested in				
				String fe = labelElem.getAttributeValue("fe");	
				// Every label child must carry an "fe" attribute, since a missing one throws a
				// NullPointerException here.
				if (fe.equals(feLabel)) {
					// add the frame that defines this FE & move on
					String frame = stElem.getAttributeValue("frame");
					// The set holds each frame once, however many sentences or labels name the FE.
					// The feType argument plays no part in the match.
					frameSet.add(frame);
				}
			}
		}
		return frameSet;
	}
	
	
	/**
	 * Groups the labels by lexical unit, with one PredicateFEInfo for each "lu" value after a
	 * trailing ".v" is stripped, so "run.v" and "run" merge. The list comes out in the TreeMap's
	 * sorted key order.
	 */
	public List<PredicateFEInfo> getPredicateFEInfoList () {
		List<PredicateFEInfo> pfeiList = null;
		// Note: TreeMap is used for preserving the sorted oder
		Map <String,PredicateFEInfo> map = new TreeMap<String, PredicateFEInfo>();

		SentenceElementIterator stIter = getIterator();
		
		while (stIter.hasNext()) {
			Element stElem = stIter.nextStElem();
			String frame = stElem.getAttributeValue("frame");

			String lu = stElem.getAttributeValue("lu");
			// Every sentence must carry an "lu" attribute, or this line throws.
			lu = lu.replaceFirst("\\.v$", "");			
			PredicateFEInfo pfei = map.get(lu);
			if (pfei == null) {
				pfei = new PredicateFEInfo(lu);
				map.put(lu, pfei);
			}
			
			List<?> labelElems = stElem.getChildren("label");
			for (Iterator<?> it = labelElems.iterator(); it.hasNext();) {
				Element labelElem = (Element) it.next();
				
				// extract FE info.
				String fe = labelElem.getAttributeValue("fe");
				
				// and update pfei
				pfei.add(fe, frame);
			}
			
		}
		
		
		// create pfei list
		pfeiList = new ArrayList<PredicateFEInfo>(map.values());
		
		return pfeiList;
	}
	
	public void savePredicateFEInfoListAsXML (String xmlFile, CharSetEncoding csEncoding) throws Exception {
		Element rootElem = new Element("svm-srl-info");
		// The creator comment comes before every predicate element, so it heads the saved
		// document.
		Comment comment = new Comment(GenUtils.prepCreatorComment(this.getClass().toString()));
		rootElem.addContent(comment);

		List<PredicateFEInfo> pfeiList = getPredicateFEInfoList();
		
		for (PredicateFEInfo pfei : pfeiList) {
			Element pfeiElem = pfei.toXML();
			rootElem.addContent(pfeiElem);
		}

		GenUtils.saveXML(rootElem, xmlFile, csEncoding);
	}
}
