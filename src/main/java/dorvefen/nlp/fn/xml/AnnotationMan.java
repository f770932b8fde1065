/*
 * Parses annotation XML files into LexUnitAnnotation objects kept in load order, and maps an
 * annotation's frame-element labels onto the frame elements of its frame, looked up through a
 * supplied FrameMan.
 */
package dorvefen.nlp.fn.xml;

import dorvefen.nlp.types.framenet.AnnotationSet;
import dorvefen.nlp.types.framenet.Frame;
import dorvefen.nlp.types.framenet.FrameElement;
import dorvefen.nlp.types.framenet.LexUnitAnnotation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class AnnotationMan {

	private List<LexUnitAnnotation> luaList;
	
	public AnnotationMan() {
		luaList = new ArrayList<LexUnitAnnotation>(10);
	}
	
	/**
	 * The parser is built without validation, and each call appends exactly one annotation built
	 * from the file's root element, so loading the same file twice stores it twice.
	 */
	public void load(String luaXMLFile) throws Exception {
		SAXBuilder builder = new SAXBuilder(false);
		Document doc = builder.build(luaXMLFile);
		Element root = doc.getRootElement();
		LexUnitAnnotation lua = LexUnitAnnotation.fromXML(root);
		luaList.add(lua);
	}
	
	/**
	 * Indexes the frame's elements by name, then looks up every FE-layer label of every annotation
	 * set; repeated label names collapse to one entry, and a label name the frame lacks adds null
	 * to the set.
	 */
	public Set<FrameElement> findUniqueFESet(LexUnitAnnotation lua, FrameMan frameMan) {
		Frame frame = frameMan.getFrame(lua.getFrameName());
		Map<String, FrameElement> feMap = new HashMap<String, FrameElement>(11);
		Set<FrameElement> feSet = new HashSet<FrameElement>();
		for(FrameElement fe : frame.getFrameElements()) {
			feMap.put(fe.getName(), fe);
		}
		for(AnnotationSet as : lua.getAnnotationSets()) {
			for(AnnotationSet.Label label : as.getFeLayer().getLabels()) {
				FrameElement fe = feMap.get(label.getName());
				feSet.add(fe);
			}
		}
		return feSet;
	}

	public List<LexUnitAnnotation> getLuaList() {
		return luaList;
	}
	
}
