/*
 * JUnit 3 test that builds a Parser, parses one sample string and prints each TokenInfo. It
 * asserts nothing, so it fails only if construction or parsing throws. Each assignment to
 * testString replaces the one before, so only the last sample is parsed. The lexicon and
 * abbreviation maps are never loaded, so every word is tagged by extractWord's spelling
 * heuristics.
 */
package dorvefen.nlp.sbt;

import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.List;

import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class ParserTests extends TestCase {
  public ParserTests(String testName) {
    super(testName);
  }

  public void testParser() throws Exception {
    // Samples mix "<EOS>" markers, parentheses, numbers, dashes and identifiers to exercise the
    // special-character and word-gluing paths.
    String testString = "The deficit syndrome of the psychotic illness."
        + "<EOS>"
        + "A clinical and nosological study.<EOS>";

    testString = "Clozapine has been combined successfully with other atypical antipsychotic drugs such as risperidone or amisulpride in the past."
        + "<EOS>"
        + "We report the difficult treatment of a 28-year-old schizophrenic woman.<EOS>";

    testString = "These findings enhance our understanding of the neurochemical basis of attentional control and the possible cause of attentional control deficits in schizophrenia."
        + "<EOS>"
        + "Neuropsychopharmacology advance online publication, 6 December 2006; doi:10.1038/sj.npp.1301262."
        + "<EOS>";

    testString = "These findings enhance our understanding of the neurochemical basis of attentional control and the possible cause of attentional control deficits in schizophrenia."
        + "Neuropsychopharmacology advance online publication, 6 December 2006; doi:10.1038/sj.npp.1301262."
        + "<EOS>";

    testString = "Here we show that in PC12 cells sublethal concentrations of aggregated Aβ 25-35 inhibit DNA-PK kinase activity, compromising DSB repair and sensitizing cells to non lethal oxidative injury."
        + "<EOS>";

    testString = "We showed genome-wide significance for rs12007229, which is located on the X chromosome near the androgen receptor gene (OR, 3.7; 95% CI, 2.3-5.8, per copy of the minor allele; P=1.3?10(-8)).";

    testString = "P=1.3?10(-8))."
        + "<EOS>";

    testString = "The ROS generation induced by A? and copper appear to be through sod-1, prdx-2, skn-1, hsp-60 and hsp-16.2 genes.";

    testString = "his was a retrospective case series of patients meeting proposed PCA diagnostic criteria seen in the Neuro-ophthalmology and Neurobehavior Clinics at the University of Colorado during 2002 to 2006."
        + "<EOS>";

    testString = "to 2006."
        + "<EOS>";

    // This last assignment is the only sample actually parsed.
    testString = "C9572-7.5KU, 1917 units/mg solid)."
        + "<EOS>";

    System.out.println(GenUtils.formatText(testString, 120));
    StringReader in = new StringReader(testString);
    BufferedReader bin = null;
    Parser parser = null;
    try {
      bin = new BufferedReader(in);
      // The constructor needs nlp.properties and the POS tag list it names, from disk or the
      // classpath.
      parser = new Parser();

      // This overload leaves the reader open; the finally block closes it.
      List<Parser.TokenInfo> taggedList = parser.parseDoc(bin);

      for (Parser.TokenInfo ti : taggedList) {
        System.out.println(ti.toString());
      }
    } finally {
      FileUtils.close(bin);
    }
  }

  /**
   * Holds only testParser, added by name.
   */
  public static TestSuite suite() {
    TestSuite suite = new TestSuite();
    suite.addTest(new ParserTests("testParser"));

    return suite;
  }

  /**
   * Runs the suite with the text runner outside an IDE or build tool.
   */
  public static void main(String[] args) {
    TestRunner.run(suite());
  }
}
