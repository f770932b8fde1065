package dorvefen.nlp.common.services.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ErrorLogServiceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A record with no message takes the throwable's message and carries its stack trace. */
	@Test
	public void errorRecordIsAppendedWithStackTrace() throws Exception {
		File logFile = tmp.newFile("errors.log");
		Files.write(logFile.toPath(), "earlier run\n".getBytes());
		ErrorLogService els = new ErrorLogService(logFile.getAbsolutePath(), ErrorLogServiceTest.class);
		els.error(null, new IllegalStateException("no parse tree"));
		els.error(null, null);
		els.shutdown();

		List<String> lines = Files.readAllLines(logFile.toPath());
		assertEquals("earlier run", lines.get(0));
		assertEquals(ErrorLogServiceTest.class.getCanonicalName(), lines.get(1));
		assertTrue(lines.get(2), lines.get(2).startsWith("Error:["));
		assertEquals("no parse tree", lines.get(4));
		assertEquals("Stacktrace:", lines.get(5));
		assertEquals("java.lang.IllegalStateException: no parse tree", lines.get(6));
		assertEquals("---------------------------------------------------", lines.get(lines.size() - 1));
		assertEquals(1, lines.stream().filter(l -> l.startsWith("Error:[")).count());
	}
}
