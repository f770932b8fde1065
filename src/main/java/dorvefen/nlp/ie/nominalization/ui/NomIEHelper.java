/*
 * Reads an index XML file and turns every IE frame of every sentence into an IEFrameWrapper,
 * keeping them in one list in file order. getFrameWrappers returns that live list, so a later
 * loadIndexData clears and refills the same object that earlier callers hold.
 */
package dorvefen.nlp.ie.nominalization.ui;

import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.IEFrameInfo;
import dorvefen.nlp.common.index.SentenceInfo;

import java.util.ArrayList;
import java.util.List;

public class NomIEHelper {

        protected List<IEFrameWrapper> frameWrappers = new ArrayList<IEFrameWrapper>();
        
        public NomIEHelper() {                
        }
        
        public void loadIndexData(String indexXmlFile) throws Exception {  
                // Clearing instead of replacing keeps the same list object that views were given.
                frameWrappers.clear();
                FileInfo theFI = new FileInfo(indexXmlFile);
                for (DocumentInfo di : theFI.getDiList()) {
                        for (SentenceInfo si : di.getSiList()) {
                                if (si.getIeFrameList() != null) {
                                        // Each frame of a sentence gets its own wrapper carrying
                                        // the full sentence text and parse tree; sentences without
                                        // a frame list add nothing.
                                        for (IEFrameInfo iefi : si.getIeFrameList()) {                                                
                                                IEFrameWrapper iefw = new IEFrameWrapper(di.getDocIdx(), si.getSentIdx(), iefi,
                                                		si.getText().getText(), si.getPt().getText());
                                                frameWrappers.add(iefw);
                                                if (si.hasNamedEntities()) {
                                                	iefw.put(si.getNeList());
                                                }
                                        }
                                }                                
                        }
                }
        }
        
        public List<IEFrameWrapper> getFrameWrappers() {
                return frameWrappers;
        }
}
