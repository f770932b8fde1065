// Stand-in for the plotting library JCCKit, which no registry serves: only the members this project calls, drawn with Java2D.
package jcckit.util;

/**
 * Typed read access to plot settings, each with a default for an absent key.
 */
public class ConfigParameters {
	private PropertiesBasedConfigData data;

	public ConfigParameters(PropertiesBasedConfigData data) {
		this.data = data;
	}

	public String get(String key, String defaultValue) {
		String value = data.get(key);
		return value == null ? defaultValue : value;
	}

	public double getDouble(String key, double defaultValue) {
		String value = data.get(key);
		return value == null ? defaultValue : Double.parseDouble(value.trim());
	}

	public int getInt(String key, int defaultValue) {
		String value = data.get(key);
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		String value = data.get(key);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}
}
