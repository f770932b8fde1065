/*
 * Swing viewer that loads bracketed parse trees from an index XML file, lists them and shows the
 * selected one as an expandable tree. onOpen reads each pt element into ParsedDocPanel, which
 * keeps a full copy for searching and shows the current filter in its list. Selecting an entry
 * fires a "selectedSentence" property change to ParseTreePanel, which parses the string through
 * prepParseTree and swaps the new nodes into its existing tree model. prepParseTree also records
 * the parsed root in curPTRootNode, the shared state the Tools menu action hands to
 * ParseTreeImageDialog.
 */
package dorvefen.nlp.tools;

import dorvefen.nlp.common.Node;
import dorvefen.nlp.common.ParseTreeManager;
import dorvefen.nlp.common.ParseTreeManagerException;
import dorvefen.nlp.common.ui.ParseTreeImageDialog;
import dorvefen.nlp.fn.xml.SentenceElementIterator;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.SuffixFileFilter;

import guilib.AppFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.FontUIResource;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

import org.jdom.Element;

public class ParseTreeVisualizer extends AppFrame {
	private File curPTFile;
	private ParseTreePanel ptp;
	private ParsedDocPanel docPanel;
	private Properties props;
	/**
	 * Written by prepParseTree: a null parse result sets it to null, but a parse exception leaves
	 * the previous root in place; DOTAction reads it.
	 */
	private Node curPTRootNode; // current parse tree root node

	private static final long serialVersionUID = 7018004715380817056L;

	public ParseTreeVisualizer(int width, int height) throws IOException {
		super(width, height);
		super.setTitle("Parse Tree Visualizer");
		init();
	}

	/**
	 * Properties must load here because onOpen reads corpus.rootdir from them. The sample tree
	 * gives the JTree a root with a first child, which updateTree later depends on. The panel
	 * height takes two thirds of the frame, e.g. 700 gives 700/3 = 233, times 2 = 466.
	 */
	protected void init() throws IOException {
		props = FileUtils.loadProperties("qametasearch.properties");
		String sentence = "(S1 (S (INTJ (UH No) (, ,)) (NP (PRP it)) (VP (VBD was) (RB n't) (NP (NNP Black) (NNP Monday) (. .)))))";
		ptp = new ParseTreePanel(this.prepParseTree(sentence));
		ptp.setPreferredSize(new Dimension(width, 2 * (height / 3)));

		docPanel = new ParsedDocPanel(ptp);
		docPanel.setMinimumSize(new Dimension(width, 100));

		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, ptp,
				docPanel);
		// Divider sits 400 pixels from the top, leaving the lower part for the sentence list and
		// search controls.
		splitPane.setDividerLocation(400);
		splitPane.setOneTouchExpandable(true);

