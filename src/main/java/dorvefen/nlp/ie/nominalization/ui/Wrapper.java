/*
 * Abstract base holding the sentence text, its document and sentence indices, and its parse tree
 * for each extracted frame. TreeView groups wrappers by exact equality of this sentence text.
 */
package dorvefen.nlp.ie.nominalization.ui;

public abstract class Wrapper
{
	protected int sentenceIdx;
	protected int docIdx;
	protected String sentence;
	protected String parseTree;
	
	public Wrapper(int docIdx, int sentenceIdx, String sentence, String parseTree)
	{
		this.docIdx = docIdx;
		this.sentenceIdx = sentenceIdx;
		this.sentence = sentence;
		this.parseTree = parseTree;
	}
	
	public int getSentenceIdx()
	{
		return sentenceIdx;
	}

	public String getSentence()
	{
		return sentence;
	}

	public int getDocIdx()
	{
		return docIdx;
	}

	public String getParseTree()
	{
		return parseTree;
	}
}
