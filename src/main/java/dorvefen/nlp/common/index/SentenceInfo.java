/*
 * Holds one annotated sentence of a document: its document and sentence indices, lu and frame, the
 * text and pt TextInfo objects, and optional lists of labels, PAS labels, named entities, IE
 * frames, base frames, NomSRGroupInfo entries and acronyms, plus a dependency tree and a syntactic
 * parse tree. Instances come from fromXML, from the constructors or as copies, and are written
 * back with toXML or stored with toDB. Integer positions use -1 for unset, and each list stays
 * null until its first element is added, so callers must null-check list getters.
 */
package dorvefen.nlp.common.index;

import dorvefen.util.Assertion;
import dorvefen.util.GenUtils;
import dorvefen.util.NumberUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class SentenceInfo {
  /**
   * Source element, set only by the Element constructor; every other way of building an instance
   * leaves it null.
   */
  protected Element stElem;

  protected int docIdx;

  /**
   * -1 means unset; getSentIdx then fills it lazily from the index of text.
   */
  protected int sentIdx=-1;

  protected String lu;

  protected String frame;

  /**
   * -1 means unset; toXML then omits the place attribute, and isSameSentence treats -1 on this
   * side as matching any place.
   */
  protected int placeIdx=-1;

  protected TextInfo text;

  /**
   * Second TextInfo, written as a child named pt; toXML and toDB need it non-null just like text.
   */
  protected TextInfo pt;

  protected List<LabelInfo> labelList;

  protected List<NEInfo> neList;

  protected String description;

  protected String luID;

  // supports annotations to multiple frames
  protected List<IEFrameInfo> ieFrameList;

  /**
   * Serialized as the label attribute of the sentence element.
   */
  protected String annotationLabel;
  
  protected List<PASLabelInfo> pasLabelList;

  /**
   * Both are -1 when unset and are written as start and end attributes only when set.
   */
  protected int startIdx=-1;
  protected int endIdx=-1;

  protected List<NomSRGroupInfo> nsrgiList;

  protected String pasDescription;

  protected DependencyTreeInfo dti;

  protected List<AcronymInfo> acronymList;
  
  protected SyntacticParseTreeInfo spt;
  
  // supports base frame annotations
  protected List<BaseIEFrameInfo>  baseFrameList;

  /**
   * Leaves every field at its default; fromXML uses it and then fills the fields directly.
   */
  public SentenceInfo() {}

  /**
   * Reads docIdx from the idx attribute of the element's parent and sentIdx from the idx attribute
   * of its text child; text and pt stay null here.
   */
  public SentenceInfo(Element stElem) {
    this.stElem = stElem;
    this.docIdx = NumberUtils.getInt(stElem.getParentElement().getAttributeValue("idx"));
    this.sentIdx = NumberUtils.getInt(stElem.getChild("text").getAttributeValue("idx"));
  }

  /**
   * text and pt go through the TextInfo copy constructor, while lu, frame and the positions keep
   * their defaults.
   */
  public SentenceInfo(int docIdx, int sentIdx, TextInfo text, TextInfo pt) {
    this.docIdx = docIdx;
    this.sentIdx = sentIdx;
    this.text = new TextInfo(text);
    this.pt = new TextInfo(pt);
  }

  /**
   * Stores text and labelList as given rather than copying them, so later addLabelInfo calls
   * extend the caller's list; the indices stay at their defaults.
   */
  public SentenceInfo(String lu, String frame, TextInfo text, List<LabelInfo> labelList) {
    this.lu = lu;
    this.frame = frame;
    this.text = text;
    this.labelList = labelList;
  }

	  /**
	   * Full positional constructor; pass -1 for placeIdx, startIdx or endIdx to leave them unset.
	   */
	  public SentenceInfo(int docIdx, int sentIdx, String lu, String frame, int placeIdx, TextInfo text,  TextInfo pt, int startIdx, int endIdx) {
	    this.docIdx = docIdx;
	    this.sentIdx = sentIdx;
	    this.lu = lu;
	    this.frame = frame;
	    this.placeIdx = placeIdx;
	    this.startIdx = startIdx;
	    this.endIdx = endIdx;
    	this.text = new TextInfo(text);
      this.pt = new TextInfo(pt);
	  }

  public SentenceInfo(SentenceInfo other) {
    this(other, null);
  }

  /**
   * Labels, NEs and the dependency tree go through their copy constructors, whereas PAS labels,
   * NomSRGroupInfo entries and acronyms are added as the same objects and spt is shared.
   * ieFrameList, baseFrameList, annotationLabel and stElem are not carried over. The add methods
   * create a list only when other has one, so null lists stay null.
   */
  public SentenceInfo(SentenceInfo other, Integer newDocIdx) {
    // A null newDocIdx keeps the source docIdx; for example newDocIdx 5 puts the copy in document
    // 5 with the same sentIdx.
    if (newDocIdx!=null)
      this.docIdx = newDocIdx;
    else
      this.docIdx = other.docIdx;
    this.sentIdx = other.sentIdx;
    this.lu = other.lu;
    this.frame = other.frame;
    this.placeIdx = other.placeIdx;
    this.description = other.description;
    this.luID = other.luID;
    this.startIdx = other.startIdx;
    this.endIdx = other.endIdx;
    this.text = new TextInfo(other.text);
    this.pt = new TextInfo(other.pt);
    this.pasDescription = other.pasDescription;
    if (other.labelList!=null) {
      for (LabelInfo li : other.labelList) {
        addLabelInfo(new LabelInfo(li));
      }
    }
    if (other.neList!=null) {
      for (NEInfo nei : other.neList) {
        addNEInfo(new NEInfo(nei));
      }
    }
    if (other.pasLabelList!=null) {
      for (PASLabelInfo pli : other.pasLabelList) {
        addPASLabelInfo(pli);
      }
    }
    if (other.dti!=null) {
      this.dti = new DependencyTreeInfo(other.dti);

    }
    if (other.nsrgiList!=null) {
      for (NomSRGroupInfo nsrgi : other.nsrgiList) {
        addNomSRGroupInfo(nsrgi);
      }
    }
    if (other.acronymList!=null) {
      for (AcronymInfo acri : other.acronymList) {
    	  addAcronymInfo(acri);
      }
    }
    if (other.spt!=null) {
      this.spt = other.spt;
    }
  }

  /**
   * Children are looked up by name, so their order inside the element does not matter. Missing
   * place, start and end attributes leave -1, and a list is created only when at least one
   * matching child exists, so it stays null otherwise.
   */
  public static SentenceInfo fromXML(Element el) {
    SentenceInfo si = new SentenceInfo();
    si.lu = el.getAttributeValue("lu");
    if (el.getAttribute("frame")!=null) {
      si.frame = el.getAttributeValue("frame");
    }
    if (el.getAttributeValue("place")!=null) {
      si.placeIdx = NumberUtils.getInt(el.getAttributeValue("place"));
    }
    if (el.getAttributeValue("start")!=null) {
      si.startIdx = NumberUtils.getInt(el.getAttributeValue("start"));
    }
    if (el.getAttributeValue("end")!=null) {
      si.endIdx = NumberUtils.getInt(el.getAttributeValue("end"));
    }
    si.luID = el.getAttributeValue("luID");
    if (el.getAttribute("label")!=null)
      si.setAnnotationLabel(el.getAttributeValue("label"));
    // text and pt are read without a presence check.
    si.text = TextInfo.fromXML(el.getChild("text"));
    si.pt = TextInfo.fromXML(el.getChild("pt"));
    List labelElems = el.getChildren("label");
    if (!labelElems.isEmpty()) {
      si.labelList = new ArrayList<LabelInfo>(labelElems.size());
      for (Iterator labelIter = labelElems.iterator();labelIter.hasNext();) {
        Element labelEl = (Element)labelIter.next();
        si.labelList.add(LabelInfo.fromXML(labelEl));
      }
    }
    List pasLabelElems = el.getChildren("pasLabel");
    if (!pasLabelElems.isEmpty()) {
      si.pasLabelList = new ArrayList<PASLabelInfo>(pasLabelElems.size());
      for (Iterator pasLabelIter = pasLabelElems.iterator();
           pasLabelIter.hasNext();) {
        Element plEl = (Element)pasLabelIter.next();
        si.pasLabelList.add(PASLabelInfo.fromXML(plEl));
      }
    }
    List nsrgiElems = el.getChildren("nom-srg");
    if (!nsrgiElems.isEmpty()) {
      si.nsrgiList = new ArrayList<NomSRGroupInfo>(nsrgiElems.size());
      for (Iterator i = nsrgiElems.iterator();i.hasNext();) {
        Element nsrgEl = (Element)i.next();
        si.nsrgiList.add(NomSRGroupInfo.fromXML(nsrgEl));
      }
    }
    List neElems = el.getChildren("ne");
    if (!neElems.isEmpty()) {
      si.neList = new ArrayList<NEInfo>(neElems.size());
      for (Iterator neIter = neElems.iterator();neIter.hasNext();) {
        Element neEl = (Element)neIter.next();
        si.neList.add(NEInfo.fromXML(neEl));
      }
    }
    if (el.getChild("description")!=null)
      si.description = el.getChildTextTrim("description");
    if (el.getChild("pasDescription")!=null)
      si.pasDescription = el.getChildTextTrim("pasDescription");
    List iefElems = el.getChildren("ie-frame");
    if (!iefElems.isEmpty()) {
      si.ieFrameList = new ArrayList<IEFrameInfo>(iefElems.size());
      for (Iterator iefIter = iefElems.iterator();
           iefIter.hasNext();) {
        Element iefEl = (Element)iefIter.next();
        si.ieFrameList.add(IEFrameInfo.fromXML(iefEl));
      }
    }
    List bfElems = el.getChildren("base-frame");
    if (!bfElems.isEmpty()) {
      si.baseFrameList = new ArrayList<BaseIEFrameInfo>(bfElems.size());
      for (Iterator bfIter = bfElems.iterator();bfIter.hasNext();) {
        Element bfEl = (Element)bfIter.next();
        si.baseFrameList.add(BaseIEFrameInfo.fromXML(bfEl));
      }
    }
    Element dtel = el.getChild("dep-tree");
    if (dtel!=null) {
      si.dti = DependencyTreeInfo.fromXml(dtel);
    }
    List acrElems = el.getChildren("acronym");
    if (!acrElems.isEmpty()) {
    	si.acronymList = new ArrayList<AcronymInfo>(acrElems.size());
      for (Iterator i = acrElems.iterator();i.hasNext();) {
        Element ae = (Element)i.next();
        si.acronymList.add(AcronymInfo.fromXML(ae));
      }
    }
    Element ace;
    if ((ace = el.getChild("spt"))!=null) {
      si.spt = SyntacticParseTreeInfo.fromXml(ace);
    }
    return si;
  }

  /**
   * Mirrors fromXML: attributes only for set values (non-null strings, positions other than -1),
   * then text, pt, the parse trees and each non-null list as children. text and pt must be
   * non-null.
   */
  public Element toXML() {
    Element el = new Element("sentence");
    if (lu != null) {
      el.setAttribute("lu", lu);
    }
    if (luID!=null)
      el.setAttribute("luID",this.luID);
    if (frame!=null)
      el.setAttribute("frame", frame);
    if (placeIdx!=-1)
      el.setAttribute("place", String.valueOf(placeIdx));
    if (startIdx!=-1)
      el.setAttribute("start",String.valueOf(startIdx));
    if (endIdx!=-1)
      el.setAttribute("end",String.valueOf(endIdx));
    if (getAnnotationLabel()!=null) {
      el.setAttribute("label",getAnnotationLabel());
    }
    el.addContent(text.toXML());
    // Written under the name pt so fromXML can find it apart from the text child.
    el.addContent(pt.toXML("pt"));
    if (spt!=null) {
      el.addContent(spt.toXml());
    }
    if (labelList != null) {
      for (LabelInfo li : labelList) {
        el.addContent(li.toXML());
      }
    }
    if (pasLabelList != null) {
      for (PASLabelInfo pli : pasLabelList) {
        el.addContent(pli.toXML());
      }
    }
    if (nsrgiList != null) {
      for (NomSRGroupInfo nsrgi : nsrgiList) {
        el.addContent(nsrgi.toXML());
      }
    }
    if (description != null) {
      Element del = new Element("description");
      del.addContent(description);
      el.addContent(del);
    }
    if (pasDescription != null) {
      Element pdel = new Element("pasDescription");
      pdel.addContent(pasDescription);
      el.addContent(pdel);
    }
    if (neList != null) {
      for (NEInfo ne : neList) {
        el.addContent(ne.toXML());
      }
    }
    if (ieFrameList != null) {
      for (IEFrameInfo iefi : ieFrameList) {
        el.addContent(iefi.toXML());
      }
    }
    if (baseFrameList != null) {
      for (BaseIEFrameInfo bfi : baseFrameList) {
        el.addContent(bfi.toXML());
      }
    }
    if (acronymList != null) {
      for (AcronymInfo acri : acronymList) {
    	  el.addContent(acri.toXML());
      }
    }
    if (dti!=null) {
      el.addContent(dti.toXML());
    }
    return el;
  }

	/**
	 * A match needs the same sentIdx and lu, a compatible place and equal text strings. A placeIdx
	 * of -1 on this object skips the place check, so the test is not symmetric: this place -1
	 * against other place 3 matches, but the reverse comparison returns false.
	 */
	public boolean isSameSentence(SentenceInfo other) {
		if (other.sentIdx != sentIdx || !other.lu.equals(lu))
			return false;
		if (frame != null && other.frame != null && other.frame.equals(frame)) {
			if (placeIdx != -1 && placeIdx != other.placeIdx) {
				return false;
			}
			return other.text.getText().equals(text.getText());
		} else if ((other.frame != null && frame == null)  || (other.frame == null && frame != null)) {
			return false;
		}
		if (placeIdx != -1 && placeIdx != other.placeIdx) {
			return false;
		}
		return other.text.getText().equals(text.getText());
	}
	
  /**
   * Appends each label of other whose FE is not yet present, as the same object, then merges NEs
   * keyed by start, end and type. Returns true only if something was added, and returns false at
   * once, before NEs are looked at, when other has no labels. Both label lists must be non-null.
   * Example: this has Agent, other has Agent and Theme, so Theme is appended and the result is
   * true.
   */
  public boolean mergeSentenceAnnotations(SentenceInfo other) {
    Map<String, LabelInfo> labelMap = new HashMap<String,LabelInfo>(7);
    for (LabelInfo li : labelList) {
      labelMap.put(li.getFe(), li);
    }
    List<LabelInfo> oliList = other.getLabelList();
    if (oliList.isEmpty()) {
      return false;
    }
    boolean needsMerge = false;
    for (LabelInfo li : oliList) {
      if (!labelMap.containsKey(li.getFe())) {
        needsMerge = true;
        labelList.add(li);
      }
    }
    Map<String,NEInfo> neMap = new HashMap<String,NEInfo>(7);
    if (neList!=null) {
      for (NEInfo ne : neList) {
        String key = ne.getStart()+"_"+ne.getEnd()+"_"+ne.getType();
        neMap.put(key,ne);
      }
      if (other.neList!=null && neList==null) {
        neList = new ArrayList<NEInfo>(3);
      }
    }
    // If both sentences already have NE lists nothing is merged and a message goes to stderr; only
    // when this sentence has none are all of other's NEs appended, since neMap is then empty.
    if (neList!=null && other.neList!=null) {
      System.err.println("Skipping merge of new NE list with existing NE list of sentence "+this);
    } else if (other.neList!=null) {
      if (neList==null) {
        neList = new ArrayList<NEInfo>(3);
      }
      for (NEInfo ne : other.neList) {
        String key = ne.getStart()+"_"+ne.getEnd()+"_"+ne.getType();
        if (!neMap.containsKey(key)) {
          needsMerge = true;
          neList.add(ne);
        }
      }
    }
    return needsMerge;
  }


  public boolean hasNamedEntities() {
    return neList!=null && !neList.isEmpty();
  }

  @Override
	public String toString() {
    StringBuilder buf = new StringBuilder(200);
    buf.append("SentenceInfo::[");
    buf.append("sentIdx=").append(text.getIdx());
    buf.append(",lu=").append(lu);
    buf.append(",placeIdx=").append(placeIdx);
    buf.append("\n,text=").append(text.getIdx());
    for (LabelInfo li : labelList) {
      buf.append('\n').append(li.toString());
    }
    buf.append(']');
    return buf.toString();
  }

  public Element getStElem() {
    return stElem;
  }

  public int getDocIdx() {
    return docIdx;
  }

  /**
   * The first call with sentIdx at -1 copies the index of text and caches it, so text must be set
   * whenever sentIdx is unset.
   */
  public int getSentIdx() {
    if (sentIdx==-1) {
      sentIdx = this.getText().getIdx();
    }
    return sentIdx;
  }

  public String getLu() {
    return lu;
  }

  public String getFrame() {
    return frame;
  }

  public int getPlaceIdx() {
    return placeIdx;
  }

	/**
	 * Maps -1 or any other negative value to 0; for example -1 gives 0 and 2 gives 2.
	 */
	public int getZeroBasedPlaceIdx() {
		if (placeIdx<0) {
		    return 0; 
		} else {
		    return placeIdx;
	    }
	}
  
  public TextInfo getText() {
    return text;
  }

  public TextInfo getPt() {
    return pt;
  }

  public List<LabelInfo> getLabelList() {
    return labelList;
  }

  public List<NEInfo> getNeList() {
    return neList;
  }

  public void addNEInfo(NEInfo nei) {
    if (neList==null) {
      neList = new ArrayList<NEInfo>(1);
    }
    neList.add(nei);
  }

  public void addLabelInfo(LabelInfo li) {
    if (labelList==null) {
      labelList = new ArrayList<LabelInfo>(2);
    }
    labelList.add(li);
  }

  /**
   * idx must be a valid position in a non-null labelList.
   */
  public void replaceLabelInfo(LabelInfo li,int idx) {
    labelList.set(idx,li);
  }

  public void addPASLabelInfo(PASLabelInfo pli) {
    if (pasLabelList==null) {
      pasLabelList = new ArrayList<PASLabelInfo>(2);
    }
    pasLabelList.add(pli);
  }

  public void addNomSRGroupInfo(NomSRGroupInfo nsrgi) {
    if (nsrgiList==null) {
      nsrgiList = new ArrayList<NomSRGroupInfo>(2);
    }
    nsrgiList.add(nsrgi);
  }

  public String getDescription() {
    return description;
  }

  /**
   * Sorts in place by ascending start, parsed to int with NumberUtils.getInt; starts 12, 3, 7
   * become 3, 7, 12.
   */
  public void orderNamedEntities() {
    if (neList!=null && !neList.isEmpty()) {
      Collections.sort(neList, new Comparator<NEInfo>() {
        public int compare(NEInfo ne1, NEInfo ne2) {
          return NumberUtils.getInt(ne1.getStart()) -
              NumberUtils.getInt(ne2.getStart());
        }
      });
    }
  }

  /**
   * Uses List.remove, so only the first entry equal to ne2Remove is dropped.
   */
  public void removeNE(NEInfo ne2Remove) {
    if (neList!=null) {
      neList.remove(ne2Remove);
    }
  }

  /**
   * Sets the list to null rather than emptying it; hasNamedEntities then returns false and
   * addNEInfo starts a new list.
   */
  public void clearNEs() {
    neList = null;
  }

  public boolean hasEntityOfType(String neType) {
    if (neList==null)
      return false;
    for (NEInfo ne : neList) {
      if (ne.getType().equals(neType)) {
        return true;
      }
    }
    return false;
  }

  public void setFrame(String frame) {
    this.frame = frame;
  }

  public void setLu(String lu) {
    this.lu = lu;
  }

  public void setPlaceIdx(int placeIdx) {
    this.placeIdx = placeIdx;
  }

  /**
   * Returns false and adds nothing when an existing entry matches frameInfo; otherwise appends it
   * and returns true, so the first frame is always added.
   */
  public boolean addIEFrameInfo(IEFrameInfo frameInfo) {
    if (ieFrameList==null) {
      ieFrameList = new ArrayList<IEFrameInfo>(1);
    }
    if (!ieFrameList.isEmpty()) {
      for (IEFrameInfo fi : ieFrameList) {
        if (fi.matches(frameInfo)) {
          return false;
        }
      }
      ieFrameList.add(frameInfo);
    } else {
      ieFrameList.add(frameInfo);
    }
    return true;
  }

  public List<IEFrameInfo> getIeFrameList() {
    return ieFrameList;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getAnnotationLabel() {
		return annotationLabel;
	}

	public void setAnnotationLabel(String annotationLabel) {
		this.annotationLabel = annotationLabel;
	}

  /**
   * Inserts the sentence row, reads back its id with getId on the same doc, file, sentence and
   * place key, then writes pt, text, labels, IE frames and NEs against that id. PAS labels, trees,
   * acronyms, base frames, start and end are not stored here.
   */
  public void toDB(Connection con,int fileInfoId) throws SQLException {
    PreparedStatement pst = null;
    try {
      pst = con.prepareStatement("insert into sentence_info (doc_idx, file_info_id, sent_idx, place_idx, frame, lu, lu_id, descr) values(?,?,?,?,?,?,?,?)");
      pst.setInt(1,this.getDocIdx());
      pst.setInt(2,fileInfoId);
      pst.setInt(3,this.getSentIdx());
      pst.setInt(4,this.getPlaceIdx());
      pst.setString(5,this.getFrame());
      pst.setString(6,this.getLu());
      pst.setString(7,this.luID);
      pst.setString(8,this.getDescription());
      pst.executeUpdate();
    } finally {
      GenUtils.close(pst);
    }
    int siId = getId(con,fileInfoId);
    // getId returns -1 when no row matches the key, which this assertion checks before any child
    // rows are written.
    Assertion.assertTrue(siId!=-1);
    pt.toDB(con,siId,"pt");
    text.toDB(con,siId,"text");
    if (labelList!=null) {
      for (LabelInfo li : labelList) {
        li.toDB(con,siId);
      }
    }
    if (ieFrameList!=null) {
      for (IEFrameInfo fi : ieFrameList) {
        fi.toDB(con,siId);
      }
    }
    if (neList!=null) {
      for (NEInfo nei : neList) {
        nei.toDB(con,siId);
      }
    }
  }

  /**
   * Returns the id of the first row matching docIdx, fileInfoId, sentIdx and placeIdx, or -1 when
   * none exists; getSentIdx may first fill sentIdx from text.
   */
  public int getId(Connection con, int fileInfoId) throws SQLException {
    PreparedStatement pst = null;
    try {
      pst = con.prepareStatement("select id from sentence_info where doc_idx = ? and file_info_id = ? and sent_idx = ? and place_idx = ?");
      pst.setInt(1,this.getDocIdx());
      pst.setInt(2,fileInfoId);
      pst.setInt(3,this.getSentIdx());
      pst.setInt(4,this.getPlaceIdx());
      int id = -1;
      java.sql.ResultSet rs = pst.executeQuery();
      if (rs.next()) {
        id = rs.getInt(1);
      }
      rs.close();
      return id;
    } finally {
      GenUtils.close(pst);
    }
  }

  /**
   * Strips a trailing .v from lu: run.v gives run, run.n is returned unchanged, and a null lu
   * gives null.
   */
  public String getPredicate() {
    if (lu==null) return null;
    return lu.replaceFirst("\\.v$","");
  }

	public List<PASLabelInfo> getPasLabelList() {
		return pasLabelList;
	}

	public int getStartIdx() {
		return startIdx;
	}

	public int getEndIdx() {
		return endIdx;
	}

	public void setStartIdx(int startIdx) {
		this.startIdx = startIdx;
	}

	public void setEndIdx(int endIdx) {
		this.endIdx = endIdx;
	}

	public List<NomSRGroupInfo> getNsrgiList() {
		return nsrgiList;
	}

  /**
   * Also writes the index into text so both stay in step; text must be non-null.
   */
  public void setSentIdx(int sentIdx) {
    this.sentIdx = sentIdx;
    text.idx = sentIdx;
  }

	public String getPasDescription() {
		return pasDescription;
	}

	public void setPasDescription(String pasDescription) {
		this.pasDescription = pasDescription;
	}

  public DependencyTreeInfo getDti() {
    return dti;
  }

  public void setDti(DependencyTreeInfo dti) {
    this.dti = dti;
  }

	public void addAcronymInfo(AcronymInfo acri) {
		if (acronymList==null) {
			acronymList = new ArrayList<AcronymInfo>(1);
		}
		acronymList.add(acri);
	}

	public List<AcronymInfo> getAcronymList() {
		return acronymList;
	}

  public void setPt(TextInfo pt) {
    this.pt = pt;
  }

	public SyntacticParseTreeInfo getSpt() {
		return spt;
	}

	public void setSpt(SyntacticParseTreeInfo spt) {
		this.spt = spt;
	}

	public List<BaseIEFrameInfo> getBaseFrameList() {
		return baseFrameList;
	}

  /**
   * Created lazily like the other lists, so hasAnyBaseFrames reports false until the first add.
   */
  public void addBaseIEFrameInfo(BaseIEFrameInfo bfi) {
    if (baseFrameList==null) {
      baseFrameList = new ArrayList<BaseIEFrameInfo>(2);
    }
    baseFrameList.add(bfi);
  }

	public boolean hasAnyBaseFrames() {
		return baseFrameList!=null && !baseFrameList.isEmpty();
	}
}
