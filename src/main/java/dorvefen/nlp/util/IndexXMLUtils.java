/*
 * Interactive console tool that loads labeled sentences from an index XML file and phrase
 * instances from a map XML file, and cross-checks them. main reads commands and sends them to
 * handler methods. Parsed lists are cached in the shared data map under "index" and "instance", so
 * each file is parsed at most once per run. The commands depend on each other's output files:
 * "cache" writes serFile, which "check" reads; "check" writes ${home}/missing.xml, which "match"
 * reads. "pred" works separately: it edits an index file chosen by the user and can save it back.
 */
package dorvefen.nlp.util;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.HeadWordDeterminer;
import dorvefen.nlp.common.Node;
import dorvefen.nlp.common.ParseTreeManager;
import dorvefen.nlp.common.util.SRLUtils;
import dorvefen.nlp.fn.xml.EligibleFramesRepository;
import dorvefen.nlp.fn.xml.LabeledDataXMLManager;
import dorvefen.nlp.fn.xml.SentenceElementIterator;
import dorvefen.nlp.morph.ILemmanizer;
import dorvefen.nlp.types.PhraseFeatures;
import dorvefen.nlp.types.SentenceFeatures;
import dorvefen.nlp.util.cli.Question;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.MutableInt;
import dorvefen.util.NumberUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.jdom.Element;

public class IndexXMLUtils {
    /**
     * Created on first call to getLemmanizer and reused afterwards;
     * handleMultiplePredicateOccurences does not use this field and makes and shuts down its own
     * lemmanizer.
     */
    ILemmanizer lemmanizer;
    /**
     * Cache of parsed lists: "index" holds Sentence records from loadIdxSentences and "instance"
     * holds SentenceData records from loadDI2XMLMap, either filled by first use or replaced by
     * handleLabelAlignment from serFile.
     */
    Map<String, List<Serializable>> data = new HashMap<String, List<Serializable>>(7);
    String indexFile = FileUtils.adjustPath("${home}/dev/java/dorvefen/runs/common/finished_framenet_train_index.xml");
    String di2XMLMapFile = FileUtils.adjustPath("${home}/dev/java/dorvefen/runs/run1/training_di2xml_map.xml");
    /**
     * Written by handleCache as a two-element list and read back by handleLabelAlignment.
     */
    String serFile = FileUtils.adjustPath("${home}/dev/java/dorvefen/runs/common/data.ser");
    /**
     * Used only when opening the index file in handleMultiplePredicateOccurences.
     */
    CharSetEncoding csEncoding;
    public IndexXMLUtils(CharSetEncoding csEncoding) {
        super();
        this.csEncoding = csEncoding;
    }

    /**
     * Builds the lemmanizer on the first call only; later calls return the same instance until the
     * field is cleared.
     */
    public ILemmanizer getLemmanizer() throws Exception {
        if (lemmanizer == null) {
            lemmanizer = SRLUtils.prepLemmanizer();
        }
        return lemmanizer;
    }

    /**
     * Walks root/file/document/sentence in the index file, turning each sentence's text into a
     * Sentence and each label element into a Label. The label's start and end attributes are
     * substring bounds with end exclusive: with text "The quick fox", start=4 and end=9 give
     * "quick". Offsets that lie outside the text throw StringIndexOutOfBoundsException.
     */
    public List<Serializable> loadIdxSentences() throws Exception {
        Element root = GenUtils.loadXML(indexFile);
        List<Serializable> sentences = new ArrayList<Serializable>();
        // getChild returns only the first "file" element, so sentences under any later file
        // elements are not loaded.
        Element fileElem = root.getChild("file");
        List<?> docElems = fileElem.getChildren("document");
        Iterator<?> it = docElems.iterator();
        while (it.hasNext()) {
            Element docElem = (Element)it.next();
            List<?> sentElems = docElem.getChildren("sentence");
            Iterator<?> it2 = sentElems.iterator();
            while (it2.hasNext()) {
                Element sentElem =  (Element)it2.next();
                // The Sentence is added to the list before its labels, but labels are attached to
                // the same object, so the list entry ends up complete.
                Sentence s = new Sentence(sentElem.getChildTextTrim("text"));
                sentences.add(s);
                List<?> labelElems = sentElem.getChildren("label");
                Iterator<?> it3 = labelElems.iterator();
                while (it3.hasNext()) {
                    Element le = (Element)it3.next();
                    int startIdx = NumberUtils.getInt(le.getAttributeValue("start"));
                    int endIdx = NumberUtils.getInt(le.getAttributeValue("end"));
                    String fe = le.getAttributeValue("fe");
                    String l = s.sentence.substring(startIdx, endIdx);
                    Label label = new Label(l, fe, startIdx, endIdx);
                    s.addLabel(label);
                }
            }
        } // while
        System.out.format("Loaded %d Sentence records from index file: %s\n",
                new Integer(sentences.size()), indexFile);
        return sentences;
    }

