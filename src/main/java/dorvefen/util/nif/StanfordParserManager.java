/*
 * Parses a text file by running an external parser script and turns its XML output into one index
 * XML document, splitting the input by bisection when the whole-file run fails. prepare drives the
 * flow: handleSBT detects the sentences, they are written one per line into a per-process scratch
 * directory, and parse runs on them. A zero exit code sends the single output file to
 * prepareIdxXmlFile. On a nonzero code, findBadSentencesByBisection writes and parses halves,
 * recursing into the failing ones, and the .xml files left in the scratch directory are collected
 * by getOrderedSplitFiles in start-index order and merged. The sentIdx counter is instance state,
 * so sentence numbers keep growing across calls on one instance.
 */
package dorvefen.util.nif;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.common.index.TextInfo;
import dorvefen.nlp.types.Range;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.NumberUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Comment;
import org.jdom.Element;

public class StanfordParserManager {

    StanfordNLPPipeline pipe;
    /**
     * Next sentence number handed out by fillDocumentInfo; it starts at 1 and is never reset, so a
     * second prepare on the same instance continues after the first document's last sentence.
     */
    int sentIdx = 1;
    /**
     * Directory where the whole-file parser output is written as baseName.xml; if that file
     * already exists, prepare skips the input.
     */
    private String workDir;
    /**
     * Scratch directory named by process id, so every instance in the same process writes split
     * inputs and outputs into the same place.
     */
    private File inWorkDir;
  
    private CharSetEncoding csEncoding;

    static String homeDir = System.getProperty("user.home");

    public StanfordParserManager(String workDir,CharSetEncoding csEncoding) {
        this.workDir = workDir;
        this.csEncoding=csEncoding;
        pipe = new StanfordNLPPipeline(new File(this.workDir));
        int pid=GenUtils.getPID();
        // mkdirs creates the directory if it is absent; an existing one is reused with whatever
        // files it already holds.
        inWorkDir=new File("/tmp/bisection."+pid);
        inWorkDir.mkdirs();
    }

    /**
     * Reads the file as lines and joins them with one space after each, so a sentence broken
     * across lines reaches the detector whole, then returns the detected sentences in order. The
     * capacity totLen+lines.length fits exactly: lines "ab" and "c" give 3+2=5 chars, "ab c ". The
     * detector is built with UTF-8 whatever csEncoding is.
     */
    List<String> handleSBT(String paperTextFile) throws Exception {
        String[] lines=FileUtils.readLines(paperTextFile, false,csEncoding);
        int totLen=0;
        for(String line: lines) {
            totLen+=line.length();
        }
        StringBuilder sb=new StringBuilder(totLen+lines.length);
        for(String line: lines) {
            sb.append(line).append(' ');
        }
        lines=null;
        SBTPipeline sbtPipeline=new SBTPipeline(CharSetEncoding.UTF8);
        List<String> sentences=sbtPipeline.getSentences(sb.toString());
        return sentences;
    }


    /**
     * Writes, one per line and in list order, only the sentences whose list index inRange accepts;
     * a null range writes all of them. The writer is closed in finally even when a write throws.
     */
    public void saveLineRange(String outFile,List<String> sentences,Range range) throws IOException {
        BufferedWriter out = null;
        try {
            out=FileUtils.getBufferedWriter(outFile,csEncoding);
            int len=sentences.size();
            for(int i=0;i<len;i++) {
                String sentence=sentences.get(i);
                if(inRange(range,i)) {
                    out.write(sentence);
                    out.newLine();
                }
            }
        }finally {
            FileUtils.close(out);
        }
        
    }

