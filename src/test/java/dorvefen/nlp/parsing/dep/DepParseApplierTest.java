/*
 * Runs DepParseApplier over a parsed index resource, then reads the output back through FileInfo
 * to check the dependencies stored for each sentence. Each dependency is flattened to a
 * name(token-index, token-index) string, so the checks can look for single relations in one list.
 */
package dorvefen.nlp.parsing.dep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.NLPFile;
import dorvefen.nlp.common.index.DependencyInfo;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.SentenceInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The dependency parse step as its main runs it: collapsed typed dependencies from each sentence's
 * parse tree, added to the sentence.
 */
public class DepParseApplierTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void addsTypedDependenciesToEverySentence() throws Exception {
		String in = new File(getClass().getResource("/parsing/pt_index.xml").toURI()).getPath();
		File out = new File(tmp.getRoot(), "pt_index_dep.xml");
		// The temporary folder serves as the config's work directory.
		DepParseConfig config = new DepParseConfig(tmp.getRoot().getAbsolutePath());
		new DepParseApplier(config).handle(NLPFile.createIndexXmlFile(in),
				NLPFile.createIndexXmlFile(out.getPath()));

		List<String> deps = new ArrayList<String>();
		int count = 0;
		for (DocumentInfo di : new FileInfo(out.getPath(), CharSetEncoding.UTF8).getDiList()) {
			for (SentenceInfo si : di.getSiList()) {
				// Every sentence must have at least one dependency.
				assertTrue(!si.getDti().getDepList().isEmpty());
				count++;
				for (DependencyInfo dep : si.getDti().getDepList()) {
					// First token and index, then second, as in nsubj(regulate-2, receptors-1).
					deps.add(dep.getName() + "(" + dep.getFirstToken() + "-" + dep.getFirstIdx() + ", "
							+ dep.getSecondToken() + "-" + dep.getSecondIdx() + ")");
				}
			}
		}
		assertTrue(deps.toString(), deps.contains("nsubj(regulate-2, receptors-1)"));
		assertTrue(deps.toString(), deps.contains("appos(haloperidol-2, Haldol-4)"));
		// A relation name with a colon subtype, such as nsubj:pass, is kept whole.
		assertTrue(deps.toString(), deps.contains("nsubj:pass(purchased-3, antibody-1)"));
		// Three sentences in all, across every document of the file.
		assertEquals(3, count);
	}
}
