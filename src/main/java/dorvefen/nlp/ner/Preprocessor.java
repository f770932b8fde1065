/*
 * Finds named-entity spans in sentences by matching regular expressions and word lists, then tags
 * them either in an XML index tree or on in-memory annotated sentences. getIterator loads the
 * index into rootElem, the extract* passes add tags to that tree through
 * IndexFileManager.addNamedEntityTag, and saveUpdatedIndexFile writes it back, so getIterator must
 * run first. prepare fills the name maps that extractPersons reads, so it must run before that
 * pass. The chunk-file passes read a chunker result file in step with the sentence elements,
 * pairing them by position. extractNamedEntities instead reads extended IOB lines, runs pattern
 * and WordNet passes over them and writes IOB back out.
 */
package dorvefen.nlp.ner;

import dorvefen.nlp.common.NPChunkSentenceIterator;
import dorvefen.nlp.common.Node;
import dorvefen.nlp.common.ParseTreeManager;
import dorvefen.nlp.common.util.TagSetUtils;
import dorvefen.nlp.fn.xml.SentenceElementIterator;
import dorvefen.nlp.types.AnnotatedSentence;
import dorvefen.nlp.types.NERSentence;
import dorvefen.nlp.types.NamedEntity;
import dorvefen.nlp.types.TaggedWord;
import dorvefen.nlp.wn.WNDataEntryContextInfo;
import dorvefen.nlp.wn.WNNERHelper;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import danbikel.wordnet.WordNet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

/**
 * does a preprocessing on the input text from the corpus of schizophrenia
 * 
 */
public class Preprocessor {
  /**
   * Filled by prepare; extractPersons only tests whether a token is a key, so both maps are null
   * and that pass cannot run until prepare has been called.
   */
  protected Map<String, String> firstNameMap, lastNameMap;
  /**
   * Set by getIterator and written by saveUpdatedIndexFile; tags added by the extract passes live
   * only in this tree until it is saved.
   */
  protected Element rootElem;

  public static final String timePattern1 = "\\d\\d:\\d\\d:\\d\\d";
  public static final String timePattern2 = "\\d\\d:\\d\\d";
  public static final String timePattern3 = "\\d+\\s+hour|hours";
  public static final String datePattern1 = "\\d\\d/\\d\\d/\\d\\d\\d\\d";
  public static final String monthPattern = "jan(uary)?|feb(ruary)?|mar(ch)?|apr(il)?|may|june?|july?|aug(ust)?|sept(ember)?|oct(ober)?|nov(ember)?|dec(ember)?";
  /**
   * Month name, blanks, a day number and an optional year, e.g. "march 5, 2004" matches in full
   * under the case-insensitive flag used in extractDates.
   */
  public static final String datePattern2 = "\\b(jan(uary)?|feb(ruary)?|mar(ch)?|apr(il)?|may|june?|july?|aug(ust)?|sept(ember)?|oct(ober)?|nov(ember)?|dec(ember)?)\\b[ \t]+\\d+(,?\\s+\\d\\d\\d\\d)?";
  /**
   * A year range with optional "from" and optional months: "from 1998 to 2001" matches as "from",
   * " 1998", " to", " 2001".
   */
  public static final String datePattern4 = "(\\bfrom\\b)?(\\s+\\b(jan(uary)?|feb(ruary)?|mar(ch)?|apr(il)?|may|june?|july?|aug(ust)?|sept(ember)?|oct(ober)?|nov(ember)?|dec(ember)?)\\b)?\\s+\\d{4}\\s+to(\\s+(jan(uary)?|feb(ruary)?|mar(ch)?|apr(il)?|may|june?|july?|aug(ust)?|sept(ember)?|oct(ober)?|nov(ember)?|dec(ember)?))?\\s+\\d{4}";