    /**
     * For each sentence in a user-chosen index file whose parse tree holds more than one verb, and
     * where at least two of those verbs lemmatize to the predicate, prints the sentence and its
     * labels and asks which occurrence is meant. The answer is stored as a "place" attribute on
     * the sentence element, and the file can then be overwritten with the edited tree.
     */
    public void handleMultiplePredicateOccurences(BufferedReader console) throws Exception {
        // Kept outside the try block so the finally clause can shut it down even when reading or
        // parsing throws.
        ILemmanizer lemmanizer = null;
        try {

        String rootDir = "${home}/dev/java/dorvefen/runs/common";
        String[] idxFiles = {
                "orig_finished_doc_1_hand_index_1.xml",
                "orig_finished_framenet_train_index.xml"

        };
        Question mq = new Question("Select Index File", new String[] {idxFiles[0]},
                idxFiles, 1);
        mq.setDisplayType(1);
        String[] ans = mq.askUser(console);
        // The directory and the file name are joined before adjustPath, so the ${home} prefix is
        // resolved for the full path.
        String newIndexFile = rootDir + "/" + ans[0];
        newIndexFile = FileUtils.adjustPath(newIndexFile);
        System.out.println("IndexFile:" + newIndexFile);

        lemmanizer = SRLUtils.prepLemmanizer();
        LabeledDataXMLManager xmlMan = new LabeledDataXMLManager(newIndexFile, csEncoding);
        SentenceElementIterator stIter  = xmlMan.getIterator();
        while (stIter.hasNext()) {
            Element stElem = stIter.nextStElem();
            String predicate = stElem.getAttributeValue("lu");
            String sentence = stElem.getChildTextTrim("text");
            // Drops a trailing ".v" so the predicate can be compared with verb lemmas, e.g.
            // "run.v" becomes "run"; values without that suffix pass through unchanged.
            predicate = predicate.replaceFirst("\\.v$", "");
            String pt = stElem.getChildTextTrim("pt");
            Node root = ParseTreeManager.asParseTree(pt);
            List<Node> verbNodeList = new ArrayList<Node>();
            SRLUtils.findVerbs(root, verbNodeList);
            // A single verb needs no choice. A tree with no verbs falls through, but then yields
            // an empty occurrence list and is skipped at the next check.
            if (verbNodeList.size() == 1) {
                continue;
            }
            List<String> occurList = findPredicateOccurences(verbNodeList, predicate, lemmanizer);
            if (occurList.size() < 2) {
                continue;
            }
            String[] labels = getLabels(stElem, sentence);
            System.out.println(GenUtils.formatText(sentence, 110));
            for (int i = 0; i < labels.length; i++) {
                System.out.println("\t" + labels[i]);
            }
            // Every choice carries the same predicate text; only the number of entries, one per
            // matching verb, matters here.
            String[] posssibleAnswers = new String[occurList.size()];
            for (int i = 0; i < posssibleAnswers.length; i++) {
                posssibleAnswers[i] = predicate;
            }
            Question q = new Question("Select Occurence #:",
                    new String[] {"0"},
                    posssibleAnswers, 1);
            q.setDisplayType(4);
            String[] answers = q.askUser(console);
            int ocIdx = NumberUtils.getInt(answers[0]);
            // Answers 0 and 1 leave the element untouched; larger answers are reduced by one
            // before being stored, e.g. answer "3" sets place="2".
            if (ocIdx > 1) {
                ocIdx--;
                System.out.println("Occurence:" + ocIdx);
                stElem.setAttribute("place", String.valueOf(ocIdx));
            }
        } // while (stIter.hasNext())
        Question q = new Question("Do you want save changes?",
                "n",
                "y,n");
        String[] answers = q.askUser(console);
        if (answers[0].equalsIgnoreCase("y")) {
            // Overwrites the same file that was read, so the added place attributes replace the
            // earlier contents.
            GenUtils.saveXML(xmlMan.getRootElement(), newIndexFile);
            System.out.println("wrote abstract index XML file with predicate occurence idx info to " + newIndexFile);
        }
        } finally {
            if (lemmanizer != null) {
                lemmanizer.shutdown();
            }
        }
    }

