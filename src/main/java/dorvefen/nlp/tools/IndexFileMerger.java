/*
 * Copies annotations from a first index XML file into a second one. Every sentence of the first
 * file that has a "label" child, or whose document has a "co-ref" child, is matched by document
 * index against the second file's documents. A missing document is inserted at the position
 * FileInfo reports, a missing sentence is added, an existing sentence has its annotations merged,
 * and coreferences are merged per document. Each change is kept as a ChangeRec, then printed and
 * tallied by type, and the result is written next to the second file with ".merged" appended
 * rather than over it. The three-argument constructor must load both files before merge runs.
 */
package dorvefen.nlp.tools;

import dorvefen.nlp.common.index.CorefInfo;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.fn.xml.SentenceElementIterator;
import dorvefen.nlp.util.cli.CLIUtils;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.jdom.Element;

/**
 * 
 * Adds the annotations of the first index file that are missing in the second
 * index file to the second one and writes out the resultant index file.
 * 
 */
public class IndexFileMerger {
 protected SentenceElementIterator firstDocIter;
 protected String firstIndexXmlFile;
 protected String secondIndexXmlFile;
 protected Properties props;
 protected Element secondRoot;

 public static final String usageTxt = "Usage: IndexFileMerger -first <index-file> -second <index-file>\n\n" +
	"Merges the annotations missing in the second index file from the first index file\n" +
	"-first <index-file> path to an index XML file\n" +
	"-second <index-file> path to the second index XML file to merge annotations\n" +
	"Both index XML files are assumed to be mostly different in annotations and their\n" +
	"documents are comparable.\n";
 

 /**
  * This constructor only records the two paths and leaves firstDocIter and secondRoot null, so
  * merge() needs the three-argument form, which parses both files.
  */
 public IndexFileMerger(String firstIndexXmlFile, String secondIndexXmlFile){
	 this.firstIndexXmlFile = firstIndexXmlFile;
	 this.secondIndexXmlFile = secondIndexXmlFile;
 }

 public IndexFileMerger(String firstIndexXmlFile, String secondIndexXmlFile, Properties props) throws Exception{
	 this.firstIndexXmlFile = firstIndexXmlFile;
	 this.secondIndexXmlFile = secondIndexXmlFile;
	 this.props = props;
	 Element rootElem = GenUtils.loadXML(firstIndexXmlFile);
	 firstDocIter = new SentenceElementIterator(rootElem);
	 
	 secondRoot = GenUtils.loadXML(secondIndexXmlFile);
 }

