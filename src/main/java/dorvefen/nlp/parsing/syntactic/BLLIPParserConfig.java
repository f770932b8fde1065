/*
 * Holds the settings of the parsing step: the parse input and output file names, the chunk size,
 * and the paths of the parser script and of the script that kills leftover parser processes. The
 * constructor calls the base class's init, then prints each non-static field with its value by
 * reflection.
 */
package dorvefen.nlp.parsing.syntactic;

import dorvefen.nlp.common.services.config.AbstractConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class BLLIPParserConfig extends AbstractConfig {

	private static final long serialVersionUID = 1L;
	
	private String parseInFile;
	private String parseOutFile;
	/**
	 * Largest number of sentences per chunk file; BLLIPParserApplier asserts it is positive before
	 * splitting.
	 */
	private int splitSize = 400;
	private String parserScript = "/usr/local/bin/parse.sh";
	private String killParserScript = "/usr/local/bin/kill_orphan_parsers.sh";
		
	public static final String DEFAULT_parseInFile = "sentences.in";
	public static final String DEFAULT_parseOutFile = "sentences.out";
	
	public BLLIPParserConfig(String workDir) throws Exception {
		super(workDir);
		// Field initialisers run after super(workDir) returns but before this call, so any value
		// init assigns to these fields is not overwritten by the defaults above.
		init();
		Class<?> clazz = this.getClass();
		// getDeclaredFields covers only the fields declared by the runtime class itself, so
		// settings inherited from AbstractConfig are not printed.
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
