/*
 * Scores semantic role labeling predictions against a gold standard and writes them as an HTML
 * report plus a Velocity-rendered error analysis page. The constructor loads every gold sentence
 * into gsASList. addSentenceResults is then called once per prediction: it matches the prediction
 * to gold sentences, tags each role result with a gold label, and stores only unambiguous matches
 * in sentElemMap. createOutput runs last and renders every stored wrapper, adding to the shared
 * counter fields as it goes, then appends precision, recall and F1. The counters are never reset,
 * so createOutput should run once, after all predictions have been added.
 */
package dorvefen.nlp.sp.interceptors;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.util.SRLUtils;
import dorvefen.nlp.fn.srledit.SRLEditorHelper;
import dorvefen.nlp.fn.xml.EligibleFramesRepository;
import dorvefen.nlp.morph.ILemmanizer;
import dorvefen.nlp.sp.PredictionInfo;
import dorvefen.nlp.sp.RoleResult;
import dorvefen.nlp.sp.SentenceResult;
import dorvefen.nlp.types.AnnotatedSentence;
import dorvefen.nlp.types.framenet.LabelAnnotation;
import dorvefen.nlp.util.StringUtils;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.NumberUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.jdom.Element;

/**
 * The report loops over the sentences and since the order of input sentences is not guaranteed
 * we need to do some matching with the sentences in the gold standard. The way the matching is
 * done is based on sentence and predicate equality.  A one to one match is required for the
 * process to work.
 *
 */
public class SRLabelerReportInterceptor implements ISRLInterceptor {

    /**
     * Absolute path of srl_results_report.html, placed in the directory of the results file;
     * createErrorAnalysisReport also writes its page next to it.
     */
    protected String reportFile;

    protected String goldStandardIndexFile;

    /**
     * Keyed by the raw, unnormalized sentence text of the prediction; the linked map keeps the
     * order of addSentenceResults calls, which becomes the order of tables in the report.
     */
    Map<String,SRListInfoWrapper> sentElemMap = new LinkedHashMap<String,SRListInfoWrapper>();

    EligibleFramesRepository repository;

    /**
     * Built in initialize and handed to the SRLEditorHelper that parses the gold standard.
     */
    ILemmanizer lemmanizer;

    /**
     * Gold sentences still eligible for matching; candidates of an ambiguous match are removed, so
     * the size printed in the report counts only what remains.
     */
    protected List<AnnotatedSentence> gsASList;

    /**
     * Report-wide totals, incremented only inside prepSRListRep while createOutput renders each
     * wrapper.
     */
    protected int correctCount = 0;
    protected int gsCount = 0;
    protected int inCorrectCount=0;

    //false positive count (predicted incorrect label)
    protected int fpCount = 0;

    //false negative count (should have been predicted for gs)
    protected int fnCount = 0;

    /**
     * Next HTML div id; it is never reset between sentences, so every SentenceResult in the whole
     * report gets a distinct id starting from 1.
     */
    protected int divIdCounter = 1;

    /**
     * Counts every failed match, while noMatchMap is keyed by sentence, so a sentence that fails
     * twice is counted twice here but listed once in the map.
     */
    protected int noMatchCounter = 0;
    protected Map<String, List<AnnotatedSentence>> noMatchMap = new HashMap<String, List<AnnotatedSentence>>(11);

    /**
     * Encoding of the main HTML report only; the error analysis page is always saved as LATIN1.
     */
    protected CharSetEncoding csEncoding;

    
    /**
     * Only the parent directory of resultsOutFile is used; a bare file name has a null parent, and
     * File then resolves the report name relative to the working directory.
     */
    public SRLabelerReportInterceptor(
        String resultsOutFile,
        String goldStandardIndexFile,
        CharSetEncoding csEncoding) throws Exception {

        File f = new File(resultsOutFile);
        File rf = new File(f.getParent(), "srl_results_report.html");
        this.reportFile = rf.getAbsolutePath();
        this.goldStandardIndexFile = FileUtils.adjustPath(goldStandardIndexFile);
        this.csEncoding = csEncoding;
        // The gold standard is loaded eagerly, so any exception thrown while loading it propagates
        // out of the constructor.
        initialize();
    }

