package dorvefen.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter that shows directories and the files ending with the given suffix (case
 * ignored).
 */
public class SuffixFileFilter extends FileFilter {
	protected String description;
	protected String suffix;

	public SuffixFileFilter(String description, String suffix) {
		this.description = description;
		// Lowered once here so accept only has to lower the file name.
		this.suffix = suffix.toLowerCase();
	}

	@Override
	public boolean accept(File f) {
		// Directories always pass so the chooser can navigate into them.
		return f.isDirectory() || f.getName().toLowerCase().endsWith(suffix);
	}

	@Override
	public String getDescription() {
		return description;
	}
}
