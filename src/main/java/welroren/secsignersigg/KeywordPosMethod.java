package welroren.secsignersigg;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A signature positioning method that looks for a certain keyword or keyword sequence.
 * 
 * The following properties are taken into account when looking for this keyword:
 * 
 * <ul><li>Only page elements of the same type and size as the first pattern element serve as anchors.</li>
 * <li>Character boxes are ignored when collecting the elements within a candidate rectangle.</li>
 * <li>Every pattern element must have an element of the same type and size at the same relative position
 * (with a tolerance of 5 units); text blocks must also carry the same text.</li>
 * </ul>
 */
public class KeywordPosMethod extends PositionMethod {	
	/**
	 * Width the signature rectangle should have.
	 */
	private final int width2;
	/**
	 * Height the signature rectangle should have.
	 */
	private final int height2;
	/**
	 * Pattern elements in their original page coordinates; element 0 is the anchor, and its
	 * offsets relative to the candidate rectangle origin decide where each element must appear.
	 */
	private final List<BoundingBox> pattern;
		
	/**
	 * Construct a keyword positioning method
	 * 
	 * @param width2 the width of the signature rectangle to construct
	 * @param height2 the height of the signature rectangle to construct
	 * @param pattern the pattern, depicting an ordered list of a keyword element <code>BoundingBox</code>es.
	 */
	public KeywordPosMethod(int width2, int height2, List<BoundingBox> pattern) {
		this.width2 = width2;
		this.height2 = height2;
		this.pattern = pattern;
	}

	@Override
	public List<? extends PlacementCandidate> findCandidates(PdfPageLayout page) {
		// Build text spans on every text block (possibly not yet built)
		page.buildTextBlocks();
				
		List<PlacementCandidate> results = new ArrayList<>();
		final List<BoundingBox> elements = page.getElements();
		// Throws if the pattern is empty; the constructor does not check this.
		BoundingBox anchor = pattern.get(0);
		
		// Now search for a place to insert a signature field
		for (BoundingBox box: elements) {
			// Compare type and size of this element with the anchor element of the pattern
			if (!anchor.getClass().equals(box.getClass()))
				continue;
			// Sizes are truncated to int before comparing, so a width of 10.9 matches 10.1 but not
			// 11.0.
			if (((int) box.getBounds().getWidth() != (int) anchor.getBounds().getWidth())
					|| ((int) box.getBounds().getHeight() != (int) anchor.getBounds().getHeight()))
				continue;
			
			// Compute displacement vector of first pattern and candidate element. Shift the pattern (not only its left top element)
			// and see whether it matches the actual elements
			double shiftX = box.getBounds().getMinX() - anchor.getBounds().getMinX();
			// Shift of the anchor, e.g. anchor at (100,200) and box at (130,250) gives shift
			// (30,50); the candidate rectangle starts at that shift, not at the box itself.
			double shiftY = box.getBounds().getMinY() - anchor.getBounds().getMinY();
			
			Rectangle2D candidateRect = new Rectangle2D.Double();
			candidateRect.setFrame(shiftX, shiftY, this.width2, this.height2);

			// Every non-character element touching the rectangle must belong to the pattern, since
			// the match below requires equal counts; one stray element rejects the candidate.
			List<BoundingBox> localPattern = elements.stream()
					.filter(el -> !(el instanceof CharBox))
					.filter(el -> candidateRect.intersects(el.getBounds()))
					.collect(Collectors.toList());
			
			// A match guarantees localPattern is non-empty, so get(0) below is safe only after
			// this check.
			if (!matchesPattern(candidateRect, localPattern))
				continue;
						
			// Found a matching displacement. Align the rectangle which serves as a signature placement candidate.
			Rectangle2D alignedCandidateRect = alignRect(page, candidateRect.getBounds());
			// ... we'll use the level of the first element found within the candidate rectangle.
			float score = score(page, new BoundingBox(alignedCandidateRect, localPattern.get(0).getLevel(), localPattern));
			// One candidate is added per matching anchor box; overlapping or duplicate candidates
			// are not merged.
			PlacementCandidate candidate = new PlacementCandidate(page, alignedCandidateRect, score, getHorizontal(), getVertical());
			results.add(candidate);
		}
		
		return results;
	}
	
	/**
	 * Test whether a sequence of bounding boxes (the keyword candidate), when a virtual PDF composition frame is shifted accordingly, matches the keyword pattern.
	 * 
	 * @param candidateRect the shifted rectangle whose position is added to the pattern element positions
	 * @param localPattern a glyph pattern to test, such as the one found in a PDF
	 * @return true if the pattern was found (every keyword element from this pattern has an equivalent in <code>localPattern</code>.
	 */
	private final boolean matchesPattern(Rectangle2D candidateRect, List<BoundingBox> localPattern) {
		// Equal counts plus a one-to-one removal below means success only when both lists are used
		// up together.
		if (localPattern.size() != pattern.size())
			return false;

		// (Copies of ) the remaining pattern element lists
		List<BoundingBox> remainingPattern = new ArrayList<>(this.pattern);
		List<BoundingBox> remainingCandidate = new ArrayList<>(localPattern);
		
		// Greedy matching: each pattern element takes the first fitting candidate, with no
		// backtracking, so two close equal elements may be paired wrongly and the match fail.
		while (true) {
			// Stop when no candidate keyword is left. In the end, the pattern must be exhausted, too.
			if (remainingCandidate.isEmpty()) {
				break;
			}
			// Safe because equal sizes and paired removals keep remainingPattern non-empty while
			// remainingCandidate is.
			BoundingBox candidate = remainingPattern.get(0);
	
			// Search for a matching pattern element...			
			boolean patternFit = false;
			for (BoundingBox open: remainingCandidate) {
				// Compare type and size of this element with the pattern element
				if (!candidate.getClass().equals(open.getClass()))
					continue;
				if (((int) open.getBounds().getWidth() != (int) candidate.getBounds().getWidth())
						|| ((int) open.getBounds().getHeight() != (int) candidate.getBounds().getHeight()))
					continue;

				// Compute placement vector of top left element in pattern and candidate keyword word
				// The pattern rectangle must be placed at this location when considering this
				// pattern element
				double alignedRectX = candidateRect.getMinX() + candidate.getBounds().getMinX();
				// Expected page position is rectangle origin plus the pattern element's own min
				// coordinates.
				double alignedRectY = candidateRect.getMinY() + candidate.getBounds().getMinY();
				
				// Each coordinate may differ by at most 5 units from the expected position.
				if ((Math.abs(open.getBounds().getMinX() - alignedRectX) > 5) || (Math.abs(open.getBounds().getMinY() - alignedRectY) > 5))
					continue;
				if (candidate instanceof TextBlock) {
					TextBlock left = (TextBlock) candidate;
					TextBlock right = (TextBlock) open;
					// A text block without text never matches, even against another text block
					// without text.
					if ((left.getText() == null) || (right.getText() == null)) {
						continue;
					}
					if (!left.getText().equals(right.getText()))
						continue;
				}
				// Removing then breaking at once avoids a ConcurrentModificationException from the
				// enhanced for loop.
				remainingCandidate.remove(open);
				remainingPattern.remove(candidate);
				patternFit = true;
				// Found one matching element, can exit this inner loop.
				break;
			}
			// When no fitting element was found, stop
			if (!patternFit) {
				break;
			}
		}

		// Pattern elements that never fit stay in the list and make the result false.
		return (remainingPattern.isEmpty());
	}
	
	@Override
	public String toString() {
		return "PDFSigPosKeywordMethod(" + pattern + ")"; 
	}
}
