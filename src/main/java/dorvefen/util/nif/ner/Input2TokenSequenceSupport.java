/*
 * Turns one term, with its word class, POS tag, noun-phrase context and the surrounding tokens,
 * into a feature-bearing token, and adds lexicon-hit features from two groups of phrase lookup
 * tables. setOptionMap reads the option switches and loads any empty table map: antibody tables
 * come from an XML lookup-table file and resource tables from a tab-separated file.
 * prepMalletToken then consults both maps for each token. A resource match can span several
 * following tokens; it is returned as a MatchedPhrase, which the caller passes back for the later
 * indices so those tokens get the same feature. The maps start out null and are transient, while
 * both lookup switches default to on, so setOptionMap must run before tokens are prepared.
 */
package dorvefen.util.nif.ner;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.Pair;
import dorvefen.nlp.types.NounPhrase;
import dorvefen.nlp.util.StringUtils;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

public class Input2TokenSequenceSupport implements Serializable {

  /**
   * These defaults hold only while no option map is applied; applyOptionMap overwrites every
   * switch here except doDownCasing, which stays false.
   */
  protected boolean doWordClass = true;
  protected boolean doDownCasing = false;
  protected boolean useWN = false;
  protected boolean useNPChunking = false;
  protected boolean usePOSTags = false;
  protected boolean useAntibodyLookup = true;
  protected boolean useResourceLookup = true;
  // it can be enhanced with more knowledge such as use dictionary look-up or WN etc.
  protected Map<String,Boolean> optionMap;
  
  /**
   * Only stored and returned by getMode and setMode in this class.
   */
  protected int mode;
  /**
   * Antibody tables keyed by the feature suffix from type2NETypeMap; the feature set on a hit is
   * "IS" plus the upper-cased key, e.g. "catnum" gives "ISCATNUM".
   */
  protected transient Map<String,PhraseLookupManager> tlmMap;
  /**
   * Resource tables keyed by the column labels of the resource file header; a hit in any of them
   * sets the single feature ISRESOURCE.
   */
  protected transient Map<String,PhraseLookupManager> resourceTLMMap;  
  /**
   * Maps the type attribute of a lookup-table element to its feature suffix; a table whose type
   * is missing here is skipped.
   */
  static transient Map<String,String> type2NETypeMap = new HashMap<String,String>();
  static{
    type2NETypeMap.put("Antibody Target", "antibody");
    type2NETypeMap.put("Vendor", "vendor");
    type2NETypeMap.put("Cat Num", "catnum");
    type2NETypeMap.put("Clonality", "clonality");
    type2NETypeMap.put("Clone ID", "cloneid");
    type2NETypeMap.put("Source Organism", "source_organism");       
  }
  
  /**
   * Used only when applyOptionMap gets a null config, and read as Latin-1.
   */
  public static String ltXmlFile = "${home}/ner_nif/antibody_lt.xml";
  /**
   * Used only when initResourceLTTables gets a null config; passed through FileUtils.adjustPath
   * and read as UTF-8.
   */
  static String resourceLTFile = "${home}/ner_nif/resources.txt";
  
  ITokenFactory tokenFactory;
  
  /**
   * Group 1 is an optional "#" or "no." marker, group 2 an optional letter prefix, group 3 an
   * optional whitespace or hyphen separator, and group 4 the digit run; e.g. "no. AB 1234" gives
   * "no.", "AB", " ", "1234".
   */
  Pattern catNumPattern = Pattern.compile("(#|no\\.)?\\s*([a-zA-Z]+)?(\\s+|\\s*-\\s*)?(\\d+)");

  
    public Input2TokenSequenceSupport(ITokenFactory tokenFactory){
      this.tokenFactory = tokenFactory;
    }
    
    public int getMode() {
      return mode;
    }

    /*
     * Explicitly registers a lookup table map instead of loading it from the lookup table file
     * (which is relatively expensive).
     */
    
    public void registerTLMMap(Map<String,PhraseLookupManager> tlmMap){
      this.tlmMap = tlmMap;
    }
    
    public void setOptionMap(Map<String,Boolean> optionMap, NERConfig config) {
      this.optionMap = optionMap;
      // Fresh empty maps make applyOptionMap reload both table sets on every call of this method.
      tlmMap = new HashMap<String,PhraseLookupManager>(11);
      resourceTLMMap = new HashMap<String,PhraseLookupManager>(11);
      applyOptionMap(config);
    }

