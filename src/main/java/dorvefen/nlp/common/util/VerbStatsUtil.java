/*
 * Counts how often verb tokens head constituents in parse trees, then merges those counts by lemma
 * and reports the lemmas seen more than four times. Sentences come either from parsed files read
 * through ParseTreeManager or from index XML files read through FileInfo. Each tree whose root's
 * first child is tagged "S" is walked recursively by findVerbs, which adds to one token-to-count
 * map shared by the whole run. findLemmas then maps each token to its base word, sums counts per
 * base word, can keep a single predicate, and reports the result. main chooses the index files
 * either by document number range in a directory or from a list file.
 */
package dorvefen.nlp.common.util;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.HeadWordDeterminer;
import dorvefen.nlp.common.Node;
import dorvefen.nlp.common.ParseTreeManager;
import dorvefen.nlp.common.ParseTreeManagerException;
import dorvefen.nlp.common.VerbRecord;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.morph.ILemmanizer;
import dorvefen.nlp.morph.Lemmanizer;
import dorvefen.nlp.morph.MorphException;
import dorvefen.nlp.morph.TermMorphRecord;
import dorvefen.nlp.types.SentenceInfo;
import dorvefen.nlp.util.cli.CLIUtils;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.LogMultiplexer;
import dorvefen.util.NumberUtils;

import gnu.trove.TObjectIntHashMap;
import gnu.trove.TObjectIntIterator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class determines the statistics of various verbs used in BioMedical
 * documents for building the distibution of particular subcategorization
 * patterns.
 */
public class VerbStatsUtil {
	/**
	 * Path read by the no-argument collectVerbOccurenceStats; the default constructor leaves it
	 * null, so that method needs the one-argument constructor.
	 */
	private String parsedFile;
	public static final LogMultiplexer _lm = LogMultiplexer.getLogger("srl");

	public VerbStatsUtil(String parsedFile) {
		this.parsedFile = parsedFile;
	}

	public VerbStatsUtil() {

	}

	/**
	 * Returns a record for the first node, in list order, whose lowercased token lemmatizes to a
	 * key of allowedPredicateMap; a key mapped to null counts as absent. Nodes without a lemma are
	 * logged and skipped. When nothing matches, the returned VerbRecord has had neither setter
	 * called, so callers must test its contents rather than test for null.
	 */
	protected VerbRecord findVerbNode(Map<String, String> allowedPredicateMap,
			ILemmanizer lemmanizer, String sentence, List<Node> verbNodeList)
			throws MorphException {
		VerbRecord vr = new VerbRecord();
		Node vn;
		TermMorphRecord tmr;
		for (Iterator<Node> iter = verbNodeList.iterator(); iter.hasNext();) {
			vn = (Node) iter.next();
			tmr = lemmanizer.getInfinitive(vn.getToken().toLowerCase());
			if (tmr == null) {
				_lm.warn("Cannot convert to lemma form:" + vn.getToken() + vn
						.getToken() + ". Skipping. Sentence:" + sentence);
				continue;
			}
			if (allowedPredicateMap.get(tmr.getBaseWord()) != null) {
				vr.setVerbNode(vn);
				vr.setTmr(tmr);
				break;
			}
		}
		return vr;
	}

	public static void println(String s) {
		System.out.println(s);
	}

	public static void prerrln(String s) {
		System.err.println(s);
	}

	public void collectVerbOccurenceStats() throws Exception {
		Map<String, Integer> verbMap = new HashMap<String, Integer>();
		ParseTreeManager ptm = new ParseTreeManager(parsedFile);
		HeadWordDeterminer hwd = new HeadWordDeterminer();
		hwd.initialize();
		try {
			ptm.open();
			SentenceInfo si;
			Node rootNode, sNode;
			int count = 0;
			si = null;
			while ((si = ptm.nextSentenceInfo()) != null) {
				try {
					// A sentence whose tree cannot be built is skipped, and its
					// ParseTreeManagerException is swallowed, so one bad sentence does not stop
					// the file.
					rootNode = ParseTreeManager.asParseTree(si.getPtText());
					if (rootNode == null) {
						continue;
					}
					// Only the root's first child is checked; a tree whose top constituent is not
					// tagged "S" adds nothing to the counts.
					sNode = (Node) rootNode.getChildren().get(0);
					if (sNode.getTag().equals("S")) {
						findVerbs(sNode, hwd, verbMap);
					}
					count++;
					if (count > 8) {
					}
				} catch (ParseTreeManagerException ptme) {

				}
			}
			// A null predicate keeps every lemma in the report.
			findLemmas(verbMap, null);
		} finally {
			ptm.close();
		}
	}

