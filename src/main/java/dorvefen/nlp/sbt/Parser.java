/*
 * Tags biomedical text with coarse descriptor codes (noun, verb, article and so on) for each token
 * a Lexer returns. The constructor loads an ordered POS tag list from a file or the classpath and
 * numbers the tags from 1, then fills a fixed table from those numbers to descriptors.
 * prepLexiconMap and prepAbbrevMap are meant to run before parsing; until they do, every word
 * falls through to extractWord's spelling heuristics. parseDoc reads tokens, dispatches on token
 * type and special-character sub-code, and lets the extract helpers read ahead and push the
 * lookahead token back so the main loop reads it next. toDescriptorVector turns a token's tags
 * into a 21-slot 0/1 vector.
 */
package dorvefen.nlp.sbt;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import commonlib.PropertyUtils;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntIntHashMap;
import gnu.trove.TObjectIntHashMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * <pre>
 * 
 * Simple Biomedical Text parser
 * 
 * 
 * </pre>
 * 
 */
public class Parser implements IPOSTags {
  /**
   * Keys are lowercased abbreviation heads (text before the first period). Values list the full
   * lowercased entries, so "e.g." is filed under "e" as ["e.g."].
   */
  private Map<String, List<String>> abrvMap = new HashMap<String, List<String>>();
  /**
   * Case-sensitive word to the POS tag numbers from posTagMap, in lexicon-line order. Only
   * recognised tags are kept.
   */
  private Map<String, int[]> lexiconMap = new HashMap<String, int[]>();

  /**
   * Tag string to its 1-based line position in the tag file. A missing key reads as 0, which the
   * code treats as an unknown tag.
   */
  private TObjectIntHashMap posTagMap = new TObjectIntHashMap();
  /**
   * POS tag number to descriptor. Unlisted numbers read as 0, meaning no mapping.
   */
  private TIntIntHashMap posTag2DescMap = new TIntIntHashMap();
  /**
   * Scratch set that map2Descriptors clears and refills for every word.
   */
  private TIntIntHashMap uniqueMap = new TIntIntHashMap();

  private boolean VERBOSE = false;

  /**
   * Descriptor codes 1..21 stored in TokenInfo.tags. Each code also picks slot code-1 in
   * toDescriptorVector.
   */
  public static final int EOS = 1;
  public static final int LPAREN = 2;
  public static final int RPAREN = 3;
  public static final int NPCHAR = 4;
  public static final int NOUN = 5;
  public static final int ARTICLE = 6;
  public static final int CONJUNCTION = 7;
  public static final int PREPOSITION = 8;
  public static final int VERB = 9;
  public static final int COLONDASH = 10;
  public static final int MODIFIER = 11;
  public static final int PRONOUN = 12;
  public static final int PROPER_NOUN = 13;
  public static final int COMMASEMICOLON = 14;
  public static final int POSSESIVE = 15;
  public static final int ABBREVIATION = 16;
  public static final int OTHERS = 17;
  public static final int NUMBER = 18;
  public static final int STARTS_CAPITAL = 19;
  public static final int FOLLOWS_PUNCT = 20;
  public static final int NEWLINE = 21;

  /**
   * Tag for a complete end-of-sentence label token. It lies outside 1..21, so descriptor2IdxMap
   * has no slot for it.
   */
  private static final int EOS_LABEL = -30;

  /**
   * Descriptor to its 1-based vector slot. Every entry maps a code to itself, and an unknown code
   * reads as 0.
   */
  private static TIntIntHashMap descriptor2IdxMap = new TIntIntHashMap();
  static {
    descriptor2IdxMap.put(EOS, 1);
    descriptor2IdxMap.put(LPAREN, 2);
    descriptor2IdxMap.put(RPAREN, 3);
    descriptor2IdxMap.put(NPCHAR, 4);
    descriptor2IdxMap.put(NOUN, 5);
    descriptor2IdxMap.put(ARTICLE, 6);
    descriptor2IdxMap.put(CONJUNCTION, 7);
    descriptor2IdxMap.put(PREPOSITION, 8);
    descriptor2IdxMap.put(VERB, 9);
    descriptor2IdxMap.put(COLONDASH, 10);
    descriptor2IdxMap.put(MODIFIER, 11);
    descriptor2IdxMap.put(PRONOUN, 12);
    descriptor2IdxMap.put(PROPER_NOUN, 13);
    descriptor2IdxMap.put(COMMASEMICOLON, 14);
    descriptor2IdxMap.put(POSSESIVE, 15);
    descriptor2IdxMap.put(ABBREVIATION, 16);
    descriptor2IdxMap.put(OTHERS, 17);
    descriptor2IdxMap.put(NUMBER, 18);
    descriptor2IdxMap.put(STARTS_CAPITAL, 19);
    descriptor2IdxMap.put(FOLLOWS_PUNCT, 20);
    descriptor2IdxMap.put(NEWLINE, 21);
  }

