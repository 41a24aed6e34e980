/*
 * Pairs a key-based reader and writer for one value type. Both must be non-null, and read and
 * write only delegate to them.
 */
package welroren.secsignersigg;

import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class ValueAccessor<V> {

	final Function<String, V> reader;

	final BiConsumer<String, V> writer;

	public ValueAccessor(final Function<String, V> reader, final BiConsumer<String, V> writer) {
		this.reader = Objects.requireNonNull(reader);
		this.writer = Objects.requireNonNull(writer);
	}

	public V read(final String key) {
		return reader.apply(key);
	}

	public void write(final String key, final V value) {
		writer.accept(key, value);
	}

}