    /**
     * Lowercases the predicate and each verb token, lemmatizes the token with the "V" tag and
     * keeps the lemma when it equals the predicate. Every entry therefore equals the predicate,
     * and the list size is the number of matching verbs.
     */
    protected List<String> findPredicateOccurences(List<Node> verbNodeList, String predicate,
            ILemmanizer lemmanizer) throws Exception {
        predicate = predicate.toLowerCase();
        List<String> matchList = new ArrayList<String>(1);
        Iterator<Node> it = verbNodeList.iterator();
        while (it.hasNext()) {
            Node vn = it.next();
            String verbLemma = SRLUtils.findLemma(vn.getToken().toLowerCase(), "V", lemmanizer);
            if (verbLemma.equals(predicate)) {
                matchList.add(verbLemma);
            }
        }
        return matchList;
    }

    /**
     * Builds one display string per label element, "text (fe)", taking the text from the given
     * sentence with the same end-exclusive offsets as loadIdxSentences. For example, start=4,
     * end=9 over "The quick fox" yields "quick (X)" when fe is X.
     */
    protected String[] getLabels(Element stElem, String sentence) {
        List<?> labelElems = stElem.getChildren("label");
        String[] labels = new String[labelElems.size()];
        int i = 0;
        Iterator<?> it3 = labelElems.iterator();
        while (it3.hasNext()) {
            Element le = (Element)it3.next();
            int startIdx = NumberUtils.getInt(le.getAttributeValue("start"));
            int endIdx = NumberUtils.getInt(le.getAttributeValue("end"));
            String fe = le.getAttributeValue("fe");
            String l = sentence.substring(startIdx, endIdx);
            labels[i++] = l + " (" + fe + ")";
        }
        return labels;
    }

    /**
     * Parses root/sentence/instance in the map file into SentenceData and Instance records. Only
     * ft elements named head, cw or one of the four names in neNames are kept; if a name repeats,
     * the later value overwrites the earlier. A missing head or cw leaves that Instance field
     * null.
     */
    public List<Serializable> loadDI2XMLMap() throws Exception {
        String [] neNames = {
                "time",
                "place",
                "percent",
                "disease"
        };
        Set<String> ftSet = new HashSet<String>();
        ftSet.add("head");
        ftSet.add("cw");
        for (int i = 0; i < neNames.length; i++) {
            ftSet.add(neNames[i]);
        }
        Element root = GenUtils.loadXML(di2XMLMapFile);
        List<Serializable> sentDatas = new ArrayList<Serializable>();
        List<?> sentElems = root.getChildren("sentence");
        Iterator<?> it = sentElems.iterator();
        while (it.hasNext()) {
            Element se = (Element)it.next();
            SentenceData sd = new SentenceData(se.getChildTextTrim("text"));
            sentDatas.add(sd);
            List<?> instElems = se.getChildren("instance");
            Iterator<?> it2 = instElems.iterator();
            while (it2.hasNext()) {
                Element ie = (Element)it2.next();
                Map<String, String> instMap = new HashMap<String, String>(17);
                List<?> ftElems = ie.getChildren("ft");
                Iterator<?> it3 = ftElems.iterator();
                while (it3.hasNext()) {
                    Element fte = (Element)it3.next();
                    String ftName = fte.getAttributeValue("name");
                    if (ftSet.contains(ftName)) {
                        instMap.put(ftName, fte.getTextTrim());
                    }
                }
                // Joins the names whose value is exactly "Y", in neNames order. For example,
                // place=Y, disease=Y and time=N give "place,disease". The result is an empty
                // string when none is "Y".
                String nes = "";
                for (int i = 0; i < neNames.length; i++) {
                    if (instMap.containsKey(neNames[i])) {
                        String value = instMap.get(neNames[i]);
                        if (value.equals("Y")) {
                            if (nes.length() > 0) {
                                nes += ",";
                            }
                            nes += neNames[i];
                        }
                    }
                }
                String phrase = ie.getChildTextTrim("phrase");
                String head = instMap.get("head");
                String cw = instMap.get("cw");
                Instance instance = new Instance(phrase, head, cw, nes);
                sd.addInstance(instance);
            } // while (it2.hasNext())
        } // while (it.hasNext())
        System.out.format("loaded %d SentenceData records\n", new Integer(sentDatas.size()));
        return sentDatas;
    }

