package welroren.secsignersigg;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import welroren.pdf.PDFAnnotationDataItem;

public class SignatureFormUpdater {

    /***********************
     *****  Attributes *****
     ***********************/
    private final PdfDocumentBase document;
    private final PdfDocumentWriter writer;

    private final PdfDictionary signatureDict;
    private PdfDictionary infoDict;
    private PdfDictionary acroForm;
    private PdfArray pendingFields = new PdfArray();
    private LinkedHashMap<String, PdfDictionary> fieldsByName = new LinkedHashMap<>();
    private LinkedHashMap<Integer, PdfDictionary> pageDicts = new LinkedHashMap<>();
    private Map<Integer, PdfPageObject> pageAnnots = new LinkedHashMap<>();

    /***************************
     *****  public members *****
     ***************************/
    /** Constructor
     *
     * @param doc the PDF document
     * @param w the PDF document writer
     */
    public SignatureFormUpdater(PdfDocumentBase doc, PdfDocumentWriter w) {
        document = doc;
        writer = w;
        signatureDict = new PdfDictionary(document);
        writer.createEntry(signatureDict, true);
    }

    /** Getter: the generated PDF signature dictionary
     *
     * @return the PDF signature dictionary
     */
    public PdfDictionary getSignatureDict() {
        return signatureDict;
    }

    /** pass the item on to the writer.
     *
     * @param item the signature annotation item
     */
    public void registerItem(PDFAnnotationDataItem item) {
        writer.setDocumentId(item);
    }

    /**
     * SetPdfFormFields
     *
     * @param formFields  a array of name/value pairs to put into PDF form field dictionaries
     */
    public void applyFieldValues(FormFieldDataItem[] formFields, boolean isSadesSignatureNotAttachable) throws ParseException, PdfException {

        if (ArrayUtils.isNotEmpty(formFields)) {

            // Create dictionary of name/value pairs to make it easier to find data to insert into our form
            Map<String, FormFieldDataItem> nametokens = Arrays.stream(formFields).
                    collect(Collectors.toMap(FormFieldDataItem::getName, Function.identity(), (prev, next) -> prev));

            for (ParsedFormField f : document.getFormFields()) {
                // Lookup is by the field's full (dotted) name, so a data item named only with the
                // partial name of a nested field finds nothing.
                FormFieldDataItem dataItem = nametokens.get(f.getFullName());

                if (dataItem == null) {
                    continue; // skip form fields without data
                }

                Object valueObj = dataItem.getValue();

                if (f instanceof FormTextField) {
                    // A null value clears a text field to the empty string rather than being
                    // skipped.
                    final String fieldValue = Objects.toString(valueObj, "");
                    ((FormTextField) f).setValue(writer, fieldValue);
                } else if (f instanceof CheckBoxFieldValueSetter) {
                    // Only the text "true", in any case, checks the box; null, "yes", "1" and
                    // anything else uncheck it.
                    boolean fieldValue = Boolean.parseBoolean(Objects.toString(valueObj, "false"));
                    ((CheckBoxFieldValueSetter) f).setValue(writer, fieldValue);
                } else if (f instanceof RadioItem) {
                    boolean fieldValue = Boolean.parseBoolean(Objects.toString(valueObj, "false"));
                    ((RadioItem) f).setChecked(writer, fieldValue);
                }
            }
        }
        // This runs even when formFields is null or empty, locking every field in the document,
        // not just those that got values.
        if (isSadesSignatureNotAttachable) {
            // Put all form fields in read only state
            for (ParsedFormField f : document.getFormFields()) {
                f.setReadOnly(writer, true);
            }
        }
    }

    /** get the info dictionary and call createEntry with it
     *
     * @param createEntry is a flag
     * @return the info dictionary
     * @throws ParseException
     */
    private final PdfDictionary getInfoDict(boolean createEntry) throws ParseException {
        if (null == infoDict) {
            PdfDictionary trailer;
            PdfDictionary infoObj;
            trailer = writer.getCatalog();

            // A missing Info entry yields a fresh dictionary that is written as a new object and
            // linked from the catalog; the createEntry flag only matters for an existing one.
            infoObj = (PdfDictionary) trailer.resolveEntry("Info");
            if (null == infoObj) {
                infoDict = new PdfDictionary(document);
                writer.createEntry(infoDict, true);
                writer.getCatalog().putEntry("Info", infoDict.toReference());
            } else {
                // The existing dictionary is copied so edits go to the write side; when
                // createEntry is false the copy is only cached here and not registered with the
                // writer.
                infoDict = infoObj.copy();
                if (createEntry) {
                    writer.createEntry((PdfObject) infoDict);
                }
            }
        }
        return infoDict;
    }

