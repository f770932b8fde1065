/*
 * Maintains named entity tags in JDOM sentence elements. Each sentence element has a text child
 * and zero or more ne children with start, end, type and status attributes. Tags are added by
 * searching the trimmed sentence text. The cleanup methods read the ne children into NamedEntity
 * objects through getNEList, choose entities to drop, then remove the ne children and write the
 * survivors back through an updateNamedEntityElems overload. getNamedEntities separately builds a
 * start-sorted array of non-overlapping entities.
 */
package dorvefen.nlp.ner;

import dorvefen.nlp.common.util.SRLUtils;
import dorvefen.nlp.fn.xml.SentenceElementIterator;
import dorvefen.nlp.types.NamedEntity;
import dorvefen.nlp.types.Range;

import gnu.trove.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jdom.Element;

/**
  * Provides supporting methods for updating and managing dorvefen index files.
  */
public class IndexFileManager {
	/**
	 * Maps each type constant below to the string written into an ne element's type attribute. The
	 * cleanup code compares entity types against these strings (person, time, place), so changing
	 * a value changes which overlaps get resolved. A code without an entry maps to null.
	 */
	protected static TIntObjectHashMap neTypeMap = new TIntObjectHashMap(7);
	
	public static final int PERSON = 1;
	public static final int TIME_DATE = 2;
	public static final int LOCATION = 3;
	public static final int ORGANIZATION = 4;
	public static final int DISEASE = 5;
	public static final int PERCENT = 6;
	public static final int PUBLICATION = 7;
	public static final int AGE = 8;
	public static final int DOSAGE = 9;
	public static final int ORGANIC_CHEMICAL = 10;
	public static final int CLINICAL_ASSESSMENT = 11;
	public static final int DRUG = 12;

	
	static {
		neTypeMap.put(PERSON, "person");
		neTypeMap.put(TIME_DATE, "time");
		neTypeMap.put(LOCATION, "place");
		neTypeMap.put(ORGANIZATION, "org");
		neTypeMap.put(DISEASE, "disease");
		neTypeMap.put(PERCENT, "percent");
		neTypeMap.put(PUBLICATION, "journal");
		neTypeMap.put(AGE, "age");
		neTypeMap.put(DOSAGE, "dosage");
		neTypeMap.put(ORGANIC_CHEMICAL, "chemical");
		neTypeMap.put(CLINICAL_ASSESSMENT, "assessment");
		neTypeMap.put(DRUG, "drug");
	}
	
	/**
	 * Adds a <code>ne</code> (named entity) tag for each occurrence of
	 * the text <code>namedEntity</code> in the sentence element
	 * <code>stElem</code>. 
	 * @param stElem
	 * @param namedEntity
	 * @param neType
	 * @see dorvefen.nlp.types.NamedEntity#getType()
	 */
	public static void addNamedEntityTag(Element stElem, 
			                             String namedEntity, int neType) {
		// Offsets are counted in the trimmed text, the same basis getNEList uses to cut entity
		// strings back out, so both must stay trimmed for start and end to line up.
		String sentence = stElem.getChild("text").getTextTrim();
		
		int idx = -1;
		int startIdx = 0;
		do {
			idx = sentence.indexOf(namedEntity, startIdx);
			if (idx != -1) {
				Element e = new Element("ne");
				e.setAttribute("start", String.valueOf(idx));
				e.setAttribute("end", String.valueOf(idx + namedEntity.length()));
				e.setAttribute("type", (String) neTypeMap.get(neType));
				e.setAttribute("status", "ini");
				stElem.addContent(e);
			}
			// Resuming the search at the end of the match finds only non-overlapping occurrences.
			// For the text 'a cat a cat' and the entity 'cat', the tags get start 2 end 5, then
			// start 8 end 11; the next search returns -1 and the loop stops.
			startIdx = idx + namedEntity.length();
	    }
		while (idx != -1);
	}
	
	/**
	 * Converts an integer named entity type value to the
	 * corresponding named entity class name string.
	 * @param neType
	 * @return
	 */
	public static String toNETypeName(int neType) {
		return (String) neTypeMap.get(neType);
	}

