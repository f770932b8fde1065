package dorvefen.nlp.common;

import dorvefen.nlp.common.util.TagSetUtils;

import gnu.trove.TIntIntHashMap;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Determines the head word of a constituent
 */
public class HeadWordDeterminer implements PTB2SyntacticLabelSet, POSTagSet {

    //=====================================================
    // instance variables
    //=====================================================
    Map<String, HeadRule> ruleMap;
    boolean verbose;
    

    public HeadWordDeterminer() {
        ruleMap = new HashMap<String, HeadRule>();
        verbose = false;
    }
    
    /**
     * Initialize the Collins parser rule set
     */
    public void initialize() {
        HeadRule hr = new HeadRule(ADJP, true, new int[]{13, QP, 12, 38, ADVP, 7, 30, 29, ADJP, 8, NP, 9, 3, 5, 21, 22, SBAR, 20});
        ruleMap.put("ADJP", hr);

        hr = new HeadRule(ADVP, false, new int[]{20, 21, 22, 5, ADVP, 25, 2, 8, 7, 6, NP, 9, 12});
        ruleMap.put("ADVP", hr);
        
        hr = new HeadRule(CONJP, false, new int[]{1, 20, 6});
        ruleMap.put("CONJP", hr);

        hr = new HeadRule(LST, false, new int[]{10, 41});
        ruleMap.put("LST", hr);

        hr = new HeadRule(NAC, true, new int[]{12, 13, 14, 15, NP, NAC, 4, 38, 2, QP, 18, 29, 7, 9, 8, ADJP, 5});
        ruleMap.put("NAC", hr);

        hr = new HeadRule(PP, false, new int[]{6, 25, 29, 30, 23, 5});
        ruleMap.put("PP", hr);

        hr = new HeadRule(PRT, false, new int[]{23});
        ruleMap.put("PRT", hr);

        hr = new HeadRule(QP, true, new int[]{38, 6, 13, 12, 7, 20, 3, 2, QP, 8, 9});
        ruleMap.put("QP", hr);
        
        hr = new HeadRule(RRC, false, new int[]{VP, NP, ADVP, ADJP, PP});
        ruleMap.put("RRC", hr);
        
        hr = new HeadRule(S, true, new int[]{25, 6, VP, S, SBAR, ADJP, UCP, NP});
        ruleMap.put("S", hr);

        hr = new HeadRule(SBAR, true, new int[]{WHNP, WHPP, WHADVP, WHADJP, 6, 3, S, SQ, SINV, SBAR, FRAG});
        ruleMap.put("SBAR", hr);

        hr = new HeadRule(SBARQ, true, new int[]{SQ, S, SINV, SBARQ, FRAG});
        ruleMap.put("SBARQ", hr);

        hr = new HeadRule(SINV, true, new int[]{32, 28, 31, 27, 11, VP, S, SINV, ADJP, NP});
        ruleMap.put("SINV", hr);
 
        hr = new HeadRule(SQ, true, new int[]{32, 28, 31, 27, 11, VP, SQ});
        ruleMap.put("SQ", hr);

        hr = new HeadRule(VP, true, new int[]{25, 28, 30, 11, 32, 27, 29, 31, VP, ADJP, 12, 13, NP});
        ruleMap.put("VP", hr);

        hr = new HeadRule(WHADJP, true, new int[]{1, 36, 7, ADJP});
        ruleMap.put("WHADJP", hr);
        
        hr = new HeadRule(WHADVP, false, new int[]{1, 36});
        ruleMap.put("WHADVP", hr);

        hr = new HeadRule(WHNP, true, new int[]{33, 35, WHADJP, WHPP, WHNP});
        ruleMap.put("WHNP", hr);

        hr = new HeadRule(WHPP, false, new int[]{6, 25, 5});
        ruleMap.put("WHPP", hr);
       
    }

