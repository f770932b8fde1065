/*
 * Holds one mapping from a CUI to a semantic type, with its concept name, and converts it to and
 * from a JDOM "st" element whose cui, sty and str attributes carry the three fields. toXml and
 * fromXml must use the same attribute names for the conversion to work both ways. Equality and
 * hashing cover all three fields, and a null field counts as equal to a null field.
 */
package dorvefen.nlp.types;

import java.io.Serializable;

import org.jdom.Element;

/**
 * represent one of the mappings from UMLS CUI-->semantic type in UMLS Semantic Network
 *
 */
public class UMLSSemanticTypeInfo implements Serializable {

	private static final long serialVersionUID = -2693393925509252575L;
	/**
	 * The no-argument constructor is used only by fromXml, which assigns the private fields
	 * directly after building the object.
	 */
	private UMLSSemanticTypeInfo(){};
	public UMLSSemanticTypeInfo(String cui, String semType, String conceptName){
		this.cui = cui;
		this.semType = semType;
		this.conceptName = conceptName;
	}	
	
	private String cui;
	private String semType;
	private String conceptName;
	public Element toXml(){
		Element e = new Element("st");
		e.setAttribute("cui", this.cui);
		e.setAttribute("sty", this.semType);
		e.setAttribute("str",  this.conceptName);
		return e;
	}
	
	public static UMLSSemanticTypeInfo fromXml(Element e){
		UMLSSemanticTypeInfo st = new UMLSSemanticTypeInfo();
		st.cui = e.getAttributeValue("cui");
		// intern() makes equal semantic-type strings share one instance; if the element has no sty
		// attribute, getAttributeValue returns null and this call throws NullPointerException,
		// whereas a missing cui or str only leaves that field null.
		st.semType = e.getAttributeValue("sty").intern();
		st.conceptName = e.getAttributeValue("str");
		return st;		 
	}
	
	public String getCui() {
		return cui;
	}

	public String getSemType() {
		return semType;
	}

	public String getConceptName() {
		return conceptName;
	}
	
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each field's hash is folded in with the usual multiply-by-31 step, and a null field
		// contributes 0, which matches the null handling in equals.
		result = prime * result
				+ ((conceptName == null) ? 0 : conceptName.hashCode());
		result = prime * result + ((cui == null) ? 0 : cui.hashCode());
		result = prime * result
				+ ((semType == null) ? 0 : semType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing getClass() instead of using instanceof means an instance of a subclass never
		// equals an instance of this class.
		if (getClass() != obj.getClass())
			return false;
		UMLSSemanticTypeInfo other = (UMLSSemanticTypeInfo) obj;
		if (conceptName == null) {
			if (other.conceptName != null)
				return false;
		} else if (!conceptName.equals(other.conceptName))
			return false;
		if (cui == null) {
			if (other.cui != null)
				return false;
		} else if (!cui.equals(other.cui))
			return false;
		if (semType == null) {
			if (other.semType != null)
				return false;
		} else if (!semType.equals(other.semType))
			return false;
		return true;
	}
	


	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(128);
		sb.append("UMLSSemanticTypeInfo:[");
		sb.append("conceptName:").append(conceptName);
		sb.append(",semType:").append(semType);
		sb.append(",cui:").append(cui);
		sb.append(']');
		return sb.toString();
	}

	
 
}
