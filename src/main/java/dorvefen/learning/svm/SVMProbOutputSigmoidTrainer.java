package dorvefen.learning.svm;

import dorvefen.nlp.common.classification.IClassifier;

import gnu.trove.TByteArrayList;
import gnu.trove.TDoubleArrayList;
import gnu.trove.TFloatArrayList;
import gnu.trove.TIntFloatHashMap;
import gnu.trove.TIntIntHashMap;
import gnu.trove.TIntIntIterator;

import java.util.Map;

/**
 * Trainer class for finding the values of two parameters A and B of a sigmoid
 * function P(f) = 1/(1+exp(A*f+B)) where f is the output value of an SVM
 * (Platt's method for probabilistic SVM outputs).
 */
public class SVMProbOutputSigmoidTrainer {
    private double A;
    private double B;

    /**
     * @param test2PredictionFileMap the mapping between test SVM input files and SVM prediction files
     * @param classifier classifier which provides target ids as specified by a test SVM input file
     * @throws Exception if an error is encountered
     */
    public void train(Map<String, String> test2PredictionFileMap, IClassifier classifier) 
            throws Exception {
        TFloatArrayList svmOutList = new TFloatArrayList();
        TByteArrayList targetList = new TByteArrayList();
        for (Map.Entry<String, String> entry : test2PredictionFileMap.entrySet()) {
            String testFile = entry.getKey();
            String predFile = entry.getValue();
            TIntFloatHashMap id2OutMap = SVMLightWrapper.loadInstanceIdS2VMOutputs(testFile, predFile);
            TIntIntHashMap id2TargetMap = classifier.prepInstanceId2TargetLabelMap(testFile);
            TIntIntIterator it = id2TargetMap.iterator();
            while (it.hasNext()) {
                it.advance();
                int instanceID = it.key();
                int target = it.value();
                // If a labeled instance has no prediction, get returns 0, so it enters training as
                // an output of 0 instead of being skipped. Labels are narrowed to a byte, and only
                // their sign is used later.
                float svmOut = id2OutMap.get(instanceID);
                svmOutList.add(svmOut);
                targetList.add((byte)target);
            }
        }
        train(svmOutList, targetList);
    }
        
    /**
     * @param svmOutList the SVM output values for the data
     * @param targetList the actual class for the SVM output values
     */
    public void train(TFloatArrayList svmOutList, TByteArrayList targetList) {
        double lambda = 1e-3;
        double oldErr = 1e+300;

        // current point probability estimates and total error
        int numPositive = 0;
        for(int i=0; i < targetList.size(); i++) {
            if (targetList.get(i) > 0) ++numPositive;
        }
        // Any target greater than 0 counts as positive, so both 0 and -1 count as negative.
        double prior1 = numPositive;
        double prior0 = targetList.size()-numPositive;
        this.A = 0;
        // The starting point is A=0 with B set from the class priors. With 3 positives and 7
        // negatives, B = ln(8/4) ≈ 0.69, so p = 1/(1+2) = 1/3, which equals the initial pp of
        // (3+1)/(10+2).
        this.B = Math.log((prior0 + 1.0) / (prior1 + 1.0));
        // These are regularized targets instead of 1 and 0, which keeps the fit from collapsing to
        // an infinite slope. With 3 positives and 7 negatives they are 4/5 and 1/9.
        double hiTarget = (prior1 + 1.0) / (prior1 + 2.0);
        double loTarget = 1 / (prior0 + 2.0);
        TDoubleArrayList pp = new TDoubleArrayList(targetList.size());

        double prob = (prior1 + 1.0) / (prior0 + prior1 + 2.0);
        for(int i=0;i < targetList.size();i++) {
            pp.add(prob);
        }

        // Levenberg-Marquardt implementation
        final int maxiter=100;
        int count = 0;
        for(int it=0;it < maxiter;it++) {
            // Update gradient and Hessian
            double a = 0d;
            double b = 0d;
            double c = 0d;
            double d = 0d;
            double e = 0d;
            // The sums a, b and c form the Hessian, and d and e form the gradient of the
            // cross-entropy with respect to A and B. With an empty input all of them are 0, and
            // training stops at the starting point.
            for(int   i=0;i < targetList.size();i++) {
                double t = targetList.get(i)>0?hiTarget:loTarget;
                double d1 = pp.get(i)-t;
                double d2 = pp.get(i)*(1-pp.get(i));
                a += svmOutList.get(i)*svmOutList.get(i)*d2;
                b += d2; 
                c += svmOutList.get(i)*d2;
                d += svmOutList.get(i)*d1;
                e += d1;
            }
            if (Math.abs(d) < 1e-9 && Math.abs(e) < 1e-9) {
                break;
            }
            double oldA = this.A;
            double oldB = this.B;
            double err= 0f;
            // Loop until goes downhill. if not, 
            // increase lambda and repeat.
            while (true) {
                // check if 2x2 matrix is singular
                double det = (a+lambda)*(b+lambda)-c*c;
                if (det == 0) {
                    lambda *= 10;
                    continue;
                }
                this.A = oldA + ((b+lambda)*d-c*e)/det;
                this.B = oldB + ((a+lambda)*e-c*d)/det;
                // Now, compute the goodness-of-fit
                err = 0;
                for(int i = 0; i < targetList.size(); i++) {
                    // This overwrites pp in place, so after a rejected step the next iteration's
                    // sums use the probabilities of the rejected trial point.
                    double p = 1.0 /(1.0 + Math.exp(svmOutList.get(i)*this.A+this.B));
                    pp.set(i, p);
                
                    // At this step, make sure log(0) returns -200
                    double t = targetList.get(i)>0?hiTarget:loTarget;
                    // An exact 0 or 1 would make log() infinite, so -200 stands in for log(0).
                    if (p==0) {
                        err -= t*-200;
                    }
                    else if (p ==1) {
                        err -= (1-t)*-200;
                    } else {
                        err -= t*Math.log(p)+(1-t)*Math.log(1-p);
                    }
                }
                // The step is accepted if the error falls or rises by no more than a relative
                // 1e-7. Lambda then shrinks toward a Newton step.
                if (err < oldErr*(1+1e-7)) {
                    lambda *= .1;
                    break;
                }
                // error did not decrease: increase lambda and try again
                lambda *= 10;
                // Once lambda reaches 1e6, the last trial step is kept even though the error did
                // not fall.
                if (lambda >= 1e6) {
                    break;
                } // give up on this step
            }
        
            double diff= err-oldErr;
            double scale = 0.5*(err+oldErr+1);
            // This counts consecutive iterations whose relative change is tiny. Three in a row end
            // the loop, and otherwise it stops after 100 iterations.
            if (diff > -1e-3*scale && diff < 1e-7*scale){
                ++count;
            }  else {
                count=0;
            }
            oldErr = err;
            if (count==3) {
                break;
            }
        }
    }

    /**
     * @return the parameter A for the sigmoid function
     */
    public double getA() {
        return A;
    }

    /**
     * @return the parameter B for the sigmoid function
     */
    public double getB() {
        return B;
    }
}
