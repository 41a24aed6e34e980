package welroren.secsignersigg;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator that can show its next element without moving on: {@link #peek()} returns what
 * {@link #next()} will return, or {@code null} at the end.
 */
public class LookAheadIterator<T> implements Iterator<T> {

	private final Iterator<T> source;
	private T nextElement;
	private boolean hasNextElement;

	public LookAheadIterator(Iterator<T> source) {
		this.source = source;
		// Reads the first element now, so the source is always one element ahead of what next()
		// has returned.
		advance();
	}

	private void advance() {
		hasNextElement = source.hasNext();
		nextElement = hasNextElement ? source.next() : null;
	}

	@Override
	public boolean hasNext() {
		return hasNextElement;
	}

	@Override
	public T next() {
		if (!hasNextElement) {
			throw new NoSuchElementException();
		}
		// The value is saved before advance() overwrites nextElement with the element after it.
		T current = nextElement;
		advance();
		return current;
	}

	/**
	 * @return the element the next call of {@link #next()} returns, or {@code null} at the end
	 */
	public T peek() {
		// A null element in the source also gives null here, so only hasNext() tells that apart
		// from the end.
		return nextElement;
	}
}
