package dorvefen.nlp.common.ui;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.Node;
import dorvefen.nlp.common.util.SRLUtils;
import dorvefen.nlp.tools.ScrollableImage;
import dorvefen.util.Executor;
import dorvefen.util.FileUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JScrollPane;

/**
 * Shows a parse tree as a picture: the tree is written in DOT (SRLUtils.toDOT) to pt.dot in the
 * work directory, Graphviz dot renders it to pt.png there, and the image is shown in a scrollable,
 * draggable view.
 */
public class ParseTreeImageDialog extends CDialog {
	private static final long serialVersionUID = 1L;

	public ParseTreeImageDialog(Frame owner, String title, Node root, String workDir)
			throws Exception {
		super(owner, title);
		File dir = new File(workDir);
		// dot needs the directory to exist before it can write the files there.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File imageFile = createImage(root, dir);
		ImageIcon icon = null;
		// When dot produced no image, icon stays null.
		if (imageFile.exists()) {
			// read afresh: the toolkit would otherwise hand back a cached image of an earlier tree
			Image img = Toolkit.getDefaultToolkit().createImage(
					java.nio.file.Files.readAllBytes(imageFile.toPath()));
			icon = new ImageIcon(img);
		}
		ScrollableImage si = new ScrollableImage(icon, 10);
		JScrollPane sp = new JScrollPane(si);
		Dimension d = si.getPreferredSize();
		// Adds 30 pixels to the image size for the scroll bars, capped at 900 by 650. For example,
		// a 1200 by 400 image gives 900 by 430.
		sp.setPreferredSize(new Dimension(Math.min(d.width + 30, 900), Math.min(d.height + 30, 650)));
		getContentPane().add(sp, BorderLayout.CENTER);
		pack();
	}

	protected File createImage(Node root, File dir) throws Exception {
		File dotFile = new File(dir, "pt.dot");
		File pngFile = new File(dir, "pt.png");
		// Deleted first, so a failed dot run cannot leave an image of an earlier tree behind.
		pngFile.delete();
		// Written in Latin-1 to match the -Gcharset=latin1 passed to dot.
		FileUtils.saveText(SRLUtils.toDOT(root), dotFile.getAbsolutePath(), CharSetEncoding.LATIN1);
		Executor executor = new Executor("dot", false);
		executor.execute3("-Tpng " + dotFile.getAbsolutePath() + " -o " + pngFile.getAbsolutePath()
				+ " -Gcharset=latin1", new String[0]);
		return pngFile;
	}
}
