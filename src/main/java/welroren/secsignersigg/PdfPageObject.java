/*
 * Wraps a page or template dictionary and gives access to its content bytes, resources,
 * annotations, boxes, rotation and fonts. The public constructor resolves Contents, Resources and
 * Annots up front and loads the MediaBox, so a page whose MediaBox does not resolve fails to
 * construct. The crop box and the font map load lazily on first request and are then kept in
 * fields. Box attributes missing from the page are looked up through its Parent chain. Sizes and
 * offsets swap their x and y parts when the rotation is an odd multiple of 90. After release drops
 * every reference, the object can no longer be used.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PdfPageObject extends PdfObjectBase
{
	private PdfRectangle mediaBox;
	private PdfRectangle cropBox;
	private PdfDictionary dictionary;
	@SuppressWarnings("unused")
	private PdfDictionary pieceInfo;
	private PdfDictionary contents;
	private PdfDictionary resources;
	private HashMap<String, PdfDictionary> fontCache;
	private boolean fontsLoaded = false;
	private ArrayList<PdfDictionary> annotations;
	private PdfDocumentBase document;


	public PdfPageObject(PdfDocumentBase document, int objectNumber, int generation, PdfDictionary dictionary) throws ParseException
	{
		this.objectNumber = objectNumber;
		this.generation = generation;
		this.dictionary = dictionary;
		this.document = document;
		this.fontCache = new HashMap<>();
		this.annotations = new ArrayList<>();

		// Only these two Type names are accepted; the message shows the Type entry as found.
		if (!this.dictionary.isType("Page") && !this.dictionary.isType("Template")) 
		{
			PdfName type = (PdfName)this.dictionary.getEntry("Type");
			throw new ParseException("PDF page object " + objectNumber + " is not of type Page or Template, but " + type, 0);
		}

		this.pieceInfo = (PdfDictionary)this.dictionary.resolveEntry("PieceInfo");

		PdfObject contentsObj = this.dictionary.resolveEntry("Contents");

		// A single dictionary is kept as the stream, and an array is merged into one in-memory
		// stream by loadContents. A missing entry leaves contents null, so getContentBytes then
		// returns null.
		if (contentsObj != null)
		{
			if ((contentsObj instanceof PdfDictionary))
			{
				this.contents = (PdfDictionary)contentsObj;
			}
			else if ((contentsObj instanceof PdfArray))
			{
				loadContents((PdfArray)contentsObj);
			}
			else
			{
				throw new ParseException("Unknwon object for Contents: " + PdfObjectBase.toPdfString(contentsObj), 0);
			}

		}

		PdfObjectBase resourcesObj = this.dictionary.getEntry("Resources");

		// Without a Resources entry, the document-wide resources are used, or else an empty
		// dictionary. Either way resources is never null once this constructor returns.
		if (resourcesObj == null)
		{
			this.resources = document.getResources();
			if (this.resources == null)
			{
				this.resources = new PdfDictionary(document);
			}
		}
		else
		{
			// Only a direct reference is followed here, and only by object number.
			if ((resourcesObj instanceof PdfReference)) {
				resourcesObj = document.getObject(((PdfReference)resourcesObj).getObjectNumber());
			}

			if ((resourcesObj instanceof PdfDictionary))
			{
				this.resources = ((PdfDictionary)resourcesObj);
			}
			else
			{
				throw new ParseException("Unknwon object for Resources: " + PdfObjectBase.toPdfString(resourcesObj), 0);
			}
		}
		PdfObject annotsObj = this.dictionary.resolveEntry("Annots");

		// Annots may be an array, a single annotation dictionary recognised by its Rect entry, or
		// a dictionary carrying AcroForm whose Fields array is used. Any other form is only logged
		// and leaves the list empty.
		if (annotsObj != null)
		{
			if ((annotsObj instanceof PdfArray))
			{
				addAnnotations((PdfArray)annotsObj);
			}
			else if ((annotsObj instanceof PdfDictionary))
			{
				PdfDictionary annotsDict = (PdfDictionary)annotsObj;

				if (annotsDict.hasEntry("Rect"))
				{
					this.annotations.add(annotsDict);
				}
				else if (annotsDict.hasEntry("AcroForm"))
				{
					PdfObject fields = ((PdfDictionary)annotsDict.resolveEntry("AcroForm")).resolveEntry("Fields");

					if ((fields instanceof PdfArray)) {
						addAnnotations((PdfArray)fields);
					}
				}
				else
				{
					Logger.logError("Found a probable annotation which has no Rect entry.");
				}

			}
			else
			{
				Logger.logError("Unknown object type for Annots: " + PdfObjectBase.toPdfString(annotsObj) + ". Expected a PDFArray.");
			}

		}

		loadMediaBox();
	}

	/**
	 * This variant only checks the type and loads the MediaBox. contents, resources, annotations
	 * and the font cache stay null, and the object number keeps its default.
	 */
	PdfPageObject(PdfDocumentBase document, PdfDictionary dictionary) throws ParseException
	{
		this.dictionary = dictionary;
		this.document = document;

		if (!this.dictionary.isType("Page") && !this.dictionary.isType("Template")) 
		{
			PdfName type = (PdfName)this.dictionary.getEntry("Type");
			throw new ParseException("PDF page object " + this.objectNumber + " is not of type Page or Template, but " + type, 0);
		}
		loadMediaBox();
	}

	private final void addAnnotations(PdfArray array) throws ParseException
	{
		for (int cnt = 0; cnt < array.size(); cnt++)
		{
			PdfObjectBase object = array.get(cnt);

			// References are resolved by object number and cast to dictionaries; null entries and
			// entries of other kinds are logged and skipped.
			if ((object instanceof PdfReference))
			{
				PdfReference ref = (PdfReference)object;
				PdfObject obj = this.document.getObject(ref.getObjectNumber());
				this.annotations.add((PdfDictionary)obj);
			}
			else if ((object instanceof PdfDictionary)) {
				this.annotations.add((PdfDictionary)object);
			} else if (object == null)
			{
				Logger.logError("null object in annotation array.");
			} else{
				Logger.logError("unknown type of object in annotation array. type is " + PdfObjectBase.toPdfString(object));
			}
		}
	}

	// Concatenates all referenced content streams, each preceded by a space.
	private final void loadContents(PdfArray array) throws ParseException
	{
		byte[] content = new byte[0];
		for (int cnt = 0; cnt < array.size(); cnt++)
		{
			// Each element must be a reference to a dictionary, or the casts fail.
			PdfReference ref = (PdfReference)array.get(cnt);
			PdfDictionary contentStream = (PdfDictionary)this.document.getObject(ref.getObjectNumber());

			byte[] bytes = contentStream.decodeStream();
			// Example: streams "A" and "BC" first give 0+1+1 = 2 bytes, then 2+1+2 = 5 bytes, laid
			// out as space, A, space, B, C. A stream that decodes to null adds only its space.
			int offset = content.length + 1;
			int checkedLength = bytes == null ? 0 : bytes.length;
			byte[] newContent = new byte[offset];
			System.arraycopy(content, 0, newContent, 0, newContent.length - 1);
			newContent[(newContent.length - 1)] = 32;
			content = new byte[offset + checkedLength];
			System.arraycopy(newContent, 0, content, 0, offset);
			if (bytes != null)
			{
				System.arraycopy(bytes, 0, content, offset, checkedLength);
			}

		}

		// The merged bytes replace the individual streams, so getContentStream returns this built
		// dictionary rather than any object of the file.
		this.contents = new PdfDictionary(this.document, content, false);
	}

	public byte[] getContentBytes() throws ParseException
	{
		if (this.contents == null)
		{
			return null;
		}
		return this.contents.decodeStream();
	}

	public int getRotation()
	{
		PdfInteger rotateNumber = null;
		// A missing Rotate gives 0; a read error is logged and also gives 0.
		try {
			rotateNumber = (PdfInteger)this.dictionary.resolveEntry("Rotate");
		}
		catch (ParseException e) {
			Logger.logExceptionWithMessage(e, "Cannot access/read rotation of pdf page.");
		}

		return rotateNumber == null ? 0 : rotateNumber.intValue();
	}

	public FloatSize getPageSize()
	{
		PdfRectangle box = getCropBox();
		if (box == null)
		{
			return new FloatSize(0.0F, 0.0F);
		}

		// Example: a 612 x 792 crop box with Rotate 90 or 270 reports 792 x 612, while Rotate 180
		// keeps 612 x 792. With no crop box the result is 0 x 0.
		return Math.abs(getRotation()) % 180 == 90 ? new FloatSize(box.height, box.width) : new FloatSize(box.width, box.height);
	}

	public float getBaseWidth()
	{
		// Width of the unrotated crop box, unlike getWidth; it expects a crop box to be available.
		return getCropBox().width;
	}

	public float getWidth()
	{
		PdfRectangle box = getCropBox();
		if (box != null)
		{
			return Math.abs(getRotation()) % 180 == 90 ? box.height : box.width;
		}

		return 0.0F;
	}

	public float getBaseHeight()
	{
		return getCropBox().height;
	}

	public float getHeight()
	{
		PdfRectangle box = getCropBox();
		if (box != null)
		{
			return Math.abs(getRotation()) % 180 == 90 ? box.width : box.height;
		}

		return 0.0F;
	}

	public float getOffsetX()
	{
		PdfRectangle box = getCropBox();
		if (box != null)
		{
			// Under an odd quarter-turn the x offset comes from the box's lly, and getOffsetY
			// likewise takes llx.
			return Math.abs(getRotation()) % 180 == 90 ? box.lly : box.llx;
		}

		return 0.0F;
	}

	public float getOffsetY()
	{
		PdfRectangle box = getCropBox();
		if (box != null)
		{
			return Math.abs(getRotation()) % 180 == 90 ? box.llx : box.lly;
		}

		return 0.0F;
	}

	public float getMediaBottom()
	{
		return getMediaBox().lly;
	}

	public PdfRectangle getMediaBox()
	{
		// Normally already set by the constructor. It is reloaded here only while null; on failure
		// the error is logged and null is returned.
		if (this.mediaBox == null)
		{
			try
			{
				loadMediaBox();
			}
			catch (ParseException e) {
				Logger.logException(e);
			}
		}
		return this.mediaBox;
	}

	public PdfRectangle getRotatedMediaBox()
	{
		PdfRectangle mediaBox = getMediaBox();
		// For odd quarter-turns this keeps the lower-left corner and swaps width and height;
		// otherwise it returns the media box itself.
		if (Math.abs(getRotation()) % 180 == 90)
		{
			float h = mediaBox.height;
			float w = mediaBox.width;
			return PdfRectangle.of(mediaBox.llx, mediaBox.lly, h, w);
		}
		return mediaBox;
	}

	public float getCropLeft() {
		return getCropBox().llx;
	}

	public float getCropBottom() {
		return getCropBox().lly;
	}

	public PdfRectangle getCropBox() {
		// Loaded on first use and kept. If loading throws, the error is logged, null is returned,
		// and loading is tried again on the next call.
		if (this.cropBox == null)
		{
			try
			{
				loadCropBox();
			}
			catch (ParseException e) {
				Logger.logException(e);
			}
		}
		return this.cropBox;
	}

	public boolean hasEmbeddedMedia()
	{
		// Returns true at the first annotation whose Subtype is FileAttachment, Sound or Movie, or
		// that has an AA entry; otherwise false. Each annotation is expected to carry a Subtype
		// name.
		boolean result = false;

		Iterator iter = getAnnotations().iterator();

		while ((iter.hasNext()) && (!result)) {
			PdfDictionary annot = (PdfDictionary)iter.next();
			if ((annot.getEntry("Type") != null) && 
					(((PdfName)annot.getEntry("Type")).getName().equals("Action")))
			{
			}

			String subType = ((PdfName)annot.getEntry("Subtype")).getName();
			if ((subType.equals("FileAttachment")) || 
					(subType.equals("Sound")) || 
					(subType.equals("Movie")))
			{
				return true;
			}

			PdfObjectBase action = annot.getEntry("A");

			if ((action != null) && ((action instanceof PdfDictionary)))
			{
			}

			if (annot.getEntry("AA") != null)
			{
				return true;
			}
		}
		return result;
	}

	public List<PdfDictionary> getAnnotations()
	{
		return this.annotations;
	}

	public boolean hasAnnotations() {
		return !this.annotations.isEmpty();
	}

	public PdfDictionary getDocumentRoot() throws ParseException
	{
		return this.document.getCatalog();
	}

	private final PdfRectangle lookupBox(PdfObjectBase box, String msg) throws ParseException
	{
		// box is resolved through the document and must be an array accepted by
		// PdfRectangle.fromArray; anything else raises ParseException.
		PdfObject obj = PdfDocument.resolveObject(this.document, box);
		if ((obj instanceof PdfArray)) {
			return PdfRectangle.fromArray((PdfArray)obj);
		}

		throw new ParseException("Cannot extract " + msg + " from page dictionary", -1);
	}

	private final void loadMediaBox() throws ParseException {
		this.mediaBox = lookupBox(lookupInherited("MediaBox"), "MediaBox");
	}

	private final void loadCropBox() throws ParseException {
		PdfObjectBase cropBox = lookupInherited("CropBox");
		// Without a CropBox, the media box object itself is used.
		if (cropBox == null)
		{
			this.cropBox = getMediaBox();
		}
		else
		{
			this.cropBox = lookupBox(cropBox, "CropBox");
		}
	}

	// Looks up a page attribute, walking up the Parent chain for inherited values.
	private final PdfObjectBase lookupInherited(String key) throws ParseException
	{
		PdfObjectBase value = this.dictionary.getEntry(key);

		if (value == null)
		{
			PdfObjectBase object = null;

			boolean recurse = true;
			PdfDictionary pageDict = this.dictionary;
			// The identity set of visited dictionaries ends the walk when a Parent chain loops
			// back, returning null instead of looping.
			Set<PdfDictionary> visited = Collections.newSetFromMap(new IdentityHashMap<PdfDictionary, Boolean>());
			visited.add(pageDict);
			while ((object == null) && (recurse))
			{
				// The walk stops at a missing or null Parent, and the first ancestor holding key
				// wins. For example, a MediaBox on the root Pages node reaches every page that
				// lacks its own. Parent must resolve to a dictionary.
				PdfObject parent = pageDict.resolveEntry("Parent");

				if ((parent != null) && (!(parent instanceof PdfNull)) && visited.add((PdfDictionary)parent))
				{
					pageDict = (PdfDictionary)parent;
					object = pageDict.getEntry(key);
				} else {
					recurse = false;
				}
			}

			return object;
		}
		return value;
	}

	public PdfObject resolve(PdfObjectBase object) throws ParseException {
		return PdfDocument.resolveObject(this.document, object);
	}

	final void reset()
	{
		// Clears the cache so the next getFonts call collects the fonts again.
		this.fontCache.clear();
		this.fontsLoaded = false;
	}

	public Map<String, PdfDictionary> getFonts() throws ParseException
	{
		// Collects fonts only on the first call; later calls return the same map that getFontCache
		// exposes.
		if (!this.fontsLoaded)
		{
			collectFonts("Font", this.fontCache);
			this.fontsLoaded = true;
		}
		return getFontCache();
	}

	private final void collectFonts(String type, Map<String, PdfDictionary> collected) throws ParseException
	{
		// Fonts come from the page's own Font resources when present. Only when that dictionary is
		// absent are the Font dictionaries inside each XObject's Resources searched. There, a font
		// returned by document.getFont for the same key is preferred over the local entry, and a
		// later key overwrites an earlier one with the same name.
		PdfDictionary fontDict = this.resources.getTyped(type, PdfDictionary.class);

		if (fontDict != null)
		{
			for (String key : fontDict.getEntries().keySet())
			{
				PdfDictionary font = fontDict.getTyped(key, PdfDictionary.class);
				if (font != null) {
					collected.put(key, font);
				}
			}
		}
		else {
			PdfDictionary xobjectDict = this.resources.getTyped("XObject", PdfDictionary.class);

			if (xobjectDict == null) {
				return;
			}
			for (String key : xobjectDict.getEntries().keySet()) {
				PdfDictionary xobject = xobjectDict.getTyped(key, PdfDictionary.class);

				if (xobject != null)
				{
					PdfDictionary fontResources = xobject.getTyped("Resources", PdfDictionary.class);

					if (fontResources != null)
					{
						PdfDictionary fontDict2 = fontResources.getTyped(type, PdfDictionary.class);

						if (fontDict2 != null)
						{
							for (String fontKey : fontDict2.getEntries().keySet())
							{
								PdfDictionary font = null;
								if (type.equals("Font")) {
									font = this.document.getFont(fontKey);
								}

								if (font != null) {
									collected.put(fontKey, font);
								}
								else
								{
									PdfDictionary dict = fontDict2.getTyped(fontKey, PdfDictionary.class);

									if (dict != null)
									{
										collected.put(fontKey, dict);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	public Map<String, PdfDictionary> getFontCache()
	{
		return this.fontCache;
	}

	@Override
	public int getObjectNumber()
	{
		// Reports the wrapped dictionary's object number rather than the one passed to the
		// constructor.
		return this.dictionary.getObjectNumber();
	}

	public PdfDictionary getContentStream()
	{
		return this.contents;
	}

	public PdfDictionary getResources() {
		return this.resources;
	}

	public PdfDictionary getDictionary() {
		return this.dictionary;
	}

	@Override
	public PdfObjectBase copy()
	{
		return null;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Two page objects are equal only if they are the same instance.
		return this == obj;
	}

	@Override
	public boolean isType(String type)
	{
		// Always answers false; the page type is checked on the wrapped dictionary instead.
		return false;
	}

	final void release()
	{
		// This must be the last call on the object. reset runs first because it needs the font
		// cache; afterwards the getters return null and anything needing the document fails.
		reset();

		this.fontCache = null;
		this.document = null;
		this.dictionary = null;
		this.pieceInfo = null;
		this.contents = null;
		this.resources = null;

		this.annotations.clear();
		this.annotations = null;
	}
}
