/*
 * Runs a workflow chain loaded from an XML file. The constructor initializes the WFConfigurator.
 * Callers register IProcess objects with addProcess, and then runPipeLine walks the chain in
 * order, handing each action name to a process that has config for it.
 */
package dorvefen.nlp.sp;

import dorvefen.nlp.common.pipeline.IProcess;
import dorvefen.nlp.common.pipeline.ProcessConfigurator;
import dorvefen.nlp.common.pipeline.ProcessMetaDataManager;
import dorvefen.nlp.common.pipeline.WFConfigurator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Run pipeline processes until finished
 * 
 */
public class PipelineRunner {
    protected WFConfigurator wfConf;
    protected List<IProcess> procList = new ArrayList<IProcess>(2);

    public PipelineRunner(String wfConfXMLFile, ProcessMetaDataManager pmdMan) throws Exception {
        wfConf = new WFConfigurator();
        wfConf.init(wfConfXMLFile, pmdMan);
    }

    public void addProcess(IProcess proc) {
        procList.add(proc);
    }

    /**
     * The first process in registration order that has a config for the action wins; returns null
     * when none does.
     */
    protected IProcess findProc(String actionName) {
        for (Iterator<IProcess> it = procList.iterator(); it.hasNext();) {
            IProcess proc = it.next();
            if (proc.findProcConfig(actionName) != null) {
                return proc;
            }
        }
        return null;
    }

    public void runPipeLine() throws Exception {
        List<ProcessConfigurator> chain = wfConf.getWfChain();
        for (ProcessConfigurator pc : chain) {
            String actionName = pc.getName();
            IProcess proc = findProc(actionName);
            // If no registered process claims the action, proc is null here and the run ends with
            // a NullPointerException, so every process must be added before this call.
            proc.execute(actionName);
        }
    }
}
