package welroren.secsignersigg;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

import welroren.pdf.PDFAnnotationDataItem;
import welroren.secsignersigg.PdfFontFactory.StandardFontType;

/**
 * Helper class for writing to an already parsed pdf file.
 */
public class PdfDocumentWriter {
    private PdfDocumentBase document;
    private PdfDictionary trailer;
    private PdfDictionary catalog;
    private List<PdfDictionary> newPages;
    private HashMap<Integer, PdfFont> wrapperCache;
    private HashMap<String, PdfDictionary> fontCache;
    private final LinkedHashMap<Integer, ObjectEntry> objectEntries;
    private Set<String> fieldNames;
    private final boolean newDocument;

    /**
     * Initializes a new instance backed by the specified pdf document.
     *
     * @param pdf the pdf backend
     * @throws ParseException occurs on parse error
     */
    public PdfDocumentWriter(PdfDocumentBase pdf) throws ParseException {
        this.document = pdf;
        trailer = pdf.trailers.getFirstDocument().copy();
        catalog = (PdfDictionary) trailer.resolveEntry("Root").copy();
        objectEntries = new LinkedHashMap<>();
        wrapperCache = new HashMap<>();
        fontCache = new HashMap<>();
        newDocument = false;
        addCatalog();
    }

    /**
     * Initializes a new instance backed by a new, internally created pdf document with the specified document bytes.
     *
     * @param bytes the document bytes
     * @throws ParseException occurs on parse error
     * @throws PdfException   occurs on pdf error
     */
    public PdfDocumentWriter(byte[] bytes) throws ParseException, PdfException {
        this(new PdfDocument(bytes));
    }

    /**
     * Initializes a new instance that is backed by a new, empty pdf document.
     */
    public PdfDocumentWriter() {
        this.objectEntries = new LinkedHashMap<>();
        this.wrapperCache = new HashMap<>();
        this.fontCache = new HashMap<>();
        this.newDocument = true;
        this.initNewDocument();
    }

    /**
     * Adds object element to cache.
     *
     * @param obj  object to process
     * @param offs offset added to the object numbers of the object and its references
     * @return new object number
     */
    public int registerObject(PdfObject obj, int offs) {
        int objNum = obj.getObjectNumber() + offs;

        // Page detection has to happen before the shift, because the flag is passed down into the
        // recursive shift of the page's entries.
        boolean isPage = obj.getClass() == PdfDictionary.class && ((PdfDictionary) obj).isType("Page");

        // The entry is filed under the shifted number with generation 0. An existing entry with
        // the same shifted number is replaced.
        ObjectEntry v = new ObjectEntry(obj, objNum, 0);
        this.objectEntries.put(v.getObjectNumber(), v);

        // Exact class checks are used here, so subclasses of PdfArray or PdfDictionary are
        // registered but their references are not shifted.
        if (obj.getClass() == PdfArray.class) {
            shiftArray((PdfArray) obj, offs, isPage);
        } else if (obj.getClass() == PdfDictionary.class) {
            shiftDictionary((PdfDictionary) obj, offs, isPage);
        }

        return objNum;
    }

    /**
     * Adds offs to the number of every direct and nested reference in the dictionary, in place.
     * The dictionary itself is changed and is not copied. Null entries are skipped.
     */
    private final void shiftDictionary(PdfDictionary dict, int offs, boolean isPage) {
        for (String key : dict.getEntries().keySet()) {
            PdfObjectBase entry = dict.getEntry(key);

            if (entry == null) {
                continue;
            }

            if (entry.getClass() == PdfReference.class) {
                PdfReference reference = (PdfReference) entry;
                reference.setObjectNumber(reference.getObjectNumber() + offs);
            } else if (entry.getClass() == PdfDictionary.class) {
                shiftDictionary((PdfDictionary) entry, offs, isPage);
            } else if (entry.getClass() == PdfArray.class) {
                shiftArray((PdfArray) entry, offs, isPage);
            }
        }
    }

