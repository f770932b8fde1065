/*
 * Configures and runs a named-entity processing pipeline through Groovy builder calls. A conf node
 * picks the bio or default parameter file and the work directory. The params, options and
 * crfOptions nodes then override entries in four maps, and a convert node names an XML index file
 * to turn into an IOB file. The builder builds no tree; each node only changes fields. execute()
 * does the optional conversion and hands all four maps to ProcessPipeline. conf must come first,
 * since params only replaces keys the defaults file loaded and relative defaults are resolved
 * against workDir.
 */
package dorvefen.nlp.ner;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.ner.ui.ProcessPipeline;
import dorvefen.nlp.tools.IOBIndexXMLConversionManager;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.NERBuilderUtils;

import groovy.util.BuilderSupport;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

@SuppressWarnings("unchecked")
public class SchizoNERBuilder extends BuilderSupport {
	/**
	 * Pipeline paths and values; empty until conf loads a defaults file, and params may only
	 * change keys loaded there.
	 */
	protected Map<String,String> paramMap;
	/**
	 * Pipeline step switches, seeded below and changed by options attributes or by mode presets.
	 */
	protected Map<String,Boolean> optionMap;
	/**
	 * CRF parameters loaded from the defaults file's crf-param-map; no builder node overrides
	 * them, and execute() sets splitLoc.
	 */
	protected Map<String,String> crfParamMap;
	/**
	 * CRF feature switches; crfOptions only changes keys seeded in the constructor, so an unknown
	 * or misspelled name is skipped without notice.
	 */
	protected Map<String,Boolean> crfOptionMap;
	/**
	 * Set by conf and kept across calls; used as the base for relative defaults.
	 */
	protected String workDir;
	/**
	 * Set only by convert; execute() converts only when both this and outIobFile are set.
	 */
	protected String inXmlFile;
	protected String outIobFile;
	
	static final String defaultParFile = "${home}/dev/java/dorvefen/conf/default.xml";
	static final String bioParFile = "${home}/dev/java/dorvefen/conf/bio-default.xml";
	
	public static final String BIO = "bio";
	public static final String DEFAULT = "default";
	
	public SchizoNERBuilder() {
		paramMap = new HashMap<String,String>(11);
		optionMap = new HashMap<String,Boolean>(11);
		crfParamMap = new HashMap<String,String>(11);
		crfOptionMap = new HashMap<String,Boolean>(11);
		
		// Every key an options node may change must be seeded here, since unseeded keys are
		// ignored.
		optionMap.put("fixTokenizerBugs",Boolean.FALSE); 
		optionMap.put("stripIOBTags",Boolean.FALSE);
		optionMap.put("prepIOBWithPOSTag",Boolean.TRUE);
		optionMap.put("prepNPChunkTrainFile",Boolean.FALSE);
		optionMap.put("doNPChunking",Boolean.FALSE);
		optionMap.put("addNPCInfo2IOBPOSFile",Boolean.FALSE);
		optionMap.put("trainCRFNER",Boolean.FALSE);
		optionMap.put("tagWithCRFNER",Boolean.FALSE);
		optionMap.put("prepNERTagResults",Boolean.FALSE);
		
		crfOptionMap.put("useNPChunking",Boolean.FALSE);
		crfOptionMap.put("doWordClass",Boolean.TRUE);
		crfOptionMap.put("usePOSTags",Boolean.TRUE);
		crfOptionMap.put("nameLookup",Boolean.FALSE);
		crfOptionMap.put("placeLookup",Boolean.TRUE);
		crfOptionMap.put("useWN",Boolean.FALSE);
		crfOptionMap.put("useSemTypes",Boolean.FALSE);
		crfOptionMap.put("useWordClusters",Boolean.FALSE);
		crfOptionMap.put("forBIO",Boolean.FALSE);
	}

	/**
	 * Nesting has no effect: nodes are not linked, and each call only updates fields.
	 */
	@Override
	protected void setParent( Object parent, Object child ) {
	}

	/**
	 * A node with no attributes does nothing.
	 */
	@Override
	protected Object createNode( Object name ) {
		return name;
	}

	@Override
	protected Object createNode( Object name, Object value ) {
		return name;
	}

	/**
	 * A call with only a Map argument, as main makes, arrives here; the work is done by the
	 * three-argument form and the name is returned as the node.
	 */
	@Override
	protected Object createNode( Object name, Map attributes ) {
		createNode(name,attributes,null);
		return name;
	}

