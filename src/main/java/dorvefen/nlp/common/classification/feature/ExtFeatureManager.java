/*
 * Collects text-classification features per instance, gives every value of every feature a
 * position index, writes those indices to an XML file and writes instances as SVM lines. During
 * collection, addFeature passes each value through createFeature and prepFeature, which record it
 * in a per-key FeatureStat and register an ExtFeatureType on first sight. prepareFeatureTypeMap
 * then builds indices from those stats, or from vocabularies given to addVocabulary for
 * bag-of-words features, and stamps each collected feature with its index. Alternatively,
 * loadFeatureTypeMap reads the indices from the file and sets loaded, after which new features
 * must fit the loaded indices.
 */
package dorvefen.nlp.common.classification.feature;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.classification.ExtFeature;
import dorvefen.nlp.common.classification.ExtFeatureType;
import dorvefen.nlp.common.classification.ExtFeatureValueInfo;
import dorvefen.nlp.common.classification.FeatureStat;
import dorvefen.nlp.common.classification.FeatureType;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.LogMultiplexer;
import dorvefen.util.NumberUtils;

import gnu.trove.TFloatArrayList;
import gnu.trove.TObjectIntHashMap;
import gnu.trove.TObjectIntIterator;

import java.io.BufferedWriter;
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

/**
 * This class pulls in the pieces involved in managing a collection of text-classification-related features.
 */
public class ExtFeatureManager implements Serializable
{
	//////////////////////////////////////////////////////
	private static final long serialVersionUID = 1L;
	//////////////////////////////////////////////////////
	protected String profileXmlFile;
	protected FeatureProfile profile;
	protected String featureIndicesFile;
	/**
	 * Keyed by feature name; insertion order is kept, so features are written to the indices XML
	 * in the order they were first registered or loaded.
	 */
	protected LinkedHashMap<String, ExtFeatureType> ftMap = new LinkedHashMap<String, ExtFeatureType>();
	/**
	 * Keyed by prepFSKey, so a feature added with a label is stored under "label:name" and one
	 * without a label under the bare name.
	 */
	protected Map<String, FeatureStat> fstatMap = new HashMap<String, FeatureStat>();
	protected List<InstanceFeatures> instanceList = new ArrayList<InstanceFeatures>();
	/**
	 * Maps a bag-of-words feature name to its word-to-index table built by addVocabulary, with
	 * indices starting at 1.
	 */
	protected Map<String, TObjectIntHashMap> feature2VocabMap = new HashMap<String, TObjectIntHashMap>(11);
	/**
	 * Set only by loadFeatureTypeMap; once true, prepareFeatureTypeMap skips rebuilding indices
	 * and prepFeature checks values against the loaded ones.
	 */
	protected boolean loaded = false;
	protected CharSetEncoding csEncoding = CharSetEncoding.UTF8;
	static final LogMultiplexer _lm = LogMultiplexer.getLogger("FeatureManager");
	//////////////////////////////////////////////////////
	public static final int NORMALIZE = 1;
	public static final int SCALE = 2;
	public static final int NONE = 0;

	//////////////////////////////////////////////////////
	public ExtFeatureManager()
	{
	}

	/**
	 * Uses UTF-8 for reading and writing files; a null profile makes every feature name eligible.
	 */
	public ExtFeatureManager(String featureIndicesFile, FeatureProfile profile)
	{
		this(featureIndicesFile, profile, CharSetEncoding.UTF8);
	}

	public ExtFeatureManager(String featureIndicesFile, FeatureProfile profile, CharSetEncoding csEncoding)
	{
		this.featureIndicesFile = featureIndicesFile;
		this.profile = profile;
		this.csEncoding = csEncoding;
	}

	public InstanceFeatures addInstance(InstanceFeatures instance)
	{
		instanceList.add(instance);
		return instance;
	}

	public void addFeature(String featureName, int featureType, String value,
									   String label,
									   InstanceFeatures instance)
	{
		// Null means the profile rejected the feature name or, after loading, a bag-of-words label
		// is not in the vocabulary; such features are dropped silently.
		ExtFeature feature = createFeature(featureName, featureType, value, label);
		if(feature != null)
		{
			instance.addFeature(feature);
		}
	}