    /**
     * With a null option map this returns before touching the switches or loading tables, so the
     * field defaults remain and the maps stay as they are.
     */
    protected void applyOptionMap(NERConfig config){
      if(optionMap == null){
        return;
      }
      // Once a map is present, isOptSelected returns false for a missing key, so any switch absent
      // from the map is turned off.
      doWordClass = isOptSelected("doWordClass");

      useNPChunking = isOptSelected("useNPChunking");
      usePOSTags = isOptSelected("usePOSTags");
      useWN = isOptSelected("useWN");
      useAntibodyLookup = isOptSelected("useAntibodyLookup");
      useResourceLookup = isOptSelected("useResourceLookup");
      // later other dictionary lookups should be supported too
      if (useAntibodyLookup) {
        // Only an empty map is loaded, so tables from registerTLMMap or from an earlier load are
        // reused.
        if(tlmMap.isEmpty()){
          try{
            Element rootEl;
            // Without a config the static ltXmlFile path is used. With one, a file resource is
            // read from disk, and any other path is opened from the class path through the class
            // loader of Input2TokenSequence.
            if(config == null){
              rootEl = GenUtils.loadXML(ltXmlFile, CharSetEncoding.LATIN1);
            }else{
              if(GenUtils.isFileResource(config.getAntibodyLTFile())){
                rootEl = GenUtils.loadXML(config.getAntibodyLTFile());
              }else{
                InputStream in = Input2TokenSequence.class.getClassLoader().getResourceAsStream(config.getAntibodyLTFile());
                rootEl = GenUtils.loadXML(in);
              }
            }
            List<?> ltElems = rootEl.getChildren("lookup-table");
            for(Object ltObj : ltElems){
              Element ltEl = (Element)ltObj;
              String type = ltEl.getAttributeValue("type");
              // Tables whose type is missing from type2NETypeMap are skipped; if two tables map to
              // the same type, only the later one stays in tlmMap.
              String neType = Input2TokenSequenceSupport.type2NETypeMap.get(type);
              if(neType == null){
                continue;
              }
              List<?> vEls = ltEl.getChildren("v");
              List<String> values = new ArrayList<String>(vEls.size());
              for(Object vObj : vEls){
                Element vEl = (Element)vObj;
                String value = vEl.getTextTrim();
                values.add(value);
              }
              vEls = null;
              PhraseLookupManager plMan = new PhraseLookupManager(values, true);
              tlmMap.put(neType, plMan);
            }
          }catch(Exception x){
            x.printStackTrace();
            // Any load failure turns antibody lookup off and empties the partly filled map, so
            // prepMalletToken then adds no antibody features.
            useAntibodyLookup=false;
            tlmMap.clear();
          }
        }
      }
      
      if(useResourceLookup){
        if(resourceTLMMap.isEmpty()){
          try{
            initResourceLTTables(config);
          }catch(Exception x){
            x.printStackTrace();
            // As above, a failed resource load disables resource lookup and empties its map.
            useResourceLookup=false;
            resourceTLMMap.clear();
          }
        }
      }
    }
    
    /**
     * Reads a tab-separated table whose first line lists the column labels. Each later row adds
     * its cells to the list of the column at the same position, and each list then becomes a
     * PhraseLookupManager in resourceTLMMap under its label. On an empty file readLine returns
     * null and the split throws; applyOptionMap catches this and disables resource lookup.
     */
    void initResourceLTTables(NERConfig config) throws Exception{
      // Exact, case-sensitive strings kept out of every resource table.
      Set<String> badTokenSet = new HashSet<String>();
      badTokenSet.add("here");
      badTokenSet.add("BOLD");
      badTokenSet.add("Path");
      badTokenSet.add("base");
      badTokenSet.add("Indeed");
      
      Map<String, List<String>> ltMap = new HashMap<String, List<String>>(7);
      BufferedReader in = null;
      try{
        if(config == null){
          in = FileUtils.getBufferedReader(FileUtils.adjustPath(resourceLTFile), CharSetEncoding.UTF8);
        }else{
          if(GenUtils.isFileResource(config.getResourceLTFile())){
            in = FileUtils.getBufferedReader(config.getResourceLTFile(), CharSetEncoding.UTF8);
          }else{
            InputStream is = Input2TokenSequence.class.getClassLoader().getResourceAsStream(config.getResourceLTFile());
            in = new BufferedReader(new InputStreamReader(is));
          }
        }
        String line = in.readLine();
        // "\t+" merges consecutive tabs, so an empty cell shifts the later cells one column left
        // and the row length no longer matches the header.
        String[] toks = line.split("\t+");
        for(String tok:toks){
          List<String> lt = new ArrayList<String>(6100);
          ltMap.put(tok, lt);
        }
        // Keeps the header's column order by position, since ltMap is a HashMap; a repeated label
        // makes both columns share one list.
        String[] labels = Arrays.copyOf(toks, toks.length);
        
        
        while((line =in.readLine()) !=null){
          toks = line.split("\t+");
          // Mismatched rows are only printed; columns beyond the header are ignored.
          if(toks.length != labels.length){
            for(String tok:toks){
              System.err.println(">> "+tok);
            }
          }
          // Cells beyond the header are dropped, and a short row fills only its leading columns.
          for(int i=0;i<toks.length && i<labels.length;i++){
            String key = labels[i];
            // The abbrev column is never filled, but its empty list still becomes a table below.
            if(key.equals("abbrev"))
              continue;
            List<String> lt = ltMap.get(key);
            String tok = toks[i].trim();
            if(tok.equals("(null)"))
              continue;
            // After trimming, cells of three characters or fewer are dropped, e.g. "PDB" is
            // skipped and "NCBI" is kept.
            if(tok.length()<=3)
              continue;
            if(badTokenSet.contains(tok))
              continue;
            if(key.equals("url")){
            }
            if(key.equals("name")){
            }
            lt.add(tok);          
          }
        }
        
        for(Entry<String,List<String>> me:ltMap.entrySet()){
          String type = me.getKey();
          List<String>lt = me.getValue();
          PhraseLookupManager plMan = new PhraseLookupManager(lt, true);
          resourceTLMMap.put(type, plMan);
        }
      } finally{
        // The reader is closed even when reading throws.
        FileUtils.close(in);
      }
    }
    
