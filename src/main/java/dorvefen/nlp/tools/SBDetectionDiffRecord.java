/*
 * Holds one sentence-segmentation difference as two lists of sentence/line-index pairs, the old
 * segmentation and the new, and converts it to and from XML. toXML writes an "sbd-diff" element
 * with "old" and "new" children, each holding one "slp" element per pair in list order, and
 * fromXML reads exactly that layout back, so the element names in both methods must be changed
 * together. The list getters hand out the live lists, so changes made through them alter the
 * record itself.
 */
package dorvefen.nlp.tools;

import dorvefen.util.NumberUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * <p/>
 * Represents a record of differences between the old
 * segmentation of a sentence and its new segmentation.
 *
 * <h4>State</h4>
 * oldList -
 * the old sentences with their line indices.
 * <p/>
 * <p/>
 * newList - the new sentences with their line indices.
 *
 * @see SBDetectionDiffManager
 */
public class SBDetectionDiffRecord {

       /**
        * The initial capacities of one and two only size the backing arrays; either list grows
        * past them as pairs are added, and either may stay empty.
        */
       protected List<SentenceLinePair> oldList = new ArrayList(1); // lines
       protected List<SentenceLinePair> newList = new ArrayList(2); // lines   

       public void add2Old(SentenceLinePair slp) {
              oldList.add(slp);
       }

       public void add2Old(int lineIdx, String sentence) {
              oldList.add(new SentenceLinePair(lineIdx, sentence));
       }

       public void add2New(SentenceLinePair slp) {
              newList.add(slp);
       }

       public void add2New(int lineIdx, String sentence) {
              newList.add(new SentenceLinePair(lineIdx, sentence));
       }

       /**
        * Does this instance of SBDetectionDiffRecord have
        * a single old sentence?
        */
       public boolean hasSingleOldSentence() {
              // True only for exactly one old pair, so an empty old list and a list of two or more
              // both give false.
              return (oldList.size() == 1);
       }

       /**
        * The index goes straight to List.get, so any index outside zero to size minus one throws
        * IndexOutOfBoundsException.
        */
       public SentenceLinePair getOldAt(int idx) {
              return oldList.get(idx);
       }

       public SentenceLinePair getNewAt(int idx) {
              return newList.get(idx);
       }

       public Element toXML() {
              Element e = new Element("sbd-diff");

              Element oldElem = new Element("old");
              e.addContent(oldElem);
              for(Iterator<SentenceLinePair> iter = oldList.iterator(); iter.hasNext();) {
                     SentenceLinePair slp = iter.next();
                     oldElem.addContent(slp.toXML());
              }

              Element newElem = new Element("new");
              e.addContent(newElem);

              for(Iterator<SentenceLinePair> iter = newList.iterator(); iter.hasNext();) {
                     SentenceLinePair slp = iter.next();
                     newElem.addContent(slp.toXML());
              }

              return e;
       }

       public static SBDetectionDiffRecord fromXML(Element e) {
              SBDetectionDiffRecord sbdRec = new SBDetectionDiffRecord();
              // JDOM's getChild returns null when the named child is absent, so an element lacking
              // either an "old" or a "new" child fails here or at the second lookup with a
              // NullPointerException instead of giving an empty list.
              List<?> osElemList = e.getChild("old").getChildren("slp");
              for(Iterator<?> iter = osElemList.iterator(); iter.hasNext();) {
                     Element osElem = (Element) iter.next();
                     sbdRec.add2Old(SentenceLinePair.fromXML(osElem));
              }

              List<?> newElemList = e.getChild("new").getChildren("slp");
              for(Iterator<?> iter = newElemList.iterator(); iter.hasNext();) {
                     Element newElem = (Element) iter.next();
                     sbdRec.add2New(SentenceLinePair.fromXML(newElem));
              }

              return sbdRec;
       }

       public boolean hasOld() {
              return !oldList.isEmpty();
       }

       public boolean hasNew() {
              return !newList.isEmpty();
       }

       /**
        * @return Returns the newList.
        */
       public List<SentenceLinePair> getNewList() {
              return newList;
       }

       /**
        * Represents a pair consisting of the (int) line #
        * and a (String) sentence pulled form that line.
        */
       public static class SentenceLinePair {
              int lineIdx;
              String sentence;

              public SentenceLinePair(int lineIdx, String sentence) {
                     this.lineIdx = lineIdx;
                     this.sentence = sentence;
              }

              public synchronized int getLineIdx() {
                     return lineIdx;
              }

              public synchronized String getSentence() {
                     return sentence;
              }

              public Element toXML() {
                     Element e = new Element("slp");
                     // The line index is stored as the "line" attribute and the sentence as
                     // element text; fromXML reads the text back with getTextTrim, so leading and
                     // trailing whitespace of a sentence is lost across a round trip.
                     e.setAttribute("line", String.valueOf(lineIdx));
                     e.addContent(sentence);
                     return e;
              }

              public static SentenceLinePair fromXML(Element e) {
                     int lineIdx = NumberUtils.getInt(e.getAttributeValue("line"));
                     String sentence = e.getTextTrim();
                     SentenceLinePair slp = new SentenceLinePair(lineIdx, sentence);
                     return slp;
              }

              @Override
              public String toString() {
                     // For line index 3 and sentence "It rained." this builds
                     // "SentenceLinePair::[lineIdx=3,sentence=It rained.]".
                     StringBuilder buf = new StringBuilder();
                     buf.append("SentenceLinePair::[");
                     buf.append("lineIdx=").append(lineIdx);
                     buf.append(",sentence=").append(sentence);
                     buf.append(']');
                     return buf.toString();
              }

       }

       /**
        * @return Returns the oldList.
        */
       public synchronized List<SentenceLinePair> getOldList() {
              return oldList;
       }
}
