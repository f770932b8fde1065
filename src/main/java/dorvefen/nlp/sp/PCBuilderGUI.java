/*
 * A Swing frame that collects training and testing settings for an SVM based SRL pipeline, runs
 * them, and keeps them per run directory. At startup an XML file is read into Config, whose paths
 * are shown and edited in ConfigView, while an operation combo swaps the central panel among the
 * training, testing, batch and argument identification report views. Run turns the chosen view's
 * widgets into a string map of action and option bits, and a Worker passes that map to
 * ProcessConfiguratorBuilder.trainAndTest on a daemon thread. The Worker's finished event
 * re-enables Run and writes the views' XML to pcbuilder_params.xml in the run directory, which
 * Load reads back into the views. Batch mode replays the train-params and test-params of each run
 * in a batch file on the calling thread, and closing the frame saves the config panel's paths back
 * to the config file.
 */
package dorvefen.nlp.sp;

import static dorvefen.nlp.sp.PCBConstants.*;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.classification.IClassifierFactory;
import dorvefen.nlp.common.classification.svm.SVMClassifierFactory;
import dorvefen.nlp.common.pipeline.ProcessConfigurator;
import dorvefen.nlp.common.pipeline.ProcessMetaDataManager;
import dorvefen.nlp.types.IFeatureNames;
import dorvefen.nlp.types.NamedEntityGroup;
import dorvefen.nlp.util.cli.CLIUtils;
import dorvefen.nlp.util.cli.ParamParser;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.LogMultiplexer;
import dorvefen.util.NumberUtils;
import dorvefen.util.SuffixFileFilter;

import guilib.AppFrame;
import guilib.common.BaseDialog;
import guilib.common.FileNameValueField;
import guilib.common.NameComboField;
import guilib.common.NameValueField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.plaf.FontUIResource;

import org.jdom.Element;

/**
 * GUI for running training and testing sessions of the
 * SVM based SRL pipeline (ProcessConfiguratorBuilder)
 */
