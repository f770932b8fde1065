/*
 * Interactive console tool for reviewing and correcting named-entity spans in a sentence index
 * loaded from XML. execute reads command lines from standard input and hands the first word to
 * GenUtils.executeMethod as a method name on this object, with the remaining words as arguments.
 * initialize or init must run first, because the other commands return at once while theFI is
 * null. fixNE walks the sentences that have an entity list, prints each span, and passes chosen
 * sentences to editNEBoundaries. That method rebuilds the list using boundary suggestions from
 * findStartIdx and findEndIdx and can write the result through saveXml.
 */
package dorvefen.nlp.tools;

import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.NEInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.util.StringUtils;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.NumberUtils;
import dorvefen.util.OutputMultiplexer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Comment;
import org.jdom.Element;

public class IndexFileTools {
   /**
    * Base directory that initialize puts in front of the index file name.
    */
   protected String rootDir = FileUtils.adjustPath("${home}/dev/java/qametasearch/runs/common");
   protected String indexXmlFilePath;
   protected FileInfo theFI;
   /**
    * Set only by execute; getAnswer reads from it, so commands that prompt need execute to have
    * run first.
    */
   protected BufferedReader console;
   protected OutputMultiplexer om;
   
   public IndexFileTools () {
      om = new OutputMultiplexer();
   }
   
   public IndexFileTools (OutputMultiplexer om)
   {
      this.om = om;
   }
   
   public void initialize (String indexXmlFilename) throws Exception
   {
      indexXmlFilePath = FileUtils.adjustPath(rootDir + "/" + indexXmlFilename);
      
      Element rootElem = GenUtils.loadXML(indexXmlFilePath);
      
      // Every command works on this in-memory tree built from the root's "file" child, and saveXml
      // writes it back out.
      theFI = new FileInfo(rootElem.getChild("file"), true);
      om.println("Loaded " + theFI.getDiList().size() + " documents from " + indexXmlFilePath);
   } // end initialize

   public void init () throws Exception
   {
      initialize("orig_finished_hand_1_3_08_index.v1.xml");
   } // end init
      
   public void sentences ()
   {
      // Nothing is printed until an index has been loaded.
      if (theFI == null) return;

      for (DocumentInfo di : theFI.getDiList()) {
         for (SentenceInfo si : di.getSiList()) {
            om.println("Doc: " + di.getDocIdx() + " S:" + si.getText().getText());
         }
      }
      return;
   } // end sentences
   
   public void find () throws Exception
   {
      if (theFI == null) return;
      
      om.print("Search pattern >>");
      String pattern = getAnswer();
      
      // idx counts only sentences that carry an entity list, the same numbering fixNE prints, so a
      // reported idx can be given to fixNE as its start index; locIdx counts every sentence.
      int idx = 0;
      int locIdx = 0;
      for (DocumentInfo di : theFI.getDiList()) {
         for (SentenceInfo si : di.getSiList()) {
            if (si.getNeList() == null) {
               locIdx++;
               continue;
            }
            String sentence = si.getText().getText();
            // Plain case-sensitive substring match; each hit pauses for the user, and any answer
            // but y ends the search.
            if (sentence.indexOf(pattern) != -1) {
               System.out.println("===* LocIdx=" + locIdx + " idx=" + idx + " *===");
               System.out.println("S:" + GenUtils.formatText(sentence,100));
               om.print("Find next (y/n) >>");
               String ans = getAnswer();
               if (! ans.equalsIgnoreCase("y")) return;
            }
           locIdx++;
           idx++;
         }
      }
      
   } // end find
   
   public void fixNE () throws Exception
   {
      fixNE(null);
   }
   
   public void fixNE (String startIdxStr) throws Exception
   {
      if (theFI == null) return;

      // -1 means no skipping; it is also the fallback value passed for an argument that doesn't
      // convert.
      int startIndex = -1;
      if (startIdxStr != null) {
         startIndex = NumberUtils.toInt(startIdxStr,-1);
      }
      
      int idx = 0;
      for (DocumentInfo di : theFI.getDiList()) {
         for (SentenceInfo si : di.getSiList()) {
            // Sentences without an entity list are neither shown nor counted.
            if (si.getNeList() == null) continue;
            if (startIndex != -1 && idx < startIndex) { 
               idx++;
               continue;
            }
            
            String sentence = si.getText().getText();
            System.out.println("===* " + idx + " *===");
            System.out.println("S:" + GenUtils.formatText(sentence,100));
            for (NEInfo ne : si.getNeList()) {
               int startIdx = NumberUtils.getInt(ne.getStart());
               int endIdx   = NumberUtils.getInt(ne.getEnd());
               boolean boundaryError = false;
               // An end past the sentence is clamped for display and marked with '*' so substring
               // does not throw; the stored entity is left as it is.
               if (endIdx > sentence.length()) {
                  boundaryError = true;
                  endIdx = sentence.length();
               }
               
               om.println("([" + startIdx + "," + endIdx + "]) [" + ne.getType() + "] " + (boundaryError ? "*" : "") + " -> " + sentence.substring(startIdx,endIdx));
            }
            om.print("Needs correction (y/n) >>");
            String ans = getAnswer();
            // idx advances whether or not the sentence was edited.
            if (ans.equalsIgnoreCase("y")) editNEBoundaries(si);
            idx++;
         }
      }
   } // end fixNE
   
