/*
 * Turns labeled semantic role data into SVM training and test instances, and also builds index XML
 * files that pair annotated sentences with parse trees. Each training entry point follows the same
 * path: deserialize the per-sentence phrase features, read the labeled index XML, derive class
 * labels and the feature type map, then walk the sentences and turn matched constituents into
 * DataInstance objects. Sentences link to their features through a key built from the sentence
 * position, and labeled spans link to parse phrases by text or offset match. The entry points can
 * produce multiclass, one-versus-all, frame-disambiguation, argument-identification and unlabeled
 * test data. The `skipped` counter, the optional XML mapper and the feature repository are shared
 * by every call on one helper object.
 */
package dorvefen.nlp.fn.xml;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.classification.CrossValidationFilter;
import dorvefen.nlp.common.classification.DataInstance;
import dorvefen.nlp.common.classification.DataSet;
import dorvefen.nlp.common.classification.FeatureType;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.PASLabelInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.common.util.PropBankUtils;
import dorvefen.nlp.common.util.SRLUtils;
import dorvefen.nlp.sp.common.Utilities;
import dorvefen.nlp.tools.PTSentenceMatcher;
import dorvefen.nlp.types.PhraseFeatures;
import dorvefen.nlp.types.SentenceFeatures;
import dorvefen.nlp.util.SRLDataPrepUtils;
import dorvefen.nlp.util.SimpleSequentialIDGenerator;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.LogMultiplexer;
import dorvefen.util.NumberUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Stateful helper: the skip counter and the optional mapper carry over between calls, so a fresh
 * instance is needed for independent counts.
 */
public class SVMDataPrepHelper {
    /**
     * Counts labeled constituents that no parse phrase matched. Every instance builder adds to it
     * and nothing here resets it, so the totals printed after a second run on the same object
     * include the first run.
     */
    protected int skipped = 0;
    
    /**
     * When true, the training, argument-identification and test entry points dump every instance
     * they built before saving.
     */
    protected boolean showInstances = false;    
    
    /**
     * Optional sink for instances. When null, every builder skips the mapping step; when set,
     * builders also pass it the frame, frame element or argument and the phrase behind each
     * instance.
     */
    protected DataInstance2XMLMapper xmlMapper;

    protected String featureSetName;
    
    /**
     * Builds the feature type map that every entry point needs before it creates instances;
     * replaceable through setFsMan.
     */
    protected FeatureStatsMan fsMan;

    /**
     * Looked up once by feature set name and passed to the feature-adding calls, so every instance
     * in one run uses the same eligible features.
     */
    EligibleFeaturesRepository featuresRep;
    
    protected CharSetEncoding csEncoding;
    
    static final LogMultiplexer _lm = LogMultiplexer.getLogger("srl");

    /**
     * Values for the `action` argument of the one-versus-all methods. They compare only against
     * CREATE_OVA_FILES, so any other value still builds the instances but writes no file.
     */
    public static final int CREATE_OVA_FILES = 1;
    
    public static final int SKIP_OVA_FILES = 2;
    
    /**
     * Both the eligible-feature repository and the statistics manager are keyed on the same
     * feature set name, so the features chosen here match the feature types later built from the
     * serialized data.
     */
    public SVMDataPrepHelper( String featureSetName, 
                              CharSetEncoding csEncoding ) throws Exception
    {
        this.featureSetName = featureSetName;
        this.csEncoding = csEncoding;
        featuresRep = EligibleFeaturesRepository.getInstance(featureSetName);
        fsMan = new FeatureStatsMan(featureSetName, csEncoding);
    }

    /**
     * Writes the index next to the source XML by renaming it; for example "train.xml" becomes
     * "train_index.xml" in the same directory.
     */
    public void prepareFramenetIndexFile( String asdXMLFile, String parsedOutFile ) throws Exception
    {
        asdXMLFile = FileUtils.adjustPath(asdXMLFile);
        parsedOutFile = FileUtils.adjustPath(parsedOutFile);

        Element rootElem = new Element("index");
        // The first child of the root is a comment that records the creating class.
        Comment comment = new Comment(GenUtils.prepCreatorComment(getClass().toString()));
        rootElem.addContent(comment);
        
        File xmlFile = new File(asdXMLFile);
        File parserOutFile = new File(parsedOutFile);
        
        String indexFilename = xmlFile.getName();
        
        // replaceFirst takes a regular expression, so only the first ".xml" in the name is
        // replaced.
        indexFilename = indexFilename.replaceFirst("\\.xml", "_index.xml");
        
        
        File indexFile = new File(xmlFile.getParentFile(), indexFilename);
        
        Element fileElem = prepIndexPortion(xmlFile, parserOutFile);
        rootElem.addContent(fileElem);
        
        GenUtils.saveXML(rootElem, indexFile.getAbsolutePath(), csEncoding);
    }

    /**
     * Builds one file element that holds a single document with index 0, adding one sentence
     * element for each source sentence that the parser output matches. Unmatched sentences are
     * reported on stderr and counted, and they add nothing to the output.
     */
    protected Element prepIndexPortion( File xmlFile, File outFile ) throws Exception
    {
        // The matcher reads the parser output file and finds, for a raw sentence text, the parse
        // tree that goes with it and that tree's index.
        PTSentenceMatcher matcher = new PTSentenceMatcher(outFile, csEncoding);
        
        SAXBuilder builder = new SAXBuilder();
        Document doc = builder.build(xmlFile);
        Element rootElem = doc.getRootElement();
        
        Element fileElem = new Element("file");
        fileElem.setAttribute("xml", xmlFile.getName());
        // No input file is recorded for this kind of index, so the attribute holds the literal
        // "none".
        fileElem.setAttribute("in", "none");
        fileElem.setAttribute("out", outFile.getName());
        
        Element outDocElem = new Element("document");
        outDocElem.setAttribute("idx", "0");
        fileElem.addContent(outDocElem);

        List<?> sentenceElems = rootElem.getChildren("sentence");
        int sentCount = 0;
        int noMatchCount = 0;
        for (Iterator<?> iter = sentenceElems.iterator(); iter.hasNext();) {
            Element stElem = (Element) iter.next();
            String sentence = stElem.getChildTextTrim("text");
            PTSentenceMatcher.MatchInfo mi = matcher.matches(sentence);
            if (mi != null) {
                Element outSentElem = prepSentenceElem( sentence, sentCount, mi, stElem );
                outDocElem.addContent(outSentElem);
            } else {
                System.err.println("No match for sentence: " + sentence);
                noMatchCount++;
            }
            // The counter grows for matched and unmatched sentences alike, so a text idx is the
            // position in the source XML. If sentence 1 has no match, the next written sentence
            // still gets idx 2.
            sentCount++;
        }

        System.out.println("No-match count :" + noMatchCount);
        return fileElem;
    }


