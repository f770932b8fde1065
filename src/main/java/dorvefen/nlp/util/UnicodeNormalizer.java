/*
 * Replaces textual escapes made of "0x" plus four hex digits with replacement strings, either in
 * one string or in every sentence of an index XML file, and adds NFD normalization and console
 * diagnostics for bytes and charsets. A static initializer reads the lookup file named by
 * "unicode.map.file" in nlp.properties and fills two shared maps: urMap, keyed by escape text and
 * used by both escape handlers, and unicodeReplaceMap, keyed by code point and read by testIt.
 * Both handlers run the same scan loop, checking each candidate with isValidHexCode and isHexChar.
 */
package dorvefen.nlp.util;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.common.services.log.DBLogService;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.NumberUtils;

import commonlib.PropertyUtils;

import gnu.trove.TIntObjectHashMap;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;

import org.jdom.Comment;

public class UnicodeNormalizer
{
    
    static TIntObjectHashMap unicodeReplaceMap = new TIntObjectHashMap();
    /**
     * Keys are the first lookup column exactly as written, so a code is only found when its letter
     * case in the text matches the file.
     */
    static Map<String,String> urMap = new HashMap<String,String>(); 
    
    /**
     * Load failures are printed, not rethrown, so the class still loads with empty maps, or with
     * only the lines read before the failing one; valid-looking codes then find no entry and are
     * dropped.
     */
    static 
    {
        Properties props;
        try
        {
            props = PropertyUtils.loadProperties("nlp.properties");
            String lookupFile = props.getProperty("unicode.map.file");
            prepUnicodeReplaceMap(lookupFile);
        } 
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    
    
    /**
     * Each line is split on commas into escape text, replacement and code point; a line with fewer
     * than three fields throws and ends loading there.
     */
    private static void prepUnicodeReplaceMap(String lookupFile) throws Exception
    {
        
        String[] lines = FileUtils.readLines(lookupFile, true, CharSetEncoding.LATIN1);
        for (String line:lines)
        {
            String[] toks = line.split(",");
            String hexCode = toks[0].trim();
            String rep = toks[1].trim();
            
            // Replacements marked with "<s>" are padded with whitespace.
            if (rep.startsWith("<s>"))
            {
                // For "<s> alpha", substring(3) and trim leave "alpha", which becomes " alpha ".
                rep = rep.substring(3).trim();
                StringBuilder sb = new StringBuilder();
                sb.append(' ').append(rep).append(' ');
                rep = sb.toString();
            }
            
            int codePoint = NumberUtils.getInt(toks[2].trim());
            unicodeReplaceMap.put(codePoint,rep);
            urMap.put(hexCode,rep);
        }
        
    }
    
    /**
     * NFD splits precomposed characters into base plus combining marks, so "é" becomes "e"
     * followed by U+0301.
     */
    public static String normalize(String srcString)
    {
        
        String normalizedText = Normalizer.normalize(srcString, Normalizer.Form.NFD);
        
        return normalizedText;
    }
    
    public static void printBytes(byte[] array, String name) 
    {
        for (int k = 0; k < array.length; k++) 
        {
            System.out.println(name + "[" + k + "] = " + "0x" + 
                    UnicodeFormatter.byteToHex(array[k]));
        }
    }
    
    /**
     * Without a charset argument the writer uses the platform default, and getEncoding reports
     * that charset's historical name.
     */
    public static void showDefaultEncoding()
    {
        OutputStreamWriter out = new OutputStreamWriter(new ByteArrayOutputStream());
        System.out.println(out.getEncoding());
    }
    
    public static void showAllEncodings()
    {
        SortedMap<String,Charset> availableCharsets = Charset.availableCharsets();
        System.out.println("Charsets\n-----------");
        for (String charSetName:availableCharsets.keySet())
        {
            System.out.println(charSetName);
        }
    }
    
    public static class UnicodeFormatter 
    {
        /**
         * The shift sign-extends negative bytes, so masking keeps one nibble: for (byte)0xE9, b >>
         * 4 is -2, masked to 14 ("e"), and b & 0x0f is 9, giving "e9".
         */
        public static String byteToHex(byte b) 
        {
            char[] hexDigit = 
            {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 
            'a', 'b', 'c', 'd', 'e', 'f'
            };
            char[] array = {
            hexDigit[(b >> 4) & 0x0f], hexDigit[b & 0x0f]};
            return new String(array);
        }
        
        public static String charToHex(char c) 
        {
            // Returns hex String representation of char c
            byte hi = (byte) (c >>> 8);
            byte lo = (byte) (c & 0xff);
            return byteToHex(hi) + byteToHex(lo);
        }
    }
    
    /**
     * Handles Unicode escape sequences in text
     * @param srcText The text to process
     * @param dbLogService Optional log service for unrecognized codes
     * @return The text with recognized escape sequences replaced
     */
    public static String handleUnicodeEscapes4Text(String srcText, DBLogService dbLogService) 
    {
        String replacement, hexCode;
        int idx = 0;
        
        // Text without "0x" is returned unchanged; otherwise the text before the first candidate
        // is copied and each pass handles one candidate, with offset at its start and idx at the
        // next one.
        if ((idx = srcText.indexOf("0x")) != -1 )
        {
            StringBuilder sb = new StringBuilder(srcText.length());
            sb.append(srcText.substring(0,idx));
            
            int offset = idx;
            while (idx != -1 && offset < srcText.length())
            {
                offset = idx;
                hexCode = srcText.substring(idx, Math.min(idx+6, srcText.length()));
                
                // This is not always a valid hexCode, it may be something cosmically
                // similar - like 0x007e/ in an url or some other unrelated hexadecimal. 
                if (hexCode.length() < 6 || ! isValidHexCode(hexCode))
                {
                    // A rejected candidate stays verbatim: the search resumes one past its start,
                    // so in "0x0x03b1" the candidate "0x0x03" fails on 'x' and the scan retries at
                    // the second "0x", after copying the text between; with no further candidate,
                    // the final append copies everything from the rejected one on.
                    idx = srcText.indexOf("0x", offset+1);
                    if (idx != -1)
                    {
                        sb.append(srcText.substring(offset, idx));    
                    }
                    
                    continue;
                }
                
                replacement = urMap.get(hexCode);
                
                // A valid-looking code with no entry is dropped from the output, not copied, and
                // reported only when a log service is given.
                if (replacement == null)
                {
                    if (dbLogService != null)
                    {
                        dbLogService.logInfo("Unrecognized unicode (hex):"+hexCode, UnicodeNormalizer.class.getSimpleName());
                    }
                }
                else
                {
                    sb.append(replacement);
                }
                
                // If "0x03b1" maps to "alpha", then "a0x03b1b" copies "a", appends "alpha", moves
                // offset to 7, finds no further "0x", and the final append adds "b", giving
                // "aalphab".
                offset += 6;
                idx = srcText.indexOf("0x",offset);
                if (idx != -1)
                {
                    sb.append(srcText.substring(offset, idx));  
                }
                
            }
            
            sb.append(srcText.substring(offset));
            String outText = sb.toString();
            
            // Both versions go to standard output on each call that finds "0x", whether or not a
            // log service is given.
            System.out.println("src:"+GenUtils.formatText(srcText,120));
            System.out.println("out:"+GenUtils.formatText(outText,120));
            return outText;
        }
        
        return srcText;
    }
    
    /**
     * Handles Unicode escape sequences in file
     * @param indexXmlFile The index XML file to process
     * @param outIndexXmlFile
     * @throws Exception
     */
    public static void handleUnicodeEscapes(String indexXmlFile, String outIndexXmlFile) throws Exception
    {
        // Runs the same scan on each sentence and writes results back into the sentence objects,
        // so saveAsXML writes the corrected text; only the input path passes through
        // FileUtils.adjustPath.
        String replacement, hexCode;
        int idx = 0;

        
        indexXmlFile = FileUtils.adjustPath(indexXmlFile);
        FileInfo fi = new FileInfo(indexXmlFile);

        Set<String> unaccountedCodeSet = new HashSet<String>();
        Set<String> replacementSet = new HashSet<String>();
        
        for (DocumentInfo di:fi.getDiList())
        {
            for (SentenceInfo si:di.getSiList())
            {
                String sentence = si.getText().getText();
                    
                if ((idx = sentence.indexOf("0x")) != -1 )
                {
                    StringBuilder sb = new StringBuilder(sentence.length());
                    sb.append(sentence.substring(0,idx));
                    
                    int offset = idx;
                    while (idx != -1 && offset < sentence.length())
                    {
                        offset = idx;
                        hexCode = sentence.substring(idx, Math.min(idx+6, sentence.length()));
                        
                        // This is not always a valid hexCode, it may be something cosmically
                        // similar - like 0x007e/ in an url or some other unrelated hexadecimal. 
                        if (hexCode.length() < 6 || ! isValidHexCode(hexCode))
                        {
                            idx = sentence.indexOf("0x", offset+1);
                            if (idx != -1)
                            {
                                sb.append(sentence.substring(offset, idx));    
                            }
                            
                            continue;
                        }
                        
                        replacement = urMap.get(hexCode);
                        
                        if (replacement == null)
                        {
                            // Unknown codes are dropped from the sentence here as well; they are
                            // collected for the summary instead of logged.
                            unaccountedCodeSet.add(hexCode);
                        }
                        else
                        {
                            sb.append(replacement);
                            replacementSet.add(replacement);
                        }
                        
                        offset += 6;
                        idx = sentence.indexOf("0x",offset);
                        if (idx != -1)
                        {
                            sb.append(sentence.substring(offset, idx));  
                        }
                        
                    }
                    
                    sb.append(sentence.substring(offset));
                    System.out.println("S:"+sentence);
                    System.out.println("CS:"+sb.toString());
                    // Only sentences containing "0x" are rewritten; the rest keep their text.
                    si.getText().setText(sb.toString());
                }
            }
        }
        
        System.out.println("Unaccounted hexCodes:"+unaccountedCodeSet.size());
        for (String hc:unaccountedCodeSet)
        {
            System.out.println(hc);
        }
        
        System.out.println("Replacements:"+replacementSet.size());
        for (String rep:replacementSet)
        {
            System.out.println(rep);
        }

        System.out.println("saving results to file:"+outIndexXmlFile);
        fi.saveAsXML(outIndexXmlFile,new Comment(GenUtils.prepCreatorComment(UnicodeNormalizer.class.getName())));
    }
    
    /**
     * Callers find "0x" at the start and reject candidates shorter than six characters, so only
     * the later characters are checked; a string of two or fewer characters passes.
     */
    public static boolean isValidHexCode(String hexCode)
    {
        // Skips the leading "0x".
        char[] carr = hexCode.toCharArray();
        for (int i=2; i<carr.length; i++)
        {
            char ch = carr[i];
            
            if (! isHexChar(ch))
                return false;
        }
        
        return true;
    }
    
    /**
     * Character.isDigit accepts any Unicode decimal digit, not just 0 to 9; letters pass only if
     * they lowercase to a through f.
     */
    public static boolean isHexChar(char ch)
    {
        if (Character.isLetter(ch))
        {
            ch = Character.toLowerCase(ch);
            if (ch == 'a' || ch == 'b' || ch == 'c' || ch == 'd' || ch == 'e' || ch == 'f')
                return true;
        }
        else if (Character.isDigit(ch))
            return true;
        
        return false;
    }
    
    /**
     * For each sentence of the last-assigned index file, records whether it contains "0x",
     * replaces Greek-block characters through unicodeReplaceMap, and tries strict ASCII encoding
     * to collect sentences still holding non-ASCII characters.
     */
    public static void testIt() throws Exception
    {
        List<String> badAsciiSentences = new ArrayList<String>();
        List<String> sentencesWithHexCodes = new ArrayList<String>();
        
        String indexFile = "/tmp/x.xml";
        indexFile = "/tmp/doc_1_index.xml";
        indexFile = "/tmp/doc_1_index_ascii.xml";
        
        FileInfo fi = new FileInfo(indexFile);

        for (DocumentInfo di:fi.getDiList())
        {
            for (SentenceInfo si:di.getSiList())
            {
                String sentence = si.getText().getText();
                
                System.out.println("S:"+sentence);
                if (sentence.indexOf("0x") != -1)
                {
                    sentencesWithHexCodes.add(sentence);
                }
                
                String normalizedSentence = UnicodeNormalizer.normalize(sentence);
                normalizedSentence = sentence;
                System.out.println("NS:"+normalizedSentence); 
                
                StringBuilder sb = new StringBuilder(normalizedSentence.length());
                char[] carr = normalizedSentence.toCharArray();
                for (int i=0; i<carr.length; i++)
                {
                    Character.UnicodeBlock block = Character.UnicodeBlock.of(carr[i]);
                    if (block == Character.UnicodeBlock.GREEK)
                    {
                        System.out.println("Greek char at "+i);
                        // The limit i+1 reads a single UTF-16 unit, which suffices because the
                        // Greek block lies in the Basic Multilingual Plane; the assertion then
                        // requires a map entry for every Greek character met.
                        int codePoint = Character.codePointAt(carr,i,i+1);
                        System.out.println("codePoint:"+codePoint);
                        String rep = (String)unicodeReplaceMap.get(codePoint);
                        Assertion.assertNotNull(rep);
                        sb.append(rep);
                    }
                    else
                    {
                        sb.append(carr[i]);
                    }
                }

                String correctedSentence = sb.toString();                
                System.out.println("Replaced ASCII: "+correctedSentence);
                
                Charset charset = Charset.forName("UTF-8");
                Charset asciiCharset = Charset.forName("US-ASCII");
                CharsetDecoder decoder = charset.newDecoder();
                CharsetEncoder encoder = asciiCharset.newEncoder();
                
                try
                {
                    // A fresh encoder reports unmappable characters, so any non-ASCII character
                    // left throws CharacterCodingException and the sentence is listed as bad;
                    // ASCII bytes decode unchanged as UTF-8.
                    ByteBuffer bbuf = encoder.encode(CharBuffer.wrap(correctedSentence));
                    CharBuffer cbuf = decoder.decode(bbuf);
                    String asciiSentence = cbuf.toString();
                    System.out.println("asciiSentence:"+asciiSentence);
                }
                catch (CharacterCodingException x)
                {
                    badAsciiSentences.add(correctedSentence);
                    x.printStackTrace();
                }
                
                System.out.println("==========================================");
                // getBytes uses the platform default charset, so the byte count exceeds the char
                // count when non-ASCII characters remain, such as two bytes for "é" under UTF-8.
                byte[] bytes = normalizedSentence.getBytes();
                System.out.println("bytes.length:"+bytes.length+" sentence.length:"+sentence.length());
            }
        }
        
        showDefaultEncoding();
        
        System.out.println("       Bad ASCII     ");
        System.out.println("=====================");
        for (String bs:badAsciiSentences)
        {
            System.out.println(bs);
        }
        
        System.out.println("       With Hexcodes     ");
        System.out.println("==========================");
        for (String bs:sentencesWithHexCodes)
        {
            System.out.println(bs);
        }
        System.out.println("with hexcodes count:"+sentencesWithHexCodes.size());
        
    }
    
    
    
    public static void main(String[] args) throws Exception
    {
        handleUnicodeEscapes("/tmp/doc_5_index_ascii.xml","/tmp/doc_5_index_corrected.xml");
        
    }
}
