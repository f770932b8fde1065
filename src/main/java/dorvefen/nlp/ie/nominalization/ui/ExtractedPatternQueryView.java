/*
 * Shows a list of extracted nominalization frames with a search bar that narrows it, first by how
 * often each nominalization occurs and by slot count, then by one chosen nominalization.
 * updateModel stores the full list and enables the Filter button. filter builds a subset,
 * remembers it, and refills the nominalization box with the names it kept. Choosing a name in that
 * box calls filterByNom, which narrows the remembered subset rather than the full list. Every
 * result is pushed into the embedded ExtractedPatternView, whose list selection can be observed
 * through addListSelectionListener.
 */
package dorvefen.nlp.ie.nominalization.ui;

import dorvefen.util.NumberUtils;

import guilib.common.HistoryField;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionListener;

public class ExtractedPatternQueryView extends JPanel implements
                ActionListener {
        
        private static final long serialVersionUID = 1L;
        private JComboBox filterByBox;
        private HistoryField countQueryField;
        private JComboBox nominalizationBox;
        private JComboBox slotCountFilterBox;
        private JButton  filterButton;
        private JLabel   filterLabel;
        /**
         * Embedded list that shows whatever subset the last filter step produced.
         */
        private ExtractedPatternView epv;
        /**
         * Model of the nominalization box; filter rebuilds it with "all" followed by the sorted
         * names that passed.
         */
        private DefaultComboBoxModel cbModel;
        
        /**
         * Full list from the last updateModel call; filter always starts from it.
         */
        private List<IEFrameWrapper> frameWrappers;
        /**
         * Result of the last filter call; filterByNom narrows this list, so a name picked from the
         * box is looked up only among frames that passed the frequency and slot filters.
         */
        private List<IEFrameWrapper> filteredframeWrappers;
        
        public ExtractedPatternQueryView() {
                setLayout(new BorderLayout(5, 5));
                JPanel searchPanel = createSearchPanel();
                epv = new ExtractedPatternView();
                add(searchPanel, BorderLayout.NORTH);
                add(epv, BorderLayout.CENTER);
        }
        
        public void addListSelectionListener(ListSelectionListener lsnr) {
                epv.addListSelectionListener(lsnr);
        }
        
        /**
         * The list is kept by reference, not copied. The Filter button starts disabled and is
         * enabled here because filter iterates this list.
         */
        public void updateModel(List<IEFrameWrapper> frameWrappers) {
                this.frameWrappers = frameWrappers;
                epv.updateModel( frameWrappers );
                filterButton.setEnabled(true);
        }
        
        /**
         * filterOp is ">=" or "<=", countQuery is the trimmed text of the frequency field, and
         * slotCountOp is "*" or "> 1". With countQuery "*" or empty, no frequency test is made;
         * otherwise a frame is kept if the number of frames sharing its nominalization meets the
         * threshold. Example: with three frames for one nominalization and one frame for another,
         * ">=" with "2" keeps only the three.
         */
        protected List<IEFrameWrapper> filter(String filterOp, String countQuery, String slotCountOp) {        
                List<IEFrameWrapper> filteredList = new ArrayList<IEFrameWrapper>();
                Map<String, Frequency> freqMap = new HashMap<String, Frequency>();
                // The first pass counts frames per nominalization across the full list; for "*"
                // the counts are not needed, so it is skipped.
                if (!countQuery.equals("*")) {
                        // 1st pass
                        for (IEFrameWrapper iefw : frameWrappers) {
                                Frequency freq = freqMap.get(iefw.getFrame().getNominalization());
                                if (freq == null) {
                                        freq = new Frequency(iefw.getFrame().getNominalization());
                                        freqMap.put(iefw.getFrame().getNominalization(), freq);
                                }
                                freq.count ++;
                        }
                }
                
                // 2nd pass
                int th = -1;
                // th stays -1, meaning no frequency test, when the field is empty or holds "*".
                if (countQuery.length() > 0 &&
                                !countQuery.equals("*")) {
                        th = NumberUtils.getInt(countQuery);
                }
                
                boolean greaterOrEqual = filterOp.equals(">=");
                boolean slotCountGreaterThanOne = slotCountOp.equals("> 1");
                
                // nominalizations
                Set<String> filteredNomSet = new HashSet<String>();
                
                for (IEFrameWrapper iefw : frameWrappers) {
                                
                        String nom = iefw.getFrame().getNominalization();
                        
                        // With "> 1", frames with zero or one slot are dropped before the
                        // frequency test.
                        if (slotCountGreaterThanOne && iefw.getFrame().getSlots().size() <= 1) {
                                continue;
                        }
                        
                        if (th == -1) {
                                filteredList.add(iefw);
                                filteredNomSet.add(nom);
                        } else {
                                boolean ok = false;
                                // freqMap holds every nominalization here because the first pass
                                // ran whenever th was set from a non-"*" query.
                                Frequency freq = freqMap.get(nom);
                                if (greaterOrEqual && freq.count >= th) {
                                        ok = true;
                                }
                                // Any operator other than ">=" is treated as "<=".
                                if (!greaterOrEqual && freq.count <= th) {
                                        ok = true;
                                }
                                if (ok) {
                                        filteredNomSet.add(nom);
                                        filteredList.add(iefw);
                                }
                        }
                }
        
                // The set removes duplicate names, and sorting gives the box alphabetical order
                // after the leading "all" entry.
                List<String> filteredNomList = new ArrayList<String>(filteredNomSet);
                Collections.sort(filteredNomList);
                cbModel.removeAllElements();
                cbModel.addElement("all");
                for (String nom : filteredNomList) {
                        cbModel.addElement(nom);
                }
                
                // Stored so that later selections in the nominalization box narrow this result.
                filteredframeWrappers = filteredList;
                return filteredList;
        }
        
        /**
         * Exact, case-sensitive match on the nominalization, over the last filter result.
         */
        protected List<IEFrameWrapper> filterByNom(String nom) {
                List<IEFrameWrapper> filteredList = new ArrayList<IEFrameWrapper>();
                for (IEFrameWrapper iefw : filteredframeWrappers) {
                        if (iefw.getFrame().getNominalization()
                                        .equals(nom)) {
                                filteredList.add(iefw);
                        }
                }
                return filteredList;
        }
        
        /**
         * Running count of frames for one nominalization, used only inside filter.
         */
        class Frequency {
                String nom;
                int count = 0;
                public Frequency(String nom) {
                        this.nom = nom;                
                }
        }
        
        protected JPanel createSearchPanel() {
                JPanel panel = new JPanel();
                BoxLayout bl = new BoxLayout(panel, BoxLayout.X_AXIS);
                panel.setLayout(bl);
                panel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
                
                filterByBox = new JComboBox(new String[]{">=", "<="});
                countQueryField = new HistoryField(5);
                filterButton = new JButton("Filter");
                // Stays disabled until updateModel supplies data.
                filterButton.setEnabled(false);
                filterButton.addActionListener(this);
                filterLabel = new JLabel("Frequency:");
                
                cbModel = new DefaultComboBoxModel();
                // Initial placeholder; actionPerformed compares case-insensitively, so this "All"
                // and the "all" written by filter both mean no narrowing.
                cbModel.addElement("All");
                nominalizationBox = new JComboBox(cbModel);
                // This view listens to both the button and the box; actionPerformed tells them
                // apart by event source.
                nominalizationBox.addActionListener(this);
                
                slotCountFilterBox = new JComboBox(new String[] {"*", "> 1"});
                
                panel.add(Box.createHorizontalStrut(5));
                panel.add(filterLabel);
                panel.add(Box.createHorizontalStrut(5));
                panel.add(filterByBox);
                panel.add(Box.createHorizontalStrut(5));
                panel.add(countQueryField);
                panel.add(Box.createHorizontalStrut(5));
                panel.add(new JLabel("Slot Count:", SwingConstants.LEFT));
                panel.add(Box.createHorizontalStrut(5));
                panel.add(slotCountFilterBox);
                panel.add(Box.createHorizontalStrut(5));
                panel.add(filterButton);
                panel.add(Box.createHorizontalStrut(5));
                panel.add(nominalizationBox);
                panel.add(Box.createHorizontalGlue());
                return panel;
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {            
                // Filter reads the three controls and shows the new subset.
                if (e.getSource() == filterButton) {
                        String filterOp = (String)filterByBox.getSelectedItem();
                        String countQuery = countQueryField.getText().trim();
                        String slotCountOp = (String)slotCountFilterBox.getSelectedItem();
                        List<IEFrameWrapper> filteredList = filter(filterOp, countQuery, slotCountOp);
                        epv.updateModel(filteredList);
                        epv.invalidate();
                } else if (e.getSource() == nominalizationBox) {
                        String nom = (String)nominalizationBox.getSelectedItem();
                        // Null, from an empty box, or "all" leaves the displayed list as it is.
                        if (nom != null && ! nom.equalsIgnoreCase("all")){
                                List<IEFrameWrapper> filteredList = filterByNom(nom);
                                epv.updateModel(filteredList);
                                epv.invalidate();                        
                        }
                }
        }        
}