 public void merge() throws Exception{
	 // The second file's documents are rebuilt from its "file" element and become the merge
	 // target. Because secondRoot is dropped right afterwards, merge can run only once per
	 // instance.
	 FileInfo fi = new FileInfo( secondRoot.getChild("file"), true);
	 
	 secondRoot = null; // we no longer need to keep this in memory
	 int count = 0;
	 List<ChangeRec> crList = new ArrayList<ChangeRec>();
	 while (firstDocIter.hasNext()) {
		Element firstStEl = firstDocIter.nextStElem();
		
		// Coreferences live on the document element, the sentence's parent, so a sentence without
		// labels is still processed when its document carries coreferences.
		boolean hasCoref = firstStEl.getParentElement().getChild("co-ref") != null;
		if (firstStEl.getChild("label") == null && !hasCoref)
			continue;
		
		SentenceInfo firstSI = new  SentenceInfo(firstStEl);
		DocumentInfo secDI = fi.getDocument(firstSI.getDocIdx());
		
		DocumentInfo firstDI = null;
		// The first file's document is parsed only when it has coreferences, and firstDI is used
		// only under hasCoref. The coreference merge is tried again for every qualifying sentence
		// of the same document, and a record is added only when mergeCoreferences returns true.
		if (hasCoref) firstDI = DocumentInfo.fromXML(firstStEl.getParentElement(), true);
		
		if (secDI == null){
			// add this document (along with the sentence) as a new document and proceed
			// find the location where you need to add document and add a new document with docIdx
			
			int locIdx = fi.findLocation2InsertAt(firstSI.getDocIdx());
			// findLocation2InsertAt picks the position for the new docIdx among the existing
			// documents; -1 is treated as a broken invariant and stops the merge.
			Assertion.assertTrue(locIdx != -1); // we should find a valid point to insert the doc.
			DocumentInfo di = new DocumentInfo();
			di.setDocIdx(firstSI.getDocIdx());
			fi.addDocumentAt(locIdx, di);
			// A fresh SentenceInfo is built from the first file's element for adding, so the
			// object placed in the second file's tree is separate from firstSI.
			SentenceInfo si2Add = SentenceInfo.fromXML(firstSI.getStElem());
			di.addSentenceInfo(si2Add, di.getDocIdx());
			crList.add(ChangeRec.newDocAndSentenceAddRec(firstSI.getDocIdx(), si2Add));
			
			// merge coreferences:
			if (hasCoref && di.mergeCoreferences(firstDI))
				crList.add(ChangeRec.newMergeCorefRec(firstDI.getDocIdx(), firstDI));
			
		} else {
			// merge annotations from firstSI into secDI:
			SentenceInfo si2Add = SentenceInfo.fromXML(firstSI.getStElem());
			// A matching sentence gets its annotations merged, and a record is kept only when
			// mergeSentenceAnnotations reports a change, so a sentence that already has them
			// leaves no record.
			SentenceInfo si = secDI.getMatchingSentence(si2Add);
			if (si != null){
				boolean merged = si.mergeSentenceAnnotations(si2Add);
				if ( merged ) crList.add(ChangeRec.newMergeSentenceRec(firstSI.getDocIdx(), si2Add));
			} else {
				secDI.addSentenceInfo(si2Add, firstSI.getDocIdx());
				crList.add(ChangeRec.newSentenceAddRec(firstSI.getDocIdx(), si2Add));
			}
			
			// merge coreferences
			if (hasCoref && secDI.mergeCoreferences(firstDI))
				crList.add(ChangeRec.newMergeCorefRec(firstSI.getDocIdx(), firstDI));
		}
		
		count++;
	 }
	 
	 Iterator<ChangeRec> it = crList.iterator();
	 while (it.hasNext()){
		 ChangeRec cr = it.next();
		 System.out.println(cr.toString());
	 }
	 
	 
	 showMergeSummary(crList);
	 // The output name is the second path plus ".merged"; for example, "doc.xml" becomes
	 // "doc.xml.merged".
	 String mergeFile = secondIndexXmlFile+".merged";
	 fi.saveAsXML(mergeFile);
	 System.out.println("Merged\n1) "+firstIndexXmlFile+"\n2) "+secondIndexXmlFile+"\nto \n"+mergeFile);
 }
	
 protected void showMergeSummary(List<ChangeRec> crList){
	// A document inserted for a sentence is recorded once as NEW_DOC and not also as NEW_SENT, so
	// "New Sentence Count" counts only sentences added to documents that already existed.
	int newDocCount =0, newSentCount =0, mergeSentCount=0, mergeCorefCount=0;
 	Iterator<ChangeRec> it = crList.iterator();
 	while (it.hasNext()){
 		ChangeRec cr = it.next();
 		switch (cr.type){
 		case ChangeRec.NEW_DOC: newDocCount++; break;
 		case ChangeRec.MERGE_COREF: mergeCorefCount++; break;
 		case ChangeRec.NEW_SENT: newSentCount++; break;
 		case ChangeRec.MERGE_SENT: mergeSentCount++; break;
 		}
 	}
 	System.out.println("=======================================");
 	System.out.println("New Doc Count: "+newDocCount+"\n"+"New Sentence Count: "+newSentCount+"\n"+"Merge sentence count: "+mergeSentCount+"\n"+"Merge coreference count: "+mergeCorefCount);
 }
 
