/*
 * Immutable record of one proposed spot: the rectangle, its score, the alignment used, and the
 * page number and page size copied from the layout at construction. toMap flattens it into plain
 * keys for callers.
 */
package welroren.secsignersigg;

import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class PlacementCandidate {
    private final Rectangle2D bounds;
    private final float score;
    private final HorizontalAlignment horizontal;
    private final Alignment vertical;
    private final int page;
    private final int pageWidth;
    private final int pageHeight;

    public static Map<String, Object> toMap(PlacementCandidate pos) {
        Objects.requireNonNull(pos, "Cannot convert PDFSigPosPosition to a map. PDFSigPosPosition is null.");
        Map<String, Object> m = new HashMap<>();
        // Each value is cast, which truncates toward zero: a score of 3.9 becomes 3 and a width of
        // 99.6 becomes 99.
        m.put("score", (int) pos.getScore());
        m.put("page", pos.getPage());
        m.put("x", (int) pos.getBounds().getMinX());
        m.put("y", (int) pos.getBounds().getMinY());
        m.put("width", (int) pos.getBounds().getWidth());
        m.put("height", (int) pos.getBounds().getHeight());
        return m;
    }

    public PlacementCandidate(PdfPageLayout p, Rectangle2D bounds, float score, HorizontalAlignment horizontal, Alignment vertical) {
        // Only the page's number and size are kept, so the candidate holds no reference to the
        // layout.
        this.page = p.getPageNumber();
        this.pageWidth = p.getWidth();
        this.pageHeight = p.getHeight();
        this.bounds = bounds;
        this.score = score;
        this.horizontal = horizontal;
        this.vertical = vertical;
    }

    public Rectangle2D getBounds() {
        return this.bounds;
    }

    public float getScore() {
        return this.score;
    }

    public HorizontalAlignment getHorizontal() {
        return this.horizontal;
    }

    public Alignment getVertical() {
        return this.vertical;
    }

    public int getPage() {
        return this.page;
    }

    public int getPageHeight() {
        return this.pageHeight;
    }
}
