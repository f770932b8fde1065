/*
 * Interactive console tool that places named-entity spans from IOB-derived sentences onto the
 * sentences of an abstract index XML as ne elements, asking the user on standard input to confirm
 * or correct character ranges. fix and fix2 pair NE sentences with index sentences by position
 * through an inherited index map and take each span from isValidMatch. Spans containing
 * punctuation or "and" go through askForRange. fix writes a new _1.xml file, while fix2 updates
 * existing ne elements in place. sanityCheck, sanityCheck4Labels, check and dumpNEs re-read an
 * index file, show spans and let the user repair them. The console reader and ignoreSet are shared
 * by all calls, so an entity answered with "a" stays exempt from needsUserIntervention and dumpNEs
 * prompts for the rest of the run.
 */
package dorvefen.nlp.tools;

import dorvefen.nlp.fn.xml.SentenceElementIterator;
import dorvefen.nlp.types.NERSentence;
import dorvefen.nlp.types.NamedEntity;
import dorvefen.nlp.types.Range;
import dorvefen.nlp.util.StringUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.NumberUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

public class IndexFileNERangeFixer extends NEAbstractIndexMerger {
    /**
     * Matches a run of commas, parentheses or square brackets, or the whole word "and"; the word
     * boundaries mean "IL-6 and TNF" matches but "android" does not.
     */
    protected Pattern pattern = Pattern.compile("[,()\\[\\]]+|\\band\\b");
    /**
     * One reader over System.in, created in the constructor and used by every prompt.
     */
    protected BufferedReader console;
    /**
     * Entities the user answered "a" to, compared by exact text.
     */
    protected Set<String> ignoreSet = new HashSet<String>();

    public IndexFileNERangeFixer(String iobFile, String abstractIdxFile) {
	super(iobFile, abstractIdxFile);
	console = new BufferedReader(new InputStreamReader(System.in));
    }

    /**
     * Adds an ne element for each matched entity to a copy of abstractIdxFile. Keys of the chosen
     * index map are positions in the NE sentence list and values are positions among the index
     * sentences; both must exist in the maps built below, since a missing key yields null.
     */
    public void fix(boolean forBioNE) throws Exception {
	List<NERSentence> nsList = loadNERSentenceList();
	// Keys are list positions, which are what the inherited index maps refer to.
	Map<Integer, NERSentence> nsMap = new LinkedHashMap<Integer, NERSentence>();
	int idx = 0;
	for (NERSentence ns : nsList) {
	    nsMap.put(new Integer(idx), ns);
	    idx++;
	}
	Element rootElem = GenUtils.loadXML(abstractIdxFile);
	SentenceElementIterator iter = new SentenceElementIterator(rootElem);
	// Sentence elements numbered from 0 in document order, matching the values of neIdxMap.
	Map<Integer, Element> abstrIdxSentenceMap = prepAbstrIdxSentenceMap(iter);

	Map<Integer, Integer> neIdxMap = null;
	if (forBioNE) {
	    neIdxMap = getBioIndexMap();
	} else {
	    neIdxMap = getNEIndexMap();
	}

	for (Map.Entry<Integer, Integer> entry : neIdxMap.entrySet()) {
	    Integer neSentenceIdx = entry.getKey();
	    Integer abstrIdxSentenceIdx = entry.getValue();
	    NERSentence ns = nsMap.get(neSentenceIdx);
	    if (ns.hasNamedEntities()) {
		Element stElem = abstrIdxSentenceMap.get(abstrIdxSentenceIdx);
		List<NamedEntity> neList = ns.getNeList();
		for (NamedEntity ne : neList) {
		    // A null range means no span was matched, and the entity is skipped.
		    Range r = isValidMatch(ne, stElem, ns);
		    if (r != null) {
			String idxSentence = stElem.getChildTextTrim("text");
			// Ranges are start-inclusive and end-exclusive, as substring uses them.
			String entity = idxSentence.substring(r.getStartIdx(), r.getEndIdx());
			if (needsUserIntervention(entity)) {
			    r = askForRange(entity, idxSentence, r);
			}
			// The new element keeps the IOB entity's type and status but takes the possibly
			// corrected range; it is appended after existing children and replaces nothing.
			NamedEntity ne1 = new NamedEntity(r.getStartIdx(), r.getEndIdx(), ne.getType(),
							  ne.getStatus());
			Element neElem = ne1.toXML();
			stElem.addContent(neElem);
		    }
		}
	    }
	}

	String newIndexFile = abstractIdxFile;
	// For example "doc_index.xml" becomes "doc_index_1.xml"; a name not ending in ".xml" is left
	// unchanged, so the input file itself is overwritten.
	newIndexFile = newIndexFile.replaceFirst("\\.xml$", "_1.xml");
	GenUtils.saveXML(rootElem, newIndexFile);
	_lm.info("wrote abstract index XML file with named entity information added to " + newIndexFile);
    }