  /**
   * "pos.tags.file" from nlp.properties is read as a Latin-1 file when that path names a file.
   * Otherwise the same string is looked up as a classpath resource.
   */
  public Parser() throws IOException {
    Properties props = PropertyUtils.loadProperties("nlp.properties");
    String posTagFile = props.getProperty("pos.tags.file");
    List<String> posTags = null;
    if (new File(posTagFile).isFile()) {
      posTags = GenUtils.loadStringList(posTagFile, CharSetEncoding.LATIN1);
    } else {
      posTags = GenUtils.loadStringList(Parser.class
          .getClassLoader().getResourceAsStream(posTagFile));
    }

    // Numbering starts at 1 so that 0 stays free as Trove's missing-key value; the third line of
    // the file gets 3.
    int idx = 1;
    for (Iterator<String> iter = posTags.iterator(); iter.hasNext();) {
      String posTag = iter.next();
      posTagMap.put(posTag, idx++);
    }
    // UNK is fixed at 100 whatever the list length. It has no descriptor entry, so map2Descriptors
    // turns it into OTHERS.
    posTagMap.put("UNK", 100);

    // The table's numbers only make sense for the tag file's line order loaded above.
    prepPOSTag2DescriptorMap();
  }

  /**
   * Converts a word's POS tags into distinct descriptors, and every unmapped tag collapses into
   * one OTHERS. For tags {32, 33, 99}, 32 and 33 both give VERB, which is added once; 99 has no
   * entry and adds OTHERS. Capitalised words get STARTS_CAPITAL first. The uniqueMap parameter
   * hides the field of the same name.
   */
  protected TokenInfo map2Descriptors(String word, int[] postTags,
      TIntIntHashMap uniqueMap, boolean startsWithCapital) {
    TokenInfo ti = new TokenInfo(word);
    if (startsWithCapital)
      ti.tags.add(STARTS_CAPITAL);

    // Without clearing, descriptors seen for the previous word would suppress the same descriptors
    // here.
    uniqueMap.clear();
    for (int postTag : postTags) {
      int descriptor = posTag2DescMap.get(postTag);
      if (descriptor != 0) {
        if (uniqueMap.get(descriptor) == 0) {
          ti.tags.add(descriptor);
          uniqueMap.put(descriptor, 1);
        }
      } else if (uniqueMap.get(OTHERS) == 0) {
        ti.tags.add(OTHERS);
        uniqueMap.put(OTHERS, 1);
      }
    }

    return ti;
  }

