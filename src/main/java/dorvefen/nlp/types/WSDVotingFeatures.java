/*
 * Holds the voting features for one word-sense-disambiguation instance, identified by a key and a
 * lemma, and lets callers read any bean property by its name through reflection. A static
 * initializer runs once when the class loads and fills two shared maps. fnMap maps each feature
 * name to a property name, and pdMap maps every bean property name to the descriptor that
 * java.beans.Introspector finds for it. getProperty looks up a property name in pdMap and invokes
 * its getter, so a feature name has to be turned into a property name through fnMap before it is
 * passed in.
 */
package dorvefen.nlp.types;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class WSDVotingFeatures implements Serializable, IWSDVotingFeatureNames
{ 
  private static final long serialVersionUID = 1L;
  
  protected String key;
  protected String lemma;
  protected String wsdMethod;
  protected int numSenses;
  protected int numTies;
  protected double coveredRangeFrac;
  protected boolean secondBest;
  protected String label;
  
  /**
   * featureNames and propertyNames are parallel arrays: entry i of one is paired with entry i of
   * the other in fnMap, so both must keep the same length and order; here each pair is identical.
   */
  public static String[] featureNames=new String[]{
     "wsdMethod", "numSenses", "numTies", "coveredRangeFrac", "secondBest"
  };
  public static String[] propertyNames=new String[]{
    "wsdMethod", "numSenses", "numTies", "coveredRangeFrac", "secondBest"
  };
  public static Map<String, String> fnMap=new HashMap<String, String>(7);
  /**
   * The capacity of 7 is only a sizing hint; pdMap holds every property the Introspector reports,
   * including "class" from getClass().
   */
  public static Map<String, PropertyDescriptor> pdMap=new HashMap<String, PropertyDescriptor>(7);
  
  static{
    for (int i=0; i<featureNames.length;i++)
    {
      fnMap.put(featureNames[i], propertyNames[i]);
    }
    // If introspection throws, the exception is only printed and pdMap stays empty, so every later
    // getProperty call returns null.
    try{
      BeanInfo bi=Introspector.getBeanInfo(WSDVotingFeatures.class);
      for (PropertyDescriptor pd:bi.getPropertyDescriptors())
      {
        pdMap.put(pd.getName(), pd);
      }
    }catch (Exception x)
    {
      x.printStackTrace();
    }
  }
  
  /**
   * key and lemma are fixed here and have no setters; the feature fields keep Java defaults (0,
   * false, null) until they are set.
   */
  public WSDVotingFeatures(String key, String lemma)
  {
    this.key=key;
    this.lemma=lemma;
  }

  /**
   * @return the coveredRangeFrac
   */
  public double getCoveredRangeFrac()
  {
    return coveredRangeFrac;
  }

  /**
   * @param coveredRangeFrac the coveredRangeFrac to set
   */
  public void setCoveredRangeFrac(double coveredRangeFrac)
  {
    this.coveredRangeFrac = coveredRangeFrac;
  }

  /**
   * @return the numSenses
   */
  public int getNumSenses()
  {
    return numSenses;
  }

  /**
   * @param numSenses the numSenses to set
   */
  public void setNumSenses(int numSenses)
  {
    this.numSenses = numSenses;
  }

  /**
   * @return the numTies
   */
  public int getNumTies()
  {
    return numTies;
  }

  /**
   * @param numTies the numTies to set
   */
  public void setNumTies(int numTies)
  {
    this.numTies = numTies;
  }

  /**
   * @return the secondBest
   */
  public boolean isSecondBest()
  {
    return secondBest;
  }

  /**
   * @param secondBest the secondBest to set
   */
  public void setSecondBest(boolean secondBest)
  {
    this.secondBest = secondBest;
  }

  /**
   * @return the wsdMethod
   */
  public String getWsdMethod()
  {
    return wsdMethod;
  }

  /**
   * @param wsdMethod the wsdMethod to set
   */
  public void setWsdMethod(String wsdMethod)
  {
    this.wsdMethod = wsdMethod;
  }

  /**
   * @return the key
   */
  public String getKey()
  {
    return key;
  }
  
  

  public Object getProperty(String propertyName)
  {
     // An unknown name gives a null descriptor, and a property without a getter gives a null read
     // method; either way the exception is caught, the name is printed and null is returned, as
     // for any failing getter. Primitive values come back boxed, so numSenses is returned as an
     // Integer and secondBest, through isSecondBest, as a Boolean.
     PropertyDescriptor pd = pdMap.get(propertyName);
     try{
        Object rv =  pd.getReadMethod().invoke(this);
        return rv;
     }catch(Exception e)
     {
        System.out.println("Property:"+propertyName);
       e.printStackTrace();
       return null;
     }
  }

  
  public String toString()
  {
    // The text lists only the five feature fields and leaves out key, lemma and label.
    StringBuilder sb=new StringBuilder();
    sb.append("WSDVotingFeatures::[");
    sb.append("wsdMethod=").append(wsdMethod);
    sb.append(",numSenses=").append(numSenses);
    sb.append(",numTies=").append(numTies);
    sb.append(",coveredRangeFrac=").append(coveredRangeFrac);
    sb.append(",secondBest=").append(secondBest);
    sb.append(" ]");
    return sb.toString();
  }

  /**
   * @return the label
   */
  public String getLabel()
  {
    return label;
  }

  /**
   * @return the lemma
   */
  public String getLemma()
  {
    return this.lemma;
  }

  /**
   * @param label the label to set
   */
  public void setLabel(String label)
  {
    this.label = label;
  }
}
