/*
 * Counts how often nominalizations listed in a NOMLEX file appear as common nouns in the parse
 * trees of an XML sentence index, and prints each word's frequency with the sentences it occurs
 * in. loadNomLex fills nomSet from the file. initialize or initializeFullPath loads the index into
 * theFI. stats then walks every sentence's parse tree through findMatchingNoms, sorts the results
 * and keeps them in nsList so that show can look one up later. cli runs it either once with a
 * command or as a console loop that dispatches typed commands by reflection.
 */
package dorvefen.nlp.tools;

import dorvefen.nlp.common.Node;
import dorvefen.nlp.common.ParseTreeManager;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.common.util.SRLUtils;
import dorvefen.nlp.util.cli.CLIUtils;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.OutputMultiplexer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

public class NominalizationTools {
	
	protected BufferedReader console;
	protected OutputMultiplexer om;
	
	/**
	 * Surface spellings read from NOMLEX; stats treats an empty set as not yet loaded.
	 */
	protected Set<String> nomSet = new HashSet<String>();
	
	protected String rootDir = "${home}/dev/java/qametasearch/runs/common";
	protected String indexXmlFilePath;
	protected FileInfo theFI;
	protected List<NomStats> nsList;
	
	
	protected String NOMLEX_FILE = "${home}/dev/java/nlplib/conf/NOMLEX-2001.reg";
	
	public static final String usageTxt = "Usage: NominalizationTools OPTIONS\n\n" +
			"shows stats of nominalized verbs in the given index file\n\n" +
			"OPTIONS include;\n" +
			"\t-i interactive mode\n" +
			"\t-c <command> available commands are: stats\n" +
			"\t-file <index-file> (default $HOME/dev/java/qametasearch/runs/common/doc_2_index-stripped.xml )\n\n" +
			"NOMLEX database is located in file;\n" +
			"$HOME/dev/java/nlplib/conf/NOMLEX-2001.reg\n";
	
	public NominalizationTools() {
		om = new OutputMultiplexer();
		NOMLEX_FILE = FileUtils.adjustPath(NOMLEX_FILE);
		rootDir = FileUtils.adjustPath(rootDir);
	}
	
	public void loadNomLex() {
		BufferedReader in = null;
		try {
			in = FileUtils.newLatin1CharSetReader(NOMLEX_FILE);
			String line;
			// Captures the quoted word after :ORTH. Since \w+ must be followed directly by the
			// closing quote, spellings with spaces or hyphens never match and are left out.
			Pattern p = Pattern.compile(":ORTH\\s+\"(\\w+)\"");
			while((line=in.readLine())!=null) {
				if (line.trim().length() == 0) continue;
				Matcher m = p.matcher(line);
				if (m.find()) {
					nomSet.add(m.group(1));
				}
			}
		} catch (IOException iox) {
			iox.printStackTrace();
		} finally {
			FileUtils.close(in);
		}
		
		for(String nom : nomSet)
			System.out.println(nom);
		
		System.out.println("nomSet: " + nomSet.size());
	}
	
	public void initialize(String indexXmlFilename) throws Exception {
		// The name is joined to rootDir, so this only reaches files under that directory;
		// initializeFullPath accepts any path.
		initializeFullPath(FileUtils.adjustPath(rootDir + "/" + indexXmlFilename));
	}
	
	public void initializeFullPath(String indexXmlFile) throws Exception {
		indexXmlFilePath = indexXmlFile;
		
		Element rootElem = GenUtils.loadXML(indexXmlFilePath);
		// Only the first file child element of the root is read.
		theFI = new FileInfo(rootElem.getChild("file"),true); 
		om.println("Loaded " + theFI.getDiList().size() + " documents from " + indexXmlFilePath);
	}
	
	public void init() throws Exception {
		initialize("doc_2_index-stripped.xml");
	}
	
	public void stats() throws Exception {
		// load lazily when invoked from the command line
		if (nomSet.isEmpty()) loadNomLex();
		// With no index loaded yet, falls back to the default stripped index file under rootDir.
		if (theFI == null) init();
		
		Map<String,NomStats> map = new HashMap<String,NomStats>();
		
		for(DocumentInfo di : theFI.getDiList()) {
			for(SentenceInfo si : di.getSiList()) {
				String pt = si.getPt().getText();
				String sentence = si.getText().getText();
				Node rootNode = ParseTreeManager.asParseTree(pt);
				findMatchingNoms(rootNode,map,sentence);
			}
		}
		
		System.out.println("      NOMLEX Match stats      ");
		System.out.println("------------------------------");
		
		nsList = new ArrayList<NomStats>(map.values());
		// Orders by descending frequency, for example 5 before 2, because 2 - 5 is negative.
		// Subtraction cannot overflow here, since counts start at zero and only grow.
		Collections.sort(nsList, new Comparator<NomStats>(){
			@Override
			public int compare(NomStats ns1, NomStats ns2) {
				return ns2.frequency - ns1.frequency;
			}	
		});
		for(NomStats ns : nsList) {
			System.out.println(ns);
		}
		
		
		// After the full records, prints a compact word-and-count list in the same order.
		for(NomStats ns : nsList) {
			System.out.println(ns.nom + " (" + ns.frequency + ")");
		}
		
		System.out.println("# matching nominalizations: " + nsList.size());
		
	}
	
