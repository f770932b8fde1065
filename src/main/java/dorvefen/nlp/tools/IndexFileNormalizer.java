/*
 * Rewrites an index XML file so that each sentence text is normalized and every label and ne
 * element's start and end offsets point into the normalized text instead of the original.
 * normalize() loads the whole tree and walks the sentence elements with SentenceElementIterator.
 * For each sentence it replaces the text, then remaps each span by normalizing the span's text and
 * searching for it in the new sentence. It then saves the modified tree to the second path,
 * printing progress to standard output.
 */
package dorvefen.nlp.tools;

import dorvefen.nlp.common.SentenceNormalizer;
import dorvefen.nlp.fn.xml.SentenceElementIterator;
import dorvefen.nlp.types.AnnotatedSentence;
import dorvefen.nlp.types.Range;
import dorvefen.nlp.util.StringUtils;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.NumberUtils;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class IndexFileNormalizer {
    protected String oldIndexFile, normalizedIndexFile;

    public IndexFileNormalizer(String oldIndexFile, String normalizedIndexFile) {
	this.oldIndexFile = oldIndexFile;
	this.normalizedIndexFile = normalizedIndexFile;
    }

    public void normalize() throws Exception {
	Element rootElem = GenUtils.loadXML(oldIndexFile);
	SentenceElementIterator iter = new SentenceElementIterator(rootElem);

	while (iter.hasNext()) {
	    Element stElem = iter.nextStElem();
	    Element textElem = stElem.getChild("text");
	    String sentence = textElem.getTextTrim();
	    // The sentence is normalized with level argument 1, while spans and prefixes below use 3,
	    // so each remap depends on the level-3 text of a span being found inside the level-1
	    // sentence.
	    String normalizedSentence = SentenceNormalizer.normalize(sentence, 1);
	    textElem.setText(normalizedSentence);

	    List<?> labelChildren = stElem.getChildren("label");
	    System.out.println("-----------------------");
	    System.out.println(normalizedSentence);
	    Iterator<?> it = labelChildren.iterator();

	    while (it.hasNext()) {
		Element labelElem = (Element) it.next();
		// Offsets are read against the original trimmed text still held in sentence, not the
		// rewritten element; -1 is the fallback given to toInt, and a negative start makes
		// substring throw.
		int startIdx = NumberUtils.toInt(labelElem.getAttributeValue("start"), -1);
		int endIdx = NumberUtils.toInt(labelElem.getAttributeValue("end"), -1);
		// Only label ends pass through AnnotatedSentence.findEndIdx; the ne loop below slices with
		// the stored end as it is.
		endIdx = AnnotatedSentence.findEndIdx(sentence, endIdx);

		String constituent = sentence.substring(startIdx, endIdx);
		constituent = SentenceNormalizer.normalize(constituent, 3);
		System.out.println("constituent:" + constituent);
		// The span is located by searching the normalized constituent inside the normalized
		// sentence from where the normalized text before it ends, so a constituent that occurs
		// twice keeps its own occurrence.
		int fromIdx = SentenceNormalizer.normalize(sentence.substring(0, startIdx), 3).length();
		Range r = StringUtils.findContainingRange(constituent, normalizedSentence, fromIdx);
		// A span that cannot be located in the normalized sentence stops the run here, before
		// anything is saved.
		Assertion.assertNotNull(r);
		labelElem.setAttribute("start", String.valueOf(r.getStartIdx()));
		labelElem.setAttribute("end", String.valueOf(r.getEndIdx()));
	    }

	    List<?> neChildren = stElem.getChildren("ne");
	    Iterator<?> it1 = neChildren.iterator();
	    while (it1.hasNext()) {
		Element neElem = (Element) it1.next();
		int startIdx = NumberUtils.toInt(neElem.getAttributeValue("start"), -1);
		int endIdx = NumberUtils.toInt(neElem.getAttributeValue("end"), -1);
		System.out.println("NE before:" + sentence.substring(startIdx, endIdx));
		String constituent = sentence.substring(startIdx, endIdx);
		constituent = SentenceNormalizer.normalize(constituent, 3);
		// Same remapping as for labels, so ne and label offsets end up relative to the same
		// normalized text.
		int fromIdx = SentenceNormalizer.normalize(sentence.substring(0, startIdx), 3).length();
		Range r = StringUtils.findContainingRange(constituent, normalizedSentence, fromIdx);
		Assertion.assertNotNull(r);
		System.out.println("NE:" + constituent);
		neElem.setAttribute("start", String.valueOf(r.getStartIdx()));
		neElem.setAttribute("end", String.valueOf(r.getEndIdx()));
	    }
	}
	// Nothing is written until every sentence of the tree has been remapped.
	GenUtils.saveXML(rootElem, normalizedIndexFile);
    }

    public static void main(String[] args) throws Exception {
	String rootDir = FileUtils.adjustPath("${home}/dev/java/qametasearch/runs/common");
	String oldTrainIndexFile = rootDir + "/orig_finished_framenet_train_index.xml";
	// This second assignment replaces the first, so the hand index file is the input that is
	// normalized.
	oldTrainIndexFile = rootDir + "/orig_finished_doc_1_hand_index.xml";
	String newTrainIndexFile = rootDir + "/x.xml";

	IndexFileNormalizer ifn = new IndexFileNormalizer(oldTrainIndexFile, newTrainIndexFile);
	ifn.normalize();
    }

}