	public void addVocabulary(String featureName, List<String> vocabularyList)
	{
		// Indices start at 1 because a position index of 0 or below is treated as unknown in
		// setFeaturePosIdx. For example ["a","b","c"] gives a=1, b=2, c=3; a repeated word keeps
		// its later index, and a second call for the same name replaces the whole table.
		int idx = 1;
		TObjectIntHashMap map = new TObjectIntHashMap();
		for(String word : vocabularyList)
		{
			map.put(word, idx);
			idx++;
		}
		feature2VocabMap.put(featureName, map);
	}

	/**
	 * Prepares feature type map.
	 */
	public void prepareFeatureTypeMap()
	{
		if(!loaded)
		{
			_lm.info("prepareFeatureTypeMap:: preparing enumerated feature value indices from feature stats collected...");
			List<String> featureNames = null;

			// With a profile only its features are indexed, and each must already have a
			// registered type or the loop throws.
			if(profile != null) // using the profile
			{
				featureNames = profile.getFeatures();
			}
			else // all registered feature types
			{
				featureNames = new ArrayList<String>(ftMap.keySet());
			}
			for(String featureName : featureNames)
			{
				ExtFeatureType ft = ftMap.get(featureName);
				if(ft == null)
				{
					throw new RuntimeException("No feature Type for feature:" + featureName);
				}
				if(ft.getType() == ExtFeatureType.BOW)
				{
					_lm.info("feature:" + featureName);
					// A bag-of-words feature must have had addVocabulary called for it first,
					// otherwise the assertion fails.
					TObjectIntHashMap vocabIdxMap = feature2VocabMap.get(featureName);
					Assertion.assertNotNull(vocabIdxMap);

					TObjectIntIterator it = vocabIdxMap.iterator();
					while(it.hasNext())
					{
						it.advance();
						String word = (String) it.key();
						ft.addWordPosIdx(word, it.value());
					}
				}
				else
				{
					// The stat is looked up by the bare feature name, which matches the key
					// prepFeature used only for features added without a label.
					FeatureStat fs = fstatMap.get(featureName);
					_lm.info("feature:" + featureName);

					if(fs == null)
					{
						throw new RuntimeException("Bad feature:" + featureName);
					}
					List<String> uniqValues = new ArrayList<String>((fs.getUniqueValuesSet()).keySet());
					// Sorting makes indices independent of hash order. For example, unique values
					// {"red","blue"} give blue=1 and red=2, then <other>=3 for an enum; a binary
					// feature gets no <other> entry.
					Collections.sort(uniqValues);
					if(ft.getType() == FeatureType.ENUM || ft.getType() == FeatureType.BINARY)
					{
						int idx = 1;
						for(String value : uniqValues)
						{
							ft.addValuePosIdx(value, idx);
							idx++;
						}
						// enumerated features get a catch-all index for unseen values
						if(ft.getType() != FeatureType.BINARY)
							ft.addValuePosIdx("<other>", idx);
					}
					else if(ft.getType() == FeatureType.NUMERIC)
					{
						TFloatArrayList numberList =
								new TFloatArrayList((fs.getUniqueValuesSet()).size());
						Iterator<String> iter = (fs.getUniqueValuesSet()).keySet().iterator();
						while(iter.hasNext())
						{
							String element = iter.next();
							// Only the largest unique value is kept as the feature's max; numeric
							// features get no per-value index.
							numberList.add(NumberUtils.toFloat(element, 0.0F));
						}
						float max = GenUtils.findMax(numberList);
						ft.setMax(max);
					}
					else
					{
						throw new RuntimeException("Unsupported feature type:" + ft.getType());
					}
				}
			}
		}

		// Runs whether or not indices were just built, so after loadFeatureTypeMap this step only
		// assigns the loaded indices to collected features.
		for(InstanceFeatures instance : instanceList)
		{
			Collections.sort(instance.getFeatures(), new Comparator<ExtFeature>()
			{
				@Override
				public int compare(ExtFeature o1, ExtFeature o2)
				{

					// Only two features of the same bag-of-words type are ordered, by label; every
					// other pair compares equal.
					if(o1.getType().getName().equals(o2.getType().getName()) &&
							o1.getType().getType() == ExtFeatureType.BOW)
						return o1.getLabel().compareTo(o2.getLabel());
					else
						return 0;
				}
			});

			for(ExtFeature f : instance.getFeatures())
			{
				if(f.getType().getType() != FeatureType.NUMERIC) // numeric features have no position index to set
				{
					setFeaturePosIdx(f);
				}
			}
		}
	}

