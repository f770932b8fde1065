/*
 * Converts a plain-text paper into an index XML file of sentences and parse trees. The default
 * path, prepare, joins the file's lines and has StanfordNLPPipeline split and parse the text into
 * <base>.xml in the work directory. It then reads that XML back through fillDocumentInfo into a
 * single DocumentInfo and saves it with a creator comment. The -b path, prepare2, instead hands
 * the file to SyntacticParsingPipeline in a per-process scratch directory. The sentence counter
 * sentIdx is instance state, so repeated prepare calls on one converter keep numbering upward.
 */
package dorvefen.util.nif;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.NLPFile;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.common.index.TextInfo;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.jdom.Comment;
import org.jdom.Element;

public class Paper2XmlIdxConverter {
	/**
	 * Built once in the constructor with the work directory as its output directory, so the parse
	 * XML it writes lands exactly where prepare later looks for <base>.xml.
	 */
	StanfordNLPPipeline pipe;
	/**
	 * Next sentence index, starting at 1; fillDocumentInfo advances it once per sentence and
	 * nothing resets it.
	 */
	int sentIdx = 1;
	private String workDir;
	private CharSetEncoding csEncoding;
	private boolean saveIntermediates = false;
	private boolean cleanup = false;

	public Paper2XmlIdxConverter(String workDir, CharSetEncoding csEncoding, boolean saveIntermediates, boolean cleanup) {
		this.workDir = workDir;
		this.csEncoding = csEncoding;
		this.saveIntermediates = saveIntermediates;
		this.cleanup = cleanup;
		pipe = new StanfordNLPPipeline(new File(this.workDir));
	}

	/**
	 * Gives each process its own scratch directory spw.<pid> under the work directory; the
	 * pipeline runs with UTF-8 regardless of csEncoding, and the scratch directory is removed only
	 * when cleanup is set.
	 */
	public void prepare2(String paperTextFile, String outXmlFile, boolean useBLLIP) throws Exception {
		File inFile = new File(paperTextFile);
		Assertion.assertTrue(inFile.isFile());
	    NLPFile inNLPFile = new NLPFile(paperTextFile, null);
	    
	    int PID = GenUtils.getPID();
		File wd = new File(workDir, "spw." + PID);
		wd.mkdir();
		NLPFile outNLPFile = NLPFile.createIndexXmlFile(outXmlFile);
	    SyntacticParsingPipeline pipeline = new SyntacticParsingPipeline(wd.getAbsolutePath(), CharSetEncoding.UTF8);
	    pipeline.setUseBLLIPParser(useBLLIP);
	    pipeline.handle(inNLPFile, outNLPFile);
	    
	    if (cleanup) {
			FileUtils.deleteRecursively(wd);
		}
	}
	
	public void prepare(String paperTextFile, String outXmlFile) throws Exception {
		File inFile = new File(paperTextFile);
		Assertion.assertTrue(inFile.isFile());
		// Strips only the last extension, for example pbio.1001461.txt becomes pbio.1001461; the
		// base name names both the parse XML and the document description.
		String baseName = inFile.getName().replaceFirst("\\.\\w+$", "");
		File poFile = new File(workDir, baseName + ".xml");
		// An existing <base>.xml from an earlier run makes the whole call return early, without
		// writing outXmlFile.
		if (poFile.isFile()) {
			System.out.println("Already parsed skipping... " + paperTextFile);
			return;
		}
		List<StanfordNLPPipeline.ContentWrapper> cwList = new ArrayList<>(1);
		String[] lines = FileUtils.readLines(paperTextFile, false, csEncoding);
		int totLen = 0;
		for(String line : lines) {
			totLen += line.length();
		}
		// Capacity is the text length plus one separator per line; lines are joined with spaces,
		// so the file's line breaks carry no sentence boundaries and the boundary detector decides
		// them.
		StringBuilder sb = new StringBuilder(totLen + lines.length);
		for(String line : lines) {
			sb.append(line).append(' ');
		}
		lines = null;
		StanfordNLPPipeline.ContentWrapper cw = new StanfordNLPPipeline.ContentWrapper(sb.toString(), baseName);
		cwList.add(cw);
		
		long start = System.currentTimeMillis();
		// Writes the parse XML for cw to <workDir>/<base>.xml, which is the poFile read below, so
		// this must finish before fillDocumentInfo runs.
		pipe.runNERPipelineWithSBT(cwList);
	
		// One file holding one document numbered 1, whose sentences all come from the parse XML.
		FileInfo fi = new FileInfo("", "", "");
		int docIdx = 1;
		DocumentInfo di = new DocumentInfo(docIdx);
		di.setDescription("filename:" + baseName);
		fi.appendDocument(di);
		fillDocumentInfo(di, poFile);
		System.out.println(String.format("%d sentences are parsed.", di.getSiList().size())); 
		Comment comment = new Comment(GenUtils.prepCreatorComment(this.getClass().getName()));
		fi.saveAsXML(outXmlFile, comment, csEncoding);
		System.out.println("saved " + outXmlFile);
		if (saveIntermediates) {
			File parseOutFile = new File(workDir, cw.getId() + ".xml");
			if (parseOutFile.isFile()) {
				// For example out.xml gives out_po.xml.gz next to the index file.
				String finalParseOutFile = outXmlFile.replaceFirst("\\.xml$", "_po.xml.gz");
				FileUtils.gzipAndCopyFile(parseOutFile.getAbsolutePath(), finalParseOutFile);
			}
			// Deleting the parse XML happens only inside the saveIntermediates branch, so with -c
			// alone it stays in the work directory and makes a later run on the same base name
			// skip.
			if (cleanup) {
				parseOutFile.delete();
			}
		}
		long elapsedTime = (System.currentTimeMillis() - start);
		System.out.format("Elapsed time (secs): %.1f%n", elapsedTime / 1000.);
	}
	
