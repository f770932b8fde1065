/*
 * Represents one classified constituent: its term span in a sentence, its class label, a score and
 * the feature elements that describe it, along with conversion to and from XML. Two writers, JDOM
 * and StAX, and two matching readers use an hrdi element with instIdx, class, s and e attributes,
 * a cons child and one ft child per element. The sentence context and the score are not written;
 * readers take the context as a parameter and leave the score at 0.
 */
package dorvefen.nlp.common.classification.feature;

import dorvefen.util.Assertion;
import dorvefen.util.NumberUtils;
import dorvefen.util.XMLUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.jdom.Element;

public class HRDataInstance implements Serializable {
	private static final long serialVersionUID = 1L;
	private int instanceIdx;	
	private String constituent;
	private String classLabel;
	private List<DIElement> elements;
	private SentenceContext sentenceCtx;
	private int startTermIdx;
	private int endTermIdx;
	/**
	 * Not part of either XML form; changed only through setScore.
	 */
	private float score;
	
	public HRDataInstance(int instanceIdx, String constituent,
			   String classLabel, int numEls,
			   SentenceContext sentenceCtx, int startTermIdx, int endTermIdx){
		this.instanceIdx = instanceIdx;		
		this.constituent = constituent;
		this.classLabel = classLabel;
		this.sentenceCtx = sentenceCtx;
		this.startTermIdx = startTermIdx;
		this.endTermIdx = endTermIdx;
		elements = new ArrayList<DIElement>(numEls);
	}
	
	public void addElement(DIElement die){
		elements.add(die);
	}
	
	public int getInstanceIdx() {
		return instanceIdx;
	}

	public String getConstituent() {
		return constituent;
	}

	public String getClassLabel() {
		return classLabel;
	}

	public List<DIElement> getElements() {
		return elements;
	}

	public SentenceContext getSentenceCtx() {
		return sentenceCtx;
	}
	
	public int getStartTermIdx() {
		return startTermIdx;
	}

	public int getEndTermIdx() {
		return endTermIdx;
	}

	
	/**
	 * Identifies the instance by document, sentence, place and term span; for example, doc 3,
	 * sentence 12, place 0 and terms 4 to 6 give 3:12:0:4:6.
	 */
	public String getKey(){
		StringBuilder sb = new StringBuilder();
		sb.append(this.sentenceCtx.getDocIdx()).append(':').append(this.sentenceCtx.getSentIdx());
		sb.append(':').append(this.sentenceCtx.getPlaceIdx());
		sb.append(':').append(this.startTermIdx).append(':').append(this.endTermIdx);
		return sb.toString();
	}
	
	/**
	 * Builds the element in memory; the StAX overload below writes the same layout without
	 * building a tree.
	 */
	public Element toXml(){
		Element el = new Element("hrdi");
		el.setAttribute("instIdx", String.valueOf(this.instanceIdx));
		el.setAttribute("class", this.classLabel);
		el.setAttribute("s", String.valueOf(this.startTermIdx));
		el.setAttribute("e", String.valueOf(this.endTermIdx));
		Element ce = new Element("cons");
		ce.setText(constituent);
		el.addContent(ce);
		for(DIElement die : elements){
			el.addContent(die.toXml());
		}
		return el;
	}
	
