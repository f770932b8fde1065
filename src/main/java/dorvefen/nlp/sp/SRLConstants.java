/*
 * Holds one path constant, resolved by FileUtils.adjustPath during class initialization.
 */
package dorvefen.nlp.sp;

import dorvefen.util.FileUtils;

/**
 * Global static constants
 * 
 */
public class SRLConstants {
	public static final String svmSRLInfoXMLFile = FileUtils
			.adjustPath("${home}/dev/java/dorvefen/conf/srl/svm_ova_srl_info.xml");
}
