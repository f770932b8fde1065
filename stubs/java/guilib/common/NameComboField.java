// Stand-in for the maker's Swing helper library guilib, which no registry serves: only the members this project calls.
package guilib.common;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A label followed by a drop-down list of choices.
 */
public class NameComboField extends JPanel {
	private static final long serialVersionUID = 1L;

	protected JComboBox<String> comboBox;

	public NameComboField(String label, String[] items) {
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		comboBox = new JComboBox<String>(items);
		add(new JLabel(label));
		add(Box.createHorizontalStrut(5));
		add(comboBox);
	}

	/** @return the selected choice, or null if there is none */
	public String getValue() {
		return (String) comboBox.getSelectedItem();
	}

	public JComboBox<String> getComboBox() {
		return comboBox;
	}
}
