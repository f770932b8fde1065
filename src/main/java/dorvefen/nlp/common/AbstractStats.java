/*
 * Holds word statistics for one abstract, identified by docIdx: its categories, each word lemma's
 * frequency, and the categories each lemma belongs to. The same data can be written to and read
 * from a database through the DAO classes in one transaction. It can also be serialized to a JDOM
 * element and parsed back. The constructor leaves wordFreqMap null; fromDB, fromXml or
 * setWordFreqMap fill it. toDB and toXml iterate wordFreqMap, so one of those must run first.
 */
package dorvefen.nlp.common;

import dorvefen.nlp.coreference.wsd.db.AbstractCategoryDAO;
import dorvefen.nlp.coreference.wsd.db.AbstractInfoDAO;
import dorvefen.nlp.coreference.wsd.db.AbstractWordFreqsDAO;
import dorvefen.nlp.coreference.wsd.db.DAOFactory;
import dorvefen.nlp.coreference.wsd.db.WSDCategoriesDAO;
import dorvefen.nlp.coreference.wsd.db.WordDAO;
import dorvefen.util.Assertion;
import dorvefen.util.NumberUtils;

import gnu.trove.TObjectIntHashMap;
import gnu.trove.TObjectIntIterator;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

/**
 * Stores abstract-scoped statistics, such as overall and per-category word frequencies. 
 * <p>
 * Supports two underlying storages: XML and a database 
 */
public class AbstractStats {
  int docIdx;
  Set<String /*categories*/> categories = new HashSet<String>(3);

  /**
   * Maps lemma to count; null until filled.
   */
  TObjectIntHashMap wordFreqMap;

  /**
   * word-category mapping for this abstract
   */
  Map<String /* word */, List<String/* category */>> wordCategoryMap = new HashMap<String, List<String>>(
      7);

  public AbstractStats(int docIdx) {
    this.docIdx = docIdx;
  }

  /**
   * Each lemma keeps a list without repeated categories, and lemma and category are interned on
   * insertion; adding (cell, bio) twice leaves [bio].
   */
  public void addWordCategory(String lemma, String category) {
    List<String> catList = wordCategoryMap.get(lemma);
    if (catList == null) {
      catList = new ArrayList<String>(1);
      wordCategoryMap.put(lemma.intern(), catList);
    }

    if (!catList.contains(category)) {
      catList.add(category.intern());
    }
  }

  public boolean hasCategory(String lemma, String category) {
    List<String> catList = wordCategoryMap.get(lemma.intern());
    return catList != null && catList.contains(category);
  }

  public void addCategory(String category) {
    // Whitespace runs become underscores, so "cell biology" is stored as cell_biology; toXml joins
    // categories with spaces and fromXml splits on them, so a space would turn one category into
    // two.
    if (category.indexOf(' ') != -1) {
      category = category.replaceAll("\\s+", "_");
    }
    categories.add(category.intern());
  }

  // /////////////////////////////////////////////////////////////////////////

  /**
   * Creates an instance from the information stored in a DB.
   * 
   * @param con
   * @throws SQLException
   */
  public static AbstractStats fromDB(Connection con, int abstractId) throws SQLException {
    AbstractStats as = new AbstractStats(abstractId);

    /* initialize DAOs */
    WordDAO wordDAO = DAOFactory.getWordDAO(con);
    AbstractWordFreqsDAO awfDAO = DAOFactory.getAbstractWordFreqsDAO(con);
    WSDCategoriesDAO catDAO = DAOFactory.getWSDCategoriesDAO(con);
    AbstractCategoryDAO acDAO = DAOFactory.getAbstractCategoryDAO(con);

    /* fill in categories */
    List<Integer> catIds = acDAO.getCategoryIdsForAbstract(abstractId);
    // Categories are added straight to the set, so names are kept as stored rather than
    // underscored by addCategory.
    for (Integer catId : catIds) {
      String category = catDAO.getCategory(catId);
      as.categories.add(category);
    }

    /* word ids to category ids */
    Map<Integer, List<Integer>> wcfaMap = acDAO.getWordCategoriesForAbstract(abstractId);

    /* fill in words and their frequencies */
    List<AbstractWordFreqsDAO.AWFreq> awfList = awfDAO.getAbstractWordFreqRecords(abstractId);
    as.wordFreqMap = new TObjectIntHashMap();
    for (AbstractWordFreqsDAO.AWFreq awf : awfList) {
      String wordLemma = wordDAO.getLemma(awf.getWordId());

      // skip word ids without a stored lemma
      if (wordLemma == null) {
        System.err.println("Skipping missing wordId:" + awf.getWordId());
        continue;
      }
      Assertion.assertNotNull(wordLemma);

      // A lemma's category list is built only the first time it is seen; a later record with the
      // same lemma keeps that list but overwrites the frequency below.
      List<String> wcList = as.wordCategoryMap.get(wordLemma);
      if (wcList == null) {
        // wcfaMap is keyed by word id; words without categories get no entry in wordCategoryMap.
        List<Integer> catIdList = wcfaMap.get(awf.getWordId());
        if (catIdList != null) {
          wcList = new ArrayList<String>(catIdList.size());
          for (Integer catId : catIdList) {
            String category = catDAO.getCategory(catId);
            wcList.add(category);
          }
          as.wordCategoryMap.put(wordLemma, wcList);
        }
      }

      as.wordFreqMap.put(wordLemma, awf.getFreq());
    }

    return as;
  }