    /**
     * This is the array counterpart of shiftDictionary. It mutates the references inside the array
     * in place and recurses into nested dictionaries and arrays.
     */
    private final void shiftArray(PdfArray array, int offs, boolean isPage) {
        for (PdfObjectBase entry : array) {
            if (entry == null) {
                continue;
            }

            if (entry.getClass() == PdfReference.class) {
                PdfReference r = (PdfReference) entry;
                r.setObjectNumber(r.getObjectNumber() + offs);
            } else if (entry.getClass() == PdfDictionary.class) {
                shiftDictionary((PdfDictionary) entry, offs, isPage);
            } else if (entry.getClass() == PdfArray.class) {
                shiftArray((PdfArray) entry, offs, isPage);
            }
        }
    }

    /**
     * Imports a new external entry to the backend document as entry and returns its entry object.
     *
     * @param obj the object to import
     * @return the new entry object of the imported object
     */
    public ObjectEntry createEntry(PdfObject obj) {
        return createEntry(obj, false);
    }

    /**
     * Imports a new external entry to the backend document as entry and returns its entry object.
     *
     * @param obj         the object to import
     * @param assignToken forces the assignment of a new object number
     * @return the new entry object of the imported object
     */
    public ObjectEntry createEntry(PdfObject obj, boolean assignToken) {
        ObjectEntry result = new ObjectEntry(obj);
        this.addEntry(result, assignToken);
        return result;
    }

    /**
     * Adds an object entry to the backend document.
     *
     * @param entry the object entry
     */
    public void addEntry(ObjectEntry entry) {
        addEntry(entry, false);
    }

    /**
     * Adds an object entry to the backend document. In a new document an entry without object number is
     * added as indirect object.
     *
     * @param entry           the object entry
     * @param assignReference forces the assignment of a new object number
     */
    public void addEntry(ObjectEntry entry, boolean assignReference) {
        PdfObject obj = entry.getValue();

        // In a new document, an entry without a number goes straight into the backing document as
        // an indirect object. It is never placed in objectEntries, so buildUpdatedBytes will not
        // see it.
        if (this.newDocument && entry.getObjectNumber() == 0) {
            PdfReference reference = this.document.addIndirectObject(obj);
            entry.objectNumber = reference.getObjectNumber();
            entry.generation = reference.getGeneration();
        } else {
            // A number is only assigned when the object has none, or when the caller asks for one.
            // Otherwise the existing number is kept, so the entry overwrites any earlier entry
            // under that number. Re-adding a modified object relies on this.
            if (obj.getObjectNumber() == 0 || assignReference) {
                this.document.assignObjectNumber(obj);
                entry.objectNumber = entry.getValue().getObjectNumber();
                entry.generation = entry.getValue().getGeneration();
            }

            // The map is keyed by the object's own number, and the LinkedHashMap keeps insertion
            // order for the xref writer. A duplicate number keeps its first position in the order
            // but takes the new value.
            this.objectEntries.put(obj.getObjectNumber(), entry);
        }
    }

    /**
     * Registers the catalog as object entry.
     */
    public void addCatalog() {
        this.createEntry(this.getCatalog());
    }

    /**
     * Tries to add a font reference within a resource dictionary. The font is created using the PdfFontFactory method
     * createStandardFont. If the resource dictionary already contains a font reference, no new font is added.
     *
     * @param fonts    the resource dictionary for the font entry
     * @param baseFont the font type
     * @return the identifier of the added resource font descriptor within the resource dictionary
     */
    public String addFont(PdfDictionary fonts, StandardFontType baseFont) {
        return addFont(fonts, baseFont, false);
    }