  /**
   * Maps POS tag indices (their 1-based position in the POS tags file) to
   * descriptors.
   */
  protected void prepPOSTag2DescriptorMap() {
    posTag2DescMap.put(32, VERB);
    posTag2DescMap.put(33, VERB);
    posTag2DescMap.put(35, VERB);
    posTag2DescMap.put(34, VERB);
    posTag2DescMap.put(36, VERB);
    posTag2DescMap.put(37, VERB);

    posTag2DescMap.put(12, VERB);

    posTag2DescMap.put(3, ARTICLE);
    posTag2DescMap.put(19, ARTICLE);
    posTag2DescMap.put(38, ARTICLE);
    posTag2DescMap.put(40, ARTICLE);

    posTag2DescMap.put(6, PREPOSITION);
    posTag2DescMap.put(30, PREPOSITION);

    posTag2DescMap.put(13, NOUN);
    posTag2DescMap.put(16, NOUN);

    posTag2DescMap.put(14, PROPER_NOUN);
    posTag2DescMap.put(15, PROPER_NOUN);
    posTag2DescMap.put(17, PROPER_NOUN);
    posTag2DescMap.put(18, PROPER_NOUN);

    posTag2DescMap.put(22, PRONOUN);
    posTag2DescMap.put(39, PRONOUN);
    posTag2DescMap.put(4, PRONOUN);
    posTag2DescMap.put(23, PRONOUN);
    posTag2DescMap.put(22, PRONOUN);
    posTag2DescMap.put(24, PRONOUN);

    posTag2DescMap.put(20, POSSESIVE);

    posTag2DescMap.put(7, MODIFIER);
    posTag2DescMap.put(8, MODIFIER);
    posTag2DescMap.put(9, MODIFIER);
    posTag2DescMap.put(10, MODIFIER);
    posTag2DescMap.put(25, MODIFIER);
    posTag2DescMap.put(26, MODIFIER);
    posTag2DescMap.put(27, MODIFIER);
    posTag2DescMap.put(28, MODIFIER);
    posTag2DescMap.put(41, MODIFIER);

    posTag2DescMap.put(1, CONJUNCTION);

    posTag2DescMap.put(2, NUMBER);

    // These explicit OTHERS entries give the same single OTHERS tag in map2Descriptors as an
    // unlisted tag would.
    posTag2DescMap.put(5, OTHERS);
    posTag2DescMap.put(29, OTHERS);
    posTag2DescMap.put(11, OTHERS);
    posTag2DescMap.put(31, OTHERS);
  }

  /**
   * The vector length equals NEWLINE (21) because the codes run 1..21. Tags {NOUN, STARTS_CAPITAL}
   * set vec[4] and vec[18] to 1, and all other slots stay 0.
   */
  public static int[] toDescriptorVector(TokenInfo ti) {
    int[] vec = new int[NEWLINE];
    final int[] descArr = ti.tags.toNativeArray();
    for (int aDescArr : descArr) {
      int idx = descriptor2IdxMap.get(aDescArr);
      // A tag with no slot, such as EOS_LABEL, reads as index 0 and the token is logged.
      if (idx <= 0) {
        System.err.println("ti=" + ti.toString());
      }
      vec[idx - 1] = 1;
    }
    return vec;
  }

  /**
   * The reader over the string is closed in the finally block even when parsing throws.
   */
  public List<TokenInfo> parseContent(String content) throws IOException,
      ParserException {
    List<TokenInfo> taggedList = new LinkedList<TokenInfo>();
    BufferedReader bin = null;
    try {
      bin = new BufferedReader(new StringReader(content));
      return parseDoc(bin, taggedList);
    } finally {
      FileUtils.close(bin);
    }
  }

  public List<TokenInfo> parseDoc(String filename) throws IOException,
      ParserException {
    BufferedReader bin = null;
    List<TokenInfo> taggedList = new LinkedList<TokenInfo>();
    try {
      // FileReader decodes with the platform default charset.
      bin = new BufferedReader(new FileReader(filename));
      return parseDoc(bin, taggedList);
    } finally {
      FileUtils.close(bin);
    }
  }

  /**
   * The caller owns the reader, and this overload does not close it.
   */
  public List<TokenInfo> parseDoc(BufferedReader bin) throws IOException,
      ParserException {
    List<TokenInfo> taggedList = new LinkedList<TokenInfo>();
    return parseDoc(bin, taggedList);
  }

