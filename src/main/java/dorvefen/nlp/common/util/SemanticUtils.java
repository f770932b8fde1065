/*
 * Answers three questions about English nouns from WordNet: whether a noun is animate, whether it
 * is a group noun, and whether two nouns, or two disambiguated senses, are similar. The animacy
 * and number checks both collect each noun sense's ancestor synsets through the WNHelper, mark a
 * sense when one of its ancestors lies in a fixed synset set, and weight each sense by its rank so
 * earlier senses count more. Similarity checks return "Y", "N" or "U" and compare synonym words,
 * underscore head words, parent synsets and, for gloss-based senses, nouns taken from the gloss.
 * The lemmanizer and POS tagger are optional and are set only through initialize, which the gloss
 * path needs. The static drivers at the end run these checks from the console.
 */
package dorvefen.nlp.common.util;

import dorvefen.nlp.common.Constants;
import dorvefen.nlp.coreference.CorefUtils;
import dorvefen.nlp.coreference.wsd.DisambiguatedSense;
import dorvefen.nlp.morph.ILemmanizer;
import dorvefen.nlp.morph.MorphException;
import dorvefen.nlp.morph.TermMorphRecord;
import dorvefen.nlp.pos.POSTaggerException;
import dorvefen.nlp.pos.SimpleLookupPOSTagger;
import dorvefen.nlp.tools.POSTagSentenceIterator;
import dorvefen.nlp.tools.TaggedWordInfo;
import dorvefen.nlp.types.Sentence;
import dorvefen.nlp.wn.WNHelper;
import dorvefen.nlp.wn.WNWordInfo;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.LogMultiplexer;

import danbikel.wordnet.WNDataEntry;
import danbikel.wordnet.WNWord;
import danbikel.wordnet.WordNet;

import gnu.trove.TIntHashSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * SemanticUtils class contains different linguistic analysis
 * tools. They are
 *
 * <ul>
 *   <li> To check the animacity (living/non-living characteristics) of an 
 *        noun </li>
 *   <li> To check number of a given word --- plural or singular </li>
 *   <li> To check if two given nouns are similar or not</li>
 * </ul>
 *
 * <p> The tools utilize linguistic resources like WordNet and Word Sense
 * Disambiguated senses.
 */

public class SemanticUtils implements Constants {
  public static final boolean VERBOSE = false;
  /**
   * Set only by initialize and only when non-null; the gloss comparison in
   * checkIfSimilar(DisambiguatedSense, DisambiguatedSense) runs only when it is set.
   */
  protected ILemmanizer lemmanizer;
  /**
   * Source of every WordNet lookup here: senses, BFS parent levels and synsets by index.
   */
  protected WNHelper helper;
  /**
   * Built in initialize together with the lemmanizer, so it is non-null whenever the lemmanizer
   * is; getGlossNounSet depends on that pairing.
   */
  protected SimpleLookupPOSTagger posTagger;
  /**
   * Filled once from the properties file in the static initializer and stays null if that load
   * fails; the no-argument constructor passes it to WNHelper as is.
   */
  public static String WNHOME; 

  /**
   * Synset offsets that mark a sense as animate when any of them appears among its ancestors; they
   * are copied into csSet below for constant-time lookup.
   */
  protected static int[] livingSynsets = { 4258, 7950920 };
  /**
   * Synset offsets that mark a sense as a group (plural) noun; they are copied into groupSet.
   */
  protected static int[] groupSynsets = { 31264, 7950920 };
  protected static TIntHashSet csSet = new TIntHashSet(11);
  protected static TIntHashSet groupSet = new TIntHashSet(11);
  public static final LogMultiplexer _lm = LogMultiplexer.getLogger("SemanticUtils");