public class PCBuilderGUI extends AppFrame 
implements ActionListener,
		   PropertyChangeListener
{
	private static final long serialVersionUID = 1L;
	JButton runButton = new JButton("Run");
	JButton loadButton = new JButton("Load");
	/**
	 * Holds the four operation names; actionPerformed compares the selected string against these
	 * same literals, so renaming an entry needs the matching branch renamed too.
	 */
	JComboBox opSelectDD;   
	/**
	 * Run directory name under config.rootDir, read trimmed when Run or Load is pressed and again
	 * when a worker finishes.
	 */
	JTextField runNoField;
	TrainView  trView;
	TestView  testView;
	BatchView batchView;
	ArgIdentPerformanceView aiPerfView;
	ConfigView configView;
	
	/**
	 * Operation of the last Run press; it stays null until Run has been pressed once, and
	 * saveState uses it to choose which section of the state file to replace.
	 */
	protected String currentOp;
	/**
	 * Panel now in the frame's center; actionPerformed removes it before adding the next one, so
	 * exactly one view stays a child of the center region.
	 */
	protected Component curView;
	/**
	 * One object shared with ConfigView and every Worker; ConfigView.toConfig writes the edited
	 * paths into it before each run and on close.
	 */
	protected Config config;

	/**
	 * Gives the batch view's starting directory, rootDir1/common/; run directories and state files
	 * are placed under config.rootDir instead.
	 */
	protected String rootDir1 = "${home}/dev/java/dorvefen/runs";
	/**
	 * Default config path, replaced by the constructor argument when that names an existing file;
	 * onClose writes the config back to whichever path ends up here.
	 */
	protected String configFile = "${home}/dev/java/dorvefen/conf/pcb-gui-conf_set2_revised.xml";

	/**
	 * ctor
	 * @param width
	 * @param height
	 * @param aConfigFile
	 * @throws Exception
	 */
	public PCBuilderGUI(int width, int height, String aConfigFile) throws Exception
	{
		super(width,height, new FontUIResource("Dialog", Font.PLAIN, 11));
		rootDir1 = FileUtils.adjustPath(rootDir1);
		// A config argument that is null or does not name an existing regular file falls back to
		// the default path, so a mistyped -config value quietly uses the default.
		if (aConfigFile != null && new File(aConfigFile).isFile())
			configFile = aConfigFile;
		else
			configFile = FileUtils.adjustPath(configFile);
		// init reads configFile, so the path must be settled before this call.
		init();
	}

	
	/**
	 * The config XML is loaded before any view is built, because the report view and the config
	 * panel read config.rootDir and the other paths in their constructors; the north area then
	 * gets the button bar over the config panel and the center gets the training view.
	 */
	protected void init() throws Exception
	{
		Element rootElem = GenUtils.loadXML(configFile);
		config = Config.fromXML(rootElem);
		trView = new TrainView();
		testView = new TestView();
		batchView = new BatchView(this.rootDir1 + "/common/");
		// The report view starts with run2, the same as the run field's default text, and keeps
		// the root directory it is given here.
		aiPerfView = new ArgIdentPerformanceView("run2", config.rootDir);

		JPanel cp = new JPanel(new BorderLayout(5,5)); //ContentPane
		JPanel bp = new JPanel();      //button panel at north
		bp.setLayout( new BoxLayout(bp, BoxLayout.X_AXIS) );
		bp.setBorder( BorderFactory.createEmptyBorder(5,5,5,5) );
		// The order of these strings is the order of the drop-down; training comes first, matching
		// the view placed in the center at the end of init.
		opSelectDD = new JComboBox(new String[]{
				"training", "testing", "batch", "aiperf"});
		opSelectDD.addActionListener(this);
		bp.add( new JLabel("Operation:", SwingConstants.RIGHT) );
		bp.add( Box.createHorizontalStrut(5) );
		bp.add( opSelectDD );
		bp.add( Box.createHorizontalStrut(5) );
		runNoField = new JTextField("run2", 5);
		bp.add( new JLabel("Run No:", SwingConstants.RIGHT) );
		bp.add( Box.createHorizontalStrut(5) );
		bp.add( runNoField );
		bp.add( Box.createHorizontalStrut(5) );
		bp.add( runButton );
		bp.add( Box.createHorizontalStrut(5) );		
		bp.add( loadButton );
		bp.add( Box.createHorizontalStrut(5) );		
		bp.add( Box.createHorizontalGlue() );
		runButton.addActionListener(this);
		loadButton.addActionListener(this);
		cp.add(bp, BorderLayout.NORTH);

		configView = new ConfigView(config);
		cp.add(configView, BorderLayout.CENTER);
		// Both the button bar and the config panel sit in the north area, so the config paths stay
		// visible whichever operation is chosen.
		getContentPane().add(cp, BorderLayout.NORTH);
		getContentPane().add(trView, BorderLayout.CENTER);
		curView = trView;
		getStatusBar().setText("Using " + new File(configFile).getName());
	}


	/** Saves the configuration and closes the frame
	 *
	 */
	public void onClose()
	{
		// The config is saved on close, with the paths as they stand in the config panel, even if
		// saving fails; the error is printed and the frame still closes.
		configView.toConfig(config);
		try {
			GenUtils.saveXML( config.toXML(), configFile);
		} catch (Exception x) {
			x.printStackTrace();
		}
		super.onClose();
	}

	/**
	 * Dispatches on the event source: the operation combo swaps the center panel, Run starts the
	 * chosen operation, and Load refills the views from the run's saved state file; any other
	 * source is ignored.
	 */
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == opSelectDD) {
			String sel = (String)opSelectDD.getSelectedItem();
			getContentPane().remove(curView);
			if (sel.equals("training")) {
				curView = trView;
				getContentPane().add( trView, BorderLayout.CENTER);
			}
			else if (sel.equals("testing")) {
				curView = testView;
				getContentPane().add( testView, BorderLayout.CENTER);
			}
			else if (sel.equals("batch")) {
				curView = batchView;
				getContentPane().add( batchView, BorderLayout.CENTER);
			}
			else if (sel.equals("aiperf")) {
				curView = aiPerfView;
				getContentPane().add( aiPerfView, BorderLayout.CENTER);
			}
			
			// After children of a shown container change, validate lays out the new panel and
			// repaint draws it; without them the old view can stay on screen.
			validate();
			repaint();
		}
		else if (e.getSource() == runButton) {
			// Run stays disabled for the whole operation: batch and aiperf re-enable it once their
			// work returns on this thread, while training and testing leave it disabled until the
			// worker's finished event reaches propertyChange.
			runButton.setEnabled(false);
			// The edited config paths are copied into config before anything runs, so the worker
			// and the report read what the panel shows.
			configView.toConfig(config);
			String sel = (String)opSelectDD.getSelectedItem();
			currentOp = sel;
			if (sel.equals("batch")) {
				try {
					// The batch runs here on the event thread, so the frame does not respond until
					// every run in the file has been processed.
					handleBatch();
				} catch (Exception e1) {
					e1.printStackTrace();
				}				
				runButton.setEnabled(true);
			}
			else if (sel.matches("training|testing")) {
				// The run directory under the adjusted root is created before the worker starts,
				// and mkdirs also creates a missing root; the state file is written into it when
				// the run finishes.
				File f = new File(FileUtils.adjustPath(config.rootDir), runNoField.getText().trim());
				if (!f.exists())
					f.mkdirs();
				handleTrainTest(sel);
			}
			else if (sel.equals("aiperf")) {
				handleArgIdentReportGen();
				runButton.setEnabled(true);
			}
		}
		else if (e.getSource() == loadButton) {
			handleLoadState();
			validate();
			repaint();
		}
	}


	/**
	 * Builds the same path that propertyChange writes, for example root R and run run3 give
	 * R/run3/pcbuilder_params.xml before adjustPath; a missing file leaves the views unchanged,
	 * and errors are only printed.
	 */
	protected void handleLoadState()
	{
		String xmlFile = config.rootDir + "/" + runNoField.getText().trim() + "/pcbuilder_params.xml";
		xmlFile = FileUtils.adjustPath(xmlFile);
		try {
			loadState(xmlFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The chosen view's settings are copied into a new map here, so edits made in the panel during
	 * the run do not reach the job. The worker runs off the event thread, as a daemon thread one
	 * step below normal priority, and this frame listens for its finished event.
	 */
	protected void handleTrainTest( String sel )
	{
		Map<String, String> userSelMap = null;
		if (sel.equals("training"))
			userSelMap = trView.getUserSelections();
		else if (sel.equals("testing"))
			userSelMap = testView.getUserSelections();
		Worker worker = new Worker(runNoField.getText().trim(), userSelMap, config);
		worker.addPropertyChangeListener(this);
		Thread t = new Thread(worker);
		t.setPriority(Thread.NORM_PRIORITY - 1);
		t.setDaemon(true);
		t.start();		
	}

	
	/**
	 * Reads a batch file whose root holds run elements, each with a name attribute and optional
	 * train-params and test-params children. For each run in document order it loads the params
	 * into the matching view, reads them back as a map and calls Worker.run directly, training
	 * before testing. No listener is added, so batch runs write no state file. A pipeline failure
	 * is caught inside Worker and the next run goes on, while an exception from loading the file
	 * or from a view stops the remaining runs. The views keep the last run's settings afterwards.
	 */
	protected void handleBatch() throws Exception
	{
		String xmlFile = batchView.getBatchFile();
		Element rootElem = GenUtils.loadXML(xmlFile);
		List<?> runElems = rootElem.getChildren("run");
		Iterator<?> it = runElems.iterator();
		while (it.hasNext()) {
			Element runEl = (Element)it.next();
			Element trpEl = runEl.getChild("train-params");
			String run = runEl.getAttributeValue("name");
			if (trpEl != null) {
				// Going through the view gives batch runs the same map a user would get from those
				// widget settings, including the feature set suffix that TrainView derives.
				trView.fromXML(trpEl);
				Map<String, String> userSelMap = trView.getUserSelections();
				System.out.println("Starting training for run: " + run);
				Worker worker = new Worker(run, userSelMap, config);
				worker.run();
				System.out.println("Finished training for run: " + run);
			}
			Element tspEl = runEl.getChild("test-params");
			if (tspEl != null) {
				// Test params hold no named entity list, so it is taken from this run's
				// train-params; without one the test view keeps its previous list.
				String neTypesStr = null;
				if (trpEl != null && trpEl.getChild("selectedNETypes") != null)
					neTypesStr = trpEl.getChild("selectedNETypes").getTextTrim();
				testView.fromXML(tspEl, neTypesStr);
				Map<String, String> userSelMap = testView.getUserSelections();
				System.out.println("Starting testing for run: " + run);
				Worker worker = new Worker(run, userSelMap, config);
				worker.run();
				System.out.println("Finished testing for run: " + run);
			}
		}
	}
	
	/**
	 * Builds an SVMPerformanceAnalyzer from config.pcmdConfXMLFile and the workflow file
	 * config.rootDir/run1/train_srl_wf.xml, which stays run1 whatever the run field holds, then
	 * hands it a ProcessConfigurator that the report view builds for the current run number. The
	 * classifier type is svmlight here, and any exception is printed while the frame carries on.
	 */
	public void handleArgIdentReportGen()
	{
		try {
			String runNo = runNoField.getText();
			String pcmdConfXMLFile = FileUtils.adjustPath("${home}/dev/java/dorvefen/conf/srl/proc_metadata.xml");
			String confFile = rootDir1 + "/run1/train_srl_wf.xml";
			pcmdConfXMLFile = config.pcmdConfXMLFile;
			confFile = config.rootDir + "/run1/train_srl_wf.xml";
			confFile = FileUtils.adjustPath(confFile);
			ProcessMetaDataManager pmdMan =  new ProcessMetaDataManager(pcmdConfXMLFile);
			String classifierType = "svmlight";
			IClassifierFactory cf = new SVMClassifierFactory();
			SVMPerformanceAnalyzer analyzer = new SVMPerformanceAnalyzer(pmdMan, confFile, classifierType, cf);
			//Create proc conf from aiPerfView
			aiPerfView.setRunNo(runNo);
			ProcessConfigurator pc = aiPerfView.getPC();
			analyzer.prepArgIdentPerformanceReport(pc);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Only a finished event whose new value is true has any effect. PropertyChangeSupport calls
	 * listeners on the firing thread, so for training and testing this runs on the worker thread.
	 * The run number is read from the field again here rather than taken from the worker, so the
	 * state goes to the directory the field names when the run ends.
	 */
	public void propertyChange(PropertyChangeEvent pe)
	{
		if (pe.getPropertyName().equals("finished") && (Boolean)pe.getNewValue()) {
			runButton.setEnabled(true);
			String xmlFile = config.rootDir + "/" + runNoField.getText().trim() + "/pcbuilder_params.xml";
			xmlFile = FileUtils.adjustPath(xmlFile);
			try {
				saveState(xmlFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Saves the user selections as an xml file. 
	 * Updates existing file as necessary.
	 */
	protected void saveState(String xmlFile) throws Exception
	{
		// Nothing is written before Run has been pressed once, since currentOp is still null then.
		if (currentOp == null)
			return;
		Element rootElem = null;
		// An existing file keeps the other operation's section: only the section for currentOp is
		// removed (JDOM removes the first child of that name) and the view's fresh XML is
		// appended, so after a testing run the file still holds the earlier train-params.
		if (new File(xmlFile).exists()) {
			//update
			rootElem = GenUtils.loadXML(xmlFile);
			if (currentOp.equals("training")) {
				rootElem.removeChild("train-params");
				rootElem.addContent( trView.toXML() );
			}
			else if (currentOp.equals("testing")) {
				rootElem.removeChild("test-params");
				rootElem.addContent( testView.toXML() );
			}
		}
		else {
			// A new file gets both sections, the other one taken from the current state of its
			// view, so a first training run also records the test panel as it stands.
			rootElem = new Element("pc-builder");
			rootElem.addContent( trView.toXML() );
			rootElem.addContent( testView.toXML() );
		}
		GenUtils.saveXML( rootElem, xmlFile );
	}
	

	/**
	 * Loads params from the xml file and updates the ui fields
	 * @param xmlFile
	 */
	protected void loadState(String xmlFile) throws Exception
	{
		// Without a state file the views keep their current values.
		if (!new File(xmlFile).exists())
			return;
		Element rootElem = GenUtils.loadXML(xmlFile);
		Element trpEl = rootElem.getChild("train-params");
		Element tspEl = rootElem.getChild("test-params");
		trView.fromXML( trpEl );
		// The named entity list is saved only with train-params, so it is taken from there and
		// handed to the test view.
		String neTypesStr = null;
		if (trpEl.getChild("selectedNETypes") != null) 
			neTypesStr = trpEl.getChild("selectedNETypes").getTextTrim();
		testView.fromXML( tspEl, neTypesStr );
	}


	/**
	 * Holds the labels of the action and feature set combos and their mapping to PCBConstants
	 * bits. LinkedHashMap keeps insertion order, so the combos list labels in the order of the put
	 * calls; Full Pipeline maps to -1, which the views treat as adding no bit. prepParam builds
	 * the param elements that the views' fromXML methods read back by name and value.
	 */
	static public class ParamsUtil implements PCBConstants, IFeatureNames
	{
		Map<String, Integer> optionsMap;
		/**
		 * These are base names; TrainView may append colon-separated named entity types to the
		 * chosen argument classification set.
		 */
		String[] acFSParamList = {"BASELINE", "EXTENDED", "EXTENDED_SEM", "EXTENDED_SEM_UMLS", "FULL"};
		String[] aiFSParamList = {"BASELINE", "XUE_PALMER_IDENT", "EXTENDED_XUE_PALMER_IDENT", 
								  "EXT_SEM_XUE_PALMER_IDENT", "EXTENDED_SEM", "FULL"};
		Map<String, Integer> trActionMap, testActionMap;
		
		public ParamsUtil()
		{
			optionsMap   = new LinkedHashMap<String, Integer>(17);
			trActionMap  = new LinkedHashMap<String, Integer>(17);
			testActionMap = new LinkedHashMap<String, Integer>(11);
			trActionMap.put("Full Pipeline", -1);
			trActionMap.put("After Arg Ident Training", TR_AFTER_ARG_IDENT_TRAIN);
			trActionMap.put("Only Save Constituents", TR_SAVE_CONSTITUENTS);
			trActionMap.put("Argument Identification Training", TR_ARG_IDENT_TRAIN);
			trActionMap.put("Start from Identify Training Arguments", TR_FROM_IDENTIFY_TRAIN_ARGS);
			trActionMap.put("Skip Save Constituents", TR_SKIP_SAVE_CONSTITUENTS);
			testActionMap.put("Full Pipeline", -1);
			testActionMap.put("Argument Identification", TS_ARG_IDENT);
			testActionMap.put("After Arg Ident", TS_AFTER_ARG_IDENT);
			optionsMap.put("Use Pruning", OPTION_USE_PRUNING);
			optionsMap.put("Use Probabilistic Outputs", OPTION_USE_PROBALISTIC_OUTPUTS);
			optionsMap.put("Use Named Entities", OPTION_USE_NE);
			optionsMap.put("Use Cost Model (ArgIdent)", OPTION_ARG_IDENT_USE_COST_MODEL);
			optionsMap.put("Use Acronym Expansion", OPTION_USE_ACRONYM_EXPANSION);
		}
		
		public Map<String, Integer> getOptionsMap()
		{
			return optionsMap;
		}
		
		public String[] getAcFSParamList()
		{
			return acFSParamList;
		}
		
		public String[] getAiFSParamList()
		{
			return aiFSParamList;
		}
		
		public Map<String, Integer> getTrActionMap()
		{
			return trActionMap;
		}

		public String[] getTrActionLabels()
		{
			return keysAsArray(trActionMap);
		}

		public String[] getTestActionLabels()
		{
			return keysAsArray(testActionMap);
		}

		/**
		 * Copies the keys in map order into a new array that becomes the combo items: six labels
		 * for training and three for testing, each list starting with Full Pipeline.
		 */
		protected String[] keysAsArray(Map<String, Integer> map)
		{
			List<String> keys = new ArrayList<String>( map.keySet() );
			String[] labels = new String[keys.size()];
			labels = keys.toArray(labels);
			return labels;						
		}

		public Map<String, Integer> getTestActionMap()
		{
			return testActionMap;
		}

		
		public static Element prepParam( String name, String value )
		{
			Element e = new Element("param");
			e.setAttribute("name", name);
			e.setAttribute("value", value);
			return e;
		}

		/**
		 * Writes exactly true or false, the strings the fromXML methods compare with equals, so a
		 * value written in another form, such as TRUE, loads as unchecked.
		 */
		public static Element prepParam( String name, boolean value )
		{
			Element e = new Element("param");
			e.setAttribute("name", name);
			e.setAttribute("value", value ? "true" : "false");
			return e;
		}

	}


	/**
	 * A dialog with one text area for an optimization grid over j and C; TrainView opens it with
	 * its current grid text, reads gridArea when the returned code is OK_PRESSED, and then checks
	 * the text with ParamParser.
	 */
	static public class OptimizationDialog extends BaseDialog
	{
		private static final long serialVersionUID = 1L;
		JTextArea gridArea;
		
		public OptimizationDialog( Frame owner, 
								   String title,
								   String contents )
		{
			super( owner, title, new String[] {"OK", "Cancel"} );
			init();
			// A null grid leaves the area empty; pack sizes the dialog after init has added the
			// area.
			if (contents != null)
				gridArea.setText(contents);
			this.pack();
		}
		
		void init()
		{
			JPanel panel = new JPanel(new BorderLayout(5,5));
			panel.setBorder(BorderFactory.createTitledBorder("Optimization Grid (j,C)"));
			gridArea = new JTextArea(3, 35);
			panel.add(gridArea);
			super.getContentPane().add(panel);
		}

		/**
		 * Every event starts as CANCEL_PRESSED, and only a JButton whose text equals ok, ignoring
		 * case, turns it into OK_PRESSED; either way the dialog is hidden.
		 */
		public void actionPerformed(ActionEvent event)
		{
			super.returnCode = CANCEL_PRESSED;
			if (event.getSource() instanceof JButton) {
				JButton button = (JButton)event.getSource(); 
				if (button.getText().equalsIgnoreCase("ok")) {
					super.returnCode = OK_PRESSED;
				}
			}
			setVisible(false);
		}

	}


	/**
	 * Panel with the SGMA switch, a maximum support vector count (default 500) and a seed. The
	 * constructor only sets layout and border, so init must be called once before the panel is
	 * shown, as TrainView does; TrainView reads the three widgets directly.
	 */
	static public class SGMASelectionView extends JPanel
	{
		private static final long serialVersionUID = 1L;
		JTextField seedField = new JTextField(10);
		JTextField maxNumSVField = new JTextField("500");
		JCheckBox  enabledCB = new JCheckBox("Use SGMA", false);
		
		public SGMASelectionView() 
		{
			super();
			setLayout(new BorderLayout(5,5));
			setBorder( BorderFactory.createTitledBorder("SGMA") );
		}

		protected void init()
		{
			JPanel p = new JPanel();
			BoxLayout bl =  new BoxLayout(p, BoxLayout.X_AXIS);
			p.setLayout( bl );
			p.add( Box.createHorizontalStrut(5) );
			p.add( enabledCB );
			p.add( Box.createHorizontalStrut(5) );
			p.add( new JLabel("Max # SVs:") );
			p.add( Box.createHorizontalStrut(5) );
			p.add(maxNumSVField);
			p.add( Box.createHorizontalStrut(5) );
			p.add( new JLabel("Seed:") );   
			p.add( Box.createHorizontalStrut(5) );
			p.add(seedField);
			add(p);
		}
	}
	
	/**
	 * Grid of check boxes, one per type name of the given group, four per row. The type list and
	 * the check boxes are fixed at construction and share indexes, which getSelectedOnes and
	 * setSelectedOnes rely on.
	 */
	static public class NESelectionView extends JPanel implements IFeatureNames
	{
		private static final long serialVersionUID = 1L;
		
		NamedEntityGroup neg;
		JCheckBox[] cbList;
		String[] neTypes;
		
		public NESelectionView(NamedEntityGroup ng) 
		{
			super();
			neg = ng;  
			neTypes = neg.getNeTypes();
			int len = neg.getNeTypes().length;
			// Rows are rounded up: 10 types give 10 / 4 = 2 with remainder 2, so 3 rows, while 8
			// types give exactly 2.
			int noCols = 4;
			int noRows = len / noCols;
			if (len % noCols != 0)
				noRows++;
			cbList = new JCheckBox[len];
			for (int i=0; i < len; i++) {
				cbList[i] = new JCheckBox(neTypes[i]);
			}
			setLayout( new GridLayout(noRows, noCols, 5, 5));
			setBorder( BorderFactory.createTitledBorder("Named Entity Types") );
			for (int i=0; i < len; i++) {
				add( cbList[i] );
			}
		}

		/**
		 * Returns a new group that holds just the ticked types.
		 */
		public NamedEntityGroup getSelectedOnes()
		{
			// The neg field is replaced by the new group on each call; neTypes and cbList keep the
			// list from construction, so repeated calls still see every type.
			neg = new NamedEntityGroup();
			for (int i=0; i < neTypes.length; i++) {
				if (cbList[i].isSelected())
					neg.addSelected( neTypes[i] );
			}
			return neg;
		}

		/**
		 * Ticks exactly the known types found in the array and unticks the rest; names not in this
		 * view's list are ignored, and duplicates have no extra effect.
		 */
		public void setSelectedOnes( String[] selNETypes )
		{
			Set<String> selSet = new HashSet<String>();
			for (int i=0; i < selNETypes.length; i++) {
				selSet.add( selNETypes[i] );
			}
			for (int i=0; i < neTypes.length; i++) {
				if (selSet.contains( neTypes[i] ))
					cbList[i].setSelected(true);
				else
					cbList[i].setSelected(false);
			}
		}
	}

	/**
	 * base class for panel containing view options
	 */
	static public abstract class View extends JPanel implements IFeatureNames 
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Shared widgets: the base constructor creates only pu, so each subclass constructor must
		 * create all of these before getUserSelections, toXML or fromXML is called.
		 */
		protected JCheckBox useProbOutputsCB;
		protected JCheckBox useNECB;
		protected JCheckBox useAINECB;
		protected JCheckBox useAcronymnsCB;
		protected JCheckBox useNESubsetCB;
		protected NameComboField actionDD;
		protected NameComboField aiFeatureSetDD;
		protected NameComboField acFeatureSetDD;
		protected ParamsUtil pu;
		
		public View()
		{
			super(new BorderLayout(5,5));
			pu = new ParamsUtil();
		}

		/**
		 * Starts from the operation bit passed in (TRAIN_ACTION or TEST_ACTION) and ORs in the bit
		 * of the chosen action label as found in the training action map. Full Pipeline maps to -1
		 * and adds nothing, and a label missing from that map also adds nothing, which leaves
		 * testing-only labels for TestView to add. For example, training with Only Save
		 * Constituents gives TRAIN_ACTION | TR_SAVE_CONSTITUENTS. Action and option go into the
		 * map as decimal strings.
		 */
		protected Map<String, String> getUserSelections(int action)
		{
			Map<String, String> map = new HashMap<String, String>(7);
			Integer value = pu.getTrActionMap().get(actionDD.getValue());
			if (value != null && value.intValue() != -1) {
				action |= value.intValue();
			}
			map.put("action", String.valueOf(action) );			
			map.put("aiFeatureSet", aiFeatureSetDD.getValue() );
			map.put("acFeatureSet", acFeatureSetDD.getValue() );
			// The option bits set here are the PCBConstants OPTION_ names; subclasses OR in further bits, so
			// each bit must keep a single meaning across all views.
			int option = 0; //initialized to 0
			if (useProbOutputsCB.isSelected()) option |= OPTION_USE_PROBALISTIC_OUTPUTS;
			// Only one of these three is taken, in this order: the named entity subset wins
			// over all named entities, which wins over acronym expansion, even when
			// several boxes are ticked.
			if (useNESubsetCB.isSelected())
				option |= OPTION_USE_NE_SUBSET;
			else if (useNECB.isSelected())
				option |= OPTION_USE_NE;
			else if (useAcronymnsCB.isSelected())
				option |= OPTION_USE_ACRONYM_EXPANSION;
			// This bit does not depend on the chain above, so it can be combined with any of those
			// three.
			if (useAINECB.isSelected())
				option |= OPTION_ARG_IDENT_USE_NE;
			map.put("option", String.valueOf(option) );
			return map;
		}
		
		
		/**
		 * Writes the shared settings as param elements under elemName; acFeatureSet is the plain
		 * combo value, without the named entity suffix that TrainView adds to the run map, and
		 * fromXML reads the same names back.
		 */
		protected Element toXML( String elemName )
		{
			Element e = new Element(elemName);
			e.addContent( 
				ParamsUtil.prepParam("action", (String)actionDD.getValue()) );
			e.addContent( 
					ParamsUtil.prepParam("aiFeatureSet", (String)aiFeatureSetDD.getValue()) );
			e.addContent( 
					ParamsUtil.prepParam("acFeatureSet", (String)acFeatureSetDD.getValue()) );
			e.addContent( ParamsUtil.prepParam("useProbOutputs", 
					useProbOutputsCB.isSelected() ? "true" : "false") );
			e.addContent( ParamsUtil.prepParam("useNE", 
					useNECB.isSelected()) );
			e.addContent( 
					ParamsUtil.prepParam("useNESubset", 
							useNESubsetCB.isSelected()) );
			e.addContent( ParamsUtil.prepParam("useAINE", 
					useAINECB.isSelected()) );
			e.addContent( ParamsUtil.prepParam("useAcronyms", 
					useAcronymnsCB.isSelected()) );
			return e;
		}
		
		/**
		 * The five shared boxes are cleared first because only a param whose value is true ticks
		 * one, so a missing or false param leaves the box unchecked; params with other names are
		 * skipped here.
		 */
		protected void fromXML( Element e )
		{
			useAINECB.setSelected(false);
			useNECB.setSelected(false);
			useProbOutputsCB.setSelected(false);
			useNESubsetCB.setSelected(false);
			useAcronymnsCB.setSelected(false);
			List<?> pElems = e.getChildren("param");
			Iterator<?> it = pElems.iterator();		
			while (it.hasNext()) {
				Element pElem = (Element)it.next();
				String name = pElem.getAttributeValue("name");
				String value = pElem.getAttributeValue("value");
				if (name.equals("action"))
					actionDD.getComboBox().setSelectedItem(value);
				else if (name.equals("aiFeatureSet"))
					aiFeatureSetDD.getComboBox().setSelectedItem(value);
				else if (name.equals("acFeatureSet")) {
					// A suffixed value such as EXTENDED:X:Y selects its base EXTENDED, and a value
					// without a colon is used whole.
					String baseFeatureSet = value;
					int locIdx = value.indexOf(':');
					if (locIdx != -1)
						baseFeatureSet = value.substring(0, locIdx);
					acFeatureSetDD.getComboBox().setSelectedItem(baseFeatureSet);
				}
				else if (name.equals("useNE") && value.equals("true"))
					useNECB.setSelected(true);
				else if (name.equals("useNESubset") && value.equals("true"))
					useNESubsetCB.setSelected(true);
				else if (name.equals("useAINE") && value.equals("true"))
					useAINECB.setSelected(true);
				else if (name.equals("useProbOutputs") && value.equals("true"))
					useProbOutputsCB.setSelected(true);
				else if (name.equals("useAcronyms") && value.equals("true"))
					useAcronymnsCB.setSelected(true);
			}
		}
	}


	/**
	 * Panel containing various options for training
	 */
	static public class TrainView extends View implements ActionListener
	{
		/**
		 * This box works inverted: leaving it unticked sets OPTION_ARG_IDENT_USE_REGULAR_OUTPUTS
		 * in getUserSelections.
		 */
		protected JCheckBox aiUseProbOutCB;
		protected JCheckBox aiUseCostModelCB;
		protected JCheckBox useFrameClassifiersCB;
		/**
		 * Built in the constructor but added to extOptPanel only while the subset box is ticked,
		 * either by actionPerformed or by fromXML.
		 */
		protected NESelectionView neSelView;
		protected JPanel extOptPanel;
		protected NameComboField classifierSelector = new NameComboField("ClassifierType:", 
				new String[] {"SVMLight", "SMO"} );
		protected SGMASelectionView sgmaView;
		protected JCheckBox aiDoOptCB;
		protected JCheckBox doOptCB;
		protected JCheckBox aiUseOptCB;
		protected JCheckBox useOptCB;
		protected JButton   optimButton;
		protected JButton   aiOptimButton;
		/**
		 * optParams belongs to the Opt Settings button and aiOptParams to the ArgIdent one; each
		 * is set from its dialog or from saved XML, set to null when the text fails to parse or
		 * when fromXML starts, and passed on only when not blank.
		 */
		protected String optParams;
		protected String aiOptParams;

		private static final long serialVersionUID = 1L;

		/**
		 * Constructor
		 */
		public TrainView()
		{
			// Seven rows of two hold the fourteen components added below; the empty JLabel fills
			// the cell beside the classifier selector, so each optimize panel sits above its Use
			// Optimums box.
			JPanel optionsPanel = new JPanel(new GridLayout(7,2, 5,5));
			optionsPanel.setBorder(BorderFactory.createTitledBorder("Options"));
			useProbOutputsCB = new JCheckBox("Use Probabilistic Outputs", true);
			useNECB = new JCheckBox("Use Named Entities", false);
			useNESubsetCB = new JCheckBox("Use Subset of Named Entities", false);
			// Only the subset box gets a listener, so ticking it shows or hides the named entity
			// grid at once.
			useNESubsetCB.addActionListener(this);
			useAINECB = new JCheckBox("Use Named Entities (ArgIdent)", false);
			aiUseCostModelCB = new JCheckBox("Use Cost Model (ArgIdent)", true);
			aiUseProbOutCB = new JCheckBox("Use Probabilistic Outputs (ArgIdent)");
			useFrameClassifiersCB = new JCheckBox("Use Frame Classifiers", false);
			useAcronymnsCB = new JCheckBox("Use acronym expansion", false);
			optimButton = new JButton("Opt Settings");
			optimButton.addActionListener(this);
			aiOptimButton = new JButton("AI Opt Settings");
			aiOptimButton.addActionListener(this);
			aiDoOptCB = new JCheckBox("Optimize (AI)", false);
			doOptCB = new JCheckBox("Optimize", false);
			useOptCB = new JCheckBox("Use Optimums", false);
			aiUseOptCB = new JCheckBox("Use Optimums (ArgIdent)", false);
			JPanel optPanel = createOptPanel(optimButton, doOptCB);
			JPanel aiOptPanel = createOptPanel(aiOptimButton, aiDoOptCB);
			optionsPanel.add( this.useProbOutputsCB );
			optionsPanel.add( this.useNECB );
			optionsPanel.add( this.useNESubsetCB );
			optionsPanel.add( this.useAINECB );
			optionsPanel.add( this.aiUseCostModelCB );
			optionsPanel.add( this.aiUseProbOutCB );
			optionsPanel.add( this.useFrameClassifiersCB );
			optionsPanel.add( this.useAcronymnsCB );
			optionsPanel.add( this.classifierSelector );
			optionsPanel.add( new JLabel() );
			optionsPanel.add( aiOptPanel );
			optionsPanel.add( optPanel );
			optionsPanel.add( aiUseOptCB );
			optionsPanel.add( useOptCB );
			sgmaView = new SGMASelectionView();
			sgmaView.init();
			JPanel p1 = new JPanel(new BorderLayout(5,5));
			p1.add(optionsPanel, BorderLayout.NORTH);
			p1.add(sgmaView, BorderLayout.SOUTH); //put SGMA panel on its own row
			JPanel paramsPanel = new JPanel(new GridLayout(3,1, 5,5));
			paramsPanel.setBorder(BorderFactory.createTitledBorder("Parameters"));
			actionDD = new NameComboField("Action:", pu.getTrActionLabels());
			aiFeatureSetDD = new NameComboField("ArgIdent Feature Set:", pu.getAiFSParamList());
			acFeatureSetDD = new NameComboField("ArgClass Feature Set:", pu.getAcFSParamList());
			acFeatureSetDD.getComboBox().setSelectedItem("EXTENDED");
			paramsPanel.add(this.actionDD);
			paramsPanel.add(this.aiFeatureSetDD);
			paramsPanel.add(this.acFeatureSetDD);
			// The grid is built from a new NamedEntityGroup, so its check boxes are whatever types
			// that group's getNeTypes returns.
			neSelView = new NESelectionView( new NamedEntityGroup() );
			extOptPanel = new JPanel(new BorderLayout(5,5));
			extOptPanel.add(p1, BorderLayout.CENTER);			
			add(extOptPanel, BorderLayout.CENTER);
			add(paramsPanel, BorderLayout.SOUTH);
		}

		JPanel createOptPanel( JButton but, JCheckBox cb )
		{
			JPanel panel = new JPanel();
			BoxLayout bl =  new BoxLayout(panel, BoxLayout.X_AXIS);
			panel.setLayout( bl );
			panel.add(cb);
			panel.add( Box.createHorizontalStrut(5) );
			panel.add(but);
			panel.add( Box.createHorizontalGlue() );
			return panel;
		}

		/**
		 * Adds training-only bits on top of the base map: the cost model bit when ticked, the
		 * regular outputs bit when the ArgIdent probabilistic box is unticked, and the SGMA bit
		 * plus its two fields when SGMA is on. With the subset box ticked, the ordered selected
		 * types are stored comma-joined and also appended colon-joined to the feature set, so base
		 * EXTENDED with types X then Y gives selectedNETypes X,Y and acFeatureSet EXTENDED:X:Y.
		 * The four optimizer flags are always written as true or false.
		 */
		public Map<String, String> getUserSelections()
		{
			Map<String, String> map = super.getUserSelections(TRAIN_ACTION);
			int option = NumberUtils.getInt(map.get("option"));
			if (aiUseCostModelCB.isSelected())
				option |= OPTION_ARG_IDENT_USE_COST_MODEL;
			if (!aiUseProbOutCB.isSelected())
				option |= OPTION_ARG_IDENT_USE_REGULAR_OUTPUTS;
			if (this.useFrameClassifiersCB.isSelected())
				option |= OPTION_USE_FRAME_CLASSIFIERS;
			// Exactly one of OPTION_USE_SMO and OPTION_USE_SVMLIGHT is always set; any value other than "SMO" counts as
			// SVMLight.
			String selValue = this.classifierSelector.getValue();
			if (selValue.equals("SMO"))
				option |= OPTION_USE_SMO;
			else
				option |= OPTION_USE_SVMLIGHT;	//default: SVMLight
			if (this.sgmaView.enabledCB.isSelected())
				option |= OPTION_ARG_IDENT_PREP_SGMA;
			map.put("option", String.valueOf(option));
			if (useNESubsetCB.isSelected()) {
				NamedEntityGroup neg = neSelView.getSelectedOnes();
				String value = GenUtils.join( neg.getOrderedSelectedTypes(), "," );  
				map.put("selectedNETypes", value);
				//revise acFeatureSet
				String baseFeatureSet = map.get("acFeatureSet");
				value = GenUtils.join( neg.getOrderedSelectedTypes(), ":" );
				String featureSetName = baseFeatureSet + ":" + value;
				map.put("acFeatureSet", featureSetName);
			}
			if (sgmaView.enabledCB.isSelected()) {
				map.put("useSGMA", "true");
				map.put("maxNumSV", sgmaView.maxNumSVField.getText().trim());
				map.put("seed", sgmaView.seedField.getText().trim());
			}
			if (optParams != null && optParams.trim().length() > 0)
				map.put("opt-grid", optParams);
			if (aiOptParams != null && aiOptParams.trim().length() > 0)
				map.put("ai-opt-grid", aiOptParams);

			map.put("do-opt", String.valueOf(doOptCB.isSelected()));
			map.put("ai-do-opt", String.valueOf(aiDoOptCB.isSelected()));

			map.put("use-opt", String.valueOf(useOptCB.isSelected()));
			map.put("ai-use-opt", String.valueOf(aiUseOptCB.isSelected()));
			return map;
		}
		
		/**
		 * Extends the base XML with the training-only params; selectedNETypes is a child element
		 * holding the comma-joined types rather than a param, and useSGMA is always written, while
		 * maxNumSV and seed appear only when SGMA is on.
		 */
		public Element toXML()
		{
			Element e = super.toXML("train-params");
			e.addContent( ParamsUtil.prepParam("aiUseProbOutputs", aiUseProbOutCB.isSelected()) );
			e.addContent( ParamsUtil.prepParam("aiUseCostModel", aiUseCostModelCB.isSelected()) );
			e.addContent( ParamsUtil.prepParam("useFrameClassifiers", useFrameClassifiersCB.isSelected()) );
			if (useNESubsetCB.isSelected()) {
				NamedEntityGroup neg = neSelView.getSelectedOnes();
				String value = GenUtils.join( neg.getOrderedSelectedTypes(), "," );  //note: ordered!
				Element ne = new Element("selectedNETypes");
				ne.setText(value);
				e.addContent(ne);
			}
			if (sgmaView.enabledCB.isSelected()) {
				e.addContent( ParamsUtil.prepParam("useSGMA", true) );
				e.addContent( ParamsUtil.prepParam("maxNumSV", sgmaView.maxNumSVField.getText().trim()) );
				e.addContent( ParamsUtil.prepParam("seed", sgmaView.seedField.getText().trim()) );
			}
			else {
				e.addContent( ParamsUtil.prepParam("useSGMA", false) );
			}
			if (this.optParams != null && this.optParams.trim().length() > 0) {
				e.addContent( ParamsUtil.prepParam("opt-grid", this.optParams) );				
			}
			if (this.aiOptParams != null && this.aiOptParams.trim().length() > 0) {
				e.addContent( ParamsUtil.prepParam("ai-opt-grid", this.aiOptParams) );				
			}
			e.addContent( ParamsUtil.prepParam("aiDoOpt", this.aiDoOptCB.isSelected()));
			e.addContent( ParamsUtil.prepParam("doOpt", this.doOptCB.isSelected()));
			e.addContent( ParamsUtil.prepParam("aiUseOpt", this.aiUseOptCB.isSelected()));
			e.addContent( ParamsUtil.prepParam("useOpt", this.useOptCB.isSelected()));

			return e;
		}
		
		@Override
		public void fromXML(Element e)
		{
			// These are cleared here because the base fromXML only clears the shared boxes;
			// the boxes are written as "true"/"false" and only "true" sets them, and a blank grid
			// is not written at all.
			aiUseProbOutCB.setSelected(false);
			aiUseCostModelCB.setSelected(false);
			useFrameClassifiersCB.setSelected(false);
			sgmaView.enabledCB.setSelected(false);
			aiDoOptCB.setSelected(false);
			doOptCB.setSelected(false);
			aiUseOptCB.setSelected(false);
			useOptCB.setSelected(false);
			optParams = null;
			aiOptParams = null;
			super.fromXML(e);
			// The named entity grid is shown here only when the loaded params tick the subset box.
			if (useNESubsetCB.isSelected()) {
				Element pe = e.getChild("selectedNETypes");
				String value = pe.getTextTrim();
				// Saved types are comma-separated; setSelectedOnes ticks the ones the grid knows
				// and clears the rest.
				String[] selNETypes = value.split(",");
				this.neSelView.setSelectedOnes( selNETypes );
				extOptPanel.add( neSelView, BorderLayout.SOUTH );
				extOptPanel.validate();
				this.repaint();
			}
			// Second pass over the same params for the training-only names: grid strings, seed and
			// maxNumSV are taken whatever their value, while check boxes are ticked only by true.
			List<?> pElems = e.getChildren("param");
			Iterator<?> it = pElems.iterator();		
			while (it.hasNext()) {
				Element pElem = (Element)it.next();
				String name  = pElem.getAttributeValue("name");
				String value = pElem.getAttributeValue("value");
				if (name.equals("aiUseProbOutputs") && value.equals("true"))
					aiUseProbOutCB.setSelected(true);
				else if (name.equals("aiUseCostModel") && value.equals("true"))
					aiUseCostModelCB.setSelected(true);
				else if (name.equals("useFrameClassifiers") && value.equals("true"))
					useFrameClassifiersCB.setSelected(true);
				else if (name.equals("useSGMA") && value.equals("true"))
					sgmaView.enabledCB.setSelected(true);
				else if (name.equals("seed"))
					sgmaView.seedField.setText(value);
				else if (name.equals("maxNumSV"))
					sgmaView.maxNumSVField.setText(value);
				else if (name.equals("opt-grid"))
					this.optParams = value;
				else if (name.equals("ai-opt-grid"))
					this.aiOptParams = value;
				else if (name.equals("aiDoOpt") && value.equals("true"))
					this.aiDoOptCB.setSelected(true);
				else if (name.equals("doOpt") && value.equals("true"))
					this.doOptCB.setSelected(true);
				else if (name.equals("aiUseOpt") && value.equals("true"))
					this.aiUseOptCB.setSelected(true);
				else if (name.equals("useOpt") && value.equals("true"))
					this.useOptCB.setSelected(true);
			}
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// For the optimizer buttons, the dialog opens with the current grid; on OK the trimmed
			// text becomes the grid and is parsed with only C and j allowed, so a grid that fails
			// to parse is reported and dropped, while Cancel keeps the previous grid.
			if (e.getSource() == useNESubsetCB) {
				if (useNESubsetCB.isSelected()) {
					extOptPanel.add( neSelView, BorderLayout.SOUTH );
					extOptPanel.validate();
				}
				else {
					extOptPanel.remove(neSelView);
					extOptPanel.validate();
				}
				this.repaint();
			}
			else if (e.getSource() == optimButton) {
				OptimizationDialog od = new OptimizationDialog( null, "SVM Param Optimization", optParams);
				int rc = od.showDialog();
				if (rc == BaseDialog.OK_PRESSED) {
					optParams = od.gridArea.getText().trim();
					Set<String> validParamSet = new HashSet<String>();
					validParamSet.add("C");
					validParamSet.add("j");
					ParamParser pp = new ParamParser(optParams, validParamSet);
					try {
						pp.parse();
						Map<String, List<Double>> paramGridMap = pp.getParamGridMap();
						// The parsed map is only printed; the grid is kept as text and passed on
						// later as opt-grid or ai-opt-grid.
						System.out.println(paramGridMap);
					} catch (Exception x) {
						x.printStackTrace();
						JOptionPane.showMessageDialog(this, x.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
						optParams = null;
					}
				}
			}
			else if (e.getSource() == aiOptimButton) {
				OptimizationDialog od = new OptimizationDialog( null, "ArgIdent SVM Param Optimization", aiOptParams);
				int rc = od.showDialog();
				if (rc == BaseDialog.OK_PRESSED) {
					aiOptParams = od.gridArea.getText().trim();
					Set<String> validParamSet = new HashSet<String>();
					validParamSet.add("C");
					validParamSet.add("j");
					ParamParser pp = new ParamParser(aiOptParams, validParamSet);
					try {
						pp.parse();
						Map<String, List<Double>> paramGridMap = pp.getParamGridMap();
						System.out.println(paramGridMap);
					} catch (Exception x) {
						x.printStackTrace();
						JOptionPane.showMessageDialog(this, x.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
						aiOptParams = null;
					}
				}
			}
		}
	}
	
	
	/**
	 * Panel containing various options for testing
	 */
	static public class TestView  extends View 
	{
		protected JCheckBox aiUseProbOutCB;
		protected JCheckBox labelsProvidedCB;
		protected JCheckBox useFrameClassifiersCB;
		protected JCheckBox useSGMACB;
		
		protected NameComboField classifierSelector = new NameComboField("ClassifierType:", 
				new String[] {"SVMLight", "SMO"} );
		/**
		 * Filled only by fromXML, from the list saved with train-params; getUserSelections joins
		 * it with commas when the subset box is ticked.
		 */
		protected String[] selectedNETypes;
		
		private static final long serialVersionUID = 1L;

		/**
		 * Constructor
		 */
		public TestView()
		{
			// Nine rows of one hold the nine components added below; the subset box is created but
			// not placed in the panel, so only fromXML ticks it.
			JPanel optionsPanel = new JPanel(new GridLayout(9,1, 5,5));
			optionsPanel.setBorder(BorderFactory.createTitledBorder("Options"));
			useProbOutputsCB = new JCheckBox("Use Probabilistic Outputs", true);
			useNECB = new JCheckBox("Use Named Entities", false);
			useNESubsetCB = new JCheckBox("Use Subset of Named Entities", false);
			useAINECB = new JCheckBox("Use Named Entities (ArgIdent)", false);
			aiUseProbOutCB = new JCheckBox("Use Probabilistic Outputs (ArgIdent)");
			labelsProvidedCB = new JCheckBox("Role labels provided (ArgClass)", false);
			useFrameClassifiersCB = new JCheckBox("Frame Classifiers", false);
			useAcronymnsCB = new JCheckBox("Use acronym expansion", false);
			useSGMACB = new JCheckBox("Use SGMA (ArgIdent)", false);
			optionsPanel.add( this.useProbOutputsCB );
			optionsPanel.add( this.useNECB );
			optionsPanel.add( this.useAINECB );
			optionsPanel.add( this.aiUseProbOutCB );
			optionsPanel.add( this.labelsProvidedCB );
			optionsPanel.add( this.useFrameClassifiersCB );
			optionsPanel.add( this.useAcronymnsCB );
			optionsPanel.add( this.useSGMACB );
			optionsPanel.add( this.classifierSelector );
			JPanel paramsPanel = new JPanel(new GridLayout(3,1, 5,5));
			paramsPanel.setBorder(BorderFactory.createTitledBorder("Parameters"));
			actionDD = new NameComboField("Action:", pu.getTestActionLabels());
			aiFeatureSetDD = new NameComboField("ArgIdent Feature Set:", pu.getAiFSParamList());
			acFeatureSetDD = new NameComboField("ArgClass Feature Set:", pu.getAcFSParamList());
			acFeatureSetDD.getComboBox().setSelectedItem("EXTENDED");
			paramsPanel.add(this.actionDD);
			paramsPanel.add(this.aiFeatureSetDD);
			paramsPanel.add(this.acFeatureSetDD);
			add(optionsPanel, BorderLayout.NORTH);
			add(paramsPanel, BorderLayout.SOUTH);
		}

		/**
		 * The base map already holds TEST_ACTION, plus a bit only for labels also found in the
		 * training action map; here the label is looked up in the testing map and its bit ORed in,
		 * so After Arg Ident gives TEST_ACTION | TS_AFTER_ARG_IDENT, while Full Pipeline maps to
		 * -1 and adds nothing. The testing-only option bits and the classifier bit follow.
		 */
		public Map<String, String> getUserSelections()
		{
			Map<String, String> map = super.getUserSelections(TEST_ACTION);
			int action = NumberUtils.getInt(map.get("action"));
			Integer value = pu.getTestActionMap().get(actionDD.getValue());
			if (value != null && value.intValue() != -1) {
				action |= value.intValue();
			}
			map.put("action", String.valueOf(action) );
			String optStr = map.get("option");
			int option = NumberUtils.getInt(optStr);
			if (!aiUseProbOutCB.isSelected())
				option |= OPTION_ARG_IDENT_USE_REGULAR_OUTPUTS;  
			if (labelsProvidedCB.isSelected())
				option |= OPTION_LABELS_PROVIDED;
			if (useFrameClassifiersCB.isSelected())
				option |= OPTION_USE_FRAME_CLASSIFIERS_SRL;
			// Testing sets OPTION_ARG_IDENT_USE_SGMA, not the training bit OPTION_ARG_IDENT_PREP_SGMA.
			if (useSGMACB.isSelected()) 
				option |= OPTION_ARG_IDENT_USE_SGMA;
			String selValue = this.classifierSelector.getValue();
			if (selValue.equals("SMO"))
				option |= OPTION_USE_SMO;
			else
				option |= OPTION_USE_SVMLIGHT;	//default: SVMLight
			map.put("option", String.valueOf(option) );		
			// Unlike training, the feature set name gets no type suffix here; the list itself was
			// loaded from train-params.
			if (useNESubsetCB.isSelected()) {
				String selectedNETypesStr = GenUtils.join(this.selectedNETypes, ",");
				map.put("selectedNETypes", selectedNETypesStr);
			}
			return map;
		}

		/**
		 * Adds the four testing-only booleans to the base params; the classifier choice and the
		 * named entity list are not written, so on load the list comes from train-params and the
		 * classifier selector stays as it is.
		 */
		public Element toXML()
		{
			Element e = super.toXML("test-params");
			e.addContent( ParamsUtil.prepParam("aiUseProbOutputs", aiUseProbOutCB.isSelected() ? "true" : "false") );
			e.addContent( ParamsUtil.prepParam("labelsProvided", labelsProvidedCB.isSelected()) );
			e.addContent( ParamsUtil.prepParam("useFrameClassifiers", useFrameClassifiersCB.isSelected()) );
			e.addContent( ParamsUtil.prepParam("aiUseSGMA", useSGMACB.isSelected() ? "true" : "false") );
			return e;
		}

		/**
		 * selectedNETypesStr is the comma list from train-params; it is split only when the loaded
		 * subset box is ticked and the string is not null, otherwise the previous list stays.
		 */
		public void fromXML(Element e, String selectedNETypesStr)
		{
			// The test-only boxes are reset before the base load, since only "true" sets them.
			aiUseProbOutCB.setSelected(false); //should have this and all cbs cleared from super
			labelsProvidedCB.setSelected(false);
			useFrameClassifiersCB.setSelected(false);
			useSGMACB.setSelected(false);
			super.fromXML(e);
			if (useNESubsetCB.isSelected() && selectedNETypesStr != null) {
				selectedNETypes = selectedNETypesStr.split(",");
			}
			// Each name gets its own if, and only a value of true ticks a box.
			List<?> pElems = e.getChildren("param");
			Iterator<?> it = pElems.iterator();		
			while (it.hasNext()) {
				Element pElem = (Element)it.next();
				String name  = pElem.getAttributeValue("name");
				String value = pElem.getAttributeValue("value");
				if (name.equals("aiUseProbOutputs") && value.equals("true"))
					aiUseProbOutCB.setSelected(true);
				if (name.equals("labelsProvided") && value.equals("true"))
					labelsProvidedCB.setSelected(true);
				if (name.equals("useFrameClassifiers") && value.equals("true"))
					useFrameClassifiersCB.setSelected(true);
				if (name.equals("aiUseSGMA") && value.equals("true"))
					useSGMACB.setSelected(true);
			}
		}
	}
	
	/**
	 * Panel containing UI for batch file selection
	 * Uses FileNameValueField to get path and file name
	 */
	static public class BatchView extends JPanel
	{
		/**
		 * Holds the batch file path; it starts as the default directory, and getBatchFile returns
		 * the field text unchanged for handleBatch to load as XML.
		 */
		FileNameValueField batchFNField;
		private static final long serialVersionUID = 1L;

		/**
		 * ctor
		 */
		public BatchView( String defaultDir )
		{
			super(new BorderLayout(5,5));
			setBorder(BorderFactory.createTitledBorder("Parameters"));
			batchFNField = new FileNameValueField("Batch File:", 20, 3);
			batchFNField.setValue(defaultDir);
			add(batchFNField, BorderLayout.NORTH);
		}
		
		public String getBatchFile()
		{
			return batchFNField.getValue();
		}
	}
	


	/**
	 * Panel for setting up and running ArgIdent results analysis
	 * to generate a report 
	 */
	static public class ArgIdentPerformanceView extends JPanel
	{
		private static final long serialVersionUID = 1L;
		JCheckBox useProbOutputsCB;
		JCheckBox skipClassificationCB;
		NameValueField di2XMLMapField;
		NameValueField svmFileField;
		NameValueField spoiMapFileField;
		NameValueField reportFileField;
		NameValueField modelFileField;
		/**
		 * runNo is replaced through setRunNo before each report, while rootDir is kept from
		 * construction, so later edits to the Root Dir config field do not reach this view.
		 */
		String runNo;
		String rootDir;
		
		public ArgIdentPerformanceView( String runNo, String rootDir )
		{
			this.runNo = runNo;
			this.rootDir = rootDir;
			setLayout(new BorderLayout(5,5));
			// Seven rows for the five file fields and two boxes; each file field holds a path
			// relative to the run directory.
			JPanel paramsPanel = new JPanel(new GridLayout(7,1, 5,5));
			paramsPanel.setBorder(BorderFactory.createTitledBorder("Parameters"));
			di2XMLMapField = new NameValueField("Di2XML Map File:", 20);
			di2XMLMapField.setValue("ident_test_di2xml_map.xml");
			svmFileField = new NameValueField("SVM Data File:", 20);
			svmFileField.setValue("svm/ident_testing.dat");
			spoiMapFileField = new NameValueField("SPOI Map File:", 20);
			spoiMapFileField.setValue("ident_spoi_map.xml");
			reportFileField = new NameValueField("HTML Report File:", 20);
			reportFileField.setValue("argident_test_perf_report.html");
			modelFileField = new NameValueField("SVM Model File:", 20);
			modelFileField.setValue("svm/ident_training.mdl");
			useProbOutputsCB = new JCheckBox("Use probabilistic outputs", false);
			skipClassificationCB = new JCheckBox("Skip classification", false);
			paramsPanel.add(this.di2XMLMapField);
			paramsPanel.add(this.svmFileField);
			paramsPanel.add(this.modelFileField);
			paramsPanel.add(this.spoiMapFileField);
			paramsPanel.add(this.reportFileField);
			paramsPanel.add(useProbOutputsCB);
			paramsPanel.add(skipClassificationCB);
			add(paramsPanel, BorderLayout.NORTH);
		}

		/**
		 * Returns a ProcessConfigurator from the parameters in the panel
		 * @return
		 * @throws Exception
		 */
		public ProcessConfigurator getPC() throws Exception
		{
			// Each file path is rootDir/runNo/ plus the field text, passed through adjustPath; for
			// example root R, run run2 and SVM Data File svm/ident_testing.dat give
			// R/run2/svm/ident_testing.dat, and both boxes become true or false strings.
			ProcessConfigurator pc = new ProcessConfigurator("dummy");
			String runPath = rootDir + "/" + runNo + "/";
			pc.setValue("di2xml-map-file", FileUtils.adjustPath(runPath + this.di2XMLMapField.getValue()) );
			pc.setValue("use-prob-outputs", useProbOutputsCB.isSelected() ? "true" : "false");
			pc.setValue("svm-file", FileUtils.adjustPath(runPath + this.svmFileField.getValue()) );
			pc.setValue("model-file", FileUtils.adjustPath(runPath + this.modelFileField.getValue()) );
			pc.setValue("spoi-map-file", FileUtils.adjustPath(runPath + this.spoiMapFileField.getValue()) );
			pc.setValue("report-file", FileUtils.adjustPath(runPath + this.reportFileField.getValue()) );
			pc.setValue("skip-classification", skipClassificationCB.isSelected() ? "true" : "false");
			return pc;
		}
		
		public String getRunNo() {
			return runNo;
		}
		
		public void setRunNo(String runNo) {
			this.runNo = runNo;
		}
	}

	
	/**
	 * Panel for setting up GUI configuration
	 */
	static public class ConfigView extends JPanel
	{
		private static final long serialVersionUID = 1L;
		FileNameValueField pcmdConfXMLFileField;		
		FileNameValueField testIndexFileField;
		FileNameValueField rootDirField;
		FileNameValueField acrExpansionFileField;
		FileNameValueField pstiXmlFileField;	//UMLS semantic types file
		
		public ConfigView( Config config )
		{
			String pcmdConfXMLFile = FileUtils.adjustPath("${home}/dev/java/dorvefen/conf/srl/proc_metadata.xml");
			pcmdConfXMLFile = config.pcmdConfXMLFile;
			pcmdConfXMLFile = FileUtils.adjustPath(pcmdConfXMLFile);
			String testIndexFile = FileUtils.adjustPath("${home}/dev/java/dorvefen/runs/common/finished_doc_1_hand_index.xml");
			testIndexFile = config.testIndexFile;
			testIndexFile = FileUtils.adjustPath(testIndexFile);
			// The panel shows the adjusted paths, and toConfig copies them back as shown, so the
			// config file saved on close holds these adjusted values.
			String rootDir = FileUtils.adjustPath(config.rootDir);
			setLayout(new BorderLayout(5,5));
			JPanel panel = new JPanel(new GridLayout(5,1, 5,5));
			panel.setBorder(BorderFactory.createTitledBorder("Config"));
			SuffixFileFilter filter = new SuffixFileFilter("XML Files (*.xml)", ".xml");
			pcmdConfXMLFileField = new FileNameValueField("PCMDConfXMLFile:", 25, 3, filter);
			pcmdConfXMLFileField.setValue(pcmdConfXMLFile);
			testIndexFileField = new FileNameValueField("Test Index File:", 25, 3, filter);
			testIndexFileField.setValue(testIndexFile);
			rootDirField = new FileNameValueField("Root Dir:", 25, 2);
			rootDirField.setValue(rootDir);
			acrExpansionFileField
				= new FileNameValueField("Acronym Expansion File:", 25, 3, filter);
			acrExpansionFileField.setValue( FileUtils.adjustPath(config.acrExpansionFile) );
			pstiXmlFileField
			= new FileNameValueField("UMLS Semantic Type DB File:", 25, 3, filter);
			pstiXmlFileField.setValue( FileUtils.adjustPath(config.pstiXMLFile ));
			panel.add(this.rootDirField);
			panel.add(this.pcmdConfXMLFileField);
			panel.add(this.testIndexFileField);
			panel.add(acrExpansionFileField);
			panel.add(this.pstiXmlFileField);
			add(panel);
		}

		/** Takes the paths typed or chosen in the panel into the config */
		public void toConfig( Config config )
		{
			// Values are copied as the fields hold them, without adjustPath; actionPerformed
			// adjusts config.rootDir when it creates the run directory.
			config.pcmdConfXMLFile = pcmdConfXMLFileField.getValue();
			config.testIndexFile = testIndexFileField.getValue();
			config.rootDir = rootDirField.getValue();
			config.acrExpansionFile = acrExpansionFileField.getValue();
			config.pstiXMLFile = pstiXmlFileField.getValue();
		}
	}
	
	/**
	 * Config class containing initialization data
	 */
	static public class Config
	{
		/**
		 * Five paths read from and written to child elements of the same names; JDOM's
		 * getChildTextTrim gives null for a missing child.
		 */
		String pcmdConfXMLFile;
		String testIndexFile;
		String rootDir; //e.g. ${home}/dorvefen/runs
        String acrExpansionFile;
        String pstiXMLFile;
		
		/**
		 * Uses the element content to populate fields
		 * @param el Element containing the config values
		 */
		public static Config fromXML(Element el)
		{
			Config c = new Config();
			c.pcmdConfXMLFile = el.getChildTextTrim("pcmdConfXMLFile");
			c.testIndexFile   = el.getChildTextTrim("testIndexFile");
			c.rootDir         = el.getChildTextTrim("rootDir");
			c.acrExpansionFile= el.getChildTextTrim("acrExpansionFile");
			c.pstiXMLFile     = el.getChildTextTrim("pstiXMLFile");
			return c;
		}
		
		/**
		 * Writes the root pcb-gui-config with the five children in a fixed order; fromXML looks
		 * children up by name and checks neither the root name nor the order.
		 */
		public Element toXML()
		{
			Element el = new Element("pcb-gui-config");
			addElement("pcmdConfXMLFile", pcmdConfXMLFile, el);
			addElement("testIndexFile", testIndexFile, el);
			addElement("rootDir", rootDir, el);
			addElement("acrExpansionFile", acrExpansionFile, el);
			addElement("pstiXMLFile", pstiXMLFile, el);
			return el;
		}
		
		void addElement( String elName, String value, Element parent )
		{
			Element e = new Element(elName);
			e.addContent(value);
			parent.addContent(e);			
		}
	}


	/**
	 * Runs one training or testing job from a settings map: the decimal option and action strings
	 * are parsed back to ints, SMO is chosen when its option bit is set and svmlight otherwise,
	 * and everything goes to ProcessConfiguratorBuilder.trainAndTest with backup on and Latin-1
	 * encoding. The finished event is fired from a finally block, so listeners hear of the end
	 * even when the job throws.
	 */
	static public class Worker implements Runnable
	{
		String runNo;
		Map<String, String> userSelMap;
		Config config;
		PropertyChangeSupport pcs;
		/**
		 * When true, run skips the pipeline, waits up to five seconds on this object and still
		 * fires finished, which exercises the button and the state save without training.
		 */
		static boolean TEST_MODE = false;
		
		
		public Worker(String runNo, Map<String, String> userSelMap, Config config)
		{
			this.runNo = runNo;
			this.userSelMap = userSelMap;
			this.config = config;
			pcs = new PropertyChangeSupport(this);
		}
		
		public void addPropertyChangeListener(PropertyChangeListener lsnr)
		{
			pcs.addPropertyChangeListener(lsnr);
		}
		
		public void run()
		{
			if (TEST_MODE) {
				try {
					System.out.println("running in TEST MODE...");
					synchronized (this) {
						try {
							wait(5000);
						} catch (InterruptedException e) { }
					}
					System.out.println("Finished");
				}
				finally {
					pcs.firePropertyChange("finished", false, true);
				}
				return;
			}
			boolean doBackup = true;
			int options = NumberUtils.getInt( userSelMap.get("option") );
			int action = NumberUtils.getInt( userSelMap.get("action") );
			String classifierType = "svmlight";
			if ((options & OPTION_USE_SMO) > 0)
				classifierType = "smo";
			IClassifierFactory cf = new SVMClassifierFactory();
			try {
				ProcessConfiguratorBuilder.trainAndTest( runNo, action, 
														 doBackup, options, userSelMap,
														 config.rootDir, 
														 config.testIndexFile,
														 config.pcmdConfXMLFile, 
														 config.acrExpansionFile,
														 config.pstiXMLFile,
														 classifierType, cf,
														 null,
														 CharSetEncoding.LATIN1 );
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				// finished goes out with old value false and new value true, the pair
				// propertyChange checks; LogMultiplexer.exit follows in every non-test run, failed
				// ones included.
				pcs.firePropertyChange("finished", false, true);
				LogMultiplexer.exit();
			}
		}
	}

	
	public static final String usageTxt =
		"Usage: PCBuilderGUI [OPTIONS]\n\n"
		+ "GUI for running SVM SRL training/testing pipeline sessions\n"
		+ "OPTIONS include\n"	
		+ "\t-h to show this help\n"
		+ "\t-config <config-file> XML configuration file\n"
		+ "\t(default $HOME/dev/java/dorvefen/conf/pcb-gui-conf_set3_fc.xml)\n\n"
		+	"The working root directory for runs and common data is\n"
		+ "$HOME/dev/java/dorvefen/runs\n\n"
		+	"The default configuration file is\n"
		+ "$HOME/dev/java/dorvefen/conf/pcb-gui-conf_set3_fc.xml\n";


	/**
	 * main method
	 */
	public static void main(String[] args)
	{
		// The argument loop takes -config with the following value, hands -h to cu.usage, which
		// holds usageTxt, and steps over any other argument; configFile may remain null, in which
		// case the constructor uses its default.
		try {
			CLIUtils cu = new CLIUtils(usageTxt);
			int i=0;
			String configFile = null;
			while (i < args.length) {
				if (args[i].equals("-h")) {
					cu.usage();
				}
				else if (args[i].equals("-config")) {
					configFile = cu.getArgValue(i+1, args);
					i+=2;
				}
				else {
					i++; //skip unknown arguments
				}
			}

			PCBuilderGUI gui = null;
			// The frame is 650 by 800; startup is called only after the constructor has loaded the
			// config and built every view.
			gui = new PCBuilderGUI( 650, 800, configFile );
			gui.startup();
		}
		catch (Exception x) {
			x.printStackTrace();
		}
	}

}
