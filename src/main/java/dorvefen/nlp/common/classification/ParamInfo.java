/*
 * Holds a parameter set: C, a cost factor, gamma and a kernel type code from the three constants,
 * plus an F1 value set separately. Each constructor fixes the kernel: the three-double form picks
 * RBF, the two-double form polynomial, the others take it as given. Fields a constructor does not
 * set stay 0.
 */
package dorvefen.nlp.common.classification;

public class ParamInfo {
   double C;
   double costFactor;
   double F1;
   double gamma;
   int kernelType;
   
   public static final int POLYNOMIAL_KERNEL = 1;
   public static final int RBF_KERNEL = 2;
   public static final int LINEAR_KERNEL = 3;
   
   /**
    * Only the kernel code is set; C, costFactor, gamma and F1 all stay 0.0.
    */
   public ParamInfo(int kernelType) {
	   this.kernelType = kernelType;
   }
   
   public ParamInfo(double c, double costFactor, double gamma) {
      C = c;
      this.costFactor = costFactor;
      this.gamma = gamma;
      this.kernelType = ParamInfo.RBF_KERNEL;
   }
   
   public ParamInfo(double c, double costFactor) {
	   C = c;
	   this.costFactor = costFactor;
	   kernelType = ParamInfo.POLYNOMIAL_KERNEL;
   }
   
   public ParamInfo(double c, double costFactor, int kernelType) {
	   C = c;
	   this.costFactor = costFactor;
	   this.kernelType = kernelType;
   }

   public double getC() {
      return C;
   }

   public double getCostFactor() {
      return costFactor;
   }

   public double getF1() {
      return F1;
   }

   public void setF1(double f1) {
      F1 = f1;
   }

   public double getGamma() {
      return gamma;
   }
   
   public int getKernelType() {
	   return this.kernelType;
   }

   public void setC(double c) {
      C = c;
   }

   public void setCostFactor(double costFactor) {
      this.costFactor = costFactor;
   }

   public void setGamma(double gamma) {
      this.gamma = gamma;
   }
   
   
}