    /**
     * Unlike fix, works on the given file, reuses existing ne elements of the same type through
     * updateOrAddNE, and saves back to that same file.
     */
    public void fix2(boolean forBioNE, String indexFile) throws Exception {
	List<NERSentence> nsList = loadNERSentenceList();
	Map<Integer, NERSentence> nsMap = new LinkedHashMap<Integer, NERSentence>();
	int idx = 0;
	for (NERSentence ns : nsList) {
	    nsMap.put(new Integer(idx), ns);
	    idx++;
	}
	Element rootElem = GenUtils.loadXML(indexFile);
	SentenceElementIterator iter = new SentenceElementIterator(rootElem);
	Map<Integer, Element> abstrIdxSentenceMap = prepAbstrIdxSentenceMap(iter);

	Map<Integer, Integer> neIdxMap = null;
	if (forBioNE) {
	    neIdxMap = getBioIndexMap();
	} else {
	    neIdxMap = getNEIndexMap();
	}

	for (Map.Entry<Integer, Integer> entry : neIdxMap.entrySet()) {
	    Integer neSentenceIdx = entry.getKey();
	    Integer abstrIdxSentenceIdx = entry.getValue();
	    NERSentence ns = nsMap.get(neSentenceIdx);
	    if (ns.hasNamedEntities()) {
		Element stElem = abstrIdxSentenceMap.get(abstrIdxSentenceIdx);
		List<NamedEntity> neList = ns.getNeList();
		String idxSentence = stElem.getChildTextTrim("text");
		System.out.println("S:" + idxSentence);
		// Built once per sentence, so when updateOrAddNE removes a type from this map, later
		// entities of that type in the same sentence are added as new elements.
		Map<String, List<Element>> typeByNEMap = prepTypeByNEMap(stElem);
		for (NamedEntity ne : neList) {
		    Range r = isValidMatch(ne, stElem, ns);
		    if (r != null) {
			String entity = idxSentence.substring(r.getStartIdx(), r.getEndIdx());
			if (needsUserIntervention(entity)) {
			    r = askForRange(entity, idxSentence, r);
			}
			updateOrAddNE(stElem, r, ne.getType(), ne.getStatus(), typeByNEMap);
		    }
		}
	    }
	}

	GenUtils.saveXML(rootElem, indexFile);
	_lm.info("wrote abstract index XML file with named entity information added to " + indexFile);
    }

