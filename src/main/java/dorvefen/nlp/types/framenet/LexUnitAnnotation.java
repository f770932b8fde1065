/*
 * Collects every annotated sentence for one lexical unit from a JDOM element and tags it with the
 * unit's ID, name and frame name. fromXML walks each subcorpus child in order and passes each
 * annotationSet element to AnnotationSet.fromXML. It appends the results to one flat list.
 */
package dorvefen.nlp.types.framenet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class LexUnitAnnotation {
    private String luID;
    private String luName;
    private String frameName;
    private List<AnnotationSet> annotationSets = new ArrayList<AnnotationSet>(10);

    public LexUnitAnnotation(String luID, String luName, String frameName) {
        this.luID = luID;
        this.luName = luName;
        this.frameName = frameName;
    }

    public static LexUnitAnnotation fromXML(Element e) {
        String id = e.getAttributeValue("ID");
        String name = e.getAttributeValue("name");
        String frameName = e.getAttributeValue("frame");
        LexUnitAnnotation lua = new LexUnitAnnotation(id, name, frameName);
        List<?> subCorpusList = e.getChildren("subcorpus");
        Iterator<?> iter = subCorpusList.iterator();
        // Subcorpus boundaries are not kept: sets from all subcorpora share one list in document
        // order. An element with no subcorpus yields an empty list.
        while (iter.hasNext()) {
            Element scElem = (Element) iter.next();
            List<?> children = scElem.getChildren("annotationSet");
            Iterator<?> it = children.iterator();
            while (it.hasNext()) {
                Element asElem = (Element) it.next();
                AnnotationSet as = AnnotationSet.fromXML(asElem);
                lua.addAnnotationSet(as);
            }
        }
        return lua;
    }

    public void addAnnotationSet(AnnotationSet as) {
        annotationSets.add(as);
    }

    /**
     * Returns the live list, so additions made through it or through addAnnotationSet both change
     * this object.
     */
    public List<AnnotationSet> getAnnotationSets() {
        return annotationSets;
    }

    public String getFrameName() {
        return frameName;
    }

    public String getLuID() {
        return luID;
    }

    public String getLuName() {
        return luName;
    }

    public void setFrameName(String frameName) {
        this.frameName = frameName;
    }

    public void setLuID(String luID) {
        this.luID = luID;
    }

    public void setLuName(String luName) {
        this.luName = luName;
    }

}
