/*
 * Builds a PDF choice widget whose value is the mapping name and whose list is set through
 * setOptions. writeObjects converts the field bounds to page coordinates and hands the field to
 * the writer. createField builds the widget with the inherited createWidget, then adds the flags,
 * the options, the value and the selected index before registering it. createKids supplies a
 * single normal appearance showing the value as text over the background.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Collections;
import java.util.List;

public class ChoiceField extends FormField {

    // list of options
    private List<String> options;

    @Override
    public void validate() {
        // Beyond title and size, a font and a text color are required because createKids draws the
        // value as text.
        super.validate();

        if (getTitle() == null || getTitle().isEmpty())
            throw new IllegalStateException("fieldName cannot be null or length of 0");
        if (getFont() == null)
            throw new IllegalStateException("font cannot be null");
        if (getTextColor() == null)
            throw new IllegalStateException("fontColor cannot be null");
        if (getWidth() <= 0)
            throw new IllegalStateException("width cannot be equal or less than 0");
        if (getHeight() <= 0)
            throw new IllegalStateException("height cannot be equal or less than 0");
    }

    @Override
    public void writeObjects(PdfDocumentBuilder builder, PdfPage page, PdfDocumentWriter writer) throws ParseException, PdfException {

        // The inherited objects are written first. Then the field's bounds are converted through
        // the page into the rectangle passed to addFormField together with the page width.
        super.writeObjects(builder, page, writer);

        PdfRectangle rect = PdfRectangle.fromRectangle(page.convertRectangle(getBounds()));

        writer.addFormField(this, page.getPageWidth(), rect);
    }

    @Override
    public PdfDictionary createField(PdfDocumentWriter writer, int pageNumber, PdfRectangle rect) throws ParseException {
        int flags = 4;
        // combo box, commit on selection change
        int feature = 67239936;
        
        PdfDictionary object = createWidget("Ch", writer, pageNumber, rect, flags);

        // Ff is put after createWidget has built the widget, carrying the combo-box flags named
        // above.
        object.putEntry("Ff", new PdfInteger(feature));

        List<String> options = getOptions();
        object.putEntry("Opt", PdfArray.fromList(options));

        // DV and V receive the same text, so the default and the current value start out equal.
        String text = StringUtil.nonNullOrEmpty(getMappingName());
        object.putEntry("DV", new PdfString(text));
        object.putEntry("V", new PdfString(text));

        if (options != null) {
            int index = options.indexOf(text);
            if (index < 0)
                object.putEntry("I", new PdfArray());
            else
                object.putEntry("I", new PdfArray(new int[]{index}));
        }

        writer.createEntry(object);

        return object;
    }

    @Override
    protected List<PdfDictionary> createKids(PdfDocumentWriter writer, PdfDictionary annot, PdfRectangle rect) throws ParseException {
        PdfDictionary off = createAppearance(writer, rect);
        StringBuilder c = buildBackground(rect);

        String mappingName = getMappingName();
        // Text is drawn only for a non-empty mapping name, at an offset of 1 unit in x and y;
        // otherwise the appearance is just the background.
        if (StringUtil.isNotEmpty(mappingName)) {
            c.append(buildTextContent(mappingName, rect, 1, 1, true));
        }

        off.setStreamData(c.toString().getBytes(StandardCharsets.UTF_8), true);
        writer.createEntry(off);

        PdfDictionary ap = new PdfDictionary(writer.getDocument());
        // AP has only a normal entry, pointing at the one stream registered above.
        ap.putEntry("N", off.toReference());
        annot.putEntry("AP", ap);

        return Collections.singletonList(off);
    }

    /**
     * The options for the choice field.
     *
     * @return the options (list of string)
     */
    public List<String> getOptions() {
        return options;
    }

    /**
     * Sets the options within a choice field.
     *
     * @param options the list of options
     */
    public void setOptions(List<String> options) {
        this.options = options;
    }
}