  static {
    // load WordNet home from properties
		try {
      // On IOException the stack trace is printed and class loading goes on, so WNHOME can be null
      // when a constructor runs.
      Properties props = FileUtils.loadProperties("qametasearch.properties");
      WNHOME = props.getProperty("wordnet.home");
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}

    // log settings
    _lm.setScreenLevel(LogMultiplexer.ERROR);
    _lm.setFileLevel(LogMultiplexer.DEBUG);

    // Both sets must be filled here, before any instance exists, because checkIfLiving and
    // checkIfPlural read them without further setup.
    for (int livingSynset : livingSynsets) {
      csSet.add(livingSynset);
    }

    for (int groupSynset : groupSynsets) {
      groupSet.add(groupSynset);
    }
  }

  /**
   * Builds its own WNHelper from WNHOME; the lemmanizer and tagger stay null until initialize is
   * called.
   */
  public SemanticUtils() {
    helper = new WNHelper(WNHOME);
  }

  /**
   * Reloads the properties file to configure the lookup tagger. Passing null leaves both the
   * tagger and the lemmanizer unset, which disables gloss matching.
   */
  public void initialize(ILemmanizer lemmanizer) throws IOException {
    if (lemmanizer != null) {
      Properties props = FileUtils.loadProperties("qametasearch.properties");
      posTagger = new SimpleLookupPOSTagger(props);
      this.lemmanizer = lemmanizer;
    }
  }

  /**
   * Shares an existing helper. initialize must still be called for gloss matching.
   */
  public SemanticUtils(WNHelper helper) {
    this.helper = helper;
  }

  /**
   * Turns a checkIfLiving result into text: 1 is animate, 2 is non-animate, and anything else,
   * including -1, is unknown.
   */
  public static String animacityCode2String(int animacityCode) {
    switch (animacityCode) {
      case 1:
        return "Animate";
      case 2:
        return "Non-animate";
      default:
        return "Unknown";
    }
  }

  /**
   * Turns a checkIfPlural result into text: 100 is plural, 101 is singular, and anything else,
   * including -1, is unknown.
   */
  public static String numberCode2String(int numberCode) {
    switch (numberCode) {
      case 100:
        return "Plural";
      case 101:
        return "Singular";
      default:
        return "Unknown";
    }
  }


  /**
   * Lemmatizes the noun as a noun first, so that for example a plural form is checked through its
   * base entry, then delegates to the lemma overload.
   */
  public int checkIfLiving(String noun, ILemmanizer lemmanizer) {
    try {
      String nounLemma = SRLUtils.findLemma(noun, "N", lemmanizer);
      if (!nounLemma.equals(noun)) {
        _lm.info("noun: " + noun + " lemma:" + nounLemma);
      }
      return checkIfLiving(nounLemma);
    } catch (Exception x) {
      _lm.error(x.getMessage());
      // If lemmatization throws, the raw noun is checked instead, so this method does not return
      // -1 because of a lemmanizer failure.
      return checkIfLiving(noun);
    }
  }

  /**
   * Returns 1 for animate, 2 for non-animate and -1 when WordNet has no noun senses. Each sense i
   * of n scores n-i, and a tie goes to non-animate. With three senses where only sense 0 is
   * animate, the scores are 3 against 2+1=3, so the result is 2.
   */
  public int checkIfLiving(String nounLemma) {
    WNWordInfo[] allParents4Synsets = helper.getAllParentsBFS(nounLemma,
                                                              WordNet.nounPos,
                                                              0);
    if (allParents4Synsets==null || allParents4Synsets.length==0)
      return -1;

    List<SemanticInfo> siList = new ArrayList<SemanticInfo>(allParents4Synsets.length);
    for (int i=0; i<allParents4Synsets.length; i++) {
      WNWordInfo wi = allParents4Synsets[i];
      // Each sense starts as non-animate (2), and senseOrdIdx keeps its rank for the weighting
      // below.
      SemanticInfo si = new SemanticInfo(2, i);   siList.add(si);

      // Scans every BFS parent level and compares only the first word's synset of each entry. The
      // break leaves just the inner loop, but once the type is set to 1 it is never reset.
      WNDataEntry[][] allParents = wi.getAllParents();
      for (WNDataEntry[] allParent : allParents) {
          for (WNDataEntry anAllParent : allParent) {
              WNWord aParent = anAllParent.getWords()[0];
              if (csSet.contains(aParent.getSynset())) {
                  si.type = 1;
                  break;
              }
          }
      }
    }

    // earlier (more frequent) senses get a higher weight
    int animateScore = 0;
    int nonAnimateScore = 0;
    int numSenses = siList.size();
    for (SemanticInfo si : siList) {
      if (si.type==1)
        animateScore += (numSenses-si.senseOrdIdx);
      else
        nonAnimateScore += (numSenses-si.senseOrdIdx);
    }
    // The comparison is strict, so equal weights yield non-animate.
    int value = animateScore>nonAnimateScore ? 1 : 2;

    if (value==1)
      _lm.info(nounLemma + " is animate");

    return value;
  }


