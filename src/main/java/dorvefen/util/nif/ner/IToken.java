/*
 * Declares a token that takes numeric feature values by name.
 */
package dorvefen.util.nif.ner;

public interface IToken {
	void setFeatureValue(String fn, double v); 
}
