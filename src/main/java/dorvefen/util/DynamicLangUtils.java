/*
 * Parses a small brace-delimited key/value notation into a string map, using a tokenizer built on
 * StreamTokenizer that also recognises one- and two-character operators. Tokenizer turns
 * characters into Symbol objects. Bare words, which include digits and dots, become Identifier;
 * single-quoted text becomes StrSymbol; listed punctuation becomes SpecialToken from a static
 * table shared by all instances. toMap pulls these symbols in order and checks the key, colon,
 * value, separator pattern.
 */
package dorvefen.util;

import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DynamicLangUtils
{
  static {
    // Makes sure the shared symbol table is filled on class load, before any Tokenizer can call
    // nextToken.
    Tokenizer.prepSymbolMap();
  }

  protected DynamicLangUtils()
  {
  }

  /**
   * Only text between "{" and "}" is read; tokens outside braces are skipped. For example, "{a:'x
   * y', b:2}" gives a → "x y" and b → "2". All values stay strings, a repeated key keeps its last
   * value, and "{}" gives an empty map.
   */
  public static Map<String, String> toMap( String mapDef) throws Exception
  {
    DynamicLangUtils.Tokenizer tokenizer = new DynamicLangUtils.Tokenizer( mapDef );
    Symbol s = null;
    Map<String, String> map = new HashMap<String, String>( 37 );
    while( (s = tokenizer.nextToken() ) !=null  ) {
      if ( "{".equals( s.getName())) {
        s = tokenizer.nextToken();
        // Braces are matched by getName, which quoted strings leave null, so a quoted '}' is taken
        // as a key or value, not a close.
        while( !"}".equals( s.getName())) {
          String key = s.getValueAsStr();
          s = tokenizer.nextToken();
          Assertion.assertTrue( s.getValueAsStr().equals( ":" ));
          s = tokenizer.nextToken();
          String value = s.getValueAsStr();
          map.put( key, value );
          s = tokenizer.nextToken();
          if ( s == null ) {
            throw new Exception( "Unexpected end of map definition!" );
          }
          String tok = s.getValueAsStr();
          Assertion.assertTrue( tok.equals( ",") ||  tok.equals( "}"));
          if ( tok.equals( "}")) {
            break;
          }
          s = tokenizer.nextToken();
        }
      }
    }

    return map;
  }
  

  public static class Tokenizer implements DLTokens
  {
    protected StreamTokenizer stok;
    /**
     * Pushed-back symbols come out before new input, in the order they were pushed, since
     * nextToken removes index 0.
     */
    protected List<Symbol> pbSymbols = new ArrayList<Symbol>( 10 );
    /**
     * Static and shared by all Tokenizer instances; each prepSymbolMap call puts fresh
     * SpecialToken objects under the same keys.
     */
    protected static Map<String, SpecialToken> symbolMap = new HashMap<String, SpecialToken>();

    static {
      // Fills the symbol table when Tokenizer itself is loaded, even if it is used directly.
      prepSymbolMap();
    }

    public static void prepSymbolMap()
    {
      String[] spStrArr = { 
                            "$",
                            "=",
                            "+",
                            "-",
                            "/",
                            "*",
                            "%",
                            "!",
                            "{",
                            "}",
                            "(",
                            ")",
                            ">",
                            "<",
                            "<=",
                            ">=",
                            "!=",
                            "==",
                            ":",
                            ","
      };
    
      // token types, in the same order as spStrArr
      int[]  toks = {
                     2,
                     1,
                     3,
                     4,
                     5,
                     6,
                     7,
                     8,
                     9,
                     10,
                     11,
                     12,
                     13,
                     14,
                     16,
                     15,
                     17,
                     18,
                     19,
                     20
      };

      // Pairs each string with the type at the same index, so both arrays must keep equal length
      // and order.
      for( int i = 0; i < spStrArr.length; i++ ) {
        symbolMap.put( spStrArr[i], new SpecialToken( toks[i], spStrArr[i] ));
      }

    }

    public Tokenizer( String script )
    {
      stok = new StreamTokenizer( new StringReader( script ) );
      initialize();
    }
    protected void initialize()
    {
      // resetSyntax makes every character ordinary, so only the characters set below are special.
      // A newline or a double quote is neither whitespace nor in the symbol table, so nextToken
      // throws on it.
      stok.resetSyntax();
      stok.eolIsSignificant( false );
      stok.whitespaceChars( ' ', ' ' );
      stok.whitespaceChars( '\t', '\t' );
      stok.wordChars( 'a', 'z' );
      stok.wordChars( 'A', 'Z' );
      stok.wordChars( '_', '_' );
      stok.quoteChar( '\'' );
      // With digits and '.' as word characters and number parsing cleared, 1.345 arrives as one
      // word, not as a number.
      stok.wordChars( '.', '.' );
      stok.wordChars( '0', '9' );
      stok.ordinaryChar( '=' );	
      stok.ordinaryChar( '$' );	
      stok.ordinaryChar( '+' );	
      stok.ordinaryChar( '-' );	
      stok.ordinaryChar( '/' );	
      stok.ordinaryChar( '*' );	
      stok.ordinaryChar( '%' );	
      stok.ordinaryChar( '!' );	
      stok.ordinaryChar( '{' );	
      stok.ordinaryChar( '}' );	
      stok.ordinaryChar( '(' );	
      stok.ordinaryChar( ')' );	
      stok.ordinaryChar( '>' );	
      stok.ordinaryChar( '<' );	
      stok.ordinaryChar( ':' );	
      stok.ordinaryChar( ',' );	
    }

    public void pushBack( Symbol sym )
    {
      pbSymbols.add( sym );
    }

    public Symbol nextToken() throws Exception
    {
      if ( !pbSymbols.isEmpty() ) {
        Symbol sym = pbSymbols.remove( 0 );
        return sym;
      }

      int tok = stok.nextToken();
      if ( tok == StreamTokenizer.TT_EOF ) {
        return null;
      }
      else if ( tok == StreamTokenizer.TT_EOL ) {
        return new SpecialToken( 100, "EOL" );
      }
      else if ( tok == StreamTokenizer.TT_WORD ) {
        return new Identifier ( stok.sval );
      }
      else if ( tok == '\'' ) {
        return new StrSymbol( stok.sval );
      }
      else if ( symbolMap.containsKey( new String( new char[]{((char) stok.ttype )})) ) {
        String s = new String( new char[]{(char)stok.ttype} );
        SpecialToken st =  (SpecialToken) symbolMap.get( s );

        // '>', '<', '=' and '!' may be followed by '=' to form a two-character operator
        if ( ( st.type == 13 )
             ||( st.type == 14 )
             ||( st.type == 1 )
             ||( st.type == 8 )
             ) {
          // Reads one more character; if it is not '=', StreamTokenizer's pushBack replays it on
          // the next call. Thus ">=" yields the type 15 symbol, while "> x" yields '>' and then x.
          tok = stok.nextToken();
          if ( tok == '=' ) {
            s = s + "=";
            return (Symbol) symbolMap.get( s );
          }
          else {
            stok.pushBack();
          }
        }

        return st;
      }
      
      // Any other ordinary character, such as ';' or a newline, ends tokenizing with an exception.
      throw new Exception( "Unknown token: " + (char)stok.ttype );
    }

   
  }// End of class Tokenizer

  public static abstract class Symbol
  {
    String name;

    public Symbol( String name )
    {
      this.name = name;
    }
    
    public String getName()
    {
      return name;
    }

    public abstract String getValueAsStr();
  }

  public static class Identifier extends Symbol
  {
    public Identifier( String name )
    {
      super( name );
    }
    public String getValueAsStr()
    {
      return name;
    }
  }

  public static class IntSymbol extends Symbol
  {
    protected int value;

    public IntSymbol( int value )
    {
      // Numeric and quoted symbols carry no name, so getName returns null for them.
      super( null );
      this.value = value;
    }
 
    public int getValue()
    {
      return value;
    }

    public String getValueAsStr()
    {
      return String.valueOf( value );
    }
  }

  public static class StrSymbol extends Symbol
  {
    protected String value;
    public StrSymbol( String value )
    {
      super( null );
      this.value = value;
    }
 
    public String getValue()
    {
      return value;
    }

    public String getValueAsStr()
    {
      return value;
    }

  }

  public static class SpecialToken extends Symbol
  {
    int type;
    public SpecialToken( int type, String name )
    {
      super( name );
      this.type = type;
    }
   
    public String getValueAsStr()
    {
      return name;
    }
  }

 
  /**
   * Parses a sample definition that mixes quoted and bare keys, colons inside quotes, and spaces
   * around separators, then prints each entry.
   */
  public static void main( String[] args ) throws Exception
  {

    Map<String, String> map = DynamicLangUtils.toMap( "{'a:i':1,'b:i':2, 'c:b':true, d:'just:test','e:f' : 1.345, f: 'this is an another test'}" );
    
    for( String key: map.keySet() ) {
      System.out.println( key + " => " + map.get( key ));
    }

  }
}
