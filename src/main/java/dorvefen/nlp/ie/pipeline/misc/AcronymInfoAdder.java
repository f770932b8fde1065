/*
 * Loads an acronym repository once, in the constructor, into a map keyed by acronym text. handle
 * reads an index XML file into a FileInfo, lets an AcronymDetector find and attach acronyms to
 * each document using that map, and writes the result. When the output path equals the input path,
 * the input is first copied to a ".bak" file. The map is reused by every handle call and is not
 * changed by the code here.
 */
package dorvefen.nlp.ie.pipeline.misc;

import dorvefen.nlp.common.Acronym;
import dorvefen.nlp.common.NLPFile;
import dorvefen.nlp.common.NLPFileTypes;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.services.pipeline.IPipelineable;
import dorvefen.nlp.coreference.classifier.AcronymDetector;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Comment;
import org.jdom.Element;

/**
 * Adds acronym information to sentences in index xml file.
 * Acronyms are looked up in a file (acronym
 * repository) then matched with the sentence text, and saved into the
 * sentence object. The sentences are then serialized to index xml file.
 *
 */
public class AcronymInfoAdder implements IPipelineable {
    /**
     * Keyed by acronym string; when the repository lists the same acronym twice, the later entry
     * replaces the earlier one.
     */
    private Map<String,Acronym> knownAcrMap = new HashMap<String, Acronym>();

    public AcronymInfoAdder(String acronymRepositoryXmlFile) throws Exception {
        acronymRepositoryXmlFile = FileUtils.adjustPath(acronymRepositoryXmlFile);
        Element root = GenUtils.loadXML(acronymRepositoryXmlFile);
        List<?> children = root.getChildren("acronym");
        for (Iterator<?> iter = children.iterator(); iter.hasNext();) {
            Element el = (Element)iter.next();
            Acronym acr = Acronym.fromXML(el);
            knownAcrMap.put(acr.getAcronym(), acr);
        }
    }

    @Override
    public void handle(NLPFile inNLPFile, NLPFile outNLPFile) throws Exception {
        Assertion.assertTrue(inNLPFile.isOfType(NLPFileTypes.INDEX_XML_FILE));
        Assertion.assertTrue(outNLPFile.isOfType(NLPFileTypes.INDEX_XML_FILE));
        String inputIndexXmlFile = inNLPFile.getPath();
        String outputIndexXmlFile = outNLPFile.getPath();


        FileInfo fi = new FileInfo(inputIndexXmlFile);
        // A new detector is created on every call; only the repository map carries over between
        // calls.
        AcronymDetector acrDetector = new AcronymDetector();

        for (DocumentInfo di: fi.getDiList()) {
            acrDetector.findAndAddAcronymns(di,knownAcrMap);
        }
        
        // Needed because saveAsXML overwrites the input in place. The paths are compared as plain
        // strings, so two different spellings of the same file do not trigger the backup.
        if (outputIndexXmlFile.equals(inputIndexXmlFile)) {
            String backupFile = inputIndexXmlFile + ".bak";
            System.out.println("backing up input '" + inputIndexXmlFile + "' before overwriting to " + backupFile);
            FileUtils.copyFile(inputIndexXmlFile, backupFile);
        }

        System.out.println("saving results to file:" + outputIndexXmlFile);
        fi.saveAsXML(outputIndexXmlFile, new Comment(GenUtils.prepCreatorComment(AcronymInfoAdder.class.getName())));
    }

    /**
     * Sample run that writes the acronym-annotated index to /tmp, leaving the input untouched.
     */
    public static void main(String[] args) throws Exception {
        String rootDir = "${home}/dev/java/qametasearch/srl/corpus/schizophrenia/new_index";
        String inputIndexXmlFile = rootDir + "/doc_1_index_ne.xml";
        String outIndexXmlFile = "/tmp/doc_1_index_ne.xml";

        IPipelineable aia = new AcronymInfoAdder("${home}/dev/java/qametasearch/conf/schizo_acronyms.xml");

        NLPFile inNLPFile = NLPFile.createIndexXmlFile(inputIndexXmlFile);
        NLPFile outNLPFile = NLPFile.createIndexXmlFile(outIndexXmlFile);
        aia.handle(inNLPFile, outNLPFile);
    }
}
