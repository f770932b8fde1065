/*
 * Reads an XML file of predicates and their semantic roles into frames with their frame elements,
 * and answers whether a frame or frame element may be used. The constructor loads the file and
 * calls initialize, which fills frameMap and predicateMap from each predicate's sr entries. The
 * queries and getEligiblePredicateFrameInfoList read those maps, and an element is eligible only
 * if its type, lowercased, is core, peripheral or extra-thematic. One shared instance is kept:
 * only the first getInstance(String) call reads a file, and the no-argument getInstance fails
 * until then.
 */
package dorvefen.nlp.fn.xml;

import dorvefen.nlp.types.framenet.Frame;
import dorvefen.nlp.types.framenet.FrameElement;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

public class EligibleFramesRepository {

	protected Map<String, Frame> frameMap = new HashMap<String, Frame>();
	protected Map<String, PredicateFrameInfo> predicateMap = new HashMap<String, PredicateFrameInfo>();
	protected String[] eligibleFETypes = {
		"core",
		"peripheral",
		"extra-thematic"
	};
	protected Set<String> eligibleFETypeSet = new HashSet<String>(7);

	protected static EligibleFramesRepository instance = null;

	/**
	 * A file passed after the first successful call is ignored and the existing instance is
	 * returned.
	 */
	public static synchronized EligibleFramesRepository getInstance(String svmSRLInfoXMLFile) throws Exception {
		if (instance == null) {
			instance = new EligibleFramesRepository(svmSRLInfoXMLFile);
		}
		return instance;
	}

	public static synchronized EligibleFramesRepository getInstance() {
		if (instance == null) {
			throw new RuntimeException("EligibleFramesRepository is not properly initialized!");
		}
		return instance;
	}

	protected EligibleFramesRepository(String svmSRLInfoXMLFile) throws Exception { 
		svmSRLInfoXMLFile = FileUtils.adjustPath(svmSRLInfoXMLFile);
		Element rootElem = GenUtils.loadXML(svmSRLInfoXMLFile);
		initialize(rootElem);
		for (int i = 0; i < eligibleFETypes.length; i++) {
			eligibleFETypeSet.add(eligibleFETypes[i]);
		}
	} 

	/**
	 * Expects root children named predicate with an lu attribute, each holding sr children with an
	 * fe attribute, an optional type (Core when absent) and frame children naming frames. Each
	 * frame name gets one Frame with ID "-1", shared by every predicate that names it. An element
	 * name already in a frame keeps its first type, so a later sr giving another type for the same
	 * frame and name has no effect.
	 */
	protected void initialize(Element rootElem) {
		List<?> predElemList = rootElem.getChildren("predicate");
		for (Iterator<?> it = predElemList.iterator(); it.hasNext(); ) {
			Element predElem = (Element)it.next();
			String predicate = predElem.getAttributeValue("lu");
			PredicateFrameInfo pfi = predicateMap.get(predicate);
			if (pfi == null) {
				pfi = new PredicateFrameInfo(predicate);
				predicateMap.put(predicate, pfi);
			}
			List<?> srList = predElem.getChildren("sr");
			for (Iterator<?> it2 = srList.iterator(); it2.hasNext(); ) {
				Element srElem = (Element)it2.next();
				String feName = srElem.getAttributeValue("fe");
				String type = "Core";
				if (srElem.getAttribute("type") != null) {
					type = srElem.getAttributeValue("type");
				}
				String[] frameNames = getFrameNames(srElem);
				for (int i = 0; i < frameNames.length; i++) {
					Frame frame = frameMap.get(frameNames[i]);
					if (frame == null) {
						frame = new Frame("-1", frameNames[i], frameNames[i]);
						frameMap.put(frameNames[i], frame);
					}
					pfi.addFrame(frame);
					FrameElement fe = frame.findFrameElement(feName);
					if (fe == null) {
						fe = new FrameElement("-1", feName);
						fe.setCoreType(type);
						frame.addFrameElement(fe);
					}
				}
			}
		}
	}

	/**
	 * One entry per frame child, text trimmed, in document order.
	 */
	protected String[] getFrameNames(Element srElem) {
		List<?> frameElemList = srElem.getChildren("frame");
		String[] frameNames = new String[frameElemList.size()];
		int i = 0;
		for (Iterator<?> it = frameElemList.iterator(); it.hasNext(); ) {
			Element frameElem = (Element)it.next();
			frameNames[i++] = frameElem.getTextTrim();
		}
		return frameNames;
	}

