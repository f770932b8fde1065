package dorvefen.nlp.tools;

import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.LabelInfo;
import dorvefen.nlp.common.index.NEInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.common.util.SRLUtils;
import dorvefen.nlp.util.cli.CLIUtils;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.NumberUtils;
import dorvefen.util.OutputMultiplexer;

import java.util.List;

import org.jdom.Comment;
import org.jdom.Element;

/**
 * Class <code>IndexFileSanityChecker</code> is used to check the semantic role labels and named entities inside an
 * index XML file for validity of boundaries as well as to strip Named Entities from an index XML file.
 */
public class IndexFileSanityChecker {
	protected FileInfo theFI;
	protected OutputMultiplexer om;
	protected String indexXmlFilePath;

	public IndexFileSanityChecker(String indexXmlFilePath) throws Exception {
		this(indexXmlFilePath, new OutputMultiplexer());
	}

	/**
	 * Loads the whole index file eagerly, so a bad path or malformed XML fails in the constructor.
	 */
	public IndexFileSanityChecker(String indexXmlFilePath, OutputMultiplexer om) throws Exception {
		this.om = om;
		this.indexXmlFilePath = indexXmlFilePath;
		Element rootElem = GenUtils.loadXML(indexXmlFilePath);
		theFI = new FileInfo(rootElem.getChild("file"), true);
	}

	/**
	 * Checks Semantic Role and Named Entity overlapping labels
	 *
	 * @return The number of sentences processed.
	 *
	 */
	public int checkNESemanticRoleOverlap() {
		om.println("--------- Checking NE and Semantic Role overlaps ----------------");
		om.println("");

		int count = 0;
		for (DocumentInfo di : theFI.getDiList()) {
			for (SentenceInfo si : di.getSiList()) {
				// Sentences lacking either labels or named entities still count as processed.
				if (si.getLabelList() == null || si.getNeList() == null) {
					++count;
					continue;
				}

				String sentence = si.getText().getText();

				for (LabelInfo li : si.getLabelList()) {
					check4Overlaps(si.getNeList(), li, sentence);
				}
				++count;
			} // for (SentenceInfo si : di.getSiList())
		} // for (DocumentInfo di : theFI.getDiList())

		return count;
	}

	protected void check4Overlaps(List<NEInfo> neiList, LabelInfo li, String sentence) {
		int startIdx = NumberUtils.getInt(li.getStart());
		int endIdx = NumberUtils.getInt(li.getEnd());

		for (NEInfo nei : neiList) {
			// Start and end come from the label's string attributes, while NE offsets come from
			// NEInfo directly.
			boolean overlap = SRLUtils.overlaps(startIdx, endIdx, nei.getStartIdx(), nei.getEndIdx());
			if (overlap) {
				String sr = getEntity(sentence, startIdx, endIdx);
				System.out.println("Role: '" + sr + "' overlaps NE:" + nei.extractNE(sentence));
			}
		}
	}

	/**
	 * SRL validation method. When a given semantic role's labels do not start or end on whitespace or
	 * punctuation marks a suspicious role is detected.
	 */

	public void checkSRLs() {
		om.println("--------- Checking SRL Boundaries ----------------");
		om.println("");

		boolean errorFound = false;
		int count = 0;
		for (DocumentInfo di : theFI.getDiList()) {
			for (SentenceInfo si : di.getSiList()) {
				if (si.getLabelList() == null) {
					++count;
					continue;
				}

				String sentence = si.getText().getText();

				for (LabelInfo li : si.getLabelList()) {
					int startIdx = NumberUtils.getInt(li.getStart());
					int endIdx = NumberUtils.getInt(li.getEnd());

					if (!properEntityBoundaries(startIdx, endIdx, sentence)) {
						String label = getEntity(sentence, startIdx, endIdx);
						om.println("Bad SRL boundary: " + li.toString() + "(" + label + ")");
						om.println(
								"Doc: " + di.getDocIdx() + " sentIdx:" + si.getText().getIdx() + " locIdx = " + count
										+ "\nS:"
										+ sentence);
						om.println("----------------------------");
						errorFound = true;
					}
					// Here count advances per label, whereas checkNEs advances it per sentence, so
					// locIdx means different things in the two reports.
					++count;
				}
			}

		}
		if (!errorFound) {
			om.println("No boundary errors detected!");
		}
		om.println("--------- End of checking SRL Boundaries ----------------");
	}

