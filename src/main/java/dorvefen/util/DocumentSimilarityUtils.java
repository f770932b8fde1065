/*
 * Measures how far apart the word-frequency distributions of DocumentModel objects are, using
 * add-one smoothed Kullback-Leibler divergence, its symmetric average, and Jensen-Shannon
 * divergence, for single documents or for pooled lists. initialize must run first, because it
 * builds the shared vocabulary and its size V. Every smoothing denominator uses V, and the
 * single-document methods walk that vocabulary. Per-document frequency totals and per-index-pair
 * results are cached in instance maps, so one instance should serve one fixed document collection.
 */
package dorvefen.util;

import dorvefen.learning.em.DocumentModel;

import gnu.trove.TIntFloatHashMap;
import gnu.trove.TIntFloatIterator;
import gnu.trove.TIntIntHashMap;
import gnu.trove.TIntIntIterator;
import gnu.trove.TObjectDoubleHashMap;
import gnu.trove.TObjectFloatHashMap;

import java.util.Iterator;
import java.util.List;

public class DocumentSimilarityUtils
{
  /**
   * Total word frequency per DocumentModel, keyed by the model object itself. A total of 0.0
   * cannot be told apart from an absent entry, so such a document is summed again on every call.
   */
  private TObjectDoubleHashMap sumFreqMap = new TObjectDoubleHashMap();
  private TObjectFloatHashMap symKLDivMap = new TObjectFloatHashMap();
  private TObjectFloatHashMap jsDivMap = new TObjectFloatHashMap();
  /**
   * Used as a set of every word ID seen by initialize; the stored value is always 1.
   */
  private TIntIntHashMap vocabularyMap = new TIntIntHashMap();
  /**
   * Number of distinct word IDs in the vocabulary; it stays zero until initialize runs.
   */
  private int V;

  private boolean verbose = false;
  
  public void initialize( List<DocumentModel> dmList )
  {
    for ( DocumentModel dm : dmList ) {
      TIntFloatIterator it = dm.getWordFreqMap().iterator();
      while( it.hasNext() ) {
        it.advance();
        int wordID = it.key();
        // Trove's get returns 0 for an absent key, so 0 here means the word is not yet recorded.
        int   val = vocabularyMap.get( wordID );
        if ( val == 0 ) {
          vocabularyMap.put( wordID, 1 );
        }
      }
    }
    // The vocabulary map is never cleared, so calling initialize again adds the new list's words
    // to those already held.
    V = vocabularyMap.size();
  }

  /**
   * Sums p1(w) * log(p1(w) / p2(w)) over the whole vocabulary, with each probability smoothed as
   * (1 + freq) / (total + V). For example, with a total of 10 and V = 5, a frequency of 3 gives
   * 4/15 and an absent word gives 1/15.
   */
  public double calcKLDiv( DocumentModel dm1, DocumentModel dm2 )
  {
    double D = 0.0;
    double denum1 = 0.0;
    double denum2 = 0.0;

    denum1 = sumFreqMap.get( dm1 );
    if ( denum1 ==  0.0) {
      denum1 = getSumFreq( dm1 );
      sumFreqMap.put( dm1, denum1 );
    }

    denum2 = sumFreqMap.get( dm2 );
    if ( denum2 ==  0.0) {
      denum2 = getSumFreq( dm2 );
      sumFreqMap.put( dm2, denum2 );
    }

    TIntFloatHashMap wf1Map = dm1.getWordFreqMap();
    TIntFloatHashMap wf2Map = dm2.getWordFreqMap();
    double sum1 = 0.0;
    double sum2 = 0.0;
    double sum3 = 0.0;
    // Walking the vocabulary rather than dm1's own words gives words absent from both documents a
    // share too. Each smoothed distribution therefore sums to 1 when all of that document's words
    // are in the vocabulary.
    TIntIntIterator iter = vocabularyMap.iterator();
    while( iter.hasNext() ) {
      iter.advance();  
      int wordID = iter.key();
      float freq = wf1Map.get( wordID );
      float freq2 = wf2Map.get( wordID );
      sum3 += freq / denum1;
      double p1w  = 0.0;
      double p2w  = 0.0;
      // For non-negative frequencies every branch works out to the same (1 + freq) / (total + V)
      // value; the split only names which document lacks the word.
      if ( ( freq > 0.0 )  && ( freq2 > 0.0  )) {
        p1w = ( 1 + freq ) / ( denum1 + V );
        p2w = ( 1 + freq2) / ( denum2 + V );
        D += p1w * Math.log( p1w / p2w );
        sum1 += p1w;
        sum2 += p2w;
      }
      else if ( ( freq == 0 )  && ( freq2 > 0 )) {
        p1w = 1 / ( denum1 + V );
        p2w = ( 1 + freq2) / ( denum2 + V );
        D += p1w * Math.log( p1w / p2w );
        sum1 += p1w;
        sum2 += p2w;
      }
      else if ( ( freq > 0 )  && ( freq2 == 0 )) {
        p1w = ( 1 + freq ) / ( denum1 + V );
        p2w = 1 / (  denum2 + V );
        D += p1w * Math.log( p1w / p2w );
        sum1 += p1w;
        sum2 += p2w;
      }
      else {
        // Reached when both frequencies are 0, so each side gets the bare 1 / (total + V) share.
        p1w += 1 / (  denum1 + V );
        p2w += 1 / (  denum2 + V );
        D += p1w * Math.log( p1w / p2w );
        sum1 += 1 / (  denum1 + V );
        sum2 += 1 / (  denum2 + V );
      }
    }
    
    // sum1 and sum2 total the smoothed probabilities and sum3 the unsmoothed share covered by the
    // vocabulary; they are only printed here.
    if ( verbose ) {
      System.err.println( "sum1=" + sum1 + " sum2=" + sum2 + " sum3=" + sum3);
      System.err.println( "D=" + D + "  " + dm1.getTitle() + "\n " + dm2.getTitle());
    }
    return D;
  }

