/*
 * Declares a factory that turns a token string into an IToken.
 */
package dorvefen.util.nif.ner;

public interface ITokenFactory {
	IToken createToken(String token);
}