    /**
     * Returns the cached AcroForm, creating or registering it once; SigFlags is set on both paths
     * so every signed output carries it.
     */
    private final PdfDictionary getAcroForm() throws ParseException {
        if (null == acroForm) {
            PdfDictionary trailer = writer.getCatalog();
            int objectNum = -1;
            PdfObject o = trailer.resolveEntry("AcroForm");
            if (null != o) {
                if (o instanceof PdfDictionary) {
                    acroForm = (PdfDictionary)o; // direct
                } else {
                    // An indirect AcroForm is not reused as such; its object number is kept so the
                    // replacement dictionary overwrites that same object instead of getting a new
                    // number.
                    if (o.getObjectNumber() != trailer.getObjectNumber()) {
                        objectNum = o.getObjectNumber();
                    }
                }
            }

            if (null == acroForm) {
                acroForm = new PdfDictionary(document);
                acroForm.putEntry("SigFlags", PdfInteger.THREE);
                acroForm.putEntry("Fields", new PdfArray());
                if (objectNum > -1) {
                    acroForm.setObjectId(objectNum, 0);
                    writer.createEntry(acroForm, false);
                } else {
                    writer.createEntry(acroForm, true);
                }
                // The new dictionary is put directly into the catalog, replacing any reference
                // found there.
                trailer.putEntry("AcroForm", acroForm);
            } else {
                acroForm.putEntry("SigFlags", PdfInteger.THREE);
                writer.createEntry((PdfObject) acroForm);
            }
        }
        return acroForm;
    }

    /**
     * Each call may create a fresh copy of a referenced Fields array, so callers should not assume
     * two calls return the same instance.
     */
    private final PdfArray getFieldsArray() throws ParseException {
        PdfDictionary acroForm = getAcroForm();
        PdfObjectBase o = acroForm.getEntry("Fields");
        if (null == o) {
            PdfArray fields = new PdfArray();
            acroForm.putEntry("Fields", fields);
            writer.createEntry((PdfObject) acroForm);
            return fields;
        }

        // A referenced array lives in the read document; it is copied and registered so appends
        // land in the written output.
        if (o instanceof PdfReference) {  // fields possibly exist in doc db, copy them to write db
            PdfArray fields = (PdfArray) document.getObject(o.getObjectNumber()).copy();
            writer.createEntry(fields);
            return fields;
        }

        if (! (o instanceof PdfArray)) {
            throw new ParseException("The Fields object in AcroForm is " + " ot of type array. " + "(" + o.getClass() + ")", -1);
        }
        return (PdfArray) o;
    }

    /**
     * Returns null when no field name is given, the field is virtual, or no such field exists; a
     * miss is cached as a NoFormField marker so the document is searched only once per name.
     */
    private final PdfDictionary findFormField(PDFAnnotationDataItem sigItem) throws ParseException {
        // Auf ein FormField positionieren. (PDF-Formular)
        PdfDictionary fieldDict = null;
        String fieldName = sigItem.getPdfSigPositionInFormField();
        if (StringUtil.isNullOrEmpty(fieldName) || sigItem.getIsVirtualFormField()) {
            fieldDict = null;
        } else {
            fieldDict = fieldsByName.get(fieldName);
            if (fieldDict == null) {
                fieldDict = document.findFormField(sigItem.getPdfSigPositionInFormField());
                if (fieldDict == null) {
                    fieldDict = new PdfDictionary(null);
                    fieldDict.putEntry("NoFormField", PdfBoolean.TRUE);
                }
                fieldsByName.put(fieldName, fieldDict);
            }
            if (fieldDict.hasEntry("NoFormField")) {
                fieldDict = null;
            }
        }
        return fieldDict;
    }

    /**
     * Page dictionaries are cached by the rotation value of the computed annotation position,
     * which serves as the key for each target page.
     */
    private final PdfDictionary getPageDict(PDFAnnotationDataItem sigItem) throws ParseException {
        Integer rotation = document.calculateAnnotationPosition(sigItem).getRotation();
        PdfDictionary pageDict = pageDicts.get(rotation);
        if (null == pageDict) {
            return createPageDict(sigItem);
        }
        return pageDict;
    }

