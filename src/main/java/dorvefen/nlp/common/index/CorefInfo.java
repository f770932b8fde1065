/*
 * Links an anaphor to its antecedent under an integer index, and converts the link to and from a
 * "co-ref" JDOM element with nested "anaphor" and "antecedent" children. Either part may be
 * missing, and both XML methods and toDB skip a null part. toDB works in a fixed order: it inserts
 * the coref_info row, then reads that row's id back through getId using the document id and idx,
 * and only then writes each part to coref_part_info under that id. The pair (di_id, idx) therefore
 * acts as the key that ties the parts to their parent row.
 */
package dorvefen.nlp.common.index;

import dorvefen.util.Assertion;
import dorvefen.util.GenUtils;
import dorvefen.util.NumberUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdom.Element;

/**
 * Co-reference information holder
 *
 */
public class CorefInfo {
    protected int idx;

    protected CorefPartInfo anaphor;
    protected CorefPartInfo antecedent;

    public CorefInfo() {
    }

    public CorefInfo(int idx) {
        this.idx = idx;
    }

    public void setAnaphor(CorefPartInfo anaphor) {
        this.anaphor = anaphor;
    }

    public void setAntecedent(CorefPartInfo antecedent) {
        this.antecedent = antecedent;
    }

    /**
     * Requires both parts to be set; it compares the sentence indexes as strings, not as numbers.
     */
    public boolean onSameSentence() {
        return anaphor.sentenceIdx.equals(antecedent.sentenceIdx);
    }

    /**
     * Each part is parsed only when its child element is present, so a missing part stays null.
     */
    public static CorefInfo fromXML(Element el) {
        CorefInfo ci = new CorefInfo();
        ci.idx = NumberUtils.getInt(el.getAttributeValue("idx"));
        if (el.getChild("anaphor") != null)
            ci.anaphor = CorefPartInfo.fromXML(el.getChild("anaphor"));
        if (el.getChild("antecedent") != null)
            ci.antecedent = CorefPartInfo.fromXML(el.getChild("antecedent"));
        return ci;
    }

    public Element toXML() {
        Element el = new Element("co-ref");
        el.setAttribute("idx", String.valueOf(idx));
        if (anaphor != null) {
            el.addContent(anaphor.toXML("anaphor"));
        }
        if (antecedent != null) {
            el.addContent(antecedent.toXML("antecedent"));
        }
        return el;
    }

    /**
     * The parent row must be inserted and its statement closed before getId can find it; the parts
     * need that id as their ci_id.
     */
    public void toDB(Connection con, int docInfoId) throws SQLException {
        PreparedStatement pst = null;
        try {
            pst = con.prepareStatement("insert into coref_info (di_id, idx) values(?,?)");
            pst.setInt(1, docInfoId);
            pst.setInt(2, idx);
            pst.executeUpdate();
        } finally {
            GenUtils.close(pst);
        }
        // ---- get the id ---------------------------
        int ciId = getId(con, docInfoId);
        // ciId is -1 only when getId found no row, which is checked before any part refers to it.
        Assertion.assertTrue(ciId != -1);
        //-- now insert anaphor, antecedent
        if (getAnaphor() != null)
            anaphor.toDB(con, ciId, "anaphor");
        if (getAntecedent() != null)
            antecedent.toDB(con, ciId, "antecedent");
    }

    /**
     * Returns the id of the first row matching the document id and idx, or -1 when there is none;
     * the statement is closed in finally.
     */
    public int getId(Connection con, int docInfoId) throws SQLException {
        PreparedStatement pst = null;
        try {
            pst = con.prepareStatement("select id from coref_info where di_id = ? and idx = ?");
            pst.setInt(1, docInfoId);
            pst.setInt(2, idx);
            ResultSet rs = pst.executeQuery();
            int ciId = -1;
            if (rs.next()) {
                ciId = rs.getInt(1);
            }
            rs.close();
            return ciId;
        } finally {
            GenUtils.close(pst);
        }
    }

    /**
     * Shows only the part texts, for example CorefInfo::[idx=3,anaphor=it,antecedent=the gene].
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("CorefInfo::[");
        buf.append("idx=").append(idx);
        if (anaphor != null) {
            buf.append(",anaphor=").append(anaphor.getText());
        }
        if (antecedent != null) {
            buf.append(",antecedent=").append(antecedent.getText());
        }
        buf.append(']');
        return buf.toString();
    }

    /**
     * @return the idx
     */
    public int getIdx() {
        return idx;
    }

    /**
     * @return the anaphor
     */
    public CorefPartInfo getAnaphor() {
        return anaphor;
    }

    /**
     * @return the antecedent
     */
    public CorefPartInfo getAntecedent() {
        return antecedent;
    }
} //end class CorefInfo