    /**
     * For each sentence with ne elements: detaches them all, sorts them by start, moves or drops
     * exact duplicate spans, prompts for spans running to or past the text end (or for every span
     * when askForAll), then reattaches them in sorted order.
     */
    public void sanityCheck(String indexFile, boolean askForAll) throws Exception {
	Element rootElem = GenUtils.loadXML(indexFile);
	SentenceElementIterator iter = new SentenceElementIterator(rootElem);
	while (iter.hasNext()) {
	    Element stElem = iter.nextStElem();
	    List<Element> neElems = stElem.getChildren("ne");
	    if (neElems.isEmpty()) {
		continue;
	    }

	    // getChildren returns JDOM's live child list, which removeChildren would empty, so a
	    // detached copy is kept.
	    neElems = new ArrayList<Element>(neElems);
	    String idxSentence = stElem.getChildTextTrim("text");
	    System.out.println("S:" + idxSentence);
	    // remove and add after fix
	    stElem.removeChildren("ne");
	    if (neElems.size() > 1) {
		Collections.sort(neElems, new Comparator<Element>() {
			public int compare(Element ne1, Element ne2) {
			    int nsIdx1 = NumberUtils.getInt(ne1.getAttributeValue("start"));
			    int nsIdx2 = NumberUtils.getInt(ne2.getAttributeValue("start"));
			    return nsIdx1 - nsIdx2;
			}
		    });
		/* this is to eliminate duplicates */
		Map<String, Element> seenMap = new HashMap<String, Element>(7);
		for (Iterator<?> it = neElems.iterator(); it.hasNext(); ) {
		    Element neElem = (Element) it.next();
		    String key = neElem.getAttributeValue("start") + "_" +
			neElem.getAttributeValue("end");
		    Element lastSeen = seenMap.get(key);
		    if (lastSeen != null) {
			int endIdx = NumberUtils.getInt(lastSeen.getAttributeValue("end"));
			String entity = extractEntity(idxSentence, lastSeen);
			int idx = idxSentence.indexOf(entity, endIdx);
			if (idx != -1) { // fix
			    neElem.setAttribute("start", String.valueOf(idx));
			    neElem.setAttribute("end", String.valueOf(idx + entity.length()));
			    key = neElem.getAttributeValue("start") + "_" +
				neElem.getAttributeValue("end");
			    seenMap.put(key, neElem);
			} else { // remove
			    it.remove();
			}
		    } else {
			seenMap.put(key, neElem);
		    }		    
		}
		// An end at or past the text length is clamped to the length and always prompted; other
		// spans are prompted only when askForAll is set.
		for (Iterator<?> it = neElems.iterator(); it.hasNext(); ) {
		    Element neElem = (Element) it.next();
		    int startIdx = NumberUtils.getInt(neElem.getAttributeValue("start"));
		    int endIdx = NumberUtils.getInt(neElem.getAttributeValue("end"));
		    if (endIdx >= idxSentence.length()) {
			endIdx = idxSentence.length();
			String entity = idxSentence.substring(startIdx, endIdx);
			Range r = new Range(startIdx, endIdx);
			r = askForRange(entity, idxSentence, r);
			neElem.setAttribute("start", String.valueOf(r.getStartIdx()));
			neElem.setAttribute("end", String.valueOf(r.getEndIdx()));
		    } else if (askForAll) {
			String entity = idxSentence.substring(startIdx, endIdx);
			Range r = new Range(startIdx, endIdx);
			r = askForRange(entity, idxSentence, r);
			neElem.setAttribute("start", String.valueOf(r.getStartIdx()));
			neElem.setAttribute("end", String.valueOf(r.getEndIdx()));
		    }
		}
	    } else if (askForAll) { // Size==1
		for (Iterator<?> it = neElems.iterator(); it.hasNext(); ) {
		    Element neElem = (Element) it.next();
		    int startIdx = NumberUtils.getInt(neElem.getAttributeValue("start"));
		    int endIdx = NumberUtils.getInt(neElem.getAttributeValue("end"));
		    String entity = idxSentence.substring(startIdx, endIdx);
		    Range r = new Range(startIdx, endIdx);
		    r = askForRange(entity, idxSentence, r);
		    neElem.setAttribute("start", String.valueOf(r.getStartIdx()));
		    neElem.setAttribute("end", String.valueOf(r.getEndIdx()));
		}
	    }

	    // The printing sits in a try block, so a span that is still out of range only logs the
	    // error, and the element is still reattached.
	    for (Iterator<?> it = neElems.iterator(); it.hasNext(); ) {
		Element neElem = (Element) it.next();
		String type = neElem.getAttributeValue("type");
		int startIdx = NumberUtils.getInt(neElem.getAttributeValue("start"));
		int endIdx = NumberUtils.getInt(neElem.getAttributeValue("end"));
		try {
		    String entity = idxSentence.substring(startIdx, endIdx);
		    System.out.println("E:" + entity + " type:" + type + " (" + startIdx +","+
				       endIdx + ")");
		} catch (Throwable t) {
		    System.err.println(t);
		}
		stElem.addContent(neElem);
	    }

	    System.out.println("---------------");
	}
	GenUtils.saveXML(rootElem, indexFile);
	_lm.info("wrote abstract index XML file with named entity information added to " + indexFile);
    }