	/**
	 * Works like the parsed-file variant but reads sentence trees from index XML files. One
	 * HeadWordDeterminer and one count map serve every file. A non-null predicate limits the
	 * report to that base word.
	 */
	public void collectVerbOccurenceStats4IndexFiles(List<File> indexXmlFiles,
			String predicate) throws Exception {
		Map<String, Integer> verbMap = new HashMap<String, Integer>();
		HeadWordDeterminer hwd = new HeadWordDeterminer();
		hwd.initialize();
		for (File indexXmlFile : indexXmlFiles) {
			FileInfo fi = new FileInfo(indexXmlFile.getAbsolutePath(),
					CharSetEncoding.UTF8);
			for (DocumentInfo di : fi.getDiList()) {
				for (dorvefen.nlp.common.index.SentenceInfo si : di.getSiList()) {
					try {
						Node rootNode = ParseTreeManager.asParseTree(si
								.getPt().getText());
						if (rootNode == null) {
							System.out.println("Skipping "
									+ si.getText().getText());
							continue;
						}

						Node sNode = (Node) rootNode.getChildren().get(0);
						if (sNode.getTag().equals("S")) {
							findVerbs(sNode, hwd, verbMap);
						}
					} catch (ParseTreeManagerException ptme) {

					}
				}
			}
		}
		findLemmas(verbMap, predicate);

	}

	/**
	 * 
	 * @param parsedFiles a list of parsed file names to be processed
	 * @throws Exception
	 */
	public void collectVerbOccurenceStats(List<String> parsedFiles)
			throws Exception {
		// Counts for a token accumulate across all files before any lemmatization happens.
		Map<String, Integer> verbMap = new HashMap<String, Integer>();
		HeadWordDeterminer hwd = new HeadWordDeterminer();
		hwd.initialize();
		ParseTreeManager ptm;
		String aParsedFile;
		for (Iterator<String> iter = parsedFiles.iterator(); iter.hasNext();) {
			aParsedFile = iter.next();
			_lm.info(">>>>> Analyzing parse trees for "
					+ (new File(aParsedFile)).getName());
			ptm = new ParseTreeManager(aParsedFile);
			// Each file's manager is closed in its own finally block before the next file is
			// opened.
			try {
				ptm.open();
				SentenceInfo si;
				Node rootNode, sNode;
				int count = 0;
				while ((si = ptm.nextSentenceInfo()) != null) {
					try {
						rootNode = ParseTreeManager.asParseTree(si.getPtText());
						if (rootNode == null) {
							continue;
						}
						sNode = (Node) rootNode.getChildren().get(0);
						if (sNode.getTag().equals("S")) {
							findVerbs(sNode, hwd, verbMap);
						}
						count++;
					} catch (ParseTreeManagerException ptme) {

					}
				}
			} finally {
				ptm.close();
			}
		}
		findLemmas(verbMap, null);
	}

	/**
	 * Lemmatizes each distinct token once and adds its whole count to its base word. For example,
	 * if "binds" has count 3 and "binding" has count 2 and both lemmatize to "bind", the lemma map
	 * holds bind=5, which passes the threshold below.
	 */
	public void findLemmas(Map<String, Integer> verbMap, String predicate)
			throws Exception {
		Lemmanizer lemmanizer = null;
		TObjectIntHashMap lemmaMap = new TObjectIntHashMap();

		try {
			// A new lemmanizer is prepared on every call, and the finally block shuts it down.
			lemmanizer = SRLUtils.prepLemmanizer();
			TermMorphRecord tmr;
			for (Iterator<String> iter = verbMap.keySet().iterator(); iter
					.hasNext();) {
				String verb = (String) iter.next();
				Integer occurrenceCount = (Integer) verbMap.get(verb);
				tmr = lemmanizer.getInfinitive(verb);
				// Tokens with no lemma are dropped silently and are not counted in totCount.
				if (tmr != null) {
					if (predicate != null
							&& !predicate.equals(tmr.getBaseWord())) {
						continue;
					}
					int count = lemmaMap.get(tmr.getBaseWord());
					// Any negative value returned for a base word not yet seen is treated as zero,
					// so the first addition starts from the token's own count.
					count = count < 0 ? 0 : count;
					count += occurrenceCount.intValue();
					lemmaMap.put(tmr.getBaseWord(), count);
				}
			}
			_lm.info("Number of lemmas:" + lemmaMap.size());
			List<String> candidateLemmas = new ArrayList<String>();
			int totCount = 0;
			int candidateTotCount = 0;
			List<LemmaStat> lemmaStats = new ArrayList<LemmaStat>();
			TObjectIntIterator iter = lemmaMap.iterator();
			while (iter.hasNext()) {
				iter.advance();
				String lemma = (String) iter.key();
				int count = iter.value();
				totCount += count;
				// totCount sums every lemma, but only lemmas with more than four occurrences
				// become candidates. For example, counts 5 and 4 give totCount 9 and
				// candidateTotCount 5.
				if (count > 4) {
					candidateLemmas.add(lemma + " (" + count + ")");
					candidateTotCount += count;
					lemmaStats.add(new LemmaStat(count, lemma));
				}
			}
			_lm.info("Candidate lemmas (" + candidateLemmas.size() + ")");
			_lm.info("Total count: " + totCount + "  Candidate Total Count: "
					+ candidateTotCount);
			// The strings have the form "lemma (count)", so this orders them by lemma text; the
			// result is printed to standard output, not to the log.
			Collections.sort(candidateLemmas);
			for (String el : candidateLemmas) {
				println(el);
			}
			Collections.sort(lemmaStats, new Comparator<LemmaStat>() {
				@Override
				public int compare(LemmaStat o1, LemmaStat o2) {
					// Subtracting o1 from o2 sorts by descending count; Collections.sort is
					// stable, so ties keep their earlier order.
					return o2.count - o1.count;
				}
			});
			_lm.info("------------\nSorted by Occurence");
			for (LemmaStat el : lemmaStats) {
				_lm.info(el.toString());
			}
		} finally {
			if (lemmanizer != null) {
				lemmanizer.shutdown();
			}
		}
	}

