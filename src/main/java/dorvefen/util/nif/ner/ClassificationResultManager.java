/*
 * Scores a named-entity tagger against a gold standard. handle loads a gold index file and a
 * tagged index file, pairs their sentences by position, and labels each entity as correct, false
 * positive or false negative. It adds up the counts overall and for each entity type. Matching is
 * by equality, or in partial mode by same-type span overlap through findLargestOverlap. The
 * per-type counters live in the instance's crMap and are never reset, so each manager should serve
 * one handle call. Results are printed and written to a report rendered by generateReport through
 * a Velocity template.
 */
package dorvefen.util.nif.ner;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.NEInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.common.util.SRLUtils;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

public class ClassificationResultManager {
    
    protected String gsIdxXmlFile; //idx xml file with the gold standards
    protected String taggedIdxXmlFile; //idc xml file with the annotated named entities as output by ner
    protected CharSetEncoding csEncoding;
    /**
     * Match-mode codes; handle treats any value other than EXACT_MATCH_ONLY as partial matching.
     */
    public static final int EXACT_MATCH_ONLY = 1;
    public static final int ALLOW_PARTIAL_MATCH = 2;
    protected int matchMode = EXACT_MATCH_ONLY;
    /**
     * Base directory for the run configurations at the bottom, taken from the user.home system
     * property when the class loads.
     */
    public static final String HOME_DIR = System.getProperty("user.home");
    
    /**
     * Per-type counters keyed by entity type name; updateClassificationResult throws for any type
     * that is not a key here, and nothing clears them between handle calls.
     */
    protected Map<String, ClassificationResult> crMap = new HashMap<>(7);
    
    public ClassificationResultManager(String gsIdxXmlFile, String taggedIdxXmlFile, int matchMode, CharSetEncoding csEncoding) {
        this.gsIdxXmlFile = gsIdxXmlFile;
        this.taggedIdxXmlFile = taggedIdxXmlFile;
        this.matchMode = matchMode;
        this.csEncoding = csEncoding;
        // Registers 25 type names, a superset of the eight types handle keeps in the gold data, so
        // tagged entities of any of these types can still be counted.
        String[] neTypes = new String[] {"person", "time", "place", "org", "disease", "percent", "dosage", "drug", "age", "nationality", "assessment", "protein", "dna", "rna", "cell_type", "cell_line", "antibody", "vendor", "catnum", "clonality", "cloneid", "source_organism", "target", "target_organism", "resource"};
        for (int i = 0; i < neTypes.length; ++i) {
            crMap.put(neTypes[i], new ClassificationResult(neTypes[i]));
        }
    }
    
