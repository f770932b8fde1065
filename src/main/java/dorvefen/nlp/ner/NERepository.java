/*
 * Reads pairs of IOB files registered by name, keeps only sentences with named entities, and
 * merges each pair into one list sorted by sentence text. populate must run before indexOf,
 * findContainedNamedEntities or dumpNamedEntities, since each pair's sentence list stays null
 * until then. indexOf finds a sentence by text, ignoring whitespace, and returns an Index holding
 * the pair name and the sentence position. findContainedNamedEntities uses that Index to go back
 * to the same pair and sentence. Merging a pair drops overlapping entities by a containment rule
 * or, failing that, by the most frequent type of the entity string.
 */
package dorvefen.nlp.ner;

import dorvefen.nlp.common.util.SRLUtils;
import dorvefen.nlp.types.IndexInterface;
import dorvefen.nlp.types.NERSentence;
import dorvefen.nlp.types.NamedEntity;
import dorvefen.nlp.types.Range;
import dorvefen.nlp.util.StringUtils;
import dorvefen.util.FileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manages named entity data read from IOB files.
 * Sentences without any named entities are not kept.
 */
public class NERepository implements INERepository {

  /**
   * Keyed by logical pair name; adding a pair under an existing name replaces the earlier pair.
   */
  protected Map<String, IOBFilePairInfo> matchingInIOBFileMap; 

  public NERepository() {

    matchingInIOBFileMap= new HashMap<String, IOBFilePairInfo>(7);

  }

  public void addInIOBFile(String name, String inIOBFile, String matchingInIOBFile) {

    IOBFilePairInfo ifpi= new IOBFilePairInfo(name, inIOBFile, matchingInIOBFile);
    matchingInIOBFileMap.put(name, ifpi);

  } //--

  public void populate() throws IOException {

    Iterator<IOBFilePairInfo> it= matchingInIOBFileMap.values().iterator();
    while (it.hasNext()) {
      IOBFilePairInfo ifpi= it.next();
      // Calling populate again re-reads both files and replaces the pair's list.
      ifpi.nsList= prepareCombinedNERSentences(ifpi.inIOBFile, ifpi.matchingInIOBFile);
    } //--

  } //--

  /**
   * Pairs are visited in HashMap order, so if several pairs contain the sentence, which one is
   * returned is not defined; null means no pair matched.
   */
  public IndexInterface indexOf(String sentence) {

    Iterator<IOBFilePairInfo> it= matchingInIOBFileMap.values().iterator();
    while (it.hasNext()) {
      IOBFilePairInfo ifpi= it.next();
      int idx= ifpi.indexOf(sentence);
      if (idx != -1) return new Index(idx, ifpi.name);
    } //--
    return null;

  } //--

  public NamedEntity[] findContainedNamedEntities(String phrase, IndexInterface index) {

    if ((index == null) || (phrase == null)) throw new IllegalArgumentException();

    // getKey on an Index returns the Index itself, so the cast works only for indexes created by
    // this class.
    Index key= (Index )index.getKey();
    IOBFilePairInfo ifpi= matchingInIOBFileMap.get(key.getPairName());
    return ifpi.findContainedNamedEntities(phrase, key.getIdx());

  } //--

  public void dumpNamedEntities() {

    Iterator<IOBFilePairInfo> it= matchingInIOBFileMap.values().iterator();
    while (it.hasNext()) {
      IOBFilePairInfo ifpi= it.next();

      Iterator<NERSentence> it2= ifpi.nsList.iterator();
      while (it2.hasNext()) {
        NERSentence ns= it2.next();
        System.out.println(ns.getSentence());
        for (NamedEntity ne : ns.getNeList()) {
          System.out.println("\t" + ne);
        }
      } //--
    } //--

  } //--

  public static class IOBFilePairInfo  {

    /**
     * Logical name for this pair.
     */
    String name;
    String inIOBFile;
    String matchingInIOBFile;

    /**
     * Merged, sorted sentences of the pair, set by populate; positions returned by indexOf refer
     * to this sorted order.
     */
    List<NERSentence> nsList;

    public IOBFilePairInfo(String name, String inIOBFile, String matchingInIOBFile) {
      this.name= name;
      this.inIOBFile= inIOBFile;
      this.matchingInIOBFile= matchingInIOBFile;
    } //--

    /**
     * Returns the position of the first sentence that matches while ignoring whitespace, or -1 if
     * none matches.
     */
    public int indexOf(String sentence) {

      int i= 0;
      Iterator<NERSentence> it= nsList.iterator();
      while (it.hasNext()) {
        NERSentence ns= it.next();
        if (StringUtils.matchesNoWhiteSpace(sentence, ns.getSentence())) return i;
        i++;
      }
      return -1;

    } //--

