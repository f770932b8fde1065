package dorvefen.nlp.common.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.util.GenUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IndexXmlRoundTripTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Streams the sample index in, saves it and reads it back both ways (streamed and as a whole
	 * JDOM tree): documents, sentences, parse trees, labels, PAS labels, NEs and the nom-srg group
	 * all survive.
	 */
	@Test
	public void readSaveReadKeepsAnnotations() throws Exception {
		String sample = new File(getClass().getResource("/index/sample_index.xml").toURI()).getAbsolutePath();
		FileInfo fi = new FileInfo(sample, CharSetEncoding.UTF8);
		String before = describe(fi);
		assertEquals(2, fi.getDiList().size());
		SentenceInfo si = fi.getDocument(1).getSiList().get(0);
		assertEquals("Dopamine receptors", si.getNeList().get(0).extractNE(si.getText().getText()));
		assertEquals("working memory in schizophrenia", si.getLabelList().get(1).extractLabel(si.getText().getText()));

		String saved = new File(tmp.getRoot(), "out_index.xml").getAbsolutePath();
		fi.saveAsXML(saved);

		assertEquals(before, describe(new FileInfo(saved)));
		Element root = GenUtils.loadXML(saved);
		assertEquals(before, describe(new FileInfo(root.getChild("file"), false)));
		Element srg = root.getChild("file").getChild("document").getChild("sentence").getChild("nom-srg");
		assertNotNull(srg.getChild("arg"));
		assertEquals("memory", srg.getAttributeValue("nom"));
	}

	private static String describe(FileInfo fi) {
		List<String> parts = new ArrayList<String>();
		parts.add(fi.getXml() + "|" + fi.getIn() + "|" + fi.getOut());
		for (DocumentInfo di : fi.getDiList()) {
			parts.add("doc " + di.getDocIdx() + " " + di.getPMID());
			for (SentenceInfo si : di.getSiList()) {
				parts.add(si.getSentIdx() + " " + si.getLu() + " " + si.getFrame() + " " + si.getText().getText());
				parts.add(si.getPt().getIdx() + " " + si.getPt().getText());
				if (si.getLabelList() != null)
					for (LabelInfo li : si.getLabelList())
						parts.add(li.getFe() + " " + li.getFeType() + " " + li.getStart() + "-" + li.getEnd() + " " + li.getFgColor() + "/" + li.getBgColor());
				if (si.getPasLabelList() != null)
					for (PASLabelInfo pli : si.getPasLabelList())
						parts.add(pli.getArgName() + " " + pli.getStartIdx() + "-" + pli.getEndIdx() + " " + pli.getFgColor() + "/" + pli.getBgColor());
				if (si.getNeList() != null)
					for (NEInfo ne : si.getNeList())
						parts.add(ne + "");
				parts.add("nsrg " + (si.getNsrgiList() == null ? 0 : si.getNsrgiList().size()));
			}
		}
		return String.join("\n", parts);
	}
}
