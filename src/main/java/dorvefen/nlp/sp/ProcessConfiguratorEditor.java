/*
 * JavaBeans property editor that always reports a custom editor and hands out the same
 * ProcessConfiguratorCustomizer instance, created with the editor, as its component.
 */
package dorvefen.nlp.sp;

import dorvefen.nlp.sp.ui.ProcessConfiguratorCustomizer;

import java.awt.Component;
import java.beans.PropertyEditorSupport;

public class ProcessConfiguratorEditor extends PropertyEditorSupport
{
  ProcessConfiguratorCustomizer customizer = new ProcessConfiguratorCustomizer();

  public ProcessConfiguratorEditor()
  {
  }

  @Override
  public boolean supportsCustomEditor()
  {
    return true;
  }

  @Override
  public Component getCustomEditor()
  {
    return customizer;
  }


}