   String getAnswer () throws IOException
   {
      // Only an exact uppercase Q offers to quit; if the user declines, Q is returned like any
      // other answer, which callers treat as neither yes nor a known choice.
      String ans = console.readLine().trim();
      if (ans.equals("Q")) {
         om.print("Do you want to quit(y/n) >>");
         String ans2 = console.readLine().trim();
         if (ans2.equalsIgnoreCase("y")) System.exit(0);
      } // end if quit
      return ans;
   } // end getAnswer
   
   protected void editNEBoundaries (SentenceInfo si) throws Exception
   {
      String sentence = si.getText().getText();
      // Entities land here as they are decided: f adds an accepted corrected copy, s keeps the
      // original, and any other answer drops the entity from the sentence.
      List<NEInfo> updatedNEList = new ArrayList<NEInfo>(si.getNeList().size());
      neloop:
      for (NEInfo ne : si.getNeList()) {
         
         showNE(ne,sentence);
         
         int startIdx = NumberUtils.getInt(ne.getStart());
         int endIdx = NumberUtils.getInt(ne.getEnd());
         om.print("Correction (f/r/s) >>");
         String ans = getAnswer();
         if (ans.equalsIgnoreCase("f")) {
            showSection(sentence,startIdx,endIdx);
            NEInfo ne2 = null;
            String suggestNE = null;
            String[] toks = null;
            int adjustedStartIdx, adjustedEndIdx;
            // This loop ends only by accepting a suggested or typed boundary through continue
            // neloop, so choosing f always yields a replacement entity. A rejected attempt comes
            // back to the same suggestion, since startIdx and endIdx never change here.
            while (true) {
               adjustedStartIdx = findStartIdx(sentence,startIdx);
               adjustedEndIdx   = findEndIdx(sentence,endIdx);
               suggestNE = "<NO_MATCH>";
               if (adjustedEndIdx > adjustedStartIdx) {
                  suggestNE = sentence.substring(adjustedStartIdx,adjustedEndIdx);
               }
               om.print("Suggested Correction: " + suggestNE + " (" + adjustedStartIdx + "," + adjustedEndIdx + ") (y/n)>>");
               ans = getAnswer();
               if (ans.equalsIgnoreCase("y")) {
                  ne2 = new NEInfo(ne.getType(),String.valueOf(adjustedStartIdx), String.valueOf(adjustedEndIdx), ne.getStatus());
                  showNE(ne2,sentence);
                  om.print("Accept (y/n) >>");
                  ans = getAnswer();
                  if (ans.equalsIgnoreCase("y")) {
                     updatedNEList.add(ne2);
                     continue neloop;
                  }
               } // end if
               om.print("Boundary(lb,ub)>>");
               ans = getAnswer();
               // Expects "start,end", with optional spaces around the comma.
               toks = ans.split("\\s*,\\s*");
               if (toks == null || toks.length != 2) continue;
               int typedStart = NumberUtils.toInt(toks[0],-1);
               int typedEnd   = NumberUtils.toInt(toks[1],-1);
               // Rejects a negative or unparsed start, a start after the end, and a start past the
               // sentence; an end beyond the sentence is accepted and later shown with '*' by
               // showNE.
               if (typedStart < 0 || typedStart > typedEnd || typedStart > sentence.length()) continue;
               // The typed strings are stored as entered, not the parsed ints.
               ne2 = new NEInfo(ne.getType(),toks[0],toks[1],ne.getStatus());
               showNE(ne2, sentence);
               om.print("Accept (y/n) >>");
               ans = getAnswer();
               if (ans.equalsIgnoreCase("y")) {
                  updatedNEList.add(ne2);
                  continue neloop;
               }
            } // end while 
         } // end if
         if (ans.equalsIgnoreCase("s")) {
            updatedNEList.add(ne);
         }
      } // end for
      
      // The sentence's own list is cleared and refilled in place, so the change is visible through
      // theFI whether or not it is saved.
      si.getNeList().clear();
      si.getNeList().addAll(updatedNEList);

      om.print("Save (y/n) >>");
      String ans = getAnswer();
      if (ans.equalsIgnoreCase("y")) saveXml();
      
   } // end editNEBoundaries
   
