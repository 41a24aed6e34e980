/*
 * Pairs a required name with a required set of strings and renders them as one space-separated
 * line.
 */
package welroren.secsignersigg;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

public class NamedSet {
    private final String name;
    private final Set<String> values;

    public static NamedSet of(String name, String value) {
        return new NamedSet(name, Collections.singleton(value));
    }

    public static NamedSet of(String name, Set<String> values) {
        return new NamedSet(name, values);
    }

    public static String toDisplayString(String name, Set<String> values) {
        return of(name, values).toString();
    }

    public NamedSet(String name, Set<String> values) {
        this.name = Objects.requireNonNull(name);
        this.values = Objects.requireNonNull(values);
    }

    public String getName() {
        return name;
    }

    public Collection<String> getValues() {
        // The read-only view is backed by the stored set, so changes the caller makes to that set
        // still show here.
        return Collections.unmodifiableCollection(values);
    }

    @Override
    public String toString() {
        // A name "roles" with values {"a", "b"} gives "roles a b", in the set's iteration order;
        // an empty set gives "roles " with a trailing space.
        return name + " " + String.join(" ", values);
    }
}
