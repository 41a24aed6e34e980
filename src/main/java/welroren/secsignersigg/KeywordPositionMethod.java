/*
 * Positioning strategy that turns each occurrence of one fixed keyword on a page into a scored
 * placement candidate.
 */
package welroren.secsignersigg;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

public class KeywordPositionMethod extends PositionMethod {
    private final String keyword;

    public KeywordPositionMethod(String keyword) {
        super();
        this.keyword = keyword;
    }

    @Override
    public List<? extends PlacementCandidate> findCandidates(PdfPageLayout p) {
        List<KeywordPosition> candidates = new ArrayList<>();
        List<LineBox> hits = p.findMatches(keyword);
        for (LineBox hit : hits) {
            // The score is computed on the raw hit. The candidate's bounds are the hit rectangle
            // moved and resized by alignRect, and both steps use the same configure settings.
            float s = this.score(p, hit);
            Rectangle2D bounds = this.alignRect(p, hit.getBounds());
            candidates.add(new KeywordPosition(p, bounds, s, this.getHorizontal(), this.getVertical(), keyword));
        }
        return candidates;
    }

    @Override
    public String toString() {
        return "PDFSigPosKeywordMethod(" + keyword + ")";
    }
}