    /**
     * Tries to add a font reference within a resource dictionary. The font is created using the PdfFontFactory method
     * createStandardFont. If the resource dictionary already contains a font reference, no new font is added.
     *
     * @param fonts  the resource dictionary for the font entry
     * @param baseFont the font type
     * @param created indicates whether the font is registered as object entry and added by reference
     * @return the identifier of the added resource font descriptor within the resource dictionary
     */
    public String addFont(PdfDictionary fonts, StandardFontType baseFont, boolean created) {
        // The key includes the enum hash code, so the same font type gives the same key within one
        // run of the program.
        String key = fontKey(baseFont);

        // If the resource dictionary already has this key, the method returns early and nothing is
        // created or cached.
        if (fonts.hasEntry(key)) {
            return key;
        }

        try {
            PdfDictionary font;

            // The cache is per writer and is keyed by the font key. Only a font registered as an
            // object entry is cached, so a later call with created=true never references an
            // unregistered object.
            if (fontCache.containsKey(key)) {
                font = fontCache.get(key);
            } else {
                font = PdfFontFactory.createStandardFont(baseFont, key, document);

                if (created) {
                    this.createEntry(font);
                    fontCache.put(key, font);
                }
            }

            if (created) {
                fonts.putEntry(key, font.toReference());
            } else {
                fonts.putEntry(key, font);
            }
        } catch (ParseException e) {
            Logger.logError("Cannot add font '" + baseFont.getPdfName() + "' to dictionary!");
        }

        return key;
    }

    /**
     * Creates a font key for StandardFontType.
     *
     * @param baseFont the font type
     * @return the font identifier
     */
    public static String fontKey(StandardFontType baseFont) {
        return StringUtil.stripChar(baseFont.getPdfName(), '/') + "-" + baseFont.hashCode();
    }

    /**
     * Generates a document id by hashing the current time and free memory with a random salt.
     *
     * @return the id bytes
     */
    public static final byte[] generateId() {
        // The seed combines the clock and free memory, and a random salt is mixed in before
        // hashing. This makes two IDs generated in the same millisecond differ.
        long currentTimeMillis = System.currentTimeMillis();
        long freeMemory = Runtime.getRuntime().freeMemory();
        String seed = currentTimeMillis + "+" + freeMemory;
        byte[] salt = new byte[16];
        new Random().nextBytes(salt);
        MD5Digest hasher = new MD5Digest();
        hasher.update(salt);
        hasher.update(seed.getBytes());
        return hasher.doFinal();
    }

    /**
     * Inserts a new PdfDictionary Page object.
     *
     * @param width  the width of the page
     * @param height the height of the page
     * @return the new page object
     */
    public PdfDictionary addPage(int width, int height) {
        if (newPages == null) {
            newPages = new ArrayList<>();
        }

        PdfArray mediaBox = new PdfArray();
        // A MediaBox is [0 0 width height]. For example, 595 x 842 gives the page size that
        // toPdfDocument uses by default.
        mediaBox.append(new PdfObject[]{PdfInteger.ZERO});
        mediaBox.append(new PdfObject[]{PdfInteger.ZERO});
        mediaBox.append(new PdfObject[]{new PdfInteger(width)});
        mediaBox.append(new PdfObject[]{new PdfInteger(height)});

        PdfDictionary resources = new PdfDictionary(document);
        resources.putEntry("Font", this.createEntry(new PdfDictionary(document)).toReference());
        resources.putEntry("XObject", this.createEntry(new PdfDictionary(document)).toReference());

        // create page
        PdfDictionary page = new PdfDictionary(document);
        // The page is registered before its entries are filled in. Its object number must exist
        // before page.toReference() is used in Kids.
        this.createEntry(page);
        page.putEntry("Type", PdfName.PAGE);
        page.putEntry("Parent", catalog.getEntry("Pages"));
        page.putEntry("MediaBox", mediaBox);
        page.putEntry("Resources", this.createEntry(resources).toReference());
        // Contents is registered through createEntry and put as a reference.
        page.putEntry("Contents", this.createEntry(new PdfDictionary(document)).toReference());

        try {
            PdfDictionary pages = this.getEntry(this.catalog, "Pages", PdfDictionary.class);

            if (pages == null) {
                Logger.logError("Did not find a Pages dictionery in the document trailer.");
            } else {
                PdfArray sub = this.getEntry(pages, "Kids", PdfArray.class);

                if (sub == null) {
                    sub = new PdfArray();
                    pages.putEntry("Kids", sub);
                }

                sub.append(new PdfObject[]{page.toReference()});
                // Count is set to the length of Kids, so it only matches a flat page tree.
                pages.putEntry("Count", new PdfInteger(sub.size()));
                // Pages is registered again so that the changed Kids and Count are written out.
                this.createEntry(pages);
            }
        } catch (ParseException x) {
            Logger.logException(x);
        }

        newPages.add(page);
        return page;
    }

