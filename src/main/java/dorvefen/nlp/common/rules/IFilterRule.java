package dorvefen.nlp.common.rules;

import java.util.Map;

/**
 * A named test on a piece of text.
 */
public interface IFilterRule {
	/**
	 * RegexFilterRule compares this name with a forRule and with params "name".
	 */
	String getName();

	/**
	 * @param params facts from an earlier step the rule may be restricted by, or null
	 */
	boolean isSatisfied(String text, Map<String, Object> params);
}
