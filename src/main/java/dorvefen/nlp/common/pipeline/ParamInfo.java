package dorvefen.nlp.common.pipeline;

import org.jdom.Element;

/**
 * The declaration of one process parameter in the process metadata XML:
 * <pre>
 * &lt;param name="modelFile" type="path" default="svm/model.dat" defaultType="fname" mandatory="false"/&gt;
 * </pre>
 * type is "path" for file system paths, anything else (e.g. "string", "int") otherwise.
 * defaultType tells how the default value is turned into the value of a new workflow:
 * "fname" (a file name under the run directory), "abspath" (an absolute path), "relpath" (a path
 * relative to the root directory) or "dir" (a directory under the run directory); without it the
 * value comes from the user.
 */
public class ParamInfo {
  /**
   * The type attribute value that marks a file system path.
   */
  public static final String PATH = "path";

  /**
   * defaultType codes; 0 stands for none.
   */
  public static final int DEFAULT_FNAME = 1;
  public static final int DEFAULT_ABSPATH = 2;
  public static final int DEFAULT_RELPATH = 3;
  public static final int DEFAULT_DIR = 4;

  protected String name;
  protected String type;
  protected String defaultValue;
  /** 0 when no default type is given */
  protected int defaultValueType;
  protected boolean mandatory;

  public static ParamInfo fromXML(Element el) {
    ParamInfo pi = new ParamInfo();
    pi.name = el.getAttributeValue("name");
    pi.type = el.getAttributeValue("type");
    pi.defaultValue = el.getAttributeValue("default");
    // The match is case-sensitive. An absent or unrecognized defaultType leaves the code at 0, as
    // if none were given.
    String dvt = el.getAttributeValue("defaultType");
    if ("fname".equals(dvt))
      pi.defaultValueType = DEFAULT_FNAME;
    else if ("abspath".equals(dvt))
      pi.defaultValueType = DEFAULT_ABSPATH;
    else if ("relpath".equals(dvt))
      pi.defaultValueType = DEFAULT_RELPATH;
    else if ("dir".equals(dvt))
      pi.defaultValueType = DEFAULT_DIR;
    // Only the exact string "true" makes a parameter mandatory; absent, "TRUE" or "yes" all give
    // false.
    pi.mandatory = "true".equals(el.getAttributeValue("mandatory"));
    return pi;
  }

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  public String getDefaultValue() {
    return defaultValue;
  }

  public int getDefaultValueType() {
    return defaultValueType;
  }

  public boolean isMandatory() {
    return mandatory;
  }
}