	/**
	 * Strips Named Entity tags from the input index-xml file and writes the result to a file
	 */
	public void stripNEs() throws Exception {
		om.println("--------- Stripping Named Entities ----------------");

		String outFile = indexXmlFilePath;
		// Output goes next to the input, e.g. a.xml becomes a-none.xml; a path not ending in .xml
		// gets -none.xml appended, so the input file itself is never overwritten.
		outFile = outFile.replaceFirst("\\.xml$", "-none.xml");
		if (outFile.equals(indexXmlFilePath)) {
			outFile = indexXmlFilePath + "-none.xml";
		}

		for (DocumentInfo di : theFI.getDiList()) {
			for (SentenceInfo si : di.getSiList()) {
				if (!si.hasNamedEntities()) {
					continue;
				}
				si.clearNEs();
			}
		}
		Comment comment = new Comment(GenUtils.prepCreatorComment(IndexFileSanityChecker.class.getName()));
		theFI.saveAsXML(outFile, comment);
		om.println("wrote output without NE info to file:" + outFile);
	}

	public void checkNEs() {
		om.println("--------- Checking Named Entity Boundaries ----------------");

		boolean errorFound = false;
		int count = 0;
		for (DocumentInfo di : theFI.getDiList()) {
			for (SentenceInfo si : di.getSiList()) {
				if (si.getNeList() == null) {
					++count;
					continue;
				}

				String sentence = si.getText().getText();

				for (NEInfo nei : si.getNeList()) {
					int startIdx = nei.getStartIdx();
					int endIdx = nei.getEndIdx();
					if (!properEntityBoundaries(startIdx, endIdx, sentence)) {
						String entity = getEntity(sentence, startIdx, endIdx);
						om.println("Bad NE boundary: " + nei.toString() + "(" + entity + ")");
						om.println("Doc: " + di.getDocIdx() + " sentIdx:" + si.getText().getIdx() + " locIdx = " + count
								+ "\nS:"
								+ sentence);
						om.println("----------------------------");
						errorFound = true;
					}
				}
				++count;
			}
		}
		if (!errorFound) {
			om.println("No boundary errors detected!");
		}
		om.println("--------- End of checking Named Entity Boundaries ----------------");
	}

	/**
	 * Returns the span text for reporting, clamping out-of-range offsets instead of throwing.
	 */
	protected String getEntity(String sentence, int startIdx, int endIdx) {
		String entity = null;
		if (startIdx >= 0 && endIdx <= sentence.length()) {
			entity = sentence.substring(startIdx, endIdx);
		} else {
			om.println("*** startIdx=" + startIdx + " endIdx=" + endIdx);
			int end = Math.min(endIdx, sentence.length());
			int start = Math.max(startIdx, 0);
			if (start > end) {
				start = end;
			}
			entity = sentence.substring(start, end);
		}
		return entity;
	}

	/**
	 * checks whether a Named Entity or Semantic Role's labels (inclusive start and exclusive end index) have proper
	 * boundaries i.e. they should start and end on a space, bracket, punctuation marks, etc.
	 *
	 * @param startIdx The beginning index of the first label.
	 * @param endIdx The ending index (exclusive) of the last label.
	 * @param sentence The sentence that the label applies.
	 *
	 * @return true if the entity has proper boundaries, false otherwise.
	 */
	public static boolean properEntityBoundaries(int startIdx, int endIdx, String sentence) {
		// Converts the exclusive end to the index of the last character, e.g. start 4 end 9 checks
		// characters 4..8.
		endIdx--;

		// Clamping keeps charAt inside the string when offsets run past the end; a negative
		// startIdx is not clamped and falls through to the final branch.
		endIdx = Math.min(endIdx, sentence.length() - 1);
		startIdx = Math.min(startIdx, sentence.length() - 1);
		int lastCharIdx = sentence.length() - 1;

		if (startIdx > 0 && endIdx < lastCharIdx) {
			char prevChar = sentence.charAt(startIdx - 1);
			char nextChar = sentence.charAt(endIdx + 1);
			// IMPORTANT: do not forget that the first character of a string has index 0 when counting
			// startIdx is the index of the first char
			// endIdx is the index of the last char of the matching entity
			if (Character.isWhitespace(prevChar) && Character.isWhitespace(nextChar)) {
				return true;
			} else if (isLeftBracket(prevChar) && isRightBracket(nextChar) && isSameType(prevChar, nextChar)) {
				return true;
			} else if (isLeftBracket(prevChar) && Character.isWhitespace(nextChar)) {
				return true;
			} else if (Character.isWhitespace(prevChar) && isRightBracket(nextChar)) {
				return true;
			} else if (Character.isWhitespace(prevChar) &&
					(nextChar == ',' || nextChar == ';' || nextChar == ':' || nextChar == '?')) {
				return true;
			} else if (prevChar == ',' && Character.isWhitespace(nextChar)) {
				return true;
			} else if (Character.isWhitespace(prevChar) && isEOSChar(nextChar) && endIdx + 1 == lastCharIdx) {
				return true;
			} else {
				return false;
			}
		} else if (startIdx == 0 && endIdx < lastCharIdx) {
			char nextChar = sentence.charAt(endIdx + 1);
			if (Character.isWhitespace(nextChar) || nextChar == ',' || nextChar == ';' || nextChar == ':') {
				return true;
			} else {
				return false;
			}
		} else if (startIdx > 0 && endIdx == lastCharIdx) {
			char prevChar = sentence.charAt(startIdx - 1);
			// A span reaching the end of the sentence is rejected if its own last character is
			// sentence-ending punctuation, since that mark should lie outside the span.
			if ((!Character.isWhitespace(prevChar) && prevChar != ',') || isEOSChar(sentence.charAt(endIdx))) {
				return false;
			} else {
				return true;
			}
		} else {
			// A startIdx = 0 and endIdx = lastCharIdx occurs if only entity is the whole sentence
			return !isEOSChar(sentence.charAt(endIdx));
		}
	}

