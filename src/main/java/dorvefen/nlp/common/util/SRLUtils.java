package dorvefen.nlp.common.util;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.HeadWordDeterminer;
import dorvefen.nlp.common.IPredicate;
import dorvefen.nlp.common.Node;
import dorvefen.nlp.common.ParseTreeManager;
import dorvefen.nlp.common.SentenceNormalizer;
import dorvefen.nlp.common.TreeMLBuilder;
import dorvefen.nlp.fn.xml.SentenceElementIterator;
import dorvefen.nlp.morph.ILemmanizer;
import dorvefen.nlp.morph.Lemmanizer;
import dorvefen.nlp.morph.MorphException;
import dorvefen.nlp.morph.TermMorphRecord;
import dorvefen.nlp.tools.sentence.MatchToken;
import dorvefen.nlp.tools.sentence.PTTokenInfo;
import dorvefen.nlp.tools.sentence.ParsedTreeSentenceLexer;
import dorvefen.nlp.tools.sentence.SentenceLexer;
import dorvefen.nlp.tools.sentence.TokenInfo;
import dorvefen.nlp.types.PhraseFeatures;
import dorvefen.nlp.types.PredicateFEInfo;
import dorvefen.nlp.types.Range;
import dorvefen.nlp.types.framenet.FrameElement;
import dorvefen.nlp.util.StringUtils;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.LogMultiplexer;
import dorvefen.util.MutableInt;
import dorvefen.util.UIDManager;

import gnu.trove.TIntObjectHashMap;
import gnu.trove.TIntObjectIterator;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.jdom.Comment;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Has only static members and a private constructor; the two color maps are filled once by the
 * static initializer and shared by every caller, and getColorMap hands out the live map that later
 * lookups read.
 */
public class SRLUtils
{
    /**
     * Maps a color name to its Color. Some keys are hex-style strings rather than plain names, and
     * the two names darkgrey and darkgray map to the same Color.darkGray value.
     */
    static Map<String, Color> colorMap = new HashMap<String, Color>();
    /**
     * Reverse lookup derived from colorMap. Because two names share Color.darkGray, only one of
     * them survives here, namely the one the HashMap iteration visits last, so getColorName can
     * never return the other.
     */
    static Map<Color, String> invColorMap = new HashMap<Color, String>();
    /**
     * Node predicate handed to getLeftMostNode by the content-word detectors. It accepts a node
     * whose tag isVerb recognizes, so inside a code-121 subtree it finds the first verb in
     * left-to-right preorder.
     */
    static IPredicate<Node> predicate = new IPredicate<Node>() 
    { 
        public boolean satisfied(Node n) 
        { 
            return isVerb(n.getTag());
        }  
    };
    
    /**
     * Filter given to getLastChild and getRightMostLeafNode so that rightmost-leaf searches step
     * over bracketing material. A node whose own syntactic code is 116 is rejected outright; any
     * other node is rejected only when its own tag is a left or right parenthesis.
     */
    static IPredicate<Node> notParenPredicate = new IPredicate<Node>()
    { 
        public boolean satisfied(Node n) 
        { 
            boolean ok = TagSetUtils.getPTB2SynTagCode(n.getTag()) != 116; 
            if (ok)
            {
                if (n.getParent() != null)
                    ok = TagSetUtils.getPTB2SynTagCode(n.getParent().getTag()) != 116;
                ok = !TagSetUtils.isLeftParen(n.getTag()) && !TagSetUtils.isRightParen(n.getTag());
            }
            return ok; 
        }  
    };
    
