/*
 * Integer codes for operators and punctuation (1 to 20), the end of a line (100) and no token
 * (5000). Each value is distinct, so codes can be compared with ==.
 */
package dorvefen.util;

public interface DLTokens {
	final static int EQUAL = 1;
	final static int DOLLAR = 2;
	final static int PLUS = 3;
	final static int MINUS = 4;
	final static int DIV = 5;
	final static int STAR = 6;
	final static int PERCENT = 7;
	final static int EXCLAIM = 8; // !
	final static int LEFT_CURLY = 9;
	final static int RIGHT_CURLY = 10;
	final static int LEFT_PAREN = 11; // (
	final static int RIGHT_PAREN = 12; // )
	final static int GT = 13; // >
	final static int LT = 14; // <
	final static int GE = 15; // >=
	final static int LE = 16; // <=
	final static int NE = 17; // !=
	final static int EQUALS = 18; // ==
	final static int COLON = 19; // :
	final static int COMMA = 20; // ,

	final static int EOL = 100;
	final static int NONE = 5000;
}