    /**
     * Positions 13 to 18 ask for a new blank page, but only for a visible annotation that is
     * placed neither in a form field nor by outline name.
     */
    private static boolean isBlankPageRequired(PDFAnnotationDataItem sigItem) {
        int pos = sigItem.getPdfSigPosition();
        if (sigItem.getPdfDisplayAnnotation()
                &&  StringUtil.isNullOrEmpty(sigItem.getPdfSigPositionInFormField())
                && StringUtil.isNullOrEmpty(sigItem.getPdfSigPositionInOutlineName())) {
            return pos >= 13 && pos <= 18;
        }
        return false;
    }

    /**
     * set the modification date in the info dictionary
     * @param signingTime is the new modification time
     * @param isCertification true, if an existing info dictionary is to be written again
     *
     * @throws ParseException if creating the info dictionary fails
     */
    public void setModificationDate(Date signingTime, boolean isCertification) throws ParseException {
        PdfDictionary info = getInfoDict(isCertification);
        String s = DateUtils.formatPdfDate(signingTime);
        info.putEntry("ModDate", new PdfString(s));
    }

    public void setSignatureInfo(PDFAnnotationDataItem sigItem, boolean isCertification) throws ParseException {
        if (null == sigItem) {
            return;
        }

        String[] sigInfoNames = sigItem.getSignatureInfoKeys();
        String[] sigInfos = sigItem.getSignatureInfoValues();

        int numInfoNames = null != sigInfoNames ? sigInfoNames.length : 0;
        int numInfos = null != sigInfos ? sigInfos.length : 0;

        // Keys and values pair up by index, so differing counts are rejected before anything is
        // written; a null array counts as zero.
        if (numInfoNames != numInfos) {
            throw new ParseException("PDF Sig annot item has " + numInfoNames + " sig info keys but " + numInfos + " sig infos values.", 0);
        }

        // With no pairs the Info dictionary is left untouched and not created.
        if (numInfoNames < 1) {
            return;
        }

        PdfDictionary info = getInfoDict(isCertification);

        for (int i = 0; i < numInfoNames; i++) {
            info.putEntry(sigInfoNames[i], new PdfString(sigInfos[i]));
        }
    }

    /**
     * Append text in info dictionary Producer key,
     * if this is not already done
     *
     * @param producerText is the new text
     * @param isCertification true, if an existing info dictionary is to be written again
     * @throws ParseException if creating the info dictionary fails
     */
    public void appendProducer(String producerText, boolean isCertification) throws ParseException {

        PdfDictionary infoDict = getInfoDict(isCertification);
        PdfObjectBase o = infoDict.getEntry("Producer");

        // The check avoids appending the same text again on repeated signing: e.g. Producer "X;
        // modified using S" ends with "modified using S", so a Producer that already ends with it
        // is left alone.
        if (o instanceof PdfTextObject) {
            String newProducerText = "modified using " + producerText;
            PdfTextObject to = (PdfTextObject)o;

            if (!to.endsWith(newProducerText)) {
                infoDict.putEntry("Producer", new PdfString(to.getText() + "; " + newProducerText));
            }
        } else {
            // Without a textual Producer the text goes to ModifiedBy instead, overwriting any
            // previous value there.
            infoDict.putEntry("ModifiedBy", new PdfString(producerText));
        }
    }

