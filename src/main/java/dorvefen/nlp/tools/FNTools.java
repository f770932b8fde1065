/*
 * Interactive console tool for inspecting and correcting an index XML file of sentences that carry
 * semantic role and named-entity labels. execute reads command lines from standard input and
 * passes the first token, the tokens from GenUtils.shift and this instance to
 * GenUtils.executeMethod, so the public methods act as commands. Commands share state: init or
 * initialize loads theFI, find selects theSI for el, slabels and neLabels, and execute sets
 * console for fixNonascii. The fix commands change only the in-memory model of the first document,
 * and saveXml then writes that model next to the loaded file.
 */
package dorvefen.nlp.tools;

import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.LabelInfo;
import dorvefen.nlp.common.index.NEInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.common.util.SRLUtils;
import dorvefen.nlp.types.framenet.FrameElement;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.NumberUtils;
import dorvefen.util.OutputMultiplexer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Comment;
import org.jdom.Element;

public class FNTools {
	/**
	 * Base directory that initialize puts in front of the index file name; the ${home} placeholder
	 * goes through FileUtils.adjustPath there.
	 */
	protected String rootDir = "${home}/dev/java/qametasearch/runs/common";
	/**
	 * Set by initialize and reused by saveXml, which writes nothing while it is null.
	 */
	protected String indexXmlFilePath;
	/**
	 * Loaded index; every command returns at once while it is null, so init or initialize must run
	 * first.
	 */
	protected FileInfo theFI;
	/**
	 * Sentence chosen by the last successful find; el, slabels and neLabels read it.
	 */
	protected SentenceInfo theSI;
	/**
	 * Created only by execute; fixNonascii reads its replies from here.
	 */
	protected BufferedReader console;
	protected OutputMultiplexer om;
	
	/**
	 * Characters isAscii accepts: letters, digits, printable punctuation, space and tab. Newline
	 * and carriage return are not in the set, so they count as non-ASCII.
	 */
	public final static String ASCII = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~ \t";
	public static char []asciiChars = ASCII.toCharArray();
	
	public FNTools() {
	  this.om = new OutputMultiplexer();
	}
	
	/**
	 * Lets a caller share its own multiplexer, so the tool's output goes wherever the caller's
	 * does.
	 */
	public FNTools(OutputMultiplexer om) {
	  this.om = om;
	}
	
	public void initialize(String indexXmlFilename) throws Exception {
		this.indexXmlFilePath = FileUtils.adjustPath(rootDir+ "/"+indexXmlFilename);
		Element rootElem = GenUtils.loadXML(indexXmlFilePath);
		// Only the first "file" child of the root element is read.
		theFI = new FileInfo(rootElem.getChild("file"), true);
		om.println("Loaded " + theFI.getDiList().size() + " documents from " +indexXmlFilePath);
	}
	
	/**
	 * Default command that loads the fixed index name under rootDir.
	 */
	public void init() throws Exception {
		initialize("srl_labeled_unique_index.xml");
	}
	

	/**
	 * Case-sensitive substring match over every sentence of every document; it stops at the first
	 * hit, so a pattern found in several sentences selects the earliest in document order. On a
	 * miss theSI keeps its previous value.
	 */
	public void find(String pattern) {
		if (theFI == null) return;
		for (DocumentInfo di : theFI.getDiList()) {
			for (SentenceInfo si : di.getSiList()) {
				if (si.getText().getText().indexOf(pattern) != -1) {
					this.theSI = si;
					om.println("Doc: " + di.getDocIdx() + " S:"+si.getText().getText());
					return;
				}
			}
		}
		om.println("Not found!");
	}
	
	public void sentences() {
		if (theFI == null) return;
		for (DocumentInfo di : theFI.getDiList()) {
			for (SentenceInfo si : di.getSiList()) {
				om.println("Doc: " + di.getDocIdx() + " S:"+si.getText().getText());
			}
		}
	}
	
	/**
	 * End is exclusive as in String.substring, so "el 0 4" on "John saw Mary" prints "John".
	 * Offsets outside the sentence make substring throw.
	 */
	public void el(String start, String end) {
		if (theSI == null) return;
		int startIdx = NumberUtils.getInt(start);
		int endIdx = NumberUtils.getInt(end);
		om.println("(["+startIdx +"," +endIdx+"]) -> " + theSI.getText().getText().substring(startIdx, endIdx));
	}

