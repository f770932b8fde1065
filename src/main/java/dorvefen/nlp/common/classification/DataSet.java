/*
 * Holds labeled classification instances together with a running count of instances per label
 * index, and converts them to and from SVM-light style text files. Counts change only when an
 * instance enters through the list constructor or addInstance, so getClassCount, sizeForClass and
 * getClassIDs reflect the distinct labels seen that way. Reading pairs each feature token, in
 * order, with a FeatureType from the eligible-name list and turns global indices into per-type
 * positions.
 */
package dorvefen.nlp.common.classification;

import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.NumberUtils;

import gnu.trove.TIntIntHashMap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;

public class DataSet {

    /**
     * The list constructor stores the given list itself and getInstanceList returns it, so
     * instances added to it from outside are not counted in labelIDCountMap.
     */
    protected List<DataInstance> instanceList;
    /**
     * Maps label index to instance count; a label not yet in the map reads as 0, which the get,
     * increment, put steps rely on.
     */
    protected TIntIntHashMap labelIDCountMap = new TIntIntHashMap();

    public DataSet(List<DataInstance> instanceList) {
        this.instanceList = instanceList;
        for(DataInstance di: instanceList) {
            int count = labelIDCountMap.get(di.getLabelIdx());
            count++;
            labelIDCountMap.put(di.getLabelIdx(), count);
        }
    }

    public DataSet() {
        instanceList = new ArrayList<DataInstance>();
    }

    /**
     * Adds an instance to the dataset and updates the count of its class.
     */
    public void addInstance(DataInstance di) {
        int count = labelIDCountMap.get(di.getLabelIdx());
        count++;
        labelIDCountMap.put(di.getLabelIdx(), count);
        instanceList.add(di);
    }

    public int getClassCount() {
        return labelIDCountMap.size();
    }

    /**
     * Returns the number of instances with the given label index,
     * 0 if there is none.
     */
    public int sizeForClass(int labelIdx) {
        return labelIDCountMap.get(labelIdx);
    }

    public int[] getClassIDs() {
        return labelIDCountMap.keys();
    }

    /**
     * Linear scan over all instances; returns a new list in insertion order, empty when no
     * instance has the label.
     */
    public List<DataInstance> getInstances4Class(int labelIdx) {
        List<DataInstance> list = new ArrayList<DataInstance>();
        for(DataInstance di: instanceList) {
            if (di.getLabelIdx() == labelIdx) {
                list.add(di);
            }
        }
        return list;
    }

    public List<DataInstance> getInstanceList() {
        return instanceList;
    }

    /**
     *
     * @return The number of instances in the dataset.
     */
    public int size() {
        return instanceList.size();
    }

    public void toSVMLightDataSet(String svmLightDataFile) throws Exception {
        BufferedWriter out = null;
        try {
            out = FileUtils.newLatin1CharSetWriter(svmLightDataFile);
            for(DataInstance di : instanceList) {
                String s = di.toSVM();
                out.write(s);
                out.write("\n");
            }
        }finally {
            FileUtils.close(out);
        }
    }

    public static DataSet fromSVMLightDataSet(String svmLightDataFile,
                                LinkedHashMap<String, FeatureType> ftMap,
                                    List<String> eligibleFeatureNames)
                                            throws Exception {
        DataSet ds = new DataSet();
        BufferedReader in = null;
        try {
            // Feature types in eligibleFeatureNames order; this order must match the order of the
            // feature tokens on every line.
            List<FeatureType> ftList = new ArrayList<FeatureType>(eligibleFeatureNames.size());
            for(String featureName : eligibleFeatureNames) {
                ftList.add(ftMap.get(featureName));
            }
            in = FileUtils.newLatin1CharSetReader(svmLightDataFile);
            String line;
            while((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0) continue; // skip empty lines
                if (line.startsWith("#")) continue; // skip commented lines
                int idx = line.indexOf('#');
                // Every data line must contain a '#', and the trimmed text after it becomes the
                // instance id.
                Assertion.assertTrue(idx != -1);
                String instanceId = line.substring(idx+1).trim();
                line = line.substring(0, idx);
                StringTokenizer stok = new StringTokenizer(line);
                String label = stok.nextToken();
                int labelIdx = NumberUtils.getInt(label);
                int featureSize = stok.countTokens();
                DataInstance di = new DataInstance(labelIdx, label, featureSize, instanceId);
                // Added before its features; they are attached afterwards to the same object.
                ds.addInstance(di);
                int offset = 0;
                // Each line needs at least one feature token per eligible type, each containing
                // ':'; extra tokens count toward featureSize but are never read.
                for(FeatureType ft : ftList) {
                    String token = stok.nextToken();
                    idx = token.indexOf(':');
                    int globalIdx = NumberUtils.getInt(token.substring(0, idx));
                    String value = token.substring(idx+1);
                    // Global indices run across all eligible types; subtracting the width of the
                    // preceding types gives the position within this type. Example: numeric, then
                    // 3-valued, then numeric, with tokens 1:0.5 5:x 6:2.0, gives positions 1, 4
                    // and 2 as offset goes 0, 1, 4.
                    int posIdx = globalIdx - offset;
                    Feature f = new Feature(posIdx, value, ft);
                    di.addFeature(f);
                    if (!ft.isNumeric()) offset += ft.getNumPossibleValues();
                    else offset++;
                }
            }
        }finally {
            FileUtils.close(in);
        }
        return ds;
    }
}
