/*
 * Turns a text file into an index XML file of sentences and parse trees, as a pipeline step called
 * through handle. By default it detects sentences, writes them one per line into a fresh temporary
 * directory, runs the parser script on them and builds the index from the script's XML. A nonzero
 * exit code, or useBLLIPParser set beforehand, instead sends the original input through sentence
 * detection for BLLIP and then the BLLIP applier. The temporary directory is removed at the end of
 * handle unless test mode is on, and sentIdx numbering continues across handle calls on one
 * instance.
 */
package dorvefen.util.nif;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.NLPFile;
import dorvefen.nlp.common.NLPFileTypes;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.common.index.TextInfo;
import dorvefen.nlp.common.services.pipeline.IPipelineable;
import dorvefen.nlp.parsing.syntactic.BLLIPParserApplier;
import dorvefen.nlp.parsing.syntactic.BLLIPParserConfig;
import dorvefen.nlp.sbt.SentenceBoundaryDetectionPipeline;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.jdom.Comment;
import org.jdom.Element;

/**
 * Syntactic parsing pipeline producing an IndexXmlFile as output (default parser is stanford),
 * falling back to the BLLIP parser if stanford fails. The BLLIP parser can also be selected directly.
 */
public class SyntacticParsingPipeline implements IPipelineable {
    // directory for the intermediate output files of the stanford parser run
    // from command line
    private String workDir;
    private CharSetEncoding csEncoding;

    StanfordNLPPipeline pipe;

    static String homeDir = System.getProperty("user.home");
    /**
     * Starts at 0 and is never reset, so every fillDocumentInfo call on this instance continues
     * the same numbering.
     */
    private int sentIdx = 0;
    /**
     * When true, handle leaves its temporary directory on disk.
     */
    private boolean testMode = false;
    /**
     * Must be set before handle; true skips the script and goes straight to parseViaBLLIP.
     */
    private boolean useBLLIPParser = false;

    public SyntacticParsingPipeline(String workDir, CharSetEncoding csEncoding) {
        this.workDir = workDir;
        this.csEncoding = csEncoding;
        pipe = new StanfordNLPPipeline(new File(this.workDir));
    }

    /**
     * Joins the file's lines with a space after each and splits the result into sentences using
     * csEncoding; lines "ab" and "c" become "ab c " in a buffer sized exactly 3+2.
     */
    List<String> handleSBT(String paperTextFile) throws Exception {
        String[] lines = FileUtils.readLines(paperTextFile, false, csEncoding);
        int totLen = 0;
        for (String line : lines) {
            totLen += line.length();
        }
        StringBuilder sb = new StringBuilder(totLen + lines.length);
        for (String line : lines) {
            sb.append(line).append(' ');
        }
        lines = null;
        SBTPipeline sbtPipeline = new SBTPipeline(csEncoding);
        List<String> sentences = sbtPipeline.getSentences(sb.toString());
        return sentences;
    }

    /**
     * Builds a one-document index with document 1 from one parser output and saves it with a
     * creator comment in csEncoding.
     */
    public void prepareIdxXmlFile(String outXmlFile, File poFile) throws Exception {
        FileInfo fi = new FileInfo("", "", "");
        int docIdx = 1;
        DocumentInfo di = new DocumentInfo(docIdx);
        fi.appendDocument(di);
        fillDocumentInfo(di, poFile);
        Comment comment = new Comment(GenUtils.prepCreatorComment(getClass().getName()));
        fi.saveAsXML(outXmlFile, comment, csEncoding);
        System.out.println("saved " + outXmlFile);
    }

    /**
     * Appends every file's sentences to one document in list order, so the list order sets the
     * sentence order.
     */
    public void prepareIdxXmlFile(String outXmlFile, List<File> orderedSplitFiles) throws Exception {
        FileInfo fi = new FileInfo("", "", "");
        int docIdx = 1;
        DocumentInfo di = new DocumentInfo(docIdx);
        fi.appendDocument(di);
        for (File poFile : orderedSplitFiles) {
            fillDocumentInfo(di, poFile);
        }
        Comment comment = new Comment(GenUtils.prepCreatorComment(getClass().getName()));
        fi.saveAsXML(outXmlFile, comment, csEncoding);
        System.out.println("saved " + outXmlFile);
    }

    /**
     * Joins each sentence's token words by single spaces, with -LRB- and -RRB- turned back into
     * parentheses, and replaces the first "ROOT" of its parse string with "S1". Text and tree
     * share the current sentIdx, which then advances. A missing sentences, tokens or parse element
     * makes this throw.
     */
    private void fillDocumentInfo(DocumentInfo di, File poXmlFile) throws Exception {
        Element poRootEl = GenUtils.loadXML(poXmlFile.getAbsolutePath(), csEncoding);
        Element docEl = poRootEl.getChild("document");
        List<?> seList = docEl.getChild("sentences").getChildren("sentence");
        for (Object o : seList) {
            Element se = (Element) o;
            List<?> teList = se.getChild("tokens").getChildren("token");
            StringBuilder sb = new StringBuilder(200);
            for (Object o2 : teList) {
                Element te = (Element) o2;
                String word = replaceParenthesisCodes(te.getChildText("word"));
                sb.append(word).append(' ');
            }
            String ptStr = se.getChildText("parse");
            // Only the word text is converted; the parse tree keeps -LRB- and -RRB- as they are.
            ptStr = ptStr.replaceFirst("ROOT", "S1");
            TextInfo text = new TextInfo(sb.toString().trim(), sentIdx);
            TextInfo pt = new TextInfo(ptStr, sentIdx);
            SentenceInfo si = new SentenceInfo(di.getDocIdx(), sentIdx, text, pt);
            di.addSentenceInfo(si, di.getDocIdx());
            sentIdx++;
        }
    }

