package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Index 0 holds the newest revision, while PdfRevision indices count up from the initial document.
 * getRevision converts one to the other, for example with 3 revisions r=0 maps to list index 2.
 */
public class RevisionList implements Iterable<PdfRevision> {

	/** The list of versions in the document in reverse. */
	protected LinkedList<PdfRevision> revisions;

	public RevisionList() {
		this.revisions = new LinkedList<>();
	}

	/** Creates a new version of the document based on a file trailer and adds it at the front of the list. */
	public PdfRevision addRevision(PdfDictionary document) {
		PdfRevision revision = new PdfRevision(document, revisions.size());
		revisions.addFirst(revision);
		return revision;
	}

	public int getRevisionCount() {
		return revisions.size();
	}

	public int indexOf(PdfRevision revision) {
		return revisions.indexOf(revision);
	}

	/** Releases all revisions and clears the list. */
	public void clearRevisions() {
		for (PdfRevision revision : revisions) {
			revision.release();
		}
		this.revisions.clear();
	}

	/**
	 * Sorts the revisions along the "Prev" offsets of their trailers, so that the newest revision comes first and the initial document last. The
	 * revision indices are renumbered from the initial document on. If not all trailers can be connected, the list is left unsorted.
	 */
	public void sortRevisions() {
		if (revisions.size() < 2) {
			return;
		}
		LinkedList<PdfRevision> sortedTrailerList = new LinkedList<>();
		ArrayList<PdfRevision> unsortedTrailers = new ArrayList<>(revisions);
		int nextOffset = -1;
		int originalSize = unsortedTrailers.size();
		for (int i = 0; !unsortedTrailers.isEmpty() && i < originalSize; i++) {
			for (Iterator<PdfRevision> iterator = unsortedTrailers.iterator(); iterator.hasNext();) {
				PdfRevision revision = iterator.next();
				PdfDictionary document = revision.getDocument();
				if (document.getEntry("Prev") == null) {
					// initial PDF document (root of the file history structure)
					sortedTrailerList.addLast(revision);
					nextOffset = ((PdfNumber) document.getEntry("Prop_XRefByteOffset")).intValue();
					iterator.remove();
					break;
				} else {
					// else is no initial PDF document
					int previousDocumentOffset = ((PdfNumber) document.getEntry("Prev")).intValue();
					if (previousDocumentOffset == 0) {
						// also as initial PDF document
						sortedTrailerList.addLast(revision);
						nextOffset = ((PdfNumber) document.getEntry("Prop_XRefByteOffset")).intValue();
						iterator.remove();
						break;
					} else if (previousDocumentOffset == nextOffset) {
						sortedTrailerList.addFirst(revision);
						nextOffset = ((PdfNumber) document.getEntry("Prop_XRefByteOffset")).intValue();
						iterator.remove();
						break;
					}
				}
			}
			if (unsortedTrailers.size() == 1) {
				// add missing last trailer
				sortedTrailerList.addFirst(unsortedTrailers.remove(0));
			}
		}
		if (!unsortedTrailers.isEmpty()) {
			Logger.logWarning("Found trailers which are not connected by the xref offsets to another document version.");
			Logger.logWarning(unsortedTrailers.toString());
		}
		if (sortedTrailerList.size() != revisions.size()) {
			Logger.logWarning("The list with sorted PDF trailer is not the same size as the original trailer/versions list. Leave them unsorted.");
		} else {
			int index = 0;
			// Numbering starts from the list end, so the initial document gets 0 and the newest
			// gets the highest index.
			for (ListIterator<PdfRevision> iterator = sortedTrailerList.listIterator(revisions.size()); iterator.hasPrevious();) {
				PdfRevision trailerInSequence = iterator.previous();
				trailerInSequence.setIndex(index++);
			}
			this.revisions = sortedTrailerList;
		}
	}

	@Override
	public Iterator<PdfRevision> iterator() {
		return this.revisions.iterator();
	}

	/**
	 * Return a list of documents currently associated with the different revisions of the PDF file.
	 * 
	 * @return the collection of unique PDF trailer dictionaries.
	 */
	public Collection<PdfDictionary> getDocuments() {
		return revisions.stream().map(PdfRevision::getDocument).filter(Objects::nonNull).collect(Collectors.toSet());
	}

	/**
	 * @return the document of the first revision in the list.
	 */
	public PdfDictionary getFirstDocument() {
		return revisions.peekFirst().getDocument();
	}

	/**
	 * @return the document of the last revision in the list.
	 */
	public PdfDictionary getLastDocument() {
		return revisions.peekLast().getDocument();
	}

	/**
	 * Looks up the first revision in the list that contains the object and returns its revision number in ascending order.
	 * 
	 * @param objectNumber the number of the object whose revision is requested.
	 * @return the revision number, or -1 if no revision contains the object.
	 */
	public int getRevisionNumber(int objectNumber) {
		int index = getRevisionCount();
		for (PdfRevision revision : revisions) {
			if (revision.containsObject(objectNumber)) {
				index = revisions.indexOf(revision);
				break;
			}
		}
		// renormalize to ascending order
		return getRevisionCount() - index - 1;
	}

	/**
	 * Returns the selected document revision.
	 * 
	 * @param r incremental revision index, starting from 0.
	 * @return the document revision.
	 */
	public PdfRevision getRevision(int r) {
		return revisionAt(getRevisionCount() - r - 1);
	}

	/**
	 * Returns the revision at the index in the list.
	 * 
	 * @param i list index, starting at 0.
	 * @return the revision at the index position.
	 * @throws IndexOutOfBoundsException thrown if {@code i} is not in the range of the revision list.
	 */
	final PdfRevision revisionAt(int i) {
		if (i == 0) {
			return revisions.peekFirst();
		}
		return revisions.get(i);
	}

	/**
	 * Returns the next revision after {@code at} in the list that contains the specified object.
	 * 
	 * @param at the revision start position.
	 * @param objectNumber the object number to look up.
	 * @return the next revision that contains the object, or NULL.
	 */
	public PdfRevision findNextRevision(PdfRevision at, int objectNumber) {
		int startIndex = indexOf(at);
		int revisionCount = getRevisionCount();
		for (int nextIndex = startIndex + 1; nextIndex < revisionCount; nextIndex++) {
			PdfRevision revision = revisions.get(nextIndex);
			if (revision.containsObject(objectNumber)) {
				return revision;
			}
		}
		return null;
	}
}
