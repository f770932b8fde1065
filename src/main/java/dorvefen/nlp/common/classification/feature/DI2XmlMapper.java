/*
 * Collects one HRDataInstance per classified constituent, together with its sentence context.
 * Unless features are suppressed, each instance also gets one DIElement per feature, recording the
 * feature's value and its slot position in the flattened feature vector. Instances with the same
 * sentence key share one SentenceContext object, which lets both save methods start a new
 * sentence-di-set whenever that object changes between consecutive instances. saveXmlStream writes
 * instances in insertion order through StAX, while saveXml sorts them and builds a JDOM tree. The
 * static load and loadStream read such a file back into a list.
 */
package dorvefen.nlp.common.classification.feature;

import dorvefen.nlp.common.classification.Feature;
import dorvefen.nlp.common.classification.FeatureType;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.LogMultiplexer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javanet.staxutils.IndentingXMLStreamWriter;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.jdom.Comment;
import org.jdom.Element;

/**
 * Write features/classes to XML file with sentence
 * associated with each feature instance mapped.
 * To facilitate this class, each SentenceFeatures
 * must have sentence ID associated. 
 */
public class DI2XmlMapper {

	/**
	 * Instances in the order addInstance received them; saveXml sorts this list in place.
	 */
	protected List<HRDataInstance> hrdiList = new ArrayList<HRDataInstance>();
	protected LinkedHashMap<String,FeatureType> ftMap;
	/**
	 * Maps a sentence key to its single shared context, so context identity stands for sentence
	 * identity.
	 */
	private Map<String,SentenceContext> ctxMap = new HashMap<String,SentenceContext>();
	private boolean suppressFeatures = true;
		
	static final LogMultiplexer _lm = LogMultiplexer.getLogger("FeatureManager");
	
	public DI2XmlMapper(LinkedHashMap<String,FeatureType> ftMap) {
		// With the one-argument constructor features are suppressed, so instances keep only their
		// feature count.
		this(ftMap, true);
	}
	
	public DI2XmlMapper(LinkedHashMap<String,FeatureType> ftMap, boolean suppressFeatures) {
		
		this.ftMap = ftMap;
		this.suppressFeatures = suppressFeatures;
		
	}

	public void addInstance(List<Feature> features, 
			ConstituentFeatures cf, SentenceFeatures sf,
			int instanceIdx, String classLabel) throws Exception {

		String key = sf.getKey();
		SentenceContext ctx = ctxMap.get(key);
		if (ctx == null) {
			ctx = new SentenceContext(sf.getDocIdx(), sf.getSentenceIdx(),
					sf.getRelTermIdx(), sf.getSentence());
			ctxMap.put(key, ctx);
		}
		
		HRDataInstance hrdi = 
			new HRDataInstance(instanceIdx, cf.getConstituent(), 
					classLabel, features.size(), ctx, 
						cf.getStartTermIdx(), cf.getEndTermIdx());
		hrdiList.add(hrdi);
	
		// offset is the number of slots used by earlier features, so fIdx is a 1-based position
		// across all features. Example: a categorical feature with 5 possible values whose value
		// sits at position 3 gets fIdx 3 and moves offset to 5. A following numeric feature then
		// gets fIdx 6 and offset 6.
		int offset = 0;
		for (Feature f : features) {
			FeatureType ft = f.getType();
			int idx = -1;
			int fIdx = -1;
			boolean hasOther = false;
			// numeric features take a single slot; all others take one slot per possible value
			if (ft.getType() != FeatureType.NUMERIC) {
				int posIdx = ft.getPosIdx(f.getValue());
				// A position of zero or less is handled as an unseen value: the position of
				// "<other>" is used instead and the element is flagged.
				if (posIdx <= 0) {
					posIdx = ft.getPosIdx("<other>");
					hasOther = true;
				}
				idx = posIdx;
				fIdx = offset + posIdx;
				offset += ft.getNumPossibleValues();
			}
			else {
				fIdx = offset + 1;
				offset++;
			}
			// Slot positions advance even when elements are not stored, so offset stays consistent
			// for every later feature.
			if (!suppressFeatures) {
				DIElement die = new DIElement(ft.getName(), f.getValue(), idx, fIdx,
					(hasOther)? DIElement.YES: DIElement.NO);
				hrdi.addElement(die);
			}
		}
		
	}
	
