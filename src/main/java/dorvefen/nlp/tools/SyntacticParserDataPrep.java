/*
 * Turns XML files of abstracts, whose document elements hold a title and an abstract, into
 * sentence-per-line parser input with each sentence wrapped as "<s> ... </s>", and later builds
 * index XML that pairs each title and sentence with the parse tree found for it in the parser's
 * output file. Abstract text is split into sentences by a Lexer built over the text and the
 * acronym trie, with a colon splitting only after a section heading. The constructor must load the
 * acronym list first, because every path that splits sentences reads the atm field it fills. The
 * index step relies on splitting the text exactly as the input step did, since both call
 * prepareTitle and the same extractSentences overload. Smaller helpers tally candidate acronyms,
 * compare old and new input files for differing sentence boundaries, and drop duplicate sentences
 * from an index, with cli dispatching the two commands in usageTxt.
 */
package dorvefen.nlp.tools;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.util.SRLUtils;
import dorvefen.nlp.fn.xml.SentenceElementIterator;
import dorvefen.nlp.util.AcronymTrieLookupManager;
import dorvefen.nlp.util.StringUtils;
import dorvefen.nlp.util.cli.CLIUtils;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.LogMultiplexer;
import dorvefen.util.NumberUtils;

import gnu.trove.TIntObjectHashMap;
import gnu.trove.TIntObjectIterator;
import gnu.trove.TObjectIntHashMap;
import gnu.trove.TObjectIntIterator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * This class prepares data for the Charniak parser.
 */
public class SyntacticParserDataPrep implements ISentenceBoundaryDetectorCB
{

    /**
     * Running totals of candidate acronym counts, summed over every file passed to
     * batchExtractPossibleAcronyms; a Trove get on a missing key returns 0, so the first count for
     * a key is stored as-is. Totals keep growing across calls on the same instance.
     */
    TObjectIntHashMap acrMap = new TObjectIntHashMap();
    /**
     * Head word to CommonHeadAcronymSet, rebuilt by loadAcronymMap; only the map-based
     * extractSentences overload reads such a map, and it takes one as a parameter.
     */
    Map<String, CommonHeadAcronymSet> acroMap = null;
    /**
     * Trie built from the same acronym file as acroMap; the Lexer in the trie-based
     * extractSentences uses it, and both prepCharniakParserInput and prepIndexPortion go through
     * that overload.
     */
    AcronymTrieLookupManager atm;

	static final LogMultiplexer _lm = LogMultiplexer.getLogger("srl");
    /**
     * Text printed by CLIUtils when cli finds no command or invalid prep-parser-in options.
     */
    public static final String usageTxt = "Usage: SyntacticParserDataPrep OPTIONS\n\n" +
            "Options include;\n" +
            "\t -c  create-apt-index [-ias]\n" +
            "\t\tCreates index files for all the parser output files under the 'new_out'\n" +
            "\t\tsubdir of the given rootdir without index files (under 'new_in' subdir of\n" +
            "\t\tthe root directory). Use -ias flag to also include abstract sections.\n" +
            "\t -c prep-parser-in  -sc <subCorpus> -s <start-idx> -e <end-idx> -i <in-dir> -o <out-dir>\n" +
            "\t\tPrepares input data for each PubMED 1000 abstract blocks for Charniak parser.\n" +
            "\t\t-sc specifies subcorpus (eg. schizophrenia)\n" +
            "\t\t-s and -e specify the start and end indices (from 1) of PubMED abstract file numbers\n" +
            "\t\t-i specifies the directory under subcorpus dir for PubMED abstract files (e.g. xml)\n" +
            "\t\t-o specifies the directory under subcorpus where the Charniak parser in files will be created (e.g. new_in)\n";

    /**
     * Loads the acronym list from a fixed ${home}-relative path twice, once into acroMap and once
     * into the trie. A missing file makes the FileReader in loadAcronymMap throw, so no instance
     * is created without the list.
     */
    public SyntacticParserDataPrep() throws Exception
    {
    	String acronymFile = FileUtils.adjustPath("${home}/dev/java/qametasearch/conf/ai_acronym.lst");
		acronymFile = FileUtils.adjustPath(acronymFile);
        // Must run before the trie is built only in the sense that both read the same file; either
        // failing aborts construction.
        loadAcronymMap(acronymFile);
        atm = new AcronymTrieLookupManager(acronymFile);
        _lm.println(2, "loaded acronyms from " + acronymFile);
    }

    /**
     * Reads a tab-separated list whose first field is the acronym and builds a fresh acroMap keyed
     * by the acronym's first word. Lines with fewer than two tab fields are skipped, which matches
     * the "acronym\t(count)" lines that batchExtractPossibleAcronyms writes. A first field made
     * only of spaces makes st.nextToken throw NoSuchElementException.
     */
    public void loadAcronymMap(String acronymListFile) throws Exception
    {
        this.acroMap = new HashMap<String, CommonHeadAcronymSet>();

        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(acronymListFile));
            String line = null;

