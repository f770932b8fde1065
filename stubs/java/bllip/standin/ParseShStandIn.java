// Stand-in for the BLLIP / Charniak-McClosky reranking parser script parse.sh, which no registry serves
// (neither the parser programs nor their models): started by stubs/bin/parse.sh as
// "parse.sh <file>", it reads the file's "<s> sentence </s>" lines and prints one bracketed Penn
// Treebank tree per sentence, one line each, on standard output, as the real script does. The parsing
// is handed to Stanford's lexicalized PCFG parser with its English model from the CoreNLP models jar.
// Trees get the Charniak root label S1 in place of Stanford's ROOT, and a form of be/have/do heading
// a VP that holds a VP gets the Charniak auxiliary tag AUX in place of its verb tag. Standard output
// carries nothing but trees (BLLIPParserManager takes every output line as a tree); a sentence that
// cannot be parsed stops the program with exit code 1, like a parser crash, so that the manager
// resumes after it.
package bllip.standin;

import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.parser.lexparser.LexicalizedParser;
import edu.stanford.nlp.process.CoreLabelTokenFactory;
import edu.stanford.nlp.process.PTBTokenizer;
import edu.stanford.nlp.process.TokenizerFactory;
import edu.stanford.nlp.trees.Tree;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ParseShStandIn
{
	public static final String MODEL = "edu/stanford/nlp/models/lexparser/englishPCFG.ser.gz";

	public static void main(String[] args) throws Exception
	{
		if (args.length != 1) {
			System.err.println("usage: parse.sh <file of \"<s> sentence </s>\" lines>");
			System.exit(2);
		}
		List<String> sentences = readSentences(args[0]);
		LexicalizedParser parser = LexicalizedParser.loadModel(MODEL);
		// CoreNLP's English tokens keep the characters as written (the tree prints "(" and ")" as -LRB-
		// and -RRB-) and, as the Charniak parser does, a hyphenated word such as IL-2 whole, so that
		// PTSentenceMatcher finds the sentence of each tree again
		TokenizerFactory<CoreLabel> tf = PTBTokenizer.factory(new CoreLabelTokenFactory(), "splitHyphenated=false");
		// the calling JVM reads this output with its default charset
		PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true,
				Charset.defaultCharset().name());
		for (String sentence : sentences) {
			if (sentence.length() == 0)
				continue;
			Tree tree;
			try {
				List<CoreLabel> tokens = tf.getTokenizer(new StringReader(sentence)).tokenize();
				tree = parser.parse(tokens);
			} catch (RuntimeException x) {
				x.printStackTrace();
				tree = null;
			}
			if (tree == null) {
				System.err.println("cannot parse: " + sentence);
				out.flush();
				System.exit(1);
			}
			if (tree.label().value().equals("ROOT"))
				tree.label().setValue("S1");
			tagAuxiliaries(tree);
			out.println(tree.toString());
		}
		out.flush();
	}

	static final Set<String> AUX_FORMS = new HashSet<String>(Arrays.asList("be", "am", "is", "are", "was",
			"were", "been", "being", "'s", "'re", "'m", "have", "has", "had", "having", "'ve", "'d", "do",
			"does", "did", "doing"));

	/** Tags AUX each be/have/do verb form (VB*, not MD "'d") that is a child of a VP with a VP child. */
	static void tagAuxiliaries(Tree tree)
	{
		for (Tree vp : tree) {
			if (!vp.value().equals("VP"))
				continue;
			boolean holdsVP = false;
			for (Tree child : vp.children())
				holdsVP |= child.value().equals("VP");
			for (Tree child : vp.children())
				if (holdsVP && child.isPreTerminal() && child.value().startsWith("VB")
						&& AUX_FORMS.contains(child.firstChild().value().toLowerCase()))
					child.label().setValue("AUX");
		}
	}

	/**
	 * The sentences of the "<s> ... </s>" lines, markers removed; blank lines are skipped. The file is
	 * read as UTF-8, or as Latin-1 if it is not valid UTF-8 (the Charniak applier writes Latin-1).
	 */
	static List<String> readSentences(String file) throws Exception
	{
		byte[] bytes = Files.readAllBytes(Paths.get(file));
		String text;
		try {
			text = StandardCharsets.UTF_8.newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException x) {
			text = new String(bytes, StandardCharsets.ISO_8859_1);
		}
		List<String> sentences = new ArrayList<String>();
		for (String line : text.split("\r?\n")) {
			line = line.trim();
			if (line.length() == 0)
				continue;
			if (line.startsWith("<s>"))
				line = line.substring(3);
			if (line.endsWith("</s>"))
				line = line.substring(0, line.length() - 4);
			sentences.add(line.trim());
		}
		return sentences;
	}
}
