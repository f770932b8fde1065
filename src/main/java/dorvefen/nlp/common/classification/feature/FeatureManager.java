/*
 * Builds classifier features for term instances in sentences and gives each categorical value a
 * fixed position index. Behaviour depends on loaded. While collecting, createFeature records every
 * value in a FeatureStat per feature name and registers a FeatureType the first time a name
 * appears, and prepareFeatureTypeMap then turns those stats into indices that
 * saveFeatureIndicesFile can write. After loadFeatureTypeMap reads indices from
 * featureIndicesFile, unknown names throw and unseen enum values become "<other>". Data instances
 * built from the features can be mirrored to XML through a DI2XmlMapper and written out in SVM
 * format.
 */
package dorvefen.nlp.common.classification.feature;

import dorvefen.nlp.common.classification.DataInstance;
import dorvefen.nlp.common.classification.Feature;
import dorvefen.nlp.common.classification.FeatureStat;
import dorvefen.nlp.common.classification.FeatureType;
import dorvefen.nlp.common.classification.FeatureValueInfo;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.LogMultiplexer;
import dorvefen.util.NumberUtils;

import gnu.trove.TFloatArrayList;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Comment;
import org.jdom.Element;

public class FeatureManager implements Serializable {
	private static final long serialVersionUID = 1L;
	protected String profileXmlFile;  // can be null
	/**
	 * When set, only its feature names are accepted by createFeature, and its order drives index
	 * preparation; when null, every feature name is accepted.
	 */
	protected FeatureProfile profile;  // can be null
	protected String featureIndicesFile;
	/**
	 * Insertion-ordered, so types appear in the indices XML and in getFeatureNames in the order
	 * they were first registered or loaded; loadFeatureTypeMap replaces the whole map.
	 */
	protected LinkedHashMap<String, FeatureType> ftMap;
	protected List<SentenceFeatures> sentenceFeatures;  // features of all sentence to be classified
	/**
	 * A second SentenceFeatures with the same key replaces the entry here, while the list above
	 * keeps both.
	 */
	protected Map<String, SentenceFeatures> sfMap;  // mapping key of term to its SentenceFeatures	
	/**
	 * Filled only by prepFeature, with one FeatureStat per name holding every value seen;
	 * prepareFeatureTypeMap reads it to build indices.
	 */
	protected Map<String, FeatureStat> fstatMap;  // key: featureName
	protected DI2XmlMapper di2XmlMapper;
	protected String di2XmlFile;
	/**
	 * Set only by loadFeatureTypeMap; it switches prepFeature, getFeatureType and
	 * prepareFeatureTypeMap from collecting to fixed-index behaviour.
	 */
	protected boolean loaded;
	
	static final LogMultiplexer _lm = LogMultiplexer.getLogger("FeatureManager");
	
	/**
	 * Options for saveSVMFile's preprocOption: SCALE is rejected there, and any value other than
	 * NORMALIZE writes unnormalized output.
	 */
	public final static int NORMALIZE = 1;
	public final static int SCALE = 2;
	public final static int NONE = 0;		
	
	// feature type codes as returned by FeatureType.getType()
	private final static int FT_ENUM = 1;
	private final static int FT_BINARY = 2;
	private final static int FT_NUMERIC = 3;
	
	public FeatureManager(){
		super();
		ftMap = new LinkedHashMap<String, FeatureType>();
		sentenceFeatures = new ArrayList<SentenceFeatures>();
		sfMap = new HashMap<String, SentenceFeatures>();
		fstatMap = new HashMap<String, FeatureStat>();
		loaded = false;
	}	
	
	public FeatureManager(String featureIndicesFile, FeatureProfile profile){
		this();
		this.featureIndicesFile = featureIndicesFile;
		this.profile = profile;
	}
	
