/*
 * Runs a chosen subset of semantic role labeling steps over an index XML file of documents and
 * sentences. main reads the input index path and flags, loads a profile XML into a Config, and
 * doRoleLabeling runs the enabled steps in a fixed order: predicate stripping, constituent saving,
 * argument identification, SVM test data creation, role labeling. The steps pass work to each
 * other through files whose paths come from the Config. Stripping also rewrites the Config's input
 * index path, so later steps read the stripped file.
 */
package dorvefen.nlp.sp.pbsrl;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.Node;
import dorvefen.nlp.common.classification.AbstractDI2XMLMapper;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.common.pipeline.ProcessConfigurator;
import dorvefen.nlp.common.util.PropBankUtils;
import dorvefen.nlp.common.util.SRLUtils;
import dorvefen.nlp.fn.xml.DataInstance2XMLMapper;
import dorvefen.nlp.fn.xml.EligibleFramesRepository;
import dorvefen.nlp.fn.xml.FeatureStatsMan;
import dorvefen.nlp.fn.xml.SRLDataPrepMan;
import dorvefen.nlp.fn.xml.SVMDataPrepHelper;
import dorvefen.nlp.genia.ParseTreeLexer;
import dorvefen.nlp.morph.ILemmanizer;
import dorvefen.nlp.morph.TermMorphRecord;
import dorvefen.nlp.sp.ProbBankSemanticRoleLabeler;
import dorvefen.nlp.sp.SVMArgumentIdentifier;
import dorvefen.nlp.tools.sentence.PTTokenInfo;
import dorvefen.nlp.tools.sentence.ParseTree2SentenceTokenAligner;
import dorvefen.nlp.util.cli.CLIUtils;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.LogMultiplexer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamWriter;

import org.jdom.Comment;
import org.jdom.Element;

public class PBSRLCLI {
	/**
	 * Set by configure; it must be called before doRoleLabeling, because every enabled step reads
	 * its paths and options from it.
	 */
	private Config config;
	/**
	 * Each of these flags enables one step of doRoleLabeling. All start false, so nothing runs
	 * unless main or a caller sets them.
	 */
	private boolean usePredicateStripping=false;
	private boolean useSaveConstituents=false;
	private boolean useIdentifyArgs=false;
	private boolean useCreateTestData=false;
	private boolean useLabelRoles=false;
	/**
	 * Used for the index, mapper and intermediate files; the allowed predicates file is always
	 * read as LATIN1 instead.
	 */
	private CharSetEncoding csEncoding;
	static final LogMultiplexer _lm = LogMultiplexer.getLogger("PBSRLCLI");
	
	public PBSRLCLI(CharSetEncoding csEncoding) {
		this.csEncoding=csEncoding;
	}
	
	public void configure(Config config) {
		this.config=config;
	}
	
	/**
	 * The order matters because each step reads what an earlier one wrote, e.g. labelRoles reads
	 * the SVM test and mapper files written by createSVMTestData. Steps that are not enabled
	 * expect those files to exist already.
	 */
	public void doRoleLabeling() throws Exception {
		if (isUsePredicateStripping()) {
			stripUnrecognizedPredicates();
		}
		if (useSaveConstituents) {
			saveConstituents();
		}
		if (useIdentifyArgs) {
			identifyArguments();
		}
		if (useCreateTestData) {
			createSVMTestData();
		}
		if (useLabelRoles) {
			labelRoles();
		}
	}
	
