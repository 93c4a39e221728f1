/*
 * Checks that WizardIterator's previous gives the step before the current one: it throws
 * NoSuchElementException before any step and on the first step, and after c it returns b, then a.
 */
package rs.garvilio.apr.nexu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

import rs.garvilio.apr.nexu.util.WizardIterator;

/**
 * Wizard stepping: back from a step runs the step before it.
 */
class WizardIteratorTest {

	@Test
	void previousGivesTheStepBeforeTheCurrentOne() {
		WizardIterator<String> steps = new WizardIterator<>(Arrays.asList("a", "b", "c").listIterator());
		assertThrows(NoSuchElementException.class, steps::previous);
		assertEquals("a", steps.next());
		assertThrows(NoSuchElementException.class, steps::previous);
		assertEquals("b", steps.next());
		assertEquals("c", steps.next());
		// A plain ListIterator would return c here, the element just passed.
		assertEquals("b", steps.previous());
		assertEquals("a", steps.previous());
		assertEquals("b", steps.next());
	}
}
