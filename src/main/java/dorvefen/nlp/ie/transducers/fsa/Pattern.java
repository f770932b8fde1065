package dorvefen.nlp.ie.transducers.fsa;

import dorvefen.nlp.common.DFSIterator;
import dorvefen.nlp.common.Node;
import dorvefen.nlp.common.util.TagSetUtils;
import dorvefen.util.Assertion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * A sequence of symbols that is matched against a parse tree.
 */
public class Pattern {
    protected List<AbstractSymbol> asList = new ArrayList<>();
    /** The case sensitivity of the running match, for the token peeks. */
    protected boolean caseSensitive = true;
    static int ALLOWED_NO_MATCH = -100;
    static final int MATCH = 1;
    static final int NO_MATCH = 0;

    /**
     * Collects the distinct NP parents of leaves in leaf order; once an NP is taken, all leaves
     * under it are marked seen so the same NP is not added again.
     */
    protected List<Node> getLevel1Constituents(Node ptRoot) {
	List<Node> constituents = new ArrayList<>();
	
	List<Node> leafs = ptRoot.getAllLeafNodesBelow();
	Set<Node> seenSet = new HashSet<>();
	for (Node leaf : leafs) {
	    if (seenSet.contains(leaf)) continue;
	    if (leaf.getParent().getTag().equals("NP")) {
		Node p = leaf.getParent();
		constituents.add(p);
		List<Node> leafList = p.getAllLeafNodesBelow();
		for (Node ln : leafList) {
		    seenSet.add(ln);
		}
	    }
	}
	return constituents;
    }

    /**
     * Only finds the first symbol that matches by token, and asserts that the pattern has one;
     * nothing is matched here.
     */
    void matchByAnchoring(List<Node> nodeList, int nodeIdxStart, boolean caseSensitive, Matcher m) {
	AbstractSymbol anchorSym = null;
	for (AbstractSymbol as : asList) {
	    if (isTokenMatch(as)) {
		anchorSym = as;
		break;
	    }
	}
	Assertion.assertNotNull(anchorSym);
    }

    /**
     * Matches a Pattern against a parse tree, returning a list of zero
     * or more Matcher objects.
     *
     * @param ptRoot The root node of the parse tree
     * @param caseSensitive If true, token matching between the Pattern
     *        object and the parse tree is case-sensitive
     * @return A list of Matcher objects
     */
    public List<Matcher> matchAll(Node ptRoot, boolean caseSensitive) {
	// Matches are gathered left to right; each search starts one node past the end of the previous
	// match, and the loop stops at the first search that finds nothing.
	Matcher firstM = match(ptRoot, 0, caseSensitive);
	if (firstM == null) {
	  // If there is no match at all, the result is an empty list, not null.
	  return new ArrayList<Matcher>(0);
	}
	List<Matcher> mList = new ArrayList<Matcher>(1);
	mList.add(firstM);
	int nodeIdxStart = firstM.getEndNodeIdx() + 1;
	while (true) {
	    Matcher m = match(ptRoot, nodeIdxStart, caseSensitive);
	    if (m == null) break;
	    mList.add(m);
	    nodeIdxStart = m.getEndNodeIdx() + 1;
	}
	return mList;
    }

    /**
     * Matches a Pattern against a parse tree, returning a single
     * Matcher object.
     *
     * @param ptRoot The root node of the parse tree
     * @param caseSensitive If true, token matching between the Pattern
     *        object and the parse tree is case-sensitive
     * @return A Matcher object
     */
    public Matcher match(Node ptRoot, boolean caseSensitive) {
	return match(ptRoot, 0, caseSensitive);
    }

