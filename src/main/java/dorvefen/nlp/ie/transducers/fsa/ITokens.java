package dorvefen.nlp.ie.transducers.fsa;

/**
 * NL Tokens:
 * 		NP: noun phrase chunk
 * 		VP: verb phrase chunk
 * 		PP: prep phrase chunk
 * 		ADJP: adjective phrase chunk
 * 		ADVP: adverb phrase chunk
 * 		CONJP: conjunction phrase
 * 		
 * Special characters, e.g.:
 * 		STAR:     *
 * 		PLUS:     +
 * 		MINUS     -
 * 		QUESTION: ?
 * 		CARET:    ^
 * 		DOLLAR:   $
 * 		DOT:      .	
 */
public interface ITokens {

	// the NL tokens
	int NP = 1;
	int VP = 2;
	int PP = 3;
	int ADJP = 4;
	int ADVP = 5;
	int CONJP = 6;
	
	// gate operators
	int AND = 100;
	int OR = 101;
	
	// special character tokens
	int STAR = 200;
	int PLUS = 201;
	int MINUS = 202;
	int LEFT_PAR = 203;
	int RIGHT_PAR = 204;
	int LEFT_BRK = 205;
	int RIGHT_BRK = 206;
	int CARET = 207;
	int DOLLAR = 208;
	int DOT = 209;
	int WS = 210;
	int LETTER = 211;
	int DIGIT = 212;
	int BACK_SLASH = 213;
	int QUESTION = 214;
	int BAR = 215;
	int COMMA = 216;
	int COLON = 217;
	int SEMICOLON = 218;
	int EXCLAMATION = 219;
	int EQUALS = 220;
	int GREATER = 221;
	int LESS = 222;
	int AMPERSAND = 223;
	int PERCENT = 224;	
	int SINGLE_QUOTE = 225;	
	int DOUBLE_QUOTE = 226;	
	int SLASH = 227;
	int POUND = 228;
	int AT_SIGN = 229;
	int LEFT_CURLY = 230;
	int RIGHT_CURLY = 231;
	
	
	int LITERAL = 250;
	
	/* Pattern symbol types */
	int SYMBOL = 500;
	int GROUP = 501;
	int ALTERNATION = 502;
	int WILDCARD = 503;
}
