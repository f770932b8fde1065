// Stand-in for the maker's Swing helper library guilib, which no registry serves: only the members this project calls.
package guilib;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
 * Application main window: a File menu (Open, Exit) wired to the {@link #onOpen()} and
 * {@link #onClose()} hooks, further menus added by subclasses, a view area (what
 * {@link #getContentPane()} returns) and a status bar below it.
 */
public class AppFrame extends JFrame {
	private static final long serialVersionUID = 1L;

	protected int width;
	protected int height;
	private JMenuBar menuBar;
	private JLabel statusBar;
	private JPanel viewPanel;

	public AppFrame(int width, int height) {
		this(width, height, null);
	}

	/**
	 * @param font if not null, becomes the default font of all Swing components created afterwards
	 */
	public AppFrame(int width, int height, FontUIResource font) {
		super();
		this.width = width;
		this.height = height;
		if (font != null) {
			setUIFont(font);
		}
		menuBar = new JMenuBar();
		menuBar.add(createFileMenu());
		setJMenuBar(menuBar);

		statusBar = new JLabel(" ");
		statusBar.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLoweredBevelBorder(),
				BorderFactory.createEmptyBorder(1, 4, 1, 4)));
		JPanel framePanel = new JPanel(new BorderLayout());
		JPanel views = new JPanel(new BorderLayout());
		framePanel.add(views, BorderLayout.CENTER);
		framePanel.add(statusBar, BorderLayout.SOUTH);
		setContentPane(framePanel);
		// from here on getContentPane() (and add/remove/setLayout on the frame) use the view area
		viewPanel = views;

		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				onClose();
			}
		});
	}

	private JMenu createFileMenu() {
		JMenu fileMenu = new JMenu("File");
		fileMenu.setMnemonic(KeyEvent.VK_F);
		fileMenu.add(new AbstractAction("Open...") {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				onOpen();
			}
		});
		fileMenu.addSeparator();
		fileMenu.add(new AbstractAction("Exit") {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				onClose();
			}
		});
		return fileMenu;
	}

	/**
	 * The area for the application's views; the status bar lies outside it.
	 */
	public Container getContentPane() {
		if (viewPanel != null) {
			return viewPanel;
		}
		return super.getContentPane();
	}

	/** Appends a menu to the menu bar, after the File menu. */
	public void addMenu(JMenu menu) {
		menuBar.add(menu);
		menuBar.revalidate();
	}

	/** Puts the component in the centre of the view area. */
	public void addView(Component view) {
		getContentPane().add(view, BorderLayout.CENTER);
	}

	public JLabel getStatusBar() {
		return statusBar;
	}

	/** Hook for File/Open; subclasses show their own file chooser. */
	public void onOpen() {
	}

	/** Hook for File/Exit and the window's close box: closes the window and ends the program. */
	public void onClose() {
		dispose();
		System.exit(0);
	}

	/** Sizes the window to the width and height given at construction, centres it and shows it. */
	public void startup() {
		setSize(width, height);
		setLocationRelativeTo(null);
		setVisible(true);
	}

	/**
	 * Replaces every font of the Swing defaults with the given one; components created afterwards
	 * use it.
	 */
	public static void setUIFont(FontUIResource font) {
		Enumeration<Object> keys = UIManager.getDefaults().keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			if (UIManager.get(key) instanceof FontUIResource) {
				UIManager.put(key, font);
			}
		}
	}
}
