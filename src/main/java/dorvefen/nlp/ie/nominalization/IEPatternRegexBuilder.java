package dorvefen.nlp.ie.nominalization;

import dorvefen.util.GenUtils;

import java.util.ArrayList;
import java.util.List;

import nlplib.nomlex.dom.IndirectObjectRestriction;
import nlplib.nomlex.dom.Nominalization;
import nlplib.nomlex.dom.ObjectRestriction;
import nlplib.nomlex.dom.Restriction;
import nlplib.nomlex.dom.SubjectRestriction;
import nlplib.nomlex.dom.VerbSubcategorization;
import nlplib.nomlex.dom.VerbSubj;

/**
 * Builds IE regex patterns for one nominalization and one verb subcategorization; call
 * buildPatterns once, since repeated calls append to the same patterns list.
 */
public class IEPatternRegexBuilder {
	protected Fragment [] subjectSlotCandidates;
	protected List<Fragment[]> objectSlotCandidatesList=new ArrayList<Fragment[]>(3);
	protected Fragment [] indObjSlotCandidates;
	protected Fragment [] ppSlotCandidates;
	protected Nominalization nom;
	protected VerbSubcategorization vsc;
	protected String vscName;
	protected VerbSubj verbSubj;
	String orthPattern;
	
	protected List<IEPatternRegex> patterns=new ArrayList<IEPatternRegex>(10);

	/*
	 * Necessary and sufficient information from NOMLEX. 
	 * Nominalization has subj. & obj. attributes.
	 * 
	 * verbSubj -- how the verb projects its subject.
	 * vsc -- the verb subcategorization; it could have more than one restriction.
	 * Each restriction of vsc is one of "ObjectRestriction", "IndirectObjectRestriction", "SubjectRestriction".
	 */
	public IEPatternRegexBuilder(Nominalization nom, VerbSubj verbSubj, VerbSubcategorization vsc,String orth) {
		this.nom = nom;
		this.verbSubj = verbSubj;
		this.vsc = vsc;
		this.orthPattern=orth;
		vscName = vsc.getVerbSubCatClass();
		
		// Only the first subject attribute decides the semantic type; 0 when the nominalization
		// has none.
		int semType=Utils.getSubjectAttributeSemType(nom);
		// Null when verbSubj has a code other than 1, 2 or 3, and then buildPatterns throws a
		// NullPointerException.
		subjectSlotCandidates = Utils.prepSubjectPortion(verbSubj,semType);
		
		/*
		 * At this point we have N1 being subject either as (NP)'s, (NP)
		 * or a PP such as "of (NP)".
		 */		
		
		/*
		 *Iterate through the object restrictions
		 *
		 *N2 is the direct object
		 *N3 is the indirect object 
		 */		
		for(Restriction res:vsc.getRestrictions())
		{
			if(res instanceof SubjectRestriction)
				continue;
			
			// Stays 0 for indirect objects, so their fragments carry no semantic type.
			int semanticType = 0;
			if(res instanceof ObjectRestriction)
			{
				// direct object, typed by the nominalization's object attribute
				semanticType=Utils.getObjectAttributeSemType(nom);
				Fragment frags[] = Utils.prepObjectPortion(res,semanticType);
				// Each direct object restriction adds its own candidate set, and buildPatterns
				// runs once per set.
				objectSlotCandidatesList.add(frags);
			}
			else if(res instanceof IndirectObjectRestriction)
			{
				// A later indirect object restriction replaces an earlier one, and these
				// candidates are never used in buildPatterns.
				indObjSlotCandidates=Utils.prepObjectPortion(res,semanticType);
			}
			else{
				System.out.println(res);
			}
		}
		
		/**
		 * PP-portion of the candidate patterns
		 */
		boolean hasPPComp=(vsc.getPval()!=null && !vsc.getPval().getValues().isEmpty());
		if(hasPPComp){
			ppSlotCandidates= new Fragment[vsc.getPval().getValues().size()];
			int i=0;

			/*
			 * Create as many PP object fragments as needed
			 * ([pval]) (NP)
			 */
			for(String pp:vsc.getPval().getValues()){
				pp=GenUtils.removeQuotes(pp);
				//TODO: Later revise to include other PP types such as (NP)-PP and SRL related  
				String regexFrag=pp+ " (NP)";
				// Code 0 with grammatical function 13 marks a trailing PP complement, distinct
				// from subject 10, object 11 and indirect object 12.
				Fragment f = new Fragment(regexFrag,0,13,pp,0);
				ppSlotCandidates[i++]=f;
			}
		}
	}

