// Stand-in for the maker's Swing helper library guilib, which no registry serves: only the members this project calls.
package guilib.common;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A label followed by a text field.
 */
public class NameValueField extends JPanel {
	private static final long serialVersionUID = 1L;

	protected JTextField valueField;

	public NameValueField(String label, int cols) {
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		valueField = new JTextField(cols);
		add(new JLabel(label));
		add(Box.createHorizontalStrut(5));
		add(valueField);
	}

	/** @return the field's text without surrounding white space */
	public String getValue() {
		return valueField.getText().trim();
	}

	public void setValue(String value) {
		valueField.setText(value);
	}
}
