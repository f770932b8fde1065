/*
 * Gathers helpers for command-line programs: logging the invoked arguments, reading option values,
 * checking input files, matching a value against a comma-separated list, collecting numbered doc_
 * files and asking a yes/no question. Only getArgValue, usage and matchesAny need an instance.
 * That instance holds the text that usage prints before exiting with status 1, so getArgValue does
 * not return when a value is missing.
 */
package dorvefen.nlp.util.cli;

import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.NumberUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CLIUtils {
	protected String usageText;
	
	public CLIUtils(String usageText) {
        this.usageText=usageText;	
	}
	
    /**
     * Opens outFile in append mode, so each call adds one line of the form "<current date>:: <args
     * joined by spaces>", written as ISO-8859-1.
     */
    public static void saveArgsInfo(String[] args,String outFile) throws IOException {
        String str = GenUtils.join(args," ");	
        outFile = FileUtils.adjustPath(outFile);
        BufferedWriter out=null;
        try {
           out=
      	        new BufferedWriter(
      	            new OutputStreamWriter(
      	                new FileOutputStream(outFile,true),                   			  
      	                Charset.forName("ISO-8859-1")));   
           out.write((new Date())+":: "+str); 
           out.newLine(); 
        } finally { FileUtils.close(out); }
    }
    
	/**
	 * i is the index of the value and args[i-1] is its option name; a next argument starting with
	 * "-" counts as missing, so for {"-n","-3"} with i=1 the program prints "Missing value for -n"
	 * and exits.
	 */
	public String getArgValue(int i,String[] args) {
		if (args.length<=i || args[i].startsWith("-")) {
			System.err.println("Missing value for "+args[i-1]);
			usage();
		}
		return args[i];
	}
	
	public void usage() {
		System.err.println(usageText);
		System.exit(1);
	}
	
	public static boolean fileExists(String path) {
		return fileExists(path,false);
	}
	
	public static boolean fileExists(String path,boolean verbose) {
		if (path == null || path.trim().length()==0)
			return false;
		path = FileUtils.adjustPath(path);
		// The adjusted path is printed on every non-blank call, verbose or not; the result is true
		// only for an existing regular file, so a directory gives false.
		System.out.println("checking path:"+path);
		File f = new File(path);
		if (verbose && !f.exists())
			System.err.println("ERR "+path+" does not exist!"); 
		else if (verbose && !f.isFile())
			System.err.println("ERR Not a file!: "+path);
		return f.exists() && f.isFile();
	}
	
	public boolean matchesAny(String checked,String csvStr) {
		// Whitespace around the commas is dropped, so "a, b ,c" yields a, b and c; matching is
		// exact and case-sensitive.
		String[] toks = csvStr.split("\\s*,\\s*");
		for (String tok: toks)
			if (tok.equals(checked))
				return true;
		return false;
	}
	
	public static List<String> prepIndexFiles(String inDir,int startIdx,int endIdx,String suffix) {
		File[] files = new File(inDir).listFiles();
		List<String> inIndexFiles = new ArrayList<String>();
		final Pattern p = Pattern.compile("^doc_(\\d+)");
		// The suffix is a regex searched anywhere in the file name, not anchored to its end; the
		// index range is inclusive at both ends.
		Pattern sp = Pattern.compile(suffix);
		
		for (File f:files) {
			if (f.isFile() && sp.matcher(f.getName()).find() && f.getName().startsWith("doc_")) {
				Matcher m = p.matcher(f.getName());
				if (m.find()) {
					int idx = NumberUtils.getInt(m.group(1));
					if (idx >= startIdx && idx <= endIdx)   // limit the index range
				      inIndexFiles.add(f.getAbsolutePath());
				}
			}
		}
		Collections.sort(inIndexFiles,new Comparator<String>(){
           public int compare(String o1,String o2) {
        	   // Only the file name is matched, since the anchored pattern would not match the full
        	   // path.
        	   Matcher m = p.matcher(new File(o1).getName());
        	   m.find();
        	   int idx1 = NumberUtils.getInt(m.group(1));
        	   m = p.matcher(new File(o2).getName());
        	   m.find();
        	   int idx2 = NumberUtils.getInt(m.group(1));
        	   // Ascending numeric order puts doc_2 before doc_10, which plain string order would
        	   // reverse.
        	   return idx1-idx2;
           }
		});
		return inIndexFiles;
	}
	
    public static boolean askYesNoQuestion(String questStr) throws IOException {
     BufferedReader console=
 		  new BufferedReader(
 				  new InputStreamReader(System.in));
     System.out.print(GenUtils.formatText(questStr,80));
     System.out.print(" >>");
     String ans = console.readLine();
     // Only an exact lowercase "y" or "yes", after trimming, counts as agreement; "Y" or "Yes"
     // give false.
     return ans.trim().equals("y") || ans.trim().equals("yes");
    }
}