  /**
   * Day or day range before a month, with an optional year; the day must start with 0 to 3, so "12
   * - 15 march 2004" matches.
   */
  public static final String datePattern3 = "\\b[0123]\\d?(\\s*-\\s*[0123]\\d?)?\\s+\\b(jan(uary)?|feb(ruary)?|mar(ch)?|apr(il)?|may|june?|july?|aug(ust)?|sept(ember)?|oct(ober)?|nov(ember)?|dec(ember)?)\\b(\\s+\\d\\d\\d\\d)?";
  /**
   * A number, decimal or number range, or any single word, followed by a day, month or year unit,
   * e.g. "2.5 years" or "three months".
   */
  public static final String datePattern5 = "\\b((\\d+(\\.\\d+)?(\\s*-\\s*\\d+)?)|\\w+)\\b\\s+\\b(days?|months?|years?)\\b";
  /**
   * Unit first, then a numeric range, e.g. "years 2-5".
   */
  public static final String datePattern6 = "\\b(days|months|years)\\b\\s+\\d+\\s*-\\s*\\d+";
  /**
   * The organization patterns are compiled without flags, so capitalisation must match: "Riverside
   * Hospital" matches orgPattern5 but "riverside hospital" does not.
   */
  public static final String orgPattern1 = "\\b[A-Z][a-z]+\\b\\s+\\bUniversity\\b";
  public static final String orgPattern2 = "(\\b[A-Z]\\w+\\s+)?[U|u]niversity\\s+of\\s+\\w+(,?\\s+[A-Z][a-z]+(\\s+[A-z]\\w+\\b)?)?";
  public static final String orgPattern3 = "Department\\s+of\\s+[A-Z]\\w+\\b";
  public static final String orgPattern4 = "School\\s+of\\s+[A-Z]\\w+\\b";
  public static final String orgPattern5 = "\\b[A-Z]\\w+\\b\\s+Hospital";
  /**
   * Capitalised word with an optional "'s" before "disease", e.g. "Alzheimer's disease".
   */
  public static final String diseasePattern1 = "\\b[A-Z][a-z]+('s)?\\b\\s+\\bdisease\\b";
  public static final String diseasePattern2 = "\\b[a-zA-Z]+(\\s+\\w+)?\\s+disorder\\b";
  public static final String diseasePattern3 = "\\b[a-z-]+('s)?(\\s+[a-z]+)?\\s+syndrome\\b";
  /**
   * Any word ending in "mia", "xia" or "enia", so "schizophrenia" matches through its "enia"
   * ending.
   */
  public static final String diseasePattern4 = "\\b[A-Za-z]+(mia|xia|enia)\\b";
  /**
   * Non-capturing so it can be embedded; extractPersons runs it case-insensitively on the token
   * before a last name.
   */
  public static final String salutationPattern = "(?:\\bMrs?\\.?|\\bMiss|\\bDr\\.?)";
  public static final String decNumPattern = "\\d+(\\.\\d+)?\\s*-\\s*";
  /**
   * A percentage with an optional leading range: "10.5-12 %" matches as "10.5-", then "12", a
   * blank and "%".
   */
  public static final String percentPattern1 = "(\\b(\\d+(\\.\\d+)?\\s*-\\s*|-)?"
      + "\\d+(\\.\\d+)?\\s*%)";
  public static final String percentPattern2 = "(\\b[-+]?\\d+(\\.\\d+)?\\s*per\\s*cent)";
  /**
   * Optional lower bound with "to" or "-", then a number or word, a unit and "old", e.g. "6 to 12
   * years old" or "five years old".
   */
  public static final String agePattern1 = "((\\d+|\\w+)\\s*(to|-)\\s*)?(\\d+|\\w+)\\s+(years|months|weeks|days)\\s+old";
  /**
   * "aged" with a hyphenated range and optional unit, e.g. "aged 18-65 years".
   */
  public static final String agePattern2 = "aged\\s+\\d+\\s*-\\s*\\d+(\\s+(years|months|weeks|days))?";
  public static final String agePattern3 = "aged\\s+\\d+\\s+(years|months|weeks|days)(\\s+old)?";
  /**
   * "aged 18 to 65 years" matches here; agePattern3 cannot, since it allows only one number.
   */
  public static final String agePattern4 = "aged\\s+\\d+\\s+to\\s+\\d+\\s+(years|months|weeks|days)(\\s+old)?";