    /**
     * Collects each SentenceData that has at least one instance with a non-empty NE list. The
     * break stops a sentence from being added twice, so the printed count is the number of such
     * sentences, not of instances. Any cmd other than "count" prints each collected sentence
     * instead.
     */
    protected void instancesWithNE(List<Serializable> sentDatas, String cmd)  {
        List<SentenceData> list = new ArrayList<SentenceData>();
        Iterator<Serializable> it = sentDatas.iterator();
        while (it.hasNext()) {
            SentenceData sd = (SentenceData)it.next();
            Iterator<Instance> it2 = sd.instances.iterator();
            while (it2.hasNext()) {
                Instance inst = it2.next();
                if (inst.nes != null && inst.nes.length() > 0) {
                    list.add(sd);
                    break;
                }
            }
        }
        if (cmd.equalsIgnoreCase("count")) {
            System.out.format("Instances with NE: %d\n", Integer.valueOf(list.size()));
        } else {
            // With filterNonNEs at its default false, each sentence prints all of its instances,
            // including those without NEs.
            for (SentenceData sd : list) {
                System.out.println(sd);
            }
        }
    }

    /**
     * Loads and caches the instance list on first use. Only a cmd starting with "show" acts;
     * action is passed on as the count-or-print choice, e.g. "di show-ne" from main counts by
     * default.
     */
    public void handleDICommands(String cmd, String action) throws Exception {
        List<Serializable> sentDatas = data.get("instance");
        if (sentDatas == null) {
            sentDatas = loadDI2XMLMap();
            data.put("instance", sentDatas);
        }
        if (cmd.matches("^show.*")) {
            instancesWithNE(sentDatas, action);
        }
    }

    /**
     * Reads lines in a loop until q, quit or exit and treats each line as a regular expression.
     * Every cached Sentence whose text contains a match is printed with its labels. An invalid
     * pattern throws PatternSyntaxException, which propagates out of this method.
     */
    public void handleIdxCommands(BufferedReader console) throws Exception {
        List<Serializable> sentences = data.get("index");
        if (sentences == null) {
            sentences = loadIdxSentences();
            data.put("index", sentences);
        }
        String ans;
        while (true) {
            System.out.print("index:finder>>");
            ans = console.readLine();
            if (ans.matches("q(uit)?|exit")) {
                break;
            }
            // The trimmed line is used as the pattern, while the quit check above runs on the
            // untrimmed line.
            Pattern p = Pattern.compile(ans.trim());
            Iterator<Serializable> it = sentences.iterator();
            while (it.hasNext()) {
                Sentence st = (Sentence)it.next();
                if (p.matcher(st.sentence).find()) {
                    System.out.println(st);
                }
            }
        } // while
    }

    /**
     * Loads both lists if they are not cached yet and writes them with XStream as a two-element
     * list. The order is fixed because handleLabelAlignment reads index 0 as the Sentence list and
     * index 1 as the SentenceData list.
     */
    public void handleCache() throws Exception {
        List<Serializable> sentences = data.get("index");
        if (sentences == null) {
            sentences = loadIdxSentences();
            data.put("index", sentences);
        }
        List<Serializable> sentDatas = data.get("instance");
        if (sentDatas == null) {
            sentDatas = loadDI2XMLMap();
            data.put("instance", sentDatas);
        }
        List<List<Serializable>> objects = new ArrayList<List<Serializable>>(2);
        objects.add(sentences);
        objects.add(sentDatas);
        GenUtils.serializeWithXStream(objects, serFile);
    }

