/*
 * Streams sentence records out of a Latin-1 XML file with a pull parser, returning one
 * SentenceInstancesInfo per nextSII call instead of holding them all in memory. The constructor
 * opens the reader and binds it to the parser. Each nextSII call feeds start, text and end events
 * to the process methods, which update the in-tag flags and the current sentence and instance
 * objects kept across calls. A sentence tag starts a new record, and each instance inside it is
 * added to that record. Text inside a text or phrase tag sets the sentence or the current
 * instance's phrase. shutdown closes the reader once reading is done.
 */
package dorvefen.nlp.common;

import dorvefen.nlp.common.classification.InstanceInfo;
import dorvefen.nlp.common.classification.SentenceInstancesInfo;
import dorvefen.util.FileUtils;
import dorvefen.util.NumberUtils;

import java.io.BufferedReader;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads the sentence instances infos of a file one after another, not storing all SII in memory.
 * This requires to keep a reader to the file open until {@link #shutdown()} is called.
 *
 */
public class DI2XMLMapperXMLHandler {

    protected XmlPullParser pullParser;
    protected BufferedReader in;
    /** in an <instance> tag */
    protected boolean inII = false;
    /** in a <text> tag */
    protected boolean inText = false;
    /** in a <sentence> tag */
    protected boolean inSentence = false;
    /** in a <phrase> tag */
    protected boolean inPhrase;
    protected InstanceInfo curInstInfo;
    protected SentenceInstancesInfo curSII;

    public DI2XMLMapperXMLHandler(String di2XMLMapFile) throws XmlPullParserException, IOException {
        di2XMLMapFile = FileUtils.adjustPath(di2XMLMapFile);
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(false);
        pullParser = factory.newPullParser();
        in = FileUtils.newLatin1CharSetReader(di2XMLMapFile);
        pullParser.setInput(in);
    }

    /**
     * Nulls the reader after closing, so a second call does nothing.
     */
    public void shutdown() {
        if (in != null) {
            FileUtils.close(in);
            in = null;
        }
    }

    /**
     * Begins at the parser's current event, which is the one after the previous call's closing
     * sentence tag, because next() runs before the loop test. Returns null once the document ends
     * without another closing sentence tag.
     */
    public SentenceInstancesInfo nextSII() throws XmlPullParserException, IOException {
        int eventType = pullParser.getEventType();
        boolean inEndSentence = false;
        do {
            if (eventType == XmlPullParser.START_TAG) {
                processStartElement();
            } else if (eventType == XmlPullParser.TEXT) {
                processText();
            } else if (eventType == XmlPullParser.END_TAG) {
                // Checked on every end tag, so the loop stops right after a closing sentence tag.
                inEndSentence = pullParser.getName().equals("sentence");
                processEndElement();
            }
            eventType = pullParser.next();
        } while (!inEndSentence && eventType != XmlPullParser.END_DOCUMENT);

        return inEndSentence ? curSII : null;
    }

    void processStartElement() {
        String name = pullParser.getName();
        if (name.equals("instance")) {
            inII = true;
            int instIdx = NumberUtils.getInt(pullParser.getAttributeValue(null, "idx"));
            String classLabel = pullParser.getAttributeValue(null, "class");
            String fe = pullParser.getAttributeValue(null, "fe");
            curInstInfo = new InstanceInfo(classLabel, fe, instIdx);
            // Instances attach to the most recent sentence record, so a sentence start tag must
            // come before them.
            curSII.addInstance(curInstInfo);
        } else if (name.equals("text")) {
            inText = true;
        } else if (name.equals("sentence")) {
            inSentence = true;
            curSII = new SentenceInstancesInfo();
            String frame = pullParser.getAttributeValue(null, "frame");
            curSII.setFrame(frame);
        } else if (name.equals("phrase")) {
            inPhrase = true;
        }
    }

    void processEndElement() {
        String name = pullParser.getName();
        if (name.equals("phrase")) {
            inPhrase = false;
        } else if (name.equals("text")) {
            inText = false;
        } else if (name.equals("sentence")) {
            inSentence = false;
        }
    }

    void processText() {
        String content = pullParser.getText();
        if (inText) {
            // Each text event inside a text tag overwrites the sentence set before.
            curSII.setSentence(content);
        } else if (inPhrase) {
            curInstInfo.setPhrase(content);
        }
    }


}
