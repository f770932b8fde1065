/*
 * Builds and repairs named-entity training sets kept as index XML files loaded through FileInfo.
 * The prepTrainingDataSet variants read documents, keep the sentences holding entities of
 * requested types and prune all other entities. The multi-file variants also pass each copied
 * sentence through normalize, which rewrites bracket tokens, remaps entity offsets and checks the
 * parse tree against the text before the sentence is kept. fixCharSetProblems copies entity
 * annotations from a file read as Latin-1 onto the matching sentences of a UTF-8 file, pairing
 * sentences by an ASCII-only prefix key. augmentTrainingDataSet appends gold-standard sentences
 * marked incorrect as entity-free examples, and the no-argument static methods fix inputs and type
 * sets and call these.
 */
package dorvefen.util.nif;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.FrequencyTable;
import dorvefen.nlp.common.Node;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.NEInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.common.util.PropBankUtils;
import dorvefen.nlp.tools.IOBIndexXMLConversionManager;
import dorvefen.nlp.tools.sentence.MatchToken;
import dorvefen.nlp.tools.sentence.PTTokenInfo;
import dorvefen.nlp.tools.sentence.ParseTree2SentenceTokenAligner;
import dorvefen.nlp.tools.sentence.TokenInfo;
import dorvefen.util.Assertion;
import dorvefen.util.GenUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Comment;

/**
 * Holds only static methods and no state; each entry point loads its inputs, fills a new FileInfo
 * or extends a loaded one, and saves it as XML with a creator comment.
 */
public class NERDataPreparer {	

	/**
	 * Prints each sentence holding named entities with a running sentence number counted from 1
	 * across all documents, then each entity's text and type. Skipped sentences still count, so if
	 * the first document has 3 sentences, the second sentence of the next document prints as 5.
	 */
	static public void showNEs(String idxXmlFile) throws Exception {
		FileInfo fi = new FileInfo(idxXmlFile, CharSetEncoding.UTF8);
		
		int sentCount = 1;
		for (DocumentInfo di : fi.getDiList()) {
			
			// anyone has Named Entities?
			boolean hasNE = false;
			for (SentenceInfo si : di.getSiList()) {
				if (si.hasNamedEntities()) {
					hasNE = true;
					break;
				}
			}
			
			// Advancing sentCount by the whole document's size keeps later numbers equal to the
			// sentence's position in the file.
			if (!hasNE) {
				sentCount += di.getSiList().size();
				continue;
			}
			
			// i is the position inside the current document; it advances on both paths so that
			// sentCount+i stays the absolute number.
			int i=0;
			for (SentenceInfo si : di.getSiList()) {
				if (!si.hasNamedEntities()) {
					i++;					
					continue;
				}
				
				String sentence = si.getText().getText();
				
				System.out.println("----------------------------");
				System.out.println("Sentence:"+(sentCount+i));				
				System.out.println(GenUtils.formatText(sentence, 100));				
				for (NEInfo ne : si.getNeList()) {
					// Entity offsets serve as substring bounds: start inclusive, end exclusive.
					String neStr = sentence.substring(ne.getStartIdx(), ne.getEndIdx());
					System.out.println("\t" + neStr+" ("+ne.getType() +")");
				}
				
				i++;
			}
			
			sentCount += di.getSiList().size();			
		}
	}
	
	
	/**
	 * Reads one corpus twice, once as Latin-1 and once as UTF-8, and walks both document lists in
	 * step. For each sentence of the UTF-8 copy it looks up the Latin-1 sentence with the same key
	 * and appends that sentence's entities to it. The result is saved as UTF-8. Documents must
	 * come in the same order in both files; the docIdx assertion checks each pair.
	 */
	static public void fixCharSetProblems(String badIdxXmlFile, String goodIdxXmlFile, String outXmlFile) throws Exception {
		
		FileInfo badFI = new FileInfo(badIdxXmlFile, CharSetEncoding.LATIN1);
		FileInfo goodFI = new FileInfo(goodIdxXmlFile, CharSetEncoding.UTF8);
		
		Iterator<DocumentInfo> goodDIIter = goodFI.getDiList().iterator();
		for (DocumentInfo badDI : badFI.getDiList()) {
			DocumentInfo goodDI = goodDIIter.next();
			
			Assertion.assertEquals(goodDI.getDocIdx(), badDI.getDocIdx());
			
			// anyone has Named Entities?
			boolean hasNE = false;
			for (SentenceInfo badSI : badDI.getSiList()) {
				if (badSI.hasNamedEntities()) {
					hasNE = true;
					break;
				}
			}
			
			// A document with no entities in the Latin-1 copy has nothing to copy, so its UTF-8
			// counterpart is saved as loaded.
			if (!hasNE) {
				continue;
			}
			
			// A key is the first 20 characters, or the whole text if it is shorter, with every
			// non-ASCII character then removed. Two decodings that differ only in non-ASCII
			// characters can therefore give the same key.
			final int KEY_SIZE = 20;
			Map<String, SentenceInfo> badSIMap = new HashMap<String, SentenceInfo>();
			for (SentenceInfo badSI : badDI.getSiList()) {
				if (! badSI.hasNamedEntities()) {
					continue;
				}
				
				String sentence = badSI.getText().getText();				
				int len = (sentence.length() > KEY_SIZE)? KEY_SIZE : sentence.length();
				String key = sentence.substring(0, len);
				key = sanitizeKey(key);				
				// A duplicate key is only reported; put keeps the later sentence, so the earlier
				// sentence's entities are not copied.
				if (badSIMap.containsKey(key)) {
					System.out.println("Already contains key:"+key);
				}
				
				if (!isAllASCII(key)) {
					System.out.println("key contains non ASCII:"+key);
				}
				
				badSIMap.put(key, badSI);
			}
			
			int matchCount = 0;
			// Every UTF-8 sentence is probed, whether or not it already has entities; matched
			// sentences get the Latin-1 entities added to any they hold.
			for (SentenceInfo goodSI : goodDI.getSiList()) {								
				
				String sentence = goodSI.getText().getText();
				
				int len = (sentence.length() > KEY_SIZE)? KEY_SIZE : sentence.length();				
				String key = sentence.substring(0, len);
				key = sanitizeKey(key);
				
				SentenceInfo badSI = badSIMap.get(key);
				if (badSI != null) {
					
					if (badSI.hasNamedEntities()) {
						
						// add named entities
						for (NEInfo ne : badSI.getNeList()) {
							goodSI.addNEInfo(ne);
						}
					}
					matchCount++;
				}
			}
			
			// A count that differs from the number of keyed sentences means some annotated
			// sentence found no partner, or a key matched more than once; this is reported but
			// does not stop the run.
			if (matchCount != badSIMap.size()) {
				System.out.println("Mismatch for document "+badDI.getDescription() + " ("+badDI.getDocIdx()+")");
			}
		}
		
		// save as XML
		Comment comment = new Comment(GenUtils.prepCreatorComment(NERDataPreparer.class.getName()));
		goodFI.saveAsXML(outXmlFile, comment, CharSetEncoding.UTF8);
		
		System.out.println("saved "+outXmlFile);
	}
	
