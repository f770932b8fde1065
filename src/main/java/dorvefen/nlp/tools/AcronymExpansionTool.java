/*
 * Chooses, per document of an index file, one expansion for each known acronym and replaces
 * acronyms in text with it. The constructor loads the acronym dictionary named by the acronym.file
 * property. prepareExpansionMapping then scans every document's sentences and fills the
 * per-document map. That map can be written with saveExpansionInfo and restored with
 * loadExpansionInfo. expandAcronyms and expandIfAcronym read only that map and always use
 * expansion 0 of each stored entry, so one of the two filling methods must run before them.
 */
package dorvefen.nlp.tools;

import dorvefen.nlp.common.Acronym;
import dorvefen.nlp.common.index.AbstractInfo;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.LogMultiplexer;
import dorvefen.util.NumberUtils;

import gnu.trove.TObjectIntHashMap;
import gnu.trove.TObjectIntIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

/**
 * This tool uses an index file and, for each known acronym occurring in the documents of that index file,
 * selects the most likely expansion of that acronym per document.
 */
public class AcronymExpansionTool {

    /**
     * Each stored Acronym carries its chosen expansion at index 0; prepareExpansionMapping creates
     * a key only when it adds an acronym, which hasAnyAcronyms relies on.
     */
    private Map<Integer,List<Acronym>> docIdx2AcrListMap = new HashMap<Integer,List<Acronym>>();
    /**
     * Dictionary keyed by acronym text; if the file lists an acronym twice, the later entry
     * replaces the earlier.
     */
    private Map<String,Acronym> acrMap = new HashMap<String,Acronym>();

    /**
     * A word-bounded run of at least two characters that starts and ends with a capital letter,
     * with only capitals or hyphens between, e.g. "NF-KB" or "DNA", but not "A" or "Dna".
     */
    private Pattern wbPattern = Pattern.compile("\\b([A-Z][A-Z\\-]*[A-Z])\\b");

    public static final LogMultiplexer _lm = LogMultiplexer.getLogger("AcronymExpansionTool");

    public static final String usageTxt = "Usage: AcronymExpansionTool ";

    public AcronymExpansionTool() throws Exception {
        Properties props = FileUtils.loadProperties("qametasearch.properties");
        String acronymFile = props.getProperty("acronym.file");
        if (acronymFile == null) {
            throw new RuntimeException("No property 'acronym.file' in qametasearch.properties");
        }
        acronymFile = FileUtils.adjustPath(acronymFile);
        _lm.info("Loading acronym file:" + acronymFile);
        Element rootEl = GenUtils.loadXML(acronymFile);
        List<?> children = rootEl.getChildren("acronym");
        for (Object o : children) {
            Element child = (Element) o;
            Acronym acronym = Acronym.fromXML(child);
            acrMap.put(acronym.getAcronym(), acronym);
        }
        rootEl = null;
    }

    public void prepareExpansionMapping(String indexFile) throws Exception {
        Element rootElem = GenUtils.loadXML(indexFile);
        // Only the first `file` child of the index root is read.
        FileInfo theFI = new FileInfo(rootElem.getChild("file"), true);
        rootElem = null;
        for (DocumentInfo di : theFI.getDiList()) {
            if (di.getAbstractInfo() != null) {
                prepareExpansions4Abstract(di.getAbstractInfo(), di.getDocIdx());
            } else {
                // first gather the sentences into an AbstractInfo structure
                AbstractInfo ai = new AbstractInfo();
                for (SentenceInfo si : di.getSiList()) {
                    AbstractInfo.AbsSentence as = new AbstractInfo.AbsSentence(si.getSentIdx(), si.getText().getText());
                    ai.addSentence(as);
                }
                prepareExpansions4Abstract(ai, di.getDocIdx());
            }
        }
        System.out.println("docIdx2AcrListMap size:" + docIdx2AcrListMap.size());
    }

    public void saveExpansionInfo(String indexFile, String outXmlFile) throws Exception {
        // Sorting gives the output a stable ascending docIdx order.
        List<Integer> docIdxList = new ArrayList<Integer>(docIdx2AcrListMap.keySet());
        Collections.sort(docIdxList);
        Element rootEl = new Element("acronym-expansions");
        Element inEl = new Element("input");
        inEl.addContent(indexFile);
        rootEl.addContent(inEl);
        for (Integer docIdx : docIdxList) {
            Element docEl = new Element("doc");
            docEl.setAttribute("docIdx", docIdx.toString());
            rootEl.addContent(docEl);
            List<Acronym> acrList = docIdx2AcrListMap.get(docIdx);
            for (Acronym acr : acrList) {
                docEl.addContent(acr.toXML());
            }
        }
        GenUtils.saveXML(rootEl, outXmlFile);
    }

