/*
 * Sorts the annotation and form-field dictionaries of a revision into lists that are created on
 * first use. As each dictionary is added, derived Prop_ entries such as name, date, page and an
 * added-or-updated flag are written into that same dictionary. Added and signed annotations go
 * through applyAnnotationProps, plain and changed fields through applyFieldProps, and marked
 * annotations through setPropContent, while unsigned fields are only stored. getSignedFields and
 * getChangedFields each merge two lists for callers, and clearAll empties the lists again.
 */
package welroren.secsignersigg;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FieldChangeTracker {

    /**
     * Each list stays null until its first add; the getters treat a null list as empty.
     */
    private LinkedList<PdfDictionary> plainFields;

    private LinkedList<PdfDictionary> changedFields;

    private LinkedList<PdfDictionary> addedFields;

    private LinkedList<PdfDictionary> signedFields;

    private LinkedList<PdfDictionary> unsignedFields;

    private LinkedList<PdfDictionary> markedFields;

    /**
     * Appends the annotation and tags it as added (Prop_ModAdded) with its name, type, date and
     * page.
     */
    public void addAddedField(final PdfDictionary annot) {
        if (addedFields == null) {
            addedFields = new LinkedList<>();
        }
        addedFields.addLast(annot);
        applyAnnotationProps(annot, false);
    }

    /**
     * Works like addAddedField but tags the annotation with Prop_ModUpdate instead.
     */
    public void addSignedField(final PdfDictionary annot) {
        if (signedFields == null) {
            signedFields = new LinkedList<>();
        }
        signedFields.addLast(annot);
        applyAnnotationProps(annot, true);
    }

    /**
     * Signed annotations come first, then added ones. When only one list exists, that internal
     * list itself is returned, so changes to the result reach the tracker. When both exist, a new
     * list is built: signed [a, b] and added [c] give [a, b, c].
     */
    public List<PdfDictionary> getSignedFields() {
        if (signedFields == null && addedFields == null) {
            return Collections.emptyList();
        } else if (signedFields != null && addedFields == null) {
            return signedFields;
        } else if (signedFields == null && addedFields != null) {
            return addedFields;
        } else {
            return Stream.concat(signedFields.stream(), addedFields.stream()).collect(Collectors.toList());
        }
    }

    /**
     * Marked annotations get Prop_Content, Prop_SignDate, Prop_Signer and Prop_Page instead of the
     * added or updated flags.
     */
    public void addMarkedField(final PdfDictionary annot) {
        if (markedFields == null) {
            markedFields = new LinkedList<>();
        }
        markedFields.addLast(annot);
        setPropContent(annot);
    }

    /**
     * Returns the internal list itself, or an immutable empty list when nothing was marked.
     */
    public List<PdfDictionary> getMarkedFields() {
        if (markedFields == null) {
            return Collections.emptyList();
        }
        return markedFields;
    }

    /**
     * Unsigned fields are only stored; no Prop_ entries are written and no getter in this class
     * returns them.
     */
    public void addUnsignedField(final PdfDictionary field) {
        if (unsignedFields == null) {
            unsignedFields = new LinkedList<>();
        }
        unsignedFields.addLast(field);
    }

    /**
     * Appends the field and tags it as added (Prop_ModAdded) with its name, value and page.
     */
    public void addPlainField(final PdfDictionary field) {
        if (plainFields == null) {
            plainFields = new LinkedList<>();
        }
        plainFields.addLast(field);
        applyFieldProps(field, false);
    }

    /**
     * Appends the field and tags it as updated (Prop_ModUpdate).
     */
    public void addChangedField(final PdfDictionary field) {
        if (changedFields == null) {
            changedFields = new LinkedList<>();
        }
        changedFields.addLast(field);
        applyFieldProps(field, true);
    }

    /**
     * Changed fields come first, then plain ones, with the same rule as getSignedFields for
     * returning the internal list when only one exists.
     */
    public List<PdfDictionary> getChangedFields() {
        if (changedFields == null && plainFields == null) {
            return Collections.emptyList();
        } else if (changedFields != null && plainFields == null) {
            return changedFields;
        } else if (changedFields == null && plainFields != null) {
            return plainFields;
        } else {
            return Stream.concat(changedFields.stream(), plainFields.stream()).collect(Collectors.toList());
        }
    }

    /**
     * Derives display properties for a marked annotation from its own entries, replacing any Prop_
     * values already set under the same keys.
     */
    private static void setPropContent(final PdfDictionary annot) {
        PdfObjectBase propContent = annot.getEntry("NM");
        PdfObjectBase propTitle = annot.getEntry("TU");
        // Prop_Content prefers TU, then T, and falls back to NM.
        if (propTitle != null) {
            annot.putEntry("Prop_Content", propTitle);
        } else if (annot.hasEntry("T")) {
            annot.putEntry("Prop_Content", annot.getEntry("T"));
        } else {
            annot.putEntry("Prop_Content", propContent);
        }
        // A CreationDate entry is parsed and stored as milliseconds; without it, the time is taken
        // from the NM text.
        if (annot.hasEntry("CreationDate")) {
            Date date = PdfDateParser.parseDate(PdfTextObject.stringOf(annot.getEntry("CreationDate")));
            annot.putEntry("Prop_SignDate", new PdfInteger(date.getTime()));
        } else {
            // the NM entry holds the signing time after the first '_'
            String[] parts = StringUtil.splitOnChar(StringUtil.stripBoundary(propContent.toString(), '(', ')'), '_');
            // If the split yields ["sigannotation", "12345"], Prop_SignDate becomes 12345; the
            // number is stored as parsed and is not converted through a Date.
            String timestamp = parts[1];
            annot.putEntry("Prop_SignDate", new PdfInteger(Long.parseLong(timestamp)));
        }
        // The signer is the trimmed first part of TU split on ';'; without TU, no Prop_Signer is
        // written.
        if (propTitle != null) {
            // stored signature data
            String[] parts = StringUtil.splitOnChar(PdfTextObject.stringOf(propTitle), ';');
            if (ArrayUtils.length(parts) > 0 && parts[0] != null) {
                annot.putEntry("Prop_Signer", new PdfString(parts[0].trim()));
            }
        }
        // Unlike applyAnnotationProps, this stores the page number as returned, with no lookup
        // when it is negative.
        annot.putEntry("Prop_Page", new PdfInteger(annot.getPageNumber()));
    }

    /**
     * AcroForm {@link #plainFields} and {@link #changedFields} change variables are stored indirectly, as annotation properties.
     * 
     * @param field the form field which has been inspected.
     * @param changed {@code true} if the field was changed in a later revision, else {@code false}.
     */
    private static void applyFieldProps(final PdfDictionary field, final boolean changed) {
        // Prop_Date is written only when CreationDate exists; otherwise no Prop_Date is set here.
        if (field.hasEntry("CreationDate")) {
            Date date = PdfDateParser.parseDate(PdfTextObject.stringOf(field.getEntry("CreationDate")));
            field.putEntry("Prop_Date", new PdfInteger(date.getTime()));
        }
        // Name, tooltip name and value are copied unchanged from T, TU and V.
        field.putEntry("Prop_Name", field.getEntry("T"));
        field.putEntry("Prop_NameTU", field.getEntry("TU"));
        field.putEntry("Prop_Value", field.getEntry("V"));
        field.putEntry("Prop_Page", new PdfInteger(field.getPageNumber()));
        if (changed) {
            field.putEntry("Prop_ModUpdate", PdfBoolean.TRUE);
        } else {
            field.putEntry("Prop_ModAdded", PdfBoolean.TRUE);
        }
    }

    /**
     * AcroForm {@link #addedFields} and {@link #signedFields} change variables are stored indirectly, as annotation properties.
     * 
     * @param annot the annotation which has been inspected.
     * @param changed {@code true} if the annotation was changed in a later revision, else {@code false}.
     */
    private static void applyAnnotationProps(final PdfDictionary annot, final boolean changed) {
        if (annot.hasEntry("CreationDate")) {
            Date date = PdfDateParser.parseDate(PdfTextObject.stringOf(annot.getEntry("CreationDate")));
            annot.putEntry("Prop_Date", new PdfInteger(date.getTime()));
        }
        // Prop_Name prefers Subj and falls back to NM.
        if (annot.hasEntry("Subj")) {
            annot.putEntry("Prop_Name", annot.getEntry("Subj"));
        } else {
            annot.putEntry("Prop_Name", annot.getEntry("NM"));
        }
        annot.putEntry("Prop_Type", annot.getEntry("Subtype"));
        int page = annot.getPageNumber();
        // When getPageNumber returns a negative value, the pages are searched in order for an
        // annotation with the same object number. The zero-based index of the first match is used;
        // if none matches, the negative value is stored.
        if (page < 0) {
            // detect by lookup
            PdfDocumentBase document = annot.document;
            int pageCount = document.getPageCount();
            for (int i = 0; i < pageCount; i++) {
                PdfPageObject pageObject = document.getPage(i);
                if (pageObject.hasAnnotations()) {
                    for (PdfDictionary existingAnnot : pageObject.getAnnotations()) {
                        if (existingAnnot.getObjectNumber() == annot.getObjectNumber()) {
                            page = i;
                            break;
                        }
                    }
                }
                // The inner break only leaves the annotation loop, so this check ends the page
                // scan once a match is found.
                if (page >= 0) {
                    break;
                }
            }
        }
        annot.putEntry("Prop_Page", new PdfInteger(page));
        if (changed) {
            annot.putEntry("Prop_ModUpdate", PdfBoolean.TRUE);
        } else {
            annot.putEntry("Prop_ModAdded", PdfBoolean.TRUE);
        }
    }

    /**
     * Empties the plain, changed, added, signed and unsigned lists where they exist and keeps the
     * list objects; lists never created stay null.
     */
    final void clearAll() {
        if (plainFields != null) {
            plainFields.clear();
        }
        if (changedFields != null) {
            changedFields.clear();
        }
        if (addedFields != null) {
            addedFields.clear();
        }
        if (signedFields != null) {
            signedFields.clear();
        }
        if (unsignedFields != null) {
            unsignedFields.clear();
        }
    }
}
