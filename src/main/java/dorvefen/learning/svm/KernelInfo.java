/*
 * Holds a kernel type code, meant to be one of the three constants below, and kernel parameters
 * keyed by name; adding a parameter whose name is already present replaces the earlier one, and an
 * unknown name gives null.
 */
package dorvefen.learning.svm;

import java.util.HashMap;
import java.util.Map;

public class KernelInfo {
    private int type;
    private Map<String, KernelParam> kernelParamMap = new HashMap<String, KernelParam>(3);
    
    public final static int POLYNOMIAL = 1;
    public final static int RBF = 2;
    public final static int SIGMOID = 3;
    
    /**
     * Creates a new KernelInfo object.
     */
    public KernelInfo(int type) {
        this.type = type;
    }

    public void addKernelParam(KernelParam kp) {
        this.kernelParamMap.put(kp.getName(), kp);
    }
    
    public KernelParam getKernelParam(String name) {
        return kernelParamMap.get(name);
    }

    public int getType() {
        return type;
    }

}