	/**
	 * Returns true when no char is above 0x7F; an empty string gives true.
	 */
	static boolean isAllASCII(String input) {
	    boolean isASCII = true;
	    for (int i = 0; i < input.length(); i++) {
	        int c = input.charAt(i);
	        if (c > 0x7F) {
	            isASCII = false;
	            break;
	        }
	    }
	    return isASCII;
	}
	
	// keeps only the ASCII characters of the key
	static String sanitizeKey(String key) {
		// Copies the input char by char, so "αβ-actin" becomes "-actin"; the result can only
		// shrink, so the input length bounds the capacity.
		StringBuilder sb = new StringBuilder(key.length());
		int len = key.length();
		for (int i=0; i<len; i++) {
			int c = key.charAt(i);
			if (c <= 127) {
				sb.append(key.charAt(i));
			}
		}
		return sb.toString();
	}
	
	
	/**
	 * Merges several index files into one training set for the types in neTypeSet. A sentence is
	 * kept if it has at least one entity of those types. Its copy then loses entities of other
	 * types and entities whose status is incorrect. It is cleared entirely if it had no antibody
	 * entity, and it is added only if normalize succeeds. Entity types are tallied before saving
	 * in csEncoding.
	 */
	static public void prepTrainingDataSet(List<String> idxXmlFiles, String outXmlFile, Set<String> neTypeSet, CharSetEncoding csEncoding) throws Exception {		
		
		FileInfo newFI = new FileInfo("", "", "");
		
		// The document index is shifted by file position times 1000, so document 5 of the third
		// file becomes 2005; indexes from different files stay apart while each is below 1000.
		int fileDocIdxOffset = 1000;
		int i = 0;
		for (String idxXmlFile : idxXmlFiles) {
			FileInfo fi = new FileInfo(idxXmlFile, csEncoding);
			
			for (DocumentInfo di : fi.getDiList()) {
				
				boolean found = hasDIAnyNamedEntities(neTypeSet, di);
				if (!found) {
					continue;
				}
				
				int newDocIdx = di.getDocIdx() + i*fileDocIdxOffset;
				DocumentInfo newDI = new DocumentInfo(newDocIdx, di.getPMID());
				// The document is appended before its sentences are checked, so it is written even
				// when none of its sentences survives.
				newFI.appendDocument(newDI);
				
				boolean hasAnyMatchingNE = hasAnyMatchingNE(neTypeSet, di);
				if (!hasAnyMatchingNE) {
					continue;
				}
											
				for (SentenceInfo si : di.getSiList()) {
					
					found = false;
					if (si.hasNamedEntities()) {
						// hasAntibody is read from the unfiltered list, so an antibody entity that
						// is later removed for its status still counts.
						boolean hasAntibody = false;
						for (NEInfo ne : si.getNeList()) {
							if (ne.getType().equals("antibody")) {
								hasAntibody = true;
							}
							if (neTypeSet.contains(ne.getType())) {
								found = true;
							}
						}
						if (found) {
							
							SentenceInfo newSI = new SentenceInfo(si);							
							
							// remove named entities not of interest
							Iterator<NEInfo> it = newSI.getNeList().iterator();
							while (it.hasNext()) {
								NEInfo ne = it.next();
								if (! neTypeSet.contains(ne.getType())) {
									it.remove();
								}
							}
							
							// remove named entities with incorrect status
							Iterator<NEInfo> it1 = newSI.getNeList().iterator();
							while (it1.hasNext()) {
								NEInfo ne = it1.next();
								// Each entity must have a non-null status here, because
								// equalsIgnoreCase is called on it; the comparison ignores case.
								if (ne.getStatus().equalsIgnoreCase("incorrect")) {
									it1.remove();
								}
							}
							
							// special case: if no antibody named entity, clear them all
							if (! hasAntibody) {
								// With neTypeSet {vendor}, for example, a sentence that has vendor
								// but no antibody entity is still kept, but as a sentence with no
								// entities.
								newSI.getNeList().clear();
							}
							
							// normalize
							boolean normalized = normalize(newSI);
							// Sentences whose offsets cannot be remapped, or whose parse tree
							// fails to align with the text, are dropped.
							if (normalized) {
								newDI.addSentenceInfo(newSI, newDI.getDocIdx());
							}
						}
					}
				}
			}
			i++;
		}
		
		// count the named entities
		FrequencyTable<String> ft = new FrequencyTable<String>();
		// Counts how often each entity type occurs across the kept sentences.
		for (DocumentInfo di : newFI.getDiList()) {
			for (SentenceInfo si : di.getSiList()) {
				if (si.hasNamedEntities()) {
					for (NEInfo ne : si.getNeList()) {
						ft.addValue(ne.getType());
					}
				}
			}
		}		
		
		// save as XML
		Comment comment = new Comment(GenUtils.prepCreatorComment(NERDataPreparer.class.getName()));
		newFI.saveAsXML(outXmlFile, comment, csEncoding);
		
		System.out.println("saved "+outXmlFile);
	}

	
	/**
	 * Checks, and where needed repairs, a sentence so that its text tokens line up with its parse
	 * tree. It returns true only when the alignment completes. It changes si in place: it may set
	 * the parse source, the text and the entity list.
	 */
	static boolean normalize(SentenceInfo si) throws Exception {
				
		// Fills a missing parse-tree source with "ch" before the tree helpers below run; the value
		// stays in the sentence that gets saved.
		if(si.getPt().getSource() == null){
			si.getPt().setSource("ch");
		}
		
		// access sentence text
		String sentence = si.getText().getText();
				
		Node rootNode = PropBankUtils.getPTRoot(si);
		int parseType = PropBankUtils.getParseTreeType(si);
		// pttList comes from the parse tree leaves and tiList from the raw text, both tokenized
		// for the same parseType, and the two are aligned at the end.
		List<PTTokenInfo> pttList = ParseTree2SentenceTokenAligner.toTokens(rootNode, parseType);
		List<TokenInfo> tiList = ParseTree2SentenceTokenAligner.toTokens(sentence, parseType);
										
		
		// fix brackets
		if (sentence.indexOf("-LRB-") != -1 || sentence.indexOf("-RRB-") != -1) {
			
			sentence = sentence.replaceAll("-LRB-", "(");
			sentence = sentence.replaceAll("-RRB-", ")");
			
			// adjust NE
			if (si.hasNamedEntities()) {
				
				List<TokenInfo> ntiList = ParseTree2SentenceTokenAligner.toTokens(sentence, parseType);
				// The rewrite must keep the token count, because token i of the old text is taken
				// to be token i of the new text.
				Assertion.assertEquals(tiList.size(), ntiList.size());
				
				// adjust NE boundaries
				List<NEInfo> normalizeNeiList = new ArrayList<NEInfo>(si.getNeList().size());
				for (NEInfo nei: si.getNeList()) {
					
					int tiStartIdx = -1;
					int tiEndIdx = -1;
					// Finds the token whose start equals the entity start and the token whose end
					// equals the entity end or one less, so both end conventions are accepted; a
					// later matching token overwrites an earlier one.
					for(int i=0;  i<tiList.size(); i++) {
						TokenInfo ti = tiList.get(i);
						
						if (ti.getStart() == nei.getStartIdx()) {
							tiStartIdx = i;
						}
						if (ti.getEnd() == nei.getEndIdx()) {
							tiEndIdx = i;
						}
						else if (ti.getEnd()+1 == nei.getEndIdx()) {
							tiEndIdx = i;
						}
					}
					
					// if we cannot match
					if (tiStartIdx == -1 || tiEndIdx == -1) {
						// bad boundary for named entity.... skip this sentence
						System.out.println("Bad NE Boundary!\nSkipping S:"+GenUtils.formatText(sentence, 120));						
						// si keeps its old text and entities here, and callers drop the sentence.
						return false;
					}
										
					Assertion.assertTrue(tiStartIdx != -1);
					Assertion.assertTrue(tiEndIdx != - 1);
					
					// create new NE
					NEInfo nne = new NEInfo(nei.getType(), String.valueOf(ntiList.get(tiStartIdx).getStart()), String.valueOf(ntiList.get(tiEndIdx).getEnd()), nei.getStatus());
					normalizeNeiList.add(nne);
				}
				
				si.getNeList().clear();
				si.getNeList().addAll(normalizeNeiList);				
				
				
				// we need the new token list corresponding to "sentence"
				tiList = ParseTree2SentenceTokenAligner.toTokens(sentence, parseType);
				si.getText().setText(sentence);
			}
			else {
				tiList = ParseTree2SentenceTokenAligner.toTokens(sentence, parseType);
				si.getText().setText(sentence);
			}
		}		
				
		// Only whether align completes decides the result. Any Throwable, assertion errors
		// included, prints the token lists and gives false.
		ParseTree2SentenceTokenAligner aligner = new ParseTree2SentenceTokenAligner(pttList, tiList);
		List<MatchToken> mtList = null;
		try {
			mtList = aligner.align();
			return true;
		} catch (Throwable t) {
			t.printStackTrace();			
			IOBIndexXMLConversionManager.dump(tiList, pttList);
			return false;
		}		
	}
	
	
	/**
	 * Runs the same pipeline as the multi-file prepTrainingDataSet, without the antibody rule or
	 * the type tally. Every kept sentence holds only entities of neTypeSet whose status is not
	 * incorrect, and only sentences that normalize accepts are kept.
	 */
	static public void prepTrainingDataSet4Resource(List<String> idxXmlFiles, String outXmlFile, Set<String> neTypeSet, CharSetEncoding csEncoding) throws Exception {		
		
		FileInfo newFI = new FileInfo("", "", "");
		
		int fileDocIdxOffset = 1000;
		int i = 0;
		for (String idxXmlFile : idxXmlFiles) {
			
			FileInfo fi = new FileInfo(idxXmlFile, csEncoding);
			
			for (DocumentInfo di : fi.getDiList()) {
				
				boolean found = hasDIAnyNamedEntities(neTypeSet, di);
				if (!found) {
					continue;
				}
				
				int newDocIdx = di.getDocIdx() + i*fileDocIdxOffset;
				DocumentInfo newDI = new DocumentInfo(newDocIdx, di.getPMID());
				newFI.appendDocument(newDI);
				
				boolean hasAnyMatchingNE = hasAnyMatchingNE(neTypeSet, di);
				if (!hasAnyMatchingNE) {
					continue;
				}
				
				for (SentenceInfo si : di.getSiList()) {
					found = false;
					if (si.hasNamedEntities()) {

						for (NEInfo ne : si.getNeList()) {
							if (neTypeSet.contains(ne.getType())) {
								found = true;
							}
						}
						
						if (found) {
							
							SentenceInfo newSI = new SentenceInfo(si);							
							
							// remove named entities not of interest
							Iterator<NEInfo> it = newSI.getNeList().iterator();
							while (it.hasNext()) {
								NEInfo ne = it.next();
								if (! neTypeSet.contains(ne.getType())) {
									it.remove();
								}
							}
							
							// remove named entities with incorrect status
							Iterator<NEInfo> it1 = newSI.getNeList().iterator();
							while (it1.hasNext()) {
								NEInfo ne = it1.next();
								if (ne.getStatus().equalsIgnoreCase("incorrect")) {
									it1.remove();
								}
							}
														
							// normalize
							boolean normalized = normalize(newSI);
							if (normalized) {
								newDI.addSentenceInfo(newSI, newDI.getDocIdx());
							}
						}
					}
				}
			}
			i++;
		}
		
		// save as XML
		Comment comment = new Comment(GenUtils.prepCreatorComment(NERDataPreparer.class.getName()));
		newFI.saveAsXML(outXmlFile, comment, csEncoding);
		
		System.out.println("saved "+outXmlFile);
	}
	
	
	/**
	 * Returns true at the first entity, in a sentence that reports entities, whose type is in
	 * neTypeSet. The inner break ends the entity loop and the outer check ends the sentence loop.
	 * An empty set or an empty document gives false.
	 */
	static boolean hasAnyMatchingNE(Set<String> neTypeSet, DocumentInfo di) {
		boolean hasAnyMatchingNE=false;
		for (SentenceInfo si : di.getSiList()) {
			if (si.hasNamedEntities()) {
				for (NEInfo ne : si.getNeList()) {
					if (neTypeSet.contains(ne.getType())) {
						hasAnyMatchingNE = true;
						break;
					}					
				}
			}
			
			if (hasAnyMatchingNE) {
				break;
			}
		}
		return hasAnyMatchingNE;
	}
	
