/*
 * Holds the parsing step's settings: input and output file names, the chunk size, and the paths of
 * the parser script and of the script that kills leftover parser processes. The constructor calls
 * the base class's init and then prints every non-static field with its value through reflection.
 */
package dorvefen.nlp.parsing.syntactic;

import dorvefen.nlp.common.services.config.AbstractConfig;
import dorvefen.util.FileUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class CharniakMcCloskyParseConfig  extends AbstractConfig {

	private static final long serialVersionUID = 1L;
	
	private String parseInFile;
	private String parseOutFile;
	/**
	 * Largest number of sentences per chunk; CharniakMcCloskyParseApplier asserts it is positive.
	 */
	private int splitSize = 400;
	/**
	 * The default script paths are passed through FileUtils.adjustPath when each instance is
	 * built.
	 */
	private String parserScript = FileUtils.adjustPath("${home}/tools/biomodel/parse.sh");
	private String killParserScript = FileUtils.adjustPath("${home}/tools/biomodel/kill_orphan_parsers.sh");
		
	public static final String DEFAULT_parseInFile = "sentences.in";
	public static final String DEFAULT_parseOutFile = "sentences.out";
	
	public CharniakMcCloskyParseConfig(String workDir) throws Exception {
		super(workDir);
		// Initialisers run after super(workDir) but before this call, so values that init assigns
		// are not replaced by the defaults above.
		init();
		Class<?> clazz = this.getClass();
		// Only fields declared by the runtime class itself are listed, so inherited AbstractConfig
		// settings are not printed.
		Field[] fields = clazz.getDeclaredFields();
		showFields(fields);
	}

	void showFields(Field[] fields) throws Exception {
		for (Field f : fields) {
			int modifiers = f.getModifiers();
			if (!Modifier.isStatic(modifiers)) {
				System.out.println(f.getName() + " : " + f.get(this));
			}
		}
	}
	
	public String getParseInFile() {
		return parseInFile;
	}

	public void setParseInFile(String parseInFile) {
		this.parseInFile = parseInFile;
	}

	public String getParseOutFile() {
		return parseOutFile;
	}

	public void setParseOutFile(String parseOutFile) {
		this.parseOutFile = parseOutFile;
	}

	public void setSplitSize(int splitSize) {
		this.splitSize = splitSize;
	}

	public int getSplitSize() {
		return splitSize;
	}

	public void setParserScript(String parserScript) {
		this.parserScript = parserScript;
	}

	public String getParserScript() {
		return parserScript;
	}

	public void setKillParserScript(String killParserScript) {
		this.killParserScript = killParserScript;
	}

	public String getKillParserScript() {
		return killParserScript;
	}
	
}
