package dorvefen.nlp.common.rules;

import dorvefen.util.GenUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Runs the rules of a rules XML file (<code>&lt;rules&gt;&lt;rule .../&gt;...&lt;/rules&gt;</code>, see
 * {@link RegexFilterRule#fromXML}) over a text in file order; the first rule satisfied wins.
 */
public class RuleHandler {
	protected List<IFilterRule> rules = new ArrayList<IFilterRule>();
	protected IFilterRule lastSatisfiedRule;

	/**
	 * Every "rule" child becomes a RegexFilterRule, kept in file order.
	 */
	public RuleHandler(String rulesXmlFile) throws Exception {
		Element root = GenUtils.loadXML(rulesXmlFile);
		for (Object o : root.getChildren("rule")) {
			rules.add(RegexFilterRule.fromXML((Element) o));
		}
	}

	public boolean isSatisfied(String text, Map<String, Object> params) {
		// Reset first, so it is null after a call that no rule satisfied.
		lastSatisfiedRule = null;
		// The first rule satisfied wins; the rules after it are not run.
		for (IFilterRule rule : rules) {
			if (rule.isSatisfied(text, params)) {
				lastSatisfiedRule = rule;
				return true;
			}
		}
		return false;
	}

	/**
	 * The rule satisfied by the last isSatisfied call, or null.
	 */
	public IFilterRule getLastSatisfiedRule() {
		return lastSatisfiedRule;
	}
}
