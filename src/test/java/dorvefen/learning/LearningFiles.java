/*
 * Copies a classpath resource under /learning into a directory, optionally renamed, and returns
 * the copy's absolute path.
 */
package dorvefen.learning;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies the hand-made data files of src/test/resources/learning to a work directory.
 */
public class LearningFiles {

	public static String copy(File dir, String name) throws IOException {
		return copy(dir, name, name);
	}

	public static String copy(File dir, String name, String copyName) throws IOException {
		File f = new File(dir, copyName);
		// copyName may include sub-directories, so the parents are created first; an existing copy
		// is replaced.
		f.getParentFile().mkdirs();
		try (InputStream in = LearningFiles.class.getResourceAsStream("/learning/" + name)) {
			Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return f.getAbsolutePath();
	}
}
