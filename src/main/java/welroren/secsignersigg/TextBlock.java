/*
 * A text box of type 3 that holds its text plus a lowercase copy for case-insensitive search.
 * Built from characters, its bounds are the union of theirs, its level is the highest character
 * level, and the characters become its children. Built from a rectangle, its row and level are -1.
 */
package welroren.secsignersigg;

import java.awt.geom.Rectangle2D;
import java.util.List;

public class TextBlock extends BoundingBox {
    private final String text;
    private final String lowerText;

    private TextBlock(String text, int row) {
        this.text = text;
        this.lowerText = text != null ? text.toLowerCase() : null;
        this.index = row;
        this.type = 3;
    }

    public TextBlock(String text, int row, List<CharBox> chars) {
        this(text, row);

        Rectangle2D rect = null;
        int maxLevel = -1;
        for (CharBox ch : chars) {
            if (rect == null) {
                rect = ch.getBounds();
            }
            if (ch.getLevel() > maxLevel) {
                maxLevel = ch.getLevel();
            }
            // With an empty character list, rect stays null and the level stays -1.
            Rectangle2D.union(rect, ch.getBounds(), rect);
        }
        setBounds(rect);
        setLevel(maxLevel);
        setChildren(chars);
    }

    public TextBlock(String text, Rectangle2D rect) {
        this(text, -1);
        setBounds(rect);
        setLevel(-1);
    }

    public String getText() {
        return text;
    }

    public String getLowerText() {
        return lowerText;
    }

    @Override
    public String toString() {
        return text;
    }
}
