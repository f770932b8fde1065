package dorvefen.nlp.ie.pipeline.ner;

import dorvefen.nlp.common.services.config.AbstractConfig;
import dorvefen.util.FileUtils;

/**
 * This is the configuration class for the NamedEntityRecognizer
 * class. Member variables:
 * crfModelFile : is the conditional random field model file
 * bioCrfModelFile : is the conditional random field model file
 * used for bio named entities
 * removeExistingNEs: propagated to NERUtils on
 * tagNamedEntities. If true existing NEs in the IndexXML
 * file to be tagged with NEs are removed first before
 * tagging.
 * useSemanticTypes: if true a UMLSSTHelper is used.
 */
public class NERConfig extends AbstractConfig {

	private static final long serialVersionUID = 1L;
	
	/**
	 * NEs already in the index are removed before tagging unless this flag is turned off.
	 */
	private boolean removeExistingNEs = true;
	private boolean useSemanticTypes = false;
	/**
	 * The default model paths are resolved by adjustPath when the object is built. Setters replace
	 * them only after that has happened.
	 */
	private String crfModelFile = FileUtils.adjustPath("${home}/dev/java/qametasearch/srl/corpus/schizophrenia/ner/full_baseline_pos_loc_3_18_09/training.crf");
	private String bioCrfModelFile = FileUtils.adjustPath("${home}/dev/java/qametasearch/srl/corpus/schizophrenia/ner/bio/full_baseline_pos_3_18_08/training.crf");

	public String getCrfModelFile() {
		return crfModelFile;
	}
	/**
	 * @param crfModelFile the crfModelFile to set
	 */
	public void setCrfModelFile(String crfModelFile) {
		this.crfModelFile = crfModelFile;
	}
	/**
	 * @return the bioCrfModelFile
	 */
	public String getBioCrfModelFile() {
		return bioCrfModelFile;
	}
	/**
	 * @param bioCrfModelFile the bioCrfModelFile to set
	 */
	public void setBioCrfModelFile(String bioCrfModelFile) {
		this.bioCrfModelFile = bioCrfModelFile;
	}
	
	public void setRemoveExistingNEs(boolean removeExistingNEs) {
		this.removeExistingNEs = removeExistingNEs;
	}
	
	public boolean isRemoveExistingNEs() {
		return this.removeExistingNEs;
	}
	
	/**
	 * @param useSemanticTypes the useSemanticTypes to set
	 */
	public void setUseSemanticTypes(boolean useSemanticTypes) {
		this.useSemanticTypes = useSemanticTypes;
	}
	
	/**
	 * @return the useSemanticTypes
	 */
	public boolean isUseSemanticTypes() {
		return useSemanticTypes;
	}
}
