/*
 * Swing front end that asks for a work directory and an entity type, restores a saved session from
 * that directory, and lets the user pick which named-entity processing steps to run. Startup loads
 * the session, overlays defaults read from one of three XML parameter files, and sets the step
 * checkboxes from the session's option map. Execute walks through one to three parameter dialogs,
 * gathers their values into option and parameter maps, stores them in the session, saves it and
 * runs the pipeline on a background thread. The session is saved again when the window closes, so
 * chosen steps and paths carry over to the next run in the same work directory.
 */
package dorvefen.util.nif.ner.ui;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.ner.ui.HTMLDialog;
import dorvefen.nlp.ner.ui.Index2IOBConvertAction;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import guilib.AppFrame;
import guilib.common.BaseDialog;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.plaf.FontUIResource;

import org.jdom.Element;

/**
 * The frame is the single ActionListener for its four buttons; actionPerformed tells them apart by
 * comparing the event source.
 */
public class NIFNERManGUI extends AppFrame implements ActionListener
{
    private static final long serialVersionUID = 1L;
    /**
     * Holds the option and parameter maps shared with the dialogs and the pipeline; loaded from
     * and saved to workDir.
     */
    protected SessionState session;
    /**
     * Set in init from the work directory dialog; if that dialog is cancelled the process exits,
     * so later code can rely on it.
     */
    protected String workDir=null;
    protected String selectedType = "default";
    // Options
    protected JCheckBox fixTokenizerBugsCB;
    protected JCheckBox stripIOBTagsCB;
    protected JCheckBox prepIOBWithPOSTagCB;
    protected JCheckBox prepNPChunkTrainFileCB;
    protected JCheckBox doNPChunkingCB;
    protected JCheckBox addNPCInfo2IOBPOSFileCB;
    protected JCheckBox trainCRFNERCB;
    protected JCheckBox tagWithCRFNERCB;
    protected JCheckBox prepNERTagResultsCB;
    protected JButton executeButton;
    protected JButton uncheckAllButton;
    protected JButton checkAllButton;
    protected JButton showResultsButton;
    protected JPanel optionsPane;
    protected JPanel logPane;
    protected JTextArea logPanel;
    protected CharSetEncoding csEncoding = CharSetEncoding.UTF8;
    /**
     * Keys here must match the keys handleExecute writes into optionMap, otherwise saved
     * selections will not be restored onto the right boxes.
     */
    protected Map<String,JCheckBox> cbMap = new HashMap<String,JCheckBox>(17);
    /**
     * Defaults for the antibody entity type; the next constant covers every type other than
     * antibody and resource, and the one after covers resource.
     */
    public final static String defaultParFile =  FileUtils.adjustPath("${home}/dev/java/dorvefen/conf/nif_default.xml");
    public final static String otherParFile =  FileUtils.adjustPath("${home}/dev/java/dorvefen/conf/nif_others_default.xml");
    public final static String resourceParFile =  FileUtils.adjustPath("${home}/dev/java/dorvefen/conf/nif_resource_default.xml");
    /**
     * Starting directory offered in the work directory dialog.
     */
    public final static String rootDir =  FileUtils.adjustPath("${home}/ner_nif/run1");

    public NIFNERManGUI(int width, int height) throws Exception
    {
        super(width, height, new FontUIResource("Dialog", Font.PLAIN, 12));
        setTitle("NIF NER Management Tool");
        init();
    }

