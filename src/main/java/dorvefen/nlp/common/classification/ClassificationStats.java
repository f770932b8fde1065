package dorvefen.nlp.common.classification;

/**
 * Helps to compute the standard classificatin metrics.
 *
 */
public class ClassificationStats
{
	public int getGsCount()
	{
		return gsCount;
	}

	public int getCorrectCount()
	{
		return correctCount;
	}

	public void incrCorrectCount()
	{
		++correctCount;
	}

	/**
	 * The sum should be counted in as NEG for all GS
	 * docs/records where there are extraneous classes predicted...
	 */
	public int getIncorrectCount()
	{
		return incorrectCount;
	}

	public void incrIncorrectCount()
	{
		++incorrectCount;
	}

	public int getFpCount()
	{
		return fpCount;
	}

	public void incrFpCount()
	{
		++fpCount;
	}

	public int getFnCount()
	{
		return fnCount;
	}

	public void incrFnCount()
	{
		++fnCount;
	}

	/**
	 * Precission.
	 */
	public double getP()
	{
		// A negative value marks the result as not yet computed; later counter changes do not
		// reset the cached value.
		if(P < 0.){
			// Zero correct and zero false positives gives 0/0, which is NaN.
			P = 100.*(double) correctCount/(correctCount+fpCount);
		}
		return P;
	}

	/**
	 * Recall.
	 */
	public double getR()
	{
		if(R < 0.){
			R = 100.*(double) correctCount/(correctCount+fnCount);
		}
		return R;
	}

	/**
	 * Returns the F1-measure as a percentage.
	 */
	public double getF1()
	{
		if(F1 < 0.){
			double p = getP();
			double r = getR();
			// Example: P=80 and R=60 give F1 = 2*80*60/140, about 68.6.
			F1 =  2.*p*r/(p+r);
		}
		return F1;
	}

	/**
	 * The number of true positives in the gold.
	 */
	int gsCount;

	/**
	 * The number of true positives in the predicted.
	 */
	int correctCount;

	/**
	 * The number of gs predictions not in predicted.
	 */
	int incorrectCount;

	/**
	 * The number of incorrect predictions in the predicted.
	 * From there incorrectCount - fpCount is the number of
	 * predictions for which there was no GS.
	 */
	int fpCount;

	/**
	 * The number of gs predictions not in predicted.
	 */
	int fnCount;

	public void setGsCount(int gsCount)
	{
		this.gsCount = gsCount;
	}

	public void setCorrectCount(int correctCount)
	{
		this.correctCount = correctCount;
	}

	public void setIncorrectCount(int incorrectCount)
	{
		this.incorrectCount = incorrectCount;
	}

	public void setFpCount(int fpCount)
	{
		this.fpCount = fpCount;
	}

	public void setFnCount(int fnCount)
	{
		this.fnCount = fnCount;
	}

	/**
	 * Precision.
	 */
	double P = -1.;

	/**
	 * Recall.
	 */
	double R = -1.;

	/**
	 * The F1-measure.
	 */
	double F1 = -1.;
}
