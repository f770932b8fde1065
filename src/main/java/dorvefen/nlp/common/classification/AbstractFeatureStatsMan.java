/*
 * Builds and persists per-feature index tables for classifier data. prepareFeatureTypeMap turns
 * gathered FeatureStat value sets into FeatureType entries: each enumerated or binary value gets a
 * 1-based position, and each numeric feature gets its maximum. It then writes the entries through
 * prepareFeatureIndicesXML to featureIndicesFile when one is set. prepFeatureTypeMap reads that
 * same XML back, so a later run can reuse indices computed earlier. The file path and the
 * character encoding are the state shared by the saving and loading directions.
 */
package dorvefen.nlp.common.classification;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.IEligibleFeaturesRepository;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.LogMultiplexer;
import dorvefen.util.NumberUtils;

import gnu.trove.TFloatArrayList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Comment;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Base class for feature statistics gatherers.
 *
 */
public abstract class AbstractFeatureStatsMan
{
	protected boolean useFeatureIndicesFile = false;
	/**
	 * Path of the feature indices XML; when null, prepFeatureTypeMap throws and
	 * prepareFeatureTypeMap skips saving.
	 */
	protected String featureIndicesFile;
	/**
	 * Encoding used both to load and to save the feature indices XML.
	 */
	protected CharSetEncoding csEncoding;

	/**
	 * Constructor.
	 */
	public AbstractFeatureStatsMan(CharSetEncoding csEncoding)
	{
		this.csEncoding = csEncoding;
	}

	/**
	 * Constructor.
	 */
	public AbstractFeatureStatsMan(String featureIndicesFile, CharSetEncoding csEncoding)
	{
		this.csEncoding = csEncoding;
		if(featureIndicesFile != null){
			// Only the constructor adjusts the path; a path given through setFeatureIndicesFile is
			// stored as is.
			this.featureIndicesFile = FileUtils.adjustPath(featureIndicesFile);
		}
	}

	/**
	 * Loads the feature type map from the featureIndicesFile specified at
	 * construct time of this object or via the setter.
	 */
	public LinkedHashMap<String, FeatureType> prepFeatureTypeMap() throws Exception
	{
		if(featureIndicesFile == null){
			throw new Exception("Needs a featureIndicesFile!");
		}
		LinkedHashMap<String, FeatureType> ftMap = new LinkedHashMap<String, FeatureType>(11);

		Element rootElem = GenUtils.loadXML(featureIndicesFile, csEncoding);
		List<?> fElemList = rootElem.getChildren("feature");
		for(Object aFElemList : fElemList){
			Element fElem = (Element) aFElemList;
			String name = fElem.getAttributeValue("name");
			// A feature counts as numeric when the numeric attribute is present, whatever its
			// value.
			boolean isNumeric = (fElem.getAttribute("numeric") != null);
			FeatureType ft = new FeatureType(name, isNumeric);
			ftMap.put(name, ft);
			if(isNumeric){
				// -1 serves as the fallback for a missing max, and it is rejected just below, so
				// every loaded numeric feature carries an explicit maximum.
				ft.setMax(NumberUtils.toFloat(fElem.getAttributeValue("max"), -1));
				if(ft.getMax() == -1){
					throw new RuntimeException("No max value for numeric feature :" + name);
				}
			}else{
				List<?> fvElemList = fElem.getChildren("fv");
				for(Object aFvElemList : fvElemList){
					Element fvElem = (Element) aFvElemList;
					// Each fv element restores one value with the position index it was saved
					// under.
					FeatureValueInfo fv = FeatureValueInfo.fromXML(fvElem);
					ft.addValuePosIdx(fv.getValue(), fv.getLocIdx());
				}
			}
		}
		return ftMap;
	}

	/**
	 * Prepares the XML document object suitable for serialization for the
	 * given FeatureType map.
	 */
	public Element prepareFeatureIndicesXML(Map<String,FeatureType> ftMap)
	{
		Element rootElem = new Element("feature-indices");
		Comment comment = new Comment(GenUtils.prepCreatorComment(this.getClass().toString()));
		rootElem.addContent(comment);

		Map<String, Integer> vposIdxMap;
		// The map's iteration order decides the order of feature elements; with the LinkedHashMap
		// built by prepareFeatureTypeMap, enumerated features come first, then binary, then
		// numeric.
		for(FeatureType ft : ftMap.values()){
			Element fElem = new Element("feature");
			rootElem.addContent(fElem);
			fElem.setAttribute("name", ft.getName());
			if(!ft.isNumeric()){
				vposIdxMap = ft.getValuePosIdxMap();
				List<FeatureValueInfo> fviList = new ArrayList<FeatureValueInfo>(vposIdxMap.size());
				for(Map.Entry<String, Integer> entry : vposIdxMap.entrySet()){
					String value = entry.getKey();
					int posIdx = entry.getValue();
					FeatureValueInfo fvi = new FeatureValueInfo(value, posIdx);
					fviList.add(fvi);
				}
				// write out values in the order of their indices
				Collections.sort(fviList,
					new Comparator<FeatureValueInfo>()
					{
						@Override
						public int compare(FeatureValueInfo o1, FeatureValueInfo o2)
						{
							return o1.getLocIdx() - o2.getLocIdx();
						}
					}
				);
				// Values and their indices must both be unique within one feature; any repeat
				// aborts building the whole document with a RuntimeException.
				Set<Integer> uniqueLocIdxSet = new HashSet<Integer>();
				Set<String> uniqueValueSet = new HashSet<String>();
				for(FeatureValueInfo fvi : fviList){
					fElem.addContent(fvi.toXML());
					Integer locIdx = new Integer(fvi.getLocIdx());
					if(!uniqueValueSet.contains(fvi.getValue())){
						uniqueValueSet.add(fvi.getValue());
					}else{
						throw new RuntimeException("Duplicate FeatureValueInfo.value:" + fvi.getValue() + " for feature " + ft.getName());
					}
					if(!uniqueLocIdxSet.contains(locIdx)){
						uniqueLocIdxSet.add(locIdx);
					}else{
						throw new RuntimeException("Duplicate FeatureValueInfo.locIdx:" + locIdx);
					}
				}
			}else{
				// Numeric features are stored with their max and a single placeholder value at
				// index 1, which prepFeatureTypeMap does not read back.
				fElem.setAttribute("numeric", "true");
				fElem.setAttribute("max", String.valueOf(ft.getMax()));
				FeatureValueInfo fvi = new FeatureValueInfo("numeric", 1);
				fElem.addContent(fvi.toXML());
			}
		}

		return rootElem;
	}

