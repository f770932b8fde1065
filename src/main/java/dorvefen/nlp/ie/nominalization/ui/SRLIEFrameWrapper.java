/*
 * Holds one semantic-role-labelled frame of a sentence with its labels. Once put runs, it also
 * groups the sentence's named entities under every label whose span encloses them, and TreeView
 * reads these groups to build entity leaves.
 */
package dorvefen.nlp.ie.nominalization.ui;

import dorvefen.nlp.common.index.LabelInfo;
import dorvefen.nlp.common.index.NEInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SRLIEFrameWrapper extends Wrapper
{
	protected List<LabelInfo> labels;
	protected String frame;
	protected List<NEInfo> neiList; // to keep the original order outputted by the extractor
	protected Map<LabelInfo, List<NEInfo>> label2neiListMap; // this could contain nested elements 
	
	public SRLIEFrameWrapper(int sentenceIdx, int docIdx, String sentence, String frame,
			List<LabelInfo> labels, String parseTree)
	{
		super(docIdx, sentenceIdx, sentence, parseTree);
		this.frame = frame;
		this.labels = labels;
	}
	
	public String getFrame()
	{
		return frame;
	}
	
	public List<LabelInfo> getLabels()
	{
		return labels;
	}
	
	/**
	 * Rebuilds the map on each call. An entity goes under every enclosing label: with label A
	 * spanning 2-8 and label B spanning 4-6, an entity at 4-5 lands in both lists. An entity that
	 * fits no label stays only in neiList. getNamedEntities returns null for a label with no
	 * entities.
	 */
	public void put(List<NEInfo> neiList)
	{
		this.neiList = neiList;
		label2neiListMap = new HashMap<LabelInfo, List<NEInfo>>(5);
		for (NEInfo nei: neiList)
		{
			int neiStartIdx = nei.getStartIdx();
			int neiEndIdx = nei.getEndIdx();
			for (LabelInfo li: labels)
			{
				if (li.getStartIdx() <= neiStartIdx && li.getEndIdx() >= neiEndIdx)
				{
					List<NEInfo> list = label2neiListMap.get(li);
					if (list == null)
					{
						list = new ArrayList<NEInfo>(1);
						label2neiListMap.put(li, list);
					}
					list.add(nei);
				}
			}
		}
	}
	public boolean hasNamedEntities()
	{
		return (label2neiListMap != null) && (! label2neiListMap.isEmpty());
	}
	
	public List<NEInfo> getNamedEntities(LabelInfo li)
	{
		return label2neiListMap.get(li);
	}
	
	public List<NEInfo> getNeiList()
	{
		return neiList;
	}
}