    public void loadExpansionInfo(String xmlFile) throws Exception {
        Element rootEl = GenUtils.loadXML(xmlFile);
        List<?> children = rootEl.getChildren("doc");
        for (Object o : children) {
            Element child = (Element) o;
            // Adds to whatever the map already holds; a docIdx present both in the map and in the
            // file gets the file's list.
            int docIdx = NumberUtils.getInt(child.getAttributeValue("docIdx"));
            List<?> acrChildren = child.getChildren("acronym");
            List<Acronym> acrList = new ArrayList<Acronym>(acrChildren.size());
            for (Object o1 : acrChildren) {
                Element acrChild = (Element) o1;
                acrList.add(Acronym.fromXML(acrChild));
            }
            docIdx2AcrListMap.put(docIdx, acrList);
        }
    }

    public boolean hasAnyAcronyms(int docIdx) {
        return docIdx2AcrListMap.containsKey(docIdx);
    }

    public List<Acronym> getAcronymList(int docIdx) {
        return docIdx2AcrListMap.get(docIdx);
    }

    /**
     * Each document acronym replaces at most one occurrence, and later acronyms are searched in
     * the already expanded text. For example, with TNF mapped to "tumor necrosis factor", "TNF
     * levels" becomes "tumor necrosis factor levels".
     */
    public String expandAcronyms(String phrase, int docIdx) {
        List<Acronym> acrList = docIdx2AcrListMap.get(docIdx);
        if (acrList == null) {
            return phrase; // nothing to do, there were no acronyms in this document
        }

        String expPhrase = phrase;
        for (Acronym acr : acrList) {
            int idx = expPhrase.indexOf(acr.getAcronym());
            if (idx == -1) {
                continue;
            }
            Matcher matcher = wbPattern.matcher(expPhrase);
            // The search starts up to 10 characters before the substring hit, and only the first
            // capital run found is compared. For "FIL" with acronym "IL" (hit at 1), the match is
            // "FIL", so nothing changes. For "DNA TNF" with acronym "TNF" (hit at 4), the match is
            // "DNA", so again nothing changes.
            if (matcher.find(Math.max(idx-10, 0))) {
                String acrCand = matcher.group(1);
                if (acrCand.equals(acr.getAcronym())) {
                    int startIdx = matcher.start(1);
                    int endIdx = matcher.end(1);
                    StringBuilder sb = new StringBuilder();
                    sb.append(expPhrase.substring(0, startIdx));
                    sb.append(acr.getExpansion(0).getExpansion());
                    sb.append(expPhrase.substring(endIdx));
                    expPhrase = sb.toString();
                }
            }
        }
        return expPhrase;
    }

    /**
     * Whole-word exact comparison only, unlike expandAcronyms, which searches inside a longer
     * phrase.
     */
    public String expandIfAcronym(String word, int docIdx) {
        List<Acronym> acrList = docIdx2AcrListMap.get(docIdx);
        if (acrList == null) {
            return word; // nothing to do, there were no acronyms in this document
        }
        for (Acronym acr : acrList) {
            if (acr.getAcronym().equals(word)) {
                return acr.getExpansion(0).getExpansion();
            }
        }
        return word;
    }

