/*
 * Shows one checkbox for each of five CRF feature switches. The boxes are pre-checked from a
 * session's crfOptionMap when the session holds state and that map is not empty; otherwise they
 * are left unchecked. The constructor reads the session, lays the boxes out in a single column and
 * packs the dialog. getPropertyNames returns the names of the checkbox fields.
 */
package dorvefen.util.nif.ner.ui;

import dorvefen.nlp.common.ui.CDialog;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * 
 * A dialog class to collect CRF NER options
 */
public class NIFCRFNEROptionsDialog extends CDialog {
    private static final long serialVersionUID = 1L;	
	protected JCheckBox usePOSTagsCB;	
	protected JCheckBox useNPChunkingCB;	
	protected JCheckBox doWordClassCB;
    protected JCheckBox useAntibodyLookupCB;
    protected JCheckBox useResourceLookupCB;
	/**
	 * Each entry is the exact name of a checkbox field declared above, in declaration order.
	 */
	protected String[] propertyNames= {"usePOSTagsCB", "useNPChunkingCB",
	        "doWordClassCB", "useAntibodyLookupCB", "useResourceLookupCB"};	
	
	public NIFCRFNEROptionsDialog(Frame owner,
            String title, String rootDir, SessionState session)
    {
        super(owner, title);
        
        this.usePOSTagsCB = new JCheckBox("Use POS Tags");
        this.useNPChunkingCB = new JCheckBox("Use NP chunking");
        this.doWordClassCB = new JCheckBox("do Word Class");
        this.useAntibodyLookupCB = new JCheckBox("Use Antiboby Lookup");
        this.useResourceLookupCB = new JCheckBox("Use Resource Lookup");
        // session must be non-null, since its fields are read directly; an empty crfOptionMap
        // leaves all five boxes unchecked.
        if (session.hasState && !session.crfOptionMap.isEmpty()) {
            setValue(session, "usePOSTags", this.usePOSTagsCB);
            setValue(session, "useNPChunking", this.useNPChunkingCB);
            setValue(session, "doWordClass", this.doWordClassCB);
            setValue(session, "useAntibodyLookup", this.useAntibodyLookupCB);
            setValue(session, "useResourceLookup", this.useResourceLookupCB);
        }
        
        JPanel mainPanel = new JPanel( new BorderLayout() );
        mainPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        
        JPanel p = new JPanel( new GridLayout(7, 1) );
        
        p.add(this.usePOSTagsCB);
        p.add(this.useNPChunkingCB);
        p.add(this.doWordClassCB);
        p.add(this.useAntibodyLookupCB);
        p.add(this.useResourceLookupCB);
        mainPanel.add( p, BorderLayout.CENTER );

        getContentPane().add( mainPanel );        
        pack();
    }
	
    public String[] getPropertyNames() {
        return propertyNames;
    }
    
    /**
     * A key missing from crfOptionMap clears the box instead of keeping its current state; for
     * example, a map holding only usePOSTags=true checks just that box.
     */
    void setValue(SessionState ss, String name, JCheckBox cb) {
        
        boolean value = false;
        if (ss.crfOptionMap.containsKey(name))
                    value = ss.crfOptionMap.get(name);        
        cb.setSelected(value);
    }

}