  /**
   * The assessment patterns take just the single word before "test" or "battery".
   */
  public static final String assessmentPattern1 = "\\w+\\s+test\\b";
  public static final String assessmentPattern2 = "\\w+\\s+battery\\b";

  /**
   * E.g. "dosage of 10-20 mg haloperidol daily": range "10-20", " mg", one word, then the
   * frequency.
   */
  public static final String dosagePattern1 = "dosage\\s+of\\s+\\d+(-\\d+)?(\\s*mg)?\\s+\\w+\\s+(daily|hourly)?";
  /**
   * E.g. "300 mg per day" or "2.5 mg/kg"; the rate suffix is optional, so a bare "40 mg" also
   * matches.
   */
  public static final String dosagePattern2 = "\\d+(\\.\\d+)?(-\\d+)?\\s*mg(\\s*(\\/|per)\\s*\\(?(day|hour|kgday|kg)\\)?)?";

  /**
   * @param indexFile
   * @return an iterator over the sentence elements of the loaded index file.
   * @throws Exception
   */
  public SentenceElementIterator getIterator(String indexFile) throws Exception {
    // Each call reloads the file and replaces rootElem, so tags added to the previous tree must be
    // saved before loading again.
    this.rootElem = GenUtils.loadXML(indexFile);
    SentenceElementIterator stIter = new SentenceElementIterator(rootElem);
    return stIter;
  }

  public void prepare(String firstNameListFile, String lastNameListFile)
      throws IOException {
    firstNameListFile = FileUtils.adjustPath(firstNameListFile);
    lastNameListFile = FileUtils.adjustPath(lastNameListFile);
    // The maps are used only as lookup sets of single tokens.
    this.firstNameMap = GenUtils.loadUniqTokens(firstNameListFile, true);
    this.lastNameMap = GenUtils.loadUniqTokens(lastNameListFile, true);
  }

  /**
   * Organizations are tagged with code 4; the pattern array is rebuilt on every call.
   */
  public void extractOrganizations(SentenceElementIterator stIter) {
    Pattern[] orgPatterns = new Pattern[5];
    orgPatterns[0] = Pattern.compile(orgPattern1);
    orgPatterns[1] = Pattern.compile(orgPattern2);
    orgPatterns[2] = Pattern.compile(orgPattern3);
    orgPatterns[3] = Pattern.compile(orgPattern4);
    orgPatterns[4] = Pattern.compile(orgPattern5);
    // findPatterns exhausts stIter, so a later pass over the same index needs a new iterator.
    findPatterns(stIter, orgPatterns, 4);
  }

  /**
   * Percentages, code 6; both patterns compile without flags, so "Per Cent" in capitals would not
   * match.
   */
  public void extractPercentages(SentenceElementIterator stIter) {
    Pattern[] percentPatterns = new Pattern[2];
    percentPatterns[0] = Pattern.compile(percentPattern1);
    percentPatterns[1] = Pattern.compile(percentPattern2);
    findPatterns(stIter, percentPatterns, 6);
  }

  /**
   * Only the syndrome pattern is case-insensitive; the others rely on capitalisation, e.g. a
   * capital name before "disease".
   */
  public void extractDiseases(SentenceElementIterator stIter) {
    Pattern[] diseasePatterns = new Pattern[4];
    diseasePatterns[0] = Pattern.compile(diseasePattern1);
    diseasePatterns[1] = Pattern.compile(diseasePattern2);
    diseasePatterns[2] = Pattern.compile(diseasePattern3, Pattern.CASE_INSENSITIVE);
    diseasePatterns[3] = Pattern.compile(diseasePattern4);
    findPatterns(stIter, diseasePatterns, 5);
  }

