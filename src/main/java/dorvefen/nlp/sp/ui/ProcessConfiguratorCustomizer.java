package dorvefen.nlp.sp.ui;

import dorvefen.nlp.common.pipeline.ProcessConfigurator;

import java.awt.BorderLayout;
import java.beans.Customizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Customizer for a ProcessConfigurator (a workflow step): shows the step's name and a table of its
 * parameters. The values can be edited in place; each change is written into the configurator and
 * announced as a property change named after the parameter.
 */
public class ProcessConfiguratorCustomizer extends JPanel implements Customizer {
  private static final long serialVersionUID = 1L;

  protected ProcessConfigurator pc;
  protected JLabel nameLabel = new JLabel(" ");
  protected ParamsTableModel model = new ParamsTableModel();
  protected JTable table = new JTable(model);

  public ProcessConfiguratorCustomizer() {
    super(new BorderLayout(5, 5));
    setBorder(BorderFactory.createTitledBorder("Process"));
    add(nameLabel, BorderLayout.NORTH);
    add(new JScrollPane(table), BorderLayout.CENTER);
  }

  public void setObject(Object bean) {
    pc = (ProcessConfigurator) bean;
    nameLabel.setText(pc.getName() == null ? " " : pc.getName());
    List<String> names = new ArrayList<String>(pc.getNvMap().keySet());
    Collections.sort(names);
    model.names = names;
    model.fireTableDataChanged();
  }

  class ParamsTableModel extends AbstractTableModel {
    private static final long serialVersionUID = 1L;
    List<String> names = new ArrayList<String>();

    public int getRowCount() {
      return names.size();
    }

    public int getColumnCount() {
      return 2;
    }

    public String getColumnName(int col) {
      return col == 0 ? "Parameter" : "Value";
    }

    public Object getValueAt(int row, int col) {
      String name = names.get(row);
      return col == 0 ? name : pc.getValue(name);
    }

    public boolean isCellEditable(int row, int col) {
      return col == 1;
    }

    public void setValueAt(Object value, int row, int col) {
      String name = names.get(row);
      String old = pc.getValue(name);
      pc.setValue(name, (String) value);
      fireTableCellUpdated(row, col);
      firePropertyChange(name, old, value);
    }
  }
}