  /**
   * Averages the divergence of each document from their midpoint distribution pbar. Words missing
   * from both documents are skipped. A word missing from one document gets 1/V on that side, not
   * the 1 / (total + V) that calcKLDiv uses.
   */
  public double calcJSDiv( DocumentModel dm1, DocumentModel dm2 )
  {
    double D = 0.0;
    double denum1 = 0.0;
    double denum2 = 0.0;

    denum1 = sumFreqMap.get( dm1 );
    if ( denum1 ==  0.0) {
      denum1 = getSumFreq( dm1 );
      sumFreqMap.put( dm1, denum1 );
    }

    denum2 = sumFreqMap.get( dm2 );
    if ( denum2 ==  0.0) {
      denum2 = getSumFreq( dm2 );
      sumFreqMap.put( dm2, denum2 );
    }

    TIntFloatHashMap wf1Map = dm1.getWordFreqMap();
    TIntFloatHashMap wf2Map = dm2.getWordFreqMap();

    double D2 = 0.0;
    TIntIntIterator iter = vocabularyMap.iterator();
    while( iter.hasNext() ) {
      iter.advance();  
      int wordID = iter.key();
      float freq = wf1Map.get( wordID );
      float freq2 = wf2Map.get( wordID );
      double p1w = 0.0;
      double p2w = 0.0;
      double pbar = 0.0;
      if ( ( freq > 0.0 )  && ( freq2 > 0.0  )) {
        p1w =  ( 1 + freq ) / ( denum1 + V ); //Pm
        p2w =  ( 1 + freq2 ) / ( denum2 + V ); //Pn
        pbar = 0.5 * p1w + 0.5 * p2w;
        D += p1w * Math.log( p1w/pbar );
        D2 += p2w * Math.log( p2w/pbar );
      }
      else if ( ( freq == 0 )  && ( freq2 > 0 )) {
        // With V = 5 this is 0.2, whatever dm1's total is.
        p1w = (double ) 1 / V;//Pm
        p2w =  ( 1 + freq2 ) / ( denum2 + V ); //Pn
        pbar = 0.5 * p1w + 0.5 * p2w;
        D += p1w * Math.log( p1w/pbar );
        D2 += p2w * Math.log( p2w/pbar );
      }
      else if ( ( freq > 0 )  && ( freq2 == 0 )) {
        p1w =  ( 1 + freq ) / ( denum1 + V ); //Pm
        p2w = (double ) 1 / V; //Pn
        pbar = 0.5 * p1w + 0.5 * p2w;
        D += p1w * Math.log( p1w/pbar );
        D2 += p2w * Math.log( p2w/pbar );
      }
    }
    // Equal weights give 0.5 * KL(p1 || pbar) + 0.5 * KL(p2 || pbar).
    double dv = 0.5 * D + 0.5 * D2;
    return dv;
  }



  /**
   * Pools each list's frequencies and sums only over words in dmList1's pool, so words found only
   * in dmList2 add nothing. V still comes from initialize, and nothing is cached here.
   */
  public double calcKLDiv( List<DocumentModel> dmList1, List<DocumentModel> dmList2 )
  {
    double D = 0.0;
    double denum1 = getSumFreq( dmList1 );
    double denum2 = getSumFreq( dmList2 );

    TIntFloatHashMap wordFreqMap = prepGroupedWordFreqMap( dmList1 );
    TIntFloatIterator it = wordFreqMap.iterator();
    while( it.hasNext() ) {
      it.advance();
      int wordID = it.key();
      float freq = it.value();
      double p1w = ( 1 + freq ) / ( denum1 + V );
      double p2w = 0.0;
      // getTotFreq rescans every document in dmList2 for each word, so the cost grows as the
      // pooled word count of list 1 times the length of list 2.
      float freq2 = getTotFreq( wordID, dmList2);
      if ( freq2 == 0 ) {
        p2w =  (double) 1 / V;
      }
      else {
        p2w =  ( 1 + freq2 ) / ( denum2 + V);
      }
      D += p1w * Math.log( p1w/p2w );
    }
    return D;
  }

