/*
 * Turns one whitespace-separated sentence into a Mallet TokenSequence of feature-bearing tokens
 * and a parallel LabelSequence of IOB labels for a sequence classifier. WNNERHelper.TokInfo parses
 * each raw token into a term, a POS tag, an IOB tag and a noun-phrase-chunk flag. prepMalletToken
 * then attaches features for the word, its shape and whichever optional resources are switched on.
 * The switches are fields set from an option map, and applyOptionMap also creates the WordNet
 * helper and location lexicon they need. When WordNet or UMLS features are on, a noun phrase found
 * at a chunked token is carried over its following tokens so phrase-level lookups reach every
 * token in it.
 */
package dorvefen.nlp.ner;

import dorvefen.nlp.common.util.TagSetUtils;
import dorvefen.nlp.types.NounPhrase;
import dorvefen.nlp.util.TrieLexiconLookupManager;
import dorvefen.nlp.wn.WNDataEntryContextInfo;
import dorvefen.nlp.wn.WNNERHelper;
import dorvefen.util.FileUtils;

import edu.umass.cs.mallet.base.pipe.Pipe;
import edu.umass.cs.mallet.base.types.Instance;
import edu.umass.cs.mallet.base.types.LabelAlphabet;
import edu.umass.cs.mallet.base.types.LabelSequence;
import edu.umass.cs.mallet.base.types.Token;
import edu.umass.cs.mallet.base.types.TokenSequence;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Classifier preprocessing pipe that converts a whitespace delimited input
 * sentence to a <code>TokenSequence</code> with a matching label sequence. 
 * 
 */
public class Input2TokenSequence extends Pipe {
	private static final long serialVersionUID = 1L;
	
	/**
	 * These are the defaults when no option map is given. Once a map is applied, every flag except
	 * doDownCasing takes its value from the map.
	 */
	protected boolean doWordClass = true;
	protected boolean doDownCasing = false;
	protected boolean useWN = false;
	protected boolean useNPChunking = false;
	protected boolean usePOSTags = false;
	protected boolean useLocationLookup = false;
	protected boolean forBIO = false;
	protected boolean useUMLSSemTypes = false;
	protected boolean useWordClusterFeature = false;
	
	protected int mode;
	
	protected Map<String,Boolean> optionMap;
	
	/**
	 * The helpers are transient, so a deserialized pipe holds null here until they are set again.
	 */
	protected transient WNNERHelper helper;
	protected transient UMLSSTHelper stHelper;
	protected transient WordClusterHelper wcHelper;
	
	protected transient TrieLexiconLookupManager trieLookupMan;
	
	public static String locationFile = 
        FileUtils.adjustPath("${home}/dev/java/qametasearch/conf/locations.txt");
	
	/** Action mode for checking IOB tagging correctness */
	public static final int CHECK_IOB_TAGGING = 1;
	
	/** Action mode for free text sequence */
	public static final int FREE_TEXT = 2;
	
	
	public Input2TokenSequence(boolean doWordClass) {
		// There is no data alphabet; the target alphabet is a LabelAlphabet, which pipe casts
		// getTargetAlphabet to when building the label sequence.
		super(null, LabelAlphabet.class);
		this.doWordClass = doWordClass;
	}

	public Input2TokenSequence() {
		super(null, LabelAlphabet.class);
	}
	
	
	public Input2TokenSequence(int mode) {
		super(null, LabelAlphabet.class);
		this.mode = mode;
	}
	
	public Input2TokenSequence(Map<String, Boolean> optionMap,
			UMLSSTHelper stHelper, WordClusterHelper wcHelper) {
		super(null, LabelAlphabet.class);
		// The helpers are assigned before applyOptionMap runs, because it throws when semantic
		// type or word cluster features are requested without their helper.
		this.stHelper = stHelper;
		this.wcHelper = wcHelper;
		this.optionMap = optionMap;
		applyOptionMap();
	}
	
	public int getMode() {
		return mode;
	}

	public void setOptionMap(Map<String, Boolean> optionMap) {
		this.optionMap = optionMap;
		applyOptionMap();
	}

