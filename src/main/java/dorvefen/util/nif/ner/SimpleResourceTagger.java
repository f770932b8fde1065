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

import java.io.BufferedReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Comment;

/**
 * <p>
 * {@link SimpleResourceTagger} is a simple named entity tagger that uses a resource lexicon
 * (read from a tab separated file in {@link #initialize()}) to tag resource mentions in
 * documents (in idx xml file format).
 * </p>
 *
 * @see SimpleLookupNETagger
 */
public class SimpleResourceTagger {

    private String inIdxXmlFile;

    private Map<String, ResourceInfo> resourceMap = new HashMap<String, ResourceInfo>();
    private CharSetEncoding csEncoding;
    /**
     * The lexicon path is fixed to resources.txt in the user's home directory.
     */
    private static String homeDir = System.getProperty("user.home");
    private String ltFile = homeDir + "/resources.txt";

    // map to token lookup managers
    Map<String, PhraseLookupManager> tlmMap = new HashMap<String, PhraseLookupManager>(11);

    public SimpleResourceTagger(String inIdxXmlFile, CharSetEncoding csEncoding) {
        this.inIdxXmlFile = inIdxXmlFile;
        this.csEncoding = csEncoding;
    }

    public void initialize() throws Exception {
        // These tokens are never added to the lexicon, so they can never be tagged as resources.
        Set<String> badTokenSet = new HashSet<String>();
        badTokenSet.add("here");
        badTokenSet.add("BOLD");
        badTokenSet.add("Path");
        badTokenSet.add("base");

        Map<String, List<String>> ltMap = new HashMap<String, List<String>>(7); // lookup values per label

        BufferedReader in = null;
        try {
            in = FileUtils.getBufferedReader(ltFile, csEncoding);

            String line = null;
            // The first line must be a tab-separated header of labels; an empty file gives a null
            // line and a NullPointerException on split.
            line = in.readLine();   // get tabbed label line

            // get tabbed line as array
            String[] toks = line.split("\t+");

            // one lookup list per label
            for (String tok : toks) {
                // Each header label gets its own list, and ltMap keys match the header exactly,
                // including "abbrev" even though that list is never filled.
                List<String> lt = new ArrayList<String>(6100);
                ltMap.put(tok, lt);
                System.out.println(tok);
            }

            // The header is copied before toks is reused for data rows, so labels keeps the column
            // names.
            String[] labels = Arrays.copyOf(toks, toks.length);

            // read data to collect tokens
            while ((line = in.readLine()) != null) {
                toks = line.split("\t+");

                // correctness check
                if (toks.length != labels.length) {
                    for (String tok : toks) {
                        System.out.println(">> " + tok);
                    }
                }

                // The row must have at least 5 columns, or ResourceInfo throws an
                // ArrayIndexOutOfBoundsException.
                ResourceInfo res = new ResourceInfo(toks);

                for (int i=0; i<toks.length && i<labels.length; i++) {
                    String key = labels[i];
                    // Abbreviation values are never looked up, and all values of four characters
                    // or fewer are dropped, to limit short spurious matches.
                    if (!key.equals("abbrev")) {
                        List<String> lt = ltMap.get(key);
                        String tok = toks[i].trim();
                        if (!tok.equals("(null)") && tok.length() > 3) {
                            if (!badTokenSet.contains(tok)) {
                                if (key.equals("url")) {
                                    System.out.println(URLDecoder.decode(tok, "UTF-8"));
                                }
                                lt.add(tok);
                                // A value shared by several rows maps to the last row read.
                                resourceMap.put(tok, res);
                            }
                        }
                    }
                }
            }

            // save token sets into lookup tables
            for (String type : ltMap.keySet()) {
                List<String> lt = ltMap.get(type);
                // The second argument is false here but true in SimpleLookupNETagger, so these two
                // build their lookup managers differently.
                PhraseLookupManager plMan = new PhraseLookupManager(lt, false);

                System.out.println(type + "\n------------");

                for (String tok : lt) {
                    if (tok.startsWith(".")) {
                        System.out.println("\t" + tok);
                    }
                }

                System.out.println("------------------------");

                tlmMap.put(type, plMan);
            }

        } finally {
            // The reader is closed even when parsing throws.
            FileUtils.close(in);
        }
    }

