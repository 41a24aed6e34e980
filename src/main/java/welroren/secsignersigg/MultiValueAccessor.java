/*
 * Bundles key-based access where reads return V and writes take U, plus a supplier of collections
 * of V. The constructor rejects any null function, and each call only delegates to the matching
 * function.
 */
package welroren.secsignersigg;

import java.util.Collection;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class MultiValueAccessor<U, V> {

	final Function<String, V> reader;

	final BiConsumer<String, U> writer;

	/**
	 * newCollection returns whatever this supplier yields.
	 */
	final Supplier<? extends Collection<V>> collectionFactory;

	public MultiValueAccessor(final Function<String, V> reader, final BiConsumer<String, U> writer,
			final Supplier<? extends Collection<V>> collectionFactory) {
		this.reader = Objects.requireNonNull(reader);
		this.writer = Objects.requireNonNull(writer);
		this.collectionFactory = Objects.requireNonNull(collectionFactory);
	}

	public V read(final String key) {
		return reader.apply(key);
	}

	public void write(final String key, final U value) {
		writer.accept(key, value);
	}

	public Collection<V> newCollection() {
		return collectionFactory.get();
	}

}
