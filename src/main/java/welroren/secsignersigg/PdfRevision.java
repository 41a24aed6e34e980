package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A single revision of a PDF file: its trailer or XRefStream plus the objects it added or updated.
 * Changes are judged by comparing objects here with their version in a later entry of the
 * RevisionList, which holds the newest revision first.
 */
public class PdfRevision {

	/** Keys of the AcroForm dictionary that are compared for visible changes. */
	private static final String[]	acroFormKeys	= {"Fields"};
	/** Keys of the page resources that are compared for visible changes. */
	private static final String[]	xobjectKeys		= {"XObject"};
	/** Keys of the page tree node that are compared for visible changes. */
	private static final String[]	pageTreeKeys	= {"Count", "Kids"};

	/** The document trailer or XRefStream of the revision. Will be set to NULL if the revision was released. */
	private PdfDictionary document;
	/**
	 * All document objects that were new or updated in this revision.
	 * 
	 * Will be empty if the revision was released.
	 */
	private LinkedHashMap<Integer, ObjectRef> objects;
	/** Map of resolved objects, to avoid resolving an object several times when looking up the diff objects. */
	private HashMap<Integer, PdfObject> resolvedObjects;
	/** Cache of the annotation and form field changes, created by {@link #collectAnnotations()}. */
	private FieldChangeTracker annotations;
	/** The document context from which the revision was derived. */
	private PdfDocumentBase context;
	/** The revision list of which the revision is part. */
	private RevisionList revisions;
	/** The order of the trailer in the document file or the position in its RevisionList. */
	private int index;

