/*
 * Measures how many gold-labelled spans in an XML index are covered by a candidate phrase in
 * serialized SentenceFeatures lists, then writes a report through the Velocity template
 * ai_cover.vm. checkTestCoverage reads its file names from the configurator and deserializes an
 * unfiltered and a filtered list. It indexes the unfiltered list one-to-one by parse string and,
 * through prepSFMap, the filtered list into per-parse lists. It then walks the XML sentence
 * elements, using toLAList to parse labels and find to pick the filtered entry. Unmatched labels
 * become SentenceMismatch and LabelMismatch records, which prepPerfReport passes to the template
 * together with summary counts.
 */
package dorvefen.nlp.sp;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.pipeline.AbstractProcess;
import dorvefen.nlp.common.pipeline.ProcessConfigurator;
import dorvefen.nlp.common.pipeline.ProcessException;
import dorvefen.nlp.common.pipeline.ProcessMetaDataManager;
import dorvefen.nlp.fn.srledit.LabelAnnotation;
import dorvefen.nlp.fn.xml.LabeledDataXMLManager;
import dorvefen.nlp.fn.xml.SentenceElementIterator;
import dorvefen.nlp.types.PhraseFeatures;
import dorvefen.nlp.types.SentenceFeatures;
import dorvefen.nlp.util.StringUtils;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.NumberUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.jdom.Element;

public class ArgIdentCoverageAnalyzer extends AbstractProcess {
   /**
    * Charset used both to read the XML index and to write the report text.
    */
   protected CharSetEncoding csEncoding;

   public ArgIdentCoverageAnalyzer(ProcessMetaDataManager pmdMan, String wfConfXMLFile,
         CharSetEncoding csEncoding) throws Exception {
      super(pmdMan, wfConfXMLFile);
      this.csEncoding = csEncoding;
   }

