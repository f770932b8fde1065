/*
 * Classifies a sentence's parse tree by its source tag and builds its node tree, removing
 * null-instantiation nodes only from Penn Treebank trees.
 */
package dorvefen.nlp.common.util;

import dorvefen.nlp.common.GeniaConstituentManager;
import dorvefen.nlp.common.Node;
import dorvefen.nlp.common.ParseTreeManager;
import dorvefen.nlp.common.ParseTreeManagerException;
import dorvefen.nlp.common.index.SentenceInfo;

public class PropBankUtils {
    public static final int CHARNIAK_PT = 1;
    public static final int PENN_TREEBANK_PT = 2;
    public static final int PROPBANK_PT = 3;
    public static final int NO_PT_INFO = -1;
    public static final String CHARNIAK_PT_SRC = "ch";
    public static final String PROPBANK_PT_SRC = "pb";

    /**
     * A source of "ch" or "pb" maps to the Charniak or PropBank code, any other non-null source
     * counts as Penn Treebank, and a null source gives NO_PT_INFO.
     */
    public static int getParseTreeType(SentenceInfo si) {
        if (si.getPt().getSource() != null) {
            String src = si.getPt().getSource();
            if (src.equals(CHARNIAK_PT_SRC)) {
                return CHARNIAK_PT;
            } else if (src.equals(PROPBANK_PT_SRC)) {
                return PROPBANK_PT;
            } else {
                return PENN_TREEBANK_PT;
            }
        } else {
            return NO_PT_INFO;
        }
    }

    /**
     * Return a parse tree for this sentence object
     * 
     * @param si the sentence whose parse tree is returned
     */
    public static Node getPTRoot(SentenceInfo si) throws ParseTreeManagerException {
        Node rootNode = ParseTreeManager.asParseTree(si.getPt().getText());
        int parseType = getParseTreeType(si);
        // For example, a source "wsj" is classed as Penn Treebank, so its tree is stripped, while
        // trees from "ch" and "pb" come back unchanged.
        if (parseType == PENN_TREEBANK_PT) {
            GeniaConstituentManager.stripNullInstantiationNodes(rootNode);
        }
        return rootNode;
    }
}
