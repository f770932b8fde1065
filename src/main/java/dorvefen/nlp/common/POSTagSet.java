package dorvefen.nlp.common;

/**
 * Codes of the Penn Treebank part-of-speech tags: the 1-based position of each tag in the Penn
 * Treebank tag list, plus AUX (the Charniak parser's auxiliary verb tag). These are the numbers
 * that TagSetUtils.getPOSTagCode returns.
 */
public interface POSTagSet {
	/**
	 * Codes start at 1, so no tag has code 0.
	 */
	int CC = 1;
	int CD = 2;
	int DT = 3;
	int EX = 4;
	int FW = 5;
	int IN = 6;
	int JJ = 7;
	int JJR = 8;
	int JJS = 9;
	int LS = 10;
	int MD = 11;
	int NN = 12;
	int NNS = 13;
	int NNP = 14;
	int NNPS = 15;
	int PDT = 16;
	int POS = 17;
	int PRP = 18;
	int PRP$ = 19;
	int RB = 20;
	int RBR = 21;
	int RBS = 22;
	int RP = 23;
	int SYM = 24;
	int TO = 25;
	int UH = 26;
	int VB = 27;
	int VBD = 28;
	int VBG = 29;
	int VBN = 30;
	int VBP = 31;
	int VBZ = 32;
	int WDT = 33;
	int WP = 34;
	int WP$ = 35;
	int WRB = 36;
	/** # */
	int POUND = 37;
	/** $ */
	int DOLLAR = 38;
	/** . ? ! */
	int PERIOD = 39;
	/** , */
	int COMMA = 40;
	/** : ; ... -- */
	int COLON = 41;
	/** ( -LRB- */
	int LEFT_BRACKET = 42;
	/** ) -RRB- */
	int RIGHT_BRACKET = 43;
	/** " */
	int STRAIGHT_DOUBLE_QUOTE = 44;
	/** ` */
	int LEFT_SINGLE_QUOTE = 45;
	/** `` */
	int LEFT_DOUBLE_QUOTE = 46;
	/** ' */
	int RIGHT_SINGLE_QUOTE = 47;
	/** '' */
	int RIGHT_DOUBLE_QUOTE = 48;

	/**
	 * No tag has code 49 and AUX takes 50, so an array indexed by these codes needs 51 slots, with
	 * slots 0 and 49 unused.
	 */
	int AUX = 50;
}