  /**
   * Ages, code 8; the same four patterns are rebuilt in extractNamedEntities for its IOB path.
   */
  public void extractAges(SentenceElementIterator stIter) {
    Pattern[] agePatterns = new Pattern[4];
    agePatterns[0] = Pattern.compile(agePattern1);
    agePatterns[1] = Pattern.compile(agePattern2);
    agePatterns[2] = Pattern.compile(agePattern3);
    agePatterns[3] = Pattern.compile(agePattern4);
    findPatterns(stIter, agePatterns, 8);
  }

  /**
   * Reads every IOB line into memory first so each pattern pass can walk the whole list again;
   * passes run in the order of neTypes, which sets the order entities are added to each sentence.
   */
  public void extractNamedEntities(String iobFile, int[] neTypes, boolean verbose,
      String outFile) throws IOException {
    IPatternFindStrategy ipfs = new NERSentenceListPatternFindStrategy();
    BufferedReader in = null;
    try {
      in = FileUtils.newLatin1CharSetReader(iobFile);
      List<AnnotatedSentence> nsList = new ArrayList<AnnotatedSentence>();
      String line;
      while ((line = in.readLine()) != null) {
        // One sentence per line; the reader is closed in the outer finally even if parsing fails.
        AnnotatedSentence as = AnnotatedSentence.fromExtendedIOB(line);
        nsList.add(as);
      }
      for (int neType : neTypes) {
        Pattern[] patterns = null;
        if (neType == 8) {
          patterns = new Pattern[4];
          patterns[0] = Pattern.compile(agePattern1);
          patterns[1] = Pattern.compile(agePattern2);
          patterns[2] = Pattern.compile(agePattern3);
          patterns[3] = Pattern.compile(agePattern4);
        } else if (neType == 11) {
          patterns = new Pattern[2];
          patterns[0] = Pattern.compile(assessmentPattern1, Pattern.CASE_INSENSITIVE);
          patterns[1] = Pattern.compile(assessmentPattern2, Pattern.CASE_INSENSITIVE);
        } else if (neType == 9) {
          patterns = new Pattern[2];
          patterns[0] = Pattern.compile(dosagePattern1, Pattern.CASE_INSENSITIVE);
          patterns[1] = Pattern.compile(dosagePattern2, Pattern.CASE_INSENSITIVE);
        }
        // Only codes 8, 11 and 9 pick a pattern set; any other code has no pass. Each pass gets a
        // new iterator because findPatterns consumes the one it is given.
        if (patterns != null)
          ipfs.findPatterns(nsList.iterator(), patterns, neType);
      }
      // After the pattern passes, every noun token is checked against WordNet in the fixed context
      // below.
      WNNERHelper helper = new WNNERHelper(false);
      // WordNet synset offsets used as the context for noun senses
      int[] contextSynSets = new int[] { 4320126, 4017429, 4072811, 4361529,
          3097890 };
      for (AnnotatedSentence as : nsList) {
        // Controls printing the sentence header once, before its first WordNet hit.
        boolean first = true;
        for (Iterator<AnnotatedSentence.TokenInfo> it = as.tokenInfoIterator(); it
            .hasNext();) {
          AnnotatedSentence.TokenInfo ti = it.next();
          if (TagSetUtils.isNoun(ti.getPosTag())) {

            WNDataEntryContextInfo wndeCI = helper.findSenseInContext(ti.getTerm(),
                contextSynSets);
            // A noun is tagged only if it has a sense in context and fewer than three noun senses:
            // a noun with two senses qualifies, one with three does not.
            if (wndeCI != null && helper.getSenseCount(ti.getTerm(), WordNet.nounPos) < 3) {
              if (first) {
                System.out.println(as.getSentence());
                first = false;
              }
              System.out.println("*** " + ti.getTerm());
              // Token start and end offsets come from the IOB token, and the entity is tagged as
              // code 12.
              NamedEntity ne = new NamedEntity(ti.getStartIdx(), ti.getEndIdx(),
                  IndexFileManager.toNETypeName(12), "init");
              as.addNamedEntity(ne);
            }
          }
        }
      }

      if (verbose) {
        for (AnnotatedSentence as : nsList) {
          System.out.println(as.toString());
        }
      }
      // With a null outFile nothing is written; the writer is closed in its own finally, ahead of
      // the reader.
      if (outFile != null) {
        BufferedWriter out = null;
        try {
          out = FileUtils.newLatin1CharSetWriter(outFile);
          for (AnnotatedSentence as : nsList) {
            out.write(as.toIOB());
            out.newLine();
          }
        } finally {
          FileUtils.close(out);
        }
      }
    } finally {
      FileUtils.close(in);
    }

  }

