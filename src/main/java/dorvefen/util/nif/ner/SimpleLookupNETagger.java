package dorvefen.util.nif.ner;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.NEInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.util.StringUtils;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Comment;
import org.jdom.Element;

/**
 * <p>
 * {@link SimpleLookupNETagger} is a simple named entity tagger that uses lookup tables
 * (read from an XML file, one table per entity type) to tag mentions of the entities in the
 * sentences of an idx xml file, and saves the result to a new idx xml file.
 * </p>
 */
public class SimpleLookupNETagger {

    private String inIdxXmlFile;
    /**
     * Lookup tables are always read from this fixed path; it cannot be changed through the
     * constructor.
     */
    private String ltXmlFile = "/tmp/antibody_lt.xml";

    /**
     * Maps an NE type to the lookup manager for that type. It is filled by initialize() and read
     * by tag().
     */
    Map<String, PhraseLookupManager> tlmMap = new HashMap<String, PhraseLookupManager>(11);

    /**
     * Maps a lookup-table "type" attribute to the NE type written to output. A table whose type is
     * missing from this map is skipped.
     */
    static Map<String, String> type2NETypeMap = new HashMap<String, String>();

    static {
        type2NETypeMap.put("Antibody Target", "antibody");
        type2NETypeMap.put("Vendor", "vendor");
        type2NETypeMap.put("Cat Num", "catnum");
        type2NETypeMap.put("Clonality", "clonality");
        type2NETypeMap.put("Clone ID", "cloneid");
        type2NETypeMap.put("Source Organism", "source_organism");
    }

    public SimpleLookupNETagger(String inIdxXmlFile) {
        this.inIdxXmlFile = FileUtils.adjustPath(inIdxXmlFile);
    }

    public void initialize() throws Exception {

        //
        // read in lookup tables
        //
        Element rootEl = GenUtils.loadXML(ltXmlFile, CharSetEncoding.LATIN1);
        // Each "lookup-table" element yields one lookup manager, built from the trimmed text of
        // its "v" children.
        List<?> ltElems = rootEl.getChildren("lookup-table");
        for (Object ltObj : ltElems) {
            Element ltEl = (Element) ltObj;
            String type = ltEl.getAttributeValue("type");
            String neType = type2NETypeMap.get(type);
            if (neType == null) {
                continue;
            }
            List<?> vEls = ltEl.getChildren("v");
            List<String> values = new ArrayList<String>(vEls.size());
            for (Object vObj : vEls) {
                Element vEl = (Element) vObj;
                values.add(vEl.getTextTrim());
            }
            vEls = null;
            PhraseLookupManager plMan = new PhraseLookupManager(values, true);
            // Two tables that map to the same NE type overwrite each other; only the last one read
            // is kept.
            tlmMap.put(neType, plMan);
        }
    }

    public void tag() throws Exception {
        FileInfo fi = new FileInfo(inIdxXmlFile, CharSetEncoding.UTF8);

        // for each doc in the idx file
        for (DocumentInfo di : fi.getDiList()) {
            for (SentenceInfo si : di.getSiList()) {

                String sentence = si.getText().getText();                       // get sentence
                StringUtils.TokenInfo[] toks = StringUtils.tokenize(sentence);  // get an array of token info

                // Each NE type scans the whole sentence on its own, so spans of different types
                // can overlap. That is why the NE list is sorted afterwards.
                for (String neType : tlmMap.keySet()) {
                    PhraseLookupManager triMan = tlmMap.get(neType);

                    int offset;                                                 // how much to be added to outer loop index

                    StringBuilder sb = new StringBuilder();

                    // first level of loop follows the tokens in sentence
                    for (int i=0; i<toks.length; i += offset) {
                        offset = 1;

                        // Matching is greedy: the phrase keeps growing while each longer phrase is
                        // still in the lexicon, and the longest such phrase is tagged.
                        if (triMan.hasPrefix(toks[i].getToken())) {

                            // if this is last token, just add it
                            if (i + 1 >= toks.length) {
                                // Here the last token is tagged whenever it is a lexicon prefix,
                                // even if it is not a full lexicon entry.
                                addNETag(si, toks, i, i, neType);
                            }

                            // otherwise loop through next tokens to find a possible match
                            sb.setLength(0); // empty string buffer
                            sb.append(toks[i].getToken());  // set first token in string buffer

                            // second level of loop
                            int j = i + 1;
                            while (j < toks.length) {

                                // add token to string buffer to check phrase
                                StringBuilder next = new StringBuilder(sb);
                                next.append(' ').append(toks[j].getToken());

                                // extended phrase is in lexicon; keep extending
                                if (triMan.isInLexicon(next.toString())) {
                                    sb.append(' ').append(toks[j].getToken());
                                    j++;
                                    continue;
                                }

                                // next token didn't make the phrase a lexicon match; save the earlier phrase if it was a lexicon match
                                if (triMan.isInLexicon(sb.toString())) {

                                    addNETag(si, toks, i, j - 1, neType);
                                    // Example: a match over tokens 3..5 stops with j = 6, so
                                    // offset = 3 and the scan goes on at token 6, the first token
                                    // after the match.
                                    offset = j - i; // move such that this token will be included next
                                }

                                break;  // exit loop
                            }

                            // phrase kept matching up to the end of the sentence; save it
                            if (j >= toks.length && j > i + 1) {
                                addNETag(si, toks, i, j - 1, neType);
                                offset = j - i;
                            }
                        }
                    }
                }

                // ok, sort (final positions may not have been in order)
                if ((si.getNeList() != null) && (!si.getNeList().isEmpty())) {
                    // Subtracting start indices is fine here because character offsets are
                    // non-negative and small, so the difference cannot overflow.
                    Collections.sort(si.getNeList(), new Comparator<NEInfo>() {
                        public int compare(NEInfo o1, NEInfo o2) {
                            return o1.getStartIdx() - o2.getStartIdx();
                        }
                    });
                }
            }
        }

        // save
        String outIdxXmlFile = inIdxXmlFile.replaceFirst("\\.xml", "_lt.xml");
        // If the file name has no ".xml", replaceFirst leaves it unchanged; this assertion then
        // stops the input file from being overwritten.
        Assertion.assertTrue(!inIdxXmlFile.equals(outIdxXmlFile));
        Comment comment = new Comment(GenUtils.prepCreatorComment(getClass().getName()));
        fi.saveAsXML(outIdxXmlFile, comment, CharSetEncoding.UTF8);
        System.out.println("saved " + outIdxXmlFile);
    }

    void addNETag(SentenceInfo si, StringUtils.TokenInfo[] toks, int startIdx, int endIdx, String neType) {
        int neStartIdx = toks[startIdx].getIdx();
        // The end offset is exclusive: the start of the last token plus its length.
        int neEndIdx = toks[endIdx].getIdx() + toks[endIdx].getToken().length();
        NEInfo ne = new NEInfo(neType, String.valueOf(neStartIdx),
                String.valueOf(neEndIdx), "lt");
        si.addNEInfo(ne);
    }

    public static void main(String[] args) throws Exception {
        SimpleLookupNETagger tagger = new SimpleLookupNETagger("${home}/ner_nif/elsevier9_idx.xml");

        tagger.initialize();
        tagger.tag();
    }
}
