/*
 * Gets a customizer from ProcessConfiguratorEditor, binds it to a label-roles step with two
 * parameters, and finds its table by walking the Swing component tree. It then edits one cell and
 * checks both the stored value and the change event. findTable searches depth first and returns
 * the first JTable it meets, or null.
 */
package dorvefen.nlp.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import dorvefen.nlp.common.pipeline.ProcessConfigurator;

import java.awt.Component;
import java.awt.Container;
import java.beans.Customizer;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;

import org.junit.Test;

/**
 * ProcessConfiguratorEditor: the customizer it hands out shows a step's parameters and writes
 * edits back into the ProcessConfigurator.
 */
public class ProcessConfiguratorEditorTest {

	@Test
	public void customizerEditsTheStep() {
		ProcessConfiguratorEditor editor = new ProcessConfiguratorEditor();
		assertTrue(editor.supportsCustomEditor());
		Customizer customizer = (Customizer) editor.getCustomEditor();
		// The editor hands back the same customizer on each call, not a new one.
		assertSame(customizer, editor.getCustomEditor());
		ProcessConfigurator pc = new ProcessConfigurator("label-roles");
		pc.setValue("use-cache", "false");
		pc.setValue("results-file", "/tmp/srl_results.xml");
		List<PropertyChangeEvent> events = new ArrayList<PropertyChangeEvent>();
		customizer.addPropertyChangeListener(e -> {
			// Only use-cache events are kept, so events for other properties cannot change the
			// count below.
			if (e.getPropertyName().equals("use-cache"))
				events.add(e);
		});
		customizer.setObject(pc);
		JTable table = findTable((Container) customizer);
		assertEquals(2, table.getRowCount());
		// results-file is shown in row 0, and use-cache in row 1, the row edited below.
		assertEquals("results-file", table.getValueAt(0, 0));
		assertEquals("/tmp/srl_results.xml", table.getValueAt(0, 1));
		table.setValueAt("true", 1, 1);
		assertEquals("true", pc.getValue("use-cache"));
		assertEquals(1, events.size());
		// The event carries the value from before the edit.
		assertEquals("false", events.get(0).getOldValue());
	}

	static JTable findTable(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JTable)
				return (JTable) child;
			// Containers that are not tables are searched recursively; a null result moves the
			// search on to the next sibling.
			if (child instanceof Container) {
				JTable t = findTable((Container) child);
				if (t != null)
					return t;
			}
		}
		return null;
	}
}
