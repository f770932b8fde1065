/*
 * Command-line utilities that read, transform and rewrite index XML files of documents, sentences,
 * parse trees and named entities (NEs). Each file is loaded through FileInfo and saved back as
 * UTF-8 XML with a creator comment naming this class. cli parses the options and dispatches to one
 * of five commands: removing NEs, extracting one document's text, rewriting parenthesis codes,
 * sampling sentences by NE frequency, or adding parse trees. Other static methods combine per-PMID
 * files into one file or build a file from CSV rows. The parenthesis rewrite relies on
 * NamedEntityLocFixer, which walks whitespace tokens with an NERStack of nested NE records to
 * recompute character offsets.
 */
package dorvefen.util.nif.ner;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.FrequencyTable;
import dorvefen.nlp.common.Node;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.NEInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.common.index.TextInfo;
import dorvefen.nlp.parsing.syntactic.ISyntacticParser;
import dorvefen.nlp.parsing.syntactic.OpenNLPParser;
import dorvefen.nlp.tools.sentence.ParseTree2SentenceTokenAligner;
import dorvefen.nlp.tools.sentence.TokenInfo;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import commonlib.CSVParser;

import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.trees.Tree;
import edu.stanford.nlp.trees.TreeCoreAnnotations;
import edu.stanford.nlp.util.CoreMap;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.jdom.Comment;

public class IdxFileUtils {

