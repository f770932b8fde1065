/*
 * Checks the BLLIP parse step two ways: BLLIPParserApplier over a sentence index with the parser
 * and kill scripts from stubs/bin, and BLLIPParserManager directly with scripts the test writes
 * into its temporary folder. The second test's parser script acts on its input file name, so the
 * first run fails and the retry succeeds, and its kill script leaves a marker file that shows
 * whether it was ever run.
 */
package dorvefen.nlp.parsing.syntactic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.NLPFile;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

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
		config.setParserScript(new File("stubs/bin/parse.sh").getAbsolutePath());
		config.setKillParserScript(new File("stubs/bin/kill_orphan_parsers.sh").getAbsolutePath());
		BLLIPParserApplier bpa = new BLLIPParserApplier(config, CharSetEncoding.UTF8);
		// Holding the class lock means only one such handle call runs at a time among code that
		// locks the same object.
		synchronized (BLLIPParserApplier.class) {
			bpa.handle(NLPFile.createIndexXmlFile(in), NLPFile.createIndexXmlFile(out.getPath()));
		}

		// The shared check from CharniakMcCloskyParseApplierTest requires a matching parse tree on
		// each of the 3 sentences.
		CharniakMcCloskyParseApplierTest.assertEveryParseTreeMatches(out.getPath(), 3);
	}

	/**
	 * The parser fails on the second sentence; the retry on the third outlasts the first run's
	 * 30 second watch, which must not run the kill script over the retry.
	 */
	@Test(timeout = 90000)
	public void retryAfterAFailedSentenceIsNotKilled() throws Exception {
		File in = tmp.newFile("split_1.in");
		Files.write(in.toPath(), Arrays.asList("<s> Dogs bark . </s>", "<s> Bad one . </s>", "<s> Cats sleep . </s>"));
		File killed = new File(tmp.getRoot(), "killed");
		// Any other input prints the Dogs tree and exits 1; an input ending in _rem.in takes 20
		// plus 15 seconds, 35 in all, past the 30 second watch, printing the Cats tree in between.
		File parser = script("parse", "case \"$1\" in *_rem.in) sleep 20; echo '(S1 (S (NP (NNS Cats)) (VP (VBP sleep)) (. .)))'; sleep 15;;\n"
				+ "*) echo '(S1 (S (NP (NNS Dogs)) (VP (VBP bark)) (. .)))'; exit 1;; esac");
		BLLIPParserConfig config = new BLLIPParserConfig(tmp.getRoot().getAbsolutePath());
		config.setParserScript(parser.getPath());
		// The kill script only touches the killed file, so its presence shows it ran.
		config.setKillParserScript(script("kill", "touch " + killed.getPath()).getPath());
		BLLIPParserManager bpm = new BLLIPParserManager(config, in.getPath(), CharSetEncoding.UTF8);
		bpm.parse();

		assertFalse(killed.exists());
		// The output keeps two trees, one from the failed first run and one from the retry.
		assertEquals(2, Files.readAllLines(Paths.get(bpm.getParseOutFile())).size());
	}

	/**
	 * Writes a bash script with the given body to the temporary folder and marks it executable.
	 */
	private File script(String name, String body) throws Exception {
		File f = new File(tmp.getRoot(), name + ".sh");
		Files.write(f.toPath(), ("#!/bin/bash\n" + body + "\n").getBytes());
		f.setExecutable(true);
		return f;
	}
}