	/**
	 * Prints the same output as el for each semantic role label of the selected sentence, using
	 * the label's stored start and end.
	 */
	public void slabels() {
        if (theSI == null) return;
        for (LabelInfo li : theSI.getLabelList()) {
        	int startIdx = NumberUtils.getInt(li.getStart());
    		int endIdx = NumberUtils.getInt(li.getEnd());
    		om.println("(["+startIdx +"," +endIdx+"]) -> " + theSI.getText().getText().substring(startIdx, endIdx));
        }
    }

	
    /**
     * Works like slabels for named entities; a sentence with no entity list prints nothing.
     */
    public void neLabels() {       
        if (theSI == null || theSI.getNeList() == null) return;
        for (NEInfo ne : theSI.getNeList()) {
    	  int startIdx = NumberUtils.getInt(ne.getStart());
  		  int endIdx = NumberUtils.getInt(ne.getEnd());
  		  om.println("(["+startIdx +"," +endIdx+"]) -> " + theSI.getText().getText().substring(startIdx, endIdx));
        }
    }
	
	/**
	 * Adds one to every label end in the first document only, so an end of "5" becomes "6" and
	 * substring spans then include the character at the old end. Each call shifts the ends again.
	 */
	public void fixLabelEnds() {
	  if (theFI == null) return;
	  DocumentInfo di = theFI.getDiList().get(0);
	  for (SentenceInfo si : di.getSiList()) {
	    for (LabelInfo li : si.getLabelList()) {
	      int endIdx = NumberUtils.getInt(li.getEnd()) + 1;
	      li.setEnd(String.valueOf(endIdx));
	    }
	  }
	}

	/**
	 * A label whose frame and frame element have no entry in the color map makes
	 * SRLUtils.getColorsForFrameElement throw.
	 */
	public void fixLabelColors() throws Exception {
	  if (theFI == null) return;
      String feColorMapXML = "${home}/dev/java/qametasearch/conf/srl/fe-colormap.xml";
      // The map is loaded once per call and used for every lookup below.
      Map<String, FrameElement> feColorMap = SRLUtils.loadFEColorMap(feColorMapXML);
	  DocumentInfo di = theFI.getDiList().get(0);
	  for (SentenceInfo si : di.getSiList()) {
	    for (LabelInfo li : si.getLabelList()) {
	      String []colors = SRLUtils.getColorsForFrameElement(si.getFrame(), li.getFe(), feColorMap);
	      // colors[0] becomes the foreground and colors[1] the background; a null result leaves
	      // the label's colors as they were.
	      if (colors != null) {
	        li.setFgColor(colors[0]);
	        li.setBgColor(colors[1]);
	      }
	    }
	  }
	}

	public void fnNonascii() {
		if (theFI == null) return;
		Map<Character, List<String>> naMap = new HashMap<Character, List<String>>();
		DocumentInfo di = theFI.getDiList().get(0);
		for (SentenceInfo si : di.getSiList()) {
			String sentence = si.getText().getText();
			char[] carr = sentence.toCharArray();
			// Reset per sentence, so a sentence is listed only under its first non-ASCII
			// character. A later character in the same sentence still gets a map key, perhaps with
			// an empty list: in "café über", é lists the sentence, and ü gets an entry with no
			// lines unless it comes first in another sentence.
			boolean first = true;
			for (int i = 0; i < carr.length; i++) {
				if (!isAscii(carr[i])) {

					StringBuffer buf = prepMessage(si.getText().getIdx(), sentence, carr, i);
					List<String> sList = naMap.get(new Character(carr[i]));
					if (sList == null) {
						sList = new ArrayList<String>(2);
						naMap.put(new Character(carr[i]), sList);
					}
					if (first) {
						sList.add(buf.toString());
						first = false;
					}

				}
			}
		}
		om.println("non-ascii");
		om.println("---------");
		// HashMap iteration, so the characters print in no fixed order.
		for (Map.Entry<Character, List<String>> entry : naMap.entrySet()) {
			Character c = entry.getKey();
			List<String> sList = entry.getValue();
			om.println(c + " ->");
			for (String sentence : sList) {
				om.println("\t" + sentence);
			}
			om.println("--------------------------------------------------------------");
		}
	}

