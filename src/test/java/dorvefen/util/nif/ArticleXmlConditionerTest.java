/*
 * Builds batch folders of article XML under a temp root. It checks that ArticleXmlConditioner
 * finds the files of a chosen batch and writes conditioned copies to an output root. It also
 * checks that BadXmlConditioner closes the open elements of cut-off input, so the result parses
 * with the right root. The other nif tests also use putArticle to place a bundled resource as
 * batch/id/main.xml, and setField sets the conditioner's private root folders by reflection.
 */
package dorvefen.util.nif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dorvefen.nlp.common.CharSetEncoding;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;
import org.jdom.xpath.XPath;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ArticleXmlConditioner (and its BadXmlConditioner) on an Elsevier-style batch: a complete article
 * and a truncated one, under NIF.../S.../main.xml.
 */
public class ArticleXmlConditionerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Copies the classpath resource /nif/<resource> to root/batch/id/main.xml, creating the
	 * folders, and returns the copy. Files.copy throws if the target already exists, so each
	 * batch/id pair can be used only once per root.
	 */
	static File putArticle(File root, String batch, String id, String resource) throws Exception {
		File dir = new File(root, batch + "/" + id);
		dir.mkdirs();
		File f = new File(dir, "main.xml");
		Files.copy(new File(ArticleXmlConditionerTest.class.getResource("/nif/" + resource).toURI()).toPath(), f.toPath());
		return f;
	}

	/**
	 * getDeclaredField finds only fields declared on the object's own class, not inherited ones.
	 */
	static void setField(Object o, String name, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	@Test
	public void batchArticlesAreConditionedAndTruncatedOnesClosed() throws Exception {
		File in = tmp.newFolder("in"), out = tmp.newFolder("out");
		putArticle(in, "NIF00000000000010", "S1", "article.xml");
		putArticle(in, "NIF00000000000010", "S2", "article_truncated.xml");
		// A second batch that is not requested, used to check that it is left alone.
		putArticle(in, "NIF00000000000011", "S3", "article.xml");
		ArticleXmlConditioner axc = new ArticleXmlConditioner(CharSetEncoding.UTF8);
		setField(axc, "inRootDir", in.getPath());
		setField(axc, "outRootDir", out.getPath());

		// Only the requested batch is searched, which gives its two main.xml files.
		List<File> files = axc.findFiles(Collections.singleton("NIF00000000000010"));
		assertEquals(2, files.size());
		axc.fixFiles(files);

		// both outputs declare the ce prefix and parse; the truncated one keeps what it had
		Element full = Utils.loadXML(out + "/NIF00000000000010/S1/main.xml");
		// All three section titles of the complete article survive conditioning.
		assertEquals(3, XPath.selectNodes(full, "//ce:section-title").size());
		Element cut = Utils.loadXML(out + "/NIF00000000000010/S2/main.xml");
		assertEquals("GFAP expression in the mouse hippocampus",
				((Element) XPath.selectSingleNode(cut, "//head/ce:title")).getText());
		// At least two section titles are expected to survive in the cut-off article.
		assertTrue(XPath.selectNodes(cut, "//ce:section-title").size() >= 2);
		// Nothing is written for the batch that was not requested.
		assertTrue(!new File(out, "NIF00000000000011").exists());
	}

	@Test
	public void badXmlConditionerClosesOpenTags() throws Exception {
		File bad = putArticle(tmp.getRoot(), "b", "c", "article_truncated.xml");
		File fixed = new File(tmp.getRoot(), "fixed.xml");
		new BadXmlConditioner(bad.getPath(), CharSetEncoding.UTF8).fix(fixed.getPath());
		String text = new String(Files.readAllBytes(fixed.toPath()), "UTF-8");
		// The closed file must end with the root's end tag and parse with article as its root.
		assertTrue(text.trim().endsWith("</article>"));
		assertEquals("article", Utils.loadXML(fixed.getPath()).getName());
	}

	@Test
	public void truncatedLinksNestedParasAndSimpleArticlesAreClosed() throws Exception {
		// Three cut-off inputs: inside a list item after a link, in text after a nested para and
		// list were already closed, and inside a simple-article. Each must come out parseable.
		String[] cuts = {
				"<article docsubtype=\"fla\"><body><ce:sections><ce:section><ce:para>Mice were from <ce:inter-ref"
						+ " xlink:href=\"http://www.jax.org/\">JAX</ce:inter-ref>.</ce:para>\n<ce:list><ce:list-item>Drugs were gi",
				"<article docsubtype=\"fla\"><body><ce:sections><ce:section><ce:para>Drugs:<ce:list><ce:list-item>"
						+ "<ce:para>haloperidol</ce:para></ce:list-item></ce:list> was gi",
				"<simple-article docsubtype=\"sco\"><body><ce:para>GFAP was st" };
		File bad = tmp.newFile("cut.xml");
		for (int i = 0; i < cuts.length; i++) {
			Files.write(bad.toPath(), cuts[i].getBytes("UTF-8"));
			File fixed = new File(tmp.getRoot(), "fixed" + i + ".xml");
			new BadXmlConditioner(bad.getPath(), CharSetEncoding.UTF8).fix(fixed.getPath());
			// The expected root name is the text between the leading '<' and the first space, for
			// example article or simple-article.
			assertEquals(cuts[i].substring(1, cuts[i].indexOf(' ')), Utils.loadXML(fixed.getPath()).getName());
		}
	}
}
