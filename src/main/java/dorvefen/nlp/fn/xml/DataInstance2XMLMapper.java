/*
 * Writes semantic-role instances as XML, grouping consecutive instances that share a sentence key
 * under one sentence element, and reads such files back. Two modes share the key-tracking state:
 * the first constructor builds a JDOM tree that addInstance fills and saveXML writes to a file,
 * while the second writes through a caller-supplied StAX writer that addInstanceToStream feeds and
 * saveXML or closeXML finishes. Each instance holds its phrase and, through the inherited
 * addFeature, one value per eligible feature in a fixed order; a count that differs from the
 * repository's eligible count raises an exception. loadStream parses a saved file back into one
 * SentenceInstancesInfo per sentence element, in document order.
 */
package dorvefen.nlp.fn.xml;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.EligibleFeaturesRepositoryFactory;
import dorvefen.nlp.common.IEligibleFeaturesRepository;
import dorvefen.nlp.common.classification.AbstractDI2XMLMapper;
import dorvefen.nlp.common.classification.FeatureType;
import dorvefen.nlp.common.classification.SentenceInstancesInfo;
import dorvefen.nlp.types.IFeatureNames;
import dorvefen.nlp.types.PhraseFeatures;
import dorvefen.nlp.types.SentenceFeatures;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.LogMultiplexer;

import java.io.BufferedReader;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.jdom.Element;

