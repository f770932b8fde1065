package dorvefen.nlp.types;

import dorvefen.nlp.common.SentenceNormalizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * Stores a string and a list of NamedEntity elements.
 * <p>
 * Provides methods to add, update and remove named entities for
 * management of named entity tags.
 * </p>
 */
public class NERSentence {
    /**
     * Stays null until the first entity is added or XML is loaded; readers check for null before
     * use.
     */
    protected List<NamedEntity> neList;
    protected String sentence;

    /**
     * Constructor
     *
     * param sentence The sentence to process
     */
    public NERSentence (String sentence)
    {
        this.sentence = sentence;
    }

    /**
     * Adds a named entity to this sentence.
     *
     * param ne The named entity object to add
     */
    public void addNamedEntity (NamedEntity ne)
    {
        if (neList == null)
            neList = new ArrayList<NamedEntity>(1);

        // Duplicates go by NamedEntity.equals, which compares only start, end and type, so a
        // repeat span of the same type is dropped.
        if (! neList.contains (ne)) {
            int alignedStartIdx =
                    align2LeftBoundaryOfMatchingToken (ne.getStartIdx());
            int alignedEndIdx =
                    align2RightBoundaryOfMatchingToken (ne.getEndIdx());
            // A span that cuts through a word is widened to whole tokens and rebuilt, so the
            // caller's object is not the one stored.
            if (ne.getStartIdx() != alignedStartIdx ||
                ne.getEndIdx() != alignedEndIdx) {
                ne = new NamedEntity (alignedStartIdx, alignedEndIdx,
                                      ne.getType(), ne.getStatus());
            }
            // The entity text is taken from the sentence only when not already set, using the
            // aligned indices.
            if (ne.getEntity() == null) {
                ne.setEntity (sentence.substring(ne.getStartIdx(), ne.getEndIdx()));
            }
            neList.add (ne);
        }
    }

    protected int align2LeftBoundaryOfMatchingToken (int startIdx)
    {
        // Walks left to the first character after the nearest whitespace; for "foo bar" with start
        // 5 the result is 4.
        if (startIdx == 0)
            return startIdx;
        char[] arr = sentence.toCharArray();
        if (Character.isWhitespace (arr [startIdx - 1]))
            return startIdx;
        int i;
        for (i = startIdx - 1; i >= 0; i--) {
            if (Character.isWhitespace (arr [i]))
                break;
        }
        // When no whitespace is found, i ends at -1 and the start of the sentence is used.
        return i > 0 ? i + 1 : 0;
    }

    /**
     * Walks right to the next whitespace, so the end index is exclusive; for "foo bar" with end 1
     * the result is 3.
     */
    protected int align2RightBoundaryOfMatchingToken (int endIdx)
    {
        // An end at or beyond the sentence length is clamped to length.
        if (endIdx >= sentence.length())
            return sentence.length();
        char[] arr = sentence.toCharArray();
        if (Character.isWhitespace (arr [endIdx]))
            return endIdx;
        int i;
        for (i = endIdx; i < sentence.length(); i++) {
            if (Character.isWhitespace (arr [i]))
                break;
        }
        return i;
    }

    public void orderNamedEntities()
    {
        if (neList != null) {
            // Sorts by start index only; toIOB relies on this order when it cuts the gaps between
            // entities.
            Collections.sort (neList, new Comparator<NamedEntity>() {
                public int compare (NamedEntity ne1, NamedEntity ne2) {
                    return ne1.getStartIdx() - ne2.getStartIdx();
                }
            });
        }
    }

    /**
     * Removes a named entity from this sentence.
     *
     * param ne2Remove The named entity object to remove
     */
    public void removeNE (NamedEntity ne2Remove)
    {
        if (neList != null)
            neList.remove (ne2Remove);
    }

    /**
     * Updates a named entity in this sentence.
     *
     * param oldNE The object to remove
     * param ne The object to add
     */
    public void updateNE (NamedEntity oldNE, NamedEntity ne)
    {
        int idx = indexOf (oldNE);
        if (idx == -1)
          throw new RuntimeException ("Named entity is not known:" + ne);
        neList.set (idx, ne);
    }

