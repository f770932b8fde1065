package dorvefen.nlp.types;

import dorvefen.util.NumberUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

/**
 * Phrase Semantic Type Info class. This stores the list of UMLS Semantic Types
 * for a specific phrase in a specific document at a specific position.
 * 
 */
public class PhraseSemTypeInfo {

	private int docIdx;
	private int sentIdx;
	private int placeIdx;
	private String phrase;
	private String contentWord;

	private List<UMLSSemanticTypeInfo> stList; // -- UMLSSemanticTypeInfo

	public PhraseSemTypeInfo(int docIdx, int sentIdx, int placeIdx,
			String phrase, String contentWord) {
		this.stList = new ArrayList<UMLSSemanticTypeInfo>(1);
		this.docIdx = docIdx;
		this.sentIdx = sentIdx;
		this.placeIdx = placeIdx;
		this.phrase = phrase;
		this.contentWord = contentWord;
	}

	/**
	 * Returns the key to the map.
	 * 
	 * @return the key, should be unique.
	 */
	public String getKey() {
		// Joins phrase, document, sentence and place index with '|', e.g. "aspirin|3|12|4". Throws
		// NullPointerException if phrase is null.
		StringBuilder sb = new StringBuilder(phrase.length() + 20);
		sb.append(phrase).append('|').append(docIdx);
		sb.append('|').append(sentIdx).append('|').append(placeIdx);
		return sb.toString();
	}

	/**
	 * Add a UMLS ST to the list.
	 * 
	 * @param st
	 */
	public void add(UMLSSemanticTypeInfo st) {
		stList.add(st);
	}

	public boolean hasSemanticTypes() {
		return !stList.isEmpty();
	}

	/**
	 * Ensure uniqueness (the list may contain duplicates).
	 */
	public void canonicalize() {
		// LinkedHashSet keeps the first occurrence order while dropping entries equal by
		// equals/hashCode. The list is replaced only when something was removed.
		Set<UMLSSemanticTypeInfo> uniqSet = new LinkedHashSet<UMLSSemanticTypeInfo>(
				11);
		for (UMLSSemanticTypeInfo st : this.stList)
			uniqSet.add(st);
		if (uniqSet.size() != stList.size())
			this.stList = new ArrayList<UMLSSemanticTypeInfo>(uniqSet);
	}

	public Element toXml() {
		Element e = new Element("psti");
		e.setAttribute("docIdx", String.valueOf(docIdx));
		e.setAttribute("sentIdx", String.valueOf(sentIdx));
		e.setAttribute("placeIdx", String.valueOf(placeIdx));
		e.setAttribute("phrase", phrase);
		e.setAttribute("cw", contentWord);
		for (UMLSSemanticTypeInfo st : stList) {
			e.addContent(st.toXml());
		}
		return e;
	}

	public static PhraseSemTypeInfo fromXml(Element e) {
		int docIdx = NumberUtils.getInt(e.getAttributeValue("docIdx"));
		int sentIdx = NumberUtils.getInt(e.getAttributeValue("sentIdx"));
		int placeIdx = NumberUtils.getInt(e.getAttributeValue("placeIdx"));
		String phrase = e.getAttributeValue("phrase");
		String cw = e.getAttributeValue("cw");
		PhraseSemTypeInfo psti = new PhraseSemTypeInfo(docIdx, sentIdx,
				placeIdx, phrase, cw);

		List children = e.getChildren("st");
		for (Object o : children) {
			Element child = (Element) o;
			psti.add(UMLSSemanticTypeInfo.fromXml(child));
		}

		return psti;
	}

	public List<UMLSSemanticTypeInfo> getStList() {
		return stList;
	}
	
