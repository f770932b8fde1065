package dorvefen.util;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.fn.xml.SentenceElementIterator;

import gnu.trove.TFloatArrayList;
import gnu.trove.TIntObjectHashMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.AnyTypePermission;

/**
 * General helpers: XML load/save (JDOM), Java and XStream serialization, list and text helpers,
 * the sentence keys and reflective command dispatch.
 */
public class GenUtils {
	protected GenUtils() {
	}

	/**
	 * Builds an object from its string form, e.g. one line of a list file.
	 */
	public interface IObjectFactory<T> {
		/**
		 * When called through loadList, the factory gets a trimmed line and never an empty one.
		 */
		T create(String objAsString);
	}

	//
	// list files
	//

	/**
	 * Loads one object per non-empty line (lines are trimmed) through the factory.
	 */
	public static <T> List<T> loadList(String file, CharSetEncoding csEncoding,
			IObjectFactory<T> factory) throws IOException {
		BufferedReader in = null;
		try {
			in = FileUtils.getBufferedReader(file, csEncoding);
			// readList leaves the reader open; this method closes it.
			return readList(in, factory);
		} finally {
			FileUtils.close(in);
		}
	}

	public static List<String> loadStringList(String file, CharSetEncoding csEncoding)
			throws IOException {
		return loadList(file, csEncoding, new StringFactory());
	}