    /**
     * Inserts a new element hooked up to the specified page in the document.
     *
     * @param field the field description
     */
    public void addFormField(AbstractFormElement field) throws ParseException, PdfException {
        if (field == null) {
            return;
        }

        FormField formField = field.createAnnotation();
        this.addFormField(formField, field.getPageNumber(), field.getLocation());
    }

    /**
     * Inserts a new element hooked up to the specified page in the document.
     *
     * @param formField   the field description
     * @param pageNumber the page to draw the field
     * @param location   the location section on the form page
     */
    public void addFormField(FormField formField, int pageNumber, PdfRectangle location) throws ParseException, PdfException {
        if (formField == null) {
            return;
        }

        Set<String> fieldNames = this.getFieldNames();

        // Names come from both the existing form fields and the fields added through this writer.
        // A duplicate title is rejected before anything is changed.
        if (fieldNames.contains(formField.getTitle())) {
            throw new PdfException("A formfield with name '" + formField.getTitle() + "' already exist in PDF document or was already added.");
        }

        boolean createdForm = false;

        PdfDictionary page = this.getPageDictionary(pageNumber);
        PdfDictionary acroForm = this.getEntry(this.getCatalog(), "AcroForm", PdfDictionary.class);

        if (acroForm == null) {
            acroForm = new PdfDictionary(this.getDocument());
            this.createEntry(acroForm);
            this.getCatalog().putEntry("AcroForm", acroForm.toReference());
            createdForm = true;
        }

        PdfDictionary resources = this.getEntry(acroForm, "DR", PdfDictionary.class);

        if (resources == null) {
            resources = new PdfDictionary(this.getDocument());
            this.createEntry(resources);
            acroForm.putEntry("DR", resources.toReference());
        }

        PdfDictionary fonts = this.getEntry(resources, "Font", PdfDictionary.class);

        if (fonts == null) {
            fonts = new PdfDictionary(this.getDocument());
            this.createEntry(fonts);
            resources.putEntry("Font", fonts.toReference());
        }

        this.addFont(fonts, formField.getFont(), true);

        PdfArray fields = this.getEntry(acroForm, "Fields", PdfArray.class);

        if (fields == null) {
            fields = new PdfArray();

            // A newly created AcroForm is already registered. An existing one has to be registered
            // here so that the new Fields array is written.
            if (!createdForm) {
                this.createEntry(acroForm);
            }
        }

        // Fields is put inline on every call. A Fields array that was stored as a reference is
        // therefore replaced by the resolved array.
        acroForm.putEntry("Fields", fields);

        // This is checked before resolving. If Annots is an indirect array, that array object must
        // be rewritten. Otherwise the page holds the array inline, so the page itself is
        // rewritten.
        boolean cached = page.isReference("Annots");
        PdfArray annots = this.getEntry(page, "Annots", PdfArray.class);

        if (annots == null) {
            annots = new PdfArray();
            page.putEntry("Annots", annots);
            this.createEntry(page);
        } else {
            if (cached) {
                this.createEntry(annots);
            } else {
                this.createEntry(page);
            }
        }

        PdfDictionary createdField = formField.createField(this, pageNumber, location);

        // The same field dictionary is referenced from both AcroForm Fields and the page Annots,
        // so it acts as a merged field and widget.
        fields.append(new PdfObject[]{createdField.toReference()});
        annots.append(new PdfObject[]{createdField.toReference()});

        // The title is recorded only after a successful add, so a failed attempt can be retried
        // with the same name.
        fieldNames.add(formField.getTitle());
    }

