/*
 * Shows file name fields for the CRF model, inputs and outputs, plus a split location field, and
 * fills them either from a session's crfParamMap or from rootDir. When the session holds state and
 * crfParamMap is not empty, each file field takes its mapped value or falls back to rootDir, and
 * split location falls back to 1800. Otherwise every file field starts at rootDir, except the
 * model field, which gets a fixed file name under it. getPropertyNames returns the names of the
 * eight field members.
 */
package dorvefen.util.nif.ner.ui;

import dorvefen.nlp.common.ui.CDialog;

import guilib.common.FileNameValueField;
import guilib.common.NameValueField;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * 
 *  Dialog for CRF NER params 
 *
 */
public class NIFCRFNERParamsDialog extends CDialog {
    private static final long serialVersionUID = -3228028428471905691L;
	
	protected FileNameValueField modelFileField; 
	protected FileNameValueField crfTrainFileField; 
	protected FileNameValueField crfPlainTestFileField;
	protected FileNameValueField crfTaggedTestFileField;
	protected FileNameValueField iobPOSNPCFileField;
	protected FileNameValueField goldTestFileField;	
	protected FileNameValueField nerResultsHtmlFileField;
	protected NameValueField splitLocField;
	
	/**
	 * Names of the eight field members in declaration order; these are not the crfParamMap keys,
	 * which drop the Field suffix.
	 */
	protected String[] propertyNames= {"modelFileField", "crfTrainFileField",
            "crfPlainTestFileField", "crfTaggedTestFileField", "iobPOSNPCFileField",
            "goldTestFileField", "nerResultsHtmlFileField", "splitLocField"};
		
	public NIFCRFNERParamsDialog(Frame owner,
            String title, String rootDir, SessionState session)
    {
        super(owner, title);
        
        this.modelFileField = 
            new FileNameValueField("CRF Model File: ", 25, 3);
        this.crfTrainFileField = 
            new FileNameValueField("CRF Training File: ", 25, 3);
        
        this.crfPlainTestFileField = 
            new FileNameValueField("CRF Testing File(untagged) :", 25, 3);
        
        this.crfTaggedTestFileField = 
            new FileNameValueField("CRF Testing File(after tagging): ", 25, 3);
        
        this.iobPOSNPCFileField = 
            new FileNameValueField("IOB Labeled File: ", 25, 3);
        this.goldTestFileField = 
            new FileNameValueField("Gold Standard Testing File: ", 25, 3);
        
        this.nerResultsHtmlFileField = 
            new FileNameValueField("NER Tagging Performance Results HTML File:", 25
                    , 3);
        
        // A plain value field rather than a file field, because it holds a number kept as text.
        splitLocField = new NameValueField("Split Location: ", 5);
                
        // Only non-null map values are used; a missing splitLoc gives 1800, the same value a fresh
        // dialog shows.
        if (session.hasState && !session.crfParamMap.isEmpty()) {
            System.out.println("CRFNERParamsDialog hasState");
            setValue(session, "modelFile", this.modelFileField, rootDir);
            setValue(session, "crfTrainFile", this.crfTrainFileField, rootDir);
            setValue(session, "crfPlainTestFile", this.crfPlainTestFileField, rootDir);            
            setValue(session, "crfTaggedTestFile", this.crfTaggedTestFileField, rootDir);
            setValue(session, "iobPOSNPCFile", this.iobPOSNPCFileField, rootDir);
            setValue(session, "goldTestFile", this.goldTestFileField, rootDir);
            setValue(session, "nerResultsHtmlFile", this.nerResultsHtmlFileField, rootDir);
            // set split loc
            if (session.crfParamMap.get("splitLoc") != null)
                splitLocField.setValue(session.crfParamMap.get("splitLoc"));
            else
                splitLocField.setValue("1800");
            
        } else {
            // Without saved state, the model field gets a file path under rootDir and every other
            // file field gets rootDir itself.
            this.modelFileField.setValue(rootDir + "/jdoe.crf");
            this.crfPlainTestFileField.setValue(rootDir);
            this.crfTaggedTestFileField.setValue(rootDir);
            this.crfTrainFileField.setValue(rootDir);
            this.splitLocField.setValue("1800");
            this.iobPOSNPCFileField.setValue(rootDir);
            this.goldTestFileField.setValue(rootDir);
            this.nerResultsHtmlFileField.setValue(rootDir);
        }
        
        JPanel mainPanel = new JPanel( new BorderLayout() );
        mainPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        
        // Rows are added in a different order from the field declarations: the IOB labeled file
        // first, then the model, the split location, and the train, test, results and gold files.
        JPanel p = new JPanel( new GridLayout(8, 1) );
        p.add(this.iobPOSNPCFileField);
        p.add(this.modelFileField);
        p.add(this.splitLocField);
        p.add(this.crfTrainFileField);
        p.add(this.crfPlainTestFileField);
        p.add(this.crfTaggedTestFileField);        
        p.add(this.nerResultsHtmlFileField);        
        p.add(this.goldTestFileField);
        
        mainPanel.add( p, BorderLayout.CENTER );

        getContentPane().add( mainPanel );        
        pack();
    }
	
    /**
     * A null lookup falls back to rootDir; for example, with rootDir /data and no goldTestFile
     * key, the gold field shows /data.
     */
    void setValue(SessionState ss, String name, FileNameValueField fnf, String rootDir) {
        String value = ss.crfParamMap.get(name);
        if (value == null) 
            fnf.setValue(rootDir);
        else
            fnf.setValue(value);
    }


    public String[] getPropertyNames() {
        return propertyNames;
    }
	

}
