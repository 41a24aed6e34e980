/*
 * An ArrayList of keyword positions. wrap and the constructor copy the given elements into a new
 * list, so later changes to the source list do not show here.
 */
package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PositionList extends ArrayList<KeywordPosition> {
    private static final long serialVersionUID = -8267446970754636927L;

    @NotNull
    public static PositionList wrap(List<KeywordPosition> positions) {
        return new PositionList(positions);
    }

    public PositionList(Collection<KeywordPosition> positions) {
        this.addAll(positions);
    }
}