	public void show(String nom) {
		// Does nothing until stats has run, because nsList is only set there.
		if (nsList == null) return;
		
		for(NomStats ns : nsList) {
			if (ns.nom.equalsIgnoreCase(nom)) {
				System.out.println(ns);
				break;
			}
		}
	}
	
	protected void findMatchingNoms(Node parent, Map<String,NomStats> map, String sentence) {
		// A node counts only when its tag is a common noun and its token matches a NOMLEX spelling
		// exactly, case included. Children are searched whether or not the node matched.
		if(SRLUtils.isCommonNoun(parent.getTag()) && nomSet.contains(parent.getToken())) {
			NomStats ns = map.get(parent.getToken());
			if (ns == null) {
				ns = new NomStats(parent.getToken());
				map.put(ns.nom, ns);
			}
			// frequency counts every occurrence, while sentenceSet keeps each distinct sentence
			// once. A noun used twice in one sentence therefore gives frequency 2 with one stored
			// sentence.
			ns.frequency++;
			ns.sentenceSet.add(sentence); // sentence is the fully qualified text
		}
		
		if (parent.hasChildren()) {
			for(Node child : parent.getChildren()) {
				findMatchingNoms(child, map, sentence);
			}
		}
	}
	
	public static class NomStats {
		String nom;
		int frequency;
		Set<String> sentenceSet = new HashSet<String>(17);
		
		public NomStats(String nom) {
			this.nom = nom;
			this.frequency = 0;
		}
		
		@Override
		public String toString() {
			StringBuilder buf = new StringBuilder();
			buf.append("NomStats::[");
			buf.append("nom=").append(nom);
			buf.append(",frequency=").append(frequency);
			
			for(String st : sentenceSet) {
				buf.append("\n" + st);
			}
			
			buf.append(']');
			return buf.toString();
		}
	}
	
	
	public void execute() throws Exception {
		console = new BufferedReader(new InputStreamReader(System.in));
		while(true) {
			System.out.print(">>");
			String ans = console.readLine();
			if (ans == null) break; // end of input
			
			ans = ans.trim();
			if (ans.equalsIgnoreCase("exit") || ans.equalsIgnoreCase("quit"))
				break;
			if (ans.length() == 0) continue; // ignore empty lines
			
			// The first token names the method to invoke on this object, and the rest are passed
			// as its arguments.
			String[] toks = ans.split("\\s+");
			String[] args = GenUtils.shift(toks);
			
			// invoke the command method by reflection
			GenUtils.executeMethod(toks[0], NominalizationTools.class, this, args);
		} // end while
	}
	
	
	public static void cli(String[] args) throws Exception {
		CLIUtils cu = new CLIUtils(usageTxt);
		if (args.length == 0) cu.usage();
		
		// processing args list
		String command = null;
		String indexXmlFile = null;
		boolean interactive = false;
		
		int i = 0;
		// Unknown options are skipped one at a time, while -c and -file also consume the following
		// argument.
		while(i < args.length) {
			if (args[i].equals("-c")) {
				command = cu.getArgValue(i+1, args);
				i += 2;
			} else if (args[i].equals("-file")) {
				indexXmlFile = cu.getArgValue(i+1, args);
				i += 2;
			} else if(args[i].equals("-i")) {
				interactive = true;
				i++;
			} else {
				i++;
			}
		} // end while
		if (!interactive && command == null)
			cu.usage();
		
		//////////////////////////
		// begin commands here //
		//////////////////////////
		
		NominalizationTools nt = new NominalizationTools();
		
		// Loaded up front, so stats does not reload it unless the set comes out empty.
		nt.loadNomLex();
		// A -file path that is not an existing regular file is ignored, and stats then uses the
		// default index.
		if (indexXmlFile != null && new File(indexXmlFile).isFile())
			nt.initializeFullPath(indexXmlFile);
		
		// Interactive mode wins when both -i and -c are given. A -c value other than stats does
		// nothing.
		if (interactive)
			nt.execute();
		else if (command.equals("stats"))
			nt.stats();	
	}
	
	
	public static void main(String[] args) throws Exception {
		cli(args);
	}
}