	/** @return the document dictionary associated with the revision. May be NULL after the revision was released. */
	public PdfDictionary getDocument() {
		return document;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * The dictionary must carry its owning PdfDocument; the revision list is taken from that
	 * document's trailers, so the document must already own a list.
	 */
	public PdfRevision(PdfDictionary document, int index) {
		this.document = document;
		objects = new LinkedHashMap<>();
		resolvedObjects = new HashMap<>();
		this.index = index;
		context = this.document.document;
		revisions = context.trailers;
	}

	/** Releases the document and the cached objects of the revision. */
	final void release() {
		document = null;
		objects.clear();
		resolvedObjects.clear();
		if (annotations != null) {
			annotations.clearAll();
		}
	}

	/**
	 * Adds the specified object to the list of objects that were contained in {@link #document}.
	 * 
	 * @param objectNumber the object number to add.
	 * @param ref the reference to the cross reference table that holds the object data.
	 */
	public void putObject(int objectNumber, ObjectRef ref) {
		objects.put(objectNumber, ref);
	}

	/**
	 * Checks if the object was contained in {@link #document}.
	 * 
	 * @param objectNumber the object number to check.
	 * @return true if the object is available in {@link #document}.
	 */
	public boolean containsObject(int objectNumber) {
		return objects.containsKey(objectNumber);
	}

	/** @return the revision index. */
	public int getIndex() {
		return index;
	}

	/**
	 * Collects the new and changed annotations and form fields of this revision.
	 * 
	 * @return the collected changes.
	 * @throws ParseException if reading an object failed.
	 */
	public FieldChangeTracker collectAnnotations() throws ParseException {
		if (annotations == null) {
			FieldChangeTracker changes = new FieldChangeTracker();
			for (Integer objectNumber : objects.keySet()) {
				PdfObject pdfObject = getObject(objectNumber);
				if (pdfObject instanceof PdfDictionary) {
					PdfDictionary dict = (PdfDictionary) pdfObject;
					if (dict.isType("Annot")) {
						if (PdfSignature.isSignatureField(dict)) {
							// signature form fields
							changes.addUnsignedField(dict);
						} else if (!dict.hasEntry("FT")) {
							// manual change in the annotation
							if (dict.hasEntry("NM") && dict.getEntry("NM") instanceof PdfTextObject
								&& ((PdfTextObject) dict.getEntry("NM")).startsWith("sigannotation_")) {
								// annotation marked by its NM entry as a signature annotation
								changes.addMarkedField(dict);
							} else if (!hasLaterRevision(dict.getObjectNumber())) {
								changes.addAddedField(dict);
							} else if (differsInRevision(dict.getObjectNumber(), null)) {
								changes.addSignedField(dict);
							}
						} else {
							// manual change in the form field
							int fieldNumber = dict.getObjectNumber();
							// For text fields only the V entry is compared, so edits to other
							// entries of a text field are not reported as changes.
							String[] fieldEntries = dict.hasNameEntry("FT", "Tx") ? new String[] {"V"} : null;
							if (hasLaterRevision(fieldNumber)) {
								if (differsInRevision(fieldNumber, fieldEntries)) {
									changes.addChangedField(dict);
								}
							} else {
								changes.addPlainField(dict);
							}
						}
					}
				}
			}
			this.annotations = changes;
		}
		return annotations;
	}

	/**
	 * Checks whether a later revision also contains the object.
	 * 
	 * @param objectNumber the object number to check.
	 * @return true if a later revision contains the object.
	 */
	private final boolean hasLaterRevision(int objectNumber) {
		return revisions.findNextRevision(this, objectNumber) != null;
	}

	/**
	 * Checks in all objects of this revision whether a visible change was made.
	 * 
	 * @return true if the document was changed visibly.
	 */
	public boolean hasVisibleChanges() throws ParseException {
		for (Integer objectNumber : objects.keySet()) {
			PdfObject object = getObject(objectNumber);
			if (!(object instanceof PdfDictionary)) {
				continue;
			}
			PdfDictionary dict = (PdfDictionary) object;
			if (dict.isType("Catalog")) {
				if (differs(dict.getEntry("AcroForm"), "AcroForm", acroFormKeys)) {
					Logger.logInfo("PDF document has a visible content change in Catalog AcroForm");
					return true;
				} else if (differs(dict.getEntry("Pages"), "Pages", pageTreeKeys)) {
					Logger.logInfo("PDF document has a visible content change in Catalog Pages");
					return true;
				}
			} else if (dict.isType("Pages")) {
				if (differs(dict.getEntry("Kids"), "Kids", null)) {
					Logger.logInfo("PDF document has a visible content change in Pages Kids");
					return true;
				}
			} else if (dict.isType("Page")) {
				if (differs(dict.getEntry("Contents"), "Contents", null)) {
					Logger.logInfo("PDF document has a visible content change in Page Contents");
					return true;
				} else if (differs(dict.getEntry("Annots"), "Annots", null)) {
					Logger.logInfo("PDF document has a visible content change in Page Annots");
					return true;
				} else if (differs(dict.getEntry("Resources"), "Resources", xobjectKeys)) {
					// Checks only the XObject entry of the resources.
					Logger.logInfo("PDF document has a visible content change in Page Resources");
					return true;
				}
			} else if (dict.isType("Annot")) {
				if (PdfSignature.isSignatureField(dict)) {
					// a signature annotation is not a visible change
					continue;
				} else if (differsInRevision(dict.getObjectNumber(), null)) {
					Logger.logInfo("PDF document has a visible content change to the previous version of object " + dict.getObjectNumber());
					return true;
				}
			} else if (dict.lacksType() && dict.hasEntry("Fields") && hasLaterObject(dict.getObjectNumber())) {
				if (differsFromPreviousField(dict, "Fields", "AcroForm", acroFormKeys)) {
					Logger.logInfo("PDF document has a visible content change in the overridden AcroForm object " + dict.getObjectNumber());
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Determines whether the given value was changed relative to its version in a later revision.
	 * 
	 * @param value the object to check.
	 * @param key the parent object key that contains the object.
	 * @param keys the keys to compare if both versions are dictionaries, or null to compare the whole object.
	 * @throws ParseException if reading an object failed.
	 * @return true if a change was found.
	 */
	private final boolean differs(PdfObjectBase value, String key, String[] keys) throws ParseException {
		if (value == null) {
			// not present means not changed
			return false;
		} else if (value instanceof PdfReference) {
			int objectNumber = value.getObjectNumber();
			// If the reference points to an object of this revision
			if (containsObject(objectNumber)) {
				// For AcroForm and Resources, an object with no later version is not treated as
				// changed, whereas differsInRevision would report it as changed.
				if ("AcroForm".equals(key)) {
					// only compared if a later revision contains the object
					return !hasLaterObject(objectNumber) ? false : differsInRevision(objectNumber, keys);
				}
				if ("Resources".equals(key)) {
					// only compared if a later revision contains the object
					return !hasLaterObject(objectNumber) ? false : differsInRevision(objectNumber, keys);
				}
				return differsInRevision(objectNumber, keys);
			}
			// reference to an object outside of this revision, no change
			return false;
		}
		// direct value, compare with its version in a later revision
		return differsFromPrevious(value, key, keys);
	}

	/**
	 * Checks whether a later revision also contains the object.
	 * 
	 * @param objectNumber the object number to check.
	 * @return true if a later revision contains the object.
	 */
	private final boolean hasLaterObject(int objectNumber) {
		return revisions.findNextRevision(this, objectNumber) != null;
	}

	/**
	 * Determines whether the object differs from its version in the next revision that contains it.
	 * 
	 * @param objectNumber the object number to check.
	 * @param keys the keys to compare if both versions are dictionaries, or null to compare the whole object.
	 * @return true if the object differs or if no later revision contains the object.
	 */
	private final boolean differsInRevision(int objectNumber, String[] keys) throws ParseException {
		PdfRevision revision = revisions.findNextRevision(this, objectNumber);
		if (revision == null) {
			// Case 1: No later revision contains the object
			return true;
		}
		PdfObject myObject = getObject(objectNumber);
		PdfObject otherObject = revision.getObject(objectNumber);
		// Case 2: The object in both revisions is not loaded, but the object number is present in both revisions.
		if (myObject == null && otherObject == null) {
			return false;
		}
		// Case 3: Both are dictionaries, only the given keys are compared.
		if (ArrayUtils.length(keys) > 0 && myObject instanceof PdfDictionary && otherObject instanceof PdfDictionary) {
			PdfDictionary myDict = (PdfDictionary) myObject;
			PdfDictionary otherDict = (PdfDictionary) otherObject;
			for (String key : keys) {
				PdfObjectBase myValue = myDict.getEntry(key);
				PdfObjectBase otherValue = otherDict.getEntry(key);
				if (myValue != null || otherValue != null) {
					if (myValue != null && !myValue.equals(otherValue)) {
						// the next revision is changed or removed
						return true;
					}
					if (otherValue != null && !otherValue.equals(myValue)) {
						// Added an entry in the next revision
						return true;
					}
				}
				// else skip if not found in both
			}
			// visually all relevant parts are not changed
			return false;
		}
		// Case 4: Any other object is compared as a whole.
		return myObject != null ? !myObject.equals(otherObject) : !otherObject.equals(myObject);
	}

	/**
	 * Determines whether the given value was changed relative to its version in a later revision.
	 * 
	 * @param value the object to check.
	 * @param key the parent object key that contains the object.
	 * @param keys the keys to compare if both versions are dictionaries, or null to compare the whole object.
	 * @throws ParseException if reading an object failed.
	 * @return true if a change was found.
	 */
	private final boolean differsFromPrevious(PdfObjectBase value, String key, String[] keys) throws ParseException {
		return differsFromPreviousField(value, null, key, keys);
	}

	/**
	 * The other revision's dictionary is replaced by its parentKey entry, for example its
	 * AcroForm, so the direct value is compared with the matching sub-object. An object with no
	 * other version counts as changed.
	 */
	private final boolean differsFromPreviousField(PdfObjectBase value, String key, String parentKey, String[] keys) throws ParseException {
		PdfRevision revision = revisions.findNextRevision(this, value.getObjectNumber());
		if (revision == null) {
			return true;
		}
		PdfObjectBase otherValue = revision.getObject(value.getObjectNumber());
		PdfObjectBase oldValue = value;
		if (otherValue instanceof PdfDictionary) {
			PdfDictionary oldDict = (PdfDictionary) otherValue;
			if (oldDict.hasEntry(parentKey)) {
				otherValue = oldDict.getEntry(parentKey);
			} else if (oldDict.hasEntry(key)) {
				// nothing to replace
			}
		}
		if (ArrayUtils.length(keys) > 0 && oldValue instanceof PdfDictionary && otherValue instanceof PdfDictionary) {
			PdfDictionary newDict = (PdfDictionary) oldValue;
			PdfDictionary oldDict = (PdfDictionary) otherValue;
			for (String nestedKey : keys) {
				PdfObjectBase oldObj = newDict.getEntry(nestedKey);
				PdfObjectBase otherObj = oldDict.getEntry(nestedKey);
				// only if not the expected substitution of the signature field in the signature form field
				if (!("Fields".equals(nestedKey) && isOnlyTrustedChange(oldObj, otherObj))) {
					// a new object that was added or a outdated object, but may not be present in this revision
					if (oldObj != null || otherObj != null) {
						if (oldObj != null && !oldObj.equals(otherObj)) {
							return true;
						}
						if (otherObj != null && !otherObj.equals(oldObj)) {
							return true;
						}
					}
				}
			}
		} else if (oldValue instanceof PdfArray && otherValue instanceof PdfArray) {
			List<PdfObjectBase> changes = PdfArray.difference((PdfArray) oldValue, (PdfArray) otherValue);
			if (CollectionUtils.isEmpty(changes)) {
				return false;
			}
			return !(("Annots".equals(parentKey) || "Fields".equals(key)) && isOnlyTrustedChange(oldValue, otherValue));
		} else {
			// only if not the expected substitution of the signature field in AcroForm/Fields and Page/Annots
			if (!(("Annots".equals(parentKey) || "Fields".equals(key)) && isOnlyTrustedChange(oldValue, otherValue))) {
				return !oldValue.equals(otherValue);
			}
		}
		return false;
	}

	/**
	 * Returns true only when the array difference is non-empty and every differing entry resolves
	 * to a signature field; an empty difference returns false. With no older array, all entries of
	 * the new one are checked.
	 */
	private final boolean isOnlyTrustedChange(PdfObjectBase newObj, PdfObjectBase oldObj) throws ParseException {
		if (newObj instanceof PdfArray && oldObj instanceof PdfArray) {
			List<PdfObjectBase> diff = PdfArray.difference((PdfArray) newObj, (PdfArray) oldObj);
			if (CollectionUtils.isNotEmpty(diff)) {
				// if all entries contain a signature object
				for (PdfObjectBase entry : diff) {
					if (!PdfSignature.isSignatureField(context.getObject(entry.getObjectNumber()))) {
						return false;
					}
				}
				return true;
			}
		} else if (newObj instanceof PdfArray
			&& ((oldObj == null || oldObj instanceof PdfDictionary) && (oldObj == null || newObj.getObjectNumber() == oldObj.getObjectNumber()))) {
			List<PdfObjectBase> diff = PdfArray.difference((PdfArray) newObj, null);
			if (CollectionUtils.isNotEmpty(diff)) {
				// if all entries contain a signature object
				for (PdfObjectBase entry : diff) {
					if (!PdfSignature.isSignatureField(context.getObject(entry.getObjectNumber()))) {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Tries to resolve an object of the current revision.
	 *
	 * @param objectNumber the object number to resolve.
	 * @throws ParseException if reading the object failed.
	 * @return null if this object is not contained in this revision or could not be read.
	 */
	private final PdfObject getObject(int objectNumber) throws ParseException {
		Integer oNumber = objectNumber;
		PdfObject resolvedObject = resolvedObjects.get(oNumber);
		if (resolvedObject != null) {
			return resolvedObject;
		}
		ObjectRef objectRef = objects.get(oNumber);
		if (objectRef == null) {
			return null;
		}
		ObjectEntry entry = context.readObject(objectNumber, objectRef, false);
		if (entry == null) {
			return null;
		}
		resolvedObject = entry.getValue();
		resolvedObjects.put(oNumber, resolvedObject);
		return resolvedObject;
	}

	/**
	 * Throws a NullPointerException after release, because the document is then null.
	 */
	public boolean hasPrev() {
		return document.hasEntry("Prev");
	}

	@Override
	public String toString() {
		return String.valueOf(document);
	}
}