	protected void applyOptionMap() {
		if (optionMap == null) return;
		// Option keys do not always match field names, for example placeLookup and useSemTypes. An
		// absent key reads as false, so a supplied map turns doWordClass off unless it maps
		// doWordClass to true.
		doWordClass = isOptSelected("doWordClass");
		useNPChunking = isOptSelected("useNPChunking");
		usePOSTags = isOptSelected("usePOSTags");
		useWN = isOptSelected("useWN");
		useLocationLookup = isOptSelected("placeLookup");
		forBIO = isOptSelected("forBIO");
		useUMLSSemTypes = isOptSelected("useSemTypes");
		useWordClusterFeature = isOptSelected("useWordClusters");
		
		if (useUMLSSemTypes && stHelper == null) {
			throw new RuntimeException("UMLS Semantic Type Helper (stHelper) " +
			    "needs to be provided for using UMLS semantic type based features!");
		}
		
		if (useWordClusterFeature && wcHelper == null) {
			throw new RuntimeException("WordClusterHelper needs to be provided " +
			    "for using Brown word class clustering based features");
		}
		
		if (useWN) {
			helper = new WNNERHelper(false);
		}
		
		if (forBIO) {
			System.out.println("**** For Bio is selected.");
		}
		
		if (useLocationLookup) {
			try {
				trieLookupMan = new TrieLexiconLookupManager(locationFile, true);
				System.out.println("**** Initialized TrieLexiconLookupManager for location lookup");
			} catch (IOException e) {
				// A missing or unreadable location file only turns the lookup feature off instead
				// of failing construction.
				e.printStackTrace();
				useLocationLookup = false;
				trieLookupMan = null;
			}
		}
		
	}
	
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	public Instance pipe(Instance instance) {
		String sentence = (String) instance.getData();
		// Leading whitespace yields an empty first token. It becomes an empty term and label but
		// still adds a token, so both sequences keep one entry per split element.
		String[] tokens = sentence.split("\\s+");
		
		String label;
		StringBuilder source = new StringBuilder();
		TokenSequence ts = new TokenSequence(tokens.length);
        LabelSequence labelSeq = new LabelSequence((LabelAlphabet)getTargetAlphabet(), 
        		                                   tokens.length);
        
        NounPhrase np = null;
        String tok;
        
        int numToks = tokens.length;
        String term;
        String wc;
        Token token;
        
        int npIdx = 0;
		for (int i = 0; i < numToks; i++) {
			String posTag = null;
			boolean hasNPC = false;
			tok = tokens[i];
			
			if (tok.length() > 0) {
				WNNERHelper.TokInfo ti = new WNNERHelper.TokInfo();
				boolean inNPC = ti.addTerm(tok);
				
				if ((useWN || useUMLSSemTypes) && 
				    np == null && inNPC) {
					// The do-while adds tokens from i onward until addTerm reports the phrase has
					// ended or the sentence runs out; the token that ended the phrase is added as
					// well.
					int j = i;
					// collect the tokens of the noun phrase starting here
					WNNERHelper.TokInfo ti1 = new WNNERHelper.TokInfo();
					boolean inNP;
				    do {
					   inNP = ti1.addTerm(tokens[j]);
					} 
				    while (inNP && ++j < numToks);
				    np = new NounPhrase(ti1.getToken());
				}
				
				hasNPC = inNPC;
			    
			    term = ti.getToken();
			    posTag = ti.getPosTag();
			    
			    if (ti.getIobTag() != null) {
				    label = ti.getIobTag();
			    } else {
				    label = "O";
			    }
			    wc = term;
			} else {
				term = label = wc = "";
			}
			
		   source.append(term).append(' ');
			
		   token = prepMalletToken(term, wc, posTag, hasNPC, np);
		   // The phrase stays attached for np.numTokens() tokens, counted from the one where it
		   // was found. With three tokens, tokens i, i+1 and i+2 get it; then np is cleared so a
		   // later chunk can start a new phrase.
		   if (np != null) {
			   npIdx++;
			   if (npIdx >= np.numTokens()) {
				   np = null;
				   npIdx = 0;
			   }
		   }
		   ts.add(token);
		   labelSeq.add(label);
		}
		
		instance.setData(ts);
		instance.setTarget(labelSeq);
		instance.setSource(source.toString().trim());
		
		return instance;
	}

	
	protected Token prepMalletToken(String term, 
			                        String wc,
			                        String posTag,
			                        boolean hasNPC,
			                        NounPhrase np) {
		
		if (doWordClass) {
			// Maps the term to its shape: 'Covid-19' becomes 'Aovid-19', then 'Aa-19', then
			// 'Aa-0', then 'Aax0'. Letters and digits are replaced first, and the placeholders A,
			// a and 0 are all alphanumeric, so the last pass leaves them alone.
			wc = wc.replaceAll("[A-Z]+","A");
			wc = wc.replaceAll("[a-z]+","a");
			wc = wc.replaceAll("[0-9]+","0");
			wc = wc.replaceAll("[^a-zA-Z0-9]+","x");
		}
	    // The token keeps the original term even if the feature text below is lowercased.
	    Token token = new Token(term);
	    
	    if (doDownCasing) term = term.toLowerCase();
	    token.setFeatureValue("W=" + term, 1.0);
	    
    	if (doWordClass) token.setFeatureValue("WC=" + wc, 1.0);
    	
    	if (usePOSTags && posTag != null) {
    	   token.setFeatureValue("POS=" + posTag, 1.0);
    	}
		
		if (useNPChunking && hasNPC) {
			token.setFeatureValue("NPC", 1.0);
		}
		
		if (useWN) {
			if (forBIO) {
				handleBioWNFeatures(term, posTag, np, token);
			} else {
				int[] diseaseSynSets = new int[] {14070360,
				                                  14380140, 14151139 };
		        int[] drugSynSets = new int[] { 4320126, 4017429, 4072811,
				                                4361529, 3097890 };
			
		        WNDataEntryContextInfo wdeCI = null;
		        // A phrase lookup gives every token of the noun phrase the same WordNet features.
		        // Without a phrase, only tokens tagged as nouns are looked up, and only when POS
		        // tags are in use.
		        if (np != null) {
			        wdeCI = helper.findSenseInContext(np.getPhrase(), diseaseSynSets);
			        if (wdeCI != null) {
				        token.setFeatureValue("WN_DISEASE", 1.0);
			        }
			
			        if (helper.findSenseInContext(np.getPhrase(), drugSynSets) != null) {
				        token.setFeatureValue("WN_DRUG", 1.0);			
			        }
				
		        } else if (usePOSTags && TagSetUtils.isNoun(posTag)) {
			        wdeCI = helper.findSenseInContext(term, diseaseSynSets);
			        if (wdeCI != null) {
				        token.setFeatureValue("WN_DISEASE", 1.0);
			        }
			
			        if (helper.findSenseInContext(term, drugSynSets) != null) {
				        token.setFeatureValue("WN_DRUG", 1.0);			
			        }
		        }	
			}
		
		}
		
		if (useUMLSSemTypes) {
			List<String> semanticTypes = stHelper.getSemanticTypes(term, posTag, np);
			if (semanticTypes != null) {
				for (String st : semanticTypes) {
				    String featureName = UMLSSTHelper.toUMLSSemTypeFeature(st);
				    System.out.println("term:" + term + " umls st:" + featureName);
				    token.setFeatureValue(featureName, 1.0);
				}
			}
		}
		
		if (useWordClusterFeature) {
			// Prefixes of three lengths become separate features, each carrying the prefix string
			// in its name.
			String prefix10 = wcHelper.getBitStringPrefix(term, 10);
			String prefix20 = wcHelper.getBitStringPrefix(term, 20);
			String prefix50 = wcHelper.getBitStringPrefix(term, 50);
			
			token.setFeatureValue("WC_PRF_10=" + prefix10, 1.0);
			token.setFeatureValue("WC_PRF_20=" + prefix20, 1.0);
			token.setFeatureValue("WC_PRF_30=" + prefix50, 1.0);
		}
		
		
		if (useLocationLookup) {
			// Inside a noun phrase the whole phrase is checked against the location lexicon, so
			// every token of a listed place gets ISPLACE.
			if (np != null) {
				if (trieLookupMan.isInLexicon(np.getPhrase())) {
				    token.setFeatureValue("ISPLACE", 1.0);
			    }
			} else {
				if (trieLookupMan.isInLexicon(term)) {
				    token.setFeatureValue("ISPLACE", 1.0);
			    }
			}
		}
		
		return token;
	}