	public boolean isFrameEligible(String frameName) {
		return frameMap.get(frameName) != null;
	}

	/**
	 * Returns copies: each predicate gets new frames holding only elements of eligible type, and
	 * frames left with no elements are dropped. A predicate with no frames left is still listed.
	 * The result is sorted by predicate name rather than map order.
	 */
	public List<PredicateFrameInfo> getEligiblePredicateFrameInfoList() {
		List<PredicateFrameInfo> pfiList = new ArrayList<PredicateFrameInfo>(predicateMap.size());
		for (String predicate : predicateMap.keySet()) {
			PredicateFrameInfo pfi = predicateMap.get(predicate);
			PredicateFrameInfo npfi = new PredicateFrameInfo(predicate);
			List<Frame> frames = pfi.getFrames();
			for (Frame frame : frames) {
				if (!frameMap.containsKey(frame.getName())) {
					continue;
				}
				Frame nf = filterIneligibleFrameElements(frame);
				if (nf.getFrameElements().isEmpty()) {
					continue;
				}
				npfi.addFrame(nf);
			}
			pfiList.add(npfi);
		}
		Collections.sort(pfiList, new Comparator<PredicateFrameInfo>() {
			@Override
			public int compare(PredicateFrameInfo o1, PredicateFrameInfo o2) {
				return o1.predicate.compareTo(o2.predicate);
			}   });
		return pfiList;
	}

	/**
	 * Copies the ID, name and abbreviation, plus each eligible element's type and colours, into
	 * new objects, so filtering leaves the shared frames unchanged.
	 */
	protected Frame filterIneligibleFrameElements(Frame f) {
		Frame nf = new Frame(f.getID(), f.getName(), f.getAbbrev());
		for (FrameElement fe : f.getFrameElements()) {
			if (isFrameElementEligible(f.getName(), fe.getName())) {
				FrameElement nfe = new FrameElement(fe.getID(), fe.getName());
				nfe.setCoreType(fe.getCoreType());
				nfe.setFgColor(fe.getFgColor());
				nfe.setBgColor(fe.getBgColor());
				nf.addFrameElement(nfe);
			}
		}
		return nf;
	}

	/**
	 * Checks the type the caller gives, not the stored one. It returns true when that type,
	 * lowercased, is eligible and the frame has an element of that name, whatever type was read
	 * from the file.
	 */
	public boolean isFrameElementEligible(String frameName, String feName, String feType) {
		feType = feType.toLowerCase();
		if (!eligibleFETypeSet.contains(feType)) {
			return false;
		} 
		Frame frame = frameMap.get(frameName);
		if (frame == null) {
			return false;
		}
		FrameElement fe = frame.findFrameElement(feName);
		if (fe == null) {
			return false;
		}
		return true;
	}

	/**
	 * Uses the stored type, so an element read with the default Core passes as "core".
	 */
	public boolean isFrameElementEligible(String frameName, String feName) {
		Frame frame = frameMap.get(frameName);
		if (frame == null) {
			return false;
		}
		FrameElement fe = frame.findFrameElement(feName);
		if (fe == null) {
			return false;
		}
		return eligibleFETypeSet.contains(fe.getCoreType().toLowerCase());
	}

	/**
	 * Null when the frame or element is unknown; otherwise the type as read, Core when the file
	 * gave none.
	 */
	public String getFrameElementType(String frameName, String feName) {
		Frame frame = frameMap.get(frameName);
		if (frame == null) {
			return null;
		}
		FrameElement fe = frame.findFrameElement(feName);
		if (fe == null) {
			return null;
		}
		return fe.getCoreType();
	}

	/**
	 * Frames of one predicate keyed by name in insertion order. addFrame keeps the first frame
	 * given for a name, and getFrames returns a new list over the same frame objects.
	 */
	public static class PredicateFrameInfo {
		protected String predicate;
		protected Map<String, Frame> frameMap = new LinkedHashMap<String, Frame>(3);

		public PredicateFrameInfo(String predicate) { 
			this.predicate = predicate;
		}

		public void addFrame(Frame frame) {
			Frame f = frameMap.get(frame.getName());
			if (f == null) {
				frameMap.put(frame.getName(), frame);
			}
		}

		public String getPredicate() {
			return predicate;
		}

		public List<Frame> getFrames() {
			return new ArrayList<Frame>(frameMap.values());
		}

		public Frame getFrame(String frameName) {
			return frameMap.get(frameName);
		}
	}
}