	/**
	 * Builds the patterns for every set of object slot candidates, or for
	 * no object at all if there is none.
	 * 
	 * @return all patterns built so far
	 */
	public List<IEPatternRegex> buildPatterns() {
		// With no object restriction an empty array still lets the subject-only PP patterns be
		// built.
		if(objectSlotCandidatesList.isEmpty())
			buildPatterns(new Fragment[0]);
		else
			for(Fragment [] objectSlotCandidates:objectSlotCandidatesList)
				buildPatterns(objectSlotCandidates);
		
		return patterns;
	}
	
	/**
	 * (1) Patterns combining a subject and an object slot candidate
	 * with the orthographic pattern are formed.
	 * 
	 * (2) Single-slot patterns are formed for every object slot candidate
	 * and every PP subject slot candidate.
	 * 
	 * (3) If there are PP slot candidates, they are attached to the end of
	 * every valid pattern; with more than one PP slot candidate a new
	 * pattern is formed for each of them.
	 * 
	 * Fragment codes: 1 = (NP), 2 = (NP)'s, 3 = PP such as "of (NP)".
	 * 
	 * @param objectSlotCandidates
	 * @return all patterns built so far
	 */
	public List<IEPatternRegex> buildPatterns(Fragment [] objectSlotCandidates) {
		// Subject codes come from prepSubjectPortion: 1 (NP), 2 (NP)'s, 3 PP; any other
		// combination leaves the pattern empty and handlePPSlot drops it if it is not valid.
		for(Fragment subjectSlotCandidate:subjectSlotCandidates)	/** for every subjectSlotCandidate*/
		{
			for(Fragment objectSlotCandidate:objectSlotCandidates)	/** for every objectSlotCandidate**/
			{
				int sc=subjectSlotCandidate.getCode();
				int oc=objectSlotCandidate.getCode();
				IEPatternRegex pattern= new IEPatternRegex();
				// A possessive or bare subject goes before the nominalization; a PP object goes
				// after it.
				if(sc==2){
					//possessive subject with basic object
					if(oc==1){
						/**P12 ( N1..N2)*/
						pattern
							.addFragment(subjectSlotCandidate)
							.addFragment(objectSlotCandidate)
							.addOrthPattern(this.orthPattern);
					
					}
					//possessive subject with PP object
					else if(oc==3)
						pattern.addFragment(subjectSlotCandidate)
						.addOrthPattern(this.orthPattern)
						.addFragment(objectSlotCandidate);
					handlePPSlot (pattern);
				}
				else if(sc==1){
					//basic subject with basic object
					if(oc==1)
						pattern.addFragment(subjectSlotCandidate)
						.addFragment(objectSlotCandidate)
						.addOrthPattern(this.orthPattern);
					//basic subject with PP object
					else if(oc==3)
						pattern.addFragment(subjectSlotCandidate)
						.addOrthPattern(this.orthPattern)
						.addFragment(objectSlotCandidate);
					handlePPSlot (pattern);
				}
				else if(sc==3){
					//PP subject with basic object
					if(oc==1)
						pattern.addFragment(objectSlotCandidate)
						.addOrthPattern(this.orthPattern)
						.addFragment(subjectSlotCandidate);
					//PP subject with possessive object
					else if(oc==2)
						pattern.addFragment(objectSlotCandidate)
						.addOrthPattern(this.orthPattern)
						.addFragment(subjectSlotCandidate);
					else if(oc==3 && !subjectSlotCandidate.getPreposition().equals(objectSlotCandidate.getPreposition()))
					{
						// Two PPs with different prepositions can come in either order, so both
						// orders are added; the outer pattern stays empty and is dropped if not
						// valid.
						IEPatternRegex p= new IEPatternRegex();
						p.addOrthPattern(this.orthPattern).addFragment(subjectSlotCandidate)
							.addFragment(objectSlotCandidate);
						handlePPSlot (p);

						p= new IEPatternRegex();
						p.addOrthPattern(this.orthPattern).addFragment(objectSlotCandidate)
							.addFragment(subjectSlotCandidate);
						handlePPSlot (p);
					}
					/**
					 * With PP subject and PP object, if they both start with the same preposition, 
					 * they can not be ordered, e.g. "... by (NP) by (NP)" does not make sense.
					 */
					handlePPSlot (pattern);
				}
			}
		}
		/*
		 * Single-slot patterns such as "(N2) N1" for every object slot candidate
		 * and every PP subject slot candidate.
		 */
		for(Fragment objectSlotCandidate:objectSlotCandidates)
		{
			IEPatternRegex pattern= new IEPatternRegex();
			int oc=objectSlotCandidate.getCode();
			// A possessive or bare object alone comes before the nominalization, e.g. "(NP) N1" or
			// "(NP)'s N1".
			if(oc==2 || oc==1)
				pattern.addFragment(objectSlotCandidate)
					.addOrthPattern(this.orthPattern);
			else if(oc ==3){
				pattern.addOrthPattern(this.orthPattern)
						.addFragment(objectSlotCandidate);
			}
			handlePPSlot (pattern);
		}
		for(Fragment subjectSlotCandidate:subjectSlotCandidates){
			int sc=subjectSlotCandidate.getCode();
			// Only PP subjects get a single-slot pattern; a lone (NP) or (NP)'s before the
			// nominalization is already covered as an object pattern.
			if(sc==3){
				IEPatternRegex pattern= new IEPatternRegex();
				pattern.addOrthPattern(this.orthPattern)
						.addFragment(subjectSlotCandidate);
				handlePPSlot (pattern);
			}
		}
		return patterns;
	}