    /**
     * Copies only the annotation the training steps read later: frame, lu and luID on the
     * sentence, and fe, feType, start and end on each label. Any attribute missing in the source
     * is left out instead of being written empty. The text child comes first, then the parse tree,
     * then the labels.
     */
    protected Element prepSentenceElem(String text, int sentCount,
                                     PTSentenceMatcher.MatchInfo mi, Element stElem) 
    {
        Element outSentElem = new Element("sentence");
        if (stElem.getAttribute("frame") != null) {
            outSentElem.setAttribute("frame", stElem.getAttributeValue("frame"));
        }
        
        if (stElem.getAttribute("lu") != null) {
            outSentElem.setAttribute("lu", stElem.getAttributeValue("lu"));
        }
        
        if (stElem.getAttribute("luID") != null) {
            outSentElem.setAttribute("luID", stElem.getAttributeValue("luID"));
        }
        
        Element textElem = new Element("text");
        textElem.setAttribute("idx", String.valueOf(sentCount) );
        textElem.addContent(text);
        outSentElem.addContent(textElem);
        
        Element ptElem = new Element("pt");
        // The pt idx is the parser-output position the matcher reports, which can differ from the
        // text idx when the two files are not aligned one to one.
        ptElem.setAttribute("idx", String.valueOf(mi.getSentenceIdx()));
        ptElem.addContent(mi.getPTree());
        outSentElem.addContent(ptElem);

        List<?> labelElems = stElem.getChildren("label");
        for (Iterator<?> iter = labelElems.iterator(); iter.hasNext();) {
            Element labelElem = (Element) iter.next();
            
            Element outLabelElem = new Element("label");
            if (labelElem.getAttribute("fe") != null) {
                outLabelElem.setAttribute("fe", labelElem.getAttributeValue("fe"));
            }

            if (labelElem.getAttribute("feType") != null) {
                outLabelElem.setAttribute("feType", labelElem.getAttributeValue("feType"));
            }

            if (labelElem.getAttribute("start") != null) {
                outLabelElem.setAttribute("start", labelElem.getAttributeValue("start"));
            }
            
            if (labelElem.getAttribute("end") != null) {
                outLabelElem.setAttribute("end", labelElem.getAttributeValue("end"));
            }
            outSentElem.addContent(outLabelElem);
        }
        
        return outSentElem;
    }
    
