/*
 * Base for feature repositories: it keeps eligible feature names in insertion order and answers
 * membership and count queries. The per-type name arrays and the classifier ordering are left to
 * subclasses.
 */
package dorvefen.nlp.common;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractEligibleFeaturesRepository implements IEligibleFeaturesRepository {

  protected String setName;

  /**
   * Insertion-ordered and free of duplicates, so getNumberOfEligibleFeatures counts distinct
   * names.
   */
  protected Set<String /* name */> eligibleFeatureSet = new LinkedHashSet<String>();

  protected Set<String /* name */> featureNameSet = new HashSet<String>();

  public abstract String[] getBinaryFeatureNames();

  /**
   * Returns eligible features in insertion order.
   */
  public List<String /* name */> getEligibleFeatures() {// make a safe copy
    // The new list is separate from the set, so callers that change it leave eligibility
    // untouched.
    List<String> list = new ArrayList<String>(eligibleFeatureSet.size());
    for (Iterator<String> iterator = eligibleFeatureSet.iterator(); iterator.hasNext();) {
      String featureName = iterator.next();
      list.add(featureName);
    }// end for
    return list;
  }

  public abstract List<String> getEligibleFeaturesInClassifierOrder();

  public abstract String[] getEnumeratedFeatureNames();

  public abstract String[] getNamedEntityFeatures();

  public int getNumberOfEligibleFeatures() {
    return eligibleFeatureSet.size();
  }

  public abstract String[] getNumericFeatureNames();

  public boolean isFeatureEligible(String featureName) {
    return this.eligibleFeatureSet.contains(featureName);
  }

}