    /**
     * Restores both lists from serFile and indexes every label two ways: by its text with spaces
     * removed in labelMap, and by its first whitespace-separated token in headRepMap. Each
     * instance phrase is then looked up to mark labels as seen. Every label key that stays unseen
     * becomes a single-label Sentence in missingList, which is written to ${home}/missing.xml for
     * tryMatchingMissingLabels.
     */
    public void handleLabelAlignment() throws Exception {
        // Path adjustment runs again here on the value already adjusted at construction.
        serFile = FileUtils.adjustPath(serFile);
        List<List<Serializable>> objects = (List<List<Serializable>>)GenUtils.deserializeViaXStream(serFile);
        data.put("index", objects.get(0));
        data.put("instance", objects.get(1));
        List<Serializable> sentences = objects.get(0);
        List<Serializable> sentDatas = objects.get(1);
        System.out.println("Deserialized.");

        // Selects between first-token fuzzy lookup through SameHeadRep and exact lookup of the
        // space-free phrase among the labelMap keys.
        boolean useHead = true;
        Map<String, SameHeadRep> headRepMap = new HashMap<String, SameHeadRep>();
        Map<String, Sentence> labelMap = new HashMap<String, Sentence>();
        Iterator<?> it = sentences.iterator();
        while (it.hasNext()) {
            Sentence st = (Sentence)it.next();
            Iterator<Label> it2 = st.labels.iterator();
            while (it2.hasNext()) {
                Label label = it2.next();
                String noSpace =  StringUtils.removeSpaces(label.label);
                // Labels with the same space-free text map to one key, and a later sentence
                // replaces the earlier one, so each distinct text is checked once.
                labelMap.put(noSpace, st);
                String[] toks = label.label.split("\\s+");
                SameHeadRep shr = headRepMap.get(toks[0]);
                if (shr == null) {
                    shr = new SameHeadRep(toks[0]);
                    headRepMap.put(shr.head, shr);
                }
                shr.add(st.sentence, label);
            }
        }
        Map<String, String> seenMap = new HashMap<String, String>();
        List<Sentence> missingList = new ArrayList<Sentence>();
        it = sentDatas.iterator();
        while (it.hasNext()) {
            SentenceData sd = (SentenceData)it.next();
            Iterator<Instance> it2 = sd.instances.iterator();
            while (it2.hasNext()) {
                Instance inst = it2.next();
                String noSpace =  StringUtils.removeSpaces(inst.phrase);
                if (useHead) {
                    String[] toks = inst.phrase.split("\\s+");
                    SameHeadRep shr = headRepMap.get(toks[0]);
                    if (shr != null) {
                        // find returns a new single-label Sentence or null; only whether it is
                        // non-null is used here.
                        Sentence ms = shr.find(inst.phrase);
                        if (ms != null) {
                            seenMap.put(noSpace, inst.phrase);
                        }
                    }

                } else {
                    if (labelMap.containsKey(noSpace)) {
                        seenMap.put(noSpace, inst.phrase);
                    }
                }
            }
        }
        Iterator<Map.Entry<String, Sentence>> it3 = labelMap.entrySet().iterator();
        while (it3.hasNext()) {
            Map.Entry<String, Sentence> entry = it3.next();
            String key = entry.getKey();
            Sentence st = entry.getValue();
            if (!seenMap.containsKey(key)) {
                // Each missing label gets its own Sentence holding just that label, which
                // matchFeatures later asserts.
                Sentence newSt = new Sentence(st.sentence);
                Label label = st.findLabel(key);
                newSt.addLabel(label);
                missingList.add(newSt);
            }
        }
        int missing = labelMap.size() - seenMap.size();
        System.out.format("Labels accounted for:%d Missing:%d Total:%d\n",
                new Integer(seenMap.size()), new Integer(missing), new Integer(labelMap.size()));
        String missingFile = FileUtils.adjustPath("${home}/missing.xml");
        GenUtils.serializeWithXStream(missingList, missingFile);

    }

