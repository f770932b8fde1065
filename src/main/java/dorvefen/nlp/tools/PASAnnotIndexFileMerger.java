/*
 * Merges two sentence-index XML files into one output file, in a mode that main picks from the -c
 * option. In bioprop mode the second file's documents are renumbered to follow the first file's
 * largest document index and then appended. In schizo mode documents are paired by document index
 * through DocAndSentenceLocator. Sentences that a first-file document lacks are copied from its
 * partner, and second-file documents with no partner are appended, with sentences and documents
 * then sorted by index. Both modes load the first file, change it in memory and save it with a
 * creator comment.
 */
package dorvefen.nlp.tools;

import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.util.cli.CLIUtils;
import dorvefen.util.Assertion;
import dorvefen.util.GenUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Comment;

public class PASAnnotIndexFileMerger {

	/**
	 * The first file is the base whose documents are kept and extended, while the second only
	 * supplies added documents or sentences.
	 */
	private String firstSrcIndexXmlFile;
	private String secondSrcIndexXmlFile;

	public PASAnnotIndexFileMerger(String firstSrcIndexXmlFile,
			String secondSrcIndexXmlFile) {
		super();

		this.firstSrcIndexXmlFile = firstSrcIndexXmlFile;
		this.secondSrcIndexXmlFile = secondSrcIndexXmlFile;
	}

	/**
	 * The second index XML file contains a document set with all new doc idx values
	 * and will be appended to the ones in the first and saved as the destIndexXmlFile.
	 * @param destIndexXmlFile
	 * @throws Exception
	 */
	public void mergeBioProp(String destIndexXmlFile) throws Exception {

		FileInfo fi = new FileInfo(this.firstSrcIndexXmlFile);

		// Starting at -1 makes renumbering begin at 0 when the first file is empty. Example:
		// first-file indices 0, 3 and 7 give 7, so the second file's documents become 8, 9 and 10
		// in file order.
		int largestDocIdx = -1;

		for (DocumentInfo di : fi.getDiList()) {
			if (di.getDocIdx() > largestDocIdx)
				largestDocIdx = di.getDocIdx();
		}

		FileInfo secFI = new FileInfo(this.secondSrcIndexXmlFile);
		System.out.println("sec DiList size:" + secFI.getDiList().size());
		int idx = largestDocIdx + 1;
		// The second file's own indices are overwritten, so its documents cannot collide with the
		// first file's even when both used the same numbers.
		for (DocumentInfo secDI : secFI.getDiList()) {
			secDI.setDocIdx(idx);
			fi.getDiList().add(secDI);
			idx++;
		}

		fi.saveAsXML(destIndexXmlFile,
				new Comment(GenUtils.prepCreatorComment(PASAnnotIndexFileMerger.class
						.getName())));
	}

	/**
	 * Doc set in second index xml file are looked-up by doc idx and appended and 
	 * merged/matched in document in the first index xml file. The results are saved
	 * as the destIndexXmlFile.
	 * 
	 * @param destIndexXmlFile
	 * @throws Exception
	 */
	public void mergeSchizo(String destIndexXmlFile) throws Exception {

		FileInfo fi = new FileInfo(this.firstSrcIndexXmlFile);

		DocAndSentenceLocator locator = new DocAndSentenceLocator(
				this.secondSrcIndexXmlFile);

		Set<Integer> commonDocIdxSet = new HashSet<Integer>();

		// First-file documents with no partner of the same index in the second file stay
		// unchanged.
		for (DocumentInfo firstDi : fi.getDiList()) {
			DocumentInfo secDi = locator.get(firstDi.getDocIdx());
			if (secDi != null) {
				List<SentenceInfo> beMerged = find2BeMerged(firstDi, secDi);
				// The index is recorded even when nothing is merged, so that the partner is not
				// appended again below as a new document.
				commonDocIdxSet.add(firstDi.getDocIdx());
				if (!beMerged.isEmpty()) {
					firstDi.getSiList().addAll(beMerged);
					// Sorting after the additions puts each document's sentences back in ascending
					// sentence-index order.
					Collections.sort(firstDi.getSiList(),
							new Comparator<SentenceInfo>() {
						@Override
						public int compare(SentenceInfo o1,
								SentenceInfo o2) {
							return o1.getSentIdx() - o2.getSentIdx();
						}
					});
				}
			}
		}
		
		// Every second-file document not in commonDocIdxSet is appended.
		List<DocumentInfo> newDIList = locator.getNewDIList(commonDocIdxSet);
		// Appended documents land at the end of the list, so the sort below restores ascending
		// document-index order over the whole merged list.
		fi.getDiList().addAll(newDIList);
		Collections.sort(fi.getDiList(),
				new Comparator<DocumentInfo>() {
			@Override
			public int compare(DocumentInfo o1,
					DocumentInfo o2) {
				return o1.getDocIdx() - o2.getDocIdx();
			}
		});

		fi.saveAsXML(destIndexXmlFile,
			new Comment(GenUtils.prepCreatorComment(PASAnnotIndexFileMerger.class
					.getName())));

	}