    /**
     * This is loaded lazily once from the parsed document and then kept in sync by addFormField.
     */
    private final Set<String> getFieldNames() throws ParseException {
        if (this.fieldNames == null) {
            List<ParsedFormField> fields = document.getFormFields();
            this.fieldNames = fields.stream().map(ParsedFormField::getFullName).collect(Collectors.toSet());
        }

        return this.fieldNames;
    }

    /**
     * Converts this writer to a new PDF document.
     *
     * @return the new PDF document result
     * @throws ParseException occurs on parse error
     * @throws IOException    occurs on I/O error
     */
    public PdfDocument toPdfDocument() throws ParseException, IOException, PdfException {
        if (this.newDocument) {
            PdfDictionary pages = this.getEntry(getCatalog(), "Pages", PdfDictionary.class);
            PdfArray kids = this.getEntry(pages, "Kids", PdfArray.class);

            // A new document with no pages gets one default page before saving, 595 x 842.
            if (kids == null || kids.size() == 0) {
                this.addPage(595, 842);
            }

            byte[] newDocumentData = document.saveToBytes();
            return new PdfDocument(newDocumentData);
        } else {
            byte[] newDocumentData = buildUpdatedBytes();
            PdfDocument result = new PdfDocument(newDocumentData);
            result.setFileName(document.getFileName());
            return result;
        }
    }

    /**
     * Builds the byte array result for the written pdf.
     *
     * @return the new byte array
     * @throws IOException    occurs on I/O error
     * @throws ParseException occurs on parse error
     */
    public byte[] buildUpdatedBytes() throws IOException, ParseException {
        byte[] newObjectBytes, tempBytes;
        // This is an incremental update. The original bytes are kept unchanged and new objects,
        // xref and trailer are appended after them.
        int oriLen = document.documentData.length;
        newObjectBytes = encodeNewObjects(oriLen);
        tempBytes = new byte[oriLen + newObjectBytes.length];
        System.arraycopy(document.documentData, 0, tempBytes, 0, oriLen);
        System.arraycopy(newObjectBytes, 0, tempBytes, oriLen, newObjectBytes.length);
        return tempBytes;
    }

    /**
     * Creates a byte array which contains all new or modified objects of this document and which
     * contains a valid xref and trailer table.
     *
     * @param oriLen The length of the original document bytes
     * @return the new array of bytes
     * @throws IOException    occurs on I/O error
     * @throws ParseException occurs on parse error
     */
    public byte[] encodeNewObjects(int oriLen) throws IOException, ParseException {
        Logger.logTrace("Encoding new objects for new PDF document version.");
        long start = System.currentTimeMillis();

        PdfDictionary catalog = this.getCatalog();
        PdfDictionary trailer = this.getTrailer();
        // The catalog is registered again so that it is always part of the update.
        this.createEntry(catalog);

        // get first offset
        Integer offset = this.document.trailerOffsets.stream().filter(i -> i >= 0).findFirst().get();

        byte[] result = document.writeXrefAndTrailer(this.objectEntries, trailer, catalog.toReference(), oriLen, offset, document.hasEncryptDict());

        Logger.logTrace("Encoding of new objects for new PDF document version took " + (System.currentTimeMillis() - start) + "ms.");
        return result;
    }

