package dorvefen.nlp.ie.transducers.fsa;

import gnu.trove.TIntIntHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pattern Compilation Entry Point. 
 */
public class Compiler {

	protected boolean verbose = false;
	
	/**
	 * Compile given regular expression into a Pattern. 
	 */
	public static Pattern compile(String regex, boolean verbose)
	throws Exception {
		Parser p = new Parser(regex, verbose);
		Pattern pattern = p.parse();
		
		return pattern;
	}

	/**
	 * Compile given regular expression into a Pattern, non-verbose.
	 */
	public static Pattern compile(String regex)
	throws Exception {
		return compile(regex, false);
	}

	public static class Parser implements ITokens {
		Lexer lexer;
		Pattern pattern;
		boolean verbose = false;
		
		public Parser(String regex, boolean verbose) {
			lexer = new Lexer(regex);
			pattern = new Pattern();
			this.verbose = verbose;
		}

		public Parser(String regex) {
			this(regex, false);
		}
		
		/**
		 * Entry Point
		 */
		public Pattern parse()
		throws Exception {
			Token tok;
			// Tokens other than '(', a literal or '.' are skipped at top level. A null token from
			// the lexer for an unknown character would throw a NullPointerException here.
			while ((tok = lexer.nextToken()) != Lexer.EOS) {
		        if (tok.tok == LEFT_PAR) {
		        	parseGroup(null);
		        }
		        else if(tok.tok == LITERAL) {
		        	parseSymbol(tok, null);
		        }
		        else if(tok.tok == DOT) {
		        	parseWildcard(tok, null);
		        }
		        if(verbose) {
		        	System.out.println(tok.token);
		        }
			}
			
			if(verbose) {
				System.out.println("Symbols");
				System.out.println(pattern);
			}
			
	        return pattern;
		}
		
		protected void parseWildcard(Token tok, Pattern.GroupSymbol gs)
		throws Exception {
			// lookahead next token
			Token t = lexer.nextToken();
			
	        // if the next token is one of *, ? and + use it
	        // as cardinality, otherwise push it back
	        if(t != Lexer.EOS && (t.tok == STAR || t.tok == QUESTION || t.tok == PLUS)) {
	        	// Always true here, since the enclosing condition already excludes EOS.
	        	if (t != Lexer.EOS) {
	        		Pattern.Symbol s = new Pattern.Symbol(tok.token, WILDCARD, getCardinality(t.tok));	        		
	        		if(gs != null) {
	        			gs.addSymbol(s);
	        		}
	        		else {
	        			pattern.add(s);
	        		}
	        	}
	        }
	        else {
	        	lexer.pushBack(t);
        		Pattern.Symbol s = new Pattern.Symbol(tok.token, WILDCARD);
        		if(gs != null) {
        			gs.addSymbol(s);
        		}
        		else {
        			pattern.add(s);
        		}
	        }
		}
		
		/**
		 * Parses the given token and adds to current Pattern
		 * IF there is a group then adds to gs.
		 * lookback one token and continue. 
		 */
		protected void parseSymbol(Token tok, Pattern.GroupSymbol gs)
		throws Exception {
			
			// lookahead next token
			Token t = lexer.nextToken();
			
	        // if the next token is one of *, ?, + or |
	        // it belongs to this symbol, otherwise push it back
	        if(t != Lexer.EOS && (t.tok == STAR || t.tok == QUESTION || t.tok == PLUS || t.tok == BAR)) {
	        	if (t != Lexer.EOS) {
	        		if(t.tok == BAR) {
	        			// The first operand of a|b|c is wrapped here. parseAlternation then
	        			// consumes the rest of the operands up to the first non-bar token.
	        			Pattern.AlternationSymbol as = new Pattern.AlternationSymbol(ALTERNATION,1);
	        			as.add( new Pattern.Symbol(tok.token, SYMBOL));
		        		if(gs != null) {
		        			gs.addSymbol(as);
		        		}
		        		else {
		        			pattern.add(as);
		        		}
		        		
	        			parseAlternation(as, gs);
	        		}
	        		else {
	        			Pattern.Symbol s = new Pattern.Symbol(tok.token, SYMBOL, getCardinality(t.tok));	        		
		        		if(gs != null) {
		        			gs.addSymbol(s);
		        		}
		        		else {
		        			pattern.add(s);
		        		}
		        			
		        			// If next is '{', then we have a param list type pattern
		        			t = lexer.nextToken();
		        			// A param group may follow a quantified symbol, inside a group or not.
		        			if(t.tok == LEFT_CURLY) {
		        				// extract the param list as a Map
		        				Map<String, String> pgMap = parseParamGroup();
		        				s.setPgMap(pgMap);
		        			}
		        			else {
		        				// return token 
		        				lexer.pushBack(t);
		        			}
	        		}
	        	}
	        }
	        else {
	        	// return token 
	        	lexer.pushBack(t);
	        	Pattern.Symbol s = new Pattern.Symbol(tok.token, SYMBOL);
	        	if(gs != null) {
	        		gs.addSymbol(s);
	        	}
	        	else {
	        		pattern.add(s);
	        	}
	        		
	        		// When there is no quantifier, the lookahead token is already back in the
	        		// queue, so it is popped again here before the map is parsed.
	        		if(t.tok == LEFT_CURLY) {
	        			// pop '{'
	        			t = lexer.nextToken();
	        			// extract the param list as a Map
	        			Map<String, String> pgMap = parseParamGroup();
	        			s.setPgMap(pgMap);
	        		}
	        }
		}
		
