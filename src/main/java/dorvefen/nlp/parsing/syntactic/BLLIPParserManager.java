/*
 * Runs the external parser script over one chunk file and collects the trees it prints, restarting
 * past sentences where a run fails or stalls. The constructor loads the chunk's sentences and
 * derives the ".out" path. parse calls handleParse, which starts the script with this object as
 * output listener and a Monitor thread that destroys the process after 30 seconds without output.
 * Each output line reaches outputAdded, which stores it, records the matched input sentence and
 * resets the monitor's clock. After a non-zero exit, parse writes the sentences past the last
 * matched one to a "_rem.in" file and reruns; finally all collected lines go to the output file.
 */
package dorvefen.nlp.parsing.syntactic;

import dorvefen.nlp.common.CharSetEncoding;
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

public class BLLIPParserManager implements ProcessOutputListener {
	
	private String parseInFile;
	private String parseOutFile;
	private BLLIPParserConfig config;
	private Executor exec;
	private PTSentenceMatcher ptsMatcher;
	/**
	 * Number of lines the matcher accepted across all runs; also where getMatchingSentence starts
	 * its search.
	 */
	private int ptCount = 0;
	private Monitor monitor = null;
	/**
	 * Chunk sentences with their "<s>" and "</s>" markers stripped, in file order; restart offsets
	 * in parse are positions in this list.
	 */
	private List<String> parseInSentences = new ArrayList<String>();
	/**
	 * Each output string passed to outputAdded, from every run, in arrival order; written
	 * unchanged to the output file.
	 */
	private List<String> ptList = new ArrayList<String>();
	/**
	 * Input sentence matched by the latest accepted tree; parse uses it to find where a failed run
	 * stopped.
	 */
	private String lastProcessedSentence = null; 
	private CharSetEncoding csEncoding; 
	
	public BLLIPParserManager(BLLIPParserConfig config, 
			String parseInFile, CharSetEncoding csEncoding) throws Exception {
		this.config = config;
		this.parseInFile = parseInFile; 
		this.csEncoding = csEncoding;
		// .in and .out 
		File f = new File(parseInFile);
		String name = f.getName();
		// For example, split_3.in becomes split_3.out in the same directory.
		name = name.replaceFirst("\\.in$", ".out");
		parseOutFile = new File(f.getParentFile(), name).getAbsolutePath();
		// for pt sentence matching
		ptsMatcher = new PTSentenceMatcher(); 
		loadSentences();
	}
	
	public String getParseOutFile() {
		return parseOutFile;
	}
	
	private void loadSentences() throws Exception {
		BufferedReader in = null;
		try {
			in = FileUtils.getBufferedReader(parseInFile, csEncoding);
			String line = null;
			while ( (line = in.readLine()) != null) {
				if (line.trim().length() == 0)
					continue;
				// Only the first "<s>" and a "</s>" at the line end are removed, then the line is
				// trimmed, so "<s> A cat . </s>" becomes "A cat .".
				line = line.replaceFirst("<s>", "");
				line = line.replaceFirst("<\\/s>$", "");
				line = line.trim(); 
				parseInSentences.add(line);
			}
		}  finally {
			FileUtils.close(in);
		} 
	}

	/**
	 * Parses the input file, restarting after sentences the parser fails on,
	 * and writes the collected parse trees to the parse output file.
	 */
	public void parse() throws Exception {
		int startOffset = 0;
		String parseInputFile = parseInFile; 
		int rc = handleParse(parseInputFile); 
		// -2 is a value indexOf can't return, so the first failure always takes the normal
		// increment of 2.
		int prevLast = -2;
		int increment = 2; 
		while (rc != 0) {			
			// some sentence failed to parse ...
			int last = parseInSentences.indexOf(lastProcessedSentence);
			Assertion.assertTrue(last >= 0);
			// if on previous run the same last matching sentence was found, the next sentence,
			// after the one after, must be skipped
			if (prevLast == last) {
				// Example: last matched index 10 gives a restart at 12, skipping 11; if that run
				// fails with last still 10, the increment becomes 3 and the restart is at 13; a
				// new last index brings it back to 2.
				increment++;
			} else {
				increment = 2; // increment for next sentence is 2 
			}
			startOffset = last + increment;
			// When the skip runs past the end there is no rerun, and the trees collected so far
			// are written.
			if (startOffset >= parseInSentences.size())
				break;
			// Each rerun overwrites the same "_rem.in" file, built from the full sentence list so
			// that offsets stay absolute.
			parseInputFile = writeRemainingParseInFile(startOffset);
			rc = handleParse(parseInputFile); 
			prevLast = last; 
		}
		// Output is written once, after all runs, so ptList holds the trees of every run.
		writeParseOutFile();
	}

