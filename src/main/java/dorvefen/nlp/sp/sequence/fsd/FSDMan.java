package dorvefen.nlp.sp.sequence.fsd;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.util.GenUtils;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Comment;
import org.jdom.Element;

/**
 * Keeps the frame sense disambiguation (FSD) predictions made for sentences (one predicate each)
 * and saves them as XML:
 * <pre>
 * &lt;fsd-predictions&gt;&lt;!-- comment --&gt;
 *   &lt;sentence docIdx="1" sentIdx="2" placeIdx="-1" predicate="buy.v" instIdx="-1" frame="Commerce_buy"/&gt;
 * &lt;/fsd-predictions&gt;
 * </pre>
 */
public class FSDMan {
	protected String xmlFile;
	protected CharSetEncoding csEncoding;
	protected List<SentenceInstanceInfo> siList = new ArrayList<SentenceInstanceInfo>();

	public FSDMan(String xmlFile, CharSetEncoding csEncoding) {
		this.xmlFile = xmlFile;
		this.csEncoding = csEncoding;
	}

	public void init(List<SentenceInstanceInfo> list) {
		siList.clear();
		siList.addAll(list);
	}

	public void save(String comment) throws Exception {
		Element root = new Element("fsd-predictions");
		if (comment != null) {
			root.addContent(new Comment(comment));
		}
		for (SentenceInstanceInfo si : siList) {
			root.addContent(si.toXML());
		}
		GenUtils.saveXML(root, xmlFile, csEncoding == null ? CharSetEncoding.UTF8 : csEncoding);
	}

	public List<SentenceInstanceInfo> getSiList() {
		return siList;
	}

	/**
	 * The sentence (document, sentence, place index) and predicate a frame was predicted for.
	 */
	public static class SentenceInstanceInfo {
		protected int docIdx;
		protected int sentIdx;
		protected int placeIdx;
		protected String predicate;
		protected int instIdx;
		protected String frame;

		public SentenceInstanceInfo(int docIdx, int sentIdx, int placeIdx, String predicate, int instIdx) {
			this.docIdx = docIdx;
			this.sentIdx = sentIdx;
			this.placeIdx = placeIdx;
			this.predicate = predicate;
			this.instIdx = instIdx;
		}

		public void setFrame(String frame) {
			this.frame = frame;
		}

		public String getFrame() {
			return frame;
		}

		public Element toXML() {
			Element el = new Element("sentence");
			el.setAttribute("docIdx", String.valueOf(docIdx));
			el.setAttribute("sentIdx", String.valueOf(sentIdx));
			el.setAttribute("placeIdx", String.valueOf(placeIdx));
			if (predicate != null) {
				el.setAttribute("predicate", predicate);
			}
			el.setAttribute("instIdx", String.valueOf(instIdx));
			if (frame != null) {
				el.setAttribute("frame", frame);
			}
			return el;
		}
	}
}