    public NERSentence getAt(int idx) {
      return nsList.get(idx);
    } //--

    public NamedEntity[] findContainedNamedEntities(String phrase, int sentenceIdx) {

      List<NamedEntity> containedNEList= new ArrayList<NamedEntity>(1);

      // sentenceIdx must be a position in this pair's list, such as one returned by indexOf on the
      // same pair.
      NERSentence ns= nsList.get(sentenceIdx); 
      for (NamedEntity ne : ns.getNeList()) {
        String neStr= StringUtils.extractPhrase(ns.getSentence(), ne.getStartIdx(), ne.getEndIdx());
        // Each entity's text is cut from the sentence by its start and end indices, and a non-null
        // range keeps the entity.
        Range range= StringUtils.containingRangeNoWhiteSpace(neStr, phrase); // phrase is inside neStr
        if (range != null) containedNEList.add(ne);
      } //--
      // Returns null, not an empty array, when no entity contains the phrase.
      if (containedNEList.isEmpty())
        return null;
      if (containedNEList.size() == 1)
        return new NamedEntity[] {containedNEList.get(0)}; 
      else {
        NamedEntity[] neArr= new NamedEntity[containedNEList.size()];
        neArr= containedNEList.toArray(neArr);
        return neArr;
      }

    } //--

  }

  /**
   * NOTE: we assume two named entities are equal
   * if their strings are the same.
   */
  public static class NEStats {

    NamedEntity ne;
    /**
     * Maps entity type to the number of times the entity string was tagged with that type.
     */
    Map<String, Integer> type2CountMap;

    public NEStats() {
      type2CountMap= new HashMap<String, Integer>(3);
    }

  }

  /**
   * Counts, per type, how often the entity string of the given
   * named entity occurs in the given sentences.
   */
  protected NEStats findNamedEntityOccurenceStats(NamedEntity theNE, List<NERSentence> nsList) {

    NEStats neStats= new NEStats();
    neStats.ne= theNE;

    Iterator<NERSentence> it2= nsList.iterator();
    while (it2.hasNext()) {
      NERSentence ns= it2.next();
      for (NamedEntity ne: ns.getNeList()) {
        // Entities are matched only by their string, whatever their position, so the given entity
        // itself is counted if it is in the list.
        if (ne.getEntity().equals(theNE.getEntity())) {
          Integer count= neStats.type2CountMap.get(ne.getType());
          if (count == null) {
            neStats.type2CountMap.put(ne.getType(), new Integer(1));
          } else {
            neStats.type2CountMap.put(ne.getType(), new Integer(count.intValue() + 1));
          }
        }
      } //--
    } //--
    return neStats;

  } //--

  /**
   * Merges the named entities of matching sentences of both files into
   * the sentences of the first file; sentences found only in the second
   * file are appended. The result is sorted by sentence text.
   */
  public List<NERSentence> prepareCombinedNERSentences(String inIOBFile, String matchingInIOBFile)
  throws IOException {

    // readNERSentences has already dropped sentences without entities and repeated sentence texts.
    List<NERSentence> nsList1= readNERSentences(inIOBFile);

    // we may have named entities in the same
    // sentence, but of different types
    List<NERSentence> nsList2= readNERSentences(matchingInIOBFile);

    // Holds second-file sentences already merged, so the final pass does not append them again;
    // they are the same objects as in nsList2.
    Set<NERSentence> seenSet= new HashSet<NERSentence>();

    Iterator<NERSentence> it= nsList1.iterator();
    while (it.hasNext()) {
      NERSentence ns= it.next();
      NERSentence matchingNS= hasMatchingSentence(ns, nsList2);
      if (matchingNS != null) {
        seenSet.add(matchingNS);
        // Overlaps are resolved before copying, so entities removed from matchingNS's list are not
        // added to ns.
        checkForOverlap(ns.getNeList(), matchingNS.getNeList(), nsList1, nsList2);
        for (NamedEntity ne : matchingNS.getNeList())
          ns.addNamedEntity(ne);
      }
    } //--
    Iterator<NERSentence> it1= nsList2.iterator();
    while (it1.hasNext()) {
      NERSentence ns= it1.next();
      if (!seenSet.contains(ns)) nsList1.add(ns);
    } //--
    // Sorting uses String.compareTo, so order is case-sensitive and lexicographic.
    Collections.sort(nsList1, new Comparator<NERSentence>() {
      public int compare(NERSentence ns1, NERSentence ns2) {
        return ns1.getSentence().compareTo(ns2.getSentence());
      } //--
    });
    return nsList1;

  } //--

