/*
 * Loads a serialized Mallet CRF4 named-entity model and tags plain text with it, one input line
 * per instance. The constructor reads the model from a file on disk or, failing that, from the
 * classpath, and keeps the model's own input pipe. tagNamedEntities first calls initialize, which
 * hands the option map and config to that pipe's first stage once. It then returns, per line, a
 * token row and a parallel tag row. tagAsIOB renders those rows as token|tag text, and saveAsIOB
 * writes such text with the tagger's encoding.
 */
package dorvefen.util.nif.ner;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import edu.umass.cs.mallet.base.fst.CRF4;
import edu.umass.cs.mallet.base.pipe.Pipe;
import edu.umass.cs.mallet.base.pipe.SerialPipes;
import edu.umass.cs.mallet.base.pipe.iterator.LineGroupIterator;
import edu.umass.cs.mallet.base.types.AugmentableFeatureVector;
import edu.umass.cs.mallet.base.types.Instance;
import edu.umass.cs.mallet.base.types.InstanceList;
import edu.umass.cs.mallet.base.types.Sequence;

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

public class NIFCRFNERTagger {

	protected CRF4 crf;

	protected Pipe pipe;
	
	protected Map<String,Boolean> optionMap;
	
	protected CharSetEncoding csEncoding;
	
	protected boolean initialized =false;
	
	protected NERConfig config;

	private boolean verbose = false;
	
	/**
	 * Leaves the option map null, so initialize does nothing and the deserialized pipe is used as
	 * it is.
	 */
	public NIFCRFNERTagger(String crfModelSerFile, CharSetEncoding csEncoding, NERConfig config) throws Exception {
		this(crfModelSerFile, null, csEncoding, config);
	}	

	public NIFCRFNERTagger(String crfModelSerFile, Map<String,Boolean> optionMap, CharSetEncoding csEncoding, NERConfig config) throws Exception {
		this.csEncoding = csEncoding;
		this.config = config;
		crfModelSerFile = FileUtils.adjustPath(crfModelSerFile);
		System.out.println("crfModelSerFile:"+crfModelSerFile);
		try {			
			// A path naming an existing file is read from disk; any other path is looked up as a
			// classpath resource under the same adjusted name.
			if(new File(crfModelSerFile).isFile())
				crf = (CRF4) GenUtils.deserialize(crfModelSerFile);
			else {
				InputStream in = NIFCRFNERTagger.class.getClassLoader().
				    getResourceAsStream(crfModelSerFile);
				crf = (CRF4) GenUtils.deserialize(in);
			}
		} catch (ClassNotFoundException cnfe) {
			System.out.println(cnfe);						
		}
		// The model carries the pipe it was trained with, so text is featurized the same way at
		// tagging time as in training.
		pipe = crf.getInputPipe();
		
		this.optionMap = optionMap;
	}

	/**
	 * Needs the pipe to be a SerialPipes whose first stage is an Input2TokenSequence, or the casts
	 * fail; the initialized flag makes it run at most once per tagger, and with a null map it
	 * never runs.
	 */
	public void initialize() {
		if(optionMap != null && !initialized) {
			SerialPipes sp = (SerialPipes)pipe;
			Input2TokenSequence i2tSeq = (Input2TokenSequence)sp.getPipe(0);
			i2tSeq.setOptionMap(optionMap, config);
			initialized = true;
		}	
	}
	
	public List<String[][]> tagNamedEntities(String text) {
		initialize();
		InstanceList instanceList = new InstanceList(pipe);
		// The instance list is still empty here, so the capacity hint is zero and the list grows
		// as results are added.
		List<String[][]> resultList = new ArrayList<>(instanceList.size());		
		// The pattern matches every line, so each line of the text is a group boundary and becomes
		// its own instance, run through the pipe as it is added.
		instanceList.add(new LineGroupIterator(new StringReader(text), 
				Pattern.compile("^.*$"), false));
		if(verbose)
		  System.out.println("#of instances: "+instanceList.size());
		
		int idx = 0;
		for(int k=0;k<instanceList.size();k++) {		
			Instance instance = instanceList.getInstance(k);
			if(verbose)
			  System.out.println("Tagging instance "+idx);					
			Sequence input = (Sequence)instance.getData();
			// Viterbi decoding gives the single most likely label sequence for the line's feature
			// vectors.
			Sequence predictedOut = crf.viterbiPath(input).output();
			String[][] tokTagArr = new String[2][];
			// Tokens come from splitting the raw line on whitespace, so row 0 holds tokens and row
			// 1 their tags at the same index; "John lives here" gives three tokens and three tag
			// slots.
			tokTagArr[0] = instance.getSource().toString().split("\\s+");
			tokTagArr[1] = new String[tokTagArr[0].length];
			if(tokTagArr[0].length>0) {
			  int outSize = predictedOut.size();
			  // Mismatch is only logged; tags are still copied up to the token count, so a shorter
			  // output leaves null tags.
			  if(outSize != tokTagArr[0].length) {
				// token count mismatch: dump diagnostic info about the input
				System.out.println("outSize:"+outSize);
				System.out.println(input.get(0).getClass().getCanonicalName());
				String source = (String)instance.getSource();
				String[] toks = source.split("\\s+");
				System.out.println("# of source toks:"+toks.length);
				System.out.println(source + " "+ source.getClass().getCanonicalName());
				// Prints the word feature of each position through filter, to compare the tokens
				// the pipe produced with the whitespace split.
				for(int i =0;i<input.size();i++) {
					AugmentableFeatureVector f = (AugmentableFeatureVector)input.get(i); 
					System.out.println(filter(f.toString(false))+" ");
				}
															
			  }
			  for(int i=0;i<Math.min(outSize, tokTagArr[0].length);i++)
				  tokTagArr[1][i] = predictedOut.get(i).toString();							
			}
			resultList.add(tokTagArr);
			idx++;
		}
		
		return resultList;
	}
	
	public String tagAsIOB(String text) {		
		List<String[][]> results = tagNamedEntities(text);
		StringBuilder buf = new StringBuilder(2 * text.length());
		Iterator<String[][]> iter = results.iterator();
		while(iter.hasNext()) {
			String[][] tokTagArr = iter.next();
			// Each token is written as token|tag plus a space, so tokens John and runs with tags
			// B-PER and 0 give "John|B-PER runs|O ".
			for(int i=0;i<tokTagArr[0].length;i++) {			
				buf.append(tokTagArr[0][i]).append('|');
				String s = tokTagArr[1][i];
				// A tag of "0" or a missing tag is written as the IOB outside tag "O".
				if(s == null || s.equals("0"))
					s = "O";
				buf.append(s).append(' ');				
			}
			// tokTagArr always has two rows, so every input line ends with a newline, even one
			// with no tokens.
			if(tokTagArr.length > 0)
				buf.append('\n');
		}
		return buf.toString();        
	}
	
	
	
	/**
	 * Writes text already produced by tagAsIOB in the tagger's encoding; the writer is handed to
	 * FileUtils.close in finally, also when opening or writing throws, in which case out may still
	 * be null.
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
	 * Returns the text after the first "W=" match that holds no '@', or null if none does; '.'
	 * stops at a line break, so each match runs to the end of its line, e.g. "W=x@-1\nW=Paris"
	 * returns "Paris".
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
