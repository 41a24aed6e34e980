/*
 * Wraps an iterator so the next element can be looked at without consuming it. peek pulls one
 * element ahead into peekedElement and sets hasPeeked. next hands out that cached element before
 * asking the wrapped iterator again. The exhausted flag, set only by peek, stops all further reads
 * once the end was seen.
 */
package welroren.secsignersigg;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class PeekingIterator<E> implements Iterator<E> {

	private final Iterator<? extends E> iterator;
	private E peekedElement;
	private boolean hasPeeked;
	private boolean exhausted;

	public PeekingIterator( Iterator<? extends E> iterator ) {

		this.iterator = iterator;
	}

	@Override
	public boolean hasNext() {

		if (exhausted) {
			return false;
		}
		return hasPeeked || iterator.hasNext();
	}

	@Override
	public E next() {

		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		E result = hasPeeked ? peekedElement : iterator.next();
		peekedElement = null;
		hasPeeked = false;
		return result;
	}

	/**
	 * Returns the next element in the iteration, without advancing the iteration.
	 */
	public E peek() {

		fetchNext();
		// At the end this returns null, which cannot be told apart from a null element.
		return exhausted ? null : peekedElement;
	}

	@Override
	public void remove() {

		if (hasPeeked) {
			// After a peek the wrapped iterator has already moved past the element next would
			// return, so its remove would delete the wrong element.
			throw new IllegalStateException("Next element was peeked. Cannot remove from iterator.");
		}
		iterator.remove();
	}

	private final void fetchNext() {

		if (exhausted || hasPeeked ) {
			return;
		}
		if (iterator.hasNext()) {
			peekedElement = iterator.next();
			hasPeeked = true;
		} else {
			exhausted = true;
			peekedElement = null;
			hasPeeked = false;
		}
	}
}
