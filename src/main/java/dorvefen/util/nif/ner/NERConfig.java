/*
 * Holds the tagger settings and resolves CRF model file paths. A static map links each case number
 * to a ModelInfo holding antibody, others and resource model paths, and each model getter looks up
 * the current caseNo there. The map is shared by all instances, so addNewModel changes the choices
 * for every config. Each model getter fails its not-null assertion when caseNo has no entry.
 */
package dorvefen.util.nif.ner;

import dorvefen.nlp.common.services.config.AbstractConfig;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * For configuration parameters. Currently uses default values like
 *         removeExistingNEs = true
 *         tagMode = TagMode.ANTIBODY
 *         caseNo = "case1"               
 *         antibodyLTFile = "${home}/ner_nif/antibody_lt.xml"
 *
 */
public class NERConfig extends AbstractConfig{
  private static final long serialVersionUID = 1L;
  
  private boolean removeExistingNEs = true;
  private NERConfig.TagMode tagMode = TagMode.ANTIBODY;
  private String caseNo = "case1";
  private String antibodyLTFile = "${home}/ner_nif/antibody_lt.xml";
  private String resourceLTFile = "${home}/ner_nif/resources.txt";
  private boolean estimateConfidence = false;
  
  /**
   * "case1s" and "case2s" give paths without the ${home} placeholder. "case2" and "case2s" have no
   * resource model, so getResourceCRFModelFile returns null for them.
   */
  private static Map<String,ModelInfo> modelInfoMap;
  static {
    modelInfoMap = new HashMap<String, ModelInfo>(7);
    
    modelInfoMap.put("case1", 
        new ModelInfo("${home}/ner_nif/run1/training.crf",
            "${home}/ner_nif/run2/training.crf",
            "${home}/ner_nif/run3/training.crf"));    
    modelInfoMap.put("case1s", 
        new ModelInfo("ner/models/antibody/training.crf",
            "ner/models/others/training.crf",
            "ner/models/resource/training.crf")); // short (valid for packaged runs where run# directories do not exist)
    modelInfoMap.put("case2", 
        new ModelInfo("${home}/ner_nif/run10/training.crf",
            "${home}/ner_nif/run11/training.crf",
            null));
    
    modelInfoMap.put("case2s", 
        new ModelInfo("ner_nif/run10/training.crf",
            "ner_nif/run11/training.crf",
            null));
    modelInfoMap.put("case3", 
        new ModelInfo("${home}/ner_nif/run20/training.crf",        
            "${home}/ner_nif/run21/training.crf",
            "${home}/ner_nif/run3/training.crf"));    
  }
  
  public static class ModelInfo{
    final String antibodyCRFModelFile;
    final String othersCRFModelFile;
    final String resourceCRFModelFile;
    
    public ModelInfo(String antibodyCRFModelFile, String othersCRFModelFile, String resourceCRFModelFile){
      this.antibodyCRFModelFile = antibodyCRFModelFile;
      this.othersCRFModelFile = othersCRFModelFile;
      this.resourceCRFModelFile = resourceCRFModelFile;
    }
    public String getResourceCRFModelFile(){
      return resourceCRFModelFile;
    }
    public String getAntibodyCRFModelFile(){
      return antibodyCRFModelFile;
    }
    public String getOthersCRFModelFile(){
      return othersCRFModelFile;
    }    
  }
  public TagMode getTagMode(){
    return tagMode;
  }
  public void setTagMode(TagMode tagMode){
    this.tagMode = tagMode;
  }
  public static enum TagMode {ANTIBODY, OTHERS, RESOURCE, ANTIBODY_FULL, ALL}
  
  /**
   * The parameter order differs from the ModelInfo constructor: the resource path comes first here
   * but is passed last there, so callers must follow this method's order. An existing caseNo entry
   * is overwritten for all instances.
   */
  public void addNewModel(String caseNo, String resourceCRFModelFile, String antibodyCRFModelFile, String othersCRFModelFile){
    modelInfoMap.put(caseNo, 
        new ModelInfo(antibodyCRFModelFile,        
            othersCRFModelFile,
            resourceCRFModelFile));
  }
  
  public String getOthersCRFModelFile(){
    ModelInfo mi = modelInfoMap.get(this.caseNo);
    Assertion.assertNotNull(mi);
    return mi.getOthersCRFModelFile();
  }
  
  public String getResourceCRFModelFile(){
    ModelInfo mi = modelInfoMap.get(this.caseNo);
    Assertion.assertNotNull(mi);
    return mi.getResourceCRFModelFile();
  }
  
  public boolean isRemoveExistingNEs() {
    return removeExistingNEs;
  }
  public void setRemoveExistingNEs(boolean removeExistingNEs) {
    this.removeExistingNEs = removeExistingNEs;
  }
  /**
   * Also prints the resolved path to standard output on each call.
   */
  public String getAntibodyCRFModelFile() {
    ModelInfo mi = modelInfoMap.get(this.caseNo);
    Assertion.assertNotNull(mi);
    System.out.println(">>>>> "+mi.getAntibodyCRFModelFile());
    return mi.getAntibodyCRFModelFile();
  }
  public String getCaseNo() {
    return caseNo;
  }
  public void setCaseNo(String caseNo) {
    this.caseNo = caseNo;
  }
  /**
   * The lookup-table getters pass the stored path through FileUtils.adjustPath on every read,
   * while the setters store it unchanged.
   */
  public String getAntibodyLTFile() {
    return FileUtils.adjustPath(antibodyLTFile);
  }
  public void setAntibodyLTFile(String antibodyLTFile) {
    this.antibodyLTFile = antibodyLTFile;
  }
  public String getResourceLTFile() {
    return FileUtils.adjustPath(resourceLTFile);
  }
  public void setResourceLTFile(String resourceLTFile) {
    this.resourceLTFile = resourceLTFile;
  }
  public boolean isEstimateConfidence() {
    return estimateConfidence;
  }
  public void setEstimateConfidence(boolean estimateConfidence) {
    this.estimateConfidence = estimateConfidence;
  }  
}