	/**
	 * Needs console, which only execute sets; calling this outside the command loop fails on a
	 * null console. Reads one reply per non-ASCII character and keeps only its first character. An
	 * empty reply or end of input keeps the original character.
	 */
	public void fixNonascii() throws IOException {
		if (theFI == null) return;
		DocumentInfo di = theFI.getDiList().get(0);
		for (SentenceInfo si : di.getSiList()) {
			String sentence = si.getText().getText();
			char[] carr = sentence.toCharArray();
			// Rebuilt one character at a time; each replacement is exactly one character, so the
			// sentence length and all label offsets stay valid.
			StringBuffer newBuf = new StringBuffer(sentence.length());
			boolean corrected = false;
			for (int i = 0; i < carr.length; i++) {
				if (!isAscii(carr[i])) {
					corrected = true;

					// show context
					StringBuffer buf = prepMessage(si.getText().getIdx(), sentence, carr, i);
					om.println(buf.toString());
					om.print("Replacement>>:");

					String ans = console.readLine();
					newBuf.append(ans == null || ans.trim().length() == 0 ? carr[i] : ans.trim().charAt(0));
				}
				else {
					newBuf.append(carr[i]);
				}
			}
			// The parse tree text is checked only for sentences whose text had a non-ASCII
			// character, and its characters are prompted for separately.
			if (corrected) {
				om.println("Corrected S:" + newBuf.toString());
				
				si.getText().setText(newBuf.toString());
				om.println("Parsed Sentence\n--------------");
				String pt = si.getPt().getText();
				om.println(pt);
				carr = pt.toCharArray();
				newBuf = new StringBuffer(carr.length);
				for (int i = 0; i < carr.length; i++) {
					if (!isAscii(carr[i])) {

						// show context
						StringBuffer buf = prepMessage(si.getPt().getIdx(), pt, carr, i);
						om.println(buf.toString());
						om.print("Replacement>>:");

						String ans = console.readLine();
						newBuf.append(ans == null || ans.trim().length() == 0 ? carr[i] : ans.trim().charAt(0));
					}
					else {
						newBuf.append(carr[i]);
					}
				}
				om.println("Corrected S:" + newBuf.toString());
				
				si.getPt().setText(newBuf.toString());
			}
		}

	}

	/**
	 * Builds "char (code) S: (idx) sentence"; for é in the sentence at index 4 this starts "é
	 * (233) S: (4) ".
	 */
	protected StringBuffer prepMessage(int idx, String sentence, char[] carr, int i) {
		StringBuffer buf = new StringBuffer();
		buf.append(carr[i]).append(" (");
		buf.append((int) carr[i]).append(") S: (");
		buf.append(idx).append(") ");
		buf.append(sentence);
		return buf;
	}
	
	public void saveXml() throws Exception {
	  if (indexXmlFilePath == null || theFI == null) return;
	  // Writes beside the loaded file with ".fixed" appended to its name, leaving the input file
	  // as it was.
	  String outFile = indexXmlFilePath + ".fixed";
	  Comment comment = new Comment(GenUtils.prepCreatorComment(FNTools.class.getName()));
	  theFI.saveAsXML(outFile, comment);
	}
	
	/**
	 * Linear scan of the ASCII set on every call.
	 */
	public static boolean isAscii(char c) {
		for (int i = 0; i < asciiChars.length; i++) {
			if (c == asciiChars[i]) {
				return true;
			}
		}
		return false;
	}

	public void execute() throws Exception {
	  console = new BufferedReader(new InputStreamReader(System.in));
	  // The loop ends on end of input or on "exit" or "quit" in any case; blank lines are ignored.
	  while (true) {
	    System.out.print(">>");
		String ans = console.readLine();
		if (ans == null) return;
		ans = ans.trim();
		if (ans.equalsIgnoreCase("exit") || ans.equalsIgnoreCase("quit")) return;
		if (ans.length() == 0) continue;
		// Split on runs of whitespace, so no argument can contain a space; toks[0] is passed as
		// the method name.
		String[] toks = ans.split("\\s+");
		String []args = GenUtils.shift(toks);
		GenUtils.executeMethod(toks[0], FNTools.class, this, args);
	  }
	}

	/**
	 * Starts the command loop with nothing loaded, so "init" has to come before the other
	 * commands.
	 */
	public static void main(String[] args) throws Exception {
	 FNTools fnTools = new FNTools();
	 fnTools.execute();
	}

}
