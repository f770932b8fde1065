/*
 * Gives each Penn Treebank non-terminal label an int code from 101 to 125, one apart in
 * declaration order; staying above 100 keeps them apart from the small tag codes that
 * HeadWordDeterminer's rule lists mix in beside them.
 */
package dorvefen.nlp.common;

/**
 *  Defines constants representing the syntactic labels of Penn Treebank format.
 */
public interface PTB2SyntacticLabelSet {

    //=================================================
    // non-terminal labels
    //=================================================

    int S = 101;

    int SBAR = 102;

    int SBARQ = 103;

    int SINV = 104;

    int SQ = 105;

    int ADJP = 106;

    int ADVP = 107;

    int CONJP = 108;

    int FRAG = 109;

    int INTJ = 110;

    int LST = 111;

    int NAC = 112;

    int NP = 113;

    int NX = 114;

    int PP = 115;

    int PRN = 116;

    int PRT = 117;

    int QP = 118;

    int RRC = 119;

    int UCP = 120;

    int VP = 121;

    int WHADJP = 122;

    int WHADVP = 123;

    int WHNP = 124;

    int WHPP = 125;


}
