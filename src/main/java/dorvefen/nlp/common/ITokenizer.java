/*
 * Declares one operation: turn a line of text into token information records.
 */
package dorvefen.nlp.common;

import dorvefen.nlp.util.StringUtils;

import java.util.List;

/**
 * Tokenizer interface
 */
public interface ITokenizer {
    
    public List<StringUtils.TokenInfo> tokenize(String line);
}