	/**
	 * Creates a new "-stripped" index file from the configured input index file,
	 * keeping one sentence entry per verb whose base word is listed in the allowed
	 * predicates file. Sentences without such verbs, sentences ending in "i.p." and
	 * sentences repeating a predicate are dropped. The configured input index file
	 * is then replaced with the stripped one.
	 * 
	 * @throws Exception
	 */
		protected void stripUnrecognizedPredicates() throws Exception {
			String indexXmlFile=config.getInputIndexFile();
	    	String allowedPredFile=config.getAllowedPredicatesFile();
			
			// Duplicate lines in the predicates file collapse into one entry; 23 is only an
			// initial capacity.
			Set<String> predicateSet= new HashSet<String>(23);
			String[] predicates=FileUtils.readLines(allowedPredFile,true,CharSetEncoding.LATIN1);
			for (String predicate: predicates) {
				predicateSet.add(predicate);
			}
			predicates=null;
			
			FileInfo theFI=new FileInfo(indexXmlFile,csEncoding);
			_lm.warn("Loaded "+theFI.getDiList().size()+" documents from "+indexXmlFile);
			
			ILemmanizer lemmanizer=null;
			List<DocumentInfo> newDiList=new ArrayList<DocumentInfo>();
			try {
				lemmanizer=SRLUtils.prepLemmanizer();
				// Reused for every sentence and cleared before each one, so it holds only the
				// current sentence's target entries.
				List<SentenceInfo> tsiList=new ArrayList<SentenceInfo>(10);
				for (DocumentInfo di: theFI.getDiList()) {
					// The rebuilt document keeps the original document index but receives only the
					// sentences that survive stripping.
					DocumentInfo ndi=new DocumentInfo(di.getDocIdx());
					
					for (SentenceInfo si: di.getSiList()) {
				    	String sentence=si.getText().getText();
				    	// Checked on the raw text before any parsing, so these sentences cost no
				    	// parse-tree work.
				    	if (sentence.endsWith("i.p.")) {
				    		continue;
				    	}
				    	
					    tsiList.clear();
					    
						Node rootNode=PropBankUtils.getPTRoot(si);
						int parseType=PropBankUtils.getParseTreeType(si);
						// The tokens are aligned to parse-tree nodes, which lets each verb node be
						// mapped back to its start and end offsets.
						List<PTTokenInfo> pttList=ParseTree2SentenceTokenAligner.toTokens(rootNode,parseType);
						
						List<Node> verbNodeList=new ArrayList<Node>(2);
						SRLUtils.findVerbs(rootNode, verbNodeList);
						if (verbNodeList.isEmpty()) {
							continue;
						}
						Set<String> seenPredSet=new HashSet<String>(3);
						boolean skip=false;
						boolean found=false;
						// Example: for "X binds Y and is activated" with bind and activate both
						// allowed, two entries result, "bind.v" and "activate.v". If "binds" and
						// "bound" both lemmatize to bind, skip is set and the whole sentence is
						// dropped, including entries already collected.
						for (Node vn: verbNodeList) {
							// for each verb in verbNodeList check that it is lemmatizable and that
							// its base word is in the predicateList, otherwise skip the verb
							TermMorphRecord tmr=lemmanizer.getInfinitive(vn.getToken().toLowerCase());
							// A verb the lemmanizer cannot resolve is ignored and neither sets nor
							// clears skip.
							if (tmr==null) {
								continue;
							}
							if (predicateSet.contains(tmr.getBaseWord())) {
								if (seenPredSet.contains(tmr.getBaseWord())) {
									// do not find predicate twice in one sentence
									skip=true;
									String key=GenUtils.prepKey(si);
									_lm.info("skipping repetition of the predicate:"+ tmr.getBaseWord() + " key:"+key+"\n"+
											GenUtils.formatText(si.getText().getText(),80));
									break;
								}
								seenPredSet.add(tmr.getBaseWord());
								
								PTTokenInfo ptt=findPTTokenInfo(vn, pttList);
								// Every verb node from the tree is expected among the aligned
								// tokens; a missing one stops processing.
								Assertion.assertNotNull(ptt);
								
								// Each recognized predicate gets its own copy of the sentence,
								// with the lexical unit and the character span of that verb.
								SentenceInfo nsi=new SentenceInfo(si);
								nsi.setLu(tmr.getBaseWord()+".v");
								nsi.setStartIdx(ptt.getStart());
								nsi.setEndIdx(ptt.getEnd());
								tsiList.add(nsi);
								found=true;
							}
						}
						if (found && !skip) {
							// the target list is collected only at the end of the loop
							// and only if no repetition caused skip=true
							for (SentenceInfo nsi:tsiList) {
								ndi.addSentenceInfo(nsi,di.getDocIdx());
							}
						} 
					}
					// Indices are renumbered from 0 because sentences may be duplicated or
					// dropped. Example: original sentences 0, 1, 2, where 0 has two predicates and
					// 1 has none, become 0 and 1 (both copies of 0) and 2 (the old 2). Documents
					// left with no sentences are omitted entirely.
					if (!ndi.getSiList().isEmpty()) {
						int i=0;
						for (SentenceInfo nsi: ndi.getSiList()) {
							nsi.setSentIdx(i);
							i++;
						}
						newDiList.add(ndi);
					}
				}
			} finally {
				if (lemmanizer!=null) {
					lemmanizer.shutdown();
				}
			}
			// The rebuilt FileInfo keeps the xml, in and out values of the loaded one and swaps in
			// only the filtered document list.
			FileInfo fi=new FileInfo(theFI.getXml(),theFI.getIn(),theFI.getOut(),newDiList);
			theFI=null; // the old data can be garbage-collected
			
			// Example: "corpus.xml" becomes "corpus-stripped.xml". A name not ending in ".xml"
			// stays unchanged, and the next assertion stops the run.
			String outIndexXmlFile=indexXmlFile.replaceFirst("\\.xml$", "-stripped.xml");
			Assertion.assertTrue(!indexXmlFile.equals(outIndexXmlFile));
			// An existing stripped file is never overwritten, so running with -s again needs that
			// file removed first.
			Assertion.assertTrue(!new File(outIndexXmlFile).exists(),outIndexXmlFile+" already exists!");
			Comment comment=new Comment(GenUtils.prepCreatorComment(PBSRLCLI.class.getName()));
			fi.saveAsXML(outIndexXmlFile,comment,csEncoding);
			// replace the input index xml file w/ the "stripped" one
			config.setInputIndexFile(outIndexXmlFile);
		}
	    
