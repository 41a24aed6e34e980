/*
 * Holds a start and end offset, both -1 until set, and reports their difference as an int length.
 */
package welroren.secsignersigg;

public class ByteRange {

    private long start = -1;
    private long end = -1;

    public ByteRange() {

    }

    public ByteRange(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getStart() {
        return start;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public long getEnd() {
        return end;
    }

    /**
     * With both bounds unset the length is 0; a span wider than int range wraps under the cast.
     */
    public int length() {
        return (int) (end - start);
    }
}