	/**
	 * Visits every node depth first. For each node whose tag maps to code 121, the head word is
	 * counted if its tag is a verb tag. The token is counted exactly as it appears in the tree, so
	 * forms that differ only in case get separate counts until findLemmas merges them through the
	 * lemmanizer. Nested clauses are reached through the recursion.
	 */
	protected void findVerbs(Node parent, HeadWordDeterminer hwd,
			Map<String, Integer> verbMap) {
		Node headNode;
		Node child;
		if (TagSetUtils.getPTB2SynTagCode(parent.getTag()) == 121) {
			headNode = hwd.findHead(parent);
			if (headNode != null) {
				if (SRLUtils.isVerb(headNode.getTag())) {
					_lm.debug("VERB: " + headNode);
					String verb = headNode.getToken();
					Integer count = (Integer) verbMap.get(verb);
					if (count == null) {
						verbMap.put(verb, Integer.valueOf(1));
					} else {
						verbMap.put(verb, Integer.valueOf(count.intValue() + 1));
					}
				}
			}
		}

		for (Iterator<Node> iter = parent.getChildren().iterator(); iter
				.hasNext();) {
			child = (Node) iter.next();
			findVerbs(child, hwd, verbMap);
		}
	}

	/**
	 * Gathers head nodes rather than counting them, in preorder. That order decides which verb
	 * findVerbNode picks first.
	 */
	public void findVerbs(Node parent, HeadWordDeterminer hwd,
			List<Node> verbNodeList) {

		if (TagSetUtils.getPTB2SynTagCode(parent.getTag()) == 121) {
			Node headNode = hwd.findHead(parent);
			if (headNode != null) {
				if (SRLUtils.isVerb(headNode.getTag())) {
					// filter out gerunds
					if (!SRLUtils.isVBG(headNode.getTag())) {
						verbNodeList.add(headNode);
					}
				}
			}
		}

		for (Iterator<Node> iter = parent.getChildren().iterator(); iter
				.hasNext();) {
			Node child = (Node) iter.next();
			findVerbs(child, hwd, verbNodeList);
		}
	}

	/**
	 * Sample method to calculate the occurence stats of verbs.
	 */
	public static void collectVerbOccurenceStats(String rootDir,
			String filePrefix, String fileExtension, int startIdx, int endIdx)
			throws Exception {
		List<String> parsedFiles = new ArrayList<String>();
		// Builds rootDir/filePrefix + i + fileExtension for each i from startIdx to endIdx
		// inclusive. For example, prefix "doc_", extension ".out" and range 1..3 give doc_1.out,
		// doc_2.out and doc_3.out. The list is empty when startIdx is greater than endIdx.
		String fixPart = rootDir + "/" + filePrefix;
		for (int i = startIdx; i <= endIdx; i++) {
			parsedFiles.add(fixPart + i + fileExtension);
		}
		VerbStatsUtil vsu = new VerbStatsUtil();
		long startTime = System.currentTimeMillis();
		vsu.collectVerbOccurenceStats(parsedFiles);
		long diff = System.currentTimeMillis() - startTime;
		_lm.info("Time elapsed (msecs): " + diff);
	}