		/**
		 * Lexes the tree's tokens in order until the lexer returns null; an empty tree gives an
		 * empty list.
		 */
		public static List<PTTokenInfo> toTokens(Node rootNode) {
			List<PTTokenInfo> tiList=new ArrayList<PTTokenInfo>();
			ParseTreeLexer sl=new ParseTreeLexer(rootNode,false);
			
			PTTokenInfo ti=null;
			while ((ti=sl.getNextTI())!=null) {
				tiList.add(ti);
			}
			return tiList;
		}
		
		/**
		 * Matches by object identity, not equality, and returns the first hit or null. That is why
		 * the verb node must come from the same tree the tokens were built from.
		 */
		public static PTTokenInfo findPTTokenInfo(Node aNode,List<PTTokenInfo> pttList) {
			for (PTTokenInfo ptt: pttList) {
				if (ptt.getNode()==aNode) {
					return ptt;
				}
			}
			return null;
		}
	
	/**
	 * Loads the allowed predicates into a map whose keys and values are the same strings. It then
	 * has SRLDataPrepMan turn the input index into constituents stored in the serialized file that
	 * createSVMTestData reads. Pruning, named-entity and acronym options come from the Config.
	 */
	protected void saveConstituents() throws Exception {
		long start=System.currentTimeMillis();
	
    	SRLDataPrepMan dpm=new SRLDataPrepMan(csEncoding);
    	
    	// load predicates
    	String allowedPredicatesFile=config.getAllowedPredicatesFile();
    	String inputIndexFile= config.getInputIndexFile();
    	String constSerFile=config.getConstituentsSerFile();
    	
		String[] predicates=FileUtils.readLines(allowedPredicatesFile,true,CharSetEncoding.LATIN1);
		Map<String,String> allowedPredicateMap=new HashMap<String,String>();
		for (String predicate: predicates) {
			allowedPredicateMap.put(predicate, predicate);
		}
		
    	boolean usePruning=config.isUsePruning();
		boolean useNE=config.isUseNE();
		boolean useAcronyms=config.isUseAcronyms();
		
		dpm.prepSVMTestingData4Genia(allowedPredicateMap,inputIndexFile,constSerFile,usePruning,useNE,useAcronyms,
					config.getAcrExpansionFile(),config.getPstiXmlFile());
		long diff=System.currentTimeMillis() - start;
		_lm.warn("finished saving constituents to serFile:" + constSerFile);
		_lm.warn("Execution time (msecs) :"+diff);
	}
	
	protected void identifyArguments() throws Exception {
		// Built from the identification feature set and the classifier settings in the Config. The
		// process configurator then drives identification and filtering of the test arguments.
		SVMArgumentIdentifier argIdent=new SVMArgumentIdentifier(config.getIdentFeatureSetName(),
				true,
				config.getClassifierType(),
				config.getClassifierFactory(),
				csEncoding);
		ProcessConfigurator pc=config.getPC4ArgIdent();
		argIdent.identifyAndFilterTestArguments(pc);
		_lm.warn("Finished argument identification");
	}
	
