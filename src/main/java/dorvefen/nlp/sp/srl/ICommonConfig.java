/*
 * Declares the configuration contract that Config implements: getters for file paths, feature-set
 * names, boolean flags, the classifier type and the classifier factory, plus a configurator for
 * argument identification. The input index, PSTI XML and acronym expansion files are the only
 * properties with setters here.
 */
package dorvefen.nlp.sp.srl;

import dorvefen.nlp.common.classification.IClassifierFactory;
import dorvefen.nlp.common.pipeline.ProcessConfigurator;

public interface ICommonConfig {

	public String getInputIndexFile();

	public void setInputIndexFile(String inputIndexFile);	
		
	public void setPstiXmlFile(String pstiXmlFile);
	
	public String getPstiXmlFile();
	
	public void setAcrExpansionFile(String acrExpansionFile);

	public String getAcrExpansionFile();
		
	public String getAllowedPredicatesFile();

	public String getConstituentsSerFile();

	public boolean isUsePruning();

	public boolean isUseNE();

	public boolean isUseAcronyms();

	public String getIdentFeatureSetName();

	/**
	 * In Config, the use-NE entry of the returned configurator comes from isUseAINE, not from
	 * isUseNE.
	 */
	public ProcessConfigurator getPC4ArgIdent();

	public String getFeatureSetName();
	
	public String getSvmTestFile();

	public String getDi2XMLMapFile();

	public String getFeatureIndicesFile();

	public String getSvmSRLInfoXMLFile();

	public String getSvmModelDir();

	public String getSrlSerFile();

	public String getFramesXmlFile();

	public String getAllowedFramesFile();

	public String getResultsXmlFile();

	public boolean isUseProbOutputs();

	public String getSpoiMapFile();

	public boolean isUseCachedClassifiers();

	public String getClassifierType();

	public IClassifierFactory getClassifierFactory();

}
