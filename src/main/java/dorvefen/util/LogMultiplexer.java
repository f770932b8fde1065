/*
 * Named loggers are kept in a static registry, and each one writes messages to stdout and
 * optionally to its own file under a log directory. That directory is read once from a properties
 * file when the class loads. getLogger creates a logger on first request and registers it as a
 * child of every logger already present, so loggers created earlier gather more children. exit
 * picks the logger with the most children, writes into its file a list of the other loggers'
 * files, then closes all writers. A message is emitted when its level number is at or below a
 * threshold.
 */
package dorvefen.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class LogMultiplexer {

	protected String name;
	/**
	 * The screen default equals INFO, so debug messages reach stdout only after the threshold is
	 * raised; the file default of 5 is above DEBUG, so all four levels are written to the file.
	 */
	protected int screenLevel = 3;
	protected int fileLevel = 5;
	protected BufferedWriter out;
	protected File logFile;
	protected boolean	logEnabled = true;
	protected boolean	fileLogEnabled = false;
	/**
	 * Filled by getLogger with every logger created after this one; only exit reads its size.
	 */
	protected List<LogMultiplexer> children = new ArrayList<LogMultiplexer>(5);
	protected static boolean doBackup = false;
	protected static String	backupDirPrefix = null;
	protected static String logDir;
	protected static boolean autoFileSupport = true;
	
	static {
		try {
			// Runs once at class load; any failure leaves logDir null, which turns off file output
			// in both the constructor and setFile.
			Properties props = FileUtils.loadProperties("qametasearch.properties");
			logDir = FileUtils.adjustPath(props.getProperty("log.dir"));
		}
		catch (Exception x) {
			x.printStackTrace();
			logDir = null;
		}
	}

	/** may take a long time if auto file support is on as it will handle backups too */
	protected LogMultiplexer(String name, boolean autoFile) {
		this.name = name;
		// FileWriter truncates an existing file, which is why the backup must run before the
		// writer is opened.
		if (logDir != null && autoFile) {
			fileLogEnabled = true;
			logFile = new File(logDir, name + ".log");
			if (doBackup && logFile.exists()) {
				handleBackup();
			}
			try {
				out = new BufferedWriter(new FileWriter(logFile));
				out.write("" + new Date() + "\n---------------------\n");
			} catch (IOException e) {
				// ignore
				out = null;
			}			
		}
	}

	protected void handleBackup() {
		String prefix = getBackupDirPrefix();
		if (prefix == null)
			prefix = "log";
		// The backup folder is logDir/backup/ plus a name built by
		// FileUtils.createTimestampFilename from the prefix and an underscore, with the prefix
		// "log" when none was set.
		File backupDir = new File(logDir, "/backup/" + FileUtils.createTimestampFilename(prefix+"_"));
		backupDir.mkdirs();
		// mkdirs can fail, and checking isDirectory then skips the copy instead of throwing.
		if (backupDir.isDirectory()) {
			File destFile = new File(backupDir, logFile.getName() + ".gz");
			try {
				FileUtils.gzipAndCopyFile(logFile.getAbsolutePath(), destFile.getAbsolutePath());
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}
	
	// ThreadSafe
	protected static Map<String, LogMultiplexer> lmMap = 
		Collections.synchronizedMap(new HashMap<String, LogMultiplexer>(7));
	
	/** only this method could take a long time */
	public synchronized static LogMultiplexer getLogger(String name) {
		// Being synchronized static, creation is serialized, so two threads asking for the same
		// new name get one instance.
		LogMultiplexer lm = lmMap.get(name);
		if (lm == null) {
			// this line could take a time depending on whether
			// a logfile needs to be backed
			lm = new LogMultiplexer(name, isAutoFileSupport());
			// notify parents about the new child
			Iterator<LogMultiplexer> it = lmMap.values().iterator();
			// Existing loggers adopt the new one before it enters the map, so a logger is never
			// its own child; creating A, B, then C gives A two children, B one and C none.
			while (it.hasNext()) {
				LogMultiplexer parent = it.next();
				parent.addChild(lm);
			}
			lmMap.put(name, lm);
		}
		return lm;
	}

	/**
	 * Opens a new, truncated file named logFilename + ".log" in logDir but leaves fileLogEnabled
	 * unchanged, so lines appear only if file logging is already on.
	 */
	public void setFile(String logFilename) {
		if (logDir != null) {
			System.err.println("setting file: " + logFilename);
			logFile = new File(logDir, logFilename + ".log");
			try {
				out = new BufferedWriter(new FileWriter(logFile));
			} catch (IOException e) {
				e.printStackTrace();
				out = null;
			}			
		}
	}
	
	/**
	 * True if either threshold admits level-4 messages.
	 */
	public boolean isDebugEnabled() {
		return ((screenLevel >= LogMultiplexer.DEBUG)
				|| (fileLevel >= LogMultiplexer.DEBUG));
	}

	public boolean isFileLogEnabled() {
		return fileLogEnabled;
	}

	public void setFileLogEnabled(boolean fileLogEnabled) {
		this.fileLogEnabled = fileLogEnabled;
	}

	public boolean isLogEnabled() {
		return logEnabled;
	}

	public void setLogEnabled(boolean logEnabled) {
		this.logEnabled = logEnabled;
		// Enabling also turns file logging back on under auto file support, while disabling leaves
		// fileLogEnabled alone, and println gates only the screen on logEnabled, so file output
		// continues.
		if (logEnabled && isAutoFileSupport()) {
			fileLogEnabled = true;
		}
	}

	/**
	 * Lower numbers are more severe; a threshold of 2 admits only ERROR and WARN.
	 */
	public static int INFO = 3;
	public static int WARN = 2;
	public static int ERROR = 1;
	public static int DEBUG = 4;

	public void println(int level, String msg) {
		if (logEnabled && level <= screenLevel)
			System.out.println(msg);
		if (fileLogEnabled && out != null) {
			if (level <= fileLevel) {
				try {
					// Only WARN and ERROR get a prefix; INFO, DEBUG and level 0 are written bare,
					// and each line is flushed so the file stays current even if exit never runs.
					if (level == WARN || level == ERROR) {
						if (level == WARN)
							out.write("WARN: " + msg);
						else
							out.write("ERROR: " + msg);
					} else {
						out.write(msg);
					}
					out.write("\n");
					out.flush();
				} catch (IOException e) {
				}
			}
		}
	}

	public void info(String msg) {
		println(INFO, msg);
	}

	public void warn(String msg) {
		println(WARN, msg);
	}

	public void debug(String msg) {
		println(DEBUG, msg);
	}

	public void error(String msg) {
		println(ERROR, msg);
	}

	public int getFileLevel() {
		return fileLevel;
	}
	
	public synchronized void setFileLevel(int fileLevel) {
		this.fileLevel = fileLevel;
		// Level 0 passes any threshold of 0 or more, so this confirmation is normally echoed.
		println(0, "set file level to " + fileLevel);
	}

	public int getScreenLevel() {
		return screenLevel;
	}

	public synchronized void setScreenLevel(int screenLevel) {
		this.screenLevel = screenLevel;
		println(0, "set screen level to " + screenLevel);
	}

	public synchronized static boolean isAutoFileSupport() {
		return autoFileSupport;
	}

	/**
	 * Affects only loggers created afterwards and later setLogEnabled calls; existing file state
	 * is unchanged.
	 */
	public synchronized static void setAutoFileSupport(boolean autoFileSupport) {
		LogMultiplexer.autoFileSupport = autoFileSupport;
		System.out.println("Auto File Support:" + autoFileSupport);
	}
	
	public synchronized File getLogFile() {
		return logFile;
	}
	
	protected void addChild(LogMultiplexer child) {
		children.add(child);
	}
	
	public synchronized static boolean isDoBackup() {
		return doBackup;
	}

	public synchronized static void setDoBackup(boolean doBackup) {
		LogMultiplexer.doBackup = doBackup;
	}

	public synchronized static String getBackupDirPrefix() {
		return backupDirPrefix;
	}

	public synchronized static void setBackupDirPrefix(String backupDirPrefix) {
		LogMultiplexer.backupDirPrefix = backupDirPrefix;
	}

	public synchronized static void exit() {
		System.out.println("LogMultiplexer cleanup");
		try {
			// find the LogMultiplexer with most children
			LogMultiplexer mainLM = null;
			// Starting from MIN_VALUE makes the first logger visited a candidate, and ties keep
			// the earlier one in map iteration order.
			int maxChildren = Integer.MIN_VALUE;
			Iterator<LogMultiplexer> it = lmMap.values().iterator();
			while (it.hasNext()) {
				LogMultiplexer lm = it.next();
				if (lm.children.size() > maxChildren) {
					mainLM = lm;
					maxChildren = lm.children.size();
				}
			}
			// output informational message
			mainLM.out.write("Detailed logs are available in the following log files\n");
			mainLM.out.write("-------------------------------------------------------\n");
			mainLM.out.flush();
			if (mainLM.logFile != null) {
				// list the log files of all loggers except the main one
				Iterator<LogMultiplexer> it1 = lmMap.values().iterator();
				while (it1.hasNext()) {
					LogMultiplexer lm = it1.next();
					if (lm == mainLM)
						continue;
					if (lm.logFile != null) {
						mainLM.out.write(lm.logFile.getAbsolutePath());
						mainLM.out.write("\n");
						mainLM.out.flush();
					}
				}
			}
			mainLM.out.write("-----------------------------------------------------\n");
			mainLM.out.flush();
			
			// close the writers of all loggers
			Iterator<LogMultiplexer> it1 = lmMap.values().iterator();
			// Every writer is closed after the listing, including the main one, and clearing
			// logFile makes getLogFile return null afterwards.
			while (it1.hasNext()) {
				LogMultiplexer lm = it1.next();
				if (lm.out != null) {
					FileUtils.close(lm.out);
					lm.logFile = null;
				}
			}
			
		} catch (Exception x) {
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		try {
			exit();
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			super.finalize();
		}
	}
	
}
