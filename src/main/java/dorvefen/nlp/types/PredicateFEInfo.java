/*
 * Records, for one predicate, which frame elements occur in which frames, plus a type label for
 * each element and frame pair. add and fromXML fill a sorted map from each element to its set of
 * frames, filter prunes that map, and the query methods read it. The element list and the
 * key-to-frame map are caches built from the map's content at their first use, so later calls to
 * add do not reach them. toXML and fromXML convert to and from a JDOM element.
 */
package dorvefen.nlp.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jdom.Element;

public class PredicateFEInfo implements Serializable {

	private static final long serialVersionUID = -4990794751139018803L;

	protected String predicate;
	/**
	 * Sorted by element name, so toXML and getFrameElements list elements alphabetically; the
	 * frame sets are hash sets with no set order.
	 */
	protected Map<String, Set<String>> feFrameMap = new TreeMap<String, Set<String>>();
	protected List<String> feList;
	protected Map<String, FrameElementTypeInfo> feTypeMap =
			new HashMap<String, FrameElementTypeInfo>();
	/**
	 * Maps a frame name whose whitespace runs are replaced by underscores to the frame name
	 * itself, for example "Cause motion" to "Cause_motion".
	 */
	protected Map<String, String> frameKey2FrameMap;

	public PredicateFEInfo(String predicate) {
		this.predicate = predicate;
	}

	/**
	 * A repeated element and frame pair changes nothing, because the frames are kept in a set.
	 */
	public void add(String fe, String frame) {
		Set<String> frameSet = feFrameMap.get(fe);
		if (frameSet == null) {
			frameSet = new HashSet<String>(3);
			feFrameMap.put(fe, frameSet);
		}

		frameSet.add(frame);
	}

	/**
	 * Removes each frame not in allowedFrameSet, then drops any element left with no frames;
	 * dropped elements are also removed from the cached element list, if it has been built.
	 */
	public void filter(Set<String> allowedFrameSet) {
		Set<String> droppedFESet = new HashSet<String>();
		Iterator<Map.Entry<String,Set<String>>> it = feFrameMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String,Set<String>> entry = it.next();
			String fe = entry.getKey();
			Set<String> frameSet = entry.getValue();
			Iterator<String> it2 = frameSet.iterator();
			while (it2.hasNext()) {
				String frame = it2.next();
				if (!allowedFrameSet.contains(frame))
					it2.remove();
			}
			
			if (frameSet.isEmpty()) {
				droppedFESet.add(fe);
				it.remove();
			}
		}
		
