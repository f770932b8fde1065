/*
 * Holds the sentences and free-text notes of one abstract, and converts them to and from JDOM
 * elements or database rows. An AbstractInfo owns an ordered list of AbsSentence objects and
 * delegates each sentence's XML and SQL work to it. In XML the "abstract" element holds one "s"
 * child per sentence, in list order, then an optional "notes" child. toDB writes the parent
 * abstract_info row first and then one ab_sent_info row per sentence, all keyed by the same
 * caller-supplied document id.
 */
package dorvefen.nlp.common.index;

import dorvefen.util.GenUtils;
import dorvefen.util.NumberUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class AbstractInfo {
    /**
     * One sentence of an abstract with an optional tidx; -1 means no tidx was given, and the
     * single-argument constructor uses it.
     */
    public static class AbsSentence {
        int tidx = -1;
        String sentence;

        public AbsSentence(String sentence) {
            this(-1, sentence);
        }

        public AbsSentence(int tidx, String sentence) {
            super();
            this.tidx = tidx;
            this.sentence = sentence;
        }

        /**
         * The tidx attribute is written only when it is not -1, so fromXML can restore -1 from its
         * absence.
         */
        public Element toXML() {
            Element el = new Element("s");
            if (tidx != -1)
                el.setAttribute("tidx", String.valueOf(tidx));
            el.addContent(sentence);
            return el;
        }

        public static AbsSentence fromXML(Element e) {
            int tidx = -1;
            // Checks that the attribute exists before parsing, so a sentence without tidx keeps
            // -1.
            if (e.getAttribute("tidx") != null) {
                tidx = NumberUtils.getInt(e.getAttributeValue("tidx"));
            }
            // Surrounding whitespace is trimmed, so the text read back can differ from what was
            // written.
            String s = e.getTextTrim();
            return new AbsSentence(tidx, s);
        }

        /**
         * Inserts one ab_sent_info row, storing tidx as -1 when it is absent; the statement is
         * closed in finally even if the insert throws.
         */
        public void toDB(Connection con, int docInfoId) throws SQLException {
            PreparedStatement pst = null;
            try {
                pst = con.prepareStatement("insert into ab_sent_info (di_id, tidx, sentence) values(?,?,?)");
                pst.setInt(1, docInfoId);
                pst.setInt(2, getTidx());
                pst.setString(3, getSentence());
                pst.executeUpdate();
            } finally {
                GenUtils.close(pst);
            }
        }

        public String getSentence() {
            return sentence;
        }
        /**
         * @return the tidx
         */
        public int getTidx() {
            return tidx;
        }
    } //class AbsSentence

    protected List<AbsSentence> sentences = new ArrayList<AbsSentence>(10);
    protected String notes;

    public List<AbsSentence> getSentences() {
        return sentences;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void addSentence(AbsSentence as2Add) {
        sentences.add(as2Add);
    }

    public Element toXML() {
        Element el = new Element("abstract");
        for (AbsSentence as : sentences) {
            el.addContent(as.toXML());
        }
        // Notes are written only when not blank, so blank notes read back by fromXML come back as
        // null.
        if (notes != null && notes.trim().length() > 0) {
            Element notesEl = new Element("notes");
            notesEl.addContent(notes.trim());
            el.addContent(notesEl);
        }
        return el;
    }

    public static AbstractInfo fromXML(Element el) {
        AbstractInfo ai = new AbstractInfo();
        List<?> asElems = el.getChildren("s");
        for (Object asElem : asElems) {
            Element asEl = (Element) asElem;
            ai.addSentence(AbsSentence.fromXML(asEl));
        }
        if (el.getChild("notes") != null) {
            ai.setNotes(el.getChildTextTrim("notes"));
        }
        return ai;
    }

    /**
     * Writes the parent row before the sentences; each sentence uses its own statement on the same
     * connection, and the parent statement stays open until the loop ends.
     */
    public void toDB(Connection con, int docInfoId) throws SQLException {
        PreparedStatement pst = null;
        try {
            pst = con.prepareStatement("insert into abstract_info (di_id, notes) values(?,?)");
            pst.setInt(1, docInfoId);
            pst.setString(2, getNotes());
            pst.executeUpdate();
            for (AbsSentence as : sentences) {
                as.toDB(con, docInfoId);
            }
        } finally {
            GenUtils.close(pst);
        }
    }
}
