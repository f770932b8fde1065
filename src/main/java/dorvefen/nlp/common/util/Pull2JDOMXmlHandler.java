package dorvefen.nlp.common.util;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.util.FileUtils;

import java.io.BufferedReader;
import java.io.IOException;

import org.jdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Streams a (large) XML file with a pull parser and hands out JDOM subtrees one at a time, so the
 * whole document never has to be in memory. The reader stays open until {@link #shutdown()} is
 * called. Comments and processing instructions are dropped; text, including whitespace between
 * elements, is kept.
 */
public class Pull2JDOMXmlHandler {
  protected XmlPullParser pullParser;
  protected BufferedReader in;

  /**
   * The file is decoded with the given encoding, whatever its XML declaration says.
   */
  public Pull2JDOMXmlHandler(String xmlFile, CharSetEncoding csEncoding) throws XmlPullParserException, IOException {
    xmlFile = FileUtils.adjustPath(xmlFile);
    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
    factory.setNamespaceAware(false);
    pullParser = factory.newPullParser();
    in = FileUtils.getBufferedReader(xmlFile, csEncoding);
    pullParser.setInput(in);
  }

  /**
   * Moves to the next start tag and returns it as an element with its attributes only; its
   * content is read by later calls. Returns null at the end of the document.
   */
  public Element nextElementStart() throws XmlPullParserException, IOException {
    // Walks every start tag in document order, going into children. For example, with
    // <a><b/><c/></a>, successive calls give a, b, c, then null.
    int eventType = pullParser.next();
    while (eventType != XmlPullParser.START_TAG && eventType != XmlPullParser.END_DOCUMENT) {
      eventType = pullParser.next();
    }
    if (eventType == XmlPullParser.END_DOCUMENT)
      return null;
    return prepElement();
  }

  /**
   * Skips ahead to the next start tag with the given name and returns that element with its whole
   * content. Returns null when the document ends first.
   */
  public Element nextElement(String name) throws XmlPullParserException, IOException {
    // The search continues from the current position, so it also looks inside an element that
    // nextElementStart just returned. Elements passed over are skipped.
    int eventType = pullParser.next();
    while (eventType != XmlPullParser.END_DOCUMENT) {
      if (eventType == XmlPullParser.START_TAG && pullParser.getName().equals(name)) {
        // The found element is read whole, so the next call resumes after its end tag. Two calls
        // of nextElement("s") on <doc><s/><s/></doc> give both s elements.
        return buildElement();
      }
      eventType = pullParser.next();
    }
    return null;
  }

  /**
   * Can be called more than once; later calls do nothing.
   */
  public void shutdown() {
    // Cleared so a second call does nothing.
    if (in != null) {
      FileUtils.close(in);
      in = null;
    }
  }

  /**
   * Builds the element at the current start tag and everything below it, leaving the parser on its
   * end tag.
   */
  protected Element buildElement() throws XmlPullParserException, IOException {
    Element el = prepElement();
    int eventType;
    // Nested end tags are consumed by the recursive calls, so the first END_TAG seen here is this
    // element's own. The recursion depth equals the nesting depth.
    while ((eventType = pullParser.next()) != XmlPullParser.END_TAG) {
      if (eventType == XmlPullParser.START_TAG) {
        el.addContent(buildElement());
      } else if (eventType == XmlPullParser.TEXT) {
        // next() reports no comments or processing instructions, which is why they are dropped.
        // Whitespace-only text is still added.
        el.addContent(pullParser.getText());
      }
    }
    return el;
  }

  protected Element prepElement() {
    // Only the name and the attributes; content is added by the caller.
    Element el = new Element(pullParser.getName());
    for (int i = 0; i < pullParser.getAttributeCount(); i++) {
      el.setAttribute(pullParser.getAttributeName(i), pullParser.getAttributeValue(i));
    }
    return el;
  }
}