    /**
     * Matches a Pattern against a parse tree, returning a single
     * Matcher object.
     *
     * @param ptRoot The root node of the parse tree
     * @param nodeIdxStart The node index on which to start the match
     *        operation
     * @param caseSensitive If true, token matching between the Pattern
     *        object and the parse tree is case-sensitive
     * @return A Matcher object
     */
    public Matcher match(Node ptRoot, int nodeIdxStart, boolean caseSensitive) {
	this.caseSensitive = caseSensitive;
	Matcher m = null;
	m = new Matcher();
	// The tree is flattened in DFS order, so node indexes in every MatchState and MatchInfo point
	// into this list. matches rebuilds the same list in the same way.
	List<Node> nodeList = new ArrayList<>();
	DFSIterator it = new DFSIterator(ptRoot);
	while (it.hasNext()) {
	    nodeList.add(it.next());
	}

	// A start index at or past the end of the list means there is nothing left to match, which
	// ends the matchAll loop.
	if (nodeIdxStart >= nodeList.size()) {
	    return null;
	}
	boolean foundMatch = false;
	int nodeIdx = nodeIdxStart;

	// allow pattern to match at multiple locations in the nodelist; continue to
	// iterate over the nodelist until the whole pattern matched or the whole
	// nodeList is exhausted
	//
	MatchState ms = null;
	// Each pass tries the whole pattern from nodeIdx; on failure nodeIdx moves forward and the
	// symbols are retried from the first, so the search ends on the first full match or when
	// nodeIdx reaches nodeList.size().
	while (!foundMatch && nodeIdx < nodeList.size()) {
	    int idx = 0;
	    ms = new MatchState();
	    ms.nodeListIdx = nodeIdx;
	    // true when the first symbol succeeded without matching a node (optional or wildcard)
	    boolean firstMatchedNothing = false;
	    while (idx < asList.size()) {
		AbstractSymbol sym = asList.get(idx);
		int nextSymIdx = -1;
		if (idx+1 < asList.size()) {
		    nextSymIdx = idx+1;
		}
		handleSymbol(nodeList, ms, sym, nextSymIdx, idx==0, caseSensitive);
		if (idx == 0 && ms.success) {
		    // After the first symbol matches, nodeIdx jumps to where it actually matched, so a
		    // later failure resumes one node past that point, not past the old start.
		    if (ms.curMatchStartIdx >= 0) {
			nodeIdx = ms.curMatchStartIdx;
		    }
		    else {
			firstMatchedNothing = true;
		    }
		}
		if (ms.success) {
		    idx++;
		    continue;
		}
		else {
		    // no match for $sym on this particular start position in nodeList
		    foundMatch = false;
		    // A failure while nodeIdx is still 0 ends the whole search with no match, unless the
		    // first symbol matched nothing; then the later start positions are tried.
		    if (nodeIdx == 0 && !firstMatchedNothing) {
			return null;
		    }

		    // there are 2 cases to consider:
		    // 1. The first symbol $sym is not a group symbol.
		    // 2. The first symbol $sym is a group symbol. A group
		    //    is a special case because it has no match at the
		    //    token level. We need look inside the group for
		    //    tokens, and then process the next array element
		    //    in asList. The START of the match sequence is
		    //    the first match WITHIN the group. So, for
		    //    example, if asList looks like 'NSP NSP ADJ NSG
		    //    NSG' - the correct nodeList index start to
		    //    search to match is index 2 ADJ, not index 0 NSP
		    //    (because an entire group will usually match
		    //    NOTHING at the token level).
		    //
		    if (asList.get(0) instanceof GroupSymbol) {
			// matchStartIdx stays -1 until some symbol matches, so this only moves the retry point
			// when a symbol inside the leading group matched.
			if (ms.matchStartIdx >= 0) { // at least one match inside group found?
			    nodeIdx = ms.matchStartIdx;
			}
		    }

		    // Always advance by at least one node so the outer loop cannot retry the same start
		    // position forever.
		    nodeIdx++;
		    break;
		}
	    }
	    // ms.success is still true only when every symbol in asList was handled without failure.
	    if (ms.success) {
		foundMatch = true;
	    }
	}
	if (!foundMatch || ms.matchStartIdx < 0) {
	    // no match found, can return null
	    return null;
	}

	// The span over all captured groups is worked out here, but the Matcher below takes its start
	// and end from ms.matchStartIdx and ms.matchEndIdx.
	int minStartIdx = Integer.MAX_VALUE;
	int maxEndIdx = -1;

	// ok, we found a match, so need to extract the various group information
	// first, create the overall start and end (this is the overall starting
	// node idx in the nodeList for the matched sequence and the overall
	// ending node idx in the nodeList for the matched sequence)
	//
	
	int i = 1;
	// Group numbers start at 1 and follow the order in which capturing groups were pushed onto
	// groupList. A group whose text is empty is skipped, but its number is still used up, so later
	// groups keep their numbers.
	for (GroupState gs : ms.groupList) {
	    if (gs.startIdx < minStartIdx) {
		minStartIdx = gs.startIdx;
	    }
	    if (gs.endIdx > maxEndIdx) {
		maxEndIdx = gs.endIdx;
	    }
	    String groupText = getTokenSequence(gs, nodeList);
	    if (groupText != null && groupText.length() > 0) {
		Group group = new Group(groupText, nodeList.get(gs.startIdx), nodeList.get(gs.endIdx));
		if (gs.paramMap != null) {
		    group.setParamMap(gs.paramMap);
		}
		m.addGroup(i, group);
	    }
	    i++;
	}

	// matchStartIdx and matchEndIdx are node indexes into the DFS list, so the matched text runs
	// from the first matched node to the last one, inclusive.
	m.setMatchedText(getTokenSequence(ms.matchStartIdx, ms.matchEndIdx, nodeList));
	m.setStartNode(nodeList.get(ms.matchStartIdx));
	m.setEndNode(nodeList.get(ms.matchEndIdx));
	// matchAll resumes at this index plus one, so successive matches never overlap.
	m.setEndNodeIdx(ms.matchEndIdx);

	return m;
    }

    /**
     * Joins the tokens under a group's node span, from startIdx to endIdx inclusive.
     */
    protected String getTokenSequence(GroupState gs, List<Node> nodeList) {
	return getTokenSequence(gs.startIdx, gs.endIdx, nodeList);
    }

    /**
     * Leaf nodes add their own token. A non-leaf node adds its whole subtree only when it is the
     * last node in the range, because the subtrees of earlier non-leaf nodes are already made up
     * of the leaves that follow them in DFS order. For example, for [NP, the, cat] with range 1..2
     * the result is "the cat".
     */
    protected String getTokenSequence(int startIdx, int endIdx, List<Node> nodeList) {
	StringBuilder sb = new StringBuilder();
	for (int i = startIdx; i <= endIdx; i++) {
	    Node n = nodeList.get(i);
	    if (!n.hasChildren()) {
		sb.append(n.getToken()).append(' ');
	    }
	    else {
		if (i == endIdx) {
		    sb.append(toTokenSequence(n));
		}
	    }
	}
	return(sb.toString().trim());
    }

    /**
     * Walks down through a chain of children that share the root's tag and collects the tokens
     * below the deepest such node. For (NP (NP a b)), the tokens are taken from the inner NP.
     */
    public static String toTokenSequence(Node root) {
	StringBuilder sb = new StringBuilder(100);
	Node n = root;
	String tag = n.getTag();
	while (true) {
	    if (n.getTag().equals(tag) && n.hasChildren()) {
		// see if it has a child with the same tag...
		boolean found = false;
		for (Node child : n.getChildren()) {
		    if (child.getTag().equals(tag)) {
			n = child;
			found = true;
			break;
		    }
		}
		if (!found) break;
	    }
	    else {
		break;
	    }
	}
	toTokenSequence(n, sb);
	return(sb.toString().trim());
    }

    /**
     * Appends the leaf tokens below parent in child order, each followed by a space; callers trim
     * the trailing space.
     */
    protected static void toTokenSequence(Node parent, StringBuilder sb) {
	if (!parent.hasChildren()) {
	    sb.append(parent.getToken()).append(' ');
	}
	else {
	    for (Node child : parent.getChildren()) {
		toTokenSequence(child, sb);
	    }
	}
    }