    /**
     * Order matters: the work directory must be known before the session can be loaded, and the
     * session must exist before defaults are merged into it and the checkboxes are restored from
     * it.
     */
    protected void init() throws Exception
    {
        // Cancelling this dialog ends the whole process with System.exit rather than returning.
        WorkDirSelectDialog wDlg = new WorkDirSelectDialog(this,"Work Dir",rootDir);
        if (wDlg.showDialog() == BaseDialog.OK_PRESSED){
            workDir = wDlg.getWorkDir();
            wDlg.dispose();
        }else{
            System.out.println("Exiting...");
            System.exit(0);
        }

        // Look for stored session state. Initialize if necessary
        session = SessionState.load(workDir);
        if (session == null){
            session = new SessionState();
        }
        // The entity type picks the defaults file: "antibody" uses defaultParFile, "resource" uses
        // resourceParFile, and any other value uses otherParFile.
        if (wDlg.getSelectedNERType().equals("antibody")){
            initializeFromDefaults(defaultParFile,workDir,session);
        }else if (wDlg.getSelectedNERType().equals("resource")){
            initializeFromDefaults(resourceParFile,workDir,session);
        }else{
            initializeFromDefaults(otherParFile,workDir,session);
        }

        fixTokenizerBugsCB = new JCheckBox("Fix Tokenizer Bugs");
        stripIOBTagsCB = new JCheckBox("Strip IOB Tags");
        prepIOBWithPOSTagCB = new JCheckBox("Prepare IOB with POS Tag info");
        prepNPChunkTrainFileCB = new JCheckBox("Prepare NP Chunker Tagging File");
        doNPChunkingCB = new JCheckBox("DO NP Chunking");
        addNPCInfo2IOBPOSFileCB = new JCheckBox("Add NP Chunk Info to IOB POS File");
        trainCRFNERCB = new JCheckBox("Train CRF Named Entity Recognizer");
        tagWithCRFNERCB = new JCheckBox("Tag named entities with CRFNER");
        prepNERTagResultsCB = new JCheckBox("Prepare CRFNER tagging performance results");

        executeButton = new JButton("Execute");
        executeButton.addActionListener(this);
        uncheckAllButton = new JButton("Uncheck All");
        uncheckAllButton.addActionListener(this);
        checkAllButton = new JButton("Check All");
        checkAllButton.addActionListener(this);
        showResultsButton = new JButton("Show Results");
        showResultsButton.setEnabled(false);
        showResultsButton.addActionListener(this);

        optionsPane = new JPanel(new BorderLayout());

        optionsPane.setBorder(BorderFactory.createTitledBorder("Options"));
        JPanel p = new JPanel(new GridLayout(9,1));
        p.add(fixTokenizerBugsCB);
        p.add(stripIOBTagsCB);
        p.add(prepIOBWithPOSTagCB);
        p.add(prepNPChunkTrainFileCB);
        p.add(doNPChunkingCB);
        p.add(addNPCInfo2IOBPOSFileCB);
        p.add(trainCRFNERCB);
        p.add(tagWithCRFNERCB);
        p.add(prepNERTagResultsCB);
        optionsPane.add(p, BorderLayout.CENTER);
        // These two boxes are disabled, but setSelected still works on them, so Check All and the
        // saved session can still mark them selected.
        prepNPChunkTrainFileCB.setEnabled(false);
        doNPChunkingCB.setEnabled(false);

        JPanel bp = new JPanel();
        bp.setLayout(new BoxLayout(bp,BoxLayout.X_AXIS));
        bp.add(Box.createGlue());
        bp.add(uncheckAllButton);
        bp.add(Box.createHorizontalStrut(10));
        bp.add(checkAllButton);
        bp.add(Box.createHorizontalStrut(10));
        bp.add(executeButton);
        bp.add(Box.createHorizontalStrut(10));
        bp.add(showResultsButton);
        optionsPane.add(bp, BorderLayout.SOUTH);

        logPane = new JPanel(new BorderLayout());
        logPane.setBorder(BorderFactory.createTitledBorder("Log"));
        logPanel = new JTextArea(5,40);
        logPanel.setEditable(false);
        logPane.add(new JScrollPane(logPanel));

        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(6,6,6,6));
        panel.add(optionsPane, BorderLayout.CENTER);
        panel.add(logPane, BorderLayout.SOUTH);

        // Initialize CB Map
        cbMap.put("fixTokenizerBugs",fixTokenizerBugsCB);
        cbMap.put("stripIOBTags",stripIOBTagsCB);
        cbMap.put("prepIOBWithPOSTag",prepIOBWithPOSTagCB);
        cbMap.put("prepNPChunkTrainFile",prepNPChunkTrainFileCB);
        cbMap.put("doNPChunking",doNPChunkingCB);
        cbMap.put("addNPCInfo2IOBPOSFile",addNPCInfo2IOBPOSFileCB);
        cbMap.put("trainCRFNER",trainCRFNERCB);
        cbMap.put("tagWithCRFNER",tagWithCRFNERCB);
        cbMap.put("prepNERTagResults",prepNERTagResultsCB);

