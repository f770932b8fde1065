package dorvefen.nlp.parsing.syntactic;

import dorvefen.nlp.common.Node;
import dorvefen.nlp.common.ParseTreeManager;
import dorvefen.util.FileUtils;

import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.process.CoreLabelTokenFactory;
import edu.stanford.nlp.process.PTBTokenizer;
import edu.stanford.nlp.process.TokenizerFactory;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import opennlp.tools.parser.AbstractBottomUpParser;
import opennlp.tools.parser.Parse;
import opennlp.tools.parser.Parser;
import opennlp.tools.parser.ParserFactory;
import opennlp.tools.parser.ParserModel;
import opennlp.tools.util.Span;

/**
 * Syntactic parser over OpenNLP's chunking parser and its English model
 * (opennlp/models/en-parser-chunking.bin on the classpath). The sentence is split into Penn
 * Treebank tokens as the model knows them (`` and '' for quotes, brackets as written) and the best
 * parse is returned as a Node tree with the Charniak root label S1 and brackets as -LRB- etc., like
 * the other parse trees of the index files.
 */
public class OpenNLPParser implements ISyntacticParser {
	public static final String MODEL = "opennlp/models/en-parser-chunking.bin";
	/**
	 * Token spellings must match those the model was trained on. Brackets stay literal here and
	 * get their -LRB- style names from show().
	 */
	private static final String TOKENIZER_OPTIONS = "ptb3Escaping=true,normalizeParentheses=false,"
			+ "normalizeOtherBrackets=false,americanize=false";

	/**
	 * Sentences longer than this many characters are not parsed.
	 */
	private int maxSentenceLength;
	private Parser parser;
	private TokenizerFactory<CoreLabel> tokenizerFactory;

	public OpenNLPParser(int maxSentenceLength) throws Exception {
		this.maxSentenceLength = maxSentenceLength;
		InputStream in = null;
		try {
			in = OpenNLPParser.class.getClassLoader().getResourceAsStream(MODEL);
			if (in == null) {
				throw new Exception("OpenNLP parser model not found on the classpath: " + MODEL);
			}
			parser = ParserFactory.create(new ParserModel(in));
		} finally {
			FileUtils.close(in);
		}
		// Built once and reused for every sentence.
		tokenizerFactory = PTBTokenizer.factory(new CoreLabelTokenFactory(), TOKENIZER_OPTIONS);
	}

	/**
	 * @return the parse tree of the sentence, or null for an empty or too long sentence or when the
	 *         parser finds no parse
	 */
	@Override
	public Node parseSentence(String sentence) throws Exception {
		// The length limit counts the characters of the untrimmed sentence.
		if (sentence == null || sentence.trim().length() == 0
				|| sentence.length() > maxSentenceLength) {
			return null;
		}
		List<String> tokens = new ArrayList<String>();
		for (CoreLabel cl : tokenizerFactory.getTokenizer(new StringReader(sentence)).tokenize()) {
			tokens.add(cl.word());
		}
		if (tokens.isEmpty()) {
			return null;
		}
		// the token nodes of the sentence under an incomplete node, as OpenNLP's ParserTool does
		String text = String.join(" ", tokens);
		Parse p = new Parse(text, new Span(0, text.length()), AbstractBottomUpParser.INC_NODE, 0, 0);
		// Token spans index into the space-joined text, and each token starts one past the end of
		// the one before. For example, "IL-2 binds" gives spans [0,4) and [5,10).
		int start = 0;
		for (int i = 0; i < tokens.size(); i++) {
			String tok = tokens.get(i);
			p.insert(new Parse(text, new Span(start, start + tok.length()),
					AbstractBottomUpParser.TOK_NODE, 0, i));
			start += tok.length() + 1;
		}
		// Only the single best parse is asked for.
		Parse[] parses = parser.parse(p, 1);
		if (parses == null || parses.length == 0) {
			return null;
		}
		// show() writes brackets in tokens as -LRB-, -RSB- etc.; the root TOP becomes S1
		StringBuffer sb = new StringBuffer();
		parses[0].show(sb);
		// Only the leading root label is renamed; inner labels are kept.
		return ParseTreeManager.asParseTree(sb.toString().replaceFirst("^\\(TOP ", "(S1 "));
	}
}
