/*
 * Holds an x/y offset pair and a flag that says whether the numbers are percentages or absolute
 * units. A pair comes either from a rectangle's rounded top-left corner, which is always absolute,
 * or from two text values that may carry a "%" or "px" suffix.
 */
package welroren.secsignersigg;

import java.awt.geom.Rectangle2D;

public class CoordinatePair {

    public final int offsetX;
    public final int offsetY;
    public final boolean relative;

    public CoordinatePair(int x, int y, boolean relative) {
        this.offsetX = x;
        this.offsetY = y;
        this.relative = relative;
    }

    public CoordinatePair(Rectangle2D rect) {
        // Math.round gives a long for a double, so the cast narrows it; a min x of 12.5 becomes
        // 13.
        this((int) Math.round(rect.getMinX()), (int) Math.round(rect.getMinY()), false);
    }

    public static CoordinatePair parse(String posXTxt, String posYTxt) {
        int posX = -1;
        int posY = -1;
        boolean relativePosition = false;

        // If either text is null, both offsets stay -1 and the pair is absolute. One relative flag
        // covers both axes, so "50%" with "120px" gives (50, 120, relative).
        if (posXTxt != null && posYTxt != null) {
            posXTxt = posXTxt.trim();
            posYTxt = posYTxt.trim();
            if (posXTxt.endsWith("%")) {
                relativePosition = true;
                posXTxt = StringUtil.removeTrailing(posXTxt, "%");
            } else if (posXTxt.endsWith("px")) {
                posXTxt = StringUtil.removeTrailing(posXTxt, "px");
            }

            if (posYTxt.endsWith("%")) {
                relativePosition = true;
                posYTxt = StringUtil.removeTrailing(posYTxt, "%");
            } else if (posYTxt.endsWith("px")) {
                posYTxt = StringUtil.removeTrailing(posYTxt, "px");
            }

            // parseInt throws NumberFormatException on anything left that is not a plain integer,
            // such as "12.5".
            posX = Integer.parseInt(posXTxt);
            posY = Integer.parseInt(posYTxt);
        }

        return new CoordinatePair(posX, posY, relativePosition);
    }
}