    /**
     * Returns the page dictionary for the computed position, cached by the same key as
     * getPageDict; with a blank page required a new page is appended and used instead of the
     * anchor page.
     */
    public PdfDictionary createPageDict(PDFAnnotationDataItem sigItem) throws ParseException {
        AnnotationRect pos = document.calculateAnnotationPosition(sigItem);
        Integer rotatedPageNo = pos.getRotation();
        PdfDictionary pageDict = pageDicts.get(rotatedPageNo);
        if (null != pageDict) {
            return pageDict;
        }

        boolean needBlankPage = isBlankPageRequired(sigItem);

        PdfDictionary annotDict;
        PdfPageObject annotPage;

        annotPage = pos.getAnchor();
        annotDict = annotPage.getDictionary().copy();

        if (needBlankPage) {
            Logger.logTrace("Add new blank page to set signature annotation.");

            PdfDocumentBase d;
            PdfPageObject blankPage;
            PdfDictionary newKidPageDict;

            // The new page shares the anchor page's parent, so it is added at the end of that
            // intermediate node's kids.
            PdfObjectBase parent = annotDict.getEntry("Parent");

            try {
                // The blank page takes the anchor page's media box, so it has the same size.
                d = PdfDocumentBase.createEmptyDocument(annotPage.getMediaBox());
            } catch (IOException e) {
                Logger.logException(e);
                throw new ParseException("Cannot create blank page for signature insertion: " + e.getMessage(), -1);
            }

            blankPage = d.getPage(0);
            newKidPageDict = blankPage.getDictionary().copy();

            // Finally a blank page resource dictionary well will need that too
            PdfDictionary newKidResDict = blankPage.getResources();
            PdfDictionary newKidContents = blankPage.getContentStream();

            // The page, resources and contents must exist in the write database before their
            // references are stored below.
            writer.createEntry(newKidPageDict, true);
            writer.createEntry(newKidResDict, true);
            writer.createEntry(newKidContents, true);

            // Now update our new kid page
            newKidPageDict.putEntry("Parent", parent);
            newKidPageDict.putEntry("Contents", newKidContents.toReference());
            newKidPageDict.putEntry("Resources", newKidResDict.toReference());

            // Now that we have all our required "minimal" page objects created in our write database we can update the page tree
            PdfDictionary newParent = (PdfDictionary)annotDict.resolveEntry("Parent").copy();

            writer.createEntry((PdfObject) newParent);
            PdfObjectBase kids = newParent.getEntry("Kids");

            // A referenced Kids array belongs to the read document and is copied and registered; a
            // direct array is modified in the parent copy itself.
            if (kids instanceof PdfReference) { // use db from document, so we must get write db to set value
                PdfArray newKids = (PdfArray) newParent.getEntry("Kids").copy();
                newKids.append(new PdfObject[]{newKidPageDict.toReference()});

                writer.createEntry(newKids);
                // Count is raised by one for the new leaf page.
                PdfInteger count = (PdfInteger) newParent.getEntry("Count");
                newParent.putEntry("Count", new PdfInteger(count.intValue() + 1));
            } else {
                PdfArray newKids = (PdfArray) newParent.getEntry("Kids");
                newKids.append(new PdfObject[]{newKidPageDict.toReference()});

                newParent.putEntry("Kids", newKids);
                PdfInteger count = (PdfInteger) newParent.getEntry("Count");
                newParent.putEntry("Count", new PdfInteger(count.intValue() + 1));
            }

            // Before leaving the page tree alone we must also check if all nodes give accurate counts!
            PdfDictionary ancestor = (PdfDictionary)annotDict.resolveEntry("Parent");
            // Walks up to the root of the page tree: stops at the first node without a Parent or
            // whose Type is not Pages.
            while (null != ancestor.getEntry("Parent") && "Pages".equals(ancestor.getEntry("Type").toString())) {
                if (newParent.getObjectNumber() != ancestor.getObjectNumber()) {
                    PdfInteger c = (PdfInteger)ancestor.getEntry("Count");
                    ancestor.putEntry("Count", new PdfInteger(c.intValue() + 1));
                    writer.createEntry((PdfObject) ancestor);
                }
                ancestor = (PdfDictionary)ancestor.resolveEntry("Parent");
            }

            // When the root is not the direct parent, its count is raised by one for the new page;
            // intermediate nodes between them are raised in the walk above.
            if (newParent.getObjectNumber() != ancestor.getObjectNumber()) {
                PdfInteger n = (PdfInteger)ancestor.getEntry("Count");
                ancestor.putEntry("Count", new PdfInteger(n.intValue() + 1));
                writer.createEntry((PdfObject) ancestor);
            }

            pos.setAnchor(blankPage);
            // The position key is advanced by one so it refers to the inserted page rather than
            // the anchor.
            pos.setRotation(pos.getRotation() + 1);

            annotPage = blankPage;
            annotDict = newKidPageDict;
        }

        // Caching under the key from before the shift keeps later lookups for the same item on
        // this page.
        pageDicts.put(rotatedPageNo, annotDict);
        pageAnnots.put(rotatedPageNo, annotPage);
        writer.createEntry((PdfObject) annotDict);
        return annotDict;
    }