    /**
     * Matches one top-level or nested symbol, starting at ms.nodeListIdx, and reports failure by
     * setting ms.success to false. Each group pushes a GroupState, and that state is popped at the
     * end so its endIdx can be recorded.
     */
    protected void handleSymbol(List<Node> nodeList, MatchState ms, AbstractSymbol sym, int nextSymIdx, boolean firstSym, boolean caseSensitive) {
	int card = sym.cardinality;

	if (sym instanceof GroupSymbol) {
	    GroupSymbol gs = (GroupSymbol)sym;

	    // keep track of the steps we took to match this group,
	    // so that we can back up on failures
	    GroupState gstate = new GroupState();
	    gstate.startIdx = ms.nodeListIdx;
	    gstate.nonCapturing = gs.nonCapturing;
	    if (gs.pgMap != null) {
		gstate.setParamMap(gs.pgMap);
	    }
	    // The stack tracks the innermost open group so its start and end can be updated; only
	    // capturing groups are also added to groupList, which sets their numbering.
	    ms.gstack.push(gstate); // for finding state change info
	    if (!gs.nonCapturing) {
		ms.groupList.add(gstate); // for match ordering
	    }
	    boolean first = true;
	    for (int i = 0; i < gs.getList().size(); i++) {
		AbstractSymbol s = gs.getList().get(i);
		AbstractSymbol nextS = null;
		if (i+1 < gs.getList().size()) {
		    nextS = gs.getList().get(i+1);
		}

		if (s instanceof Symbol) {
		    int rc = (s.tokCode == 503 && nextS != null)
			? handleWildcard(nodeList, ms, (Symbol)s, gs.getList(), i+1)
			: handleSymbol(nodeList, ms, (Symbol)s, s.cardinality, nextSymIdx, firstSym, caseSensitive);
		    if (rc == -1) {
			// When a symbol inside an optional group (card is the group's own cardinality) is
			// missing, the whole group is skipped: its state is removed from both the stack and
			// groupList, and ms.success is left true.
			if (card == AbstractSymbol.ZERO_OR_ONE || 
			    card == AbstractSymbol.ZERO_OR_MORE) { // ignore missing symbol?
			    GroupState g1 = ms.gstack.pop();
			    if (!g1.nonCapturing) {
				ms.groupList.remove(ms.groupList.size()-1);
			    }
			    return;
			}
			ms.success = false;
			return;
		    }
		    if (rc == ALLOWED_NO_MATCH) continue;
		    // A single-node match where the start, the end and the current position are all equal
		    // would leave the position on the node that was already used, so it is moved forward
		    // by one.
		    if (ms.curMatchStartIdx == ms.matchEndIdx && ms.matchEndIdx == ms.nodeListIdx) {
			// this is a hack: if there is a single match on the symbol, then it looks wrong
			ms.nodeListIdx++;
		    }
		    // Only the first symbol in the group resets the group start, so the group begins at
		    // its first real match and not where the search began.
		    if (first) {
			GroupState gs2 = ms.gstack.peek();
			
			// match starting point inside group
			
			gs2.startIdx = ms.curMatchStartIdx;
		    }
		}
		else if (s instanceof GroupSymbol) {
		    handleSymbol(nodeList, ms, s, nextSymIdx, firstSym, caseSensitive);
		}
		else if (s instanceof AlternationSymbol) {
		    // $ALT_SYM match
		    int rc = handleAlternationSymbol(nodeList, ms, (AlternationSymbol)s, s.cardinality, firstSym, caseSensitive);
		    if (rc == -1) {
			if (card == AbstractSymbol.ZERO_OR_ONE || 
			    card == AbstractSymbol.ZERO_OR_MORE) { // ignore missing symbol?
			    GroupState g1 = ms.gstack.pop();
			    if (!g1.nonCapturing) {
				ms.groupList.remove(ms.groupList.size()-1);
			    }
			    return;
			}
			ms.success = false;
			return;
		    }
		    if (rc == ALLOWED_NO_MATCH) continue;
		    if (first) {
			GroupState gs2 = ms.gstack.peek();
			
			// match starting point inside group
			
			gs2.startIdx = ms.curMatchStartIdx;
		    }
		}
		first = false;
	    }
	}
	else if (sym instanceof Symbol) {
	    int rc = handleSymbol(nodeList, ms, (Symbol)sym, card, nextSymIdx, firstSym, caseSensitive);
	    if (rc == -1) {
		ms.success = false;
		return;
	    }
	}
	else if (sym instanceof AlternationSymbol) {
	    // $ALT_SYM match
	    int rc = handleAlternationSymbol(nodeList, ms, (AlternationSymbol)sym, card, firstSym, caseSensitive);
	    if (rc == -1) {
		ms.success = false;
		return;
	    }
	}
	
	// The group's end is the last matched node at the time the group finishes; this pop pairs with
	// the push at the start of group handling.
	if (ms.nodeListIdx != -1 && !ms.gstack.isEmpty()) {
	    // update end of group
	    GroupState gs = ms.gstack.pop();
	    gs.endIdx = ms.matchEndIdx;
	}
	
    }

    /**
     * A symbol counts as a token match unless it is a wildcard (tokCode 503) or its value is a
     * known tag code. For an alternation, any alternate that is a wildcard or a tag disqualifies
     * the whole alternation.
     */
    protected boolean isTokenMatch(AbstractSymbol s) {	
	if (s instanceof AlternationSymbol) {
	    AlternationSymbol as = (AlternationSymbol)s;
	    for (Symbol sym : as.alternates) {
		if (sym.tokCode == 503) return false;
		int tc = TagSetUtils.getTagCode(sym.value);
		if (tc > 0) return false;
	    }
	}
	else if (s instanceof Symbol) {
	    Symbol sym = (Symbol)s;
	    if (sym.tokCode == 503) return false;
	    int tc = TagSetUtils.getTagCode(sym.value);
	    if (tc > 0) return false;	    
	}
	return true;
    }