    /**
     * Finds the head of the given parent node
     * @param parent the parent node
     * @return head node found
     */
    public Node findHead(Node parent) {
        // A tag with no syntactic code, such as a part-of-speech leaf, has no head to find, so
        // null is returned.
        int parentTagCode = TagSetUtils.getPTB2SynTagCode(parent.getTag());

        if (parentTagCode == 0) {
            return null;
        }

        /*** special case for parents with a single child*/
        if (!parent.hasChildren() || parent.getChildren().size() == 1) {
            // A childless node is its own head, and a single child is always the head, so no rule
            // is consulted.
            if (!parent.hasChildren()) return parent;
            return parent.getChildAt(0);
        }

        // special case with PRN nodes
        if (parentTagCode == PRN) {
            // A PRN that wraps one real constituent inside parentheses or punctuation takes that
            // constituent as its head.
            Node onlyChild = getOnlyNonParenthesisNode(parent);
            Node theChild = null;
            if (onlyChild == null) {
                for (Object o : parent.getChildren()) {
                    Node child = (Node) o;
                    // unless there's only one non-parenthesis node, preference is given to nouns & noun phrases, verb phrases, and prepositional phrases, which are those holding the primary information in a difficult entity.
                    if (TagSetUtils.isNounOrNounPhrase(child.getTag()) ||
                            child.getTag().equals("VP") ||
                            child.getTag().equals("PP")) {
                        theChild = child;
                        break;
                    }

                }

            } else {
                theChild = onlyChild;
            }
            // A PRN with several candidates but no noun, VP or PP child yields no head at all.
            if (theChild == null) return null;
            parent = theChild;
            // The tag code is recomputed so that the NP check and the rule lookup below apply to
            // the chosen child, not to PRN.
            parentTagCode = TagSetUtils.getPTB2SynTagCode(parent.getTag());
            // if this is a one child node, return it as the head
            if (!parent.hasChildren() || parent.getChildren().size() == 1) {
                if (!parent.hasChildren()) return parent;
                return parent.getChildAt(0);
            }
        }

        // special processing for NX and NP nodes ...
        if (parentTagCode == NX || parentTagCode == NP) {
            // NP and NX bypass the rule table and use the ordered scans in findNPHead.
            return findNPHead(parent.getChildren());
        }

        // Rules are keyed by the raw tag string, so a tag carrying a suffix finds no rule and
        // falls through.
        HeadRule hr = ruleMap.get(parent.getTag());
        if (hr != null) {
            if (parent.getTag().equals("VP")) {
                if (verbose) System.out.println("handling VP");
            }
            Node node = hr.findHead(parent.getChildren());
            // A phrasal head is resolved recursively until a node without a syntactic code, or a
            // leaf, is reached.
            if (TagSetUtils.getPTB2SynTagCode(node.getTag()) > 0) {
                return findHead(node);
            }
            return node;
        }
        if (TagSetUtils.getPTB2SynTagCode(parent.getTag()) == FRAG ||
                TagSetUtils.getPTB2SynTagCode(parent.getTag()) == UCP ||
                TagSetUtils.getPTB2SynTagCode(parent.getTag()) == PRN) {
            // FRAG, UCP and PRN have no entry in the table and take their rightmost child.
            return parent.getLastChild();
        }

        return null;

    }

    /**
     * If there is only one non-parenthesis and non-punctuation node (leaf or branch), then return it; otherwise return null
     * @param parent the parent node
     * @return the only non-parenthesis, non-punctuation node; null otherwise
     */
    private Node getOnlyNonParenthesisNode(Node parent) {
        Node n;
        Node theNode = null;
        for (Object aParent1 : parent.getChildren()) {
            n = (Node) aParent1;
            if (!TagSetUtils.isRightParen(n.getTag()) &&
                    !TagSetUtils.isLeftParen(n.getTag()) &&
                    !TagSetUtils.isPunctuation(n.getTag())) {
                if (theNode == null) {
                    theNode = n;
                } else {
                    return null;
                }
            }
        }
        return theNode;
    }


    /**
     * Finds the head node from the noun phrase parent node
     * @param nodesChildren the child nodes of the noun phrase
     * @return the head node among the given children
     */
    public Node findNPHead(List<Node> nodesChildren) {
        
        // Assumes a non-empty list; an empty one throws IndexOutOfBoundsException.
        Node lastNode = (Node) nodesChildren.get(nodesChildren.size() - 1);
        // if the last node's POS is POS, then return it
        if (TagSetUtils.getPOSTagCode(lastNode.getTag()) == 17) return lastNode;
        // scan from right for a node labeled NN, NNP, NNPS, NNS, NX, POS, or JJR
        int size = nodesChildren.size();
        ListIterator<Node> listIter = nodesChildren.listIterator(size);
        int tagCode;
        Node child;
        while (listIter.hasPrevious()) {
            child = listIter.previous();
            tagCode = TagSetUtils.getTagCode(child.getTag());
            // The right-to-left scan returns the rightmost match, not the match that ranks highest
            // in the list.
            if (tagCode == 12 || tagCode == 14 || tagCode == 15 || tagCode == 13 || tagCode == NX || tagCode == 17 || tagCode == 8) return child;
        }

        // if no such node is found, scan from left for an immediate NP child
        for (Object aNodesChildren : nodesChildren) {
            child = (Node) aNodesChildren;
            tagCode = TagSetUtils.getTagCode(child.getTag());
            if (tagCode == NP) {
                // An NP wrapping a single determiner carries no head noun, so the scan moves on to
                // the next NP.
                if (child.hasChildren() && child.getChildren().size() == 1 &&
                    TagSetUtils.getTagCode(child.getChildAt(0).getTag()) == 3)
                    continue;               // skip an NP wrapping a single determiner
                return child;
            }
        }

        // if no NP child is found, scan from right for a node labeled $, ADJP or PRN
        listIter = nodesChildren.listIterator(size);
        while (listIter.hasPrevious()) {
            child = listIter.previous();
            tagCode = TagSetUtils.getTagCode(child.getTag());
            if (tagCode == 38 || tagCode == ADJP || tagCode == PRN) return child;
        }

        // otherwise scan from right for a node labeled CD
        listIter = nodesChildren.listIterator(size);
        while (listIter.hasPrevious()) {
            child = listIter.previous();
            tagCode = TagSetUtils.getTagCode(child.getTag());
            if (tagCode == 2) return child;
        }

        // otherwise scan from right for a node labeled JJ, JJS, RB or QP
        listIter = nodesChildren.listIterator(size);
        while (listIter.hasPrevious()) {
            child = listIter.previous();
            tagCode = TagSetUtils.getTagCode(child.getTag());
            if (tagCode == 7 || tagCode == 9 || tagCode == 20 || tagCode == QP) return child;
        }

        // simply take the last node
        return lastNode;

    }