	/**
	 * Runs the same test as hasAnyMatchingNE but skips sentences whose entity list is null instead
	 * of asking hasNamedEntities.
	 */
	static boolean hasDIAnyNamedEntities(Set<String> neTypeSet, DocumentInfo di) {
		boolean found = false;
		for (SentenceInfo si : di.getSiList()) {
			if (si.getNeList() == null) {
				continue;
			}
			
			for (NEInfo ne : si.getNeList()) {
				if (neTypeSet.contains(ne.getType())) {
					found = true;
					break;
				}
			}
			if (found) {
				break;
			}
		}
		return found;
	}
	
	
	
	/**
	 * Single-file variant: it keeps the original docIdx, does no status filtering or
	 * normalization, loads with the one-argument FileInfo constructor and always saves as UTF-8.
	 * Each kept sentence is copied, attached to the new document, and then stripped of entities
	 * outside neTypeSet.
	 */
	static public void prepTrainingDataSet(String indexXmlFile, String outXmlFile, Set<String> neTypeSet) throws Exception {
		FileInfo fi = new FileInfo(indexXmlFile);
		
		FileInfo newFI = new FileInfo("", "", "");
		
		for (DocumentInfo di : fi.getDiList()) {
			boolean found = hasDIAnyNamedEntities(neTypeSet, di);
			// skip documents without any named entity of interest
			if (!found) {
				continue;
			}
			
			DocumentInfo newDI = new DocumentInfo(di.getDocIdx(), di.getPMID());
			newFI.appendDocument(newDI);
			
			for (SentenceInfo si : di.getSiList()) {
				
				if (si.getNeList() == null) {
					continue;
				}
				
				found = false;
				for (NEInfo ne : si.getNeList()) {
					if (neTypeSet.contains(ne.getType())) {
						found = true;
						break;
					}
				}
				
				if (found) {
					
					SentenceInfo newSI = new SentenceInfo(si);
					newDI.addSentenceInfo(newSI, newDI.getDocIdx());					
					
					// remove named entities not of interest
					Iterator<NEInfo> it = newSI.getNeList().iterator();
					while (it.hasNext()) {
						NEInfo ne = it.next();
						if (! neTypeSet.contains(ne.getType())) {
							it.remove();
						}
					}
				}
			}
		}
		
		// save as XML
		Comment comment = new Comment(GenUtils.prepCreatorComment(NERDataPreparer.class.getName()));
		newFI.saveAsXML(outXmlFile, comment, CharSetEncoding.UTF8);
	}
		