    /**
     * Splits [start,end) at mid and parses each half as its own file; only a half whose parse
     * returns nonzero is split further, so halves that parse cleanly leave their output in the
     * scratch directory. A range of one sentence or none returns at once, which ends the
     * recursion. For 0..100, mid is 50, giving in_0_50.txt/out_0_50.xml and
     * in_50_100.txt/out_50_100.xml; if only the right half fails, the next step covers [50,75) and
     * [75,100). The range passed in is never parsed itself.
     */
    void findBadSentencesByBisection(List<String> sentences, int start, int end) throws Exception {
        if(end-start<=1) {
            return;
        }
        int mid=(end+start)/2;
        Range leftRange=new Range(start,mid);
        Range rightRange=new Range(mid,end);
        String leftInFile=prepareFilename(inWorkDir.getAbsolutePath(),"in",".txt",leftRange);
        String leftOutFile=prepareFilename(inWorkDir.getAbsolutePath(),"out",".xml",leftRange);
        String rightInFile=prepareFilename(inWorkDir.getAbsolutePath(),"in",".txt",rightRange);
        String rightOutFile=prepareFilename(inWorkDir.getAbsolutePath(),"out",".xml",rightRange);
        saveLineRange(leftInFile, sentences, leftRange);
        saveLineRange(rightInFile, sentences, rightRange);
        // parse returns -1 when the process cannot run, and that counts as a failure here, so the
        // half is bisected like a parser error.
        int lrc=parse(leftInFile, leftOutFile);
        int rlc=parse(rightInFile,rightOutFile);
        if(lrc!=0) {
            findBadSentencesByBisection(sentences,start,mid);
        }
        if(rlc!=0) {
            findBadSentencesByBisection(sentences,mid,end);
            
        }
    }

    /**
     * Three cases: null accepts every index; a negative end is open-ended, accepting idx >= start;
     * otherwise the range is half-open, so Range(50,100) accepts 50 through 99 and rejects 100.
     */
    public static boolean inRange(Range range,int idx) {
        if(range==null) {
            return true;  //actually means no range is set
        }
        if(range.getEndIdx()<0) {
            return range.getStartIdx()<=idx;
        }
        return idx>=range.getStartIdx() && idx<range.getEndIdx();
    }

    /**
     * Builds rootDir/prefix_start_end+suffix, the form that getOrderedSplitFiles and parseMock
     * read back; an end of zero or less is written as "end". For example, "/tmp", "out", ".xml"
     * and Range(0,50) give "/tmp/out_0_50.xml".
     */
    public static String prepareFilename(String rootDir,String prefix,String suffix,Range range) {
        StringBuilder sb=new StringBuilder();
        sb.append(rootDir).append('/').append(prefix).append('_');
        sb.append(range.getStartIdx()).append('_');
        if(range.getEndIdx()>0) {
            sb.append(range.getEndIdx());
        }else {
            sb.append("end");
        }
        sb.append(suffix);
        return sb.toString();
    }

