/*
 * Keeps a fixed list of fifteen named entity type names and records which of them a caller
 * selects. The constructor copies the list into a set used only to check selections. addSelected
 * ignores unknown or repeated names, and getOrderedSelectedTypes reports selections in the list's
 * order, not the order they were added.
 */
package dorvefen.nlp.types;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds the known named entity types and the subset of them
 * that has been selected.
 */
public class NamedEntityGroup
  implements IFeatureNames
{
  private Set<String> namedEntityTypesSet;
  private Set<String> selectedSet;
  String[] neTypes;
  
  public NamedEntityGroup()
  {
    neTypes = new String [] {"time", "place", "percent", "person",
                             "disease", "drug", "dosage", "org",
                             "nation", "ca", "protein", "dna",
                             "rna", "cell_type", "cell_line"};
    
    namedEntityTypesSet = new LinkedHashSet<String>(23);
    selectedSet = new HashSet<String>(17);
    
    for (int i = 0; i < neTypes.length; i++) {
      namedEntityTypesSet.add (neTypes[i]);
    }
  }
  
  public void addSelected (String namedEntityType)
  {
    // The check is case-sensitive, so "Person" is dropped because only lower-case names are in the
    // set.
    if (namedEntityTypesSet.contains (namedEntityType))
      selectedSet.add (namedEntityType);
  }
  
  public List<String> getOrderedSelectedTypes()
  {
      List<String> list = new ArrayList<String> (selectedSet.size());
      for (int i = 0; i < neTypes.length; i++) {
          if (selectedSet.contains (neTypes[i]))
              list.add (neTypes[i]);
      }
      return list;
  }
  
  public String[] getNeTypes()
  {
    return neTypes;
  }

}
