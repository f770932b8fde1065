package dorvefen.nlp.ie.pipeline.ner;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.NLPFile;
import dorvefen.nlp.common.NLPFileTypes;
import dorvefen.nlp.common.services.pipeline.IPipelineable;
import dorvefen.nlp.coreference.NERUtils;
import dorvefen.nlp.ner.UMLSSTHelper;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;

/**
 * Named Entity Recognizer for Pipeline.
 */
public class NamedEntityRecognizer implements IPipelineable {

	private NERConfig config;
	
	CharSetEncoding csEncoding;
	
	/**
	 * Constructor
	 */
	public NamedEntityRecognizer(NERConfig config, CharSetEncoding csEncoding) {
		this.config = config;
		this.csEncoding = csEncoding;
	}

	/**
     * Read inNLPFile, add further analysis, and use outNLPFile to save
     * the results.
     * note: In this case basically used to be able to save the results
     * to the file where it had started from.
     */
	@Override
	public void handle(NLPFile inNLPFile, NLPFile outNLPFile)
	throws Exception {
		
		// check types
		Assertion.assertTrue(inNLPFile.isOfType(NLPFileTypes.INDEX_XML_FILE));
		Assertion.assertTrue(outNLPFile.isOfType(NLPFileTypes.INDEX_XML_FILE));

		// get file paths
		String inputIndexXmlFile = inNLPFile.getPath();
		String outputIndexXmlFile = outNLPFile.getPath();
		
		// The helper is created only when semantic types are on. The finally block shuts it down
		// even if tagging or saving throws.
		UMLSSTHelper stHelper = null;
		try {
			if(config.isUseSemanticTypes()) {
				stHelper = new UMLSSTHelper();
			}
			
			NERUtils nu = new NERUtils(inputIndexXmlFile, 
									   config.getCrfModelFile(), 
									   config.isRemoveExistingNEs(),
									   stHelper, 
									   csEncoding);
			
			// tag nes
			nu.tagNamedEntities();
			// Bio tagging runs after general NE tagging on the same NERUtils instance, so both
			// sets of NEs go into one saved file.
			nu.tagBioNamedEntities(config.getBioCrfModelFile());
			
			// if output file is the same as input creates a copy of the original
	    	if(outputIndexXmlFile.equals(inputIndexXmlFile)) {
	    		// The backup is taken just before saving, so a failure in tagging leaves the input
	    		// file untouched and creates no .bak copy.
	    		String backupFile = inputIndexXmlFile + ".bak";
	    		System.out.println("backing up input '" + inputIndexXmlFile + "' before overwriting to " + backupFile);
	    		FileUtils.copyFile(inputIndexXmlFile, backupFile);
	    	}
			
			System.out.println("saving results to file:" + outputIndexXmlFile);
			nu.saveNEUpdatedIndexFile(outputIndexXmlFile);
		}
		finally {
			if(stHelper != null) {
				stHelper.shutdown();
			}
		}
	}
	
	/**
	 * Driver
	 */
	public static void main(String[] args)
	throws Exception {
		String inputIndexXmlFile = "${home}/dev/java/qametasearch/srl/corpus/schizophrenia/new_index/doc_31_index_ne-stripped-srl-dep.xml";
		String outputIndexXmlFile = "/tmp/doc_31_index_ne-stripped-srl-dep.xml";

		NERConfig config = new NERConfig();
		config.setUseSemanticTypes(true);
		config.setBioCrfModelFile(FileUtils.adjustPath("${home}/dev/java/qametasearch/srl/corpus/schizophrenia/ner/bio-umls-train1/training.crf"));

		NLPFile inNLPFile = NLPFile.createIndexXmlFile(inputIndexXmlFile);
		NLPFile outNLPFile = NLPFile.createIndexXmlFile(outputIndexXmlFile);

		NamedEntityRecognizer ner = new NamedEntityRecognizer(config, CharSetEncoding.LATIN1);
		ner.handle(inNLPFile, outNLPFile);
	}
}
