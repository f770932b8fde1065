// Stand-in for the maker's settings helper library commonlib, which no registry serves: only the members this project calls.
package commonlib;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertyUtils {

	/**
	 * Loads a properties file, looked up first on the classpath and then as a file path.
	 * @return the properties, or null if the name is found in neither place
	 */
	public static Properties loadProperties(String name) throws IOException {
		InputStream in = PropertyUtils.class.getClassLoader().getResourceAsStream(name);
		if (in == null) {
			File f = new File(name);
			if (!f.isFile()) {
				return null;
			}
			in = new FileInputStream(f);
		}
		try {
			Properties props = new Properties();
			props.load(in);
			return props;
		} finally {
			in.close();
		}
	}
}
