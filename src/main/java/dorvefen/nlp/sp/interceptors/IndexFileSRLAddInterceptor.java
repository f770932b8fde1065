package dorvefen.nlp.sp.interceptors;

import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.LabelInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.fn.xml.EligibleFramesRepository;
import dorvefen.nlp.fn.xml.FrameMan;
import dorvefen.nlp.sp.PredictionInfo;
import dorvefen.nlp.sp.RoleResult;
import dorvefen.nlp.types.Range;
import dorvefen.nlp.types.framenet.Frame;
import dorvefen.nlp.types.framenet.FrameElement;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.LogMultiplexer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Comment;
import org.jdom.Element;

/**
 * Adds prediction for a sentence to a prior existent index file.
 */
public class IndexFileSRLAddInterceptor implements ISRLInterceptor
{

    /**
     * Looked up per role label to fill the frame element type of each LabelInfo written back to
     * the index.
     */
    EligibleFramesRepository repository;
    protected String indexXmlFile;
    protected String outIndexXmlFile;
    protected FrameMan frameMan;
    // maps bare lu (predicate below) to 
    // a map that maps sentence string to SentenceInfo corresponding to that sentence.
    protected Map<String, Map<String, SentenceInfo>> predicateSentInfoMap = 
                                                   new HashMap<String, Map<String, SentenceInfo>>();
    
    protected FileInfo theFI;

	static final LogMultiplexer _lm = LogMultiplexer.getLogger("IndexFileSRLAddInterceptor");

    /** Reads the information in the existing index file and stores it internally */
	public IndexFileSRLAddInterceptor(String indexXmlFile, FrameMan frameMan) throws Exception
    {
        this.indexXmlFile = indexXmlFile;
        this.frameMan = frameMan;
        repository = EligibleFramesRepository.getInstance();
		
		// Output name is derived from the input by swapping a trailing ".xml" for "-srl.xml", e.g.
		// "a.xml" becomes "a-srl.xml". If the input lacks that suffix the names stay equal and the
		// assertion below stops construction, so the input is never overwritten.
		outIndexXmlFile = indexXmlFile;
		outIndexXmlFile = indexXmlFile.replaceFirst("\\.xml$", "-srl.xml");
		Assertion.assertTrue(!indexXmlFile.equals(outIndexXmlFile));
		
        // An existing output file is only copied to a ".bak" file, not removed; createOutput later
        // writes over the output path anyway.
        if (new File(outIndexXmlFile).exists()) {
            System.err.println("The output index file already exists!\n" + outIndexXmlFile);
            String backupFile = outIndexXmlFile + ".bak";
            FileUtils.copyFile(outIndexXmlFile, backupFile);
        }
        
        // load the index-file with a FileInfo object.
		Element rootElem = GenUtils.loadXML(indexXmlFile);
        // Only the first "file" child of the root is read; every document and sentence below it
        // becomes part of the structure that createOutput saves.
        theFI = new FileInfo(rootElem.getChild("file"), true);
        _lm.warn("Loaded " + theFI.getDiList().size() + " documents from " + indexXmlFile);
        
        // for easy lookup, create a map that holds the sentence strings as a key
        //  - but note that multiple sentences may contain. 
        for (DocumentInfo di : theFI.getDiList()) {
            for (SentenceInfo si : di.getSiList()) {
                // Keys drop a trailing ".v" from the lexical unit, so "run.v" and "run" share one
                // map; lookups in addSentenceResults use the bare predicate from the prediction.
                String predicate = si.getLu().replaceFirst("\\.v$", "");
                String sentence = si.getText().getText();
                Map<String, SentenceInfo> siMap = predicateSentInfoMap.get(predicate);
                if (siMap == null) {
                    siMap = new HashMap<String, SentenceInfo>();
                    predicateSentInfoMap.put(predicate, siMap);
                }
                else if (siMap.containsKey(sentence)) { 
                    // check if this predicate-sentence combination is already contained - should not
                    _lm.error("Duplicate sentence -predicate combination! Multiple occurences of the same predicate within same sentence " +
                        " is not supported!\nPredicate:" + predicate + "\nS:" + sentence);
                    // The first SentenceInfo for a predicate and sentence pair wins; later
                    // duplicates are logged and never receive predictions.
                    continue; 
                }
                siMap.put(sentence, si);
            }
        }		
    }
		
	
	/** 
    *  Called after the SVM model labeled a predicated-preciate pair in a sentence. 
    *  The implementattion of this method will be called repeatedly and in succession for all predicates in a sentence.
    * 
    *  @param pi the prediction made for the sentence
    *  @param svmOutMap svm out map value in which each labeled example is mapped to its SVM-provided score
    */
	public void addSentenceResults(PredictionInfo pi, Map<String, Float> svmOutMap)
    {
        // A prediction with no role results adds nothing, not even the frame, so the sentence
        // stays unlabeled in the output.
        if (pi.getRrList() == null) {
            _lm.error("No RRList for sentence: " + pi.getSentence() + "\npredicate:" + pi.getPredicate());
            return;
        }
        
        String sentence = pi.getSentence();
        String predicate = pi.getPredicate();
        Map<String, SentenceInfo> siMap = predicateSentInfoMap.get(predicate);
        // Every prediction must match a sentence loaded from the index by both predicate and exact
        // sentence text; a mismatch fails the assertion instead of being skipped.
        Assertion.assertNotNull(siMap);
        SentenceInfo si = siMap.get(sentence);
        Assertion.assertNotNull(si);
        
        // now add the data to it
        if (si.getFrame() != null) {
            // Repeated calls for the same sentence must agree on the frame; the first prediction
            // sets it and later ones may only add labels.
            Assertion.assertTrue(si.getFrame().equals(pi.getPredictedFrame()));
        }
        else {
            si.setFrame(pi.getPredictedFrame());
        }
        
        // Add labels
        String frameName = pi.getPredictedFrame();
        // The predicted frame must be known to frameMan and contain each predicted element, or the
        // colour lookup below dereferences null.
        Frame frame = frameMan.getFrame(frameName);
        for (RoleResult rr : pi.getRrList()) {
            String feLabel = rr.getFrameElement();
            
            // search for range of the frame element in the rangeMap 
            // attribute in PredictionInfo object.
            Range range = (Range) pi.getRangeMap().get(rr.getFrameElement());
            
            // Enforce extended PhraseRange if it is available
            if (rr.getPhraseRange() != null)
                range = rr.getPhraseRange();
            
            String feType = repository.getFrameElementType(frameName, rr.getFrameElement());
            // Indices are copied unchanged from the chosen range; the phrase range, when present,
            // takes priority over the range map entry.
            String start =  String.valueOf(range.getStartIdx());
            String end = String.valueOf(range.getEndIdx());
            
            // find the corresponding frame element in frame man
            FrameElement fe = frame.findFrameElement(rr.getFrameElement());
            LabelInfo li = new LabelInfo(feLabel, feType, start, end, fe.getFgColor(), fe.getBgColor());
            si.addLabelInfo(li);
        }
    }
    
    

    /**
    *  Called after the entire corpus has been processed. Different implementations may write different kind of output.
    */
    public void createOutput() throws Exception
    {
        Comment comment = new Comment(GenUtils.prepCreatorComment(IndexFileSRLAddInterceptor.class.getName()));
		// Writes the whole loaded index, including sentences that never got a prediction, to the
		// "-srl.xml" path.
		theFI.saveAsXML(outIndexXmlFile, comment);
    }
	
	
	public String getOutIndexXmlFile()
	{
		return outIndexXmlFile;
	}
	
}