	protected void setFeaturePosIdx(ExtFeature f)
	{
		FeatureType ft = f.getType();

		if(ft.getType() == ExtFeatureType.BOW) // <feature name, label> refers to a bag-of-word feature
		{
			ExtFeatureType eft = (ExtFeatureType) ft;
			// Bag-of-words features are looked up by label, because their value is not what
			// identifies the word.
			int posIdx = eft.getBowPosIdx(f.getLabel());

			if(posIdx <= 0)
			{
				throw new RuntimeException("Unknown value: " + f.getLabel() + " for '" + ft.getName() + "'");
			}
			f.setPosIdx(posIdx);
		}
		else
		{
			// Other features are looked up by value; an unindexed value falls back to the <other>
			// entry, which only enum features built here receive, so an unseen binary value
			// throws.
			int posIdx = ft.getPosIdx(f.getValue());

			if(posIdx <= 0)
			{
				posIdx = ft.getPosIdx("<other>");
				if(posIdx <= 0)
				{
					throw new RuntimeException("Unknown value: " + f.getValue() + " for '" + ft.getName() + "'");
				}
			}

			if(posIdx <= 0)
			{
				throw new RuntimeException("Unknown value: " + f.getValue() + " for '" + ft.getName() + "'");
			}
			f.setPosIdx(posIdx);
		}
	}

	/**
	 * Creates the feature.
	 *
	 * @param featureName the name of the feature
	 * @param featureType the type of the feature
	 * @param value       the string value of the feature
	 * @param label       the label of the feature
	 *
	 * @return the created feature, or null if the feature is not eligible
	 */
	protected ExtFeature createFeature(String featureName, int featureType, String value, String label)
	{
		// Without a profile every feature is accepted; with one, only names the profile marks
		// eligible are built.
		if(profile == null) // does not consider for feature elimination
		{
			return prepFeature(featureName, featureType, value, label);
		}
		else if(profile.isEligible(featureName))
		{
			return prepFeature(featureName, featureType, value, label);
		}
		else
			return null;
	}

	protected String prepFSKey(String featureName, String label)
	{
		if(label == null)
		{
			return featureName;
		}
		// For example label "cat" and feature name "word" give the key "cat:word".
		StringBuilder sb = new StringBuilder(featureName.length() + label.length() + 1);
		sb.append(label).append(':').append(featureName);
		return sb.toString();
	}

	protected ExtFeature prepFeature(String featureName, int featureType, String value, String label)
	{
		String key = prepFSKey(featureName, label);
		// The stat entry is created before any check, so a bag-of-words label rejected below still
		// leaves an empty stat under its key.
		FeatureStat fs = fstatMap.get(key);

		if(fs == null)
		{
			fs = new FeatureStat();
			fstatMap.put(key, fs);
		}

		ExtFeatureType ft = getFeatureType(featureName, featureType);

		if(loaded)
		{
			// After loading, an enum value with no index is replaced by <other> before it is
			// counted, so the stat and the feature both carry <other>.
			if(ft.getType() == FeatureType.ENUM)
			{
				int posIdx = ft.getPosIdx(value);

				if(posIdx == -1) // values without a registered index map to the catch-all value
				{
					value = "<other>";
				}

				Assertion.assertTrue(ft.getPosIdx(value) != -1);
			}
			else if(ft.getType() == ExtFeatureType.BOW)
			{
				int posIdx = ft.getBowPosIdx(label);
				if(posIdx == -1) // labels outside the registered vocabulary are skipped
				{
					return null;
				}
				Assertion.assertTrue(posIdx != -1);
			}
		}

		// Values are counted only here; the feature is built with position index -1 and gets its
		// real index later in setFeaturePosIdx.
		fs.add(value);

		return new ExtFeature(-1, value, ft, label);
	}

