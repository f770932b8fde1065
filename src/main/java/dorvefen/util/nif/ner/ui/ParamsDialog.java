/*
 * A dialog that collects six file paths for the NER pipeline, one labeled file name field per
 * path, stacked in one column. When the session carries restored state, each field is filled from
 * the session's paramMap under its key, and rootDir is used for any key that is missing. Without
 * restored state, five fields start at rootDir and the index XML field starts at a fixed nif/ner
 * directory under the home path.
 */
package dorvefen.util.nif.ner.ui;

import dorvefen.nlp.common.ui.CDialog;
import dorvefen.util.FileUtils;

import guilib.common.FileNameValueField;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class ParamsDialog extends CDialog {

	private static final long serialVersionUID = -8958774482588787518L;

	protected String rootDir;
	
	FileNameValueField indexXmlFileField;
	FileNameValueField iobFileField;
	FileNameValueField iobPOSFileField;
	FileNameValueField npChunkFileField;
	FileNameValueField taggedNPChunkFileField;
	FileNameValueField iobPOSNPCFileField;
	
	/**
	 * This array is returned as is by getPropertyNames.
	 */
	String[] propertyNames = {
			"parsedOutFileField","iobFileField","iobPOSFileField","npChunkFileField",
			"taggedNPChunkFileField","iobPosNPCFileField"
	};
	
	
	public ParamsDialog(Frame owner, String title, String rootDir, SessionState session) {
		super(owner, title);
		this.rootDir = rootDir;

		indexXmlFileField = new FileNameValueField("Index Xml File: ",25);
		iobFileField = new FileNameValueField("IOB File: ",25,3);
		iobPOSFileField = new FileNameValueField("IOB POS File: ",25,3);
		npChunkFileField = new FileNameValueField("Initial NP Chunk File: ",25,3);
		taggedNPChunkFileField = new FileNameValueField("Tagged NP Chunk File: ",25,3);
		iobPOSNPCFileField = new FileNameValueField("IOB-POS_NPC Tagged File: ",25,3);
		// hasState is set only by SessionState.load, so a freshly built session always takes the
		// default branch.
		if ( session.hasState ) {
			setValue(session, "indexXmlFile", indexXmlFileField);
			setValue(session, "iobFile", iobFileField);
			setValue(session, "iobPOSFile", iobPOSFileField);
			setValue(session, "npChunkFile", npChunkFileField);
			setValue(session, "taggedNPChunkFile", taggedNPChunkFileField);
			setValue(session, "iobPosNPCFile", iobPOSNPCFileField);
		} else {
			iobPOSNPCFileField.setValue(rootDir);
			iobPOSFileField.setValue(rootDir);
			iobFileField.setValue(rootDir);
			npChunkFileField.setValue(rootDir);
			taggedNPChunkFileField.setValue(rootDir);
			indexXmlFileField.setValue(FileUtils.adjustPath("${home}/nif/ner/"));
		}
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		// Six rows by one column, one row for each of the fields added below, in the same order.
		JPanel p = new JPanel(new GridLayout(6,1));
		p.add(indexXmlFileField);
		p.add(iobFileField);
		p.add(iobPOSFileField);
		p.add(npChunkFileField);
		p.add(taggedNPChunkFileField);
		p.add(iobPOSNPCFileField);
		mainPanel.add(p);
		getContentPane().add(mainPanel);
		pack();
	}

	/**
	 * Sets the field to the session value stored under the given key, falling back to rootDir when
	 * that key has no value.
	 */
	void setValue(SessionState ss, String name, FileNameValueField fnf) {
		String value = ss.paramMap.get(name);
		if ( value == null ) {
			fnf.setValue(rootDir);
		} else {
			fnf.setValue(value);
		}		
	}
	
	public String[] getPropertyNames() {
		return propertyNames;
	}
}