        // A key missing from the saved option map leaves its box unchecked; for example, a first
        // run in a new directory starts with all nine boxes cleared.
        for (Map.Entry<String,JCheckBox> entry: cbMap.entrySet()){
            JCheckBox cb = entry.getValue();
            String cbName = entry.getKey();
            boolean sel = false;
            if (session.optionMap.containsKey(cbName)){
                sel = session.optionMap.get(cbName).booleanValue();
            }
            cb.setSelected(sel);
        }
        // A Swing component has only one parent, so adding optionsPane here moves it out of panel;
        // panel then holds just the log pane and sits at the bottom of the frame.
        getContentPane().add(panel, BorderLayout.SOUTH);
        getContentPane().add(optionsPane, BorderLayout.CENTER);

        super.addMenu(createToolsMenu());

    }

    @Override
    public void onClose(){
        if (session != null){
            try{
                session.save(workDir);
            }catch(IOException e){
                e.printStackTrace();
            }
        }
        super.onClose();
    }

    protected JMenu createToolsMenu(){
        JMenu menu = new JMenu("Tools");
        menu.setMnemonic(KeyEvent.VK_T);

        // This local variable shadows the workDir field, so the convert action gets this fixed
        // path rather than the directory chosen at startup.
        String workDir="${home}/dev/java/qametasearch";
        workDir = FileUtils.adjustPath(workDir);
        Index2IOBConvertAction action =
            new Index2IOBConvertAction(null,this,workDir, CharSetEncoding.UTF8);
        JMenuItem item = new JMenuItem(action);
        menu.add(item);

        return menu;
    }

    /**
     * Reads the XML file and copies each param element into the session maps through
     * setDefaultEntry. Entries with the same name replace whatever the loaded session held. The
     * param-map section is applied only when the session's paramMap is not null, while the
     * crf-param-map section is always applied. hasState becomes true as soon as any param element
     * is copied.
     */
    public static void initializeFromDefaults(String defaultFname,String workDir,SessionState session) throws Exception
    {
        defaultFname = FileUtils.adjustPath(defaultFname);
        Element rootEl = GenUtils.loadXML(defaultFname);
        if (session.paramMap != null){
            List<?> children = rootEl.getChild("param-map").getChildren("param");
            for (Object item : children){
                Element pEl = (Element) item;
                setDefaultEntry(session.paramMap,pEl,workDir);
                session.hasState=true;
            }
        }
        List<?> children = rootEl.getChild("crf-param-map").getChildren("param");
        for (Object item : children){
            Element pEl = (Element) item;
            setDefaultEntry(session.crfParamMap,pEl,workDir);
            session.hasState=true;
        }
    }

    /**
     * Stores one param element under its name attribute, resolving the value by its type
     * attribute. For example, with workDir "/w", type "relative" and value "iob.txt", the stored
     * value is the adjusted form of "/w/iob.txt". Any type other than "relative" or "absolute"
     * stores the raw value. The type attribute must be present, since equals is called on it.
     */
    public static void setDefaultEntry(Map<String,String> map,Element node,String workDir)
    {
        String value = node.getAttributeValue("value");
        String name = node.getAttributeValue("name");
        String type = node.getAttributeValue("type");
        if (type.equals("relative")){
            map.put(name,FileUtils.adjustPath(new File(workDir,value).getAbsolutePath()));

        }else if (type.equals("absolute")){
            // adjustPath is applied once here and again on the put, so the stored value has been
            // adjusted twice.
            value = FileUtils.adjustPath(value);
            map.put(name,FileUtils.adjustPath(value));
        }else{
            map.put(name,value);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Returning here skips the remaining branches; the other buttons only change checkbox
        // state or open the report.
        if (e.getSource() == executeButton){
            handleExecute();
            return;
        }else if (e.getSource() == uncheckAllButton){
            for (JCheckBox cb: cbMap.values()){
                cb.setSelected(false);
            }
        }else if (e.getSource() == checkAllButton){
            for (JCheckBox cb: cbMap.values()){
                cb.setSelected(true);
            }
        }else if (e.getSource() == showResultsButton){
            // The report path comes from the CRF parameter map, which handleExecute fills from the
            // CRFNER params dialog; this button is enabled only after a run that included the
            // results step.
            String htmlFile = "file:///" + FileUtils.adjustPath(session.crfParamMap.get("nerResultsHtmlFile"));
            try{
                HTMLDialog dlg = new HTMLDialog(this,"NER Results Report",htmlFile);
                dlg.showDialog();
                dlg.dispose();
            }catch(MalformedURLException e1){
                e1.printStackTrace();
            }
        }
    }

    protected void handleExecute()
    {
        // Runs the parameter dialogs in sequence and stops without changes if the first one is
        // cancelled. Option values come from the checkboxes and file paths from the dialog fields,
        // then everything is saved to the session before processing starts. The numbers given to
        // the HashMap constructors are only initial capacities.
        ParamsDialog dlg;
        dlg = new ParamsDialog(this,"Params",workDir,session);
        int rc = dlg.showDialog();
        if (rc == BaseDialog.OK_PRESSED){
            System.out.println(dlg.indexXmlFileField.getValue());
            Map<String,Boolean> optionMap = new HashMap<String,Boolean>(17);
            optionMap.put("fixTokenizerBugs",fixTokenizerBugsCB.isSelected());
            optionMap.put("stripIOBTags",stripIOBTagsCB.isSelected());
            optionMap.put("prepIOBWithPOSTag",prepIOBWithPOSTagCB.isSelected());
            optionMap.put("prepNPChunkTrainFile",prepNPChunkTrainFileCB.isSelected());
            optionMap.put("doNPChunking",doNPChunkingCB.isSelected());
            optionMap.put("addNPCInfo2IOBPOSFile",addNPCInfo2IOBPOSFileCB.isSelected());
            optionMap.put("trainCRFNER",trainCRFNERCB.isSelected());
            optionMap.put("tagWithCRFNER",tagWithCRFNERCB.isSelected());
            optionMap.put("prepNERTagResults",prepNERTagResultsCB.isSelected());
            Map<String,String> paramMap = new HashMap<String,String>(17);
            paramMap.put("indexXmlFile",dlg.indexXmlFileField.getValue());
            paramMap.put("iobFile",dlg.iobFileField.getValue());
            paramMap.put("iobPOSFile",dlg.iobPOSFileField.getValue());
            paramMap.put("npChunkFile",dlg.npChunkFileField.getValue());
            paramMap.put("iobPosNPCFile",dlg.iobPOSNPCFileField.getValue());
            paramMap.put("taggedNPChunkFile",dlg.taggedNPChunkFileField.getValue());
            Map<String,String> crfParamMap =  new HashMap<String,String>(11);
            Map<String,Boolean> crfOptionMap = new HashMap<String,Boolean>(11);
            // The CRF dialogs are shown only when at least one of the three CRF steps is checked;
            // otherwise the pipeline gets empty CRF maps.
            if (trainCRFNERCB.isSelected() || tagWithCRFNERCB.isSelected() || prepNERTagResultsCB.isSelected()){
                 NIFCRFNERParamsDialog crfDlg;
                 crfDlg = new NIFCRFNERParamsDialog(this,"CRFNER Params",workDir,session);
                 if (crfDlg.showDialog() == BaseDialog.OK_PRESSED){
                     System.out.println("crfDlg.properties: " + crfDlg.getPropertyNames());
                     crfParamMap.put("modelFile",crfDlg.modelFileField.getValue());
                     crfParamMap.put("crfTrainFile",crfDlg.crfTrainFileField.getValue());
                     crfParamMap.put("crfPlainTestFile",crfDlg.crfPlainTestFileField.getValue());
                     crfParamMap.put("crfTaggedTestFile",crfDlg.crfTaggedTestFileField.getValue());
                     crfParamMap.put("iobPOSNPCFile",crfDlg.iobPOSNPCFileField.getValue());
                     crfParamMap.put("goldTestFile",crfDlg.goldTestFileField.getValue());
                     crfParamMap.put("nerResultsHtmlFile",crfDlg.nerResultsHtmlFileField.getValue());
                     crfParamMap.put("splitLoc",crfDlg.splitLocField.getValue());

                     System.out.println("crfParamMap: " + crfParamMap);
                     NIFCRFNEROptionsDialog crfOptsDlg;
                     crfOptsDlg = new NIFCRFNEROptionsDialog(this,"CRFNER Options",workDir,session);
                     // Cancelling the options dialog leaves crfOptionMap empty and keeps the
                     // session's earlier CRF options, but the CRF steps still run with the
                     // parameters just entered.
                     if (crfOptsDlg.showDialog() == BaseDialog.OK_PRESSED){
                         crfOptionMap.put("useNPChunking", crfOptsDlg.useNPChunkingCB.isSelected());
                         crfOptionMap.put("doWordClass",crfOptsDlg.doWordClassCB.isSelected());
                         crfOptionMap.put("usePOSTags",crfOptsDlg.usePOSTagsCB.isSelected());
                         crfOptionMap.put("useAntibodyLookup",crfOptsDlg.useAntibodyLookupCB.isSelected());
                         crfOptionMap.put("useResourceLookup",crfOptsDlg.useResourceLookupCB.isSelected());
                         session.crfOptionMap = crfOptionMap;
                     }
                     crfOptsDlg.dispose();
                 }else{
                     if (prepNERTagResultsCB.isSelected()){
                         optionMap.put("prepNERTagResults", false);
                     }
                     if (trainCRFNERCB.isSelected()){
                         optionMap.put("trainCRFNER", false);
                     }
                     if (tagWithCRFNERCB.isSelected()){
                         optionMap.put("tagWithCRFNER", false);
                     }
                 }
                 crfDlg.dispose();
            }
            // The pipeline and the session get the same map objects, so the saved session records
            // exactly what this run used.
            final NIFProcessPipeline pp =
                new NIFProcessPipeline(paramMap,optionMap,crfParamMap,crfOptionMap,logPanel,csEncoding,1);
            session.optionMap = optionMap;
            session.paramMap = paramMap;
            session.crfParamMap = crfParamMap;
            // The session is saved before the thread starts; if saving throws, the error is
            // printed and no processing runs.
            try{
                session.save(workDir);
                executeButton.setEnabled(false);
                showResultsButton.setEnabled(false);
                new Thread(new Runnable(){
                @Override
                public void run(){
                    long start = System.currentTimeMillis();
                    try{
                        // This runs on its own thread, so the window stays responsive while
                        // processing; the execute button is re-enabled when it ends.
                        pp.doProcessing();
                        long diff = System.currentTimeMillis() - start;
                        System.out.println("Execution Time (msecs): " + diff);
                        // The key is always present because optionMap is filled for all nine
                        // options above; it reflects the CRF dialog result, not just the checkbox.
                        if (optionMap.get("prepNERTagResults")){
                            SwingUtilities.invokeLater(new Runnable(){
                                @Override
                                public void run(){
                                    showResultsButton.setEnabled(true);
                                }});
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }finally{
                        // Runs whether processing succeeds or throws, and goes through invokeLater
                        // because Swing components should be changed only on the event dispatch
                        // thread.
                        SwingUtilities.invokeLater(new Runnable(){
                            @Override
                            public void run(){
                                executeButton.setEnabled(true);
                            }});
                    }
                }}).start();
            }catch(IOException e1){
                e1.printStackTrace();
            }
        }
    }

    /**
     * Launches the GUI.
     */
    public static void main(String[] args) {
        // The UI font is set before the frame is built so that its components are created with it.
        setUIFont(new FontUIResource("Dialog", Font.PLAIN, 9));
        try {
            NIFNERManGUI gui = new NIFNERManGUI(600, 400);

            JFrame.setDefaultLookAndFeelDecorated(false);
            gui.startup();

        } catch (Exception x) {
            x.printStackTrace();
        }
    }


}