	/**
	 * Reads the serialized constituents and writes the SVM test file and the data-instance mapper
	 * XML, which labelRoles uses later.
	 */
	protected void createSVMTestData() throws Exception {
		long start=System.currentTimeMillis();
    	String featureSetName=config.getFeatureSetName();
		String constSerFile=config.getConstituentsSerFile();
		String svmTestFile=config.getSvmTestFile();
        String xmlMapperFile=config.getDi2XMLMapFile();
        String featureIndicesFile=config.getFeatureIndicesFile();	// this is the mapping of features to IDs and IDs to features
        
        String svmSRLInfoXMLFile=config.getSvmSRLInfoXMLFile();
		// The repository is a singleton that is initialized here from the SRL info file before the
		// helper runs; the returned instance is not kept.
		EligibleFramesRepository.getInstance(svmSRLInfoXMLFile); // open this singleton
		
		// create SVMDataPrepHelper
		SVMDataPrepHelper helper=new SVMDataPrepHelper(featureSetName,csEncoding);
		XMLStreamWriter writer=AbstractDI2XMLMapper.createXmlStreamWriter(xmlMapperFile,csEncoding);
		DataInstance2XMLMapper xmlMapper=new DataInstance2XMLMapper(featureSetName,writer,true);
		
		helper.setXmlMapper(xmlMapper);
		FeatureStatsMan fsMan=new FeatureStatsMan(featureSetName,csEncoding);
		// Feature IDs come from the configured indices file rather than being assigned anew.
		fsMan.setUseFeatureIndicesFile(true);
		fsMan.setFeatureIndicesFile(featureIndicesFile); // mapping of features to IDs and IDs to features
		helper.setFsMan(fsMan);
		
		boolean usePB=config.isUsePB();
		helper.prepSVMTestingData(constSerFile,svmTestFile,usePB);
		// The mapper is saved only after prepSVMTestingData because the helper records instances
		// through it while it writes the test file.
		xmlMapper.saveXML(xmlMapperFile,csEncoding);
		
		long diff=System.currentTimeMillis() - start;
		_lm.warn("finished creating SVM test data :" + svmTestFile );
		_lm.warn("Execution time (msecs) :"+diff);
	}
	
	/**
	 * Only the PropBank mode is supported; the assertion stops the run otherwise. The labeler
	 * classifies the SVM test file with the models in the model directory and uses the mapper file
	 * to relate results to sentences. The interceptor adds the roles to the input index and
	 * reports where the output was written.
	 */
	protected void labelRoles() throws Exception {
		long start=System.currentTimeMillis();
		
		String svmModelDir=config.getSvmModelDir();
		String svmTestFile=config.getSvmTestFile();
		String di2XmlMapFile=config.getDi2XMLMapFile();
		String inputIndexFile=config.getInputIndexFile();
		
		boolean usePB=config.isUsePB();
		Assertion.assertTrue(usePB);
		
		ProbBankSemanticRoleLabeler labeler=new ProbBankSemanticRoleLabeler(svmModelDir,
			svmTestFile,di2XmlMapFile,config.getClassifierType(),config.getClassifierFactory(),csEncoding);
		
		PBIndexFileSRLAdditionInterceptor interceptor=new PBIndexFileSRLAdditionInterceptor(inputIndexFile);
    	labeler.doSRL(interceptor);
		String outFile=interceptor.getOutIndexXmlFile(); 
		long diff=System.currentTimeMillis() - start;
		_lm.warn("finished semantic role labeling. The results are in :"+outFile);
		_lm.warn("Execution time (msecs) :"+diff);
	}

	public boolean isUsePredicateStripping() {
		return usePredicateStripping;
	}

	public void setUsePredicateStripping(boolean usePredicateStripping) {
		this.usePredicateStripping = usePredicateStripping;
	}

	public boolean isUseSaveConstituents() {
		return useSaveConstituents;
	}

	public void setUseSaveConstituents(boolean useSaveConstituents) {
		this.useSaveConstituents = useSaveConstituents;
	}

	public boolean isUseIdentifyArgs() {
		return useIdentifyArgs;
	}

	public void setUseIdentifyArgs(boolean useIdentifyArgs) {
		this.useIdentifyArgs = useIdentifyArgs;
	}

	public boolean isUseCreateTestData() {
		return useCreateTestData;
	}

	public void setUseCreateTestData(boolean useCreateTestData) {
		this.useCreateTestData = useCreateTestData;
	}

	public boolean isUseLabelRoles() {
		return useLabelRoles;
	}