  /**
   * A result of -1 from SRLUtils.checkNumber means it could not decide, and only then does the
   * WordNet group test run on the lemma. Any exception yields -1.
   */
  public int checkIfPlural(String noun,ILemmanizer lemmanizer)
  {
    try {
      int code = SRLUtils.checkNumber(noun, lemmanizer);
      if (code!=-1)
        return code;

      String nounLemma = SRLUtils.findLemma(noun, "N", lemmanizer);
      if (!nounLemma.equals(noun)) {
        _lm.info("noun: " + noun + " lemma:" + nounLemma);
      }
      return checkIfPlural(nounLemma);
    } catch (Exception x) {
      _lm.error(x.getMessage());
      return -1;
    }
  }

  /**
   * Works like checkIfLiving but tests ancestors against groupSet: 100 means plural (group) and
   * 101 singular, with -1 when there are no noun senses. Two senses where only sense 1 is a group
   * score 1 against 2, so the result is 101.
   */
  public int checkIfPlural(String nounLemma) {
    WNWordInfo[] allParents4Synsets = helper.getAllParentsBFS(nounLemma, WordNet.nounPos, 0);
    if (allParents4Synsets==null || allParents4Synsets.length==0)
      return -1;

    List<SemanticInfo> siList = new ArrayList<SemanticInfo>(allParents4Synsets.length);
    for (int i=0; i<allParents4Synsets.length; i++) {
      WNWordInfo wi = allParents4Synsets[i];
      SemanticInfo si = new SemanticInfo(101, i);   siList.add(si);

      WNDataEntry[][] allParents = wi.getAllParents();
      for (WNDataEntry[] allParent : allParents) {
        for (WNDataEntry anAllParent : allParent) {
          WNWord aParent = anAllParent.getWords()[0];
          if (groupSet.contains(aParent.getSynset())) {
            si.type = 100;
            break;
          }
        }
      }
    }

    int pluralScore = 0;
    int singularScore = 0;
    int numSenses = siList.size();
    for (SemanticInfo si : siList) {
      if (si.type==100)
        pluralScore += (numSenses-si.senseOrdIdx);
      else
        singularScore += (numSenses-si.senseOrdIdx);
    }
    // A tie counts as singular.
    int value = pluralScore>singularScore ? 100 : 101;

    if (value==100)
      _lm.info(nounLemma + " is plural");

    return value;
  }


  /**
   * Holds one sense's current classification code and its rank in the WordNet sense order. The
   * code is set in place while that sense's ancestors are scanned.
   */
  static class SemanticInfo {
    int type;  int senseOrdIdx;

    public SemanticInfo(int type, int senseOrdIdx) {
      this.type = type;   this.senseOrdIdx = senseOrdIdx;
    }
  }

