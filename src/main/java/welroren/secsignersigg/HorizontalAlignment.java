/*
 * Names five horizontal placements, each with a text keyword and its own single-bit flag, and maps
 * a keyword or a bit mask back to a constant. Keyword lookup ignores case and gives null for null
 * or unknown input, while fromKeywordOrDefault returns the caller's fallback in that case.
 */
package welroren.secsignersigg;

public enum HorizontalAlignment {
    START("start"),
    END("end"),
    LEFT("left"),
    RIGHT("right"),
    CENTER("center");

    public static HorizontalAlignment fromKeyword(String keyword) {
        if (keyword == null) {
            return null;
        }
        if (keyword.equalsIgnoreCase(START.getKeyword())) {
            return START;
        }
        if (keyword.equalsIgnoreCase(END.getKeyword())) {
            return END;
        }
        if (keyword.equalsIgnoreCase(LEFT.getKeyword())) {
            return LEFT;
        }
        if (keyword.equalsIgnoreCase(RIGHT.getKeyword())) {
            return RIGHT;
        }
        if (keyword.equalsIgnoreCase(CENTER.getKeyword())) {
            return CENTER;
        }
        return null;
    }

    public static HorizontalAlignment fromKeywordOrDefault(String keyword, HorizontalAlignment defaultValue) {
        HorizontalAlignment value = fromKeyword(keyword);
        if (value == null) {
            return defaultValue;
        }
        return value;
    }

    /**
     * Bits are tested in declaration order and the first one that is set wins. A mask of 12 (LEFT
     * 4 | RIGHT 8) yields LEFT, and 17 (START 1 | CENTER 16) yields START. A mask with none of the
     * five bits yields null.
     */
    public static HorizontalAlignment fromFlag(int flag) {
        if ((START.getFlag() & flag) == START.getFlag()) {
            return START;
        }
        if ((END.getFlag() & flag) == END.getFlag()) {
            return END;
        }
        if ((LEFT.getFlag() & flag) == LEFT.getFlag()) {
            return LEFT;
        }
        if ((RIGHT.getFlag() & flag) == RIGHT.getFlag()) {
            return RIGHT;
        }
        if ((CENTER.getFlag() & flag) == CENTER.getFlag()) {
            return CENTER;
        }
        return null;
    }

    private final String keyword;

    HorizontalAlignment(String keyword) {
        this.keyword = keyword;
    }

    public String getKeyword() {
        return this.keyword;
    }

    /**
     * Flags are the powers of two from 1 to 16, so several of them can be OR-ed into one mask for
     * fromFlag.
     */
    public int getFlag() {
        switch (this) {
            case START:
                return 1;
            case END:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case CENTER:
                return 16;
        }
        return 0;
    }
}