	/**
	 * Converts the ne elements to entities, sorts them by start offset, then drops overlapping
	 * ones so the earlier-starting entity wins. An empty list gives an empty array, and a single
	 * element is returned without filtering.
	 */
	public static NamedEntity[] getNamedEntities(List<Element> neElems) {
		NamedEntity[] neArr = new NamedEntity[neElems.size()];
		int i = 0;
		for (Element neElem : neElems) {
			NamedEntity ne = NamedEntity.fromXML(neElem);
			neArr[i++] = ne;
		}
		Arrays.sort(neArr, new Comparator<NamedEntity>() {
            @Override
            public int compare(NamedEntity ne1, NamedEntity ne2) {
                return ne1.getStartIdx() - ne2.getStartIdx();
            }
        });
		
		if (neArr.length > 1) {
			List<NamedEntity> uniqNEs = new ArrayList<NamedEntity>(neArr.length);
			uniqNEs.add(neArr[0]);
			int prev = 0;
			for (int j = 1; j < neArr.length; j++) {
				// An entity survives only if it starts after the end of its immediate predecessor
				// in sorted order, even when that predecessor was itself dropped. It must also not
				// overlap the last kept entity, at index prev. For spans 0-5 and 3-8, the second
				// is dropped because 3 is not greater than 5.
				if (neArr[j].getStartIdx() > neArr[j-1].getEndIdx()) {
					if (!SRLUtils.overlaps(neArr[prev].getStartIdx(), neArr[prev].getEndIdx(),
                            neArr[j].getStartIdx(), neArr[j].getEndIdx())) {
					    uniqNEs.add(neArr[j]);
					    prev = j;
					}
				}
			}
			neArr = new NamedEntity[uniqNEs.size()];
			neArr = uniqNEs.toArray(neArr);
		}
		return neArr;
	}
	
	public static void cleanupInitialNEs(SentenceElementIterator stIter) {
		Element stElem;
		while (stIter.hasNext()) {
			stElem = stIter.nextStElem();
			cleanupInitialNEs(stElem);
		}
	}
	
	/**
	 * Looks for distinct entities with equal ranges. removeSet only decides whether the rewrite
	 * happens; the rewrite collapses entries through a HashSet, so which ones merge depends on
	 * NamedEntity's equals and hashCode.
	 */
	public static void cleanup4OverlapBug(Element stElem) {
		List<?> neElems = stElem.getChildren("ne");
		if (neElems.size() > 1) {
			List<NamedEntity> neList = getNEList(stElem, neElems);
			
			Set<NamedEntity> removeSet = new HashSet<NamedEntity>(7);
			
			Iterator<NamedEntity> it2;
			NamedEntity ne1;
			NamedEntity ne2;
			for (Iterator<NamedEntity> iter = neList.iterator(); iter.hasNext();) {
				ne1 = iter.next();
				Range r1 = new Range(ne1.getStartIdx(), ne1.getEndIdx());
				for (it2 = neList.iterator(); it2.hasNext();) {
					ne2 = it2.next();
					if (ne1 == ne2) {
						continue;
					} else {
						Range r2 = new Range(ne2.getStartIdx(), ne2.getEndIdx());
						if (r1.equals(r2)) {
							removeSet.add(ne2);
						}
					}
				}
			}
			
			if (!removeSet.isEmpty()) {
				updateNamedEntityElems(stElem, neList);
			}
		}
	}
	
