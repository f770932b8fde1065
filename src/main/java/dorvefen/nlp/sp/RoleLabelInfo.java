/*
 * Pairs a LabelAnnotation with one of the type codes below and a golden flag, and tests whether
 * two such labels' spans overlap.
 */
package dorvefen.nlp.sp;

import dorvefen.nlp.common.util.SRLUtils;
import dorvefen.nlp.types.framenet.LabelAnnotation;

public class RoleLabelInfo {
	LabelAnnotation la;
	int type;
	boolean golden = false;
	
	public static final int CORRECT	= 1;
	public static final int FALSE_POSITIVE = 2;
	public static final int FALSE_NEGATIVE = 3;
	public static final int OVERLAP = 4;
	
	public RoleLabelInfo(LabelAnnotation la, int type, boolean golden) {
		this.la = la;
		this.type = type;
		this.golden = golden;
	}
	
	/**
	 * Delegates to SRLUtils.overlaps with both annotations' start and end indices.
	 */
	public boolean overlaps(RoleLabelInfo other) {
		return SRLUtils.overlaps(la.getStartIdx(), la.getEndIdx(),
			other.la.getStartIdx(), other.la.getEndIdx());
	}

	public LabelAnnotation getLa() {
		return la;
	}

	public int getType() {
		return type;
	}

	public boolean isGolden() {
		return golden;
	}
	
}