	protected void handleBioWNFeatures(String term, String posTag, NounPhrase np,
			Token token) {
		int[] proteinSynSets = new int[] {14728724};
		int[] dnaSynSets = new int[] {14830364};
		int[] cellSynSets = new int[] {6484};
		setWNFeature(token, posTag, proteinSynSets, np, term, "WN_PROTEIN");
		setWNFeature(token, posTag, dnaSynSets, np, term, "WN_DNA");
		setWNFeature(token, posTag, dnaSynSets, np, term, "WN_RNA");
		setWNFeature(token, posTag, cellSynSets, np, term, "WN_CELL");
	}


	protected void setWNFeature(Token token, String posTag, int[] synSets, 
			                    NounPhrase np, String term, String featureName) {
		WNDataEntryContextInfo wdeCI;
		// Same lookup rule as the non-bio WordNet branch: the whole phrase if one is active,
		// otherwise single nouns when POS tags are used.
		if (np != null) {
			wdeCI = helper.findSenseInContext(np.getPhrase(), synSets);
			if (wdeCI != null) {
			    token.setFeatureValue(featureName, 1.0);
			}
		} else if (usePOSTags && TagSetUtils.isNoun(posTag)) {
			wdeCI = helper.findSenseInContext(term, synSets);
			if (wdeCI != null) {
			    token.setFeatureValue(featureName, 1.0);
			}
		}
	}
	
			
	/**
	 * A null map selects every option, while a map without the key leaves that option off.
	 */
	protected boolean isOptSelected(String optionName) {
		if (optionMap == null) return true;
		
		Boolean value = optionMap.get(optionName);
		if (value == null) return false;
		else return value.booleanValue();
	}

	public UMLSSTHelper getStHelper() {
		return stHelper;
	}

	public void setStHelper(UMLSSTHelper stHelper) {
		this.stHelper = stHelper;
	}

	public WordClusterHelper getWcHelper() {
		return wcHelper;
	}

	public void setWcHelper(WordClusterHelper wcHelper) {
		this.wcHelper = wcHelper;
	}
}
