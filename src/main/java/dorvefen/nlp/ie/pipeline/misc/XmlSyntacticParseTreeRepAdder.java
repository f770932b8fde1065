package dorvefen.nlp.ie.pipeline.misc;

import dorvefen.nlp.common.NLPFile;
import dorvefen.nlp.common.NLPFileTypes;
import dorvefen.nlp.common.Node;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.PTNodeInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.common.index.SyntacticParseTreeInfo;
import dorvefen.nlp.common.services.pipeline.IPipelineable;
import dorvefen.nlp.common.util.PropBankUtils;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import org.jdom.Comment;

/**
 * Adds an ADOM representation of the syntactic parse tree
 * to each SentenceInfo of an index xml file. 
 */
public class XmlSyntacticParseTreeRepAdder implements IPipelineable {

	/**
     * Read inNLPFile, add further analysis, and use outNLPFile to save
     * the results.
     * note: In this case only used to be able to save the results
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
		
    	// The whole index file is loaded into memory and written back only once, after every
    	// sentence has been updated.
    	FileInfo fi = new FileInfo(inputIndexXmlFile);
    	
    	// for each document
    	for(DocumentInfo di : fi.getDiList()) {

    		// for each sentence
    		for(SentenceInfo si : di.getSiList()) {
    			
    			// if the sentence has a parse tree
    			if(si.getPt() != null && si.getPt().getText() != null) {

    				// get parse tree root
    				Node ptRoot = PropBankUtils.getPTRoot(si);
    				
    				// prepare adom rep and add to sentence
    				SyntacticParseTreeInfo spt = prepADOMRep(ptRoot);
    				si.setSpt(spt);
    			}
	    	}
    	}
    	
    	// if output file is the same as input creates a copy of the original
    	if(outputIndexXmlFile.equals(inputIndexXmlFile)) {
    		// When input and output are the same file, the original is copied aside first, because
    		// saveAsXML overwrites it in place.
    		String backupFile = inputIndexXmlFile + ".bak";
    		System.out.println("backing up input '" + inputIndexXmlFile + "' before overwriting to " + backupFile);
    		FileUtils.copyFile(inputIndexXmlFile, backupFile);
    	}
    	
    	System.out.println("saving results to file:" + outputIndexXmlFile);
    	fi.saveAsXML(outputIndexXmlFile, new Comment(GenUtils.prepCreatorComment(XmlSyntacticParseTreeRepAdder.class.getName())));
	}
	
	/**
	 * Associate each pt node to its ADOM rep equivalent.
	 * Add root to spt and return spt.
	 */
	protected SyntacticParseTreeInfo prepADOMRep(Node ptRoot) {
		// The root is copied by tag and token only. Children are attached below by the recursive
		// overload, so the new tree mirrors the shape of ptRoot.
		PTNodeInfo root = new PTNodeInfo(ptRoot.getTag(), ptRoot.getToken());
		
		for(Node child : ptRoot.getChildren()) {
			prepADOMRep(child, root);
		}
		
		SyntacticParseTreeInfo spt = new SyntacticParseTreeInfo(root);
		return spt;
	}
	
	/**
	 * Associate pt node to pni. Then, recurse down children.
	 */
	protected void prepADOMRep(Node child, PTNodeInfo pni) {
		// Each node is created and linked to its parent before its own children are visited, so
		// child order follows getChildren() order.
		PTNodeInfo ni = new PTNodeInfo(child.getTag(), child.getToken());
		pni.addChild(ni);
		if(child.hasChildren()) {
			for(Node gc : child.getChildren()) {
				prepADOMRep(gc, ni);
			}
		}
	}
	
	/**
	 * Test method
	 * @throws Exception 
	 */
	public static void main(String[] args)
	throws Exception {
		String rootDir = FileUtils.adjustPath("${home}/dev/java/qametasearch/4sample");

		String inputIndexXmlFile = rootDir + "/abstracts_pt_ne_abrv_dep_index.xml";
		String outputIndexXmlFile = rootDir + "/abstracts_pt_ne_abrv_dep_index1.xml";

		NLPFile inNLPFile = NLPFile.createIndexXmlFile(inputIndexXmlFile);
		NLPFile outNLPFile = NLPFile.createIndexXmlFile(outputIndexXmlFile);

		XmlSyntacticParseTreeRepAdder p = new XmlSyntacticParseTreeRepAdder();
		p.handle(inNLPFile, outNLPFile);
	}
}
