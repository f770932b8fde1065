/*
 * Reads one or more idx xml files and, for each document, collects the distinct text spans of its
 * "resource" named entities. It prints one line per document that has any, with the PMID followed
 * by the sorted resources, and ends with summary counts. main builds a fixed list of input files
 * and passes it to prepResourceUsageReport, which uses prepSorted to order each document's set.
 */
package dorvefen.util.nif.ner;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.NEInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.util.GenUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Utility {

    public static final String HOME_DIR = System.getProperty("user.home");

    /**
     * <p>
     * Produces a report listing all resources identified in each document in idx (index) files specified.
     * </p>
     * @param idxXmlFiles List of idx xml files
     * @param csEncoding {@link CharSetEncoding} object
     * @throws Exception in case of errors
     */
    public static void prepResourceUsageReport(List<String> idxXmlFiles, CharSetEncoding csEncoding) throws Exception {
        // numPapers counts only documents with at least one kept resource, totPapers counts every
        // document, and totResources counts every kept mention, including repeats within a
        // document.
        int numPapers = 0;
        int totResources = 0;
        int totPapers = 0;

        for (String idxXmlFile : idxXmlFiles) {
            FileInfo fi = new FileInfo(idxXmlFile, csEncoding);
            for (DocumentInfo di : fi.getDiList()) {
                totPapers++;

                // The set is rebuilt for each document, so repeats inside one document collapse to
                // a single entry, while a resource found in two documents appears on both lines.
                Set<String> resourceSet = new HashSet<String>(5);
                for (SentenceInfo si : di.getSiList()) {
                    if (si.hasNamedEntities()) {
                        String sentence = si.getText().getText();

                        for (NEInfo nei : si.getNeList()) {
                            if (nei.getType().equals("resource")) {
                                // Start and end are character offsets into the sentence text, with
                                // the end exclusive, so start 4 and end 9 take five characters.
                                String resource = sentence.substring(nei.getStartIdx(), nei.getEndIdx()).trim();
                                // Only one trailing mark is stripped: "X;," becomes "X;" and keeps
                                // its semicolon.
                                if (resource.endsWith(",") || resource.endsWith(";")) {

                                    // remove the trailing comma or semicolon
                                    resource = resource.substring(0, resource.length() - 1);
                                    resource = resource.trim(); // trim again
                                }

                                // add to data collection
                                if (!resource.equals("-LRB-") && !resource.equals("Indeed")) {
                                    resourceSet.add(resource);
                                    totResources++;
                                }
                            }
                        }
                    }
                }

                // A document with no kept resource prints no line and does not add to numPapers.
                if (!resourceSet.isEmpty()) {
                    List<String> resourceList = prepSorted(resourceSet);
                    StringBuilder sb = new StringBuilder(100);

                    sb.append(di.getPMID()).append(",");
                    sb.append(GenUtils.join(resourceList, ";"));

                    System.out.println(sb.toString());
                    numPapers++;
                }
            }
        }

        System.out.println();
        System.out.println("#of papers with resources:" + numPapers + " " + "(out of " + totPapers + " papers).");
        System.out.println("Total resources tagged:" + totResources);
    }

    /**
     * Sorts in natural String order, which is case-sensitive, so "Zfin" comes before "flybase";
     * empty and one-element sets are returned unsorted.
     */
    public static List<String> prepSorted(Set<String> set) {
        List<String> list = new ArrayList<String>(set);
        if (list.size() > 1) {
            Collections.sort(list);
        }
        return list;
    }

    public static void main(String[] args) throws Exception {
        // Most inputs sit under this folder, but two paths are built directly from HOME_DIR.
        String rootDir = HOME_DIR + "/ner_nif/raw/resource";

        List<String> idxXmlFiles = new ArrayList<String>(10);
        idxXmlFiles.add(HOME_DIR + "/ner_nif/elsevier/gs/elsevier_1to6_idx_resource.xml");
        idxXmlFiles.add(rootDir + "/elsevier78_idx_utf8_ner_lt.xml");
        idxXmlFiles.add(rootDir + "/elsevier9_idx_resource_ner.xml");
        idxXmlFiles.add(HOME_DIR + "/ner_nif/elsevier/gs/elsevier10_idx_resource_gs.xml");
        idxXmlFiles.add(rootDir + "/elsevier11_idx_resource_ner.xml");
        idxXmlFiles.add(rootDir + "/elsevier12_idx_resource_ner.xml");
        idxXmlFiles.add(rootDir + "/elsevier13_idx_resource_ner.xml");
        idxXmlFiles.add(rootDir + "/elsevier14_idx_resource_ner.xml");
        idxXmlFiles.add(rootDir + "/elsevier15_idx_resource_ner.xml");

        prepResourceUsageReport(idxXmlFiles, CharSetEncoding.UTF8);
    }
}
