/*
 * Packs a word's morphological analysis into a short string and unpacks it again. encode takes a
 * keyword and an "inflection\troot" string and writes three header chars followed by the part of
 * the root not shared with the keyword. The header holds the low byte of the inflection index,
 * then the high byte, then the length of the prefix shared with the keyword. decode reverses this
 * for one or more '#'-separated records, rebuilding each root and appending the tag text from the
 * inflections table. findInflectionCode maps tag text to its table index, narrowing the search
 * with the range constants from InflectionCodes.
 */
package dorvefen.nlp.morph;

/**
 * The table index is the inflection code itself: the "\0" slots fill the gaps so each group sits
 * exactly between its START and END constants in InflectionCodes, and slot 0 stays unused because
 * 0 means "not found".
 */
public class Coding implements InflectionCodes {
    //inflections array, valid values from
    //1 to 163. This array is 1 based - the first
    //element in arrays are useless. 
    public static String [] inflections = {
        "\0",
    /*1*/    "A", //ADJECTIVE_START        
     /*2*/    "A COMP", //ADJECTIVE_COMP
        /*3*/    "A SUPER", //ADJECTIVE_SUPER ,ADJECTIVE_END
        /*4*/    "\0",
        /*5*/    "\0",
        /*6*/    "Adv", //ADVERB_START
        /*7*/    "Adv wh", //ADVERB_WH, ADVERB_END
        /*8*/    "Part", //PARTICLE
        /*9*/    "\0",
        /*10*/   "Comp", //COMPLEMENTARIZER
        /*11*/   "Conj", //CONJUCTION
        /*12*/   "\0",
        /*13*/   "I", //INTERJECTION
        /*14*/   "Punct", ///PUNCTUATION
        /*15*/   "Prep", //PREPOSITION
        
        /*16*/   "Det", //DETERMINER_START
        /*17*/   "Det wh",
        /*18*/   "Det GEN wh",
        /*19*/   "Det GEN ref1sg",
        /*20*/   "Det GEN ref2sg",
        /*21*/   "Det GEN ref2nd",
        /*22*/   "Det GEN ref1pl",
        /*23*/   "Det GEN ref3pl",
        /*24*/   "Det GEN ref3sg reffem",
        /*25*/   "Det GEN ref3sg refmasc",
        /*26*/   "Det GEN ref3sg", //DETERMINER_END
        /*27*/   "\0",
        /*28*/   "\0", 
        /*29*/   "\0",
        /*30*/   "\0",
        
        //NOUN
        /*31*/   "N",
        /*32*/   "N 3pl",
        /*33*/   "N 3pl GEN",
        /*34*/   "N 3pl masc",
        /*35*/   "N 3pl GEN masc",
        /*36*/   "N 3sg",
        /*37*/   "N 3sg GEN",
        /*38*/   "N 3sg masc", 
        /*39*/   "N 3sg GEN masc",//NOUN_END
        /*40*/   "\0",
        
        /*41*/   "PropN 3sg", //PROP_NOUN_START,
        /*42*/   "PropN 3sg GEN",
        /*43*/   "PropN 3pl",
        /*44*/   "PropN 3pl GEN",//PROP_NOUN_END 
        /*45*/   "\0",
        
        /*46*/   "V 1sg PAST STR",//VERB_START
        /*47*/   "V 1sg PRES",
        /*48*/   "V 2sg PAST STR",
        /*49*/   "V 2sg PRES",
        /*50*/   "V 3pl PRES",
        /*51*/   "V 3sg PAST STR",
        /*52*/   "V 3sg PRES",
        /*53*/   "V INF",
        /*54*/   "V INF NEG",
        /*55*/   "V NEG PRES",
        /*56*/   "V PAST",
        /*57*/   "V PAST PPART",
        /*58*/   "V PAST STR",
        /*59*/   "V PAST WK",
        /*60*/   "V PPART",
        /*61*/   "V PASSIVE PPART STR",
        /*62*/   "V PPART STR",
        /*63*/   "V PPART WK",
        /*64*/   "V PPART STR to",
        /*65*/   "V PRES",
        /*66*/   "V INDAUX",
        /*67*/   "V PROG",
        /*68*/   "V PROG to",
        /*69*/   "V PAST STR pl",
        /*70*/   "V PRES pl",
        /*71*/   "V NEG PRES",
        /*72*/   "V NEG PRES pl",
        /*73*/   "V 2sg NEG PRES",
        /*74*/   "V 3sg NEG PRES",
        /*75*/   "V NEG PAST STR",
        /*76*/   "V NEG PAST STR pl",
        /*77*/   "V 1sg NEG PAST STR",
        /*78*/   "V 2sg NEG PAST STR",
        /*79*/   "V 3sg NEG PAST STR",
        /*80*/   "V NEG PPART STR",
    /*81*/  "V CONTR INF NEG",
        /*82*/  "V CONTR NEG PRES",
        /*83*/  "V CONTR NEG PRES pl",
        /*84*/  "V 2sg CONTR NEG PRES",
        /*85*/  "V 3sg CONTR NEG PRES",
        /*86*/  "V CONTR NEG PAST STR",
        /*87*/  "V CONTR NEG PPART STR",
        /*88*/  "V 1sg CONTR NEG PAST STR",
        /*89*/  "V 2sg CONTR NEG PAST STR",
        /*90*/  "V 3sg CONTR NEG PAST STR",
        /*91*/  "V CONTR NEG PAST STR pl",
        /*92*/  "V TO",
        /*93*/  "V IND", //VERB_END 
        /*94*/  "\0",
        
        //NVC instances of the inflections
        /*95*/  "NVC 3sg PAST", //NVC_START
        /*96*/  "NVC 3sg PAST wh",
        /*97*/  "NVC 1sg PRES",
        /*98*/  "NVC 1sg PAST",
        /*99*/  "NVC 1pl PRES",
        /*100*/ "NVC 1pl PAST",
        /*101*/ "NVC 2nd PRES",
        /*102*/ "NVC 2nd PAST", 
        /*103*/ "NVC 3sg PRES",
        /*104*/ "NVC 3pl PRES",
        /*105*/ "NVC 3pl PAST",
        /*106*/ "NVC 3sg PRES fem",
        /*107*/ "NVC 3sg PRES masc",
        /*108*/ "NVC 3sg PRES neut",
        /*109*/ "NVC 3sg PRES wh",
        /*110*/ "NVC 3sg PAST fem",
        /*111*/ "NVC 3sg PAST masc",
        /*112*/ "NVC 3pl PRES wh",
        /*113*/ "NVC 1sg INF",
        /*114*/ "NVC 1pl INF",
        /*115*/ "NVC 2nd INF",
        /*116*/ "NVC 3pl INF",
    /*117*/  "NVC 3sg PAST STR neut", //NVC_END
        /*118*/ "\0",
        
        //VVC INSTANCES OF THE INFLECTIONS
        /*119*/ "VVC PRES INF", //VVC_START
    /*120*/  "VVC PAST INF",//VVC_END
    /*121*/  "Pron", //PRONOUN_START
        /*122*/ "Pron 1sg nom",
        /*123*/ "Pron 3pl",
        /*124*/ "Pron 3rd NEG nomacc",
        /*125*/ "Pron 3sg nomacc",
        /*126*/ "Pron 3sg NEG nomacc",
        /*127*/ "Pron 3sg GEN nomacc",
        /*128*/ "Pron GEN ref1sg",
        /*129*/ "Pron GEN ref2nd",
        /*130*/ "Pron GEN ref1pl",
        /*131*/ "Pron GEN ref2sg",
        /*132*/ "Pron GEN ref3pl", //3rd person plural pronoun
        /*133*/ "Pron GEN ref3sg reffem",
        /*134*/ "Pron GEN ref3sg refmasc",
        /*135*/ "Pron GEN ref3sg",
        /*136*/ "Pron 3sg GEN NEG nomacc",
        /*137*/ "Pron 1pl acc",
        /*138*/ "Pron 1sg acc",
        /*139*/ "Pron 2sg acc",
        /*140*/ "Pron 3pl acc",
        /*141*/ "Pron 3sg acc fem",
        /*142*/ "Pron 3sg acc masc",
        /*143*/ "Pron 3sg neut nomacc",
        /*144*/ "Pron 1pl nom",
        /*145*/ "Pron 2sg nom",
        /*146*/ "Pron 3pl nom",
        /*147*/ "Pron 3sg fem nom",
        /*148*/ "Pron 3sg masc nom",
        /*149*/ "Pron 2nd nomacc",
        /*150*/ "Pron 2pl nomacc",
        /*151*/ "Pron 1pl refl",
        /*152*/ "Pron 1sg refl",
        /*153*/ "Pron 2pl refl",
        /*154*/ "Pron 2sg refl",
        /*155*/ "Pron 3pl refl",
        /*156*/ "Pron 3sg refl",
        /*157*/ "Pron 3sg fem refl",
        /*158*/ "Pron 3sg masc refl",
        /*159*/ "Pron 3sg neut refl",
        /*160*/ "Pron 3sg wh",
        /*161*/ "Pron 3sg acc wh",
    /*162*/  "Pron 3sg nom wh",//PRONOUN_END
    /*163*/  "G" //GENITIVE 
    };
    /**
     * Each record is a header of three chars (low byte, high byte with 255 meaning zero,
     * keyword-prefix length with 255 meaning none) followed by the rest of the root, and becomes
     * "root\ttag" in the output, with records rejoined by SEP_CHAR. A string shorter than the
     * header, or a prefix length longer than the keyword, ends in an index exception.
     */
    public static String decode(String keyword, String encString)
    throws MorphException {
        char[] ecArr = encString.toCharArray();
        StringBuilder destBuf = new StringBuilder();
        int offset;
        int idx;
        // The search for the separator starts at offset+3 so that a header char equal to '#' is
        // not taken as the end of the record; "N 3pl masc" has code 35, which is '#'. After each
        // record, offset moves past the separator.
        for(offset = 0; (idx=encString.indexOf(SEP_CHAR,offset+3))!= -1; 
        offset = idx+1) {
            // For example, header chars 67 and 255 give 67 + 0*256 = 67, the index of "V PROG".
            int num1 = ecArr[offset+1] == 255 ? 0 : ecArr[offset+1];
            int num2 = ecArr[offset]+num1*256;
            if(ecArr[offset] < 0 || num2 > END_INFLECTIONS)
                throw new MorphException("Cannot decode: "+keyword+" \t"+encString); 
            // Unless the length is 255, that many leading keyword chars start the root; for
            // example, keyword "ran" with length 1 gives "r".
            if(ecArr[offset+2] != 255) {
                int len = ecArr[offset+2];
                destBuf.append(keyword.substring(0,len));
            }
            // The text between the header and the separator finishes the root, so "r" plus "un"
            // gives "run".
            if((idx-offset-3) > 0)
                destBuf.append(encString.substring(offset+3, idx));
            destBuf.append('\t');
            int infIdx = ecArr[offset]+256*num1;
            destBuf.append(inflections[infIdx]);
            destBuf.append(SEP_CHAR);
        }
        // The last record has no trailing separator, so it is handled here with the same checks;
        // if they fail, control falls through to the detailed exception.
        int num1 = ecArr[offset+1] == 255 ? 0 : ecArr[offset+1];
        int num2 = ecArr[offset]+num1*256;
        if(ecArr[offset] >= 0 && num2 <= END_INFLECTIONS) {
            if(ecArr[offset+2] != 255) {
                int len = ecArr[offset+2];
                destBuf.append(keyword.substring(0,len));
            }
            
            int len = encString.length()-3;
            
            if(len > 0)
                destBuf.append(encString.substring(offset+3));
            destBuf.append('\t');
            int infIdx = ecArr[offset]+256*num1;
            destBuf.append(inflections[infIdx]);
            // Worked example: keyword "running" with the chars 67, 255, 255 and then "run" skips
            // the loop, takes no keyword prefix and gives "run\tV PROG".
            return destBuf.toString();
        }
        StringBuilder buf = new StringBuilder(128);
        buf.append("Cannot decode: ").append(keyword).append(" \t");
        buf.append(encString).append("\nThe code ");
        buf.append((int) ecArr[offset+1]).append(" * 256 + ");
        buf.append((int) ecArr[offset]).append("\n third:");
        buf.append((int) ecArr[offset+3]).append(",The string: ");
        buf.append(encString.substring(offset+4));
        throw new MorphException(buf.toString());
    }
    
