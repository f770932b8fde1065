/*
 * Checks that getStList gives each semantic type once, ordered by how many added entries carry it.
 * Pharmacologic Substance occurs twice, across two CUIs, and Organic Chemical once, so
 * Pharmacologic Substance comes first.
 */
package dorvefen.nlp.types;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The semantic types that the constituent managers give a phrase's features.
 */
public class PhraseSemTypeInfoTest {
	@Test
	public void stListHoldsEachTypeOnceTheMostFrequentFirst() {
		PhraseSemTypeInfo psti = new PhraseSemTypeInfo(0, 0, 0, "haloperidol", "haloperidol");
		psti.add(new UMLSSemanticTypeInfo("C0018546", "Organic Chemical", "Haloperidol"));
		psti.add(new UMLSSemanticTypeInfo("C0018546", "Pharmacologic Substance", "Haloperidol"));
		psti.add(new UMLSSemanticTypeInfo("C0700620", "Pharmacologic Substance", "Haldol"));
		List<String> types = new ArrayList<String>();
		for (UMLSSemanticTypeInfo st : psti.getStList(4)) {
			types.add(st.getSemType());
		}
		assertEquals("[Pharmacologic Substance, Organic Chemical]", types.toString());
	}
}
