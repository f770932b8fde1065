package dorvefen.learning.svm;

import org.jdom.Element;

/**
 * This class is used for storing the A, B parameters of the sigmoid for converting SVM outputs to probability values
 */
public class SVMProbOutInfo {
    String classifierID;
    double A, B;

    public SVMProbOutInfo(String classifierID, double a, double b) {
        super();
        this.classifierID = classifierID;
        A = a;
        B = b;
    }

    public float calculateProbability(float svmOutValue) {
        // P = 1/(1+exp(A*f+B)). With A=-1, B=0 and f=0, the probability is 0.5. A negative A makes
        // the probability rise with the SVM output.
        double prob = 1 / (1 + Math.exp(svmOutValue * A + B));
        return (float) prob;
    }

    public Element toXML() {
        Element e = new Element("sigmoid");
        e.setAttribute("id", classifierID);
        e.setAttribute("A", String.valueOf(A));
        e.setAttribute("B", String.valueOf(B));
        return e;
    }

    /**
     * This reads back the attributes written by toXML. A missing A or B attribute makes
     * parseDouble throw.
     */
    public static SVMProbOutInfo fromXML(Element e) {
        String classifierID = e.getAttributeValue("id");
        double A = Double.parseDouble(e.getAttributeValue("A"));
        double B = Double.parseDouble(e.getAttributeValue("B"));
        return new SVMProbOutInfo(classifierID, A, B);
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

    public String getClassifierID() {
        return classifierID;
    }
}
