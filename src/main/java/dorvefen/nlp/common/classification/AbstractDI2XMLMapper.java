package dorvefen.nlp.common.classification;

import dorvefen.nlp.common.CharSetEncoding;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Map;

import javanet.staxutils.IndentingXMLStreamWriter;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.jdom.Element;

/**
 * A concrete mapper would use this class to map data instances
 * to the appropriate ML training data format.
 */
public abstract class AbstractDI2XMLMapper
{
	/**
	 * Convenience method to avoid the ugly
	 * StAX idiosyncrasies..
	 */
	public static XMLStreamWriter createXmlStreamWriter(String xmlFile, CharSetEncoding csEncoding) throws Exception
	{
		// Only the UTF8 constant selects UTF-8; every other encoding value, including null, falls
		// back to ISO-8859-1.
		XMLOutputFactory factory = XMLOutputFactory.newInstance();
		String encoding;
		if(csEncoding == CharSetEncoding.UTF8){
			encoding = "UTF-8";
		}else{
			encoding = "ISO-8859-1";
		}
		// The stream is owned by the returned writer; the caller must close it to flush the
		// buffered output to the file.
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(xmlFile)), encoding));
		XMLStreamWriter writer = new IndentingXMLStreamWriter(factory.createXMLStreamWriter(out));
		return writer;
	}

	/**
	 * Adds a feature to the output XML record.
	 * The feature index is based on the given offset and the
	 * the value of the feature position into the feature type.
	 * The offset value is increased.
	 */
	protected int addFeature(Map<String, FeatureType> ftMap, String featureName, String featureValue, Element diElem, int offset)
	{
		Element ftElem = new Element("ft");
		diElem.addContent(ftElem);
		ftElem.setAttribute("name", featureName);
		ftElem.addContent(featureValue);

		// Throws a NullPointerException if the feature name has no entry in the map.
		FeatureType ft = ftMap.get(featureName);
		if(!ft.isNumeric()){
			// Positions start at 1, so a result of 0 or below means the value is unknown and is
			// mapped to the "<other>" slot.
			int posIdx = ft.getPosIdx(featureValue);
			if(posIdx <= 0){
				posIdx = ft.getPosIdx("<other>");
				ftElem.setAttribute("other", "true");
			}
			ftElem.setAttribute("idx", String.valueOf(posIdx));
			// Example: with offset 10 and posIdx 3 the global index is 13; the next feature then
			// starts after all possible values of this one.
			int idx = offset + posIdx;
			ftElem.setAttribute("fIdx", String.valueOf(idx));
			offset += ft.getNumPossibleValues();
		}else{
			// A numeric feature occupies exactly one index, one past the current offset.
			ftElem.setAttribute("fIdx", String.valueOf(offset+1));
			offset++;
		}
		return offset;
	}

	/**
	 * Adds a feature to the output XML record.
	 * The feature index is based on the given offset and the
	 * the value of the feature position into the feature type.
	 * The offset value is increased.
	 */
	protected int addFeature(Map<String, FeatureType> ftMap, String featureName, String featureValue, XMLStreamWriter writer, int offset) throws XMLStreamException
	{
		FeatureType ft = ftMap.get(featureName);
		writer.writeStartElement("ft");
		writer.writeAttribute("name", featureName);
		// Attributes must be written before writeCharacters, since StAX allows no attributes once
		// content has started.
		if(!ft.isNumeric()){
			int posIdx = ft.getPosIdx(featureValue);
			if(posIdx <= 0){
				posIdx = ft.getPosIdx("<other>");
				writer.writeAttribute("other", "true");
			}
			writer.writeAttribute("idx", String.valueOf(posIdx));
			int idx = offset + posIdx;
			writer.writeAttribute("fIdx", String.valueOf(idx));
			offset += ft.getNumPossibleValues();
		}else{
			writer.writeAttribute("fIdx", String.valueOf(offset+1));
			offset++;
		}
		writer.writeCharacters(featureValue);
		writer.writeEndElement();
		return offset;
	}

	/**
	 * Writes an element with the given tag name and text content.
	 */
	protected void writeElem(XMLStreamWriter writer, String tagName, String text) throws XMLStreamException
	{
		writer.writeStartElement(tagName);
		writer.writeCharacters(text);
		writer.writeEndElement();
	}

	/**
	 * Adds a feature to the given DataInstance implementation.
	 * The feature index is based on the given offset and the
	 * the value of the feature position into the feature type.
	 * The offset value is increased.
	 */
	protected int addFeature(Map<String, FeatureType> ftMap, String featureName, String featureValue, DataInstanceRec dir, int offset)
	{
		InstanceFeatureRec ifr;
		FeatureType ft = ftMap.get(featureName);
		if(!ft.isNumeric()){
			boolean other = false;
			int posIdx = ft.getPosIdx(featureValue);
			if(posIdx <= 0){
				posIdx = ft.getPosIdx("<other>");
				other = true;
			}
			int idx = offset + posIdx;
			ifr = new InstanceFeatureRec(featureName, posIdx, idx, featureValue);
			ifr.setOther(other);
			offset += ft.getNumPossibleValues();
		}else{
			// A posIdx of -1 marks a numeric feature that has no position within a value list.
			ifr = new InstanceFeatureRec(featureName, -1, offset+1, featureValue);
			offset++;
		}
		dir.addFeature(ifr);
		return offset;
	}
}