    /**
     * Parses the labeled gold data and turns each sentence element into an AnnotatedSentence, in
     * the helper's element order.
     */
    protected void initialize() throws Exception {
        this.lemmanizer = SRLUtils.prepLemmanizer();
        SRLEditorHelper gsHelper = new SRLEditorHelper(lemmanizer);
        gsHelper.loadLabeledData(goldStandardIndexFile);
        List<Element> stElems = gsHelper.getSentenceElemList();

        gsASList = new ArrayList<AnnotatedSentence>(stElems.size());

        // The same docIdx value is passed for every gold sentence.
        int docIdx = -1;
        for(Element stElem: stElems) {
            AnnotatedSentence as = AnnotatedSentence.fromXMLRelaxed(docIdx, stElem);
            gsASList.add(as);
        }
    }

    /**
     * Finds all matching AnnotatedSentences in the gold standard. Whitespace is not considered
     * in the match and doubled quote characters are normalized.  A list is returned since in theory
     * there could be duplicates in the gold standard (but not probable).
     */
    protected List<AnnotatedSentence> findAllMatchingGS(String sentence, String predicate) {
        // Capacity 1 because a single match is the expected result.
        List<AnnotatedSentence> list = new ArrayList<AnnotatedSentence>(1);

        // A pair of single quotes or backticks, optionally separated by one whitespace character,
        // becomes a double quote; e.g. "said ``yes ''" becomes "said \"yes \"", which then equals
        // "said \"yes\"" once whitespace is ignored.
        sentence = sentence.replaceAll("'\\s?'", "\"");
        sentence = sentence.replaceAll("`\\s?`", "\"");

        Iterator<AnnotatedSentence> it = gsASList.iterator();
        while(it.hasNext()) {
            AnnotatedSentence as = it.next();
            String s2 = as.getSentence();
            s2 = s2.replaceAll("'\\s?'", "\"");
            s2 = s2.replaceAll("`\\s?`", "\"");
            // A gold sentence with a null predicate matches any predicate; when the gold predicate
            // is set, the predicate argument must be non-null or equals throws.
            if(StringUtils.matchesNoWhiteSpace(s2, sentence) &&
                (as.getPredicate() == null || predicate.equals(as.getPredicate()))) {
                list.add(as);
            }
        }
        // Prints the normalized sentence to standard output so unmatched inputs can be inspected.
        if (list.isEmpty())
            System.out.println(sentence);

        return list;
    }

    /**
     * Matches the prediction against the gold standard; only one-to-one matches
     * are added to the report.
     */
    public void addSentenceResults(PredictionInfo pi, Map<String,Float> svmOutMap) {
        String sentence = pi.getSentence();

        // A sentence already stored in the report map must not be added again; a sentence whose
        // earlier match failed is not in the map and passes this check.
        Assertion.assertTrue( sentElemMap.get(sentence) == null );

        SRListInfoWrapper wrapper = new SRListInfoWrapper(
            pi.getSrList(), pi.getPredicate(), svmOutMap, pi.getRrList());

        // Three cases follow: no match, exactly one match, or several candidates.
        List<AnnotatedSentence> gsList = findAllMatchingGS(sentence, pi.getPredicate());

        if(gsList.isEmpty() || gsList.size() > 1) {
            System.err.println("No one-to-one match with gold standard: " + sentence);
            noMatchCounter++;

            // Stores the empty or multi-element candidate list so createOutput can print how many
            // candidates each failure had.
            noMatchMap.put(sentence, gsList);

            //remove from the gold standard sentences since
            //we will not add the sentences to the html report
            if(gsList.size() > 1) {
                // Removing every candidate means a later prediction for the same sentence finds
                // zero matches instead of the same ambiguous set.
                Iterator<AnnotatedSentence> it = gsList.iterator();
                while(it.hasNext()) {
                    AnnotatedSentence gs = it.next();
                    gsASList.remove(gs);
                }
            }
        } else {
            wrapper.gs = gsList.get(0);
            // Runs only after gs is set, so each role result gets a gold label of 1 or 0.
            setGSInfo(wrapper);
        }

        // Equivalent to a size of exactly one; only matched wrappers are rendered, which lets
        // prepSRListRep rely on a non-null gs.
        if(!gsList.isEmpty() && gsList.size() == 1) {
            sentElemMap.put(sentence, wrapper);
        }
    }