	/**
	 * Splits the files in rootDir whose names end with suffix into batches of batchSize and writes
	 * one XML file per batch into outDir. Only sentences with at least one catnum-typed NE are
	 * kept. For 25 matching files and batchSize 10, numBatchs is 3, the batches hold 10, 10 and 5
	 * files, and the outputs get the endings _1, _2 and _3; a single batch gets no ending.
	 * batchSize must be positive because it is a divisor. The frequency table of lowercased NE
	 * strings spans all batches and is printed once at the end.
	 */
	public static void combineAntibodies(File rootDir, final String suffix,
			int batchSize, File outDir) throws Exception {
		// rootDir must be a listable directory, because the returned array is used without a null
		// check. File.listFiles guarantees no order, so batch membership follows whatever order
		// the file system returns.
		File[] files = rootDir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(suffix);
			}
		});
		FrequencyTable<String> fq = new FrequencyTable<String>();
		int numBatchs = files.length / batchSize;
		if (files.length % batchSize > 0) {
			numBatchs++;
		}
		int offset = 0;
		for (int batch = 1; batch <= numBatchs; batch++) {
			final int numDocs = Math.min(batchSize, files.length - offset);
			// Document indices restart at 1 in every batch, and only files that contribute at
			// least one sentence consume an index.
			int docIdx = 1;
			FileInfo outFI = new FileInfo("", "", "");
			for (int i = offset; i < offset + numDocs; i++) {
				File f = files[i];

				FileInfo fi = new FileInfo(f.getAbsolutePath(),
						CharSetEncoding.UTF8);
				List<SentenceInfo> list = getSentencesWithNEsHavingCatNum(fi);
				if (!list.isEmpty()) {
					// The PMID is the file name up to the first occurrence of suffix; for
					// "12345_ner.xml" with suffix "_ner.xml" it is "12345".
					int idx = f.getName().indexOf(suffix);
					String PMID = f.getName().substring(0, idx);
					DocumentInfo di = new DocumentInfo(docIdx, PMID);
					di.setDescription(PMID);
					outFI.appendDocument(di);
					for (SentenceInfo si : list) {
						// The copy is renumbered to the new docIdx, while the original sentence
						// still supplies the text used for the NE substrings below.
						SentenceInfo newSi = new SentenceInfo(si, docIdx);
						String sentence = si.getText().getText();
						di.addSentenceInfo(newSi, docIdx);
						// NE start and end indices are character offsets into the sentence text,
						// with the end exclusive, as substring requires.
						for (NEInfo ne : si.getNeList()) {
							String neStr = sentence.substring(ne.getStartIdx(),
									ne.getEndIdx());
							fq.addValue(neStr.toLowerCase());
						}
					}
					docIdx++;
				}
			}
			offset += numDocs;
			File outFile = new File(outDir,
					"antibody_lit_antibodies_with_catnums"
							+ (numBatchs > 1 ? "_" + batch : "") + ".xml");

			Comment comment = new Comment(GenUtils.prepCreatorComment(IdxFileUtils.class.getName()));
			outFI.saveAsXML(outFile.getAbsolutePath(), comment,
					CharSetEncoding.UTF8);
			System.out.println("saved " + outFile);
		}
		System.out.println(fq);
		fq.dumpSortedByFreq();
	}

	/**
	 * Empties every sentence's NE list but keeps all documents, sentences and parse trees, then
	 * writes the result to outIdxXmlFile.
	 */
	public static void removeNEs(String inIdxXmlFile, String outIdxXmlFile)
			throws Exception {
		FileInfo fi = new FileInfo(inIdxXmlFile, CharSetEncoding.UTF8);
		for (DocumentInfo di : fi.getDiList()) {
			for (SentenceInfo si : di.getSiList()) {
				if (si.hasNamedEntities()) {
					si.getNeList().clear();
				}
			}
		}

		Comment comment = new Comment(GenUtils.prepCreatorComment(IdxFileUtils.class.getName()));
		fi.saveAsXML(outIdxXmlFile, comment, CharSetEncoding.UTF8);
		System.out.println("saved " + outIdxXmlFile);
	}

	/*
	 * Merges the documents sharing the same PMID into a single document,
	 * renumbering the documents sequentially.
	 */
	public static void fixIdxFileForJNS(String inIdxXmlFile, String outIdxXmlFile)
			throws Exception {
		FileInfo fi = new FileInfo(inIdxXmlFile, CharSetEncoding.UTF8);
		FileInfo newFI = new FileInfo("", "", "");
		// The LinkedHashMap keeps documents in the order each PMID first appears, and docIdx is
		// assigned at that moment. With PMIDs A, B, A, the output has A as document 1, holding the
		// sentences of both A documents, and B as document 2.
		LinkedHashMap<String, DocumentInfo> diMap = new LinkedHashMap<>();
		int docIdx = 0;
		for (DocumentInfo di : fi.getDiList()) {
			String pmid = di.getPMID();
			DocumentInfo newDI = diMap.get(pmid);
			if (newDI == null) {
				docIdx++;
				newDI = new DocumentInfo(docIdx, pmid);
				newFI.appendDocument(newDI);
				diMap.put(pmid, newDI);
			}
			for (SentenceInfo si : di.getSiList()) {
				SentenceInfo newSI = new SentenceInfo(si);
				newDI.addSentenceInfo(newSI, newDI.getDocIdx());
			}
		}
		Comment comment = new Comment(GenUtils.prepCreatorComment(IdxFileUtils.class.getName()));
		newFI.saveAsXML(outIdxXmlFile, comment, CharSetEncoding.UTF8);
		System.out.println("saved " + outIdxXmlFile);
	}

	/**
	 * Turns each CSV row into its own document holding one sentence. Column 0 is the PMID and
	 * column 1 the sentence, so every row needs at least two columns. docIdx and sentIdx both
	 * start at 1 and advance together, so the nth row becomes document n with sentence n. The
	 * parse tree slot is created with empty text.
	 */
	public static void createIdxFileForJNS(String inCSVFile,
			String outIdxXmlFile) throws Exception {
	
		CSVParser parser = new CSVParser();
		parser.extractData(inCSVFile);
		List<List<String>> rows = parser.getRows();
		FileInfo fi = new FileInfo("", "", "");
		int docIdx = 1;
		int sentIdx = 1;
		for (List<String> row : rows) {
			String pmid = row.get(0);
			String sentence = row.get(1).trim();
			// After trimming, one double quote is stripped from each end and the result is trimmed
			// again, so a cell holding "  text  " with its quotes becomes text.
			if (sentence.startsWith("\"")) {
				sentence = sentence.substring(1);
			}
			if (sentence.endsWith("\"")) {
				sentence = sentence.substring(0, sentence.length() - 1);
			}
			sentence = sentence.trim();
			DocumentInfo di = new DocumentInfo(docIdx, pmid);
			fi.appendDocument(di);
			TextInfo ti = new TextInfo(sentence, sentIdx);
			TextInfo pt = new TextInfo("", sentIdx);
			SentenceInfo si = new SentenceInfo(docIdx, sentIdx, ti, pt);
			di.addSentenceInfo(si, docIdx);
			sentIdx++;
			docIdx++;
		}
		
		Comment comment = new Comment(GenUtils.prepCreatorComment(IdxFileUtils.class.getName()));
		fi.saveAsXML(outIdxXmlFile, comment, CharSetEncoding.UTF8);
		System.out.println("saved " + outIdxXmlFile);
	}

	/**
	 * With useStanfordParser set, this delegates to the four-argument overload, which checkpoints
	 * to a part file and honours badSentences. Otherwise it parses with OpenNLPParser and does not
	 * consult badSentences. Documents whose docIdx is below a positive startingDocId are left
	 * unparsed but are still written. A null parse leaves the sentence's existing tree text
	 * unchanged.
	 */
	public static void addSyntacticParses(String inIdxXmlFile,
			String outIdxXmlFile, int startingDocId,boolean useStanfordParser,Set<String> badSentences) throws Exception {
		if (useStanfordParser) {
			addSyntacticParses(inIdxXmlFile, outIdxXmlFile, startingDocId,badSentences);
		} else {
			ISyntacticParser parser = new OpenNLPParser(4000);
			FileInfo fi = new FileInfo(inIdxXmlFile, CharSetEncoding.UTF8);
			for (DocumentInfo di : fi.getDiList()) {
				if (startingDocId > 0 && di.getDocIdx() < startingDocId) {
					continue;
				}
				for (SentenceInfo si : di.getSiList()) {
					String sentence = si.getText().getText();
					Node node = parser.parseSentence(sentence);
					if (node != null) {
						si.getPt().setText(node.toLispString());
					}
				}
			}
			Comment comment = new Comment(GenUtils.prepCreatorComment(IdxFileUtils.class.getName()));
			fi.saveAsXML(outIdxXmlFile, comment, CharSetEncoding.UTF8);
			System.out.println("saved " + outIdxXmlFile);
		}
	}

	/**
	 * Parses each sentence with a CoreNLP pipeline and stores the bracketed tree, with ROOT
	 * renamed to S1 and source "ch". The tree goes into the loaded FileInfo, which is saved to
	 * outIdxXmlFile at the end, and into copies collected for a part file. outIdxXmlFile must end
	 * in ".xml": the part file name replaces that ending with "_part.xml", and the assertion
	 * rejects any name the regex leaves unchanged. The part file is rewritten after each document
	 * with everything processed so far.
	 */
	public static void addSyntacticParses(String inIdxXmlFile,
			String outIdxXmlFile, int startingDocId, Set<String> badSentences) throws Exception {
		Properties props = new Properties();
		props.put("annotators", "tokenize, ssplit, parse");
		// With eolonly, the splitter breaks only at line ends, so a sentence without newlines
		// stays one sentence, and only the first result is read below.
		props.put("ssplit.eolonly", "true");
		props.put(
				"tokenize.options",
				"normalizeOtherBrackets=false,normalizeParentheses=true,americanize=false");
		StanfordCoreNLP pipeline = new StanfordCoreNLP(props);
		FileInfo fi = new FileInfo(inIdxXmlFile, CharSetEncoding.UTF8);
		String partOutXmlFile = outIdxXmlFile.replaceFirst("\\.xml$",
				"_part.xml");
		Assertion.assertTrue(!outIdxXmlFile.equals(partOutXmlFile));
		List<DocumentInfo> newDiList = new ArrayList<DocumentInfo>(fi
				.getDiList().size());
		// When startingDocId is positive, the documents already saved in the part file are
		// reloaded first, so the rewritten part file keeps them ahead of the newly parsed ones.
		if (startingDocId > 0) {
			FileInfo partFi = new FileInfo(partOutXmlFile, CharSetEncoding.UTF8);
			for (DocumentInfo di : partFi.getDiList()) {
				DocumentInfo newDi = new DocumentInfo(di.getDocIdx(), di
						.getPMID());
				newDiList.add(newDi);
				for (SentenceInfo si : di.getSiList()) {
					SentenceInfo newSi = new SentenceInfo(si);
					newDi.addSentenceInfo(newSi, newDi.getDocIdx());
				}
			}
		}
		for (DocumentInfo di : fi.getDiList()) {
			if (startingDocId > 0 && di.getDocIdx() < startingDocId) {
				continue;
			}
			DocumentInfo newDi = new DocumentInfo(di.getDocIdx(), di.getPMID());
			newDiList.add(newDi);
			for (SentenceInfo si : di.getSiList()) {
				SentenceInfo newSi = new SentenceInfo(si);
				newDi.addSentenceInfo(newSi, newDi.getDocIdx());
				String sentence = si.getText().getText();
				// Sentences listed in badSentences (exact text match) or longer than 500
				// characters are copied without a parse; their tree text stays as loaded.
				if ((badSentences != null && badSentences.contains(sentence)) || sentence.length() > 500) {
					System.out.println("Bad sentence. Skipping parsing for sentence: " +sentence);
					continue;
				}
				Annotation doc = new Annotation(sentence);
				pipeline.annotate(doc);
				List<CoreMap> sentences = doc
						.get(CoreAnnotations.SentencesAnnotation.class);
				if (!sentences.isEmpty()) {

					CoreMap s = sentences.get(0);
					Tree tree = s.get(TreeCoreAnnotations.TreeAnnotation.class);
					String ptStr = tree.toString().trim();
					// replaceFirst renames only the first occurrence, which is the top node label
					// at the start of the Tree.toString output.
					ptStr = ptStr.replaceFirst("ROOT", "S1");
					System.out.println(ptStr);
					// si feeds the final output file and newSi feeds the part file, so both
					// receive the same tree.
					si.getPt().setText(ptStr);
					si.getPt().setSource("ch");
					newSi.getPt().setText(ptStr);
					newSi.getPt().setSource("ch");
				} else {
					System.out.println("No parse tree for sentence:"
							+ sentence);
				}
			}

			Comment c = new Comment(GenUtils.prepCreatorComment(IdxFileUtils.class.getName()));
			FileInfo newFi = new FileInfo("", "", "");
			for (DocumentInfo ndi : newDiList) {
				newFi.appendDocument(ndi);
			}
			newFi.saveAsXML(partOutXmlFile, c, CharSetEncoding.UTF8);
			
		}
		Comment comment = new Comment(GenUtils.prepCreatorComment(IdxFileUtils.class.getName()));
		fi.saveAsXML(outIdxXmlFile, comment, CharSetEncoding.UTF8);
		System.out.println("saved " + outIdxXmlFile);

	}

	/**
	 * Caps how often each distinct NE string (compared case-insensitively) is represented. The
	 * first pass drops sentences with no NEs and counts each NE occurrence; each NESampler then
	 * derives a sampling rate from maxAllowed. The second pass asks the sampler of every NE in a
	 * sentence and keeps the sentence if any NE is selected, then removes documents left with no
	 * sentences. The fixed Random seed makes the selection repeatable on the same input.
	 */
	public static void sampleNEs(String inIdxXmlFile, String outIdxXmlFile,
			int maxAllowed) throws Exception {
		Map<String, NESampler> map = new HashMap<String, NESampler>();
		FileInfo fi = new FileInfo(inIdxXmlFile, CharSetEncoding.UTF8);
		for (DocumentInfo di : fi.getDiList()) {
			Iterator<SentenceInfo> iter = di.getSiList().iterator();
			while (iter.hasNext()) {
				SentenceInfo si = iter.next();
				if (si.hasNamedEntities()) {
					String sentence = si.getText().getText();
					for (NEInfo ne : si.getNeList()) {
						String neStr = sentence.substring(ne.getStartIdx(), ne
								.getEndIdx());
						String key = neStr.toLowerCase();
						NESampler neSampler = map.get(key);
						if (neSampler == null) {
							// The sampler keeps the spelling of the first occurrence while the map
							// key is lowercased, so "IL-6" and "il-6" share one count.
							neSampler = new NESampler(neStr);
							map.put(key, neSampler);
						}
						neSampler.incrFreq();
					}
				} else {
					iter.remove();
				}
			}
		}
		for (NESampler nes : map.values()) {
			nes.calcSamplingRate(maxAllowed);
		}

		Random rnd = new Random(1829373638L);
		Iterator<DocumentInfo> dIter = fi.getDiList().iterator();
		while (dIter.hasNext()) {
			DocumentInfo di = dIter.next();
			Iterator<SentenceInfo> iter = di.getSiList().iterator();
			while (iter.hasNext()) {
				SentenceInfo si = iter.next();
				boolean anySelected = false;
				for (NEInfo ne : si.getNeList()) {
					String sentence = si.getText().getText();
					String neStr = sentence.substring(ne.getStartIdx(), ne
							.getEndIdx());
					String key = neStr.toLowerCase();
					// Every sentence still present has NEs, and each of them was counted in the
					// first pass, so this lookup always finds a sampler.
					NESampler neSampler = map.get(key);
					// isSelected is called for every NE in the sentence, even after one has been
					// selected, so each call can draw a random number and raise that sampler's
					// count.
					boolean selected = neSampler.isSelected(rnd);
					if (selected) {
						anySelected = true;
					}
				} // for NE
				if (!anySelected) {
					iter.remove();
				}
			} // for si
			if (di.getSiList().isEmpty()) {
				dIter.remove();
			}
		} // for di
		
		Comment comment = new Comment(GenUtils.prepCreatorComment(IdxFileUtils.class.getName()));
		fi.saveAsXML(outIdxXmlFile, comment, CharSetEncoding.UTF8);
		System.out.println("saved " + outIdxXmlFile);
	}

	/**
	 * Per-NE counter used by sampleNEs. incrFreq counts occurrences, calcSamplingRate must run
	 * after all counting and before isSelected, and isSelected tracks how many occurrences were
	 * accepted.
	 */
	public static class NESampler {
		String entity;
		int freq = 0;
		int numSelected = 0;
		/**
		 * Acceptance probability, used only when selectAll is false.
		 */
		double prob = 0.0;
		boolean selectAll = false;
		/**
		 * Stored so that isSelected can stop accepting once numSelected exceeds it.
		 */
		int maxAllowed;

		public NESampler(String entity) {
			this.entity = entity;
		}

		public void incrFreq() {
			freq++;
		}

		/**
		 * If maxAllowed is at least freq, every occurrence is selected. Otherwise prob is
		 * maxAllowed/freq scaled by 1.1; for example, maxAllowed 10 and freq 50 give 0.22.
		 */
		public void calcSamplingRate(int maxAllowed) {
			this.maxAllowed = maxAllowed;
			if (maxAllowed >= freq) {
				selectAll = true;
			} else {
				prob = 1.1 * ((double) maxAllowed / freq);
			}
		}

		/**
		 * The test rnd.nextDouble() >= 1 - prob holds with probability prob, so with prob 0.22 the
		 * draw must be at least 0.78. Once numSelected exceeds maxAllowed, the sampler refuses
		 * without drawing. selectAll samplers still count their selections but never refuse.
		 */
		public boolean isSelected(Random rnd) {
			if (selectAll) {
				numSelected++;
				return true;
			} else {
				if (numSelected > maxAllowed) {
					return false;
				} else {
					boolean ok = (rnd.nextDouble() >= (1.0 - prob));
					if (ok) {
						numSelected++;
					}
					return ok;
				}
			}
		}
	}

	/**
	 * Replaces every -LRB- and -RRB- in the sentence text with "(" and ")". Each code is five
	 * characters and its replacement one, so NE offsets after a code shift. Sentences that changed
	 * and have NEs therefore get their NE list rebuilt by NamedEntityLocFixer from the whitespace
	 * tokens of the original sentence. Parse trees with no source get source "ch".
	 */
	public static void fixParenthesisCodes(String inIdxXmlFile,
			String outIdxXmlFile) throws Exception {
		FileInfo fi = new FileInfo(inIdxXmlFile, CharSetEncoding.UTF8);
		for (DocumentInfo di : fi.getDiList()) {
			for (SentenceInfo si : di.getSiList()) {
				String sentence = si.getText().getText();
				String origSentence = sentence;
				sentence = sentence.replaceAll("-LRB-", "(");
				sentence = sentence.replaceAll("-RRB-", ")");
				si.getText().setText(sentence);
				if (!origSentence.equals(sentence) && si.hasNamedEntities()) {
					// Tokens come from the unchanged original sentence, so their offsets match the
					// old NE offsets that findNE compares against.
					List<TokenInfo> tiList = ParseTree2SentenceTokenAligner
							.toWSDelimTokens(origSentence);
					NamedEntityLocFixer fixer = new NamedEntityLocFixer(tiList);
					List<NEInfo> newNeList = fixer.fix(si, origSentence);
					si.getNeList().clear();
					for (NEInfo newNE : newNeList) {
						si.getNeList().add(newNE);
					}
				}
				if (si.getPt().getSource() == null) {
					si.getPt().setSource("ch");
				}
			}
		}

		Comment comment = new Comment(GenUtils.prepCreatorComment(IdxFileUtils.class.getName()));
		fi.saveAsXML(outIdxXmlFile, comment, CharSetEncoding.UTF8);
		System.out.println("saved " + outIdxXmlFile);
	}

	/**
	 * Rebuilds the sentence token by token into sb, converting each token with
	 * Utils.replaceParenthesisCodes and joining with single spaces, and maps each NE onto offsets
	 * in that rebuilt string. sb accumulates across calls, so one instance serves one fix call,
	 * which is how fixParenthesisCodes uses it.
	 */
	public static class NamedEntityLocFixer {
		List<TokenInfo> tiList;
		StringBuilder sb = new StringBuilder();

		public NamedEntityLocFixer(List<TokenInfo> tiList) {
			this.tiList = tiList;
		}

		/**
		 * An NE start is new when the stack is empty or its top record is not the one being
		 * tracked. The comparison is by identity, so a fresh record for the same NE counts as new.
		 */
		public static boolean isNewNEStart(NERStack stack, NERecord curNER) {
			if (stack.isEmpty()) {
				return true;
			} else {
				return stack.peek() != curNER;
			}
		}

		/**
		 * For each token, findNE pushes records for all NEs covering the token's start and returns
		 * the innermost one; a token inside no NE is just appended. When an NE begins at the
		 * token, its copy gets start sb.length(), and so do the other stacked NEs starting there.
		 * When the token ends the top NE, that NE's end becomes sb.length() plus the converted
		 * token's length. Example: an NE at 0-16 over "IL -LRB- 6 -RRB-" becomes 0-8 in "IL ( 6 )"
		 * when the codes turn into single parentheses.
		 */
		public List<NEInfo> fix(SentenceInfo si, String origSentence) {
			List<NEInfo> neList = si.getNeList();
			List<NEInfo> newNEList = new ArrayList<NEInfo>(neList.size());

			NEInfo ne = null;
			boolean skip = false;
			NERecord ner = null;
			NERStack stack = new NERStack();
			NERecord curNER = null;
			for (TokenInfo ti : tiList) {

				ne = findNE(ti.getStart(), neList, stack);
				if (ne == null) {
					String word = Utils.replaceParenthesisCodes(ti.getTokValue());
					sb.append(word).append(' ');
					continue;
				} else {
					if (isNewNEStart(stack, curNER)) {
						curNER = stack.peek();
						// skip is set when the NE begins inside the token rather than at its
						// start. Such an NE is reported on standard error and not added to the
						// result.
						skip = ne.getStartIdx() != ti.getStart();
						if (skip) {
							System.err
									.println("Bad NE boundary for "
											+ GenUtils.prepKey(si)
											+ ". Skipping..");
							String neStr = origSentence.substring(ne
									.getStartIdx(), ne.getEndIdx());
							System.err
									.println("\t" + neStr + " (" + ne.getType() + ")");
						}
					}
				}
				String word = Utils.replaceParenthesisCodes(ti.getTokValue());
				if (!skip && ne.getStartIdx() == ti.getStart()) {
					ner = stack.peek();
					NEInfo newNE = ner.newNE;
					newNEList.add(ner.newNE);
					int newStartIdx = sb.length();
					newNE.setStart(String.valueOf(newStartIdx));

					// NEs that share this start character were all pushed by findNE. The outer
					// ones get the same new start here and receive their ends as the pops reach
					// them.
					List<NERecord> list = stack.findAllStartingWith(ti
							.getStart());
					if (list.size() > 1) {
						for (NERecord nr : list) {
							if (nr != ner) {
								newNEList.add(nr.newNE);
								nr.newNE.setStart(String.valueOf(sb.length()));
							}
						}
					}
					// After each pop, the enclosing record becomes current, so nested NEs ending
					// on the same token all get the same end. The loop stops at the first
					// enclosing NE that ends later.
					while (!stack.isEmpty()
							&& ne.getEndIdx() == ti.getEnd()) {
						int newEndIdx = sb.length() + word.length();
						newNE.setEnd(String.valueOf(newEndIdx));
						stack.pop();
						if (!stack.isEmpty()) {
							ner = stack.peek();
							ne = ner.original;
							newNE = ner.newNE;
							curNER = ner;
						}
					} // while

				} else if (!skip && ne.getEndIdx() == ti.getEnd()) {
					if (newNEList.isEmpty()) {
						System.out.println("newNEList is empty");
					}
					while (!stack.isEmpty()
							&& (!skip && ne.getEndIdx() == ti.getEnd())) {
						NEInfo newNE = stack.peek().newNE;
						int newEndIdx = sb.length() + word.length();
						newNE.setEnd(String.valueOf(newEndIdx));
						stack.pop();
						if (!stack.isEmpty()) {
							ner = stack.peek();
							ne = ner.original;
							newNE = ner.newNE;
							curNER = ner;
						}

					} // while
				}

				// Every token, inside an NE or not, is appended with one trailing space, so the
				// new offsets count exactly one space between tokens.
				sb.append(word).append(' ');
			}
			return newNEList;
		}

		/**
		 * Collects every NE whose start-to-end range covers origLoc. With several matches, the
		 * others are pushed in list order and the shortest last (the first one on ties), so the
		 * innermost NE lands on top and is returned. NERStack ignores pushes of NEs already
		 * present, so records from earlier tokens persist. Returns null when origLoc is before the
		 * first listed NE's start or covered by none. neList must be non-empty because of get(0).
		 */
		public static NEInfo findNE(int origLoc, List<NEInfo> neList,
				NERStack stack) {
			NEInfo firstNE = neList.get(0);
			boolean found = false;
			if (origLoc < firstNE.getStartIdx()) {
				return null;
			}
			// find nested ones
			List<NEInfo> list = new ArrayList<NEInfo>(3);
			for (NEInfo nei : neList) {
				if (nei.getStartIdx() <= origLoc && nei.getEndIdx() > origLoc) {
					found = true;
					list.add(nei);
				}
			}
			if (found) {
				if (list.size() == 1) {
					NEInfo ne = list.get(0);
					stack.push(new NERecord(ne, new NEInfo(ne)));
					return list.get(0);
				} else {
					int minLen = Integer.MAX_VALUE;
					NEInfo minLenNE = null;
					for (NEInfo nei : list) {
						int len = nei.getEndIdx() - nei.getStartIdx();
						if (len < minLen) {
							minLen = len;
							minLenNE = nei;
						}
					} // for
					for (NEInfo nei : list) {
						if (minLenNE != nei) {
							stack.push(new NERecord(nei, new NEInfo(nei)));
						}
					}
					stack.push(new NERecord(minLenNE, new NEInfo(minLenNE)));
					return minLenNE;
				}
			}
			return null;
		}
	}

	/**
	 * Pairs an NE as loaded, whose offsets refer to the original sentence, with the copy that
	 * receives the new offsets.
	 */
	static class NERecord {
		NEInfo original;
		NEInfo newNE;

		public NERecord(NEInfo original, NEInfo newNE) {
			super();
			this.original = original;
			this.newNE = newNE;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("NERecord [");
			if (original != null) {
				builder.append("original=");
				builder.append(original);
				builder.append(", ");
			}
			if (newNE != null) {
				builder.append("newNE=");
				builder.append(newNE);
			}
			builder.append("]");
			return builder.toString();
		}
	}

	/**
	 * A stack of NERecords that ignores a second push of an NE already present, as judged by set
	 * equality on NEInfo. list mirrors the stack in push order so findAllStartingWith can scan it.
	 * pop keeps all three structures in step.
	 */
	public static class NERStack {
		Stack<NERecord> stack = new Stack<NERecord>();
		Set<NEInfo> existingSet = new HashSet<NEInfo>();
		List<NERecord> list = new ArrayList<NERecord>(5);

		public void push(NERecord ner) {
			if (!existingSet.contains(ner.original)) {
				stack.push(ner);
				list.add(ner);
				existingSet.add(ner.original);
			}
		}

		public NERecord peek() {
			return stack.peek();
		}

		public NERecord pop() {
			NERecord ner = stack.pop();
			list.remove(list.size() - 1);
			existingSet.remove(ner.original);
			return ner;
		}

		public boolean isEmpty() {
			return stack.isEmpty();
		}

		/**
		 * Returns the records still on the stack whose original NE starts at locIdx, from the
		 * bottom of the stack up.
		 */
		public List<NERecord> findAllStartingWith(int locIdx) {
			List<NERecord> filteredList = new ArrayList<NERecord>(list.size());
			for (NERecord ner : list) {
				if (ner.original.getStartIdx() == locIdx) {
					filteredList.add(ner);
				}
			}
			return filteredList;
		}
	}

	/**
	 * Joins the text of every sentence in the documents whose docIdx matches, separated by spaces.
	 * The file is written only if the trimmed result is non-empty, so no match means no file.
	 */
	public static void extractDocAsText(String inIdxXmlFile, int docIdx,
			String outFile) throws Exception {
		FileInfo fi = new FileInfo(inIdxXmlFile, CharSetEncoding.UTF8);
		StringBuilder sb = new StringBuilder(4096);
		for (DocumentInfo di : fi.getDiList()) {
			if (di.getDocIdx() == docIdx) {
				for (SentenceInfo si : di.getSiList()) {
					sb.append(si.getText().getText()).append(' ');
				}
			}
		}

		String text = sb.toString().trim();
		if (text.length() > 0) {
			FileUtils.saveText(text, outFile, CharSetEncoding.UTF8);
			System.out.println("saved " + outFile);
		}
	}

	/**
	 * Like combineAntibodies but without batching and with no type condition. Each file whose name
	 * ends with suffix and has any sentence with NEs becomes one document, keyed by the file name
	 * before suffix. With a filter, rejected NEs are removed from each copied sentence, and a
	 * sentence left with none is dropped. Accepted NE strings are counted in lowercase. Documents
	 * are numbered from 1 in listing order.
	 */
	public static void combineResourcesIntoOneFile(File rootDir,
			final String suffix, File outIdxFile, NEFilter filter)
			throws Exception {
		File[] files = rootDir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(suffix);
			}
		});
		FileInfo outFI = new FileInfo("", "", "");
		int docIdx = 1;
		FrequencyTable<String> fq = new FrequencyTable<String>();
		for (File f : files) {

			FileInfo fi = new FileInfo(f.getAbsolutePath(), CharSetEncoding.UTF8);
			List<SentenceInfo> list = getSentencesWithNEs(fi);
			if (!list.isEmpty()) {
				int idx = f.getName().indexOf(suffix);
				String PMID = f.getName().substring(0, idx);
				DocumentInfo di = new DocumentInfo(docIdx, PMID);
				di.setDescription(PMID);
				outFI.appendDocument(di);
				for (SentenceInfo si : list) {
					// The filter works on the copy, so si keeps its full NE list, which is why the
					// frequency loop below applies the filter again.
					SentenceInfo newSi = new SentenceInfo(si, docIdx);
					String sentence = si.getText().getText();
					if (filter != null) {
						Iterator<NEInfo> it = newSi.getNeList().iterator();
						while (it.hasNext()) {
							NEInfo ne = it.next();
							if (!filter.accept(ne, sentence)) {
								it.remove();
							}
						}
						if (!newSi.hasNamedEntities()) {
							continue;
						}
						di.addSentenceInfo(newSi, docIdx);
					} else {
						di.addSentenceInfo(newSi, docIdx);
					}
					for (NEInfo ne : si.getNeList()) {
						String neStr = sentence.substring(ne.getStartIdx(), ne
								.getEndIdx());
						if (filter == null || filter.accept(ne, sentence)) {
							fq.addValue(neStr.toLowerCase());
						}
					}
				} // for sentences
				docIdx++;
			}
		}
		Comment comment = new Comment(GenUtils.prepCreatorComment(IdxFileUtils.class.getName()));
		outFI.saveAsXML(outIdxFile.getAbsolutePath(), comment, CharSetEncoding.UTF8);
		System.out.println("saved " + outIdxFile);
		System.out.println(fq);
		fq.dumpSortedByFreq();
	}

	/**
	 * Returns the loaded sentence objects themselves, not copies, in document order.
	 */
	public static List<SentenceInfo> getSentencesWithNEs(FileInfo fi) {
		List<SentenceInfo> list = new ArrayList<SentenceInfo>(5);
		for (DocumentInfo di : fi.getDiList()) {
			for (SentenceInfo si : di.getSiList()) {
				if (si.hasNamedEntities()) {
					list.add(si);
				}
			}
		}
		return list;
	}

	/**
	 * Keeps a sentence only if at least one of its NEs has type "catnum", compared
	 * case-insensitively.
	 */
	public static List<SentenceInfo> getSentencesWithNEsHavingCatNum(FileInfo fi) {
		List<SentenceInfo> list = new ArrayList<SentenceInfo>(5);
		for (DocumentInfo di : fi.getDiList()) {
			for (SentenceInfo si : di.getSiList()) {
				if (si.hasNamedEntities()) {
					boolean ok = false;
					for (NEInfo ne : si.getNeList()) {
						if (ne.getType().equalsIgnoreCase("catnum")) {
							ok = true;
							break;
						}
					}
					if (ok) {
						list.add(si);
					}
				}
			}
		}
		return list;
	}

	/**
	 * Decides whether an NE, read from the sentence through its offsets, is kept by
	 * combineResourcesIntoOneFile.
	 */
	public interface NEFilter {
		public boolean accept(NEInfo ne, String sentence);
	}

	/**
	 * Rejects an NE whose lowercased text equals "antibody" or "and", or equals or merely contains
	 * any exclusion term. For example, "in vivo" is rejected by "vivo" and "goldfish" by "gold".
	 */
	public static class LookupNEFilter implements NEFilter {
		Set<String> exclusionSet = new HashSet<String>();

		public LookupNEFilter() {
			String[] arr = { "invitrogen", "gene", "qiagen", "bio-rad", "atcc",
					"pathway", "fisher", "jackson", "jackson laboratory",
					"further", "pfizer", "vivo", "brain", "camera", "central",
					"harvard", "david", "novus", "stop", "mine", "source",
					"biorad", "rochester", "smart", "precise", "repeat",
					"laboratories", "surface", "gold", "fischer", "laboratory" };
			for (String t : arr) {
				exclusionSet.add(t);
			}
		}

		@Override
		public boolean accept(NEInfo ne, String sentence) {
			String neStr = sentence.substring(ne.getStartIdx(), ne.getEndIdx())
					.toLowerCase();
			if (exclusionSet.contains(neStr) || neStr.equals("antibody")
					|| neStr.equals("and")) {
				return false;
			} else {
				for (String t : exclusionSet) {
					if (neStr.indexOf(t) != -1) {
						return false;
					}
				}
				return true;
			}
		}

	}

	/**
	 * Prints help for all options and exits the JVM with status 1, so callers never continue past
	 * it.
	 */
	public static void usage(Options options) {
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp("IdxFileUtils", options);
		System.exit(1);
	}

	/**
	 * Builds the options, parses args and runs the command named by -c. Each command checks its
	 * required options and calls usage if any is missing. An unrecognized command matches no
	 * branch and returns silently.
	 */
	public static void cli(String[] args) throws Exception {
		@SuppressWarnings("static-access")
		Option help = new Option("h", "print this message");

		@SuppressWarnings("static-access")
		Option cmdOption = Option
				.builder("c")
				.required()
				.hasArg()
				.argName("command")
				.desc(
						"command one of (remove-ne, extract-text, fix-paren, sample, add-pt)")
				.build();
		
		@SuppressWarnings("static-access")
		Option rootDirOption = Option.builder("r").required(false).hasArg()
				.desc("root directory").build();
		
		@SuppressWarnings("static-access")
		Option suffixOption = Option.builder("s").required(false).hasArg()
				.desc("suffix of the files to be selected").build();
		
		@SuppressWarnings("static-access")
		Option outIdxFileOption = Option.builder("o").required(false).hasArg()
				.desc("path for the index XML file to be written").build();
		
		@SuppressWarnings("static-access")
		Option outDirOption = Option.builder("od").required(false).hasArg()
				.desc("output directory where index XML files will be written")
				.build();
		
		@SuppressWarnings("static-access")
		Option ifOption = Option.builder("i").required(false).hasArg()
				.argName("idx-xml-file").desc("The document as an index XML file")
				.build();
		
		@SuppressWarnings("static-access")
		Option idOption = Option.builder("id").required(false).hasArg()
				.desc("context dependent id").build();
		
		@SuppressWarnings("static-access")
		Option maxAllowedOption = Option.builder("maxAllowed").required(false)
				.hasArg().desc("maximum allowed sample size").build();
		
		@SuppressWarnings("static-access")
		Option startingDocIdOption = Option.builder("startingDocId")
				.required(false).hasArg().desc("startingDocId").build();
		
		@SuppressWarnings("static-access")
		Option useStanfordParserOption = new Option("stan",
				"use Stanford Parser");
		
		@SuppressWarnings("static-access")
		Option badSentencesOption = Option.builder("bsl")
		.required(false).hasArg().desc("a file containing bad sentences to avoid in parsing").build();
		

		Options options = new Options();
		options.addOption(help);
		options.addOption(cmdOption);
		options.addOption(rootDirOption);
		options.addOption(suffixOption);
		options.addOption(outIdxFileOption);
		options.addOption(outDirOption);
		options.addOption(ifOption);
		options.addOption(idOption);
		options.addOption(maxAllowedOption);
		options.addOption(startingDocIdOption);
		options.addOption(useStanfordParserOption);
		options.addOption(badSentencesOption);

		CommandLineParser cli = new DefaultParser();
		CommandLine line = null;
		try {
			line = cli.parse(options, args);
		} catch (Exception x) {
			System.err.println(x.getMessage());
			usage(options);
		}
		// usage exits on a parse error, so line is non-null here.
		if (line.hasOption("h")) {
			usage(options);
		}
		String cmd = line.getOptionValue("c");
		if (cmd.equals("remove-ne")) {
			if (!line.hasOption("o") || !line.hasOption("i")) {
				System.err.println(" -c remove-ne -i <input-idx-xml-file> -o <output-idx-xml-file>");
				usage(options);
			}
			String outIdxXmlFile = line.getOptionValue("o");
			String inIdxXmlFile = line.getOptionValue("i");
			removeNEs(inIdxXmlFile, outIdxXmlFile);
		} else if (cmd.equals("extract-text")) {
			if (!line.hasOption("o") || !line.hasOption("i")
					|| !line.hasOption("id")) {
				System.err.println(" -c extract-text -id <doc-idx> -i <input-idx-xml-file> -o <output-text-file>");
				usage(options);
			}
			String inIdxXmlFile = line.getOptionValue("i");
			String outFile = line.getOptionValue("o");
			int docIdx = Integer.parseInt(line.getOptionValue("id"));
			extractDocAsText(inIdxXmlFile, docIdx, outFile);
		} else if (cmd.equals("fix-paren")) {

			if (!line.hasOption("o") || !line.hasOption("i")) {
				System.err.println(" -c fix-paren  -i <input-idx-xml-file> -o <output-idx-xml-file>");
				usage(options);
			}
			String inIdxXmlFile = line.getOptionValue("i");
			String outIdxXmlFile = line.getOptionValue("o");
			fixParenthesisCodes(inIdxXmlFile, outIdxXmlFile);
		} else if (cmd.equals("sample")) {
			if (!line.hasOption("o") || !line.hasOption("i")) {
				System.err.println(" -c sample -i <input-idx-xml-file> -o <output-idx-xml-file> [-maxAllowed <num>]");
				usage(options);
			}
			String outIdxXmlFile = line.getOptionValue("o");
			String inIdxXmlFile = line.getOptionValue("i");
			// The default cap is 10 accepted occurrences per NE string.
			int maxAllowed = 10;
			if (line.hasOption("maxAllowed")) {
				maxAllowed = Integer.parseInt(line.getOptionValue("maxAllowed"));
			}
			sampleNEs(inIdxXmlFile, outIdxXmlFile, maxAllowed);
		} else if (cmd.equals("add-pt")) {
			if (!line.hasOption("o") || !line.hasOption("i")) {
				System.err.println(" -c add-pt  -i <input-idx-xml-file> -o <output-idx-xml-file> [-startingDocId <doc-Id>] [-stan]");
				usage(options);
			}
			String inIdxXmlFile = line.getOptionValue("i");
			String outIdxXmlFile = line.getOptionValue("o");
			// -1 means no resume point: all documents are parsed and no part file is read.
			int startingDocId = line.hasOption("startingDocId") ? Integer
					.parseInt(line.getOptionValue("startingDocId")) : -1;
			boolean useStanfordParser = line.hasOption("stan");
			Set<String> badSentences = null;
			if (line.hasOption("bsl")) {
				String bslFile = line.getOptionValue("bsl");
				// Each line of the -bsl file is trimmed, so matching in addSyntacticParses is
				// against the trimmed lines.
				String[] lines = FileUtils.readLines(bslFile, true, CharSetEncoding.UTF8);
				badSentences = new HashSet<String>();
				for(String sentence : lines) {
					badSentences.add(sentence.trim());
				}
			}
			addSyntacticParses(inIdxXmlFile, outIdxXmlFile, startingDocId,
					useStanfordParser,badSentences);
		}
	}

	/**
	 * Delegates everything to cli.
	 */
	public static void main(String[] args) throws Exception {
		cli(args);
	}

	/**
	 * Runs fixIdxFileForJNS on two fixed local paths; main never calls it.
	 */
	public static void testDriver() throws Exception {
		fixIdxFileForJNS("/home/user/ab_sentences_dec_2013_JCN_idx_ne.xml",
				"/home/user/ab_sentences_dec_2013_JCN_fixed_idx_ne.xml");
	}
}
