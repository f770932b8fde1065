/*
 * Wraps a SentenceBoundaryDetector configured from built-in defaults, optionally overridden by
 * nlp.properties, and exposes it as text-to-sentence-list splitting for StanfordNLPPipeline.
 */
package dorvefen.util.nif;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.sbt.SentenceBoundaryDetector;
import dorvefen.util.FileUtils;

import commonlib.PropertyUtils;

import java.io.File;
import java.util.List;
import java.util.Properties;

public class SBTPipeline {
	SentenceBoundaryDetector sbd;
	
	public SBTPipeline(CharSetEncoding csEncoding) throws Exception {
		String workDir = FileUtils.adjustPath("${home}/dev/java/qametasearch/preprocess");
		SentenceBoundaryDetector.Config config = new SentenceBoundaryDetector.Config(workDir);
		config.setSbtTrainingFile("${home}/dev/java/qametasearch/conf/sbt/train2.txt");
		Properties props = PropertyUtils.loadProperties("nlp.properties");
		if (props != null) {
			// A configured work directory replaces the config object entirely, so every setter
			// below applies to the new one.
			if (props.getProperty("sbt.work.dir") != null) {
				workDir = props.getProperty("sbt.work.dir");
				config = new SentenceBoundaryDetector.Config(workDir);
			}
			// These are set even when the property is absent; an absent sbt.training.file falls
			// back to the default training file.
			config.setSbtTrainingFile(props.getProperty("sbt.training.file",
					"${home}/dev/java/qametasearch/conf/sbt/train2.txt"));
			config.setAbbrevListFile(props.getProperty("sbt.abbrev.list.file"));
			config.setLexiconMapFile(props.getProperty("sbt.lexicon.map.file"));
			
			String modelFile = props.getProperty("sbt.model.file");
			System.out.println("sbt.model.file:" + modelFile);
			// The model file is set only when the path names an existing file; otherwise the
			// detector keeps its config default.
			if (modelFile != null && new File(modelFile).isFile()) {
				System.out.println("setting config model file to " + modelFile);
				config.setModelFile(modelFile);
			}

		}
		
		this.sbd = new SentenceBoundaryDetector(config, 2, csEncoding);
	}
	
	public List<String> getSentences(String text) throws Exception {
		// Returns one string per detected sentence.
		return sbd.tagSentenceBoundaries(text);
	}
}
