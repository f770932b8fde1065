/*
 * Runs real programs (cat, env, seq) through Executor and checks exit codes, the text returned by
 * getOutput, and the lines handed to a ProcessOutputListener. Collector records the stdout and
 * stderr lines it receives so tests can compare them. Output on the error stream must raise an
 * exception unless setErrorStreamReliable(false) was called first. The asynchronous test waits for
 * the process and joins the output consumer thread before it counts lines.
 */
package dorvefen.util;

import static dorvefen.CapturedOut.captureOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ExecutorTest {

	/**
	 * Keeps stdout and stderr lines in two separate lists, each in arrival order.
	 */
	static class Collector implements ProcessOutputListener {
		List<String> out = new ArrayList<String>();
		List<String> err = new ArrayList<String>();

		public void outputAdded(String line) {
			out.add(line);
		}

		public void errorOutputAdded(String line) {
			err.add(line);
		}
	}

	@Test
	public void runsCommandAndHandsOutputToListener() throws Exception {
		File in = File.createTempFile("exec", ".in");
		in.deleteOnExit();
		Files.write(in.toPath(), Arrays.asList("(S1 (NN a))", "(S1 (NN b))"));
		// as the parser wrappers do: the program, its input file as argument, no user input
		Executor exec = new Executor("cat");
		Collector c = new Collector();
		exec.setOutputListener(c);
		// The empty array passes no user input. cat echoes the file, so the listener lines and the
		// collected output both mirror it, and the collected output ends each line with a newline.
		int rc = exec.execute3(in.getAbsolutePath(), new String[0]);
		assertEquals(0, rc);
		assertEquals(Arrays.asList("(S1 (NN a))", "(S1 (NN b))"), c.out);
		assertEquals("(S1 (NN a))\n(S1 (NN b))\n", exec.getOutput());
	}

	@Test
	public void errorOutputFailsUnlessMarkedUnreliable() throws Exception {
		// A temp-dir path expected not to exist, so cat writes an error naming it and exits
		// non-zero.
		String missing = new File(System.getProperty("java.io.tmpdir"), "no_such_file_h1").getPath();
		Executor exec = new Executor("cat");
		try {
			exec.execute3(missing, new String[0]);
			fail("stderr output must raise an exception");
		} catch (Exception x) {
			assertTrue(x.getMessage().contains("no_such_file_h1"));
		}
		exec = new Executor("cat");
		Collector c = new Collector();
		exec.setOutputListener(c);
		// With stderr marked unreliable, the same run returns its non-zero code instead of
		// throwing, and its single error line reaches the listener.
		exec.setErrorStreamReliable(false);
		assertNotEquals(0, exec.execute3(missing, new String[0]));
		assertEquals(1, c.err.size());
	}

	@Test
	public void executeWithoutEnvParamsInheritsTheEnvironment() throws Exception {
		Executor exec = new Executor("env");
		// With an empty argument string, env prints the environment it inherited, and PATH is
		// expected to be among the variables.
		assertEquals(0, exec.execute(""));
		assertTrue(exec.getOutput(), exec.getOutput().contains("PATH="));
	}

	/**
	 * The timeout makes a blocked child fail the test instead of hanging the build.
	 */
	@Test(timeout = 20000)
	public void asyncRunIsDrainedSoALongOutputDoesNotBlockTheChild() throws Exception {
		Executor exec = new Executor("seq");
		Collector c = new Collector();
		exec.setOutputListener(c);
		captureOut(() -> {
			assertEquals(0, exec.execute2("1 20000", true));
			assertEquals(0, exec.process.waitFor());
			// The 20000 lines are counted only after the process has exited and the consumer
			// thread has finished handing them to the listener.
			exec.outConsumer.join();
		});
		assertEquals(20000, c.out.size());
	}
}