  /**
   * Runs until nextToken returns -1. Type 1500 is refined by sub-code, 100 goes to extractWord,
   * and 200 becomes NUMBER. 5000 becomes NEWLINE, 2000 becomes OTHERS and 1100 is consumed without
   * output. Any other type aborts with a RuntimeException.
   */
  protected List<TokenInfo> parseDoc(BufferedReader bin,
      List<TokenInfo> taggedList) throws IOException, ParserException {
    int tok;
    Lexer lexer = new Lexer(bin);
    while ((tok = lexer.nextToken()) != -1) {
      String tokValue = lexer.getTokenValue();
      if (VERBOSE)
        System.out.println("tokValue=" + tokValue + " tok=" + tok);

      // 1500: special character token, refined by the lexer's sub-code
      if (tok == 1500) {
        if (VERBOSE)
          System.err.println(lexer.getScTokCode());

        // A possible end-of-sentence character is merged with the special characters after it into
        // one EOS token.
        if (isPEOS(lexer.getScTokCode())) {
          TokenInfo ti = extractPEOSToken(lexer, tokValue);
          taggedList.add(ti);
          if (VERBOSE)
            System.out.println(ti.tokValue);
        } else {
          TokenInfo ti;

          switch (lexer.getScTokCode()) {
          case 1:
          case 4:
            ti = new TokenInfo(tokValue, Parser.COMMASEMICOLON);
            taggedList.add(ti);
            break;
          case 3:
          case 15:
            ti = new TokenInfo(tokValue, Parser.COLONDASH);
            taggedList.add(ti);
            break;
          case 7:
            // Sub-code 7 may open a label; extractEOSLabel either completes it or falls back to
            // OTHERS.
            ti = extractEOSLabel(lexer, tokValue);
            taggedList.add(ti);
            break;
          case 11:
            ti = new TokenInfo(tokValue, Parser.LPAREN);
            taggedList.add(ti);
            break;
          case 12:
            ti = new TokenInfo(tokValue, Parser.RPAREN);
            taggedList.add(ti);
            break;
          default:
            ti = new TokenInfo(tokValue, Parser.OTHERS);
            taggedList.add(ti);
            break;
          }
        }
      } else if (tok == 100) {
        if (VERBOSE)
          System.err.println("word=" + tokValue);
        TokenInfo ti = extractWord(lexer, tokValue);
        assert (ti != null);
        taggedList.add(ti);
      } else if (tok == 200) {
        TokenInfo ti = new TokenInfo(tokValue, Parser.NUMBER);
        taggedList.add(ti);
      } else if (tok == 5000 || tok == 1100
          || tok == 2000) {
        if (tok == 5000) {
          TokenInfo ti = new TokenInfo(tokValue, Parser.NEWLINE);
          taggedList.add(ti);
        } else if (tok == 2000) {
          TokenInfo ti = new TokenInfo(tokValue, Parser.OTHERS);
          taggedList.add(ti);
        }
      } else {
        throw new RuntimeException("token type '" + tok
            + "' is not handled yet! :" + tokValue);
      }
    }

    return taggedList;
  }

  /**
   * Reads ahead for a word token whose text is exactly "EOS", followed by a special character with
   * sub-code 8. The three token texts are joined into one token tagged EOS_LABEL. If the next
   * token is not that word, it is pushed back and the opener becomes OTHERS. If the input stops,
   * or the third token is wrong, after "EOS", ParserException is thrown.
   */
  TokenInfo extractEOSLabel(Lexer lexer, String tokValue) throws IOException,
      ParserException {
    StringBuilder buf = new StringBuilder();
    buf.append(tokValue);

    int tok = lexer.nextToken();
    if (tok != -1) {
      if (tok == 100 && lexer.getTokenValue().equals("EOS")) {
        buf.append(lexer.getTokenValue());
        tok = lexer.nextToken();
        if (tok != -1) {
          if (lexer.getScTokCode() == 8) {
            buf.append(lexer.getTokenValue());
            return new TokenInfo(buf.toString(), EOS_LABEL); // EOS Label
          } else {
            throw new ParserException("Not a well formed EOS label");
          }
        } else {
          throw new ParserException("Not a well formed EOS label");
        }
      } else {
        // Pushing back lets the main loop handle the token that did not continue the label.
        lexer.pushback(tok);
        return new TokenInfo(tokValue, Parser.OTHERS);
      }
    } else {
      return new TokenInfo(tokValue, Parser.OTHERS);
    }
  }

  /**
   * Appends each following 1500 token to the text and stops at any other type or at sub-code 7,
   * which may open a label. The stopping token, or the -1 end marker, is pushed back so the main
   * loop sees it.
   */
  protected TokenInfo extractPEOSToken(Lexer lexer, String tokValue)
      throws IOException {
    StringBuilder buf = new StringBuilder();
    buf.append(tokValue);

    int tok;
    while ((tok = lexer.nextToken()) != -1) {
      if (tok != 1500 || lexer.getScTokCode() == 7)
        break;

      tokValue = lexer.getTokenValue();
      buf.append(tokValue);
    }
    lexer.pushback(tok);
    return new TokenInfo(buf.toString(), Parser.EOS);
  }

