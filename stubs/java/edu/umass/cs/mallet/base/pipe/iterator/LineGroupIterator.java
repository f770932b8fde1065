// Stand-in for the old MALLET 0.4 API (edu.umass.cs.mallet.base), which no registry serves: the called members. Written here, not handed on:
// cc.mallet 2.0.8's LineGroupIterator repeats its last group forever when the boundary pattern matches every line.
package edu.umass.cs.mallet.base.pipe.iterator;

import edu.umass.cs.mallet.base.types.Instance;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

/**
 * Yields one instance per group of lines. A line matching the boundary pattern ends its group and
 * belongs to it unless skipBoundary is set; a pattern matching every line gives one instance per
 * line. The data is the group's lines joined by '\n'; names are "linegroup0", "linegroup1", ...
 */
public class LineGroupIterator implements Iterator<Instance> {

	protected BufferedReader reader;
	protected Pattern lineBoundaryRegex;
	protected boolean skipBoundary;
	protected String nextGroup;
	protected int groupIndex = 0;

	public LineGroupIterator(Reader input, Pattern lineBoundaryRegex, boolean skipBoundary) {
		this.reader = new BufferedReader(input);
		this.lineBoundaryRegex = lineBoundaryRegex;
		this.skipBoundary = skipBoundary;
		nextGroup = readGroup();
	}

	protected String readGroup() {
		List<String> lines = new ArrayList<>();
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (lineBoundaryRegex.matcher(line).matches()) {
					if (!skipBoundary) lines.add(line);
					if (!lines.isEmpty()) break;
				} else {
					lines.add(line);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return lines.isEmpty() ? null : String.join("\n", lines);
	}

	public boolean hasNext() {
		return nextGroup != null;
	}

	public Instance next() {
		if (nextGroup == null) throw new NoSuchElementException();
		Instance carrier = new Instance(nextGroup, null, "linegroup" + groupIndex++, null);
		nextGroup = readGroup();
		return carrier;
	}
}
