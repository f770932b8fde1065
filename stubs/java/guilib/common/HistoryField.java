// Stand-in for the maker's Swing helper library guilib, which no registry serves: only the members this project calls.
package guilib.common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

/**
 * A text field that remembers what was entered in it (on Enter or when it loses the focus);
 * the up and down arrow keys step through the earlier entries.
 */
public class HistoryField extends JTextField {
	private static final long serialVersionUID = 1L;

	private List<String> history = new ArrayList<String>();
	private int pos = 0;

	public HistoryField(int cols) {
		super(cols);
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				remember();
			}
		});
		addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				remember();
			}
		});
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (history.isEmpty()) {
					return;
				}
				if (e.getKeyCode() == KeyEvent.VK_UP && pos > 0) {
					pos--;
					setText(history.get(pos));
				} else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
					if (pos < history.size() - 1) {
						pos++;
						setText(history.get(pos));
					} else {
						pos = history.size();
						setText("");
					}
				}
			}
		});
	}

	private void remember() {
		String text = getText().trim();
		if (text.length() > 0
				&& (history.isEmpty() || !history.get(history.size() - 1).equals(text))) {
			history.add(text);
		}
		pos = history.size();
	}
}