  /**
   * Checks run in a fixed order and the first hit returns "Y": shared synonyms or head words,
   * ds1's words against ds2's immediate parents and against ds2's last three ancestor levels, the
   * same two checks with the senses swapped, and then gloss nouns when one sense comes from
   * Wikipedia and the other from WordNet. "U" means a sense or its data entry is missing;
   * otherwise the result is "N".
   */
  public String checkIfSimilar(DisambiguatedSense ds1,
                               DisambiguatedSense ds2) throws Exception
  {
    // A key absent from the sense map arrives here as null.
    if (ds1==null || ds2==null)  return "U";

    // Resolves the WordNet data entry lazily and stores it on the sense object, so later calls
    // reuse it.
    if (ds1.getWnde()==null)  ds1.findWNDE(helper);
    if (ds2.getWnde()==null)  ds2.findWNDE(helper);

    if (ds1.getWnde()==null || ds2.getWnde()==null)
      return "U";

    boolean matched = matches(ds1.getWnde().getWords(),
                              ds2.getWnde().getWords());
    if (matched)  return "Y";

    // Looks up the parent information by synset index. This happens only after the cheap
    // direct-synonym test has failed.
    WNWordInfo wnWIFirst = findWordInfo(ds1);
    WNWordInfo wnWISecond = findWordInfo(ds2);

    WNDataEntry[] immediateParentSet2 = wnWISecond.getImmediateParentSet();
    if (immediateParentSet2!=null) {
      if (matches(ds1.getWnde().getWords(), immediateParentSet2)) {
        return "Y";
      }

      // Compares ds1's synonyms, plus their head words, against the words of the last ancestors
      // returned for ds2.
      Set<String> synonymSet = prepSynonymSet(ds1.getWnde().getWords());
      if (hyponymMatch(synonymSet, wnWISecond))
        return "Y";
    }

    WNDataEntry[] immediateParentSet1 = wnWIFirst.getImmediateParentSet();
    if (immediateParentSet1!=null) {
      if (matches(ds2.getWnde().getWords(), immediateParentSet1)) {
        return "Y";
      }
      Set<String> synonymSet = prepSynonymSet(ds2.getWnde().getWords());
      if (hyponymMatch(synonymSet, wnWIFirst))
        return "Y";
    }

    // Only Wikipedia-against-WordNet pairs use the gloss, and only when initialize supplied a
    // lemmanizer and tagger.
    if (lemmanizer!=null) {
      if (ds1.getSource().equals("wikipedia") && ds2.getSource().equals("wn")) {
        Set<String> glossNounSet = getGlossNounSet(ds1);
        if (matches(glossNounSet, ds2.getWnde().getWords()))
          return "Y";

        immediateParentSet2 = wnWISecond.getImmediateParentSet();
        if (immediateParentSet2!=null && matches(glossNounSet, immediateParentSet2)) {
          return "Y";
        }
      }
      if (ds2.getSource().equals("wikipedia") && ds1.getSource().equals("wn")) {
        Set<String> glossNounSet = getGlossNounSet(ds2);
        if (matches(glossNounSet, ds1.getWnde().getWords()))
          return "Y";

        immediateParentSet1 = wnWIFirst.getImmediateParentSet();
        if (immediateParentSet1!=null && matches(glossNounSet, immediateParentSet1)) {
          return "Y";
        }
      }
    }
    return "N";
  }

  /**
   * Returns true if any word, or head word, of the entries in the last three ancestor levels
   * returned by getLastNAncestors is in wordSet.
   */
  protected boolean hyponymMatch(Set<String> wordSet, WNWordInfo wnwi) {
    List<WNDataEntry[]> ancestors = wnwi.getLastNAncestors(3);
    for (WNDataEntry[] parentSet : ancestors) {
        for (WNDataEntry parent : parentSet) {
            WNWord[] parentWnWords = parent.getWords();
            for (WNWord parentWnWord : parentWnWords) {
                String word = parentWnWord.getWordLC();
                if (wordSet.contains(word))
                    return true;

                String headWord = getHeadWord(parentWnWord);
                if (!headWord.equals(word) && wordSet.contains(headWord))
                    return true;
            }
        }
    }
    return false;
  }

