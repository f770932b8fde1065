/*
 * Command-line tool that runs CoreNLP tokenization through parsing over a text file that already
 * holds one sentence per line, and writes the CoreNLP XML to the given file. The constructor
 * checks that the input exists, and parse rebuilds the text with newline separators and sets
 * eolonly so each input line is annotated as one sentence.
 */
package dorvefen.util.nif;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;

import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.pipeline.StanfordCoreNLP;

import java.io.BufferedWriter;
import java.io.File;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class StanfordParser {
	private String inFile;
	private String outXmlFile;
	private CharSetEncoding csEncoding;
	
	public StanfordParser(String inFile, String outXmlFile, CharSetEncoding csEncoding) {
		this.inFile = inFile;
		this.outXmlFile = outXmlFile;
		this.csEncoding = csEncoding;
		// Fails at construction, not during parse, when the input path is not an existing file.
		Assertion.assertTrue(new File(inFile).isFile());
	}
	
	public void parse() throws Exception {
		String[] lines = FileUtils.readLines(inFile, false, csEncoding);
		int totLen = 0;
		for (String line : lines) {
			totLen += line.length();
		}
		// Capacity covers every character plus one newline per line, e.g. three 10-character lines
		// need 33.
		StringBuilder sb = new StringBuilder(totLen + lines.length);
		for (String line : lines) {
			sb.append(line).append('\n');
		}
		// Clearing these references lets the line array and builder be collected before the long
		// annotate call.
		lines = null;
		String content = sb.toString();
		sb = null;
		Properties props = new Properties();
		props.put("annotators", "tokenize, ssplit, pos, lemma, parse");
		// Only line ends split sentences, so a line holding two sentences is parsed as one.
		props.put("ssplit.eolonly", "true");

		StanfordCoreNLP pipeline = new StanfordCoreNLP(props);
		Annotation doc = new Annotation(content);

		System.out.println("applying pipeline to:" + inFile + "...");
		long start = System.currentTimeMillis();
		// apply pipeline to doc
		pipeline.annotate(doc);

		File outFile = new File(outXmlFile);
		BufferedWriter out = null;
		try {
			// Writes with csEncoding, unlike StanfordNLPPipeline, which always writes UTF-8.
			out = FileUtils.getBufferedWriter(outFile.getAbsolutePath(), csEncoding);
			pipeline.xmlPrint(doc, out);
		} finally {
			FileUtils.close(out);
		}
		long diff = System.currentTimeMillis() - start;
		System.out.println("Pipeline time:" + diff + " msecs.");
	}
	
	public static void usage(Options options) {
	    HelpFormatter formatter = new HelpFormatter();
	    formatter.printHelp("StanfordParser", options);
	    System.exit(1);
	}
	
	public static void main(String[] args) throws Exception {
		Option help = new Option("h", "print this message");
		Option pfOption = Option.builder("i").argName("paper-text-file").hasArg()
			.desc("The paper as a text file one sentence per line").required().build();
		Option ofOption = Option.builder("o").argName("idx-xml-file").hasArg()
			.desc("Stanford pipeline xml file to create").required().build();

		Options options = new Options();
		options.addOption(help);
		options.addOption(pfOption);
		options.addOption(ofOption);		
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
		// usage exits the JVM on a parse error, so line is non-null here.
		if (line.hasOption("h")) {
	        usage(options);
	    }
		paperTextFile = line.getOptionValue("i");
		outXmlFile = line.getOptionValue("o");
		
		// From the command line the file is always read and written as UTF-8.
		StanfordParser sp = new StanfordParser(paperTextFile, outXmlFile, CharSetEncoding.UTF8);
		sp.parse();
		
	}
}