    /**
     * 
     * @param reportFile
     * @param useHeuristic If true and antibody named entity does not exist treats the sentence as None.
     * @throws Exception
     */
    public void handle(String reportFile, boolean useHeuristic) throws Exception {
        // Both files are parsed fresh on every call, so the in-place edits made below to their
        // entity lists never carry over to another run.
        FileInfo gsFI = new FileInfo(gsIdxXmlFile, csEncoding);

        FileInfo taggedFI = new FileInfo(taggedIdxXmlFile, csEncoding);

        Set<String> allowedNESet = new HashSet<String>();
        // Only these eight types survive in the gold sentences; tagged entities are not filtered,
        // so a tagged type outside crMap's keys makes updateClassificationResult throw.
        String[] neTypes = new String[] {"antibody", "vendor", "catnum", "clonality", "cloneid", "source_organism", "target_organism", "resource"};
        for (String neType : neTypes) {
        	allowedNESet.add(neType);
        }
        
        // The clearing below happens before loadSentences reads taggedFI, so a sentence whose only
        // tagged entities lack an antibody is scored as having no tagged entities.
        if (useHeuristic) {
            //
            // If the tagger did not find an antibody name to begin with, then discar all
            // the other named entities found.
            //
            for (DocumentInfo di : taggedFI.getDiList()) {
                for (SentenceInfo si : di.getSiList()) {
                    // The type test is case-sensitive; a sentence tagged only with, say, a vendor
                    // and a catnum loses both, so any gold entities there become false negatives.
                    if (si.hasNamedEntities() && !hasAntibodyNE(si.getNeList())) {
                        si.getNeList().clear();
                    }
                }
            }
        }
        //
        // Collect all the tagged sentences in a list
        //
        List<SentenceInfo> taggedSiList = loadSentences(taggedFI);
        // Gold and tagged sentences are paired purely by position, so both files must hold the
        // same sentences in the same order; fewer tagged sentences make next() throw
        // NoSuchElementException.
        Iterator<SentenceInfo> taggedSIIter = taggedSiList.iterator();
        OverallClassificationResult ocr = new OverallClassificationResult();
        List<SentenceResult> srList = new ArrayList<SentenceResult>();
        //
        // Two cases arise when examining the golden sentence
        // 1. We have a list of named entities that are supposed to be match at their 
        //    respective position. Here we need to classify correct matches, false positives, and false negatives
        //
        // 2. No named entities should exist at sentence.  Here, it could be that no named entities
        //    been found or a few named entities were found. We must count the number of false positives
        //
        for (DocumentInfo gsDI : gsFI.getDiList()) {
            for (SentenceInfo gsSI : gsDI.getSiList()) {
                //
                // Discard named entities that are not applicable and incorrect ones
                //
                if (gsSI.hasNamedEntities()) {
                    // Removal goes through the iterator, which avoids a
                    // ConcurrentModificationException while the gold list is edited during the
                    // loop; getStatus must be non-null for entities of the allowed types.
                    for (Iterator<NEInfo> it = gsSI.getNeList().iterator(); it.hasNext();) {
                        NEInfo ne = it.next();
                        if (!allowedNESet.contains(ne.getType())) {
                            it.remove();
                            continue;
                        }
                        else if (ne.getStatus().equalsIgnoreCase("incorrect")) {
                            it.remove();
                        }
                    }
                }
                
                // Advanced before the skip test below, so the pairing stays aligned even for
                // sentences that produce no result.
                SentenceInfo taggedSI = taggedSIIter.next();
                String sentence = taggedSI.getText().getText();
                // Sentences with nothing on either side create no SentenceResult, so the report
                // lists only sentences that have at least one gold or tagged entity.
                if (!gsSI.hasNamedEntities() && !taggedSI.hasNamedEntities()) {
                    continue;
                }
                SentenceResult sr = new SentenceResult(gsSI);
                srList.add(sr);
                // In this branch and the next, counts are updated one by one only when sr.add
                // accepts the wrapper, so an NEInfo instance that appears twice is counted once.
                if (gsSI.hasNamedEntities() && (!taggedSI.hasNamedEntities())) {
                    //
                    // All gold named entities are false negatives
                    //
                    ocr.numGood += gsSI.getNeList().size();
                    for (NEInfo nei : gsSI.getNeList()) {
                        NEInfoWrapper nw = new NEInfoWrapper(nei, NEInfoWrapper.FALSE_NEGATIVE, true);
                        boolean ok = sr.add(nw);
                        if (ok) {
                            ocr.numFN++;
                            updateClassificationResult(nw);
                        }
                    }
                    continue;
                }
                
                if (!gsSI.hasNamedEntities() && taggedSI.hasNamedEntities()) {
                    //
                    // All tagged named entities are false positives
                    //
                    for (NEInfo nei : taggedSI.getNeList()) {
                        // The false flag marks the wrapped entity as coming from the tagged side;
                        // only FALSE_POSITIVE wrappers hold tagged entities.
                        NEInfoWrapper nw = new NEInfoWrapper(nei, NEInfoWrapper.FALSE_POSITIVE, false);
                        boolean ok = sr.add(nw);
                        if (ok) {
                            ocr.numFP++;
                            updateClassificationResult(nw);
                        }
                    }
                    continue;
                }
                //
                // gold named entities found to be checked against the tagged named entities
                //
                Set<NEInfo> matchedTaggedNEISet = new HashSet<NEInfo>(7);
                if (matchMode == EXACT_MATCH_ONLY) {
                    //
                    // Exact matches only allowed
                    //
                    for (NEInfo gsNEI : gsSI.getNeList()) {
                        // Equality is NEInfo.equals, and the matched set is not consulted here, so
                        // two equal gold entities can both match the same tagged entity.
                        NEInfo taggedNEI = findMatching(gsNEI, taggedSI.getNeList());
                        if (taggedNEI != null) {
                            //
                            // A match!
                            //
                            sr.add(new NEInfoWrapper(gsNEI, NEInfoWrapper.CORRECT, true));
                            matchedTaggedNEISet.add(taggedNEI);
                        }
                        else {
                            //
                            // Not tagged, counts as false negative
                            //
                            sr.add(new NEInfoWrapper(gsNEI, NEInfoWrapper.FALSE_NEGATIVE, true));
                        }
                        
                    }
                    //
                    // Rest of tagged named entities must be false positives
                    //
                    for (NEInfo taggedNEI : taggedSI.getNeList()) {
                        if (!matchedTaggedNEISet.contains(taggedNEI)) {
                            sr.add(new NEInfoWrapper(taggedNEI, NEInfoWrapper.FALSE_POSITIVE, false));
                        }
                    }
                }
                else { 
                    //
                    // Allow partial (overlapping named entities to match)
                    //
                    for (NEInfo gsNEI : gsSI.getNeList()) {
                        // Each tagged entity can serve only one gold entity, because the matched
                        // set is passed in and filled as the gold list is walked in order.
                        NEInfo taggedNEI = findLargestOverlap(gsNEI, taggedSI.getNeList(), matchedTaggedNEISet);
                        if (taggedNEI != null) {
                           // Printed before the result is recorded; showOverlap stays silent when
                           // an exact match also exists.
                           showOverlap(taggedSI, sentence, gsNEI, taggedNEI);
                            sr.add(new NEInfoWrapper(gsNEI, NEInfoWrapper.CORRECT, true));
                            matchedTaggedNEISet.add(taggedNEI);
                        }
                        else {
                            //
                            // Not tagged, counts as false negative
                            //
                            sr.add(new NEInfoWrapper(gsNEI, NEInfoWrapper.FALSE_NEGATIVE, true));
                        }
                    }
                    //
                    // Rest of tagged named entities must be false positives
                    //
                    for (NEInfo taggedNEI : taggedSI.getNeList()) {
                        if (!matchedTaggedNEISet.contains(taggedNEI)) {
                            sr.add(new NEInfoWrapper(taggedNEI, NEInfoWrapper.FALSE_POSITIVE, false));
                        }
                    }
                    
                }
                // Unlike the two single-sided branches, counts for a mixed sentence are taken in
                // one pass over the wrappers that sr actually accepted.
                ocr.numGood += gsSI.getNeList().size();
                for (NEInfoWrapper nw : sr.getNwList()) {
                    switch (nw.type) {
                        case NEInfoWrapper.CORRECT : ocr.numCorrect++; break;
                        case NEInfoWrapper.FALSE_POSITIVE : ocr.numFP++; break;
                        case NEInfoWrapper.FALSE_NEGATIVE : ocr.numFN++; break;
                        // Unreachable while handle builds wrappers only with the three type codes
                        // above.
                        default: throw new RuntimeException("Should not happen!");
                    }
                    updateClassificationResult(nw);
                }
            }
        }
        //
        // Now print counts for each type and print overall stats
        //
        for (ClassificationResult cr : crMap.values()) {
            // Per-type statistics must be computed before printing, because toString and the
            // report read stored values rather than recomputing them.
            cr.calcStats();
        }
        List<String> names = new ArrayList<String>(crMap.keySet());
        Collections.sort(names);
        for (String neName : names) {
            ClassificationResult cr = crMap.get(neName);
            // Types with no counts at all are left out of both the console output and the report
            // list built in generateReport.
            if (cr.getNumFP() == 0 && cr.getNumFN() == 0 && cr.getNumCorrect() == 0) {
                continue;
            }
            System.out.println(cr);
        }
        System.out.println("=========================");
        ocr.calcStats();
        System.out.println(ocr);
        // Called last, after ocr.calcStats, so the template sees final precision, recall and F1.
        generateReport(reportFile, srList, ocr);
    }