    /**
     * Lists the files in rootDir that end with suffix and sorts them by the start index in their
     * names, so merging in list order keeps sentence order. listFiles returns null when rootDir is
     * not a readable directory, so the directory must exist. Names without the _start_end pattern
     * get -1 and sort first.
     */
    public static List<File> getOrderedSplitFiles(String rootDir, String suffix)  {
        List<File> splitFiles=new ArrayList<File>();
        File files[]=new File(rootDir).listFiles();
        for(File f: files) {
            if(f.getName().endsWith(suffix)) {
                splitFiles.add(f);
            }
        }
        files=null;
        // Group 1 captures the start index: 50 for both "out_50_100.xml" and "out_50_end.xml".
        final Pattern p=Pattern.compile("_(\\d+)_([^\\.]+)\\.\\w+$");
        Collections.sort(splitFiles,new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    return parseStartRange(o1.getName(),p)-parseStartRange(o2.getName(),p);
                }
            });
        return splitFiles;
    }

    /**
     * Returns the first captured number in fname, or -1 when the pattern does not match.
     */
    public static int parseStartRange(String fname,Pattern p) {
        Matcher m = p.matcher(fname);
        if(m.find()) {
            return NumberUtils.getInt(m.group(1));
        }else {
            return -1;
        }
    }

    /**
     * Answers like parse without starting a process. It reads start and end from the input file
     * name, with "end" becoming 100, and returns 1 when [start,end) covers index 57 or 21;
     * otherwise it writes "text" to outXmlFile and returns 0. For in_50_100.txt, 50<=57<100, so
     * the result is 1; in_0_20.txt covers neither and returns 0. The sleep adds 10 ms per call.
     */
    public int parseMock(String inFile, String outXmlFile) throws IOException {
        int max=100;
        int poisonPill=57;
        int poisonPill2=21;
        String fn=new File(inFile).getName();
        Pattern p=Pattern.compile("_(\\d+)_([^\\.]+)\\.txt");
        Matcher matcher=p.matcher(fn);
        int rc=0;
        if(matcher.find()) {
            int startIdx=NumberUtils.getInt(matcher.group(1));
            int endIdx=max;
            String s=matcher.group(2);
            if(!s.equals("end")) {
                endIdx=NumberUtils.getInt(s);
            }
            if(startIdx<=poisonPill && endIdx>poisonPill) {
                rc=1;
            }
            if(startIdx<=poisonPill2 && endIdx>poisonPill2) {
                rc=1;
            }
        }
        if(rc==0) {
            FileUtils.saveText("text",outXmlFile,CharSetEncoding.UTF8);
        }
        try {
            Thread.sleep(10L);
        } catch(InterruptedException ex) {
            
        } 
        return rc;
    }
    
    /**
     * When workDir/baseName.xml already exists, the method returns without writing outIdxXmlFile,
     * and sentence detection has already run by that point. The scratch input keeps the original
     * file name, so it is not an .xml split file.
     */
    public void prepare(String paperTextFile,String outIdxXmlFile) throws Exception {
        List<String> sentences=handleSBT(paperTextFile);
        File inFile=new File(paperTextFile);
        Assertion.assertTrue(inFile.isFile());
        String baseName=inFile.getName().replaceFirst("\\.\\w+$", "");
        File poFile=new File(workDir,baseName+".xml");
        if(poFile.isFile()) {
            System.out.println("Already parsed skipping... "+paperTextFile);
            return;
        }
        String tmpInFile=new File(inWorkDir,inFile.getName()).getAbsolutePath();
        // A null range writes every sentence, giving the whole document as one parser input.
        saveLineRange(tmpInFile,sentences,null);
        int rc=parse(tmpInFile, poFile.getAbsolutePath());
        if(rc==0) {
            prepareIdxXmlFile(outIdxXmlFile,poFile);
        }else {
            // After a failed whole-file run, .xml files left in the scratch directory by earlier
            // runs of this process are removed, then every .xml produced by the splits is merged.
            for(File f: getOrderedSplitFiles(inWorkDir.getAbsolutePath(),".xml")) {
                f.delete();
            }
            findBadSentencesByBisection(sentences,0,sentences.size());
            // Only files in the scratch directory are merged; the failed whole-file output path in
            // workDir is not part of this list.
            List<File> orderedSplitFiles=getOrderedSplitFiles(inWorkDir.getAbsolutePath(),".xml");
            prepareIdxXmlFile(outIdxXmlFile, orderedSplitFiles);
        }
    }
    
    /**
     * Builds a one-document index with document index 1 from a single parser output and saves it
     * in csEncoding with a creator comment.
     */
    public void prepareIdxXmlFile(String outXmlFile,File poFile) throws Exception {
        FileInfo fi=new FileInfo("","","");
        int docIdx=1;
        DocumentInfo di=new DocumentInfo(docIdx);
        fi.appendDocument(di);
        fillDocumentInfo(di,poFile);
        Comment comment=new Comment(GenUtils.prepCreatorComment(getClass().getName()));
        fi.saveAsXML(outXmlFile,comment, csEncoding);
        System.out.println("saved "+outXmlFile);
    }

    /**
     * Same as the single-file form, but the sentences of every file go into one document in list
     * order, so the caller's ordering sets the sentence order.
     */
    public void prepareIdxXmlFile(String outXmlFile,List<File> orderedSplitFiles) throws Exception {
        FileInfo fi=new FileInfo("","","");
        int docIdx=1;
        DocumentInfo di=new DocumentInfo(docIdx);
        fi.appendDocument(di);
        for(File poFile: orderedSplitFiles) {
            fillDocumentInfo(di,poFile);
        }
        Comment comment=new Comment(GenUtils.prepCreatorComment(getClass().getName()));
        fi.saveAsXML(outXmlFile,comment, csEncoding);
        System.out.println("saved "+outXmlFile);
    }

    /**
     * Reads document/sentences/sentence from the parser XML. Each sentence's token words are
     * joined with single spaces to form the text, and its parse string has its first "ROOT"
     * replaced by "S1"; both get the current sentIdx, which then advances. A missing sentences,
     * tokens or parse element makes this throw.
     */
    private void fillDocumentInfo(DocumentInfo di, File poXmlFile) throws Exception {
        Element poRootEl=GenUtils.loadXML(poXmlFile.getAbsolutePath(), csEncoding);
        Element docEl=poRootEl.getChild("document");
        List<?> seList=docEl.getChild("sentences").getChildren("sentence");
        for(Object o: seList) {
            Element se=(Element)o;
            List<?> teList=se.getChild("tokens").getChildren("token");
            StringBuilder sb=new StringBuilder(200);
            for(Object o2: teList) {
                Element te=(Element)o2;
                sb.append(te.getChildText("word")).append(' ');
            }
            String ptStr=se.getChildText("parse");
            // "ROOT" has no regex metacharacters, so only the first literal occurrence changes:
            // "(ROOT (S ...))" becomes "(S1 (S ...))".
            ptStr=ptStr.replaceFirst("ROOT", "S1");
            TextInfo text=new TextInfo(sb.toString().trim(),sentIdx);
            TextInfo pt=new TextInfo(ptStr,sentIdx);
            SentenceInfo si=new SentenceInfo(di.getDocIdx(),sentIdx,text,pt);
            di.addSentenceInfo(si,di.getDocIdx());
            sentIdx++;
        }
    }



    /**
     * Runs the script through bash with -i and -o and with BUILD_DIR in its environment, copies
     * its stderr to stdout line by line, then waits and returns the exit code. Any exception while
     * starting, reading or waiting returns -1, which callers treat like any other nonzero result.
     */
    public int parse(String inFile, String outXmlFile) {
        ProcessBuilder pb = new ProcessBuilder("/bin/bash", homeDir+"/dev/java/qametasearch/bin/stanford_parser.sh","-i",inFile,"-o",outXmlFile);
        Map<String, String> envMap = pb.environment();
        envMap.put("BUILD_DIR", homeDir+"/dev/java/qametasearch/build/classes");
        try {
            Process process = pb.start();
            BufferedReader bin = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String line = null;
            // stderr is read until it closes before waitFor is called, so this blocks until the
            // script closes its error stream.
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
     * The prefix "in_" adds a second underscore, giving "/tmp/in__50_100.txt". The regex still
     * finds "_50_100.txt", and range 50..100 covers 57, so rc must be 1 and the null output path
     * is never written.
     */
    public static void testMock() throws IOException {
        String inFile=StanfordParserManager.prepareFilename("/tmp","in_",".txt",new Range(50,100));
        StanfordParserManager spm=new StanfordParserManager("/tmp",CharSetEncoding.UTF8);
        int rc=spm.parseMock(inFile,null);
        Assertion.assertEquals(rc,1);
    }

    /**
     * Drives bisection over 100 sentences "0" to "99" through the real parse, so the parser script
     * must exist.
     */
    public static void testFindBadSentencesByBisection() throws Exception {
        int len=100;
        List<String> sentences=new ArrayList<String>(len);
        for(int i=0;i<len;i++) {
            sentences.add(String.valueOf(i));
        }
        StanfordParserManager spm=new StanfordParserManager("/tmp",CharSetEncoding.UTF8);
        spm.findBadSentencesByBisection(sentences,0,sentences.size());
    }
    
    /**
     * Prints the inherited environment, then runs a different script the same way parse does,
     * echoing stderr and the exit code without returning it.
     */
    public static void testProcessBuilder() {
        ProcessBuilder pb = new ProcessBuilder("/bin/bash", homeDir+"/dev/java/qametasearch/bin/ner_editor.sh");
        Map<String, String> envMap = pb.environment();
        for(String key: envMap.keySet()) {
            System.out.println(key+":"+envMap.get(key));
        }
        envMap.put("BUILD_DIR", homeDir+"/dev/java/qametasearch/build/classes");
        try {
            Process process = pb.start();
            BufferedReader bin = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String line = null;
            while ((line = bin.readLine()) != null) {
                System.out.println(line);
            }
            int rc = process.waitFor();
            System.out.println("rc:" + rc);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints the .xml names in /tmp/bisection in start-index order.
     */
    public static void testOrderedSplitFiles() {
        List<File> orderedSplitFiles=StanfordParserManager.getOrderedSplitFiles("/tmp/bisection",".xml");
        for(File f: orderedSplitFiles) {
            System.out.println(f.getName());
        }
    }

    /**
     * Building the instance also creates this process's scratch directory; the call then runs
     * parse once on a fixed split input.
     */
    public static void main(String args[]) throws Exception {
        StanfordParserManager spm=new StanfordParserManager("/tmp",CharSetEncoding.UTF8);
        String paperTextFile="/tmp/nlp_services/test/PMID_22985877.txt";
        String outXmlFile="/tmp/nlp_services/test/PMID_22985877_idx.xml";

        spm.parse("/tmp/bisection.18752/in_110_119.txt","/tmp/x.xml");

    }



}
