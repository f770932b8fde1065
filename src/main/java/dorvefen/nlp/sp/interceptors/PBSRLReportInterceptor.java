/*
 * Scores PropBank semantic-role predictions against a gold-standard index file and renders the
 * results as HTML and XML reports through Velocity templates. The constructor loads every gold
 * sentence into a map keyed by document, sentence, place index and predicate. addPrediction is
 * called once per predicted predicate: it looks up the gold sentence by the same key, stamps each
 * predicted argument with a 1/0 gold label and queues a wrapper. createOutput must come after all
 * predictions; it tallies correct, false-positive and false-negative counts overall and per
 * argument name, treats gold sentences that got no prediction as all false negatives, and writes a
 * sentence report, an argument report and an XML report. The nested value objects carry these
 * counts and rows into the templates.
 */
package dorvefen.nlp.sp.interceptors;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.PASLabelInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.sp.common.PBPredictionInfo;
import dorvefen.nlp.sp.common.PBSentenceResult;
import dorvefen.nlp.sp.common.SemArgResult;
import dorvefen.nlp.sp.common.Utilities;
import dorvefen.nlp.types.Range;
import dorvefen.nlp.util.StringUtils;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.XMLUtils;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

/**
 * Writes SVM SRL labeling results for propbank SRL labeling task to a formatted HTML report.
 */
public class PBSRLReportInterceptor implements IPBSRLInterceptor
{
    /**
     * Count categories passed to updateCount to choose which per-argument counter to increment;
     * any other value changes nothing.
     */
    private static final int CORRECT   = 1;
    private static final int INCORRECT = 2;
    private static final int FN        = 3;
    private static final int FP        = 4;
    
    /**
     * Absolute path of the HTML report, placed beside the results file; the argument report and
     * the XML report paths are both derived from it.
     */
    protected String reportFile;
    protected String goldStandardIndexFile;
    protected FileInfo gsFI;
    /**
     * Gold sentences keyed by Utilities.getSentenceKey; a later gold sentence with the same key
     * replaces the earlier one.
     */
    protected Map<String, SentenceInfo> gsSIMap = new HashMap<String, SentenceInfo>();
    /**
     * One wrapper per addPrediction call, held unscored until createOutput runs.
     */
    protected List<SRListInfoWrapper> wrapperList = new ArrayList<SRListInfoWrapper>();
    /**
     * Template rows, filled only in createOutput: first one per queued prediction, then one per
     * gold sentence that received no prediction.
     */
    protected List<SentPerf> sentPerfList = new ArrayList<SentPerf>();

    /**
     * Totals over all arguments; gsCount is set in initialize, the other counters only during
     * createOutput.
     */
    protected PerfStats perfStats = new PerfStats();
    //indexed by arg name to maintain arg-specific performance stats
    protected Map<String, ArgumentPerfStats> argPerfStatsMap = new HashMap<String, ArgumentPerfStats>();
    
    public PBSRLReportInterceptor(String resultsOutFile, String goldStandardIndexFile) throws Exception
    {
        this.goldStandardIndexFile = goldStandardIndexFile;

        // Derive report file from the outputfile        
        File f = new File(resultsOutFile); // the base output file
        // For example, a results file "/out/run1/results.txt" gives
        // "/out/run1/srl_results_report.html"; a bare file name has a null parent, and File then
        // resolves the report name against the working directory.
        File rf = new File(f.getParent(), "srl_results_report.html");
        reportFile = rf.getAbsolutePath();

        // Gold data must be loaded here, before any addPrediction call, because every prediction
        // is looked up in gsSIMap.
        initialize();
    }

    
    // loads the gold standard XML file
    protected void initialize() throws Exception
    {
        gsFI = new FileInfo(goldStandardIndexFile);
        int gsCount = 0;
        for (DocumentInfo di : gsFI.getDiList()) {
           for (SentenceInfo si : di.getSiList()) {
               // Built from the zero-based place index, while addPrediction passes
               // pi.getPlaceIdx(); both must use the same numbering or lookups miss and the
               // assertion stops the run.
               String key = 
                   Utilities.getSentenceKey(si.getDocIdx(), si.getSentIdx(), 
                                               si.getZeroBasedPlaceIdx(), si.getPredicate());
               gsSIMap.put(key, si);
               // Counts every gold label, including those whose argument names are later skipped
               // as excluded when false negatives are counted.
               gsCount += si.getPasLabelList().size();
           }
        }
        perfStats.gsCount = gsCount;
    }
    


