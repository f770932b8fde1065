package dorvefen.learning.svm;

import gnu.trove.TFloatArrayList;
import gnu.trove.TIntArrayList;
import gnu.trove.TIntFloatHashMap;

import java.io.Serializable;

public class Predictions implements Serializable {

    private static final long serialVersionUID = -7545590947416141105L;

    TIntArrayList docIDList;
    TFloatArrayList distList;
    TIntFloatHashMap docId2DistMap;

    public Predictions(TFloatArrayList distanceList, TIntArrayList docidList) {
        this.distList = distanceList;
        this.docIDList = docidList;
    }

    /**
     * A size of zero or less falls back to the default list capacities.
     */
    public Predictions(final int size) {
        if (size <= 0) {
            docIDList = new TIntArrayList();
            distList = new TFloatArrayList();
        } else {
            docIDList = new TIntArrayList(size);
            distList = new TFloatArrayList(size);
        }
    }

    /**
     * Get the distance from the hyperplane for a given document ID
     * 
     * @param docID - the doc id
     * @param maxLabeledDocID - offset into the doc id list where the distances start
     * @return - the distance
     */
    public float getDistance(int docID, int maxLabeledDocID) {
        // The lookup map is built once on the first call, so maxLabeledDocID from later calls is
        // ignored, and later list changes are not seen.
        if (docId2DistMap == null) {
            int len = distList.size();
            docId2DistMap = new TIntFloatHashMap(len);
            for (int i = 0; i < len; i++) {
                // Distance i pairs with doc id i + maxLabeledDocID; e.g. with offset 10,
                // distList[0] belongs to docIDList[10]. docIDList needs at least len + offset
                // entries.
                docId2DistMap.put(docIDList.get(i + maxLabeledDocID), distList.get(i));
            }
        }
        // An unknown docID gives 0, the same as a point on the hyperplane.
        return docId2DistMap.get(docID);
    }

    public TFloatArrayList getDistList() {
        return distList;
    }

    public TIntArrayList getDocIDList() {
        return docIDList;
    }
}