	protected ExtFeatureType getFeatureType(String featureName, int featureType)
	{
		ExtFeatureType ft = ftMap.get(featureName);
		// After loading, the type set is fixed and an unknown name throws; before loading, the
		// first call registers the type with the given code and later codes for that name are
		// ignored.
		if(loaded && ft == null)
		{
			throw new RuntimeException("Not a registered featureType for feature:" + featureName);
		}
		if(ft == null)
		{
			ft = new ExtFeatureType(featureName, featureType);
			ftMap.put(featureName, ft);
		}
		return ft;
	}

	public static int getFeatureType(String typeStr)
	{

		// Maps the type names used in the indices XML to integer codes; any other string,
		// including differing case, throws.
		if(typeStr.equals("enum"))
		{
			return 1;
		}
		else if(typeStr.equals("binary"))
		{
			return 2;
		}
		else if(typeStr.equals("numeric"))
		{
			return 3;
		}
		else if(typeStr.equals("bow"))
		{
			return 4;
		}
		else
		{
			throw new RuntimeException("Unsupported type:" + typeStr);
		}
	}

	public static String toFeatureTypeStr(int featureType)
	{
		// Reverse of the string mapping, switching on the named type constants;
		// prepareFeatureIndicesXML uses it to write the type attribute.
		switch(featureType)
		{
			case FeatureType.ENUM:
				return "enum";

			case FeatureType.BINARY:
				return "binary";

			case FeatureType.NUMERIC:
				return "numeric";

			case ExtFeatureType.BOW:
				return "bow";

			default:
				throw new RuntimeException("Unsupported feature type:" + featureType);
		}
	}

	public void loadFeatureTypeMap() throws Exception
	{
		if(featureIndicesFile == null)
		{
			throw new Exception("Needs a featureIndicesFile!");
		}
		// Replaces any types registered so far, so features collected earlier keep references to
		// the old type objects.
		ftMap = new LinkedHashMap<String, ExtFeatureType>(11);
		Element rootElem = GenUtils.loadXML(featureIndicesFile, csEncoding);
		List<?> fElemList = rootElem.getChildren("feature");
		Iterator<?> iter = fElemList.iterator();
		while(iter.hasNext())
		{
			Element fElem = (Element) iter.next();
			String name = fElem.getAttributeValue("name");
			String typeStr = fElem.getAttributeValue("type");
			ExtFeatureType ft = new ExtFeatureType(name, getFeatureType(typeStr));
			ftMap.put(name, ft);

			if(ft.getType() == FeatureType.NUMERIC)
			{
				// A -1 result is taken to mean the max attribute was absent or unreadable, and the
				// load stops.
				ft.setMax(NumberUtils.toFloat(fElem.getAttributeValue("max"), -1.0F));
				if(ft.getMax() == -1.0F)
				{
					throw new RuntimeException("No max value for numeric feature :" + name);
				}
			}
			else
			{
				List<?> fvElemList = fElem.getChildren("fv");
				Iterator<?> it = fvElemList.iterator();
				while(it.hasNext())
				{
					Element fvElem = (Element) it.next();
					ExtFeatureValueInfo fv = ExtFeatureValueInfo.fromXML(fvElem);
					// An fv entry with a label is a bag-of-words word index, otherwise a value
					// index, mirroring how prepareFeatureIndicesXML writes them.
					if(fv.getLabel() == null)
						ft.addValuePosIdx(fv.getValue(), fv.getLocIdx());
					else
						ft.addWordPosIdx(fv.getLabel(), fv.getLocIdx());
				}
			}
		}
		// Set only after every feature element was read; an exception part way leaves loaded false
		// with a partly filled map.
		loaded = true;
	}