  /**
   * POS-tags the sense's gloss, walks the tagged tokens and keeps the noun lemma of each noun, so
   * the set can be matched against WordNet words. It needs initialize to have set posTagger and
   * lemmanizer.
   */
  protected Set<String> getGlossNounSet(DisambiguatedSense ds) throws POSTaggerException, MorphException {
    Set<String> nounSet = new HashSet<String>(17);
    Sentence sentence = new Sentence(ds.getGloss());
    Sentence s = posTagger.tagSentence(sentence);
    String taggedSentence = s.toStringWithPOS();
    // The iterator parses the tagged sentence's string form rather than the Sentence object.
    POSTagSentenceIterator it = new POSTagSentenceIterator(taggedSentence);
    while (it.hasNext()) {
      TaggedWordInfo twi = it.next();
      if (POSTagSentenceIterator.isNoun(twi)) {
          // Plural gloss nouns are reduced to lemmas so they can equal WordNet lemma forms.
          String lemma = getLemma(twi.getWord());
          nounSet.add(lemma);
      }
    }
    return nounSet;
  }

  /**
   * Falls back to the noun itself when the lemmanizer has no record for it.
   */
  public String getLemma(String noun) throws MorphException {
    TermMorphRecord tmr = lemmanizer.getLemma(noun, "N");
    if (tmr!=null) {
      return tmr.getBaseWord();
    }
    return noun;
  }

  /**
   * Each of these matches overloads counts a hit on either the full lowercase word or its
   * underscore head word. The head word is tested only when it differs from the full word.
   */
  protected boolean matches(Set<String> lemmaSet, WNWord[] wnWords) {
    for (WNWord wnWord : wnWords) {
      String word = wnWord.getWordLC();
      if (lemmaSet.contains(word))
        return true;

      String headWord = getHeadWord(wnWord);
      if (!headWord.equals(word) && lemmaSet.contains(headWord))
        return true;
    }
    return false;
  }

  /**
   * The same test as the previous overload, applied to every word of every parent entry.
   */
  protected boolean matches(Set<String> lemmaSet, WNDataEntry[] immediateParentSet) {
    for (WNDataEntry parent : immediateParentSet) {
        WNWord[] parentWnWords = parent.getWords();
        for (WNWord parentWnWord : parentWnWords) {
            String word = parentWnWord.getWordLC();
            if (lemmaSet.contains(word))
                return true;

            String headWord = getHeadWord(parentWnWord);
            if (!headWord.equals(word) && lemmaSet.contains(headWord))
                return true;
        }
    }
    return false;
  }

  /**
   * Builds the synonym set from wnWords first, so multi-word synonyms also match through their
   * head words on that side.
   */
  protected boolean matches(WNWord[] wnWords, WNDataEntry[] immediateParentSet) {
    Set<String> synSet = prepSynonymSet(wnWords);
    for (WNDataEntry parent : immediateParentSet) {
        WNWord[] parentWnWords = parent.getWords();
        for (WNWord parentWnWord : parentWnWords) {
            String word = parentWnWord.getWordLC();
            if (synSet.contains(word))
                return true;

            String headWord = getHeadWord(parentWnWord);
            if (!headWord.equals(word) && synSet.contains(headWord))
                return true;
        }
    }
    return false;
  }

  /**
   * Gets the BFS parent information for the sense's synset index and asserts that it is not null
   * before checkIfSimilar uses it.
   */
  protected WNWordInfo findWordInfo(DisambiguatedSense ds) {
    WNWordInfo theWNWI = helper.getAllParentsBFS4Noun(ds.getSynsetIdx());
    Assertion.assertNotNull(theWNWI);
    return theWNWI;
  }

  /**
   * Synonym overlap between two synsets. The first array is expanded into a set with head words,
   * and each word of the second array, or its head, is looked up in it.
   */
  protected boolean matches(WNWord[] wnWords1, WNWord[] wnWords2) {
    Set<String> synSet1 = prepSynonymSet(wnWords1);
      for (WNWord aWnWords2 : wnWords2) {
          String word = aWnWords2.getWordLC();
          if (synSet1.contains(word)) {
              return true;
          } else {
              String headWord = getHeadWord(aWnWords2);
              if (!headWord.equals(word) && synSet1.contains(headWord)) {
                  return true;
              }
          }
      }
    return false;
  }