  /**
   * Compares every entity of the first list with every entity of the second by start and end
   * index, collects the losers, then removes them from both lists in place.
   */
  protected void checkForOverlap(List<NamedEntity> neList1, List<NamedEntity> neList2, 
      List<NERSentence> nsList1, List<NERSentence> nsList2) {

    Set<NamedEntity> badNESet= new HashSet<NamedEntity>(7);

    for (NamedEntity ne : neList1) {
      for (NamedEntity ne2 : neList2) {
        if (SRLUtils.overlaps(ne.getStartIdx(), ne.getEndIdx(), 
                              ne2.getStartIdx(), ne2.getEndIdx())) {
          System.err.println("**** Overlapping named entities: \n" + ne + "\n" + ne2);
          // favor if one is the subset of the other
          if (ne.getEntity().indexOf(ne2.getEntity()) != -1) badNESet.add(ne2);
          else if (ne2.getEntity().indexOf(ne.getEntity()) != -1) badNESet.add(ne);
          else {
            // get the named entity occurence stats from the
            // entire corpus (nsList1 + nsList2), and use this
            // to select the best option.
            List<NERSentence> nsList= new ArrayList<NERSentence>(nsList1.size() + nsList2.size());
            nsList.addAll(nsList1);
            nsList.addAll(nsList2);
            // Counts cover the sentences of both files and are taken only for the first entity's
            // string.
            NEStats neStats= findNamedEntityOccurenceStats(ne, nsList);

            // Picks the type with the highest count; on a tie, the first in HashMap iteration
            // order wins. For counts {DISEASE=3, GENE=1}, maxType is DISEASE.
            int max= Integer.MIN_VALUE;
            String maxType= null;
            for (Map.Entry<String, Integer> entry : neStats.type2CountMap.entrySet()) {
              String type= entry.getKey();
              int count= entry.getValue().intValue();
              if (count > max) {
                max= count;
                maxType= type;
              }
            } //--
            // Both entities are removed when neither has maxType, for example when ne is GENE and
            // ne2 is CHEMICAL under maxType DISEASE.
            if (!ne.getType().equals(maxType)) badNESet.add(ne);
            if (!ne2.getType().equals(maxType)) badNESet.add(ne2);
          } //-- else
        }
      }
    } //--
    // Removal waits until all pairs are compared, so the nested loops never iterate over lists
    // being changed.
    if (!badNESet.isEmpty()) {
      Iterator<NamedEntity> it= neList1.iterator();
      while (it.hasNext()) {
        NamedEntity ne= it.next();
        if (badNESet.contains(ne)) {
          System.out.println("** Removing overlapping :" + ne);
          it.remove();
        }
      } //--
      Iterator<NamedEntity> it1= neList2.iterator();
      while (it1.hasNext()) {
        NamedEntity ne= it1.next();
        if (badNESet.contains(ne)) {
          System.out.println("** Removing overlapping :" + ne);
          it1.remove();
        }
      } //--
    }

  } //--

  protected NERSentence hasMatchingSentence(NERSentence ns, List<NERSentence> refList) {

    Iterator<NERSentence> it= refList.iterator();
    while (it.hasNext()) {
      NERSentence refNS= it.next();
      // Uses exact string equality, unlike indexOf, which ignores whitespace; the first match in
      // refList is returned.
      if (ns.getSentence().equals(refNS.getSentence())) return refNS;
    } //--
    return null;

  } //--

  protected List<NERSentence> readNERSentences(String inIOBFile) throws IOException {

    List<NERSentence> nsList= new ArrayList<NERSentence>();
    BufferedReader in= null;
    Set<String> seenSet= new HashSet<String>();
    try {
      in= FileUtils.newLatin1CharSetReader(inIOBFile);
      String line= null;
      while ((line= in.readLine()) != null) {
        // Each line holds one whole sentence in IOB form.
        NERSentence ns= NERSentence.fromIOB(line);
        if (ns.hasNamedEntities()) {
          // ensure that we don't add duplicates
          if (!seenSet.contains(ns.getSentence())) {
            nsList.add(ns);
            seenSet.add(ns.getSentence());
          }
        }
      } //--
    } finally {
      // The reader is closed even when reading fails partway.
      FileUtils.close(in);
    } 
    return nsList;

  } //--

  /**
   * Points to one sentence: its position in the sorted list of the named pair.
   */
  public static class Index implements IndexInterface {

    private int idx;
    private String pairName;

    public Index(int idx, String pairName) {
      this.idx= idx;
      this.pairName= pairName;
    }

    public int getIdx() {
      return idx;
    }
    public String getPairName() {
      return pairName;
    }
    public Object getKey() {
      return this;
    } //-- 

  } //--

} //--