	protected Element prepareFeatureIndicesXML()
	{
		Element rootElem = new Element("feature-indices");
		Comment comment = new Comment(GenUtils.prepCreatorComment(getClass().toString()));
		rootElem.addContent(comment);
		Iterator<ExtFeatureType> iter = ftMap.values().iterator();
		while(iter.hasNext())
		{
			ExtFeatureType ft = iter.next();
			Element fElem = new Element("feature");
			rootElem.addContent(fElem);
			fElem.setAttribute("name", ft.getName());
			fElem.setAttribute("type", ExtFeatureManager.toFeatureTypeStr(ft.getType()));

			if(ft.getType() != FeatureType.NUMERIC)
			{
				List<ExtFeatureValueInfo> fviList = null;

				if(ft.getType() == ExtFeatureType.BOW)
				{
					Map<String, Integer> wordPosIdxMap = ft.getWordPosIdxMap();
					fviList =
							new ArrayList<ExtFeatureValueInfo>(wordPosIdxMap.size());
					for(Map.Entry<String, Integer> entry : wordPosIdxMap.entrySet())
					{
						String label = entry.getKey();
						int posIdx = entry.getValue();
						ExtFeatureValueInfo fvi =
								new ExtFeatureValueInfo("", posIdx, label);
						fviList.add(fvi);
					}
				}
				else // ENUM or BINARY
				{
					Map<String, Integer> vposIdxMap = ft.getValuePosIdxMap();
					fviList = new ArrayList<ExtFeatureValueInfo>(vposIdxMap.size());
					for(Map.Entry<String, Integer> entry : vposIdxMap.entrySet())
					{
						String value = entry.getKey();
						int posIdx = entry.getValue();
						ExtFeatureValueInfo fvi = new ExtFeatureValueInfo(value, posIdx, null);
						fviList.add(fvi);
					}
				}
				// Entries are written in ascending index order, e.g. blue=1, red=2, <other>=3.
				Collections.sort(fviList, new Comparator<ExtFeatureValueInfo>()
				{
					@Override
					public int compare(ExtFeatureValueInfo o1, ExtFeatureValueInfo o2)
					{
						return o1.getLocIdx() - o2.getLocIdx();
					}
				});

				Set<Integer> uniqueLocIdxSet = new HashSet<Integer>();
				Set<String> uniqueValueSet = new HashSet<String>();
				Iterator<ExtFeatureValueInfo> it = fviList.iterator();
				while(it.hasNext())
				{
					ExtFeatureValueInfo fvi = it.next();
					fElem.addContent(fvi.toXML());

					Integer locIdx = new Integer(fvi.getLocIdx());
					// Uniqueness is checked on the label for bag-of-words and on the value
					// otherwise, and the index must also be unique within one feature; a duplicate
					// throws after earlier entries were already added to the element.
					String value = (ft.getType() == ExtFeatureType.BOW) ? fvi.getLabel() :
							fvi.getValue();

					if(uniqueValueSet.contains(value))
					{
						throw new RuntimeException("Duplicate FeatureValueInfo.value:" +
								value + " for feature "
								+ ft.getName());
					}
					uniqueValueSet.add(value);

					if(uniqueLocIdxSet.contains(locIdx))
					{
						throw new RuntimeException("Duplicate FeatureValueInfo.locIdx:" +
								locIdx);
					}
					uniqueLocIdxSet.add(locIdx);
				}
			}
			else
			{
				// Numeric features store only their max plus one fixed entry at index 1, matching
				// the single column they take up.
				fElem.setAttribute("max", String.valueOf(ft.getMax()));
				ExtFeatureValueInfo fvi = new ExtFeatureValueInfo("numeric", 1, null);
				fElem.addContent(fvi.toXML());
			}
		}
		return rootElem;
	}

	public void saveFeatureIndicesFile() throws Exception
	{
		// Without a target path nothing is written and only a warning is logged.
		if(featureIndicesFile != null)
		{
			Element rootEl = prepareFeatureIndicesXML();
			GenUtils.saveXML(rootEl, featureIndicesFile, csEncoding);
		}
		else
		{
			_lm.warn("No featureIndicesFile!");
		}
	}

	public void saveSVMFile(String svmFile, List<InstanceFeatures> ifList) throws IOException
	{
		BufferedWriter out = null;
		try
		{
			out = FileUtils.getBufferedWriter(svmFile, csEncoding);
			for(InstanceFeatures instance : ifList)
			{
				// Each instance becomes one line, so position indices should already be assigned
				// by prepareFeatureTypeMap.
				out.write(instance.toSVM());
				out.newLine();
			}
			_lm.info("saved SVM File:" + svmFile);
		}
		finally
		{
			// The writer is closed even when a write fails; the IOException still reaches the
			// caller.
			FileUtils.close(out);
		}
	}
}
