/*
 * Attaches predicted argument labels to the sentences of an index XML file and writes the labelled
 * index to a second file. The constructor loads the index and files each sentence under its
 * predicate and a key built from document, sentence, place index and predicate. addPrediction
 * finds the sentence by the same key and adds one colored PASLabelInfo per predicted argument.
 * createOutput then saves the loaded FileInfo, so calls must come in that order.
 */
package dorvefen.nlp.sp.pbsrl;

import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.PASLabelInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.common.ui.ArgumentColorMapper;
import dorvefen.nlp.sp.common.PBPredictionInfo;
import dorvefen.nlp.sp.common.SemArgResult;
import dorvefen.nlp.sp.common.Utilities;
import dorvefen.nlp.sp.interceptors.IPBSRLInterceptor;
import dorvefen.nlp.types.Range;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.LogMultiplexer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Comment;

public class PBIndexFileSRLAdditionInterceptor implements IPBSRLInterceptor {
    
    /**
     * An existing output file is copied to the same name plus .bak before anything else is loaded.
     */
    public PBIndexFileSRLAdditionInterceptor(String indexXmlFile_)
    throws Exception {
        indexXmlFile = indexXmlFile_;
        outIndexXmlFile = indexXmlFile;

        // Only a trailing .xml is replaced, so data/idx.xml gives data/idx-srl.xml; an input
        // without that suffix yields the same name and trips the assertion that follows.
        outIndexXmlFile = indexXmlFile_.replaceFirst("\\.xml$", "-srl.xml");
        Assertion.assertTrue(!indexXmlFile_.equals(outIndexXmlFile));

        if (new File(outIndexXmlFile).exists()) {
            System.err.println("The output index file already exists!\n" + outIndexXmlFile);
            String backupFile = outIndexXmlFile + ".bak";
            FileUtils.copyFile(outIndexXmlFile, backupFile);
        }

        // The argument-to-color map comes from a fixed path, and every argument name predicted
        // later must appear in it.
        String arg2ColorMapXmlFile = FileUtils.adjustPath("${home}/dev/java/qametasearch/conf/pas/arg2color_map.xml");
        acMapper = ArgumentColorMapper.getInstance(arg2ColorMapXmlFile);
        
        // load the index file
        theFI = new FileInfo(indexXmlFile);
        _lm.warn("Loaded " + theFI.getDiList().size() + " documents from " + indexXmlFile);
        
        // Every sentence must name a predicate; sentences sharing a predicate and key collapse to
        // the last one loaded.
        for (DocumentInfo di : theFI.getDiList()) {
            for (SentenceInfo si : di.getSiList()) {
                Assertion.assertNotNull(si.getPredicate());
                
                String predicate = si.getPredicate();
                // The key uses the zero-based place index, and addPrediction builds its key from
                // the prediction's place index, so those indices must be zero-based to match.
                String key = Utilities.getSentenceKey(
                        si.getDocIdx(), 
                        si.getSentIdx(),
                        si.getZeroBasedPlaceIdx(),
                        si.getPredicate());
                
                Map<String, SentenceInfo> siMap = predicateSentInfoMap.get(predicate);
                if (siMap == null) {
                    siMap = new HashMap<String, SentenceInfo>();
                    predicateSentInfoMap.put(predicate, siMap);
                }
                
                siMap.put(key, si);
            }
        }
    }

    /**
     * Asserts that both the predicate and the sentence key were indexed, so a prediction for a
     * sentence absent from the file fails instead of being dropped. A null argument list adds
     * nothing, and repeated calls for one sentence keep appending labels.
     */
    @Override
    public void addPrediction(PBPredictionInfo pi, Map<String, Float> svmOutMap) {
        Assertion.assertTrue(pi.getPlaceIdx() >= 0);
        String key = Utilities.getSentenceKey(
        		pi.getDocIdx(), 
        		pi.getSentIdx(), 
        		pi.getPlaceIdx(),
        		pi.getPredicate());
        String predicate = pi.getPredicate();
        Map<String, SentenceInfo> siMap = predicateSentInfoMap.get(predicate);
        Assertion.assertNotNull(siMap);

        SentenceInfo si = siMap.get(key);
        Assertion.assertNotNull(si);
        
        // add the args
        if (pi.getSarList() != null) {
            for (SemArgResult sar : pi.getSarList()) {
                Range pr = sar.getPhraseRange();
                // Range bounds are stored as decimal strings, so a range of 3 to 5 gives "3" and
                // "5".
                String start = String.valueOf(pr.getStartIdx());
                String end = String.valueOf(pr.getEndIdx());
                
                ArgumentColorMapper.ColorPair colorPair = acMapper.getColorPair(sar.getArgName()); 
                Assertion.assertNotNull(colorPair);
                
                PASLabelInfo pli = new PASLabelInfo(
                        sar.getArgName(),start, end, colorPair.getFgColor(), colorPair.getBgColor());
                si.addPASLabelInfo(pli);
            }
        }
    }
    
    /**
     * Writes theFI, holding the sentences labelled by addPrediction, under a generated creator
     * comment; call it after all predictions.
     */
    @Override
    public void createOutput() throws Exception {
        Comment comment = new Comment(GenUtils.prepCreatorComment(PBIndexFileSRLAdditionInterceptor.class.getName()));
        theFI.saveAsXML(outIndexXmlFile, comment);
    }
    
    public String getOutIndexXmlFile() {
        return outIndexXmlFile;
    }
    

    ////////////////////////////////////////////////////////////////////////////
    //// Members
    ////////////////////////////////////////////////////////////////////////////
    protected String indexXmlFile;
    
    protected String outIndexXmlFile;

    /**
     * Maps predicate to sentence key to sentence; filled once in the constructor and only read
     * afterwards.
     */
    protected Map<String, Map<String, SentenceInfo>> predicateSentInfoMap = new HashMap <String, Map<String, SentenceInfo>>();

    protected FileInfo theFI;
    
    private ArgumentColorMapper acMapper;

    static final LogMultiplexer _lm = LogMultiplexer.getLogger("PBIndexFileSRLAdditionInterceptor"); 
}