    public void prepareAnnotations(PDFAnnotationDataItem sigItem) throws ParseException {
        boolean onFormField = null != findFormField(sigItem);
        boolean needBlankPage = isBlankPageRequired(sigItem);

        PdfDictionary pageDict = getPageDict(sigItem);
        PdfObjectBase annotsKey = pageDict.getEntry("Annots");
        PdfArray annotsArray;

        // With a blank page the dictionary came from the writer, so references resolve there;
        // otherwise they point into the read document.
        if (annotsKey instanceof PdfReference) {
            if (needBlankPage) {
                annotsKey = writer.getObject(annotsKey.getObjectNumber());
            } else {
                annotsKey = document.getObject(annotsKey.getObjectNumber());
            }
        }

        if (annotsKey instanceof PdfArray) {
            // The array is copied so adding the signature annotation never changes the source
            // document's array.
            annotsArray = ((PdfArray)annotsKey).copy();
        } else {
            annotsArray = new PdfArray();
        }

        // Annots and resources are only set on the page when not signing into a form field
        if (!onFormField) {
            pageDict.putEntry("Annots", annotsArray);
            PdfObjectBase resourceObj = pageDict.getEntry("Resources");

            // If a page does not have a resource dict take the one of its parent, if that is a Pages node
            if (null == resourceObj) {
                PdfObject e = pageDict.resolveEntry("Parent");
                if (e instanceof PdfDictionary) {
                    PdfDictionary parent = (PdfDictionary)e;
                    PdfObjectBase type = parent.getEntry("Type");

                    if (type instanceof PdfName) {
                        if (((PdfName)type).getName().equals("Pages")) {
                            resourceObj = parent.getEntry("Resources");
                        }
                    }
                }
            }

            PdfDictionary resourceDict;
            boolean insertDirect = true;

            if (resourceObj instanceof PdfReference) {
                if (needBlankPage) {
                    resourceObj = writer.getObject(resourceObj.getObjectNumber());
                } else {
                    resourceObj = document.getObject(resourceObj.getObjectNumber());
                }
                // A referenced resource dictionary stays indirect: the copy is registered and the
                // page links to it by reference.
                insertDirect = false;
            }

            if (resourceObj instanceof PdfDictionary) {
                resourceDict = ((PdfDictionary)resourceObj).copy();
                if (!insertDirect) {
                    writer.createEntry((PdfObject) resourceDict);
                }
            } else {
                resourceDict = new PdfDictionary(document);
                writer.createEntry(resourceDict, true);
            }

            if (insertDirect) {
                pageDict.putEntry("Resources", resourceDict);
            } else {
                pageDict.putEntry("Resources", resourceDict.toReference());
            }
        }
    }

    private final void prepareFormFieldsFor(PDFAnnotationDataItem sigItem) throws ParseException {
        // Only real signatures update the AcroForm; endorsements, initials and annotation-only
        // items are rejected.
        if (sigItem.getIsEndorsement() || sigItem.getIsInitials() || sigItem.getIsAnnotationOnly()) {
            throw new ParseException("Cannot update AcroForm dictionary with a simple signature annotation or an endorsement annotation.", -2);
        }

        boolean onFormField = null != findFormField(sigItem);
        PdfDictionary acroForm = getAcroForm();

        if (onFormField) {
            // NeedAppearances is only forced to false when present, so viewers do not regenerate
            // appearances and change the signed field.
            if (acroForm.hasEntry("NeedAppearances")) {
                acroForm.putEntry("NeedAppearances", PdfBoolean.FALSE);
            }

            appendProducer("Acme PdfSeal", false);
        } else {
            // Called for its side effect of making sure a Fields array exists and is registered.
            getFieldsArray();
        }
    }

    /**
     * Adds each pending field at most once to the AcroForm Fields; does nothing when no fields
     * were collected.
     */
    public void mergePendingFields(PDFAnnotationDataItem sigItem) throws ParseException {
        if (null == pendingFields || pendingFields.size() < 1) {
            return;
        }

        prepareFormFieldsFor(sigItem);

        PdfArray fields = getFieldsArray();

        if (null != fields) {
            for (int i = 0; i < pendingFields.size(); i++) {
                PdfObject field = (PdfObject) pendingFields.get(i);
                if (!fields.contains(field)) {
                    fields.append(new PdfObject[]{field});
                }
            }
        }
    }

