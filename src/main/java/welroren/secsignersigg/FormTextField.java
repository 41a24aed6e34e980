/*
 * Writes a new value into a PDF text form field and rebuilds its visible appearance. setValue
 * reads the widget rectangle and the DA string, and takes the font key and size from the DA. It
 * fits the size to the rectangle and looks for a resource dictionary that holds that font, falling
 * back to the first font key it can find, so the value can be encoded with that font. It then
 * either patches the text-showing operator in the existing normal appearance stream or builds a
 * new form XObject. Last, it stores V and DV and passes the changed objects to the writer.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FormTextField extends ParsedFormField {

	/**
	 * Starts from the DA size, or from 75% of the rectangle height when the size is 0.
	 * TextUtils.fitFontSize then adjusts it to the integer width left after both paddings are
	 * subtracted. Example: a 100 x 20 rect with size 0 starts at 15 and is fitted against width
	 * 98.
	 */
	public static float computeFontSize(float fontSize, float cellWidth, float cellHeight, PdfRectangle rect,
			String value) {
		float result = fontSize;
		if (fontSize == 0) {
			result = rect.height * 0.75f;
		}
		result = TextUtils.fitFontSize(value, (int) (rect.width - (cellWidth + cellHeight)), true, result);
		return result;
	}

	/**
	 * Vertical text position that centres a box of height fontSize in the rectangle; height 20 and
	 * size 15 give 2.5.
	 */
	public static float centerOffset(float fontSize, PdfRectangle rect) {
		return (rect.height - fontSize) * 0.5f;
	}

	public FormTextField(PdfDictionary dictionary) throws ParseException {
		super(dictionary);
	}

	public void setValue(PdfDocumentWriter writer, String value) throws ParseException, PdfException {
		// Init and format
		PdfObjectBase rect = writer.getEntry(dictionary, "Rect");
		if (rect == null) {
			throw new PdfException("No Rect found while setting value of form textfield (" + getFullName() + ")");
		}
		if (!(rect instanceof PdfArray)) {
			throw new PdfException(
					"Rect is not an array while setting value of form textfield (" + getFullName() + ")");
		}
		PdfRectangle rectangle = PdfRectangle.fromArray((PdfArray) rect);
		// A field-level DA takes priority; the AcroForm DA is used only when the field has none.
		PdfObjectBase daEntry = writer.getEntry(dictionary, "DA");
		if (daEntry == null) {
			daEntry = writer.getEntry(writer.getAcroForm(), "DA");
		}
		if (daEntry == null) {
			throw new PdfException("No DA found while setting value of form textfield (" + getFullName() + ")");
		}
		if (!(daEntry instanceof PdfTextObject)) {
			throw new PdfException(
					"DA is not an string while setting value of form textfield (" + getFullName() + ")");
		}
		// Parse DA
		var parts = Arrays.stream(((PdfTextObject) daEntry).getText().split(" ")) //
				.filter(part -> !part.isEmpty()).toArray(String[]::new);
		// Tokens come from splitting on single spaces with empty ones dropped. The first token
		// starting with '/' is the font key and the next token is the size. For "/F1 12 Tf 0 g",
		// fontIdx is 0, fontSizeIdx is 1, the key is F1 and the size is 12. Both indices are
		// reused later to rewrite those tokens before parts is emitted as the stream's DA line.
		int fontIdx = 0;
		int fontSizeIdx = 0;
		String fontDAKey = null;
		float fontSize = 0;
		for (int i = 0; i < parts.length; ++i) {
			String part = parts[i];
			if (!part.startsWith("/")) {
				continue;
			}
			fontIdx = i;
			fontSizeIdx = fontIdx + 1;
			fontDAKey = part.substring(1);
			fontSize = Float.valueOf(parts[fontSizeIdx]);
			break;
		}
		if (fontDAKey == null) {
			throw new PdfException("DA has no font key while setting value of form textfield (" + getFullName() + ")");
		}
		// Compute font size and offsets
		float cellWidth = 1.0f;
		// The sum of both paddings is removed from the available width, and cellWidth is also the
		// x position in the text matrix.
		float cellHeight = 1.0f;
		fontSize = computeFontSize(fontSize, cellWidth, cellHeight, rectangle, value);
		float offset = centerOffset(fontSize, rectangle);
		// Writes the fitted size back into the DA tokens; String.valueOf of a float turns 12 into
		// "12.0".
		parts[fontSizeIdx] = String.valueOf(fontSize);
		// Create text segment
		String text = "(" + PdfEncryption.escapeString(value) + ")";
		// Find DR
		PdfDictionary dr = findDefaultResources(writer, fontDAKey);
		// No resource dictionary holds the DA font, so the code switches to the first available
		// font key, patches the DA token and searches again. A PdfException here is only logged
		// and leaves dr null, so the escaped literal string built above is shown without font
		// encoding.
		if (dr == null) {
			try {
				fontDAKey = findFallbackFontKey(writer);
				if (fontDAKey == null) {
					throw new PdfException(
							"Cannot find a fallback font key while setting value of form textfield (\"" + getFullName()
									+ "\")");
				}
				parts[fontIdx] = "/" + fontDAKey;
				dr = findDefaultResources(writer, fontDAKey);
			} catch (PdfException e) {
				Logger.error(e);
			}

		}
		// Encode text with font key
		if (dr != null) {
			// The casts rely on findDefaultResources returning only a DR whose Font dictionary
			// contains fontDAKey.
			PdfDictionary fontDict = (PdfDictionary) writer.getEntry(dr, "Font");
			PdfDictionary fontObj = (PdfDictionary) writer.getEntry(fontDict, fontDAKey);
			text = writer.getWrapper(fontObj).encodeString(value);
		}
		// Create appearance stream
		StringBuilder appearanceTextStream = new StringBuilder();
		// Layout: marked content /Tx, save state, clip to a field-sized rectangle at the origin
		// (re W n), set the text matrix to (cellWidth, offset), apply the DA operators, show the
		// text, then restore and close.
		appearanceTextStream.append("/Tx BMC").append("\n");
		appearanceTextStream.append("q").append("\n");
		appearanceTextStream.append("0 0 ").append(rectangle.width).append(" ").append(rectangle.height).append(" re")
				.append("\n");
		appearanceTextStream.append("W").append("\n");
		appearanceTextStream.append("n").append("\n");
		appearanceTextStream.append("BT").append("\n");
		appearanceTextStream.append("1 0 0 1 ").append(cellWidth).append(" ").append(offset).append(" Tm")
				.append("\n");
		appearanceTextStream.append(String.join(" ", parts)).append("\n");
		appearanceTextStream.append(text).append(" Tj").append("\n");
		appearanceTextStream.append("ET").append("\n");
		appearanceTextStream.append("Q").append("\n");
		appearanceTextStream.append("EMC").append("\n");

		// Update or create Appearance
		PdfDictionary ap = writer.getEntry(dictionary, "AP", PdfDictionary.class);
		PdfDictionary n = ap != null ? writer.getEntry(ap, "N", PdfDictionary.class) : null;
		// Without stream bytes the existing normal appearance is replaced by a new one; otherwise
		// its content is edited.
		if (ap != null && n != null) {
			byte[] bytes = n.getStreamBytes();
			if (bytes == null) {
				ap = buildAppearance(writer, rectangle, dr, appearanceTextStream);
				dictionary.putEntry("AP", ap);
			} else {
				// Modify existing appearance
				final int showTextTj = 21610;
				final int showTextTJ = 21578;
				List<ContentOperator> contentOperators = ContentParser.parseCommands(bytes);
				ContentOperator replacementOperator = new ContentOperator(showTextTj,
						text.getBytes(StandardCharsets.UTF_8));
				var state = false;
				List<ContentOperator> newOperators = new ArrayList<>(contentOperators.size());
				for (ContentOperator contentOperator : contentOperators) {
					if (contentOperator.operatorCode == showTextTj || contentOperator.operatorCode == showTextTJ) {
						if (!state) {
							newOperators.add(replacementOperator);
							state = true;
						}
					} else {
						newOperators.add(contentOperator);
					}
				}
				contentOperators.clear();
				// When a text operator was replaced, the edited stream is used alone. When none
				// was found, the old bytes stay and the newly built stream is appended after them.
				if (state) {
					String streamText = ContentParser.toText(newOperators);
					appearanceTextStream = new StringBuilder(streamText);
				} else {
					appearanceTextStream.insert(0, new String(bytes, StandardCharsets.UTF_8));
				}
			}
			n.setStreamData(appearanceTextStream.toString().getBytes(StandardCharsets.UTF_8), true);
			// If another text field shares the same normal appearance stream, the stream is copied into a
			// new object and the appearance dictionary is pointed to that copy.
			boolean isSharedStream = false;
			// A field counts as sharing the stream when it is a Tx field with a different full
			// name and its normal appearance has the same object number as n.
			for (ParsedFormField t : writer.getFormFields()) {
				if (!"Tx".equals(t.getFieldType())) {
					continue;
				}
				if (t.getFullName().equals(getFullName())) {
					continue;
				}
				PdfObjectBase object = t.getNormalAppearance();
				if (object != null && object.getObjectNumber() == n.getObjectNumber()) {
					isSharedStream = true;
					break;
				}
			}
			// When shared, a copy of n gets its own entry, AP/N is pointed at it and AP is passed
			// to the writer; otherwise only n is passed.
			if (isSharedStream) {
				ObjectEntry entry = writer.createEntry(n.copy(), true);
				ap.putEntry("N", new PdfReference(entry));
				writer.createEntry(ap);
			} else {
				writer.createEntry(n);
			}
		} else {
			ap = buildAppearance(writer, rectangle, dr, appearanceTextStream);
			dictionary.putEntry("AP", ap);
		}
		dictionary.putEntry("V", new PdfString(value));
		dictionary.putEntry("DV", new PdfString(value));
		writer.createEntry(dictionary);
	}

	/**
	 * Builds a form XObject with a field-sized BBox at the origin, an identity matrix and a copy
	 * of dr as Resources. It registers the XObject with the writer and returns a new AP dictionary
	 * whose N references it.
	 */
	private final PdfDictionary buildAppearance(PdfDocumentWriter writer, PdfRectangle rect, PdfDictionary dr,
			StringBuilder appearanceTextStream) throws ParseException {
		PdfDictionary ap = new PdfDictionary(writer.getDocument());
		PdfDictionary appearanceStream = new PdfDictionary(writer.getDocument());
		appearanceStream.putEntry("BBox",
				new PdfArray(new PdfRectangle(0f, 0f, rect.width, rect.height).toFloatArray()));
		appearanceStream.putEntry("Matrix", new PdfArray(new int[] { 1, 0, 0, 1, 0, 0 }));
		appearanceStream.putEntry("Resources", PdfDictionary.copyOf(dr));
		appearanceStream.putEntry("Subtype", PdfName.FORM);
		appearanceStream.putEntry("Type", PdfName.XOBJECT);
		appearanceStream.setStreamData(appearanceTextStream.toString().getBytes(StandardCharsets.UTF_8), true);
		PdfReference normalAppearanceReference = new PdfReference(writer.createEntry(appearanceStream));
		ap.putEntry("N", normalAppearanceReference);
		return ap;
	}

	public boolean buildFullName() {
		return hasFlag(4096);
	}

	/**
	 * Looks for DR in order: the field, then the AcroForm, then the Resources of the first AP
	 * subdictionary that has one. Throws if nothing is found or the result is not a dictionary. If
	 * that DR lacks fontDAKey, the AcroForm DR is tried; it returns null after logging when
	 * neither contains the key.
	 */
	private final PdfDictionary findDefaultResources(PdfDocumentWriter writer, final String fontDAKey)
			throws ParseException, PdfException {
		PdfObjectBase dr = dictionary.resolveEntry("DR");
		if (dr == null) {
			dr = writer.getEntry(writer.getAcroForm(), "DR");
		}
		if (dr == null) {
			Logger.log("Couldn't find DR while setting value of form textfield (" + getFullName() + "). Trying to search for existing resources in AP");
			PdfDictionary ap = dictionary.getTyped("AP", PdfDictionary.class);
			if (ap != null) {
				for (var key : ap.getKeys()) {
					PdfDictionary subDict = ap.getTyped(key, PdfDictionary.class);
					if (subDict == null) {
						continue;
					}
					PdfDictionary resources = subDict.getTyped("Resources", PdfDictionary.class);
					if (resources != null) {
						dr = resources;
						break;
					}
				}
			}
		}
		if (dr == null) {
			throw new PdfException("No DR found while setting value of form textfield (" + getFullName() + ")");
		}
		if (!(dr instanceof PdfDictionary)) {
			throw new PdfException("DR is not a dictionary while setting value of form textfield (" + getFullName() + ")");
		}
		if (!hasFontKey(writer, (PdfDictionary) dr, fontDAKey)) {
			dr = writer.getEntry(writer.getAcroForm(), "DR");
		}
		if (dr instanceof PdfDictionary && hasFontKey(writer, (PdfDictionary) dr, fontDAKey)) {
			return (PdfDictionary) dr;
		}
		Logger.log("Cannot find a DR with font key \"" + fontDAKey + "\" while setting value of form textfield (" + getFullName() + ")");
		return null;
	}

	/**
	 * Uses the same DR search but returns the first key of its Font dictionary, in getKeys order.
	 * If there are no keys, the AcroForm DR must be a dictionary with at least one font key, or a
	 * PdfException is thrown.
	 */
	private final String findFallbackFontKey(PdfDocumentWriter writer) throws ParseException, PdfException {
		PdfObjectBase dr = dictionary.resolveEntry("DR");
		if (dr == null) {
			dr = writer.getEntry(writer.getAcroForm(), "DR");
		}
		if (dr == null) {
			Logger.log("Couldn't find DR while setting value of form textfield (" + getFullName() + "). Trying to search for existing resources in AP");
			PdfDictionary ap = dictionary.getTyped("AP", PdfDictionary.class);
			if (ap != null) {
				for (var key : ap.getKeys()) {
					PdfDictionary subDict = ap.getTyped(key, PdfDictionary.class);
					if (subDict == null) {
						continue;
					}
					PdfDictionary resources = subDict.getTyped("Resources", PdfDictionary.class);
					if (resources != null) {
						dr = resources;
						break;
					}
				}
			}
		}
		if (dr == null) {
			throw new PdfException("No DR found while setting value of form textfield (" + getFullName() + ")");
		}
		if (!(dr instanceof PdfDictionary)) {
			throw new PdfException("DR is not a dictionary while setting value of form textfield (" + getFullName() + ")");
		}
		List<String> fontKeys = listFontKeys(writer, (PdfDictionary) dr);
		if (fontKeys.isEmpty()) {
			dr = writer.getEntry(writer.getAcroForm(), "DR");
			if (!(dr instanceof PdfDictionary)) {
				throw new PdfException("DR is not a dictionary while searching for a fallback font-key and setting the value of form textfield (" + getFullName() + ")");
			}
			fontKeys = listFontKeys(writer, (PdfDictionary) dr);
			if (fontKeys.isEmpty()) {
				throw new PdfException("Cannot find a DR with a font key while searching for a fallback font-key and setting the value of form textfield (" + getFullName() + ")");
			}
		}
		return fontKeys.get(0);
	}

	/**
	 * A missing Font entry and a non-dictionary Font value both give an empty list instead of an
	 * error.
	 */
	private static List<String> listFontKeys(PdfDocumentWriter writer, PdfDictionary dr) throws ParseException {
		if (!dr.hasEntry("Font")) {
			return new ArrayList<>();
		}
		var fontDict = writer.getEntry(dr, "Font");
		if (fontDict instanceof PdfDictionary) {
			return ((PdfDictionary) fontDict).getKeys();
		} else {
			return new ArrayList<>();
		}
	}

	/**
	 * Exact, case-sensitive match on the key without its leading slash.
	 */
	private static boolean hasFontKey(PdfDocumentWriter writer, PdfDictionary dr, String fontDAKey)
			throws ParseException {
		return listFontKeys(writer, dr).stream().anyMatch(k -> k.equals(fontDAKey));
	}

}