    /**
     * Shows every label element with its fe attribute. correctEnd treats the stored end as
     * inclusive, so (3,7) is read as substring(3,8). When askAndFix writes the range back, the
     * stored end becomes exclusive, so correctEnd must not be applied again to the saved file.
     */
    public void sanityCheck4Labels(String indexFile,
				   boolean askAndFix,
				   boolean correctEnd) throws Exception {
	Element rootElem = GenUtils.loadXML(indexFile);
	SentenceElementIterator iter = new SentenceElementIterator(rootElem);
	while (iter.hasNext()) {
	    Element stElem = iter.nextStElem();	    
	    String idxSentence = stElem.getChildTextTrim("text");
	    List<?> labelElems = stElem.getChildren("label");
	    System.out.println("S:" + idxSentence);
	    for (Iterator<?> it = labelElems.iterator(); it.hasNext(); ) {
		Element labelElem = (Element) it.next();
		int startIdx = NumberUtils.getInt(labelElem.getAttributeValue("start"));
		int endIdx = NumberUtils.getInt(labelElem.getAttributeValue("end"));
		if (correctEnd) {
		    endIdx++;
		}
		String label = idxSentence.substring(startIdx, endIdx);
		String fe = labelElem.getAttributeValue("fe");
		System.out.println("L:" + label + " (" + startIdx + "," + endIdx + ") fe:" + fe);
		if (askAndFix) {
		    Range r = new Range(startIdx, endIdx);
		    r = askForRange(label, idxSentence, r);
		    labelElem.setAttribute("start", String.valueOf(r.getStartIdx()));
		    labelElem.setAttribute("end", String.valueOf(r.getEndIdx()));
		}
	    }
	    System.out.println("----------------");
	}
	// Without askAndFix the pass only displays, and the file is left untouched.
	if (askAndFix) { // if the user specified fix; save it to the disk
	    GenUtils.saveXML(rootElem, indexFile);
	    _lm.info("wrote abstract index XML file with named entity information added to " + 
		     indexFile);
	}
    }

    /**
     * Text between the ne element's start (inclusive) and end (exclusive) attributes.
     */
    public static String extractEntity(String idxSentence, Element neElem) {
	int startIdx = NumberUtils.getInt(neElem.getAttributeValue("start"));
	int endIdx = NumberUtils.getInt(neElem.getAttributeValue("end"));
	return idxSentence.substring(startIdx, endIdx);
    }

    /**
     * Numbers the iterator's sentence elements 0, 1, 2… in iteration order; this numbering is what
     * the index map values refer to.
     */
    protected Map<Integer, Element> prepAbstrIdxSentenceMap(SentenceElementIterator iter) {
	Map<Integer, Element> abstrIdxSentenceMap = new LinkedHashMap<Integer, Element>();
	int idx = 0;
	while (iter.hasNext()) {
	    Element stElem = iter.nextStElem();
	    abstrIdxSentenceMap.put(new Integer(idx), stElem);
	    idx++;
	}
	return abstrIdxSentenceMap;
    }

    /**
     * Groups a sentence's ne elements by type attribute. The lists hold the document's own
     * elements, so setting attributes on them changes the saved XML.
     */
    protected Map<String, List<Element>> prepTypeByNEMap(Element stElem) {
	Map<String, List<Element>> map = new HashMap<String, List<Element>>(7);
	List<?> neElems = stElem.getChildren("ne");
	for (Iterator<?> it = neElems.iterator(); it.hasNext(); ) {
	    Element neElem = (Element) it.next();
	    String type = neElem.getAttributeValue("type");
	    List<Element> neElems4Type = map.get(type);
	    if (neElems4Type == null) {
		neElems4Type = new ArrayList<Element>(1);
		map.put(type, neElems4Type);
	    }
	    neElems4Type.add(neElem);
	}
	return map;
    }

