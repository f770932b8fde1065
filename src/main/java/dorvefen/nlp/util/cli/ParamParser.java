/*
 * Parses a parameter-grid string such as c={0.1,1} g={2} into a map from each parameter name to
 * its list of values. The constructor sets up a StreamTokenizer that returns numbers as doubles
 * and '=', '{', '}' and ',' as single-character tokens. parse consumes those tokens under two
 * flags, afterParam and inList, and getParamGridMap exposes the filled map, so parse must run
 * first.
 */
package dorvefen.nlp.util.cli;

import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A simple parser for command-line program options.
 * 
 */
public class ParamParser {
	
	protected Map<String,List<Double>> paramGridMap = new HashMap<String,List<Double>>(7);
	StreamTokenizer stok;
	// set of valid parameter names
	Set<String> validParamSet;
	
	public ParamParser(String toBeParsed,Set<String> validParamSet) {
		this.validParamSet = validParamSet;
		stok = new StreamTokenizer(new StringReader(toBeParsed));
		stok.ordinaryChar('=');
		stok.ordinaryChar('{');
		stok.ordinaryChar('}');
		stok.ordinaryChar(',');
		stok.parseNumbers();
		stok.whitespaceChars(' ',' ');
		stok.whitespaceChars('\t','\t');
		stok.whitespaceChars('\n','\n');
		stok.whitespaceChars('\r','\r');		
		stok.eolIsSignificant(false);
	}
	
	public void parse() throws Exception {
		int tokCode = - 1;
		boolean  afterParam = false; // expecting the '='
		boolean inList = false; // inside parameter List
		String curParam = null;
		
		// Trace of c={0.1,1}: the word c gets a fresh empty list and sets afterParam; '=' must be
		// followed at once by '{', which sets inList; 0.1 and 1.0 are appended; '}' clears both
		// flags. Unknown or repeated names throw.
		while ((tokCode = stok.nextToken()) != StreamTokenizer.TT_EOF ) {
			if (tokCode == StreamTokenizer.TT_WORD) {
				String tok = stok.sval;
				if (! validParamSet.contains(tok)) 
					  throw new Exception("Unrecognized parameter:"+tok);
				List<Double> posValues = paramGridMap.get(tok);
				if (posValues != null) 
					  throw new Exception("Duplicate definition of parameter:"+tok);
				posValues =  new ArrayList<Double>(5);
				paramGridMap.put(tok,posValues);
				afterParam =true;
				curParam = tok;
				
			} else if (tokCode == StreamTokenizer.TT_NUMBER) {
				// A number is accepted only between '{' and '}', so a value written after the
				// closing brace is a syntax error.
				if (! inList || curParam == null)
					 throw new Exception("Syntax error before "+ stok.nval);
				List<Double> posValues = paramGridMap.get(curParam);
				posValues.add(stok.nval);
				 
			} else if (! afterParam)
				throw new Exception("Syntax error before " +((char) stok.ttype));
			else if (stok.ttype == '=') 
				    if ((tokCode = stok.nextToken()) == '{') inList = true;
			        else throw new Exception("Syntax error before " +((char) stok.ttype));
			else if (stok.ttype == '}') { inList = false; afterParam = false; }
			else if (stok.ttype == ',') {
				// Commas are only separators inside braces; because numbers need no comma, {1 2}
				// also gives [1.0, 2.0].
				if (! inList) throw new Exception("Unexpected token:"+((char) stok.ttype));
			} else throw new Exception("Unrecognized token :" +((char) stok.ttype));
		}
		
	}
	
	/**
	 * Returns the field itself, so callers see and can change the parser's own map.
	 */
	public Map<String,List<Double>> getParamGridMap() { return paramGridMap; }
	

}
