/*
 * Turns parsed token streams into fixed-width context windows and uses them to train and apply a
 * one-output MLP that marks sentence ends. Training text must come from a parser whose output
 * contains EOS label tokens. Each label yields a positive instance and ordinary tokens yield
 * negatives; the set is deduplicated and written as an MLP teaching file. trainMLP learns from
 * that file and saves weights. findSentenceBoundaries loads those weights and scores unlabeled
 * instances built the same way, so lead and lag must match between training and use.
 */
package dorvefen.nlp.sbt;

import dorvefen.util.FileUtils;

import com.buraksoft.mllib.supervised.common.DataSeries;
import com.buraksoft.mllib.supervised.numeric.MLP;
import com.buraksoft.mllib.supervised.numeric.MLPConfig;
import com.buraksoft.mllib.supervised.numeric.MLPException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class SentenceBoundaryTrainer implements ISentenceBoundaryClassifier {
    private Parser parser;
    /**
     * Number of non-EOS tokens taken after the current position; lag is the number taken before
     * it, and that count includes the current token itself when it is not an EOS label.
     */
    private int lead;
    private int lag;

    public SentenceBoundaryTrainer(int lead, int lag, Parser parser) {
        this.lag = lag;
        this.lead = lead;
        this.parser = parser;
    }

    /**
     * Builds one unlabeled instance (label -1) per token of the parsed file, keeping each token's
     * text for the output; the assert expects input without EOS labels.
     */
    public List<TrainingInstance> prepareTestingDataSet(String docFile) throws IOException, ParserException {
        List<TrainingInstance> testInstanceList = new ArrayList<TrainingInstance>();
        List<Parser.TokenInfo> taggedList = parser.parseDoc(docFile);
        ListIterator<Parser.TokenInfo> iter = taggedList.listIterator();

        while (iter.hasNext()) {
            Parser.TokenInfo ti = iter.next();
            assert !ti.isEOSLabel();

            // The iterator already stands just after ti, so the window is built around ti and the
            // iterator is left where it was, letting the loop visit every token once.
            List<Parser.TokenInfo> tiList = prepTrainingInstanceContext(iter, ti);
            TrainingInstance testInst = new TrainingInstance(tiList, -1, ti.tokValue);
            testInstanceList.add(testInst);
        }

        return testInstanceList;
    }


    /**
     * Same as prepareTestingDataSet, but parses the given string with parseContent instead of
     * reading a file.
     */
    public List<TrainingInstance> prepareTestingDataSet4Content(String content) throws IOException, ParserException {
        List<TrainingInstance> testInstanceList = new ArrayList<TrainingInstance>();
        List<Parser.TokenInfo> taggedList = parser.parseContent(content);
        ListIterator<Parser.TokenInfo> iter = taggedList.listIterator();

        while (iter.hasNext()) {
            Parser.TokenInfo ti = iter.next();
            assert !ti.isEOSLabel();

            List<Parser.TokenInfo> tiList = prepTrainingInstanceContext(iter, ti);
            TrainingInstance testInst = new TrainingInstance(tiList, -1, ti.tokValue);
            testInstanceList.add(testInst);
        }

        return testInstanceList;
    }


    /**
     * Same again, but hands the string to parseDoc through a BufferedReader rather than to
     * parseContent.
     */
    public List<TrainingInstance> prepareSBDetectorDataSet(String docContent) throws IOException, ParserException {
        List<TrainingInstance> testInstanceList = new ArrayList<TrainingInstance>();
        BufferedReader bin = new BufferedReader(new StringReader(docContent));
        List<Parser.TokenInfo> taggedList = parser.parseDoc(bin);
        ListIterator<Parser.TokenInfo> iter = taggedList.listIterator();

        while (iter.hasNext()) {
            Parser.TokenInfo ti = iter.next();
            assert !ti.isEOSLabel();

            List<Parser.TokenInfo> tiList = prepTrainingInstanceContext(iter, ti);
            TrainingInstance testInst = new TrainingInstance(tiList, -1, ti.tokValue);
            testInstanceList.add(testInst);
        }

        return testInstanceList;
    }


    @Override
    public void prepareTrainingDataSet(String docFile, String trFile) throws IOException, ParserException {
        List<TrainingInstance> trInstanceList = new ArrayList<TrainingInstance>();
        List<Parser.TokenInfo> taggedList = parser.parseDoc(docFile);
        ListIterator<Parser.TokenInfo> iter = taggedList.listIterator();

        while (iter.hasNext()) {
            Parser.TokenInfo ti = iter.next();

            // An EOS label becomes a positive instance; the first previous() in the window builder
            // returns the label itself and skips it, so the back window ends with the token before
            // the label.
            if (ti.isEOSLabel()) {
                List<Parser.TokenInfo> tiList = prepTrainingInstanceContext(iter, ti);
                TrainingInstance trInst = new TrainingInstance(tiList, 1, ti.tokValue);
                trInstanceList.add(trInst);
            } else {
                if (iter.hasNext()) {
                    // Peek at the following token, then step back so the window is built from the
                    // position just after ti.
                    Parser.TokenInfo ti2 = iter.next();
                    iter.previous();

                    // Only a token followed by another ordinary token becomes a negative; a token
                    // right before an EOS label, or the very last token, produces no instance.
                    if (!ti2.isEOSLabel()) {
                        List<Parser.TokenInfo> tiList = prepTrainingInstanceContext(iter, ti);
                        TrainingInstance trInst = new TrainingInstance(tiList, 0, ti.tokValue);
                        trInstanceList.add(trInst);
                    }
                }
            }
        }

        System.out.println("Number of trainingInstances BEFORE cleaning =" + trInstanceList.size());
        cleanupTrainingData(trInstanceList);

        BufferedWriter out = null;
        // The input width for the header comes from the first instance, so the document must yield
        // at least one instance; every instance has the same width because lead and lag are fixed.
        TrainingInstance trInst = trInstanceList.get(0);
        int noInp = trInst.getNoInputs();

        System.out.println("Number of trainingInstances AFTER cleaning =" + trInstanceList.size());

        try {
            out = new BufferedWriter(new FileWriter(trFile));
            // Three header lines, then two lines per instance from toMLPTrainingInstance;
            // getNumberOfInstances relies on this layout, and noHid=3 and noOut=1 match the
            // network built in findSentenceBoundaries.
            out.write("noInp=" + noInp);
            out.newLine();
            out.write("noOut=1");
            out.newLine();
            out.write("noHid=3");
            out.newLine();

            Iterator<TrainingInstance> iter1 = trInstanceList.iterator();

            while (iter1.hasNext()) {
                TrainingInstance tri = iter1.next();
                out.write(tri.toMLPTrainingInstance());
                out.newLine();
            }
        } finally {
            FileUtils.close(out);
        }
    }

    /**
     * Removes duplicate training instances labelled 0; instances with any
     * other label are always kept.
     * 
     * @param trInstanceList
     */
    protected void cleanupTrainingData(List<TrainingInstance> trInstanceList) {
        Map<TrainingInstance, TrainingInstance> map =
                new HashMap<TrainingInstance, TrainingInstance>();
        Iterator<TrainingInstance> iter = trInstanceList.iterator();
        
        while (iter.hasNext()) {
            TrainingInstance trInst = iter.next();

            // The map finds earlier equal instances through equals and hashCode, which compare
            // label and features but not the token text; a repeated label 0 instance is removed
            // through the iterator, while label 1 instances are reinserted and kept.
            if ((map.get(trInst) == null) || (trInst.getLabel() != 0))
                map.put(trInst, trInst);
            else
                iter.remove();
        }
    }

    /**
     *
     * @param iter
     * @param ti
     * @return Returns the <tt>lag</tt> tokens before and the <tt>lead</tt>
     *         tokens after the iterator position, skipping EOS labels and
     *         padded with empty tokens; the iterator position is restored
     */
    private List<Parser.TokenInfo> prepTrainingInstanceContext(
            ListIterator<Parser.TokenInfo> iter, Parser.TokenInfo ti) {
        List<Parser.TokenInfo> tiList = new ArrayList<Parser.TokenInfo>();
        int prevCount = 0;

        // Walk backwards, stepping over EOS labels; prevCount counts every previous() call, labels
        // included, so the exact position can be restored afterwards.
        for (int i = 0; i < lag; i++) {
            if (iter.hasPrevious() == false)
                break;

            Parser.TokenInfo pti = iter.previous();
            prevCount++;

            // get rid of EOS Labels
            while ((pti.isEOSLabel() == true) && (iter.hasPrevious() == true)) {
                pti = iter.previous();
                prevCount++;
            }            

            // Reaching an EOS label with nothing before it ends the back window early.
            if (!pti.isEOSLabel())
                tiList.add(pti);
            else
                break;
        }

        // Padding is appended before the reverse, so it lands at the front; e.g. with lag 3 at the
        // second token, the window collects [t2, t1, empty] and becomes [empty, t1, t2].
        if (tiList.size() < lag) {
            int diff = lag - tiList.size();
            for (int i = 0; i < diff; i++) {
               tiList.add(new Parser.TokenInfo(null, -1));
            }
        }

        // Example with tokens A B EOS C and the iterator after C, lag 3: steps return C, EOS, B,
        // A, giving [C, B, A], reversed to [A, B, C]; prevCount is 4, so four next() calls restore
        // the position.
        Collections.reverse(tiList);
        for (int i = 0; i < prevCount; i++) {
            iter.next();
        }
     
        // leading window
        int nextCount = 0;
        int leadCount = 0;
        // Forward window with the same skipping rule; each pass adds at most one token and padding
        // fills the rest, so the result always has exactly lag + lead entries.
        for (int i = 0; i < lead; i++) {
            if (iter.hasNext() == false)
                break;

            Parser.TokenInfo nti = iter.next();
            nextCount++;

            // get rid of EOS Labels
            while ((nti.isEOSLabel() == true) && (iter.hasNext() == true)) {
                nti = iter.next();
                nextCount++;
            }            

            if (!nti.isEOSLabel()) {
                tiList.add(nti);
                leadCount++;
            } else
                break;
        }

        // need to make even next list of token info size
        if (leadCount < lead) {
            for (int i = 0; i < lead - leadCount; i++)
                tiList.add(new Parser.TokenInfo(null, -1));
        }

        // reset iterator
        for (int i = 0; i < nextCount; i++) {
            // Stepping back nextCount times, EOS labels included, returns the iterator to where
            // the caller left it.
            iter.previous();
        }

        return tiList;
    }

    public static int getNumberOfInstances(String mlpDataFile) throws IOException {
        BufferedReader in = null;

        try {
            in = new BufferedReader(new FileReader(mlpDataFile));
            int count = 0;

            while (in.readLine() != null) {
                count++;
            }

            // The integer division happens before Math.floor, so a 13-line file gives (10 / 2) + 1
            // = 6.
            int nl = (int) (Math.floor((count - 3) / 2) + 1);
            return nl;
        } finally {
            FileUtils.close(in);
        }
    }

    public void trainMLP(String trainFile, String weightFile) throws MLPException, IOException {
        // mlp with a teaching file
        MLPConfig mlpConfig = new MLPConfig();
        // Fixed learning rate of 0.1 with adaptation off; training stops at 5000 epochs or at an
        // MSE of 0.01.
        mlpConfig.setAdaptive(false);
        mlpConfig.setLearningRate(0.1);
        mlpConfig.setMaxEpochs(5000);
        mlpConfig.setStoppingMSE(0.01);
        MLP mlp = new MLP(trainFile, mlpConfig);

        // initialize and show weights
        mlp.initWeights();
        mlp.showWeights();

        // learning
        DataSeries dataSeries = new DataSeries();
        mlp.learn(1500, dataSeries);

        // simulate
        int numInst = getNumberOfInstances(trainFile);
        // The second Stats argument is the instance count derived from the teaching file's line
        // count.
        MLP.Stats stats = new MLP.Stats(0.5, numInst);
        mlp.simulate(false, stats);
        stats.showStats();

        // save the weights
        mlp.saveWeights(weightFile);
    }

    public String findSentenceBoundaries(List<TrainingInstance> testInstanceList, String weightFile,
            boolean showOutput) throws Exception {
        StringBuilder docBuffer = new StringBuilder(4096);
        // 147 inputs equal 21 features per token times seven context tokens, so the weights fit
        // only instances built with lead + lag = 7; 3 hidden units and 1 output match the header
        // written by prepareTrainingDataSet.
        MLP mlp = new MLP(147, 3, 1, 0.1);

        // load the weights
        mlp.readWeights(weightFile);

        StringBuilder buf = new StringBuilder();
        Iterator<TrainingInstance> iter = testInstanceList.iterator();

        while (iter.hasNext()) {
            TrainingInstance inst = iter.next();
            // extract the input vector and predict
            double[] vec = inst.toMLPVector();
            double[] out = mlp.predict(vec, false);
            
            // An output above 0.5 marks the token as a sentence end: the returned text gets a
            // newline after it, so each detected sentence forms one line, and buf, which only
            // feeds the console echo, is printed and restarted.
            if (out[0] > 0.5) {
                buf.append(inst.getTok());
                buf.append(" <EOS>");
                docBuffer.append(inst.getTok()).append("\n");

                if (showOutput) {
                    System.out.println(buf.toString());
                }

                buf = new StringBuilder();
            } else {
                buf.append(inst.getTok()).append(' ');
                docBuffer.append(inst.getTok()).append(' ');
            }
        }
        
        // Prints the tokens that follow the last detected boundary.
        if (showOutput && buf.length() > 0) {
            System.out.println(buf.toString());
        }

        return docBuffer.toString();
    }

    @Override
    public void train(String trainFile, String modelFile) throws Exception {
        trainMLP(trainFile, modelFile);
    }

    @Override
    public String findSentenceBoundaries(String content, String modelFile,
            boolean showOutput) throws Exception {

        List<TrainingInstance> testInstanceList = prepareTestingDataSet4Content(content);
        return findSentenceBoundaries(testInstanceList, modelFile, showOutput);
    }

    @Override
    public String findSentenceBoundariesStreaming(String content, String modelFile, boolean showOutput) throws Exception {
        throw new UnsupportedOperationException();
    }

}