	/**
	 * Only pairs (), [] and {} match; mixed brackets such as "(x]" are not accepted by the
	 * matched-bracket rule.
	 */
	public static boolean isSameType(char opening, char closing) {
		return (opening == '(' && closing == ')') || (opening == '[' && closing == ']') || (opening == '{' &&
				closing == '}');
	}

	public static boolean isEOSChar(char c) {
		return c == '.' || c == '?' || c == '!';
	}

	public static boolean isLeftBracket(char c) {
		return (c == '(' || c == '[' || c == '{');
	}

	public static boolean isRightBracket(char c) {
		return (c == ')' || c == ']' || c == '}');
	}

	public static final String usageTxt = "Usage: IndexFileSanityChecker [-i <index-xml-file-path>] [-ne] [-srl] [-ne_srl_overlap] [-strip_ne] [-h]\n" +
			"check boundaries for all named entities and/or semantic labels in the provided index-xml-file\n\n" +
			"\t-i <index-xml-file-path> the full path for the index XML file\n" + "\t(default: " +
			FileUtils.adjustPath("${home}/dev/java/qametasearch/runs/common/doc_1_hand_index_updated.xml") + " )\n" +
			"\t-ne check boundaries for named entities\n" +
			"\t-srl check boundaries for semantic role labels\n" +
			"\t-ne_srl_overlap check for NE overlapping with semantic roles\n" +
			"\t-strip_ne strip all named entities from the index file\n" + "\t-h show this help message";

    public static void main(String[] args) throws Exception {
        String rootDir = FileUtils.adjustPath("${home}/dev/java/qametasearch/runs/common");
        String indexXmlFilePath = rootDir + "/doc_1_hand_index_updated.xml";
        boolean doNE = false, doSRL = false, checkOverlap = false;
        boolean stripNEs = false;

        CLIUtils cu = new CLIUtils(usageTxt);
        int i = 0;
        if (args.length == 0) {
            cu.usage();
        }
        // The default path is discarded, so -i is required despite the usage text.
        indexXmlFilePath = null;
        while (i < args.length) {
            if (args[i].equals("-i")) {
                indexXmlFilePath = cu.getArgValue(i + 1, args);
                i += 2;
            } else if (args[i].equals("-ne")) {
                doNE = true;
                i += 1;
            } else if (args[i].equals("-srl")) {
                doSRL = true;
                i += 1;
            } else if (args[i].equals("-ne_srl_overlap")) {
                checkOverlap = true;
                i += 1;
            } else if (args[i].equals("-strip_ne")) {
                stripNEs = true;
                i += 1;
            } else if (args[i].equals("-h")) {
                // If usage() returns instead of exiting, -h never advances i and this loop never
                // ends.
                cu.usage();
            } else {
                i += 1;
            }
        }
        if (indexXmlFilePath == null) {
            cu.usage();
        }

        IndexFileSanityChecker checker = new IndexFileSanityChecker(indexXmlFilePath);
        // Stripping excludes the checks; any -ne, -srl or -ne_srl_overlap flags given with it are
        // ignored.
        if (stripNEs) {
            checker.stripNEs();
            return;
        }
        if (doNE) {
            checker.checkNEs();
        }
        if (doSRL) {
            checker.checkSRLs();
        }
        if (checkOverlap) {
            checker.checkNESemanticRoleOverlap();
        }

    }

}
