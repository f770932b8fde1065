package dorvefen.util;

import dorvefen.nlp.common.CharSetEncoding;

import gnu.trove.TIntArrayList;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

/**
 * File and path helpers: encoding aware readers and writers, whole file load/save, quiet closing
 * and the <code>${home}</code> path expansion.
 */
public class FileUtils {
	private static final String HOME_VAR = "${home}";

	protected FileUtils() {
	}

	/**
	 * Replaces every <code>${home}</code> in the path with the user's home directory. A null path
	 * comes back as null.
	 */
	public static String adjustPath(String path) {
		if (path == null)
			return null;
		if (path.indexOf(HOME_VAR) == -1)
			return path;
		// Backslashes become slashes and one trailing slash is dropped. With home "/home/u/", the
		// path "${home}/data" gives "/home/u/data" and not "/home/u//data".
		String home = toUnixPath(System.getProperty("user.home"));
		if (home.endsWith("/"))
			home = home.substring(0, home.length() - 1);
		return path.replace(HOME_VAR, home);
	}

	/**
	 * Stops the process if the path does not name an existing file or directory.
	 */
	public static void checkPath(String path) {
		if (path == null || !new File(path).exists()) {
			throw new RuntimeException("Path does not exist: " + path);
		}
	}

	public static String toUnixPath(String path) {
		if (path == null)
			return null;
		return path.replace('\\', '/');
	}

	static Charset toCharset(CharSetEncoding csEncoding) {
		// Any value other than LATIN1, null included, gives UTF-8.
		if (csEncoding == CharSetEncoding.LATIN1)
			return StandardCharsets.ISO_8859_1;
		return StandardCharsets.UTF_8;
	}

