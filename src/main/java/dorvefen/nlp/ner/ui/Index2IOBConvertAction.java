/*
 * Runs one conversion each time the menu item is chosen. Two file choosers pick the index XML
 * source and the IOB target, then IOBIndexXMLConversionManager writes the file in the encoding
 * given at construction. Success or failure is reported in a message box.
 */
package dorvefen.nlp.ner.ui;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.tools.IOBIndexXMLConversionManager;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Menu action: asks for an index XML file and an IOB file to write, then converts the sentences
 * (and named entities) of the index file to IOB lines.
 */
public class Index2IOBConvertAction extends AbstractAction {
	private static final long serialVersionUID = 1L;
	protected JFrame owner;
	protected String workDir;
	protected CharSetEncoding csEncoding;

	public Index2IOBConvertAction(Icon icon, JFrame owner, String workDir,
			CharSetEncoding csEncoding) {
		super("Convert Index XML to IOB...", icon);
		this.owner = owner;
		this.workDir = workDir;
		this.csEncoding = csEncoding;
	}

	public void actionPerformed(ActionEvent e) {
		JFileChooser fc = new JFileChooser(workDir);
		fc.setDialogTitle("Index XML File");
		// Cancelling either chooser ends the action without writing anything.
		if (fc.showOpenDialog(owner) != JFileChooser.APPROVE_OPTION) return;
		File indexXmlFile = fc.getSelectedFile();
		fc.setDialogTitle("IOB File to write");
		// Suggests a target next to the source file with the last extension swapped for .iob, e.g.
		// "corpus.xml" becomes "corpus.iob"; a name with no extension, such as "corpus", just
		// gains ".iob".
		fc.setSelectedFile(new File(indexXmlFile.getParentFile(),
				indexXmlFile.getName().replaceFirst("\\.\\w+$", "") + ".iob"));
		if (fc.showSaveDialog(owner) != JFileChooser.APPROVE_OPTION) return;
		File iobFile = fc.getSelectedFile();
		try {
			IOBIndexXMLConversionManager man = new IOBIndexXMLConversionManager(
					indexXmlFile.getAbsolutePath(), iobFile.getAbsolutePath(), csEncoding);
			man.createIOBFileFromIndex(false);
			JOptionPane.showMessageDialog(owner, "Wrote IOB file " + iobFile.getAbsolutePath());
		} catch (Exception x) {
			// Every exception is printed and shown to the user rather than rethrown, so a failed
			// conversion leaves the application running.
			x.printStackTrace();
			JOptionPane.showMessageDialog(owner, "Conversion failed: " + x, "Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}
}