	/**
	 * Adds to a training file, as new documents, every gold-standard sentence whose description
	 * mentions incorrect, with its entities removed, and saves the result under a new name only if
	 * at least one sentence was added.
	 */
	public static void augmentTrainingDataSet(String trIdxXmlFile, String gsIdxXmlFile, String outXmlFile) throws Exception {
		FileInfo fi = new FileInfo(trIdxXmlFile);
		
		FileInfo gsFI = new FileInfo(gsIdxXmlFile);
					
		
		boolean added = false;
		// hard-coded offset of document indexes
		final int offset = 1000;
		int count = 0;
		for (DocumentInfo gsDI : gsFI.getDiList()) {
						
			// any sentences marked as incorrect?
			boolean found = false;
			for (SentenceInfo gsSI : gsDI.getSiList()) {
				String desc = gsSI.getDescription();
				if (desc == null) {
					continue;
				}
				
				// This is a case-sensitive substring test, so any description containing incorrect
				// qualifies, including longer words.
				if (desc.indexOf("incorrect") != -1) {
					found = true;
					break;
				}
			}
			
			if (!found) {
				continue;
			}
			
			// Gold documents get docIdx+1000, so they clash only with a training document whose
			// index equals 1000 plus a gold index.
			DocumentInfo newDI = new DocumentInfo(offset+gsDI.getDocIdx(), gsDI.getPMID());
			fi.appendDocument(newDI);
			
			for (SentenceInfo gsSI : gsDI.getSiList()) {
				
				String desc = gsSI.getDescription();
				if (desc == null) {
					continue;
				}
				
				if (desc.indexOf("incorrect") != -1) {
					
					// clear the NE info and copy the sentence
					gsSI.clearNEs();
					SentenceInfo newSI = new SentenceInfo(gsSI);					
					newDI.addSentenceInfo(newSI, newDI.getDocIdx());
					
					added = true;
					count++;
				}
				
			}
		}				
		
		// When no sentence qualified, no output file is written.
		if (! added) {
			System.out.println("No user corrected negative examples to add!");
		}
		else {
			System.out.println(String.format("added %d negative examples\n", count));
			// save to XML
			Comment comment = new Comment(GenUtils.prepCreatorComment(NERDataPreparer.class.getName()));
			fi.saveAsXML(outXmlFile, comment,  CharSetEncoding.UTF8);
			System.out.println("saved "+outXmlFile);
		}
	}
	
	
	/**
	 * Calls fixCharSetProblems with fixed input and output paths; fixCharsetProblems2 does the
	 * same for a second pair of files.
	 */
	public static void fixCharsetProblems() throws Exception {
		final String homeDir = System.getProperty("user.home");
		final String badIdxXmlFile = homeDir + "/elsevier_merged/elsevier_idx_merged.xml";  
		final String goodIdxXmlFile = "/tmp/elsevier_idx.xml";
		final String outXmlFile ="/tmp/elsevier_idx_utf8.xml";  
		
		fixCharSetProblems(badIdxXmlFile, goodIdxXmlFile, outXmlFile);
	}
	public static void fixCharsetProblems2() throws Exception {
		final String homeDir = System.getProperty("user.home");
		final String badIdxXmlFile = homeDir + "/elsevier78_idx.xml";  
		final String goodIdxXmlFile = "/tmp/elsevier78_idx.xml";
		final String outXmlFile ="/tmp/elsevier78_idx_utf8.xml";  
		
		fixCharSetProblems(badIdxXmlFile, goodIdxXmlFile, outXmlFile);
	}
	
	
	/**
	 * Builds an antibody-only set with the single-file variant, so without normalization or status
	 * filtering.
	 */
	static void prepTrDataSet() throws Exception {
		final String homeDir = System.getProperty("user.home");
		final String inIdxXmlFile = homeDir + "/elsevier_idx.xml";
		final String outXmlFile = "/tmp/elsevier_train.xml";
					
		Set<String> neTypeSet = new HashSet<String>();
		neTypeSet.add("antibody");
		
		prepTrainingDataSet(inIdxXmlFile, outXmlFile, neTypeSet);
	}
	
	
	/**
	 * Builds two sets from one gold file: antibody entities first, then seven attribute types into
	 * a second file. neTypeSet is cleared and refilled between the two calls.
	 */
	static void prepTrDatasetBatch1() throws Exception {
		final String homeDir = System.getProperty("user.home");		
		final String outXmlFile = "/tmp/elsevier_train.xml";
		final String outXmlFile4Others = "/tmp/elsevier_train_others.xml";
		
		List<String> idxFiles = new ArrayList<String>(2);
		idxFiles.add(homeDir + "/ner_nif/elsevier/gs/elsevier_1to6_idx.xml");	
		
		Set<String> neTypeSet = new HashSet<String>();
		neTypeSet.add("antibody");
		CharSetEncoding csEncoding = CharSetEncoding.UTF8;
		prepTrainingDataSet(idxFiles, outXmlFile, neTypeSet, csEncoding);
		
		neTypeSet.clear();
		String[] neTypes = new String[] {"vendor", "clonality",  "source_organism", "target", "catnum", "target_organism", "cloneid"};
		for (String neType : neTypes) {
			neTypeSet.add(neType);
		}
		prepTrainingDataSet(idxFiles, outXmlFile4Others, neTypeSet, csEncoding);
	}