	/**
	 * Reads the stream as UTF-8 and closes it.
	 */
	public static List<String> loadStringList(InputStream is) throws IOException {
		// The stream is closed here even though the caller opened it.
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
			return readList(in, new StringFactory());
		} finally {
			FileUtils.close(in);
		}
	}

	static class StringFactory implements IObjectFactory<String> {
		public String create(String objAsString) {
			return objAsString;
		}
	}

	protected static <T> List<T> readList(BufferedReader in, IObjectFactory<T> factory)
			throws IOException {
		List<T> list = new ArrayList<T>();
		String line;
		while ((line = in.readLine()) != null) {
			// Lines are trimmed before the blank test, so a line of only spaces is skipped and no
			// object gets surrounding whitespace.
			line = line.trim();
			if (line.length() == 0)
				continue;
			list.add(factory.create(line));
		}
		return list;
	}

	/**
	 * Every whitespace separated token of the (Latin-1) file becomes a key mapped to itself.
	 */
	public static Map<String, String> loadUniqTokens(String file) throws IOException {
		return loadUniqTokens(file, false);
	}

	/**
	 * @param firstTokenOnly if true only the first token of each line is taken (e.g. a name list
	 *            with frequency columns)
	 */
	public static Map<String, String> loadUniqTokens(String file, boolean firstTokenOnly)
			throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		BufferedReader in = null;
		try {
			in = FileUtils.newLatin1CharSetReader(file);
			String line;
			while ((line = in.readLine()) != null) {
				// Trimming first matters: split("\\s+") on a line with leading whitespace yields
				// an empty first token, which would be stored as a key.
				line = line.trim();
				if (line.length() == 0)
					continue;
				String[] toks = line.split("\\s+");
				int n = firstTokenOnly ? 1 : toks.length;
				for (int i = 0; i < n; i++) {
					// Each token maps to itself, so repeated tokens collapse into one entry.
					map.put(toks[i], toks[i]);
				}
			}
		} finally {
			FileUtils.close(in);
		}
		return map;
	}

	//
	// XML
	//

	public static Element loadXML(String xmlFile) throws JDOMException, IOException {
		// false turns DTD validation off; ${home} in the path is expanded.
		SAXBuilder builder = new SAXBuilder(false);
		Document doc = builder.build(new File(FileUtils.adjustPath(xmlFile)));
		return doc.getRootElement();
	}

	public static Element loadXML(String xmlFile, CharSetEncoding csEncoding)
			throws JDOMException, IOException {
		Reader in = null;
		try {
			in = FileUtils.getBufferedReader(FileUtils.adjustPath(xmlFile), csEncoding);
			SAXBuilder builder = new SAXBuilder(false);
			return builder.build(in).getRootElement();
		} finally {
			FileUtils.close(in);
		}
	}

	public static Element loadXML(InputStream in) throws JDOMException, IOException {
		try {
			SAXBuilder builder = new SAXBuilder(false);
			return builder.build(in).getRootElement();
		} finally {
			// The caller's stream is closed here, even when parsing fails.
			FileUtils.close(in);
		}
	}

	public static Element loadXMLFromString(String xmlContent) throws JDOMException, IOException {
		SAXBuilder builder = new SAXBuilder(false);
		return builder.build(new StringReader(xmlContent)).getRootElement();
	}

	/**
	 * Saves the element (pretty printed, UTF-8) as the root of an XML document.
	 */
	public static void saveXML(Element rootElem, String xmlFile) throws IOException {
		saveXML(rootElem, xmlFile, CharSetEncoding.UTF8);
	}

	public static void saveXML(Element rootElem, String xmlFile, CharSetEncoding csEncoding)
			throws IOException {
		Format format = Format.getPrettyFormat();
		// The same name goes into the XML declaration and sets the byte encoding, so the two
		// always agree.
		format.setEncoding(FileUtils.toCharset(csEncoding).name());
		XMLOutputter xmlOut = new XMLOutputter(format);
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(xmlFile));
			// A JDOM element can have only one parent. A document root is written with its whole
			// document. A detached element gets a temporary Document. An element inside another
			// tree is written alone, without an XML declaration.
			if (rootElem.isRootElement()) {
				xmlOut.output(rootElem.getDocument(), out);
			} else if (rootElem.getParent() == null) {
				Document doc = new Document(rootElem);
				try {
					xmlOut.output(doc, out);
				} finally {
					// Detaching in finally leaves rootElem without a parent, as the caller passed
					// it, even if writing fails.
					doc.detachRootElement();
				}
			} else {
				xmlOut.output(rootElem, out);
			}
		} finally {
			FileUtils.close(out);
		}
	}

	/**
	 * @return the text of the comment put at the top of generated XML files
	 */
	public static String prepCreatorComment(String className) {
		return "Generated by " + className + " on " + new Date();
	}

	//
	// serialization
	//

	public static void serialize(Object obj, String serFile) throws IOException {
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(serFile)));
			out.writeObject(obj);
		} finally {
			FileUtils.close(out);
		}
	}

	public static Object deserialize(String serFile) throws IOException, ClassNotFoundException {
		return deserialize(new FileInputStream(serFile));
	}

	/**
	 * Reads one object from the stream and closes it.
	 */
	public static Object deserialize(InputStream is) throws IOException, ClassNotFoundException {
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new BufferedInputStream(is));
			return in.readObject();
		} finally {
			// If the ObjectInputStream constructor fails while reading the stream header, in is
			// still null, so the raw stream is closed instead.
			if (in != null)
				FileUtils.close(in);
			else
				FileUtils.close(is);
		}
	}

	protected static XStream prepXStream() {
		XStream xstream = new XStream();
		xstream.addPermission(AnyTypePermission.ANY);
		return xstream;
	}

	public static void serializeWithXStream(Object obj, String xmlFile) throws IOException {
		Writer out = null;
		try {
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(xmlFile),
					StandardCharsets.UTF_8));
			// Written as UTF-8 to match deserializeViaXStream, which reads UTF-8.
			prepXStream().toXML(obj, out);
		} finally {
			FileUtils.close(out);
		}
	}

	public static Object deserializeViaXStream(String xmlFile) throws IOException {
		Reader in = null;
		try {
			in = FileUtils.getBufferedReader(xmlFile, CharSetEncoding.UTF8);
			return prepXStream().fromXML(in);
		} finally {
			FileUtils.close(in);
		}
	}

	public static void close(Statement st) {
		if (st != null) {
			try {
				st.close();
			} catch (SQLException x) {
				// ignore
			}
		}
	}

	//
	// sentence keys
	//

	/**
	 * @return docIdx_sentIdx_placeIdx_predicate, the place index counted from zero (an unset place
	 *         gives 0, as for SentenceElementIterator)
	 */
	public static String prepKey(SentenceInfo si) {
		StringBuilder buf = new StringBuilder();
		buf.append(si.getDocIdx()).append('_');
		buf.append(si.getSentIdx()).append('_');
		// Doc 3, sentence 7, place 0 and predicate "run" give "3_7_0_run".
		buf.append(si.getZeroBasedPlaceIdx()).append('_');
		buf.append(si.getPredicate());
		return buf.toString();
	}

	/**
	 * @return docIdx_sentIdx_placeIdx_predicate of the sentence element the iterator returned last
	 */
	public static String prepKey(SentenceElementIterator stIter) {
		StringBuilder buf = new StringBuilder();
		buf.append(stIter.getCurDocIdx()).append('_');
		buf.append(stIter.getCurSentenceIdx()).append('_');
		buf.append(stIter.getCurPlaceIdx()).append('_');
		buf.append(stIter.getCurPredicate());
		return buf.toString();
	}

	/**
	 * @return docIdx:sentIdx:placeIdx:predicate
	 */
	public static String getSentenceKey(int docIdx, int sentIdx, int placeIdx, String predicate) {
		// Joined with ':' and not '_', e.g. "3:7:0:run", so these keys never equal those from
		// prepKey.
		StringBuilder buf = new StringBuilder();
		buf.append(docIdx).append(':').append(sentIdx);
		buf.append(':').append(placeIdx);
		buf.append(':').append(predicate);
		return buf.toString();
	}

	//
	// text
	//

	/**
	 * Wraps the text at word boundaries into lines of at most width characters (a longer word gets
	 * a line of its own).
	 */
	public static String formatText(String text, int width) {
		if (text == null)
			return null;
		StringBuilder buf = new StringBuilder(text.length() + 16);
		int lineLen = 0;
		// Splitting an empty or blank text yields one empty word, which is skipped below. With
		// width 4, "a bb ccc" gives "a bb\nccc". Existing line breaks count as spaces, and a width
		// of 0 or less puts each word on its own line.
		for (String word : text.trim().split("\\s+")) {
			if (word.length() == 0)
				continue;
			if (lineLen > 0 && lineLen + 1 + word.length() > width) {
				buf.append('\n');
				lineLen = 0;
			} else if (lineLen > 0) {
				buf.append(' ');
				lineLen++;
			}
			buf.append(word);
			lineLen += word.length();
		}
		return buf.toString();
	}

	/**
	 * Lists the elements one per line under the title.
	 * 
	 * @param printOut if true the listing is also printed to the standard output
	 */
	public static String dumpList(List<?> list, String title, boolean printOut) {
		StringBuilder buf = new StringBuilder();
		buf.append(title).append(" (").append(list.size()).append(")\n");
		buf.append("------------------------------\n");
		for (Object o : list) {
			buf.append(o).append('\n');
		}
		buf.append("------------------------------\n");
		if (printOut)
			System.out.println(buf.toString());
		return buf.toString();
	}

	public static String join(String[] toks, String delim) {
		return join(Arrays.asList(toks), delim);
	}

	public static String join(Collection<?> items, String delim) {
		StringBuilder buf = new StringBuilder();
		// No delimiter follows the last item. An empty collection gives "" and null items print as
		// "null".
		for (Iterator<?> it = items.iterator(); it.hasNext();) {
			buf.append(it.next());
			if (it.hasNext())
				buf.append(delim);
		}
		return buf.toString();
	}

	/**
	 * @return the array without its first element
	 */
	public static String[] shift(String[] arr) {
		if (arr.length == 0)
			return new String[0];
		String[] rest = new String[arr.length - 1];
		System.arraycopy(arr, 1, rest, 0, rest.length);
		return rest;
	}

	/**
	 * Removes the double quote characters, e.g. "\"destruction\"" gives destruction.
	 */
	public static String removeQuotes(String s) {
		if (s == null)
			return null;
		// Inner quotes are removed too, then the result is trimmed: "say \"hi\" " gives say hi.
		return s.replace("\"", "").trim();
	}

	/**
	 * Folds the list into buf: each element is handed to op.operate(element, accumulator), starting
	 * with buf as the accumulator.
	 * 
	 * @return the final accumulator as a string
	 */
	public static String inject(StringBuilder buf, List<?> list, IAction op) {
		Object accum = buf;
		for (Object element : list) {
			// op may return a new accumulator instead of appending to buf. An empty list returns
			// buf's content.
			accum = op.operate(element, accum);
		}
		return String.valueOf(accum);
	}

	//
	// commands
	//

	/**
	 * Calls the public method called methodName of the target object whose parameters are
	 * args.length Strings. An unknown command is reported on stderr; an exception thrown by the
	 * method is passed on.
	 */
	public static void executeMethod(String methodName, Class<?> clazz, Object target, String[] args)
			throws Exception {
		Method theMethod = null;
		for (Method m : clazz.getMethods()) {
			// getMethods lists public methods only, inherited ones included. Static methods are
			// left out.
			if (!m.getName().equals(methodName) || Modifier.isStatic(m.getModifiers()))
				continue;
			Class<?>[] paramTypes = m.getParameterTypes();
			if (paramTypes.length != args.length)
				continue;
			boolean allStrings = true;
			for (Class<?> pt : paramTypes) {
				if (pt != String.class) {
					allStrings = false;
					break;
				}
			}
			if (allStrings) {
				theMethod = m;
				break;
			}
		}
		if (theMethod == null) {
			System.err.println("Unknown command: " + methodName + " with " + args.length
					+ " argument(s)");
			return;
		}
		try {
			// The cast makes each string a separate argument, not one array argument; an empty
			// args calls a no-argument method.
			theMethod.invoke(target, (Object[]) args);
		} catch (InvocationTargetException ite) {
			// Unwrapping lets callers see the method's own exception. An Error or other
			// non-Exception cause stays wrapped in the InvocationTargetException.
			Throwable t = ite.getCause();
			if (t instanceof Exception)
				throw (Exception) t;
			throw ite;
		}
	}

	//
	// files
	//

	/**
	 * @return the files of dir whose names contain a match of regex, sorted by name
	 */
	public static File[] getFilesMatching(String dir, String regex) {
		return getFilesMatching(dir, regex, null);
	}

	/**
	 * @param excludeRegex files whose names contain a match of it are left out
	 * @return the files of dir whose names contain a match of regex, sorted by name
	 */
	public static File[] getFilesMatching(String dir, String regex, String excludeRegex) {
		Pattern p = Pattern.compile(regex);
		Pattern ep = excludeRegex != null ? Pattern.compile(excludeRegex) : null;
		File[] files = new File(dir).listFiles();
		List<File> list = new ArrayList<File>();
		if (files != null) {
			for (File f : files) {
				// find matches anywhere in the name: regex "txt" also accepts "txt_old.bak".
				// Anchor the pattern with ^ and $ to match whole names.
				if (!f.isFile() || !p.matcher(f.getName()).find())
					continue;
				if (ep != null && ep.matcher(f.getName()).find())
					continue;
				list.add(f);
			}
		}
		File[] result = list.toArray(new File[list.size()]);
		// Sorted by path name, with case handled as the platform decides, which gives an order
		// that listFiles does not. A missing or unreadable directory gives an empty array.
		Arrays.sort(result);
		return result;
	}

	/**
	 * Maps the files of dir matching filePattern by the number that the first group of idPattern
	 * captures from the file name (e.g. 12 for doc_12.xml with ".+_(\\d+)\\.xml$").
	 * 
	 * @return int id to File
	 */
	public static TIntObjectHashMap findFiles(File dir, String filePattern, String idPattern) {
		TIntObjectHashMap map = new TIntObjectHashMap();
		Pattern fp = Pattern.compile(filePattern);
		Pattern ip = Pattern.compile(idPattern);
		File[] files = dir.listFiles();
		if (files == null)
			return map;
		for (File f : files) {
			String name = f.getName();
			// Unlike getFilesMatching, filePattern here must match the whole name.
			if (!f.isFile() || !fp.matcher(name).matches())
				continue;
			Matcher m = ip.matcher(name);
			// The groupCount test keeps a pattern without a group from throwing on group(1). When
			// two files share an id, the later-listed one wins, and listFiles order is
			// unspecified.
			if (m.find() && m.groupCount() >= 1) {
				map.put(NumberUtils.getInt(m.group(1)), f);
			}
		}
		return map;
	}

	public static float findMax(TFloatArrayList list) {
		// An empty list gives 0, which cannot be told apart from a real maximum of 0.
		if (list.isEmpty())
			return 0f;
		float max = list.get(0);
		for (int i = 1; i < list.size(); i++) {
			if (list.get(i) > max)
				max = list.get(i);
		}
		return max;
	}

	public static int getPID() {
		// ProcessHandle needs Java 9 or later; the cast keeps only the low 32 bits of the pid.
		return (int) ProcessHandle.current().pid();
	}

	/**
	 * @return true if the path names an existing file (and so is not a classpath resource)
	 */
	public static boolean isFileResource(String path) {
		// A directory gives false.
		return path != null && new File(path).isFile();
	}
}