    //====================================================================
    // Inner classes
    //====================================================================
    /**
     * Rule for finding the head of a nonterminal
     */
    public static class HeadRule {

        //================================================
        // instance variables
        //================================================
        int parentNonTerminal;
        boolean leftDir;
        TIntIntHashMap priorityMap;

        public HeadRule(int parentNonTerminal, boolean leftDir, int[] priorityTagArr) {
            // The later assignment from the argument overrides this value.
            this.leftDir = true;
            // Each tag maps to its 1-based position in the array, so a lower value means higher
            // priority. The Trove map returns 0 for absent keys, and 0 therefore means "not
            // listed". Example: {VP, NP} gives VP=1 and NP=2.
            priorityMap = new TIntIntHashMap(11);
            for (int i = 0; i < priorityTagArr.length; i++)
                priorityMap.put(priorityTagArr[i], i+1);
            this.parentNonTerminal = parentNonTerminal;
            this.leftDir = leftDir;
        }

        /**
         * Finds the head from the given child nodes
         * @param nodesChildren The list of child nodes from which the method identifies a head
         * @return The head node of this constituent
         */
        public Node findHead(List<Node> nodesChildren) {
            if (leftDir) {  // search from left if leftDir is true
                int     minPriorityIdx = Integer.MAX_VALUE;
                int     nodeIdx = -1;
                int     tagCode;
                int     priorityIdx;
                int     i = 0;
                for (Object aNodesChildren : nodesChildren) {
                    Node child = (Node) aNodesChildren;
                    tagCode = TagSetUtils.getTagCode(child.getTag());
                    if (tagCode == 0) {  // skip punctuation; as in Collins' parser
                        i++;
                        continue;

                    }
                    priorityIdx = priorityMap.get(tagCode);
                    // The strict comparison keeps the first child met in scan order when two
                    // children share a priority.
                    if (priorityIdx > 0 && minPriorityIdx > priorityIdx) {
                        minPriorityIdx = priorityIdx;
                        nodeIdx = i;
                    }
                    i++;
                }
                if (nodeIdx != -1) {    // if found in priority list
                    // The priority list is searched over all children, not one tag at a time, so
                    // the child with the best-ranked tag wins; among equal tags, scan direction
                    // breaks the tie.
                    return nodesChildren.get(nodeIdx);
                }
                // Nothing matched, so the leftmost child is the default.
                return nodesChildren.get(0);
            } else {    // search from right if leftDir is false
                int     minPriorityIdx = Integer.MAX_VALUE;
                int     nodeIdx = -1;
                int     tagCode;
                Node    child;
                int     priorityIdx;
                // The index mirrors the iterator position so that nodeIdx refers back into the
                // list.
                int     i = nodesChildren.size() - 1;
                ListIterator<Node> iter = nodesChildren.listIterator(nodesChildren.size());
                while (iter.hasPrevious()) {
                    child = iter.previous();
                    tagCode = TagSetUtils.getTagCode(child.getTag());
                    if (tagCode == 0) {  // skip punctuation; as in Collins' parser
                        i--;
                        continue;
                    }
                    priorityIdx = priorityMap.get(tagCode);
                    if (priorityIdx > 0 && minPriorityIdx > priorityIdx) {
                        minPriorityIdx = priorityIdx;
                        nodeIdx = i;
                    }
                    i--;
                }
                if (nodeIdx != -1) {
                    return (Node) nodesChildren.get(nodeIdx);
                }
                // Even in the right-to-left search, the default is the leftmost child.
                return nodesChildren.get(0);
            }
        }

    }




}
