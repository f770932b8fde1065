/*
 * Tallies correct answers, false positives and false negatives for one class label, records each
 * misclassification grouped by the correct label, and derives precision, recall and F1 as
 * percentages.
 */
package dorvefen.nlp.sp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClassPerformance {
   String label;
   int numCorrect = 0;
   /**
    * Raised by addIncorrect, addFP and addFN alike, so it is at least numFP + numFN. The counting
    * constructor leaves it at 0 and leaves the map empty.
    */
   int numIncorrect = 0;
   int numFP = 0;
   int numFN = 0;
   double precision;
   double recall;
   double F1;

   Map<String, List<MisclassifiedInfo>> cMap = new HashMap<String, List<MisclassifiedInfo>>(7);

   public ClassPerformance(String label) {
      this.label = label;
   }

   public ClassPerformance(String label, int numCorrect, int numFP, int numFN) {
      this.label = label;
      this.numCorrect = numCorrect;
      this.numFP = numFP;
      this.numFN = numFN;
   }

   public void incrCorrect() {
      this.numCorrect++;
   }

   public void addIncorrect(int instIdx, String correctLabel) {
      addMisclassified(instIdx, correctLabel);
      this.numIncorrect++;
   }

   public void addFP(int instIdx, String correctLabel) {
      addMisclassified(instIdx, correctLabel);
      this.numIncorrect++;
      this.numFP++;
   }

   public void addFN(int instIdx, String correctLabel) {
      addMisclassified(instIdx, correctLabel);
      this.numIncorrect++;
      this.numFN++;
   }

   /**
    * Groups misclassification records by the correct label and keeps each instance index, so
    * getMCISize returns 0 for a label never seen.
    */
   protected void addMisclassified(int instIdx, String correctLabel) {
      MisclassifiedInfo mci = new MisclassifiedInfo(instIdx, correctLabel);
      List<MisclassifiedInfo> list = this.cMap.get(correctLabel);
      if (list == null) {
         list = new ArrayList<MisclassifiedInfo>(5);
         this.cMap.put(correctLabel, list);
      }
      list.add(mci);
   }

   public boolean hasMCIForLabel(String classLabel) {
      return this.cMap.containsKey(classLabel);
   }

   public int getMCISize(String classLabel) {
      List<MisclassifiedInfo> list = this.cMap.get(classLabel);
      if (list == null) {
         return 0;
      }
      return list.size();
   }

   public String getLabel() {
      return label;
   }

   public int getNumCorrect() {
      return numCorrect;
   }

   public int getNumIncorrect() {
      return numIncorrect;
   }

   public Map<String, List<MisclassifiedInfo>> getCMap() {
      return cMap;
   }

   public int getNumFP() {
      return numFP;
   }

   public int getNumFN() {
      return numFN;
   }

   /**
    * Percent, for example 8 correct and 2 FP gives 80.0. With no correct answers and no FP, the
    * result is NaN. The value is recomputed and cached on each call.
    */
   public double getPrecision() {
      this.precision = 100.0 * this.numCorrect / (this.numCorrect + this.numFP);
      return this.precision;
   }

   public double getRecall() {
      this.recall = 100.0 * this.numCorrect / (this.numCorrect + this.numFN);
      return this.recall;
   }

   /**
    * Harmonic mean of the percentages, for example P 80 and R 50 gives 8000 / 130 ≈ 61.54. It is
    * NaN when both are 0.
    */
   public double getF1() {
      double P = getPrecision();
      double R = getRecall();
      this.F1 = 2 * P * R / (P + R);
      return this.F1;
   }
}
