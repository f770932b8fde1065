/*
 * Index ranges and single indexes into Coding's inflection table, plus header and separator chars
 * shared by encode and decode.
 */
package dorvefen.nlp.morph;

public interface InflectionCodes {
    
    int A_START = 1;
    int A_END = 3;
    int ADV_START = 6;
    int ADV_END = 7;
    int PART = 8;
    int COMP = 10;
    int CONJ = 11;
    int INTERJ = 13;
    int PUNCT = 14;
    int PREP = 15;
    int D_START = 16;
    int D_END = 26;
    
    int N_START = 31;
    int N_END = 39;
    int PROPN_START = 41;
    int PROPN_END = 44;
    int V_START = 46;
    int V_END = 93;
    int NVC_START = 95;
    int NVC_END = 117;
    int VVC_START = 119;
    int VVC_END = 120;
    int PRON_START = 121;
    int PRON_END = 162;
    int GENITIVE = 163;
    int END_INFLECTIONS = 163;
    
    /**
     * Marks a zero byte in an encoded header.
     */
    int CODE_ZERO = 255;
    
    char SEP_CHAR = '#';
    
}