    /**
     * Prepare the header section of the html file.
     * Styles are added here which will apply to all
     * other inner tables.
     */
    protected void prepHeader(BufferedWriter out) throws IOException {
        // The header class colors the column header row of each instance table; nomatch marks the
        // row shown when a sentence has no prediction.
        out.write("<style>\n");
        out.write(".header { background-color: #008080; color: white; } \n");
        out.write(".nomatch { background-color: red; color: white; font-weight:bold;} \n");
        out.write("</style>\n");
        //add javascript function
        StringBuffer buf = new StringBuffer(1000);
        // showHide takes a comma-separated id list and toggles each element between hidden and
        // shown; ids with no element are skipped, and because divs start hidden the first click
        // reveals them.
        buf.append("<script>\n");
        buf.append("function showHide(ids) {\n");
        buf.append("  var idArr = ids.split(',');\n");
        buf.append("  for(var i = 0; i < idArr.length; i++) {\n");
        buf.append("    var elem = document.getElementById(idArr[i]);\n");
        buf.append("    if (elem)  {\n");
        buf.append("      if ( elem.style.display != 'none') {\n");
        buf.append("        elem.style.display = 'none';\n");
        buf.append("      } else if ( elem.style.display == 'none') {\n");
        buf.append("        elem.style.display = 'block';\n");
        buf.append("      }\n");
        buf.append("    }\n");
        buf.append("  }\n");
        buf.append("}\n</script>\n");
        out.write(buf.toString());
    }

    /**
     * 1. Prep the header of the file including styles
     * 2. Create a div for each sentence frame element examined, initially the div is hidden
     *
     * @throws Exception
     */
    public void createOutput() throws Exception {
        // Filled by prepSRListRep with one SRLError per sentence that has a false positive, a
        // false negative or no classification, then passed to the error analysis report.
        List<SRLError> incorrectList = new ArrayList<SRLError>();
        System.out.println("No Match List");
        System.out.println("-----------------------------------");
        for(Map.Entry<String,List<AnnotatedSentence>> entry : noMatchMap.entrySet()) {
            List<AnnotatedSentence> gsList = entry.getValue();
            // Prints 0 for an empty candidate list, which means no gold sentence matched.
            int size = (gsList != null && !gsList.isEmpty() ? gsList.size() : 0);
            System.out.println(entry.getKey() + "  (" + size +")");
        }
        System.out.println("-----------------------------------");
        System.out.println("No match count:" + noMatchMap.size());
        System.out.println("-----------------------------------");

        BufferedWriter out = null;
        try {
            // Closed in finally; if writing fails, the exception skips createErrorAnalysisReport.
            out = FileUtils.getBufferedWriter(reportFile, csEncoding);

            out.write("<html>\n<head>\n");

            prepHeader(out);
            out.write("</head>\n");

            out.write("<body>\n");
            for(SRListInfoWrapper wrapper : sentElemMap.values()) {
                prepSRListRep(out, wrapper, incorrectList);
            }
            StringBuilder buf = new StringBuilder(300);
            buf.append("<br><b>GSCount:</b> ").append(gsCount);
            buf.append("&nbsp;<b>Correct:</b> ").append(correctCount);
            buf.append("&nbsp;<b>Incorrect:</b> ").append(inCorrectCount);
            buf.append("&nbsp;<b>FP:</b> ").append(fpCount);
            buf.append("&nbsp;<b>FN:</b> ").append(fnCount);
            // Example: 8 correct, 2 FP and 4 FN give P = 80.00, R = 66.67 and F1 =
            // 2*80*66.67/146.67 ≈ 72.73; with zero correct and zero FP the double division yields
            // NaN.
            double P = 100.0*correctCount/(correctCount+fpCount);
            double R = 100.0*correctCount/(correctCount+fnCount);
            double F1 = 2.0*P*R/(P+R);
            buf.append("&nbsp;<b>P:</b> ").append(NumberUtils.formatDecimal(P, 2));
            buf.append("&nbsp;<b>R:</b> ").append(NumberUtils.formatDecimal(R, 2));
            buf.append("&nbsp;<b>F1:</b> ").append(NumberUtils.formatDecimal(F1, 2));
            buf.append("\n");
            out.write(buf.toString());

            // Size after ambiguous candidates were removed, not the number originally loaded.
            out.write("<br><b># GS sentences:</b>" + gsASList.size() + "</b>\n");
            out.write("<br><b>No match count:</b>" + noMatchCounter + "</b>\n");

            out.write("</body>\n</html>\n");
        } finally {
            FileUtils.close(out);
        }

        createErrorAnalysisReport(incorrectList);
    }

