package dorvefen.nlp.util.cli;

import dorvefen.util.NumberUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 *  The definition of a command-line question and, optionally, its answer. 
 */
public class Question {
	/**
	 * The answer arrays are kept as given by the caller, without copying.
	 */
	protected String text,
	                 defaultAnswers[],  
	                 possibleAnswers[],
	                  answers[];
	protected int type,displayType;
	
	/** A single answer type for a question. */
	public static final int SINGLE_ANSWER = 1; 
	/** A multiple answer type for a question. */
	public static final int MULTIPLE_ANSWER = 2;

	/**
	 * Display modes. Only NUMBERED_LIST turns numeric replies into entries of possibleAnswers;
	 * NUMBERED_LIST_NO_CONVERSION shows the same numbered list but keeps the typed numbers.
	 */
	public static final int NUMBERED_LIST = 1,
	                        LIST = 2,
	                        COMPACT =3,
	                        NUMBERED_LIST_NO_CONVERSION=4;
	
	
	/**
	 * Creates a <code>Question</code> object with a list of possible answers
	 * for display, one of which is the default answer.
	 * 
	 * @param text0 the raw text to display along with the question.
	 * @param defaultAnswers0 one or more default values.
	 * @param possibleAnswers0 a list of possible answers to display.
	 * @param type0 the answer type, must be either SINGLE or MULTIPLE.
	 */
	public Question(String text0,String[] defaultAnswers0,String[] possibleAnswers0,int type0) {
		text = text0;
		defaultAnswers=defaultAnswers0;
		possibleAnswers=possibleAnswers0;
		type=type0;
		displayType = COMPACT;
	}
	
	
	/**
	 * Comma-separated forms: "a, b" becomes {"a","b"}. An empty string gives a one-element array
	 * holding "", never null, so an empty reply then yields "".
	 */
	public Question(String text0,String defaultAnswers0,String possibleAnswers0,int displayType0) {
		text = text0;
		type = SINGLE_ANSWER;
		displayType = displayType0;
		defaultAnswers = defaultAnswers0.split("\\s*,\\s*");
		possibleAnswers = possibleAnswers0.split("\\s*,\\s*");
	}
	
	public Question(String text0,String defaultAnswers0,String possibleAnswers0) {
	    this(text0,defaultAnswers0,possibleAnswers0,COMPACT);	
	}

	/**
	 * Appends the text of the question to its
	 * possible answers and displays it on the
	 * console and waits for the user's response.
	 * 
	 * @param console a reference to the console I/O
	 * @return an array of Strings read from the console 
	 * representing the user's answer for the question.
	 * @throws IOException
	 */
	public String[] askUser(BufferedReader console) throws IOException {
		StringBuffer buf;
		
		boolean ok=true ;
		
		buf=new StringBuffer();
		buf.append(text).append(":\n");
		// The prompt is printed for every question; when there are possible answers they are
		// listed after the text.
		if (possibleAnswers == null)
		    System.out.print(buf.toString());
		else {
			prepSingleAnswerQuestion(buf); 
			System.out.print(buf.toString());
		} 
		
		// Reads until prepAnswer accepts; an empty reply with no defaults asks again.
		do {
		   String ans = console.readLine();
		   ok=prepAnswer(ans);
		} while (! ok);
		return answers;
	}
	
	/**
	 * Converts the answers read to default values if necessary and
	 * stores the answers.
	 * 
	 * @param ans an string read from the console.
	 * @return true if the answer passes validation, false if additional
	 *         input from console is required.
	 */
	protected boolean prepAnswer(String ans) {
		// readLine() gives null at end of input, and trim() then throws, so the loop cannot spin
		// on a closed console.
		ans=ans.trim();
		if (ans.length()==0) {
			if (defaultAnswers == null)
			    return false;
			answers = new String[defaultAnswers.length];
		    System.arraycopy(defaultAnswers,0,answers,0,defaultAnswers.length);
		} else {
    	    // Answers can be split by spaces, tabs or commas, e.g. "1, 3" gives two answers.
    	    StringTokenizer stok = new StringTokenizer(ans," \t,");
    	    answers = new String[stok.countTokens()];
    	    for (int i=0;stok.hasMoreTokens();) {
    	    	String value=stok.nextToken();
    	    	if (displayType == NUMBERED_LIST) {
    	    		int idx = NumberUtils.toInt(value.trim(),-1);
    	    		// Replies are 1-based: "2" selects possibleAnswers[1]. A number of 0 or above
    	    		// the list size asks again; a non-numeric reply is kept as typed.
    	    		if (idx!=-1) {
    	    			if (idx<1 || idx>possibleAnswers.length) return false;
    	    			value=possibleAnswers[idx-1];
    	    		}
    	    	}
    	    	answers[i++]=value;
    	    }
		}
		return true;
	}
	
	protected void prepSingleAnswerQuestion(StringBuffer buf) {
		   int i;
		   
			if (displayType == NUMBERED_LIST || displayType==NUMBERED_LIST_NO_CONVERSION) 
				for (i=0;i< possibleAnswers.length;i++) {
					  buf.append(i+1).append(") ");
					  // Only the first default is shown in brackets.
					  if (defaultAnswers!=null && possibleAnswers[i].equals(defaultAnswers[0]))
							buf.append('[').append(possibleAnswers[i]).append("]\n");
						else buf.append(possibleAnswers[i]).append("\n");
						
				}
			else if (displayType == COMPACT) {
		        buf.append("(");
			    for (i=0;i< possibleAnswers.length;i++) {
				    if (defaultAnswers!=null && possibleAnswers[i].equals(defaultAnswers[0]))
					    buf.append('[').append(possibleAnswers[i]).append("]");
				    else buf.append(possibleAnswers[i]).append("");
				    if (i+1< possibleAnswers.length) buf.append(',');
			    }
			    buf.append(") ");
			} 
			buf.append(">>");
	}
	
	public String getText() { return text; }

	public String[] getDefaultAnswers() { return defaultAnswers; }

	public String[] getPossibleAnswers() { return possibleAnswers; }

	public String[] getAnswers() { return answers; }

	public int getType() { return type; }
	
	public int getDisplayType() { return displayType; }
	
	public void setDisplayType(int displayType) {
		this.displayType = displayType;
	}
	
}