		/**
		 * Parses pattern alternation starting
		 * on a bar token '|'.
		 * note: Only singles are asumed for alternation.
		 * TODO: extend alternation to support strings and groups.
		 */
		protected void parseAlternation(Pattern.AlternationSymbol as, Pattern.GroupSymbol parentGS) throws Exception {
			while(true) {
				// assuming literal tokens for alternation
				Token t = lexer.nextToken();
				// Each operand after '|' has to be a single literal. Anything else throws an
				// exception with no message.
				if(t.tok != LITERAL) {
					throw new Exception();
				}
				
				// lookahead for possible former terminating
				// Symbol token.
				Token t2 = lexer.nextToken();

				// if we found *, ? or + token then use it
				// as cardinality for previous token and keep going
				if(t2.tok == STAR || t2.tok == QUESTION || t2.tok == PLUS) {
		    		Pattern.Symbol s = new Pattern.Symbol(t.token, SYMBOL, getCardinality(t2.tok));
		    		as.add(s);
		    		// continue only if another alternative follows
		    		Token t3 = lexer.nextToken();
		    		if(t3.tok != BAR) {
		    			lexer.pushBack(t3);
		    			break;
		    		}
				}
				// if we found another alternation or 
				// end-of-sequence then 
				// wrap-up alternation
				else if(t2 == Lexer.EOS || t2.tok == BAR) {
		    		Pattern.Symbol s = new Pattern.Symbol(t.token, SYMBOL);
		    		as.add(s);
		    		if(t2 == Lexer.EOS) {
		    			break;
		    		}
				}
				// if we found a '(' then look 
				// for a matching ')'
				else if(t2.tok == LEFT_PAR) {
					Pattern.Symbol s = new Pattern.Symbol(t.token, SYMBOL);
					as.add(s);
					parseGroup(parentGS);
					break;
				}
				else {
					lexer.pushBack(t2);
		    		Pattern.Symbol s = new Pattern.Symbol(t.token, SYMBOL);
		    		as.add(s);
		    		break;
				}
			}
		}
		
		/**
		 * Convert token to cardinality.
		 */
		protected int getCardinality(int tok) {
			// The cardinality codes are: 1 for exactly one, 2 for '?', 3 for '*' and 4 for '+'.
			// For example, "NN+" becomes a symbol with cardinality 4.
			if(tok == STAR) {
				return 3;
			}
			else if(tok == QUESTION) {
				return 2;
			}
			else if(tok == PLUS) {
				return 4;
			}
			else {
				return 1;
			}
		}
		
