/*
 * A small dialog that asks for a working directory, prefilled from rootDir, and an NER type picked
 * from a combo box of three strings. getWorkDir passes the entered text through
 * FileUtils.adjustPath before returning it.
 */
package dorvefen.util.nif.ner.ui;

import dorvefen.nlp.common.ui.CDialog;
import dorvefen.util.FileUtils;

import guilib.common.FileNameValueField;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JPanel;

public class WorkDirSelectDialog extends CDialog {
	
	private static final long serialVersionUID = 1L;
	
	protected FileNameValueField workDirField = new FileNameValueField("Working Directory:",25,3);
	protected JComboBox nerTypeCB;
	
	public final static String ANTIBODY = "antibody";
	public final static String RESOURCE = "resource";

	public WorkDirSelectDialog(Frame owner, String title, String rootDir) {
		super(owner, title);
		workDirField.setValue(rootDir);

		// The middle item has no constant of its own. A JComboBox selects its first item,
		// ANTIBODY, until the user picks another.
		nerTypeCB = new JComboBox(new String[]{ANTIBODY,"others",RESOURCE});
		
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		mainPanel.add(workDirField,BorderLayout.CENTER);
		mainPanel.add(nerTypeCB,BorderLayout.SOUTH);
		getContentPane().add(mainPanel);
		pack();
		
	}
	
	public String getSelectedNERType() {
		// Every item in the combo box is a String, so the cast holds.
		return (String)nerTypeCB.getSelectedItem();
	}
	
	public String getWorkDir() {
		String value = workDirField.getValue();
		return FileUtils.adjustPath(value);
	}

}
