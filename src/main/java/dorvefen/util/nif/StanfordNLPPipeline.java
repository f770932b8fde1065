/*
 * Runs Stanford CoreNLP over text and writes each annotated document as XML in outputDir. A single
 * props object is shared by every run method: each overwrites the annotators list before building
 * a new StanfordCoreNLP, and some also set ssplit.eolonly, which then stays on for later calls on
 * the same instance. runNERPipelineWithSBT first splits each text with SBTPipeline and puts one
 * sentence per line so CoreNLP keeps those boundaries; the other list methods annotate content as
 * given. Output names come from the ContentWrapper id, an explicit file name, or nlp_out.xml for
 * the single-text runPipeline.
 */
package dorvefen.util.nif;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.util.FileUtils;

import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.pipeline.StanfordCoreNLP;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A minimal NLP pipeline application that applies Stanford's processors and 
 * writes their output as XML files.
 */
public class StanfordNLPPipeline {
	/**
	 * Read when each StanfordCoreNLP is constructed, so changes must be made before that point;
	 * every change persists across later calls.
	 */
	private Properties props;
	private File outputDir;
	/**
	 * Set only by the two-argument constructor; runPipeline does nothing when it is null.
	 */
	private String text;
	private List<File> inputFiles;
	
	/**
	 * Because eolonly is set from the start, it also governs runPOSPipeline, runPipeline2 and
	 * runNERPipeline called on this instance.
	 */
	public StanfordNLPPipeline(String text, File outputDir) {
		this.text = text;
		this.outputDir = outputDir;
		assert outputDir != null;
		if (!this.outputDir.exists()) {
			this.outputDir.mkdirs();
		}
		this.props = new Properties();
		props.put("annotators", "tokenize, ssplit, pos, lemma, ner, parse, dcoref");
		
		props.put("ssplit.eolonly", "true");   // To support ready-to-process docs with one sentence per line
	}
	
	/**
	 * Leaves ssplit.eolonly unset, so CoreNLP decides sentence boundaries itself until a method
	 * that sets it is called.
	 */
	public StanfordNLPPipeline(File outputDir) {
		this.outputDir = outputDir;
		assert outputDir != null;
		if (!this.outputDir.exists()) {
			this.outputDir.mkdirs();
		}
		this.props = new Properties();
		props.put("annotators", "tokenize, ssplit, pos, lemma, ner, parse, dcoref");
	}
	
	/**
	 * Pairs text with an id; the id becomes the output file stem, so wrappers with equal ids
	 * overwrite each other's XML in list order.
	 */
	public static class ContentWrapper {
		String content;
		String id;
		public ContentWrapper(String content, String id) {
			super();
			this.content = content;
			this.id = id;
		}
		public String getContent() {
			return content;
		}
		public String getId() {
			return id;
		}
	}
	
	/**
	 * Holds sentences already split by the caller, plus an id; the fields are final but the list
	 * is kept as passed.
	 */
	public static class SentencesContentWrapper {
		final List<String> sentences;
		final String id;
		public SentencesContentWrapper(List<String> sentences, String id) {
			super();
			this.sentences = sentences;
			this.id = id;
		}
		public List<String> getSentences() {
			return sentences;
		}
		public String getId() {
			return id;
		}
	}
	
	/**
	 * Part-of-speech and lemma annotation only, one <id>.xml per wrapper; the reduced annotators
	 * setting stays in props afterwards.
	 */
	public void runPOSPipeline(List<ContentWrapper> cwList) throws Exception {
		props.put("annotators", "tokenize, ssplit, pos, lemma");
		StanfordCoreNLP pipeline = new StanfordCoreNLP(props);
		for(ContentWrapper cw : cwList) {
			// create an empty Annotation just with the given text
			Annotation doc = new Annotation(cw.getContent());
			pipeline.annotate(doc);
			File outFile = new File(outputDir, cw.getId() + ".xml");
			PrintWriter out = null;
			try {
				out = new PrintWriter(outFile, "UTF-8");
				pipeline.xmlPrint(doc, out);
			} finally {
				// Closed in finally whether or not xmlPrint throws.
				FileUtils.close(out);
			}
		}
	}
	
	/**
	 * Like runPOSPipeline but adds parse; sentence splitting follows whatever ssplit.eolonly the
	 * instance already holds.
	 */
	public void runPipeline2(List<ContentWrapper> cwList) throws Exception {
		props.put("annotators", "tokenize, ssplit, pos, lemma, parse");
		StanfordCoreNLP pipeline = new StanfordCoreNLP(props);
		for(ContentWrapper cw : cwList) {
			// create an empty Annotation just with the given text
			Annotation doc = new Annotation(cw.getContent());
			pipeline.annotate(doc);
			File outFile = new File(outputDir, cw.getId() + ".xml");
			PrintWriter out = null;
			try {
				out = new PrintWriter(outFile, "UTF-8");
				pipeline.xmlPrint(doc, out);
			} finally {
				FileUtils.close(out);
			}
		}
	}
	