  /**
   * Adds each lowercase word and, for multi-word entries, its last token. For example
   * "mental_disorder" adds both "mental_disorder" and "disorder".
   */
  protected Set<String> prepSynonymSet(WNWord[] wnWords1) {
    Set<String> synSet1 = new HashSet<String>();
    for (WNWord aWnWords1 : wnWords1) {
        String word = aWnWords1.getWordLC();
        synSet1.add(word);
        if (word.indexOf('_') != -1) {
            String[] toks = word.split("_");
            synSet1.add(toks[toks.length - 1]);
        }
    }
    return synSet1;
  }

  /**
   * The head word is the last underscore-separated token, or the whole word when it has no
   * underscore.
   */
  protected String getHeadWord(WNWord wnWord) {
    String word = wnWord.getWordLC();
    if (word.indexOf('_')!=-1) {
      String[] toks = word.split("_");
      return toks[toks.length-1];
    } else
      return word;
  }


  /**
   * Lemma-level similarity that needs no sense disambiguation. It answers "Y" on identity, a
   * shared synonym or head word across any noun senses, or a match through the parent level at
   * index 1 of either noun's BFS parents. It answers "U" when either lemma has no sense array or
   * an empty one.
   */
  public String checkIfSimilar(String nounLemma1, String nounLemma2) {

      // sanity checks
      if (nounLemma1.equals(nounLemma2))  return "Y";

      // synSet1 gathers words and head words from every noun sense of the first lemma, not from
      // one chosen sense.
      WNDataEntry[] sense1Arr = helper.getAllSenses4Word(nounLemma1, WordNet.nounPos);
      if (sense1Arr==null)
          return "U";

      Set<String> synSet1 = new HashSet<String>();
      for (WNDataEntry aSense1Arr : sense1Arr) {
          WNWord[] wnWords = aSense1Arr.getWords();
          for (WNWord wnWord : wnWords) {
              String word = wnWord.getWordLC();
              synSet1.add(word);
              if (word.indexOf('_') != -1) {
                  String[] toks = word.split("_");
                  synSet1.add(toks[toks.length - 1]);
              }
          }
      }

      // Collects the second lemma, its sense words and their head words for the parent comparison
      // further down.
      Set<String> lemma2Synset = new HashSet<String>(23);
      lemma2Synset.add(nounLemma2);

      WNDataEntry[] sense2Arr = helper.getAllSenses4Word(nounLemma2, WordNet.nounPos);
      if (sense2Arr==null)
          return "U";

      for (WNDataEntry aSense2Arr : sense2Arr) {
          WNWord[] wnWords = aSense2Arr.getWords();
          for (WNWord wnWord : wnWords) {
              String word = wnWord.getWordLC();
              lemma2Synset.add(word);
              // Returns as soon as any word of lemma2's senses, or its head word, equals lemma1 or
              // is in synSet1. Words after that point are not added to lemma2Synset.
              if (nounLemma1.equals(word)) {
                  return "Y";
              }
              if (synSet1.contains(word))
                  return "Y";

              if (word.indexOf('_') != -1) {
                  String[] toks = word.split("_");
                  String head = toks[toks.length - 1];
                  lemma2Synset.add(head);

                  if (nounLemma1.equals(head))
                      return "Y";

                  if (synSet1.contains(head))
                      return "Y";
              }
          }
      }


        // get parent set of nounLemma1

      if (sense2Arr.length>0 && sense1Arr.length>0) {
          // Empty sense arrays skip this block and fall through to "U" rather than "N".
          WNWordInfo[] allParents4Synsets1 = helper.getAllParentsBFS(nounLemma1, WordNet.nounPos, 0);

          // Extends lemma1's synonyms with the words and head words at parent level index 1, for
          // senses that have at least two levels.
          Set<String> hypoSynSet1 = new HashSet<String>(23);
          hypoSynSet1.addAll(synSet1);

          for (WNWordInfo wnwi : allParents4Synsets1) {
              WNDataEntry[][] parents = wnwi.getAllParents();
              if (parents.length >= 2) {
                  for (WNDataEntry wnde : parents[1]) {
                      WNWord[] wnWords = wnde.getWords();
                      for (WNWord wnWord : wnWords) {
                          String word = wnWord.getWordLC();
                          hypoSynSet1.add(word);
                          if (word.indexOf('_') != -1) {
                              String[] toks = word.split("_");
                              String head = toks[toks.length - 1];
                              hypoSynSet1.add(head);
                          }
                      }
                  }
              }
          }

          if (hypoSynSet1.contains(nounLemma2))
              return "Y";

          // Catches lemma2, or one of its synonyms, appearing at lemma1's parent level.
          for (String word : lemma2Synset) {
              if (hypoSynSet1.contains(word))
                  return "Y";
          }

          // The reverse direction: lemma2's words at parent level index 1 are compared with lemma1
          // and with the extended set.
          WNWordInfo[] allParents4Synsets2 = helper.getAllParentsBFS(nounLemma2, WordNet.nounPos, 0);
          for (WNWordInfo wnwi : allParents4Synsets2) {
              WNDataEntry[][] parents = wnwi.getAllParents();
              if (parents.length >= 2) {
                  for (WNDataEntry wnde : parents[1]) {
                      WNWord[] wnWords = wnde.getWords();
                      for (WNWord wnWord : wnWords) {
                          String word = wnWord.getWordLC();
                          if (nounLemma1.equals(word))
                              return "Y";

                          if (hypoSynSet1.contains(word))
                              return "Y";

                          if (word.indexOf('_') != -1) {
                              String[] toks = word.split("_");
                              String head = toks[toks.length - 1];
                              if (nounLemma1.equals(head) || hypoSynSet1.contains(head))
                                  return "Y";
                          }
                      }
                  }
              }
          }
          return "N";
      }
      return "U";
  }


