/*
 * Writes lists of HRDataInstance records as a data-set document and reads them back with a StAX
 * pull parser. save4RandomOrder sorts the instances, groups them by sentence context key and hands
 * each group to save. save emits one sentence-di-set holding the sentence, then, for each
 * instance, the cons text followed by its ft elements. readRecords sends every start tag to
 * handleElemStart, which keeps the current context, the current instance and the last tag's
 * attributes in instance fields. The reader depends on the order the writer produces, since
 * sentence and cons use attributes read from their parent tags.
 */
package dorvefen.nlp.common.classification.feature;

import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.NumberUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javanet.staxutils.IndentingXMLStreamWriter;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Reads and writes HRDataInstance records in the XML format
 * using pull (StAX) parsing. When saving, the instances are
 * sorted and grouped so that each sentence context is written
 * as a single sentence-di-set element.
 */
public class DI2XmlPullReaderWriter {

	protected SentenceContext curSentCtx = null;
	protected HRDataInstance curHRDI = null;
	/**
	 * Attributes of the most recent sentence-di-set, hrdi or ft tag; each getAttributes call
	 * clears it, so values must be used before the next such tag.
	 */
	protected Map<String,String> attrMap = new HashMap<String,String>(17);
	
	public void save4RandomOrder(String outXmlFile, List<HRDataInstance> hrdiList) throws Exception {
		
		BufferedWriter out = null;
		XMLStreamWriter writer = null;
		XMLOutputFactory factory = XMLOutputFactory.newInstance();
		try {
			out = new BufferedWriter(new FileWriter(new File(outXmlFile)));
			writer = new IndentingXMLStreamWriter(factory.createXMLStreamWriter(out));

			// Sorts the caller's list in place by sentence index, then place index.
			Collections.sort(hrdiList, new Comparator<HRDataInstance>() {
				@Override
				public int compare(HRDataInstance o1, HRDataInstance o2) {
					int diff = o1.getSentenceCtx().getSentIdx() - o2.getSentenceCtx().getSentIdx();
					if (diff == 0) {
						diff = o1.getSentenceCtx().getPlaceIdx() - o2.getSentenceCtx().getPlaceIdx();
					}
					return diff;
				}
			});
			
			// Groups by context key in first-seen order, so instances sharing a key end up in one
			// group even when they are not adjacent after sorting. Example: sorted keys k1, k2, k1
			// give a k1 group with the first and third instance, then a k2 group.
			LinkedHashMap<String,List<HRDataInstance>> map = new LinkedHashMap<String,List<HRDataInstance>>();
			for (HRDataInstance hrdi : hrdiList) {
				String key = hrdi.getSentenceCtx().getKey();
				List<HRDataInstance> list = map.get(key);
				if (list == null) {
					list = new ArrayList<HRDataInstance>(2);
					map.put(key, list);
				}
				list.add(hrdi);
			}
			
	        writer.writeStartDocument();
	        
	        writer.writeStartElement("data-set");
	        writer.writeComment(GenUtils.prepCreatorComment(getClass().getName()));

	        for (List<HRDataInstance> list : map.values()) {
	        	save(writer, list);
	        }
	        
	        writer.writeEndElement();
            
	        writer.writeEndDocument();

		}
		finally {
			if (writer != null) {
				writer.close();
			}
			FileUtils.close(out);
		}
	}
	
	/**
	 * Assumes that each sentenceCtx must be associated with
	 * only one sentence-di-set. 
	 * 
	 * @see DI2XmlPullReaderWriter.save4RandomOrder()
	 */
	public void save(XMLStreamWriter writer, List<HRDataInstance> hrdiList) throws XMLStreamException {
		
		// The list must be non-empty, since the context attributes come from its first element;
		// every instance in it is written under that one context.
		SentenceContext sentenceCtx = hrdiList.get(0).getSentenceCtx();
		writer.writeStartElement("sentence-di-set");
		writer.writeAttribute("docIdx", String.valueOf(sentenceCtx.getDocIdx()));
		writer.writeAttribute("sentIdx", String.valueOf(sentenceCtx.getSentIdx()));
		writer.writeAttribute("placeIdx", String.valueOf(sentenceCtx.getPlaceIdx()));
		writeElem(writer, "sentence", sentenceCtx.getSentence());
			
        for (HRDataInstance hrdi : hrdiList) {
        	writer.writeStartElement("hrdi");
			writer.writeAttribute("instIdx", String.valueOf(hrdi.getInstanceIdx()));
			writer.writeAttribute("class", hrdi.getClassLabel());
			writer.writeAttribute("s", String.valueOf(hrdi.getStartTermIdx()));
			writer.writeAttribute("e", String.valueOf(hrdi.getEndTermIdx()));

        	writeElem(writer, "cons", hrdi.getConstituent());

        	for (DIElement die : hrdi.getElements()) {
        		writeDIElement(writer, die);
        	}

        	writer.writeEndElement();
        }
        writer.writeEndElement();
        // Flushes after each group so each finished sentence-di-set is pushed to the output before
        // the next begins.
        writer.flush();
	}
	