  /**
   * Assessments, code 11, matched case-insensitively so "Stroop Test" and "stroop test" both
   * match.
   */
  public void extractAssessments(SentenceElementIterator stIter) {
    Pattern[] caPatterns = new Pattern[2];
    caPatterns[0] = Pattern.compile(assessmentPattern1, Pattern.CASE_INSENSITIVE);
    caPatterns[1] = Pattern.compile(assessmentPattern2, Pattern.CASE_INSENSITIVE);
    findPatterns(stIter, caPatterns, 11);
  }

  /**
   * For each sentence element, every pattern is run over the trimmed text of its "text" child,
   * which each element must have. Every match of every pattern is tagged on its own, so
   * overlapping matches are all added: in "aged 18 to 65 years old", agePattern1 tags "18 to 65
   * years old" and agePattern4 tags the whole phrase.
   */
  protected void findPatterns(SentenceElementIterator stIter, Pattern[] patterns,
      int neType) {
    while (stIter.hasNext()) {
      Element stElem = stIter.nextStElem();

      String sentence = stElem.getChild("text").getTextTrim();
      for (Pattern pattern : patterns) {
        Matcher m = pattern.matcher(sentence);
        boolean first = true;
        while (m.find()) {
          if (first) {
            System.out.println("Sentence: " + sentence);
            first = false;
          }
          String str = m.group();
          IndexFileManager.addNamedEntityTag(stElem, str, neType);
          System.out.println(str);
        }
      }
    }
  }

  /**
   * Dates and times share code 2, and all nine patterns are case-insensitive so "March" and "MAR"
   * both match.
   */
  public void extractDates(SentenceElementIterator stIter) {
    Pattern[] datePatterns = new Pattern[9];
    datePatterns[0] = Pattern.compile(datePattern1, Pattern.CASE_INSENSITIVE);
    datePatterns[1] = Pattern.compile(datePattern2, Pattern.CASE_INSENSITIVE);
    datePatterns[2] = Pattern.compile(datePattern3, Pattern.CASE_INSENSITIVE);
    datePatterns[3] = Pattern.compile(datePattern4, Pattern.CASE_INSENSITIVE);
    datePatterns[4] = Pattern.compile(datePattern5, Pattern.CASE_INSENSITIVE);
    datePatterns[5] = Pattern.compile(datePattern6, Pattern.CASE_INSENSITIVE);
    datePatterns[6] = Pattern.compile(timePattern1, Pattern.CASE_INSENSITIVE);
    datePatterns[7] = Pattern.compile(timePattern2, Pattern.CASE_INSENSITIVE);
    datePatterns[8] = Pattern.compile(timePattern3, Pattern.CASE_INSENSITIVE);

    findPatterns(stIter, datePatterns, 2);
  }