   /**
    * Walks left from startIdx to the nearest boundary character and returns the index just after
    * it, or 0 if there is none. Example: in "the big dog" with startIdx 5, the scan stops at the
    * space at 3 and returns 4, the start of "big". startIdx must be a valid index into the
    * sentence.
    */
   public static int findStartIdx (String sentence, int startIdx)
   {
      int i = startIdx;
      for (; i >= 0; i--) {
         if (isBoundaryChar(sentence.charAt(i))) break;
      }
      i++;
      return i;
   }
      
   /**
    * Returns the word end nearest to endIdx as an exclusive index. c1 is the end of the word
    * before the boundary run at or left of endIdx; c2 is the first boundary at or right of endIdx,
    * or the length. Example: "the big dog" with endIdx 6 gives c1 3 and c2 7; 7 is closer, so
    * "big" spans 4 to 7. Ties go to c2.
    */
   public static final int findEndIdx (String sentence, int endIdx)
   {
      int c1Idx = -1;
      int i = Math.min(endIdx, sentence.length()-1);
      for (; i >= 0; i--) {
         if (isBoundaryChar(sentence.charAt(i))) break;
      }
      // Skips the run of boundary characters so that c1 lands just after the last word character
      // before it.
      for (; i >= 0; i--) {
         if (! isBoundaryChar(sentence.charAt(i))) break;
      }
      i++;
      c1Idx = i;
      
      int c2Idx = -1;
      i = Math.min(endIdx, sentence.length()-1);
      for (; i < sentence.length(); i++) {
         if (isBoundaryChar(sentence.charAt(i))) break;
      }
      c2Idx = i;
      
      if (Math.abs(c1Idx-endIdx) < Math.abs(c2Idx-endIdx)) {
         return c1Idx;
      }
      
      return c2Idx;
   } // end findEndIdx

   public static boolean isBoundaryChar (char c) 
   {
      // Whitespace and these marks separate words; any other punctuation, such as a period, counts
      // as part of a word.
      return Character.isWhitespace(c) || c == ',' || c == ';' || c == ':' || c == '(' || c == ')';
   } // end isBoundaryChar
   
   protected void showNE (NEInfo ne, String sentence)
   {
      int startIdx = NumberUtils.getInt(ne.getStart());
      int endIdx   = NumberUtils.getInt(ne.getEnd());
      boolean boundaryError = false;
      if (endIdx > sentence.length()) {
         boundaryError = true;
         endIdx = sentence.length();
      } // end if boundary error
      
      om.println("([" + startIdx + "," + endIdx + "]) [" + ne.getType() + "] " + (boundaryError ? "*" : "") + " -> " + sentence.substring(startIdx,endIdx));
   } // end showNE
   
   protected void showSection (String sentence, int startIdx, int endIdx)
   {
      // Shows up to ten characters on each side of the span. Each character fills a five-wide cell
      // and each index is centered in five columns, so every index sits under its character.
      int leftIdx = Math.max(0,(startIdx-10));
      int rightIdx = Math.min(sentence.length(), (endIdx+10));
      for (int i = leftIdx; i < rightIdx; i++) {
         om.print("  " + sentence.charAt(i) + "  ");
      }
      om.println("");
      for (int i = leftIdx; i < rightIdx; i++) {
         om.print(StringUtils.center(String.valueOf(i),5));
      }
      om.println("");
   }

   public void saveXml () throws Exception
   {
      // Does nothing until an index has been loaded.
      if (indexXmlFilePath == null || theFI == null) return;
      // Output goes next to the input with a .fixed suffix, leaving the loaded file unchanged.
      String outFile = indexXmlFilePath + ".fixed";
      Comment comment = new Comment(GenUtils.prepCreatorComment(IndexFileTools.class.getName()));
      theFI.saveAsXML(outFile, comment);
      return;
   } // end saveXml
   
   public void execute () throws Exception
   {
      console = new BufferedReader(new InputStreamReader(System.in));

      String ans, toks[], args[];
      while (true) {
         System.out.print(">>");
         ans = console.readLine();
         ans = ans.trim();
         // exit or quit, in any letter case, ends the loop; blank lines are ignored.
         if (ans.equalsIgnoreCase("exit") || ans.equalsIgnoreCase("quit")) return;
         if (ans.length() == 0) continue;
         toks = ans.split("\\s+");
         args = GenUtils.shift(toks);
         // The first token goes in as the method name, together with this class and instance, and
         // the remaining tokens as arguments.
         GenUtils.executeMethod(toks[0],IndexFileTools.class,this,args);
      } // end while
   } // end execute
   
   public static void main(String[] args) throws Exception
   {
      // No index is loaded until init or initialize is entered at the prompt.
      IndexFileTools ift = new IndexFileTools();
      ift.execute();
   }

}