    /**
     * With no existing ne of this type, a new element is added. With one, its span is overwritten.
     * With several, the user picks which element receives the range.
     */
    protected void updateOrAddNE(Element stElem,
				 Range r, 
				 String neType,
				 String neStatus,
				 Map<String, List<Element>> typeByNEMap) throws IOException {
	List<Element> neElems4Type = typeByNEMap.get(neType);
	String idxSentence = stElem.getChildTextTrim("text");
	String entity = idxSentence.substring(r.getStartIdx(), r.getEndIdx());
	System.out.println("Updating NE - " + entity);
	if (neElems4Type == null) {
	    NamedEntity ne = new NamedEntity(r.getStartIdx(), r.getEndIdx(), neType,
					     neStatus);
	    stElem.addContent(ne.toXML());
	} else {
	    // With exactly one existing ne of this type, its span is overwritten without asking, and a
	    // later entity of this type in the sentence gets a new element.
	    if (neElems4Type.size() == 1) {
		Element neElem = neElems4Type.get(0);
		neElem.setAttribute("start", String.valueOf(r.getStartIdx()));
		neElem.setAttribute("end", String.valueOf(r.getEndIdx()));
		typeByNEMap.remove(neType);
	    } else {
		int choice = -1;		
		boolean askUser = false;
		while (true) {
		    int i = 0;
		    for (Element neElem : neElems4Type) {
			int startIdx = NumberUtils.getInt(neElem.getAttributeValue("start"));
			int endIdx = NumberUtils.getInt(neElem.getAttributeValue("end"));
			StringBuffer buf = new StringBuffer();
			buf.append(i).append(") -- ");
			// The end is clamped only for display, so an end past the text end does not throw
			// here.
			endIdx = Math.min(endIdx, idxSentence.length());
			buf.append(idxSentence.substring(startIdx, endIdx));
			buf.append(" (").append(startIdx).append(',').append(endIdx).append(")");
			System.out.println(buf.toString());
			i++;
		    }
		    System.out.print("Enter choice:");
		    String ans = console.readLine();
		    // A trailing "a", as in "1a", selects element 1 and also opens askForRange for the
		    // incoming entity.
		    if (ans.endsWith("a")) {
			askUser = true;
			ans = ans.substring(0, ans.length() - 1);
		    }
		    // Non-numeric or out-of-range input gives -1 or an invalid index, and the menu is
		    // shown again.
		    choice = NumberUtils.toInt(ans, -1);
		    if (choice >= 0 && choice < neElems4Type.size()) {
			break;
		    }
		}
		Element neElem = neElems4Type.get(choice);
		if (askUser) {
		    r = askForRange(entity, idxSentence, r);
		}
		neElem.setAttribute("start", String.valueOf(r.getStartIdx()));
		neElem.setAttribute("end", String.valueOf(r.getEndIdx()));
	    }
	}
    }

    /**
     * Flags an entity for review when the pattern finds a match anywhere in it, unless the user
     * already exempted that exact text.
     */
    protected boolean needsUserIntervention(String entity) {
	if (ignoreSet.contains(entity)) {
	    return false;
	}
	Matcher m = pattern.matcher(entity);
	return m.find();
    }