    /**
     * Check the results in a single sentence for corresponding gold
     * standard labels.
     */
    protected void setGSInfo(SRListInfoWrapper wrapper) {
        // Leaves the gold label of each role result unchanged when there are no sentence results,
        // no gold sentence or no role results; otherwise sets it to 1 for a correct match and 0
        // for anything else.
        List<SentenceResult> srList = wrapper.srList;

        if(srList.isEmpty())
            return;

        if(wrapper.gs == null) {
            return;
        }

        if( wrapper.rrList == null  || wrapper.rrList.isEmpty() ) {
            return;
        } else {
           List<RoleResult> rrList = wrapper.rrList;
           for(RoleResult rr : rrList) {
               LabelAnnotation matchinLA = isCorrectLabel(rr, wrapper.gs);
               if(matchinLA != null) {
                   rr.setGsLabel(1);
               } else {
                   rr.setGsLabel(0);
               }
           }
       }
    }

    /**
     * This is the main method responsible for creating the HTML report for
     * a list of sentences.
     */
    protected void prepSRListRep(BufferedWriter out, SRListInfoWrapper wrapper, List<SRLError> incorrectList)
        throws IOException {

            // Writes one table per matched sentence and adds its counts to the report totals; a
            // sentence with no instances gets a single red row, counts nothing, and is still sent
            // to the error report flagged as unclassified.
            List<SentenceResult> srList = wrapper.srList;
            if(srList.isEmpty()) {
                out.write("<table cellspacing=0 cellpadding=0 border=1>\n");
                out.write("<tr class=\"nomatch\"><td>No classifier prediction!</td></tr>\n");
                out.write("</table>");
                // gs is non-null here because only one-to-one matches reach sentElemMap.
                SRLError srlError = new SRLError(wrapper.gs.getSentence(), wrapper.predicate);
                srlError.setNoClassification(true);
                incorrectList.add(srlError);
                return;
            }

            // The sentence shown is taken from the first prediction instance, not from the gold
            // sentence.
            SentenceResult firstSR = srList.get(0);
            String sentence = firstSR.getSentence();
            SRLError srlError = new SRLError(sentence, wrapper.predicate);

            out.write("<table cellspacing=0 cellpadding=0 border=1>\n");
            out.write("<tr><td>" + sentence + "</td></tr>\n");
            out.write("<tr><td><b>Predicate:</b>" + wrapper.predicate + "</td></tr>\n");

            // Per-sentence counts, shown in this table only; the fields of the same names
            // accumulate over the whole report.
            int localGSCount =0;
            int localCorrectCount = 0;
            int localFPCount = 0;
            int localFNCount = 0;
            int localIncorrectCount = 0;

            //part 1 - gold standard info
            if(wrapper.gs != null) {
                LabelAnnotation[] laArr = wrapper.gs.getLabels();
                for(int i = 0; i < laArr.length; i++) {
                    String gsPhrase =
                        StringUtils.extractPhrase(wrapper.gs.getSentence(), laArr[i].getStartIdx(), laArr[i].getEndIdx());
                    String gsFE = laArr[i].getFrameElement();
                    String gsFrame = laArr[i].getFrame();
                    // Shows the best SVM score for this frame element across all instances of the
                    // sentence.
                    Float svmOut = getLargestSVMOutput(wrapper.svmOutMap, srList, gsFE);
                    StringBuffer buf = new StringBuffer();
                    buf.append("<tr><td>");
                    buf.append(gsFrame).append(" - ").append(gsFE);
                    buf.append("  SVM:").append(svmOut).append(" <i>");
                    buf.append(gsPhrase).append("</i></td></tr>\n");
                    out.write(buf.toString());

                    gsCount++;
                    localGSCount++;
                }
            }

            //part 2, the predicted results
            if( wrapper.rrList == null  || wrapper.rrList.isEmpty() ) {
                //without predictions all gold standard labels are false negatives
                if(wrapper.gs != null) {
                    // With no role results, every gold label is a false negative; "FN2" separates
                    // this case from the per-label "FN" of part 3.
                    fnCount += wrapper.gs.getLabels().length;
                    for(int i = 0; i < wrapper.gs.getLabels().length; i++) {
                        LabelAnnotation la = wrapper.gs.getLabels()[i];
                        String phrase = StringUtils.extractPhrase(wrapper.gs.getSentence(), la.getStartIdx(), la.getEndIdx());
                        srlError.addBad(new Label(phrase,"FN2"));
                    }
                }
            } else {
                out.write("<tr><td><b>Predicted Results:</b></td></tr>");
                List<RoleResult> rrList = wrapper.rrList;
                // Gold labels hit by at least one prediction; two predictions matching the same
                // gold label both count as correct, but that label is excluded from false
                // negatives only once.
                Set<LabelAnnotation> correctLASet = new HashSet<LabelAnnotation>(7);

                for(RoleResult rr : rrList) {

                    StringBuffer buf = new StringBuffer();
                    LabelAnnotation matchinLA = isCorrectLabel(rr, wrapper.gs);

                    if(matchinLA != null) {
                        correctLASet.add(matchinLA);
                        buf.append("<tr><td>");
                        correctCount++;
                        localCorrectCount++;
                        String phrase = StringUtils.extractPhrase(wrapper.gs.getSentence(), matchinLA.getStartIdx(), matchinLA.getEndIdx());
                        srlError.addGood(new Label(phrase,"CR"));
                    } else {
                        // Every non-matching prediction counts both as FP and as incorrect, so
                        // inCorrectCount always equals fpCount.
                        fpCount++;
                        localFPCount++;
                        inCorrectCount++;
                        localIncorrectCount++;
                        buf.append("<tr style=\"color:red;\"><td>");
                        Label label = new Label(rr.getPhrase(),"FP");
                        srlError.addBad(label);
                    }
                    buf.append(rr.getFrames()).append("  - ");
                    buf.append(rr.getFrameElement()).append("  SVM:");
                    buf.append(rr.getSvmOut()).append(" <i>");
                    buf.append(rr.getPhrase()).append("</i></td></tr>\n");
                    out.write(buf.toString());
                }

                //part 3, gold standard labels that were not predicted
                if(wrapper.gs != null) {
                    for(int i = 0; i < wrapper.gs.getLabels().length; i++) {
                        LabelAnnotation la = wrapper.gs.getLabels()[i];
                        if(!correctLASet.contains(la)) {
                            fnCount++;
                            localFNCount++;
                            String phrase = StringUtils.extractPhrase(wrapper.gs.getSentence(), la.getStartIdx(), la.getEndIdx());
                            Label label = new Label(phrase,"FN");
                            srlError.addBad(label);
                        }
                    }
                }
            }

            // Sorts the wrapper's own list in place, after scoring, so only the display order of
            // instance divs changes; every SentenceResult needs at least one role with a non-null
            // frame element, or this throws.
            Collections.sort(srList,
                new Comparator<SentenceResult>() {
                    public int compare(SentenceResult sr1, SentenceResult sr2) {
                        RoleResult rr1 = sr1.getRoles().get(0);
                        RoleResult rr2 = sr2.getRoles().get(0);
                        return rr1.getFrameElement().compareTo(rr2.getFrameElement());
                    }
                });


            StringBuilder buf = null;

            out.write("<tr><td>\n");
            buf = new StringBuilder(100);
            buf.append("localGSCount:").append(localGSCount);
            buf.append(" localCorrectCount:").append(localCorrectCount);
            buf.append(" localIncorrectCount:").append(localIncorrectCount);
            buf.append(" localFNCount:").append(localFNCount);
            buf.append(" localFPCount:").append(localFPCount);
            out.write(buf.toString());
            out.write("<tr><td>\n");

            buf = new StringBuilder();
            // Lists the ids the loop below will assign; e.g. divIdCounter 5 and three results give
            // "5,6,7", and the loop then uses 5, 6 and 7 while advancing the counter, so this link
            // must be built first.
            buf.append("<tr><td><a href=\"javascript:showHide('");
            for(int i = divIdCounter; i < (divIdCounter + srList.size()); i++) {
                buf.append(i);
                if(i + 1 < (divIdCounter + srList.size())) {
                    buf.append(',');
                }
            }
            buf.append("');\">Toggle</a></td></tr>\n");
            out.write(buf.toString());

            for(SentenceResult sr : srList) {
                out.write("<tr><td>\n");
                out.write("<div id=\"" +  divIdCounter  + "\" style=\"display:none;\">\n");
                prepSentenceResultRep(out, sr);
                out.write("</div>\n");
                out.write("</td></tr>\n");
                divIdCounter++;
            }

            out.write("</table>\n");
            out.write("<br>\n");
            // Sentences where every prediction was correct and no gold label was missed stay out
            // of the error report.
            if(srlError.hasBad()) {
                incorrectList.add(srlError);
            }
    }