	/**
	 * Returns the second document's sentences whose index is absent from the first document, kept
	 * in the second document's order, using a nested scan. Example: if the first holds 0, 1, 2 and
	 * the second holds 1, 3, the result is [3]. Both documents must share one document index.
	 */
	protected List<SentenceInfo> find2BeMerged(DocumentInfo firstDi,
			DocumentInfo secDi) {

		Assertion.assertTrue(firstDi.getDocIdx() == secDi.getDocIdx());

		List<SentenceInfo> toBeAdded = new ArrayList<SentenceInfo>(10);

		for (SentenceInfo secSi : secDi.getSiList()) {
			boolean found = false;
			for (SentenceInfo si : firstDi.getSiList()) {
				if (si.getSentIdx() == secSi.getSentIdx()) {
					found = true;
					break;
				}
			}
			
			if (!found)
				toBeAdded.add(secSi);
		}

		return toBeAdded;
	}

	/**
	 * Loads an index file once and keeps its documents both in file order and in a map keyed by
	 * document index. With a duplicate index, the map holds the last such document while the list
	 * keeps all of them.
	 */
	public static class DocAndSentenceLocator {

		Map<Integer, DocumentInfo> diMap;
		List<DocumentInfo> diList;

		public DocAndSentenceLocator(String indexXmlFile) throws Exception {

			this.diMap = new HashMap<Integer, DocumentInfo>();
			FileInfo fi = new FileInfo(indexXmlFile);
			diList = fi.getDiList();

			for (DocumentInfo di : diList) {
				diMap.put(di.getDocIdx(), di);
			}
		}

		public DocumentInfo get(int docIdx) {
			return this.diMap.get(docIdx);
		}

		/**
		 * Scans in file order and returns the first document whose index is at least docIdx
		 * (inclusive) or above it, or null if there is none. That document has the smallest such
		 * index only if the list is sorted.
		 */
		public DocumentInfo getFirstGreaterThan(int docIdx, boolean inclusive) {
			for (DocumentInfo di : diList) {
				if (inclusive) {
					if (di.getDocIdx() >= docIdx) {
						return di;
					}
				}
				else {
					if (di.getDocIdx() > docIdx) {
						return di;
					}
				}
			}
			
			return null;
		}

		public List<DocumentInfo> getNewDIList(Set<Integer> commonDocIdxSet) {
			List<DocumentInfo> toBeAdded = new ArrayList<DocumentInfo>();
			
			for (DocumentInfo di : this.diList) {
				if (!commonDocIdxSet.contains(di.getDocIdx())) {
					toBeAdded.add(di);
				}
			}
			
			return toBeAdded;
		}
	}

	private static String usageText = "Usage: PASAnnotIndexFileMerger -c <cmd> "
		+ " -f <first-index-xml-file> -s <second-index-xml-file> -o <merged-out-file>\n"
		+ "where\n" + "\t-c <schizo|bioprop>\n";

	@SuppressWarnings("static-access")
	public static void main(String[] args) throws Exception {

		CLIUtils cu = new CLIUtils(usageText);

		if (args.length == 0)
			cu.usage();

		int i = 0;

		String cmd = null;
		String firstSrcIndexXmlFile = null;
		String secondSrcIndexXmlFile = null;
		String mergedOutFile = null;

		// Each recognized flag also consumes the value after it, while any other argument is
		// skipped on its own.
		while (i < args.length) {
			if (args[i].equals("-c")) {
				cmd = cu.getArgValue(i + 1, args);
				i += 2;
			} else if (args[i].equals("-f")) {
				firstSrcIndexXmlFile = cu.getArgValue(i + 1, args);
				i += 2;
			} else if (args[i].equals("-s")) {
				secondSrcIndexXmlFile = cu.getArgValue(i + 1, args);
				i += 2;
			} else if (args[i].equals("-o")) {
				mergedOutFile = cu.getArgValue(i + 1, args);
				i += 2;
			}
			else {
				i += 1;
			}
		}

		if (cmd == null || mergedOutFile == null
				|| firstSrcIndexXmlFile == null || secondSrcIndexXmlFile == null)
			cu.usage();

		PASAnnotIndexFileMerger merger = new PASAnnotIndexFileMerger(
				firstSrcIndexXmlFile, secondSrcIndexXmlFile);

		// Any command other than schizo or bioprop writes nothing.
		if (cmd.equals("schizo")) {
			merger.mergeSchizo(mergedOutFile);
		} else if (cmd.equals("bioprop")) {
			merger.mergeBioProp(mergedOutFile);
		}
	}

}
