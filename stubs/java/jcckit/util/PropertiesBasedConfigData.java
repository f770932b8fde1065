// Stand-in for the plotting library JCCKit, which no registry serves: only the members this project calls, drawn with Java2D.
package jcckit.util;

import java.util.Properties;

/**
 * Settings held in a Properties object under slash-separated keys such as
 * "plot/coordinateSystem/xAxis/minimum". The object is read when the plot is drawn, so keys
 * may still be set after this wrapper was made.
 */
public class PropertiesBasedConfigData {
	private Properties props;

	public PropertiesBasedConfigData(Properties props) {
		this.props = props;
	}

	String get(String key) {
		return props.getProperty(key);
	}
}
