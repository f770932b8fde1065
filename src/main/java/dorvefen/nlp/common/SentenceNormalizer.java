package dorvefen.nlp.common;

import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *  Normalizes a given sentence. Sentence represented as a string.
 */
public class SentenceNormalizer {
    
    
    public static final int INDEX_FORMAT = 1;
    public static final int SYNTACTIC_PARSER_FORMAT = 2;
    public static final int PHRASE_FORMAT = 3;

    
    public static String normalize(String sentence, int inputType) {
        String normalizedSentence = null;
        // Any other type code is rejected before the sentence is touched.
        if (inputType != INDEX_FORMAT && inputType != SYNTACTIC_PARSER_FORMAT && inputType != PHRASE_FORMAT)
            throw new RuntimeException ("Unknown input type!");
        
    // replace `X`  and 'X' with "X" if X is nothing or empty-space.
        sentence = sentence.replaceAll("'\\s?'", "\"");
        // Paired quote marks and backticks become a double quote; a single backtick becomes a
        // double quote too.
        sentence = sentence.replaceAll("`\\s?`", "\"");
        sentence = sentence.replaceAll("`", "\"");
        
        
        // Re-joining the tokens collapses every run of whitespace into one space.
        StringTokenizer stok = new StringTokenizer(sentence);
        String tokens[] = new String[stok.countTokens()];
        StringBuffer buf = new StringBuffer(sentence.length());
        for (int i = 0; i < tokens.length; i++) {
            buf.append(stok.nextToken()).append(" ");
        }
        normalizedSentence = buf.toString().trim();
        
        if (inputType != PHRASE_FORMAT) {
            // add a space before a final dot.
            Pattern p = Pattern.compile("([^\\.])\\.$");
            Matcher m = p.matcher(normalizedSentence);
            if ( m.find() ) {
               normalizedSentence =  m.replaceFirst(Matcher.quoteReplacement(m.group(1) + " ."));
            }
        }
        // insert spaces around [ , \) ; : \? \% ].
        Pattern p = Pattern.compile("([^\\s])([,\\);:\\?%\\]])");
        Matcher m = p.matcher(normalizedSentence);
        buf = new StringBuffer();
        while ( m.find() ) {
            // A comma after a digit stays attached, so "1,000" remains one token.
            if (m.group(2).equals(",") && Character.isDigit(m.group(1).charAt(0))) {
            // keep a comma if it is preceded by a digit
                m.appendReplacement(buf, Matcher.quoteReplacement(m.group(1) + m.group(2)));
                continue;
            }
            m.appendReplacement(buf, Matcher.quoteReplacement(m.group(1) + " " + m.group(2) + " "));
        }
        // appendTail is skipped when there were no matches. With no matches buf stays empty, and
        // the sentence is then kept unchanged.
        if (buf.length() > 0) {
            m.appendTail(buf);
            normalizedSentence = buf.toString();
        }
        
        // insert a space after ( or [, and before it if preceded by space.
        p = Pattern.compile("([\\s]?)([\\(\\[])([^\\s])");
        m = p.matcher(normalizedSentence);
        buf = new StringBuffer();
        while ( m.find() ) {
            // Without a space before the bracket, only the space after it is inserted.
            if (m.group(1).length() == 0) {
                m.appendReplacement(buf, Matcher.quoteReplacement(m.group(2) + " " + m.group(3)));
                continue;
            }
            m.appendReplacement(buf, Matcher.quoteReplacement(m.group(1) + " " + m.group(2) + " " + m.group(3)));
        }
        if (buf.length() > 0) {
            m.appendTail(buf);
            normalizedSentence = buf.toString();
        }
        
        
    // insert a space after is a starting single or double quote " or ' followed by a token longer than one character.
        p = Pattern.compile("([\"'])([^\\s]{2,})");
        m = p.matcher(normalizedSentence);
        buf = new StringBuffer();
        while ( m.find() ) {
            // Examines the text written so far, so that an apostrophe after a plural "s" stays
            // attached.
            if (m.group(1).equals("'") && (m.group(2).equals("ll") || buf.toString().endsWith("s"))) {
            // keep a ' if it is followed by ll or preceded by an s
                m.appendReplacement(buf, Matcher.quoteReplacement(m.group(1) + m.group(2)));
                continue;
            }
            m.appendReplacement(buf, Matcher.quoteReplacement(m.group(1) + " " + m.group(2)));
        }
        if (buf.length() > 0) {
            m.appendTail(buf);
            normalizedSentence = buf.toString();
        }
        

        // insert a space before an ending single or double quote " or ' following a token longer than one character.
        p = Pattern.compile("([^\\s]{2,})([\"'])");
        m = p.matcher(normalizedSentence);
        buf = new StringBuffer();
        while ( m.find() ) {
            m.appendReplacement(buf, Matcher.quoteReplacement(m.group(1) + " " + m.group(2)));
        }
        if (buf.length() > 0) {
            m.appendTail(buf);
            normalizedSentence = buf.toString();
        }

        // The inserted spaces can double up, so runs of whitespace are collapsed once more at the
        // end.
        normalizedSentence = normalizedSentence.replaceAll("\\s\\s+", " ");
        

        return normalizedSentence.trim();
    }
}
