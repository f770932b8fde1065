/*
 * Static helpers that turn lexicon entries into inputs for building patterns. Attribute lists
 * become an integer semantic type, and subject or object restrictions become arrays of Fragment
 * slot candidates. The type from getAttributeSemType is passed into prepObjectPortion or
 * prepSubjectPortion, which stamp it on every fragment they create.
 */
package dorvefen.nlp.ie.nominalization;

import dorvefen.util.GenUtils;

import java.util.List;

import nlplib.nomlex.dom.IndirectObjectRestriction;
import nlplib.nomlex.dom.Nominalization;
import nlplib.nomlex.dom.ObjectRestriction;
import nlplib.nomlex.dom.Restriction;
import nlplib.nomlex.dom.SOAttribute;
import nlplib.nomlex.dom.VerbSubj;

public class Utils {
	private Utils(){}
	
	public static int getObjectAttributeSemType(Nominalization nom){
		List<SOAttribute> objAttrList = nom.getObjAttrList();
		return getAttributeSemType(objAttrList);
	}
	
	public static int getSubjectAttributeSemType(Nominalization nom){
		List<SOAttribute> subjAttrList=nom.getSubjAttrList();
		return getAttributeSemType(subjAttrList);
	}
	
	/**
	 * Only the first attribute is read, and a null or empty list gives 0. Codes 1 to 4 give an
	 * even value when the attribute is set and the next odd value when isNotSet is true, so code 2
	 * not set gives 103. Codes 5 and 6 give fixed values, and any other code gives 0.
	 */
	public static int getAttributeSemType(List<SOAttribute> attrList){
		int semType=0;
		if(attrList!=null && !attrList.isEmpty()){
			SOAttribute oa = attrList.get(0);
			
			switch(oa.getCode()){
				case 1 : return oa.isNotSet()?101:100;
				case 2 : return oa.isNotSet()?103:102;
				case 3 : return oa.isNotSet()?105:104;
				case 4 : return oa.isNotSet()?107:106;
				case 5 : return 120;
				case 6 : return 108;
				default:
					return 0;//Null semantic type neither agent nor theme nor generic entity
			}
		}
		return semType;
	}
	
	public static Fragment [] prepObjectPortion(Restriction res, int semanticType){
		Fragment [] frags; 
		int gfType;
		
		// The grammatical-function number on each fragment is 11 for a direct object and 12 for an
		// indirect one. Any other restriction gets an empty array.
		if(res instanceof ObjectRestriction)
			gfType=11;
		else if(res instanceof IndirectObjectRestriction)
			gfType=12;				
		else
			return new Fragment[0];
		
		if(res.getCode()==2)
			frags= new Fragment []{	new Fragment("(NP)",1,gfType,semanticType)	};
		else if(res.getCode()==1)
			frags= new Fragment []{	new Fragment("(NP)'s",2,gfType,semanticType)	};
		else if(res.getCode()==3){
			//one PP fragment per preposition
			frags=new Fragment[res.getPval().getValues().size()];
			int i=0;
			for(String pp:res.getPval().getValues()){
				pp=GenUtils.removeQuotes(pp);
				String rp=pp+ " (NP)";
				frags[i] = new Fragment(rp,3,gfType,pp,semanticType);
				i++;
			}
		}				
		else{
			// An unknown restriction code is reported on stderr and gives an empty array, so the
			// caller just gets no candidates.
			System.err.println("Unsupported Restriction code:"+res.getCode());
			return new Fragment []{};
		}				
		return frags;
	}
	
	
	public static Fragment [] prepSubjectPortion(VerbSubj vs, int semanticType){
		if(vs.getCode()==1)
			return new Fragment []{	new Fragment("(NP)'s",2,10,semanticType)};
		else if(vs.getCode()==2)
			return new Fragment []{	new Fragment("(NP)",1,10,semanticType)};
		else if(vs.getCode()==3){
			// A PP subject yields one code-10 fragment per preposition value, with the array sized
			// exactly to the number of values.
			Fragment [] frags=new Fragment[vs.getPval().getValues().size()];
			int i=0;
			
			/*
			 * Create as many PP subject fragments as needed
			 * ([pval]) (NP)
			 */
			for(String pp:vs.getPval().getValues()){
				pp=GenUtils.removeQuotes(pp);
				//TODO: Later revise to include other PP types such as (NP)-PP and SRL related  
				String rp=pp+ " (NP)";
				frags[i] = new Fragment(rp,3,10,pp,semanticType);
				i++;
			}
			return frags;
		}
		return null;
	}
	
}