  /**
   * Reports location words on standard output only; unlike the chunk-file overload, it adds no
   * tags to the tree.
   */
  public void extractLocations(SentenceElementIterator stIter) throws IOException {
    String locationFile = "${home}/dev/java/dorvefen/conf/locations.txt";
    locationFile = FileUtils.adjustPath(locationFile);
    Map<String, String> locMap = GenUtils.loadUniqTokens(locationFile);
    // Takes the first run that starts with a letter, which strips surrounding punctuation:
    // "(Paris)." gives "Paris". The class also admits '|' and '-', so "Saint-Denis" stays one
    // token.
    Pattern p = Pattern.compile("([a-zA-Z][\\w|-]+)");
    while (stIter.hasNext()) {
      Element stElem = stIter.nextStElem();
      String sentence = stElem.getChild("text").getTextTrim();
      StringTokenizer stok = new StringTokenizer(sentence);
      boolean first = true;
      while (stok.hasMoreTokens()) {
        String tok = stok.nextToken();
        Matcher m = p.matcher(tok);
        if (m.find()) {
          tok = m.group();
          if (locMap.get(tok) != null) {
            if (first) {
              System.out.println("Sentence: " + sentence);
              first = false;
            }
            System.out.println(tok);

          }
        }

      }
    }

  }

  /**
   * Sentence i of the chunk file is paired with element i of the index, stopping when either side
   * runs out; both must list the same sentences in the same order or tags land on the wrong
   * element.
   */
  public void extractLocations(String chunkResultFile, SentenceElementIterator stElemIter)
      throws Exception {
    chunkResultFile = FileUtils.adjustPath(chunkResultFile);

    String locationFile = "${home}/dev/java/dorvefen/conf/locations.txt";
    locationFile = FileUtils.adjustPath(locationFile);
    Map<String, String> locMap = GenUtils.loadUniqTokens(locationFile);

    NPChunkSentenceIterator stIter = null;
    try {
      stIter = new NPChunkSentenceIterator(chunkResultFile);
      while (stIter.hasNext() && stElemIter.hasNext()) {
        Element stElem = stElemIter.nextStElem();
        @SuppressWarnings("unchecked")
        List<String> tokenList = (List<String>) stIter.next();
        boolean first = true;
        for (Object element : tokenList) {
          String token = (String) element;
          // Tokens are looked up exactly as the chunker wrote them, with no punctuation stripping,
          // unlike the other overload.
          if (locMap.get(token) != null) {
            if (first) {
              System.out.println("Sentence: " + GenUtils.join(tokenList, " "));
              first = false;
            }
            System.out.println(token);
            // Locations are tagged with code 3; the tag goes on the paired element even though the
            // match was found in the chunker tokens.
            IndexFileManager.addNamedEntityTag(stElem, token, 3);
            System.out.println("** Adding NE for : "
                + stElem.getChild("text").getTextTrim());
          }
        }
      }
    } finally {
      if (stIter != null) {
        stIter.close();
      }
    }
  }

  /**
   * creates a test file for FNTBL base NP chunker using parse tree (pt) field in each
   * sentence of the index file.
   * 
   * @param stIter
   * @param outFile
   * @throws Exception
   */
  public void createNPChunkerTestFile(SentenceElementIterator stIter, String outFile)
      throws Exception {
    // Reused for every sentence and cleared before each parse tree is flattened.
    List<TaggedWord> twList = new ArrayList<TaggedWord>(100);
    outFile = FileUtils.adjustPath(outFile);
    BufferedWriter out = null;
    try {
      out = new BufferedWriter(new FileWriter(outFile));
      while (stIter.hasNext()) {
        Element stElem = stIter.nextStElem();
        String pt = stElem.getChild("pt").getTextTrim();
        Node root = ParseTreeManager.asParseTree(pt);
        twList.clear();
        ParseTreeManager.populateTaggedWordList(root, twList, true, true);
        for (TaggedWord tw : twList) {
          StringBuilder buf = new StringBuilder();
          buf.append(tw.getWord()).append(' ');
          String posTag = tw.getPosTag();
          buf.append(posTag).append(' ');
          // Each output line is "word POS label label", with label "I" for nouns and "O"
          // otherwise, e.g. "patients NNS I I".
          String chunkLabel = "O";
          if (TagSetUtils.isNoun(tw.getPosTag())) {
            chunkLabel = "I";
          }
          buf.append(chunkLabel).append(' ');
          buf.append(chunkLabel);
          out.write(buf.toString());
          out.newLine();
        }
        // Blank lines separate sentences, but none follows the last one.
        if (stIter.hasNext()) {
          out.newLine();
        }
      }
    } finally {
      FileUtils.close(out);
    }
  }

