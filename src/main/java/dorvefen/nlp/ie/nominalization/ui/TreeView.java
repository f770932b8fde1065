/*
 * Shows extracted information as a Swing tree panel. updateTree replaces the root's children with
 * one node per distinct sentence, and prepBranch hangs a nominalization subtree and an SRL subtree
 * under each, with named-entity leaves beneath slots and labels. Wrappers from both lists are
 * matched to sentences by exact text equality. TreeMouseAdapter offers a popup on slot nodes and
 * reports the chosen slot through the PropertyChangeSupport shared with addPropertyChangeListener.
 */
package dorvefen.nlp.ie.nominalization.ui;

import dorvefen.nlp.common.ParseTreeManagerException;
import dorvefen.nlp.common.index.IEFrameInfo;
import dorvefen.nlp.common.index.LabelInfo;
import dorvefen.nlp.common.index.NEInfo;
import dorvefen.nlp.common.index.SlotInfo;
import dorvefen.nlp.wn.WNGUI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class TreeView extends JPanel
{
	private static final long serialVersionUID = 1L;
	protected JTree tree;
	protected JScrollPane sp;
	protected DefaultMutableTreeNode rootNode;
	protected TreeMouseAdapter mouseAdapter; // for showing full parse node
	protected PropertyChangeSupport pcs;
	
	public TreeView(TreeSelectionListener lsnr)
	{
		super();
		setLayout(new BorderLayout(5, 5));
		setBorder(BorderFactory.createTitledBorder("Extracted Info"));
		pcs = new PropertyChangeSupport(this);
		rootNode = new DefaultMutableTreeNode("<>");
		tree = new JTree(rootNode);
		tree.getSelectionModel().setSelectionMode
				(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.addTreeSelectionListener(lsnr);
		mouseAdapter = new TreeMouseAdapter(tree, (DefaultTreeModel) tree.getModel(), pcs);
		tree.addMouseListener(mouseAdapter);
		
		//Create the scroll pane and add the tree to it. 
        sp = new JScrollPane(tree);
        setSize(new Dimension(300, 300));
		add(sp, BorderLayout.CENTER);
		// The custom renderer is installed only when the leaf icon loads. The open and closed icon
		// is applied only if it loads too; otherwise the look-and-feel defaults stay.
		ImageIcon leafIcon = createImageIcon("/images/bulletc.gif");
		ImageIcon defaultIcon = createImageIcon("/images/bullet_green.gif");
        if (leafIcon != null) 
        {
            DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
            renderer.setLeafIcon(leafIcon);
            if (defaultIcon != null)
            {
            	renderer.setOpenIcon(defaultIcon);
            	renderer.setClosedIcon(defaultIcon);
            }
            tree.setCellRenderer(renderer);
        }
	}
	
    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
    	pcs.addPropertyChangeListener(listener);
    	
    }
    /** Returns an ImageIcon, or null if the path was invalid. */
    static ImageIcon createImageIcon(String path) 
    {
    	URL imageURL = WNGUI.ResultView.class.getResource(path);
        
        if (imageURL != null) 
        {                     
            return new ImageIcon(imageURL);
        } 
        else 
        {
        	System.err.println("Can not find file:" + path);
            return null;
        }
    }
	
    /**
     * Returns the full, untruncated sentence of the selected node. Returns null when nothing is
     * selected or the selection is not a sentence node, such as a slot or label node.
     */
    public String getSelectedSentence()
	{
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)
        tree.getLastSelectedPathComponent();

		/* if nothing is selected */ 
		if (node == null) return null;

		Object nodeInfo = node.getUserObject();
		if (! (nodeInfo instanceof SentenceNode)) return null;
		SentenceNode sn = (SentenceNode) nodeInfo;
		return sn.sentence;
	}
    
	/**
	 * Sentences are listed in first-seen order, iefList before srlIEFList, because LinkedHashSet
	 * keeps insertion order and drops duplicates.
	 */
	void updateTree(List<IEFrameWrapper> iefList,
			List<SRLIEFrameWrapper> srlIEFList)
	{
		// prepare parse tree/sentence branch first
		LinkedHashSet<String> usSet = new LinkedHashSet<String>();
		usSet.addAll(getUniqSentences(iefList));
		usSet.addAll(getUniqSentences(srlIEFList));
		
		/* remove all the existing nodes first */ 
		DefaultTreeModel tm = (DefaultTreeModel) tree.getModel();
		// Children are copied out before removal, because removing them while walking
		// rootNode.children() would disturb the enumeration. removeNodeFromParent also notifies
		// the model, so the view refreshes.
		MutableTreeNode[] childArr =
			new MutableTreeNode[rootNode.getChildCount()];
		int idx = 0;
		for (Enumeration<?> en = rootNode.children(); en.hasMoreElements();)
		{
			MutableTreeNode child = (MutableTreeNode) en.nextElement();
			childArr[idx++] = child;
		}
		for (int i = 0; i < childArr.length; i++)
		{
			tm.removeNodeFromParent(childArr[i]);
		}
		int i = 0;
		for (String sentence: usSet)
		{
			// The first wrapper with this sentence, searched in iefList first, supplies the
			// document and sentence indices for the sentence node.
			Wrapper w = getAWrapper(iefList, srlIEFList, sentence);
			DefaultMutableTreeNode tn =
				new DefaultMutableTreeNode(new SentenceNode(
						w.getDocIdx(), w.getSentenceIdx(), sentence));
			prepBranch(tn, sentence, iefList, srlIEFList);
			// The branch is built fully before insertion. Inserting through the model fires the
			// event the JTree needs in order to show it.
			tm.insertNodeInto(tn, rootNode, i);
			// This must follow insertion, since expanding works on paths that are already in the
			// tree.
			expandAllNodes(tn);
			i++;
		}
	}
	
	/**
	 * Adds a nominalization node when iefList has frames for this sentence, then an SRL node when
	 * srlIEFList has any. A sentence with neither gets no children.
	 */
	void prepBranch(DefaultMutableTreeNode sNode, String sentence,
			List<IEFrameWrapper> iefList, List<SRLIEFrameWrapper> srlIEFList)
	{
		List<Wrapper> frames = getFrames(iefList, sentence);
		List<Wrapper> srlFrames = getFrames(srlIEFList, sentence);
		SRLIEFrameWrapper theSW = null; // associated with the iefw below
		// Only the first SRL frame is used as the source of named entities for every
		// nominalization frame of the sentence.
		if (srlFrames != null && (! srlFrames.isEmpty()))
		{
			// assuming single semantic role labeled frame
			theSW = (SRLIEFrameWrapper) srlFrames.get(0);
		}
		/* prepare nominalization nodes */ 
		if (frames != null && !frames.isEmpty())
		{
			DefaultMutableTreeNode nomNode =
	            new DefaultMutableTreeNode("nominalization");
			sNode.add(nomNode);
			for (Wrapper w: frames)
			{
				IEFrameWrapper iefw = (IEFrameWrapper) w;
				if (theSW != null && theSW.hasNamedEntities())
				// pass on NE Info to each one, which is necessary for nested NEs
				{
					// Each nominalization wrapper receives the same entity list, so it can group
					// entities under its own slots, including entities nested in several slots.
					iefw.put(theSW.getNeiList());
				}
				prepIEFrameBranch(nomNode, iefw);
			}
		}
		/* prepare SRL nodes*/ // there could be more than one SRL nodes
		if (srlFrames != null && (! srlFrames.isEmpty()))
		{
			// A single SRL node is titled with the first frame's name, and the labels of every SRL
			// frame for the sentence go under it.
			SRLIEFrameWrapper sw = (SRLIEFrameWrapper) srlFrames.get(0);
			DefaultMutableTreeNode srlNode =
				new DefaultMutableTreeNode("SRL - " + sw.getFrame());
			sNode.add(srlNode);
			for (Wrapper w: srlFrames)
			{
				sw = (SRLIEFrameWrapper) w;
				// A failure in one frame is printed and skipped, so later frames still get their
				// labels. Labels added before the failure stay in the tree.
				try
				{
					prepSRLFrameBranch(srlNode, sw);
				}
				catch (ParseTreeManagerException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Each slot child carries a SlotInfoNode, and that node type is what makes the popup menu
	 * available on it.
	 */
	void prepIEFrameBranch(DefaultMutableTreeNode parent, IEFrameWrapper iefw)
	{
		IEFrameInfo ief = iefw.getFrame();
		DefaultMutableTreeNode nn =
			new DefaultMutableTreeNode(ief.getNominalization() + " ( "
					+ ief.getPattern() + " )");
		parent.add(nn);
		for (SlotInfo si: ief.getSlots())
		{
			SlotInfoNode sin = new SlotInfoNode(
			iefw.getDocIdx(), iefw.getSentenceIdx(), si,
			iefw.getParseTree(), iefw.getSentence());
			DefaultMutableTreeNode cn = new DefaultMutableTreeNode(sin);
			// prepare NE subtree if named entities exist under this slot
			if (iefw.hasNamedEntities())
			{
				List<NEInfo> neiList = iefw.getNamedEntities(si);
				if (neiList != null)
				{
					prepNamedEntityBranch(cn, neiList, iefw);
				}
			}
			nn.add(cn);
		}
	}

	/* for nominalization frames */ 
	void prepNamedEntityBranch(DefaultMutableTreeNode parent,
			List<NEInfo> neiList,
			IEFrameWrapper iefw)
	{
		// Each entity becomes a leaf showing its text, taken from the wrapper's sentence, with its
		// type in brackets. The SRL overload below uses the same format.
		for (NEInfo nei: neiList)
		{
			String ne = nei.extractNE(iefw.getSentence());
			DefaultMutableTreeNode cn =
				new DefaultMutableTreeNode(ne + " [" + nei.getType() +  "]");
			parent.add(cn);
		}
	}
	
	/* for SRL frames */ 
	void prepSRLFrameBranch(DefaultMutableTreeNode parent, SRLIEFrameWrapper sw)
	throws ParseTreeManagerException
	{
		for (LabelInfo li: sw.getLabels())
		{
			String label = li.extractLabel(sw.getSentence());
			DefaultMutableTreeNode cn =
				new DefaultMutableTreeNode("[" + li.getFe() + "] " + label);
			parent.add(cn);
			// prepare NE subtree if named entities exist under this label
			if (sw.hasNamedEntities())
			{
				List<NEInfo> neiList = sw.getNamedEntities(li);
				if (neiList != null)
				{
					prepNamedEntityBranch(cn, neiList, sw);
				}
			}
		}
	}
	
	/* for SRL frames */ 
	void prepNamedEntityBranch(DefaultMutableTreeNode parent,
			List<NEInfo> neiList,
			SRLIEFrameWrapper sw)
	throws ParseTreeManagerException
	{
		for (NEInfo nei: neiList)
		{
			String ne = nei.extractNE(sw.getSentence());
			DefaultMutableTreeNode cn = new DefaultMutableTreeNode(
					ne + " [" + nei.getType() +  "]");
			parent.add(cn);
		}
	}

	
	/**
	 * Searches list1 before list2 for the first wrapper whose sentence equals the given text.
	 * Returns null when neither list holds it; updateTree only asks for sentences drawn from these
	 * two lists.
	 */
	Wrapper getAWrapper(
			List<? extends Wrapper> list1,
			List<? extends Wrapper> list2, String sentence)
	{
		if (list1 != null && ! list1.isEmpty())
		{
			for (Wrapper w: list1)
			{
				if (w.getSentence().equals(sentence))
				{
					return w;
				}
			}
		}
		if (list2 != null && ! list2.isEmpty())
		{
			for (Wrapper w: list2)
			{
				if (w.getSentence().equals(sentence))
				{
					return w;
				}
			}
		}
		return null; // should not happen, if the code works
	}
	
	/**
	 * Collects every wrapper with exactly this sentence text, in list order. The result is empty,
	 * not null, when none match.
	 */
	List<Wrapper> getFrames(List<? extends Wrapper> list, String sentence)
	{
		List<Wrapper> wList = new ArrayList<Wrapper>(2);
		for (Wrapper w: list)
		{
			if (w.getSentence().equals(sentence))
			{
				wList.add(w);
			}
		}
		return wList;
	}
	
	LinkedHashSet<String> getUniqSentences(List<? extends Wrapper> list)
	{
		LinkedHashSet<String> usSet = new LinkedHashSet<String>(17);
		if (list == null) return usSet; 
		for (Wrapper w: list)
		{
			usSet.add(w.getSentence());
		}
		return usSet;
	}
	
	/**
	 * Recurses to every leaf and scrolls each into view. JTree.scrollPathToVisible expands a
	 * leaf's ancestors, so every branch ends up open, and the view rests on the last leaf visited.
	 */
	private void expandAllNodes(DefaultMutableTreeNode node)
	{
		if (node.getChildCount() > 0)
		{
			for (Enumeration<?> e = node.children(); e.hasMoreElements();)
			{
				DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
				expandAllNodes(n);
			}
		}
		else
		{
			tree.scrollPathToVisible(new TreePath(node.getPath()));
		}
	}
	
	/**
	 * Shortens at word boundaries: whole tokens are kept until their lengths, plus one space each,
	 * reach maxSize, so the result may exceed maxSize by part of a token. For "aaaa bbbb" with
	 * maxSize 5, the first token brings the count to 5, giving "aaaa". Strings shorter than
	 * maxSize come back unchanged.
	 */
	public static String truncateLongStr(String s, int maxSize)
	{
		StringBuilder sb = new StringBuilder();
		if (s.length() < maxSize) return s;
		String[] toks = s.split("\\s+");
		
		int count = 0;
		for (int i = 0; i < toks.length; i++)
		{
			sb.append(toks[i]).append(' ');
			count += toks[i].length() + 1;
			if (count >= maxSize) break;
		}
		return sb.toString().trim();
	}
	
	public static class SentenceNode
	{
		int docIdx;
		int sentenceIdx;
		String sentence;
		String label;
		public SentenceNode(int docIdx, int sentenceIdx, String sentence)
		{
			this.docIdx = docIdx;
			this.sentenceIdx = sentenceIdx;
			this.sentence = sentence;
			// The tree shows the truncated label, while sentence keeps the full text for
			// getSelectedSentence.
			this.label = truncateLongStr(sentence, 40);
		}

		public String toString()
		{
			return label;
		}
	}
	
	/**
	 * On a right-click over a slot node it selects that node and shows a one-item popup. Choosing
	 * the item fires a property change carrying the node's SlotInfoNode.
	 */
	public static class TreeMouseAdapter extends MouseAdapter
		implements ActionListener
	{
		public TreeMouseAdapter(JTree tree, DefaultTreeModel treeModel, PropertyChangeSupport pcs)
		{
			this.tree = tree;
			this.treeModel = treeModel;
			this.pcs = pcs;
			preparePopupMenu();
		}
		protected JMenuItem prepMenuItem(String label)
		{
			JMenuItem menuItem = new JMenuItem(label);
			menuItem.addActionListener(this);
			popupMenu.add(menuItem);
			return menuItem;
		}
		
		JTree tree;
		DefaultTreeModel treeModel;
		
		JPopupMenu popupMenu;
		JMenuItem menuItems [];
		PropertyChangeSupport pcs;
		/**
		 * actionPerformed identifies the item by comparing its text with this constant.
		 */
		public static final String PP_MENU_LABEL = ""
			+ "Show Full PP Attached Noun Phrase";
		
		protected void preparePopupMenu()
		{
			popupMenu = new JPopupMenu("");
			menuItems = new JMenuItem[1];
			menuItems[0] = prepMenuItem(PP_MENU_LABEL);
			
		}
		
		/**
		 * Both press and release are checked because platforms differ on which of the two events
		 * is the popup trigger.
		 */
		public void mousePressed(MouseEvent me)
		{
			showPopup(me);
		}

		public void mouseReleased(MouseEvent me)
		{
			showPopup(me);
		}
		
		protected void showPopup(MouseEvent me)
		{
			if (! me.isPopupTrigger()) return;
			TreePath path = tree.getPathForLocation(me.getX(), me.getY());
			if (path != null)
			{
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
				Object nodeInfo = node.getUserObject();
				// The popup appears only for slot nodes, which is what lets actionPerformed cast
				// the selected node's user object to SlotInfoNode.
				if (nodeInfo instanceof SlotInfoNode)
				{
					tree.setSelectionPath(path);
					popupMenu.show(me.getComponent(), me.getX(), me.getY());
				}
			}
		}

		public void actionPerformed(ActionEvent e)
		{
			if (! (e.getSource() instanceof JMenuItem)) return;
			JMenuItem item = (JMenuItem) e.getSource();
			if (item.getText().equals(PP_MENU_LABEL))
			{
				// Uses the selected node, which showPopup sets to the right-clicked slot node.
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)
		        tree.getLastSelectedPathComponent();

				SlotInfoNode sin = (SlotInfoNode) node.getUserObject();
				System.out.println("firing event:" + sin + "\nS:" + sin.getSentence());
				
				// Because the old value is null, PropertyChangeSupport fires even when the same
				// slot is chosen twice in a row. Equal old and new values are suppressed only when
				// they are non-null.
				pcs.firePropertyChange("sin", null, sin);
				
			}
			
		}
	}
}