    /**
     * <p>
     * Tags resource mentions using the lexicon loaded in {@link #initialize()}, searching for the
     * longest matching phrases, and saves the result to a new idx xml file.
     * </p>
     *
     * @throws Exception in case of errors
     */
    public void tag()  throws Exception {
        FileInfo fi = new FileInfo(inIdxXmlFile, CharSetEncoding.UTF8);

        // for each doc in the idx file
        for (DocumentInfo di : fi.getDiList()) {
            for (SentenceInfo si : di.getSiList()) {

                String sentence = si.getText().getText();                       // get sentence
                StringUtils.TokenInfo[] toks = StringUtils.tokenize(sentence);  // get an array of token info

                // Every lexicon column is scanned on its own, but all matches are tagged as
                // "resource", so the same span can be added more than once.
                for (String type : tlmMap.keySet()) {
                    PhraseLookupManager triMan = tlmMap.get(type);

                    int offset;                                                 // how much to be added to outer loop index

                    StringBuilder sb = new StringBuilder();

                    // first level of loop follows the tokens in sentence
                    for (int i=0; i<toks.length; i += offset) {
                        offset = 1;

                        if (triMan.hasPrefix(toks[i].getToken())) {

                            // if this is last token, add it if it is in the lexicon
                            if (i + 1 >= toks.length) {
                                // Unlike SimpleLookupNETagger, a single last token is tagged only
                                // if it is a full lexicon entry.
                                if (triMan.isInLexicon(toks[i].getToken())) {
                                    addNETag(si, toks, i, i, "resource");
                                }
                            }

                            // otherwise loop through next tokens to find a possible match
                            sb.setLength(0); // empty string buffer
                            sb.append(toks[i].getToken());  // set first token in string buffer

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
                                    addNETag(si, toks, i, j - 1, "resource");
                                    // Example: a match over tokens 2..4 stops with j = 5, so
                                    // offset = 3 and the scan resumes at token 5.
                                    offset = j - i; // move such that this token will be included next
                                }

                                break;  // exit loop
                            }

                            // phrase extended up to the last token of the sentence
                            if (j == toks.length && j > i + 1 && triMan.isInLexicon(sb.toString())) {
                                addNETag(si, toks, i, j - 1, "resource");
                                offset = j - i;
                            }
                        }
                    }
                }

                // sort (final positions may not have been in order)
                if ((si.getNeList() != null) && (!si.getNeList().isEmpty())) {
                    Collections.sort(si.getNeList(), new Comparator<NEInfo>() {

                        public int compare(NEInfo o1, NEInfo o2) {
                            return o1.getStartIdx() - o2.getStartIdx();
                        }
                    });
                }
            }
        }

        // save
        String outIdxXmlFile = inIdxXmlFile.replaceFirst("\\.xml", "_resource.xml");
        // Stops the output file from overwriting the input when the name has no ".xml".
        Assertion.assertTrue(!inIdxXmlFile.equals(outIdxXmlFile));

        // prep comment
        Comment comment = new Comment(GenUtils.prepCreatorComment(getClass().getName()));

        // save as xml using convenience methods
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

    /**
     * <p>
     * {@link ResourceInfo} is a lightweight POJO for holding basic properties of a single resource
     * (id, name, synonym, abbreviation and url).
     * </p>
     */
    public static class ResourceInfo {
        String id;
        String name;
        String synonym;
        String abbrev;
        String url;

        public ResourceInfo(String[] toks) {
            this.id = toks[0];
            this.name = toks[1];

            this.synonym = getValue(toks[2]);
            this.abbrev = getValue(toks[3]);
            this.url = getValue(toks[4]);
        }

        public static String getValue(String tok) {
            // A value that is "(null)" after trimming becomes null; any other value is returned
            // untrimmed.
            return ((tok != null) && (!tok.trim().equals("(null)"))) ? tok : null;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getSynonym() {
            return synonym;
        }

        public String getAbbrev() {
            return abbrev;
        }

        public String getUrl() {
            return url;
        }
    }

    public static void main(String[] args) throws Exception {
        String idxXmlFile;
        idxXmlFile = homeDir + "/ner_nif/elsevier_1to6_idx.xml";
        idxXmlFile = homeDir + "/ner_nif/raw/elsevier78_idx_utf8.xml";
        idxXmlFile = homeDir + "/ner_nif/raw/elsevier9_idx.xml";
        idxXmlFile = homeDir + "/ner_nif/raw/elsevier10_idx.xml";
        idxXmlFile = homeDir + "/ner_nif/raw/elsevier11_idx.xml";
        // Only the last assignment takes effect, so this file is the one that gets tagged.
        idxXmlFile = homeDir + "/ner_nif/raw/elsevier9_idx.xml";
        SimpleResourceTagger tagger = new SimpleResourceTagger(idxXmlFile, CharSetEncoding.UTF8);
        tagger.initialize();
        tagger.tag();
    }
}
