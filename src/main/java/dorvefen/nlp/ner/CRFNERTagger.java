package dorvefen.nlp.ner;

import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import edu.umass.cs.mallet.base.fst.CRF4;
import edu.umass.cs.mallet.base.pipe.Pipe;
import edu.umass.cs.mallet.base.pipe.SerialPipes;
import edu.umass.cs.mallet.base.pipe.iterator.LineGroupIterator;
import edu.umass.cs.mallet.base.types.Instance;
import edu.umass.cs.mallet.base.types.InstanceList;
import edu.umass.cs.mallet.base.types.Sequence;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Tags named entities with a CRF model written by CRFNERTrainer. The input is one sentence a line,
 * tokens <code>word[|IOB-tag][:{POS[,NPC]}]</code>; the output has one <code>word|tag</code>
 * token per input token.
 */
public class CRFNERTagger {
	protected CRF4 crf;
	protected Pipe pipe;

	/**
	 * Loads the model. If an option map is given, it replaces the options saved with the model;
	 * the helpers (not saved with the model) must be given when the options use them.
	 */
	public CRFNERTagger(String crfModelSerFile, Map<String, Boolean> optionMap,
			UMLSSTHelper stHelper, WordClusterHelper wcHelper) throws Exception {
		crfModelSerFile = FileUtils.adjustPath(crfModelSerFile);
		crf = (CRF4) GenUtils.deserialize(crfModelSerFile);
		pipe = crf.getInputPipe();
		// The first pipe of the saved SerialPipes is the Input2TokenSequence that CRFNERTrainer
		// put there. The helpers are set on it here because they are not stored with the model.
		Input2TokenSequence i2ts = (Input2TokenSequence) ((SerialPipes) pipe).getPipe(0);
		i2ts.setStHelper(stHelper);
		i2ts.setWcHelper(wcHelper);
		// Without a map, the options serialized with the model stay in force.
		if (optionMap != null) {
			i2ts.setOptionMap(optionMap);
		}
	}

	/**
	 * @return for each input line, the tokens (row 0) and their predicted tags (row 1)
	 */
	protected List<String[][]> tagNamedEntities(String text) {
		InstanceList instanceList = new InstanceList(pipe);
		// Every line is its own instance, so each input line is tagged as one sentence.
		instanceList.add(new LineGroupIterator(new StringReader(text), Pattern.compile("^.*$"),
				false));
		List<String[][]> resultList = new ArrayList<String[][]>(instanceList.size());
		for (int k = 0; k < instanceList.size(); k++) {
			Instance instance = instanceList.getInstance(k);
			Sequence input = (Sequence) instance.getData();
			Sequence predictedOut = crf.viterbiPath(input).output();
			String[][] tokTagArr = new String[2][];
			// Tokens come from the instance source split on whitespace, and token i gets predicted
			// label i, so the pipe must give one sequence element per whitespace token.
			String source = instance.getSource().toString();
			// split() would turn an empty line into one empty token, so an empty line gets no
			// tokens instead.
			tokTagArr[0] = source.length() == 0 ? new String[0] : source.split("\\s+");
			tokTagArr[1] = new String[tokTagArr[0].length];
			for (int i = 0; i < tokTagArr[0].length; i++) {
				tokTagArr[1][i] = predictedOut.get(i).toString();
			}
			resultList.add(tokTagArr);
		}
		return resultList;
	}

	public String tagAsIOB(String text) {
		List<String[][]> results = tagNamedEntities(text);
		// Twice the input length leaves room for the "|tag" added to each token.
		StringBuilder buf = new StringBuilder(2 * text.length());
		for (String[][] tokTagArr : results) {
			for (int i = 0; i < tokTagArr[0].length; i++) {
				if (i > 0) buf.append(' ');
				buf.append(tokTagArr[0][i]).append('|').append(tokTagArr[1][i]);
			}
			// One output line per input line, empty lines included, so output lines match input
			// lines.
			buf.append('\n');
		}
		return buf.toString();
	}

	public void saveAsIOB(String taggedText, File taggedFile) throws IOException {
		BufferedWriter out = null;
		try {
			// Written as Latin-1, the encoding the trainer reads IOB files in.
			out = FileUtils.newLatin1CharSetWriter(taggedFile.getAbsolutePath());
			out.write(taggedText);
		} finally {
			FileUtils.close(out);
		}
	}
}
