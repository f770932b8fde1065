/*
 * Holds statistics from one SVM training run. Fixed fields cover the error estimate, recall,
 * precision, C, cost factor, leave-one-out estimate and support-vector count. A name-value map
 * holds anything else parsed from the learner output. SVMStructHMMWrapper sets numSV and puts
 * longestDiffVecNorm and globalSlack into the map.
 */
package dorvefen.learning.svm;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects statistics from the output of SVM training runs.
 */
public class TrainingStats {

  // special properties
  double estErr;
  double recall;
  double precision;
  double c; // trade-off parameter C
  /**
   * Defaults to 1.0 and is printed as J by toString.
   */
  double costFactor = 1.0;
  double looEst; //estimated leave-one-out error
  int numSV; //number of support vectors

  /**
   * Name-value pair map for additional properties extracted from the learner output
   */
  Map<String, Object> map = new HashMap<String, Object>();

  public TrainingStats() {
  }

  /**
   * Sets only the three given values; the rest keep their defaults.
   */
  public TrainingStats(double estErr, double recall, double precision) {
    this.estErr = estErr;
    this.recall = recall;
    this.precision = precision;
  }

  public double getC() {
    return c;
  }

  public void setC(double c) {
    this.c = c;
  }

  public double getCostFactor() {
    return costFactor;
  }

  public void setCostFactor(double costFactor) {
    this.costFactor = costFactor;
  }

  public double getEstErr() {
    return estErr;
  }

  public void setEstErr(double estErr) {
    this.estErr = estErr;
  }

  public double getPrecision() {
    return precision;
  }

  public void setPrecision(double precision) {
    this.precision = precision;
  }

  public double getRecall() {
    return recall;
  }

  public void setRecall(double recall) {
    this.recall = recall;
  }

  /**
   * A later put with the same name replaces the earlier value.
   */
  public void put(String name, Object value) {
    map.put(name, value);
  }

  public Object get(String name) {
    return map.get(name);
  }

  /**
   * Leaves out looEst, numSV and the map entries.
   */
  public String toString() {
    StringBuilder buf = new StringBuilder(128);
    buf.append("TrainingStats::[");
    buf.append("estErr=").append(estErr);
    buf.append(",recall=").append(recall);
    buf.append(",precision=").append(precision);
    buf.append(",C=").append(c);
    buf.append(",J=").append(costFactor);
    buf.append(']');
    return buf.toString();
  }

  public double getLooEst() {
	return looEst;
  }
 
  public int getNumSV() {
	return numSV;
  }

  public void setLooEst(double looEst) {
	this.looEst = looEst;
  }

  public void setNumSV(int numSV) {
	this.numSV = numSV;
  }
 
  public Map<String, Object> getMap() {
	return map;
  }

}