	/**
	 * Must be called once ftMap holds at least one type, that is, after features were created or
	 * loadFeatureTypeMap ran; the mapper receives the map object as it is at this call.
	 */
	public void registerDI2XmlMapper(String di2XmlFile, boolean suppressFeatures){		
		Assertion.assertNotNull(di2XmlFile);
		Assertion.assertTrue(!ftMap.isEmpty());
		this.di2XmlMapper = new DI2XmlMapper(ftMap, suppressFeatures);
		this.di2XmlFile = di2XmlFile;
	}

	
	public void registerDI2XmlMapper(String di2XmlFile){
		this.registerDI2XmlMapper(di2XmlFile, true);
	}

	
	/**
	 * create and add a new SentenceFeatures to underlying data structure for a
	 * given term instance within a sentence instance within a document.
	 */
	public SentenceFeatures addSentenceFeatures(int docIdx, int sentenceIdx, int placeIdx,
												int relTermIdx, String sentence){
		SentenceFeatures sf = new SentenceFeatures(docIdx, sentenceIdx, placeIdx, relTermIdx, sentence);
		this.sentenceFeatures.add(sf);
		// The same object is stored in both the list and the map, so changes made through either
		// are seen by both.
		sfMap.put(sf.getKey(), sf);
		return sf;
	}
	
	public void addSentenceFeature(SentenceFeatures sf, String featureName,
								   int featureType, String value){
		// createFeature returns null for a name the profile excludes, so such features are dropped
		// without notice.
		Feature feature = createFeature(featureName, featureType, value);
		if(feature != null)
			sf.add(feature);
	}	
	
	public ConstituentFeatures addConstituentFeatures(SentenceFeatures sf, String constituent,
													  int startTermIdx, int endTermIdx){
		ConstituentFeatures cf = new ConstituentFeatures(constituent, startTermIdx, endTermIdx);
		sf.add(cf);
		return cf;
	}	
	
	public void addConstituentFeature(ConstituentFeatures cf, String featureName,
									  int featureType, String value){
		Feature feature = createFeature(featureName, featureType, value);
		if(feature != null)
			cf.addFeature(feature);
	}

	public void serializeFeatures(String serializationFile) throws IOException{
		GenUtils.serialize(this.sentenceFeatures, serializationFile);
	}
	
	
	/**
	 * Must run after all features are collected, or after loadFeatureTypeMap, and before data
	 * instances are built, because it fills the posIdx of every stored non-numeric feature.
	 */
	public void prepareFeatureTypeMap(){
		if(!loaded){		
			_lm.info("prepareFeatureTypeMap:: preparing enumerated feature value indices from feature stats collected...");
			List<String> featureNames = null;
			// With a profile, every profile feature must have reached prepFeature at least once;
			// otherwise its missing stat throws below.
			if(profile != null){
				featureNames = this.profile.getFeatures();
			}else{
				featureNames = new ArrayList<String>(ftMap.keySet());
			}
			for(String featureName : featureNames){
				FeatureStat fs = fstatMap.get(featureName);
				_lm.info("feature:"+featureName);
				if(fs == null){
					throw new RuntimeException("Bad feature:"+featureName);
				}
				List<String> uniqValues = new ArrayList<String>(fs.getUniqueValuesSet().keySet());
				// Sorting makes the indices depend only on the set of values. For enum values {b,
				// a, c} the loop gives a=1, b=2, c=3 and then <other>=4; binary {true, false}
				// gives false=1, true=2 and no <other>.
				Collections.sort(uniqValues);				
				FeatureType ft = ftMap.get(featureName);
				if(ft == null){
					throw new RuntimeException("No feature Type for feature:"+featureName);
				}
				if(ft.getType() == FT_ENUM || ft.getType() == FT_BINARY){
					int idx = 1;
					for(String value : uniqValues){
						ft.addValuePosIdx(value, idx);
						idx++;
					}
					if(ft.getType() != FT_BINARY){
						// prepare <other> category for out-of-instance-set values:
						ft.addValuePosIdx("<other>", idx);
					}
				}else if(ft.getType() == FT_NUMERIC){
					// Numeric features get no value indices, only a max taken over the distinct
					// observed values, each parsed with 0.0f passed as the fallback.
					TFloatArrayList numberList = new TFloatArrayList(fs.getUniqueValuesSet().size());
					Iterator<String> iter = fs.getUniqueValuesSet().keySet().iterator();
					while(iter.hasNext()){
						String element = iter.next();
						numberList.add(NumberUtils.toFloat(element, 0.0f));
					}
					float max = GenUtils.findMax(numberList);					
					ft.setMax(max);
				}else{
					throw new RuntimeException("Unsupported feature type:"+ft.getType());
				}
			}

		}

		// Runs in both modes, so features created after loading still get positions from the
		// loaded indices.
		for(SentenceFeatures sf : sentenceFeatures){
			for(Feature f : sf.getFeatures()){
				if(f.getType().getType() != FT_NUMERIC){
					setFeaturePosIdx(f);
				}
			}
			for(ConstituentFeatures cf : sf.getConstituents()){
				for(Feature f : cf.getFeatures()){
					if(f.getType().getType() != FT_NUMERIC){
						setFeaturePosIdx(f);
					}
				}
			}		
		}
	}
	
	
	/**
	 * Writes only when a featureIndicesFile was given; otherwise it only warns, and a later
	 * loadFeatureTypeMap has no file to read.
	 */
	public void saveFeatureIndicesFile() throws Exception{
		if(this.featureIndicesFile != null){
			Element rootEl = prepareFeatureIndicesXML();
			GenUtils.saveXML(rootEl, this.featureIndicesFile);
		}else{
			_lm.warn("No featureIndicesFile!");
		}		
	}

