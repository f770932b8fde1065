/*
 * Holds the process configs of one workflow by name and the ordered chain they form. init reads
 * process elements from a file, attaches each one's metadata from the manager and builds the
 * chain; updateWF rebuilds only the chain from XML text, leaving the configs found by name
 * unchanged.
 */
package dorvefen.nlp.common.pipeline;

import dorvefen.util.GenUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class WFConfigurator {
  protected Map<String, ProcessConfigurator> procMap = new HashMap<String, ProcessConfigurator>();
  protected List<ProcessConfigurator> wfChain = new ArrayList<ProcessConfigurator>(10);

  public void init(String srlWFXmlFile, ProcessMetaDataManager pmdMan) throws Exception {
    final Element rootElem = GenUtils.loadXML(srlWFXmlFile);
    List<?> procElems = rootElem.getChildren("process");
    for (Object o : procElems) {
      Element procElem = (Element) o;
      final ProcessConfigurator pc = ProcessConfigurator.fromXML(procElem);
      // Metadata is null for a process the manager does not know.
      pc.setMetaData(pmdMan.getProcessMetaData(pc.getName()));
      procMap.put(pc.getName(), pc);
    }
    prepareWFChain(procMap);
  }

  public ProcessConfigurator findProcConfig(String procName) {
    return procMap.get(procName);
  }

  public ProcessConfigurator getAProcConfig() {
    return procMap.values().iterator().next();
  }

  /**
   * Starts at the START config and follows next names until one is not a key of the map; for
   * A(start, next B), B(next C), C(next none) the chain is A, B, C since none is not a key.
   */
  protected void prepareWFChain(Map<String, ProcessConfigurator> map) {
    final ProcessConfigurator startPC = getStartPC(map);
    assert (startPC != null);
    wfChain.add(startPC);
    ProcessConfigurator pc = startPC;
    while (true) {
      ProcessConfigurator nextPC = map.get(pc.getNext());
      if (nextPC == null)
        return;
      wfChain.add(nextPC);
      pc = nextPC;
    }
  }

  /**
   * Each process in the text must already be known, or an exception is thrown before the chain is
   * cleared; its new values are kept and the old config fills in missing ones. procMap is not
   * updated, so findProcConfig still returns the old configs.
   */
  public void updateWF(String xmlContent) throws Exception {
    final SAXBuilder builder = new SAXBuilder(false);
    // do not resolve external entities or DTDs
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    final Document doc = builder.build(new StringReader(xmlContent));
    final Element rootElem = doc.getRootElement();
    List<?> procElems = rootElem.getChildren("process");
    final Map<String, ProcessConfigurator> locProcMap = new HashMap<String, ProcessConfigurator>(7);
    for (Object o : procElems) {
      Element procElem = (Element) o;
      final ProcessConfigurator pc = ProcessConfigurator.fromXML(procElem);
      final ProcessConfigurator oldPC = procMap.get(pc.getName());
      if (oldPC == null)
        throw new Exception("Unknown process:" + pc.getName());
      locProcMap.put(pc.getName(), pc);
      pc.setProperties(oldPC.getNvMap());
    }
    wfChain.clear();
    prepareWFChain(locProcMap);
  }

  protected ProcessConfigurator getStartPC(Map<String, ProcessConfigurator> map) {
    // Returns the first START config in map iteration order, or null when none is marked.
    for (ProcessConfigurator pc : map.values()) {
      if (pc.getType() == ProcessConfigurator.START)
        return pc;
    }
    return null;
  }

  public List<ProcessConfigurator> getWfChain() {
    return wfChain;
  }
}
