package dorvefen.nlp.common;

import dorvefen.nlp.morph.TermMorphRecord;

/**
 * A terminal word in a clause structure.
 * A helper entity object.
 */
public class VerbRecord
{
	/**
	 * Termlinal words morphological (and other) characteristics.
	 */
	TermMorphRecord tmr;

	public VerbRecord()
	{
	}

	/**
	 * The TermMorphRecord gives the word's features, and the node is the VP constituent label
	 * node.
	 */
	public VerbRecord(TermMorphRecord tmr, Node node)
	{
		this.tmr = tmr;
		// Assigns the field declared at the end of the class.
		verbNode = node;
	}

	public TermMorphRecord getTmr()
	{
		return tmr;
	}

	public void setTmr(TermMorphRecord tmr)
	{
		this.tmr = tmr;
	}

	public Node getVerbNode()
	{
		return verbNode;
	}

	public void setVerbNode(Node verbNode)
	{
		this.verbNode = verbNode;
	}

	/**
	 * The constituent label node for the VP.
	 */
	Node verbNode;
}
