package dorvefen.nlp.util;

import dorvefen.nlp.types.Node;
import dorvefen.util.FileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The exact data structure is a <code>Map</code> keyed by the heads of all acronyms forming
 * tries constructed out of their tails. The <code>Map</code> values store the root <code>Node</code>s of the
 * associated <code>Trie</code>s formed by the tails of the phrases.
 * The lexicon file format is shown below:
 * <pre>
 * # Example lexicon file format
 * # Each acronym phrase and its long form are separated by a TAB char
 *
 * # A.D.
 * # Anno Domini
 *
 * # AAMLJ	ABNF	abolish	AC	ACDW
 *
 * AAMLJ	atypical autoimmune membranoproliferative glomerulonephritis
 * ABNF	American board of neurological sciences
 * abol	abolish
 * AC	antibodies purified from calf tonsils
 * ACDW	ankyrin C-flagelliform/dipeptidyl peptidase I C-cerebellin
 * </pre>
 */
public class AcronymTrieLookupManager implements Serializable
{
  protected Map<String, Node> trieMap;

  // Enables case insensitive matching.
  protected boolean useDownCasing;
  
  private static final long serialVersionUID = 1L;
 
  public AcronymTrieLookupManager(String lexiconFile, boolean useDownCasing) throws IOException
  {
    this.useDownCasing = useDownCasing;
    trieMap = new HashMap<String, Node>();
    initialize(lexiconFile);
  }

  public AcronymTrieLookupManager(String lexiconFile) throws IOException
  {
    this(lexiconFile, false);
  }
  
  /**
   * Returns all of the heads of all acronyms sorted in ascending order.
   */
  public List<String> getSortedHeadList()
  {
    // Copies the keys so sorting leaves the map alone; each call returns a new list.
    List<String> headList = new ArrayList<String>(trieMap.keySet());
    Collections.sort(headList);
    return headList;
  }

  protected void initialize(String lexiconFile) throws IOException
  {
    BufferedReader in = null;
  
    lexiconFile = FileUtils.adjustPath(lexiconFile);
    try
    {
        in = FileUtils.newLatin1CharSetReader(lexiconFile);
        String line = null;
        
        while ((line = in.readLine()) != null) 
        {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) continue;
            
            // Downcase for case-insensitive matching.
            if (useDownCasing)
    	      line = line.toLowerCase();
            
            StringTokenizer stok = new StringTokenizer(line, "\t");
            
            // Lines without a TAB-separated long form are skipped, so a lone acronym never enters
            // the lexicon.
            if (stok.countTokens() <= 1) continue;
            
            String acronym = stok.nextToken().trim();
    
            String[] toks = tokenize(acronym);
    
            // Only the first token is the map key; the remaining tokens form the path below that
            // root.
            Node rootNode = (Node)trieMap.get(toks[0]);
    
            if (rootNode == null)
            {
              rootNode = new Node(toks[0], null);
              trieMap.put(toks[0], rootNode);
            }
            
            Node p = rootNode;
            
            if (toks.length > 1) 
            {
              Node child = null;
            
              for (int i = 1; i < toks.length; i++) 
              {
                // A node without children cannot hold a match, so the lookup is skipped and a new
                // child is added.
                if (p.hasChildren())
                {
                  child = p.findByUserObject(toks[i]);
                
                  if (child == null) 
                  {
                    child = new Node(toks[i]);
                    p.addChild(child);
                  }
                }
                else
                {
                  child = new Node(toks[i]);
                  p.addChild(child);
                }
              
                p = child;
              }
            }
      
            // Marks the end of a complete phrase, so a lookup can tell a full lexicon entry from a
            // prefix of a longer one. An entry whose tokens are all already in the trie only gains
            // this marker.
            p.addChild(new Node("<EOP>"));
          }
    }
    finally 
    {
        FileUtils.close(in);
    }
  }

  /**
   * Returns true if the specified phrase is in the lexicon.
   */
  public boolean isInLexicon(String phrase)
  {
    // The phrase must be downcased the same way as the lexicon or mixed-case input would never
    // match.
    if (useDownCasing)
      phrase = phrase.toLowerCase();
    
    String[] toks = tokenize(phrase);
    
    // An empty phrase gives no tokens, so toks[0] throws ArrayIndexOutOfBoundsException here.
    Node p = (Node)trieMap.get(toks[0]);
    
    if (p == null) return false;
    
    if (toks.length==1) return (p.findByUserObject("<EOP>") != null);
    
    for (int i = 1; i < toks.length; i++)
    {
      Node child = p.findByUserObject(toks[i]);
      
      if (child == null) return false;
      
      p = child;
    }
    
    return (p.findByUserObject("<EOP>") != null);
  }
  
  /**
   * Returns true if the specified phrase is the initial portion of an acronym in 
   * the lexicon.
   */
  public boolean startsWith(String phrase)
  {
    if (useDownCasing)
      phrase = phrase.toLowerCase();
    
    String[] toks = tokenize(phrase);
    
    Node p = (Node)trieMap.get(toks[0]);
    
    if (p == null) return false;
    // A known head alone counts as a prefix, even when it has no "<EOP>" child.
    if (toks.length == 1) return (p != null);
    
    for (int i = 1; i < toks.length; i++)
    {
      Node child = p.findByUserObject(toks[i]);
      
      if (child == null) return false;
      
      p = child;
    }
    
    // Any path that exists is a prefix, so a complete lexicon entry also returns true.
    return true;
  }
  
  
  protected String[] tokenize(String acronym)
  {
    char[] carr = acronym.toCharArray();
    List<String> tokList = new ArrayList<String>(5);
    boolean inWS = false;
    StringBuffer buf = new StringBuffer();
    
    for (int i = 0; i < carr.length; i++)
    {
      if (Character.isWhitespace(carr[i]))
      {
        if (!inWS) 
        {
          if (buf.length() > 0)
          {  
            tokList.add(buf.toString());
            buf = new StringBuffer();
          } 
          // Every run of whitespace becomes a single "<WS>" token, so "A  B" and "A B" give the
          // same tokens: ["A", "<WS>", "B"]. Leading whitespace yields a first token of "<WS>".
          tokList.add("<WS>");
          inWS = true;
        } 
        if (buf.length() > 0)
        {  
            tokList.add(buf.toString());
            buf = new StringBuffer();
        } 
      }
      else if (Character.isLetterOrDigit(carr[i]))
      {
        buf.append(carr[i]);
        inWS = false;
      }
      else
      {
        if (buf.length() > 0)
        {  
            tokList.add(buf.toString());
            buf = new StringBuffer();
        }
        // Each punctuation character is its own token, so "A.D." tokenizes to ["A", ".", "D", "."]
        // and the head key is "A".
        tokList.add(String.valueOf(carr[i]));
      }
    }
    
    if (buf.length() > 0)
        tokList.add(buf.toString());
    
    String[] toks = new String[tokList.size()];
    toks = (String[])tokList.toArray(toks);
    
    return toks;
  }
  
}
