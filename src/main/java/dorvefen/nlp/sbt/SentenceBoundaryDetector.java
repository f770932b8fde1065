/*
 * Splits raw text into sentences by running a sentence-boundary classifier and mapping its
 * tokenized, newline-separated output back onto spans of the original text. Each public entry
 * point builds a Parser (abbreviation and lexicon maps) and then a classifier from the factory on
 * first use, and keeps both for later calls on the same instance. Config supplies the paths for
 * the abbreviation list, lexicon, raw training file, derived training file and model. train hands
 * the training paths and model path to the classifier, and tagging hands it the same model path.
 * Static helpers pick a likely title from citation sentences, and main runs one of two demo flows.
 */
package dorvefen.nlp.sbt;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class SentenceBoundaryDetector {
	private Config config;
	private Parser parser;
	/**
	 * Created lazily by whichever of train or the tagging methods runs first, then reused. It is
	 * built with the parser, so it is never created while parser is null.
	 */
	private ISentenceBoundaryClassifier classifier;
	/**
	 * Only 1 or 2 pass the constructor's assertion; the two-argument constructor uses 2.
	 */
	private int classifierType = 2;
	private CharSetEncoding csEncoding;

	public SentenceBoundaryDetector(Config config, int classifierType, CharSetEncoding csEncoding) {
		this.config = config;

		Assertion.assertTrue(classifierType == 1
				|| classifierType == 2);
		this.classifierType = classifierType;
		this.csEncoding = csEncoding;
	}

	public SentenceBoundaryDetector(Config config, CharSetEncoding csEncoding) {
		this(config, 2, csEncoding);
	}

	/**
	 * First turns the raw training file into the derived training file, then trains from that file
	 * against the model path. The two classifier calls must stay in this order because the second
	 * reads what the first writes.
	 */
	public void train() throws Exception {
		if (parser == null) {
			parser = new Parser();
			// The parser is filled before the classifier is created because the factory receives
			// this parser instance.
			parser.prepAbbrevMap(config.getAbbrevListFile(), csEncoding);
			parser.prepLexiconMap(config.getLexiconMapFile(), csEncoding);
		}

		if (classifier == null) {
			classifier = SentenceBoundaryClassifierFactory.createClassifier(classifierType,
					3, 4, parser, csEncoding);
		}

		classifier.prepareTrainingDataSet(config.getSbtTrainingFile(), config.getTrFile());
		classifier.train(config.getTrFile(), config.getModelFile());
	}

	/**
	 * Same flow as tagSentenceBoundaries, except that the classifier's streaming method produces
	 * the tagged text.
	 */
	public List<String> tagSentenceBoundariesStreaming(String s, boolean verbose)
			throws Exception {

		if (parser == null) {
			parser = new Parser();
			parser.prepAbbrevMap(config.getAbbrevListFile(), csEncoding);
			parser.prepLexiconMap(config.getLexiconMapFile(), csEncoding);
		}

		if (classifier == null) {
			classifier = SentenceBoundaryClassifierFactory.createClassifier(classifierType,
					3, 4, parser, csEncoding);
		}

		String taggedContent = classifier
				.findSentenceBoundariesStreaming(s, config.getModelFile(), false);
		// The classifier output holds one tokenized sentence per line, and getSentences aligns
		// each line with the original text.
		String[] sentences = taggedContent.split("\n");
		List<String> contentSentences = getSentences(s, sentences);

		if (verbose) {
			System.out.println("--------- Content Sentences (no tokenization) --------");
			for (String str : contentSentences) {
				System.out.println(str);
			}
		}
		return contentSentences;
	}

	public List<String> tagSentenceBoundaries(String s) throws Exception {
		return tagSentenceBoundaries(s, false);
	}

	/**
	 * Returns sentences as they appear in s, with original spacing and punctuation inside each one
	 * and only the ends trimmed.
	 */
	public List<String> tagSentenceBoundaries(String s, boolean verbose) throws Exception {
		if (parser == null) {
			parser = new Parser();
			parser.prepAbbrevMap(config.getAbbrevListFile(), csEncoding);
			parser.prepLexiconMap(config.getLexiconMapFile(), csEncoding);
		}

		if (classifier == null) {
			classifier = SentenceBoundaryClassifierFactory.createClassifier(classifierType,
					3, 4, parser, csEncoding);
		}

		String taggedContent = classifier
				.findSentenceBoundaries(s, config.getModelFile(), false);
		String[] sentences = taggedContent.split("\n");
		List<String> contentSentences = getSentences(s, sentences);

		if (verbose) {
			System.out.println("--------- Content Sentences (no tokenization) --------");
			for (String str : contentSentences) {
				System.out.println(str);
			}
		}
		return contentSentences;
	}

	/**
	 * Walks origContent left to right, finding each token in order. Example: "Hi there. Bye." with
	 * lines "Hi there ." and "Bye ." gives fromIdx 2, 8, 9, so substring(0,9) is "Hi there."; then
	 * start 9, fromIdx 13, 14 gives "Bye." after trim. An empty line yields one empty token that
	 * matches at fromIdx, so an empty sentence is added.
	 */
	protected List<String> getSentences(String origContent, String[] tokenizedSentences) {
		List<String> sentences = new ArrayList(tokenizedSentences.length);

		int start = 0;
		for (String tokSentence : tokenizedSentences) {
			String[] toks = tokSentence.split("\\s+");
			int idx = 0;
			int fromIdx = start;

			boolean skip = false;
			for (int i = 0; i < toks.length; i++) {
				// indexOf returns the first occurrence at or after fromIdx, so tokens must keep
				// their original order, and any token text the tokenizer rewrote is not found.
				idx = origContent.indexOf(toks[i], fromIdx);
				if (idx == -1) {
					// Diagnostics go to standard output and show the unmatched token and the
					// remaining text.
					System.out.println("tok:" + toks[i] + " fromIdx:" + fromIdx);
					System.out.println(origContent.substring(fromIdx));
					System.out.println("tokSentence:" + tokSentence);
					System.out.println("origContent from start: " + origContent.substring(start));
				}
				
				if (idx == -1){
					// token not found in the original content, skip this sentence; its other
					// tokens still move fromIdx on, so the next sentence starts after it
					skip = true;
					continue;
				}

				fromIdx = idx + toks[i].length();
			}

			if (!skip){
				String s = origContent.substring(start, fromIdx).trim();
				sentences.add(s);
			}
			// The next sentence's search begins where the last matched token ended, whether or not
			// this sentence was kept.
			start = fromIdx;
		}

		return sentences;
	}

	/**
	 * Configuration
	 */
	public static class Config {
		/**
		 * Stays null with the no-argument constructor, which leaves every path relative.
		 */
		private String workDir = null;

		private String modelFile = null;
		private String trFile = null;

		private String sbtTrainingFile = null;

		/**
		 * These initial values carry a ${home} placeholder and are passed through
		 * FileUtils.adjustPath in the workDir constructor.
		 */
		private String abbrevListFile = "${home}/dev/java/dorvefen/conf/sbt/abbrv.lst";
		private String lexiconMapFile = "${home}/dev/java/dorvefen/conf/sbt/LEXICON.BROWN.AND.WSJ";
		/**
		 * Bean property descriptors keyed by property name, filled in the workDir constructor to
		 * find the setter for each DEFAULT_ constant.
		 */
		protected Map<String, PropertyDescriptor> pdMap = new HashMap();

		/**
		 * Each DEFAULT_ constant must share its suffix with a bean property that has a setter,
		 * e.g. DEFAULT_modelFile with setModelFile, or the assertions in the workDir constructor
		 * fail.
		 */
		public static final String DEFAULT_modelFile = "sbt/classifier.mdl";
		public static final String DEFAULT_trFile = "sbt/train.dat";

		/**
		 * trFile and sbtTrainingFile stay null here, so train needs them set through their setters
		 * first.
		 */
		public Config() {
			abbrevListFile = "sbt/abbrv.lst";
			lexiconMapFile = "sbt/LEXICON.BROWN.AND.WSJ";

			modelFile = "sbt/classifier.mdl";
		}

		/**
		 * Creates workDir and workDir/sbt with a single mkdir each, then rewrites every DEFAULT_
		 * property under workDir through its setter.
		 */
		public Config(String workDir) throws Exception {
			this.workDir = workDir;

			this.abbrevListFile = FileUtils.adjustPath(abbrevListFile);
			this.lexiconMapFile = FileUtils.adjustPath(lexiconMapFile);

			File file = new File(this.workDir);
			if (!file.exists()) {
				file.mkdir();
			}

			file = new File(this.workDir, "sbt");
			if (!file.exists()) {
				file.mkdir();
			}

			// The Introspector pairs getters and setters into properties, which is how a DEFAULT_
			// suffix is mapped to its write method.
			BeanInfo bi = Introspector.getBeanInfo(Config.class);
			for (PropertyDescriptor pd : bi.getPropertyDescriptors()) {
				pdMap.put(pd.getName(), pd);
			}

			Class clazz = Config.class;
			Set<String> noPathSet = new HashSet(7);

			// apply each DEFAULT_<property> constant through the property's setter
			Field[] fields = clazz.getDeclaredFields();
			for (Field f : fields) {
				if (f.getName().startsWith("DEFAULT_")) {
					// Strips the 8-character "DEFAULT_" prefix to get the property name.
					String name = f.getName().substring(8);
					PropertyDescriptor pd = pdMap.get(name);
					Assertion.assertNotNull(pd);
					Method method = pd.getWriteMethod();
					Assertion.assertNotNull(method);
					// Boolean properties take the constant as it is; properties of types other
					// than boolean and String are left untouched.
					if (pd.getPropertyType() == boolean.class) {
						method.invoke(this, new Object[] { f.get(this) });
					} else if (pd.getPropertyType() == String.class) {
						if (noPathSet.contains(name)) {
							method.invoke(this, new Object[] { f.get(this) });
						} else {
							// For example, with workDir "/w", DEFAULT_trFile gives
							// "/w/sbt/train.dat" as the training file path.
							String s = (String) f.get(this);
							s = workDir + "/" + s;
							method.invoke(this, new Object[] { s });
						}
					}
				}
			}

			// Prints the name and current value of every declared field, static constants
			// included.
			for (Field f : fields) {
				System.out.println(f.getName() + " : " + f.get(this));
			}
		}

		public String getModelFile() {
			return modelFile;
		}

		public String getTrFile() {
			return trFile;
		}

		public String getWorkDir() {
			return workDir;
		}

		/**
		 * Unlike the other setters, this one passes the path through FileUtils.adjustPath, so a
		 * ${home} placeholder can be used here.
		 */
		public void setSbtTrainingFile(String sbtTrainingFile) {
			this.sbtTrainingFile = FileUtils.adjustPath(sbtTrainingFile);
		}

		public String getSbtTrainingFile() {
			return sbtTrainingFile;
		}

		public String getAbbrevListFile() {
			return abbrevListFile;
		}

		public void setAbbrevListFile(String abbrevListFile) {
			this.abbrevListFile = abbrevListFile;
		}

		public String getLexiconMapFile() {
			return lexiconMapFile;
		}

		public void setLexiconMapFile(String lexiconMapFile) {
			this.lexiconMapFile = lexiconMapFile;
		}

		public void setModelFile(String modelFile) {
			this.modelFile = modelFile;
		}

		public void setTrFile(String trFile) {
			this.trFile = trFile;
		}
	}

	/**
	 * Demo: builds a Config under a working directory, trains classifier type 2 on LATIN1 text and
	 * tags two sample abstracts. The non-verbose overload prints nothing, so only Config's field
	 * dump appears.
	 */
	public static void testWithSVMClassifier() throws Exception {
		String workDir = FileUtils.adjustPath("${home}/dev/java/dorvefen/preprocess");

		Config config = new Config(workDir);

		config.setSbtTrainingFile("${home}/dev/java/dorvefen/conf/sbt/train2.txt");

		SentenceBoundaryDetector sbd = new SentenceBoundaryDetector(config,
				2, CharSetEncoding.LATIN1);

		sbd.train();

		sbd.tagSentenceBoundaries(testAbstract);
		
		System.out.println("-------------------------------");
		sbd.tagSentenceBoundaries(testAbstract2);
	}
	
	public static void testWithSVMClassifierUTF8() throws Exception {
		String workDir = FileUtils.adjustPath("${home}/dev/java/dorvefen/preprocess");

		Config config = new Config(workDir);

		config.setSbtTrainingFile("${home}/dev/java/dorvefen/conf/sbt/train2.txt");

		SentenceBoundaryDetector sbd = new SentenceBoundaryDetector(config,
				2, CharSetEncoding.UTF8);

		sbd.train();

		sbd.tagSentenceBoundaries(testAbstract4);
	}
	
	/**
	 * Trains type 2 on a citation training file, then splits each line read from a file into
	 * sentences, printing them and the title findTitle picks.
	 */
	public static void prepSVMClassifierUTF8ForCitation() throws Exception {
		String workDir = FileUtils.adjustPath("${home}/dev/java/dorvefen/preprocess");

		Config config = new Config(workDir);

		config.setSbtTrainingFile("${home}/dev/java/dorvefen/conf/sbt/train_citation.txt");

		SentenceBoundaryDetector sbd = new SentenceBoundaryDetector(config,
				2, CharSetEncoding.UTF8);

		sbd.train();

		String[] citations = FileUtils.readLines("/tmp/citation_sbt_test.txt", true, CharSetEncoding.UTF8);
		for (String citation: citations) {
			List<String> sentences = sbd.tagSentenceBoundaries(citation);
			for (String sentence: sentences){
				System.out.println(sentence);
			}
			String title = findTitle(sentences);

			System.out.println("Title: " + title);
			System.out.println("============================");
		}
	}
	
	/**
	 * The first sentence containing a double quote ends the scan and its quoted text is returned.
	 * Until then, sentences with a page range or year match are dropped, and so are author-like
	 * sentences with more than two commas. Example: ["Smith J, Doe A, Roe B, Poe C.", "Deep nets
	 * for text.", "J Biol 12:100-110."] drops the first (author2, 3 commas) and the third (page
	 * range), leaving "Deep nets for text.".
	 */
	public static String findTitle(List<String> sentences){
		Pattern pageRange = Pattern.compile("\\d+\\-\\d+");
		// Matches any four-digit run starting with 1 or 2, with or without parentheses, so such a
		// sentence is dropped even when the number is not a year.
		Pattern year = Pattern.compile("\\(?[12]\\d\\d\\d\\)?");
		Pattern author = Pattern.compile("\\b[A-Z]\\.([A-Z]\\.)?\\s");
		Pattern author2 = Pattern.compile("[A-Z][a-z]+\\s+[A-Z][A-Z]?");
		
		// The caller's list is copied, so removals through the iterator leave it unchanged.
		List<String> list = new ArrayList(sentences);
		String title = null;
		for (Iterator<String> it = list.iterator(); it.hasNext(); ){
			String sentence = it.next();
			if (sentence.indexOf('"') != -1){
				title = sentence;
				break;
			}
			
			if (SentenceBoundaryDetector.matches(sentence, pageRange)){
				it.remove();
				continue;
			}
			
			if (SentenceBoundaryDetector.matches(sentence, year)){
				it.remove();
				continue;
			}
			
			if (SentenceBoundaryDetector.matches(sentence, author) ||
					SentenceBoundaryDetector.matches(sentence, author2)){
				int c = StringUtils.countMatches(sentence, ",");
				if (c > 2){
					it.remove();
				}
			}			
		}
		
		if (title != null){
			int startIdx = title.indexOf('"');
			int endIdx = title.lastIndexOf('"');
			// With only one quote the title runs to the end, e.g. 'See "Deep nets' gives start 4,
			// end 14 and returns "Deep nets"; with two or more quotes it is the text between the
			// first and the last.
			endIdx = (endIdx != -1 && endIdx != startIdx) ? endIdx : title.length();
			Assertion.assertTrue(endIdx != -1);
			System.out.println("startIdx:" + startIdx + " endIdx:" + endIdx);
			return title.substring(startIdx + 1, endIdx).trim();
		}else{
			// No quoted sentence: the longest remaining sentence wins, the earliest on ties; an
			// empty list leaves title null.
			int max = -1;
			for(String s: list){
				if (s.length() > max){
					max = s.length();
					title = s;
				}
			}
		}
		
		return title;
	}
	
	/**
	 * Uses find, so the pattern may match anywhere in text rather than the whole string.
	 */
	public static boolean matches(String text, Pattern pattern){
		Matcher matcher = pattern.matcher(text);
		return matcher.find();
	}
	
	/**
	 * Sample inputs for the demo methods.
	 */
	static String testAbstract = "Schizophrenia is associated with impairments of attentional control on classic experimental paradigms such as the Stroop task. However, at a basic level the neurochemical mechanisms that may be responsible for such impairments are poorly understood. In this study, we sought to investigate the influence of brain monoamine function on Stroop task performance in healthy participants using the established methods of acute dietary serotonin, dopamine, and combined monoamine depletion. The study was a double-blind placebo controlled design in which 12 healthy male participants completed the Stroop task under four acute treatment conditions: (a) balanced/placebo control, (b) acute tryptophan depletion, (c) acute tyrosine/phenylalanine depletion, and (d) acute tyrosine/phenylalanine/tryptophan depletion (combined monoamine depletion). Decreased Stroop interference indicating improved attentional control was observed after both tryptophan depletion and tyrosine/phenylalanine depletion, while there was no significant change in interference after combined monoamine depletion. Findings suggest that reduced tonic dopamine or serotonin activity within specific neural circuits (such as the striatum, anterior cingulate, or prefrontal cortex) may play a critical role in attentional control, possibly by improving gating of information via reducing noise in monoaminergic systems. These findings enhance our understanding of the neurochemical basis of attentional control and the possible cause of attentional control deficits in schizophrenia.Neuropsychopharmacology advance online publication, 6 December 2006; doi:10.1038/sj.npp.1301262.";
	
	static String testAbstract2 = "Two wild-type control groups were given either the same 6D11 injections or vehicle solution. Additional groups of APP/PS1 transgenic mice were given either i.p. injections of vehicle solution or the same dose of mouse IgG over the same period.";
	
	static String testAbstract3 = "Next , the sections were incubated with 1:50 anti-D2 receptor mouse monoclonal IgG -LRB- D2DR , Santa Cruz Biotechnology -RRB- and 1:1000 anti-5HT1A receptor rabbit polyclonal antibody -LRB- 5HT1A , Abcam Biotechnology -RRB- overnight at 4 \u00ac\u221e C , and washed in 0.05 M PBS -LRB- 3 \u221a\u00f3 5 min -RRB- at room temperature , followed by an incubation in secondary goat anti-rabbit IgG - LRB- 1:1000 , Santa Cruz Biotechnology -RRB- antibody for 1 h. The sections were washed in 0.05 M PBS -LRB- 3 \u221a\u00f3 5 min -RRB- at room temperature and incubated with the avidin -- biotin -- peroxidase complex for 1 h. Finally , after washing in 0.05 M PBS -LRB- 3 \u221a\u00f3 5 min -RRB- at room temperature , the sections were immunoreacted with 0.003 % hydrogen peroxide in the presence of 0.05 % 3,3 ` - dianino-benzidine -LRB- DAB -RRB- and then dehydrated with a series of alcohol washes as follows : 3 \u221a\u00f3 30 min at 70 % , 90 % and 96 % ethanol , and 3 \u221a\u00f3 30 min at 100  % ethanol .";
	
	static String testAbstract4 = "Next , the sections were incubated with 1:50 anti-D2 receptor mouse monoclonal IgG ( D2DR , Santa Cruz Biotechnology ) and 1:1000 anti-5HT1A receptor rabbit polyclonal antibody ( 5HT1A , Abcam Biotechnology ) overnight at 4 \u00b0 C , and washed in 0.05 M PBS ( 3 \u00d7 5 min ) at room temperature , followed by an incubation in secondary goat anti-rabbit IgG ( 1:1000 , Santa Cruz Biotechnology ) ) antibody for 1 h. The antibody against actin was purchased from Santa Cruz Biotechnology ( Santa Cruz , CA ) , and the antibody against histone H1 ( Clone AE-4 ) was purchased from Millipore ( Billerica , MA ) .";
	
	/**
	 * Same flow as testWithSVMClassifier but with classifier type 1, tagging only the first sample
	 * abstract.
	 */
	public static void testWithMLPClassifer() throws Exception {
		String workDir = FileUtils.adjustPath("${home}/dev/java/dorvefen/preprocess");

		Config config = new Config(workDir);

		config.setSbtTrainingFile("${home}/dev/java/dorvefen/conf/sbt/train2.txt");

		SentenceBoundaryDetector sbd = new SentenceBoundaryDetector(config,
				1, CharSetEncoding.LATIN1);

		sbd.train();

		sbd.tagSentenceBoundaries(testAbstract);

	}

	/**
	 * The argument "abstract" runs the UTF-8 abstract demo; any other argument, or none, runs the
	 * citation title flow.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length > 0 && args[0].equals("abstract")) {
			testWithSVMClassifierUTF8();
		} else {
			prepSVMClassifierUTF8ForCitation();
		}
	}
}