	public List<String> getFeatureNames(){
		List<String> featureNames = new ArrayList<String>(this.ftMap.keySet());
		return featureNames;
	}
	
	public DataInstance createDataInstance(List<Feature> features, ConstituentFeatures cf,
			SentenceFeatures sf, int instanceId, String classLabel, int labelIdx) throws Exception{
		// features.size() is passed as the element count, and the instance id is turned into a
		// string, so id 42 becomes "42".
		DataInstance di = new DataInstance(labelIdx, classLabel, features.size(), String.valueOf(instanceId));
		for(Feature f : features){
			di.addFeature(f);
		}
		// Mirroring happens only while a mapper is registered; saveDI2XMLData(true) turns it off.
		if(di2XmlMapper != null){
			di2XmlMapper.addInstance(features, cf, sf, instanceId, classLabel);
		}		
		return di;
	}

	public void saveDI2XMLData(boolean releaseMemAfter) throws Exception{
		if(di2XmlFile == null)
			return;
		this.di2XmlMapper.saveXmlStream(this.di2XmlFile);
		// Dropping both fields releases the mapper and makes later calls return at once.
		if(releaseMemAfter){
			di2XmlMapper = null;
			di2XmlFile = null;
		}
	}

	
	public void saveSVMFile(String svmFile, List<DataInstance> instanceList,
							int preprocOption) throws IOException{
		BufferedWriter out = null;
		try{
			svmFile = FileUtils.adjustPath(svmFile);
			// Any option other than NORMALIZE or SCALE, including NONE, writes the features
			// unnormalized, one instance per line.
			boolean normalize = (preprocOption == NORMALIZE);
			if(preprocOption == SCALE){
				throw new RuntimeException("Scaling is not supported yet!");
			}
			out = new BufferedWriter(new FileWriter(svmFile));
			for(DataInstance di : instanceList){
				out.write(di.toSVM(normalize));
				out.newLine();
			}
		}finally{
			// Runs in finally, so the writer is closed even if a write throws.
			FileUtils.close(out);
		}
	}
	
	public boolean isEligible(Feature feature){
		if(profile != null){
			return this.profile.isEligible(feature.getType().getName());
		}
		return true;
	}
	