	/**
	 * Joins the caller's sentences with newlines and sets eolonly so each line is one sentence,
	 * e.g. "A b." and "C d." become "A b.\nC d.\n" and two sentences; id is used only for logging,
	 * and output goes to outXmlFileName inside outputDir.
	 */
	public void runNERPipelineNoSBT(List<String> sentences, String id, String outXmlFileName) throws Exception {
		props.put("annotators", "tokenize, ssplit, pos, lemma, parse");
		props.put("ssplit.eolonly", "true");
		int totLen = 0;
		for(String sentence : sentences) {
			totLen += sentence.length();
		}
		// Capacity is the length of all sentences plus one newline each.
		StringBuilder sb = new StringBuilder(totLen + sentences.size());
		for(String sentence : sentences) {
			sb.append(sentence).append('\n');
		}
	
		StanfordCoreNLP pipeline = new StanfordCoreNLP(props);
		Annotation doc = new Annotation(sb.toString());
		
		System.out.println("applying pipeline to:" + id + "...");
		long start = System.currentTimeMillis();
		// apply pipeline to doc
		pipeline.annotate(doc);

		File outFile = new File(outputDir, outXmlFileName);
		PrintWriter out = null;
		try {
			out = new PrintWriter(outFile, "UTF-8");
			pipeline.xmlPrint(doc, out);
		} finally {
			FileUtils.close(out);
		}
		long diff = System.currentTimeMillis() - start;
		System.out.println("Pipeline time:" + diff + " msecs.");
	}
	
	/**
	 * Two passes: first every wrapper is re-split by the boundary detector into newline-separated
	 * sentences, then one pipeline annotates the rewritten texts so CoreNLP keeps the detector's
	 * boundaries. The detector is rebuilt on each call.
	 */
	public void runNERPipelineWithSBT(List<ContentWrapper> cwList) throws Exception {
		props.put("annotators", "tokenize, ssplit, pos, lemma, parse");
		props.put("ssplit.eolonly", "true");  // To support ready-to-process docs with one sentence per line	
		
		SBTPipeline sbtPipeline = new SBTPipeline(CharSetEncoding.UTF8);
		List<ContentWrapper> newCWList = new ArrayList<>(cwList.size());
		for(ContentWrapper cw : cwList) {
			List<String> sentences = sbtPipeline.getSentences(cw.getContent());
			int totLen = 0;
			for(String sentence : sentences) {
				totLen += sentence.length();
			}
			StringBuilder sb = new StringBuilder(totLen + sentences.size());
			for(String sentence : sentences) {
				sb.append(sentence).append('\n');
			}
			ContentWrapper newCW = new ContentWrapper(sb.toString(), cw.getId());
			newCWList.add(newCW);
		}
		// Rebinds only the local variable; the caller's list and wrappers are left unchanged.
		cwList = newCWList;
		
		// Built after the first pass and once for all wrappers, so its setup cost is shared across
		// them.
		StanfordCoreNLP pipeline = new StanfordCoreNLP(props);
		int count = 1;
		for(ContentWrapper cw : cwList) {
			Annotation doc = new Annotation(cw.getContent());
			
			System.out.println("applying pipeline to:" + cw.getId() + "...");
			System.out.println(count + " of " + cwList.size());
			long start = System.currentTimeMillis();
			// apply pipeline to doc
			pipeline.annotate(doc);

			File outFile = new File(outputDir, cw.getId() + ".xml");
			PrintWriter out = null;
			try {
				out = new PrintWriter(outFile, "UTF-8");
				// PrintWriter(File, String) writes with the given charset, matching the XML declaration.
				pipeline.xmlPrint(doc, out);
			} finally {
				FileUtils.close(out);
			}
			long diff = System.currentTimeMillis() - start;
			System.out.println("Pipeline time:" + diff + " msecs.");
			count++;
		}
	}
	