    /**
     * Retrieves the index of the list element that matches the specified
     * named entity object.
     *
     * param ne The named entity object to match
     * return The index of the matched element. A -1 indicates that no
     * match exists.
     */
    public int indexOf (NamedEntity ne)
    {
        if (neList == null)
            return -1;
        else
            return neList.indexOf (ne);
    }

    /**
     * Retrieves the first NamedEntity that covers the specified start
     * and end index in this sentence, if it exists.
     *
     * param startIdx The start of the entity
     * param endIdx The end of the entity
     */
    public NamedEntity findAt (int startIdx, int endIdx)
    {
        if (neList == null || neList.isEmpty())
            return null;
        Iterator<NamedEntity> iter = neList.iterator();
        while (iter.hasNext()) {
            NamedEntity ne = iter.next();
            // Returns the first entity in list order whose span contains the range, not the
            // tightest one.
            if (ne.startIdx <= startIdx && ne.endIdx >= endIdx)
                return ne;
        }
        return null;
    }

    /**
     * Retrieves a NamedEntity that is equal to the named entity argument from
     * the current sentence.
     *
     * param theNE The object to match
     * return The closest matching NamedEntity element if a match is found.
     * A null is returned when no match is identified.
     */
    public NamedEntity findClosestMatch (NamedEntity theNE)
    {
        if (neList == null || neList.isEmpty())
            return null;
        Iterator<NamedEntity> iter = neList.iterator();
        while (iter.hasNext()) {
            NamedEntity ne = iter.next();
            if (ne.equals (theNE))
                return ne;
        }
        return null;
    }

    /**
     * Retrieves the named entities that start before the end of the
     * specified named entity and which are not the excluded named entity.
     *
     * param theNE The named entity to use as a refence
     * param ne2Exclude The excluded named entity object
     * param afterNE If afterNE != null then NE is occuring entirely after afterNE
     * return A possibly empty list of named entities.
     */
    public List<NamedEntity> getNEsBefore (NamedEntity theNE,
                                           NamedEntity ne2Exclude,
                                           NamedEntity afterNE)
    {
        if (neList == null || neList.isEmpty()) 
            return new ArrayList<NamedEntity>(0);

        List<NamedEntity> list = new ArrayList<NamedEntity>(neList.size());
        Iterator<NamedEntity> iter = neList.iterator();
        while (iter.hasNext()) {
            NamedEntity ne = iter.next();
            // With afterNE set, an entity counts only when it starts after afterNE ends and before
            // theNE ends.
            if (ne.getStartIdx() < theNE.getEndIdx() &&
                    ne != ne2Exclude &&
                    (
                        afterNE == null 
                        ||
                        (
                            afterNE != null
                            &&
                            afterNE.getEndIdx() < ne.getStartIdx()
                        )
                    )
               )
            {
                list.add (ne);
            }
        }
        return list;
    }

    /**
     * Retrieves the named entities that occur after the specified
     * named entity.
     *
     * param theNE The named entity object to use as a reference
     * return A possibly empty list of named entities.
     */
    public List<NamedEntity> getNEsAfter (NamedEntity theNE)
    {
        if (neList == null || neList.isEmpty())
            return new ArrayList<NamedEntity>(0);
        List<NamedEntity> list = new ArrayList<NamedEntity>(1);
        Iterator<NamedEntity> iter = neList.iterator();
        while (iter.hasNext()) {
            NamedEntity ne = iter.next();
            // The comparison is strict, so an entity starting exactly at theNE's end index is not
            // included.
            if (ne.getStartIdx() > theNE.getEndIdx()) {
                list.add (ne);
            }
        }
        return list;
    }

    /**
     * Determines whether a named entity of the specified type exists.
     *
     * param entityType The named entity type to match
     * return True if such a type is found, false otherwise
     */
    public boolean hasEntityOfType (String entityType)
    {
        if (neList == null)
            return false;
        Iterator<NamedEntity> iter = neList.iterator();
        while (iter.hasNext()) {
            NamedEntity ne = iter.next();
            if (ne.getType().equals (entityType))
                return true;
        }
        return false;
    }

