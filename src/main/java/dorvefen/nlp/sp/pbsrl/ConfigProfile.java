/*
 * Describes one model profile: a name, plus the work directory and predicates file it resolves to.
 * fromXml reads these from an XML element and is the only code here that sets workDir.
 */
package dorvefen.nlp.sp.pbsrl;

import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;

import java.io.File;

import org.jdom.Element;

public class ConfigProfile {
    
    private String name;
    private String workDir;
    private String allowedPredicatesFile;
    
    public ConfigProfile(String name_) {
        name = name_;
    }

    public String getName() {
        return name;
    }

    public String getWorkDir() {
        return workDir;
    }

    public String getAllowedPredicatesFile() {
        return allowedPredicatesFile;
    }

    public void setAllowedPredicatesFile(String allowedPredicatesFile) {
        this.allowedPredicatesFile = allowedPredicatesFile;
    }

    /**
     * Reads the name attribute and the trimmed predicates-file text, passing the text through
     * FileUtils.adjustPath. An explicit model-dir must already be a directory. Without one, the
     * directory is "${home}/.pbsrl/" plus the name, for example "${home}/.pbsrl/test" for the name
     * test. Either way the final assertion requires the directory to exist, because nothing here
     * creates it.
     */
    public static ConfigProfile fromXml(Element e) {
        String profileName = e.getAttributeValue("name");
        ConfigProfile cp = new ConfigProfile(profileName);
        
        String allowedPredicatesFile = e.getChildTextTrim("predicates-file");
        cp.setAllowedPredicatesFile(FileUtils.adjustPath(allowedPredicatesFile));
        
        if (e.getChild("model-dir") != null) {
            String modelDir = FileUtils.adjustPath(e.getChildTextTrim("model-dir"));
            Assertion.assertTrue(new File(modelDir).isDirectory(), "model-dir not a valid path:" + modelDir);
            cp.workDir = modelDir;
        } else {
            cp.workDir = FileUtils.adjustPath("${home}/.pbsrl/" + profileName);
        }
        
        File file = new File(cp.workDir);
        Assertion.assertTrue(file.exists() && file.isDirectory());
        
        return cp;
    }
}
