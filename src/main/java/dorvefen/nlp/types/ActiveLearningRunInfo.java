/*
 * Holds one active-learning run record: its own id, a run-info id, an identifier, and an ordered
 * list of the ids passed to addSelectedInstance4Label, which can be stored as and rebuilt from a
 * comma-separated string.
 */
package dorvefen.nlp.types;

import dorvefen.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

public class ActiveLearningRunInfo
{
	private int id;
	private int runInfoId;
	private String identifier;
	private List<Integer> selected4LabelingList = new ArrayList<Integer>(5);
	
	public ActiveLearningRunInfo(int id, int runInfoId, String identifier)
	{
		this.id = id;
		this.runInfoId = runInfoId;
		this.identifier = identifier;
	}
	
	public void addSelectedInstance4Label(int fvId)
	{
		selected4LabelingList.add(fvId);
	}

	public int getId()
	{
		return id;
	}
	
	
	public int getRunInfoId()
	{
		return runInfoId;
	}

	
	public String getIdentifier()
	{
		return identifier;
	}

	
	public List<Integer> getSelected4LabelingList()
	{
		return selected4LabelingList;
	}
	
	
	/**
	 * Rebuilds the list from the format written by getSelected4LabelingListAsString, replacing any
	 * previous contents; "3,7,12" gives [3, 7, 12], and an empty string gives an empty list
	 * instead of a single empty token.
	 */
	public void setSelected4Labelings(String sel4Labeling)
	{
		String toks[] = sel4Labeling.isEmpty() ? new String[0] : sel4Labeling.split(",");
		selected4LabelingList.clear();
		for (String tok: toks)
		{
			selected4LabelingList.add(NumberUtils.getInt(tok));
		}
	}

	public String getSelected4LabelingListAsString()
	{
		if (selected4LabelingList.isEmpty())
		{
			return "";
		}
		
		StringBuilder sb = new StringBuilder(300);
		for (Integer fvId: selected4LabelingList)
		{
			sb.append(fvId).append(',');
		}
		String s = sb.toString();
		// Removes the trailing comma the loop leaves behind, so "3,7,12," becomes "3,7,12".
		s = s.substring(0, s.length() -1);
		return s;
	}
}