    /**
     * Groups the missing labels from ${home}/missing.xml by sentence text and prints the largest
     * group size. It loads the labeled phrase features and keys them by sentence ID, then walks
     * the index file. Each sentence that has missing labels and matching features is passed to
     * matchFeatures, which updates the shared skipped and matched counters.
     */
    public void tryMatchingMissingLabels() throws Exception {
        HeadWordDeterminer hwd = new HeadWordDeterminer();
        hwd.initialize();

        String missingFile = "${home}/missing.xml";
        List<Serializable> missingList = (List<Serializable>)GenUtils.deserializeViaXStream(
            FileUtils.adjustPath(missingFile));
        Map<String, List<Sentence>> missingMap = new HashMap<String, List<Sentence>>();
        Iterator<?> it = missingList.iterator();
        while (it.hasNext()) {
            Sentence st = (Sentence)it.next();
            List<Sentence> stList = missingMap.get(st.sentence);
            if (stList == null) {
                stList = new ArrayList<Sentence>(1);
                missingMap.put(st.sentence, stList);
            }
            stList.add(st);
        }
        // Stays Integer.MIN_VALUE, and is printed as such, when the missing list is empty.
        int maxStListSize = Integer.MIN_VALUE;
        Iterator<List<Sentence>> it2 = missingMap.values().iterator();
        while (it2.hasNext()) {
            List<Sentence> stList = it2.next();
            if (stList.size() > maxStListSize) {
                maxStListSize = stList.size();
            }
        }
        System.out.println("MaxStListSize: " + maxStListSize);

        String svmSRLInfoXMLFile = "${home}/dev/java/dorvefen/conf/srl/svm_ova_srl_info.xml";
        svmSRLInfoXMLFile = FileUtils.adjustPath(svmSRLInfoXMLFile);
        // initializes the shared repository used later by matchFeatures
        EligibleFramesRepository.getInstance(svmSRLInfoXMLFile);
        String srlSerFile = "${home}/dev/java/dorvefen/runs/run1/srl_labeled_phrases.ser";
        List<SentenceFeatures> sfList = (List<SentenceFeatures>)GenUtils.deserialize(
            FileUtils.adjustPath(srlSerFile));
        Map<String, SentenceFeatures> sfIdMap = SRLDataPrepUtils.createSentenceFeatureIDMap(sfList,
            null);
        Element rootElem = GenUtils.loadXML(indexFile);
        SentenceElementIterator stIter = new SentenceElementIterator(rootElem);
        // Mutable so matchFeatures can add to the same totals across calls.
        MutableInt skipped = new MutableInt(0);
        MutableInt matched = new MutableInt(0);
        int foundStCount = 0, totCount = 0;
        while (stIter.hasNext()) {
            Element stElem = stIter.nextStElem();
            totCount++;
            String sentence = stElem.getChildTextTrim("text");
            List<Sentence> stList = missingMap.get(sentence);
            // Counts sentences with no entry in the missing list and skips them.
            if (stList == null) {
                foundStCount++;
                continue;
            }
            String key = GenUtils.prepKey(stIter);
            SentenceFeatures sf = sfIdMap.get(key);
            // Sentences with missing labels but no feature record are skipped without adding to
            // any counter.
            if (sf == null) {
                continue;
            }
            matchFeatures(sentence, sf, stElem, stList, skipped, matched, hwd);
        } // while (stIter.hasNext())
        System.out.println("# skipped: " + skipped.getValue() +
                " # matched: " + matched.getValue());
        System.out.println("foundStCount: " + foundStCount + " totCount:" + totCount);
    }

    /**
     * Keys this sentence's missing labels by their exact text, spaces included, and scans the
     * sentence element's label elements. Labels whose frame element is not eligible for the frame,
     * or whose offset text is not among the missing labels, are skipped. Each remaining
     * constituent is partially matched against the phrase features and counted as matched or
     * skipped.
     */
    protected void matchFeatures(String sentence, SentenceFeatures sf, Element stElem,
            List<Sentence> stList, MutableInt skipped, MutableInt matched, HeadWordDeterminer hwd)
    throws Exception {
        Map<String, Sentence> labelMap = new HashMap<String, Sentence>();
        Iterator<Sentence> it2 = stList.iterator();
        while (it2.hasNext()) {
            Sentence st = it2.next();
            // Holds because handleLabelAlignment builds each missing Sentence with exactly one
            // label.
            Assertion.assertTrue(st.labels.size() == 1);
            Label l = st.labels.get(0);
            labelMap.put(l.label, st);
        }
        List<?> labelElems = stElem.getChildren("label");
        String frame = stElem.getAttributeValue("frame");
        List<PhraseFeatures> pfList = sf.getPhraseList();
        EligibleFramesRepository repository = EligibleFramesRepository.getInstance();
        Iterator<?> iter = labelElems.iterator();
        while (iter.hasNext()) {
            Element labelElem = (Element)iter.next();
            String feType = labelElem.getAttributeValue("feType");
            String fe = labelElem.getAttributeValue("fe");
            if (!repository.isFrameElementEligible(frame, fe, feType)) {
                continue;
            }
            // Integer.parseInt throws NumberFormatException on a missing or non-numeric attribute,
            // ending the whole run.
            int startIdx = Integer.parseInt(labelElem.getAttributeValue("start"));
            int endIdx = Integer.parseInt(labelElem.getAttributeValue("end"));
            String constituent = sentence.substring(startIdx, endIdx);
            if (!labelMap.containsKey(constituent)) {
                continue;
            }
            PhraseFeatures pf = SRLUtils.findPhraseFeaturesWithPartialMatch(
                constituent, pfList);
            // Fixed to true, so diagnostics print for both skipped and matched constituents.
            boolean showMatchedOnes = true;
            if (pf == null) {
                if (showMatchedOnes) {
                    System.out.println("Skipping frame element <" + fe +
                            "> sentence:" + sentence + "\nC:" + constituent);
                    System.out.println("Phrase Features\n-----------");
                    // Prints every phrase of the sentence so the failed constituent can be
                    // compared by eye.
                    Iterator<PhraseFeatures> it = pfList.iterator();
                    while (it.hasNext()) {
                        PhraseFeatures phf = it.next();
                        System.out.println(phf);
                    }
                    System.out.println("--------------");
                }
                skipped.incr();
                continue;
            }
            if (showMatchedOnes) {
                System.out.println("frame element <" + fe + "> sentence:" + sentence
                        + "\nC:" + constituent + "\nP:" + pf.getPhrase());
                System.out.println("----------------");
            }
            matched.incr();
        } // while (iter.hasNext())
    }