    /**
     * Builds multiclass training data: each eligible, matched frame element becomes one instance
     * whose label is the FE's index from the class label map. It makes three separate passes over
     * the index, one each for labels, feature types and instances. Writes the SVM file only when
     * svmFile is not null.
     */
    public List<DataInstance> prepSVMTrainingData( String indexXMLFile,
                                                   String serFile,
                                                   String svmFile ) throws Exception
    {
        _lm.info("starting prepSVMTrainingData");
        indexXMLFile = FileUtils.adjustPath(indexXMLFile);
        serFile = FileUtils.adjustPath(serFile);

        // The unchecked cast relies on the serialized file holding a List of SentenceFeatures.
        List<SentenceFeatures> sfList = (List<SentenceFeatures>) GenUtils.deserialize(serFile);
        LabeledDataXMLManager xmlMan = new LabeledDataXMLManager(indexXMLFile, csEncoding);

        // The class label map has to cover every FE that the instance pass accepts, since
        // prepDataInstances throws when an eligible FE has no index; both use the same eligibility
        // check on the same sentences.
        Map<String, Integer> classLabelIdxMap = prepClassLabelIdxMap(xmlMan.getIterator());
        Map<String, SentenceFeatures> sfIdMap = SRLDataPrepUtils.createSentenceFeatureIDMap(sfList, _lm);

        LinkedHashMap<String, FeatureType> ftMap = fsMan.prepFeatureTypeMap(sfList, xmlMan.getIterator(), 
                                                             sfIdMap, false, featureSetName, false);

        List<DataInstance> instanceList = new ArrayList<DataInstance>();
        
        SimpleSequentialIDGenerator idGen = new SimpleSequentialIDGenerator();

        for (SentenceElementIterator stIter = xmlMan.getIterator(); stIter.hasNext();) {
            Element stElem = stIter.nextStElem();

            // NumberUtils.toInt falls back to -1, so a missing or non-numeric idx on the text
            // child stops the whole run instead of being skipped.
            int textIdx = NumberUtils.toInt(stElem.getChild("text").getAttributeValue("idx"), -1);
            if (textIdx == -1) {
                throw new RuntimeException("Text idx attribute was not a number:" +
                                             stElem.getChild("text").getAttributeValue("idx"));
            }
            String sentence = stElem.getChildTextTrim("text");

            // The key comes from the iterator's current position and must match the keys that
            // createSentenceFeatureIDMap built from the serialized features; if it does not, the
            // sentence is printed and produces no instances.
            String key = GenUtils.prepKey(stIter);
            
            SentenceFeatures sf = sfIdMap.get(key);
            if (sf != null) {
                if (sentence.indexOf("positivism") != -1) {
                    System.err.println("FOR DEBUGGING");
                }
                prepDataInstances( sentence, sf, stElem, ftMap, classLabelIdxMap, instanceList, idGen );
            } else {
                System.out.println( sentence );
            }
        }

        if (showInstances) {
            SRLDataPrepUtils.dumpInstances(instanceList);
        }
        
        if (svmFile != null) {
            SRLDataPrepUtils.saveSVMFile(svmFile, instanceList, csEncoding);
        }
        
        System.out.println("# skipped:" + skipped);
        System.out.println("# of instances: " + instanceList.size());
        _lm.info("finished prepSVMTrainingData");
        
        return instanceList;
    }

    
    /**
     * One-versus-all training: for each class label it walks all the data again and writes one
     * file in which instances of that label are positive (1) and all other eligible ones are
     * "others" (-1). With usePB the labels are PropBank argument names taken from pasLabel
     * elements; otherwise they are FrameNet frame element names. One ID generator is shared by all
     * labels, so instance IDs keep growing from file to file.
     */
    public void prepSVMTrainingData4OVA( String indexXMLFile,
                                         String serFile,
                                         String outDir,
                                         String filePrefix,
                                         String pfeiListXMLFile,
                                         int action,
                                         boolean usePB ) throws Exception
    {
        _lm.info("starting prepSVMTrainingData4OVA");
        indexXMLFile = FileUtils.adjustPath(indexXMLFile);
        serFile = FileUtils.adjustPath(serFile);
        outDir = FileUtils.adjustPath(outDir);

        List<SentenceFeatures> sfList = (List<SentenceFeatures>) GenUtils.deserialize(serFile);
        LabeledDataXMLManager xmlMan = new LabeledDataXMLManager(indexXMLFile, csEncoding);

        Map<String, Integer> classLabelIdxMap = null;
        if ( usePB ) {
            classLabelIdxMap = prepClassLabelIdxMapPB(xmlMan.getIterator());
        } else {
            classLabelIdxMap = prepClassLabelIdxMap(xmlMan.getIterator());
        }
        
        Map<String, SentenceFeatures> sfIdMap = SRLDataPrepUtils.createSentenceFeatureIDMap(sfList, _lm);

        // The last argument tells the feature type map whether to build PropBank-style features,
        // so it must agree with the choice of label map above.
        LinkedHashMap<String, FeatureType> ftMap = fsMan.prepFeatureTypeMap(sfList, xmlMan.getIterator(), 
                                                             sfIdMap, false, featureSetName, usePB);

        SimpleSequentialIDGenerator idGen = new SimpleSequentialIDGenerator();

        Iterator<String> it;

        if ( usePB ) {
            //in the processing below, the xmlMan is not needed anymore. 
            //so here, we release the reference so that GC could claim it
            xmlMan = null;
            
            // FileInfo parses the index XML again into document and sentence objects, which supply
            // the PAS label offsets that the PropBank builder needs.
            FileInfo fi = new FileInfo(indexXMLFile);

            // The labels come from a HashMap, so the order in which files are written follows hash
            // order, not first appearance.
            it = classLabelIdxMap.keySet().iterator();

            while (it.hasNext()) {
                String argName = it.next();
                List<DataInstance> instanceList = new ArrayList<DataInstance>();
                for (DocumentInfo di:fi.getDiList()) {
                    for (SentenceInfo si:di.getSiList()) {
                        String sentence = si.getText().getText();
                        String key = GenUtils.prepKey(si);
                        SentenceFeatures sf = sfIdMap.get(key);
                        if (sf != null) {
                            prepDataInstances4OVAPB( sentence, sf, si, ftMap, instanceList, idGen, argName );
                        } else {
                            _lm.warn("No sentence features record for key:" + key + " - " + sentence);
                        }
                    }
                }

                if ( action == CREATE_OVA_FILES ) {
                    StringBuilder buf = new StringBuilder();
                    // File names follow prefix_label.dat; for prefix "train" and argument "ARG0"
                    // the file is train_ARG0.dat inside outDir.
                    buf.append(filePrefix).append("_").append(argName).append(".dat");
                    
                    File f = new File(outDir, buf.toString());
                    
                    _lm.println(2, "saving OVA training file:" + f);
    
                    SRLDataPrepUtils.saveSVMFile(f.getAbsolutePath(), instanceList, csEncoding);
                }
            }
        } else {
            it = classLabelIdxMap.keySet().iterator();

            while (it.hasNext()) {
                String feName = it.next();
    
                // For a frame-element run only the sentences that xmlMan returns for this FE are
                // used, not the whole corpus as in the PropBank branch.
                Map<String, Element> map = xmlMan.getSentenceElemMap4FE(feName);
                List<DataInstance> instanceList = new ArrayList<DataInstance>();
    
                for ( Map.Entry<String, Element> entry :  map.entrySet() ) {
                    String key = entry.getKey(); 
                    Element stElem = entry.getValue();
                    
                    String sentence = stElem.getChildTextTrim("text");

                    SentenceFeatures sf = sfIdMap.get(key);
                    if (sf != null) {
                        prepDataInstances4OVA( sentence, sf, stElem, ftMap, instanceList, idGen, feName );
                    } else {
                        _lm.warn("No sentence features record for key:" + key + " - " + sentence);
                    }
                }
    
                if ( action == CREATE_OVA_FILES ) {
                    StringBuilder buf = new StringBuilder();
                    buf.append(filePrefix).append("_").append(feName).append(".dat");
                    
                    File f = new File(outDir, buf.toString());
                    
                    _lm.println(2, "saving OVA training file:" + f);
    
                    SRLDataPrepUtils.saveSVMFile(f.getAbsolutePath(), instanceList, csEncoding);
                }            
            }

            // The predicate/FE info list is saved only in the FrameNet branch; in the PropBank
            // branch pfeiListXMLFile is ignored.
            if ( pfeiListXMLFile != null ) {
                pfeiListXMLFile = FileUtils.adjustPath(pfeiListXMLFile);

                _lm.info("savePredicateFEInfoListAsXML : " + pfeiListXMLFile);
                
                xmlMan.savePredicateFEInfoListAsXML(pfeiListXMLFile, csEncoding);
            }
        }
        
        _lm.info("finished prepSVMTrainingData4OVA");
    }

    
    /**
     * Frame-disambiguation training: for each group of frames that share a predicate it writes
     * one-versus-all files in which instances from the positive frame are 1 and those from the
     * group's other frames are -1. Only predicates seen with more than one eligible frame form a
     * group.
     */
    public void prepSVMTrainingData4WSD_OVA( String indexXMLFile,
                                              String serFile,
                                              String outDir,
                                              String filePrefix,
                                              int action ) throws Exception
    {
        _lm.info("starting prepSVMTrainingData4WSD_OVA");
        indexXMLFile = FileUtils.adjustPath(indexXMLFile);
        serFile = FileUtils.adjustPath(serFile);
        outDir = FileUtils.adjustPath(outDir);

        List<SentenceFeatures> sfList = (List<SentenceFeatures>) GenUtils.deserialize(serFile);
        LabeledDataXMLManager xmlMan = new LabeledDataXMLManager(indexXMLFile, csEncoding);

        Map<String, List<String>> uniqueFrameSetsMap = prepUniqFrameSetsMap(xmlMan.getIterator());
        
        Map<String, SentenceFeatures> sfIdMap = SRLDataPrepUtils.createSentenceFeatureIDMap(sfList, _lm);

        LinkedHashMap<String, FeatureType> ftMap = fsMan.prepFeatureTypeMap(sfList, xmlMan.getIterator(), 
                                                             sfIdMap, false, featureSetName, false);

        SimpleSequentialIDGenerator idGen = new SimpleSequentialIDGenerator();

        List<DataInstance> instanceList;

        String key, sentence;

        for ( Map.Entry<String, List<String>> uniqEntry : uniqueFrameSetsMap.entrySet() ) {
            List<String> frameList = uniqEntry.getValue();
            int numFrames = frameList.size();
            // Set form of the group, used by the instance builder to drop sentences whose frame is
            // outside the group.
            Set<String> frameNameSet = new HashSet<String>(frameList);
            
            List<String> positiveFrames = new ArrayList<String>(numFrames);
            
            //with only two frames a single classifier suffices; the other
            //frame serves as the negative class
            if ( numFrames == 2 ) {
                // The frame list is a copy of a HashSet, so which of the two frames becomes
                // positive follows set iteration order, not the sorted group key.
                positiveFrames.add(frameList.get(0));
            } else {
                //considers all senses in the file
                positiveFrames.addAll(frameList);
            }

            for (String positiveFrame:positiveFrames) {
                // The sentence map depends only on the frame list, so each positive frame gets the
                // same sentences and only the labels differ.
                Map<String, Element> map = xmlMan.getSentenceElemMap4Frames(frameList);
                instanceList = new ArrayList<DataInstance>();
    
                for ( Map.Entry<String, Element> entry :  map.entrySet() ) {
                    key = entry.getKey(); 
                    Element stElem = entry.getValue();
                    
                    sentence = stElem.getChildTextTrim("text");
    
                    SentenceFeatures sf = sfIdMap.get(key);
                    if (sf != null) {
                        prepDataInstancesOVA4WSD( sentence, sf, stElem, ftMap, instanceList, idGen, 
                                                     frameNameSet, positiveFrame );
                    } else {
                        _lm.warn("WSD: No sentence features record for key:" + key + " - " + sentence);
                    }
                }
    
                if ( action == CREATE_OVA_FILES ) {
                    StringBuilder buf = new StringBuilder();
                    
                    // Runs of whitespace become underscores so the frame name fits in a file name;
                    // for example "Cause motion" gives prefix_Cause_motion.dat.
                    String fn = positiveFrame.replaceAll( "\\s+", "_" );
                    
                    buf.append(filePrefix).append("_").append(fn).append(".dat");
                    
                    File f = new File(outDir, buf.toString());
                    
                    _lm.println(2, "saving WSD OVA training file:" + f);
    
                    SRLDataPrepUtils.saveSVMFile(f.getAbsolutePath(), instanceList, csEncoding);
                }
            }
        }
    }
    

