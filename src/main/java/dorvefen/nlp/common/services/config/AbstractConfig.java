package dorvefen.nlp.common.services.config;

import dorvefen.util.Assertion;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the settings classes of the processing stages. A subclass names the default of a
 * property <code>x</code> with a constant <code>public static final String DEFAULT_x</code>;
 * {@link #init()} sets each such property through its setter, String defaults as a path under the
 * work directory (DEFAULT_treeFile = "index.tree" gives workDir + "/index.tree").
 */
public abstract class AbstractConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String workDir;

	public AbstractConfig() {
	}

	public AbstractConfig(String workDir) {
		this.workDir = workDir;
	}

	/**
	 * Every DEFAULT_x constant needs a property x with a setter, or the assertions fail.
	 */
	protected void init() throws Exception {
		Class<?> clazz = getClass();
		Map<String, PropertyDescriptor> pdMap = new HashMap<String, PropertyDescriptor>();
		// The property list includes inherited properties, so a setter declared in a superclass
		// also counts.
		BeanInfo bi = Introspector.getBeanInfo(clazz);
		for (PropertyDescriptor pd : bi.getPropertyDescriptors()) {
			pdMap.put(pd.getName(), pd);
		}
		// getDeclaredFields sees only the runtime class itself, so DEFAULT_ constants declared in
		// a superclass are not applied.
		for (Field f : clazz.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) && f.getName().startsWith("DEFAULT_")) {
				String name = f.getName().substring("DEFAULT_".length());
				PropertyDescriptor pd = pdMap.get(name);
				Assertion.assertNotNull(pd, "no property for " + f.getName());
				Method method = pd.getWriteMethod();
				Assertion.assertNotNull(method, "no setter for " + name);
				// Lets non-public constants be read too.
				f.setAccessible(true);
				// null because the field is static.
				Object value = f.get(null);
				if (value instanceof String) {
					// With workDir null this gives "null/index.tree".
					value = workDir + "/" + value;
				}
				// A non-String default is passed as it is, so the setter must accept its type.
				method.invoke(this, value);
			}
		}
	}

	public String getWorkDir() {
		return workDir;
	}
}
