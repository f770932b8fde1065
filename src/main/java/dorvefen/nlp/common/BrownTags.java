/*
 * Integer codes for part-of-speech tags, grouped by range: nouns 1 to 4, adjectives 10 to 12,
 * function words in the 20s, adverbs in the 30s, wh-words in the 40s, and verbs 60 to 65. Other
 * tags run from 70 to 100, CD, CC and TO sit in the thousands, and punctuation and symbols start
 * at 2000.
 */
package dorvefen.nlp.common;

/**
 * Utility constants for Brown part-of-speech tag set (based on Brown corpus)
 * 
 */
public interface BrownTags {

  int NN = 1;
  int NNP = 2;
  int NNS = 3;
  int NNPS = 4;
  int JJ = 10;
  int JJS = 11;
  int JJR = 12;
  int CD = 1000;
  int IN = 20;
  int DT = 21;
  int PRP$ = 22;
  int PRP = 23;
  int CC = 1010;
  int TO = 1020;
  int RB = 30;
  int RBR = 31;
  int RP = 32;
  int RBS = 32;
  int EX = 35;
  int WDT = 40;
  int WP = 41;
  int WP$ = 42;
  int WRB = 43;
  int MD = 50;
  int VB = 60;
  int VBG = 61;
  int VBZ = 62;
  int VBN = 63;
  int VBP = 64;
  int VBD = 65;
  int POS = 70;
  int PDT = 71;
  int EN = 72;
  int UH = 73;
  int FW = 74;
  int SYM = 100;
  
  int PERIOD = 2000;
  int COMMA = 2001;
  int DASH = 2002;
  int COLON = 2003;
  int LPAREN = 2004;
  int RPAREN = 2005;
  int QUESTION  = 2006;
  int SEMICOLON  = 2007;
  int DOUBLEQUOTE = 2008;
  int THREEDOTS = 2009;
  int LIST = 2010; //'LS' - List item marker

  
  
  int POUND = 2011;
  int DOLLAR = 2012;

}
