/*
 * Base for placement strategies. Subclasses find candidates on a page, and this class sizes and
 * aligns rectangles, scores them with two fixed cost rules, and picks the best one. configure must
 * run first: until then width and height are 0 and the alignments are null, so alignRect returns
 * its input unchanged. Each instance remembers its earlier picks and its overall best across every
 * page it is given.
 */
package welroren.secsignersigg;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

public abstract class PositionMethod {
    private double width;
    private double height;
    private HorizontalAlignment horizontal;
    private Alignment vertical;
    private final BoundedCost[] scorers;
    /**
     * Picks made without reroll, kept so that a later call on the same page skips a spot already
     * chosen.
     */
    private final List<PlacementCandidate> found;
    private PlacementCandidate best;

    protected PositionMethod() {
        this.found = new ArrayList<>();
        this.scorers = new BoundedCost[]{new OverlapPenalty(), new BaselineSpacingRule()};
    }

    public abstract List<? extends PlacementCandidate> findCandidates(PdfPageLayout page);

    public void configure(double width, double height, HorizontalAlignment horizontal, Alignment vertical) {
        this.width = width;
        this.height = height;
        this.horizontal = horizontal;
        this.vertical = vertical;
    }

    public PlacementCandidate pick(PdfPageLayout p, boolean reroll) {
        PlacementCandidate pick = null;
        float maxScore = 0.0F;
        List<? extends PlacementCandidate> candidates = this.findCandidates(p);

        for (PlacementCandidate candidate : candidates) {
            // While nothing has been picked, every candidate is eligible, even one scoring 0 or
            // less. After that only a strictly higher score replaces the pick, so ties keep the
            // earlier one: scores 5, 7, 7 pick the second candidate.
            if (!(candidate.getScore() > maxScore) && pick != null) {
                continue;
            }

            boolean alreadyUsed = false;
            // Without reroll, a candidate on the same page with bounds equal to a remembered pick
            // is passed over, and the next best candidate is taken.
            if (!reroll) {
                for (PlacementCandidate existing : this.found) {
                    if (existing.getPage() == candidate.getPage() && existing.getBounds().equals(candidate.getBounds())) {
                        alreadyUsed = true;
                        break;
                    }
                }
            }

            if (!alreadyUsed) {
                pick = candidate;
                maxScore = candidate.getScore();
            }
        }

        // Only picks made without reroll are remembered, so reroll can return the same spot on
        // every call.
        if (!reroll && pick != null) {
            this.found.add(pick);
        }

        if (pick != null) {
            // best keeps the highest score seen over all calls, and an equal score does not
            // replace it.
            if (this.best == null) {
                this.best = pick;
            } else if (this.best.getScore() < pick.getScore()) {
                this.best = pick;
            }
        }

        return pick;
    }

    public PlacementCandidate getBest() {
        return this.best;
    }

    /**
     * START and END line up the box's left or right edge with the rect's. LEFT and RIGHT place the
     * box fully outside the rect on that side, and CENTER centers it. TOP puts the box so it ends
     * at the rect's min y, and BOTTOM puts it so it starts at the rect's max y.
     */
    public Rectangle2D alignRect(PdfPageLayout p, Rectangle2D rect) {
        double x = 0.0;
        double y = 0.0;
        if (horizontal != null && vertical != null) {

            switch (this.horizontal) {
                case START:
                    x = rect.getMinX();
                    break;
                case END:
                    x = rect.getMaxX() - this.width;
                    break;
                case LEFT:
                    x = rect.getMinX() - this.width;
                    break;
                case RIGHT:
                    x = rect.getMaxX();
                    break;
                case CENTER:
                    x = rect.getCenterX() - this.width / 2.0;
            }

            switch (this.vertical) {
                case TOP:
                    y = rect.getMinY() - this.height;
                    break;
                case BOTTOM:
                    y = rect.getMaxY();
                    break;
                case CENTER:
                    y = rect.getCenterY() - this.height / 2.0;
            }

            Rectangle2D result = new Rectangle2D.Double(x, y, this.width, this.height);
            // The box is then pushed inside the page. A negative x or y moves to 0, and any
            // overhang past the width or height shifts it back. With page width 600 and box width
            // 200 at x 500, maxX is 700 and overshoots by 100, so x becomes 400.
            if (result.getMinX() < 0.0) {
                result.setFrame(0.0, result.getMinY(), result.getWidth(), result.getHeight());
            }

            if (result.getMinY() < 0.0) {
                result.setFrame(result.getMinX(), 0.0, result.getWidth(), result.getHeight());
            }

            if (result.getMaxX() > (double) p.getWidth()) {
                x = result.getMaxX() - (double) p.getWidth();
                result.setFrame(result.getMinX() - x, result.getMinY(), result.getWidth(), result.getHeight());
            }

            if (result.getMaxY() > (double) p.getHeight()) {
                y = result.getMaxY() - (double) p.getHeight();
                result.setFrame(result.getMinX(), result.getMinY() - y, result.getWidth(), result.getHeight());
            }

            return result;
        } else {
            return rect;
        }
    }

    protected float score(PdfPageLayout p, BoundingBox b) {
        float s = 0.0F;

        for (BoundedCost scorer : this.scorers) {
            // Every scorer gets the original box and the same aligned rectangle, and their costs
            // are added together.
            Rectangle2D r = this.alignRect(p, b.getBounds());
            if (r != null) {
                s += scorer.computeSpacing(b, p, r);
            }
        }

        return s;
    }

    protected HorizontalAlignment getHorizontal() {
        return this.horizontal;
    }

    protected Alignment getVertical() {
        return this.vertical;
    }
}