		/**
		 * Parse group starting off a left paren token '('.
		 * If parentGS isn't null, then this belongs to it.
		 */
		protected void parseGroup(Pattern.GroupSymbol parentGS)
		throws Exception {

			// create a new group
			Pattern.GroupSymbol gs = new Pattern.GroupSymbol(GROUP, 1);
			if(parentGS != null) {
				parentGS.addSymbol(gs);
			}
			else {
				pattern.add(gs);			
			}
			
			Token t;
			
			do {
				// look-ahead
				t = lexer.nextToken();
				
				if(t == Lexer.EOS) {
					throw new Exception("Unexpected end of group construct!");
				}
				
				// check if this is an un-capturing group
				if (t.tok == QUESTION) {
					t = lexer.nextToken();
					if ((t == Lexer.EOS)||(t.tok != COLON)) {
						throw new Exception(
							"Invalid noncapturing group definition (?:) :?" +
							t.tok);					
					}
					gs.nonCapturing = true;
				}
				
				if(t.tok == LITERAL) {
					parseSymbol(t, gs);
				}
				else if(t.tok == LEFT_PAR) {
					parseGroup(gs);
				}
				else if(t.tok == DOT) {
					parseWildcard(t, gs);
				}
				
			} while(t.tok != RIGHT_PAR);
			
			// test for group cardinality
			t = lexer.nextToken();
			if(t != Lexer.EOS) { 				
				// '*', '?' and '+' set the group cardinality; any other token but '{' is pushed
				// back.
				if(t.tok != STAR && t.tok != QUESTION && t.tok != PLUS) { 
					if(t.tok == LEFT_CURLY) {
						Map<String, String> pgMap = parseParamGroup();
						gs.setPgMap(pgMap);
					}
					else {
		        		// return token 
		        		lexer.pushBack(t);
					}
				}
				else {
					gs.cardinality = getCardinality(t.tok);
					// try another lookahead
					t = lexer.nextToken();
	    			// After a group quantifier, EOS has a null token but a tok of -1, so this
	    			// comparison still works safely.
	    			if(t.tok == LEFT_CURLY) {
	    				Map<String, String> pgMap = parseParamGroup();
	    				gs.setPgMap(pgMap);
	    			}
	    			else {
	    				// return token 
	    				lexer.pushBack(t);
	    			}
				}
			}
		}

		/**
		* Parse a key-value parameter map after the starting
		* '{' has been seen. terminating map definition requires
		* a '}'. Each key is also separated from correseponding
		* value with a ':'. Map is adorned with leading and trailing
		* '{' and '}' respectively. Example is: {tag:NN; token:.*}
		* NOTE: caller must pop '{' out of lexer.
		*/
		protected Map<String, String> parseParamGroup()
		throws Exception {
			// create return value
			Map<String, String> map = new HashMap<String, String>(7);
			
			Token t;
			do {
				// look-ahead
				t = lexer.nextToken();
				
				if(t == Lexer.EOS) {
					throw new Exception("Unexpected end of param group expression!");
				}
				
				if(t.tok == RIGHT_CURLY) {
					return map;
				}
				
				if(t.tok != LITERAL) {
					throw new Exception("Unexpected token \'" + t.token + " in param group!");
				}
				
				String name =  t.token;
				
				// look ahead and see if a ':' follows
				t = lexer.nextToken();
				
				if(t == Lexer.EOS) {
					throw new Exception("Unexpected end of param group parameter!");
				}
				
				if(t.tok != COLON) {
					throw new Exception("A ':' is expected after " + name + "!");
				}
				
				// look ahead and see if we found a parameter literal
				t = lexer.nextToken();
				
				if(t == Lexer.EOS) {
					throw new Exception("Unexpected end of param group parameter!");
				}
				
				if(t.tok == LITERAL) {
					// put to map
					map.put(name, t.token);
				}
				else {
					throw new Exception("A literal is expected after ':'!");
				}
				
				t = lexer.nextToken();
			} while (t != null && t.tok != RIGHT_CURLY);
			
			return map;
		}
	}
	
	/**
	 * Lexes given NC-RegularExpression
	 */
	public static class Lexer implements ITokens {

		CharSequence cs;
		int idx = 0;
		int len;
		Token curTok;
		List<Token> queue = new ArrayList<Token>(5);
		String tokStr;
		
		/**
		 * EOS is one shared instance, so callers compare against it by reference.
		 */
		public static final Token EOS = new Token(-1,null);
		
		char[] specialChars = new char[] { '$', '^', '-', '+', '*', '.', '?',
				'(', ')', '[', ']', ',', ':', ';', '!', '"', '\'', '/', '=', 
				'<', '>', '%', '&', '#', '@', '|', '{', '}' };
		
