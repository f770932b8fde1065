/*
 * Compares a tagged sentence with its gold-standard sentence, both taken from the context as
 * "gsAS" and "taggedAS". It returns a list of RoleLabelInfo entries in sentence order. Running
 * totals are updated on every call, and in the both-labelled case each entry is also filed into
 * the per-frame-element results of the base class.
 */
package dorvefen.nlp.sp;

import dorvefen.nlp.common.classification.Context;
import dorvefen.nlp.common.util.SRLUtils;
import dorvefen.nlp.types.AnnotatedSentence;
import dorvefen.nlp.types.framenet.LabelAnnotation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This is for checking FE argument identification performance.
 * Role label info types: 1 = correct, 2 = false positive, 3 = false negative,
 * 4 = partial match.
 */
public class CRManagerStrategy extends AbstractCResultStrategy {
   /**
    * Totals accumulate across every call and are never reset here. numGood is the number of gold
    * labels seen.
    */
   protected double numFP;
   protected double numFN;
   protected double numCorrect;
   protected double numGood;
   protected double numOverlap;
   // only look for exact matches in evaluation
   public static final int EXACT_MATCH_ONLY = 1;
   // allow partial matches
   public static final int ALLOW_PARTIAL_MATCH = 2;

   /**
    * Any mode other than the two constants records overlapping tagged labels as type 4.
    */
   protected int matchMode = EXACT_MATCH_ONLY;

   /**
    * gsAS is dereferenced, so it must not be null. The one-sided branches adjust label boundaries
    * and update only the global totals, not the per-frame-element results. The call returns null
    * when neither side has labels.
    */
   public Object checkClassification(Context context) {
      AnnotatedSentence gsAS = (AnnotatedSentence) context.getParam("gsAS");
      AnnotatedSentence taggedAS = (AnnotatedSentence) context.getParam("taggedAS");
      if (gsAS.getLabels() == null && (taggedAS == null || taggedAS.getLabels() == null)) {
         return null;
      }

      if (gsAS.getLabels() != null && taggedAS != null && taggedAS.getLabels() != null) {
         return checkClassification(gsAS, taggedAS);
      } else if (gsAS.getLabels() == null && taggedAS != null && taggedAS.getLabels() != null) {
         taggedAS.adjustLabelBoundaries();
         List<RoleLabelInfo> rliList = new ArrayList<RoleLabelInfo>(taggedAS.getLabels().length);
         // mark all tagged items as false positives
         for (int i = 0; i < taggedAS.getLabels().length; i++) {
            LabelAnnotation la = taggedAS.getLabels()[i];
            rliList.add(new RoleLabelInfo(la, 2, false));
            this.numFP++;
         }
         return rliList;
      } else if (gsAS.getLabels() != null && (taggedAS == null || taggedAS.getLabels() == null)) {
         gsAS.adjustLabelBoundaries();
         this.numGood += gsAS.getLabels().length;
         List<RoleLabelInfo> rliList = new ArrayList<RoleLabelInfo>(gsAS.getLabels().length);
         // mark all gold standard items as false negative
         for (int i = 0; i < gsAS.getLabels().length; i++) {
            LabelAnnotation la = gsAS.getLabels()[i];
            rliList.add(new RoleLabelInfo(la, 3, true));
            this.numFN++;
         }
         return rliList;
      }
      return null;
   }

   /**
    * Gold labels are walked in order. For each one, the tagged labels lying between the previous
    * gold label and this one come from getSRLabelsBefore. For example, with gold labels A and B,
    * tagged labels A and X, and X before B: A gives type 1, X gives type 2 (or the mode's overlap
    * type if it overlaps B), and B gives type 3.
    */
   protected Object checkClassification(AnnotatedSentence gsAS, AnnotatedSentence taggedAS) {
      List<RoleLabelInfo> rliList = new ArrayList<RoleLabelInfo>(5);
      LabelAnnotation prevGSRL = null;
      for (int i = 0; i < gsAS.getLabels().length; i++) {
         LabelAnnotation gsRL = gsAS.getLabels()[i];
         LabelAnnotation taggedRL = taggedAS.findClosestMatch(gsRL, gsAS.getSentence());
         if (taggedRL != null) {
            List<LabelAnnotation> rlBeforeList = taggedAS.getSRLabelsBefore(gsRL, taggedRL,
                  prevGSRL);
            for (LabelAnnotation la : rlBeforeList) {
               rliList.add(new RoleLabelInfo(la, 2, false));
            }
            rliList.add(new RoleLabelInfo(gsRL, 1, true));
         } else { // no taggedRL found
                  // gold standard processing
            List<LabelAnnotation> rlBeforeList = taggedAS.getSRLabelsBefore(gsRL, null, prevGSRL);
            // Overlap without a closest match: in exact mode the overlapping label is a false
            // positive. In partial mode it counts as correct but not golden. In any other mode it
            // becomes type 4.
            for (LabelAnnotation la : rlBeforeList) {
               if (SRLUtils.overlaps(gsRL.getStartIdx(), gsRL.getEndIdx(), la.getStartIdx(),
                     la.getEndIdx())) { // partial match
                  if (this.matchMode == EXACT_MATCH_ONLY) {
                     rliList.add(new RoleLabelInfo(la, 2, false));
                  } else if (this.matchMode == ALLOW_PARTIAL_MATCH) {
                     rliList.add(new RoleLabelInfo(la, 1, false));
                  } else {
                     rliList.add(new RoleLabelInfo(la, 4, false));
                  }
               } else {
                  rliList.add(new RoleLabelInfo(la, 2, false));
               }
            }
            rliList.add(new RoleLabelInfo(gsRL, 3, true));
         }
         prevGSRL = gsRL;
      }

      // Tagged labels after the last recorded entry are false positives. When no entries exist at
      // all, every tagged label is a false positive.
      if (!rliList.isEmpty()) {
         RoleLabelInfo lastRLI = rliList.get(rliList.size() - 1);
         List<LabelAnnotation> afterList = taggedAS.getSRLabelsAfter(lastRLI.la);
         for (LabelAnnotation la : afterList) {
            rliList.add(new RoleLabelInfo(la, 2, false));
         }
      } else {
         if (taggedAS.getLabels() != null) {
            for (int i = 0; i < taggedAS.getLabels().length; i++) {
               LabelAnnotation la = taggedAS.getLabels()[i];
               rliList.add(new RoleLabelInfo(la, 2, false));
            }
         }
      }

      this.numGood += gsAS.getLabels().length;

      // Type 4 only raises numOverlap. Each entry is filed under its own label's frame and
      // element, so a false positive counts against the tagged element, not the gold one.
      for (Iterator<RoleLabelInfo> it = rliList.iterator(); it.hasNext();) {
         RoleLabelInfo rli = it.next();
         if (rli.type == 1) {
            this.numCorrect++;
         } else if (rli.type == 2) {
            this.numFP++;
         } else if (rli.type == 3) {
            this.numFN++;
         } else if (rli.type == 4) {
            this.numOverlap++;
         }
         ClassificationResult cr = getOrCreateCR(rli.getLa().getFrame(), rli.getLa()
               .getFrameElement());
         cr.addRoleLabelInfo(rli);
      }

      return rliList;
   }

}
