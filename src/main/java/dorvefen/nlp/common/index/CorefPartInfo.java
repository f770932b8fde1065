/*
 * Describes one side of a co-reference: where it sits (abstract, sentence, start and end index),
 * its foreground and background colours, and its text. Every position is kept as a string and
 * turned into an int only when it is written to the database, when getSentenceIdxAsInt is called,
 * or when findMatching cuts text out of a sentence. The XML form uses an element name chosen by
 * the caller: CorefInfo passes "anaphor" or "antecedent" to toXML, and the same word as the type
 * to toDB.
 */
package dorvefen.nlp.common.index;

import dorvefen.util.GenUtils;
import dorvefen.util.NumberUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.jdom.Element;

public class CorefPartInfo {

    /**
     * Indexes are held as strings and parsed with NumberUtils.getInt only when a number is needed.
     */
    protected String abstractIdx;
    protected String sentenceIdx;
    protected String startIdx;
    protected String endIdx;
    protected String fgColor;
    protected String bgColor;
    protected String text;

    /**
     * Empty constructor used by fromXML, which then sets the fields directly.
     */
    public CorefPartInfo() {

    }

    public CorefPartInfo(String abstractIdx,
                         String sentenceIdx,
                         String startIdx,
                         String endIdx,
                         String fgColor,
                         String bgColor,
                         String text) {
        this.abstractIdx = abstractIdx;
        this.sentenceIdx = sentenceIdx;
        this.startIdx = startIdx;
        this.endIdx = endIdx;
        this.fgColor = fgColor;
        this.bgColor = bgColor;
        this.text = text;
    }

    public static CorefPartInfo fromXML(Element el) {
        CorefPartInfo crp = new CorefPartInfo();
        crp.abstractIdx = el.getAttributeValue("abstractIdx");
        crp.sentenceIdx = el.getAttributeValue("sentenceIdx");
        crp.startIdx = el.getAttributeValue("startIdx");
        crp.endIdx = el.getAttributeValue("endIdx");
        crp.fgColor = el.getAttributeValue("fgColor");
        crp.bgColor = el.getAttributeValue("bgColor");
        // The text is taken from the element's trimmed content, not from an attribute.
        crp.text = el.getTextTrim();
        return crp;
    }

    /**
     * The caller chooses the element name, so the same layout serves both anaphor and antecedent.
     */
    public Element toXML(String elemName) {
        Element el = new Element(elemName);
        el.setAttribute("abstractIdx", abstractIdx);
        el.setAttribute("sentenceIdx", sentenceIdx);
        el.setAttribute("startIdx", startIdx);
        el.setAttribute("endIdx", endIdx);
        el.setAttribute("fgColor", fgColor);
        el.setAttribute("bgColor", bgColor);
        el.addContent(text);
        return el;
    }

    /**
     * Inserts one coref_part_info row under the parent id; type tells the two sides apart, and the
     * four indexes are parsed into int columns.
     */
    public void toDB(Connection con, int ciId, String type) throws SQLException {
        PreparedStatement pst = null;
        try {
            pst = con.prepareStatement("insert into coref_part_info (ci_id, type, abstract_idx, sentence_idx, start, end, fg_color, bg_color, text_st) values(?,?,?,?,?,?,?,?,?)");
            pst.setInt(1, ciId);
            pst.setString(2, type);
            pst.setInt(3, NumberUtils.getInt(abstractIdx));
            pst.setInt(4, NumberUtils.getInt(sentenceIdx));
            pst.setInt(5, NumberUtils.getInt(startIdx));
            pst.setInt(6, NumberUtils.getInt(endIdx));
            pst.setString(7, fgColor);
            pst.setString(8, bgColor);
            pst.setString(9, text);
            pst.executeUpdate();
        } finally {
            GenUtils.close(pst);
        }
    }

    public String getAbstractIdx() {
        return this.abstractIdx;
    }

    public String getSentenceIdx() {
        return this.sentenceIdx;
    }

    public int getSentenceIdxAsInt() {
        return NumberUtils.getInt(this.sentenceIdx);
    }

    public String getStartIdx() {
        return startIdx;
    }

    public String getEndIdx() {
        return endIdx;
    }

    public String getFgColor() {
        return fgColor;
    }

    public String getBgColor() {
        return bgColor;
    }

    public String getText() {
        return text;
    }

    /**
     * Cuts the text out of a sentence using the stored indexes as a substring range with the end
     * excluded; for "The protein binds" with start 4 and end 11 it returns "protein". Indexes
     * outside the sentence make substring throw StringIndexOutOfBoundsException.
     */
    public String findMatching(String sentence) {
        int start = NumberUtils.getInt(this.startIdx);
        int end = NumberUtils.getInt(this.endIdx);
        return sentence.substring(start, end);
    }


    public void setAbstractIdx(String abstractIdx) {
        this.abstractIdx = abstractIdx;
    }

}// end class
