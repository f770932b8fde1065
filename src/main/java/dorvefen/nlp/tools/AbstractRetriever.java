/*
 * Runs a PubMed query through EFetchCGIService and writes the returned abstracts as XML: each
 * result becomes a `document` element under a `search-results` root. The results are split across
 * numbered files doc_1.xml, doc_2.xml, … of countPerFile documents each. loadAndSerializeAbstracts
 * instead serializes the whole result bundle to one file. The fetch limit is held by the shared
 * service, so setTotResultsReturned must be called before the fetch it is meant to limit.
 */
package dorvefen.nlp.tools;

import dorvefen.SearchResult;
import dorvefen.databases.ncbi.EFetchCGIService;
import dorvefen.databases.ncbi.SearchResultBundle;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import java.io.File;

import org.jdom.Comment;
import org.jdom.Element;

/**
 * This class is used for running a query against NCBI Pubmed
 * and saving the returned abstracts along with other
 * information, such as the authors of each abstract, etc..
 */
public class AbstractRetriever {

    private String outDir;
    private String query;
    private EFetchCGIService fetchService;
    /**
     * Documents per output file; it is used as a modulus in loadAbstracts, so it must be positive.
     */
    private int countPerFile = 500;

    public AbstractRetriever(final String outDir, final String query) {
        this.outDir = outDir;
        this.query = query;
        this.fetchService = new EFetchCGIService();
        // Default fetch limit; setTotResultsReturned or loadAndSerializeAbstracts can replace it
        // later.
        fetchService.setTotResultsReturned(10000);
    }

    public void setTotResultsReturned(int totResultsReturned) {
        if (fetchService != null) {
            fetchService.setTotResultsReturned(totResultsReturned);
        }
    }

    public void setAbstractCountPerFile(int countPerFile) {
        this.countPerFile = countPerFile;
    }

    public void loadAndSerializeAbstracts(String serFile, String _query) throws Exception {
        // Overrides any limit set earlier and stays in the service, so a later loadAbstracts on
        // this instance also fetches at most 200.
        fetchService.setTotResultsReturned(200);
        SearchResultBundle srb = fetchService.doFetch(_query);
        System.out.println("returned number of abstracts:" + srb.getResults().size());
        GenUtils.serialize(srb, serFile);
    }


    /**
     * Fetches all results for the constructor's query in one call, then streams them into roots of
     * countPerFile documents, saving each full root and starting a fresh one.
     */
    public void loadAbstracts() throws Exception {
        fetchService.setVerbose(false);
        SearchResultBundle srb = fetchService.doFetch(query);

        int count = 0;
        int fileIdx = 1;
        Element rootElem = new Element("search-results");
        // The creator comment is added only to the first root; the roots rebuilt after each save
        // carry just the query element.
        Comment comment = new Comment(GenUtils.prepCreatorComment(getClass().toString()));
        rootElem.addContent(comment);
        Element queryElem = new Element("query");
        queryElem.addContent(query);
        rootElem.addContent(queryElem);
        System.out.println("number of results:" + srb.getResults().size());
        for (SearchResult sr : srb.getResults()) {
            Element docElem = sr2XML(sr);
            rootElem.addContent(docElem);
            count++;
            // With countPerFile 500 and 1200 results, doc_1 gets results 1–500 and doc_2 gets
            // 501–1000 here, and the remaining 200 are written to doc_3 by the check after the
            // loop.
            if (count % countPerFile == 0) {
                File f = new File(outDir, "doc_" + fileIdx + ".xml");
                System.out.println("writing file:" + f.getAbsolutePath());
                GenUtils.saveXML(rootElem, f.getAbsolutePath());
                fileIdx++;
                rootElem = new Element("search-results");
                queryElem = new Element("query");
                queryElem.addContent(query);
                rootElem.addContent(queryElem);
            }
        }

        // Skipped when the count is an exact multiple, because the pending root then holds only
        // the query; with zero results no file is written at all.
        if (count % countPerFile != 0) {
            File f = new File(outDir, "doc_" + fileIdx + ".xml");
            GenUtils.saveXML(rootElem, f.getAbsolutePath());
        }
    }

    /**
     * Builds one `document` element with a PMID attribute, title and abstract, plus authors and
     * journal when present; an error while adding either optional part is printed and only that
     * part is left out.
     */
    Element sr2XML(SearchResult sr) {
        Element elem = new Element("document");
        Element titleElem = new Element("title");
        titleElem.addContent(sr.getTitle());
        elem.addContent(titleElem);
        elem.setAttribute("PMID", sr.getID());

        Element abstractElem = new Element("abstract");
        abstractElem.addContent(sr.getDocAbstract());
        elem.addContent(abstractElem);
        if (sr.getAuthors() != null && sr.getAuthors().length() > 0) {
            Element authorsElem = new Element("authors");
            try {
                authorsElem.addContent(sr.getAuthors());
                elem.addContent(authorsElem);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        if (sr.getJournal() != null) {
            try {
                elem.addContent(sr.getJournal().toXml());
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        return elem;
    }

    /**
     * A convenience method that, given a PubMed query, finds upto
     * <code>maxNumOfAbstracts</code> abstracts and saves them to files in the
     * corpus subdirectory specified by outSubDir.
     */
    public static void loadAbstractsFor(String query, int maxNumOfAbstracts, String outSubDir) throws Exception {
        // The ${home} token is resolved by FileUtils.adjustPath below; mkdir creates only the last
        // directory, so its parent must already exist.
        String outDir = "${home}/dev/java/qametasearch/srl/corpus/" + outSubDir;
        outDir = FileUtils.adjustPath(outDir);
        File f = new File(outDir);
        if (!f.exists()) {
            f.mkdir();
        }
        AbstractRetriever ar = new AbstractRetriever(outDir, query);
        ar.setAbstractCountPerFile(1000);
        ar.setTotResultsReturned(maxNumOfAbstracts);
        ar.loadAbstracts();
    }

    public static void testIt() throws Exception {
        String serFile = "${home}/dev/java/qametasearch/conf/final/data_mining.ser";
        // Null outDir and query are acceptable here only because loadAndSerializeAbstracts uses
        // its own query argument and writes no XML files.
        AbstractRetriever ar = new AbstractRetriever(null, null);

        serFile = "${home}/dev/java/qametasearch/conf/final/svm.ser";
        ar.loadAndSerializeAbstracts(serFile, "support vector machines");
    }

    public static void main(String[] args) throws Exception {
        loadAbstractsFor("alzheimer", 5000, "alzheimer");
    }
}