  /**
   * Needs prepare first. A first name is tagged, joined with the next token when that token is a
   * last name; a last name on its own is tagged only when the token before it matches the
   * salutation pattern, as in "Dr. <last>". Chunk sentences are paired with index elements by
   * position, as in the location pass.
   */
  public void extractPersons(String chunkResultFile, SentenceElementIterator stElemIter)
      throws Exception {
    chunkResultFile = FileUtils.adjustPath(chunkResultFile);
    Pattern sp = Pattern.compile(salutationPattern, Pattern.CASE_INSENSITIVE);
    NPChunkSentenceIterator stIter = null;
    try {
      stIter = new NPChunkSentenceIterator(chunkResultFile);
      while (stIter.hasNext() && stElemIter.hasNext()) {
        @SuppressWarnings("unchecked")
        List<String> tokenList = (List<String>) stIter.next();

        Element stElem = stElemIter.nextStElem();

        boolean first = true;
        String[] tokens = new String[tokenList.size()];
        tokens = tokenList.toArray(tokens);
        for (int i = 0; i < tokens.length; i++) {
          String token = tokens[i];
          if (firstNameMap.get(token) != null) {
            if (first) {
              System.out.println("Sentence: " + GenUtils.join(tokens, " "));
              first = false;
            }
            if (i + 1 < tokens.length) {
              // After a join, the last name is still visited at i + 1, but is tagged there again
              // only if the first name itself matches the salutation pattern.
              if (lastNameMap.containsKey(tokens[i + 1])) {
                token = token + " " + tokens[i + 1];
              }
            }
            System.out.println(token);
            IndexFileManager.addNamedEntityTag(stElem, token, 1);
          } else if (lastNameMap.containsKey(token)) {
            if (i - 1 >= 0) {
              // find rather than matches, so the salutation only has to occur in the previous
              // token, e.g. "Mrs." or "Dr".
              Matcher m = sp.matcher(tokens[i - 1]);
              if (m.find()) {
                if (first) {
                  System.out.println("Sentence: " + GenUtils.join(tokens, " "));
                  first = false;
                }
                System.out.println(token);
                IndexFileManager.addNamedEntityTag(stElem, token, 1);
              }
            }
          }
        }
      }
    } finally {
      if (stIter != null) {
        stIter.close();
      }
    }
  }

  /**
   * Requires getIterator to have set rootElem.
   */
  public void saveUpdatedIndexFile(String newIndexFile) throws Exception {
    GenUtils.saveXML(this.rootElem, newIndexFile);
  }

  /**
   * Builds the chunker input for one fixed index file by chaining getIterator and
   * createNPChunkerTestFile.
   */
  public static void createNPChunkTestFile() throws Exception {
    Preprocessor p = new Preprocessor();
    String indexFile = "${home}/dev/java/dorvefen/srl/corpus/schizophrenia/index/doc_1_index_updated.xml";
    indexFile = FileUtils.adjustPath(indexFile);
    SentenceElementIterator stIter = p.getIterator(indexFile);

    String npChunkerTestFile = "/home/user1/tools/fnTBL-1.1/test-cases/baseNP/doc_1_index.init";
    npChunkerTestFile = FileUtils.adjustPath(npChunkerTestFile);
    p.createNPChunkerTestFile(stIter, npChunkerTestFile);
  }

