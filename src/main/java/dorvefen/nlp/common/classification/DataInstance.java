/*
 * Holds one labelled example, its list of features, an optional instance id and an optional group
 * id, and writes it as a sparse SVM-style line: the label index, then index:value pairs, then an
 * optional "# id" tail. Each numeric feature takes one index. Each nominal feature takes a block
 * of getNumPossibleValues indices, and its value sits at offset + posIdx within that block.
 * checkIntegrity applies the same index layout to check that indices strictly increase. The
 * boolean encoding scheme changes only how toSVM(boolean, boolean) writes boolean features.
 */
package dorvefen.nlp.common.classification;

import dorvefen.util.Assertion;
import dorvefen.util.DebugUtils;
import dorvefen.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Represents a single data instance
 * 
 *
 */
public class DataInstance {
	protected List<Feature> features;
	protected int labelIdx = -1;
	protected String label;
	// memo information only, typically 0, 1, 2, ... or unique string
	protected String instanceId;
	/**
	 * CrossValidationFilter.filter2 reads this to keep whole groups on one side of a split; null
	 * means the instance has no group.
	 */
	protected String groupId;

	// for svm format
	protected int binaryFeatureEncodingScheme = BINARY_FEATURE_ENCODING_SCHEME1;

	// the position of the feature value is set to 1
	public static final int BINARY_FEATURE_ENCODING_SCHEME1 = 1;
	// -1 for feature value is not true, 1 otherwise
	public static final int BINARY_FEATURE_ENCODING_SCHEME2 = 2;

	/**
	 * Delegates with a null group id.
	 */
	public DataInstance(int labelIdx, String label, int featureSize, String instanceId) {
	    this(labelIdx, label, featureSize, instanceId, null);
	}

    public DataInstance(int labelIdx, String label, int featureSize, String instanceId, String groupId) {
		this.label = label;
		this.labelIdx = labelIdx;
		// featureSize only sets the initial capacity; features are added later through addFeature.
		this.features = new ArrayList<Feature>(featureSize);
		this.instanceId = instanceId;
		this.groupId = groupId;
	}

	public void addFeature(Feature feature) {
		this.features.add(feature);
	}

	/**
	 * Checks that the feature indexes are strictly increasing
	 */
	public void checkIntegrity() {
		// offset counts the indices already used by earlier features, so each feature's index is
		// relative to the end of the previous block.
		int offset = 0;
		int[] idxArr = new int[this.features.size()];
		int[] offsetArr = new int[this.features.size()];
		int i = 0;
		for (Feature f : this.features) {
			FeatureType ft = f.getType();
			if (ft.isNumeric()) {
				idxArr[i] = offset + 1;
				offset += 1;
				offsetArr[i] = offset;
			}
			else {
				if (f.getPosIdx() <= 0) {
					throw new RuntimeException("Bad feature index " + f.toString());
				}
				int idx = offset + f.getPosIdx();
				idxArr[i] = idx;
				offset += ft.getNumPossibleValues();
				offsetArr[i] = offset;
			}

	        i++;
		}

		// Overlapping blocks are caught here. For example, a nominal feature with 2 possible
		// values and posIdx 3 gets index 3 and advances offset to 2, so the next numeric feature
		// also gets index 3 and the check throws.
		for (int j = 1; j < idxArr.length; j++) {
			if (idxArr[j - 1] >= idxArr[j]) {
				Feature f = this.features.get(j - 1);

				// Prints both index arrays and the offending feature to stderr before throwing, to
				// help with diagnosis.
				DebugUtils.dumpArray(idxArr, true, true);
				DebugUtils.dumpArray(offsetArr, true, true);
				System.err.println(f);

				throw new RuntimeException("Index error for data instance with id " + instanceId);
			}
		}

	}


	/**
	 * SVM line using the scaled values of numeric features
	 */
	public String toSVMScaled() {
		StringBuilder buf = new StringBuilder(128);
		buf.append(labelIdx).append(' ');
		int offset = 0;
		for (Feature f : this.features) {
			FeatureType ft = f.getType();
			if (ft.isNumeric()) {
				// Uses the feature's own scaled value rather than parsing getValue, and ignores
				// the binary encoding scheme.
				float scaledValue = f.getScaledValue();

				int idx = offset + 1;
				buf.append(idx).append(':').append(scaledValue).append(' ');
				offset += 1;
			} else {
				if (f.getPosIdx() <= 0) {
					throw new RuntimeException("Bad feature index " + f.toString());
				}
				int idx = offset + f.getPosIdx();

				// the position of the value is set to 1
				double value = 1D;
				buf.append(idx).append(":").append(value).append(' ');
				offset += ft.getNumPossibleValues();
			}
		}

		// The instance id is appended after a space, so the line ends with "  # id".
		if (instanceId != null) {
			buf.append(" # ").append(instanceId);
		}

		return buf.toString();
	}

