/*
 * Value holder that pairs a document id with a name and a modification date, all set in the
 * constructor and read through getters.
 */
package dorvefen.nlp.types;

import java.util.Date;

public class ConstDocInfo
{
	private int docId;
	private String name;
	private Date modDate;
	
	public ConstDocInfo(int docId, String name, Date modDate)
	{
		this.docId = docId;
		this.name = name;
		this.modDate = modDate;
	}

	
	public int getDocId()
	{
		return docId;
	}

	
	public String getName()
	{
		return name;
	}

	
	public Date getModDate()
	{
		return modDate;
	}
	
	
}
