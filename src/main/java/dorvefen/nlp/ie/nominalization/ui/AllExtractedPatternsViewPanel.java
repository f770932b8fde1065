/*
 * A Swing panel for browsing extracted frames per abstract. Pressing Apply loads an SRL index file
 * through IEVizHelper, builds document wrappers from it and fills the abstracts list. Selecting an
 * abstract rebuilds the tree with that document's nominalization and SRL frames, looked up by its
 * document index. Picking a tree node shows its sentence. A "sin" property change from the tree
 * shows the longest NP estimated for that slot. Config supplies the initial file path and is
 * updated after a successful load, so the list stays empty until Apply succeeds.
 */
package dorvefen.nlp.ie.nominalization.ui;

import dorvefen.nlp.common.ParseTreeManagerException;
import dorvefen.util.GenUtils;

import guilib.common.FileNameValueField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

public class AllExtractedPatternsViewPanel extends JPanel implements ActionListener,
																	ListSelectionListener, 
																	TreeSelectionListener,
																	PropertyChangeListener
{
	private static final long serialVersionUID = 1L;
	SentenceView sview;
	NPView npView;
	TreeView treeView;
	DocSelectionView docSelView;
	
	IEVizHelper helper;
	
	FileNameValueField srlIndexFileField;
	JButton applyButton= new JButton("Apply");
	Config config;
	
	public AllExtractedPatternsViewPanel(Config config){
		this.config=config;
		
		setLayout(new BorderLayout(5,5));
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		sview= new SentenceView();
		npView = new NPView();
		treeView= new TreeView(this);		
		// DocSelectionView registers this panel as its list selection listener, so picking an
		// abstract lands in valueChanged(ListSelectionEvent).
		docSelView= new DocSelectionView(this);

		// Slot selections in the tree arrive as property changes named "sin" and are handled in
		// propertyChange.
		treeView.addPropertyChangeListener(this);
		
		JPanel bottomPanel=new JPanel(new BorderLayout(5,5));
		bottomPanel.add(sview,BorderLayout.CENTER);
		bottomPanel.add(npView,BorderLayout.SOUTH);

		JPanel cp=new JPanel();
		BoxLayout bl = new BoxLayout(cp,BoxLayout.X_AXIS);
		cp.setLayout(bl);
		
		srlIndexFileField= new FileNameValueField("",40,1);
		
		applyButton.addActionListener(this);
		
		// The field is pre-filled with the path remembered in Config, so Apply can be pressed
		// right away.
		if(config.getSrlIndexXmlFile()!=null)
			srlIndexFileField.setValue(config.getSrlIndexXmlFile());

		cp.add(Box.createHorizontalStrut(5));
		cp.add(new JLabel("SRL Index File:"));
		cp.add(Box.createHorizontalStrut(5));
		cp.add(srlIndexFileField);
		cp.add(Box.createHorizontalStrut(5));
		cp.add(applyButton);
		cp.add(Box.createHorizontalGlue());

		JPanel topPanel=new JPanel(new BorderLayout(5,5));
		topPanel.add(cp,BorderLayout.NORTH);
		topPanel.add(docSelView,BorderLayout.CENTER);
		
		add(treeView,BorderLayout.CENTER);
		add(topPanel,BorderLayout.NORTH);
		add(bottomPanel,BorderLayout.SOUTH);
		
		helper = new IEVizHelper();
	}
	
	/**
	 * Only hands the wrappers to the helper and does not refresh any view.
	 */
	public void updateFrameWrappers(List<IEFrameWrapper> frameWrappers){
		helper.setFrameWrappers(frameWrappers);
	}
	
	
	public static class DocSelectionView extends JPanel{
		private static final long serialVersionUID = 1L;
		JList docSelList;
		DefaultListModel model;
		
		public DocSelectionView(ListSelectionListener lsnr){
			setLayout(new BorderLayout(5,5));
			model= new DefaultListModel();
			docSelList= new JList(model);
			// Single selection means getSelected returns at most one DocWrapper.
			docSelList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			docSelList.addListSelectionListener(lsnr);
			JScrollPane sp= new JScrollPane(docSelList);
			sp.setPreferredSize(new Dimension(500,200));
			sp.setBorder(BorderFactory.createCompoundBorder(
								BorderFactory.createTitledBorder("Abstracts"), 
								BorderFactory.createEmptyBorder(5, 5, 5, 5)));
			add(sp,BorderLayout.CENTER);
			
		}
		
		/**
		 * Replaces the whole list with the given wrappers, in order, labelled by their toString.
		 */
		public void update(List<DocWrapper> docWrappers){
			model.clear();
			for(DocWrapper dw: docWrappers){
				model.addElement(dw);				
			}
		}
		
		public DocWrapper getSelected(){
			return (DocWrapper)docSelList.getSelectedValue();
		}
	}
	
	public static class SentenceView extends JPanel{
		private static final long serialVersionUID = 1L;
		JLabel sentenceLabel=new JLabel();
		public SentenceView(){
			setLayout(new BorderLayout(5,5));
			setBorder(BorderFactory.createTitledBorder("Sentence"));
			add(sentenceLabel,BorderLayout.CENTER);		
		}
	
		public void setSentence(String sentence){
			String s = GenUtils.formatText(sentence, 150);
			
			//HTML is being used in the text to preserve newlines
			s=s.replaceAll("\\n","<br>");
			// The "<html>" prefix makes the JLabel render its text as HTML. Without it the
			// inserted <br> tags would show as text.
			sentenceLabel.setText("<html>"+s);
		}
	}
	
	public static class NPView extends JPanel{
		private static final long serialVersionUID = 1L;
		JLabel npLabel=new JLabel();
		public NPView(){
			setLayout(new BorderLayout(5,5));
			setBorder(BorderFactory.createLineBorder(Color.RED));
			add(npLabel,BorderLayout.CENTER);		
		}
		public void setNP(String np){
			npLabel.setText(np);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if(e.getSource()==applyButton)
		{
			// Nothing happens unless the path names an existing regular file.
			File f = new File(srlIndexFileField.getValue());
			if(f.exists() && f.isFile()){
				try {
					helper.loadSRLIndexData(f.getAbsolutePath());
					helper.prepDocWrappers();
					docSelView.update(helper.getDocWrappers());
					// The path is stored only after loading, preparing and the list update all
					// finish without an exception, so a failed load never replaces the remembered
					// path.
					config.setSrlIndexXmlFile(f.getAbsolutePath());
				} catch (Exception x) {
					x.printStackTrace();
				}
			}
		}
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Events fired while the selection is still changing are skipped, so the tree is rebuilt
		// once per final selection.
		if(e.getValueIsAdjusting())
			return;
		DocWrapper dwSel = docSelView.getSelected();
		// selection is cleared when the list is reloaded
		if(dwSel==null)
			return;
		List<IEFrameWrapper> nomFrames4Abstract = helper.getNomIEFramesForAbstract(dwSel.getDocIdx());
		List<SRLIEFrameWrapper> srlFrames4Abstract = helper.getSRLFramesForAbstract(dwSel.getDocIdx());
		treeView.updateTree(nomFrames4Abstract, srlFrames4Abstract);
	}

	@Override
	public void valueChanged(TreeSelectionEvent e) {
		// A null sentence leaves the previous sentence on display.
		String selSent = treeView.getSelectedSentence();
		if(selSent!=null)
			sview.setSentence(selSent);		
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if(evt.getPropertyName().equals("sin")){
			// The new value of a "sin" event is expected to be a SlotInfoNode. A null NP estimate
			// leaves the old NP text in place.
			SlotInfoNode sin = (SlotInfoNode) evt.getNewValue();
			try {
				String np = IEVizHelper.estimateLongestNPwithPPs(sin);
				if(np!=null)
					npView.setNP(np);
			} catch (ParseTreeManagerException e) {
				e.printStackTrace();
			}
		}
		
	}
}
