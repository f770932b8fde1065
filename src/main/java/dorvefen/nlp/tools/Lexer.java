package dorvefen.nlp.tools;

import dorvefen.nlp.util.AcronymTrieLookupManager;
import dorvefen.util.NumberUtils;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Lexer {
  StreamTokenizer stok;
  int curTType=-1;
  List<TokenInfo> tokQueue = new ArrayList<TokenInfo>();
  int pushPos = 0;
  TokenInfo curTI;
  boolean isDotEOS = false;
  AcronymTrieLookupManager atm;
 
  public static final int EOS=-100;
  public static final int ACRONYM=-1000;
  
  
  static class TokenInfo {
    int tokCode;
    String tokValue;
    int ttype;
    
    public TokenInfo(int code, String value) {
      tokCode = code; 
      tokValue = value;
    }
    
    public String getTokValueAsString() {
      if (tokValue != null)
        return tokValue;
      else
        return String.valueOf((char)ttype);
    }
    
    public String toString() {
      StringBuffer buf = new StringBuffer();
      buf.append("TokenInfo::[");
      buf.append("tokValue=").append(tokValue);
      buf.append(",tokCode=").append(tokCode);
      buf.append(']');
      return buf.toString();
    }
  }
  
  public Lexer( String doc) { 
    this(doc,null);
  }

  public Lexer( String doc, AcronymTrieLookupManager atm) {
    this.atm = atm;
    stok = new StreamTokenizer( new StringReader(doc));
    stok.resetSyntax();
    stok.slashSlashComments(false);
    stok.wordChars( 'a', 'z');
    stok.wordChars( 'A', 'Z');
    stok.wordChars( '0', '9');
    stok.ordinaryChar( '"');
    stok.ordinaryChar( '\'');
    stok.ordinaryChar( '.');
    stok.ordinaryChar( '?');
    stok.ordinaryChar( ':');
    stok.ordinaryChar( '!');
    stok.ordinaryChar( ' ');
    stok.ordinaryChar( '\u0009');
    stok.ordinaryChar( '\n');
    stok.ordinaryChar( '=');
    stok.ordinaryChar( '>');
    stok.ordinaryChar( '<');
    stok.lowerCaseMode(false);
  }
  
  void pushBack( TokenInfo ti) {
    tokQueue.add( pushPos++, ti);
  }
  
  TokenInfo getNextTI() throws IOException {
    pushPos = 0;
    if (tokQueue.isEmpty()) {
      int tok=stok.nextToken();
      String tokValue=null;
      if (stok.sval != null) {
        tokValue=stok.sval;
      }
      TokenInfo ti = new TokenInfo(tok, tokValue);
      ti.ttype = stok.ttype;
      return ti;
    } else {
      TokenInfo ti = tokQueue.remove( 0);
      return ti;
    }
  }
  
  protected TokenInfo prepDecNumber( TokenInfo ti) throws IOException {
    if (NumberUtils.isAllNumbers( ti.tokValue)) {
      StringBuilder buf = new StringBuilder();
      buf.append( ti.tokValue);
      TokenInfo ti2 = getNextTI();
      int tok = ti2.tokCode;
      if (tok == '.') {
        buf.append('.');
        TokenInfo ti3 = getNextTI();
        if (NumberUtils.startsWithNumbers( ti3.tokValue)) {
          // ignore EOS before the number is appended
          buf.append( ti3.tokValue);
          return new TokenInfo( StreamTokenizer.TT_NUMBER, buf.toString());
        } else {
          pushBack( ti2);
          pushBack( ti3);
          isDotEOS=true;
          ti.tokCode=StreamTokenizer.TT_NUMBER;
          return ti;
        }
      } else {
        pushBack( ti2);
        ti.tokCode=StreamTokenizer.TT_NUMBER;
        return ti;
      }
    }
      
    return ti;
  }

  protected TokenInfo prepAcronym( TokenInfo ti) throws IOException {
    StringBuffer buf = new StringBuffer( ti.tokValue);
    TokenInfo lti = null;
    List<TokenInfo> seenTIList = new ArrayList<TokenInfo>(2);
    do {
      lti = getNextTI();
      if (lti.tokCode == -1) {
        pushBackAll( seenTIList);
        return ti;
      }
      buf.append( lti.getTokValueAsString());
      seenTIList.add( lti);
      String s = buf.toString();
      if (!this.atm.startsWith(s)) {
        pushBackAll( seenTIList);
        return ti;
      } else {
        if (this.atm.isInLexicon(s)) {
          // check for a case of 'et al' followed by a parenthesis, a number
          // or a lowercase word; in that case 'et al.' is not a fullstop
          if (s.endsWith( ".")) {
            TokenInfo ti2 = getNextTI();
            int tok2 = ti2.tokCode;
            if (tok2 == ' ' || tok2 == '\u0009' || tok2 == '\n' || tok2 == -1) {
              if (s.equals( "et al.")) {
                TokenInfo ti3 = getNextTI();
                int tok3 = ti3.tokCode;
                if (!NumberUtils.isAllNumbers( ti3.tokValue) && tok3 != '(' && tok3 != '[' && 
                   (!(tok3 == -3 && !Character.isUpperCase( ti3.tokValue.charAt(0))))) {
                    // a valid EOS where it is followed by another sentence
                    // has it fullstop
                  pushBack( lti);
                  pushBack( ti2);
                  pushBack(ti3);
                  return new TokenInfo( ACRONYM, "et al");
                } else {
                  // found a case of 'et al' followed by a number or parenthesis
                  pushBack( ti2);
                  pushBack(ti3);
                  return new TokenInfo( ACRONYM, s);
                }
              } else {
                pushBackAll( seenTIList);
                pushBack( ti2);
                return ti;
              }
            } else {
              pushBack( ti2);
            }
          } // if (s.endsWith( "."))
          
          return new TokenInfo( ACRONYM, s);
        }
      }
    } while( lti.tokCode != -1);
    return null;
  }
  
  protected void pushBackAll( List<TokenInfo> seenTIList) {
    Iterator<TokenInfo> iter = seenTIList.iterator();
    while( iter.hasNext()) {
      TokenInfo ti =  iter.next();
      pushBack( ti);
    }
  }
  
  public int getNextToken() throws IOException {
    TokenInfo ti=getNextTI();
    int tok=ti.tokCode;
    curTType=-1;
    this.curTI=ti;
    
    if (tok==StreamTokenizer.TT_WORD) {
      curTI=prepDecNumber( ti);
      if (atm != null && curTI.tokCode == StreamTokenizer.TT_WORD
          && atm.startsWith( curTI.tokValue)) {
        // check for case of acronym and process accordingly
        curTI = prepAcronym( ti);
      }
      return curTI.tokCode;
    } else if (tok == '.' || tok=='?' || tok==':' || tok=='!') {
      curTType=ti.ttype;
      
      if (tok=='.' && isDotEOS) {
        isDotEOS=false;
        return EOS;
      }
      
      TokenInfo ti2 = getNextTI();
        int tok2=ti2.tokCode;
      if (tok2 == ' ' || tok2 == '\u0009' || tok2=='\n' || tok2 == -1) {
        // yes, it is an EOS case
        pushBack( ti2);
        // if was a fullstop the next call should treat
        // the following token as the first of the new sentence
        return EOS;
      } else if (tok == '.' && notLikeAnAcronym( ti2.tokValue) ) {
        pushBack( ti2);
        return EOS;
      } else {
        curTType=-1;
        pushBack( ti2);
        return tok;
      }
      
    } else {
      return tok;
    }
  }
  
  // check if the given token can be thought of as an acronym.
  // heuristics are used based on capitalization. a real ner and context would be
  // helpful too.
  protected boolean notLikeAnAcronym( String tok) {
    if (tok == null)
      return false;
    boolean isFirstLetterCapital = Character.isUpperCase( tok.charAt(0));
    boolean isAllCapital = true;
    char[] carr = tok.toCharArray();
    for (int i = 1; i < carr.length; i++) {
      if (!Character.isUpperCase(carr[i])) {
        isAllCapital = false;
        break;
      }
    }
    return isFirstLetterCapital && !isAllCapital && tok.length() > 3;
  }
  
  public String getTokenValue() {
    if (curTI.tokValue != null)
      return curTI.tokValue;
    if (curTType != -1)
      return new String( new char[] {(char)curTType});
    else
      return new String( new char[] {(char)curTI.ttype});
  }
}