    /**
     * Returns -1 when a required symbol is missing, ALLOWED_NO_MATCH (-100) when an optional
     * symbol is missing and nothing moves, and otherwise the end index of the match, after moving
     * ms.nodeListIdx past it.
     */
    protected int handleSymbol(List<Node> nodeList, MatchState ms, Symbol s, int card, int nextSymIdx, boolean firstSymbol, boolean caseSensitive) {
	// token code 503 marks a wildcard symbol
	if (s.tokCode == 503) {
	    return handleWildcard(nodeList, ms, s, nextSymIdx);
	}
	else {
	    // determine symbol type: token or part-of-speech?
	    int tc = TagSetUtils.getTagCode(s.value);
	    // A value with no positive tag code is treated as a literal token; otherwise it is matched
	    // against node tags.
	    if (tc <= 0) {
		// look for token in current node
		MatchInfo mi = matchByToken(s, ms.nodeListIdx, nodeList, firstSymbol, caseSensitive);
		if (mi == null && (card == AbstractSymbol.ONE || 
				   card == AbstractSymbol.ONE_OR_MORE)) {
		    return -1;
		}
		if (mi == null) return ALLOWED_NO_MATCH;

		// Only the first symbol that matches sets the overall start; every later symbol only moves
		// the end forward.
		if (ms.matchStartIdx < 0) {
		    // initial overall start match index 
		    ms.matchStartIdx = mi.startIdx;
		}

		// current match start index (might be > ms.matchStartIdx if
		// doing right search
		
		ms.curMatchStartIdx = mi.startIdx;

		// current overall match end index
		ms.matchEndIdx = mi.endIdx;

		// current position in node array
		ms.nodeListIdx = mi.endIdx + 1;

		return mi.endIdx;
	    }
	    else {
		MatchInfo mi = matchByTag(s, ms.nodeListIdx, nodeList, firstSymbol);
		if (mi == null && (card == AbstractSymbol.ONE || 
				   card == AbstractSymbol.ONE_OR_MORE)) {
		    return -1;
		}
		if (mi == null) return ALLOWED_NO_MATCH;
		if (ms.matchStartIdx < 0) {
		    ms.matchStartIdx = mi.startIdx;
		}
		ms.curMatchStartIdx = mi.startIdx;
		ms.matchEndIdx = mi.endIdx;
		ms.nodeListIdx = mi.endIdx + 1;
		return mi.endIdx;
	    }
	}
    }

    /**
     * Wildcards move ms.nodeListIdx forward without recording any match indexes. When they are
     * followed by more symbols, the next symbol, found with peekIfMatch, marks where the wildcard
     * stops.
     */
    protected int handleWildcard(List<Node> nodeList, MatchState ms, Symbol s, int nextSymIdx) {
	return handleWildcard(nodeList, ms, s, asList, nextSymIdx);
    }

    private int handleWildcard(List<Node> nodeList, MatchState ms, Symbol s, List<AbstractSymbol> symList, int nextSymIdx) {
	if (s.cardinality == AbstractSymbol.ONE) {
	    // Requires at least one node after the current one; a wildcard on the last node fails.
	    if (nodeList.size() > (ms.nodeListIdx+1)) {
		ms.nodeListIdx++;
		return 1; // can be anything!
	    }
	    else {
		ms.success = false;
		return -1;
	    }
	}
	else if (s.cardinality == AbstractSymbol.ONE_OR_MORE) {
	    if (nodeList.size() > (ms.nodeListIdx+1)) {
		ms.nodeListIdx++;
		if (nextSymIdx == -1) {
		    // this is the last symbol in pattern, so we should
		    // expect no more matches; consume all nodes until
		    // end of nodeList
		    while (ms.nodeListIdx < nodeList.size()) {
			ms.nodeListIdx++;
		    }
		    return 1;
		}
		else {
		    boolean foundBoundary = false;
		    while (true) {
			foundBoundary = peekIfMatch(symList, nextSymIdx, ms.nodeListIdx, nodeList);
			if (foundBoundary) break;
			if (nodeList.size() > (ms.nodeListIdx+1)) {
			    ms.nodeListIdx++;
			}
			else {
			    break;
			}
		    }
		    if (foundBoundary) return 1;
		    ms.success = false;
		    return -1;
		}
	    }
	    else {
		ms.success = false;
		return -1;
	    }
	}
	else if (s.cardinality == AbstractSymbol.ZERO_OR_ONE || 
		 s.cardinality == AbstractSymbol.ZERO_OR_MORE) {
	    if (nextSymIdx == -1) {
		// this is the last symbol in the pattern, so we should
		// expect no more matches; consume all nodes in
		// nodeList to the end; compare this to
		// ONE_OR_MORE which can't fall off the edge
		while (ms.nodeListIdx < nodeList.size()) {
		    ms.nodeListIdx++;
		}
		return 1;
	    }
	    else {
		int count = 0;
		boolean foundBoundary = false;
		while (true) {
		    foundBoundary = peekIfMatch(symList, nextSymIdx, ms.nodeListIdx, nodeList);
		    if (foundBoundary) break;
		    
		    if (nodeList.size() > (ms.nodeListIdx+1)) {
			// ZERO_OR_ONE may skip at most one node
			if (s.cardinality == AbstractSymbol.ZERO_OR_ONE && count >0) {
			    ms.success = false;
			    return -1;
			}
			ms.nodeListIdx++;
			count++;
		    }
		    else {
			break;
		    }
		}
		if (foundBoundary) return 1;
		ms.success = false;
		return -1;
	    }
	}
	
	return -1;
    }
    
    /**
     * The first alternate alone decides whether the whole alternation is matched by token or by
     * tag, so alternations that mix tokens and tags are handled according to their first entry.
     */
    protected int handleAlternationSymbol(List<Node> nodeList, MatchState ms, AlternationSymbol s, int card, boolean firstSymbol, boolean caseSensitive) {
	Symbol fs = s.alternates.get(0);

	// determine alternation sequence type: token or part-of-speech?
	int tc = TagSetUtils.getTagCode(fs.value);
	    
	if (tc <= 0) {
	    // look for tokens in current node
	    
	    MatchInfo mi = matchByTokenAlternation(s, ms.nodeListIdx, nodeList, firstSymbol, caseSensitive);
	    if (mi == null && (card == AbstractSymbol.ONE || 
			       card == AbstractSymbol.ONE_OR_MORE)) {
		return -1;
	    }
	    if (mi == null) return ALLOWED_NO_MATCH;
	    if (ms.matchStartIdx < 0) {
		ms.matchStartIdx = mi.startIdx;
	    }
	    ms.curMatchStartIdx = mi.startIdx;
	    ms.matchEndIdx = mi.endIdx;
	    ms.nodeListIdx = mi.endIdx + 1;
	    return mi.endIdx;
	}
	else {
	    // alternating sequence of tags?
	    
	    // we look for tags in current node and all descendant child nodes
	    MatchInfo mi = matchByTagAlternation(s, ms.nodeListIdx, nodeList, firstSymbol);
	    if (mi == null && (card == AbstractSymbol.ONE || 
			       card == AbstractSymbol.ONE_OR_MORE)) {
		return -1;
	    }
	    if (mi == null) return ALLOWED_NO_MATCH;
	    if (ms.matchStartIdx < 0) {
		// make sure first symbol matched to be set as start match index
		ms.matchStartIdx = mi.startIdx;
	    }
	    ms.curMatchStartIdx = mi.startIdx;
	    ms.matchEndIdx = mi.endIdx;
	    ms.nodeListIdx = mi.endIdx + 1;
	    return mi.endIdx;
	}
    }

