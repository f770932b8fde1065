/*
 * Main window of the viewer, with a "Nominalization IE" tab showing the query list above the frame
 * detail view, and an "IEView" tab. Settings persist between runs in a serialized Config in the
 * user's home directory, read in init and written in onClose. onOpen lets the user pick an index
 * XML file, loads it through NomIEHelper, and hands the same frame list to the query view and the
 * IEView panel.
 */
package dorvefen.nlp.ie.nominalization.ui;

import dorvefen.util.GenUtils;
import dorvefen.util.SuffixFileFilter;

import guilib.AppFrame;

import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.FontUIResource;

public class NomIEViewer extends AppFrame { 

        private static final long serialVersionUID = 1L;

        protected JFileChooser chooser = new JFileChooser();
        
        protected ExtractedPatternQueryView epqView;
        protected IEFrameView frameView;
        
        protected String indexXmlFile;
        
        protected NomIEHelper helper;
        protected Config config;
        
        protected AllExtractedPatternsViewPanel iePanel;
        
        protected JTabbedPane tabPane;
        
        public NomIEViewer(int width, int height) throws Exception {
                super(width, height, new FontUIResource("Dialog", Font.PLAIN, 11));
                init();
        }
        
        protected void init() throws Exception {
        		// Settings serialized at the end of the last session; without this file, defaults
        		// are used. If reading it throws, the exception leaves init and the constructor,
        		// and main prints it.
        		File configSerFile = new File(System.getProperty("user.home"), ".NomIEViewer.ser");
        		if (configSerFile.exists()) {
        			config = (Config) GenUtils.deserialize(configSerFile.getAbsolutePath());
        		} else {
        			config = new Config();
        		}
        	
        		helper = new NomIEHelper();
                
                chooser.addChoosableFileFilter(new SuffixFileFilter("Index XML Files (*.xml)", ".xml"));
                // Only .xml files can be chosen, because the all-files filter is turned off.
                chooser.setAcceptAllFileFilterUsed(false);
                // Starts the chooser in the folder of the last file loaded.
                if (config.getDefaultWorkDir() != null) {
                	File wd = new File(config.getDefaultWorkDir());
                	System.out.println("wd:" + wd);
                	chooser.setCurrentDirectory(wd);
                }
                
                epqView = new ExtractedPatternQueryView();
                frameView = new IEFrameView();
                // Selecting a row in the query view's list updates the frame detail view.
                epqView.addListSelectionListener(frameView);
                JSplitPane splitPane = 
                        new JSplitPane(JSplitPane.VERTICAL_SPLIT, 
                                        epqView, frameView);
                // A divider at 400 pixels gives the upper list most of the height.
                splitPane.setDividerLocation(400);
                splitPane.setOneTouchExpandable(true);
                
                // tab panel
                tabPane = new JTabbedPane();
                tabPane.addTab("Nominalization IE", splitPane);
                iePanel = new AllExtractedPatternsViewPanel(config);
                tabPane.addTab("IEView", iePanel);
                
                getContentPane().add(tabPane);
        }
        
        @Override
        public void onOpen() {
                int rv = chooser.showOpenDialog(this);
                if (rv == JFileChooser.APPROVE_OPTION) {
                        indexXmlFile = chooser.getSelectedFile().getAbsolutePath();
                        // Loading is queued to run later on the event dispatch thread; any
                        // exception is only printed.
                        SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                        try {
                                                helper.loadIndexData(indexXmlFile);
                                                List<IEFrameWrapper> frameWrappers = helper.getFrameWrappers();
                                                epqView.updateModel( frameWrappers );
                                                // The working directory is remembered only after
                                                // loading and the query view update succeed, so
                                                // onClose saves it for the next start.
                                                config.setDefaultWorkDir(new File(indexXmlFile).getParent());
                                                iePanel.updateFrameWrappers(frameWrappers);
                                        } catch (Exception x) {
                                                x.printStackTrace();
                                        }
                                }
                        });
                }
                // Called whether or not a file was chosen.
                super.onOpen();
        }

        
		@Override
		public void onClose() {
        	// Writes the settings to the same file init reads; a write failure is printed and
        	// closing goes on.
        	if (config != null) {
        		File configSerFile = new File(System.getProperty("user.home"), ".NomIEViewer.ser");
        		try {
					GenUtils.serialize(config, configSerFile.getAbsolutePath());
				} catch (IOException e) {					
					e.printStackTrace();
				}
        	}
			super.onClose();
		}

        /**
         * Builds a 950 by 750 window; a failure during setup is printed.
         */
        public static void main(String[] args) {                
                NomIEViewer viewer = null;
                try {
                        viewer = new NomIEViewer(950, 750);
                        viewer.startup();
                } catch (Exception e) {
                        e.printStackTrace();
                }
        }
}