    /**
     * Groups labels whose text starts with the same token, merging those from one sentence text
     * into a single Sentence. find checks the sentences in HashMap order and returns the first
     * fuzzy match as a new Sentence holding only that label, leaving the stored entries unchanged.
     */
    static class SameHeadRep {
        Map<String, Sentence> sentenceMap = new HashMap<String, IndexXMLUtils.Sentence>(7);
        String head;
        public SameHeadRep(String head) {
            super();
            this.head = head;
        }
        public void add(String sentence, Label label) {
            Sentence st = sentenceMap.get(sentence);
            if (st == null) {
                st = new Sentence(sentence);
                sentenceMap.put(sentence, st);
            }
            st.addLabel(label);
        }
        public Sentence find(String phrase) {
            Iterator<Sentence> it = sentenceMap.values().iterator();
            while (it.hasNext()) {
                Sentence st = it.next();
                Label label = st.findFuzzy(phrase);
                if (label != null) {
                    Sentence newSt = new Sentence(st.sentence);
                    newSt.addLabel(label);
                    return newSt;
                }
            }
            return null;
        }
    }
    /**
     * Sentence text with its labels; serialized by XStream in the cache and missing files.
     */
    static class Sentence implements Serializable {
        private static final long serialVersionUID = 1L;
        String sentence;

        List<Label> labels = new ArrayList<IndexXMLUtils.Label>(2);

        public Sentence(String sentence) {
            super();
            this.sentence = sentence;
        }

        public void addLabel(Label label) {
            labels.add(label);
        }

        /**
         * Compares against each label's text with spaces removed and returns the first equal
         * label, or null.
         */
        public Label findLabel(String noSpace) {
            Iterator<Label> it = labels.iterator();
            while (it.hasNext()) {
                Label label = it.next();
                String nsp = StringUtils.removeSpaces(label.label);
                if (noSpace.equals(nsp)) {
                    return label;
                }
            }
            return null;
        }

        /**
         * Removes spaces from both sides before calling fuzzyMatch and returns the first label
         * that matches, or null.
         */
        public Label findFuzzy(String phrase) {
            phrase = StringUtils.removeSpaces(phrase);
            Iterator<Label> it = labels.iterator();
            while (it.hasNext()) {
                Label label = it.next();
                String labelStr = StringUtils.removeSpaces(label.label);
                if (StringUtils.fuzzyMatch(phrase, labelStr)) {
                    return label;
                }
            }
            return null;
        }
        @Override
        public String toString() {
            StringBuffer buf = new StringBuffer();
            // Prints as "[ S:text", then one Label line per label, then "]".
            buf.append("[ S:").append(sentence).append('\n');
            Iterator<Label> it = labels.iterator();
            while (it.hasNext()) {
                Label label = it.next();
                buf.append(label.toString()).append('\n');
            }
            buf.append(']');
            return buf.toString();
        }

    }
    /**
     * Label text with its frame element and end-exclusive character offsets into the sentence;
     * prints as, e.g., "L:quick (4,9) fe:X".
     */
    static class Label implements Serializable {
        private static final long serialVersionUID = 1L;
        String label;
        String fe;
        int startIdx, endIdx;