	/**
	 * Runs the parser script on the given file under a timeout monitor.
	 * @return the exit code, 1 on failure
	 */
	private int handleParse(String parseInputFile) throws Exception { 
		exec = new Executor(config.getParserScript());
		exec.setOutputListener(this);
		// A new monitor is made for each run; its 30-second limit counts from the latest output,
		// because outputAdded resets its start.
		monitor = new Monitor(exec, 30, config);
		Thread t = new Thread(monitor);
		// As a daemon thread, a monitor still waiting does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
		// Starting at 1 means an exception counts as a failed run, which sends parse into its
		// restart logic.
		int rc = 1;
		try { 
			rc = exec.execute3(parseInputFile, new String[0]);
			if (rc == 0) {
				System.out.println("Result:\n" + exec.getOutput());
			}
			// Also after a non-zero exit, so this run's monitor cannot time out later and kill the
			// retry's parser.
			finish();
		} catch (Throwable ta) {
			ta.printStackTrace();
			rc = 1;
			finish();
		}
		return rc;
	}
	
	private void writeParseOutFile() throws Exception {		
		BufferedWriter parseOut = null;
		try {
			parseOut = FileUtils.getBufferedWriter(parseOutFile, csEncoding);			
			for (String pt : ptList) {
				parseOut.write(pt);
				parseOut.newLine();
			}			
		} finally {
			FileUtils.close(parseOut);
		}
	}

	private String writeRemainingParseInFile(
			int startOffset) throws Exception {
		File f = new File(parseInFile);
		// For example, split_3.in gives split_3_rem.in.
		String name = f.getName().replaceFirst("\\.in$", "_rem.in");
		String outFile = new File(f.getParentFile(), name).getAbsolutePath();
		
		BufferedWriter out = null;
		try {
			out = FileUtils.getBufferedWriter(outFile, csEncoding);			
			for (int i = startOffset; i < parseInSentences.size(); i++) {
				String sentence = parseInSentences.get(i);
				out.write("<s> " + sentence + " </s>");
				out.newLine();
			}
			return outFile; 
		} finally {
			FileUtils.close(out);
		}	
	}
	
	private void finish() {
		System.out.println("finish");
		// The monitor waits on its own lock, so the flag is set and notifyAll is called while
		// holding that lock to wake it at once.
		synchronized(monitor) {
			monitor.setFinished(true);
			monitor.notifyAll();
		}
	}
	
	private void resetMonitor() {
		synchronized(monitor) {
			// Moving start forward pushes the deadline back; notifyAll wakes the monitor so it
			// works out its remaining time from the new start.
			monitor.reset();
			monitor.notifyAll();
		}
	}
	
	/**
	 * Returns the first non-empty sentence from startOffset on whose matcher lookup yields exactly
	 * refPt, or null if there is none; sentences before startOffset are never searched.
	 */
	public String getMatchingSentence(int startOffset, String refPt) {
		int len = parseInSentences.size();
		for (int i = startOffset; i < len; i++) {
			String sentence = parseInSentences.get(i);
			if (sentence == null || sentence.length() == 0) {
				continue;
			}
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
		// Only lines the matcher accepts move ptCount and lastProcessedSentence forward, but every
		// line is kept in ptList and resets the timeout.
		if (ptsMatcher.addParseTree(output, ptCount)) {
			String matchingSentence = getMatchingSentence(ptCount, output);
			lastProcessedSentence = matchingSentence;
			ptCount++;
		} 
		resetMonitor();
	}
	
	
	public static class Monitor implements Runnable {
		Executor exec;
		/**
		 * start is the time of the latest activity; maxWaitInMsecs is the idle limit in
		 * milliseconds.
		 */
		long start, maxWaitInMsecs = -1;
		private volatile boolean finished = false;
		private final BLLIPParserConfig config; 
		
		public Monitor(Executor exec, int maxWaitInSec, BLLIPParserConfig config) {
			this.exec = exec;
			// For example, 30 seconds becomes 30000 ms.
			maxWaitInMsecs = maxWaitInSec * 1000;
			start = System.currentTimeMillis();
			this.config = config;
		}
		
		@Override
		public void run() {
			long timeLeft = maxWaitInMsecs;
			do {
				try {
					synchronized(this) {
						wait(timeLeft);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Remaining time is recomputed from start after each wake-up; with a 30000 ms
				// limit and the last output 12000 ms ago, it waits 18000 ms more.
				timeLeft = maxWaitInMsecs - (System.currentTimeMillis() - getStart());
				// The flag is checked after every wake-up, so a finished run ends the thread
				// without destroying anything.
				if (isFinished()) {
					return; 
				}
			} while (timeLeft > 0);
			System.out.println(">>>> timed out. Destroying process");
			exec.destroyProcess(); 
			// extra step to make sure process is indeed destroyed				 
			afterDestroyCleanup(); 
		}

		private void afterDestroyCleanup() {
			// The exec field is replaced by an executor for the kill script; the parser's executor
			// is no longer referenced here.
			exec = new Executor(config.getKillParserScript());
			exec.setErrorStreamReliable(false);
			try {
				exec.execute3("", new String[0]);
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
