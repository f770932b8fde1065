package dorvefen.nlp.common.rules;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

/**
 * A rule that is satisfied when its regular expression is found in the text. It may be limited to
 * what an earlier rule found: with forRule set it applies only when params "name" is that rule
 * name, and when params holds a "start" offset, a match counts only if its span covers that offset. The
 * span is group 1 if the pattern has a group, else the whole match; the last one found is kept.
 */
public class RegexFilterRule implements IFilterRule {
	protected String name;
	protected Pattern pattern;
	protected String forRule;
	/**
	 * Both are -1 when there is no match. They are reset by every isSatisfied call, so they
	 * describe only the last one.
	 */
	protected int matchStart = -1;
	protected int matchEnd = -1;

	public RegexFilterRule(String name, String regex, String forRule) {
		this.name = name;
		this.pattern = Pattern.compile(regex);
		this.forRule = forRule;
	}

	/**
	 * Reads <code>&lt;rule name="..." regex="..." forRule="..."/&gt;</code>; forRule is optional.
	 */
	public static RegexFilterRule fromXML(Element el) {
		return new RegexFilterRule(el.getAttributeValue("name"), el.getAttributeValue("regex"),
				el.getAttributeValue("forRule"));
	}

	public boolean isSatisfied(String text, Map<String, Object> params) {
		matchStart = -1;
		matchEnd = -1;
		// A rule bound to another rule fails at once, without matching, when params is null or
		// names a different rule.
		if (forRule != null && (params == null || !forRule.equals(params.get("name")))) {
			return false;
		}
		// "start", when present, must be an Integer, or the cast throws ClassCastException.
		Integer start = params != null ? (Integer) params.get("start") : null;
		Matcher m = pattern.matcher(text);
		// The first match whose span covers start is used; matches after it are not looked at.
		while (m.find()) {
			// Group 1 is used only when it exists and took part in the match. Example: with "of
			// (\\w+)" on "out of time" and start 7, the span is group 1, 7 to 11.
			int group = m.groupCount() > 0 && m.group(1) != null ? 1 : 0;
			// The span is half-open, so a start equal to its end does not count.
			if (start == null || (m.start(group) <= start && start < m.end(group))) {
				matchStart = m.start(group);
				matchEnd = m.end(group);
				return true;
			}
		}
		return false;
	}

	public String getName() {
		return name;
	}

	public int getMatchStart() {
		return matchStart;
	}

	public int getMatchEnd() {
		return matchEnd;
	}

	@Override
	public String toString() {
		return "RegexFilterRule::[name=" + name + ",regex=" + pattern.pattern()
				+ (forRule != null ? ",forRule=" + forRule : "") + "]";
	}
}