	protected void prepareFeatureTypeMap(LogMultiplexer _lm, LinkedHashMap<String, FeatureType> ftMap, Map<String,FeatureStat> fsMap, IEligibleFeaturesRepository rep) throws IOException, JDOMException
	{
		String[] featureNames = rep.getEnumeratedFeatureNames();
		String[] binaryFeatureNames = rep.getBinaryFeatureNames();
		String[] numericFeatureNames = rep.getNumericFeatureNames();

		// deal with the enumerated
		List<String> uniqValues;
		FeatureStat fs;
		FeatureType ft;
		for(String featureName : featureNames){
			fs = fsMap.get(featureName);
			_lm.info("feature:" + featureName);
			if(fs != null){
				uniqValues = new ArrayList<String>(fs.getUniqueValuesSet().keySet());
				Collections.sort(uniqValues);
			}else{
				// Every enumerated feature named by the repository must have gathered statistics,
				// or building stops here.
				throw new RuntimeException("Bad feature:" + featureName);
			}
			ft = new FeatureType(featureName);
			ftMap.put(featureName, ft);
			// Values get positions in sorted order starting at 1, and <other> takes the next slot;
			// for example, values {b, a} give a=1, b=2, <other>=3.
			int idx = 1;
			for(String value : uniqValues){
				ft.addValuePosIdx(value, idx);
				++idx;
			}
			ft.addValuePosIdx("<other>", idx);
		}

		// binary features
		for(int i = 0; i < binaryFeatureNames.length; ++i){
			fs = fsMap.get(binaryFeatureNames[i]);
			uniqValues = new ArrayList<String>(fs.getUniqueValuesSet().keySet());
			Collections.sort(uniqValues);
			ft = new FeatureType(binaryFeatureNames[i]);
			ftMap.put(binaryFeatureNames[i], ft);
			// Binary features get no <other> slot. A feature named voice (any case) whose stats do
			// not hold exactly two values is forced to ACT=1, PAS=2; every other binary feature
			// numbers its sorted values from 1.
			if(uniqValues.size() == 2 || !ft.getName().equalsIgnoreCase("voice")){
					int idx = 1;
					for(String value : uniqValues){
						ft.addValuePosIdx(value, idx);
						++idx;
					}
			}else{
				ft.addValuePosIdx("ACT", 1);
				ft.addValuePosIdx("PAS", 2);
			}
		}

		// numeric features
		for (String numericFeatureName : numericFeatureNames) {
			fs = fsMap.get(numericFeatureName);
			TFloatArrayList numberList = new TFloatArrayList(fs.getUniqueValuesSet().size());
			for(String element : fs.getUniqueValuesSet().keySet()){
				// Values that do not parse as numbers count as 0 when the maximum is found.
				numberList.add(NumberUtils.toFloat(element, 0));
			}
			float max = GenUtils.findMax(numberList);
			ft = new FeatureType(numericFeatureName, true);
			ft.setMax(max);
			ftMap.put(numericFeatureName, ft);
		}

		// Saving happens only when a path is set, so the computed indices can later be reloaded by
		// prepFeatureTypeMap.
		if(featureIndicesFile != null){
			Element rootElem = prepareFeatureIndicesXML(ftMap);
			_lm.info("saving featureIndicesFile:" + featureIndicesFile);
			GenUtils.saveXML(rootElem, featureIndicesFile, csEncoding);
		}
	}

	public String getFeatureIndicesFile()
	{
		return featureIndicesFile;
	}

	public void setFeatureIndicesFile(String featureIndicesFile)
	{
		this.featureIndicesFile = featureIndicesFile;
	}

	public boolean isUseFeatureIndicesFile()
	{
		return useFeatureIndicesFile;
	}

	public void setUseFeatureIndicesFile(boolean useFeatureIndicesFile)
	{
		this.useFeatureIndicesFile = useFeatureIndicesFile;
	}

	/**
	 * Debugging utility.
	 */
	protected void dumpFSMap(Map<String, FeatureStat> fsMap)
	{
		// Prints each feature name with its FeatureStat to standard output.
		for(Map.Entry<String, FeatureStat> entry : fsMap.entrySet()){
			System.out.println(entry.getKey()+" - "+entry.getValue());
		}
	}
}