  /**
   * Glues following 100 and 200 tokens onto the word, and stops at 1100, 5000 or any other type. A
   * special character with sub-code 15 is joined and sets hasDash. One with sub-code 2 is joined
   * with the next word when canFollowPeriodInAcronym allows it, and sets hasPeriod. Classification
   * then goes in order: abbreviation, lexicon lookup, dashed, digit-bearing, capitalised, plain.
   */
  protected TokenInfo extractWord(Lexer lexer, String tokValue)
      throws IOException {
    StringBuilder buf = new StringBuilder();
    buf.append(tokValue);

    boolean hasPeriod = false;
    boolean hasDash = false;
    int scTokCode;

    int tok;
    boolean alreadyPushedBack = false;
    while ((tok = lexer.nextToken()) != -1) {
      if (tok == 1100) {
        break;
      }

      if (tok == 5000) {
        break;
      }

      if (tok == 1500) {
        // Check for a subtle possibility of encountering abbreviated names
        scTokCode = lexer.getScTokCode();
        if (scTokCode == Parser.POSSESIVE) {
          hasDash = true;
          buf.append(lexer.getTokenValue());
        } else if (scTokCode == Parser.LPAREN) {
          // The special token's text and sub-code are saved now because nextToken overwrites them.
          String tokValue1 = lexer.getTokenValue();
          int scTokCode1 = lexer.getScTokCode();
          int tok2 = lexer.nextToken();
          if (tok2 == 100
              && canFollowPeriodInAcronym(lexer.getTokenValue())) {
            hasPeriod = true;
            buf.append(tokValue1);
            buf.append(lexer.getTokenValue());
          } else {
            lexer.pushback(tok2);
            // Both tokens are pushed back so that neither is lost. alreadyPushedBack keeps the
            // pushback below from adding tok a second time.
            lexer.pushback(tok, scTokCode1, tokValue1);
            alreadyPushedBack = true;
            break;
          }
        } else {
          break;
        }
      } else if (tok == 100) {
        buf.append(lexer.getTokenValue());
      } else if (tok == 200) {
        buf.append(lexer.getTokenValue());
      } else {
        break;
      }
    }

    if (!alreadyPushedBack)
      lexer.pushback(tok);

    String word = buf.toString();
    // charAt(0) needs the first token's text to be non-empty.
    final boolean startsWithCapital = Character.isUpperCase(word.charAt(0));
    if (hasPeriod) {
      return new TokenInfo(word, Parser.ABBREVIATION, startsWithCapital);
    }

    final int[] posTags = lexiconMap.get(word);
    if (posTags != null) {
      // hasPeriod is always false here because of the early return above, so only abrvMap decides.
      if (isAbbrevation(word, hasPeriod))
        return new TokenInfo(word, Parser.ABBREVIATION, startsWithCapital);
      else {
        return map2Descriptors(word, posTags, uniqueMap, startsWithCapital);
      }
    } else {
      if (hasDash) { // Adjective | Noun | Proper noun.
        TokenInfo ti = new TokenInfo(word, Parser.MODIFIER,
            startsWithCapital);
        ti.tags.add(Parser.NOUN);
        ti.tags.add(Parser.PROPER_NOUN);
        return ti;
      } else {
        // A word absent from the lexicon that contains any digit, such as "PC12", becomes NUMBER
        // plus STARTS_CAPITAL. It is never offered as PROPER_NOUN.
        if (hasNumber(buf)) {
          return new TokenInfo(word, Parser.NUMBER, startsWithCapital);
        }

        if (startsWithCapital) {
          // PROPER NOUN or MODIFIER or NOUN or VERB or ABBREVIATION
          TokenInfo ti = new TokenInfo(word, Parser.PROPER_NOUN,
              startsWithCapital);
          ti.tags.add(Parser.MODIFIER);
          ti.tags.add(Parser.NOUN);
          ti.tags.add(Parser.VERB);
          ti.tags.add(Parser.ABBREVIATION);
          return ti;
        } else {
          // NOUN or MODIFIER or VERB or ABBREVIATION
          TokenInfo ti = new TokenInfo(word, Parser.NOUN);
          ti.tags.add(Parser.MODIFIER);
          ti.tags.add(Parser.VERB);
          ti.tags.add(Parser.ABBREVIATION);
          return ti;
        }
      }
    }
  }

