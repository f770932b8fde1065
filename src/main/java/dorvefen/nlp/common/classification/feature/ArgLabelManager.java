/*
 * Counts how often each non-null constituent label occurs across the sentence features. Labels
 * seen at least twice are kept in sorted order, and the rest are set aside as skipped. save writes
 * both lists as included and excluded groups to arg_labels.xml in the work directory. load
 * replaces both lists with the contents of that same file, so extractAvailableArguments or load
 * must run before the getters return anything useful.
 */
package dorvefen.nlp.common.classification.feature;

import dorvefen.util.GenUtils;
import dorvefen.util.MutableInt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Tracks the arguments available in the extracted features
 * and writes them to an XML file once feature extraction is done.
 * Labels seen fewer than twice are kept apart as skipped.
 * In this class, we simply call them "labels".
 */
public class ArgLabelManager {

	protected List<String> argLabels = new ArrayList<String>();
	protected List<String> skippedArgLabels = new ArrayList<String>();
	protected String workDir;
	
	public ArgLabelManager(String workDir) {
		this.workDir = workDir;
	}
	
	public void extractAvailableArguments(List<SentenceFeatures> sfList) {
		// One counter per label; constituents whose label is null are not counted.
		Map<String,MutableInt> argFreqMap = new HashMap<String,MutableInt>();
		for (SentenceFeatures sf : sfList) {
			for (ConstituentFeatures cf : sf.getConstituents()) {
				if (cf.getLabel() != null) { 
					MutableInt count = argFreqMap.get(cf.getLabel());
					if (count == null) {
						count = new MutableInt(0);
						argFreqMap.put(cf.getLabel(), count);
					}
					count.incr();
				}
			}
		}
		// Appends to argLabels without clearing it, then sorts, so skipped labels also come out in
		// sorted order. For example, counts {A0=3, A5=1} give argLabels [A0] and skippedArgLabels
		// [A5].
		argLabels.addAll(argFreqMap.keySet());
		Collections.sort(argLabels);
		Iterator<String> it = argLabels.iterator();
		while (it.hasNext()) {
			String argLabel = it.next();
			MutableInt count = argFreqMap.get(argLabel);
			if (count.getValue() < 2) {
				skippedArgLabels.add(argLabel);
				it.remove();
			}
		}
	}
	
	public void save() throws Exception {
		
		Element rootEl = new Element("arg-labels");
				
		Element incEl = new Element("included");
		rootEl.addContent(incEl);
	
		for (String argLabel : argLabels) {
			Element e = new Element("arg");
			e.setText(argLabel);
			incEl.addContent(e);
		}

		Element excEl = new Element("excluded");
		rootEl.addContent(excEl);
	
		for (String argLabel : skippedArgLabels) {
			Element e = new Element("arg");
			e.setText(argLabel);
			excEl.addContent(e);
		}

		String xmlFile = workDir + "/arg_labels.xml";
		GenUtils.saveXML(rootEl, xmlFile);
	}

	public void load() throws Exception {

		String xmlFile = workDir + "/arg_labels.xml";
		Element rootEl = GenUtils.loadXML(xmlFile);

		// Both lists are cleared first so a load fully replaces earlier content; the file must
		// contain both an included and an excluded element.
		argLabels.clear();
		skippedArgLabels.clear();
		
		List<?> children = rootEl.getChild("included").getChildren("arg");
		for (Object o : children) {
			Element c = (Element)o;
			argLabels.add(c.getTextTrim());
		}

		children = rootEl.getChild("excluded").getChildren("arg");
		for (Object o : children) {
			Element c = (Element)o;
			skippedArgLabels.add(c.getTextTrim());
		}

	}

	/**
	 * @return the argLabels
	 */
	public List<String> getArgLabels() {
		// Returns the live list, so changes made by callers show up here.
		return argLabels;
	}

	/**
	 * @return the skippedArgLabels
	 */
	public List<String> getSkippedArgLabels() {
		return skippedArgLabels;
	}
}
