/*
 * Collects the section headings of article XML files under a fixed root directory and reports
 * them. It prints every distinct heading in sorted order, then lists the articles none of whose
 * headings looks like a methods section. Both reports are filled from one pass: each article's
 * headings go into its own ArticleInfo and into a shared set of unique headings.
 */
package dorvefen.util.nif;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom.Element;
import org.jdom.xpath.XPath;

public class JournalSectionStats {
  /**
   * Root passed to Utils.findFiles; it is fixed here.
   */
  private String inRootDir = "/var/data/out";

  public JournalSectionStats() {

  }

  public void extractSectionTitles(Set<String> includeSet) throws Exception {
    Set<String> uniqSections = new HashSet<String>();
    List<ArticleInfo> aiList = new ArrayList<ArticleInfo>();
    List<File> articles = findFiles(includeSet);
    for (File article : articles) {
      ArticleInfo ai = extractSectionTitles(article, uniqSections);
      aiList.add(ai);
    }
    // Sorted in natural String order, which is case-sensitive, so capitalised headings sort before
    // lowercase ones.
    List<String> allSections = new ArrayList<String>(uniqSections);
    Collections.sort(allSections);
    System.out.println("Sections\n-------------");
    for (String section : allSections) System.out.println(section);
    List<ArticleInfo> missingMethodList = new ArrayList<ArticleInfo>();
    for (ArticleInfo ai : aiList) {
      boolean found = false;
      for (String sectionTitle : ai.getSections()) {
        // After lowercasing, the checks are case-insensitive, and "method" and "procedure" also
        // cover their plurals. "Materials and Methods" matches through "method", "Experimental
        // Procedures" through "procedure", and "Technique" alone matches nothing.
        sectionTitle = sectionTitle.toLowerCase();
        if (sectionTitle.equalsIgnoreCase("techniques")
            || sectionTitle.contains("methods")
            || sectionTitle.contains("procedures")
            || sectionTitle.contains("procedure")
            || sectionTitle.contains("method")) {
          found = true;
          break;
        }
      }
      // An article with no section titles at all is also listed as missing a methods section.
      if (!found) missingMethodList.add(ai);
    }
    System.out.println("\nArticles without methods section\n-----------------------------");
    for (ArticleInfo ai : missingMethodList) {
      System.out.println(ai);
    }
    System.out.println("# of unique section headers:" + allSections.size());
    System.out.println("# of articles with no matching methods section:" + missingMethodList.size());
  }

  /**
   * Titles are whitespace-normalized and kept in document order, duplicates included. The shared
   * set keeps one copy of each. The ArticleInfo path is the parent directory's name, not the full
   * file path.
   */
  public ArticleInfo extractSectionTitles(File articleXml, Set<String> uniqSections) throws Exception {
    Element rootEl = Utils.loadXML(articleXml.getAbsolutePath());
    XPath xpath = XPath.newInstance("//ce:section-title");
    ArticleInfo ai = new ArticleInfo(articleXml.getParentFile().getName());
    List<?> selectedNodes = xpath.selectNodes(rootEl);
    for (Object o : selectedNodes) {
      Element el = (Element) o;
      String section = el.getTextNormalize();
      uniqSections.add(section);
      ai.addSection(section);
    }
    return ai;
  }

  public List<File> findFiles(Set<String> includeSet) {
    return Utils.findFiles(inRootDir, includeSet);
  }

  /**
   * Holds one article's directory name and its section titles in the order found.
   */
  public static class ArticleInfo {
    final String path;
    List<String> sections = new ArrayList<String>(10);

    public ArticleInfo(String path) {
      this.path = path;
    }

    public void addSection(String section) {
      this.sections.add(section);
    }

    public String getPath() {
      return path;
    }

    public List<String> getSections() {
      return sections;
    }

    /**
     * Prints each section on its own tab-indented line after the path.
     */
    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("ArticleInfo [path=");
      builder.append(path);
      builder.append(", sections=\n");
      for (String section : sections) {
        builder.append("\t").append(section).append("\n");
      }
      builder.append("]");
      return builder.toString();
    }
  }

  /**
   * Runs the report over the single include name given here.
   */
  public static void main(String[] args) throws Exception {
    JournalSectionStats jss = new JournalSectionStats();
    Set<String> includeSet = new HashSet<String>();
    includeSet.add("NIF00000000000010");
    jss.extractSectionTitles(includeSet);
  }

}