  /**
   * Returns false only for tokens longer than one character that start uppercase and are all
   * letters. "The" is refused, while "S" and "sj" are accepted.
   */
  protected boolean canFollowPeriodInAcronym(String tokValue) {
    return !(tokValue.length() > 1 && Character.isUpperCase(tokValue.charAt(0)) && allLetters(tokValue));
  }

  /**
   * Returns true for an empty string, since no character fails the check.
   */
  protected boolean allLetters(String s) {
    int len = s.length();
    for (int i = 0; i < len; i++) {
      if (!Character.isLetter(s.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  protected boolean hasNumber(StringBuilder wordBuf) {
    for (int i = 0; i < wordBuf.length(); i++) {
      if (Character.isDigit(wordBuf.charAt(i)))
        return true;
    }
    return false;
  }

  /**
   * A word matches if its lowercased form, or that form plus ".", is listed under itself. "Dr"
   * gives key "dr", whose list ["dr."] matches.
   */
  protected boolean isAbbrevation(String word, boolean hasPeriod) {
    if (hasPeriod)
      return true;

    // The map holds lowercased entries, a dotted one filed under its head ("dr." under "dr").
    String key = word.toLowerCase();
    List<String> abrvList = abrvMap.get(key);
    if (abrvList != null) {
      if (abrvList.indexOf(key) != -1 || abrvList.indexOf(key + ".") != -1) {
        return true;
      }
    }
    return false;
  }

  /**
   * Token text plus its tag list; index 0 is the primary tag. Parser reads and extends the
   * package-private fields directly.
   */
  public static class TokenInfo {
    String tokValue;
    TIntArrayList tags = new TIntArrayList(1);

    public TokenInfo(String tokValue, int tag, boolean startsWithCapital) {
      this.tokValue = tokValue;
      tags.add(tag);

      if (startsWithCapital) {
        tags.add(Parser.STARTS_CAPITAL);
      }
    }

    public TokenInfo(String tokValue, int tag) {
      this(tokValue, tag, false);
    }

    /**
     * Leaves tags empty; map2Descriptors fills them.
     */
    public TokenInfo(String tokValue) {
      this.tokValue = tokValue;
    }

    public boolean isEOSLabel() {
      // Needs at least one tag, which the one-argument constructor does not supply.
      return tags.get(0) == EOS_LABEL;
    }

    @Override
    public String toString() {
      StringBuilder buf = new StringBuilder();
      buf.append("TokenInfo::[").append(tokValue);
      buf.append(",tags={");
      int[] tagCodes = tags.toNativeArray();
      for (int i = 0; i < tagCodes.length; i++) {
        buf.append(tagCodes[i]);
        if (i + 1 < tagCodes.length) {
          buf.append(',');
        }
      }
      buf.append("}]");

      return buf.toString();
    }
  }

  /**
   * Check if <code>scTokCode</code> denotes a possible end of sentence
   * character.
   * 
   * @param scTokCode
   *          the lexer's special character code
   * @return true if the character is likely to be a possible end of sentence
   */
  public static boolean isPEOS(int scTokCode) {
    // Compares against the values 2, 6 and 5. Sub-code 2 therefore counts as a possible end of
    // sentence in the main loop, while inside extractWord it may be absorbed into an abbreviation.
    return (scTokCode == Parser.LPAREN || scTokCode == Parser.ARTICLE || scTokCode == Parser.NOUN);
  }

  /**
   * A path that names a file is read with csEncoding. Otherwise it is read from the classpath, and
   * csEncoding is not passed to that load.
   */
  public static List<String> loadList(String filename,
      CharSetEncoding csEncoding) throws IOException {
    if (new File(filename).isFile()) {
      return GenUtils.loadList(filename, csEncoding,
          new GenUtils.IObjectFactory<String>() {
            @Override
            public String create(String objAsString) {
              return objAsString;
            }
          });
    } else { // attempts to load from classpath
      InputStream in = Parser.class.getClassLoader().getResourceAsStream(
          filename);
      return GenUtils.loadStringList(in);
    }
  }

  /**
   * Each entry is trimmed and lowercased, then filed under the text before its first period, or
   * under itself if it has none. Repeated calls and duplicate lines keep appending to the same
   * lists.
   */
  public void prepAbbrevMap(String filename, CharSetEncoding csEncoding)
      throws IOException {
    List<String> abbrvList = loadList(filename, csEncoding);
    for (String abbrv : abbrvList) {
      abbrv = abbrv.trim().toLowerCase();
      int idx = abbrv.indexOf('.');
      if (idx != -1) {
        String head = abbrv.substring(0, idx);
        List<String> abrvList = abrvMap.get(head);
        if (abrvList == null) {
          abrvList = new ArrayList<String>(1);
          abrvMap.put(head, abrvList);
        }
        abrvList.add(abbrv);
      } else {
        List<String> abrvList = abrvMap.get(abbrv);
        if (abrvList == null) {
          abrvList = new ArrayList<String>(1);
          abrvMap.put(abbrv, abrvList);
        }
        abrvList.add(abbrv);
      }
    }
  }

  /**
   * Each non-blank line holds a word followed by whitespace-separated tags, and a token may join
   * several tags with '|'. Tags absent from posTagMap are dropped. Words left with no tags are not
   * stored, and a later line for the same word replaces the earlier one.
   */
  public void prepLexiconMap(String lexiconFile, CharSetEncoding csEncoding)
      throws IOException {
    List<String> list = loadList(lexiconFile, csEncoding);

    Map<String, String> map = new TreeMap<String, String>();
    // Holds a line's recognised tag numbers, so at most 20 fit per line.
    int[] buffer = new int[20];

    for (String aList : list) {
      String element = aList.trim();
      if (element.length() == 0)
        continue;

      StringTokenizer stok = new StringTokenizer(element);
      // For "bind VB|VBP NN" the word is "bind", and VB, VBP and NN are each looked up.
      String word = stok.nextToken();
      int count = 0;
      while (stok.hasMoreTokens()) {
        String tok = stok.nextToken();
        if (tok.indexOf('|') != -1) {
          String[] tags = extractTags(tok);
          for (int i = 0; i < tags.length; i++) {
            if (tags[i].equals("JJSS"))
              ;
            else if (tags[i].equals("PRP$R"))
              ;
            map.put(tags[i], tags[i]);
            int posTagValue = posTagMap.get(tags[i]);
            if (posTagValue != 0) {
              buffer[count] = posTagValue;
              count++;
            }
          }
        } else {
          if (tok.equals("JJSS"))
            ;
          else if (tok.equals("PRP$R"))
            ;
          map.put(tok, tok);
          int posTagValue = posTagMap.get(tok);
          if (posTagValue != 0) {
            buffer[count] = posTagValue;
            count++;
          }
        }
      }
      if (count > 0) {
        int[] posTags = new int[count];
        System.arraycopy(buffer, 0, posTags, 0, count);
        lexiconMap.put(word, posTags);
      }
    }
    // Forces both casings of "the" to the DT tag alone, overriding the lexicon. If the tag file
    // lacks DT this stores {0}, which map2Descriptors turns into OTHERS.
    lexiconMap.put("the", new int[] { posTagMap.get("DT") });
    lexiconMap.put("The", new int[] { posTagMap.get("DT") });
  }

  private String[] extractTags(String tok) {
    // StringTokenizer skips empty pieces, so "VB||NN" yields two tags.
    StringTokenizer stok = new StringTokenizer(tok, "|");
    String[] tags = new String[stok.countTokens()];
    int idx = 0;
    while (stok.hasMoreTokens()) {
      tags[idx] = stok.nextToken();
      idx++;
    }
    return tags;
  }

  /**
   * Builds a parser and loads a lexicon from a home-relative path; nothing is parsed or printed.
   */
  public static void main(String[] args) throws IOException {
    Parser p = new Parser();
    String lexiconMapFile = FileUtils
        .adjustPath("${home}/dev/java/dorvefen/conf/sbt/LEXICON.BROWN.AND.WSJ");
    p.prepLexiconMap(lexiconMapFile, CharSetEncoding.LATIN1);
  }
}
