package welroren.secsignersigg;

import org.jetbrains.annotations.NotNull;

/**
 * An element that has a name.
 */
public interface NamedElement {
    /**
     * Must not return null.
     */
    @NotNull String getName();
}
