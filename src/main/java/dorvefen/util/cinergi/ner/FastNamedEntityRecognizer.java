/*
 * Runs in-memory text through sentence splitting, whitespace tokenisation, POS tagging, chunking
 * and CRF entity tagging, and gathers the results into a FileInfo that holds one DocumentInfo.
 * initialize() must run before handleWithSBDInMem, because it creates the tagger, chunker, entity
 * tagger and sentence detector that the per-sentence loop uses. After tagging, the loop drops
 * entities that are one character long or whose text gets the POS tag IN or DT when tagged on its
 * own.
 */
package dorvefen.util.cinergi.ner;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.NEInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.common.index.TextInfo;
import dorvefen.nlp.sbt.SentenceBoundaryDetector;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.NERUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import opennlp.tools.chunker.ChunkerME;
import opennlp.tools.chunker.ChunkerModel;
import opennlp.tools.postag.POSModel;
import opennlp.tools.postag.POSTaggerME;

import org.jdom.Comment;

public class FastNamedEntityRecognizer
{
  private NERConfig config;
  private boolean verbose=false;
  CinergiStreamingNER nerTagger;
  POSTaggerME tagger;
  ChunkerME chunker;
  SentenceBoundaryDetector sbd;
  private boolean suppressChunkingUse = false;

  public FastNamedEntityRecognizer(NERConfig config) {
    this.config = config;
  }

  public boolean isVerbose()
  {
    return verbose;
  }

  public void setVerbose(boolean verbose)
  {
    this.verbose = verbose;
  }

  public void initialize() throws Exception {
    List<String> crfModelFiles;
    crfModelFiles = new ArrayList<String>(2);
    crfModelFiles.add(config.getKeywordCRFModelFile());

    InputStream pin=null, cin=null;

    // Verbose and chunking flags are passed before nerTagger.initialize(), so setVerbose only
    // reaches the entity tagger if it is called before this method.
    nerTagger = new CinergiStreamingNER(config);
    nerTagger.setVerbose(verbose);
    nerTagger.setSuppressChunkingUse(suppressChunkingUse);
    nerTagger.initialize();
    try {
      // Both OpenNLP models load from the classpath, and the finally block closes both streams
      // even when building a model throws.
      pin = this.getClass().getClassLoader().getResourceAsStream("opennlp/models/en-pos-maxent.bin");
      cin = this.getClass().getClassLoader().getResourceAsStream("opennlp/models/en-chunker.bin");
      POSModel model = new POSModel(pin);
      ChunkerModel chunkerModel = new ChunkerModel(cin);
      tagger = new POSTaggerME(model);
      chunker = new ChunkerME(chunkerModel);
    } finally {
      FileUtils.close(pin);
      FileUtils.close(cin);
    }

    // This local config shadows the NERConfig field for the rest of the method; the detector is
    // built from a default SentenceBoundaryDetector.Config.
    SentenceBoundaryDetector.Config config = new SentenceBoundaryDetector.Config();
    sbd = new SentenceBoundaryDetector(config,2, CharSetEncoding.UTF8);
  }

  public FileInfo handleWithSBDInMem(String inText) throws Exception {
    List<String> sentences = sbd.tagSentenceBoundariesStreaming(inText,false);

    // Each call builds a fresh FileInfo with a single document of index 1, so each input string
    // counts as one document.
    FileInfo fi = new FileInfo("","","");
    DocumentInfo di = new DocumentInfo( 1);
    fi.appendDocument(di);

    // Sentence indices start at 1 and number the sentences in the order the detector returns them.
    int sentIdx = 1;
    for (String sentence : sentences ) {
      // Normalising to whitespace-delimited tokens makes the split below give the token array that
      // the POS tags, chunk tags and IOB tags all index in parallel.
      sentence = NERUtils.toWSDelimTokenSentence(sentence);
      if (verbose) System.out.println("handleWithSBDInMem:: sentence:"+sentence);
      String [] toks = sentence.split("\\s+");

      if (verbose) System.out.println("handleWithSBDInMem:: starting POS tagging");
      String [] tags = tagger.tag(toks);
      if (verbose) System.out.println("handleWithSBDInMem:: starting chunking");
      String [] ctags = chunker.chunk(toks,tags);
      if (verbose) System.out.println("handleWithSBDInMem:: starting NER tagging");
      String [] iobTags = nerTagger.tagNamedEntities(toks,tags,ctags);
      if (verbose) System.out.println("handleWithSBDInMem:: finished NER tagging");
      // The token/tag pairs are also kept in Lisp notation as the sentence's second TextInfo.
      String pt = NERUtils.toLispNotation(toks,tags);

      SentenceInfo si = new SentenceInfo( di.getDocIdx(),sentIdx, new TextInfo(sentence,sentIdx),new TextInfo(pt,sentIdx));
      if (NERUtils.hasNamedEntities(iobTags)) {
        NERUtils.addNamedEntities2Sentence(si,iobTags);
      }
      // Entities to drop are gathered first and removed after the loop, so the entity list is not
      // changed while it is being iterated.
      if(si.hasNamedEntities()) {
        List<NEInfo> toBeRemovedList = new ArrayList<NEInfo>(si.getNeList().size());
        String sent = si.getText().getText();
        // A one-slot array is reused so each entity string, even a multiword one, is POS-tagged as
        // a single token.
        String [] tokArr = new String[1];
        for(NEInfo nei: si.getNeList()) {
          String entity = nei.extractNE(sent);
          //remove one letter entities
          if(entity.length() == 1) {
            toBeRemovedList.add(nei);
            System.out.println("removing NE: "+nei.toString());
            continue;
          }
          // drop entities that are a preposition or a determiner
          tokArr[0]=entity;
          String [] postTags = tagger.tag(tokArr);
          if (postTags[0].equals("IN") || postTags[0].equals("DT")) {
            toBeRemovedList.add(nei);
            System.out.println("removing NE: "+nei.toString());
          }
        }
        for(NEInfo nei: toBeRemovedList) si.removeNE(nei);
      }
      di.addSentenceInfo(si,di.getDocIdx());
      sentIdx++;
    }
    return fi;
  }

  public static void main(String [] args) throws Exception {
    NERConfig config = new NERConfig();
    config.setKeywordCRFModelFile("ner/cinergi/training.crf");
    FastNamedEntityRecognizer ner  = new FastNamedEntityRecognizer(config);
    ner.setVerbose( true);
    ner.initialize();

    String text = "Gas geochemistry of the Valles caldera region, New Mexico and comparisons with gases at Yellowstone, Long Valley and other geothermal systems";
    text = "The isotopic composition of the Shasta Valley springs indicates that water fell as precipitation at a higher elevation than any of the non-thermal springs .";
    // Only this last assignment to text reaches the recognizer; the two earlier ones are
    // overwritten.
    text = "Slightly thermal springs and non-thermal springs at Mount Shasta , California : Chemistry and recharge elevations";

    FileInfo fi = ner.handleWithSBDInMem( text);
    String outIdxXmlFile = "/tmp/test.xml";
    Comment comment = new Comment(GenUtils.prepCreatorComment( ner.getClass().getName()));
    fi.saveAsXML( outIdxXmlFile,comment, CharSetEncoding.UTF8);
    System.out.println( "saved "+outIdxXmlFile);
  }

}
