package dorvefen.util.nif.ner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.NEInfo;
import dorvefen.nlp.common.index.SentenceInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** IdxFileUtils -c commands (the OpenNLP parser model is read from the classpath). */
public class IdxFileUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** idx_a.xml with the given (from, to) replacements */
	File in(String... fromTo) throws Exception {
		String s = new String(Files.readAllBytes(new File(CRFRecognizersTest.res("idx_a.xml")).toPath()), StandardCharsets.UTF_8);
		for (int i = 0; i < fromTo.length; i += 2) {
			s = s.replace(fromTo[i], fromTo[i + 1]);
		}
		File f = tmp.newFile();
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	static FileInfo run(String cmd, File in, String... more) throws Exception {
		// The output is written next to the input as "<input>_out.xml".
		File out = new File(in.getPath() + "_out.xml");
		// Argument layout: "-c cmd -i in", then the extra arguments, then "-o out": 4 fixed slots
		// plus the extras plus 2.
		String[] args = new String[4 + more.length + 2];
		args[0] = "-c"; args[1] = cmd; args[2] = "-i"; args[3] = in.getPath();
		System.arraycopy(more, 0, args, 4, more.length);
		args[args.length - 2] = "-o"; args[args.length - 1] = out.getPath();
		IdxFileUtils.cli(args);
		return new FileInfo(out.getPath(), CharSetEncoding.UTF8);
	}

	@Test
	public void removeNE() throws Exception {
		for (DocumentInfo di : run("remove-ne", in()).getDiList()) {
			for (SentenceInfo si : di.getSiList()) {
				assertFalse(si.hasNamedEntities());
			}
		}
	}

	@Test
	public void fixParenKeepsTheNEsOnTheirText() throws Exception {
		// "( Dako" written with -LRB-: offsets of the NEs after it move back by 4
		FileInfo fi = run("fix-paren", in("antibody ( Dako , Z0334 )", "antibody -LRB- Dako , Z0334 -RRB-",
				"start=\"57\" end=\"61\"", "start=\"61\" end=\"65\""));
		// "-LRB-" is 5 characters against 1 for "(", so the vendor input was moved from 57–61 to
		// 61–65. After fix-paren the text shows "(" again and the span must cover "Dako" once
		// more.
		SentenceInfo si = fi.getDiList().get(0).getSiList().get(0);
		assertEquals("Sections were incubated with rabbit anti-GFAP antibody ( Dako , Z0334 ) .", si.getText().getText());
		// The vendor is the second NE of the sentence; the antibody comes first.
		NEInfo vendor = si.getNeList().get(1);
		assertEquals("Dako", vendor.extractNE(si.getText().getText()));
	}

	@Test
	public void addParseTreesWithOpenNLP() throws Exception {
		// The parse tree of sentence idx 3 is emptied, so add-pt has to produce it; that sentence
		// is the first one of the second document.
		File in = in("<pt idx=\"3\">(S1 (S (NP (NN Tissue)) (VP (VBD was) (VP (VBN fixed) (PP (IN in) (NP (NN PBS))))) (. .)))</pt>",
				"<pt idx=\"3\"></pt>");
		SentenceInfo si = run("add-pt", in).getDiList().get(1).getSiList().get(0);
		assertTrue(si.getPt().getText(), si.getPt().getText().startsWith("(S1 (S (NP (NN Tissue))"));
	}
}
