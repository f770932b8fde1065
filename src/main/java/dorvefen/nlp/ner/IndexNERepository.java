/*
 * Answers named entity lookups for sentences, using entities read once from an index XML file. The
 * constructor groups the entity infos of every sentence by its exact text, so sentences with
 * identical text share one list holding the union of their entities. A lookup takes the sentence
 * back out of an Index key and returns the stored entities for which
 * StringUtils.containingRangeNoWhiteSpace finds a range with the phrase.
 */
package dorvefen.nlp.ner;

import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.NEInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.types.IndexInterface;
import dorvefen.nlp.types.NamedEntity;
import dorvefen.nlp.types.Range;
import dorvefen.nlp.util.StringUtils;
import dorvefen.util.GenUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

public class IndexNERepository implements INERepository {

	protected Map<String,List<NEInfo>> sentence2NEIListMap = new HashMap<String,List<NEInfo>>();
	
	public IndexNERepository(String indexXmlFile) throws Exception {
		Element rootElem = GenUtils.loadXML(indexXmlFile);
		
		FileInfo theFI = new FileInfo(rootElem.getChild("file"), true);
		String sentence;
		List<NEInfo> neiList;
		for (DocumentInfo di : theFI.getDiList()) {
			for (SentenceInfo si : di.getSiList()) {
				if (si.getNeList() != null) {
					sentence = si.getText().getText();
					neiList = sentence2NEIListMap.get(sentence);
					if (neiList == null) {
						// The list from the first sentence with this text is stored as is and
						// later extended in place by addAll.
						neiList = si.getNeList();
						sentence2NEIListMap.put(sentence, neiList);
					} else {
						List<NEInfo> missingNEInfos = getMissingNEInfos(neiList, 
								                                        si.getNeList());
						if (!missingNEInfos.isEmpty()) {
							neiList.addAll(missingNEInfos);
						}
					}
					
				}
			}
		}
	}

	/**
	 * Returns the entries of neiList that are not equal to any entry of origNEIList, in their
	 * original order. Equality comes from NEInfo's equals and hashCode, and repeats within neiList
	 * are all kept.
	 */
	protected List<NEInfo> getMissingNEInfos(List<NEInfo> origNEIList, 
			                                 List<NEInfo> neiList) {
		Set<NEInfo> seenSet = new HashSet<NEInfo>(origNEIList);
		List<NEInfo> missingList = new ArrayList<NEInfo>(3);
		for (NEInfo nei : neiList) {
		  if (!seenSet.contains(nei)) {
			  missingList.add(nei);
		  }
	    }
		return missingList;
	}
	
	@Override
	public NamedEntity[] findContainedNamedEntities(String phrase, IndexInterface index) {
	    // The key is cast to String, so the index must come from indexOf or otherwise hold the
	    // sentence text.
	    String sentence = (String) index.getKey();
	    List<NEInfo> neiList = sentence2NEIListMap.get(sentence);
	    if (neiList == null) {
	    	return null;
	    } else {
	    	List<NamedEntity> containedNEList = new ArrayList<NamedEntity>(1);
	    	for (NEInfo nei : neiList) {
	    		String neStr = nei.extractNE(sentence);
	    		Range range = StringUtils.containingRangeNoWhiteSpace(neStr, phrase);
	    		if (range != null) {
	    			NamedEntity ne = new NamedEntity(nei.getStartIdx(), nei.getEndIdx(),
	    					                         nei.getType(), nei.getStatus());
	    			ne.setEntity(neStr);
	    			containedNEList.add(ne);
	    		}
	    	}
	    	
	    	// Returns null, not an empty array, both for unknown sentences and when no entity
	    	// matches, so callers must check for null.
	    	if (containedNEList.isEmpty()) {
	    		return null;
	    	} else {
	    		if (containedNEList.size() == 1) {
	    			return new NamedEntity[] { containedNEList.get(0) };
	    		} else {
		    		NamedEntity[] neArr = new NamedEntity[containedNEList.size()];
		    		neArr = containedNEList.toArray(neArr);
		    		return neArr;
	    		}
	    	}
	    }
	}
	
	@Override
	public IndexInterface indexOf(String sentence) {
		return new Index(sentence);
	}
	
	
	public static class Index implements IndexInterface {
		protected String sentence;
		
		public Index(String sentence) {
			this.sentence = sentence;
		}

		@Override
		public Object getKey() {
			return sentence;
		}
	}
	
}