	/**
	 * Positions start at 1, so a lookup of 0 or less means no entry. An unknown value falls back
	 * to <other>, which prepareFeatureTypeMap adds only for enum types, so an unseen binary value
	 * throws there.
	 */
	protected void setFeaturePosIdx(Feature f){
		FeatureType ft = f.getType();		
		int posIdx = ft.getPosIdx(f.getValue());
		if(posIdx <= 0){
			posIdx = ft.getPosIdx("<other>");	// fallback position
			if(posIdx <= 0){
				throw new RuntimeException("Unknown value: "+f.getValue()+
						" for '"+ft.getName()+"'");									
			}
		}
		if(posIdx <= 0){
			throw new RuntimeException("Unknown value: "+f.getValue()+
					" for '"+ft.getName()+"'");
		}
		f.setPosIdx(posIdx);		
	}
	
	protected Feature createFeature(String featureName, int featureType,
			String value) {
		// With no profile, every feature is accepted.
		if(this.profile == null)
			return prepFeature(featureName, featureType, value);
		
		if(this.profile.isEligible(featureName)){
			return prepFeature(featureName, featureType, value);
		}else{
			return null;
		}
	}

	
	protected Feature prepFeature(String featureName, int featureType, String value){
		// The stat and the type are created lazily on the first value of each name, so featureType
		// counts only on that first call; later calls with a different code reuse the stored type.
		FeatureStat fs = fstatMap.get(featureName);
		if(fs == null){
			fs = new FeatureStat();
			this.fstatMap.put(featureName, fs);
		}
		FeatureType ft = getFeatureType(featureName, featureType);
		// After loading, enum values must stay within the fixed set: a value the type does not
		// know is recorded and returned as <other>. Binary values are not remapped here;
		// setFeaturePosIdx deals with them.
		if(loaded && ft.getType() == FT_ENUM){
			// map value to "<other>" if it is not in the fixed eligible set of values 
			int posIdx = ft.getPosIdx(value);
			if(posIdx == -1){
				value = "<other>";
			}
			Assertion.assertTrue(ft.getPosIdx(value) != -1);
		}
		fs.add(value);
		// A position of -1 stays until setFeaturePosIdx assigns the real index.
		return new Feature(-1, value, ft);
	}

	
	protected FeatureType getFeatureType(String featureName, int featureType) {
		FeatureType ft = ftMap.get(featureName);
		// Once indices are loaded, the set of feature names is fixed.
		if(loaded && ft == null){
			throw new RuntimeException("Not a registered featureType for feature:"+featureName);
		}
		if(ft == null){
			ft = new FeatureType(featureName, featureType);
			ftMap.put(featureName, ft);
		}
		return ft;
	}
	
	/**
	 * Maps the type names used in the indices XML to type codes; toFeatureTypeStr does the
	 * reverse.
	 */
	public static int getFeatureType(String typeStr){
		if(typeStr.equals("enum")){
			return FT_ENUM;
		}else if(typeStr.equals("binary")){
			return FT_BINARY;
		}else if(typeStr.equals("numeric")){
			return FT_NUMERIC;
		}
		throw new RuntimeException("Unsupported type:"+typeStr);
	}
	
