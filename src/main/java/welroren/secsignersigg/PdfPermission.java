/*
 * Permission flags, each a single bit value, so several can be combined in one int with bitwise
 * OR.
 */
package welroren.secsignersigg;

public enum PdfPermission {

    PRINT(4),
    NO_ROTATE(16),
    READ_ONLY(64),
    LOCK(128),
    LOCKED_CONTENTS(512);

    private final int flag;

    PdfPermission(int flag) {
        this.flag = flag;
    }

    public int getFlag() {
        return flag;
    }
}