	/**
	 * Does the same as prepTrDatasetBatch1 over two gold files; their document indexes are
	 * separated by the 1000 offset per file.
	 */
	static void prepTrDatasetBatch2() throws Exception {
		final String homeDir = System.getProperty("user.home");		
		final String outXmlFile = "/tmp/elsevier_train.xml";
		final String outXmlFile4Others = "/tmp/elsevier_train_others.xml";
		
		List<String> idxFiles = new ArrayList<String>(2);
		idxFiles.add(homeDir + "/ner_nif/elsevier/gs/elsevier_1to6_idx.xml");
		idxFiles.add(homeDir + "/ner_nif/elsevier/gs/elsevier78_idx_gs.xml");
		
		Set<String> neTypeSet = new HashSet<String>();
		neTypeSet.add("antibody");
		CharSetEncoding csEncoding = CharSetEncoding.UTF8;
		prepTrainingDataSet(idxFiles, outXmlFile, neTypeSet, csEncoding);
		
		neTypeSet.clear();
		String[] neTypes = new String[] {"vendor", "clonality",  "source_organism", "target", "catnum", "target_organism", "cloneid"};
		for (String neType : neTypes) {
			neTypeSet.add(neType);
		}
		prepTrainingDataSet(idxFiles, outXmlFile4Others, neTypeSet, csEncoding);
	}

