/*
 * Wraps a scrolling, single-selection list titled "Extracted Relations" whose contents updateModel
 * replaces wholesale; each row shows the item's toString, which for IEFrameWrapper is the matched
 * text.
 */
package dorvefen.nlp.ie.nominalization.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;

public class ExtractedPatternView extends JPanel {

        private static final long serialVersionUID = 1L;        
        protected JList matchedTextList;

        public ExtractedPatternView() {
                setLayout(new BorderLayout(5, 5));

                // A DefaultListModel is needed because updateModel casts the model to it.
                matchedTextList = new JList(new DefaultListModel());
                // Single selection means listeners such as IEFrameView read exactly one selected
                // frame.
                matchedTextList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

                JScrollPane sp = new JScrollPane(matchedTextList);
                sp.setPreferredSize(new Dimension(500, 200));
                sp.setBorder(BorderFactory.createCompoundBorder(
                                BorderFactory.createTitledBorder("Extracted Relations"),
                                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
                add(sp, BorderLayout.CENTER);
        }

        /**
         * Clears and refills the model; an empty list leaves the view empty.
         */
        public void updateModel(List<IEFrameWrapper> frameWrappers) {
                DefaultListModel lm = (DefaultListModel) matchedTextList.getModel();
                lm.clear();
                for (IEFrameWrapper fw : frameWrappers) {
                        lm.addElement(fw);
                }
        }

        public void addListSelectionListener(ListSelectionListener listener) {
                matchedTextList.addListSelectionListener(listener);
        }
}