    /**
     * Argument-identification training: each eligible labeled constituent that matches a parse
     * phrase becomes a positive "ARG" instance, and every other phrase of the sentence becomes a
     * negative "NULL" instance. useXuePalmer switches to the feature builder keyed on the feature
     * set name.
     */
    public List<DataInstance> prepSVMTrainingData4ArgIdent( String asdXMLFile,
                                                            String serFile,
                                                            String svmFile,
                                                            boolean useXuePalmer ) 
        throws Exception 
    {
        _lm.info("starting prepSVMTrainingData4ArgIdent");
        asdXMLFile = FileUtils.adjustPath(asdXMLFile);
        serFile = FileUtils.adjustPath(serFile);

        List<SentenceFeatures> sfList = (List<SentenceFeatures>) GenUtils.deserialize(serFile);
        LabeledDataXMLManager xmlMan = new LabeledDataXMLManager(asdXMLFile, csEncoding);

        Map<String, SentenceFeatures> sfIdMap = SRLDataPrepUtils.createSentenceFeatureIDMap(sfList, _lm);

        // Here the fourth argument is true, unlike the other training paths, so the feature type
        // map is built in its argument-identification form.
        LinkedHashMap<String, FeatureType> ftMap = fsMan.prepFeatureTypeMap(sfList, xmlMan.getIterator(), 
                                                             sfIdMap, true, featureSetName, false);

        List<DataInstance> instanceList = new ArrayList<DataInstance>();

        SimpleSequentialIDGenerator idGen = new SimpleSequentialIDGenerator();

        String key;

        for (SentenceElementIterator stIter = xmlMan.getIterator(); stIter.hasNext();) {
            Element stElem = stIter.nextStElem();
            String sentence = stElem.getChildTextTrim("text");

            key = GenUtils.prepKey(stIter);
            SentenceFeatures sf = sfIdMap.get(key);
            if (sf != null) {
                prepDataInstances4ArgIdentification( sentence, sf, stElem, ftMap, instanceList, useXuePalmer, idGen );
            } else {
                System.out.println( sentence );
            }
        }

        if (showInstances) {
            SRLDataPrepUtils.dumpInstances(instanceList);
        }
        
        if (svmFile != null) {
            SRLDataPrepUtils.saveSVMFile(svmFile, instanceList, csEncoding);
        }
        
        System.out.println("# skipped:" + skipped);
        System.out.println("# of instances: " + instanceList.size());
        
        _lm.info("finished prepSVMTrainingData4ArgIdent");
        return instanceList;
    }    

    
    /**
     * Uses offset -1, which keeps the default ID generator.
     */
    public List<DataInstance> prepSVMTestingData( String serFile, String svmFile, boolean usePB ) throws Exception {
        return prepSVMTestingData(serFile, svmFile, -1, usePB);
    }    
        