public class DataInstance2XMLMapper extends AbstractDI2XMLMapper implements
		IFeatureNames {

	/**
	 * Root of the tree-mode document; it is not created in stream mode, where the data-set element
	 * is written straight to writer.
	 */
	protected Element rootElem;
	/**
	 * Sentence element currently receiving instances in tree mode; replaced whenever the sentence
	 * key changes.
	 */
	protected Element curSentElem;
	protected String curSentence;
	/**
	 * Key of the last sentence opened, used by both modes; null until the first instance, and in
	 * stream mode a non-null value means a sentence element is still open on the writer.
	 */
	protected String curSentKey;
	protected IEligibleFeaturesRepository featuresRep;
	/**
	 * Counts sentence elements started in either mode; in this class it is only logged.
	 */
	protected int sentenceElemCount = 0;
	/**
	 * Assigned by the streaming constructor; saveXML tests it to choose the mode and sets it back
	 * to null after closing it.
	 */
	protected javax.xml.stream.XMLStreamWriter writer;
	/**
	 * When true, stream-mode instances carry only the phrase, with no feature values and no
	 * feature-count check.
	 */
	private boolean suppressFeatures = false;
	
	static final LogMultiplexer _lm = LogMultiplexer.getLogger(DataInstance2XMLMapper.class.getSimpleName());

	/**
	 * Tree mode: the creator comment becomes the first child of data-set and writer stays null.
	 */
	public DataInstance2XMLMapper(String featureSetName) throws Exception {
		rootElem = new Element("data-set");
		org.jdom.Comment comment = new org.jdom.Comment(
				GenUtils.prepCreatorComment(this.getClass().getName()));
		rootElem.addContent(comment);
		
		featuresRep = EligibleFeaturesRepositoryFactory.getSRLFeaturesRepository(featureSetName);
	}
	
	/**
	 * Stream mode: the document and the data-set element are opened at once, so the caller should
	 * pass a writer with nothing written yet and later finish it with saveXML or closeXML.
	 */
	public DataInstance2XMLMapper(String featureSetName, javax.xml.stream.XMLStreamWriter writer, boolean suppressFeatures) throws Exception {
		this.suppressFeatures = suppressFeatures;
		this.writer = writer;
		this.writer.writeStartDocument();
		this.writer.writeStartElement("data-set");
		this.writer.writeComment(GenUtils.prepCreatorComment(this.getClass().getName()));
		featuresRep = EligibleFeaturesRepositoryFactory.getSRLFeaturesRepository(featureSetName);
	}
	
	/**
	 * Joins document index, sentence index and place index with underscores, appending the
	 * predicate when present; for example 3, 7, 2 and predicate run give 3_7_2_run, and with no
	 * predicate 3_7_2.
	 */
	protected String prepKey (SentenceFeatures sf) {
		StringBuilder buf = new StringBuilder();
		buf.append(sf.getDocIdx()).append('_');
		buf.append(sf.getIdx()).append('_');
		buf.append(sf.getPlaceIdx());
		if (sf.getPredicate() != null) {
			buf.append('_');
			buf.append(sf.getPredicate());
		}
		return buf.toString();
	}
	
			/**
			 * The sentence element stays open between calls so later instances with the same key
			 * nest inside it, and a different key first closes it; equal keys that are not
			 * consecutive therefore yield two sentence elements.
			 */
			public void addInstanceToStream(String frame, String feName, String argName, SentenceFeatures sf, 
					LinkedHashMap<String, FeatureType> ftMap, PhraseFeatures pf, int instanceIdx, String classLabel) 
			throws javax.xml.stream.XMLStreamException {
		String key = prepKey(sf);
		if (curSentKey == null  ||  ! key.equals(curSentKey)) {
			// new sentence
			if (curSentKey != null) {
				// close the existing <sentence> elem
				writer.writeEndElement(); // <sentence>
			}
			curSentence = sf.getText();
			curSentKey = key;
			writer.writeStartElement("sentence");
			if (frame != null) {
				writer.writeAttribute("frame", frame);
			}
			writer.writeAttribute("docIdx", String.valueOf(sf.getDocIdx()));
			writer.writeAttribute("sentIdx", String.valueOf(sf.getIdx()));
			writer.writeAttribute("placeIdx", String.valueOf(sf.getPlaceIdx()));
			Assertion.assertNotNull(sf.getPredicate().intern());
			// Only the stream mode writes the predicate as a sentence attribute.
			writer.writeAttribute("predicate", sf.getPredicate());
			writeElem(writer, "text", curSentence);			
			++sentenceElemCount;
		}

		// save a separate instance
		writer.writeStartElement("instance");
		writer.writeAttribute("idx", String.valueOf(instanceIdx));
		writer.writeAttribute("class", classLabel.intern());
		if (feName != null) {
			writer.writeAttribute("fe", feName);
		}
		if (argName != null) {
			writer.writeAttribute("argName", argName.intern());
		}
		
		// save the phrase embedded within the argument itself as well as feature vector
		writer.writeStartElement("phrase");
		// The phrase element is already open at this point; a phrase without a range ends the call
		// with a RuntimeException.
		if (pf.getPhraseRange() != null) {
			writer.writeAttribute("start", String.valueOf(pf.getPhraseRange().getStartIdx()));
			writer.writeAttribute("end", String.valueOf(pf.getPhraseRange().getEndIdx()));
			
			writer.writeCharacters(pf.getPhrase());
			writer.writeEndElement(); // <phrase>
		} 
		else {
			throw new RuntimeException("Missing phrase range:" + pf.getPhrase());
		}
		
		// without features only the phrase is written
		if (suppressFeatures) {
			// Closes the instance and flushes, skipping the feature-count check at the end.
			writer.writeEndElement();
			writer.flush();
			return;
		}
		
		// now let's print the FV loaded into the dictionary
		int count = 0;
		int offset = 0;
		// Features are written in the order of these checks, each only if the repository marks it
		// eligible.
		if (featuresRep.isFeatureEligible("predicate"))
		{
			offset = addFeature (ftMap, "predicate", sf.getPredicate().intern(), writer, offset);
			count++;
		}
		if (featuresRep.isFeatureEligible("head"))
		{
			offset = addFeature (ftMap, "head", pf.getHead().intern(), writer, offset);
			count++;
		}
		if (featuresRep.isFeatureEligible("headPos"))
		{
			offset = addFeature (ftMap, "headPos", pf.getHeadPOS().intern(), writer, offset);
			count++;
		}
		if (featuresRep.isFeatureEligible("pt"))
		{
			offset = addFeature (ftMap, "pt", pf.getPhraseType().intern(), writer, offset);
			count++;
		}
		if (featuresRep.isFeatureEligible("path"))
		{
			offset = addFeature (ftMap, "path", pf.getPath().intern(), writer, offset);
			count++;
		}
		
		if (featuresRep.isFeatureEligible("subcategorization"))
		{
			offset = addFeature (ftMap, "subcategorization", sf.getSubCategorization().intern(), writer, offset);
			count++;
		}
		if (featuresRep.isFeatureEligible("voice"))
		{
			// voice is PAS for passive sentences and ACT otherwise; position below is B when the
			// phrase precedes the predicate and A otherwise.
			offset = addFeature (ftMap, "voice", sf.isPassive()? "PAS".intern() : "ACT".intern(), writer, offset);
			count++;
		}
		if (featuresRep.isFeatureEligible("position"))
		{
			offset = addFeature (ftMap, "position", pf.isBeforePredicate()? "B".intern() : "A".intern(), writer, offset);
			count++;
		}
		if (featuresRep.isFeatureEligible("syntacticFrame"))
		{
			offset = addFeature (ftMap, "syntacticFrame", pf.getSyntacticFrame().intern(), writer, offset);
			count++;
		}
		if (featuresRep.isFeatureEligible("distance"))
		{
			offset = addFeature (ftMap, "distance", String.valueOf(pf.getDistance()).intern(), writer, offset);
			count++;
		}
		if (featuresRep.isFeatureEligible("cw"))
		{
			offset = addFeature (ftMap, "cw", pf.getContentWord().intern(), writer, offset);
			count++;
		}
		if (featuresRep.isFeatureEligible("cwPos"))
		{
			offset = addFeature (ftMap, "cwPos", pf.getContentWordPOS().intern(), writer, offset);
			count++;
		}
		if (featuresRep.isFeatureEligible("headSem"))
		{
			offset = addFeature (ftMap, "headSem", pf.getHeadAnimate().intern(), writer, offset);
			count++;
		}
		if (featuresRep.isFeatureEligible("cwSem"))
		{
			offset = addFeature (ftMap, "cwSem", pf.getCwAnimate().intern(), writer, offset);
			count++;
		}
		if (featuresRep.isFeatureEligible("umlsSemType1"))
		{
			offset = addFeature (ftMap, "umlsSemType1", pf.getUMLSSemanticType1().intern(), writer, offset);
			count++;
		}
		if (featuresRep.isFeatureEligible("umlsSemType2"))
		{
			offset = addFeature (ftMap, "umlsSemType2", pf.getUMLSSemanticType2().intern(), writer, offset);
			count++;
		}
		if (featuresRep.isFeatureEligible("umlsSemType3"))
		{
			offset = addFeature (ftMap, "umlsSemType3", pf.getUMLSSemanticType3().intern(), writer, offset);
			count++;
		}
		if (featuresRep.isFeatureEligible("umlsSemType4"))
		{
			offset = addFeature (ftMap, "umlsSemType4", pf.getUMLSSemanticType4().intern(), writer, offset);
			count++;
		}
		
		
		//
		// let's handle a set of boolean NE features in a generic way
		//
		String[] neFeatureNames = featuresRep.getNamedEntityFeatures();
		// Each eligible named-entity type becomes a Y or N value depending on whether the phrase
		// is an entity of that type.
		for (int i = 0; i < neFeatureNames.length; i++) {
			if (featuresRep.isFeatureEligible(neFeatureNames[i])) {
				offset = addFeature (ftMap, neFeatureNames[i], pf.isNamedEntityOfType(neFeatureNames[i])?"Y":"N", writer, offset);
				count++;
			}
		}
		
		// </instance>
		writer.writeEndElement();
		writer.flush();

		int noFeatures = count;
		// The check runs after the instance was closed and flushed, so on a mismatch the exception
		// is thrown with that instance already in the output.
		if (noFeatures != featuresRep.getNumberOfEligibleFeatures()) {
			throw new RuntimeException(
					"# of features in diElem does not match # of eligible features: " +
					noFeatures + " != " + featuresRep.getNumberOfEligibleFeatures());
		}		
	}
	
	/**
	 * Writes a start tag, the text as character data and the matching end tag; used here for the
	 * sentence text.
	 */
	@Override
	protected void writeElem(javax.xml.stream.XMLStreamWriter writer, String tagName, String text) 
		throws javax.xml.stream.XMLStreamException
	{
		writer.writeStartElement(tagName);
		writer.writeCharacters(text);
		writer.writeEndElement();
	}
	
	/**
	 * Tree-mode counterpart of addInstanceToStream: an instance whose key matches the previous one
	 * goes into curSentElem, a new key adds a new sentence element under the root, and no
	 * predicate attribute is set.
	 */
	public void addInstance(String frame, String feName, String argName, SentenceFeatures sf, 
			LinkedHashMap<String, FeatureType> ftMap, PhraseFeatures pf, int instanceIdx, String classLabel) {
		String key = prepKey(sf);
		if (curSentKey == null  ||  ! key.equals(curSentKey)) {
			// new sentence
			curSentence = sf.getText();
			curSentKey = key;
			curSentElem = new Element("sentence");
			if (frame != null) {
				curSentElem.setAttribute("frame", frame);
			}
			curSentElem.setAttribute("docIdx", String.valueOf(sf.getDocIdx()));
			curSentElem.setAttribute("sentIdx", String.valueOf(sf.getIdx()));
			curSentElem.setAttribute("placeIdx", String.valueOf(sf.getPlaceIdx()));
			rootElem.addContent(curSentElem);
			Element sentElem = new Element("text");
			sentElem.addContent(curSentence);
			curSentElem.addContent(sentElem);
			++sentenceElemCount;
		}

		// save a separate instance
		Element diElem = new Element("instance");
		diElem.setAttribute("idx", String.valueOf(instanceIdx));
		diElem.setAttribute("class", classLabel.intern());
		if (feName != null) {
			diElem.setAttribute("fe", feName);
		}
		if (argName != null) {
			diElem.setAttribute("argName", argName.intern());
		}
		// The instance is attached before its content is built, so an exception further down still
		// leaves it in the tree.
		curSentElem.addContent(diElem);
		
		// save the phrase embedded within the argument itself as well as feature vector
		Element phraseElem = new Element("phrase");
		phraseElem.addContent(pf.getPhrase());
		if (pf.getPhraseRange() != null) {
			phraseElem.setAttribute("start", String.valueOf(pf.getPhraseRange().getStartIdx()));
			phraseElem.setAttribute("end", String.valueOf(pf.getPhraseRange().getEndIdx()));
			diElem.addContent(phraseElem);
		} else {
			throw new RuntimeException("Missing phrase range:" + pf.getPhrase());
		}
		
		// now let's print the FV loaded into the dictionary
		int offset = 0;
		if (featuresRep.isFeatureEligible("predicate"))
		{
			offset = addFeature (ftMap, "predicate", sf.getPredicate().intern(), diElem, offset);
		}
		if (featuresRep.isFeatureEligible("head"))
		{
			offset = addFeature (ftMap, "head", pf.getHead().intern(), diElem, offset);
		}
		if (featuresRep.isFeatureEligible("headPos"))
		{
			offset = addFeature (ftMap, "headPos", pf.getHeadPOS().intern(), diElem, offset);
		}
		if (featuresRep.isFeatureEligible("pt"))
		{
			offset = addFeature (ftMap, "pt", pf.getPhraseType().intern(), diElem, offset);
		}
		if (featuresRep.isFeatureEligible("path"))
		{
			offset = addFeature (ftMap, "path", pf.getPath().intern(), diElem, offset);
		}
		
		if (featuresRep.isFeatureEligible("subcategorization"))
		{
			offset = addFeature (ftMap, "subcategorization", sf.getSubCategorization().intern(), diElem, offset);
		}
		if (featuresRep.isFeatureEligible("voice"))
		{
			offset = addFeature (ftMap, "voice", sf.isPassive()? "PAS".intern() : "ACT".intern(), diElem, offset);
		}
		if (featuresRep.isFeatureEligible("position"))
		{
			offset = addFeature (ftMap, "position", pf.isBeforePredicate()? "B".intern() : "A".intern(), diElem, offset);
		}
		if (featuresRep.isFeatureEligible("syntacticFrame"))
		{
			offset = addFeature (ftMap, "syntacticFrame", pf.getSyntacticFrame().intern(), diElem, offset);
		}
		if (featuresRep.isFeatureEligible("distance"))
		{
			offset = addFeature (ftMap, "distance", String.valueOf(pf.getDistance()).intern(), diElem, offset);
		}
		if (featuresRep.isFeatureEligible("cw"))
		{
			offset = addFeature (ftMap, "cw", pf.getContentWord().intern(), diElem, offset);
		}
		if (featuresRep.isFeatureEligible("cwPos"))
		{
			offset = addFeature (ftMap, "cwPos", pf.getContentWordPOS().intern(), diElem, offset);
		}
		if (featuresRep.isFeatureEligible("headSem"))
		{
			offset = addFeature (ftMap, "headSem", pf.getHeadAnimate().intern(), diElem, offset);
		}
		if (featuresRep.isFeatureEligible("cwSem"))
		{
			offset = addFeature (ftMap, "cwSem", pf.getCwAnimate().intern(), diElem, offset);
		}
		if (featuresRep.isFeatureEligible("umlsSemType1"))
		{
			offset = addFeature (ftMap, "umlsSemType1", pf.getUMLSSemanticType1().intern(), diElem, offset);
		}
		if (featuresRep.isFeatureEligible("umlsSemType2"))
		{
			offset = addFeature (ftMap, "umlsSemType2", pf.getUMLSSemanticType2().intern(), diElem, offset);
		}
		if (featuresRep.isFeatureEligible("umlsSemType3"))
		{
			offset = addFeature (ftMap, "umlsSemType3", pf.getUMLSSemanticType3().intern(), diElem, offset);
		}
		if (featuresRep.isFeatureEligible("umlsSemType4"))
		{
			offset = addFeature (ftMap, "umlsSemType4", pf.getUMLSSemanticType4().intern(), diElem, offset);
		}
		
		
		
		//
		// let's handle a set of boolean NE features in a generic way
		//
		String[] neFeatureNames = featuresRep.getNamedEntityFeatures();
		for (int i = 0; i < neFeatureNames.length; i++) {
			if (featuresRep.isFeatureEligible(neFeatureNames[i])) {
				offset = addFeature (ftMap, neFeatureNames[i], pf.isNamedEntityOfType(neFeatureNames[i])?"Y":"N", diElem, offset);
			}
		}

		// Counts the instance's ft children rather than the addFeature calls, and compares that
		// with the eligible feature count.
		int noFeatures = diElem.getChildren("ft").size();
		if (noFeatures != featuresRep.getNumberOfEligibleFeatures()) {
			throw new RuntimeException(
					"# of features in diElem does not match # of eligible features: " +
					noFeatures + " != " + featuresRep.getNumberOfEligibleFeatures());
		}		
	}

	/**
	 * In stream mode outFile is only adjusted and logged: any open sentence and the data-set
	 * element are closed, the document ended and the writer closed and cleared. In tree mode the
	 * whole root element is written to the adjusted path.
	 */
	public void saveXML(String outFile, CharSetEncoding csEncoding) throws Exception {
		outFile = FileUtils.adjustPath(outFile);
		_lm.info("saving " + outFile);
		_lm.info("sentenceElemCount=" + sentenceElemCount);
		if (writer != null) {
			if (curSentKey != null) {
				writer.writeEndElement(); // <sentence>, which remained opened
			}
			writer.writeEndElement(); // </data-set>
			writer.writeEndDocument();
			writer.close();
			writer = null;
		}
		else {
			GenUtils.saveXML(rootElem, outFile, csEncoding);
		}
	}
	
	// close the stream originally provided by the caller
	public void closeXML() throws Exception {
		_lm.info("closeXML: sentenceElemCount=" + sentenceElemCount);
		writer.writeEndElement(); // </data-set>
		writer.writeEndDocument();
		writer.close();
	}
	
	//
	// restore the DI file in the same order as it was created
	//
	public static List<SentenceInstancesInfo> loadStream(String di2XmlFile, CharSetEncoding csEncoding) throws Exception {
		List<SentenceInstancesInfo> list = new LinkedList<SentenceInstancesInfo>();
		BufferedReader in = null;
		XMLInputFactory factory = XMLInputFactory.newInstance();
		XMLStreamReader reader = null;
		try {
			in = FileUtils.getBufferedReader(di2XmlFile, csEncoding);
			reader = factory.createXMLStreamReader(in);
			int event = reader.getEventType();
			while (true) {
				switch(event) {
				case XMLStreamReader.START_ELEMENT:
                    String tagName = reader.getName().getLocalPart();
                    if (tagName.equals("sentence")) {
                    	SentenceInstancesInfo sii = SentenceInstancesInfo.fromXML(reader);
                    	list.add(sii);
                    } 
                    break;
				}
				// hasNext is tested before next so the loop stops at the end of the input instead
				// of advancing past it.
				if (! reader.hasNext())
					break;
				event = reader.next();
			}
		}
		finally {
			// Runs on success or failure, closing the parser before the underlying reader.
			if (reader != null) {
				reader.close();
			}
			FileUtils.close(in);
		}
		return list;
	}
	
}
