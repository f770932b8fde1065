/*
 * Holds one antibody mention together with its attribute values and the NEInfo each value came
 * from, and turns them into sentence NEs and a BaseIEFrameInfo frame. setAttribute stores both the
 * string value and its NE under the attribute name. addNEs puts the antibody NE and the attribute
 * NEs into a SentenceInfo, trimming vendor and catnum offsets on the way. toBaseIEFrameInfo builds
 * one slot for the antibody, carrying split offsets when they are set, and one slot for each
 * attribute field that is not null, taking its offsets from neiMap.
 */
package dorvefen.util.nif.ner;

import dorvefen.nlp.common.index.BaseIEFrameInfo;
import dorvefen.nlp.common.index.BaseSlotInfo;
import dorvefen.nlp.common.index.NEInfo;
import dorvefen.nlp.common.index.SentenceInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Complete antibody record, composed of individual {@link NEInfo}s
 *
 */
public class AntibodyRec {
	private String antibody;
	private String targetOrganism;
	private String sourceOrganism;
	private String clonality;
	private String categoryNum;
	private String vendor;
	private String target;
	
	private NEInfo antibodyNE;
	/**
	 * A value of -1 means no split has been set; hasSplit tests only the start index.
	 */
	private int splitStartIdx = -1;
	private int splitEndIdx = -1;
		
	/**
	 * Keyed by the attribute name given to setAttribute; a second call with the same name replaces
	 * the earlier NE.
	 */
	private Map<String, NEInfo> neiMap;
	
	private final String key;
	
	public AntibodyRec(String antibody, NEInfo nei, String key) {
		neiMap = new HashMap<String,NEInfo>(7);
		this.antibody = antibody;
		antibodyNE = nei;
		
		this.key = key;
	}
	
	public String getKey() {
		return key;
	}
	
	public boolean matches(NEInfo antibodyNEI) {
		// Identity of the record is decided by NEInfo.equals on the antibody NE, not by the
		// antibody text.
		return antibodyNEI.equals(antibodyNE);
	}
	
	/**
	 * The NE is stored under any name, but only the six names below set a field. An NE stored
	 * under another name is still added by addNEs, yet toBaseIEFrameInfo creates slots only for
	 * the six fields.
	 */
	public void setAttribute(String attrName, String value, NEInfo nei) {
		neiMap.put(attrName, nei);
		
		if (attrName.equals("vendor")) {
			setVendor(value); 
		}
		else if (attrName.equals("target_organism")) {
			setTargetOrganism(value);
		} 
		else if (attrName.equals("source_organism")) {
			setSourceOrganism(value);
		} 
		else if (attrName.equals("clonality")) {
			setClonality(value);
		} 
		else if (attrName.equals("catnum")) {
			setCategoryNum(value);
		}
		else if (attrName.equals("target")) {
			setTarget(value);
		}  
	}
	
	/**
	 * For spliting antibody into a primary couplet of words
	 * i.e. they are part of "mouse anti GFP" the couplet: "anti GFP"
	 */
	public void setSplitPart(int startIdx, int endIdx) {
		splitStartIdx = startIdx;
		splitEndIdx = endIdx;
	}
	
	/**
	 * A split counts as set as soon as setSplitPart has been given a non-negative start.
	 */
	public boolean hasSplit() {
		return splitStartIdx >= 0 ? true : false;
	}	
	
	public int getSplitStartIdx() {
		return splitStartIdx;
	}
	
	public int getSplitEndIdx() {
		return splitEndIdx;
	}

	public String getTargetOrganism() {
		return targetOrganism;
	}


	public void setTargetOrganism(String targetOrganism) {
		this.targetOrganism = targetOrganism;
	}


	public String getSourceOrganism() {
		return sourceOrganism;
	}


	public void setSourceOrganism(String sourceOrganism) {
		this.sourceOrganism = sourceOrganism;
	}


	public String getClonality() {
		return clonality;
	}


	public void setClonality(String clonality) {
		this.clonality = clonality;
	}


	public String getCategoryNum() {
		return categoryNum;
	}


	public void setCategoryNum(String categoryNum) {
		this.categoryNum = categoryNum;
	}


	public String getVendor() {
		return vendor;
	}


	public void setVendor(String vendor) {
		this.vendor = vendor;
	}


	public String getTarget() {
		return target;
	}


	public void setTarget(String target) {
		this.target = target;
	}


	public String getAntibody() {
		return antibody;
	}
	
	
	/**
	 * The antibody NE is added without the duplicate check that the attribute NEs go through.
	 */
	public void addNEs(SentenceInfo si) {
		si.addNEInfo(antibodyNE);
		for (NEInfo nei : neiMap.values()) {
			// determine if NE is already in the sentence
			boolean found = false;
			// Duplicates are found with NEInfo.equals against the sentence's current NE list.
			for (NEInfo ne : si.getNeList()) {
				if (ne.equals(nei)) {
					found = true;
					break;
				}
			}
			if (!found) {
				// Normalizes before adding, so the NE enters the sentence with offsets that are
				// already trimmed; an NE already present is still normalized in place.
				normalizeNE(nei, si);
				si.addNEInfo(nei);
			}
			else {
				normalizeNE(nei, si);			
			}		
		}
	}

