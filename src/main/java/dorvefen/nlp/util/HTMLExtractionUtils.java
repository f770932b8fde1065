/*
 * Loads HTML result reports into a DOM with NekoHTML's DOMParser, pulls tables and tagged text out
 * of that tree, and prints LaTeX tabular source built from them to standard output. Extractor
 * parses one file and turns table nodes into HTMLTable objects made of TableRow and TableCell.
 * LatexTableGenerator runs an Extractor per report to build a string matrix: a header row, micro
 * and macro averages, then one row per table row. It then lays those matrices side by side,
 * matching rows by label. The static tree helpers search child nodes depth-first, compare tag
 * names case-insensitively and do not descend into a node that matches.
 */
package dorvefen.nlp.util;

import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.NumberUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cyberneko.html.parsers.DOMParser;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HTMLExtractionUtils
{

  /**
   * Returns the first node named tagName in document order below node, or null. The helper may add
   * later matches too, but a match is never searched inside, so index 0 is the earliest in
   * pre-order.
   */
  public static Node findFirstTagNamed(Node node, String tagName)
  {
    List<Node> nodeList = new ArrayList<Node>(1);
    findFirstTagNamed(node, tagName, nodeList);

    if (nodeList.isEmpty())
      return null;

    return nodeList.get(0);
  }

  /**
   * The return ends only this level's loop; callers higher in the recursion keep scanning their
   * remaining children.
   */
  protected static void findFirstTagNamed(Node node, String tagName, List<Node> nodeList)
  {
    NodeList nl = node.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++)
    {
      Node child = nl.item(i);
      if (child.getNodeName().equalsIgnoreCase(tagName))
      {
        nodeList.add(child);
        return ;
      }
      else
      {
        // Allow to be nested.
        findFirstTagNamed(child, tagName, nodeList);
      }
    }
  }

  /**
   * Collects every matching node in document order; because a match is not searched, a table
   * nested inside a matched table is not listed separately.
   */
  public static List<Node> getByTagName(Node node, String tagName)
  {
    List<Node> nodeList = new ArrayList<Node>(10);
    findByTagName(node, tagName, nodeList);
    return nodeList;
  }

  protected static void findByTagName(Node parent, String tagName, List<Node> nodeList)
  {
    NodeList nl = parent.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++)
    {
      Node child = nl.item(i);
      if (child.getNodeName().equalsIgnoreCase(tagName))
      {
        nodeList.add(child);                                                                        
      }
      else
      {
        // Allow to be nested.
        findByTagName(child, tagName, nodeList);
      }
    }
  }

  /**
   * Joins the values of all descendant text nodes in document order and trims only the joined
   * result, so inner spacing and line breaks stay. Nodes of other types add nothing themselves but
   * are searched through their children.
   */
  public static String getTextTrim(Node node)                     
  {
    StringBuilder buf = new StringBuilder();
    NodeList nl = node.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++)
    {
      Node child = nl.item(i);
      if (child.getNodeType() == Node.TEXT_NODE)
        buf.append(child.getNodeValue());
      else
      {
        // Allow to be nested.
        getTextTrim(child, buf);
      } 
    }
    return buf.toString().trim();
  }

  /**
   * Same walk as the public form, appending into the caller's buffer without trimming.
   */
  static void getTextTrim(Node node, StringBuilder buf)
  {
    NodeList nl = node.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++)
    {
      Node child = nl.item(i);
      if (child.getNodeType() == Node.TEXT_NODE)
        buf.append(child.getNodeValue());
      else
      {
        // Allow to be nested.
        getTextTrim(child, buf);
      } 
    }
  }

  /**
   * node must be an element, since DOM gives null attributes for other node types. The value is
   * read through the attribute node's text children.
   */
  public static String getAttributeValue(Node node, String attrName)
  {
    Node attrNode = node.getAttributes().getNamedItem(attrName);
    if (attrNode == null)
      return null;

    return getTextTrim(attrNode);
  }

  /**
   * reportFiles and reportNames are parallel arrays: the names become column headers in the same
   * order as the matrices built from the files.
   */
  public static class LatexTableGenerator
  {
    String[] reportFiles;
    String[] reportNames;

    public LatexTableGenerator(String[] reportFiles, String[] reportNames)
    {
      this.reportFiles = reportFiles;
      this.reportNames = reportNames;                   
    }

    /**
     * Builds one matrix per report file, in array order, and prints the combined table.
     */
    public void prepLatexTable(boolean f1Only) throws Exception
    {
      List<String[][]> matrixList = new ArrayList<String[][]>(10);
      for (int i = 0; i < reportFiles.length; i++)
      {
        String[][] matrix = prepReportTable(reportFiles[i]);
        matrixList.add(matrix);
      }

      adjoinReportMatrices(matrixList, f1Only);
    }

    public void adjoinReportMatrices(List<String[][]> matrixList, boolean f1Only)
    {
      List<String> headers = new ArrayList<String>();
      for (int i = 0; i < reportNames.length; i++)
      {
        headers.add(reportNames[i]);
      }

      StringBuilder buf = new StringBuilder(2000);

      // One label column plus three columns (P, R, F1) per report, or one (F1) per report when
      // f1Only is set; with three reports that is 10 or 4 columns.
      int numCols = reportNames.length * 3 + 1;

      if (f1Only)
        numCols = reportNames.length + 1;

      buf.append("\\begin{tabular}[t]{");
      for (int i = 0; i < numCols; i++)
      {
        buf.append("|c");
      }
      buf.append("|}\n\\hline\n");
      buf.append(" & ");

      for (Iterator<String> it = headers.iterator(); it.hasNext(); )
      {
        String header = it.next();

        if (f1Only)
          buf.append("\\bf{").append(header).append("} ");
        else
          buf.append("\\multicolumn{3}{|c|} {\\bf{").append(header).append("}} ");

        if (it.hasNext())
          buf.append(" & ");
      }
      buf.append(" \\\\ \\hline\n");

      // The rows come from the first matrix and are matched by label in the other reports;
      // an empty list throws NoSuchElementException.
      String[][] matrix = (String[][])matrixList.iterator().next();

      int numRows = matrix.length;
      for (int i = 0; i < numRows; i++)
      {
        boolean first = true;
        // Labels come from the first matrix, so rows that exist only in later reports are not
        // printed. Its row 0 is the "Named Entity, P, R, F1" header and rows 1 and 2 are the
        // averages.
        String label = ((String[][])matrixList.get(0))[i][0];
        for (Iterator<String[][]> it = matrixList.iterator(); it.hasNext(); )
        {
          matrix = (String[][])it.next();

          if (first)
          {
            first = false;
            // The label cell is written once per output row, before the first report's values.
            buf.append(matrix[i][0]).append(" & ");
          }

          // A report without this label gets dash placeholders, keeping the column count the same
          // on every row.
          String[] row = findRow(matrix, label);
          if (row == null)
            row = new String[] {label, "-", "-", "-"};

          if (!f1Only)
          {
            buf.append(row[1]).append(" & ");
            buf.append(row[2]).append(" & ");
            buf.append(row[3]);
          }
          else
            buf.append(row[3]);

          // Separators go between reports only, so the row has no trailing ampersand before the
          // line end.
          if (it.hasNext())
            buf.append(" & ");
        }

        buf.append("\\\\ \\hline\n");
      }

      buf.append("\\end{tabular}\n");
      System.out.println(buf.toString());
    }

    /**
     * Linear search on column 0; with duplicate labels the first row wins.
     */
    private static String[] findRow(String[][] matrix, String label)
    {
      for (int k = 0; k < matrix.length; k++)
      {
        if (label.equals(matrix[k][0]))
          return matrix[k];
      }
      return null;
    }

    /**
     * Expects the report's first table plus the first three bold texts found from the first hr
     * onward. Index 1 holds the micro averages and index 2 the macro averages; index 0 is not
     * read. The matrix gets three extra rows for the header and the two averages.
     */
    public String[][] prepReportTable(String reportFile) throws Exception
    {
      Extractor ext = new Extractor(reportFile);
      HTMLTable table = ext.getFirstTable();

      List<String> contents = ext.extractTagContents("hr", "b", 3);

      String[][] matrix = new String[table.tableRows.size() + 3][4];

      String microAvgLine = (String)contents.get(1);
      String macroAvgLine = (String)contents.get(2);

      matrix[0] = new String[] {"Named Entity", "P", "R", "F1"};

      prepOverallPerf(matrix, microAvgLine, 1, "Micro-averaged");
      prepOverallPerf(matrix, macroAvgLine, 2, "Macro-averaged");

      int i = 3;
      for (Iterator it = table.tableRows.iterator(); it.hasNext(); )
      {
        TableRow tr = (TableRow)it.next();

        // Every data row needs at least four cells; cells past the fourth are ignored.
        Assertion.assertTrue(tr.cells.length >= 4);
        for (int j = 0; j < 4; j++)
        {
            if (j == 0)
                matrix[i][j] = quoteForLatex(tr.cells[j].content.trim());
            else
            {
                // Fractions are scaled to percentages, e.g. "0.8765" becomes 87.65 before
                // formatting to two decimals.
                double num = NumberUtils.getDouble(tr.cells[j].content.trim()) * 100;
                
                matrix[i][j] = NumberUtils.formatDecimal(num, 2);
            }
        }
        i++;
      }

      return matrix;
    }

    /**
     * Only underscores are escaped, e.g. "gene_name" becomes "gene\_name". Other LaTeX special
     * characters pass through unchanged.
     */
    public static String quoteForLatex(String s)
    {
        // Escape underscores for LaTeX.
        s = s.replaceAll("_", "\\\\_");
        return s;
    }
    
    /**
     * Fills row rowIdx from the Precision, Recall and F1 fields of one average line, each scaled
     * by 100.
     */
    protected void prepOverallPerf(String[][] matrix, String content,
                                   int rowIdx, String header)
    {
      Map<String, String> map = extractFields(content);

      matrix[rowIdx][0] = header;

      double num = NumberUtils.getDouble(map.get("Precision")) * 100;
      matrix[rowIdx][1] = NumberUtils.formatDecimal(num, 2);

      num = NumberUtils.getDouble(map.get("Recall")) * 100;
      matrix[rowIdx][2] = NumberUtils.formatDecimal(num, 2);

      num = NumberUtils.getDouble(map.get("F1")) * 100;
      matrix[rowIdx][3] = NumberUtils.formatDecimal(num, 2);
    }

    /**
     * Each match takes the text back to the previous match or start as the name, then a decimal
     * with digits on both sides. Example: "Micro-averaged Precision: 0.85 Recall: 0.80 F1: 0.82"
     * yields "Micro-averaged Precision", which is normalised to Precision, then Recall and F1.
     * Values without a decimal point are not matched. A repeated name overwrites the earlier
     * value.
     */
    public static Map<String, String> extractFields(String content)
    {
      Map<String, String> map = new LinkedHashMap<String, String>(7);

      // Matches "name: 0.123" pairs.
      String regex = "([^:]+):\\s+(\\d+\\.\\d+)";
      Pattern p = Pattern.compile(regex);
      Matcher m = p.matcher(content);

      while (m.find())
      {
        String fieldName = m.group(1).trim();
        if (fieldName.endsWith("Precision"))
          fieldName = "Precision";

        String fieldValue = m.group(2).trim();
        map.put(fieldName, fieldValue);
      }

      return map;
    }

  }
  public static class Extractor
  {
    Node rootNode;

    /**
     * The whole file is parsed here, and rootNode holds the resulting Document for every later
     * query.
     */
    public Extractor(String htmlFile) throws Exception
    {
      htmlFile = FileUtils.adjustPath(htmlFile);

      DOMParser parser = new DOMParser();
      parser.parse(htmlFile);

      rootNode = parser.getDocument();
    }

    /**
     * Prints each outermost table as text; tables nested in another table are not printed
     * separately.
     */
    public void dumpTables()
    {
      List<Node> tableNodes = HTMLExtractionUtils.getByTagName(rootNode, "table");

      for (Iterator<Node> it = tableNodes.iterator(); it.hasNext(); )
      {
        Node tableNode = it.next();

        HTMLTable table = extractTable(tableNode);

        System.out.println(table);
      }
    }

    public HTMLTable getFirstTable()
    {
      List<Node> tableNodes = HTMLExtractionUtils.getByTagName(rootNode, "table");

      // With no table in the document this throws NoSuchElementException.
      Node tableNode = (Node)tableNodes.iterator().next();

      return extractTable(tableNode);
    }

    /**
     * Finds the first startTag node, then collects tagName nodes inside it and inside its
     * following siblings. Siblings of its ancestors are not searched. Returns up to numTags
     * trimmed texts, fewer if fewer exist, and an empty list when startTag is absent.
     */
    public List<String> extractTagContents(String startTag, String tagName, int numTags)
    {
      Node startNode = HTMLExtractionUtils.findFirstTagNamed(rootNode, startTag);
      if (startNode == null)
        return new ArrayList<String>(0);

      List<Node> nodeList = HTMLExtractionUtils.getByTagName(startNode, tagName);
      // NekoHTML parses <hr> as an empty element: the tags after it are its following siblings.
      for (Node sib = startNode.getNextSibling(); sib != null; sib = sib.getNextSibling())
      {
        if (sib.getNodeName().equalsIgnoreCase(tagName))
          nodeList.add(sib);
        else
          findByTagName(sib, tagName, nodeList);
      }

      int i = 0;
      List<String> list = new ArrayList<String>(numTags);
      for (Iterator<Node> it = nodeList.iterator(); it.hasNext(); )
      {
        Node node = it.next();
        list.add(HTMLExtractionUtils.getTextTrim(node));
        if (++i >= numTags)
          break;
      }

      return list;
    }

    /**
     * The first tr is taken as the header row, and its td texts become the column headers. Only td
     * cells are read, so th cells are skipped. A table with no rows throws NoSuchElementException.
     */
    public HTMLTable extractTable(Node tableNode)
    {
      List<Node> rows = HTMLExtractionUtils.getByTagName(tableNode, "tr");

      Iterator<Node> it = rows.iterator();

      Node rowNode = (Node)it.next();
      List<Node> cols = HTMLExtractionUtils.getByTagName(rowNode, "td");

      String[] headerColumns = new String[cols.size()];
      int i = 0;
      for (Iterator jt = cols.iterator(); jt.hasNext(); )
      {
        Node col = (Node)jt.next();
        headerColumns[i++] = HTMLExtractionUtils.getTextTrim(col);
      }

      // The column count comes from the header row; data rows are not checked against it.
      HTMLTable table = new HTMLTable(cols.size(), headerColumns);

      while (it.hasNext())
      {
        rowNode = (Node)it.next();
        cols = HTMLExtractionUtils.getByTagName(rowNode, "td");
        TableCell[] cells = new TableCell[cols.size()];
        i = 0;
        for (Iterator jt = cols.iterator(); jt.hasNext(); )
        {
          Node col = (Node)jt.next();
          cells[i++] = new TableCell(HTMLExtractionUtils.getTextTrim(col));
        }

        table.addRow(new TableRow(cells));
      }

      return table;
    }

  }

  public static class HTMLTable
  {
    int numCols;
    String[] headerColumns;
    List<TableRow> tableRows = new ArrayList<TableRow>(10);

    public HTMLTable(int numCols, String[] headerColumns)
    {
      this.numCols = numCols;
      this.headerColumns = headerColumns;
    }

    /**
     * Rows with no cells, or with any cell equal to "nan" in any case, are dropped.
     * prepReportTable sizes its matrix from the rows kept here, so dropped classes are absent from
     * the LaTeX output.
     */
    public void addRow(TableRow row)
    {
      if (row.cells.length == 0)
        return ;

      for (int i = 0; i < row.cells.length; i++)
      {
        if (row.cells[i].content.equalsIgnoreCase("nan"))
          return ;
      }

      tableRows.add(row);
    }

    /**
     * Header columns are comma-separated, followed by a rule line and one TableRow string per
     * line.
     */
    public String toString()
    {
      StringBuilder buf = new StringBuilder();
      buf.append("HTMLTable::[\n");
      for (int i = 0; i < headerColumns.length; i++)
      {
        buf.append(headerColumns[i]);
        if (i + 1 < numCols)
          buf.append(',');
      }
      buf.append("\n--------------------------------\n");
      for (Iterator<TableRow> it = tableRows.iterator(); it.hasNext(); )
      {
        TableRow tr = (TableRow)it.next();

        buf.append(tr.toString()).append("\n");
      }

      buf.append(']');

      return buf.toString();
    }
  }

  public static class TableRow
  {
    TableCell[] cells;

    public TableRow(TableCell[] cells)
    {
      this.cells = cells;
    }

    public String toString()
    {
      StringBuilder buf = new StringBuilder();

      buf.append("TableRow::[");

      for (int i = 0; i < cells.length; i++)
      {
        buf.append(cells[i].content);
        if (i + 1 < cells.length)
          buf.append(',');
      }
      buf.append(']');

      return buf.toString();
    }

  }

  public static class TableCell
  {
    String content;

    public TableCell(String content)
    {
      this.content = content;
    }

  }

  /**
   * Each assignment replaces the previous report list, so only the last six reports and their
   * names reach the generator. That call prints an F1-only table. The root path goes through
   * FileUtils.adjustPath before use.
   */
  public static void main(String[] args) throws Exception
  {
    String rootDir = "${home}/dev/java/qametasearch/srl/corpus/schizophrenia/ner";
    rootDir = FileUtils.adjustPath(rootDir);

    String[] reportFiles = {rootDir + "/abner_doc_1_corrected_tagged_by_abner_results.html",
                            rootDir + "/abner_doc_1_trained_tagged_by_abner_results.html",
                            rootDir + "/bio/baseline_pos_npc/crfner_results.html"};

    String[] reportNames = {"ABNER", "ABNER Retrained", "CRFNER+POS+NPC"};

    reportFiles = new String[] {rootDir + "/baseline/crfner_results.html",
                                rootDir + "/baseline_location/crfner_results.html",
                                rootDir + "/baseline_pos_loc/crfner_results.html"};

    reportNames = new String[] {"Base", "+LOC", "+POS+LOC"};

    reportFiles = new String[] {rootDir + "/baseline_wn/crfner_results.html",
                                rootDir + "/baseline_pos/crfner_results.html",
                                rootDir + "/baseline_npc/crfner_results.html",
                                rootDir + "/wn_npc/crfner_results.html",
                                rootDir + "/wn_pos/crfner_results.html",
                                rootDir + "/wn_loc/crfner_results.html",
                                };

    reportNames = new String[] {"+WN", "+POS", "+NPC","+WN+NPC", "+WN+POS", "+WN+LOC"};

    LatexTableGenerator gen = new LatexTableGenerator(reportFiles, reportNames);
    gen.prepLatexTable(true);

  }

}
