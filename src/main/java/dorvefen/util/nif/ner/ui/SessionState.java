/*
 * Holds a session's four parameter and option maps and persists them with Java serialization to a
 * fixed file name inside a work directory. load returns null when that file does not exist, and
 * otherwise marks the restored object with hasState so that dialogs fill their fields from it.
 * buildXml turns each entry of paramMap and crfParamMap into a JDOM param element under its own
 * parent element.
 */
package dorvefen.util.nif.ner.ui;

import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

public class SessionState implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Being transient, this flag is never saved; it is false after deserialization until load sets
	 * it.
	 */
	transient boolean hasState = false;
	
	Map<String,String> paramMap = new HashMap<String,String>(17);
	Map<String,Boolean> optionMap = new HashMap<String,Boolean>(17);
	Map<String,String> crfParamMap = new HashMap<String,String>(17);
	Map<String,Boolean> crfOptionMap = new HashMap<String,Boolean>(17);
	
	
	public void save(String workDir) throws IOException {
		File f = new File(workDir, "NIFNERMANGUI.ser");
		GenUtils.serialize(this, f.getAbsolutePath());
	}
	
	public static SessionState load(String workDir) throws Exception {
		File f = new File(workDir, "NIFNERMANGUI.ser");
		if ( f.exists() ) {
			System.out.println("*** loading state from " + f);
			SessionState ss = (SessionState)GenUtils.deserialize(f.getAbsolutePath());
			ss.hasState = true;
			return ss;
		}
		// Callers must handle null, which means there is no saved session in this directory.
		return null;
	}
	
	
	
	/**
	 * The option maps are not included; only string parameters become param elements.
	 */
	public void buildXml(String fname) {
		fname = FileUtils.adjustPath(fname);
		Element rootEl = new Element("default-template");
		Element pmEl = new Element("param-map");
		rootEl.addContent(pmEl);
		for(Map.Entry<String,String> entry : paramMap.entrySet()) {
			addParam(entry.getKey(), entry.getValue(), pmEl);
		}
		Element cpmEl = new Element("crf-param-map");
		rootEl.addContent(cpmEl);
		for(Map.Entry<String,String> entry : crfParamMap.entrySet()) {
			addParam(entry.getKey(), entry.getValue(), cpmEl);
		}		
	}
	
	protected Element addParam(String name, String value, Element parent) {
		Element pEl = new Element("param");
		pEl.setAttribute("name", name);
		pEl.setAttribute("value", value);
		parent.addContent(pEl);
		return pEl;
	}
}
