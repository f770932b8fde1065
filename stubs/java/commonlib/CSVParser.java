// Stand-in for the maker's settings helper library commonlib, which no registry serves: only the members this project calls.
package commonlib;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a comma separated file (UTF-8) into rows of fields. A field may be enclosed in double
 * quotes; inside quotes commas and line breaks are part of the field and "" stands for one quote.
 * Blank lines are skipped.
 */
public class CSVParser {
	protected List<List<String>> rows = new ArrayList<List<String>>();

	public CSVParser() {
	}

	public void extractData(String csvFile) throws IOException {
		rows.clear();
		BufferedReader in = new BufferedReader(new InputStreamReader(
				new FileInputStream(csvFile), StandardCharsets.UTF_8));
		try {
			List<String> row = new ArrayList<String>();
			StringBuilder field = new StringBuilder();
			boolean inQuotes = false;
			String line;
			while ((line = in.readLine()) != null) {
				if (!inQuotes && line.trim().length() == 0) {
					continue;
				}
				int i = 0;
				while (i < line.length()) {
					char c = line.charAt(i);
					if (inQuotes) {
						if (c == '"') {
							if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
								field.append('"');
								i++;
							} else {
								inQuotes = false;
							}
						} else {
							field.append(c);
						}
					} else if (c == '"') {
						inQuotes = true;
					} else if (c == ',') {
						row.add(field.toString());
						field.setLength(0);
					} else {
						field.append(c);
					}
					i++;
				}
				if (inQuotes) {
					// the quoted field goes on in the next line
					field.append('\n');
				} else {
					row.add(field.toString());
					field.setLength(0);
					rows.add(row);
					row = new ArrayList<String>();
				}
			}
			if (inQuotes) {
				// unterminated quote at the end of the file: keep what was read
				field.setLength(field.length() - 1);
				row.add(field.toString());
				rows.add(row);
			}
		} finally {
			in.close();
		}
	}

	public List<List<String>> getRows() {
		return rows;
	}
}