	/**
	 * Does not touch ssplit.eolonly, so it splits only at line ends if the constructor or an
	 * earlier call on this instance set it.
	 */
	public void runNERPipeline(List<ContentWrapper> cwList) throws Exception {
		props.put("annotators", "tokenize, ssplit, pos, lemma, parse");
		
		StanfordCoreNLP pipeline = new StanfordCoreNLP(props);
		int count = 1;
		for(ContentWrapper cw : cwList) {
			// create an empty Annotation just with the text
			Annotation doc = new Annotation(cw.getContent());
			
			System.out.println("applying pipeline to:" + cw.getId() + "...");
			System.out.println(count + " of " + cwList.size());
			long start = System.currentTimeMillis();
			// apply pipeline to doc
			pipeline.annotate(doc);

			File outFile = new File(outputDir, cw.getId() + ".xml");
			PrintWriter out = null;
			try {
				out = new PrintWriter(outFile, "UTF-8");
				pipeline.xmlPrint(doc, out);
			} finally {
				FileUtils.close(out);
			}
			long diff = System.currentTimeMillis() - start;
			System.out.println("Pipeline time:" + diff + " msecs.");
			count++;
		}
	}
	
	
	/**
	 * Uses props as they stand: the full annotator list from the constructor unless an earlier run
	 * method replaced it.
	 */
	public void runPipeline() throws Exception {
		StanfordCoreNLP pipeline = new StanfordCoreNLP(props);
		// create an empty Annotation just with the given text
		if (text != null) {
			Annotation doc = new Annotation(text);
			// run all Annotators on this text
			pipeline.annotate(doc);
			// Fixed name, so repeated runs overwrite the same file.
			File outFile = new File(outputDir, "nlp_out.xml");
			PrintWriter out = null;
			try {
				out = new PrintWriter(outFile, "UTF-8");
				pipeline.xmlPrint(doc, out);
			} finally {
				FileUtils.close(out);
			}
		}
	}
	
	public static void main(String[] args) throws Exception {
		String text = "Alzheimer's disease (AD) is characterized by progressive loss of cognitive function, dementia and altered behavior. Over 30 million people worldwide suffer from AD and available therapies are still palliative rather than curative. Recently, Memoquin (MQ), a quinone-bearing polyamine compound, has emerged as a promising anti-AD lead candidate, mainly thanks to its multi-target profile. MQ acts as an acetylcholinesterase and β-secretase-1 inhibitor, and also possesses anti-amyloid and anti-oxidant properties. Despite this potential interest, in vivo behavioral studies with MQ have been limited. Here, we report on in vivo studies with MQ (acute and sub-chronic treatments; 7-15 mg/kg per os) carried out using two different mouse models: i) scopolamine- and ii) beta-amyloid peptide- (A\u03B2-) induced amnesia. Several aspects related to memory were examined using the T-maze, the Morris water maze, the novel object recognition, and the passive avoidance tasks. At the dose of 15 mg/kg, MQ was able to rescue all tested aspects of cognitive impairment including spatial, episodic, aversive, short and long-term memory in both scopolamine- and A\u03B2-induced amnesia models. Furthermore, when tested in primary cortical neurons, MQ was able to fully prevent the A\u03B2-induced neurotoxicity mediated by oxidative stress. The results support the effectiveness of MQ as a cognitive enhancer, and highlight the value of a multi-target strategy to address the complex nature of cognitive dysfunction in AD.";
		String text2 = "Full-length mouse TH (residues 1–499) was cloned into a modified pET30 vector encoding an N-terminal 8× His tag followed by a TEV protease cleavage site (MHHHHHHHHENLYFQSS).\n The DNA template was a cDNA clone from OriGene (Rockville, MD; Cat. no. MC216977; Accession #NM_009377).\n To express the protein, the plasmid was transformed into Escherichia coli BL21 DE3 cells from Invitrogen.\n Fresh colonies were used to inoculate TB media containing 2% glucose and 50 μg/ml kanamycin, and the cultures were grown overnight at 37°C.\n The following morning, the culture was diluted to OD600 ~0.1 in TB media/50 μg/ml kanamycin and shaken at 37°C until the OD600 reached ~0.4.\n The flasks were then transferred to 16°C and induced with 0.4mM IPTG when the OD600 reached 0.8–0.9, followed by shaking for an additional 18–20h at 16°C.\n The culture was harvested by centrifugation and frozen at −80°C. To purify the protein, the cell pellets were resuspended in buffer A (50 mM NaHPO (pH 8.0), 300 mM NaCl, 10 mM imidazole, 5% glycerol, 2 mM β-mercaptoethanol, 100 μM PMSF, and EDTA-free Complete protease inhibitor tablets) and lysed using a microfluidiser.\n";
		// text2 ends each sentence with a line break, which the eolonly setting of this
		// constructor turns into sentence boundaries.
		StanfordNLPPipeline pipe = new StanfordNLPPipeline(text2, new File("/tmp/nlp"));
		pipe.runPipeline();
	}

}