    /**
     * Mutable cursor for one attempt at matching the pattern from a single start index; a new one
     * is made for each start position.
     */
    class MatchState {
	int matchStartIdx = -1;
	int matchEndIdx = -1;
	int nodeListIdx = 0;
	int curMatchStartIdx = -1;
	boolean success = true;
	Stack<GroupState> gstack = new Stack<GroupState>();
	List<GroupState> groupList = new ArrayList<GroupState>(10);
	
	public MatchState() {
	}

	public String toString() {
	    StringBuilder buf = new StringBuilder();
	    buf.append("MatchState::[");
	    buf.append("nodeListIdx=").append(nodeListIdx);
	    buf.append(",curMatchStartIdx=").append(curMatchStartIdx);
	    buf.append(']');
	    return buf.toString();
	}
    }

    /**
     * Node index span of one group within nodeList; -1 means the start or end has not been set.
     */
    class GroupState {
	int startIdx = -1;
	int endIdx = -1;
	boolean nonCapturing = false;
	Map<String, String> paramMap;

	public void setParamMap(Map<String, String> paramMap) {
	    this.paramMap = paramMap;
	}
    }

    /**
     * Returns true if this Pattern matches the input parse tree.
     *
     * @param ptRoot The root node of the parse tree
     * @param caseSensitive If true, token matching between the Pattern
     *        object and the parse tree is case-sensitive
     * @return True if the Pattern matched, false otherwise
     */
    public boolean matches(Node ptRoot, boolean caseSensitive) {
	List<Node> nodeList = new ArrayList<>();
	DFSIterator it = new DFSIterator(ptRoot);
	while (it.hasNext()) {
	    nodeList.add(it.next());
	}
	int idx = 0;
	int nodeListIdx = 0;
	while (idx < asList.size()) {
	    AbstractSymbol sym = asList.get(idx++);
	    int card = sym.cardinality;
	    if (sym instanceof Symbol) {
		Symbol s = (Symbol)sym;

		// determine symbol type: token or part-of-speech?

		int tc = TagSetUtils.getTagCode(s.value);
		if (tc <= 0) {
		    // token
		    
		    MatchInfo mi = matchByToken(s, nodeListIdx, nodeList, idx-1 == 0, caseSensitive);
		    if (mi == null && (card == Symbol.ONE || 
				       card == Symbol.ONE_OR_MORE)) {
			return false;
		    }
		    if (mi != null) {
			// The cursor is set one past the match end, so the next symbol's search
			// begins after the node that was just matched.
			nodeListIdx = mi.endIdx + 1;
		    }
		    continue;
		}
		else {
		    // part-of-speech
		    
		    MatchInfo mi = matchByTag(s, nodeListIdx, nodeList, idx-1 == 0);
		    if (mi == null && (card == Symbol.ONE || 
				       card == Symbol.ONE_OR_MORE)) {
			return false;
		    }
		    if (mi != null) {
			nodeListIdx = mi.endIdx + 1;
		    }
		}
	    }
	}
	return true;
    }

    /**
     * Matches a part-of-speech token to a (similar) token in the
     * parse tree.
     *
     * @param sym A Symbol object
     * @param startIdx The starting index in the node array
     * @param nodeList A List object containing all the parse tree nodes
     * @param first True if this Symbol object was the 0th (first)
     *        element in the Pattern object
     * @return A MatchInfo object, or null if there was no match
     */
    protected MatchInfo matchByTag(Symbol sym, int startIdx, List<Node> nodeList, boolean first) {
	String value = sym.value;
	int card = sym.cardinality;
	int len = nodeList.size();
	int foundIdx = -1;
	int lastIdx = -1;
	int i = startIdx;
	while (i < len) {
	    Node n = nodeList.get(i);
	    if (foundIdx == -1) {
		if (n.getTag().equals(value)) {
		    if (card == Symbol.ONE || card == Symbol.ZERO_OR_ONE) {
			int ei = i;

			// trace down the remaining nodes in nodeList to see
			// if there are enclosing parent-child pairs of symbols
			// with the same tag. For example, if the input symbol is
			// 'JJ', both parse tree nodes (JJ ...) inside (JJ
			// (JJ)) should be gobbled up
			//
			for (int j = i+1; j < len; j++) {
			    Node n1 = nodeList.get(j);
			    // Descendants follow their ancestor directly in DFS order, so the first node that
			    // is not a descendant ends the subtree.
			    if (n1.hasAncestor(n)) {
				ei = j;
			    }
			    else {
				break;
			    }
			}
			return new MatchInfo(i, ei);
		    }
		    else {
			foundIdx = i;
			lastIdx = i;
		    }
		}
		else {
		    if (!first) {
			// this symbol did not match, so we don't even bother to
			// continue checking candidate sequences
			break;
		    }
		}
	    }
	    else {
		if (!n.getTag().equals(value)) {
		    break;
		}
		lastIdx = i;
	    }
	    i++;
	}

	if (card == Symbol.ZERO_OR_MORE || card == Symbol.ONE_OR_MORE) {
	    if (foundIdx != -1) {
		return new MatchInfo(foundIdx, lastIdx);
	    }
	}
	return null;
    }