	/**
	 * Save into XML format by streaming facility. 
	 */
	public void saveXmlStream(String outFile) throws Exception {
			
		BufferedWriter out = null;
		XMLStreamWriter writer = null;
		XMLOutputFactory factory = XMLOutputFactory.newInstance();
		try {
			out = new BufferedWriter(new FileWriter(new File(outFile)));
			writer = new IndentingXMLStreamWriter(factory.createXMLStreamWriter(out));
 
	        writer.writeStartDocument();
	        
	        writer.writeStartElement("data-set");
	        writer.writeComment(GenUtils.prepCreatorComment(getClass().getName()));
				
			// Instances are not sorted here, so a sentence-di-set opens each time the context
			// object differs from the previous instance's. Instances of one sentence that are
			// separated by others produce more than one group.
			SentenceContext curCtx = null;
	        for (HRDataInstance hrdi : hrdiList) {
	        	if (hrdi.getSentenceCtx() != curCtx) {
	        		writer.flush();

	        		if (curCtx != null) {
	        			writer.writeEndElement();
	        		}
	        		writer.writeStartElement("sentence-di-set");
	        		hrdi.getSentenceCtx().toXml(writer);
	        		curCtx = hrdi.getSentenceCtx();
	        	}
	        	hrdi.toXml(writer);
	        }
	        // Closes the last open sentence-di-set; when the list is empty none was opened.
	        if (!hrdiList.isEmpty()) {
	        	writer.writeEndElement();
	        }
	        
	        writer.writeEndElement();
            
	        writer.writeEndDocument();
		}
		finally {
			// Under the StAX API, closing the writer does not close the underlying stream, so the
			// file writer is closed separately.
			if (writer != null) {
				writer.close();
			}
			FileUtils.close(out);
		}
	}
	
	/**
	 * Use this method when the hrdiList is small.
	 */
	public void saveXml(String outFile) throws Exception {
	
		Element rootEl = new Element("data-set");
		Comment comment = new Comment(GenUtils.prepCreatorComment(getClass().getName()));
		rootEl.addContent(comment);

		// Orders by sentence index, then place index. The sort is stable, so instances with equal
		// indices keep their insertion order, and grouping still relies on their context objects
		// being adjacent.
		Collections.sort(hrdiList, new Comparator<HRDataInstance>() {
			@Override
			public int compare(HRDataInstance o1, HRDataInstance o2) {
				int diff = o1.getSentenceCtx().getSentIdx() - o2.getSentenceCtx().getSentIdx();
				if (diff == 0) {
					diff = o1.getSentenceCtx().getPlaceIdx() - o2.getSentenceCtx().getPlaceIdx();
				}
				return diff;
			}
		});
		
		SentenceContext curCtx = null;
		Element sentEl = null;
		for (HRDataInstance hrdi : hrdiList) {
			if (hrdi.getSentenceCtx() != curCtx) {
				// Each context change adds a new sentence element to the root, and the instances
				// that follow are appended to it.
				sentEl = hrdi.getSentenceCtx().toXml();
				rootEl.addContent(sentEl);
				curCtx = hrdi.getSentenceCtx();
			}
			sentEl.addContent(hrdi.toXml());
		}
		
		_lm.info("saving " + outFile);
		GenUtils.saveXML(rootEl, outFile);
	}

	/**
	 * Load XML file to access HRDataInstance(s). 
	 */
	public static List<HRDataInstance> load(String di2XmlFile) throws Exception {
		Element rootEl = GenUtils.loadXML(di2XmlFile);
	
		// Every instance is linked to the context parsed from its enclosing sentence-di-set.
		List<?> children = rootEl.getChildren("sentence-di-set");
		List<HRDataInstance> hrdiList = new ArrayList<HRDataInstance>();
		for (Object o : children) {
			Element sce = (Element)o;
			SentenceContext sc = SentenceContext.fromXml(sce);
			List<?> children2 = sce.getChildren("hrdi");
			for (Object o2 : children2) {
				Element he = (Element)o2;
				HRDataInstance hrdi = HRDataInstance.fromXml(he, sc);
				hrdiList.add(hrdi);
			}
		}
		
		return hrdiList;
	}
	
	public static List<HRDataInstance> loadStream(String di2XmlFile) throws Exception {
	
		List<HRDataInstance> hrdiList = new ArrayList<HRDataInstance>();

		BufferedReader in = null;
		XMLInputFactory factory = XMLInputFactory.newInstance();
		XMLStreamReader reader = null;
		try {
			in = new BufferedReader(new FileReader(di2XmlFile));
            reader = factory.createXMLStreamReader(in);
            int event = reader.getEventType();
            SentenceContext curCtx = null;
            // Walks all parse events; each hrdi takes the context of the latest sentence-di-set
            // start seen before it.
            while (true) {
                switch(event){
                case XMLStreamConstants.START_ELEMENT: 
                	{
                		String tagName = reader.getName().getLocalPart();
                		if (tagName.equals("sentence-di-set")) {
                			curCtx = SentenceContext.fromXml(reader);
                		}
                		else if (tagName.equals("hrdi")) {
                			HRDataInstance hrdi = HRDataInstance.fromXml(reader, curCtx);
                			hrdiList.add(hrdi);
                		}
                	} 
                	break;
                } 
                if(reader.hasNext()) {
                    event = reader.next();
                } 
                else {
                    break;
                } 
            }
		}
		finally {
        	if (reader != null) {
        		reader.close();
        	}
        	FileUtils.close(in);
        }
		
		return hrdiList;
	}
	
	public boolean isSuppressFeatures() {
		return suppressFeatures;
	}
}
