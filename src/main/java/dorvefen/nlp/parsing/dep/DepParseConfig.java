/*
 * Holds the file paths used by the dependency-parse step (the tree file, the dependency output
 * file and an error log file) on top of a work directory passed to AbstractConfig. The constructor
 * hands the directory to the base class, calls init() and then prints the instance fields this
 * class declares.
 */
package dorvefen.nlp.parsing.dep;

import dorvefen.nlp.common.services.config.AbstractConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class DepParseConfig extends AbstractConfig {

	private static final long serialVersionUID = 1L;
	
	private String treeFile;	// the index.tree file ...
	private String depOutFile;
	private String errorLogFile;
	
	public static final String DEFAULT_treeFile = "index.tree";
	public static final String DEFAULT_depOutFile = "dep.out";
	
	
	public DepParseConfig(String workDir) throws Exception {
		super(workDir);
		init();
		Class<?> clazz = getClass();
		Field[] fields = clazz.getDeclaredFields();
		showFields(fields);
	}
	
	// handy method for debugging
	void showFields(Field[] fields) throws Exception {
		for (Field f : fields) {
			int modifiers = f.getModifiers();
			
			if (! Modifier.isStatic(modifiers)) {
				System.out.println(f.getName() + " : " + f.get(this));
			}
		}
	}

	public String getTreeFile() {
		return treeFile;
	}

	public String getDepOutFile() {
		return depOutFile;
	}
	
	public String getErrorLogFile() {
		return errorLogFile;
	}

	public void setTreeFile(String treeFile) {
		this.treeFile = treeFile;
	}

	public void setDepOutFile(String depOutFile) {
		this.depOutFile = depOutFile;
	}

	public void setErrorLogFile(String errorLogFile) {
		this.errorLogFile = errorLogFile;
	}	
	
}