    /**
     * Returns true if the symbols starting at symStartIdx can be matched
     * ahead in the node array. It is simple to determine
     * match/no-match for symbols that contain tokens, but it is more
     * complicated for parts-of-speech, because the part-of-speech
     * will most likely be an intermediate-level node in the parse
     * tree, not a leaf-node.
     *
     * @param symList The list of symbols
     * @param symStartIdx The index of the symbol to start searching on
     * @param startIdx The index in the node array to start searching at
     * @param nodeList A List object containing all the parse tree nodes
     * @return True if a match was found, false otherwise
     */
    protected boolean peekIfMatch(List<AbstractSymbol> symList, int symStartIdx, int startIdx, List<Node> nodeList) {
	// Scans forward through the remaining symbols: the first one that gives MATCH or NO_MATCH
	// decides the result, and optional symbols that return ALLOWED_NO_MATCH pass the decision on
	// to the next symbol.
	int rc = NO_MATCH;
	for (int j = symStartIdx; j < symList.size(); j++) {
	    AbstractSymbol sym = symList.get(j);
	    if (sym instanceof Symbol || sym instanceof  AlternationSymbol) {
		rc = peekIfMatchSymbol(sym, startIdx, nodeList);
		if (rc == NO_MATCH) return false;
		if (rc == MATCH) return true;
	    }
	    else if (sym instanceof GroupSymbol) {
		GroupSymbol gs = (GroupSymbol)sym;
		rc = peekIfMatchGroup(gs, startIdx, nodeList);
		if (rc == NO_MATCH) return false;
		if (rc == MATCH) return true;
	    }
	}
	return false;
    }

    /**
     * Peeks ahead for a match of the symbols inside a group.
     *
     * @param gs A GroupSymbol object containing all Symbol objects
     *        in the group
     * @param startIdx The node index to start matching at
     * @param nodeList A List object containing all the parse tree nodes
     * @return MATCH, NO_MATCH or ALLOWED_NO_MATCH
     */
    protected int peekIfMatchGroup(GroupSymbol gs, int startIdx, List<Node> nodeList) {
	for (AbstractSymbol as : gs.list) {
	    if (as instanceof Symbol || as instanceof  AlternationSymbol) {
		int rc = peekIfMatchSymbol(as, startIdx, nodeList);
		// Returns the literal values of NO_MATCH and MATCH (0 and 1).
		if (rc == NO_MATCH) return 0;
		if (rc == MATCH) return 1;
	    }
	    else if (as instanceof GroupSymbol) {
		// A nested group is passed to peekIfMatchSymbol, which does not handle groups and so
		// returns NO_MATCH.
		return peekIfMatchSymbol(as, startIdx, nodeList);
	    }
	}
	return NO_MATCH;
    }

    protected int peekIfMatchSymbol(AbstractSymbol sym, int startIdx, List<Node> nodeList) {
	int rc = NO_MATCH;
	if (sym instanceof Symbol) {
	    Symbol s = (Symbol)sym;

	    // determine symbol type: token or part-of-speech?

	    int tc = TagSetUtils.getTagCode(s.value);
	    if (tc <= 0) {
		rc = peekIfMatchByToken(s, startIdx, nodeList);
	    }
	    else {
		rc = peekIfMatchByTag(s, startIdx, nodeList);
		
	    }
	}
	else if (sym instanceof  AlternationSymbol) {
	    AlternationSymbol s = (AlternationSymbol)sym;
	    int tc = TagSetUtils.getTagCode(s.alternates.get(0).value);
	    
	    if (tc <= 0) {
		rc = peekIfMatchByToken(s, startIdx, nodeList);
	    }
	    else {
		rc = peekIfMatchByTag(s, startIdx, nodeList);
	    }
	}
	return rc;
    }

    /**
     * Checks the first token node at or after startIdx against the symbol.
     *
     * @param sym A Symbol or AlternationSymbol object
     * @param startIdx The node index to start matching at
     * @param nodeList A List object containing all the parse tree nodes
     * @return MATCH, NO_MATCH or ALLOWED_NO_MATCH
     */
    protected int peekIfMatchByToken(AbstractSymbol sym, int startIdx, List<Node> nodeList) {

	// Only the first leaf at or after startIdx is looked at; later leaves are never checked.
	for (int i = startIdx; i < nodeList.size(); i++) {
	    Node n = nodeList.get(i);
	    if (!n.hasChildren()) {
		if (sym instanceof Symbol) {
		    Symbol s = (Symbol)sym;
		    // Token peeks compare as the caseSensitive flag passed to match says.
		    if (matchString(n.getToken(), s.value, caseSensitive)) return MATCH;
		    if (sym.cardinality == AbstractSymbol.ZERO_OR_ONE || 
			sym.cardinality == AbstractSymbol.ZERO_OR_MORE) {
			return ALLOWED_NO_MATCH;
		    }
		    return NO_MATCH;
		}
		else if (sym instanceof AlternationSymbol) {
		    AlternationSymbol s = (AlternationSymbol)sym;
		    boolean match = false;
		    for (Symbol as : s.alternates) {
			if (matchString(n.getToken(), as.value, caseSensitive)) {
			    match = true;
			    break;
			}
		    }
		    if (match) return MATCH;
		    if (sym.cardinality == AbstractSymbol.ZERO_OR_ONE || 
			sym.cardinality == AbstractSymbol.ZERO_OR_MORE) {
			return ALLOWED_NO_MATCH;
		    }
		    return NO_MATCH;
		}
	    }
	} 
	// no match found
	return NO_MATCH;
    }