    /**
     * Answer "c" opens the range editor and "a" exempts the entity. Any other answer, including
     * "i", "n" or empty, returns oldRange itself; callers compare by identity (r != range) to
     * detect a change.
     */
    protected Range askForRange(String entity, String sentence, 
				Range oldRange) throws IOException {
	System.out.print("Entity:" + entity + " (i/c/a/n)? ");
	String ans = console.readLine();
	if (ans.equalsIgnoreCase("c")) {
	    // Window of up to 10 characters on either side of the old range, clipped to the sentence.
	    // For example, (12,16) in a 40-character sentence shows offsets 2 through 25.
	    int low = Math.max(0, oldRange.getStartIdx() - 10);
	    int high = Math.min(sentence.length(), oldRange.getEndIdx() + 10);
	    String s = sentence.substring(low, high);
	    StringBuffer buf1 = new StringBuffer(100);
	    StringBuffer buf2 = new StringBuffer(100);
	    char[] carr = s.toCharArray();
	    // Each character and, in the second row, its absolute offset are centred in 5-column cells
	    // so that the two rows line up.
	    for (int i = 0; i < carr.length; i++) {		
		buf1.append(StringUtils.center(String.valueOf(carr[i]), 5));
	    }
	    int offset = low;
	    for (int i = 0; i < carr.length; i++) {
		buf2.append(StringUtils.center(String.valueOf(i + offset), 5));
	    }
	    Range r = null;
	    do {
		System.out.println(buf1.toString());
		System.out.println(buf2.toString());
		System.out.print("Range (low,high):");
		ans = console.readLine();
		try {
		    // Accepts "3,9" or "3 , 9"; high is exclusive.
		    String[] values = ans.split("\\s?,\\s?");
		    r = new Range(NumberUtils.getInt(values[0]), NumberUtils.getInt(values[1]));
		    s = sentence.substring(r.getStartIdx(), r.getEndIdx());
		} catch (NumberFormatException | IndexOutOfBoundsException e) {
		    System.out.println("Invalid range:" + ans);
		    ans = "n";
		    continue;
		}
		System.out.println("Revised Entity:" + s);
		// Any answer except "n", including an empty line, accepts the revised range.
		System.out.print("Accept([y]/n)?");
		ans = console.readLine();
	    } while (ans.equalsIgnoreCase("n"));
	    return r;
	} else if (ans.equalsIgnoreCase("a")) {
	    ignoreSet.add(entity);
	}
	return oldRange;
    }

    /**
     * Reviews every ne in the _1.xml file written by fix through dumpNEs, prints the total count,
     * and saves the file even when nothing changed.
     */
    public void check() throws Exception {
	String newIndexFile = abstractIdxFile;
	newIndexFile = newIndexFile.replaceFirst("\\.xml$", "_1.xml");
	Element rootElem = GenUtils.loadXML(newIndexFile);
	SentenceElementIterator iter = new SentenceElementIterator(rootElem);
	int count = 0;
	while (iter.hasNext()) {
	    Element stElem = iter.nextStElem();
	    String idxSentence = stElem.getChildTextTrim("text");
	    List<?> neElems = stElem.getChildren("ne");
	    if (neElems.isEmpty()) {
		continue;
	    }
	    dumpNEs(neElems, idxSentence);
	    count += neElems.size();
	}
	System.out.println();
	System.out.println("# of NEs:" + count);
	GenUtils.saveXML(rootElem, newIndexFile);
    }

    /**
     * An end equal to or past the text length is reported as bad, and the text shown for it runs
     * from start to the sentence end. Exempted entities are not prompted. Attributes are rewritten
     * only when askForRange returns a new Range object.
     */
    protected void dumpNEs(List<?> neElems, String idxSentence) throws IOException {
	System.out.println("S:" + idxSentence);
	for (Iterator<?> it = neElems.iterator(); it.hasNext(); ) {
	    Element neElem = (Element) it.next();
	    int startIdx = NumberUtils.getInt(neElem.getAttributeValue("start"));
	    int endIdx = NumberUtils.getInt(neElem.getAttributeValue("end"));
	    Range range = new Range(startIdx, endIdx);
	    String type = neElem.getAttributeValue("type");
	    if (endIdx >= idxSentence.length()) {
		System.err.println("Bad NE " + startIdx+","+endIdx+" of type:" + type);
		Range r = askForRange(idxSentence.substring(startIdx, idxSentence.length()), 
				      idxSentence,
				      range);
		if (r != range) {
		    neElem.setAttribute("start", String.valueOf(r.getStartIdx()));
		    neElem.setAttribute("end", String.valueOf(r.getEndIdx()));
		}
	    } else {
		String entity = idxSentence.substring(startIdx, endIdx);
		System.out.println("E:" + entity + "    type:" + type);
		if (!ignoreSet.contains(entity)) {
		    Range r = askForRange(entity, idxSentence, range);		
		    if (r != range) {
			neElem.setAttribute("start", String.valueOf(r.getStartIdx()));
			neElem.setAttribute("end", String.valueOf(r.getEndIdx()));
		    }
		}
	    }
	}
    }

