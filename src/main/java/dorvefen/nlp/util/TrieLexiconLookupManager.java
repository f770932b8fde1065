/*
 * Builds a word-level trie from a lexicon of multi-word phrases, read from a file or a list, and
 * answers whether a whole phrase is an entry or whether a word begins one. Each entry is split on
 * whitespace. Its first word keys a root node in trieMap, each later word becomes a child of the
 * previous word's node, and an "<EOP>" child marks where the entry ends. Lookup walks the same
 * path and needs that marker at the last node. The useDownCasing flag lowercases entries at build
 * time and phrases at lookup alike.
 */
package dorvefen.nlp.util;

import dorvefen.nlp.types.Node;
import dorvefen.util.FileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrieLexiconLookupManager implements Serializable
{
    
    /**
     * Phrases sharing a first word share a root: for "new york" and "new york city", root "new"
     * leads to "york", which holds both an "<EOP>" marker and a child "city" ending in its own
     * marker.
     */
    protected Map<String,Node> trieMap;
    protected boolean useDownCasing;
    
    private static final long serialVersionUID = 1L;
    
    public TrieLexiconLookupManager(String lexiconFile, boolean useDownCasing) throws IOException
    {
        this.useDownCasing = useDownCasing; 
        trieMap = new HashMap<String,Node>();
        initialize(lexiconFile);
    }
    
    public TrieLexiconLookupManager(List<String> lookupTable, boolean useDownCasing) throws IOException
    {
        this.useDownCasing = useDownCasing; 
        trieMap = new HashMap<String,Node>();
        initialize(lookupTable);
    }
    
    /**
     * Unlike the file version, blank and "#" items are not skipped, so an empty item becomes the
     * one-word entry "", because splitting an empty string yields one empty token.
     */
    protected void initialize(List<String> lookupTable) 
    {
        for (String item:lookupTable)
        {
            item = item.trim();
            
            if (useDownCasing)
            {
                item = item.toLowerCase();
            }
                    
            String[] toks = item.split("\\s+");
            Node rootNode = trieMap.get(toks[0]);
            if (rootNode == null)
            {
                rootNode = new Node(toks[0],null);
                trieMap.put(toks[0], rootNode);
            }

            Node p = rootNode;
            Node child = null;        
            if (toks.length>1)
            {
                for (int i=1; i<toks.length; i++)
                {
                    // A childless node cannot already hold this word, so a child is created
                    // directly; otherwise an existing child for the word is reused so shared
                    // prefixes stay single paths.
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
            // After the loop p is the last word's node, or the root itself for a one-word entry.
            p.addChild(new Node("<EOP>")); // Mark the end of a potential phrase. 
        }            
    }
    
    /**
     * Reads the adjusted path as Latin-1 and applies the list version's construction per line,
     * skipping lines that are blank or start with "#" after trimming; the finally block closes the
     * reader even when reading throws.
     */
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
                
                if (line.length() == 0)
                    continue;
                
                if (line.startsWith("#"))
                    continue;
                
                if (useDownCasing)
                {
                    line = line.toLowerCase();
                }
                        
                String[] toks = line.split("\\s+");
                Node rootNode = trieMap.get(toks[0]);
                if (rootNode == null)
                {
                    rootNode = new Node(toks[0],null);
                    trieMap.put(toks[0], rootNode);
                }

                Node p = rootNode;
                Node child = null;        
                if (toks.length>1)
                {
                    for (int i=1; i<toks.length; i++)
                    {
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
                p.addChild(new Node("<EOP>")); // Mark the end of a potential phrase. 
            }            
        }
        finally 
        {
            FileUtils.close(in);
        }
    }

    
    /**
     * With only "new york city" in the lexicon, "new york" reaches "york" but finds no marker and
     * returns false. The phrase is not trimmed, so leading whitespace gives an empty first token
     * that matches no root unless "" was itself an entry.
     */
    public boolean isInLexicon(String phrase)
    {
        if (useDownCasing)
        {
            phrase = phrase.toLowerCase();
        }

        String[] toks = phrase.split("\\s+");
        
        Node p = trieMap.get(toks[0]);

        if (p == null)
            return false;
        
        Node child = null;
        if (toks.length == 1)
        {
            child = p.findByUserObject("<EOP>");
            return (child != null);
        }
        else
        {
            for (int i=1; i < toks.length; i++)
            {
                child = p.findByUserObject(toks[i]);
                if (child == null)
                    return false;
                
                p = child;
            }
        }
        
        child = p.findByUserObject("<EOP>");
        return (child != null);
    }
    
    /**
     * Matches only an entry's first word, by exact key; the argument is not lowercased, so under
     * useDownCasing it must already be lowercase, and "new york" never matches because roots hold
     * single words.
     */
    public boolean hasPrefix(String prefix)
    {
        Node p = trieMap.get(prefix);
        
        return (p != null);
    }

}