	public void toXml(XMLStreamWriter writer) throws XMLStreamException{
		writer.writeStartElement("hrdi");
		writer.writeAttribute("instIdx", String.valueOf(this.instanceIdx));
		writer.writeAttribute("class", this.classLabel);
		writer.writeAttribute("s", String.valueOf(this.startTermIdx));
		writer.writeAttribute("e", String.valueOf(this.endTermIdx));
		XMLUtils.writeElem(writer, "cons", this.constituent);
		// A null element list produces an hrdi with only its cons child.
		if(elements != null){
			for(DIElement die : elements){
				writeDIElement(writer, die);
			}
		}
		writer.writeEndElement();//hrdi;
	}

	
	protected void writeDIElement(XMLStreamWriter writer, DIElement die) throws XMLStreamException{
		writer.writeStartElement("ft");
		writer.writeAttribute("name", die.getName());
		// Written as DIElement.toXml writes it, which is what the readers read.
		writer.writeAttribute("val", die.getValue());
		writer.writeAttribute("idx", String.valueOf(die.getIdx()));
		writer.writeAttribute("fidx", String.valueOf(die.getfIdx()));
		// other is written only when set, and the stream reader treats the mere presence of the
		// attribute as the flag.
		if (die.getOther() == DIElement.YES) {
			writer.writeAttribute("other", "Y");
		}
		writer.writeEndElement();//ft
	}

	
	@SuppressWarnings("unchecked")
	public static HRDataInstance fromXml(Element el, SentenceContext sc){
		HRDataInstance hrdi = null;
		// Numeric attributes are parsed with NumberUtils.getInt, and the element list is sized to
		// the number of ft children.
		int instIdx = NumberUtils.getInt(el.getAttributeValue("instIdx"));
		String classLabel = el.getAttributeValue("class");
		int startTermIdx = NumberUtils.getInt(el.getAttributeValue("s"));
		int endTermIdx = NumberUtils.getInt(el.getAttributeValue("e"));		
		String constituent = el.getChildText("cons");
		List<Object> children = el.getChildren("ft");
		hrdi = new HRDataInstance(instIdx, constituent, classLabel, children.size(),
				   sc, startTermIdx, endTermIdx);
		for(Object o : children){
			Element ce = (Element)o;
			DIElement die = DIElement.fromXml(ce);
			hrdi.addElement(die);
		}
		return hrdi;		
	}
	
	public static HRDataInstance fromXml(XMLStreamReader reader, SentenceContext context) 
			throws XMLStreamException{
		HRDataInstance hrdi = null;
		// The reader must be positioned on the hrdi start tag. Its attributes are read before any
		// child because attrMap is reused for the ft elements later.
		String tagName = reader.getName().getLocalPart();
		Assertion.assertTrue(tagName.equals("hrdi"));
		Map<String, String> attrMap = new HashMap<String, String>(11);
		XMLUtils.getAttributes(reader, attrMap);
		// Events are walked until the matching hrdi end tag or the end of the stream, whichever
		// comes first.
		int event = reader.next();
		boolean finished = false;
		while(true){
			switch(event){
			case XMLStreamConstants.START_ELEMENT:
				tagName = reader.getName().getLocalPart();
				// The instance is created only when cons is met, so cons must come before every
				// ft, as both writers emit it; with no cons the method returns null.
				if(tagName.equals("cons")){
					String text = XMLUtils.getText(reader);
					// The list starts with capacity 1 and grows as ft elements are added.
					hrdi = new HRDataInstance(XMLUtils.getAttrInt("instIdx", attrMap), text,
							attrMap.get("class"), 1, context, XMLUtils.getAttrInt("s", attrMap),
							XMLUtils.getAttrInt("e", attrMap));
				}else if(tagName.equals("ft")){
					// The map is cleared for every "ft", so attributes such as "other" do not carry
					// over from earlier elements.
					attrMap.clear();
					XMLUtils.getAttributes(reader, attrMap);
					// An other attribute sets the flag to 1 whatever its value.
					byte other = 0;
					if(attrMap.containsKey("other")){
						other = 1;
					}
					DIElement die = new DIElement(attrMap.get("name"), attrMap.get("val"), XMLUtils.getAttrInt("idx", attrMap),
										XMLUtils.getAttrInt("fidx", attrMap), other);
					hrdi.addElement(die);
				}
				break;
			case XMLStreamConstants.END_ELEMENT:
				tagName = reader.getName().getLocalPart();
				// Other end tags, such as those of cons and ft, are passed over; only the hrdi end
				// tag stops the loop.
				if(tagName.equals("hrdi")){
					finished = true;
				}				
				break;
			}		
			if(finished){
				break;
			}else if(reader.hasNext()){
				event = reader.next();
			}else{
				break;
			}
		}
		return hrdi;
	}
	

	public float getScore() {
		return score;
	}

	public void setScore(float score) {
		this.score = score;
	}

	/**
	 * Shows the constituent, label and index, then one element per tab-indented line.
	 */
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("[cons:").append(this.constituent);
		sb.append(",class:").append(this.classLabel);
		sb.append(",instIdx:").append(this.instanceIdx);
		for(DIElement die : elements){
			sb.append("\n\t").append(die.toString());
		}
		sb.append(']');
		return sb.toString();
	}

}
