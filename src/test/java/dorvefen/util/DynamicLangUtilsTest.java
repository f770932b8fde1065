/*
 * Checks DynamicLangUtils.toMap on a brace-delimited key:value list and on a pair that has no
 * colon.
 */
package dorvefen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Test;

public class DynamicLangUtilsTest {

	@Test
	public void parsesQuotedAndBareKeysAndValues() throws Exception {
		// Quoted keys and values may hold spaces and colons, and bare numbers come back as
		// strings. The four pairs give three entries because n repeats.
		Map<String, String> map = DynamicLangUtils.toMap(
				"{'model:f' : 'a b:c', n:12, ratio: 0.75, n:13}");
		assertEquals(3, map.size());
		assertEquals("a b:c", map.get("model:f"));
		assertEquals("0.75", map.get("ratio"));
		// a later duplicate key wins
		assertEquals("13", map.get("n"));
	}

	@Test
	public void rejectsPairWithoutColon() throws Exception {
		try {
			DynamicLangUtils.toMap("{a 1}");
			fail("a pair without ':' must stop the parse");
		} catch (RuntimeException expected) {
			// Assertion failure
		}
	}
}
