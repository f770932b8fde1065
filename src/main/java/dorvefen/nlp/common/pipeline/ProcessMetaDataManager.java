/*
 * Loads the metadata of all known processes from one XML file and merges a shared set of global
 * parameters into each. The globals element is read first, then every proc-md element; a global
 * parameter is added to a process only when that process has no parameter of the same name, so
 * local definitions take precedence.
 */
package dorvefen.nlp.common.pipeline;

import dorvefen.util.GenUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class ProcessMetaDataManager {
  protected Map<String, ProcessMetaData> pmdMap = new HashMap<String, ProcessMetaData>();
  protected Map<String, ParamInfo> globalParamMap = new HashMap<String, ParamInfo>(7);

  public ProcessMetaDataManager(String pcmdConfXMLFile) throws Exception {
    final Element rootElem = GenUtils.loadXML(pcmdConfXMLFile);
    final Element glbElem = rootElem.getChild("globals");
    if (glbElem != null) {
      final List<?> paramElems = glbElem.getChildren("param");
      for (Object paramElem : paramElems) {
        final Element pElem = (Element) paramElem;
        ParamInfo pi = ParamInfo.fromXML(pElem);
        globalParamMap.put(pi.getName(), pi);
      }
    }
    final List<?> pmdElems = rootElem.getChildren("proc-md");
    for (Object o : pmdElems) {
      Element pmdElem = (Element) o;
      ProcessMetaData pmd = ProcessMetaData.fromXML(pmdElem);
      if (!globalParamMap.isEmpty()) {
        for (ParamInfo gpi : globalParamMap.values()) {
          if (pmd.getParamType(gpi.getName()) == null) // only when no those specified setting locally
            pmd.setParam(gpi);
        }
      }
      // Keyed by process name; a later proc-md with a repeated name replaces the earlier one.
      pmdMap.put(pmd.getProcName(), pmd);
    }
  }

  public ProcessMetaData getProcessMetaData(String procName) {
    return pmdMap.get(procName);
  }

  /**
   * Reapplies the named global parameter's info to every process lacking it; unknown names are
   * ignored.
   */
  public void setGLobalParameter(String paramName, String value) {
    final ParamInfo gpi = globalParamMap.get(paramName);
    if (gpi == null) return;
    for (ProcessMetaData pmd : pmdMap.values()) {
      if (pmd.getParamType(gpi.getName()) == null) // only when no those specified setting locally
        pmd.setParam(gpi);
    }
  }

  public List<String> getProcessNames() {
    // Returns a sorted copy, so callers can change it without touching the map.
    final List<String> procNames = new ArrayList<String>(pmdMap.keySet());
    Collections.sort(procNames);
    return procNames;
  }
}
