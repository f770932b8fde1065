/*
 * Loads the page at the given URL into a read-only editor pane and shows it in a 700 by 500 pixel
 * scroll area of a dialog whose only button is OK.
 */
package dorvefen.nlp.ner.ui;

import guilib.common.BaseDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

/**
 * Modal dialog showing an HTML page (e.g. the NER results report) given by its URL.
 */
public class HTMLDialog extends BaseDialog {
	private static final long serialVersionUID = 1L;
	protected JEditorPane htmlPane;

	public HTMLDialog(Frame owner, String title, String url) throws MalformedURLException {
		super(owner, title, new String[] { "OK" });
		// A malformed URL is not caught, so the constructor throws and no dialog is built.
		URL pageURL = new URL(url);
		htmlPane = new JEditorPane();
		htmlPane.setEditable(false);
		try {
			htmlPane.setPage(pageURL);
		} catch (IOException e) {
			// If the page cannot be read, the dialog still opens: the pane switches to plain text,
			// so the URL and the exception show as written rather than as HTML.
			htmlPane.setContentType("text/plain");
			htmlPane.setText("Cannot show " + url + ":\n" + e);
		}
		JScrollPane scrollPane = new JScrollPane(htmlPane);
		scrollPane.setPreferredSize(new Dimension(700, 500));
		getContentPane().add(scrollPane, BorderLayout.CENTER);
		pack();
	}
}
