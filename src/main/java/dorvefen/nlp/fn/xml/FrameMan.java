/*
 * Loads frame definitions from a frames XML file into a name-sorted list and answers lookups over
 * it: frames by name through a lazily filled map, frame elements by linear search, and the
 * distinct colours and element labels across all frames. It can also write every frame element,
 * with its identifier, frame, core type and colours, to an XML file. The other methods only read
 * the list that load fills, so load runs first.
 */
package dorvefen.nlp.fn.xml;

import dorvefen.nlp.types.framenet.Frame;
import dorvefen.nlp.types.framenet.FrameElement;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class FrameMan {
	/**
	 * Kept sorted by frame name after each load; every query and the output file follow this
	 * order.
	 */
	private List<Frame> frames = new ArrayList<Frame>();
	/**
	 * Filled from frames on the first getFrame call and never refilled while non-empty, so frames
	 * loaded afterwards are not reachable through it.
	 */
	private Map<String, Frame> frameMap = new HashMap<String, Frame>();

	public FrameMan() {
	}

	/**
	 * Parses without validation and appends each frame child, so a second call adds to the frames
	 * already held before the whole list is re-sorted.
	 */
	public void load(String framesXMLFile) throws Exception {
		framesXMLFile = FileUtils.adjustPath(framesXMLFile);
		FileUtils.checkPath(framesXMLFile);
		SAXBuilder builder = new SAXBuilder(false);
		Document doc = builder.build(framesXMLFile);
		Element root = doc.getRootElement();
		List<?> children = root.getChildren("frame");
		for (Iterator<?> iter = children.iterator(); iter.hasNext();) {
			Element fElem = (Element) iter.next();
			Frame f = Frame.fromXML(fElem);
			frames.add(f);
		}
		
		Collections.sort(frames, new Comparator<Frame>() {
			public int compare(Frame f1, Frame f2) {
				return f1.getName().compareTo(f2.getName());
			}
		}
		);
		
	}

	/**
	 * With duplicate frame names, the later one in sorted order wins in the map; an unknown name
	 * returns null.
	 */
	public Frame getFrame(String frameName) {
		if (frameMap.isEmpty()) {
			for (Iterator<Frame> iter = frames.iterator(); iter.hasNext();) {
				Frame frame = (Frame) iter.next();
				frameMap.put(frame.getName(), frame);
			}
		}
		return (Frame) frameMap.get(frameName);
	}

	/**
	 * Scans all frames instead of using the map and returns the first matching element, or null if
	 * none matches.
	 */
	public FrameElement findFrameElement(String frameName, String feName) {
		for (Iterator<Frame> iter = frames.iterator(); iter.hasNext();) {
			Frame frame = (Frame) iter.next();
			if (frame.getName().equals(frameName)) {
				for (FrameElement fe : frame.getFrameElements()) {
					if (fe.getName().equals(feName)) {
						return fe;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Foreground and background colours go into one set, so a colour used in either role appears
	 * once, in string order.
	 */
	public List<String> getUniqueColors() {
		Set<String> feColorSet = new HashSet<String>();
		for (Iterator<Frame> iter = frames.iterator(); iter.hasNext();) {
			Frame f = (Frame) iter.next();
			for (FrameElement fe : f.getFrameElements()) {
				feColorSet.add(fe.getFgColor());
				feColorSet.add(fe.getBgColor());
			}
		}
		List<String> feColors = new ArrayList<String>(feColorSet);
		Collections.sort(feColors);
		return feColors;

	}

	/**
	 * Prints the total number of frame elements but returns the count of distinct names; two
	 * frames that each have an Agent element print 2 and return 1.
	 */
	public int getUniqueFELabels() {
		Set<String> feLabelSet = new HashSet<String>();
		int count = 0;
		for (Iterator<Frame> iter = frames.iterator(); iter.hasNext();) {
			Frame f = (Frame) iter.next();
			for (FrameElement fe : f.getFrameElements()) {
				feLabelSet.add(fe.getName());
				count++;
			}
		}
		System.out.println("\n feLabels:" + count);
		return feLabelSet.size();
	}

	/**
	 * Writes a creator comment under the root, then one fe element per frame element in frame-name
	 * order.
	 */
	public void createFEColorMapXML(String outFile) throws Exception {
		Element rootElem = new Element("frame-elements");
		Comment comment = new Comment(GenUtils
				.prepCreatorComment(getClass().toString()));
		rootElem.addContent(comment);
		for (Iterator<Frame> iter = frames.iterator(); iter.hasNext();) {
			Frame f = (Frame) iter.next();
			for (FrameElement fe : f.getFrameElements()) {
				Element feElem = new Element("fe");
				feElem.setAttribute("ID", fe.getID());
				feElem.setAttribute("name", fe.getName());
				feElem.setAttribute("frame", f.getName());
				feElem.setAttribute("coreType", fe.getCoreType());
				feElem.setAttribute("bgColor", fe.getBgColor());
				feElem.setAttribute("fgColor", fe.getFgColor());
				rootElem.addContent(feElem);
			}
		}
		GenUtils.saveXML(rootElem, outFile);
	}

	/**
	 * Returns the internal list itself, so changes made by the caller affect later queries.
	 */
	public List<Frame> getFrames() {
		return frames;
	}

	/**
	 * Both paths pass through FileUtils.adjustPath before use, and only frames with lexical units
	 * are printed.
	 */
	public static void main(String[] args) throws Exception {		
		String framesXMLFile = "${home}/tools/framenet_1.3/frXML/frames.xml";
		framesXMLFile = FileUtils.adjustPath(framesXMLFile);
		FrameMan fm = new FrameMan();
		fm.load(framesXMLFile);
		List<Frame> frames = fm.getFrames();
		for (Iterator<Frame> iter = frames.iterator(); iter.hasNext();) {
			Frame f = (Frame) iter.next();
			if (!f.getLexicalUnits().isEmpty()) {
				System.out.println(f);
			}
		}
		System.out.println("Unique FE labels:" + fm.getUniqueFELabels());

		List<String> feColors = fm.getUniqueColors();
		for (Iterator<String> iter = feColors.iterator(); iter.hasNext();) {
			String color = (String) iter.next();
			System.out.println(color);
		}
		System.out.println("# colors:" + feColors.size());

		String feColorMapXMLFile = "${home}/dev/java/qametasearch/conf/srl/fe-colormap.xml";
		feColorMapXMLFile = FileUtils.adjustPath(feColorMapXMLFile);
		fm.createFEColorMapXML(feColorMapXMLFile);

	}

}