    /**
     * Just prints out the overlap for review
     * @param taggedSI
     * @param sentence
     * @param gsNEI
     * @param taggedNEI
     */
    protected void showOverlap(SentenceInfo taggedSI, String sentence, NEInfo gsNEI, NEInfo taggedNEI) {
        // Only a partial match is printed: if the gold entity also has an exact equal among the
        // tagged ones, nothing is shown.
        if (findMatching(gsNEI, taggedSI.getNeList()) == null) {
            // Both spans are cut from the tagged sentence text, so gold and tagged offsets must
            // index the same text; an end past the text's length makes substring throw.
            String gsNEStr = sentence.substring(gsNEI.getStartIdx(), gsNEI.getEndIdx());
            String taggeNEStr = sentence.substring(taggedNEI.getStartIdx(), taggedNEI.getEndIdx());
            System.out.println("Overlap:\n" + "gs:" + gsNEStr + " " + gsNEI + "\ntagged:" + taggeNEStr + " " + taggedNEI);
        }
    }

    /**
     * Renders the report through the Velocity template and saves it
     * @param reportFile
     * @param srList
     * @param ocr
     * @throws Exception
     */
    public void generateReport(String reportFile, 
            List<SentenceResult> srList, 
            OverallClassificationResult ocr
            ) throws Exception {
        // The template directory is resolved relative to the home directory placeholder; the
        // template itself is loaded from there by name further down.
        String templateDir = FileUtils.adjustPath("${home}/dev/java/dorvefen/conf/ner");
        templateDir = FileUtils.adjustPath(templateDir);
        Properties p = new Properties();
        p.setProperty("file.resource.loader.path", templateDir);
        p.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.Log4JLogChute");
        // Configures and starts Velocity's singleton engine with the file loader rooted at
        // templateDir; the template lookup below depends on this path.
        Velocity.init(p);
        VelocityContext ctx = new VelocityContext();
        List<String> names = new ArrayList<String>(crMap.keySet());
        Collections.sort(names);
        List<ClassificationResult> crList = new ArrayList<ClassificationResult>(10);
        for (String neName : names) {
            ClassificationResult cr = crMap.get(neName);
            if (cr.getNumFP() == 0 && cr.getNumFN() == 0 && cr.getNumCorrect() == 0) {
                continue;
            }
            crList.add(cr);
        }
        // These three keys are the names the template reads, so renaming any of them breaks the
        // rendered report.
        ctx.put("srList", srList);
        ctx.put("ocr", ocr);
        ctx.put("crList", crList);
        Template template = null;
        StringWriter sw = new StringWriter(10240);
        template = Velocity.getTemplate("/nif_ner.vm");
        template.merge(ctx, sw);
        System.out.println(sw.toString());
        // The rendered text is printed and then saved with the same encoding used to read the
        // input files.
        FileUtils.saveText(sw.toString(), reportFile, csEncoding);
    }

