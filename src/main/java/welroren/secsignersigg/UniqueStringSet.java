/*
 * A HashSet of strings filled from a collection, so duplicates in the input collapse to one entry;
 * of is a factory for the constructor, and a null collection throws NullPointerException.
 */
package welroren.secsignersigg;

import java.util.Collection;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;

public class UniqueStringSet extends HashSet<String> {

    private static final long serialVersionUID = -3977545763350568168L;

    @NotNull
    public static UniqueStringSet of(Collection<String> input) {
        return new UniqueStringSet(input);
    }

    public UniqueStringSet(Collection<String> strings) {
        this.addAll(strings);
    }

}