	/**
	 * Builds a set from one file with resource as the only entity type, through the variant that
	 * has no antibody rule.
	 */
	static void prepResourceTrainDataset1() throws Exception {
		final String homeDir = System.getProperty("user.home");		
		final String outXmlFile = "/tmp/elsevier_train_resources.xml";		
				
		List<String> idxFiles = new ArrayList<String>(2);
		idxFiles.add(homeDir + "/ner_nif/elsevier/gs/elsevier_1to6_idx_resource.xml");
		
		Set<String> neTypeSet = new HashSet<String>();
		neTypeSet.add("resource");
		CharSetEncoding csEncoding = CharSetEncoding.UTF8;
		prepTrainingDataSet4Resource(idxFiles, outXmlFile, neTypeSet, csEncoding);		
	}
	
	
	
	
	/**
	 * Builds an antibody set from two UTF-8 index files.
	 */
	static void prepTrDataSet2() throws Exception {
		final String homeDir = System.getProperty("user.home");		
		final String outXmlFile = "/tmp/elsevier_train.xml";
		
		List<String> idxFiles = new ArrayList<String>(2);
		idxFiles.add(homeDir + "/ner_nif/elsevier_idx_utf8.xml");
		idxFiles.add(homeDir + "/ner_nif/elsevier78_idx_utf8.xml");
		
		Set<String> neTypeSet = new HashSet<String>();
		neTypeSet.add("antibody");
		
		prepTrainingDataSet(idxFiles, outXmlFile, neTypeSet, CharSetEncoding.UTF8);
	}
	
