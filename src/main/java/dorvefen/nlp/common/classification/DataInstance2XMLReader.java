/*
 * Reads an XML file, decoded as Latin-1, whose root is data-set. Each sentence element below the
 * root becomes a DataSentenceRec, kept in file order and returned by getDsrList.
 */
package dorvefen.nlp.common.classification;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.util.Pull2JDOMXmlHandler;
import dorvefen.util.Assertion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a list of data sentences from an xml file
 */
public class DataInstance2XMLReader {

	protected List<DataSentenceRec> dsrList = new ArrayList<DataSentenceRec>();

	/**
	 * 
	 * @param di2xmlMapFile XML file with a <tt>data-set</tt> root of <tt>sentence</tt> elements
	 */
	public DataInstance2XMLReader(String di2xmlMapFile) throws XmlPullParserException, IOException {
		Pull2JDOMXmlHandler handler = null;
		try {
			handler = new Pull2JDOMXmlHandler(di2xmlMapFile, CharSetEncoding.LATIN1);

			Element el = handler.nextElementStart();
			// The first element must be the data-set root; otherwise the assertion fails before
			// any sentence is read.
			Assertion.assertTrue(el.getName().equals("data-set"));

			while ((el = handler.nextElement("sentence")) != null) {
				DataSentenceRec dsr = DataSentenceRec.fromXml(el);
				this.dsrList.add(dsr);
			}
		}
		finally {
			// The handler is shut down in finally, so it is released even when parsing fails.
			if (handler != null)  handler.shutdown();
		}
	}

	public List<DataSentenceRec> getDsrList() {
		return dsrList;
	}
}
