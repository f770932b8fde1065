/*
 * Holds one document's index with its SRL and nominalization frame wrappers. The index is the key
 * the panel uses to fetch frames.
 */
package dorvefen.nlp.ie.nominalization.ui;

import java.util.List;

public class DocWrapper {
	protected int docIdx;
	List<SRLIEFrameWrapper> srlWrappers;
	List<IEFrameWrapper> nomWrappers;
	
	public DocWrapper(int docIdx,List<SRLIEFrameWrapper> srlWrappers, List<IEFrameWrapper> nomWrappers) {
		super();
		this.docIdx = docIdx;
		this.srlWrappers=srlWrappers;
		this.nomWrappers=nomWrappers;
	}

	int getDocIdx() {
		return docIdx;
	}

	List<SRLIEFrameWrapper> getSrlWrappers() {
		return srlWrappers;
	}


	List<IEFrameWrapper> getNomWrappers() {
		return nomWrappers;
	}

	/**
	 * Gives the list label, for example index 3 with SRL frames shows "3 -" followed by the first
	 * frame's sentence, or just "3 -" without any.
	 */
	public String toString(){
		StringBuilder sb= new StringBuilder();
		sb.append(docIdx);
		sb.append(" -");
		if(srlWrappers!=null && !srlWrappers.isEmpty())
			sb.append(srlWrappers.get(0).getSentence());
		return sb.toString();
	}
	
}
