/*
 * Shows the details of the frame selected in a list: the sentence, the pattern, the matched text
 * and up to three slot values. It is wired in as a ListSelectionListener, and valueChanged reads
 * the selected IEFrameWrapper from the source JList and rewrites every field. The constructor
 * builds a label column and a field column of five rows each, so the rows for Pattern, Match and
 * Slot 1 to 3 line up.
 */
package dorvefen.nlp.ie.nominalization.ui;

import dorvefen.nlp.common.index.SlotInfo;
import dorvefen.util.GenUtils;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class IEFrameView extends JPanel implements ListSelectionListener {

        private static final long serialVersionUID = 1L;
        
        protected JLabel sentenceLabel;
        
        protected JTextField patternField;
        protected JTextField matchField;
        protected JLabel[]   slotLabels;
        protected JTextField[]   slotValues;
        
        public IEFrameView() {
                setLayout(new BorderLayout(5, 5));
                setBorder(BorderFactory.createTitledBorder("IE Frame"));
                
                sentenceLabel = new JLabel("");
                add(sentenceLabel, BorderLayout.NORTH);

                // Five rows for Pattern, Match and the three slots; changing the number of slots
                // needs both grid sizes changed too.
                JPanel labelPanel = new JPanel(new GridLayout(5, 1, 5, 5));
                JPanel fieldPanel = new JPanel(new GridLayout(5, 1, 5, 5));
                
                labelPanel.add(new JLabel("Pattern:"));
                labelPanel.add(new JLabel("Match:"));
                
                patternField = new JTextField("");
                patternField.setEditable(false);
                
                matchField = new JTextField("");
                matchField.setEditable(false);
                
                fieldPanel.add(patternField);
                fieldPanel.add(matchField);
                
                // Three slot rows; valueChanged shows at most this many slots.
                slotLabels = new JLabel[3];
                slotValues = new JTextField[3];
                for (int i=0; i<slotLabels.length; i++) {
                        slotValues[i] = new JTextField("");
                        slotValues[i].setEditable(false);
                        
                        slotLabels[i] = new JLabel("Slot " + (i+1));
                        labelPanel.add(slotLabels[i]);
                        fieldPanel.add(slotValues[i]);
                }
                
                JPanel p2 = new JPanel(new BorderLayout(5, 5));
                p2.add(labelPanel, BorderLayout.WEST);
                p2.add(fieldPanel, BorderLayout.CENTER);
                
                add(p2, BorderLayout.CENTER);
        }
        
        /**
         * Reacts only to a settled, non-empty selection; the source must be a JList holding
         * IEFrameWrapper items, as ExtractedPatternView's list does.
         */
        @Override
        public void valueChanged(ListSelectionEvent e) {
                // Skips the intermediate events fired while a selection is still changing.
                if (e.getValueIsAdjusting()) {
                        return ;
                }
                
                JList list = (JList)e.getSource();
                // Index -1 means the selection is empty, for example after the list model was
                // refilled.
                if (list.getSelectedIndex() == -1) {
                        return ;
                }
                
                IEFrameWrapper iefw = (IEFrameWrapper)list.getSelectedValue();
                
                // Old slot values are cleared first, so a frame with fewer slots than the previous
                // one shows no stale text.
                for (int i=0; i<slotValues.length; i++) {
                        slotValues[i].setText("");
                }
                
                String fs = GenUtils.formatText(iefw.getSentence(), 150);
                // Newlines become <br> tags because the label renders its text as HTML.
                fs = fs.replaceAll("\\n", "<br>\n");
                
                sentenceLabel.setText("<html>" + fs + "</html>");
                patternField.setText(iefw.getFrame().getPattern());
                matchField.setText(iefw.getFrame().getMatchedText());
                
                int i = 0;
                // Only the first three slots of a frame are shown; any further slots are
                // ignored.
                for (SlotInfo si : iefw.getFrame().getSlots()) {
                        if (i >= slotValues.length) {
                                break;
                        }
                        slotValues[i++].setText(si.getValue());
                }
        }
}