  /**
   * Averages both directions of the pooled divergence and narrows the result to float; unlike the
   * index-keyed overload, it caches nothing.
   */
  public float calcSymKLDiv( List<DocumentModel> dmList1, List<DocumentModel> dmList2 ) 
  {
    double D12 = calcKLDiv( dmList1, dmList2 );
    double D21 = calcKLDiv( dmList2, dmList1 );
    float symKLDiv =  (float) ( 0.5 * ( D12 + D21 ));
    return symKLDiv;
  }

  /**
   * Adds frequencies per word across all documents; for example, word 7 with 2.0 in one document
   * and 3.0 in another ends at 5.0.
   */
  TIntFloatHashMap prepGroupedWordFreqMap( List<DocumentModel> dmList )
  {
    TIntFloatHashMap wordFreqMap = new TIntFloatHashMap();
    Iterator<DocumentModel> iter = dmList.iterator();
    while( iter.hasNext() ) {
      DocumentModel dm = (DocumentModel) iter.next();
      TIntFloatIterator it = dm.getWordFreqMap().iterator(); 

      while( it.hasNext() ) {
        it.advance();
        int wordID = it.key();
        float freq = it.value();
        // An absent word reads as 0, so its first occurrence simply stores its own frequency.
        float totFreq = wordFreqMap.get( wordID );
        totFreq += freq;
        wordFreqMap.put(wordID, totFreq );
      }
    }
    return wordFreqMap;
  }

  public float getTotFreq( int wordID,  List<DocumentModel> dmList )
  {
    float totFreq = 0.0F;
    Iterator<DocumentModel> iter = dmList.iterator();
    while ( iter.hasNext() ) {
      DocumentModel dm = (DocumentModel) iter.next();
      float freq2 = dm.getWordFreqMap().get( wordID );
      totFreq += freq2;
    }
    return totFreq;
  }

  public double getSumFreq( DocumentModel dm)
  {
    double denum = 0.0;
    TIntFloatIterator it = dm.getWordFreqMap().iterator(); 

    while( it.hasNext() ) {
      it.advance();
      float freq =  it.value();
      denum += freq;
    }
    return denum;
  }
  
  /**
   * Same sum as the single-document overload, taken over every document in the list.
   */
  public double getSumFreq( List<DocumentModel> dmList )
  {
    double denum = 0.0;
    Iterator<DocumentModel> iter = dmList.iterator();
    while ( iter.hasNext() ) {
      DocumentModel dm = (DocumentModel) iter.next();
      TIntFloatIterator it = dm.getWordFreqMap().iterator(); 

      while( it.hasNext() ) {
        it.advance();
        float freq =  it.value();
        denum += freq;
      }
    }
    return denum;
  }

  /**
   * Caches under the key "dm1Idx_dm2Idx", so "3_5" and "5_3" are separate entries even though the
   * value is symmetric. The cache is keyed only by indices, so callers must keep each index tied
   * to the same document. A result of exactly 0 is recomputed on every call.
   */
  public float calcSymKLDiv( DocumentModel dm1, DocumentModel dm2, int dm1Idx, int dm2Idx ) 
  {
    StringBuffer keyBuf = new StringBuffer();
    keyBuf.append( dm1Idx).append( '_').append( dm2Idx );
    String key = keyBuf.toString();

    float symKLDiv = symKLDivMap.get( key ); 
    if ( symKLDiv == 0.0F ) {
      double D12 = calcKLDiv( dm1, dm2);
      double D21 = calcKLDiv( dm2, dm1);
      symKLDiv =  (float) ( 0.5 * ( D12 + D21 ));
      symKLDivMap.put( key, symKLDiv );
    }
    return symKLDiv;
  }

  /**
   * Caches in jsDivMap under the same key format as calcSymKLDiv, kept apart from symKLDivMap so
   * each method returns only its own divergence.
   */
  public float calcJSDiv( DocumentModel dm1, DocumentModel dm2, int dm1Idx, int dm2Idx ) 
  {
    StringBuffer keyBuf = new StringBuffer();
    keyBuf.append( dm1Idx).append( '_').append( dm2Idx );
    String key = keyBuf.toString();

    // A stored value of 0 looks the same as a missing entry, so such pairs are computed again.
    float JSDiv = jsDivMap.get( key ); 
    if ( JSDiv == 0.0F ) {
      JSDiv =  (float) ( calcJSDiv( dm1, dm2));
      jsDivMap.put( key, JSDiv );
    }
    return JSDiv;
  }

}
