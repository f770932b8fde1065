/*
 * Loads lookup tables from an XML file into one phrase lexicon per NE type, kept in a lazily
 * created singleton, and checks text against the antibody lexicon. getInstance creates the
 * registry and runs init once. init reads each lookup-table element and turns its type attribute
 * into an NE type through type2NETypeMap. It collects the trimmed text of every v child and stores
 * a PhraseLookupManager under that NE type. hasAntibody then queries the entry stored under
 * "antibody".
 */
package dorvefen.util.nif.ner;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.util.GenUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * register all ANTIBODY lookup tables
 *
 */
public class AntibodyLookupRegistry {
	private static AntibodyLookupRegistry instance;
	public static String ltXmlFile = "/usr/local/lt/antibody_lt.xml";
	
	/**
	 * Translates the type attribute values used in the XML into the NE type keys under which
	 * tlmMap stores each lexicon.
	 */
	static Map<String, String> type2NETypeMap;
	static {
		type2NETypeMap = new HashMap<String,String>();
		type2NETypeMap.put("Antibody Target", "antibody"); 
		type2NETypeMap.put("Vendor", "vendor");
		type2NETypeMap.put("Cat Num", "catnum");
		type2NETypeMap.put("Clonality", "clonality");
		type2NETypeMap.put("Clone ID", "cloneid");
		type2NETypeMap.put("Source Organism", "source_organism");
	}
	
	// i.e. map.get("antibody") will provide the Lookup lexicon for "antibody" NE type
	private Map<String, PhraseLookupManager> tlmMap = new HashMap<String, PhraseLookupManager>(11);
	
	private AntibodyLookupRegistry() {}
	
	/**
	 * Synchronized so that concurrent first calls create and load only one registry; later calls
	 * return the same instance without rereading the file.
	 */
	public static synchronized AntibodyLookupRegistry getInstance() throws Exception {
		if (instance == null) {
			instance = new AntibodyLookupRegistry();
			instance.init();
		}
		return instance;
	}
	
	public void init() throws Exception  {
		// read configuration file and load lexicons;
		Element rootEl = null;
		// The lookup file is read as Latin-1 text.
		rootEl = GenUtils.loadXML(ltXmlFile, CharSetEncoding.LATIN1);
				
		List<?> ltElems = rootEl.getChildren("lookup-table");
		for (Object o : ltElems) {
			Element ltEl = (Element) o;
			String type = ltEl.getAttributeValue("type");
			String neType = type2NETypeMap.get(type);		
						
			// read values
			List<?> vEls = ltEl.getChildren("v");
			List<String> values = new ArrayList<String>(vEls.size());
			for (Object o2 : vEls) {
				Element vEl = (Element) o2;
				// Trimming removes surrounding whitespace, so an entry matches without the padding
				// that the XML layout adds.
				values.add(vEl.getTextTrim());
			}
			
			vEls = null;
			PhraseLookupManager plMan = 
				new PhraseLookupManager(values, true);
			// If two tables map to the same NE type, the later table replaces the earlier one.
			tlmMap.put(neType, plMan);
		}
	}
	
	/**
	 * Checks if a potential NE matches any value from the Antibody LT
	 */
	public boolean hasAntibody(String text) {
		// First tries the whole text, then each whitespace-separated token of at least four
		// characters. For example, "mouse anti GFP" tries the full phrase, then "mouse" and
		// "anti"; "GFP" is skipped because it has only three characters.
		PhraseLookupManager plm = tlmMap.get("antibody");
		if (plm.isInLexicon(text)) {
			return true;
		}
		// Only a literal space counts here, so text with no space returns false without the
		// per-token check.
		if (text.indexOf(' ') == -1) {
			return false;
		}
		String[] toks = text.split("\\s+");	
		for (String tok : toks) {
			if (tok.length() < 4) {
				continue;
			}
			if (plm.isInLexicon(tok)) {
				return true;
			}
		}
		return false;		
	}
	
}