	/**
	 * Builds a set from six attribute types; unlike the batch methods, this list has no cloneid.
	 */
	static void prepTrDataSet3() throws Exception {
		final String homeDir = System.getProperty("user.home");		
		final String outXmlFile = "/tmp/elsevier_train_others.xml";
		
		List<String> idxFiles = new ArrayList<String>(2);
		idxFiles.add(homeDir + "/ner_nif/elsevier_idx_utf8.xml");
		idxFiles.add(homeDir + "/ner_nif/elsevier78_idx_utf8.xml");
		
		Set<String> neTypeSet = new HashSet<String>();
		String[] neTypes = new String[] {"vendor", "clonality",  "source_organism", "target", "catnum", "target_organism"};
		for (String neType : neTypes) {
			neTypeSet.add(neType);
		}
		
		prepTrainingDataSet(idxFiles, outXmlFile, neTypeSet, CharSetEncoding.UTF8);
	}

	
	/**
	 * Builds an antibody set over three files, so the third file's documents are shifted by 2000.
	 */
	static void prepTrDataSet4() throws Exception {
		final String homeDir = System.getProperty("user.home");		
		final String outXmlFile = "/tmp/elsevier_train.xml";
		
		List<String> idxFiles = new ArrayList<String>(2);
		idxFiles.add(homeDir + "/ner_nif/elsevier_idx_utf8.xml");
		idxFiles.add(homeDir + "/ner_nif/elsevier78_idx_utf8.xml");
		idxFiles.add(homeDir + "/ner_nif/elsevier10_idx_ner_lt_corrected.xml");
		
		Set<String> neTypeSet = new HashSet<String>();
		neTypeSet.add("antibody");
		
		prepTrainingDataSet(idxFiles, outXmlFile, neTypeSet, CharSetEncoding.UTF8);
	}

	
	
