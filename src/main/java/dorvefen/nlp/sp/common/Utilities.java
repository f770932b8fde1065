package dorvefen.nlp.sp.common;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Various useful routines generic to Genia4 work.
 */
public class Utilities {
	
	/**
	 * Names are matched exactly and case-sensitively; the set is filled once at class load and is
	 * mutable, so adding names here changes all callers.
	 */
	static Set<String> excludedArgNameSet = new HashSet<String>();
	
	static {
		String[] geniaExcArgs = {"C-ARGM-TMP", "C_ARGM-MNR", "C-ARGM-ADV", "ARGM-TMP2", "R-ARGM-LOC", "R-ARG2", "ARGM-PNC",
				"R-ARGM-TMP", "ARGM-LOC2", "C-ARG2", "C-ARGM-LOC"};
		
		for (String an : geniaExcArgs) {
			excludedArgNameSet.add(an);
		}
	}
		
	private Utilities() {
		// all static routines
	}
	
	/**
	 * Strip "active" model files by excluding file names ending in "_iter.mdl" or "_active.mdl".
	 */
	public static File[] stripActiveMdlFiles(File[] mdlFiles) {
		List<File> mdlFileList = new ArrayList<File>(mdlFiles.length);
		for (File mdlFile : mdlFiles) {
			// Matching names are dropped and the rest keep their input order; a null array throws,
			// an empty one gives an empty result.
			if (mdlFile.getName().endsWith("_iter.mdl") || mdlFile.getName().endsWith("_active.mdl")) {
			} else {
				mdlFileList.add(mdlFile);
			}
		}
		File[] cleansedMdlFiles = mdlFileList.toArray(new File[mdlFileList.size()]);
		return cleansedMdlFiles;
	}
	
	/**
	 * Generate the standard sentence key.
	 * Caller supplies the docIdx, sentIdx, placeIdx, and predicate info.
	 * @return sentence key String
	 */
	public static String getSentenceKey(int docIdx, int sentIdx, int placeIdx, String predicate) {
		StringBuilder sb = new StringBuilder();
		// Colon-separated; a predicate containing ':' yields a key that cannot be split back into
		// its parts.
		sb.append(docIdx).append(':').append(sentIdx);
		sb.append(':').append(placeIdx);
		sb.append(':').append(predicate);
		return sb.toString();
	}
	
	/**
	 * Routine to filter an arg name w.r.t. the exclusion set (static) of them.
	 * @return true if excluded, false otherwise
	 */
	public static boolean isArgNameExcluded(String argName) {
		// A null name returns false, since HashSet accepts null lookups.
		return excludedArgNameSet.contains(argName);
	}
}
