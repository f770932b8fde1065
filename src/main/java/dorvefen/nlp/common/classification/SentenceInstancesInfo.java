/*
 * Groups all instances found in one sentence with its document, sentence and place indices,
 * predicate and frame. It is read from a "sentence" XML element through either a StAX cursor or a
 * JDOM tree; the "text" child gives the sentence and each "instance" child is parsed by
 * InstanceInfo, which must yield a phrase range with non-negative ends. equals and hashCode use
 * the three indices, the predicate and the sentence text, while getKey uses the indices and
 * predicate; the instance list takes no part in either. sortInstanceList reorders the list in
 * place by phrase start.
 */
package dorvefen.nlp.common.classification;

import dorvefen.util.Assertion;
import dorvefen.util.NumberUtils;
import dorvefen.util.XMLUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.jdom.Element;

public class SentenceInstancesInfo implements Serializable {
	
	private static final long serialVersionUID = -5069696859928632717L;
	protected String sentence;
	protected int docIdx;
	protected int sentIdx;
	protected int placeIdx;
	protected String predicate;
	protected String frame;
	
	/**
	 * Only added to, never replaced; getInstList returns this live list.
	 */
	protected List<InstanceInfo> instList = new ArrayList<InstanceInfo>(5);

	public SentenceInstancesInfo() {
		
	}
	
	public SentenceInstancesInfo(String sentence, int docIdx, int sentIdx,
			int placeIdx, String predicate, String frame) {
		this.sentence = sentence;
		this.docIdx = docIdx;
		this.sentIdx = sentIdx;
		this.placeIdx = placeIdx;
		this.predicate = predicate;
		this.frame = frame;
	}
	
	public SentenceInstancesInfo(String sentence) {
		this.sentence = sentence;
	}

	/**
	 * Build an instance from XML element.
	 * @param reader XMLStreamReader
	 * @return SentenceInstancesInfo object
	 */
	public static SentenceInstancesInfo fromXML(XMLStreamReader reader) throws XMLStreamException {
		// The reader must be positioned on the start tag of a "sentence" element, which the
		// assertion checks.
		SentenceInstancesInfo si = new SentenceInstancesInfo();
		String tagName = reader.getName().getLocalPart();
		Assertion.assertTrue(tagName.equals("sentence"));
		Map<String, String> attrMap = new HashMap<String, String>(11);
    	XMLUtils.getAttributes(reader, attrMap);
    	si.docIdx = XMLUtils.getAttrInt("docIdx", attrMap);
    	si.sentIdx = XMLUtils.getAttrInt("sentIdx", attrMap);
    	si.placeIdx = XMLUtils.getAttrInt("placeIdx", attrMap);
    	if ( attrMap.containsKey("frame") )
    		si.frame = attrMap.get("frame");
    	// Read without a presence check, so a missing attribute leaves predicate null, as in the
    	// JDOM reader.
    	si.predicate = attrMap.get("predicate");
		// Runs until the "sentence" end tag or the end of the stream, whichever comes first.
		int event = reader.next();
		boolean finished = false;
		while (true) {
			switch (event) {
			case XMLStreamReader.START_ELEMENT:
				tagName = reader.getName().getLocalPart();
				if (tagName.equals("text")) {
					si.sentence = XMLUtils.getText(reader); 
				} else if (tagName.equals("instance")) {
					// InstanceInfo.fromXML consumes events up to its own "instance" end tag, so
					// this loop continues after that element.
					InstanceInfo ii = InstanceInfo.fromXML(reader);
					// Each instance must come with a phrase range whose start and end are both at
					// least 0, so every instance element needs a phrase child carrying these
					// attributes.
					Assertion.assertTrue( ii.getPhraseRange().getStartIdx() >= 0 && ii.getPhraseRange().getEndIdx() >= 0 );
					si.instList.add(ii);
				}
				break;
			case XMLStreamReader.END_ELEMENT:
				tagName = reader.getName().getLocalPart();
				if (tagName.equals("sentence") ) {
					finished = true;
				}
				break;
			}
			if (finished || !reader.hasNext())
				break;
			event = reader.next();
		}
		return si;
		
	}
	