    /**
     * A percent-type ne whose text has no '%' character is shown with its sentence and prompted
     * for a new range.
     */
    protected void checkPercents(String idxSentence, Element neElem) throws IOException {
	if (neElem.getAttributeValue("type").equals("percent")) {
	    int startIdx = NumberUtils.getInt(neElem.getAttributeValue("start"));
	    int endIdx = NumberUtils.getInt(neElem.getAttributeValue("end"));
	    String entity = idxSentence.substring(startIdx, endIdx);
	    if (entity.indexOf('%') == -1) {
		Range range = new Range(startIdx, endIdx);
		System.out.println("Entity:" + entity + "\nS:" + idxSentence);
		Range r = askForRange(entity, idxSentence, range);		
		if (r != range) {
		    neElem.setAttribute("start", String.valueOf(r.getStartIdx()));
		    neElem.setAttribute("end", String.valueOf(r.getEndIdx()));
		}
	    }
	}
    }

    /**
     * Shows labels read-only from the _1.xml file. startup runs before the pass and shutdown in
     * finally, so shutdown happens even when the pass throws.
     */
    public static void handleNERangeFix() throws Exception {
	String rootDir = "/home/developer/dev/java/qametasearch/srl/corpus/schizophrenia";
	String iobFile = rootDir + "/ner/doc_1_pos_npc.iob";
	String abstractIdxFile = "/home/developer/dev/java/qametasearch/runs/common/orig_finished_doc_1_hand_index.xml";
	IndexFileNERangeFixer fixer = new IndexFileNERangeFixer(iobFile, abstractIdxFile);
	String newIndexFile = abstractIdxFile;
	newIndexFile = newIndexFile.replaceFirst("\\.xml$", "_1.xml");
	try {
	    fixer.startup();
	    fixer.sanityCheck4Labels(newIndexFile, false, false);
	} finally {
	    fixer.shutdown();
	}
    }

    /**
     * Runs fix2 with the BIO index map on the _1.xml file and rewrites that file.
     */
    public static void handleBIONERangeFix() throws Exception {
	String rootDir = "/home/developer/dev/java/qametasearch/srl/corpus/schizophrenia";
	String iobFile = rootDir + "/ner/abner_doc_1_corrected.iob";
	String abstractIdxFile = "/home/developer/dev/java/qametasearch/runs/common/orig_finished_doc_1_hand_index.xml";
	IndexFileNERangeFixer fixer = new IndexFileNERangeFixer(iobFile, abstractIdxFile);
	String newIndexFile = abstractIdxFile;
	newIndexFile = newIndexFile.replaceFirst("\\.xml$", "_1.xml");
	try {
	    fixer.startup();
	    fixer.fix2(true, newIndexFile);
	} finally {
	    fixer.shutdown();
	}
    }

    
    /**
     * Unlike the two methods above, works on the original index file itself, asking for and saving
     * fixes with end correction.
     */
    public static void handleNERangeFix2() throws Exception {
	String rootDir = "/home/developer/dev/java/qametasearch/srl/corpus/schizophrenia";
	String iobFile = rootDir + "/ner/doc_1_pos_npc.iob";
	String abstractIdxFile = "/home/developer/dev/java/qametasearch/runs/common/orig_finished_framenet_train_index.xml";
	IndexFileNERangeFixer fixer = new IndexFileNERangeFixer(iobFile, abstractIdxFile);
	String newIndexFile = abstractIdxFile;
	try {
	    fixer.startup();
	    fixer.sanityCheck4Labels(newIndexFile, true, true);
	} finally {
	    fixer.shutdown();
	}
    }
    
    public static void main(String[] args) throws Exception {
	handleNERangeFix2();
    }

}
