/*
 * Builds a PDF single-line text form field. validate adds field-specific checks to the base ones.
 * createField writes the widget dictionary with the mapping name as its value. createKids draws
 * the normal appearance.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Collections;
import java.util.List;

/**
 * Single-line text form field whose value is the mapping name.
 */
public class TextField extends FormField {

    @Override
    public void validate() {
        super.validate();

        // A field needs a non-empty title and a positive width and height.
        if (getTitle() == null || getTitle().isEmpty())
            throw new IllegalStateException("fieldName cannot be null or length of 0");
        if (getWidth() <= 0)
            throw new IllegalStateException("width cannot be equal or less than 0");
        if (getHeight() <= 0)
            throw new IllegalStateException("height cannot be equal or less than 0");
    }

    @Override
    public PdfDictionary createField(PdfDocumentWriter writer, int pageNumber, PdfRectangle rect) throws ParseException {
        // Annotation flag 4 prints the field.
        PdfDictionary object = createWidget("Tx", writer, pageNumber, rect, 4);

        String text = StringUtil.nonNullOrEmpty(getMappingName());
        // DV and V hold the same text, so resetting the form restores the value that is shown.
        object.putEntry("DV", new PdfString(text));
        object.putEntry("V", new PdfString(text));

        // The widget is registered with the writer before it is returned.
        writer.createEntry(object);

        return object;
    }

    @Override
    protected List<PdfDictionary> createKids(PdfDocumentWriter writer, PdfDictionary annot, PdfRectangle rect) throws ParseException {
        PdfDictionary normal = createAppearance(writer, rect);
        // The background is written first, so the text drawn after it lies on top.
        StringBuilder c = buildBackground(rect);

        String mappingName = getMappingName();
        // With no mapping name, the appearance holds only the background.
        if (StringUtil.isNotEmpty(mappingName)) {
            c.append(buildTextContent(mappingName, rect, 1, 1, true));
        }

        normal.setStreamData(c.toString().getBytes(StandardCharsets.UTF_8), true);
        writer.createEntry(normal);

        // The N entry points viewers to this stream as the field's normal look.
        PdfDictionary ap = new PdfDictionary(writer.getDocument());
        ap.putEntry("N", normal.toReference());
        annot.putEntry("AP", ap);

        // The appearance stream is the only kid returned.
        return Collections.singletonList(normal);
    }
}