    // Adds a prediction for a sentence 
    public void addPrediction(PBPredictionInfo pi, Map<String, Float> svmOutMap)
    {
        String key = Utilities.getSentenceKey(pi.getDocIdx(), pi.getSentIdx(), pi.getPlaceIdx(), pi.getPredicate());
        SRListInfoWrapper wrapper = new SRListInfoWrapper(pi.getSarList(), pi.getSrList(), pi.getPredicate(), svmOutMap, key);
        // The key matches only if document, sentence, place index and predicate all agree with a
        // gold entry.
        SentenceInfo gsSI = gsSIMap.get(key);
        // Printed before the assertion so the missing key is visible when processing stops.
        if (gsSI == null) {
            System.err.println("No gsSI in gsSIMap for key:" + key);
        }
        Assertion.assertNotNull(gsSI);
        wrapper.gsSI = gsSI;
        // setGSInfo writes into the SemArgResult objects themselves, so anything else holding pi's
        // argument list sees the gold labels too.
        setGSInfo(wrapper);
        wrapperList.add(wrapper);
    }

    
    protected void setGSInfo(SRListInfoWrapper wrapper)
    {
        // sarList is never null here, because the wrapper constructor replaces a null list with an
        // empty one.
        for (SemArgResult sar : wrapper.sarList) {
            PASLabelInfo matchingPLI = isCorrectLabel(sar, wrapper.gsSI);
            if (matchingPLI != null) {
                // 1 only for an exact match on argument name and span; partial overlaps get 0.
                sar.setGsLabel(1);
            }
            else {
                sar.setGsLabel(0);
            }
        }
    }

    
    // matches the gs sentence info (available in wrapper) with predicted sar object
    protected PASLabelInfo isCorrectLabel(SemArgResult sar, SentenceInfo gsSI)
    {
        if (gsSI == null)
            return null;
        for (PASLabelInfo pli : gsSI.getPasLabelList()) {
            // Matching needs the same argument name and identical start and end indices, and the
            // first such gold label wins; predicted ARG1 over 3..7 matches gold ARG1 3..7 but not
            // ARG1 3..8 or ARG0 3..7.
            if (pli.getArgName().equals(sar.getArgName())) {
                Range pr = sar.getPhraseRange();
                if (pli.getStartIdx() == pr.getStartIdx() &&
                    pli.getEndIdx() == pr.getEndIdx()) {
                    // a match is found.
                    return pli;
                }
            }
        }
        return null;
    }
    
    
    public void createOutput() throws Exception
    {
        // Gold sentences already scored through a prediction; the second pass uses it to find gold
        // sentences that no prediction reached.
        Set<SentenceInfo> seenGSSISet = new HashSet<SentenceInfo> ();

        System.out.println("wrapperList.size:" + wrapperList.size());
        // first, compute all performance metic related stuff 
        // as well as create sentencePerf records.
        for (SRListInfoWrapper wrapper : wrapperList) {
            // Each call adds one SentPerf row and updates both the overall and the per-argument
            // counters.
            prepSentencePerfRecord(wrapper);
            seenGSSISet.add(wrapper.gsSI);
        }  

        // Check for any predicate that is not covered and add them to performance stuff
        // Go over the entire gold standard GS set and see whether any set has not been seen
        // and then compute the performance, if not.
        int numMissingSentences = 0;
        int numMissingArgs = 0;
        // Iterates HashMap values, so rows for unpredicted sentences are appended in no fixed
        // order.
        for (SentenceInfo si : gsSIMap.values()) {
            if (seenGSSISet.contains(si))
                continue;
            numMissingSentences ++;
                        
            String key = Utilities.getSentenceKey(si.getDocIdx(), si.getSentIdx(), 
                                               si.getZeroBasedPlaceIdx(), si.getPredicate());            
            // since we do not have any predictions for the sentence, every label is a false-negative
            SentPerf sp = new SentPerf(si.getText().getText(), key);
            for (PASLabelInfo pil : si.getPasLabelList()) {
                // Excluded argument names are neither counted nor shown in the report.
                if (Utilities.isArgNameExcluded(pil.getArgName()))
                    continue;
                
                // all missing labels constitute false-negative
                perfStats.fnCount ++;
                updateCount(pil.getArgName(), FN);
                
                // record these things for presentation via velocity.
                String phrase = StringUtils.extractPhrase(si.getText().getText(), pil.getStartIdx(), pil.getEndIdx());
                LabelPerf lp = new LabelPerf(phrase, pil.getArgName());
                lp.predictedArgName = "";
                lp.correct = false;
                sp.add(lp);
                
                numMissingArgs ++;
            }
            sentPerfList.add(sp);            
        }
		
        System.out.println("numMissingSentences: " + numMissingSentences + "  numMissingArgs: " + numMissingArgs);
            

        // The template directory passes through FileUtils.adjustPath before Velocity uses it;
        // createArgPerformanceReport initializes Velocity again with the same directory.
        String templateDir = "${home}/dev/java/qametasearch/conf/srl"; 
        templateDir = FileUtils.adjustPath(templateDir);
        Properties p = new Properties();
        p.setProperty("file.resource.loader.path", templateDir);
        Velocity.init(p);
      
        VelocityContext ctx = new VelocityContext();
        ctx.put("sentPerfList", sentPerfList);
        ctx.put("perfStats", perfStats);

        Template template = null;
        // A template or write failure is printed and swallowed, so the argument report and the XML
        // report are still attempted.
        try {
            StringWriter sw = new StringWriter();
            template = Velocity.getTemplate("/pb_srl_report.vm");
            template.merge(ctx, sw);
            FileUtils.saveText(sw.toString(),reportFile, CharSetEncoding.LATIN1);
        } 
        catch( Exception x ) {
            x.printStackTrace();
        }
        
        // Runs after the HTML report and before the XML escaping below, because both reports read
        // the same rows.
        createArgPerformanceReport(); // now write the report for each argument's metrics
                
        // write xml version of the report
        String outFile = reportFile.replaceFirst("\\.html$", ".xml");
        template = null;
        try {
            
			// prepare for xml presentation
			for (SentPerf sp : sentPerfList) {
				// Escaping rewrites the shared SentPerf and LabelPerf rows in place, so it has to
				// follow the HTML render; done earlier, the HTML would show escaped text.
				sp.sentence = XMLUtils.forXML(sp.sentence);
				sp.key = XMLUtils.forXML(sp.key);
				for (LabelPerf lp : sp.labelPerfList) {
					lp.argName = XMLUtils.forXML(lp.argName);
					lp.phrase = XMLUtils.forXML(lp.phrase);
					lp.predictedArgName = XMLUtils.forXML(lp.predictedArgName);
				}
			}
			
            ctx = new VelocityContext();
            ctx.put("sentences", sentPerfList);
            StringWriter sw = new StringWriter();
            template = Velocity.getTemplate("/pb_srl_xml.vm");
            template.merge(ctx, sw);
            FileUtils.saveText(sw.toString(),outFile, CharSetEncoding.LATIN1);
        }
        catch( Exception x ) {
            x.printStackTrace();
        }

    }
    
    
    protected void createArgPerformanceReport() throws Exception
    {
        String templateDir = "${home}/dev/java/qametasearch/conf/srl"; 
        templateDir = FileUtils.adjustPath(templateDir);
        Properties p = new Properties();
        p.setProperty("file.resource.loader.path", templateDir);
        Velocity.init(p);

        VelocityContext ctx = new VelocityContext();
        
        List<ArgumentPerfStats> apsList = new ArrayList<ArgumentPerfStats> (argPerfStatsMap.values());

        // sort descending by count of correct
        Collections.sort(apsList, new Comparator<ArgumentPerfStats>() {
            public int compare(ArgumentPerfStats o1, ArgumentPerfStats o2)
            {
                // Subtraction gives a descending order by correct count; Collections.sort is
                // stable, so ties keep the map's iteration order.
                return o2.stats.correctCount - o1.stats.correctCount;
            }
        });
        
        ctx.put("apsList", apsList);
        
        File f = new File(reportFile);
        // Written in the same directory as the main HTML report.
        File rf = new File(f.getParent(), "srl_arg_perf.html");

        Template template = null;
        try {
            StringWriter sw = new StringWriter();
            template = Velocity.getTemplate("/pb_srl_arg_report.vm");
            template.merge(ctx, sw);
            FileUtils.saveText(sw.toString(),rf.getAbsolutePath(), CharSetEncoding.LATIN1);
        } 
        catch( Exception x ) {
            x.printStackTrace();
        }        
    }
    
    
    // computes stat related to this sentence and prepares a sentPerf record for velocity
    protected void prepSentencePerfRecord(SRListInfoWrapper wrapper)
    {
        // Phrases are cut from the gold sentence text, so all predicted offsets are read against
        // the gold text.
        String sentence = wrapper.gsSI.getText().getText();
        String key = wrapper.key;
        SentPerf sp = new SentPerf(sentence, key);
        sentPerfList.add(sp);
        

        if (!wrapper.sarList.isEmpty()) {        
            // Records which gold labels some prediction matched, so the loop further down can
            // report the unmatched ones as false negatives.
            Set<PASLabelInfo> correctPLISet = new HashSet<PASLabelInfo> (7); //since usually a handful
        
            //Go over all prediction and analyze their performance
            for (SemArgResult sar : wrapper.sarList) {
                PASLabelInfo matchingPLI = isCorrectLabel(sar, wrapper.gsSI);
                String phrase = null;
                // For a match the gold span equals the predicted span, so either one would give
                // the same phrase.
                if (matchingPLI != null) 
                    phrase = StringUtils.extractPhrase(sentence, matchingPLI.getStartIdx(), matchingPLI.getEndIdx());
                else 
                    phrase = StringUtils.extractPhrase(sentence, sar.getPhraseRange().getStartIdx(), sar.getPhraseRange().getEndIdx());
                
                // If two predictions match the same gold label, each counts as correct, while the
                // set holds that label once.
                if (matchingPLI != null) {
                    correctPLISet.add(matchingPLI);
                    
                    perfStats.correctCount ++;
                    updateCount(matchingPLI.getArgName(), CORRECT);
                    
                    // record these things for presentation via velocity.
                    LabelPerf lp = new LabelPerf(phrase, matchingPLI.getArgName());
                    lp.correct = true;                
                    sp.add(lp);
                }
                else {
                    // An unmatched prediction counts as both a false positive and an incorrect
                    // label, so fpCount and inCorrectCount always rise together, overall and per
                    // argument.
                    perfStats.fpCount ++;
                    perfStats.inCorrectCount ++;
                    updateCount(sar.getArgName(), FP);
                    updateCount(sar.getArgName(), INCORRECT);
                    
                    // record these things for presentation via velocity.
                    LabelPerf lp = new LabelPerf(phrase, "");
                    lp.predictedArgName = sar.getArgName();                
                    lp.correct = false;                
                    sp.add(lp);
                }
            }
            
            // any of the missing ones, count as false negative
            for (PASLabelInfo pil : wrapper.gsSI.getPasLabelList()) {
                if (Utilities.isArgNameExcluded(pil.getArgName()))
                    continue;
                // Example: gold ARG0 0..1 and ARG1 3..7, predictions ARG1 3..7 and ARGM 8..9: one
                // correct, one false positive, and ARG0 becomes one false negative.
                if (!correctPLISet.contains(pil)) {
                    
                    perfStats.fnCount ++;
                    updateCount(pil.getArgName(), FN);
                    
                    // record these things for presentation via velocity.
                    String phrase = StringUtils.extractPhrase(sentence, pil.getStartIdx(), pil.getEndIdx());
                    LabelPerf lp = new LabelPerf(phrase, pil.getArgName());
                    lp.predictedArgName = "";                
                    lp.correct = false;                
                    sp.add(lp);
                }
            }          
        }
        else {
            //no labels were predicted - compute false negatives only
            for (PASLabelInfo pil : wrapper.gsSI.getPasLabelList()) {
                // With no predictions, every non-excluded gold label is a false negative and there
                // are no correct or false-positive counts.
                if (Utilities.isArgNameExcluded(pil.getArgName()))
                    continue;
                
                // all missing labels constitute false-negative
                perfStats.fnCount ++;
                updateCount(pil.getArgName(), FN);
                
                // record these things for presentation via velocity.
                String phrase = StringUtils.extractPhrase(wrapper.gsSI.getText().getText(), pil.getStartIdx(), pil.getEndIdx());
                LabelPerf lp = new LabelPerf(phrase, pil.getArgName());
                lp.predictedArgName = "";
                lp.correct = false;
                sp.add(lp);
            }
        }
    }
    
      
    protected void updateCount(String argName, int countType)
    {
        // The per-argument record is created lazily on the first count for that name, so only
        // names that were seen get a row.
        ArgumentPerfStats aps = argPerfStatsMap.get(argName);
        if (aps == null) {
            aps = new ArgumentPerfStats(argName);
            argPerfStatsMap.put(argName, aps);
        }
        
        switch(countType)
        {
            case CORRECT: aps.stats.correctCount ++; break;
            case INCORRECT: aps.stats.inCorrectCount ++; break;
            case FN: aps.stats.fnCount ++; break;
            case FP: aps.stats.fpCount ++; break;
            
        }
    }
    