    /**
     * Maps "-LRB-" to "(" and "-RRB-" to ")" and returns anything else unchanged, such as "-LSB-"
     * or "word"; the startsWith check lets most words skip both comparisons. A null word throws.
     */
    public static String replaceParenthesisCodes(String word) {
        if (word.startsWith("-")) {
            if (word.equals("-LRB-")) {
                return "(";
            } else if (word.equals("-RRB-")) {
                return ")";
            }
        }
        return word;
    }

    /**
     * Runs the script through bash with -i, -o and BUILD_DIR set, echoes stderr until it closes,
     * then returns the exit code. Any exception returns -1, which handle treats as a failure and
     * answers with the BLLIP fallback.
     */
    public int parse(String inFile, String outXmlFile) {
        ProcessBuilder pb = new ProcessBuilder("/bin/bash",
                homeDir + "/dev/java/dorvefen/bin/stanford_parser.sh", "-i", inFile, "-o", outXmlFile);
        Map<String, String> envMap = pb.environment();
        envMap.put("BUILD_DIR", homeDir + "/dev/java/dorvefen/build/classes");
        try {
            Process process = pb.start();
            BufferedReader bin = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String line = null;
            while ((line = bin.readLine()) != null) {
                System.out.println(line);
            }
            int rc = process.waitFor();
            System.out.println("rc:" + rc);
            return rc;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Writes every sentence in list order, one per line, and closes the writer in finally even if
     * a write throws.
     */
    public void saveLines(String outFile, List<String> sentences) throws IOException {
        BufferedWriter out = null;
        try {
            out = FileUtils.getBufferedWriter(outFile, csEncoding);
            int len = sentences.size();
            for (int i = 0; i < len; i++) {
                String sentence = sentences.get(i);
                out.write(sentence);
                out.newLine();
            }
        } finally {
            FileUtils.close(out);
        }
    }

    public boolean isTestMode() {
        return testMode;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    @Override
    public void handle(NLPFile inNLPFile, NLPFile outNLPFile) throws Exception {
        // The input must exist, be a regular file, and the output must be typed as an index XML
        // file before any work starts.
        Assertion.assertTrue(new File(inNLPFile.getPath()).exists());
        Assertion.assertTrue(outNLPFile.isOfType(NLPFileTypes.INDEX_XML_FILE));
        String outputIndexXmlFile = outNLPFile.getPath();
        String paperTextFile = inNLPFile.getPath();
        File inFile = new File(paperTextFile);
        Assertion.assertTrue(inFile.isFile());
        int pid = GenUtils.getPID();
        // Scratch directory is unique per handle call; it is deleted when the call finishes unless
        // test mode is on.
        File wd = Files.createTempDirectory(Paths.get("/tmp"), "parsing." + pid + ".").toFile();
        wd.mkdir();
        String baseName = inFile.getName().replaceFirst("\\.\\w+$", "");

        if (useBLLIPParser) {
            parseViaBLLIP(inNLPFile, outNLPFile, baseName, wd);
        } else {
            List<String> sentences = handleSBT(paperTextFile);
            // The script's output goes to workDir/baseName.xml, outside the temporary directory,
            // so it survives cleanup.
            File poFile = new File(workDir, baseName + ".xml");
            String tmpInFile = new File(wd, baseName + "_in.txt").getAbsolutePath();
            saveLines(tmpInFile, sentences);

            int rc = parse(tmpInFile, poFile.getAbsolutePath());
            if (rc == 0) {
                prepareIdxXmlFile(outputIndexXmlFile, poFile);
            } else {
                // The fallback reads the original input file again rather than the sentences
                // already detected, and writes straight to outNLPFile.
                parseViaBLLIP(inNLPFile, outNLPFile, baseName, wd);
            }

        }
        // Reached only when the steps above return normally; a thrown exception leaves wd on disk.
        if (!isTestMode()) {
            if (wd.isDirectory()) {
                FileUtils.deleteRecursively(wd);
            }
        }
    }
    
    /**
     * Sentence detection set up for BLLIP writes its index to workDir/baseName_sbt.xml, which
     * stays after the call; BLLIP then reads that file and writes outNLPFile, with wd as its
     * configured directory.
     */
    void parseViaBLLIP(NLPFile inNLPFile, NLPFile outNLPFile, String baseName, File wd) throws Exception {
        SentenceBoundaryDetectionPipeline pipeline = new SentenceBoundaryDetectionPipeline(csEncoding);
        pipeline.setForBLLIPParser(true);
        // first handle SBT, then parse the detected sentences
        File tmpFile = new File(workDir, baseName + "_sbt.xml");
        NLPFile intermediateNLPFile = NLPFile.createIndexXmlFile(tmpFile.getAbsolutePath());
        pipeline.handle(inNLPFile, intermediateNLPFile);
        BLLIPParserConfig config = new BLLIPParserConfig(wd.getAbsolutePath());
        BLLIPParserApplier bpa = new BLLIPParserApplier(config, csEncoding);
        long startTime = System.currentTimeMillis();
        // Locks on the BLLIPParserApplier class object, so within this JVM only one thread at a
        // time runs BLLIP through this method, whichever instance it belongs to.
        synchronized (BLLIPParserApplier.class) {
            bpa.handle(intermediateNLPFile, outNLPFile);
        }
        // Milliseconds divided by 1000.0, so 2500 ms prints as 2.5.
        long elapsedTime = (System.currentTimeMillis() - startTime);
        System.out.println("elapsedTime (secs):" + elapsedTime / 1000.0);
    }

    public boolean isUseBLLIPParser() {
        return useBLLIPParser;
    }

    public void setUseBLLIPParser(boolean useBLLIPParser) {
        this.useBLLIPParser = useBLLIPParser;
    }



}
