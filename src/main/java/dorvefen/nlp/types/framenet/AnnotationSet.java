/*
 * Builds an in-memory view of one annotated sentence from a JDOM element. AnnotationSet.fromXML
 * reads the sentence text and hands the first layer named fe to Layer.fromXML. Layer.fromXML then
 * calls Label.fromXML for each label that has a start attribute. The resulting Layer keeps its
 * labels sorted by start offset, so callers walking getLabels see spans left to right. Only the FE
 * layer is kept, and every other layer in the input is ignored.
 */
package dorvefen.nlp.types.framenet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class AnnotationSet {

    public static class Label {
        String name;
        int start;
        int end;

        public Label(String name, int start, int end) {
            this.name = name;
            this.start = start;
            this.end = end;
        }

        /**
         * Parses start and end with Integer.parseInt, so both attributes must hold decimal
         * integers. Layer.fromXML only calls this for labels whose start attribute is present.
         */
        public static Label fromXML(Element e) {
            String name = e.getAttributeValue("name");
            if (e.getAttributeValue("start") == null) {
                System.out.println(">>" + e.toString() + " name=" + name);
                System.out.println(">>end:" + e.getAttributeValue("end"));
            }
            int start = Integer.parseInt(e.getAttributeValue("start"));
            int end = Integer.parseInt(e.getAttributeValue("end"));
            Label l = new Label(name, start, end);
            return l;
        }

        public int getEnd() {
            return end;
        }

        public String getName() {
            return name;
        }

        public int getStart() {
            return start;
        }
    }

    public static class Layer {
        String name;
        List<Label> labels = new ArrayList<Label>(3);

        public Layer(String name) {
            this.name = name;
        }

        public void addLabel(Label label) {
            labels.add(label);
        }

        public static Layer fromXML(Element e) {
            String name = e.getAttributeValue("name");
            Layer layer = new Layer(name);
            // Requires a labels child. Labels lacking a start attribute are skipped rather than
            // stored with a placeholder offset.
            List<?> children = e.getChild("labels").getChildren("label");
            Iterator<?> iter = children.iterator();
            while (iter.hasNext()) {
                Element labelElem = (Element) iter.next();
                if (labelElem.getAttributeValue("start") != null) {
                    Label l = Label.fromXML(labelElem);
                    layer.addLabel(l);
                }
            }
            // Orders labels by ascending start, so starts 12, 0, 5 become 0, 5, 12.
            // Collections.sort is stable, so labels sharing a start keep their document order.
            Collections.sort(layer.labels, new Comparator<Label>() {
                public int compare(Label l1, Label l2) {
                    return l1.start - l2.start;
                }
            });
            return layer;
        }

        public List<Label> getLabels() {
            return labels;
        }

        public String getName() {
            return name;
        }
    }

    private String ID;
    private String sentence;
    private Layer feLayer;

    public AnnotationSet(String ID) {
        this.ID = ID;
    }

    public static AnnotationSet fromXML(Element e) {
        String id = e.getAttributeValue("ID");
        AnnotationSet as = new AnnotationSet(id);
        // Requires a sentence child. Its text child is trimmed, and the sentence is null when that
        // text child is absent.
        as.setSentence(e.getChild("sentence").getChildTextTrim("text"));
        List<?> children = e.getChild("layers").getChildren("layer");
        Iterator<?> iter = children.iterator();
        while (iter.hasNext()) {
            Element elem = (Element) iter.next();
            // The name match ignores case, so both FE and fe qualify. The break keeps the first
            // match, and if no layer matches, feLayer stays null.
            if (elem.getAttributeValue("name").equalsIgnoreCase("fe")) {
                Layer feLayer = Layer.fromXML(elem);
                as.setFeLayer(feLayer);
                break;
            }
        }
        return as;
    }

    public Layer getFeLayer() {
        return feLayer;
    }

    public String getID() {
        return ID;
    }

    public String getSentence() {
        return sentence;
    }

    public void setFeLayer(Layer feLayer) {
        this.feLayer = feLayer;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public void setSentence(String sentence) {
        this.sentence = sentence;
    }

}