    //-------------------------------------------------------------------------------------------
    //-------------------------------------------------------------------------------------------
    //-------------------------------------------------------------------------------------------
    
    /** Wraps a SentenceInfo object along with prediction result of srl pipeline for that sentence */
    public static class SRListInfoWrapper
    {
        String key;
        List<SemArgResult> sarList;
        List<PBSentenceResult> srList;
        String predicate;
        Map<String, Float> svmOutMap;
        
        // data is pulled from the gold standard xml file
        SentenceInfo gsSI;
        
        public SRListInfoWrapper(List<SemArgResult> sarList, List<PBSentenceResult> srList,
                                   String predicate, Map<String, Float> svmOutMap, String key)
        {
            // A null prediction list becomes an empty one, so scoring treats it as "nothing
            // predicted" instead of failing.
            if (sarList != null)
                this.sarList = sarList;
            else
                this.sarList = new ArrayList<SemArgResult>(0);
            this.srList = srList;
            this.predicate = predicate;
            this.svmOutMap = svmOutMap;
            this.key = key;
        }
    }
    
    
    /** POJO Value object used to lay out sentence-based SRL performance stats in VTL template */
    public static class SentPerf
    {
        String sentence;
        String key;
        /**
         * Label rows in the order they were added: predictions first, then missed gold labels.
         */
        List<LabelPerf> labelPerfList = new ArrayList<LabelPerf> (2);
        