	/**
	 * Builds an antibody set over four files with offsets 0, 1000, 2000 and 3000.
	 */
	static void prepTrDataSet5() throws Exception {
		final String homeDir = System.getProperty("user.home");		
		final String outXmlFile = "/tmp/elsevier_train.xml";
		
		List<String> idxFiles = new ArrayList<String>(2);
		idxFiles.add(homeDir + "/ner_nif/training_Oct_2013/elsevier_idx_utf8.xml");
		idxFiles.add(homeDir + "/ner_nif/training_Oct_2013/elsevier78_idx_utf8.xml");
		idxFiles.add(homeDir + "/ner_nif/training_Oct_2013/elsevier10_idx_ner_lt_corrected.xml");
		idxFiles.add(homeDir + "/ner_nif/training_Oct_2013/antibody_lit_antibodies_with_catnums.xml");
		
		Set<String> neTypeSet = new HashSet<String>();
		neTypeSet.add("antibody");
		
		prepTrainingDataSet(idxFiles, outXmlFile, neTypeSet, CharSetEncoding.UTF8);
	}

	
	/**
	 * Builds a set from the same four files for seven attribute types, cloneid included.
	 */
	static void prepTrDataSet6() throws Exception {
		final String homeDir = System.getProperty("user.home");		
		final String outXmlFile = "/tmp/elsevier_train_others.xml";
		
		List<String> idxFiles = new ArrayList<String>(2);
		idxFiles.add(homeDir + "/ner_nif/training_Oct_2013/elsevier_idx_utf8.xml");
		idxFiles.add(homeDir + "/ner_nif/training_Oct_2013/elsevier78_idx_utf8.xml");
		idxFiles.add(homeDir + "/ner_nif/training_Oct_2013/elsevier10_idx_ner_lt_corrected.xml");
		idxFiles.add(homeDir + "/ner_nif/training_Oct_2013/antibody_lit_antibodies_with_catnums.xml");
		
		Set<String> neTypeSet = new HashSet<String>();
		String[] neTypes = new String[] {"vendor", "catnum", "clonality", "cloneid", "source_organism", "target", "target_organism"};
		for (String neType : neTypes) {
			neTypeSet.add(neType);
		}
		
		prepTrainingDataSet(idxFiles, outXmlFile, neTypeSet, CharSetEncoding.UTF8);
	}

	
	/**
	 * Extends an antibody training file with gold sentences marked incorrect; the training file
	 * must already exist, as made by one of the methods above.
	 */
	static void augmentTrDataSet1() throws Exception {
		final String homeDir = System.getProperty("user.home");
		final String trXmlFile = "/tmp/elsevier_train.xml";		
		final String gsIdxXmlFile = homeDir + "/ner_nif/incr_training/elsevier10_idx_ner_lt.xml";
		final String outXmlFile = "/tmp/elsevier_train_incr.xml";
		
		augmentTrainingDataSet(trXmlFile, gsIdxXmlFile, outXmlFile);
	}

	/**
	 * Runs only the resource set preparation; the other drivers must be called here to be used.
	 */
	public static void main(String[] args) throws Exception {		
		prepResourceTrainDataset1();
	}

}