  /**
   * Console helper that prints the animacy verdict. A result of -1 prints nothing but is still
   * returned.
   */
  public static int checkAnimacity(SemanticUtils su, String nounLemma, ILemmanizer lemmanizer) {
		int type = su.checkIfLiving(nounLemma, lemmanizer);
    if (type==1)
      System.out.println(nounLemma + " is an animate object");
    else if (type==2)
      System.out.println(nounLemma + " is an non-animate object");
    return type;
  }

  /**
   * Console helper for the number check. Only 100 and 101 print a verdict.
   */
  public static int checkNumber(SemanticUtils su, String nounLemma, ILemmanizer lemmanizer) {
		int type = su.checkIfPlural(nounLemma, lemmanizer);
    if (type==100) {
      System.out.println(nounLemma + " is PLURAL");
    } else if (type==101) {
      System.out.println(nounLemma + " is SINGULAR");
    }
    return type;
  }
	/**
	 * Prints the lemma-level similarity answer.
	 */
	public static void checkIfSimilar(SemanticUtils su, String lemma1,
																		String lemma2)
	{
		String ans = su.checkIfSimilar(lemma1, lemma2);
		System.out.println("checkIfSynonyms: " + ans);
	}

  /**
   * Keys absent from dsMap give null senses, so the printed answer is "U".
   */
  public void testWSDBasedSimilarity(String key1,
                                     String key2,
                                     Map<String, DisambiguatedSense> dsMap) throws Exception
  {
    DisambiguatedSense ds1 = dsMap.get(key1);
    DisambiguatedSense ds2 = dsMap.get(key2);
    String sim = checkIfSimilar(ds1, ds2);
    System.out.println("WSDBasedSimilarity: " + sim);
  }


