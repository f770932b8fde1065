/*
 * Interactive and batch tools for coreference index files. fixNonAscii asks the user for an ASCII
 * replacement for each non-ASCII character or character run in a parser input file, keeps those
 * answers in a serialized map of NonAsciiCharMap lists keyed by the first character code, and then
 * rewrites the file. The extract path runs pronoun rules over index sentences and builds new coref
 * index files, with a post-filter that can ask the user to confirm a match. Other helpers add
 * sentences missing before the last anaphor, or merge coref index files while shifting document
 * indices. cli reads the flags and runs one of extract, add-missing or merge.
 */
package dorvefen.nlp.tools;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.index.CorefInfo;
import dorvefen.nlp.common.index.CorefPartInfo;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.common.rules.IFilterRule;
import dorvefen.nlp.common.rules.RegexFilterRule;
import dorvefen.nlp.common.rules.RuleHandler;
import dorvefen.nlp.coreference.ColorCombination;
import dorvefen.nlp.coreference.ColorMap;
import dorvefen.nlp.types.Range;
import dorvefen.nlp.util.cli.CLIUtils;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.NumberUtils;
import dorvefen.util.OutputMultiplexer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Comment;
import org.jdom.Element;

public class CorefIndexFileTools
{
protected String rootDir = FileUtils.adjustPath("${home}/dev/java/qametasearch/srl/corpus/schizophrenia/index");
/**
 * Carries the interactive prompts and the reports of fixNonAscii and
 * extractIndexEntriesWithPronouns; answers to those prompts come from console.
 */
protected OutputMultiplexer om = new OutputMultiplexer();
protected BufferedReader console = new BufferedReader(new InputStreamReader(System.in));


/**
 * Runs in two passes over the sentences. The first pass prompts for every unmapped non-ASCII
 * position and builds a report grouped by character. The second pass rebuilds each sentence from
 * the mappings, then writes a .bak copy and overwrites the input with each line wrapped again in
 * <s> </s>.
 */
public void fixNonAscii(String parserInFile) throws Exception
{
String[] sentences = readParserInSentences(parserInFile);
Map<Character, List<String>> naMap = new HashMap<Character, List<String>>();
List<String> naSentences = new ArrayList<String>();

File f = new File(System.getProperty("user.home") + "/.qametasearch/non_ascii_map.ser");
Map<Integer, List<NonAsciiCharMap>> nacMap = null;

// The stored map is read back with an unchecked cast to a map from first-character code to its
// list of mappings; with no file the map starts empty.
if (f.isFile()) {
	nacMap = (Map) GenUtils.deserialize(f.getAbsolutePath());
	}


if (nacMap == null) {
	nacMap = new HashMap<Integer, List<NonAsciiCharMap>>();
	}

for (int s=0; s<sentences.length; s++)
	{
	String sentence = sentences[s];
	char[] carr = sentence.toCharArray();
	// incr is how far i moves after this position, so the chars covered by a multi-char mapping
	// are not prompted for one by one; a mapping of length 3 moves i on by 3.
	int incr = 1;
	boolean hasNonAscii = false;
	for (int i=0; i<carr.length; i+=incr)
		{
		incr = 1;
		if (!isAscii(carr[i]))
			{
			hasNonAscii = true;
			List<NonAsciiCharMap> nacmList = nacMap.get((int) carr[i]);
			if (nacmList == null) {
				nacmList = new ArrayList<NonAsciiCharMap>(1);
				om.println(sentence);
				// A non-ASCII char followed by another non-ASCII char may start a sequence, so the
				// user gives its length; len chars from i are copied as the mapping's components.
				if (i+1 < carr.length && !isAscii(carr[i+1])) {
					om.println("non ASCII char " + carr[i] + carr[i+1] + " (" + (int) carr[i] + "): ");
					
					om.print("Enter nonASCII char seq length:");
					int len = Integer.parseInt(console.readLine().trim());
					
					om.print("Enter matching ASCII char for " + carr[i] + " seq:");
					String ans = console.readLine().trim();
					int nacArr[] = new int[len];
					for (int j=0; j<len; j++) nacArr[j]= carr[i+j];
					// Only the first character of the answer is kept as the replacement.
					NonAsciiCharMap nacm = new NonAsciiCharMap(nacArr, ans.charAt(0));
					nacmList.add(nacm);
					incr = len;
					}
				else
					{
					om.print("Enter matching ASCII char for " + carr[i] + " (" + (int) carr[i] + "): ");
					String ans = console.readLine().trim();
					int nacArr[] = new int[1];
					nacArr[0] = (int) carr[i];
					NonAsciiCharMap nacm = new NonAsciiCharMap(nacArr, ans.charAt(0));
					nacmList.add(nacm);
					}
				// Both branches build their mapping from carr[i], so the key equals the code of
				// the current char.
				nacMap.put(nacmList.get(0).getFirstNAChar(), nacmList);
				}
			else
				{
				 // An existing list can still miss here when this char starts a sequence that no
				 // stored mapping covers; the user is then prompted again and the new mapping
				 // joins the same list.
				 NonAsciiCharMap nacm = doesMatch(nacmList, carr, i);
				 if (nacm != null) {
					incr = nacm.length();
					}
				else {
					System.err.println("Does not match nacm!");
					om.println(sentence);
					if (i+1 < carr.length && !isAscii(carr[i+1])) {
						om.println("non ASCII char " + carr[i] + carr[i+1] + " (" + (int) carr[i] + "): ");
						
						om.print("Enter nonASCII char seq length:");
						int len = Integer.parseInt(console.readLine().trim());
						
						om.print("Enter matching ASCII char for " + carr[i] + " seq:");
						String ans = console.readLine().trim();
						int nacArr[] = new int[len];
						for (int j=0; j<len; j++) nacArr[j]= carr[i+j];
						nacm = new NonAsciiCharMap(nacArr, ans.charAt(0));
						nacmList.add(nacm);
						incr = len;
						}
					else
						{
						om.print("Enter matching ASCII char for " + carr[i] + " (" + (int) carr[i] + "): ");
						String ans = console.readLine().trim();
						int nacArr[] = new int[1];
						nacArr[0] = (int) carr[i];
						nacm = new NonAsciiCharMap(nacArr, ans.charAt(0));
						nacmList.add(nacm);
						}
					 }
				}
			// The report entry holds the char, its code, the sentence index and the sentence,
			// grouped under the char in naMap.
			StringBuffer buf = prepMessage(s, sentence, carr, i);
			List<String> sList = naMap.get(new Character(carr[i]));
			if (sList == null)
				{
				sList = new ArrayList<String>(2);
				naMap.put(new Character(carr[i]), sList);
				}
			sList.add(buf.toString());				
			}
		}
	if (hasNonAscii) naSentences.add(sentence);
	}

// The map is written after every run, so mappings entered here are kept for later runs.
GenUtils.serialize(nacMap, f.getAbsolutePath());

om.println("non-ascii");
om.println("---------");
for (Map.Entry<Character, List<String>> entry : naMap.entrySet())
	{
	Character c = entry.getKey();
	List<String> sList = entry.getValue();
	om.println(c + " ->");
	for (String sentence : sList)
		{
		om.println("\t" + sentence);
		}
	om.println("-------------------------------------------------");
	}

om.println("non-ascii");
om.println("---------");
// Second pass: each non-ASCII start is replaced by the mapped char of its longest matching
// mapping, and i skips the whole mapped run.
for (int s=0; s<sentences.length; s++)
	{
	String sentence = sentences[s];
	char[] carr = sentence.toCharArray();
	StringBuilder sb = new StringBuilder(200);
	int i = 0;
	boolean hasNonAscii = false;
	while (i < carr.length)
		{
		if (!isAscii(carr[i]))
			{
			hasNonAscii = true;
			List<NonAsciiCharMap> nacmList = nacMap.get((int) carr[i]);
			// The first pass has added a mapping for each position this walk reaches, so both
			// assertions are expected to hold.
			Assertion.assertNotNull(nacmList);
			NonAsciiCharMap nacm = doesMatch(nacmList, carr, i);
			Assertion.assertNotNull(nacm);
			sb.append(nacm.getMappedChar());
			i += nacm.length();
			}
		else
			{
			sb.append(carr[i]);
			i++;
			}
		}
	if (hasNonAscii)
		{		
		om.println("O: " + sentence);
		om.println("C: " + sb.toString());
		}
	// The <s> and </s> markers removed by readParserInSentences are put back around the trimmed,
	// rebuilt text.
	sentences[s] = "<s> " + sb.toString().trim() + " </s>"; 
	}

// The unchanged input is copied to a .bak file before it is overwritten in Latin-1, the same
// encoding used to read it.
FileUtils.copyFile(parserInFile, parserInFile + ".bak");
List<String> lines = new ArrayList<String>(sentences.length);
for (String sentence : sentences)
	{
	lines.add(sentence);
	}
FileUtils.writeLines(parserInFile, lines, CharSetEncoding.LATIN1);
}

/**
 * Returns the longest mapping that matches at startIdx, or null if none does. On equal lengths the
 * earlier list entry wins, because only a strictly longer match replaces it. With a one-char
 * mapping and a two-char mapping that both start at startIdx, the two-char mapping is returned.
 */
protected NonAsciiCharMap doesMatch(List<NonAsciiCharMap> nacList, char[] carr, int startIdx)
{
int max = -1;
NonAsciiCharMap maxMatch = null;
for (NonAsciiCharMap nac : nacList)
	{
	if (nac.doesMatch(carr, startIdx))
		{
		if (max < nac.length())
			{
			max = nac.length();
			maxMatch = nac; 
			}
		}
	}
return maxMatch;
}

/**
 * Reads the lines as Latin-1 and removes the first <s> and the first </s> from each one, then
 * trims it; fixNonAscii writes the lines back in the same form.
 */
public String[] readParserInSentences(String parserInFile) throws IOException
{
String[] sentences = FileUtils.readLines(FileUtils.adjustPath(parserInFile), false, CharSetEncoding.LATIN1);
for (int i=0; i<sentences.length; i++)
	{
	sentences[i] = sentences[i].replaceFirst("<s>", "");
	sentences[i] = sentences[i].replaceFirst("</s>", "").trim();
	}
return sentences;
}

/**
 * Builds a report line: the char, its numeric code in parentheses, then "S: (idx)" and the whole
 * sentence.
 */
protected StringBuffer prepMessage(int idx, String sentence, char[] carr, int i)
{
StringBuffer buf = new StringBuffer();
buf.append(carr[i]).append(" (");
buf.append((int) carr[i]).append(") S: (");
buf.append(idx).append(") ");
buf.append(sentence);
return buf;
}

/**
 * Looks in the index directory for files named with digits followed by _index_ne.xml and handles
 * those whose number lies in fromId..toId, both ends included. Each selected file produces
 * coref_index_<id>.xml, but only when at least one sentence was accepted. Both rule files are
 * loaded once and shared by all files.
 */
public void extractIndexEntriesWithPronouns(int fromId, int toId) throws Exception
{
String indexRoot = FileUtils.adjustPath("${home}/dev/java/qametasearch/srl/corpus/schizophrenia/new_index");
indexRoot = FileUtils.adjustPath(indexRoot);
String rulesXMLFile = "${home}/dev/java/qametasearch/conf/pronoun_rules.xml";
String postFilterRulesFile = "${home}/dev/java/qametasearch/conf/pronoun_post_filter_rules.xml";
RuleHandler rh = new RuleHandler(rulesXMLFile);
RuleHandler prh = new RuleHandler(postFilterRulesFile);
File[] files = new File(indexRoot).listFiles();
for (File file : files)
	{
	if (file.isFile())
		{
		if (file.getName().endsWith("_index_ne.xml"))
			{
			// find() takes the digit run just before the suffix, so a name like
			// doc_12_index_ne.xml yields id 12.
			Matcher m = Pattern.compile("(\\d+)_index_ne\\.xml").matcher(file.getName());
			if (m.find())
				{
				System.out.println(file);
				String id = m.group(1);
				int curId = NumberUtils.getInt(id);
				if (curId < fromId || curId > toId) continue;
				FileInfo fi = extractIndexEntriesWithPronouns(file.getAbsolutePath(), rh, prh);
				
				if (fi != null)
					{
					File xmlFile = new File(indexRoot, "coref_index_" + id + ".xml");
					Comment comment = new Comment(GenUtils.prepCreatorComment(this.getClass().toString()));
					fi.saveAsXML(xmlFile.getAbsolutePath(), comment);
					}
				}
			}
		}
	}
}

/**
 * Each sentence goes through the pronoun rules. A matching rule is recorded, and the post-filter
 * rules may send the sentence to the user for a y/n answer. An accepted sentence is copied into a
 * new DocumentInfo for its document, with one CorefInfo whose anaphor spans the rule's match and
 * takes the next color combination. Returns null when no sentence was accepted, otherwise the new
 * documents sorted by index.
 */
public FileInfo extractIndexEntriesWithPronouns(String indexXmlFile, RuleHandler rh, RuleHandler prh) throws Exception
{
System.out.println("indexXmlFile:" + indexXmlFile);
Element rootElem = GenUtils.loadXML(indexXmlFile);
FileInfo theFI = new FileInfo(rootElem.getChild("file"), true);
rootElem = null;
int count = 0, total = 0;
Map<Integer, DocumentInfo> diMap = new HashMap<Integer, DocumentInfo>();
Map<IFilterRule, Integer> countMap = new HashMap<IFilterRule, Integer>();
boolean skipRest = false;
// The params map is reused for every sentence; name and start are overwritten before each
// post-filter check.
Map<String, Object> params = new HashMap<String, Object>(7);
for (DocumentInfo di : theFI.getDiList())
	{
	// The color index starts again for each document, so coref ids in every document start at 1.
	int colorCombIdx = 0;
	for (SentenceInfo si : di.getSiList())
		{
		String sentence = si.getText().getText();
		boolean postFilterTriggered = false;
		if (rh.isSatisfied(sentence, null))
			{
			IFilterRule rule = rh.getLastSatisfiedRule();
			String ans;
			if (rule != null)
				{
				String ruleName = rule.getName();
				params.put("name", ruleName);
				params.put("start", ((RegexFilterRule) rule).getMatchStart());
				// The post-filter gets the name of the matching rule and its match start, so its
				// rules can depend on which pronoun rule matched and where.
				if (prh.isSatisfied(sentence, params))
					{
					postFilterTriggered = true;
					highlight(di.getDocIdx(), rule, sentence);
					}
				// Matches are counted per rule before the user answers, so rejected sentences are
				// counted too.
				Integer i = countMap.get(rule);
				if (i == null) countMap.put(rule, 1);
				else countMap.put(rule, i+1);
				}
			else
				{
				// A match with no known rule is only printed; it is never added, because
				// acceptance below requires a rule.
				System.out.println(GenUtils.formatText(sentence, 120));
				}
			// Sentences the post-filter did not flag are accepted without a prompt; a flagged
			// sentence is accepted only when the answer is y in either case, so an empty answer
			// rejects it.
			ans = "y";
			if (postFilterTriggered)
				{
				om.print("Accept sentence (y/[n]): ");
				ans = console.readLine().trim();
				}
			// This continue moves on to the next sentence before both counters, so sentences of a
			// document without an abstract are counted neither as matched nor in the total.
			if (di.getAbstractInfo() == null)
				{
				System.out.println("skipping document without abstract section:" + di.getDocIdx());
				continue;
				}
			if (colorCombIdx < 7 && ans.equalsIgnoreCase("y") && rule != null)
				{
				// at most 7 coref chains per document; any more are skipped
				DocumentInfo newDi = diMap.get(di.getDocIdx());
				if (newDi == null)
					{
					newDi = new DocumentInfo(di.getDocIdx(), di.getAbstractInfo());
					diMap.put(di.getDocIdx(), newDi);
					}
				newDi.addSentenceInfo(si, di.getDocIdx());				
				// The cast assumes a RegexFilterRule; a null rule is excluded above.
				String startIdx = String.valueOf(((RegexFilterRule) rule).getMatchStart());
				String endIdx = String.valueOf(((RegexFilterRule) rule).getMatchEnd());
				String colorCombLabel = ColorMap.getColorCombLabel(colorCombIdx);
				ColorCombination cb = ColorMap.get(colorCombLabel);
				CorefPartInfo anaphor = new CorefPartInfo(String.valueOf(di.getDocIdx()), String.valueOf(si.getSentIdx()), 
																								startIdx, endIdx, cb.getFgColorName(), cb.getBgColorName(), rule.getName());
				CorefInfo ci = new CorefInfo(colorCombIdx + 1); // color comb is one based!
				ci.setAnaphor(anaphor);
				newDi.addCoref(ci);
				colorCombIdx++;
				}
			count++;
			}
		total++;
		}
	if (skipRest) break;
	}

System.out.println("\nMatched sentence count:" + count + " out of " + total);

for (Map.Entry<IFilterRule, Integer> entry : countMap.entrySet())
	{
	System.out.println(entry.getKey() + " => " + entry.getValue());
	}

FileInfo newFI = null;
if (!diMap.isEmpty()) 
	{
	List<DocumentInfo> newDiList = new ArrayList<DocumentInfo>(diMap.values());
	// HashMap values come out in no fixed order, so the documents are sorted by ascending document
	// index before the FileInfo is built.
	Collections.sort(newDiList, new Comparator<DocumentInfo>() {
		@Override
		public int compare(DocumentInfo d0, DocumentInfo d1) {
			return d0.getDocIdx() - d1.getDocIdx();
		}
	});
	// The new FileInfo keeps the xml, in and out values of the source file and holds only the
	// accepted documents.
	newFI = new FileInfo(theFI.getXml(), theFI.getIn(), theFI.getOut(), newDiList);
	}
return newFI;
}

/**
 * Prints the sentence with the matched span in upper case, so for a match 0..2 in "he said" it
 * shows "HE said", prefixed by the document index and wrapped at 120 columns. Rules of other types
 * are printed without a highlight or a document index.
 */
public static void highlight(int docIdx, IFilterRule rule, String sentence)
{
if (rule instanceof RegexFilterRule)
	{
	RegexFilterRule r = (RegexFilterRule) rule;
	int ri = r.getMatchStart();
	StringBuilder sb = new StringBuilder(sentence.length());
	sb.append(sentence.substring(0, ri));
	sb.append(sentence.substring(ri,  r.getMatchEnd()).toUpperCase());
	sb.append(sentence.substring(r.getMatchEnd()));
	System.out.println(docIdx + ") " + GenUtils.formatText(sb.toString(), 120) + "\n" + rule);
	}
else
	{
	System.out.println(GenUtils.formatText(sentence, 120) + "\n" + rule);
	}
}

/**
 * Second coref FileInfo docs with corefs get appended to first coref FileInfo
 *
 * @param firstCorefIndexFile
 * @param secondCorefIndexFile
 * @param mergedCorefIndexFile
 * @throws Exception
 */
public static void merge2CorefIndexFiles(String firstCorefIndexFile, String secondCorefIndexFile, String mergedCorefIndexFile) throws Exception
{
Element rootElem = GenUtils.loadXML(firstCorefIndexFile);
FileInfo firstCorefFI = new FileInfo(rootElem.getChild("file"), true);

rootElem = GenUtils.loadXML(secondCorefIndexFile);
FileInfo secondCorefFI = new FileInfo(rootElem.getChild("file"), true);

rootElem = null;
// no offset value needed for the first file
for (DocumentInfo di : secondCorefFI.getDiList())
	{
	// Documents of the second file that have no corefs are left out of the merged file.
	if (di.hasCorefs())
		{
		// A fixed offset of 1000 keeps the second file's indices clear of the first's, so document
		// 5 becomes 1005; the first file's indices stay as they are.
		int newDocIdx = di.getDocIdx() + 1000;
		di.setDocIdx(newDocIdx);
		for (CorefInfo ci : di.getCorefList())
			{
			// Every anaphor, and the antecedent when there is one, is moved to the new document
			// index so the parts still point at their document.
			ci.getAnaphor().setAbstractIdx(String.valueOf(newDocIdx));
			if (ci.getAntecedent() != null) ci.getAntecedent().setAbstractIdx(String.valueOf(newDocIdx));
			}
		firstCorefFI.appendDocument(di);
	 }
	}
secondCorefFI = null;

Comment comment = new Comment(GenUtils.prepCreatorComment(CorefIndexFileTools.class.toString()));
firstCorefFI.saveAsXML(mergedCorefIndexFile, comment);
}

/**
 * Merges/appends 2nd coref index file to first (item 0 in list) and so on
 *
 * @param startOffset
 * @param corefIndexFiles
 * @param mergedCorefIndexFile
 * @throws Exception
 */
public static void mergeCorefIndexFiles(int startOffset, List<String> corefIndexFiles, String mergedCorefIndexFile) throws Exception
{
int offset = startOffset;
List<DocumentInfo> mergedDIList = new ArrayList<DocumentInfo>();
for (String corefIndexFile : corefIndexFiles)
	{
	Element rootElem = GenUtils.loadXML(corefIndexFile);
	Element fe = rootElem.getChild("file");
	// Unlike merge2CorefIndexFiles, every document is kept, with or without corefs, and each is
	// built straight from its XML element.
	List<?> children = fe.getChildren("document");
	for (Object o : children)
		{
		Element child = (Element) o ;
		DocumentInfo di = DocumentInfo.fromXML(child, true);
		// Each file gets its own block of 1000: with startOffset 0, doc 3 of the second file
		// becomes 1003. The coref parts' abstract indices follow the new doc index, as in
		// merge2CorefIndexFiles.
		int newDocIdx = di.getDocIdx() + offset;
		di.setDocIdx(newDocIdx);
		if (di.hasCorefs())
			{
			for (CorefInfo ci : di.getCorefList())
				{
				ci.getAnaphor().setAbstractIdx(String.valueOf(newDocIdx));
				if (ci.getAntecedent() != null) ci.getAntecedent().setAbstractIdx(String.valueOf(newDocIdx));
				}
			}
		mergedDIList.add(di);
		}
	offset += 1000; // next item will be 1000 higher
	}
// The merged file is given the name merged.xml and empty in and out values.
FileInfo mergedFI = new FileInfo("merged.xml", "", "", mergedDIList);

Comment comment = new Comment(GenUtils.prepCreatorComment(CorefIndexFileTools.class.toString()));
mergedFI.saveAsXML(mergedCorefIndexFile, comment);
}

/**
 * Backs up the corefIndexFile to corefIndexFile.bak before saving the updated one
 * 
 * @param corefIndexFile
 * @param indexXmlFile
 * @throws Exception
 */
public static void addMissingSentences2CorefIndexFile(String corefIndexFile, String indexXmlFile) throws Exception
{
System.out.println("indexXmlFile:" + indexXmlFile);
Element rootElem = GenUtils.loadXML(indexXmlFile);
FileInfo idxFI = new FileInfo(rootElem.getChild("file"), true);
rootElem = GenUtils.loadXML(corefIndexFile);
FileInfo corefFI = new FileInfo(rootElem.getChild("file"), true);
Map<Integer, DocumentInfo> idxDIMap = prepDocMap(idxFI);
idxFI = null;
for (DocumentInfo di : corefFI.getDiList())
	{
	// The full index document with the same doc index supplies the sentences that the coref
	// document may be missing.
	DocumentInfo idxDI = idxDIMap.get(di.getDocIdx());
	List<SentenceInfo> idxSiList = idxDI.getSiList();
	List<CorefInfo> corefList = di.getCorefList();
	if (corefList == null || corefList.isEmpty()) continue;
	// The anaphor sentence of the last CorefInfo in the list sets how far into the document
	// sentences are added; documents without corefs are left unchanged.
	CorefInfo lastCI = corefList.get(corefList.size() - 1);
	int lastSentIdx = NumberUtils.getInt(lastCI.getAnaphor().getSentenceIdx());
	List<SentenceInfo> requiredSentences = getRequiredSentences(idxSiList, di.getSiList(), lastSentIdx);
	for (SentenceInfo si : requiredSentences)
		{
		// The missing sentences are appended to the coref document after its existing ones.
		di.addSentenceInfo(si, di.getDocIdx());
		}
	}
if (corefFI != null)
	{
	String backupFile = corefIndexFile + ".bak";
	// The current coref file is copied to .bak before the updated version overwrites it.
	FileUtils.copyFile(corefIndexFile, backupFile);
	Comment comment = new Comment(GenUtils.prepCreatorComment(CorefIndexFileTools.class.toString()));
	corefFI.saveAsXML(corefIndexFile, comment);
	}
}

/**
 * Walks the index sentences in order, skips the title at index 0 and collects those absent from
 * the coref document, stopping once lastSentIdx is reached. With coref sentences 1 and 3,
 * lastSentIdx 3 and index sentences 0 to 5, only sentence 2 is returned.
 */
protected static List<SentenceInfo> getRequiredSentences(List<SentenceInfo> idxSiList, List<SentenceInfo> corefSiList, int lastSentIdx)
{
List<SentenceInfo> requiredSentences = new ArrayList<SentenceInfo>(idxSiList.size());
Map<Integer, SentenceInfo> corefSIMap = new HashMap<Integer, SentenceInfo>(7);
for (SentenceInfo si : corefSiList)
	{
	corefSIMap.put(si.getText().getIdx(), si); // a hack to relate sentence idx to Sentence object (nothing more)
	}

for (SentenceInfo idxSI : idxSiList)
	{
	int sentenceIdx = idxSI.getText().getIdx();
	if (sentenceIdx == 0) continue; // skip sentence 0, that's the title
	SentenceInfo corefSI = corefSIMap.get(sentenceIdx);
	if (corefSI == null)
		{
		// a sentence of at most two tokens ending in a colon is of no significance, ignore it
		String sentence = idxSI.getText().getText();
		String[] toks = sentence.split("\\s+");
		// A line such as "Methods:" has one token and ends with a colon, so it is skipped.
		if (toks.length <= 2 && sentence.endsWith(":")) continue;
		requiredSentences.add(idxSI);
		}
	// The check comes after the sentence has been handled, so the sentence at lastSentIdx is
	// itself considered before the loop stops.
	if (sentenceIdx >= lastSentIdx) break;
	}
return requiredSentences;
}

protected static Map<Integer, DocumentInfo> prepDocMap(FileInfo fi)
{
// Indexes the documents by doc index; if two share an index, the later one replaces the earlier.
Map<Integer, DocumentInfo> diMap = new HashMap<Integer, DocumentInfo>();
for (DocumentInfo di : fi.getDiList())
	{
	diMap.put(di.getDocIdx(), di);
	}
return diMap;
}

public static char[] asciiChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~ \t".toCharArray();
public static final String ASCII = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~ \t";

/**
 * Linear search of asciiChars, which holds letters, digits, printable punctuation, space and tab;
 * any other char, including a line break, counts as non-ASCII here.
 */
public static boolean isAscii(char c)
{
for (int i=0; i<asciiChars.length; i++)
	{
	if (c == asciiChars[i]) return true;
	}
return false;
}

/**
 * Runs fixNonAscii on a fixed parser input file below the corpus directory.
 */
public static void fixNonAscii() throws Exception
{
CorefIndexFileTools tool = new CorefIndexFileTools();
String rootDir = FileUtils.adjustPath("${home}/dev/java/qametasearch/srl/corpus/schizophrenia");
String parserInFile = rootDir + "/new_in/" + "doc_10.in";
parserInFile = rootDir + "/new_in/" + "doc_1.in";
tool.fixNonAscii(parserInFile);
}

public static void extractIndexSentencesWithPronouns(int fromId, int toId) throws Exception
{
CorefIndexFileTools tool = new CorefIndexFileTools();
tool.extractIndexEntriesWithPronouns(fromId, toId);
}

/**
 * Runs the add-missing step on one fixed coref file and its index file.
 */
public static void addMissingSentences2CorefIndexFile() throws Exception
{
String corefIndexFile = FileUtils.adjustPath("${home}/dev/java/qametasearch/conf/coref/coref_index_1.xml");
String indexXmlFile = FileUtils.adjustPath("${home}/dev/java/qametasearch/srl/corpus/schizophrenia/new_index/doc_1_index.xml");
addMissingSentences2CorefIndexFile(corefIndexFile, indexXmlFile);
}

/**
 * Here coref_index_2 is the base file, so the documents of coref_index_1 get the 1000 offset.
 */
public static void mergeCorefIndexFiles() throws Exception
{
String firstCorefIndexFile = FileUtils.adjustPath("${home}/dev/java/qametasearch/conf/coref/coref_index_2.xml");
String secondCorefIndexFile = FileUtils.adjustPath("${home}/dev/java/qametasearch/conf/coref/coref_index_1.xml");
String mergedCorefIndexFile = FileUtils.adjustPath("${home}/dev/java/qametasearch/conf/coref/coref_index_merged.xml");
merge2CorefIndexFiles(firstCorefIndexFile, secondCorefIndexFile, mergedCorefIndexFile);
}

static String usageTxt = "Usage: CorefIndexFileTools [-e -r <start>:<end>]  \\\n" +
"[-a  -i <index-file> -c <coref-idx-file>] [-m -o [<merged-index-file> -l <coref-index-files-comma-separated> -offset <start-offset>]\n" +
"where\n" +
"\t-e extract index sentences with pronouns\n" +
"\t-a add missing sentences to coref index file\n" +
"\t-m merge coref index files";

/**
 * Reads the flags; value flags consume the next argument, and tokens that match no flag are
 * skipped. After the checks for required options, exactly one mode runs, chosen in the order
 * extract, add-missing, merge, even if more than one mode flag is given.
 */
public static void cli(String[] args) throws Exception
{
CLIUtils cu = new CLIUtils(usageTxt);
int i = 0;
boolean useExtract = false, useAddMissing = false, useMerge = false;
String inputIndexFile = null, corefIndexFile = null, mergedIndexFile = null;
int startOffset = 0;
Range range = null;
List<String> cifList = new ArrayList<String>();

if (args.length < 3) cu.usage();
while (i < args.length)
	{
	if (args[i].equals("-e"))
		{
    useExtract = true;
    i++;
    continue;
		}
	if (args[i].equals("-a"))
		{
    useAddMissing = true;
    i++;
    continue;
		}
	if (args[i].equals("-m"))
		{
    useMerge = true;
    i++;
    continue;
		}
	if (args[i].equals("-i"))
		{
		inputIndexFile = cu.getArgValue(i+1, args);
    i+=2;
    continue;
		}
	if (args[i].equals("-c"))
		{
		corefIndexFile = cu.getArgValue(i+1, args);
    i+=2;
    continue;
		}
	if (args[i].equals("-l"))
		{
    String s = cu.getArgValue(i+1, args);
    String[] toks = s.split(",");
    for (String tok : toks) cifList.add(tok);
    i+=2;
    continue;
		}
	if (args[i].equals("-o"))
		{
    mergedIndexFile = cu.getArgValue(i+1, args);
    i+=2;
    continue;
		}
	if (args[i].equals("-r"))
		{
    String s = cu.getArgValue(i+1, args);
    String[] toks = s.split(":");
    // "-r 10:20" gives the range 10 to 20, which the extract mode uses as inclusive file-number
    // bounds.
    range = new Range(NumberUtils.getInt(toks[0]), NumberUtils.getInt(toks[1]));
    i+=2;
    continue;
		}
	if (args[i].equals("-offset"))
		{
    startOffset = NumberUtils.getInt(cu.getArgValue(i+1, args));
    i+=2;
    continue;
		}
  i++;
	}	
	
// Each selected mode needs its own options: extract needs -r, add-missing needs -i and -c, merge
// needs -l and -o.
if ((useExtract && range == null) || (useAddMissing && (inputIndexFile == null || corefIndexFile == null)) || 
		(useMerge && (cifList.isEmpty() || mergedIndexFile == null)))
															cu.usage();

CorefIndexFileTools tool = new CorefIndexFileTools();
if (useExtract)
	{
	tool.extractIndexEntriesWithPronouns(range.getStartIdx(), range.getEndIdx());
	}
else if (useAddMissing)
	{
	addMissingSentences2CorefIndexFile(corefIndexFile, inputIndexFile);
	}
else if (useMerge)
	{
	mergeCorefIndexFiles(startOffset, cifList, mergedIndexFile);
	}
}


public static void main(String[] args) throws Exception
{
cli(args);
}

/**
 * A serializable mapping from a run of non-ASCII character codes to one replacement character; the
 * fixed serialVersionUID lets the stored map file be read back by later runs.
 */
public static class NonAsciiCharMap implements Serializable {
  private static final long serialVersionUID = 1L;

	/**
	 * The character codes of the run in order; the first one is the key under which the mapping is
	 * stored.
	 */
	int[] naCharComp;
	char mappedChar;

	public NonAsciiCharMap(int[] naCharComp, char mappedChar) {
		this.naCharComp = naCharComp;
		this.mappedChar = mappedChar;
  }
	
	public int getFirstNAChar()
	{
	return naCharComp[0];
	}
	
	/**
	 * True when every component equals the chars from startIdx on. A mapping longer than the
	 * remaining chars does not match.
	 */
	public boolean doesMatch(char[] carr, int startIdx)
	{
	boolean ok = true;
	for (int i=0; i<naCharComp.length; i++)
		{
		if (i + startIdx >= carr.length || carr[i + startIdx] != naCharComp[i])
			{
			ok = false;
			break;
			}
		}
	return ok;
	}
	
	public char getMappedChar()
	{
	return mappedChar;
	}
	
	public int length()
	{
	return naCharComp.length;
	}
}

}
