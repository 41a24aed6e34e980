/*
 * Runs placement methods over the pages of a PDF, through a page indexer built from raw bytes or
 * from a document that is already open. The apply methods call pick without reroll on each page
 * and return nothing, so their results build up inside each method as its remembered picks and its
 * best. The find methods instead gather each page's raw candidates into one list. Whole-document
 * calls pass CollectionUtils.range(0, page count) as the page list.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Collection;
import java.util.List;

public class PdfPositionFinder {

    private PageIndexer document;

    public PdfPositionFinder(byte[] src) throws ParseException, PdfException {
        document = new PageIndexer(src);
    }

    public PdfPositionFinder(PdfDocument document) {
        this.document = new PageIndexer(document);
    }

    public void applyToPages(List<? extends Number> pageNumbers, PositionMethod m) throws ParseException {
        if (m == null) {
             return;
        }
        // A null method makes this call do nothing, while the find methods return null for it.
        this.document.forEachPage(pageNumbers, p -> m.pick(p, false));
    }

    public void applyToAll(PositionMethod m) throws ParseException {
        this.applyToPages(CollectionUtils.range(0, getPageCount()), m);
    }

    public void applyToPage(int pageNumber, PositionMethod m) throws ParseException {
        this.applyToPages(CollectionUtils.singletonList(pageNumber), m);
    }

    public void applyAll(Collection<? extends PositionMethod> methods) throws ParseException {
        if (CollectionUtils.isEmpty(methods)) {
            return;
        }
        // Pages form the outer loop, so on each page every method runs in collection order before
        // the next page starts.
        this.document.forEachPage(CollectionUtils.range(0, this.getPageCount()), p -> {
            for (PositionMethod method : methods) {
                method.pick(p, false);
            }
        });
    }

    public List<? extends PlacementCandidate> findOnPages(List<Integer> pageNumbers, PositionMethod m) throws ParseException {
        if (m == null) {
            return null;
        }
        // Candidates come straight from findCandidates, without the duplicate skipping or best
        // tracking that pick does.
        return this.document.mapPages(pageNumbers, m::findCandidates);
    }

    public List<? extends PlacementCandidate> findOnPage(int i, PositionMethod m) throws ParseException {
        return this.findOnPages(CollectionUtils.singletonList(i), m);
    }

    public List<? extends PlacementCandidate> findOnAll(PositionMethod m)
            throws ParseException {
        return this.findOnPages(CollectionUtils.range(0, getPageCount()), m);
    }

    public void setStrict(boolean strict) {
        // The strict setting is handed to the indexer as its page-caching switch.
        document.setCachePages(strict);
    }

    public void release() {
        this.document.close();
    }

    public int getPageCount() {
        return document.getPageCount();
    }

    public PdfPageLayout getPage(int pageNo) {
        return document.getCachedPage(pageNo);
    }

    public PdfPageRenderer getDocument() {
        return this.document.getSource();
    }
}
