/*
 * Swaps System.in, System.out and System.err around each test, and moves user.home to a temporary
 * folder. This lets the console tools IndexFileTools and FNTools read a scripted session while
 * their output is captured. Each test copies an index into runs/common, sets the whole typed
 * session, then calls execute. It checks the printed prompts, the errors on stderr and the .fixed
 * file the tool saves next to the index.
 */
package dorvefen.nlp.tools;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The console tools IndexFileTools and FNTools driven by commands typed on stdin, as a user types
 * them; the index under ${home}/dev/java/qametasearch/runs/common is edited and saved as .fixed.
 */
public class IndexFileConsoleToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	String oldHome;
	File runsDir;
	PrintStream oldOut, oldErr;
	InputStream oldIn;
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	ByteArrayOutputStream err = new ByteArrayOutputStream();

	@Before
	public void setUp() throws Exception {
		oldHome = System.getProperty("user.home");
		File home = tmp.newFolder("home");
		System.setProperty("user.home", home.getPath());
		// This is the runs/common path below the temporary home where the index files are placed.
		runsDir = new File(home, "dev/java/qametasearch/runs/common");
		oldOut = System.out;
		oldErr = System.err;
		oldIn = System.in;
		// Autoflush and UTF-8 ensure everything printed is already in the buffer when it is
		// decoded as UTF-8 below.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		System.setErr(new PrintStream(err, true, "UTF-8"));
	}

	@After
	public void tearDown() {
		System.setOut(oldOut);
		System.setErr(oldErr);
		// System.in is restored as well, because type replaces it in every test.
		System.setIn(oldIn);
		System.setProperty("user.home", oldHome);
	}

	/**
	 * Must be called before execute. The tool reads whatever System.in holds at that moment, and
	 * once these bytes run out, the stream reports end of input.
	 */
	void type(String lines) {
		System.setIn(new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void indexFileToolsFixesAnEntityBoundary() throws Exception {
		IndexFileJobsTest.copy("/tools/edited_index.xml", new File(runsDir, "orig_finished_hand_1_3_08_index.v1.xml"));
		// flurb is not a command, so it must be reported on stderr while the session goes on to
		// the fixNE steps.
		type("init\nsentences\nfind\nreceptors\nn\nflurb\n"
				// sentence 0: fix the protein to the suggested span, keep the disease
				+ "fixNE 0\ny\nf\ny\ny\ns\nn\n"
				// sentence 1 is fine; sentence 2: drop its entity and save
				+ "n\ny\nr\ny\n"
				+ "exit\n");
		new IndexFileTools().execute();

		String s = new String(out.toByteArray(), StandardCharsets.UTF_8);
		assertTrue(s.contains("Loaded 2 documents from "));
		assertTrue(s.contains("Doc: 2 S:The antibody was purchased from Abcam."));
		assertTrue(s.contains("===* LocIdx=0 idx=0 *==="));
		assertTrue(s.contains("Suggested Correction: Dopamine receptors (0,18)"));
		assertTrue(new String(err.toByteArray(), StandardCharsets.UTF_8).contains("Unknown command: flurb"));

		String fixed = IndexFileJobsTest.read(new File(runsDir, "orig_finished_hand_1_3_08_index.v1.xml.fixed").getPath());
		assertTrue(fixed.contains("<ne start=\"0\" end=\"18\" type=\"protein\""));
		assertTrue(fixed.contains("<ne start=\"46\" end=\"60\" type=\"disease\""));
		assertFalse(fixed.contains("type=\"antibody\""));
	}

	@Test
	public void fnToolsFindsAndFixesLabelEnds() throws Exception {
		IndexFileJobsTest.copy("/tools/edited_index.xml", new File(runsDir, "fn.xml"));
		// "el 0 8" prints the span [0,8]. "el 5", with one argument, is rejected on stderr.
		// fixLabelEnds followed by saveXml writes fn.xml.fixed.
		type("initialize fn.xml\nfind haloperidol\nel 0 8\nel 5\nslabels\nfixLabelEnds\nsaveXml\nquit\n");
		new FNTools().execute();

		String s = new String(out.toByteArray(), StandardCharsets.UTF_8);
		assertTrue(s.contains("Doc: 1 S:Patients received haloperidol for six weeks."));
		// The span [0,8] covers the eight characters of "Patients".
		assertTrue(s.contains("([0,8]) -> Patients"));
		assertTrue(new String(err.toByteArray(), StandardCharsets.UTF_8).contains("Unknown command: el with 1 argument(s)"));

		// label ends grow by one in the first document only
		String fixed = IndexFileJobsTest.read(new File(runsDir, "fn.xml.fixed").getPath());
		assertTrue(fixed.contains("<label fe=\"Place\" feType=\"Peripheral\" start=\"42\" end=\"60\""));
		// Recipient was [0,8] before the fix. Growing by one gives end 9, while the Seller label
		// in the Abcam sentence keeps end 36.
		assertTrue(fixed.contains("<label fe=\"Recipient\" feType=\"Core\" start=\"0\" end=\"9\""));
		assertTrue(fixed.contains("<label fe=\"Seller\" feType=\"Core\" start=\"32\" end=\"36\""));
	}
}
