package dorvefen.nlp.common.util;

import dorvefen.nlp.types.Range;
import dorvefen.util.GenUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * locate the string range in a sentence 
 *
 */
public class StringAligner {
    /**
     * Find the new range of the subString in the sentence
     * The purpose here is to find new indexes of the old substring when marking up sentences
     * 
     * There are essentially 3 cases:
     * 1) The substring occurs once in the sentence, we just get the new indexes 
     * 2) The substring appears more than once, we use the occurrence closest to the old start index
     * 3) The substring not found in the sentence (the tagging partially mangled the substring), report the problem 
     * 
     * @param sentence
     * @param subString
     * @param oldStart
     * @param oldEnd
     * @return Range of the matched substring, or null if it is not found
     */
    public static Range findNewRange(String sentence, String subString, int oldStart, int oldEnd) {
        Range result = null;
        int idx = sentence.indexOf(subString); // first occurrence
        if (idx == -1) {
            System.err.println("Cannot find substring '" + subString + "' in \n" + GenUtils.formatText(sentence, 85));
            return null;
        }
        // Searching from idx + 1 also finds overlapping occurrences, e.g. "aa" in "aaa" at 0 and
        // 1.
        int idx2 = sentence.indexOf(subString, idx + 1);
        if (idx2 == -1) // only appear once in the sentence 
            result = new Range(idx, idx + subString.length());
        else {
            List<Integer> idxList = new ArrayList<Integer>(2);
            idxList.add(idx);
            idxList.add(idx2);
            int len = sentence.length();
            // Later searches skip a whole match length, so further occurrences after the second
            // never overlap the previous one.
            idx = idx2 + subString.length();
            while (idx < len) {
                idx = sentence.indexOf(subString, idx);
                if (idx != -1)
                    idxList.add(idx);
                else
                    break;
                // Math.max guards against an empty substring, which would otherwise match at the
                // same index forever.
                idx = idx + Math.max(subString.length(), 1);
            }
            int bestIdx = -1;
            int minDist = Integer.MAX_VALUE;
            for (int index : idxList) {
                int dist = Math.abs(index - oldStart);
                // Strict comparison keeps the earliest occurrence on a tie, e.g. oldStart 5 with
                // matches at 3 and 7 picks 3.
                if (minDist > dist) {
                    minDist = dist;
                    bestIdx = index;
                }
            }
            result = new Range(bestIdx, bestIdx + subString.length());
        }
        return result;
    }
}
