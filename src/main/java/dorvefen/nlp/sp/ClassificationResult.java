/*
 * Counts correct answers, false positives, false negatives and gold labels for one frame and frame
 * element, and derives precision, recall and F1 as fractions between 0 and 1 for a report row.
 */
package dorvefen.nlp.sp;

public class ClassificationResult {
   String frame;
   String feName;
   int numRoleLabels = 0;
   int numCorrect = 0;
   int numFP = 0;
   int numFN = 0;

   double precision;
   double recall;
   double F1;

   public ClassificationResult(String frame, String feName) {
      this.frame = frame;
      this.feName = feName;
   }

   /**
    * For example, 3 correct, 1 FP and 2 FN give precision 0.75, recall 0.6 and F1 0.9 / 1.35 ≈
    * 0.667. Zero denominators give NaN. The getters return 0.0 until this or getSummaryRow has
    * run.
    */
   public void calcStats() {
      this.precision = numCorrect / (double) (numCorrect + numFP);
      this.recall = numCorrect / (double) (numCorrect + numFN);
      this.F1 = 2.0 * this.precision * this.recall / (this.precision + this.recall);
   }

   /**
    * Entries for any other frame or element are ignored. Golden entries raise numRoleLabels, and
    * type 4 changes no other count.
    */
   public void addRoleLabelInfo(RoleLabelInfo rli) {
      if (rli.la.getFrame().equals(this.frame) && rli.la.getFrameElement().equals(this.feName)) {
         if (rli.golden) {
            this.numRoleLabels++;
         }
         // 1: correct, 2: false positive, 3: false negative
         if (rli.type == 1) {
            this.numCorrect++;
         } else if (rli.type == 2) {
            this.numFP++;
         } else if (rli.type == 3) {
            this.numFN++;
         }
      }
   }

   /**
    * Recomputes the stats, then builds one table row with "frame - element", precision, recall,
    * F1, and "correct, FP, FN".
    */
   public String getSummaryRow() {
      calcStats();
      StringBuilder buf = new StringBuilder();
      buf.append("<tr>");
      buf.append("<td>").append(this.frame).append(" - ").append(this.feName).append("</td>");
      buf.append("<td>").append(this.precision).append("</td>");
      buf.append("<td>").append(this.recall).append("</td>");
      buf.append("<td>").append(this.F1).append("</td>");
      buf.append("<td>").append(this.numCorrect).append(", ").append(this.numFP);
      buf.append(", ").append(this.numFN).append("</td>");
      buf.append("</tr>");
      return buf.toString();
   }

   public String getFrame() {
      return frame;
   }

   public String getFeName() {
      return feName;
   }

   public int getNumRoleLabels() {
      return numRoleLabels;
   }

   public int getNumCorrect() {
      return numCorrect;
   }

   public int getNumFP() {
      return numFP;
   }

   public int getNumFN() {
      return numFN;
   }

   public double getPrecision() {
      return precision;
   }

   public double getRecall() {
      return recall;
   }

   public double getF1() {
      return F1;
   }
}
