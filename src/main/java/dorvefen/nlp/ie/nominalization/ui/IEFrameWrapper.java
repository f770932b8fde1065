/*
 * Holds one extracted IE frame with its document, sentence and parse tree. After put runs, it also
 * links each of the frame's slots to the sentence's named entities that fall inside it. List views
 * display it through toString, which returns the matched text.
 */
package dorvefen.nlp.ie.nominalization.ui;

import dorvefen.nlp.common.index.IEFrameInfo;
import dorvefen.nlp.common.index.NEInfo;
import dorvefen.nlp.common.index.SlotInfo;
import dorvefen.nlp.types.Range;
import dorvefen.nlp.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IEFrameWrapper extends Wrapper {
        
        protected IEFrameInfo frame;
        
        /**
         * Null until put runs; after that it maps a slot to the entities found inside its text,
         * with no key for slots holding none.
         */
        protected Map<SlotInfo, List<NEInfo>> slot2neiListMap;
        
        public IEFrameWrapper(int docIdx, int sentenceIdx, IEFrameInfo frame, String sentence, String parseTree) {
                super(docIdx, sentenceIdx, sentence, parseTree);
                this.frame = frame;
        }
                
        public IEFrameInfo getFrame() {
                return this.frame;
        }
        
        @Override
        public String toString() {
                return frame.getMatchedText();
        }
        
        /**
         * Rebuilds the map on each call. For every entity and slot, the slot text is located in
         * the sentence, and the entity is kept if its start and end lie within that range. For
         * example, a slot range of 10 to 25 keeps an entity at 12 to 18 but not one at 20 to 30.
         * An entity inside overlapping slots is listed under each of them.
         */
        public void put(List<NEInfo> neiList) {
                slot2neiListMap = new HashMap<SlotInfo, List<NEInfo>>(5);
                for (NEInfo nei : neiList) {
                        int neiStartIdx = nei.getStartIdx();
                        int neiEndIdx = nei.getEndIdx();
                        for (SlotInfo si : frame.getSlots()) {
                                String slotText = si.getValue();
                                Range range = StringUtils.containingRangeNoWhiteSpace(slotText, sentence);
                                // A slot whose text cannot be located in the sentence gets no
                                // entities.
                                if (range != null &&
                                                range.getStartIdx() <= neiStartIdx &&
                                                range.getEndIdx() >= neiEndIdx) {
                                        List<NEInfo> list = slot2neiListMap.get(si);
                                        if (list == null) {
                                                list = new ArrayList<NEInfo>(1);
                                                slot2neiListMap.put(si, list);
                                        }
                                        list.add(nei);
                                }
                        }
                }
        }
        
        /**
         * False both before put runs and when no entity fell inside any slot.
         */
        public boolean hasNamedEntities() {
                return slot2neiListMap != null && ! slot2neiListMap.isEmpty();
        }
        
        public List<NEInfo> getNamedEntities(SlotInfo si) {
                return slot2neiListMap.get(si);
        }
        
}