  /**
   * Needs a lemmanizer so that initialize sets up gloss matching. It runs fixed key pairs, then
   * loops over keys read from the console until "q" is entered at the first prompt; the finally
   * block shuts the lemmanizer down.
   */
  public static void testWSDBasedSimilarity(String dsXmlFile) throws Exception {
    SemanticUtils su = new SemanticUtils();
    BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
	  ILemmanizer lemmanizer = null;
    try {
      lemmanizer = SRLUtils.prepLemmanizer();
      // Must run before any checkIfSimilar call here so that the gloss branch has a tagger and
      // lemmanizer.
      su.initialize(lemmanizer);

      Map<String, DisambiguatedSense> dsMap = CorefUtils.getDisambiguatedSenses(dsXmlFile);

      // Keys have the form docIdx:sentIdx:lemma, as the prompts below show, and must match the
      // keys loaded from the XML file.
      su.testWSDBasedSimilarity("5:8:medication",
                                "5:8:quetiapine",
                                dsMap);
      su.testWSDBasedSimilarity("289:12:drug",
                                "289:12:aripiprazole",
                                dsMap);
      su.testWSDBasedSimilarity("374:1:disease",
                                "374:1:schizophrenia",
                                dsMap);
      su.testWSDBasedSimilarity("754:11:rat",
                                "754:11:animal",
                                dsMap);
      su.testWSDBasedSimilarity("1814:4:gene",
                                "1814:4:group",
                                dsMap);

      System.out.println("SemanticUtils Test");
      System.out.println("------------------");
      System.out.println("Enter q to exit.");

      // Only the first key of each pair is checked for "q".
      while (true) {
        System.out.print("Noun 1 key (docIdx:sentIdx:Lemma):>>");
        String key1 = console.readLine().trim();
        if (key1.equalsIgnoreCase("q"))
            break;

        DisambiguatedSense ds1 = dsMap.get(key1);
        System.out.print("Noun 2 key (docIdx:sentIdx:Lemma):>>");
        String key2 = console.readLine().trim();
        DisambiguatedSense ds2 = dsMap.get(key2);

        String sim = su.checkIfSimilar(ds1, ds2);
        System.out.println("WSDBasedSimilarity: " + sim);
      }
    } finally {
      if (lemmanizer!=null)
        lemmanizer.shutdown();
    }
  }

	/**
	 * The lemmanizer is used only for animacity and number; initialize is never called, and the
	 * similarity path uses the lemma overload, which needs neither tagger nor lemmanizer.
	 */
	public static void testDriver() throws Exception, IOException {
    SemanticUtils su = new SemanticUtils();
		String nounLemma = "resident";
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
	  ILemmanizer lemmanizer = null;
    try {
      lemmanizer = SRLUtils.prepLemmanizer();

      System.out.println("SemanticUtils Test");
      System.out.println("------------------");
			System.out.println("Enter q to exit.");
      System.out.print("Select operation : (Similarity Test (s) or Animacity/Number check (a):>>");
      String ans = console.readLine().trim();

      // Any answer other than "s" selects the animacity and number loop.
      if (ans.equals("s")) {
        while (true) {
          System.out.print("Noun 1(Lemma):>>");
          String lemma1 = console.readLine().trim();
          if (lemma1.equalsIgnoreCase("q"))
            break;
          System.out.print("Noun 2(Lemma):>>");
          String lemma2 = console.readLine().trim();

          checkIfSimilar(su, lemma1, lemma2);
        }
      } else {
        while (true) {
          System.out.print("Noun(Lemma):>>");
          nounLemma = console.readLine();
          nounLemma = nounLemma.trim();
          if (nounLemma.equalsIgnoreCase("q"))
            break;
          checkAnimacity(su, nounLemma, lemmanizer);
          checkNumber(su, nounLemma, lemmanizer);
        }
      }

    } finally {
      if (lemmanizer!=null)
        lemmanizer.shutdown();
    }

	}

	/**
	 * Runs the sense-based similarity driver on the disambiguated-senses XML path given here.
	 */
	public static void main(String args[]) throws Exception {
    String dsXmlFile = "${home}/dev/java/qametasearch/conf/coref/disambiguated_senses_merged.xml";
    testWSDBasedSimilarity(dsXmlFile);

  }
}