    /**
     * Determines whether this sentence has any named entity.
     *
     * return True if this sentence has any named entity object, false
     * otherwise.
     */
    public boolean hasNamedEntities()
    {
        return neList != null && ! neList.isEmpty();
    }

    /**
     * Creates a task based IOB representation of this sentence.
     * <p>
     * The IOB representation: the non-entity tokens have an
     * &quot;O&quot; tag.
     * Any token inside a multi-token entity is tagged as
     * &quot;I-&lt;entity-type&gt;&quot;. The beginning of an
     * entity is tagged as &quot;B-&lt;entity-type&gt;.
     * </p>
     *
     * return The sentence as a task-based IOB string.
     */
    public String toIOB()
    {
        StringBuilder buf = new StringBuilder (100);

        // With no entities every token gets the tag O.
        if (neList == null) {
            prepIOB (sentence, buf, "O");
        }
        else {
            String s;
            int offset = 0;
            Iterator<NamedEntity> iter = neList.iterator();
            while (iter.hasNext()) {
                NamedEntity ne = iter.next();
                // Assumes neList is ordered by start and free of overlaps; otherwise the offset
                // passes the next start and substring throws.
                s = sentence.substring (offset, ne.getStartIdx());
                prepIOB (s, buf, "O");
                // NamedEntity.toIOB needs the entity text set, which addNamedEntity ensures.
                buf.append (' ').append (ne.toIOB());

                offset = ne.getEndIdx();
                if (iter.hasNext())
                    buf.append (' ');
            }
            if (offset < sentence.length()) {
                s = sentence.substring (offset);
                buf.append (' ');
                prepIOB (s, buf, "O");
            }
        }

        // trim removes the leading space that remains when the first entity starts at index 0.
        return buf.toString().trim();
    }

    /**
     * Splits a string into a word and a tag component.
     * <p>
     * Any trailing &quot;:{&quot; part is dropped first.
     * If there is no &quot;|&quot; character then null is returned.
     * </p>
     *
     * param token The token to divide
     * return An array containing the word and the tag
     */
    public static String[] tokenize (String token)
    {
        // The last ":{" is cut first, so a "|" that appears after it is ignored.
        int posTagIdx = token.lastIndexOf (":{");
        if (posTagIdx != -1)
          token = token.substring (0, posTagIdx);

        // The split uses the last "|", so a word containing "|" keeps it: "a|b|O" gives "a|b" and
        // "O".
        int idx = token.lastIndexOf ('|');
        if (idx == -1)
            return null;
        String[] toks = new String [2];
        toks[0] = token.substring (0,idx);
        toks[1] = token.substring (idx + 1).trim();
        return toks;
    }

    public void prepIOB (String str, StringBuilder buf, String tag)
    {
        StringTokenizer stok = new StringTokenizer (str);
        while (stok.hasMoreTokens()) {
            String tok = stok.nextToken();
            buf.append (tok).append ('|').append (tag);
            if (stok.hasMoreTokens())
                buf.append (' ');
        }
    }

    /**
     * Tokenizes an IOB string.
     * <p>
     * The iobSentence argument must be an IOB represented sentence
     * such as what the toIOB() method creates.
     * </p>
     *
     * param iobSentence An IOB represented sentence
     * return A two dimensional array of tokens and tags
     */
    public static String[][] toTokenParts (String iobSentence)
    {
        StringTokenizer stok = new StringTokenizer (iobSentence);
        // A row is null for any token with no "|" tag; fromIOB then returns null.
        String[][] tokenParts = new String [stok.countTokens()][];
        int i = 0;
        while (stok.hasMoreTokens()) {
            String token = stok.nextToken();
            String[] t = tokenize (token);
            tokenParts[i] = t;
            i++;
        }
        return tokenParts;
    }