    /**
     * Runs once when the class loads. colorMap must be complete before invColorMap is derived from
     * it, which is why both fills sit in one initializer in this order.
     */
    static
    {
        colorMap.put("red", Color.red);
        colorMap.put("black", Color.black);
        colorMap.put("white", Color.white);
        colorMap.put("purple", new Color(160, 32, 240));
        colorMap.put("yellow", Color.yellow);
        colorMap.put("green", Color.green);
        colorMap.put("blue", Color.blue);
        colorMap.put("magenta", Color.magenta);
        colorMap.put("dodgerblue", new Color(30, 144, 255));
        colorMap.put("orange", Color.orange);
        colorMap.put("#9f79ee", new Color(159, 121, 238));
        colorMap.put("hotpink", new Color(255, 105, 180));
        colorMap.put("darkviolet", new Color(148, 0, 211));
        colorMap.put("brown", new Color(165, 42, 42));
        colorMap.put("gray", Color.gray);
        colorMap.put("deepskyblue", new Color(0, 191, 255));
        colorMap.put("darkblue", new Color(72,61,139));
        colorMap.put("seagreen", new Color(46,139,87));
        colorMap.put("darkgrey", Color.darkGray);
        colorMap.put("darkgray", Color.darkGray);
        colorMap.put("#7ccd7c", new Color(124,205,124));        
        colorMap.put("#7ccd73", new Color(124,205,115));
        colorMap.put("chartreuse", new Color(127,255,0));
        colorMap.put("lightgray", Color.lightGray);
        colorMap.put("palegoldenrod", new Color(238,232,170));
        colorMap.put("bisque4", new Color(139,125,107));
        colorMap.put("gold1", new Color(255,215,0));
        colorMap.put("darkgreen", new Color(0,100,0));
        
        
        // Inversion step: each Color becomes a key, so a Color reached under two names keeps
        // whichever name is put last.
        Iterator<Map.Entry<String, Color>> iter = colorMap.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry<String, Color> entry = iter.next();
            String colorName = entry.getKey();
            Color color = entry.getValue();
            invColorMap.put(color, colorName);
        }        
    }
    
    
    /**
     * Private constructor; the class is used only through its static methods.
     */
    private SRLUtils() {}
    
    
    /**
     * Builds a Lemmanizer from nlp.properties, loaded through FileUtils.loadProperties. The user
     * and password always come from jdbc.user and jdbc.pwd. The URL is morph.jdbc.url when that
     * key is present and jdbc.url otherwise, so the morphology lookups can use a different
     * database URL from the rest of the settings. Missing keys reach the Lemmanizer constructor as
     * null.
     */
    public static Lemmanizer prepLemmanizer() throws Exception
    {
        Properties props = FileUtils.loadProperties("nlp.properties");
        String jdbcURL = props.getProperty("jdbc.url");
        String dbUser = props.getProperty("jdbc.user");
        String pwd = props.getProperty("jdbc.pwd");
        
        String morphJdbcUrl = props.getProperty("morph.jdbc.url");
        
        if (morphJdbcUrl != null)
            jdbcURL = morphJdbcUrl;
        
        Lemmanizer lemmanizer = new Lemmanizer(jdbcURL, dbUser, pwd);
        
        return lemmanizer;
    }
    
    
    /**
     * Reads the frame-element color file into a map keyed "<feName>_<frameName>", the same key
     * that getColorsForFrameElement rebuilds from its arguments. The path first goes through
     * FileUtils.adjustPath. A root element not named frame-elements raises an exception, and only
     * direct fe children are read. An element A in frame F gives the key "A_F"; a later fe with
     * the same pair replaces the earlier one.
     */
    public static Map<String, FrameElement> loadFEColorMap(String feColorMapXML) throws Exception
    {
        feColorMapXML = FileUtils.adjustPath(feColorMapXML);
        
        Element rootElem = GenUtils.loadXML(feColorMapXML);
        

        if (!rootElem.getName().equals("frame-elements"))
        {
            throw new Exception("Not a valid frame element color map XML file!");
        }
        
        Map<String, FrameElement> feColorMap = new HashMap<String, FrameElement>();
        List<?> feElems = rootElem.getChildren("fe");
        
        Iterator<?> iter = feElems.iterator();
        while (iter.hasNext())
        {
            Element feElem = (Element) iter.next();
            FrameElement fe = FrameElement.fromXML(feElem);
            String key = fe.getName() + "_" + fe.getFrameName();
            feColorMap.put(key, fe);
        }
        
        
        return feColorMap;
    }
    
    /**
     * Looks up colors using loadFEColorMap's key order, label first and then frame. Returns a
     * two-slot array with the foreground at index 0 and the background at index 1. An unknown pair
     * throws a RuntimeException naming both parts; null is never returned.
     */
    public static String[] getColorsForFrameElement(String frame, String feLabel, 
                                                    Map<String, FrameElement> feColorMap)
    {
        String key = feLabel + "_" + frame;
        FrameElement fe = feColorMap.get(key);
        
        if (fe == null)
            throw new RuntimeException("Fe is null for feLabel:" + feLabel + " frame:" + frame);
        
        String[] colors = new String[2];        
        colors[0] = fe.getFgColor();
        colors[1] = fe.getBgColor();
        
        return colors;
    }
    
    
    /**
     * Parses every predicate child of the root into a PredicateFEInfo and indexes it by its
     * predicate string. When two elements report the same predicate, the later one replaces the
     * earlier.
     */
    public static Map<String, PredicateFEInfo> prepPredicateFEInfoMap(String svmSRLInfoFile) throws Exception
    {
        Map<String, PredicateFEInfo> pfeiMap = new HashMap<String, PredicateFEInfo>();
        
        Element rootElem = GenUtils.loadXML(svmSRLInfoFile);
        
        List<?> predicateElems = rootElem.getChildren("predicate");
        
        Iterator<?> iter = predicateElems.iterator();
        while (iter.hasNext())
        {
            Element predicateElem = (Element) iter.next();
            PredicateFEInfo pfei = PredicateFEInfo.fromXML(predicateElem);
            pfeiMap.put(pfei.getPredicate(), pfei);
        }
        
        return pfeiMap;
    }
    
    
    /**
     * Reads one frame name per line, decoded as Latin-1, into a set and passes that set to filter
     * on every PredicateFEInfo in the map. The map's keys are left as they are; only the values
     * are asked to filter themselves.
     */
    public static void removeNotAllowedFrames(Map<String, PredicateFEInfo> pfeiMap, String allowedFramesFile) throws IOException
    {
        String[] frames = FileUtils.readLines(allowedFramesFile, true, CharSetEncoding.LATIN1);
        
        Set<String> allowedFrameSet = new HashSet<String>();
        for (String frame : frames)
        {
            allowedFrameSet.add(frame);
        }
        
        frames = null;
        
        for (PredicateFEInfo pfei : pfeiMap.values())
        {
            pfei.filter(allowedFrameSet);
        }
    }
    
    /**
     * Treats both ranges as closed intervals. They count as disjoint only when one ends strictly
     * before the other starts, so ranges that share an endpoint overlap. For example [0,4] and
     * [5,9] do not overlap, while [0,5] and [5,9] do.
     */
    public static boolean overlaps(Range r1, Range r2)
	{
		if (((r1.getEndIdx() < r2.getStartIdx()) && (r1.getEndIdx()< r2.getEndIdx())) ||
				((r2.getEndIdx() < r1.getStartIdx()) && (r2.getEndIdx()< r1.getEndIdx())))
			return false;		
		
		return true;
	}
	
    /**
     * Same closed-interval test as the Range version, applied to raw indices.
     * findMatchingPhraseFeaturesRobust uses it to keep every phrase that touches [startIdx,
     * endIdx]. With (3,7) and (7,10) it returns true; with (3,6) and (7,10) it returns false.
     */
    public static boolean overlaps(int startIdx1, int endIdx1, int startIdx2, int endIdx2)
	{
		if (((endIdx1 < startIdx2) && (endIdx1 < endIdx2)) ||
				((endIdx2 < startIdx1) && (endIdx2 < endIdx1)))
			return false;		
		
		return true;
	}
    
    
    /**
     * Verb test on the POS tag code; it accepts exactly the six codes 27 through 32. The shared
     * verb predicate, findVerbs, findVerbsPerfectParse and prepareSyntacticFrame all rely on it.
     */
    public static boolean isVerb(String tag)
    {
        int tagCode = TagSetUtils.getPOSTagCode(tag);
        return tagCode == 27
            || tagCode == 28
            || tagCode == 29
            || tagCode == 30
            || tagCode == 31
            || tagCode == 32;
    }
    
    /**
     * Accepts the same six verb codes as isVerb plus code 50, so any tag isAux accepts is also
     * accepted here.
     */
    public static boolean isVerbOrAux(String tag)
    {
        int tagCode = TagSetUtils.getPOSTagCode(tag);
        return tagCode == 27
            || tagCode == 28
            || tagCode == 29
            || tagCode == 30
            || tagCode == 31
            || tagCode == 32
            || tagCode == 50;
    }
    
    /**
     * Accepts only POS tag code 50, the code that the auxiliary searches below look for.
     */
    public static boolean isAux(String tag)
    {
        int tagCode = TagSetUtils.getPOSTagCode(tag);
        return tagCode == 50;
    }
    
    /**
     * Accepts only POS code 29, one member of the isVerb set; findVerbs branches on it.
     */
    public static boolean isVBG(String tag)
    {
        int tagCode = TagSetUtils.getPOSTagCode(tag);
        
        return tagCode == 29;
    }
    
    /**
     * True for POS codes 12 and 13 only.
     */
    public static boolean isCommonNoun(String tag)
    {
        int tagCode = TagSetUtils.getPOSTagCode(tag);
        
        return tagCode == 12 || tagCode == 13;
    }
    
    /**
     * Joins the verbs' tokens with commas and no spaces, in list order. Two verbs with tokens ran
     * and said give "ran,said"; an empty list gives an empty string.
     */
    public static String verbs2String(List<Node> verbNodeList)
    {
        StringBuilder buf = new StringBuilder();
        
        Iterator<Node> iter = verbNodeList.iterator();
        while (iter.hasNext())
        {
            Node vn = iter.next();
            buf.append(vn.getToken());
            if (iter.hasNext())
                buf.append(",");
        }
        
        return buf.toString();
    }
    
    /**
     * True when findBeUpward finds a form whose infinitive is "be", either the verb itself or a
     * verb or code-50 node in its chain of code-121 ancestors. Lemmanizer failures propagate as
     * MorphException.
     */
    public static boolean isPassiveVoice(Node verbNode, ILemmanizer lemmanizer) throws MorphException
    {
        List<Node> auxNodes = new ArrayList<Node>(1);
        findBeUpward(verbNode, auxNodes, lemmanizer);
                
        return !auxNodes.isEmpty();
    }
    
    /**
     * Adds the verb, or the first verb or code-50 child in the enclosing code-121 chain, whose
     * infinitive is known and is "be". Tokens with no infinitive are skipped.
     */
    public static void findBeUpward(Node verbNode, List<Node> auxNodes, ILemmanizer lemmanizer) throws MorphException
    {
        // The token is lowercased before lookup, so a capitalized sentence-initial form is looked
        // up the same way as its lowercase form.
        TermMorphRecord tmr = lemmanizer.getInfinitive(verbNode.getToken().toLowerCase());
        if (tmr != null && tmr.getBaseWord().equals("be"))
        {
            auxNodes.add(verbNode);
            return;
        }
            
        
        // At each level the children are scanned left to right, and the first match ends the whole
        // search, so at most one node is ever added to auxNodes.
        Node parent = verbNode.getParent();
        
        while (parent != null && TagSetUtils.getTagCode(parent.getTag()) == 121)
        {
            for (Node child : parent.getChildren())
            {
                if (TagSetUtils.isVerb(child.getTag()) || TagSetUtils.getTagCode(child.getTag()) == 50)
                {
                    tmr = lemmanizer.getInfinitive(child.getToken().toLowerCase());
                    if (tmr != null && tmr.getBaseWord().equals("be"))
                    {
                        auxNodes.add(child);
                        return;
                    }
                }
            }
            
            parent = parent.getParent();
        }
            

    }
    
    /**
     * Returns the node found by findAuxUpward, or null when there is none. Unlike findBeUpward, no
     * lemma is consulted, so any code-50 node counts.
     */
    public static Node hasVerbAux(Node verbNode)
    {
        List<Node> auxNodes = new ArrayList<Node>(1);
        findAuxUpward(verbNode, auxNodes);
        
        if (auxNodes.isEmpty())
            return null;
        
        return auxNodes.get(0);
    }
    
    /**
     * Adds the node itself when its tag code is 50. Otherwise it climbs through consecutive
     * code-121 ancestors and adds the first code-50 child met at the lowest such level. At most
     * one node is added, and the climb stops at the first ancestor with a different code or at the
     * root.
     */
    static void findAuxUpward(Node node, List<Node> auxNodes)
    {
        if (TagSetUtils.getTagCode(node.getTag()) == 50)
        {
            auxNodes.add(node);
            return;
        }
            
        
        Node parent = node.getParent();
        
        while (parent != null && TagSetUtils.getTagCode(parent.getTag()) == 121)
        {
            for (Node child : parent.getChildren())
            {
                if (TagSetUtils.getTagCode(child.getTag()) == 50)
                {
                    auxNodes.add(child);
                    return;
                }
            }
            
            parent = parent.getParent();
        }
    }
    
    
    /**
     * Searches the whole subtree under parent in preorder and returns the leftmost code-50 node,
     * or null. Unlike hasVerbAux it looks downward, not up the ancestor chain.
     */
    public static Node hasAux(Node parent)
    {
        List<Node> auxNodes = new ArrayList<Node>(1);
        
        lookForAuxNode(parent, auxNodes);
        
        if (auxNodes.isEmpty())
            return null;
        
        return auxNodes.get(0);
    }
    
    /**
     * Stops descending at a match, so a code-50 node's own descendants are never visited, but
     * sibling subtrees still are. The list can therefore hold several topmost matches, and hasAux
     * reads only the first.
     */
    protected static void lookForAuxNode(Node parent, List<Node> auxNodes)
    {
        if (TagSetUtils.getTagCode(parent.getTag()) == 50)
        {
            auxNodes.add(parent);
            return;
        }
            

        for (Node child : parent.getChildren())
        {
            lookForAuxNode(child, auxNodes);
        }
    }  
    
    /**
     * Identity search. Returns n2Find itself when that exact object lies in parent's subtree,
     * parent included, and null otherwise or when n2Find is null. findPhrases uses a null result
     * to mean that the candidate does not contain the predicate.
     */
    public static Node containsNode(Node parent, Node n2Find)
    {
        if (n2Find == null)
            return null;
        
        List<Node> foundList = new ArrayList<Node>(1);
        containsNode(parent, n2Find, foundList);
        
        if (foundList.isEmpty())
            return null;
        
        return foundList.get(0);
    }

    /**
     * Compares by reference, not equals, so a structurally identical node elsewhere in the tree
     * does not match.
     */
    protected static void containsNode(Node parent, Node n2Find, List<Node> foundList)
    {
        if (parent == n2Find)
        {
            foundList.add(parent);
            return;
        }
            

        for (Node child : parent.getChildren())
        {
            containsNode(child, n2Find, foundList);
        }
    }
    
    /**
     * Reads the node's parent, which must not be null. Returns true only when that parent has code
     * 121 and one of its code-121 children has a first child with POS code 30; any other shape,
     * including a parent with another code, gives false.
     */
    public static boolean isPassive(Node auxNode)
    {
        Node parent = auxNode.getParent();
        
        if (TagSetUtils.getPTB2SynTagCode(parent.getTag()) == 121)
        {
            for (Node child : parent.getChildren())
            {
                if (TagSetUtils.getPTB2SynTagCode(child.getTag()) == 121)
                {
                    Node child2 = child.getFirstChild();
                    if (child2 != null && TagSetUtils.getPOSTagCode(child2.getTag()) == 30)
                        return true;
                }
            }
            return false;
        }
        else
            return false;
    }
     
    /**
     * Segments a bracketed stretch for findNonoverlappingPhrasesPB. When the left paren's parent
     * does not have code 116, that parent is taken whole, unless one of its leaves is already
     * used, in which case only the paren leaf is emitted. Otherwise each leaf under the code-116
     * node is handled on its own: it climbs to the first branching ancestor outside the stop set
     * and goes through addPhrase, or it stops at a stop-set node.
     */
    static void findNonoverlappingPhrasesInParen(Node leafNode, Set<Node> usedSet, List<Node> phraseList)
    {
        Node n = leafNode.getParent();
        
        if (TagSetUtils.getPTB2SynTagCode(n.getTag()) != 116)
        {
            List<Node> leafs = n.getAllLeafNodesBelow();            
            boolean overlap = false;
            for (Node leaf : leafs)
            {
                if (usedSet.contains(leaf))
                {
                    overlap = true;
                    break;
                }
            }
            
            if (overlap)
            {
                usedSet.add(leafNode);
                phraseList.add(leafNode);
                return;
            }
            
            for (Node leaf : leafs)
            {
                usedSet.add(leaf);
            }
            
            phraseList.add(n);
            return;
                
        }
        
        // The code-116 node's leaves include the parens themselves. Any leaf that an earlier
        // phrase from this loop placed in usedSet is skipped.
        List<Node> leafNodes = n.getAllLeafNodesBelow();        
        
        for (Node prnLeafNode : leafNodes)
        {
            if (usedSet.contains(prnLeafNode))
                continue;
            
            n = prnLeafNode.getParent();
            boolean ok = true;
                
            
            // Climb for one leaf. Single-child ancestors outside the stop set are passed through,
            // because a node with one child covers nothing more than the leaf below it. Every path
            // through the loop body ends with a break or moves n up one level.
            while (true)
            {
                if (n != null && TagSetUtils.getPTB2SynTagCode(n.getTag()) != 101 &&
                        TagSetUtils.getPTB2SynTagCode(n.getTag()) != 102 &&
                        TagSetUtils.getPTB2SynTagCode(n.getTag()) != 121 &&                    
                        TagSetUtils.getPTB2SynTagCode(n.getTag()) != 115 &&
                        TagSetUtils.getPTB2SynTagCode(n.getTag()) != 109 &&
                        TagSetUtils.getPTB2SynTagCode(n.getTag()) != 120 &&
                        TagSetUtils.getPTB2SynTagCode(n.getTag()) != 116 && !isPunctiation(leafNode))
                {      
                    // Only a branching node can form a multi-leaf phrase; addPhrase either takes
                    // it whole or falls back to the lone leaf.
                    if (n.getChildren().size() > 1)
                    {
                        ok = addPhrase(prnLeafNode, usedSet, phraseList, n, ok);
                        break;
                    }
                }
                else
                {
                    // A code-115 node with a code-120 child is taken whole and the climb
                    // ends; any other stopping node emits the leaf alone.
                    if (TagSetUtils.getPTB2SynTagCode(n.getTag()) != 115 || !ppHasUCP(n))
                    {
                        usedSet.add(prnLeafNode);
                        phraseList.add(prnLeafNode);
                        break;
                    }
                    
                    // The whole code-115 node is claimed, so every leaf under it goes into usedSet
                    // and none of them is handled again by this loop.
                    List<Node> leafs = n.getAllLeafNodesBelow();            
                    for (Node leaf : leafs)
                        usedSet.add(leaf);
                    
                    phraseList.add(n);
                    ok = true;
                    break;
                }
                
                n = n.getParent();                
            }
        }
    }
    
    /**
     * Claims node n as one phrase when none of its leaves is already used, marking all of them.
     * Otherwise it emits only leafNode. The returned flag is false after n is claimed and equals
     * the incoming value after the fallback; the caller in this class breaks out of its loop right
     * after the call either way.
     */
    static boolean addPhrase(Node leafNode, Set<Node> usedSet, List<Node> phraseList, Node n, boolean ok)
    {
        List<Node> leafs = n.getAllLeafNodesBelow();            
        boolean overlap = false;
        for (Node leaf : leafs)
        {
            if (usedSet.contains(leaf))
            {
                overlap = true;
                break;
            }
        }
        
        if (overlap)
        {
            usedSet.add(leafNode);
            phraseList.add(leafNode);
        }
        else
        {
            ok = false;            
            
            for (Node leaf : leafs)
            {
                usedSet.add(leaf);
            }
            
            phraseList.add(n);
        }
        return ok;
    }
    
    /**
     * Flat segmentation of the sentence around predicateNode. Each leaf is covered exactly once,
     * either by itself or by its immediate parent, and phrases appear in the order of their first
     * leaf; the predicate leaf is always a phrase of its own. A parent qualifies only when its
     * code is outside 121, 115, 106, 107, 102 and 101, the leaf is neither punctuation nor a
     * paren, and no child of the parent has a 101, 102, 115 or 121 node anywhere beneath it.
     */
    public static List<Node> findNonoverlappingPhrasesPB2(Node rootNode, Node predicateNode)
    {
        List<Node> phraseList = new ArrayList<Node>();
        List<Node> leafNodes = rootNode.getAllLeafNodesBelow();     
        
        // Tracks the leaves already covered. A leaf in this set is skipped, so once a parent is
        // emitted its other leaves add nothing: for leaves a and b under one qualifying parent X,
        // a emits X and marks both, and b is skipped.
        Set<Node> usedSet = new HashSet<Node>(37);
        
        for (Node leafNode : leafNodes)
        {
            if (usedSet.contains(leafNode))
                continue;
            
            if (leafNode == predicateNode)
            {
                usedSet.add(leafNode);
                phraseList.add(leafNode);
                continue;                
            }
    
            Node n = leafNode.getParent();
            
            if (TagSetUtils.getPTB2SynTagCode(n.getTag()) != 121 &&
                TagSetUtils.getPTB2SynTagCode(n.getTag()) != 115 &&
                TagSetUtils.getPTB2SynTagCode(n.getTag()) != 106 &&
                TagSetUtils.getPTB2SynTagCode(n.getTag()) != 107 &&
                TagSetUtils.getPTB2SynTagCode(n.getTag()) != 102 && 
                TagSetUtils.getPTB2SynTagCode(n.getTag()) != 101 &&
                !isPunctiation(leafNode) && 
                !TagSetUtils.isLeftParen(leafNode.getTag()) &&
                !TagSetUtils.isRightParen(leafNode.getTag()) &&
        	!doesChildrenContainSubClause(n))
            {      
                List<Node> leafs = n.getAllLeafNodesBelow();    
                
                boolean overlap = false;
                for (Node leaf : leafs)
                {
                    if (usedSet.contains(leaf))
                    {
                        overlap = true;
                        break;
                    }
                }
                
                // A parent that shares a leaf with an earlier phrase would overlap it, so only the
                // current leaf is emitted.
                if (overlap)
                {
                    usedSet.add(leafNode);
                    phraseList.add(leafNode);
                    continue;
                }
                
                for (Node leaf : leafs)
                    usedSet.add(leaf);
                
                phraseList.add(n);
            }
            else
            {
                usedSet.add(leafNode);
                phraseList.add(leafNode);
            }                          
        }
        
        return phraseList;
    }
    
    
    /**
     * True when any child of parent has code 102, 101, 115 or 121 at itself or anywhere below it;
     * parent's own code is not checked.
     */
    public static boolean doesChildrenContainSubClause(Node parent)
    {
	for (Node c : parent.getChildren())
	{
	    if (hasConstituentType(c, 102) ||
		hasConstituentType(c, 101) ||
		hasConstituentType(c, 115) ||
		hasConstituentType(c, 121))
		return true;
	}
	
	return false;
    }
    
    
    /**
     * Searches node and its descendants for syntactic code constType and reports whether at least
     * one match exists.
     */
    public static boolean hasConstituentType(Node node, int constType)
    {
	List<Node> matchList = new ArrayList<Node>(1);
	
	hasConstituentType(node, constType, matchList);
	
	return !matchList.isEmpty();	
    }
    
    /**
     * Does not descend below a match but keeps searching sibling subtrees, so the list may hold
     * several nodes; callers only test whether it is empty.
     */
    static void hasConstituentType(Node node, int constType, List<Node> matchList)
    {
	
	if (TagSetUtils.getPTB2SynTagCode(node.getTag()) == constType)
	{
	    matchList.add(node);
	    return;
	}
		
	
	for (Node c : node.getChildren())
	{
	    hasConstituentType(c, constType, matchList);
	}
	
    }

    /**
     * Segmentation that climbs from each leaf not yet covered toward the root, starting above a
     * code-120 parent. Single-child nodes outside the stop set (codes 101, 102, 121, 115, 109 and
     * 120) are passed through, and the first branching one becomes the phrase when none of its
     * leaves is used. Reaching a stop-set node, or starting from a punctuation leaf, emits the
     * leaf alone, except that a code-115 node with a code-120 child is claimed whole. Left-paren
     * leaves are handed to findNonoverlappingPhrasesInParen.
     */
    public static List<Node> findNonoverlappingPhrasesPB(Node rootNode, Node predicateNode)
    {
        List<Node> phraseList = new ArrayList<Node>();
        List<Node> leafNodes = rootNode.getAllLeafNodesBelow();     
        
        // Shared across all leaves. Membership decides both whether a leaf is skipped and whether
        // a candidate ancestor would overlap an earlier phrase.
        Set<Node> usedSet = new HashSet<Node>(37);
        
        for (Node leafNode : leafNodes)
        {
            if (usedSet.contains(leafNode))
                continue;
                                
            boolean ok = false;
    
            Node n = leafNode.getParent();
            
            // Because the climb begins above a code-120 parent, that parent itself is never chosen
            // as the phrase here.
            if (n != null && TagSetUtils.getPTB2SynTagCode(n.getTag()) == 120)
                n = n.getParent();                        
            
            while (!ok)
            {      
                // A punctuation leaf always fails this test, so it never climbs and ends in the
                // branch below.
                if (n != null && TagSetUtils.getPTB2SynTagCode(n.getTag()) != 101 &&
                        TagSetUtils.getPTB2SynTagCode(n.getTag()) != 102 && 
                        TagSetUtils.getPTB2SynTagCode(n.getTag()) != 121 &&
                        TagSetUtils.getPTB2SynTagCode(n.getTag()) != 115 &&
                        TagSetUtils.getPTB2SynTagCode(n.getTag()) != 109 && 
                        TagSetUtils.getPTB2SynTagCode(n.getTag()) != 120 && !isPunctiation(leafNode))
                {
                    if (n.getChildren().size() > 1)
                    {                        
                        List<Node> leafs = n.getAllLeafNodesBelow();    
                        
                        boolean overlap = false;
                        for (Node leaf : leafs)
                        {
                            if (usedSet.contains(leaf))
                            {
                                overlap = true;
                                break;
                            }
                        }
                        
                        if (overlap)
                        {
                            usedSet.add(leafNode);
                            phraseList.add(leafNode);
                        }
                        else
                        {
                            // A left paren hands off the rest of the work. The paren routine adds
                            // its own entries and marks its own leaves, and the branching node
                            // found here is not added.
                            if (TagSetUtils.isLeftParen(leafNode.getTag()))
                            {
                                findNonoverlappingPhrasesInParen(leafNode, usedSet, phraseList);
                                                
                                break;
                            }
                            
                            ok = true;
                            
                            for (Node leaf : leafs)
                                usedSet.add(leaf);
                            
                            phraseList.add(n);    
                        }
                        
                        break;
                    }
                    
                    n = n.getParent();
                    continue;
                    
                }
                                                            
                // Reached when n is a stop-set node or the leaf is punctuation; both cases end the
                // climb, with ok set to true when the node is claimed whole.
                if (TagSetUtils.getPTB2SynTagCode(n.getTag()) == 115 && ppHasUCP(n))
                {
                    
                    List<Node> leafs = n.getAllLeafNodesBelow();            
                    for (Node leaf : leafs)
                        usedSet.add(leaf);
                    
                    phraseList.add(n);
                    ok = true;
                }
                else
                {
                    usedSet.add(leafNode);                    
                    phraseList.add(leafNode);
                    
                    break;
                }     
                
                n = n.getParent();
            }
        }
        
        return phraseList;
    }
        
    /**
     * Same climbing segmentation as findNonoverlappingPhrasesPB, except that a left paren is
     * handled inline. When the branching node's leaves contain a right paren, the emitted phrases
     * are the left paren, one node spanning the enclosed words, and the right paren. When no right
     * paren is among those leaves, the branching node is taken whole as usual.
     */
    public static List<Node> findNonoverlappingPhrases(Node rootNode, Node predicateNode)
    {
        List<Node> phraseList = new ArrayList<Node>();
        List<Node> leafNodes = rootNode.getAllLeafNodesBelow();     
        
        Set<Node> usedSet = new HashSet<Node>(37);
        
        for (Node leafNode : leafNodes)
        {
            if (usedSet.contains(leafNode))
                continue;
                                
            boolean ok = false;
    
            Node n = leafNode.getParent();
            
            if (n != null && TagSetUtils.getPTB2SynTagCode(n.getTag()) == 120)
                n = n.getParent();                        
            
            while (!ok)
            {      
                if (n != null && TagSetUtils.getPTB2SynTagCode(n.getTag()) != 101 &&
                        TagSetUtils.getPTB2SynTagCode(n.getTag()) != 102 && 
                        TagSetUtils.getPTB2SynTagCode(n.getTag()) != 121 &&
                        TagSetUtils.getPTB2SynTagCode(n.getTag()) != 115 &&
                        TagSetUtils.getPTB2SynTagCode(n.getTag()) != 109 && 
                        TagSetUtils.getPTB2SynTagCode(n.getTag()) != 120 && !isPunctiation(leafNode))
                {
                    if (n.getChildren().size() > 1)
                    {                        
                        List<Node> leafs = n.getAllLeafNodesBelow();    
                        
                        boolean overlap = false;
                        for (Node leaf : leafs)
                        {
                            if (usedSet.contains(leaf))
                            {
                                overlap = true;
                                break;
                            }
                        }
                        
                        if (overlap)
                        {
                            usedSet.add(leafNode);
                            phraseList.add(leafNode);
                        }
                        else
                        {
                            // Scans the candidate's leaves up to the first right paren. Without
                            // one, control falls through and the whole candidate is emitted.
                            if (TagSetUtils.isLeftParen(leafNode.getTag()))
                            {
                                Node rightParenNode = null;
                                Node internalParent = null;
                                for (Node leaf : leafs)
                                {
                                    if (internalParent == null &&
                                        (!TagSetUtils.isLeftParen(leaf.getTag()) && !TagSetUtils.isRightParen(leaf.getTag())))
                                    {
                                        internalParent = leaf.getParent();
                                    }
                                        
                                    if (TagSetUtils.isRightParen(leaf.getTag()))
                                    {
                                        rightParenNode = leaf;
                                        break;
                                    }
                                        
                                }
                                

                                // Leaves are marked only up to and including the right paren.
                                // Leaves after it stay outside usedSet and are picked up by later
                                // iterations of the outer loop.
                                if (rightParenNode != null)
                                {
                                    boolean firstEncounter = true;
                                    for (Node leaf : leafs)
                                    {
                                        usedSet.add(leaf);
                                        if (TagSetUtils.isLeftParen(leaf.getTag()))
                                            phraseList.add(leaf);
                                        else if (TagSetUtils.isRightParen(leaf.getTag()))
                                        {
                                            phraseList.add(leaf);
                                            break;
                                        }
                                        else if (firstEncounter && !isPunctiation(leaf) && !isForeign(leaf))
                                        {
                                            firstEncounter = false;
                                            
                                            Node pNode = getParentWithFullCoverage(leaf, leafs);
                                            if (pNode == null)
                                            {
                                                phraseList.add(leaf.getParent());
                                            }
                                            else
                                            {
                                                phraseList.add(pNode);
                                            }
                                        }   
                                    }
                                    
                                    ok = true;
                                    
                                    break;
                                }
                            }
                            
                            ok = true;
                            
                            for (Node leaf : leafs)
                                usedSet.add(leaf);
                            
                            phraseList.add(n);    
                        }
                        
                        break;
                    }
                    
                    n = n.getParent();
                    continue;
                    
                }
                                
                if (TagSetUtils.getPTB2SynTagCode(n.getTag()) == 115 && ppHasUCP(n))
                {
                    
                    List<Node> leafs = n.getAllLeafNodesBelow();            
                    for (Node leaf : leafs)
                        usedSet.add(leaf);
                    
                    phraseList.add(n);
                    ok = true;
                }
                else
                {
                    usedSet.add(leafNode);                    
                    phraseList.add(leafNode);
                    
                    break;
                }     
                
                n = n.getParent();
            }
        }
        
        return phraseList;
    }

    /**
     * Counts the given leaves minus the parens, then climbs from leafNode's parent. It returns the
     * first ancestor whose leaf count equals that number, and null as soon as an ancestor has
     * more. Only counts are compared, not which leaves they are. For leafs (, a, b, ) the target
     * is 2: a parent covering just a is passed over, and a next ancestor covering a and b is
     * returned.
     */
    public static Node getParentWithFullCoverage(Node leafNode, List<Node> leafs)
    {
        List<Node> noBoundaryLeafs = new ArrayList<Node>(leafs.size());
        for (Node leaf : leafs)
        {
            if (TagSetUtils.isLeftParen(leaf.getTag()) || TagSetUtils.isRightParen(leaf.getTag()))
                continue;
            noBoundaryLeafs.add(leaf);
        }
        
        Node p = leafNode.getParent();
        
        while (p != null)
        {
            List<Node> leafsBelow = p.getAllLeafNodesBelow();                
            if (leafsBelow.size() == noBoundaryLeafs.size())
                return p;
            
            if (leafsBelow.size() > noBoundaryLeafs.size())
                return null;
            
            p = p.getParent();
        }
        
        return null;
    }

    /**
     * True when any direct child has code 120; grandchildren are not checked.
     */
    public static boolean ppHasUCP(Node node)
    {
        for (Node child : node.getChildren())
        {
            if (TagSetUtils.getPTB2SynTagCode(child.getTag()) == 120)
                return true;
        }
        
        return false;
    }
    
    /**
     * Punctuation test on the POS code; it accepts exactly 38, 39, 40, 41 and 48.
     */
    public static boolean isPunctiation(Node node)
    {
        String tag = node.getTag();
        int tc = TagSetUtils.getPOSTagCode(tag);
        return tc == 40 || tc == 41 ||
               tc == 48 || tc == 39 || tc == 38;
    }
    
    /**
     * Accepts only POS code 5.
     */
    public static boolean isForeign(Node node)
    {
        int tc = TagSetUtils.getPOSTagCode(node.getTag());
        return tc == 5;
    }
    
    
    /**
     * Collects, in preorder, every node of code phraseType that does not contain predicateNode.
     * Matched nodes are still descended into, so nested phrases of the same type are also
     * returned. For code 101 a node is also skipped when it has no parent or its parent is tagged
     * "S1".
     */
    public static void findPhrases(Node parent, List<Node> phraseList, int phraseType, Node predicateNode)
    {
        if (TagSetUtils.getPTB2SynTagCode(parent.getTag()) == phraseType)
        {
            if (phraseType == 101)
            {
                // Skip the top-level clause
                if (parent.getParent() != null && !parent.getParent().getTag().equals("S1")
                        && containsNode(parent, predicateNode) == null)
                    phraseList.add(parent);
            }                
            else if (containsNode(parent, predicateNode) == null)
            {
                phraseList.add(parent);
            }                
        }
        
        for (Node child : parent.getChildren())
        {
            findPhrases(child, phraseList, phraseType, predicateNode);
        }       
    }
    
        
    /**
     * Runs a SentenceLexer over the raw sentence until getNextTI returns null. The tokens keep
     * character offsets that normalize and the matching methods use.
     */
    public static List<TokenInfo> toTokens(String sentence) throws IOException
    {        
        List<TokenInfo> tiList = new ArrayList<TokenInfo>();
        SentenceLexer sl = new SentenceLexer(sentence);
                
        TokenInfo ti;
        while ((ti = sl.getNextTI()) != null)
        {
            tiList.add(ti);
        }
        
        return tiList;
    }

    
    /**
     * Produces the parse-tree side of the token pairing: one PTTokenInfo per token that the
     * ParsedTreeSentenceLexer yields for the tree. Each is tied to its leaf Node, which
     * findPhraseMatchInSentence compares by identity.
     */
    public static List<PTTokenInfo> toTokens(Node rootNode)
    {
        List<PTTokenInfo> tiList = new ArrayList<PTTokenInfo>();        
        ParsedTreeSentenceLexer sl = new ParsedTreeSentenceLexer(rootNode);
        
        PTTokenInfo ti;
        while ((ti = sl.getNextTI()) != null)
        {
            tiList.add(ti);
        }
        
        return tiList;
    } 
    
    /**
     * Merges adjacent sentence tokens so that tiList lines up one-to-one with the parse tokens.
     * Does nothing when the lists already have the same size or tiList is the shorter one. A parse
     * token equal to two concatenated sentence tokens yields one merged token: tiList [I, can,
     * not] against [I, cannot] becomes [I, cannot]. On any other mismatch the method returns and
     * tiList keeps its tokens, because the list is rewritten only after every parse token has
     * matched.
     */
    public static void normalize(List<TokenInfo> tiList, List<PTTokenInfo> ptTiList)
    {
        if (tiList.size() == ptTiList.size())
            return;
        
        if (tiList.size() < ptTiList.size())
            return;
                  
        List<TokenInfo> ntiList = new ArrayList<TokenInfo>(tiList.size());
        
        int i = 0;
        
        Iterator<PTTokenInfo> iter = ptTiList.iterator();
        while (iter.hasNext())
        {
            PTTokenInfo pti = iter.next();
            
            TokenInfo ti = tiList.get(i);
            
            // Equal texts are copied as they are, keeping the sentence offsets.
            if (pti.getTokValue().equals(ti.getTokValue()))
            {
                ntiList.add(ti);
                ++i;
                continue;
            }
            
            // Only pairs are tried; a parse token that spans three sentence tokens does not match
            // and ends normalization.
            TokenInfo nextTi = tiList.get(i + 1);
            String s = ti.getTokValue() + nextTi.getTokValue();
            
            if (pti.getTokValue().equals(s))
            {
                // The merged token runs from the first part's start to the second part's end, so
                // its offsets still point into the raw sentence.
                TokenInfo nti = new TokenInfo(s, ti.getStart(), nextTi.getEnd());
                ntiList.add(nti);
                i += 2;
                continue;
            }
            else
                return; // Give up!
        }
        
        // Replaces the contents in place, so the caller's list object reflects the merge. Sentence
        // tokens left after the last parse token are not copied.
        tiList.clear();
        tiList.addAll(ntiList);
    }
    
    
    /**
     * Maps a parse-tree phrase to a character range in the sentence. It first finds where the
     * phrase's leaves appear consecutively in pttList, matching leaf nodes by identity. When both
     * token lists have the same length, the indices carry over directly to tiList. Otherwise
     * alignSentenceTokens pairs the tokens, and the range runs from the start of the MatchToken
     * holding the first leaf to the end of the one holding the last. The phrase needs at least one
     * leaf, and its leaves must occur in pttList.
     */
    public static Range findPhraseMatchInSentence(Node phraseNode, List<PTTokenInfo> pttList, List<TokenInfo> tiList)
    {
        List<Node> leafNodes = phraseNode.getAllLeafNodesBelow();
        int len = pttList.size();
        
        Iterator<Node> lnIter = leafNodes.iterator();
        Node pln = lnIter.next();
        int startPTIdx = -1;
        int endPTIdx = -1;
        // Scans for the first leaf and then checks that each following leaf sits at the next
        // index; a single-leaf phrase ends at its start index.
        for (int i = 0; i < len; i++)
        {
            PTTokenInfo pti = pttList.get(i);
            if (pti.getNode() == pln)
            {
                startPTIdx = i;
                if (!lnIter.hasNext())
                {
                    endPTIdx = i;
                    break;
                }   
                
                int k = i+1;
                
                boolean found = true;
                
                while (lnIter.hasNext())
                {
                    pln = lnIter.next();
                    pti = pttList.get(k);
                    if (pti.getNode() != pln)
                    {
                        found = false;
                        break;
                    }        
                    ++k;                
                }
                
                if (found)
                {
                    endPTIdx = k - 1;
                    break;
                }
            }
        }
        
        // Different lengths mean that tokens were split or merged differently by the two
        // tokenizers, so indices cannot be shared and alignment is needed.
        if (tiList.size() != pttList.size())
        {
            // Try alignment
            List<MatchToken> mtList = alignSentenceTokens(pttList, tiList);
            
            PTTokenInfo startPTI = pttList.get(startPTIdx);
            PTTokenInfo endPTI = pttList.get(endPTIdx);
            
            MatchToken startMT = findMatching(startPTI, mtList);
            MatchToken endMT = findMatching(endPTI, mtList);
            
            Range range = new Range(startMT.getStart(), endMT.getEnd());
                    
            return range;            
        }
        else
        {
            // Equal lengths mean that parse token i corresponds to sentence token i, so the
            // character offsets are taken straight from tiList.
            Assertion.assertTrue(tiList.size() == pttList.size());
            TokenInfo startTI = tiList.get(startPTIdx);        
            TokenInfo endTI = tiList.get(endPTIdx);
            
            return new Range(startTI.getStart(), endTI.getEnd());
        }        
    }
    
    
    /**
     * Linear search that returns the first MatchToken whose matches accepts the parse token, or
     * null when none does.
     */
    public static MatchToken findMatching(PTTokenInfo pti, List<MatchToken> mtList)
    {
        for (MatchToken mt : mtList)
        {
            if (mt.matches(pti))
                return mt;
        }
        
        return null;
    }
    
    
    /**
     * Pairs sentence tokens with parse tokens in one left-to-right pass and produces one
     * MatchToken per group. Equal offsets give a one-to-one pair. When a sentence token starts
     * with the parse token, following parse tokens are added until its text is used up; when a
     * parse token starts with the sentence token, following sentence tokens are added instead. Any
     * other pair must be quote variants that isComparable accepts, and anything else throws a
     * RuntimeException.
     */
    public static List<MatchToken> alignSentenceTokens(List<PTTokenInfo> pttList, List<TokenInfo> tiList)
    {        
        List<MatchToken> mtList = new ArrayList<MatchToken>(tiList.size());
    
        int j = 0;
        int i = 0;
                        
        while (i < tiList.size())
        {
            TokenInfo ti = tiList.get(i);
            PTTokenInfo ptt = pttList.get(j);
            // Offset equality is tried first, so tokens at the same position are paired even when
            // their texts differ.
            if (ti.getStart() == ptt.getStart() && ti.getEnd() == ptt.getEnd())
            {
                MatchToken mt = new MatchToken(ti, ptt);
                mtList.add(mt);
                ++j;
                ++i;
                continue;
            }                   
            else if (ti.getTokValue().startsWith(ptt.getTokValue()))
            {
                // Sentence token longer than the parse token: "don't" against "do" leaves the
                // remainder "n't". The next parse token "n't" equals it, is added, and both
                // indices move past the group.
                String tiRemTok = ti.getTokValue().substring(ptt.getTokValue().length());    
                MatchToken mt = new MatchToken(ti, ptt);
                mtList.add(mt);
                ++j;
                
                while (tiRemTok.length() > 0 && j < pttList.size())
                {
                    ptt = pttList.get(j);
                    
                    if (tiRemTok.startsWith(ptt.getTokValue()))
                    {
                        mt.add(ptt);
                        if (tiRemTok.equals(ptt.getTokValue()))
                        {
                            ++j;
                            break;
                        }                        
                        
                        tiRemTok = tiRemTok.substring(ptt.getTokValue().length());
                        
                    }
                    else
                    {        
                        // The remainder ends inside the next parse token, so the group must also
                        // absorb sentence tokens. Sentence tokens ab, c against parse tokens a, bc
                        // add bc, leave c over, and then add sentence token c, which closes the
                        // group because it equals the leftover.
                        boolean finished = false;
                        if (ptt.getTokValue().startsWith(tiRemTok))
                        {
                            mt.add(ptt);
                            String pttRemTok = ptt.getTokValue().substring(tiRemTok.length());
                            ++i;
                            
                            while (pttRemTok.length() > 0 && i < tiList.size())
                            {
                                ti = tiList.get(i);
                                if (!pttRemTok.startsWith(ti.getTokValue()))
                                {
                                    throw new RuntimeException("Unsupported scenario!");
                                }
                                    
                                
                                mt.add(ti);
                                if (pttRemTok.equals(ti.getTokValue()))
                                {
                                    finished = true;
                                    break;
                                }
                                    
                                
                                pttRemTok = pttRemTok.substring(ti.getTokValue().length());
                                
                                ++i;
                            }
                            
                            // A finished crossing group consumes the parse token here. i already
                            // points at the last sentence token absorbed and is advanced once more
                            // after the loop.
                            if (finished)
                            {
                                ++j;
                                break;
                            }

                        }
                        else
                        {
                            throw new RuntimeException("Unsupported scenario!");
                        }
                    }
                    
                    // Partial match of a parse token: the remainder has shrunk, and the next parse
                    // token is examined.
                    ++j;
                }           
                
                ++i;
                                    
            }
            else if (ptt.getTokValue().startsWith(ti.getTokValue()))
            {
                // Parse token longer than the sentence token: "cannot" against sentence tokens can
                // and not leaves the remainder "not", which the next sentence token consumes
                // exactly.
                String pttRemTok = ptt.getTokValue().substring(ti.getTokValue().length());    
                MatchToken mt = new MatchToken(ti, ptt);
                mtList.add(mt);
                ++i;
                
                while (pttRemTok.length() > 0 && i < tiList.size())
                {
                    ti = tiList.get(i);
                    
                    if (pttRemTok.startsWith(ti.getTokValue()))
                    {
                        mt.add(ti);
                        if (pttRemTok.equals(ti.getTokValue()))
                        {
                            ++i;
                            break;
                        }                        
                        
                        pttRemTok = pttRemTok.substring(ti.getTokValue().length());
                        
                    }
                    else
                    {              
                        throw new RuntimeException("Unsupported scenario!");                      
                    }
                    
                    ++i;
                }           
                
                ++j;
                                    
            }
            else
            {
                // Neither text contains the other; only quote forms that isComparable accepts may
                // still be paired, which keeps differently quoted tokenizer output aligned.
                if (!isComparable(ti, ptt))
                {
                    throw new RuntimeException("Unsupported branch!");
                }          
                
                MatchToken mt = new MatchToken(ti, ptt);
                mtList.add(mt);
                ++i;
                
                // A quote may be split into two sentence tokens; the second is folded in when it
                // also compares. This read is skipped when no sentence token follows.
                ti = i < tiList.size() ? tiList.get(i) : null;
                if (ti != null && isComparable(ti, ptt))
                {
                    mt.add(ti);     
                    ++i;
                }  
                
                ++j;          
            }           
        }        
       
        return mtList;
    }
    
    /**
     * Accepts only three pairings: a double quote against a single quote in either direction, and
     * the parse token `` against a sentence double quote. Other texts, including other quote
     * forms, return false.
     */
    public static boolean isComparable(TokenInfo ti, PTTokenInfo ptt)
    {
        if (ti.getTokValue().equals("\"") && ptt.getTokValue().equals("'"))
            return true;
        if (ptt.getTokValue().equals("\"") && ti.getTokValue().equals("'"))
            return true;
        return ptt.getTokValue().equals("``") && ti.getTokValue().equals("\"");
    }
    
    
    /**
     * String-based counterpart that needs no sentence token list. After locating the phrase's
     * leaves in pttList, it backs up from just before the first token's start offset to a
     * whitespace character whose tail contains the first word. It then looks for the phrase's
     * tokens, joined by single spaces, inside that tail with whitespace ignored. The range found
     * is shifted by the tail's offset into sentence coordinates; null means no match even after
     * widening.
     */
    public static Range findPhraseMatchInSentence(Node phraseNode, List<PTTokenInfo> pttList, String sentence)
    {
        List<Node> leafNodes = phraseNode.getAllLeafNodesBelow();
        int len = pttList.size();
        
        Iterator<Node> lnIter = leafNodes.iterator();
        Node pln = lnIter.next();
        int startPTIdx = -1;
        int endPTIdx = -1;
        for (int i = 0; i < len; i++)
        {
            PTTokenInfo pti = pttList.get(i);
            if (pti.getNode() == pln)
            {
                startPTIdx = i;
                if (!lnIter.hasNext())
                {
                    endPTIdx = i;
                    break;
                }
                
                int k = i+1;
                
                boolean found = true;
                
                while (lnIter.hasNext())
                {
                    pln = lnIter.next();
                    pti = pttList.get(k);
                    if (pti.getNode() != pln)
                    {
                        found = false;
                        break;
                    }        
                    ++k;                
                }
                
                if (found)
                {
                    endPTIdx = k - 1;
                    break;
                }
            }
        }
        
        int locStartIdx = pttList.get(startPTIdx).getStart();
        String startWord = pttList.get(startPTIdx).getTokValue();
        
        // Starts one character before the token's offset and is clamped to the last index, so an
        // offset taken from a differently normalized text cannot read past the sentence.
        int l = locStartIdx - 1;
        if (l >= sentence.length())
            l = sentence.length() - 1;
        
        // Walks left until a whitespace position whose tail still contains the first word, or
        // until the start; the result is floored at 0.
        while ((l >= 0) &&
               !(Character.isWhitespace(sentence.charAt(l)) && sentence.substring(l).indexOf(startWord) != -1))
        {
            l--;
        }
            
        
        if (l < 0)
            l = 0;
        
        String containing = sentence.substring(l);
        
        StringBuilder sb = new StringBuilder();        
        for (int j = startPTIdx; j <= endPTIdx; j++)
        {
            String token = pttList.get(j).getTokValue();
            sb.append(token).append(' ');
        }
        
        // Tokens are joined by single spaces, but the match ignores whitespace, so the tokens can
        // still be found in text that is spaced differently.
        String contained = sb.toString().trim();
        
        Range r = StringUtils.containingRangeNoWhiteSpace(contained, containing);
        if (r == null)
        {
            System.err.println("contained:" + contained + "\ncontaining:" + containing);
            
            // On a miss, the search window is widened one word at a time to the left until a match
            // is found or the start is reached.
            while ((l > 0) && (r == null))
            {
                l = getPrevWordBoundary(sentence, l-1);
                containing = sentence.substring(l);
                r = StringUtils.containingRangeNoWhiteSpace(contained, containing);
            }            
        }
            
        if (r == null)
        {
            return null;
        }   
        
        // The range was measured in the tail starting at l, so both ends are shifted by l; a hit
        // at 2..5 in a tail starting at 10 gives 12..15.
        Range range = new Range(r.getStartIdx() + l, r.getEndIdx() + l);  
        
        return range;
    }
    
    /**
     * Steps left over any whitespace at l, then over the word before it, and returns the index of
     * the whitespace before that word, or 0 at the sentence start. In "the big dog", starting from
     * index 7 (the space after big) it returns 3.
     */
    public static int getPrevWordBoundary(String sentence, int l)
    {        
        while (l >= 0 && Character.isWhitespace(sentence.charAt(l)))
            l--;
        
        while (l >= 0 && !Character.isWhitespace(sentence.charAt(l)))
            l--;
        
        if (l < 0)
            l = 0;
        
        return l; 
    }

    
    /**
     * Only for code 101, drops from the list every phrase whose subtree contains the predicate
     * node; other types return the list untouched. The list is changed in place through its
     * iterator, so it must support remove, and the same list object is returned.
     */
    public static List<Node> filterBadPhrases(List<Node> phraseList, int phraseType, Node predicate)
    {
	if (phraseType != 101)
	    return phraseList;
	
	Iterator<Node> it = phraseList.iterator();
	while (it.hasNext())
	{
	    Node phraseRoot = it.next();
	    
	    if (hasNode(phraseRoot, predicate))
	    {
		it.remove();
	    }	    
	}
	
	return phraseList;
    }
    
    /**
     * Flattens the tree to text through ParseTreeManager and normalizes with mode 2. toPhrase
     * differs only in using mode 3, and findDistance relies on toPhrase for the phrase text.
     */
    public static String toSentence(Node rootNode)
    {
        StringBuilder buf = new StringBuilder();
        ParseTreeManager.parseTree2Sentence(rootNode, buf);
        String s = buf.toString().trim();
        s = SentenceNormalizer.normalize(s, 2);
        return s;
    }
    
    public static String toPhrase(Node rootNode)
    {
        StringBuilder buf = new StringBuilder();
        ParseTreeManager.parseTree2Sentence(rootNode, buf);
        String s = buf.toString().trim();
        s = SentenceNormalizer.normalize(s, 3);
        return s;
    }
    
    
    /**
     * Writes the tree as TreeML through builder, skipping a root tagged "S1" so its first child
     * becomes the top. Internal nodes become branches labelled with their tag and hold their
     * children. Leaves become leaf entries whose label is "tag/token", for example DT/the, or just
     * the tag when there is no token.
     */
    public static void toTreeMLBranch(Node rootNode, TreeMLBuilder builder, Element branchEl)
    {
        if (rootNode.getTag().equals("S1"))
            rootNode = rootNode.getFirstChild();
        
        if (rootNode.hasChildren())
        {
            List<TreeMLBuilder.Attribute> attrList = new ArrayList<TreeMLBuilder.Attribute>(1);
            attrList.add(new TreeMLBuilder.Attribute("tag", rootNode.getTag()));
            attrList.add(new TreeMLBuilder.Attribute("label", rootNode.getTag()));
            branchEl = builder.addBranch(attrList, branchEl);
            List<Node> children = rootNode.getChildren();
            Iterator<Node> iter = children.iterator();
            while (iter.hasNext())
            {
                Node child = iter.next();
                toTreeMLBranch(child, builder, branchEl);
            }               
        }
        else
        {
            List<TreeMLBuilder.Attribute> attrList = new ArrayList<TreeMLBuilder.Attribute>(2);
            attrList.add(new TreeMLBuilder.Attribute("tag", rootNode.getTag()));
            if (rootNode.getToken() != null)
            {
                attrList.add(new TreeMLBuilder.Attribute("token", rootNode.getToken()));
                attrList.add(new TreeMLBuilder.Attribute("label", rootNode.getTag() + "/" + rootNode.getToken()));
            }
            else
            {
                attrList.add(new TreeMLBuilder.Attribute("label", rootNode.getTag()));
            }
            builder.addLeaf(attrList, branchEl);
        }
    }

    /**
     * Exports the tree as a GraphML document with undirected edges and two declared node keys, tag
     * and token. A root tagged "S1" is replaced by its first child. Node elements are added during
     * the walk, while edge elements are collected in a list and appended only afterwards, so every
     * node precedes every edge in the output.
     */
    public static Element parsedTree2GraphML(Node rootNode)
    {        
        Namespace ns = Namespace.getNamespace("http://graphml.graphdrawing.org/xmlns");
        Element rootEl = new Element("graphml", ns);
        Element graphEl = new Element("graph", ns);
        graphEl.setAttribute("edgedefault", "undirected");        
        rootEl.addContent(graphEl);
        Element tagAttrEl = new Element("key", ns);
        tagAttrEl.setAttribute("id", "tag");
        tagAttrEl.setAttribute("for", "node");
        tagAttrEl.setAttribute("attr.name", "tag");
        tagAttrEl.setAttribute("attr.type", "string");
        Element tokAttrEl = new Element("key", ns);
        tokAttrEl.setAttribute("id", "token");
        tokAttrEl.setAttribute("for", "node");
        tokAttrEl.setAttribute("attr.name", "token");
        tokAttrEl.setAttribute("attr.type", "string");
        graphEl.addContent(tagAttrEl);
        graphEl.addContent(tokAttrEl);
                              
        UIDManager uidMan = new UIDManager();
        
        if (rootNode.getTag().equals("S1"))
            rootNode = rootNode.getFirstChild();
        
        List<Element> edgeElList = new ArrayList<Element>();
        
        // Gives each tree node one numeric id from the UIDManager; the map keeps a node reached
        // twice from being written twice.
        Map<Node, Integer> idMap = new HashMap<Node, Integer>();
        
        parsedTree2GraphML(graphEl, rootNode, uidMan, idMap, edgeElList, ns);
        
        for (Element edgeEl : edgeElList)
        {
            graphEl.addContent(edgeEl);
        }
        
        return rootEl;
    }
    
    /**
     * Preorder walk. A parent's node element is created if missing, then each child gets its
     * element and a parent-to-child edge before the child's own subtree is visited.
     */
    protected static void parsedTree2GraphML(Element graphEl, 
                                             Node parent, 
                                             UIDManager uidMan, 
                                             Map<Node, Integer> idMap,
                                             List<Element> edgeElList,
                                             Namespace ns)
    {        
        if (parent.hasChildren())
        {           
            List<Node> children = parent.getChildren();           
            
            
            Integer id = idMap.get(parent);           
            if (id == null)
            {
                id = uidMan.getNextUID();
                idMap.put(parent, id);
                graphEl.addContent(createNode(id, parent, ns)); 
            }
            
            for (Node child : children)
            {
                Integer childId = idMap.get(child);
                
                if (childId == null)
                {
                    childId = uidMan.getNextUID();
                    idMap.put(child, childId);   
                    graphEl.addContent(createNode(childId, child, ns));                    
                }
                
                edgeElList.add(createEdge(id, childId, ns));
                      
                parsedTree2GraphML(graphEl, child, uidMan, idMap, edgeElList, ns);
            }
        }
        else
        { 
            Integer id = idMap.get(parent);
            if (id == null)
            {
                id = uidMan.getNextUID();
                idMap.put(parent, id);
                graphEl.addContent(createNode(id, parent, ns)); 
            }            
        }
    }
    
    /**
     * Builds one GraphML node with two data children; the token data element is always present but
     * left empty for nodes without a token.
     */
    protected static Element createNode(Integer id, Node node, Namespace ns)
    {
        Element el = new Element("node", ns);
        el.setAttribute("id", id.toString());
        Element del = new Element("data", ns);
        del.setAttribute("key", "tag");
        del.addContent(node.getTag());
        el.addContent(del);
        del = new Element("data", ns);
        del.setAttribute("key", "token");
        if (node.getToken() != null)
            del.addContent(node.getToken());
        el.addContent(del);
        
        return el;
    }
    
    /**
     * Edge from the parent id to the child id; the graph's edgedefault makes it undirected.
     */
    protected static Element createEdge(Integer source, Integer target, Namespace ns)
    {
        Element e = new Element("edge", ns);
        e.setAttribute("source", source.toString());
        e.setAttribute("target", target.toString());
        
        return e;
    }
    
    /**
     * Renders the tree in DOT as a digraph with plaintext node shapes. As in the other exports, a
     * root tagged "S1" is replaced by its first child. Node names are node_<id> from a fresh
     * UIDManager, and each parent-child pair becomes one "node_<parent> -> node_<child>;" line.
     */
    public static String toDOT(Node rootNode)
    {        
        StringBuilder buf = new StringBuilder(1024);
        buf.append("digraph G {\n");
        buf.append("node[fontsize=10 fontname=\"Courier\"]; \n");
        
        
        UIDManager uidMan = new UIDManager();
        
        if (rootNode.getTag().equals("S1"))
            rootNode = rootNode.getFirstChild();
        
        toDOT(rootNode, buf, uidMan, new HashMap());
        
        buf.append("}");
        
        return buf.toString();
    }
    
    protected static void toDOT(Node parent, StringBuilder buf, 
                                UIDManager uidMan, Map<Node, Integer> idMap)
    {
        
        // Internal nodes are labelled by tag alone. A child is declared when it is first reached
        // as a child, labelled "token/tag" when it has a token, so the leaf branch below declares
        // something only for a root that has no children.
        if (parent.hasChildren())
        {           
            List<Node> children = parent.getChildren();
            
            Integer id = idMap.get(parent);
            if (id == null)
            {
                id = uidMan.getNextUID();
                idMap.put(parent, id);                
                buf.append("node_").append(id).append(" [label=\"");
                buf.append(parent.getTag()).append("\", shape=plaintext];\n");
            }
            
            Iterator<Node> it = children.iterator();
            while (it.hasNext())
            {
                Node child = it.next();
                
                Integer childId = idMap.get(child);
                if (childId == null)
                {
                    childId = uidMan.getNextUID();
                    idMap.put(child, childId);
                    buf.append("node_").append(childId).append(" [label=\"");
                    if (child.getToken() != null)
                        buf.append(child.getToken()).append("/");                    
                    buf.append(child.getTag()).append("\",shape=plaintext];\n");
                } 
                
                buf.append("node_").append(id).append(" -> node_");
                buf.append(childId).append(";\n");
                        
                
                toDOT(child, buf, uidMan, idMap);
            }
               
        }
        else
        {
            Integer id = idMap.get(parent);
            if (id == null)
            {
                id = uidMan.getNextUID();
                idMap.put(parent, id);
                buf.append("node_").append(id).append(" [shape=plaintext,label=\"");
                buf.append(parent.getTag()).append("\"];\n");
            }            
        }
    }
    
    /**
     * Maps a word to its base form through the lemmanizer, picking the category from the tag: the
     * literal "N", "A" or "V", or a tag that TagSetUtils classes as noun, adjective or verb,
     * checked in that order. Any other tag, or no record, returns the word unchanged. The caller
     * supplies the case; getHeadWord and getContentWord lowercase first.
     */
    public static String findLemma(String word, String wordPOSTag, ILemmanizer lemmanizer) throws Exception
    {
        TermMorphRecord tmr = null;
        
        if (wordPOSTag.equals("N") || TagSetUtils.isNoun(wordPOSTag))
        {
            tmr = lemmanizer.getLemma(word, "N");
        }
        else if (wordPOSTag.equals("A") || TagSetUtils.isAdjective(wordPOSTag))
        {
            tmr = lemmanizer.getLemma(word, "A");
        }
        else if (wordPOSTag.equals("V") || TagSetUtils.isVerb(wordPOSTag))
        {
            tmr = lemmanizer.getLemma(word, "V");
        }
            
        
        if (tmr != null)
            return tmr.getBaseWord();
        
        return word;
    }
    
    
    /**
     * Reports grammatical number from the lemmanizer record, trying the "N" category before
     * "Pron". Returns 101 for singular and 100 for plural, checking singular first, and -1 when
     * there is no record or the record is neither.
     */
    public static int checkNumber(String word, ILemmanizer lemmanizer) throws Exception
    {
        TermMorphRecord tmr = lemmanizer.getLemma(word, "N");        
        if (tmr == null)
            tmr = lemmanizer.getLemma(word, "Pron");
        
        if (tmr == null)
            return -1;
        
        if (tmr.isSingular())
            return 101;
        
        if (tmr.isPlural())
            return 100;
        
        return -1;
    }
    
    
    /**
     * Returns the first whitespace-delimited token; a blank string makes StringTokenizer.nextToken
     * throw NoSuchElementException.
     */
    public static String extractHeadWord(String headStr)
    {
        StringTokenizer stok = new StringTokenizer(headStr);        
        return stok.nextToken();        
    }
    
    /**
     * Describes the verb's parent and its children as "PARENT->child1-child2-...", with every
     * child tag starting with VB rewritten as VB1. A verb under a VP whose children are VBD and NP
     * gives "VP->VB1-NP". The verb must have a parent.
     */
    public static String prepSubcategorization(Node verbNode)
    {
        StringBuilder buf = new StringBuilder();
        
        Node parent = verbNode.getParent();
        buf.append(parent.getTag()).append("->");
        Iterator<Node> iter = parent.getChildren().iterator();
        while (iter.hasNext())
        {
            Node child = iter.next();
            String tag = child.getTag();
            if (tag.startsWith("VB"))
                tag = "VB1";
            
            buf.append(tag);
            if (iter.hasNext())
                buf.append('-');
        }
        
        return buf.toString();
    }    
    
    
    
    /**
     * Decides whether the phrase comes before the predicate. It climbs from phraseNode to the
     * first node, itself included, that maps to a non-null value in verbPathMap, remembering the
     * node just below it on the phrase side. It then walks the map's values in iteration order and
     * keeps the value visited just before the one equal to that meeting node. Whichever of those
     * two comes first among the meeting node's children decides: the phrase side gives true, the
     * other side false, and neither gives false.
     */
    public static boolean beforePredicate(Node phraseNode, HashMap<Node,Node> verbPathMap)
    {
        Node node = phraseNode;
       
        Node commonNode = null;
        Node prevPNode = null;
        Node curPNode = null;
        
        while (node != null)
        {
            prevPNode = curPNode;
            curPNode = node;
           
            if (verbPathMap.get(node) != null)
            {
                commonNode = node;
                break;
            }
            
            node = node.getParent();
        }

         
        Node curNode = null;
        Node prevNode = null;
        
        Iterator<Node> iter = verbPathMap.values().iterator();
        while (iter.hasNext())
        {
            Node n = iter.next();
            prevNode = curNode;
            curNode = n;
            
            if (curNode == commonNode)
                break;
        }
               
        // commonNode must have been found, so the phrase needs an ancestor-or-self that maps to a
        // non-null value in verbPathMap.
        assert commonNode != null;
        
        if (commonNode.hasChildren())
        {
            iter = commonNode.getChildren().iterator();
            while (iter.hasNext())
            {
                node = iter.next();
                if (node == prevPNode)
                    return true;
                else if (node == prevNode)
                {
                    return false;
                }
            }
        }
        
        return false;                
    }
    
    /**
     * Counts the whitespace-separated words between the phrase and the predicate. Returns 0 when
     * the phrase text contains the predicate and the substring helper finds no span, or when the
     * end text cannot be located. When nothing lies between the two, the portion is set to the
     * predicate itself, so adjacent pairs get distance 1.
     */
    public static int findDistance(String sentence, Node predicateNode, Node phraseNode, boolean before)
    {
        int distance = 0;        
        
        String predicate = predicateNode.getToken();
        String phrase = toPhrase(phraseNode).trim();
        
        String portion = null;
        // before means the phrase precedes the predicate. The text up to the predicate, minus the
        // text up to the phrase, is cut at the last occurrence of the predicate token, and what
        // remains between them is counted.
        if (before)
        {
            portion = StringUtils.subStrEnding(sentence, predicate);
            assert portion != null;
            // These helper results only feed the containment check below; portion is recomputed
            // from the tree right after.
            portion = StringUtils.subStrBeginning(portion, phrase);
            if (portion == null && phrase.indexOf(predicate) != -1)
            {
                // Phrase contains predicate
                return 0;
            }
            
            String s = ParseTreeManager.parseTree2SentenceUpto(predicateNode);
            
            System.out.println(s);
            
            String phs = ParseTreeManager.parseTree2SentenceUpto(phraseNode);
            
            // Drops the first phs.length() characters of s, so both prefix strings from
            // parseTree2SentenceUpto must begin with the same text.
            portion = s.substring(phs.length());

            
            // lastIndexOf finds the predicate's final occurrence in the remainder, so earlier
            // copies of the same word stay inside the counted gap.
            int idx = portion.lastIndexOf(predicate);
            if (idx == -1)
                return 0;
            
            portion = portion.substring(0, idx).trim();
            
            
            if (portion.length() == 0)
                // predicate and phrase are adjacent
                portion = predicate;
        }
        else
        {
            // Mirror case with the phrase after the predicate: the text up to the phrase, minus
            // the text up to the predicate, is cut at the last occurrence of the phrase text.
            portion = StringUtils.subStrBeginning(sentence, predicate);
            assert portion != null;
            portion = StringUtils.subStrEnding(portion, phrase);
            if (portion == null && phrase.indexOf(predicate) != -1)
            {
                // phrase contains predicate
                return 0;
            }
            
            String s = ParseTreeManager.parseTree2SentenceUpto(phraseNode);
            
            System.out.println(s);
            
            String ps = ParseTreeManager.parseTree2SentenceUpto(predicateNode);
            
            portion = s.substring(ps.length()); 
            
            int idx = portion.lastIndexOf(phrase);
            if (idx == -1)
                return 0;
            
            portion = portion.substring(0, idx).trim();
            
            
            if (portion.length() == 0)
                // predicate and phrase are adjacent
                portion = predicate;
        }        
        
        // Example: a remaining portion "quickly and" counts 2 words.
        StringTokenizer stok = new StringTokenizer(portion);
        distance = stok.countTokens();
        
        return distance;
    }
    
    
    /**
     * Variant of findDistance that uses the robust StringUtils matchers. When the phrase follows
     * the predicate, it normalizes both prefix strings with mode 2 and locates the phrase with
     * findContainingRangeNoSpace, so spacing differences do not hide it; an empty or blank
     * remainder logs a message and returns 0. The before branch works as in findDistance.
     */
    public static int findDistance2(String sentence, Node predicateNode, Node phraseNode, boolean before)
    {
        // A more robust implementation
        int distance = 0;                
        
        String predicate = predicateNode.getToken();
        String phrase = toPhrase(phraseNode).trim();
        
        String portion = null;
        if (before)
        {
            portion = StringUtils.subStrEnding(sentence, predicate);
            assert portion != null;
            portion = StringUtils.subStrBeginningRobust(portion, phrase);
            if (portion == null && phrase.indexOf(predicate) != -1)
            {
                // Phrase contains predicate
                return 0;
            }            
            
            String s = ParseTreeManager.parseTree2SentenceUpto(predicateNode);
            
            String phs = ParseTreeManager.parseTree2SentenceUpto(phraseNode);
            
            portion = s.substring(phs.length());

            
            int idx = portion.lastIndexOf(predicate);
            if (idx == -1)
                return 0;
            
            portion = portion.substring(0, idx).trim();
            
            
            if (portion.length() == 0)
                // predicate and phrase are adjacent
                portion = predicate;
        }
        else
        {
            portion = StringUtils.subStrBeginning(sentence, predicate);
            assert portion != null;
            portion = StringUtils.subStrEndingRobust(portion, phrase);
            if (portion == null && phrase.indexOf(predicate) != -1)
            {
                // phrase contains predicate
                return 0;
            }
            
            String s = ParseTreeManager.parseTree2SentenceUpto(phraseNode);
            s = SentenceNormalizer.normalize(s, 2);
            
            System.out.println(s);
            
            String ps = ParseTreeManager.parseTree2SentenceUpto(predicateNode);
            ps = SentenceNormalizer.normalize(ps, 2);
            
            portion = s.substring(ps.length()); 
            
            if (portion.length() == 0 || portion.trim().length() == 0)
            {
                System.err.println("Unexpected zero length in SRLUtils.findDistance2");
                return 0;
            }
            
            // The phrase is located ignoring spaces, and everything before its start is the gap
            // counted below.
            Range r = StringUtils.findContainingRangeNoSpace(phrase, portion);
            
            if (r == null)
                return 0;
            
            portion = portion.substring(0, r.getStartIdx()).trim();
            
            
            if (portion.length() == 0)
                // predicate and phrase are adjacent
                portion = predicate;
        }        
        
        StringTokenizer stok = new StringTokenizer(portion);
        distance = stok.countTokens();
        
        return distance;
    }
    
    /**
     * Builds a flattened frame string for the verb and phrase. A left-to-right walk over
     * rootNode's subtree emits CUR for the phrase, v for the verb and np for each code-113 node
     * that does not contain the phrase, and the parts are joined with underscores, for example
     * np_v_CUR.
     */
    public static String prepareSyntacticFrame(Node rootNode, Node verbNode, Node phraseNode)
    {
        List<String> frameList = new ArrayList<String>(5);
        prepareSyntacticFrame(rootNode, verbNode, phraseNode, frameList);
        
        StringBuilder buf = new StringBuilder();
        
        Iterator<String> iter = frameList.iterator();
        while (iter.hasNext())
        {
            String element = iter.next();
            buf.append(element);
            if (iter.hasNext())
                buf.append('_');
        }
        
        return buf.toString();
    }
    
    /**
     * Only these node kinds emit anything; every other child, including leaves that are neither
     * the verb nor the phrase, is descended into and contributes only what lies beneath it. A
     * code-113 node that contains the phrase is opened, so the phrase is marked inside it and the
     * node does not become np.
     */
    protected static void prepareSyntacticFrame(Node parent, Node verbNode, Node phraseNode, List<String> frameList)
    {
        Iterator<Node> iter = parent.getChildren().iterator();
        while (iter.hasNext())
        {
            Node child = iter.next();
            if (child == phraseNode)
            {
                frameList.add("CUR");
            }
            else if (TagSetUtils.getPTB2SynTagCode(child.getTag()) == 113)
            {
                if (child == phraseNode)
                {
                    frameList.add("CUR");
                }
                else if (hasNode(child, phraseNode))
                    prepareSyntacticFrame(child, verbNode, phraseNode, frameList);
                else
                    frameList.add("np");
            }
            else if (isVerb(child.getTag()) || TagSetUtils.getPTB2SynTagCode(child.getTag()) == 121)
            {
                if (child == verbNode)
                    frameList.add("v");
                else
                    prepareSyntacticFrame(child, verbNode, phraseNode, frameList);
            }
            else
            {
                prepareSyntacticFrame(child, verbNode, phraseNode, frameList);
            }
                
        }
    }
    
    
    /**
     * Reference-identity test of whether node2Check is parent or one of its descendants.
     */
    public static boolean hasNode(Node parent, Node node2Check)
    {
        List<Node> nodeList = new ArrayList<Node>(1);
        hasNode(parent, node2Check, nodeList);
        return !nodeList.isEmpty();
    }
    
    /**
     * Stops at the match but continues into sibling subtrees; callers only check whether the list
     * is empty.
     */
    protected static void hasNode(Node parent, Node node2Check, List<Node> nodeList)
    {        
        if (parent == node2Check)
        {
            nodeList.add(parent);
            return;
        }
        
        Iterator<Node> iter = parent.getChildren().iterator();
        while (iter.hasNext())
        {
            Node child = iter.next();
            hasNode(child, node2Check, nodeList);
        }
    }
    
    
    /**
     * Descends from parent through the first code-113 child at each level and returns the deepest
     * node reached that has no code-113 child. When parent has no children at all the result is
     * null, because the loop never runs.
     */
    static Node findLeftMostPreTerminalNounPhrase(Node parent)
    {
	Node npChild = null;

	Node p = parent;
	while (p.hasChildren())
	{
	    npChild = null;
	    for (Node child : p.getChildren())
	    {
		if (TagSetUtils.getPTB2SynTagCode(child.getTag()) == 113)
		{
		    npChild = child;
		    break;
		}
	    }

	    if (npChild == null)
	    {
		npChild = p;
		break;
	    }
	    else
		p = npChild;
	}    
	
	return npChild;
    }
    
    
    /**
     * Chooses the content-bearing leaf of a phrase by its syntactic code and otherwise falls back
     * to phraseHead; every result passes through checkIfRealContentWordNode. For code 115 it takes
     * the first code-113 child, descends with findLeftMostPreTerminalNounPhrase and returns that
     * node's rightmost non-paren leaf, or, without such a child, the rightmost leaf of the last
     * non-paren child. Codes 121, 102, 107 and 106 are handled as in detectContentWordNode.
     */
    public static Node detectContentWordNodeRobust(Node phraseRoot, Node phraseHead)
    {
        int phraseTag = TagSetUtils.getPTB2SynTagCode(phraseRoot.getTag());
        if (phraseTag == 115)
        {
	    
	    Node npChild = null;
	    
	    for (Node child : phraseRoot.getChildren())
	    {
		if (TagSetUtils.getPTB2SynTagCode(child.getTag()) == 113)
		{
		    npChild = child;
		    break;
		}
	    }
	    
	    if (npChild != null)
	    {
		// Pick first NP
		npChild = findLeftMostPreTerminalNounPhrase(npChild);
		Node cwNode = getRightMostLeafNode(npChild, notParenPredicate);
		
		return checkIfRealContentWordNode(cwNode);
	    }
	    else
	    {
		Node lastChild = phraseRoot.getLastChild(notParenPredicate);
		Node cwNode = getRightMostLeafNode(lastChild, notParenPredicate);
		
		return checkIfRealContentWordNode(cwNode);
	    }
        }
        else if (phraseTag == 121)
        {
            if (phraseRoot.hasChildren())
            {
                for (Node child : phraseRoot.getChildren())
                {
                    // The first nested code-121 child decides: its leftmost verb in preorder is
                    // the content word, and a null from getLeftMostNode passes through as null.
                    if (TagSetUtils.getPTB2SynTagCode(child.getTag()) == 121)
                    {
                        Node firstChild = getLeftMostNode(child, predicate);
                        
                        return checkIfRealContentWordNode(firstChild);
                    }
                }
            }
        }
        else if (phraseTag == 102)
        {
            for (Node child : phraseRoot.getChildren())
            {
                int childTag = TagSetUtils.getPTB2SynTagCode(child.getTag()); 
                // The first child with code 101, 102 or 103 supplies its leftmost leaf; earlier
                // children are passed over.
                if (childTag == 101 ||
                	childTag == 102  ||
                                childTag == 103)
                {
                    Node cwNode = getLeftMostLeafNode(child);
                    
                    return checkIfRealContentWordNode(cwNode);
                }
            }
        }
        else if (phraseTag == 107)
        {
            // Children are scanned right to left, and the first one whose rightmost leaf has a POS
            // code other than 6 or 25 supplies the content word. When every child is excluded, the
            // head is used.
            int len = phraseRoot.getChildren().size();
            ListIterator<Node> iter = phraseRoot.getChildren().listIterator(len);
            while (iter.hasPrevious())
            {
                Node child = iter.previous();
                Node leaf = getRightMostLeafNode(child);
                String leafTag = leaf.getTag();
                if (TagSetUtils.getPOSTagCode(leafTag) != 6 &&
                    TagSetUtils.getPOSTagCode(leafTag) != 25)
                {
                    
                    return checkIfRealContentWordNode(leaf);
                }
            }
        }
        else if (phraseTag == 106)
        {
            // When the last child has code 106, its rightmost leaf is used only if it is an
            // adjective, noun or verb, else the head. A last child of any other kind is used
            // directly when its own tag is one of those word classes.
            Node lastChild = phraseRoot.getLastChild();
            String tag = lastChild.getTag();
            if (TagSetUtils.getPTB2SynTagCode(tag) == 106)
            {
                Node leaf = getRightMostLeafNode(lastChild);
                tag = leaf.getTag();
                if (TagSetUtils.isAdjective(tag) || 
                        TagSetUtils.isNoun(tag) ||
                        TagSetUtils.isVerb(tag))
                {
                    return checkIfRealContentWordNode(leaf);
                }
                else
                {
                    return checkIfRealContentWordNode(phraseHead);
                }
            }
            else
            {
                if (TagSetUtils.isNoun(tag) || TagSetUtils.isAdjective(tag) ||
                        TagSetUtils.isVerb(tag))
                {
                    return checkIfRealContentWordNode(lastChild);
                }
            }
        }
        
        return checkIfRealContentWordNode(phraseHead);
    }

    
    /**
     * Variant that asks the HeadWordDeterminer for the head of the last non-paren child of a
     * code-115 phrase and returns that head's rightmost non-paren leaf, or null when no head is
     * found. It also handles code 113 when the head has POS code 6: the first code-115 child that
     * is an ancestor of the head supplies the content word in the same way. Other codes follow the
     * two-argument detectContentWordNode.
     */
    public static Node detectContentWordNode(Node phraseRoot, Node phraseHead, HeadWordDeterminer hwd)
    {
        int phraseTag = TagSetUtils.getPTB2SynTagCode(phraseRoot.getTag());
        if (phraseTag == 115)
        {
            Node lastChild = phraseRoot.getLastChild(notParenPredicate);
            Node lcHeadNode = hwd.findHead(lastChild);
            
            if (lcHeadNode == null)
                return null;
            
            Node cwNode = getRightMostLeafNode(lcHeadNode, notParenPredicate);
            
            return checkIfRealContentWordNode(cwNode);
        }
        else if (phraseTag == 121)
        {
            if (phraseRoot.hasChildren())
            {
                Iterator<Node> iter = phraseRoot.getChildren().iterator();
                while (iter.hasNext())
                {
                    Node child = iter.next();
                    if (TagSetUtils.getPTB2SynTagCode(child.getTag()) == 121)
                    {
                        Node firstChild = getLeftMostNode(child, predicate);
                        
                        return checkIfRealContentWordNode(firstChild);
                    }
                }
            }
        }
        else if (phraseTag == 102)
        {
            Iterator<Node> iter = phraseRoot.getChildren().iterator();
            while (iter.hasNext())
            {
                Node child = iter.next();
                
                int childTag = TagSetUtils.getPTB2SynTagCode(child.getTag()); 
                if (childTag == 101 ||
                                childTag == 102  ||
                                childTag == 103)
                {
                    Node cwNode = getLeftMostLeafNode(child);
                    
                    return checkIfRealContentWordNode(cwNode);
                }
            }
        }
        else if (phraseTag == 107)
        {
            int len = phraseRoot.getChildren().size();
            ListIterator<Node> iter = phraseRoot.getChildren().listIterator(len);
            while (iter.hasPrevious())
            {
                Node child = iter.previous();
                Node leaf = getRightMostLeafNode(child);
                String leafTag = leaf.getTag();
                if (TagSetUtils.getPOSTagCode(leafTag) != 6 &&
                    TagSetUtils.getPOSTagCode(leafTag) != 25)
                {
                    
                    return checkIfRealContentWordNode(leaf);
                }
            }
        }
        else if (phraseTag == 106)
        {
            Node lastChild = phraseRoot.getLastChild();
            String tag = lastChild.getTag();
            if (TagSetUtils.getPTB2SynTagCode(tag) == 106)
            {
                Node leaf = getRightMostLeafNode(lastChild);
                tag = leaf.getTag();
                if (TagSetUtils.isAdjective(tag) || 
                    TagSetUtils.isNoun(tag) ||
                    TagSetUtils.isVerb(tag))
                {
                    return checkIfRealContentWordNode(leaf);
                }
                else
                {
                    return checkIfRealContentWordNode(phraseHead);
                }
            }
            else
            {
                if (TagSetUtils.isNoun(tag) || TagSetUtils.isAdjective(tag) ||
                    TagSetUtils.isVerb(tag))
                {
                    return checkIfRealContentWordNode(lastChild);
                }
            }
        }
        else if (phraseTag == 113)
        {
            if (TagSetUtils.getPOSTagCode(phraseHead.getTag()) == 6)
            {
                for (Node c : phraseRoot.getChildren())
                {
                    int tagCode = TagSetUtils.getPTB2SynTagCode(c.getTag());
                    if (tagCode == 115)
                    {
                        // hasAncestor decides which code-115 child holds the head; code-115
                        // children that are not above the head are passed over.
                        if (phraseHead.hasAncestor(c))
                        {
                            Node lastChild = c.getLastChild(notParenPredicate);
                            Node lcHeadNode = hwd.findHead(lastChild);
                            if (lcHeadNode == null)
                                return null;
                            Node cwNode = getRightMostLeafNode(lcHeadNode, notParenPredicate);
                            
                            return checkIfRealContentWordNode(cwNode);
                        }
                    }
                }
            }
        }

        return checkIfRealContentWordNode(phraseHead);
    }
   
    
    
    /**
     * Plain variant used by getContentWord. For code 115 it takes the rightmost non-paren leaf of
     * the last non-paren child without consulting a head finder, and for 121, 102, 107 and 106 it
     * applies the same rules as the other two detectors.
     */
    public static Node detectContentWordNode(Node phraseRoot, Node phraseHead)
    {
        int phraseTag = TagSetUtils.getPTB2SynTagCode(phraseRoot.getTag());
        if (phraseTag == 115)
        {
            Node lastChild = phraseRoot.getLastChild(notParenPredicate);
            Node cwNode = getRightMostLeafNode(lastChild, notParenPredicate);
            
            return checkIfRealContentWordNode(cwNode);                        
        }
        else if (phraseTag == 121)
        {
            if (phraseRoot.hasChildren())
            {
                for (Node child : phraseRoot.getChildren())
                {
                    if (TagSetUtils.getPTB2SynTagCode(child.getTag()) == 121)
                    {
                        Node firstChild = getLeftMostNode(child, predicate);
                        
                        return checkIfRealContentWordNode(firstChild);
                    }
                }
            }
        }
        else if (phraseTag == 102)
        {
            for (Node child : phraseRoot.getChildren())
            {
                int childTag = TagSetUtils.getPTB2SynTagCode(child.getTag()); 
                if (childTag == 101 ||
                	childTag == 102  ||
                                childTag == 103)
                {
                    Node cwNode = getLeftMostLeafNode(child);
                    
                    return checkIfRealContentWordNode(cwNode);
                }
            }
        }
        else if (phraseTag == 107)
        {
            int len = phraseRoot.getChildren().size();
            ListIterator<Node> iter = phraseRoot.getChildren().listIterator(len);
            while (iter.hasPrevious())
            {
                Node child = iter.previous();
                Node leaf = getRightMostLeafNode(child);
                String leafTag = leaf.getTag();
                if (TagSetUtils.getPOSTagCode(leafTag) != 6 &&
                    TagSetUtils.getPOSTagCode(leafTag) != 25)
                {
                    
                    return checkIfRealContentWordNode(leaf);
                }
            }
        }
        else if (phraseTag == 106)
        {
            Node lastChild = phraseRoot.getLastChild();
            String tag = lastChild.getTag();
            if (TagSetUtils.getPTB2SynTagCode(tag) == 106)
            {
                Node leaf = getRightMostLeafNode(lastChild);
                tag = leaf.getTag();
                if (TagSetUtils.isAdjective(tag) || 
                    TagSetUtils.isNoun(tag) ||
                    TagSetUtils.isVerb(tag))
                {
                    return checkIfRealContentWordNode(leaf);
                }
                else
                {
                    return checkIfRealContentWordNode(phraseHead);
                }
            }
            else
            {
                if (TagSetUtils.isNoun(tag) || TagSetUtils.isAdjective(tag) ||
                    TagSetUtils.isVerb(tag))
                {
                    return checkIfRealContentWordNode(lastChild);
                }
            }
        }

        return checkIfRealContentWordNode(phraseHead);
    }
    
    /**
     * Accepts as is a node whose token is longer than one character or is exactly "I". For a
     * one-character or missing token, it climbs while the parent is a single-child noun phrase
     * that has a parent of its own; if the node reached is a noun phrase, it returns the leaf just
     * before cwNode under it. With leaves [A, B, x] and one-character x it returns B. When cwNode
     * is the first leaf, or the stopping node is not a noun phrase, cwNode itself is returned.
     */
    protected static Node checkIfRealContentWordNode(Node cwNode)
    {                
        // check if the cwNode is within a NP that has a single terminal branch
        // keep going up if appropriate
        
        if (cwNode == null)
            return null;
        
        if (cwNode.getToken() != null && (cwNode.getToken().length() > 1 || cwNode.getToken().equals("I")))
            return cwNode;
        
        Node parent = cwNode.getParent();
        
        while (parent != null && 
               TagSetUtils.isNounPhrase(parent.getTag()) &&
               parent.getChildren().size() == 1 && 
               parent.getParent() != null &&
               TagSetUtils.isNounPhrase(parent.getTag()))
        {            
            parent = parent.getParent();
        }
        
        // cwNode needs a parent; the climb itself never moves onto a null parent.
        assert parent != null;
        
        if (TagSetUtils.isNounPhrase(parent.getTag()))
        {        
            List<Node> leafNodes = parent.getAllLeafNodesBelow();
            
            for (int i = 0; i < leafNodes.size(); i++)
            {
                Node ln = leafNodes.get(i);
   
                if (ln == cwNode)
                {
                    if (i - 1 >= 0)
                        return leafNodes.get(i-1);
                }
            }
        }
        
        
        
        return cwNode;
    }
    
    /**
     * Follows first children down to a leaf; a leaf argument is returned as is.
     */
    protected static Node getLeftMostLeafNode(Node child)
    {
        if (!child.hasChildren())
            return child;
        
        Node firstChild = child.getFirstChild();
        while (firstChild.hasChildren())
        {
            firstChild = firstChild.getFirstChild();
        }
        
        return firstChild;
    }
    
    /**
     * Preorder search that records a satisfying node without looking beneath it and then continues
     * with sibling subtrees, so foundNodes can end up with several topmost matches in
     * left-to-right order. A null start adds nothing.
     */
    public static void findFirstSatisfyingFromLeft(Node parent, IPredicate<Node> predicate, 
                                                   List<Node> foundNodes)
    {
        if (parent == null)
            return;
        
        if (predicate.satisfied(parent))
        {
            foundNodes.add(parent);
            return;
        }
        
        if (!parent.hasChildren())
            return;
        
        for (Node child : parent.getChildren())
        {
            findFirstSatisfyingFromLeft(child, predicate, foundNodes);
        }
    }
    
    /**
     * Returns the first satisfying node in preorder, or null.
     */
    public static Node getLeftMostNode(Node node, IPredicate<Node> predicate)
    {
        List<Node> foundNodes = new ArrayList<Node>(1);
        findFirstSatisfyingFromLeft(node, predicate, foundNodes);
        
        if (foundNodes.isEmpty())
            return null;
               
        return foundNodes.get(0);
    }
    
    
    /**
     * Descends through getLastChild(predicate) until a leaf is reached. The result is null when
     * some level yields no child for the predicate, and a leaf argument is returned even if it
     * fails the predicate.
     */
    protected static Node getRightMostLeafNode(Node child, IPredicate<Node> predicate)
    {
        if (!child.hasChildren())
            return child;
        
        Node lastChild = child.getLastChild(predicate);        
        while (lastChild != null && lastChild.hasChildren())
        {
            lastChild = lastChild.getLastChild(predicate);
        }
        
        return lastChild;
    }  
    
    /**
     * Unfiltered rightmost descent, so a trailing paren or punctuation leaf can come back; the
     * code-107 branches filter the returned leaf by POS code afterwards.
     */
    protected static Node getRightMostLeafNode(Node child)
    {
        if (!child.hasChildren())
            return child;
        
        Node lastChild = child.getLastChild();
        while (lastChild.hasChildren())
        {
            lastChild = lastChild.getLastChild();
        }
        
        return lastChild;
    }

    /**
     * Pairs a node with the position it held among its siblings, so that pruneParseTree2 can put a
     * rebuilt subtree back at the same index under a rebuilt parent.
     */
    public static class NodeWrapper
    {
        Node node;
        /**
         * Zero-based index among the source parent's children.
         */
        int siblingIdx;
        
        public NodeWrapper(Node node, int siblingIdx)
        {
            this.node = node;
            this.siblingIdx = siblingIdx;
        }
        
        public Node getNode()
        {
            return node;
        }
    }
    


    /**
     * Builds a pruned copy of the tree, one level per call, from curNode upward; source nodes are
     * only read. At each level it copies the parent, drops children listed in droppedSet, puts the
     * copy from the level below at its sibling index, and deep-copies the other kept children with
     * collectChildren. pruneList holds one wrapper at a time, the newest parent copy, which the
     * caller reads once the climb stops at a node that hasValidParent rejects. Start with an empty
     * pruneList.
     */
    public static void pruneParseTree2(Node curNode, List<NodeWrapper> pruneList, Set<Node> droppedSet)
    {        
        if (hasValidParent(curNode))
        {
            Node parent = curNode.getParent();                    
            
            List<Node> children = parent.getChildren();  
            
            Node newParent = null;
            NodeWrapper nodeWrapper = null;
            // First level: no lower copy exists yet, so curNode itself is copied by
            // collectChildren like its siblings.
            if (pruneList.isEmpty())
            {                
                newParent = new Node(parent.getTag(), parent.getToken(), null);
                pruneList.add(new NodeWrapper(newParent, parent.getSiblingIndex()));
            }
            else
            {                
                newParent = new Node(parent.getTag(), parent.getToken(), null);
                // Takes out the copy made one level down before storing this level's copy, so the
                // list keeps exactly one entry.
                nodeWrapper = pruneList.remove(0);
                pruneList.add(new NodeWrapper(newParent, parent.getSiblingIndex()));                
            }
            
            // A coordination with curNode on one side drops the conjunction, an adjacent comma and
            // the other conjunct; droppedSet keeps growing across levels.
            Set<Node> droppedChildSet = prepareDroppedChildSet(curNode, children);            
            if (!droppedChildSet.isEmpty())
            {
                droppedSet.addAll(droppedChildSet);
            }   
            
                        
            List<NodeWrapper> filteredChildList = new ArrayList<NodeWrapper>(children.size());
            int i;
            // Children keep their indices from the source list, so the comparison with the lower
            // copy's sibling index still works after drops.
            if (!droppedSet.isEmpty())
            {
                int childIdx = 0;
                for (Node child : children) 
                {
                    if (!droppedSet.contains(child))
                        filteredChildList.add(new NodeWrapper(child, childIdx));
                    childIdx++;
                }   
            }
            else
            {
                i = 0;
                for (Node child : children) 
                {
                    filteredChildList.add(new NodeWrapper(child, i));
                    i++;
                } 
            }

            
            i = 0;
            for (NodeWrapper nw : filteredChildList)            
            {                
                Node newChild;
                // The child at the lower copy's sibling index is replaced by that copy, so the
                // path from curNode to the top is built from pruned copies.
                if (nodeWrapper != null && nodeWrapper.siblingIdx == nw.siblingIdx)
                {
                    newChild = nodeWrapper.node;                    
                    newParent.addChild(newChild);
                }
                else
                {
                    newChild = new Node(nw.node.getTag(), nw.node.getToken(), newParent);
                    newParent.addChild(newChild);
                    
                    collectChildren(nw.node, newChild); 
                }
                
                i++;
            }
                     
            pruneParseTree2(curNode.getParent(), pruneList, droppedSet);
        }
        
    }
    
    /**
     * Finds conjunctions (POS code 1 with token and, or or but) that have neighbors on both sides,
     * looking past a comma on either side. When curNode is one of the two conjuncts and
     * samePhraseType accepts them, the conjunction, the comma and the other conjunct are returned.
     * Children [A, and, B] with curNode A and both code 121 give {and, B}.
     */
    protected static Set<Node> prepareDroppedChildSet(Node curNode, List<Node> children)
    {
        Set<Node> droppedChildSet = new HashSet<Node>(5);
        int i = 0;
        Node commaNode;
        ListIterator<Node> iter = children.listIterator();
        while (iter.hasNext())
        {
            Node child = iter.next();
            
            commaNode = null;
            
            // The conjunction needs an element before and after it, so one at either end of the
            // list is ignored.
            if (TagSetUtils.getPOSTagCode(child.getTag()) == 1 &&
                isCoordinatedConjuction(child) &&
                i > 0 && iter.hasPrevious() && iter.hasNext())
            {
                Node prevNode = children.get(i-1);
                if (prevNode.getToken() != null && prevNode.getToken().equals(","))
                {
                    commaNode = prevNode;
                    // With a comma before the conjunction, the real conjunct sits two places back.
                    prevNode = children.get(i - 2);
                }
                
                Node nextNode = children.get(i + 1);   
                
                if (nextNode.getToken() != null && nextNode.getToken().equals(","))
                {
                    commaNode = nextNode;
                    nextNode = children.get(i + 2);   
                }                                
                
                if ((prevNode == curNode || nextNode == curNode) && samePhraseType(prevNode, nextNode))
                {                    
                    if (commaNode != null)
                        droppedChildSet.add(commaNode);
                    droppedChildSet.add(child);
                    if (prevNode == curNode)
                        droppedChildSet.add(nextNode);
                    if (nextNode == curNode)
                        droppedChildSet.add(prevNode);
                    
                }
            }
            
            ++i;
        }
        return droppedChildSet;
    }
    
    /**
     * Keeps left conjuncts: for each inner conjunction whose neighbors pass samePhraseType, the
     * conjunction and its right neighbor are returned. A comma is looked past only on the left, no
     * comma is dropped, and unlike prepareDroppedChildSet no particular node has to take part.
     */
    protected static Set<Node> prepareRightDroppedChildSet(List<Node> children)
    {
        Set<Node> droppedChildSet = new HashSet<Node>(5);
        int i = 0;
        ListIterator<Node> iter = children.listIterator();
        while (iter.hasNext())
        {
            Node child = iter.next();
            if (TagSetUtils.getPOSTagCode(child.getTag()) == 1 &&
                isCoordinatedConjuction(child) &&
                i > 0 && iter.hasPrevious() && iter.hasNext())
            {
                Node prevNode = children.get(i-1);
                if (prevNode.getToken() != null && prevNode.getToken().equals(","))
                {
                    if (i - 2 >= 0)
                        prevNode = children.get(i - 2);
                }
                
                Node nextNode = children.get(i + 1);   
                if (samePhraseType(prevNode, nextNode))
                {
                    droppedChildSet.add(child);                    
                    droppedChildSet.add(nextNode);
                }
            }
            
            ++i;
        }
        return droppedChildSet;
    }
    
    
    /**
     * Returns true only when both nodes have syntactic code 121; equal codes of any other kind
     * give false.
     */
    protected static boolean samePhraseType(Node prevNode, Node nextNode)
    {
        int prevTagCode = TagSetUtils.getPTB2SynTagCode(prevNode.getTag());
        int nextTagCode = TagSetUtils.getPTB2SynTagCode(nextNode.getTag());
        if (prevTagCode != -1 && nextTagCode != -1 &&
            prevTagCode == nextTagCode && prevTagCode != 113 &&
            prevTagCode != 115 &&
            prevTagCode != 114 &&
            prevTagCode == 121)
        {
            return true;
        }
        else
            return false;
    }

    /**
     * Looser conjunct test. Equal codes other than 113, 115, 114 and -1 match at once, while two
     * code-114 nodes, or two nodes without children, do not. Otherwise nouns and adjectives are
     * recast as 113, and the codes are compared again with 113 and 115 still excluded.
     */
    protected static boolean samePhraseType2(Node prevNode, Node nextNode)
    {
        int prevTagCode = TagSetUtils.getPTB2SynTagCode(prevNode.getTag());
        int nextTagCode = TagSetUtils.getPTB2SynTagCode(nextNode.getTag());
        if (prevTagCode != -1 && nextTagCode != -1 &&
            prevTagCode == nextTagCode && prevTagCode != 113 &&
            prevTagCode != 115 &&
            prevTagCode != 114)
        {
            return true;
        }
        
        if (prevTagCode == 114 && nextTagCode == 114)
            return false;
       
        if (!prevNode.hasChildren() && !nextNode.hasChildren())
            return false;
        
        // Treat nouns and adjectives as noun phrases
        if (TagSetUtils.isNoun(prevNode.getTag()))
            prevTagCode = 113;
        if (TagSetUtils.isNoun(nextNode.getTag()))
            nextTagCode = 113;
        if (TagSetUtils.isAdjective(prevNode.getTag()))
            prevTagCode = 113;
        if (TagSetUtils.isAdjective(nextNode.getTag()))
            nextTagCode = 113;
        if (prevTagCode == nextTagCode && prevTagCode != 113 &&
            prevTagCode != 115)
        {
            return true;
        }
        
        return false;
    }

    
    /**
     * Deep-copies parent's subtree under newParent, leaving out at every level each conjunction
     * and right conjunct that prepareRightDroppedChildSet reports. Copies are built with the
     * two-argument Node constructor and attached with addChild. [A, and, B] with A and B both code
     * 121 is copied as [A].
     */
    protected static void collectChildren(Node parent, Node newParent)
    {
        if (parent.hasChildren())
        {
            Set<Node> droppedChildSet = prepareRightDroppedChildSet(parent.getChildren());
           
            List<Node> children = parent.getChildren();
            
            if (!droppedChildSet.isEmpty())
            {
                children = new ArrayList<Node>(parent.getChildren().size() - droppedChildSet.size());
                for (Node child : parent.getChildren())
                {
                    if (!droppedChildSet.contains(child))
                    {
                        children.add(child);
                    }
                }
            }       
            
            for (Node child : children)
            {
                Node newChild = new Node(child.getTag(), child.getToken());
                newParent.addChild(newChild);
                collectChildren(child, newChild);
            }
        }
    }

    /**
     * Case-insensitive check for and, or and but. The node must have a token, since it is
     * lowercased without a null check.
     */
    public static boolean isCoordinatedConjuction(Node cNode)
    {
        String tok = cNode.getToken().toLowerCase();
        
        return tok.equals("and") || tok.equals("or") || tok.equals("but");
    }
    

    /**
     * Gates the upward climb of pruneParseTree2. Returns false at the root, below a parent tagged
     * "S1", or for a child of "S" with a semicolon token directly before or after it, so the climb
     * stops at clauses separated that way.
     */
    public static boolean hasValidParent(Node node)
    {
        if (node.getParent() != null)
        {
            Node parent = node.getParent();
            if (parent.getTag().equals("S1"))
                return false;
            
            if (parent.getTag().equals("S"))
            {
                int idx = node.getSiblingIndex();
                // Neighbors are read on both sides, and a null neighbor counts as not being a
                // semicolon.
                Node prevSibling = parent.getChildAt(idx-1);
                Node nextSibling = parent.getChildAt(idx+1);
                
                if (prevSibling != null && prevSibling.getToken() != null && prevSibling.getToken().equals(";"))
                    return false;
                
                if (nextSibling != null && nextSibling.getToken() != null && nextSibling.getToken().equals(";"))
                    return false;
            }
                
            
            return true;
        }
        
        return false;        
    }
    
    /**
     * Stricter version that also stops below parents tagged "SBAR" or "PRN".
     */
    public static boolean hasValidParent2(Node node)
    {
        if (node.getParent() != null)
        {
            Node parent = node.getParent();
            if (parent.getTag().equals("S1"))
                return false;
            
            if (parent.getTag().equals("SBAR"))
                return false;
            
            if (parent.getTag().equals("PRN"))
                return false;
            
            if (parent.getTag().equals("S"))
            {
                int idx = node.getSiblingIndex();
                Node prevSibling = parent.getChildAt(idx-1);
                Node nextSibling = parent.getChildAt(idx+1);
                
                if (prevSibling != null && prevSibling.getToken() != null && prevSibling.getToken().equals(";"))
                    return false;
                
                if (nextSibling != null && nextSibling.getToken() != null && nextSibling.getToken().equals(";"))
                    return false;
            }
                
            
            return true;
        }
        
        return false;        
    }
    
    /**
     * Copies parent's direct children under newParent and recurses only into code-115 children, so
     * other children are copied as bare nodes without their subtrees.
     */
    protected static void collectImmediatePPChildren(Node parent, Node newParent)
    {
        List<Node> childList = parent.getChildren();
        
        Iterator<Node> iter = childList.iterator();
        while (iter.hasNext())
        {
            Node child = iter.next();
            Node newChild = new Node(child.getTag(), child.getToken());
            newParent.addChild(newChild);
            if (TagSetUtils.getPTB2SynTagCode(child.getTag()) == 115)
            {
                collectImmediatePPChildren(child, newChild);
            }
        }
    }
    
    
    /**
     * Works on the live tree. Climbing from curNode, whenever curNode sits right next to an and/or
     * conjunction among its siblings, every other child is removed from the list returned by
     * parent.getChildren(), leaving curNode alone. Without such a conjunction, pruneList is
     * refilled with the parent's children and the climb continues. At the root, pruneList is reset
     * to hold curNode alone.
     */
    public static void pruneParseTree(Node curNode, List<Node> pruneList)
    {    
        if (curNode.hasParent())
        {
            Node parent = curNode.getParent();

            int idx = 0;
            int cnIdx = -1;
            boolean hasCC = false;
            // Maps child index to token for every child whose tag code is 1; isCoordinated reads
            // these tokens.
            TIntObjectHashMap ccIdxMap = new TIntObjectHashMap(7);
            List<Node> children = parent.getChildren();
            Iterator<Node> citer = children.iterator();
            while (citer.hasNext())
            {
                Node child = citer.next();
                if (child == curNode)
                    cnIdx = idx;
                if (TagSetUtils.getTagCode(child.getTag()) == 1)
                {
                    hasCC = true;
                    ccIdxMap.put(idx, child.getToken());
                }
                idx++;
            }

            // When coordinated, the sibling removal below edits the tree itself, and pruneList
            // then names curNode alone.
            if (hasCC && isCoordinated(cnIdx, ccIdxMap))
            {
                pruneList.clear();

                Iterator<Node> iter = children.iterator();
                while (iter.hasNext())
                {
                    Node child = iter.next();
                    if (child != curNode)
                        iter.remove();
                }            

                pruneList.add(curNode);

                pruneParseTree(curNode.getParent(), pruneList);
            }
            else
            {
                pruneList.clear();
                for (Node child : parent.getChildren())
                {
                    pruneList.add(child);
                }
                pruneParseTree(curNode.getParent(), pruneList);
            }                    

        }
        else
        {
            pruneList.clear();
            pruneList.add(curNode);
        }
    }   
    
    
    
    /**
     * True when a code-1 child sits directly before or after index cnIdx and its token is and or
     * or, ignoring case; but is not accepted here. For children [A, and, B], a cnIdx of 0 or 2
     * gives true.
     */
    protected static boolean isCoordinated(int cnIdx, TIntObjectHashMap ccIdxMap)
    {
        TIntObjectIterator iter = ccIdxMap.iterator();
        while (iter.hasNext())
        {
            iter.advance();
            int ccIdx = iter.key();
            String tag = (String) iter.value();
            if ((ccIdx+1 == cnIdx) || (ccIdx-1 == cnIdx))
            {
                if (tag.equalsIgnoreCase("and") ||
                    tag.equalsIgnoreCase("or"))
                    return true;
            }
        }

       return false;
    }
    /**
     * Pruned version which retains certain phrase types only
     */
    public static TIntObjectHashMap extractPhraseTagMap()
    {
        // A fresh map on every call, pairing 19 syntactic codes with tag names, so callers may
        // change their copy freely.
        TIntObjectHashMap phraseTagMap = new TIntObjectHashMap();
        phraseTagMap.put(113, "NP");
        phraseTagMap.put(115, "PP");
        phraseTagMap.put(106, "ADJP");
        phraseTagMap.put(107, "ADVP");
        phraseTagMap.put(102, "SBAR");
        phraseTagMap.put(103, "SBARQ");
        phraseTagMap.put(123, "WHADVP");
        phraseTagMap.put(122, "WHADJP");
        phraseTagMap.put(124, "WHNP");
        phraseTagMap.put(125, "WHPP");
        phraseTagMap.put(108, "CONJP");
        phraseTagMap.put(101, "S");
        phraseTagMap.put(104, "SINV");
        phraseTagMap.put(112, "NAC");
        phraseTagMap.put(117, "PRT");
        phraseTagMap.put(118, "QP");
        phraseTagMap.put(119, "RRC");
        phraseTagMap.put(105, "SQ");
        phraseTagMap.put(111, "LST");
        
        return phraseTagMap;
    }
    
    /**
     * Looks up the PhraseFeatures for a constituent string in two passes. The text is trimmed and,
     * when its first character is not a letter or digit, passed through
     * StringUtils.trimSpecialChars; then fuzzyMatchNoSpace is tried against every phrase. If
     * nothing matches, the last character is dropped and matchesNoWhiteSpace is tried. The
     * constituent must not be blank, since its first character is read.
     */
    public static PhraseFeatures findPhraseFeatures(String constituent, List<PhraseFeatures> pfList)
    {
        constituent = constituent.trim();
        if (!Character.isLetterOrDigit(constituent.charAt(0)))
        {
            constituent = StringUtils.trimSpecialChars(constituent);
        }
        for (Iterator<?> iter = pfList.iterator(); iter.hasNext();)
        {
            PhraseFeatures pf = (PhraseFeatures) iter.next();
            if (StringUtils.fuzzyMatchNoSpace(constituent, pf.getPhrase()))
                return pf;
        }
        
        // Second pass: dropping one trailing character lets a constituent that ends with an extra
        // period match a phrase without it.
        constituent = constituent.substring(0, constituent.length()-1);
        for (Iterator<?> iter = pfList.iterator(); iter.hasNext();)
        {
            PhraseFeatures pf = (PhraseFeatures) iter.next();
            if (StringUtils.matchesNoWhiteSpace(constituent, pf.getPhrase()))
                return pf;
        }        
       
        return null;
    }
    
    
    /**
     * Returns every PhraseFeatures whose range overlaps [startIdx, endIdx] under the
     * closed-interval rule of overlaps, in list order. When none overlaps and lm is given, the
     * constituent text and all phrases are logged as errors; the list is returned either way.
     */
    public static List<PhraseFeatures> findMatchingPhraseFeaturesRobust(int startIdx, int endIdx,
                                                                        String sentence, List<PhraseFeatures> pfList, LogMultiplexer lm)
    {
        List<PhraseFeatures> matchingList = new ArrayList<PhraseFeatures>(pfList.size());
                
        for (PhraseFeatures pf : pfList)
        {
            Range r = pf.getPhraseRange();
            
            if (SRLUtils.overlaps(startIdx, endIdx, r.getStartIdx(), r.getEndIdx()))
            {
                matchingList.add(pf);
            }
        }
     
        if (lm != null)
        {
            if (matchingList.isEmpty())
            {
                // The constituent text is read from sentence only for the log message.
                String constituent = sentence.substring(startIdx, endIdx);            
                lm.error("no matching phrasefeatures for constituent:" + constituent +
                         "\nS:" + sentence + "\n-----------");            
                for (PhraseFeatures pf : pfList)
                    lm.error("\t" + pf.getPhrase());
            }
        }        
        
        return matchingList;        
    }
    
    /**
     * Returns the first PhraseFeatures whose range has exactly these start and end indices, or
     * null.
     */
    public static PhraseFeatures findPhraseFeaturesExact(int startIdx, int endIdx, List<PhraseFeatures> pfList)
    {        
        for (PhraseFeatures pf : pfList)
        {
            if ((pf.getPhraseRange().getStartIdx() == startIdx) && (pf.getPhraseRange().getEndIdx() == endIdx))
                return pf;
        }
        
        return null;
    }
    
    /**
     * Chooses a PhraseFeatures for a constituent by text. An exact match ignoring whitespace
     * returns at once. Otherwise prefix candidates, where either space-free text starts with the
     * other, are compared, and suffix candidates are used only when there are none. A final guard
     * rejects the choice when its space-free text is more than four times the constituent's length
     * for constituents of at most 10 characters, or more than twice for longer ones.
     */
    public static PhraseFeatures findPhraseFeaturesWithPartialMatch(String constituent, List<PhraseFeatures> pfList)
    {        
        String cns = StringUtils.removeSpaces(constituent);        
        
        PhraseFeatures longestMatchingPF = null;
        
        for (PhraseFeatures pf : pfList)
        {
            if (StringUtils.matchesNoWhiteSpace(constituent, pf.getPhrase()))
                return pf;
            
            String pns = StringUtils.removeSpaces(pf.getPhrase());
            
            if (StringUtils.startsWithRobust(cns, pns) || StringUtils.startsWithRobust(pns, cns))
            {
            	if (longestMatchingPF == null)
            		longestMatchingPF = pf;
            	else
            	{
            		String lpns = StringUtils.removeSpaces(longestMatchingPF.getPhrase());
            		
	            	// Tie-breaking with a 10% margin. While the current choice is no longer than
	            	// 1.1 times the constituent, a candidate replaces it only if it also fits that
	            	// bound and its phrase is longer; once the current choice exceeds the bound,
	            	// any shorter candidate replaces it. For a 20-character constituent the bound
	            	// is 22, so 15 followed by 21 moves to 21, and a later 30 is refused.
	            	if (cns.length() * 1.1 >= lpns.length()) 
	            	{
	            		// attempt to preserve the short length
	            		if (pns.length() <= cns.length() * 1.1) 	
	            		{
	            			if (pf.getPhrase().length() > longestMatchingPF.getPhrase().length())
	            				longestMatchingPF = pf;
	            		}
	            	}
	            	else if (pf.getPhrase().length() < longestMatchingPF.getPhrase().length())
	            		longestMatchingPF = pf;
            	}
            }            
        }
        
        if (longestMatchingPF == null)
        {
        	// try matching endWith
            for (PhraseFeatures pf : pfList)
            {
                String pns = StringUtils.removeSpaces(pf.getPhrase());
              
                // Suffix candidates use the same 10% tie-breaking as the prefix pass.
                if (StringUtils.endsWithRobust(cns, pns) || StringUtils.endsWithRobust(pns, cns))
                {
                	if (longestMatchingPF == null)
                		longestMatchingPF = pf;
                	else
                	{
                		String lpns = StringUtils.removeSpaces(longestMatchingPF.getPhrase());
                		
    	            	if (cns.length() * 1.1 >= lpns.length()) 
    	            	{
    	            		// attempt to preserve the short length
    	            		if (pns.length() <= cns.length() * 1.1) 	
    	            		{
    	            			if (pf.getPhrase().length() > longestMatchingPF.getPhrase().length())
    	            				longestMatchingPF = pf;
    	            		}
    	            	}
    	            	else if (pf.getPhrase().length() < longestMatchingPF.getPhrase().length())
    	            		longestMatchingPF = pf;
                	}
                }            
            }
        }
        
        if (longestMatchingPF != null)
        {
        	String pns = StringUtils.removeSpaces(longestMatchingPF.getPhrase());
        	
        	// Example: an 8-character constituent allows a match of up to 32 characters, and a
        	// 12-character one allows up to 24.
        	if (cns.length() <= 10)
        	{
        		if (pns.length() > 4 * cns.length())
        			return null;
        	}
        	else
        	{
        		if (pns.length() > 2 * cns.length())
        			return null;
        	}
        }
        
        return longestMatchingPF;
    }
    
    /**
     * Collects verb leaves that can serve as predicates, recursing over the whole tree. A verb is
     * skipped when its parent has code 113 or 115, when the first node from getChildren2Left is a
     * participle, when a have form's code-121 parent holds a longer VP chain or has exactly two
     * children with an S below, or when a do form's code-121 parent holds a longer VP chain. The
     * same eligibility and participle tests apply to code-29 and other verb tags.
     */
    public static void findVerbs(Node parent, List<Node> verbNodeList)
    {
        if ((parent != null) && SRLUtils.isVerb(parent.getTag()))
        {
            if (parent.getToken() != null)
            {
                Assertion.assertNotNull(parent.getToken(), parent.toString());
                String tok = parent.getToken().toLowerCase();
                boolean isHave = tok.equals("has") || tok.equals("had") || tok.equals("have");
                boolean isDo = tok.equals("do") || tok.equals("does") || tok.equals("did");
                
                boolean parentIsNPorPP = false;
                boolean eligible = true;
                if (parent.getParent() != null)
                {
                    String parentTag = parent.getParent().getTag();
                    if ((TagSetUtils.getPTB2SynTagCode(parentTag) == 113) || 
                        (TagSetUtils.getPTB2SynTagCode(parentTag) == 115))
                    {                    
                        parentIsNPorPP = true;
                    }   
                    
                    if (isHave)
                    {
                        // in such a situation, the last VP verb as main verb. "I have gone"
                        Node pop = parent.getParent();
                        // getLastVPInChain returns null for a one-child VP, so only a branching
                        // parent with a VP below can disqualify the have form.
                        if (TagSetUtils.getPTB2SynTagCode(parentTag) == 121)
                        {

                            if (getLastVPInChain(pop) != null)
                            {
                                eligible = false;
                            }                        
                            else if (pop.getChildren().size() == 2 &&
                                     pop.findDescendantByTag("S") != null)
                            {
                                eligible = false;
                            }
                        }
                    }
                    else if (isDo)
                    {
                        // in such a situation, use the last VP verb as main verb. "I do go"
                        Node pop = parent.getParent();
                        if (TagSetUtils.getPTB2SynTagCode(parentTag) == 121)
                        {

                            if (getLastVPInChain(pop) != null)
                            {
                                eligible = false;
                            }                        

                        }
                    }
                }

                if (isVBG(parent.getTag()))
                {
                    if (!parentIsNPorPP && eligible)
                    {
                        boolean hasParticiple = hasParticiple(parent);

                        if (!hasParticiple)
                        {
                            verbNodeList.add(parent);
                        }                         
                    }    
                }
                else
                {

                    if (!parentIsNPorPP && eligible)
                    {
                        boolean hasParticiple = hasParticiple(parent);

                        if (!hasParticiple)
                        {                            
                            verbNodeList.add(parent);
                        }
                    }
                }   
            }
        }
        
        
        List<Node> children = parent.getChildren();
        Iterator<Node> iter = children.iterator();
        while (iter.hasNext())
        {
            Node child = iter.next();
            
            findVerbs(child, verbNodeList);
        }
    }

    /**
     * Examines the first node that the parent's getChildren2Left returns for this verb; the verb
     * must have a parent.
     */
    private static boolean hasParticiple(Node parent)
    {
        List<Node> children2Left = parent.getParent().getChildren2Left(parent);
        if (children2Left != null && children2Left.size() >= 1)
        {                            
            String pTag = children2Left.get(0).getTag();

            if (TagSetUtils.isParticiple(pTag))
            {
                return  true;
            }                   
        }   
        
        return false;
    }
    
    /**
     * Returns null for a node with one child. Otherwise it takes the VP found by
     * findDescendantByTag and keeps moving to the VP found beneath it while the current VP has at
     * most one child. It stops at a VP with several children or with no VP below and returns that
     * VP, or null when none was found.
     */
    public static Node getLastVPInChain(Node vpNode)
    {
        if ((vpNode.getChildren().size() == 1))
        {
            return null;
        }
        else
        {
            Node childVPNode = vpNode.findDescendantByTag("VP");
            while (childVPNode != null)
            {
                Node vp = childVPNode.findDescendantByTag("VP");
                if (vp != null)
                {
                    if (!childVPNode.hasChildren() || 
                        childVPNode.getChildren().size() == 1)
                    {
                        childVPNode = vp;                
                    }
                    else
                    {
                        // it's not like have +infinitive
                        break;                    
                    }                    
                }
                else
                {
                    break;
                }
            }
            
            return childVPNode;
        }
    }
    
    /**
     * Collects every node with a verb tag, with none of findVerbs' exclusions.
     */
    public static void findVerbsPerfectParse(Node parent, List<Node> verbNodeList)
    {
        if ((parent != null) && SRLUtils.isVerb(parent.getTag()))
        {
            verbNodeList.add(parent);
        }
                
        List<Node> children = parent.getChildren();
        Iterator<Node> iter = children.iterator();
        while (iter.hasNext())
        {
            Node child = iter.next();
            
            findVerbsPerfectParse(child, verbNodeList);
        }
    }
    
    
    
    /**
     * Copies from an index XML file the sentences whose lu names a listed predicate and whose
     * frame is listed for it, writing them to a new index file grouped by document. Each line of
     * the predicate file must look like "predicate: frame1, frame2", and the colon is required.
     * Sentences are cloned, so the loaded input tree is not modified.
     */
    public static void extractSentencesWithPredicates(String indexXMLFile, 
                                                      String allowedPredicateFrameFile, 
                                                      String newIndexXMLFile) throws Exception
    {
        String[] lines = FileUtils.readLines(allowedPredicateFrameFile, true, CharSetEncoding.LATIN1);
        Map<String, Set<String>> predicateFrameMap  = new HashMap<String, Set<String>>();
        Set<String> allowedFrameSet = new HashSet<String>(17);
        
        for (String line : lines)
        {
            int idx = line.indexOf(':');
            String predicate = line.substring(0, idx).trim();
            String rest = line.substring(idx+1).trim();
            // Frames are split on commas with surrounding spaces ignored: "run: A, B" maps run to
            // {A, B}, and both frames also go into the overall allowed set.
            String[] frames = rest.split("\\s*,\\s*");            
            Set<String> frameSet = new HashSet<String>(7);
            predicateFrameMap.put(predicate, frameSet);              
            for (String frame : frames)
            {
                frameSet.add(frame);   
                allowedFrameSet.add(frame);
            }
        }
                        
        
        Element newRoot = new Element("index");
        
        Element rootElem = GenUtils.loadXML(indexXMLFile);
        
        Element newFileElem = new Element("file");
        
        Element fileElem = rootElem.getChild("file");
        // Only the first file element of the source supplies the xml, in and out attributes.
        newFileElem.setAttribute("xml", fileElem.getAttributeValue("xml"));
        newFileElem.setAttribute("in", fileElem.getAttributeValue("in"));
        newFileElem.setAttribute("out", fileElem.getAttributeValue("out"));
        
        Comment comment = new Comment(GenUtils.prepCreatorComment(SRLUtils.class.getName()));
        newRoot.addContent(comment);
        newRoot.addContent(newFileElem);
        
        SentenceElementIterator iter = new SentenceElementIterator(rootElem);
        
        int curDocIdx  = -1;
        Element docElem = null;
        
        while (iter.hasNext())
        {
            Element stElem = iter.nextStElem();
            
            String predicate = stElem.getAttributeValue("lu");
            // Removes the first ".v", so run.v becomes run before the map lookup.
            predicate = predicate.replaceFirst("\\.v", "");
            if (!predicateFrameMap.containsKey(predicate))
            {
                continue;
            }
            
            Set<String> frameSet = predicateFrameMap.get(predicate);
                       
            // Only use the allowed frames             
            if (!allowedFrameSet.isEmpty())
            {
                // Sentences without a frame attribute are dropped whenever any frames are known,
                // and the frame must be listed for this very predicate to pass.
                if (stElem.getAttribute("frame") != null)
                {
                    String frame = stElem.getAttributeValue("frame");
                    if (!frameSet.contains(frame))
                    {
                        System.out.println("Skipping frame: " + frame + " for predicate " + predicate);
                        continue;
                    }
                            
                    
                    if (!allowedFrameSet.contains(frame))
                    {
                        System.out.println("Skipping frame: " + frame);
                        continue;
                    }
                }
                else
                    continue;
            }
                        
            // A new document element starts whenever the iterator's document index changes, so
            // sentences of one document stay together as long as they arrive consecutively.
            if (iter.getCurDocIdx() != curDocIdx)
            {
                curDocIdx = iter.getCurDocIdx();
                docElem = new Element("document");
                docElem.setAttribute("idx", String.valueOf(curDocIdx));
                newFileElem.addContent(docElem);
            }
            
            // Cloning detaches the sentence from the source document so it can be added under the
            // new one.
            Element newStElem = (Element) stElem.clone();
            docElem.addContent(newStElem);   
            
        }
        
        GenUtils.saveXML(newRoot, newIndexXMLFile);
    }
    
    
    /**
     * Selects sentences by the verbs found in their parse, not by their lu attribute. Each
     * sentence's pt text is parsed, findVerbs collects candidate verbs, and containedPredicates
     * keeps the listed infinitives. With onlyLabeledOnes, only sentences that have a frame and no
     * valid attribute are copied, once each; otherwise one copy per matched predicate is written
     * with lu set to "predicate.v". allowedFramesFile may be null to accept any frame.
     */
    public static void extractSentencesWithPredicates(String indexXMLFile, 
                                                  String allowedPredicateFile, 
                                                  String newIndexXMLFile,
                                                  boolean onlyLabeledOnes,
                                                  String allowedFramesFile) throws Exception
    {
        String[] predicates = FileUtils.readLines(allowedPredicateFile, true, CharSetEncoding.LATIN1);
        
        Set<String> predicateSet = new HashSet<String>();
        
        for (String predicate : predicates)
        {
            predicateSet.add(predicate);
        }       
        
        Set<String> allowedFramesSet = new HashSet<String>();
        
        if (allowedFramesFile != null)
        {
            String[] frames = FileUtils.readLines(allowedFramesFile, true, CharSetEncoding.LATIN1);
            for (String frame : frames)
            {
                allowedFramesSet.add(frame);   
            }
        }
               
        
        // Opens a database-backed lemmanizer through prepLemmanizer, so nlp.properties must be
        // available.
        ILemmanizer lemmanizer = prepLemmanizer();
        
        Element newRoot = new Element("index");
        
        Element rootElem = GenUtils.loadXML(indexXMLFile);
        
        Element newFileElem = new Element("file");
        
        Element fileElem = rootElem.getChild("file");
        newFileElem.setAttribute("xml", fileElem.getAttributeValue("xml"));
        newFileElem.setAttribute("in", fileElem.getAttributeValue("in"));
        newFileElem.setAttribute("out", fileElem.getAttributeValue("out"));
        
        Comment comment = new Comment(GenUtils.prepCreatorComment(SRLUtils.class.getName()));
        newRoot.addContent(comment);
        newRoot.addContent(newFileElem);
        
        SentenceElementIterator iter = new SentenceElementIterator(rootElem);
        
        List<Node> verbNodeList = new ArrayList<Node>();
        int curDocIdx  = -1;
        Element docElem = null;
        
        while (iter.hasNext())
        {
            Element stElem = iter.nextStElem();
            String ptStr = stElem.getChildTextTrim("pt");

            // Only use the allowed frames             
            if (!allowedFramesSet.isEmpty())
            {
                if (stElem.getAttribute("frame") != null)
                {
                    String frame = stElem.getAttributeValue("frame");
                    if (!allowedFramesSet.contains(frame))
                    {
                        System.out.println("Skipping frame: " + frame);
                        continue;
                    }
                }
                else
                    continue;
            }
            
            Node rootNode = ParseTreeManager.asParseTree(ptStr);
            // The verb list is reused across sentences and must be cleared before each parse.
            verbNodeList.clear();
            findVerbs(rootNode, verbNodeList);
            
            List<String> matchedPredicates = containedPredicates(verbNodeList, predicateSet, lemmanizer);
            if (!matchedPredicates.isEmpty())
            {
                // A sentence counts as labelled when it has a frame attribute and no valid
                // attribute; others are skipped before any document element is created for them.
                if (onlyLabeledOnes &&
                    (stElem.getAttribute("frame") == null || stElem.getAttribute("valid") != null))
                        continue;                
             
                if (iter.getCurDocIdx() != curDocIdx)
                {
                    curDocIdx = iter.getCurDocIdx();
                    docElem = new Element("document");
                    docElem.setAttribute("idx", String.valueOf(curDocIdx));
                    newFileElem.addContent(docElem);
                }
                
                if (onlyLabeledOnes)
                {
                    Element newStElem = (Element) stElem.clone();
                    if (docElem != null)
                        docElem.addContent(newStElem);
                }
                else
                {
                    // Counts repeats of a predicate within one sentence. The first copy gets no
                    // place attribute, and each later copy gets the counter value after incr() on
                    // a counter created at 0.
                    Map<String, MutableInt> uniqMap = new HashMap<String, MutableInt>();
                    for (Iterator<?> iter2 = matchedPredicates.iterator(); iter2.hasNext();)
                    {
                        String predicate = (String) iter2.next();
                        Element newStElem = (Element) stElem.clone();

                        newStElem.setAttribute("lu", predicate+".v");

                        // Multiple predicates could occur within a sentence
                        // Make sure each of these sentences is separated
                        if (uniqMap.containsKey(predicate))
                        {
                            MutableInt mi = uniqMap.get(predicate);
                            mi.incr();

                            newStElem.setAttribute("place", String.valueOf(mi.getValue()));
                        }
                        else 
                            uniqMap.put(predicate, new MutableInt(0));

                        if (docElem != null)
                            docElem.addContent(newStElem);   
                    }
                }
            }
         
            
        }
        
        GenUtils.saveXML(newRoot, newIndexXMLFile);
    }
    

    /**
     * Returns true as soon as any verb's lowercased infinitive is in predicateSet. Verbs without a
     * record are logged to stderr and skipped.
     */
    public static boolean containsVerb(List<Node> verbNodeList,
                                       Set<String> predicateSet,
                                       ILemmanizer lemmanizer) throws Exception
    {
        Iterator<Node> iter = verbNodeList.iterator();
        while (iter.hasNext())
        {
            Node vn = iter.next();
            TermMorphRecord tmr = lemmanizer.getInfinitive(vn.getToken().toLowerCase());
            if (tmr != null)
            {
                if (predicateSet.contains(tmr.getBaseWord()))
                    return true;
            }
            else
            {
                System.err.println("No infinitive for " + vn.getToken());
            }
        }
        
        return false;
    }   
    
    
    /**
     * Like containsVerb, but returns every matching infinitive in verb order, duplicates included,
     * which lets the caller write one sentence copy per occurrence.
     */
    public static List<String> containedPredicates(List<Node> verbNodeList,
                                                   Set<String> predicateSet,
                                                   ILemmanizer lemmanizer) throws Exception
    {
        List<String> matchedPredicates = new ArrayList<String>(1);
        int cnt = verbNodeList.size();
        for (int i = 0; i < cnt; ++i)
        {
            Node vn = verbNodeList.get(i);
            TermMorphRecord tmr = lemmanizer.getInfinitive(vn.getToken().toLowerCase());
            if (tmr != null)
            {
                if (predicateSet.contains(tmr.getBaseWord()))
                    matchedPredicates.add(tmr.getBaseWord());
            }
            else
            {
                System.err.println("No infinitive for " + vn.getToken());
            }
        }        
        
        return matchedPredicates;
    }
    
    /**
     * Snapshot of the colors; the order follows the HashMap and is not fixed.
     */
    public static List<Color> getFEColors()
    {
        return new ArrayList<Color>(colorMap.values());
    }
    
    /**
     * Reverse lookup that gives null for colors not in the map; for Color.darkGray only one of its
     * two names can come back.
     */
    public static String getColorName(Color color)
    {
        return invColorMap.get(color);
    }
    
    /**
     * Returns the shared map itself, not a copy, so a caller's changes affect toColor, getFEColors
     * and getFEColorNames; invColorMap is not updated by them.
     */
    public static Map<String, Color> getColorMap()
    {
        return colorMap;
    }
    
    /**
     * Snapshot of the color names in HashMap order.
     */
    public static List<String> getFEColorNames()
    {
        return new ArrayList<String>(colorMap.keySet());
    }
    
    /**
     * Exact, case-sensitive name lookup; unknown names give null.
     */
    public static Color toColor(String colorStr)
    {
        return colorMap.get(colorStr);
    }
    
    /**
     * Finds the phrase head with the HeadWordDeterminer and returns its text, lemmatized when a
     * lemmanizer is given. A head whose text contains a space is asked for its own head once more.
     * Returns null when no head is found; when the second head lookup fails, the multi-word text
     * is returned without lemmatization.
     */
    public static String getHeadWord(Node phraseRoot, 
                                        HeadWordDeterminer hwd,
                                        ILemmanizer lemmanizer) throws Exception
    {
        Node phraseHead = hwd.findHead(phraseRoot);
        if (phraseHead == null)
            return null;
        
        String phraseHeadStr = toPhrase(phraseHead);
        // Starts as the raw head text, so there is a value to return when lemmatization is
        // skipped.
        String phraseLemma = phraseHeadStr;
        
        if (phraseHeadStr.indexOf(' ') != -1)
        {
            Node phraseHead2 = hwd.findHead(phraseHead);
            if (phraseHead2 != null)
            {
                phraseHead = phraseHead2;
                phraseHeadStr = toPhrase(phraseHead).trim();
                if (lemmanizer != null)
                    phraseLemma = findLemma(phraseHeadStr.toLowerCase(), 
                                            phraseHead.getTag(), lemmanizer);
            }
        }
        else
        {
            if (lemmanizer != null)
                phraseLemma = findLemma(phraseHeadStr.toLowerCase(), 
                                        phraseHead.getTag(), lemmanizer);
        }
        
        if (lemmanizer == null)
            return phraseHeadStr;
        else
        {
            return phraseLemma;
        }                                
    }
    
    /**
     * Derives a content word for the phrase. It gets the head from the HeadWordDeterminer, refined
     * once if it is multi-word, then calls detectContentWordNode and falls back to the head. The
     * node's token, or its flattened text, is used, and multi-word text is narrowed again with
     * findHead. With a lemmanizer the lowercased lemma is returned; without one the word keeps its
     * case.
     */
    public static String getContentWord(Node phraseRoot, 
                                        HeadWordDeterminer hwd,
                                        ILemmanizer lemmanizer) throws Exception
    {
        Node phraseHead = hwd.findHead(phraseRoot);
        if (phraseHead == null)
            return null;
        
        String phraseHeadStr = toPhrase(phraseHead);
        
        if (phraseHeadStr.indexOf(' ') != -1)
        {
            Node phraseHead2 = hwd.findHead(phraseHead);
            if (phraseHead2 != null)
            {
                phraseHead = phraseHead2;
            }
        }
        Node contentNode = detectContentWordNode(phraseRoot, phraseHead);
        if (contentNode == null)
            contentNode = phraseHead;
        // A leaf supplies its token; an inner node is flattened with toPhrase, which may give
        // several words.
        String contentWord = contentNode.getToken() != null ? contentNode.getToken() : toPhrase(contentNode);
        
        if (contentWord == null)
            throw new RuntimeException("CW  null for phrase " + toPhrase(phraseRoot) +
                                        "\n - " + contentNode.toString());

        assert contentWord != null;
        
        String lemma2 = contentWord.toLowerCase();
        // Multi-word content is narrowed once more; if findHead gives null, the lowercased
        // multi-word text stays as the lemma.
        if (contentWord.indexOf(' ') != -1)
        {
            contentNode = hwd.findHead(contentNode);
            if (contentNode != null)
            {
                contentWord = toPhrase(contentNode).trim();
                if (lemmanizer != null)
                    lemma2 = findLemma(contentWord.toLowerCase(), 
                                       contentNode.getTag(), lemmanizer);
            }
        }
        else
        {
            if (lemmanizer != null)
            {
                lemma2 = findLemma(contentWord.toLowerCase(), 
                                   contentNode.getTag(), lemmanizer);
            }
        }
        
        if (lemmanizer != null)
            contentWord = lemma2;
        
        return contentWord;
    }
        
    /**
     * Adds every code-113 node in preorder, including ones nested inside other code-113 nodes; a
     * null start adds nothing.
     */
    public static void findNounPhrases(Node parent, List<Node> npList)
    {        
        if (parent != null)
        {
            if (TagSetUtils.getPTB2SynTagCode(parent.getTag()) == 113)
            {
                npList.add(parent);
            }

            if (parent.hasChildren())
            {
                for (Node child : parent.getChildren())
                {
                    findNounPhrases(child, npList);
                }               
            }
        }
    }
}
