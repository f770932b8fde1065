// Stand-in for the maker's Swing helper library guilib, which no registry serves: only the members this project calls.
package guilib.common;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Modal dialog with a row of buttons along its bottom edge; subclasses put their panel in the
 * content pane. An "OK" button closes it with {@link #OK_PRESSED}, any other button or the close
 * box with {@link #CANCEL_PRESSED}.
 */
public class BaseDialog extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;

	public static final int OK_PRESSED = 1;
	public static final int CANCEL_PRESSED = 2;

	protected int returnCode = CANCEL_PRESSED;

	public BaseDialog(Frame owner, String title, String[] buttons) {
		super(owner, title, true);
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		buttonPanel.add(Box.createHorizontalGlue());
		for (int i = 0; i < buttons.length; i++) {
			JButton button = new JButton(buttons[i]);
			button.addActionListener(this);
			buttonPanel.add(button);
			buttonPanel.add(Box.createHorizontalStrut(5));
		}
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
	}

	/**
	 * Shows the dialog and waits until it is closed.
	 * @return OK_PRESSED or CANCEL_PRESSED
	 */
	public int showDialog() {
		returnCode = CANCEL_PRESSED;
		setLocationRelativeTo(getOwner());
		setVisible(true);
		return returnCode;
	}

	public void actionPerformed(ActionEvent event) {
		returnCode = CANCEL_PRESSED;
		if (event.getSource() instanceof JButton
				&& ((JButton) event.getSource()).getText().equalsIgnoreCase("ok")) {
			returnCode = OK_PRESSED;
		}
		setVisible(false);
	}
}
