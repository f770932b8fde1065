/*
 * Opens an XML file as a StAX stream with external entities disabled and positions it at the
 * document start, leaving record parsing to each subclass's nextRecord. Subclasses call
 * getAttributes on an element to fill the shared attrMap, then read values with getAttrInt, and
 * call close when done.
 */
package dorvefen.nlp.common.util;

import dorvefen.util.FileUtils;
import dorvefen.util.NumberUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A StAX XML parser framework
 * Subclasses only need to implement the method to parse each record
 *
 */
public abstract class StAXReader<T> {
    /**
     * Holds only the attributes of the element most recently passed to getAttributes.
     */
    protected Map<String, String> attrMap = new HashMap<String, String>(17);
    protected XMLStreamReader reader = null;

    protected BufferedReader in = null;

    public StAXReader(String xmlFile) throws Exception {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // Disabling external entities stops references declared in a DTD from being resolved from
        // outside sources.
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        in = new BufferedReader(new FileReader(xmlFile));
        reader = factory.createXMLStreamReader(in);

        // advance to the start of the document, or stop when the input runs out
        int event = reader.getEventType();
        // Stops on START_DOCUMENT, or when no events remain.
        while (true) {
            if (event == XMLStreamConstants.START_DOCUMENT)
                break;
            if (reader.hasNext())
                event = reader.next();
            else
                break;
        }
    }

    public void close() {
        if (reader != null) {
            // The exception is ignored so that the underlying file reader below is still closed.
            try {
                reader.close();
            } catch (XMLStreamException e) {
            }
        }
        FileUtils.close(in);
    }

    public abstract T nextRecord();

    //
    // Util methods
    //
    protected int getAttrInt(String name) {
        // Reads from attrMap, so it reflects the last element given to getAttributes.
        String value = attrMap.get(name);
        return NumberUtils.getInt(value);
    }

    protected String getText(XMLStreamReader reader) throws XMLStreamException {
        // Consumes one event even when it returns null, which happens for non-text or
        // whitespace-only events.
        int event = reader.next();
        if (event == XMLStreamConstants.CHARACTERS
                && !reader.isWhiteSpace())
            return reader.getText();
        return null;
    }

    protected void getAttributes(XMLStreamReader reader) {
        // Clearing first keeps a previous element's attributes from lingering when the new element
        // lacks them.
        attrMap.clear();
        int n = reader.getAttributeCount();
        for (int i = 0; i < n; i++) {
            String name = reader.getAttributeLocalName(i);
            String value = reader.getAttributeValue(i);
            attrMap.put(name, value);
        }
    }

}
