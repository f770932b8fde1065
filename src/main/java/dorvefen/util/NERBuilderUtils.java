package dorvefen.util;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class NERBuilderUtils {

	/**
	 * Expects param-map and crf-param-map elements under the root; if either is missing, getChild
	 * returns null and this throws.
	 */
	public static void initializeFromDefaults(String defaultFname, String workDir, 
												Map<String, String> paramMap, Map<String, String> crfParamMap) throws Exception {
		defaultFname = FileUtils.adjustPath(defaultFname);
		System.out.println("loading configuration form " + defaultFname);
		Element rootEl = GenUtils.loadXML(defaultFname);
		List<?> children = rootEl.getChild("param-map").getChildren("param");
		for (Object item : children) {
			Element pEl = (Element) item;
			setDefaultEntry(paramMap, pEl, workDir);
		}
		children = rootEl.getChild("crf-param-map").getChildren("param");
		for (Object item : children) {
			Element pEl = (Element) item;
			setDefaultEntry(crfParamMap, pEl, workDir);
		}		
	}
	
	/**
	 * If oldValue names an existing file, a newValue that is not itself an existing file is
	 * resolved against oldValue's folder, e.g. old "/a/b.txt", new "c.txt" gives "/a/c.txt".
	 */
	public static void setValue(Map<String, String> map, String key, String oldValue, String newValue) {
		// this means that the oldValue is a file name
		// so our newValue is probably a file name relative to
		// oldValue's parent
		File oldFile = new File(oldValue);
		if (oldFile.isFile()) {
			// if newValue is not relative, then don't do this
			File newFile = new File(newValue);
			if (newFile.isFile()) {
				map.put(key, newValue);
			} else {
				newFile = new File(oldFile.getParentFile(), newValue);
				// then it MUST be a file
				map.put(key, newFile.getAbsolutePath());
			}
		} else {
			// its fine as is
			map.put(key, newValue);
		}
	}
	
	/**
	 * A missing type attribute makes type null and throws; any type other than relative or
	 * absolute is stored unchanged.
	 */
	public static void setDefaultEntry(Map<String, String> map, Element node, String workDir) {
		// a value is either
		// - a full-path
		// - a path relative to the workDir
		// - a non-path
		String value = node.getAttributeValue("value");
		String name = node.getAttributeValue("name");
		String type = node.getAttributeValue("type");
		if (type.equals("relative")) {
			map.put(name, FileUtils.adjustPath(new File(workDir, value).getAbsolutePath()));
		} else if (type.equals("absolute")) { 
			value = FileUtils.adjustPath(value);
			map.put(name, FileUtils.adjustPath(value));
		} else {
			map.put(name, value);
		}
	}
	
}