    /**
     * Returns the last named entity of the same type that overlaps the gold one
     * and is not already matched
     * @param gsNEI
     * @param neList
     * @param matchedTaggedNEISet
     * @return
     */
    public static NEInfo findLargestOverlap(NEInfo gsNEI, List<NEInfo> neList, Set<NEInfo> matchedTaggedNEISet) {
        // Candidates must be unmatched, pass SRLUtils.overlaps on start and end offsets, and have
        // the same type; the variable is overwritten on every hit. With tagged antibody entities A
        // then B that both pass the overlap test for a gold antibody entity, B is returned,
        // whatever the overlap sizes.
        NEInfo theNEI = null;
        for (NEInfo nei : neList) {
            if (!matchedTaggedNEISet.contains(nei)) {
                if (SRLUtils.overlaps(gsNEI.getStartIdx(), gsNEI.getEndIdx(), nei.getStartIdx(), nei.getEndIdx())) {
                    if (gsNEI.getType().equals(nei.getType())) {
                        theNEI = nei;
                    }
                }
            }
        }
        // Null means no unmatched same-type overlap exists, which handle records as a false
        // negative.
        return theNEI;
        
    }

    /**
     * Checks whether any of the named entities is of type antibody
     * @param taggedNEList
     * @return
     */
    public boolean hasAntibodyNE(List<NEInfo> taggedNEList) {
        for (NEInfo nei : taggedNEList) {
            // Case-sensitive comparison with the registered type name.
            if (nei.getType().equals("antibody")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first named entity equal to the reference one
     * There will be no partial overlap counting
     * @param refNEI
     * @param neiList
     * @return
     */
    public static NEInfo findMatching(NEInfo refNEI, List<NEInfo> neiList) {
        for (NEInfo nei : neiList) {
            // The first element for which refNEI.equals holds is returned; null when none does or
            // the list is empty.
            if (refNEI.equals(nei)) {
                return nei;
            }
        }
        return null;
    }

    /**
     * Collects all the sentences into a list
     * @param theFI
     * @return
     * @throws Exception
     */
    public List<SentenceInfo> loadSentences(FileInfo theFI) throws Exception {
        // Document order, then sentence order, matching the gold traversal in handle that consumes
        // this list by position.
        List<SentenceInfo> lsiList = new ArrayList<SentenceInfo>(1000);
        for (DocumentInfo di : theFI.getDiList()) {
            for (SentenceInfo si : di.getSiList()) {
                lsiList.add(si);
            }
        }
        return lsiList;
    }
    
    protected void updateClassificationResult(NEInfoWrapper nw) {
        // The wrapped entity's own type picks the counter, so a FALSE_POSITIVE is charged to the
        // type the tagger assigned.
        ClassificationResult cr = crMap.get(nw.nei.getType());
        if (cr == null) {
            throw new RuntimeException("Not a recognized named entity type:" + nw.nei.getType());
        }
        cr.addNEInfo(nw);
    }
    
    /**
     * Holds the information for a sentence's named entity classification.
     *
     */
    public static class SentenceResult {
        /**
         * Text and key are taken from the gold sentence passed to the constructor;
         * GenUtils.prepKey builds the key.
         */
        String sentence;
        String key;
        /**
         * Holds the verdicts for one sentence in the order handle adds them: gold-side verdicts
         * first, then false positives.
         */
        List<NEInfoWrapper> nwList = new ArrayList<ClassificationResultManager.NEInfoWrapper>(5);

        public SentenceResult(SentenceInfo si) {
            this.sentence = si.getText().getText();
            this.key = GenUtils.prepKey(si);
        }

        /**
         * @return the sentence
         */
        public String getSentence() {
            return sentence;
        }

        /**
         * @return the key
         */
        public String getKey() {
            return key;
        }

        /**
         * @return the nwList
         */
        public List<NEInfoWrapper> getNwList() {
            return nwList;
        }
        
        /**
         * Duplicates are detected by reference identity (==), not equals, so only the same NEInfo
         * instance is rejected; the false return tells handle not to count it.
         */
        public boolean add(NEInfoWrapper theNW) {
            for (NEInfoWrapper nw : nwList) {
                if (nw.nei == theNW.nei) {
                    return false;
                }
            }
            nwList.add(theNW);
            return true;
        }
    }
    
    public static class NEInfoWrapper {
        NEInfo nei;
        /**
         * One of the int codes below, read by the switch in handle and turned into a label by
         * toType.
         */
        int type;
        /**
         * True when the wrapped entity comes from the gold sentence, which holds for CORRECT and
         * FALSE_NEGATIVE wrappers.
         */
        boolean golden = false;
        public static final int CORRECT = 1;
        public static final int FALSE_POSITIVE = 2;
        public static final int FALSE_NEGATIVE = 3;
        public static final int OVERLAP = 4; //not yet used
        
        public NEInfoWrapper(NEInfo nei, int type, boolean golden) {
            this.nei = nei;
            this.type = type;
            this.golden = golden;
        }

        /**
         * @return the nei
         */
        public NEInfo getNei() {
            return nei;
        }

        /**
         * @return the type
         */
        public int getType() {
            return type;
        }

        /**
         * @return the golden
         */
        public boolean isGolden() {
            return golden;
        }
        public String toType() {
            // Short labels for the report; any code other than the three verdicts yields an empty
            // string.
            switch(type) {
                case CORRECT: return "CR";
                case FALSE_POSITIVE: return "FP";
                case FALSE_NEGATIVE: return "FN";
                default: return "";
            }
        }
    }

    public static class OverallClassificationResult {
        /**
         * Counts are doubles so the ratios in calcStats are computed in floating point without
         * casts.
         */
        protected double numFP = 0;
        protected double numFN = 0;
        protected double numCorrect = 0;
        protected double numGood = 0;
        protected double numOverlap = 0;
        double precision = 0;
        double recall = 0;
        double F1 = 0;
        /**
         * Shared by all instances; the pattern rounds to at most one decimal place and drops a
         * trailing zero.
         */
        static DecimalFormat myFormatter = new DecimalFormat("###.#");
        /**
         * Precision and recall are percentages. For example, 8 correct, 2 FP and 4 FN give
         * precision 8/10*100 = 80, recall 8/12*100 = 66.67, and F1 = 2*80*66.67/146.67 = 72.7.
         * When a denominator is zero the previous value is kept, which is 0 on a fresh object.
         */
        public void calcStats() {
            if (numCorrect + numFP > 0) {
                precision = (numCorrect/(numCorrect + numFP))*100;
            }
            if (numCorrect + numFN> 0) {
                recall= (numCorrect/(numCorrect + numFN))*100;
            }
            // F1 is reset on each call, so it stays 0 unless both precision and recall are
            // positive, which also keeps the division from hitting zero.
            F1 = 0;
            if (precision > 0 && recall > 0) {
                F1 = 2 * precision * recall / (precision + recall);
            }
        }
        /**
         * @return the numFP
         */
        public double getNumFP() {
            return numFP;
        }
        /**
         * @return the numFN
         */
        public double getNumFN() {
            return numFN;
        }
        /**
         * @return the numCorrect
         */
        public double getNumCorrect() {
            return numCorrect;
        }
        /**
         * @return the numGood
         */
        public double getNumGood() {
            return numGood;
        }
        /**
         * @return the numOverlap
         */
        public double getNumOverlap() {
            return numOverlap;
        }
        /**
         * @return the precision
         */
        public double getPrecision() {
            return precision;
        }

        /**
         * @return the recall
         */
        public double getRecall() {
            return recall;
        }
        /**
         * @return the f1
         */
        public double getF1() {
            return F1;
        }
        
        /**
         * Formatted with the shared pattern, so 72.727 renders as "72.7" and 80.0 as "80".
         */
        public String getF1Str() {
            return myFormatter.format(this.F1);
        }
        
        public String getRecallStr() {
            return myFormatter.format(this.recall);
        }
        
        public String getPrecisionStr() {
            return myFormatter.format(this.precision);
        }

        @Override
        public String toString() {
            // Prints raw doubles with no rounding, unlike the formatted getters used by the
            // report.
            StringBuilder builder = new StringBuilder();
            builder.append("OverallClassificationResult [F1=");
            builder.append(F1);
            builder.append(", precision=");
            builder.append(precision);
            builder.append(", recall=");
            builder.append(recall);
            builder.append(", numFP=");
            builder.append(numFP);
            builder.append(", numFN=");
            builder.append(numFN);
            builder.append(", numCorrect=");
            builder.append(numCorrect);
            builder.append(", numGood=");
            builder.append(numGood);
            builder.append(", numOverlap=");
            builder.append(numOverlap);
            builder.append("]");
            return builder.toString();
        }
    }
    /**
     * Runs one partial-match evaluation with the heuristic off, so tagged entities are kept even
     * in sentences that have no antibody entity.
     */
    static void handleResource() throws Exception {
        String gsIdxXmlFile = HOME_DIR + "/ner_nif/elsevier/gs/elsevier10_idx_resource_gs.xml";
        String taggedIdxXmlFile= HOME_DIR + "/ner_nif/raw/resource/elsevier10_idx_resource_ner.xml";

        ClassificationResultManager man = new ClassificationResultManager(gsIdxXmlFile, taggedIdxXmlFile, ClassificationResultManager.ALLOW_PARTIAL_MATCH, CharSetEncoding.UTF8);

        man.handle("/tmp/ner_report_resource_relaxed.html", false);
        
    }
    
    /**
     * Same partial matching as handleResource but with the antibody heuristic on, which clears
     * tagged entities in sentences that lack an antibody entity.
     */
    static void handleAntibody() throws Exception {
        String gsIdxXmlFile = HOME_DIR + "/ner_nif/elsevier/gs/elsevier10_idx_ner_lt_corrected.xml";
        String taggedIdxXmlFile= HOME_DIR + "/ner_nif/raw/elsevier10_idx_ner_lt.xml";

        ClassificationResultManager man = new ClassificationResultManager(gsIdxXmlFile, taggedIdxXmlFile, ClassificationResultManager.ALLOW_PARTIAL_MATCH, CharSetEncoding.UTF8);

        man.handle("/tmp/ner_report_pass1_relaxed.html", true);
        
    }

    /**
     * Scores two tagged files against one gold file, writing one report per file.
     */
    static void handleChunkingEffectOnAntibodies() throws Exception {
        String gsIdxXmlFile = HOME_DIR + "/ner_nif/elsevier/gs/elsevier10_idx_ner_lt_corrected.xml";
        String taggedIdxXmlFile= HOME_DIR + "/dev/java/dorvefen/bin/elsevier10_ner_no_chunking.xml";

        ClassificationResultManager man = new ClassificationResultManager(gsIdxXmlFile, taggedIdxXmlFile, ClassificationResultManager.ALLOW_PARTIAL_MATCH, CharSetEncoding.UTF8);

        man.handle("/tmp/ner_report_no_chunking_relaxed.html", true);
        taggedIdxXmlFile = HOME_DIR + "/dev/java/dorvefen/bin/elsevier10_ner_chunking.xml";
        // A new manager is built for the second file because crMap counters are instance state
        // that handle never clears; reusing the first manager would add both runs' per-type counts
        // together.
        man = new ClassificationResultManager(gsIdxXmlFile, taggedIdxXmlFile, ClassificationResultManager.ALLOW_PARTIAL_MATCH, CharSetEncoding.UTF8);
        man.handle("/tmp/ner_report_chunking_relaxed.html", true);
    }
    /**
     * Same paired comparison as handleChunkingEffectOnAntibodies, applied to another pair of
     * tagged files.
     */
    static void handleChunkingEffectOnAntibodies4FastNER() throws Exception {
        String gsIdxXmlFile = HOME_DIR + "/ner_nif/elsevier/gs/elsevier10_idx_ner_lt_corrected.xml";
        String taggedIdxXmlFile= HOME_DIR + "/dev/java/dorvefen/bin/elsevier10_ner_fast_no_chunking.xml";

        ClassificationResultManager man = new ClassificationResultManager(gsIdxXmlFile, taggedIdxXmlFile, ClassificationResultManager.ALLOW_PARTIAL_MATCH, CharSetEncoding.UTF8);

        man.handle("/tmp/ner_fast_report_no_chunking_relaxed.html", true);
        taggedIdxXmlFile = HOME_DIR + "/dev/java/dorvefen/bin/elsevier10_ner_fast_chunking.xml";
        man = new ClassificationResultManager(gsIdxXmlFile, taggedIdxXmlFile, ClassificationResultManager.ALLOW_PARTIAL_MATCH, CharSetEncoding.UTF8);
        man.handle("/tmp/ner_fast_report_chunking_relaxed.html", true);
    }
    /**
     * Paired comparison on a different gold file, again with a fresh manager for each tagged file
     * so the per-type counts stay separate.
     */
    static void handleChunkingEffectOnAntibodies_LiteratureSet() throws Exception {
        String gsIdxXmlFile = HOME_DIR + "/ner_nif/antibody_literature/gold/antibody_lit_antibodies_with_catnums.xml";
        String taggedIdxXmlFile= HOME_DIR + "/ner_nif/antibody_literature/tagged/no_chunking_idx.xml";

        ClassificationResultManager man = new ClassificationResultManager(gsIdxXmlFile, taggedIdxXmlFile, ClassificationResultManager.ALLOW_PARTIAL_MATCH, CharSetEncoding.UTF8);

        man.handle("/tmp/ner_report_literature_no_chunking_relaxed.html", true);
        taggedIdxXmlFile = HOME_DIR + "/ner_nif/antibody_literature/tagged/chunking_idx.xml";
        man = new ClassificationResultManager(gsIdxXmlFile, taggedIdxXmlFile, ClassificationResultManager.ALLOW_PARTIAL_MATCH, CharSetEncoding.UTF8);
        man.handle("/tmp/ner_report_literature_chunking_relaxed.html", true);
    }

    /**
     * Same paired comparison on that gold file, with the remaining pair of tagged files.
     */
    static void handleChunkingEffectOnAntibodies4FastNER_LiteratureSet() throws Exception {
        String gsIdxXmlFile = HOME_DIR + "/ner_nif/antibody_literature/gold/antibody_lit_antibodies_with_catnums.xml";
        String taggedIdxXmlFile= HOME_DIR + "/ner_nif/antibody_literature/tagged/fast_no_chunking_idx.xml";

        ClassificationResultManager man = new ClassificationResultManager(gsIdxXmlFile, taggedIdxXmlFile, ClassificationResultManager.ALLOW_PARTIAL_MATCH, CharSetEncoding.UTF8);

        man.handle("/tmp/ner_fast_report_literature_no_chunking_relaxed.html", true);
        taggedIdxXmlFile = HOME_DIR + "/ner_nif/antibody_literature/tagged/fast_chunking_idx.xml";
        man = new ClassificationResultManager(gsIdxXmlFile, taggedIdxXmlFile, ClassificationResultManager.ALLOW_PARTIAL_MATCH, CharSetEncoding.UTF8);
        man.handle("/tmp/ner_fast_report_literature_chunking_relaxed.html", true);
    }
    /**
     * @param args
     * @throws Exception 
     */
    public static void main(String[] args) throws Exception {
        // Only this configuration runs; the other handle methods are reached only by changing this
        // call.
        handleChunkingEffectOnAntibodies4FastNER_LiteratureSet();
    }

}
