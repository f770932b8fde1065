/*
 * Tags plain text with a serialized CRF from the cc.mallet packages, one input line per instance,
 * and can attach a confidence score to each predicted entity span. The constructor loads the model
 * from disk or the classpath, optionally builds a constrained forward-backward confidence
 * estimator over it, and keeps the model's input pipe; initialize passes the option map and config
 * to that pipe's first stage once. tagNamedEntities decodes each line and checks that tags and
 * whitespace tokens line up. With an estimator present, it uses extractSegments to find B/I spans
 * and appends each span's confidence to its tags. tagAsIOB and saveAsIOB render and write the
 * result.
 */
package dorvefen.util.nif.ner;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import cc.mallet.fst.CRF;
import cc.mallet.fst.Segment;
import cc.mallet.fst.SumLatticeDefault;
import cc.mallet.fst.confidence.ConstrainedForwardBackwardConfidenceEstimator;
import cc.mallet.fst.confidence.TransducerConfidenceEstimator;
import cc.mallet.pipe.Pipe;
import cc.mallet.pipe.SerialPipes;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;
import cc.mallet.types.Sequence;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NIFCRFNERTagger2 {

	protected CRF crf;

	protected Pipe pipe;
	
	protected Map<String,Boolean> optionMap;
	
	protected CharSetEncoding csEncoding;
	
	protected boolean initialized =false;
	
	protected NERConfig config;

	private boolean verbose = false;
	
	private TransducerConfidenceEstimator confidenceEstimator;

	public NIFCRFNERTagger2(String crfModelSerFile, Map<String,Boolean> optionMap, CharSetEncoding csEncoding, NERConfig config) throws Exception {
		// Confidence estimation is off with this constructor.
		this(crfModelSerFile, optionMap, csEncoding, config, false);			
	}
	
	public NIFCRFNERTagger2(String crfModelSerFile, Map<String,Boolean> optionMap, CharSetEncoding csEncoding, NERConfig config, boolean estimateConfidence) throws Exception {
		this.csEncoding = csEncoding;
		this.config = config;
		crfModelSerFile = FileUtils.adjustPath(crfModelSerFile);
		System.out.println("crfModelSerFile:"+crfModelSerFile);
		try {			
			if(new File(crfModelSerFile).isFile())
				crf = (CRF) GenUtils.deserialize(crfModelSerFile);
			else {
				InputStream in = NIFCRFNERTagger.class.getClassLoader().
				    getResourceAsStream(crfModelSerFile);
				crf = (CRF) GenUtils.deserialize(in);
			}
		} catch (ClassNotFoundException cnfe) {
			System.out.println(cnfe);						
		}
		// The estimator is only built on request; tagNamedEntities scores spans only when it is
		// not null.
		if(estimateConfidence)
			confidenceEstimator = new ConstrainedForwardBackwardConfidenceEstimator(crf);
		
		pipe = crf.getInputPipe();
		this.optionMap = optionMap;
	}

	/**
	 * Same once-only setup as NIFCRFNERTagger.initialize, but the pipe's first stage must be an
	 * Input2TokenSequence2 or the cast fails.
	 */
	public void initialize() {
		if(optionMap != null && !initialized) {
			SerialPipes sp = (SerialPipes)pipe;
			Input2TokenSequence2 i2tSeq = (Input2TokenSequence2)sp.getPipe(0);
			i2tSeq.setOptionMap(optionMap, config);
			initialized = true;
		}	
	}
	
	public List<String[][]> tagNamedEntities(String text) throws IOException {
		initialize();
		InstanceList instanceList = new InstanceList(pipe);
		List<String[][]> resultList = new ArrayList<>(instanceList.size());		
		// Each instance the LineIterator produces from the text is run through the model's pipe as
		// addThruPipe adds it.
		LineIterator lineIterator = 
			new LineIterator(new BufferedReader(new StringReader(text)), false);
		instanceList.addThruPipe(lineIterator);
		if(verbose)
		  System.out.println("#of instances: "+instanceList.size());
		
		int idx = 0;
		for(int k=0;k<instanceList.size();k++) {		
			Instance instance = instanceList.get(k);
			if(verbose)
			  System.out.println("Tagging instance "+idx);					
			Sequence input = (Sequence)instance.getData();
			// transduce returns the best label sequence for the line; its elements are used as
			// label strings, as the cast below requires.
			Sequence predictedOut = crf.transduce(input);
			String[][] tokTagArr = new String[2][];
			tokTagArr[0] = instance.getSource().toString().split("\\s+");
			tokTagArr[1] = new String[tokTagArr[0].length];
			if(tokTagArr[0].length>0) {
			  int outSize = predictedOut.size();
			  // Unlike NIFCRFNERTagger, a tag count that differs from the token count stops
			  // tagging with an exception, so afterwards every tag slot is filled.
			  if(outSize != tokTagArr[0].length) {
				  throw new RuntimeException("Not supposed to happen!");				  
			  }
			  for(int i=0;i<predictedOut.size();i++)
				  tokTagArr[1][i] = (String) predictedOut.get(i);							
			}
			resultList.add(tokTagArr);
			if(confidenceEstimator != null) {
				// append the segment confidence to each tag of a named entity span
				SumLatticeDefault lattice = new SumLatticeDefault(confidenceEstimator.getTransducer(), input);
				List<Segment> segments = extractSegments(input, predictedOut);				
				for(Segment segment : segments) {
					double confidence = confidenceEstimator.estimateConfidenceFor(segment, lattice);
					// Both ends are inclusive, so a segment from 2 to 3 changes tags 2 and 3, e.g.
					// B-PER becomes B-PER[0.87].
					for(int i=segment.getStart();i<=segment.getEnd();i++)
						tokTagArr[1][i] = tokTagArr[1][i]+"["+confidence+"]";
				}
			}		    	
			idx++;
		}
		
		return resultList;
	}
	
	/**
	 * Scans the tags once and returns spans with inclusive start and end indexes. A tag starting
	 * with B opens a span, first closing any open one at the previous index; a tag starting with O
	 * closes an open span; any other tag, such as I-PER, extends an open span and is passed over
	 * otherwise. For B-PER I-PER O B-LOC B-ORG the spans are 0 to 1, 3 to 3 and 4 to 4, the last
	 * one closed after the loop.
	 */
	static List<Segment> extractSegments(Sequence input, Sequence predictedOut) {
		int outSize = predictedOut.size();
		List<Segment> segments = new ArrayList<>(5);
		boolean inSpan = false;
		String neType = null;
		int startIdx = -1, endIdx = -1;
		for(int i=0;i<outSize;i++) {
			String outTag = (String)predictedOut.get(i);
			if(outTag.startsWith("B")) {
				// Takes the type after the two-character prefix, so B-PER gives PER; tags are
				// expected in the form B- plus a type.
				neType = outTag.substring(2);
				if(inSpan) {
					endIdx = i-1;
					Segment segment = new Segment(input, predictedOut, 
							predictedOut, startIdx, endIdx, "B-"+neType, 
							"I-"+neType);
					segments.add(segment);
					startIdx = i;
					endIdx = i;				
				} else {
					startIdx = i;
					endIdx = i;
				}	
				inSpan = true;
			} else if(outTag.startsWith("O")) {
				if(inSpan) {
					endIdx = i-1;
					Segment segment = new Segment(input, predictedOut, 
							predictedOut, startIdx, endIdx, "B-"+neType, 
							"I-"+neType);
					segments.add(segment);	
					startIdx = -1;
					inSpan = false;
				}
			}
		}
		// close a span that runs to the end of the sequence
		if(inSpan) {
			endIdx = outSize-1;
			Segment segment = new Segment(input, predictedOut, 
					predictedOut, startIdx, endIdx, "B-"+neType, 
					"I-"+neType);
			segments.add(segment);
		}
		return segments;		
	}
	
	public String tagAsIOB(String text) throws IOException {		
		List<String[][]> results = tagNamedEntities(text);
		StringBuilder buf = new StringBuilder(2 * text.length());
		Iterator<String[][]> iter = results.iterator();
		while(iter.hasNext()) {
			String[][] tokTagArr = iter.next();
			for(int i=0;i<tokTagArr[0].length;i++) {			
				buf.append(tokTagArr[0][i]).append('|');
				String s = tokTagArr[1][i];
				// No null check is needed because every tag slot is filled; a tag of "0" is
				// written as "O", and a tag with a confidence suffix is written as it is.
				if(s.equals("0"))
					s = "O";
				buf.append(s).append(' ');				
			}
			// Always true since the array has two rows, so each line ends with a newline.
			if(tokTagArr.length > 0)
				buf.append('\n');
		}
		return buf.toString();        
	}
	
	
	
	/**
	 * Writes tagAsIOB output in the tagger's encoding; FileUtils.close runs in finally, with out
	 * still null if opening the writer threw.
	 */
	public void saveAsIOB(String taggedText, File taggedFile) throws IOException {	
		BufferedWriter out = null;
 		try	{
 		  out = FileUtils.getBufferedWriter(taggedFile.getAbsolutePath(),
 				  csEncoding);
          out.write(taggedText);
          System.out.println("Finished."); 
        } finally {
          FileUtils.close(out);
        }		
	}	
	
	/**
	 * Same matching as NIFCRFNERTagger.filter: the first W= value without '@', or null.
	 */
	public static String filter(String fvStr) {
		Pattern p = Pattern.compile("W=(.+)");
		Matcher matcher = p.matcher(fvStr);
		while(matcher.find()) {
			String s = matcher.group(1);
			if(s.indexOf('@') == -1)
				return s;
		}
		return null;
	}
	

	public boolean isVerbose() {
		return verbose;
	}


	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}
	
	
}