   /**
    * Every XML sentence's pt text must be present in the unfiltered list, or the assertion fails.
    * A sentence with no filtered entries counts all of its labels as missing. A sentence whose
    * filtered entries match neither its predicate nor its place is counted as skipped and
    * contributes nothing to the report.
    */
   public void checkTestCoverage(ProcessConfigurator pc) throws Exception {
      String unfilteredSerFile = pc.getValue("unfiltered-ser-file");
      String filteredSerFile = pc.getValue("ser-file");
      String indexFile = pc.getValue("xml-index-file");
      String reportFile = pc.getValue("report-file");
      LabeledDataXMLManager xmlMan = new LabeledDataXMLManager(indexFile, csEncoding);
      List<SentenceFeatures> usfList = (List<SentenceFeatures>) GenUtils.deserialize(unfilteredSerFile);
      List<SentenceFeatures> sfList = (List<SentenceFeatures>) GenUtils.deserialize(filteredSerFile);
      Map<String, SentenceFeatures> usfMap = new HashMap<String, SentenceFeatures>();
      Map<String, List<SentenceFeatures>> sfMap = new HashMap<String, List<SentenceFeatures>>();
      for (SentenceFeatures sf : usfList) {
         System.out.println(sf.getPtSentence());
         // Entries sharing a parse string overwrite each other, so the last one wins.
         usfMap.put(sf.getPtSentence(), sf);
      }
      prepSFMap(sfList, sfMap);
      int missingCount = 0;
      int missingLabels = 0;
      int skipped = 0;
      List<SentenceMismatch> smList = new ArrayList<SentenceMismatch>();
      SentenceElementIterator stIter = xmlMan.getIterator();
      while (stIter.hasNext()) {
         Element stElem = stIter.nextStElem();
         String predicate = stElem.getAttributeValue("lu");
         // Strips a trailing ".v", so "run.v" becomes "run", matching the predicate form that find
         // compares against.
         predicate = predicate.replaceFirst("\\.v$", "");
         String sentence = stElem.getChildTextTrim("text");
         String pt = stElem.getChildTextTrim("pt");
         SentenceFeatures usf = usfMap.get(pt);
         Assertion.assertNotNull(usf);
         List<?> labelElems = stElem.getChildren("label");
         List<LabelAnnotation> laList = toLAList(labelElems);
         SentenceMismatch sm = new SentenceMismatch(sentence);
         sm.setPredicate(predicate);
         // No filtered features exist for this parse, so every label is recorded with the default
         // status "full".
         if (sfMap.get(pt) == null) {
            missingCount++;
            missingLabels += labelElems.size();
            for (LabelAnnotation la : laList) {
               // Label text is cut from the sentence by character offsets, so the annotation
               // indexes must lie within the sentence text.
               String label = sentence.substring(la.getStartIdx(), la.getEndIdx());
               sm.addLabel(new LabelMismatch(label));
            }
            smList.add(sm);
         } else {
            List<SentenceFeatures> sfl = sfMap.get(pt);
            SentenceFeatures sf = find(sfl, stElem);
            if (sf == null) {
               System.err.println("Skipping");
               skipped++;
               continue;
            }

            // A fuzzy no-space match ends the phrase scan and keeps the label out of the report.
            // Otherwise each phrase can set at most one status, checked in the order startsWith,
            // startsWith2, endsWith, endsWith2, and a later phrase overwrites an earlier status.
            // For example, a first phrase that the label starts with, followed by an unrelated
            // phrase, leaves "startsWith". A label that relates to no phrase keeps "full".
            for (Iterator<LabelAnnotation> it = laList.iterator(); it.hasNext();) {
               LabelAnnotation la = it.next();
               String label = sentence.substring(la.getStartIdx(), la.getEndIdx());
               LabelMismatch lm = new LabelMismatch(label);
               PhraseFeatures thePF = null;
               for (PhraseFeatures pf : sf.getPhraseList()) {
                  if (StringUtils.fuzzyMatchNoSpace(label, pf.getPhrase())) {
                     thePF = pf;
                     break;
                  }
                  String phrase = pf.getPhrase();
                  if (StringUtils.startsWithRobust(label, phrase)) {
                     lm.status = "startsWith";
                     continue;
                  }
                  if (StringUtils.startsWithRobust(phrase, label)) {
                     lm.status = "startsWith2";
                     continue;
                  }
                  if (StringUtils.endsWithRobust(label, phrase)) {
                     lm.status = "endsWith";
                     continue;
                  }
                  if (StringUtils.endsWithRobust(phrase, label)) {
                     lm.status = "endsWith2";
                  }
               }
               if (thePF == null) {
                  missingLabels++;
                  sm.addLabel(lm);
               }
            }
            // Only sentences with at least one uncovered label are reported, along with all of
            // their candidate phrases, which must be unique.
            if (!sm.labels.isEmpty()) {
               smList.add(sm);
               Assertion.assertAllUnique(sf.getPhraseList());
               for (PhraseFeatures pf : sf.getPhraseList()) {
                  sm.addPhrase(pf.getPhrase());
               }
            }
         }
      }
      System.out.println("Missing Count:" + missingCount);
      System.out.println("Missing Labels:" + missingLabels);
      System.out.println("Skipped:" + skipped);
      // Counts labels that had no prefix or suffix relation to any phrase, including every label
      // of sentences that lacked filtered features.
      int fullMismatchCount = 0;
      for (Iterator<SentenceMismatch> it = smList.iterator(); it.hasNext();) {
         SentenceMismatch sm = it.next();
         fullMismatchCount += sm.getCountOfLabelStatus("full");
      }
      Properties props = new Properties();
      props.setProperty("missingLabels", String.valueOf(missingLabels));
      props.setProperty("fullMismatchCount", String.valueOf(fullMismatchCount));
      prepPerfReport(reportFile, smList, props);
   }

   /**
    * One parse can carry several entries, for example for different predicates or places. Each
    * list keeps the order of the input list.
    */
   protected void prepSFMap(List<SentenceFeatures> sfList,
         Map<String, List<SentenceFeatures>> sfMap) {
      for (Iterator<SentenceFeatures> it = sfList.iterator(); it.hasNext();) {
         SentenceFeatures sf = it.next();
         List<SentenceFeatures> sfl = sfMap.get((sf.getPtSentence()));
         if (sfl == null) {
            sfl = new ArrayList<SentenceFeatures>(1);
            sfMap.put(sf.getPtSentence(), sfl);
         }
         sfl.add(sf);
      }
   }