    private final void initNewDocument() {
        this.document = new PdfDocument();
        this.trailer = new PdfDictionary(this.document);
        PdfDictionary catalog = new PdfDictionary(this.document);
        PdfDictionary docinfo = new PdfDictionary(this.document);
        PdfDictionary pages = new PdfDictionary(this.document);
        pages.putEntry("Type", PdfName.PAGES);
        pages.putEntry("Kids", new PdfArray());

        byte[] id = generateId();

        // Root and Info are added as indirect objects before the catalog and info are filled in.
        // They are changed afterwards through the same instances.
        trailer.putEntry("Root", document.addIndirectObject(catalog));
        trailer.putEntry("Info", document.addIndirectObject(docinfo));
        // Both ID elements start out equal, and setDocumentId only replaces the second one.
        trailer.putEntry("ID", new PdfArray(new byte[][]{id, id}));

        catalog.putEntry("Type", PdfName.CATALOG);
        catalog.putEntry("Pages", document.addIndirectObject(pages));
        this.catalog = catalog;

        docinfo.putEntry("Creator", new PdfString("Sample Document Writer"));
        docinfo.putEntry("Producer", new PdfString("Sample Document Writer"));
        Date d = new Date();
        // The same Date is used for both entries, so CreationDate and ModDate match.
        docinfo.putEntry("CreationDate", PdfDateParser.toPdfDate(d));
        docinfo.putEntry("ModDate", PdfDateParser.toPdfDate(d));
        document.addTrailer(this.trailer);
    }

    /**
     * Gets the backing pdf document.
     *
     * @return the document
     */
    public PdfDocumentBase getDocument() {
        return this.document;
    }

    /**
     * Get the pdf trailer object of the backend.
     *
     * @return the trailer
     */
    public PdfDictionary getTrailer() {
        return this.trailer;
    }

    /**
     * Get the pdf catalog object of the backend.
     *
     * @return the catalog
     */
    public PdfDictionary getCatalog() {
        return this.catalog;
    }

    /**
     * Gets the AcroForm dictionary of the catalog or null if not available.
     *
     * @return the AcroForm dictionary
     */
    public PdfDictionary getAcroForm() {
        try {
            return this.getEntry(this.getCatalog(), "AcroForm", PdfDictionary.class);
        } catch (ParseException ignored) {
            return null;
        }
    }

    /**
     * Wrap object entry to pdf font (object caching).
     *
     * @param objectEntry the font object
     * @return the wrapped pdf font instance
     * @throws ParseException occurs on parse error
     */
    public PdfFont getWrapper(PdfDictionary objectEntry) throws ParseException {
        Integer objectNumber = objectEntry.getObjectNumber();
        // Wrappers are cached by object number. A dictionary with object number 0 is not cached.
        if (objectNumber == 0) {
            return new PdfFont(this.getDocument(), objectEntry);
        }

        PdfFont result = this.wrapperCache.get(objectNumber);

        if (result == null) {
            result = new PdfFont(this.getDocument(), objectEntry);
            this.wrapperCache.put(objectNumber, result);
        }

        return result;
    }

    /**
     * Gets an object from the object collection by object number.
     *
     * @param objNum the object number
     * @return the object
     */
    public PdfObject getObject(int objNum) {
        ObjectEntry val = this.objectEntries.get(objNum);

        if (val == null) {
            return null;
        }

        return val.getValue();
    }

    /**
     * Returns an object from the input file for further processing.
     *
     * @param objNum object number
     * @return PdfDictionary
     */
    public PdfObject loadObject(int objNum) throws ParseException {
        // Objects changed in this writer take precedence over the parsed original.
        PdfObject obj = this.getObject(objNum);

        if (obj == null) {
            obj = this.document.getObject(objNum);
        }

        return obj;
    }

    /**
     * Gets an entry value from a specified dictionary object.
     *
     * @param dict the dictionary object
     * @param key  the dictionary entry key to get
     * @return the entry value or null if not found
     */
    public PdfObjectBase getEntry(PdfDictionary dict, String key) throws ParseException {
        PdfObjectBase result = dict.getEntry(key);

        // Only a single level of reference is resolved, using the writer's view first.
        if (result != null && result.getClass() == PdfReference.class) {
            result = this.loadObject(result.getObjectNumber());
        }

        return result;
    }

