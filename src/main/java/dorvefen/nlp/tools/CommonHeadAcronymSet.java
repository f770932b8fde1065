package dorvefen.nlp.tools;

import java.util.ArrayList;
import java.util.List;

/**
 * This object will store one structure of acronyms that have the same head
 * but different expanded components. For instance, possible acronyms could be:
 * MMT, MMT HALTI, MMT FU, MMT FUHOK, MMT HALTI FUHOK, MMT HALTI t-fu FU HOK,
 * MMT QCU, etc....
 */
public class CommonHeadAcronymSet {

	protected String head;
	protected List<String[]> restsList = new ArrayList<String[]>(1);
	
	public CommonHeadAcronymSet(String head) {
		this.head = head;
	}
	
	public void addRests(String[] rests) {
		restsList.add(rests);
	}
	
	/**
	 * idx is the position among the words after the head, with 0 being the first word following
	 * the head.
	 */
	public boolean matchesAt(int idx, String word) {
		for (String[] rests : restsList) {
			if (idx < rests.length) {
				if (rests[idx].equals(word)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True while at least one stored acronym has a word at position idx, so matching can go on.
	 */
	public boolean hasMoreTerms(int idx) {
		for (String[] rest : restsList) {
			if (idx < rest.length) {
				return true;
			}
		}
		return false;
	}
	
	public boolean hasMultiWordAcronyms() {
		for (String[] rest : restsList) {
			if (rest.length > 0) {
				return true;
			}
		}
		return false;
	}
}
