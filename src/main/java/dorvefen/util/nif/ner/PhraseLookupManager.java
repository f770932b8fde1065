package dorvefen.util.nif.ner;

import dorvefen.nlp.common.ITokenizer;
import dorvefen.nlp.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Phrase lexicon as a token trie (the lookup tables of the NIF named entity taggers). Entries and
 * looked-up phrases are split into tokens the same way: by the given tokenizer, or on whitespace.
 * With down-casing on, entries and looked-up text are lower-cased.
 */
public class PhraseLookupManager implements Serializable {
	private static final long serialVersionUID = 1L;

	static class TrieNode implements Serializable {
		private static final long serialVersionUID = 1L;
		Map<String, TrieNode> children = new HashMap<String, TrieNode>(4);
		/** a lexicon entry ends here */
		boolean endOfPhrase = false;
	}

	/**
	 * With a tokenizer, serializing this object needs the tokenizer to be Serializable too.
	 */
	private final TrieNode root = new TrieNode();
	private final boolean useDownCasing;
	private final ITokenizer tokenizer;

	public PhraseLookupManager(List<String> lookupTable, boolean useDownCasing) {
		this(lookupTable, useDownCasing, null);
	}

	public PhraseLookupManager(List<String> lookupTable, boolean useDownCasing, ITokenizer tokenizer) {
		this.useDownCasing = useDownCasing;
		this.tokenizer = tokenizer;
		// A duplicate entry marks the same node again; nothing is counted.
		for (String entry : lookupTable) {
			List<String> toks = toTokens(entry);
			// Blank entries are skipped, so the empty phrase is never an entry.
			if (toks.isEmpty()) {
				continue;
			}
			TrieNode p = root;
			for (String tok : toks) {
				TrieNode child = p.children.get(tok);
				if (child == null) {
					child = new TrieNode();
					p.children.put(tok, child);
				}
				p = child;
			}
			// Only the end node is marked: listing "sea ice" does not make "sea" an entry.
			p.endOfPhrase = true;
		}
	}

	List<String> toTokens(String phrase) {
		// Lowered before tokenizing, with the default locale, so entries and lookups are cased
		// alike.
		if (useDownCasing) {
			phrase = phrase.toLowerCase();
		}
		List<String> toks = new ArrayList<String>();
		if (tokenizer != null) {
			for (StringUtils.TokenInfo ti : tokenizer.tokenize(phrase)) {
				toks.add(ti.getToken());
			}
		} else {
			// trim avoids an empty first token from leading whitespace; the length check drops the
			// single empty token of a blank phrase.
			for (String tok : phrase.trim().split("\\s+")) {
				if (tok.length() > 0) {
					toks.add(tok);
				}
			}
		}
		return toks;
	}

	/** the trie node the phrase's tokens lead to, or null */
	TrieNode find(String phrase) {
		List<String> toks = toTokens(phrase);
		// Returns null rather than the root, so hasPrefix("") is false.
		if (toks.isEmpty()) {
			return null;
		}
		TrieNode p = root;
		for (String tok : toks) {
			p = p.children.get(tok);
			if (p == null) {
				return null;
			}
		}
		return p;
	}

	/** true if the phrase is a lexicon entry */
	public boolean isInLexicon(String phrase) {
		TrieNode node = find(phrase);
		return node != null && node.endOfPhrase;
	}

	/**
	 * true if some lexicon entry starts with this (first) token; with a tokenizer the token is split
	 * like the entries (e.g. "C57BL/6J" into C57BL, /, 6J) and must start an entry
	 */
	public boolean hasPrefix(String firstTok) {
		return find(firstTok) != null;
	}

	/** true if the phrase's tokens start some lexicon entry (the entry may be longer) */
	public boolean isPrefixInTrie(String phrase) {
		return find(phrase) != null;
	}

	/** true if the phrase's tokens make up a whole lexicon entry */
	public boolean isInTrieFully(String phrase) {
		return isInLexicon(phrase);
	}
}
