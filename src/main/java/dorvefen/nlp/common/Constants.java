/*
 * Integer codes for animacy and grammatical number, with -1 meaning unknown.
 */
package dorvefen.nlp.common;

public interface Constants {

	int UNKNOWN = -1;
	
	int ANIMATE = 1;
	int NON_ANIMATE = 2;

	int PLURAL = 100;
	int SINGULAR = 101;

}
