package dorvefen.nlp.parsing.syntactic;

import dorvefen.nlp.common.CharSetEncoding;

/**
 * Runs the Charniak-McClosky parser script on one split file (Latin-1), collects its trees from
 * standard output, and restarts after a sentence that makes the parser fail or hang: the
 * BLLIPParserManager run with the scripts of a CharniakMcCloskyParseConfig.
 */
public class ParserManager extends BLLIPParserManager {

	public ParserManager(CharniakMcCloskyParseConfig config, String parseInFile) throws Exception {
		// Split files are always read as Latin-1.
		super(toBLLIPParserConfig(config), parseInFile, CharSetEncoding.LATIN1);
	}

	private static BLLIPParserConfig toBLLIPParserConfig(CharniakMcCloskyParseConfig config)
			throws Exception {
		// Only the work directory and the two scripts are carried over from the Charniak-McClosky
		// config.
		BLLIPParserConfig bpc = new BLLIPParserConfig(config.getWorkDir());
		bpc.setParserScript(config.getParserScript());
		bpc.setKillParserScript(config.getKillParserScript());
		return bpc;
	}
}
