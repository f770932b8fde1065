package dorvefen.util.cinergi.ner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The keyword categories the cinergi pipe turns into IS<CATEGORY> features, on an IOB line as the
 * pipe gets it: the longest lexicon phrase wins ("Valles caldera" over "caldera"), case is ignored,
 * and a term that is not the word at the index gets no category.
 */
public class NIFAnnotationManagerTest {
	@Test
	public void longestPhraseGivesEachTokenItsCategory() {
		NIFAnnotationManager nam = new NIFAnnotationManager();
		nam.annotateEntitiesInSentence("the|O:{DT,NPC} Valles|B-LOCATION:{NNP,NPC} caldera|I-LOCATION:{NN,NPC} "
				+ "and|O:{CC} the|O:{DT,NPC} CALDERA|O:{NN,NPC} rim|O:{NN,NPC}");
		assertNull(nam.findCategoryForToken("the", 0));
		assertEquals("location", nam.findCategoryForToken("Valles", 1));
		assertEquals("location", nam.findCategoryForToken("caldera", 2));
		assertEquals("theme", nam.findCategoryForToken("caldera", 5));
		assertNull(nam.findCategoryForToken("rim", 5));
	}
}