	@Override
	protected Object createNode( Object name, Map attributes, Object value ) {
		if ( name.toString().equals("conf") ) {
			String key;
			String val;
			String type = null;
			
			// An attribute named neither type nor workDir is ignored; workDir keeps an earlier
			// value when absent.
			for ( Map.Entry entry : (Set<Map.Entry>) attributes.entrySet() ) {
				key = entry.getKey().toString();
				val = entry.getValue().toString();
				if ( key.equals("type") ) {
					type = val;
				} else if ( key.equals("workDir") ) {
					this.workDir = val;
				}
			}
			Assertion.assertNotNull(workDir,"workDir");
			Assertion.assertNotNull(type,"type");
			// The directory is made before defaults load, as relative entries are resolved inside
			// it.
			File wd = new File(workDir);
			if ( !wd.isDirectory() ) {
				boolean ok = wd.mkdirs();
				if ( ! ok ) 
					throw	new RuntimeException("Cannot create work directory:"+workDir);
			}
				
			// load parameter defaults for the configuration type
			if ( type.equals(BIO) ) {
				this.initializeFromDefaults(bioParFile);
				// forBIO is turned on for bio runs; a later crfOptions node can still change it.
				this.crfOptionMap.put("forBIO", Boolean.TRUE);
			} else {
				this.initializeFromDefaults(defaultParFile);
			}
		}
		else if ( name.toString().equals("params") ) {
			String key;
			String val;
			String oldValue;
			// Only keys already loaded from the defaults file are changed;
			// NERBuilderUtils.setValue receives both old and new values, and the map is read back
			// for the message.
			for ( Map.Entry entry : (Set<Map.Entry>) attributes.entrySet() ) {
				key = entry.getKey().toString();
				val = entry.getValue().toString();
				oldValue = this.paramMap.get(key);
				if ( oldValue != null ) {
					NERBuilderUtils.setValue(this.paramMap,key,oldValue,val);
					System.out.println("setting '"+key+"' to "+this.paramMap.get(key));
				}
			}
			
		}
		else if ( name.toString().equals("crfOptions") ) {
			String key;
			Boolean val;
			Boolean oldValue;
			for ( Map.Entry entry : (Set<Map.Entry>) attributes.entrySet() ) {
				key = entry.getKey().toString();
				// Boolean.valueOf gives true only for "true" in any letter case; "yes" or "1"
				// becomes false.
				val = Boolean.valueOf(entry.getValue().toString());
				oldValue = this.crfOptionMap.get(key);
				if ( oldValue != null ) {
					this.crfOptionMap.put(key,val);
					System.out.println("setting '"+key+"' to "+val);
				}
			}
			
		}
		else if ( name.toString().equals("options") ) {
			String key;
			Boolean val;
			Boolean oldValue;
			String mode = null;
			for ( Map.Entry entry : (Set<Map.Entry>) attributes.entrySet() ) {
				key = entry.getKey().toString();
				// mode is kept as text and handled after the loop.
				if ( key.equals("mode") ) {
					mode = entry.getValue().toString();
					continue;
				}
				val = Boolean.valueOf(entry.getValue().toString());
				oldValue = this.optionMap.get(key);
				if ( oldValue != null ) {
					this.optionMap.put(key,val);
					System.out.println("setting '"+key+"' to "+val);
				}
			}
			
			// done with reading attributes, do further processing
			if ( mode != null ) {
				System.out.println("mode:"+mode);
				if ( mode.equals("train") ) {
					prepTrainOptions();
				} 
				else if ( mode.equals("train-test") ) {
					prepTrainTestOptions();
				}
				else if ( mode.equals("test") ) {
					prepTestOptions();
				}
			}
		}
		else if ( name.toString().equals("convert") ) {
			// Both attributes are cast to String, so values of other types throw
			// ClassCastException; from must name an existing file.
			String fromFile = (String)attributes.get("from");
			String toFile = (String)attributes.get("to");
			Assertion.assertNotNull(fromFile,"from");
			Assertion.assertNotNull(toFile,"to");
			Assertion.assertTrue(new File(fromFile).isFile());
						
			this.inXmlFile = fromFile;
			this.outIobFile = toFile;
		}
		return null;
	}

	void initializeFromDefaults(String defaultFname) {
		Element rootEl;
		
		// The ${home} placeholder in the default paths goes through FileUtils.adjustPath before
		// loading.
		defaultFname = FileUtils.adjustPath(defaultFname);
		
		try {
			rootEl = GenUtils.loadXML(defaultFname,CharSetEncoding.UTF8);
			// Throws if "param-map" or "crf-param-map" is missing; the catch rethrows it, so
			// processing does not go on with partly filled maps.
			List paramEls = rootEl.getChild("param-map").getChildren("param");
			for ( Object o : paramEls ) {
				Element paramEl = (Element) o;
				setDefaultEntry(this.paramMap,paramEl);
			}
			List crfParamEls = rootEl.getChild("crf-param-map").getChildren("param");
			for ( Object o : crfParamEls ) {
				Element paramEl = (Element) o;
				setDefaultEntry(this.crfParamMap,paramEl);
			}
		} catch (Exception x) {
			throw new RuntimeException("Cannot load defaults file:"+defaultFname, x);
		}
	}

