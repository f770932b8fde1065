package dorvefen.nlp.parsing.syntactic;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.NLPFile;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The BLLIP parse step as SyntacticParsingPipeline.parseViaBLLIP runs it, with the parse.sh
 * stand-in of stubs/bin (the test runs in the checkout's root).
 */
public class BLLIPParserApplierTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void addsAMatchingParseTreeToEverySentence() throws Exception {
		String in = new File(getClass().getResource("/parsing/sentences_index.xml").toURI()).getPath();
		File out = new File(tmp.getRoot(), "out.xml");
		BLLIPParserConfig config = new BLLIPParserConfig(tmp.getRoot().getAbsolutePath());
		// The scripts are resolved against the working directory, so the test must run from the
		// checkout root.
		config.setParserScript(new File("stubs/bin/parse.sh").getAbsolutePath());
		config.setKillParserScript(new File("stubs/bin/kill_orphan_parsers.sh").getAbsolutePath());
		BLLIPParserApplier bpa = new BLLIPParserApplier(config, CharSetEncoding.UTF8);
		// The parse runs while holding the BLLIPParserApplier class lock. Only other code that
		// takes the same lock is kept from running at the same time.
		synchronized (BLLIPParserApplier.class) {
			bpa.handle(NLPFile.createIndexXmlFile(in), NLPFile.createIndexXmlFile(out.getPath()));
		}

		CharniakMcCloskyParseApplierTest.assertEveryParseTreeMatches(out.getPath(), 3);
	}
}