    /**
     * Builds unlabeled instances, one for every phrase of every serialized sentence, all with
     * label 0 and class "N/A". No index XML is read, so the feature type map is built with a null
     * sentence iterator.
     */
    public List<DataInstance> prepSVMTestingData( String serFile, String svmFile, 
                                                  int fvIdStartOffset, boolean usePB ) 
    throws Exception 
    {
        _lm.info("starting prepSVMTestingData");
        serFile = FileUtils.adjustPath(serFile);

        List<SentenceFeatures> sfList = (List<SentenceFeatures>) GenUtils.deserialize(serFile);
        Map<String, SentenceFeatures> sfIdMap = SRLDataPrepUtils.createSentenceFeatureIDMap(sfList, _lm);

        LinkedHashMap<String, FeatureType> ftMap = fsMan.prepFeatureTypeMap(sfList, null, 
                                                             sfIdMap, false, featureSetName, usePB);

        List<DataInstance> instanceList = new ArrayList<DataInstance>();

        SimpleSequentialIDGenerator idGen = new SimpleSequentialIDGenerator();
        
        // A non-negative offset builds the generator from that offset, so test IDs can follow on
        // from IDs used by an earlier set; a negative one keeps the default start.
        if ( fvIdStartOffset >= 0 ) {
            idGen = new SimpleSequentialIDGenerator(fvIdStartOffset);
        }

        for (SentenceFeatures sf : sfList) {
            prepTestDataInstances( sf, ftMap, instanceList, idGen );
        }

        if (showInstances) {
            SRLDataPrepUtils.dumpInstances(instanceList);
        }
        
        if (svmFile != null) {
            SRLDataPrepUtils.saveSVMFile(svmFile, instanceList, csEncoding);
        }

        _lm.info("# skipped:" + skipped);
        _lm.info("# of instances: " + instanceList.size());
        _lm.info("finished prepSVMTestingData");
        
        return instanceList;
    }

    /**
     * Splits one instance list with the given test fraction and random seed; element 0 of the
     * result goes to trainFile and element 1 to testFile.
     */
    public void prepareCrossvalidationDataSets( List<DataInstance> instanceList, 
                                                double testFrac,
                                                long seed,
                                                String trainFile, 
                                                String testFile )
        throws IOException 
    {
        DataSet dataSet = new DataSet(instanceList);

        CrossValidationFilter filter = new CrossValidationFilter(dataSet, testFrac, seed);

        DataSet[] dataSets = filter.filter();

        List<DataInstance> trInstanceList = dataSets[0].getInstanceList();

        SRLDataPrepUtils.saveSVMFile(trainFile, trInstanceList, csEncoding);

        List<DataInstance> testInstanceList = dataSets[1].getInstanceList();

        SRLDataPrepUtils.saveSVMFile(testFile, testInstanceList, csEncoding);
    }

    
    /**
     * Gives each distinct eligible frame element name a 1-based index in first-seen order. A
     * repeated name keeps its first index; for FEs seen as Agent, Theme, Agent the map is Agent=1,
     * Theme=2. Eligibility is checked per frame, so a name gets an index once it is eligible in
     * any one frame.
     */
    public static Map<String, Integer> prepClassLabelIdxMap( SentenceElementIterator stIter ) {
        Map<String, Integer> map = new HashMap<String, Integer>();
        String frameName, feName, feType;
        Element stElem, labelElem;
        List<?> labelElems;
        Iterator<?> it;
        int idx = 1;

        EligibleFramesRepository repository = EligibleFramesRepository.getInstance();
        
        Integer posIdx;
        
        while (stIter.hasNext()) {
            stElem = stIter.nextStElem();

            frameName = stElem.getAttributeValue("frame");

            labelElems = stElem.getChildren("label");

            for (it = labelElems.iterator(); it.hasNext();) {
                labelElem = (Element) it.next();
                feType = labelElem.getAttributeValue("feType");
                feName = labelElem.getAttributeValue("fe");

                if (!repository.isFrameElementEligible(frameName, feName, feType)) {
                    continue;
                }

                posIdx = map.get(feName);
                if (posIdx == null) {
                    map.put(feName, new Integer(idx++));
                }
            }
        }
        return map;
    }
    
    /**
     * Same scheme as prepClassLabelIdxMap, but over pasLabel argument names, leaving out names
     * that Utilities reports as excluded; for example ARG0, ARG1, ARG0 gives ARG0=1, ARG1=2.
     */
    public static Map<String, Integer> prepClassLabelIdxMapPB( SentenceElementIterator stIter ) {
        Map<String, Integer> map = new HashMap<String, Integer>();
        int idx = 1;

        Integer posIdx;
        
        while (stIter.hasNext()) {
            Element stElem = stIter.nextStElem();

            List<?> children = stElem.getChildren("pasLabel");
            for (Iterator<?> it=children.iterator();it.hasNext();) {
                Element plEl = (Element) it.next();
                String argName = plEl.getAttributeValue("argName");
                
                //skips the excluded arguments
                if (Utilities.isArgNameExcluded(argName)) {
                    continue;
                }

                posIdx = map.get( argName );
                if (posIdx == null) {
                    map.put( argName, new Integer(idx++) );
                }
            }
        }
        return map;
    }