    /**
     * Check if a single role result is a correct one. The frame and frame element
     * need to match the gold standard label and the phrase needs to match the gold
     * standard phrase, either fuzzily, ignoring whitespace, or by one phrase starting
     * or ending with the other.
     */
    protected LabelAnnotation isCorrectLabel(RoleResult rr, AnnotatedSentence gsAS) {
        // Returns the first gold label, in array order, whose frame is among the prediction's
        // frames, whose frame element is equal, and whose phrase matches; if the phrase does not
        // match, later labels are still tried.
        if(gsAS == null) {
            return null;
        }
        LabelAnnotation labels[] = gsAS.getLabels();
        for(int i = 0; i < labels.length; i++) {
            LabelAnnotation la = labels[i];
            if( rr.hasFrame(la.getFrame()) && (rr.getFrameElement().equals(la.getFrameElement())) ) {
                String phrase = StringUtils.extractPhrase(gsAS.getSentence(), la.getStartIdx(), la.getEndIdx());
                boolean ok = StringUtils.fuzzyMatchNoSpace(rr.getPhrase(), phrase);
                if(!ok) {
                    ok = StringUtils.matchesNoWhiteSpace(rr.getPhrase(), phrase);
                }
                if(!ok) {
                    String rp = rr.getPhrase();
                    // A prefix in either direction counts as a match; e.g. gold "the old man"
                    // matches the prediction "the old man in the park".
                    if(StringUtils.startsWithRobust(phrase, rp) || StringUtils.startsWithRobust(rp, phrase)) {
                        return la;
                    }
                    if(StringUtils.endsWithRobust(phrase, rr.getPhrase()) || StringUtils.endsWithRobust(rp, phrase)) {
                        return la;
                    }
                }
                if(ok) {
                    return la;
                }
            }
        }
        return null;
    }

