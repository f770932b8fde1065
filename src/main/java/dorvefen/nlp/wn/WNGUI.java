package dorvefen.nlp.wn;

/**
 * The WordNet browser window. Only its result view class is present: other views load their
 * icons (/images/...) relative to it.
 */
public class WNGUI {

	public static class ResultView {
	}
}
