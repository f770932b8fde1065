/*
 * Settings for one named process in a workflow: the name of the process that follows it, whether
 * it starts, ends or sits inside the chain, and a map of named string parameters. fromXML builds
 * it from a process element and toXML writes it back, using the optional metadata to mark non-path
 * parameters so they are not path-adjusted when read again.
 */
package dorvefen.nlp.common.pipeline;

import dorvefen.util.FileUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class ProcessConfigurator {
  protected String name;
  protected String next;
  protected int type;
  protected Map<String, String> nvMap = new HashMap<String, String>(11);

  protected ProcessMetaData metaData;
  // type
  public static final int START = 1;
  public static final int END = 2;
  public static final int INNER = 3;

  public ProcessConfigurator(String name) {
    this.name = name;
  }

  public ProcessConfigurator() {
  }

  /**
   * False for an empty map or one whose only entry is description; for example {description=x}
   * gives false, {model=m} gives true.
   */
  public boolean hasProperties() {
    if (nvMap.isEmpty())
      return false;
    else if (nvMap.size() == 1)
      return (nvMap.get("description") == null);
    return true;
  }

  /**
   * Copies only keys that are absent or null here, so existing values win; WFConfigurator uses
   * this to fill a new config with an old one's values.
   */
  public void setProperties(Map<String, String> aNVMap) {
    for (Map.Entry<String, String> entry : aNVMap.entrySet()) {
      final String name = entry.getKey();
      if (nvMap.get(name) == null)
        nvMap.put(name, entry.getValue());
    }
  }

  public String getValue(String name) {
    return nvMap.get(name);
  }

  public void dump() {
    System.out.println("=================================================");
    for (String key : nvMap.keySet()) {
      System.out.println(key + ":" + nvMap.get(key));
    }
    System.out.println("=================================================");
  }

  public void setValue(String name, String value) {
    nvMap.put(name, value);
  }

  public boolean getBoolValue(String name) {
    final String value = nvMap.get(name);
    if (value == null)
      return false;
    return value.equalsIgnoreCase("true");
  }

  public ProcessMetaData getMetaData() {
    return metaData;
  }

  public void setMetaData(ProcessMetaData metaData) {
    this.metaData = metaData;
  }

  public static ProcessConfigurator fromXML(Element elem) {
    final ProcessConfigurator pc = new ProcessConfigurator();
    pc.name = elem.getAttributeValue("name");
    pc.next = elem.getAttributeValue("next");
    // A next of none marks the end; a start attribute then overrides that with START, and anything
    // else becomes INNER.
    if (pc.next.equalsIgnoreCase("none")) {
      pc.type = END;
    }
    if (elem.getAttribute("start") != null)
      pc.type = START;
    else if (pc.type != END)
      pc.type = INNER;
    List<?> elems = elem.getChildren();
    for (Object o : elems) {
      final Element child = (Element) o;
      final String name = child.getName();
      String value = child.getTextTrim();
      // Values count as paths by default; path="false", a description element or a value of true
      // or false leaves them as written, so <model>x</model> is adjusted and
      // <verbose>true</verbose> is not.
      boolean isPath = true;
      if (child.getAttribute("path") != null)
        isPath = Boolean.parseBoolean(child.getAttributeValue("path"));
      if (isPath) {
        if (name.equalsIgnoreCase("description") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))
          isPath = false;
      }
      if (isPath) {
        value = FileUtils.adjustPath(value);
      }
      pc.nvMap.put(name, value);
    }
    return pc;
  }

  public Element toXML() {
    final Element procElem = new Element("process");
    procElem.setAttribute("name", this.name);
    if (this.type == END)
      procElem.setAttribute("next", "none");
    else
      procElem.setAttribute("next", this.next);
    for (Map.Entry<String, String> entry : nvMap.entrySet()) {
      final String name = entry.getKey();
      final String value = entry.getValue();
      final Element paramElem = new Element(name);
      paramElem.addContent(value);
      procElem.addContent(paramElem);
      if (metaData != null) {
        final String paramType = metaData.getParamType(name);
        if (paramType != null) {
          // Only parameters whose metadata type is known and not PATH get path="false"; others get
          // no attribute and are treated as paths by fromXML.
          if (!paramType.equals(ParamInfo.PATH)) {
            paramElem.setAttribute("path", "false");
          }
        }
      }
    }
    return procElem;
  }

  public String getName() {
    return name;
  }

  public String getNext() {
    return next;
  }

  public int getType() {
    return type;
  }

  public Map<String, String> getNvMap() {
    return nvMap;
  }

  public String toString() {
    return name;
  }
}
