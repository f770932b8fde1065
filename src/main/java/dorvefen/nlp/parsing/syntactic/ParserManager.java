package dorvefen.nlp.parsing.syntactic;

import dorvefen.nlp.tools.PTSentenceMatcher;
import dorvefen.util.Assertion;
import dorvefen.util.Executor;
import dorvefen.util.FileUtils;
import dorvefen.util.ProcessOutputListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the Charniak-McClosky parser script on one split file (Latin-1), collects its trees from
 * standard output, and restarts after a sentence that makes the parser fail or hang. The twin of
 * BLLIPParserManager for CharniakMcCloskyParseConfig.
 */
public class ParserManager implements ProcessOutputListener {

	private String parseInFile;
	private String parseOutFile;
	private CharniakMcCloskyParseConfig config;
	private Executor exec;
	private PTSentenceMatcher ptsMatcher;
	private int ptCount = 0;
	private Monitor monitor = null;
	private List<String> parseInSentences = new ArrayList<String>();
	private List<String> ptList = new ArrayList<String>();
	/**
	 * The input sentence matching the latest tree of the parser output; parse resumes after it.
	 */
	private String lastProcessedSentence = null;

	public ParserManager(CharniakMcCloskyParseConfig config, String parseInFile) throws Exception {
		this.config = config;
		this.parseInFile = parseInFile;
		// "split_3.in" gives "split_3.out" in the same directory
		File f = new File(parseInFile);
		String name = f.getName().replaceFirst("\\.in$", ".out");
		parseOutFile = new File(f.getParentFile(), name).getAbsolutePath();
		ptsMatcher = new PTSentenceMatcher();
		loadSentences();
	}

	public String getParseOutFile() {
		return parseOutFile;
	}

	private void loadSentences() throws Exception {
		BufferedReader in = null;
		try {
			in = FileUtils.newLatin1CharSetReader(parseInFile);
			String line = null;
			while ((line = in.readLine()) != null) {
				if (line.trim().length() == 0)
					continue;
				line = line.replaceFirst("<s>", "");
				line = line.replaceFirst("<\\/s>$", "");
				parseInSentences.add(line.trim());
			}
		} finally {
			FileUtils.close(in);
		}
	}

	/**
	 * Parses the input file, restarting after sentences the parser fails on, and writes the
	 * collected parse trees to the parse output file.
	 */
	public void parse() throws Exception {
		int rc = handleParse(parseInFile);
		int prevLast = -2;
		int increment = 2;
		while (rc != 0) {
			// the sentence after the last matched one failed
			int last = parseInSentences.indexOf(lastProcessedSentence);
			Assertion.assertTrue(last >= 0);
			// failing again at the same place: skip one more sentence
			if (prevLast == last) {
				increment++;
			} else {
				increment = 2;
			}
			int startOffset = last + increment;
			if (startOffset >= parseInSentences.size())
				break;
			String remFile = writeRemainingParseInFile(startOffset);
			rc = handleParse(remFile);
			prevLast = last;
		}
		writeParseOutFile();
	}

	/**
	 * Runs the parser script on the given file under a 30 second no-output watchdog.
	 * @return the exit code, 1 on failure
	 */
	private int handleParse(String parseInputFile) throws Exception {
		exec = new Executor(config.getParserScript());
		exec.setOutputListener(this);
		monitor = new Monitor(exec, 30, config);
		Thread t = new Thread(monitor);
		t.setDaemon(true);
		t.start();
		int rc = 1;
		try {
			rc = exec.execute3(parseInputFile, new String[0]);
		} catch (Throwable ta) {
			ta.printStackTrace();
			rc = 1;
		}
		// the parser has ended either way, so the watchdog stops
		finish();
		return rc;
	}

	private void writeParseOutFile() throws Exception {
		BufferedWriter parseOut = null;
		try {
			parseOut = FileUtils.newLatin1CharSetWriter(parseOutFile);
			for (String pt : ptList) {
				parseOut.write(pt);
				parseOut.newLine();
			}
		} finally {
			FileUtils.close(parseOut);
		}
	}

	private String writeRemainingParseInFile(int startOffset) throws Exception {
		File f = new File(parseInFile);
		String name = f.getName().replaceFirst("\\.in$", "_rem.in");
		String outFile = new File(f.getParentFile(), name).getAbsolutePath();
		BufferedWriter out = null;
		try {
			out = FileUtils.newLatin1CharSetWriter(outFile);
			for (int i = startOffset; i < parseInSentences.size(); i++) {
				out.write("<s> " + parseInSentences.get(i) + " </s>");
				out.newLine();
			}
			return outFile;
		} finally {
			FileUtils.close(out);
		}
	}

	private void finish() {
		synchronized (monitor) {
			monitor.setFinished(true);
			monitor.notifyAll();
		}
	}

	private void resetMonitor() {
		synchronized (monitor) {
			monitor.reset();
			monitor.notifyAll();
		}
	}

	/**
	 * The first non-empty sentence from startOffset on whose matched tree is refPt, or null.
	 */
	private String getMatchingSentence(int startOffset, String refPt) {
		for (int i = startOffset; i < parseInSentences.size(); i++) {
			String sentence = parseInSentences.get(i);
			if (sentence == null || sentence.length() == 0)
				continue;
			PTSentenceMatcher.MatchInfo mi = ptsMatcher.matches(sentence);
			if (mi != null && mi.getPTree().equals(refPt)) {
				return sentence;
			}
		}
		return null;
	}

	@Override
	public void errorOutputAdded(String errOut) {
	}

	@Override
	public void outputAdded(String output) {
		ptList.add(output);
		if (ptsMatcher.addParseTree(output, ptCount)) {
			lastProcessedSentence = getMatchingSentence(ptCount, output);
			ptCount++;
		}
		resetMonitor();
	}

	/**
	 * Watchdog that kills the parser when no output arrives within the wait time since the start or
	 * the last reset, then runs the kill script.
	 */
	static class Monitor implements Runnable {
		Executor exec;
		long start, maxWaitInMsecs = -1;
		private volatile boolean finished = false;
		private final CharniakMcCloskyParseConfig config;

		public Monitor(Executor exec, int maxWaitInSec, CharniakMcCloskyParseConfig config) {
			this.exec = exec;
			maxWaitInMsecs = maxWaitInSec * 1000;
			start = System.currentTimeMillis();
			this.config = config;
		}

		@Override
		public void run() {
			long timeLeft = maxWaitInMsecs;
			do {
				try {
					synchronized (this) {
						wait(timeLeft);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				timeLeft = maxWaitInMsecs - (System.currentTimeMillis() - getStart());
				if (isFinished()) {
					return;
				}
			} while (timeLeft > 0);
			System.out.println(">>>> timed out. Destroying process");
			exec.destroyProcess();
			Executor killExec = new Executor(config.getKillParserScript());
			killExec.setErrorStreamReliable(false);
			try {
				killExec.execute3("", new String[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public synchronized void setFinished(boolean finished) {
			this.finished = finished;
		}

		public synchronized boolean isFinished() {
			return finished;
		}

		public synchronized void reset() {
			start = System.currentTimeMillis();
		}

		public synchronized long getStart() {
			return start;
		}
	}
}