	public void setUseLabelRoles(boolean useLabelRoles) {
		this.useLabelRoles = useLabelRoles;
	}
	
	/**
	 * Always ends the process with exit status 1 after printing, even when the user asked for -h.
	 */
	public static void usage() {
		System.err.println("Usage: PBSRLCLI [-h] [-s] [-c] [-i] [-t] [-l] [-a] -in <input-index-xml-file> -p <config-profile-file> [-e <acr-expansion-file>] [-u <umls-st-file>");
		System.err.println("\t-h help message");
		System.err.println("\t-s strip unrecognized predicates");
		System.err.println("\t-c prepare and save constituents");
		System.err.println("\t-i identify arguments");
		System.err.println("\t-t create SVM test data");
		System.err.println("\t-l do semantic role labeling");
		System.err.println("\t-p <config-profile-file> (e.g $HOME/dev/java/dorvefen/conf/srl/pb_srl_schizo_bioprop_profile.xml)");
		System.err.println("\t-a all options minus strip unrecognized predicates");
		System.err.println("\t-e <acr-expansion-file>");
		System.err.println("\t-u <umls-st-file>");
		System.err.println();
		System.exit(1);
	}
	
	/**
	 * Example: "-in x.xml -p prof.xml -a" first yields x.xml as the input. The second pass skips
	 * -in and x.xml one token at a time, consumes prof.xml for -p, and enables the four steps of
	 * -a, which leave out stripping.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length<1) {
			usage();
		}
		// Without -in, the first argument is taken as the input index file.
		String inputIndexXmlFile=args[0];
		// The scan stops at the first -in, so a -h placed after it is not seen here.
		for (int i=0; i<args.length; i++) {
			if (args[i].equals("-in")) {
				inputIndexXmlFile=args[i+1];
				break;
			} else if (args[i].equals("-h")) {
				usage();
			}
		}
		inputIndexXmlFile=FileUtils.adjustPath(inputIndexXmlFile);
		System.out.println("inputIndexXmlFile:"+inputIndexXmlFile);
		Assertion.assertTrue(new File(inputIndexXmlFile).exists());
		
		String acrExpansionFile=null;
    	String pstiXmlFile=null;
    	String profileFile=null;
    	ConfigProfile profile=null;
		CLIUtils cu=new CLIUtils("");
		
		PBSRLCLI psc=new PBSRLCLI(CharSetEncoding.UTF8);
		int i=0;
		while (i < args.length) {
			if (args[i].equals("-s")) {
				psc.setUsePredicateStripping(true);
				i++;
			} else if (args[i].equals("-c")) {
				psc.setUseSaveConstituents(true);
				i++;
			} else if (args[i].equals("-i")) {
				psc.setUseIdentifyArgs(true);
				i++;
			} else if (args[i].equals("-t")) {
				psc.setUseCreateTestData(true);
				i++;
			} else if (args[i].equals("-l")) {
				psc.setUseLabelRoles(true);
				i++;
			} else if (args[i].equals("-a")) {
				psc.setUseSaveConstituents(true);
				psc.setUseIdentifyArgs(true);
				psc.setUseCreateTestData(true);
				psc.setUseLabelRoles(true);
				i++;
			} else if (args[i].equals("-e")) {
				acrExpansionFile=cu.getArgValue(i+1, args);
				i +=2;
			} else if (args[i].equals("-u")) {
				pstiXmlFile=cu.getArgValue(i+1, args);
				i +=2;
			} else if (args[i].equals("-p")) {
				profileFile=cu.getArgValue(i+1, args);
				i +=2;
			} else {
				i++;
			}
		}
		// A profile is required; without -p the CLIUtils usage handler is called.
		if (profileFile==null) {
			cu.usage();
		}
		
		// load profile 
		Element rootEl=GenUtils.loadXML(profileFile); 
		profile=ConfigProfile.fromXml(rootEl);
		Config c=new Config(profile);
		// The command-line input file takes precedence over the profile. The acronym and PSTI
		// files are set only when given, so otherwise the Config keeps what the profile supplied.
		c.setInputIndexFile(inputIndexXmlFile);
		if (acrExpansionFile!=null) {
			c.setAcrExpansionFile(acrExpansionFile);
		}
		if (pstiXmlFile!=null) {
			c.setPstiXmlFile(pstiXmlFile);
		}
		psc.configure(c); 
		
		psc.doRoleLabeling();
	}
}
