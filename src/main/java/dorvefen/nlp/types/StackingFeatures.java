package dorvefen.nlp.types;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class StackingFeatures implements Serializable, IStackingFeatureNames
{

  /**
   * The long list of defaulted fields starts here. posRatio, estError, svmCF, globalSlack,
   * seqNumSV, longestDiffVecNorm and sequenceCF default to 0. Both predicted labels default to
   * "NONE", and overlapStatus defaults to the NONE constant "N".
   */
  private static final long serialVersionUID = 1L;

  //Properties
  private String predicate;
  private String sentenceKey;
  private String phrase;
  private Range phraseRange;
  private int numSV;
  private double posRatio=0;
  private double estError=0;
  private double svmCF=0;
  private String svmPredictedLabel="NONE";
  private double globalSlack=0;
  private int seqNumSV=0;
  private double longestDiffVecNorm=0;
  private double sequenceCF=0;
  private String seqPredictedLabel="NONE";
  private String overlapStatus="N";
  private String actualLabel;
  private String subcategorization;
  private String voice;
  private String head;
  private String phraseType;	
  private String path;
  private String headPOS;
  private String position;
  private String syntacticFrame;
  private String distance;
  private String contentWord;
  private String contentWordPOS;
  
  //some constants
  public static final String FULL="F";
  public static final String OVERLAP="O";
  public static final String NONE="N";
  
  public static Map<String, PropertyDescriptor> pdMap=new HashMap<>();
  public static Map<String, String> fnMap=new HashMap<>();
  /**
   * featureNames and propertyNames are parallel arrays: entry i of one maps to entry i of the
   * other in fnMap, so both must keep the same length and order. Adding a feature means appending
   * to both at the same index.
   */
  public static String[] featureNames=new String[]{"predicate","numSV", "posRatio", "estError", "svmCF", "svmPredictedLabel", "globalSlack", "seqNumSV", "longestDiffVecNorm", "sequenceCF","seqPredictedLabel","overlapStatus",
    "subcategorization", "voice", "head", "pt", "path", "headPos", "position","syntacticFrame","distance","cw","cwPos"}; //feature names, different from property names 
  public static String[] propertyNames=new String[]{"predicate","numSV", "posRatio", "estError", "svmCF", "svmPredictedLabel", "globalSlack", "seqNumSV", "longestDiffVecNorm", "sequenceCF","seqPredictedLabel", "overlapStatus", 
  	 "subcategorization", "voice", "head", "phraseType", "path", "headPOS", "position", "syntacticFrame","distance","contentWord","contentWordPOS"}; //for reflection
  static{
    // fnMap translates the short feature names ("pt", "headPos", "cw", "cwPos") to the bean
    // property names that getProperty expects. For example, "pt" maps to "phraseType".
    for (int i=0;i<featureNames.length; i++)
    {
      fnMap.put(featureNames[i], propertyNames[i]);
    }
    // Introspector derives property names from getter/setter pairs, so pdMap is keyed by names
    // such as "phraseType" or "contentWordPOS", not by the short feature names. A property whose
    // getter is renamed drops out of pdMap.
    try{
      BeanInfo bi=Introspector.getBeanInfo(StackingFeatures.class);
      for (PropertyDescriptor pd:bi.getPropertyDescriptors())
      {
        pdMap.put(pd.getName(), pd);
      }
    }catch (Exception x)
    {
      // If introspection fails, pdMap stays partly or wholly empty, and every later getProperty
      // call for a missing name lands in its catch block and returns null.
      x.printStackTrace();
    }
  }
  /**
   * sentenceKey is set only here and has no setter, so it is fixed for the life of the object.
   */
  public StackingFeatures(String sentenceKey)
  {
    this.sentenceKey=sentenceKey;
  }
  
  /**
   * Looks up a value by bean property name, not by feature name; callers holding a feature name
   * must first translate it through fnMap. Primitive properties come back boxed, for example
   * Integer for numSV and Double for posRatio.
   */
  public Object getProperty(String propertyName)
  {
     // An unknown name yields a null descriptor. The resulting NullPointerException is caught
     // below, so the method prints the name and returns null rather than throwing.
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

  /**
   * @return the predicate
   */
  public String getPredicate()
  {
    return predicate;
  }

  /**
   * @param predicate the predicate to set
   */
  public void setPredicate(String predicate)
  {
    this.predicate = predicate;
  }

  /**
   * @return the sentenceKey
   */
  public String getSentenceKey()
  {
    return sentenceKey;
  }

  /**
   * @return the numSV
   */
  public int getNumSV()
  {
    return numSV;
  }

  /**
   * @param numSV the numSV to set
   */
  public void setNumSV(int numSV)
  {
    this.numSV = numSV;
  }

  /**
   * @return the posRatio
   */
  public double getPosRatio()
  {
    return posRatio;
  }

  /**
   * @param posRatio the posRatio to set
   */
  public void setPosRatio(double posRatio)
  {
    this.posRatio = posRatio;
  }

  /**
   * @return the estError
   */
  public double getEstError()
  {
    return estError;
  }

  /**
   * @param estError the estError to set
   */
  public void setEstError(double estError)
  {
    this.estError = estError;
  }

  /**
   * @return the svmCF
   */
  public double getSvmCF()
  {
    return svmCF;
  }

  /**
   * @param svmCF the svmCF to set
   */
  public void setSvmCF(double svmCF)
  {
    this.svmCF = svmCF;
  }

  /**
   * @return the svmPredictedLabel
   */
  public String getSvmPredictedLabel()
  {
    return svmPredictedLabel;
  }

  /**
   * @param svmPredictedLabel the svmPredictedLabel to set
   */
  public void setSvmPredictedLabel(String svmPredictedLabel)
  {
    this.svmPredictedLabel = svmPredictedLabel;
  }

  /**
   * @return the globalSlack
   */
  public double getGlobalSlack()
  {
    return globalSlack;
  }

  /**
   * @param globalSlack the globalSlack to set
   */
  public void setGlobalSlack(double globalSlack)
  {
    this.globalSlack = globalSlack;
  }

  /**
   * @return the seqNumSV
   */
  public int getSeqNumSV()
  {
    return seqNumSV;
  }

  /**
   * @param seqNumSV the seqNumSV to set
   */
  public void setSeqNumSV(int seqNumSV)
  {
    this.seqNumSV = seqNumSV;
  }

  /**
   * @return the longestDiffVecNorm
   */
  public double getLongestDiffVecNorm()
  {
    return longestDiffVecNorm;
  }

  /**
   * @param longestDiffVecNorm the longestDiffVecNorm to set
   */
  public void setLongestDiffVecNorm(double longestDiffVecNorm)
  {
    this.longestDiffVecNorm = longestDiffVecNorm;
  }

  /**
   * @return the sequenceCF
   */
  public double getSequenceCF()
  {
    return sequenceCF;
  }

  /**
   * @param sequenceCF the sequenceCF to set
   */
  public void setSequenceCF(double sequenceCF)
  {
    this.sequenceCF = sequenceCF;
  }

  /**
   * @return the seqPredictedLabel
   */
  public String getSeqPredictedLabel()
  {
    return seqPredictedLabel;
  }

  /**
   * @param seqPredictedLabel the seqPredictedLabel to set
   */
  public void setSeqPredictedLabel(String seqPredictedLabel)
  {
    this.seqPredictedLabel = seqPredictedLabel;
  }

  /**
   * The newline after predicate and after svmPredictedLabel splits the output across three lines.
   * Most linguistic features are left out; path is appended only when non-null.
   */
  public String toString()
  {
    String EOL="\n";
    StringBuilder sb=new StringBuilder(250);
    sb.append("StackingFeatures::[");
    sb.append("sentenceKey:").append(sentenceKey);
    sb.append(",predicate:").append(predicate).append(EOL);
    sb.append(",phrase:").append(phrase);
    sb.append(",numSV:").append(numSV);
    sb.append(",posRatio:").append(posRatio);
    sb.append(",estError:").append(estError);
    sb.append(",svmCF:").append(svmCF);
    sb.append(",svmPredictedLabel:").append(svmPredictedLabel).append(EOL);
    sb.append("globalSlack:").append(globalSlack);
    sb.append(",seqNumSV:").append(seqNumSV);
    sb.append(",longestDiffVecNorm:").append(longestDiffVecNorm);
    sb.append(",sequenceCF:").append(sequenceCF);
    sb.append(",seqPredictedLabel:").append(seqPredictedLabel);
    sb.append(",overlapStatus:").append(overlapStatus);
    sb.append(",actualLabel:").append(actualLabel);
    if (this.path!=null) sb.append(",path=").append(path);
    sb.append("]");
    return sb.toString();
  }

  /**
   * @return the phrase
   */
  public String getPhrase()
  {
    return phrase;
  }

  /**
   * @param phrase the phrase to set
   */
  public void setPhrase(String phrase)
  {
    this.phrase = phrase;
  }

  /**
   * @return the phraseRange
   */
  public Range getPhraseRange()
  {
    return phraseRange;
  }

  /**
   * @param phraseRange the phraseRange to set
   */
  public void setPhraseRange(Range phraseRange)
  {
    this.phraseRange = phraseRange;
  }

  /**
   * @return the overlapStatus
   */
  public String getOverlapStatus()
  {
    return overlapStatus;
  }

  /**
   * @param overlapStatus the overlapStatus to set
   */
  public void setOverlapStatus(String overlapStatus)
  {
    this.overlapStatus = overlapStatus;
  }

  /**
   * @return the actualLabel
   */
  public String getActualLabel()
  {
    return actualLabel;
  }

  /**
   * @param actualLabel the actualLabel to set
   */
  public void setActualLabel(String actualLabel)
  {
    this.actualLabel = actualLabel;
  }

  /**
   * @return the subcategorization
   */
  public String getSubcategorization()
  {
    return subcategorization;
  }

  /**
   * @param subcategorization the subcategorization to set
   */
  public void setSubcategorization(String subcategorization)
  {
    this.subcategorization = subcategorization;
  }

  /**
   * @return the voice
   */
  public String getVoice()
  {
    return voice;
  }

  /**
   * @param voice the voice to set
   */
  public void setVoice(String voice)
  {
    this.voice = voice;
  }

  /**
   * @return the head
   */
  public String getHead()
  {
    return head;
  }

  /**
   * @param head the head to set
   */
  public void setHead(String head)
  {
    this.head = head;
  }

  /**
   * @return the phraseType
   */
  public String getPhraseType()
  {
    return phraseType;
  }

  /**
   * @param phraseType the phraseType to set
   */
  public void setPhraseType(String phraseType)
  {
    this.phraseType = phraseType;
  }

 
  /**
   * @return the headPOS
   */
  public String getHeadPOS()
  {
    return headPOS;
  }

  /**
   * @param headPOS the headPOS to set
   */
  public void setHeadPOS(String headPOS)
  {
    this.headPOS = headPOS;
  }

  /**
   * @return the position
   */
  public String getPosition()
  {
    return position;
  }

  /**
   * @param position the position to set
   */
  public void setPosition(String position)
  {
    this.position = position;
  }

  /**
   * @return the syntacticFrame
   */
  public String getSyntacticFrame()
  {
    return syntacticFrame;
  }

  /**
   * @param syntacticFrame the syntacticFrame to set
   */
  public void setSyntacticFrame(String syntacticFrame)
  {
    this.syntacticFrame = syntacticFrame;
  }

  /**
   * @return the distance
   */
  public String getDistance()
  {
    return distance;
  }

  /**
   * @param distance the distance to set
   */
  public void setDistance(String distance)
  {
    this.distance = distance;
  }

  /**
   * @return the contentWord
   */
  public String getContentWord()
 {
    return contentWord;
  }

  /**
   * @param contentWord the contentWord to set
   */
  public void setContentWord(String contentWord)
  {
    this.contentWord = contentWord;
  }

 /**
   * @return the cwPos
   */
  public String getContentWordPOS()
  {
    return this.contentWordPOS;
  }

 /**
   * @param cwPos the string to set
   */
  public void setContentWordPOS(String cwPos)
  {
     this.contentWordPOS = cwPos;
  }

	
 /**
   * @return the path
   */
  public String getPath()
  {
    return this.path;
  }

 /**
   * @param path the string to set
   */
  public void setPath(String path)
  {
     this.path = path;
  }

}
