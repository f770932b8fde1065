package dorvefen.nlp.common.ui;

import guilib.common.BaseDialog;

import java.awt.Frame;

/**
 * A modal dialog with OK and Cancel buttons; subclasses add their panel to the content pane and
 * call pack(). showDialog() returns BaseDialog.OK_PRESSED or CANCEL_PRESSED.
 */
public class CDialog extends BaseDialog {
	private static final long serialVersionUID = 1L;

	public CDialog(Frame owner, String title) {
		// Passes the labels OK and Cancel, in that order, to BaseDialog.
		super(owner, title, new String[] { "OK", "Cancel" });
	}
}