    /**
     * Gets an entry value from a specified dictionary object.
     *
     * @param dict  the dictionary object
     * @param key   the dictionary entry key to get
     * @param clazz the value class to convert to
     * @return the entry value of the given type or null if not found or type does not match
     */
    @Nullable
    public <T extends PdfObjectBase> T getEntry(PdfDictionary dict, String key, Class<T> clazz) throws ParseException {
        PdfObjectBase obj = this.getEntry(dict, key);

        // An exact class match is required. A subclass or a different type gives null.
        if (obj != null && obj.getClass() == clazz) {
            return (T) obj;
        }

        return null;
    }

    /**
     * Sets the document version info within the pdf.
     *
     * @param docInfo the document info to craft the doc id
     */
    public void setDocumentId(PDFAnnotationDataItem docInfo) {
        PdfDictionary trailer = this.getTrailer();

        // The ID is left untouched when it is missing or when the document is encrypted.
        if (!trailer.hasEntry("ID") || document.isEncrypted()) {
            return;
        }

        PdfObjectBase id = trailer.getEntry("ID");

        // Only a two-element ID whose second element is a hex string is updated. Anything else is
        // left as it is.
        if (id.getClass() != PdfArray.class || ((PdfArray) id).size() != 2) {
            return;
        }

        id = ((PdfArray) id).get(1);

        if (id.getClass() != PdfHexString.class) {
            return;
        }

        if (docInfo == null || docInfo.getDocumentIdVersion() == null) {
            // If no version ID is supplied, a fresh one is generated and returned through docInfo
            // when docInfo exists.
            byte[] altId = generateId();
            ((PdfHexString) id).setBytes(altId);

            if (docInfo != null) {
                docInfo.setDocumentIdVersion(altId);
            }
        } else {
            ((PdfHexString) id).setBytes(docInfo.getDocumentIdVersion());
        }
    }

    /**
     * Gets the page in the pdf document by index.
     *
     * @param pageIndex the page index to get
     * @return the page object
     */
    public PdfPageObject getPage(int pageIndex) throws ParseException {
        PdfPageObject page = this.getDocument().getPage(pageIndex);

        if (page == null) {
            throw new ParseException("Cannot find page dictionary. PDF page object is null or number of pages is smaller than requested index.", pageIndex);
        }

        return page;
    }

    /**
     * Gets the page dictionary in the pdf document by index.
     *
     * @param pageIndex the page index to get
     * @return the page dictionary
     */
    public PdfDictionary getPageDictionary(int pageIndex) throws ParseException {
        return this.getPageDictionary(pageIndex, false);
    }

    /**
     * Gets the page dictionary in the pdf document by index.
     *
     * @param pageIndex the page index to get
     * @param safe      if true, the page dictionary is loaded by its object number, preferring modified objects
     * @return the page dictionary
     */
    public PdfDictionary getPageDictionary(int pageIndex, boolean safe) throws ParseException {
        if (this.newDocument) {
            // In a new document, pages come only from newPages, which addPage fills in.
            if (this.newPages == null || this.newPages.size() <= pageIndex) {
                throw new ParseException("Cannot find page dictionary. New pages list is null or smaller than requested index.", pageIndex);
            }

            return this.newPages.get(pageIndex);
        }

        PdfPageObject page = this.getDocument().getPage(pageIndex);

        if (page == null) {
            throw new ParseException("Cannot find page dictionary. PDF page object is null or number of pages is smaller than requested index.", pageIndex);
        }

        if (safe) {
            return (PdfDictionary) this.loadObject(page.getObjectNumber());
        }

        return page.getDictionary();
    }

    /**
     * Gets the form fields of the pdf document.
     *
     * @return the list of form fields
     */
    public List<ParsedFormField> getFormFields() throws ParseException {
        return this.document.getFormFields();
    }

