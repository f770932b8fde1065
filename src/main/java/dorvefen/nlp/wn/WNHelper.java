/*
 * Wraps a WordNet instance to look up the synsets of a word for a part of speech, format sense
 * glosses, gather parent synsets level by level into WNWordInfo objects, collect meronym pointers
 * and pick a sense whose parents include one of a set of context synsets. Most word-based lookups
 * first replace whitespace in the word with underscores. Sense order everywhere follows the array
 * that getAllSynsets returns.
 */
package dorvefen.nlp.wn;

import dorvefen.nlp.wn.WNWordInfo.MeronymInfo;
import dorvefen.util.FileUtils;

import danbikel.wordnet.WNDataEntry;
import danbikel.wordnet.WNIndexEntry;
import danbikel.wordnet.WNPointer;
import danbikel.wordnet.WNWord;
import danbikel.wordnet.WordNet;

import gnu.trove.TIntHashSet;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A helper class for accessing WordNet.
 */
public class WNHelper implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Not serialized, so a deserialized WNHelper has wn set to null.
	 */
	protected transient WordNet wn;
    
    protected boolean verbose = false;
    
    /**
     * Bit flags combined with |; for example, CACHE_NOUNS|CACHE_ADJECTIVES = 5 caches nouns and
     * adjectives.
     */
    public static final int
       CACHE_NONE = 0, CACHE_NOUNS = 1, CACHE_VERBS = 2,
       CACHE_ADJECTIVES = 4, CACHE_ADVERBS = 8;
        
    public static final int
       OPTION_NONE = 0, OPTION_MERONYMS = 1;
    
    public WNHelper(String wnHome) { this(wnHome, CACHE_NONE); }
    
    /**
     * On non-Windows systems a null wnHome is passed on unchanged. Caching is switched on only for
     * a nonzero mode, and then each flag that is set loads every entry of its part of speech.
     */
    public WNHelper(String wnHome,int cacheMode) {
		boolean isWindows = System.getProperty("os.name").toLowerCase().
				   startsWith("windows");
		
		// On Windows a missing wnHome falls back to this fixed path.
		if (isWindows && wnHome == null) wnHome = "c:/cygwin/lib/wnres/dict";
		System.out.println("wnHome:"+wnHome);
    	wn = new WordNet(wnHome);
    	if (cacheMode != CACHE_NONE) {
    		wn.setUseCache(true);
    		if ((cacheMode & CACHE_NOUNS) > 0) wn.cacheAll(WordNet.nounPos);
    		if ((cacheMode & CACHE_VERBS) > 0) wn.cacheAll(WordNet.verbPos);
    		if ((cacheMode & CACHE_ADJECTIVES) > 0) wn.cacheAll(WordNet.adjPos);
    		if ((cacheMode & CACHE_ADVERBS) > 0) wn.cacheAll(WordNet.advPos);
    	}
    	
    }
    
    /**
     * Only the first synset is used. The result reads "word (senseNum) - gloss", with the
     * underscored form of the word, e.g. "hot_dog (1) - ..."; null when the word has no synsets.
     */
    public String getWordAndGloss(String word,String pos) {
    	word=adjust4Collocations(word);
    	int[] synsets = wn.getAllSynsets(word,pos);
    	if (synsets==null || synsets.length==0)
    		return null; // no mapping to WN
    	StringBuilder buf = new StringBuilder();
    	// get the dictionary gloss of the first sense
    	WNDataEntry entry=wn.getDataEntry(pos,synsets[0]);
    	WNWord wnWord=wn.getSynsetName(pos,synsets[0]);
    	buf.append(word).append(" (").append(wnWord.getSenseNum()).
    	    append(") - ");
    	buf.append(entry.getGloss());
    	return buf.toString();
    }
    
    /**
     * Builds the same "word (senseNum) - gloss" string for every synset, with the array in synset
     * order.
     */
    public String[] getWordAndGloss4All(String word,String pos) {
    	word=adjust4Collocations(word);
    	int[] synsets = wn.getAllSynsets(word,pos);
    	if (synsets==null || synsets.length==0)
    		return null; // no mapping to WN
    	String[] wagArr = new String[synsets.length];
    	for (int i=0;i< synsets.length;i++) {
           StringBuilder buf = new StringBuilder();
    	   // get the dictionary gloss of this sense
    	   WNDataEntry entry=wn.getDataEntry(pos,synsets[i]);
    	   WNWord wnWord=wn.getSynsetName(pos,synsets[i]);
    	   buf.append(word).append(" (").append(wnWord.getSenseNum()).
    	       append(") - ");
    	   buf.append(entry.getGloss());
    	   wagArr[i]=buf.toString();
    	}
    	return wagArr;
    }
    
    public WNDataEntry findNounBySynset(int synset) {
    	return wn.getDataEntry(WordNet.nounPos,synset);
    }
    
    /**
     * Returns one data entry per synset, in synset order, or null when the word has no synsets.
     */
    public WNDataEntry[] getAllSenses4Word(String word,String pos) {
    	word=adjust4Collocations(word);
    	int[] synsets = wn.getAllSynsets(word,pos);
    	if (synsets==null || synsets.length==0)
    		return null; // no mapping to WN
    	WNDataEntry[] wdeArr = new WNDataEntry[synsets.length];
    	for (int i=0;i< synsets.length;i++) {
    	   WNDataEntry entry=wn.getDataEntry(pos,synsets[i]);
    	   wdeArr[i]=entry;
    	}
    	return wdeArr;
    }
    
    /**
     * Returns null when the synset has no noun data entry. Each row j of the parent array is
     * converted into noun data entries, keeping its row and column positions.
     */
    public WNWordInfo getAllParentsBFS4Noun(int synset) {
    	WNDataEntry entry=wn.getDataEntry(WordNet.nounPos,synset);
    	if (entry==null)
    		return null;
    	WNWordInfo wi= new WNWordInfo(entry);
        int[][] allParents = wn.getAllParentsBFS(WordNet.nounPos,synset);
        WNDataEntry[][] allParentsWNI= new WNDataEntry[allParents.length][];
       for (int j=0;j< allParents.length;j++) {       		
    	   allParentsWNI[j]= new WNDataEntry[allParents[j].length];
           for (int k=0;k< allParents[j].length;k++)  		
    	      allParentsWNI[j][k]=wn.getDataEntry(WordNet.nounPos,allParents[j][k]);
       }
       wi.setAllParents(allParentsWNI); 
       return wi;
    }
    
    /**
     * Returns an empty array when getAllSynsets gives null. With OPTION_MERONYMS set, the meronyms
     * of every parent in row j are recorded under index j through addMeronym. Verbose mode prints
     * each sense as "word (senseNum)".
     */
    public WNWordInfo[] getAllParentsBFS(String word,String pos,int options) {
    	word=adjust4Collocations(word);
    	int[] synsets = wn.getAllSynsets(word,pos);
    	if (synsets==null)
    		return new WNWordInfo[0]; // no mapping to WN
    	WNWordInfo[] allParents4Synsets = new WNWordInfo[synsets.length];
    	for (int i=0;i< synsets.length;i++) {
       	    WNDataEntry entry=wn.getDataEntry(pos,synsets[i]);
       	    WNWordInfo wi= new WNWordInfo(entry);
       	    WNWord wnWord=wn.getSynsetName(pos,synsets[i]);
           if (verbose) System.out.println(wnWord.getWord()+" ("+wnWord.getSenseNum()+")");
	        int[][] allParents = wn.getAllParentsBFS(pos,synsets[i]);
	        WNDataEntry[][] allParentsWNI= new WNDataEntry[allParents.length][];
	        for (int j=0;j< allParents.length;j++) {       		
	    	     allParentsWNI[j]= new WNDataEntry[allParents[j].length];
	             for (int k=0;k< allParents[j].length;k++) {  		
	    	         allParentsWNI[j][k]=wn.getDataEntry(pos,allParents[j][k]);
	    	         if ((options & OPTION_MERONYMS) > 0) {
		    	         List<MeronymInfo> meronyms = getMeronyms(allParentsWNI[j][k],pos);
		    	         if (! meronyms.isEmpty()) {
		    	        	 for (MeronymInfo mi:meronyms)
		    	        	     wi.addMeronym(j,mi);
		    	         }
	    	         }
	            }
	        }
	        wi.setAllParents(allParentsWNI);
	        allParents4Synsets[i]=wi;
    	}
    	return allParents4Synsets;
    }
    
    /**
     * A pointer counts as a meronym when its type starts with '%'; each target synset's name is
     * looked up with the same pos that was passed in.
     */
    public List<MeronymInfo> getMeronyms(WNDataEntry wnde,String pos) {
    	List<MeronymInfo> meronyms= new ArrayList<MeronymInfo>(1);
    	WNPointer[] pointers = wnde.getPointers();
		for (int j=0;j< pointers.length;j++)
 	        if (isMeronym(pointers[j].getType())) {
     		    WNWord wnw = wn.getSynsetName(pos,pointers[j].getTargetSynset());
     		    MeronymInfo mi = new MeronymInfo(wnw,pointers[j].getType());
     		    meronyms.add(mi);
     		    if (verbose) showWNWord(pos,pointers[j].getTargetSynset());
 		    }
    	return meronyms;
    }
    
    /**
     * Same pointer scan as above, over every sense of the word; the list is empty rather than null
     * when the word has no synsets.
     */
    public List<MeronymInfo> getMeronyms(String word,String pos) {
    	List<MeronymInfo> meronyms = new ArrayList<MeronymInfo>(1);
    	word=adjust4Collocations(word);
    	int[] synsets = wn.getAllSynsets(word,pos);
    	if (synsets==null)
    		return meronyms; // no mapping to WN
    	for (int i=0;i< synsets.length;i++) {
       	    WNDataEntry entry=wn.getDataEntry(pos,synsets[i]);
       	    WNWord wnWord=wn.getSynsetName(pos,synsets[i]);
           if (verbose) System.out.println(wnWord.getWord()+" ("+wnWord.getSenseNum()+")");
           WNPointer[] pointers = entry.getPointers();
           for (int j=0;j< pointers.length;j++) {
        	  if (isMeronym(pointers[j].getType())) {
        		 WNWord wnw = wn.getSynsetName(pos,pointers[j].getTargetSynset());
        		 MeronymInfo mi = new MeronymInfo(wnw,pointers[j].getType());
        		 meronyms.add(mi);
        		 if (verbose) showWNWord(pos,pointers[j].getTargetSynset());
        	  }
    	   }
    	}
    	return meronyms;
    }
    
    public WNWord getWNWord(String pos,int synset) {
    	return wn.getSynsetName(pos,synset);
    }
    
    public void showWNWord(String pos,int synset) {
 	   WNWord wnWord=wn.getSynsetName(pos,synset);
       System.out.println(">> "+wnWord.getWord()+" ("+wnWord.getSenseNum()+")");    	
    }
    
    /**
     * Only the first character of the pointer type is tested, so an empty type throws
     * StringIndexOutOfBoundsException.
     */
    public static boolean isMeronym(String pointerType) {
    	return pointerType.charAt(0) == '%';
    }
    
    public static boolean isHolonym(String pointerType) {
    	return pointerType.charAt(0) == '#';
    }
    
    /**
     * Only a space triggers the rewrite, and each run of whitespace becomes one underscore: "hot
     * dog" gives "hot_dog", while a word containing only tabs stays unchanged.
     */
    private String adjust4Collocations(String word) {
    	if (word.indexOf(' ')!=-1)
    	     return word.replaceAll("\\s+","_");
        else return word;
    }
    
    /**
     * Returns -1 when there is no index entry; the word is looked up as given, without replacing
     * spaces with underscores.
     */
    public int getPolysemyCount(String word,String pos) {
    	WNIndexEntry wnIndex = wn.getIndexEntry(word,pos);
    	if (wnIndex==null) return -1;
    	return wnIndex.getPolyCnt();
    }
    
    /**
     * Walks the senses in order and their parents row by row, keeping the first sense whose
     * parent's first word has a synset in the context set. It returns null when nothing matches,
     * or when the chosen entry's first word has a polysemy count above 3 (e.g. 4 senses).
     */
    public WNDataEntryContextInfo findSenseInContext(String word,String pos,int[] contextSynsets) {
   	    TIntHashSet csSet=new TIntHashSet(11); 
   	    int i,j,k;
   	    
   	    for (i=0;i< contextSynsets.length;i++)
   	    	csSet.add(contextSynsets[i]);
   	    
    	WNWordInfo[] allParents4Synsets = getAllParentsBFS(word,pos,OPTION_NONE);
    	WNWordInfo theWi=null;
    	int theContextSynset=-1;
    	wn_outer:
    	for (i=0;i< allParents4Synsets.length;i++) {
    	   WNWordInfo wi = allParents4Synsets[i];
    	   WNDataEntry[][] allParents = wi.getAllParents();
    	   for (j=0;j< allParents.length;j++)
    	      for (k=0;k< allParents[j].length;k++) {
    	    	   // Only the first word of each parent entry is compared, by its synset number.
    	    	   WNWord aParent = allParents[j][k].getWords()[0];
    	    	   if (csSet.contains(aParent.getSynset())) {
    	    		 theWi=wi;
    	    		 theContextSynset=aParent.getSynset();
    	    		 break wn_outer;
    	    	   }
    	      }
    	}
    	if (theWi==null) return null; // word not found among parents of the current context
    	WNDataEntryContextInfo wndeCI= new WNDataEntryContextInfo(theWi.entry,theContextSynset,word);
        // The count is taken for the entry's own first word and pos, not for the input word.
        int polysemyCount =getPolysemyCount(wndeCI.entry.getWords()[0].getWord(),wndeCI.entry.getPos());

        // Printed on every call that finds a match, whether verbose is set or not.
        System.out.println(wndeCI.entry.getWords()[0].getWord()+" (polysemyCount: "+polysemyCount+")");
        if (polysemyCount >3)  {
        	return null; // polysemy count should be less than or equal to 3
        }
    	
    	return wndeCI;
    }
    
    
    public boolean isVerbose() {
		return verbose;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	/**
	 * Reads wordnet.home from qametasearch.properties and lists the noun meronyms of "association"
	 * in verbose mode; the returned list is discarded, so the only output is what verbose mode
	 * prints.
	 */
	public static void main(String[] args) throws IOException {
		
		Properties props = FileUtils.loadProperties("qametasearch.properties");
		String WNHOME=props.getProperty("wordnet.home");
    	WNHelper wnHelper = new WNHelper(FileUtils.adjustPath(WNHOME));
        wnHelper.setVerbose(true);
        wnHelper.getMeronyms("association",WordNet.nounPos);
		
	}

}
