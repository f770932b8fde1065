/*
 * A serializable holder for user settings: a default work directory and the SRL index file path.
 * The path accessors are package-private, so only classes in this ui package read or change it.
 */
package dorvefen.nlp.ie.nominalization.ui;

import java.io.Serializable;

public class Config implements Serializable {
	private static final long serialVersionUID = 1L;
	protected String defaultWorkDir;
	protected String srlIndexXmlFile;
	
	public String getDefaultWorkDir() {
		return defaultWorkDir;
	}
	public void setDefaultWorkDir(String defaultWorkDir) {
		this.defaultWorkDir = defaultWorkDir;
	}

	String getSrlIndexXmlFile() {
		return srlIndexXmlFile;
	}
	void setSrlIndexXmlFile(String srlIndexXmlFile) {
		this.srlIndexXmlFile = srlIndexXmlFile;
	}

}