  /**
   * Runs IndexFileManager's per-sentence cleanup on every element and writes the tree back over
   * the same file it was read from.
   */
  public static void fixOverlapBugEffects(String indexFile) throws Exception {
    indexFile = FileUtils.adjustPath(indexFile);
    Element rootElem = GenUtils.loadXML(indexFile);
    SentenceElementIterator stIter = new SentenceElementIterator(rootElem);

    while (stIter.hasNext()) {
      Element stElem = stIter.nextStElem();
      IndexFileManager.cleanup4OverlapBug(stElem);
    }
    GenUtils.saveXML(rootElem, indexFile);
  }

  /**
   * Same matching loop as findPatterns, behind the strategy interface; the iterator passed in must
   * be a SentenceElementIterator.
   */
  public static class IndexFilePatternFindStrategy implements IPatternFindStrategy {

    @Override
    public void findPatterns(Iterator<?> stIter, Pattern[] patterns, int neType) {
      SentenceElementIterator iter = (SentenceElementIterator) stIter;
      while (iter.hasNext()) {
        Element stElem = iter.nextStElem();

        String sentence = stElem.getChild("text").getTextTrim();
        for (Pattern pattern : patterns) {
          Matcher m = pattern.matcher(sentence);
          boolean first = true;
          while (m.find()) {
            if (first) {
              System.out.println("Sentence: " + sentence);
              first = false;
            }
            String str = m.group();
            IndexFileManager.addNamedEntityTag(stElem, str, neType);
            System.out.println(str);
          }
        }
      }
    }

  }

  /**
   * Records each match as character offsets into the sentence text, with end exclusive: in
   * "patients aged 18 to 65 years", agePattern4 gives start 9, end 28.
   */
  public static class NERSentenceListPatternFindStrategy implements IPatternFindStrategy {

    @Override
    public void findPatterns(Iterator<?> stIter, Pattern[] patterns, int neType) {
      while (stIter.hasNext()) {
        // Each element of the iterator is cast to NERSentence.
        NERSentence ns = (NERSentence) stIter.next();
        String sentence = ns.getSentence();
        for (Pattern pattern : patterns) {
          Matcher m = pattern.matcher(sentence);
          boolean first = true;
          while (m.find()) {
            if (first) {
              System.out.println("Sentence: " + sentence);
              first = false;
            }
            String str = m.group();
            int startIdx = m.start();
            int endIdx = m.end();
            NamedEntity ne = new NamedEntity(startIdx, endIdx,
                IndexFileManager.toNETypeName(neType), str);
            ns.addNamedEntity(ne);

            System.out.println(str);
          }
        }
      }
    }

  }

  /**
   * Implementations consume the whole iterator and add one entity of type neType for each match of
   * each pattern.
   */
  public interface IPatternFindStrategy {

    void findPatterns(Iterator<?> stIter, Pattern[] patterns, int neType);

  }

  public static void main(String[] args) throws Exception {
    Preprocessor p = new Preprocessor();
    String indexFile = "${home}/dev/java/dorvefen/srl/corpus/schizophrenia/index/doc_1_index_updated.xml";
    indexFile = FileUtils.adjustPath(indexFile);
    p.getIterator(indexFile);

    String firstNameFile = "${home}/dev/java/dorvefen/conf/firstNames.txt";
    String lastNameFile = "${home}/dev/java/dorvefen/conf/lastNames.txt";
    String npChunkerResultFile = "/home/user1/tools/fnTBL-1.1/test-cases/baseNP/doc_1_index.res";
    String newIndexFile = indexFile;

    String iobFile = "${home}/dev/java/dorvefen/srl/corpus/schizophrenia/ner/v2/corpus_pos_npc.iob";
    String outIOBFile = "${home}/dev/java/dorvefen/srl/corpus/schizophrenia/ner/doc_1_pos_npc.iob";

    // Only ages, assessments and dosages get pattern passes; extractNamedEntities ignores codes it
    // has no pattern set for.
    int[] neTypes = new int[] { 8, 11, 9 };

    // Runs with verbose output on and writes the tagged IOB lines to the second file.
    p.extractNamedEntities(FileUtils.adjustPath(iobFile), neTypes, true, FileUtils.adjustPath(outIOBFile));
  }

}