	/**
	 * Where a person entity overlaps a time or place entity, the person is dropped; other
	 * overlapping type pairs are only printed to standard error. Each pair is visited in both
	 * orders, so a reported pair prints twice. With a person spanning 0-10 and a place spanning
	 * 5-10, the person goes into removeSet and is not written back.
	 */
	public static void cleanupInitialNEs(Element stElem) {
		List<?> neElems = stElem.getChildren("ne");
		if (neElems.size() > 1) {
		    List<NamedEntity> neList = getNEList(stElem, neElems);
		    
		    Set<NamedEntity> removeSet = new HashSet<NamedEntity>(7);
		
		    Iterator<NamedEntity> it2;
		    NamedEntity ne1;
		    NamedEntity ne2;
		    for (Iterator<NamedEntity> iter = neList.iterator(); iter.hasNext();) {
			    ne1 = iter.next();
			    Range r1 = new Range(ne1.getStartIdx(), ne1.getEndIdx());
			    for (it2 = neList.iterator(); it2.hasNext();) {
				    ne2 = it2.next();
				    if (ne1 == ne2) {
					    continue;
				    } else {
					    Range r2 = new Range(ne2.getStartIdx(), ne2.getEndIdx());
					    if (SRLUtils.overlaps(r1, r2)) {
						    if (ne1.getType().equals("person")) {
							    if (ne2.getType().equals("time") ||
									ne2.getType().equals("place")) {
								    removeSet.add(ne1);
							    } else {
								    System.err.println("ne1:" + ne1.getType() + 
										               " ne2:" + ne2.getType());
							    }
						    } else if (ne2.getType().equals("person")) {
							    if (ne1.getType().equals("time") ||
									ne1.getType().equals("place")) {
								    removeSet.add(ne2);
							    } else {
								    System.err.println("ne1:" + ne1.getType() + 
										               " ne2:" + ne2.getType());
							    }
						    }
					    }
				    }
			    }
		    }
		
		    // Nothing is written back when removeSet is empty, so untouched sentences keep their
		    // original ne elements and order.
		    updateNamedEntityElems(stElem, neList, removeSet);
		}
	}
	
	/**
	 * Replaces every ne child with the distinct entities of neList. HashSet iteration order is
	 * unspecified, so the written order need not follow the original.
	 */
	protected static void updateNamedEntityElems(Element stElem, List<NamedEntity> neList) {
		Set<NamedEntity> neSet = new HashSet<NamedEntity>();
		for (Iterator<NamedEntity> iter = neList.iterator(); iter.hasNext();) {
			NamedEntity ne = iter.next();
			neSet.add(ne);
		}
		stElem.removeChildren("ne");
	    for (Iterator<NamedEntity> iter = neSet.iterator(); iter.hasNext();) {
		    NamedEntity ne = iter.next();
		    System.out.println(ne);
			stElem.addContent(ne.toXML());
	    }
	    System.out.println("-------------------------");
	}
	
	protected static void updateNamedEntityElems(Element stElem,
			List<NamedEntity> neList, Set<NamedEntity> removeSet) {
		if (!removeSet.isEmpty()) {
			// removeAll matches by equals, so any entity equal to one in removeSet is removed too.
			neList.removeAll(removeSet);
		    stElem.removeChildren("ne");
		    for (Iterator<NamedEntity> iter = neList.iterator(); iter.hasNext();) {
			    NamedEntity ne = iter.next();
			    System.out.println(ne);
			    stElem.addContent(ne.toXML());
		    }
		    System.out.println("-------------------------");
		}
	}
	
	/**
	 * Returns a list of named entity (<code>NamedEntity</code>) objects from the 
	 * corresponding JDOM elements stored in <code>neElems</code>. 
	 * @param stElem        sentence element (<code>sentence</code>)
	 * @param neElems
	 * @return
	 */
	protected static List<NamedEntity> getNEList(Element stElem, List<?> neElems) {
		List<NamedEntity> neList = new ArrayList<NamedEntity>(neElems.size());
		String sentence = stElem.getChild("text").getTextTrim();
		NamedEntity ne;
		Element neElem;
		for (Iterator<?> iter = neElems.iterator(); iter.hasNext();) {
		    neElem = (Element) iter.next();
		    ne = NamedEntity.fromXML(neElem);
		    // Fills in the entity text from the trimmed sentence using the stored offsets; offsets
		    // beyond the text length make substring throw.
		    ne.setEntity(sentence.substring(ne.getStartIdx(), ne.getEndIdx()));
		    neList.add(ne);
		}
		return neList;
	}
}
