/*
 * Builds a tree of semantic types from an XML file and keeps every type in one map keyed by its
 * ID. load reads each semType element, creates or reuses the entry for its ID, sets its
 * definition, and links it to its super type, making a placeholder entry when the super type has
 * not been read yet. Only after all elements are read does it treat types with no super type as
 * roots and call prepBranch on each to attach children downward. The map persists across calls, so
 * entries from an earlier load stay in it.
 */
package dorvefen.nlp.fn.xml;

import dorvefen.nlp.types.framenet.SemanticType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class SemanticTypesMan {
	/**
	 * Holds both fully read types and placeholders created only from another type's superType
	 * reference.
	 */
	private Map<String,SemanticType> stMap = new HashMap<String,SemanticType>();
	
	public List<SemanticType> getTopSemanticTypes()
	{
		// The roots come back in HashMap iteration order, not file order.
		List<SemanticType> topList = new ArrayList<SemanticType>(2);
		Iterator<SemanticType> iter=stMap.values().iterator();
		while(iter.hasNext()) 
		{
			SemanticType st = iter.next();
			if (st.getSuperType()==null) 
			{
				topList.add(st);
			}
		}
		return topList;
	}
	
	public void prepBranch(SemanticType root)
	{
		// Index from super type ID to its direct children, rebuilt from the whole map on every
		// call, so load pays one full scan per root.
		Map<String,List<SemanticType>> parentMap = new HashMap<String,List<SemanticType>>();
		Iterator<SemanticType> iter = stMap.values().iterator();
		while(iter.hasNext()) 
		{
			SemanticType st = iter.next();
			if (st.getSuperType()==null) continue;
			List<SemanticType> children = parentMap.get(st.getSuperType().getID());
			if (children==null) 
			{
				children  = new ArrayList<SemanticType>(2);
				parentMap.put(st.getSuperType().getID(), children);
			}
			children.add(st);
		}
		
		prepBranch(root, parentMap);
	}
	
	/**
	 * Depth-first walk. Every descendant of a root has a parent chain ending at that root, so the
	 * recursion cannot loop, and types caught in a super-type cycle are never reached from any
	 * root.
	 */
	public void prepBranch(SemanticType root, Map<String,List<SemanticType>> parentMap)
	{
		List<SemanticType> children = parentMap.get(root.getID());
		if (children==null) return;
		
		Iterator<SemanticType> iter = children.iterator();
		while (iter.hasNext()) 
		{
			SemanticType child = iter.next();
			root.addChild(child);
			prepBranch(child, parentMap);
		}
	}
	
	public Map<String,SemanticType> load(String semTypesXMLFile) throws Exception
	{
		SAXBuilder builder = new SAXBuilder(false);
		// do not resolve external entities
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc = builder.build(semTypesXMLFile);
		Element root = doc.getRootElement();
		
		List<?> stElems = root.getChildren("semType");
		Iterator<?> iter = stElems.iterator();
		
		while(iter.hasNext())
		{
			Element stElem = (Element) iter.next();
			String idStr = stElem.getAttributeValue("ID");
			String name = stElem.getAttributeValue("name");
			String abbrev = stElem.getAttributeValue("abbrev");
			// The ID may already hold a placeholder from a superType reference, made without an
			// abbrev. Only the abbrev is filled in then; the name stays as that reference's
			// superTypeName.
			SemanticType st = stMap.get(idStr);
			if (st==null)
			{
				st = new SemanticType(idStr,name,abbrev);
				stMap.put(idStr, st);
			}
			else st.setAbbrev(abbrev); // mainly because some ST's are added as references to super-types
			
			// JDOM's getChild returns null when the child is absent, so a semType lacking
			// definition or superTypes ends the load with a NullPointerException.
			Element defElem = stElem.getChild("definition");
			st.setDefinition(defElem.getTextTrim());
			
			Element e = stElem.getChild("superTypes");
			 
			// Only the first superType child is read, so a type gets at most one parent.
			Element superTypeElem = e.getChild("superType");
			
			if (superTypeElem!=null)
			{
				String stName = superTypeElem.getAttributeValue("superTypeName");
				String supID = superTypeElem.getAttributeValue("supId");
				SemanticType parent = stMap.get(supID);
				if (parent==null)
				{
					parent = new SemanticType(supID,stName);
					stMap.put(supID, parent);
				}
				st.setSuperType(parent);
			}
		}
		
		// Deferred until every element is read, so forward super-type references are already
		// resolved.
		List<SemanticType> topList = getTopSemanticTypes();

		Iterator<SemanticType> iter1 = topList.iterator();
		
		while(iter1.hasNext())
		{
			SemanticType st = iter1.next();
			prepBranch(st);
		}
		
		return stMap;
	}
	
}
