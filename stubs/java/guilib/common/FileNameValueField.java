// Stand-in for the maker's Swing helper library guilib, which no registry serves: only the members this project calls.
package guilib.common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * A label, a text field holding a path and a browse button that fills the field from a file
 * chooser. The mode is a bit set: 1 lets files be chosen, 2 directories, 3 both.
 */
public class FileNameValueField extends NameValueField implements ActionListener {
	private static final long serialVersionUID = 1L;

	protected int mode;
	protected FileFilter filter;
	protected JButton browseButton;

	public FileNameValueField(String label, int cols) {
		this(label, cols, 1, null);
	}

	public FileNameValueField(String label, int cols, int mode) {
		this(label, cols, mode, null);
	}

	public FileNameValueField(String label, int cols, int mode, FileFilter filter) {
		super(label, cols);
		this.mode = mode;
		this.filter = filter;
		browseButton = new JButton("...");
		browseButton.setToolTipText("Browse");
		browseButton.addActionListener(this);
		add(browseButton);
	}

	public void actionPerformed(ActionEvent e) {
		JFileChooser fc = new JFileChooser();
		if ((mode & 3) == 3) {
			fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		} else if ((mode & 2) != 0) {
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		} else {
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		}
		if (filter != null) {
			fc.setFileFilter(filter);
		}
		String value = getValue();
		if (value.length() > 0) {
			File f = new File(value);
			if (f.isDirectory()) {
				fc.setCurrentDirectory(f);
			} else {
				if (f.getParentFile() != null) {
					fc.setCurrentDirectory(f.getParentFile());
				}
				fc.setSelectedFile(f);
			}
		}
		if (fc.showDialog(this, "Select") == JFileChooser.APPROVE_OPTION) {
			setValue(fc.getSelectedFile().getAbsolutePath());
		}
	}
}
