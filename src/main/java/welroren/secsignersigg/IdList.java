/*
 * An ArrayList of Long values filled by copying a given collection, through either the constructor
 * or the static of factory.
 */
package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class IdList extends ArrayList<Long>
{
    private static final long serialVersionUID = 3897612426174221721L;

    @NotNull
    public static IdList of(final List<Long> values)
    {
        return new IdList(values);
    }

    public IdList(final Collection<Long> values)
    {
        super();
        // Elements are appended in the source's iteration order, and a null source makes addAll
        // throw NullPointerException.
        addAll(values);
    }
}