	/**
	 * Walks document/sentences/sentence in the CoreNLP XML and adds one SentenceInfo per sentence:
	 * the text is the token words joined by single spaces and trimmed, e.g. tokens The, cat, .
	 * give "The cat .", and the parse tree string carries the same sentIdx.
	 */
	@SuppressWarnings("unchecked")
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
				sb.append(te.getChildText("word")).append(' ');
			}
			String ptStr = se.getChildText("parse");
			// rename the root node label of the parse tree
			ptStr = ptStr.replaceFirst("ROOT", "S1");
			TextInfo text = new TextInfo(sb.toString().trim(), sentIdx);
			TextInfo pt = new TextInfo(ptStr, sentIdx);
			// Every sentence is attached under the document's own index, so here all go to
			// document 1.
			SentenceInfo si = new SentenceInfo(di.getDocIdx(), sentIdx, text, pt);
			di.addSentenceInfo(si, di.getDocIdx());
			sentIdx++;
		}
	}
	
	/**
	 * Runs prepare on a fixed input with intermediates and cleanup both off.
	 */
	public static void test1() throws Exception {
		File workDir = new File("/tmp/nlp_papers_out");
		workDir.mkdirs();
		Paper2XmlIdxConverter converter = new Paper2XmlIdxConverter(workDir.getAbsolutePath(), CharSetEncoding.UTF8,
				false, false);
		String paperTextFile = "/home/user1/Downloads/pbio.1001461.txt";
		String outXmlFile = "/tmp/pbio.1001461.xml";
		converter.prepare(paperTextFile, outXmlFile);
	}
	
	public static void usage(Options options) {
	    HelpFormatter formatter = new HelpFormatter();
	    formatter.printHelp("Paper2XmlIdxConverter", options);
	    // Exits with status 1, so no caller continues past usage.
	    System.exit(1);
	}

	public static void main(String[] args) throws Exception {
		Option help = new Option("h", "print this message");
		Option pfOption = Option.builder("i").argName("paper-text-file").hasArg()
			.desc("The paper as a text file").required().build();
		Option ofOption = Option.builder("o").argName("idx-xml-file").hasArg()
			.desc("index xml file to create").required().build();
		Option allOption = new Option("a", "save also intermediate file(s)");
		Option cleanupOption = new Option("c", "cleanup working files");
		Option bllipOption = new Option("b", "use BLLIP Parser instead of Stanford Parser");

		pfOption.setRequired(true);
		ofOption.setRequired(true);
		Options options = new Options();
		options.addOption(help);
		options.addOption(pfOption);
		options.addOption(ofOption);
		options.addOption(allOption);
		options.addOption(cleanupOption);
		options.addOption(bllipOption);
				
		CommandLineParser cli = new DefaultParser();
		String paperTextFile = null;
		String outXmlFile = null;
		CommandLine line = null;
		try {
			line = cli.parse(options, args);
		} catch (Exception x) {
			System.err.println(x.getMessage());
			usage(options);
		}
		// Because usage exits on a parse error, line is non-null by this point.
		if (line.hasOption("h")) {
	        usage(options);
	    }
		paperTextFile = line.getOptionValue("i");
		outXmlFile = line.getOptionValue("o");
		boolean saveIntermediates = line.hasOption('a');
		boolean cleanup = line.hasOption('c');
		boolean useBLLIP = line.hasOption('b');
		
		// The work directory is fixed and created if absent; parse XML files collect there across
		// runs unless cleaned.
		File workDir = new File("/tmp/nlp_papers_out");
		workDir.mkdirs();
		Paper2XmlIdxConverter converter = new Paper2XmlIdxConverter(workDir.getAbsolutePath(), CharSetEncoding.UTF8,
				saveIntermediates, cleanup);
		// -b routes to prepare2, which uses -c but ignores -a; prepare honours both.
		if (useBLLIP) {
			converter.prepare2(paperTextFile, outXmlFile, useBLLIP);	
		} else {
			converter.prepare(paperTextFile, outXmlFile);	
		}
	}
}