		int[] scCodes = new int[] { DOLLAR, CARET, MINUS, PLUS, STAR, DOT, 
				QUESTION, LEFT_PAR, RIGHT_PAR, LEFT_BRK, RIGHT_BRK,
				COMMA, COLON, SEMICOLON, EXCLAMATION, DOUBLE_QUOTE, 
				SINGLE_QUOTE, SLASH, EQUALS, LESS, GREATER, PERCENT, 
				AMPERSAND, POUND, AT_SIGN, BAR, LEFT_CURLY, RIGHT_CURLY };
		
		TIntIntHashMap scMap = new TIntIntHashMap();
		
		public Lexer(CharSequence cs) {
			this.cs = cs;
			this.len = cs.length();
			
			for(int i = 0; i < specialChars.length; i++) {
				scMap.put(specialChars[i], scCodes[i]);
			}
		}
		
		/**
		 * Return next token on stream.
		 */
		public Token nextToken() {
			// Pushed-back tokens are returned first, in the order they were pushed (FIFO).
			if(!queue.isEmpty()) {
				return queue.remove(0);
			}
			else if(idx >= len) {
				return EOS; 
			}
			else {
				// get current character
				char c = cs.charAt(idx);
				
				// consumed whitespace
				while(Character.isWhitespace(c) && idx < len) {
					idx++;
					if(idx < len) {
						c = cs.charAt(idx);
					}
				}
				

				if(idx >= len) {
					return EOS;
				}
				
				int scTok = isSpecialChar(c);
				// special character?
				if(scTok > 0) {
					idx++;
					tokStr = String.valueOf(c);
					curTok = new Token(scTok, tokStr);
					return curTok;
				}
				else if(Character.isLetterOrDigit(c)) {
					tokStr = getLiteral();
					curTok = new Token(LITERAL, tokStr);
					return curTok;
				}
				else {
					idx++;
					// Characters that are neither special nor alphanumeric are consumed and
					// returned as null, not as a token.
					return null;
				}
			}
		}
		
		public void pushBack(Token t) {
			queue.add(t);
		}
		
		/**
		 * Return the token code of c if 
		 * it's a special character, 0 otherwise.
		 */
		int isSpecialChar(char c) {
			return scMap.get(c);
		}
		
		/**
		 * get alpha+digit literal.
		 */
		String getLiteral() {
			StringBuilder sb = new StringBuilder();
			int literalLen = 0;
			
			// get next literal
			char c = cs.charAt(idx);
			// A backslash is not in the special-char table, so the literal runs on through
			// escapes. "\x" adds x to the literal, but \d, \w and \s stop it.
			while(!(idx >= len ||
					Character.isWhitespace(c) ||
					(isSpecialChar(c) != 0 && c != '\\'))) {
				if(c == '\\') {
					if(idx + 1 >= len) {
						break;
					}
					
					// lookahead and check
					// for \w, \d, \s 
					char c1 = cs.charAt(idx + 1);
					
					if(c1 == 'd' || c1 == 'w' || c1 == 's') {
						break;
					}
					// keep going
					sb.append(c1);
					idx += 2;
					literalLen++;
				}
				else {
					// From the second character on, a following '?', '+' or '*' ends the literal,
					// so "NN+" lexes as "NN" followed by '+'.
					if(literalLen > 0 && idx + 1 < len &&
					   (cs.charAt(idx + 1) == '?' || 
						cs.charAt(idx + 1) == '+' || 
						cs.charAt(idx + 1) == '*')) {
						sb.append(c);
						idx++;
						literalLen++;
						break;
					}
					// keep going
					sb.append(c);
					idx++;
					literalLen++;	
				}
				if(idx < len) {
					c = cs.charAt(idx);
				}
			}
			
			return sb.toString();	
		}

		public String getTokStr() {
			return tokStr;
		}
	}
	
	public static class Token {
		int tok;
		String token;
		
		public Token(int tok, String token) {
			this.tok = tok;
			this.token = token;
		}
	}
	
	public static void main(String[] args) 
	throws Exception {
		String re = ".+ association|associations between NP{lemmanize:true;} of NP (and|or NP)*{lemmanize:true; } and NP";
		re = "(NN+) production|productions by (NP)";
		
		Parser p = new Parser(re, true);
		
		p.parse();
	}
}