    /**
     * Creates a new NERSentence object from an IOB string.
     *
     * param iobSentence A sentence in IOB representation
     * return A NERSentence object with the corresponding named entities
     */
    public static NERSentence fromIOB (String iobSentence)
    {
        String[][] tokenParts = toTokenParts (iobSentence);
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < tokenParts.length; i++) {
            if (tokenParts [i] == null)
                return null;
            // The word part of the token
            buf.append (tokenParts [i][0]).append (' ');
        }
        String sentence = buf.toString().trim();
        // The offsets in extractNamedEntities assume single spaces between tokens, so normalizing
        // must not change token lengths or spacing.
        sentence = SentenceNormalizer.normalize (sentence, 1);

        NERSentence ns = new NERSentence (sentence);
        extractNamedEntities (tokenParts, sentence, ns);

        return ns;
    }

    protected static void extractNamedEntities (String[][] tokenParts,
                                                String sentence,
                                                NERSentence ns)
    {
        int i, offset;
        i = 0;
        offset = 0;

        boolean inNE = false;
        int startIdx = -1;
        int endIdx = -1;
        String neType = null;
        StringBuilder neBuf = null;

        while (i < tokenParts.length) {
            String[] t = tokenParts[i];
            String tok = t[0];
            String tag = t[1];
            // A B tag closes any open entity before starting a new one.
            if (tag.charAt(0) == 'B') {
                if (inNE) {
                    NamedEntity ne =
                        new NamedEntity (startIdx, endIdx,
                                         neType, "ini");
                    ns.addNamedEntity (ne);
                    ne.setEntity (neBuf.toString());
                    neBuf = new StringBuilder();
                    inNE = false;
                }

                startIdx = offset;
                // The end index is exclusive; a token of length 3 at offset 4 spans 4 to 7.
                endIdx = offset + tok.length();

                inNE = true;
                neBuf = new StringBuilder();
                neBuf.append (tok);
                // Drops the two-character "B-" prefix; tag case is lowered to match NamedEntity
                // types.
                neType = tag.substring(2).toLowerCase();
            }
            else if (tag.charAt(0) == 'I') {
                if (neBuf == null) {
                    // This code will extract I-XXX started sequences
                    System.err.println ("IOB Error: Sentence:"+sentence);

                    startIdx = offset;
                    endIdx = offset + tok.length();

                    inNE = true;
                    neBuf = new StringBuilder();
                    neBuf.append (tok);
                    neType = tag.substring(2).toLowerCase();
                }
                else {
                    // Adds the joining space and the token; this holds only while tokens are
                    // joined by exactly one space.
                    endIdx += tok.length() + 1;
                    neBuf.append (' ').append (tok);
                }
            }
            else if (tag.charAt(0) == 'O' && inNE) {
                NamedEntity ne =
                    new NamedEntity (startIdx, endIdx,
                                     neType, "ini");
                ns.addNamedEntity (ne);
                ne.setEntity (neBuf.toString());
                neBuf = new StringBuilder();

                inNE = false;
            }
            // Plus one for the separating space used when the sentence was built.
            offset += tok.length() + 1;
            // An entity still open at the last token is added after the loop.
            i++;
        }
        if (inNE) {
            NamedEntity ne =
                new NamedEntity (startIdx, endIdx,
                                 neType, "ini");
            ns.addNamedEntity (ne);
            ne.setEntity (neBuf.toString());
        }
    }

    public List<NamedEntity> getNeList()
    {
        return neList;
    }

    public String getSentence()
    {
        return sentence;
    }

    /**
     * Replaces the current list; entity text is not stored in XML, so loaded entities have a null
     * entity.
     */
    public void loadFromXML (Element parentElem)
    {
        List<?> neElemList = parentElem.getChildren ("ne");
        neList = new ArrayList<NamedEntity> (neElemList.size());
        Iterator<?> it = neElemList.iterator();
        while (it.hasNext()) {
            Element neElem = (Element) it.next();
            NamedEntity ne = NamedEntity.fromXML (neElem);
            neList.add (ne);
        }
    }

    public void namedEntitiesToXML (Element parentElem)
    {
        // Adds nothing when no entities were ever added or loaded, because neList is still null.
        if (neList == null)
            return;
        Iterator<NamedEntity> it = neList.iterator();
        while (it.hasNext()) {
            NamedEntity ne = it.next();
            Element e = ne.toXML();
            parentElem.addContent (e);
        }
    }
}
