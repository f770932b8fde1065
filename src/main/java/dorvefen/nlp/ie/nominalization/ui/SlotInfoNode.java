/*
 * Carries one extracted slot together with its document and sentence indices, sentence text and
 * parse tree, so a tree node can hold it and the popup menu can pass it on.
 */
package dorvefen.nlp.ie.nominalization.ui;

import dorvefen.nlp.common.index.SlotInfo;

public class SlotInfoNode
{
	SlotInfo si;
	int docIdx;
	int sentenceIdx;
	String sentence;
	String parseTree;
	String label; // for a JList or JTree based on this SlotInfo node
	public SlotInfoNode(int docIdx, int sentenceIdx, SlotInfo si, String parseTree, String sentence)
	{
		this.si = si;
		this.docIdx = docIdx;
		this.sentenceIdx = sentenceIdx;
		this.sentence = sentence;
		this.parseTree = parseTree;
		// The tree shows this text through toString: the slot value followed by its getGfType
		// result in brackets.
		label = si.getValue() + " ["+ si.getGfType() + "]";
		
	}

	public String toString()
	{
		return label;
	}
	
	public SlotInfo getSi()
	{
		return si;
	}

	public int getDocIdx()
	{
		return docIdx;
	}

	public int getSentenceIdx()
	{
		return sentenceIdx;
	}

	public String getSentence()
	{
		return sentence;
	}

	public String getParseTree()
	{
		return parseTree;
	}
}