    /**
     * The first pass sorts each dictionary acronym found as a whole capital run (same 10-character
     * window check as expandAcronyms) into ambiguous (several expansions) or single-expansion
     * sets. The second pass records an acronym for the document only if some expansion text also
     * appears in its sentences.
     */
    void prepareExpansions4Abstract(AbstractInfo ai, int docIdx) {
        Set<String> seenAcrSet = new HashSet<String>(5);
        Set<String> ambAcrSet = new HashSet<String>(5);
        for (AbstractInfo.AbsSentence as : ai.getSentences()) {
            String s = as.getSentence();
            for (String acr : acrMap.keySet()) {
                int idx = s.indexOf(acr);
                if (idx != -1) {
                    Matcher matcher = wbPattern.matcher(s);
                    if (matcher.find(Math.max(idx-10, 0))) {
                        String acrCand = matcher.group(1);
                        if (acrCand.equals(acr)) {
                            Acronym acronym = acrMap.get(acr);
                            if (acronym.getExpansionList().size() > 1) {
                                ambAcrSet.add(acr);
                            } else {
                                seenAcrSet.add(acr);
                            }
                        }
                    }
                }
            }
        }

        if (!ambAcrSet.isEmpty()) {
            TObjectIntHashMap expansionCountMap = new TObjectIntHashMap(7);
            for (String ambAcr : ambAcrSet) {
                Acronym acronym = acrMap.get(ambAcr);
                // One count map is reused for every ambiguous acronym, so it must be cleared
                // before counting the next one.
                expansionCountMap.clear();
                for (AbstractInfo.AbsSentence as : ai.getSentences()) {
                    String s = as.getSentence();
                    for (Acronym.AcrExpansion ae : acronym.getExpansionList()) {
                        String expansion = ae.getExpansion();
                        // Counts sentences that contain the expansion, not occurrences: a sentence
                        // holding it twice adds one.
                        if (s.indexOf(expansion) != -1) {
                            updateCount(expansionCountMap, expansion);
                        }
                    }
                }
                // pick the expansion with max count and add to the docIdx2AcrListMap
                String theExpansion = null;
                // With counts A=3 and B=1, A is chosen; on a tie, the strict comparison keeps
                // whichever the iterator returns first; if no expansion text occurs, nothing is
                // recorded for this acronym.
                int maxCount = -1;
                for (TObjectIntIterator it = expansionCountMap.iterator(); it.hasNext();) {
                    it.advance();
                    if (it.value() > maxCount) {
                        maxCount = it.value();
                        theExpansion = (String)it.key();
                    }
                }
                if (theExpansion != null) {
                    // A new single-expansion Acronym is stored rather than the dictionary entry,
                    // so expansion 0 is the chosen one.
                    Acronym newArc = new Acronym(ambAcr);
                    Acronym.AcrExpansion ae = new Acronym.AcrExpansion(theExpansion, "", "", "1");
                    newArc.addExpansion(ae);
                    List<Acronym> acrList = getDocIdxAcrList(docIdx);
                    acrList.add(newArc);
                }
            }
        }

        // now handle those acronyms that have non-ambiguous mappings
        if (!seenAcrSet.isEmpty()) {
            for (String acr : seenAcrSet) {
                Acronym acronym = acrMap.get(acr);
                for (AbstractInfo.AbsSentence as : ai.getSentences()) {
                    String s = as.getSentence();
                    if (s.indexOf(acronym.getExpansion(0).getExpansion()) != -1) {
                        List<Acronym> acrList = getDocIdxAcrList(docIdx);
                        acrList.add(acronym);
                        // Stop at the first sentence holding the expansion, so the acronym is
                        // added once per document.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Creates the list lazily, so map keys exist only for documents that received at least one
     * acronym.
     */
    private List<Acronym> getDocIdxAcrList(int docIdx) {
        List<Acronym> acrList = docIdx2AcrListMap.get(docIdx);
        if (acrList == null) {
            acrList = new ArrayList<Acronym>(1);
            docIdx2AcrListMap.put(docIdx, acrList);
        }
        return acrList;
    }

    private void updateCount(TObjectIntHashMap expansionCountMap, String expansion) {
        int count = expansionCountMap.get(expansion);
        // Clamping to at least 0 before incrementing makes a first hit store 1, whatever value the
        // map returns for an absent key.
        count = Math.max(count, 0);
        ++count;
        expansionCountMap.put(expansion, count);
    }

    public static void main(String[] args) throws Exception {
        String indexFile = FileUtils.adjustPath("${home}/dev/java/qametasearch/bin/4srl_3_to_6_index_ne.xml");
        indexFile = FileUtils.adjustPath("${home}/dev/java/qametasearch/runs/common/finished_framenet_train__full_index_set2_revised.xml");
        String outFile = FileUtils.adjustPath("${home}/dev/java/qametasearch/bin/acr_expansion_for_3_to_6.xml");
        outFile = FileUtils.adjustPath("${home}/dev/java/qametasearch/conf/acronym/acr_expansion_finished_framenet_train__full_index_set2_revised.xml");
        // Runs the full pipeline: load the dictionary, choose expansions for the index file, then
        // save them as XML.
        AcronymExpansionTool aet = new AcronymExpansionTool();
        aet.prepareExpansionMapping(indexFile);
        aet.saveExpansionInfo(indexFile, outFile);
    }
}