	/**
	 * Build an instance from XML element.
	 * @param elem XML element
	 * @return SentenceInstanceInfo
	 */
	public static SentenceInstancesInfo fromXML(Element elem) {
		SentenceInstancesInfo si = new SentenceInstancesInfo();
		if ( elem.getAttribute("frame") != null )
			si.frame = elem.getAttributeValue("frame"); 
		// Unlike frame and predicate, the three index attributes are parsed with no presence
		// check.
		si.docIdx = NumberUtils.getInt( elem.getAttributeValue("docIdx") );
		si.sentIdx = NumberUtils.getInt( elem.getAttributeValue("sentIdx") );
		si.placeIdx = NumberUtils.getInt( elem.getAttributeValue("placeIdx") );
		if ( elem.getAttribute("predicate") != null ) 
			si.predicate = elem.getAttributeValue("predicate");
		
		// The text child's content is trimmed here, and the field is null when there is no text
		// child.
		si.sentence = elem.getChildTextTrim("text");
		List<?> instElemList = elem.getChildren("instance");
		for (Object instObj : instElemList) {
			Element instElem = (Element) instObj;
			InstanceInfo ii = InstanceInfo.fromXML(instElem);
			Assertion.assertTrue( ii.getPhraseRange().getStartIdx() >= 0 && ii.getPhraseRange().getEndIdx() >= 0 );
			si.instList.add(ii);
		}
		return si;
	}
	
	/**
	 * Sort all instances by their start Range
	 */
	public void sortInstanceList() {
		// Collections.sort is stable, so instances with the same start keep their prior order;
		// every instance needs a non-null range.
		Collections.sort(instList, new Comparator<InstanceInfo>() {
			public int compare(InstanceInfo o1, InstanceInfo o2) {
				// Subtracting starts orders ascending: starts 3 and 7 give -4, so the instance at
				// 3 comes first.
				return o1.getPhraseRange().getStartIdx() - o2.getPhraseRange().getStartIdx();
			}
		});
	}

	public String getFrame() {
		return frame;
	}

	public List<InstanceInfo> getInstList() {
		return instList;
	}

	public String getSentence() {
		return sentence;
	}
	
	/**
	 * Find an instance by its instance id, or null if not found
	 * 
	 * @param instIdx instance id
	 * @return InstanceInfo object or null
	 */
	public InstanceInfo findInstance(int instIdx) {
		// Linear scan returning the first instance with that index, or null when none matches.
		for ( InstanceInfo ii : instList ) {
			if ( ii.instanceIdx == instIdx )
				return ii;
		}
		return null;
	}
	
	/**
	 * Returns the same field as getPredicate.
	 */
	public String findPredicate() {
		return predicate;
	}
	
	public void setSentence(String sentence) {
		this.sentence = sentence;
	}
	
	public void setFrame(String frame) {
		this.frame = frame;
	}
	
	public void addInstance(InstanceInfo ii) {
		instList.add(ii);
	}

	public int getDocIdx() {
		return docIdx;
	}

	public int getSentIdx() {
		return sentIdx;
	}

	public int getPlaceIdx() {
		return placeIdx;
	}

	public String getPredicate() {
		return predicate;
	}
	
	/**
	 * For docIdx 2, sentIdx 5, placeIdx 0 and predicate "run" this gives "2:5:0:run"; a null
	 * predicate appears as the text "null". The sentence text is not part of the key, though
	 * equals compares it.
	 */
	public String getKey() {
		StringBuilder sb = new StringBuilder();
		sb.append(docIdx).append(':').append(sentIdx).append(':').append(placeIdx).append(':').append(predicate);
		return sb.toString();
	}
	
	public void setPredicate(String predicate) {
		this.predicate = predicate;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(100);
		sb.append("SentenceInstancesInfo::[");
		sb.append("docIdx:").append(docIdx);
		sb.append(",sentIdx:").append(sentIdx);
		sb.append(",placeIdx:").append(placeIdx);
		sb.append(",predicate:").append(predicate);
		sb.append(",# of instances:").append(instList.size());
		sb.append(']');
		return sb.toString();
	}

	@Override
	public int hashCode() {
		// Mixes the same five fields that equals compares, so equal objects get equal hashes.
		final int prime = 31;
		int result = 1;
		result = prime * result + docIdx;
		result = prime * result + placeIdx;
		result = prime * result
				+ ((predicate == null) ? 0 : predicate.hashCode());
		result = prime * result + sentIdx;
		result = prime * result
				+ ((sentence == null) ? 0 : sentence.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match is required, so a subclass instance never equals a base instance.
		if (getClass() != obj.getClass())
			return false;
		SentenceInstancesInfo other = (SentenceInstancesInfo) obj;
		if (docIdx != other.docIdx)
			return false;
		if (placeIdx != other.placeIdx)
			return false;
		if (predicate == null) {
			if (other.predicate != null)
				return false;
		} else if (!predicate.equals(other.predicate))
			return false;
		if (sentIdx != other.sentIdx)
			return false;
		if (sentence == null) {
			if (other.sentence != null)
				return false;
		} else if (!sentence.equals(other.sentence))
			return false;
		return true;
	}
	
	
}