	public List<UMLSSemanticTypeInfo> getStListWeighted(int maxCount) {
		
		// Phrase shorter than its content word: return no types.
		if (getPhrase().length() < getContentWord().length()-1) {
			return new ArrayList<UMLSSemanticTypeInfo>();
		}
		
		List<UMLSSemanticTypeInfo> filteredStList = filterDuplicateStyleNames(stList);
		// With fewer distinct semantic types than maxCount, one entry per type is returned in
		// original order and no weighting applies.
		if (filteredStList.size() < maxCount)
			return filteredStList;
		
		Map<String,List<UMLSSemanticTypeInfo>> map = new HashMap<String,List<UMLSSemanticTypeInfo>>(7);
		for (UMLSSemanticTypeInfo st : stList) {
			List<UMLSSemanticTypeInfo> list = map.get(st.getSemType());
			if (list == null) {
				list = new ArrayList<UMLSSemanticTypeInfo>(1);
				map.put(st.getSemType(),list);
			}	
			list.add(st);
		}
		
		List<STWrapper> stwList = new ArrayList<STWrapper>(map.size());
		for (List<UMLSSemanticTypeInfo> list : map.values()) {
			STWrapper stWrapper = new STWrapper(list);
			// The weight is the mean over a type's entries, scoring 2 when the concept name equals
			// the content word ignoring case and 1 otherwise. Two entries, one matching, give 1.5.
			double weight = 0;
			for (UMLSSemanticTypeInfo usti : list) {
				if (usti.getConceptName().equalsIgnoreCase(getContentWord()))
					weight += 2;
				else
					weight += 1;
			}
			weight /= list.size();
			stWrapper.weight = weight;
			stwList.add(stWrapper);
		}
		
		Collections.sort(stwList,new Comparator<STWrapper>() {
			public int compare(STWrapper o1,STWrapper o2) {
				// Ranks by count times weight, descending.
				return Double.compare(o2.count * o2.weight, o1.count * o1.weight);
			}
		});
		
		int n = Math.min(maxCount,stwList.size());
		List<UMLSSemanticTypeInfo> ustList = new ArrayList<UMLSSemanticTypeInfo>(n);
		for (int i=0;i<n;i++) {
			STWrapper stw = stwList.get(i);
			// The first entry of each group stands for its semantic type.
			ustList.add(stw.list.get(0));
		}
			
		return ustList;
	}
	
	/**
	 * Keeps only the first entry of each semantic type.
	 * 
	 * @param list the original list
	 * @return the filtered list
	 */
	List<UMLSSemanticTypeInfo> filterDuplicateStyleNames(List<UMLSSemanticTypeInfo> list) {
		List<UMLSSemanticTypeInfo> filteredList = new ArrayList<UMLSSemanticTypeInfo>(list.size());		
		Set<String> seenSet = new HashSet<String>();
		for (UMLSSemanticTypeInfo usti : list) {
			if (!seenSet.contains(usti.getSemType())) {
				filteredList.add(usti);
				seenSet.add(usti.getSemType());
			}
		}			
		
		return filteredList;
	}
	
	/**
	 * Returns up to maxCount semantic types, the most frequent first.
	 * 
	 * @param maxCount the maximum number of types to return
	 * @return list of UMLSSemanticType objects -- up to maxCount items
	 */
	public List<UMLSSemanticTypeInfo> getStList(int maxCount) {
		// Returns the internal list itself, not a copy, when no trimming is needed and no type
		// repeats, so changes by the caller reach this object.
		if (maxCount >= stList.size() && filterDuplicateStyleNames(stList).size() == stList.size())
			return stList;	
		
		Map<String,List<UMLSSemanticTypeInfo>> map = new HashMap<String,List<UMLSSemanticTypeInfo>>(7);
		for (UMLSSemanticTypeInfo st : stList) {
			List<UMLSSemanticTypeInfo> list = map.get(st.getSemType());
			if (list == null) {
				list = new ArrayList<UMLSSemanticTypeInfo>(1);
				map.put(st.getSemType(),list);
			}	
			
			list.add(st);
		}
		
		List<STWrapper> stwList = new ArrayList<STWrapper>(map.size());
		for (List<UMLSSemanticTypeInfo> list : map.values())
			stwList.add(new STWrapper(list));
		
		Collections.sort(stwList,new Comparator<STWrapper>() {
			public int compare(STWrapper o1,STWrapper o2) {
				// Ranks groups by size, descending. Ties keep the map's iteration order, which
				// HashMap does not define.
				return o2.count-o1.count;
			}
		});
		
		int n = Math.min(maxCount,stwList.size());
		List<UMLSSemanticTypeInfo> ustList = new ArrayList<UMLSSemanticTypeInfo>(n);
		for (int i=0;i<n;i++) {
			STWrapper stw = stwList.get(i);
			ustList.add(stw.list.get(0));
		}
			
		return ustList;
	}	
	
	/**
	 * Groups the entries of one semantic type; count is fixed at construction from the list size.
	 */
	static class STWrapper {
		List<UMLSSemanticTypeInfo> list;
		int count;
		double weight;
		
		public STWrapper(List<UMLSSemanticTypeInfo> list) {
			this.list = list;
			this.count = list.size();
		}
	}

	public String getPhrase() {
		return phrase;
	}

	public String getContentWord() {
		return contentWord;
	}

}
