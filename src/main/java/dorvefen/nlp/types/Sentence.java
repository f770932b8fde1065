/*
 * Holds a sentence as an ordered list of Word objects, built either empty or by splitting raw text
 * into tokens. applyMorphology uses each word's POS tag and an ILemmanizer to set lemmas for
 * nouns, verbs and adjectives. The output methods render the words as plain text, with POS tags,
 * or as HTML showing the lemmas.
 */
package dorvefen.nlp.types;

import dorvefen.nlp.morph.ILemmanizer;
import dorvefen.nlp.morph.MorphException;
import dorvefen.nlp.morph.TermMorphRecord;
import dorvefen.nlp.tools.POSTagSentenceIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Sentence {
	protected List<Word> words;
	
	/**
	 * Empty Sentence
	 */
	public Sentence() {
		words = new ArrayList<Word>(10);
	}

	/**
	 * Create a sentence from its text contents 
	 * @param sentText
	 */
	public Sentence(String sentText) {
		words = new ArrayList<Word>(10);
		// Each token is split at most once. A leading "(" or a trailing ")", ":", ",", "." or ";"
		// is cut off as its own word, so "(abc" gives "(" and "abc", and "abc," gives "abc" and
		// ",". One-character tokens stay whole. Leading whitespace yields an empty first token,
		// which addWord drops.
		String[] toks = sentText.split("\\s+");
		for (String tok:toks) {
			if (tok.startsWith("(") && tok.length() > 1) {
				// account special case for (abc or (abc)
				addWord(new Word(tok.substring(0,1)));
				addWord(new Word(tok.substring(1)));
			} else if (tok.endsWith(")") && tok.length() > 1) {
				addWord(new Word(tok.substring(0,tok.length() - 1)));
				addWord(new Word(tok.substring(tok.length() - 1)));
			} else if (tok.length() > 1 && (tok.endsWith(":") || 
					tok.endsWith(",") || tok.endsWith(".") || tok.endsWith(";")))  {
				// handle abc,
				addWord(new Word(tok.substring(0,tok.length() - 1)));
				addWord(new Word(tok.substring(tok.length() - 1)));
			} else {
				addWord(new Word(tok));
			}
		}
	}
	
	/**
	 * Add a word to this sentence
	 * @param word
	 */
	public void addWord(Word word) {
		// Words whose text is blank after trimming are ignored, so getNumWords never counts them.
		if (word.getWord().trim().length() > 0) {
			words.add(word);
		}
	}

	/**
	 * Apply morphological transformations to this sentence, if required
	 * data is available from {@link ILemmanizer} instance. 
	 * 
	 * @param lemmanizer
	 * @throws MorphException
	 */
	public void applyMorphology(ILemmanizer lemmanizer) throws MorphException {
		Iterator<Word> iter = words.iterator();
		while (iter.hasNext()) {
			Word word = iter.next();
			int tc = word.getPosTag();
			// A tag of -1 means the word is untagged; such words, and words with tags outside the
			// three categories below, get no lemma lookup.
			if (tc != -1) {
				TermMorphRecord tmr = null;
				if (POSTagSentenceIterator.isNoun(tc)) {
					tmr = lemmanizer.getLemma(word.getWord(),"N");
				} else if (POSTagSentenceIterator.isVerb(tc)) {
					tmr = lemmanizer.getLemma(word.getWord(),"V");
				} else if (POSTagSentenceIterator.isAdjective(tc)) {
					tmr = lemmanizer.getLemma(word.getWord(),"A");
				}
				// A failed lookup leaves any lemma already on the word unchanged.
				if (tmr != null) {
					word.setLemma(tmr.getBaseWord());
				}
			}
		}
		
	}
	
	public String toString() {
		StringBuilder buf = new StringBuilder(80);
		Iterator<Word> iter = words.iterator();
		while(iter.hasNext()) {
			Word word = iter.next();
			buf.append(word.getWord()).append(' ');
		}
		return buf.toString().trim();
	}
	
	public String toStringWithPOS() {
		StringBuilder buf = new StringBuilder(120);
		Iterator<Word> iter = words.iterator();
		while(iter.hasNext()) {
			Word word = iter.next();
			buf.append(word.getWord());
			// An untagged word repeats its own text after the slash, so an untagged "," prints as
			// ",/,".
			if (word.getPosTag() >= 0) {
				String posTagStr = POSTagSentenceIterator.getPOSTag(word.getPosTag());
				buf.append('/').append(posTagStr);
			} else {
				buf.append('/').append(word.getWord());
			}
			buf.append(' ');
		}
		return buf.toString().trim();
	}
	public String dumpAsHTML() {
		StringBuilder buf = new StringBuilder(256);
		Iterator<Word> iter = words.iterator();
		while(iter.hasNext()) {
			Word word = iter.next();
			// A lemmatized word shows its lemma in red, with the original word as the hover title.
			if (word.getLemma() != null) {
				buf.append("<span style=\"color: red;\" title=\"");
				buf.append(word.getWord()).append("\">");
				buf.append(word.getLemma()).append("</span>");
			} else {
				buf.append(word.getWord());
			}
			if (word.getPosTag() >= 0) {
				buf.append('/').append(POSTagSentenceIterator.getPOSTag(word.getPosTag()));
			}
			buf.append(' ');
		}
		// Unlike toString, the result is not trimmed and ends with a line-break tag.
		buf.append("<br>\n");
		return buf.toString();
	}

	/**
	 * Get number of words in this sentence.
	 * 
	 * @return the count of words.
	 */
	public int getNumWords() {
		return words.size();
	}
	
	/**
	 * Return word at a given index.
	 * 
	 * @param idx
	 * @return
	 */
	public Word getWordAt(int idx) {
		// An out-of-range index returns null instead of throwing.
		if (idx >= 0 && idx < words.size()) {
			return words.get(idx);
		} else {
			return null;
		}
	}
	
	public Word getLastWord() {
		if (words.isEmpty()) {
			return null;
		} else {
			return words.get(words.size() - 1);
		}
	}
	
	/**
	 * Iterates the live list, so removing through this iterator removes words from the sentence.
	 */
	public Iterator<Word> iterator() {
		return words.iterator();
	}
	
}
