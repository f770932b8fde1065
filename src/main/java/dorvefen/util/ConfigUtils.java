/*
 * Static helpers that check configured paths and fill a configuration object's properties from its
 * DEFAULT_ fields through reflection.
 */
package dorvefen.util;

import java.beans.PropertyDescriptor;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

public class ConfigUtils {
	protected ConfigUtils() {
	}

	/**
	 * Passes only for an existing regular file; a directory or a missing path throws an exception
	 * naming the field.
	 */
	public static void ensureFileExists(String path, String fieldName)
			throws Exception {
		File f = new File(path);
		if (f.exists() && f.isFile())
			return;
		else
			throw new Exception("Required file for field '" + fieldName
					+ "' does not exists.\npath=" + path);
	}

	public static void ensureDirExists(String path, String fieldName)
			throws Exception {
		File f = new File(path);
		if (f.exists() && f.isDirectory())
			return;
		else
			throw new Exception("Required directory for field '" + fieldName
					+ "' does not exists.\npath=" + path);
	}
	/**
	 * For each declared field named DEFAULT_X, it looks up property X, asserts that it has a
	 * descriptor and a setter, and calls the setter with the field's value read from obj. Boolean
	 * values pass unchanged. A String is prefixed with workDir and '/' unless X is in noPathSet,
	 * so "models/a.bin" with workDir "/w" becomes "/w/models/a.bin". Properties of any other type
	 * are left alone.
	 */
	public static void setupConfigDefaults(Class<?> clazz, Object obj, Map<String, PropertyDescriptor> pdMap, 
			String workDir, Set<String> noPathSet) throws Exception {
		Field[] fields = clazz.getDeclaredFields();
		for (Field f : fields) {
			if (f.getName().startsWith("DEFAULT_")) {
				// 8 is the length of "DEFAULT_", so the rest is the property name.
				String name = f.getName().substring(8);
				PropertyDescriptor pd = pdMap.get(name);
				Assertion.assertNotNull(pd);
				Method m = pd.getWriteMethod();
				if (m == null) {
					System.err.println("No setter for property:"+pd.getDisplayName());
				}
				Assertion.assertNotNull(m);
				if (pd.getPropertyType() == boolean.class) {
					m.invoke(obj, f.get(obj));
				} else if (pd.getPropertyType() == String.class) {
					if (noPathSet.contains(name)) {
						m.invoke(obj, f.get(obj));
					} else {
						String s = (String)f.get(obj);
						s = workDir + '/' + s;
						m.invoke(obj, s);
					}
				}
			}
		}
	}
}