	protected void writeDIElement(XMLStreamWriter writer, DIElement die) throws XMLStreamException {
		writer.writeStartElement("ft");
		writer.writeAttribute("name",die.getName());
		writer.writeAttribute("val",die.getValue());
		writer.writeAttribute("idx",String.valueOf(die.getIdx()));
		writer.writeAttribute("fidx",String.valueOf(die.getfIdx()));
		// The other attribute is written only when set; the reader treats its mere presence as
		// YES.
		if (die.getOther() == DIElement.YES) {
			writer.writeAttribute("other", "Y");
		}
		writer.writeEndElement();
	}
	
	protected void writeElem(XMLStreamWriter writer, String tagName, String text) throws XMLStreamException {
		writer.writeStartElement(tagName);
		writer.writeCharacters(text);
		writer.writeEndElement();
	}
	
	/**
	 * Load XML file to access HRDataInstance(s). 
	 */
	public List<HRDataInstance> readRecords(String di2XmlFile) throws Exception {
		
		BufferedReader in = null;
		XMLInputFactory factory = XMLInputFactory.newInstance();
		XMLStreamReader reader = null;
		
		List<HRDataInstance> hrdiList = new ArrayList<HRDataInstance>();
		try {
			in = new BufferedReader(new FileReader(di2XmlFile));
			reader = factory.createXMLStreamReader(in);
            int event = reader.getEventType();
            while (true) {
                switch(event){
                case XMLStreamConstants.START_ELEMENT: 
               		// Only start tags are dispatched; element text is pulled inside
               		// handleElemStart through getElementText, which moves the reader to the
               		// matching end tag.
               		handleElemStart(reader, hrdiList);
                	break;
                } 
                if(reader.hasNext()) {
                    event = reader.next();
                } 
                else {
                    break;
                } 
            }
		}
		finally {
			if (reader != null) {
				reader.close();
			}
			FileUtils.close(in);
		}
		
		return hrdiList;
	}

	protected void handleElemStart(XMLStreamReader reader, List<HRDataInstance> hrdiList) throws XMLStreamException {

		String tagName = reader.getName().getLocalPart();
		if (tagName.equals("sentence-di-set")) {
			getAttributes(reader);
		} 
		else if (tagName.equals("sentence")) {
			// Builds the context from the attributes of the enclosing sentence-di-set, still held
			// in attrMap because sentence is written as its first child; blank sentence text fails
			// the assertion.
			String text = getText(reader);
			Assertion.assertNotNull(text);
			curSentCtx = new SentenceContext(getAttrInt("docIdx"), getAttrInt("sentIdx"), getAttrInt("placeIdx"), text);				
		}
		else if (tagName.equals("hrdi")) {
			getAttributes(reader);				
		}
		else if (tagName.equals("cons")) {
			// cons is read while attrMap still holds the hrdi attributes, so it must come before
			// the ft children; blank constituent text is stored as null.
			String text = getText(reader);
			curHRDI = new HRDataInstance(getAttrInt("instIdx"), text, 
					attrMap.get("class"), 5,
					curSentCtx, getAttrInt("s"), getAttrInt("e"));				
			hrdiList.add(curHRDI);
		}
		else if (tagName.equals("ft")) {
			getAttributes(reader);
			// Each ft element is attached to the most recently read instance.
			byte other = DIElement.NO;
			if (attrMap.containsKey("other")) {
				other = DIElement.YES;
			}
			DIElement die = new DIElement(attrMap.get("name"), attrMap.get("val"), getAttrInt("idx"), getAttrInt("fidx"), other);
			curHRDI.addElement(die);				
		}
	}
	
	protected int getAttrInt(String name) {
		String value = attrMap.get(name);
		return NumberUtils.getInt(value);
	}
	
	/**
	 * Reads the whole text of the element; null means no usable text.
	 */
	protected String getText(XMLStreamReader reader) throws XMLStreamException {
		// getElementText expects the reader on a start tag and leaves it on the end tag, so the
		// main loop resumes after this element.
		String text = reader.getElementText();
		if (text.trim().length() > 0) {
			return text;
		}
		return null;
	}
	
	protected void getAttributes(XMLStreamReader reader) {
		// Cleared first so attributes absent from this tag do not carry over from an earlier one.
		attrMap.clear();
		
		int n = reader.getAttributeCount();
		for (int i = 0; i < n; i++) {
			String name = reader.getAttributeLocalName(i);
			String value = reader.getAttributeValue(i);
			attrMap.put(name, value);
		}
	}
		
	/* For testing
	 */
	public static void main(String[] args) throws Exception {
		
		// Reads a file, prints each record and writes the records back sorted and grouped.
		String di2XmlFile = FileUtils.adjustPath("${home}/dev/java/qametasearch/nom_runs/run1/work/test_di2xml_map.xml");
		
		DI2XmlPullReaderWriter rw = new DI2XmlPullReaderWriter();
		List<HRDataInstance> hrdiList = rw.readRecords(di2XmlFile);
		
		System.out.println("hrdiList.size():" + hrdiList.size());
		for (HRDataInstance hrdi : hrdiList) {
			System.out.println(hrdi);
		}
		
		String outXmlFile = FileUtils.adjustPath("/tmp/test_di2xml_map.xml");
		rw.save4RandomOrder(outXmlFile, hrdiList);
	}
}
