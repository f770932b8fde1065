/*
 * Checks that RankOrderComparison writes one CSV line per rank, pairing the base and reranked
 * entries of that rank.
 */
package dorvefen.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class RankOrderComparisonTest {

	@Test
	public void writesRanksInOrderAsCSV() throws Exception {
		RankOrderComparison roc = new RankOrderComparison();
		// Ranks are added out of order, but the file lists them by ascending rank, with quoted
		// names and the score last.
		roc.addBaseRankInfo(2, "second");
		roc.addBaseRankInfo(1, "first");
		roc.addRerankedRankInfo(1, "alpha", 0.5f);
		roc.addRerankedRankInfo(2, "beta", 1.25f);
		File csv = File.createTempFile("roc", ".csv");
		csv.deleteOnExit();
		roc.writeCSVFile(csv.getAbsolutePath());
		List<String> lines = Files.readAllLines(csv.toPath());
		assertEquals(2, lines.size());
		assertEquals("1,\"first\",vs.,\"alpha\",0.5", lines.get(0));
		assertEquals("2,\"second\",vs.,\"beta\",1.25", lines.get(1));
	}
}