	public String toSVM() {
		return toSVM(false);
	}

	/**
	 * @param normalize whether to normalize values by their sum
	 */
	public String toSVM(boolean normalize) {
		return toSVM(normalize, true);
	}

	/**
	 * With normalize set, every value is divided by a sum in which each numeric adds value/max and
	 * each nominal adds 1. For example, a numeric of 5 with max 10 plus one nominal gives a scale
	 * of 1.5. The numeric is written as (0.5 + 0.1) / 1.5 = 0.4 and the nominal as 1 / 1.5.
	 */
	public String toSVM(boolean normalize, boolean scaleNumerics) {
		double scale = 1D;

		if (normalize) {
			// compute scale
			double sum = 0;
			for (Feature f : this.features) {
				FeatureType ft = f.getType();
				if (ft.isNumeric()) {
					float value = NumberUtils.toFloat(f.getValue(), 0);

					// The sum leaves out the 0.1 shift and ignores scaleNumerics.
					double scaledValue = (double) value / ft.getMax();
					sum += scaledValue;
				}
				else {
					if (f.getPosIdx() <= 0) {
						throw new RuntimeException("Bad feature index " + f.toString());
					}
					sum += 1D;
				}
			}
			scale = sum;
			// Fails when the sum is zero, for example when there are no features or every numeric
			// value is 0.
			Assertion.assertTrue(scale > 0);
		}

		StringBuilder buf = new StringBuilder(256);
		buf.append(labelIdx).append(' ');

		int offset = 0;
		for (Feature f : this.features) {
			FeatureType ft = f.getType();
			if (ft.isNumeric()) {
				// A value that cannot be parsed is written as 0.
				float value = NumberUtils.toFloat(f.getValue(), 0);

				// shift to avoid 0
				double scaledValue = (double) value;
				if (scaleNumerics) {
					scaledValue = (double) value / ft.getMax() + 0.1;
				}
				if (normalize) {
					scaledValue /= scale;
				}

				int idx = offset + 1;
				buf.append(idx).append(':').append(scaledValue).append(' ');
				offset += 1;
			}
			else {
				if (f.getPosIdx() <= 0) {
					throw new RuntimeException("Bad feature index " + f.toString());
				}

				int idx = offset + f.getPosIdx();

				// Under scheme 2, a boolean feature takes one index instead of a block, and its
				// value is written as 1 or -1. Normalization does not apply to it.
				if ((binaryFeatureEncodingScheme == BINARY_FEATURE_ENCODING_SCHEME2) && ft.isBoolean()) {
					// boolean feature takes a single index "offset + 1"
					idx = offset + 1;

					// there are 2 possible values
					if (ft.isTrue(f.getValue())) {
						buf.append(idx).append(":1 ");
					}
					else {
						buf.append(idx).append(":-1 ");
					}

					offset += 1;
				}
				else {
					// the position of the value is set to 1
					double value = 1D;
					if (normalize) {
						value /= scale;
					}
					buf.append(idx).append(":").append(value).append(' ');
					// Skips the whole value block, so the next feature's indices start after it.
					offset += ft.getNumPossibleValues();
				}
			}
		}

		if (instanceId != null) {
			buf.append(" # ").append(instanceId);
		}

		return buf.toString();
	}

	public String getLabel() {
		return label;
	}

	public int getLabelIdx() {
		return labelIdx;
	}

	public String getGroupId() {
		return groupId;
	}

	public List<Feature> getFeatures() {
		return features;
	}

	public int getBinaryFeatureEncodingScheme() {
		return binaryFeatureEncodingScheme;
	}

	public void setBinaryFeatureEncodingScheme(int binaryFeatureEncodingScheme) {
		this.binaryFeatureEncodingScheme = binaryFeatureEncodingScheme;
	}

	// Memo information only
	public String getInstanceId() {
		return instanceId;
	}

}
