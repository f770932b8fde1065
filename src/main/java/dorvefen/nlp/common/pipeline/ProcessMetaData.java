/*
 * Describes a kind of process: its name, an optional description, how many inputs and outputs it
 * takes and the type information of each named parameter, read from a proc-md element.
 */
package dorvefen.nlp.common.pipeline;

import dorvefen.util.NumberUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class ProcessMetaData {
  protected String procName;
  protected String description;
  /**
   * Both counts default to 1, and fromXML passes 1 as the fallback when reading their attributes.
   */
  protected int numInputs = 1;
  protected int numOutputs = 1;
  protected Map<String, ParamInfo> paramTypeMap = new HashMap<String, ParamInfo>(11);

  public ProcessMetaData(String name) {
    procName = name;
  }

  public ProcessMetaData() {
  }

  public int getNumInputs() {
    return numInputs;
  }

  public int getNumOutputs() {
    return numOutputs;
  }

  public Map<String, ParamInfo> getParamTypeMap() {
    return paramTypeMap;
  }

  public String getProcName() {
    return procName;
  }

  public String getDescription() {
    return description;
  }

  /**
   * Null means the parameter has no entry here; the manager relies on that to decide which global
   * parameters to add through setParam.
   */
  public String getParamType(String paramName) {
    final ParamInfo pi = paramTypeMap.get(paramName);
    if (pi == null) return null;
    return pi.getType();
  }

  // package visible
  void setParam(ParamInfo pi) {
    paramTypeMap.put(pi.getName(), pi);
  }

  public static ProcessMetaData fromXML(Element elem) throws Exception {
    final String name = elem.getAttributeValue("name");
    final ProcessMetaData pmd = new ProcessMetaData(name);
    pmd.numInputs = NumberUtils.toInt(elem.getAttributeValue("numInputs"), 1);
    pmd.numOutputs = NumberUtils.toInt(elem.getAttributeValue("numOutputs"), 1);
    if (elem.getChild("description") != null)
      pmd.description = elem.getChild("description").getTextTrim();
    // Param children are keyed by name, so a later param with the same name replaces an earlier
    // one.
    List<?> pElems = elem.getChildren("param");
    for (Object o : pElems) {
      Element pElem = (Element) o;
      ParamInfo pi = ParamInfo.fromXML(pElem);
      pmd.paramTypeMap.put(pi.getName(), pi);
    }
    return pmd;
  }

}