	public static String toFeatureTypeStr(int featureType){
		switch(featureType){
		case FT_ENUM:
			return "enum";
		case FT_BINARY:
			return "binary";
		case FT_NUMERIC:
			return "numeric";			
		default:
			throw new RuntimeException("Unsupported feature type:"+featureType);
		}		
	}

	
	@SuppressWarnings("unchecked")
	public void loadFeatureTypeMap() throws Exception{
		if(this.featureIndicesFile == null){
			throw new Exception("Needs a featureIndicesFile!");
		}
		// A fresh map discards any types collected before loading.
		this.ftMap = new LinkedHashMap<String, FeatureType>(11);
		Element rootElem = GenUtils.loadXML(this.featureIndicesFile);
		List<?> fElemList = rootElem.getChildren("feature");
		Iterator<?> iter = fElemList.iterator();
		while(iter.hasNext()){
			Element fElem = (Element)iter.next();
			String name = fElem.getAttributeValue("name");
			String typeStr = fElem.getAttributeValue("type");
			FeatureType ft = new FeatureType(name, getFeatureType(typeStr));
			this.ftMap.put(name, ft);
			if(ft.getType() == FT_NUMERIC){
				// -1 is the parse fallback, so a missing or unreadable max attribute ends in the
				// throw below.
				ft.setMax(NumberUtils.toFloat(fElem.getAttributeValue("max"), -1f));
				if(ft.getMax() == -1f){
					throw new RuntimeException("No max value for numeric feature :"+name);
				}
			}else{	
				// Each fv child restores one value and its position as prepareFeatureIndicesXML
				// wrote them.
				List<?> fvElemList = fElem.getChildren("fv");
				Iterator<?> it = fvElemList.iterator();
				while(it.hasNext()){
					Element fvElem = (Element)it.next();
					FeatureValueInfo fv = FeatureValueInfo.fromXML(fvElem);
					ft.addValuePosIdx(fv.getValue(), fv.getLocIdx());	
				}			
			}			
		}
		loaded = true;
	}
	
	@SuppressWarnings("unchecked")
	protected Element prepareFeatureIndicesXML(){
		Element rootElem = new Element("feature-indices");
		Comment comment = new Comment(GenUtils.prepCreatorComment(this.getClass().toString()));
		rootElem.addContent(comment);
		Iterator<FeatureType> iter = ftMap.values().iterator();
		while(iter.hasNext()){
			FeatureType ft = iter.next();
			Element fElem = new Element("feature");
			rootElem.addContent(fElem);
			fElem.setAttribute("name", ft.getName());
			fElem.setAttribute("type", toFeatureTypeStr(ft.getType()));
			if(ft.getType() != FT_NUMERIC){
				Map<String, Integer> vposIdxMap = ft.getValuePosIdxMap();
				List<FeatureValueInfo> fviList = new ArrayList<FeatureValueInfo>(vposIdxMap.size());
				for(Map.Entry<String, Integer> entry : vposIdxMap.entrySet()){
					String value = entry.getKey();
					int posIdx = entry.getValue().intValue();
					FeatureValueInfo fvi = new FeatureValueInfo(value, posIdx);
					fviList.add(fvi);
				}		
				// Entries are written in position order, for example a=1, b=2, <other>=3, so the
				// file reads in index order.
				Collections.sort(fviList, new Comparator<FeatureValueInfo>(){
					public int compare(FeatureValueInfo o1, FeatureValueInfo o2) {
						return o1.getLocIdx() - o2.getLocIdx();
					}					
				});
				Set<Integer> uniqueLocIdxSet = new HashSet<Integer>();
				Set<String> uniqueValueSet = new HashSet<String>();
				Iterator<FeatureValueInfo> it = fviList.iterator();
				while(it.hasNext()){
					FeatureValueInfo fvi = it.next();
					fElem.addContent(fvi.toXML());
					Integer locIdx = new Integer(fvi.getLocIdx());
					// Each value and each position must be unique within a feature; a clash throws
					// and no element is returned.
					if(uniqueValueSet.contains(fvi.getValue())){
						throw new RuntimeException("Duplicate FeatureValueInfo.value:"+fvi.getValue()+" for feature "+ft.getName());
					}
					uniqueValueSet.add(fvi.getValue());
					if(uniqueLocIdxSet.contains(locIdx)){
						throw new RuntimeException("Duplicate FeatureValueInfo.locIdx:"+locIdx);
					}
					uniqueLocIdxSet.add(locIdx);
				}				
			}else{				
				// A numeric feature stores its max plus a single placeholder fv named numeric at
				// position 1.
				fElem.setAttribute("max", String.valueOf(ft.getMax()));
				FeatureValueInfo fvi = new FeatureValueInfo("numeric", 1);
				fElem.addContent(fvi.toXML());				
			}
		}
		return rootElem;
	}

	public List<SentenceFeatures> getSentenceFeatures() {
		return sentenceFeatures;
	}
	
}