	/**
	 * A relative value is joined to workDir and then adjusted, e.g. value corpus.iob with workDir
	 * /tmp/w gives /tmp/w/corpus.iob; absolute values are only adjusted; any other type is stored
	 * as given. A later param with the same name replaces an earlier one.
	 */
	void setDefaultEntry(Map<String,String> map,Element paramEl) {
		String value = paramEl.getAttributeValue("value");
		String name  = paramEl.getAttributeValue("name");
		String type  = paramEl.getAttributeValue("type");
		if ( type.equals("relative") ) {
			map.put(name,FileUtils.adjustPath(new File(this.workDir,value).getAbsolutePath()));
		} else if ( type.equals("absolute") ) {
			map.put(name,FileUtils.adjustPath(value));
		} else {
			map.put(name,value);
		}
	}

	/**
	 * train-test ends with every step switch true except fixTokenizerBugs and doNPChunking.
	 */
	void prepTrainTestOptions() {
		// Train presets first, then test ones; keys in both sets get the same value, so the order
		// does not change the result.
		prepTrainOptions();
		prepTestOptions();
	}

	/**
	 * Sets every step switch except tagWithCRFNER and prepNERTagResults, so those keep their
	 * earlier values in plain train mode.
	 */
	void prepTrainOptions() {
		optionMap.put("fixTokenizerBugs",Boolean.FALSE); 
		optionMap.put("stripIOBTags",Boolean.TRUE);
		optionMap.put("prepIOBWithPOSTag",Boolean.TRUE);
		optionMap.put("prepNPChunkTrainFile",Boolean.TRUE);
		optionMap.put("doNPChunking",Boolean.FALSE);
		optionMap.put("addNPCInfo2IOBPOSFile",Boolean.TRUE);
		optionMap.put("trainCRFNER",Boolean.TRUE);
		
	}

	/**
	 * Only turns switches on; the rest keep their current values.
	 */
	void prepTestOptions() {
		optionMap.put("stripIOBTags",Boolean.TRUE);
		optionMap.put("addNPCInfo2IOBPOSFile",Boolean.TRUE);
		optionMap.put("tagWithCRFNER",Boolean.TRUE);
		optionMap.put("prepNERTagResults",Boolean.TRUE);
		
	}
	
	public void execute() throws Exception {
		// Without a convert node no conversion is done, and the pipeline still runs.
		if ( inXmlFile != null && outIobFile != null ) {
			// convert to IOB
			IOBIndexXMLConversionManager man = new IOBIndexXMLConversionManager(inXmlFile,outIobFile,CharSetEncoding.UTF8);
			man.createIOBFileFromIndex(true);
		} 
		// now do processing
		crfParamMap.put("splitLoc", "-1");
		ProcessPipeline pp = new ProcessPipeline(paramMap,optionMap,crfParamMap,crfOptionMap,null,CharSetEncoding.UTF8);
		pp.doProcessing();
	}

	/**
	 * Start in place of the Groovy script that drove the builder: conf, params, options(mode) and
	 * convert nodes, then execute().
	 */
	public static void main(String[] args) throws Exception {
		if ( args.length < 3 ) {
			System.err.println("Usage: SchizoNERBuilder default|bio <workDir> <ne-index.xml> [train|train-test|test [crfOption=true|false ...]]");
			System.exit(1);
		}
		SchizoNERBuilder b = new SchizoNERBuilder();
		Map<String,String> attrs = new HashMap<String,String>();
		attrs.put("type", args[0]);
		attrs.put("workDir", args[1]);
		b.invokeMethod("conf", new Object[] { attrs });
		// indexXmlFile is applied only if the defaults file defines it.
		b.invokeMethod("params", new Object[] { java.util.Collections.singletonMap("indexXmlFile", args[2]) });
		// A missing mode argument means train-test.
		b.invokeMethod("options", new Object[] { java.util.Collections.singletonMap("mode", args.length > 3 ? args[3] : "train-test") });
		Map<String,String> crfOptions = new HashMap<String,String>();
		// Arguments after the mode are key=value pairs; a bare key such as useWN means true, and
		// split with limit 2 keeps any further '=' in the value.
		for ( int i = 4; i < args.length; i++ ) {
			String[] kv = args[i].split("=", 2);
			crfOptions.put(kv[0], kv.length > 1 ? kv[1] : "true");
		}
		// crfOptions and options touch separate maps, so their order does not matter.
		b.invokeMethod("crfOptions", new Object[] { crfOptions });
		attrs = new HashMap<String,String>();
		attrs.put("from", args[2]);
		// The output path comes from the loaded iobFile parameter, so conf must run first; if the
		// defaults define no iobFile, the check on to sees null.
		attrs.put("to", b.paramMap.get("iobFile"));
		b.invokeMethod("convert", new Object[] { attrs });
		b.execute();
	}

}
