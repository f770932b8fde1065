package dorvefen.nlp.fn.srledit;

import org.jdom.Element;

/**
 * The frame element label of the SRL editor: the same <tt>&lt;label fe feType start end fgColor
 * bgColor&gt;</tt> element as {@link dorvefen.nlp.types.framenet.LabelAnnotation}, read without a
 * separate frame argument.
 */
public class LabelAnnotation extends dorvefen.nlp.types.framenet.LabelAnnotation {

	public LabelAnnotation() {
	}

	/**
	 * The frame is taken from the "frame" attribute of the enclosing sentence element, so a label
	 * that is not inside a sentence element has a null frame.
	 */
	public static LabelAnnotation fromXML(Element elem) {
		Element parent = elem.getParentElement();
		// A detached label, one with no parent, gets a null frame instead of failing.
		String frame = (parent != null) ? parent.getAttributeValue("frame") : null;
		dorvefen.nlp.types.framenet.LabelAnnotation base = 
			dorvefen.nlp.types.framenet.LabelAnnotation.fromXML(elem, frame);
		// The fields are copied one by one so callers get the srledit type. A field added to the
		// base class must also be copied here.
		LabelAnnotation la = new LabelAnnotation();
		la.frame = base.getFrame();
		la.frameElement = base.getFrameElement();
		la.feType = base.getFeType();
		la.startIdx = base.getStartIdx();
		la.endIdx = base.getEndIdx();
		la.fgColor = base.getFgColor();
		la.bgColor = base.getBgColor();
		return la;
	}
}
