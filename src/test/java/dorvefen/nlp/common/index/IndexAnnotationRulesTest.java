/*
 * Pins two rules of the index annotation classes. NEInfo equality and hash code use type and span
 * but not the fourth, status argument, so machine-tagged and gold entities collapse in sets.
 * orderSlots sorts a frame's slots by start offset read as a number.
 */
package dorvefen.nlp.common.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class IndexAnnotationRulesTest {

	/**
	 * NE de-duplication (sets and maps of NEInfo) counts type and span, not status.
	 */
	@Test
	public void neInfoEqualityIsTypeAndSpan() {
		NEInfo gold = new NEInfo("drug", "18", "29", "done");
		NEInfo tagged = new NEInfo("drug", "18", "29", "machine");
		assertTrue(gold.equals(tagged));
		assertEquals(gold.hashCode(), tagged.hashCode());
		assertFalse(gold.equals(new NEInfo("protein", "18", "29", "done")));
		assertFalse(gold.equals(new NEInfo("drug", "18", "30", "done")));
		// The copy constructor gives an equal NEInfo, so the set keeps 1.
		Set<NEInfo> seen = new HashSet<NEInfo>(Arrays.asList(gold, new NEInfo(gold)));
		assertEquals(1, seen.size());
		assertTrue(seen.contains(tagged));
	}

	/**
	 * Base frame slots are ordered by the numeric start offset.
	 */
	@Test
	public void baseSlotsOrderByNumericStart() {
		BaseIEFrameInfo frame = new BaseIEFrameInfo("antibody");
		frame.addSlot(new BaseSlotInfo("vendor", "10", "15", "machine"));
		frame.addSlot(new BaseSlotInfo("antibody", "9", "12", "machine", "9", "10"));
		frame.addSlot(new BaseSlotInfo("target", "2", "8", "machine"));
		// As strings the starts sort "10", "2", "9"; as numbers 2, 9, 10, giving target, antibody,
		// vendor.
		frame.orderSlots();
		assertEquals("target,antibody,vendor", frame.getSlots().get(0).type + "," + frame.getSlots().get(1).type
				+ "," + frame.getSlots().get(2).type);
		// The six-argument slot keeps its splitStart of "9" through toXML and fromXML.
		assertEquals("9", BaseSlotInfo.fromXML(frame.getSlots().get(1).toXML()).splitStart);
	}
}
