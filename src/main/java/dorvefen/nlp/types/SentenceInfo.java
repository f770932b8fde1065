/*
 * Mutable record for one sentence. It holds the sentence index and text, the parse-tree index and
 * text, the parser output and XML abstract file names, the abstract index, the place index and
 * predicate, and a title-sentence flag. The document index is fixed at construction because it has
 * no setter.
 */
package dorvefen.nlp.types;

public class SentenceInfo {
	protected int sentenceIdx;
	/**
	 * These four fields have package access, so other classes in this package can read and write
	 * them directly as well as through the accessors.
	 */
	int ptIdx;
	String ptText;
	String sentence;
	String parsedOutFile;
	String xmlAbstractFile;
	/**
	 * Fields that are never set keep Java's defaults: 0 for ints, false for titleSentence and null
	 * for strings.
	 */
	protected int abstractIndex;	
	protected int docIdx;
	protected boolean titleSentence;
	protected int placeIdx;
	protected String predicate;
	
	public SentenceInfo(int docIdx) {
		this.docIdx = docIdx;
	}
	
	public int getAbstractIndex() {
		return abstractIndex;
	}
	public String getParsedOutFile() {
		return parsedOutFile;
	}
	public int getPtIdx() {
		return ptIdx;
	}
	public String getPtText() {
		return ptText;
	}
	public String getSentence() {
		return sentence;
	}
	public int getSentenceIdx() {
		return sentenceIdx;
	}
	public String getXmlAbstractFile() {
		return xmlAbstractFile;
	}
	public void setAbstractIndex(int abstractIndex) {
		this.abstractIndex = abstractIndex;
	}
	public void setParsedOutFile(String parsedOutFile) {
		this.parsedOutFile = parsedOutFile;
	}
	public void setPtIdx(int ptIdx) {
		this.ptIdx = ptIdx;
	}
	public void setPtText(String ptText) {
		this.ptText = ptText;
	}
	public void setSentence(String sentence) {
		this.sentence = sentence;
	}
	public void setSentenceIdx(int sentenceIdx) {
		this.sentenceIdx = sentenceIdx;
	}
	public void setXmlAbstractFile(String xmlAbstractFile) {
		this.xmlAbstractFile = xmlAbstractFile;
	}


	/**
	 * @return the docIdx
	 */
	public int getDocIdx() {
		return docIdx;
	}


	/**
	 * @return the titleSentence
	 */
	public boolean isTitleSentence() {
		return titleSentence;
	}


	/**
	 * @param titleSentence the titleSentence to set
	 */
	public void setTitleSentence(boolean titleSentence) {
		this.titleSentence = titleSentence;
	}

	/**
	 * @return the placeIdx
	 */
	public int getPlaceIdx() {
		return placeIdx;
	}

	/**
	 * @param placeIdx the placeIdx to set
	 */
	public void setPlaceIdx(int placeIdx) {
		this.placeIdx = placeIdx;
	}
	
	public void setPredicate(String predicate) {
		this.predicate = predicate;
	}
	
	public String getPredicate() {
		return predicate;
	}

}