    /**
     * Checks the first non-token node at or after startIdx, and the
     * non-token nodes below it, against the symbol's tag.
     * 
     * @param sym A Symbol or AlternationSymbol object
     * @param startIdx The node index to start matching at
     * @param nodeList A List object containing all the parse tree nodes
     * @return MATCH, NO_MATCH or ALLOWED_NO_MATCH
     */
    protected int peekIfMatchByTag(AbstractSymbol sym, int startIdx, List<Node> nodeList) {
	for (int i = startIdx; i < nodeList.size(); i++) {
	    Node n = nodeList.get(i);
	    if (n.hasChildren()) { // ignore token nodes
		boolean ok = matchTag(sym, n);
		if (ok) return MATCH;
		// in the case of immediate match returning false, iterate
		// down the rest of the array until no more children...
		for (int j = i+1; j < nodeList.size(); j++) {
		    Node c = nodeList.get(j);
		    if (c.hasChildren() && c.hasAncestor(n)) {
			ok = matchTag(sym, c);
			if (ok) return MATCH;
		    }
		    else if (!c.hasAncestor(n)) {
			// stop when find a node outside parent node
			break;
		    }
		}
		if (sym.cardinality == AbstractSymbol.ZERO_OR_ONE || 
		    sym.cardinality == AbstractSymbol.ZERO_OR_MORE) {
		    return ALLOWED_NO_MATCH;
		}
		return NO_MATCH;
	    }
	} 
	return NO_MATCH;
    }
    
    boolean matchTag(AbstractSymbol sym, Node n) {
	if (sym instanceof Symbol) {
	    return n.getTag().equals(((Symbol)sym).value);
	}
	else {
	    AlternationSymbol s = (AlternationSymbol)sym;
	    for (Symbol as : s.alternates) {
		if (as.value.equals(n.getTag())) return true;
	    }
	}
	return false;
    }

    /**
     * Internal nodes are skipped, so the leaves count as consecutive even when tree nodes lie
     * between them. ONE and ZERO_OR_ONE return the first matching leaf; the repeating
     * cardinalities return the longest run of matching leaves. Unless first is true, only the
     * first leaf reached may start a match.
     */
    protected MatchInfo matchByToken(Symbol sym, int startIdx, List<Node> nodeList, boolean first, boolean caseSensitive) {
	String value = sym.value;
	int card = sym.cardinality;
	int len = nodeList.size();
	int foundIdx = -1;
	int lastIdx = -1;
	for (int i = startIdx; i < len; i++) {
	    Node n = nodeList.get(i);
	    if (n.hasChildren()) continue; // only match against tokens, not non-terms
	    if (foundIdx == -1) {
		if (matchString(n.getToken(),value, caseSensitive)) {
		  // starting point for the sequence found
		  if (card == Symbol.ONE || card == Symbol.ZERO_OR_ONE) {
		      return new MatchInfo(i, i); // this represents a single symbol (node)
		  }
		  else {
		    foundIdx = i;
		    lastIdx = i;
		  }
		}
		else {
		    if (!first) {
			// this symbol did not match, so we don't even bother to
			// continue checking candidate sequences
			break;
		    }
		}
	    }
	    else {
		// currently located at a candidate start index;
		// see how far foward we can show a match
		if (matchString(n.getToken(), value, caseSensitive)) {
		    lastIdx = i; // keep pushing the last index forward
		}
		else {
		    break;
		}
	    }
	}
	if (card == Symbol.ZERO_OR_MORE || card == Symbol.ONE_OR_MORE) {
	    if (foundIdx != -1) {
		return new MatchInfo(foundIdx, lastIdx);
	    }
	}
	return null;
    }
    
    protected boolean matchString(String token, String value, boolean caseSensitive) {
	if (caseSensitive) {
	    return token.equals(value);
	}
	else {
	    return token.equalsIgnoreCase(value);
	}
    }

    protected MatchInfo matchByTokenAlternation(AlternationSymbol sym, int startIdx, List<Node> nodeList, boolean first, boolean caseSensitive) {
	int len = nodeList.size();
	int foundIdx = -1;
	int lastIdx = -1;
	int card = sym.cardinality;
	for (int i = startIdx; i  < len; i++) {
	    Node n = nodeList.get(i);
	    if (n.hasChildren()) continue; // only match against tokens, not non-terms
	    String tok = n.getToken();
	    if (foundIdx != -1) {
		// currently located at a candidate start index;
		// see how far foward we can show a match
		
		if (tok != null) {
		    boolean found = false;
		    for (Symbol s : sym.alternates) {
			String value = s.value;
			if (matchString(tok, value, caseSensitive)) {
			    found = true;
			    break;
			}
		    }
		    if (found) {
			lastIdx = i; // keep pushing the last index forward
		    }
		    else {
			break;
		    }
		}
		else {
		    break;
		}
	    }
	    else {
		// look for the alternation sequence starting point
		if (tok != null) {
		    boolean matched = false;
		    for (Symbol s : sym.alternates) {
			String value = s.value;
			if (matchString(tok, value, caseSensitive)) {
			    // first match for an alternation symbol found
			    matched = true;
			    
			    if (card == Symbol.ONE || card == Symbol.ZERO_OR_ONE) {
				// no need to look for further pairs; only need
				// single pair
				return new MatchInfo(i, i);
			    }
			    else {
				// look for matching token pairs
				foundIdx = i;
				lastIdx = i; // keep pushing the last index forward
				break;
			    }
			}
		    }
		    // Unless this is the first symbol, a leaf that matches no alternate ends the search,
		    // so the match must begin at the first leaf.
		    if (!matched && !first) break;
		}
	    }
	}
	if (card == Symbol.ZERO_OR_MORE || card == Symbol.ONE_OR_MORE) {
	    if (foundIdx != -1) {
		return new MatchInfo(foundIdx, lastIdx);
	    }
	}
	return null;
    }

