/*
 * Reads an index XML file and resets the foreground and background colors of every
 * predicate-argument label to the pair that ArgumentColorMapper gives for its argument name. The
 * mapper is loaded from a fixed configuration path. Sentences with no label list, and labels whose
 * argument name has no color pair, are left as they are. The file is then saved, after a ".bak"
 * backup when input and output paths are the same.
 */
package dorvefen.nlp.ie.pipeline.misc;

import dorvefen.nlp.common.NLPFile;
import dorvefen.nlp.common.NLPFileTypes;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.PASLabelInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.common.services.pipeline.IPipelineable;
import dorvefen.nlp.common.ui.ArgumentColorMapper;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import org.jdom.Comment;

/**
 * Fixes predicate argument face colors in an index xml file
 * that may be set to no-longer-used colors (the argument color
 * mapping is read from 'conf/pas/arg2color_map.xml').
 *
 */
public class PASLabelColorFixer implements IPipelineable {

	/**
	 * Holds no state; the color mapper is obtained inside each handle call.
	 */
	public PASLabelColorFixer() {
	}

	@Override
	public void handle(NLPFile inNLPFile, NLPFile outNLPFile) throws Exception {
		Assertion.assertTrue(inNLPFile.isOfType(NLPFileTypes.INDEX_XML_FILE));
		Assertion.assertTrue(outNLPFile.isOfType(NLPFileTypes.INDEX_XML_FILE));
		String inputIndexXmlFile = inNLPFile.getPath();
		String outputIndexXmlFile = outNLPFile.getPath();
		
		FileInfo fi = new FileInfo(inputIndexXmlFile);
		String arg2ColorMapXmlFile  = FileUtils.adjustPath("${home}/dev/java/qametasearch/conf/pas/arg2color_map.xml");
		ArgumentColorMapper acMapper = ArgumentColorMapper.getInstance(arg2ColorMapXmlFile);

		for (DocumentInfo di : fi.getDiList()) 
			for (SentenceInfo si : di.getSiList()) 
				if (si.getPasLabelList() != null)
					for (PASLabelInfo pli : si.getPasLabelList()) {
						// Colors are looked up by argument name only, so all labels with the same
						// argument name end up with the same colors.
						ArgumentColorMapper.ColorPair colorPair = acMapper.getColorPair(pli.getArgName());
						// Unmapped argument names keep their existing colors.
						if (colorPair == null)
							continue;
						// The null check comes first so that missing colors are filled in instead
						// of failing on equals.
						if (pli.getFgColor() == null || !pli.getFgColor().equals(colorPair.getFgColor()))
							pli.setFgColor(colorPair.getFgColor());
						if (pli.getBgColor() == null || !pli.getBgColor().equals(colorPair.getBgColor()))
							pli.setBgColor(colorPair.getBgColor());
					}
		
		// Backup before an in-place overwrite, with the same string comparison of paths as
		// elsewhere in the pipeline.
		if (outputIndexXmlFile.equals(inputIndexXmlFile)) {
			String backupFile = inputIndexXmlFile + ".bak";
			System.out.println("backing up input '" + inputIndexXmlFile + "' before overwriting to " + backupFile);
			FileUtils.copyFile(inputIndexXmlFile, backupFile);
		}
		
		System.out.println("saving results to file:" + outputIndexXmlFile);
		fi.saveAsXML(outputIndexXmlFile, new Comment(GenUtils.prepCreatorComment(PASLabelColorFixer.class.getName())));
	}
	
	/**
	 * Runs in place (input and output share a path), so a ".bak" copy of the input is written
	 * first.
	 */
	public static void main(String[] args) throws Exception {
		String rootDir = "${home}/dev/java/qametasearch/srl/corpus/schizophrenia/new_index";
		String inputIndexXmlFile = rootDir + "/doc_31_index_ne-stripped-srl-dep.xml";
		IPipelineable plcf = new PASLabelColorFixer();
		NLPFile inNLPFile = NLPFile.createIndexXmlFile(inputIndexXmlFile);
		NLPFile outNLPFile = NLPFile.createIndexXmlFile(inputIndexXmlFile);
		plcf.handle(inNLPFile, outNLPFile);
	}	
}