 /**
  * Describes one change made during a merge: msg is the printable text, and type is one of the
  * four constants that showMergeSummary counts.
  */
 public static class ChangeRec {
	 String msg;
	 int type;
	 static final int NEW_DOC = 1;
	 static final int MERGE_COREF = 2;
	 static final int NEW_SENT = 3;
	 static final int MERGE_SENT = 4;
	 
	 public ChangeRec(String msg, int type) { this.msg = msg; this.type = type; }
	 
	 public String toString(){
		 StringBuffer buf = new StringBuffer();
		 buf.append("ChangeRec::[");
		 buf.append(msg).append(']');
		 return buf.toString();
	 }
	 
	 public static ChangeRec newDocAndSentenceAddRec(int docIdx, SentenceInfo si){
		 String msg = "added new document and sentence (docIdx:"+docIdx+") \n"+si.toString();
		 return new ChangeRec(msg, NEW_DOC);
	 }
	 
	 /**
	  * Lists every coreference of the first file's document, not only those that mergeCoreferences
	  * actually added.
	  */
	 public static ChangeRec newMergeCorefRec(int docIdx, DocumentInfo di){
		 StringBuffer buf = new StringBuffer(200);
		 buf.append("merged coreferences (docIdx:").append(docIdx).append(")\n");
		 for (CorefInfo ci: di.getCorefList())
			 buf.append(ci.toString()).append("\n");
		 return new ChangeRec(buf.toString(), MERGE_COREF);
	 }
	 
	 public static ChangeRec newSentenceAddRec(int docIdx, SentenceInfo si){
		 String msg = "added new sentence (docIdx:"+docIdx+") \n"+si.toString();
		 return new ChangeRec(msg, NEW_SENT);
	 }
	 
	 public static ChangeRec newMergeSentenceRec(int docIdx, SentenceInfo si){
		 StringBuffer buf = new StringBuffer(200);
		 buf.append("merged sentence (docIdx:").append(docIdx).append(")\n");
		 buf.append(si.toString());
		 return new ChangeRec(buf.toString(), MERGE_SENT);
	 }
 } // end of ChangeRec class
 
	
 public static void cli(String [] args) throws Exception {
	    CLIUtils cu = new CLIUtils(usageTxt);
	    int i=0;
	    if (args.length == 0)
	    	cu.usage();
	    
	    String firstIndexXmlFile = null;
	    String secondIndexXmlFile = null;
	    
	    // Flags may appear in any order; an unrecognised argument is skipped one position at a
	    // time, and a repeated flag keeps its last value.
	    while (i < args.length) {
	      if (args[i].equals("-first")) {
	    	firstIndexXmlFile = cu.getArgValue(i+1, args);
	        i += 2; continue;
	      }
	      if (args[i].equals("-second")) {
	    	secondIndexXmlFile = cu.getArgValue(i+1, args);
	        i += 2; continue;
	      }
	      i++;
	    }
	    
	    if (firstIndexXmlFile == null || secondIndexXmlFile == null)
	    	cu.usage();
	    
	    IndexFileMerger merger = new IndexFileMerger(firstIndexXmlFile, secondIndexXmlFile, new Properties());
	    merger.merge();
 }
 
 /**
  * Runs a merge on two fixed files in a directory resolved through FileUtils.adjustPath, producing
  * orig_finished_doc_1_hand_index_1.xml.merged beside them.
  */
 public static void testDriver() throws Exception{
	String rootDir = FileUtils.adjustPath("${home}/dev/java/qametasearch/runs/common");
	String firstIndexXmlFile = rootDir+"/doc_1_hand_index.xml";
	String secondIndexXmlFile = rootDir+"/orig_finished_doc_1_hand_index_1.xml";
	Properties props = new Properties();
  IndexFileMerger merger = new IndexFileMerger(firstIndexXmlFile, secondIndexXmlFile, props);
	merger.merge();
 }
	
 public static void main(String [] args) throws Exception {
  cli(args);
 }
}