    //returns the length of the common prefix of
    //keyword and root word, or 0 if one of them
    //is a prefix of the other.
    public static int findCommonSubstring(String keyWord, String rootWord) {
        int keyLength = keyWord.length();
        int rootLength = rootWord.length();
        int commonLength = (keyLength <= rootLength) ? keyLength : rootLength;
        char[] kcArr = keyWord.toCharArray();
        char[] rcArr = rootWord.toCharArray();
        for(int i=0; i < commonLength; i++) {
            if(kcArr[i] != rcArr[i])
                return i;
        }
        // This point is reached when the shorter word matches the other for its whole length,
        // which includes equal words, an empty word and one word being a prefix of the other. A
        // mismatch at the first char also yields 0. In both cases encode stores the whole root.
        return 0;
    }
    
    //searches the inflections from start to end
    //(inclusive) for the passed string and returns
    //its index, or 0 if it isn't found.
    public static int getInflectionCode(String inflInfo, int start, int end) {
        // start and end must lie within 0..163, or the array access throws. For example, "V PROG"
        // searched over 46..93 returns 67.
        for(int idx=start; idx <= end; idx++) { 
            if(inflections[idx].equals(inflInfo))
                return idx;      
        }
        return 0;
    }
    
    /**
     * Example: keyword "ran" with content "V PAST\trun" gives code 56, so the header is 56, 255,
     * then a prefix length of 1, followed by the text "un".
     */
    public static String encode(String keyword, String contentWord)
    throws MorphException {
        StringBuffer infInfoBuf = new StringBuffer();
        StringBuffer ecBuf = new StringBuffer();
        ecBuf.append('\0');
        ecBuf.append((char) CODE_ZERO);
        
        // Without a tab, split is -1, so rootWord becomes the whole string and substring(0, -1)
        // throws StringIndexOutOfBoundsException.
        int split = contentWord.indexOf('\t');
        String rootWord = contentWord.substring(split+1);
        infInfoBuf.append(contentWord.substring(0, split));
        int code = findInflectionCode(infInfoBuf.toString());
        if(code == 0) { 
            StringBuilder buf = new StringBuilder();
            buf.append("Could not encode inflectional string: ");
            buf.append(rootWord).append(' ').append(infInfoBuf.toString());
            throw new MorphException(buf.toString());
        }
        // findInflectionCode returns at most 163, so the low byte is the code itself and the high
        // byte is always CODE_ZERO, which decode reads back as 0.
        ecBuf.setCharAt(0, (char) (code % 256));
        if(code > 256)
            ecBuf.setCharAt(1, (char) (code / 256));
        else
            ecBuf.setCharAt(1, (char) CODE_ZERO);
        // A shared length of 0 is written as CODE_ZERO, which decode takes as "use no keyword
        // chars".
        int commonLength = findCommonSubstring(keyword, rootWord);
        if(commonLength == 0)
            ecBuf.append((char) CODE_ZERO);
        else
            ecBuf.append((char)commonLength);
        ecBuf.append(rootWord.substring(commonLength));
        return ecBuf.toString();
    }

