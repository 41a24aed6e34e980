package welroren.secsignersigg;

import java.util.Objects;
import java.util.function.Function;

/*
 * 	A cache whose missing values are computed by a function,
 * 	where each key has its own value
 */
public class AbsentFunctionCache<T> extends OrgIdCache<T> {

    private static final long serialVersionUID = -2643880613661334517L;
    private final Function<Long/*key*/,? extends T/*value*/> absentFunction;

    /**
     * 	The constructor must say how to get missing objects
     * @param absentFunction A function to get the object absent from the map
     * @throws NullPointerException if {@code absentFunction} is {@code null}
     */
    public AbsentFunctionCache(Function<Long, ? extends T> absentFunction) {
        // The function is checked here so that a null function fails at construction, not at the
        // first cache miss.
        Objects.requireNonNull(absentFunction, "absentsFunc is null");
        this.absentFunction = absentFunction;

    }


    @Override
    public T get(Long key) {
        // Each miss for a key is computed with the function given at construction.
        return getOrCompute(key, absentFunction);
    }
}
