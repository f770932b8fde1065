package dorvefen.util.nif;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JournalSectionStatsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sectionTitlesInDocumentOrder() throws Exception {
		File f = ArticleXmlConditionerTest.putArticle(tmp.getRoot(), "NIF00000000000010", "S1", "article.xml");
		Set<String> uniq = new HashSet<String>();
		JournalSectionStats.ArticleInfo ai = new JournalSectionStats().extractSectionTitles(f, uniq);
		assertEquals("S1", ai.getPath());
		assertEquals(Arrays.asList("Introduction", "Materials and methods", "Immunohistochemistry"), ai.getSections());
		assertEquals(3, uniq.size());
	}
}
