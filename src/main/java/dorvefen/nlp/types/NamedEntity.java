package dorvefen.nlp.types;

import dorvefen.util.NumberUtils;

import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * Stores starting and ending indices, named entity type and status
 * information of a named entity within a sentence.
 * <p>
 * The text corresponding to a sentence of the named entity
 * can be extracted by
 * <code>sentence.substring (<i>ne</i>.getStartIdx(), <i>ne</i>.getEndIdx())</code>.
 * </p>
 */
public class NamedEntity {
    /**
     * Character offsets into the sentence: start inclusive, end exclusive.
     */
    protected int startIdx;
    protected int endIdx;
    protected String type;
    protected String status;
    protected String entity;

    public NamedEntity (int startIdx, int endIdx, String type, String status)
    {
        this.startIdx = startIdx;
        this.endIdx = endIdx;
        this.type = type;
        this.status = status;
    }

    public String getEntity()
    {
        return entity;
    }

    public void setEntity (String entity)
    {
        this.entity = entity;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus (String status)
    {
        this.status = status;
    }

    public int getEndIdx()
    {
        return endIdx;
    }

    public int getStartIdx()
    {
        return startIdx;
    }

    /**
     * Returns the type of the name entity object.
     *
     * @return The type (category name) of the named entity
     */
    public String getType()
    {
        return type;
    }

    /**
     * Provides a task-oriented IOB representation of the named entity object.
     * <p>
     * The first token of the named entity is given a B-<i>TYPE</i>
     * and all the rest are given a I-<i>TYPE</i> tag, where type is
     * the type of the named entity.
     * </p>
     */
    public String toIOB()
    {
        StringBuilder buf = new StringBuilder();
        // Needs the entity text to be non-null and non-blank; with no token, nextToken throws.
        StringTokenizer stok = new StringTokenizer (entity);
        // The type is written in upper case; fromIOB lower-cases it again.
        buf.append (stok.nextToken()).append ("|B-").append (type.toUpperCase());
        while (stok.hasMoreTokens()) {
            String tok = stok.nextToken();
            buf.append (' ').append (tok).append ("|I-").append (type.toUpperCase());
        }
        return buf.toString();
    }

    public boolean equals (Object obj)
    {
        if (obj == null || ! (obj instanceof NamedEntity))
            return false;
        NamedEntity ne2 = (NamedEntity) obj;
        // Status and entity text are left out, so the same span and type with a different status
        // counts as equal.
        return startIdx == ne2.startIdx && endIdx == ne2.endIdx &&
               type.equals (ne2.type);
    }

    public int hashCode()
    {
        StringBuilder buf = new StringBuilder();
        // Builds a hash from the same fields that equals uses, keeping the equals and hashCode
        // contract.
        buf.append (startIdx).append ('_').append (endIdx);
        buf.append (type);
        return buf.toString().hashCode();
    }

    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        buf.append ("NamedEntity::[");
        buf.append ("startIdx=").append (startIdx);
        buf.append (",endIdx=").append (endIdx);
        buf.append (",type=").append (type);
        buf.append (",entity=").append (entity);
        buf.append (",status=").append (status);
        buf.append (']');
        return buf.toString();
    }

    public Element toXML()
    {
        Element e = new Element ("ne");
        // Entity text is not written, so a round trip through XML loses it.
        e.setAttribute ("start", String.valueOf (startIdx));
        e.setAttribute ("end", String.valueOf (endIdx));
        e.setAttribute ("type", type);
        e.setAttribute ("status", status);
        return e;
    }

    public static NamedEntity fromXML (Element e)
    {
        // A missing or non-numeric start or end attribute becomes -1.
        int startIdx = NumberUtils.toInt (e.getAttributeValue ("start"), -1);
        int endIdx = NumberUtils.toInt (e.getAttributeValue ("end"), -1);
        String type = e.getAttributeValue ("type");
        String status = e.getAttributeValue ("status");
        NamedEntity ne = new NamedEntity (startIdx, endIdx, type, status);
        return ne;
    }
}
