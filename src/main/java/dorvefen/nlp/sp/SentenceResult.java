/*
 * Holds one sentence, its InstanceInfo and the role predictions made for it, picks the role with
 * the top SVM output, and renders everything as a text block.
 */
package dorvefen.nlp.sp;

import dorvefen.nlp.common.classification.InstanceInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SentenceResult {
    protected String sentence;
    protected InstanceInfo ii;
    /**
     * Roles stay in the order addRole appended them, which decides ties in getBestPredictedRole.
     */
    protected List<RoleResult> roles = new ArrayList<RoleResult>(1); 
    public SentenceResult(String sentence, InstanceInfo ii) {
        this.sentence = sentence;
        this.ii = ii;
    }
    /**
     * @return Returns the ii.
     */
    public InstanceInfo getIi() {
        return ii;
    }
    /**
     * @return Returns the roles.
     */
    public List<RoleResult> getRoles() {
        return roles;
    }
    /**
     * @return Returns the sentence.
     */
    public String getSentence() {
        return sentence;
    }
    /**
     * @param rr The role to add.
     */
    public void addRole(RoleResult rr) {
        roles.add(rr);
    }
    /**
     * @return Returns the role with the highest SVM output, or null if none exceeds -1.
     */
    public RoleResult getBestPredictedRole() {
        // Starting at -1 with a strict comparison means a role wins only if its svmOut exceeds -1,
        // and on equal scores the earliest added role is kept; e.g. outputs -1.5, 0.2, 0.2 select
        // the second role, while an empty list or all scores at or below -1 give null.
        float max=-1;
        RoleResult bestRR=null;
        Iterator<RoleResult> iter=roles.iterator();
        while (iter.hasNext()) {
            RoleResult rr=iter.next();
            if (rr.svmOut>max) {
                max=rr.svmOut;
                bestRR=rr;
            }
        }
        return bestRR;
    }
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer buf=new StringBuffer();
        buf.append("-----------------\n");
        buf.append(sentence).append('\n');
        Iterator<RoleResult> iter=roles.iterator();
        boolean first=true;
        while (iter.hasNext()) {
            RoleResult rr=iter.next();
            // The header shows only the first role's phrase; later roles add just their frame
            // element, frames and score.
            if (first) {
                buf.append("Phrase: ").append(rr.getPhrase()).append('\n');
                buf.append("\t");
            }
            buf.append("(").append(rr.getFrameElement()).append(") [");    
            buf.append(rr.getFrames()).append("] ) [").append(rr.getSvmOut()).append("] ");
            // Commas go between entries, never after the last one.
            if (iter.hasNext()) buf.append(",");
            first=false;
        }
        buf.append('\n').append(ii.toString()).append("---------------");        
        return buf.toString();
    }
}
