/*
 * Base for pipeline steps: each owns a workflow configuration, filled from an XML file through the
 * shared metadata manager, and answers config lookups only for the process names its subclass
 * declares.
 */
package dorvefen.nlp.common.pipeline;

public abstract class AbstractProcess implements IProcess {
  protected WFConfigurator wfConf;
  protected ProcessMetaDataManager pmdMan;

  public AbstractProcess(ProcessMetaDataManager pmdMan,
                         String wfConfXMLFile) throws Exception {
    this.pmdMan = pmdMan;
    // The configurator is created before init so it exists even when no file is given and init is
    // called later.
    wfConf = new WFConfigurator();
    if (wfConfXMLFile != null)
      this.init(wfConfXMLFile);


  }

  public abstract void execute(String input) throws ProcessException;

  /**
   * Returns a config only when the workflow has one under this name and that name is among
   * getSupportedProcessNames; otherwise null.
   */
  public ProcessConfigurator findProcConfig(String processName) {
    if (wfConf == null)
      return null;
    final ProcessConfigurator pc = wfConf.findProcConfig(processName);
    if (pc != null) {
      final String[] actionNames = this.getSupportedProcessNames();
      for (String actionName : actionNames) {
        if (pc.getName().equals(actionName))
          return pc;
      }
    }
    return null;
  }

  public abstract String[] getSupportedProcessNames();

  public void init(String wfConfXMLFile) throws ProcessException {
    try {
      wfConf.init(wfConfXMLFile, pmdMan);
    } catch (Exception e) {
      throw new ProcessException(e);
    }
  }
}