    /**
     * Groups eligible frames by predicate and returns, keyed by the sorted joined
     * frame names, the frame sets of predicates that occur in more than one frame.
     * 
     * @param stIter
     * @return
     */
    public static Map<String, List<String>> prepUniqFrameSetsMap( SentenceElementIterator stIter ) {
        Map<String, Set<String>> map = new HashMap<String, Set<String>>();
        
        String predicate, frameName;

        EligibleFramesRepository repository = EligibleFramesRepository.getInstance();
        
        while (stIter.hasNext()) {
            Element stElem = stIter.nextStElem();

            frameName = stElem.getAttributeValue("frame");
            if (!repository.isFrameEligible(frameName)) {
                continue;
            }

            // Only a trailing ".v" is removed, so "run.v" and "run" count as one predicate, while
            // "run.n" stays separate.
            predicate = stElem.getAttributeValue("lu").replaceFirst("\\.v$", "");
            
            Set<String> frameSet = map.get(predicate);
            if ( frameSet == null ) {
                frameSet = new HashSet<String>(1);
                map.put(predicate, frameSet);
            }
            
            // A set collects distinct frames, so repeated sentences of the same predicate and
            // frame add nothing.
            frameSet.add(frameName);
        }

        Map<String, List<String>> map2 = new HashMap<String, List<String>>(11);
        
        for (Map.Entry<String, Set<String>> entry : map.entrySet() ) {
            Set<String> frameSet = entry.getValue();
            
            // Predicates seen with a single frame need no disambiguation and are dropped.
            if ( frameSet.size() > 1 ) {
                List<String> list = new ArrayList<String>(frameSet);
                Collections.sort(list);

                // The key is the sorted frame names joined by "_", e.g. {Self_motion, Fleeing}
                // gives "Fleeing_Self_motion", so predicates with the same frame set share one
                // entry, and the first one stored wins.
                String key = GenUtils.join(list, "_");
                List<String> frameList = map2.get(key);
                if ( frameList == null ) {
                    map2.put(key, new ArrayList<String>(frameSet) );
                }
            }
        }
        
        return map2;
    }
    
    
    /**
     * Makes one instance per phrase with label 0 and class "N/A", as nothing is known about the
     * true role at test time. checkIntegrity runs after the features are added, so a bad feature
     * vector fails here and not at save time.
     */
    public void prepTestDataInstances( SentenceFeatures sf,
                                        LinkedHashMap<String, FeatureType> ftMap,
                                        List<DataInstance> instanceList,
                                        SimpleSequentialIDGenerator idGen ) throws Exception
    {
        List<PhraseFeatures> pfList = sf.getPhraseList();
        
        for (Iterator<?> iter = pfList.iterator(); iter.hasNext();) {
            PhraseFeatures pf = (PhraseFeatures) iter.next();
            DataInstance dataInstance = null;
            
            int instanceIdx = idGen.nextID();
            dataInstance = new DataInstance(0, "N/A", 10, String.valueOf(instanceIdx));
            
            SRLDataPrepUtils.addFeatures(sf, ftMap, pf, dataInstance, featuresRep);
            
            dataInstance.checkIntegrity();
            
            if ( xmlMapper != null ) {
                // The mapper gets nulls for frame, FE and argument because test phrases have no
                // annotation.
                xmlMapper.addInstanceToStream(null, null, null, sf, ftMap, pf, instanceIdx, "N/A");
            }
            
            instanceList.add(dataInstance);
        }
    }

    
    /**
     * Builds only positive multiclass instances, one for each eligible label whose span matches a
     * phrase; phrases with no label produce nothing.
     */
    public void prepDataInstances( String sentence,
                                    SentenceFeatures sf,                                    
                                    Element stElem, 
                                    LinkedHashMap<String, FeatureType> ftMap,
                                    Map<String, Integer> classLabelIdxMap,
                                    List<DataInstance> instanceList, 
                                    SimpleSequentialIDGenerator idGen ) 
    {
        List<?> labelElems = stElem.getChildren("label");

        String frame = stElem.getAttributeValue("frame");
        
        List<PhraseFeatures> pfList = sf.getPhraseList();

        Element labelElem;
        String feType, feName;
        int startIdx, endIdx;

        Iterator<?> iter;

        String constituent;
        Integer labelIdx;
        PhraseFeatures pf;
        DataInstance dataInstance;

        EligibleFramesRepository repository = EligibleFramesRepository.getInstance(); 
        
        for (iter = labelElems.iterator(); iter.hasNext();) {
            labelElem = (Element) iter.next();

            feType = labelElem.getAttributeValue("feType");
            feName = labelElem.getAttributeValue("fe");
            if (!repository.isFrameElementEligible(frame, feName, feType)) {
                continue;
            }

            startIdx = Integer.parseInt(labelElem.getAttributeValue("start"));
            endIdx = Integer.parseInt(labelElem.getAttributeValue("end"));

            // Here the end offset is inclusive: start 4, end 8 takes characters 4 to 8, five in
            // all.
            constituent = sentence.substring(startIdx, endIdx + 1);

            pf = SRLUtils.findPhraseFeaturesWithPartialMatch(constituent, pfList);

            if (pf == null) {
                _lm.warn("Skipping frame element <" + feName + "> sentence:" + sentence);
                skipped++;
                continue;
            }

            // The ID is taken before the label lookup, so a missing label index both throws and
            // uses up an ID.
            int instanceIdx = idGen.nextID();
            labelIdx = classLabelIdxMap.get(feName);
            if (labelIdx == null) {
                throw new RuntimeException("No labelIdx in classLabelIdxMap for frame element:" + feName);
            }

            dataInstance = new DataInstance(labelIdx.intValue(), feName, 10,
                    String.valueOf(instanceIdx));

            SRLDataPrepUtils.addFeatures(sf, ftMap, pf, dataInstance, featuresRep);

            instanceList.add(dataInstance);
        }
    }    

    
    /**
     * Returns at once for sentences whose frame is outside the group. Each instance's label comes
     * from the sentence's frame, not from the frame element, so every eligible label of one
     * sentence gets the same class: 1 with the frame name when the frame is positiveFrame,
     * otherwise -1 with "others".
     */
    public void prepDataInstancesOVA4WSD( String sentence,
                                           SentenceFeatures sf,                                    
                                           Element stElem, 
                                           LinkedHashMap<String, FeatureType> ftMap,
                                           List<DataInstance> instanceList, 
                                           SimpleSequentialIDGenerator idGen,
                                           Set<String> frameNameSet,
                                           String positiveFrame 
                                         )
         throws Exception
    {
        List<?> labelElems = stElem.getChildren("label");

        String frame = stElem.getAttributeValue("frame");

        if ( ! frameNameSet.contains(frame) ) {
            return;
        }
        
        List<PhraseFeatures> pfList = sf.getPhraseList();

        Element labelElem;
        String feType, fe;
        int startIdx, endIdx;

        Iterator<?> iter;

        String constituent;
        PhraseFeatures pf;
        DataInstance dataInstance;

        int labelIdx;
        String classLabel;
        
        EligibleFramesRepository repository = EligibleFramesRepository.getInstance(); 
        
        for (iter = labelElems.iterator(); iter.hasNext();) {
            labelElem = (Element) iter.next();

            feType = labelElem.getAttributeValue("feType");
            fe = labelElem.getAttributeValue("fe");
            
            if (!repository.isFrameElementEligible(frame, fe, feType)) {
                continue;
            }

            startIdx = Integer.parseInt(labelElem.getAttributeValue("start"));
            endIdx = Integer.parseInt(labelElem.getAttributeValue("end"));

            // Here the end offset is exclusive: start 4, end 8 takes characters 4 to 7, four in
            // all.
            constituent = sentence.substring(startIdx, endIdx);

            pf = SRLUtils.findPhraseFeaturesWithPartialMatch(constituent, pfList);

            if (pf == null) {
                _lm.warn("WSD: Skipping frame element <" + fe + "> sentence:" + sentence);
                skipped++;
                continue;
            }

            labelIdx = frame.equals(positiveFrame) ? 1 : -1;
            classLabel = frame.equals(positiveFrame) ? frame : "others";

            int instanceIdx = idGen.nextID();
            dataInstance = new DataInstance( labelIdx, classLabel, 10, String.valueOf(instanceIdx) );

            SRLDataPrepUtils.addFeatures(sf, ftMap, pf, dataInstance, featuresRep);

            instanceList.add(dataInstance);
    
            if ( xmlMapper != null ) {
                // the WSD mapper (SRLTrainManager) is built without a stream: add to its tree
                xmlMapper.addInstance(frame, fe, null, sf, ftMap, pf, instanceIdx, classLabel);
            }
        }
    }    

    
    /**
     * Builds one instance for every PAS label in the sentence whose span matches a phrase: 1 with
     * the argument name when the label's argument equals argName, otherwise -1 with "others".
     * Excluded argument names are not filtered here, so their spans show up as negatives.
     */
    public void prepDataInstances4OVAPB( String sentence,
                                          SentenceFeatures sf,                                    
                                          SentenceInfo si, 
                                          LinkedHashMap<String, FeatureType> ftMap,
                                          List<DataInstance> instanceList, 
                                          SimpleSequentialIDGenerator idGen,
                                          String argName
                                        )
         throws Exception
    {
        List<PhraseFeatures> pfList = sf.getPhraseList();

        int labelIdx;
        String classLabel;
        
        String constituent;
        PhraseFeatures pf;
        DataInstance dataInstance;

        for ( PASLabelInfo pli : si.getPasLabelList() ) {

            // PAS offsets are used as a start-inclusive, end-exclusive range over the sentence
            // text.
            constituent = sentence.substring(pli.getStartIdx(), pli.getEndIdx());

            //here, based on the type of parse tree, we must invoke exact or partial match
            int parseTreeType = PropBankUtils.getParseTreeType(si);
            
            // Type 1 trees are matched by constituent text; any other type is matched exactly on
            // the start and end offsets.
            if ( parseTreeType == 1 ) {
                pf = SRLUtils.findPhraseFeaturesWithPartialMatch(constituent, pfList);
            } else {
                pf = SRLUtils.findPhraseFeaturesExact(pli.getStartIdx(), pli.getEndIdx(), pfList);
            }

            if (pf == null) {
                _lm.warn("No match for '" + constituent + "' in the sentence:" + sentence +
                        "\nkey:" + GenUtils.prepKey(si));
                skipped++;
                continue;
            }

            labelIdx = pli.getArgName().equals(argName) ? 1 : -1;
            classLabel = pli.getArgName().equals(argName) ? argName : "others";

            int instanceIdx = idGen.nextID();
            dataInstance = new DataInstance( labelIdx, classLabel, 10, String.valueOf(instanceIdx) );

            SRLDataPrepUtils.addFeatures(sf, ftMap, pf, dataInstance, featuresRep);

            instanceList.add(dataInstance);
    
            if ( xmlMapper != null ) {
                //frame and fe both are not applicable in this context
                xmlMapper.addInstanceToStream(null, null, argName, sf, ftMap, pf, instanceIdx, classLabel);
            }
        }
    }    

    
    /**
     * One-versus-all instances for a single frame element: each eligible labeled span that matches
     * a phrase becomes 1 when its FE equals feName, otherwise -1 with "others". The span's end
     * offset is exclusive, as in the frame-disambiguation builder.
     */
    public void prepDataInstances4OVA( String sentence,
                                        SentenceFeatures sf,                                    
                                        Element stElem, 
                                        LinkedHashMap<String, FeatureType> ftMap,
                                        List<DataInstance> instanceList, 
                                        SimpleSequentialIDGenerator idGen,
                                        String feName )
         throws Exception
    {
        List<?> labelElems = stElem.getChildren("label");

        String frame = stElem.getAttributeValue("frame");
        
        List<PhraseFeatures> pfList = sf.getPhraseList();

        Element labelElem;
        String feType, fe;
        int startIdx, endIdx;

        Iterator<?> iter;

        String constituent;
        PhraseFeatures pf;
        DataInstance dataInstance;

        int labelIdx;
        String classLabel;
        
        EligibleFramesRepository repository = EligibleFramesRepository.getInstance(); 
        
        for (iter = labelElems.iterator(); iter.hasNext();) {
            labelElem = (Element) iter.next();

            feType = labelElem.getAttributeValue("feType");
            fe = labelElem.getAttributeValue("fe");
            
            if (!repository.isFrameElementEligible(frame, fe, feType)) {
                continue;
            }

            startIdx = Integer.parseInt(labelElem.getAttributeValue("start"));
            endIdx = Integer.parseInt(labelElem.getAttributeValue("end"));

            constituent = sentence.substring(startIdx, endIdx);

            pf = SRLUtils.findPhraseFeaturesWithPartialMatch(constituent, pfList);

            if (pf == null) {
                _lm.warn("Skipping frame element <" + feName + "> sentence:" + sentence);
                skipped++;
                continue;
            }

            labelIdx = fe.equals(feName) ? 1 : -1;
            classLabel = fe.equals(feName) ? feName : "others";

            int instanceIdx = idGen.nextID();
            dataInstance = new DataInstance( labelIdx, classLabel, 10, String.valueOf(instanceIdx) );

            SRLDataPrepUtils.addFeatures(sf, ftMap, pf, dataInstance, featuresRep);

            instanceList.add(dataInstance);
    
            if ( xmlMapper != null ) {
                xmlMapper.addInstanceToStream(frame, feName, null, sf, ftMap, pf, instanceIdx, classLabel);
            }
        }
    }    
    