    /**
     * The first one to four chars pick a group. Single-entry groups return their code directly,
     * without comparing the rest of the tag, and other groups are scanned for an exact match. A
     * result of 0 makes encode throw, and an empty string throws at carr[0].
     */
    public static int findInflectionCode(String inflectionInfo) {
        char[] carr = inflectionInfo.toCharArray();
        switch(carr[0]) {
            case 'A':
                if(carr.length > 1 && carr[1] == 'd')
                    return getInflectionCode(inflectionInfo, ADV_START, ADV_END);
                else
                    return getInflectionCode(inflectionInfo, A_START, A_END);
            // Any tag that starts with 'C' gives COMP if its third char is 'm' and CONJ otherwise.
            case 'C':
                if(carr.length > 2 && carr[2] == 'm')
                    return COMP;
                else
                    return CONJ;   
            case 'D':
                return getInflectionCode(inflectionInfo, D_START, D_END);
            case 'G':
                return GENITIVE;
            case 'I':
                return INTERJ;
            case 'N':
                if(carr.length > 1 && carr[1] == 'V')
                    return getInflectionCode(inflectionInfo, NVC_START, 
                    NVC_END);
                else
                    return getInflectionCode(inflectionInfo, N_START, N_END);
            // The order of checks matters: "Prep" is caught by its third char 'e', "Punct" by 'u'
            // and "Part" by 'a' in second place, and "Pron" by 'n' in fourth place. Anything else,
            // such as "PropN 3sg", scans 41..44.
            case 'P':
                if(carr.length > 2 && carr[2] == 'e')
                    return PREP;
                else
                if(carr.length > 1 && carr[1] == 'u')
                    return PUNCT;
                else
                if(carr.length > 1 && carr[1] == 'a')
                    return PART;
                else
                if(carr.length > 3 && carr[3] == 'n')
                    return getInflectionCode(inflectionInfo, 
                    PRON_START, PRON_END);
                else
                    return getInflectionCode(inflectionInfo, 
                    PROPN_START, PROPN_END);
            case 'V':
                if(carr.length > 1 && carr[1] == 'V')
                    return getInflectionCode(inflectionInfo, VVC_START, 
                    VVC_END);
                else
                    return getInflectionCode(inflectionInfo, V_START, V_END);
            // Any other first char, including lower case, returns 0.
            default:
                return 0;
        }
    }
}
