/*
 * Runs the Charniak-McClosky parse applier end to end on index XML files, with its config pointed
 * at shell scripts that play the parser, and then reads the output index back to check its parse
 * trees. Each test builds the config around a fresh parsing folder in the temporary folder. One
 * test checks every tree against its sentence through PTSentenceMatcher. The other writes a script
 * that exits on one sentence and checks that only that sentence is left without a tree.
 */
package dorvefen.nlp.parsing.syntactic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.NLPFile;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.common.index.TextInfo;
import dorvefen.nlp.tools.PTSentenceMatcher;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Charniak-McClosky parse step, run as its main runs it, with the parse.sh stand-in of
 * stubs/bin (the test runs in the checkout's root).
 */
public class CharniakMcCloskyParseApplierTest {
	/**
	 * A fresh folder per test holds the output index and the parser's working folder, so the two
	 * runs never see each other's files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void addsAMatchingParseTreeToEverySentence() throws Exception {
		// The resource is resolved through a URI, so escaped characters in its location still map
		// to a real file path.
		String in = new File(getClass().getResource("/parsing/sentences_index.xml").toURI()).getPath();
		File out = new File(tmp.getRoot(), "x_with_pt.xml");
		CharniakMcCloskyParseConfig config = new CharniakMcCloskyParseConfig(
				tmp.newFolder("parsing").getAbsolutePath());
		// Made absolute before the applier gets them, since these relative paths only resolve
		// against the directory the test JVM started in.
		config.setParserScript(new File("stubs/bin/parse.sh").getAbsolutePath());
		config.setKillParserScript(new File("stubs/bin/kill_orphan_parsers.sh").getAbsolutePath());
		new CharniakMcCloskyParseApplier(config).handle(NLPFile.createIndexXmlFile(in),
				NLPFile.createIndexXmlFile(out.getPath()));

		// Three is the number of sentences the helper must find across all documents of the
		// output.
		assertEveryParseTreeMatches(out.getPath(), 3);
	}

	/**
	 * A sentence that makes the parser exit with an error is skipped; the run goes on after it.
	 */
	@Test
	public void resumesAfterASentenceThatCrashesTheParser() throws Exception {
		File script = tmp.newFile("crashing_parse.sh");
		FileWriter w = new FileWriter(script);
		// The script reads the file named by its first argument line by line and strips the <s>
		// and </s> markers. It exits with status 1 when the sentence holds CRASH. Otherwise it
		// prints a flat tree with each whitespace word as (X word) under S1, so "Alpha binds
		// beta." becomes (S1 (X Alpha) (X binds) (X beta.)).
		w.write("#!/bin/bash\nwhile IFS= read -r line; do s=\"${line#<s> }\"; s=\"${s% </s>}\";\n"
				+ "case \"$s\" in *CRASH*) exit 1;; esac\n"
				+ "t=\"\"; for x in $s; do t=\"$t (X $x)\"; done; echo \"(S1$t)\"; done < \"$1\"\n");
		w.close();
		// Without the executable bit the applier could not start the script.
		script.setExecutable(true);
		FileInfo fi = new FileInfo("", "", "");
		DocumentInfo di = new DocumentInfo(1);
		fi.appendDocument(di);
		String[] sentences = { "Alpha binds beta.", "CRASH comes here.", "Gamma binds delta." };
		for (int i = 0; i < sentences.length; i++) {
			// Each sentence index equals its position in the array, and the second TextInfo is
			// left empty.
			di.addSentenceInfo(new SentenceInfo(1, i, new TextInfo(sentences[i], i), new TextInfo("", i)), 1);
		}
		File in = new File(tmp.getRoot(), "in.xml");
		fi.saveAsXML(in.getPath());
		File out = new File(tmp.getRoot(), "out.xml");
		CharniakMcCloskyParseConfig config = new CharniakMcCloskyParseConfig(
				tmp.newFolder("parsing").getAbsolutePath());
		config.setParserScript(script.getAbsolutePath());
		new CharniakMcCloskyParseApplier(config).handle(NLPFile.createIndexXmlFile(in.getPath()),
				NLPFile.createIndexXmlFile(out.getPath()));

		java.util.List<SentenceInfo> siList = new FileInfo(out.getPath()).getDiList().get(0).getSiList();
		assertEquals("(S1 (X Alpha) (X binds) (X beta.))", siList.get(0).getPt().getText());
		// The crashing sentence ends up with an empty tree text instead of stopping the run.
		assertEquals("", siList.get(1).getPt().getText());
		assertEquals("(S1 (X Gamma) (X binds) (X delta.))", siList.get(2).getPt().getText());
	}

	/**
	 * Every sentence of the index file has a parse tree from the parser ("ch") that
	 * PTSentenceMatcher matches back to the sentence's text.
	 */
	static void assertEveryParseTreeMatches(String indexXmlFile, int numSentences) throws Exception {
		PTSentenceMatcher matcher = PTSentenceMatcher.createFromIndexXmlFile(indexXmlFile,
				CharSetEncoding.LATIN1);
		int count = 0;
		for (DocumentInfo di : new FileInfo(indexXmlFile).getDiList()) {
			for (SentenceInfo si : di.getSiList()) {
				assertEquals("ch", si.getPt().getSource());
				PTSentenceMatcher.MatchInfo mi = matcher.matches(si.getText().getText());
				assertNotNull("no tree matches " + si.getText().getText(), mi);
				assertEquals(si.getPt().getText(), mi.getPTree());
				count++;
			}
		}
		// The count catches an output with fewer sentences than expected, which the loop alone
		// would let through.
		assertEquals(numSentences, count);
	}
}