        public SentPerf(String sentence, String key)
        {
            this.sentence = sentence;
            this.key = key;
        }
        
        public void add(LabelPerf lp)
        {
            labelPerfList.add(lp);
        }
        
        public String getSentence()
        {
            return sentence;
        }
        
        public String getKey()
        {
            return key;
        }
                  
        public List<LabelPerf> getLabelPerfList()
        {
            return labelPerfList;
        }
    }
    
    
    /** POJO Value object used to lay out argument-based SRL performance stats in VTL template */
    public static class LabelPerf
    {
        String phrase;
        String argName;
        String predictedArgName;
        boolean correct     = false;
        boolean gsLabel     = false;        
        
        public LabelPerf(String phrase, String argName)
        {
            this.phrase = phrase;
            this.argName = argName;
            // predictedArgName defaults to the gold name, so a correct row shows the same name
            // twice; callers overwrite it with "" or the predicted name for misses.
            this.predictedArgName = argName;
        }
        
        public String getPhrase()
        {
            return phrase;
        }
        
        public String getArgName()
        {
            return argName;
        }
        
        public boolean isCorrect()
        {
            return correct;
        }
        
        public boolean isGsLabel()
        {
            return gsLabel;
        }
        
        public String getPredictedArgName()
        {
            return predictedArgName;
        }
        
    }
        