	/**
	 * Keeps only valid patterns and expands each of them with the PP complements when there are
	 * any.
	 */
	protected void handlePPSlot (IEPatternRegex pattern)
	{
		
		if(pattern.isValid()){
			//Got a valid pattern so far.
			if(hasPPSlotCandidates()){
				//add the PP slot candidates to the end of this pattern and add the pattern
				List<IEPatternRegex> list=addPPSlotCandidates(pattern);	
				patterns.addAll(list);
			}
			else{
				patterns.add(pattern);
			}
		}
	}
	
	protected boolean hasPPSlotCandidates(){
		return (ppSlotCandidates!=null && ppSlotCandidates.length>0)?true:false;
	}
	
	protected List<IEPatternRegex> addPPSlotCandidates(IEPatternRegex pattern){
		List<IEPatternRegex> list = new ArrayList<IEPatternRegex>(ppSlotCandidates.length);
		// With one PP the pattern itself is extended; with several, each gets a copy, e.g. 3
		// preposition values give 3 patterns differing only in the last fragment.
		if(ppSlotCandidates.length==1)
		{
			pattern.addFragment(ppSlotCandidates[0]);
			list.add(pattern);
		}
		else{
			for(Fragment ppSlotCandidate:ppSlotCandidates){
				IEPatternRegex p= new IEPatternRegex(pattern);
				p.addFragment(ppSlotCandidate);
				list.add(p);
			}
		}
		return list;
	}
}