	public static void close(Reader in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException x) {
				// ignore
			}
		}
	}

	public static void close(Writer out) {
		if (out != null) {
			try {
				out.close();
			} catch (IOException x) {
				// ignore
			}
		}
	}

	public static void close(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException x) {
				// ignore
			}
		}
	}

	public static void close(OutputStream out) {
		if (out != null) {
			try {
				out.close();
			} catch (IOException x) {
				// ignore
			}
		}
	}

	public static void copyFile(String srcFile, String destFile) throws IOException {
		Files.copy(new File(srcFile).toPath(), new File(destFile).toPath(),
				StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Writes a gzipped copy of srcFile to destFile.
	 */
	public static void gzipAndCopyFile(String srcFile, String destFile) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new BufferedInputStream(new FileInputStream(srcFile));
			// The GZIP stream writes its trailer only on close, so destFile is a complete gzip
			// file only after the finally block has run.
			out = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(destFile)));
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			close(in);
			close(out);
		}
	}

	/**
	 * Deletes the file, or the directory with everything below it.
	 */
	public static void deleteRecursively(File f) {
		if (f == null || !f.exists())
			return;
		// Children are deleted first because File.delete cannot remove a non-empty directory.
		// listFiles gives null when the directory cannot be read; then only the delete below is
		// tried.
		if (f.isDirectory()) {
			File[] children = f.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteRecursively(child);
				}
			}
		}
		f.delete();
	}

	/**
	 * @return prefix followed by the current time, e.g. log_20240131_154501
	 */
	public static String createTimestampFilename(String prefix) {
		// A new format is made on each call because SimpleDateFormat is not thread safe. Names
		// resolve to the second, so two calls within one second give the same name.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		return prefix + sdf.format(new Date());
	}

	/**
	 * Puts double quotes around an argument that contains whitespace.
	 */
	public static String quoteArgumentIfRequired(String arg) {
		if (arg == null)
			return null;
		// A value already wrapped in quotes is returned unchanged; the length test keeps a lone
		// quote from counting as wrapped. For example, my file.txt becomes "my file.txt", while an
		// empty string comes back unquoted.
		if (arg.startsWith("\"") && arg.endsWith("\"") && arg.length() > 1)
			return arg;
		for (int i = 0; i < arg.length(); i++) {
			if (Character.isWhitespace(arg.charAt(i))) {
				return "\"" + arg + "\"";
			}
		}
		return arg;
	}

	public static BufferedReader getBufferedReader(String file, CharSetEncoding csEncoding)
			throws IOException {
		// The caller owns the returned reader or writer and must close it.
		return new BufferedReader(new InputStreamReader(new FileInputStream(file),
				toCharset(csEncoding)));
	}

	public static BufferedWriter getBufferedWriter(String file, CharSetEncoding csEncoding)
			throws IOException {
		return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file),
				toCharset(csEncoding)));
	}

	public static BufferedReader newLatin1CharSetReader(String file) throws FileNotFoundException {
		return new BufferedReader(new InputStreamReader(new FileInputStream(file),
				StandardCharsets.ISO_8859_1));
	}

	public static BufferedReader newUTF8CharSetReader(String file) throws FileNotFoundException {
		return new BufferedReader(new InputStreamReader(new FileInputStream(file),
				StandardCharsets.UTF_8));
	}

	public static BufferedWriter newLatin1CharSetWriter(String file) throws FileNotFoundException {
		return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file),
				StandardCharsets.ISO_8859_1));
	}

	/**
	 * @return the whole content of the file
	 */
	public static String loadAsString(String file, CharSetEncoding csEncoding) throws IOException {
		// The whole file is held in memory. Bytes that are invalid in the charset become U+FFFD
		// instead of raising an error.
		byte[] bytes = Files.readAllBytes(new File(file).toPath());
		return new String(bytes, toCharset(csEncoding));
	}

	/**
	 * @param omitEmptyLines if true, lines that are empty or hold only whitespace are left out
	 */
	public static String[] readLines(String file, boolean omitEmptyLines, CharSetEncoding csEncoding)
			throws IOException {
		List<String> lines = new ArrayList<String>();
		BufferedReader in = null;
		try {
			in = getBufferedReader(file, csEncoding);
			String line;
			while ((line = in.readLine()) != null) {
				// Only the test trims; kept lines are returned exactly as read.
				if (omitEmptyLines && line.trim().length() == 0)
					continue;
				lines.add(line);
			}
		} finally {
			close(in);
		}
		return lines.toArray(new String[lines.size()]);
	}

	/**
	 * Writes each element on its own line.
	 */
	public static void writeLines(String file, List<String> lines, CharSetEncoding csEncoding)
			throws IOException {
		BufferedWriter out = null;
		try {
			out = getBufferedWriter(file, csEncoding);
			for (String line : lines) {
				out.write(line);
				// newLine writes the platform line separator, so line ends depend on the system
				// that wrote the file.
				out.newLine();
			}
		} finally {
			close(out);
		}
	}

	public static void saveList(List<String> list, String file, CharSetEncoding csEncoding)
			throws IOException {
		writeLines(file, list, csEncoding);
	}

	public static void saveText(String text, String file, CharSetEncoding csEncoding)
			throws IOException {
		BufferedWriter out = null;
		try {
			out = getBufferedWriter(file, csEncoding);
			// No newline is added after the text.
			out.write(text);
		} finally {
			close(out);
		}
	}

	/**
	 * Loads a properties file, first as a classpath resource, then as a file relative to the
	 * working directory (or an absolute path).
	 */
	public static Properties loadProperties(String propsFile) throws IOException {
		InputStream in = FileUtils.class.getClassLoader().getResourceAsStream(propsFile);
		if (in == null) {
			File f = new File(propsFile);
			if (!f.isFile()) {
				throw new FileNotFoundException("Cannot find properties file '" + propsFile
						+ "' on the classpath or in " + new File(".").getAbsoluteFile().getParent());
			}
			in = new FileInputStream(f);
		}
		Properties props = new Properties();
		try {
			props.load(in);
		} finally {
			close(in);
		}
		return props;
	}

	/**
	 * Reads the instance ids of an SVM-light data file, one per data line, from the first token
	 * after the '#' comment marker. Lines starting with '#' and empty lines are skipped.
	 */
	public static TIntArrayList loadDocIdsFromComments(String svmLightFile) throws IOException {
		TIntArrayList idList = new TIntArrayList();
		BufferedReader in = null;
		try {
			in = newLatin1CharSetReader(svmLightFile);
			String line;
			while ((line = in.readLine()) != null) {
				if (line.startsWith("#") || line.trim().length() == 0)
					continue;
				int idx = line.indexOf('#');
				// For "1 3:0.5 7:1.0 # 42 note" the id is 42. A data line with no '#', or with
				// nothing after it, throws.
				String s = idx == -1 ? "" : line.substring(idx + 1).trim();
				if (s.length() == 0) {
					throw new RuntimeException("No id for instance:" + line);
				}
				String[] toks = s.split("\\s+");
				idList.add(NumberUtils.getInt(toks[0]));
			}
		} finally {
			close(in);
		}
		return idList;
	}
}