    /**
     * Replaces the text tokens defined by the input values.
     *
     * @param replacements the strings to replace
     */
    public void replaceText(Map<String, String> replacements) throws ParseException, PdfException {
        if (MapHelper.isEmpty(replacements)) {
            return;
        }

        PdfPositionFinder pfinder = new PdfPositionFinder(this.document.getDocumentData());
        pfinder.setStrict(true);

        Map<Integer, List<KeywordPosition>> posMap = new HashMap<>();
        Map<Integer, Set<String>> keyMap = new HashMap<>();

        for (String keyword : replacements.keySet()) {
            // Null or empty keywords are skipped.
            if (StringUtil.isNullOrEmpty(keyword)) {
                continue;
            }

            @SuppressWarnings("unchecked")
            List<KeywordPosition> positions = (List<KeywordPosition>) pfinder.findOnAll(new KeywordPositionMethod(keyword));

            if (CollectionUtils.isEmpty(positions)) {
                continue;
            }

            for (KeywordPosition position : positions) {
                // Positions and keywords are grouped per page, so each page is processed once.
                List<KeywordPosition> pl = posMap.computeIfAbsent(position.getPage(), (i) -> new ArrayList<>());
                pl.add(position);

                Set<String> strings = keyMap.computeIfAbsent(position.getPage(), (i) -> new HashSet<>());
                strings.add(position.getKeyword());
            }
        }

        // now process the individual pages
        for (Map.Entry<Integer, Set<String>> pages : keyMap.entrySet()) {
            Integer pageNo = pages.getKey();
            PdfDictionary page = this.getPageDictionary(pageNo);

            // Only a single content stream dictionary is handled. An array of Contents is skipped.
            PdfDictionary contents = page.getTyped("Contents", PdfDictionary.class); // get the contents obj
            if (contents == null) {
                // multiple contents not supported yet
                continue;
            }

            PdfPageLayout doc2page = pfinder.getPage(pageNo); // parsed page structure

            // 21610 and 21578 are the text showing operators Tj and TJ
            List<ContentOperator> elements = pfinder.getDocument().getPageElements(pageNo, c -> c.operatorCode == 21610 || c.operatorCode == 21578);

            if (CollectionUtils.isEmpty(elements)) {
                continue;
            }

            // Sorting is done in place. The sorted list is not read afterwards in this method.
            ContentParser.sortByOperator(elements);

            byte[] newBytes = contents.decodeStream(); // contents bytes
            boolean hasChanges = false;

            for (TextRun run : doc2page.getTextRuns()) {
                Set<String> keywords = pages.getValue();

                // add replacements to text run
                for (String keyword : keywords) {
                    String replacement = replacements.get(keyword);
                    run.addReplacement(keyword, replacement);
                }

                if (run.hasReplacements()) {
                    // The text run's text is replaced in the raw stream bytes as UTF-8. This only
                    // matches when the stream encodes the text the same way.
                    byte[] search = run.getOriginalText().getBytes(StandardCharsets.UTF_8);
                    byte[] replacement = run.applyReplacements().getBytes(StandardCharsets.UTF_8);
                    newBytes = ArrayUtils.replace(newBytes, search, replacement);
                    hasChanges = true;
                }

                run.deduplicateReplacements();
            }

            // rewrite contents
            if (hasChanges) {
                // The copy is what gets registered. It keeps the object number of the original
                // stream.
                PdfDictionary newContents = contents.copy();
                newContents.setStreamData(newBytes);
                this.createEntry(newContents);
                this.createEntry(page);
            }
        }
    }

    /**
     * Appends a carriage return unless the data already ends with a line feed or carriage return.
     */
    static byte[] ensureTrailingNewline(byte[] fontData) {
        int len = fontData.length;

        // This throws ArrayIndexOutOfBoundsException on empty input.
        if (fontData[len - 1] != '\n' && fontData[len - 1] != '\r') {
            byte[] tmp = new byte[len + 1];
            System.arraycopy(fontData, 0, tmp, 0, len);
            tmp[tmp.length - 1] = '\r';
            return tmp;
        }

        return fontData;
    }
}
