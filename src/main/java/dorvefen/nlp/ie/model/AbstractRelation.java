/*
 * Holds the type name and cardinality shared by relations, and writes them to and reads them from
 * XML attributes. Subclasses create their own element and pass it to toXml, then add their own
 * attributes.
 */
package dorvefen.nlp.ie.model;

import org.jdom.Element;

public abstract class AbstractRelation {

    protected String type;
    protected int cardinality=1;

    public static final int ONE_TO_ONE = 1;
    public static final int ONE_TO_MANY= 2;

    public AbstractRelation() {
    }

    public AbstractRelation(int cardinality){
        this.cardinality = cardinality;
    }

    public AbstractRelation(int cardinality, String type) {
        this.cardinality = cardinality;
        this.type = type;
    }

    public int getCardinality() {
        return cardinality;
    }

    public String getType() {
        return type;
    }

    public Element toXml(Element e){
        e.setAttribute("type",type);
        // Any cardinality other than 1 is written as "1..*", so it reads back as ONE_TO_MANY.
        String card = cardinality==1?"1..1":"1..*";
        e.setAttribute("cardinality",card);
        return e;
    }

    public static int getCardinality(Element e){
        String s = e.getAttributeValue("cardinality");
        // Any string other than "1..1" yields ONE_TO_MANY. A missing attribute leaves s null, and
        // the equals call then throws NullPointerException.
        return s.equals("1..1")?ONE_TO_ONE:ONE_TO_MANY;
    }

    public static String getType(Element e){
        return e.getAttributeValue("type");
    }
}