  /**
   * Saves the abstract info, categories, words, word frequencies and word
   * categories in a single transaction.
   * 
   * @param con
   * @throws SQLException
   */
  public void toDB(Connection con) throws SQLException {

    try {
      // Autocommit is turned off so the writes below commit or roll back together.
      con.setAutoCommit(false);

      AbstractInfoDAO aiDAO = DAOFactory.getAbstractInfoDAO(con);
      aiDAO.save(docIdx);

      /* save categories */
      WSDCategoriesDAO catDAO = DAOFactory.getWSDCategoriesDAO(con);
      List<String> catList = new ArrayList<String>(this.categories);
      // Categories are saved before the words, because the word-category rows below look up each
      // category's id by name.
      Collections.sort(catList);
      for (String cat : catList) {
        catDAO.save(cat);
      }

      WordDAO wordDAO = DAOFactory.getWordDAO(con);
      AbstractWordFreqsDAO awfDAO = DAOFactory.getAbstractWordFreqsDAO(con);
      AbstractCategoryDAO ac = DAOFactory.getAbstractCategoryDAO(con);

      for (TObjectIntIterator it = wordFreqMap.iterator(); it.hasNext();) {
        it.advance();
        int freq = it.value();
        String wordLemma = (String) it.key();

        /* save the word, get the DB id */
        int wordId = wordDAO.save(wordLemma);

        /* save word frequency */
        awfDAO.save(wordId, docIdx, freq);

        /* save word category */
        List<String> wcList = wordCategoryMap.get(wordLemma);
        if (wcList != null) {
          for (String wc : wcList) {
            // Each word-category row links a category id, this docIdx and the word id returned
            // when the word was saved.
            int categoryId = catDAO.getCategoryId(wc);
            ac.save(categoryId, docIdx, wordId);
          }

        }

      } //end for

      con.commit();
    } catch (Exception x) {
      x.printStackTrace();
      con.rollback();
      throw new SQLException(x.getMessage());
    }
  }

  // ///////////////////////////////////////////////////////////////////////////

  public Element toXml() {
    // Produces an abstract element with a docIdx attribute and one categories child holding
    // sorted, space-separated names. It then adds one w element per word, with the count in f, the
    // lemma as text and an optional categories child. Word order follows the hash map's iteration.
    Element e = new Element("abstract");
    e.setAttribute("docIdx", String.valueOf(docIdx));
    Element catEl = new Element("categories");
    e.addContent(catEl);
    StringBuilder sb = new StringBuilder();
    List<String> catList = new ArrayList<String>(categories);
    Collections.sort(catList);
    for (String cat : catList) {
      sb.append(cat).append(' ');
    }
    catEl.setText(sb.toString().trim());

    for (TObjectIntIterator it = wordFreqMap.iterator(); it.hasNext();) {
      it.advance();
      Element wEl = new Element("w");
      wEl.setAttribute("f", String.valueOf(it.value()));
      String wordLemma = (String) it.key();
      wEl.setText(wordLemma);
      List<String> wcList = wordCategoryMap.get(wordLemma);
      if (wcList != null) {
        sb = new StringBuilder();
        for (String wc : wcList) {
          sb.append(wc).append(' ');
        }
        Element ce = new Element("categories");
        wEl.addContent(ce);
        ce.setText(sb.toString().trim());
      }
      e.addContent(wEl);
    }

    return e;
  }

  public static AbstractStats fromXml(Element e) {
    int docIdx = NumberUtils.getInt(e.getAttributeValue("docIdx"));
    AbstractStats as = new AbstractStats(docIdx);

    // read the categories
    Element catEl = e.getChild("categories");
    // A top-level categories child is expected; empty text adds no categories, and each token goes
    // through addCategory.
    String text = catEl.getTextTrim();
    if (text.length() > 0) {
      String[] toks = text.split("\\s+");
      for (String tok : toks) {
        as.addCategory(tok);
      }
    }

    List<?> wEls = e.getChildren("w");
    as.wordFreqMap = new TObjectIntHashMap();
    for (Object o : wEls) {
      Element wEl = (Element) o;
      String word = wEl.getTextTrim();
      int count = NumberUtils.getInt(wEl.getAttributeValue("f"));
      // Repeated w elements for the same word keep the last count.
      as.wordFreqMap.put(word.intern(), count);
      if (wEl.getChild("categories") != null) {
        // Word categories go through addWordCategory, so a repeated token is kept once.
        text = wEl.getChildTextTrim("categories");
        String[] toks = text.split("\\s+");
        for (String tok : toks) {
          as.addWordCategory(word, tok);
        }
      }
    }

    return as;

  }

  // ///////////////////////////////////////////////////////////////////////////

  public int getDocIdx() {
    return docIdx;
  }

  public Set<String> getCategories() {
    return categories;
  }

  public TObjectIntHashMap getWordFreqMap() {
    return wordFreqMap;
  }

  public void setWordFreqMap(TObjectIntHashMap wordFreqMap) {
    this.wordFreqMap = wordFreqMap;
  }

}
