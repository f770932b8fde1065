/*
 * Pairs a WordNet synset entry with its hypernym chain, stored as levels in allParents, and with
 * meronyms grouped by level. Index 0 of allParents stands for the synset's own level, so every
 * ancestor query starts at index 1. Those queries need allParents set by the constructor or
 * setter.
 */
package dorvefen.nlp.wn;

import danbikel.wordnet.WNDataEntry;
import danbikel.wordnet.WNWord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WNWordInfo {
	protected WNDataEntry entry;
	// the chained hypernym path from this synset towards the root
	protected WNDataEntry[][] allParents;
	protected Map<Integer,List<MeronymInfo>> meronymMap;

	public WNWordInfo(WNDataEntry entry) {
		this.entry = entry;
	}

	public WNWordInfo(WNDataEntry entry, WNDataEntry[][] allParents) {
		this.entry = entry;
		this.allParents = allParents;
	}
	public WNDataEntry[][] getAllParents() {
		return allParents;
	}
	/**
	 * Returns at most n levels starting at index 1, or null when there is no level above the
	 * synset. With four levels, n = 2 gives levels 1 and 2, and n = 5 gives levels 1 to 3.
	 */
	public List<WNDataEntry[]> getLastNAncestors(int n) {
		if (allParents.length < 2)
			return null; // smallest level is always 1
		// i.e. the first parent, see getImmediateParentSet
		List<WNDataEntry[]> ancestors = new ArrayList<WNDataEntry[]>(n);
		if (allParents.length < n+1) { // 1st element is the same as the synset
			for (int i=1; i < allParents.length; i++)
				ancestors.add(allParents[i]);
		} else {
			for (int i=1; i < n+1; i++)
				ancestors.add(allParents[i]);
		}
		return ancestors;
	}
	public WNDataEntry[] getImmediateParentSet() {
		if (allParents.length < 2)
			return null;
		return allParents[1];
	}
	/**
	 * Counts the levels above the synset, which is length - 1, or 0 when there are none.
	 */
	public int getDescendantLevelCount() {
		if (allParents.length < 2)
			return 0;
		return (allParents.length-1);
	}
	/**
	 * No bounds check: endLevel must be at most allParents.length - 1, and the result holds levels
	 * 1 to endLevel.
	 */
	public List<WNDataEntry[]> getDescendantPath(int endLevel) {
		List<WNDataEntry[]> path = new ArrayList<WNDataEntry[]>(endLevel);
		for (int i=1; i <= endLevel; i++) {
			path.add(allParents[i]);
		}
		return path;
	}
	public WNDataEntry getEntry() {
		return entry;
	}
	public void setAllParents(WNDataEntry[][] allParents) {
		this.allParents = allParents;
	}
	/**
	 * The map and each per-level list are created on first use, so getMeronyms returns null for a
	 * level that was never added.
	 */
	public void addMeronym(int level, MeronymInfo mi) {
		if (meronymMap == null)
			meronymMap = new HashMap<Integer, List<MeronymInfo>>(5);
		List<MeronymInfo> mlist = meronymMap.get(level); 
		if (mlist == null) {
			mlist = new ArrayList<MeronymInfo>(1);
			meronymMap.put(level, mlist);
		}
		mlist.add(mi);
	}
	public List<MeronymInfo> getMeronyms(int level) {
		if (meronymMap == null)
			return null;
		return meronymMap.get(level);
	}
	public boolean hasMeronyms() {
		return meronymMap != null && !meronymMap.isEmpty();
	}

	/**
	 * type holds one of the markers "%m", "%p" or "%s", which the three is*Meronym checks compare
	 * against.
	 */
	public static class MeronymInfo {
		WNWord wnWord;
		String type; // [%m | %p | %s]

		public MeronymInfo(WNWord wnWord, String type) {
			this.wnWord = wnWord;
			this.type = type;
		}

		public String getType() {
			return type;
		}

		public WNWord getWnWord() {
			return wnWord;
		}
		public boolean isMemberMeronym() {
			return type.equals("%m");
		}
		public boolean isPartMeronym() {
			return type.equals("%p");
		}
		public boolean isSubstanceMeronym() {
			return type.equals("%s");
		}
	}
}