	/**
	 * If a vendor or catnum NE contains semicolons or commas, it will correct
	 * the start and end offsets to exclude leading and trailing invalid characters
	 * (i.e. spaces, semicolons, commas, parenthesis).
	 */
	public static void normalizeNE(NEInfo nei, SentenceInfo si) {
		// Only vendor and catnum NEs are adjusted; all other types return unchanged.
		if (!(nei.getType().equals("vendor") || nei.getType().equals("catnum"))) {
			return;
		}
		String sentence = si.getText().getText();
		String neStr = nei.extractNE(sentence);
		// A string without a semicolon or comma is left alone, even if it has leading spaces or
		// parentheses.
		if (neStr.indexOf(';') == -1 && neStr.indexOf(',') == -1) {
			return;
		}
		System.out.println(neStr);
		int startIdx = nei.getStartIdx();
		int endIdx = nei.getEndIdx();
		
		int i;
		char[] carr = neStr.toCharArray();
		// Moves the start forward once for each leading invalid character. For example, "(Abcam;"
		// with start 10 and end 17 becomes start 11 because of the '('.
		for (i = 0; i < carr.length; i++) {
			if (isInvalidChar(carr[i])) {
				startIdx++;
			}
			else {
				break;
			}
		}
		
		// Offsets are kept as strings on NEInfo, so the adjusted value is converted back.
		nei.setStart(String.valueOf(startIdx));
		
		// Moves the end back once for each trailing invalid character. In the same example, the
		// ';' takes the end from 17 to 16.
		for (i = carr.length - 1; i >= 0; i--) {
			if (isInvalidChar(carr[i])) {
				endIdx--;
			}
			else {
				break;
			}			
		}
		nei.setEnd(String.valueOf(endIdx));
	}		
	
	public static boolean isInvalidChar(char c) {
		// The characters trimmed are space, semicolon, comma and both parentheses.
		if (c == ' ' || c == ';' || c == ',' || c == ')' || c == '(') {
			return true;
		}
		return false;
	}
	
	public BaseIEFrameInfo toBaseIEFrameInfo() {
		BaseIEFrameInfo bfi = new BaseIEFrameInfo("antibody");
		BaseSlotInfo bsi;
		
		// add antibody slot
		String splitStart = null;
		String splitEnd = null;
		if (hasSplit()) {
			splitStart = String.valueOf(splitStartIdx);
			splitEnd = String.valueOf(splitEndIdx);
		}
		// The antibody slot uses the constructor with split offsets, which are null when no split
		// is set.
		bsi = new BaseSlotInfo("antibody", antibodyNE.getStart(),
				antibodyNE.getEnd(), antibodyNE.getStatus(), splitStart, splitEnd);
		bfi.addSlot(bsi);
		
		// Each slot is included only when its field is not null, but its offsets come from the NE
		// stored in neiMap under the matching attribute name.
		if (vendor != null) {
			bsi = prepSlotInfo("vendor");
			bfi.addSlot(bsi);
		}
		if (sourceOrganism != null) {
			bsi = prepSlotInfo("source_organism");
			bfi.addSlot(bsi);
		}
		if (clonality != null) {
			bsi = prepSlotInfo("clonality");
			bfi.addSlot(bsi);
		}
		if (targetOrganism != null) {
			bsi = prepSlotInfo("target_organism");
			bfi.addSlot(bsi);
		}
		if (target != null) {
			bsi = prepSlotInfo("target");
			bfi.addSlot(bsi);
		}
		if (categoryNum != null) {
			bsi = prepSlotInfo("catnum");
			bfi.addSlot(bsi);
		}		
		// The order in which slots are added above is not final; orderSlots is applied before the
		// frame is returned.
		bfi.orderSlots();
		
		return bfi;
	}
	
	/**
	 * Builds a four-field slot from the NE's type, offsets and status, or returns null when
	 * nothing is stored under that name.
	 */
	BaseSlotInfo prepSlotInfo(String attrName) {
		NEInfo nei = neiMap.get(attrName);
		if (nei != null) {
			return new BaseSlotInfo(nei.getType(), nei.getStart(),
					nei.getEnd(), nei.getStatus());
		}
		return null;
	}
	

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AntibodyRec [");
		if (antibody != null) {
			builder.append("antibody=");
			builder.append(antibody);
			builder.append(", ");
		}
		if (targetOrganism != null) {
			builder.append("targetOrganism=");
			builder.append(targetOrganism);
			builder.append(", ");
		}
		if (sourceOrganism != null) {
			builder.append("sourceOrganism=");
			builder.append(sourceOrganism);
			builder.append(", ");
		}
		if (clonality != null) {
			builder.append("clonality=");
			builder.append(clonality);
			builder.append(", ");
		}
		if (categoryNum != null) {
			builder.append("categoryNum=");
			builder.append(categoryNum);
			builder.append(", ");
		}
		if (vendor != null) {
			builder.append("vendor=");
			builder.append(vendor);
			builder.append(", ");
		}
		if (target != null) {
			builder.append("target=");
			builder.append(target);
		}
		builder.append("]");
		return builder.toString();
	}

	public NEInfo getAntibodyNE() {
		return antibodyNE;
	}
	
	
}