        public Label(String label, String fe, int startIdx, int endIdx) {
            super();
            this.label = label;
            this.fe = fe;
            this.startIdx = startIdx;
            this.endIdx = endIdx;
        }
        @Override
        public String toString() {
            StringBuffer buf = new StringBuffer();
            buf.append("L:");

            buf.append(label).append(" (");
            buf.append(startIdx).append(',').append(endIdx);
            buf.append(") fe:").append(fe);

            return buf.toString();
        }
    }

    static class SentenceData implements Serializable {
        private static final long serialVersionUID = 1L;

        String sentence;

        /**
         * When true, toString prints only instances with a non-empty NE list.
         */
        boolean filterNonNEs = false;
        List<Instance> instances = new ArrayList<Instance>(2);

        public SentenceData(String sentence) {
            super();
            this.sentence = sentence;
        }

        public void addInstance(Instance inst) {
            instances.add(inst);
        }

        @Override
        public String toString() {
            StringBuffer buf = new StringBuffer();
            buf.append("SD: ").append(sentence);
            Iterator<Instance> it = instances.iterator();
            while (it.hasNext()) {
                Instance inst = it.next();
                if (filterNonNEs) {
                    if (inst.nes != null && inst.nes.length() > 0) {
                        buf.append(inst).append('\n');
                    }
                } else {
                    buf.append(inst).append('\n');
                }
            }
            return buf.toString();
        }

    }

    static class Instance implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * nes is a comma-separated list of NE names flagged "Y", or empty; head and cw may be
         * null.
         */
        String phrase, head, cw, nes;

        public Instance(String phrase, String head, String cw, String nes) {
            super();
            this.phrase = phrase;
            this.head = head;
            this.cw = cw;
            this.nes = nes;
        }

        @Override
        public String toString() {
            StringBuffer buf = new StringBuffer();
            buf.append("I: '").append(phrase).append("' head:");
            buf.append(head).append(" cw:").append(cw);
            buf.append(" nes:").append(nes);
            return buf.toString();
        }

    }

    /**
     * Help text printed by main for "help" or "?".
     */
    public static void usage() {
        System.out.println("Usage: index_xml_utils");
        System.out.println(" Available commands: di, idx, check, match, quit, exit, help");
        System.out.println("   di show-ne");
        System.out.println("   idx - interactively filter and display sentences and labels from index XML file");
        System.out.println("   check - show how many of the semantic labels end up in the training data");
        System.out.println("   match -");

    }

    /**
     * Reads commands until q, quit or exit. The first token selects the handler by whole-string
     * regex match: "cache"; "che" or "check"; "idx"; anything starting with "di"; "ma" or "match";
     * "pred" or "predicates". Unrecognized tokens are ignored, and any exception from a handler
     * ends the program.
     */
    public static void main(String[] args) throws Exception {
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));

        // The encoding is used only when an index file is opened for predicate editing.
        IndexXMLUtils u = new IndexXMLUtils(CharSetEncoding.LATIN1);
        while (true) {
            System.out.print(">>");
            String ans = console.readLine();
            if (ans.matches("help|\\?")) {
               usage();
            } else if (ans.matches("q(uit)?|exit")) {
                break;
            } else {
                String[] toks = ans.split("\\s+");
                if (toks.length == 0) {
                    continue;
                }
                if (toks[0].matches("cache")) {
                   u.handleCache();
                } else if (toks[0].matches("^che(ck)?")) {
                    u.handleLabelAlignment();
                } else if (toks[0].matches("idx")) {
                    u.handleIdxCommands(console);
                } else if (toks[0].matches("^di.*")) {
                    // The third token picks the action, defaulting to "count"; "di" with no second
                    // token does nothing.
                    String action = toks.length > 2 ? toks[2] : "count";
                    if (toks.length > 1) {
                        u.handleDICommands(toks[1], action);
                    }
                } else if (toks[0].matches("^ma(tch)?")) {
                    u.tryMatchingMissingLabels();
                } else if (toks[0].matches("^pred(icates)?")) {
                    u.handleMultiplePredicateOccurences(console);
                }
            }
        }
    }
}
