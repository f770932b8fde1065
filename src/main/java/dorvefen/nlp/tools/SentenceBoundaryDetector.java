package dorvefen.nlp.tools;

import dorvefen.nlp.types.Sentence;
import dorvefen.nlp.types.Word;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Splits text into sentences at delimiter tokens. A colon ends a sentence only when the callback
 * accepts the word before it. Any other delimiter after a key in acroMap triggers an attempt to
 * read a multi-word acronym, so its inner periods do not end the sentence.
 */
public class SentenceBoundaryDetector {
	
	protected Map<String, CommonHeadAcronymSet> acroMap;
	protected ISentenceBoundaryDetectorCB sbdCB;
	
	public SentenceBoundaryDetector(ISentenceBoundaryDetectorCB sbdCB, Map<String, CommonHeadAcronymSet> acroMap) {
		this.sbdCB = sbdCB;
		this.acroMap = acroMap;
	}
	
	/**
	 * Detects the boundaries in the given documents and returns 
	 * the sentences in a list by their original string representations.
	 * @param doc
	 * @return A list of sentences
	 * @throws IOException
	 */
	public List<String> extractSentences(String doc) throws IOException {
		// Each sentence is the raw token text between boundaries, whitespace tokens included,
		// trimmed at both ends.
		List<String> sentences = new ArrayList<String>(10); 
		Lexer lexer = new Lexer(doc);
		StringBuilder buf = new StringBuilder();
		int tok, idx;
		String tokValue;
		String prevTokValue = null;
		// -1 marks the end of input, -100 a delimiter token
		while((tok = lexer.getNextToken()) != -1) {
			tokValue = lexer.getTokenValue();
			buf.append(tokValue);
			if (tok == -100) {
				if (tokValue.equals(":")) {
					// Terminate, only if previous token satisfies the callback routine.
					if (prevTokValue != null && sbdCB.isEOSAdmissible(prevTokValue)) {
						sentences.add(buf.toString().trim());
						buf = new StringBuilder();
					}
				} else {
					// prevTokValue is null before the first token, so acroMap must accept a null
					// key lookup or hold no null mapping.
					CommonHeadAcronymSet chas = acroMap.get(prevTokValue);					
					if (chas != null && chas.hasMultiWordAcronyms()) {
						idx = 0;
						// preceded by the Acronym, lets try 'matching' him
						while((tok = lexer.getNextToken()) != -1) {
							tokValue = lexer.getTokenValue();
							// Whitespace between acronym terms is kept in the text and does not
							// advance the match index.
							if (Character.isWhitespace(tokValue.charAt(0)))
								buf.append(tokValue);
							else {
								// idx counts the terms matched so far. A delimiter never matches a
								// term.
								if (tok != -100 && chas.matchesAt(idx, tokValue)) {
									idx++;
									buf.append(tokValue);
									// One extra token is read here. When it is not a delimiter, it
									// opens the next sentence instead of being dropped.
									tok = lexer.getNextToken();
									String newTokValue = lexer.getTokenValue();
									if (tok == -100 && newTokValue.equals(".")
											&& chas.hasMoreTerms(idx)) {
										// looks like we are in the middle of acro!
										buf.append(newTokValue);
										// Stays in the inner loop to match the next term after an
										// inner period.
										continue;
									} else {
										if (tok == -100) {
											// acro was at end of the sentence :-)
											buf.append(newTokValue);
											sentences.add(buf.toString().trim());
											buf = new StringBuilder();
										} else {
											// new sentence, perhaps!
											sentences.add(buf.toString().trim());
											buf = new StringBuilder();
											buf.append(newTokValue);
										}
									}
								} else {
									// Not acronym!
									buf.append(tokValue);
									if (tok == -100) {
										sentences.add(buf.toString().trim());
										buf = new StringBuilder();
									}
								}
								// Any non-whitespace token ends the acronym attempt. On a
								// non-match the token is kept, and a delimiter closes the
								// sentence.
								break;
							}
						}
					} else if (chas == null) { 
						// Add, don't worry about Acronym
						sentences.add(buf.toString().trim());
						buf = new StringBuilder();
					}
				}
			}
			prevTokValue = tokValue;
		}
		
		// Leftover text without a closing delimiter becomes the final sentence, unless it is only
		// whitespace.
		if (buf.toString().trim().length() > 0)
			sentences.add(buf.toString().trim());
		return sentences;
	}
	
	
	/**
	 * Detects the boundaries in the given text and returns a list of 
	 * <code>Sentence</code> objects.
	 * @param doc
	 * @return A list of <code>Sentence</code> objects.
	 * @throws IOException
	 */
	public List<Sentence> extractSentenceList(String doc) throws IOException {
		List<Sentence> sentences = new ArrayList<Sentence>(10);
		Lexer lexer = new Lexer(doc);
		Sentence sentence = new Sentence();
		int tok, idx;
		String tokValue;
		Word w;
		String prevTokValue = null;
		// -1 marks the end of input, -100 a delimiter token
		while((tok = lexer.getNextToken()) != -1) {
			tokValue = lexer.getTokenValue();
			w = new Word(tokValue);
			sentence.addWord(w);
			if (tok == -100) {
				if (tokValue.equals(":")) {
					// Terminate, only if previous token satisfies the callback routine.
					if (prevTokValue != null && sbdCB.isEOSAdmissible(prevTokValue)) {
						sentences.add(sentence);
						sentence = new Sentence();
					}
				} else {
					// A delimiter after a known acronym with no multi-word forms neither ends the
					// sentence nor, in this method, gets flagged.
					CommonHeadAcronymSet chas = acroMap.get(prevTokValue);					
					if (chas != null && chas.hasMultiWordAcronyms()) {
						idx = 0;
						// preceded by the Acronym, lets try 'matching' him
						while((tok = lexer.getNextToken()) != -1) {
							tokValue = lexer.getTokenValue();
							if (Character.isWhitespace(tokValue.charAt(0))) {
								// ignore
							} else {
								if (tok != -100 && chas.matchesAt(idx, tokValue)) {
									w = new Word(tokValue);
									// Layer flags: 1 marks the first matched term, 2 marks later
									// terms and inner periods, and 4 marks a delimiter that closes
									// an acronym.
									if (idx == 0)
										w.setLayerFlags(1); // common-head
									else
										w.setLayerFlags(2); // common-modifier
									sentence.addWord(w);
									idx++;
									tok = lexer.getNextToken();
									String newTokValue = lexer.getTokenValue();
									if (tok == -100 && newTokValue.equals(".")
											&& chas.hasMoreTerms(idx)) {
										// looks like we are in the middle of acro!
										sentence.addWord(new Word(newTokValue, 2));
										continue;
									} else {
										if (tok == -100) {
											// acro was at end of the sentence :-)
											sentence.addWord(new Word(newTokValue, 4));
											sentences.add(sentence);
											sentence = new Sentence();
										} else {
											// new sentence, perhaps!
											sentences.add(sentence);
											sentence = new Sentence();
											sentence.addWord(new Word(newTokValue));
										}
									}
								} else {
									// Not acronym!
									sentence.addWord(new Word(tokValue));
									if (tok == -100) {
										sentences.add(sentence);
										sentence = new Sentence();
									}
								}
								break;
							}
						}
					} else if (chas != null) {
						// known acronym without multi-word forms; just flag the last word
						sentence.getLastWord().add2LayerFlags(4);
					} else { 
						// Add, don't worry about Acronym
						sentences.add(sentence);
						sentence = new Sentence();
					}
				}
			}
			prevTokValue = tokValue;
		}
		// Whitespace-only words count here, so a trailing run of whitespace still yields a
		// sentence.
		if (sentence.getNumWords() > 0)
			sentences.add(sentence);
		return sentences;
	}
	
}
