/*
 * Reads a search-results XML file of `document` elements and passes each title and abstract to a
 * fresh AcronymFinder, whose counts getAcrMap then exposes. A static variant counts candidates
 * from one passage into a map supplied by the caller, using the same acceptance rules as
 * AcronymFinder.
 */
package dorvefen.nlp.tools;

import dorvefen.nlp.util.StringUtils;

import gnu.trove.TObjectIntHashMap;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Class that is used to extract a list of acronyms
 * from a set of search results.
 */
public class AcronymManager {

    TObjectIntHashMap acrMap = new TObjectIntHashMap();
    AcronymFinder acrFinder;

    public void extractPossibleAcronyms(String xmlSRFile, boolean showResults)
            throws Exception {
        // A new finder per call, so counts from an earlier file are dropped.
        acrFinder = new AcronymFinder();
        SAXBuilder builder = new SAXBuilder();
        Document doc = builder.build(new File(xmlSRFile));
        Element rootElem = doc.getRootElement();
        List<?> docElems = rootElem.getChildren("document");
        Iterator<?> iter = docElems.iterator();
        while (iter.hasNext()) {
            Element docElem = (Element) iter.next();
            Element aElem = docElem.getChild("abstract");
            Element tElem = docElem.getChild("title");
            String title = (tElem != null) ? tElem.getTextTrim() : "";
            // Removes a leading '[' and, only in that case, a trailing ']': "[Title text.]"
            // becomes "Title text.", while "Title]" is unchanged.
            if (title.startsWith("[")) {
            	title = title.substring(1);
            	if (title.endsWith("]")) {
            		title = title.substring(0,title.length()-1);
            	}
            }
            if (tElem != null) {
                acrFinder.findPossibleAcronyms(title);
            }
            if (aElem != null) {
                String abstrPassage = aElem.getTextTrim();
                acrFinder.findPossibleAcronyms(abstrPassage);
            }
        }
        if (showResults) {
            acrFinder.showAcronyms();
        }
    }

    /**
     * Unlike AcronymFinder, this uses the default whitespace delimiters, so newlines split tokens,
     * while '=', '<' and '>' stay inside them.
     */
    public static void findPossibleAcronyms(String passage, TObjectIntHashMap acrMap) {
        StringTokenizer stok = new StringTokenizer(passage);
        while (stok.hasMoreTokens()) {
            String tok = stok.nextToken();
            int idx = 0;
            StringBuffer buf = new StringBuffer();
            if ((idx = tok.indexOf('.')) != -1) {
                if (tok.endsWith(".") && Character.isUpperCase(tok.charAt(0))) {
                    buf.append(tok);
                    int tokCount = 0;
                    while (stok.hasMoreTokens()) {
                        String tok2 = stok.nextToken();
                        if (!tok2.endsWith(".")) {
                            break;
                        }
                        buf.append(" ").append(tok2);
                        ++tokCount;
                    }
                    if (tokCount != 0 || idx != (tok.length()-1) || StringUtils.isAllCapital(tok)) {
                        String acronym = StringUtils.removeBrackets(buf.toString());
                        int count = acrMap.get(acronym);
                        count = (count < 0) ? 0 : count;
                        ++count;
                        acrMap.put(acronym, count);
                    }
                }
            } else if (!tok.endsWith(":") && tok.length() > 1 && StringUtils.isAllCapital(tok)) {
                tok = StringUtils.removeBrackets(tok);
                int count = acrMap.get(tok);
                count = (count < 0) ? 0 : count;
                ++count;
                acrMap.put(tok, count);
            }
        }
    }

    /**
     * Returns null until extractPossibleAcronyms has run, and the same live map the finder keeps
     * updating afterward.
     */
    public TObjectIntHashMap getAcrMap() {
        if (acrFinder != null) {
            return acrFinder.getAcrMap();
        }
        return null;
    }
}