   /**
    * Returns the first entry whose predicate, after ".v" stripping, and place index both match. A
    * missing place attribute means 0. When nothing matches, it prints the predicate and sentence
    * and returns null.
    */
   protected SentenceFeatures find(List<SentenceFeatures> sfl, Element stElem) throws IOException {
      String predicate = stElem.getAttributeValue("lu");
      predicate = predicate.replaceFirst("\\.v$", "");
      int placeIdx = 0;
      if (stElem.getAttribute("place") != null) {
         placeIdx = NumberUtils.getInt(stElem.getAttributeValue("place"));
      }
      for (SentenceFeatures sf : sfl) {
         if (sf.getPredicate().equals(predicate) && sf.getPlaceIdx() == placeIdx) {
            return sf;
         }
      }
      System.out.println("Predicate:" + predicate);
      System.out.println("S:" + stElem.getChildTextTrim("text"));
      return null;
   }

   /**
    * Each child must be a JDOM Element, since every item is cast before being converted by
    * LabelAnnotation.fromXML.
    */
   protected List<LabelAnnotation> toLAList(List<?> labelElems) {
      List<LabelAnnotation> laList = new ArrayList<LabelAnnotation>(labelElems.size());
      for (Iterator<?> it = labelElems.iterator(); it.hasNext();) {
         Element elem = (Element) it.next();
         LabelAnnotation la = LabelAnnotation.fromXML(elem);
         laList.add(la);
      }
      return laList;
   }

   /**
    * Velocity is initialised on every call with the adjusted template directory as its resource
    * path. Each property becomes a template variable under its own name, next to smList. Failures
    * while loading, merging or saving are printed rather than thrown, while initialisation errors
    * still propagate to the caller.
    */
   protected void prepPerfReport(String reportFile, List<SentenceMismatch> smList, Properties props)
         throws Exception {
      String templateDir = "/home/jdoe/dev/java/dorvefen/runs/common";
      templateDir = FileUtils.adjustPath(templateDir);
      Properties p = new Properties();
      p.setProperty("file.resource.loader.path", templateDir);
      Velocity.init(p);
      VelocityContext ctx = new VelocityContext();
      ctx.put("smList", smList);
      if (props != null) {
         for (Iterator<Map.Entry<Object, Object>> it = props.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Object, Object> entry = it.next();
            String name = (String) entry.getKey();
            ctx.put(name, entry.getValue());
         }
      }
      Template template = null;
      try {
         StringWriter sw = new StringWriter();
         template = Velocity.getTemplate("ai_cover.vm");
         template.merge(ctx, sw);
         FileUtils.saveText(sw.toString(), reportFile, csEncoding);
      } catch (Exception x) {
         x.printStackTrace();
      }
   }

   public void execute(String processName) throws ProcessException {

   }

   public String[] getSupportedProcessNames() {
      return null;
   }

   /**
    * One reported sentence: its text, stripped predicate, uncovered labels and, when it had
    * filtered features, all candidate phrases. checkTestCoverage reads labels directly, and the
    * getters serve the template.
    */
   public static class SentenceMismatch {
      String sentence;
      String predicate;
      List<LabelMismatch> labels = new ArrayList<LabelMismatch>(1);
      List<String> phrases = new ArrayList<String>(1);

      public SentenceMismatch(String sentence) {
         this.sentence = sentence;
      }

      public void addLabel(LabelMismatch lm) {
         this.labels.add(lm);
      }

      public void addPhrase(String phrase) {
         this.phrases.add(phrase);
      }

      public List<LabelMismatch> getLabels() {
         return labels;
      }

      public String getSentence() {
         return sentence;
      }

      public List<String> getPhrases() {
         return phrases;
      }

      public String getPredicate() {
         return predicate;
      }

      public void setPredicate(String predicate) {
         this.predicate = predicate;
      }

      /**
       * Counts labels whose status equals the argument, for example "full" for labels with no
       * partial relation to any phrase.
       */
      public int getCountOfLabelStatus(String status) {
         int sum = 0;
         for (Iterator<LabelMismatch> it = this.labels.iterator(); it.hasNext();) {
            LabelMismatch lm = it.next();
            if (lm.status.equals(status)) {
               sum++;
            }
         }
         return sum;
      }
   }

   /**
    * One uncovered label. Status stays "full" unless the phrase scan found a prefix or suffix
    * relation, in which case it names the last relation found.
    */
   public static class LabelMismatch {
      String label;
      String status = "full";

      public LabelMismatch(String label, String status) {
         this.label = label;
         this.status = status;
      }

      public LabelMismatch(String label) {
         this.label = label;
      }

      public String getLabel() {
         return label;
      }

      public String getStatus() {
         return status;
      }
   }

}
