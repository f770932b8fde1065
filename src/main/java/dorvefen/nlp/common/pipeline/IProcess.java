/*
 * Contract for a pipeline step: report its process names, load a workflow file, look up configs
 * and run on an input.
 */
package dorvefen.nlp.common.pipeline;

public interface IProcess {
  public String[] getSupportedProcessNames();

  public void execute(String input) throws ProcessException;

  public void init(String wfConfXMLFile) throws ProcessException;

  public ProcessConfigurator findProcConfig(String processName);
}
