package dorvefen.nlp.tools;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.velocity.runtime.RuntimeInstance;
import org.apache.velocity.runtime.RuntimeSingleton;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ParseTreeSVGBuilder's main draws each tree of a hand-made index with Graphviz dot and writes the
 * page from the shipped svg.vm.
 */
public class ParseTreeSVGBuilderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	String oldHome;

	/** Velocity's engine is a JVM-wide singleton that keeps the template path of its first init. */
	static void resetVelocity() throws Exception {
		// Replaces the private field holding the singleton's instance, so the next init starts
		// afresh and reads svg.vm below the temporary home.
		Field ri = RuntimeSingleton.class.getDeclaredField("ri");
		ri.setAccessible(true);
		ri.set(null, new RuntimeInstance());
	}

	@Before
	public void setUp() throws Exception {
		oldHome = System.getProperty("user.home");
		// The main finds dev/java/qametasearch below user.home, so its reads and writes stay in
		// the temporary folder.
		System.setProperty("user.home", tmp.getRoot().getPath());
		resetVelocity();
	}

	@After
	public void tearDown() throws Exception {
		System.setProperty("user.home", oldHome);
		// Reset again so a later test in the same JVM does not inherit this folder's template
		// path.
		resetVelocity();
	}

	@Test
	public void mainWritesOneSVGPerSentenceAndThePage() throws Exception {
		File qams = new File(tmp.getRoot(), "dev/java/qametasearch");
		new File(qams, "runs/common").mkdirs();
		new File(qams, "reports/pt").mkdirs();
		new File(qams, "conf").mkdirs();
		Files.copy(getClass().getResourceAsStream("/conf/svg.vm"), new File(qams, "conf/svg.vm").toPath());
		// The main reads this file name; the page name checked at the end is built from it.
		Files.copy(getClass().getResourceAsStream("/parsetree/small_index.xml"),
				new File(qams, "runs/common/doc_2_index-stripped.xml").toPath());

		ParseTreeSVGBuilder.main(new String[0]);

		File svg2 = new File(qams, "reports/pt/svg/2.svg");
		String svg = new String(Files.readAllBytes(svg2.toPath()), StandardCharsets.UTF_8);
		assertTrue(svg.contains("<svg"));
		assertTrue(svg.contains(">give/VBP</text>"));
		assertTrue(new File(qams, "reports/pt/svg/3.svg").exists());
		String page = new String(Files.readAllBytes(new File(qams, "reports/pt/doc_2_index-stripped_svg.html").toPath()),
				StandardCharsets.ISO_8859_1);
		assertTrue(page.contains("Dogs give and give .<br>"));
		assertTrue(page.contains("<img src=\"svg/3.svg\""));
	}
}