		super.addView(splitPane);
		super.addMenu(this.createToolsMenu());
	}

	protected JMenu createToolsMenu() {
		JMenu toolsMenu = new JMenu("Tools");
		toolsMenu.setMnemonic(KeyEvent.VK_T);
		DOTAction dotAction = new DOTAction();
		toolsMenu.add(dotAction);
		return toolsMenu;
	}

	/**
	 * Menu action that opens the image dialog for the current tree; it does nothing until a parse
	 * has produced a non-null root, and any failure is only printed.
	 */
	class DOTAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		public DOTAction() {
			super("Create Parse Tree Image");
		}

		public void actionPerformed(ActionEvent e) {
			if (curPTRootNode != null) {
				try {
					// The ${home} placeholder is resolved through FileUtils.adjustPath on the next
					// line before the dialog gets the directory.
					String workDir = "${home}/dev/java/qametasearch/conf/tests/dot";
					workDir = FileUtils.adjustPath(workDir);
					ParseTreeImageDialog dlg = new ParseTreeImageDialog(
							ParseTreeVisualizer.this, "Parse Tree Image",
							curPTRootNode, workDir);
					dlg.showDialog();
					dlg.dispose();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * The chooser starts in the configured corpus directory and accepts only .xml files. On
	 * approval the status bar and list are refreshed; if loading throws, the stack trace is
	 * printed and the list keeps its old contents.
	 */
	public void onOpen() {
		super.onOpen();
		JFileChooser fc = new JFileChooser();
		String defaultDir = props.getProperty("corpus.rootdir");
		defaultDir = FileUtils.adjustPath(defaultDir);
		fc.setCurrentDirectory(new File(defaultDir));
		fc.setFileFilter(new SuffixFileFilter("Index Files", ".xml"));
		fc.setAcceptAllFileFilterUsed(false);
		int rc = fc.showOpenDialog(this);
		if (rc == JFileChooser.APPROVE_OPTION) {
			curPTFile = fc.getSelectedFile();
			try {
				List<String> sentenceList = this
						.loadSentencesFromIndexFile(curPTFile);
				super.getStatusBar().setText(
						"Loaded " + sentenceList.size() + " sentences.");
				docPanel.updateModel(sentenceList);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Collects the trimmed text of each pt child under the elements SentenceElementIterator
	 * yields, in document order. The strings are bracketed parse trees, not plain sentences; plain
	 * text is derived only when one is selected.
	 */
	private List<String> loadSentencesFromIndexFile(File indexFile)
			throws Exception {
		Element rootElem = GenUtils.loadXML(indexFile.getAbsolutePath());
		List<String> sentences = new ArrayList<String>();
		SentenceElementIterator iter = new SentenceElementIterator(rootElem);
		while (iter.hasNext()) {
			Element stElem = iter.nextStElem();
			String sentence = stElem.getChild("pt").getTextTrim();
			sentences.add(sentence);
		}
		return sentences;
	}

	/**
	 * Parses the bracketed parse tree and mirrors it as a Swing tree; returns
	 * null if it cannot be parsed.
	 */
	DefaultMutableTreeNode prepParseTree(String parsedSentence) {
		try {
			Node rootNode = ParseTreeManager.asParseTree(parsedSentence);
			// Assigned before the null check, so a null parse clears the root the image action
			// would use.
			curPTRootNode = rootNode;
			if (rootNode == null) {
				return null;
			} else {
				// The Swing node wraps the Node itself as its user object, so the JTree labels
				// each row with that Node's string form.
				DefaultMutableTreeNode root = new DefaultMutableTreeNode(
						rootNode);
				toJTree(rootNode, root);
				return root;
			}
		} catch (ParseTreeManagerException e) {
			return null;
		}
	}

	/**
	 * Depth-first copy of the Node tree into Swing nodes, keeping child order; recursion depth
	 * equals the parse tree depth, and the Node objects are shared, not copied.
	 */
	static void toJTree(Node parentNode, DefaultMutableTreeNode parent) {
		Iterator iter = parentNode.getChildren().iterator();
		while (iter.hasNext()) {
			Node node = (Node) iter.next();
			DefaultMutableTreeNode child = new DefaultMutableTreeNode(node);
			parent.add(child);
			toJTree(node, child);
		}
	}

	/**
	 * Receives the bracketed string of the selected list entry and shows it as a tree.
	 */
	class ParseTreePanel extends JPanel implements PropertyChangeListener {
		JTree tree;
		JScrollPane sp;
		Node curPTRootNode;
		private static final long serialVersionUID = 1452303074849049309L;

		public ParseTreePanel(DefaultMutableTreeNode rootNode) {
			setLayout(new BorderLayout(5, 5));
			tree = new JTree(rootNode);
			add(sp = new JScrollPane(tree), BorderLayout.CENTER);
			add(new JLabel("Parse Tree"), BorderLayout.NORTH);
			setSize(new Dimension(300, 300));
		}

		/**
		 * Keeps the same model and root Swing node, replacing only the root's user object and its
		 * first child rather than installing a new model. Both the old and the new root need at
		 * least one child, since getFirstChild throws when there are none. insertNodeInto also
		 * detaches that child from the new root.
		 */
		private void updateTree(DefaultMutableTreeNode rootNode) {
			System.out.println("updating tree");
			if (rootNode == null) {
				return;
			}
			DefaultTreeModel tm = (DefaultTreeModel) tree.getModel();
			DefaultMutableTreeNode oldRoot = (DefaultMutableTreeNode) (tm
					.getRoot());
			oldRoot.setUserObject(rootNode.getUserObject());
			tm.removeNodeFromParent((MutableTreeNode) oldRoot.getFirstChild());
			tm.insertNodeInto(
					(MutableTreeNode) rootNode.getFirstChild(), oldRoot, 0);
			expandAllNodes(oldRoot);
		}

		/**
		 * Recurses to every leaf and scrolls its path into view, which makes the JTree expand each
		 * ancestor; the view ends on the last leaf visited.
		 */
		private void expandAllNodes(DefaultMutableTreeNode node) {
			if (node.getChildCount() > 0) {
				for (Enumeration<?> e = node.children(); e.hasMoreElements();) {
					DefaultMutableTreeNode n = (DefaultMutableTreeNode) (e
							.nextElement());
					expandAllNodes(n);
				}
			} else {
				tree.scrollPathToVisible(new TreePath(node.getPath()));
			}
		}

		/**
		 * The new value is the bracketed parse tree string fired by ParsedDocPanel.valueChanged.
		 */
		public void propertyChange(PropertyChangeEvent e) {
			String sentence = (String) e.getNewValue();
			System.out.println("new sentence=" + sentence);
			this.updateTree(prepParseTree(sentence));
		}
	}

	/**
	 * Holds the sentence list, a text area for the plain words of the selection and the search
	 * controls. fullSentenceList keeps everything loaded, while listModel holds only what is
	 * currently shown.
	 */
	class ParsedDocPanel extends JPanel implements ListSelectionListener,
			ActionListener {
		JList sentences;
		DefaultListModel listModel;
		PropertyChangeSupport pcs;
		String selectedSentence = null;
		JTextArea sentencePane = null;
		JComboBox searchByBox;
		JTextField queryField;
		JButton searchButton;
		JButton fullSetButton;
		List<String> fullSentenceList = new ArrayList<String>();

		private static final long serialVersionUID = 8584138897751002485L;

		public ParsedDocPanel(PropertyChangeListener listener) {
			setLayout(new BorderLayout(5, 5));
			listModel = new DefaultListModel();
			sentences = new JList(listModel);
			sentences.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			sentences.setLayoutOrientation(JList.VERTICAL);
			sentences.addListSelectionListener(this);
			JScrollPane sp = new JScrollPane(sentences);
			sp.setPreferredSize(new Dimension(0, 150));
			add(sp);
			pcs = new PropertyChangeSupport(this);
			pcs.addPropertyChangeListener(listener);
			JPanel controlPanel = new JPanel(new BorderLayout(5, 5));
			sentencePane = new JTextArea(4, 50);
			JScrollPane textScroll = new JScrollPane(sentencePane);
			controlPanel.add(textScroll);
			JPanel searchPanel = createSearchPanel();
			controlPanel.add(searchPanel, BorderLayout.SOUTH);
			add(controlPanel, BorderLayout.NORTH);
		}

		/**
		 * Both the visible model and the full copy are replaced, so a previous search filter is
		 * dropped.
		 */
		public void updateModel(List<String> sentenceList) {
			listModel.removeAllElements();
			fullSentenceList.clear();

			Iterator<String> iter = sentenceList.iterator();
			while (iter.hasNext()) {
				String sentence = (String) iter.next();
				listModel.addElement(sentence);
				fullSentenceList.add(sentence);
			}
			System.out.println("ListModel Size: " + listModel.size());
			sentences.ensureIndexIsVisible(0);
		}

		JPanel createSearchPanel() {
			JPanel panel = new JPanel();
			BoxLayout bl = new BoxLayout(panel, BoxLayout.X_AXIS);
			panel.setLayout(bl);

			searchByBox = new JComboBox(new String[] { "contains",
					"starts with" });
			queryField = new JTextField(15);
			searchButton = new JButton("Search");
			fullSetButton = new JButton("Full Set");
			panel.add(Box.createHorizontalStrut(4));
			panel.add(new JLabel("Sentence"));
			panel.add(Box.createHorizontalStrut(4));
			panel.add(searchByBox);
			panel.add(Box.createHorizontalStrut(4));
			panel.add(queryField);
			panel.add(Box.createHorizontalStrut(4));
			panel.add(searchButton);
			panel.add(Box.createHorizontalStrut(4));
			panel.add(fullSetButton);
			panel.add(Box.createHorizontalStrut(4));
			searchButton.addActionListener(this);
			fullSetButton.addActionListener(this);
			return panel;
		}

		/**
		 * Single selection mode makes the minimum index the selected row. Clearing the model
		 * empties the selection, and the isSelectionEmpty check skips that event.
		 */
		public void valueChanged(ListSelectionEvent e) {
			ListSelectionModel lsm = null;
			if (e.getSource() instanceof JList) {
				lsm = ((JList) e.getSource()).getSelectionModel();
			} else {
				lsm = (ListSelectionModel) e.getSource();
			}
			if (!lsm.isSelectionEmpty()) {
				System.out
						.println("selecting a new sentence - "
								+ lsm.getMinSelectionIndex());
				selectedSentence = (String) listModel.get(lsm
						.getMinSelectionIndex());
				// The old value passed is null, so PropertyChangeSupport fires even when the same
				// string is selected again.
				pcs.firePropertyChange("selectedSentence", null,
						selectedSentence);
				try {
					Node rootNode = ParseTreeManager
							.asParseTree(selectedSentence);
					StringBuilder buf = new StringBuilder();
					ParseTreeManager.parseTree2Sentence(rootNode, buf);
					// The tree is flattened back to its words and wrapped at 120 characters for
					// the text area.
					sentencePane.setText(GenUtils.formatText(buf.toString(),
							120));
				} catch (ParseTreeManagerException ptme) {
					ptme.printStackTrace();
				}
			}
		}

		/**
		 * Filtering always starts from fullSentenceList, so successive searches do not narrow one
		 * another. Matching is case-sensitive and runs on the bracketed text, so "starts with"
		 * compares against the leading bracket and label, e.g. "(S1". An empty fragment matches
		 * every entry, because indexOf("") is 0 and startsWith("") is true.
		 */
		public void actionPerformed(ActionEvent ae) {
			if (ae.getSource() == searchButton) {
				String searchMethod = (String) searchByBox.getSelectedItem();
				String fragment = queryField.getText().trim();
				List<String> filteredList = new ArrayList<String>();
				Iterator<String> iter = fullSentenceList.iterator();
				while (iter.hasNext()) {
					String ps = iter.next();
					if (searchMethod.equals("contains")) {
						if (ps.indexOf(fragment) != -1) {
							filteredList.add(ps);
						}
					} else {
						if (ps.startsWith(fragment)) {
							filteredList.add(ps);
						}
					}
				}
				listModel.removeAllElements();
				Iterator<String> filteredIter = filteredList.iterator();
				while (filteredIter.hasNext()) {
					String sentence = filteredIter.next();
					listModel.addElement(sentence);
				}
			} else if (ae.getSource() == fullSetButton) {
				listModel.removeAllElements();
				if (!fullSentenceList.isEmpty()) {
					Iterator<String> iter = fullSentenceList.iterator();
					while (iter.hasNext()) {
						String sentence = (String) iter.next();
						listModel.addElement(sentence);
					}
				}
			}
		}
	}

	/**
	 * Replaces every FontUIResource default in UIManager with the given font; it has to run before
	 * components are built, which main does before constructing the frame.
	 */
	public static void setUIFont(FontUIResource fur) {
		Enumeration<?> keys = UIManager.getDefaults().keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object value = UIManager.get(key);
			if (value instanceof FontUIResource) {
				UIManager.put(key, fur);
			}
		}
	}

	public static void main(String[] args) {
		setUIFont(new FontUIResource("Dialog", Font.PLAIN, 11));
		try {
			// 800 by 700 is the frame size passed to AppFrame; init sizes both panels from these
			// values.
			ParseTreeVisualizer ptv = new ParseTreeVisualizer(800, 700);
			JFrame.setDefaultLookAndFeelDecorated(true);
			ptv.startup();
		} catch (Exception x) {
			x.printStackTrace();
		}
	}
}
