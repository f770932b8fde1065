/*
 * Holds the document, sentence and place indices plus the sentence text for one place mention, and
 * converts it to and from XML. The JDOM pair, toXml() and fromXml(Element), builds or reads a
 * whole "sentence-di-set" element. The StAX pair works on a stream, and its writer emits only the
 * three attributes and the "sentence" child, so the caller opens and closes the enclosing element.
 * getKey joins the three indices with colons, e.g. 3, 7 and 2 give "3:7:2".
 */
package dorvefen.nlp.common.classification.feature;

import dorvefen.util.Assertion;
import dorvefen.util.NumberUtils;
import dorvefen.util.XMLUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.XMLEvent;

import org.jdom.Element;

public class SentenceContext implements Serializable
{
    private static final long serialVersionUID = 1L;
    private int docIdx;
    private int sentIdx;
    private int placeIdx;
    private String sentence;
    
    public SentenceContext(int docIdx, int sentIdx, int placeIdx, String sentence)
    {
        super();
        this.docIdx = docIdx;
        this.sentIdx = sentIdx;
        this.placeIdx = placeIdx;
        this.sentence = sentence;        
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
    
    public String getSentence() {
        return sentence;
    }
    
    /**
     * Two contexts with the same three indices get the same key even when their sentence text
     * differs.
     */
    public String getKey()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(docIdx).append(':')
          .append(sentIdx).append(':')
          .append(placeIdx);
        return sb.toString();
    }
    
    public Element  toXml() 
    {
        // The element name must match the tag that the streaming fromXml asserts, or stream-read
        // data built from this element will be rejected.
        Element el = new Element("sentence-di-set");
        el.setAttribute("docIdx", String.valueOf(docIdx));
        el.setAttribute("sentIdx", String.valueOf(sentIdx));
        el.setAttribute("placeIdx", String.valueOf(placeIdx));
        
        Element sel = new Element("sentence");
        sel.setText(sentence);
        el.addContent(sel);
        
        return el;
    }
    
    /**
     * StAX only accepts attributes straight after a start tag, so this must be called right after
     * the caller writes the "sentence-di-set" start element and before any other content.
     */
    public void toXml(XMLStreamWriter writer) throws XMLStreamException
    {
        writer.writeAttribute("docIdx", String.valueOf(docIdx));
        writer.writeAttribute("sentIdx", String.valueOf(sentIdx));
        writer.writeAttribute("placeIdx", String.valueOf(placeIdx));
        XMLUtils.writeElem(writer, "sentence", sentence);        
    }
    
    public static SentenceContext fromXml(Element e)
    {
        SentenceContext sc = null;
        
        int docIdx = NumberUtils.getInt(
                e.getAttributeValue("docIdx"));
        int sentIdx = NumberUtils.getInt(
                e.getAttributeValue("sentIdx"));
        int placeIdx = NumberUtils.getInt(
                e.getAttributeValue("placeIdx"));
        // The sentence text is trimmed here, so leading or trailing whitespace is lost on a JDOM
        // round trip; without a "sentence" child the sentence is null.
        String sentence = e.getChildTextTrim("sentence");
        
        sc = new SentenceContext(docIdx, sentIdx, placeIdx, sentence);            
        return sc;
    }
    
    public static SentenceContext fromXml(XMLStreamReader reader) throws XMLStreamException
    {
        SentenceContext sc = null;
        
        // The reader must sit on the "sentence-di-set" start tag when called, since the attributes
        // are read from the current event before the reader advances.
        String tagName = reader.getName().getLocalPart();
        Assertion.assertTrue(tagName.equals("sentence-di-set"));
        
        Map<String, String> attrMap = new HashMap<String, String>(11);
        XMLUtils.getAttributes(reader, attrMap);
        int docIdx = XMLUtils.getAttrInt("docIdx", attrMap);
        int sentIdx = XMLUtils.getAttrInt("sentIdx", attrMap);
        int placeIdx = XMLUtils.getAttrInt("placeIdx", attrMap);
        
        
        // Steps through events until the "sentence" child has been read or a "sentence" end tag is
        // met; the scan also stops when the stream runs out.
        int event = reader.next();
        boolean finished = false;
        while (true)
        {
            switch (event)
            {
                case XMLEvent.START_ELEMENT:
                    tagName = reader.getName().getLocalPart();
                    if (tagName.equals("sentence"))
                    {
                        String sentence = XMLUtils.getText(reader);
                        sc = new SentenceContext(docIdx, sentIdx, placeIdx, sentence);                        
                        // getText leaves the reader on the "sentence" end tag
                        finished = true;
                    }
                    break;
                    
                case XMLEvent.END_ELEMENT:
                    tagName = reader.getName().getLocalPart();
                    if (tagName.equals("sentence"))
                    {
                        finished = true;
                    }
                    break;
            }
            
            if (finished)
                break;
            if (!reader.hasNext())
                break;
            
            event = reader.next();
            
        }       
        
        // Null is returned when the stream ends before a "sentence" child is found; otherwise the
        // caller still has to move past the enclosing element's end tag.
        return sc;
    }
}
