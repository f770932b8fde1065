package dorvefen.nlp.common;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * An acronym dictionary entry: the acronym with its expansions, most likely first. Its XML is
 * <pre>
 * &lt;acronym text="HIV"&gt;
 *   &lt;expansion cui="" semType="" freq="12"&gt;human immunodeficiency virus&lt;/expansion&gt;
 * &lt;/acronym&gt;
 * </pre>
 */
public class Acronym {
    protected String acronym;
    /**
     * Order matters: index 0 is the most likely expansion.
     */
    protected List<AcrExpansion> expansionList = new ArrayList<AcrExpansion>(1);

    public Acronym(String acronym) {
        this.acronym = acronym;
    }

    public static Acronym fromXML(Element el) {
        Acronym acr = new Acronym(el.getAttributeValue("text"));
        // Expansions are added in document order, so the XML's most-likely-first ranking is kept.
        for (Object o : el.getChildren("expansion")) {
            Element expEl = (Element) o;
            // Missing attributes become null; freq stays a string and is not parsed.
            acr.addExpansion(new AcrExpansion(expEl.getTextTrim(), expEl.getAttributeValue("cui"),
                    expEl.getAttributeValue("semType"), expEl.getAttributeValue("freq")));
        }
        return acr;
    }

    public Element toXML() {
        Element el = new Element("acronym");
        el.setAttribute("text", acronym);
        for (AcrExpansion ae : expansionList) {
            Element expEl = new Element("expansion");
            // Null attributes are left out, so fromXML reads them back as null.
            if (ae.cui != null)
                expEl.setAttribute("cui", ae.cui);
            if (ae.semType != null)
                expEl.setAttribute("semType", ae.semType);
            if (ae.freq != null)
                expEl.setAttribute("freq", ae.freq);
            // The expansion text is the element content, not an attribute.
            expEl.addContent(ae.expansion);
            el.addContent(expEl);
        }
        return el;
    }

    public String getAcronym() {
        return acronym;
    }

    public AcrExpansion getExpansion(int idx) {
        return expansionList.get(idx);
    }

    public List<AcrExpansion> getExpansionList() {
        return expansionList;
    }

    public void addExpansion(AcrExpansion ae) {
        // Appends, so expansions must be added most likely first.
        expansionList.add(ae);
    }

    /**
     * One expansion of an acronym, with its UMLS concept id and semantic type where known (empty
     * otherwise) and how often it was seen.
     */
    public static class AcrExpansion {
        protected String expansion;
        protected String cui;
        protected String semType;
        protected String freq;

        public AcrExpansion(String expansion, String cui, String semType, String freq) {
            this.expansion = expansion;
            this.cui = cui;
            this.semType = semType;
            this.freq = freq;
        }

        public String getExpansion() {
            return expansion;
        }
    }
}