    protected MatchInfo matchByTagAlternation(AlternationSymbol sym, int startIdx, List<Node> nodeList, boolean first) {
	int len = nodeList.size();
	int foundIdx = -1;
	int lastIdx = -1;
	int card = sym.cardinality;
	for (int i = startIdx; i  < len; i++) {
	    Node n = nodeList.get(i);
	    String tag = n.getTag();
	    // Nodes without a tag are skipped, so they neither start nor break a run.
	    if (tag == null) continue; // skip nodes without a tag
	    if (foundIdx == -1) {
		// look for the alternation sequence starting point
		
		boolean matched = false;
		for (Symbol s : sym.alternates) {
		    String value = s.value;
		    if (tag.equals(value)) {
			// first match for an alternation symbol found
			if (card == Symbol.ONE || card == Symbol.ZERO_OR_ONE) {
			    // no need to look for further pairs; only need
			    // single pair
			    int ei = i;
			    for (int j = i+1; j < len; j++) {
				if (nodeList.get(j).hasAncestor(n)) {
				    ei = j;
				}
				else {
				    break;
				}
			    }
			    return new MatchInfo(i, ei);
			}
			else {
			    // look for matching token pairs
			    matched = true;
			    foundIdx = i;
			    lastIdx = i; // keep pushing the last index forward
			    break;
			}
		    }
		}
		if (!matched && !first) break;
	    }
	    else {
		// currently located at a candidate start index;
		// see how far foward we can show a match
		
		boolean found = false;
		for (Symbol s : sym.alternates) {
		    String value = s.value;
		    if (tag.equals(value)) {
			found = true;
			break;
		    }
		}
		if (found) {
		    lastIdx = i; // keep pushing the last index forward
		}
		else {
		    break;
		}
	    }
	}
	if (card == Symbol.ZERO_OR_MORE || card == Symbol.ONE_OR_MORE) {
	    if (foundIdx != -1) {
		return new MatchInfo(foundIdx, lastIdx);
	    }
	}
	return null;
    }

    /**
     * Returns the first leaf under startNode, in DFS order, whose token equals any alternate,
     * comparing case-sensitively; returns null if there is none.
     */
    protected Node matchByValueAlternation(AlternationSymbol sym, Node startNode) {
	DFSIterator it = new DFSIterator(startNode);
	while (it.hasNext()) {
	    Node n = it.next();
	    if (n.hasChildren()) continue; // only match against tokens, not non-terms
	    String tok = n.getToken();
	    if (tok != null) {
		for (Symbol s : sym.alternates) {
		    String value = s.value;
		    if (tok.equals(value)) {
			return n;
		    }
		}
	    }
	}
	return null;
    }

    public void add(AbstractSymbol symbol) {
	asList.add(symbol);
    }

    class MatchInfo {
	int startIdx;
	int endIdx;

	public MatchInfo(int startIdx, int endIdx) {
	  this.startIdx = startIdx;
	  this.endIdx = endIdx;
	}
    }

    public String toString() {
	StringBuilder buf = new StringBuilder();
	buf.append("Pattern::[");
	for (AbstractSymbol sym : asList) {
	    buf.append(sym).append("\n");
	}
	buf.append(']');
	return buf.toString();
    }

    /**
     * The cardinality constants, 1 to 4, mirror ?, * and +, with ONE as the plain case. Any other
     * value prints as an empty string.
     */
    public static abstract class AbstractSymbol implements ITokens {
	protected int tokCode;
	protected int cardinality;
	protected Map<String, String> pgMap;
	
	public static final int ONE = 1;
	public static final int ZERO_OR_ONE = 2;
	public static final int ZERO_OR_MORE = 3;
	public static final int ONE_OR_MORE = 4;
	
	public AbstractSymbol(int tokCode, int cardinality) {
	    this.tokCode = tokCode;
	    this.cardinality = cardinality;
	}
	
	public Map<String, String> getPgMap() {
	    return pgMap;
	}
	
	public void setPgMap(Map<String, String> pgMap) {
	    this.pgMap = pgMap;
	}
	
	public String getCardinalityAsString() {
	    switch (cardinality) {
	    case ONE:        return "ONE";
	    case ZERO_OR_ONE:  return "ZERO_OR_ONE";
	    case ZERO_OR_MORE: return "ZERO_OR_MORE";
	    case ONE_OR_MORE:  return "ONE_OR_MORE";
	    default:  return "";
	    }
	}
    }

    public static class Symbol extends AbstractSymbol {
	protected String value;
	
	public Symbol(String value, int tokCode, int cardinality) {
	    super(tokCode, cardinality);
	    this.value = value;
	}
	
	public Symbol(String value, int tokCode) {
	  this(value, tokCode, AbstractSymbol.ONE);
	}
	
	public String toString() {
	    StringBuilder buf = new StringBuilder();
	    buf.append("Symbol::["); 
	    buf.append("value=").append(value);
	    buf.append(",cardinality=").append(getCardinalityAsString());
	    if (pgMap != null && !pgMap.isEmpty()) {
		for (String key : pgMap.keySet()) {
		    buf.append(',').append(key).append("=").append(pgMap.get(key));
		}
	    }
	    buf.append(']');
	    return buf.toString();
	}
    }

    public static class GroupSymbol extends AbstractSymbol {
	protected List<AbstractSymbol> list;
	boolean nonCapturing = false;
	
	public GroupSymbol(int tokCode, int cardinality) {
	    super(tokCode, cardinality);
	    list = new ArrayList<AbstractSymbol>(3);
	}

	public void addSymbol(AbstractSymbol symbol) {
	    list.add(symbol);
	}

	public final List<AbstractSymbol> getList() {
	    return list;
	}

	public String toString() {
	    StringBuilder buf = new StringBuilder();
	    buf.append("GroupSymbol::[");
	    buf.append("cardinality=").append(getCardinalityAsString());
	    buf.append(",nonCapturing=").append(nonCapturing);
	    for (AbstractSymbol sym : list) {
		buf.append("\n\t").append(sym.toString());
	    }
	    if (pgMap != null && !pgMap.isEmpty()) {
		for (String key : pgMap.keySet()) {
		    buf.append(',').append(key).append("=").append(pgMap.get(key));
		}
	    }
	    buf.append(']');
	    return buf.toString();
	}
    }

    public static class AlternationSymbol extends AbstractSymbol {
	protected List<Symbol> alternates = new ArrayList<Symbol>(2);

	public AlternationSymbol(int ALT_SYM, int cardinality) {
	    super(ALT_SYM, cardinality);
	}
	
	public void add(Symbol alternate) {
	    alternates.add(alternate);
	}

	public String toString() {
	    StringBuilder buf = new StringBuilder();
	    buf.append("AlternationSymbol::["); 
	    buf.append("cardinality=").append(getCardinalityAsString());
	    for (Symbol sym : alternates) {
		buf.append("\n\t").append(sym.toString());
	    }
	    buf.append(']');
	    return buf.toString();
	}
    }
}