    /**
     * FP == classifier found an FE not in the gold standard for that sentence
     */
    protected boolean isFalsePositive(RoleResult rr, AnnotatedSentence gsAS) {
        // Unlike isCorrectLabel, the phrase is ignored: a matching frame and frame element is
        // enough not to be a false positive, and a null gold sentence makes every prediction one.
        if(gsAS == null) {
            return true;
        }
        LabelAnnotation labels[] = gsAS.getLabels();
        for(int i = 0; i < labels.length; i++) {
            LabelAnnotation la = labels[i];
            if( rr.hasFrame(la.getFrame()) && (rr.getFrameElement().equals(la.getFrameElement())) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Get the largest svm output for a single frame element out of all sentence results
     * provided.
     */
    protected Float getLargestSVMOutput(Map<String,Float> svmOutMap, List<SentenceResult> srList, String fe) {
        // Looks up keys of the form "<instanceIdx>_<fe>", e.g. instance 3 with FE Agent gives
        // "3_Agent"; missing keys are reported and skipped, and if none is found the result is
        // negative infinity, shown as "-Infinity".
        float max = Float.NEGATIVE_INFINITY;

        for(SentenceResult sr : srList) {
            StringBuilder buf = new StringBuilder();
            buf.append(sr.getIi().getInstanceIdx());
            buf.append('_').append(fe);
            Float val = svmOutMap.get(buf.toString());
            if(val == null) {
                System.err.println("No SVM output for:" + buf.toString());
            }
            if(val != null && val > max) {
                max = val;
            }
        }
        return new Float(max);
    }

    /**
     * For a single sentence result create the corresponding HTML fragment responsible
     * for how SentenceResult should be presented.
     */
    protected void prepSentenceResultRep(BufferedWriter out, SentenceResult sr) throws IOException {
            // The instance index is shown next to its phrase, followed by one row per role with
            // its frame element, SVM score and frames.
            String phrase = sr.getIi().getPhrase();
            out.write("<table cellspacing=0 cellpadding=0 border=1 width=\"100%\">\n");
            out.write("<tr><td colspan=3>(" + sr.getIi().getInstanceIdx() +") <b>Phrase:</b> &nbsp;\n");
            out.write(phrase);
            out.write("</tr>\n");
            out.write("<tr class=\"header\">\n");
            out.write("<td>FE</td> <td>SVM</td> <td>Frame</td></tr>\n");

            // Sorts a copy so the role order held by the SentenceResult is left untouched.
            List<RoleResult> rrList = new ArrayList<RoleResult>(sr.getRoles());

            // highest SVM output first
            Collections.sort(rrList,
                new Comparator<RoleResult>() {
                    public int compare(RoleResult rr1, RoleResult rr2) {
                        // Arguments are reversed to sort in descending order of SVM output.
                        return Float.compare(rr2.getSvmOut(), rr1.getSvmOut());
                    }
                });

            for(RoleResult rr : rrList) {
                StringBuffer buf = new StringBuffer(100);
                buf.append("<tr>\n");
                buf.append("<td>").append(rr.getFrameElement()).append("</td>\n");
                buf.append("<td>").append(NumberUtils.formatDecimal(rr.getSvmOut(),3)).append("</td>\n");
                buf.append("<td>").append(rr.getFrames()).append("</td>\n");
                buf.append("</tr>\n");
                out.write(buf.toString());
            }

            out.write("</table>\n");
    }

    /**
     * Creates the error analysis report from a Velocity template. It lists the sentences
     * with incorrect predictions together with their correct and incorrect labels.
     *
     * @throws Exception
     */
    protected void createErrorAnalysisReport(List<SRLError> incorrectList) throws Exception {
        File f = new File(reportFile);
        // Written in the same directory as the HTML report.
        File earpFile = new File(f.getParent(), "arg_class_error_report.html");

        // Expanded by FileUtils.adjustPath like the gold standard path; the template is loaded
        // from this directory.
        String templateDir = "${home}/dev/java/dorvefen/runs/common";
        templateDir = FileUtils.adjustPath(templateDir);
        Properties p = new Properties();
        p.setProperty("file.resource.loader.path", templateDir);
        // Runs outside the try block below, so a failure here propagates to createOutput.
        Velocity.init(p);

        VelocityContext ctx = new VelocityContext();
        // The template reads the errors as icrList through the getters of SRLError and Label.
        ctx.put("icrList", incorrectList);
        Template template = null;
        try {
            StringWriter sw = new StringWriter();
            template = Velocity.getTemplate("/arg_class_error_report.vm");
            template.merge(ctx, sw);
            System.out.println(sw.toString());
            FileUtils.saveText(sw.toString(), earpFile.getAbsolutePath(), CharSetEncoding.LATIN1);
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * Contains information for a group of sentence results related to a single annotated sentence<br>
     * List of role results for a sentence<br>
     * List of sentence results (completely based on the argument extraction process)<br>
     * Predicate for the group of sentence results<br>
     * Gold standard annotated sentence<br>
     * Svm outputs for the sentence results
     * 
     */
    public static class SRListInfoWrapper {

        /**
         * Role results scored against the gold labels; null or empty means nothing was predicted
         * for the sentence.
         */
        List<RoleResult> rrList;

        /**
         * One entry per argument instance, used for the toggled detail tables and for the SVM
         * score lookup.
         */
        List<SentenceResult> srList;

        String predicate;

        Map<String,Float> svmOutMap;

        /**
         * Set by addSentenceResults only when exactly one gold sentence matched; otherwise it
         * stays null.
         */
        AnnotatedSentence gs;

        public SRListInfoWrapper(List<SentenceResult> srList, String predicate,
            Map<String,Float> svmOutMap, List<RoleResult> rrList) {
            this.srList = srList;
            this.predicate = predicate;
            this.svmOutMap = svmOutMap;
            this.rrList = rrList;
        }

        public List<RoleResult> getRrList() {
            return rrList;
        }

        public List<SentenceResult> getSrList() {
            return srList;
        }

        public String getPredicate() {
            return predicate;
        }

        public Map<String, Float> getSvmOutMap() {
            return svmOutMap;
        }

        public AnnotatedSentence getGs() {
            return gs;
        }
    }

    /**
     * Incorrect predicted labels and the corresponding gold standard sentence.
     *
     */
    public static class SRLError {
        String sentence;
        String predicate;
        /**
         * Set only when the sentence had no SentenceResult at all.
         */
        boolean noClassification = false;
        
        /**
         * badLabels holds FP, FN and FN2 labels; goodLabels holds CR labels for correct
         * predictions.
         */
        List<Label> badLabels = new ArrayList<Label>(1);
        List<Label> goodLabels = new ArrayList<Label>(1);
        public SRLError(String sentence, String predicate) {
            this.sentence = sentence;
            this.predicate = predicate;
        }
        public void addBad(Label label)  { badLabels.add(label); }
        public void addGood(Label label) { goodLabels.add(label); }
        public List<Label> getBadLabels() { return badLabels; }
        public List<Label> getGoodLabels() { return goodLabels; }
        public boolean hasBad() { return !badLabels.isEmpty(); }
        public String getPredicate() { return predicate; }
        public boolean isNoClassification() { return noClassification; }
        public void setNoClassification(boolean noClassification) { this.noClassification = noClassification; }
        public String getSentence() { return sentence; }
    }

    /**
     * Represents a single label (predicted or gold standard) with a status flag which indicates
     * if it is correct (<b>CR</b>), False Positive (<b>FP</b>) or False Negative (<b>FN</b>, <b>FN2</b>)
     *
     */
    public static class Label {
        /**
         * The status is one of the codes set in prepSRListRep; text is the predicted phrase for FP
         * and the gold phrase for all other statuses.
         */
        public Label(String text, String status) {
            this.text = text;
            this.status = status;
        }
        String text;
        String status;
        public String getText()   { return text; }
        public String getStatus() { return status; }        
    }
}