    public PdfDictionary prepareFormField(PDFAnnotationDataItem sigItem) throws ParseException {
        if (sigItem.getIsEndorsement() || sigItem.getIsInitials() || sigItem.getIsAnnotationOnly()) {
            throw new ParseException("Cannot update form field dictionary for V entry with a simple signature annotation or an endorsement annotation.", -2);
        }

        // The form field is possibly to be updated with a reference to the signature dictionary
        PdfDictionary fieldDict = findFormField(sigItem);

        // Only a field of type Sig gets the V reference; a missing or other field is returned
        // unchanged.
        if (PdfSignature.isSignatureField(fieldDict)) {
            writer.createEntry((PdfObject) fieldDict);
            fieldDict.putEntry("V", signatureDict.toReference());
            if (fieldDict.hasEntry("Ff")) {
                PdfInteger ff = (PdfInteger)fieldDict.getEntry("Ff");
                // Sets the read-only bit in the existing field flags, e.g. 2 becomes 3.
                fieldDict.putEntry("Ff", new PdfInteger(ff.intValue() | 1));
            } else {
                fieldDict.putEntry("Ff", PdfInteger.ONE);
            }

            Logger.logTrace("Found PDF form field '" + sigItem.getPdfSigPositionInFormField() +
                    "' with type /Sig. Will use this field as signature annotation");
        }

        return fieldDict;
    }

    /** set the signing date in the signature dictionary
     *
     * @param signDate is the new signing date or null
     *
     */
    public void setSignDate(Date signDate) {
        if (null != signDate) {
            signatureDict.putEntry("M", PdfDateParser.toPdfDate(signDate));
        }
    }

    /** set signatureDict values of Description, ContactInfo, Name, Reason and Location
     * field keys
     *
     * @param sigItem is the mapping for the data item
     */
    public void setSignatureMetadata(PDFAnnotationDataItem sigItem) {
        if (null == sigItem) {
            return;
        }

        String sigContactInfo = sigItem.getPdfSigContactInfo();
        String sigDescription = sigItem.getPdfSigDescription();
        String sigLocation = sigItem.getPdfSigLocation();
        String sigReason = sigItem.getPdfSigReason();

        // %FILENAME% in the reason is replaced only when the document provides a message.
        if (null != sigReason && null != document.getFileName()) {
            sigReason = StringUtil.replaceAllOf(sigReason, "%FILENAME%", document.getFileName());
        }

        if (!StringUtil.isNullOrEmpty(sigDescription)) {
            // Strings are encoded as ISO-8859-1, so characters outside Latin-1 cannot be kept and
            // are replaced by the encoder.
            PdfString s = new PdfString(sigDescription.getBytes(StandardCharsets.ISO_8859_1));
            signatureDict.putEntry("Description", s);
        }

        if (!StringUtil.isNullOrEmpty(sigContactInfo)) {
            PdfString s = new PdfString(sigContactInfo.getBytes(StandardCharsets.ISO_8859_1));
            signatureDict.putEntry("ContactInfo", s);
            // The contact info is also written as the signer Name.
            signatureDict.putEntry("Name", s);
        }

        if (!StringUtil.isNullOrEmpty(sigReason)) {
            PdfString s = new PdfString(sigReason.getBytes(StandardCharsets.ISO_8859_1));
            signatureDict.putEntry("Reason", s);
        }

        if (!StringUtil.isNullOrEmpty(sigLocation)) {
            PdfString s = new PdfString(sigLocation.getBytes(StandardCharsets.ISO_8859_1));
            signatureDict.putEntry("Location", s);
        }
    }

    public void addSignatureAnnotation(PDFAnnotationDataItem sigItem, Date signingTime, int signatureFieldId, boolean updateFormFields) throws ParseException {
        PdfDictionary fieldDict = findFormField(sigItem);
        PdfDictionary pageDict = getPageDict(sigItem);
        PdfArray annots;
        // Only with updateFormFields are new fields collected for mergePendingFields; otherwise
        // they go into a throwaway array.
        PdfArray fields = updateFormFields ? pendingFields : new PdfArray();

        annots = writer.getEntry(pageDict, "Annots", PdfArray.class);
        document.addSignatureAnnotation(writer, pageDict, annots, fields, signatureDict.getObjectNumber(), signatureFieldId, fieldDict, sigItem, signingTime);
    }
}