    public void setMode(int mode) {
      this.mode = mode;
    }
   
    /*
     * @param np -    can be null.
     */
    protected Pair<IToken,MatchedPhrase> prepMalletToken(String term, String wc, String posTag, boolean hasNPC,
        NounPhrase np, int tokIdx, String[] tokens, MatchedPhrase mp
        ){
      
      // Collapses each run of one character class into one symbol, in this order. For example,
      // "IgG-2a" becomes "AgA-2a", then "AaA-2a", then "AaA-0a", and finally "AaAx0a". wc must be
      // non-null while this switch is on.
      if(doWordClass){
        wc = wc.replaceAll("[A-Z]+", "A");
        wc = wc.replaceAll("[a-z]+", "a");
        wc = wc.replaceAll("[0-9]+", "0");
        wc = wc.replaceAll("[^a-zA-Z0-9]+", "x");
      }     
      
      // The token is created from the term before any down-casing, so only the W= feature sees the
      // lower-cased form.
      IToken token = tokenFactory.createToken(term);
      
      if(doDownCasing){
        term = term.toLowerCase();
      }
      token.setFeatureValue("W="+term,1.0);
      
      if(doWordClass){
        token.setFeatureValue("WC="+wc, 1.0);
      }
      
      if(usePOSTags){ 
        if(posTag != null){
        token.setFeatureValue("POS="+posTag, 1.0);
        }
      }
      
      if(useNPChunking){
        if(hasNPC){
          token.setFeatureValue("NPC", 1.0);
        }
      }
      
      // The catnum table uses catalog-number matching, which allows letter prefixes and
      // separators; every other antibody table uses plain lexicon lookup.
      if(useAntibodyLookup){
        for(String lookupType: tlmMap.keySet()){
          PhraseLookupManager plm = tlmMap.get(lookupType);
          if(lookupType.equals("catnum")){
            prepCatNumLookupFeatures(token, term, np, lookupType, plm);  
          }else{
            prepLookupFeatures(token, term, np, lookupType, plm);          
          }
        }
      }
      
      if(useResourceLookup){
        // The returned MatchedPhrase replaces the one passed in and goes back to the caller in the
        // pair. A multi-token match found at one index therefore marks the later indices when the
        // caller passes it on.
        mp = prepResourceLookupFeatures(token, term, np, tokIdx,tokens,mp);
      }
      return new Pair<IToken, MatchedPhrase>(token,mp);
    }
    
    
    protected void prepCatNumLookupFeatures(IToken token, String term, NounPhrase np, String lookupType, PhraseLookupManager plm){
      /*
       * If an NP is given, the features come from the NP (the whole phrase first, then its tokens).
       * Otherwise the features come from the term.
       */        
      
      if(np!=null){
        // The whole phrase is tried first. Only on a miss is each whitespace-separated word tried,
        // stopping at the first hit; unlike prepLookupFeatures, words of any length are tried.
        if(isACategoryNumber(np.getPhrase(), plm)){
          token.setFeatureValue("IS"+lookupType.toUpperCase(), 1.0);
        }else{
          String[] toks = np.getPhrase().split("\\s+");
          for(String tok:toks){
              if(isACategoryNumber(tok, plm)){
                token.setFeatureValue("IS"+lookupType.toUpperCase(), 1.0);
                break;
              }
          }
        }
      }else{
        if(isACategoryNumber(term, plm)){
          token.setFeatureValue("IS"+lookupType.toUpperCase(), 1.0);          
        }
      }      
    }
    
