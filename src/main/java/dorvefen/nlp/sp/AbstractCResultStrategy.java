/*
 * Scores a classification context in subclasses and keeps one ClassificationResult per frame and
 * frame element in a shared map whose key is frame + "_" + feName. Subclasses fill the map through
 * getOrCreateCR, and callers read entries back with getClassificationResult, which returns null
 * for a pair never seen.
 */
package dorvefen.nlp.sp;

import dorvefen.nlp.common.classification.Context;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractCResultStrategy implements ICResultStrategy {
   protected Map<String, ClassificationResult> crMap = new HashMap<String, ClassificationResult>();

   public abstract Object checkClassification(Context context) throws Exception;

   public ClassificationResult getClassificationResult(String frame, String feName) {
      StringBuilder buf = new StringBuilder();
      buf.append(frame).append('_').append(feName);
      return this.crMap.get(buf.toString());
   }

   /**
    * Creates and stores the entry on first use, so later calls for the same pair update the same
    * object.
    */
   protected ClassificationResult getOrCreateCR(String frame, String feName) {
      String key = frame + "_" + feName;
      ClassificationResult cr = this.crMap.get(key);
      if (cr == null) {
         cr = new ClassificationResult(frame, feName);
         this.crMap.put(key, cr);
      }
      return cr;
   }
}