    /** POJO Value object used to lay out performance stats in VTL template */
    public static class PerfStats
    {
        int correctCount     = 0;
        int gsCount          = 0;
        int inCorrectCount   = 0;
        int fpCount          = 0;
        int fnCount          = 0;
        
        public int getCorrectCount()
        {
            return correctCount;
        }
        
        public int getGsCount()
        {
            return gsCount;
        }
        
        public int getInCorrectCount()
        {
            return inCorrectCount;
        }
        
        public int getFpCount()
        {
            return fpCount;
        }
        
        public int getFnCount()
        {
            return fnCount;
        }
        
        public double getPrecision()
        {
            // Percentage: 8 correct and 2 false positives give 80.0; with both counts zero, the
            // floating-point division yields NaN.
            return 100.0 * correctCount / (correctCount + fpCount);
        }
        
        public double getRecall()
        {
            // Percentage: 8 correct and 4 false negatives give about 66.67; with both counts zero
            // it is NaN.
            return 100.0 * correctCount / (correctCount + fnCount);
        }
        
        public double getF1()
        {
            double R = getRecall();
            double P = getPrecision();
            // Harmonic mean of the two percentages: P 80.0 and R 66.67 give about 72.73.
            return (2 * P * R / (P + R));
        }
    }
    
    
    /** POJO value object used to hold argument based performance */
    public static class ArgumentPerfStats
    {
        String argName;
        /**
         * Separate counters for one argument name; its gsCount is never set and stays 0.
         */
        PerfStats stats;
        
        public ArgumentPerfStats(String argName)
        {
            this.argName = argName;
            this.stats = new PerfStats();
        }
        
        public String getArgName()
        {
            return argName;
        }
        
        public PerfStats getStats()
        {
            return stats;
        }
    }

    
}
