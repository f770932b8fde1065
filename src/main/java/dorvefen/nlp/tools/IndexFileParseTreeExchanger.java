/*
 * Moves sentences from an index XML file through an external parser and back.
 * extractSentencesForBioRerankParser writes each sentence of every document, in document order, to
 * a plain text input file. After the parser has been run on that file, applyBioRerankParse reads
 * the parser's output and looks up a parse tree for each sentence by its text. It stores that tree
 * in the sentence's pt element and writes a new index file. main selects one of the two steps from
 * the -c option.
 */
package dorvefen.nlp.tools;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.util.cli.CLIUtils;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Iterator;

import org.jdom.Comment;

public class IndexFileParseTreeExchanger {
    /**
     * Index file read afresh by each step; apply writes its result to a separate destination path.
     */
    private String srcIndexXmlFile;

    public IndexFileParseTreeExchanger(String srcIndexXmlFile) {
	this.srcIndexXmlFile = srcIndexXmlFile;
    }
    public void extractSentencesForBioRerankParser(String charniakParserInputFile) throws Exception {
	charniakParserInputFile = FileUtils.adjustPath(charniakParserInputFile);
	BufferedWriter out = null;

	try {
	    out = new BufferedWriter(new FileWriter(charniakParserInputFile));
	    FileInfo fi = new FileInfo(srcIndexXmlFile);
	    for (DocumentInfo di : fi.getDiList()) {
		for (SentenceInfo si : di.getSiList()) {
		    String sentence = si.getText().getText();
		    // Each sentence is wrapped in <s> and </s> with a blank line after it, e.g. "Dogs
		    // bark." becomes "<s> Dogs bark. </s>" followed by an empty line.
		    out.write("<s> " + sentence + " </s>");
		    out.newLine();
		    out.newLine();
		}
	    }
	} finally {
	    // Runs even when reading the index fails, so the output file gets closed; out can still be
	    // null here if the writer was never created.
	    FileUtils.close(out);
	}
    }


    public void applyBioRerankParse(String charniakParserOutFile, String destIndexXmlFile) throws Exception {
	charniakParserOutFile = FileUtils.adjustPath(charniakParserOutFile);

	// The parser output is read as LATIN1 text.
	PTSentenceMatcher matcher = new PTSentenceMatcher(new File(charniakParserOutFile), CharSetEncoding.LATIN1);

	FileInfo fi = new FileInfo(srcIndexXmlFile);
	for (DocumentInfo di : fi.getDiList()) {
	    Iterator<SentenceInfo> iter = di.getSiList().iterator();
	    while(iter.hasNext()) {
		SentenceInfo si = iter.next();
		String sentence = si.getText().getText();
		PTSentenceMatcher.MatchInfo mi = matcher.matches(sentence);
		// A null match means no tree was found for this sentence text; the sentence is reported on
		// standard error with its key and its text wrapped at 80 columns.
		if (mi == null) {
		    System.err.println("No parse tree match for sentence key:" + GenUtils.prepKey(si) + " Skipping!");
		    System.err.println("S: " + GenUtils.formatText(sentence, 80));
		    // Removing through the iterator drops the sentence from the document's list, so it is
		    // absent from the saved index rather than kept with its old tree.
		    iter.remove();
		    continue;
		}
		Assertion.assertNotNull(mi);
		String pt = mi.getPTree();
		si.getPt().setText(pt);
	    }
	}
	// The result goes to destIndexXmlFile with a comment naming this class as creator; the source
	// path is not written.
	fi.saveAsXML(destIndexXmlFile, new Comment(GenUtils.prepCreatorComment(IndexFileParseTreeExchanger.class.getName())));
    }

    private static String usageText = "Usage: IndexFileParseTreeExchanger -c <cmd>  -i <index-xml-file> [-pin <parse-in-file> -pout <parse-out-file> -o <out-index-file>]\n" +
	    "where\n\t-c <cmd> includes\n" +
	    "\t*) extract -pin <parse-in-file> \n" +
	    "\t*) apply -pout <parse-out-file> -o <out-index-file>\n" + "\n";

    public static void main(String[] args) throws Exception {
	String root = "${home}/dev/java/qametasearch/fn2pb";
	String indexXmlFile = root + "/finished_framenet_train__full_index_set2_schz_only_pb.xml";
	String parseInFile = "${home}/tools/biomodel/finished_framenet_train__full_index_set2_schz_only_pb_in.txt";
	String parseOutFile = "${home}/tools/biomodel/finished_framenet_train__full_index_set2_schz_only_pb_out.txt";
	String destIndexXmlFile = root + "/finished_framenet_train__full_index_set2_schz_only_pb_new_parser.xml";

	CLIUtils cu = new CLIUtils(usageText);
	if (args.length == 0) {
	    cu.usage();
	}
	// The paths assigned above are cleared here, so only values given on the command line are
	// used.
	indexXmlFile = parseInFile = parseOutFile = destIndexXmlFile = null;
	int i = 0;
	String cmd = null;
	while (i < args.length) {
	    if (args[i].equals("-c")) {
		cmd = cu.getArgValue(i + 1, args);
		i += 2;
		continue;
	    }
	    if (args[i].equals("-pin")) {
		parseInFile = cu.getArgValue(i + 1, args);
		i += 2;
		continue;
	    }
	    if (args[i].equals("-pout")) {
		parseOutFile = cu.getArgValue(i + 1, args);
		i += 2;
		continue;
	    }
	    if (args[i].equals("-i")) {
		indexXmlFile = cu.getArgValue(i + 1, args);
		i += 2;
		continue;
	    }
	    if (args[i].equals("-o")) {
		destIndexXmlFile = cu.getArgValue(i + 1, args);
		i += 2;
		continue;
	    }
	    // Any unrecognized token is skipped one position at a time.
	    i += 1;
	}
	if (cmd == null || indexXmlFile == null) {
	    cu.usage();
	}
	IndexFileParseTreeExchanger ifpte = new IndexFileParseTreeExchanger(indexXmlFile);
	// extract needs -pin, and apply needs -pout and -o; both are plain ifs, so a command other
	// than these two runs nothing.
	if (cmd.equals("extract")) {
	    if (parseInFile == null) {
		cu.usage();
	    }
	    ifpte.extractSentencesForBioRerankParser(parseInFile);
	}
	if (cmd.equals("apply")) {
	    if (parseOutFile == null || destIndexXmlFile == null) {
		cu.usage();
	    }
	    ifpte.applyBioRerankParse(parseOutFile, destIndexXmlFile);
	}
    }
}