    /**
     * Positives come from the labeled spans, and then every phrase that no eligible label matched
     * becomes a negative, so each phrase of the sentence ends up in the list at least once.
     */
    public void prepDataInstances4ArgIdentification( String sentence,
                                                     SentenceFeatures sf,                                     
                                                     Element stElem, 
                                                     LinkedHashMap<String, FeatureType> ftMap,
                                                     List<DataInstance> instanceList,
                                                     boolean useXuePalmerSet, 
                                                     SimpleSequentialIDGenerator idGen ) 
        throws Exception
    {
        List<?> labelElems = stElem.getChildren("label");

        String frame = stElem.getAttributeValue("frame");
        
        List<PhraseFeatures> pfList = sf.getPhraseList();

        Set<PhraseFeatures> argSet = new HashSet<PhraseFeatures>(7); 
        
        Element labelElem;
        String feType, feName;
        int startIdx, endIdx;

        Iterator<?> iter;

        String constituent;
        PhraseFeatures pf;
        DataInstance dataInstance;

        EligibleFramesRepository repository = EligibleFramesRepository.getInstance(); 
        
        for (iter = labelElems.iterator(); iter.hasNext();) {
            labelElem = (Element) iter.next();

            feType = labelElem.getAttributeValue("feType");
            feName = labelElem.getAttributeValue("fe");
            
            if (!repository.isFrameElementEligible(frame, feName, feType)) {
                continue;
            }

            startIdx = Integer.parseInt(labelElem.getAttributeValue("start"));
            endIdx = Integer.parseInt(labelElem.getAttributeValue("end"));

            // Inclusive end offset, as in prepDataInstances.
            constituent = sentence.substring(startIdx, endIdx + 1);

            pf = SRLUtils.findPhraseFeaturesWithPartialMatch(constituent, pfList);

            if (pf == null) {
                _lm.warn("Skipping frame element <" + feName + "> sentence:" + sentence);
                skipped++;
                continue;
            }

            // Records the matched phrase so the negative pass below leaves it out; two labels that
            // match the same phrase give two positive instances.
            argSet.add(pf);
            
            dataInstance = null;

            final int labelIdx = 1;
            final String classLabel = "ARG";
            
            int instanceIdx = idGen.nextID();

            // The first builder is keyed on the feature set name rather than the repository, and
            // that branch never passes instances to the XML mapper.
            if ( useXuePalmerSet ) {
                dataInstance = SRLDataPrepUtils.prepDataInstanceXuePalmer(
                                    labelIdx, classLabel, sf, ftMap, pf, instanceIdx, featureSetName );
            } else {
                dataInstance = SRLDataPrepUtils.prepDataInstance(labelIdx, classLabel, sf, ftMap, 
                                                             pf, instanceIdx, featuresRep);

                if ( xmlMapper != null ) {
                    xmlMapper.addInstanceToStream(frame, feName, null, sf, ftMap, pf, instanceIdx, classLabel);
                }
            }

            instanceList.add(dataInstance);
        }

        //now adds the unmatched ones as negative instance
        Iterator<PhraseFeatures> iter1 = pfList.iterator();
        // Membership uses PhraseFeatures equality, so a phrase counts as matched only if it equals
        // one found above.
        while ( iter1.hasNext() ) {
            pf = iter1.next();
            
            if ( ! argSet.contains(pf) ) {
                dataInstance = null;
                
                final int labelIdx = -1;
                final String classLabel = "NULL";

                int instanceIdx = idGen.nextID();
                if ( useXuePalmerSet ) {
                    dataInstance = SRLDataPrepUtils.prepDataInstanceXuePalmer(
                                        labelIdx, classLabel, sf, ftMap, pf, instanceIdx, featureSetName );
                } else {
                    dataInstance = SRLDataPrepUtils.prepDataInstance(labelIdx, classLabel, sf, 
                                                                  ftMap, pf, instanceIdx, featuresRep);

                    if ( xmlMapper != null ) {
                        xmlMapper.addInstanceToStream(frame, null, null, sf, ftMap, pf, instanceIdx, classLabel);
                    }
                }

                instanceList.add(dataInstance);
            }
        }
    }    

    public boolean isShowInstances() {
        return showInstances;
    }

    /**
     * Affects later calls to the training, argument-identification and test entry points.
     */
    public void setShowInstances(boolean showInstances) {
        this.showInstances = showInstances;
    }

    public DataInstance2XMLMapper getXmlMapper() {
        return xmlMapper;
    }

    /**
     * Set before an entry point runs so the builders pass each instance to the mapper; null turns
     * this off.
     */
    public void setXmlMapper(DataInstance2XMLMapper xmlMapper) {
        this.xmlMapper = xmlMapper;
    }

    public FeatureStatsMan getFsMan() {
        return fsMan;
    }

    /**
     * Replaces the manager that later calls use to build feature type maps.
     */
    public void setFsMan(FeatureStatsMan fsMan) {
        this.fsMan = fsMan;
    }
}
