/*
 * Looks up UMLS semantic types for tokens through a UMLSSemanticTypeDataSource that the
 * constructor opens and shutdown() closes. The public getSemanticTypes wraps a term, or its
 * enclosing noun phrase, in a PhraseSemTypeInfo and asks the data source. It returns the semantic
 * type names, or null for articles, missing data or a lookup error. toUMLSSemTypeFeature turns a
 * name into a feature string. testIt runs every token of an IOB corpus file through the lookup,
 * tracking noun phrases, and prints the distinct features found.
 */
package dorvefen.nlp.ner;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.services.datasource.DataSourceException;
import dorvefen.nlp.common.services.datasource.UMLSSemanticTypeDataSource;
import dorvefen.nlp.common.util.TagSetUtils;
import dorvefen.nlp.types.NounPhrase;
import dorvefen.nlp.types.PhraseSemTypeInfo;
import dorvefen.nlp.types.UMLSSemanticTypeInfo;
import dorvefen.nlp.wn.WNNERHelper;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UMLSSTHelper {
	protected UMLSSemanticTypeDataSource ds;

	public UMLSSTHelper() throws Exception {
		ds = new UMLSSemanticTypeDataSource();
	}
	
	public void shutdown() {
		if ( ds != null ) ds.shutdown();
	}
	
	/**
	 * With a noun phrase, its text goes in as the phrase and the term separately; without one, the
	 * term fills both. Callers cannot tell an error from no result, as both give null.
	 */
	public List<String> getSemanticTypes(String term,String posTag,NounPhrase np) {
		String termLC = term.toLowerCase();
		// Articles are skipped only outside a noun phrase.
		if ( np == null && 
				( termLC.equals("the") || termLC.equals("a") || termLC.equals("an") ) )
		{
			return null;
		}
		if ( np == null ) {
			if ( ! TagSetUtils.isNoun(posTag) ) {
			}
			PhraseSemTypeInfo psti = new PhraseSemTypeInfo(-1,-1,-1,term,term);
			try {
				return getSemanticTypes(posTag,psti);
			} catch (DataSourceException e) {
				e.printStackTrace();
				return null;
			}
		} else {
			PhraseSemTypeInfo psti = new PhraseSemTypeInfo(-1,-1,-1,np.getPhrase(),term);
			try {
				return getSemanticTypes(posTag,psti);
			} catch (DataSourceException e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	/**
	 * Names keep the order of the list from getStListWeighted(3).
	 */
	protected List<String> getSemanticTypes(String posTag,PhraseSemTypeInfo psti) throws DataSourceException {
		
		psti = ds.getUMLSSemanticTypes(psti,posTag);
		if ( psti != null ) {
			List<UMLSSemanticTypeInfo> stList = psti.getStListWeighted(3);
			List<String> semanticTypes = new ArrayList<String>(stList.size());
			for ( UMLSSemanticTypeInfo usti : stList ) {
				semanticTypes.add(usti.getSemType());
			}
			return semanticTypes;
		} else {
			return null;
		}
	}

	public static String toUMLSSemTypeFeature(String semType) {
		// A whitespace run, with an optional comma before it, becomes one underscore: "Amino Acid,
		// Peptide, or Protein" gives ST_Amino_Acid_Peptide_or_Protein.
		String fn = semType.replaceAll(",?\\s+","_");
		return "ST_"+fn;
	}
	
	public static void testIt() throws Exception {
		Set<String> semanticTypeSet = new HashSet<String>();
		UMLSSTHelper stHelper = null;
		
		try {
			stHelper = new UMLSSTHelper();
			
			String iobFile = FileUtils.adjustPath("${home}/dev/java/dorvefen/srl/corpus/schizophrenia/ner/ner-bio_train1/corpus_pos_npc.iob");
			String[] iobLines = FileUtils.readLines(iobFile, true, CharSetEncoding.LATIN1);
			int lineIdx = 0;
			long start = System.currentTimeMillis();
			
			for ( String iobLine : iobLines ) {
				System.out.println("handling sentence "+lineIdx);
				System.out.println(GenUtils.formatText(iobLine, 100));
				lineIdx++;
				
				String[] tokens = iobLine.split("\\s+");
				NounPhrase np = null;
				int numToks = tokens.length;
				WNNERHelper.TokInfo ti = null;
				int npIdx = 0;
				
				for ( int tokIdx=0; tokIdx < numToks; tokIdx++ ) {
					String term;
					String posTag = null;
					String tok = tokens[tokIdx];
					if ( tok.length() > 0 ) {
						ti = new WNNERHelper.TokInfo();
						boolean inNPC = ti.addTerm(tok);
						// A noun phrase starts at a token marked as in an NP chunk while none is
						// open; the following tokens are fed to ti1 until addTerm returns false or
						// the line ends.
						if ( np == null && inNPC ) {
							// collect noun phrase
							int i = tokIdx;
							WNNERHelper.TokInfo ti1 = new WNNERHelper.TokInfo();
							boolean inNP = inNPC;
							do {
								inNP = ti1.addTerm(tokens[i]);
							} while ( inNP && ++i < numToks );
							np = new NounPhrase(ti1.getToken());
						}
						term = ti.getToken();
						posTag = ti.getPosTag();
					} else {
						term = "";
					}
					if ( term.length() > 0 ) {
						List<String> stList = stHelper.getSemanticTypes(term,posTag,np);
						if ( stList != null ) {
							for ( String st : stList ) {
								st = toUMLSSemTypeFeature(st);
								semanticTypeSet.add(st);
							}
						}
					}
					// npIdx counts tokens since the phrase began, empty ones included, and closes
					// the phrase after numTokens() of them.
					if ( np != null ) {
						npIdx++;
						if ( npIdx >= np.numTokens() ) {
							np = null;
							npIdx = 0;
						}
					}
				}

			}
			
			long timeElapsed = System.currentTimeMillis()-start;
			System.out.println("Time elapsed (msecs):"+timeElapsed);
		} finally {
			// shutdown runs even if reading or a lookup throws.
			if ( stHelper != null ) stHelper.shutdown();
		}
		
		System.out.println("# of unique semantic types:"+semanticTypeSet.size());
		System.out.println("---------------------------");
		for ( String st : semanticTypeSet ) {
			System.out.println(st);
		}
	}
	
	public static void main(String[] args) throws Exception {
		testIt();
	}

}