    /**
     * A direct lexicon hit wins. Otherwise, if StringUtils.hasNumbers(text, 2) holds, the first
     * catNumPattern match is tried as prefix and number joined directly, then joined by a hyphen,
     * then each captured group alone. For "sc 1234" that tries "sc1234", "sc-1234", "sc", " " and
     * "1234".
     */
    boolean isACategoryNumber(String text, PhraseLookupManager plm){
      if(plm.isInLexicon(text)){
       return true;
      }
      if(StringUtils.hasNumbers(text, 2)){
        Matcher matcher = catNumPattern.matcher(text);
        if(matcher.find()){
          int groupCount = matcher.groupCount();
          if(groupCount == 4){ // 2:number prefix  4: number 
            String prefix = matcher.group(2);
            String num = matcher.group(4);
            StringBuilder sb = new StringBuilder();
            // The prefix is absent when the digits stand alone, e.g. "#1234"; then only the single
            // groups "#" and "1234" are tried.
            if(prefix!=null && num!=null){
              sb.append(prefix).append(num);
              String s = sb.toString();
              if(plm.isInLexicon(s)){
                return true;
              }
              sb.setLength(0);
              sb.append(prefix).append('-').append(num);
              s = sb.toString();
              if(plm.isInLexicon(s)){
                return true;
              }
            }
          }
          for(int i=1;i<=groupCount;i++){
            String group = matcher.group(i);
            if(group == null){
              continue;
            }
            if(plm.isInLexicon(group)){
              return true;
            }
          }
        }
      }// hasNumbers
      return false;
    }
    
    /*
     * 
     * if NP is given, get all features from NP.
     * 
     * if NP is not given, get all features from term. 
     */
    protected void prepLookupFeatures(IToken token, String term, NounPhrase np, String lookupType, PhraseLookupManager plm){
         
      if(np!=null){
        
        if(plm.isInLexicon(np.getPhrase())){
          token.setFeatureValue("IS"+lookupType.toUpperCase(), 1.0);
        }else{
          String[] toks = np.getPhrase().split("\\s+");
          for(String tok:toks){
            // Short words are not looked up on their own; in "anti GFP antibody", "anti" and
            // "antibody" are tried but "GFP" is not.
            if(tok.length()>=4){
              if(plm.isInLexicon(tok)){
                token.setFeatureValue("IS"+lookupType.toUpperCase(), 1.0);
                break;
              }
            }
          }// for          
        }// else 
      }else{ // no NP
        if(plm.isInLexicon(term)){
          token.setFeatureValue("IS"+lookupType.toUpperCase(), 1.0);
        }
      }
    }
    
    /**
     * Only the "name" resource table is used for multi-token matching. It is returned when its
     * isPrefixInTrie accepts the term, and null is returned otherwise.
     */
    PhraseLookupManager findPrefixMatchingPLM(String prefix){
      PhraseLookupManager plm = resourceTLMMap.get("name");
      if(plm.isPrefixInTrie(prefix)){
        return plm;
      }
      
      return null;
    }
    