	/**
	 * Pairs a candidate lemma with its summed count so candidates can be sorted by frequency.
	 */
	static class LemmaStat {
		String lemma;
		int count;

		public LemmaStat(int count, String lemma) {
			this.count = count;
			this.lemma = lemma;
		}

		@Override
		public String toString() {
			StringBuilder buf = new StringBuilder();
			// Produces the same "lemma (count)" text as the alphabetical candidate list.
			buf.append(lemma).append(" (").append(count);
			buf.append(')');
			return buf.toString();

		}
	}

	private static String usageText = "Usage: VerbStatsUtil [-h] [-r <root-dir>] [-s <start-index>]"
			+ " [-e <end-index>] [-p <predicate>] [-l <index-file-list>]\n";
	/**
	 * Each flag takes its value from the next argument and skips two positions; unknown arguments
	 * are skipped one at a time. A non-numeric -s or -e value becomes -1.
	 */
	public static void main(String[] args) throws Exception {
		CLIUtils cu = new CLIUtils(usageText);
		int i = 0;
		String rootDir = "${home}/dev/java/qametasearch/srl/corpus/schizophrenia/new_index";
		rootDir = FileUtils.adjustPath(rootDir);
		int start = 1, end = 50;
		String predicate = null;
		String idxFileListFile = null;
		if (args.length == 0) {
			cu.usage();
		}
		while (i < args.length) {
			if (args[i].equals("-r")) {
				rootDir = cu.getArgValue(i + 1, args);
				i += 2;
			} else if (args[i].equals("-s")) {
				String s = cu.getArgValue(i + 1, args);
				start = NumberUtils.toInt(s, -1);
				i += 2;
			} else if (args[i].equals("-e")) {
				String s = cu.getArgValue(i + 1, args);
				end = NumberUtils.toInt(s, -1);
				i += 2;
			} else if (args[i].equals("-p")) {
				predicate = cu.getArgValue(i + 1, args);
				i += 2;
			} else if (args[i].equals("-h")) {
				cu.usage();
			} else if (args[i].equals("-l")) {
				idxFileListFile = cu.getArgValue(i + 1, args);
				i += 2;
			} else {
				i++;
			}
		}
		List<File> indexXmlFiles = new ArrayList<File>();
		// Directory mode runs only when no list file was given. It keeps files ending in
		// "index_ne.xml" whose names begin with doc_ and a number within [start, end]. For
		// example, with the default range 1..50, doc_12_index_ne.xml is kept and
		// doc_75_index_ne.xml is not.
		if (idxFileListFile == null && rootDir != null
				&& (new File(rootDir)).isDirectory()) {
			File[] files = (new File(rootDir)).listFiles();
			Pattern pattern = Pattern.compile("^doc_(\\d+)");
			for (File f : files) {
				if (f.getName().endsWith("index_ne.xml")) {
					Matcher m = pattern.matcher(f.getName());
					if (m.find()) {
						String s = m.group(1);
						int docNum = NumberUtils.getInt(s);
						if (docNum >= start && docNum <= end) {
							indexXmlFiles.add(f);
						}
					}
				}
			}
		} else if (idxFileListFile != null && (new File(idxFileListFile)).isFile()) {
			List<String> list = GenUtils.loadList(idxFileListFile,
					CharSetEncoding.UTF8, new GenUtils.IObjectFactory<String>() {

						@Override
						public String create(String objAsString) {
							return objAsString;
						}
					});
			for (String fn : list) {
				if (fn.length() > 0) {
					System.out.println(fn);
					indexXmlFiles.add(new File(fn));
				}
			}
		}
		// Exits with status 1 before any counting when no input file was selected.
		if (indexXmlFiles.isEmpty()) {
			System.err.println("No matching index Xml files under:" + rootDir);
			System.exit(1);
		}

		VerbStatsUtil vsu = new VerbStatsUtil();
		vsu.collectVerbOccurenceStats4IndexFiles(indexXmlFiles, predicate);
	}

	/**
	 * Builds twenty parsed-file paths, numbered 1 through 20, in the naming scheme used by the
	 * static collector.
	 */
	static void testit() {
		List<String> parsedFiles = new ArrayList<String>(2);
		parsedFiles.add("/home/someuser/downloads/parser05Aug16/PARSE/alz_doc_1.out");
		parsedFiles.add("/home/someuser/downloads/parser05Aug16/PARSE/alz_doc_2.out");
		for (int i = 3; i <= 20; i++) {
			parsedFiles.add("/home/someuser/downloads/parser05Aug16/PARSE/alz_doc_"
					+ i + ".out");
		}

	}

}