		if (!droppedFESet.isEmpty()) {
			if (feList != null) {
				Iterator<String> it1 = feList.iterator();
				while (it1.hasNext()) {					
					String fe = it1.next();
					if (droppedFESet.contains(fe))
						it1.remove();
				}
				
				Iterator<String> it2 = droppedFESet.iterator();				
				while (it2.hasNext()) {
					String droppedFE = it2.next();
					feTypeMap.remove(droppedFE);
				}
			}
		}
		
	}

	public List<String> getFrameElements4Frame(String frame) {
		List<String> feList = new ArrayList<String>(5);
		for (Map.Entry<String, Set<String>> entry : feFrameMap.entrySet()) {
			String fe = entry.getKey();
			Set<String> frameSet = entry.getValue();
			if (frameSet.contains(frame))
				feList.add(fe);
		}
		return feList;
	}

	/**
	 * Looks up by the key that addFETypeInfo builds, for example "Agent" and "Motion" give
	 * "Agent_Motion"; returns null when no type was recorded for that pair.
	 */
	public String getFrameElementType(String feName,String frameName) {
		String key = feName+'_'+frameName;
		FrameElementTypeInfo feti = feTypeMap.get(key);
		if (feti == null)
			return null;
		return feti.feType;
	}
	
	public Map<String, Set<String>> getFeFrameMap() {
		return feFrameMap;
	}

	/**
	 * The element must have been added, as frameSet is used without a null check; frames are
	 * joined with commas in the set's iteration order.
	 */
	public String getFrames(String frameElem) {
		Set<String> frameSet = feFrameMap.get(frameElem);
		StringBuffer buf = new StringBuffer();
		for (Iterator<String> iter = frameSet.iterator(); iter.hasNext();) {
			String frame = iter.next();
			buf.append(frame);
			if (iter.hasNext())
				buf.append(",");
		}
		return buf.toString();
	}

	public List<String> getUniqueFrames() {
		Set<String> uniqSet = new HashSet<String>();
		for (Iterator<Set<String>> iter = feFrameMap.values().iterator(); iter
				.hasNext();) {
			Set<String> frameSet = iter.next();
			for (String frame : frameSet) {
				uniqSet.add(frame);
			}
		}
		return new ArrayList<String>(uniqSet);
	}

	public boolean hasFrameElement(String frameElem) {
		return feFrameMap.get(frameElem) != null;
	}

	public boolean hasFrameWithKey(String frameKey) {
		ensureFrame2KeyMapExists();
		return frameKey2FrameMap.containsKey(frameKey);
	}

	/**
	 * Built only once, from the frames present at the first lookup.
	 */
	protected void ensureFrame2KeyMapExists() {
		if (frameKey2FrameMap == null) {
			frameKey2FrameMap = new HashMap<String, String>(19);
			List<String> uniqFrameList = getUniqueFrames();
			for (String frame : uniqFrameList) {
				frameKey2FrameMap.put(frame.replaceAll("\\s+", "_"), frame);
			}
		}
	}

	public String getFrameWithKey(String frameKey) {
		ensureFrame2KeyMapExists();
		return frameKey2FrameMap.get(frameKey);
	}

	/**
	 * Returns the list of frame elements.
	 * 
	 * @return list of frame elements
	 */
	public List<String> getFrameElements() {
		// Cached on first call, so elements added afterwards do not appear in the returned list.
		if (feList == null) {
			feList = new ArrayList<String>(feFrameMap.keySet());
		}
		return feList;
	}

	/**
	 * Returns the predicate (A.K.A Lexical Unit).
	 * 
	 * @return predicate
	 */
	public String getPredicate() {
		return predicate;
	}

	protected void addFETypeInfo(FrameElementTypeInfo feti) {
		String key = feti.feName + "_" + feti.frameName;
		feTypeMap.put(key, feti);
	}

	/**
	 * Writes one sr child per element holding one frame child per frame; no type attribute is
	 * written, so reading this output back with fromXML gives every pair the type "Core".
	 */
	public Element toXML() {
		Element pfeiElem = new Element("predicate");
		pfeiElem.setAttribute("lu", predicate);
		for (Map.Entry<String, Set<String>> entry : feFrameMap.entrySet()) {
			String fe = entry.getKey();
			Set<String> frameSet = entry.getValue();
			Element srElem = new Element("sr");
			srElem.setAttribute("fe", fe);
			pfeiElem.addContent(srElem);
			for (Iterator iter = frameSet.iterator(); iter.hasNext();) {
				String frame = (String) iter.next();
				Element frmElem = new Element("frame");
				frmElem.addContent(frame);
				srElem.addContent(frmElem);
			}
		}
		return pfeiElem;
	}

	public static PredicateFEInfo fromXML(Element elem) {
		String predicate = elem.getAttributeValue("lu");
		PredicateFEInfo pfei = new PredicateFEInfo(predicate);
		List srElems = elem.getChildren("sr");
		Element srElem;
		Iterator iter = srElems.iterator(), it;
		List fetiList = new ArrayList();
		while (iter.hasNext()) {
			srElem = (Element) iter.next();
			String fe = srElem.getAttributeValue("fe");
			// An sr element without a type attribute gives its pairs the type "Core".
			String type = "Core";
			if (srElem.getAttribute("type")!=null)
				type = srElem.getAttributeValue("type");
			List frmElems = srElem.getChildren("frame");
			Element frmElem;
			for (it = frmElems.iterator(); it.hasNext();) {
				frmElem = (Element) it.next();
				String frame = frmElem.getTextTrim();
				pfei.add(fe, frame);

				FrameElementTypeInfo feti = new FrameElementTypeInfo(fe,
						frame, type);
				fetiList.add(feti);
			}
		}

		// Type records are stored only after every sr element has been read, one per element and
		// frame pair.
		FrameElementTypeInfo feti;
		for (it = fetiList.iterator(); it.hasNext();) {
			feti = (FrameElementTypeInfo) it.next();
			pfei.addFETypeInfo(feti);
		}

		return pfei;
	}

	public static class FrameElementTypeInfo implements Serializable {

		private static final long serialVersionUID = 1L;

		String feName;
		String frameName;
		String feType;

		public FrameElementTypeInfo(String feName, String frameName,
				String feType) {
			this.feName = feName;
			this.frameName = frameName;
			this.feType = feType;
		}

		public String getFeName() {
			return feName;
		}

		public String getFrameName() {
			return frameName;
		}

		public String getFeType() {
			return feType;
		}
	}

}