            while ((line = in.readLine()) != null) {
                StringTokenizer stok = new StringTokenizer(line, "\t");
                if (stok.countTokens() > 1) {
                    String acronym = stok.nextToken().trim();
                    // The whole field goes through stripLastPeriod, then each whitespace-separated
                    // word does too, so every word is stored in the same form.
                    acronym = StringUtils.stripLastPeriod(acronym);
                    StringTokenizer st = new StringTokenizer(acronym);
                    // The first word is the key; the remaining words are kept in order as the rest
                    // of a multi-word entry. For a field "a b c" the head is "a" and rest is
                    // ["a"'s followers] = ["b", "c"].
                    String head = StringUtils.stripLastPeriod(st.nextToken());
                    String[] rest = new String[st.countTokens()];
                    int i = 0;
                    while (st.hasMoreTokens()) {
                        rest[i++] = StringUtils.stripLastPeriod(st.nextToken());
                    }

                    // Entries sharing a head word are merged into one set, so several multi-word
                    // acronyms that start with the same word end up under one key.
                    CommonHeadAcronymSet chas = acroMap.get(head);
                    if (chas == null) {
                        chas = new CommonHeadAcronymSet(head);
                        acroMap.put(head, chas);
                    }
                    chas.addRests(rest);
                }
            }

        }
        finally {
            // Closes the reader even when reading fails part-way.
            FileUtils.close(in);
        }
    }

    /**
     * Xml file representing PubMed abstracts
     * @param xmlSRFileList
     * @param acronymFile
     * @throws Exception
     */
    public void batchExtractPossibleAcronyms(List<String> xmlSRFileList, String acronymFile) throws Exception
    {
        // Runs the AcronymManager over each file, sums its counts into acrMap, prints each acronym
        // with its total, and writes them sorted to acronymFile one per line as
        // "acronym\t(count)". That line shape has two tab fields, so loadAcronymMap can read the
        // output back.
        AcronymManager acrMan = new AcronymManager();
        String xmlSRFile;
        int count;
        String acronym;

        for (Iterator<String> iter = xmlSRFileList.iterator(); iter.hasNext();) {
            xmlSRFile = iter.next();
            acrMan.extractPossibleAcronyms(xmlSRFile, false);
            // Each file's counts come in a new map, so they are added up here.
            for (TObjectIntIterator acrIter = acrMan.getAcrMap().iterator(); acrIter.hasNext();) {
                acrIter.advance();
                // Adds this file's count to the running total; for example counts 3 and 2 for the
                // same key in two files give 5.
                acrMap.put(acrIter.key(), acrMap.get(acrIter.key()) + acrIter.value());
            }
        }

        List<AcronymStat> asList = new ArrayList<AcronymStat>(this.acrMap.size());
        for (TObjectIntIterator acrIter = acrMap.iterator(); acrIter.hasNext();) {
            acrIter.advance();
            acronym = (String) acrIter.key();
            count = acrIter.value();

            System.out.println(acronym + " (" + count + ")");
            asList.add(new AcronymStat(acronym, count));
        }

        System.out.println("Tot num of possible acronyms: " + this.acrMap.size());
        // Sorts by String.compareTo, which is case-sensitive, so all uppercase-initial acronyms
        // come before lowercase ones; counts play no part in the order.
        Collections.sort(asList, new Comparator<AcronymStat>() {
            @Override
            public int compare(AcronymStat a1, AcronymStat a2) {
                int value = a1.acronym.compareTo(a2.acronym);
                return value;
            }
        });

        BufferedWriter out = null;
        AcronymStat as;
        try {
            out = new BufferedWriter(new FileWriter(acronymFile));
            for (Iterator<AcronymStat> statIter = asList.iterator(); statIter.hasNext();) {
                as = statIter.next();
                out.write(as.acronym + "\t(" + as.count + ")");
                out.newLine();
            }
        }
        finally {
            // Closes the writer even if a write fails.
            FileUtils.close(out);
        }

    }

    /**
     * Acronym and its total count, held only so the list can be sorted before writing.
     */
    public static class AcronymStat
    {
        String acronym;
        int count;
        public AcronymStat(String acronym, int count)
        {
           this.acronym = acronym;
           this.count = count;
        }
    }

    /**
     * Xml file representing PubMed abstracts
     * @param xmlSRFile
     * @param outFile
     * @throws Exception
     */
    public void prepCharniakParserInput(String xmlSRFile, String outFile) throws Exception
    {
        // Writes one parser input file for one XML file: for each document element, a title line,
        // then one line per abstract sentence. The title line is written even when the title is
        // missing, because prepareTitle turns a missing title into "." and so the line is "<s> .
        // </s>".
        SAXBuilder builder = new SAXBuilder();
        Document doc = builder.build(new File(xmlSRFile));
        Element rootElem = doc.getRootElement();
        BufferedWriter out = null;

        try {
            out = new BufferedWriter(new FileWriter(outFile));

            List<?> docElems = rootElem.getChildren("document");
            for (Iterator<?> iter = docElems.iterator(); iter.hasNext();) {
                Element docElem = (Element) iter.next();

                Element aElem = docElem.getChild("abstract");
                Element tElem = docElem.getChild("title");
                // Same title normalization as prepIndexPortion uses; the index step can only match
                // sentences whose text equals what is written here.
                String title = prepareTitle(tElem);

                out.write("<s> " + title + " </s>");
                out.newLine();

                // A missing abstract element is given the placeholder text so the check below
                // treats it like an abstract that literally says "no abstract".
                String abstractText = aElem != null ? aElem.getTextTrim() : "no abstract";
                // A missing abstract, or the literal "no abstract" (compared case-insensitively),
                // yields a title-only document.
                if (!abstractText.equalsIgnoreCase("no abstract")) {
                    // Uses the trie-based overload, the same one prepIndexPortion calls, so both
                    // steps cut the abstract identically.
                    List<String> sentences = extractSentences(abstractText, atm);
                    saveSentences(sentences, out);
                }
            }

        }
        finally {
            FileUtils.close(out);
        }
    }

	/**
	 * Compares the sentence lines of the old and new parser input files and
	 * records the differing sentence boundaries in the given manager.
	 * @param oldParseInFile
	 * @param newParseInFile
	 * @param sbdMan
	 * @throws IOException
	 */
    public void prepSBDetectionDiffCharniakParserInput(String oldParseInFile, String newParseInFile,
    		SBDetectionDiffManager sbdMan) throws IOException
    {
    	// Walks the old and new input files in parallel, after trimming sentence tags, to find
    	// where sentence boundaries differ. Equal lines advance both sides; on a mismatch the
    	// longer line is taken to contain a run of consecutive lines from the other file, and each
    	// line accepted by StringUtils.contains with the threshold 0.9 is recorded. Example: old
    	// "A. B." against new "A." then "B." records old line i with new lines j and j+1, then
    	// resumes comparing at old i+1.
    	String[] lines1 = FileUtils.readLines(oldParseInFile, false, CharSetEncoding.LATIN1);
    	String[] lines2 = FileUtils.readLines(newParseInFile, false, CharSetEncoding.LATIN1);

    	int i = 0, j = 0;
    	String line1 = null, line2 = null;
    	while (i < lines1.length && j < lines2.length) {
    		line1 = lines1[i];
    		line2 = lines2[j];
    		line1 = StringUtils.trimSentenceTags(line1);
    		line2 = StringUtils.trimSentenceTags(line2);

    		if (line2 != null && line1.equals(line2)) {
    			i++;
    			j++;
    		} else {
    			if (line2 != null) {
    				// The record is handed to the manager before it is filled, so a mismatch whose
    				// first containment check fails still leaves an empty record behind.
    				SBDetectionDiffRecord sbdRec = new SBDetectionDiffRecord();
    				sbdMan.addSBDetectionDiffRecord(sbdRec);
    				int lenDiff = line1.length() - line2.length();
    				boolean ok;
    				int runningLen = 0;
    				// A positive lenDiff means the old line is longer and is checked for
    				// containing new lines; equal lengths that still differ fall into the else
    				// branch.
    				if (lenDiff > 0) {
    					ok = StringUtils.contains(line1, line2, 0.9);
    					runningLen += line2.length();
    					while (ok) {
    						// The containing old line is stored once per record, while each
    						// contained new line is added.
    						if (!sbdRec.hasOld()) {
    							sbdRec.add2Old(i, line1);
    						}
    						sbdRec.add2New(j, line2);
    						System.out.println("New(" + j + "):: " + line2 + "\nOld(" + i + "):: " + line1 + "\n");
    						j++;
    						// Running out of new lines while old text is still being covered ends
    						// the whole comparison.
    						if (j >= lines2.length) {
    							break;
    						} else {
    							line2 = lines2[j];
        						line2 = StringUtils.trimSentenceTags(line2);
    							ok = StringUtils.contains(line1, line2, 0.9);
    							if (ok) {
    								runningLen += line2.length();
    							}
    						}
    					}

    					// j already points at the first new line that did not fit, so only i
    					// advances and that line is compared with the next old line.
    					if (j < lines2.length) {
							i++;
						} else {
							System.err.println("Second file ended prematurely!");
							return;
						}
    				} else {
    					// the new line may contain one or more old lines
    					ok = StringUtils.contains(line2, line1, 0.9);
    					runningLen += line1.length();
    					while (ok) {
    						// Mirror of the branch above with the roles swapped: the new line is
    						// stored once and each contained old line is added.
    						if (!sbdRec.hasNew()) {
    							sbdRec.add2New(j, line2);
    						}
    						sbdRec.add2Old(i, line1);
    						System.out.println("*** New(" + j + "):: " + line2 + "\nOld(" + i + "):: " + line1 + "\n");
    						i++;
    						if (i >= lines1.length) {
    							break;
    						} else {
    							line1 = lines1[i];
        						line1 = StringUtils.trimSentenceTags(line1);
    							ok = StringUtils.contains(line2, line1, 0.9);
    							if (ok) {
    								runningLen += line1.length();
    							}
    						}
    					}
    					// i already points at the first old line that did not fit, so only j
    					// advances.
    					if (i < lines1.length) {
							j++;
						} else {
							System.err.println("First file ended prematurely!");
							return;
						}

    				} // if lenDiff > 0
    			} // if line 2 != null
    		} // if line1 == line2
    	} // while
    }

    /**
     * Normalizes a title for the parser: strips one leading "[" and, only then, one trailing "]",
     * and appends a period if there is none. Example: "[Brain imaging]" becomes "Brain imaging.";
     * a missing title becomes ".".
     */
    protected String prepareTitle(Element tElem)
    {
         String title = tElem != null ? tElem.getTextTrim() : "";
         if (title.startsWith("[")) {
             title = title.substring(1);
             if (title.endsWith("]")) {
                 title = title.substring(0, title.length() - 1);
             }
         }
         if (!title.endsWith(".")) {
             title = title + ".";
         }
         return title;
    }

    /**
     * Creates abstract parse tree index (Apt index) files for the given xml
     * source and the specified out source directory.
     * @param rootDir
     * @param outDir
     * @param includeAbstractSection if true includes abstract section
     * @throws Exception
     */
    public void createAbstractParseTreeIndex(String rootDir, String outDir,
            boolean includeAbstractSection) throws Exception
    {
    	// Default pattern's digit group ties files together; doc_12.xml, doc_12.in and doc_12.out
    	// share the id 12.
    	createAbstractParseTreeIndex(rootDir, outDir, ".+_(\\d+)", includeAbstractSection);
    }

    /**
     * Looks up files matching the pattern in the "xml", "new_out" and "new_in" subdirectories of
     * rootDir and joins them by the int id each map is keyed by. For each xml file with both an
     * .in and .out file and no existing index, writes one index XML into outDir. Skipping existing
     * index files lets a rerun fill in only the missing ones.
     */
    public void createAbstractParseTreeIndex(String rootDir, String outDir, String filePattern,
    		boolean includeAbstractSection) throws Exception
    {
        File xmlDir = new File(rootDir, "xml");
        // The suffix is appended per directory, so the same base pattern selects .xml, .out and
        // .in files.
        String pattern = filePattern + "\\.xml$";
        TIntObjectHashMap xmlFileMap = GenUtils.findFiles(xmlDir, pattern, pattern);

        File parsedDir = new File(rootDir, "new_out");
        pattern = filePattern + "\\.out$";
        TIntObjectHashMap outFileMap = GenUtils.findFiles(parsedDir, pattern, pattern);

        File inDir = new File(rootDir, "new_in");
        pattern = filePattern + "\\.in$";
        TIntObjectHashMap inFileMap = GenUtils.findFiles(inDir, pattern, pattern);

        Element rootElem = new Element("index");

        for (TIntObjectIterator iter = xmlFileMap.iterator(); iter.hasNext();) {
            iter.advance();
            int id = iter.key();

            File xmlFile = (File) iter.value();
            File outFile = (File) outFileMap.get(id);
            File inFile = (File) inFileMap.get(id);

            // An id missing from the in-file map gives null here, so the file is logged and
            // skipped rather than indexed.
            if (inFile == null || !inFile.isFile()) {
                _lm.error("inFile does not exists!:" + inFile);
                continue;
            }

            if (outFile == null || !outFile.isFile()) {
                _lm.error("outFile does not exists!:" + outFile);
                continue;
            }

            if (xmlFile == null || !xmlFile.isFile()) {
                _lm.error("xmlFile does not exists!:" + xmlFile);
                continue;
            }

            String indexFilename = xmlFile.getName();
            // Only the first ".xml" in the name is replaced; doc_12.xml becomes doc_12_index.xml.
            indexFilename = indexFilename.replaceFirst("\\.xml", "_index.xml");
            File indexFile = new File(outDir, indexFilename);
            if (indexFile.isFile()) {
                _lm.info("Index file already exists! Skipping.:" + indexFile);
                continue;
            }

            _lm.info("creating index file:" + indexFile);
            // A fresh root per file, so each index holds exactly the creator comment and one file
            // element.
            rootElem = new Element("index");

            // Add a comment to the document element
            Comment comment = new Comment(GenUtils.prepCreatorComment(getClass().toString()));
            rootElem.addContent(comment);

               Element fileElem = prepIndexPortion(xmlFile, inFile, outFile, includeAbstractSection);
            rootElem.addContent(fileElem);

            // Then save
            GenUtils.saveXML(rootElem, indexFile.getAbsolutePath());
        }
    }

    /**
     * creates an index for the one xml and the two ext files
     * @param xmlFile
     * @param inFile
     * @param outFile
     * @param includeAbstractSection
     * @return
     * @throws Exception
     */
    public Element prepIndexPortion(File xmlFile, File inFile, File outFile,
            boolean includeAbstractSection) throws Exception
    {
        // Builds one file element for an xml file by re-splitting each document's title and
        // abstract exactly as prepCharniakParserInput did and asking the PTSentenceMatcher over
        // the parser output for each sentence's tree. Within a document the title has index 0 and
        // abstract sentences 1, 2, and so on; unmatched sentences are left out and counted but
        // still use up an index, so indices stay aligned with the input file's order.
        PTSentenceMatcher matcher = new PTSentenceMatcher(outFile, CharSetEncoding.LATIN1);
        SAXBuilder builder = new SAXBuilder();
        Document doc = builder.build(xmlFile);
        Element rootElem = doc.getRootElement();
        List<?> docElems = rootElem.getChildren("document");
        int count = 0;

        Element fileElem = new Element("file");
        fileElem.setAttribute("xml", xmlFile.getName());
        fileElem.setAttribute("in", inFile.getName());
        fileElem.setAttribute("out", outFile.getName());

        int noMatchCount = 0;
        Set<Integer> sentenceIdxSet = new HashSet<Integer>();

        for (Iterator<?> iter = docElems.iterator(); iter.hasNext();) {
            Element docElem = (Element) iter.next();

            Element aElem = docElem.getChild("abstract");
            Element outDocElem = new Element("document");
            // Document index is the position among document elements, counting from 0, and counts
            // documents without abstracts too.
            outDocElem.setAttribute("idx", String.valueOf(count));
            fileElem.addContent(outDocElem);

            // process title
            Element tElem = docElem.getChild("title");
            String title = prepareTitle(tElem);
            Element outSentElem = null;
            int sentCount = 0;
            PTSentenceMatcher.MatchInfo mi = matcher.matches(title);
            if (mi != null) {
                outSentElem = prepSentenceElem(title, sentCount, mi, true);
                outDocElem.addContent(outSentElem);
            }
            // Incremented even when the title is unmatched, so the first abstract sentence is
            // always index 1.
            sentCount++;

            String abstractText = aElem != null ? aElem.getTextTrim() : "no abstract";
            if (!abstractText.equalsIgnoreCase("no abstract")) {
                // Cleared per document, since it holds indices that only mean something within one
                // abstract.
                sentenceIdxSet.clear();
                List<String> sentences = extractSentences(abstractText, atm);

                for (Iterator<String> it = sentences.iterator(); it.hasNext();) {
                    String st = it.next();
                    mi = matcher.matches(st);
                    if (mi != null) {
                        outSentElem = prepSentenceElem(st, sentCount, mi, false);
                        outDocElem.addContent(outSentElem);
                        // Records the matched sentence's index so the abstract section can link
                        // it; with three sentences where the second has no match, the set is {1,
                        // 3}.
                        sentenceIdxSet.add(sentCount);
                    } else {
                        // Title mismatches are not counted here; only abstract sentences add to
                        // noMatchCount.
                        System.err.println("No match for sentence: " + st);
                        noMatchCount++;
                    }
                    sentCount++;
                }

                if (includeAbstractSection) {
                    Element absElem = prepAbstractElem(sentences, sentenceIdxSet);
                    outDocElem.addContent(absElem);
                }
            }

            count++;
        } // for iter

        System.out.println("No-match count :" + noMatchCount);
        return fileElem;
    }

    /**
     * Lists every abstract sentence as an "s" element, with a tidx attribute only on those that
     * got a parse tree. The counter starts at 1 because index 0 was used by the title in
     * prepIndexPortion; for the set {1, 3} the elements get tidx 1, none and 3.
     */
    protected Element prepAbstractElem(List<String> sentences,
            Set<Integer> sentenceIdxSet)
    {
        Element absElem = new Element("abstract");
        int i = 1;
        for (Iterator<String> iter = sentences.iterator(); iter.hasNext();) {
            String s = iter.next();
            Element sElem = new Element("s");
            sElem.addContent(s);
            if (sentenceIdxSet.contains(i)) {
                sElem.setAttribute("tidx", String.valueOf(i));
            }
            absElem.addContent(sElem);
            i++;
        } // for iter

        return absElem;
    }

    /**
     * Pairs a sentence's text, with its position in the document, and its matched parse tree,
     * whose idx is the sentence's position in the parser output file as reported by the MatchInfo.
     */
    protected Element prepSentenceElem(String text, int sentCount,
            PTSentenceMatcher.MatchInfo mi, boolean title)
    {
        Element textElem;
        Element outSentElem;

        outSentElem = new Element("sentence");
        if (title) {
            // Only title sentences carry the attribute; abstract sentences have none rather than
            // "false".
            outSentElem.setAttribute("title", "true");
        }
        textElem = new Element("text");
        textElem.setAttribute("idx", String.valueOf(sentCount));
        textElem.addContent(text);
        outSentElem.addContent(textElem);

        Element ptElem = new Element("pt");
        ptElem.setAttribute("idx", String.valueOf(mi.getSentenceIdx()));
        ptElem.addContent(mi.getPTree());
        outSentElem.addContent(ptElem);

        return outSentElem;
    }

    public void dumpSentences(List<String> sentences)
    {
        for (String sentence : sentences) {
            System.out.println(sentence + "\n");
        }
    }

    /**
     * Writes each sentence as "<s> sentence </s>" on its own line, the same framing used for the
     * title line.
     */
    public void saveSentences(List<String> sentences, BufferedWriter out) throws IOException
    {
        Iterator<String> iter = sentences.iterator();

        while (iter.hasNext()) {
            String sentence = iter.next();
            out.write("<s> " + sentence.trim() + " </s>");
            out.newLine();
        }

    }

    /**
     * Splits text into sentences at the tokens the Lexer returns with code -100, using acroMap to
     * avoid splitting after acronym words. A ":" splits only after a heading accepted by
     * isEOSAdmissible. For other such tokens the previous token is looked up as an acronym head:
     * no entry means split; an entry without multi-word acronyms means no split; an entry with
     * them starts a read-ahead that matches following words against the set. Text left after the
     * last split becomes a final sentence; empty input gives an empty list.
     */
    public List<String> extractSentences(String doc,
            Map<String, CommonHeadAcronymSet> acroMap) throws IOException
    {
        List<String> sentences = new ArrayList<String>(10);

        // The loop ends when getNextToken returns -1.
        Lexer lexer = new Lexer(doc);

        int tok;
        StringBuilder buf = new StringBuilder();
        String prevTokValue = null;

        while( ( tok = lexer.getNextToken() ) != -1 ) {
            String tokValue = lexer.getTokenValue();
            buf.append(tokValue);

            if (tok == -100) {
                if (tokValue.equals(":")) {
                    if (prevTokValue != null && isEOSAdmissible(prevTokValue)) {
                        sentences.add(buf.toString().trim());
                        buf = new StringBuilder();
                    }
                } else {
                    // The map parameter shadows the field, so the caller chooses which acronym map
                    // applies; a null prevTokValue is a plain HashMap lookup that finds nothing.
                    CommonHeadAcronymSet chas = acroMap.get(prevTokValue);
                    if ( chas != null && chas.hasMultiWordAcronyms() ) {
                        int idx = 0;
                        // Whitespace tokens are appended and skipped; idx counts how many
                        // following words of the acronym have matched so far.
                        while ( ( tok = lexer.getNextToken() ) != -1 ) {
                            tokValue = lexer.getTokenValue();
                            if ( Character.isWhitespace(tokValue.charAt(0)) ) {
                                buf.append(tokValue);
                            } else {
                                if (tok != -100 && chas.matchesAt(idx, tokValue)) {
                                    idx++;
                                    buf.append(tokValue);
                                    tok = lexer.getNextToken();
                                    String newTokValue = lexer.getTokenValue();
                                    // A "." after a matched word continues matching only while
                                    // hasMoreTerms says more words remain; any other token with
                                    // code -100 closes the sentence including that token.
                                    if (tok == -100 && newTokValue.equals(".") &&
                                            chas.hasMoreTerms(idx)) {
                                        buf.append(newTokValue);
                                        continue;
                                    } else if (tok == -100) {
                                        buf.append(newTokValue);
                                        sentences.add(buf.toString().trim());
                                        buf = new StringBuilder();
                                        break;
                                    } else {
                                        // A word with another code ends the acronym: the sentence
                                        // closes before it and the word starts the next sentence.
                                        sentences.add(buf.toString().trim());
                                        buf = new StringBuilder();
                                        buf.append(newTokValue);
                                        break;
                                    }
                                } else {
                                    // A word that does not continue the acronym stays in the
                                    // current sentence, unless its code is -100, in which case it
                                    // also closes the sentence.
                                    buf.append(tokValue);
                                    if (tok == -100) {
                                        sentences.add(buf.toString().trim());
                                        buf = new StringBuilder();
                                    }
                                    break;
                                }
                            }
                        }
                    } else if ( chas == null ){
                        sentences.add(buf.toString().trim());
                        buf = new StringBuilder();
                    }
                }
            }
            // Remembered so the next -100 token can check it for a heading or an acronym head.
            prevTokValue = tokValue;
        } // while

        if (buf.toString().trim().length() > 0) {
            sentences.add(buf.toString().trim());
        }

        return sentences;
    }

    /**
     * Trie-based split used by both the input and index steps: acronym handling is left to the
     * Lexer built with atm, every token with code -100 other than ":" ends a sentence, and ":"
     * ends one only after an admissible heading. If the Lexer yields "METHODS" then ":", "METHODS:
     * We ran tests." gives "METHODS:" and "We ran tests."; "Ratio: 2" stays whole.
     */
    public List<String> extractSentences(String doc,
    		AcronymTrieLookupManager atm) throws Exception
    {
        List<String> sentences = new ArrayList<String>(10);

        Lexer lexer = new Lexer(doc, atm);

        int tok;
        StringBuilder buf = new StringBuilder();
        String prevTokValue = null;

        while( ( tok = lexer.getNextToken() ) != -1 ) {
            String tokValue = lexer.getTokenValue();
            buf.append(tokValue);

            if (tok == -100) {
                if (tokValue.equals(":")) {
                    if (prevTokValue != null && isEOSAdmissible(prevTokValue)) {
                        sentences.add(buf.toString().trim());
                        buf = new StringBuilder();
                    }
                } else {
	                sentences.add(buf.toString().trim());
	                buf = new StringBuilder();
                }
            }
            prevTokValue = tokValue;
        } // while

        // Text after the last split, such as a final sentence without closing punctuation, is kept
        // unless it is blank.
        String s = buf.toString().trim();
        if (s.length() > 0) {
            sentences.add(s);
        }

        return sentences;
    }

    /**
     * Accepts a token as a section heading before ":" if it starts with one of the listed words.
     * The test is a case-sensitive prefix match, so "METHODS" and "RESULTS" pass but "Methods"
     * does not.
     */
    @Override
    public boolean isEOSAdmissible(String tokValue)
    {
        boolean eosAdmissible = tokValue.startsWith("METHOD") ||
        tokValue.startsWith("INTRODUCTION") ||
        tokValue.startsWith("CONCLUSION") ||
        tokValue.startsWith("RESULT") ||
        tokValue.startsWith("BACKGROUND") ||
        tokValue.startsWith("OUTCOME") ||
        tokValue.startsWith("MEASUREMENT") ||
        tokValue.startsWith("AVAILABILITY") ||
        tokValue.startsWith("DESIGN") ||
        tokValue.startsWith("DISCUSSION") ||
        tokValue.startsWith("CONTEXT") ||
        tokValue.startsWith("OBJECTIVE") ||
        tokValue.startsWith("SETTING") ||
        tokValue.startsWith("PARTICIPANT") ||
        tokValue.startsWith("MEASURE") ||
        tokValue.startsWith("SUMMARY") ||
        tokValue.startsWith("REVIEW") ||
        tokValue.startsWith("PURPOSE") ||
        tokValue.startsWith("AIM") ||
        tokValue.startsWith("SELECTION") ||
        tokValue.startsWith("SYNTHESIS") ||
        tokValue.startsWith("EXTRACTION") ||
        tokValue.startsWith("SOURCES") ||
        tokValue.startsWith("REPORT");

        return eosAdmissible;
    }

	/**
	 * The following method prepares data for the Charniak parser for every
	 * 1000 PubMED abstract blocks. It saves them as doc_xy.in for a xml input
	 * file doc_xy.xml
	 * @param corpusSubDir sub directory name of the corpus
	 * @param startIdx the first doc file number for the batch (suffix in doc_suffix.xml)
	 * @param endIdx the last doc file idx (inclusive)
	 * @param inDir the input dir underneath the given corpus sub directory
	 * @param outDir the output dir underneath the given corpus sub directory
	 * @throws Exception
	 */
    public static void prepBatchCharniakParserInput(String corpusSubDir, int startIdx, int endIdx,
    		String inDir, String outDir) throws Exception
    {
        // One instance is created, so the acronym list is loaded once for the whole range.
        SyntacticParserDataPrep sp = new SyntacticParserDataPrep();
        String rootDir = FileUtils.adjustPath("${home}/dev/java/qametasearch/srl/corpus/") + corpusSubDir + "/";
        rootDir = FileUtils.adjustPath(rootDir);
        String inRootDir = rootDir + inDir + "/";
        String outRootDir = rootDir + outDir + "/";

        _lm.info("Preparing parser input in " + outRootDir);
        // Both bounds are inclusive: startIdx 3 and endIdx 5 process doc_3.xml, doc_4.xml and
        // doc_5.xml into doc_3.in, doc_4.in and doc_5.in.
        for (int i = startIdx; i <= endIdx; i++) {
            String srXMLFile = inRootDir + "doc_" + i + ".xml";
            String outFile = outRootDir + "doc_" + i + ".in";

            _lm.info(srXMLFile + "\n" + outFile);
            // A missing XML file is skipped, and an existing .in file is left untouched, so a
            // rerun only produces the missing inputs.
            if (!new File(srXMLFile).isFile()) {
                _lm.info("Abstract File does not exists! Skipping.:" + srXMLFile);
                continue;
            }
            if (new File(outFile).isFile()) {
                _lm.info("Charniak Parser Input file already exists. Skipping!:" + outFile);
                continue;
            }

            sp.prepCharniakParserInput(srXMLFile, outFile);
        }

    }

    /**
     * Prepares all the possible acronyms in the given raw PubMED abstract blocks
     * @throws Exception
     */
    public static void prepAcronymList() throws Exception
    {
        // Collects candidate acronyms from doc_1.xml through doc_20.xml of the "ai" corpus and
        // writes them in the tab-separated form loadAcronymMap reads.
        SyntacticParserDataPrep sp = new SyntacticParserDataPrep();
        List<String> srXMLFileList = new ArrayList<String>();
        String rootDir = FileUtils.adjustPath("${home}/dev/java/qametasearch/srl/corpus/ai/");
        rootDir = FileUtils.adjustPath(rootDir);

        for (int i = 1; i <= 20; i++) {
            String srXMLFile = rootDir + "doc_" + i + ".xml";
            srXMLFileList.add(srXMLFile);
        }
        String acrFile = "/home/jdoe/dev/java/qametasearch/srl/ai_acronym.lst";
        acrFile = FileUtils.adjustPath(acrFile);

        sp.batchExtractPossibleAcronyms(srXMLFileList, acrFile);
    }

    public static void createAbstractParseTreeIndex(boolean includeAbstractSection) throws Exception
    {
        // Root and output are the same directory, so each index file sits beside the xml, new_in
        // and new_out subdirectories it was built from.
        String rootDir = FileUtils.adjustPath("${home}/dev/java/qametasearch/srl/corpus/schizophrenia");
        String outDir = FileUtils.adjustPath("${home}/dev/java/qametasearch/srl/corpus/schizophrenia");
        rootDir = FileUtils.adjustPath(rootDir);
        outDir = FileUtils.adjustPath(outDir);
        SyntacticParserDataPrep sp = new SyntacticParserDataPrep();
        sp.createAbstractParseTreeIndex(rootDir, outDir, includeAbstractSection);
    }

    /**
     * Creates parse tree index file. Creates abstract parse tree index (Apt index) files for the given xml
     * source and the specified out source directory.
     * @param rootDir
     * @param outDir
     * @param includeAbstractSection if true includes abstract section
     * @throws Exception
     */
    public static void createAbstractParseTreeIndexFile(String rootDir, String outDir,
    		boolean includeAbstractSection) throws Exception
    {
        // Same as the fixed-directory variant, but with caller-supplied directories run through
        // adjustPath.
        rootDir = FileUtils.adjustPath(rootDir);
        outDir = FileUtils.adjustPath(outDir);
        SyntacticParserDataPrep sp = new SyntacticParserDataPrep();
        sp.createAbstractParseTreeIndex(rootDir, outDir, includeAbstractSection);
    }

    /**
     * Copies an index file while keeping only the first sentence element for each trimmed text,
     * across all documents, and writes the result to newIndexFile. Kept sentences are cloned, so
     * the loaded tree is not changed, and document elements keep their original idx. A document
     * whose sentences are all duplicates disappears from the output.
     */
    public static void removeDuplicates(String indexXMLFile, String newIndexFile) throws Exception
    {
        Element rootElem = GenUtils.loadXML(indexXMLFile);
        SentenceElementIterator iter = new SentenceElementIterator(rootElem);
        Set<String> uniqueSet = new LinkedHashSet<String>();
        Element newRoot = new Element("index");
        Element newFileElem = new Element("file");

        Element fileElem = rootElem.getChild("file");
        // Only the attributes of the first file element are carried over to the single new file
        // element.
        newFileElem.setAttribute("xml", fileElem.getAttributeValue("xml"));
        newFileElem.setAttribute("in", fileElem.getAttributeValue("in"));
        newFileElem.setAttribute("out", fileElem.getAttributeValue("out"));

        Comment comment = new Comment(GenUtils.prepCreatorComment(SRLUtils.class.getName()));
        newRoot.addContent(comment);
        newRoot.addContent(newFileElem);

        int curDocIdx = -1;
        Element docElem = null;
        int duplicateCount = 0;
        while (iter.hasNext()) {
            Element stElem = iter.nextStElem();

            String sentence = stElem.getChildTextTrim("text");
            // Titles and abstract sentences are compared alike, by text only; the first occurrence
            // wins because the set is checked before adding.
            if (uniqueSet.contains(sentence)) {
                System.out.println("Duplicate:" + sentence);
                duplicateCount++;
                continue;
            }
            uniqueSet.add(sentence);
            // A new document element starts only when the iterator's document index changes, so
            // sentences of one document stay grouped.
            if (iter.getCurDocIdx() != curDocIdx) {
                curDocIdx = iter.getCurDocIdx();
                docElem = new Element("document");
                docElem.setAttribute("idx", String.valueOf(curDocIdx));
                newFileElem.addContent(docElem);
            }

            Element newStElem = (Element)stElem.clone();
            docElem.addContent(newStElem);
        }

        System.out.println("#of duplicate sentences: " + duplicateCount);
        newIndexFile = FileUtils.adjustPath(newIndexFile);
        GenUtils.saveXML(newRoot, newIndexFile);
        System.out.println("Saved new index file to " + newIndexFile);
    }

    /**
     * @return the acroMap
     */
    public synchronized Map<String, CommonHeadAcronymSet> getAcroMap() {
        return acroMap;
    }

    /**
     * @return the atm
     */
    public synchronized AcronymTrieLookupManager getAtm() {
        return atm;
    }

    /**
     * Reads options in any order; each value option consumes the next argument through
     * getArgValue, and unknown arguments are skipped one at a time. "create-apt-index" uses the
     * fixed corpus directory and ignores -sc, -s, -e, -i and -o. "prep-parser-in" needs -sc, -i
     * and -o and a range with 1 <= start <= end, for example "-s 3 -e 5".
     */
    public static void cli(String[] args) throws Exception
    {
        CLIUtils cu = new CLIUtils(usageTxt);
        int i = 0;
        String command = null;
        boolean includeAbstractSections = false;
        int startIdx = -1;
        int endIdx = -1;
        String pubmedAbstractXmlDir = null;
        String charniakParserInputDir = null;
        String corpusSubDir = null;

        while (i < args.length) {
            if (args[i].equals("-c")) {
                command = cu.getArgValue(i + 1, args);
                i += 2;
            } else if (args[i].equals("-ias")) {
                includeAbstractSections = true;
                i++;
            } else if (args[i].equals("-sc")) {
                corpusSubDir = cu.getArgValue(i + 1, args);
                i += 2;
            } else if (args[i].equals("-s")) {
                startIdx = NumberUtils.getInt(cu.getArgValue(i + 1, args));
                i +=2 ;
            } else if (args[i].equals("-e")) {
                endIdx = NumberUtils.getInt(cu.getArgValue(i + 1, args));
                i +=2 ;
            } else if (args[i].equals("-i")) {
                pubmedAbstractXmlDir = cu.getArgValue(i + 1, args);
                i +=2 ;
            } else if (args[i].equals("-o")) {
                charniakParserInputDir = cu.getArgValue(i + 1, args);
                i +=2 ;
            } else {
                // skip unknown arguments
                i++;
            }
        }

        if (command == null) {
            cu.usage();
        }
        // Any command other than the two listed does nothing.
        if ( command.equals("create-apt-index") ) {
        	createAbstractParseTreeIndex(includeAbstractSections);
        } else if ( command.equals("prep-parser-in") ) {
        	// The check prints the parsed range first so a bad -s or -e value can be seen before
        	// the usage text.
        	if(charniakParserInputDir == null || pubmedAbstractXmlDir == null || corpusSubDir == null
        			|| startIdx < 1 || endIdx < 1 || startIdx > endIdx) {
        		System.out.println("startIdx:" + startIdx + " endIdx:" + endIdx);
        		cu.usage();
        	}
        	prepBatchCharniakParserInput(corpusSubDir, startIdx, endIdx, pubmedAbstractXmlDir, charniakParserInputDir);
        }
    }

    public static void main(String[] args) throws Exception
    {
    	// All work goes through cli, so the program's options are those in usageTxt.
    	cli(args);
    }

}
