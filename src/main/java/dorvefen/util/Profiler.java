package dorvefen.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named stopwatch sections: the time between start(section) and stop(section) is added up for
 * each section, and showStats() reports the totals.
 */
public class Profiler {
	protected String name;
	/**
	 * Linked map: sections are reported in the order they were first started.
	 */
	protected Map<String, Section> sectionMap = new LinkedHashMap<String, Section>();

	public Profiler(String name) {
		this.name = name;
	}

	public void start(String section) {
		Section s = sectionMap.get(section);
		if (s == null) {
			s = new Section();
			sectionMap.put(section, s);
		}
		// A second start before stop restarts the clock and drops the earlier interval.
		s.startTime = System.nanoTime();
	}

	/**
	 * Adds the time since the matching start; a stop without a start is ignored.
	 */
	public void stop(String section) {
		Section s = sectionMap.get(section);
		if (s == null || s.startTime < 0)
			return;
		s.total += System.nanoTime() - s.startTime;
		s.count++;
		// -1 marks the section as not running, so a repeated stop adds nothing.
		s.startTime = -1;
	}

	public String showStats() {
		StringBuilder buf = new StringBuilder();
		buf.append("Profiler ").append(name).append(":\n");
		for (Map.Entry<String, Section> entry : sectionMap.entrySet()) {
			Section s = entry.getValue();
			buf.append("  ").append(entry.getKey()).append(": ");
			// Totals are nanoseconds; integer division truncates, so 1.9 ms shows as 1 ms.
			buf.append(s.total / 1000000L).append(" ms in ").append(s.count).append(" call(s)\n");
		}
		return buf.toString();
	}

	static class Section {
		long startTime = -1;
		long total = 0;
		int count = 0;
	}
}
