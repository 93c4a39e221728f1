package rs.garvilio.apr.nexu.util;

import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Walks the wizard's steps: previous() gives the step before the one next() or previous() last
 * gave, not that step again as a plain ListIterator would.
 */
public class WizardIterator<T> {

	private ListIterator<T> iterator;

	public WizardIterator(ListIterator<T> iterator) {
		this.iterator = iterator;
	}

	public boolean hasNext() {
		return iterator.hasNext();
	}

	public T next() {
		return iterator.next();
	}

	/**
	 * Throws NoSuchElementException, and stays where it is, when the current step is the first
	 * or none was given yet.
	 */
	public T previous() {
		// The cursor always sits just after the current step, so the one before it is two back.
		if (iterator.previousIndex() < 1) {
			throw new NoSuchElementException("No step before the current one");
		}
		// With steps A B C after next() gave B, the cursor is at 2; two previous() calls reach A,
		// and next() returns A again, leaving the cursor at 1 just after A, the new current step.
		iterator.previous();
		T previous = iterator.previous();
		iterator.next();
		return previous;
	}
}
