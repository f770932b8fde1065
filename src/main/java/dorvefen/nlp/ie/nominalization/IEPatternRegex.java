/*
 * Builds a regex as space-separated pieces, alongside the Fragment objects whose patterns were
 * appended, so slot i is the i-th fragment piece. The add methods return this so calls can be
 * chained, and the copy constructor lets a partial pattern branch into variants.
 */
package dorvefen.nlp.ie.nominalization;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class IEPatternRegex implements Serializable {

    private static final long serialVersionUID = 1L;

    protected StringBuilder patternBuf=new StringBuilder();
    protected List<Fragment> slots;

    public IEPatternRegex() {
        slots = new ArrayList<Fragment>(3);
    }

    public IEPatternRegex(IEPatternRegex other){
        this.patternBuf.append(other.getRegex());
        // The copy gets its own buffer and list, so later additions leave the source unchanged,
        // while the Fragment objects are shared.
        this.slots=new ArrayList<Fragment>(other.slots);
    }

    public IEPatternRegex addOrthPattern(String orth){
        patternBuf.append(' ').append(orth);
        return this;
    }

    public IEPatternRegex addFragment(Fragment fragment){
        slots.add(fragment);
        patternBuf.append(' ').append(fragment.getRegPattern());
        return this;
    }

    public String getRegex(){
        return patternBuf.toString().trim();
    }

    public boolean isValid(){
        // Needs at least one fragment; the length check also counts the leading space that each
        // append adds.
        return !slots.isEmpty() && patternBuf.length()>1;
    }

    public int getNumSlots() {
        return slots.size();
    }

    public Fragment getSlot(int idx) {
        return slots.get(idx);
    }

}