    /*
     * NP-based logic; without an NP, a term-based logic that can span several following tokens is used.
     */
    protected MatchedPhrase prepResourceLookupFeatures(IToken token, String term, NounPhrase np, int tokIdx, String[] tokens, MatchedPhrase mp){
      // With an NP, ISRESOURCE is set if any table holds the whole phrase, or else if any table
      // holds one of its words longer than three characters. This branch always returns null, so
      // it never carries a phrase forward.
      if(np!=null){
        System.out.println("NP: "+np.getPhrase());
        boolean found = false;
        
        for(Entry<String, PhraseLookupManager> me: resourceTLMMap.entrySet()){
          PhraseLookupManager plm = me.getValue();
          if(plm.isInLexicon(np.getPhrase())){
            found = true;
            break;
          }// if plm
        }// for me
        if(found){
          token.setFeatureValue("ISRESOURCE", 1.0);
          System.out.println("ISRESOURCE: "+np.getPhrase());
        }else{
          String[] toks = np.getPhrase().split("\\s+");
          boolean alreadyFound = false;
          outer:
          for(String tok:toks){
            if(tok.length()<=3) continue;
            if(!alreadyFound){
              for(Entry<String, PhraseLookupManager> me: resourceTLMMap.entrySet()){
                PhraseLookupManager plm = me.getValue();
                if(plm.isInLexicon(tok)){
                  token.setFeatureValue("ISRESOURCE", 1.0);
                  alreadyFound = true;
                  break outer;
                }// if plm
              }// for me
            }// if !alreadyFound
          }// outer
          if(alreadyFound){
            return null;
          }
        }// else
      }else if(mp!=null && mp.inPhrase(tokIdx)){
        token.setFeatureValue("ISRESOURCE", 1.0);
        System.out.println("ISRESOURCE (inPhrase): "+ term);
        return mp;        
      }else{ // no NP      
        boolean found = false;
        for(Entry<String, PhraseLookupManager> me: resourceTLMMap.entrySet()){
          PhraseLookupManager plm = me.getValue();
          if(plm.isInLexicon(term)){
            token.setFeatureValue("ISRESOURCE", 1.0);
            System.out.println("ISRESOURCE: "+ term);
            found = true;
            break;
          }// if plm
        }// for me
        // A single-term hit returns null, which ends any phrase carried so far.
        if(found){
          return null;
        }      
        
        // Look-ahead needs at least one token after tokIdx.
        if(!found && tokIdx+1 < tokens.length){
          //check if it can match multiple tokens
          //only 'name' TRIE contain multitemns
          PhraseLookupManager matchingPLM = findPrefixMatchingPLM(term);
          if(matchingPLM != null){
            System.out.println("found matchingPLM");            
            // then let's check ahead
            StringBuilder sb = new StringBuilder(50);
            sb.append(term);
            String prevPhrase = term;
            int i;
            // Extends the phrase one token at a time while the growing string is still accepted as
            // a trie prefix. i ends at the first token that breaks the prefix, or at
            // tokens.length.
            for(i=tokIdx+1;i < tokens.length;i++){
              String tok = tokens[i];
              // Only the text before the last '|' of each following token is compared with the
              // lexicon.
              if(tokens[i].lastIndexOf('|')!=-1){
                tok = tokens[i].substring(0, tokens[i].lastIndexOf('|'));
              }
              sb.append(' ').append(tok);
              System.out.println(">> checking "+ sb.toString());
              if(matchingPLM.isPrefixInTrie(sb.toString())){
                prevPhrase = sb.toString();
                System.out.println("\tprevPhrase:"+prevPhrase);
              }else{
                break;
              }
            }// for
            // Example: term "Protein" at index 5, tokens 6 and 7 extend the prefix and token 8
            // does not, so prevPhrase spans tokens 5 to 7 and i is 8. If that phrase is a full
            // entry, MatchedPhrase(5, 8) makes inPhrase true for 6 and 7. A prefix that is not a
            // full entry adds nothing.
            if(!prevPhrase.equals(term)){
              // even if it matches (after validation), we should mark the tokens
              if(matchingPLM.isInTrieFully(prevPhrase)){
                token.setFeatureValue("ISRESOURCE", 1.0);
                System.out.println("ISRESOURCE: "+ prevPhrase);
                mp = new MatchedPhrase(tokIdx, i, prevPhrase, "resource");
                return mp;
              }
            }            
          }// if (matchingPLM
        }
      }
      
      return null;
    }
    
    /**
     * A null map means every option is on; with a map present, a missing name means off.
     */
    protected boolean isOptSelected(String optionName){
      if(optionMap == null){ // by default, all options are ON.
        return true;
      }
      Boolean value = optionMap.get(optionName);
      if (value == null) {
        return false;
      } else {
        return value.booleanValue();
      }
    }
    
    /**
     * Token index span of a multi-token resource match, with both bounds exclusive. The first
     * token, which got its feature when the match was found, lies outside it, and so does endIdx,
     * the first token after the phrase.
     */
    public static class MatchedPhrase{

      int startIdx;  // exclusive
      int endIdx;    // exclusive
      String phrase; // normalized by space
      String type;   // ant, res etc.

      public MatchedPhrase(int startIdx, int endIdx, String phrase, String type){
        this.startIdx = startIdx;
        this.endIdx = endIdx;
        this.phrase = phrase;
        this.type = type;
      }
      
      public boolean inPhrase(int tokIdx){
        return (tokIdx > startIdx && tokIdx < endIdx);
      }
    }
}
